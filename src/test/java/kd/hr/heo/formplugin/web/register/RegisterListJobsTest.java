/*
 * Drives the pre-entry registration list through scripted user steps and checks what each list
 * operation shows, opens and stores. Every test starts from register-data.txt with the
 * heo_onbrdbill list open. In the scripts, select takes bill ids and link takes a row index. Steps
 * run in the order given, and answer or click confirm replies to the dialog opened by the step
 * before it. Assertions read the current view, its messages, the printed log and the stored
 * records.
 */
package kd.hr.heo.formplugin.web.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

/** The jobs of the pre-entry registration list (PreEnrollRegisterList), run as the user runs them. */
public class RegisterListJobsTest extends RegisterCase {

    /**
     * Runs before every test, so each test starts from the same loaded data with the list open.
     */
    @Before
    public void data() {
        file("register-data.txt");
        run("list heo_onbrdbill");
    }

    /**
     * Returns the current view's last message. It throws IndexOutOfBoundsException when the view
     * has no messages, so call it only after a step that is expected to report something.
     */
    private String last() {
        List<String> messages = view().getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void listShowsTheRegistrationStatusesWithHintAndOverdueFlag() {
        String out = printed();
        // The list filter keeps three pre-entry statuses, so only four of the loaded bills show as
        // rows and bill 5 is left out.
        assertTrue(out.contains("list heo_onbrdbill: 4 rows, filter [preenrollstatus.id in [1030, 1040, 1050]]"));
        assertTrue(out.contains("#2 name=Han Mei enrollstatus=1 preenrollstatus=#1040(Invited) isoverdue=1 button=Remind"));
        // Bill 4, with enrollstatus -1, gets neither an overdue flag nor a hint button.
        assertTrue(out.contains("#4 name=Zhao Yu enrollstatus=-1 preenrollstatus=#1040(Invited) isoverdue=null button=null"));
        assertFalse(out.contains("#5 name="));
        // The overdue flag is found on the stored bills as well as in the printed rows: 0 for bill
        // 1 and 1 for bill 2.
        assertEquals("0", stored("heo_onbrdbill", 1).getString("isoverdue"));
        assertEquals("1", stored("heo_onbrdbill", 2).getString("isoverdue"));
    }

    @Test
    public void listTakesTheDefaultFiltersOfItsOpenerAndCaptionsTheBillItShows() {
        // Each close drops the current list, so the next list command opens a fresh one with the
        // opener's filter. Enrollstatus -1 leaves one row and enrollstatus 1 leaves three.
        run("close", "list heo_onbrdbill params_key=enrollstatus params_value=json:[\"-1\"]");
        assertEquals(1, ((kd.bos.mvc.list.ListView) view()).getRows().size());
        run("close", "list heo_onbrdbill list=json:{\"enrollstatus\":[\"1\"]}");
        assertEquals(3, ((kd.bos.mvc.list.ListView) view()).getRows().size());
        // Double-clicking row 2 opens its bill with a fixed caption, not the person's name.
        run("dblclick 2");
        assertEquals("新增预入职人员", view().getFormShowParameter().getCaption());
    }

    @Test
    public void aBillOpensOnceUntilItsPageIsClosed() {
        FormView list = view();
        // The name link opens one edit page, and the person's name goes into its caption
        // parameter.
        run("link name 0");
        FormView bill = view();
        assertEquals("heo_onbrdbilledit", bill.getMeta().id);
        assertEquals("Li Lei", bill.getFormShowParameter().getCustomParam("caption"));
        assertEquals(1, platform.openViews().stream().filter(v -> v.getMeta().id.equals("heo_onbrdbilledit")).count());
        // back on the list tab, the same name again
        platform.hyperlink(list, "name", 0);
        // A second click on the same row while the bill is open only raises a confirm on the list
        // and opens no page.
        assertEquals("confirm OKCancel: 该页面已打开，请勿重复点击", list.getMessages().get(0));
        // Closing the bill page lets the next click on the row open it again.
        run("close");
        platform.hyperlink(list, "name", 0);
        assertEquals("heo_onbrdbilledit", view().getMeta().id);
        // This compares references, so it shows that the reopened bill is a new page and not the
        // closed one reused.
        assertFalse(view() == bill);
    }

    @Test
    public void auditPassesAGoodFileOnToHandling() {
        // Bill 3 can be audited, and the Yes answer accepts the audit confirmation.
        run("select 3", "op auditfile", "answer Yes");
        DynamicObject wu = stored("heo_onbrdbill", 3);
        // A passed audit moves the bill to status 1060 and gives it an employee number. It also
        // creates the person file, a contract bill linked to bill 3, and a log entry with
        // operation 2.
        assertEquals(1060L, wu.getLong("preenrollstatus"));
        assertEquals("EMP000001", wu.getString("empnumber"));
        assertEquals("Approved", wu.getString("operatestate"));
        assertEquals("EMP000001", platform.store().all("hr_personfile").get(0).getString("empnumber"));
        assertEquals(3L, platform.store().all("hr_contractbill").get(0).getLong("onbrd"));
        assertEquals("2", platform.store().all("heo_preoeoplog").get(0).getString("operation"));
        // This single audit records one footprint under 1090 and one under 1060.
        assertEquals(1, footprints("1090"));
        assertEquals(1, footprints("1060"));
        // The single-result page reports success through its issuccess parameter.
        assertEquals("heo_singleresult", view().getMeta().id);
        assertEquals(Boolean.TRUE, view().getFormShowParameter().getCustomParam("issuccess"));
    }

    @Test
    public void auditOfAFileWithADuplicateFailsAndAsksForResubmission() {
        // Bill 10 is stored with status 1060 and a certificate number before bill 3 is audited.
        run("data heo_onbrdbill {\"id\":10,\"name\":\"Twin\",\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1060},"
            + "\"certificatenumber\":\"110101199504010033\"}", "select 3", "op auditfile", "answer Yes");
        DynamicObject wu = stored("heo_onbrdbill", 3);
        // With bill 10 present, the audit sets bill 3 back to 1050 with state ToBReSubmitted. It
        // assigns no number and creates no person file, yet the 1090 footprint is still recorded.
        assertEquals(1050L, wu.getLong("preenrollstatus"));
        assertEquals("ToBReSubmitted", wu.getString("operatestate"));
        assertNull(wu.getString("empnumber"));
        assertTrue(platform.store().all("hr_personfile").isEmpty());
        assertEquals(Boolean.FALSE, view().getFormShowParameter().getCustomParam("issuccess"));
        assertEquals(1, footprints("1090"));
    }

    @Test
    public void auditAsksForARowAndAFileToAudit() {
        // Auditing with nothing selected, then with bill 4 alone, each stops with an error, and
        // the two errors appear in that order.
        run("op auditfile", "select 4", "op auditfile");
        List<String> messages = view().getMessages();
        assertEquals("error: 请先选择要审核档案的人员！", messages.get(0));
        assertEquals("error: 已选人员当前没有可以审核的档案！", messages.get(1));
        // With bills 3 and 4 selected, the audit goes to a confirm page that counts one fit
        // person.
        run("select 3 4", "op auditfile");
        assertEquals("heo_confirm", view().getMeta().id);
        assertEquals("1", view().getFormShowParameter().getCustomParam("fitperson"));
    }

    @Test
    public void terminateOpensTheBreakUpDialogOrTheBatchConfirm() {
        // Terminate rejects bill 4. Bill 1 alone opens the break-up dialog with its id.
        run("select 4", "op terminate");
        assertEquals("error: 已选人员入职流程已终止，不可重复终止！", view().getMessages().get(0));
        run("select 1", "op terminate");
        assertEquals("heo_breakuponbrd", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
        // For several rows, the batch confirm carries only the fit ids, here 1 and 2, and counts
        // bill 4 as the one unfit person.
        run("close", "select 1 2 4", "op terminate");
        assertEquals("heo_confirm", view().getMeta().id);
        assertEquals("[1,2]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
        assertEquals("1", view().getFormShowParameter().getCustomParam("nofitperson"));
    }

    @Test
    public void invitationIsFirstOrRepeatForOneRowAndConfirmedForMany() {
        // With nothing selected, and then with bill 4 (which terminate also rejects), sending an
        // invitation stops with an error each time.
        run("op sendinvitation", "select 4", "op sendinvitation");
        assertEquals("error: 请先选择需要发送入职登记邀约的人员！", view().getMessages().get(0));
        assertEquals("error: 不可对入职流程已经终止的人员发送邀约！", view().getMessages().get(1));
        // A single row that has not been invited opens the invitation page directly.
        run("select 1", "op sendinvitation");
        assertEquals("heo_sendcollinvite", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
        // Bill 2 has already been invited, so after the Yes answer its id is passed as
        // repeatingIds.
        run("close", "select 2", "op sendinvitation", "answer Yes");
        assertEquals("[2]", view().getFormShowParameter().getCustomParam("repeatingIds"));
        // For three rows, the send confirm lists bill 1 as coincident and shows 1 in the
        // incongruent label. The head data list is passed as text of a JSON array.
        run("close", "select 4 1 2", "op sendinvitation");
        assertEquals("heo_sendconfirm", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("coincidentIds"));
        assertEquals("1", text("incongruentlabel"));
        assertTrue(view().getFormShowParameter().getCustomParam("headdatalist").toString().startsWith("[{"));
    }

    @Test
    public void invitationOfSeveralRowsWithAnOnboardedOneIsConfirmedForTheRest() {
        // Bill 6 is stored after the list opened, so the list is reopened to include it. Selected
        // together with bill 1, it still leads to a confirm whose coincident ids hold only 1.
        run("data heo_onbrdbill {\"id\":6,\"acompany\":{\"id\":30},\"name\":\"Sun Li\",\"enrollstatus\":\"2\","
            + "\"preenrollstatus\":{\"id\":1050},\"effectdate\":\"today\",\"mobile\":\"13800000006\"}",
            "list heo_onbrdbill", "select 1 6", "op sendinvitation");
        assertEquals("heo_sendconfirm", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("coincidentIds"));
    }

    @Test
    public void remindSendsTheSmsAtMostOnceInADay() {
        // Reminding with nothing selected, then reminding bill 1 (which needs no reminder), each
        // leaves an error.
        run("op remind", "select 1", "op remind");
        assertEquals("error: 请先选择需要提醒登记的人员！", view().getMessages().get(0));
        assertEquals("error: 已选人员当前暂不需要提醒！", view().getMessages().get(1));
        // Bill 2 gets the SMS to its mobile, a stored remind date and one 1100 footprint.
        run("select 2", "op remind", "answer Yes");
        assertTrue(printed().contains("sms to [13800000002]: 温馨提醒： Hi，Han Mei，欢迎加入Acme！"));
        assertNotNull(stored("heo_onbrdbill", 2).getDate("remindDate"));
        assertEquals(1, footprints("1100"));
        // With bill 2 still selected, a second reminder within 24 hours is refused.
        run("op remind");
        assertEquals("error: 不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！", last());
    }

    @Test
    public void bulkRemindRemindsTheFitRowsAndShowsTheResult() {
        // Of bills 1 to 3, only bill 2 is reminded. Splitting the log on the SMS prefix gives one
        // piece more than the number of SMS sent, so one SMS gives two pieces.
        run("select 1 2 3", "op remind", "click confirm");
        assertEquals(1, printed().split("sms to ").length - 1);
        assertNotNull(stored("heo_onbrdbill", 2).getDate("remindDate"));
        assertNull(stored("heo_onbrdbill", 1).getDate("remindDate"));
        // The result page counts one successful person, and bill 1 keeps no remind date.
        assertEquals("heo_result", view().getMeta().id);
        assertEquals("1", view().getFormShowParameter().getCustomParam("successperson"));
    }

    @Test
    public void deleteRemovesOnlyAPersonStillToInvite() {
        // An education record of person 1 is stored first, which shows that deleting bill 1 also
        // removes it.
        run("data heo_educationexp {\"id\":82,\"person\":1}", "op donothing_delete", "select 2", "op donothing_delete");
        assertEquals("error: 请先选择需要删除的人员！", view().getMessages().get(0));
        assertEquals("error: 只有待入职且待邀约的预入职人员数据才能被直接删除！", view().getMessages().get(1));
        run("select 1", "op donothing_delete", "answer Yes");
        assertNull(stored("heo_onbrdbill", 1));
        assertNull(stored("heo_educationexp", 82));
        assertEquals("success: 删除成功！", last());
        // Bill 11 can be deleted and bill 2 cannot. After the list is reopened to include bill 11,
        // the batch confirm deletes only bill 11.
        run("data heo_onbrdbill {\"id\":11,\"name\":\"Tian\",\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1030}}",
            "close", "list heo_onbrdbill", "select 11 2", "op donothing_delete", "click confirm");
        assertNull(stored("heo_onbrdbill", 11));
        assertNotNull(stored("heo_onbrdbill", 2));
        assertEquals("success: 删除成功！", last());
    }

    @Test
    public void hintLinkTakesTheNextStepAndSuperiorLinkShowsTheSuperior() {
        // Row 0's hint button opens the invitation page for bill 1. Row 2's hint runs the audit
        // and leaves bill 3 at 1060, as in the audit test.
        run("link button 0");
        assertEquals("heo_sendcollinvite", view().getMeta().id);
        assertEquals("1", view().getFormShowParameter().getCustomParam("enrollid"));
        run("close", "link button 2", "answer Yes");
        assertEquals(1060L, stored("heo_onbrdbill", 3).getLong("preenrollstatus"));
        // The superior link of row 1 opens the person card of person 8.
        run("close", "link superior_name 1");
        assertEquals("hers_personmsgcard", view().getMeta().id);
        assertEquals(Long.valueOf(8L), view().getFormShowParameter().getCustomParam("personid"));
    }
}
