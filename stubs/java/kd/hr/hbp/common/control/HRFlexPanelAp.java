// Stand-in for the HR base module's flex panel metadata builder.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {
    /** Builds a flex panel's metadata. */
    public static class Builder {
        private final FlexPanelAp panel = new FlexPanelAp();

        public Builder(String key) {
            panel.setId(key);
            panel.setKey(key);
        }

        public Builder setDirection(String direction) {
            panel.setDirection(direction);
            return this;
        }

        public Builder setJustifyContent(String justify) {
            panel.setJustifyContent(justify);
            return this;
        }

        public FlexPanelAp build() {
            return panel;
        }
    }
}
