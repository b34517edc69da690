/*
 * Builds a detail page for one onboarding record, whose id arrives as the "selectedRowIds" custom
 * parameter, with one card per assignment listing its current collaborators, and handles clicks on
 * its labels and images. loadCustomControlMetas and beforeBindData each load the cards through
 * getCardData: the first puts card panels into "myfieldcontainer", the second blanks "advicelabel"
 * when there are none. click sends the two fixed keys to clkAdvice and clkPlusCollab, and sends
 * keys made of a prefix plus a send id to reassignment, opinion viewing or a floating person card.
 * Reassignment takes two steps that share the page cache entry "selectedFid": openUser writes it
 * and opens a user picker, and closedCallBack later passes the pick to reassignOp, which reads it
 * back. Adding collaboration may pass through a confirm form, and closing that form opens
 * "heo_sendcollab".
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.collab.dataservice.SenCollabSelPersServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabPersonServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.view.OnBrdCollabView;
import kd.hr.heo.common.util.PermissionUtil;

/**
 * @ Description   协作执行导航-详情页
 */

public class OnBrdCollabDetailInfoPlugin extends HRDataBaseEdit {

	private final static Log logger = LogFactory.getLog(OnBrdCollabDetailInfoPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the two fixed keys are registered here; keys built at runtime get their click
		// listener in onGetControl.
		this.addClickListeners("advicelabel");
		this.addClickListeners("pluscollablabel");

	}

	/*
	 * 无实质作用; 防止getControl为null引发的form渲染失败
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		// Matching uses contains, so any key with "label" anywhere, such as "reasignlabel1001",
		// gets a new Label wired to this plugin's click handler. A key holding both words becomes
		// a label because that branch is checked first.
		if (e.getKey().contains("label")) {
			Label label = new Label();
			label.setKey(e.getKey());
			label.setView(this.getView());
			label.addClickListener(this);
			e.setControl(label);
		} else if (e.getKey().contains("image")) {
			Image image = new Image();
			image.setKey(e.getKey());
			image.setView(this.getView());
			image.addClickListener(this);
			e.setControl(image);
		}
	}

	/*
	 * 加载自定义视图: 首先获取card数据; 逐个进行处理;
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);

		// 获取选中入职id
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		// The parameter is read as one id string, and Long.parseLong throws if it is absent or not
		// a plain number.
		String enrollId = (String) formShowParameter.getCustomParam("selectedRowIds");
		long enrollFid = Long.parseLong(enrollId);

		// 根据选中入职信息获取card数据; 数据量少, 现场取数
		Map<String, List<DynamicObject>> map = getCardData(enrollFid);

		// 构建新视图
		OnBrdCollabView collabView = new OnBrdCollabView();
		FlexPanelAp mainPanel = collabView.mainPanel();

		Lang lang = RequestContext.get().getLang();

		// Iteration follows the LinkedHashMap order built in getCardData, so the cards appear
		// sorted by assignment number.
		for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {

			String key = entry.getKey();
			List<DynamicObject> objects = entry.getValue();
			FlexPanelAp cardPanel = collabView.cardPanel(key, objects, lang);
			mainPanel.getItems().add(cardPanel);
		}

		// 加入协作模型
		Map<String, Object> collabTypeMap = new HashMap<String, Object>();
		collabTypeMap.put("id", "myfieldcontainer");
		// Only the "items" list of the built panel is taken, so the card controls go into the
		// existing container "myfieldcontainer" instead of adding the panel itself as a new
		// control.
		collabTypeMap.put("items", mainPanel.createControl().get("items"));

		e.getItems().add(collabTypeMap);

	}

	/*
	 * 页面渲染之前; 若map为空, 则修改advicelabel为默认形式
	 */
	@Override
	public void beforeBindData(EventObject e) {

		super.beforeBindData(e);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String enrollId = (String) formShowParameter.getCustomParam("selectedRowIds");
		long enrollFid = Long.parseLong(enrollId);

		// The card data is queried again here. An empty result means no cards were built, so the
		// advice label text is cleared.
		Map<String, List<DynamicObject>> map = getCardData(enrollFid);
		if (map.size() <= 0) {
			Label label = (Label) this.getView().getControl("advicelabel");
			label.setText("");
		}

	}

	@Override
	public void click(EventObject evt) {

		Control ctrl = (Control) evt.getSource();
		String clkKey = ctrl.getKey();

		switch (clkKey) {
		case "advicelabel":
			clkAdvice();
			break;

		case "pluscollablabel":
			clkPlusCollab();
			break;
		default:
			break;
		}

		// Runs after every click, including the two fixed keys, which contain none of the dynamic
		// prefixes and so match no branch.
		this.triggerDynamicControl(clkKey);

	}

	/**
	 * 点击动态生成的控件
	 */

	private void triggerDynamicControl(String clkKey) {

		// A dynamic key is a prefix followed by the send id, so splitting on the prefix leaves the
		// id at index 1; for example, "reasignlabel1001" splits into "" and "1001".
		if (clkKey.contains("reasignlabel")) {
			
			// The permission check comes before the picker opens, so a user without reassign
			// rights never gets to change the handler.
			if (!PermissionUtil.hasReassignPermission()) {
				this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
				return;
			}

			String[] parts = clkKey.split("reasignlabel");
			String sendFid = parts[1];
			openUser(sendFid);

		} else if (clkKey.contains("clocklabel")) {
			String[] parts = clkKey.split("clocklabel");
			String clockFid = parts[1];
		} else if (clkKey.contains("thoughtlabel")) {
			// 协作意见
			String[] parts = clkKey.split("thoughtlabel");
			String sendFid = parts[1];
			this.viewCollabAdice(sendFid);
		} else if (clkKey.contains("personimage")) {
			// 个人信息
			String[] parts = clkKey.split("personimage");
			// The picture's key holds the task id (see reassignOp); the card is of its current handler.
			String personFid = SenCollabSelPersServiceHelper.getLastManBySendIdCrnt(Long.parseLong(parts[1]))[0].getString("person.id");
			this.personInfoCard(clkKey, personFid);
		}

	}

	/**
	 * 个人信息卡片
	 */

	private void personInfoCard(String imgKey, String personFid) {

		// hers_personmsgcard
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hers_personmsgcard");
		showParameter.setCustomParam("personid", personFid);
		// The target key anchors the floating card to the clicked image, and the card opens to its
		// left.
		showParameter.getOpenStyle().setTargetKey(imgKey);
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.LeftCenter);

		this.getView().showForm(showParameter);

	}

	/**
	 * Uses only the first selected row, since openUser turns multi-select off. Marks every current
	 * collaborator row of the send as not current and saves the chosen user one step later. It
	 * then refreshes that card's name label and picture in place instead of rebuilding the page.
	 */
	private void reassignOp(ListSelectedRowCollection returnData) {

		// 获取所选人员 personFid
		ListSelectedRow listSelectedRow = returnData.get(0);
		long personFid = (Long) listSelectedRow.getPrimaryKeyValue();

		// 获取当前发送id
		PageCache pageCache = new PageCache(this.getView().getPageId());
		// openUser wrote this entry before the picker opened, and it ties the picker's result to
		// the card that was clicked.
		String sendFid = pageCache.get("selectedFid");
		long sendId = Long.parseLong(sendFid);

		// 获取最后一条协作人信息
		DynamicObject[] objects = SenCollabSelPersServiceHelper.getLastManBySendIdCrnt(sendId);

		// 改变当前人是否为最后一个协作人 - 否
		for (int i = 0; i < objects.length; i++) {
			// Clearing the flag on every current row leaves the newly saved row as the only
			// current one for this send.
			objects[i].set("iscurrent", "0");
			HRBaseDaoFactory.getInstance("heo_sencollabselpers").updateOne(objects[i]);
		}

		// 保存当前协作人信息
		Set<String> personIdSet = new HashSet<>();
		personIdSet.add(personFid + "");
		// The next step number comes from the first current row: a row at step 2 makes the new
		// person step 3.
		SendCollabPersonServiceHelper.saveSendCollabPerson(personIdSet, sendId, objects[0].getInt("step") + 1, "0", "", "");

		// 翻译当前协作人信息
		QFilter tempFilter = new QFilter("id", "=", personFid);
		QFilter[] qFilter = { tempFilter };
		
		final String selectProperties = "name,picturefield";
		DynamicObject dynamicObject = HRBaseDaoFactory.getInstance("bos_user").queryOne(selectProperties, qFilter);
		
		ImageAp imageAp = new ImageAp();
		// Keys are a prefix plus the send id, the same pattern triggerDynamicControl splits, so
		// the replaced picture still opens the person card of the new handler.
		imageAp.setKey("personimage" + sendFid);
		imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(dynamicObject.getString("picturefield")));

		LabelAp labelAp = new LabelAp();
		labelAp.setKey("xiaowolabel" + sendFid);
		labelAp.setName(new LocaleString(dynamicObject.getString("name")));

		this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
		this.getView().updateControlMetadata(imageAp.getKey(), imageAp.createControl());
	}

	/*
	 * 打开用户树列表
	 */
	private void openUser(String sendFid) {

		PageCache pageCache = new PageCache(this.getView().getPageId());
		pageCache.put("selectedFid", sendFid);

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("bos_user");
		showParameter.setFormId("bos_usertreelistf7");// 树列表
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setLookUp(true);
		showParameter.setShowTitle(false);
		// The action id "reassign" is what closedCallBack matches before it calls reassignOp.
		showParameter.setCloseCallBack(new CloseCallBack(this, "reassign"));
		showParameter.setMultiSelect(false);
		this.getView().showForm(showParameter);

	}

	/*
	 * 查看协作意见: 只能查看最后一条数据
	 */
	private void viewCollabAdice(String sendFid) {

		long sendId = Long.parseLong(sendFid);
		DynamicObject[] objects = SenCollabSelPersServiceHelper.getLastManBySendIdCrnt(sendId);

		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("heo_enrollpersdetailinfo");
		parameter.setFormId("bos_list");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Only the id of the first current collaborator row is passed as "showme", so the opinion
		// list opens for that one row.
		parameter.setCustomParam("showme", objects[0].getString("id"));
		this.getView().showForm(parameter);
	}

	/*
	 * 点击意见实现跳转, 展示全部人员的意见
	 */
	private void clkAdvice() {

		// 构造参数
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("heo_enrollpersdetailinfo");
		showParameter.setFormId("bos_list");
		// Here "showme" is null and the onboarding id goes in "id", so the list covers the
		// opinions of all people instead of a single row as in viewCollabAdice.
		showParameter.setCustomParam("showme", null);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		String enrollId = (String) formShowParameter.getCustomParam("selectedRowIds");

		showParameter.setCustomParam("id", enrollId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(showParameter);

	}

	/**
	 * Loads all current collaborator rows and keeps those whose assignment belongs to this
	 * onboarding record. Groups them by assignment id and sorts the groups by the assignment
	 * number of each group's first row. A LinkedHashMap then keeps that order for the callers. A
	 * null query result gives an empty map.
	 */
	private Map<String, List<DynamicObject>> getCardData(long enrollFid) {

		DynamicObject[] objects = SenCollabSelPersServiceHelper.getAllDataByIsCurrent();
		if (objects == null) {
			return new LinkedHashMap<>();
		}

		// Ids are compared as strings, so the long is turned into a string once here, outside the
		// filter.
		String enrollId = enrollFid + "";

		Map<String, List<DynamicObject>> map = Arrays.asList(objects).stream()
				.filter(x -> enrollId.equals(x.getString("selassignment.onbrd.id")))
				.collect(Collectors.groupingBy(x -> x.getString("selassignment.id")));

		// 排序
		List<Map.Entry<String, List<DynamicObject>>> list = new ArrayList<Map.Entry<String, List<DynamicObject>>>(map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, List<DynamicObject>>>() {
			@Override
			public int compare(Map.Entry<String, List<DynamicObject>> o1, Map.Entry<String, List<DynamicObject>> o2) {
				// groupingBy never makes an empty group, so get(0) always has a row to read the
				// number from.
				return o1.getValue().get(0).getString("selassignment.assignment.number")
						.compareTo(o2.getValue().get(0).getString("selassignment.assignment.number"));
			}
		});

		// A capacity of twice the entry count keeps the map below its load factor, so no rehash
		// happens while it is filled.
		Map<String, List<DynamicObject>> dataMap = new LinkedHashMap<String, List<DynamicObject>>(list.size() * 2);
		for (Map.Entry<String, List<DynamicObject>> t : list) {
			dataMap.put(t.getKey(), t.getValue());
		}

		return dataMap;
	}

	@SuppressWarnings("unchecked")
	private void clkPlusCollab() {

		if(!PermissionUtil.hasCollabAddPermission()) {
			this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
			return;
		}
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String enrollFid = (String) formShowParameter.getCustomParam("selectedRowIds");

		// 加入入职流程过期校验
		DynamicObject infoObject = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(enrollFid));

		// Status "-1" blocks sending, as the message says the onboarding process is over. Status
		// "2" adds a check that the person is still in service as of now, and every other status
		// goes straight on.
		switch (infoObject.getString("enrollstatus")) {
		case "-1":
			// 已选人员入职流程已结束，不可发送协作
			this.getView().getParentView()
					.showErrorNotification(ResManager.loadKDString("已选人员入职流程已结束，不可发送协作！", "OnBrdCollabDetailInfoPlugin_0", "hr-heo-formplugin", new Object[0]));
			// The error is raised on the parent view, so the form action is pushed there for the
			// notification to show.
			this.getView().sendFormAction(this.getView().getParentView());

			return;
		default:
			List<Long> personList = new ArrayList<>();
			if (infoObject.getString("enrollstatus").equals("2")) {
				try {

					personList.add(infoObject.getLong("aperson"));
					// The service returns a map from person id to a flag; a false flag for the
					// person stops the flow with an error.
					Map<Long, Boolean> personMap = (Map<Long, Boolean>) HRMServiceHelper.invokeBizService("hr", "hers",
							"IHERSService", "batchValidatePerInService", new Object[] { personList, new Date() });
					for (Map.Entry<Long, Boolean> entry : personMap.entrySet()) {
						if (!entry.getValue()) {
							// 当前人员已离职，不可发送协作
							this.getView().getParentView().showErrorNotification(ResManager.loadKDString("当前人员已离职，不可发送协作！",
									"OnBrdCollabDetailInfoPlugin_1", "hr-heo-formplugin", new Object[0]));
							this.getView().sendFormAction(this.getView().getParentView());

							return;
						}
					}

				} catch (Exception e1) {
					// If the check throws, the error is only logged and the flow goes on to open a
					// send form.
					logger.error(e1.getMessage());
				}
			}

		}

		Object[] objects = new Object[] { Long.valueOf(enrollFid) };
		DynamicObject[] dynamicObjects = SendCollabAsgnServiceHelper.getSendAsgns(objects);
		String page = "";

		FormShowParameter showParameter = new FormShowParameter();
		// If sends already exist for this onboarding record, a modal confirm form opens; otherwise
		// the send form opens directly in a new tab.
		if (dynamicObjects.length > 0) {
			page = "heo_sendcollabaffirm";
			// 发送协作单据
			// 窗口显示
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
		} else {
			page = "heo_sendcollab";
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		}
		showParameter.setFormId(page);
		try {
			Object[] pks = new Object[]{enrollFid};
			// The id is wrapped in an array and serialised as JSON, unlike the plain string this
			// page itself receives.
			showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(pks));
			showParameter.setCustomParam("addCollabdetail", HRJSONUtils.toString("addCollabdetail"));
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		// The form id also serves as the callback action id, so closedCallBack can tell which of
		// the two forms closed.
		showParameter.setCloseCallBack(new CloseCallBack(this, page));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (StringUtils.equals(e.getActionId(), "heo_sendcollabaffirm")) {

			// 返回处理
			Object[] returnData = (Object[]) (Object[]) e.getReturnData();
			// A null return means the confirm form closed without data, and then no send form
			// opens.
			if (returnData != null) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("heo_sendcollab");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				try {
					// The "addCollabdetail" flag is set only when at most one id comes back, for
					// example a single onboarding id.
					if(returnData.length <= 1) {
						showParameter.setCustomParam("addCollabdetail", HRJSONUtils.toString("addCollabdetail"));
					}
					showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(returnData));
				} catch (IOException e1) {
					logger.error(e1.getMessage());
				}
				showParameter.setCloseCallBack(new CloseCallBack(this, "heo_sendcollab"));

				this.getView().showForm(showParameter);

			}
		}
		// This is a separate check rather than an else branch, so each action id is tested on its
		// own on every close.
		if ("reassign".equals(e.getActionId())) {
			// 获取选中的人员信息
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
			if (returnData != null) {
				this.reassignOp(returnData);
			}
		}
	}

}
