package kd.hr.heo.business.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Reads the platform's users (bos_user): the current user and a user by id.
 */
public class UserServiceHelper {

    private static final String USER = "bos_user";

    private static final String BASE_FIELDS = "id,name,number,picturefield,phone,email";

    /**
     * The current user's base data, or null where the user has no record.
     */
    public static DynamicObject getUserDy() {
        // The user id is text, so it goes through the same check as any id.
        return getUserBaseInfo(RequestContext.get().getUserId());
    }

    /**
     * A user's base data (name, number, picture, phone, e-mail) by id, or null where the id is
     * empty or names no user.
     */
    public static DynamicObject getUserBaseInfo(String userId) {
        // Surrounding whitespace is allowed. Any id that is not a whole number gives null before
        // parsing, but digits beyond the range of a long still throw NumberFormatException.
        if (HRStringUtils.isEmpty(userId) || !userId.trim().matches("-?\\d+")) {
            return null;
        }
        return new HRBaseServiceHelper(USER).queryOne(BASE_FIELDS,
            new QFilter[]{new QFilter("id", "=", Long.valueOf(userId.trim()))});
    }
}
