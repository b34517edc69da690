/*
 * Confirmation dialog for sending collaboration assignments. It receives the selected row ids as a
 * JSON string parameter and lists the matching assignments in its entry grid. On the go button it
 * hands the same ids back to the opening form and closes. beforeBindData and click each parse the
 * "selectedRowIds" parameter separately, so both depend on it.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;

public class SendCollabAffirmPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(SendCollabAffirmPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView()
            .getFormShowParameter();

        try {
            Object[] selectedRowIds = (Object[]) HRJSONUtils
                .cast((String) formShowParameter.getCustomParam("selectedRowIds"),
                    Object[].class);
            DynamicObject[] dynamicObjects = SendCollabAsgnServiceHelper
                .getSendAsgns(selectedRowIds);
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // The form's entry is expected to start with at least one row. That first row is
            // removed here, so only the fetched assignments are shown.
            rows.remove(0);
            // Each assignment adds one row holding the person's picture and name from the
            // onboarding record and the assignment's name.
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject row = rows.addNew();
                row.set("picture", dynamicObject.get("onbrd.picturefield"));
                row.set("name", dynamicObject.get("onbrd.name"));
                row.set("collabname",
                    dynamicObject.get("assignment.name"));
            }
        } catch (IOException ioException) {
            // A parse failure is only logged, leaving the grid without fetched rows.
            logger.error(ioException.getMessage());
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{"buttongo"});

    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter formShowParameter = this.getView()
            .getFormShowParameter();
        Object[] selectedRowIds = null;
        try {
            selectedRowIds = (Object[]) HRJSONUtils
                .cast((String) formShowParameter.getCustomParam("selectedRowIds"),
                    Object[].class);
        } catch (IOException ioException) {
            // On failure selectedRowIds stays null, and null is what the parent then receives.
            logger.error(ioException.getMessage());
        }
        Control sControl = (Control)evt.getSource();
        if(sControl.getKey().equals("buttongo")) {
            this.getView().returnDataToParent(selectedRowIds);
            // The close callback is set only when the parent is a standard list. It is set before
            // close() so that it applies when this dialog closes, under the action
            // "heo_sendcollabaffirm".
            if (formShowParameter.getParentFormId().equals("bos_list")) {
                formShowParameter.setCloseCallBack(new CloseCallBack(
                    "kd.hr.heo.formplugin.web.processing.EnrollProceduresList",
                    "heo_sendcollabaffirm"));
            }


            this.getView().close();
        }


    }
}
