/*
 * Tutor sub-form for one onboarding person, whose id comes from the "person" custom parameter.
 * After binding it loads that person's heo_emptutor record into the teacher fields. The teacher's
 * number and department are derived whenever the teacher changes. On save it inserts or updates
 * the tutor record directly.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description:入职申请单 - 上传入职资料表单插件 - 指导老师信息
 */
public class OnBrdTutorInfoPlugin extends HRDataBaseEdit {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//界面状态
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		//判断是否是查看状态
		if(status.equals(OperationStatus.VIEW)) {
			this.getView().setEnable(Boolean.FALSE, "teacher","teacherno","teacherdep","teacherdesc");
		}
		Long onbrdId=HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
		//指导老师本地数据库助手 
		HRBaseServiceHelper tutorHelper = new HRBaseServiceHelper("heo_emptutor");
		QFilter personFilter=new QFilter("person","=",onbrdId);
		// A missing tutor record leaves teacher empty. The setOtherTeacherInfo call below still
		// clears the number and department.
		DynamicObject tutorObject = tutorHelper.queryOne("tutor,description",new QFilter[]{personFilter});
		if(tutorObject!=null) {
			// The teacher is set by id only; the model loads the full object that
			// setOtherTeacherInfo then reads.
			this.getView().getModel().setValue("teacher", tutorObject.getLong("tutor.id"));
			this.getView().getModel().setValue("teacherdesc", tutorObject.getString("description"));
		}
		setOtherTeacherInfo();
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName=e.getProperty().getName();
		// Only a teacher change refreshes the derived number and department.
		switch (propertyName) {
		case "teacher":
			setOtherTeacherInfo();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate operate=(AbstractOperate)e.getSource();
		// The tutor record is written here, before the save operation runs, and only for operate
		// key "save".
		if(HRStringUtils.equals(operate.getOperateKey(), "save")) {
			Long currentId=HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
			//指导老师本地数据库助手
			HRBaseServiceHelper tutorHelper = new HRBaseServiceHelper("heo_emptutor");
			QFilter personFilter=new QFilter("person","=",currentId);
			// One heo_emptutor row per person: a new row is created when none exists, otherwise
			// the existing row's tutor and description are overwritten. A null teacher is saved as
			// is.
			if(!tutorHelper.isExists(new QFilter[]{personFilter})) {
				DynamicObject tutorObject = tutorHelper.generateEmptyDynamicObject();
				tutorObject.set("person", currentId);
				tutorObject.set("tutor", this.getModel().getValue("teacher"));
				tutorObject.set("description", this.getModel().getValue("teacherdesc"));
				tutorHelper.saveOne(tutorObject);
			}else {
				DynamicObject tutorObject = tutorHelper.queryOne("person,tutor,description",new QFilter[]{personFilter});
				tutorObject.set("tutor", this.getModel().getValue("teacher"));
				tutorObject.set("description", this.getModel().getValue("teacherdesc"));
				tutorHelper.updateOne(tutorObject);
			}
		}
	}
	

	
	
	/**
	* @Description:获取并设置其他指导老师信息 
	* @return: void
	*/ 
	private void setOtherTeacherInfo() {
		// With no teacher, both derived fields become empty strings.
		if(this.getModel().getValue("teacher")==null) {
			this.getModel().setValue("teacherno", "");
			this.getModel().setValue("teacherdep", "");
		}else {
			DynamicObject teacherObject=(DynamicObject)this.getModel().getValue("teacher");
			this.getModel().setValue("teacherno", teacherObject.getString("number"));
			// The department comes from the first row of the teacher's entryentity; a teacher
			// without one has no department.
			if(!teacherObject.getDynamicObjectCollection("entryentity").isEmpty()) {
				DynamicObject dptObject=teacherObject.getDynamicObjectCollection("entryentity").get(0);
				this.getModel().setValue("teacherdep", dptObject.getString("dpt.name"));
			}else {
				this.getModel().setValue("teacherdep", "");
			}
		}
	}

}
