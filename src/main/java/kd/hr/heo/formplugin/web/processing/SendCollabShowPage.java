/*
 * Opens the follow-up form after a batch send-collaboration selection. The selection object is
 * read as a map from row id to a yes/no enum. nofit keeps the ids whose code is 1, and
 * getSendAsgns looks up records for them. If any records come back, a modal confirmation form
 * opens; otherwise the send form opens in a new main tab. Either way the form is shown from the
 * parent of the passed view. The ids travel as JSON under "selectedRowIds", and the close callback
 * uses the form id as its action id.
 */
package kd.hr.heo.formplugin.web.processing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.common.checkenum.IsNotEnum;

/**
 * @Description:批量发送协同界面的弹出
 */
public class SendCollabShowPage extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(SendCollabShowPage.class);

    /**
     * @param object
     * @Description:发送协同已经选中确定之后
     */
    public void allSendCollab(Object object, IFormView iView) {
        try {
            // Round-trips the object through JSON so its values come back as IsNotEnum instances
            // keyed by string.
            HashMap<String, IsNotEnum> isSendCollab = (HashMap) HRJSONUtils.cast(HRJSONUtils.toString(object), HashMap.class,
                    new Class[]{String.class, IsNotEnum.class});
            // The order of the ids follows HashMap iteration, not the order of the input.
            Object[] objects = nofit(isSendCollab);
            // 获取协同记录的信息
            DynamicObject[] dynamicObjects = SendCollabAsgnServiceHelper.getSendAsgns(objects);
            String page = "";
            FormShowParameter showParameter = new FormShowParameter();
            if (dynamicObjects.length > 0) {
                page = "heo_sendcollabaffirm";
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                page = "heo_sendcollab";
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            }
            showParameter.setFormId(page);

            try {
                showParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(objects));
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            // The callback targets this plugin, and the action id tells the confirmation form's
            // close apart from the send form's.
            showParameter.setCloseCallBack(new CloseCallBack(this, page));
            iView.getParentView().showForm(showParameter);
            // showForm was issued on the parent view, so the parent is what is passed to
            // sendFormAction.
            iView.sendFormAction(iView.getParentView());
        } catch (Exception e) {
            logger.error(e);
        }
    }

    public Object[] nofit(HashMap<String, IsNotEnum> isSendCollab) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, IsNotEnum> entry : isSendCollab.entrySet()) {
            // A null value makes getCode throw. Inside allSendCollab that exception is caught and
            // logged, and no form opens. For example, {"a": code 1, "b": code 0} gives ["a"].
            if (entry.getValue().getCode() == 1) {
                list.add(entry.getKey());
            }
        }
        return list.toArray();
    }

    /**
     * Returns every key whatever its value, so {"a": code 1, "b": code 0} gives both "a" and "b".
     */
    public Object[] hashMapToArray(HashMap<String, IsNotEnum> isRemind) {
        List<Object> list = new ArrayList<>(isRemind.size());
        for (Map.Entry<String, IsNotEnum> entry : isRemind.entrySet()) {
            list.add(entry.getKey());
        }
        return list.toArray();
    }

}
