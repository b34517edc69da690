/*
 * Chart card on the onboarding worktable. It sets a default time scope before binding, draws the
 * chart after binding, and redraws when the time scope, the organisation scope or a complete date
 * pair changes. Clicking lblmore opens the full heo_chartstatistics page in a new tab, passing org
 * selections from the parent view and the dates and scope from this card.
 */
package kd.hr.heo.formplugin.web.worktable;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.formplugin.web.util.PersonInfoChartUtil;
import kd.hr.heo.formplugin.web.util.WorkTableUtil;

/**
* 入转调保待办-图表卡片控件
*/
public class OnbrdChartCardEdit extends HRDataBaseEdit {
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"lblmore"});
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置时间范围默认值
        this.setDateScopeDefaultValue();
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after beforeBindData has set the default scope, so the first chart uses that scope.
        this.showChartPage();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 打开入转调保图表界面
        this.openHeoChartstatistics(key);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (HRStringUtils.equals(fieldKey, "cmbtimescope")) {
            // 时间范围变化，时间清空
            PersonInfoChartUtil.clearTimeScopeValue(this.getView());
            this.propertyChangeOp();
        } else if (HRStringUtils.equals(fieldKey, "bdorganscope")) {
            this.propertyChangeOp();
        } else if (HRStringUtils.equals(fieldKey, "dtenddate") || HRStringUtils.equals(fieldKey, "dtstartdate")) {
            Date startDate = (Date)this.getModel().getValue("dtstartdate");
            Date endDate = (Date)this.getModel().getValue("dtenddate");
            // A date change only redraws once both ends are set, so picking a start date alone
            // does nothing.
            if (null != startDate && null != endDate) {
                this.propertyChangeOp();
            };
        }
    }


    private void propertyChangeOp() {
        // 改变时间范围和行政组织，刷新图表
        String cmbTimeScopev = (String)this.getModel().getValue("cmbtimescope");
        // Re-applies the enabled state of the date fields for the current scope before the chart
        // is redrawn.
        this.setDateScopeValue(cmbTimeScopev);

        this.showChartPage();
    }


    /**
     * 打开入转调保图表界面
     * @param key
     */
    private void openHeoChartstatistics(String key) {
        if (HRStringUtils.equals("lblmore", key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("heo_chartstatistics");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // getChartCondition reads adminorg and hrbus from the parent view and the dates from
            // this card; cmbtimescope is added so the statistics page gets the same scope.
            Map<String, Object> params = WorkTableUtil.getChartCondition(this.getView().getParentView(), this.getView());
            String timeSccope = (String)this.getView().getModel().getValue("cmbtimescope");
            params.put("cmbtimescope", timeSccope);
            showParameter.setCustomParam("parentParam", params);
            this.getView().showForm(showParameter);
        }

    }


    /**
     * 设置时间范围默认值
     */
    private void setDateScopeDefaultValue(){

        // Sets the scope field to "4" and applies the same value to the date fields before any
        // data is bound.
        this.getView().getModel().setValue("cmbtimescope", "4");
        this.setDateScopeValue("4");
    }
    private void showChartPage(){
        PersonInfoChartUtil.showChartPage("heo_onbrdworktables", this);
    }

    /**
     * 设置时间字段可用状态并获取时间范围
     * @param cmbTimeScopev
     * @return
     */
    private List<String> setDateScopeValue(String cmbTimeScopev) {
        // The enabled state follows the model's current cmbtimescope while the range is computed
        // from the argument; callers pass the model's value, so the two agree.
        PersonInfoChartUtil.setEnableTimeScope(this.getView(), (String)this.getView().getModel().getValue("cmbtimescope"));
        return PersonInfoChartUtil.getDateScope(new Date(), cmbTimeScopev, this.getModel());
    }
}
