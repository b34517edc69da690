package kd.hr.heo.business.view;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * The common shape of the record cards of a person's file sections (work, education, project,
 * training, language, titles, qualifications, social relations, bank cards) and of their
 * information-collection pages: one card a record, a title with an optional tag, captioned
 * rows of the record's values, and the edit and delete links.
 * <p>
 * A card's items are, in order, its content panel and its bottom panel; the bottom panel's
 * first item is the divider line, which the file plug-ins paint white on the last card. The
 * links of a file section are keyed action + "lbl" + record id ("editlbl12", "deletelbl12");
 * they sit in the panel "oppanel" + id, left out when the person is already enrolled. The
 * links of an information-collection page are keyed "edit" + id and "delete" + id. No other
 * key of a card holds "lbl", "label", "edit" or "delete", which the pages route as links.
 */
public abstract class AbstractCardView {

    /**
     * Shared by the card title and every row value, so both read in one colour.
     */
    private static final String TITLE_COLOR = "#212121";

    private static final String CAPTION_COLOR = "#999999";

    /**
     * The colour of each card's divider line; the file plug-ins repaint the last card's line
     * white.
     */
    private static final String LINE_COLOR = "#E5E5E5";

    /**
     * The card's title, the record's main value (a school, a company, a bank ...).
     */
    protected abstract String getCardTitle(DynamicObject record);

    /**
     * The captioned rows of the card, each {caption, value}; a row without a value is left out.
     */
    protected abstract List<String[]> getCardRows(DynamicObject record);

    /**
     * A short tag shown beside the title (the highest degree, a relation ...), or null for none.
     */
    protected String getCardTag(DynamicObject record) {
        // Null or empty means no tag. head() adds the tag label only for a non-empty text.
        return null;
    }

    /**
     * The action word of the delete link of a file section; the edit link's is "edit".
     */
    protected String deleteAction() {
        // Overridden where a section's delete key uses another word. Bank cards use "del", giving
        // "dellabel12".
        return "delete";
    }

    /**
     * The word between the action and the record id in a file section's link keys, which the
     * section's plug-in splits on.
     */
    protected String linkWord() {
        // The section's plug-in splits the key on this word, so both must change together. With
        // the defaults, id "12" gives "editlbl12".
        return "lbl";
    }

    /**
     * The container of all the cards of a section, a column; the plug-ins add the cards to its
     * items.
     */
    public FlexPanelAp cardsPanel() {
        FlexPanelAp cardsPanel = ViewApHelper.panel("cardspanel", "column");
        cardsPanel.setWidth(new LocaleString("100%"));
        return cardsPanel;
    }

    /**
     * The card of one record of a file section. Without enrolment the card carries the edit and
     * delete links, keyed action + {@link #linkWord()} + id; an enrolled person's card is
     * read-only.
     */
    public FlexPanelAp buildCard(String id, DynamicObject record, boolean hasEnrolled) {
        // links stays null for an enrolled person. head() then adds no links panel, so the card
        // has no edit or delete key.
        FlexPanelAp links = null;
        if (!hasEnrolled) {
            links = linksPanel(id, "edit" + linkWord() + id, deleteAction() + linkWord() + id);
        }
        return card(id, record, links);
    }

    /**
     * The content of an information-collection page of records: a panel keyed "flexcontext"
     * holding one card a record, each with the links "edit" + id and "delete" + id.
     */
    protected FlexPanelAp createCollectionFlex(DynamicObject[] records) {
        FlexPanelAp context = ViewApHelper.panel("flexcontext", "column");
        context.setWidth(new LocaleString("100%"));
        // A null array yields the empty panel. Null records are skipped below.
        if (records == null) {
            return context;
        }
        for (DynamicObject record : records) {
            if (record == null) {
                continue;
            }
            // The id's decimal text keys every part of the card, e.g. 12 gives "card12" and
            // "edit12". Records sharing an id give cards with equal keys.
            String id = String.valueOf(record.getLong("id"));
            // The collection links carry no linkWord(), unlike the file section's keys.
            context.getItems().add(card(id, record, linksPanel(id, "edit" + id, "delete" + id)));
        }
        return context;
    }

    private FlexPanelAp card(String id, DynamicObject record, FlexPanelAp links) {
        FlexPanelAp card = ViewApHelper.panel("card" + id, "column");
        card.setWidth(new LocaleString("100%"));
        // Grow and shrink 0 keep each card at its own content height in the column.
        card.setGrow(0);
        card.setShrink(0);

        FlexPanelAp content = ViewApHelper.panel("cardcontent" + id, "column");
        content.setStyle(ViewApHelper.padding("12px", "16px", "12px", "16px"));
        // The head goes in first, so the title stays above the rows.
        content.getItems().add(head(id, record, links));
        List<String[]> rows = getCardRows(record);
        // index counts only the rows kept. With an empty second value, the rows are keyed 12_0 and
        // 12_1, with no gap.
        int index = 0;
        for (String[] row : rows) {
            // Only the value is checked; a null caption still gets a row.
            if (row[1] == null || row[1].isEmpty()) {
                continue;
            }
            content.getItems().add(row(id + "_" + index, row[0], row[1]));
            index++;
        }
        card.getItems().add(content);

        // The line must stay the first item of this panel, the place where the plug-ins look for
        // it.
        FlexPanelAp bottom = ViewApHelper.panel("cardbottom" + id, "column");
        bottom.setStyle(ViewApHelper.padding(null, "16px", null, "16px"));
        FlexPanelAp line = ViewApHelper.panel("cardline" + id, "row");
        line.setWidth(new LocaleString("100%"));
        line.setHeight(new LocaleString("1px"));
        line.setBackColor(LINE_COLOR);
        bottom.getItems().add(line);
        card.getItems().add(bottom);
        return card;
    }

    private FlexPanelAp head(String id, DynamicObject record, FlexPanelAp links) {
        FlexPanelAp head = ViewApHelper.row("cardhead" + id);
        head.setWidth(new LocaleString("100%"));
        LabelAp title = ViewApHelper.label("cardtitle" + id, getCardTitle(record), 14, TITLE_COLOR);
        title.setStyle(ViewApHelper.margin(null, "8px", null, null));
        head.getItems().add(title);
        String tag = getCardTag(record);
        if (tag != null && !tag.isEmpty()) {
            LabelAp tagAp = ViewApHelper.label("cardtag" + id, tag, 12, "#5582F3");
            tagAp.setStyle(ViewApHelper.frame("#5582F3"));
            head.getItems().add(tagAp);
        }
        // The growing space pushes the links panel to the right end of the head.
        FlexPanelAp space = ViewApHelper.row("cardspace" + id);
        space.setGrow(1);
        head.getItems().add(space);
        if (links != null) {
            head.getItems().add(links);
        }
        return head;
    }

    /**
     * Both file sections and collection pages key this panel "oppanel" + id.
     */
    private FlexPanelAp linksPanel(String id, String editKey, String deleteKey) {
        FlexPanelAp links = ViewApHelper.row("oppanel" + id);
        links.setJustifyContent("flex-end");
        links.setGrow(0);
        LabelAp edit = ViewApHelper.link(editKey,
            ResManager.loadKDString("编辑", "AbstractCardView_0", ViewApHelper.PROJECT, new Object[0]));
        // The right margin separates the edit link from the delete link.
        edit.setStyle(ViewApHelper.margin(null, "16px", null, null));
        links.getItems().add(edit);
        links.getItems().add(ViewApHelper.link(deleteKey,
            ResManager.loadKDString("删除", "AbstractCardView_1", ViewApHelper.PROJECT, new Object[0])));
        return links;
    }

    private FlexPanelAp row(String rowId, String caption, String value) {
        FlexPanelAp row = ViewApHelper.row("cardrow" + rowId);
        row.setStyle(ViewApHelper.margin("8px", null, null, null));
        LabelAp captionAp = ViewApHelper.label("cardcap" + rowId, caption, 12, CAPTION_COLOR);
        // A fixed 100px caption that never shrinks lines up the values in one column. The value
        // shrinks and wraps instead.
        captionAp.setWidth(new LocaleString("100px"));
        captionAp.setShrink(0);
        row.getItems().add(captionAp);
        LabelAp valueAp = ViewApHelper.label("cardtext" + rowId, value, 12, TITLE_COLOR);
        valueAp.setAutoTextWrap(true);
        valueAp.setShrink(1);
        row.getItems().add(valueAp);
        return row;
    }

    /**
     * A new row list for {@link #getCardRows(DynamicObject)}.
     */
    protected static List<String[]> rows() {
        return new ArrayList<>();
    }

    /**
     * Adds the row {caption, value} to the rows.
     */
    protected static void addRow(List<String[]> rows, String caption, String value) {
        // A null value is accepted here; card() later leaves that row out.
        rows.add(new String[]{caption, value});
    }
}
