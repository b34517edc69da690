/*
 * Runs the education-experience card opened from the onboarding info collection page. On load it
 * either fills the card from the stored education bill or shows values from an in-use collection
 * record. Field changes switch the certification-number fields, keep the school picker and the
 * school-record text exclusive, and check the two dates. Saving is split over two events that
 * share highestDegreeFlag: beforeDoOperation computes the flag, and afterDoOperation demotes
 * another highest-degree record, resets the flag, updates the collection status and refreshes the
 * page two levels up. Closing the card marks the collection record as not in use.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryEducationData;
import kd.hr.heo.common.util.HeoDateOperationUtils;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;
import kd.hr.hpbs.business.infocollection.InfoCollEducationHelper;

/***
 * 员工入职信息登记岗位教育经历登记页面插件，实现页面加载与保存，卡片保存后刷新卡片数据
 */
public class InfoCollEducationExpUpdateEdit extends HRDataBaseEdit {
    // 入学日期、毕业日期
    private static final String STARTDATE = "admissiondate";
    private static final String ENDDATE = "gradutiondate";
    // 导航入口标识，主页面
    private static final String PAGE_NAME = "heo_infocollection";
    /**
     * Panel key passed with the collection record to setBasePamaterShow at the end of
     * beforeBindData.
     */
    private static final String FLEXPANEAP = "flexpanelap3";
    // 定义字段标识
    private static final String KEY_IS_AUTH_ENDEGREE = "isauthendegree";
    private static final String KEY_IS_AUTHEN_EDUCATION = "isautheneducation";
    private static final String KEY_DEGREE_AUTH_NUMBER = "degreeauthnumber";
    private static final String KEY_DIPLOAUTHNUMBER = "diploauthnumber";
    private static final String DIPLOMANUMBER = "diplomanumber";
    private static final String EDUCATION = "education";
    private static final String GRADUATESCHOOL = "graduateschool";
    private static final String MAJOR = "major";
    /**
     * Filled or shown only when both dates are present; cleared when either date is emptied.
     */
    private static final String KEY_SCHOOL_SYSTE = "schoolsystem";
    private static final String SCHOOLRECORD = "schoolrecord";
    private static final String SCHOOLTYPE = "schooltype";


    // 其他学校
    private final Long OTHERSCHOOLID = 127030L;

    // Highest degree flag computed before the current save.
    private int highestDegreeFlag = 2;

    /**
     * The switch sets field-specific enable and required states. The date check after it runs on
     * its own for either date key, so the two parts never depend on each other.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 根据字段标识获取字段值
        String propName = e.getProperty().getName();
        switch (propName) {
            case KEY_IS_AUTH_ENDEGREE:
                // 是否学位认证
                boolean isAuthenDegree = (boolean) this.getView().getModel().getValue(KEY_IS_AUTH_ENDEGREE);
                // 根据控件标识获取控件
                FieldEdit degreeauthnumberField = (FieldEdit) getControl(KEY_DEGREE_AUTH_NUMBER);
                if (isAuthenDegree) {
                    // 对学位认证编号字段赋必填，启用校验
                    this.getView().setEnable(Boolean.TRUE, KEY_DEGREE_AUTH_NUMBER);
                    degreeauthnumberField.setMustInput(true);
                } else {
                    // 对学位认证编号设置不可编辑，不启用校验，并设置数据为空
                    this.getView().setEnable(Boolean.FALSE, KEY_DEGREE_AUTH_NUMBER);
                    degreeauthnumberField.setMustInput(false);
                    // Clearing the number when the box is unticked keeps a stale number from being
                    // saved with certification off.
                    this.getView().getModel().setValue(KEY_DEGREE_AUTH_NUMBER, null);
                }
                break;
            case KEY_IS_AUTHEN_EDUCATION:
                // 是否学历认证
                boolean isAuthenEducation = (boolean) this.getView().getModel().getValue(KEY_IS_AUTHEN_EDUCATION);
                FieldEdit diploauthnumberField = (FieldEdit) getControl(KEY_DIPLOAUTHNUMBER);
                if (isAuthenEducation) {
                    // 对学历认证编号字段赋必填，启用校验
                    this.getView().setEnable(Boolean.TRUE, KEY_DIPLOAUTHNUMBER);
                    diploauthnumberField.setMustInput(true);
                } else {
                    // 对学历认证编号设置不可编辑，不启用校验，并设置数据为空
                    this.getView().setEnable(Boolean.FALSE, KEY_DIPLOAUTHNUMBER);
                    diploauthnumberField.setMustInput(false);
                    this.getView().getModel().setValue(KEY_DIPLOAUTHNUMBER, null);
                }
                break;
            case GRADUATESCHOOL:
                FieldEdit positionPart = (FieldEdit) this.getView().getControl(SCHOOLRECORD);
                // 选择了具体学校，则学校备案置灰。
                if (model.getValue(GRADUATESCHOOL) == null || ((DynamicObject) model.getValue(GRADUATESCHOOL)).getLong("id") == OTHERSCHOOLID) {
                    view.setEnable(Boolean.TRUE, SCHOOLRECORD);
                    // 学校标签置空
                    model.setValue(SCHOOLTYPE, null);
                    positionPart.setMustInput(true);
                } else {
                    // A concrete school clears and locks the record text and copies the school's
                    // collegecharact collection into schooltype.
                    model.setValue(SCHOOLRECORD, null);
                    view.setEnable(Boolean.FALSE, SCHOOLRECORD);
                    DynamicObject schoolDy = (DynamicObject) this.getView().getModel().getValue(GRADUATESCHOOL);
                    DynamicObjectCollection charactCollection = schoolDy.getDynamicObjectCollection("collegecharact");
                    model.setValue(SCHOOLTYPE, charactCollection);
                    positionPart.setMustInput(false);
                }
                break;
            case SCHOOLRECORD:
                if (model.getValue(SCHOOLRECORD) != null) {
                    String schoolrecord = ((OrmLocaleValue) model.getValue(SCHOOLRECORD)).getLocaleValue();
                    // 录入了学校备案则毕业学校置灰
                    if (schoolrecord != null && !"".equals(schoolrecord.trim())) {
                        // Forcing the other-school id keeps the school and the typed record
                        // consistent, and the GRADUATESCHOOL branch treats this id like an empty
                        // school, so it keeps schoolrecord enabled and does not clear it.
                        model.setValue(GRADUATESCHOOL, OTHERSCHOOLID);
                        view.setEnable(Boolean.FALSE, GRADUATESCHOOL);
                    } else {
                        view.setEnable(Boolean.TRUE, GRADUATESCHOOL);
                    }
                } else {
                    view.setEnable(Boolean.TRUE, GRADUATESCHOOL);
                }
                break;
            // No live handling; the highest-degree tick is only evaluated at save, in
            // setIshighestdegree.
            case "ishighestdegree":
                break;
        }
        // With both dates set, calcCarrerLen only validates their order. With either missing,
        // schoolsystem is emptied so it never outlives its dates.
        if (STARTDATE.equals(e.getProperty().getName()) || ENDDATE.equals(e.getProperty().getName())) {
            if (this.getModel().getValue("gradutiondate") != null && this.getModel().getValue("admissiondate") != null) {
                this.calcCarrerLen();
            } else {
                this.getModel().setValue(KEY_SCHOOL_SYSTE, null);
            }
        }
    }

    // BOS操作之前事件
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation recomputes the flag. Any other operation leaves the current
        // value, which starts at 2 and is reset to 2 after each successful save.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 执行保存操作
        if (formOperate.getOperateKey().equals("save")) {
            // Only flag 1 triggers an update. It means this record is marked highest while another
            // record of the person holds that mark, so the other one is demoted once the save
            // succeeds. Flags 0 and 2 save as is.
            highestDegreeFlag = this.setIshighestdegree();
        }
    }

    /**
     * A missing pk means a new card, so pageId falls back to 0 for the collection lookup. The same
     * person and page key is used again in beforeClosed and afterDoOperation.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Long pageId = 0L;
        if (showParameter.getPkId() != null) {
            pageId = (Long) showParameter.getPkId();
        }
        Long personId = (Long) showParameter.getCustomParam("id");

        DynamicObject obj = InfoCollEducationHelper.queryByPerson(personId, PAGE_NAME, pageId);
        // No record, or a record not in use, takes the normal bill path. If removeEducationImg
        // reports a removal, obj becomes null before it reaches setBasePamaterShow.
        if (obj == null || !obj.getBoolean("isuse")) {
            // 对卡片数据填充。
            this.setEditData();
            // 清除多单据缓存
            Boolean isRemove = InfoCollectionUtils.removeEducationImg(personId, pageId, obj);
            if (isRemove) {
                obj = null;
            }
        } else {
            // 回显数据
            IDataModel dataModel = this.getView().getModel();
            // Each value is copied only when present, so empty stored fields do not blank what the
            // model already holds.
            if (HRStringUtils.isNotEmpty(obj.getString(DIPLOMANUMBER))) {
                dataModel.setValue(DIPLOMANUMBER, obj.getString(DIPLOMANUMBER));
            }
            if (HRStringUtils.isNotEmpty(obj.getString(EDUCATION + ".id"))) {
                dataModel.setValue(EDUCATION, obj.getString(EDUCATION + ".id"));
            }
            if (obj.getString(STARTDATE) != null) {
                dataModel.setValue(STARTDATE, obj.getString(STARTDATE));
            }
            if (obj.getString(ENDDATE) != null) {
                dataModel.setValue(ENDDATE, obj.getString(ENDDATE));
            }
            if (HRStringUtils.isNotEmpty(obj.getString(MAJOR))) {
                dataModel.setValue(MAJOR, obj.getString(MAJOR));
            }
            if (HRStringUtils.isNotEmpty(obj.getString(GRADUATESCHOOL))) {
                dataModel.setValue(GRADUATESCHOOL, obj.getString(GRADUATESCHOOL));
            }
            // A stored zero counts as no school system and is not copied.
            if ((new BigDecimal(0)).compareTo(obj.getBigDecimal(KEY_SCHOOL_SYSTE)) != 0) {
                dataModel.setValue(KEY_SCHOOL_SYSTE, obj.getBigDecimal(KEY_SCHOOL_SYSTE));
            }

        }
        // 回显参数
        InfoCollectionUtils.setBasePamaterShow(this.getView(), FLEXPANEAP, "hpbs_colleducation_detail", obj);
    }

    /**
     * Setting the record's use status to false means the next beforeBindData for this person and
     * page takes the setEditData path rather than the echo path.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        Long pageId = 0L;
        if (showParameter.getPkId() != null) {
            pageId = (Long) showParameter.getPkId();
        }
        // 获取参数
        Long personId = (Long) showParameter.getCustomParam("id");
        DynamicObject currentObj = InfoCollEducationHelper.queryByPerson(personId, PAGE_NAME, pageId);
        InfoCollEducationHelper.updateUseStatus(Boolean.FALSE, currentObj);
        this.getView().hideLoading();
    }

    /**
     * The platform message is suppressed for every operation, not only save.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && opResult.isSuccess()) {
            BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
            // 获取参数
            Long personId = (Long) showParameter.getCustomParam("id");
            Long pageId = 0L;
            if (showParameter.getPkId() != null) {
                pageId = (Long) showParameter.getPkId();
            }
            // 保存为当前页面挂载单据ID
            Long pkId = (Long) this.getView().getModel().getValue("id");
            // The flag was set in beforeDoOperation for this same save; 1 means another record
            // still carries the highest mark.
            if (highestDegreeFlag == 1) {
                this.setOtherhighestdegree();
            }
            // The reset runs after flags 0 and 1 as well, so a later save never reuses a stale
            // decision.
            highestDegreeFlag = 2;

            DynamicObject currentObj = InfoCollEducationHelper.queryByPerson(personId, PAGE_NAME, pageId);
            // After a successful save the model holds the bill id, including for a new card, so
            // pkId links the collection record to the saved bill.
            InfoCollEducationHelper.updateStatus(currentObj, pkId);
            // 对主页进行刷新
            getView().getParentView().getParentView().updateView();
            getView().sendFormAction(getView().getParentView().getParentView());
        }
    }

    // 对卡片页面进行数据填充
    private void setEditData() {
        // Both certification numbers are disabled first. For an existing bill they are then
        // re-enabled and made required to match the stored flags. A new card, with no pk, only
        // gets the person id.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = null;
        if (showParameter.getPkId() != null) {
            carrerId = showParameter.getPkId().toString();
        }
        String enrollId = showParameter.getCustomParam("id").toString();
        // 置灰学位编号、学历编号
        this.getView().setEnable(false, KEY_DIPLOAUTHNUMBER);
        this.getView().setEnable(false, KEY_DEGREE_AUTH_NUMBER);
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        if (carrerId != null) {
            // The model is fetched as BillModel so load(pk) can pull the stored bill into the
            // card.
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            // 查询数据
            DynamicObject education = QueryEducationData.getDataById(Long.parseLong(carrerId));
            // 学历认证
            boolean isAuthenEducation = education.getBoolean("isautheneducation");
            FieldEdit diploauthnumberField = (FieldEdit) this.getControl(KEY_DIPLOAUTHNUMBER);
            this.getView().setEnable(isAuthenEducation, KEY_DIPLOAUTHNUMBER);
            diploauthnumberField.setMustInput(isAuthenEducation);

            boolean isAuthenDegree = education.getBoolean("isauthendegree");
            FieldEdit degreeauthnumberField = (FieldEdit) this.getControl(KEY_DEGREE_AUTH_NUMBER);
            this.getView().setEnable(isAuthenDegree, KEY_DEGREE_AUTH_NUMBER);
            degreeauthnumberField.setMustInput(isAuthenDegree);

            model.load(Long.valueOf(carrerId));
            // The date check runs only when the loaded bill has no school system. A stored value
            // means the dates were already accepted.
            if (this.getModel().getValue("gradutiondate") != null && this.getModel().getValue("admissiondate") != null && this.getModel().getValue(KEY_SCHOOL_SYSTE) == null) {
                this.calcCarrerLen();
            }
        }
    }


    // 设置是否最高学历
    private Integer setIshighestdegree() {
        // Result codes: 1 when the card is ticked highest and the person's current highest record
        // has another id; 0 when it is unticked and no highest record exists, or the highest
        // record is this one; 2 otherwise. Example: highest record 501 and card 502 ticked gives
        // 1; card 502 unticked gives 2, since 501 differs; card 501 unticked gives 0.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        int flag = 2;
        Long carrerId = (Long) showParameter.getPkId();
        Long pkId = 0L;
        // A new card has no pk. It uses the enrollid custom parameter when present, else 0, which
        // then only serves as the id compared against the highest record.
        if (carrerId == null) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (null != map.get("enrollid")) {
                pkId = Long.valueOf(String.valueOf(map.get("enrollid")));
            }
        } else {
            pkId = carrerId;
        }
        // getOnbrdId prefers the custom parameter id, so the record lookup by pkId happens only
        // when that parameter is absent.
        String enrollId = this.getOnbrdId(pkId);
        boolean isHighestdegree = (boolean) this.getView().getModel().getValue("ishighestdegree");
        if (enrollId != null) {
            Long personId = Long.valueOf(enrollId);
            // 查询当前员工的最高学历信息
            DynamicObject highEduInfo = QueryEducationData.queryPersonHighestEduInfo(personId);
            if (isHighestdegree) {
                // 当前为最高学历
                if (highEduInfo != null) {
                    Long id = highEduInfo.getLong("id");
                    // 原高学历id与当前学历id不同，保存学历,则更新原有的学历为非最高学历
                    if (!HRStringUtils.equals(id.toString(), pkId.toString())) {
                        flag = 1;
                    }
                }
            } else {
                // 当前不是最高学历
                // 没有最高学历学历，则直接保存
                if (highEduInfo == null) {
                    flag = 0;
                } else {
                    if (highEduInfo.getLong("id") == pkId) {
                        // 当前单据
                        flag = 0;
                    }
                }
            }
        }
        return flag;
    }

    // 设置非更新其他人为最高学历
    private void setOtherhighestdegree() {
        // On a new card the id is taken from the model, which holds the new id once the save has
        // succeeded. The person comes from the custom parameter id. An existing card resolves the
        // person through getOnbrdId.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = showParameter.getPkId() == null ? null : showParameter.getPkId().toString();
        String enrollId = null;
        if (StringUtils.isEmpty(carrerId)) {
            enrollId = showParameter.getCustomParam("id").toString();
            carrerId = String.valueOf(this.getModel().getValue("id"));
        } else {
            enrollId = this.getOnbrdId(Long.valueOf(carrerId));
        }

        if (enrollId != null) {
            Long personId = Long.valueOf(enrollId);
            // 更新原有的学历信息
            QueryEducationData.updateIsHighdegree(personId, Long.valueOf(carrerId));
        }
    }

    // 对毕业日期与入学日期进行校验
    private void calcCarrerLen() {
        // Callers only invoke this with both dates non-null. Equal dates skip the calculation.
        Date endDate = (Date) this.getView().getModel().getValue("gradutiondate");
        Date startDate = (Date) this.getView().getModel().getValue("admissiondate");
        // 不为同一天
        if (endDate.compareTo(startDate) != 0) {
            // 其次才是计算
            List<Object> tenureTimes = HeoDateOperationUtils.calcTimeWithCheckBoxForEdu(endDate, startDate);
            // Only the first element of the result is read. A negative value means the graduation
            // date precedes admission. The method only warns and never writes schoolsystem.
            BigDecimal tenureTime = (BigDecimal) tenureTimes.get(0);
            if (tenureTime.compareTo(BigDecimal.ZERO) < 0) {
                // 毕业時間早于入学日期的提示
                this.getView().showErrorNotification(ResManager.loadKDString("入学日期不可晚于毕业日期，请重新选择", "InfoCollEducationExpUpdateEdit_0", "hr-heo-formplugin", new Object[0]));
            }
        }
    }

    // 获取入职ID
    private String getOnbrdId(Long pkId) {
        // Both branches assign, so the empty default is never returned. Without the id parameter,
        // the person is read from the stored bill pkId.
        String onbrdId = "";
        if ( this.getView().getFormShowParameter().getCustomParam("id")==null ){
            onbrdId = String.valueOf(QueryEducationData.getDataById(pkId).getLong("person"));
        } else {
            onbrdId = this.getView().getFormShowParameter().getCustomParam("id").toString();
        }

        return onbrdId;
    }

    // 数据加载完成后，国内外校的选择初始化
    @Override
    public void afterBindData(EventObject e) {
        // Re-applies the school rules to bound data without going through propertyChanged. A
        // concrete school copies its characteristics and locks the record. The other-school id
        // with a record makes the record required and locks the school. An empty school changes
        // nothing.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (model.getValue(GRADUATESCHOOL) != null) {
            if (((DynamicObject) model.getValue(GRADUATESCHOOL)).getLong("id") != OTHERSCHOOLID) {
                model.setValue(SCHOOLTYPE, ((DynamicObject) model.getValue(GRADUATESCHOOL)).getDynamicObjectCollection("collegecharact"));
                view.setEnable(Boolean.FALSE, SCHOOLRECORD);
            } else if (model.getValue(SCHOOLRECORD) != null) {
                FieldEdit positionPart = (FieldEdit) this.getView().getControl(SCHOOLRECORD);
                positionPart.setMustInput(true);
                view.setEnable(Boolean.FALSE, GRADUATESCHOOL);
            }
        }
    }
}
