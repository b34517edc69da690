/*
 * Tests the onboarding work table page and the cards opened from it, using ProcessingCase script
 * commands on data loaded from processing-data.txt. Each test opens the table through worktable()
 * and then opens a card. It checks label texts, the lists and pages that clicks and searches open,
 * messages, sent SMS text and the records stored afterwards. The admin org chosen with pick
 * narrows the counts. The registration record's tenant value account matches the account id that
 * RequestContext reports here.
 */
package kd.hr.heo.formplugin.web.worktable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.formplugin.web.processing.ProcessingCase;

/** The onboarding work table (OnBrdWorkTableGridPlugin) and its cards. */
public class WorktableJobsTest extends ProcessingCase {

    private void worktable() {
        file("processing-data.txt");
        run("open onbrdworktablegridplugin");
    }

    @Test
    public void theOverviewCountsEachStatusInTheChosenOrgsAndOpensItsList() {
        worktable();
        run("open transactionviewcardedit");
        // The counts come from the data file; status 2 holds a single row, Li's.
        assertEquals("0", text("lblcount0"));
        assertEquals("1", text("lblcount1"));
        assertEquals("1", text("lblcount2"));
        // Clicking a count opens heo_onbrdprocedures with the one row it counted.
        run("click lblcount2");
        assertTrue(printed().contains("list heo_onbrdprocedures: 1 rows"));
        assertTrue(printed().contains("#1 name=Li"));
        // After both pages are closed and admin org 12 is picked, the card is opened again and
        // recounted: the status-2 row falls outside org 12, while the status-1 row stays.
        run("close", "close", "pick adminorg 12", "open transactionviewcardedit");
        assertEquals("1", text("lblcount1"));
        assertEquals("0", text("lblcount2"));
    }

    @Test
    public void theOrgPickersOfferOnlyThePermittedOrgs() {
        worktable();
        // Org 13 is stored just before the pickers open and is among the adminorg choices, so
        // those choices are read at open time; the hrbus picker is limited to org 21.
        run("data hbss_adminorg {\"id\":13,\"name\":\"Plant\"}", "f7 hrbus", "f7 adminorg");
        assertTrue(printed().contains("picker for hrbus (bos_org), filter [id in [21]]"));
        assertTrue(printed().contains("choices: [#11(Sales), #12(R&D), #13(Plant)]"));
    }

    @Test
    public void theReminderCardCountsAndOpensTheListsBehindItsNumbers() {
        worktable();
        run("open warningcardedit");
        assertEquals("1", text("lbloverdue"));
        assertEquals("1", text("lblloginwarn"));
        assertEquals("0", text("lblnocommit"));
        run("click lbloverdue");
        assertTrue(printed().contains("list heo_onbrdprocedures: 1 rows"));
        // The lblloginwarn click opens the bill edit page with a list parameter holding
        // operation=[0], not a procedures list.
        run("close", "click lblloginwarn");
        assertEquals("heo_onbrdbilledit", view().getMeta().id);
        assertTrue(String.valueOf((Object) view().getFormShowParameter().getCustomParam("list")).contains("operation=[0]"));
    }

    @Test
    public void aReminderToOnePersonIsConfirmedThenSentOnceADay() {
        worktable();
        // With one person to remind, the button first asks in a YesNo box that states the count.
        run("open warningcardedit", "click btnloginwarn");
        FormView card = view();
        assertEquals("confirm YesNo: 你已选择1人提醒登记，是否确认？", card.getMessages().get(0));
        // Yes sends the SMS to Zhao's mobile, stamps remindDate on bill 4 and stores a footprint
        // record.
        run("answer Yes");
        assertTrue(printed().contains("sms to [13800000004]: 温馨提醒： Hi，Zhao，欢迎加入ACME！"));
        assertEquals("success: 登记提醒成功！", card.getMessages().get(1));
        assertNotNull(stored("heo_onbrdbill", 4).getDate("remindDate"));
        // The third stored footprint record is this reminder's: bpid is bill id 4 and
        // preenrollstatus is 1100.
        DynamicObject footprint = platform.store().all("heo_enrollfootprintrecord").get(2);
        assertEquals(4L, footprint.getLong("bpid"));
        assertEquals(1100L, footprint.getLong("preenrollstatus"));
        // A second click straight away falls within 24 hours of the stored remindDate and is
        // refused.
        run("click btnloginwarn");
        assertEquals("error: 不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！", card.getMessages().get(2));
        // lblnocommit showed 0, so btnnocommit adds no message and opens no box, and the message
        // count stays at 3.
        run("click btnnocommit");
        assertEquals(3, card.getMessages().size());
        assertNull(card.getMessageBox());
    }

    @Test
    public void noPersonToRemindGoesToTheConfirmPageCountedAsUnfit() {
        file("processing-data.txt");
        // The card is opened before Zhao's change. At click time Ma's remindDate of today and
        // Zhao's preenrollstatus 1050 leave both unfit, so both go to heo_confirm: 2 in all, 0
        // fit, 2 unfit.
        run("data heo_onbrdbill {\"id\":7,\"name\":\"Ma\",\"mobile\":\"13800000007\",\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1040},\"org\":{\"id\":21},\"aadminorg\":{\"id\":12},\"operation\":\"0\",\"remindDate\":\"today\"}",
            "open onbrdworktablegridplugin", "open warningcardedit",
            // Zhao is registered meanwhile; Ma was reminded today
            "data heo_onbrdbill {\"id\":4,\"name\":\"Zhao\",\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1050},\"org\":{\"id\":21},\"aadminorg\":{\"id\":12}}",
            "click btnloginwarn");
        FormView confirm = view();
        assertEquals("heo_confirm", confirm.getMeta().id);
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("allperson"));
        assertEquals("0", confirm.getFormShowParameter().getCustomParam("fitperson"));
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("nofitperson"));
    }

    @Test
    public void theSearchOpensThePersonsBillByNameOrMobileElseTheSearchPage() {
        worktable();
        // A name match opens heo_enrollhandlebill for person 1.
        run("search searchap Li");
        assertTrue(printed().contains("opened heo_enrollhandlebill {person=1} from onbrdworktablegridplugin"));
        // A mobile match opens bill 3 in the edit page, no match opens heo_processsearch with the
        // text, and empty input only gives a tip.
        run("close", "search searchap 13800000003");
        assertEquals("heo_onbrdbilledit", view().getMeta().id);
        assertEquals(3L, view().getModel().getDataEntity().getLong("id"));
        run("close", "search searchap Nobody");
        assertTrue(printed().contains("opened heo_processsearch {searchap=Nobody} from onbrdworktablegridplugin"));
        run("close", "search searchap \"\"");
        assertEquals("tip: 请输入搜索内容", view().getMessages().get(0));
        run("click lblscan");
        assertEquals("heo_scancode", view().getMeta().id);
    }

    @Test
    public void theQuickEntryHidesNewEnrolmentOnceTheTenantIsRegistered() {
        worktable();
        run("open fastentrancecardedit");
        // Before any heo_onbrdregstate record exists, enrollnew has no visible state set.
        assertFalse(view().getStates().containsKey("enrollnew") && view().state("enrollnew").containsKey("visible"));
        // This record's tenant value account equals the account id from RequestContext, so
        // enrollnew is then hidden.
        run("close", "data heo_onbrdregstate {\"id\":520,\"tenant\":\"account\",\"appnumber\":\"001\"}", "open fastentrancecardedit");
        assertEquals(Boolean.FALSE, view().state("enrollnew").get("visible"));
        run("close", "open collabcardedit");
        assertTrue(printed().contains("opened heo_collabworkbenchcard from collabcardedit"));
    }
}
