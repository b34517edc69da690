// Stand-in for the platform's pie series: its items.
package kd.bos.form.chart;

import java.util.List;

public class PieSeries {
    private final List<ItemValue> data;

    PieSeries(List<ItemValue> data) {
        this.data = data;
    }

    public void addData(ItemValue item) {
        data.add(item);
    }

    public void setRadius(String inner, String outer) {
    }

    public void setLabel(Label label) {
    }
}
