package kd.hr.heo.business.factory;

import kd.hr.heo.business.basedata.InternShipBillHelper;

/**
 * Hands the intern bill forms their helper.
 */
public class InternShipFactory {

    /**
     * The helper of the intern bills.
     */
    public static InternShipBillHelper getIntShpBillHelper() {
        // Hands out whatever getInstance returns. This factory keeps no instance of its own.
        return InternShipBillHelper.getInstance();
    }
}
