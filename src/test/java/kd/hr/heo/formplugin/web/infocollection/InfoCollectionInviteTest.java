/*
 * Tests the invitation flow that sends portal login details to selected onboarding bills by e-mail
 * and SMS. Each test seeds one organisation and two bills, opens the invite form with chosen rows,
 * sets its options and sends. It then checks the printed mail and text lines, the stored portal
 * users, invite and footprint records, and the bill fields. One test calls
 * SendMessage.sendShortMassageByStatus directly to cover the credential-change texts.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.ShaUtils;
import kd.hr.heo.RunnerCase;

/** Inviting candidates to the collection portal: SendCollInvitePlugin, RegisterUserUtil, SendMessage. */
public class InfoCollectionInviteTest extends RunnerCase {

    /**
     * Seeds a user, one organisation and two bills, both with enrollstatus "1" and operation "0",
     * whose effect dates are three weeks apart; the effect-date test depends on that gap.
     */
    private void persons() {
        run("user 7",
            "data hbss_adminorg {\"id\":30,\"name\":\"North Co\",\"simplename\":\"North\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"mobile\":\"13800000001\",\"email\":\"li@example.com\","
                + "\"enrollstatus\":\"1\",\"operation\":\"0\",\"acompany\":{\"id\":30},\"effectdate\":\"2027-01-20\"}",
            "data heo_onbrdbill {\"id\":2,\"name\":\"Han Mei\",\"mobile\":\"13800000002\",\"email\":\"han@example.com\","
                + "\"enrollstatus\":\"1\",\"operation\":\"0\",\"acompany\":{\"id\":30},\"effectdate\":\"2027-02-10\"}");
    }

    /**
     * Formats only the calendar day, so a stored date compares without its time part.
     */
    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private List<DynamicObject> all(String entity) {
        return platform.store().all(entity);
    }

    @Test
    public void sendRegistersMailsTextsAndRecordsEachInvitee() {
        persons();
        run("open heo_sendcollinvite selectedRowIds=[1,2]", "set mailbox true", "set massagebox true",
            "click fixationdateflex", "set fixationdate 2027-01-15", "item toolbarap barsendinvite");
        // Group 1 captures the six-digit generated password and group 2 the login link, which runs
        // up to the next space; the greeting uses the organisation's short name and the fixed
        // deadline.
        Matcher mail = Pattern.compile("e-mail to \\[li@example.com\\]: 入职邀约 \\| Hi,Li Lei,欢迎加入North！请于2027-01-15前使用手机号:13800000001,密码:(\\d{6}),登录: (\\S+) ")
            .matcher(printed());
        assertTrue(printed(), mail.find());
        // With no template chosen, the link carries template 0 and opens the portal form.
        assertTrue(mail.group(2).endsWith("&formId=heo_portal&templateId=0"));
        assertTrue(printed().contains("sms to [13800000002]: Hi,Han Mei,欢迎加入North！请于2027-01-15前"));
        // the password sent is the one stored for the number, hashed as the login hashes it
        DynamicObject user = all("heo_portaluser").get(0);
        assertEquals("13800000001", user.getString("number"));
        assertEquals(ShaUtils.hashingBySha256(mail.group(1), RegisterUserUtil.AESEncryptKey + "13800000001"), user.getString("password"));
        // Both bills get status 1040 and keep operation "0", since only a portal login changes the
        // operation.
        for (long id = 1; id <= 2; id++) {
            assertEquals(1040L, stored("heo_onbrdbill", id).getLong("preenrollstatus"));
            assertEquals("0", stored("heo_onbrdbill", id).getString("operation"));
        }
        assertEquals(2, all("heo_enrollfootprintrecord").size());
        // There is one invite record per invitee, and the second one carries the fixed deadline.
        assertEquals("2027-01-15", day(all("heo_registerinvite").get(1).getDate("finishdate")));
        assertEquals("heo_result", view().getMeta().id);
        assertEquals("2", view().getFormShowParameter().getCustomParam("successperson"));
        run("close");
        assertEquals("home", view().getMeta().id);
    }

    @Test
    public void effectDateModeGivesEachInviteeTheirOwnDate() {
        persons();
        // Finish day 5 sets each deadline five days before that invitee's own effect date: the
        // 20th of one month becomes the 15th, and the 10th of the next becomes the 5th.
        run("open heo_sendcollinvite selectedRowIds=[1,2]", "set massagebox true", "click notsameflex",
            "set finishday 5", "item toolbarap barsendinvite");
        assertTrue(printed().contains("sms to [13800000001]: Hi,Li Lei,欢迎加入North！请于2027-01-15前"));
        assertTrue(printed().contains("sms to [13800000002]: Hi,Han Mei,欢迎加入North！请于2027-02-05前"));
        assertEquals("2027-02-05", day(all("heo_registerinvite").get(1).getDate("finishdate")));
    }

    @Test
    public void anEmptyTextSendsAndRegistersNothingAndAResendDisablesTheOldPassword() {
        persons();
        // The quoted empty string clears the SMS text, so the send stops on the SMS check first.
        run("open heo_sendcollinvite selectedRowIds=[1,2]", "set mailbox true", "set massagebox true",
            "set textareafield \"\"", "item toolbarap barsendinvite");
        assertEquals("error: 发送短信内容为空！", view().getMessages().get(0));
        // A second try with e-mail only and an emptied rich text stops on the mail check.
        run("close", "open heo_sendcollinvite selectedRowIds=[1]", "set mailbox true");
        view().getControl("richtexteditorap");
        ((kd.bos.form.control.RichTextEditor) view().getControl("richtexteditorap")).setText("");
        run("item toolbarap barsendinvite");
        assertEquals("error: 发送邮箱内容为空！", view().getMessages().get(0));
        // Neither refused send printed anything, registered a user, created an invite or changed
        // the bill's status.
        assertFalse(printed().contains("e-mail to") || printed().contains("sms to"));
        assertTrue(all("heo_portaluser").isEmpty());
        assertTrue(all("heo_registerinvite").isEmpty());
        assertEquals(0L, stored("heo_onbrdbill", 1).getLong("preenrollstatus"));
        // Sends twice to the first bill; each send registers a new portal user and invite, and the
        // later one disables the earlier pair.
        run("close", "open heo_sendcollinvite selectedRowIds=[1]", "set massagebox true", "item toolbarap barsendinvite",
            "close", "close", "open heo_sendcollinvite selectedRowIds=[1]", "set massagebox true", "item toolbarap barsendinvite");
        assertEquals("0", all("heo_portaluser").get(0).getString("enable"));
        assertEquals("1", all("heo_portaluser").get(1).getString("enable"));
        assertEquals("0", all("heo_registerinvite").get(0).getString("enable"));
        assertEquals("1", all("heo_registerinvite").get(1).getString("enable"));
    }

    @Test
    public void inviteesAreAddedFromThePickerAndTakenOffButNotTheLastOne() {
        persons();
        // The picker adds the second bill to the form that was opened with only the first.
        run("open heo_sendcollinvite selectedRowIds=[1]", "click imageap", "select 2", "close");
        assertEquals("2", text("personnumber"));
        run("event headimage2 del");
        assertEquals("1", text("personnumber"));
        // Deleting the only remaining invitee is refused, so the count stays at one and the later
        // send reaches only the first number.
        run("event headimage1 del");
        assertEquals("1", text("personnumber"));
        run("set massagebox true", "item toolbarap barsendinvite");
        assertTrue(printed().contains("sms to [13800000001]"));
        assertFalse(printed().contains("sms to [13800000002]"));
    }

    @Test
    public void placeholdersClickedIntoTheTextAreFilledPerPerson() {
        persons();
        // Each placeholder label clicked appends its token to the end of the current text.
        run("open heo_sendcollinvite selectedRowIds=[1]", "set textareafield \"Hi \"", "click massagenamelabel",
            "click massagepasswordlabel");
        assertEquals("Hi {名称}{密码}", view().getModel().getValue("textareafield"));
        run("set massagebox true", "item toolbarap barsendinvite");
        // (?s) lets .* span lines, and the newline right after the six digits shows the name and
        // password tokens were replaced and nothing follows.
        assertTrue(printed().matches("(?s).*sms to \\[13800000001\\]: Hi Li Lei\\d{6}\n.*"));
    }

    @Test
    public void aLoginLinkOpensTheChosenTemplateOrThePortal() {
        persons();
        // Template 5 sends a link to the template login form, while template 1000 sends one to the
        // portal; both links carry the chosen template id.
        run("data heo_colltemplate {\"id\":5,\"name\":\"Graduates\"}",
            "data heo_colltemplate {\"id\":1000,\"name\":\"Standard\"}",
            "open heo_sendcollinvite selectedRowIds=[1]", "set massagebox true", "set modelbox true", "set model 5",
            "item toolbarap barsendinvite", "close", "close",
            "open heo_sendcollinvite selectedRowIds=[1]", "set massagebox true", "set modelbox true", "set model 1000",
            "item toolbarap barsendinvite");
        assertTrue(printed().contains("&formId=heo_colltemplate_login&templateId=5 "));
        assertTrue(printed().contains("&formId=heo_portal&templateId=1000 "));
    }

    @Test
    public void aChangedMobileGetsOneTextPerPersonAndStatus() {
        persons();
        run("data heo_preenrollstatus {\"id\":1040,\"preenrollstatusid\":\"1040\"}",
            "data heo_preenrollstatus {\"id\":1050,\"preenrollstatusid\":\"1050\"}",
            "open heo_sendcollinvite selectedRowIds=[1,2]", "set massagebox true", "item toolbarap barsendinvite");
        DynamicObject han = stored("heo_onbrdbill", 2);
        // Moves the second bill to status 1050 after the invite, so the two bills hold different
        // statuses when the change texts go out.
        han.set("preenrollstatus", 1050L);
        platform.store().save("heo_onbrdbill", han);
        // split yields one more piece than the number of "sms to" marks, so adding two texts
        // raises the length by two; for example 2 texts give 3 pieces and 4 give 5.
        int before = printed().split("sms to").length;
        SendMessage.sendShortMassageByStatus(new Object[]{1L, 2L});
        // Takes the output after the last echoed item command, so only the direct call's texts and
        // what follows are searched.
        String after = printed().substring(printed().lastIndexOf("> item"));
        assertEquals(before + 2, printed().split("sms to").length);
        assertTrue(after.contains("sms to [13800000001]: 变更提醒：Hi，Li Lei,欢迎加入North！你的登录凭证已发生改变"));
        assertTrue(after.contains("sms to [13800000002]: 变更提醒：Hi，Han Mei,欢迎加入North！你的登录凭证已发生改变，如需查看你的预档案"));
        // The direct call adds one footprint per bill to the two written by the invite.
        assertEquals(4, all("heo_enrollfootprintrecord").size());
    }
}
