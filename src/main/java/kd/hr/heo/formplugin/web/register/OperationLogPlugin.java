/*
 * Builds a timeline of operation-log records for one onboarding person while the form's custom
 * control metadata loads, and wires clicks on its avatars and chat icons. loadCustomControlMetas
 * reads the person id from the custom parameter "selectedRowIds". addAllPageForFootPrintPanel and
 * addFootStepAll fetch the log records and, for each one, add a card through addRightCard and an
 * axis segment through addLeftStraight. The finished items are placed into the control
 * "flexpanelfootprint". onGetControl binds controls whose keys contain "vector" or "image" so that
 * click receives their events; click takes the id after the prefix and either starts a chat or
 * opens a floating person card.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Vector;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCooperateHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;

/**
 * 操作记录足迹节点详情页
 * */
public class OperationLogPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is this form's show parameter, which carries the custom parameters set
        // by whoever opened the form.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();

        // 足迹详情
        FlexPanelAp footPrintPanelAp = createColumnFlexPanelAp("footPrintfirstAp", 1);
        // The parameter must be a String holding a decimal long, because it is cast here and
        // parsed later with Long.valueOf; a non-String value throws ClassCastException, and a null
        // or non-numeric one throws NumberFormatException.
        String perOnbrdId=(String) formShowParameter.getCustomParam("selectedRowIds");
        addAllPageForFootPrintPanel(perOnbrdId, footPrintPanelAp);
        Map<String, Object> footPrintMap = new HashMap<>(16);
        // Only the "items" list of the generated root panel is sent, so the built controls become
        // children of the existing "flexpanelfootprint" control instead of forming a new panel
        // around them.
        footPrintMap.put("id","flexpanelfootprint");
        footPrintMap.put("items", footPrintPanelAp.createControl().get("items"));
        e.getItems().add(footPrintMap);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // "vector" is tested first, so a key containing both words is bound as a Vector.
        // Registering this plugin as click listener is what routes clicks on these runtime-built
        // controls to click().
        if(e.getKey().contains("vector")){ // 聊天图标点击
            Vector vector = new Vector();
            vector.setKey(e.getKey());
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if(e.getKey().contains("image")){ // 头像点击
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
        if(sControl.getKey().contains("vector")){ // 点击了聊天图标
            // Splitting on the prefix leaves an empty first element: "vector123".split("vector")
            // gives ["", "123"], so keys[1] is the user id "123" passed to the chat.
            String[] keys = sControl.getKey().split("vector");
            HRCooperateHelper.startYzjChat(keys[1], this.getView());
        }else if(sControl.getKey().contains("image")){
            // This is the same split as for the chat icon: "image456" yields ids[1] = "456", which
            // is passed to the card form as "personid".
            String[] ids = sControl.getKey().split("image");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hers_personmsgcard");
            showParameter.setCustomParam("personid", ids[1]);
            // The card floats anchored to the clicked avatar and opens toward its bottom right.
            showParameter.getOpenStyle().setTargetKey(sControl.getKey());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 为足迹的flexpanelap添加总的面板
     * */
    public void addAllPageForFootPrintPanel(String perOnbrdId, FlexPanelAp footPrintfirstPanelAp){
        // In the layout tree, the passed root column holds one row. In that row the axis column
        // (grow 0) is added first and so sits on the left, and the cards column (grow 1) takes the
        // remaining width.
        FlexPanelAp footPrintPanelAp = createRowFlexPanelAp("footPrintPageFlexPanelListAp");
        // 全部节点卡片面板
        FlexPanelAp footPrintStepPanelApAll = createColumnFlexPanelAp("fallap", 1);
        // 时间轴
        FlexPanelAp axisPanelAp = createColumnFlexPanelAp("fcp", 0);
        footPrintfirstPanelAp.getItems().add(footPrintPanelAp);
        footPrintPanelAp.getItems().add(axisPanelAp);
        footPrintPanelAp.getItems().add(footPrintStepPanelApAll);
        // Long.valueOf throws NumberFormatException here if the id string is null or not a number.
        addFootStepAll(Long.valueOf(perOnbrdId), axisPanelAp, footPrintStepPanelApAll);
    }

    /**
     * 依次添加每个节点在面板上的步骤条
     * */
    public void addFootStepAll(Long perOnbrdId, FlexPanelAp axisPanelAp, FlexPanelAp footPrintStepPanelApAll){
        // Cards and axis segments are appended in the order the service returns the records; an
        // empty array leaves both panels empty.
        DynamicObject[] footPrintObjects = PreOEOPLogServiceHelper.selPerOEOLog(perOnbrdId);
        for (int i = 0; i < footPrintObjects.length; i++) {
            DynamicObject footPrintObject = footPrintObjects[i];
            // Both calls get the same record at the same index, which keeps the i-th card paired
            // with the i-th axis hook.
            addRightCard(footPrintStepPanelApAll, footPrintObject);
            addLeftStraight(axisPanelAp,footPrintObject,i);
        }
    }

    /**
     * 每条节点步骤的右侧内容卡片
     * */
    public void addRightCard(FlexPanelAp footPrintStepPanelApAll,DynamicObject footPrintObject){
        // 每条节点最外层面板
        FlexPanelAp footPrintStepPanelAp = createEveryStepFootPrintAp("fp"+footPrintObject.get("id"));
        // 全部显示内容的面板
        FlexPanelAp columnFlexPanelAp = createColumnFlexPanelAp("cp"+footPrintObject.get("id"),1);
        // 左侧头像面板
        FlexPanelAp imageFlexPanelAp = createImageFlexPanelAp("image"+footPrintObject.get("id"));
        // 显示用户+描述文字的面板
        FlexPanelAp fTextPanelAp = createTextFootPrintAp("ftextp"+footPrintObject.get("id"));
        // "状态"+"描述"label
        LabelAp statusNameLabelAp = addLabelAp("label", toOperationName(footPrintObject.getString("operation"),footPrintObject.getLocaleString("description").toString()),"#333333","100px");

        // 聊天图标面板
        FlexPanelAp vectorFlexPanelAp = createVectorFlexPanelAp("vectorflex");

        // 创建人
        LabelAp footPrintCreatorLabelAp = null;
        // 头像
        ImageAp imageAp = null;
        // 聊天图标
        VectorAp vectorAp = null;
        // When a creating user exists, the card shows that user's name, a clickable avatar keyed
        // "image" plus the user id, and a chat icon keyed "vector" plus the user id. Otherwise it
        // shows the onboarding person with a non-clickable avatar and no chat icon.
        if (footPrintObject.getString("userid") !=null) {
            // 有创建人
            footPrintCreatorLabelAp = addLabelAp("label", footPrintObject.getString("userid.name"),"#333333","50px");
            // The key must be the prefix "image" followed directly by the id, because onGetControl
            // and click rely on that shape to recover the person id.
            imageAp = addHeadImageAp("image"+footPrintObject.getString("userid.id"), footPrintObject.getString("userid.picturefield"),true);
            vectorAp = addVectorAp("vector"+footPrintObject.get("userid.id"));

        } else {
            // 无创建人时显示入职人员
            footPrintCreatorLabelAp = addLabelAp("label", footPrintObject.getString("peronbrdid.name"),"#333333","50px");
            imageAp = addHeadImageAp("peronbrd", footPrintObject.getString("peronbrdid.picturefield"),false);
        }
        // 事件创建时间
        LabelAp createtimeLabelAp = addLabelAp("label", getFormatDateFromUserSetting(footPrintObject.getDate("createtime"),true),"#bbbbbb","110px");

        // The order of adding fixes the display order in the text row: creator name, operation
        // text, then the chat icon panel when present.
        fTextPanelAp.getItems().add(footPrintCreatorLabelAp);

        fTextPanelAp.getItems().add(statusNameLabelAp);

        // vectorAp stays null on the no-creator branch, so the chat panel is left out of the row
        // entirely.
        if (vectorAp!=null) {
            vectorFlexPanelAp.getItems().add(vectorAp);
            fTextPanelAp.getItems().add(vectorFlexPanelAp);
        }
        columnFlexPanelAp.getItems().add(fTextPanelAp);
        columnFlexPanelAp.getItems().add(createtimeLabelAp);

        // imageAp is assigned on both branches, so the avatar panel always has exactly one child.
        imageFlexPanelAp.getItems().add(imageAp);

        // The finished card has the avatar panel on the left and the text column on the right,
        // with the text row above the creation time.
        footPrintStepPanelAp.getItems().add(imageFlexPanelAp);
        footPrintStepPanelAp.getItems().add(columnFlexPanelAp);
        footPrintStepPanelApAll.getItems().add(footPrintStepPanelAp);
    }

    /**
     * OperationList中对应operation替换名字，目前所有节点的操作
     * */
    public String toOperationName(String operationId, String description){
        String operationName ="";
        // A switch on a String throws NullPointerException when operationId is null, and codes
        // other than "1", "2" and "3" return an empty label. Only code "2" uses the description:
        // "2" with description "phone" gives the localized edit word, a space, then "phone".
        switch (operationId){
            case "1":
                // 登录，信息采集平台
                operationName = ResManager.loadKDString("登录 信息采集平台", "OperationLogPlugin_0", "hr-heo-formplugin", new Object[0]);
                break;
            case "2":
                // 编辑 + 描述
                operationName = ResManager.loadKDString("编辑", "OperationLogPlugin_1", "hr-heo-formplugin", new Object[0]) + " " + description;
                break;
            case "3":
                // 提交，入职登记
                operationName = ResManager.loadKDString("提交 入职登记", "OperationLogPlugin_2", "hr-heo-formplugin", new Object[0]);
                break;
        }
        return operationName;
    }

    /**
     * 每条节点之间的时间轴,addFootStepAll的时候添加到axisPanelAp里面
     * */
    public void addLeftStraight(FlexPanelAp axisPanelAp, DynamicObject footPrintObject, Integer i){
        // The hook icon key reuses the record id after the "image" prefix, and the icon is created
        // non-clickable.
        ImageAp imageHookAp = addImageAp("image"+footPrintObject.get("id"),"/icons/pc/state/agree_13_13.png", false);

        // The 68px segment height plus 6px top and bottom margins gives 80px, the same as the card
        // height set in createEveryStepFootPrintAp.
        LabelAp straightLabelAp = createStraightLabelAp("sap"+footPrintObject.get("id"),"s"+footPrintObject.get("id"),"#D8D8D8");

        // A segment goes before every hook except the first, so n records give n hooks and n-1
        // segments; three records lay out as hook, line, hook, line, hook.
        if (i>0) {
            axisPanelAp.getItems().add(straightLabelAp);
        }
        axisPanelAp.getItems().add(imageHookAp);
    }

    /**
     * 足迹详情中的label
     *
     * @param labelId
     * @param labelname 内容
     * @param foreColor 字体颜色
     * @param WidthPx 宽度px单位
     */
    private LabelAp addLabelAp(String labelId, String labelname, String foreColor, String WidthPx) {
        LabelAp labelAp = new LabelAp();
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("4px");
        margin.setRight("4px");
        margin.setTop("4px");
        style.setMargin(margin);

        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setFontSize(12);
        labelAp.setForeColor(foreColor);
        labelAp.setStyle(style);
        labelAp.setWidth(new LocaleString(WidthPx));
        // A fixed width from WidthPx and grow 0 keep the label from stretching in the text row,
        // and the 4px left, right and top margins space neighbouring labels apart.
        labelAp.setGrow(0);
        return labelAp;
    }

    /**
     * 聊天动态管理icon控件，点击可以及时沟通
     * @param verctorId
     */
    private VectorAp addVectorAp(String verctorId) {
        VectorAp vectorAp = new VectorAp();
        vectorAp.setId(verctorId);
        vectorAp.setKey(verctorId);
        vectorAp.setHeight(new LocaleString("18px"));
        vectorAp.setWidth(new LocaleString("18px"));
        vectorAp.setClickable(true);
        vectorAp.setFontSize(17);
        vectorAp.setNeedHoverClass(true);
        // The icon is drawn from the "kdfont-goutong" font class, not from an image, as an 18px
        // clickable glyph with hover styling.
        vectorAp.setfontClass("kdfont kdfont-goutong");
        vectorAp.setForeColor("#A7B5D3");
        return vectorAp;
    }

    /**
     * 增加头像的imageAP
     * @param imageId
     * @param imageKey
     */
    private ImageAp addHeadImageAp(String imageId, String imageKey, Boolean isClick) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        // The stored picture field value is turned into a full URL, whereas addImageAp uses its
        // path unchanged.
        imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));
        imageAp.setWidth(new LocaleString("40px"));
        imageAp.setHeight(new LocaleString("40px"));
        // An 88px radius is more than half of the 40px size, so the avatar is drawn as a circle.
        imageAp.setRadius("88px");
        if (isClick){
            imageAp.setClickable(true);
        }
        return imageAp;
    }

    /**
     * 添加图标
     * @param imageId
     * @param imageKey
     */
    private ImageAp addImageAp(String imageId, String imageKey, Boolean isClick) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        // The path is used as given, for example "/icons/pc/state/agree_13_13.png" for the
        // timeline hook.
        imageAp.setImageKey(imageKey);
        if (isClick){
            imageAp.setClickable(true);
        }
        return imageAp;
    }

    /**
     * 最外层的flex面板
     */
    private FlexPanelAp createRowFlexPanelAp(String flexName) {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        // This wrapping row holds the axis column and the cards column side by side.
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");
        return relatePanelAp;
    }

    /**
     * 创建每条节点的面板，width设置像素
     */
    private FlexPanelAp createEveryStepFootPrintAp(String flexPanelApKey) {
        FlexPanelAp footPrintStepPanelAp = new FlexPanelAp();
        footPrintStepPanelAp.setKey(flexPanelApKey);
        footPrintStepPanelAp.setDirection("row");
        footPrintStepPanelAp.setBackColor("#F5F6F8");
        footPrintStepPanelAp.setRadius("2px");
        footPrintStepPanelAp.setHeight(new LocaleString("80px"));
        // Each card is a fixed 80px by 260px block on a light grey background. The 7px top and
        // bottom margins set the space between consecutive cards.
        footPrintStepPanelAp.setWidth(new LocaleString("260px"));
        footPrintStepPanelAp.setFontSize(12);

        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("9px");
        padding.setBottom("6px");
        Margin margin = new Margin();
        margin.setRight("10px");
        margin.setTop("7px");
        margin.setBottom("7px");
        style.setMargin(margin);
        style.setPadding(padding);
        footPrintStepPanelAp.setStyle(style);
        return footPrintStepPanelAp;
    }

    /**
     * column面板,创建的容器内控件按顺序如同列表一样排列
     */
    private FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("column");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");
        relatePanelAp.setAlignSelf("center");
        relatePanelAp.setAlignContent("stretch");
        // grow decides whether the column takes spare space. The root panel, the cards column and
        // each card's text column pass 1, and the timeline axis passes 0. Every column built here
        // gets a 10px left margin.
        relatePanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    /**
     * 每条节点的image面板,放置用户头像
     */
    private FlexPanelAp createImageFlexPanelAp(String flexName) {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("column");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("center");
        relatePanelAp.setAlignSelf("center");
        relatePanelAp.setAlignContent("center");
        // The avatar sits centered in a column that does not grow, 15px from the card's left edge.
        relatePanelAp.setGrow(0);
        relatePanelAp.setOverflow("visiable");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("15px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    /**
     * 每条节点的显示用户+描述的面板
     */
    private FlexPanelAp createTextFootPrintAp(String flexPanelApKey) {
        FlexPanelAp footPrintStepPanelAp = new FlexPanelAp();
        footPrintStepPanelAp.setKey(flexPanelApKey);
        footPrintStepPanelAp.setDirection("row");
        footPrintStepPanelAp.setFontSize(12);
        // This row keeps its content size (grow 0) and centers its items vertically.
        footPrintStepPanelAp.setGrow(0);
        footPrintStepPanelAp.setAlignContent("flex-start");
        footPrintStepPanelAp.setAlignItems("center");
        footPrintStepPanelAp.setBackColor("#F5F6F8");
        footPrintStepPanelAp.setRadius("2px");
        return footPrintStepPanelAp;
    }

    /**
     * 带有聊天图标的面板
     */
    private FlexPanelAp createVectorFlexPanelAp(String flexName) {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");
        // flex-end pushes the chat icon to the right end of its panel, with a 10px right margin.
        relatePanelAp.setJustifyContent("flex-end");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    /**
     * 每条节点步骤，直线形状
     * name要有，不然这个label会被忽略
     *
     * @param id
     * @param name
     * @param color
     */
    private LabelAp createStraightLabelAp(String id, String name, String color) {
        LabelAp straightLabelAp = new LabelAp();
        straightLabelAp.setId(id);
        straightLabelAp.setKey(id);
        straightLabelAp.setName(new LocaleString(name));
        straightLabelAp.setWidth(new LocaleString("1px"));
        straightLabelAp.setHeight(new LocaleString("68px"));
        straightLabelAp.setGrow(0);
        Style style = new Style();
        Border border = new Border();
        // The border value joins width, style and color with underscores, for example
        // "1px_solid_#D8D8D8". Only the left border is set, which draws a vertical line on the
        // 1px-wide label.
        String borderStyle ="1px" + "_solid_" + color;
        border.setLeft(borderStyle);
        Margin margin = new Margin();
        margin.setTop("6px");
        margin.setBottom("6px");
        margin.setLeft("6px");
        style.setMargin(margin);
        style.setBorder(border);
        straightLabelAp.setStyle(style);
        return straightLabelAp;
    }

    /**
     * 获取格式化日期
     *
     * @param date
     * @param isNeedTime
     */
    private String getFormatDateFromUserSetting(Date date, boolean isNeedTime) {
        // The method falls back step by step. A null date gives an empty string, a missing or
        // non-positive user id uses HRDateTimeUtils' default format, and otherwise the user's own
        // timezone and formats are applied.
        if (date == null) {
            return "";
        }
        String userStr = RequestContext.get().getUserId();
        if (userStr == null) {
            return HRDateTimeUtils.format(date);
        }
        // Long.parseLong throws NumberFormatException if the current user id is not numeric.
        Long userId = Long.parseLong(userStr);
        if (userId <= 0) {
            return HRDateTimeUtils.format(date);
        }

        DynamicObject dynamicObject = InteServiceHelper.getUserTimezone(userId);
        TimeZone timeZone = null;
        if (dynamicObject != null) {
            // The timezone record's "number" is used as a Java time zone ID, and
            // TimeZone.getTimeZone returns GMT for an unrecognized ID. timeZone stays null when
            // the user has no timezone record.
            timeZone = TimeZone.getTimeZone(dynamicObject.getString("number"));
        }
        String dateFormat = InteServiceHelper.getDateFormat(userId);
        // When the user has no date format, the default pattern is used, still with the user's
        // timezone.
        if (HRStringUtils.isEmpty(dateFormat)) {
            return HRDateTimeUtils.format(date, timeZone);
        }

        if (!isNeedTime) {
            return HRDateTimeUtils.format(date, dateFormat, timeZone);
        }
        // Date and time patterns are joined with one space, so "yyyy-MM-dd" and "HH:mm" give
        // "yyyy-MM-dd HH:mm"; if no time format is found, the date pattern is used alone. This
        // class only calls the isNeedTime=true path.
        StringBuilder dateBuild = new StringBuilder(dateFormat);
        Map<String, String> timeMap = InteServiceHelper.getTimeFormat(userId);
        if (timeMap != null) {
            String timeFormat = timeMap.get("timeFormat");
            if (timeFormat != null) {
                dateBuild.append(" ").append(timeFormat);
            }
        }
        return HRDateTimeUtils.format(date, dateBuild.toString(), timeZone);
    }
}
