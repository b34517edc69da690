/*
 * Shows check statistics for one person. The person id comes from the "person" custom parameter,
 * EnrollBillInfoUtil returns a map of counts, and the five counts are written into five labels.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;
import java.util.Map;

import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

/**
 * @Description 入职验证数据统计
 */
public class OnBrdValiEnrollData extends HRDynamicFormBasePlugin{
    /**
     * Keys of the five label controls that receive the counts.
     */
    private String LBLSUM = "lblsum";
    private String LBLPASS = "lblpass";
    private String LBLTOSUPPLY = "lbltosupply";
    private String LBLFAIL = "lblfail";
    private String LBLTYPE = "lbltype";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long personId = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        Map<String,Integer> result = EnrollBillInfoUtil.getRegisterCheckCount(personId);
        // A null map leaves all labels unchanged. Each of the five keys must be present, because
        // toString on a missing value throws.
        if (!(result==null)){
            EnrollBillInfoUtil.setData(this.LBLSUM, result.get("checkItemCount").toString(),"label", this.getView());
            EnrollBillInfoUtil.setData(this.LBLPASS, result.get("passCount").toString(), "label", this.getView());
            EnrollBillInfoUtil.setData(this.LBLTOSUPPLY, result.get("toSupplyCount").toString(),"label", this.getView());
            EnrollBillInfoUtil.setData(this.LBLFAIL, result.get("failCount").toString(), "label", this.getView());
            EnrollBillInfoUtil.setData(this.LBLTYPE, result.get("checkTypeCount").toString(),"label", this.getView());
        }


    }
}
