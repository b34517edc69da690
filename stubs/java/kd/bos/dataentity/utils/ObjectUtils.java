// Stand-in for the platform's object helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

import kd.hr.hbp.common.util.HRObjectUtils;

public class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        return HRObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object left, Object right) {
        return Objects.equals(left, right);
    }
}
