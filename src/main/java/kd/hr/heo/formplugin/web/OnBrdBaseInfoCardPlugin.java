/*
 * Fills a read-only onboarding card from the person record whose id comes in the "person" custom
 * parameter, and lets the user replace that person's avatar. After data binding, setBaseInfo loads
 * the record and writes names, dates, organisation, gender icons, state panels and a coloured
 * status label into controls. setDocName then adds an optional document name. Clicks on the two
 * chat icons look up a related person id and open a chat. An avatar upload is checked by face
 * detection, saved to the record, announced by message, and only then shown. No instance state is
 * kept: each method that needs the person id re-reads it from the form parameters.
 */
package kd.hr.heo.formplugin.web;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCooperateHelper;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.basedata.UserServiceHelper;
import kd.hr.heo.business.file.dataservice.HeoMessageServiceHelper;
import kd.hr.heo.business.validate.FaceDetectServiceHelper;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

public class OnBrdBaseInfoCardPlugin extends HRDynamicFormBasePlugin implements UploadListener {

    /**
     * Keys for controls on the card, addressed through setVisible, getControl or
     * EnrollBillInfoUtil.setData; LAB_DOC_NAME is also the custom-parameter key that setDocName
     * reads.
     */
    private static final String CREATETIME = "createtime";//填写日期
    private static final String HRBU = "org";//人力业务单元
    private static final String PERSONIMAGE = "ennrollpersonimage";//人员头像 ennrollpersonimage
    private static final String PERSONNAME = "personnamelabel";//人员姓名
    private static final String MALE = "male";//男
    private static final String FMALE = "female";//女
    private static final String POSITION = "positionlabel";//岗位
    private static final String RELATION = "relationlabel";//用工关系
    private static final String DEPARTMENT = "departmentlabel";//部门
    private static final String LEADERNAME = "lblleadername";
    private static final String ENTERPRISE = "lblenterprise";
    private static final String TRACKINGNAME = "lbltrackingname";
    private static final String LBLONBRDTYPE = "lblonbrdtype";
    private static final String ONBRDTYPE = "onbrdtype";
    private static final String ENROLLSTATESING = "enrollstatepanel1";//单据状态
    private static final String ENROLLSTATESEND = "enrollstatepanel2";//单据状态
    private static final String ENROLLSTATESOVER = "enrollstatepanel3";//单据状态
    private static final String ENROLLSTATEEFFECT = "enrollstatepanel4";//单据状态
    private static final String LEADERPANEL = "leaderpanel";
    private static final String TRACKINGPANEL = "trackingpanel";
    private static final String TUTORNAME = "lbltutorname";
    private static final String TUTORPANLE = "tutorpanel";
    private static final String LBLBILLNOVIEW = "lblbillnoview";
    private static final String CREATOR = "lblcreatorview";
    private static final String LBL_PERSON_NAME = "lblpersonname";
    private static final String LAB_DOC_NAME = "labdocname";

    /**
     * 保存人员头像到入职清单
     *
     * @param image 头像地址
     */
    private void saveOnbrdBillHead(String image) {
        // Uses the same "person" parameter that setBaseInfo used to fill the card, so the picture
        // is written to the record being shown.
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(personId);
        personInfo.set("picturefield", image);
        // The whole loaded record is saved through the heo_onbrdbill helper, with only
        // picturefield changed here.
        new HRBaseServiceHelper("heo_onbrdbill").saveOne(personInfo);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both steps run after binding; setDocName touches only the document-name label and does
        // not depend on setBaseInfo.
        setBaseInfo();
        setDocName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册点击事件
        this.addClickListeners(new String[]{"leadervectorchat"});
        this.addClickListeners(new String[]{"trackingvectorchat"});
        this.addClickListeners(new String[]{"ennrollpersonimage"});
        Image headImg = this.getControl("ennrollpersonimage");
        // Without this registration, upload() would never receive files chosen in the avatar
        // control.
        headImg.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Resolved before branching on the control key, so both chat branches share the same id.
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        Control view = (Control) evt.getSource();
        String key = view.getKey();
        // 点击领导名称，进入聊天
        if (HRStringUtils.equals("leadervectorchat", key)) {
            // The leader id comes back as a string; when it is empty no chat opens, otherwise it
            // is parsed with Long.valueOf, so it must hold digits.
            String leaderId = EnrollPersonInfoServiceHelper.getLeaderId(personId);
            if (HRStringUtils.isNotEmpty(leaderId)) {
                HRCooperateHelper.startYzjChat(Long.valueOf(leaderId), this.getView());
            }
        } else if (HRStringUtils.equals("trackingvectorchat", key)) {
            // 点击跟进人，进入聊天
            String businessPersonId = EnrollPersonInfoServiceHelper.getBusinessPersonId(personId);
            if (HRStringUtils.isNotEmpty(businessPersonId)) {
                HRCooperateHelper.startYzjChat(Long.valueOf(businessPersonId), this.getView());
            }
        } else if (HRStringUtils.equals(PERSONIMAGE, key)) {
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    /**
     * 设置基本信息
     */
    private void setBaseInfo() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        QRCode qrCode = (QRCode) (Object) getView().getControl("qrcode");
        DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(personId);
        // The tutor is looked up separately from the person record; with no tutor, the whole tutor
        // panel is hidden instead of showing an empty label.
        DynamicObject tutorInfo = EnrollPersonInfoServiceHelper.getTutorInfo(personId);
        if (tutorInfo != null) {
            String tutorName = tutorInfo.getString("name");
            EnrollBillInfoUtil.setData(TUTORNAME, tutorName, "label", this.getView());
        } else {
            this.getView().setVisible(Boolean.FALSE, TUTORPANLE);
        }
        // With no person record, nothing below runs, so labels, gender icons, status label and
        // state panels keep their design-time defaults.
        if (personInfo != null) {
            String personName = personInfo.getString("name");//姓名
            String gender = personInfo.getString("gender");//性别
            String job = personInfo.getString("ajob.name");//岗位
            String onbrdType = personInfo.getString("onbrdtype.name");
            String picturefield = personInfo.getString("picturefield");
            String hrbu = personInfo.getString("org.name");
            //格式化日期
            Date fillinDate = personInfo.getDate("fillindate");
            // Stays null when fillindate is empty, and the CREATETIME label then receives null.
            String fillinTime = null;
            if (fillinDate != null) {
                fillinTime = HRDateTimeUtils.formatDate(fillinDate);
            }
            //单据状态
            String enrollstatus = personInfo.getString("enrollstatus");

            String aadminorg = personInfo.getString("aadminorg.name");
            DynamicObject leader = personInfo.getDynamicObject("asuperior");
            personInfo.getString("aenterprise.name");
            String acompany = personInfo.getString("acompany.name");
            String position = personInfo.getString("aposition.name");
            String barCode = personInfo.getString("barcode");
            String filliner = personInfo.getString("filliner.name");
            DynamicObject trackingPerson = personInfo.getDynamicObject("trackingperson");
            DynamicObject businessperson = personInfo.getDynamicObject("businessperson");
            // Heading prefix made of the name in corner brackets plus the localized possessive;
            // for a name N the label reads 「N」的.
            String lblPersonName = "「" + personName + "」" + ResManager.loadKDString("的", "PrepareEnrollCommonPlugin_0", "hr-heo-formplugin", new Object[0]);

            // 入职单据号
            String billNo = personInfo.getString("billno");

            // A missing tracking person is filled from UserServiceHelper.getUserDy() and written
            // back with updateInfo, so just opening the card can change the stored record.
            if (trackingPerson == null) {
                trackingPerson = UserServiceHelper.getUserDy();
                EnrollPersonInfoServiceHelper.updateInfo(personId, "trackingperson", trackingPerson);
            }
            // 用工关系类型及状态，仅为展示
            String laborreltype = personInfo.getString("alaborreltype.name");
            String laborrelstatus = personInfo.getString("alaborrelstatus.name");
            //设置性别
            this.getView().setVisible(Boolean.FALSE, MALE, FMALE);
            if ("1".equals(gender)) {
                this.getView().setVisible(Boolean.TRUE, MALE);
            } else if ("2".equals(gender)) {
                this.getView().setVisible(Boolean.TRUE, FMALE);
            }

            // The stored barcode value is handed to the QR code control as its URL.
            qrCode.setUrl(barCode);
            String leaderName = null;
            String businessName = null;
            // Leader and business-person panels are hidden when their reference is missing, in the
            // same way as the tutor panel.
            if (leader != null) {
                leaderName = leader.getString("name");//直接主管
                EnrollBillInfoUtil.setData(LEADERNAME, leaderName, "label", this.getView());
            } else {
                this.getView().setVisible(Boolean.FALSE, LEADERPANEL);
            }
            if (businessperson != null) {
                businessName = businessperson.getString("name");//业务联系人
                EnrollBillInfoUtil.setData(TRACKINGNAME, businessName, "label", this.getView());
            } else {
                this.getView().setVisible(Boolean.FALSE, TRACKINGPANEL);
            }

            //创建人
            EnrollBillInfoUtil.setData(CREATOR, filliner, "label", this.getView());
            EnrollBillInfoUtil.setData(CREATETIME, fillinTime, "label", this.getView());
            // HRBU holds "org" and CREATETIME holds "createtime"; both are used here only as label
            // keys that receive display text.
            EnrollBillInfoUtil.setData(HRBU, hrbu, "label", this.getView());
            //姓名
            EnrollBillInfoUtil.setData(PERSONNAME, personName, "label", this.getView());
            //部门
            EnrollBillInfoUtil.setData(DEPARTMENT, aadminorg, "label", this.getView());
            //入职类别
            EnrollBillInfoUtil.setData(LBLONBRDTYPE, onbrdType, "label", this.getView());
            //用工关系状态
            EnrollBillInfoUtil.setData(RELATION, laborrelstatus, "label", this.getView());
            //用工关系类型
            EnrollBillInfoUtil.setData(ONBRDTYPE, laborreltype, "label", this.getView());
            //企业
            EnrollBillInfoUtil.setData(ENTERPRISE, acompany, "label", this.getView());
            //头像
            EnrollBillInfoUtil.setData(PERSONIMAGE, picturefield, "image", this.getView());
            // 入职单据号
            EnrollBillInfoUtil.setData(LBLBILLNOVIEW, billNo, "label", this.getView());
            // 「姓名」的
            EnrollBillInfoUtil.setData(LBL_PERSON_NAME, lblPersonName, "label", this.getView());
            // Builds the coloured status label and icon; setEnrollStates below then chooses which
            // of the four state panels stays visible.
            setEnrollStatusShow(personInfo);

            // 岗位：优先显示职位，其次显示职务
            Label lblPosition = this.getView().getControl(POSITION);
            // The position name wins over the job name; if both are empty, the label keeps
            // whatever text it already had.
            if (!HRStringUtils.isEmpty(position)) {
                lblPosition.setText(position);
            } else {
                if (!HRStringUtils.isEmpty(job)) {
                    lblPosition.setText(job);
                }
            }
            setEnrollStates(enrollstatus);
        }
    }

    /**
     * @Description 设置单据状态
     **/
    private void setEnrollStates(String enrollstatus) {
        // All four panels are hidden first and at most one is shown: "-1" ENROLLSTATESEND, "1"
        // ENROLLSTATESING, "2" ENROLLSTATESOVER, "-2" ENROLLSTATEEFFECT; any other status,
        // including "0", leaves all four hidden.
        this.getView().setVisible(false, ENROLLSTATESEND);
        this.getView().setVisible(false, ENROLLSTATESING);
        this.getView().setVisible(false, ENROLLSTATESOVER);
        this.getView().setVisible(false, ENROLLSTATEEFFECT);
        if (HRStringUtils.equals(enrollstatus, "-1")) {
            this.getView().setVisible(true, ENROLLSTATESEND);
        } else if (HRStringUtils.equals(enrollstatus, "1")) {
            this.getView().setVisible(true, ENROLLSTATESING);
        } else if (HRStringUtils.equals(enrollstatus, "2")) {
            this.getView().setVisible(true, ENROLLSTATESOVER);
        } else if (HRStringUtils.equals(enrollstatus, "-2")) {
            this.getView().setVisible(true, ENROLLSTATEEFFECT);
        }
        // The card is switched to view status whatever the state, so its fields are shown
        // read-only.
        this.getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * 显示提示框
     *
     * @param key      目标控件标识
     * @param personId
     */
    private void showTips(String key, Long personId) {
        // Opens hers_personmsgcard as a floating form anchored at the control named by key, placed
        // left-centre, with the person id passed as a string.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hers_personmsgcard");
        showParameter.setCustomParam("personid", personId.toString());
        showParameter.getOpenStyle().setTargetKey(key);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.LeftCenter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used; any others in the event are ignored.
        Object url = urls[0];
        if (url != null) {
            Image headImg = this.getControl("ennrollpersonimage");
            // Face detection and the image control use the full URL, while the raw uploaded URL is
            // what gets saved to the record.
            String imageFullUrl = HRImageUrlUtil.getImageFullUrl(url.toString());
            // A rejected image is neither saved nor announced, and the control keeps its old
            // picture; checkHeadImage has already shown the error.
            if (checkHeadImage(imageFullUrl)) {
                // 保存头像URL
                saveOnbrdBillHead(url.toString());
                //消息通知
                sendHeadChangeMessage();
                headImg.setUrl(imageFullUrl);
            }
        }
    }

    /**
     * 调用人脸识别服务校验头像是否合规
     * @param image 头像的url
     * @return
     */
    private boolean checkHeadImage(String image) {
        // Rejects only on a definite result: an empty URL, a null detection result or a nonzero
        // errorCode all let the image through.
        if(HRStringUtils.isEmpty(image)){
            return true;
        }
        // The result is read by the keys errorCode, face_number and ratio; the casts expect them
        // as Integer, Integer and Float.
        Map<String, Object> result = FaceDetectServiceHelper.getFaceDetectByUrl(image);
        if(result == null) {
            return true;
        }
        // errorCode为0表示识别成功
        if(0 == ((Integer)result.get("errorCode")).intValue()){
            // 人脸数量
            int faceNumber = (Integer)result.get("face_number");
            // 人脸数量不等于1
            if(1 != faceNumber) {
                // 提示头像不是单人图片
                this.getView().showErrorNotification(ResManager.loadKDString("头像不是单人图片，请重新上传", "OnBrdBaseInfoCardPlugin_0", "hr-heo-formplugin", new Object[0]));
                // For example, face_number 0 or 2 lands here, and the upload is refused.
                return false;
            } else {
                Object ratioObj = result.get("ratio");
                if(null != ratioObj) {
                    // ratio is optional, and a single-face image without it passes; 0.00005 is
                    // below 1E-4 and is refused, while 0.0002 passes.
                    Float ratio = (Float)ratioObj;
                    // 如果人脸占整张图片比例小于阈值0.0001
                    if (ratio.floatValue() < 1E-4) {
                        // 提示头像过小或清晰度不足
                        this.getView().showErrorNotification(ResManager.loadKDString("头像过小或清晰度不足，请重新上传", "OnBrdBaseInfoCardPlugin_1", "hr-heo-formplugin", new Object[0]));
                        return false;
                    }
                }
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 发送消息：头像已更换
     */
    private void sendHeadChangeMessage() {
        Long personId = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("person"));
        // Content and link are built for the person; the title is the shared data-changed title,
        // and the sender is the user id of the current request.
        HeoMessageServiceHelper msgHelper = HeoMessageServiceHelper.getInstance();
        //替换消息修改头像内容
        String content = msgHelper.getImageChangeContent(personId);
        msgHelper.sendMessage(HeoMessageServiceHelper.getTitleDatachanged(), content,
                msgHelper.generateContentUrl(personId), Long.valueOf(RequestContext.get().getUserId()), "");
    }

    /**
     * 设置入职状态展示
     *
     * @param personInfo
     */
    private void setEnrollStatusShow(DynamicObject personInfo) {
        String enrollStatus = personInfo.getString("enrollstatus");
        String billResource = personInfo.getString("billresource");
        // The label is built as fresh metadata (key lblenrollstatus, font size 14) and takes
        // effect only through updateControlMetadata at the end.
        LabelAp enrollStatusLabel = new HRLabelAp.Builder("lblenrollstatus").setFontSize(14).build();
        Image enrollStatusImg = this.getView().getControl("enrollstatusimg");
        // Each status sets icon, colour and text together; for "1", "0", "2" and "-1", a
        // billresource of "4" swaps the onboarding wording for the entry wording, so status "1"
        // with source "4" shows 待入场 and with any other source shows 待入职.
        switch (enrollStatus) {
            case "1":
                if ("4".equals(billResource)) {//数据来源为发起入场，状态显示待入场
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_drz_24_24.png", "#FC6C6A",
                            ResManager.loadKDString("待入场", "StdOnbrdHeadPlugin_2", "hr-heo-formplugin", new Object[0]));

                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_drz_24_24.png", "#FC6C6A",
                            ResManager.loadKDString("待入职", "StdOnbrdHeadPlugin_3", "hr-heo-formplugin", new Object[0]));
                }

                break;
            case "0":
                if ("4".equals(billResource)) {//数据来源为发起入场，状态显示"入场中"
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_rz_24_24.png", "#FC8555",
                            ResManager.loadKDString("入场中", "StdOnbrdHeadPlugin_4", "hr-heo-formplugin", new Object[0]));
                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_rz_24_24.png", "#FC8555",
                            ResManager.loadKDString("入职中", "StdOnbrdHeadPlugin_5", "hr-heo-formplugin", new Object[0]));
                }

                break;
            case "-2":
                setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_dsx_24_24.png", "#55A0F5",
                        ResManager.loadKDString("待生效", "StdOnbrdHeadPlugin_6", "hr-heo-formplugin", new Object[0]));
                // Only the "-2" state also gets a hover tip that shows the effective date.
                setEnrollStatusLblImgTips(personInfo, enrollStatusImg);
                break;
            case "2":
                if ("4".equals(billResource)) {//数据来源为发起入场，状态显示已入场
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_yrz_24_24.png", "#26B175",
                            ResManager.loadKDString("已入场", "StdOnbrdHeadPlugin_7", "hr-heo-formplugin", new Object[0]));
                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/other/hr_yrz_24_24.png", "#26B175",
                            ResManager.loadKDString("已入职", "StdOnbrdHeadPlugin_8", "hr-heo-formplugin", new Object[0]));
                }

                break;
            case "-1":
                if ("4".equals(billResource)) {//数据来源为发起入场，状态显示"入场终止"
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/state/pc_icon_zz.png", "#FC6C6A",
                            ResManager.loadKDString("入场终止", "StdOnbrdHeadPlugin_9", "hr-heo-formplugin", new Object[0]));

                } else {
                    setEnrollStatusLblImg(enrollStatusLabel, enrollStatusImg, "/icons/pc/state/pc_icon_zz.png", "#FC6C6A",
                            ResManager.loadKDString("入职终止", "StdOnbrdHeadPlugin_10", "hr-heo-formplugin", new Object[0]));

                }

                break;
            // Unknown statuses still reach the update below, which pushes a label with no name or
            // colour set.
            default:
        }
        this.getView().updateControlMetadata(enrollStatusLabel.getKey(), enrollStatusLabel.createControl());
    }

    /**
     * 设置入离职图标及字体
     *
     * @param enrollStatusLabel
     * @param enrollStatusImg
     * @param iconUrl
     * @param color
     * @param statusName
     */
    private void setEnrollStatusLblImg(LabelAp enrollStatusLabel, Image enrollStatusImg, String iconUrl, String color, String statusName) {
        // Only the image control changes directly; colour and name go into the metadata object,
        // which the caller must then push with updateControlMetadata.
        enrollStatusImg.setUrl(iconUrl);
        enrollStatusLabel.setForeColor(color);
        enrollStatusLabel.setName(new LocaleString(statusName));
    }

    /**
     * @Description 设置待生效状态备注
     **/
    private void setEnrollStatusLblImgTips(DynamicObject personInfo, Image enrollStatusImg) {
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setShowIcon(false);
        ctlTips.setTriggerType("click");
        ctlTips.setPlace("bottom");
        ctlTips.setTriggerType("hover");
        Date effectdate = personInfo.getDate("effectdate");
        // With no effective date, no tip is attached at all.
        if (effectdate == null) {
            return;
        }
        // The first dash becomes the localized year mark and the second becomes the month mark, so
        // yyyy-MM-dd turns into yyyy年MM月dd; the text below then wraps it as 将在…日自动生效.
        String effectdateStr = HRDateTimeUtils.format(effectdate, "yyyy-MM-dd")
                .replaceFirst("-", ResManager.loadKDString("年", "StdOnbrdHeadPlugin_11", "hr-heo-formplugin", new Object[0]))
                .replaceFirst("-", ResManager.loadKDString("月", "StdOnbrdHeadPlugin_12", "hr-heo-formplugin", new Object[0]));
        StringBuilder tipsContent = new StringBuilder(ResManager.loadKDString("将在", "StdOnbrdHeadPlugin_13", "hr-heo-formplugin", new Object[0]));
        tipsContent.append(effectdateStr);
        tipsContent.append(ResManager.loadKDString("日自动生效", "StdOnbrdHeadPlugin_14", "hr-heo-formplugin", new Object[0]));
        ctlTips.setContent(new LocaleString(tipsContent.toString()));
        enrollStatusImg.addTips(ctlTips);
    }

    /**
     * 设置入职制度名称
     */
    private void setDocName() {
        // The name comes from the opener's custom parameters; when it is absent or empty, the
        // label keeps its design-time text.
        String name = (String) this.getView().getFormShowParameter().getCustomParam(LAB_DOC_NAME);
        if (HRStringUtils.isNotEmpty(name)) {
            EnrollBillInfoUtil.setData(LAB_DOC_NAME, name, "label", this.getView());
        }
    }

}
