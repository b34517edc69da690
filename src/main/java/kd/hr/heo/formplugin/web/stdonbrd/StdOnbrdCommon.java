/*
 * Holds the logic shared by the onboarding bill pages. It resolves the onboarding id of the
 * current view and embeds the certificate, contact, education, career and bank sub-pages into
 * their panels. For most panels it picks a view page when data exists and an empty page otherwise.
 * It shows or hides the editing buttons from the stored audit status and the form's operation
 * status. It also validates email, mobile and ID numbers through HEOValidateHelper rules. It
 * inserts or updates the person's main certificate row and can derive birthday-based personal info
 * from it. The class keeps no instance state, so callers create an instance and call the methods
 * as they need them.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.io.IOException;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.business.dbquery.QueryPercreData;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.file.dataservice.CareerExperienceServiceHelper;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;
import kd.hr.heo.common.util.CalculateAgeUtil;
import kd.hr.heo.common.util.HEOValidateHelper;
import kd.hr.heo.formplugin.web.util.PageEmbedUtils;

public class StdOnbrdCommon {
    private static final Log logger = LogFactory.getLog(StdOnbrdCommon.class);

    /**
     * pageViewControl compares picturefield against this path in edit mode and clears the field
     * when they match.
     */
    public static final String IMAGE_DEFAULT = "/images/pc/emotion/default_person_82_82.png";
    /**
     * When the parent view's entity id equals this, pageViewControl hides rightpanelap whatever
     * the audit status is.
     */
    public static final String PAGE_WORKFLOW = "wf_approvalpage_bac";
    /**
     * 页面编号
     */
    public static final String PAGE_HEO_STDNULLPAGE = "heo_stdnullpage";
    public static final String PAGE_HEO_STDONBRDBILL = "heo_stdonbrdbill";
    public static final String PAGE_HEO_STDCONTACT_VIEW = "heo_stdcontact_view";
    public static final String PAGE_HEO_STDPERCRE_VIEW = "heo_stdpercre_view";
    /**
     * Used as the entity name for reading and writing certificate rows in saveMainPercre and
     * updateMainPercreName.
     */
    public static final String PAGE_HEO_STDPERCRE_UPDATE = "heo_stdpercre_update";
    public static final String PAGE_HEO_STDEDU_VIEW = "heo_stdeduexp_view";
    public static final String PAGE_HEO_STDEDU_UPDATE = "heo_stdeduexp_update";
    public static final String PAGE_HEO_STDWORK_VIEW = "heo_stdcarrerexp_view";
    public static final String PAGE_HEO_STDWORK_UPDATE = "heo_stdcareerexp_update";
    public static final String PAGE_HEO_STDBANK_VIEW = "heo_stdbankcard_view";
    public static final String PAGE_HEO_STDBANK_UPDATE = "heo_stdbankcard_update";

    /**
     * 按钮ID 注意: BAR 开头的按钮类型为按钮面板,不是按钮布局
     */
    public static final String BTN_SUMMITEFFECT = "bar_submiteffect";
    /**
     * pageViewControl toggles a set of five bar buttons: BTN_SUMMITEFFECT, BTN_PERCREMODIFY,
     * BTN_EDUADD, BTN_EDITWORK and BTN_ADDBANK.
     */
    public static final String BTN_PERCREMODIFY = "btnpercremodify";
    public static final String BTN_PERCRESAVE = "btnpercresave";
    public static final String BTN_PERCRECLOSE = "btnpercreclose";
    public static final String BTN_EDUADD = "btneduadd";
    public static final String BTN_EDUSAVE = "btnedusave";
    public static final String BTN_EDUCLOSE = "btneduclose";
    public static final String BTN_EDITWORK = "bar_editwork";
    public static final String BTN_CANWORK = "bar_canwork";
    public static final String BTN_SAVEWORK = "bar_savework";
    public static final String BTN_ADDBANK = "bar_addbank";
    public static final String BTN_CANCERBANK = "bar_cancerbank";
    public static final String BTN_SAVEBANK = "bar_savebank";

    /**
     * card callbackId
     */
    public static final String FRESH_WORK = "freshwork";
    public static final String FRESH_EDUCATION = "fresheducation";
    public static final String FRESH_BANK = "freshbank";

    /**
     * 生效信息
     */
    public static final String REGULARDATA = "regulardata";
    public static final String HASPROBATIONPERIOD = "hasprobationperiod";
    public static final String PROBATIONTIME = "probationtime";
    public static final String PERPROBATIONTIME = "perprobationtime";
    public static final String ENROLLDATE = "effectdate";
    public static final String SAMEIDQUIT = "sameidquit";
    public static final String EXISTMAJOR = "existmajor";
    public static final String OPPARAM_AFTERCONFIRM = "op_afterconfirm";
    /**
     * 国籍，民族，直播
     */
    public static final String NATIONALITY = "nationality";
    /**
     * saveMainPercre compares the certificate type id with this value to decide whether to derive
     * birthday data from the number.
     */
    public static final String NATIONALITY_CHINA = "1010";
    public static final String FOLK = "folk";
    public static final String FOLK_HAN = "1010";
    public static final String LIVESHOW = "liveshow";

    public static final Long LABORRELTYPE_101010 = 101010L;
    public static final Long LABORRELSTATUS_PROBATION = 10102010L;
    public static final Long LABORRELSTATUS_FORMAL = 10102020L;

    /**
     * 获取入职登记id
     * @param view
     * @return
     */
    public long getOnbrdId (IFormView view) {
        // The "person" custom parameter takes priority. Without it the show parameter must be a
        // BillShowParameter whose pk id is a Long, or the casts throw.
        long onbrdId = 0L;
        if (view.getFormShowParameter().getCustomParam("person") == null) {
            logger.info("onbrdId为空");
            BillShowParameter bill = (BillShowParameter) view.getFormShowParameter();
            onbrdId = (Long) bill.getPkId();
        } else {
            onbrdId = (Long) view.getFormShowParameter().getCustomParam("person");
        }
        return onbrdId;
    }

    /**
     * 嵌入页面工具方法
     * @param pageNumber 页面编号
     * @param targetKey  页面控件
     * @param onbrdId
     * @param view
     * @param caption
     * @throws IOException
     */
    public void showEmbedPage(String pageNumber, String targetKey, Long onbrdId, IFormView view,String caption) throws IOException {
        // The caption and send-to-client flag are set on the parameter before showForm, so they
        // apply to this display.
        FormShowParameter formParameter = PageEmbedUtils.inContainerParameter(pageNumber, targetKey, onbrdId);
        formParameter.setCaption(caption);
        formParameter.setSendToClient(true);
        view.showForm(formParameter);
    }

    /**
     * 设置barcode
     * @param view
     */
    public void setBarCode(IFormView view) {
        // Writes a freshly generated number, built from the current date and the "ENT" key, into
        // the model's barcode field; each call produces a new value.
        view.getModel().setValue("barcode", NumberGenerater.getInstance().generaterNextNumber(new Date(),"ENT"));
    }

    public void showAllPage(long onbrdId,IFormView view) {
        StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();
        try {
                // 展示证件信息界面
            if (view.getControl("percrepanelap") != null) {

                // 展示page
                boolean isExist = QueryPercreData.isExists(onbrdId);
                // When no certificate data exists for the id, the shared empty page is embedded
                // instead of the view page. The education, career and bank panels below follow the
                // same rule, while contact always uses its view page.
                String pageName = isExist ? PAGE_HEO_STDPERCRE_VIEW : PAGE_HEO_STDNULLPAGE;
                stdOnbrdCommon.showEmbedPage(pageName,"percrepanelap",
                        onbrdId, view, ResManager.loadKDString("证件信息", "StdOnbrdCommon_0", "hr-heo-formplugin"));
            }
            // 展示联系方式界面
            if (view.getControl("contactpanelap") != null) {
                stdOnbrdCommon.showEmbedPage(PAGE_HEO_STDCONTACT_VIEW,"contactpanelap",
                        onbrdId, view, ResManager.loadKDString("联系方式", "StdOnbrdCommon_1", "hr-heo-formplugin"));
            }
            // 展示教育经历界面
            if (view.getControl("educationexppanelap") != null) {
                // 展示page
                boolean isExist = QueryEducationData.isExists(onbrdId);
                String pageName = isExist ? PAGE_HEO_STDEDU_VIEW : PAGE_HEO_STDNULLPAGE;
                stdOnbrdCommon.showEmbedPage(pageName,"educationexppanelap",
                        onbrdId, view, ResManager.loadKDString("教育经历", "StdOnbrdCommon_2", "hr-heo-formplugin"));
            }
            // 展示工作经历界面
            if (view.getControl("carrerexppanelap") != null) {
                // 展示page
                boolean isExist = CareerExperienceServiceHelper.isExists(onbrdId);
                String pageName = isExist ? PAGE_HEO_STDWORK_VIEW : PAGE_HEO_STDNULLPAGE;
                stdOnbrdCommon.showEmbedPage(pageName,"carrerexppanelap",
                        onbrdId, view, ResManager.loadKDString("工作经历", "StdOnbrdCommon_3", "hr-heo-formplugin"));
            }
            // 展示银行卡信息界面
            if (view.getControl("bankpanel") != null) {
                // 展示page
                boolean isExist = BankInfoServiceHelper.isExists(onbrdId);
                String pageName = isExist ? PAGE_HEO_STDBANK_VIEW : PAGE_HEO_STDNULLPAGE;
                stdOnbrdCommon.showEmbedPage(pageName,"bankpanel",
                        onbrdId, view, ResManager.loadKDString("银行卡信息", "StdOnbrdCommon_4", "hr-heo-formplugin"));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 页面的显示控制
     * @param onbrdId
     * @param view
     */
    public void pageViewControl(long onbrdId,IFormView view) {
        // Reads the stored record rather than the model. When no record exists for the id, the
        // button switch is skipped and rightpanelap is hidden.
        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(onbrdId, "enrollstatus,auditstatus");
        // The dirty flag is captured before any setValue, such as clearing picturefield below, so
        // that it can be restored at the end.
        boolean isChanged = view.getModel().getDataChanged();
        if (enrollObject != null) {
            String auditStatus = enrollObject.getString("auditstatus");
            // "A" shows all five buttons. "B", "C", "D", "E" and "F" hide all five. "G" shows the
            // four edit buttons but hides submit. Any other value hides the four edit buttons and
            // leaves submit as it is.
            switch(auditStatus) {
                case "A":
                    view.setVisible(Boolean.TRUE, new String[]{BTN_SUMMITEFFECT, BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
                    break;
                case "B":
                    view.setVisible(Boolean.FALSE, new String[]{BTN_SUMMITEFFECT, BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
                    break;
                case "D":
                    view.setVisible(Boolean.FALSE, new String[]{BTN_SUMMITEFFECT, BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
                    break;
                case "F":
                case "C":
                case "E":
                    view.setVisible(Boolean.FALSE, new String[]{BTN_SUMMITEFFECT, BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
                    break;
                case "G":
                    view.setVisible(Boolean.TRUE, new String[]{BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
                    view.setVisible(Boolean.FALSE, new String[]{BTN_SUMMITEFFECT});
                    break;
                default:
                    view.setVisible(Boolean.FALSE, new String[]{BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
                    break;
            }
            view.setVisible(Boolean.TRUE, new String[]{"rightpanelap"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"rightpanelap"});
        }
        // This runs after the switch, so VIEW mode hides the four edit buttons even when the audit
        // status is "A".
        if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            view.setVisible(Boolean.FALSE, new String[]{BTN_PERCREMODIFY, BTN_EDUADD, BTN_EDITWORK, BTN_ADDBANK});
        } else if (view.getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            // 图片为默认头像时清空图片字段
            String picture = (String) view.getModel().getValue("picturefield");
            if (HRStringUtils.equals(picture, IMAGE_DEFAULT)) {
                view.getModel().setValue("picturefield", null);
            }
        }
        // Runs last among the visibility steps, so a form shown inside the workflow approval page
        // always hides rightpanelap.
        if (view.getParentView() != null && HRStringUtils.equals(view.getParentView().getEntityId(),PAGE_WORKFLOW)) {
            view.setVisible(Boolean.FALSE, new String[]{"rightpanelap"});
        }
        // 数据原本未修改时，恢复为未修改状态
        if (!isChanged)
            view.getModel().setDataChanged(false);
    }

    /**
     * 校验邮箱
     * @param email
     * @param onbrdId
     * @return
     */
    public boolean emailSaveCheck (String email,long onbrdId,IFormView view) {
        // 非空时进行校验邮箱
        if (!HRStringUtils.isEmpty(email)) {
            // A null or empty email passes; otherwise the result of the "validateEmailHEO" rule
            // for this onboarding id decides.
            return HEOValidateHelper.validate(view,"validateEmailHEO",onbrdId,email);
        }
        return true;
    }

    /**
     * 校验手机号
     * @param mobile
     * @param onbrdId
     * @return
     */
    public boolean mobileSaveCheck (String mobile,long onbrdId,IFormView view) {
        // 非空校验手机号
        if (!HRStringUtils.isEmpty(mobile)) {
            // A null or empty mobile passes; otherwise the result of the "validatePhoneHEO" rule
            // decides.
            return HEOValidateHelper.validate(view,"validatePhoneHEO",onbrdId,mobile);
        }
        return true;
    }

    // 校验证件号码
    public boolean certificateSaveCheck (Long certificateTypeId,String idCard,long onbrdId,IFormView view) {
        // Without a certificate type nothing is checked, even when a number is filled in.
        if (certificateTypeId == null) {
            return true;
        }
            // 非空进行校验
        if (!HRStringUtils.isEmpty(idCard)) {
            // An empty number also passes; only a type together with a number reaches the
            // "validateIDCardHEO" rule.
            return HEOValidateHelper.validate(view,"validateIDCardHEO",onbrdId,certificateTypeId,idCard);
        }
        return true;
    }

    /**
     * 保存/更新主要证件的证件类型，证件号码
     * @param certfType
     * @param idCard
     * @param onbrdId
     * @param view
     */
    public void saveMainPercre (DynamicObject certfType,String idCard,long onbrdId,IFormView view) {
        HRBaseServiceHelper percreHelper = new HRBaseServiceHelper(StdOnbrdCommon.PAGE_HEO_STDPERCRE_UPDATE);
        QFilter personFilter = new QFilter("person", QCP.equals, onbrdId);
        QFilter majorFilter = new QFilter("ismajor", QCP.equals, 1);
        // The main certificate is the row for this person with ismajor equal to 1. It is inserted
        // when absent and updated otherwise.
        DynamicObject percreObject = percreHelper.queryOne("person,cardname,credentialstype,code,ismajor", new QFilter[]{personFilter,majorFilter});
        if (percreObject == null) {
            // A new row takes its card name from the model's name field.
            percreObject = percreHelper.generateEmptyDynamicObject();
            percreObject.set("person", onbrdId);
            percreObject.set("cardname", view.getModel().getValue("name"));
            percreObject.set("credentialstype", certfType);
            percreObject.set("code", idCard);
            percreObject.set("ismajor", 1);
            percreHelper.saveOne(percreObject);
        } else {
            // An existing row always gets the new type and code, but keeps its card name unless
            // that name is empty.
            percreObject.set("credentialstype", certfType);
            percreObject.set("code", idCard);
            if (HRStringUtils.isEmpty(percreObject.getString("cardname"))) {
                percreObject.set("cardname", view.getModel().getValue("name"));
            }
            percreHelper.updateOne(percreObject);
        }
        // Birthday data is derived only after the certificate row is written, and only when the
        // type id equals NATIONALITY_CHINA.
        if (HRStringUtils.equals(certfType.getString("id"),StdOnbrdCommon.NATIONALITY_CHINA)) {
            setValueByIdCard(onbrdId, idCard, view);
        }
    }

    /**
     * Fills the main certificate's card name from the model's name, but only when the row exists
     * and its card name is empty; otherwise nothing is written.
     */
    public void updateMainPercreName (long onbrdId,IFormView view) {
        HRBaseServiceHelper percreHelper = new HRBaseServiceHelper(StdOnbrdCommon.PAGE_HEO_STDPERCRE_UPDATE);
        QFilter personFilter = new QFilter("person", QCP.equals, onbrdId);
        QFilter majorFilter = new QFilter("ismajor", QCP.equals, 1);
        DynamicObject percreObject = percreHelper.queryOne("cardname", new QFilter[]{personFilter,majorFilter});
        if (percreObject != null) {
            if (HRStringUtils.isEmpty(percreObject.getString("cardname"))) {
                percreObject.set("cardname", view.getModel().getValue("name"));
                percreHelper.updateOne(percreObject);
            }
        }
    }

    // 根据证件号码设置生日、星座、生肖和年龄
    private void setValueByIdCard(Long personId, Object code,IFormView view) {
        // An empty code skips all derivation.
        if (!ObjectUtils.isEmpty(code)) {
            Date birthday = CalculateAgeUtil.setBirthday(code.toString());
            // The model's birthday is filled only when it is empty, so a birthday the user entered
            // stays. The personal-info row below always receives the birthday parsed from the
            // number.
            if (view.getModel().getValue("birthday") == null) {
                view.getModel().setValue("birthday", birthday);
            }
            // When no birthday can be parsed from the code, the personal-info row is not touched.
            if (!ObjectUtils.isEmpty(birthday)) {
                HRBaseServiceHelper dyHelper = new HRBaseServiceHelper("heo_personalinfo");
                QFilter dyIdFilter = new QFilter("person", QCP.equals, personId);
                QFilter[] dyFilters = {dyIdFilter};
                DynamicObject personInfo = dyHelper.queryOne("constellation,zodiac,birthday,age", dyFilters);
                // When no personal-info row exists, one is created for the person and is
                // inserted below rather than updated.
                boolean isNew = personInfo == null;
                if (personInfo == null) {
                    personInfo = dyHelper.generateEmptyDynamicObject();
                    personInfo.set("person", personId);
                }
                personInfo.set("birthday", birthday);
                int constellation = CalculateAgeUtil.setConstellation(birthday);
                int zodiac = CalculateAgeUtil.setSymbolicanimals(birthday);
                personInfo.set("constellation", constellation);
                personInfo.set("zodiac", zodiac);
                try {
                    // If the age calculation fails, the error is logged and the row is still
                    // saved, with its age left unchanged.
                    int age = CalculateAgeUtil.getAgeByBirth(birthday);
                    personInfo.set("age", age);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                if (isNew) {
                    dyHelper.saveOne(personInfo);
                } else {
                    dyHelper.updateOne(personInfo);
                }
            }
        }
    }

    // 同证件不允许离职校验
    public boolean reOnbrdCheck (String opKey,IFormView view, IDataModel model,IPageCache pageCache) {
        // 获取入职登记id
        long enrollId = this.getOnbrdId(view);
        // The opKey and pageCache arguments do not affect the result. The check runs only when the
        // model's certificate type is flagged isidentity; every other type passes. Unlike
        // certificateSaveCheck, an empty number is passed on to "validateIDCardHEO" together with
        // the type id.
        DynamicObject certificateTypeObject = (DynamicObject) model.getValue("certificatetype");
        String certificateNumber = (String) model.getValue("certificatenumber");

        // 判断证件是不是身份证
        if (certificateTypeObject != null && certificateTypeObject.getBoolean("isidentity")) {
            return HEOValidateHelper.validate(view, "validateIDCardHEO", enrollId,
                    certificateTypeObject.getLong("id"), certificateNumber);
        }
        return true;
    }
}
