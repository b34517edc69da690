/*
 * Keeps the header work-role field "workroles" and the first row of entry "workroleentry" in step
 * with each other and with the chosen post "aposition". On load the role in entry row 0 is copied
 * up to the header. Picking a post fills and locks the header role, or unlocks and clears it. Any
 * header role change is then written down into row 0 with its post and charge flags. The role
 * picker also hides roles whose role type is 2.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnBrdBillWorkRoleManagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Read the dirty flag before setRoleToFile runs, because its setValue marks the model
        // changed even when the user edited nothing.
        boolean isChanged = getView().getModel().getDataChanged();
        //初始加载处理带出
        setRoleToFile();
        // 重新设置状态
        if (!isChanged) {
            // Only a form that was clean before loading is reset, so opening an unedited bill does
            // not count as a change, while real earlier edits stay flagged.
            getView().getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //根据变化的字段配置不同触发事件
        switch (e.getProperty().getName()) {
            // setRoleField writes workroles, and that change is handled in turn by the workroles
            // case below.
            case "aposition": // 任职岗位
                setRoleField();//设置岗位带出/解锁
                break;
            case "workroles": // 工作角色
                setWorkRole();//设置分录
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置F7过滤
        BasedataEdit workrole = this.getView().getControl("workroles");
        // The control can be absent from the form layout, so the listener is only added when it
        // exists.
        if (workrole != null) {
            workrole.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "workroles")) {
            // Applied as the list filter of the F7 picker, so roles of type 2 never appear for
            // selection.
            QFilter typeFilter = new QFilter("roletype", "!=", 2);//过滤角色类型为2的角色
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(typeFilter);
        }
    }

    /**
     * 编辑时，把分录第一行工作角色赋给字段
     */
    private void setRoleToFile() {
        // Row 0 is read because setWorkRole always stores the chosen role there; no copy happens
        // when the entry has no role.
        DynamicObject role = (DynamicObject) getModel().getValue("workrole", 0);
        if (role != null) {
            getModel().setValue("workroles", role.getLong("id"));
        }
    }

    private void setWorkRole() {
        // 选择 工作角色
        DynamicObject workRole = (DynamicObject) getModel().getValue("workroles");

        // 判断选择 任职岗位 与否
        boolean isConPos = false;
        DynamicObject position = (DynamicObject) getModel().getValue("aposition");
        if (position != null) {
            // Any chosen post marks the role as tied to a post, whether or not the post supplied
            // the role.
            isConPos = true;
        }

        if (workRole != null) {
            // 保证分录至少有一条，取第0条即可
            int count = getModel().getEntryRowCount("workroleentry");
            // Row 0 is written next, so an empty entry gets one row first; with rows already
            // present, row 0 is overwritten and others stay.
            if (count == 0) {
                getModel().createNewEntryRow("workroleentry");
            }
            getModel().setValue("workrole", workRole.getLong("id"), 0);
            // 是否关联岗位  是否总负责岗位
            getModel().setValue("isconpos", isConPos, 0);
            // The charge flag is copied from the role's mainpeoincharge value.
            getModel().setValue("charge", workRole.getBoolean("mainpeoincharge"));

        } else {
            //取消
            getModel().setValue("workrole", null, 0);
            // Clearing the role also clears row 0's role and resets charge to false.
            getModel().setValue("charge", false);
        }
    }

    private void setRoleField() {
        DynamicObject position = (DynamicObject) getModel().getValue("aposition");
        if (position != null) {
            // 任职岗位带出工作角色，不可编辑
            this.getView().setEnable(Boolean.FALSE, "workroles");

            DynamicObject workRole = position.getDynamicObject("workrole");
            if (workRole != null) {
                // Writing the header field makes setWorkRole copy the same role into entry row 0.
                getModel().setValue("workroles", workRole.getLong("id"));
            } else {
                // 岗位无工作角色，返回编辑状态
                this.getView().setEnable(Boolean.TRUE, "workroles");
                getModel().setValue("workroles", null);
            }
        } else {
            // 取消岗位，返回编辑状态
            this.getView().setEnable(Boolean.TRUE, "workroles");
            getModel().setValue("workroles", null);
        }
    }

}
