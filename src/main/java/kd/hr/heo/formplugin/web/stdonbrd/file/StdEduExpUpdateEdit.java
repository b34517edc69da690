/*
 * Edit form logic for one education record. The two authentication checkboxes each enable or
 * disable their number field. The graduate-school picker and the typed school-record field lock
 * each other depending on OTHERSCHOOLID. The person's highest-degree flag is kept in step across
 * records. On save, beforeDoOperation computes a flag through setIshighestdegree and keeps it in
 * highestDegreeFlag. afterDoOperation then reads it to unmark the person's other highest degrees,
 * but only after a successful save, and resets it to 2 after every operation.
 */
package kd.hr.heo.formplugin.web.stdonbrd.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryEducationData;

public class StdEduExpUpdateEdit extends HRDataBaseEdit {

    private static final String ISAUTHENDEGREE = "isauthendegree";
    private static final String DEGREEAUTHNUMBER = "degreeauthnumber";
    private static final String ISAUTHENEDUCATION = "isautheneducation";
    private static final String DIPLOAUTHNUMBER = "diploauthnumber";
    private static final String ISHIGHESTDEGREE = "ishighestdegree";
    private static final String PERSON = "person";
    private static final String GRADUATESCHOOL="graduateschool";
    private static final String SCHOOLRECORD="schoolrecord";
    private static final String SCHOOLTYPE="schooltype";
    /**
     * School id the code treats as needing a typed school record. Any other chosen school disables
     * schoolrecord and supplies schooltype.
     */
    private final Long OTHERSCHOOLID=127030L;

    // Highest degree flag computed before the current save.
    private int highestDegreeFlag = 2;

    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        // The "enrollid" custom parameter is cast to String; when present it fills person. Both
        // authentication pairs are then set to match their checkbox values before display.
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        isAuthChange(ISAUTHENDEGREE,DEGREEAUTHNUMBER);
        isAuthChange(ISAUTHENEDUCATION,DIPLOAUTHNUMBER);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        switch (e.getProperty().getName()) {
            case ISAUTHENDEGREE:
                isAuthChange(ISAUTHENDEGREE,DEGREEAUTHNUMBER);
                break;
            case ISAUTHENEDUCATION:
                isAuthChange(ISAUTHENEDUCATION,DIPLOAUTHNUMBER);
                break;
            case ISHIGHESTDEGREE:
                this.changeHighDegree();
                break;
            case GRADUATESCHOOL: {
                FieldEdit positionPart = (FieldEdit) this.getView().getControl(SCHOOLRECORD);
                // A chosen school other than OTHERSCHOOLID clears and disables schoolrecord,
                // copies the school's "collegecharact" collection into schooltype, and makes
                // schoolrecord optional. An empty choice or OTHERSCHOOLID re-enables schoolrecord,
                // clears schooltype and makes it required.
                if (model.getValue(GRADUATESCHOOL) != null&&((DynamicObject) model.getValue(GRADUATESCHOOL)).getLong("id")!=OTHERSCHOOLID) {
                    model.setValue(SCHOOLRECORD,null);
                    view.setEnable(Boolean.FALSE, new String[]{SCHOOLRECORD});
                    DynamicObject schoolDy=(DynamicObject) this.getView().getModel().getValue(GRADUATESCHOOL);
                    DynamicObjectCollection charactCollection=schoolDy.getDynamicObjectCollection("collegecharact");
                    model.setValue("schooltype",charactCollection);
                    positionPart.setMustInput(false);
                }
                else {
                    view.setEnable(Boolean.TRUE, new String[]{SCHOOLRECORD});
                    model.setValue(SCHOOLTYPE,null);
                    positionPart.setMustInput(true);
                }
            }
                break;
            case SCHOOLRECORD: {
                // A non-blank typed school record sets the school to OTHERSCHOOLID and locks it. A
                // blank one (for example only spaces, after trim) unlocks the school.
                if (model.getValue(SCHOOLRECORD) != null) {
                    String schoolrecord=((OrmLocaleValue) model.getValue(SCHOOLRECORD)).getLocaleValue();
                    if (schoolrecord == null || "".equals(schoolrecord.trim())) {
                        view.setEnable(Boolean.TRUE, new String[]{GRADUATESCHOOL});
                    } else {
                        model.setValue(GRADUATESCHOOL,OTHERSCHOOLID);
                        view.setEnable(Boolean.FALSE, new String[]{GRADUATESCHOOL});
                    }
                } else {
                    view.setEnable(Boolean.TRUE, new String[]{"school"});
                }
            }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource(); // 动作对象
        // Only the "save" operation is checked; other operations pass through untouched.
        if (formOperate.getOperateKey().equals("save")) {
            // Flag 1 saves and, once the save succeeds, unmarks the person's other highest
            // degrees; 0 cancels and records the status on the parent's show parameter; 2 saves
            // unchanged.
            int flag = this.setIshighestdegree();
            highestDegreeFlag = flag;
            if (flag == 0) {
                args.setCancel(true);
                this.getView().getParentView().getFormShowParameter().setCustomParam("eduStatus", flag);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The other records are unmarked only after a confirmed successful save with flag 1.
        // Resetting to 2 every time keeps a stale flag from acting on a later operation.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess() && highestDegreeFlag == 1) {
            this.setOtherhighestdegree();
        }
        highestDegreeFlag = 2;
    }

    /**
     *
     * @return 0-标识不保存且不关闭页面，1-保存且将其他设置为非最高学历，2-直接保存不影响其他最高学历
     */
    private Integer setIshighestdegree() {

        // Worked cases, given the person's current highest record H. Checked, with H another
        // record or this one new: 1. Checked, with no H or H being this record: 2. Unchecked with
        // no H: 0, since the person must keep a highest degree. Unchecked with H being this
        // record: 0, since that would leave none. Unchecked with H another record: 2.
        int flag = 2;
        // 教育经历id
        Long pkId = (Long) this.getModel().getValue("id");
        // 员工id
        Long personId = (Long) this.getModel().getValue("person");
        // 是否最高学历
        Boolean isHighestdegree = (Boolean) this.getView().getModel().getValue(ISHIGHESTDEGREE);
        // 根据员工id查询最高学历
        DynamicObject highEduInfo = QueryEducationData.queryPersonHighestEduInfo(personId);
        if (isHighestdegree) {
            if (highEduInfo != null) {
                Long id = highEduInfo.getLong("id");
                if (pkId == null) {
                    flag = 1;
                } else if (pkId != null) {
                    if (!pkId.equals(id)) {
                        flag = 1;
                    }
                }
            }
        } else {
            if (highEduInfo == null) {
                flag = 0;
            } else {
                if (pkId != null) {
                    // getLong returns a primitive long, so pkId is unboxed and the ids compare by
                    // value.
                    if (highEduInfo.getLong("id") == pkId) {
                        flag = 0;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * A true checkbox enables the number field and makes it required. A false one disables it,
     * makes it optional and clears it. For example, unchecking "isauthendegree" empties
     * "degreeauthnumber".
     */
    private void isAuthChange(String isAuth,String number) {

        boolean isAuthenEducation = (boolean) this.getView().getModel().getValue(isAuth);
        FieldEdit diploauthnumberField = (FieldEdit) this.getControl(number);
        if (isAuthenEducation) {
            this.getView().setEnable(Boolean.TRUE, new String[]{number});
            diploauthnumberField.setMustInput(isAuthenEducation);
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{number});
            diploauthnumberField.setMustInput(isAuthenEducation);
            this.getView().getModel().setValue(number, null);
        }
    }

    /**
     * 勾选最高学历时，提示已有的最高学历将在保存后被变更
     */
    private void changeHighDegree() {

        // The check runs only when the box becomes checked; unchecking is judged at save time by
        // setIshighestdegree.
        Boolean isHighestdegree = (Boolean) this.getView().getModel().getValue(ISHIGHESTDEGREE);
        if (!isHighestdegree) {
            return;
        }
        Long carrerId = (Long) this.getModel().getValue("id");
        Long personId = (Long) this.getModel().getValue("person");
        DynamicObject highEduInfo = QueryEducationData.queryPersonHighestEduInfo(personId);
        if (highEduInfo != null) {
            Long id = highEduInfo.getLong("id");
            // A new record (id 0, or none) never matches the existing one.
            if (!id.equals(carrerId)) {
                String highEduName = highEduInfo.getString("education.name");
                // The form sits inside the parent's container, so the tip is raised on the parent
                // view and pushed with sendFormAction.
                this.getView().getParentView()
                    .showTipNotification(highEduName + ResManager.loadKDString("已是最高学历,保存后此学历将变更为最高学历", "StdEduExpUpdateEdit_0", "hr-heo-formplugin", new Object[0]));
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * 保存时，将其他子表为最高学历的设置为非最高学历
     */
    private void setOtherhighestdegree() {

        // Called only from afterDoOperation after a successful save, with this record's id and
        // person passed to updateIsHighdegree.
        Long carrerId = (Long) this.getModel().getValue("id");
        // 员工id
        Long personId = (Long) this.getModel().getValue("person");
        // 更新最高学历
        QueryEducationData.updateIsHighdegree(personId, carrerId);
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // On load this repeats the propertyChanged rules. A saved school other than OTHERSCHOOLID
        // refills schooltype and locks schoolrecord. OTHERSCHOOLID with a filled school record
        // makes that field required and locks the school.
        if(model.getValue(GRADUATESCHOOL)!=null){
            if (((DynamicObject) model.getValue(GRADUATESCHOOL)).getLong("id")!=OTHERSCHOOLID) {
                model.setValue(SCHOOLTYPE,((DynamicObject) model.getValue(GRADUATESCHOOL)).getDynamicObjectCollection("collegecharact"));
                view.setEnable(Boolean.FALSE, new String[]{SCHOOLRECORD});
            }else {
                if(model.getValue(SCHOOLRECORD)!=null){
                    FieldEdit positionPart = (FieldEdit) this.getView().getControl(SCHOOLRECORD);
                    positionPart.setMustInput(true);
                    view.setEnable(Boolean.FALSE, new String[]{GRADUATESCHOOL});
                }
            }
        }
    }
}
