/*
 * Edit form for choosing collaboration assignment types and, for each type, the people to send
 * them to. The chosen type ids live in collabAsgnIdList, and the chosen people per type live in
 * modelSelPersonMap. Both are mirrored as JSON into the parent page's cache, so that initialize
 * can restore them when the form is rebuilt. The type panel is generated as a row of deletable
 * labels, one per chosen type. The button opens a filtered lookup list, closedCallBack adds the
 * picked types, and customEvent removes a type when its label is deleted. After each change the
 * panel is rebuilt and the person-selection page is shown again in its container.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.customControl.CustomDelLabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.collab.dataservice.OnBrdCollabAsgnServiceHelper;
import kd.hr.heo.common.util.HeoShowPageUitls;

public class SendCollabAsgnEdit extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(SendCollabAsgnEdit.class);
    /**
     * Assignment ids are kept as strings. Because this is a set, picking the same type twice keeps
     * one entry.
     */
    private Set<String> collabAsgnIdList = new HashSet<>();
    /**
     * 协助类型对应选择人信息
     */
    private HashMap<String, LinkedHashSet<String>> modelSelPersonMap = new HashMap<>();

    @Override
    public void initialize() {
        super.initialize();
        // Without a parent view there is no cache to restore from, and both fields keep their
        // empty defaults.
        if (this.getView().getParentView() != null) {
            IPageCache pageCache = (IPageCache)this.getView().getParentView().getService(IPageCache.class);
            //协助类型
            if (pageCache.get("collabAsgnIdList") != null) {
                try {
                    collabAsgnIdList = (Set)HRJSONUtils.cast(pageCache.get("collabAsgnIdList"), Set.class);
                } catch (IOException ioException) {
                    logger.error(ioException.getMessage());
                }
            }
            //选中人员
            if (pageCache.get("modelSelPersonMap") != null) {
                try {
                    // The class array types the keys as String and the values as LinkedHashSet, so
                    // the restored map matches the field's declared shape.
                    modelSelPersonMap = (HashMap)HRJSONUtils.cast(pageCache.get("modelSelPersonMap"), HashMap.class,new Class[]{String.class, LinkedHashSet.class});
                } catch (IOException ioException) {
                    logger.error(ioException.getMessage());
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // Replaces whatever initialize restored with the custom parameter. The parameter uses the
        // lower-case key "collabasgnidlist", unlike the cache key.
        collabAsgnIdList = (Set<String>) formShowParameter.getCustomParam("collabasgnidlist");
        //协助类型
        FlexPanelAp collabTypeAp = createCollabTypeAp(collabAsgnIdList);
        Map<String, Object> collabTypeMap = new HashMap<>();
        collabTypeMap.put("id", "flexcollabtype");
        // Only the generated items are sent, attached to the existing container with key
        // flexcollabtype.
        collabTypeMap.put("items", collabTypeAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        // Writes the set back so that a later initialize sees the same selection.
        pageCache.put("collabAsgnIdList", SerializationUtils.toJsonString(collabAsgnIdList));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // When types are chosen, the person page is embedded. Otherwise only the person map is
        // saved to the cache.
        if (collabAsgnIdList.size() > 0) {
            HeoShowPageUitls.showRelatedPageInContainer("heo_sencollabselpers", collabAsgnIdList, modelSelPersonMap, "flexcollabperson", this.getView(), formShowParameter.getParentPageId());
        } else {
            PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
            pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(modelSelPersonMap));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Return data is the lookup list's selected rows. A close without a selection gives null
        // and changes nothing.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();

        if (returnData != null) {
            Object[] returnDataIds = returnData.getPrimaryKeyValues();
            for (int i = 0; i < returnDataIds.length; i++) {
                // Each picked primary key is looked up again and its id string is added. The cache
                // is rewritten after every addition.
                DynamicObject collabAsgnInfo = OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(Long.valueOf(returnDataIds[i].toString()));
                collabAsgnIdList.add(collabAsgnInfo.getString("id"));
                PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
                pageCache.put("collabAsgnIdList", SerializationUtils.toJsonString(collabAsgnIdList));
            }
            //协助类型
            FlexPanelAp collabTypeAp = createCollabTypeAp(collabAsgnIdList);
            this.getView().updateControlMetadata("flexcollabtype", collabTypeAp.createControl());
            //选择人员
            HeoShowPageUitls.showRelatedPageInContainer("heo_sencollabselpers", collabAsgnIdList, modelSelPersonMap, "flexcollabperson", this.getView(), formShowParameter.getParentPageId());
        }

    }

    /**
     * 协助类型面板
     */
    private FlexPanelAp createCollabTypeAp(Set<String> collabasgnidList) {
        // Each id string must parse as a long, otherwise Long.valueOf throws
        // NumberFormatException. The array follows the set's iteration order.
        Long[] collabasgnids = new Long[collabasgnidList.size()];
        int i = 0;
        for (String collabasgnid : collabasgnidList) {
            collabasgnids[i] = Long.valueOf(collabasgnid);
            i++;
        }
        FlexPanelAp collabTypeAp = createFlexPanelAp("flexcollabtype", 1);
        DynamicObject[] collabTypes = OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(collabasgnids);

        // Adds one deletable label per returned record, keyed by the record id; that id is the key
        // customEvent later receives.
        for (DynamicObject collabType : collabTypes) {
            CustomDelLabelAp customDelLabelAp = addCustomDelLabelAp(collabType.getString("id"), collabType.getString("name"));
            collabTypeAp.getItems().add(customDelLabelAp.getCustomControlAp());
        }
        return collabTypeAp;

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Every control requested through this hook is handed back as a Label bound to this view,
        // with this plugin as its click listener, whatever its key.
        Label label = new Label();
        label.setKey(e.getKey());
        label.setView(this.getView());
        label.addClickListener(this);
        e.setControl(label);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The key is compared with the assignment ids, which are also the label keys set in
        // addCustomDelLabelAp.
        String key = e.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Iterator<String> iterator = collabAsgnIdList.iterator();
        //删除选中的id
        while (iterator.hasNext()) {
            String collabasgnid = iterator.next();
            // Example: with ids {"101","102"} and key "102", the set becomes {"101"}, the people
            // chosen for "102" are dropped, and both cache entries are rewritten. The break stops
            // at the first match, which in a set is the only one.
            if (collabasgnid != null && collabasgnid.equals(key)) {
                iterator.remove();
                PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
                pageCache.put("collabAsgnIdList", SerializationUtils.toJsonString(collabAsgnIdList));

                //同时删除选择人员中的人员
                modelSelPersonMap.remove(key);
                pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(modelSelPersonMap));
                break;
            }
        }
        // The panel and the person page are rebuilt even when no id matched.
        FlexPanelAp collabTypeAp = createCollabTypeAp(collabAsgnIdList);
        this.getView().updateControlMetadata("flexcollabtype", collabTypeAp.createControl());

        HeoShowPageUitls.showRelatedPageInContainer("heo_sencollabselpers", collabAsgnIdList, modelSelPersonMap, "flexcollabperson", this.getView(), formShowParameter.getParentPageId());

    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();

        // Only collabtypebutton opens the lookup. Other clicks, such as on generated labels, do
        // nothing here.
        if (sControl.getKey().equals("collabtypebutton")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("heo_onbrdcollabasgn");
            showParameter.setFormId("heo_onbrdcollabasgnf7");

            List<QFilter> qFilters = new ArrayList<>();
            // Only records with status "C" and enable "1" are offered.
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilters.add(statusFilter);
            qFilters.add(enableFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            showParameter.setLookUp(true);
            // Action id heo_onbrdcollabasgnf7 sends the selection to closedCallBack, which does
            // not check the action id itself.
            showParameter.setCloseCallBack(new CloseCallBack(this, "heo_onbrdcollabasgnf7"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Builds a wrapping row panel; createCollabTypeAp passes grow as 1.
     */
    private FlexPanelAp createFlexPanelAp(String flexName, Integer grow) {

        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setGrow(grow);

        return relatePanelAp;
    }

    public CustomDelLabelAp addCustomDelLabelAp(String id, String labelname) {
        CustomDelLabelAp customDelLabelAp = new CustomDelLabelAp();
        customDelLabelAp.setId(id);
        // Id and key are both the assignment id, so a deleted label can be matched to its entry in
        // collabAsgnIdList.
        customDelLabelAp.setKey(id);
        customDelLabelAp.setText(labelname);
        customDelLabelAp.setTextAlign("flex-left");
        customDelLabelAp.setWidth(new LocaleString("120px"));
        customDelLabelAp.setHeight(new LocaleString("30px"));
        customDelLabelAp.setFontSize(12);
        customDelLabelAp.setForeColor("#666666");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setBottom("10px");
        style.setMargin(margin);
        customDelLabelAp.setStyle(style);
        return customDelLabelAp;
    }

}
