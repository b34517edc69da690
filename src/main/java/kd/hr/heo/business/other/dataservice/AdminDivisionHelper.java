package kd.hr.heo.business.other.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The administrative divisions, bd_admindivision (countries, provinces, cities, districts), that
 * the addresses of the pre-entry file point to.
 */
public class AdminDivisionHelper {

    private static final String ADMIN_DIVISION = "bd_admindivision";

    /**
     * The full name of the division of the given id (its "fullname", or its name where it has
     * none); "" for an empty or unknown id.
     */
    public static String getFullName(String adminDivisionId) {
        if (HRStringUtils.isEmpty(adminDivisionId)) {
            return "";
        }
        long id;
        try {
            // Ids come as text. One that is not a whole number, such as "abc", gives "" instead of
            // an exception.
            id = Long.parseLong(adminDivisionId.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        DynamicObject division = new HRBaseServiceHelper(ADMIN_DIVISION).loadSingle(id);
        if (division == null) {
            return "";
        }
        String fullName = division.getString("fullname");
        if (HRStringUtils.isEmpty(fullName)) {
            fullName = division.getString("name");
        }
        // The name can be missing too, so callers always get a non-null string.
        return fullName == null ? "" : fullName;
    }
}
