/*
 * Drives the onboarding information-collection page for one candidate, whose id comes from the
 * "id" custom parameter and becomes 0 when absent. After data binding it closes any parent view,
 * loads the pre-enrollment record, fills labels, images and the QR code, and switches the layout
 * by submission state. It then computes a completion flag per anchor page, stores the flags in the
 * page cache and builds the right-hand anchor sidebar from them. Clicking submit reads those
 * cached flags, refuses a repeat submission and opens the commitment letter modal, whose close
 * callback opens the success window and refreshes. Uploading a head image updates two entities in
 * one transaction.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.infocollection.AnchorRelatePageServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.view.RightAnchorView;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

public class InfoCollectionPlugin extends HRDynamicFormBasePlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(InfoCollectionPlugin.class);

    private static final String MALE = "male";
    private static final String KEY_SUBMIT = "submit";
    private static final String KEY_ENNROLLPERSONIMAGE = "ennrollpersonimage";
    private static final String KEY_INPUTIMAGE = "inputimage";
    private static final String KEY_PAGESEQ = "pageseq";
    private static final String KEY_SUBMITDATE = "submitdate";
    private static final String KEY_CANCLE_BTN = "buttonap";
    private static final String KEY_LOGOUT_URL = "/auth/logout.do";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Image headImg = (Image) this.getControl(KEY_ENNROLLPERSONIMAGE);
        // The head image control forwards its uploads to upload(), which shows and saves the new
        // picture.
        headImg.addUploadListener(this);

        // click() tests the first two keys with contains and the cancel key with equals.
        this.addClickListeners(new String[]{"trackingpersonimage", KEY_SUBMIT, KEY_CANCLE_BTN});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 存在父页面时关闭父页面
        IFormView formView = getView().getParentView();
        // When a parent view exists it is closed before the data is filled, so this page stands
        // alone; closedCallBack falls back to this view when no parent is present.
        if (formView != null) {
            getView().getParentView().close();
        }
        setBaseInfo();
    }

    private void setBaseInfo() {
        Long personId = getId();
        DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(personId);
        // With no pre-enrollment record nothing is filled and checkData is skipped, so no
        // completion flags are cached and submit does nothing.
        if (info == null) {
            return;
        }

        QRCode qrCode = getView().getControl("qrcode");
        // 填充二维码
        qrCode.setUrl(info.getString("barcode"));
        // 头像
        EnrollBillInfoUtil.setData(KEY_ENNROLLPERSONIMAGE, info.getString("picturefield"), "image", getView());
        EnrollBillInfoUtil.setData("personimage", info.getString("picturefield"), "image", getView());
        // 人员信息
        EnrollBillInfoUtil.setData("personnamelabel", info.getString("name"), "label", getView());
        // 入职类型
        EnrollBillInfoUtil.setData("onbrdtype", info.getString("onbrdtype.name"), "label", getView());
        // 入职部门
        EnrollBillInfoUtil.setData("departmentlabel", info.getString("aadminorg.name"), "label", getView());
        // 所在公司
        EnrollBillInfoUtil.setData("acompany", info.getString("acompany.name"), "label", getView());
        // 岗位
        if (info.getString("aposition.name") != null) {
            EnrollBillInfoUtil.setData("position", info.getString("aposition.name"), "label", getView());
        } else {
            getView().setVisible(false, "position");
        }
        // 职务
        if (info.getString("ajob.name") != null) {
            EnrollBillInfoUtil.setData("joblabel", info.getString("ajob.name"), "label", getView());
        } else {
            getView().setVisible(false, "joblabel");
        }
        // 入职日期
        String[] effectdate = HRStringUtils.split(info.getString("effectdate"), " ");
        // Only the text before the first space is shown, so a value carrying a time after a space
        // is reduced to its date part.
        EnrollBillInfoUtil.setData("effectdate", effectdate[0], "label", getView());
        // 责任人
        EnrollBillInfoUtil.setData("trackingperson", info.getString("trackingperson.name"), "label", getView());
        // 责任人性别
        String gender = info.getString("trackingperson.gender");
        // The control keyed "male" holds the tracking person's gender icon; setGenderImage hides
        // it for any value other than "1" or "2".
        setGenderImage(MALE, gender);

        // 人员性别
        setGenderImage("gender", info.getString("gender"));

        // 单据状态
        if (info.getString("operation").equals("3")) {
            getView().setVisible(false, "notsubmittedlabel");
            getView().setVisible(true, "submitlabel");
            getView().setVisible(false, KEY_SUBMIT);

            getView().setVisible(true, "submitdatelabel");
            getView().setVisible(true, KEY_SUBMITDATE);
            getView().setVisible(false, KEY_ENNROLLPERSONIMAGE);
            EnrollBillInfoUtil.setData(KEY_SUBMITDATE, HRDateTimeUtils.format(info.getDate(KEY_SUBMITDATE), "yyyy-MM-dd"), "label", getView());
        } else {
            getView().setVisible(true, "notsubmittedlabel");
            getView().setVisible(false, "submitlabel");
            getView().setVisible(true, KEY_SUBMIT);
            getView().setVisible(false, "personimage");

            getView().setVisible(false, "submitdatelabel");
            getView().setVisible(false, KEY_SUBMITDATE);
        }

        // Completion flags are recomputed on every bind, so the sidebar and the cache follow the
        // latest saved data.
        checkData(personId);
    }

    private void checkData(Long personId) {
        //获取填写状态
        Map<String, Object> handleCheckResult = InfoCollectionUtils.getCheckDataByPageKey("heo_infocollection", personId, this.getView());

        // A null check result leaves the cache key unset, which turns submit into a no-op.
        if (handleCheckResult == null) {
            return;
        }

        // Keys are "inputimage" plus the anchor's page sequence, and true marks the page as not
        // yet complete; for example, a page with sequence 2 whose check returned false is stored
        // as inputimage2 -> true.
        HashMap<String, Boolean> isHaddenInput = new HashMap<>();
        //获取当前表单
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取锚点配置
        DynamicObject[] dynamicObjects = InfoCollectionUtils.getAnchorRelateFromCache(formShowParameter.getFormId(), getView());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Pages with a check result take its inverse; the attachment page counts as complete
            // when attachmentpanel holds at least one attachment; any other page without a result
            // is marked incomplete.
            if (handleCheckResult.get(dynamicObject.getString("editpage")) != null) {
                boolean flag = (boolean) handleCheckResult.get(dynamicObject.getString("editpage"));
                isHaddenInput.put(KEY_INPUTIMAGE + dynamicObject.getInt(KEY_PAGESEQ), !flag);
            } else {
                //附件页面
                if (dynamicObject.getString("editpage").equals("heo_collattachment_view")) {
                    List<Map<String, Object>> returnImgList = AttachmentServiceHelper.getAttachments("heo_infocollection", personId, "attachmentpanel");
                    boolean flag = returnImgList != null && !returnImgList.isEmpty();
                    isHaddenInput.put(KEY_INPUTIMAGE + dynamicObject.getInt(KEY_PAGESEQ), !flag);
                } else {
                    isHaddenInput.put(KEY_INPUTIMAGE + dynamicObject.getInt(KEY_PAGESEQ), true);
                }
            }
        }

        // 填写状态写入页面缓存
        IPageCache appCache = new PageCache(formShowParameter.getPageId());
        // Stored as JSON so submit can cast it back into a String-to-Boolean map.
        appCache.put("isHaddenInput", SerializationUtils.toJsonString(isHaddenInput));

        RightAnchorView rightAnchorView = new RightAnchorView();
        // The sidebar is rebuilt from the same anchor rows and flags and replaces the metadata of
        // the rightflex control.
        FlexPanelAp sidebarFlex = rightAnchorView.createSidebarFlex(dynamicObjects, "", isHaddenInput);
        this.getView().updateControlMetadata("rightflex", sidebarFlex.createControl());
    }

    private void setGenderImage(String flag, String gender) {
        Image image = this.getView().getControl(flag);
        // Gender "1" shows the male icon and "2" the female icon; anything else, including null,
        // hides the control.
        if ("1".equals(gender)) {
            getView().setVisible(true, flag);
            image.setUrl("/icons/pc/label/male.png");
        } else if ("2".equals(gender)) {
            getView().setVisible(true, flag);
            image.setUrl("/icons/pc/label/female_16_16.png");
        } else {
            getView().setVisible(false, flag);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        Long personId = getId();

        // Opens the tracking person card as a 320x90 floating panel at the bottom right of the
        // clicked control.
        if (sControl.getKey().contains("trackingpersonimage")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_trackingpersoncard");
            showParameter.setCustomParam("id", personId);
            showParameter.getOpenStyle().setTargetKey(sControl.getKey());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("320px");
            cssValue.setHeight("90px");
            showParameter.getOpenStyle().setInlineStyleCss(cssValue);
            this.getView().showForm(showParameter);
        } else if (sControl.getKey().contains(KEY_SUBMIT)) {
            // The clicked key is passed on so the commitment letter opens targeted at that
            // control.
            submit(sControl.getKey());
        } else if (KEY_CANCLE_BTN.equals(sControl.getKey())) {
            // Cancel leaves the page by opening the logout path under the current domain context
            // URL.
            this.getView().openUrl(UrlService.getDomainContextUrl() + KEY_LOGOUT_URL);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id matches the CloseCallBack registered in submit, and only a return value of
        // "success" continues.
        if (StringUtils.equals(e.getActionId(), "heo_commitmentletter")) {
            Object result = e.getReturnData();
            if (result != null && result.equals("success")) {
                Long personId = getId();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_sucwindows");
                showParameter.setCustomParam("id", personId);
                showParameter.getOpenStyle().setTargetKey("commitmentletter");
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                // The success window is shown from the parent view when one exists and from this
                // view otherwise, and this page then refreshes.
                IFormView showView = getView().getParentView();
                if (showView == null) {
                    showView = getView();
                }
                showView.showForm(showParameter);
                getView().sendFormAction(showView);
                getView().invokeOperation("refresh");
            }
        }
    }

    private void submit(String key) {
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        // Without flags cached by checkData, submission does nothing.
        if (pageCache.get("isHaddenInput") != null) {
            try {
                HashMap<String, Boolean> isHaddenInput = (HashMap<String, Boolean>) HRJSONUtils.cast(pageCache.get("isHaddenInput"), HashMap.class, String.class, Boolean.class);
                IFormView outSideView = getView();
                //获取附件页面锚点
                DynamicObject anchorRelatePage = InfoCollectionUtils.getAnchorRelateByNumber("heo_collattachment_view", outSideView.getEntityId(), outSideView);

                for (Map.Entry<String, Boolean> entry : isHaddenInput.entrySet()) {
                    // Splitting e.g. "inputimage3" on "inputimage" gives ["", "3"], so strings[1]
                    // is the page sequence.
                    String[] strings = entry.getKey().split(KEY_INPUTIMAGE);

                    //附件页面锚点序号,该页面不要求必填
                    String page = anchorRelatePage.getString(KEY_PAGESEQ);

                    // The first incomplete page other than the attachment page stops submission
                    // with an error naming that page, looked up by its sequence; when several are
                    // incomplete, HashMap iteration order decides which one is named.
                    if (entry.getValue() && !HRStringUtils.equals(page, strings[1])) {
                        DynamicObject dynamicObject = AnchorRelatePageServiceHelper.selAnchorRelateByPageSeq(strings[1]);
                        this.getView().showErrorNotification(ResManager.loadKDString("请先完善",
                                "InfoCollectionPlugin_0",
                                "hr-heo-formplugin", new Object[]{}) + dynamicObject.getString("name"));
                        return;
                    }
                }

                Long personId = getId();
                // 如果已经提交不需要继续提交
                if (hasSubmit(personId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该档案已提交，请勿重复提交！",
                            "InfoCollectionPlugin_2",
                            "hr-he0-formplugin", new Object[]{}));
                    return;
                }
                //声明函弹框
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_commitmentletter");
                showParameter.setCustomParam("id", personId);
                showParameter.getOpenStyle().setTargetKey(key);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // closedCallBack receives the letter's result under this action id.
                showParameter.setCloseCallBack(new CloseCallBack(this, "heo_commitmentletter"));
                this.getView().showForm(showParameter);

            } catch (Exception e) {
                // Any failure while reading the flags or opening the letter is only logged, and
                // the user sees no message.
                logger.error(e);
            }
        }
    }

    /**
     * 判断是否已提交
     */
    private boolean hasSubmit(Long persionId) {
        // A null id or a missing record counts as not submitted, and only operation "3" counts as
        // submitted.
        if (persionId == null) {
            return false;
        }
        // 查询当前是否已经提交
        DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(persionId);
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("operation");
        return HRStringUtils.equals("3", status) ? true : false;
    }

    /**
     * 获取id,未传入时返回0
     */
    private Long getId() {
        Long id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam("id"));
        // When the custom parameter yields null, 0 is returned, so callers always get a non-null
        // id.
        if (id == null) {
            id = 0L;
        }
        return id;
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is used.
        Object url = urls[0];
        if (url != null) {
            Image headImg = (Image) this.getControl(KEY_ENNROLLPERSONIMAGE);
            // The image control shows the full URL, while both entities store the raw upload path.
            String imageFullUrl = HRImageUrlUtil.getImageFullUrl(url.toString());
            headImg.setUrl(imageFullUrl);
            this.savePersonHeadImg(url.toString());
        }
    }

    private void savePersonHeadImg(String imgUrl) {
        // Both updates share one transaction, so a failure in either rolls back both before the
        // error notice.
        TXHandle txHandle = TX.required();

        try {
            Long personId = getId();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdbill");
            // The onboarding bill is matched on its own id and the personal info on its person
            // field, both using the same id.
            QFilter filter = new QFilter("id", "=", personId);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject dyObj = serviceHelper.queryOne("id,picturefield", filters);
            if (dyObj != null) {
                dyObj.set("picturefield", imgUrl);
                serviceHelper.updateOne(dyObj);
            }

            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("heo_personalinfo");
            QFilter idfilter = new QFilter("person", "=", personId);
            QFilter[] idfilters = new QFilter[]{idfilter};
            DynamicObject perDyObj = personHelper.queryOne("id,headsculpture", idfilters);
            if (perDyObj != null) {
                perDyObj.set("headsculpture", imgUrl);
                personHelper.updateOne(perDyObj);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("上传头像失败，请联系管理人员！", "InfoCollectionPlugin_1", "hr-heo-formplugin", new Object[0]));
        } finally {
            // Closing in finally ends the transaction on both the success and the failure path.
            txHandle.close();
        }

    }
}
