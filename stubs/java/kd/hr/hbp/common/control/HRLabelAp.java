// Stand-in for the HR base module's label metadata builder.
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {
    /** Builds a label's metadata. */
    public static class Builder {
        private final LabelAp label = new LabelAp();
        private final Margin margin = new Margin();

        public Builder(String key) {
            label.setId(key);
            label.setKey(key);
        }

        public Builder setName(String name) {
            label.setName(new LocaleString(name));
            return this;
        }

        public Builder setClickable(boolean clickable) {
            label.setClickable(clickable);
            return this;
        }

        public Builder setForeColor(String color) {
            label.setForeColor(color);
            return this;
        }

        public Builder setFontSize(int size) {
            label.setFontSize(size);
            return this;
        }

        public Builder setLabelStyle(String style) {
            label.setLabelStyle(style);
            return this;
        }

        public Builder setMarginLeft(String left) {
            margin.setLeft(left);
            return this;
        }

        public Builder setMarginRight(String right) {
            margin.setRight(right);
            return this;
        }

        public LabelAp build() {
            Style style = new Style();
            style.setMargin(margin);
            label.setStyle(style);
            return label;
        }
    }
}
