/*
 * Exercises two onboarding forms through scripted commands passed to run: a break-up form that
 * ends selected onboardings, and a confirm form that completes one. Each test first seeds the same
 * records with onboardings(). It then checks the outcome through stored records, printed output,
 * view messages and the id of the current view. The break-up tests cover the reason picker, a
 * successful break-up and rejected input. The confirm tests cover confirming on the effect day,
 * confirming before it, and confirming an unknown person.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

public class BreakUpAndConfirmTest extends RunnerCase {

    /**
     * Bill 1 has status 1060 and collabstatus "1", and owns assignment 500 (open), assignment 501,
     * contract 600 and person file 700, all of them pending where they have a status. Bill 2 has
     * status 1040, takes effect one day later and owns no linked records. Reason 11 belongs to
     * type 1 and reason 21 to type 2. The final command makes user 7 current, which later
     * assertions expect as the revoker and the modifier.
     */
    private void onboardings() {
        run("data heo_preenrollstatus {\"id\":1040,\"preenrollstatusid\":\"1040\"}",
            "data heo_preenrollstatus {\"id\":1060,\"preenrollstatusid\":\"1060\"}",
            "data heo_breakuptype {\"id\":1,\"name\":\"Personal\"}",
            "data heo_breakuptype {\"id\":2,\"name\":\"Company\"}",
            "data heo_breakupreasonbd {\"id\":11,\"name\":\"Other offer\",\"type\":{\"id\":1}}",
            "data heo_breakupreasonbd {\"id\":21,\"name\":\"Post cancelled\",\"type\":{\"id\":2}}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"collabstatus\":\"1\",\"preenrollstatus\":{\"id\":1060},\"effectdate\":\"today\"}",
            "data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"collabstatus\":\"0\",\"preenrollstatus\":{\"id\":1040},\"effectdate\":\"today+1\"}",
            "data heo_sendcollabasgn {\"id\":500,\"onbrd\":{\"id\":1},\"assignmentstatus\":\"1\"}",
            "data heo_sendcollabasgn {\"id\":501,\"onbrd\":{\"id\":1},\"assignmentstatus\":\"2\"}",
            "data hr_contractbill {\"id\":600,\"onbrd\":{\"id\":1},\"contractstatus\":\"pending\"}",
            "data hr_personfile {\"id\":700,\"onbrd\":{\"id\":1},\"filestatus\":\"pending\"}",
            "user 7");
    }

    @Test
    public void reasonPickerFollowsTheTypeAndATypeChangeClearsTheReason() {
        onboardings();
        // With type 2 set, the printed choices for reason contain only #21, so the picker is
        // filtered by type.
        run("open heo_breakuponbrd selectedRowIds=[1]", "set type 2", "f7 reason", "pick reason 21");
        assertTrue(printed().contains("choices: [#21(Post cancelled)]"));
        // Type 1's only reason is 11, so the already picked 21 no longer fits and the reason must
        // end up null.
        run("set type 1");
        assertNull(view().getModel().getValue("reason"));
    }

    @Test
    public void breakUpEndsTheOnboardingOfEachSelectedId() {
        onboardings();
        // Both ids are selected, yet the assertions below show that only bill 1's collabstatus and
        // linked records change, while bill 2 keeps collabstatus "0".
        run("open heo_breakuponbrd selectedRowIds=[1,2]", "set type 2", "pick reason 21",
            "set description \"Headcount frozen\"", "click save");
        DynamicObject li = stored("heo_onbrdbill", 1);
        assertEquals("-1", li.getString("enrollstatus"));
        assertEquals("2", li.getString("collabstatus"));
        assertEquals(21L, li.getLong("breakupreason"));
        assertEquals("Headcount frozen", li.getString("breakupexplain"));
        assertEquals("0", stored("heo_onbrdbill", 2).getString("collabstatus"));
        // only the open assignment is revoked, by the current user, with the type's name
        assertEquals("-1", stored("heo_sendcollabasgn", 500).getString("assignmentstatus"));
        assertEquals("Company", stored("heo_sendcollabasgn", 500).getString("reasonsforrepeal"));
        assertEquals(7L, stored("heo_sendcollabasgn", 500).getLong("revocationer"));
        assertEquals("2", stored("heo_sendcollabasgn", 501).getString("assignmentstatus"));
        // status 1060 discards the contract bill and the person file; 1040 has none to discard
        assertEquals("discarded", stored("hr_contractbill", 600).getString("contractstatus"));
        assertEquals("discarded", stored("hr_personfile", 700).getString("filestatus"));
        // Both selected ids are counted here: one footprint per bill, two in total.
        assertEquals(2, platform.store().all("heo_enrollfootprintrecord").size());
        assertTrue(printed().contains("[home] success: 预入职流程全程成功终止！"));
        assertEquals("home", view().getMeta().id);
    }

    @Test
    public void breakUpWithoutReasonOrIdsChangesNothing() {
        onboardings();
        // The first attempt has selected ids but no reason; the second, at the next run, has a
        // reason but no selectedRowIds. Both must show the same error.
        run("open heo_breakuponbrd selectedRowIds=[1]", "set type 2", "click save");
        assertEquals("error: 终止入职失败,请稍后再试！", view().getMessages().get(0));
        run("close", "open heo_breakuponbrd", "set type 2", "pick reason 21", "click save");
        assertEquals("error: 终止入职失败,请稍后再试！", view().getMessages().get(0));
        // Neither failed attempt may leave a footprint or touch bill 1 or its open assignment.
        assertTrue(platform.store().all("heo_enrollfootprintrecord").isEmpty());
        assertEquals("1", stored("heo_onbrdbill", 1).getString("collabstatus"));
        assertEquals("1", stored("heo_sendcollabasgn", 500).getString("assignmentstatus"));
    }

    @Test
    public void confirmOnTheEffectDayTakesFileAndContractIntoEffect() {
        onboardings();
        run("open heo_onbrdconfirm person=1 msgtext=\"Confirm Li?\"");
        // The confirm view is kept so the test can check that it closes once the success page is
        // closed.
        FormView confirm = view();
        assertEquals("Confirm Li?", text("lblmsgtext"));
        run("click save");
        DynamicObject li = stored("heo_onbrdbill", 1);
        assertEquals("2", li.getString("enrollstatus"));
        // On confirmation the seeded status moves from 1060 to 1080.
        assertEquals(1080L, li.getLong("preenrollstatus"));
        assertEquals("7", li.getString("modifier"));
        assertEquals("effective", stored("hr_contractbill", 600).getString("contractstatus"));
        DynamicObject file = stored("hr_personfile", 700);
        assertEquals("effective", file.getString("filestatus"));
        assertEquals("Li", file.getString("name"));
        // The success page replaces the confirm form as the current view; closing it must also
        // close the confirm form and refresh home.
        assertEquals("heo_onbrdsuccess", view().getMeta().id);
        run("close");
        assertTrue(confirm.isClosed());
        assertTrue(printed().contains("[home] refreshed"));
    }

    @Test
    public void confirmBeforeTheEffectDayWaitsAndMakesAPendingContract() {
        onboardings();
        // Bill 2 takes effect tomorrow, so it gets enrollstatus "-2" rather than "2". A new
        // pending contract and person file are added after the seeded ones, at index 1.
        run("open heo_onbrdconfirm person=2", "click save");
        assertEquals("-2", stored("heo_onbrdbill", 2).get("enrollstatus"));
        DynamicObject contract = platform.store().all("hr_contractbill").get(1);
        assertEquals(2L, contract.getLong("onbrd"));
        assertEquals("pending", contract.getString("contractstatus"));
        assertEquals("pending", platform.store().all("hr_personfile").get(1).getString("filestatus"));
    }

    @Test
    public void confirmOfAnUnknownPersonShowsTheFailPageAndWritesNothing() {
        onboardings();
        // Person 9 is not seeded. The fail page is shown, no footprint is written, and only the
        // seeded contract remains.
        run("open heo_onbrdconfirm person=9", "click save");
        assertEquals("heo_onbrdfail", view().getMeta().id);
        assertTrue(text("lbltips").toString().startsWith("预入职状态修改出错！"));
        assertTrue(platform.store().all("heo_enrollfootprintrecord").isEmpty());
        assertEquals(1, platform.store().all("hr_contractbill").size());
    }
}
