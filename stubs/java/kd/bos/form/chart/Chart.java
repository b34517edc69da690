// Stand-in for the platform's chart control: its title and series, kept in the page's state
// for the runner to show.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class Chart extends Control {
    public void setName(LocaleString name) {
        state().put("name", name.getLocaleValue());
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    @SuppressWarnings("unchecked")
    protected void putSeries(String name, List<?> data) {
        Map<String, Object> series = (Map<String, Object>) state().computeIfAbsent("series", k -> new LinkedHashMap<String, Object>());
        series.put(name, data);
    }
}
