/*
 * Drives the standard onboarding bill list through RunnerCase script commands and checks three
 * things: the printed output, the open view's messages and show parameters, and the records left
 * in the store. Each test first calls bills(), which seeds base data and four onboarding bills as
 * user 7 and opens the list. The test then selects rows by bill id, runs list operations and
 * answers the dialogs they raise. The seeded audit statuses decide which operations pass: bill 1
 * (status A) is accepted, while bill 2 (B) and bill 3 (C) are refused.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/**
 * The list of the standard onboarding bills (heo_stdonbrdbill): StdOnBrdListPlugin and StdOnBrdListCommon.
 */
public class StdOnbrdListJobsTest extends RunnerCase {

    /**
     * Seeds org 301, position 401 and the hbss_laborreltype record 101010, which only bill 1
     * references in full. Bill 4 has billresource 2 and no aadminorg, so the list, filtered to org
     * 301 and billresource 1, must leave it out.
     */
    private void bills() {
        run("user 7",
            "data hbss_adminorg {\"id\":301,\"name\":\"Sales\"}",
            "data hbss_position {\"id\":401,\"name\":\"Seller\"}",
            "data hbss_laborreltype {\"id\":101010,\"name\":\"Employee\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"billresource\":\"1\",\"auditstatus\":\"A\",\"enrollstatus\":\"1\","
                + "\"createtime\":\"2026-12-01 09:00:00\",\"empnumber\":\"E001\",\"effectdate\":\"2026-12-20\","
                + "\"aadminorg\":{\"id\":301},\"aposition\":{\"id\":401},\"alaborreltype\":{\"id\":101010}}",
            "data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"billresource\":\"1\",\"auditstatus\":\"B\",\"enrollstatus\":\"1\",\"picturefield\":\"/p/han.png\",\"aadminorg\":{\"id\":301}}",
            "data heo_onbrdbill {\"id\":3,\"name\":\"Zhou\",\"billresource\":\"1\",\"auditstatus\":\"C\",\"enrollstatus\":\"2\",\"aadminorg\":{\"id\":301}}",
            "data heo_onbrdbill {\"id\":4,\"name\":\"Qian\",\"billresource\":\"2\",\"auditstatus\":\"A\",\"enrollstatus\":\"1\"}",
            "list heo_stdonbrdbill");
    }

    @Test
    public void listShowsOnlyStandardBillsWithTheDefaultAvatar() {
        bills();
        // Three of the four bills match the printed filter; Qian fails billresource = 1, as the
        // last assertion confirms.
        assertTrue(printed().contains("list heo_stdonbrdbill: 3 rows, filter [aadminorg in [301], billresource = 1]"));
        // Li has no picturefield, so the list shows the default avatar path, while Han's stored
        // path is kept as it is.
        assertTrue(printed().contains("#1 picturefield=/images/pc/emotion/default_person_82_82.png name=Li"));
        assertTrue(printed().contains("#2 picturefield=/p/han.png name=Han"));
        assertTrue(!printed().contains("name=Qian"));
    }

    @Test
    public void submitOfOneSavedBillRunsTheSubmitWithItsWorkflowTheme() {
        bills();
        // Bill 1 is in audit status A, the status submit accepts.
        run("select 1", "op donothing_submit");
        assertTrue(printed().contains("[heo_stdonbrdbill] submitlist done"));
        // The theme joins Li's org name, empnumber and name, the fixed text and the date part of
        // createtime 2026-12-01, and ends in a space.
        assertTrue(printed().contains("workflow heo_stdonbrdbill #1 variables {theme=Sales E001 Li 入职申请 2026-12-01 }"));
    }

    @Test
    public void operationsWithoutASelectedRowAskForOne() {
        bills();
        // With no row selected, each of the five operations stops at its own selection error, in
        // command order.
        run("op donothing_submit", "op donothing_unsubmit", "op donothing_submieffect", "op donothing_invalid",
            "op donothing_delete");
        assertEquals("[error: 请先选择需要提交的单据！, error: 请先选择需要撤销的单据！, error: 请先选择需要提交并生效的单据！, "
            + "error: 请先选择需要废弃的单据！, error: 请先选择需要删除的单据！]", view().getMessages().toString());
        // All four bills are still stored, so the delete removed nothing without a selection.
        assertEquals(4, platform.store().all("heo_onbrdbill").size());
    }

    @Test
    public void rowsInTheWrongStatusAreRefusedOneByOne() {
        bills();
        // Bill 2 (status B) is refused by submit, submit-and-effect, invalid and delete; bill 3
        // (status C) is then refused by unsubmit, giving five errors in that order.
        run("select 2", "op donothing_submit", "op donothing_submieffect", "op donothing_invalid", "op donothing_delete",
            "select 3", "op donothing_unsubmit");
        assertEquals("[error: 只可提交审批状态为暂存的单据！, error: 只可提交并生效审批状态为暂存的人员单据！, "
            + "error: 暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作, error: 暂存的单据才能删除，请先撤销至暂存状态再行删除操作, "
            + "error: 当前单据为暂存/已废弃/审批通过（已生效）不可撤销]", view().getMessages().toString());
        assertTrue(!printed().contains("submitlist done"));
    }

    @Test
    public void submitAndEffectOfOneRowAsksWithTheEntryDetails() {
        bills();
        // The confirm text is built from bill 1's name, empnumber, effectdate, the Sales org and
        // Seller position names and the name of record 101010; only bill 1 carries all of these.
        run("select 1", "op donothing_submieffect");
        assertTrue(printed().contains("confirm OKCancel: 提交并生效单据提醒 Li(工号E001)将在2026-12-20正式入职到Sales-Seller，"
            + "用工关系类型为Employee，请再次确认！"));
        run("answer OK");
        assertTrue(printed().contains("[heo_stdonbrdbill] submiteffect done"));
    }

    @Test
    public void deleteOfOneSavedBillRemovesItAndItsFileData() {
        bills();
        // Rows 11, 21 and 51 belong to person 1 (bill 1) and row 12 to person 2, and contract bill
        // 600 points at onbrd 1; the first delete is answered No.
        run("data heo_percre {\"id\":11,\"person\":1,\"code\":\"X1\"}",
            "data heo_percre {\"id\":12,\"person\":2,\"code\":\"X2\"}",
            "data heo_educationexp {\"id\":21,\"person\":1,\"major\":\"Law\"}",
            "data heo_contact {\"id\":51,\"person\":1,\"e1name\":\"Wang\"}",
            "data hr_contractbill {\"id\":600,\"onbrd\":{\"id\":1},\"contractstatus\":\"pending\"}",
            "select 1", "op donothing_delete", "answer No");
        assertTrue(stored("heo_onbrdbill", 1) != null);
        run("op donothing_delete", "answer Yes");
        assertTrue(printed().contains("success: 删除成功"));
        // The Yes answer removes bill 1 together with person 1's heo_percre, heo_educationexp and
        // heo_contact rows. It keeps person 2's row 12 and sets contract bill 600 to discarded
        // instead of deleting it.
        assertNull(stored("heo_onbrdbill", 1));
        assertNull(stored("heo_percre", 11));
        assertTrue(stored("heo_percre", 12) != null);
        assertTrue(platform.store().all("heo_educationexp").isEmpty());
        assertTrue(platform.store().all("heo_contact").isEmpty());
        assertEquals("discarded", stored("hr_contractbill", 600).getString("contractstatus"));
    }

    @Test
    public void manyRowsGoThroughTheConfirmPageWithTheirFlags() {
        bills();
        // Two selected rows go to the heo_confirm page rather than straight to the delete; only
        // bill 1 (status A) fits, so allperson is 2 and fitperson is 1.
        run("select 1 2", "op donothing_delete");
        FormView confirm = view();
        assertEquals("heo_confirm", confirm.getMeta().id);
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("allperson"));
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("fitperson"));
        assertEquals("kd.hr.heo.formplugin.web.stdonbrd.showPage.DeleteOnbrdShowPage",
            confirm.getFormShowParameter().getCustomParam("classname"));
        // parameters maps each selected bill id to IS when it fits and to NOT when it does not.
        assertEquals("{1=IS, 2=NOT}", String.valueOf((Object) confirm.getFormShowParameter().getCustomParam("parameters")));
    }

    @Test
    public void theNameLinkOpensTheBillToViewWithItsIdAsPerson() {
        bills();
        // Index 0 is the first list row, Li's bill 1.
        run("link name 0");
        assertEquals("heo_stdonbrdbill", view().getMeta().id);
        // The bill id travels as the person custom parameter, and the page opens in VIEW status
        // with the name in its caption.
        assertEquals(1L, (long) (Long) view().getFormShowParameter().getCustomParam("person"));
        assertEquals(kd.bos.bill.OperationStatus.VIEW, view().getFormShowParameter().getStatus());
        assertEquals("入职单据 - Li", view().getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, view().state("btneduadd").get("visible"));
    }

    @Test
    public void confirmingTheManyRowPageSubmitsOnlyTheFitBills() {
        bills();
        // Bill 5 (status G) is stored after the list was shown, so the list is closed and listed
        // again before bills 1, 3 and 5 are selected.
        run("data heo_onbrdbill {\"id\":5,\"name\":\"Sun\",\"billresource\":\"1\",\"auditstatus\":\"G\",\"enrollstatus\":\"1\","
                + "\"createtime\":\"2026-12-02 09:00:00\",\"empnumber\":\"E005\",\"aadminorg\":{\"id\":301}}",
            "close", "list heo_stdonbrdbill", "select 1 3 5", "op donothing_submit");
        // Bills 1 (A) and 5 (G) fit the submit and bill 3 (C) does not, giving 3 in all and 2 fit.
        assertEquals("3", view().getFormShowParameter().getCustomParam("allperson"));
        assertEquals("2", view().getFormShowParameter().getCustomParam("fitperson"));
        // Confirming submits only the fitting bills: bills 1 and 5 move to status B, bill 5's
        // workflow theme is printed, and bill 3 stays C.
        run("click confirm");
        assertEquals("B", stored("heo_onbrdbill", 1).getString("auditstatus"));
        assertEquals("B", stored("heo_onbrdbill", 5).getString("auditstatus"));
        assertEquals("C", stored("heo_onbrdbill", 3).getString("auditstatus"));
        assertTrue(printed().contains("workflow heo_stdonbrdbill #5 variables {theme=Sales E005 Sun 入职申请 2026-12-02 }"));
    }
}
