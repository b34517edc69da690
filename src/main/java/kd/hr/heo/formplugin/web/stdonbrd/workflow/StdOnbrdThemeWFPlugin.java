/*
 * Workflow callback that runs when a standard onboarding bill is submitted and the execution has a
 * business key. It loads that bill from heo_stdonbrdbill and stores a readable title in the
 * process variable "theme". The title joins, with single spaces, the admin org's name, the
 * employee number, the person's name, a localized label and the creation day, and it ends with a
 * trailing space.
 */
package kd.hr.heo.formplugin.web.stdonbrd.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 入职标准流程提单时，配置流程主题
 */
public class StdOnbrdThemeWFPlugin implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        String bizKey = execution.getBusinessKey();
        if(bizKey != null){
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("heo_stdonbrdbill");
            // Only the four fields the title needs are loaded, and the bill is found by the
            // business key used as its primary key.
            DynamicObject stdOnbrdObject = hrBaseServiceHelper.queryOne("aadminorg, empnumber, name, createtime", bizKey);
            StringBuilder themeStr = new StringBuilder();
            DynamicObject adminObject = stdOnbrdObject.getDynamicObject("aadminorg");
            String craeteTime = stdOnbrdObject.getString("createtime");
            // The createtime string must hold at least 10 characters, because only that leading
            // part is kept.
            craeteTime = craeteTime.substring(0, 10); //只取年月日
            themeStr.append(adminObject.getString("name")).append(" ").append(stdOnbrdObject.get("empnumber"))
                .append(" ").append(stdOnbrdObject.get("name")).append(" ")
                .append(ResManager.loadKDString("入职申请", "StdOnbrdThemeWFPlugin_0", "hr-heo-formplugin"))
                .append(" ").append(craeteTime).append(" ");
            execution.setVariable("theme", themeStr.toString());
        }
    }
}
