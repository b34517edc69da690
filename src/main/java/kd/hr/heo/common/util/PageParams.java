package kd.hr.heo.common.util;

import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * The custom parameters that the confirm and result pages read as JSON text.
 */
final class PageParams {

    private PageParams() {
    }

    /**
     * The value as JSON text, as the pages parse it back.
     */
    static String toJson(Object value) {
        // Wraps any failure unchecked, with the cause kept, so page setup needs no throws clause.
        try {
            return HRJSONUtils.toString(value);
        } catch (Exception e) {
            throw new IllegalStateException("cannot write the page parameter as JSON: " + e.getMessage(), e);
        }
    }
}
