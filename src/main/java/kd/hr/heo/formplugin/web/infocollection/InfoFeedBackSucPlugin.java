/*
 * Fills the feedback success page after binding: it loads the pre-enrollment record named by the
 * "id" custom parameter and writes the tracking person's name, phone and email into the name,
 * mobile and email labels.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

public class InfoFeedBackSucPlugin extends AbstractFormPlugin {

    @Override

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object temp = this.getView().getFormShowParameter().getCustomParam("id");
        Long mobile = HRJSONUtils.getLongValOfCustomParam(temp);
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(mobile);
        Label labelname =  this.getView().getControl("name");
        Label labelmobile =  this.getView().getControl("mobile");
        Label labelcemails =  this.getView().getControl("email");
        // The labels show the tracking person's fields, not the candidate's, even though the
        // "mobile" control key sounds like the candidate's number.
        labelname.setText(info.getString("trackingperson.name"));
        labelmobile.setText(info.getString("trackingperson.phone"));
        labelcemails.setText(info.getString("trackingperson.email"));
    }
}
