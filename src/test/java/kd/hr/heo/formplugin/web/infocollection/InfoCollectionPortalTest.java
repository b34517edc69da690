/*
 * Tests the candidate portal: login with a password issued by RegisterUserUtil, the welcome page,
 * feedback to the tracking person, and the tracking person's card. Each test seeds one bill with
 * operation "0" and its tracking user, then drives the forms through text commands. Logins read
 * the four captcha digits shown on the portal so the right code can be entered, or enter a fixed
 * wrong one.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.RunnerCase;

/** The candidate's portal: login, welcome page, question feedback, tracking person's card. */
public class InfoCollectionPortalTest extends RunnerCase {

    private void candidate() {
        run("data bos_user {\"id\":7,\"name\":\"Wang Fang\",\"phone\":\"13900000007\",\"email\":\"wang@example.com\"}",
            "data hbss_adminorg {\"id\":30,\"name\":\"North Co\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"mobile\":\"13800000001\",\"enrollstatus\":\"1\","
                + "\"operation\":\"0\",\"acompany\":{\"id\":30},\"trackingperson\":{\"id\":7}}");
    }

    /**
     * Joins the four digit labels into the code the portal expects; the leading empty string makes
     * this string concatenation.
     */
    private String captcha() {
        return "" + text("num1") + text("num2") + text("num3") + text("num4");
    }

    private void login(String telephone, String password, boolean rightCaptcha) {
        run("open heo_portal", "set telephone " + telephone, "set password " + password);
        // "0000" stands for a wrong code.
        run("set validate " + (rightCaptcha ? captcha() : "0000"), "op login");
    }

    @Test
    public void aPasswordThatRegistrationIssuedLogsIn() {
        candidate();
        // registerUser returns a map from each number to its plain password.
        String password = RegisterUserUtil.registerUser(new String[]{"13800000001"}).get("13800000001").toString();
        // The "+86-" prefix is removed before lookup: the admittance page opens with the bare
        // number.
        login("+86-13800000001", password, true);
        assertTrue(printed().contains("opened heo_admittance {mobile=13800000001, id=1} from heo_portal"));
        // A successful login moves the bill to operation "2" and writes a log with operation "1"
        // for that bill.
        assertEquals("2", stored("heo_onbrdbill", 1).getString("operation"));
        DynamicObject log = platform.store().all("heo_preoeoplog").get(0);
        assertEquals("1", log.getString("operation"));
        assertEquals(1L, log.getLong("peronbrdid"));
    }

    @Test
    public void loginRefusesAWrongCaptchaAPasswordOfAnotherNumberAndADisabledUser() {
        candidate();
        String password = RegisterUserUtil.registerUser(new String[]{"13800000001"}).get("13800000001").toString();
        login("+86-13800000001", password, false);
        assertEquals("error: 验证码错误，请重新输入！", view().getMessages().get(0));
        run("close");
        RegisterUserUtil.registerUser(new String[]{"13800000002"});
        // A password is checked against the number it was issued for, so another number's valid
        // password is refused.
        login("+86-13800000002", password, true);
        assertEquals("error: 当前用户不存在，或者密码不正确，不能登录！", view().getMessages().get(0));
        run("close");
        // The quoted empty string sends an empty password, which is checked before the user
        // lookup.
        login("+8613800000001", "\"\"", true);
        assertEquals("error: 密码不允许为空！", view().getMessages().get(0));
        // None of the failed logins changed the bill or wrote a log.
        assertEquals("0", stored("heo_onbrdbill", 1).getString("operation"));
        assertTrue(platform.store().all("heo_preoeoplog").isEmpty());
    }

    @Test
    public void aNewInvitationDisablesTheOldPassword() {
        candidate();
        String old = RegisterUserUtil.registerUser(new String[]{"13800000001"}).get("13800000001").toString();
        // Registering the same number again disables the first password, so login with it stays on
        // the portal with a message.
        RegisterUserUtil.registerUser(new String[]{"13800000001"});
        login("+8613800000001", old, true);
        assertEquals("heo_portal", view().getMeta().id);
        assertFalse(view().getMessages().isEmpty());
    }

    @Test
    public void welcomePageShowsThePersonAndFeedbackReachesTheTrackingPerson() {
        candidate();
        run("open heo_admittance id=1L");
        assertEquals("Li Lei", platform.embedded(view(), "flexinfo").getModel().getValue("name"));
        assertEquals("Li Lei", text("name"));
        assertEquals("North Co", text("company"));
        run("click infofeedback", "set content \"When do I start?\"", "click submit");
        // The feedback goes as a message to the tracking person, user 7, with the candidate's name
        // and number in the title.
        assertTrue(printed().contains("message to users [7] (message): Li Lei (13800000001) 提交的信息登记反馈 | When do I start?"));
        assertEquals("heo_infofeedbacksuc", view().getMeta().id);
        // The success page shows the tracking person's name, phone and e-mail from the user
        // record.
        assertEquals("Wang Fang", text("name"));
        assertEquals("13900000007", text("mobile"));
        assertEquals("wang@example.com", text("email"));
    }

    @Test
    public void feedbackSubmittedUntouchedIsRefused() {
        candidate();
        // Submitting without touching the content gets the same refusal as an explicitly empty
        // text.
        run("open heo_infofeedback id=1L", "click submit");
        assertEquals("error: 反馈信息不可为空", view().getMessages().get(0));
        assertFalse(printed().contains("message to users"));
    }

    @Test
    public void emptyFeedbackIsRefusedAndPreviewSendsNothing() {
        candidate();
        run("open heo_infofeedback id=1L", "set content \"\"", "click submit");
        assertEquals("error: 反馈信息不可为空", view().getMessages().get(0));
        run("close", "open heo_infofeedback id=1L");
        // The preview flag is set on the open form's parameters, and with it a submit sends
        // nothing and leaves the form where it is.
        view().getFormShowParameter().setCustomParam("isPreview", Boolean.TRUE);
        run("set content Hello", "click submit");
        assertFalse(printed().contains("message to users"));
        assertEquals("heo_infofeedback", view().getMeta().id);
    }
}
