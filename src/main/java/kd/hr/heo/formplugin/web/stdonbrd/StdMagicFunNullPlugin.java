/*
 * Shows a placeholder form inside one section panel of a parent onboarding view, for certificate,
 * bank card, career or education data, and offers a "newlabel" link that replaces nothing but
 * opens that section's update form into the same panel. Each lifecycle method reads the record id
 * again from the "selectedRowIds" custom parameter and the section from "targetPanel". The
 * record's audit status decides both whether the link gets a click listener and whether it is
 * visible. On click, the opened form's page id is written into the parent page's cache under a key
 * chosen per panel. Parent toolbar buttons for the panel are hidden while the placeholder binds
 * and switched to save and close mode when the update form opens.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.stdonbrd.StdOnbrdServiceHelper;

/**
 * 无魔术功能时打开的界面提示
 *
 */
public class StdMagicFunNullPlugin extends HRDynamicFormBasePlugin {

    private static final Log logger = LogFactory.getLog(HRDynamicFormBasePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Starts at 0 so that a parameter that cannot be parsed only logs the error and the lookup
        // below still runs, with id 0.
        Long enrollId = 0L;
        try {
            enrollId =
                (Long)HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException e1) {
            logger.error(e1);
        }
        // Only the auditstatus field is loaded; a null result means no record exists for the id,
        // which also covers the id 0 fallback.
        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(enrollId, "auditstatus");
        if (enrollObject != null) {
            String auditStatus = enrollObject.getString("auditstatus");
            // The listener is registered only for audit status A or G, or when no record is found,
            // so in any other status clicks on newlabel never reach click().
            if (HRStringUtils.equals("A", auditStatus) || HRStringUtils.equals("G", auditStatus)) {
                this.addClickListeners("newlabel");
            }
        } else {
            this.addClickListeners("newlabel");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String targetPanel = (String)formShowParameter.getCustomParam("targetPanel");
        IFormView parentView = this.getView().getParentView();
        // targetPanel must not be null, because a Java switch on a null String throws
        // NullPointerException in hideParentLabel and guideTips.
        this.hideParentLabel(targetPanel, parentView);
        this.guideTips(targetPanel);
        // Sends the visibility changes made on the parent view during this binding to the client.
        this.getView().sendFormAction(parentView);
        Long enrollId = 0L;
        try {
            enrollId =
                (Long)HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException e1) {
            logger.error(e1);
        }
        DynamicObject enrollObject = StdOnbrdServiceHelper.getOriginalDataById(enrollId, "auditstatus");
        if (enrollObject != null) {
            String auditStatus = enrollObject.getString("auditstatus");
            // Mirrors registerListener: when the link has no click listener, it and its dot are
            // hidden as well.
            if (!(HRStringUtils.equals("A", auditStatus) || HRStringUtils.equals("G", auditStatus))) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"newlabel", "dotlabel"});
            }
            // The parent page's cache entry "pagestatus" is compared with the VIEW status text, so
            // a parent opened read-only hides the link even for status A or G.
            if (HRStringUtils.equals(new PageCache(parentView.getPageId()).get("pagestatus"),
                OperationStatus.VIEW.toString())) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"newlabel", "dotlabel"});
            }
        } else {
            // With no record, for example a new bill, the link is shown.
            this.getView().setVisible(Boolean.TRUE, new String[] {"newlabel", "dotlabel"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String targetPanel = (String)formShowParameter.getCustomParam("targetPanel");
        Long enrollId = 0L;
        try {
            enrollId =
                (Long)HRJSONUtils.cast((String)formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException e) {

            logger.error(e);
        }
        // Only label sources are handled, and only the newlabel key does anything.
        if (evt.getSource() instanceof Label) {
            Label label = (Label)evt.getSource();
            switch (label.getKey()) {
                case "newlabel":
                    IFormView parentView = this.getView().getParentView();
                    BaseShowParameter showParameter = new BaseShowParameter();
                    // The update form opens inside the parent's container named by targetPanel,
                    // which places it in the same panel as this form.
                    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    showParameter.getOpenStyle().setTargetKey(targetPanel);
                    // Besides returning the form id, this call already switches the parent's
                    // buttons to save and close mode, even when the form is not opened below.
                    String baseForm = this.grabBaseFormName(targetPanel, parentView);
                    // The same id goes into both parameters as text; for example 123 becomes
                    // "123".
                    showParameter.setCustomParam("enrollid", enrollId + "");
                    showParameter.setCustomParam("person", enrollId + "");
                    // Nothing opens for a panel key without an update form (null) or when the id
                    // is 0 because parsing failed.
                    if (baseForm != null && enrollId != 0L) {
                        showParameter.setFormId(baseForm);
                        parentView.showForm(showParameter);
                        PageCache pageCache = new PageCache(parentView.getPageId());
                        // For example, bankpanel stores the new page id under "bankId" in the
                        // parent page's cache.
                        pageCache.put(this.getPagePacheId(targetPanel), showParameter.getPageId());
                        this.getView().sendFormAction(parentView);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a panel key to its update form and, on the parent, shows the save and close buttons and
     * hides the modify or add button; an unknown key changes nothing and returns null.
     */
    private String grabBaseFormName(String targetPanel, IFormView parentView) {
        switch (targetPanel) {
            case "percrepanelap":
                parentView.setVisible(Boolean.TRUE, new String[] {"btnpercresave", "btnpercreclose"});
                parentView.setVisible(Boolean.FALSE, new String[] {"btnpercremodify"});
                return "heo_stdpercre_update";
            case "bankpanel":
                parentView.setVisible(Boolean.TRUE, new String[] {"bar_cancerbank", "bar_savebank"});
                parentView.setVisible(Boolean.FALSE, new String[] {"bar_addbank"});
                return "heo_stdbankcard_update";
            case "carrerexppanelap":
                parentView.setVisible(Boolean.TRUE, new String[] {"bar_canwork", "bar_savework"});
                parentView.setVisible(Boolean.FALSE, new String[] {"bar_editwork"});
                return "heo_stdcareerexp_update";
            case "educationexppanelap":
                parentView.setVisible(Boolean.TRUE, new String[] {"btneduclose", "btnedusave"});
                parentView.setVisible(Boolean.FALSE, new String[] {"btneduadd"});
                return "heo_stdeduexp_update";
            default:
                return null;
        }
    }

    /**
     * Hides all three buttons of the panel, so no edit, save or close action is offered while this
     * placeholder is shown.
     */
    private void hideParentLabel(String targetPanel, IFormView parentView) {
        switch (targetPanel) {
            case "percrepanelap":
                parentView.setVisible(Boolean.FALSE,
                    new String[] {"btnpercremodify", "btnpercresave", "btnpercreclose"});
                break;
            case "bankpanel":
                parentView.setVisible(Boolean.FALSE,
                    new String[] {"bar_addbank", "bar_cancerbank", "bar_savebank"});
                break;
            case "carrerexppanelap":
                parentView.setVisible(Boolean.FALSE,
                    new String[] {"bar_editwork", "bar_canwork", "bar_savework"});
                break;
            case "educationexppanelap":
                parentView.setVisible(Boolean.FALSE,
                    new String[] {"btneduadd", "btneduclose", "btnedusave"});
                break;
            default:
                break;
        }
    }

    /**
     * Gives the parent page-cache key for each panel; an unknown panel gives null.
     */
    private String getPagePacheId(String targetPanel) {
        switch (targetPanel) {
            case "percrepanelap":
                return "percrePageId";
            case "carrerexppanelap":
                return "workPageId";
            case "bankpanel":
                return "bankId";
            case "educationexppanelap":
                return "eduPageId";
            default:
                return null;
        }
    }

    /**
     * Sets the cardname label to the localized section name; an unknown panel leaves the label
     * text as it is.
     */
    private void guideTips(String targetPanel) {
        Label label = (Label)this.getControl("cardname");
        switch (targetPanel) {
            case "percrepanelap":
                label.setText(
                    ResManager.loadKDString("证件信息", "StdMagicFunNullPlugin_0", "hr-heo-formplugin", new Object[0]));
                break;
            case "carrerexppanelap":
                label.setText(
                    ResManager.loadKDString("工作经历信息", "StdMagicFunNullPlugin_1", "hr-heo-formplugin", new Object[0]));
                break;
            case "bankpanel":
                label.setText(
                    ResManager.loadKDString("银行卡信息", "StdMagicFunNullPlugin_2", "hr-heo-formplugin", new Object[0]));
                break;
            case "educationexppanelap":
                label.setText(
                    ResManager.loadKDString("教育经历信息", "StdMagicFunNullPlugin_3", "hr-heo-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

}
