/*
 * Runs a dialog that records whether the selected people have signed an internship agreement, plus
 * an optional sign note. The ids to work on arrive as a JSON array in the custom parameter
 * selectedRowIds, and every handler parses it again. beforeBindData sets the starting agreement
 * flag and chooses which panels to show. afterBindData then fills the form, either with a head
 * count or with entry details from InternShipBillHelper. Pressing Save runs clickSave inside a
 * required transaction. clickSave writes the flag and note to the current internship records and
 * to the history rows linked through internship events.
 */
package kd.hr.heo.formplugin.web.internship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.heo.business.basedata.InternShipBillHelper;
import kd.hr.heo.business.factory.InternShipFactory;

public class IntShpSignPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger =  LogFactory.getLog(IntShpSignPlugin.class);

    private static final String BTN_SAVE = "btn_save";

    private static final String SELECTPERSON_PANEL = "selectpersonpanel";
    private static final String PERSON_PANEL = "personpanel";
    private static final String JOB_PANEL = "jobpanel";
    private static final String CRE_PANEL = "crepanel";


    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_SAVE});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final IFormView view = getView();
        final IDataModel model = this.getModel();
        List<Long> idList = new ArrayList<>();
        String entityId = view.getParentView().getEntityId();
        try{
            Object[] ids = HRJSONUtils.cast(
                    (String)view.getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);
            for (Object id : ids) {
                idList.add(Long.valueOf(String.valueOf(id)));
            }

            // A parent other than the internship bill with more than one id only gets a head
            // count; for example, three ids from a list put "3" in the label. The bill parent, or
            // a single id, gets full entry details from the helper.
            if (!entityId.equals("heo_intshpbill") && idList.size() > 1) {
                setInitData(idList);
            } else {
                // The dirty flag is read before the helper writes values, because those writes
                // would mark the model changed. It is reset only if the form was clean before, so
                // loading alone never asks the user to save.
                boolean dataChanged = model.getDataChanged();
                InternShipBillHelper intShpBillHelper = InternShipFactory.getIntShpBillHelper();
                intShpBillHelper.setEntryInfo(this.getView(), idList);
                if (! dataChanged) {
                    model.setDataChanged(false);
                }
            }
        } catch (IOException e1) {
            // A JSON parse failure is only logged, so the form stays open with whatever the helper
            // or label already holds.
            logger.error(e1);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final IFormView view = getView();
        final IDataModel model = this.getModel();
        try {
            Object[] ids = HRJSONUtils.cast(
                    (String)view.getFormShowParameter().getCustomParam("selectedRowIds"), Object[].class);

            List<Long> idList = new ArrayList<>(ids.length);
            for (Object id : ids) {
                idList.add(Long.valueOf(String.valueOf(id)));
            }

            String entityId = view.getParentView().getEntityId();
            // From the bill, the caller must pass isagreement as a custom parameter; unboxing it
            // to boolean needs a non-null value.
            if ("heo_intshpbill".equals(entityId)) {
                boolean isagreement = (boolean) view.getFormShowParameter()
                        .getCustomParam("isagreement");
                model.setValue("isagreement", isagreement);

                view.setVisible(false, SELECTPERSON_PANEL);
                view.setVisible(true, PERSON_PANEL, JOB_PANEL, CRE_PANEL);
            } else if (idList.size() == 1) {
                HRBaseServiceHelper intShpHelper =new HRBaseServiceHelper("heo_empintshp");
                // With one id and a non-bill parent, the id is used as a person id to read that
                // person's current agreement flag.
                DynamicObject intShpDy = intShpHelper.queryOriginalOne("isagreement", new QFilter[]{
                        new QFilter("person", "=", idList.get(0))});
                model.setValue("isagreement",intShpDy.getBoolean("isagreement"));
                view.setVisible(false, SELECTPERSON_PANEL);
                view.setVisible(true, PERSON_PANEL, JOB_PANEL, CRE_PANEL);
            } else {
                // Several ids from a non-bill parent hide the single-person detail panels and show
                // only the multi-select panel.
                view.setVisible(false, PERSON_PANEL, JOB_PANEL, CRE_PANEL);
                view.setVisible(true, SELECTPERSON_PANEL);
            }
        } catch (IOException e1) {
            logger.error(e1);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Every update in clickSave runs in this transaction; the catch marks it for rollback, so
        // the current records and history rows are kept or undone together.
        TXHandle txHandle = TX.required();
        try{
            Control sControl = (Control)evt.getSource();

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();

            Object[] ids = HRJSONUtils.cast(
                    (String)formShowParameter.getCustomParam("selectedRowIds"), Object[].class);

            if (sControl.getKey().equals(BTN_SAVE)){
                clickSave(ids);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("签订协议失败, 请稍后再试！",
                    "IntShpSignPlugin_0", "hr-heo-formplugin", new Object[0]));
            // The parent view is sent a form action on failure, as on the success path in
            // clickSave.
            this.getView().sendFormAction(this.getView().getParentView());
        } finally {
            txHandle.close();
        }
    }

    private void clickSave(Object[] ids) {
        IDataModel model = this.getModel();

        // The cast to boolean needs isagreement to hold a value; an exception here falls into the
        // rollback path in click.
        boolean isAgreement = (boolean)model.getValue("isagreement");
        String signNote = (String) model.getValue("signnote");

        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper("heo_intshpevent");
        // The same selected ids filter events by source bill here and internship records by person
        // below.
        QFilter billFilter = new QFilter("sourcebill", "in", ids);
        QFilter entityFilter = new QFilter("sourceentity", "=", "heo_intshpbill");

        DynamicObject[] eventDy = eventHelper.query("id", new QFilter[]{billFilter, entityFilter});
        DynamicObjectCollection eventCollecion = new DynamicObjectCollection();
        Collections.addAll(eventCollecion, eventDy);

        // Event ids become the keys for matching history rows through their ce field.
        List<Long> ceList = eventCollecion.stream().map(dy -> {
            return dy.getLong("id");
        }).collect(Collectors.toList());

        HRBaseServiceHelper heoIntHelper = new HRBaseServiceHelper("heo_empintshp");
        DynamicObject[] heoIntDys = heoIntHelper.query("isagreement,signnote",
                new QFilter[]{new QFilter("person", "in", ids)});

        for (DynamicObject heoIntDy : heoIntDys) {
            heoIntDy.set("isagreement", isAgreement);
            // The agreement flag is always overwritten, but an empty sign note keeps the stored
            // note unchanged.
            if (!HRStringUtils.isEmpty(signNote)) {
                heoIntDy.set("signnote", signNote);
            }
        }
        heoIntHelper.update(heoIntDys);

        HRBaseServiceHelper hersHisHelper = new HRBaseServiceHelper("hers_empintshphis");
        DynamicObject[] hisDys = hersHisHelper.query("isagreement,signnote",
                new QFilter[]{new QFilter("ce", "in", ceList)});
        // History rows follow the same rule as the current records: the flag is always set, and
        // the note only when one was entered.
        for (DynamicObject hisDy: hisDys) {
            hisDy.set("isagreement", isAgreement);
            if (!HRStringUtils.isEmpty(signNote)) {
                hisDy.set("signnote", signNote);
            }
        }
        hersHisHelper.update(hisDys);

        // The parent is refreshed and notified because this dialog closes right after.
        this.getView().getParentView().updateView();
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("操作成功！","IntShpSignPlugin_1", "hr-heo-formplugin", new Object[0]));
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * Only fills the personcount label with the number of ids; no records are read.
     */
    private void setInitData(List<Long> idList) {
        Label personCountLbl = this.getControl("personcount");
        personCountLbl.setText(String.valueOf(idList.size()));
    }

}
