// Stand-in for the HR base module's permission filters: the admin organisations a user may see.
// The stand-in user may see every organisation, so the filter holds for every record.
package kd.hr.hbp.formplugin.web.util;

import kd.bos.orm.query.QFilter;

public class HRCommonFilterTool {
    public static QFilter getAllAdminPermFilter(Long userId, String cp, String field) {
        return new QFilter("1", "=", "1");
    }
}
