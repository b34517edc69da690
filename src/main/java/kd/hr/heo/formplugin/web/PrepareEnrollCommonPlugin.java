/*
 * Drives the pre-entry handling bill page: after a save it shows the person's name and a QR code
 * built from the barcode field, then locks the view to read-only. Its helpers embed child forms
 * into named container panels, pass the person id from this page's "person" custom parameter, and
 * record each child page id in this page's cache under its form id. The side bar path first runs
 * handle-segment validation with the org and onboarding type held in an OnBrdBillEditPageCache,
 * which is filled from the person record when empty. It then stores the result under "checkresult"
 * and shows the procedure check, steps and collaboration detail pages.
 */
package kd.hr.heo.formplugin.web;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;

/**
 * @description 预入职办理页面
 */
public class PrepareEnrollCommonPlugin extends HRCoreBaseBillEdit {

    private static final Log logger = LogFactory.getLog(OnBrdBillEditPlugin.class);
    public static final String OPERATION = "operation";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only save refreshes the header; other operations leave the label, QR code and status
        // unchanged.
        if(HRStringUtils.equals("save",operateKey)){
            // The name value is wrapped in corner brackets and followed by a localized possessive
            // word; a null name is rendered as the text null by string concatenation.
            String personName = "「"+ this.getModel().getValue("name")+"」"+ResManager.loadKDString("的","PrepareEnrollCommonPlugin_0","hr-heo-formplugin",new Object[0]);
            Label lblpersonname =  this.getView().getControl("lblpersonname");
            lblpersonname.setText(personName);
            QRCode qrCode = this.getView().getControl("qrcode");
            // Without a qrcode control the method returns here, so the page keeps its current
            // status and is not switched to view.
            if (null == qrCode) {
                return;
            }
            // The saved barcode field value becomes the QR code content.
            String barCode = (String)this.getModel().getValue("barcode");
            qrCode.setUrl(barCode);
            // Switching to VIEW after the save makes the bill read-only on the page.
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * Fills the container panels for the person named by the "person" custom parameter: three
     * show-style forms, five edit forms opened in VIEW status, the tutor panel and the side bar.
     * The parameter must be set and numeric, because toString and Long.parseLong run on it before
     * any other step.
     */
    private void showPageInContainer() {
        Object personId = this.getView().getFormShowParameter().getCustomParam("person");
        String currentId = personId.toString();
        Long id = Long.parseLong(currentId);
        if (!HRStringUtils.isEmpty(currentId)) {
            setPamaterShow("personbaseinfocard", "heo_enrollbaseinfo", id, this.getView());
            setPamaterShow("infocheck", "heo_valienrolldata", id, this.getView());
            // The upload form gets the id as a string; setPamaterShow parses it back to look up
            // the enroll status.
            setPamaterShow("uploadfile", "heo_attachment_upload", currentId, this.getView());

            setPamaterEdit("baseinfopanel", "heo_billbaseinfo_edit", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("enrollinfopanel", "heo_billenrollinfo_edit", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("billinfopanel", "heo_enrollbillinfo_edit", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("rolepanel", "heo_onbrdrolerel", currentId, this.getView(), OperationStatus.VIEW);
            setPamaterEdit("ermanpanel", "heo_onbrderman", currentId, this.getView(), OperationStatus.VIEW);

            openTutorInfoPage(OperationStatus.VIEW, id);
            showSideBarPage(id);
        }
    }

    /**
     * Opens heo_tutorinfo in the tutorpanel container with the given status and the person id as
     * parameter, and records its page id in this page's cache under heo_tutorinfo.
     */
    private void openTutorInfoPage(OperationStatus status, Long id) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("tutorpanel");
        formShowParameter.setFormId("heo_tutorinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setSendToClient(true);
        formShowParameter.setStatus(status);
        formShowParameter.getShowParameter().setCustomParam("person", id);
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("heo_tutorinfo",pageId);
        this.getView().showForm(formShowParameter);
    }


    /**
     * Embeds formId into the targetKey container with value as the person parameter and no primary
     * key. Only the uploadfile panel has a status rule: when that person's enroll status is "-1"
     * or "2" the form opens in VIEW, otherwise no status is set here.
     */
    private void setPamaterShow(String targetKey, String formId, Object value, IFormView iFormView) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setFormId(formId);
        formShowParameter.setSendToClient(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("person", value);
        if (HRStringUtils.equals("uploadfile", targetKey)) {
            String enrollStatus = EnrollPersonInfoServiceHelper.getEnrollStatus(Long.valueOf(value.toString()));
            if (HRStringUtils.equals(enrollStatus, "-1") || HRStringUtils.equals(enrollStatus, "2")) {
                formShowParameter.setStatus(OperationStatus.VIEW);
            }
        }
        iFormView.showForm(formShowParameter);
    }

    /**
     * Opens formId in the targetKey container and uses the person id both as primary key and as
     * the person parameter, so the child form loads the record whose id equals the person id. The
     * child page id is stored in this page's cache keyed by formId, and opening the same form
     * again overwrites that entry.
     */
    private void setPamaterEdit(String targetKey, String formId, String personId, IFormView iFormView, OperationStatus status) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setFormId(formId);
        formShowParameter.setSendToClient(true);
        Long id = Long.parseLong(personId);
        formShowParameter.setPkId(id);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(status);
        formShowParameter.getShowParameter().setCustomParam("person", id);
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put(formId,pageId);
        iFormView.showForm(formShowParameter);
    }

    /**
     * Runs the handle-segment validation first, which also shows the procedure check page and
     * caches its result, then embeds the enroll steps page and the collaboration detail page for
     * the person id.
     */
    private void showSideBarPage(Long id) {

        // The returned map is not used here; the call matters for its side effect of refreshing
        // the procedure check panel.
        this.checkDataByPageKey("heo_enrollhandlebill");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey("flexenrollsteps");
        showParameter.setFormId("heo_enrollsteps");
        showParameter.setSendToClient(true);
        // The steps page receives the id JSON-serialized; if serialization throws, the error is
        // only logged and the page still opens, without selectedRowIds.
        try {
            showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(id));
        } catch (IOException e) {
            logger.error(e);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(showParameter);

        showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey("flexcollabdetail");
        showParameter.setFormId("heo_onbrdcollabdetail");
        showParameter.setSendToClient(true);
        // The collaboration detail page receives the plain id string, not the JSON form passed to
        // the steps page.
        showParameter.setCustomParam("selectedRowIds", id.toString());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据页面标识对数据进行检测
     *
     * @param pageKey
     */
    private Map<String, Map<String, Object>> checkDataByPageKey(String pageKey) {

        // Person, org and onboarding type are all parsed as Long; org and typeId come from
        // getEnrollPageCache, which loads them from the person record if either is absent.
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        Long personId1 = Long.parseLong(personId);

        OnBrdBillEditPageCache pageCache = getEnrollPageCache();
        Long hubuId = Long.parseLong(pageCache.get("org", String.class));
        Long enrollTypeId = Long.parseLong(pageCache.get("typeId", String.class));

        Map<String, Object> params = new HashMap<>();
        params.put("org", hubuId);
        params.put("typeId", enrollTypeId);
        params.put("personId", personId1);
        params.put("segment", SegmentEnum.HANDLE.getName());

        Map<String, Object> dataMap = new HashMap<>();
        // The cases fall through: heo_enrollhandlebill collects enroll info and then base info,
        // heo_billenrollinfo_show stops after enroll info, heo_billbaseinfo_show collects only
        // base info, and any other key leaves dataMap empty. Each entry is a one-row collection
        // keyed by the matching edit form id.
        switch (pageKey){
            case "heo_enrollhandlebill":
            case "heo_billenrollinfo_show" :
                DynamicObject enrollInfo = EnrollPersonInfoServiceHelper.getEnrollInfo(personId1);
                DynamicObjectCollection objectCollection = new DynamicObjectCollection();
                objectCollection.add(enrollInfo);
                dataMap.put("heo_billenrollinfo_edit",objectCollection);
                if(HRStringUtils.equals("heo_billenrollinfo_show",pageKey)){
                    break;
                }
            case "heo_billbaseinfo_show":
                DynamicObject baseInfo = EnrollPersonInfoServiceHelper.getBaseInfo(personId1);
                DynamicObjectCollection objectCollection1 = new DynamicObjectCollection();
                objectCollection1.add(baseInfo);
                dataMap.put("heo_billbaseinfo_edit",objectCollection1);
                if(HRStringUtils.equals("heo_billbaseinfo_show",pageKey)){
                    break;
                }
                break;
        }

        params.put("dataMap", dataMap);


        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();

        // A validation exception is only logged; handleCheckResult stays null, the method returns
        // null and updateSideBar is skipped, so the procedure check page is not shown again.
        Map<String, Map<String, Object>> handleCheckResult = null;
        try {
            handleCheckResult = preEntryValidateService.getHandleCheckResult(params);
        } catch (HEOValidateException e) {
            logger.error(e);
        }
        if (handleCheckResult == null) {
            return null;
        }
        // 更新侧边栏
        updateSideBar(handleCheckResult);
        return handleCheckResult;
    }

    /**
     * 获取当前办理流程本笔单据的数据缓存信息
     * @return
     */
    private OnBrdBillEditPageCache getEnrollPageCache() {

        // The cache is scoped by this page id; updateSideBar builds its own instance from the same
        // page id to store the check result.
        String pageId = this.getView().getPageId();
        OnBrdBillEditPageCache pageCache = new OnBrdBillEditPageCache(pageId);
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();
        String hrbuId = pageCache.get("org", String.class);
        String typeId = pageCache.get("typeId", String.class);
        // If either org or typeId is missing, both are reloaded from the person record and
        // overwritten; that record must carry org and onbrdtype references, since their ids are
        // read without null checks.
        if (hrbuId == null || typeId == null) {
            DynamicObject personInfo = EnrollPersonInfoServiceHelper.getPersonInfo(Long.parseLong(personId));
            DynamicObject hrbu = (DynamicObject) personInfo.get("org");
            DynamicObject onbrdType = (DynamicObject) personInfo.get("onbrdtype");
            pageCache.put("org",hrbu.getString("id"));
            pageCache.put("typeId", onbrdType.getString("id"));
        }
        return pageCache;
    }



    /**
     * Stores the whole check result under checkresult in the page-id scoped cache, then shows
     * heo_procedurecheck in flexprocedurecheck with the person id passed as a string.
     */
    private void updateSideBar(Map<String, Map<String, Object>> handleCheckResult) {
        // 显示流程校验页面
        Object person = this.getView().getFormShowParameter().getCustomParam("person");
        String personId = person.toString();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey("flexprocedurecheck");
        showParameter.setFormId("heo_procedurecheck");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setSendToClient(true);
        showParameter.setCustomParam("person",personId);

        String pageId = this.getView().getPageId();
        OnBrdBillEditPageCache pageCache = new OnBrdBillEditPageCache(pageId);
        pageCache.put("checkresult",handleCheckResult);

        this.getView().showForm(showParameter);
    }

}
