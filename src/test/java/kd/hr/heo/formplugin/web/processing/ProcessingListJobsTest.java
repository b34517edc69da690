/*
 * Tests the handling list heo_onbrdprocedures and its pickers over processing-data.txt. select
 * picks rows by bill id, op runs a list operation, and link clicks the cell of a column at a row
 * index. Each test reads the list's own messages, the printed output and the custom parameters of
 * the page an operation opened on top. Single-person and several-person selections take different
 * paths, so many tests run the same operation with one and with several rows.
 */
package kd.hr.heo.formplugin.web.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

/** The handling list heo_onbrdprocedures (EnrollProceduresList) and its status picker. */
public class ProcessingListJobsTest extends ProcessingCase {

    /**
     * Returns the list view captured right after listing. The tests keep this reference because
     * view() moves to any page that opens later, while refusals stay on the list.
     */
    private FormView list() {
        file("processing-data.txt");
        run("list heo_onbrdprocedures");
        return view();
    }

    @Test
    public void theListShowsTheHandlingStatusesWithTheSuggestedNextStep() {
        list();
        // Only three persons reach the list, so the list filters by handling status: Wu (#3) is
        // left out.
        assertTrue(printed().contains("list heo_onbrdprocedures: 3 rows"));
        // A row prints the bill id, name, statuses, collaboration status and the suggested
        // next-step button.
        assertTrue(printed().contains("#1 name=Li enrollstatus=1 preenrollstatus=#1060(To handle) collabstatus=0 button=Start handling"));
        assertTrue(printed().contains("#6 name=Qian"));
        assertTrue(!printed().contains("#3 name=Wu"));
    }

    @Test
    public void handleOpensTheBillOfExactlyOneSelectedPerson() {
        FormView list = list();
        run("op handle");
        // With nothing selected, handle refuses with the first message.
        assertEquals("error: 请先选择需要办理入职的人员！", list.getMessages().get(0));
        run("select 1 6", "op handle");
        // Messages pile up on the list, so the second refusal, for two rows, is at index 1.
        assertEquals("error: 一次只能为一个预入职人员办理入职！", list.getMessages().get(1));
        run("select 1", "op handle");
        assertTrue(printed().contains("opened heo_enrollhandlebill {person=1} from heo_onbrdprocedures"));
    }

    @Test
    public void terminateOfOneOpensTheBreakUpFormAndRefusesAnEndedPerson() {
        FormView list = list();
        run("select 2", "op terminate");
        // Person 2 has already ended, so terminating them again is refused.
        assertEquals("error: 已选人员入职流程已终止，不可重复终止！", list.getMessages().get(0));
        run("select 1", "op terminate");
        // With one fit person, terminate skips the confirm page and opens the break-up form
        // directly.
        assertEquals("heo_breakuponbrd", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
    }

    @Test
    public void terminateOfSeveralCountsTheFitOnTheConfirmPage() {
        list();
        run("select 1 2", "op terminate");
        FormView confirm = view();
        assertEquals("heo_confirm", confirm.getMeta().id);
        // Of the two selected, 1 is fit and 2 has ended, so the counts are 2 = 1 + 1.
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("allperson"));
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("fitperson"));
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitperson"));
        assertEquals("heo_breakuponbrd", confirm.getFormShowParameter().getCustomParam("formid"));
        // Only the fit ids are passed on, and formid names the page that the confirm button will
        // open for them.
        assertEquals("[1]", confirm.getFormShowParameter().getCustomParam("selectedRowIds"));
        run("click confirm");
        // Confirming opens the break-up form for person 1 only.
        assertEquals("heo_breakuponbrd", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
    }

    @Test
    public void theHandlingBillOfAPersonIsMarkedOpenUntilItCloses() {
        FormView list = list();
        run("link name 0");
        // Opening person 1's handling bill stores the list's page id under pageId1, which marks
        // that bill as open.
        assertEquals(list.getPageId(), list.getPageCache().get("pageId1"));
        run("close");
        // Closing the bill removes the mark, so the same bill can be opened again.
        assertEquals(null, list.getPageCache().get("pageId1"));
        assertEquals("heo_onbrdprocedures", view().getMeta().id);
    }

    @Test
    public void theCollaborationOverviewListsTheSelectedPersons() {
        list();
        run("select 1 6", "op collaoverview");
        // The selected ids reach the overview as one enrollid array.
        assertTrue(printed().contains("opened heo_onbrdcollinfolist {enrollid=[1,6]} from heo_onbrdprocedures"));
    }

    @Test
    public void theTreePickerFiltersByTheJobClassOfTheNode() {
        file("processing-data.txt");
        // Bill 9 is the only one whose job group has job class 55, so that node's filter matches
        // one row.
        run("data heo_onbrdbill {\"id\":9,\"name\":\"Lu\",\"enrollstatus\":\"1\",\"jobgroup\":{\"id\":77,\"jobcls\":{\"id\":55}}}",
            "list onbrdproceduresf7plugin", "node treeview 55");
        assertTrue(printed().contains("list onbrdproceduresf7plugin: 1 rows, filter [jobgroup.jobcls.id = 55]"));
        run("node treeview 100000");
        // Node 100000 gives the always-true filter 1 = 1, so all seven bills are listed.
        assertTrue(printed().contains("list onbrdproceduresf7plugin: 7 rows, filter [1 = 1]"));
    }

    @Test
    public void sendCollaborationOpensTheSendPageOrTheAffirmPageForOne() {
        list();
        run("select 1", "op sendcolla");
        // For one selected person the page depends on that person. Person 1 gets the send page.
        assertTrue(printed().contains("opened heo_sendcollab {selectedRowIds=[1]} from heo_onbrdprocedures"));
        run("close", "select 6", "op sendcolla");
        assertTrue(printed().contains("opened heo_sendcollabaffirm {selectedRowIds=[6]} from heo_onbrdprocedures"));
    }

    @Test
    public void sendCollaborationToSeveralGoesThroughTheConfirmPageToTheFitOnes() {
        list();
        run("select 1 2 6", "op sendcolla");
        FormView confirm = view();
        // The confirm page gets a map of each selected id to IS (fit) or NOT. Person 2 has ended,
        // which leaves 2 fit.
        assertEquals("{1=IS, 2=NOT, 6=IS}", String.valueOf((Object) confirm.getFormShowParameter().getCustomParam("parameters")));
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("fitperson"));
        run("click confirm");
        // SendCollabShowPage.allSendCollab: 6 already has an assignment, so the affirm page opens
        assertTrue(confirm.isClosed());
        // The fit ids 1 and 6 reach the affirm page as a JSON array of strings.
        assertTrue(printed().contains("opened heo_sendcollabaffirm {selectedRowIds=[\"1\",\"6\"]} from heo_onbrdprocedures"));
    }

    @Test
    public void aPersonWhoEnteredAndLeftGetsNoCollaboration() {
        file("processing-data.txt");
        // Ma (7) and Fu (8) have both entered. Only Fu's person 902 has an effective person file,
        // so Ma is the one counted as having left.
        run("data heo_onbrdbill {\"id\":7,\"name\":\"Ma\",\"enrollstatus\":\"2\",\"aperson\":901,\"aadminorg\":{\"id\":11},\"preenrollstatus\":{\"id\":1070}}",
            "data heo_onbrdbill {\"id\":8,\"name\":\"Fu\",\"enrollstatus\":\"2\",\"aperson\":902,\"aadminorg\":{\"id\":11},\"preenrollstatus\":{\"id\":1070}}",
            "data hr_personfile {\"id\":700,\"person\":902,\"filestatus\":\"effective\"}",
            "list heo_onbrdprocedures", "select 8 7 1", "op sendcolla");
        FormView confirm = view();
        // The expected text lists the ids in ascending order, although they were selected as 8 7
        // 1.
        assertEquals("{1=IS, 7=NOT, 8=IS}", String.valueOf((Object) confirm.getFormShowParameter().getCustomParam("parameters")));
        assertEquals("2", confirm.getFormShowParameter().getCustomParam("fitperson"));
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitperson"));
        // Unfit persons come with a reason in exportdatalist, which the confirm page can export.
        assertTrue(confirm.getFormShowParameter().getCustomParam("exportdatalist").toString()
            .contains("reason=已选人员已离职，不可发送协作！"));
    }

    @Test
    public void theTipsOpenTheCollaborationStatusAndTheSuggestedStep() {
        list();
        run("link collabstatus 0");
        // The tips page gets a plain id, not a JSON array.
        assertTrue(printed().contains("opened heo_onbrdcollabasgntips {selectedRowIds=1} from heo_onbrdprocedures"));
        run("close", "link button 0");
        // The next-step button of row 0 opens the handling bill and passes person 1 as enrollid,
        // selectedRowIds and person.
        assertTrue(printed().contains("opened heo_enrollhandlebill {enrollid=1, selectedRowIds=[1], person=1} from heo_onbrdprocedures"));
    }

    @Test
    public void theStatusPickerOfTheListKeepsTheHandlingStep() {
        list();
        run("list heo_preenrollstatus");
        // Only two handling statuses are offered by the list's status picker.
        assertTrue(printed().contains("list heo_preenrollstatus: 2 rows"));
    }
}
