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
 * Builds a pie chart of standard job classification totals for a child form from a map cached by
 * its parent page. beforeBindData hides the no-data message before initChartData reads the map and
 * calls chartJob. chartJob loads job family records through PersonInfoChartUtil and passes them,
 * with the map and the field key "jobfamilyname", to checkChartData. A null or empty result hides
 * the chart and shows the message; otherwise the counts fill the series and a label inside right
 * is applied.
 */
public class ChartStatisChartJobPlugin extends HRDynamicFormBasePlugin {
	/**
	 * Entity key paired with JOB_CACHE when loading job family records.
	 */
	private static final String PAGE_HJMS_JOBFAMILY = "hjms_jobfamily";
	
	private static final String JOB_CACHE="jobcache";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Hidden up front; only the no-data branch of chartJob shows it again.
		this.getView().setVisible( Boolean.FALSE, "panelmessage" );
		initChartData();
	}
	
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if(null != chartControl) {
			String parentPageId = this.getView().getParentView().getPageId();
			HRPageCache hrPageCache = new HRPageCache(parentPageId);
			// Reads the entry stored under "chartjobgrade" plus the parent page id, scoped to that
			// page.
			Map<String, Object> chartMap = hrPageCache.get("chartjobgrade" + parentPageId,Map.class);
			chartJob(chartControl, "chartap", true, chartMap);
		}
	}
	
	/**
	 * 构建职族图表控件方法
	 *
	 * @param chartControl 图表控件
	 * @param mainKey      主键，设置图表不同的标识
	 * @param showTitle    是否显示左上角描述
	 * @param chartMap     父页面缓存的图表数据
	 */
	private void chartJob( Control chartControl, String mainKey, boolean showTitle, Map<String, Object> chartMap ) {
		PieChart chartType = (PieChart) chartControl;
		Label label = new Label();
		chartType.setName( new LocaleString(ResManager.loadKDString("标准职位分类",  "ChartStatisChartJobPlugin_0", "hr-heo-formplugin", new Object[0])));
		PieSeries series = chartType.createPieSeries(ResManager.loadKDString("标准职位分类", "ChartStatisChartJobPlugin_0", "hr-heo-formplugin", new Object[0]));
		
		//加载职族基础数据数组，动态构建不同职族显示图
		DynamicObject[] dynamicObjects = PersonInfoChartUtil.getDynamicObjectByCache(JOB_CACHE, PAGE_HJMS_JOBFAMILY);
		Map<String, Integer> chartDateMap = PersonInfoChartUtil.checkChartData(chartMap, dynamicObjects, "jobfamilyname");
		// The method returns here without touching the series, so the pie stays empty.
		if (null == chartDateMap || chartDateMap.size() == 0 ) {
			this.getView().setVisible( Boolean.FALSE, "chartpanel" );
			// 如果没有数据显示没有数据
			this.getView().setVisible( Boolean.TRUE, "panelmessage" );
			return ;
		}
		PersonInfoChartUtil.setChartDate(series, chartDateMap);
		//设置标签数据显示样式
		label.setPosition( Position.insideRight );
		label.setShow( true );
	
		PersonInfoChartUtil.setChartPublicParam(label, series, chartType, showTitle, mainKey);
	}
	
}
