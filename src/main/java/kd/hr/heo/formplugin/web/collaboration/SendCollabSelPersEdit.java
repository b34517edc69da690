/*
 * Builds a person-picker page for collaboration tasks. On load it lays out one row per task, each
 * with an add button and a tile for every person already chosen; with no task ids it lays out an
 * empty column panel instead. The task-to-persons map lives in a field and is mirrored as JSON
 * into the cache of the page that opened the parent view, and initialize restores it from there on
 * later requests. Clicking an add image opens a user picker, and its closed callback merges the
 * picked ids and redraws that task's row. A custom event from a person's image removes that person
 * and redraws the row; additions past SendCollabConstants.MAX_COLLAB_PERSON are refused with a tip
 * on the grandparent view.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.customControl.CustomImageAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.basedata.UserServiceHelper;
import kd.hr.heo.business.collab.dataservice.OnBrdCollabAsgnServiceHelper;
import kd.hr.heo.common.constants.SendCollabConstants;

/**
 * @Description:协作任务选人页面
 */
public class SendCollabSelPersEdit extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(SendCollabSelPersEdit.class);

    // 页面用于缓存已经选择的人员集合
    private HashMap<String, LinkedHashSet<String>> modelSelPersonMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The map is restored only when a grandparent view exists; otherwise it keeps its empty
        // initial value.
        if (null != getView() && null != getView().getParentView()
                && null != getView().getParentView().getParentView()) {
            IPageCache pageCache = (IPageCache) getView().getParentView().getParentView()
                    .getService(IPageCache.class);
            if (null != pageCache.get("modelSelPersonMap")) {
                try {
                    // The cached JSON is cast back to a HashMap of String to LinkedHashSet; on an
                    // IOException the error is logged and the field is left as it was.
                    modelSelPersonMap = (HashMap<String, LinkedHashSet<String>>) HRJSONUtils.cast(
                            pageCache.get("modelSelPersonMap"), HashMap.class,
                            new Class<?>[]{String.class, LinkedHashSet.class});
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The caller supplies the task ids, the id of the page whose cache holds the map, and the
        // current map, which replaces whatever initialize restored.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Set<String> collabasgnidList = (Set<String>) formShowParameter
                .getCustomParam("collabasgnidlist");
        String parentPageId = (String) formShowParameter.getCustomParam("parentpageid");
        modelSelPersonMap = (HashMap<String, LinkedHashSet<String>>) formShowParameter
                .getCustomParam("modelselpersonmap");
        // With task ids, only the items of the generated panel are merged into the existing
        // flexcollabtypes container; with none, an empty column panel's items go to
        // flexmodelselperson.
        if (collabasgnidList.size() > 0) {
            FlexPanelAp collabTypeAp = createCollabPersonAp(collabasgnidList);
            Map<String, Object> collabTypeMap = new HashMap<>();
            collabTypeMap.put("id", "flexcollabtypes");
            collabTypeMap.put("items", collabTypeAp.createControl().get("items"));
            e.getItems().add(collabTypeMap);
        } else {
            // 抬头选人
            FlexPanelAp collabTypeAp = createFlexPanelAp(false, "column", "flexmodelselperson", 1);
            Map<String, Object> collabTypeMap = new HashMap<>();
            collabTypeMap.put("id", "flexmodelselperson");
            collabTypeMap.put("items", collabTypeAp.createControl().get("items"));
            e.getItems().add(collabTypeMap);
        }
        // 缓存modelSelPersonMap数据
        PageCache pageCache = new PageCache(parentPageId);
        pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(modelSelPersonMap));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only add buttons, whose keys are "addimage" plus a task id, get a live Image control
        // here, with this plugin as click listener so click receives them.
        if (e.getKey().contains("addimage")) {
            Image image = new Image();
            image.setKey(e.getKey());
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        Boolean flag = true;
        // A key such as "addimage123" splits into "" and "123", so sources[1] is the task id.
        if (sControl.getKey().contains("addimage")) {
            String[] sources = sControl.getKey().split("addimage");
            // The picker is withheld only when the task's stored set is already larger than the
            // limit; an absent map, an empty map or a task with no set lets it open.
            if ((null != modelSelPersonMap) && (modelSelPersonMap.size() > 0)) {
                Set<String> personIdSet = modelSelPersonMap.get(sources[1]);
                if ((null != personIdSet)
                        && personIdSet.size() > SendCollabConstants.MAX_COLLAB_PERSON) {
                    flag = false;
                }
            }
            if (flag) {
                // closedCallBack reads the task id back from an action id of the form "addimage"
                // plus task id.
                ModelSelPersonEdit.showBosUserF7(sControl, this);
            } else {
                // ^每项协作任务最多选择30位处理人^
                this.getView().getParentView().getParentView().showTipNotification(
                        ResManager.loadKDString("每项协作任务最多选择30位处理人！",
                                "SendCollabSelPersEdit_0", "hr-heo-formplugin", new Object[0]));
                // The tip is raised on the grandparent view, so sendFormAction is called for that
                // view to deliver it with this response.
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }

        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        // key 格式: 协作任务id + "image" + 人员id
        String sources[] = key.split("image");

        // A task missing from the restored map counts as one with no persons left.
        Set<String> personIdSet = modelSelPersonMap.getOrDefault(sources[0], new LinkedHashSet<>());

        // Removing from a set taken from the map changes the map entry in place; a defaulted set
        // is not in the map until createReturnDataPersonAp stores it.
        personIdSet.remove(sources[1]);
        // The remaining ids are passed as if newly returned; since they are already in the set,
        // merging adds nothing and the row is simply redrawn without the removed person. Each id
        // must be numeric text or Long.valueOf throws.
        Long[] personIds = new Long[personIdSet.size()];
        int i = 0;
        for (Object personId : personIdSet) {
            personIds[i] = Long.valueOf(personId.toString());
            i++;
        }
        FlexPanelAp collabPersonsAp = createReturnDataPersonAp(personIds, sources[0]);
        this.getView().updateControlMetadata("flexcollabpersons" + sources[0],
                collabPersonsAp.createControl());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Boolean flag = true;
        // An action id such as "addimage123" yields task id "123".
        String strings[] = e.getActionId().split("addimage");
        String number = strings[1];
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        // A null result, as when the picker is closed without a choice, leaves the page unchanged.
        if (null != returnData) {
            Object[] returnDataIds = returnData.getPrimaryKeyValues();
            // 校验每项协作的人员数量
            if ((null != modelSelPersonMap) && (modelSelPersonMap.size() > 0)) {
                Set<String> personIdSet = modelSelPersonMap.get(number);
                // The raw count of picked ids is added to the stored size before merging, so an id
                // already stored counts twice: 5 stored plus 2 picked, one of them already stored,
                // counts as 7 although the set would grow only to 6. A task with no set in the map
                // is not checked.
                if ((null != personIdSet) && ((personIdSet.size() + returnDataIds.length) > SendCollabConstants.MAX_COLLAB_PERSON)) {
                    flag = false;
                }
            }
            if (flag) {
                // The whole row for this task is replaced under its flexcollabpersons key.
                FlexPanelAp collabPersonsAp = createReturnDataPersonAp(returnDataIds, number);
                this.getView().updateControlMetadata("flexcollabpersons" + number,
                        collabPersonsAp.createControl());
            } else {
                // ^每项协作任务最多选择30位处理人^
                this.getView().getParentView().getParentView().showTipNotification(
                        ResManager.loadKDString("每项协作任务最多选择30位处理人！",
                                "SendCollabSelPersEdit_0", "hr-heo-formplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            }
        }
    }

    /**
     * Returns a fresh row for one task: the add button first, then one tile per person in the
     * merged set. As a side effect it updates modelSelPersonMap and the page cache, so both change
     * before the caller redraws.
     */
    private FlexPanelAp createReturnDataPersonAp(Object[] returnDataIds, String number) {
        FlexPanelAp collabPersonsAp = createFlexPanelAp(true, "row", "flexcollabpersons" + number,
                1);
        FlexPanelAp addAp = createAlignFlexPanelAp("column", "addflexcollabpersons", 0);
        ImageAp addImageAp = createImageAp("addimage" + number, "icons/pc/other/add_32_32.png",
                "#c7cdb3", true);
        LabelAp addLabelAp = createPersonLabelAp("addlabel",
                ResManager.loadKDString("添加", "SendCollabSelPersEdit_1", "hr-heo-formplugin",
                        new Object[0]));
        addAp.getItems().add(addImageAp);
        addAp.getItems().add(addLabelAp);
        collabPersonsAp.getItems().add(addAp);

        // 通用人员选择器用到的，每条协作任务对应的人员集合
        LinkedHashSet<String> personIds = modelSelPersonMap.get(number);
        // A non-empty existing set is extended in place; a missing or empty one is replaced by a
        // new set. Duplicate ids are absorbed by the set.
        if ((null != personIds) && (personIds.size() != 0)) {
        } else {
            personIds = new LinkedHashSet<>();
        }
        for (Object object : returnDataIds) {
            personIds.add(object.toString());
        }
        DynamicObject creatorObject;
        for (Iterator<String> it = personIds.iterator(); it.hasNext(); ) {
            // Ids with no user info get no tile but stay in the set, so they still count toward
            // the limit.
            creatorObject = UserServiceHelper.getUserBaseInfo(String.valueOf(it.next()));
            if (null == creatorObject) {
                continue;
            }
            FlexPanelAp collabPersonAp = createAlignFlexPanelAp("column",
                    "flexcollabperson" + creatorObject.getString("id"), 0);

            // The head image key "<task>image<user>" is the key customEvent splits to remove this
            // person.
            CustomImageAp personImageAp = addHeadCustomImageAp(
                    number + "image" + creatorObject.getString("id"),
                    creatorObject.getString("picturefield"));
            LabelAp personLabelAp = createPersonLabelAp(
                    "labelCollabPerson" + creatorObject.getString("id"),
                    creatorObject.getString("name"));
            collabPersonAp.getItems().add(personImageAp.getCustomControlAp());
            collabPersonAp.getItems().add(personLabelAp);
            collabPersonsAp.getItems().add(collabPersonAp);
        }
        modelSelPersonMap.put(number, personIds);
        // 缓存modelSelPersonMap数据
        FormShowParameter formShowParameter = this.getView().getParentView()
                .getFormShowParameter();
        PageCache pageCache = new PageCache(formShowParameter.getParentPageId());
        pageCache.put("modelSelPersonMap", SerializationUtils.toJsonString(modelSelPersonMap));
        return collabPersonsAp;
    }

    /*
     * 返回flexpanelap类型是rows的flex容器
     */
    private FlexPanelAp createCollabPersonAp(Set<String> collabasgnidList) {
        // Task ids must be numeric text or Long.valueOf throws.
        int i = 0;
        Long[] collabasgnids = new Long[collabasgnidList.size()];
        for (String collabasgnid : collabasgnidList) {
            collabasgnids[i] = Long.valueOf(collabasgnid);
            i++;
        }
        // One container stacks the task rows; its items are what loadCustomControlMetas hands to
        // the view.
        FlexPanelAp collabTypesAp = createFlexPanelAp(false, "rows", "flexcollabtypes", 1);
        createCollabTypes(collabasgnids, collabTypesAp);
        return collabTypesAp;
    }

    /*
     * 创建所有协作任务的控件数据
     */
    private void createCollabTypes(Long[] collabasgnids, FlexPanelAp collabTypesAp) {
        // Rows follow the order of the records the service returns, not the order of the input
        // set.
        DynamicObject[] collabTypes = OnBrdCollabAsgnServiceHelper.getCollabAsgnInfo(collabasgnids);
        for (DynamicObject collabType : collabTypes) {
            // Each task row holds a right-aligned name cell of fixed width followed by its persons
            // panel.
            FlexPanelAp collabTypeAp = createFlexPanelAp(false, "row", "flexcollabtype", 1);
            // 协作任务名称
            FlexPanelAp collabTypeNameAp = createJustifyEndFlexPanelAp("row",
                    "flexCollabTypeName" + collabType.getString("id"), 0);
            LabelAp collabTypeNamelabelAp = createLabelAp(
                    "labelCollabTypeName" + collabType.getString("id"),
                    collabType.getString("name") + ":");
            collabTypeNameAp.getItems().add(collabTypeNamelabelAp);
            collabTypeAp.getItems().add(collabTypeNameAp);
            createCollabPerson(collabType, collabTypeAp);
            collabTypesAp.getItems().add(collabTypeAp);
        }
    }

    /*
     * 创建协作人员的控件数据
     */
    private void createCollabPerson(DynamicObject collabType, FlexPanelAp collabTypeAp) {
        // Same layout as createReturnDataPersonAp, but fixed at 1150px wide and showing only
        // persons already in the map, with no merge or cache write.
        FlexPanelAp collabPersonsAp = createFlexPanelPersonAp(true, "row",
                "flexcollabpersons" + collabType.getString("id"), 1);
        // 创建添加人员按钮
        FlexPanelAp addAp = createAlignFlexPanelAp("column", "addflexcollabpersons", 0);
        ImageAp addImageAp = createImageAp("addimage" + collabType.getString("id"),
                "icons/pc/other/add_32_32.png", "#c7cdb3", true);
        LabelAp addLabelAp = createPersonLabelAp("addlabel",
                ResManager.loadKDString("添加", "SendCollabSelPersEdit_1", "hr-heo-formplugin",
                        new Object[0]));
        addAp.getItems().add(addImageAp);
        addAp.getItems().add(addLabelAp);
        collabPersonsAp.getItems().add(addAp);

        // 通用人员选择器用到的，每条协作任务对应的人员集合
        LinkedHashSet<String> personIds = modelSelPersonMap.get(collabType.getString("id"));
        // A task with no entry gets an empty set.
        if (null == personIds) {
            personIds = new LinkedHashSet<String>();
        }
        if ((null != personIds) && (personIds.size() > 0)) {
            DynamicObject creatorObject;
            for (Iterator<String> it = personIds.iterator(); it.hasNext(); ) {
                creatorObject = UserServiceHelper.getUserBaseInfo(String.valueOf(it.next()));
                if (null == creatorObject) {
                    continue;
                }
                FlexPanelAp collabPersonAp = createAlignFlexPanelAp("column",
                        "flexcollabperson" + creatorObject.getString("id"), 0);

                CustomImageAp personImageAp = addHeadCustomImageAp(
                        collabType.getString("id") + "image" + creatorObject.getString("id"),
                        creatorObject.getString("picturefield"));

                LabelAp personLabelAp = createPersonLabelAp(
                        "labelCollabPerson" + creatorObject.getString("id"),
                        creatorObject.getString("name"));
                collabPersonAp.getItems().add(personImageAp.getCustomControlAp());
                collabPersonAp.getItems().add(personLabelAp);
                collabPersonsAp.getItems().add(collabPersonAp);
            }
        } else {
            personIds = new LinkedHashSet<String>();
        }
        // Storing the set, even an empty one, lets later size checks and merges find a set for
        // every displayed task.
        modelSelPersonMap.put(collabType.getString("id"), personIds);
        collabTypeAp.getItems().add(collabPersonsAp);
    }

    /*
     * 创建flex-end对齐的flexpanelap
     */
    private FlexPanelAp createJustifyEndFlexPanelAp(String direction, String flexName,
            Integer grow) {
        // The fixed 85px width and flex-end justification line task names up against the persons
        // panel.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setWidth(new LocaleString("85px"));
        flexPanelAp.setJustifyContent("flex-end");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);

        return flexPanelAp;
    }

    /*
     * 创建居左居中且带有margin的flexpanelap
     */
    private FlexPanelAp createAlignFlexPanelAp(String direction, String flexName, Integer grow) {
        // Centres children on the cross axis and offsets each tile 20px from its left neighbour.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setOverflow("visiable");
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);

        return flexPanelAp;
    }

    /*
     * 创建flex容器控件，允许是否换行、重新设置方向和对齐、边距
     */
    private FlexPanelAp createFlexPanelAp(Boolean wrap, String direction, String flexName,
            Integer grow) {
        // The 10px bottom margin separates stacked rows.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(wrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("flex-start");
        flexPanelAp.setAlignContent("flex-start");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /*
     * 创建显示人员的flex容器控件，允许是否换行、重新设置方向和对齐、边距
     */
    private FlexPanelAp createFlexPanelPersonAp(Boolean wrap, String direction, String flexName,
            Integer grow) {
        // Differs from createFlexPanelAp only by its fixed 1150px width.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(wrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setJustifyContent("flex-start");
        flexPanelAp.setAlignItems("flex-start");
        flexPanelAp.setAlignContent("flex-start");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setGrow(grow);
        flexPanelAp.setWidth(new LocaleString("1150px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);

        return flexPanelAp;
    }

    /*
     * 创建文本控件，设置文字
     */
    private LabelAp createLabelAp(String id, String name) {
        // Used for task names; the 3px left margin separates the text from the cell edge.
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

    /*
     * 创建显示处理人名称文本控件，设置文字
     */
    private LabelAp createPersonLabelAp(String id, String name) {
        // The fixed 50px centred width gives every person name and the add caption the same width
        // below their images.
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

    /*
     * 创建图片控件，可设置是否可点击
     */
    private ImageAp createImageAp(String imageId, String imageKey, String foreColor,
            Boolean isClick) {
        // A 30px square with an 88px radius is drawn as a circle.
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
        imageAp.setRadius("88px");
        // When isClick is false the clickable flag is left at the control's default.
        if (isClick) {
            imageAp.setClickable(true);
        }
        return imageAp;
    }

    /*
     * 创建显示处理人头像自定义控件
     */
    private CustomImageAp addHeadCustomImageAp(String imageId, String imageKey) {
        // Avatar for one chosen person, drawn from the user's picture field at the same 30px size
        // and bottom margin as the add image.
        CustomImageAp imageAp = new CustomImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("30px"));
        imageAp.setHeight(new LocaleString("30px"));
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
