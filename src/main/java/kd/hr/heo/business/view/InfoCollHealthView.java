package kd.hr.heo.business.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;

/**
 * The health certificate page of the information collection: the certificate picture that the
 * person uploaded (healthcertifypic of the person's htd_intshpbill record), with the edit icon
 * "editimage" that opens the page's editor.
 */
public class InfoCollHealthView {

    /**
     * The page's content panel "flexcontext": one card with the edit icon, the certificate
     * picture, or a note while none is uploaded, and its caption.
     */
    public FlexPanelAp createEducationFlex(DynamicObject record) {
        FlexPanelAp context = ViewApHelper.panel("flexcontext", "row");
        context.setWidth(new LocaleString("100%"));

        FlexPanelAp card = ViewApHelper.panel("healthcard", "column");
        // The card is fixed at 280px and never grows or shrinks, so the 280px picture spans it
        // exactly.
        card.setWidth(new LocaleString("280px"));
        card.setGrow(0);
        card.setShrink(0);
        card.setRadius("4px");
        card.setStyle(ViewApHelper.frame("#E5E5E5"));

        FlexPanelAp operate = ViewApHelper.row("healthoperate");
        operate.setJustifyContent("flex-end");
        operate.setHeight(new LocaleString("28px"));
        ImageAp edit = ViewApHelper.image("editimage", "/icons/pc/other/hr_bj_12_10.png", "12px", "12px");
        // Clickable so the page receives the click on "editimage" to open its editor.
        edit.setClickable(true);
        edit.setStyle(ViewApHelper.margin(null, "12px", null, null));
        operate.getItems().add(edit);
        card.getItems().add(operate);

        // A null record and an empty picture field both show the not-uploaded note.
        String picture = record == null ? "" : ViewApHelper.text(record, "healthcertifypic");
        if (picture.isEmpty()) {
            card.getItems().add(ViewApHelper.label("healthempty",
                ResManager.loadKDString("未上传健康证", "InfoCollHealthView_0", ViewApHelper.PROJECT, new Object[0]),
                12, "#999999"));
        } else {
            // The stored value is turned into a full URL by HRImageUrlUtil; the picture is shown
            // at 280 by 172px.
            card.getItems().add(ViewApHelper.image("healthpicture", HRImageUrlUtil.getImageFullUrl(picture),
                "280px", "172px"));
        }
        // The caption row is added whether or not a picture exists.
        FlexPanelAp captionRow = ViewApHelper.row("healthcaptionrow");
        captionRow.setJustifyContent("center");
        captionRow.setStyle(ViewApHelper.padding("8px", null, "8px", null));
        String caption = ResManager.loadKDString("健康证", "InfoCollHealthView_1", ViewApHelper.PROJECT, new Object[0]);
        captionRow.getItems().add(ViewApHelper.label("healthcaption", caption, 12, "#212121"));
        card.getItems().add(captionRow);

        context.getItems().add(card);
        return context;
    }
}
