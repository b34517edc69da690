/*
 * Builds and drives a footprint timeline for one pre-entry record, whose id arrives as the
 * JSON-encoded custom parameter selectedRowIds. During loadCustomControlMetas the plugin queries
 * the record's footprint rows in creation order and generates panel metadata from them. That
 * metadata holds an axis of status icons and connector lines, a column of step cards showing
 * avatar, creator, status and time, and a narrow column of break-up markers. For the latest
 * eligible step it also adds a suggestion row whose link is keyed "button" plus the status id.
 * beforeBindData copies the latest step's operation details into three model fields. onGetControl
 * turns the generated keys into live controls, so click can run the suggested operation through
 * DisposeBPState or open the break-up detail form as a floating panel.
 */
package kd.hr.heo.formplugin.web.processing;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.UserServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.service.DisposeBPState;
import kd.hr.heo.business.service.PreoebpstateCache;
import kd.hr.heo.business.service.TracePageInfo;

public class EnrollStepsPlugin extends AbstractFormPlugin {
    /**
     * 日期格式化
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static Log logger = LogFactory.getLog(EnrollStepsPlugin.class);
    /**
     * 终止入职标识标签
     */
    private static final String LBL_BREAKUPFLAG = "lblbreakupflag";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String relateEntityTypeId = "";
        try {
            // The custom parameter is a JSON string that is decoded to a plain String id; on any
            // failure the error is logged and the id stays empty, so no timeline metadata is
            // added.
            relateEntityTypeId = (String) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), String.class);
        } catch (Exception ex) {
            logger.error(ex);
        }
        if (!HRStringUtils.isEmpty(relateEntityTypeId)) {

            // The whole timeline is generated as metadata here, before data binding, because the
            // number of steps and their keys depend on the record's footprint rows.
            FlexPanelAp footPanelAp = createFootPrintPagePanelAp(relateEntityTypeId);
            Map<String, Object> footPrintMap = new HashMap<>();
            // Only the generated panel's items are sent, under the id of the existing container
            // flexpanelfootprint, so the children are injected into that container rather than
            // adding a second panel.
            footPrintMap.put("id", "flexpanelfootprint");
            footPrintMap.put("items", footPanelAp.createControl().get("items"));
            e.getItems().add(footPrintMap);
        }
    }



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pkId = "";
        try {
            // Same decode as in loadCustomControlMetas; only IOException is caught here, and an
            // empty id skips filling the model.
            pkId = (String) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), String.class);
        } catch (IOException ex) {
            logger.error(ex);
        }
        if (!HRStringUtils.isEmpty(pkId)) {
            // The map may be empty, in which case all three model fields are set to null.
            HashMap<String, Object> hashMap = getButtonOperation(pkId);
            this.getModel().setValue("buttonmethod", hashMap.get("method"));
            this.getModel().setValue("buttonoperationtype", hashMap.get("operationType"));
            this.getModel().setValue("buttonpagenumber", hashMap.get("pageNumber"));

        }

    }

    /**
     * 获取button op 单据配置参数
     *
     * @param pkId
     * @return
     */

    private HashMap<String, Object> getButtonOperation(String pkId) {
        HashMap<String, Object> hashMap = new HashMap<>();
            try {
                //获取人员的足迹数据情况
                DynamicObject[] footPrintObjects = selFootPrintById(pkId);

                // Takes the very last row by createtime, with no status filtering, whereas the
                // timeline's suggestion row skips rows whose status id is 1090 or 1100. With no
                // rows at all, indexing length - 1 throws, the catch logs it at debug level, and
                // the map comes back empty.
                DynamicObject footPrintObject = footPrintObjects[footPrintObjects.length - 1];
                //获取页码缓存
                List<TracePageInfo> pageInfoList = PreoebpstateCache.getPageCahe();
                // Every cache entry whose status id matches the last row and that has a next
                // status name writes into the map, so if several match, the last one in the list
                // wins.
                for (TracePageInfo dto : pageInfoList) {
                    if (dto.getPreEnrollStatusId().equals(String.valueOf(footPrintObject.get("preenrollstatus.id")))) {
                        if (!HRStringUtils.isEmpty(dto.getNextPreEnrollStatusName())) {
                            hashMap.put("method", dto.getMethod());
                            hashMap.put("operationType", dto.getOperationType());
                            hashMap.put("pageNumber", dto.getPageNumber());
                        }
                    }
                }
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }

        return hashMap;

    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Keys are matched by substring, so both the suggestion link keyed "button" plus a status
        // id and any other key containing "button" get a Button. This is what routes clicks on
        // that generated LabelAp to click() in this plugin.
        if (e.getKey().contains("button")) {
            Button button = new Button();
            button.setKey(e.getKey());
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        } else if (e.getKey().contains("imagehead")) {
            Image image = new Image();
            image.setKey(e.getKey());
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
 
        } else if (StringUtils.equals(LBL_BREAKUPFLAG, e.getKey())) {
            //初始化终止入职标识标签
            Label label = new Label();
            label.setKey(LBL_BREAKUPFLAG);
            label.setView(this.getView());
            label.addClickListener(this);
            //事件绑定
            e.setControl(label);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String pkId = "";
        try {
            pkId = (String) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), String.class);
        } catch (Exception ex) {
            logger.error(ex);
        }

        if (sControl.getKey().contains("button")) {
            // Splitting a key such as "button1050" on "button" gives an empty first element and
            // "1050" second, so strings[1] is the status id that was embedded when the suggestion
            // link was generated.
            String[] strings = sControl.getKey().split("button");
            Object[] ids = new Object[]{pkId};
            // The record is reloaded by the parsed id, and the status id taken from the clicked
            // key is set on it before it is handed to DisposeBPState.
            DynamicObject object = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(pkId));
            object.set("preenrollstatus.preenrollstatusid", strings[1]);
            try {
                // Only for status id 1050 is a title passed, built from a localized prefix and the
                // record's name; every other status passes an empty string.
                if (object.getString("preenrollstatus.preenrollstatusid").equals("1050")) {
                    DisposeBPState.DisposeBPOperationType(object, ids, this, this.getView(), false, ResManager.loadKDString("预入职档案—", "EnrollStepsPlugin_0", "hr-heo-formplugin", new Object[0]) + object.getString("name"));
                } else {
                    DisposeBPState.DisposeBPOperationType(object, ids, this, this.getView(), false, "");
                }
            } catch (Exception e) {
                logger.error(e);
            }

        } else if (!sControl.getKey().contains("imagehead")) {
        

            // Opens the break-up detail form with the record id as its "person" parameter,
            // floating out bottom-right from the control keyed lblbreakupflag instead of replacing
            // the current view.
            if (sControl.getKey().equals("lblbreakupflag")) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_breakupdetail");
                showParameter.setCustomParam("person", pkId);
                (showParameter).getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setShowTitle(false);
                (showParameter).getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
                showParameter.getOpenStyle().setTargetKey("lblbreakupflag");
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * 创建 bar 面板
     *
     * @return flex panel
     */

    private FlexPanelAp createFootPrintPagePanelAp(String entityTypeId) {

        // The outer column grows (grow 1) to fill the available space; the timeline row and an
        // optional suggestion row are stacked inside it.
        FlexPanelAp footPrintPanelAp = createColumnFlexPanelAp("footPrintfirstAp", 1);
        //界面加载时构造
        addAllPageForFootPrintPanel(entityTypeId, footPrintPanelAp, PreoebpstateCache.getPageCahe());
        return footPrintPanelAp;
    }


    /**
     * 创建所有左侧页面
     *
     * @param footPrintfirstPanelAp
     * @param pageInfoList
     */
    private void addAllPageForFootPrintPanel(String entityTypeId, FlexPanelAp footPrintfirstPanelAp, List<TracePageInfo> pageInfoList) {
        //创建足迹所有面板
        FlexPanelAp footPrintPanelAp = createRowFlexPanelAp("footPrintPageFlexPanelListAp");
        //创建总体页面的基础Panel
        FlexPanelAp footPrintStepPanelApAll = createColumnFlexPanelAp("fallap", 1);
        footPrintStepPanelApAll.setWidth(new LocaleString("250px"));
        // The axis column uses grow 0, so it only takes the width of its icons and connector
        // lines, while the 250px step column sits beside it.
        FlexPanelAp axisPanelAp = createColumnFlexPanelAp("fcp", 0);
        footPrintfirstPanelAp.getItems().add(footPrintPanelAp);
        footPrintPanelAp.getItems().add(axisPanelAp);
        footPrintPanelAp.getItems().add(footPrintStepPanelApAll);
        //创建终止入职原因的bigpanel
        FlexPanelAp breakupPanelAp = new FlexPanelAp();
        breakupPanelAp.setKey("breakupbigpanel");
        breakupPanelAp.setWidth(new LocaleString("20px"));
        breakupPanelAp.setDirection("column");
        breakupPanelAp.setAlignContent("center");
        breakupPanelAp.setJustifyContent("center");
        breakupPanelAp.setOverflow("hidden");
        footPrintPanelAp.getItems().add(breakupPanelAp);

        //获取人员的足迹数据情况

        DynamicObject[] footPrintObjects = selFootPrintById(entityTypeId);
        DynamicObject footPrintObject = null ;
        if (0 == footPrintObjects.length) {
            return;
        }
        int i = 0;
        //获取预入职档案基本信息
        DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(entityTypeId));
        for (; i < footPrintObjects.length; i++) {
            footPrintObject = footPrintObjects[i];
            // Child keys are built from the row's status id, for example "fp1050", "cp1050",
            // "image1050" and "ftextp1050" for a row with status id 1050.
            FlexPanelAp footPrintStepPanelAp = createEveryStepFootPrintAp("fp" + footPrintObject.get("preenrollstatus.id"));
            FlexPanelAp columnFlexPanelAp = createColumnFlexPanelAp("cp" + footPrintObject.get("preenrollstatus.id"), 1);
            FlexPanelAp imageFlexPanelAp = createImageFlexPanelAp("image" + footPrintObject.get("preenrollstatus.id"));
            FlexPanelAp fTextPanelAp = createTextFootPrintAp("ftextp" + footPrintObject.get("preenrollstatus.id"));

            DynamicObject footPrintCreator = null;
            // The creator's user info is only looked up when the row has a creator id; otherwise
            // null goes to setPictureField, which then falls back to the archive picture or the
            // default image.
            String creatorStr = footPrintObject.getString("creator.id");
            if (HRStringUtils.isNotEmpty(creatorStr)) {
                footPrintCreator = UserServiceHelper.getUserBaseInfo(creatorStr);
            }
            // 头像设置 ：   1.获取创建人ID，若不等于-1，则获取创建人图片 2.创建人ID等于-1或为空，则获取Entity中图片 3.获取不到图片时，使用默认图片
            ImageAp imageAp = setPictureField(footPrintCreator, dynamicObject, footPrintObject.getLong("creator.id"));
            //设置状态
            LabelAp statusNameLabelAp = addLabelAp("label", String.valueOf(footPrintObject.get("preenrollstatus.name")), "#333333", "80px");
            //设置步骤结束时间
            LabelAp createtimeLabelAp = addLabelAp("label", formatter.format(footPrintObject.get("createtime")), "#bbbbbb", "150px");

            LabelAp footPrintCreatorLabelAp = null;

            // For status id 1050 the card shows the archive's name instead of the footprint
            // creator's name.
            if (!"1050".equals(footPrintObject.getString("preenrollstatus.id"))) {
                footPrintCreatorLabelAp = addLabelAp("label", String.valueOf(footPrintObject.get("creator.name")), "#333333", "45px");
            } else {
                footPrintCreatorLabelAp = addLabelAp("label", String.valueOf(dynamicObject.get("name")), "#333333", "45px");
            }
            //判断接受 拒绝 终止
            // 暂定参数 同意 {1}  拒绝{-1} 终止{-2}
            ImageAp imageHookAp = null;
            // Only enrollstatus -1 gets the refuse icon; every other value, including -2, gets the
            // agree icon on the axis.
            if (String.valueOf(footPrintObject.get("enrollstatus")).equals("-1")) {
                imageHookAp = addImageAp("image" + footPrintObject.get("preenrollstatus.id"), "/icons/pc/state/refuse_13_13.png", false);
            }

            else{
                imageHookAp = addImageAp("image" + footPrintObject.get("preenrollstatus.id"), "/icons/pc/state/agree_13_13.png", false);
            }

            LabelAp straightLabelAp = createStraightLabelAp("sap" + footPrintObject.get("preenrollstatus.id"), "s" + footPrintObject.get("preenrollstatus.id"), "#D8D8D8");

            axisPanelAp.getItems().add(imageHookAp);

            // A connector line follows every icon except the last one, so n rows give n icons and
            // n - 1 lines; for example, three rows produce icon, line, icon, line, icon.
            if(i != (footPrintObjects.length -1))
                axisPanelAp.getItems().add(straightLabelAp);

            //顺序不变
            fTextPanelAp.getItems().add(footPrintCreatorLabelAp);
            fTextPanelAp.getItems().add(statusNameLabelAp);

            columnFlexPanelAp.getItems().add(fTextPanelAp);
            columnFlexPanelAp.getItems().add(createtimeLabelAp);

            imageFlexPanelAp.getItems().add(imageAp);
            footPrintStepPanelAp.getItems().add(imageFlexPanelAp);
            footPrintStepPanelAp.getItems().add(columnFlexPanelAp);
            footPrintStepPanelApAll.getItems().add(footPrintStepPanelAp);

            // 创建终止入职原因 Panel
            boolean isbreakup = false;
            // Both -1 and -2 mark the step as broken up, so the marker appears for refused and
            // terminated steps alike. The cell is added for every row, even when it is empty, so
            // that the column keeps one cell per step.
            if (String.valueOf(footPrintObject.get("enrollstatus")).equals("-1") ||
                    String.valueOf(footPrintObject.get("enrollstatus")).equals("-2")) {
                isbreakup = true;
            }
            breakupPanelAp.getItems().add(createBreakUpPanelAp("breakupeachpanel" + (i), isbreakup));

        }
        // Chooses the latest row whose status id is neither 1090 nor 1100; if every row has one of
        // those ids, no suggestion row is built.
        footPrintObject = getLastFootPrintObject(footPrintObjects);
        if(footPrintObject == null) {return;}
        for (TracePageInfo footPrintPageInfo : pageInfoList) {
            if (footPrintPageInfo.getPreEnrollStatusId().equals(String.valueOf(footPrintObject.get("preenrollstatus.id")))) {
                // Status ids 1070 and 1060 never get a suggestion row, even when a next status
                // exists in the page cache.
                if (!footPrintPageInfo.getPreEnrollStatusId().equals("1070") && !footPrintPageInfo.getPreEnrollStatusId().equals("1060")) {
                    //最后一步进入新增判断
                    lastStepCreateFlex(footPrintfirstPanelAp, footPrintStepPanelApAll, footPrintPageInfo, footPrintObject, axisPanelAp);
                }

            }
        }

    }

    /**
     * @description 从数据集中获取指定的足迹对象
     * @param: footPrintObjects []
     * @return: kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getLastFootPrintObject(DynamicObject[] footPrintObjects) {
        // 获取最后一个满足条件的足迹
        DynamicObject dynamicObject = null ;
        // Scans every row and keeps overwriting the result, so it ends on the last match in
        // createtime order. For example, rows with status ids A, B and 1090 give B, and an empty
        // array gives null.
        for(DynamicObject tmp : footPrintObjects){
            // 终止入职不会显示页码
            if (isMatch(tmp)){
                dynamicObject = tmp;
            }
        }
        return dynamicObject ;
    }

    /**
     * @description 判断是否满足显示页面的条件
     * @param: dynamicObject
     * @return: boolean
     */
    private boolean isMatch(DynamicObject dynamicObject){
        if (null == dynamicObject){
            return false;
        }
        // Returns true for any row whose status id is not 1090 or 1100, including a row with no
        // status id.
        String id = dynamicObject.getString("preenrollstatus.id");
        return !"1090".equals(id) && !"1100".equals(id);
    }

    /**
     * @Description 最后一步创建推荐操作面板
     * @Param [footPrintfirstPanelAp, footPrintStepPanelApAll, footPrintPageInfo, footPrintObject, axisPanelAp]
     * @return void
     */

    private void lastStepCreateFlex(FlexPanelAp footPrintfirstPanelAp, FlexPanelAp footPrintStepPanelApAll, TracePageInfo footPrintPageInfo, DynamicObject footPrintObject, FlexPanelAp axisPanelAp) {
        //判断当前页面不是最后一页
        if (!HRStringUtils.isEmpty(footPrintPageInfo.getNextPreEnrollStatusName())) {
            FlexPanelAp kFlexPanelAp = createKRowFlexPanelAp("kflexAp");
            FlexPanelAp kImageFlexPanelAp = createImageFlexPanelAp("image" + footPrintObject.get("preenrollstatus.id"));
            // The hint icon is not clickable because addImageAp receives false.
            ImageAp kiImageAuditAp = addImageAp("kImage" + footPrintObject.get("preenrollstatus.id"), "/images/pc/other/k.png", false);
            LabelAp kSysLabelAp = addKLabelAp("klabel" + footPrintPageInfo.getNextPreEnrollStatusId(), ResManager.loadKDString( "我猜您要去", "EnrollStepsPlugin_1", "hr-heo-formplugin", new Object[0]), "#333333", false, false);
            // The link is keyed "button" plus the current status id, which onGetControl turns into
            // a Button and click() parses back into a status id. It is clickable and underlined in
            // its own text color.
            LabelAp kLabelAp = addKLabelAp("button" + footPrintPageInfo.getPreEnrollStatusId(), footPrintPageInfo.getOperationName(), "#5E80EB", true, true);
            // Grow 0 and a fixed 50px width keep the link from stretching across the row.
            kLabelAp.setGrow(0);
            kLabelAp.setWidth(new LocaleString("50px"));
            kImageFlexPanelAp.getItems().add(kiImageAuditAp);
            kFlexPanelAp.getItems().add(kImageFlexPanelAp);
            kFlexPanelAp.getItems().add(kSysLabelAp);
            kFlexPanelAp.getItems().add(kLabelAp);
            //往前端加入 k标签
            footPrintfirstPanelAp.getItems().add(kFlexPanelAp);
        }
    }

    /**
     * 根据bpid查询数据
     *
     * @param id
     * @return
     */

    private DynamicObject[] selFootPrintById(String id) {
        // Rows are filtered by bpid equal to the pre-entry record id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_enrollfootprintrecord");
        QFilter idFilter = new QFilter("bpid", "=", id);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        // Ascending createtime is relied on everywhere: the timeline draws steps top-down in this
        // order, and the last element is treated as the latest step.
        String order = "createtime asc";
        // Only these fields are loaded, so any other field read from a returned row is not
        // available from this query.
        return serviceHelper.query("id,preenrollstatus.id,preenrollstatus.name,createtime,enrollstatus,creator.id,creator.name", idFilterArray, order);
    }


    private LabelAp addKLabelAp(String labelId, String labelname, String foreColor, Boolean isBorder, Boolean isClick) {
        LabelAp labelAp = new LabelAp();
        if (isBorder) {
            Style style = new Style();
            Border border = new Border();
            // The border spec takes the form "1px_solid_" followed by the colour, and a
            // bottom-only border gives the label an underline that matches its text colour.
            String borderStyle = "1px_solid_" + foreColor;
            border.setBottom(borderStyle);
            style.setBorder(border);
            labelAp.setStyle(style);
        }
        labelAp.setClickable(isClick);
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setFontSize(12);
        labelAp.setForeColor(foreColor);
        return labelAp;
    }

    private LabelAp addLabelAp(String labelId, String labelname, String foreColor, String width) {
        LabelAp labelAp = new LabelAp();
        // Every label built here gets a fixed width, a 12px font and left, right and top margins;
        // the callers choose 80px for the status name, 150px for the time and 45px for the name.
        labelAp.setWidth(new LocaleString(width));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("6px");
        margin.setRight("6px");
        margin.setTop("4px");
        style.setMargin(margin);
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setFontSize(12);
        labelAp.setForeColor(foreColor);
        labelAp.setStyle(style);
        return labelAp;
    }

    private ImageAp addHeadImageAp(String imageId, String imageKey) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        // The image key is either a full URL resolved from a picture field or the bundled
        // default-person path.
        imageAp.setImageKey(imageKey);
        imageAp.setClickable(true);
        imageAp.setWidth(new LocaleString("40px"));
        imageAp.setHeight(new LocaleString("40px"));
        // A radius larger than half of the 40px side rounds the square image into a circle.
        imageAp.setRadius("88px");
        return imageAp;
    }

    private ImageAp addImageAp(String imageId, String imageKey, Boolean isClick) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setImageKey(imageKey);
        // All callers in this class pass false, so these status and hint icons are never
        // clickable.
        if (isClick) {
            imageAp.setClickable(true);
        }
        return imageAp;
    }


    private FlexPanelAp createTextFootPrintAp(String flexPanelApKey) {
        FlexPanelAp footPrintStepPanelAp = new FlexPanelAp();
        footPrintStepPanelAp.setKey(flexPanelApKey);
        footPrintStepPanelAp.setDirection("row");
        footPrintStepPanelAp.setFontSize(12);
        footPrintStepPanelAp.setGrow(0);
        // Lays out the creator name and status name side by side, left aligned and vertically
        // centred, on the same grey as the step card.
        footPrintStepPanelAp.setAlignContent("flex-start");
        footPrintStepPanelAp.setJustifyContent("flex-start");
        footPrintStepPanelAp.setAlignItems("center");
        footPrintStepPanelAp.setBackColor("#F5F6F8");
        footPrintStepPanelAp.setRadius("2px");
        return footPrintStepPanelAp;
    }


    private FlexPanelAp createEveryStepFootPrintAp(String flexPanelApKey) {
        FlexPanelAp footPrintStepPanelAp = new FlexPanelAp();
        footPrintStepPanelAp.setKey(flexPanelApKey);
        footPrintStepPanelAp.setDirection("row");
        footPrintStepPanelAp.setBackColor("#F5F6F8");
        footPrintStepPanelAp.setRadius("2px");
        // A fixed 65px height and no wrapping keep every step card on one line and the same size
        // as its break-up cell.
        footPrintStepPanelAp.setHeight(new LocaleString("65px"));
        footPrintStepPanelAp.setFontSize(12);
        footPrintStepPanelAp.setWrap(false);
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


    private LabelAp createStraightLabelAp(String id, String name, String color) {
        LabelAp straightLabelAp = new LabelAp();
        straightLabelAp.setId(id);
        straightLabelAp.setKey(id);
        straightLabelAp.setName(new LocaleString(name));
        // The label is 1px wide and its left border draws the vertical connector between axis
        // icons; the name text is set but the width leaves no room to show it.
        straightLabelAp.setWidth(new LocaleString("1px"));
        straightLabelAp.setHeight(new LocaleString("53px"));
        straightLabelAp.setGrow(0);
        Style style = new Style();
        Border border = new Border();
        String borderStyle = "1px_solid_" + color;
        // The left border takes the form "1px_solid_" followed by the colour, so the line's colour
        // comes from the caller, here #D8D8D8.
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


    private FlexPanelAp createKRowFlexPanelAp(String flexName) {
        //创建flex panel
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        //flex key
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("center");
        Margin margin = new Margin();
        // The 28px left margin indents the suggestion row relative to the timeline.
        margin.setLeft("28px");
        Style style = new Style();
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    private FlexPanelAp createRowFlexPanelAp(String flexName) {
        //创建flex panel
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        //flex key
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(false);
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        // Stretch makes the axis, step and break-up columns all take the height of the tallest
        // one.
        relatePanelAp.setAlignItems("stretch");
        return relatePanelAp;
    }


    private FlexPanelAp createImageFlexPanelAp(String flexName) {
        //创建flex panel
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        //flex key
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("column");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("center");
        relatePanelAp.setAlignSelf("center");
        relatePanelAp.setAlignContent("center");
        // Grow 0 keeps the avatar or hint icon column at its content width beside the text.
        relatePanelAp.setGrow(0);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("15px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }

    private FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        //创建flex panel
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        //flex key
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(false);
        relatePanelAp.setDirection("column");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");
        relatePanelAp.setAlignSelf("center");
        relatePanelAp.setAlignContent("stretch");
        // Callers pass 1 for columns that should take the remaining space and 0 for the axis,
        // which must stay narrow.
        relatePanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("15px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }


    private FlexPanelAp createBreakUpPanelAp(String flexName, boolean isbreakup) {
        //创建flex panel
        FlexPanelAp breakupPanelAp = new FlexPanelAp();
        //flex key
        breakupPanelAp.setKey(flexName);
        breakupPanelAp.setWrap(false);
        breakupPanelAp.setDirection("row");
        breakupPanelAp.setFontSize(12);
        breakupPanelAp.setHeight(new LocaleString("65px"));
        breakupPanelAp.setWidth(new LocaleString("20px"));
        breakupPanelAp.setAlignItems("center");
        // Non-break-up cells stay empty but keep their 65px height, so each cell lines up with its
        // step card.
        if (isbreakup) {
            breakupPanelAp.getItems().add(createPopLabelAp());
            breakupPanelAp.getItems().add(customMoreInfoVectorAp());
        }
        return breakupPanelAp;
    }

    private LabelAp createPopLabelAp() {
        LabelAp popLabelAp = new LabelAp();
        popLabelAp.setKey("lblbreakupflag");
        popLabelAp.setName(new LocaleString(ResManager.loadKDString("点击查看终止入职原因", "EnrollStepsPlugin_2", "hr-heo-formplugin", new Object[0])));
        // The label text is fully transparent, so only the icon beside it is visible while the
        // label still receives the click.
        popLabelAp.setForeColor("rgba(255,255,255,0)");
        popLabelAp.setZIndex(1);
        popLabelAp.setClickable(true);
        popLabelAp.setWidth(new LocaleString("16px"));
        Style style = new Style();
        Margin margin = new Margin();
        // A -16px right margin equal to its 16px width lets the following icon occupy the same
        // spot, and z-index 1 keeps the label on top so clicks land on the label.
        margin.setRight("-16px");
        style.setMargin(margin);
        popLabelAp.setStyle(style);
        return popLabelAp;
    }

    private VectorAp customMoreInfoVectorAp() {
        VectorAp moreInfoAp = new VectorAp();
        moreInfoAp.setKey("breakupvector");
        moreInfoAp.setFontSize(14);
        moreInfoAp.setForeColor("#5582F3");
        // Draws a 14px glyph from the platform icon font, coloured and centred in the break-up
        // cell, beneath the invisible clickable label.
        moreInfoAp.setfontClass("kdfont kdfont-guanlianxinxi");
        moreInfoAp.setRadius("50%");
        moreInfoAp.setAlignSelf("center");
        moreInfoAp.setWidth(new LocaleString("14px"));
        moreInfoAp.setHeight(new LocaleString("14px"));
        return moreInfoAp;
    }

    /**
     * 图像抽取
     *
     * @param footPrintObject,onbrdBill
     * @return
     */
    private ImageAp setPictureField(DynamicObject footPrintObject, DynamicObject onbrdBill, Long cretorId) {
        // A creator id of null, -1 or 0 counts as having no creator. The first parameter is the
        // creator's user info and the second is the pre-entry archive.
        boolean flag = (cretorId == null || cretorId == -1 || cretorId == 0);
        // For example, a row with creator id 0 and an archive with a picture shows the archive
        // picture; a row with creator id 5 whose user lookup returned null skips both branches and
        // shows the default image.
        if(flag && onbrdBill != null && !HRStringUtils.isEmpty(String.valueOf(onbrdBill.get("picturefield")))){
            return  addHeadImageAp("imagehead", HRImageUrlUtil.getImageFullUrl(String.valueOf(onbrdBill.get("picturefield"))));
        }
        if(footPrintObject != null && !HRStringUtils.isEmpty(String.valueOf(footPrintObject.get("picturefield")))){
            return addHeadImageAp("imagehead", HRImageUrlUtil.getImageFullUrl(String.valueOf(footPrintObject.get("picturefield"))));
        }
        // All three branches use the key "imagehead", which onGetControl matches to give the
        // avatar a clickable Image control.
        return addHeadImageAp("imagehead", "/images/pc/emotion/default_person_82_82.png");
    }
}
