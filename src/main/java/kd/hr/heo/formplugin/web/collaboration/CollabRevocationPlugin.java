/*
 * Revokes the collaboration assignments selected in a parent list, from a dialog. When the save
 * button is clicked, the dialog requires a reason. Inside a transaction it sets each selected
 * assignment to status "-1" and records the reason, the description, the current time and the
 * current user. Once that update completes, it counts the open assignments left on each affected
 * onboarding. Any onboarding with none left gets collab status "2". The dialog then returns
 * "success" to its parent and closes, and it refreshes the parent list only when the opener asked
 * for that.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.collab.dataservice.SendCollabAsgnServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * @see 列表撤销服务插件
 */
public class CollabRevocationPlugin extends HRDynamicFormBasePlugin {



    private static final Log logger = LogFactory.getLog(CollabRevocationPlugin.class);
    public static final String SAVE = "save";
    public static final DBRoute DB_ROUTE_HEO = new DBRoute("heo");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SAVE);
    }

    @Override
    public void click(EventObject evt) {
        // TX.required() gives a transaction handle that every exit from the try closes in the
        // finally block, including both early returns. Any exception marks it for rollback first.
        final TXHandle txHandle = TX.required();
        // Set to an empty array before the try so that it is still defined for checkIsLastCollab
        // after the block.
        Object[] ids = new Object[0];
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        try {
            Control control = (Control) evt.getSource();
            // The opener passes the selected list rows as a JSON string under "selectedRowIds",
            // which is cast into an Object array of ids.
            ids = HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Object[].class);
            if (control.getKey().equals(SAVE)) {
            	DynamicObject reasonObject = (DynamicObject)this.getModel().getValue("reason");
            	if (reasonObject != null) {
					HashMap<String, Object> assignmentsMap = new HashMap<>();
					assignmentsMap.put("reasonsforrepeal", reasonObject.getString("name"));
	            	assignmentsMap.put("description", (String)this.getModel().getValue("description"));
	            	assignmentsMap.put("finishdate", new Date());
	            	assignmentsMap.put("revocationer", RequestContext.get().getUserId());
	                // Status "-1" is the revoked state. The workbench card's total count leaves
	                // out exactly this value.
	                SendCollabAsgnServiceHelper.updateAssignmentsStatusById(ids, "-1", assignmentsMap);
				} else {
					this.getView().showErrorNotification((String) ResManager.loadKDString("撤销原因为必录信息！",
                            "CollabRevocationPlugin_0", "hr-heo-formplugin", new Object[0]));
					// With no reason chosen, nothing is written and the dialog stays open. The
					// finally block still closes the transaction, and the steps after the try are
					// skipped.
					return;
				}
            	
            }
            
        } catch (Exception e) {
            // Marking rollback undoes the status update. The early return keeps the dialog open
            // and skips the onboarding recount.
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification((String) ResManager.loadKDString("终止入职失败,请稍后再试！",
                    "CollabRevocationPlugin_1", "hr-heo-formplugin", new Object[0]));
            return;
        } finally {
            txHandle.close();
        }
        // Reached only when the try block neither returned nor threw. It runs after the
        // transaction handle has been closed.
        checkIsLastCollab(ids);
		this.getView().returnDataToParent("success");
		this.getView().close();
		// The parent list is refreshed and notified only when the opener set the custom parameter
		// "isExcute" to "doIt".
		if ("doIt".equals(formShowParameter.getCustomParam("isExcute"))) {
			this.toComfirmPage();
		}
    }
    
    /**
     * Requires the parent view to be a ListView. sendFormAction pushes the parent's refresh and
     * notification to the client, because this request belongs to the dialog.
     */
    private void toComfirmPage(){
		ListView parentView = (ListView) this.getView().getParentView();
        parentView.refresh();
        parentView.showSuccessNotification((String) ResManager.loadKDString("撤销成功！",
                "CollabRevocationPlugin_2", "hr-heo-formplugin", new Object[0]));
		this.getView().sendFormAction(parentView);
	}
    

	/**
	 * 获取选中行 判断这些协助申请的入职流程是否还有其他协助申请，如果已经没有了，则更新入职流程的协助状态
	 * @param sendassignmentids
	 */
	private static void checkIsLastCollab(Object[] sendassignmentids) {
		// Collects the onboarding record of each revoked assignment; the map below counts, per
		// onboarding, its assignments still awaiting acceptance or in progress.
		DynamicObject[] assignments=SendCollabAsgnServiceHelper.getSendAsgnsByid(sendassignmentids);
		// Holds one entry per revoked assignment. Two assignments on the same onboarding give a
		// repeated id, which the map below collapses.
		Object[] onbrds=new Object[assignments.length];
		int index=0;
		for(DynamicObject dynamicObject:assignments) {
			onbrds[index]=dynamicObject.getLong("onbrd.id");
			index++;
		}
		DynamicObject[] assignmentsByOnbrd=SendCollabAsgnServiceHelper.getSendAsgnsByOnbrd(onbrds);
		HashMap<Long,Integer> resultMap=new HashMap<>();
		for (Object onbrd:onbrds) {
			int count=0;
			for(DynamicObject dyaso:assignmentsByOnbrd) {
				String status=dyaso.getString("assignmentstatus");
				// The onboarding id is boxed in Object, so both sides are compared as strings.
				// Suppose onboarding 100 has revoked assignment A and assignment B in status "1":
				// the count is 1 and 100 is not updated. If B were in status "2", the count would
				// be 0 and 100 would be updated.
				if(String.valueOf(onbrd).equals(dyaso.getString("onbrd.id"))&&("0".equals(status)||"1".equals(status))) {
					count++;
				}
			}
			// The cast works because getLong's long value was autoboxed to Long when it was stored
			// in onbrds.
			resultMap.put((Long)onbrd, count);
		}
		Set<Long> ids=new LinkedHashSet<>();
		for (Map.Entry<Long, Integer> entry1 : resultMap.entrySet()) {
			// A count of zero means no assignment awaiting acceptance or in progress is left for
			// that onboarding. The set keeps the map's iteration order and drops repeats.
			if(entry1.getValue()<=0) {
				ids.add(entry1.getKey());
			}
			}
		// 更新预入职的协助状态
	    PreEnrollServiceHelper.updateCollabStatus(ids.toArray(), "2");
	}
	
}
