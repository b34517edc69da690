/*
 * Shows in label lbltips the text the opening form passed under custom parameter "tips" once data
 * is bound; OnBrdConfirmPlugin fills that same key when it opens its result pages.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 入职失败提示页面的插件
 */
public class OnBrdConfirmFailPlugin extends HRDynamicFormBasePlugin {

    /**
     * 自定义参数,提示信息
     */
    private static final String CUSTOM_PARAM = "tips";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 获取提示消息并展示
        String errorMsg = (String)this.getView().
                getFormShowParameter().getCustomParam(CUSTOM_PARAM);
        Label lblTips = this.getView().getControl("lbltips");
        lblTips.setText(errorMsg);
    }
}
