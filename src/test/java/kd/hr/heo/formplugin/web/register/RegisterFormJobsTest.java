/*
 * Covers the smaller pages around the pre-entry list: invite confirmation, mobile change,
 * attachments, certificate check, operation log and reminder. Each test starts from
 * register-data.txt with heo_onbrdbill listed first, so platform.openViews().get(0) is that list.
 * Some messages raised while a later page is on top land on that list. The reminder test calls
 * RegisterRemindMessageTsp.click directly instead of through a command.
 */
package kd.hr.heo.formplugin.web.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;

/** The pages around the pre-entry list: confirm, mobile change, attachments, certificate check, log, reminder. */
public class RegisterFormJobsTest extends RegisterCase {

    @Before
    public void data() {
        file("register-data.txt");
        run("list heo_onbrdbill");
    }

    private String last() {
        List<String> messages = view().getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void inviteConfirmCountsTheGroupsAndOpensTheInviteWithRepeatsWhenTicked() {
        // Of the three selected persons, one counts as coincident and one as repeating.
        run("select 4 1 2", "op sendinvitation");
        assertEquals("3", text("sumlabel"));
        assertEquals("1", text("coincidentlabel"));
        assertEquals("1", text("repeatinglabel"));
        FormView confirm = view();
        run("click confirm");
        // Confirming closes the confirm page and opens the invite page.
        assertTrue(confirm.isClosed());
        assertEquals("heo_sendcollinvite", view().getMeta().id);
        assertEquals("[1]", view().getFormShowParameter().getCustomParam("coincidentIds"));
        // Without the tick, repeating persons are left out and their key is absent.
        assertFalse(view().getFormShowParameter().getCustomParams().containsKey("repeatingIds"));
        run("close", "select 1 2", "op sendinvitation", "set checkboxfield true", "click confirm");
        // With the check box ticked, the repeating person 2 is passed on.
        assertEquals("[2]", view().getFormShowParameter().getCustomParam("repeatingIds"));
    }

    @Test
    public void inviteConfirmExportsItsRowsWithTheirColumns() {
        run("select 4 1", "op sendinvitation", "click exportexcel");
        // Exporting hands the file to the client and prints the row count of the export.
        assertTrue(last().startsWith("client download: "));
        assertTrue(printed().contains("export 发送邀约确认: 2 rows"));
    }

    @Test
    public void mobileChangeDisablesTheOldPortalUserAndSendsTheNewLoginOnce() {
        run("data heo_portaluser {\"id\":95,\"number\":\"13800000002\",\"enable\":\"1\"}", "open heo_billbaseinfo_edit pk=2",
            "set mobile 123");
        FormView list = platform.openViews().get(0);
        // The format error lands on the list, the first open page.
        assertEquals("error: 手机号码格式有误，请重新填写", list.getMessages().get(0));
        run("set mobile 13900000002", "op save");
        // Saving a new mobile disables the portal user of the old number and texts the new login.
        assertEquals("0", stored("heo_portaluser", 95).getString("enable"));
        assertTrue(printed().contains("sms to [13900000002]: 变更提醒：Hi，Han Mei"));
        run("op save");
        // split gives one more part than there are "sms to " markers: one text gives 2 parts, so
        // 1. The second save of an unchanged number sends nothing.
        assertEquals(1, printed().split("sms to ").length - 1);
    }

    @Test
    public void attachmentsUploadedToABillShowWhenItOpensAgainUntilRemoved() throws IOException {
        File offer = File.createTempFile("offer", ".pdf");
        Files.write(offer.toPath(), "offer".getBytes());
        // The upload is kept with bill 1, so reopening the bill shows it.
        run("link name 1", "upload attachmentpanel " + offer.getPath(), "close", "link name 1");
        List<?> attachments = (List<?>) view().state("attachmentpanel").get("attachments");
        assertTrue(String.valueOf(attachments).contains(offer.getName()));
        run("close", "link name 0");
        // Row 0's bill has no attachments, which shows that they are kept per bill.
        assertEquals("[]", String.valueOf(view().state("attachmentpanel").get("attachments")));
        // Removing by the attachment's uid and reopening shows an empty list, so the removal is
        // stored too.
        run("close", "link name 1", "remove attachmentpanel " + ((Map<?, ?>) attachments.get(0)).get("uid"), "close", "link name 1");
        assertEquals("[]", String.valueOf(view().state("attachmentpanel").get("attachments")));
    }

    @Test
    public void certificateOfAnEmployeeIsAnErrorAndOfALeaverATip() {
        run("data hr_personfile {\"id\":700,\"name\":\"Old Staff\",\"certificatenumber\":\"11010119900307002X\",\"filestatus\":\"effective\"}",
            "open onbrdcertcheckplugin pk=3", "set certificatenumber 11010119900307002X");
        // A certificate number held by an effective person file is an error.
        assertEquals("error: 该证件号码与在职员工重复", last());
        run("set certificatenumber 110101199504010033", "set certificatetype null");
        // Changing the number and clearing the type add no message.
        assertEquals(1, view().getMessages().size());
        run("data hr_personfile {\"id\":701,\"name\":\"Left Staff\",\"certificatenumber\":\"X1\",\"filestatus\":\"quit\"}",
            "set certificatetype 1010", "set certificatenumber X1");
        // The same check against a person file with status quit gives only a tip.
        assertEquals("tip: 该证件号码与离职员工重复", last());
    }

    @Test
    public void operationLogDrawsOneCardPerLogAndOpensTheUsersCard() {
        // Two log rows for person 2: a login and an edit described as personal info. Only the
        // second names user 7.
        run("data heo_preoeoplog {\"id\":801,\"operation\":\"1\",\"peronbrdid\":{\"id\":2},\"createtime\":\"2026-12-01 09:00\"}",
            "data heo_preoeoplog {\"id\":802,\"operation\":\"2\",\"description\":\"Personal info\",\"peronbrdid\":{\"id\":2},"
                + "\"userid\":{\"id\":7},\"createtime\":\"2026-12-02 10:30\"}",
            "open heo_operationlog selectedRowIds=2");
        String cards = String.valueOf(view().state("flexpanelfootprint").get("items"));
        // Each card's text joins the operation's name with the log's description, or with a fixed
        // text where there is none.
        assertTrue(cards, cards.contains("登录 信息采集平台"));
        assertTrue(cards.contains("编辑 Personal info"));
        assertTrue(cards.contains("Zhang HR"));
        assertTrue(cards.contains("Han Mei"));
        run("click vector7");
        // Chat with a user is not available on this page and ends in a tip.
        assertEquals("tip: chat with 7 is not available here", last());
        run("click image7");
        assertEquals("hers_personmsgcard", view().getMeta().id);
        // The user's picture opens that user's person card, with the id passed as text.
        assertEquals("7", view().getFormShowParameter().getCustomParam("personid"));
    }

    @Test
    public void oneReminderIsSentAtMostOnceADay() {
        run("link name 1");
        FormView bill = view();
        // The first reminder succeeds, stamps remindDate on the bill and writes one footprint with
        // status 1100.
        new RegisterRemindMessageTsp().click(2L, bill);
        assertEquals("success: 成功发送提醒！", bill.getMessages().get(bill.getMessages().size() - 1));
        assertNotNull(stored("heo_onbrdbill", 2).getDate("remindDate"));
        assertEquals(1, footprints("1100"));
        new RegisterRemindMessageTsp().click(2L, bill);
        FormView list = platform.openViews().get(0);
        // A second reminder within 24 hours is refused on the list and writes no new footprint.
        assertEquals("error: 不要心急呦~距离上一次发提醒还不到24小时，晚点再试吧！", list.getMessages().get(0));
        assertEquals(1, footprints("1100"));
    }
}
