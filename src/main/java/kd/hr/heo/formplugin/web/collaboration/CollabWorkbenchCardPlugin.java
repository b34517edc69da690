/*
 * Shows the numbers of collaboration assignments a user may see, and opens the matching list when
 * a number is clicked. The permission filters come from the workbench view two levels up, which
 * must hold an "adminorg" field. afterBindData runs one query on heo_sendcollabasgn for the total,
 * which leaves out revoked "-1" rows, and one for each of statuses "0", "1" and "2", then writes
 * the row counts into four labels. A click reruns the query for the clicked label and serializes
 * the matching ids. It then opens heo_onbrdcollinfolist in a new main tab. That list receives the
 * ids, the status values to filter by, and the selected admin orgs.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

public class CollabWorkbenchCardPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(CollabWorkbenchCardPlugin.class);

	/**
	 * Each label key serves both as a click target and as the display for one count.
	 */
	public static final String TOTALASGNLBL = "totalasgnlbl";
	public static final String FORACCEPTLBL = "foracceptlbl";
	public static final String PROCESSINGLBL = "processinglbl";
	public static final String FINISHLBL = "finishlbl";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(TOTALASGNLBL, FORACCEPTLBL, PROCESSINGLBL, FINISHLBL);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = ((Control) evt.getSource());
		String clkKey = control.getKey();
		// The list parameter is built before the switch. A key no case handles still opens the
		// list, with a null sendfid and an empty status list.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("heo_onbrdcollinfolist");
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Stays null unless a case runs or serialization succeeds.
		long[] sendFids = null;
		String sendFid = null;
		List<Object> paramList = new ArrayList<Object>();
		try {
			switch (clkKey) {
			case TOTALASGNLBL:
				// All assignments except revoked ("-1") ones. Their ids go to sendfid, while the
				// list's status values are limited to 1, 0 and 2.
				DynamicObject[] totalDy=getAsgnDyObjCount(getOrgPerm());
				sendFids = Arrays.asList(totalDy).stream().mapToLong(x -> x.getLong("id")).toArray();
				sendFid = HRJSONUtils.toString(sendFids);
				paramList.add("1");
			    paramList.add("0");
			    paramList.add("2");
				break;
			case FORACCEPTLBL:
				DynamicObject[] acceptDy=getAsgnDyObj(getOrgPerm(),"0");
				// The ids of the "0" (awaiting acceptance) rows are serialized to a JSON string
				// for the list's sendfid parameter.
				sendFids = Arrays.asList(acceptDy).stream().mapToLong(x -> x.getLong("id")).toArray();
				 sendFid = HRJSONUtils.toString(sendFids);
				paramList.add("0");
				break;
			case PROCESSINGLBL:
				DynamicObject[] proDy=getAsgnDyObj(getOrgPerm(),"1");
				sendFids = Arrays.asList(proDy).stream().mapToLong(x -> x.getLong("id")).toArray();
				 sendFid = HRJSONUtils.toString(sendFids);
				paramList.add("1");
				break;
			case FINISHLBL:
				DynamicObject[] finishDy=getAsgnDyObj(getOrgPerm(),"2");
				sendFids = Arrays.asList(finishDy).stream().mapToLong(x -> x.getLong("id")).toArray();
				 sendFid = HRJSONUtils.toString(sendFids);
				paramList.add("2");
				break;
			default:
				break;
			}
		} catch (IOException e) {
			logger.error(e);
		}
		Map<String, Object> filterMap = new HashMap<>(64);
		List<String> adminOrgList = new ArrayList<>();
		// The same grandparent view that getOrgPerm uses to build its filters.
		IFormView parentView = this.getView().getParentView().getParentView();
		DynamicObjectCollection adminOrgColl=(DynamicObjectCollection) parentView.getModel().getValue("adminorg");
		// When no admin org is selected, adminOrgList stays empty but is still put into the filter
		// map.
		if(null!=adminOrgColl&&!adminOrgColl.isEmpty()) {
			WorkTableUtil.getAdminiOrg(parentView).stream().forEach(x -> adminOrgList.add(String.valueOf(x)));
		}
        filterMap.put("heo_onbrdbill.aadminorg.name", adminOrgList);
		showParameter.setCustomParam("list", filterMap);
		showParameter.setCustomParam("sendfid", sendFid);
		// params_key names the field and params_value lists the allowed values. For the total
		// these are "1", "0" and "2".
		showParameter.setCustomParam("params_value",paramList );
	    showParameter.setCustomParam("params_key","assignmentstatus" );
		this.getView().showForm(showParameter);
	}

	/**
	 * 将数据放入卡片
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Computed once and shared by the four queries. Each query copies the list before adding
		// its own status filter.
		List<QFilter> orgPermList = getOrgPerm();
		DynamicObject[] dy=getAsgnDyObjCount(orgPermList);
		// The total leaves out only "-1", so it equals the sum of the other three labels only when
		// no other status value is stored.
		long count=dy.length;
		long forAcceptionCount=getAsgnDyObj(orgPermList, "0").length;
		long processingCount=getAsgnDyObj(orgPermList, "1").length;
		long finishCount=getAsgnDyObj(orgPermList, "2").length;
		setLabelValue(count,forAcceptionCount,processingCount,finishCount);
	}
	/**
	 * 根据协助行政组织数据权限过滤（根据人事业务数据权限）
	 * @return
	 */
	private List<QFilter> getOrgPerm() {
		// Passes the assignment's onboarding org path and onboarding admin-org path for building
		// the workbench permission filters.
		List<QFilter> qfList = WorkTableUtil.getWorktableCondition(this.getView().getParentView().getParentView(), "onbrd.org", "onbrd.aadminorg");
		return qfList;
	}

	/**
	 * 文本控件赋值 赋计数值
	 *
	 * @param count
	 *            总计数值
	 * @param forAcceptionCount
	 *            待接收计数值
	 * @param processingCount
	 *            处理中计数值
	 * @param finishCount
	 *            已完成计数值
	 */
	private void setLabelValue(long count,long forAcceptionCount,long processingCount,long finishCount) {
		// Each key must name a Label control on this card, or the cast fails.
		Label label = null;
		label = (Label) this.getControl(TOTALASGNLBL);
		label.setText(count + "");

		label = (Label) this.getControl(FORACCEPTLBL);
		label.setText(forAcceptionCount + "");

		label = (Label) this.getControl(PROCESSINGLBL);
		label.setText(processingCount + "");

		label = (Label) this.getControl(FINISHLBL);
		label.setText(finishCount + "");
	}
	/**
	 * 根据筛选条件和权限，从协助申请分录中获得对应数据
	 *
	 *
	 * @return
	 */
	private DynamicObject[] getAsgnDyObjCount(List<QFilter> qfList) {
		// Copied so that the caller's list, reused across several calls, never collects extra
		// status filters.
		List<QFilter> qFilterList = new ArrayList<>(qfList);
		QFilter filter=new QFilter("assignmentstatus", "!=", "-1");
		qFilterList.add(filter);
		String selectProperties = "id,assignmentstatus";
		DynamicObject[] dy = HRBaseDaoFactory.getInstance("heo_sendcollabasgn").query(selectProperties,
				qFilterList.parallelStream().toArray(QFilter[]::new));
		return dy;
	}
	/**
	 * 根据筛选条件和权限，从协助申请分录中获得对应数据
	 *
	 * @return
	 */
	private DynamicObject[] getAsgnDyObj(List<QFilter> qfList, String status) {
		// The status parameter is matched exactly, for example "0" for the awaiting-acceptance
		// label. Only ids are selected, because callers use just the length or the ids.
		List<QFilter> qFilterList = new ArrayList<>(qfList);
		QFilter filter=new QFilter("assignmentstatus", "=", status);
		qFilterList.add(filter);
		String selectProperties = "id";
		DynamicObject[] dy = HRBaseDaoFactory.getInstance("heo_sendcollabasgn").query(selectProperties,
				qFilterList.parallelStream().toArray(QFilter[]::new));
		return dy;
	}
}
