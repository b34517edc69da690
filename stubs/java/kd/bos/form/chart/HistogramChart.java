// Stand-in for the platform's bar chart.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistogramChart extends Chart {
    public Axis createXAxis(String name, String[] categories) {
        state().put("x", Arrays.asList(categories));
        return new Axis();
    }

    public Axis createYAxis(String name) {
        return new Axis();
    }

    public BarSeries createSeries(String name) {
        List<Integer> data = new ArrayList<>();
        putSeries(name, data);
        return new BarSeries(data);
    }

    public void addFuncPath(List<Object> path) {
    }
}
