// Stand-in for the platform's ORM: ids from the store's counter.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import kd.bos.runner.Platform;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Platform.get().store().genLongId();
    }

    /** Records of an entity passing the filters, in the order given. */
    public java.util.List<DynamicObject> query(String entity, String select, QFilter[] filters, String orderBy) {
        return java.util.Arrays.asList(new HRBaseServiceHelper(entity).query(select, filters, orderBy));
    }
}
