/*
 * Tests the batch confirm dialog, the batch and single result pages and the operation warning.
 * Each is opened with the custom parameters that ResultPageUtil and the helpers set, and then its
 * buttons are clicked. The confirm dialog calls a helper of the stdonbrd showPage package, named
 * by class and method, with a JSON payload that marks each bill id IS or NOT. The tests then check
 * the stored bills' audit status, the printed workflow and export lines, and which view is
 * current. standardBills gives the list tests two onboarding bills under one admin org and a
 * current user.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.hr.heo.RunnerCase;

/**
 * The batch confirm and result dialogs (heo_confirm, heo_result, heo_singleresult, the operation
 * warning) and the stdonbrd/showPage helpers they run by class and method name.
 */
public class RootDialogsTest extends RunnerCase {

    /**
     * Prefix of the classname parameter; confirm appends the helper's simple class name to it.
     */
    private static final String SHOW_PAGE = "classname=kd.hr.heo.formplugin.web.stdonbrd.showPage.";

    /**
     * Opens heo_confirm with the given counts and a helper, then clicks confirm. Because isjump is
     * false, the dialog calls the helper's method with the flags instead of opening a form. Values
     * written json: are given as JSON values, the others as text.
     */
    private void confirm(String counts, String helper, String method, String flags) {
        run("open heo_confirm " + counts + " unit=人 operation=条单据 fitoperation=可处理 isjump=json:false "
            + SHOW_PAGE + helper + " methodname=" + method + " parameters=json:" + flags, "click confirm");
    }

    private void standardBills() {
        // Two bills in enroll status 0 with bill source 1 under admin org 300, then user 7 and the
        // standard bill list, so that the tests can select rows there.
        run("data hbss_adminorg {\"id\":300,\"name\":\"Sales Dept\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"empnumber\":\"E001\",\"aadminorg\":{\"id\":300},\"createtime\":\"2026-12-01 09:30:00\",\"enrollstatus\":\"0\",\"billresource\":\"1\"}",
            "data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"empnumber\":\"E002\",\"aadminorg\":{\"id\":300},\"createtime\":\"2026-12-02 09:30:00\",\"enrollstatus\":\"0\",\"billresource\":\"1\"}",
            "user 7", "list heo_stdonbrdbill");
    }

    @Test
    public void theBatchCommandFileRunsEveryHelperAndResultPage() throws IOException {
        // Replays the whole batch command file, then checks that each expected line appears
        // somewhere in the output, in any order, and that every onboarding bill has been deleted
        // by the end.
        run(Files.readAllLines(Paths.get("src/test/resources/runner/root-batch.txt"), StandardCharsets.UTF_8)
            .toArray(new String[0]));
        String out = printed();
        for (String line : new String[]{"workflow heo_stdonbrdbill #1 variables {theme=Sales Dept E001 Li Lei 入职申请 2026-12-01 }",
            "[heo_stdonbrdbill] success: 撤销成功！", "[heo_stdonbrdbill] submiteffect done", "[heo_stdonbrdbill] discardlist done",
            "export details: 2 rows", "opened heo_breakuponbrd", "export result: 1 rows", "export warn: 1 rows"}) {
            // The expected line is also the assertion message, so a failure names the missing
            // output.
            assertTrue(line, out.contains(line));
        }
        assertTrue(platform.store().all("heo_onbrdbill").isEmpty());
    }

    @Test
    public void confirmDialogShowsTheCountsExportsAndDeletesTheFitRecords() {
        // Bill 1 is marked IS and bill 2 NOT in the payload, and bill 1 also has a pending
        // contract bill 600.
        run("data heo_onbrdbill {\"id\":1,\"name\":\"Li\"}", "data heo_onbrdbill {\"id\":2,\"name\":\"Han\"}",
            "data hr_contractbill {\"id\":600,\"onbrd\":{\"id\":1},\"contractstatus\":\"pending\"}",
            "open heo_confirm allperson=2 fitperson=1 nofitperson=1 unit=人 operation=条单据 fitoperation=可删除 isjump=json:false "
                + SHOW_PAGE + "DeleteOnbrdShowPage methodname=showDeleteNotarizePage parameters=json:{\"1\":\"IS\",\"2\":\"NOT\"} "
                + "excelname=details exportdatalist=json:[{\"name\":\"Li\"},{\"name\":\"Han\"}] headdatalist=[{\"field\":\"name\",\"caption\":\"Name\"}]");
        assertEquals("2", text("allperson"));
        assertEquals("可删除", text("fitoperation"));
        assertEquals("人", text("unit2"));
        // Export writes the two rows of exportdatalist under the header given in headdatalist.
        run("click exportexcel");
        assertTrue(printed().contains("export details: 2 rows"));
        run("click confirm");
        // Confirm deletes only the IS bill and discards its contract bill, and the success message
        // is shown on the home view.
        assertNull(stored("heo_onbrdbill", 1));
        assertEquals("Han", stored("heo_onbrdbill", 2).getString("name"));
        assertEquals("discarded", stored("hr_contractbill", 600).getString("contractstatus"));
        assertTrue(platform.home().getMessages().contains("success: 删除成功！"));
    }

    @Test
    public void aConfirmWhoseMethodIsMissingChangesNothingAndStaysOpen() {
        run("data heo_onbrdbill {\"id\":1,\"name\":\"Li\"}");
        // The helper class has no deleteAll method, so confirm leaves the bill as it was and the
        // dialog stays current.
        confirm("allperson=1 fitperson=1 nofitperson=0", "DeleteOnbrdShowPage", "deleteAll", "{\"1\":\"IS\"}");
        assertEquals("heo_confirm", view().getMeta().id);
        assertEquals("Li", stored("heo_onbrdbill", 1).getString("name"));
    }

    @Test
    public void confirmDialogThatJumpsOpensTheFormWithItsParameters() {
        // With isjump true the dialog opens formid with its caption and selectedRowIds instead of
        // calling a helper, and only that one view remains open.
        run("open heo_confirm allperson=1 fitperson=1 nofitperson=0 unit=人 operation=条单据 fitoperation=可终止 isjump=json:true "
            + "formid=heo_breakuponbrd caption=Terminate closecallbackpage=heo_confirm selectedRowIds=[2]", "click confirm");
        assertEquals("heo_breakuponbrd", view().getMeta().id);
        assertEquals("[2]", String.valueOf((Object) view().getFormShowParameter().getCustomParam("selectedRowIds")));
        assertEquals(1, platform.openViews().size());
    }

    @Test
    public void submitThroughTheListStartsTheWorkflowWithItsTheme() {
        standardBills();
        run("select 1");
        confirm("allperson=1 fitperson=1 nofitperson=0", "SubmitOnbrdShowPage", "showSubmitNotarizePage", "{\"1\":\"IS\"}");
        // Submit moves bill 1 to audit status B and starts a workflow whose theme joins the org
        // name, employee number, name, a fixed text and the creation day; the list is current
        // again afterwards.
        assertEquals("B", stored("heo_onbrdbill", 1).getString("auditstatus"));
        assertTrue(printed().contains("workflow heo_stdonbrdbill #1 variables {theme=Sales Dept E001 Li 入职申请 2026-12-01 }"));
        assertEquals("heo_stdonbrdbill", view().getMeta().id);
    }

    @Test
    public void unsubmitUndoesEveryRecordOfThePayload() {
        standardBills();
        // Both bills are first submitted through the list, yet the payload marks only bill 1 IS;
        // both end in status A, so the NOT record is undone too.
        run("select 1 2", "op submitlist");
        confirm("allperson=2 fitperson=1 nofitperson=1", "UnSubmitOnbrdShowPage", "showUnSubmitNotarizePage", "{\"1\":\"IS\",\"2\":\"NOT\"}");
        assertEquals("A", stored("heo_onbrdbill", 1).getString("auditstatus"));
        assertEquals("A", stored("heo_onbrdbill", 2).getString("auditstatus"));
        assertTrue(view().getMessages().contains("success: 撤销成功！"));
    }

    @Test
    public void effectAndDiscardRunTheListOperations() {
        standardBills();
        run("select 1");
        confirm("allperson=1 fitperson=1 nofitperson=0", "EffectOnbrdShowPage", "showEffectNotarizePage", "{\"1\":\"IS\"}");
        assertEquals("C", stored("heo_onbrdbill", 1).getString("auditstatus"));
        run("select 2");
        // Effect gives bill 1 status C. Discard, with bill 1 marked NOT and bill 2 IS, gives bill
        // 2 status F and leaves bill 1 at C.
        confirm("allperson=2 fitperson=1 nofitperson=1", "DiscardOnbrdShowPage", "showDiscardNotarizePage", "{\"1\":\"NOT\",\"2\":\"IS\"}");
        assertEquals("F", stored("heo_onbrdbill", 2).getString("auditstatus"));
        assertEquals("C", stored("heo_onbrdbill", 1).getString("auditstatus"));
    }

    @Test
    public void resultPageOffersTheFailOperationAndRunsItOnClick() {
        run("data heo_onbrdbill {\"id\":1,\"name\":\"Li\"}",
            "open heo_result successperson=3 successoperation=人成功 failperson=1 failoperation=人失败 hasoperation=json:true "
                + "failopmap=json:{\"删除\":{\"classname\":\"kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage\","
                + "\"methodname\":\"showDeleteNotarizePage\",\"parameters\":{\"1\":\"IS\"}}} excelname=result "
                + "exportdatalist=json:[{\"name\":\"Li\"}] headdatalist=[{\"field\":\"name\",\"caption\":\"Name\"}]");
        // The panel state lists each label's key and text; the first entry of failopmap becomes
        // the item failoperation0 beside the counts.
        String panel = String.valueOf(view().state("opflexpanelap0").get("items"));
        assertTrue(panel, panel.contains("key=successperson, text=3") && panel.contains("key=failoperation0, text=删除"));
        run("click viewdetails");
        assertTrue(printed().contains("export result: 1 rows"));
        // Clicking the offered item runs its packed class and method with its parameters: the bill
        // is deleted and the home view is current.
        run("click failoperation0");
        assertNull(stored("heo_onbrdbill", 1));
        assertEquals("home", view().getMeta().id);
        // without operations the counts stand side by side and nothing is offered
        run("open heo_result successperson=2 successoperation=人成功 failperson=0 failoperation=人失败 hasoperation=json:false");
        // With hasoperation false the count items are laid out in a row and no failoperation item
        // exists.
        assertTrue(String.valueOf(view().state("opflexpanelap0").get("items")).contains("direction=row"));
        assertTrue(!String.valueOf(view().state("opflexpanelap0").get("items")).contains("failoperation0"));
    }

    @Test
    public void singleResultShowsTheFailureAndTheNextOperations() {
        run("open heo_singleresult issuccess=json:false successword=发送失败 aftersuccessop=请重试 nextoperation=您可以 "
            + "nextopmap={\"重试\":{\"classname\":\"x\",\"methodname\":\"y\",\"parameters\":{}}}");
        // A failure shows the wrong-emotion picture, while a success leaves imagekey unset.
        assertEquals("/images/pc/emotion/emotional_wrong_120_120.png", view().state("imageap").get("imagekey"));
        assertEquals("发送失败", text("successword"));
        // nextopmap is given as JSON text, just as getSingleResultPage passes it; its single entry
        // becomes the item nextoperation0.
        assertTrue(String.valueOf(view().state("nextopflexpanelap").get("items")).contains("key=nextoperation0, text=重试"));
        run("close", "open heo_singleresult issuccess=json:true successword=发送成功 aftersuccessop=done nextoperation=n nextopmap={}");
        assertNull(view().state("imageap").get("imagekey"));
    }

    @Test
    public void operationWarningShowsTheCountsAndExports() {
        // All values come in one parentParam object. Its headdatalist is itself a JSON string,
        // escaped a second time, as the batch result page also receives it as text.
        run("open processoperationwarnplugin parentParam=json:{\"success\":5,\"fail\":2,\"excelname\":\"warn\","
            + "\"exportdatalist\":[{\"name\":\"Li\"}],\"headdatalist\":\"[{\\\"field\\\":\\\"name\\\",\\\"caption\\\":\\\"Name\\\"}]\"}");
        // The counts show as text, and viewdetails exports the one row under the name warn.
        assertEquals("5", text("successperson"));
        assertEquals("2", text("failperson"));
        run("click viewdetails");
        assertTrue(printed().contains("export warn: 1 rows"));
    }
}
