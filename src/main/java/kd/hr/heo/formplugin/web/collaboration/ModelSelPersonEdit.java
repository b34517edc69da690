/*
 * Builds a panel of collaboration types for a template, each with an add icon and the avatars of
 * the persons chosen for it, and lets the user add persons through a modal user list or remove
 * them. The chosen persons are kept in modelSelPersonMap, keyed by collaboration type id, and
 * after each change the map is serialized to JSON and put in the grandparent page's cache, which
 * initialize reads back. Adding flows from onGetControl, which attaches click handling to add
 * icons, to click, then showBosUserF7, then closedCallBack. Removal arrives through customEvent.
 * Both rebuild one type's person panel with createReturnDataPersonAp and push it with
 * updateControlMetadata.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.customControl.CustomImageAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.UserServiceHelper;
import kd.hr.heo.business.collab.dataservice.OnBrdCollabAsgnServiceHelper;
import kd.hr.heo.common.constants.SendCollabConstants;

/**
 * 选定模板人员设置页面
 */
public class ModelSelPersonEdit extends HRDataBaseEdit {
    private static final Log logger = LogFactory.getLog(ModelSelPersonEdit.class);
    //存储某一协同类型选中的多个人员内码数据，key为协同类型ID，value为人员ID集合
    private HashMap<String, Set<String>> modelSelPersonMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The map is read only when the view sits two levels below another page. That
        // grandparent's cache is where loadCustomControlMetas and createReturnDataPersonAp store
        // the map.
        if (this.getView() != null && this.getView().getParentView() != null
                && this.getView().getParentView().getParentView() != null) {
            IPageCache pageCache = (IPageCache) this.getView().getParentView().getParentView()
                    .getService(IPageCache.class);
            if (pageCache.get("modelSelPersonMap") != null) {
                try {
                    // HRJSONUtils.cast is given String and HashSet as key and value types, so each
                    // value comes back as a set of id strings. On IOException the map keeps its
                    // previous contents and the error is only logged.
                    modelSelPersonMap = (HashMap) HRJSONUtils.cast(pageCache.get("modelSelPersonMap"), HashMap.class,
                            new Class[]{String.class, HashSet.class});
                } catch (IOException exception) {
                    logger.error(exception);
                }
            }
        }
    }

    /**
     * 加载自定义页面布局
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter filled by the opener. The map read from it
        // replaces whatever initialize restored.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        //获取入参中的协同分配ID集合及协同类型-人员选定MAP
        Set<String> collabasgnidList = (Set<String>) formShowParameter.getCustomParam("collabasgnidlist");
        modelSelPersonMap = (HashMap<String, Set<String>>) formShowParameter.getCustomParam("modelselpersonmap");
        //生成面板内容，已存在的人员一并带回
        if (collabasgnidList.size() > 0) {
            FlexPanelAp collabTypeAp = createCollabPersonAp(collabasgnidList);
            Map<String, Object> collabTypeMap = new HashMap<>();
            collabTypeMap.put("id", "flexcollabtypes");
            collabTypeMap.put("items", collabTypeAp.createControl().get("items"));
            e.getItems().add(collabTypeMap);
        } else {
            FlexPanelAp collabTypeAp = createFlexPanelAp(false, "column", "flexmodelselperson", 1);
            Map<String, Object> collabTypeMap = new HashMap<>();
            collabTypeMap.put("id", "flexmodelselperson");
            collabTypeMap.put("items", collabTypeAp.createControl().get("items"));
            e.getItems().add(collabTypeMap);
        }
        // Writes the map to the cache of the page named by "parentpageid", the grandparent page
        // that initialize reads from.
        PageCache pageCache = new PageCache((String) formShowParameter.getCustomParam("parentpageid"));
        // This runs after createCollabPerson has put an entry, possibly empty, for each loaded
        // type, so the stored JSON lists every type shown.
        pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(modelSelPersonMap));
    }

    /**
     * 抓取加号图标key(key:addimage取值)
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Add icons are keyed addimage plus the type id. Building an Image here and registering
        // this plugin as its click listener is what routes their clicks to click below.
        if (e.getKey().contains("addimage")) {
            Image image = new Image();
            image.setKey(e.getKey());
            image.setView(getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    /**
     * 加号增加人员，弹出人员列表，可以多选人员新增
     */
    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        Boolean flag = true;
        if (sControl.getKey().contains("addimage")) {
            // The key has the form addimage<typeId>, so sources[1] is the type id and sources[0]
            // is empty.
            String[] sources = sControl.getKey().split("addimage");
            if (modelSelPersonMap != null && modelSelPersonMap.size() > 0) {
                Set<String> personIdSet = modelSelPersonMap.get(sources[1]);
                // The test is strictly greater than MAX_COLLAB_PERSON, so the list still opens
                // when a type holds exactly the maximum. The combined total is checked again in
                // closedCallBack.
                if (personIdSet != null && personIdSet.size() > SendCollabConstants.MAX_COLLAB_PERSON) {
                    flag = false;
                }
            }
            if (flag) {
                showBosUserF7(sControl, this);
            } else {
                // The tip is raised on the grandparent view, and sendFormAction sends that view's
                // actions so the tip reaches the client from this event.
                getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("每项协作任务最多选择30位处理人！", "ModelSelPersonEdit_0", "hr-heo-formplugin", new Object[]{}));
                getView().sendFormAction(getView().getParentView().getParentView());
            }
        }
    }

    /**
     * 模板状态不是A时，隐藏添加人员面板
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The status is read from the grandparent page's model. For any value other than A the add
        // panels are hidden, so no add icon can be clicked.
        String modelStatus = (String) getView().getParentView().getParentView().getModel().getValue("status");
        if (!HRStringUtils.equals(modelStatus, "A")) {
            getView().setVisible(Boolean.FALSE, "addflexcollabpersons");
        }
    }

    /**
     * 点击加号，弹出BOS内置人员
     */
    public static void showBosUserF7(Control sControl, AbstractBasePlugIn plugin) {
        //BOS人员F7显示参数
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the bos_user list through the bos_usertreelistf7 form as a lookup, so the returned
        // rows carry user primary keys.
        showParameter.setBillFormId("bos_user");
        showParameter.setFormId("bos_usertreelistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // This OpenStyle is the one finally set on the parameter, fixing the modal at 880 by 600
        // pixels.
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        showParameter.setLookUp(true);
        // The action id is the clicked icon's key, addimage<typeId>, which closedCallBack splits
        // to learn the type. The callback targets the plugin passed in, so any caller must handle
        // it.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sControl.getKey()));
        showParameter.setShowTitle(false);
        showParameter.setListFilterParameter(getEnableFilterParam());
        plugin.getView().showForm(showParameter);
    }

    /*
    BOS人员过滤条件，只显示启用的人员
     */
    public static ListFilterParameter getEnableFilterParam() {
        ListFilterParameter param = new ListFilterParameter();
        // Only users whose enable field equals 1 are listed.
        param.setFilter(new QFilter("enable", "=", "1"));
        return param;
    }

    /**
     * 移除人员，并更新协作人员显示
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        // Keys look like <typeId>image<personId>, the head image id built by addHeadCustomImageAp,
        // so sources[0] is the type and sources[1] the person to remove.
        String[] sources = key.split("image");
        // A type missing from the restored map counts as one with no persons left.
        Set<String> personIdSet = modelSelPersonMap.getOrDefault(sources[0], new HashSet<>());
        // Removing from the set taken from the map changes the stored set in place. An id not in
        // the set leaves it unchanged.
        personIdSet.remove(sources[1]);
        // The remaining ids are passed on as Long values and turned back into strings by
        // createReturnDataPersonAp, so the rebuilt set equals the trimmed one. Example: set {101,
        // 205} with key 7image205 leaves {101}, and type 7 is redrawn with one avatar.
        Long[] personIds = new Long[personIdSet.size()];
        int i = 0;
        logger.info("personIdSet:" + personIdSet);
        for (Object personId : personIdSet) {
            personIds[i] = Long.valueOf(personId.toString());
            i++;
        }
        FlexPanelAp collabPersonsAp = createReturnDataPersonAp(personIds, sources[0]);
        // The whole persons panel of this type is replaced with the rebuilt metadata.
        getView().updateControlMetadata("flexcollabpersons" + sources[0], collabPersonsAp.createControl());
    }

    /**
     * 选择人员返回值，追加加号后面的人员头像
     *
     * @param e 人员列表关闭回调，返回所选人员
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Boolean flag = true;
        // The action id addimage<typeId> set in showBosUserF7 puts the type id in strings[1].
        String[] strings = e.getActionId().split("addimage");
        String number = strings[1];
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        // A null return means the list closed without a choice, and nothing changes.
        if (returnData != null) {
            Object[] returnDataIds = returnData.getPrimaryKeyValues();
            // The limit is enforced only when the map has entries, and after a normal load it
            // holds one per type. The sum also counts selected persons already in the set. With
            // MAX_COLLAB_PERSON m, m-1 existing persons plus 2 selected is refused even if one of
            // them is a repeat.
            if (modelSelPersonMap != null && modelSelPersonMap.size() > 0) {
                Set<String> personIdSet = modelSelPersonMap.get(number);
                if (personIdSet == null) {
                    if (returnDataIds.length > SendCollabConstants.MAX_COLLAB_PERSON) {
                        flag = false;
                    }
                } else {
                    if (personIdSet.size() + returnDataIds.length > SendCollabConstants.MAX_COLLAB_PERSON) {
                        flag = false;
                    }
                }
            }
            if (flag) {
                // Within the limit the selection is merged into the type's set and its panel is
                // rebuilt. Past it nothing is added and only the tip is shown.
                FlexPanelAp collabPersonsAp = createReturnDataPersonAp(returnDataIds, number);
                getView().updateControlMetadata("flexcollabpersons" + number, collabPersonsAp.createControl());
            } else {
                getView().getParentView().getParentView().showTipNotification(ResManager.loadKDString("每项协作任务最多选择30位处理人！", "ModelSelPersonEdit_0", "hr-heo-formplugin", new Object[]{}));
                getView().sendFormAction(getView().getParentView().getParentView());
            }
        }
    }

    /**
     * 将返回值追加到加号处
     *
     * @param returnDataIds 所选人员ID
     * @param number        协同分配内码
     */
    private FlexPanelAp createReturnDataPersonAp(Object[] returnDataIds, String number) {
        //人员面板
        FlexPanelAp collabPersonsAp = createFlexPanelPersonAp(true, "row", "flexcollabpersons" + number, 1);
        //加号面板
        FlexPanelAp addAp = createAlignFlexPanelAp("column", "addflexcollabpersons", 0);
        // The add icon is recreated first so it stays leftmost. Its key addimage<number> keeps
        // onGetControl and click working after the rebuild, and its panel key addflexcollabpersons
        // is the one beforeBindData hides.
        ImageAp addImageAp = createImageAp("addimage" + number, "icons/pc/other/add_32_32.png", "#c7cdb3", true);
        LabelAp addLabelAp = createPersonLabelAp("addlabel", ResManager.loadKDString("添加", "ModelSelPersonEdit_1", "hr-heo-formplugin", new Object[]{}));
        addAp.getItems().add(addImageAp);
        addAp.getItems().add(addLabelAp);
        collabPersonsAp.getItems().add(addAp);
        // The stored set is mutated in place. An absent or empty set is replaced by a new one
        // whose initial capacity is twice the number selected.
        Set<String> personIds = modelSelPersonMap.get(number);
        if (personIds == null || personIds.size() == 0) {
            personIds = new HashSet<>(returnDataIds.length * 2);
        }
        logger.info("所选人员id:");
        // Ids are stored as strings so they compare equal to ids restored from JSON. Adding a
        // person already present has no effect.
        for (Object object : returnDataIds) {
            logger.info(object.toString());
            personIds.add(object.toString());
        }
        // Avatars follow HashSet iteration order, not the order of selection. Each id triggers a
        // UserServiceHelper lookup for its id, picturefield and name.
        Iterator<String> it = personIds.iterator();
        while (it.hasNext()) {
            DynamicObject creatorObject = UserServiceHelper.getUserBaseInfo(String.valueOf(it.next()));
            FlexPanelAp collabPersonAp = createAlignFlexPanelAp("column", "flexcollabperson" + creatorObject.getString("id"), 0);
            // The head image key number + image + userId is what customEvent later splits to
            // remove this person.
            CustomImageAp personImageAp = addHeadCustomImageAp(number + "image" + creatorObject.getString("id"), creatorObject.getString("picturefield"));
            LabelAp personLabelAp = createPersonLabelAp("labelCollabPerson" + creatorObject.getString("id"), creatorObject.getString("name"));
            collabPersonAp.getItems().add(personImageAp.getCustomControlAp());
            collabPersonAp.getItems().add(personLabelAp);
            collabPersonsAp.getItems().add(collabPersonAp);
        }
        // Putting the set back keeps the map as the record of this type's persons for later limit
        // checks and removals.
        modelSelPersonMap.put(number, personIds);
        //写回父页面缓存
        FormShowParameter formShowParameter = getView().getParentView().getFormShowParameter();
        // The parent view's parent page id names the grandparent page, the same cache initialize
        // reads, so a reopened editor restores this selection.
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(modelSelPersonMap));
        return collabPersonsAp;
    }

    /**
     * 编辑界面，第一次创建协作人员
     */
    private FlexPanelAp createCollabPersonAp(Set<String> collabasgnidList) {
        int i = 0;
        // Long.valueOf makes each id numeric before the lookup. A non-numeric id throws
        // NumberFormatException.
        Long[] collabasgnids = new Long[collabasgnidList.size()];
        for (String collabasgnid : collabasgnidList) {
            collabasgnids[i] = Long.valueOf(collabasgnid);
            i++;
        }
        // The outer container is keyed flexcollabtypes, the id under which loadCustomControlMetas
        // sends its items.
        FlexPanelAp collabTypesAp = createFlexPanelAp(false, "rows", "flexcollabtypes", 1);
        createCollabTypes(collabasgnids, collabTypesAp);
        return collabTypesAp;
    }

    /**
     * 创建不同的协同类型和协同人员
     *
     * @param collabasgnids  协同分配ID
     * @param collabTypesAp  协同类型面板
     */
    private void createCollabTypes(Long[] collabasgnids, FlexPanelAp collabTypesAp) {
        // One row is built per record returned, in the order the helper returns them.
        DynamicObject[] collabTypes = OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(collabasgnids);
        for (DynamicObject collabType : collabTypes) {
            FlexPanelAp collabTypeAp = createFlexPanelAp(false, "row", "flexcollabtype", 1);
            // The name cell is 85px wide and right-aligned, so the colon-suffixed type names line
            // up before the person panels.
            FlexPanelAp collabTypeNameAp = createJustifyEndFlexPanelAp("row", "flexCollabTypeName" + collabType.getString("id"), 0);
            LabelAp collabTypeNamelabelAp = createLabelAp("labelCollabTypeName" + collabType.getString("id"), collabType.getString("name") + ":");
            collabTypeNameAp.getItems().add(collabTypeNamelabelAp);
            collabTypeAp.getItems().add(collabTypeNameAp);
            //创建人员面板
            createCollabPerson(collabType, collabTypeAp);
            //将面板加入至大面板中
            collabTypesAp.getItems().add(collabTypeAp);
        }
    }

    /**
     * 首次创建协作人员
     *
     * @param collabType   协同分配数据
     * @param collabTypeAp 协作类型面板，显示协作人员可选的全部图标，加号也包含其中
     */
    private void createCollabPerson(DynamicObject collabType, FlexPanelAp collabTypeAp) {
        FlexPanelAp collabPersonsAp = createFlexPanelPersonAp(true, "row", "flexcollabpersons" + collabType.getString("id"), 1);
        FlexPanelAp addAp = createAlignFlexPanelAp("column", "addflexcollabpersons", 0);
        ImageAp addImageAp = createImageAp("addimage" + collabType.getString("id"), "icons/pc/other/add_32_32.png", "#c7cdb3", true);
        LabelAp addLabelAp = createPersonLabelAp("addlabel", ResManager.loadKDString("添加", "ModelSelPersonEdit_1", "hr-heo-formplugin", new Object[]{}));
        addAp.getItems().add(addImageAp);
        addAp.getItems().add(addLabelAp);
        collabPersonsAp.getItems().add(addAp);
        String collabTypeId = collabType.getString("id").toLowerCase();
        // Persons preselected for this type come from the map passed in the show parameter.
        Set<String> personIds = modelSelPersonMap.get(collabTypeId);
        if (personIds == null) {
            personIds = new HashSet<>();
        }
        if (personIds != null && personIds.size() > 0) {
            Iterator it = personIds.iterator();
            while (it.hasNext()) {
                DynamicObject creatorObject = UserServiceHelper.getUserBaseInfo(String.valueOf(it.next()));
                // Users whose base info cannot be found are skipped, but their ids stay in the
                // set.
                if (null == creatorObject) {
                    continue;
                }
                FlexPanelAp collabPersonAp = createAlignFlexPanelAp("column", "flexcollabperson" + creatorObject.getString("id"), 0);
                CustomImageAp personImageAp = addHeadCustomImageAp(collabType.getString("id") + "image" + creatorObject.getString("id"), creatorObject.getString("picturefield"));
                LabelAp personLabelAp = createPersonLabelAp("labelCollabPerson" + creatorObject.getString("id"), creatorObject.getString("name"));
                collabPersonAp.getItems().add(personImageAp.getCustomControlAp());
                collabPersonAp.getItems().add(personLabelAp);
                collabPersonsAp.getItems().add(collabPersonAp);
            }
        } else {
            personIds = new HashSet<>();
        }
        // Every type gets an entry, empty if nobody was preselected, so closedCallBack's limit
        // check applies after load.
        modelSelPersonMap.put(collabType.getString("id"), personIds);
        collabTypeAp.getItems().add(collabPersonsAp);
    }

    /**
     * 创建尾面板，内容靠尾部对齐
     */
    private FlexPanelAp createJustifyEndFlexPanelAp(String direction, String flexName, Integer grow) {
        // Fixed 85px width with no wrapping; children are pushed to the end of the row.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(false);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setWidth(new LocaleString("85px"));
        flexPanelAp.setJustifyContent("flex-end");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * 创建FlexPanel
     */
    private FlexPanelAp createAlignFlexPanelAp(String direction, String flexName, Integer grow) {
        // A wrapping column with centred children and a 20px left margin, used for one avatar or
        // for the add icon with its label.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        flexPanelAp.setOverflow("visiable");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 创建FlexPanel
     */
    private FlexPanelAp createFlexPanelAp(Boolean wrap, String direction, String flexName, Integer grow) {
        // A 1000px-wide container with a 10px bottom margin, used for the outer panel and for each
        // type row.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(wrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("flex-start");
        flexPanelAp.setAlignContent("flex-start");
        flexPanelAp.setWidth(new LocaleString("1000px"));
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 创建人员选择面板FlexPanel
     */
    private FlexPanelAp createFlexPanelPersonAp(Boolean wrap, String direction, String flexName, Integer grow) {
        // Differs from createFlexPanelAp only in its 550px width, which leaves room for the name
        // cell beside it.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(wrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("flex-start");
        flexPanelAp.setAlignContent("flex-start");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        flexPanelAp.setWidth(new LocaleString("550px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 创建Label
     */
    private LabelAp createLabelAp(String id, String name) {
        // Id and key are both set to the given id, so the label can be addressed by key.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setGrow(0);
        labelAp.setForeColor("#333333");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("3px");
        style.setMargin(margin);
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * 创建人员Label
     */
    private LabelAp createPersonLabelAp(String id, String name) {
        // The fixed 50px centred width keeps each name under its 30px image.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setWidth(new LocaleString("50px"));
        labelAp.setTextAlign("center");
        labelAp.setGrow(0);
        labelAp.setForeColor("#333333");
        return labelAp;
    }

    /**
     * 创建ImageAp
     *
     * @param imageId   图片ID
     * @param imageKey  图片地址
     * @param foreColor 字体颜色
     * @param isClick   是否可点击
     */
    private ImageAp createImageAp(String imageId, String imageKey, String foreColor, Boolean isClick) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setImageKey(imageKey);
        imageAp.setWidth(new LocaleString("30px"));
        imageAp.setHeight(new LocaleString("30px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("6px");
        style.setMargin(margin);
        imageAp.setStyle(style);
        // A radius larger than the 30px size draws the image as a circle.
        imageAp.setRadius("88px");
        // Only clickable images raise click events, and the add icons pass true.
        if (isClick) {
            imageAp.setClickable(true);
        }
        return imageAp;
    }

    /**
     * 创建CustomImageAp
     *
     * @param imageId  图片ID
     * @param imageKey 图片地址
     */
    private CustomImageAp addHeadCustomImageAp(String imageId, String imageKey) {
        CustomImageAp imageAp = new CustomImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("30px"));
        imageAp.setHeight(new LocaleString("30px"));
        // The path is the user's picturefield value. The id doubles as the key, in the form
        // customEvent parses.
        imageAp.setPath(imageKey);
        imageAp.setDelStyle("1");
        Margin margin = new Margin();
        margin.setBottom("6px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);
        return imageAp;
    }
}
