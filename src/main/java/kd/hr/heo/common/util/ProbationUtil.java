package kd.hr.heo.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * The probation period rule of an onboarding bill: a probation longer than six months must be
 * confirmed by the user before the bill is saved or submitted. The probation is a number
 * ("probationtime") of units ("perprobationtime": "1" months, "2" weeks, "3" days) from the entry
 * date ("effectdate"); "hasprobationperiod" "1" means the bill has one.
 */
public class ProbationUtil {

    /**
     * The page cache key of the operation held back for the user's confirmation.
     */
    private static final String CACHE_OPERATEKEY = "operatekey";

    /**
     * The operation option that says the user has confirmed the long probation.
     */
    private static final String OPTION_CONFIRMED = "probationconfirmed";

    /**
     * Unit codes as stored in "perprobationtime"; any other value, null included, makes
     * checkProbation answer false.
     */
    private static final String UNIT_MONTH = "1";

    private static final String UNIT_WEEK = "2";

    private static final String UNIT_DAY = "3";

    /**
     * The limit is six calendar months added to the start date, not a fixed number of days.
     */
    private static final int MAX_MONTHS = 6;

    /**
     * Before a save or submit of a bill whose probation is longer than six months, and not yet
     * confirmed: cancels the operation, keeps its key in the page cache under "operatekey" and
     * asks the user to confirm; the answer comes to the given listener.
     */
    public static void checkProbationPeriod(BeforeDoOperationEventArgs args, IDataModel model, IFormView view,
                                            ConfirmCallBackListener confirmCallBacks, IPageCache pageCache) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are checked; every other operation passes untouched.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        OperateOption option = formOperate.getOption();
        // excuteOp sets this option when it runs the operation again; without this return, the
        // confirmed run would be stopped and asked about a second time.
        if (option != null && option.containsVariable(OPTION_CONFIRMED)
            && "true".equals(option.getVariableValue(OPTION_CONFIRMED))) {
            return;
        }
        if (compareProbationPeriod(model)) {
            // Cancelled before the dialog opens, so the save or submit never runs while the answer
            // is pending.
            args.setCancel(true);
            // The callback needs this key to run the same operation again through excuteOp.
            pageCache.put(CACHE_OPERATEKEY, operateKey);
            view.showConfirm(ResManager.loadKDString("您输入的试用期时长超过6个月，请确定是否继续？", "ProbationUtil_0",
                "hr-heo-common", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    /**
     * Runs again the operation that the probation check held back, marked as confirmed so the
     * check lets it through.
     */
    public static void excuteOp(IFormView view, String operatekey) {
        // Nothing was held back, so there is nothing to run.
        if (operatekey == null || operatekey.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(OPTION_CONFIRMED, "true");
        view.invokeOperation(operatekey, option);
    }

    /**
     * Whether the bill in the model has a probation period longer than six months.
     */
    public static boolean compareProbationPeriod(IDataModel model) {
        // String.valueOf turns a null value into "null", which simply fails the test instead of
        // throwing.
        if (!"1".equals(String.valueOf(model.getValue("hasprobationperiod")))) {
            return false;
        }
        Object time = model.getValue("probationtime");
        // A non-numeric value counts as no probation; decimals are cut off by intValue.
        Integer probationTime = time instanceof Number ? Integer.valueOf(((Number) time).intValue()) : null;
        Object effectDate = model.getValue("effectdate");
        return checkProbation((String) model.getValue("perprobationtime"), probationTime,
            effectDate instanceof Date ? (Date) effectDate : null);
    }

    /**
     * Whether a probation of the given length and unit ("1" months, "2" weeks, "3" days), counted
     * from the entry date (today without one), ends later than six months after it.
     */
    public static boolean checkProbation(String perprobationtime, Integer probationtime, Date effectDate) {
        // A null, zero or negative length is never longer than six months.
        if (probationtime == null || probationtime.intValue() <= 0) {
            return false;
        }
        Calendar start = Calendar.getInstance();
        // Without an entry date the count starts now, so the answer can change from day to day.
        start.setTime(effectDate == null ? new Date() : effectDate);
        Calendar end = (Calendar) start.clone();
        if (UNIT_MONTH.equals(perprobationtime)) {
            // Calendar clamps to the month's last day, e.g. 31 August plus 6 months gives 28 or 29
            // February.
            end.add(Calendar.MONTH, probationtime);
        } else if (UNIT_WEEK.equals(perprobationtime)) {
            // From 1 January of a non-leap year, 26 weeks is 182 days and ends on 2 July, which is
            // after the 1 July limit, so 26 weeks already counts as too long.
            end.add(Calendar.DAY_OF_MONTH, probationtime * 7);
        } else if (UNIT_DAY.equals(perprobationtime)) {
            end.add(Calendar.DAY_OF_MONTH, probationtime);
        } else {
            return false;
        }
        Calendar limit = (Calendar) start.clone();
        limit.add(Calendar.MONTH, MAX_MONTHS);
        // Strictly after: exactly six months, or 181 days from 1 January of a non-leap year, is
        // not too long.
        return end.after(limit);
    }
}
