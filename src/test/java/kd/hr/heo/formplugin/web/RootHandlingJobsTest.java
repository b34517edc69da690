/*
 * Drives the onboarding handling page through the runner's text commands. Each test seeds the
 * store with reference records and one onboarding bill, logs in user 7 and opens
 * heo_enrollhandlebill for that bill. It then clicks items, sets fields and answers dialogs, and
 * asserts on control state, printed output and stored records. The onboarding helper builds the
 * shared fixture, page and visible read back the views the platform keeps open, and
 * fillCertificate is the edit-pick-save sequence that several tests need before entry can be
 * confirmed.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/**
 * The onboarding handling page heo_enrollhandlebill (OnBrdBillEditPlugin) and its sections.
 */
public class RootHandlingJobsTest extends RunnerCase {

    /**
     * Seeds bill 1 (Li Lei) with the given enrollstatus; the tests pass "1" for a running
     * onboarding and "-1" for an ended one. The bill points at each seeded record by id: org 100,
     * type 200, department 300, position 400, labour relation type 500, superior user 8 and filler
     * user 7. Its effectdate is three days ahead and its preenrollstatus is 1060 (Handling).
     */
    private void onboarding(String enrollStatus, boolean permitted) {
        // The closing "user 7" command makes user 7 the current user, which is why trackingperson
        // is later expected to be 7.
        run("data bos_user {\"id\":7,\"name\":\"Wang HR\",\"number\":\"U007\"}",
            "data bos_user {\"id\":8,\"name\":\"Zhao Boss\",\"number\":\"U008\"}",
            "data bos_org {\"id\":100,\"name\":\"HR BU\"}",
            "data hbss_onbrdtype {\"id\":200,\"name\":\"Campus\"}",
            "data hbss_adminorg {\"id\":300,\"name\":\"Sales Dept\",\"enable\":\"1\"}",
            "data hbss_position {\"id\":400,\"name\":\"Sales Rep\",\"enable\":\"1\"}",
            "data hbss_laborreltype {\"id\":500,\"name\":\"Full time\"}",
            "data hbss_credentialstype {\"id\":1,\"name\":\"ID card\",\"isidentity\":true}",
            "data hbss_credentialstype {\"id\":2,\"name\":\"Passport\",\"isidentity\":false}",
            "data heo_preenrollstatus {\"id\":1060,\"preenrollstatusid\":\"1060\",\"name\":\"Handling\"}",
            "data heo_preenrollstatus {\"id\":1070,\"preenrollstatusid\":\"1070\",\"name\":\"Handled\"}",
            "data heo_attachtype {\"id\":900,\"number\":\"01\",\"name\":\"ID copy\",\"icon\":\"\",\"originalnum\":1,\"copynum\":2,\"remark\":\"both\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"gender\":\"1\",\"billno\":\"ONB-1\",\"barcode\":\"QR-1\","
                + "\"enrollstatus\":\"" + enrollStatus + "\",\"preenrollstatus\":{\"id\":1060},\"org\":{\"id\":100},"
                + "\"onbrdtype\":{\"id\":200},\"aadminorg\":{\"id\":300},\"aposition\":{\"id\":400},\"alaborreltype\":{\"id\":500},"
                + "\"asuperior\":{\"id\":8},\"effectdate\":\"today+3\",\"filliner\":{\"id\":7},\"mobile\":\"13800000000\"}",
            "user 7");
        // The permission row is seeded before the open command, so the page already sees at load
        // whether user 7 holds the edit permission; the no-permission test relies on this.
        if (permitted) {
            run("data perm_userperm {\"user\":7,\"formid\":\"heo_enrollhandlebill\",\"permitem\":\"4715a0df000000ac\"}");
        }
        // person=1 names bill 1, not a user; other tests open person=2 to reach a second bill
        // seeded later.
        run("open heo_enrollhandlebill person=1");
    }

    /** The last open page of a form. */
    private FormView page(String formId) {
        // The loop does not break, so when a form is open more than once the latest view in the
        // list wins. It returns null when nothing matches, which tests assert to prove a dialog
        // did not open.
        FormView found = null;
        for (FormView open : platform.openViews()) {
            if (open.getMeta().id.equals(formId)) {
                found = open;
            }
        }
        return found;
    }

    private Object visible(FormView view, String key) {
        // Returns the raw Object from the control state, so callers compare it with Boolean true
        // or false rather than a primitive.
        return view.state(key).get("visible");
    }

    private void fillCertificate() {
        // Credential type 1 is the one seeded with isidentity true. The same 18-digit number is
        // matched against hr_personfile in the duplicate-number test.
        run("item baseinfobar baseinfo_edit", "in baseinfopanel pick certificatetype 1",
            "in baseinfopanel set certificatenumber 110101199003070011", "item baseinfobar baseinfo_save");
    }

    @Test
    public void handlingPageEmbedsCardCountsAndSectionsAndPollsTheChecks() {
        onboarding("1", true);
        // view() is the page the fixture opened last, here the handling page itself.
        FormView handling = view();
        assertEquals("heo_enrollhandlebill", handling.getMeta().id);
        // The header card is a separate open view, so its labels are read from that view rather
        // than from the handling page.
        FormView card = page("heo_enrollbillhead_show");
        assertEquals("Li Lei", card.state("personnamelabel").get("text"));
        assertEquals("Sales Rep", card.state("positionlabel").get("text"));
        assertEquals("待入职", card.state("lblenrollstatus").get("text"));
        // opening the card makes the current user the tracking person
        assertEquals(7L, stored("heo_onbrdbill", 1).getLong("trackingperson"));
        // Each section is its own open form, so a section that failed to embed leaves page()
        // returning null and the assert names the missing form.
        for (String section : new String[]{"heo_valienrolldata", "heo_attachment_upload", "heo_billbaseinfo_edit",
            "heo_billenrollinfo_edit", "heo_enrollbillinfo_edit", "heo_onbrdrolerel", "heo_onbrderman", "heo_tutorinfo"}) {
            assertNotNull(section, page(section));
        }
        // a bill with a position has no role editing; the other sections may be edited
        assertEquals(false, visible(handling, "role_edit"));
        assertEquals(true, visible(handling, "enrollinfo_edit"));
        // The check progress bar runs from load. One progress tick opens the procedure check and
        // stops it.
        assertEquals(true, handling.state("progressbarap").get("running"));
        run("progress progressbarap");
        assertNotNull(page("heo_procedurecheck"));
        assertEquals(false, handling.state("progressbarap").get("running"));
        // Attachment type 900 is listed in the collection under its name followed by a colon.
        assertTrue(String.valueOf(handling.state("enclosurecollection").get("items")).contains("ID copy:"));
        // the re-check redraws the side bar at once
        int sideBars = platform.openViews().size();
        run("click lblcheckagain");
        assertNotNull(page("heo_procedurecheck"));
        assertEquals(sideBars, platform.openViews().size());
        // the registration checks the handling checks stored are counted on the next visit
        run("close", "open heo_enrollhandlebill person=1");
        FormView counts = page("heo_valienrolldata");
        assertEquals("11", counts.state("lblsum").get("text"));
        assertEquals("6", counts.state("lbltype").get("text"));
    }

    @Test
    public void theHandlingCommandFileRunsTheWholeJob() throws IOException {
        // Each line of the script runs as one command, in file order. The path is relative, so the
        // test must run with the project root as working directory.
        run(Files.readAllLines(Paths.get("src/test/resources/runner/root-handling.txt"), StandardCharsets.UTF_8)
            .toArray(new String[0]));
        String out = printed();
        // Each expected fragment must appear somewhere in the accumulated printed output, whatever
        // its position.
        assertTrue(out.contains("error: 预转正日期不可早于预入职日期"));
        assertTrue(out.contains("message: 检查到还有不通过的数据，请返回处理后再入职！"));
        assertTrue(out.contains("opened heo_onbrdconfirm {msgtext=确认入职后，Li Lei将在"));
        assertTrue(out.contains("opened heo_breakuponbrd {selectedRowIds=[1]}"));
        assertTrue(out.contains("opened heo_preoebpfile {enrollid=1, statusFlag=true}"));
        DynamicObject bill = stored("heo_onbrdbill", 1);
        // 1070 is the Handled status seeded by the script's data, reached when the job completes.
        assertEquals(1070L, bill.getLong("preenrollstatus"));
        assertEquals(3, bill.getInt("probationtime"));
        assertEquals(1L, bill.getLong("certificatetype"));
        assertEquals(8L, platform.store().all("heo_emptutor").get(0).getLong("tutor"));
        assertEquals(1, platform.store().all("heo_attachcollect").get(0).getInt("status"));
    }

    @Test
    public void employmentSectionRefusesARegularDateBeforeTheEntryDate() {
        onboarding("1", true);
        // The regular date today falls before the entry date today+3, so the save must be refused.
        run("item enrollinfobar enrollinfo_edit", "in enrollinfopanel set hasprobationperiod 1",
            "in enrollinfopanel set probationtime 3", "in enrollinfopanel set perprobationtime 1",
            "in enrollinfopanel set regulardata today", "item enrollinfobar enrollinfo_save");
        assertTrue(view().getMessages().contains("error: 预转正日期不可早于预入职日期"));
        // The refusal leaves the stored probationtime at 0 and keeps enrollinfo_save visible, so
        // the user is still editing.
        assertEquals(0, stored("heo_onbrdbill", 1).getInt("probationtime"));
        assertEquals(true, visible(view(), "enrollinfo_save"));
        // Moving the regular date to today+60, after the entry date, lets the same save store 3
        // and switches the section back to its edit button.
        run("in enrollinfopanel set regulardata today+60", "item enrollinfobar enrollinfo_save");
        assertEquals(3, stored("heo_onbrdbill", 1).getInt("probationtime"));
        assertEquals(false, visible(view(), "enrollinfo_save"));
        assertEquals(true, visible(view(), "enrollinfo_edit"));
    }

    @Test
    public void probationOverSixMonthsIsSavedOnlyAfterTheUserConfirms() {
        onboarding("1", true);
        // Seven months is over the six-month threshold named in the test, so the save first raises
        // a message box instead of storing.
        run("item enrollinfobar enrollinfo_edit", "in enrollinfopanel set hasprobationperiod 1",
            "in enrollinfopanel set probationtime 7", "in enrollinfopanel set perprobationtime 1",
            "in enrollinfopanel set regulardata today+300", "item enrollinfobar enrollinfo_save");
        assertNotNull(view().getMessageBox());
        assertEquals(0, stored("heo_onbrdbill", 1).getInt("probationtime"));
        // Cancel leaves 0 stored. Saving again raises the box anew, and only Yes stores 7.
        run("answer Cancel");
        assertEquals(0, stored("heo_onbrdbill", 1).getInt("probationtime"));
        run("item enrollinfobar enrollinfo_save", "answer Yes");
        assertEquals(7, stored("heo_onbrdbill", 1).getInt("probationtime"));
    }

    @Test
    public void confirmEntryWaitsForThePersonalInformationThenOpensTheConfirmDialog() {
        onboarding("1", true);
        // Without a credential on the bill, confirm entry stops with a message and no confirm
        // dialog opens.
        run("op confirmentry");
        assertTrue(view().getMessages().contains("message: 检查到还有不通过的数据，请返回处理后再入职！"));
        assertNull(page("heo_onbrdconfirm"));
        // The picker lists only #1 (ID card); #2 (Passport) is seeded with isidentity false and is
        // not offered.
        run("item baseinfobar baseinfo_edit", "in baseinfopanel f7 certificatetype");
        assertTrue(printed().contains("choices: [#1(ID card)]"));
        fillCertificate();
        run("op confirmentry");
        FormView confirm = page("heo_onbrdconfirm");
        // The dialog receives the bill id as its person parameter.
        assertEquals("1", String.valueOf((Object) confirm.getFormShowParameter().getCustomParam("person")));
        String message = String.valueOf((Object) confirm.getFormShowParameter().getCustomParam("msgtext"));
        assertTrue(message, message.startsWith("确认入职后，Li Lei将在"));
        // The message is built from the seeded department 300, position 400 and labour relation
        // type 500 names.
        assertTrue(message, message.contains("正式入职到Sales Dept-Sales Rep，用工关系类型为Full time"));
    }

    @Test
    public void baseInfoOfAnEmployeeInServiceIsRefusedAndOfALeaverSavedWithATip() {
        onboarding("1", true);
        // A person file with filestatus effective carries the same certificate number, so the save
        // is refused with an error. Nothing is stored, and the save button stays visible.
        run("data hr_personfile {\"id\":700,\"filestatus\":\"effective\",\"certificatenumber\":\"110101199003070011\"}");
        fillCertificate();
        assertTrue(view().getMessages().contains("error: 该证件号码与在职员工重复"));
        assertNull(stored("heo_onbrdbill", 1).get("certificatenumber"));
        assertEquals(true, visible(view(), "baseinfo_save"));
        // Re-seeding id 700 with filestatus quit replaces that record. The repeated save then only
        // adds a tip and stores the number.
        run("data hr_personfile {\"id\":700,\"filestatus\":\"quit\",\"certificatenumber\":\"110101199003070011\"}",
            "item baseinfobar baseinfo_save");
        assertTrue(view().getMessages().contains("tip: 该证件号码与离职员工重复"));
        assertEquals("110101199003070011", stored("heo_onbrdbill", 1).getString("certificatenumber"));
    }

    @Test
    public void baseInfoWithoutACertificateNumberIsSaved() {
        onboarding("1", true);
        run("item baseinfobar baseinfo_edit", "in baseinfopanel set mobile 13900000001", "item baseinfobar baseinfo_save");
        assertEquals("13900000001", stored("heo_onbrdbill", 1).getString("mobile"));
    }

    @Test
    public void confirmEntryNamesTheDisabledDepartment() {
        onboarding("1", true);
        fillCertificate();
        // The department is disabled after the page has loaded, so the check under test is the one
        // made at confirm time.
        run("data hbss_adminorg {\"id\":300,\"name\":\"Sales Dept\",\"enable\":\"0\"}", "op confirmentry");
        assertTrue(view().getMessages().contains("message: 预入职部门当前已失效，请重现选择后再入职！"));
        assertNull(page("heo_onbrdconfirm"));
    }

    @Test
    public void acceptingAnAttachmentTogglesItsCollection() {
        onboarding("1", true);
        // The 0 suffix addresses the first attachment row. Clicking its image creates one collect
        // row with status 1.
        run("click imgverify0");
        DynamicObject collect = platform.store().all("heo_attachcollect").get(0);
        assertEquals(1, collect.getInt("status"));
        // Clicking the label toggles that same row to 0; the size check proves no second row is
        // added.
        run("click lblverify0");
        assertEquals(1, platform.store().all("heo_attachcollect").size());
        assertEquals(0, platform.store().all("heo_attachcollect").get(0).getInt("status"));
    }

    @Test
    public void closingAHandledBillMarksItHandledOnce() {
        onboarding("1", true);
        // Closing a running bill moves it from 1060 to 1070 and writes one footprint record. After
        // reopening and closing again, the count stays at 1.
        run("close");
        assertEquals(1070L, stored("heo_onbrdbill", 1).getLong("preenrollstatus"));
        assertEquals(1, platform.store().all("heo_enrollfootprintrecord").size());
        run("open heo_enrollhandlebill person=1", "close");
        assertEquals(1, platform.store().all("heo_enrollfootprintrecord").size());
    }

    @Test
    public void anEndedOnboardingIsReadOnlyAndStaysAsItIs() {
        // With enrollstatus -1 the toolbar confirm and the section edit buttons are hidden and the
        // attachment list is disabled. Closing then leaves the status at 1060 and writes no
        // footprint.
        onboarding("-1", true);
        assertEquals(false, visible(view(), "bar_confirmentry"));
        assertEquals(false, visible(view(), "enrollinfo_edit"));
        assertEquals(false, view().state("enclosurecollection").get("enabled"));
        run("close");
        assertEquals(1060L, stored("heo_onbrdbill", 1).getLong("preenrollstatus"));
        assertTrue(platform.store().all("heo_enrollfootprintrecord").isEmpty());
    }

    @Test
    public void anEndedOnboardingWithoutAPositionOffersNoRoleEditing() {
        onboarding("1", true);
        // Bill 2 has no aposition and is ended, so role editing stays hidden even though the
        // section has no position to take roles from.
        run("data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"enrollstatus\":\"-1\",\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "open heo_enrollhandlebill person=2");
        assertEquals(false, visible(view(), "role_edit"));
    }

    @Test
    public void withoutTheEditPermissionNoSectionOpensForEditing() {
        onboarding("1", false);
        assertEquals(false, visible(view(), "tutor_edit"));
        // The item is issued although its button is hidden. The runner prints the thrown
        // KDBizException, and the section never reaches its save state.
        run("item tutorbar tutor_edit");
        assertTrue(printed().contains("error: kd.bos.exception.KDBizException"));
        assertEquals(false, visible(view(), "tutor_save"));
        // nor the role section of a bill without a position
        run("data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"enrollstatus\":\"1\",\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "open heo_enrollhandlebill person=2");
        assertEquals(false, visible(view(), "role_edit"));
    }

    @Test
    public void endEntryAndThePreEntryFileOpenFromTheToolbar() {
        onboarding("1", true);
        run("op endentry");
        // The end-entry dialog receives the bill id as its only selected row.
        assertEquals("[1]", String.valueOf((Object) page("heo_breakuponbrd").getFormShowParameter().getCustomParam("selectedRowIds")));
        run("close");
        // The handling view is kept before the pre-entry file opens, so the second click below
        // goes to the handling page and not to the file page on top.
        FormView handling = view();
        run("item toolbarap view");
        assertEquals("1", String.valueOf((Object) page("heo_preoebpfile").getFormShowParameter().getCustomParam("enrollid")));
        // a second click while the file is open asks instead of opening it again
        platform.itemClick(handling, "toolbarap", "view");
        // The repeated click must not open the file a second time; it only adds the confirm
        // message on the handling page.
        assertTrue(handling.getMessages().contains("confirm OKCancel: 该页面已打开，请勿重复点击"));
    }

    @Test
    public void tutorSectionSavesTheTutorAndShowsTheTutorsOwnDepartment() {
        onboarding("1", true);
        // User 9 has department 300 in its entry rows, so teacherdep shows Sales Dept.
        run("data bos_user {\"id\":9,\"name\":\"Qian\",\"number\":\"U009\",\"entryentity\":[{\"dpt\":{\"id\":300}}]}",
            "item tutorbar tutor_edit", "in tutorpanel set teacher 9");
        FormView tutor = page("heo_tutorinfo");
        assertEquals("Sales Dept", tutor.getModel().getValue("teacherdep"));
        // User 8 has no entry rows. Switching to it fills teacherno with U008 and clears
        // teacherdep to an empty string.
        run("in tutorpanel set teacher 8");
        assertEquals("U008", tutor.getModel().getValue("teacherno"));
        assertEquals("", tutor.getModel().getValue("teacherdep"));
        run("item tutorbar tutor_save");
        assertEquals(8L, platform.store().all("heo_emptutor").get(0).getLong("tutor"));
        // After the save, the header card's tutor label shows the new tutor's name.
        assertEquals("Zhao Boss", page("heo_enrollbillhead_show").state("lbltutorname").get("text"));
    }

    @Test
    public void roleSectionCopiesTheRoleIntoTheFirstEntryRow() {
        // Roles and position 401 are seeded before the fixture. Position 401 carries work role 31.
        run("data hbss_workrole {\"id\":31,\"name\":\"Lead\",\"roletype\":1,\"mainpeoincharge\":true}",
            "data hbss_workrole {\"id\":32,\"name\":\"Auditor\",\"roletype\":2}",
            "data hbss_position {\"id\":401,\"name\":\"Team lead\",\"workrole\":{\"id\":31}}");
        onboarding("1", true);
        run("data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"enrollstatus\":\"1\",\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "open heo_enrollhandlebill person=2");
        assertEquals(true, visible(view(), "role_edit"));
        run("item rolebar role_edit", "in rolepanel f7 workroles");
        // Only Lead (#31, roletype 1) is offered; Auditor (#32, roletype 2) is not.
        assertTrue(printed().contains("choices: [#31(Lead)]"));
        run("in rolepanel pick workroles 31", "item rolebar role_save");
        // The picked role lands in the first workroleentry row. charge is true there, matching
        // role 31's mainpeoincharge.
        DynamicObject row = stored("heo_onbrdbill", 2).getDynamicObjectCollection("workroleentry").get(0);
        assertEquals(31L, row.getLong("workrole"));
        assertEquals(true, row.getBoolean("charge"));
        // Once a position is picked, the roles field is disabled.
        run("item rolebar role_edit", "in rolepanel pick aposition 401");
        assertEquals(false, page("heo_onbrdrolerel").state("workroles").get("enabled"));
    }
}
