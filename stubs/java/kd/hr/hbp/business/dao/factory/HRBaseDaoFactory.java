// Stand-in for the HR base module's data access factory: the data service of an entity.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {
    public static IHRBaseDao getInstance(String entity) {
        return new HRBaseServiceHelper(entity);
    }
}
