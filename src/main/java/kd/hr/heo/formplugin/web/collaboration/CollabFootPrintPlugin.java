/*
 * Builds a vertical timeline of one collaboration assignment when the form loads, and handles
 * clicks on the avatars and chat icons it draws. loadCustomControlMetas reads the assignment id
 * from the custom parameter selectedRowIds and builds a panel tree. That tree is a row holding an
 * axis column of connecting lines and check icons, followed by a column of step cards.
 * addCollabFootStepAll fills both columns with one card per step from the assignment and person
 * services, and may append a closing card through lastStepCreateFlex. Control keys carry ids after
 * the prefixes "vector" and "imagehead". onGetControl binds click listeners to those keys, and
 * click splits the id back out to open a chat or a person card. The formatter field is shared by
 * every card for its timestamps.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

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
import kd.hr.hbp.business.servicehelper.HRCooperateHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabPersonServiceHelper;

/**
 * @desc 协作流程
 */
public class CollabFootPrintPlugin extends HRDynamicFormBasePlugin {
    /**
     * 日期格式化
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");


    /**
     * Runs while control metadata is loaded, so the generated timeline is part of the form before
     * it is shown.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp footPrintPanelAp = createColumnFlexPanelAp("footPrintfirstAp", 1);
        // The parameter is cast to String and later parsed with Long.valueOf, so it must be a
        // numeric id string; null or non-numeric text throws NumberFormatException there.
        String id = (String) formShowParameter.getCustomParam("selectedRowIds");
        addAllPageForFootPrintPanel(id, footPrintPanelAp);
        Map<String, Object> footPrintMap = new HashMap<String, Object>();
        footPrintMap.put("id", "flexpanelfootprint");
        // Only the children of the built root panel are taken and attached to the existing
        // container flexpanelfootprint; the root FlexPanelAp itself is used just as a holder.
        footPrintMap.put("items", footPrintPanelAp.createControl().get("items"));
        e.getItems().add(footPrintMap);
    }


    /**
     * Dynamically generated controls are not otherwise known to the view, so this hook supplies
     * runtime controls for them and registers this plugin as click listener; without it click
     * would never fire.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 为沟通图标和头像创建可点击控件
        if (e.getKey().contains("vector")) {
            Vector vector = new Vector();
            vector.setKey(e.getKey());
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        } else if (e.getKey().contains("imagehead")) {
            Image image = new Image();
            image.setKey(e.getKey());
            image.setView(this.getView());
            image.addClickListener(this);
            e.setControl(image);
        }
    }

    /**
     * 控件点击时触发
     *
     * @param evt 通用事件
     */
    @Override
    public void click(EventObject evt) {
        // The key alone carries the target id, so no state is kept between building and clicking.
        Control sControl = (Control) evt.getSource();
        if (sControl.getKey().contains("vector")) {
            // Splitting "vector123" on "vector" gives ["", "123"], so keys[1] is the id appended
            // when the icon was created.
            String[] keys = sControl.getKey().split("vector");
            HRCooperateHelper.startYzjChat(keys[1], this.getView());
        } else if (sControl.getKey().contains("imagehead")) {
            // Same scheme as the chat icon: "imagehead456" splits into ["", "456"], and the id is
            // passed as personid to the person card.
            String[] ids = sControl.getKey().split("imagehead");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hers_personmsgcard");
            showParameter.setCustomParam("personid", ids[1]);
            // The floating card is anchored to the clicked avatar and opens toward its bottom
            // right.
            showParameter.getOpenStyle().setTargetKey(sControl.getKey());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * entityTypeId is the assignment id string. The first argument receives one row panel, and the
     * nesting built here determines the left-to-right layout.
     */
    public void addAllPageForFootPrintPanel(String entityTypeId, FlexPanelAp footPrintfirstPanelAp) {
        FlexPanelAp footPrintPanelAp = createRowFlexPanelAp("footPrintPageFlexPanelListAp");
        //主要承载每一步的内容
        FlexPanelAp footPrintStepPanelApAll = createColumnFlexPanelAp("fallap", 1);
        //主要用来构建线和钩
        FlexPanelAp axisPanelAp = createColumnFlexPanelAp("fcp", 0);
        // The axis column is added before the step column, so in the row layout the lines and
        // icons sit to the left of the cards.
        footPrintfirstPanelAp.getItems().add(footPrintPanelAp);
        footPrintPanelAp.getItems().add(axisPanelAp);
        footPrintPanelAp.getItems().add(footPrintStepPanelApAll);
        //每一步
        addCollabFootStepAll(Long.valueOf(entityTypeId), axisPanelAp, footPrintStepPanelApAll);
    }


    /**
     * For each step number from 1 upward, it loads that step's persons and builds one card from
     * the first record. It also adds a connecting line and a check icon to the axis column, so the
     * cards and the axis stay in step with each other.
     */
    public void addCollabFootStepAll(Long entityTypeId, FlexPanelAp axisPanelAp, FlexPanelAp footPrintStepPanelApAll) {
        //加载协作当前的状态
        DynamicObject collabAsgn = SendCollabAsgnServiceHelper.getSendAsgnsByid(entityTypeId);
        //每一步中的详细信息
        DynamicObject[] footPrintObjects = SendCollabPersonServiceHelper.getCollabPersonByAsgnId(entityTypeId);
        // Counts cards actually rendered; it decides whether a connecting line precedes a card and
        // whether a closing card is added.
        Integer step = 0;
        // The loop bound is the total person count, which is at least the number of steps, since
        // each step needs at least one person to be rendered.
        for (int i = 0; i < footPrintObjects.length; i++) {
            // Step numbers are 1-based, hence i + 1.
            DynamicObject[] footPrintStepObjects = SendCollabPersonServiceHelper.getCollabPersonByStep(entityTypeId, (i + 1));
            // Rendering stops at the first step number with no persons, so later steps after a gap
            // are not shown.
            if (footPrintStepObjects == null || footPrintStepObjects.length <= 0) break;
            DynamicObject footPrintObject = footPrintStepObjects[0];
            //每一步数据
            FlexPanelAp footPrintStepPanelAp = createEveryStepFootPrintAp("fp" + footPrintObject.get("id"));
            //构建第一列中内容
            FlexPanelAp columnFlexPanelAp = createColumnFlexPanelAp("cp" + footPrintObject.get("id"), 1);
            //主要包含图片内容
            FlexPanelAp imageFlexPanelAp = createImageFlexPanelAp("image" + footPrintObject.get("id"));
            //第一列中文本信息
            FlexPanelAp fTextPanelAp = createTextFootPrintAp("ftextp" + footPrintObject.get("id"));
            //包含沟通按钮图标
            FlexPanelAp vectorFlexPanelAp = createVectorFlexPanelAp("vectorflex");
            //图片
            ImageAp imageAp = null;
            //描述
            LabelAp descriptionLabelAp = null;
            //状态名称
            LabelAp statusNameLabelAp = null;
            //姓名
            LabelAp footPrintCreatorLabelAp = null;
            //沟通图标
            VectorAp vectorAp = null;
            // True only when i is 0: the first step is the sending step and summarizes all its
            // recipients rather than describing a single person.
            if ((i + 1) <= 1) {
                //发送
                String sendPerson = getSendPerson(footPrintStepObjects);
                // The status text comes from getSendPerson, e.g. three recipients give the
                // "向{0}等{1}人" form with the first recipient's name and 3.
                statusNameLabelAp = addLabelAp("label", sendPerson, "#333333", "130");
                footPrintCreatorLabelAp = addLabelAp("label",
                        String.valueOf(footPrintObject.get("creator.name")), "#333333", "36px");
                // The description combines the localized send verb with the assignment's name.
                descriptionLabelAp = addLabelAp("label",
                        ResManager.loadKDString("发送", "CollabFootPrintPlugin_0", "hr-heo-formplugin"
                                , new Object[0]) + collabAsgn.getString("assignment.name"),
                        "#333333", "110px");
                if (HRStringUtils.isEmpty(String.valueOf(footPrintObject.get("creator.picturefield")))) {
                    //默认头像
                    imageAp = addHeadImageAp("imagehead" + footPrintObject.get("creator.id"), "/images/pc/emotion/default_person_82_82.png");
                } else {
                    // The avatar key uses the creator's id so a click opens the creator's card,
                    // and the chat icon below is keyed the same way.
                    imageAp = addHeadImageAp("imagehead" + footPrintObject.get("creator.id"), String.valueOf(collabAsgn.get("creator.picturefield")));
                }
                vectorAp = addVectorAp("vector" + footPrintObject.get("creator.id"));
            } else {
                // Later steps take their status text from acceptstatus through getAcceptStatus.
                statusNameLabelAp = addLabelAp("label", getAcceptStatus(footPrintObject), "#333333", "104px");
                // Status 3 is the transfer case, whose status text already names the receiving
                // person. The name label and picture here come from the creator, while the avatar
                // key still uses person.id.
                if (footPrintObject.getInt("acceptstatus") == 3) {
                    //姓名
                    footPrintCreatorLabelAp = addLabelAp("label"
                            , String.valueOf(footPrintObject.get("creator.name")), "#333333", "36px");
                    imageAp = addHeadImageAp("imagehead" + footPrintObject.get("person.id"),
                            String.valueOf(footPrintObject.get("creator.picturefield")));
                } else {
                    footPrintCreatorLabelAp = addLabelAp("label", String.valueOf(footPrintObject.get("person.name")), "#333333", "36px");
                    imageAp = addHeadImageAp("imagehead" + footPrintObject.get("person.id"),
                            String.valueOf(footPrintObject.get("person.picturefield")));
                }
                // For later steps the description is the transfer reason field.
                descriptionLabelAp = addLabelAp("label", footPrintObject.getString("transferofreason"), "#333333", "110px");
                vectorAp = addVectorAp("vector" + footPrintObject.get("person.id"));
            }
            // Every card shows its record's createtime at minute precision using the shared
            // formatter.
            LabelAp createtimeLabelAp = addLabelAp("label", formatter.format(footPrintObject.get("createtime")), "#bbbbbb", "170px");
            //图标信息
            ImageAp imageHookAp = addImageAp("image" + footPrintObject.get("id"), "/icons/pc/state/agree_13_13.png", false);
            //连接线
            LabelAp straightLabelAp = createStraightLabelAp("sap" + footPrintObject.get("id"), "s" + footPrintObject.get("id"), "#D8D8D8");
            // Skipped for the first card, so lines appear only between consecutive check icons and
            // never above the first one.
            if (step != 0) {
                axisPanelAp.getItems().add(straightLabelAp);
            }
            axisPanelAp.getItems().add(imageHookAp);
            fTextPanelAp.getItems().add(footPrintCreatorLabelAp);
            fTextPanelAp.getItems().add(statusNameLabelAp);
            // The chat icon sits in its own right-aligned panel at the end of the name and status
            // row.
            vectorFlexPanelAp.getItems().add(vectorAp);
            fTextPanelAp.getItems().add(vectorFlexPanelAp);
            columnFlexPanelAp.getItems().add(fTextPanelAp);
            columnFlexPanelAp.getItems().add(descriptionLabelAp);
            columnFlexPanelAp.getItems().add(createtimeLabelAp);
            imageFlexPanelAp.getItems().add(imageAp);
            footPrintStepPanelAp.getItems().add(imageFlexPanelAp);
            footPrintStepPanelAp.getItems().add(columnFlexPanelAp);
            footPrintStepPanelApAll.getItems().add(footPrintStepPanelAp);
            step++;
        }
        // A closing card is considered only when at least two steps were rendered.
        if (step > 1) {
            lastStepCreateFlex(footPrintStepPanelApAll, axisPanelAp, collabAsgn);
        }

    }


    /**
     * Maps the numeric acceptstatus to localized text. Codes other than 0 to 3 fall through the
     * switch and return an empty string.
     */
    public String getAcceptStatus(DynamicObject footPrintObject) {
        String acceptStatus = "";
        Integer acceptStatusId = footPrintObject.getInt("acceptstatus");
        switch (acceptStatusId) {
            case 0:
                acceptStatus = ResManager.loadKDString
                        ("待接受任务", "CollabFootPrintPlugin_1", "hr-heo-formplugin", new Object[0]);
                break;
            case 1:
                acceptStatus = ResManager.loadKDString
                        ("接受任务", "CollabFootPrintPlugin_2", "hr-heo-formplugin", new Object[0]);
                break;
            case 2:
                acceptStatus = ResManager.loadKDString
                        ("完成任务", "CollabFootPrintPlugin_3", "hr-heo-formplugin", new Object[0]);
                break;
            case 3:
                // Code 3 fills the transfer template with the receiving person's name.
                acceptStatus = MessageFormat.format(ResManager.loadKDString
                                ("向{0}转交任务", "CollabFootPrintPlugin_8"
                                        , "hr-heo-formplugin", new Object[0])
                        , footPrintObject.getString("person.name"));
                break;
        }
        return acceptStatus;
    }

    /**
     * Builds the recipient summary for the sending step; callers pass a non-empty array.
     */
    public String getSendPerson(DynamicObject[] footPrintStepObjects) {
        String name = "";
        int i = 0;
        String sendPerson = "";
        // i is always 0, so this tests for exactly one recipient; that case uses "向{0}" and
        // MessageFormat ignores the unused count argument.
        if (i == footPrintStepObjects.length - 1) {
            name = name + footPrintStepObjects[0].getString("person.name");
            sendPerson = MessageFormat.format(ResManager.loadKDString("向{0}", "CollabFootPrintPlugin_6", "hr-heo-formplugin", new Object[0]), name, String.valueOf(footPrintStepObjects.length));
        } else {
            // With two or more recipients, e.g. five, the result is the first name followed by the
            // count 5 in the "等{1}人" form.
            if (footPrintStepObjects.length > 0) {
                name = name + footPrintStepObjects[0].getString("person.name");
            }
            sendPerson = MessageFormat.format(ResManager.loadKDString("向{0}等{1}人", "CollabFootPrintPlugin_7", "hr-heo-formplugin", new Object[0]), name, String.valueOf(footPrintStepObjects.length));
        }
        return sendPerson;
    }

    /**
     * Chooses whether a closing card follows the steps according to assignmentstatus.
     */
    private void lastStepCreateFlex(FlexPanelAp footPrintStepPanelApAll, FlexPanelAp axisPanelAp, DynamicObject collabAsgn) {
        switch (collabAsgn.getString("assignmentstatus")) {
            // Only status "-1" gets a closing card; "1", "2" and any other value add nothing.
            case "-1":
                lastBulidFlex(collabAsgn, collabAsgn.getString("assignmentstatus"), axisPanelAp, footPrintStepPanelApAll);
                break;
            case "1":
            case "2":
                break;
            default:

        }
    }


    /**
     * Builds the closing card the same way a step card is built, but from the assignment record.
     * It uses the revoking person's name and picture, the finish date, and the repeal reason.
     */
    public void lastBulidFlex(DynamicObject collabAsgn, String assignmentstatus, FlexPanelAp axisPanelAp, FlexPanelAp footPrintStepPanelApAll) {
        //每一步的数据
        FlexPanelAp footPrintStepPanelAp = createEveryStepFootPrintAp("fplast");
        //构建第一列中的内容
        FlexPanelAp columnFlexPanelAp = createColumnFlexPanelAp("cplast", 1);
        //主要包含图片内容--包含图标内容
        FlexPanelAp imageFlexPanelAp = createImageFlexPanelAp("imagelast");
        //第一列中的文本信息
        FlexPanelAp fTextPanelAp = createTextFootPrintAp("ftextplast");
        ImageAp imageAp = null;
        // When the revoker's picture field is empty, a bundled default avatar path is used
        // instead.
        if (HRStringUtils.isEmpty(String.valueOf(collabAsgn.get("revocationer.picturefield")))) {
            //默认头像图片
            imageAp = addHeadImageAp("imagehead" + collabAsgn.get("revocationer.id"), "/images/pc/emotion/default_person_82_82.png");
        } else {
            imageAp = addHeadImageAp("imagehead" + collabAsgn.get("revocationer.id"),
                    String.valueOf(collabAsgn.get("revocationer.picturefield")));
        }
        // The chat icon targets the assignment creator, while the avatar opens the revoker's card.
        VectorAp vectorAp = addVectorAp("vector" + collabAsgn.get("creator.id"));
        FlexPanelAp vectorFlexPanelAp = createVectorFlexPanelAp("vectorflex");
        ImageAp imageHookAp = null;
        // Through lastStepCreateFlex only "-1" arrives here, so the refuse icon and the revoke
        // text are the ones shown; the other branches apply only to other callers passing other
        // values.
        if (assignmentstatus.equals("-1")) {
            imageHookAp = addImageAp("imagelast", "/icons/pc/state/refuse_13_13.png", false);
        } else {
            imageHookAp = addImageAp("imagelast", "/icons/pc/state/agree_13_13.png", false);
        }
        // Uses finishdate rather than createtime, since this card marks the end of the assignment.
        LabelAp createtimeLabelAp = addLabelAp("label", formatter.format(collabAsgn.getDate("finishdate")), "#bbbbbb", "110px");
        //姓名
        LabelAp footPrintCreatorLabelAp = addLabelAp("label", String.valueOf(collabAsgn.get("revocationer.name")), "#333333", "36px");
        //连接线
        LabelAp straightLabelAp = createStraightLabelAp("saplast", "slast", "#D8D8D8");
        String name = "";
        if (assignmentstatus.equals("-1")) {
            name = ResManager.loadKDString("撤销任务", "CollabFootPrintPlugin_4", "hr-heo-formplugin", new Object[0]);
        } else {
            name = ResManager.loadKDString("协作任务完成", "CollabFootPrintPlugin_5", "hr-heo-formplugin", new Object[0]);
        }
        LabelAp statusNameLabelAp = addLabelAp("label", name, "#333333", "104px");
        LabelAp descriptionLabelAp = addLabelAp("label", String.valueOf(collabAsgn.get("reasonsforrepeal")), "#333333", "110px");
        // The closing card always follows at least two steps, so it always gets a connecting line
        // before its icon.
        axisPanelAp.getItems().add(straightLabelAp);
        axisPanelAp.getItems().add(imageHookAp);
        fTextPanelAp.getItems().add(footPrintCreatorLabelAp);
        fTextPanelAp.getItems().add(statusNameLabelAp);
        vectorFlexPanelAp.getItems().add(vectorAp);
        fTextPanelAp.getItems().add(vectorFlexPanelAp);
        columnFlexPanelAp.getItems().add(fTextPanelAp);
        columnFlexPanelAp.getItems().add(descriptionLabelAp);
        columnFlexPanelAp.getItems().add(createtimeLabelAp);
        imageFlexPanelAp.getItems().add(imageAp);
        footPrintStepPanelAp.getItems().add(imageFlexPanelAp);
        footPrintStepPanelAp.getItems().add(columnFlexPanelAp);
        footPrintStepPanelApAll.getItems().add(footPrintStepPanelAp);
    }


    /**
     * The id is used both as id and key because onGetControl and click find the icon by key.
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
        // The icon glyph comes from this font class, not from an image file.
        vectorAp.setfontClass("kdfont kdfont-goutong");
        vectorAp.setForeColor("#A7B5D3");
        return vectorAp;
    }


    /**
     * A right-justified row panel that pushes the chat icon to the end of the card's text row.
     */
    private FlexPanelAp createVectorFlexPanelAp(String flexName) {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");

        relatePanelAp.setJustifyContent("flex-end");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }


    /**
     * 每一步流程信息载体
     */
    private FlexPanelAp createEveryStepFootPrintAp(String flexPanelApKey) {
        // Each card is a row of fixed height: an avatar column followed by a text column.
        FlexPanelAp footPrintStepPanelAp = new FlexPanelAp();
        footPrintStepPanelAp.setKey(flexPanelApKey);
        footPrintStepPanelAp.setDirection("row");
        footPrintStepPanelAp.setBackColor("#F5F6F8");
        footPrintStepPanelAp.setRadius("2px");
        footPrintStepPanelAp.setHeight(new LocaleString("80px"));
        footPrintStepPanelAp.setWidth(new LocaleString("256"));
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
     * grow is 1 for the content columns so they fill the remaining width, and 0 for the axis
     * column so it stays as narrow as its line and icons.
     */
    private FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("column");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");
        // Centers the column across the row it sits in.
        relatePanelAp.setAlignSelf("center");
        relatePanelAp.setAlignContent("stretch");
        relatePanelAp.setJustifyContent("flex-start");
        relatePanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("15px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }


    /**
     * The avatar column does not grow and centers the image both ways.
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
        relatePanelAp.setGrow(0);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("15px");
        style.setMargin(margin);
        relatePanelAp.setStyle(style);
        return relatePanelAp;
    }


    /**
     * 设置信息文本包含任务状态，姓名，信息创建时间
     */
    private FlexPanelAp createTextFootPrintAp(String flexPanelApKey) {
        // Holds the name, the status and the chat icon panel in one row.
        FlexPanelAp footPrintStepPanelAp = new FlexPanelAp();
        footPrintStepPanelAp.setKey(flexPanelApKey);
        footPrintStepPanelAp.setDirection("row");
        footPrintStepPanelAp.setFontSize(12);
        footPrintStepPanelAp.setGrow(0);
        footPrintStepPanelAp.setAlignContent("flex-start");
        footPrintStepPanelAp.setAlignItems("center");
        footPrintStepPanelAp.setBackColor("#F5F6F8");
        footPrintStepPanelAp.setRadius("2px");
        return footPrintStepPanelAp;
    }


    /**
     * Head images are clickable and keyed "imagehead" plus an id so click can open the person
     * card.
     */
    private ImageAp addHeadImageAp(String imageId, String imageKey) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        // The stored picture path is resolved to a full URL, unlike the icon paths given to
        // addImageAp, which are used as they are.
        imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));
        imageAp.setWidth(new LocaleString("40px"));
        imageAp.setHeight(new LocaleString("40px"));
        // A radius larger than half of the 40px size makes the avatar render as a circle.
        imageAp.setRadius("88px");
        imageAp.setClickable(true);
        return imageAp;
    }

    /**
     * 设置文本信息
     */
    private LabelAp addLabelAp(String labelId, String labelname, String foreColor, String WidthPx) {
        // Every label built here gets the same margins, font size and id "label"; only text, color
        // and width differ.
        LabelAp labelAp = new LabelAp();
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("5px");
        margin.setRight("5px");
        margin.setTop("4px");
        style.setMargin(margin);
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        // The text is shown through the label's name, wrapped in a LocaleString.
        labelAp.setName(new LocaleString(labelname));
        labelAp.setFontSize(12);
        labelAp.setForeColor(foreColor);
        labelAp.setStyle(style);
        labelAp.setWidth(new LocaleString(WidthPx));
        return labelAp;
    }

    /**
     * isClick is a boxed Boolean unboxed in the test, so it must not be null; every shown caller
     * passes false.
     */
    private ImageAp addImageAp(String imageId, String imageKey, Boolean isClick) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setImageKey(imageKey);
        if (isClick) {
            imageAp.setClickable(true);
        }
        return imageAp;
    }


    /**
     * 创建流程的线
     */
    private LabelAp createStraightLabelAp(String id, String name, String color) {
        // The line is an empty 1px-wide label drawn by its left border; the name is only set text,
        // not a visible caption.
        LabelAp straightLabelAp = new LabelAp();
        straightLabelAp.setId(id);
        straightLabelAp.setKey(id);
        straightLabelAp.setName(new LocaleString(name));
        straightLabelAp.setWidth(new LocaleString("1px"));
        // 68px of height plus 6px top and bottom margins totals 80px, the same as the card height
        // set in createEveryStepFootPrintAp.
        straightLabelAp.setHeight(new LocaleString("68px"));
        straightLabelAp.setGrow(0);
        Style style = new Style();
        Border border = new Border();
        // The border is written as one underscore-separated string, e.g. "1px_solid_#D8D8D8".
        String borderStyle = "1px_solid_" + color;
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
     * flex控件（横向）
     */
    private FlexPanelAp createRowFlexPanelAp(String flexName) {
        // Used for the outer row that places the axis column beside the step column.
        FlexPanelAp relatePanelAp = new FlexPanelAp();
        relatePanelAp.setKey(flexName);
        relatePanelAp.setWrap(true);
        relatePanelAp.setDirection("row");
        relatePanelAp.setFontSize(12);
        relatePanelAp.setAlignItems("stretch");
        return relatePanelAp;
    }
}
