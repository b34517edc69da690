/*
 * Placeholder page shown inside one of the parent's section panels while that section has no
 * records; the targetPanel custom parameter names the panel and drives every switch here. On bind
 * it hides all three toolbar buttons of that section in the parent and sets the cardname title. It
 * also hides the newlabel and dotlabel links unless the enrollment status is "1". Clicking
 * newlabel opens the section's update form in the same panel and shows its cancel and save
 * buttons. It then stores the new page's id in the parent's page cache under a per-section key.
 * The nine panel keys are spelled identically in all four switches.
 */
package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.register.dataservice.PrepareEnrollServiceHelper;

/**
 * @desc :空界面插件
 */
public class MagicFunNullPlugin extends HRDynamicFormBasePlugin {

    private final static Log logger = LogFactory.getLog(HRDynamicFormBasePlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // If parsing fails, the error is logged and enrollId stays 0, and the status lookup runs
        // with 0.
        Long enrollId = 0L;
        try {
            enrollId = (Long) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException ex) {
            logger.error(ex);
        }
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");//入职准备

        // The click listener is registered only for status "1", so only then can newlabel clicks
        // reach click().
        if ("1".equals(enrollStatus)) {
            addClickListeners("newlabel");
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String targetPanel = (String) formShowParameter.getCustomParam("targetPanel");

        IFormView parentView = getView().getParentView();
        // Order matters: the parent's buttons are hidden and the title is set first, then
        // sendFormAction pushes the parent's visibility changes to the client.
        hideParentLabel(targetPanel, parentView);

        guideTips(targetPanel);
        getView().sendFormAction(parentView);
        Long enrollId = 0L;
        try {
            enrollId = (Long) (HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class));
        } catch (IOException ex) {
            logger.error(ex);
        }
        String enrollStatus = PrepareEnrollServiceHelper.getDataById(enrollId, "enrollstatus").getString("enrollstatus");//入职准备
        if (!"1".equals(enrollStatus)) {
            getView().setVisible(false, "newlabel", "dotlabel");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String targetPanel = (String) formShowParameter.getCustomParam("targetPanel");
        Long enrollId = 0L;
        try {
            enrollId = (Long) HRJSONUtils.cast((String) formShowParameter.getCustomParam("selectedRowIds"), Long.class);
        } catch (IOException ex) {
            logger.error(ex);
        }
        if (evt.getSource() instanceof Label) {

            Label label = (Label) evt.getSource();
            String clrStr = label.getKey();
            switch (clrStr) {
                case "newlabel":
                    IFormView parentView = getView().getParentView();
                    BaseShowParameter showParameter =new BaseShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    showParameter.getOpenStyle().setTargetKey(targetPanel);
                    String baseForm = grabBaseFormName(targetPanel, parentView);
                    // The enrollment id goes to the update form as a string under enrollid;
                    // LanguageAbilityEdit, for one, writes that into its person field.
                    showParameter.setCustomParam("enrollid", enrollId + "");
                    // The form opens only for a known panel and a nonzero enrollment id; 0 is what
                    // remains when parsing failed.
                    if (baseForm != null && enrollId != 0) {
                        showParameter.setFormId(baseForm);
                        parentView.showForm(showParameter);
                        PageCache pageCache = new PageCache(parentView.getPageId());
                        // The update page's id is read after showForm and stored in the parent's
                        // cache under the section key. For example, languagepanel uses langId, the
                        // same key LanguageAbilityPlugin.openEdit writes.
                        pageCache.put(getPagePacheId(targetPanel), showParameter.getPageId());

                        getView().sendFormAction(parentView);

                    }

                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Returns the update form id for a panel and, as a side effect, shows that section's cancel
     * and save buttons and hides its add or edit button. For example, trainpanel shows
     * bar_cantrainexp and bar_savetrainexp, hides bar_addtrainexp and returns heo_trainexp_update.
     * Unknown panels return null and change nothing.
     */
    private String grabBaseFormName(String targetPanel, IFormView parentView) {

        switch (targetPanel) {
            case "bankpanel":
                parentView.setVisible(true, "bar_cancerbank", "bar_savebank");
                parentView.setVisible(false, "bar_addbank");
                return "heo_bankcard_update";
            case "carrerexppanelap":
                parentView.setVisible(true, "bar_canwork", "bar_savework");
                parentView.setVisible(false, "bar_editwork");
                return "heo_careerexp_update";
            case "projectexppanelap":
                parentView.setVisible(true, "bar_canprojectexp", "bar_saveprojectexp");
                parentView.setVisible(false, "bar_editprojectexp");
                return "heo_projectexp_update";
            case "trainpanel":
                parentView.setVisible(true, "bar_cantrainexp", "bar_savetrainexp");
                parentView.setVisible(false, "bar_addtrainexp");
                return "heo_trainexp_update";
            case "languagepanel":
                parentView.setVisible(true, "bar_canlanguage", "bar_savelanguage");
                parentView.setVisible(false, "bar_editlanguage");
                return "heo_languages_update";
            case "positiontitlepanel":
                parentView.setVisible(true, "bar_cancertitle", "bar_savetitle");
                parentView.setVisible(false, "bar_addtitle");
                return "heo_preprotitle_update";
            case "qualpanel":
                parentView.setVisible(true, "bar_cancerqual", "bar_savequal");
                parentView.setVisible(false, "bar_addqual");
                return "heo_preocpqual_update";
            case "socialrelpanelap":
                parentView.setVisible(true, "btnsocialclose", "btnsocialsave");
                parentView.setVisible(false, "btnsocialadd");
                return "heo_socialrel_update";
            case "educationexppanelap":
                parentView.setVisible(true, "btneduclose", "btnedusave");
                parentView.setVisible(false, "btneduadd");
                return "heo_educationexp_update";
            default:
                return null;

        }

    }

    /**
     * Hides the add or edit, cancel and save buttons of the section, so the parent shows none of
     * them while the empty page is up; unknown panels leave the toolbar as it is.
     */
    private void hideParentLabel(String targetPanel, IFormView parentView) {

        switch (targetPanel) {
            case "bankpanel":
                parentView.setVisible(false, "bar_addbank", "bar_cancerbank", "bar_savebank");
                break;
            case "carrerexppanelap":
                parentView.setVisible(false, "bar_editwork", "bar_canwork", "bar_savework");
                break;
            case "projectexppanelap":
                parentView.setVisible(false, "bar_editprojectexp", "bar_canprojectexp", "bar_saveprojectexp");
                break;
            case "trainpanel":
                parentView.setVisible(false, "bar_addtrainexp", "bar_cantrainexp", "bar_savetrainexp");
                break;
            case "languagepanel":
                parentView.setVisible(false, "bar_editlanguage", "bar_canlanguage", "bar_savelanguage");
                break;
            case "positiontitlepanel":
                parentView.setVisible(false, "bar_addtitle", "bar_cancertitle", "bar_savetitle");
                break;
            case "qualpanel":
                parentView.setVisible(false, "bar_addqual", "bar_cancerqual", "bar_savequal");
                break;
            case "socialrelpanelap":
                parentView.setVisible(false, "btnsocialadd", "btnsocialclose", "btnsocialsave");
                break;
            case "educationexppanelap":
                parentView.setVisible(false, "btneduadd", "btneduclose", "btnedusave");
                break;
            default:
                break;

        }

    }

    /**
     * Maps a panel to the parent page-cache key that holds the id of its open update page, for
     * example qualpanel to qualId. Unknown panels give null.
     */
    private String getPagePacheId(String targetPanel) {

        switch (targetPanel) {
            case "carrerexppanelap":
                return "workPageId";
            case "projectexppanelap":
                return "projectPageId";
            case "languagepanel":
                return "langId";
            case "trainpanel":
                return "trainId";
            case "positiontitlepanel":
                return "titleId";
            case "qualpanel":
                return "qualId";
            case "bankpanel":
                return "bankId";
            case "socialrelpanelap":
                return "socialPageId";
            case "educationexppanelap":
                return "eduPageId";
            default:
                return null;

        }

    }

    /**
     * Sets the cardname label, cast to Label, to the localized section title; unknown panels keep
     * the label's designed text.
     */
    private void guideTips(String targetPanel) {
        Label label = (Label) getControl("cardname");
        switch (targetPanel) {
            case "carrerexppanelap":
                label.setText(ResManager.loadKDString("工作经历信息", "MagicFunNullPlugin_0", "hr-heo-formplugin", new Object[0]));
                break;
            case "projectexppanelap":
                label.setText(ResManager.loadKDString("项目经历信息", "MagicFunNullPlugin_1", "hr-heo-formplugin", new Object[0]));
                break;
            case "languagepanel":
                label.setText(ResManager.loadKDString("语言能力信息", "MagicFunNullPlugin_2", "hr-heo-formplugin", new Object[0]));
                break;
            case "trainpanel":
                label.setText(ResManager.loadKDString("培训经历信息", "MagicFunNullPlugin_3", "hr-heo-formplugin", new Object[0]));
                break;
            case "positiontitlepanel":
                label.setText(ResManager.loadKDString("职称信息", "MagicFunNullPlugin_4", "hr-heo-formplugin", new Object[0]));
                break;
            case "qualpanel":
                label.setText(ResManager.loadKDString("职业资格信息", "MagicFunNullPlugin_5", "hr-heo-formplugin", new Object[0]));
                break;
            case "bankpanel":
                label.setText(ResManager.loadKDString("银行卡信息", "MagicFunNullPlugin_6", "hr-heo-formplugin", new Object[0]));
                break;
            case "socialrelpanelap":
                label.setText(ResManager.loadKDString("社会关系信息", "MagicFunNullPlugin_7", "hr-heo-formplugin", new Object[0]));
                break;
            case "educationexppanelap":
                label.setText(ResManager.loadKDString("教育经历信息", "MagicFunNullPlugin_8", "hr-heo-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

}
