/*
 * Draws the education-structure pie chart. When the form's "parentParam" holds mainKey
 * "heo_onbrdworktables", conditions come from the parent and grandparent views; otherwise the
 * parent view's own "parentParam" serves as the conditions. Either way queryEducationeXpByMap
 * supplies the data. chartEducation passes it, together with the records obtained for
 * "hbss_diploma", to PersonInfoChartUtil.checkChartData to get one count per slice name. An empty
 * result shows the message panel instead.
 */
package kd.hr.heo.formplugin.web.report;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * 学历结构图-chart类型
 */
public class ChartStatisChartEducationPlugin extends HRDynamicFormBasePlugin {

	/**
	 * Passed with CHART_EDUCATION_CACHE to PersonInfoChartUtil.getDynamicObjectByCache to obtain
	 * the diploma records.
	 */
	private static final String PAGE_HBSS_DIPLOMA = "hbss_diploma";

	private static final String CHART_EDUCATION_CACHE = "charteducationcache";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 无数据时 显示图片
		this.getView().setVisible(Boolean.FALSE, new String[] { "panelmessage" });
		initChartData();
	}

	/**
	 * 学历结构 图数据渲染
	 */
	@SuppressWarnings("unchecked")
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if (null != chartControl) {
			// 入转调信息 判断点击数字取子列表时 跳到工作台取当前日期的学历结构
			Map<String, Object> parentParams =
					(Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("parentParam");
			// An empty mainKey fails the check below and takes the second route, but it is still
			// passed on to the shared chart settings.
			String mainKey = (String) parentParams.get("mainKey");
			if (!HRStringUtils.isEmpty(mainKey) && HRStringUtils.equals("heo_onbrdworktables", mainKey)) {
				Map<String, Object> conditionMap = WorkTableUtil.getChartCondition(this.getView().getParentView().getParentView(),
						this.getView().getParentView());
				// In this route mainKey is added to the conditions before the query, while the
				// second route passes the parent's map unchanged.
				conditionMap.put("mainKey", mainKey);
				// 取学历结构图表数据
				Map<String, Object> chartMap = HEOPersonInfoServiceHelper.getInstance().queryEducationeXpByMap(conditionMap);
				this.chartEducation(chartControl, mainKey, true, chartMap);
			} else {
				// Other parents were opened with their conditions as their own "parentParam". The data
				// is always queried here, unlike the age chart, which reads the parent's page cache.
				Map<String, Object> conditionMap = (Map<String, Object>) this.getView().getParentView().getFormShowParameter().getCustomParam("parentParam");
				Map<String, Object> chartMap = HEOPersonInfoServiceHelper.getInstance().queryEducationeXpByMap(conditionMap);
				this.chartEducation(chartControl, mainKey, true, chartMap);
			}
		}
	}

	/**
	 * 学历结构图
	 * 
	 * @param chartControl control
	 * @param mainKey      页面标识
	 * @param showTitle    正常显示标题
	 * @param chartMap     图表查数结果
	 */
	private void chartEducation(Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap) {
		PieChart chartType = (PieChart) chartControl;
		PieSeries series1 = null;
		Label label = new Label();
		chartType.setName(new LocaleString(ResManager.loadKDString("学历结构\n\n", "ChartStatisChartEducationPlugin_0",
				"hr-heo-formplugin", new Object[0])));
		series1 = chartType.createPieSeries(ResManager.loadKDString("学历结构", "ChartStatisChartEducationPlugin_1",
				"hr-heo-formplugin", new Object[0]));

		// 基于缓存方式获取动态对象集合
		DynamicObject[] dynamicObjects = PersonInfoChartUtil.
				getDynamicObjectByCache(CHART_EDUCATION_CACHE, PAGE_HBSS_DIPLOMA);
		// The reason chart uses the same helper; only the records and the third argument, here
		// "educationname", differ.
		Map<String, Integer> chartDateMap = PersonInfoChartUtil.checkChartData(chartMap, dynamicObjects,"educationname");
		// A null or empty result swaps "chartpanel" for "panelmessage" and returns before the
		// series gets data or the shared settings are applied.
		if (null == chartDateMap || chartDateMap.size() == 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "chartpanel" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "panelmessage" });
			return;
		}
		PersonInfoChartUtil.setChartDate(series1,chartDateMap);
		label.setPosition(Position.insideRight);
		label.setShow(true);
		PersonInfoChartUtil.setChartPublicParam(label, series1,chartType,showTitle,mainKey);

	}

}
