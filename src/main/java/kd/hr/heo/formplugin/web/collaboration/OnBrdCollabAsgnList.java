/*
 * Adjusts a collaboration task list in two ways. Double-clicking a row opens that task's form as a
 * modal dialog, but only when the list sits two views below a form whose id is pc_main_console.
 * The latest-finish-days column is shown with a day unit after its value.
 */
package kd.hr.heo.formplugin.web.collaboration;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class OnBrdCollabAsgnList extends AbstractListPlugin {

    private static final String LAST_FINISH_DAYS = "latestfinishdays";

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        try {
            // The check walks up two parent views. If either is absent, the call throws, and the
            // catch below ends the handler without opening anything.
            if (!"pc_main_console".equals(this.getView().getParentView().getParentView().getFormShowParameter().getFormId())) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        // The row's primary key is cast to Long and used as the pk of the task form that opens.
        long sendFid = (Long) listSelectedRow.getPrimaryKeyValue();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("heo_onbrdcollabasgn");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(sendFid);
        this.getView().showForm(showParameter);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldName = columnDesc.getFieldKey();

        if (LAST_FINISH_DAYS.equals(fieldName)) {
            StringBuilder sBuilder = new StringBuilder();
            String value = e.getRowData().getString(LAST_FINISH_DAYS);
            // The stored value is shown as text followed by the localized day unit; for example, 3
            // is displayed as "3天".
            sBuilder.append(String.format("%s", value + ResManager.loadKDString("天","OnBrdCollabAsgnList_0", "hr-heo-formplugin", new Object[]{})));
            e.setFormatValue(sBuilder);
        }
    }
}
