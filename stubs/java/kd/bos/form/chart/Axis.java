// Stand-in for the platform's chart axis.
package kd.bos.form.chart;

import java.util.Map;

public class Axis {
    public void setPropValue(String name, Map<String, Object> value) {
    }
}
