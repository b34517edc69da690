/*
 * Edit dialog for an existing group. When the model is created, it fills a read-only group name
 * and the must-input flag from the "params" custom parameter. The flag can be edited only when
 * "isPrimaryCode" is true. On confirm it returns the alias, or the group name when the alias is
 * empty, together with the flag as text and the passed "id", then closes.
 */
package kd.hr.heo.formplugin.web.infocollection.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * @Description 入职登记模板分组编辑
 */
public class TemplateGroupEdit extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(TemplateGroupEdit.class);

    /**
     * 信息组名称
     */
    private static final String KEY_TXTGROUPNAME = "txtgroupname";

    /**
     * 展示别名
     */
    private static final String KEY_TXTALIAS = "txtalias";


    /**
     * 确认
     */
    private static final String KEY_BTNCONFIRM = "btnconfirm";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNCONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 接收父页面参数赋值
        Map<String, Object> customParams = TemplateUtils.getParamsMap(formShowParameter, "params");
        // Unboxing needs "isPrimaryCode" to be present as a Boolean in params; a missing value
        // throws NullPointerException here.
        boolean isPrimaryCode = (Boolean) customParams.get("isPrimaryCode");
        this.getModel().setValue(KEY_TXTGROUPNAME, customParams.get("name"));
        this.getModel().setValue("ismustinput", customParams.get("ismustinput"));
        // 设置 名称不可编辑
        this.getView().setEnable(Boolean.FALSE, KEY_TXTGROUPNAME);
        // The flag field is editable only for a primary-code group; otherwise it keeps the value
        // passed in.
        this.getView().setEnable(isPrimaryCode, "ismustinput");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        Map<String, Object> customMap = TemplateUtils.getParamsMap(this.getView().getFormShowParameter(), "params");
        // 获取ID
        Object id = customMap.get("id");
        if ("btnconfirm".equals(key)) {
            Map<String, Object> map = new HashMap<>(3);
            Object name = this.getModel().getValue(KEY_TXTALIAS);
            // Fallback example: an empty alias with group name "Family" returns "Family", while
            // alias "Relatives" returns "Relatives".
            if (HRObjectUtils.isEmpty(name)) {
                name = this.getModel().getValue(KEY_TXTGROUPNAME);
            }
            map.put("name", name);
            // Same text form as the child-add dialog, e.g. true becomes "true".
            map.put("ismustinput", String.valueOf(this.getModel().getValue("ismustinput")));
            map.put("id", id);
            this.getView().returnDataToParent(map);
            this.getView().close();

        }

    }

}
