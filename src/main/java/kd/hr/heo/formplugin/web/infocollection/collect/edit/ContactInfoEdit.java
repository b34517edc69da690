/*
 * Loads a person's contact information for a collection template page and edits the living and
 * home addresses through modal dialogs. getDataFromDb reads the contact record and builds display
 * strings liveshow and homeshow from the division full name plus the detail address.
 * registerListener makes those two display fields clickable; click opens the matching edit form
 * with the current values, using the display field name as close-back key so closedCallBack writes
 * the returned division, detail and rebuilt display string into the model. Emptying a display
 * field clears its two underlying fields, and those underlying fields are reported through
 * getHiddenFieldList.
 */
package kd.hr.heo.formplugin.web.infocollection.collect.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.dbquery.QueryContactData;
import kd.hr.heo.business.other.dataservice.AdminDivisionHelper;
import kd.hr.heo.formplugin.web.infocollection.collect.AbstractCollTemplateViewPlugin;
import kd.hr.heo.formplugin.web.infocollection.utils.TemplatePreviewUtils;

public class ContactInfoEdit extends AbstractCollTemplateViewPlugin {

    private static final String LIVE_SHOW = "liveshow";
    private static final String HOME_SHOW = "homeshow";
    private static final String PAGE_LIVE_EDIT = "heo_collliveaddress_edit";
    private static final String PAGE_HOME_EDIT = "heo_collhomeaddress_edit";
    private static final String KEY_LIVEADDRESS = "liveaddress";
    private static final String KEY_HOMEADDRESS = "homeaddress";

    /**
     * 个人联系信息字段
     */
    private static final String[] infos = new String[] {"id", "phone", "otherphone", "peremail", "home",
            "live", "telephone", "qq", "wechat",
            "e1name", "e1relation", "e1phone",
            "e2name", "e2relation", "e2phone",
            "liveaddress", "homeaddress"};

    /**
     * Underlying address fields that are edited only through the dialogs and shown through
     * liveshow and homeshow.
     */
    private static final String[] HIDDEN_FIELD = {
            KEY_LIVEADDRESS, KEY_HOMEADDRESS, "live", "home"};

    @Override
    protected List<Map<String, String>> getHiddenFieldList(Map<String, String> pageMap) {
        List<Map<String, String>> list = new ArrayList<>(HIDDEN_FIELD.length);
        // With no page map or no nodeid an empty list is returned, so no fields are reported as
        // hidden.
        if (pageMap.isEmpty()) {
            return list;
        }
        String nodeId = pageMap.get("nodeid");
        if (HRStringUtils.isEmpty(nodeId)) {
            return list;
        }
        for (String field : HIDDEN_FIELD) {
            // Each hidden entry pairs the page's node id with one field name and an empty third
            // value.
            Map<String, String> map = packHiddeMap(nodeId, field, "");
            list.add(map);
        }
        return list;
    }

    @Override
    protected Map<String, Object> getDataFromDb(List<Map<String, String>> currentFieldList, Map<String, String> pageMap,
        IPageCache pageCache) {
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        DynamicObject dynamicObject = QueryContactData.queryPerContactInfo(personId);

        // When no contact record exists, no display keys are added and the map is whatever
        // getValueMap gives for null.
        Map<String, Object> map = getValueMap(dynamicObject, infos);

        if (dynamicObject != null) {
            // Format is full division name, "_", detail address: full name F and detail D give
            // "F_D". If the detail address is empty the display is empty, even when a division is
            // set.
            String liveShow = AdminDivisionHelper.getFullName(dynamicObject.getString("live")) + "_"
                    + dynamicObject.getString(KEY_LIVEADDRESS);
            map.put(
                LIVE_SHOW,
                HRStringUtils.isEmpty(dynamicObject.getString(KEY_LIVEADDRESS)) ? "" : liveShow);
            String homeShow = AdminDivisionHelper.getFullName(dynamicObject.getString("home")) + "_"
                    + dynamicObject.getString(KEY_HOMEADDRESS);
            map.put(
                HOME_SHOW,
                HRStringUtils.isEmpty(dynamicObject.getString(KEY_HOMEADDRESS)) ? "" : homeShow);
        }
        return map;
    }

    @Override
    protected QFilter getQueryFilter() {
        Long personId = TemplatePreviewUtils.getPersonId(this.getView().getFormShowParameter());
        return new QFilter("person", "=", personId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the two display fields would not reach click below.
        this.addClickListeners(new String[] {LIVE_SHOW, HOME_SHOW});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case LIVE_SHOW:
                // Only emptying the display field acts: division and detail address are cleared
                // together. Editing it to other text leaves them unchanged.
                if (HRObjectUtils.isEmpty(this.getValueByCheck(LIVE_SHOW))) {
                    this.getModel().setValue("live", null);
                    this.getModel().setValue(KEY_LIVEADDRESS, null);
                }
                break;
            case HOME_SHOW:
                if (HRObjectUtils.isEmpty(this.getValueByCheck(HOME_SHOW))) {
                    this.getModel().setValue("home", null);
                    this.getModel().setValue(KEY_HOMEADDRESS, null);
                }
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case LIVE_SHOW:
                // The current division and detail are passed as custom params "address" and
                // "lgaddress", the same keys read back from the returned data in closedCallBack.
                this.showAddressForm(PAGE_LIVE_EDIT, LIVE_SHOW, this.getValueByCheck("live"),
                    this.getValueByCheck(KEY_LIVEADDRESS));
                break;
            case HOME_SHOW:
                this.showAddressForm(PAGE_HOME_EDIT, HOME_SHOW, this.getValueByCheck("home"),
                    this.getValueByCheck(KEY_HOMEADDRESS));
                break;
            default:
        }
    }


    private void showAddressForm(String formId, String closeBackKey, Object address, Object lgaddress) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The action id of the close callback is the display field key, which closedCallBack
        // switches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, closeBackKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("address", address);
        showParameter.setCustomParam("lgaddress", lgaddress);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionId = e.getActionId();
        // Return data is null when the dialog closes without returning anything; then both cases
        // leave the model untouched.
        HashMap<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();

        switch (actionId) {
            case LIVE_SHOW:
                if (returnData != null) {
                    String live = (String) returnData.get("address");
                    String liveAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("live", live);
                    this.getModel().setValue(KEY_LIVEADDRESS, liveAddress);
                    // Rebuilds the display in the same "F_D" form as getDataFromDb, but without
                    // the empty-detail check, so an empty detail still gives "F_".
                    this.getModel().setValue(LIVE_SHOW, AdminDivisionHelper.getFullName(live) + "_" + liveAddress);
                }
                break;
            case HOME_SHOW:
                if (returnData != null) {
                    String home = (String) returnData.get("address");
                    String homeAddress = (String) returnData.get("lgaddress");
                    this.getModel().setValue("home", home);
                    this.getModel().setValue(KEY_HOMEADDRESS, homeAddress);
                    this.getModel().setValue(HOME_SHOW, AdminDivisionHelper.getFullName(home) + "_" + homeAddress);
                }
                break;
            default:
        }
    }
}
