/*
 * Exercises the pre-entry bill page heo_onbrdbilledit and its left card over register-data.txt and
 * register-bill.txt, starting from the heo_onbrdbill list that the @Before step leaves open. Tests
 * open a bill by linking a name row, change fields with set and pick, then run save, modify or
 * donothing. Each then checks control states, messages and the stored bill. Most save checks read
 * only the newest message, so each step is ordered to make its own error the last one when it is
 * read.
 */
package kd.hr.heo.formplugin.web.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

/** The pre-entry bill (PrepareBillEdit, PrepareBillCommon, PrePareEnrollLeftEdit). */
public class RegisterBillJobsTest extends RegisterCase {

    @Before
    public void data() {
        // Both command files must run before listing, because the list and the bill tests read
        // persons and bills from them.
        file("register-data.txt");
        file("register-bill.txt");
        run("list heo_onbrdbill");
    }

    /**
     * Returns the newest message of the top page. With no message the index is -1 and get throws,
     * which fails the test.
     */
    private String last() {
        List<String> messages = view().getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void viewShowsThePersonCardTutorFootprintAndFromACardTheCollaboration() {
        // Row 4 of the list is bill 6, as the opened embedded pages below show with id 6.
        run("link name 4");
        assertEquals("heo_onbrdbilledit", view().getMeta().id);
        assertEquals("Wang Lead", text("lblsuperior"));
        assertEquals("Zhang HR", text("lblteacher"));
        assertEquals("无", text("lblbusinessper"));
        assertEquals("Guides the first month", view().getModel().getValue("teacherdesc"));
        assertEquals(Boolean.FALSE, view().state("collabdetailtab").get("visible"));
        assertEquals(Boolean.FALSE, view().state("imagemale").get("visible"));
        // bar_modify has no visible key at all for bill 6, so the page never touched it, while
        // bill 3 below gets it hidden.
        assertFalse(view().state("bar_modify").containsKey("visible"));
        // Viewing a bill also opens the footprint timeline and the status card of that person.
        assertTrue(printed().contains("opened heo_enrollsteps {selectedRowIds=\"6\"} from heo_onbrdbilledit"));
        assertTrue(printed().contains("opened heo_enrollbillshow {enrollid=6} from heo_onbrdbilledit"));
        run("close", "link name 3");
        assertEquals(Boolean.FALSE, view().state("bar_modify").get("visible"));
        // Opening from a card (source=cardJump) makes the collaboration tab active and loads its
        // detail page.
        run("close", "open heo_onbrdbilledit pk=6 source=cardJump selectedRowIds=6");
        assertEquals("collabdetailtab", view().state("tabap").get("active"));
        assertTrue(printed().contains("opened heo_onbrdcollabdetail {selectedRowIds=6} from heo_onbrdbilledit"));
    }

    @Test
    public void pickersOfferOnlyTheAllowedChoices() {
        // Each picker prints its allowed choices, and each of the four allows only one entry here.
        run("link name 4", "f7 alaborrelstatus", "f7 certificatetype", "f7 alaborreltype", "f7 onbrdtype");
        String out = printed();
        assertTrue(out.contains("choices: [#21(Probation)]"));
        assertTrue(out.contains("choices: [#1010(ID card)]"));
        assertTrue(out.contains("choices: [#11(Regular employee)]"));
        assertTrue(out.contains("choices: [#41(Hire)]"));
    }

    @Test
    public void newBillTakesItsDefaultsAndSavesWithABarcode() {
        run("open heo_onbrdbilledit");
        // A new bill takes labour relation type 11 and the acting user 7 as tracking person.
        assertEquals(11L, ((DynamicObject) view().getModel().getValue("alaborreltype")).getLong("id"));
        assertEquals(7L, ((DynamicObject) view().getModel().getValue("trackingperson")).getLong("id"));
        assertEquals(Boolean.FALSE, view().state("rightpanelap").get("visible"));
        run("set name \"Xu Ming\"", "set mobile 13800000021", "pick aposition 61", "pick org 50", "pick onbrdtype 41",
            "set effectdate today+10", "op save");
        // The new bill is found by name, since its id is given by the store.
        DynamicObject saved = platform.store().all("heo_onbrdbill").stream()
            .filter(bill -> "Xu Ming".equals(bill.getString("name"))).findFirst().get();
        assertTrue(saved.getString("barcode").startsWith("YRZ"));
        // A successful save switches the page to view mode.
        assertEquals(OperationStatus.VIEW, view().getFormShowParameter().getStatus());
        assertTrue(view().getMessages().isEmpty());
    }

    @Test
    public void saveChecksMobileProbationJobDuplicatesAndStatus() {
        run("link name 4", "set mobile 123");
        // The mobile number is checked as soon as it is set, before any save.
        assertEquals("error: 手机号码格式有误，请重新填写", last());
        run("set mobile 13800000016", "set perprobationtime 3", "set probationtime 20000", "op save");
        // The probation limit fails before the other checks of save run.
        assertEquals("error: 试用期限不合法!", last());
        run("set probationtime 3", "set aposition null", "op save");
        assertEquals("error: 岗位与职位至少填写一个！", last());
        run("pick aposition 61", "set mobile 13800000002", "op save");
        // The message names the existing person with the same mobile, and the stored bill keeps
        // its old number.
        assertTrue(last(), last().startsWith("error: 手机号码与待入职人员Han Mei重复"));
        assertEquals("13800000006", stored("heo_onbrdbill", 6).getString("mobile"));
        // Bill 5 is already in handling, so its save is refused and cancelled.
        run("close", "open heo_onbrdbilledit pk=5 source=clkListName", "pick aposition 61", "op save");
        assertEquals("error: 当前人员已经进入入职办理环节", last());
        assertTrue(printed().contains("save cancelled"));
    }

    @Test
    public void aLongProbationIsSavedOnlyAfterConfirmation() {
        run("link name 4", "set probationtime 7", "op save");
        // More than 6 months of probation asks for confirmation, and until the answer the stored
        // value stays 3.
        assertEquals("confirm YesNo: 您输入的试用期时长超过6个月，请确定是否继续？", last());
        assertEquals(3, stored("heo_onbrdbill", 6).getInt("probationtime"));
        // Answering Yes resumes the save, which stores 7 and returns to view mode.
        run("answer Yes");
        assertEquals(7, stored("heo_onbrdbill", 6).getInt("probationtime"));
        assertEquals(OperationStatus.VIEW, view().getFormShowParameter().getStatus());
    }

    @Test
    public void modifyUnlocksTheJobAndDonothingDropsTheEdits() {
        run("link name 4", "op modify");
        // Modify unlocks the job fields, but job level stays disabled.
        assertEquals(Boolean.FALSE, view().state("ajoblevel").get("enabled"));
        run("set mobile 13800000099", "op donothing");
        // donothing drops the unsaved mobile and goes back to view mode.
        assertEquals("13800000006", view().getModel().getValue("mobile"));
        assertEquals(OperationStatus.VIEW, view().getFormShowParameter().getStatus());
        FormView bill = view();
        run("close");
        assertTrue(bill.isClosed());
        // The closed bill returns its id as text, and the list drops the open mark pageId6.
        assertEquals("6", bill.getReturnData());
        assertNull(platform.openViews().get(0).getPageCache().get("pageId6"));
    }

    @Test
    public void leftCardDefaultsTheTrackerAndProbationFields() {
        // The left card defaults its tracking person to the acting user, here 8 after the user
        // command.
        run("user 8", "open prepareenrollleftedit");
        assertEquals(8L, ((DynamicObject) view().getModel().getValue("trackingperson")).getLong("id"));
        assertEquals(11L, ((DynamicObject) view().getModel().getValue("alaborreltype")).getLong("id"));
        // The left card makes regulardata required.
        assertEquals(Boolean.TRUE, view().state("regulardata").get("mustinput"));
        assertEquals(Boolean.FALSE, view().state("rightpanelap").get("visible"));
    }
}
