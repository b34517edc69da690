/*
 * Drives the selection panel of an onboarding-bill F7 list. Each row click rebuilds a custom tab
 * control with one item (key, name, photo URL) per selected row, using one batch lookup for the
 * names and photos. A removeItem event from that control removes the matching item and deselects
 * that row in the list. Both handlers talk to the control only through setData maps holding key,
 * methodname and args, and both return early when the view has no "customcontrolap" control.
 */
package kd.hr.heo.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * 入职办理单F7扩展
 *
 */
public class OnBrdBillF7Plugin extends AbstractListPlugin {

	/** 头像 */
	private static final String FIELD_PHOTO = "headsculpture";
	/** 姓名 */
	private static final String FIELD_PERSONNAME = "personname";

	@Override
	public void customEvent(CustomEventArgs e) {
		//获取自定义控件--自定义一个页签控件
		CustomControl cusCtl = (CustomControl) this.getView().getControl("customcontrolap");
		BillList f7List = (BillList) this.getView().getControl("billlistap");
		if (cusCtl == null) {
			return;
		}
		String eventName = e.getEventName();
		// The event argument arrives as a JSON-style array; stripping the brackets and quotes
		// turns ["123"] into 123, a bare key that can be compared with row primary keys.
		String pk = e.getEventArgs();
		pk = pk.replace("[\"", "");
		pk = pk.replace("\"]", "");

		if(eventName == null){
			return;
		}

		//获取自定义控件参数
		Map<String,Object> map = new HashMap<String,Object>();
		//自定义控件标识
		map.put("key", "customcontrolap");
		//自定义控件调用的方法
		map.put("methodname", eventName);
		//自定义控件调用方法的参数
		List list = new ArrayList<String>();
		// Only removeItem passes the key on to the control; any other event name is forwarded with
		// an empty argument list.
		if("removeItem".equals(eventName)){
			list.add(pk);
		}

		map.put("args", list);

		cusCtl.setData(map);

		//全部清空列表行
		ListView listView = (ListView) e.getSource();
		ListSelectedRowCollection listRows = listView.getSelectedRows();
		// The selection is cleared first and then rebuilt, so the removed row drops out simply by
		// not being selected again.
		listView.clearSelection();

		// With no key or no earlier selection there is nothing to reselect, and the list stays
		// cleared.
		if("[]".equals(pk)||"".equals(pk)||listRows == null||listRows.size() <1){
			return;
		}
		//重新勾选除被移除项之外的行
		int[] keys = new int[listRows.size()];
		// The array is sized for every selected row, and i counts the rows kept; e.g. three
		// selected rows with one matching the removed key give i = 2, so copyOf passes two row
		// keys.
		int i = 0;
		for (ListSelectedRow row : listRows) {
			int rowkey = row.getRowKey();
			String rowPk = row.getPrimaryKeyValue().toString();
			if(!pk.equals(rowPk)) {
				keys[i] = rowkey;
				i++;
			}
		}
		f7List.selectRows(Arrays.copyOf(keys, i));

	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		//获取自定义控件
		CustomControl cusCtl = (CustomControl) this.getView().getControl("customcontrolap");

		if (cusCtl == null) {
			return;
		}
		//单据列表
		BillList billlist = (BillList) evt.getSource();
		if(billlist == null) {
			return;
		}
		//获取勾选的单据数据
		ListSelectedRowCollection listRow = billlist.getSelectedRows();
		int size = listRow.size();
		Object[] pks = new Object[size];
		//页签的员工信息
		for(int i=0; i< size; i++) {
			ListSelectedRow row = listRow.get(i);
			// Keys are collected as Long so that one call in getOnderInfo can fetch all selected
			// bills.
			pks[i] = Long.valueOf(row.getPrimaryKeyValue().toString());
		}
		Map<Long, Object> selectDataMap = new HashMap<>();
		// The lookup is skipped when nothing is selected; the control then receives an empty items
		// list.
		if(size > 0) {
			selectDataMap = this.getOnderInfo(pks);
		}

		List<Map<String,Object>> items = new ArrayList<>(size);

		for(int i=0; i< size; i++){
			String photo = "/images/pc/emotion/default_person_82_82.png";
			ListSelectedRow row = listRow.get(i);
			String personName = "";
			Map extendMap = (Map) selectDataMap.get(row.getPrimaryKeyValue());
			if(extendMap != null) {
				// String.valueOf turns a missing value into the text "null", which the check below
				// treats like an empty path and replaces with the default picture.
				photo = String.valueOf(extendMap.get(FIELD_PHOTO));
				personName = String.valueOf(extendMap.get(FIELD_PERSONNAME));
			}
			if(HRStringUtils.isEmpty(photo) || "null".equals(photo)) {
				photo = "/images/pc/emotion/default_person_82_82.png";
			}
			// Both the stored path and the default path go through the helper to become the full
			// URL sent to the control.
			photo = HRImageUrlUtil.getImageFullUrl(photo);
			Map<String,Object> returnData = new HashMap<String,Object>();
			//主键
			returnData.put("value",row.getPrimaryKeyValue().toString());
			//值
			returnData.put("text",personName);
			returnData.put("path",photo);
			items.add(returnData);
		}
		Map<String,Object> itemsMap = new HashMap<String,Object>();
		itemsMap.put("items",items);

		List<Map<String,Object>> argsList = new ArrayList<Map<String,Object>>();
		argsList.add(itemsMap);

		Map<String,Object> dataMap = new HashMap<String,Object>();
		//自定义控件标识
		dataMap.put("key", "customcontrolap");
		//自定义控件调用的方法
		dataMap.put("methodname", "addItems");
		//自定义控件调用方法的参数
		dataMap.put("args", argsList);

		cusCtl.setData(dataMap);
	}

	/**
	 * 获取入职办理单信息
	 * @param pks
	 * @return
	 */
	private Map<Long, Object> getOnderInfo(Object[] pks){
		// Maps each returned bill id to its picture path and name under the plugin's own keys, so
		// listRowClick reads them without knowing the entity field names.
		DynamicObject[] dys = PreEnrollServiceHelper.getPreEenrollInfo(pks);
		Map<Long, Object> extendDataMap = new HashMap<>(dys.length);
		for(DynamicObject dy : dys) {
			Map<String, Object> dataMap = new HashMap<>();
			dataMap.put(FIELD_PHOTO, dy.getString("picturefield"));
			dataMap.put(FIELD_PERSONNAME, dy.getString("name"));
			extendDataMap.put(dy.getLong("id"), dataMap);
		}
		return extendDataMap;
	}


}
