/*
 * Extends the HR base-data edit plugin: before binding, it runs the parent step and then reads the
 * "ajob" model value as a DynamicObject.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class InfoConfirmEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject job = (DynamicObject) this.getModel().getValue("ajob");
    }

}
