/*
 * Drives the dispatch bill form heo_labdispchbill, its list and the entry, date change and
 * terminate pages it opens, through the runner's text commands, then checks the view and the
 * stored records. Before each test the base resource file is replayed as commands, so every test
 * starts from the same bills. Helpers fetch a stored onboarding bill and format dates as the
 * runner's "today+n" resolves them. A bill counts for entry or date change only while it is
 * pending, and for entry only when its date is no later than today.
 */
package kd.hr.heo.formplugin.web.labdispch;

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
 * The dispatch bill, its list and its dialogs, on the bills of runner/intern-labbase.txt: Zhou and
 * Chen pending entry since the past, Sun pending from today+3, Feng saved; Staffing Co with its
 * system contact.
 */
public class LabDispchJobsTest extends RunnerCase {

    /**
     * Ids are kept as strings so they can be spliced into runner commands.
     */
    private static final String ZHOU = "1000000000201";
    private static final String SUN = "1000000000202";
    private static final String FENG = "1000000000203";
    private static final String CHEN = "1000000000204";

    /**
     * Runs before every test, so each test sees the seeded bills unchanged.
     */
    @Before
    public void bills() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("src/test/resources/runner/intern-labbase.txt"), StandardCharsets.UTF_8);
        run(lines.toArray(new String[0]));
    }

    /**
     * Returns the stored heo_onbrdbill record by id; the delete and failed-save checks expect null
     * once no row exists.
     */
    private DynamicObject bill(String id) {
        return stored("heo_onbrdbill", Long.parseLong(id));
    }

    /**
     * For example, day(-1) matches a date the runner was given as today-1.
     */
    private static String day(int days) {
        return HRDateTimeUtils.format(HRDateTimeUtils.addDay(new Date(), days), "yyyy-MM-dd");
    }

    private static String format(Date date) {
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    @Test
    public void openingAStoredBillLoadsTheDispatchCompanyAndItsSystemContact() {
        // Opening a stored bill fills the contact fields from the dispatch company's system
        // contact.
        run("open heo_labdispchbill pk=" + ZHOU + " person=" + ZHOU + "L");
        assertEquals("Staffing Co", ((DynamicObject) view().getModel().getValue("dispchcompany")).getString("name"));
        assertEquals("Ms Ma", view().getModel().getValue("contactname").toString());
        assertEquals("13700000000", view().getModel().getValue("contactphone"));
        assertEquals("1996-04-02", format((Date) view().getModel().getValue("birthday")));
        // Zhou's bill is pending, so the entry button is shown, unlike on the new bill in the next
        // test.
        assertEquals(true, view().state("btn_entry").get("visible"));
    }

    @Test
    public void aNewBillGetsDefaultsAndTheCompanyCascadeAndDateChecks() {
        run("open heo_labdispchbill person=1000000000299L");
        assertTrue(view().getModel().getValue("barcode").toString().startsWith("DIS"));
        assertEquals(false, view().state("btn_entry").get("visible"));
        // Picking company 50 copies its contact email and supplier level onto the bill.
        run("set dispchcompany 50");
        assertEquals("ma@staff.example", view().getModel().getValue("contactemail"));
        assertEquals(51L, ((DynamicObject) view().getModel().getValue("supplierlevel")).getLong("id"));
        run("set birthday 2000-01-01", "set effectdate 1999-01-01");
        // An entry date before the birthday is an error and clears the date.
        assertEquals("error: 入场日期不能早于出生日期", view().getMessages().get(0));
        assertNull(view().getModel().getValue("effectdate"));
        // With birthday 2000-01-01, an entry date of 2010-01-01 is at age 10, under 16, which only
        // gives a tip and keeps the date.
        run("set effectdate 2010-01-01");
        assertEquals("tip: 入场日期早于最早法定工作年龄16岁，请慎重选择", view().getMessages().get(1));
    }

    @Test
    public void saveChecksTheJobThenStoresADispatchBillThatCanBeMadeEffective() {
        // Everything save needs is set except a job, so the first save fails and no bill with that
        // id is stored.
        run("open heo_labdispchbill person=1000000000299L", "set name Wei", "set mobile 13800000029", "set age 26",
            "set birthday 2000-01-01", "set effectdate today+1", "set certificatetype 1010", "set aadminorg 300",
            "set alaborreltype 102030", "op save");
        assertTrue(printed().contains("error: 岗位与职位至少填写一个！"));
        assertNull(bill("1000000000299"));
        run("set ajob 400", "op save");
        // A dispatch bill is stored with billresource "4", where intern bills use "3".
        assertEquals("4", bill("1000000000299").getString("billresource"));
        run("op donothing_effectbtn");
        assertTrue(printed().contains("Wei(派遣人员编号"));
        // OK both makes the bill pending ("-2") and approves it ("C").
        run("answer OK");
        assertEquals("-2", bill("1000000000299").getString("enrollstatus"));
        assertEquals("C", bill("1000000000299").getString("auditstatus"));
    }

    @Test
    public void entryFromTheBillConfirmsAPendingBill() {
        // Zhou's bill is pending and dated in the past, so the entry page opens at once with Zhou.
        run("open heo_labdispchbill pk=" + ZHOU + " person=" + ZHOU + "L", "op donothing_btn_entry");
        assertEquals("heo_labdispchentry", view().getMeta().id);
        assertEquals("Zhou", view().getModel().getValue("name").toString());
        run("click btn_save");
        assertEquals("2", bill(ZHOU).getString("enrollstatus"));
        assertTrue(printed().contains("success: 确认入场成功！"));
    }

    @Test
    public void changingTheDateFromTheBillChecksItAgainstTheOldDateAndTheBirthday() {
        run("open heo_labdispchbill pk=" + ZHOU + " person=" + ZHOU + "L", "op donothing_btn_chgentdate");
        assertEquals("heo_labdispchgdate", view().getMeta().id);
        // today-2 is rejected as equal to the original date and the field is cleared.
        run("set neweffectdate today-2");
        assertEquals("error: 变更后的入场日期不可等于原入场日期!", view().getMessages().get(0));
        assertNull(view().getModel().getValue("neweffectdate"));
        run("set neweffectdate 1990-01-01");
        assertEquals("error: 入场日期不能早于出生日期", view().getMessages().get(1));
        // The previous set was refused, so the field is empty and save asks for a date.
        run("click btn_save");
        assertEquals("error: 请填写入场日期", view().getMessages().get(2));
        // On Zhou's 1996-04-02 birthday, 2010-01-01 is at age 13. Here being under 16 blocks the
        // save, whereas on a new bill's entry date it is only a tip.
        run("set neweffectdate 2010-01-01", "click btn_save");
        assertEquals("error: 入场日期只能选择最小就业年龄16岁之后", view().getMessages().get(4));
        run("set neweffectdate today-1", "click btn_save");
        assertEquals(day(-1), format(bill(ZHOU).getDate("effectdate")));
        // the bill page shows the new date, and its next operation keeps it
        assertEquals(day(-1), format((Date) view().getModel().getValue("effectdate")));
        // Entry after the change saves the page's copy of the bill, so it must already carry
        // today-1 or the old date would come back.
        run("op donothing_btn_entry", "click btn_save");
        assertEquals(day(-1), format(bill(ZHOU).getDate("effectdate")));
        // the history of the pending bill's event moves with it
        assertEquals(day(-1), format(platform.store().all("hers_employeehis").get(0).getDate("startdate")));
    }

    @Test
    public void terminateFromTheBillEndsItsOnboarding() {
        // Chen's bill is pending, so terminate opens the terminate page at once.
        run("open heo_labdispchbill pk=" + CHEN + " person=" + CHEN + "L", "op donothing_btn_breakup");
        assertEquals("heo_labdipchbreakentry", view().getMeta().id);
        // Saving without a type and reason fails and leaves the bill unchanged.
        run("click save");
        assertTrue(printed().contains("error: 终止入职失败,请稍后再试！"));
        run("set breakuptype 2", "pick breakupreason 21", "click save");
        // from the bill the bill's own "discard" runs, not the list's
        assertTrue(printed().contains("[heo_labdispchbill] discard done"));
        assertEquals("-1", bill(CHEN).getString("enrollstatus"));
        // Besides the status "-1", terminating sets the audit status to "F".
        assertEquals("F", bill(CHEN).getString("auditstatus"));
    }

    @Test
    public void closingABillOpenedOutsideAListDoesNotFail() {
        // The refresh here is the bar_refresh toolbar item, not the btn_refresh the intern bill
        // uses.
        run("open heo_labdispchbill pk=" + ZHOU + " person=" + ZHOU + "L", "item tbmain bar_refresh", "op close");
        assertTrue(printed().contains("[heo_labdispchbill] refreshed"));
        assertFalse(printed().contains("ClassCastException"));
    }

    @Test
    public void batchEntryConfirmSetsTheBillsEnteredAndTakesTheirFilesIntoEffect() {
        // The page is opened directly with the two pending bills in the selection, so no list or
        // confirm page comes first.
        run("open heo_labentryconfirm beforeperson=[" + ZHOU + "," + CHEN + "] laterperson=[] selectedRowIds=[" + ZHOU + "," + CHEN + "]");
        assertEquals(false, view().state("checkbox").get("enabled"));
        run("click confirm");
        assertEquals("2", bill(ZHOU).getString("enrollstatus"));
        assertEquals("2", bill(CHEN).getString("enrollstatus"));
        // The modifier is written as "7", the same value a new intern bill gets as its creator.
        assertEquals("7", bill(CHEN).getString("modifier"));
        // Sun was not selected, so it stays pending.
        assertEquals("-2", bill(SUN).getString("enrollstatus"));
        assertTrue(printed().contains("success: 入场成功！"));
        // each person's file takes effect at once, with an event of the dispatch bill
        assertEquals(2, platform.store().all("hr_personfile").size());
        assertEquals("effective", platform.store().all("hr_personfile").get(0).getString("filestatus"));
        assertEquals(2, platform.store().all("heo_labdispchevent").size());
    }

    @Test
    public void batchDateChangeNeedsADateNotBeforeAnyBirthday() {
        // The page is opened directly with Zhou and Sun, so it counts two persons.
        run("open heo_labdispchgdatelist selectedRowIds=[" + ZHOU + "," + SUN + "]");
        assertEquals("2", text("personcount"));
        run("click btn_save");
        assertEquals("error: 请填写入场日期", view().getMessages().get(0));
        run("set neweffectdate 1998-01-01");
        // The chosen date is echoed into the label before saving.
        assertEquals("1998-01-01", text("lbl_effectdate"));
        // The birthday check covers every selected bill: 1998-01-01 is after Zhou's 1996-04-02
        // birthday yet is refused, and Sun's date stays today+3 because nothing is written.
        run("click btn_save");
        assertEquals("error: 入场日期不能早于出生日期", view().getMessages().get(1));
        assertEquals(day(3), format(bill(SUN).getDate("effectdate")));
        run("set neweffectdate today+1", "click btn_save");
        assertEquals(day(1), format(bill(ZHOU).getDate("effectdate")));
        assertEquals(day(1), format(bill(SUN).getDate("effectdate")));
        // Feng was not selected, so its date stays today.
        assertEquals(day(0), format(bill(FENG).getDate("effectdate")));
    }

    @Test
    public void theListShowsDispatchBillsItsNameLinkOpensABillAndNewOpensAnEmptyOne() {
        run("list heo_labdispchbill");
        // Four dispatch bills are listed: Zhou, Sun, Feng and Chen.
        assertTrue(printed().contains("list heo_labdispchbill: 4 rows"));
        run("link name 2");
        assertEquals("Feng", view().getModel().getValue("name").toString());
        // The new action opens an empty bill whose enroll status already defaults to "1".
        run("close", "op donothing_btn_new");
        assertEquals("heo_labdispchbill", view().getMeta().id);
        assertEquals("", view().getModel().getValue("name").toString());
        assertEquals("1", view().getModel().getValue("enrollstatus"));
    }

    @Test
    public void entryFromTheListTakesOnlyPendingBillsDatedUpToToday() {
        // Without a selected row the action only reports an error.
        run("list heo_labdispchbill", "op donothing_btn_entry");
        assertEquals("error: 请先选择需要确认入场的人员单据!", view().getMessages().get(0));
        // Sun is pending but dated today+3, after today, so it is refused.
        run("select " + SUN, "op donothing_btn_entry");
        assertTrue(printed().contains("error: 只能入职入场日期早于或等于今天的人员！"));
        // Of four rows only Zhou and Chen fit; Sun is in the future and Feng is saved. The confirm
        // page passes the two to the entry confirmation page.
        run("select " + ZHOU + " " + SUN + " " + FENG + " " + CHEN, "op donothing_btn_entry");
        assertEquals("heo_confirm", view().getMeta().id);
        assertEquals("2", text("fitperson"));
        run("click confirm");
        assertEquals("heo_labentryconfirm", view().getMeta().id);
        run("click confirm");
        assertEquals("2", bill(ZHOU).getString("enrollstatus"));
        assertEquals("2", bill(CHEN).getString("enrollstatus"));
        assertEquals("-2", bill(SUN).getString("enrollstatus"));
        assertEquals("1", bill(FENG).getString("enrollstatus"));
    }

    @Test
    public void oneRowDateChangeFromTheListComparesWithTheStoredDate() {
        // With one row selected the date page opens at once, with no confirm page first.
        run("list heo_labdispchbill", "select " + ZHOU, "op donothing_btn_chgentdate");
        assertEquals("heo_labdispchgdate", view().getMeta().id);
        // The equality check uses the stored date today-2, even though the page was opened from
        // the list rather than the bill.
        run("set neweffectdate today-2");
        assertEquals("error: 变更后的入场日期不可等于原入场日期!", view().getMessages().get(0));
        run("set neweffectdate today-1", "click btn_save");
        assertEquals(day(-1), format(bill(ZHOU).getDate("effectdate")));
        // After saving, the bill form is the active view.
        assertEquals("heo_labdispchbill", view().getMeta().id);
    }

    @Test
    public void severalRowsChangeTheirDateAndTerminateThroughTheConfirmPage() {
        // Of Sun, Chen and Feng, the two pending bills fit; Feng's saved bill is left out, so its
        // date stays today.
        run("list heo_labdispchbill", "select " + SUN + " " + CHEN + " " + FENG, "op donothing_btn_chgentdate",
            "click confirm");
        assertEquals("heo_labdispchgdatelist", view().getMeta().id);
        assertEquals("2", text("personcount"));
        run("set neweffectdate today+1", "click btn_save");
        assertEquals(day(1), format(bill(SUN).getDate("effectdate")));
        assertEquals(day(1), format(bill(CHEN).getDate("effectdate")));
        assertEquals(day(0), format(bill(FENG).getDate("effectdate")));
        // The same two rows then go through the confirm page to the batch terminate page.
        run("select " + SUN + " " + CHEN, "op donothing_btn_breakup", "click confirm");
        assertEquals("heo_labdipchbreakentry", view().getMeta().id);
        assertEquals("2", text("personcount"));
        run("set breakuptype 2", "pick breakupreason 21", "click save");
        assertTrue(printed().contains("success: 终止入场成功！"));
        assertEquals("-1", bill(SUN).getString("enrollstatus"));
        assertEquals("-1", bill(CHEN).getString("enrollstatus"));
    }

    @Test
    public void effectAndDeleteFromTheListTakeOnlySavedBills() {
        // Zhou's bill is pending, so delete refuses it; only saved bills can be deleted.
        run("list heo_labdispchbill", "select " + ZHOU, "op donothing_effectbtn", "op donothing_deletebtn");
        assertTrue(printed().contains("error: 只可删除入场状态为待入场的单据！"));
        // A saved dispatch bill, Lu, is added and the list refreshed, so a mixed selection goes
        // through the confirm page.
        run("data heo_onbrdbill {\"id\":1000000000205,\"name\":\"Lu\",\"billresource\":\"4\",\"enrollstatus\":\"1\",\"auditstatus\":\"A\",\"effectdate\":\"today\"}",
            "op refresh", "select 1000000000205 " + ZHOU, "op donothing_deletebtn");
        assertEquals("heo_confirm", view().getMeta().id);
        // Confirming deletes only Lu and keeps Zhou's pending bill.
        run("click confirm");
        assertNull(bill("1000000000205"));
        assertTrue(bill(ZHOU) != null);
        run("select " + FENG, "op donothing_effectbtn");
        // Feng's bill is saved and dated today, so effect asks for confirmation, quoting the
        // number and date.
        assertTrue(printed().contains("Feng(工号DIS-0003)将在" + day(0) + "正式入场到R&D-Developer"));
        // OK approves Feng's bill and makes it pending.
        run("answer OK");
        assertEquals("C", bill(FENG).getString("auditstatus"));
        assertEquals("-2", bill(FENG).getString("enrollstatus"));
    }
}
