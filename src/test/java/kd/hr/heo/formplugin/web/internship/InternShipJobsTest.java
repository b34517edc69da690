/*
 * Drives the intern bill form heo_intshpbill, its list and the dialogs they open, through the
 * runner's text commands, then checks the open view and the stored records. Before each test the
 * base resource file is replayed as commands, so every test starts from the same bills. Helpers
 * fetch a stored onboarding bill by id, find an internship row by its person, and format today
 * plus an offset the way the runner's "today+n" dates resolve. The tests read the enroll status
 * codes as saved "1", pending "-2", entered "2" and terminated "-1".
 */
package kd.hr.heo.formplugin.web.internship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.heo.RunnerCase;

/**
 * The intern bill, its list and its dialogs, on the bills of runner/intern-base.txt: Li (saved,
 * enrollstatus 1), Han and Qian (approved, pending entry -2).
 */
public class InternShipJobsTest extends RunnerCase {

    /**
     * Ids are kept as strings so they can be spliced into runner commands; the helpers parse them
     * to long when reading the store.
     */
    private static final String LI = "1000000000101";
    private static final String HAN = "1000000000102";
    private static final String QIAN = "1000000000111";

    /**
     * JUnit runs this before every test, so changes one test makes to the bills never reach
     * another.
     */
    @Before
    public void bills() throws IOException {
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        List<String> lines = Files.readAllLines(Paths.get("src/test/resources/runner/intern-base.txt"), StandardCharsets.UTF_8);
        // Each line of the file is one runner command, replayed in file order.
        run(lines.toArray(new String[0]));
    }

    /**
     * Returns the stored heo_onbrdbill record, or whatever stored gives when the row is gone,
     * which the delete tests assert is null.
     */
    private DynamicObject bill(String id) {
        return stored("heo_onbrdbill", Long.parseLong(id));
    }

    /**
     * Scans every heo_empintshp row and returns the first whose person equals the id, so a
     * duplicate person would hide the later rows. It returns null when none matches, which the
     * delete test relies on.
     */
    private DynamicObject internship(String id) {
        for (DynamicObject row : platform.store().all("heo_empintshp")) {
            if (row.getLong("person") == Long.parseLong(id)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Gives the expected text for a date the runner wrote as today+n, for example day(5) for
     * today+5 and day(-1) for today-1.
     */
    private static String day(int days) {
        return HRDateTimeUtils.format(HRDateTimeUtils.addDay(new Date(), days), "yyyy-MM-dd");
    }

    @Test
    public void openingAStoredBillLoadsTutorAndInternshipAndHidesProcessButtonsOfASavedBill() {
        // The pk selects the stored bill to load; person is passed separately with an L suffix, as
        // the runner takes it.
        run("open heo_intshpbill pk=" + LI + " person=" + LI + "L");
        assertEquals("Tutor Wang", ((DynamicObject) view().getModel().getValue("teacher")).getString("name"));
        assertEquals("U008", view().getModel().getValue("teacherno"));
        assertEquals("R&D", view().getModel().getValue("teacherdep"));
        assertEquals("INT-0001", view().getModel().getValue("empnumber"));
        // The internship length is shown as text in months and days, not as a day count.
        assertEquals("2个月23天", view().getModel().getValue("internshiptime"));
        // Li's bill is saved but not pending, so the entry button is hidden and the job field is
        // locked.
        assertEquals(false, view().state("btn_entry").get("visible"));
        assertEquals(false, view().state("ajob").get("enabled"));
    }

    @Test
    public void aNewBillGetsItsPreviewNumberAndTheEndDateGivesTheInternshipLength() {
        run("list heo_intshpbill", "op donothing_new");
        assertEquals("heo_intshpbill", view().getMeta().id);
        // The preview number only has its prefix checked, since the rest depends on the number
        // sequence.
        assertTrue(view().getModel().getValue("barcode").toString().startsWith("INT"));
        assertEquals("7", String.valueOf(view().getModel().getValue("creator")));
        run("set startdate today+2", "set expectenddate today+62");
        // With start today+2 and end today+62, the length is 62 − 2 = 60 days, and the effect date
        // follows the start date, as the next line checks.
        assertEquals(60L, ((Number) view().getModel().getValue("intshplength")).longValue());
        assertEquals(day(2), HRDateTimeUtils.format((Date) view().getModel().getValue("effectdate"), "yyyy-MM-dd"));
        // an entry before the birthday clears the whole period
        run("set birthday 2000-01-01", "set effectdate 1999-06-01");
        assertTrue(view().getMessages().contains("error: 入职日期不能早于出生日期"));
        assertNull(view().getModel().getValue("startdate"));
        assertNull(view().getModel().getValue("effectdate"));
    }

    @Test
    public void schoolOfficerAndSchoolDatesCascade() {
        // Seeds two schools, the preset one with id 127030 and a school with a location city, so
        // the cascade has something to copy.
        run("data hbss_school {\"id\":127030,\"name\":\"Other\"}",
            "data hbss_school {\"id\":5,\"name\":\"Zhejiang Univ\",\"locationcity\":{\"id\":88}}",
            "open heo_intshpbill person=1000000000299L", "set school 5");
        assertEquals(88L, ((Number) view().getModel().getValue("schoollocate")).longValue());
        assertEquals(false, view().state("schoolrecord").get("enabled"));
        // a typed school name stands for the preset school "Other"
        run("set schoolrecord \"My college\"");
        assertEquals(127030L, ((DynamicObject) view().getModel().getValue("school")).getLong("id"));
        assertEquals(false, view().state("school").get("enabled"));
        assertEquals("My college", view().getModel().getValue("schoolrecord").toString());
        run("set atndofficer 8");
        assertEquals("U008", view().getModel().getValue("atndofficernum"));
        assertEquals("R&D", view().getModel().getValue("atndofficerorg"));
        // Each set that fails adds one message, so indices 0, 1 and 2 below follow the order of
        // these sets.
        run("set teacheremail bad", "set joinschooldate 2022-09-01", "set graduatedate 2021-07-01");
        assertEquals("error: 邮箱格式有误，请重新填写.", view().getMessages().get(0));
        assertEquals("error: 入学日期不可晚于毕业日期！", view().getMessages().get(1));
        assertNull(view().getModel().getValue("graduatedate"));
        // the pay standard is rounded half-even to 2 places; a negative one is reset to zero
        run("set salstd 12.345");
        // Half-even rounding of 12.345 keeps the even digit 4, giving 12.34 rather than the 12.35
        // of half-up.
        assertEquals("12.34", view().getModel().getValue("salstd").toString());
        run("set salstd -1");
        assertEquals("error: 付薪标准不能为负数！", view().getMessages().get(2));
        // compareTo is used because the reset zero may carry a different scale than
        // BigDecimal.ZERO, which equals would reject.
        assertEquals(0, java.math.BigDecimal.ZERO.compareTo((java.math.BigDecimal) view().getModel().getValue("salstd")));
    }

    @Test
    public void saveChecksTheTeacherPhoneAndTheJobThenStoresAnInternBill() {
        // Every field save needs is filled except a valid teacher phone and a job, so the first
        // two saves each fail on one check.
        run("list heo_intshpbill", "op donothing_new", "set name Wu", "set mobile 13800000009", "set age 23",
            "set certificatetype 1010", "set teachermobile 123", "op save");
        assertTrue(printed().contains("error: 校方老师手机号码格式有误，请重新填写."));
        assertTrue(printed().contains("save cancelled"));
        run("set teachermobile 13900000000", "op save");
        assertTrue(printed().contains("error: 岗位与职位至少填写一个！"));
        run("set ajob 400", "op save");
        // The new bill's id is read back from the view, since it is assigned only on save.
        DynamicObject wu = bill(view().getModel().getValue("id").toString());
        // An intern bill is stored with billresource "3", the same value the list filters on.
        assertEquals("3", wu.getString("billresource"));
        assertEquals("1", wu.getString("enrollstatus"));
        assertEquals("/images/pc/emotion/default_person_82_82.png", wu.getString("picturefield"));
    }

    @Test
    public void submitAndEffectFromTheBillAsksThenMakesTheBillPending() {
        // The effect action shows a confirmation naming the person, number, entry date, org, job
        // and relation type, and changes nothing until it is answered.
        run("open heo_intshpbill pk=" + LI + " person=" + LI + "L", "op donothing_effectbtn");
        assertTrue(printed().contains("Li(实习编号INT-0001)将在" + day(5) + "入职到R&D-Developer，用工关系类型为Internship，请再次确认！"));
        // Cancel leaves the bill saved; only OK, on the second try, makes it pending.
        run("answer Cancel");
        assertEquals("1", bill(LI).getString("enrollstatus"));
        run("op donothing_effectbtn", "answer OK");
        assertEquals("-2", bill(LI).getString("enrollstatus"));
    }

    @Test
    public void entryFromTheBillNeedsAPendingBillAndThenConfirmsIt() {
        // Li's bill is saved, not pending, so entry is refused and the bill form stays open.
        run("open heo_intshpbill pk=" + LI + " person=" + LI + "L", "op donothing_btn_entry");
        assertTrue(printed().contains("error: 只能选择入职状态为待生效的人员入职！"));
        assertEquals("heo_intshpbill", view().getMeta().id);
        // Han's bill is pending, so the same action opens the entry confirmation page prefilled
        // with Han.
        run("close", "open heo_intshpbill pk=" + HAN + " person=" + HAN + "L", "op donothing_btn_entry");
        assertEquals("heo_intconfentry", view().getMeta().id);
        assertEquals("Han", view().getModel().getValue("name").toString());
        run("click btn_save");
        assertEquals("2", bill(HAN).getString("enrollstatus"));
        assertTrue(printed().contains("[heo_intshpbill] success: 确认入职成功！"));
    }

    @Test
    public void signAndTerminateFromTheBillWorkOnTheBillItself() {
        // Opened from a bill, the sign page hides its person selection panel, since the bill
        // already names the person.
        run("open heo_intshpbill pk=" + HAN + " person=" + HAN + "L", "op donothing_sign");
        assertEquals(false, view().state("selectpersonpanel").get("visible"));
        // Signing and then terminating run one after the other on the same bill; terminating runs
        // the bill's own discard operation.
        run("set isagreement true", "click btn_save", "op donothing_breakup", "set breakuptype 2",
            "pick breakupreason 21", "click save");
        assertTrue(internship(HAN).getBoolean("isagreement"));
        assertTrue(printed().contains("[heo_intshpbill] discard done"));
        assertEquals("-1", bill(HAN).getString("enrollstatus"));
    }

    @Test
    public void aBillChangedMeanwhileIsSavedOnlyAfterARefresh() {
        // The store is overwritten behind the open form with a pending, approved bill, so the
        // form's copy is stale when it is saved.
        run("open heo_intshpbill pk=" + LI + " person=" + LI + "L",
            "data heo_onbrdbill {\"id\":" + LI + ",\"name\":\"Li\",\"billresource\":\"3\",\"enrollstatus\":\"-2\",\"auditstatus\":\"C\",\"ajob\":{\"id\":400},\"certificatetype\":{\"id\":1010},\"age\":20}",
            "op save");
        assertTrue(printed().contains("error: 单据状态已发生变化，请刷新后再操作"));
        assertTrue(printed().contains("save cancelled"));
        // Only after a refresh loads the pending state does the save pass and show the entry
        // button.
        run("op refresh", "op save");
        assertTrue(printed().contains("[heo_intshpbill] save done"));
        assertEquals(true, view().state("btn_entry").get("visible"));
    }

    @Test
    public void closingABillOpenedOutsideAListDoesNotFail() {
        // The refresh goes through the toolbar item and the close through the operation, on a bill
        // opened directly rather than from a list.
        run("open heo_intshpbill pk=" + HAN + " person=" + HAN + "L", "item tbmain btn_refresh", "op close");
        assertTrue(printed().contains("[heo_intshpbill] refreshed"));
        assertFalse(printed().contains("ClassCastException"));
        assertTrue(printed().contains("[heo_intshpbill] close done"));
    }

    @Test
    public void theListShowsInternBillsAndTheNameLinkOpensTheBill() {
        run("list heo_intshpbill");
        // The list shows only bills with billresource 3, so the three intern bills appear and
        // Zhao's row does not.
        assertTrue(printed().contains("list heo_intshpbill: 3 rows, filter [billresource = 3]"));
        assertFalse(printed().contains("name=Zhao"));
        // The name link on list row 1 opens that row's bill, here Han's.
        run("link name 1");
        assertEquals("heo_intshpbill", view().getMeta().id);
        assertEquals("Han", view().getModel().getValue("name").toString());
    }

    @Test
    public void listActionsNeedASelectedRow() {
        // No row is selected, so each of the six actions stops with its own error and opens
        // nothing.
        run("list heo_intshpbill", "op donothing_effectbtn", "op donothing_btn_entry", "op donothing_delete",
            "op donothing_sign", "op donothing_chgentdate", "op donothing_breakup");
        assertEquals("error: 请先选择需要提交并生效的实习生单据！", view().getMessages().get(0));
        assertEquals(6, view().getMessages().size());
        assertEquals("heo_intshpbill", view().getMeta().id);
    }

    @Test
    public void effectFromTheListTakesOnlySavedBillsOneByConfirmSeveralByTheConfirmPage() {
        // Han's bill is already approved, so effect rejects it.
        run("list heo_intshpbill", "select " + HAN, "op donothing_effectbtn");
        assertTrue(printed().contains("error: 只可提交并生效审批状态为暂存的人员单据！"));
        // A second saved bill, Ma with an internship, is added so that several rows go through the
        // confirm page.
        run("data heo_onbrdbill {\"id\":1000000000121,\"name\":\"Ma\",\"billresource\":\"3\",\"enrollstatus\":\"1\",\"auditstatus\":\"A\",\"effectdate\":\"today\"}",
            "data heo_empintshp {\"person\":1000000000121,\"startdate\":\"today\",\"expectenddate\":\"today+30\"}",
            "op refresh", "select " + LI + " 1000000000121 " + HAN, "op donothing_effectbtn");
        assertEquals("heo_confirm", view().getMeta().id);
        // Of Li, Ma and Han, the two saved bills fit and Han does not; confirming makes only the
        // fitting ones pending and leaves Han's audit status "C".
        assertEquals("2", text("fitperson"));
        assertEquals("1", text("nofitperson"));
        run("click confirm");
        assertEquals("-2", bill(LI).getString("enrollstatus"));
        assertEquals("-2", bill("1000000000121").getString("enrollstatus"));
        assertEquals("C", bill(HAN).getString("auditstatus"));
    }

    @Test
    public void deleteFromTheListRemovesOnlySavedBillsWithTheirInternship() {
        // Han's bill is pending, so delete refuses it; only saved bills can be deleted.
        run("list heo_intshpbill", "select " + HAN, "op donothing_delete");
        assertTrue(printed().contains("error: 只可删除入职状态为待入职的单据！"));
        // Answering No keeps the bill; answering Yes removes both the bill and its internship row.
        run("select " + LI, "op donothing_delete", "answer No");
        assertTrue(bill(LI) != null);
        run("op donothing_delete", "answer Yes");
        assertNull(bill(LI));
        assertNull(internship(LI));
        run("data heo_onbrdbill {\"id\":1000000000121,\"name\":\"Ma\",\"billresource\":\"3\",\"enrollstatus\":\"1\",\"auditstatus\":\"A\",\"effectdate\":\"today\"}",
            "data heo_empintshp {\"person\":1000000000121,\"startdate\":\"today\",\"expectenddate\":\"today+30\"}",
            "op refresh", "select 1000000000121 " + HAN, "op donothing_delete");
        assertEquals("heo_confirm", view().getMeta().id);
        run("click confirm");
        assertNull(bill("1000000000121"));
        assertTrue(bill(HAN) != null);
    }

    @Test
    public void severalRowsGoThroughTheConfirmPageToTheBatchEntry() {
        // Of three rows, the two pending bills, Han and Qian, fit, so the batch entry page shows
        // two persons and Li's saved bill stays "1".
        run("list heo_intshpbill", "select " + LI + " " + HAN + " " + QIAN, "op donothing_btn_entry");
        assertEquals("heo_confirm", view().getMeta().id);
        assertEquals("2", text("fitperson"));
        run("click confirm");
        assertEquals("heo_intconfentrylist", view().getMeta().id);
        assertEquals("2", text("personcount"));
        run("click btn_save");
        assertEquals("2", bill(HAN).getString("enrollstatus"));
        assertEquals("2", bill(QIAN).getString("enrollstatus"));
        assertEquals("1", bill(LI).getString("enrollstatus"));
    }

    @Test
    public void oneSavedRowIsRejectedForEntryAndSign() {
        // A single saved row is refused for entry and for sign with one message, and the list
        // stays open.
        run("list heo_intshpbill", "select " + LI, "op donothing_btn_entry", "op donothing_sign");
        assertTrue(printed().contains("error: 该实习生单据审批状态为暂存，请先进行单据审批操作！"));
        assertEquals("heo_intshpbill", view().getMeta().id);
    }

    @Test
    public void signWritesTheAgreementToTheInternshipAndItsHistory() {
        // An event linking to Han's bill and a history row keyed by that event are seeded, so
        // signing can find the history row to update.
        run("data heo_intshpevent {\"id\":1000000000190,\"sourcebill\":" + HAN + ",\"sourceentity\":\"heo_intshpbill\"}",
            "data hers_empintshphis {\"ce\":1000000000190,\"isagreement\":false}",
            "list heo_intshpbill", "select " + HAN, "op donothing_sign");
        assertEquals("heo_intshpsign", view().getMeta().id);
        run("set isagreement true", "set signnote \"signed on paper\"", "click btn_save");
        assertTrue(internship(HAN).getBoolean("isagreement"));
        assertEquals("signed on paper", internship(HAN).getString("signnote"));
        DynamicObject his = platform.store().all("hers_empintshphis").get(0);
        assertTrue(his.getBoolean("isagreement"));
        // Only the selected person's internship is changed; Qian's stays unsigned.
        assertFalse(internship(QIAN).getBoolean("isagreement"));
    }

    @Test
    public void changingTheEntryDateMovesBillInternshipLengthAndHistory() {
        // The employee history row is found through the seeded event that points at Han's bill,
        // and it starts at today-1, Han's current entry date.
        run("data heo_intshpevent {\"id\":1000000000190,\"sourcebill\":" + HAN + ",\"sourceentity\":\"heo_intshpbill\"}",
            "data hers_employeehis {\"ce\":1000000000190,\"startdate\":\"today-1\"}",
            "list heo_intshpbill", "select " + HAN, "op donothing_chgentdate");
        assertEquals("heo_intchgentry", view().getMeta().id);
        run("set neweffectdate today+100", "click btn_save");
        // today+100 is after the internship's end, so the change is refused.
        assertEquals("error: 入职日期不可晚于实习结束日期！", view().getMessages().get(0));
        run("set neweffectdate today-1", "click btn_save");
        // today-1 equals the current entry date, so it is refused as no change.
        assertTrue(printed().contains("error: 变更后的入职日期不可等于原入职日期！"));
        run("set neweffectdate today+3", "click btn_save");
        assertEquals(day(3), HRDateTimeUtils.format(bill(HAN).getDate("effectdate"), "yyyy-MM-dd"));
        assertEquals(day(3), HRDateTimeUtils.format(internship(HAN).getDate("startdate"), "yyyy-MM-dd"));
        // the internship length follows the new start date: end today+60
        assertEquals(57, internship(HAN).getInt("intshplength"));
        // The history row's start date moves with the bill.
        assertEquals(day(3), HRDateTimeUtils.format(platform.store().all("hers_employeehis").get(0).getDate("startdate"), "yyyy-MM-dd"));
    }

    @Test
    public void anEmptyNewDateChangesNothing() {
        // Saving with no new date reports a failure and leaves Han's entry date at today-1.
        run("list heo_intshpbill", "select " + HAN, "op donothing_chgentdate", "click btn_save");
        assertEquals("error: 变更日期失败, 请稍后再试！", view().getMessages().get(0));
        assertEquals(day(-1), HRDateTimeUtils.format(bill(HAN).getDate("effectdate"), "yyyy-MM-dd"));
    }

    @Test
    public void terminateNeedsAReasonAndThenEndsTheOnboarding() {
        // Two pending rows go through the confirm page to the batch terminate page.
        run("list heo_intshpbill", "select " + HAN + " " + QIAN, "op donothing_breakup");
        assertEquals("heo_confirm", view().getMeta().id);
        run("click confirm");
        assertEquals("heo_intbreakentrylist", view().getMeta().id);
        assertEquals("2", text("personcount"));
        // Without a reason the terminate fails; the reason picker offers reason 21, and picking it
        // lets both bills end as terminated.
        run("set breakuptype 2", "click save");
        assertEquals("error: 终止入职失败,请稍后再试！", view().getMessages().get(0));
        run("f7 breakupreason");
        assertTrue(printed().contains("choices: [#21(Post cancelled)]"));
        run("pick breakupreason 21", "click save");
        assertEquals("-1", bill(HAN).getString("enrollstatus"));
        assertEquals("-1", bill(QIAN).getString("enrollstatus"));
        assertTrue(printed().contains("success: 实习入职流程成功终止！"));
    }
}
