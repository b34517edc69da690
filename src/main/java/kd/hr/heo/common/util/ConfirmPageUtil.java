package kd.hr.heo.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * Opens the batch confirm page (heo_confirm, ConfirmPlugin): of all the selected records
 * (allperson), fitperson qualify for the operation and nofitperson do not; the page shows the
 * counts with their unit and operation texts and offers the details of every record as an Excel
 * file. On confirm the page either opens the follow-up form, or runs a method
 * (parameters, IFormView) of a class on the qualifying records.
 */
public class ConfirmPageUtil {

    /**
     * The form id of the batch confirm page.
     */
    private static final String CONFIRM_PAGE = "heo_confirm";

    private ConfirmPageUtil() {
    }

    /**
     * The confirm page whose confirm opens the form formId (a modal, with this page's parameters
     * and the given caption, closing back to closeCallBackPage).
     */
    public static FormShowParameter getConfirmPage(String allPerson, String fitPerson, String noFitPerson,
                                                   String unit, String operation, String fitOperation,
                                                   String excelName, List<Map<String, Object>> exportDataList,
                                                   List<HRExportHeadObject> headDataList, String formId,
                                                   String caption, String closeCallBackPage) {
        // Shared parameters first; the jump keys below decide what confirm does.
        FormShowParameter parameter = confirmPage(allPerson, fitPerson, noFitPerson, unit, operation, fitOperation,
            excelName, exportDataList, headDataList);
        // isjump true tells the confirm page to open formid and ignore classname and methodname.
        parameter.setCustomParam("isjump", Boolean.TRUE);
        parameter.setCustomParam("formid", formId);
        parameter.setCustomParam("caption", caption);
        parameter.setCustomParam("closecallbackpage", closeCallBackPage);
        return parameter;
    }

    /**
     * The confirm page whose confirm runs the method methodName(Object, IFormView) of the class
     * className with the given parameters, then closes.
     */
    public static FormShowParameter getConfirmPage(String allPerson, String fitPerson, String noFitPerson,
                                                   String unit, String operation, String fitOperation,
                                                   String excelName, List<Map<String, Object>> exportDataList,
                                                   List<HRExportHeadObject> headDataList, String className,
                                                   String methodName, Object parameters) {
        FormShowParameter parameter = confirmPage(allPerson, fitPerson, noFitPerson, unit, operation, fitOperation,
            excelName, exportDataList, headDataList);
        // isjump false tells the confirm page to call classname.methodname with parameters instead
        // of opening a form.
        parameter.setCustomParam("isjump", Boolean.FALSE);
        parameter.setCustomParam("classname", className);
        parameter.setCustomParam("methodname", methodName);
        parameter.setCustomParam("parameters", parameters);
        return parameter;
    }

    private static FormShowParameter confirmPage(String allPerson, String fitPerson, String noFitPerson,
                                                 String unit, String operation, String fitOperation,
                                                 String excelName, List<Map<String, Object>> exportDataList,
                                                 List<HRExportHeadObject> headDataList) {
        // Each key name here must match what the confirm page reads. Renaming a key on one side
        // only loses that value.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CONFIRM_PAGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("allperson", allPerson);
        parameter.setCustomParam("fitperson", fitPerson);
        parameter.setCustomParam("nofitperson", noFitPerson);
        parameter.setCustomParam("unit", unit);
        parameter.setCustomParam("operation", operation);
        parameter.setCustomParam("fitoperation", fitOperation);
        parameter.setCustomParam("excelname", excelName);
        // The export rows go as the list object itself, but the heads go as JSON text, so the page
        // must read each in its own form.
        parameter.setCustomParam("exportdatalist", exportDataList);
        parameter.setCustomParam("headdatalist", PageParams.toJson(headDataList));
        return parameter;
    }
}
