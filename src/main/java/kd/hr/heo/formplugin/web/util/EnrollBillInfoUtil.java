/*
 * Static helpers for the offer letter pages. They fill labels and images on a view, save an
 * embedded child page and report the outcome, and fetch registration check counts for a person.
 * They also compute a regularization date from a probation length and test whether a time lies
 * within one day of now. The methods share no state apart from the logger and can be called in any
 * order.
 */
package kd.hr.heo.formplugin.web.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.hr.hbp.common.customControl.CustomImage;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.factory.PreEntryValidateFactory;
import kd.hr.heo.business.validate.service.IPreEntryValidateService;
import kd.hr.heo.common.checkenum.SegmentEnum;
import kd.hr.heo.common.exception.HEOValidateException;

/**
 *
 * <p>
 * 录用通知书公共工具类
 * <p>
 */

public class EnrollBillInfoUtil {



    private static final Log logger = LogFactory.getLog(EnrollBillInfoUtil.class);

    /**
     *
     * <p>
     * 赋值
     * <p>
     * key:控件key value:控件值
     */
    public static void setData(String key, String value, String model, IFormView view) {
        // The model argument picks the control kind; any value other than label, image or
        // customimage leaves the view untouched.
        if (HRStringUtils.equals(model, "label")) {
            Label label = (Label)view.getControl(key);
            if (!HRStringUtils.isEmpty(value)){
                label.setText(value);
            } else {
                // An empty label hides its wrapping panel, whose key is the label key plus
                // "panel"; for example, key "phone" hides "phonepanel".
                view.setVisible(Boolean.FALSE, new String[] {key + "panel"});
            }
        }else  if (HRStringUtils.equals(model, "image")) {
            Image iamge = (Image)view.getControl(key);
            // For both image kinds an empty value keeps the current picture, and only the plain
            // image turns the stored path into a full URL first.
            if (!HRStringUtils.isEmpty(value)) {
                iamge.setUrl(HRImageUrlUtil.getImageFullUrl(value));
            }
        }else  if (HRStringUtils.equals(model, "customimage")) {
            CustomImage customImage = new CustomImage(((CustomControl)(Object)view.getControl(key)));
            if (!HRStringUtils.isEmpty(value)) {
                customImage.setPath(value);
            }
        }
    }

    public static boolean savePage(String pageId, IFormView view) {
        // The save runs in the child page's view, not the caller's, so pageId must name a page
        // already shown under view.
        IFormView childView = view.getView(pageId);
        IFormController formController = childView.getService(IFormController.class);
        formController.registerListener();
        OperationResult result = childView.invokeOperation("save");
        // A successful save carries the save-success text; a failed one shows its errors from the
        // result's error list.
        if (result.isSuccess()) {
            result.setMessage(ResManager.loadKDString("保存成功","EnrollBillInfoUtil_0", "hr-heo-formplugin"));
        }
        view.showOperationResult(result, ResManager.loadKDString("保存","EnrollBillInfoUtil_1", "hr-heo-formplugin"));
        // The result is shown either way, and the method returns true only when the result carries
        // no error or validation entries.
        List errOpList = result.getAllErrorOrValidateInfo();
        if(errOpList.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     *
     * <p>
     * 录用通知书模板中的入职准备检查提示
     * <p>
     */
    public static Map<String, Integer> getRegisterCheckCount(Long personId) {
        IPreEntryValidateService preEntryValidateService = PreEntryValidateFactory.getPreEntryValidateService();
        Map<String, Integer> result = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        // An empty map is returned when no person info is found, and also when the check service
        // throws HEOValidateException, which is only logged.
        DynamicObject billInfo = EnrollPersonInfoServiceHelper.getPersonInfo(personId);
        if (billInfo != null) {
            String hrbu = billInfo.getDynamicObject("org").getString("id");
            String onbrdType = billInfo.getDynamicObject("onbrdtype").getString("id");
            param.put("org", hrbu);
            param.put("typeId", onbrdType);
            // The check is requested for the registration segment, scoped by the person's HR
            // business unit id and onboarding type id.
            param.put("segment", SegmentEnum.REGISTER.getName());
            param.put("personId", personId);
            try {
                result = preEntryValidateService.getRegisterCheckCount(param);
            }catch(HEOValidateException e1){
                logger.error(e1.getMessage());
            }
        }
        return result;
    }

    /**
     *
     * <p>
     * 通过试用期时间计算转正时间
     * <p>
     */
    public static Date getRegularDate(int num, String pertime, Date effectDate){
        // The date stays null for any pertime other than 1, 2 or 3, so callers get null for an
        // unknown unit.
        Date regularDate = null;
        if (HRStringUtils.equals(pertime, "1")) {//月
            regularDate = HRDateTimeUtils.addDuration(effectDate, 0, num);
        }else if (HRStringUtils.equals(pertime, "3")) {//日
            // Parsing the string form only widens num to long; for unit 2 the day count is num
            // times 7, so num 3 adds 21 days.
            regularDate = HRDateTimeUtils.addDay(effectDate, Long.parseLong(Integer.toString(num)));
        }else if (HRStringUtils.equals(pertime, "2")) {//周
            regularDate = HRDateTimeUtils.addDay(effectDate, Long.parseLong(Integer.toString(num * 7)));
        }
        return regularDate;
    }

    /**
     * 判断日期是否是一天内
     */
    public static boolean checkIsOneDay(Date date) {
        if (date == null) {
            return false;
        }
        Date currentDate = new Date();
        Long remindDate = date.getTime();
        // The gap between date and now is made absolute in milliseconds, so past and future times
        // are treated alike.
        Long leadTime = remindDate - currentDate.getTime();
        if (date.before(currentDate)) {
            leadTime = -leadTime;
        }
        // The gap is divided by 86,400,000 ms per day: a date 30 hours away gives 1.25 and returns
        // false, while one 12 hours ago gives 0.5 and returns true.
        double betweenDays = leadTime / (1000 * 60 * 60 * 24.0);
        if (betweenDays < 1){
            return true;
        }
        return false;
    }
}
