/*
 * Looks up onboarding procedure records whose name or mobile equals a search text, then opens
 * either a result list form or an empty-message form inside the "panelresult" container, depending
 * on whether any row matched. The text comes from one of two places: the "searchap" custom
 * parameter when the form opens (handled in beforeBindData), or the user pressing enter in the
 * "searchap" search box. Both paths go through queryPrePareEnroll, which then calls
 * searchOpration.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class ProcessSearchPlugin extends HRDataBaseEdit implements SearchEnterListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The enter listener must be attached here for search() to fire; the same control key is
        // checked again inside search().
        Search search = (Search)this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String searchCondition = (String)this.getView().getFormShowParameter().getCustomParam("searchap");
        // An absent or empty parameter skips the query, so the result container stays empty until
        // the user searches.
        if(!HRStringUtils.isEmpty(searchCondition)){
            queryPrePareEnroll(searchCondition);
        }
    }


    private DynamicObject[] queryPrePareEnroll(String search){
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdprocedures");
        String selectProperties = "id,preenrollstatus";
        // Both conditions are exact equality on the whole text; they are joined with or on
        // nameFilter, and only nameFilter goes into the array.
        QFilter nameFilter = new QFilter("name","=",search);
        QFilter mobileFilter = new QFilter("mobile", "=", search);
        nameFilter.or(mobileFilter);
        QFilter[] filters = new QFilter[] {nameFilter};
        DynamicObject[] dynamicObjects = baseServiceHelper.query(selectProperties,filters);
        // A null result and a zero-length result both count as no match.
        if(null != dynamicObjects && dynamicObjects.length > 0){
            //有数据则查询列表展示
            this.searchOpration(search,"heo_processsearchlist");
        }else{
            //没数据则查询空展示
            this.searchOpration(search,"heo_emptymessage");
        }
        return dynamicObjects;
    }

    private void searchOpration(String search,String pageKey){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("panelresult");
        formShowParameter.setFormId(pageKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // Passes the text to the opened form under the same "searchap" key that beforeBindData
        // reads.
        formShowParameter.setCustomParam("searchap", search);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void search(SearchEnterEvent arg0) {
        Search search = (Search)arg0.getSource();
        // Enter events from any other search control are ignored.
        if(HRStringUtils.equals("searchap", search.getKey())){
            String searchText = arg0.getText();
            // Blank input shows a tip and runs no query.
            if(HRStringUtils.isEmpty(searchText)){
                this.getView().showTipNotification(ResManager.loadKDString("请输入搜索内容","ProcessSearchPlugin_0", "hr-heo-formplugin", new Object[0]));
                return;
            }
            queryPrePareEnroll(searchText);
        }
    }
}
