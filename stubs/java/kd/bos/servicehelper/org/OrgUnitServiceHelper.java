// Stand-in for the platform's organisation service: sub-organisations from the store's
// bos_org records (field parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Platform;

public class OrgUnitServiceHelper {
    /** The organisations under the given ones, at every level, with the given ones where asked. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : Platform.get().store().all("bos_org")) {
                if (level.contains(org.getLong("parent")) && !found.contains(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            found.addAll(next);
            level = next;
        }
        return found;
    }
}
