// Stand-in for the platform's bar series: its values.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

public class BarSeries {
    private final List<Integer> data;

    BarSeries(List<Integer> data) {
        this.data = data;
    }

    public void setData(Integer[] values) {
        data.clear();
        data.addAll(Arrays.asList(values));
    }

    /**
     * This is ignored here, while the platform's series colours its bars.
     */
    public void setColor(String color) {
    }

    public void setBarWidth(String width) {
    }
}
