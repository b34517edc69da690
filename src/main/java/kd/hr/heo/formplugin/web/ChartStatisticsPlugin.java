/*
 * Drives the charts of a statistics overview page. Filter values arrive from the parent in a
 * parentParam map and are copied into the model. Before binding, and again whenever the time
 * scope, organization, business unit or a complete date range changes, the plugin builds query
 * conditions and runs the queries. It stores the results in a page cache under keys suffixed with
 * the page id, then has PersonInfoChartUtil show the chart page. The organization and business
 * unit pickers are limited by permission filters before they open.
 */
package kd.hr.heo.formplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;

/**
 * @description 数字概览页面图表统计插件
 */
public class ChartStatisticsPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Key of a panel on the parent view, which afterBindData hides.
     */
    private static final String PANELCHARTJOBGRADE = "panelchartjobgrade";
    private static final String KEY_ADMINORG = "adminorg";
    private static final String KEY_HRBU = "hrbus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit hrbus = (BasedataEdit) this.getView().getControl(KEY_HRBU);
        hrbus.addBeforeF7SelectListener(this);
        BasedataEdit adminOrg = (BasedataEdit) this.getView().getControl(KEY_ADMINORG);
        adminOrg.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Nothing is copied when parentParam is missing or empty, so the form keeps its own
        // defaults.
        Map<String,Object> conditionMap = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("parentParam");
        if(null != conditionMap && !conditionMap.isEmpty()){
            String timeScope = (String)conditionMap.get("cmbtimescope");
            getView().getModel().setValue("cmbtimescope",timeScope);
            getView().getModel().setValue("dtstartdate",conditionMap.get("dtstartdate"));
            getView().getModel().setValue("dtenddate",conditionMap.get("dtenddate"));
            // Multi-select fields are set from arrays, so the parent's lists are converted; an
            // empty or missing list is skipped and the field is not set.
            List<Object> adminOrgList = (List<Object>) conditionMap.get("bdorganscope");
            if(null!= adminOrgList && !adminOrgList.isEmpty()){
                getView().getModel().setValue("adminorg",adminOrgList.stream().toArray(Object[]::new));
            }
            List<Object> hrBuList = (List<Object>) conditionMap.get("hrbu");
            if(null != hrBuList && !hrBuList.isEmpty()){
                getView().getModel().setValue("hrbus",hrBuList.stream().toArray(Object[]::new));
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        PersonInfoChartUtil.setEnableTimeScope(this.getView(),(String)this.getView().getModel().getValue("cmbtimescope"));
        // The job grade chart panel is hidden on the parent view, not on this one.
        this.getView().getParentView().setVisible(false,PANELCHARTJOBGRADE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> conditionMap = PersonInfoChartUtil.selectChartByCondition(getView());
        Map<String, Object> queryConditionMap = HEOPersonInfoServiceHelper.getInstance().getQueryConditionMap(conditionMap, null);
        setChartMapCache(conditionMap, queryConditionMap);
        showChartPage();
    }

    private void setChartMapCache(Map<String, Object> conditionMap, Map<String, Object> queryConditionMap) {
        // The query condition map is put into the "heo" application cache under
        // heo_chartstatistics before getConditionByCache is called, and the job query runs with
        // the conditions that call returns.
        HRAppCache.get("heo").put("heo_chartstatistics", queryConditionMap);
        QFilter[] queryCondition = HEOPersonInfoServiceHelper.getInstance().getConditionByCache();
        Map<String,Object> onbrdBillMap = HEOPersonInfoServiceHelper.getInstance().queryJobByMap(queryCondition);
        Map<String, Object> personalInfoMap = HEOPersonInfoServiceHelper.getInstance().queryPersonalInfoByMap(conditionMap);
        // HRPageCache is scoped by page id, and each entry key also ends with the page id, for
        // example "chartMap" followed by the id.
        String pageId = this.getView().getPageId();
        HRPageCache hrPageCache = new HRPageCache(pageId);
        hrPageCache.put("chartMap" + pageId, personalInfoMap);
        hrPageCache.put("chartjobgrade" + pageId, onbrdBillMap);
        // The breakupreason query is built through getConditionByMap from the same map plus
        // enrollstatus -1, added only after the first two queries have run.
        queryConditionMap.put("enrollstatus",-1);
        Map<String,Object> breakupReasonMap  = HEOPersonInfoServiceHelper.getInstance().queryJobByMap(HEOPersonInfoServiceHelper.getInstance().getConditionByMap(queryConditionMap));
        hrPageCache.put("breakupreason" + pageId, breakupReasonMap);
    }

    private void showChartPage() {

        // setEnableTimeScope is applied again here because this path also runs after property
        // changes, not only after binding.
        PersonInfoChartUtil.setEnableTimeScope(this.getView(),(String)this.getView().getModel().getValue("cmbtimescope"));
        PersonInfoChartUtil.showChartPage("heo_chartstatistics",this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if(HRStringUtils.equals(fieldKey,"cmbtimescope")){
            // Only a time-scope change calls clearTimeScopeValue before recomputing; organization
            // and business unit changes recompute directly.
            PersonInfoChartUtil.clearTimeScopeValue(this.getView());
            propertyChangeOp();
        }else if(HRStringUtils.equals(fieldKey,KEY_ADMINORG) || HRStringUtils.equals(fieldKey,KEY_HRBU)){
            propertyChangeOp();
        }else if(HRStringUtils.equals(fieldKey,"dtenddate") || HRStringUtils.equals(fieldKey,"dtstartdate")){
            Date startDate = (Date)getModel().getValue("dtstartdate");
            Date endDate = (Date)getModel().getValue("dtenddate");
            // Charts are recomputed only when both dates are set, so picking a start date while
            // the end date is empty changes nothing until the end date is chosen.
            if(null != startDate && null != endDate){
                propertyChangeOp();
            }
        }
    }

    /**
     * Same steps as beforeBindData, run after a filter field changes.
     */
    private void propertyChangeOp() {
        Map<String, Object> conditionMap = PersonInfoChartUtil.selectChartByCondition(getView());
        Map<String, Object> queryConditionMap = HEOPersonInfoServiceHelper.getInstance().getQueryConditionMap(conditionMap, null);
        setChartMapCache(conditionMap, queryConditionMap);
        showChartPage();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // With the data-change check switched off, closing the page does not check for changed
        // data.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if(HRStringUtils.equals(fieldKey,KEY_HRBU)){
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(HEOPersonInfoServiceHelper.getInstance().getMainOrgFilter("heo_onbrdbill"));
            // A new ListFilterParameter replaces the picker's filter parameter, holding only the
            // main org filter for heo_onbrdbill.
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));

        } else if (HRStringUtils.equals(fieldKey,KEY_ADMINORG)) {
            // The allowed organization ids come from the hbss service method
            // getOrgListFromPermFiles for the current user, and the picker is limited to those
            // ids.
            List<Long> orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles", new Object[]{userId});
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", orgIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
    }
}
