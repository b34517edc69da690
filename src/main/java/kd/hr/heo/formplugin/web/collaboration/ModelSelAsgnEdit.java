/*
 * Edit plugin, shown inside a parent plan form, that keeps a set of chosen collaboration
 * assignments as deletable labels in the panel "flexcollabtype" and shows their related person
 * pages in "flexcollabperson". Two pieces of state, the assignment id set and the map of
 * assignment id to person ids, are mirrored as JSON in the parent page's cache under the keys
 * "collabAsgnIdList" and "modelSelPersonMap". initialize reads them back, loadCustomControlMetas
 * seeds the set from a custom parameter, and the click, closed callback and custom event handlers
 * add or remove ids. After each change the cache is rewritten and both panels are rebuilt.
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.collab.dataservice.OnBrdCollabAsgnServiceHelper;
import kd.hr.heo.common.util.HeoShowPageUitls;

public class ModelSelAsgnEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(ModelSelAsgnEdit.class);
    /**
     * Ids are held as strings in a Set, so picking the same assignment twice stores it once.
     */
    private Set<String> collabAsgnIdList = new HashSet<>();
    // 存放协作角色相关人员
    private HashMap<String, LinkedHashSet<String>> modelSelPersonMap = new HashMap<String, LinkedHashSet<String>>();

    @Override
    public void initialize() {
        super.initialize();
        // 从父页面缓存中恢复已选的协作分配及相关人员
        if (this.getView().getParentView() != null) {
            IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
            // Cached values are JSON strings; when a key is absent, or parsing throws IOException
            // (only logged), the empty default stays.
            if (pageCache.get("collabAsgnIdList") != null) {
                try {
                    collabAsgnIdList =
                        (Set<String>)HRJSONUtils.cast(pageCache.get("collabAsgnIdList"), Set.class);
                } catch (IOException e) {
                    logger.error(e);
                }
            }

            if (pageCache.get("modelSelPersonMap") != null) {
                try {
                    modelSelPersonMap = (HashMap)HRJSONUtils.cast(pageCache.get("modelSelPersonMap"),
                        HashMap.class, new Class[] {String.class, HashSet.class});
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        // This replaces whatever initialize restored with the set passed in the custom parameter
        // "collabasgnidlist".
        collabAsgnIdList = (Set<String>)formShowParameter.getCustomParam("collabasgnidlist");
        FlexPanelAp collabTypeAp = createCollabTypeAp(collabAsgnIdList);
        Map<String, Object> collabTypeMap = new HashMap<String, Object>();
        collabTypeMap.put("id", "flexcollabtype");
        // Only the generated panel's "items" are sent under the existing control id, so the
        // panel's children are supplied at load time.
        collabTypeMap.put("items", collabTypeAp.createControl().get("items"));
        e.getItems().add(collabTypeMap);

        // Writing into the parent page's cache lets initialize on a later request read the set
        // back through the parent view's IPageCache.
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        pageCache.put("collabAsgnIdList", SerializationUtils.toJsonString(collabAsgnIdList));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Person pages are shown only when at least one assignment is chosen.
        if (collabAsgnIdList.size() > 0) {
            HeoShowPageUitls.showRelatedPageInContainer("heo_modelselperson", collabAsgnIdList, modelSelPersonMap,
                "flexcollabperson", this.getView(), formShowParameter.getParentPageId());
        }

        // 如果模型方案不是暂存状态，则隐藏选择按钮
        String modelStatus = (String)this.getView().getParentView().getModel().getValue("status");
        // Status "A" is the only one that keeps the selection button visible.
        if (!HRStringUtils.equals(modelStatus, "A")) {
            getView().setVisible(Boolean.FALSE, new String[] {"collabtypebutton"});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Return data is the rows picked in the lookup list; null means nothing came back and
        // nothing changes.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)e.getReturnData();
        if (returnData != null) {
            Object[] returnDataIds = returnData.getPrimaryKeyValues();
            for (int i = 0; i < returnDataIds.length; i++) {
                // Each picked key is reloaded through the service, and the stored id string comes
                // from that record; the cache is rewritten after every add.
                DynamicObject collabAsgnInfo =
                    OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(Long.valueOf(returnDataIds[i].toString()));
                collabAsgnIdList.add(collabAsgnInfo.getString("id"));
                PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
                pageCache.put("collabAsgnIdList", SerializationUtils.toJsonString(collabAsgnIdList));
            }
            // After all picks are added, the labels and person pages are rebuilt once for the
            // whole set.
            FlexPanelAp collabTypeAp = createCollabTypeAp(collabAsgnIdList);
            this.getView().updateControlMetadata("flexcollabtype", collabTypeAp.createControl());

            HeoShowPageUitls.showRelatedPageInContainer("heo_modelselperson", collabAsgnIdList, modelSelPersonMap,
                "flexcollabperson", this.getView(), formShowParameter.getParentPageId());
        }
    }

    /**
     * Converts the string ids to Longs in set iteration order, loads those records, and adds one
     * deletable label per record whose key is the record id, so a label's events carry its
     * assignment id.
     */
    private FlexPanelAp createCollabTypeAp(Set<String> collabasgnidList) {
        int i = 0;
        Long[] collabasgnids = new Long[collabasgnidList.size()];
        for (String collabasgnid : collabasgnidList) {
            collabasgnids[i] = Long.valueOf(collabasgnid);
            i++;
        }

        FlexPanelAp collabTypeAp = createFlexPanelAp("flexcollabtype", 1);
        DynamicObject[] collabTypes = OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(collabasgnids);
        for (DynamicObject collabType : collabTypes) {
            CustomDelLabelAp customDelLabelAp =
                addCustomDelLabelAp(collabType.getString("id"), collabType.getString("name"));
            collabTypeAp.getItems().add(customDelLabelAp.getCustomControlAp());
        }
        return collabTypeAp;
    }

    /**
     * Every control key requested here gets a Label with this plugin as its click listener, which
     * is how click receives presses of "collabtypebutton".
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        Label label = new Label();
        label.setKey(e.getKey());
        label.setView(this.getView());
        label.addClickListener(this);
        e.setControl(label);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 协作页签类型，移除操作
        Iterator<String> it = collabAsgnIdList.iterator();
        while (it.hasNext()) {
            String collabasgnid = it.next();
            if (collabasgnid != null && collabasgnid.toLowerCase().equals(key)) {
                it.remove();
                PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
                pageCache.put("collabAsgnIdList", SerializationUtils.toJsonString(collabAsgnIdList));

                this.modelSelPersonMap.remove(key);
                pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(this.modelSelPersonMap));
                break;
            }
        }

        // 协作页签类型，重新设置
        FlexPanelAp collabTypeAp = createCollabTypeAp(collabAsgnIdList);
        getView().updateControlMetadata("flexcollabtype", collabTypeAp.createControl());

        HeoShowPageUitls.showRelatedPageInContainer("heo_modelselperson", collabAsgnIdList, modelSelPersonMap,
            "flexcollabperson", this.getView(), formShowParameter.getParentPageId());
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control)evt.getSource();
        // Only the selection button opens the picker; clicks on other keys are ignored.
        if (sControl.getKey().equals("collabtypebutton")) {

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("heo_onbrdcollabasgn");
            showParameter.setFormId("heo_onbrdcollabasgnf7");

            List<QFilter> qFilters = new ArrayList<QFilter>();
            // 协作方案状态为“生效”
            QFilter statusFilter = new QFilter("status", "=", "C");
            // 启用状态为“启用”
            QFilter enableFilter = new QFilter("enable", "=", "1");
            qFilters.add(statusFilter);
            qFilters.add(enableFilter);
            // Both filters go to the list, so only assignments that pass the status check and the
            // enable check are offered.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            // Lookup mode lets the list return selected rows; closedCallBack reads that return
            // data without checking the callback id.
            showParameter.setLookUp(true);
            showParameter
                .setCloseCallBack(new CloseCallBack(this, "heo_onbrdcollabasgnf7"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Builds a wrapping row panel with font size 12 and the given grow factor.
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

    /**
     * The id is used as both id and key; each label is 120px by 30px with 20px left and 10px
     * bottom margins.
     */
    public CustomDelLabelAp addCustomDelLabelAp(String id, String labelname) {
        CustomDelLabelAp customDelLabelAp = new CustomDelLabelAp();
        customDelLabelAp.setId(id);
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
