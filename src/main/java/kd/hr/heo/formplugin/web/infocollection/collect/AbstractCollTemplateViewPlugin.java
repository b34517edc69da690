/*
 * Renders one page of an information-collection template as a live form, then loads and saves that
 * page's values against the entity named by the page's "basepage". The page and field descriptions
 * come from the page cache. loadMetas turns them into a flex panel, which loadCustomControlMetas
 * sends as metadata and afterCreateNewData adds at runtime before initVaule fills the values.
 * getEntityType registers the matching dynamic properties on a cloned entity type, and
 * onGetControl builds an edit control for each field from the cached "fieldProp" type groups. A
 * successful "do_save" runs a required-field check and then inserts or updates one record in
 * afterDoOperation.
 */
package kd.hr.heo.formplugin.web.infocollection.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AdminDivisionEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.view.colltemplate.FieldContainerView;
import kd.hr.heo.formplugin.web.infocollection.utils.DynamicPanelUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateEditUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * The plugin registers itself as the F7 listener on the base-data controls it creates, so
 * afterF7Select receives their selections. The protected hooks getHiddenFieldList, getFkCode and
 * getQueryFilter let subclasses add hidden fields, change the person column and change the record
 * lookup.
 */
public class AbstractCollTemplateViewPlugin extends AbstractFormPlugin implements AfterF7SelectListener {
	
	/**
	 * loadMetas uses this single instance to turn page and field maps into a flex panel layout.
	 */
	private FieldContainerView fieldContainerView = new FieldContainerView();
	/**
	 * Key of the container that receives the generated controls; both loadCustomControlMetas and
	 * afterCreateNewData target it, so the form must contain a control with this key.
	 */
	private static final String KEY_CONTAIN_FLEX ="containerflex";
	/**
	 * Saving in afterDoOperation runs only after a successful operation with this key.
	 */
	private static final String KEY_BTN_SAVE = "do_save";

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// The cast relies on the event source being the form show parameter.
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		FlexPanelAp flexPanel = loadMetas(showParameter);
		// Null means the current form matches no template page, so no custom metadata is added.
		if (flexPanel == null) {
			return;
		}
		// Only the panel's items are sent, under the existing container's key, instead of a new
		// control.
		Map<String, Object> leftMap = new HashMap<>(2);
		leftMap.put("id", KEY_CONTAIN_FLEX);
		leftMap.put("items", flexPanel.createControl().get("items"));
		e.getItems().add(leftMap);
	}
	
	/**
	 * The default adds no hidden fields; subclasses can return entries built with packHiddeMap,
	 * which loadMetas and getCurrentPageFields append to the field list.
	 */
	protected List<Map<String, String>> getHiddenFieldList(Map<String, String> pageMap) {// 序化页面 生成隐藏字段
		return new ArrayList<>();
	}
	
	/**
	 * Builds a field map with the keys the cached field maps use, plus "hidden" set to "true"; for
	 * example ("n1", "person", "Person") gives nodeid n1, field person, alias Person, hidden true.
	 */
	protected Map<String, String> packHiddeMap(String nodeId, String field, String alias) {
		Map<String, String> map = new HashMap<>(3);
		map.put("nodeid", nodeId);
		map.put("alias", alias);
		map.put("hidden", Boolean.TRUE.toString());
		map.put("field", field);
		return map;
	}
	
	protected FlexPanelAp loadMetas(FormShowParameter showParameter) {// 根据页面生成动态字段并填入 预览画面用
		// The parent page id from the custom params is passed, together with the template id, to
		// initCollectInfo, which returns the page list and the field list.
		String parenPageId = (String) showParameter.getCustomParams().get("parentPageId");
		String formId = showParameter.getFormId();
		Long tempLateId =InfoCollectionUtils.getTempLateId(showParameter);
		Map<String, List<Map<String, String>>> map = TemplatePreviewUtils.initCollectInfo(null, tempLateId,parenPageId);
		List<Map<String, String>> pageList = map.get("pageCache");
		List<Map<String, String>> fieldList = map.get("fieldCache");
		// This is the page entry that matches this form's id, or an empty map when none matches.
		Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(pageList, formId);
		if (pageMap.isEmpty()) {
			return null;
		}
		// Hidden fields join the template fields, so the layout includes them.
		fieldList.addAll(this.getHiddenFieldList(pageMap));
		String nodeId = pageMap.get("nodeid");
		// Keeps only direct child pages, whose parentid equals this page's nodeid; for page "A",
		// pages with parentid "A" are kept but their own children are not.
		List<Map<String, String>> subPageList = pageList.stream().filter(Objects::nonNull)
				.filter(a -> HRStringUtils.equals(nodeId, a.get("parentid"))).collect(Collectors.toList());
		return fieldContainerView.redrawAdconAp(pageMap, fieldList, subPageList);
	}

	/**
	 * The original type is cloned so that dynamic properties are registered on a copy, which is
	 * then handed back as the new entity type.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A clone failure is wrapped in a KDException whose error code uses this class name.
			throw new KDException(exp, new ErrorCode("AbstractCollTemplateViewPlugin", exp.getMessage()),new Object[0]);
		}
		List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
		List<Map<String, String>> fieldList = TemplateUtils.getDatatFromCache(pageCache, "fieldCache");
		Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(pageList,
				this.getView().getFormShowParameter().getFormId());
		// Narrows the fields to the current page, its direct child pages and the hidden fields
		// before the properties are registered.
		fieldList = this.getCurrentPageFields(pageList, fieldList, pageMap);
		DynamicPanelUtils.registDynamicProps(newMainType, pageMap, fieldList, this.getPageCache());
		e.setNewEntityType(newMainType);
	}

	/**
	 * The first selected key is written straight to the field's "_id" property through
	 * setValueFast when that property exists; otherwise the whole key array goes through the
	 * model's setValue.
	 */
	public void afterF7Select(AfterF7SelectEvent evt) {
		ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		String fieldKey = ((Control) evt.getSource()).getKey();
		DynamicProperty idProperty = this.getModel().getDataEntityType().getProperty(fieldKey + "_id");
		// An empty selection leaves the field unchanged.
		if (primaryKeyValues.length == 0) {
			return;
		}
		if (idProperty != null) {
			idProperty.setValueFast(this.getModel().getDataEntity(), primaryKeyValues[0]);
		} else {
			this.getModel().setValue(fieldKey, primaryKeyValues);
		}
	}

	/**
	 * The cached "fieldProp" map groups field keys under property type names; addGetControl runs
	 * once for each type that lists the requested key.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {// 把控件从缓存中取出再赋回表单
		/** 生成预览表单 控件 **/
		IPageCache pageCache = this.getPageCache();
		String field = e.getKey();
		Map<String, List<String>> map = TemplatePreviewUtils.getFieldFromCache(pageCache, "fieldProp");
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			String key = entry.getKey();
			List<String> list = entry.getValue();
			boolean flag = list.contains(field);
			if (flag) {// 是字段增加控件
				addGetControl(key, field, e);
			}
		}
	}

	/**
	 * Maps a property type name to an edit control built by TemplateEditUtils; for a type name not
	 * listed here the event's control is left unset.
	 */
	private void addGetControl(String key, String field, OnGetControlArgs e) {
		switch (key) {
		// City fields are handled like base data: both get the F7 listener here and the id rewrite
		// in setBaseDataProChange.
		case "BasedataProp":
		case "CityProp":
			// 基础资料
				BasedataEdit basedataEdit = TemplateEditUtils.getBasedataEdit(field, this);
				basedataEdit.addAfterF7SelectListener(this);
				e.setControl(basedataEdit);// 把控件放序化表单中
				break;
			
		// Multi-select base data also reports its selections to afterF7Select.
		case "MulBasedataProp":// 多基础资料
				MulBasedataEdit pro = TemplateEditUtils.MulBasedataEdit(field, this);
				pro.addAfterF7SelectListener(this);
				e.setControl(pro);// 把控件放序化表单中
				break;
			
		case "TextProp":
		case "MuliLangTextProp":
				// 多行文本 单行文本
				TextEdit textEdit = TemplateEditUtils.getTextEdit(field, this);
				e.setControl(textEdit);// 把控件放序化表单中
				break;
			
		// All integer and decimal types share one numeric edit control.
		case "BigIntProp":
		case "LongProp":
		case "IntegerProp":
		case "DecimalProp":
				DecimalEdit decimalEdit = TemplateEditUtils.getDecimalEdit(field, this);
				e.setControl(decimalEdit);// 把控件放序化表单中
				break;
			
		case "DateProp":
				DateEdit dateEdit = TemplateEditUtils.getDateEdit(field, this);
				e.setControl(dateEdit);// 把控件放序化表单中
				break;
			
		// Boolean fields get a plain FieldEdit.
		case "BooleanProp":
				FieldEdit fieldEdit = TemplateEditUtils.getFieldEdit(field, this);
				e.setControl(fieldEdit);// 把控件放序化表单中
				break;
			
		case "ComboProp":
				ComboEdit comboEdit = TemplateEditUtils.getComboEdit(field, this);
				e.setControl(comboEdit);// 把控件放序化表单中
				break;
			
			// 行政组织构件
		case "AdminDivisionProp":
				AdminDivisionEdit adminDivisionEdit = TemplateEditUtils.getAdminDivisionEdit(field, this);
				e.setControl(adminDivisionEdit);// 把控件放序化表单中
				break;
			
		case "PictureProp":
				PictureEdit pictureEdit = TemplateEditUtils.getPictureEdit(field, this);
				// The picture control also registers this plugin as a click listener.
				pictureEdit.addClickListener(this);// 监听事件
				e.setControl(pictureEdit);// 把控件放序化表单中
				break;
			
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Every property change goes to setBaseDataProChange, which acts only on base-data and
		// city fields.
		String key = e.getProperty().getName();
		this.setBaseDataProChange(key);
	}

	/**
	 * After a base-data or city field changes, its value is written back as a plain id: a
	 * DynamicObject is reduced to its "id", then setValue stores it in the "_id" property when one
	 * exists.
	 */
	private void setBaseDataProChange(String key) {
		// 基础资料字段变更后按id重新赋值
				IPageCache pageCache = this.getPageCache();
				Map<String, List<String>> map = TemplatePreviewUtils.getFieldFromCache(pageCache, "fieldProp");
				// Collects every field key cached under BasedataProp or CityProp.
				List<String> tmp = map.entrySet().stream()
						.filter(a -> "BasedataProp".equals(a.getKey())
								|| "CityProp".equals(a.getKey()))
						.map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
				if (tmp.contains(key)) {
					Object object = this.getModel().getValue(key);
					if (object instanceof DynamicObject) {
						object = ((DynamicObject) object).get("id");
					}
					this.setValue(key, object);
				}
	}
	
	/**
	 * Builds the same panel as loadCustomControlMetas, adds its runtime controls to the container
	 * and indexes them, then loads the stored values.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {// 产生画面
		super.afterCreateNewData(e);
		FlexPanelAp flexPanelAp = this.loadMetas(this.getView().getFormShowParameter());
		if(flexPanelAp == null) {
			return ;
		}
		Container fldPanel = (Container) this.getView().getControl(KEY_CONTAIN_FLEX);
		fldPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
		this.getView().createControlIndex(fldPanel.getItems());
		// Values are loaded only after the field controls have been added.
		this.initVaule();
	}

	/**
	 * Upserts one basePage record. It reads the row matched by getQueryFilter, selecting the given
	 * fields and the getFkCode column. If no row is found it creates a new object of that entity
	 * type and calls saveOne; otherwise it overwrites the row and calls updateOne. It returns true
	 * once that call returns.
	 */
	protected boolean save(String basePage,List<String> fileds) {
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(basePage);
		String hiddenKey = this.getFkCode();
		// The hiddenKey column is also selected, so an existing row has its person column loaded
		// and then overwritten.
		DynamicObject dynamicObject = this.getDynaDateById(fileds,baseServiceHelper,hiddenKey);//根据字段取值
		if (dynamicObject == null) {
			dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(basePage));// 协议每个页对应一个实体
			this.setDynamicVaule(dynamicObject,fileds,hiddenKey);// 把值赋进去
			baseServiceHelper.saveOne(dynamicObject);
		} else {
			this.setDynamicVaule(dynamicObject,fileds,hiddenKey);// 把值赋进去
			baseServiceHelper.updateOne(dynamicObject);// 更新实体
		}
		return true;
	}
	
	/**
	 * Column that setDynamicVaule fills with the person id; an override that returns an empty
	 * string skips that step.
	 */
	protected String getFkCode() {
		return "person";
	}
	
	
	/**
	 * Returns an empty map when there is no page. Otherwise it reads the row matched by
	 * getQueryFilter, selecting only the current fields, and maps each field to its value with
	 * base data reduced to its id.
	 */
	protected Map<String, Object> getDataFromDb(List<Map<String, String>> currentFieldList,Map<String, String> pageMap,IPageCache pageCache){//根据字段取值
		if(pageMap.isEmpty()){
			return new HashMap<>(0);
		}
		List<String> fieldList = currentFieldList.stream().filter(Objects::nonNull).map(a -> a.get("field")).collect(Collectors.toList());
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(pageMap.get("basepage"));
		DynamicObject dynamicObject = this.getDynaDateById(fieldList,baseServiceHelper,null);
		return this.getValueMap(dynamicObject,fieldList.toArray(new String[fieldList.size()]));
	}
	
	/**
	 * Selected columns are the comma-joined field keys; for example fields [name, age] with
	 * hiddenKey "person" give "name,age,person". The result is the row matching getQueryFilter, or
	 * null if none is found.
	 */
	private DynamicObject getDynaDateById(List<String> fieldList ,HRBaseServiceHelper baseServiceHelper,String hiddenKey){//根据字段取值
		String key = this.getCurrentFieldStr(fieldList);
		if(HRStringUtils.isNotEmpty(hiddenKey)) {
			StringBuilder stringBuilder = new StringBuilder(key);
			stringBuilder.append(',').append(hiddenKey);
			key = stringBuilder.toString();
		}
		QFilter qFilter = this.getQueryFilter();
		return baseServiceHelper.queryOne(key,qFilter);
	}
	
	/**
	 * By default the record is looked up by the id passed as the custom parameter "pkId", and that
	 * value is used as it is, even when it is null.
	 */
	protected QFilter getQueryFilter() {
		Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
		return new QFilter("id", "=", pkId);
	}
	
	/**
	 * Copies the current model values into the record for the keys its entity type has; keys it
	 * lacks are skipped. Base-data objects are stored as their id. When onbrdKey is not empty,
	 * that column gets the person id from the show parameter.
	 */
	protected void setDynamicVaule(DynamicObject dynamicObject,List<String> fieldList, String onbrdKey) {//把值赋进去
		if(dynamicObject == null || fieldList == null) {
			return;
		}
		DataEntityPropertyCollection propertyCollection = dynamicObject.getDataEntityType().getProperties();
		for (String key : fieldList) {
			if (propertyCollection.get(key) == null) {
				continue;
			}
			Object object = this.getModel().getValue(key);
			if (object instanceof DynamicObject) {
				dynamicObject.set(key, ((DynamicObject) object).getLong("id"));//基础资料
			} else {
				dynamicObject.set(key, object);
			}
		}
		if(HRStringUtils.isNotEmpty(onbrdKey)) {
			Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
			dynamicObject.set(onbrdKey, personId);
		}
	}
	
	/**
	 * Writes the values into the model for each current-page field that exists on the basepage
	 * entity type.
	 */
	protected void setModelValue(List<Map<String, String>> currentField, Map<String, Object> dataMap,
			Map<String, String> pageMap) {// 画面赋值
		if (dataMap == null || dataMap.isEmpty() || pageMap == null) {
			return;
		}
		String basePage = pageMap.get("basepage");
		// This empty object is built only to read the entity type's property list.
		DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType(basePage));
		DataEntityPropertyCollection propertyCollection = dynamicObject.getDataEntityType().getProperties();
		for (Map<String, String> map : currentField) {
			String fieldKey = map.get("field");
			Object object = dataMap.get(fieldKey);
			if (propertyCollection.get(fieldKey) == null) {
				continue;// 是否在目标实体上
			}
			// A field missing from dataMap is still written, as null; for a field with an "_id"
			// property, setValue turns that null into 0.
			this.setValue(fieldKey, object);// 赋值
		}
	}
	
	/**
	 * Reads the page and field lists from the cache, finds the current page, then loads the stored
	 * record and writes its values into the model.
	 */
	protected void initVaule() {//获取数据并赋值
		IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
		List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
		List<Map<String, String>> fieldList = TemplateUtils.getDatatFromCache(pageCache, "fieldCache");
		String formId = this.getView().getFormShowParameter().getFormId();
		Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(pageList, formId);
		if(pageMap.isEmpty()) {
			return;
		}
		List<Map<String, String>> currentField = this.getCurrentPageFields(pageList, fieldList, pageMap);
		this.setModelValue(currentField,this.getDataFromDb(currentField, pageMap, pageCache), pageMap);
		// Refreshes the model cache after the writes, some of which went through setValueFast.
		this.getModel().updateCache();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key = afterDoOperationEventArgs.getOperateKey();
		OperationResult resut = afterDoOperationEventArgs.getOperationResult();
		if (!resut.isSuccess() || !KEY_BTN_SAVE.equals(key)) {
			return;
		}
		// Preview pages never write to the database.
		if(TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())) {
			return;
		}
		IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
		List<Map<String, String>> fieldList = TemplateUtils.getDatatFromCache(pageCache, "fieldCache");
		List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
		Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(pageList, this.getView().getFormShowParameter().getFormId());
		if(pageMap.isEmpty()) {
			return;
		}
		
		List<Map<String, String>> currentField = this.getCurrentPageFields(pageList, fieldList, pageMap);
		List<String> fileds = currentField.stream().filter(Objects::nonNull).map(a -> a.get("field")).collect(Collectors.toList());
		String basePage = pageMap.get("basepage");
		if(HRStringUtils.isEmpty(basePage)|| fileds.isEmpty()){
			return;
		}
		// Passing true shows the first missing-field message on screen; a failed check also marks
		// the operation result as unsuccessful.
		boolean checkRet = this.inputCustomCheck(currentField,pageMap, afterDoOperationEventArgs,true);
		if(!checkRet) {
			return;
		}
		this.save(basePage,fileds);

	}
	
	/**必录字段是否已填写
	 * @param currentField  当前页字段
	 * @param pageMap
	 * @param args
	 * @param pageShowFlag  是否在画面提示错误
	 * @return boolean
	 */
	protected boolean inputCustomCheck(List<Map<String, String>> currentField ,Map<String, String> pageMap,AfterDoOperationEventArgs args,boolean pageShowFlag ) {
		
		// Stops at the first required field that exists in the model but is empty. It adds a
		// single validation error under key AbstractCollTemplateViewPlugin_0, marks the result
		// unsuccessful and breaks, so each call reports at most one message.
		OperationResult operationResult = args.getOperationResult();
		ValidateResultCollection collection = operationResult.getValidateResult();
		ValidateResult validateResult = null;
		boolean isPass  =  true;
		
		for (Map<String, String> map : currentField) {
			
			String field = map.get("field");// 字段名
			String alias = map.get("alias");//  字段真实名
			// Only the exact string "true" counts as required, the form setFielMustInput writes
			// through String.valueOf.
			boolean isMustInput = Boolean.TRUE.toString().equals( map.get("ismustinput")); //  必录
			if (HRStringUtils.isEmpty(field)|| ! isMustInput) {
					continue;
				}
			IDataEntityProperty property = getModel().getProperty(field);
			// Fields absent from the model are never reported as missing.
			if(property == null) continue;
			Object object = this.getModel().getValue(field);
			if(!HRObjectUtils.isEmpty(object)) continue;
			
			isPass  =  false;
			String msg = ResManager.loadKDString(String.format("请填写\"%s\"",alias), "AbstractCollTemplateViewPlugin_0", "hr-heo-formplugin", new Object[0]);
			validateResult = new ValidateResult();
			validateResult.setMessage(msg);
			collection.addValidateError("AbstractCollTemplateViewPlugin_0", validateResult);
			operationResult.setSuccess(isPass);
			break;
		}
		// With pageShowFlag false, the error is recorded only in the operation result.
		if(pageShowFlag && validateResult != null) {
			this.getView().showErrorNotification(validateResult.getMessage());
		}
		
		return isPass;
	}
	
	/**
	 * Keeps the fields whose nodeid is the current page or one of its direct child pages, then
	 * appends the hidden fields. For page "A" with child "B", the fields of A and B stay and those
	 * of a page under B are dropped. An empty nodeid returns an empty list with no hidden fields.
	 */
	protected List<Map<String, String>> getCurrentPageFields(List<Map<String, String>> pageList,List<Map<String, String>> fieldList, Map<String, String> pageMap) {
		String nodeId = pageMap.get("nodeid");
		if(HRStringUtils.isEmpty(nodeId)) {
			return new ArrayList<>();
		}
		List<String> list = pageList.stream().filter(Objects::nonNull)
				.filter(a -> nodeId.equals(a.get("nodeid")) || nodeId.equals(a.get("parentid"))).map(a -> a.get("nodeid"))
				.collect(Collectors.toList());
		List<Map<String, String>> tmpList = fieldList.stream().filter(Objects::nonNull)
				.filter(a -> list.contains(a.get("nodeid"))).collect(Collectors.toList());
		tmpList.addAll(this.getHiddenFieldList(pageMap));
		return tmpList;
	}
	
	/**
	 * Overload that reads both lists from the page cache; it returns an empty list when the form
	 * matches no page.
	 */
	protected List<Map<String, String>> getCurrentPageFields() {
		IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
		List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
		List<Map<String, String>> fieldList = TemplateUtils.getDatatFromCache(pageCache, "fieldCache");
		String formId = this.getView().getFormShowParameter().getFormId();
		Map<String, String> pageMap = InfoCollectionUtils.getCurrentPageMap(pageList, formId);
		if(pageMap.isEmpty()){
			return new ArrayList<>(0);
		}
		return this.getCurrentPageFields(pageList,fieldList,pageMap);
	}
	
	/**
	 * For example ["name", "", "age"] gives "name,age"; null or all-empty input gives "".
	 */
	protected String getCurrentFieldStr(List<String> fieldList) {// 当前页字段拼成逗号分隔字符串
		if(fieldList == null) {
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (String field : fieldList) {
			if (HRStringUtils.isEmpty(field)) {
				continue;
			}
			stringBuilder.append(field).append(',');
		}
		if(stringBuilder.length() == 0) {
			return stringBuilder.toString();
		}
		// Drops the trailing comma.
		return stringBuilder.substring(0, stringBuilder.lastIndexOf(","));
	}

	/**
	 * Keys are the non-empty field names. Null values are kept as null entries, and base data
	 * becomes its getLong("id"); for example a dept object with id 5 maps to dept=5.
	 */
	protected Map<String, Object> getValueMap(DynamicObject  dy, String... fileds) {// 字段.不为空则取出对象，没有则为null
		if (fileds == null || dy == null) {
			return new HashMap<>(0);
		}
		Map<String, Object> map = new HashMap<>(fileds.length);
		for (int i = 0; i < fileds.length; i++) {
			if (!HRStringUtils.isEmpty(fileds[i])) {
				Object value = dy.get(fileds[i]);
				if (value == null) {
					map.put(fileds[i], null);
				} else {
					if (value instanceof DynamicObject) {
						Long id = ((DynamicObject) value).getLong("id");
						map.put(fileds[i], id);// id
					} else {
						map.put(fileds[i], value);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * True only when the model's entity type has a property with this key, dynamically registered
	 * ones included.
	 */
	protected boolean isModelContainsField(String key) {
		return  this.getModel().getDataEntityType().getProperties().containsKey(key);
	}
	
	/**
	 * When the model has the field, sets the control's required flag and the "ismustinput" string
	 * in the matching fieldList entries. With cacheFlag set, it rewrites "fieldCache": it removes
	 * every entry whose nodeid or parentid equals the first entry's nodeid, adds fieldList and
	 * saves the result as JSON. So fieldList is expected to hold the whole field set of one page.
	 */
	protected void setFielMustInput(String key, Boolean isMustInput, List<Map<String, String>> fieldList,boolean cacheFlag ) {// 设置必录字段
		if(isModelContainsField(key)) {
			FieldEdit field = (FieldEdit) this.getControl(key);
			field.setMustInput(isMustInput);
			for (Map<String, String> fieldMap : fieldList) {
				if(fieldMap == null) {
					continue;
				}
				String fieldKey = fieldMap.get("field");
				if(HRStringUtils.equals(fieldKey, key)) {
					fieldMap.put("ismustinput", String.valueOf(isMustInput));
				}
			}
		}
		if(fieldList.isEmpty()) {
			return ;
		}
		Map<String, String> map = fieldList.get(0);
		if(map == null) {
			return;
		}
		String nodeId = map.get("nodeid");
		if(cacheFlag) {
			IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
			List<Map<String, String>> allFields = TemplateUtils.getDatatFromCache(pageCache, "fieldCache");
			allFields = allFields.stream().filter(Objects::nonNull).filter(a ->( !HRStringUtils.equals(nodeId, a.get("nodeid"))
					&& !HRStringUtils.equals(nodeId, a.get("parentid"))) ).collect(Collectors.toList());
			allFields.addAll(fieldList);
			// The TreeSet keeps one entry per nodeid and name pair, the first one added, and
			// leaves the list sorted by that pair.
			allFields = allFields.stream().collect(Collectors.collectingAndThen(
					Collectors.toCollection(() -> new TreeSet<Map<String, String>>(Comparator.comparing(a -> InfoCollectionUtils.strAppend(a.get("nodeid"), a.get("name")))))
						,ArrayList::new));
			pageCache.put("fieldCache",SerializationUtils.toJsonString(allFields));
		}
	
	}
	
	/**
	 * Writes only when the model has the field; unknown keys are ignored.
	 */
	protected void setValueByCheck(String key, Object value) {
		if(!isModelContainsField(key)) {
			return ;
		}
		this.setValue(key, value);
	}
	
	/**
	 * A field with an "_id" property gets the raw id through setValueFast, with an empty value
	 * turned into 0; for example key "dept" with property "dept_id" and value null stores 0. Other
	 * fields go through the model's setValue.
	 */
	private void setValue(String key, Object value) {
		DynamicProperty idProperty = this.getModel().getDataEntityType().getProperty(key + "_id");
		if (idProperty != null) {
			value = HRObjectUtils.isEmpty(value) ? 0 : value;
			idProperty.setValueFast(this.getModel().getDataEntity(), value);
		}else {
			this.getModel().setValue(key, value);
		}
	}
	
	/**
	 * Returns null both for unknown keys and for fields whose value is null.
	 */
	protected Object getValueByCheck(String key) {
		if(!isModelContainsField(key)) {
			return null;
		}
		return this.getModel().getValue(key);
	}
}
