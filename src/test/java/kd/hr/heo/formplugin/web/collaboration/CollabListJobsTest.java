/*
 * Exercises the collaboration lists and pages built on the base and sent data: type, task and
 * scheme lists, the sent and overview lists with revoking, a person's cards, the advice list, the
 * status popup, the work-table card and the accept confirm dialog. Tests seed extra rows with data
 * commands before opening pages, so the seeded state decides each expected count. Open events are
 * counted by splitting the printed output, and page-cache values are checked as JSON text.
 */
package kd.hr.heo.formplugin.web.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/**
 * Types, tasks and schemes; the sent-task and overview lists with revoking; a person's
 * collaboration cards, the advice list, the status popup and the work-table card.
 */
public class CollabListJobsTest extends CollabCase {

    @Test
    public void typeAndTaskListsOpenARecordOnlyInTheConsole() {
        base();
        // Task rows show number, name, linked type and the latest-finish days with their unit.
        run("list heo_onbrdcollabasgn");
        assertTrue(printed().contains("#21 number=A01 name=Laptop collabtype=#3(IT) latestfinishdays=3天"));
        // Each open line is counted as the split pieces minus one.
        run("close", "list heo_onbrdcollabtype", "dblclick 3");
        // outside the console only the list's own page opens
        assertEquals(1, printed().split("opened heo_onbrdcollabtype from heo_onbrdcollabtype").length - 1);
        // Reopening the list through pc_main_console and heo_onbrdworkbench puts it inside the
        // console, so the same double-click prints the line twice more, three in total with the
        // earlier one.
        run("close", "close", "open pc_main_console", "open heo_onbrdworkbench", "list heo_onbrdcollabtype", "dblclick 3");
        // in the console the plug-in's modal opens too
        assertEquals(3, printed().split("opened heo_onbrdcollabtype from heo_onbrdcollabtype").length - 1);
    }

    @Test
    public void theTaskPickerTreeFiltersByTheTypeClicked() {
        base();
        // Type 4 and its task 23 are added, yet the tree root below holds only type 3.
        run("data heo_onbrdcollabtype {\"id\":4,\"name\":\"Admin\",\"status\":\"A\",\"enable\":\"1\"}",
            "data heo_onbrdcollabasgn {\"id\":23,\"name\":\"Desk\",\"number\":\"A03\",\"collabtype\":{\"id\":4}}",
            "list heo_onbrdcollabasgnf7");
        assertEquals("[treeview_root_id(全部协作类别)[3(IT)]]", String.valueOf(view().state("treeview").get("nodes")));
        run("node treeview 3");
        // Clicking a type node filters on collabtype.id, which gives the two tasks of type 3.
        assertTrue(printed().contains("list heo_onbrdcollabasgnf7: 2 rows, filter [collabtype.id = 3]"));
        run("node treeview treeview_root_id");
        // The root node drops the filter, which gives three rows including task 23.
        assertTrue(printed().contains("list heo_onbrdcollabasgnf7: 3 rows"));
    }

    @Test
    public void aSchemeOpensWithItsTasksAndHandlersAndOnlyADraftCanBeChanged() {
        base();
        run("list heo_collabmodel", "link name 0", "close", "select 31", "op donothing_edit", "close", "dblclick 31");
        // hyperlink, edit and double-click (with the list's own page) each open the scheme with its task
        assertEquals(5, printed().split("opened heo_modelselasgn \\{collabasgnidlist=\\[21\\]").length);
        // The handler map ties task 21 to user 11.
        assertTrue(printed().contains("opened heo_modelselperson {collabasgnidlist=[21], modelselpersonmap={21=[11]}"));
        // Scheme 31 opens with its edit bar hidden, and below its type button too; the new scheme
        // that follows has status A.
        assertEquals(Boolean.FALSE, view().state("baredit").get("visible"));
        run("in flexcollabtype show");
        assertTrue(printed().contains("control collabtypebutton {visible=false}"));
        // donothing_new makes a scheme with status A and an id assigned at once.
        run("close", "close", "op donothing_new");
        assertEquals("A", view().getModel().getValue("status"));
        assertTrue(view().getModel().getValue("id") != null);
        // Task 22 and handler 12 are kept in the page cache under collabAsgnIdList and
        // modelSelPersonMap, the map as JSON with string ids.
        run("in flexcollabtype click collabtypebutton", "select 22", "close",
            "in flexcollabtype in flexcollabperson click addimage22", "select 12", "close");
        assertTrue(platform.pageCache(view().getPageId()).get("collabAsgnIdList").contains("22"));
        assertTrue(platform.pageCache(view().getPageId()).get("modelSelPersonMap").contains("\"22\":[\"12\"]"));
        // The click x event on card 22 removes the task, leaving an empty list in the cache.
        run("in flexcollabtype event 22 click x");
        assertEquals("[]", platform.pageCache(view().getPageId()).get("collabAsgnIdList"));
    }

    @Test
    public void theSentListShowsDaysAndHandlersAndRevokesASelectedOpenTask() {
        sent();
        run("list heo_onbrdcollinfolist");
        assertTrue(printed().contains("list heo_onbrdcollinfolist: 3 rows"));
        assertTrue(printed().contains("#502 onbrd=#2(Han) assignment=#21(Laptop) assignmentstatus=2 senddate=2026"));
        // The description column holds days (2.0), and the column keyed by city carries the
        // handler name.
        assertTrue(printed().contains("description=2.0 heo_onbrdbill.aadminorg.city.name=Zhao"));
        // Revoking with nothing selected is refused.
        run("op donothing_revoke");
        assertTrue(printed().contains("error: 请先选择要撤销的任务！"));
        // Saving the revoke page with no reason is refused.
        run("select 501", "op donothing_revoke", "click save");
        assertEquals("error: 撤销原因为必录信息！", view().getMessages().get(0));
        // Reason 72 is stored as its text, the status becomes -1 and revocationer records user 7.
        run("pick reason 72", "set description \"No longer needed\"", "click save");
        assertEquals("-1", status(501));
        assertEquals("Not needed", stored("heo_sendcollabasgn", 501).getString("reasonsforrepeal"));
        assertEquals(7L, stored("heo_sendcollabasgn", 501).getLong("revocationer"));
        assertTrue(printed().contains("success: 撤销成功!"));
        // The list refreshes to two rows after the revoke.
        assertTrue(printed().contains("list heo_onbrdcollinfolist: 2 rows"));
    }

    @Test
    public void revokingAnAlreadyRevokedTaskIsRefusedAndAMixedSelectionGoesThroughTheConfirmPage() {
        sent();
        run("data heo_sendcollabasgn {\"id\":504,\"onbrd\":{\"id\":2},\"assignment\":{\"id\":22},\"assignmentstatus\":\"-1\"}",
            "list heo_onbrdcollinfolist params_key=none", "select 503", "op donothing_revoke");
        // The refusal names the task, and no revocation page opens.
        assertTrue(printed().contains("error: Mailbox已撤销，不可重复撤销！"));
        assertFalse(printed().contains("opened heo_collabrevocation"));
        // A mixed selection passes through heo_confirm; after confirming, the selected rows get
        // the reason.
        run("select 500 503", "op donothing_revoke");
        assertEquals("heo_confirm", view().getMeta().id);
        run("click confirm", "pick reason 72", "click save");
        assertEquals("-1", status(500));
        assertEquals("Not needed", stored("heo_sendcollabasgn", 503).getString("reasonsforrepeal"));
        assertTrue(printed().contains("success: 撤销成功！"));
    }

    @Test
    public void revokingALastOpenTaskEndsThePersonsCollaborationOnly() {
        sent();
        // The revocation page is opened directly with ids given as selectedRowIds.
        run("open heo_collabrevocation selectedRowIds=[500]", "pick reason 72", "click save");
        // 501 of Li is still in progress
        assertEquals("0", stored("heo_onbrdbill", 1).getString("collabstatus"));
        // Zhou (3) with one open task 510 is added so that one revoke covers two persons.
        run("data heo_onbrdbill {\"id\":3,\"name\":\"Zhou\",\"collabstatus\":\"1\"}",
            "data heo_sendcollabasgn {\"id\":510,\"onbrd\":{\"id\":3},\"assignment\":{\"id\":21},\"assignmentstatus\":\"0\"}",
            "open heo_collabrevocation selectedRowIds=[501,510]", "pick reason 72", "click save");
        // Revoking 501 and 510 ends both Li and Zhou (collabstatus 2), while Han (2) keeps 0.
        assertEquals("2", stored("heo_onbrdbill", 1).getString("collabstatus"));
        assertEquals("2", stored("heo_onbrdbill", 3).getString("collabstatus"));
        assertEquals("0", stored("heo_onbrdbill", 2).getString("collabstatus"));
    }

    @Test
    public void theOverviewListShowsStatusHandlerAndTimeAndRevokes() {
        sent();
        // enrollid=[1] limits the overview to Li, so Han's 502 is absent.
        run("list onbrdcollaboverviewlist enrollid=[1]");
        // The regex accepts any single digit after 2. for consumetime.
        assertTrue(printed().matches("(?s).*#501 .*dealstatus=处理中 dealperson=Zhao consumetime=2\\.\\d .*"));
        assertFalse(printed().contains("#502 "));
        run("select 500", "op donothing_revoke", "pick reason 72", "click save");
        assertEquals("-1", status(500));
        assertTrue(printed().contains("[onbrdcollaboverviewlist] success: 撤销成功!"));
    }

    @Test
    public void thePersonsCardsReassignAndAddCollaborationNeedTheirPermissions() {
        sent();
        // Cards are built for Li's tasks 500 and 501; 502 belongs to Han.
        run("open heo_onbrdcollabdetail selectedRowIds=1");
        String cards = String.valueOf(view().state("myfieldcontainer"));
        assertTrue(cards.contains("collabcard500") && cards.contains("collabcard501") && !cards.contains("collabcard502"));
        // The card image opens the message card of the handler, user 11.
        run("click personimage500");
        assertTrue(printed().contains("opened hers_personmsgcard {personid=11} from heo_onbrdcollabdetail"));
        run("close");
        // Without the reassign permission item the click is refused.
        run("click reasignlabel500");
        assertEquals("error: 无权限", view().getMessages().get(0));
        // Once user 7 has the item, reassign picks user 12; the new row stays at step 2 with
        // acceptstatus 0, unlike a transfer's 3.
        run("data perm_userperm {\"user\":7,\"formid\":\"heo_onbrdcollabdetail\",\"permitem\":\"reassign\"}",
            "click reasignlabel500", "select 12", "close");
        assertEquals(Collections.singletonList("12/2/0"), currentHandlers(500));
        run("click pluscollablabel");
        // The second message is the addcollab refusal.
        assertEquals("error: 无权限", view().getMessages().get(1));
        run("data perm_userperm {\"user\":7,\"formid\":\"heo_onbrdcollabdetail\",\"permitem\":\"addcollab\"}",
            "click pluscollablabel");
        // With permission the affirm page lists two entry rows, then buttongo goes on to the send
        // page.
        assertEquals("heo_sendcollabaffirm", view().getMeta().id);
        assertEquals(2, view().getModel().getEntryEntity("entryentity").size());
        run("click buttongo");
        assertEquals("heo_sendcollab", view().getMeta().id);
        // personnumber 1 shows the send page holds Li alone.
        assertEquals("1", text("personnumber"));
    }

    @Test
    public void addCollaborationIsRefusedForAnEndedOnboarding() {
        sent();
        // An onboarding with enrollstatus -1 is refused on the home view, and the advice label
        // stays empty.
        run("data perm_userperm {\"user\":7,\"formid\":\"heo_onbrdcollabdetail\",\"permitem\":\"addcollab\"}",
            "data heo_onbrdbill {\"id\":3,\"name\":\"Zhou\",\"enrollstatus\":\"-1\"}",
            "open heo_onbrdcollabdetail selectedRowIds=3", "click pluscollablabel");
        assertTrue(printed().contains("[home] error: 已选人员入职流程已结束，不可发送协作！"));
        assertEquals("", text("advicelabel"));
        // Sun (4) with aperson 40 is refused as departed until an effective hr_personfile for
        // person 40 is added.
        run("data heo_onbrdbill {\"id\":4,\"name\":\"Sun\",\"enrollstatus\":\"2\",\"aperson\":40}",
            "open heo_onbrdcollabdetail selectedRowIds=4", "click pluscollablabel");
        assertTrue(printed().contains("error: 当前人员已离职，不可发送协作！"));
        run("data hr_personfile {\"id\":700,\"person\":40,\"filestatus\":\"effective\"}", "click pluscollablabel");
        assertEquals("heo_sendcollab", view().getMeta().id);
        // Han's detail goes through heo_sendcollabaffirm instead of straight to the send page.
        run("open heo_onbrdcollabdetail selectedRowIds=2", "click pluscollablabel");
        assertEquals("heo_sendcollabaffirm", view().getMeta().id);
    }

    @Test
    public void theAdviceListShowsOneTaskOrThePersonsDoneTasks() {
        sent();
        // The label of task 502 lists only that task, with its comment and consumed days.
        run("open heo_onbrdcollabdetail selectedRowIds=2", "click thoughtlabel502");
        assertTrue(printed().contains("#502 assignment=#21(Laptop) dealperson=Zhao collabcomment=Laptop given comsume=1.0天"));
        // advicelabel lists the person's done tasks, one row for Han.
        run("close", "click advicelabel");
        assertTrue(printed().contains("list heo_enrollpersdetailinfo: 1 rows"));
    }

    @Test
    public void theStatusPopupShowsUpToFourTasksRevokedLast() {
        sent();
        // Tasks 511 (status 0) and 512 (status 1) are added to Han, so the popup must choose which
        // tasks fill its slots.
        run("data heo_onbrdcollabasgn {\"id\":24,\"name\":\"Badge\",\"number\":\"A04\"}",
            "data heo_onbrdcollabasgn {\"id\":25,\"name\":\"Phone\",\"number\":\"A05\"}",
            "data heo_sendcollabasgn {\"id\":511,\"onbrd\":{\"id\":2},\"assignment\":{\"id\":24},\"assignmentstatus\":\"0\"}",
            "data heo_sendcollabasgn {\"id\":512,\"onbrd\":{\"id\":2},\"assignment\":{\"id\":25},\"assignmentstatus\":\"1\"}",
            "open heo_onbrdprocedures", "open heo_onbrdcollabasgntips selectedRowIds=2L");
        // Badge fills the first label, and the revoked Mailbox fills the last shown slot, per the
        // revoked-last order.
        assertEquals("Badge", text("labelap1"));
        assertEquals("● 进行中", text("labelap4"));
        assertEquals("Mailbox", text("labelap7"));
        assertEquals("● 已撤销", text("labelap8"));
        // The fourth panel is left untouched for Han, while for Li the third panel is hidden.
        assertNull(view().state("fourpanel").get("visible"));
        run("close", "open heo_onbrdcollabasgntips selectedRowIds=1L");
        assertEquals(Boolean.FALSE, view().state("threepanel").get("visible"));
        // detaillbl opens the handle bill for person 1 from the procedures page.
        run("click detaillbl");
        assertTrue(printed().contains("opened heo_enrollhandlebill {person=1, sorce=card} from heo_onbrdprocedures"));
    }

    @Test
    public void theWorkTableCardCountsTasksOfTheUsersOrganisationsAndOpensTheList() {
        sent();
        // Zhou's bill is given org 901 and admin org 801 with the awaiting task 520 before the
        // card opens.
        run("data heo_onbrdbill {\"id\":3,\"name\":\"Zhou\",\"org\":{\"id\":901},\"aadminorg\":{\"id\":801}}",
            "data heo_sendcollabasgn {\"id\":520,\"onbrd\":{\"id\":3},\"assignment\":{\"id\":21},\"assignmentstatus\":\"0\"}",
            "open onbrdworktablegridplugin", "open heo_workbenchpanel", "open heo_collabworkbenchcard");
        // The three counted tasks split one each across awaiting, in progress and done.
        assertEquals("3", text("totalasgnlbl"));
        assertEquals("1", text("foracceptlbl"));
        assertEquals("1", text("processinglbl"));
        assertEquals("1", text("finishlbl"));
        // Clicking a count opens the sent list filtered to status 0.
        run("click foracceptlbl");
        assertTrue(printed().contains("list heo_onbrdcollinfolist: 1 rows, filter [assignmentstatus in [0]"));
    }

    @Test
    public void theAcceptConfirmDialogShowsItsCountsAndReturnsTheAnswer() {
        // The dialog takes its counts as open parameters; passlabel shows pass=2.
        run("open acceptconfirmplugin all=3 pass=2 error=1");
        assertEquals("2", text("passlabel"));
        // okbtn closes the dialog with the value acceptPlease.
        run("click okbtn");
        assertTrue(printed().contains("closed acceptconfirmplugin returning acceptPlease"));
    }
}
