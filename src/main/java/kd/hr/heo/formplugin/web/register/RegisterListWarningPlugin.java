/*
 * Builds a popup list of the pre-entry validation warnings for one record and lets the user mark
 * non-strong items as ignored. When the form loads, loadCustomControlMetas turns the
 * "checkresultlist" custom parameter into rows, one per item that did not pass, and stores each
 * item's ignore flag in a page cache. onGetControl gives the runtime-created ignore labels and
 * checkboxes a click listener. click then reloads three cached structures from the grandparent
 * view's page cache and flips one item's flag. It redraws the item's checkbox, recomputes the
 * record's overall status, writes the caches back and sends the new flag to the validate service.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.CheckLevelEnum;
import kd.hr.heo.common.checkenum.CheckStatusEnum;

/**
 * @description 预入职提醒及校验警示信息插件 *
 */
public class RegisterListWarningPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(RegisterListWarningPlugin.class);
    /**
     * 是否忽略自定义参数
     **/
    private static final int CODE_IGNORE = 1;
    /**
     * Ignore code for an item that is not ignored; checkResultStatus only counts an unpassed item
     * toward the to-supply state when its code equals this value.
     */
    private static final int CODE_NOTIGNORE = 0;
    /**
     * 忽略标签Key前缀
     **/
    private static final String LBL_IGNORE = "lblignore";
    /**
     * Key prefix of the checkbox vectors. As with LBL_IGNORE, the rest of the key is the
     * validation item id, so a click on either control leads back to the same item.
     */
    private static final String VEC_CHECKBOX = "veccheckbox";
    /**
     * 复选框颜色默认为灰色
     **/
    private static final String COLOR_999999 = "#999999";
    /**
     * 复选框勾选时的颜色
     **/
    private static final String COLOR_5582F3 = "#5582F3";
    /**
     * 复选框图标-默认不勾选效果
     **/
    private static final String FONTCLASS_UNSELECTED = "kdfont kdfont-fuxuankuangweixuanzhong_fang";
    /**
     * 复选框图标-勾选效果
     **/
    private static final String FONTCLASS_SELECTED = "kdfont kdfont-fuxuankuangxuanzhong_fang";
    /**
     * 弹出标识前缀
     **/
    private static final String LBL_POPFLAG = "lblpopflag";
    /**
     * 校验结果明细集合mapkey：校验状态
     **/
    private static final String MAPKEY_CHECKSTATE = "checkstate";
    /**
     * 校验结果明细集合mapkey：是否忽略
     **/
    private static final String MAPKEY_ISIGNORE = "isIgnore";
    /**
     * 校验结果明细集合mapkey：预警级别
     **/
    private static final String MAPKEY_LEVEL = "level";
    /**
     * 校验结果明细集合mapkey：预警状态
     **/
    private static final String MAPKEY_STATUS = "status";
    /**
     * 未通过标识
     **/
    private static final String FLAG_NO = "N";
    /**
     * 校验结果明细集合mapkey：描述
     **/
    private static final String MAPKEY_DESC = "desc";
    /**
     * 通过标识
     **/
    private static final String FLAG_YES = "Y";
    /**
     * 警告信息缓存
     **/
    private HashMap<String, Object> checkWarningHashMap = new HashMap<>();
    /**
     * 全部校验项目缓存
     **/
    private HashMap<String, Object> checkHashMap = new HashMap<>();
    /**
     * 校验预览列表
     **/
    private List<Map<String, Object>> checkListInfo = new ArrayList<>();

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }


    /**
     * Reloads the maps from the page cache before each change instead of relying on the fields,
     * which are only filled while the panel is built.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Both the ignore label and its checkbox toggle the same item; clicks on any other control
        // do nothing here.
        if (key.contains(LBL_IGNORE) || key.contains(VEC_CHECKBOX)) {
            //获取缓存数据
            IPageCache pageCache = (IPageCache) this.getView().getParentView().getParentView().getService(IPageCache.class);
            try {
                // A failed read is only logged, and the method goes on with whatever the fields
                // already held.
                checkWarningHashMap = HRJSONUtils.cast(pageCache.get("checkWarningHashMap"), HashMap.class, new Class[]{String.class, Object.class});
                checkHashMap = HRJSONUtils.cast(pageCache.get("checkHashMap"), HashMap.class, new Class[]{String.class, Object.class});
                checkListInfo = (List<Map<String, Object>>) HRJSONUtils.cast(pageCache.get("checkListInfo"), ArrayList.class);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            //获取点击元素id
            String itemId = "";
            // The id is everything after the prefix length, so the prefix must start the key:
            // "lblignore123" and "veccheckbox123" both give itemId "123".
            if (key.contains(LBL_IGNORE)) {
                itemId = key.substring(LBL_IGNORE.length());
            } else if (key.contains(VEC_CHECKBOX)) {
                itemId = key.substring(VEC_CHECKBOX.length());
            }
            // The checkbox is redrawn whichever control was clicked, so its key is rebuilt from
            // the id.
            String checkBoxKey = VEC_CHECKBOX + itemId;
            Object object = checkWarningHashMap.get(itemId);
            // Requires that the item id was stored in the cached ignore map with an integer value,
            // as createCheckListPanelAp does for every unpassed item.
            int isIgnore = (int) object;
            int newIsIgnore = CODE_IGNORE;
            /**根据是否缓存忽略来处理点击事件**/
            if (isIgnore == CODE_IGNORE) {
                newIsIgnore = CODE_NOTIGNORE;
            }
            // The redraw follows the old value: a previously ignored item gets the unselected grey
            // icon, otherwise the selected icon.
            if (isIgnore == CODE_IGNORE) {
                VectorAp checkBoxAp = customCheckBoxAp(checkBoxKey, COLOR_999999, FONTCLASS_UNSELECTED);
                this.getView().updateControlMetadata(checkBoxKey, checkBoxAp.createControl());
            } else {
                VectorAp checkBoxAp = customCheckBoxAp(checkBoxKey, COLOR_5582F3, FONTCLASS_SELECTED);
                this.getView().updateControlMetadata(checkBoxKey, checkBoxAp.createControl());
            }
            checkWarningHashMap.put(itemId, newIsIgnore);
            // The cachekey parameter names this record's entry in checkHashMap and has the form
            // LBL_POPFLAG plus the record's index in checkListInfo.
            String cacheKey = (String) this.getView().getFormShowParameter().getCustomParam("cachekey");
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) checkHashMap.get(cacheKey);
            //更新校验项目缓存中忽略字段
            for (Map<String, Object> objectMap : mapList) {
                // Ids are compared as strings, so a numeric id in the map matches the string
                // itemId. Only the first matching item is updated.
                if (itemId.equals(objectMap.get("id").toString())) {
                    objectMap.put(MAPKEY_ISIGNORE, newIsIgnore);
                    break;
                }
            }
            //更新当前记录校验结果状态信息
            String status = checkResultStatus(mapList);
            // Example: a cacheKey of "lblpopflag2" gives index 2, so the third record in
            // checkListInfo receives the recomputed check state.
            int index = Integer.parseInt(cacheKey.substring(LBL_POPFLAG.length()));
            Map<String, Object> dataMap = checkListInfo.get(index);
            dataMap.put(MAPKEY_CHECKSTATE, status);
            //更新缓存信息
            checkHashMap.put(cacheKey, mapList);
            try {
                // All three structures are written back as JSON. The cache is updated before the
                // service call below, so it already shows the new flag even if that call fails.
                pageCache.put("checkWarningHashMap", HRJSONUtils.toString(checkWarningHashMap));
                pageCache.put("checkHashMap", HRJSONUtils.toString(checkHashMap));
                pageCache.put("checkListInfo", HRJSONUtils.toString(checkListInfo));
            } catch (IOException e) {
                logger.error(e.getMessage());
            }

            Map<String, Object> param = new HashMap<>();
            // resultId must parse as a long, so a non-numeric item id throws NumberFormatException
            // here.
            param.put("resultId", Long.parseLong(itemId));
            param.put("isIgnore", newIsIgnore);
            IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
            preEntryValidateService.ignoreItemValidate(param);
        }
    }

    /**
     * 获取校验项目的整体结果状态 若校验项目中存在校验不通过的警示等级"强"的项目，则返回不通过 若存在校验不通过且未忽略的项目，则返回"待补充"
     *
     * @param mapList 校验项目列表
     * @return 整体校验状态
     */
    private String checkResultStatus(List<Map<String, Object>> mapList) {
        // Example: a non-strong failed item that is ignored plus a passed item gives PASS.
        // Un-ignoring the failed item gives TOSUPPLY. Any strong failed item returns FAIL at once,
        // whatever the ignore flags say.
        String result = CheckStatusEnum.PASS.getValue();
        for (Map<String, Object> objectMap : mapList) {
            String warningLevel = (String) objectMap.get(MAPKEY_LEVEL);
            String status = (String) objectMap.get(MAPKEY_STATUS);
            // Every item, passed ones included, must carry an integer ignore code, or the unboxing
            // cast fails.
            int isIgnore = (int) objectMap.get(MAPKEY_ISIGNORE);
            if (CheckLevelEnum.STRONG.getName().equals(warningLevel) && FLAG_NO.equals(status)) {
                return CheckStatusEnum.FAIL.getValue();
            } else if (FLAG_NO.equals(status) && HRObjectUtils.equals(CODE_NOTIGNORE, isIgnore)) {
                //检验若通过则无需显示暂不提供的信息
                result = CheckStatusEnum.TOSUPPLY.getValue();
            }
        }
        return result;
    }

    /**
     * Adds the generated rows as the child items of the existing "flexcheckresultlist" control.
     * Only "items" is copied, so the panel's own layout settings set below are not sent.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        /**获取操作按钮校验结果信息列表**/
        List<Map<String, Object>> checkResultList = (List<Map<String, Object>>) formShowParameter.getCustomParam("checkresultlist");
        /**创建弹框页签校验项目列表的面板**/
        FlexPanelAp checkListPanelAp = createCheckListPanelAp(formShowParameter, checkResultList);
        Map<String, Object> params = new HashMap<>();
        params.put("id", "flexcheckresultlist");
        params.put("items", checkListPanelAp.createControl().get("items"));
        e.getItems().add(params);
    }

    /**
     * The ignore labels and checkboxes exist only as runtime metadata, so the view gets their
     * control objects here. Registering this plugin as click listener is what routes their clicks
     * to click. Keys are matched by prefix substring.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key.contains(LBL_IGNORE)) {
            Label label = new Label();
            label.setKey(key);
            label.setView(this.getView());
            label.addClickListener(this);
            e.setControl(label);
        } else if (key.contains(VEC_CHECKBOX)) {
            Vector checkBox = new Vector();
            checkBox.setKey(key);
            checkBox.setView(this.getView());
            checkBox.addClickListener(this);
            e.setControl(checkBox);
        }

    }

    /**
     * 创建弹框页签校验列表
     *
     * @param formShowParameter 父页面formShowParameter
     * @param checkResultList   校验结果集合
     * @return 校验列表flex面板
     */
    private FlexPanelAp createCheckListPanelAp(FormShowParameter formShowParameter, List<Map<String, Object>> checkResultList) {
        FlexPanelAp checkListPanelAp = new FlexPanelAp();
        checkListPanelAp.setKey("flexcheckresultlist");
        checkListPanelAp.setAlignItems("stretch");
        // Rows stack vertically and stretch to the panel's width.
        checkListPanelAp.setDirection("column");
        //不换行
        checkListPanelAp.setWrap(false);
        int size = checkResultList.size();
        // Row keys use the loop index, including items that are skipped, so keys can have gaps:
        // statuses N, Y, N give flexlistitem0 and flexlistitem2.
        for (int i = 0; i < size; i++) {
            Map<String, Object> checkResultMap = checkResultList.get(i);
            // Each entry needs a Long id, String level, status and desc, and an Integer ignore
            // code.
            Long itemId = (Long) checkResultMap.get("id");
            String warningLevel = (String) checkResultMap.get(MAPKEY_LEVEL);
            String status = (String) checkResultMap.get(MAPKEY_STATUS);
            int isIgnore = (int) checkResultMap.get(MAPKEY_ISIGNORE);
            String warnInfoText = (String) checkResultMap.get(MAPKEY_DESC);
            if (FLAG_YES.equals(status)) {
                continue;
            }
            // Only unpassed items are recorded. The whole map built so far is rewritten to the
            // page cache named by the parentpageid parameter on every such item.
            checkWarningHashMap.put(itemId.toString(), isIgnore);
            PageCache pageCache = new PageCache((String) formShowParameter.getCustomParam("parentpageid"));
            pageCache.put("checkWarningHashMap", SerializationUtils.toJsonString(checkWarningHashMap));
            //项目信息css
            FlexPanelAp listItemPanelAp = customListItemPanelAp("flexlistitem" + i);

            //默认为高级的颜色
            String foreColor = "#FF3737";
            String fontClass = "kdfont kdfont-xiangqing";
            if (!CheckLevelEnum.STRONG.getName().equals(warningLevel)) {
                foreColor = "#FF903D";
            }
            VectorAp warningVectorAp = customWarningVectorAp("vecwarningicon" + i, foreColor, fontClass);
            LabelAp infoLabelAp = textInfoLabelAp("lbltextinfo" + i, warnInfoText);
            listItemPanelAp.getItems().add(warningVectorAp);
            listItemPanelAp.getItems().add(infoLabelAp);
            // Strong failed items get no ignore checkbox, since checkResultStatus returns FAIL for
            // them regardless of the flag.
            if (!CheckLevelEnum.STRONG.getName().equals(warningLevel)) {
                // The ignore panel, label and checkbox are keyed by item id rather than row index,
                // so click can parse the id back out of the key.
                FlexPanelAp ignorePanelAp = customIgnorePanelAp("flexignorepanel" + itemId.toString());
                LabelAp ignoreLabelAp = customIgnoreLabelAp(LBL_IGNORE + itemId.toString());
                // 不勾选为未忽略 ； 勾选为忽略
                String checkBoxColor = COLOR_999999;
                String checkBoxFontClass = FONTCLASS_UNSELECTED;
                // The initial checkbox look uses the same mapping as the redraw in click: ignored
                // means selected, anything else unselected.
                if (isIgnore == CODE_IGNORE) {
                    checkBoxColor = COLOR_5582F3;
                    checkBoxFontClass = FONTCLASS_SELECTED;
                }
                VectorAp checkBoxAp = customCheckBoxAp(VEC_CHECKBOX + itemId.toString(), checkBoxColor, checkBoxFontClass);
                ignorePanelAp.getItems().add(checkBoxAp);
                ignorePanelAp.getItems().add(ignoreLabelAp);
                //忽略复选框，勾选为忽略，未勾选为不忽略
                listItemPanelAp.getItems().add(ignorePanelAp);
            }
            //单项面板加入面板
            checkListPanelAp.getItems().add(listItemPanelAp);
        }
        return checkListPanelAp;
    }

    /**
     * 单次提醒的item flex panel
     *
     * @param apKey ap Key
     * @return 单次提醒的item flex panel
     */
    private FlexPanelAp customListItemPanelAp(String apKey) {
        // A fixed-size, non-wrapping row whose 20px bottom margin spaces consecutive warnings
        // apart.
        FlexPanelAp listItemPanelAp = new FlexPanelAp();
        listItemPanelAp.setKey(apKey);
        listItemPanelAp.setGrow(0);
        listItemPanelAp.setShrink(0);
        //不换行
        listItemPanelAp.setWrap(false);
        //item间距
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("20px");
        style.setMargin(margin);
        listItemPanelAp.setStyle(style);
        return listItemPanelAp;
    }

    /**
     * 提醒图标vector APP
     *
     * @param apKey     ap key 这里使用提醒item下标index加以区分
     * @param foreColor 颜色
     * @param fontClass class
     * @return 提醒图标vector APP
     */
    private VectorAp customWarningVectorAp(String apKey, String foreColor, String fontClass) {
        // A 14px round icon that neither grows nor shrinks and has no hover effect, so it keeps
        // its size beside long texts.
        VectorAp warningVectorAp = new VectorAp();
        warningVectorAp.setKey(apKey);
        warningVectorAp.setGrow(0);
        warningVectorAp.setShrink(0);
        warningVectorAp.setFontSize(14);
        warningVectorAp.setForeColor(foreColor);
        //设置图标
        warningVectorAp.setfontClass(fontClass);
        warningVectorAp.setRadius("50%");
        //不需要悬停效果
        warningVectorAp.setNeedHoverClass(false);
        warningVectorAp.setWidth(new LocaleString("14px"));
        warningVectorAp.setHeight(new LocaleString("14px"));
        //vec外边框
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("2px");
        margin.setLeft("1px");
        style.setMargin(margin);
        warningVectorAp.setStyle(style);
        return warningVectorAp;
    }

    /**
     * 提醒信息文本标签 label
     *
     * @param apKey ap Key
     * @param name  校验提醒文本
     * @return 提醒信息文本标签 label
     */
    private LabelAp textInfoLabelAp(String apKey, String name) {
        // The text is the only part of a row allowed to shrink, and it wraps, so a long message
        // wraps instead of pushing the ignore panel out of the row.
        LabelAp textInfoLabelAp = new LabelAp();
        textInfoLabelAp.setKey(apKey);
        textInfoLabelAp.setName(new LocaleString(name));
        textInfoLabelAp.setGrow(0);
        //自动换行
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
     * 忽略复选框+标签flex面板
     */
    private FlexPanelAp customIgnorePanelAp(String apKey) {
        // Groups the checkbox and its label, centers them vertically and pushes them to the end of
        // the row.
        FlexPanelAp ignorePanelAp = new FlexPanelAp();
        ignorePanelAp.setKey(apKey);
        ignorePanelAp.setGrow(0);
        ignorePanelAp.setShrink(0);
        //尺寸依据内容，右对齐
        ignorePanelAp.setJustifyContent("flex-end");
        ignorePanelAp.setAlignItems("center");
        return ignorePanelAp;
    }

    /**
     * 忽略复选框vector APP
     *
     * @param apKey     ap key 这里使用校验项目id加以区分
     * @param foreColor 颜色
     * @param fontClass class
     * @return 忽略复选框vector APP
     */
    private VectorAp customCheckBoxAp(String apKey, String foreColor, String fontClass) {
        // Used both when building the panel and when redrawing in click with the same key. A
        // redraw replaces the whole control, so size and margins stay the same and only color and
        // icon change.
        VectorAp checkBoxVectorAp = new VectorAp();
        checkBoxVectorAp.setKey(apKey);
        checkBoxVectorAp.setFontSize(14);
        checkBoxVectorAp.setForeColor(foreColor);
        //设置图标
        checkBoxVectorAp.setfontClass(fontClass);
        checkBoxVectorAp.setRadius("50%");
        //设置垂直居中
        checkBoxVectorAp.setAlignSelf("center");
        checkBoxVectorAp.setWidth(new LocaleString("16px"));
        checkBoxVectorAp.setHeight(new LocaleString("16px"));
        //vec外边框
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("5px");
        style.setMargin(margin);
        checkBoxVectorAp.setStyle(style);
        return checkBoxVectorAp;
    }

    /**
     * 忽略标签 label
     *
     * @param apKey ap Key
     * @return LabelAp
     */
    private LabelAp customIgnoreLabelAp(String apKey) {
        // Clickable, so a click on the text toggles the item just as the checkbox does; the text
        // is loaded as a localized resource.
        LabelAp ignoreLabelAp = new LabelAp();
        ignoreLabelAp.setKey(apKey);
        ignoreLabelAp.setName(new LocaleString(ResManager.loadKDString("忽略", "RegisterListWarningPlugin_0", "hr-heo-formplugin", new Object[0])));
        ignoreLabelAp.setClickable(true);
        ignoreLabelAp.setForeColor(COLOR_5582F3);
        ignoreLabelAp.setGrow(0);
        ignoreLabelAp.setShrink(0);
        return ignoreLabelAp;
    }
}
