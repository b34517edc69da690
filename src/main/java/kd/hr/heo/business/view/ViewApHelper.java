package kd.hr.heo.business.view;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.heo.common.util.HeoDateOperationUtils;

/**
 * The control metadata pieces the page views of this module are made of (flex panels, labels,
 * images, icons and their styles), and the display text of a record's field values.
 */
public final class ViewApHelper {

    /**
     * The resource project of the business layer's texts.
     */
    public static final String PROJECT = "hr-heo-business";

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ViewApHelper() {
    }

    /**
     * A flex panel laid out in the given direction ("row" or "column"), not wrapping, its items
     * stretched across.
     */
    public static FlexPanelAp panel(String key, String direction) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(key);
        panelAp.setDirection(direction);
        panelAp.setWrap(false);
        // Items stretch across the cross axis. row() overrides this to "center".
        panelAp.setAlignItems("stretch");
        panelAp.setFontSize(12);
        return panelAp;
    }

    /**
     * A row panel whose items are centred on the cross axis.
     */
    public static FlexPanelAp row(String key) {
        FlexPanelAp panelAp = panel(key, "row");
        panelAp.setAlignItems("center");
        return panelAp;
    }

    /**
     * A label with the given text, font size and colour.
     */
    public static LabelAp label(String key, String text, int fontSize, String foreColor) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(key);
        labelAp.setKey(key);
        // A null text becomes "", so the label name never holds null.
        labelAp.setName(new LocaleString(text == null ? "" : text));
        labelAp.setFontSize(fontSize);
        labelAp.setForeColor(foreColor);
        return labelAp;
    }

    /**
     * A clickable blue label, a link that fires the page plug-in's click.
     */
    public static LabelAp link(String key, String text) {
        LabelAp labelAp = label(key, text, 12, "#5582F3");
        labelAp.setClickable(true);
        return labelAp;
    }

    /**
     * An image of the given picture, sized when a width and height are given.
     */
    public static ImageAp image(String key, String imageKey, String width, String height) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(key);
        imageAp.setKey(key);
        imageAp.setImageKey(imageKey);
        // A null width or height leaves that side at the platform's default size.
        if (width != null) {
            imageAp.setWidth(new LocaleString(width));
        }
        if (height != null) {
            imageAp.setHeight(new LocaleString(height));
        }
        return imageAp;
    }

    /**
     * A font icon of the given class and colour.
     */
    public static VectorAp vector(String key, String fontClass, String foreColor, int fontSize) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(key);
        vectorAp.setfontClass(fontClass);
        vectorAp.setForeColor(foreColor);
        vectorAp.setFontSize(fontSize);
        // Shrink 0 keeps the icon at its size when a row runs short of room.
        vectorAp.setShrink(0);
        return vectorAp;
    }

    /**
     * A style with the given outer margins; a null side is left unset.
     */
    public static Style margin(String top, String right, String bottom, String left) {
        Margin margin = new Margin();
        if (top != null) {
            margin.setTop(top);
        }
        if (right != null) {
            margin.setRight(right);
        }
        if (bottom != null) {
            margin.setBottom(bottom);
        }
        if (left != null) {
            margin.setLeft(left);
        }
        Style style = new Style();
        style.setMargin(margin);
        return style;
    }

    /**
     * A style with the given inner padding; a null side is left unset.
     */
    public static Style padding(String top, String right, String bottom, String left) {
        Padding padding = new Padding();
        if (top != null) {
            padding.setTop(top);
        }
        if (right != null) {
            padding.setRight(right);
        }
        if (bottom != null) {
            padding.setBottom(bottom);
        }
        if (left != null) {
            padding.setLeft(left);
        }
        Style style = new Style();
        style.setPadding(padding);
        return style;
    }

    /**
     * The platform's border value "1px_solid_&lt;color&gt;".
     */
    public static String solidLine(String color) {
        // solidLine("#D9D9D9") gives "1px_solid_#D9D9D9".
        return "1px_solid_" + color;
    }

    /**
     * A style drawing a thin line of the given colour round the control.
     */
    public static Style frame(String color) {
        Border border = new Border();
        border.setTop(solidLine(color));
        border.setRight(solidLine(color));
        border.setBottom(solidLine(color));
        border.setLeft(solidLine(color));
        Style style = new Style();
        style.setBorder(border);
        return style;
    }

    /**
     * The display text of a field of a record: a referenced record shows its name, a date as
     * year-month-day, a yes/no field as 是/否; an empty or missing field gives "".
     */
    public static String text(DynamicObject record, String field) {
        // A null record gives "" for any field.
        return record == null ? "" : text(record.get(field));
    }

    /**
     * The display text of a value, as {@link #text(DynamicObject, String)} shows it.
     */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // A referenced record renders through its "name" value, so a multilingual name goes
            // through the locale branch below.
            return text(((DynamicObject) value).get("name"));
        }
        if (value instanceof OrmLocaleValue) {
            String localeValue = ((OrmLocaleValue) value).getLocaleValue();
            // The current locale's value is trimmed. A missing value gives "".
            return localeValue == null ? "" : localeValue.trim();
        }
        if (value instanceof Date) {
            return HeoDateOperationUtils.formatYmdDate((Date) value);
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            // Zero in any scale shows "0", which length() relies on to hide a zero length. Other
            // numbers drop trailing zeros without exponent: 12.500 gives "12.5", and 100.00 gives
            // "100" instead of "1E+2".
            return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            // Yes/no values show as the localized 是/否.
            return (Boolean) value ? ResManager.loadKDString("是", "ViewApHelper_0", PROJECT, new Object[0])
                : ResManager.loadKDString("否", "ViewApHelper_1", PROJECT, new Object[0]);
        }
        // Any other value shows its toString, trimmed.
        return value.toString().trim();
    }

    /**
     * A period "start ~ end" of two date fields; an open end shows as 至今 (up to now), and no
     * start gives "".
     */
    public static String period(DynamicObject record, String startField, String endField) {
        String start = text(record, startField);
        // Without a start the whole period is "", even when an end date is set.
        if (start.isEmpty()) {
            return "";
        }
        String end = text(record, endField);
        // An open end reads as up to now: "2020-01-01 ~ 至今".
        if (end.isEmpty()) {
            end = ResManager.loadKDString("至今", "ViewApHelper_2", PROJECT, new Object[0]);
        }
        return start + " ~ " + end;
    }

    /**
     * A length of time with its unit, from a length field and its unit field ("0" days, "1"
     * months, "2" years, as the edit pages compute them); "" without a length.
     */
    public static String length(DynamicObject record, String lengthField, String unitField) {
        String length = text(record, lengthField);
        // A zero length in any scale reaches here as "0", since text() renders every zero as "0",
        // and is hidden.
        if (length.isEmpty() || "0".equals(length)) {
            return "";
        }
        // Length 6 with unit "1" gives "6个月". An empty or unknown unit shows the bare number.
        switch (text(record, unitField)) {
            case "0":
                return length + ResManager.loadKDString("天", "ViewApHelper_3", PROJECT, new Object[0]);
            case "1":
                return length + ResManager.loadKDString("个月", "ViewApHelper_4", PROJECT, new Object[0]);
            case "2":
                return length + ResManager.loadKDString("年", "ViewApHelper_5", PROJECT, new Object[0]);
            default:
                return length;
        }
    }

    /**
     * The text of the first of the fields that has a value, or "".
     */
    public static String firstText(DynamicObject record, String... fields) {
        // Fields are tried in the given order, so earlier fields take priority. No fields give "".
        for (String field : fields) {
            String value = text(record, field);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }
}
