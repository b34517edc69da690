/*
 * Edit form for one career experience entry, filled from a departure certificate record when one
 * is in use. Each handler finds that record by the person id in custom param "id", the fixed page
 * name and the page id. On a successful save the record is tied to the saved entry and the
 * grandparent view is refreshed. Closing always marks the record unused. Changes to either date
 * recompute the tenure fields.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.common.util.HeoDateOperationUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.hpbs.business.infocollection.InfoCollDemissionCertificateHelper;

public class InfoCollCareerExperienceEdit extends HRDataBaseEdit {
     private static final String STARTDATE="startdate";
     private static final String ENDDATE="enddate";
     private static final String PAGE_NAME="heo_infocollection";
     private static final String POSITION="position";
     private static final String DIMISSIONREASON="dimissionreason";
     private static final String FLEXPANEAP="flexpanelap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // Page id falls back to 0 when the form has no primary key, and the same fallback is
        // repeated in beforeClosed and afterDoOperation so all three look up the same record.
        Long pageId = 0L;
        if (showParameter.getPkId() != null) {
            pageId = (Long) showParameter.getPkId();
        }
        Long personId = (Long) showParameter.getCustomParam("id");
        DynamicObject obj = InfoCollDemissionCertificateHelper.queryByPerson(personId, PAGE_NAME, pageId);
        // No record, or one whose "isuse" flag is false, means nothing has been uploaded yet, so
        // candidate data is loaded instead.
        if (obj == null || !obj.getBoolean("isuse")) {
        //如果没查询到离职证明记录说明还没上传，带出候聘信息
            InfoCollectionUtils.setEditData(this.getView());
            //实现功能删除证明页面的缓存图片
            Boolean isRemove = InfoCollectionUtils.removeCarrerImg(personId, pageId, obj);
            // When the cached images were removed, the record is dropped so the detail panel below
            // is set up with no certificate.
            if(isRemove){
               obj = null;
            }
        } else {
            // Each field is copied only when it has a value, so empty certificate fields keep
            // whatever the model already holds; "company" lands in "unitname" and the reason is
            // set by its id.
            IDataModel dataModel = this.getView().getModel();
            //查到正在使用的离职证明信息，用其内容带出工作经历
            if (HRStringUtils.isNotEmpty(obj.getString("department"))) {
                dataModel.setValue("department", obj.get("department"));
            }
            if (obj.get(STARTDATE) != null) {
                dataModel.setValue(STARTDATE, obj.get(STARTDATE));
            }
            if (obj.get(ENDDATE) != null) {
                dataModel.setValue(ENDDATE, obj.get(ENDDATE));
            }
            if (HRStringUtils.isNotEmpty(obj.getString(POSITION))) {
                dataModel.setValue(POSITION, obj.get(POSITION));
            }
            if (HRStringUtils.isNotEmpty(obj.getString("company"))) {
                dataModel.setValue("unitname", obj.getString("company"));
            }
            if (null != obj.get("dimissionreason.id")) {
                dataModel.setValue("dimissionreason", obj.get("dimissionreason.id"));
            }
        }
        // Runs in both branches, with obj possibly null.
        InfoCollectionUtils.setBasePamaterShow(this.getView(), FLEXPANEAP, "hpbs_colldemission_detail", obj);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //监听日期控件变化事件，当员工有工作经历时，开始日期结束日期有值时，会计算本次任职时长与单位
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            // Tenure is computed only with both dates set; clearing either one resets the length
            // to null and the unit to "0".
            if(this.getModel().getValue(ENDDATE)!=null&&this.getModel().getValue(STARTDATE)!=null) {
                calcCarrerLen();
            }
            else{
                this.getModel().setValue("tenuretime", null);
                this.getModel().setValue("tenuretimeunit", "0");
            }

        }
    }
    /**
     * 关闭编辑界面，隐藏上边遮罩
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Long pageId = 0L;
        if (showParameter.getPkId() != null) {
            pageId = (Long) showParameter.getPkId();
        }
        Long personId = (Long) showParameter.getCustomParam("id");
        // The use flag is reset whether or not the entry was saved.
        DynamicObject currentObj = InfoCollDemissionCertificateHelper.queryByPerson(personId, PAGE_NAME, pageId);
        //将使用状态置为未使用
        InfoCollDemissionCertificateHelper.updateUseStatus(Boolean.FALSE, currentObj);
        this.getView().hideLoading();
        }
    /**
     * 保存操作后关闭窗口并更新和读取离职证明的那个面板
     *
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The framework's own operation message is suppressed for every operation.
        e.getOperationResult().setShowMessage(false);
        OperationResult opResult = e.getOperationResult();
        if ("save".equals(e.getOperateKey()) && opResult.isSuccess()) {
            //读离职证明数据缓存，并更新当前正在编辑的证明状态
            BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            Long personId = (Long) showParameter.getCustomParam("id");
            Long pageId = 0L;
            if (showParameter.getPkId() != null) {
                pageId = (Long) showParameter.getPkId();
            }
            // The saved entry's id is handed to updateStatus so the certificate record is linked
            // to it.
            Long pkId = (Long) this.getView().getModel().getValue("id");
            DynamicObject currentObj = InfoCollDemissionCertificateHelper.queryByPerson(personId, PAGE_NAME, pageId);
            InfoCollDemissionCertificateHelper.updateStatus(currentObj, pkId);
            //编辑的是工作经历，渲染到工作经历编辑端面板，所以是他的上上级控件
            this.getView().getParentView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView().getParentView());
        }
        // Any successful operation closes the form, not only save.
        if (opResult.isSuccess()) {
            this.getView().close();
        }
    }

    /**
     * 计算本次任职时长和单位
     */
    private void calcCarrerLen() {
        // Both values are non-null here because propertyChanged checks them first.
        Date endDate = (Date) this.getView().getModel().getValue(ENDDATE);
        Date startDate = (Date) this.getView().getModel().getValue(STARTDATE);
        //开始日期与结束日期相同不计算
        if (endDate.compareTo(startDate) != 0) {
            // The helper takes the end date first and returns the length at index 0 and its unit
            // at index 1.
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBox(endDate, startDate);
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            // Trailing zeros are stripped, e.g. 2.50 is stored as 2.5.
            this.getModel().setValue("tenuretime", tenureTime.stripTrailingZeros());
            this.getModel().setValue("tenuretimeunit", tenureTimes.get(1));
        }
    }
}
