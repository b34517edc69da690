/*
 * Draws a bar chart of onboarding headcount per department. initCountDep takes query filters
 * cached by HEOPersonInfoServiceHelper, queries "heo_onbrdprocedures", and groups the rows by
 * "aadminorg" with a count. Each group becomes one x-axis name and one y value. Department names
 * come from an HRM service call for the org ids held in the "heo" app cache under
 * "heo_chartstatistics". chartDepartment then builds the axes and series, or shows the message
 * panel when there are no bars.
 */
package kd.hr.heo.formplugin.web.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;

/**
 * 部门入职人员图 chart类型
 */
public class ChartStatisChartDepPlugin extends HRDataBaseEdit {

	private static final String KEY_AADMINORG = "aadminorg";
	private static final String KEY_ADMINORG_COUNT = "adminorgcount";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 无数据时 显示图片
		this.getView().setVisible(Boolean.FALSE, new String[] { "panelmessage" });
		this.initCountDep();
	}

	/**
	 * 统计各部门入职人数 数据渲染
	 */
	private void initCountDep() {

		List<String> xAxisList = new ArrayList<>();
		List<Integer> yAxisList = new ArrayList<>();
		// 查询条件从缓存中获取
		QFilter[] filters = HEOPersonInfoServiceHelper.getInstance().getConditionByCache();
		// With no cached filters nothing is queried and both lists stay empty, which leads to the
		// no-data message.
		if (null != filters && filters.length > 0) {
			// 统计入职上报的部门下人数
			HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("heo_onbrdprocedures");
			String selectProperties = "id,effectdate,aadminorg,enrollstatus,org,billresource";
			DataSet countDataSet = baseServiceHelper.queryDataSet(this.getClass().getName(), selectProperties, filters);
			// 按部门分组
			GroupbyDataSet dataSet = countDataSet.groupBy(new String[] { "aadminorg" });
			// Each group's row count goes into "adminorgcount", the number of onboarding records
			// for that department.
			dataSet.count(KEY_ADMINORG_COUNT);
			DataSet resultDateSet = dataSet.finish();
			// The name lookup runs once, and only when at least one group exists. The loop below
			// still starts at the first row.
			if (resultDateSet.hasNext()) {
				// 从缓存中取出部门信息集合
				Map<String, Object> conditionMap = (Map<String, Object>) HRAppCache.get("heo")
						.get("heo_chartstatistics", Map.class);
				// 调用HRM提供的接口 获取部门全名 形如：xx公司_xx子集公司集合_最明细部门
				@SuppressWarnings("unchecked")
				Map<Long, String> adminOrgNameMap = (Map<Long, String>) HRMServiceHelper
						.invokeHRMPService("haos", "IHAOSService", "getFullNameByOrgIdList",
								new Object[] { (List<Long>) conditionMap.get(KEY_AADMINORG) });
				// Each row's aadminorg id is looked up in the map returned for the cached id list,
				// and an id absent from that map yields a null name for its bar.
				while (resultDateSet.hasNext()) {
					Row row = resultDateSet.next();
					int count = row.getInteger(KEY_ADMINORG_COUNT);
					String adminOrgName = adminOrgNameMap.get(row.getLong(KEY_AADMINORG));
					// A full name is cut to its last "_" segment, so "A公司_B子公司_销售部" becomes "销售部".
					// Names without "_" are kept whole.
					if (!HRStringUtils.isEmpty(adminOrgName) && adminOrgName.contains("_")) {
						String[] adminOrgNames = adminOrgName.split("_");
						adminOrgName = adminOrgNames[adminOrgNames.length - 1];
					}
					yAxisList.add(count);
					xAxisList.add(adminOrgName);
				}
			}
		}
		String[] xAxiss = xAxisList.stream().toArray(String[]::new);
		Integer[] yAxiss = yAxisList.stream().toArray(Integer[]::new);

		this.chartDepartment(xAxiss, yAxiss);

	}

	/**
	 * 部门入职人员图
	 * 
	 * @param xAxiss x坐标值
	 * @param yAxiss y坐标值
	 */
	private void chartDepartment(String[] xAxiss, Integer[] yAxiss) {

		int xAxisLength = xAxiss.length;
		// 无数据时chart控件不显示 提示文案显示
		if (xAxisLength == 0 || yAxiss.length == 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "histogramchart" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "panelmessage" });
			return;
		}

		Control chartControl = this.getControl("histogramchart");
		HistogramChart histogramChart = (HistogramChart) chartControl;
		Map<String, Object> prop = new HashMap<>();
		prop.put("show", false);
		Axis xAxis = histogramChart.createXAxis(
				ResManager.loadKDString("x轴", "ChartStatisChartDepPlugin_0", "hr-heo-formplugin",
						new Object[0]),
				xAxiss);
		xAxis.setPropValue("axisLine", prop); // 隐藏x轴轴线
        xAxis.setPropValue("axisTick", prop); // 隐藏x轴刻度尺

        // y轴
        Axis yAxis = histogramChart.createYAxis(
                ResManager.loadKDString("单位：人", "ChartStatisChartDepPlugin_1",
                		"hr-heo-formplugin", new Object[0]));
        yAxis.setPropValue("axisLine", prop); // 隐藏y轴轴线
        yAxis.setPropValue("axisTick", prop); // 隐藏y轴刻度尺
		
        // 入职人数
		BarSeries barSeries = histogramChart.createSeries(
				ResManager.loadKDString("各部门入职人数", "ChartStatisChartDepPlugin_2",
						"hr-heo-formplugin", new Object[0]));
		barSeries.setColor("#589CF3");
		histogramChart.setName(new LocaleString(
				ResManager.loadKDString("各部门入职人数", "ChartStatisChartDepPlugin_2", "hr-heo-formplugin", new Object[0])));
		histogramChart.setShowTitle(false);
		histogramChart.setShowTooltip(true);
		// A bar width of 20 is set only for 30 or fewer departments. With 31 or more, no width is
		// set here.
		if (xAxisLength < 31) {
			barSeries.setBarWidth("20");
		}
		barSeries.setData(yAxiss);
		
		// 部门名称太长影响 x 坐标轴展示，设置标签显示格式
		List<Object> axisList = new ArrayList<>();
		axisList.add("xAxis");
		axisList.add("0");
		axisList.add("axisLabel");
		axisList.add("formatter");
		// Registers the path xAxis/0/axisLabel/formatter with addFuncPath, matching the JavaScript
		// formatter string that is set on the first x axis below.
		histogramChart.addFuncPath(axisList);

		Map<String, Object> axisLabelMap = new HashMap<>(16);
		axisLabelMap.put("rotate", 45);
		// 超7个字符以...显示
		final int axisLabelLen = 7;
		// A name longer than 7 characters is cut to its first 7 plus "...", so the 10-character
		// "人力资源共享服务中心" shows as "人力资源共享服...". Labels are also rotated 45 degrees.
		axisLabelMap.put("formatter", "function(name,index){"
				+ "if(name.length>" + axisLabelLen + "){"
				+ "return name.slice(0," + axisLabelLen + ")+'...'}"
				+ "else{"
				+ "return name}}");
		xAxis.setPropValue("axisLabel",axisLabelMap);
	}

}
