/*
 * Checks the register check side bar heo_registercheck and its warning list for one prepared
 * person. The @Before step adds person 9 and computes the register check result through
 * PreEntryValidateFactory. It stores that result under checkResult in the home page's cache before
 * opening the side bar, which reads its input from the page below it. find walks the nested state
 * of flexchecklist to read one attribute of the item with a given key.
 */
package kd.hr.heo.formplugin.web.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.heo.business.factory.PreEntryValidateFactory;

/**
 * The check sidebar and its failed items. The pre-entry file page runs the register checks and
 * keeps the result in its page cache before it shows the sidebar; here the home page plays that
 * parent.
 */
public class RegisterCheckJobsTest extends RegisterCase {

    @Before
    public void checkedPerson() throws Exception {
        file("register-data.txt");
        // Person 9 has a malformed email and otherwise complete data, so at least the email check
        // fails.
        run("data heo_onbrdbill {\"id\":9,\"name\":\"Ma Chao\",\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1050},"
            + "\"effectdate\":\"today+1\",\"mobile\":\"13800000009\",\"email\":\"bad-mail\",\"gender\":\"1\","
            + "\"certificatetype\":{\"id\":1010},\"certificatenumber\":\"110101199504010033\",\"org\":{\"id\":50},\"onbrdtype\":{\"id\":41}}");
        // The check service takes its input as a map, here just the person id.
        Map<String, Object> params = new HashMap<>();
        params.put("personId", 9L);
        new HRPageCache(platform.home()).put("checkResult",
            PreEntryValidateFactory.getPreEntryValidateService().getRegisterCheckResult(params));
        // The side bar must open after the cache entry exists, because it reads checkResult from
        // its parent when it opens.
        run("open heo_registercheck");
    }

    private Object item(String key, String attribute) {
        return find(view().state("flexchecklist").get("items"), key, attribute);
    }

    @SuppressWarnings("unchecked")
    static Object find(Object items, String key, String attribute) {
        if (items instanceof List) {
            for (Object item : (List<Object>) items) {
                Object found = find(item, key, attribute);
                if (found != null) {
                    return found;
                }
            }
        } else if (items instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) items;
            // A matching map returns its attribute even when that is null, and then the list loop
            // carries on with later siblings. So the lblpopflag0 text comes out null either way.
            if (key.equals(map.get("key"))) {
                return map.get(attribute);
            }
            return find(map.get("items"), key, attribute);
        }
        return null;
    }

    @Test
    public void sidebarShowsEachCheckGroupWithItsStatus() {
        assertEquals("heo_registercheck", view().getMeta().id);
        // Group 0 passed, group 2 failed and group 4 still needs data.
        assertEquals("已通过", item("lblstatuinfotext0", "text"));
        assertEquals("未通过", item("lblstatuinfotext2", "text"));
        assertEquals("待补充", item("lblstatuinfotext4", "text"));
        // Only a group with failures gets a details flag.
        assertTrue(item("lblpopflag2", "text") != null);
        assertEquals(null, item("lblpopflag0", "text"));
    }

    @Test
    public void detailsListTheFailedItemsOfTheGroup() {
        // The details flag of group 2 opens the warning list for that group.
        run("click lblpopflag2");
        FormView warnings = view();
        assertEquals("heo_registerlistwarning", warnings.getMeta().id);
        String shown = String.valueOf(warnings.state("flexcheckresultlist").get("items"));
        assertTrue(shown, shown.contains("邮箱格式不正确"));
        // No ignore labels appear, so the failures of group 2 cannot be ignored.
        assertFalse(shown.contains("lblignore"));
        run("close");
        assertTrue(warnings.isClosed());
        // Closing the warning list brings the home page back on top.
        assertEquals("home", view().getMeta().id);
    }

    @Test
    public void ignoringAWeakFailureTogglesItsStoredFlagAndTheGroupStatus() {
        // The education result is the one failure that can be ignored here, and its id names its
        // controls.
        DynamicObject education = platform.store().all("heo_checkresult").stream()
            .filter(row -> "1050_education".equals(row.getString("itemcode"))).findFirst().get();
        String id = education.getString("id");
        // The education check is in group 4, so that group's warning list is opened first.
        run("click lblpopflag4", "click lblignore" + id);
        assertEquals(1, stored("heo_checkresult", education.getLong("id")).getInt("isignore"));
        // An ignored item's check box turns blue.
        assertEquals("#5582F3", view().state("veccheckbox" + id).get("forecolor"));
        HRPageCache cache = new HRPageCache(platform.home());
        // Ignoring the item also rewrites checkListInfo in the home page's cache, where the group
        // now shows the passed text.
        assertTrue(cache.get("checkListInfo", String.class).contains("已通过"));
        // Clicking the check box undoes the ignore: the stored flag goes back to 0 and the box
        // turns grey.
        run("click veccheckbox" + id);
        assertEquals(0, stored("heo_checkresult", education.getLong("id")).getInt("isignore"));
        assertEquals("#999999", view().state("veccheckbox" + id).get("forecolor"));
    }
}
