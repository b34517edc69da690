/*
 * Renders the detail page of one sent collaboration assignment, identified by the custom parameter
 * "sendfid" that the opener must pass. Before binding, showInfo fills the shared header, embeds
 * the onboarding base-info form and computes the remaining and consumed days. The assignment
 * status then chooses one of four layouts; each hides controls and embeds the collaboration
 * footprint form, and the in-progress layout also embeds the handling form. Clicking accept moves
 * the assignment into processing, updates its records, switches to the in-progress layout and
 * refreshes the parent list, while reassign opens a modal transfer form. The helpers reload the
 * assignment through getShowData each time rather than sharing one loaded record.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.heo.business.collab.dataservice.SenCollabSelPersServiceHelper;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.service.CollabStatus;
import kd.hr.heo.common.util.HeoDateOperationUtils;

public class CollabBillShowPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 为控件绑定监听事件
        this.addClickListeners(new String[]{"acceptbtn","reassignbtn", "chatlbl", "launchchatlbl"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sendFid = (String) formShowParameter.getCustomParam("sendfid");
        // This runs before the status branch, so values it writes, such as the handler name, can
        // be overwritten by the chosen layout, as cancerStyle does.
        showInfo(sendFid);
        DynamicObject showDy = getShowData(sendFid);
        // The status is read as text: "0" leads to forAcception, "1" to dealStyle, "2" to
        // doneStyle and "-1" to cancerStyle; any other value leaves the page with only what
        // showInfo set.
        switch (showDy.getString("assignmentstatus")) {
            case "0":
                this.forAcception(sendFid);
                break;
            case "1":
                this.dealStyle(sendFid);
                break;
            case "2":
                this.doneStyle(sendFid);
                break;
            case "-1":
                this.cancerStyle(sendFid);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // sendfid is read again from the show parameters because the plugin keeps no field state
        // between events.
        String sendFid = (String) formShowParameter.getCustomParam("sendfid");
        DynamicObject showDy = this.getShowData(sendFid);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();

        // Only acceptbtn and reassignbtn have cases; the other registered keys, chatlbl and
        // launchchatlbl, reach default and do nothing here.
        switch (clkKey){
            case "acceptbtn" :
                this.convertToProcessing(showDy,sendFid);
                break;
            case "reassignbtn":
                this.reassignOp(sendFid);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // This only delegates; results from the reassign modal get no handling in this class.
        super.closedCallBack(closedCallBackEvent);
    }



    /**
     * @description 页面内显示配置的参数
     **/
    private FormShowParameter inContainerParameter(String formId, String targetKey) {
        // Shared builder for forms embedded in a container control of this page: targetKey names
        // the container, and formId names the form shown inside it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.setFormId(formId);
        return formShowParameter;
    }

    /**
     * 逻辑分离，处理非通用顶部显示信息
     */
    private void showInfo(String sendFid){

        //查询处理人
        long sendId = Long.parseLong(sendFid);
        // Only the first record returned is used as the current handler, and its person name fills
        // the handler label.
        DynamicObject[] objects = SenCollabSelPersServiceHelper.getLastManBySendIdCrnt(sendId);
        DynamicObject personDy = objects[0];
        //查询数据
        DynamicObject showDy = this.getShowData(sendFid);

        //设置处理人名称
        Label label = (Label)this.getControl("dealmannamelbl");
        label.setText(personDy.getString("person.name"));

        //设置协同人头像
        Image img = (Image)this.getControl("perosonimg");
        // Fields of the referenced onboarding bill and assignment are read through dotted paths on
        // the record loaded by getShowData.
        img.setUrl(HRImageUrlUtil.getImageFullUrl(showDy.getString("onbrd.picturefield")));

        //设置协同人名称
        label = (Label)this.getControl("namelbl");
        label.setText(showDy.getString("onbrd.name"));
        //设置任务类型
        label = (Label)this.getControl("asgncategorylbl");
        label.setText(showDy.getString("assignment.collabtype.name"));
        //设置任务项名称
        label = (Label)this.getControl("asgnnamelbl");
        label.setText(showDy.getString("assignment.name"));
        //设置完成日期
        label = (Label)this.getControl("finishtimelbl");
        Date finishDate =  showDy.getDate("finishdate");
        // A missing date shows as an empty label instead of formatted text.
        String time = finishDate != null ?HRDateTimeUtils.formatDate(finishDate, null) :"";
        label.setText(time);
        //设置期限
        label = (Label)this.getControl("dealinedatelbl");
        Date deadLineDate = showDy.getDate("dealinedate");
        time = deadLineDate != null ? HRDateTimeUtils.formatDate(deadLineDate, null):"";
        label.setText(time);

        // The onboarding base-info form is shown read-only inside baseinfopanel, opened on the
        // bill referenced by the assignment's onbrd field.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("baseinfopanel");
        showParameter.setFormId("heo_prebaseinfo");
        long enrollId = showDy.getLong("onbrd.id");
        showParameter.setPkId(enrollId);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);

        //设置剩余期限
        this.setLeftTimeLabel(sendFid);
        //设置消耗天数
        this.setConsumeLabelText(sendFid);

    }

    /**
     * 获取标题数据
     * @param sendFid 协同信息Id
     * @return 协同信息对象
     */
    private DynamicObject getShowData(String sendFid){
        // 拼装过滤条件
        QFilter filter = new QFilter("id", "=", sendFid);
        QFilter[] qFilter = {filter};
        // Only these fields are loaded; code that reads another field through this record depends
        // on it being listed here, e.g. revocationer for the returned layout and acceptdate for
        // consumed days.
        String selectProperties = "assignmentstatus,assignment,onbrd,revocationer,reasonsforrepeal,finishdate,acceptdate,dealinedate";

        // Queries heo_sendcollabasgn by id and returns the single matching record.
        return HRBaseDaoFactory.getInstance("heo_sendcollabasgn").queryOne(selectProperties,qFilter);
    }

    /**
     * 待其确认
     * @param sendFid
     * */
    private void forAcception(String sendFid){
        // While awaiting acceptance, the consumed-time, finish and status fields and the tab are
        // hidden, leaving operationpanel visible; only the footprint form is embedded.
        IFormView iFormView = this.getView();
        //设置为不可见字段
        iFormView.setVisible(Boolean.FALSE, new String[]{"consumenamelbl","consumetimelbl","comsumedaylbl","finishnamelbl",
                "processinglbl","cancerlbl","donelbl","finishtimelbl","stoppanel","tabap"});
        //协同办理履历
        FormShowParameter formShowParameter = this.inContainerParameter("heo_collabfootprint","collabfootpanel");
        //设置分配Id，参数
        formShowParameter.setCustomParam("selectedRowIds",sendFid+"");
        // The embedded footprint form receives the assignment id as the string custom parameter
        // selectedRowIds; the handling and transfer forms use the same parameter name.
        this.getView().showForm(formShowParameter);

    }

    /**
     * 处理中
     * @param sendFid
     */
    private void dealStyle(String sendFid){

        IFormView iFormView = this.getView();
        //设置为不可见字段
        iFormView.setVisible(Boolean.FALSE, new String[]{"deallbl","stoppanel","cancerlbl","donelbl","finishnamelbl",
                "finishtimelbl","operationpanel"});
        //页签
        Tab tab = (Tab)this.getControl("tabap");
        // The handling form is loaded into dealtab, which is made the active tab first.
        tab.activeTab("dealtab");

        //协同处理页面及协同办理履历
        FormShowParameter showParameter = this.inContainerParameter("heo_collabmanage","dealtab");
        FormShowParameter formShowParameter = this.inContainerParameter("heo_collabfootprint","collabfootpanel");
        //设置分配Id，参数
        showParameter.setCustomParam("selectedRowIds",sendFid+"");
        // Both embedded forms get the assignment id as selectedRowIds before they are shown.
        this.getView().showForm(showParameter);
        formShowParameter.setCustomParam("selectedRowIds",sendFid+"");
        this.getView().showForm(formShowParameter);
    }

    /**
     * 完成
     * @param sendFid
     */
    private void doneStyle(String sendFid){

        IFormView iFormView = this.getView();
        //设置为不可见字段
        iFormView.setVisible(Boolean.FALSE, new String[]{"deallbl","cancerlbl","processinglbl","dealinenamelbl",
                "dealinedatelbl","leftnamelbl","lefttimelbl","leftdaylbl","tabap","stopmanlbl","dealpanel"});
        //协同办理履历
        FormShowParameter formShowParameter = this.inContainerParameter("heo_collabfootprint","collabfootpanel");
        //设置分配Id，参数
        formShowParameter.setCustomParam("selectedRowIds",sendFid+"");

        // For status 2 the consumed days run from acceptdate to finishdate, so the value no longer
        // grows with the current time.
        this.setConsumeLabelText(sendFid);

        //设置填写的内容文字
        long sendId = Long.parseLong(sendFid);
        // The comment text is read from the assignment record through the service helper; a null
        // description becomes an empty label.
        DynamicObject showDy = SendCollabAsgnServiceHelper.getSendAsgnsByid(sendId);
        Label label = (Label)this.getView().getControl("advicecontentlbl");
        String deString = showDy.getString("description");
        String advice = deString == null ? "" : deString;
        label.setText(advice);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 已退回
     * @param sendFid
     */
    private void cancerStyle(String sendFid){
        IFormView iFormView = this.getView();
        // The returned layout hides the handling, deadline, remaining-time and consumed-time
        // fields, leaving the handler label and advice text to show the returner and the reason.
        iFormView.setVisible(Boolean.FALSE, new String[]{"deallbl","processinglbl","donelbl","dealinenamelbl",
                "dealinedatelbl","leftnamelbl","lefttimelbl","leftdaylbl","tabap","dealmanlbl","dealpanel",
                "consumenamelbl","consumetimelbl","comsumedaylbl","finishnamelbl","finishtimelbl","dealinenamelbl",
                "dealinedatelbl","stoppanel"});
        //设置--退回人
        DynamicObject showDy = this.getShowData(sendFid);
        Label label = (Label)this.getControl("dealmannamelbl");
        // Overwrites the handler name set by showInfo with the person who returned the assignment.
        label.setText(showDy.getString("revocationer.name"));
        //设置退回理由
        label = (Label)this.getControl("advicecontentlbl");
        label.setText(showDy.getString("reasonsforrepeal"));
        //协同办理履历
        FormShowParameter formShowParameter = this.inContainerParameter("heo_collabfootprint","collabfootpanel");
        //设置分配Id，参数
        formShowParameter.setCustomParam("selectedRowIds",sendFid+"");
        this.setConsumeLabelText(sendFid);
        this.getView().showForm(formShowParameter);
    }
    /**
     * 转处理中
     */
    private void convertToProcessing(DynamicObject showDy,String sendFid){
        //更新协同信息表
        long sendassignmentid = Long.parseLong(sendFid,10);
        // The database updates come first because setConsumeLabelText below reloads the record and
        // needs the new acceptdate; without it the consumed days would stay empty, as they are
        // before acceptance.
        CollabStatus.collabAcceptStatus(null,sendassignmentid);
        //更新接收日期
        CollabStatus.updateAcceptDate(sendassignmentid);

        //获取协同人员信息
        String personId = RequestContext.get().getUserId();
        long personFid = Long.parseLong(personId);
        // The current user's row in heo_sencollabselpers for this assignment is marked accepted
        // with acceptstatus 1; the lookup uses the user id as the person id.
        DynamicObject dy = SenCollabSelPersServiceHelper.getDataBySendFidPerId(sendassignmentid,personFid);
        dy.set("acceptstatus",1);
        HRBaseDaoFactory.getInstance("heo_sencollabselpers").updateOne(dy);
        //操作状态切换文字
        IFormView iFormView = this.getView();
        //设置为不可见字段
        iFormView.setVisible(Boolean.FALSE, new String[]{"operationpanel"});
        // Shows the in-progress elements on this page without reopening it; dealStyle then hides
        // the rest and embeds the handling and footprint forms.
        iFormView.setVisible(Boolean.TRUE, new String[]{"processinglbl","consumenamelbl","consumetimelbl",
                "comsumedaylbl","tabap"});
        //页签
        Tab tab = (Tab)this.getControl("tabap");
        tab.activeTab("dealtab");
        this.setConsumeLabelText(sendFid);
        this.dealStyle(sendFid);

        // 刷新父列表
        ListView listView = (ListView) this.getView().getParentView();
        listView.refresh();
        // 通知父页面
        this.getView().sendFormAction(listView);
    }

    /**
     * 重新指派
     */
    private void reassignOp(String sendFid){
        //模态窗口
        FormShowParameter showParameter = new FormShowParameter();
        //重新指派界面
        showParameter.setFormId("heo_collabmangetransfer_s");
        //设置打开样式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置分配Id，参数
        showParameter.setCustomParam("selectedRowIds",sendFid);
        //列表的替换
        showParameter.setCustomParam("isListview",false);
        // Opens the transfer form modally with the assignment id, and with isListview set to
        // false.
        this.getView().showForm(showParameter);

    }

    /**
     * 设置消耗天数
     */
    private void setConsumeLabelText(String sendFid){
        //获取数据
        DynamicObject showDy = getShowData(sendFid);
        //当前状态
        int assignmentStatus = showDy.getInt("assignmentstatus");
        //控件
        Label label = (Label)this.getControl("consumetimelbl");
        //接收日期
        Date acceptDate = showDy.getDate("acceptdate");
        //计算截止的日期
        Date temp = null;

        // Only status 2 measures up to finishdate, and every other status measures up to the
        // current time; the end date is passed first and acceptdate second to
        // HeoDateOperationUtils.getOneDecimalDays.
        if (assignmentStatus == 2){
            temp = showDy.getDate("finishdate");
        }else{
            temp = new Date();
        }
        // 设置label
        if(acceptDate != null){
            double days = HeoDateOperationUtils.getOneDecimalDays(temp, acceptDate);
            // The double is appended to an empty string, so 2.5 shows as "2.5" and a whole value
            // such as 3 shows as "3.0".
            label.setText(days+"");
        }else{
            label.setText("");
        }
    }

    /**
     * 设置剩余期限
     */
    private void setLeftTimeLabel(String sendFid){
        //获取数据
        DynamicObject showDy = getShowData(sendFid);
        //截止日期
        Date deadLineDate =  showDy.getDate("dealinedate");
        //剩余期限控件
        Label label = (Label)this.getControl("lefttimelbl");
        //当前时间
        Date now = new Date();
        // 设置label
        if(deadLineDate != null){
            // Here the deadline is passed first and the current time second, the reverse of the
            // order in setConsumeLabelText; with no deadline the label is left empty.
            double days = HeoDateOperationUtils.getOneDecimalDays(deadLineDate, now);
            label.setText(days+"");
        }else{
            label.setText("");
        }
    }
}
