package kd.hr.heo.common.util;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The current user's permissions on the onboarding pages. A permission is granted by a stored
 * perm_userperm record: the user's id ("user"), the form id ("formid") and the permission item
 * ("permitem"); without such a record the user lacks the permission.
 */
public class PermissionUtil {

    /**
     * A stored record of this entity grants a permission; no record means none.
     */
    private static final String USER_PERM = "perm_userperm";

    /**
     * The permission item that allows a form's data to be modified.
     */
    private static final String PERM_ITEM_MODIFY = "4715a0df000000ac";

    /**
     * The form of an onboarding person's collaboration details, whose actions the collaboration
     * permissions guard.
     */
    private static final String COLLAB_DETAIL_FORM = "heo_onbrdcollabdetail";

    /**
     * The permission item that allows a collaboration task to be handed to another handler.
     */
    private static final String PERM_ITEM_REASSIGN = "reassign";

    /**
     * The permission item that allows collaboration tasks to be added for a person.
     */
    private static final String PERM_ITEM_COLLAB_ADD = "addcollab";

    /**
     * Whether the current user may modify the data of the form.
     */
    public static boolean hasEditPermission(String formId) {
        // Only a stored grant of the modify item counts.
        return hasPermission(formId, PERM_ITEM_MODIFY);
    }

    /**
     * Whether the current user holds the permission item on the form.
     */
    public static boolean hasPermission(String formId, String permItemId) {
        // The user is always the one of the current request; no other user can be checked.
        long userId = RequestContext.get().getCurrUserId();
        // All three fields must match in one record. A grant for another form or item does not
        // count.
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("formid", "=", formId),
            new QFilter("permitem", "=", permItemId)};
        // Only whether a record exists matters; "id" is read just to test for it. Every check is a
        // new query, with no caching.
        return new HRBaseServiceHelper(USER_PERM).queryOne("id", filters) != null;
    }

    /**
     * Whether the current user may hand a person's collaboration task to another handler.
     */
    public static boolean hasReassignPermission() {
        // Reassign and add rights are checked on the collaboration detail form, not on the form
        // the user has open.
        return hasPermission(COLLAB_DETAIL_FORM, PERM_ITEM_REASSIGN);
    }

    /**
     * Whether the current user may add collaboration tasks for a person.
     */
    public static boolean hasCollabAddPermission() {
        return hasPermission(COLLAB_DETAIL_FORM, PERM_ITEM_COLLAB_ADD);
    }
}
