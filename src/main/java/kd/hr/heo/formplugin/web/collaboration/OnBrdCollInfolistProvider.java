/*
 * Fetches the rows for one list page, then loads the current handler names of those tasks into a
 * map kept on the provider. That map is read by the list plugin while it formats the same page.
 * Each non-empty fetch replaces the whole map, so it only ever covers the last page loaded.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 预入职待预入职协作数据提供器
 */
public class OnBrdCollInfolistProvider extends ListDataProvider {

    /**
     * Keyed by task id, with a comma-joined list of current handler names as the value.
     */
    private Map<Long, String> dataProvideMap = new HashMap<>();

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page returns early and leaves the previous page's map in place.
        if (rows.isEmpty()) {
            return rows;
        }
        List<Long> sendFid = rows.stream().filter(Objects::nonNull).map(x -> x.getLong("id")).collect(Collectors.toList());

        dataProvideMap = getDealPersonMap(sendFid);

        return rows;
    }

    public Map<Long, String> getDataProvideMap(){
        return dataProvideMap;
    }

    private Map<Long, String> getDealPersonMap(List<Long> sendIdList) {
        Map<Long, String> map = new HashMap<>();

        String selectProperties = "id,selassignment.id, person.name";
        // Only handler rows for this page's tasks that are marked current (iscurrent = 1) are
        // read.
        QFilter filter = new QFilter("selassignment.id", "in", sendIdList);
        QFilter isLastPer = new QFilter("iscurrent", "=", "1");
        QFilter[] qFilters = {filter, isLastPer};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_sencollabselpers");

        DynamicObjectCollection dyColl = serviceHelper.queryOriginalCollection(selectProperties, qFilters);
        for(DynamicObject dy : dyColl){
            long selassignmentId = dy.getLong("selassignment.id");
            String personName = dy.getString("person.name");
            // Blank names are skipped, so a task whose handlers all lack names gets no entry.
            if (HRStringUtils.isEmpty(personName)) {
                continue;
            }
            // Names gather in query order; for example, two current handlers A and B on task 7
            // give "A,B".
            String names = append(map.get(selassignmentId), personName);
            map.put(selassignmentId, names);
        }
        return map;
    }

    private String append(String args, String append) {
        if (HRStringUtils.isEmpty(args)) {
            return append;
        }
        StringBuilder stringBuilder = new StringBuilder(args);
        stringBuilder.append(',').append(append);
        return stringBuilder.toString();
    }

}
