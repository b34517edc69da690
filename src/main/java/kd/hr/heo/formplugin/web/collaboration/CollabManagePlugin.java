/*
 * Builds the task detail page. At load it generates two clickable labels, one for processing and
 * one for transfer, as control metadata, and it embeds the chosen action's form in the
 * collabmanageson container. The initial choice comes from the sellabel custom parameter and
 * defaults to manage. Clicking a label rebuilds the label row with the new choice highlighted and
 * swaps the embedded form. The task id arrives as a String in selectedRowIds and is passed on to
 * the embedded form as a Long.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;

/**
 * 协同管理详情界面Plugin
 */
public class CollabManagePlugin extends HRDynamicFormBasePlugin {
	/**
	 * MANAGE and TRANSFER are the sellabel values. MANAGELAB and TRANSFERLAB are the keys of the
	 * generated labels, and so they are the keys that click compares against.
	 */
	public static final String MANAGE = "manage";
	public static final String TRANSFER = "transfer";
	public static final String MANAGELAB = "managelab";
	public static final String TRANSFERLAB = "transferlab";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listeners are registered for the generated label keys, even though the labels only exist
		// once loadCustomControlMetas has added them.
		addClickListeners(new String[] {MANAGELAB});
		addClickListeners(new String[] {TRANSFERLAB});
	}

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		// 加载自定义控件，使参数名为clicklabflex的控件上面摆放“处理”“转交”选项
		super.loadCustomControlMetas(e);
		// A missing sellabel means the processing label starts selected.
		String selLabel = "";
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();// 获取form参数对象
		if (formShowParameter.getCustomParam("sellabel") != null) {
			selLabel = (String) formShowParameter.getCustomParam("sellabel");
		} else {
			selLabel = MANAGE;
		}

		FlexPanelAp clickLabFlex = this.buildClickLabFlex(selLabel);
		// The map replaces the items of the clicklabflex control with the generated labels. Only
		// the items entry of the built panel is copied, so the panel settings from
		// addRowFlexPanelAp are not part of this entry.
		Map<String, Object> footPrintMap = new HashMap<>(16);
		footPrintMap.put("id", "clicklabflex");
		footPrintMap.put("items", clickLabFlex.createControl().get("items"));
		e.getItems().add(footPrintMap);// 创建需要增加的字段信息
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormView formView = (FormView) e.getSource();// 获取动态表单对象
		FormShowParameter formShowParameter = formView.getFormShowParameter();// 获得form参数对象
		// The id must arrive as a numeric String, for example "123456", because it is cast and
		// then parsed with Long.valueOf.
		Long id = Long.valueOf((String) formShowParameter.getCustomParam("selectedRowIds"));
		DynamicObject collabAsgn = SendCollabAsgnServiceHelper.getSendAsgnsByid(id);// 获取选中表单
		Label collabtypeleb = (Label) this.getControl("collabtypeleb");
		Label assignmentlab = (Label) this.getControl("assignmentlab");
		// Both labels read through the assignment reference of the task record, so the type name
		// is two references deep.
		collabtypeleb.setText(collabAsgn.getString("assignment.collabtype.name"));// 显示协同属性
		assignmentlab.setText(collabAsgn.getString("assignment.name"));// 显示协同主题
		String selLabel = "";
		String pageId = "";
		if (formShowParameter.getCustomParam("sellabel") != null) {
			selLabel = (String) formShowParameter.getCustomParam("sellabel");
		} else {
			selLabel = MANAGE;
		}

		// Picks the embedded form that matches the selected label, so the highlighted label and
		// the shown form agree on first display.
		switch (selLabel) {
			case "manage":
				pageId = "heo_collabmanage_do";
				break;
			case "transfer":
				pageId = "heo_collabmangetransfer";
				break;
			default:
				break;
		}
		FormShowParameter showParameter = new FormShowParameter();// 定义一个弹窗参数对象
		showParameter.setFormId(pageId);// 声明弹窗对应的标识
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("collabmanageson");// 命名一个放置弹窗的容器名称
		// The id is passed on as a Long, not as the String it arrived as.
		showParameter.setCustomParam("selectedRowIds", id);// 自定义数据名为selectedRowIds
		this.getView().showForm(showParameter);
	}

	@Override
	public void click(EventObject evt) {
		Control sControl = (Control) evt.getSource();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();// 获得form参数对象
		Long id = Long.valueOf((String) formShowParameter.getCustomParam("selectedRowIds"));// 获得传递过来的参数值
		FlexPanelAp clickLabFlex = null;
		String pageId = "";
		// The only other label this plugin registers is TRANSFERLAB, so any click that is not
		// MANAGELAB is treated as a transfer.
		if (sControl.getKey().equals(MANAGELAB)) {
			clickLabFlex = this.buildClickLabFlex(MANAGE);
			pageId = "heo_collabmanage_do";
		} else {
			clickLabFlex = this.buildClickLabFlex(TRANSFER);
			pageId = "heo_collabmangetransfer";
		}

		// Sending new metadata for clicklabflex redraws both labels, with the clicked one in the
		// highlight colour.
		this.getView().updateControlMetadata("clicklabflex", clickLabFlex.createControl());
		FormShowParameter showParameter = new FormShowParameter();// 定义一个弹窗参数对象
		showParameter.setFormId(pageId);// 声明弹窗对应的标识
		showParameter.setCustomParam("selectedRowIds", id);// 自定义数据名为selectedRowIds
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("collabmanageson");// 命名一个放置弹窗的容器名称
		this.getView().showForm(showParameter);
	}

	/**
	 * Builds the label row for one selection: the selected label gets #5E80EB and the other gets
	 * #BBBBBB. In both cases the transfer label gets the left margin, because it sits second in
	 * the row.
	 */
	public FlexPanelAp buildClickLabFlex(String selLabel) {
		FlexPanelAp clickLabFlex = this.addRowFlexPanelAp("clicklabflex", 1);
		LabelAp manageLabel = null;
		LabelAp transferLabel = null;
		switch (selLabel) {
			case "manage":
				manageLabel = this.addClickLabelAp(MANAGELAB, ResManager.loadKDString("处理", "CollabManagePlugin_0", "hr-heo-formplugin", new Object[0]),
						"#5E80EB", false);
				transferLabel =
						this.addClickLabelAp(TRANSFERLAB, ResManager.loadKDString("转交", "CollabManagePlugin_1", "hr-heo-formplugin", new Object[0]),
								"#BBBBBB", true);
				break;
			case "transfer":
				manageLabel = this.addClickLabelAp(MANAGELAB, ResManager.loadKDString("处理", "CollabManagePlugin_0", "hr-heo-formplugin", new Object[0]),
						"#BBBBBB", false);
				transferLabel =
						this.addClickLabelAp(TRANSFERLAB, ResManager.loadKDString("转交", "CollabManagePlugin_1", "hr-heo-formplugin", new Object[0]),
								"#5E80EB", true);
				break;
			default:
				break;

		}
		clickLabFlex.getItems().add(manageLabel);
		clickLabFlex.getItems().add(transferLabel);
		return clickLabFlex;
	}

	/**
	 * Creates a wrapping row container with a 12px font and margins of 30px on the left and 10px
	 * on top. The grow value is passed through unchanged.
	 */
	private FlexPanelAp addRowFlexPanelAp(String flexName, Integer grow) {
		FlexPanelAp flexPanelAp = new FlexPanelAp();
		flexPanelAp.setKey(flexName);
		flexPanelAp.setWrap(true);
		flexPanelAp.setDirection("row");
		flexPanelAp.setFontSize(12);
		flexPanelAp.setGrow(grow);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setLeft("30px");
		margin.setTop("10px");
		style.setMargin(margin);
		flexPanelAp.setStyle(style);
		return flexPanelAp;
	}

	/**
	 * Creates one clickable 76x28px label whose text and four borders share the given colour. For
	 * example, color #5E80EB gives the border style "1px_solid_#5E80EB".
	 */
	private LabelAp addClickLabelAp(String labelId, String labelname, String color, Boolean isMarginLeft) {
		LabelAp labelAp = new LabelAp();
		labelAp.setId(labelId);
		labelAp.setKey(labelId);
		labelAp.setName(new LocaleString(labelname));
		labelAp.setClickable(true);
		labelAp.setForeColor(color);
		labelAp.setFontSize(12);
		labelAp.setRadius("2px");
		labelAp.setWidth(new LocaleString("76px"));
		labelAp.setHeight(new LocaleString("28px"));
		labelAp.setAlignSelf("center");
		labelAp.setTextAlign("center");
		Style style = new Style();
		Padding padding = new Padding();
		padding.setTop("5px");
		Margin margin = new Margin();
		margin.setTop("5px");
		// Only the second label needs the 15px left margin, which sets it apart from the first.
		if (isMarginLeft) {
			margin.setLeft("15px");
		}
		Border border = new Border();
		String borderStyle = "1px_solid_" + color;
		border.setBottom(borderStyle);
		border.setLeft(borderStyle);
		border.setRight(borderStyle);
		border.setTop(borderStyle);
		style.setMargin(margin);
		style.setBorder(border);
		style.setPadding(padding);
		labelAp.setStyle(style);
		return labelAp;
	}
}
