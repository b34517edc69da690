package kd.hr.heo.business.infocollection.dataservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The registration templates, heo_colltemplate, and what they are built from. A template has its
 * login page look ("picturefield", "logo", "companyname"), its promise text ("promise") and a
 * tree of groups (entry "entryentity": "nodeid", "parentid", "nodename", "ismustinput", the
 * anchor page "anchorpage") each with its fields (sub-entry "subentryentity": "field", "isneed",
 * "alias", "remark", "lable"). The groups are chosen among the anchor pages of the template
 * collection page (heo_anchorrelatepage of page heo_colltemplate_collect), the fields among the
 * fields each anchor page offers (heo_templatefield: "page", "number", "name", "txtfield",
 * "ismustinput").
 */
public class TemplateServiceHelper {

    private static final String TEMPLATE = "heo_colltemplate";

    private static final String ANCHOR = "heo_anchorrelatepage";

    private static final String TEMPLATE_FIELD = "heo_templatefield";

    /**
     * The collection page that templates are filled in on, whose anchor pages are the groups a
     * template can have.
     */
    private static final String TEMPLATE_COLLECT_PAGE = "heo_colltemplate_collect";

    /**
     * One template with its groups and fields, or null.
     */
    public static DynamicObject queryTemplate(Long templateId) {
        if (templateId == null) {
            return null;
        }
        // loadSingle brings the whole template with its group entries and field sub-entries,
        // unlike queryOtherInfo.
        return new HRBaseServiceHelper(TEMPLATE).loadSingle(templateId);
    }

    /**
     * The head of one template (name, promise text, login page look), or null.
     */
    public static DynamicObject queryOtherInfo(Long templateId) {
        if (templateId == null) {
            return null;
        }
        // Only head fields are read, so the groups and fields are not loaded.
        return new HRBaseServiceHelper(TEMPLATE).queryOne("id,number,name,promise,picturefield,logo,companyname",
            new QFilter[]{new QFilter("id", "=", templateId)});
    }

    /**
     * The groups a template can have: the enabled anchor pages of the template collection page,
     * in their order.
     */
    public static DynamicObject[] queryAllOptionalNode() {
        // Only anchors of the template collection page count, ordered by pageseq.
        return new HRBaseServiceHelper(ANCHOR).query("id,number,name,ismustinput,pageseq", new QFilter[]{
            new QFilter("pagenumber", "=", TEMPLATE_COLLECT_PAGE), new QFilter("enable", "=", "1")}, "pageseq");
    }

    /**
     * The enabled fields that the given anchor pages offer, by number.
     */
    public static DynamicObject[] queryAllOptionalTableField(List<Long> pageIds) {
        // A null or empty list gives no fields and makes no query.
        if (pageIds == null || pageIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // Fields are matched by their page's id and sorted by field number across all the pages
        // given, so the fields of different pages come interleaved.
        return new HRBaseServiceHelper(TEMPLATE_FIELD).query("id,number,name,txtfield,ismustinput,page",
            new QFilter[]{new QFilter("page.id", "in", pageIds), new QFilter("enable", "=", "1")}, "number");
    }
}
