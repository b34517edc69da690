/*
 * Builds a pie chart of how many records fall into five work-experience ranges, or swaps the chart
 * panel for a message panel when every range is empty. Before data binding, the message panel is
 * hidden and the chart is filled. Query conditions come from the parent view, and a helper returns
 * a map whose "workxp" entries are tallied. The five tallies become pie slices, and shared chart
 * settings are applied last through PersonInfoChartUtil.
 */
package kd.hr.heo.formplugin.web.report;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;

/**
 * @Description 按工作经验分布统计
 */
public class ChartStatisChartWorkXpPlugin extends HRDynamicFormBasePlugin {

    /**
     * These are the bucket bounds compared against the integer parsed from each workxp value; 12,
     * 36, 60 and 120 line up with the 1, 3, 5 and 10 year slice labels, so the values are counted
     * in months.
     */
    private static final long ONE_YEAR_OF_MONTH = 12L;
    private static final long THREE_YEAR_OF_MONTH = 36L;
    private static final long FIVE_YEAR_OF_MONTH = 60L;
    private static final long TEN_YEAR_OF_MONTH = 120L;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Hidden first so the message only appears when chartWorkXp finds no data and turns it on.
        this.getView().setVisible(Boolean.FALSE, new String[]{"panelmessage"});
        this.initChartData();
    }

    private void initChartData() {
        Control chartControl = this.getControl("chartap");
        // Without a "chartap" control nothing is queried or drawn, and the message panel stays
        // hidden.
        if (null != chartControl) {
            // The conditions are those the parent page was opened with (its own "parentParam");
            // the chart page's "parentParam" holds only panelKey and mainKey.
            Map<String, Object> queryCondition = (Map<String, Object>) this.getView().getParentView().getFormShowParameter().getCustomParam("parentParam");
            Map<String, Object> chartMap = HEOPersonInfoServiceHelper.getInstance().queryWorkeXpByMap(queryCondition);
            // The control key doubles as the mainKey for the shared chart settings, and a title is
            // requested.
            chartWorkXp(chartControl, "chartap", true, chartMap);
        }
    }

    /**
     * 工作经验
     */
    private void chartWorkXp(Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap) {
        // The cast is unchecked, so the "chartap" control must be a pie chart.
        PieChart chartType = (PieChart)chartControl;
        PieSeries series = null;
        Label label = new Label();
        chartType.setName(new LocaleString(ResManager.loadKDString("工作经验",
                "ChartStatisChartWorkXpPlugin_0", "hr-heo-formplugin", new Object[0])));
        series = chartType.createPieSeries(ResManager.loadKDString("工作经验",
                "ChartStatisChartWorkXpPlugin_0", "hr-heo-formplugin", new Object[0]));
        //计算所有数值
        Integer countAgeGroupOne = 0;
        Integer countAgeGroupTwo = 0;
        Integer countAgeGroupThree = 0;
        Integer countAgeGroupFour = 0;
        Integer countAgeGroupFive = 0;
        if (null != chartMap && chartMap.size() > 0) {
            for (Map.Entry<String, Object> entry : chartMap.entrySet()) {
                String mapKey = entry.getKey();
                String mapValue = (String) entry.getValue();
                // Keys are matched by substring, so any key containing "workxp" counts; the value
                // is trimmed before parsing, so " 40 " yields 40.
                if (mapKey.contains("workxp") && !HRStringUtils.isEmpty(mapValue)) {
                    long workExperience = Integer.parseInt(mapValue.trim());
                    //工龄小于1年
                    if (workExperience < ONE_YEAR_OF_MONTH) {
                        countAgeGroupOne++;
                    }
                    //工龄大于等于1年且小于3年
                    if (workExperience >= ONE_YEAR_OF_MONTH && workExperience < THREE_YEAR_OF_MONTH) {
                        countAgeGroupTwo++;
                    }
                    //工龄大于等于3年且小于5年
                    if (workExperience >= THREE_YEAR_OF_MONTH && workExperience < FIVE_YEAR_OF_MONTH) {
                        countAgeGroupThree++;
                    }
                    //工龄大于等于5年且小于10年
                    if (workExperience >= FIVE_YEAR_OF_MONTH && workExperience < TEN_YEAR_OF_MONTH) {
                        countAgeGroupFour++;
                    }
                    //工龄大于等于10年
                    if (workExperience >= TEN_YEAR_OF_MONTH) {
                        countAgeGroupFive++;
                    }
                }
            }
        }
        // Empty ranges become null so the check below can tell that nothing was counted; those
        // nulls are also what the slices of empty ranges receive.
        if (countAgeGroupOne == 0) {
            countAgeGroupOne = null;
        }
        if (countAgeGroupTwo == 0) {
            countAgeGroupTwo = null;
        }
        if (countAgeGroupThree == 0) {
            countAgeGroupThree = null;
        }
        if (countAgeGroupFour == 0) {
            countAgeGroupFour = null;
        }
        if (countAgeGroupFive == 0) {
            countAgeGroupFive = null;
        }
        if (null == countAgeGroupOne && null == countAgeGroupTwo && null == countAgeGroupThree
                && null == countAgeGroupFour && null == countAgeGroupFive) {
            // With no data, the chart panel is swapped for the message panel and no slices or
            // label are set.
            getView().setVisible(Boolean.FALSE, new String[]{"chartpanel"});
            getView().setVisible(Boolean.TRUE, new String[]{"panelmessage"});
            return;
        }
        // Slices are added in range order, shortest experience first, each with a fixed colour.
        series.addData(new ItemValue(ResManager.loadKDString("应届毕业生",
                "ChartStatisChartWorkXpPlugin_1", "hr-heo-formplugin", new Object[0]), countAgeGroupOne, "#5E80EB"));
        series.addData(new ItemValue(ResManager.loadKDString("1-3年",
                "ChartStatisChartWorkXpPlugin_2", "hr-heo-formplugin", new Object[0]), countAgeGroupTwo, "#2EC6C8"));
        series.addData(new ItemValue(ResManager.loadKDString("3-5年",
                "ChartStatisChartWorkXpPlugin_3", "hr-heo-formplugin", new Object[0]), countAgeGroupThree, "#84A2FB"));
        series.addData(new ItemValue(ResManager.loadKDString("5-10年",
                "ChartStatisChartWorkXpPlugin_4", "hr-heo-formplugin", new Object[0]), countAgeGroupFour, "#FC8555"));
        series.addData(new ItemValue(ResManager.loadKDString("10年以上",
                "ChartStatisChartWorkXpPlugin_5", "hr-heo-formplugin", new Object[0]), countAgeGroupFive, "#F5A623"));
        // The label is configured before the shared helper receives it along with the series and
        // chart.
        label.setPosition(Position.insideRight);
        label.setShow(true);
        PersonInfoChartUtil.setChartPublicParam(label, series, chartType, showTitle, mainKey);
    }

}
