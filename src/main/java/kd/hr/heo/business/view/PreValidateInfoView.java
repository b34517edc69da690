package kd.hr.heo.business.view;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;

/**
 * The pre-check result of a person's registration: a column of strips, one a check item, green
 * for a passed item, orange for one to supply or one that may be skipped, red for a failed one,
 * each with its icon and the check's message.
 * <p>
 * A strip is keyed by its kind and the caller's key ("successpanel0", "warnpanel0",
 * "errorpanel0"); a key this view has already given out gets a running suffix, so two strips of
 * one kind never share a key.
 */
public class PreValidateInfoView {

    /**
     * Keys are unique only among the strips of this one instance. A new view starts with an empty
     * set, so it may hand out the same keys again.
     */
    private final Set<String> usedKeys = new HashSet<>();

    /**
     * The column holding the strips.
     */
    public FlexPanelAp StripsPanel() {
        FlexPanelAp strips = ViewApHelper.panel("strippanel", "column");
        strips.setWidth(new LocaleString("100%"));
        return strips;
    }

    /**
     * The green strip of a passed check.
     */
    public FlexPanelAp buildSuccessPanel(String key, String message) {
        return strip("success", key, message, "kdfont kdfont-yiwancheng", "#1BA854", "#F1FAF5");
    }

    /**
     * The orange strip of a check whose data is still to supply, or that may be skipped.
     */
    public FlexPanelAp buildWarnPanel(String key, String message) {
        return strip("warn", key, message, "kdfont kdfont-jinggao", "#FF991C", "#FFF8F0");
    }

    /**
     * The red strip of a failed check.
     */
    public FlexPanelAp buildErrorPanel(String key, String message) {
        return strip("error", key, message, "kdfont kdfont-jinggao", "#FB2323", "#FFF2F2");
    }

    private FlexPanelAp strip(String kind, String key, String message, String fontClass, String color,
                              String backColor) {
        String id = uniqueId(kind, key);
        FlexPanelAp strip = ViewApHelper.row(kind + "panel" + id);
        strip.setWidth(new LocaleString("100%"));
        strip.setBackColor(backColor);
        strip.setRadius("2px");
        // The bottom margin spaces the stacked strips 8px apart.
        strip.setStyle(ViewApHelper.margin(null, null, "8px", null));
        VectorAp icon = ViewApHelper.vector(kind + "icon" + id, fontClass, color, 14);
        icon.setWidth(new LocaleString("14px"));
        icon.setHeight(new LocaleString("14px"));
        icon.setNeedHoverClass(false);
        icon.setStyle(ViewApHelper.margin(null, "8px", null, "12px"));
        strip.getItems().add(icon);
        LabelAp text = ViewApHelper.label(kind + "text" + id, message, 12, "#212121");
        text.setAutoTextWrap(true);
        // Shrink 1 lets the message narrow and wrap. The icon has shrink 0 and keeps its 14px.
        text.setShrink(1);
        text.setStyle(ViewApHelper.padding("10px", "12px", "10px", null));
        strip.getItems().add(text);
        return strip;
    }

    /**
     * The set holds kind + id, so a key may be used once per kind. A repeated key takes "_1",
     * "_2", and so on. For example, a second warn strip with key "0" gets "0_1" and a third gets
     * "0_2". A null key counts as "".
     */
    private String uniqueId(String kind, String key) {
        String id = key == null ? "" : key;
        int suffix = 1;
        while (!usedKeys.add(kind + id)) {
            id = (key == null ? "" : key) + "_" + suffix++;
        }
        return id;
    }
}
