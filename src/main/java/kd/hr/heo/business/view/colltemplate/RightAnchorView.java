package kd.hr.heo.business.view.colltemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.heo.business.view.AbstractAnchorView;

/**
 * The layout of the information-collection main page over the pages of a collection template
 * (the template's page maps: nodeid, parentid, name, viewpage, editpage, logourl,
 * logourlcolor): the pages' controls are keyed by their nodeid. A page whose view page is also
 * its edit page is edited in place and gets its button bar.
 */
public class RightAnchorView extends AbstractAnchorView {

    /**
     * The left side over the template's pages directly under the given parent node.
     */
    public FlexPanelAp createLeftFlex(List<Map<String, String>> pageList, String parentId) {
        List<AnchorPage> pages = new ArrayList<>();
        if (pageList != null) {
            for (Map<String, String> page : pageList) {
                // Only pages whose parentid equals the given parent are drawn, so the left side
                // holds direct children only. A null parent gives an empty left side.
                if (page != null && parentId != null && parentId.equals(page.get("parentid"))) {
                    pages.add(page(page));
                }
            }
        }
        return leftFlex(pages);
    }

    /**
     * The sidebar "rightflex" over the given pages, the clicked name label's page selected,
     * each page's marker from "inputimage" + nodeid of the input map.
     */
    public FlexPanelAp createSidebarFlex(List<Map<String, String>> pageList, String clickedKey,
                                         Map<String, Boolean> inputMap) {
        // The sidebar takes every page it is given, without filtering by parent. The caller
        // chooses which pages appear.
        List<AnchorPage> pages = new ArrayList<>();
        if (pageList != null) {
            for (Map<String, String> page : pageList) {
                if (page != null) {
                    pages.add(page(page));
                }
            }
        }
        return sidebarFlex(pages, clickedKey, inputMap);
    }

    /**
     * The marker panel of one page, to redraw it alone: the still-to-fill icon (key imageKey)
     * when the page needs input, empty otherwise.
     */
    public FlexPanelAp createInputImage(String flexKey, String imageKey, boolean needsInput) {
        // This redraws only one page's marker, after its filled state changes, without rebuilding
        // the sidebar.
        return inputImageFlex(flexKey, imageKey, needsInput);
    }

    private AnchorPage page(Map<String, String> page) {
        String viewPage = page.get("viewpage");
        // Edited in place only when viewpage is non-empty and equals editpage. Viewpage "a" with
        // editpage "a" gets the button bar. An empty viewpage never does, even when editpage is
        // empty too.
        boolean editedInPlace = viewPage != null && !viewPage.isEmpty() && viewPage.equals(page.get("editpage"));
        return new AnchorPage(page.get("nodeid"), page.get("name"), page.get("logourl"), page.get("logourlcolor"),
            editedInPlace);
    }
}
