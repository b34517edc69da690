// Stand-in for the HR base module's number generator: prefix, day and a counter.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.runner.Platform;

public class NumberGenerater {
    private static final NumberGenerater INSTANCE = new NumberGenerater();

    public static NumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String prefix) {
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        return Platform.get().nextNumber("number-" + prefix, prefix + day, true);
    }
}
