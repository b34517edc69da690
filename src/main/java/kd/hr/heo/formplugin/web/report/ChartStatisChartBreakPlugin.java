/*
 * Draws the talent-loss-reason pie chart from a map that the parent page caches under
 * "breakupreason" plus its own page id. beforeBindData hides the message panel and initChartData
 * reads the cached map. chartBreakReason then passes that map, together with the records obtained
 * for "heo_breakupreason", to PersonInfoChartUtil.checkChartData, which yields counts keyed by
 * slice name. An empty result swaps the chart panel for the message panel.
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
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;

/**
 * 人才流失原因图-chart类型
 */
public class ChartStatisChartBreakPlugin extends HRDynamicFormBasePlugin {
	
	/**
	 * Cache key passed together with PAGE_HEO_BREAKUPREASON to
	 * PersonInfoChartUtil.getDynamicObjectByCache to obtain the reason records.
	 */
	private static final String BREAKUP_REASON_CACHE = "breakupreasoncache";
	
	private static final String PAGE_HEO_BREAKUPREASON = "heo_breakupreason";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 无数据时 显示图片
		this.getView().setVisible(Boolean.FALSE, new String[] { "panelmessage" });
		initChartData();

	}

	/**
	 * 人才流失原因图数据初始渲染
	 */
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if (null != chartControl) {
			String parentPageId = this.getView().getParentView().getPageId();
			HRPageCache hrPageCache = new HRPageCache(parentPageId);
			Map<String, Object> chartMap = hrPageCache.get("breakupreason" + parentPageId, Map.class);
			// The literal "chartap" is passed as mainKey, so the shared chart settings receive the
			// control key rather than a page identifier.
			this.chartBreakReason(chartControl, "chartap", true, chartMap);
		}

	}

	/**
	 * 人才流失原因饼图
	 * 
	 * @param chartControl control
	 * @param mainKey      页面标识
	 * @param showTitle    正常显示标题
	 * @param chartMap     图表查数结果
	 */
	private void chartBreakReason(Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap) {
		PieChart chartType = (PieChart) chartControl;
		PieSeries series = null;
		Label label = new Label();
		chartType.setName(
				new LocaleString(ResManager.loadKDString("人才流失原因", "ChartStatisChartBreakPlugin_0",
						"hr-heo-formplugin", new Object[0])));
		series = chartType.createPieSeries(ResManager.loadKDString("人才流失原因", "ChartStatisChartBreakPlugin_0",
				"hr-heo-formplugin", new Object[0]));
		// 基于缓存方式获取动态对象集合
		DynamicObject[] dynamicObjects = PersonInfoChartUtil.
				getDynamicObjectByCache(BREAKUP_REASON_CACHE, PAGE_HEO_BREAKUPREASON);
		Map<String, Integer> chartDateMap = PersonInfoChartUtil.checkChartData(chartMap,dynamicObjects, "breakupreason");
		// On a null or empty map the method returns before the series gets data or the shared
		// settings are applied.
		if (null == chartDateMap || chartDateMap.size() == 0) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "chartpanel" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "panelmessage" });
			return;
		}
		PersonInfoChartUtil.setChartDate( series, chartDateMap);
		
		label.setPosition(Position.insideRight);
		label.setShow(true);
		PersonInfoChartUtil.setChartPublicParam(label, series,chartType,showTitle,mainKey);
	}

}
