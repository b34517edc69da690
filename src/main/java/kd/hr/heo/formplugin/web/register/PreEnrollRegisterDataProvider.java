/*
 * Fills the "button" column of each list row with the operation name for the row's pre-enrollment
 * progress state, taken from a cached TracePageInfo list. Rows are loaded by the base provider; an
 * empty page, or rows whose entity has no "button" property, are returned unchanged.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.heo.business.service.PreoebpstateCache;
import kd.hr.heo.business.service.TracePageInfo;

/**
 * 员工登记单数据插件
 *
 * */
public class PreEnrollRegisterDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);

        if (rows.isEmpty()) {
            return rows;
        }

        // Only the first row's entity type is checked, and the result is applied to the whole
        // page.
        if (!rows.get(0).getDataEntityType().getProperties().containsKey("button")) {
            return rows;
        }
        List<TracePageInfo> pageInfoList = PreoebpstateCache.getPageCahe();

        for (DynamicObject row : rows) {
            // 登记状态不为-1时按进度设置按钮名称
            if (!row.get("enrollstatus").equals("-1")) {
                DynamicObject dynamicObject = (DynamicObject)row.get("preenrollstatus");
                TracePageInfo footPrintPageInfo = PreoebpstateCache.getPreOeBpStateObject(pageInfoList, dynamicObject.getString("preenrollstatusid"));
                row.set("button", footPrintPageInfo.getOperationName());
            }
        }
        return rows;
    }
}
