package kd.hr.heo.business.view;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;

/**
 * The common layout of the information-collection main page, whichever way its pages are
 * configured (the anchor pages of the form, or the pages of a collection template): the left
 * side holds one container a page, "leftcontentflex" + page id, where the page's view form is
 * shown; the right sidebar "rightflex" holds one anchor a page, "rightanchorleftflex" + page id,
 * with the page's logo, its clickable name "rightlabel" + page id and the marker
 * "inputimageflex" + page id that shows while the page still needs input ("inputimage" + page id
 * true in the page's input map).
 */
public abstract class AbstractAnchorView {

    private static final String SELECTED_COLOR = "#5582F3";

    /**
     * One page of the main page: its id in the control keys, its name, its logo and the logo
     * shown while it is selected, and whether it is edited in place (with its own edit, save and
     * cancel buttons).
     */
    protected static class AnchorPage {
        private final String id;
        private final String name;
        private final String logo;
        private final String selectedLogo;
        private final boolean editedInPlace;

        /**
         * A page of the given id, name, logos and editing.
         */
        public AnchorPage(String id, String name, String logo, String selectedLogo, boolean editedInPlace) {
            this.id = id;
            // A null name becomes empty text, so the sidebar label never gets null.
            this.name = name == null ? "" : name;
            this.logo = logo;
            this.selectedLogo = selectedLogo;
            this.editedInPlace = editedInPlace;
        }
    }

    /**
     * The left side: for each page a column with, for a page edited in place, its button bar
     * "toolAp_" + id (buttons "btnedit_" + id, "btnsave_" + id, "btncancel_" + id), then its
     * container "leftcontentflex" + id.
     */
    protected FlexPanelAp leftFlex(List<AnchorPage> pages) {
        FlexPanelAp left = ViewApHelper.panel("leftflex", "column");
        left.setWidth(new LocaleString("100%"));
        for (AnchorPage page : pages) {
            FlexPanelAp item = ViewApHelper.panel("leftitemflex" + page.id, "column");
            item.setWidth(new LocaleString("100%"));
            item.setStyle(ViewApHelper.margin(null, null, "16px", null));
            // Only pages edited in place get the edit, save and cancel bar; the page id in each
            // key keeps the buttons of different pages apart.
            if (page.editedInPlace) {
                item.getItems().add(toolBar(page.id));
            }
            FlexPanelAp content = ViewApHelper.panel("leftcontentflex" + page.id, "column");
            content.setWidth(new LocaleString("100%"));
            item.getItems().add(content);
            left.getItems().add(item);
        }
        return left;
    }

    private FlexPanelAp toolBar(String id) {
        FlexPanelAp bar = ViewApHelper.row("toolAp_" + id);
        // Puts the three buttons at the right end of the bar.
        bar.setJustifyContent("flex-end");
        bar.setStyle(ViewApHelper.padding("8px", "16px", "8px", null));
        LabelAp edit = ViewApHelper.link("btnedit_" + id,
            ResManager.loadKDString("编辑", "AbstractAnchorView_0", ViewApHelper.PROJECT, new Object[0]));
        LabelAp save = ViewApHelper.link("btnsave_" + id,
            ResManager.loadKDString("保存", "AbstractAnchorView_1", ViewApHelper.PROJECT, new Object[0]));
        save.setStyle(ViewApHelper.margin(null, "16px", null, null));
        LabelAp cancel = ViewApHelper.link("btncancel_" + id,
            ResManager.loadKDString("取消", "AbstractAnchorView_2", ViewApHelper.PROJECT, new Object[0]));
        bar.getItems().add(edit);
        bar.getItems().add(save);
        bar.getItems().add(cancel);
        return bar;
    }

    /**
     * The sidebar "rightflex": one anchor a page; the page whose name label has the clicked key
     * is shown selected (none for an empty key), and a page whose "inputimage" + id is true in
     * the input map carries the still-to-fill marker.
     */
    protected FlexPanelAp sidebarFlex(List<AnchorPage> pages, String clickedKey, Map<String, Boolean> inputMap) {
        FlexPanelAp sidebar = ViewApHelper.panel("rightflex", "column");
        for (AnchorPage page : pages) {
            String labelKey = "rightlabel" + page.id;
            // The comparison runs from the label key, so a null clicked key selects no page.
            boolean selected = labelKey.equals(clickedKey);
            FlexPanelAp anchor = ViewApHelper.row("rightanchorleftflex" + page.id);
            anchor.setHeight(new LocaleString("40px"));
            anchor.setStyle(ViewApHelper.padding(null, "12px", null, "16px"));
            if (selected) {
                anchor.setBackColor("#EEF3FE");
            }
            // The selected logo is used only when the page is selected and that logo is not blank;
            // otherwise the normal logo is used, and with no logo at all the name comes first.
            String logo = selected && notEmpty(page.selectedLogo) ? page.selectedLogo : page.logo;
            if (notEmpty(logo)) {
                ImageAp logoAp = ViewApHelper.image("rightlogo" + page.id, logo, "16px", "16px");
                logoAp.setStyle(ViewApHelper.margin(null, "8px", null, null));
                anchor.getItems().add(logoAp);
            }
            LabelAp name = ViewApHelper.label(labelKey, page.name, 14, selected ? SELECTED_COLOR : "#666666");
            name.setClickable(true);
            // The name takes up the free width, which pushes the marker to the right end of the
            // anchor.
            name.setGrow(1);
            anchor.getItems().add(name);
            // A null map, or a missing or false entry, shows no marker; only Boolean.TRUE does.
            boolean needsInput = inputMap != null && Boolean.TRUE.equals(inputMap.get("inputimage" + page.id));
            // The marker panel is added even when it is empty, and it keeps a fixed 16px width, so
            // the names line up whether or not a marker shows.
            anchor.getItems().add(inputImageFlex("inputimageflex" + page.id, "inputimage" + page.id, needsInput));
            sidebar.getItems().add(anchor);
        }
        return sidebar;
    }

    /**
     * The marker panel of a page: with the red still-to-fill icon when the page needs input,
     * empty otherwise.
     */
    protected FlexPanelAp inputImageFlex(String flexKey, String imageKey, boolean needsInput) {
        FlexPanelAp flex = ViewApHelper.row(flexKey);
        flex.setWidth(new LocaleString("16px"));
        flex.setGrow(0);
        // With no growing and no shrinking, the marker keeps the 16px slot on a narrow sidebar.
        flex.setShrink(0);
        if (needsInput) {
            VectorAp marker = ViewApHelper.vector(imageKey, "kdfont kdfont-jinggao", "#FB2323", 14);
            marker.setWidth(new LocaleString("14px"));
            marker.setHeight(new LocaleString("14px"));
            marker.setNeedHoverClass(false);
            flex.getItems().add(marker);
        }
        return flex;
    }

    private static boolean notEmpty(String text) {
        // Text of only spaces counts as empty, so a logo of "  " shows no image.
        return text != null && !text.trim().isEmpty();
    }
}
