/*
 * Renders the failed items of one pre-entry check group as a list of warnings and lets the user
 * mark weak warnings as ignored. loadCustomControlMetas builds the rows from the custom parameters
 * "checkresultlist" and "person". It records each item's ignore flag in the app cache
 * "heo_checklistwarning" under the person id. Because the ignore label and checkbox are created at
 * runtime, onGetControl supplies their control objects and routes their clicks to click. click
 * flips the item's flag, redraws its checkbox and updates both that cache and the parent's
 * "heo_procedurecheck" cache (item list and group status), then saves the flag through the
 * pre-entry validation service.
 */
package kd.hr.heo.formplugin.web.processing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.CheckLevelEnum;
import kd.hr.heo.common.checkenum.CheckStatusEnum;

/**
 * @Description: 预入职检查结果列表的预警数据的插件类，
 *               该插件类是动态表单panel的插件。
 */
public class CheckResultListWarningPlugin extends HRDynamicFormBasePlugin {
    /**
     * 忽略标志码。
     */
    private static final int CODE_IGNORE = 1;
    /**
     * 未忽略标志码。
     */
    private static final int CODE_NOTIGNORE = 0;
    /**
     * 预入职检查结果列表预警数据相关标识：忽略状态的缓存名
     */
    private static final String HEO_CHECKLISTWARNING = "heo_checklistwarning";
    /**
     * 预入职检查结果列表预警数据相关标识：忽略前缀。
     */
    private static final String LBL_IGNORE = "lblignore";
    /**
     * 预入职检查结果列表预警数据相关标识：勾选按钮前缀。
     */
    private static final String VEC_CHECKBOX = "veccheckbox";
    /**
     * 预入职检查结果列表预警数据相关标识：勾选按钮未选中处的颜色。
     */
    private static final String COLOR_999999 = "#999999";
    /**
     * 预入职检查结果列表预警数据相关标识：勾选按钮选中处的颜色。
     */
    private static final String COLOR_5582F3 = "#5582F3";
    /**
     * 预入职检查结果列表预警数据相关标识：勾选按钮未选中的字体样式。
     */
    private static final String FONTCLASS_UNSELECTED = "kdfont kdfont-fuxuankuangweixuanzhong_fang";
    /**
     * 预入职检查结果列表预警数据相关标识：勾选按钮选中的字体样式。
     */
    private static final String FONTCLASS_SELECTED = "kdfont kdfont-fuxuankuangxuanzhong_fang";
    /**
     * 预入职检查结果列表预警数据相关标识：上拉下拉标志
     */
    private static final String LBL_POPFLAG = "lblpopflag";
    /**
     * 预入职检查结果列表预警数据相关标识：检查项列表数据在本地缓存key串值。
     */
    private static final String CACHEKEY_CHECKLISTINFO = "checklistinfo";
    /**
     * 预入职检查结果列表预警数据相关标识：检查类型状态字段的map键串值
     */
    private static final String MAPKEY_CHECKSTATE = "checkstate";
    /**
     * 预入职检查结果列表预警数据相关标识：主键id字段的map键串值
     */
    private static final String MAPKEY_ID = "id";
    /**
     * 预入职检查结果列表预警数据相关标识：是否忽略字段的map键串值
     */
    private static final String MAPKEY_ISIGNORE = "isIgnore";
    /**
     * 预入职检查结果列表预警数据相关标识：预入职检查结果表数据ID字段的map键串值
     */
    private static final String MAPKEY_RESULTID = "resultId";
    /**
     * 预入职检查结果列表预警数据相关标识：层次字段的map键串值
     */
    private static final String MAPKEY_LEVEL = "level";
    /**
     * 预入职检查结果列表预警数据相关标识：状态字段的map键串值
     */
    private static final String MAPKEY_STATUS = "status";
    /**
     * 预入职检查结果列表预警数据相关标识：二值为否的map值。
     */
    private static final String FLAG_NO = "N";
    /**
     * 预入职检查结果列表预警数据相关标识：描述字段的map键串值
     */
    private static final String MAPKEY_DESC = "desc";
    /**
     * 预入职检查结果列表预警数据相关标识：二值为是的map值。
     */
    private static final String FLAG_YES = "Y";
    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Keys come from the runtime controls built in createCheckListPanelAp, where the prefix is
        // followed by the check item id.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (key.contains(LBL_IGNORE) || key.contains(VEC_CHECKBOX)) {
            IHRAppCache appCache = HRAppCache.get(HEO_CHECKLISTWARNING);
            String personId = (String) getView().getFormShowParameter().getCustomParam("person");
            // Assumes createCheckListPanelAp already stored this person's map; the cast of the
            // item's entry below also needs that item to have had a non-null id.
            Map<String, Object> pageCache = (Map<String, Object>) appCache.get(personId, Map.class);

            // 获取忽略项目ID
            String itemId = "";
            if(key.contains(LBL_IGNORE)){
                // Example: both "lblignore123" and "veccheckbox123" give item id "123", so the
                // label and the checkbox toggle the same item. The prefix is cut off by its
                // length, so it must sit at the start of the key.
                itemId = key.substring(LBL_IGNORE.length());
            }else if(key.contains(VEC_CHECKBOX)){
                itemId = key.substring(VEC_CHECKBOX.length());
            }
            String checkBoxKey = VEC_CHECKBOX + itemId;
            // 获取是否忽略标志
            int isIgnore = (int) pageCache.get(itemId);
            // Any stored value other than CODE_IGNORE counts as not ignored and becomes
            // CODE_IGNORE; only 1 flips back to 0.
            int newIsIgnore = CODE_IGNORE;
            if(isIgnore == CODE_IGNORE){
                newIsIgnore = CODE_NOTIGNORE;
            }

            // 取反，更新忽略小按钮状态
            if(isIgnore == CODE_IGNORE){
                // Was ignored, now not: the checkbox is redrawn grey and unselected, using the
                // same builder as the first render so only colour and icon change.
                VectorAp checkBoxAp = customCheckBoxAp(checkBoxKey, COLOR_999999, FONTCLASS_UNSELECTED);
                getView().updateControlMetadata(checkBoxKey, checkBoxAp.createControl());
            }else{
                // Was not ignored, now ignored: the checkbox is redrawn blue and selected.
                VectorAp checkBoxAp = customCheckBoxAp(checkBoxKey, COLOR_5582F3, FONTCLASS_SELECTED);
                getView().updateControlMetadata(checkBoxKey, checkBoxAp.createControl());
            }
            // 缓存忽略小按钮状态
            pageCache.put(itemId, newIsIgnore);
            // The updated map is written back so the next click on this item reads the new flag.
            appCache.put(personId, pageCache);

            // 获取单组数据
            IHRAppCache parentAppCache = HRAppCache.get("heo_procedurecheck");
            // cachekey names this group's entry in the parent cache and also carries its position,
            // as used for the index below.
            String cacheKey = (String) getView().getFormShowParameter().getCustomParam("cachekey");
            Map<String, Object> parentPageCache = (Map<String, Object>) parentAppCache.get(personId, Map.class);
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) parentPageCache.get(cacheKey);
            // Only the first map whose id matches the item is changed; the group status is then
            // computed from the updated list.
            for (Map<String, Object> objectMap : mapList) {
                if(itemId.equals(objectMap.get(MAPKEY_ID).toString())){
                    objectMap.put(MAPKEY_ISIGNORE, newIsIgnore);
                    break;
                }
            }
            // 获取此次检查项最终结果状态
            String status = checkResultStatus(mapList);
            // Example: cachekey "lblpopflag2" gives index 2 into checklistinfo.
            int index = Integer.parseInt(cacheKey.substring(LBL_POPFLAG.length()));
            // 获取此次检查大项的检查结果数据
            List<Map<String, Object>> checkListInfo = (List<Map<String, Object>>) parentPageCache.get(CACHEKEY_CHECKLISTINFO);
            Map<String, Object> dataMap = checkListInfo.get(index);
            // The group's summary status in checklistinfo is replaced so the parent list shows the
            // outcome of the toggle.
            dataMap.put(MAPKEY_CHECKSTATE, status);
            // 重写缓存
            parentPageCache.put(CACHEKEY_CHECKLISTINFO, checkListInfo);
            parentPageCache.put(cacheKey, mapList);
            // The item list and the summary list are both stored back under the person id before
            // the service call, so the database write comes last, after both caches.
            parentAppCache.put(personId, parentPageCache);

            //获取检查结果表id和是否忽略信息，更新预入职检查结果表
            Map<String,Object> param = new HashMap<String,Object>();
            // itemId must parse as a long; it is the check result row id carried in the control
            // keys.
            param.put(MAPKEY_RESULTID,Long.parseLong(itemId));
            param.put(MAPKEY_ISIGNORE,newIsIgnore);
            IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
            // Persists the new ignore flag for this result row.
            preEntryValidateService.ignoreItemValidate(param);
        }
    }

    /**
     * 获取一组检查结果最终的状态，根据：
     * 只要有一个检查项为强预警且未通过，则总体状态为不通过，直接返回。
     * 有一个检查项未通过且未忽略，总体状态为有检查项未修复。
     * 否则最终状态为通过。
     * @param mapList
     * @return
     */
    private String checkResultStatus(List<Map<String, Object>> mapList){
        // Starts at PASS; TOSUPPLY may overwrite it, and a strong failure returns FAIL at once
        // without reading later items. Example: [weak N ignored, weak N not ignored] gives
        // TOSUPPLY, [weak N ignored] alone gives PASS, and any strong N gives FAIL.
        String result = CheckStatusEnum.PASS.getValue();
        for (Map<String, Object> objectMap : mapList) {
            String warningLevel = (String) objectMap.get(MAPKEY_LEVEL);
            String status = (String) objectMap.get(MAPKEY_STATUS);
            // Every map must carry an integer isIgnore; a missing value fails this cast even for
            // items that passed.
            int isIgnore = (int)objectMap.get(MAPKEY_ISIGNORE);
            if(CheckLevelEnum.STRONG.getName().equals(warningLevel) && FLAG_NO.equals(status)){
                return CheckStatusEnum.FAIL.getValue();
            } else if(FLAG_NO.equals(status) && HRObjectUtils.equals(CODE_NOTIGNORE, isIgnore)){
                result = CheckStatusEnum.TOSUPPLY.getValue();
            }
        }
        return result;
    }

    /**
     * 加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The source is the show parameter, so the check list and person id come straight from
        // what the opener passed.
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        List<Map<String, Object>> checkResultList =  (List<Map<String, Object>>)formShowParameter.getCustomParam("checkresultlist");
        String personId = (String) formShowParameter.getCustomParam("person");
        FlexPanelAp checkListPanelAp = createCheckListPanelAp(personId, checkResultList);
        Map<String, Object> params = new HashMap<>();
        params.put(MAPKEY_ID, "flexcheckresultlist");
        // Only the generated children are handed over, under the id of the existing
        // "flexcheckresultlist" panel, so that panel is filled with the warning rows.
        params.put("items", checkListPanelAp.createControl().get("items"));
        e.getItems().add(params);
    }

    /**
     * 获取自定义的忽略标签控件和勾选框控件
     * @param e 事件参数
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);


        String key = e.getKey();
        // Label and checkbox keys contain the item id, so one test per prefix covers every row;
        // other runtime keys, such as row panels, icons and text labels, get no control here.
        // Registering this plugin as click listener is what makes click fire for these two kinds.
        if(key.contains(LBL_IGNORE)){
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);

        }else if(key.contains(VEC_CHECKBOX)){
            Vector checkBox = new Vector();
            checkBox.setKey(key);
            checkBox.setView(this.getView());
            checkBox.addClickListener(this);
            e.setControl(checkBox);
        }
    }

    /**
     * 加载一组检查结果的数据。已通过的检查项不加载。
     * @param personId
     * @param checkResultList
     * @return
     */
    private FlexPanelAp createCheckListPanelAp(String personId, List<Map<String, Object>> checkResultList){
        // 获取当前缓存的忽略信息
        IHRAppCache appCache = HRAppCache.get(HEO_CHECKLISTWARNING);
        // A missing map for this person starts empty; it is stored only once a failed item with an
        // id is met.
        Map<String, Object> pageCache = (Map<String, Object>) appCache.get(personId, Map.class);
        if(pageCache == null){
            pageCache = new HashMap<>();
        }
        FlexPanelAp checkListPanelAp = new FlexPanelAp();
        // 预入职检查结果列表
        checkListPanelAp.setKey("flexcheckresultlist");
        checkListPanelAp.setAlignItems("stretch");
        checkListPanelAp.setDirection("column");
        checkListPanelAp.setWrap(false);

        // 绘制每条检查结果数据
        int size = checkResultList.size();
        for (int i = 0; i < size; i++) {
            // 处理警告信息字符串，未通过时显示
            Map<String, Object> checkResultMap = checkResultList.get(i);
            String status = (String) checkResultMap.get(MAPKEY_STATUS);
            // Any status other than "Y" is treated as failed and drawn; passed items add no row.
            if(!FLAG_YES.equals(status)){
                Long itemId = (Long) checkResultMap.get(MAPKEY_ID);
                String warningLevel;
                int isIgnore;
                String warnInfoText;
                // 无检查项ID时按强预警处理
                if(itemId == null){
                    // Items without an id cannot be ignored: they are drawn as strong warnings
                    // with no cache entry and no ignore controls.
                    warningLevel = CheckLevelEnum.STRONG.getName();
                    isIgnore = CODE_NOTIGNORE;
                    warnInfoText = (String) checkResultMap.get(MAPKEY_DESC);
                }else{
                    warningLevel = (String) checkResultMap.get(MAPKEY_LEVEL);
                    // The cast requires an integer isIgnore on every failed item that has an id.
                    isIgnore = (int) checkResultMap.get(MAPKEY_ISIGNORE);
                    warnInfoText = (String) checkResultMap.get(MAPKEY_DESC);
                    // 将项目id设为键存入缓存中
                    pageCache.put(itemId.toString(), isIgnore);
                    // The cache is rewritten after each item; click later reads these entries by
                    // item id.
                    appCache.put(personId, pageCache);
                }

                // 警告列表的单条列表信息
                FlexPanelAp listItemPanelAp = customListItemPanelAp("flexlistitem"+i);
                // Strong warnings keep the red icon colour.
                String foreColor = "#FF3737";
                String fontClass = "kdfont kdfont-jinggao";
                // 不为强预警，警告图标都显示黄色
                if (!CheckLevelEnum.STRONG.getName().equals(warningLevel)) {
                    foreColor = "#FF903D";
                }
                // 警告图标
                VectorAp warningVectorAp = customWarningVectorAp("vecwarningicon"+i, foreColor, fontClass);
                // 警告信息文本
                LabelAp infoLabelAp = textInfoLabelAp("lbltextinfo"+i, warnInfoText);
                // Order within a row is icon, then text, then the optional ignore panel.
                listItemPanelAp.getItems().add(warningVectorAp);
                listItemPanelAp.getItems().add(infoLabelAp);

                // 不为强预警，即为弱预警才显示忽略按钮
                if (!CheckLevelEnum.STRONG.getName().equals(warningLevel)) {
                    // 忽略选项
                    FlexPanelAp ignorePanelAp = customIgnorePanelAp("flexignorepanel" + itemId);
                    // 当前项目数据的忽略按钮
                    LabelAp ignoreLabelAp = customIgnoreLabelAp(LBL_IGNORE + itemId);
                    // 当前项目数据的忽略勾选按钮的颜色和字体
                    String checkBoxColor = COLOR_999999;
                    String checkBoxFontClass = FONTCLASS_UNSELECTED;
                    // The initial checkbox state follows the stored flag and matches the colours
                    // click applies when toggling.
                    if(isIgnore == CODE_IGNORE){
                        checkBoxColor = COLOR_5582F3;
                        checkBoxFontClass = FONTCLASS_SELECTED;
                    }
                    // 忽略勾选按钮
                    VectorAp checkBoxAp = customCheckBoxAp(VEC_CHECKBOX + itemId, checkBoxColor, checkBoxFontClass);
                    ignorePanelAp.getItems().add(checkBoxAp);
                    ignorePanelAp.getItems().add(ignoreLabelAp);
                    listItemPanelAp.getItems().add(ignorePanelAp);
                }
                checkListPanelAp.getItems().add(listItemPanelAp);
            }
        }
        // Returns only the panel description; loadCustomControlMetas takes its items into the
        // form.
        return checkListPanelAp;
    }

    private FlexPanelAp customListItemPanelAp(String apKey){
        // Rows keep their natural size in the column and stay on one line, and the 20px bottom
        // margin spaces them apart.
        FlexPanelAp listItemPanelAp = new FlexPanelAp();
        listItemPanelAp.setKey(apKey);
        listItemPanelAp.setGrow(0);
        listItemPanelAp.setShrink(0);
        listItemPanelAp.setWrap(false);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("20px");
        style.setMargin(margin);
        listItemPanelAp.setStyle(style);
        return listItemPanelAp;
    }


    private VectorAp customWarningVectorAp(String apKey, String foreColor, String fontClass){
        // A fixed 14px round icon with hover styling off; grow and shrink of 0 keep it from
        // resizing next to long text.
        VectorAp warningVectorAp = new VectorAp();
        warningVectorAp.setKey(apKey);
        warningVectorAp.setGrow(0);
        warningVectorAp.setShrink(0);
        warningVectorAp.setFontSize(14);
        warningVectorAp.setForeColor(foreColor);
        warningVectorAp.setfontClass(fontClass);
        warningVectorAp.setRadius("50%");
        warningVectorAp.setNeedHoverClass(false);
        warningVectorAp.setWidth(new LocaleString("14px"));
        warningVectorAp.setHeight(new LocaleString("14px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("2px");
        margin.setLeft("1px");
        style.setMargin(margin);
        warningVectorAp.setStyle(style);
        return warningVectorAp;
    }

    private LabelAp textInfoLabelAp(String apKey, String name){
        // The text label is the only row child allowed to shrink, and auto-wrap lets long warning
        // text break across lines instead of pushing the ignore controls out.
        LabelAp textInfoLabelAp = new LabelAp();
        textInfoLabelAp.setKey(apKey);
        textInfoLabelAp.setName(new LocaleString(name));
        textInfoLabelAp.setGrow(0);
        textInfoLabelAp.setShrink(1);
        textInfoLabelAp.setAutoTextWrap(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("9px");
        margin.setRight("5px");
        style.setMargin(margin);
        textInfoLabelAp.setStyle(style);
        return textInfoLabelAp;
    }
    /**
     * 忽略选项的面板
     * @param apKey
     * @return
     */
    private FlexPanelAp customIgnorePanelAp(String apKey){
        // flex-end pushes the checkbox and its label to the end of the row, and center aligns them
        // with each other.
        FlexPanelAp ignorePanelAp = new FlexPanelAp();
        ignorePanelAp.setKey(apKey);
        ignorePanelAp.setJustifyContent("flex-end");
        ignorePanelAp.setAlignItems("center");
        return ignorePanelAp;
    }

    /**
     * 忽略勾选按钮
     * @param apKey
     * @return
     */
    private VectorAp customCheckBoxAp(String apKey, String foreColor, String fontClass){
        // Used both for the first render and for redraws in click, so a toggled checkbox keeps the
        // same size and spacing.
        VectorAp checkBoxVectorAp = new VectorAp();
        checkBoxVectorAp.setKey(apKey);
        checkBoxVectorAp.setFontSize(14);
        checkBoxVectorAp.setForeColor(foreColor);
        checkBoxVectorAp.setfontClass(fontClass);
        checkBoxVectorAp.setRadius("50%");
        checkBoxVectorAp.setAlignSelf("center");
        checkBoxVectorAp.setWidth(new LocaleString("16px"));
        checkBoxVectorAp.setHeight(new LocaleString("16px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("5px");
        style.setMargin(margin);
        checkBoxVectorAp.setStyle(style);
        return checkBoxVectorAp;
    }

    /**
     * 忽略按钮
     * @param apKey
     * @return
     */
    private LabelAp customIgnoreLabelAp(String apKey){
        // Clickable so that clicks reach click through the listener added in onGetControl; the
        // text is loaded from resources and shown in the same blue as a selected checkbox.
        LabelAp ignoreLabelAp = new LabelAp();
        ignoreLabelAp.setKey(apKey);
        ignoreLabelAp.setName(new LocaleString(ResManager.loadKDString("忽略", "CheckResultListWarningPlugin_0", "hr-heo-formplugin", new Object[0])));
        ignoreLabelAp.setClickable(true);
        ignoreLabelAp.setForeColor(COLOR_5582F3);
        ignoreLabelAp.setGrow(0);
        ignoreLabelAp.setShrink(0);
        return ignoreLabelAp;
    }
}
