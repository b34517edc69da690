package kd.hr.heo.business.basedata;

/**
 * The intern bills: onboarding bills of the intern kind, with the person's internship record
 * (heo_empintshp).
 */
public class InternShipBillHelper extends AbstractEmploymentBillHelper {

    private static final String EMP_INTERNSHIP = "heo_empintshp";

    /**
     * The shared instance; the constructor is public as well.
     */
    private static final InternShipBillHelper INSTANCE = new InternShipBillHelper();

    public InternShipBillHelper() {
        // Each of these is copied under the same name from the bill to heo_empintshp on save.
        // expectenddate is also shown in the entry dialogs.
        super(EMP_INTERNSHIP, "internshiptype", "isgetacmdtn", "isagreement", "districts", "school", "schoollocate",
            "diploma", "joinschooldate", "graduatedate", "grade", "currency", "salstd", "paymenttype", "teachermobile",
            "teacheremail", "atndofficer", "major", "internshipbatch", "teachername", "schoolrecord", "startdate",
            "expectenddate", "intshplength", "detail");
    }

    /**
     * The shared helper.
     */
    public static InternShipBillHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the bill of this id is stored already, so the form loads the person's stored data
     * rather than new-bill defaults.
     */
    public boolean billIsNew(long billId) {
        return loadBill(billId) != null;
    }

    /**
     * Deletes the internship records of the given bills.
     */
    public static void deleteIntShp(Long... onbrdIds) {
        // Only the internship records are deleted; the bills stay.
        deleteEmploymentRecords(EMP_INTERNSHIP, onbrdIds);
    }
}
