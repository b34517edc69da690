/*
 * Builds a pie chart of job grade totals for a child form from a map cached by its parent page.
 * beforeBindData hides the no-data message, then initChartData reads the parent's map and passes
 * it to setChartJobgrade. That method loads job grade records through PersonInfoChartUtil and
 * hands both, with a field key, to checkChartData. A null or empty result hides the chart panel
 * and shows the message; otherwise the entries become series data with a label shown inside right.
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

public class ChartStatisChartJobGradePlugin extends HRDynamicFormBasePlugin {
	/**
	 * Entity key passed with JOB_GRADE_CACHE when loading the job grade records.
	 */
	private static final String PAGE_HBSS_JOBGRADE = "hbss_jobgrade";
	private static final String JOB_GRADE_CACHE="jobgradecache";
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Hidden first; only the empty-result branch of setChartJobgrade shows it again.
		this.getView().setVisible(Boolean.FALSE, "panelmessage");
		initChartData();
	}
	
	private void initChartData() {
		Control chartControl = this.getControl("chartap");
		if(null != chartControl) {
			String parentPageId = this.getView().getParentView().getPageId();
			HRPageCache hrPageCache = new HRPageCache(parentPageId);
			// Key is "chartjobgrade" followed by the parent page id, read from the cache scoped to
			// that same id.
			Map<String, Object> chartMap = hrPageCache.get("chartjobgrade" + parentPageId,Map.class);
			setChartJobgrade(chartControl, "chartap", true, chartMap);
		}
	}
	
	
	
	/**
	 * 构建职等图表控件方法
	 *
	 * @param chartControl 图表控件
	 * @param mainKey      主键，设置图表不同的标识
	 * @param showTitle    是否显示左上角描述
	 * @param chartMap     父页面缓存的图表数据
	 */
	private void setChartJobgrade (Control chartControl, String mainKey, boolean showTitle,Map<String, Object> chartMap ) {
		PieChart chartType = (PieChart) chartControl;
		PieSeries series = null;
		Label label = new Label();
		chartType.setName( new LocaleString(ResManager.loadKDString("职等结构\n\n", "ChartStatisChartJobGradePlugin_0", "hr-heo-formplugin", new Object[0])));
		series = chartType.createPieSeries(ResManager.loadKDString("职等结构", "ChartStatisChartJobGradePlugin_1", "hr-heo-formplugin", new Object[0]));
		//获取职等基础数据数组，动态构建不同职等显示图
	
		DynamicObject[] dynamicObjects = PersonInfoChartUtil.getDynamicObjectByCache(JOB_GRADE_CACHE, PAGE_HBSS_JOBGRADE);
		// The cached map is passed through unchecked, even when it is null.
		Map<String, Integer> chartDateMap = PersonInfoChartUtil.checkChartData(chartMap, dynamicObjects, "jobgradename");
		
		if (null == chartDateMap || chartDateMap.size() == 0 ) {
			this.getView().setVisible( Boolean.FALSE, "chartpanel" );
			// 如果没有数据显示没有数据
			this.getView().setVisible( Boolean.TRUE, "panelmessage" );
			return ;
		}
		PersonInfoChartUtil.setChartDate(series, chartDateMap);
		//设置数据标签 label 显示样式
		label.setPosition( Position.insideRight );
		label.setShow( true );
	
		PersonInfoChartUtil.setChartPublicParam(label, series, chartType, showTitle, mainKey);
	}
}
