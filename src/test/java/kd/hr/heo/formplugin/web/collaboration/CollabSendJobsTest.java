/*
 * Tests the send page for onboarding persons, together with its scheme, task, handler and person
 * pickers. Each test loads the base data, opens the send page with seeded persons, composes tasks
 * and handlers through nested pickers, then sends or fails to send. The checks read the stored
 * sent rows and current handlers, the bill's collabstatus, the handler messages (counted with
 * count) and the page cache. The person and handler limits are tested with generated users and
 * bills.
 */
package kd.hr.heo.formplugin.web.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sending collaboration to onboarding persons: the send page, its scheme picker and the task and
 * handler pickers embedded in it.
 */
public class CollabSendJobsTest extends CollabCase {

    /**
     * The send page opens for Li (1) and Han (2).
     */
    private static final String SEND_PAGE = "open heo_sendcollab selectedRowIds=[1,2]";

    /** Scheme 31 (task 21 for Zhao), then task 22 added for Qian. */
    private void composeWithSchemeAndOneMoreTask() {
        // labelmodel and btnok take scheme 31; the type button adds task 22, and its
        // flexcollabperson image adds handler 12, each picker closed to return.
        run(SEND_PAGE, "click labelmodel", "click btnok",
            "in flexcollabtype click collabtypebutton", "select 22", "close",
            "in flexcollabtype in flexcollabperson click addimage22", "select 12", "close");
    }

    @Test
    public void sendSavesTasksAndHandlersSetsTheStatusAndMessagesEachHandler() {
        base();
        composeWithSchemeAndOneMoreTask();
        run("item toolbarap barsendcollab");
        List<DynamicObject> sent = platform.store().all("heo_sendcollabasgn");
        // Two persons times two tasks give four sent rows.
        assertEquals(4, sent.size());
        for (DynamicObject task : sent) {
            assertEquals("0", task.getString("assignmentstatus"));
            long taskId = task.getLong("assignment");
            // The handler follows from the task: 21 gets 11 from the scheme, 22 gets the added 12.
            long handler = taskId == 21L ? 11L : 12L;
            assertEquals(Collections.singletonList(handler + "/1/0"), currentHandlers(task.getLong("id")));
            // Each deadline falls after the send date.
            assertTrue(task.getDate("dealinedate").after(task.getDate("senddate")));
        }
        assertEquals("1", stored("heo_onbrdbill", 1).getString("collabstatus"));
        assertEquals("1", stored("heo_onbrdbill", 2).getString("collabstatus"));
        // Each handler gets one message per sent row, two each.
        assertEquals(2, count(printed(), "message to users [11]"));
        assertEquals(2, count(printed(), "message to users [12]"));
        assertTrue(printed().contains("[home] success: 发送协作成功！"));
        // After sending, the view returns to home.
        assertEquals("home", view().getMeta().id);
    }

    @Test
    public void aTaskAlreadySentToAPersonIsNotSentAgain() {
        base();
        // Li already has task 21 stored as 500, so the send skips that pair.
        run("data heo_sendcollabasgn {\"id\":500,\"onbrd\":{\"id\":1},\"assignment\":{\"id\":21},\"assignmentstatus\":\"1\"}");
        composeWithSchemeAndOneMoreTask();
        run("item toolbarap barsendcollab");
        int laptopsOfLi = 0;
        for (DynamicObject task : platform.store().all("heo_sendcollabasgn")) {
            if (task.getLong("onbrd") == 1L && task.getLong("assignment") == 21L) {
                laptopsOfLi++;
            }
        }
        // Li still has one row for task 21, and there are four rows in total: the existing 500
        // plus three new.
        assertEquals(1, laptopsOfLi);
        assertEquals(4, platform.store().all("heo_sendcollabasgn").size());
        // Zhao is told once, for Han's laptop; Qian twice, for both mailboxes
        assertEquals(1, count(printed(), "message to users [11]"));
        assertEquals(2, count(printed(), "message to users [12]"));
    }

    @Test
    public void sendWithoutSchemeOrWithoutHandlerSavesNothing() {
        base();
        // Sending before choosing a scheme is refused.
        run(SEND_PAGE, "item toolbarap barsendcollab");
        assertEquals("error: 协作模板方案不可为空，请选择！", view().getMessages().get(0));
        // labelfreedom sends without a scheme, so task 22 without a handler is refused next.
        run("click labelfreedom", "in flexcollabtype click collabtypebutton", "select 22", "close",
            "item toolbarap barsendcollab");
        assertEquals("error: 协作处理人不可为空，请选择！", view().getMessages().get(1));
        // Neither refusal stores a row, and collabstatus stays 0.
        assertTrue(platform.store().all("heo_sendcollabasgn").isEmpty());
        assertEquals("0", stored("heo_onbrdbill", 1).getString("collabstatus"));
    }

    @Test
    public void schemePickerFillsTheTasksOfTheChosenSchemeAndReturnsIt() {
        base();
        // Scheme 32 is added with status A, and the picker's left panel must leave it out.
        run("data heo_collabmodel {\"id\":32,\"name\":\"Draft\",\"number\":\"M02\",\"status\":\"A\",\"enable\":\"1\"}",
            SEND_PAGE, "click labelmodel");
        // The first entry row shows the tasks of the scheme the picker opens on.
        DynamicObject row = view().getModel().getEntryEntity("entryentity").get(0);
        assertEquals("Laptop", row.getString("collabtext"));
        assertEquals("IT", row.getString("typetext"));
        run("in leftpanel show");
        assertTrue(printed().contains("text=Office kit"));
        assertFalse(printed().contains("text=Draft"));
        run("click btnok");
        assertTrue(printed().contains("opened heo_sendcollabasgn {collabasgnidlist=[21], modelselpersonmap={21=[11]}"));
    }

    /**
     * Removing Han leaves one person; removing Li then does nothing, because the last person is
     * kept.
     */
    @Test
    public void removingAPersonKeepsTheLastOneAndTheMorePageShowsAll() {
        base();
        run(SEND_PAGE, "event headimage2 click x");
        assertEquals("1", text("personnumber"));
        run("event headimage1 click x");
        assertEquals("1", text("personnumber"));
        assertTrue(String.valueOf(view().state("flexselectedstaff")).contains("text=Li"));
        // The more page heo_onbrdperson shows every given person as a tile.
        run("close", "open heo_onbrdperson selectedRowIds=[1,2]");
        String tiles = String.valueOf(view().state("flexselperson"));
        assertTrue(tiles.contains("text=Li") && tiles.contains("text=Han"));
    }

    @Test
    public void thePersonPickerAddsOnlyPersonsInStep1030() {
        base();
        // Wu's preenrollstatus is 1040, so the picker lists two rows without Wu.
        run("data heo_onbrdbill {\"id\":5,\"name\":\"Wu\",\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1040}}",
            "open heo_sendcollab selectedRowIds=[1]", "click imageap");
        assertTrue(printed().contains("2 rows"));
        // Picking Han brings personnumber to 2.
        run("select 2", "close");
        assertEquals("2", text("personnumber"));
    }

    @Test
    public void atMostThirtyHandlersATaskAndMorePersonsBehindALink() {
        base();
        StringBuilder users = new StringBuilder("select");
        StringBuilder persons = new StringBuilder();
        // Makes 30 users and 30 bills with ids 1001 to 1030; users collects "select 1001 ... 1030"
        // and persons collects ",1001...,1030".
        for (int i = 1001; i <= 1030; i++) {
            run("data bos_user {\"id\":" + i + ",\"name\":\"U" + i + "\",\"enable\":\"1\"}",
                "data heo_onbrdbill {\"id\":" + i + ",\"name\":\"P" + i + "\"}");
            users.append(' ').append(i);
            persons.append(',').append(i);
        }
        // Each ",10xx" is five characters, so substring(0, 60) keeps 1001 to 1012, giving 13
        // persons with Li.
        run("open heo_sendcollab selectedRowIds=[1" + persons.substring(0, 60) + "]");
        String tiles = String.valueOf(view().state("flexselectedstaff"));
        // Tiles stop at 1011 and the rest sit behind morelabel.
        assertTrue(tiles.contains("key=oneselectedstaff1011") && !tiles.contains("key=oneselectedstaff1012"));
        assertTrue(tiles.contains("key=morelabel"));
        run("click morelabel");
        assertEquals("heo_onbrdperson", view().getMeta().id);
        // Task 21 already has handler 11 from the scheme, so 30 more would make 31; the tip
        // refuses, and the map keeps only 11.
        run("close", "click labelmodel", "click btnok", "in flexcollabtype in flexcollabperson click addimage21",
            users.toString(), "close");
        assertTrue(printed().contains("[heo_sendcollab] tip: 每项协作任务最多选择30位处理人！"));
        assertTrue(platform.pageCache(view().getPageId()).get("modelSelPersonMap").contains("{\"21\":[\"11\"]}"));
    }

    /**
     * Counts literal occurrences of part: quote keeps the brackets of a text such as "message to
     * users [11]" literal, and limit -1 keeps a trailing empty piece so a match at the very end
     * still counts.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
