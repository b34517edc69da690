/*
 * Drives the handler-side collaboration pages through the inherited command runner and checks
 * stored rows, current handler rows and printed output. Every test starts from sent data, and most
 * start from zhaosList, so user 11 has the process list open. Later commands act on whatever view
 * is on top, so the order of run arguments is the order of clicks. Handler strings read
 * person/step/acceptstatus, and each accept, transfer or finish leaves one current row at the next
 * step.
 */
package kd.hr.heo.formplugin.web.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The handler's side: the task list (accept, transfer, open the detail), the task detail with
 * its handle and transfer pages, and the task timeline.
 */
public class CollabHandlerJobsTest extends CollabCase {

    /**
     * Loads base and sent data, then switches to user 11 and lists the process form, which becomes
     * the view that link, select and item commands act on.
     */
    private void zhaosList() {
        sent();
        run("user 11", "list heo_onbrdcollabprocess");
    }

    @Test
    public void theListShowsTheUsersCurrentTasksWithTheirLinks() {
        zhaosList();
        // 502 is done (outside the default statuses), 503 belongs to Qian
        assertTrue(printed().contains("list heo_onbrdcollabprocess: 2 rows"));
        // Task 500 is still awaiting acceptance, so its status is 0.
        assertTrue(printed().contains("#500 onbrd=#1(Li) assignment=#21(Laptop) assignmentstatus=0"));
        // An awaiting task offers accept on the left link and transfer on the right; (?s) lets .*
        // cross the line breaks of the printed output.
        assertTrue(printed().matches("(?s).*#500 .*leftoperation=接受 rightoperation=转交.*"));
        // For the already accepted 501 the status column reads in progress and the left link
        // switches to handle.
        assertTrue(printed().matches("(?s).*#501 .*dealstatus=处理中.*leftoperation=处理 rightoperation=转交.*"));
    }

    @Test
    public void acceptFromTheLinkMakesTheUserTheAcceptingHandler() {
        zhaosList();
        // Row index 0 is task 500, the awaiting one.
        run("link leftoperation 0");
        // Accept moves the status from 0 to 1 and stamps acceptdate.
        assertEquals("1", status(500));
        assertNotNull(stored("heo_sendcollabasgn", 500).getDate("acceptdate"));
        // The earlier 11/1/0 row stops being current; the new current row is step 2 with
        // acceptstatus 1.
        assertEquals(Collections.singletonList("11/2/1"), currentHandlers(500));
        assertTrue(printed().contains("[heo_onbrdcollabprocess] success: 接受成功！"));
    }

    @Test
    public void acceptOfTasksAlreadyAcceptedOrOfNoneIsRefused() {
        // With nothing selected, accept is refused at once.
        zhaosList();
        run("item toolbarap acceptbtn");
        assertTrue(printed().contains("error: 请先选择需要接受的任务！"));
        // 501 is already accepted, so selecting only it is refused, and 500 stays at 0 because it
        // was not selected.
        run("select 501", "item toolbarap acceptbtn");
        assertTrue(printed().contains("error: 当前任务已被接受过，不可重复操作！"));
        assertEquals("0", status(500));
    }

    @Test
    public void aMixedAcceptAcceptsOnlyTheAwaitingTasksAfterTheConfirmPage() {
        zhaosList();
        // One awaiting and one accepted task together open heo_confirm instead of a refusal.
        run("select 500 501", "item toolbarap acceptbtn");
        assertEquals("heo_confirm", view().getMeta().id);
        // After confirming, only 500 changes; 501 keeps its existing step-2 row rather than
        // gaining another.
        run("click confirm");
        assertEquals("1", status(500));
        assertEquals(Collections.singletonList("11/2/1"), currentHandlers(500));
        assertEquals(Collections.singletonList("11/2/1"), currentHandlers(501));
    }

    @Test
    public void batchTransferHandsEachSelectedTaskToTheChosenUser() {
        zhaosList();
        run("select 500 501", "item toolbarap reassignbtn");
        // The selected ids reach the transfer page as the comma-joined canIds parameter.
        assertEquals("500,501", view().getFormShowParameter().getCustomParam("canIds"));
        run("set transferexplain \"Please take over\"", "pick person 12", "pick transferofreason 71", "click save");
        // Each task gets a new current row for person 12 one step further on, with acceptstatus 3:
        // 500 goes from step 1 to 2, 501 from 2 to 3.
        assertEquals(Collections.singletonList("12/2/3"), currentHandlers(500));
        assertEquals(Collections.singletonList("12/3/3"), currentHandlers(501));
        // Transfer leaves 500 at status 0, so the new handler still has to accept it.
        assertEquals("0", status(500));
        assertTrue(printed().contains("[heo_onbrdcollabprocess] success: 转交成功"));
        run("user 12", "list heo_onbrdcollabprocess");
        // As user 12 the list keeps the statuses 0, 1 and -1 and is narrowed to the ids 500 and
        // 501 that 12 now handles.
        assertTrue(printed().contains("list heo_onbrdcollabprocess: 2 rows, filter [assignmentstatus in [0, 1, -1], id in [500, 501]]"));
    }

    @Test
    public void batchTransferOfDoneTasksOrOfNoneIsRefused() {
        zhaosList();
        run("item toolbarap reassignbtn");
        assertTrue(printed().contains("error: 请先选择需要转交的任务！"));
        // 500 is finished while the list still shows it
        run("data heo_sendcollabasgn {\"id\":500,\"onbrd\":{\"id\":1},\"assignment\":{\"id\":21},\"assignmentstatus\":\"2\"}",
            "select 500", "item toolbarap reassignbtn");
        // The refusal follows the stored status, not the row the list still shows.
        assertTrue(printed().contains("error: 当前任务已处理完成，不可转交！"));
        // The refused transfer leaves Zhao's original step-1 row current.
        assertEquals(Collections.singletonList("11/1/0"), currentHandlers(500));
    }

    @Test
    public void singleTransferFromTheListLink() {
        zhaosList();
        // The right link of row 1 opens the single-transfer page for task 501.
        run("link rightoperation 1", "pick person 12", "pick transferofreason 71", "click save");
        // The first message of the current view is prefixed with the page id so it matches the
        // printed form.
        assertEquals("[heo_collabmangetransfer_s] success: 转交成功", "[heo_collabmangetransfer_s] " + view().getMessages().get(0));
        assertEquals(Collections.singletonList("12/3/3"), currentHandlers(501));
    }

    @Test
    public void singleTransferWithoutAPersonIsRefused() {
        zhaosList();
        // Without a person the page gives a tip and task 501 keeps status 1.
        run("link rightoperation 1", "pick transferofreason 71", "click save");
        assertEquals("tip: 请填写转交人和转交原因", view().getMessages().get(0));
        assertEquals("1", status(501));
    }

    @Test
    public void finishingATaskNeedsAnOpinionThenClosesItAndEndsTheCollaboration() {
        zhaosList();
        // Storing 500 as revoked first lets finishing 501 end Li's collaboration; the left link of
        // row 1 then opens the handle detail of 501.
        run("data heo_sendcollabasgn {\"id\":500,\"onbrd\":{\"id\":1},\"assignment\":{\"id\":21},\"assignmentstatus\":\"-1\"}",
            "link leftoperation 1");
        assertEquals("heo_onbrdcollabbillshow", view().getMeta().id);
        assertEquals("Zhao", text("dealmannamelbl"));
        assertEquals("Mailbox", text("asgnnamelbl"));
        // For an accepted task the detail opens on dealtab; in the awaiting case below the tab
        // panel is hidden instead.
        assertEquals("dealtab", view().state("tabap").get("active"));
        // Saving with no opinion is refused and the status stays 1.
        run("in dealtab in collabmanageson click save");
        assertTrue(printed().contains("[heo_onbrdcollabbillshow] error: 处理意见为必录字段！"));
        assertEquals("1", status(501));
        run("in dealtab in collabmanageson set description \"Mailbox set up\"",
            "in dealtab in collabmanageson click save");
        // Finishing sets status 2, stores the opinion as description with a finishdate, and adds a
        // current row at step 3 with acceptstatus 2.
        assertEquals("2", status(501));
        assertEquals("Mailbox set up", stored("heo_sendcollabasgn", 501).getString("description"));
        assertNotNull(stored("heo_sendcollabasgn", 501).getDate("finishdate"));
        assertEquals(Collections.singletonList("11/3/2"), currentHandlers(501));
        // no task of Li is open any more
        assertEquals("2", stored("heo_onbrdbill", 1).getString("collabstatus"));
        // The detail closes itself after the finish.
        assertTrue(printed().contains("closed heo_onbrdcollabbillshow"));
    }

    @Test
    public void acceptInTheDetailSwitchesToTheInProgressLayoutWithOneTimeline() {
        zhaosList();
        // The extra close leaves heo_onbrdcollabbillshow as the current view.
        run("dblclick 500", "close");
        assertEquals("heo_onbrdcollabbillshow", view().getMeta().id);
        // Before acceptance the tab panel is hidden.
        assertEquals(Boolean.FALSE, view().state("tabap").get("visible"));
        run("click acceptbtn");
        assertEquals("1", status(500));
        assertEquals(Collections.singletonList("11/2/1"), currentHandlers(500));
        assertEquals(Boolean.TRUE, view().state("tabap").get("visible"));
        // Showing the panels loads the timeline and handle sub-pages, each given the task id.
        run("in collabfootpanel show", "in dealtab show");
        assertTrue(printed().contains("page heo_collabfootprint {selectedRowIds=500}"));
        assertTrue(printed().contains("page heo_collabmanage {selectedRowIds=500}"));
        // After the re-layout only one timeline view is among the open views.
        long timelines = platform.openViews().stream().filter(v -> "heo_collabfootprint".equals(v.getMeta().id)).count();
        assertEquals(1, timelines);
    }

    @Test
    public void transferFromTheDetailClosesItAndRefreshesTheList() {
        zhaosList();
        // The detail's reassignbtn leads to the same transfer page; the success message is printed
        // on the process list while the detail closes.
        run("dblclick 500", "close", "click reassignbtn", "set transferexplain \"Away\"", "pick person 12",
            "pick transferofreason 71", "click save");
        assertEquals(Arrays.asList("12/2/3"), currentHandlers(500));
        assertTrue(printed().contains("[heo_onbrdcollabprocess] success: 转交成功"));
        assertTrue(printed().contains("closed heo_onbrdcollabbillshow"));
    }

    @Test
    public void theTransferTabOfTheDetailNeedsPersonAndReason() {
        zhaosList();
        // transferlab switches dealtab to its transfer page; each nested in addresses the embedded
        // page.
        run("link leftoperation 1", "in dealtab click transferlab", "in dealtab in collabmanageson click save");
        // Person is checked first, then reason, each save failing on its own.
        assertTrue(printed().contains("[heo_collabmangetransfer] error: 转交人员为必录字段！"));
        run("in dealtab in collabmanageson pick person 12", "in dealtab in collabmanageson click save");
        assertTrue(printed().contains("[heo_collabmangetransfer] error: 转交原因为必录字段！"));
        // Failed saves leave the accepted step-2 row current.
        assertEquals(Collections.singletonList("11/2/1"), currentHandlers(501));
        run("in dealtab in collabmanageson pick transferofreason 71", "in dealtab in collabmanageson click save");
        assertEquals(Collections.singletonList("12/3/3"), currentHandlers(501));
        // The new step-3 row of 501 holds the text of the picked reason 71.
        assertEquals("On leave", platform.store().all("heo_sencollabselpers").stream()
            .filter(r -> r.getInt("step") == 3 && r.getLong("selassignment") == 501L).findFirst().get().getString("transferofreason"));
        assertTrue(printed().contains("closed heo_onbrdcollabbillshow"));
    }

    @Test
    public void theTimelineShowsEachStepAndItsPeople() {
        sent();
        // The timeline is opened directly from the sent data, without a list.
        run("open heo_collabfootprint selectedRowIds=501");
        // The footprint panel state is read as one string, so the checks match text fragments of
        // the rendered steps.
        String steps = String.valueOf(view().state("flexpanelfootprint"));
        assertTrue(steps.contains("text=Hr Wang") && steps.contains("text=向Zhao") && steps.contains("text=发送Mailbox"));
        assertTrue(steps.contains("text=接受任务"));
        // Control keys end with the person id: imagehead11 opens the message card of person 11,
        // and vector11 only gives a tip that chat is unavailable.
        run("click imagehead11");
        assertTrue(printed().contains("opened hers_personmsgcard {personid=11} from heo_collabfootprint"));
        run("close", "click vector11");
        assertTrue(printed().contains("tip: chat with 11 is not available here"));
    }
}
