/*
 * Lets the user pick extra optional fields for a template node in a two-grid picker opened from a
 * parent form. Candidates are read from the parent view's page cache and limited to the cached
 * anchor page, to fields whose ismustinput is the string false, and to fields not yet on the
 * current node; they fill the left grid. The add and remove buttons move selected rows between the
 * left and right grids, search rebuilds the left grid from fresh candidates, and the isallinput
 * field sets the mandatory flag on every chosen row. Confirm sends the chosen rows back to the
 * parent as maps and closes the form.
 */
package kd.hr.heo.formplugin.web.infocollection.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * 信息采集模板-字段新增
 */
public class TemplateFieldAdd extends HRDynamicFormBasePlugin implements SearchEnterListener {

	private static final String KEY_BTNCONFIRM = "btnconfirm";
	private static final String BTN_ADD = "btnadd";
	private static final String BTN_REMOVE = "btnremove";
	private static final String KEY_ENTRY_ENTITY = "allentryentity";
	private static final String KEY_SELECT_ENTRY_ENTITY = "selentryentity";
	private static final String KEY_IS_ALL_INPUT = "isallinput";
	private static final String HR_HRO_FORMPLUGIN = "hr-heo-formplugin";
	/**
	 * Maps right-grid field names to candidate map keys (txtgroup to name, pageid to anchorpage,
	 * rightid to id), so TemplateUtils.getEntryList can turn chosen rows into maps comparable with
	 * the cached candidates.
	 */
	private static final Map<String, String> KEY_FIELD_MAP = new HashMap<>();

	static {
		KEY_FIELD_MAP.put("txtgroup", "name");
		KEY_FIELD_MAP.put("pageid", "anchorpage");
		KEY_FIELD_MAP.put("rightid", "id");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// isallinput is registered as a click source, but click has no case for it; its value
		// change is handled in propertyChanged.
		addClickListeners(KEY_BTNCONFIRM, BTN_ADD, BTN_REMOVE, KEY_IS_ALL_INPUT);
		Search search = getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		String match = searchEnterEvent.getText();
		// Each search starts again from the full candidate list, so a shorter or cleared search
		// text brings back rows hidden by an earlier search.
		List<Map<String, String>> list = getFilterList(match);
		initLeft(list);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The left grid is disabled for editing; its rows are written by initLeft and the move
		// methods.
		getView().setEnable(Boolean.FALSE, KEY_ENTRY_ENTITY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Only the left grid is filled when the form is created; the right grid starts empty.
		List<Map<String, String>> allFields = getInitFields();
		initLeft(allFields);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		if (KEY_IS_ALL_INPUT.equals(key)) {
			setIsMustInput();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		switch (key) {
			case BTN_ADD:
				moveDataToRight();
				break;
			case BTN_REMOVE:
				moveDataToLeft();
				break;
			case KEY_BTNCONFIRM:
				save();
				break;
			default:
				break;
		}
	}

	/**
	 * Chosen rows are converted with KEY_FIELD_MAP and passed with the candidates and the search
	 * text to TemplateUtils.getFilterList, together with name and id as the key names it works
	 * with.
	 */
	private List<Map<String, String>> getFilterList(String match) {
		List<Map<String, String>> list = getInitFields();
		DynamicObjectCollection collection = getModel().getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		List<Map<String, String>> selectList = TemplateUtils.getEntryList(collection, KEY_FIELD_MAP);
		return TemplateUtils.getFilterList(list, selectList, match, "name", "id");
	}

	private void initLeft(List<Map<String, String>> allFields) {
		// Clearing first makes initLeft a full rebuild, so each call replaces the whole left grid.
		getModel().deleteEntryData(KEY_ENTRY_ENTITY);
		IDataModel model = getModel();
		for (Map<String, String> map : allFields) {
			int index = model.createNewEntryRow(KEY_ENTRY_ENTITY);
			model.setValue("textfield", map.get("name"), index);
			model.setValue("anchorpage", map.get("anchorpage"), index);
			// leftid carries the field id, which becomes rightid on the right and field in the map
			// returned by save.
			model.setValue("leftid", map.get("id"), index);
		}
	}

	private List<Map<String, String>> getInitFields() {
		// The candidates live in the parent view's page cache, not in this form, so this picker
		// relies on a parent that has allOptionalField, currenNodeFields and anchorpage cached.
		IPageCache pageCache = (IPageCache)getView().getParentView().getService(IPageCache.class);
		List<Map<String, String>> allFields =
			TemplateUtils.getDatatFromCache(pageCache, "allOptionalField");
		String pageid = pageCache.get("anchorpage");
		// Collecting into a new list keeps the iterator.remove calls below off the list read from
		// the cache; here, entries of other anchor pages are dropped.
		allFields =
			allFields.stream().filter(Objects::nonNull).filter(a -> HRStringUtils.equals(pageid, a.get("anchorpage")))
				.collect(Collectors.toList());
		List<Map<String, String>> currenNodeFields =
			TemplateUtils.getDatatFromCache(pageCache, "currenNodeFields");
		Iterator<Map<String, String>> iterator = allFields.iterator();
		while (iterator.hasNext()) {
			Map<String, String> map = iterator.next();
			// only optional (non-mandatory) fields not yet on the current node are kept
			if (map == null || !HRStringUtils.equals("false", map.get("ismustinput"))) {
				iterator.remove();
				continue;
			}
			String key = map.get("id");
			// A candidate is dropped when its id equals the displayfield of any field already on
			// the current node.
			boolean treeFlag =
				currenNodeFields.stream().filter(a -> a != null).anyMatch(a -> HRStringUtils.equals(key,
					a.get("displayfield")));
			if (treeFlag) {
				iterator.remove();
			}
		}
		return allFields;
	}

	/**
	 * Copies each selected left row into a new right row, renaming textfield to txtgroup,
	 * anchorpage to pageid and leftid to rightid, and sets ismustinput from isMustInput.
	 */
	private void moveDataToRight() {
		if (!canMove(KEY_ENTRY_ENTITY)) {
			return;
		}
		IDataModel model = getModel();
		int[] selectRows = ((EntryGrid)getControl(KEY_ENTRY_ENTITY)).getSelectRows();
		DynamicObjectCollection collection = model.getEntryEntity(KEY_ENTRY_ENTITY);
		for (int i : selectRows) {
			DynamicObject dynamicObject = (DynamicObject)collection.get(i);
			int index = model.createNewEntryRow(KEY_SELECT_ENTRY_ENTITY);
			String pageId = dynamicObject.getString("anchorpage");
			model.setValue("txtgroup", dynamicObject.getString("textfield"), index);
			model.setValue("pageid", pageId, index);
			model.setValue("rightid", dynamicObject.getString("leftid"), index);
			model.setValue("ismustinput", isMustInput(pageId), index);
		}
		// Rows are deleted only after all copies are made. With selected rows 0 and 2, deleting
		// row 0 first would shift old row 2 to index 1, and collection.get(2) would read the wrong
		// row or fail.
		model.deleteEntryRows(KEY_ENTRY_ENTITY, selectRows);
	}

	/**
	 * Reverse of moveDataToRight; ismustinput is not carried back, so a row moved right again gets
	 * its flag from isMustInput anew.
	 */
	private void moveDataToLeft() {
		if (!canMove(KEY_SELECT_ENTRY_ENTITY)) {
			return;
		}
		IDataModel model = getModel();
		int[] selectRows = ((EntryGrid)getControl(KEY_SELECT_ENTRY_ENTITY)).getSelectRows();
		DynamicObjectCollection collection = model.getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		for (int i : selectRows) {
			DynamicObject dynamicObject = (DynamicObject)collection.get(i);
			int index = model.createNewEntryRow(KEY_ENTRY_ENTITY);
			String pageId = dynamicObject.getString("pageid");
			model.setValue("textfield", dynamicObject.getString("txtgroup"), index);
			model.setValue("anchorpage", pageId, index);
			model.setValue("leftid", dynamicObject.getString("rightid"), index);
		}
		model.deleteEntryRows(KEY_SELECT_ENTRY_ENTITY, selectRows);
	}

	/**
	 * Re-reads the candidates and reports whether any candidate on the given page has ismustinput
	 * equal to true; an empty page id gives false without reading the cache.
	 */
	private boolean isMustInput(String pageId) {
		if (HRStringUtils.isEmpty(pageId)) {
			return false;
		}
		List<Map<String, String>> list = getInitFields();
		return list.stream().filter(a -> pageId.equals(a.get("anchorpage"))).map(a -> a.get("ismustinput"))
			.anyMatch(a -> Boolean.TRUE.toString().equals(a));
	}

	private boolean canMove(String key) {
		// A null or empty selection shows a tip and returns false, which makes the calling move
		// method stop before touching either grid.
		int[] selectRows = ((EntryGrid)getControl(key)).getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			String text =
				ResManager.loadKDString("请选择需要移动的数据", "TemplateGroupAdd_0", HR_HRO_FORMPLUGIN, new Object[0]);
			getView().showTipNotification(text);
			return false;
		}
		return true;
	}

	private void setIsMustInput() {
		// The current isallinput value is copied to every right-grid row, overwriting the flags
		// set by isMustInput; rows added later get their own flag until the value changes again.
		Object object = getModel().getValue(KEY_IS_ALL_INPUT);
		DynamicObjectCollection collection = getModel().getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		int size = collection.size();
		for (int i = 0; i < size; i++) {
			getModel().setValue("ismustinput", object, i);
		}
	}

	private void save() {
		DynamicObjectCollection collection = getModel().getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		// With no chosen rows the form stays open and only shows a tip.
		if (collection == null || collection.isEmpty()) {
			String text = ResManager.loadKDString("请选择数据数据后保存", "TemplateGroupAdd_1", HR_HRO_FORMPLUGIN, new Object[0]);
			getView().showTipNotification(text);
			return;
		}
		// Each map holds name, ismustinput, anchorpage and field; ismustinput is read with
		// getString, so the parent receives the flag as text.
		List<Map<String, String>> list = collection.stream().filter(Objects::nonNull).map(a -> {
			Map<String, String> map = new HashMap<>(4);
			map.put("name", a.getString("txtgroup"));
			map.put("ismustinput", a.getString("ismustinput"));
			map.put("anchorpage", a.getString("pageid"));
			map.put("field", a.getString("rightid"));
			return map;
		}).collect(Collectors.toList());
		getView().returnDataToParent(list);
		getView().close();
	}
}
