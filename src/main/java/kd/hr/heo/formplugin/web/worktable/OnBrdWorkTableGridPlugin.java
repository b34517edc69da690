/*
 * Grid-container plugin of the onboarding worktable. Its two organisation fields limit their F7
 * pick lists to the user's permitted orgs, and changing either field refreshes the grid container.
 * A search box finds onboarding records by exact name or mobile: one hit opens that record's page
 * through WorkTableUtil.checkBelongPage, and anything else opens a search dialog. A scan label
 * opens a modal scan-code form.
 */
package kd.hr.heo.formplugin.web.worktable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * 入转调保办理 待办资源平台网格插件
 */
public class OnBrdWorkTableGridPlugin extends GridContainerPlugin implements BeforeF7SelectListener, SearchEnterListener {
    /**
     * Same field keys that WorkTableUtil uses.
     */
    private static final String KEY_ADMINORG = "adminorg";
    private static final String KEY_HRBUS = "hrbus";
    private static final String KEY_LBLSCAN = "lblscan";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are cast to BasedataEdit so that beforeF7Select can filter their pick
        // lists.
        final BasedataEdit hrbus = (BasedataEdit) this.getView().getControl(KEY_HRBUS);
        hrbus.addBeforeF7SelectListener(this);
        final BasedataEdit adminOrg = (BasedataEdit) this.getView().getControl(KEY_ADMINORG);
        adminOrg.addBeforeF7SelectListener(this);
        this.addClickListeners(KEY_LBLSCAN);
        //监听查询框控件事件
        Search search = (Search) getView().getControl("searchap");
        search.addEnterListener(this);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        final String fieldKey = e.getProperty().getName();
        // A change to either org field refreshes the grid container; other property changes fall
        // through the empty default.
        switch (fieldKey) {
            case KEY_ADMINORG:
                super.refreshGridContainer();
                break;
            case KEY_HRBUS:
                super.refreshGridContainer();
                break;
            default:
        }
    }

    /**
     * 行政组织 人力业务组织下拉过滤条件
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        final String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, KEY_HRBUS)) {
            // Business-unit picks are limited by the main-org permission filter of page key
            // heo_onbrdbill, the same key getWorktableCondition uses for its fallback.
            final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(HEOPersonInfoServiceHelper.getInstance().getMainOrgFilter("heo_onbrdbill"));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        } else if (HRStringUtils.equals(fieldKey, KEY_ADMINORG)) {
            // Admin-org picks are limited to ids in the cached permitted-org list, which matches
            // the fallback in WorkTableUtil.
            List<Long> orgIds = HEOPersonInfoServiceHelper.getInstance().getOrgListFromPermFilesByCache();
            final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", orgIds));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
    }

    private void imgScan(String key) {
        // Called on every click; only the lblscan key opens the scan-code form as a modal dialog.
        if (HRStringUtils.equals(key, KEY_LBLSCAN)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("heo_scancode");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 查询控件查询回车触发
     *
     * @param evt
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        //如果是待办页面的搜索框
        if (HRStringUtils.equals("searchap", search.getKey())) {
            //获取搜索框的搜索内容
            String searchText = evt.getText();
            // Blank text shows a tip and stops, so no query runs.
            if (HRStringUtils.isEmpty(searchText)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入搜索内容",
                        "ProcessStatusPlugin_1", "hr-heo-formplugin", new Object[0]));
                return;
            }

            //根据搜索内容 精确查询待办单据
            DynamicObject[] dynamicObjects = queryPrePareEnroll(searchText);

            // Exactly one match opens its page directly. No match or several matches, such as two
            // records sharing a name, open heo_processsearch with the text in the custom param
            // searchap.
            if (null != dynamicObjects && dynamicObjects.length == 1 ) {
                //查询到一条数据则直接跳转到人员对应的入转调保办理流程页
                Long id = dynamicObjects[0].getLong("id");
                WorkTableUtil.checkBelongPage(this.getView(), id);
            } else {
                //不是一条数据则跳转到待办搜索页面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_processsearch");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("searchap", searchText);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing skips the data-change check, so edits to the org fields never trigger an
        // unsaved-changes prompt.
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        this.imgScan(key);
    }


    /**
     * 根据姓名或者手机，精确查询待办单据
     *
     * @param searchText
     * @return
     */
    private DynamicObject[] queryPrePareEnroll(String searchText) {

        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdprocedures");
        String selectProperties = "id,preenrollstatus";
        // (姓名=searchText or 手机=searchText)
        QFilter nameFilter = new QFilter("name", "=", searchText);
        QFilter mobileFilter = new QFilter("mobile", "=", searchText);
        // Only nameFilter goes into the array, so the mobile condition has to be carried inside it
        // by or(). Matching is exact equality rather than partial, and every matching record is
        // returned.
        nameFilter.or(mobileFilter);

        QFilter[] filters = {nameFilter};

        return baseServiceHelper.query(selectProperties, filters);
    }
}
