/*
 * Drives the onboarding information collection page. After binding, it closes the opener (outside
 * preview), then fills the header from the pre-enrollment record of the person id found in the
 * show parameters. It also switches between submitted and unsubmitted controls and rebuilds the
 * right sidebar. The sidebar is built from per-page missing-input flags that are cached under
 * isHaddenInput. Clicks open a tracking-person card, start submission or open the logout URL.
 * Submission checks the cached flags and the record's status before opening a modal commitment
 * page, whose close callback opens a success window. An uploaded head image is shown and written
 * to two entities in one transaction.
 */
package kd.hr.heo.formplugin.web.infocollection.collect;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.file.dataservice.PreEntryFileDataServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.view.colltemplate.RightAnchorView;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

public class InfoCollectionPlugin extends HRDynamicFormBasePlugin implements UploadListener {
    private static final Log logger = LogFactory.getLog(InfoCollectionPlugin.class);
    private static final String MALE           = "male";
    private static final String KEY_SUBMIT = "submit";
    private static final String KEY_ENNROLLPERSONIMAGE = "ennrollpersonimage";
    private static final String KEY_INPUTIMAGE = "inputimage";
    private static final String KEY_SUBMITDATE = "submitdate";
    private static final  String KEY_PROMISE_PAGE = "heo_colltemplate_promise";
    /**
     * Builds the sidebar flex panel metadata from the filtered page list and the flag map.
     */
    private RightAnchorView rightAnchorView = new RightAnchorView();
    private static final String KEY_CANCLE_BTN = "buttonap";
    /**
     * Appended to the domain context URL when the cancel button is clicked outside preview.
     */
    private static final String KEY_LOGOUT_URL = "/auth/logout.do";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires the ennrollpersonimage control to be an Image. Registering this plugin
        // sends its uploads to upload().
        Image headImg = (Image) getControl(KEY_ENNROLLPERSONIMAGE);
        headImg.addUploadListener(this);
        addClickListeners("trackingpersonimage","submit", KEY_CANCLE_BTN);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The opener (the welcome page) is closed once data is bound, so this page runs on its own
        // afterwards; in the template preview the opener is the preview itself and stays open.
        IFormView formView = this.getView().getParentView();
        if (formView != null && !TemplatePreviewUtils.isPreviewPage(getView().getFormShowParameter())){
            this.getView().getParentView().close();
        }
        // Runs after the opener is handled. It also builds the sidebar and cache at its end, but
        // only when a record exists.
        setBaseInfo();
    }

    private void setBaseInfo() {
        Long personId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
        DynamicObject info =PreEnrollServiceHelper.getPreEenrollInfo(personId);
        // Without a pre-enrollment record the page keeps its designed defaults, and
        // initRightCheckStatus is never reached, so no flags are cached.
        if (info == null) {
            return;
        }
        QRCode qrCode = this.getControl("qrcode");
        // The QR code shows the record's barcode text as its URL.
        qrCode.setUrl(info.getString("barcode"));
        EnrollBillInfoUtil.setData("ennrollpersonimage",info.getString("picturefield"),"image",this.getView());
        EnrollBillInfoUtil.setData("personimage",info.getString("picturefield"),"image",this.getView());
        EnrollBillInfoUtil.setData("personnamelabel",info.getString("name"),"label",this.getView());
        EnrollBillInfoUtil.setData("onbrdtype",info.getString("onbrdtype.name"),"label",this.getView());
        EnrollBillInfoUtil.setData("departmentlabel", info.getString("aadminorg.name"),"label",this.getView());
        EnrollBillInfoUtil.setData("acompany", info.getString("acompany.name"),"label",this.getView());
        // Position and job are optional. A null name hides the label instead of showing empty
        // text.
        if (info.getString("aposition.name") != null){
            EnrollBillInfoUtil.setData("position",info.getString("aposition.name"),"label",this.getView());
        }else {
            this.getView().setVisible(Boolean.FALSE,"position");
        }
        if (info.getString("ajob.name") != null){
            EnrollBillInfoUtil.setData("joblabel", info.getString("ajob.name"),"label",this.getView());
        }else {
            this.getView().setVisible(Boolean.FALSE,"joblabel");
        }
        // Keeps only the text before the first space, dropping any time part of the date string.
        String[] effectdate = HRStringUtils.split(info.getString("effectdate")," ");
        EnrollBillInfoUtil.setData("effectdate", effectdate[0],"label",this.getView());
        EnrollBillInfoUtil.setData("trackingperson", info.getString("trackingperson.name"),"label",this.getView());
        String gender = info.getString("trackingperson.gender");
        // The tracking person's gender drives the icon keyed male, and the person's own gender
        // drives the icon keyed gender.
        setGenderImage(MALE,gender);
        setGenderImage("gender",info.getString("gender"));
        // Operation 3 marks a submitted record, the same test hasSubmit uses. In that case the
        // submit button and upload image are hidden and the submit date shows. Any other value
        // shows the submit button and hides the read-only personimage.
        if (info.getString("operation").equals("3")){
            this.getView().setVisible(Boolean.FALSE, "notsubmittedlabel");
            this.getView().setVisible(Boolean.TRUE, "submitlabel");
            this.getView().setVisible(Boolean.FALSE,KEY_SUBMIT);
            this.getView().setVisible(Boolean.TRUE,"submitdatelabel");
            this.getView().setVisible(Boolean.TRUE,KEY_SUBMITDATE);
            this.getView().setVisible(Boolean.FALSE,KEY_ENNROLLPERSONIMAGE);
            EnrollBillInfoUtil.setData(KEY_SUBMITDATE, HRDateTimeUtils.format(info.getDate(KEY_SUBMITDATE),"yyyy-MM-dd"),"label",this.getView());
        }else{
            this.getView().setVisible(Boolean.TRUE, "notsubmittedlabel");
            this.getView().setVisible(Boolean.FALSE, "submitlabel");
            this.getView().setVisible(Boolean.TRUE,KEY_SUBMIT);
            this.getView().setVisible(Boolean.FALSE,"personimage");
            this.getView().setVisible(Boolean.FALSE,"submitdatelabel");
            this.getView().setVisible(Boolean.FALSE,KEY_SUBMITDATE);
        }
        initRightCheckStatus(personId);
    }
    /**
     * Flags each child page true when input is missing and false when it is complete, judged from
     * the saved data of its edit page. It then merges the union checkbox checks, redraws the
     * sidebar and writes the map back to the cache for submit and the embedded edit forms. An
     * empty data map leaves both the cache and the sidebar untouched.
     */
    private void initRightCheckStatus(Long personId) {
        Map<String, DynamicObjectCollection> dataMap = PreEntryFileDataServiceHelper.collectionPageDataMap(personId);
        if (dataMap.isEmpty()) {
            return;
        }

    IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        Map<String, Boolean> hiddenMap = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
    List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
        // Only pages whose parentid equals this fixed id are used. submit applies the same filter,
        // so both see the same pages.
        pageList = pageList.stream().filter(Objects::nonNull)
                .filter(item -> "8609760E-EF83-4775-A9FF".equals(item.get("parentid"))).collect(Collectors.toList());
    List<Map<String, String>> fieldList = TemplateUtils.getDatatFromCache(pageCache,"fieldCache");
        for (Map<String, String> map : pageList) {
            String nodeId = map.get("nodeid");
            String editpage = map.get("editpage");
            // Is null when no data exists for that edit page, and it is passed to getHaddenInput
            // as is.
            DynamicObjectCollection dynamicObjects = dataMap.get(editpage);
            boolean flag = InfoCollectionUtils.getHaddenInput(map, fieldList, dynamicObjects);
            // Uses the same key form that submit looks up for this node.
            String key = InfoCollectionUtils.strAppend(KEY_INPUTIMAGE, nodeId);
            // For the attachment page the flag comes from uploaded attachments instead: it stays
            // true (missing) until an attachment is present.
            if ("heo_templattach_view".equals(editpage)) {
                List<Map<String, Object>> returnImgList = AttachmentServiceHelper
                        .getAttachments(map.get("basepage"), personId, "attachmentpanel");
                // For the attachment page, the flag depends only on uploaded attachments: a null
                // or empty list keeps it true.
                flag = (returnImgList == null || returnImgList.isEmpty());
            }
            hiddenMap.put(key, flag);
        }
         // The returned map replaces the local one, so the sidebar and the cache both use the
         // merged result.
         hiddenMap = InfoCollectionUtils.getMustUnionCheckBoxMap(personId, pageList, hiddenMap);
        FlexPanelAp sidebarFlex = this.rightAnchorView.createSidebarFlex(pageList, "", hiddenMap);
        this.getView().updateControlMetadata("rightflex", sidebarFlex.createControl());
        pageCache.put("isHaddenInput", SerializationUtils.toJsonString(hiddenMap));
    }

    /**
     * Code 1 shows the male icon and 2 the female icon. Any other value, including null, hides the
     * control named by flag.
     */
    private void setGenderImage(String flag ,String gender ){
        Image image = (Image) this.getView().getControl(flag);
        if ("1".equals(gender)){
            this.getView().setVisible(Boolean.TRUE,flag);
            image.setUrl("/icons/pc/label/male.png");
        }else if ("2".equals(gender)){
            this.getView().setVisible(Boolean.TRUE,flag);
            image.setUrl("/icons/pc/label/female_16_16.png");
        }else {
            this.getView().setVisible(Boolean.FALSE,flag);
        }
    }
    @Override
    public void click(EventObject evt) {
        Control sControl = (Control) evt.getSource();
        Long personId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
        boolean isPreview = TemplatePreviewUtils.isPreviewPage(getView().getFormShowParameter());
        // The card and submit branches match by contains, so any key that includes those texts
        // triggers them. The card opens in preview too, while submit and logout are ignored there.
        if (sControl.getKey().contains("trackingpersonimage")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_trackingpersoncard");
            TemplatePreviewUtils.setPagePreview(showParameter,isPreview);
            showParameter.setCustomParam("id",personId);
            // Anchors a floating 320x90 card to the clicked control, opening toward the bottom
            // right.
            showParameter.getOpenStyle().setTargetKey(sControl.getKey());
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            StyleCss cssValue = new StyleCss();
            cssValue.setWidth("320px");
            cssValue.setHeight("90px");
            showParameter.getOpenStyle().setInlineStyleCss(cssValue);
            getView().showForm(showParameter);
        }else if (sControl.getKey().contains(KEY_SUBMIT) && !isPreview){

            this.submit(sControl.getKey());
        } else if (KEY_CANCLE_BTN.equals(sControl.getKey()) && (!isPreview)) {
            getView().openUrl(UrlService.getDomainContextUrl() + KEY_LOGOUT_URL);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        // Only the commitment page's callback is handled, and its return data must equal
        // "success". Closing that page any other way leaves this page unchanged.
        if(StringUtils.equals(e.getActionId(), KEY_PROMISE_PAGE)) {
            Object result = e.getReturnData();
            if(result != null && result.equals("success")){
                Long personId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("heo_sucwindows");
                showParameter.setCustomParam("id",personId);
                showParameter.getOpenStyle().setTargetKey("commitmentletter");
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                // The success window is shown from the parent view when one exists, otherwise from
                // this view. sendFormAction pushes that view's queued action, and refresh reloads
                // this page.
                IFormView showView = getView().getParentView();
                if (showView == null){
                    showView = getView();
                }
                showView.showForm(showParameter);
                getView().sendFormAction(showView);
                getView().invokeOperation("refresh");
            }
        }
    }
    /**
     * Applies three checks in order. First, the flags must exist in the cache; otherwise nothing
     * happens, as when the record or saved data were missing. Second, every non-attachment page
     * must be complete. Third, the record must not already be submitted. Only then does the modal
     * commitment page open.
     */
    private void submit(String key){
        IPageCache pageCache = InfoCollectionUtils.getPageCache(this.getView());
        if (HRStringUtils.isEmpty(pageCache.get("isHaddenInput"))) {
            return;
        }
        Map<String, Boolean> isHaddenInput = InfoCollectionUtils.getMustInputCache(pageCache, "isHaddenInput");
        List<Map<String, String>> pageList = TemplateUtils.getDatatFromCache(pageCache, "pageCache");
        pageList = pageList.stream().filter(Objects::nonNull)
                .filter(item -> "8609760E-EF83-4775-A9FF".equals(item.get("parentid"))).collect(Collectors.toList());
        for (Map<String, String> map:pageList){
            String nodeKey = InfoCollectionUtils.strAppend(KEY_INPUTIMAGE, map.get("nodeid"));
             // Pages whose viewpage is the attachment view are skipped, so attachments never block
             // submission. The first incomplete page in list order stops the loop, and its name is
             // appended to the error text.
             if (!HRStringUtils.equals("heo_templattach_view",map.get("viewpage"))){
                if (isHaddenInput.get(nodeKey)){
                    getView().showErrorNotification(ResManager.loadKDString("请先完善",
                            "InfoCollectionPlugin_0",
                            "hr-heo-formplugin",
                            new Object[0]) + map.get("name"));
                    return;
                }
            }
        }
        Long personId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
        // Rechecks the stored status rather than the page's visible state, so a record submitted
        // since the page loaded is caught here.
        if (this.hasSubmit(personId)){
            this.getView().showTipNotification(ResManager.loadKDString("该档案已提交，请勿重复提交！",
                    "InfoCollectionPlugin_2",
                    "hr-he0-formplugin",
                    new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        TemplatePreviewUtils.setPagePreview(showParameter,TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter()));
        showParameter.setFormId(KEY_PROMISE_PAGE);
        showParameter.setCustomParam("id",personId);
        showParameter.setCustomParam("templateId", InfoCollectionUtils.getTempLateId(this.getView().getFormShowParameter()));
        showParameter.getOpenStyle().setTargetKey(key);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the page id, which is the value closedCallBack compares against.
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_PROMISE_PAGE));
        getView().showForm(showParameter);
    }
    /**
     * Returns true only when a record exists for the id and its operation is 3. A null id or a
     * missing record counts as not submitted.
     */
    private  boolean hasSubmit(Long persionId){
        if (persionId == null){
            return false;
        }
        DynamicObject dynamicObject = PreEnrollServiceHelper.getPreEenrollInfo(persionId);
        if (dynamicObject == null){
            return false;
        }
        String status = dynamicObject.getString("operation");
        if (HRStringUtils.equals("3",status)){
            return true;
        }
        return false;
    }

    @Override
    public void upload(UploadEvent evt){
        // Only the first uploaded URL is used. The displayed image gets the full URL, while the
        // stored value keeps the URL as received.
        Object[] urls = evt.getUrls();
        Object url = urls[0];
        if(null != url) {
            Image headImg = this.getControl(KEY_ENNROLLPERSONIMAGE);
            String imageFullUrl = HRImageUrlUtil.getImageFullUrl(url.toString());
            headImg.setUrl(imageFullUrl);
            this.savePersonHeadImg(url.toString());
        }
    }
    /**
     * Writes the same URL to picturefield of the heo_onbrdbill row with this id and to
     * headsculpture of the heo_personalinfo row whose person is this id. Both writes happen inside
     * one required transaction, and a missing row is simply skipped.
     */
    private void savePersonHeadImg(String imgUrl){
        TXHandle txHandle = TX.required();
        try {
            Long personId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
          HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdbill");
            QFilter filter = new QFilter("id", "=",personId);
            QFilter[] filters = new QFilter[] {filter};
            DynamicObject dyObj = serviceHelper.queryOne("id,picturefield", filters);
            if(null != dyObj){
                dyObj.set("picturefield", imgUrl);
                serviceHelper.updateOne(dyObj);
            }

            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("heo_personalinfo");
            QFilter idfilter = new QFilter("person", "=",personId);
            QFilter[] idfilters = new QFilter[] {idfilter};
            DynamicObject perDyObj = personHelper.queryOne("id,headsculpture", idfilters);
            if(null != perDyObj){
                perDyObj.set("headsculpture", imgUrl);
                personHelper.updateOne(perDyObj);
            }

        } catch (Exception e) {
            // Marking rollback makes neither update persist when either one throws. The message is
            // logged, and the user sees an error notification.
            txHandle.markRollback();
            logger.error(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("上传头像失败，请联系管理人员！", "InfoCollectionPlugin_1", "hr-heo-formplugin", new Object[0]));
            return;
        }finally {
            // Closing in finally ends the transaction on both the success and failure paths.
            txHandle.close();
        }
    }

}
