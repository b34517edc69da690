/*
 * Login form for the information-collection portal. A captcha of letter, digit, letter, digit is
 * drawn on bind and on each click of "flexcode", and kept in the page cache under "code". On the
 * "login" operation the phone, captcha and password are checked, then the password is hashed with
 * SHA-256 using the key plus the prefix-stripped number. The portal user must exist and be enabled
 * before heo_admittance opens in a new window. The pre-enrollment operation is then set to "2" and
 * a log entry is written. Each failed check shows an error and draws a new captcha.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.security.SecureRandom;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ShaUtils;
import kd.hr.heo.business.infocollection.PortalUserServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.PreOEOPLogServiceHelper;
import kd.hr.heo.common.util.HEOFormatUtils;

public class LoginUserPlugin extends AbstractFormPlugin {
    private static final String HR_HEO_FORMPLUGIN = "hr-heo-formplugin";
    private static Log logger = LogFactory.getLog(LoginUserPlugin.class);
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.randomCode();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"flexcode"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // 刷新验证码
        if ("flexcode".equals(key)) {
            randomCode();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Operations other than "login" pass through untouched.
        if (!"login".equals(operateKey)) {
            return;
        }
        // 获取当前的数据模型
        IDataModel model = this.getModel();
        // 手机号码
        String number = model.getValue("telephone").toString();
        // 验证
        String validate = model.getValue("validate").toString();
        // 密码的获取
        String password = model.getValue("password").toString();
        String encryption = null;
        // The checks run in order and stop at the first failure, which has already shown its own
        // error and redrawn the captcha.
        if (this.checkPhone(number) && this.checkVaildata(validate, password)) {
            // 去掉区号前缀
            number = getSubNumber(number);
            try {
                // If hashing throws, only a warning is logged and encryption stays null, which is
                // then passed to checkUser.
                encryption = ShaUtils.hashingBySha256(password.trim(), RegisterUserUtil.AESEncryptKey + number);
            } catch (Exception e) {
                logger.warn("密码加密失败 ", e);
            }

            if (!this.checkUser(number, encryption)) {
                return;
            }
            // 根据手机号获取对应的入职信息
            DynamicObject infoObject = PreEnrollServiceHelper.getPreonbrdInfoByPhone(number);
            Map<String, Object> paramMap = new HashMap<>(1);
            paramMap.put("mobile", number);
            // The id is passed only when a pre-enrollment record exists for the number; the page
            // opens either way.
            if (infoObject != null) {
                paramMap.put("id", infoObject.get("id"));
            }
            // 打开新窗口，信息采集的窗口
            this.openDynamicPage(this.getView(), "heo_admittance", ShowType.NewWindow, paramMap, null);
            // 操作变量写入
            PreEnrollServiceHelper.updateOperation(infoObject, number, "2");
            if (infoObject != null) {
                PreOEOPLogServiceHelper.savePerOEOLog("1", ResManager.loadKDString("登录信息采集平台", "LoginUserPlugin_8",
                                HR_HEO_FORMPLUGIN), infoObject.getLong("id"),
                        null);
            }
        }
        return;

    }

    /**
     * 判断字符串是否为null或者是空字符串
     *
     * @param msg
     * @return
     */
    private boolean isEmpty(String msg) {
        return msg == null || msg.trim().equals("");
    }

    /**
     * 进行一些提醒的操作，并重新生成验证码
     *
     * @param waringMsg
     */
    private void setErrorNotification(String waringMsg) {

        this.getView().showErrorNotification(waringMsg);
        // 重新生成验证码
        this.randomCode();
    }

    /**
     * 动态打开页面
     *
     * @param currView     页面当前页面
     * @param pageKey      需要打开的页面Key
     * @param showType     打开方式
     * @param paramMap     传递参数
     * @param closeCallBack 返回回调
     */
    public void openDynamicPage(IFormView currView, String pageKey, ShowType showType, Map<String, Object> paramMap, CloseCallBack closeCallBack) {
        // A null paramMap or closeCallBack is simply left unset on the show parameter.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(pageKey);
        if (paramMap != null) {
            fsp.setCustomParams(paramMap);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        fsp.getOpenStyle().setShowType(showType);
        currView.showForm(fsp);
    }

    /**
     * 生成验证码
     */
    private void randomCode() {
        SecureRandom r = new SecureRandom();
        // nextInt(26) yields 0 to 25, so 65 plus it maps onto the letters A to Z, while
        // nextInt(10) gives one digit. For example, draws 2, 7, 25 and 0 give "C7Z0".
        int n1 = r.nextInt(26);
        //数字
        int n2 = r.nextInt(10);
        int n3 = r.nextInt(26);
        int n4 = r.nextInt(10);
        Label num1 = this.getView().getControl("num1");
        //字母
        num1.setText(String.valueOf((char) (65 + n1)));
        Label num2 = this.getView().getControl("num2");
        //数字
        num2.setText(String.valueOf(n2));
        Label num3 = this.getView().getControl("num3");
        //字母
        num3.setText(String.valueOf((char) (65 + n3)));
        Label num4 = this.getView().getControl("num4");
        // 数字
        num4.setText(String.valueOf(n4));
        // Stored under this page's id; checkVaildata compares case-insensitively, so "c7z0" is
        // accepted for "C7Z0".
        PageCache pageCache = new PageCache(this.getView().getPageId());
        pageCache.put("code", String.valueOf((char) (65 + n1)) + String.valueOf(n2) + String.valueOf((char) (65 + n3)) +
                String.valueOf(n4));
    }

    /**
     * 去掉手机号前面的区号前缀
     *
     * @param number
     * @return
     */
    private String getSubNumber(String number) {
        if (HRStringUtils.isEmpty(number)) {
            return "";
        }
        // Three characters are dropped, or four when the number contains a hyphen, so
        // "+8613812345678" and "+86-13812345678" both give "13812345678".
        int len = 3;
        if (number.contains("-")) {
            len = 4;
        }
        return number.substring(len);
    }

    /**
     * 手机号验证
     *
     * @param number
     * @return
     */
    private boolean checkPhone(String number) {
        if (isEmpty(number)) {
            this.setErrorNotification(ResManager.loadKDString("手机号不允许为空！", "LoginUserPlugin_0", HR_HEO_FORMPLUGIN));
            return false;
        }
        // 获取手机号
        number = getSubNumber(number);
        if (!HEOFormatUtils.checkPhone(number)) {
            this.setErrorNotification(ResManager.loadKDString("手机号无效！", "LoginUserPlugin_1", HR_HEO_FORMPLUGIN));
            return false;
        }
        return true;
    }

    /**
     * 验证码、密码验证
     *
     * @param validate
     * @param password
     * @return
     */
    private boolean checkVaildata(String validate, String password) {
        if (isEmpty(validate)) {
            this.setErrorNotification(ResManager.loadKDString("验证码无效，请重新输入！", "LoginUserPlugin_2", HR_HEO_FORMPLUGIN));
            return false;
        }
        // 验证码验证
        if (!validate.equalsIgnoreCase(new PageCache(this.getView().getPageId()).get("code"))) {
            this.setErrorNotification(ResManager.loadKDString("验证码错误，请重新输入！", "LoginUserPlugin_3", HR_HEO_FORMPLUGIN));

            return false;
        }
        if (isEmpty(password)) {
            this.setErrorNotification(ResManager.loadKDString("密码不允许为空！", "LoginUserPlugin_4", HR_HEO_FORMPLUGIN));
            return false;
        }
        return true;
    }

    /**
     * 用户是否存在
     *
     * @param number
     * @return
     */
    private boolean checkUser(String number, String encryption) {
        // selUser matches number and hash together, so an unknown number and a wrong password both
        // give null and the same message.
        DynamicObject objs = PortalUserServiceHelper.selUser(number, encryption);
        /**
         * 当前用户是否存在
         */
        if (objs == null) {
            this.setErrorNotification(ResManager.loadKDString("当前用户不存在，或者密码不正确，不能登录！", "LoginUserPlugin_6", HR_HEO_FORMPLUGIN));
            return false;
        }
        /**
         * 当前用户是否被禁用
         */
        if ("0".equals(objs.getString("enable"))) {
            this.setErrorNotification(ResManager.loadKDString("当前用户已经被禁用，不能再登录!", "LoginUserPlugin_9", HR_HEO_FORMPLUGIN));
            return false;
        }
        return true;
    }

}
