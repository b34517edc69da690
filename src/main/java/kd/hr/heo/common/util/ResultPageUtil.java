package kd.hr.heo.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * Opens the result pages of an operation: the batch result (heo_result, ResultPlugin) with the
 * counts of records that succeeded and failed, the details as an Excel file and the operations
 * offered for the failed ones; the single result (heo_singleresult, SingleResultPlugin) with a
 * success or failure picture, its texts and the next operations offered. An offered operation
 * runs the method (parameters, IFormView) of a class, packed by {@link #packingOp}.
 */
public class ResultPageUtil {

    /**
     * Form id of the batch result page.
     */
    private static final String RESULT_PAGE = "heo_result";

    /**
     * Form id of the single result page.
     */
    private static final String SINGLE_RESULT_PAGE = "heo_singleresult";

    /**
     * Static helpers only; no instances.
     */
    private ResultPageUtil() {
    }

    /**
     * The batch result page: successPerson records successOperation, failPerson records
     * failOperation, the failed ones offered the operations of failOpMap (operation name to
     * packed operation, in the map's order; none when null or empty).
     */
    public static FormShowParameter getResultPage(String successPerson, String successOperation, String failPerson,
                                                  String failOperation, String excelName,
                                                  List<Map<String, Object>> exportDataList,
                                                  List<HRExportHeadObject> headDataList,
                                                  Map<String, Map<String, Object>> failOpMap) {
        // The copy keeps the caller's order, turns null into an empty map and leaves the caller's
        // map unchanged.
        Map<String, Object> operations = new LinkedHashMap<>();
        if (failOpMap != null) {
            operations.putAll(failOpMap);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RESULT_PAGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("successperson", successPerson);
        parameter.setCustomParam("successoperation", successOperation);
        parameter.setCustomParam("failperson", failPerson);
        parameter.setCustomParam("failoperation", failOperation);
        // Taken from the copy, so a null map and an empty map both give false.
        parameter.setCustomParam("hasoperation", !operations.isEmpty());
        // The batch page gets the map itself, but the single page gets JSON. Each page's plug-in
        // has to read the form it is given.
        parameter.setCustomParam("failopmap", operations);
        parameter.setCustomParam("excelname", excelName);
        parameter.setCustomParam("exportdatalist", exportDataList);
        // The head list goes as JSON while the export rows go as the list itself.
        parameter.setCustomParam("headdatalist", PageParams.toJson(headDataList));
        return parameter;
    }

    /**
     * The single result page: the success or failure picture, the result word, the text after
     * it, and the lead-in nextOperation to the next operations of nextOpMap (operation name to
     * packed operation, in the map's order).
     */
    public static FormShowParameter getSingleResultPage(boolean isSuccess, String successWord,
                                                        String afterSuccessOp, String nextOperation,
                                                        Map<String, Map<String, Object>> nextOpMap) {
        Map<String, Object> operations = new LinkedHashMap<>();
        if (nextOpMap != null) {
            operations.putAll(nextOpMap);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(SINGLE_RESULT_PAGE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("issuccess", isSuccess);
        parameter.setCustomParam("successword", successWord);
        parameter.setCustomParam("aftersuccessop", afterSuccessOp);
        parameter.setCustomParam("nextoperation", nextOperation);
        // Unlike failopmap on the batch page, the next operations go as JSON.
        parameter.setCustomParam("nextopmap", PageParams.toJson(operations));
        return parameter;
    }

    /**
     * An operation offered on a result page: the method methodName(Object, IFormView) of the
     * class className, run with the given parameters.
     */
    public static Map<String, Object> packingOp(String className, String methodName, Object parameters) {
        // Capacity 4 holds the three entries without a resize.
        Map<String, Object> operation = new HashMap<>(4);
        operation.put("classname", className);
        operation.put("methodname", methodName);
        operation.put("parameters", parameters);
        return operation;
    }
}
