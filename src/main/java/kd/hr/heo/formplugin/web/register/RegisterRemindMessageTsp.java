/*
 * Sends one reminder for a single pre-entry record inside a transaction, refused while the stored
 * remindDate is still within checkIsOneDay's window. After a send attempt the remind date is
 * updated only on success, and a footprint record is saved whether or not the send succeeded.
 */
package kd.hr.heo.formplugin.web.register;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.formplugin.web.infocollection.SendMessage;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

public class RegisterRemindMessageTsp {
    private static final Log logger = LogFactory.getLog(RegisterRemindMessageTsp.class);
    private static final String SUCCESS = "success";

    /**
     * Runs inside a required transaction that is marked for rollback on any exception and always
     * closed in finally.
     */
    public void click(Object id, IFormView iFormView) {
        TXHandle txHandle = TX.required();
        try {
            // 判断数据是否在当天提醒1次；每天只提醒1次
            DynamicObject object = PreEnrollServiceHelper.getPreEenrollInfo(Long.parseLong(id.toString()));
            // When refused, the error goes to the parent view, which is then refreshed. It returns
            // without sending or saving a footprint.
            if (EnrollBillInfoUtil.checkIsOneDay(object.getDate("remindDate"))) {
                iFormView.getParentView().showErrorNotification(ResManager.loadKDString("不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！", "PreEnrollRegisterList_46", "hr-heo-formplugin", new Object[0]));
                iFormView.sendFormAction(iFormView.getParentView());
                return;
            }
            Object[] objects = new Object[]{id};
            HashMap<String, String> result = SendMessage.sendShortMassageRemindTSP(objects);
            // An empty result for this id ends the method silently, with no notification and no
            // footprint.
            if (StringUtils.isEmpty(result.get(objects[0].toString()))) {
                return;
            }
            if (HRStringUtils.equals(result.get(objects[0].toString()), SUCCESS)) {
                // Only a send reported as "success" stamps the new remind date, which starts the
                // next throttle window.
                object.set("remindDate", new Date());
                PreEnrollServiceHelper.updateIsoverdue(object);
                iFormView.showSuccessNotification(ResManager.loadKDString("成功发送提醒！", "RegisterRemindMessageTsp_1", "hr-heo-formplugin", new Object[0]));
            } else {
                iFormView.showErrorNotification(ResManager.loadKDString("发送失败，请稍后再试！失败原因：", "RegisterRemindMessageTsp_2", "hr-heo-formplugin", new Object[0]) + result.get(objects[0].toString()));
            }
            //生成足印记录
            FootPrintRecodeServiceHelper.saveBPRecord(objects, "1100", "1");
        } catch (Exception e) {
            // Any failure, including during the update or the footprint save, shows a generic
            // error and rolls back the transaction's writes.
            logger.error("tsp error>>：" + e.getMessage());
            iFormView.showErrorNotification(ResManager.loadKDString("发送失败，请稍后再试！", "RegisterRemindMessageTsp_3", "hr-heo-formplugin", new Object[0]));
            //事务回滚请求
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }
}
