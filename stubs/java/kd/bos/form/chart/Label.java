// Stand-in for the platform's chart data label.
package kd.bos.form.chart;

public class Label {
    private boolean show;
    private String formatter;
    private Position position;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public void setPosition(Position position) {
        this.position = position;
    }
}
