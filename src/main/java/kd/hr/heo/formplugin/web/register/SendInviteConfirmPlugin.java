/*
 * Shows a confirmation dialog before collection invites are sent. It can open the invite form or
 * export an Excel file. Everything it shows or passes on comes from custom parameters set by
 * whichever form opened it. After binding, it counts the selected, coincident and repeating ids
 * and reads the incongruent count, then writes these numbers into four label controls. Confirm
 * opens the invite form in the parent view and closes this dialog. Export builds a download link
 * from the export name, rows and headers passed in.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class SendInviteConfirmPlugin extends HRDynamicFormBasePlugin {

    /**
     * Every exception caught in this class is only logged here, so the user sees no error message.
     */
    private static final Log logger = LogFactory.getLog(SendInviteConfirmPlugin.class);
    private static final String CONFIRM = "confirm";
    private static final String EXPORTEXCEL = "exportexcel";

    @Override
    public void registerListener(EventObject e) {
        // Both click listeners must be registered or click never receives these buttons.
        super.registerListener(e);
        this.addClickListeners(CONFIRM);
        this.addClickListeners(EXPORTEXCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The id parameters are JSON strings, and each label shows only a count. For example,
        // selectedRowIds "[7,8,9]" parses to three elements, so the sum label reads "3". If
        // parsing throws an IOException, it is logged and none of the four labels is updated.
        try {
            Object[] sumIds = (Object[]) HRJSONUtils.cast((String)this.getView().getFormShowParameter()
                    .getCustomParam("selectedRowIds"), Object[].class);
            String sumLabel = String.valueOf(sumIds.length);
            List<Long> coincidentIds = (List) HRJSONUtils.cast((String)this.getView().getFormShowParameter()
                    .getCustomParam("coincidentIds"), List.class, new Class[] {Long.class});
            List<Long> repeatingIds = (List) HRJSONUtils.cast((String)this.getView().getFormShowParameter()
                    .getCustomParam("repeatingIds"), List.class, new Class[] {Long.class});
            String coincidentLabel = String.valueOf(coincidentIds.size());
            String repeatingLabel = String.valueOf(repeatingIds.size());
            // The incongruent count is not parsed as JSON; its value is turned into text with
            // toString.
            String incongruentLabel = this.getView().getFormShowParameter().getCustomParam("incongruentCount").toString();
            this.updatePage(sumLabel, coincidentLabel, repeatingLabel, incongruentLabel);
        } catch (IOException ex) {
            logger.error(ex);
        }

    }

    @Override
    public void click(EventObject evt) {

        Control sControl = (Control) evt.getSource();
        String sKey = sControl.getKey();
        // Any other key falls through to default and does nothing.
        switch (sKey) {
            case CONFIRM:
                this.sendInvite();
                break;
            case EXPORTEXCEL:
                exportExcel();
                break;
            default:
                break;
        }
    }

    private void sendInvite() {
        try {
            Boolean flag = (Boolean) this.getModel().getValue("checkboxfield");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_sendcollinvite");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The coincident ids are passed on exactly as this dialog received them.
            showParameter.setCustomParam("coincidentIds", this.getView().
                    getFormShowParameter().getCustomParam("coincidentIds"));
            // Repeating ids are forwarded only when the checkbox is ticked. Otherwise the invite
            // form gets no repeatingIds parameter at all.
            if (flag) {
                showParameter.setCustomParam("repeatingIds", this.getView().
                        getFormShowParameter().getCustomParam("repeatingIds"));
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "heo_sendcollinvite"));
            // The form is shown in the parent view, not inside this dialog, so it survives the
            // close below. sendFormAction is called on this view with the parent view, so the
            // parent's queued show action is sent in this request.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }catch (Exception e){
            logger.error(e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        HashMap<String, Object> returnData = (HashMap) e.getReturnData();
        // The view closes only when the returned map holds "success" under isSend. If there is no
        // return data, the view stays open.
        if (returnData != null && returnData.get("isSend").equals("success")) {
            this.getView().close();
        }
    }

    private void exportExcel() {
        String excelName = (String) this.getView().getFormShowParameter().getCustomParam("excelname");
        // The export rows are used as they were received, while the header list arrives as JSON
        // text and is parsed below.
        List<Map<String, Object>> exportDataList = (List) this.getView().getFormShowParameter().getCustomParam("exportdatalist");
        List<HRExportHeadObject> headDataList = new ArrayList();

        try {
            // If parsing fails, headDataList stays the empty list created above.
            headDataList = (List) HRJSONUtils.cast(this.getView().getFormShowParameter().getCustomParam("headdatalist").toString(), List.class, new Class[] {HRExportHeadObject.class});
        } catch (IOException e) {
            logger.error(e);
        }

        String exportUrl = null;

        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            logger.error(e);
        }

        // A download action is added only when a non-empty URL was produced. If URL creation
        // failed, exportUrl is still null and nothing happens.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }

    }

    /**
     * Each label's metadata is replaced with a new label carrying the same key. The keys must
     * match the label controls on the form for the update to apply.
     */
    private void updatePage(String sumLabel, String coincidentLabel, String repeatingLabel, String incongruentLabel){
        LabelAp sumLabelAp = createLabel("sumlabel", sumLabel);
        this.getView().updateControlMetadata("sumlabel", sumLabelAp.createControl());
        LabelAp coincidentLabelAp = createLabel("coincidentlabel", coincidentLabel);
        this.getView().updateControlMetadata("coincidentlabel", coincidentLabelAp.createControl());
        LabelAp repeatingLabelAp = createLabel("repeatinglabel", repeatingLabel);
        this.getView().updateControlMetadata("repeatinglabel", repeatingLabelAp.createControl());
        LabelAp incongruentLabelAp = createLabel("incongruentlabel", incongruentLabel);
        this.getView().updateControlMetadata("incongruentlabel", incongruentLabelAp.createControl());
    }

    private LabelAp createLabel(String key, String name) {
        LabelAp lbl = new LabelAp();
        lbl.setKey(key);
        // The count text becomes the label caption through a LocaleString.
        lbl.setName(new LocaleString(name));
        return lbl;
    }
}
