package kd.hr.heo.business.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.dbquery.QueryPersonData;

/**
 * What the intern and the dispatch bills share. Both are onboarding bills (heo_onbrdbill) of
 * their own kind, each with the person's employment record of that kind (heo_empintshp,
 * heo_emplabdispch) keyed by the bill id in "person".
 */
public abstract class AbstractEmploymentBillHelper {

    /**
     * The entry dialogs read the bill from here, whichever kind of employment record it has.
     */
    private static final String ONBRD_BILL = "heo_onbrdbill";

    /**
     * The bill's fields that the entry dialogs (confirm entry, sign, change date) show for one
     * person.
     */
    private static final String[] ENTRY_FIELDS = {"name", "empnumber", "picturefield", "gender", "mobile",
        "certificatetype", "certificatenumber", "aadminorg", "aposition", "ajob", "effectdate"};

    /**
     * The employment record's fields that the entry dialogs show: the expected end of an
     * internship, the entry time at the dispatch company.
     */
    private static final String[] EMPLOYMENT_ENTRY_FIELDS = {"expectenddate", "dispchentrytime"};

    /**
     * The entity of the bills' employment records.
     */
    private final String employmentEntity;

    /**
     * The fields of the employment record that the bill form edits under the same names.
     */
    private final String[] employmentFields;

    /**
     * The field array is kept as passed. saveEmploymentRecords copies each name from the bill to
     * the record, so every name must exist on both.
     */
    protected AbstractEmploymentBillHelper(String employmentEntity, String... employmentFields) {
        this.employmentEntity = employmentEntity;
        this.employmentFields = employmentFields;
    }

    /**
     * The stored entry and audit status of a bill ("enrollstatus", "auditstatus"), or null where
     * the bill is not stored yet.
     */
    public Map<String, String> getBillStatus(long billId) {
        DynamicObject bill = loadBill(billId);
        if (bill == null) {
            return null;
        }
        // The map is sized for its two keys.
        Map<String, String> status = new HashMap<>(2);
        status.put("enrollstatus", bill.getString("enrollstatus"));
        status.put("auditstatus", bill.getString("auditstatus"));
        return status;
    }

    /**
     * The id of the bill a bill form shows: its "person" parameter (a new bill gets its id there
     * from the list), else the bill's primary key.
     */
    public Long getBillId(IFormView view) {
        // The "person" parameter takes precedence over the primary key. It may arrive as a number
        // or as text, so it is parsed from its text, and a non-numeric value throws
        // NumberFormatException.
        Object billId = view.getFormShowParameter().getCustomParam("person");
        if (billId == null) {
            // This cast is reached only without "person", and it expects the form to have been
            // opened as a bill.
            billId = ((BillShowParameter) view.getFormShowParameter()).getPkId();
        }
        return billId == null ? null : Long.valueOf(billId.toString());
    }

    /**
     * Fills an entry dialog with the bill of the first id: each bill field in ENTRY_FIELDS and
     * each field of the bill's employment record in EMPLOYMENT_ENTRY_FIELDS that the dialog has
     * too.
     */
    public void setEntryInfo(IFormView view, List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        // Only the first id is shown and the rest are ignored. A null or empty list, or an id with
        // no stored bill, leaves the dialog as it was.
        DynamicObject bill = loadBill(idList.get(0));
        if (bill == null) {
            return;
        }
        IDataModel model = view.getModel();
        for (String field : ENTRY_FIELDS) {
            // Only fields the dialog defines are set, so one field list serves dialogs of
            // different layouts.
            if (model.getDataEntityType().getProperties().containsKey(field)) {
                model.setValue(field, bill.get(field));
            }
        }
        // Where the bill has no employment record, the record fields of the dialog keep their
        // values.
        DynamicObject record = new HRBaseServiceHelper(employmentEntity).queryOne(
            new QFilter[]{new QFilter("person", "=", idList.get(0))});
        for (String field : EMPLOYMENT_ENTRY_FIELDS) {
            if (record != null && model.getDataEntityType().getProperties().containsKey(field)) {
                model.setValue(field, record.get(field));
            }
        }
    }

    /**
     * Writes the employment record of each saved bill (person = the bill id) with the bill's
     * values of the record's fields, making the record where the bill has none.
     */
    public void saveEmploymentRecords(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // The record is keyed by the bill's "id", so each bill must carry it.
            QueryPersonData.updatePernontsprop(bill.getLong("id"), employmentEntity, employmentFields, bill);
        }
    }

    /**
     * The stored bill of this id, or null.
     */
    protected DynamicObject loadBill(long billId) {
        return new HRBaseServiceHelper(ONBRD_BILL).loadSingle(billId);
    }

    /**
     * Deletes the employment records of the given bills from their entity.
     */
    protected static void deleteEmploymentRecords(String entity, Long[] onbrdIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        // Only the ids are read, and each row is deleted on its own.
        for (DynamicObject row : serviceHelper.query("id", new QFilter[]{new QFilter("person", "in", onbrdIds)})) {
            serviceHelper.deleteOne(row.getPkValue());
        }
    }
}
