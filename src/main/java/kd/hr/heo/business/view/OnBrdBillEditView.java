package kd.hr.heo.business.view;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;

/**
 * The pieces of the attachment collection panel of the onboarding bill: one row an attachment
 * kind (its icon and name, the counts of originals and copies, the note, and the "accepted"
 * check), keyed by the row index.
 * <p>
 * The fourth part of row i, "attachfourthpanelap" + i, holds the check icon "imgverify" + i and
 * the clickable text "lblverify" + i; the bill plug-in redraws it when the check is toggled.
 */
public class OnBrdBillEditView {

    /**
     * The icon of an attachment kind.
     */
    public ImageAp customImageAp(String key, String imageUrl) {
        // A 24px square icon. Its right margin keeps it off the kind's name.
        ImageAp imageAp = ViewApHelper.image(key, imageUrl, "24px", "24px");
        imageAp.setStyle(ViewApHelper.margin(null, "8px", null, null));
        return imageAp;
    }

    /**
     * A grey text of the row.
     */
    public LabelAp customLabelAp(String key, String text) {
        // The right margin spaces the texts of the row apart.
        LabelAp labelAp = ViewApHelper.label(key, text, 12, "#666666");
        labelAp.setStyle(ViewApHelper.margin(null, "8px", null, null));
        return labelAp;
    }

    /**
     * The tag 原件 (originals) before the count of originals.
     */
    public LabelAp customOrgLabelAp(String key) {
        return tag(key, ResManager.loadKDString("原件", "OnBrdBillEditView_0", ViewApHelper.PROJECT, new Object[0]),
            "#5582F3");
    }

    /**
     * The tag 复印件 (copies) before the count of copies.
     */
    public LabelAp customCopyLabelAp(String key) {
        return tag(key, ResManager.loadKDString("复印件", "OnBrdBillEditView_1", ViewApHelper.PROJECT, new Object[0]),
            "#FF991C");
    }

    /**
     * The clickable check icon of the row, of the given icon class and colour (checked or not).
     */
    public VectorAp customVerifyVectorAp(String key, String fontClass, String color) {
        // Clickable so the plug-in gets the toggle. The width and height match the 16px size.
        VectorAp vectorAp = ViewApHelper.vector(key, fontClass, color, 16);
        vectorAp.setClickable(true);
        vectorAp.setWidth(new LocaleString("16px"));
        vectorAp.setHeight(new LocaleString("16px"));
        vectorAp.setStyle(ViewApHelper.margin(null, "4px", null, null));
        return vectorAp;
    }

    /**
     * The row of one attachment kind, its parts side by side over a thin bottom line.
     */
    public FlexPanelAp getItemFlexPanel(String key) {
        FlexPanelAp row = ViewApHelper.row(key);
        row.setWidth(new LocaleString("100%"));
        // Only the bottom border is set. This new Style replaces any style the row had.
        Border border = new Border();
        border.setBottom(ViewApHelper.solidLine("#E5E5E5"));
        Style style = new Style();
        style.setBorder(border);
        row.setStyle(style);
        return row;
    }

    /**
     * The fourth part of row i: the check icon "imgverify" + i of the given class and colour and
     * the clickable text "lblverify" + i, 已验收 (accepted).
     */
    public FlexPanelAp createFourthPanel(String i, String fontClass, String color) {
        // The key built here must match the "attachfourthpanelap" + i that the bill plug-in
        // redraws. It takes 15% of the row's width.
        FlexPanelAp fourthPanelAp = new FlexPanelAp();
        fourthPanelAp.setKey("attachfourthpanelap" + i);
        fourthPanelAp.setWidth(new LocaleString("15%"));
        fourthPanelAp.setAlignItems("center");
        // The icon comes before the text; both are clickable.
        fourthPanelAp.getItems().add(customVerifyVectorAp("imgverify" + i, fontClass, color));
        LabelAp verifyLabelAp = customLabelAp("lblverify" + i,
            ResManager.loadKDString("已验收", "OnBrdBillEditView_2", ViewApHelper.PROJECT, new Object[0]));
        // This padding replaces the margin set by customLabelAp, since setStyle sets the whole
        // style.
        verifyLabelAp.setStyle(ViewApHelper.padding("15px", "20px", "15px", null));
        verifyLabelAp.setClickable(true);
        fourthPanelAp.getItems().add(verifyLabelAp);
        return fourthPanelAp;
    }

    private LabelAp tag(String key, String text, String color) {
        LabelAp labelAp = ViewApHelper.label(key, text, 12, color);
        // The frame takes the text's colour, so the border of 原件 or 复印件 matches its text.
        Style style = ViewApHelper.frame(color);
        labelAp.setStyle(style);
        return labelAp;
    }
}
