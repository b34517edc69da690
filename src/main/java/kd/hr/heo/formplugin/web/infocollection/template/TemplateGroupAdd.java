/*
 * Lets the user pick groups, keyed by anchor page, to add to a template in a two-grid picker
 * opened from a parent form. Candidates come from allOptionalNode in the parent view's page cache,
 * minus any whose anchorpage already appears in the parent model's entryentity rows. The add and
 * remove buttons move selected rows between the left and right grids, search rebuilds the left
 * grid, and the isallinput field sets the mandatory flag on each chosen row not locked by
 * ischangeable. Confirm returns name, ismustinput and anchorpage maps to the parent and closes the
 * form.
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
import kd.hr.heo.formplugin.web.infocollection.constant.TemplateConstant;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * 信息采集模板-分组新增
 */
public class TemplateGroupAdd extends HRDynamicFormBasePlugin implements SearchEnterListener {

	private static final String KEY_BTNCONFIRM = "btnconfirm";
	private static final String BTN_ADD = "btnadd";
	private static final String BTN_REMOVE = "btnremove";
	private static final String KEY_ENTRY_ENTITY = "allentryentity";
	private static final String KEY_SELECT_ENTRY_ENTITY = "selentryentity";
	private static final String KEY_IS_ALL_INPUT = "isallinput";
	private static final String HR_HRO_FORMPLUGIN = "hr-heo-formplugin";
	/**
	 * Maps right-grid fields to candidate keys for TemplateUtils.getEntryList: txtgroup to name
	 * and pageid to anchorpage. Group rows carry no separate id, so anchorpage serves as their
	 * identity.
	 */
	private static final Map<String, String> KEY_MAP = new HashMap<>();

	static {
		KEY_MAP.put("txtgroup", "name");
		KEY_MAP.put("pageid", "anchorpage");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// isallinput also gets a click listener, but click has no case for it; toggling it is
		// handled through propertyChanged.
		addClickListeners(KEY_BTNCONFIRM, BTN_ADD, BTN_REMOVE, KEY_IS_ALL_INPUT);
		Search search = getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		String match = searchEnterEvent.getText();
		// Each search rebuilds from all candidates again, so earlier filters do not accumulate.
		List<Map<String, String>> list = getFilterList(match);
		initLeft(list);
	}

	private List<Map<String, String>> getFilterList(String match) {
		List<Map<String, String>> list = getInitNodes();
		DynamicObjectCollection collection = getModel().getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		List<Map<String, String>> selectList = TemplateUtils.getEntryList(collection, KEY_MAP);
		// Unlike the field picker, anchorpage is passed as the identity key, since group rows
		// carry no id.
		return TemplateUtils.getFilterList(list, selectList, match, "name", "anchorpage");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The left grid is disabled for editing; its rows come from initLeft and the move methods.
		getView().setEnable(Boolean.FALSE, KEY_ENTRY_ENTITY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		List<Map<String, String>> allNodes = getInitNodes();
		initLeft(allNodes);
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

	private void initLeft(List<Map<String, String>> allNodes) {
		// Clearing first makes each call a full rebuild of the left grid.
		getModel().deleteEntryData(KEY_ENTRY_ENTITY);
		IDataModel model = getModel();
		for (Map<String, String> map : allNodes) {
			int index = model.createNewEntryRow(KEY_ENTRY_ENTITY);
			model.setValue("textfield", map.get("name"), index);
			model.setValue("anchorpage", map.get("anchorpage"), index);
		}
	}

	private List<Map<String, String>> getInitNodes() {
		// Reads both the parent's page cache and the parent's model, so this form relies on a
		// parent that has allOptionalNode cached and an entryentity entry.
		IPageCache pageCache = (IPageCache)getView().getParentView().getService(IPageCache.class);
		List<Map<String, String>> allNodes =
			TemplateUtils.getDatatFromCache(pageCache, "allOptionalNode");
		DynamicObjectCollection collection =
			getView().getParentView().getModel().getEntryEntity("entryentity");
		List<Map<String, String>> treeList = TemplateUtils.getEntryList(collection, TemplateConstant.ENTRY_MAP);
		Iterator<Map<String, String>> iterator = allNodes.iterator();
		while (iterator.hasNext()) {
			Map<String, String> map = iterator.next();
			if (map == null) {
				iterator.remove();
				continue;
			}
			String key = map.get("anchorpage");
			// A candidate is dropped when any existing tree row has the same anchorpage; null tree
			// rows are ignored.
			boolean treeFlag = treeList.stream().filter(a -> a != null)
				.anyMatch(a -> HRStringUtils.equals(key, a.get("anchorpage")));
			if (treeFlag) {
				iterator.remove();
			}
		}
		return allNodes;
	}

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
			// Left rows carry only textfield and anchorpage, so the mandatory flag is looked up
			// from the candidates by page id.
			String pageId = dynamicObject.getString("anchorpage");
			model.setValue("txtgroup", dynamicObject.getString("textfield"), index);
			model.setValue("pageid", pageId, index);
			// A group that its candidate marks mandatory is stored as mandatory and ischangeable,
			// so the select-all toggle leaves it alone.
			model.setValue("ischangeable", isMustInput(pageId), index);
			// isMustInput re-reads the cache and the parent entries on each of these two calls;
			// for the same page id both calls read the same sources.
			model.setValue("ismustinput", isMustInput(pageId), index);
		}
		// Deleting after the loop keeps the selected indices valid while rows are copied; deleting
		// row 0 first would move old row 2 to index 1.
		model.deleteEntryRows(KEY_ENTRY_ENTITY, selectRows);
	}

	/**
	 * Only name and page return to the left grid; ismustinput and ischangeable are dropped, so
	 * moving the row right again recomputes both.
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
		}
		model.deleteEntryRows(KEY_SELECT_ENTRY_ENTITY, selectRows);
	}

	/**
	 * Reports true when any candidate for this page has ismustinput equal to the string true, and
	 * false for an empty page id before any lookup. The row being moved is still a candidate here,
	 * because getInitNodes excludes only groups on the parent's tree.
	 */
	private boolean isMustInput(String pageId) {
		if (HRStringUtils.isEmpty(pageId)) {
			return false;
		}
		List<Map<String, String>> list = getInitNodes();
		return list.stream().filter(a -> pageId.equals(a.get("anchorpage"))).map(a -> a.get("ismustinput"))
			.anyMatch(a -> "true".equals(a));

	}

	private boolean canMove(String key) {
		// A null or empty selection shows a tip and returns false, which makes the calling move
		// method stop.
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
		Object object = getModel().getValue(KEY_IS_ALL_INPUT);
		DynamicObjectCollection collection = getModel().getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		int size = collection.size();
		for (int i = 0; i < size; i++) {
			// Boolean.TRUE.equals treats a null ischangeable the same as false, so such rows take
			// the isallinput value.
			boolean flag = Boolean.TRUE.equals(getModel().getValue("ischangeable", i));
			if (!flag) {
				getModel().setValue("ismustinput", object, i);
			}
		}
	}

	private void save() {
		DynamicObjectCollection collection = getModel().getEntryEntity(KEY_SELECT_ENTRY_ENTITY);
		// An empty selection keeps the form open with a tip instead of returning an empty list.
		if (collection == null || collection.isEmpty()) {
			String text = ResManager.loadKDString("请选择数据数据后保存", "TemplateGroupAdd_1", HR_HRO_FORMPLUGIN, new Object[0]);
			getView().showTipNotification(text);
			return;
		}
		List<Map<String, String>> list = collection.stream().filter(Objects::nonNull).map(a -> {
			// Each returned map carries name, ismustinput as text, and anchorpage; ischangeable is
			// not sent to the parent.
			Map<String, String> map = new HashMap<>();
			map.put("name", a.getString("txtgroup"));
			map.put("ismustinput", a.getString("ismustinput"));
			map.put("anchorpage", a.getString("pageid"));
			return map;
		}).collect(Collectors.toList());
		getView().returnDataToParent(list);
		getView().close();
	}
}
