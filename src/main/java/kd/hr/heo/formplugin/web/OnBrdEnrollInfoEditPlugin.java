/*
 * Drives the enrollment-info page of an onboarding bill. After load it marks the probation fields
 * as required. When the listeners are registered it attaches itself to six selection (F7) fields,
 * and beforeF7Select filters each of them by property name. After binding it sets which job fields
 * can be edited, fills in a missing regular date and sets up probation visibility and locking.
 * Each field edit goes to the shared PropChangedCommonPlugin helper, which also builds the job
 * level and grade filters. A successful save only has its message replaced.
 */
package kd.hr.heo.formplugin.web;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.other.dataservice.JobScmServiceHelper;
import kd.hr.heo.formplugin.web.stdonbrd.PropChangedCommonPlugin;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

/**
 * @Description:入职申请单 - 上传入职资料表单插件
 */
public class OnBrdEnrollInfoEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
	//岗位字段标识
	private static final String KEY_JOB = "ajob";
	//转正日期字段标识
	private static final String REGULARDATA = "regulardata";
	//是否设置试用期字段标识
	private static final String HASPROBATIONPERIOD = "hasprobationperiod";
	//试用期时间字段标识 天数
	private static final String PROBATIONTIME = "probationtime";
	//试用期时间字段标识 单位
	private static final String PERPROBATIONTIME = "perprobationtime";
	//入职日期字段标识
	private static final String EFFECTDATE = "effectdate";
	//劳动关系状态字段标识
	private static final String LABORRELSTATUS = "alaborrelstatus";
	//雇佣类型标识
	private static final String KEY_EMPLOYEEMENTTYPE = "alaborreltype";
	//劳动关系状态
	private static final String KEY_LABORRELSTATUS = "alaborrelstatus";
	//雇佣类型-正式全职
	private static final String REGEMP_NUMBER = "101010_S";
	//劳动关系状态 正式
	private static final String LABORRELSTATUS_NUMBER_REG = "10102020_S";
	//劳动关系状态 试用
	private static final String LABORRELSTATUS_NUMBER_USE = "10102010_S";
	
    /**
     * One helper instance per plugin; every helper call receives the current view, so the helper
     * works on this form's model through it.
     */
    private PropChangedCommonPlugin propChangedCommon = new PropChangedCommonPlugin();

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// The casts assume these control types. The regular date, probation length and unit become
		// required here even though afterBindData may later hide them when hasprobationperiod is
		// "0".
		DateEdit dateEdit = (DateEdit)this.getView().getControl(REGULARDATA);
		dateEdit.setMustInput(true);
		DecimalEdit decimalEdit = (DecimalEdit) this.getView().getControl(PROBATIONTIME);
		decimalEdit.setMustInput(true);
		ComboEdit perComboEdit = (ComboEdit) this.getView().getControl(PERPROBATIONTIME);
		perComboEdit.setMustInput(true);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnsave" });
		// Only the selection fields registered here reach beforeF7Select, whose switch keys on the
		// same property names.
		BasedataEdit jobF7=this.getView().getControl(KEY_JOB);
		jobF7.addBeforeF7SelectListener(this);
		BasedataEdit jobLevel=(BasedataEdit)this.getView().getControl("ajoblevel");
		jobLevel.addBeforeF7SelectListener(this);
		BasedataEdit jobGrade = (BasedataEdit)this.getView().getControl("ajobgrade");
        jobGrade.addBeforeF7SelectListener(this);
		//注册劳动关系状态监听事件
        BasedataEdit laborStatusF7=this.getView().getControl(KEY_LABORRELSTATUS);
        laborStatusF7.addBeforeF7SelectListener(this);
        //注册雇佣类型监听事件
        BasedataEdit employeementTypeF7=this.getView().getControl(KEY_EMPLOYEEMENTTYPE);
        employeementTypeF7.addBeforeF7SelectListener(this);
		BasedataEdit ajobScmOrgF7 = this.getView().getControl("ajobscmorg");
		ajobScmOrgF7.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		//操作结果
		OperationResult operationResult=e.getOperationResult();
		// A successful save has its message replaced with the localized save-success text.
		if (operationResult != null && operationResult.isSuccess() && "save".equals(e.getOperateKey())) {
			operationResult.setMessage(ResManager.loadKDString("保存成功","OnBrdEnrollInfoEditPlugin_0", "hr-heo-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs before the other defaults, so job, level and grade are already cleared or locked
		// when the rest of the binding runs.
		jobController();
		//设置转正日期
		if(this.getModel().getValue(REGULARDATA)==null){
			changeRegularDate();
		}
		//是否设置试用期
		if("0".equals(this.getModel().getValue(HASPROBATIONPERIOD))){
			this.getView().setVisible(Boolean.FALSE,PROBATIONTIME);
			this.getView().setVisible(Boolean.FALSE,PERPROBATIONTIME);
			this.getView().setVisible(Boolean.FALSE,REGULARDATA);
		}
		DynamicObject laborrelStatus = (DynamicObject) this.getModel().getValue(KEY_LABORRELSTATUS);
		// A labor status whose number is "1020" forces the probation flag to "1" and disables it
		// through lockProbationPeriod(false).
		if (laborrelStatus != null && HRStringUtils.equals("1020", laborrelStatus.getString("number"))) {
			lockProbationPeriod(false);
		}
		this.propChangedCommon.setFieldEnable(this.getView());
		this.getView().setVisible(false,"btnsave");
		// The employee number can be edited only while it is empty; once it has a value it is
		// read-only.
		Object empnumber = this.getView().getModel().getValue("empnumber");
		this.getView().setEnable(HRObjectUtils.isEmpty(empnumber),"empnumber");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IFormView view = this.getView();
		ChangeData[] changeDatas = e.getChangeSet();
		// The cases repeat the field keys as literals; a renamed key must change both here and in
		// the constants.
		switch (e.getProperty().getName()) {
			case "hasprobationperiod":
				this.propChangedCommon.changeHasProbation(view);
				break;
			case "aadminorg":
				this.propChangedCommon.changeAdminorg(view, changeDatas);
				this.propChangedCommon.changeWorkPlace(view);
				break;
			case "alaborrelstatus":
				this.propChangedCommon.changeLaborStatus(view);
				break;
			case "ajobscm":
				this.propChangedCommon.changeJobScm(view);
				break;
			case "ajob":
				this.propChangedCommon.changeJob(view);
				break;
			case "aposition":
				this.propChangedCommon.changePosition(e, view);
				break;
			default:
				break;
		}
		// Runs after the specific handler on every property change, so it sees values that handler
		// has just updated.
		this.propChangedCommon.changeProbationTime(e, view);
	}

	
	
	/**
	* @Description: 获取并设置转正日期
	* @return: void
	*/ 
	private void changeRegularDate() {
		// Probation time must be non-null here, because the Integer cast is unboxed into an int.
		int num =(Integer) this.getModel().getValue(PROBATIONTIME);
		String pertime =(String)this.getModel().getValue(PERPROBATIONTIME);
		Date enrollData=(Date) this.getModel().getValue(EFFECTDATE);
		// Without an effective date the regular date stays unset; otherwise EnrollBillInfoUtil
		// derives it from the length, the unit and that date.
		if(enrollData != null){
			Date regularDate = EnrollBillInfoUtil.getRegularDate(num, pertime, enrollData);
			this.getModel().setValue(REGULARDATA, regularDate);
		}
	}

	/**
	 * 试用期锁定
	* @param status 
	* @return: void
	*/ 
	private void lockProbationPeriod(boolean status) {
		// A flag of "0" is turned into "1" first, and only then is its enablement set. With status
		// false, probation stays switched on and cannot be turned off by the user.
		String value = (String)this.getModel().getValue(HASPROBATIONPERIOD);
		if(HRStringUtils.equals(value,"0")) {
			this.getModel().setValue(HASPROBATIONPERIOD,"1");
		}
		this.getView().setEnable(status, HASPROBATIONPERIOD);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey=event.getProperty().getName();
		// The cast assumes every registered F7 opens a list.
		ListShowParameter lShowParameter = (ListShowParameter)event.getFormShowParameter();
		QFilter filter = null;
		switch (fieldKey) {
		case KEY_JOB:
			// The job list gets the selected job-scm id as the custom parameter "selectedRowIds",
			// or an empty string when no job-scm is chosen.
			DynamicObject jobScmDy = (DynamicObject)this.getModel().getValue("ajobscm");
			String id = jobScmDy == null ? "" : jobScmDy.getString("id");
			lShowParameter.setCustomParam("selectedRowIds", id);
			break;
		case "ajoblevel":
		case "ajobgrade":
			IFormView view = this.getView();
			// The level or grade filter from the helper is appended to the list's existing
			// filters, and the combined list is set back as a new filter parameter.
			List<QFilter> qFilters = lShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(HRStringUtils.equals(fieldKey, "ajoblevel") ? this.propChangedCommon.getJobLevelFilters(view) : this.propChangedCommon.getJobGradeFilters(view));
			lShowParameter.setListFilterParameter(new ListFilterParameter(qFilters,null));
			break;
		case KEY_EMPLOYEEMENTTYPE:
			// Employment type is limited to the single number REGEMP_NUMBER.
			filter = new QFilter("number", "=", REGEMP_NUMBER);
			lShowParameter.getListFilterParameter().setFilter(filter);
			break;
		case KEY_LABORRELSTATUS:
			// Labor status is limited to either of the two numbers, joined with OR.
			filter = new QFilter("number", "=", LABORRELSTATUS_NUMBER_REG);
			filter.or(new QFilter("number", "=", LABORRELSTATUS_NUMBER_USE));
			lShowParameter.getListFilterParameter().setFilter(filter);
			break;
		case "ajobscmorg":
			// This replaces any filter on the job-scm-org list with the one from
			// JobScmServiceHelper.
			QFilter ajobScmOrgFilter = JobScmServiceHelper.getJobScmOrgFilters();
			lShowParameter.getListFilterParameter().setFilter(ajobScmOrgFilter);
			break;
		default:
			break;
		}
	}

    /**
     * Has three states. With no job-scm, job, level and grade are all disabled and cleared. With a
     * job-scm but no job, only job is enabled and level and grade are cleared. With both set, all
     * three are enabled.
     */
    private void jobController() {
        Object jobScmObj = this.getModel().getValue("ajobscm");
        if (ObjectUtils.isEmpty(jobScmObj)) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "ajob", "ajoblevel", "ajobgrade" });
            this.getModel().setValue("ajob", null);
            this.getModel().setValue("ajoblevel", null);
            this.getModel().setValue("ajobgrade", null);
            return;
        }
        if (ObjectUtils.isEmpty(this.getModel().getValue("ajob"))) {
            this.getView().setEnable(Boolean.TRUE, new String[] { "ajob" });
            this.getView().setEnable(Boolean.FALSE, new String[] { "ajoblevel", "ajobgrade" });
            this.getModel().setValue("ajoblevel", null);
            this.getModel().setValue("ajobgrade", null);
            return;
        }
        this.getView().setEnable(Boolean.TRUE, new String[] { "ajob", "ajoblevel", "ajobgrade" });
    }
	

}
