/*
 * Pre-fills the emergency contact edit form with the person id and six contact values passed as
 * custom params by its opener, and sets nothing when the params map is empty.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class StdPersonContactPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setPersonInfo();
    }

    private void setPersonInfo() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        Map<String, Object> socailMap = this.getView().getFormShowParameter().getCustomParams();
        // Relation entries hold relation ids, where 0 is what the contact edit form sends for a
        // contact without a relation.
        if (!ObjectUtils.isEmpty(socailMap)) {
            getView().getModel().setValue("person", personId);
            getView().getModel().setValue("e1name", socailMap.get("e1name"));
            getView().getModel().setValue("e1relation", socailMap.get("e1relation"));
            getView().getModel().setValue("e1phone", socailMap.get("e1phone"));
            getView().getModel().setValue("e2name", socailMap.get("e2name"));
            getView().getModel().setValue("e2relation", socailMap.get("e2relation"));
            getView().getModel().setValue("e2phone", socailMap.get("e2phone"));
        }
    }
}
