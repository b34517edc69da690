/*
 * Drives the onboarding processing pages through the runner's text commands and checks what they
 * open, print and store. Each test first loads processing-data.txt through ProcessingCase.file and
 * then issues commands with run. view() is the page now on top, page(id) is the last open page of
 * a form, and printed() holds the output that most assertions search. Commands act on the top
 * page, so the order of open, click and close decides which page a later command or assertion
 * sees.
 */
package kd.hr.heo.formplugin.web.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

/**
 * A person's status cards (EnrollBillShowPlugin and the cards it embeds), the footprint timeline
 * (EnrollStepsPlugin), the check side bar of the handling bill (EnrollProcedureCheckPlugin) and
 * the start of the handling (ButtonOnBrdProcessing).
 */
public class ProcessingCardsJobsTest extends ProcessingCase {

    @Test
    public void theCardFollowsTheStatusAndItsFileOpensOnceAtATime() {
        // Every test reloads the same data file first, so the person ids and statuses used below
        // are the same in each test.
        file("processing-data.txt");
        // Which card the show page embeds depends on the person's status: person 5 gets
        // heo_notenroll here, while person 3 gets heo_prepareenrolling below.
        run("open heo_enrollbillshow enrollid=5");
        assertTrue(printed().contains("opened heo_notenroll {enrollid=5} from heo_enrollbillshow"));
        // The first close removes the show page of person 5, so the next open is the page on top
        // and printed() gains a second card line.
        run("close", "open heo_enrollbillshow enrollid=3");
        assertTrue(printed().contains("opened heo_prepareenrolling {enrollid=3} from heo_enrollbillshow"));
        // The "in cardpanel" prefix routes the click to the card embedded in the show page rather
        // than to the show page itself.
        run("in cardpanel click fillbtn");
        assertEquals("heo_preoebpfile", view().getMeta().id);
        FormView card = page("heo_prepareenrolling");
        // The card marks the open file in its page cache under "pageId" plus the person id, so
        // person 3 gives the key pageId3.
        assertEquals("opened", card.getPageCache().get("pageId3"));
        // the file closed, the card opens it again
        run("close", "in cardpanel click fillbtn");
        assertEquals("heo_preoebpfile", view().getMeta().id);
        // No message on the card means the second click was not refused, so the open mark no
        // longer blocks once its file has closed.
        assertTrue(card.getMessages().isEmpty());
    }

    @Test
    public void theBillOfTheCardIsEditedAndTheCardRefreshedOnClose() {
        file("processing-data.txt");
        // editmap is a toolbar item of the show page, and it opens the bill of the person the page
        // shows.
        run("open heo_enrollbillshow enrollid=3", "item toolbarap editmap");
        assertEquals("heo_onbrdbill", view().getMeta().id);
        assertEquals(3L, view().getModel().getDataEntity().getLong("id"));
        run("close");
        // Closing the bill must refresh the show page so that the card follows any status change
        // made in the bill.
        assertTrue(printed().contains("[heo_enrollbillshow] refreshed"));
    }

    @Test
    public void theInvitationCardInvitesThroughItsParentButNotAnEndedPerson() {
        file("processing-data.txt");
        run("open heo_enrollbillshow enrollid=5", "in cardpanel click sendbtn");
        // selectedRowIds reaches the invite page as a JSON array of strings, hence the quoted "5".
        assertTrue(printed().contains("opened heo_sendcollinvite {selectedRowIds=[\"5\"]} from heo_enrollbillshow"));
        // The two closes remove the invite page and the show page, so that both buttons are
        // clicked on the standalone card of ended person 2.
        run("close", "close", "open heo_notenroll enrollid=2", "click sendbtn", "click fillbtn");
        // Both refusals land on the card in click order: the invite error at index 0 and the fill
        // error at index 1.
        assertEquals("error: 不可对入职流程已经终止的人员发送邀约！", view().getMessages().get(0));
        assertEquals("error: 已终止入职，不可帮助录入！", view().getMessages().get(1));
        // The fill refusal must stop the file from opening, not only add a message.
        assertFalse(printed().contains("opened heo_preoebpfile"));
    }

    @Test
    public void theHelpToFillTheFileIsOfferedAgainOnceTheFileIsClosed() {
        file("processing-data.txt");
        run("open heo_notenroll enrollid=5", "click fillbtn");
        assertEquals("heo_preoebpfile", view().getMeta().id);
        run("close", "click fillbtn");
        assertEquals("heo_preoebpfile", view().getMeta().id);
        // The open mark on the card must not outlive the file, or the second click would be
        // refused with a message.
        assertTrue(page("heo_notenroll").getMessages().isEmpty());
    }

    @Test
    public void theTimelineShowsEachFootprintAndSuggestsTheNextStep() {
        file("processing-data.txt");
        run("open heo_enrollsteps selectedRowIds=3");
        // state() gives the footprint panel as text, so the assertions look for attribute pairs
        // such as "text=..." inside it.
        String steps = state("heo_enrollsteps", "flexpanelfootprint");
        assertTrue(steps.contains("text=Admin") && steps.contains("text=To register") && steps.contains("text=2026-01-05 09:00"));
        assertTrue(steps.contains("text=Wu") && steps.contains("text=Registered"));
        // After the footprints, the timeline adds a suggestion label and a button for the next
        // step, keyed button1050.
        assertTrue(steps.contains("text=我猜您要去") && steps.contains("key=button1050, text=Audit file"));
        // The suggested form id is kept in the model field buttonpagenumber, and that field
        // decides what the button opens.
        assertEquals("heo_preoebpfile", view().getModel().getValue("buttonpagenumber"));
        run("click button1050");
        // The suggestion carries the person id three ways (enrollid, selectedRowIds and person),
        // all 3 for this person.
        assertTrue(printed().contains("opened heo_preoebpfile {enrollid=3, selectedRowIds=[\"3\"], person=3} from heo_enrollsteps"));
    }

    @Test
    public void anEndedStepIsMarkedAndItsReasonShown() {
        file("processing-data.txt");
        // The added footprint for person 2 has enrollstatus "-1". The data command stores it
        // before the timeline opens, so the timeline reads it.
        run("data heo_enrollfootprintrecord {\"id\":803,\"bpid\":2,\"preenrollstatus\":{\"id\":1070},\"enrollstatus\":\"-1\",\"creator\":{\"id\":7},\"createtime\":\"2026-01-07 08:00\"}",
            "open heo_enrollsteps selectedRowIds=2");
        String steps = state("heo_enrollsteps", "flexpanelfootprint");
        // An ended step gets the refuse icon and a clickable break-up flag instead of the usual
        // marker.
        assertTrue(steps.contains("refuse_13_13.png") && steps.contains("key=lblbreakupflag"));
        // An ended person gets no next-step suggestion.
        assertFalse(steps.contains("我猜您要去"));
        run("click lblbreakupflag");
        assertTrue(printed().contains("opened heo_breakupdetail {person=2} from heo_enrollsteps"));
    }

    @Test
    public void thePreCheckCardCountsTheStoredResults() {
        file("processing-data.txt");
        run("open heo_prevalidateinfo enrollid=3");
        // Before any check has run, nothing is stored for person 3, so the count is 0.
        assertEquals("0", text("countlbl"));
        // the pre-entry file runs the registration checks
        run("close", "open heo_preoebpfile enrollid=3", "close", "open heo_prevalidateinfo enrollid=3");
        // The total is the sum of passed and failed results: 7 + 4 = 11.
        assertEquals("11", text("countlbl"));
        assertEquals("7", text("sucesslbl"));
        assertEquals("4", text("exceptlbl"));
        assertTrue(state("heo_prevalidateinfo", "strippanel").contains("text=未填写教育经历"));
        // detailmap opens the pre-entry file of the same person, so the failed items can be
        // corrected there.
        run("item toolbarap detailmap");
        assertTrue(printed().contains("opened heo_preoebpfile {enrollid=3} from heo_prevalidateinfo"));
        // once checked, the person's status card is the pre-check result
        run("close", "close", "open heo_enrollbillshow enrollid=3");
        assertTrue(printed().contains("opened heo_prevalidateinfo {enrollid=3} from heo_enrollbillshow"));
    }

    @Test
    public void theCheckSideBarShowsTheFourGroupsWithTheirOwnTips() {
        file("processing-data.txt");
        run("open heo_enrollhandlebill person=1", "click lblcheckagain");
        String groups = state("heo_procedurecheck", "flexchecklist");
        // indexOf gives -1 when a group is missing, so the greater-than-zero test requires both
        // groups and excludes neither from being first.
        int materials = groups.indexOf("text=材料收集");
        int register = groups.indexOf("text=登记信息检测");
        assertTrue(materials > 0 && register > 0);
        // startsWith pins the whole rendered style of the materials group, so any change to its
        // colour, margins or tip text fails here.
        assertTrue(groups.substring(materials).startsWith("text=材料收集, forecolor=#333333, clickable=true, style={margin={left=15px, right=0px}}, tips=用于检查入职所需材料"));
        assertTrue(groups.substring(register).contains("tips=呈现预入职档案检测结果"));
        run("in flexprocedurecheck click lbltitleinfotext2");
        // Clicking the title of group 2 highlights its connecting point with a translucent
        // background.
        assertTrue(state("heo_procedurecheck", "flexconnectpoint2").contains("backcolor=rgba(94,128,235,0.3)"));
        run("in flexprocedurecheck click lblpopflag0");
        // The details flag of group 0 opens the warning list and passes it the group's results as
        // checkresultlist.
        assertTrue(printed().contains("opened heo_checklistwarning {checkresultlist="));
    }

    @Test
    public void ignoringEveryWeakFailureOfAGroupPassesItAndIsKept() {
        file("processing-data.txt");
        run("open heo_enrollhandlebill person=1", "click lblcheckagain", "in flexprocedurecheck click lblpopflag2");
        // only the weak failures (register checks 16, 19, 20) can be ignored
        assertTrue(state("heo_checklistwarning", "flexcheckresultlist").contains("key=lblignore1000000000016"));
        // Result 17 is a strong failure and gets no ignore label.
        assertTrue(!state("heo_checklistwarning", "flexcheckresultlist").contains("key=lblignore1000000000017"));
        // Result 16 is ignored through its label and result 19 through its check box, which is a
        // second control for the same flag.
        run("click lblignore1000000000016", "click veccheckbox1000000000019");
        // The flag is written to the stored check result at once, before the warning list closes.
        assertEquals(1, stored("heo_checkresult", 1000000000016L).getInt("isignore"));
        // Three clicks on the same label still leave result 20 ignored (shown below). The final
        // close returns to the side bar, which redraws group 2.
        run("click lblignore1000000000020", "click lblignore1000000000020", "click lblignore1000000000020", "close");
        // With 16, 19 and 20 all ignored, group 2 has no failure left, so its status label shows
        // the passed text.
        assertTrue(state("heo_procedurecheck", "flexchecklist").contains("key=lblstatuinfotext2, grow=0, shrink=1, text=已通过"));
        assertEquals(1, stored("heo_checkresult", 1000000000020L).getInt("isignore"));
    }

    @Test
    public void startingTheHandlingWritesTheFootprintAndTheStatus() {
        file("processing-data.txt");
        // heo_confirm calls the named class and method with the given parameters when confirmed.
        // The json: prefix passes isjump as a boolean and not a string, and 3L is the bill id.
        run("open heo_confirm isjump=json:false allperson=1 fitperson=1 nofitperson=0"
            + " classname=kd.hr.heo.formplugin.web.processing.ButtonOnBrdProcessing methodname=click parameters=3L",
            "click confirm");
        assertTrue(printed().contains("[heo_confirm] success: 发起入职办理！"));
        // Starting the handling moves bill 3 to the handling status 1060.
        assertEquals(1060L, stored("heo_onbrdbill", 3).getLong("preenrollstatus"));
        // The test expects the footprint written by the start at index 2 of the store's footprint
        // records.
        DynamicObject footprint = platform.store().all("heo_enrollfootprintrecord").get(2);
        assertEquals(3L, footprint.getLong("bpid"));
        assertEquals(1060L, footprint.getLong("preenrollstatus"));
        // The creator is the runner's acting user, id 7.
        assertEquals(7L, footprint.getLong("creator"));
    }
}
