package kd.hr.heo.business.file.dataservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;

/**
 * The labour contract bill of an onboarding person, kept in the labour contract module's
 * hr_contractbill: one bill per onboarding bill, "pending" until it takes effect, "effective",
 * or "discarded" when the onboarding ends.
 */
public class LaborContractServiceHelper {

    private static final String CONTRACT_BILL = "hr_contractbill";

    /**
     * Discards the contract bills of the given onboarding bills.
     */
    public static void discardContractBill(List<Long> onbrdIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(CONTRACT_BILL);
        // Every bill of the given onboarding bills is discarded, whatever its status, effective
        // ones included.
        DynamicObject[] bills = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("onbrd", "in", onbrdIds)});
        for (DynamicObject bill : bills) {
            bill.set("contractstatus", "discarded");
            bill.set("modifytime", new Date());
        }
        serviceHelper.update(bills);
    }

    /**
     * Makes a new contract bill from the onboarding bill, or brings the existing one up to date;
     * it stays pending.
     */
    public static void newContractBill(Long onbrdId) {
        saveContractBill(onbrdId, "pending");
    }

    /**
     * Takes the onboarding person's contract bill into effect, making it first where none exists.
     */
    public static void effectContract(Long onbrdId) {
        saveContractBill(onbrdId, "effective");
    }

    private static void saveContractBill(Long onbrdId, String status) {
        DynamicObject onbrdBill = PreEnrollServiceHelper.getPreEenrollInfo(onbrdId);
        // Fails before anything is read or written in the contract entity.
        if (onbrdBill == null) {
            throw new IllegalArgumentException("no onboarding bill " + onbrdId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(CONTRACT_BILL);
        // Looked up by onboarding bill, so repeated calls update one contract bill instead of
        // adding more.
        DynamicObject bill = serviceHelper.queryOne("id", new QFilter[]{new QFilter("onbrd", "=", onbrdId)});
        if (bill == null) {
            bill = serviceHelper.generateEmptyDynamicObject();
            bill.set("onbrd", onbrdId);
        }
        // Name, number and start date are copied on every save, so later edits of the onboarding
        // bill reach the contract bill.
        bill.set("name", onbrdBill.getString("name"));
        bill.set("empnumber", onbrdBill.getString("empnumber"));
        bill.set("startdate", onbrdBill.getDate("effectdate"));
        // Status is overwritten. Calling newContractBill after effectContract sets an effective
        // bill back to pending.
        bill.set("contractstatus", status);
        bill.set("modifytime", new Date());
        serviceHelper.saveOne(bill);
    }
}
