/*
 * A form plugin that keeps dependent fields of a staffing record consistent while the user edits.
 * propertyChanged switches on the changed field key and calls one handler, which rewrites related
 * model values and toggles which fields are enabled, visible and mandatory. beforeF7Select narrows
 * the lookup lists for job, job level, job grade and job system scope using values already on the
 * form. Certificate and name changes save the main certificate through the shared StdOnbrdCommon
 * helper and reload the embedded certificate page. afterBindData applies the nationality,
 * work-experience and enable rules once after loading, so they hold before any edit.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.other.dataservice.JobScmServiceHelper;
import kd.hr.heo.common.util.CalculateAgeUtil;
import kd.hr.heo.formplugin.web.util.EnrollBillInfoUtil;

/**
 * Registers itself in registerListener as the F7 listener of four base-data fields, so
 * beforeF7Select receives all of their lookup events. Handlers read and write the view's model
 * directly.
 */
public class PropChangedCommonPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(PropChangedCommonPlugin.class);
	/**
	 * One helper per plugin instance. The mobile, email, certificate, name and confirmation
	 * handlers all call it for the record id, the contact checks, the certificate save and the
	 * embedded page.
	 */
	private StdOnbrdCommon stdOnbrdCommon = new StdOnbrdCommon();

	@Override
	public void afterBindData(EventObject e) {

		// 国籍相关字段的必填与显示
		this.changeNationality();

		// These run on binding as well as on change, so a loaded record already shows the
		// start-of-service field and enabled states that match its saved values.
		changeIsWorkExp();
		setFieldEnable(this.getView());
	}


	/**
	 * 功能描述:注册事件
	 *
	 * @param [e]
	 * @return: void
	 **/
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// F7事件
		BasedataEdit jobF7 = (BasedataEdit) this.getView().getControl("ajob");
		// Each cast assumes the form defines the control as a BasedataEdit. A missing or
		// differently typed control fails at registration time.
		jobF7.addBeforeF7SelectListener(this);

		// 职等F7事件
		BasedataEdit jobLevelField = (BasedataEdit) this.getControl("ajoblevel");
		jobLevelField.addBeforeF7SelectListener(this);

		// 职级F7事件
		BasedataEdit jobGradeField = (BasedataEdit) this.getControl("ajobgrade");
		jobGradeField.addBeforeF7SelectListener(this);

		// 岗位职务体系适用范围
		BasedataEdit jobScmOrgField = (BasedataEdit) this.getView().getControl("ajobscmorg");
		jobScmOrgField.addBeforeF7SelectListener(this);
	}

	/**
	 * 功能描述:属性改变事件
	 *
	 * @param [e]
	 * @return: void
	 **/
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 调用父类的
		super.propertyChanged(e);

		// The status comes from the show parameter. A form opened in view mode therefore ignores
		// every change, including the probation recalculation after the switch.
		final OperationStatus pageStatus = this.getView().getFormShowParameter().getStatus();
		// 查看状态不处理
		if (pageStatus.compareTo(OperationStatus.VIEW) == 0) {
			return;
		}

		IFormView view = this.getView();

		// 字段，任职经历，入职日期等变化，双引擎影响
		String propName = e.getProperty().getName();
		// Handlers that need the old value get the event. The others read current values from the
		// model, which already holds the new value.
		switch (propName) {
			case "name": // 姓名
				this.changeName(e);
				break;
			case "aposition": // 任职岗位
				this.changePosition(e, view);
				break;
			case "ajob": // 任职职务
				this.changeJob(view);
				break;
			case "ajobscm": // 任职岗位体系
				this.changeJobScm(view);
				break;
			case "ajobscmorg": // 适用范围
				this.changeJobScmOrg(view);
				break;
			case "aadminorg": // 管理单位
				// The admin org handler runs before the work place is derived. Both read the org
				// just chosen.
				this.changeAdminorg(view, e.getChangeSet());
				this.changeWorkPlace(view);
				break;
			case "effectdate": // 入职日期
				this.changeEnrollDate();
				break;
			case "regulardata": // 转正日期
				this.isEffectAfterRegularDate(view);
				break;
			case "alaborrelstatus": // 劳动关系状态
				this.changeLaborStatus(view);
				break;
			case "nationality": // 国籍
				this.changeNationality();
				break;
			case "certificatetype": // 证件类型
			case "certificatenumber": // 证件号码
				// 证件信息变化的处理事件
				this.changeCertifyTypeAndNumber();
				break;
			case "birthday": // 出生日期
				this.changeBirthday();
				break;
			case "hasprobationperiod": // 是否有试用期
				this.changeHasProbation(view);
				break;
			case "teacher": // 带教老师
				this.changeTeacher(view);
				break;
			case "mobile": // 私人手机号简单校验
				stdOnbrdCommon.mobileSaveCheck((String) this.getModel().getValue("mobile"),
						stdOnbrdCommon.getOnbrdId(view), view);
				break;
			case "peremail": // 私人邮箱简单校验
				// The private email is checked only when it differs from the value of the email
				// field. For example, equal strings in both fields skip the check entirely.
				String email = (String) this.getModel().getValue("email");
				String peremail = (String) this.getModel().getValue("peremail");
				// 表体的私人邮箱校验
				if (!HRStringUtils.equals(email, peremail)) {
					stdOnbrdCommon.emailSaveCheck(peremail, stdOnbrdCommon.getOnbrdId(view), view);
				}
				break;
			case "isworkexp": // 有无工作经验
				this.changeIsWorkExp();
				break;
			case "liveshow": // 居住地显示格式
				// 需要清空其下级字段值
				if (HRObjectUtils.isEmpty(this.getModel().getValue("liveshow"))) {
					// Emptying the display format also clears the place and the detailed address,
					// so no value is left that the format no longer shows.
					getModel().setValue("live", null);// 居住地
					getModel().setValue("liveaddress", null);// 居住详址
				}
			// Every property, handled or not, reaches the probation check after the switch. That
			// check filters for the fields that affect the regular date.
			default:
			}
		// 试用期相关字段变化
		this.changeProbationTime(e, view);

	}

	/**
	 * F7数据构造
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		switch (fieldKey) {
			case "ajob": // 任职职务
				DynamicObject jobScmDy = (DynamicObject) this.getModel().getValue("ajobscm");
				if (jobScmDy != null) {
					// The chosen job system id is passed to the list as the custom parameter
					// selectedRowIds. With no job system nothing is added by this plugin.
					showParameter.setCustomParam("selectedRowIds", String.valueOf(jobScmDy.getLong("id")));
				}
				break;
			case "ajoblevel": // 职等
			case "ajobgrade":// 职级
				IFormView stdView = this.getView();
				// The list's existing filters are kept and one range filter is appended. The
				// extended list is then wrapped in a new ListFilterParameter.
				List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
				qFilters.add(HRStringUtils.equals(fieldKey, "ajoblevel") ? this.getJobLevelFilters(stdView) :
						this.getJobGradeFilters(stdView));
				showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
				break;
			case "ajobscmorg": // 岗位职务体系
				List<QFilter> jobScmOrgFilters = showParameter.getListFilterParameter().getQFilters();
				// The scope filter comes from JobScmServiceHelper and is appended to the filters
				// the list already had.
				jobScmOrgFilters.add(JobScmServiceHelper.getJobScmOrgFilters());
				showParameter.setListFilterParameter(new ListFilterParameter(jobScmOrgFilters, null));
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only the sameidquit callback is acted on. Any other callback id reaches an empty
		// default.
		switch (callBackId) {
			case "sameidquit": // 证件信息相同，却选择离职的
				sameIdQuitConfirmCallBack(messageBoxClosedEvent);
				break;
			default:
		}
	}

	private void sameIdQuitConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		// OK and Yes both count as acceptance. Any other result leaves the certificate unsaved and
		// no operation is invoked.
		if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK
				|| messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			// 保存证件信息
			IFormView view = this.getView();
			DynamicObject certfType = (DynamicObject) this.getView().getModel().getValue("certificatetype");
			// The certificate number is read with toString, so this path expects the number to be
			// filled when the prompt was answered.
			String idCard = this.getView().getModel().getValue("certificatenumber").toString();
			stdOnbrdCommon.saveMainPercre(certfType, idCard, stdOnbrdCommon.getOnbrdId(view), view);

			IPageCache pageCache = this.getPageCache();
			// An operation key stored in the page cache under op_afterconfirm is re-invoked, with
			// the variable op_afterconfirm set to "true" on its OperateOption.
			if (!HRStringUtils.isEmpty(pageCache.get("op_afterconfirm"))) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("op_afterconfirm", "true");
				view.invokeOperation(pageCache.get("op_afterconfirm"), operateOption);
			}
			//刷新证件信息面板
			try {
				stdOnbrdCommon.showEmbedPage("heo_stdpercre_view", "percrepanelap",
						stdOnbrdCommon.getOnbrdId(view), view,
						ResManager.loadKDString("证件信息", "PropChangedCommonPlugin_0", "hr-heo-formplugin", new Object[]{}));
			} catch (IOException ioe) {
				// A failure loading the embedded page is only logged. The certificate has already
				// been saved by this point.
				logger.error(ioe);
			}
		}
	}

	
	/**
	 * 功能描述:职级F7
	 * 
	 * @param [view]
	 * @return: QFilter
	 **/
	public QFilter getJobGradeFilters(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject jobObject = (DynamicObject) model.getValue("ajob");
		// The allowed range is bounded by the highest and lowest grade stored on the selected job.
		// Without a job, both bounds stay null.
		DynamicObject highGradeObject = null;
		DynamicObject lowGradeObject = null;
		if (jobObject != null) {
			highGradeObject = (DynamicObject) jobObject.get("highjobgrade");
			lowGradeObject = (DynamicObject) jobObject.get("lowjobgrade");
		}

		// 查询职级，最高职级+ 最低职级
		HRBaseServiceHelper jobGradeHelper = new HRBaseServiceHelper("hbss_jobgrade");
		// A missing bound falls back to a freshly generated empty grade. Its jobgradeseq and
		// jobgradescm hold whatever defaults a new object carries.
		DynamicObject emptyGradeObject = jobGradeHelper.generateEmptyDynamicObject();

		DynamicObject qhighGradeObject, qlowGradeObject;
		if (highGradeObject == null) {
			qhighGradeObject = emptyGradeObject;
		} else {
			// queryOne loads only the sequence and the grade system of the bound grade, by its id.
			qhighGradeObject = jobGradeHelper.queryOne("jobgradeseq,jobgradescm", highGradeObject.getLong("id"));

		}
		if (lowGradeObject == null) {
			qlowGradeObject = emptyGradeObject;
		} else {
			qlowGradeObject = jobGradeHelper.queryOne("jobgradeseq,jobgradescm", lowGradeObject.getLong("id"));

		}

		// 职级体系
		DynamicObject gradeScmObject = (DynamicObject) qlowGradeObject.get("jobgradescm");
		Long gradescm = 0L;
		if (gradeScmObject != null) {
			gradescm = gradeScmObject.getLong("id");
		}

		// For example, highest seq 8, lowest seq 3 and system id 55 give jobgradeseq <= 8 and >= 3
		// and jobgradescm = 55.
		return new QFilter("jobgradeseq", "<=", qhighGradeObject.get("jobgradeseq"))
				.and(new QFilter("jobgradeseq", ">=", qlowGradeObject.get("jobgradeseq")))
				.and(new QFilter("jobgradescm", "=", gradescm));
	}

	/**
	 * 功能描述:职等f7
	 * 
	 * @param [view]
	 * @return: QFilter
	 **/
	public QFilter getJobLevelFilters(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject jobObject = (DynamicObject) model.getValue("ajob");
		DynamicObject highLevelObject = null;
		DynamicObject lowLevelObject = null;
		if (jobObject != null) {
			highLevelObject = (DynamicObject) jobObject.get("highjoblevel");
			// Same scheme as the grade filter, applied to the highest and lowest level of the job.
			lowLevelObject = (DynamicObject) jobObject.get("lowjoblevel");
		}

		// 查询职等，最高职等+ 最低职等
		HRBaseServiceHelper jobLevelHelper = new HRBaseServiceHelper("hbss_joblevel");
		DynamicObject emptyLevelObject = jobLevelHelper.generateEmptyDynamicObject();

		DynamicObject qhighLevelObject, qlowLevelObject;
		if (highLevelObject == null) {
			qhighLevelObject = emptyLevelObject;
		} else {
			qhighLevelObject = jobLevelHelper.queryOne("joblevelseq,joblevelscm", highLevelObject.getLong("id"));

		}
		if (lowLevelObject == null) {
			qlowLevelObject = emptyLevelObject;
		} else {
			qlowLevelObject = jobLevelHelper.queryOne("joblevelseq,joblevelscm", lowLevelObject.getLong("id"));

		}

		// 职等体系
		DynamicObject levelScmObject = (DynamicObject) qlowLevelObject.get("joblevelscm");
		Long levelscm = 0L;
		if (levelScmObject != null) {
			levelscm = levelScmObject.getLong("id");
		}

		// For example, highest seq 5 and lowest seq 2 in system 12 allow levels 2 through 5 of
		// system 12 only.
		return new QFilter("joblevelseq", "<=", qhighLevelObject.get("joblevelseq"))
				.and(new QFilter("joblevelseq", ">=", qlowLevelObject.get("joblevelseq")))
				.and(new QFilter("joblevelscm", "=", levelscm));
	}

	/**
	 * 功能描述:转正日期不可早于入职日期
	 * 
	 * @param [view]
	 * @return: boolean
	 **/
	public boolean isEffectAfterRegularDate(IFormView view) {
		IDataModel model = view.getModel();

		Date enrollDate = (Date) model.getValue("effectdate");
		Date regularDate = (Date) model.getValue("regulardata");

		// If either date is missing, false is returned and no message is shown.
		if (null == enrollDate || regularDate == null) {
			return false;
		}
		// When dayAfter holds for the entry date against the regular date, an error is shown and
		// true is returned. Nothing is cleared, so the regular date stays in the model.
		if (HRDateTimeUtils.dayAfter(enrollDate, regularDate)) {
			view.showErrorNotification(ResManager.loadKDString("转正日期不可早于入职日期",
					"PropChangedCommonPlugin_1", "hr-heo-formplugin", new Object[]{}));
			return true;
		}
		return false;
	}

	/**
	 * 功能描述:基础字段改变之后的影响
	 * 
	 * @param [view]
	 * @return: void
	 **/
	public void setFieldEnable(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject positionObject = (DynamicObject) model.getValue("aposition");

		// 若岗位字段值为空，则管理组织可编辑
		boolean noPos = positionObject == null;
		// The admin org is editable only when no position is chosen.
		view.setEnable(noPos, new String[] {"aadminorg"});

		// 任职职务不为空时，职等职级才可编辑
		DynamicObject jobObject = (DynamicObject) model.getValue("ajob");
		// Level and grade can be picked only with a job, because their lookup ranges are built
		// from that job.
		view.setEnable(jobObject != null, new String[] {"ajoblevel", "ajobgrade"});

		// 岗位带有职务时，把ajobscm和ajob设为不可编辑。
		if (!noPos) {
			DynamicObject jobByPosObject = positionObject.getDynamicObject("job");
			// When the chosen position carries a job, job system and job are locked. A position
			// without a job makes both editable.
			view.setEnable(jobByPosObject == null, new String[] {"ajobscm", "ajob"});
		}

		// 若劳动关系状态不为空，则是否有试用期不可编辑
		DynamicObject laborrelStatusObject = (DynamicObject) model.getValue("alaborrelstatus");
		// A labor status locks the probation flag. An empty status leaves the flag's enabled state
		// as it is here.
		if (laborrelStatusObject != null) {
			view.setEnable(Boolean.FALSE, new String[] {"hasprobationperiod"});
		}
	}

	/**
	 * 功能描述：姓名变化时，刷新证件信息
	 * 
	 * @param [e]
	 * @return: void
	 **/
	private void changeName(PropertyChangedArgs e) {

		IDataModel model = this.getModel();
		OrmLocaleValue name = (OrmLocaleValue) model.getValue("name");
		// A name with an empty value in the current locale is not propagated.
		if (HRStringUtils.isEmpty(name.getLocaleValue())) {
			return;
		}

		// 获取证件号码和证件类型
		DynamicObject certfType = (DynamicObject) model.getValue("certificatetype");
		Object idCardValue = model.getValue("certificatenumber");
		String idCard = idCardValue == null ? null : idCardValue.toString();
		// 判空操作
		if (certfType == null || HRStringUtils.isEmpty(idCard)) {
			return;
		}

		this.updateMainPercreName();

	}

	/**
	 * 功能描述：更新证件信息面板名字
	 * 
	 * @return: void
	 **/
	private void updateMainPercreName() {
		IFormView view = this.getView();
		long onbrdId = stdOnbrdCommon.getOnbrdId(view);
		// 更新证件信息面板
		stdOnbrdCommon.updateMainPercreName(onbrdId, view);
		try {
			this.stdOnbrdCommon.showEmbedPage("heo_stdpercre_view", "percrepanelap", onbrdId, view,
					ResManager.loadKDString("证件信息", "PropChangedCommonPlugin_0", "hr-heo-formplugin", new Object[]{}));
		} catch (IOException ioe) {
			logger.error(ioe);
		}
		// After the reload, only the modify button of the three panel buttons stays visible.
		this.getView().setVisible(Boolean.TRUE, new String[] {"btnpercremodify"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"btnpercresave", "btnpercreclose"});
	}

	/**
	 * 功能描述:工作地默认为任职经历的管理组织所在的地市。
	 * 
	 * @param [view]
	 * @return: void
	 **/
	public void changeWorkPlace(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject companyObject = (DynamicObject) model.getValue("aadminorg");
		String cityId = null;
		if (companyObject != null) {
			DynamicObject cityObject = companyObject.getDynamicObject("city");
			if (cityObject != null) {
				cityId = cityObject.getString("id");
			}
		}
		// The work place is always overwritten: with the city id string of the admin org, or with
		// null when the org or its city is missing.
		model.setValue("workplace", cityId);

	}

	/**
	 * 功能描述:有无工作经验变化传播
	 * 
	 * @return: void
	 **/
	private void changeIsWorkExp() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		FieldEdit isWorkExp = (FieldEdit) this.getControl("isworkexp");
		FieldEdit serviceDateField = (FieldEdit) this.getControl("beginservicedate");

		// The null checks let this run on forms that lack either control. In that case nothing
		// changes.
		if (isWorkExp != null) {
			boolean isworkexp = (boolean) model.getValue("isworkexp");
			if (serviceDateField != null) {
				view.setEnable(isworkexp, new String[] {"beginservicedate"});
				serviceDateField.setMustInput(isworkexp);
				if (!isworkexp) {
					// With no work experience, the start-of-service date is cleared as well as
					// hidden and made optional, so no stale date is saved.
					model.setValue("beginservicedate", null);
				}
				this.getView().setVisible(isworkexp, new String[] {"beginservicedate"});
			}
		}

	}

	/**
	 * 功能描述:试用期相关字段变化时重算转正日期
	 * 
	 * @param [e, view]
	 * @return: void
	 **/
	public void changeProbationTime(PropertyChangedArgs e, IFormView view) {

		// Only probationtime, perprobationtime, effectdate and hasprobationperiod trigger the
		// recalculation. For effectdate and hasprobationperiod, this runs after their own handler
		// in the switch.
		if (HRStringUtils.equals(e.getProperty().getName(), "probationtime")
				|| HRStringUtils.equals(e.getProperty().getName(), "perprobationtime")
				|| HRStringUtils.equals(e.getProperty().getName(), "effectdate")
				|| HRStringUtils.equals(e.getProperty().getName(), "hasprobationperiod")) {
			changeRegularDate(view);
		}
	}

	/**
	 * 功能描述:入职日期的变化影响
	 * 
	 * @param []
	 * @return: void
	 **/
	private void changeEnrollDate() {
		IDataModel model = getModel();
		IFormView view = getView();

		// 该单据屏蔽此校验
		if ("heo_labdispchbill".equals(view.getEntityId())) {
			return;
		}

		// 实习单屏蔽此校验
		if("heo_intshpbill".equals(view.getEntityId())){
			return;
		}

		// 入职日期不可早于出生日期
		Date date = (Date)model.getValue("effectdate");
		Date birthDay = (Date)model.getValue("birthday");
		if (date != null) {
			// When dayBefore holds for the entry date against the birthday, the birthday is
			// cleared and the entry date is kept.
			if (birthDay != null && HRDateTimeUtils.dayBefore(date, birthDay)) {
				view.showErrorNotification(ResManager.loadKDString("入职日期不可早于出生日期",
						"PropChangedCommonPlugin_2", "hr-heo-formplugin", new Object[]{}));
				model.setValue("birthday", null);
			} else if (HRDateTimeUtils.dayBefore(date, HRDateTimeUtils.addDay(new Date(), -1))) {
				view.showTipNotification(ResManager.loadKDString("入职日期早于当前日期，请慎重选择",
						"PropChangedCommonPlugin_3", "hr-heo-formplugin", new Object[]{}));
			}
		}
	}

	/**
	 * 功能描述:带教老师变化影响
	 * 
	 * @return: void
	 **/
	public void changeTeacher(IFormView view) {

		IDataModel model = view.getModel();
		// An empty teacher clears number and department to empty strings, not to null.
		if (null == model.getValue("teacher")) {
			model.setValue("teacherno", "");
			model.setValue("teacherdep", "");
		} else {
			DynamicObject teacherObject = (DynamicObject) model.getValue("teacher");
			model.setValue("teacherno", teacherObject.getString("number"));
			// The department comes from dpt.name of the first row of the teacher's entryentity
			// collection. With no rows, teacherdep keeps its previous value.
			if (!teacherObject.getDynamicObjectCollection("entryentity").isEmpty()) {
				DynamicObject dptObject = teacherObject.getDynamicObjectCollection("entryentity").get(0);
				model.setValue("teacherdep", dptObject.getString("dpt.name"));
			}
		}
	}

	/**
	 * 功能描述:管理组织变化影响
	 * 
	 * @return: void
	 **/
	public void changeAdminorg(IFormView view, ChangeData[] changeDatas) {

		IDataModel model = view.getModel();
		// 0 marks "no leader found". It is turned into null before being written.
		Long leader = 0L;
		// 获取管理组织对象
		DynamicObject dynamicObject = (DynamicObject) changeDatas[0].getNewValue();
		if (dynamicObject != null) {
			// 根据组织获取其领导
			try {
				leader = (Long) HRMServiceHelper.invokeBizService("hrmp", "haos", "IHAOSService",
						"getAdminOrgLeaderInfo", new Object[] {dynamicObject.getString("id")});
			} catch (Exception ex) {
				// A failing leader lookup is logged, and leader stays 0, so the superior ends up
				// cleared.
				logger.error(ex);
			}
			// 查找该组织所属人力业务单元
			Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeBizService("hrmp", "haos",
					"IHAOSService", "getHRBUFromManageRelStratgy",
					new Object[] {dynamicObject.getLong("id"), null, 1010L});
			// If no HR business unit is returned, hrbu keeps its previous value instead of being
			// cleared.
			DynamicObject hrbu = (DynamicObject)result.get("hrbu");
			if (hrbu != null) {
				model.setValue("hrbu", hrbu.getLong("id"));
			}
			// 给公司和管理组织 赋值
			model.setValue("acompany", dynamicObject.getLong("company.id"));
			model.setValue("affiliateadminorg", dynamicObject.getLong("id"));
		} else {
			model.setValue("acompany", null);
			model.setValue("affiliateadminorg", null);
			model.setValue("hrbu", null);
		}

		// For example, a lookup returning 0 clears asuperior, and 1234 writes 1234. An empty org
		// also leaves leader 0, so the superior is cleared.
		if (Long.compare(0L, leader.longValue()) == 0) { // 未取到领导时置为空
			leader = null;
		}
		model.setValue("asuperior", leader);

	}

	/**
	 * 功能描述:劳动关系状态按照管理口径
	 * 
	 * @return: void
	 **/
	public void changeLaborStatus(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject laborStatus = (DynamicObject) model.getValue("alaborrelstatus");
		if (null == laborStatus) {
			// With no labor status, the probation flag is reset to "1" and unlocked.
			model.setValue("hasprobationperiod", "1"); // 有
			view.setEnable(Boolean.TRUE, new String[] {"hasprobationperiod"});

		} else if (laborStatus.getLong("id") == StdOnbrdCommon.LABORRELSTATUS_PROBATION) { // 试用
			model.setValue("hasprobationperiod", "1"); // 有
			view.setEnable(Boolean.FALSE, new String[] {"hasprobationperiod"});

		} else if (laborStatus.getLong("id") == StdOnbrdCommon.LABORRELSTATUS_FORMAL) { // 正式
			model.setValue("hasprobationperiod", "0"); // 无
			view.setEnable(Boolean.FALSE, new String[] {"hasprobationperiod"});

		} else {
			// Any other status unlocks the flag and keeps its current value.
			view.setEnable(Boolean.TRUE, new String[] {"hasprobationperiod"});
		}
	}

	/**
	 * 功能描述:任职职务变化 影响职等职级字段
	 * 
	 * @return: void
	 **/
	public void changeJob(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject jobObject = (DynamicObject) model.getValue("ajob");
		view.setEnable(jobObject != null, new String[] {"ajoblevel", "ajobgrade"});

		// 职务变化时，清空职等职级
		model.setValue("ajoblevel", null);
		model.setValue("ajobgrade", null);
	}

	/**
	 * 功能描述:出生日期变化之后需要重新计算年龄
	 * 
	 * @param []
	 * @return: void
	 **/
	private void changeBirthday() {
		IDataModel model = getModel();
		IFormView view = getView();

		// The entry date is read before the age is written, for the check at the end.
		Date date = (Date)model.getValue("effectdate");
		Date birthDay = (Date)model.getValue("birthday");

		try {
			if (ObjectUtils.isEmpty(birthDay)) {
				// An empty birthday sets the age to 0 instead of leaving the old age.
				model.setValue("age", 0);
			} else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The birthday is formatted as yyyy-MM-dd for CalculateAgeUtil. A ParseException
				// is logged and the age is left unchanged.
				model.setValue("age", CalculateAgeUtil.getAgeByBirth(format.format(birthDay)));
			}
		} catch (ParseException pe) {
			logger.error(pe);
		}

		// 该单据屏蔽此校验
		if ("heo_labdispchbill".equals(view.getEntityId())) {
			return;
		}

		// 入职日期不可早于出生日期
		if (date != null && birthDay != null && HRDateTimeUtils.dayBefore(date, birthDay)) {
			view.showErrorNotification(ResManager.loadKDString("入职日期不可早于出生日期",
					"PropChangedCommonPlugin_2", "hr-heo-formplugin", new Object[]{}));
			// On conflict, the birthday just entered is cleared and the entry date is kept.
			model.setValue("birthday", null);
		}

	}

	/**
	 * Any flag value other than the string "0" counts as having probation. That flag drives the
	 * mandatory state and visibility of the three probation fields.
	 */
	public void changeHasProbation(IFormView view) {
		IDataModel model = view.getModel();
		String status = model.getValue("hasprobationperiod").toString();
		boolean hasproba = !HRStringUtils.equals(status, "0");

		FieldEdit regularDataField = (FieldEdit) view.getControl("regulardata");
		regularDataField.setMustInput(hasproba);
		FieldEdit probationTimeField = (FieldEdit) view.getControl("probationtime");
		probationTimeField.setMustInput(hasproba);

		FieldEdit perprobationTimeField = (FieldEdit) view.getControl("perprobationtime");
		perprobationTimeField.setMustInput(hasproba);

		if (hasproba) { // 有试用期
			// Turning probation on always resets the length to 6 and perprobationtime to "1", then
			// recomputes the regular date from those defaults.
			model.setValue("probationtime", 6);
			model.setValue("perprobationtime", "1");
			changeRegularDate(view);
		} else {
			// Turning probation off clears all three fields, so none remain hidden but filled.
			model.setValue("probationtime", null);
			model.setValue("perprobationtime", null);
			model.setValue("regulardata", null);
		}

		view.setVisible(hasproba, new String[] {"probationtime", "perprobationtime", "regulardata"});
	}

	/**
	 * 功能描述:适用范围
	 * 
	 * @param [view]
	 * @return: void
	 **/
	public void changeJobScmOrg(IFormView view) {

		IDataModel model = view.getModel();
		DynamicObject jobScmOrg = (DynamicObject) model.getValue("ajobscmorg");
		DynamicObject positionObjectY = (DynamicObject) model.getValue("aposition");// 任职经历的
		// isFormPos is true only when a position is chosen and that position carries a job.
		boolean isFormPos = (positionObjectY != null && positionObjectY.get("job") != null);

		// 适用范围为空，或当前任职经历的岗位没有绑定岗位职务时，清空岗位职务体系
		if (jobScmOrg == null || !isFormPos) {
			model.setValue("ajobscm", null);
		}
	}

	/**
	 * 功能描述:任职岗位体系变化
	 * 
	 * @param [view]
	 * @return: void
	 **/
	public void changeJobScm(IFormView view) {
		IDataModel model = view.getModel();


		DynamicObject jobscm = (DynamicObject) model.getValue("ajobscm");
		DynamicObject positionObjectY = (DynamicObject) model.getValue("aposition");
		DynamicObject jobObjectY = (DynamicObject) model.getValue("ajob");
		if (jobscm == null) {// 任职经历的
			// 如果本次操作清空的是任职经历的职务体系，且当前任职经历的岗位为空
			// 或者 没有绑定岗位职务， 则清空任职经历的任职职位
			view.setEnable(Boolean.FALSE, new String[] {"ajob"});
			boolean noPos = positionObjectY == null;
			DynamicObject job = null;
			if (!noPos) {
				job = (DynamicObject) positionObjectY.get("job");
			}
			// The job survives only if it is the chosen position's own job. For example, position
			// job 7 and ajob 7 keeps it, while ajob 9 clears it.
			if (noPos || job == null || job.getLong("id") != jobObjectY.getLong("id")) {
				model.setValue("ajob", null);
			}

		} else {
			// 如果有绑定岗位，不允许操作
			if (positionObjectY == null || positionObjectY.get("job") == null || jobObjectY == null) {// 岗位没有绑定岗位职务
				view.setEnable(Boolean.TRUE, new String[] {"ajob"});
				model.setValue("ajob", null);// 清空之前的值
				changeJob(view);
			} else {
				DynamicObject job = (DynamicObject) positionObjectY.get("job");
				// If the position's job matches the current job, the job is locked. Otherwise its
				// enabled state is left as it was.
				if (job.getLong("id") == jobObjectY.getLong("id")) {
					view.setEnable(Boolean.FALSE, new String[] {"ajob"});// 岗位绑定的职务和任职的一样
				}
			}

			BasedataEdit jobField = (BasedataEdit) view.getControl("ajob");
			// In both cases the job lookup is limited to jobs whose jobscm equals the chosen
			// system id.
			jobField.setQFilter(new QFilter("jobscm", "=", jobscm.getLong("id")));

		}

	}

	/**
	 * 功能描述:证件类型和证件号码的变化影响后续员工相关数据
	 * 
	 * @return: void
	 **/
	private void changeCertifyTypeAndNumber() {

		IFormView view = this.getView();
		IDataModel model = getModel();

		// 获取证件号码和证件类型
		DynamicObject certfType = (DynamicObject)model.getValue("certificatetype");
		Object idCardValue = model.getValue("certificatenumber");
		String idCard = idCardValue == null ? null : idCardValue.toString();

		// The record id is fetched before the checks, so the same id serves the save and the
		// reload.
		long onbrdId = stdOnbrdCommon.getOnbrdId(view);

		// 判空操作
		if (certfType == null || HRStringUtils.isEmpty(idCard)) {
			return;
		}

		// 判断重复入职
		if (!stdOnbrdCommon.reOnbrdCheck(null, view, model, this.getPageCache())) {
			return;
		}

		// The number is trimmed after the empty check and before the birthday fill and the save.
		idCard = idCard.trim();
		
		long typeId = certfType.getLong("id"); //证件类型ID
		
		// For the certificate type with id "1010", the birthday is derived from the number and
		// overwrites any birthday already entered.
		if(HRStringUtils.equals(String.valueOf(typeId), "1010")){
			Date birthday = CalculateAgeUtil.setBirthday(idCard);
			model.setValue("birthday", birthday);
		}

		// The handle is always closed in finally. A failing save marks it for rollback and is only
		// logged, so the panel reload and button toggling still run.
		TXHandle txHandle = TX.required();
		try {
			stdOnbrdCommon.saveMainPercre(certfType, idCard, onbrdId, this.getView());
		} catch (Exception ex) {
			txHandle.markRollback();
			logger.error(ex);
		} finally {
			txHandle.close();
		}
		//回显证件信息页面
		try {
			stdOnbrdCommon.showEmbedPage("heo_stdpercre_view", "percrepanelap", onbrdId, view,
					ResManager.loadKDString("证件信息", "PropChangedCommonPlugin_0", "hr-heo-formplugin", new Object[]{}));
		} catch (IOException ioe) {
			logger.error(ioe);
		}
		// After the reload, modify is shown and save and close are hidden, as in
		// updateMainPercreName.
		this.getView().setVisible(Boolean.TRUE, new String[] {"btnpercremodify"});
		this.getView().setVisible(Boolean.FALSE, new String[] {"btnpercresave", "btnpercreclose"});
	}

	/**
	 * 功能描述:岗位字段改变
	 * 
	 * @param [e, view]
	 * @return: void
	 **/
	public void changePosition(PropertyChangedArgs e, IFormView view) {

		// 获取数据模型
		IDataModel model = view.getModel();

		DynamicObject positionObject = (DynamicObject) model.getValue("aposition");
		// The job system is read before this method writes anything, so the checks below see the
		// value it had before the position changed.
		DynamicObject jobScmObject = (DynamicObject) model.getValue("ajobscm");
		// 选择的岗位不为空时
		if (positionObject != null) {
			DynamicObject adminorgObject = positionObject.getDynamicObject("adminorg");
			DynamicObject companyObject = positionObject.getDynamicObject("company");
			DynamicObject jobObject = positionObject.getDynamicObject("job");

			// 岗位主数据中的管理组织不为空时，该字段和公司字段带出并不可编辑
			view.setEnable(adminorgObject == null, new String[] {"aadminorg"});

			// 岗位主数据中的职务不为空时，该字段带出并不可编辑
			view.setEnable(jobObject == null, new String[] {"ajob"});

			// 给字段赋值
			Long adminOrgId = null;
			if (adminorgObject != null) {
				adminOrgId = adminorgObject.getLong("id");
			}

			// The admin org and company are overwritten from the position. A position lacking
			// either writes null.
			model.setValue("aadminorg", adminOrgId);

			Long companyId = null;
			if (companyObject != null) {
				companyId = companyObject.getLong("id");
			}
			model.setValue("acompany", companyId);

			Object jobId = model.getValue("ajob");
			if (jobObject != null) {
				jobId = jobObject.getLong("id");
			}
			// The job keeps its current value unless the position carries one, in which case the
			// position's job id replaces it.
			model.setValue("ajob", jobId);

			if (jobObject == null) {
				// 岗位上的岗位职务为空时，“适用范围”“岗位职务体系”才可编辑
				view.setEnable(Boolean.TRUE, new String[] {"ajobscmorg","ajobscm"});
				// The previous position comes from the first change-set entry. Its job decides
				// whether earlier choices are cleared.
				DynamicObject oldPosObject = (DynamicObject)(e.getChangeSet()[0].getOldValue());
				// 如果原岗位 岗位职务不为空的，则改变岗位的值的情况下，无论之前录入任何值，都需要清空
				if (oldPosObject != null && oldPosObject.getDynamicObject("job") != null) {
					view.setEnable(Boolean.FALSE, new String[] {"ajob"});
					model.setValue("ajobscm", null);
					model.setValue("ajobscmorg", null);
				} else {
					// 如果岗位职务体系已经手动确定了，则任职职务不能清除
					if (jobScmObject == null) {
						// If no job system has been chosen, the job is locked until one is.
						view.setEnable(Boolean.FALSE, new String[] {"ajob"});
					}
				}
			} else {
				// 如果选择的岗位有岗位职务
				DynamicObject jobObjectX = (DynamicObject) model.getValue("ajob");
				// The job just written from the position is read back from the model, and its job
				// system goes to jobscmDeal.
				DynamicObject jobscmObject = jobObjectX.getDynamicObject("jobscm");
				// 设置适用范围
				jobscmDeal(jobscmObject, view);
			}
		} else {
			// With no position, org, job system, job and scope are unlocked, and org and company
			// are cleared.
			view.setEnable(Boolean.TRUE, new String[] {"aadminorg", "ajobscm", "ajob","ajobscmorg"});
			model.setValue("aadminorg", null);
			model.setValue("acompany", null);
			DynamicObject oldPosObject = (DynamicObject)(e.getChangeSet()[0].getOldValue());
			// 如果原岗位 岗位职务不为空的，则改变岗位的值的情况下，无论之前录入任何值，都需要清空
			if (oldPosObject != null && oldPosObject.getDynamicObject("job") != null) {
				// If the removed position had a job, the job, job system and scope taken from it
				// are cleared.
				model.setValue("ajob", null);
				model.setValue("ajobscm", null);
				model.setValue("ajobscmorg", null);
			} else {
				// 如果岗位职务体系已经手动确定了，则任职职务不能清除
				if (jobScmObject == null) {
					view.setEnable(Boolean.FALSE, new String[] {"ajob"});
				}
			}
		}
	}

	/**
	 * @description 国籍为1010时，民族带入默认值，相关字段必填并显示
	 * 
	 */
	private void changeNationality() {

		IDataModel model = this.getModel();
		IFormView view = this.getView();

		DynamicObject nationality = (DynamicObject)model.getValue("nationality");
		// isChina holds only when the nationality id string equals "1010". An empty nationality
		// counts as false.
		boolean isChina = nationality != null && HRStringUtils.equals(nationality.getString("id"), "1010");

		FieldEdit folkField = (FieldEdit) this.getControl("folk");
		// Controls are null-checked so forms without a given field skip it.
		if (folkField != null) {
			folkField.setMustInput(isChina);
			view.setVisible(isChina, new String[] {"folk"});
		}

		if (isChina) {
			// The data-changed flag is captured before folk is defaulted and reset when it was
			// false. This way defaulting folk during afterBindData does not mark the record as
			// modified.
			boolean isChanged = model.getDataChanged();
			// 只有当民族未设置值时，才带入默认值
			if (folkField != null && model.getValue("folk") == null) {
				// Folk is defaulted to "1010" only when it is empty, so a chosen value is never
				// replaced.
				model.setValue("folk", "1010");
			}
			if (!isChanged) {
				model.setDataChanged(false);
			}
		}

		// 籍贯/户口所在地/政治面貌 必填与显示变化
		FieldEdit nativePalceField = (FieldEdit) this.getControl("nativeplace");
		FieldEdit regreField = (FieldEdit) this.getControl("regresidencena");
		FieldEdit politicalField = (FieldEdit) this.getControl("politicalstatus");

		if (nativePalceField != null) {
			nativePalceField.setMustInput(isChina);
			view.setVisible(isChina, new String[] {"nativeplace"});
		}
		if (regreField != null) {
			regreField.setMustInput(isChina);
			view.setVisible(isChina, new String[] {"regresidencena"});
		}

		// 政治面貌
		if (politicalField != null) {
			view.setVisible(isChina, new String[] {"politicalstatus"});
		}

		// 民族
		view.setVisible(isChina, new String[] {"folk"});

	}

	/**
	 * 功能描述:根据试用期和入职日期计算转正日期
	 * 
	 * @param [view]
	 * @return: void
	 **/
	private void changeRegularDate(IFormView view) {
		IDataModel model = view.getModel();

		// An unset probation period reads 0; without any value no regular date is computed.
		Integer num = (Integer) model.getValue("probationtime");
		String pertime = (String) model.getValue("perprobationtime");

		// 入职日期
		Date enrollData = (Date) model.getValue("effectdate");

		String hasProbation = (String)model.getValue("hasprobationperiod");

		// The flag must be exactly "1" here. changeHasProbation, by contrast, treats any value
		// other than "0" as having probation. If any input is missing, regulardata is left as it
		// was.
		if (enrollData != null && num != null && HRStringUtils.equals(hasProbation, "1")) {
			// EnrollBillInfoUtil computes the date from the length, perprobationtime and the entry
			// date. A null perprobationtime is passed on unchanged.
			Date regularDate = EnrollBillInfoUtil.getRegularDate(num, pertime, enrollData);
			model.setValue("regulardata", regularDate);
		}
	}

	/**
	 * Called by changePosition with the job system of the position's job. It either fills and
	 * locks job system and scope, or clears job system, scope and job together.
	 */
	private void jobscmDeal(DynamicObject jobscmObject, IFormView view) {
		if (jobscmObject == null) {
			view.setEnable(Boolean.TRUE, new String[] {"ajobscmorg", "ajobscm"});// 可编辑
			// With no job system, system and scope are unlocked, the job is locked and all three
			// are cleared.
			view.setEnable(Boolean.FALSE, new String[] {"ajob"});// 不可编辑
			// 清职务信息
			this.clearBuData(view);
			return;
		}

		// 根据职务体系查询出职务体系所属的业务单元
		DynamicObject jobscmObjectX = JobScmServiceHelper.getJobScmOrgById(jobscmObject.getLong("id"));
		// If no scope record is found for the job system, all three are cleared and the enabled
		// states stay unchanged.
		if (jobscmObjectX == null) {
			this.clearBuData(view);
			return;
		}

		// The scope written to the form is the useorg of the found record.
		DynamicObject createorg = jobscmObjectX.getDynamicObject("useorg");
		Long createorgId = null;
		if (createorg != null) {
			createorgId = createorg.getLong("id");
		}

		// 无全部组织权限时，需对该业务单元有权限
		HasPermOrgResult permissionResult = JobScmServiceHelper.getJobScmPermResult();
		// For example, without all-org permission and with permitted orgs {100, 200}, useorg 200
		// passes while useorg 300 or none clears all three.
		if (!permissionResult.hasAllOrgPerm()
				&& (createorgId == null || !permissionResult.getHasPermOrgs().contains(createorgId))) {
			this.clearBuData(view);
			return;
		}

		// 赋值
		view.getModel().setValue("ajobscm", jobscmObject);
		view.getModel().setValue("ajobscmorg", createorg);
		view.setEnable(Boolean.FALSE, new String[] {"ajobscmorg", "ajobscm"});
	}

	/**
	 * Clears job system, scope and job together. Each caller sets the enabled states itself.
	 */
	private void clearBuData(IFormView view) {
		view.getModel().setValue("ajobscm", null);
		view.getModel().setValue("ajobscmorg", null);
		view.getModel().setValue("ajob", null);
	}

}
