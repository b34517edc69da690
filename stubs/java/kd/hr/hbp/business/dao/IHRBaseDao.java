// Stand-in for the HR base module's data access object of one entity.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    DynamicObject[] query(String select, QFilter[] filters);

    DynamicObject[] query(String select, QFilter filter);

    DynamicObject queryOne(String select, QFilter[] filters);

    DynamicObject queryOriginalOne(String select, QFilter[] filters);

    DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy);

    DynamicObject getEmptyDynamicObject();

    Object saveOne(DynamicObject record);

    void updateOne(DynamicObject record);

    void update(DynamicObject[] records);
}
