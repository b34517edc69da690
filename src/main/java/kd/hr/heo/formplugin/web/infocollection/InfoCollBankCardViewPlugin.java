/*
 * Preview-page plugin that shows a person's bank card entries. Before binding it shows the
 * "flexcontext" container and hides the title label and checkbox; after binding it hides
 * "buttonap". getEntryData loads the bank records for a registration id. getFlexContext builds the
 * panel through InfoCollBankCardView, but first may hide and disable each row's edit and delete
 * controls, depending on the person's pre-enrollment record.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.file.dataservice.BankInfoServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.view.InfoCollBankCardView;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

/**
 * @class： InfoCollBankCardViewPlugin
 * @desc： 候聘通预览页，用于展示银行卡信息
 */
public class InfoCollBankCardViewPlugin extends AbstractInfoCollExpViewPlugin{
    private static final String KEY_EDITIMGAP = "edit";
    private static final String KEY_DELETEIMGAP = "delete";
    private static final String KEY_FLEX_CONTEXT = "flexcontext";
    private static final String[] KEY_HIDDEN_ARRAY = new String[]{"lbltitle","checkbox"};

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		getView().setVisible(false, new String[] {"buttonap"});	
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
        getView().setVisible(true, KEY_FLEX_CONTEXT);
        getView().setVisible(false, KEY_HIDDEN_ARRAY);
	}

	@Override
	public FlexPanelAp getFlexContext(DynamicObject[] dynamicObjects){
		final InfoCollBankCardView infoCollBankCardView = new InfoCollBankCardView();
		// Row controls are locked on the view by record-id key before the panel itself is built.
		setBankCardEditAble(dynamicObjects);
		return infoCollBankCardView.createBankCardAp(dynamicObjects);
	}


	@Override
	DynamicObject[] getEntryData(Long ofbRegistrationId) {
		return BankInfoServiceHelper.getAllDataByEnrollId(ofbRegistrationId);
	}

    private void setBankCardEditAble(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null) {
            return;
        }
        Long onbrdId = TemplatePreviewUtils.getPersonId(getView().getFormShowParameter());
        if (null == onbrdId) {
            return;
        }
        final DynamicObject info = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        if(info == null){
            return;
        }
        // Rows are locked only when the pre-enrollment "operation" equals "3"; any other value, or
        // no person id or record, leaves the controls as built.
        final boolean flag = info.getString("operation").equals("3");
        if (!flag) {
            return ;
        }
        int size = dynamicObjects.length;
        Long id = null;
        for (int i = 0; i < size; i++) {
            id = dynamicObjects[i].getLong("id");
            setHidden("edit",id);
            setHidden("delete", id);
        }
    }

    private void setHidden(String key, Long id) {
        if (!HRStringUtils.isEmpty(key) && id != null) {
            // Row keys are the base key followed by the record id, e.g. "edit" and id 1001 give
            // "edit1001"; that control is both hidden and disabled.
            key = key + id.toString();
            getView().setVisible(false, key);
            getView().setEnable(false, key);
        }
    }
}
