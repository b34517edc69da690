/*
 * Keeps a process-wide map from list form ids to JSON strings that name the filter fields
 * HEOFilterList reads. getFilterPropMap fills the map the first time it finds it empty and returns
 * the live map itself, so all callers share its contents.
 */
package kd.hr.heo.formplugin.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HEOFilterPropContainer {

    private HEOFilterPropContainer(){}

    private static Map<String, String> filterPropMap = new ConcurrentHashMap<>();

    public static Map<String,String> getFilterPropMap(){
        // The emptiness check makes the filling lazy. Callers arriving at the same moment may both
        // run registerFilterProp, which only repeats the same puts.
        if(filterPropMap.size() == 0){
            registerFilterProp();
        }
        return filterPropMap;
    }

    private static void registerFilterProp() {
        filterPropMap.put("heo_internquerylist", "{\"adminorgfilterfield\":\"aadminorg\",\"bufilterfield\":\"org\",\"bufilterentityname\":\"heo_internquery\"}");
        filterPropMap.put("heo_dispchquerylist", "{\"adminorgfilterfield\":\"aadminorg\",\"bufilterfield\":\"org\",\"bufilterentityname\":\"heo_dispchquery\"}");
        filterPropMap.put("heo_stdonbrdbill", "{\"adminorgfilterfield\":\"aadminorg\"}");
        filterPropMap.put("heo_onbrdbilledit", "{\"adminorgfilterfield\":\"aadminorg\"}");
        filterPropMap.put("heo_onbrdprocedures", "{\"adminorgfilterfield\":\"aadminorg\"}");
        // This entry's field path goes through heo_onbrdbill, unlike the plain aadminorg used by
        // the other entries.
        filterPropMap.put("heo_onbrdcollinfolist", "{\"adminorgfilterfield\":\"heo_onbrdbill.aadminorg\"}");
    }
}
