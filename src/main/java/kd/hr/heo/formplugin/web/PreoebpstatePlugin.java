/*
 * Configures info-confirmation pages. The operation type decides which fields show: either page
 * number and name, or method. Each field's required flag follows its visibility. After a save the
 * page cache is cleared and reloaded.
 */
package kd.hr.heo.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.service.PreoebpstateCache;

/**
 * @Description: 信息确认页面配置（入职）
 */
public class PreoebpstatePlugin extends HRDynamicFormBasePlugin {


	@Override
	public void beforeBindData(EventObject e) {
		// Both groups start hidden and not required. This happens whatever operationtype is
		// stored, because loading data does not fire propertyChanged.
		super.beforeBindData(e);
		setFieldVisible("method", false);
		setFieldVisible("pagenumber", false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the operation type chooses the fields. "1" shows the page number
		// and name and clears method. "2" shows method and clears the page fields. Any other value
		// changes nothing.
		String fieldKey = e.getProperty().getName();
		if (!HRStringUtils.equals(fieldKey, "operationtype")) {
			return;
		}
		// String.valueOf turns a null value into "null", which matches neither branch.
		String value = String.valueOf(this.getModel().getValue(fieldKey));
		if (HRStringUtils.equals("1", value)) {
			setFieldVisible("pagenumber", true);
			setFieldVisible("method", false);
			this.getModel().setValue("method", "");
		} else if (HRStringUtils.equals("2", value)) {
			setFieldVisible("method", true);
			setFieldVisible("pagenumber", false);
			this.getModel().setValue("pagenumber", "");
			this.getModel().setValue("pagename","");
		}
	}
	
	/**
	 * * @Description: 动态的设置字段是否显示并维护必录性
	 * @param fieldType:字段标识，isvisible:是否可见
	 * @return: Void
	 */
	private void setFieldVisible(String fieldType,boolean isvisible){
		// "pagenumber" handles page number and page name together; any key other than these two
		// does nothing.
		if (HRStringUtils.equals(fieldType, "method")) {
			FieldEdit method =(FieldEdit) this.getControl("method");
			method.setVisible("method",isvisible);
			if (isvisible){
				// Reached only when isvisible is true, so this makes the field required.
				method.setMustInput(isvisible);
			}else {
				method.setMustInput(false);
			}
		}else if (HRStringUtils.equals(fieldType, "pagenumber")){
			FieldEdit pagenumber =(FieldEdit) this.getControl("pagenumber");
			pagenumber.setVisible("pagenumber",isvisible);
			FieldEdit pagename =(FieldEdit) this.getControl("pagename");
			pagename.setVisible("pagename",isvisible);
			if (isvisible){
				pagenumber.setMustInput(isvisible);
				pagename.setMustInput(isvisible);
			}else {
				pagenumber.setMustInput(false);
				pagename.setMustInput(false);
			}
		}
		
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
		setCache(args);
    }

	/**
	 * 保存后 刷新缓存
	 * @param args
	 */
	private void setCache(AfterDoOperationEventArgs args) {
		// The cast assumes the operation source is a FormOperate.
		FormOperate formOperate = (FormOperate) args.getSource();
		if ("save".equals(formOperate.getOperateKey())) {
			// The cache is cleared before it is reloaded, so the reload reads the data just saved.
			PreoebpstateCache.cleanPageCache("heo_preoebpstate","heo");
			//重新更新到缓存中
			PreoebpstateCache.getPageCahe();
		}
	}
	



}
