package kd.hr.heo.business.collab.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The collaboration schemes, heo_collabmodel: a named set of collaboration tasks with their
 * handlers (heo_modelselasgn, heo_modelselperson) that a send can start from. A scheme can be
 * chosen once it is audited (status "C") and enabled (enable "1").
 */
public class ModelCollabServiceHelper {

    /**
     * The data service of the schemes.
     */
    public static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_collabmodel");

    /**
     * The schemes that can be chosen: audited and enabled.
     */
    public static DynamicObject[] getAllCollabModel() {
        // Only id, name and number are read, sorted by number.
        return serviceHelper.query("id,name,number", new QFilter[]{new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1")}, "number");
    }

    /**
     * One scheme by id, or null.
     */
    public static DynamicObject getCollabModelById(Long id) {
        if (id == null) {
            return null;
        }
        // This load checks neither status nor enable, so an unaudited or disabled scheme is still
        // returned by id.
        return serviceHelper.loadSingle(id);
    }
}
