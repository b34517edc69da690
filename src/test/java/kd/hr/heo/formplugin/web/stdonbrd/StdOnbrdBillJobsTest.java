/*
 * Checks the standard onboarding bill page through scripted steps. It covers the header display,
 * the defaults of a new bill, field cascades, save and submit checks, and values read from the
 * person's file records. Tests seed records with data commands, open the bill by pk and act on it.
 * The bill's cards open as further pages after it, so bill() finds the bill page by form id
 * instead of taking the current view. basics() seeds the master data most tests need, and
 * savedBill() adds bill 2 on top of it.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/**
 * The standard onboarding bill (heo_stdonbrdbill): StdOnbrdHeadPlugin, StdOnBrdBillPlugin,
 * PropChangedCommonPlugin, StdOnbrdDoOpPlugin, CheckProbationPeriod and FileCommonPlugin.
 */
public class StdOnbrdBillJobsTest extends RunnerCase {

    /** The bill page itself (the cards it embeds open after it). */
    private FormView bill() {
        // Scans the open pages in order and skips a list of the same form, which is also open when
        // the bill was created from the list.
        for (FormView open : platform.openViews()) {
            if ("heo_stdonbrdbill".equals(open.getMeta().id) && !(open instanceof kd.bos.mvc.list.ListView)) {
                return open;
            }
        }
        // Fails with a clear cause here rather than with a NullPointerException later.
        throw new AssertionError("no bill open");
    }

    /**
     * Returns the text shown by a control of the bill page.
     */
    private Object billText(String control) {
        return bill().state(control).get("text");
    }

    @Test
    public void headShowsTheBillDataTheStatusIconAndTheQrCode() {
        // Runs as user 7, who is also the bill's filliner and is shown as creator.
        run("user 7", "data bos_user {\"id\":7,\"name\":\"Hr Wang\"}", "data bos_org {\"id\":100,\"name\":\"Group\"}",
            "data hbss_onbrdtype {\"id\":1010,\"name\":\"Normal\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"billno\":\"B0001\",\"billresource\":\"1\",\"auditstatus\":\"C\","
                + "\"enrollstatus\":\"-2\",\"effectdate\":\"2026-12-20\",\"fillindate\":\"2026-12-01\",\"filliner\":{\"id\":7},"
                + "\"org\":{\"id\":100},\"onbrdtype\":{\"id\":1010},\"barcode\":\"ENT000001\",\"hasprobationperiod\":\"0\","
                + "\"isworkexp\":false}",
            "open heo_stdonbrdbill pk=1");
        assertEquals("B0001", billText("lblbillnoview"));
        assertEquals("2026-12-01", billText("lblcreatetimeview"));
        assertEquals("Hr Wang", billText("lblcreatorview"));
        assertEquals("Group", billText("lblorgview"));
        assertEquals("Normal", billText("lblonbrdtype"));
        // The name is wrapped with a suffix. Enrollstatus -2 gets its own label and icon, and a
        // hint that gives the effect date 2026-12-20 in long form.
        assertEquals("「Li」的", billText("lblpersonname"));
        assertEquals("待生效", billText("lblenrollstatus"));
        assertEquals("/icons/pc/other/hr_dsx_24_24.png", bill().state("enrollstatusimg").get("url"));
        assertTrue(String.valueOf(bill().state("enrollstatusimg")).contains("将在2026年12月20日自动生效"));
        // The QR code control takes the bill's barcode as its url.
        assertEquals("ENT000001", bill().state("qrcode").get("url"));
    }

    /**
     * Position 401 sits in admin org 301, which has leader 8 and business unit 100, under company
     * 300 and job 501 of scheme 601. The picker test expects only one labour type, two of the
     * three labour statuses and the identity credential type to be offered.
     */
    private void basics() {
        run("user 7", "data bos_user {\"id\":7,\"name\":\"Hr Wang\"}", "data bos_user {\"id\":8,\"name\":\"Boss Zhao\"}",
            "data bos_org {\"id\":100,\"name\":\"Group\"}", "data bos_org {\"id\":301,\"name\":\"Sales unit\"}",
            "data hbss_jobscm {\"id\":601,\"name\":\"Sales jobs\",\"useorg\":{\"id\":301}}",
            "data hbss_adminorg {\"id\":300,\"name\":\"Acme Co\"}",
            "data hbss_adminorg {\"id\":301,\"name\":\"Sales\",\"leader\":8,\"hrbu\":{\"id\":100}}",
            "data hbss_job {\"id\":501,\"name\":\"Clerk\",\"jobscm\":{\"id\":601}}",
            "data hbss_position {\"id\":401,\"name\":\"Seller\",\"adminorg\":{\"id\":301},\"company\":{\"id\":300},\"job\":{\"id\":501}}",
            "data hbss_laborreltype {\"id\":101010,\"name\":\"Employee\"}",
            "data hbss_laborreltype {\"id\":101020,\"name\":\"Intern\"}",
            "data hbss_laborrelstatus {\"id\":10102010,\"name\":\"Probation\"}",
            "data hbss_laborrelstatus {\"id\":10102020,\"name\":\"Formal\"}",
            "data hbss_laborrelstatus {\"id\":10102030,\"name\":\"Retired\"}",
            "data hbss_credentialstype {\"id\":1010,\"name\":\"ID card\",\"isidentity\":true}",
            "data hbss_credentialstype {\"id\":1030,\"name\":\"Card\",\"isidentity\":false}");
    }

    /** A saved bill of person 2 that passes the save checks, opened for editing. */
    private void savedBill(String more) {
        // The value of more is spliced in before the closing brace, so it must start with a comma.
        // A key it repeats, such as age, follows the default, and the save checks show the later
        // value is the one stored.
        basics();
        run("data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"billresource\":\"1\",\"auditstatus\":\"A\",\"enrollstatus\":\"1\","
            + "\"hasprobationperiod\":\"1\",\"probationtime\":6,\"perprobationtime\":\"1\",\"age\":30,\"effectdate\":\"2026-12-20\","
            + "\"aposition\":{\"id\":401},\"aadminorg\":{\"id\":301},\"alaborreltype\":{\"id\":101010},\"empnumber\":\"E002\","
            + "\"createtime\":\"2026-12-01 09:00:00\"" + more + "}", "open heo_stdonbrdbill pk=2");
    }

    @Test
    public void newBillFromTheListHasItsIdBeforeItIsSavedAndTakesItsNumberOnSave() {
        basics();
        // A new bill from the list gets its person id before any save, and that id is also the
        // model id.
        run("list heo_stdonbrdbill", "op donothing_new");
        Object person = bill().getFormShowParameter().getCustomParam("person");
        assertTrue(person instanceof Long);
        assertEquals(person, bill().getModel().getValue("id"));
        assertEquals("1", bill().getModel().getValue("billresource"));
        assertEquals(7L, ((DynamicObject) bill().getModel().getValue("trackingperson")).getLong("id"));
        assertEquals("1", bill().getModel().getValue("enrollstatus"));
        assertTrue(String.valueOf(bill().getModel().getValue("barcode")).startsWith("ENT"));
        // The employee number previewed on the new bill is the one it keeps after saving.
        Object preview = bill().getModel().getValue("empnumber");
        // Saving also sets the default person picture.
        run("set name Li", "set aposition 401", "set age 30", "op save");
        DynamicObject saved = stored("heo_onbrdbill", (Long) person);
        assertEquals(preview, saved.getString("empnumber"));
        assertEquals("/images/pc/emotion/default_person_82_82.png", saved.getString("picturefield"));
    }

    @Test
    public void positionFillsOrgCompanyLeaderUnitAndTheJobOfItsScheme() {
        savedBill("");
        // The position is cleared first, so setting 401 is a real change on a bill that already
        // holds it.
        run("set aposition null", "set aposition 401");
        DynamicObject model = bill().getModel().getDataEntity();
        // Admin org, company, superior, business unit, job and job scheme follow from position 401
        // and the seeded org and job, and the org field is then locked.
        assertEquals(301L, model.getDynamicObject("aadminorg").getLong("id"));
        assertEquals(300L, model.getDynamicObject("acompany").getLong("id"));
        assertEquals(8L, model.getDynamicObject("asuperior").getLong("id"));
        assertEquals(100L, model.getDynamicObject("hrbu").getLong("id"));
        assertEquals(501L, model.getDynamicObject("ajob").getLong("id"));
        assertEquals(601L, model.getDynamicObject("ajobscm").getLong("id"));
        assertEquals(Boolean.FALSE, bill().state("aadminorg").get("enabled"));
    }

    @Test
    public void labourStatusDecidesTheProbationAndTheRegularDate() {
        savedBill("");
        // Probation status sets the probation flag. With a 6-month probation the regular date is
        // six months after the effect date: 2026-12-21 gives 2027-06-21.
        run("set alaborrelstatus 10102010", "set effectdate 2026-12-21");
        assertEquals("1", bill().getModel().getValue("hasprobationperiod"));
        assertEquals("2027-06-21", kd.bos.runner.Platform.format(bill().getModel().getValue("regulardata")));
        // Formal status clears the flag and the regular date and locks the flag.
        run("set alaborrelstatus 10102020");
        assertEquals("0", bill().getModel().getValue("hasprobationperiod"));
        assertNull(bill().getModel().getValue("regulardata"));
        assertEquals(Boolean.FALSE, bill().state("hasprobationperiod").get("enabled"));
    }

    @Test
    public void anIdCardMakesTheMajorCredentialAndTheBirthday() {
        savedBill("");
        // An identity-type certificate creates a major credential with the same code. The
        // birth-date digits 19900101 in the number give 1990-01-01 on both the bill and the
        // personal info.
        run("set certificatetype 1010", "set certificatenumber 110101199001011234");
        DynamicObject percre = platform.store().all("heo_percre").get(0);
        assertTrue(percre.getBoolean("ismajor"));
        assertEquals("110101199001011234", percre.getString("code"));
        assertEquals("1990-01-01", kd.bos.runner.Platform.format(bill().getModel().getValue("birthday")));
        // Date.getYear counts years from 1900, which is why 1900 is added.
        assertEquals(1990, 1900 + platform.store().all("heo_personalinfo").get(0).getDate("birthday").getYear());
        // The credential card view is the last page opened.
        assertEquals("heo_stdpercre_view", platform.openViews().get(platform.openViews().size() - 1).getMeta().id);
    }

    @Test
    public void pickersAreLimitedToTheStandardValues() {
        savedBill("");
        // Each picker offers only the expected subset: the employee type, the probation and formal
        // statuses, and the identity credential type.
        run("f7 alaborreltype", "f7 alaborrelstatus", "f7 certificatetype");
        assertTrue(printed().contains("choices: [#101010(Employee)]"));
        assertTrue(printed().contains("choices: [#10102010(Probation), #10102020(Formal)]"));
        assertTrue(printed().contains("choices: [#1010(ID card)]"));
    }

    @Test
    public void saveChecksStopAtTheFirstFault() {
        // The bill is stored with age 15, so the first save fails on the minimum age.
        savedBill(",\"age\":15");
        run("op save");
        assertEquals("error: 最小就业年龄必须大于等于16岁", bill().getMessages().get(0));
        // Each later save fixes the previous fault and meets the next one. First comes a regular
        // date before the effect date, then neither position nor job, then a mobile equal to that
        // of an effective person file.
        run("set age 30", "set regulardata 2026-12-01", "op save");
        assertTrue(printed().contains("error: 预转正日期不可早于预入职日期"));
        run("set regulardata 2027-06-20", "set aposition null", "set ajob null", "op save");
        assertTrue(printed().contains("error: 岗位与职位至少填写一个！"));
        run("set aposition 401", "data hr_personfile {\"id\":700,\"phone\":\"13800000009\",\"filestatus\":\"effective\"}",
            "set mobile 13800000009", "op save");
        assertTrue(printed().contains("error: 该手机号与在职员工重复"));
        // None of the failed saves reached the store, so it still holds the seeded age.
        assertEquals(15, stored("heo_onbrdbill", 2).getInt("age"));
        // without a certificate type the certificate is not checked and the bill saves
        run("set mobile 13800000001", "op save");
        assertEquals("13800000001", stored("heo_onbrdbill", 2).getString("mobile"));
    }

    @Test
    public void submitOfTheBillStartsItsWorkflowAndHidesTheCardButtons() {
        savedBill("");
        // Submit sets audit status B and starts a workflow whose theme joins the org name,
        // employee number, name and creation date.
        run("op submit");
        assertEquals("B", stored("heo_onbrdbill", 2).getString("auditstatus"));
        assertTrue(printed().contains("workflow heo_stdonbrdbill #2 variables {theme=Sales E002 Han 入职申请 2026-12-01 }"));
        // The submitted bill hides the submit-and-effect button and the card add buttons.
        assertEquals(Boolean.FALSE, bill().state("bar_submiteffect").get("visible"));
        assertEquals(Boolean.FALSE, bill().state("btneduadd").get("visible"));
    }

    @Test
    public void aProbationOverSixMonthsIsConfirmedThenSaved() {
        savedBill("");
        // A probation of 8 months asks for confirmation first. No keeps the stored 6, and Yes
        // saves 8.
        run("set probationtime 8", "op save", "answer No");
        assertTrue(printed().contains("confirm YesNo: 您输入的试用期时长超过6个月，请确定是否继续？"));
        assertEquals(6, stored("heo_onbrdbill", 2).getInt("probationtime"));
        run("op save", "answer Yes");
        assertEquals(8, stored("heo_onbrdbill", 2).getInt("probationtime"));
    }

    @Test
    public void aBillChangedElsewhereIsNotSaved() {
        savedBill("");
        // Rewriting the stored bill with status B behind the open page makes the page's save fail,
        // and the stored name stays Han.
        run("data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"billresource\":\"1\",\"auditstatus\":\"B\",\"enrollstatus\":\"1\"}",
            "set name Hanna", "op save");
        assertTrue(printed().contains("error: 单据状态已发生变化，请刷新后再操作"));
        assertEquals("Han", stored("heo_onbrdbill", 2).getString("name"));
    }

    @Test
    public void submitAndEffectFromTheBillAsksFirst() {
        savedBill(",\"age\":15");
        // Submit-and-effect runs the save checks first, so age 15 produces only that error and no
        // confirm.
        run("op donothing_submieffect");
        assertEquals("[error: 最小就业年龄必须大于等于16岁]", bill().getMessages().toString());
        run("set age 30", "op donothing_submieffect");
        // The confirm names the person, number, effect date, org, position and labour type. The
        // status stays A until OK and then becomes C.
        assertTrue(printed().contains("confirm OKCancel: 提交并生效单据提醒 Han(工号E002)将在2026-12-20正式入职到Sales-Seller，"
            + "用工关系类型为Employee，请再次确认！"));
        assertEquals("A", stored("heo_onbrdbill", 2).getString("auditstatus"));
        run("answer OK");
        assertEquals("C", stored("heo_onbrdbill", 2).getString("auditstatus"));
    }

    @Test
    public void closingAnUnsavedNewBillDropsWhatItsCardsStored() {
        basics();
        // The cards of an unsaved new bill store their records at once, here one credential.
        run("list heo_stdonbrdbill", "op donothing_new", "set certificatetype 1010", "set certificatenumber 110101200001011234");
        assertEquals(1, platform.store().all("heo_percre").size());
        // Closing without saving removes those records, including the personal info, and returns
        // to the list.
        run("close");
        assertTrue(platform.store().all("heo_percre").isEmpty());
        assertTrue(platform.store().all("heo_personalinfo").isEmpty());
        assertTrue(view() instanceof kd.bos.mvc.list.ListView);
    }

    @Test
    public void theLiveAddressPopUpFillsTheAddressFields() {
        savedBill("");
        // The pop-up joins the division's full name and the street with an underscore, and keeps
        // the division id as text in live.
        run("data bd_admindivision {\"id\":9001,\"name\":\"Haidian\",\"fullname\":\"Beijing Haidian\"}",
            "click liveshow", "set address 9001", "set lgaddress \"No. 1 Road\"", "click btnconfirm");
        assertEquals("Beijing Haidian_No. 1 Road", bill().getModel().getValue("liveshow"));
        assertEquals("9001", bill().getModel().getValue("live"));
    }

    @Test
    public void aStoredBillShowsThePersonsFileData() {
        // The person's file records are seeded before savedBill opens the bill, so they are read
        // when it opens.
        run("data hbss_adminorg {\"id\":77,\"name\":\"R&D\"}",
            "data bos_user {\"id\":9,\"name\":\"Tutor Sun\",\"number\":\"T09\",\"entryentity\":[{\"id\":91,\"dpt\":{\"id\":77}}]}",
            "data bd_country {\"id\":1010,\"name\":\"China\"}", "data hbss_folk {\"id\":1010,\"name\":\"Han\"}",
            "data heo_personalinfo {\"person\":2,\"birthday\":\"1990-05-01\",\"age\":36,\"headsculpture\":\"/p/han.png\","
                + "\"nationality\":{\"id\":1010},\"isworkexp\":true,\"beginservicedate\":\"2012-08-01\"}",
            "data heo_perregion {\"person\":2,\"nativeplace\":\"Beijing\"}",
            "data heo_contact {\"person\":2,\"peremail\":\"han@x.com\"}",
            "data heo_emptutor {\"person\":2,\"tutor\":{\"id\":9},\"description\":\"first month\"}");
        savedBill("");
        assertEquals("/p/han.png", bill().getModel().getValue("picturefield"));
        assertEquals("han@x.com", bill().getModel().getValue("peremail"));
        assertEquals("Beijing", bill().getModel().getValue("nativeplace"));
        // The tutor number and department come from the tutor user and its department entry.
        assertEquals("T09", bill().getModel().getValue("teacherno"));
        assertEquals("R&D", bill().getModel().getValue("teacherdep"));
        // a Chinese nationality brings the default folk and shows the region fields
        assertEquals(1010L, ((DynamicObject) bill().getModel().getValue("folk")).getLong("id"));
        assertEquals(Boolean.TRUE, bill().state("nativeplace").get("visible"));
        assertEquals(Boolean.TRUE, bill().state("beginservicedate").get("visible"));
        // Filling these values on opening does not mark the bill as changed.
        assertFalse(bill().getModel().getDataChanged());
    }
}
