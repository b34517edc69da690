// Stand-in for the platform's pie chart.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.BindingContext;

public class PieChart extends Chart {
    public PieSeries createPieSeries(String name) {
        List<ItemValue> data = new ArrayList<>();
        putSeries(name, data);
        return new PieSeries(data);
    }

    public PieSeries createSeries(String name) {
        return createPieSeries(name);
    }

    public void bindData(BindingContext context) {
    }
}
