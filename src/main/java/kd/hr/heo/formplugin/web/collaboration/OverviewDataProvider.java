/*
 * Extends the list data provider so that each loaded page of assignment rows also gets computed
 * display values, kept in a side map keyed by row id. getData fetches the page and then runs two
 * batched queries. One reads the current handlers' names from heo_sencollabselpers and the other
 * reads send dates from heo_sendcollabasgn. For each row it derives a handler text, an
 * elapsed-days figure and a status label chosen by assignmentstatus. Callers read the results
 * through getDataProvideMap after getData has run.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.common.util.HeoDateOperationUtils;

import org.apache.commons.lang3.StringUtils;

public class OverviewDataProvider extends ListDataProvider {

    /**
     * Entries from earlier pages are kept, and an entry is overwritten only when the same id is
     * loaded again.
     */
    private Map<Long, FieldProvider> dataProvideMap = new HashMap<>();

    private static final double HIDDEN_DAY = 0.01;


    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page returns before any query, so the IN filters are never built with an empty
        // id list.
        if(rows.isEmpty()){
            return rows;
        }
        List<Long> sendIdList = new ArrayList<>();
        for(DynamicObject row : rows){
            long sendId = row.getLong("id");
            sendIdList.add(Long.valueOf(sendId));
        }
        Map<Long, String> dealPersonMap = getDealPersonMap(sendIdList);
        Map<Long, Date> sendDateMap = getSendDateMap(sendIdList);
        // Branches are tried in order. A row that matches none, such as status 1 without a send
        // date, gets no entry in dataProvideMap.
        for(DynamicObject row : rows){
            long sendFid = row.getLong("id");
            // dealPerson is null when the row has no current handler with a non-empty name.
            String dealPerson = dealPersonMap.get(sendFid);
            Date date = sendDateMap.get(sendFid);
            // Status 1 with no finish date measures from the send date to now and gets the
            // in-progress label.
            if(date != null && row.getDate("finishdate") == null && row.getInt("assignmentstatus") == 1){
                double days = HeoDateOperationUtils.getOneDecimalDays(new Date(), date);
                String dealStatus = ResManager.loadKDString("处理中", "OverviewDataProvider_0", "hr-heo-formplugin",
                        new Object[0]);
                dataProvideMap.put(sendFid, new FieldProvider(dealPerson, days, dealStatus));
            }else if(date != null && row.getInt("assignmentstatus") == 2 && row.getDate("finishdate") != null){
                double days = HeoDateOperationUtils.getOneDecimalDays(row.getDate("finishdate") , date);
                String dealStatus = ResManager.loadKDString("处理完成", "OverviewDataProvider_1", "hr-heo-formplugin",
                        new Object[0]);
                dataProvideMap.put(sendFid, new FieldProvider(dealPerson, days, dealStatus));
            }else if(row.getInt("assignmentstatus") == 0){
                double days = HeoDateOperationUtils.getOneDecimalDays(new Date(), date);
                // Status 0 gets no status text, and a result of exactly 0 becomes 0.1; for
                // example, a row sent moments ago shows 0.1.
                days = Double.compare(days, 0) == 0 ? 0.1 :days;
                dataProvideMap.put(sendFid, new FieldProvider(dealPerson, days, null));
            } else if(row.getInt("assignmentstatus") == -1){ //作废单子用时为0的时候，直接返回0.01
                double days = HeoDateOperationUtils.getOneDecimalDays(row.getDate("finishdate"), date);
                days =  Double.compare(days, 0) == 0 ? HIDDEN_DAY : days;
                dataProvideMap.put(sendFid,  new FieldProvider(dealPerson, days, null));
            }
        }
        return rows;
    }

    private  Map<Long, Date> getSendDateMap(List<Long> sendIdList){
        Map<Long, Date> map = new HashMap<>();
        QFilter filter = new QFilter("id", QCP.in, sendIdList);
        QFilter[] qFilters = {filter};
        String selectProperties = "id, senddate";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_sendcollabasgn");
        DynamicObjectCollection dyColl =  serviceHelper.queryOriginalCollection(selectProperties, qFilters);
        for(DynamicObject dy: dyColl){
            long sendcollabasgnId = dy.getLong("id");
            Date acceptDate = dy.getDate("senddate");
            // Rows without a send date are left out, so the date lookup in getData yields null for
            // them.
            if(acceptDate != null){
                map.put(sendcollabasgnId, acceptDate);
            }
        }
        return map;
    }


    private Map<Long, String> getDealPersonMap(List<Long> sendIdList){
        Map<Long, String> map = new HashMap<>();
        String selectProperties = "selassignment.id, person.name";
        QFilter filter = new QFilter("selassignment.id", QCP.in, sendIdList );
        QFilter isLastPer = new QFilter("iscurrent", QCP.equals, "1");
        QFilter[] qFilters = {filter, isLastPer};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_sencollabselpers");
        DynamicObjectCollection dyColl =  serviceHelper.queryOriginalCollection(selectProperties, qFilters);
        for (DynamicObject dy : dyColl){
            long selassignmentId = dy.getLong("selassignment.id");
            String personName = dy.getString("person.name");
            if(!StringUtils.isEmpty(personName)) {
                // Several current handlers for one assignment are joined with commas, so two rows
                // for id 7 give "A,B". Rows with empty names are skipped.
                if (map.containsKey(selassignmentId)) {
                    map.put(selassignmentId, map.get(selassignmentId) + "," + personName);
                } else {
                    map.put(selassignmentId, personName);
                }
            }
        }

        return map;
    }



    public Map<Long, FieldProvider> getDataProvideMap(){
        return dataProvideMap;
    }

}
