/*
 * Draws the age-structure pie chart for an embedded form. beforeBindData hides the no-data
 * message, then initChartData picks a data source and chartAge sorts ages into seven slices. When
 * the form's "parentParam" holds mainKey "heo_onbrdworktables", conditions are built from the
 * parent and grandparent views and the data is queried fresh. Otherwise the map is read from the
 * parent page's cache, so the parent must have stored it before this form binds. When nothing is
 * counted, the chart panel is swapped for the message panel.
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
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.HEOPersonInfoServiceHelper;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
 * 年龄结构图-chart类型
 */
public class ChartStatisChartAgePlugin extends HRDataBaseEdit {

	/**
	 * The message panel is hidden first so that it ends up visible only when chartAge finds
	 * nothing to draw.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 无数据时 显示图片
		this.getView().setVisible(Boolean.FALSE, new String[] { "panelmessage" });
		initChartData();
	}

	/**
	 * 年龄结构 图数据渲染
	 */
	@SuppressWarnings({"unchecked" })
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if (null != chartControl) {
			// 入转调信息 判断点击数字取子列表时 跳到工作台取当前日期的年龄结构
			Map<String, Object> parentParams =
					(Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("parentParam");
			String mainKey = (String) parentParams.get("mainKey");
			// The isEmpty test keeps a missing mainKey out of this branch, so such a form takes
			// the cached route below.
			if (!HRStringUtils.isEmpty(mainKey) && HRStringUtils.equals("heo_onbrdworktables", mainKey)) {
				Map<String, Object> conditionMap = WorkTableUtil.getChartCondition(this.getView().getParentView().getParentView(),
						this.getView().getParentView());
				conditionMap.put("mainKey", mainKey);
				// 取年龄结构图表数据
				Map<String, Object> chartMap = HEOPersonInfoServiceHelper.getInstance().queryPersonalInfoByMap(conditionMap);
				this.chartAge(chartControl, mainKey, true, chartMap);
			} else {
				String parentPageId = this.getView().getParentView().getPageId();
				HRPageCache hrPageCache = new HRPageCache(parentPageId);
				// The cache is scoped to the parent page, and the key also carries its page id:
				// page id "p1" reads the key "chartMapp1".
				Map<String, Object> chartMap = hrPageCache.get("chartMap" + parentPageId, Map.class);
				this.chartAge(chartControl, mainKey, true, chartMap);
			}
		}
	}

	/**
	 * 年龄结构  饼图
	 * 
	 * @param chartControl
	 * @param mainKey      跳转页面标识
	 * @param showTitle    标题
	 * @param chartMap     图数据
	 */
	private void chartAge(Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap) {
		PieChart chartType = (PieChart) chartControl;
		PieSeries series = null;
		Label label = new Label();
		chartType.setName(new LocaleString(ResManager.loadKDString("年龄结构\n\n", "ChartStatisChartAgePlugin_0",
				"hr-heo-formplugin", new Object[0])));
		series =
				chartType.createPieSeries(ResManager.loadKDString("年龄结构", "ChartStatisChartAgePlugin_1",
						"hr-heo-formplugin", new Object[0]));
		// 初始化年龄计数器
		Integer countAgeGroupOne = 0;
		Integer countAgeGroupTwo = 0;
		Integer countAgeGroupThree = 0;
		Integer countAgeGroupFour = 0;
		Integer countAgeGroupFive = 0;
		Integer countAgeGroupSix = 0;
		Integer countAgeGroupSeven = 0;

		if (null != chartMap && chartMap.size() > 0) {
			for (Map.Entry<String, Object> map : chartMap.entrySet()) {
				String mapKey = map.getKey();
				Object mapValue = map.getValue();
				// Each qualifying entry counts as one person. Entries whose value is not a String,
				// nulls included, are skipped without being counted.
				if (!(mapValue instanceof String)) {
					continue;
				}
				String ageStr = (String) mapValue;
				// Only keys containing "age_count" are tallied, and other keys are ignored even
				// when they hold strings.
				if (mapKey.contains("age_count")) {
					// 当前循环年龄不为空
					if (!HRStringUtils.isEmpty(ageStr)) {
						// The value is trimmed before parsing, so " 35 " counts as 35 and lands in
						// the third bucket. A value that is not an integer throws
						// NumberFormatException out of beforeBindData.
						int age = Integer.parseInt(ageStr.trim());
						// Upper bounds are inclusive and the ranges don't overlap. An age of 20
						// goes to the first bucket, 21 to the second, 60 to the fifth and 61 to
						// the sixth. Zero and negative ages also fall in the first.
						if (age <= 20) {
							countAgeGroupOne++;
						}
						if (age > 20 && age <= 30) {
							countAgeGroupTwo++;
						}
						if (age > 30 && age <= 40) {
							countAgeGroupThree++;
						}
						if (age > 40 && age <= 50) {
							countAgeGroupFour++;
						}
						if (age > 50 && age <= 60) {
							countAgeGroupFive++;
						}
						if (age > 60) {
							countAgeGroupSix++;
						}
					} else {
						// 未知状态
						countAgeGroupSeven++;
					}
				}
			}
		}
		// 展示数据时过滤数据几个数字显示为0
		if (countAgeGroupOne == 0) {
			// Zero counts become null so that the single null check below can tell when every
			// bucket is empty, and empty buckets reach the series as null rather than 0.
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
		if (countAgeGroupSix == 0) {
			countAgeGroupSix = null;
		}
		if (countAgeGroupSeven == 0) {
			countAgeGroupSeven = null;
		}

		// All seven null means no entry was counted, which also covers a null or empty chartMap.
		// In that case the pie is replaced by the message panel and nothing is added to the
		// series.
		if (null == countAgeGroupOne && null == countAgeGroupTwo && null == countAgeGroupThree && null == countAgeGroupFour
				&& null == countAgeGroupFive && null == countAgeGroupSix && null == countAgeGroupSeven) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "chartpanel" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "panelmessage" });
			return;
		}

		// Slices are added in fixed age order with a fixed colour each, whether or not their count
		// is null.
		series.addData(new ItemValue(ResManager.loadKDString("20岁以下", "ChartStatisChartAgePlugin_2",
				"hr-heo-formplugin", new Object[0]), countAgeGroupOne, "#5E80EB"));
		series.addData(new ItemValue(ResManager.loadKDString("21岁-30岁", "ChartStatisChartAgePlugin_3",
				"hr-heo-formplugin", new Object[0]), countAgeGroupTwo, "#2EC6C8"));
		series.addData(new ItemValue(ResManager.loadKDString("31岁-40岁", "ChartStatisChartAgePlugin_4",
				"hr-heo-formplugin", new Object[0]), countAgeGroupThree, "#84A2FB"));
		series.addData(new ItemValue(ResManager.loadKDString("41岁-50岁", "ChartStatisChartAgePlugin_5",
				"hr-heo-formplugin", new Object[0]), countAgeGroupFour, "#FC8555"));
		series.addData(new ItemValue(ResManager.loadKDString("51岁-60岁", "ChartStatisChartAgePlugin_6",
				"hr-heo-formplugin", new Object[0]), countAgeGroupFive, "#F5A623"));
		series.addData(new ItemValue(ResManager.loadKDString("60以上", "ChartStatisChartAgePlugin_7",
				"hr-heo-formplugin", new Object[0]), countAgeGroupSix, "#99CA71"));
		series.addData(new ItemValue(ResManager.loadKDString("未知", "ChartStatisChartAgePlugin_8",
				"hr-heo-formplugin", new Object[0]), countAgeGroupSeven, "#F98AAA"));
		label.setPosition(Position.insideRight);
		label.setShow(true);

		// The label, series, chart, title flag and mainKey go to
		// PersonInfoChartUtil.setChartPublicParam, the same call the reason and education pie
		// charts make.
		PersonInfoChartUtil.setChartPublicParam(label, series, chartType, showTitle, mainKey);
	}
}
