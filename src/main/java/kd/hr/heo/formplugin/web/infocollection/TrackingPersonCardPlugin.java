/*
 * Fills the follow-up person card after data binding: it takes the pre-enrollment person id from
 * the form's show parameters, loads that record, and writes the tracking person's name, phone and
 * email into three label controls.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * 跟进人信息卡片：展示跟进人的姓名、手机和邮箱
 */
public class TrackingPersonCardPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // getPersonId must return a non-null id, since longValue is called on it; an id with no
        // record leaves the labels as they were.
        Long id = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(id.longValue());
        if(info == null) {
            return;
        }
        Label labelname = this.getView().getControl("name");
        Label labelmobile = this.getView().getControl("mobile");
        Label labelcemails = this.getView().getControl("email");
        labelname.setText(info.getString("trackingperson.name"));
        labelmobile.setText(info.getString("trackingperson.phone"));
        labelcemails.setText(info.getString("trackingperson.email"));
    }
}
