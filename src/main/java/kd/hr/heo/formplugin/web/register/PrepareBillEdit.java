/*
 * Drives an edit page for an enrollment bill and keeps its embedded sub-forms, card labels and
 * button visibility in step with the stored record. New data gets a default labor relation type
 * and the current user as tracking person. On binding, the way the page was opened decides which
 * read-only forms are embedded and whether the modify button shows. Probation fields are then
 * toggled and tutor data loaded, and after binding the person card labels are filled. Before any
 * operation, a probation check may raise a confirmation whose Yes answer re-runs the operation key
 * kept in the page cache.
 */
package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;
import kd.hr.heo.common.util.ProbationUtil;

public class PrepareBillEdit extends HRDataBaseEdit {

    /**
     * Written to only when the footprint form's key cannot be serialized to JSON.
     */
    private static final Log logger = LogFactory.getLog(PrepareBillEdit.class);
    /**
     * Compared with the model's gender value to choose which avatar image is shown.
     */
    private static final String MALE = "1";  //性别男
    private static final String FEMALE = "2";//性别女


    /**
     * Used both as the model key for the avatar path and as the switch case in propertyChanged.
     */
    private static final String PICFIELD = "picturefield";//头像字段
    /**
     * Serves as the confirm callback id, so confirmCallBack can tell the probation dialog apart
     * from others.
     */
    private static final String PROBATIONPERIOD = "probationperiod";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = getModel();
        IFormView view = getView();
        // Binds the dialog answer to this plugin under the PROBATIONPERIOD id, so it comes back to
        // confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(PROBATIONPERIOD, this);
        // The page cache is passed along because confirmCallBack later reads the pending operation
        // key from it under "operatekey".
        ProbationUtil.checkProbationPeriod(args, model, view, confirmCallBacks, getPageCache());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        switch (callBackId) {
            case PROBATIONPERIOD:
                // Only a Yes answer re-runs the operation; any other answer takes no further
                // action here.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    IFormView view = getView();
                    // This key is read from the same page cache handed to the probation check
                    // before the operation.
                    String operatekey = ((String) getPageCache().get("operatekey"));
                    ProbationUtil.excuteOp(view, operatekey);
                }
                break;
        }
    }

    //设置默认劳动关系类型
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String page = "hbss_laborreltype";
        HRBaseServiceHelper helper = new HRBaseServiceHelper(page);
        // Looks up a single labor relation type by a fixed number; if none exists, the field is
        // left unset.
        QFilter filter = new QFilter("number", "=", "101010_S");
        DynamicObject employeementTypeDy = helper.queryOne("id", new QFilter[]{filter});
        if (employeementTypeDy != null) {
            this.getModel().setValue("alaborreltype", employeementTypeDy.getLong("id"));
        }

        // Defaults the tracking person to the logged-in user.
        this.getModel().setValue("trackingperson", RequestContext.get().getUserId());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormView baseView = (FormView) e.getSource();
        BillShowParameter baseShowParameter = (BillShowParameter) baseView.getFormShowParameter();

        // Two open modes are handled: read-only opening from a list (source "clkListName"), and
        // card jumps (source "cardJump"), which apply whatever the status is.
        if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())
                && "clkListName".equals(baseShowParameter.getCustomParam("source"))) {

            String pkId = getPkId();
            showViewModel(pkId);
            // The collaboration detail tab is hidden when the bill is opened from a list.
            getView().setVisible(Boolean.FALSE, new String[]{"collabdetailtab"});
            setBarModifyVisable(pkId);
        } else if ("cardJump".equals(baseShowParameter.getCustomParam("source"))) {
            // For card jumps the key comes from the "selectedRowIds" custom parameter, not from
            // the model, so that parameter must be a String holding a numeric id.
            String pkId = (String) baseShowParameter.getCustomParam("selectedRowIds");
            showViewModel(pkId);


            getView().setVisible(Boolean.TRUE, new String[]{"collabdetailtab"});

            // The tab is made visible first and then activated, so the embedded form below lands
            // in a shown container.
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("collabdetailtab");

            // Embeds the collaboration detail form inside the tab and passes it the same bill key.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("collabdetailtab");
            showParameter.setFormId("heo_onbrdcollabdetail");
            showParameter.setCustomParam("selectedRowIds", pkId);
            getView().showForm(showParameter);


            setBarModifyVisable(pkId);

        }
        // Runs for every open mode, including new data.
        setRegularField();
        String pkId = this.getPkId();
        // New data has an empty or "0" key, so the parse is skipped for it.
        if (!this.isNewData()) {
            this.setTutorInfoData(Long.parseLong(pkId));
        }
    }

    private void setRegularField() {
        // A null "hasprobationperiod" value would throw here. "0" hides the three probation fields
        // and makes them optional; any other value, e.g. "1", shows them and makes them mandatory.
        String status = this.getModel().getValue("hasprobationperiod").toString();
        boolean hasproba = !HRStringUtils.equals(status, "0");
        this.getView().setVisible(hasproba, new String[]{"probationtime","perprobationtime","regulardata"});
        FieldEdit regularDataField = (FieldEdit) this.getControl("regulardata");
        regularDataField.setMustInput(hasproba);
        FieldEdit probationTimeField = (FieldEdit) this.getControl("probationtime");
        probationTimeField.setMustInput(hasproba);
        FieldEdit perprobationTimeField = (FieldEdit) this.getControl("perprobationtime");
        perprobationTimeField.setMustInput(hasproba);
    }


    private void setTutorInfoData(long pkId) {

        HRBaseServiceHelper tutorHelper = new HRBaseServiceHelper("heo_emptutor");
        // Matches tutor records whose person equals this bill's key, so the bill key is used as
        // the person id.
        QFilter personFilter = new QFilter("person", "=", pkId);
        DynamicObject tutorObject = tutorHelper.queryOne("tutor,description", new QFilter[]{personFilter});
        if (tutorObject != null) {
            this.getView().getModel().setValue("teacher", tutorObject.getLong("tutor.id"));
            this.getView().getModel().setValue("teacherdesc", tutorObject.getString("description"));
        }

        // When no tutor record is found, any teacher already in the model is kept, and the number
        // and department are derived from it.
        if (this.getModel().getValue("teacher") == null) {
            this.getModel().setValue("teacherno", "");
            this.getModel().setValue("teacherdep", "");
        } else {
            DynamicObject teacherObject = (DynamicObject) this.getModel().getValue("teacher");
            this.getModel().setValue("teacherno", teacherObject.getString("number"));
            // The department comes from the first entry of the teacher's "entryentity"; if that
            // collection is empty, "teacherdep" keeps its previous value.
            if (!teacherObject.getDynamicObjectCollection("entryentity").isEmpty()) {
                DynamicObject dptObject = teacherObject.getDynamicObjectCollection("entryentity").get(0);
                this.getModel().setValue("teacherdep", dptObject.getString("dpt.name"));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // After a successful save the page switches to read-only, redraws the card panel for the saved key
        // and refreshes so stored values are shown.
        if (afterDoOperationEventArgs.getOperateKey().equals("save")) {
            // A missing or failed result returns early and leaves the page in its current editable
            // state.
            if (afterDoOperationEventArgs.getOperationResult() == null
                    || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                return;
            }
            getView().setStatus(OperationStatus.VIEW);
            showViewModel(getPkId());
            // Runs after the switch to view status so the redrawn page shows stored values.
            getView().invokeOperation("refresh");
        } else if (afterDoOperationEventArgs.getOperateKey().equals("modify")) {
            //重新设置工作信息
            PrepareBillCommon prepareBillCommon = new PrepareBillCommon();
            // Job controls are applied again once the bill becomes editable.
            prepareBillCommon.jobController(getView());

        } else if (afterDoOperationEventArgs.getOperateKey().equals("donothing")) {
            // Reloads the bill from storage by its key, discarding unsaved edits, then redraws and
            // returns to view status; the key must be a Long for this cast.
            BillModel dataModel = (BillModel) this.getModel();
            long pkId = (Long) dataModel.getPKValue();
            dataModel.load(pkId);
            this.getView().updateView();
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //加载人员信息
        setPersonCardInfo();


        //初始化右侧分割面板的隐藏
        boolean isNewData = isNewData();
        // The right panel is shown only for bills that already have a key.
        setRightPanelVisibility(!isNewData);

        if (!isNewData) {
            setFootprintFlex();
        }


        //控件工作信息
        PrepareBillCommon prepareBillCommon = new PrepareBillCommon();
        // Runs on every bind, for new and existing bills alike.
        prepareBillCommon.jobController(getView());

        // Values written during binding, such as "nameshow" and "positionshow", mark the model
        // changed; clearing the flag keeps them from counting as user edits.
        if (getModel().getDataChanged()) {
            getModel().setDataChanged(false);
        }
    }

    /**
     * 设置流程轨迹字段
     */
    private void setFootprintFlex() {
        String personId = getPkId();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelfootprint");

        // On IOException the error is only logged and the form is still shown, without a
        // "selectedRowIds" parameter.
        try {
            formShowParameter.setCustomParam("selectedRowIds", HRJSONUtils.toString(personId));
        } catch (IOException e1) {
            logger.error(e1.getMessage());
        }

        // The footprint form is opened read-only inside "flexpanelfootprint".
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("heo_enrollsteps");
        getView().showForm(formShowParameter);

    }

    private void setPersonCardInfo() {
        // New data has no stored person, so the card is left untouched.
        if (isNewData()) {
            return;
        }

        IDataModel model = getModel();
        model.setValue("nameshow", model.getValue("name"));
        /*设置头像*/
        Image image = (Image) getView().getControl("head");
        // The stored picture path is turned into a full image URL for the header image.
        image.setUrl(HRImageUrlUtil.getImageFullUrl((String) model.getValue(PICFIELD)));

        //设置性别头像
        boolean isMale = MALE.equals(model.getValue("gender"));
        getView().setVisible(isMale, new String[]{"imagemale"});
        getView().setVisible(!isMale, new String[]{"imagefemale"});

        //获取直接上级
        setControllText("asuperior", "lblsuperior", true);

        //商务对接人
        setControllText("businessperson", "lblbusinessper", true);

        //设置导师
        setControllText("teacher", "lblteacher", true);

        //劳动关系类型
        setControllText("alaborreltype", "lbllaborreltype", true);

        //员工状态
        setControllText("alaborrelstatus", "laborrelstatus", true);

        //行政组织
        setControllText("aadminorg", "lbladmingorg", false);
        //设置公司信息
        setControllText("acompany", "lblcompany", false);

        // Position name takes precedence over job name; if both are null, "positionshow" keeps its
        // previous value.
        DynamicObject position = (DynamicObject) model.getValue("aposition");
        if (null != position) {
            model.setValue("positionshow", position.getString("name"));
        } else {
            //职位信息
            DynamicObject job = (DynamicObject) model.getValue("ajob");
            if (null != job) {
                model.setValue("positionshow", job.getString("name"));
            }
        }

    }

    /**
     * Copies the "name" of the referenced record at valueKey into the label at labelKey; the label
     * control must exist and be a Label.
     */
    private void setControllText(String valueKey, String labelKey, boolean needDefault) {
        IDataModel model = getModel();
        DynamicObject relType = (DynamicObject) model.getValue(valueKey);

        Label lbllaborreltype = (Label) this.getView().getControl(labelKey);
        if (null != relType) {
            lbllaborreltype.setText(relType.getString("name"));
        } else {
            if (needDefault) {
                lbllaborreltype.setText(ResManager.loadKDString("无", "PrepareBillEdit_0", "hr-heo-formplugin"));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case PICFIELD:
                 //设置默认头像
                String pic = (String) this.getModel().getValue("picturefield");
                // A cleared avatar is reset to the default image path. If this setValue raises the
                // event again, the value is no longer null, so no further reset happens.
                if(pic == null){
                    this.getModel().setValue("picturefield","/images/pc/emotion/default_person_82_82.png");
                }
                break;

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // String.valueOf turns a null key into the text "null", which is then returned to the
        // parent.
        String pkId = String.valueOf(getModel().getDataEntity().getPkValue());
        getView().returnDataToParent(pkId);
    }

    /**
     * 展示查看视图
     *
     * @param pkId
     */
    private void showViewModel(String pkId) {
        // Embeds the read-only display form in "cardpanel" and gives it the bill key as
        // "enrollid".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("cardpanel");
        showParameter.setFormId("heo_enrollbillshow");
        showParameter.setCustomParam("enrollid", pkId);
        getView().showForm(showParameter);
    }

    private void setRightPanelVisibility(boolean flag) {
        getView().setVisible(flag, new String[]{"rightpanelap"});
    }

    private String getPkId() {
        Object object = getModel().getDataEntity().getPkValue();
        // A null key becomes an empty string, which isNewData treats as new.
        return object == null ? "" : String.valueOf(object);
    }

    private void setBarModifyVisable(String pkId) {
        // The key is parsed as a long, so callers must pass a numeric id.
        DynamicObject dynamicObject = PrepareEnrollServiceHelper.getDataById(Long.parseLong(pkId), "enrollstatus");
        String enrollStatus = null;
        if (dynamicObject != null) {
            enrollStatus = dynamicObject.getString("enrollstatus");
        }
        // The modify button stays visible only when the stored enrollment status is "1"; a missing
        // record leaves the status null and hides it.
        if (!"1".equals(enrollStatus)) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }
    }


    private boolean isNewData() {
        String pkId = getPkId();
        // For example, both "" and "0" count as new data, while "1024" does not.
        return HRStringUtils.isEmpty(pkId) || "0".equals(pkId);
    }
}
