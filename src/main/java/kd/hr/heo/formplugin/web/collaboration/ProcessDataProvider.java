/*
 * Loads a page of list rows through the platform list provider and, for each row, derives extra
 * display values from the row's status code and dates: elapsed time, remaining time, status text
 * and two operation captions. getData is the only method that fills the map. Each status branch
 * calls one builder, which packs its values into a ProcessFieldProvider. Callers read the results
 * afterwards through getDataProvideMap, keyed by the row's id. The map lives as long as this
 * provider, so entries from earlier pages stay, and a row that is loaded again overwrites its own
 * entry.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.heo.common.util.HeoDateOperationUtils;

public class ProcessDataProvider extends ListDataProvider {

    /**
     * Maps a row id to its computed display values. Only rows whose status is -1, 0, 1 or 2 get an
     * entry.
     */
    private Map<Long,ProcessFieldProvider> dataProvideMap = new HashMap<>();
    /**
     * Placeholder duration stored wherever a time value is not computed, either because that
     * status has none or because the needed date is null.
     */
    private static final double HIDDEN_DAY = 0.01;


    public ProcessDataProvider() { }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page needs no per-row work and leaves the map unchanged.
        if (rows.isEmpty()){
            return rows;
        }
        for(DynamicObject row:rows){
            long sendFid = row.getLong("id");
            int enrollStatus = row.getInt("assignmentstatus");
            switch (enrollStatus){
                //不接受
                case -1:
                    Date finishDate = row.getDate("finishdate");
                    Date acceptDate = row.getDate("acceptdate");
                    dataProvideMap.put(sendFid,noUseData(sendFid,finishDate,acceptDate));
                    break;
                //待接受
                case 0:
                    Date dealineDate = row.getDate("dealinedate");
                    dataProvideMap.put(sendFid,forAcceptData(sendFid,dealineDate));
                    break;
                //处理中
                case 1:
                    Date accept = row.getDate("acceptdate");
                    Date deadline = row.getDate("dealinedate");
                    dataProvideMap.put(sendFid,processingData(sendFid,accept,deadline));
                    break;
                //处理结束
                case 2:
                    Date finishDate2 = row.getDate("finishdate");
                    Date acceptDate2 = row.getDate("acceptdate");
                    dataProvideMap.put(sendFid,finishedData(sendFid,finishDate2,acceptDate2));
                    break;
                // Any other status code adds nothing, so a map lookup for that row returns null.
                default:break;
            }
        }
        return rows;
    }

    public Map<Long, ProcessFieldProvider> getDataProvideMap() {
        return dataProvideMap;
    }

    /**
     * Returns the placeholder when first is null. The last date is passed on unchecked, so only
     * the first argument guards against a missing date.
     */
    private double getDiffDay(Date first,Date last){
        if (first == null){
            return HIDDEN_DAY;
        }else {
            return HeoDateOperationUtils.getOneDecimalDays(first,last);
        }
    }

    /**
     * 取不接受的数据
     */
    private ProcessFieldProvider noUseData(long sendFid,Date finishDate, Date accept) {
        String dealStatus = null;

        // Applies the same null rule as getDiffDay inline: with no finish date, the elapsed time
        // is the placeholder.
        double consumeTime = finishDate == null ? HIDDEN_DAY : HeoDateOperationUtils.getOneDecimalDays(finishDate,accept);
        double leftTime = HIDDEN_DAY;
        String leftOp = null;
        String rightOp = null;

        return new ProcessFieldProvider(consumeTime,dealStatus,leftTime,leftOp,rightOp);
    }

    /**
     * 取待接受的数据
     */
    private ProcessFieldProvider forAcceptData(long sendFid,Date deadLine) {
        String dealStatus = null;
        double consumeTime = HIDDEN_DAY;
        Date currentDate = new Date();

        // Remaining time runs from now to the deadline. The deadline is the first argument, so a
        // missing deadline yields the placeholder.
        double leftTime = getDiffDay(deadLine,currentDate);
        String leftOp = ResManager.loadKDString("接受","ProcessDataProvider_0","hr-heo-formplugin",new Object[0]);
        String rightOp = ResManager.loadKDString("转交","ProcessDataProvider_1","hr-heo-formplugin",new Object[0]);
        return new ProcessFieldProvider(consumeTime,dealStatus,leftTime,leftOp,rightOp);
    }

    /**
     * 取处理中的数据
     */
    private ProcessFieldProvider processingData(long sendFid, Date accept,Date deadLine) {
        String dealStatus = ResManager.loadKDString("处理中","ProcessDataProvider_2","hr-heo-formplugin",new Object[0]);;
        Date currentDate = new Date();
        // currentDate is never null, so the elapsed time is always computed from the accept date,
        // unlike the remaining time on the next line.
        double consumeTime = getDiffDay(currentDate,accept);
        double leftTime = getDiffDay(deadLine,currentDate);
        String leftOp = ResManager.loadKDString("处理","ProcessDataProvider_3","hr-heo-formplugin",new Object[0]);
        String rightOp = ResManager.loadKDString("转交","ProcessDataProvider_1","hr-heo-formplugin",new Object[0]);
        return new ProcessFieldProvider(consumeTime,dealStatus,leftTime,leftOp,rightOp);
    }

    /**
     * 取处理完成的数据
     */
    private ProcessFieldProvider finishedData(long sendFid,Date finishDate, Date accept) {

        String dealStatus = ResManager.loadKDString("处理完成","ProcessDataProvider_4","hr-heo-formplugin",new Object[0]);;
        // Finished rows get no remaining time or operations. They get only the elapsed time
        // between acceptance and finish, or the placeholder when the finish date is missing.
        double consumeTime = getDiffDay(finishDate,accept);

        double leftTime = HIDDEN_DAY;
        String leftOp = null;
        String rightOp = null;
        return new ProcessFieldProvider(consumeTime,dealStatus,leftTime,leftOp,rightOp);
    }
}
