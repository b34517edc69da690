/*
 * Draws a pie chart of gender counts for a child form, using data kept in its parent page's cache.
 * Before binding, beforeBindData hides the no-data message panel. initChartData then reads the
 * parent's map, and chartGender tallies it into male, female and unknown slices. When all tallies
 * are zero, the chart panel is hidden and the message shown; otherwise three slices are added and
 * PersonInfoChartUtil applies the shared label and chart settings.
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
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;

public class ChartStatisChartGenderPlugin extends HRDynamicFormBasePlugin {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Hidden first so that only the empty-data branch of chartGender can make the message
		// visible again.
		this.getView().setVisible(Boolean.FALSE, "panelmessage");
		initChartData();
	}
	
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if(null != chartControl) {
			String parentPageId = this.getView().getParentView().getPageId();
			HRPageCache hrPageCache = new HRPageCache(parentPageId);
			// The cache is scoped to the parent page id, and the key ends with that id too: parent
			// "p1" gives key "chartMap" + "p1".
			Map<String, Object> chartMap = hrPageCache.get("chartMap" + parentPageId,Map.class);
			chartGender(chartControl, "chartap", true, chartMap);
		}
	}
	
	
	/**
	 * 构建性别饼形图表控件方法
	 *
	 * @param chartControl 图表控件
	 * @param mainKey      主键，设置图表不同的标识
	 * @param showTitle    是否显示左上角描述
	 * @param chartMap     父页面缓存的图表数据
	 */
	private void chartGender(Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap) {
		PieChart chartType = (PieChart) chartControl;
		PieSeries series = null;
		Label label = new Label();

		chartType.setName( new LocaleString(ResManager.loadKDString("性别结构\n\n", "ChartStatisChartGenderPlugin_0", "hr-heo-formplugin", new Object[0])));
		series = chartType.createPieSeries(ResManager.loadKDString("性别结构", "ChartStatisChartGenderPlugin_1", "hr-heo-formplugin", new Object[0]));
		//统计缓存中的性别数据，动态构建男女分别显示图
		Integer womanCount=0;
		Integer manCount=0;
		Integer otherCount=0;
		if(null != chartMap && chartMap.size()>0) {
			for(Map.Entry<String, Object> map:chartMap.entrySet() ) {
				String mapKey = map.getKey();
				Object mapValue = map.getValue();
				// Only String values are counted; any other value type is skipped whatever its
				// key.
				if(!(mapValue instanceof String)) {
					continue;
				}
				String genderStr=(String)mapValue;
				// Any key containing "gender" counts, so each such key adds at most one tally;
				// blank values are skipped, a non-numeric one makes parseInt throw
				// NumberFormatException, and codes other than 0, 1, 2 add nothing.
				if(mapKey.contains("gender")) {
					if(HRStringUtils.isEmpty(genderStr)) {
						continue;
					}
					int gender = Integer.parseInt(genderStr.trim());
					if (gender == 1) {
						manCount++;
					} else if (gender == 2) {
						womanCount++;
					} else if(gender == 0){
						otherCount++;
					}
				}
			}
		}
		// Zero tallies become null, so an empty category's slice gets a null value and the next
		// check can test all three together.
		if (manCount == 0) {
			manCount = null;
		}
		if (womanCount == 0) {
			womanCount = null;
		}
		if (otherCount == 0) {
			otherCount= null;
		}
		if (null == manCount && null == womanCount && null == otherCount) {
			this.getView().setVisible(Boolean.FALSE, "chartpanel");
			// 如果没有数据显示没有数据
			this.getView().setVisible(Boolean.TRUE, "panelmessage");
			return ;
		}
		// Slices are always added in the order male, female, unknown, each with a fixed colour,
		// even when some values are null.
		series.addData(new ItemValue( ResManager.loadKDString("男", "ChartStatisChartGenderPlugin_2", "hr-heo-formplugin", new Object[0]), manCount, "#5E80EB" ));
		series.addData(new ItemValue( ResManager.loadKDString("女", "ChartStatisChartGenderPlugin_3", "hr-heo-formplugin", new Object[0]), womanCount, "#2EC6C8"));
		series.addData(new ItemValue( ResManager.loadKDString("未知", "ChartStatisChartGenderPlugin_4", "hr-heo-formplugin", new Object[0]), otherCount, "#84A2FB"));
		label.setPosition(Position.inside);

		PersonInfoChartUtil.setChartPublicParam(label, series, chartType, showTitle, mainKey);
	}

}
