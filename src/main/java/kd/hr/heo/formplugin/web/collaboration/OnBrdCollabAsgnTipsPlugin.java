/*
 * Shows a popup that lists up to four collaboration assignments of one onboarding record, each as
 * a name label and a colored status label, and opens that person's enrollment bill from a detail
 * label. Before binding, the assignments are fetched sorted by status, reordered so that entries
 * with status "-1" go last, trimmed to four slots, and used both to hide the unused panels and to
 * rewrite the labels' metadata. The opener's page cache records which persons already have a bill
 * tab open, so a second click only shows a prompt and closes this popup.
 */
package kd.hr.heo.formplugin.web.collaboration;

import java.util.EventObject;
import java.util.Stack;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.EnrollPersonInfoServiceHelper;
import kd.hr.heo.business.collab.dataservice.SenCollabSelAsgnServiceHelper;

public class OnBrdCollabAsgnTipsPlugin extends AbstractFormPlugin {
    private static final String DETAIL_LBL = "detaillbl";
    private static final String LABELAP = "labelap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The same "selectedRowIds" custom parameter is read again in click, where it is treated
        // as a person id.
        long enrollFid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("selectedRowIds"));
        DynamicObject[] dy = SenCollabSelAsgnServiceHelper.getDataByOnbrdId(enrollFid,"assignmentstatus asc");
        // Reordering must happen before showLine and setLabelValue, because both rely on the
        // trimmed length of at most four.
        dy = orderData(dy);
        showLine(dy.length);
        setLabelValue(dy);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only the detail label is built here, so that this plugin is registered as its click
        // listener; other keys keep their default controls.
        if (DETAIL_LBL.equals(e.getKey())) {
            Label label = new Label();
            label.setKey(e.getKey());
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("detaillbl".equals(control.getKey())) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            long personId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("selectedRowIds"));
            String personName = EnrollPersonInfoServiceHelper.getPersonName(personId);
            openEnrollBillPage(personId + "", personName);
        }
    }

    /**
     * Keeps at most four assignments: non-revoked ones first, then revoked ones in the remaining slots.
     * @param dy assignments to order
     * @return the ordered assignments
     */
    private DynamicObject[]  orderData(DynamicObject[] dy){
        // The result holds min(length, 4) slots. With three assignments the array has three slots,
        // so no slot is left null.
        int size = dy.length;
        if(dy.length > 3){
            size = 4;
        }
        DynamicObject[] orderedObj = new DynamicObject[size];
        int count = 0;
        // Status "-1" entries are held back on a stack and only fill the slots that other statuses
        // leave empty. Because they are popped, the last one fetched comes first. Example:
        // statuses [-1a, -1b, 0, 1, 2] give [0, 1, 2, -1b].
        Stack<DynamicObject> dyStack = new Stack<>();
        for (DynamicObject object : dy) {
            String status = object.getString("assignmentstatus");
            if ("-1".equals(status)) {
                dyStack.push(object);
            } else {
                // Once four slots are filled, later entries are ignored, including any status "-1"
                // entries that come after this point.
                if (count > 3) {
                    break;
                }
                orderedObj[count] = object;
                count++;
            }
        }
        // fill the remaining slots with revoked assignments
        while (count <= 3 && !dyStack.isEmpty()) {
            DynamicObject object = dyStack.pop();
            orderedObj[count] = object;
            count++;
        }
        return orderedObj;
    }

    private void setLabelValue(DynamicObject[] dy) {
        for (int i = 0; i < dy.length; i++) {
            // Assignment i owns the pair labelap(2i+1) for its name and labelap(2i+2) for its
            // status. For example, i = 0 uses labelap1 and labelap2, and i = 3 uses labelap7 and
            // labelap8.
            int labelNumber = (i + 1) * 2;
            // assignment name
            String asgn = dy[i].getString("assignment.name");
            String labelKey = LABELAP + (labelNumber - 1);
            setLabelAp(labelKey,asgn,"#333333",i);
            // assignment status text
            String statusStr = dy[i].getString("assignmentstatus");
            String status = getStatus(statusStr);
            // assignment status color
            String statusColor = getColor(statusStr);
            labelKey = LABELAP + labelNumber;
            setLabelAp(labelKey,status,statusColor,i);
        }
    }

    private String getStatus(String statusNum) {
        switch (statusNum) {
            // Only the four codes "0", "1", "2" and "-1" have a localized text. Any other code
            // yields null as the label text.
            case "0":
                return ResManager.loadKDString("\u25cf \u5f85\u63a5\u53d7", "OnBrdCollabAsgnTipsPlugin_0", "hr-heo-formplugin", new Object[0]);
            case "1":
                return ResManager.loadKDString("\u25cf \u8fdb\u884c\u4e2d", "OnBrdCollabAsgnTipsPlugin_1", "hr-heo-formplugin", new Object[0]);
            case "2":
                return ResManager.loadKDString("\u25cf \u5df2\u5b8c\u6210", "OnBrdCollabAsgnTipsPlugin_2", "hr-heo-formplugin", new Object[0]);
            case "-1":
                return ResManager.loadKDString("\u25cf \u5df2\u64a4\u9500", "OnBrdCollabAsgnTipsPlugin_3", "hr-heo-formplugin", new Object[0]);
            default:
                return null;
        }
    }

    private String getColor(String statusNum) {
        switch (statusNum) {
            case "0":
                return "#FD6C6A";
            case "1":
                return "#55A0F5";
            case "2":
                return "#26B175";
            case "-1":
                return "#7f7f7f";
            default:
                // An unknown code falls back to the same dark color that is used for the
                // assignment names.
                return "#333333";
        }
    }

    private void setLabelAp(String labelKey,String textValue,String textColor, int count ) {
        // Builds fresh label metadata with the given text and color and pushes it to the client,
        // which replaces the design-time text of that label key.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelKey);
        labelAp.setKey(labelKey);
        labelAp.setName(new LocaleString(textValue));
        labelAp.setForeColor(textColor);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
    }

    // hides the panels that have no assignment to show
    private void showLine(int size) {
        IFormView formView = getView();
        // The lengths passed in are already capped at four by orderData; the clamp keeps the
        // switch limited to cases 0 to 4.
        if (size > 4) {
            size = 4;
        }
        switch (size) {
            case 0:
                // Panels are hidden from the highest one downward, so a list of n assignments
                // leaves only the first n panels visible.
                formView.setVisible(false, "onepanel", "twopanel", "threepanel", "fourpanel");
                break;
            case 1:
                formView.setVisible(false, "twopanel", "threepanel", "fourpanel");
                break;
            case 2:
                formView.setVisible(false, "threepanel", "fourpanel");
                break;
            case 3:
                formView.setVisible(false, "fourpanel");
                break;
            case 4:
            default:
                break;
        }
    }

    /**
     * Opens the enrollment bill of the person in a new tab, unless it is already open.
     * @param personId person id
     * @param personName person name
     */
    private void openEnrollBillPage(String personId, String personName) {
        // The open-page record is kept in the parent view's page cache, so it outlives this popup,
        // which closes on every path.
        PageCache parentPageCache = new PageCache(getView().getParentView().getPageId());
        String getPageId = parentPageCache.get("pageId" + personId);
        // page already opened
        if (!StringUtils.isEmpty(getPageId)) {
            ConfirmCallBackListener close = new ConfirmCallBackListener("close");
            getView().showConfirm(ResManager.loadKDString("\u8be5\u9875\u9762\u5df2\u6253\u5f00\uff0c\u8bf7\u52ff\u91cd\u590d\u70b9\u51fb", "OnBrdCollabAsgnTipsPlugin_4", "hr-heo-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, close);
            getView().close();
            return;
        }
        // The bill opens editable unless the person's enrollment status is "-1" or "2", in which
        // case it opens read-only.
        String enrollStatus = EnrollPersonInfoServiceHelper.getEnrollStatus(Long.parseLong(personId));
        OperationStatus op = OperationStatus.EDIT;
        // revoked or completed bills are opened read-only
        if (HRStringUtils.equals(enrollStatus, "-1")
                || HRStringUtils.equals(enrollStatus, "2")) {
            op = OperationStatus.VIEW;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("heo_enrollhandlebill");
        showParameter.setStatus(op);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("person", personId);
        showParameter.setCaption(ResManager.loadKDString("\u5165\u804c\u5355\u636e", "OnBrdCollabAsgnTipsPlugin_5", "hr-heo-formplugin", new Object[0]) + " - " + personName);
        // The close callback points the parent view's list plugin at this bill, using the action
        // key "callback_pageid".
        showParameter.setCloseCallBack(new CloseCallBack("kd.hr.heo.formplugin.web.processing.EnrollProceduresList", "callback_pageid"));
        showParameter.setCustomParam("sorce", "card");

        // The bill is shown through the parent view, and sendFormAction pushes that parent's
        // pending actions to the client before this popup closes.
        getView().getParentView().showForm(showParameter);
        getView().sendFormAction(getView().getParentView());
        getView().close();
        // remember the opened page so it is not opened twice
        String pageId = showParameter.getPageId();
        PageCache pageCache = new PageCache(getView().getParentView().getPageId());
        pageCache.put("pageId" + personId, pageId);
    }
}
