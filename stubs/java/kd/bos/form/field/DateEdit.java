// Stand-in for the platform's date field editor.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        state().put("mindate", minDate);
    }
}
