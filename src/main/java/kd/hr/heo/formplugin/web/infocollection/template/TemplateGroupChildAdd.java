/*
 * Dialog plugin that collects a name and a must-input flag for a new child group and hands them
 * back to the page that opened it. Before binding, it copies "ismustinput" from the "params"
 * custom parameter onto the model. On confirm it checks the trimmed name against a JSON list read
 * from "subGroupNameCache" in the parent view's page cache. A match shows a tip and keeps the
 * dialog open; otherwise name, flag and the parent's "id" (as "parentid") are returned and the
 * dialog closes.
 */
package kd.hr.heo.formplugin.web.infocollection.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplateUtils;

/**
 * @Description 入职登记模板分组—子信息项管理
 */
public class TemplateGroupChildAdd extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(TemplateGroupChildAdd.class);

    /**
     * 子信息组名称
     */
    private static final String TXT_CHILD_NAME = "txtchildname";

    /**
     * 确认
     */
    private static final String KEY_BTNCONFIRM = "btnconfirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never fires for the confirm button.
        addClickListeners(KEY_BTNCONFIRM);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 接收父页面参数赋值
        Map customMap = TemplateUtils.getParamsMap(this.getView().getFormShowParameter(), "params");
        // Copied as-is, so a missing key sets null on the model.
        Object isMustInput = customMap.get("ismustinput");
        this.getModel().setValue("ismustinput", isMustInput);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Read on every click, but only "id" is used, and only in the confirm branch.
        Map customMap = TemplateUtils.getParamsMap(this.getView().getFormShowParameter(), "params");
        if (KEY_BTNCONFIRM.equals(key)) {
            // 获取换改页面缓存
            if (isGroupNameExists()) {
                String msg = ResManager.loadKDString("该子信息组已存在，请变更子信息组名称", "TemplateGroupChildAdd_0",
                        "hr-heo-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            Map<String, Object> map = new HashMap<>(2);
            map.put("name", this.getModel().getValue(TXT_CHILD_NAME));
            // Sent as text, e.g. Boolean true becomes "true" and a null value becomes "null".
            map.put("ismustinput", String.valueOf(this.getModel().getValue("ismustinput")));
            map.put("parentid", customMap.get("id"));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Returns true only when the trimmed input exactly matches a cached name, e.g. cache
     * ["Education"] with input " Education " gives true, but "education" gives false. If the cache
     * entry is absent, yields null, or the cast throws, the list ends up empty and nothing counts
     * as a duplicate.
     */
    private boolean isGroupNameExists() {
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        List<String> groupNameList = null;
        try {
            groupNameList = (List<String>) HRJSONUtils.cast(pageCache.get("subGroupNameCache"), List.class);
            if (groupNameList == null) {
                groupNameList = new ArrayList<>();
            }
        } catch (Exception e) {
            logger.error("HRJSONUtils cast json error", e);
        }
        if (groupNameList == null) {
            groupNameList = new ArrayList<>();
        }
        String name = (String) this.getModel().getValue(TemplateGroupChildAdd.TXT_CHILD_NAME);
        // An empty name field is reported as not existing, so it passes the check.
        if (name == null) {
            return false;
        }
        return groupNameList.contains(name.trim());
    }
}
