/*
 * Shows the outcome of a batch operation in a dialog: before binding, the success and fail counts
 * from the parentParam custom parameter are written into two labels. Clicking viewdetails turns
 * the same map's excelname, exportdatalist and headdatalist into an Excel export URL and asks the
 * client to download it.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ProcessOperationWarnPlugin extends HRDynamicFormBasePlugin {

    private static final String SUCCESS_PERSON = "successperson";
    private static final String FAIL_PERSON = "failperson";
    private static final String VIEW_DETAIL = "viewdetails";
    private Log LOGGER = LogFactory.getLog(ProcessOperationWarnPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{VIEW_DETAIL});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Without parentParam both labels keep their designed text; a missing success or fail key
        // shows the text null, because String.valueOf renders null that way.
        Map<String, Object> paramMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("parentParam");
        if (null != paramMap) {
            Label successLabel = (Label) this.getView().getControl(SUCCESS_PERSON);
            successLabel.setText(String.valueOf(paramMap.get("success")));
            Label failLabel = (Label) this.getView().getControl(FAIL_PERSON);
            failLabel.setText(String.valueOf(paramMap.get("fail")));

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only viewdetails is registered for clicks here, so any other key does nothing.
        if (HRStringUtils.equals(key, VIEW_DETAIL)) {
            exportExcel();
        }
    }

    private void exportExcel() {
        // parentParam is read from the show parameter again on each click, so the export uses the
        // map the dialog was opened with.
        Map<String, Object> paramMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("parentParam");
        if (null != paramMap) {
            paramMap.get("success");
            String excelName = (String) paramMap.get("excelname");
            List<Map<String, Object>> exportDataList = (List<Map<String, Object>>) paramMap.get("exportdatalist");
            try {
                // The header list arrives as a JSON string and is cast into HRExportHeadObject
                // items, while the data rows arrive already as a list of maps.
                String headDataListStr = (String) paramMap.get("headdatalist");
                List<HRExportHeadObject> headDataList = HRJSONUtils.cast(headDataListStr, List.class, HRExportHeadObject.class);
                String exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);

                // An empty URL sends nothing to the client; a JSON parse failure is caught as
                // IOException and only logged, so no download starts.
                if (!HRStringUtils.isEmpty(exportUrl)) {
                    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", exportUrl);
                }
            } catch (IOException e) {
               LOGGER.error("ProcessOperationWarnPlugin exportExcel() error", e);
            }
        }
    }
}
