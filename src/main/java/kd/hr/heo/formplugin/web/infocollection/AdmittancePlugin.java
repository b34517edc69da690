/*
 * Welcome form shown before onboarding information is filled in. After binding, it fills the
 * company logo and platform name from custom parameters and shows the person's name and company.
 * It also embeds a read-only confirmation form in the "flexinfo" container. Its two click targets
 * open either the feedback page in a new main tab or, unless the form is a preview, a collection
 * page chosen by template id in a new window. Each opened page receives the person id, the
 * template id and the preview flag.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * 入职信息收集-提醒填写界面
 */
public class AdmittancePlugin extends AbstractFormPlugin {

    public AdmittancePlugin() {

    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("infofeedback");
        this.addClickListeners("begin");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            //疑问反馈
            case "infofeedback":
                openPage("heo_infofeedback",ShowType.MainNewTabPage);
                break;
            //开始填写
            case "begin":
                openPageForBegin();
                break;
            default:
                break;
        }
    }
    /**
     * In preview mode nothing opens, so collection cannot start from a preview.
     */
    public void openPageForBegin(){
        //如果是预览，不透出功能
        if(TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())){
            return;
        }
        Long templateId = InfoCollectionUtils.getTempLateId(this.getView().getFormShowParameter());
        String page;
        // Template id 1000 selects the "heo_infocollection" form; any other id selects the
        // template-driven collection form.
        if(templateId==1000L){
            page="heo_infocollection";
        }else{
            page="heo_colltemplate_collect";
        }
        openPage(page,ShowType.NewWindow);
    }

    public  void openPage(String page,ShowType sType){
        Long templateId = InfoCollectionUtils.getTempLateId(this.getView().getFormShowParameter());
        Long person = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(sType);
        showParameter.setFormId(page);
        showParameter.setCustomParam("id",person);
        showParameter.setCustomParam("templateId",templateId);
        // The close callback targets this plugin, using the opened form id as its action id.
        showParameter.setCloseCallBack(new CloseCallBack(this,page));
        //透传是否预览
        TemplatePreviewUtils.setPagePreview(showParameter,this.getView().getFormShowParameter().getCustomParams().get("isPreview"));
        this.getView().showForm(showParameter);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPlatform();
        long id = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(id);
        // If no pre-enrollment record exists for the person, the labels and the embedded form are
        // left untouched.
        if (info == null){
            return;
        }
        Label label = this.getView().getControl("name");
        Label labelcompany = this.getView().getControl("company");
        label.setText(info.getString("name"));
        labelcompany.setText(info.getString("acompany.name"));
        BaseShowParameter showParameter=new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexinfo");
        showParameter.setFormId("heo_infoconfirm");
        showParameter.setStatus(OperationStatus.VIEW);
        // The embedded confirmation form opens on the pre-enrollment record's id.
        showParameter.setPkId(info.getString("id"));
        this.getView().showForm(showParameter);
    }
    private void setPlatform(){
        String logo = (String) this.getView().getFormShowParameter().getCustomParam("companyLogo");
        String platName = (String) this.getView().getFormShowParameter().getCustomParam("platformName");
        // Each value is applied only when its parameter is non-empty; otherwise the designed
        // default stays.
        if(HRStringUtils.isNotEmpty(logo)){
            Image image = (Image)this.getControl("imageap");
            image.setUrl(logo);
        }
        if(HRStringUtils.isNotEmpty(platName)){
            Label label = (Label)this.getControl("labelap");
            label.setText(platName);
        }
    }
}
