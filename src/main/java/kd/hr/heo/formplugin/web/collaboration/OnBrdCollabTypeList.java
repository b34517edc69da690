/*
 * Handles the collaboration-type list. A Yes answer to the "close" confirmation invokes the
 * disable operation, and a row double-click opens the heo_onbrdcollabtype form modally for that
 * row. The double-click response applies only when the form two parent levels up is
 * pc_main_console.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OnBrdCollabTypeList extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbar");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the confirmation with callback id "close" answered Yes triggers disable; other
        // callback ids or answers do nothing beyond the base handling.
        if ("close".equals(messageBoxClosedEvent.getCallBackId())){
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                this.getView().invokeOperation("disable");
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        //仅在主控制台中打开时响应双击
        try {
            // Walks two levels up the parent views. A different form id ends the handler, and any
            // exception in the lookup, such as a missing parent, is treated the same way.
            if (!"pc_main_console".equals(this.getView().getParentView().getParentView().getFormShowParameter().getFormId())){
                return;
            }
        } catch (Exception e) {
            return;
        }

        ListSelectedRow listSelectedRow =  evt.getCurrentListSelectedRow();
        //pkid
        long sendFid =  (long)listSelectedRow.getPrimaryKeyValue();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_onbrdcollabtype");
        // Modal display keeps the list waiting until the type form is closed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(sendFid);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取所选协作类别中已被协作任务引用的类别名称
     * @return 不可禁用的协作类别的string
     */
    private String disableOp() {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection rows = listView.getSelectedRows();
        Long[] ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(Long[]::new);
        return sureService(ids);
    }

    private String sureService(Long[] ids) {

        // 对禁用的任务类型进行校验
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("heo_onbrdcollabasgn");
        QFilter[] filters = {new QFilter("collabtype", "in", ids), new QFilter("collabtype.enable", "=", 1)};
        String selectProperties = "collabtype";
        DynamicObject[] objects = serviceHelper.query(selectProperties, filters);
        return Arrays.stream(objects).map(x -> x.getString("collabtype.name")).distinct().collect(Collectors.joining(","));
    }
}
