/*
 * Supplies the admin-org and business-unit filter settings that the base list class asks for,
 * looked up per list in a static JSON table. Each getter takes the bill form id from the list's
 * show parameter and requests one key from getFilterPropValue. That method fetches the form's JSON
 * from HEOFilterPropContainer, parses it into a map and returns the key's value, or an empty
 * string.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRFilterList;

public class HEOFilterList extends HRFilterList {

    private static final Log logger = LogFactory.getLog(HEOFilterList.class);

    /**
     * 权限实体管理组织过滤字段
     * */
    protected String getAdminOrgFilterField(){
        // 页面标识
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = listParameter.getBillFormId();
        return getFilterPropValue(billFormId, "adminorgfilterfield");
    }

    /**
     * 业务财务组织过滤字段
     * */
    protected String getBUFilterField(){
        // 页面标识
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = listParameter.getBillFormId();
        return getFilterPropValue(billFormId, "bufilterfield");
    }

    /**
     * A fixed app id, the same for every list this class serves.
     */
    protected String getBUFilterAppId() {
        // 追加appid
        return "198LGT61FE1D";
    }

    protected String getBUFilterEntityName(){
        // 页面标识
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = listParameter.getBillFormId();
        return getFilterPropValue(billFormId, "bufilterentityname");
    }

    /**
     * For example, heo_stdonbrdbill with adminorgfilterfield yields aadminorg, but with
     * bufilterfield it yields an empty string because its JSON lacks that key. An unregistered
     * form id returns an empty string before any parsing.
     */
    private String getFilterPropValue(String billFormId, String filterPropKey){
        Map<String, String> filterPropMap = HEOFilterPropContainer.getFilterPropMap();
        String filterPropJson = (filterPropMap.get(billFormId) == null) ? "" : filterPropMap.get(billFormId);
        if (HRStringUtils.isEmpty(filterPropJson)){
            return filterPropJson;
        }
        // 字段属性字符串转map
        Map<String, String> filterPropDetailMap = null;
        try {
            filterPropDetailMap = HRJSONUtils.cast(filterPropJson, HashMap.class);
        } catch (IOException e) {
            // A parse failure is logged and then treated like a missing key, so the caller gets an
            // empty string.
            logger.error(e);
        }

        String filterPropValue = "";
        if (filterPropDetailMap != null && filterPropDetailMap.containsKey(filterPropKey)) {
            filterPropValue = filterPropDetailMap.get(filterPropKey);
        }
        return filterPropValue;
    }
}
