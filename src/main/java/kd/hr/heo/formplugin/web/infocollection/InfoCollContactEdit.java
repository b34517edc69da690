/*
 * Edit form for a person's contact details. Before binding it loads the contact record for the
 * person in custom param "id" and copies the listed fields into the model. Home and residence
 * addresses are each held as an administrative division plus a detail address, and are shown in a
 * single read-only display field. Clicking a display field opens a modal address editor. The
 * editor's returned values are written back through closedCallBack, and clearing a display field
 * also clears both values behind it.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.formplugin.web.infocollection.utils.InfoCollectionUtils;

public class InfoCollContactEdit extends HRDataBaseEdit {

    private static final String LIVE_SHOW = "liveshow";
    private static final String HOME_SHOW = "homeshow";
    private static final String PAGE_LIVE_EDIT = "heo_collliveaddress_edit";
    private static final String PAGE_HOME_EDIT = "heo_collhomeaddress_edit";
    private static final String KEY_LIVEADDRESS = "liveaddress";
    private static final String KEY_HOMEADDRESS = "homeaddress";
    /**
     * Field keys copied one for one from the queried contact record into the model.
     */
    private static final String[] infos = new String[] {"id", "phone", "otherphone", "peremail",
            "home", "live", "telephone", "qq", "wechat", "e1name", "e1relation", "e1phone",
            "e2name", "e2relation", "e2phone", KEY_LIVEADDRESS, KEY_HOMEADDRESS};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners, click() would not receive events for the two display fields.
        this.addClickListeners(new String[]{LIVE_SHOW, HOME_SHOW});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setInfo();
    }

    private void setInfo() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
        // The person id is also stored in the model's "person" field so the saved record stays
        // linked to that person.
        Long personId = HRJSONUtils.getLongValOfCustomParam(customParam);
        this.getView().getModel().setValue("person",personId);
        DynamicObject dynamicObject = QueryContactData.queryPerContactInfo(personId);
        InfoCollectionUtils.putValueToMap(this.getView(), dynamicObject, infos);
        //地址显示为：行政区划全称_详细地址，详细地址为空时不显示
        String liveShow = AdminDivisionHelper.getFullName(dynamicObject.getString("live")) + "_" + dynamicObject.getString(KEY_LIVEADDRESS);
        this.getModel().setValue(LIVE_SHOW, HRStringUtils.isEmpty(dynamicObject.getString(KEY_LIVEADDRESS)) ? "" : liveShow);
        String homeShow = AdminDivisionHelper.getFullName(dynamicObject.getString("home")) + "_" + dynamicObject.getString(KEY_HOMEADDRESS);
        this.getModel().setValue(HOME_SHOW, HRStringUtils.isEmpty(dynamicObject.getString(KEY_HOMEADDRESS)) ? "" : homeShow);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch(e.getProperty().getName()) {
            case LIVE_SHOW:
                // Only emptying the display clears the division and detail; any other change to it
                // leaves them untouched.
                if (HRObjectUtils.isEmpty(this.getModel().getValue(LIVE_SHOW))) {
                    this.getModel().setValue("live", null);
                    this.getModel().setValue(KEY_LIVEADDRESS, null);
                }
                break;
            case HOME_SHOW:
                if (HRObjectUtils.isEmpty(this.getModel().getValue(HOME_SHOW))) {
                    this.getModel().setValue("home", null);
                    this.getModel().setValue(KEY_HOMEADDRESS, null);
                }
                break;
            default: {
                break;
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch(key) {
            case LIVE_SHOW:
                // The editor receives the current division as "address" and the detail as
                // "lgaddress", the same keys it returns on close.
                showAddressForm(PAGE_LIVE_EDIT, LIVE_SHOW, this.getModel().getValue("live"), this.getModel().getValue(KEY_LIVEADDRESS));
                break;
            case HOME_SHOW:
                showAddressForm(PAGE_HOME_EDIT, HOME_SHOW, this.getModel().getValue("home"), this.getModel().getValue(KEY_HOMEADDRESS));
                break;
            default: {
                break;
            }
        }
    }

    private void showAddressForm(String formId, String closeBackKey, Object address, Object lgaddress) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The display key serves as the callback action id, so closedCallBack knows which address
        // pair to update.
        showParameter.setCloseCallBack(new CloseCallBack(this,closeBackKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("address",address);
        showParameter.setCustomParam("lgaddress",lgaddress);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Returned data is null when the editor closes without returning anything, and each branch
        // then leaves the model unchanged.
        HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
        switch(actionId) {
            case LIVE_SHOW:
                if (returnData != null) {
                    String live = (String) returnData.get("address");
                    String liveAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("live",live);
                    this.getModel().setValue(KEY_LIVEADDRESS,liveAddress);
                    // Unlike setInfo, the display is rebuilt here without checking whether the
                    // returned detail is empty.
                    this.getModel().setValue(LIVE_SHOW,AdminDivisionHelper.getFullName(live) + "_" + liveAddress);
                }
                break;
            case HOME_SHOW:
                if (returnData != null) {
                    String home = (String) returnData.get("address");
                    String homeAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("home",home);
                    this.getModel().setValue(KEY_HOMEADDRESS,homeAddress);
                    this.getModel().setValue(HOME_SHOW,AdminDivisionHelper.getFullName(home) + "_" + homeAddress);
                }
                break;
            default: {
                break;
            }
        }
    }

}
