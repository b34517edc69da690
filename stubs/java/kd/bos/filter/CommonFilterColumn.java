// Stand-in for the platform's common filter column: a field and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class CommonFilterColumn extends FilterColumn {
    private List<Object> defaultValues = new ArrayList<>();

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setDefaultValues(List defaultValues) {
        this.defaultValues = defaultValues;
    }
}
