package kd.hr.heo.business.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * The layout of the information-collection main page over the anchor pages configured for the
 * form (heo_anchorrelatepage: pageseq, name, logourl, logourlcolor): the pages' controls are
 * keyed by their pageseq. The pages edit themselves, so no page gets a button bar here.
 */
public class RightAnchorView extends AbstractAnchorView {

    /**
     * The left side: a container "leftcontentflex" + pageseq a page.
     */
    public FlexPanelAp createLeftFlex(DynamicObject[] anchors) {
        return leftFlex(pages(anchors));
    }

    /**
     * The sidebar "rightflex", the clicked name label's page selected, each page's marker from
     * "inputimage" + pageseq of the input map.
     */
    public FlexPanelAp createSidebarFlex(DynamicObject[] anchors, String clickedKey, Map<String, Boolean> inputMap) {
        return sidebarFlex(pages(anchors), clickedKey, inputMap);
    }

    private List<AnchorPage> pages(DynamicObject[] anchors) {
        List<AnchorPage> pages = new ArrayList<>();
        // Null anchors give no pages, and so an empty left side and sidebar.
        if (anchors == null) {
            return pages;
        }
        for (DynamicObject anchor : anchors) {
            // Null entries are skipped rather than drawn.
            if (anchor == null) {
                continue;
            }
            // The pageseq number's text becomes the control key suffix; pageseq 3 gives
            // "leftcontentflex3". The false flag gives no page a button bar.
            pages.add(new AnchorPage(String.valueOf(anchor.getInt("pageseq")), ViewApHelper.text(anchor, "name"),
                anchor.getString("logourl"), anchor.getString("logourlcolor"), false));
        }
        return pages;
    }
}
