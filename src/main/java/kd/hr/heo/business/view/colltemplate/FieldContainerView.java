package kd.hr.heo.business.view.colltemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.heo.business.view.ViewApHelper;

/**
 * The fields of a collection template page, drawn at run time into the page's "containerflex":
 * the template's fields of the page (field maps: nodeid, field, alias, name, remark, hidden),
 * two to a row, then each sub-page's fields under the sub-page's name. A field's control is the
 * field key itself, which the page plug-in binds to the field's property; a hidden field is
 * drawn hidden; a field's remark shows under it.
 */
public class FieldContainerView {

    /**
     * The panel "containerflex" with the fields of the page and of its sub-pages.
     */
    public FlexPanelAp redrawAdconAp(Map<String, String> pageMap, List<Map<String, String>> fieldList,
                                     List<Map<String, String>> subPageList) {
        FlexPanelAp container = ViewApHelper.panel("containerflex", "row");
        // Wrapping with 50%-wide field panels puts two fields to a row.
        container.setWrap(true);
        // Items align to the top, so a field with a remark does not shift its row neighbour.
        container.setAlignItems("flex-start");
        container.setWidth(new LocaleString("100%"));
        // The set is shared by the page and all sub-pages, so a field key listed under several
        // nodes is drawn only once, at its first node. The control key is the field key, and
        // drawing it twice would give two controls one key.
        Set<String> drawn = new HashSet<>();
        // A null page map draws no page fields, but the sub-pages are still drawn.
        addFields(container, pageMap == null ? null : pageMap.get("nodeid"), fieldList, drawn);
        if (subPageList != null) {
            for (Map<String, String> subPage : subPageList) {
                if (subPage == null) {
                    continue;
                }
                String subNodeId = subPage.get("nodeid");
                FlexPanelAp titleRow = ViewApHelper.row("subpagetitle_" + subNodeId);
                // The full-width title row breaks the wrap, so the sub-page's fields start on a
                // new line under it.
                titleRow.setWidth(new LocaleString("100%"));
                titleRow.setStyle(ViewApHelper.padding("12px", null, "8px", null));
                titleRow.getItems().add(
                    ViewApHelper.label("subpagename_" + subNodeId, subPage.get("name"), 14, "#212121"));
                container.getItems().add(titleRow);
                addFields(container, subNodeId, fieldList, drawn);
            }
        }
        return container;
    }

    private void addFields(FlexPanelAp container, String nodeId, List<Map<String, String>> fieldList,
                           Set<String> drawn) {
        // A null node id or field list adds nothing.
        if (nodeId == null || fieldList == null) {
            return;
        }
        for (Map<String, String> field : fieldList) {
            if (field == null || !nodeId.equals(field.get("nodeid"))) {
                continue;
            }
            String key = field.get("field");
            // Fields without a key, or already drawn, are skipped.
            if (key == null || key.isEmpty() || !drawn.add(key)) {
                continue;
            }
            container.getItems().add(fieldFlex(key, field));
        }
    }

    private FlexPanelAp fieldFlex(String key, Map<String, String> field) {
        // Only "true", in any case, hides a field. A missing or other value shows it.
        boolean hidden = Boolean.TRUE.toString().equalsIgnoreCase(field.get("hidden"));
        String caption = field.get("alias");
        // The alias takes precedence over the name. Without either, the key itself becomes the
        // caption.
        if (caption == null || caption.isEmpty()) {
            caption = field.get("name");
        }
        FlexPanelAp flex = ViewApHelper.panel("fieldflex_" + key, "column");
        flex.setWidth(new LocaleString("50%"));
        flex.setStyle(ViewApHelper.padding("4px", "16px", "4px", null));

        TextField textField = new TextField();
        textField.setId(key);
        textField.setKey(key);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(caption == null ? key : caption));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setField(textField);
        fieldAp.setHidden(hidden);
        flex.getItems().add(fieldAp);

        String remark = field.get("remark");
        // A remark shows only under a visible field and only when not blank.
        if (!hidden && remark != null && !remark.trim().isEmpty()) {
            LabelAp remarkAp = ViewApHelper.label("fieldremark_" + key, remark, 12, "#999999");
            remarkAp.setAutoTextWrap(true);
            flex.getItems().add(remarkAp);
        }
        if (hidden) {
            // The whole panel is hidden, so a hidden field leaves no empty 50% slot in its row.
            flex.setHidden(true);
        }
        return flex;
    }
}
