package kd.hr.heo.business.view;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * The frame of an information-collection page of several records (education, work, projects
 * ...): its heading panel "flexpanelap1" and, while the person has entered nothing yet, the
 * empty content panel "flexcontext".
 */
public class CollMultiPageView {

    /**
     * The heading panel "flexpanelap1": the group's name and, while the group has no record,
     * the hint that nothing has been entered yet.
     */
    public FlexPanelAp createIsCheckFlex(String groupName, boolean isEmpty) {
        // Both keys are fixed. "flexcontext" is shared with AbstractCardView.createCollectionFlex,
        // so a page holds either this note or the cards.
        FlexPanelAp heading = ViewApHelper.row("flexpanelap1");
        heading.setWidth(new LocaleString("100%"));
        heading.setStyle(ViewApHelper.padding("12px", "16px", "12px", "16px"));
        LabelAp title = ViewApHelper.label("grouptitle", groupName, 16, "#212121");
        title.setStyle(ViewApHelper.margin(null, "8px", null, null));
        heading.getItems().add(title);
        // The caller decides emptiness; the hint is only added when it says so.
        if (isEmpty) {
            heading.getItems().add(ViewApHelper.label("grouphint",
                ResManager.loadKDString("（暂未填写）", "CollMultiPageView_0", ViewApHelper.PROJECT, new Object[0]),
                12, "#999999"));
        }
        return heading;
    }

    /**
     * The content panel "flexcontext" of a group without records: a centred note that the
     * person has no such information yet.
     */
    public FlexPanelAp createNoDataFlex(String groupName) {
        FlexPanelAp context = ViewApHelper.panel("flexcontext", "column");
        context.setWidth(new LocaleString("100%"));
        context.setAlignItems("center");
        context.setJustifyContent("center");
        context.setStyle(ViewApHelper.padding("24px", null, "24px", null));
        String text = MessageFormat.format(
            ResManager.loadKDString("暂无{0}信息", "CollMultiPageView_1", ViewApHelper.PROJECT, new Object[0]),
            groupName == null ? "" : groupName);
        context.getItems().add(ViewApHelper.label("nodatatext", text, 12, "#999999"));
        return context;
    }
}
