/*
 * Drives the login page of an info-collection template, both as a preview and as a live page. On
 * creation it applies the background image, logo and platform name, taken from custom parameters
 * or else from the template record, and shows a random four-character check code that is also kept
 * in the page cache. The login operation validates phone, check code and password, hashes the
 * password with a phone-based salt, looks up the portal user, then opens the welcome form and
 * records the login. Each validation failure shows an error and regenerates the check code, and
 * preview pages skip login entirely.
 */
package kd.hr.heo.formplugin.web.infocollection.preview;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ShaUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.hr.heo.business.infocollection.PortalUserServiceHelper;
import kd.hr.heo.business.infocollection.dataservice.TemplateServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.common.util.HEOFormatUtils;
import kd.hr.heo.formplugin.web.infocollection.RegisterUserUtil;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * 模板预览--登录
 */
public class TemplateLoginPreviewPlugin extends HRDynamicListBasePlugin {
    /**
     * Maps template field names to the keys that afterCreateNewData reads, so values from the
     * template record arrive under the same keys as the custom parameters.
     */
    private static final Map<String, String> CHANGE_MAP = new HashMap<>(3);

    private static final String HR_HEO_FORMPLUGIN = "hr-heo-formplugin";
    private static Log logger = LogFactory.getLog(TemplateLoginPreviewPlugin.class);

    static {
        CHANGE_MAP.put("picturefield", "backgroundImage");
        CHANGE_MAP.put("logo", "companyLogo");
        CHANGE_MAP.put("companyname", "platformName");
    }

    /**
     * Page-cache key for the check code currently shown; randomCode writes it and checkVaildata
     * compares against it.
     */
    private static final String VALIDATE_CODE = "code";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the flexcode control regenerates the check code, which is handled in click.
        addClickListeners("flexcode");
    }

    public void afterCreateNewData(EventObject e) {
        // 优先取入参，入参为空时从模板信息解析
        Map<String, String> customParams = getCustomMap();
        // Each setter returns early on an empty value, except the platform name, which falls back
        // to a default text.
        setBackGroundImg(customParams.get("backgroundImage"));
        setCompanyLogo(customParams.get("companyLogo"));
        setPlatformName(customParams.get("platformName"));
        randomCode();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("flexcode".equals(key)) {
            randomCode();
        }
    }

    /**
     * 设置背景图
     *
     * @param imgUrl
     */
    private void setBackGroundImg(String imgUrl) {
        if (HRObjectUtils.isEmpty(imgUrl)) {
            return;
        }
        imgUrl = HRImageUrlUtil.getImageFullUrl(imgUrl);
        Container container = (Container) this.getView().getControl("flexcontainer");
        container.setBackgroundImg(imgUrl);
    }

    /**
     * 设置Logo图
     *
     * @param logoUrl
     */
    private void setCompanyLogo(String logoUrl) {
        if (HRObjectUtils.isEmpty(logoUrl)) {
            return;
        }
        logoUrl = HRImageUrlUtil.getImageFullUrl(logoUrl);
        // Caching the resolved URL lets openWelcomePage pass the same logo on to the welcome form.
        this.getPageCache().put("companyLogo", logoUrl);
        Image image = this.getControl("imageap");
        image.setUrl(logoUrl);
    }

    /**
     * 设置平台名称
     *
     * @param name
     */
    private void setPlatformName(String name) {
        if (HRStringUtils.isEmpty(name)) {
            name = ResManager.loadKDString("入职信息采集平台", "TemplateLoginPreviewPlugin_0", HR_HEO_FORMPLUGIN);
        }

        // The name is cached even when it is the default text, so openWelcomePage has a name to
        // pass on.
        this.getPageCache().put("platformName", name);
        Label label = this.getControl("lblloginname");
        label.setText(name);
    }

    /**
     * 获得所有风格信息
     * 当前TemplateId
     *
     * @return
     */
    private Map<String, String> getMapByTemplateId() {

        Long tempLate = InfoCollectionUtils.getTempLateId(this.getView().getFormShowParameter());
        DynamicObject dynamicObject = TemplateServiceHelper.queryOtherInfo(tempLate);


        return TemplateUtils.changeEntryToMap(dynamicObject, CHANGE_MAP);
    }

    /**
     * Reads the three style values from custom parameters and queries the template record only
     * when none of them is present. If at least one is passed, the others stay unset: passing only
     * platformName, for example, leaves the background and logo untouched and the template values
     * unused.
     */
    private Map<String, String> getCustomMap() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, String> map = new HashMap<>(4);
        setMapValue(map, showParameter, "backgroundImage");
        setMapValue(map, showParameter, "companyLogo");
        setMapValue(map, showParameter, "platformName");
        if (map.isEmpty()) {
            return getMapByTemplateId();
        }
        return map;
    }

    /**
     * Copies one custom parameter into the map under the same name when it is non-null. A null
     * map, a null parameter or an empty name makes the call a no-op. The cast is unchecked, so the
     * stored value has whatever type the parameter holds.
     */
    private <T> void setMapValue(Map<String, T> map, FormShowParameter showParameter, String name) {
        if (map == null || showParameter == null || HRStringUtils.isEmpty(name)) {
            return;
        }
        T t = (T) showParameter.getCustomParam(name);
        if (t != null) {
            map.put(name, t);
        }
    }

    /**
     * 获得随机验证码
     */
    private void randomCode() {
        // Builds the pattern letter, digit, letter, digit: 65 plus a value from 0 to 25 gives an
        // uppercase letter from A to Z. For example, n1=2, n2=7, n3=0 and n4=4 show C, 7, A and 4,
        // and cache C7A4.
        SecureRandom r = new SecureRandom();
        int n1 = r.nextInt(26);
        int n2 = r.nextInt(10);
        int n3 = r.nextInt(26);
        int n4 = r.nextInt(10);
        Label num1 = (Label) this.getView().getControl("num1");
        num1.setText(String.valueOf((char) (65 + n1)));
        Label num2 = (Label) this.getView().getControl("num2");
        num2.setText(String.valueOf(n2));
        Label num3 = (Label) this.getView().getControl("num3");
        num3.setText(String.valueOf((char) (65 + n3)));
        Label num4 = (Label) this.getView().getControl("num4");
        num4.setText(String.valueOf(n4));
        IPageCache pageCache = this.getPageCache();
        // The cached code replaces any earlier one, so only the most recently displayed code is
        // accepted.
        pageCache.put(VALIDATE_CODE, (char) (65 + n1) + String.valueOf(n2) + (char) (65 + n3) + String.valueOf(n4));
    }

    /**
     * 登录操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //判断是否是预览页，如果是预览不触发登录事件
        if (TemplatePreviewUtils.isPreviewPage(this.getView().getFormShowParameter())) {
            return;
        }

        // Only the login operation is handled here; other operations pass through unchanged.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();

        if (!"login".equals(operateKey)) {
            return;
        }
        IDataModel model = this.getModel();

        String number = model.getValue("telephone").toString();

        String validate = model.getValue("validate").toString();

        String password = model.getValue("password").toString();

        String encryption = null;

        // The checks run in this order: phone, then check code and password, then user lookup.
        // Each failing check shows its own message and stops the login.
        if (!checkPhone(number)) {
            return;
        }
        if (!checkVaildata(validate, password)) {
            return;
        }
        // checkPhone stripped the prefix only on its own copy, so it is stripped again here. For
        // example, +86-13800000000 contains a dash, loses four characters and becomes 13800000000.
        number = getSubNumber(number);
        try {
            // The salt is the shared key joined with the stripped number, so the same password
            // hashes differently for different phones. If hashing throws, the failure is only
            // logged and encryption stays null for the user lookup.
            encryption = ShaUtils.hashingBySha256(password.trim(), RegisterUserUtil.AESEncryptKey + number);
        } catch (Exception e) {
            logger.warn("密码加密失败 ", e);
        }
        if (!checkUser(number, encryption)) {
            return;
        }
        DynamicObject infoObject = PreEnrollServiceHelper.getPreonbrdInfoByPhone(number);
        Long id = null;
        if (infoObject != null) {
            id = infoObject.getLong("id");
        }
        // The welcome form opens before the login is recorded. When no pre-onboarding record
        // exists for the phone, id is null, the operation is still recorded, and no log entry is
        // saved.
        this.openWelcomePage(number, id);


        //插入登录记录
        PreEnrollServiceHelper.updateOperation(infoObject, number, "2");
        if (infoObject != null) {
            //打开欢迎页面进入系统并保存登录记录
            PreOEOPLogServiceHelper.savePerOEOLog("1",
                    ResManager.loadKDString("登录信息采集平台", "LoginUserPlugin_8", HR_HEO_FORMPLUGIN),
                    infoObject.getLong("id"), null);
        }

    }

    /**
     * 验证手机号码
     *
     * @param number
     * @return
     */
    private boolean checkPhone(String number) {
        if (HRStringUtils.isEmpty(number)) {
            setErrorNotification(ResManager.loadKDString("手机号不允许为空！"
                    , "LoginUserPlugin_0", HR_HEO_FORMPLUGIN));
            return false;
        }
        number = getSubNumber(number);
        if (!HEOFormatUtils.checkPhone(number)) {
            setErrorNotification(ResManager.loadKDString("手机号无效！"
                    , "LoginUserPlugin_1", HR_HEO_FORMPLUGIN));
            return false;
        }
        return true;
    }

    /**
     * 验证验证码
     *
     * @param validate
     * @param password
     * @return
     */
    private boolean checkVaildata(String validate, String password) {
        if (HRStringUtils.isEmpty(validate)) {
            setErrorNotification(ResManager.loadKDString("验证码无效，请重新输入！"
                    , "LoginUserPlugin_2", HR_HEO_FORMPLUGIN));
            return false;
        }
        // The comparison ignores case, so c7a4 matches a displayed C7A4. A missing cached code
        // never matches a non-empty entry.
        if (!validate.equalsIgnoreCase(this.getPageCache().get(VALIDATE_CODE))) {
            setErrorNotification(ResManager.loadKDString("验证码错误，请重新输入！"
                    , "LoginUserPlugin_3", HR_HEO_FORMPLUGIN));
            return false;
        }

        if (HRStringUtils.isEmpty(password)) {
            setErrorNotification(ResManager.loadKDString("密码不允许为空！"
                    , "LoginUserPlugin_4", HR_HEO_FORMPLUGIN));
            return false;
        }
        return true;
    }

    /**
     * 判断登录账号正确
     *
     * @param number     手机号
     * @param encryption 密码
     * @return 是否正确
     */
    private boolean checkUser(String number, String encryption) {
        // A null result means no portal user matches both the phone and the password hash. A user
        // that is found but has an enable field of 0 is also rejected.
        DynamicObject objs = PortalUserServiceHelper.selUser(number, encryption);
        if (objs == null) {
            setErrorNotification(ResManager.loadKDString("当前用户不存在，或者密码不正确，不能登录！"
                    , "LoginUserPlugin_6", HR_HEO_FORMPLUGIN, new Object[0]));
            return false;
        }

        if ("0".equals(objs.getString("enable"))) {
            setErrorNotification(ResManager.loadKDString("当前用户已经被禁用，不能再登录!"
                    , "LoginUserPlugin_9", HR_HEO_FORMPLUGIN, new Object[0]));
            return false;
        }

        return true;

    }

    /**
     * 去掉手机号前的区号前缀
     *
     * @param number 待截取的字符串
     * @return
     */
    private String getSubNumber(String number) {
        if (HRStringUtils.isEmpty(number)) {
            return "";
        }
        // Strips three characters, or four when the number contains a dash, so +8613800000000
        // becomes 13800000000. An empty input returns an empty string.
        int len = 3;
        if (number.contains("-")) {
            len = 4;
        }
        return number.substring(len);
    }

    /**
     * 设置错误提示，并刷新验证码
     *
     * @param waringMsg
     */
    private void setErrorNotification(String waringMsg) {
        // Because the code is regenerated after every error, the user must enter the new code on
        // the next attempt.
        this.getView().showErrorNotification(waringMsg);
        randomCode();
    }

    /**
     * 打开欢迎页
     *
     * @param mobile 手机号码
     */
    private void openWelcomePage(String mobile, Long id) {
        // Passes the phone, the pre-onboarding id, the cached logo and platform name, and the
        // current template id to the heo_admittance form, which opens in a new window.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("heo_admittance");
        formShowParameter.setCustomParam("mobile", mobile);
        formShowParameter.setCustomParam("id", id);

        formShowParameter.setCustomParam("companyLogo", this.getPageCache().get("companyLogo"));
        formShowParameter.setCustomParam("platformName", this.getPageCache().get("platformName"));
        formShowParameter.setCustomParam("templateId"
                , InfoCollectionUtils.getTempLateId(this.getView().getFormShowParameter()));

        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(formShowParameter);
    }

}
