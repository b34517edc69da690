// Stand-in for the platform's user service: the current user's record (bos_user).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Platform;

public class UserServiceHelper {
    /**
     * The fields argument is ignored and the whole record is returned, while the platform loads
     * only the fields named.
     */
    public static DynamicObject getCurrentUser(String fields) {
        DynamicObject user = Platform.get().store().load("bos_user", RequestContext.get().getCurrUserId());
        return user != null ? user : Platform.get().store().newRecord("bos_user");
    }
}
