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
 * Builds a pie chart of marital status totals for a child form from a map cached by its parent
 * page. beforeBindData hides the no-data message, then initChartData reads the map stored under
 * "chartMap" plus the parent page id and calls chartMarriage. That method loads marital status
 * records and gets counts from checkChartData keyed by "marriagestatus". Empty or null counts swap
 * the chart panel for the message panel; otherwise the counts fill the series with a label inside
 * right.
 */
public class ChartStatisChartMarriagePlugin extends HRDynamicFormBasePlugin{
	/**
	 * Entity key paired with MARRIAGE_CACHE when loading marital status records.
	 */
	private static final String PAGE_HBSS_MARRIAGESTATUS = "hbss_marriagestatus";
	private static final String MARRIAGE_CACHE="marriagecache";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Hidden first so the message appears only when chartMarriage finds no data.
		this.getView().setVisible(Boolean.FALSE, "panelmessage");
		initChartData();
	}
	
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if(null != chartControl) {
			String parentPageId = this.getView().getParentView().getPageId();
			HRPageCache hrPageCache = new HRPageCache(parentPageId);
			// Same cache key prefix as the gender chart, so both read one parent map.
			Map<String, Object> chartMap = hrPageCache.get("chartMap" + parentPageId,Map.class);
			chartMarriage(chartControl, "chartap", true, chartMap);
		}
	}
	
	
	/**
	 * 构建婚姻饼形图表控件方法
	 *
	 * @param chartControl 图表控件
	 * @param mainKey      主键，设置图表不同的标识
	 * @param showTitle    是否显示左上角描述
	 * @param chartMap     父页面缓存的图表数据
	 */
	private void chartMarriage( Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap ) {
		PieChart chartType = (PieChart) chartControl;
		PieSeries series = null;
		Label label = new Label();
		//设置名称
		chartType.setName( new LocaleString(ResManager.loadKDString("婚姻结构",  "ChartStatisChartMarriagePlugin_0", "hr-heo-formplugin", new Object[0])));
		
		series = chartType.createSeries(ResManager.loadKDString("婚姻结构",  "ChartStatisChartMarriagePlugin_0", "hr-heo-formplugin", new Object[0])  );
		
		//加载婚姻基础数据数组，动态构建不同婚姻显示图
		DynamicObject[] dynamicObjects = PersonInfoChartUtil.getDynamicObjectByCache(MARRIAGE_CACHE, PAGE_HBSS_MARRIAGESTATUS);
		Map<String, Integer> chartDateMap = PersonInfoChartUtil.checkChartData(chartMap, dynamicObjects, "marriagestatus");
		// Null and empty results take the same path and return before any series data is set.
		if (null == chartDateMap || chartDateMap.size() == 0 ) {
			this.getView().setVisible( Boolean.FALSE, "chartpanel" );
			// 如果没有数据显示没有数据
			this.getView().setVisible( Boolean.TRUE, "panelmessage" );
			return ;
		}
		PersonInfoChartUtil.setChartDate(series, chartDateMap);
		//设置数据显示样式
		label.setPosition( Position.insideRight );
		label.setShow( true );
	
		PersonInfoChartUtil.setChartPublicParam(label, series, chartType, showTitle, mainKey);
	}
}
