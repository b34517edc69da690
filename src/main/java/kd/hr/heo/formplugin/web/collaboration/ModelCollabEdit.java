/*
 * Edit page for a collaboration model. Before binding an existing model, it loads the model's
 * assignments and, for each one, the persons selected on it. It gathers the assignment ids and an
 * ordered person-id set per assignment, and caches both as JSON in the page cache. It then shows
 * the related heo_modelselasgn pages in the flexcollabtype container. A new model instead takes
 * its id from the opener's custom parameter. The "new" operation clears the cached data and gives
 * the model a fresh id, and a successful submit refreshes the view. A cached "Flag" lets one close
 * skip the unsaved-data check.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.collab.dataservice.ModelSelAsgnServiceHelper;
import kd.hr.heo.business.collab.dataservice.ModelSelPersonServiceHelper;
import kd.hr.heo.common.util.HeoShowPageUitls;

/**
 * 
 * @see 新建编辑页面
 */
public class ModelCollabEdit extends HRDataBaseEdit {
	private static final Log logger = LogFactory.getLog(ModelCollabEdit.class);
	private static final String BAR_EDIT = "baredit";
	private static final String FLEX_COLLABTYPE = "flexcollabtype";
	/**
	 * A HashSet, so repeated assignment ids collapse and order is not kept. The map's values keep
	 * person order.
	 */
	private Set<String> collabAsgnIdList = new HashSet<>();
	private HashMap<String, LinkedHashSet<String>> modelSelPersonMap = new HashMap<>();
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        this.addItemClickListeners("toolbarap");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Captured before the setValue calls below mark the model as changed. It is restored
		// afterwards so that opening the page does not count as an edit.
		boolean isChanged = this.getView().getModel().getDataChanged();
		BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
		Object id = ((BaseShowParameter) baseShowParameter).getPkId();
		if (id != null) {
			DynamicObject[] collabAsgnIds =ModelSelAsgnServiceHelper.getModelAsgns(Long.valueOf(id.toString()));
			for (DynamicObject dynamicObject  : collabAsgnIds) {
				collabAsgnIdList.add(dynamicObject.getString("assignment.id"));
				DynamicObject[] modelSelPersons=ModelSelPersonServiceHelper.getModelPersons(dynamicObject.getLong("id"));
				modelSelPersonMap.put(dynamicObject.getString("assignment.id"), getPersonsId(modelSelPersons));
				try {
					// Rewritten on every loop pass with everything gathered so far, so the last
					// write holds the full data.
					this.getPageCache().put("collabAsgnIdList",  HRJSONUtils.toString(collabAsgnIdList));
					this.getPageCache().put("modelSelPersonMap",  HRJSONUtils.toString(modelSelPersonMap));
				} catch (IOException ioe) {
					logger.error(ioe.getMessage());
				}
			}
		} else {
			// A new model takes the id that the opener passed as the custom parameter "id".
			Object newId = baseShowParameter.getCustomParam("id");
			getModel().setValue("id", newId);
		}
		getModel().setValue("pageid", this.getView().getPageId());
		if (!isChanged) {
			getView().getModel().setDataChanged(false);
		}
		// Runs for both new and existing models. A new model passes empty collections.
		HeoShowPageUitls.showRelatedPageInContainer("heo_modelselasgn", collabAsgnIdList,modelSelPersonMap, FLEX_COLLABTYPE, getView(),baseShowParameter.getParentPageId());
		String status = (String) getModel().getValue("status");
		// The edit button is hidden for every status except "A".
		if (!HRStringUtils.equals(status, "A")) {
			this.getView().setVisible(Boolean.FALSE, BAR_EDIT);
		}
	}



	/**
	 * @description 下一方法用来获取协助人员单据中的人员集合
	 * @param modelSelPersons
	 * @return
	 */
	private LinkedHashSet<String> getPersonsId(DynamicObject[] modelSelPersons) {
		// Duplicate person ids are dropped while the query order is kept.
		LinkedHashSet<String> personIdSet=new LinkedHashSet<>();
		for(DynamicObject modelSelPerson:modelSelPersons) {
			personIdSet.add(modelSelPerson.getString("person.id"));
		}
		return personIdSet;
	}
	
	
	/**
	 * 控制当协助类型单据通过协助申请单据的保存和提交功能动态进行更改类型时，避免页面缓存数据引起的错误情况
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
		String key = formOperate.getOperateKey();
		if (HRStringUtils.equals(key, "new")) {
			// Clears the cached assignment data and Flag so that the next model does not inherit
			// them, then gives the model a fresh heo_collabmodel id.
			this.getPageCache().remove("collabAsgnIdList");
			this.getPageCache().remove("modelSelPersonMap");
			this.getPageCache().remove("Flag");
			Long id = ORM.create().genLongId("heo_collabmodel");
			this.getModel().setValue("id",id);
		}
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		// A null result means there is no outcome to act on.
		if (opResult == null) {
			return;
		}
		if (opResult.isSuccess()) {
			// 提交操作成功处理
			if (HRStringUtils.equals(key, "submit")) {
				this.getView().updateView();
			}
		} else {
			return;
		}
	}

	/**
	 * 点关闭按钮，返回模型列表时，解决先前页面自动产生缓存和本页面缓存，引发的卡顿、提示框重复出现、弹窗重复出现的问题，设置全局缓存Flag字段，以此来控制提示框的弹出情况
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Boolean flag = Boolean.FALSE;
		try {
			// A missing Flag counts as false, which keeps the data-change check on. A true Flag
			// skips the check for this one close and is stored back as false, so the next close
			// checks again.
			if (this.getPageCache().get("Flag")!=null) {
				flag =(Boolean) HRJSONUtils.cast(this.getPageCache().get("Flag"), Boolean.class);
			}
			if (flag) {
				e.setCheckDataChange(false);
				flag = false;
			} else {
				e.setCheckDataChange(true);
			}
			this.getPageCache().put("Flag", HRJSONUtils.toString(flag));
		} catch (Exception ex) {
			logger.error(ex);
		}
	}
}
