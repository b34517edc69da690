/*
 * Handles the edit form for one education record, which opens either with "id" (editing an
 * existing record) or with "enrollid" (adding a new one for that person). Field events keep
 * dependent fields consistent. Each authentication checkbox enables its certificate number and
 * makes it required, and a listed school brings in its school types and locks the free-text school
 * name. The fixed other-school id does the reverse, keeping the name editable and required. The
 * highest-degree rule spans one save: beforeDoOperation computes a flag from the person's current
 * highest record, keeps it in highestDegreeFlag and may cancel the save. afterDoOperation then
 * clears the flag on the person's other records only after a successful save with flag 1, and
 * resets the field to 2.
 */
package kd.hr.heo.formplugin.web.file;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryEducationData;

public class EducationExpUpdateEdit extends HRDataBaseEdit {
    //“其他学校”的固定ID
    private final Long OTHERSCHOOLID = 127030L;

    // Highest degree flag computed before the current save.
    private int highestDegreeFlag = 2;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (e.getProperty().getName()) {
            // Checking the box enables the degree certificate number and makes it required.
            // Unchecking also clears the stored number, so a disabled value is not kept in the
            // model.
            case "isauthendegree":
                boolean isAuthenDegree = (Boolean) this.getView().getModel().getValue("isauthendegree");
                FieldEdit degreeauthnumberField = (FieldEdit) getControl("degreeauthnumber");
                if (isAuthenDegree) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"degreeauthnumber"});
                    degreeauthnumberField.setMustInput(true);
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"degreeauthnumber"});
                    degreeauthnumberField.setMustInput(false);
                    this.getView().getModel().setValue("degreeauthnumber", null);
                }
                break;
            case "isautheneducation":
                // Same rule as the degree case, applied to the diploma certificate number.
                boolean isAuthenEducation = (Boolean) this.getView().getModel().getValue("isautheneducation");
                FieldEdit diploauthnumberField = (FieldEdit) getControl("diploauthnumber");
                if (isAuthenEducation) {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"diploauthnumber"});
                    diploauthnumberField.setMustInput(true);
                } else {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"diploauthnumber"});
                    diploauthnumberField.setMustInput(false);
                    this.getView().getModel().setValue("diploauthnumber", null);
                }
                break;
            case "ishighestdegree":
                // 如果最高学历变更，需要弹出提示，学历是变更后的最高学历
                changeHighDegree();
                break;
            case "graduateschool":
                // 选了“其他学校”以外的院校时，带出院校类别并锁定schoolrecord；否则清空院校类别，schoolrecord可填且必填
                FieldEdit positionPart = (FieldEdit) getView().getControl("schoolrecord");
                if (model.getValue("graduateschool") != null) {
                    // Example: id 127030 keeps schoolrecord editable and required with no school
                    // type. Any other id clears and locks schoolrecord and copies that school's
                    // "collegecharact" collection into "schooltype". With no school chosen, the
                    // outcome is the same as for the other-school id.
                    long schoolID = ((DynamicObject) model.getValue("graduateschool")).getLong("id");
                    if (schoolID != OTHERSCHOOLID) {
                        model.setValue("schoolrecord", null);
                        view.setEnable(false, "schoolrecord");
                        DynamicObject schoolDy = (DynamicObject) this.getView().getModel().getValue("graduateschool");
                        //获取高校属性
                        DynamicObjectCollection charactCollection = schoolDy.getDynamicObjectCollection("collegecharact");
                        //设置高校属性
                        model.setValue("schooltype", charactCollection);
                        positionPart.setMustInput(false);
                    } else {
                        view.setEnable(true, "schoolrecord");
                        model.setValue("schooltype", null);
                        positionPart.setMustInput(true);
                    }
                } else {
                    view.setEnable(true, "schoolrecord");
                    model.setValue("schooltype", null);
                    positionPart.setMustInput(true);
                }
                break;
            case "schoolrecord":
                // 填写了schoolrecord时，毕业院校固定为“其他学校”且不可编辑
                String schoolrecord;
                if (model.getValue("schoolrecord") != null) {
                    schoolrecord = ((OrmLocaleValue) model.getValue("schoolrecord")).getLocaleValue();
                    // Whitespace-only text counts as empty: "  " trims to "" and leaves
                    // graduateschool editable and unchanged. Real text sets the school to the
                    // other-school id and locks it.
                    if (schoolrecord != null && !"".equals(schoolrecord.trim())) {
                        model.setValue("graduateschool", OTHERSCHOOLID);
                        view.setEnable(false, "graduateschool");
                    } else {
                        view.setEnable(true, "graduateschool");
                    }
                } else {
                    view.setEnable(true, "graduateschool");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate.getOperateKey().equals("save")) {
            // 1 = clear the flag on the person's other records once the save succeeds; 0 = cancel
            // the save; 2 = save as is.
            int flag = setIshighestdegree();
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
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess() && highestDegreeFlag == 1) {
            // 设置其他该人员下的数据isHighestdegree字段为false
            setOtherhighestdegree();
        }
        highestDegreeFlag = 2;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = (String) showParameter.getCustomParam("enrollid");
        this.getView().setEnable(Boolean.FALSE, new String[]{"diploauthnumber"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"degreeauthnumber"});
        if (enrollId != null) {
            this.getModel().setValue("person", enrollId);
        }
        if (carrerId != null) {
            BillModel model = (BillModel) this.getView().getService(IDataModel.class);
            DynamicObject education = QueryEducationData.getDataById(Long.parseLong(carrerId));
            boolean isAuthenDegree = education.getBoolean("isauthendegree");
            boolean isAuthenEducation = education.getBoolean("isautheneducation");
            FieldEdit diploauthnumberField = (FieldEdit) getControl("diploauthnumber");
            if (isAuthenEducation) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"diploauthnumber"});
                diploauthnumberField.setMustInput(true);
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"diploauthnumber"});
                diploauthnumberField.setMustInput(false);
            }
            FieldEdit degreeauthnumberField = (FieldEdit) getControl("degreeauthnumber");
            if (isAuthenDegree) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"degreeauthnumber"});
                degreeauthnumberField.setMustInput(true);
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"degreeauthnumber"});
                degreeauthnumberField.setMustInput(false);
            }
            model.load(Long.valueOf(carrerId));
        }
    }

    /**
     * 如果是最高学历需要弹出提示，学历是变更后的最高学历
     */
    private void changeHighDegree() {
        // 判断当前修改学历是否是最高学历
        Boolean isHighestdegree = (Boolean) this.getView().getModel().getValue("ishighestdegree");
        // Only switching the box on shows a tip. Switching it off is checked at save time in
        // setIshighestdegree instead.
        if (!isHighestdegree) return;

        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = (String) showParameter.getCustomParam("id");

        // pkId is the record id when editing, otherwise the "enrollid" value, otherwise 0.
        // Whenever "enrollid" is present, getOnbrdId returns it directly, so a new record's pkId
        // is never looked up as a record id.
        Long pkId = 0L;
        // 如果是新增时逻辑会走到这儿，所以先判断下id是否为空
        if (StringUtils.isEmpty(carrerId)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (null != map.get("enrollid")) {
                pkId = Long.parseLong(String.valueOf(map.get("enrollid")));
            }
        } else {
            pkId = Long.parseLong(carrerId);
        }

        // 查询该人员的其他教育经历中最高学历信息
        String enrollId = getOnbrdId(pkId);
        Long personId = Long.parseLong(enrollId);
        DynamicObject highEduInfo = QueryEducationData.queryPersonHighestEduInfo(personId);
        if (highEduInfo != null) {
            Long id = highEduInfo.getLong("id");
            // 其他教育经历有最高学历记录且id与当前修改记录id不相等时需要弹出提示信息
            if (!HRStringUtils.equals(carrerId, String.valueOf(id))) {
                String highEduName = highEduInfo.getString("education.name");
                // 在父页面显示提示
                this.getView().getParentView().showTipNotification(highEduName + ResManager.loadKDString("已是最高学历,保存后此学历将变更为最高学历", "EducationExpUpdateEdit_0", "hr-heo-formplugin", new Object[0]));
                // The tip was raised on the parent view, so sendFormAction pushes the parent's
                // pending action into this response.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * Returns the save decision by checking the "ishighestdegree" box against the person's current
     * highest record. With the box ticked: another record is highest gives 1, and this record is
     * highest or none exists gives 2. With the box unticked: no highest record gives 0, this
     * record is highest gives 0, and another is highest gives 2. Example: editing record 55,
     * unticked, while 55 is the person's highest record gives 0 and the save is cancelled.
     */
    private Integer setIshighestdegree() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        int flag = 2;
        String carrerId = (String) showParameter.getCustomParam("id");
        Long pkId = 0L;
        // 如果是新增时逻辑会走到这儿，所以先判断下id是否为空
        if (StringUtils.isEmpty(carrerId)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            if (null != map.get("enrollid")) {
                pkId = Long.parseLong(String.valueOf(map.get("enrollid")));
            }
        } else {
            pkId = Long.parseLong(carrerId);
        }
        // The person id comes from "enrollid" when given, otherwise from the stored record pkId.
        // The unboxing of isHighestdegree below assumes the box holds a value.
        String enrollId = getOnbrdId(pkId);
        Boolean isHighestdegree = (Boolean) this.getView().getModel().getValue("ishighestdegree");
        if (enrollId != null) {
            Long personId = Long.parseLong(enrollId);
            DynamicObject highEduInfo = QueryEducationData.queryPersonHighestEduInfo(personId);
            if (isHighestdegree) {
                if (highEduInfo != null) {
                    Long id = highEduInfo.getLong("id");
                    if (pkId != null) {
                        if (HRStringUtils.equals(id.toString(), pkId.toString())) {
                            //直接保存，数据不改变
                        } else {
                            //其他记录已是最高学历，需取消其最高学历
                            flag = 1;
                        }
                    } else {
                        //其他记录已是最高学历，需取消其最高学历
                        flag = 1;
                    }
                } else {
                    //直接保存教育经历，不提示
                }
            } else {
                if (highEduInfo == null) {
                    flag = 0;
                } else {
                    if (pkId != null) {
                        // pkId is unboxed here, so ids are compared by value and not by reference.
                        if (highEduInfo.getLong("id") != pkId) {
                            //直接保存
                        } else {
                            //当前记录原为最高学历，取消保存
                            flag = 0;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Finds the person and the just-saved record and passes both to updateIsHighdegree. For a new
     * record, the id is read from the model after the successful save, which is the newly saved
     * record's id.
     */
    private void setOtherhighestdegree() {
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        String carrerId = (String) showParameter.getCustomParam("id");
        String enrollId = null;
        // 如果是新增时逻辑会走到这儿，所以先判断下id是否为空
        if (StringUtils.isEmpty(carrerId)) {
            enrollId = (String) showParameter.getCustomParam("enrollid");
            carrerId = this.getModel().getValue("id") + "";
        } else {
            // 根据id查询到数据库中对应的数据
            enrollId = getOnbrdId(Long.parseLong(carrerId));
        }
        if (enrollId != null) {
            // 更新其它的isHighestdegree字段为false
            Long personId = Long.parseLong(enrollId);
            QueryEducationData.updateIsHighdegree(personId, Long.parseLong(carrerId));
        }
    }

    /**
     * 查询人员id
     */
    private String getOnbrdId(Long pkId) {
        // A non-null "enrollid" custom parameter is returned as is. Otherwise pkId is treated as
        // an education record id and that record's "person" value is returned as text. The initial
        // empty string is replaced in both branches.
        String onbrdId = "";
        if (this.getView().getFormShowParameter().getCustomParam("enrollid") == null) {
            onbrdId = QueryEducationData.getDataById(pkId)
                    .getLong("person") + "";
        } else {
            onbrdId = (String) this.getView().getFormShowParameter().getCustomParam("enrollid");
        }
        return onbrdId;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Repeats the school rules of propertyChanged on the data just bound, so a loaded record
        // shows the same enabled and required state as one edited by hand.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (model.getValue("graduateschool") != null) {
            // A listed school copies its types and locks schoolrecord. The other-school id with
            // text already in schoolrecord makes it required and locks graduateschool, matching
            // what the "schoolrecord" event does.
            if (((DynamicObject) model.getValue("graduateschool")).getLong("id") != OTHERSCHOOLID) {
                //获取该高校对应的学校类型
                model.setValue("schooltype", ((DynamicObject) model.getValue("graduateschool")).getDynamicObjectCollection("collegecharact"));
                //变为灰色
                view.setEnable(false, "schoolrecord");
            } else {
                if (model.getValue("schoolrecord") != null) {
                    FieldEdit positionPart = (FieldEdit) getView().getControl("schoolrecord");
                    positionPart.setMustInput(true);
                    view.setEnable(false, "graduateschool");
                }
            }
        }
    }

}
