/*
 * Builds the collaboration cards of an onboarding person. mainPanel gives the wrapping container,
 * and cardPanel builds one card for each sent assignment, which the caller adds to that container.
 * Every field of a card except the handler names is read from the first handler row only. The
 * status code sets the label's text and colour and decides which link, if any, appears beside the
 * handlers. Each control key ends with the send id, so keys stay distinct between the cards in one
 * container.
 */
package kd.hr.heo.business.view;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;

/**
 * The collaboration cards of one onboarding person: one card a sent collaboration assignment
 * (heo_sendcollabasgn), drawn from the assignment's current handlers (heo_sencollabselpers rows
 * with iscurrent "1": selassignment, person). A card shows the assignment's task and its type,
 * its status ("0" awaiting acceptance, "1" in progress, "2" done, "-1" revoked), the handler's
 * picture "personimage" + send id and name "xiaowolabel" + send id, the deadline
 * "clocklabel" + send id, and the link "reasignlabel" + send id to hand an open task to someone
 * else or "thoughtlabel" + send id to read the advice of a done one.
 */
public class OnBrdCollabView {

    /**
     * Used when the first handler row has no picture, and also when there are no handler rows at
     * all.
     */
    private static final String DEFAULT_PICTURE = "/images/pc/emotion/default_person_82_82.png";

    /**
     * The container of the cards, which wrap side by side.
     */
    public FlexPanelAp mainPanel() {
        FlexPanelAp mainPanel = ViewApHelper.panel("mainpanel", "row");
        // Wrapping lets the fixed-width cards flow onto new lines. flex-start keeps cards of
        // different heights aligned at the top instead of stretched.
        mainPanel.setWrap(true);
        mainPanel.setAlignItems("flex-start");
        mainPanel.setWidth(new LocaleString("100%"));
        return mainPanel;
    }

    /**
     * The card of the sent assignment of the given id, from its current handler rows; dates and
     * caption widths follow the given language.
     */
    public FlexPanelAp cardPanel(String sendId, List<DynamicObject> handlers, Lang lang) {
        // With a null or empty list, status is the empty string, so the card gets no status text,
        // a grey colour, the default picture and no link.
        DynamicObject first = handlers == null || handlers.isEmpty() ? null : handlers.get(0);
        String status = first == null ? "" : first.getString("selassignment.assignmentstatus");
        // A null language counts as Chinese. Every other language, English included, takes the
        // non-Chinese branch used for the caption width below.
        boolean chinese = lang == null || "zh_CN".equals(String.valueOf(lang));

        FlexPanelAp card = ViewApHelper.panel("collabcard" + sendId, "column");
        card.setWidth(new LocaleString("300px"));
        // Grow and shrink of 0 hold the card at 300px inside the wrapping row.
        card.setGrow(0);
        card.setShrink(0);
        card.setRadius("4px");
        card.setStyle(ViewApHelper.frame("#E5E5E5"));

        FlexPanelAp head = ViewApHelper.row("collabhead" + sendId);
        head.setStyle(ViewApHelper.padding("12px", "12px", "4px", "12px"));
        LabelAp task = ViewApHelper.label("collabtask" + sendId,
            ViewApHelper.text(first, "selassignment.assignment.name"), 14, "#212121");
        task.setGrow(1);
        head.getItems().add(task);
        // An unknown or missing status code gives an empty status label in the default grey.
        head.getItems().add(ViewApHelper.label("collabstatus" + sendId, statusName(status), 12, statusColor(status)));
        card.getItems().add(head);

        FlexPanelAp type = ViewApHelper.row("collabtype" + sendId);
        type.setStyle(ViewApHelper.padding(null, "12px", "8px", "12px"));
        type.getItems().add(ViewApHelper.label("collabtypename" + sendId,
            ViewApHelper.text(first, "selassignment.assignment.collabtype.name"), 12, "#999999"));
        card.getItems().add(type);

        FlexPanelAp person = ViewApHelper.row("collabperson" + sendId);
        person.setStyle(ViewApHelper.padding(null, "12px", "8px", "12px"));
        String picture = first == null ? "" : ViewApHelper.text(first, "person.picturefield");
        ImageAp pictureAp = ViewApHelper.image("personimage" + sendId,
            picture.isEmpty() ? DEFAULT_PICTURE : HRImageUrlUtil.getImageFullUrl(picture), "32px", "32px");
        pictureAp.setRadius("50%");
        pictureAp.setClickable(true);
        pictureAp.setStyle(ViewApHelper.margin(null, "8px", null, null));
        person.getItems().add(pictureAp);
        // Unlike the other fields, the names come from every handler row, not just the first.
        LabelAp names = ViewApHelper.label("xiaowolabel" + sendId, handlerNames(handlers), 12, "#212121");
        names.setGrow(1);
        person.getItems().add(names);
        // Only awaiting and in-progress tasks can be handed to someone else, and only done tasks
        // offer the advice link. Revoked or unknown statuses get neither link.
        if ("0".equals(status) || "1".equals(status)) {
            person.getItems().add(ViewApHelper.link("reasignlabel" + sendId,
                ResManager.loadKDString("转交", "OnBrdCollabView_0", ViewApHelper.PROJECT, new Object[0])));
        } else if ("2".equals(status)) {
            person.getItems().add(ViewApHelper.link("thoughtlabel" + sendId,
                ResManager.loadKDString("查看意见", "OnBrdCollabView_1", ViewApHelper.PROJECT, new Object[0])));
        }
        card.getItems().add(person);

        FlexPanelAp deadline = ViewApHelper.row("collabdeadline" + sendId);
        deadline.setStyle(ViewApHelper.padding(null, "12px", "12px", "12px"));
        String captionText = ResManager.loadKDString("截止日期", "OnBrdCollabView_2", ViewApHelper.PROJECT, new Object[0]);
        LabelAp caption = ViewApHelper.label("collabdeadlinecap" + sendId, captionText, 12, "#999999");
        // The wider caption leaves room for the translated text, which is longer than the Chinese
        // one.
        caption.setWidth(new LocaleString(chinese ? "60px" : "90px"));
        caption.setShrink(0);
        deadline.getItems().add(caption);
        Object date = first == null ? null : first.get("selassignment.dealinedate");
        // Only when the value is a Date and the language is en_US is it formatted day first with
        // zero padding, as dd/MM/yyyy. Every other case goes through ViewApHelper.text.
        String dateText = date instanceof Date && "en_US".equals(String.valueOf(lang))
            ? new SimpleDateFormat("dd/MM/yyyy").format((Date) date) : ViewApHelper.text(date);
        deadline.getItems().add(ViewApHelper.label("clocklabel" + sendId, dateText, 12, "#212121"));
        card.getItems().add(deadline);

        // The 16px margins sit on this wrapper instead of on the bordered card, so the gap falls
        // outside the card's frame.
        FlexPanelAp outer = ViewApHelper.panel("collabouter" + sendId, "column");
        outer.setGrow(0);
        outer.setShrink(0);
        outer.setStyle(ViewApHelper.margin(null, "16px", "16px", null));
        outer.getItems().add(card);
        return outer;
    }

    private String handlerNames(List<DynamicObject> handlers) {
        List<String> names = new ArrayList<>();
        if (handlers != null) {
            for (DynamicObject handler : handlers) {
                String name = ViewApHelper.text(handler, "person.name");
                // Blank names and repeats are skipped, so rows for handlers A, B, A give "A、B".
                if (!name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        // Joined with the Chinese enumeration comma; with no names the result is an empty string.
        return String.join("、", names);
    }

    private String statusName(String status) {
        // A null status is mapped to the empty string because a switch on a null String throws
        // NullPointerException.
        switch (status == null ? "" : status) {
            case "0":
                return ResManager.loadKDString("待接受", "OnBrdCollabView_3", ViewApHelper.PROJECT, new Object[0]);
            case "1":
                return ResManager.loadKDString("处理中", "OnBrdCollabView_4", ViewApHelper.PROJECT, new Object[0]);
            case "2":
                return ResManager.loadKDString("已完成", "OnBrdCollabView_5", ViewApHelper.PROJECT, new Object[0]);
            case "-1":
                return ResManager.loadKDString("已撤销", "OnBrdCollabView_6", ViewApHelper.PROJECT, new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Revoked and any unknown status share the default grey.
     */
    private String statusColor(String status) {
        switch (status == null ? "" : status) {
            case "0":
                return "#FF991C";
            case "1":
                return "#5582F3";
            case "2":
                return "#1BA854";
            default:
                return "#999999";
        }
    }
}
