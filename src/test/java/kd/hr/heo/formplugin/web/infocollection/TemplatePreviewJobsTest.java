/*
 * Covers the template's promise page and login page, each opened in live mode and in preview mode.
 * `person` seeds a bill in state "2" with a tracking user and a template with its own promise
 * text. `account` seeds a bill in state "1" with a portal user whose number is the bill's mobile.
 * Live submit and login change the bill's operation and write log rows. Preview mode leaves the
 * store unchanged.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.RunnerCase;

/** The preview pages of a registration template: promise letter, login page, the four-tab preview. */
public class TemplatePreviewJobsTest extends RunnerCase {

    /**
     * User 77 is the tracking person whose phone receives the submit SMS. Status 1050 is the
     * pre-enrolment status the submit writes to the bill.
     */
    private void person() {
        run("data bos_user {\"id\":77,\"name\":\"Tracker Wu\",\"phone\":\"13900000077\"}",
            "data heo_preenrollstatus {\"id\":1050,\"preenrollstatusid\":\"1050\"}",
            "data heo_colltemplate {\"id\":5,\"number\":\"T01\",\"name\":\"Standard\",\"status\":\"A\",\"promise\":\"I promise all is true.\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"mobile\":\"13800000001\",\"operation\":\"2\",\"trackingperson\":{\"id\":77}}",
            "user 7");
    }

    @Test
    public void promiseSubmitMarksTheOnboardingSubmittedAndTellsTheTrackingPerson() {
        person();
        run("open heo_colltemplate_promise id=1L templateId=5L");
        assertEquals("I promise all is true.", text("lblpromise"));
        // The submit button starts disabled. The test still issues its click and checks the
        // effects.
        assertEquals(false, view().state("submit").get("enabled"));
        // A live submit moves the bill from "2" to "3", sets the status and submit date, and logs
        // operation "3". It also records one footprint, closes the page returning success and
        // texts the tracking person.
        run("click submit");
        DynamicObject bill = stored("heo_onbrdbill", 1);
        assertEquals("3", bill.getString("operation"));
        assertEquals(1050L, bill.getLong("preenrollstatus"));
        assertTrue(bill.get("submitdate") != null);
        assertEquals("3", platform.store().all("heo_preoeoplog").get(0).getString("operation"));
        assertEquals(1, platform.store().all("heo_enrollfootprintrecord").size());
        assertTrue(printed().contains("closed heo_colltemplate_promise returning success"));
        assertTrue(printed().contains("sms to [13900000077]: 预入职人员 Li Lei（13800000001）已提交入职登记信息"));
    }

    @Test
    public void promiseInPreviewChangesNothingAndWithoutTemplateShowsTheDefaultText() {
        person();
        // No templateId is passed, so the default promise text shows. In preview mode the click
        // leaves the bill at "2" and writes no log.
        run("open heo_colltemplate_promise id=1L isPreview=json:true", "click submit");
        assertTrue(text("lblpromise").toString().startsWith("本人承诺所填写的个人信息"));
        assertEquals("2", stored("heo_onbrdbill", 1).getString("operation"));
        assertTrue(platform.store().all("heo_preoeoplog").isEmpty());
    }

    /** The account of 13800000001, password 123456 hashed as the registration stores it. */
    private void account() {
        // The portal user's number equals the bill's mobile, which is how the login below finds
        // the bill.
        run("data heo_colltemplate {\"id\":5,\"name\":\"Standard\",\"picturefield\":\"images/bg.png\",\"logo\":\"images/logo.png\",\"companyname\":\"Acme Onboarding\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"mobile\":\"13800000001\",\"operation\":\"1\"}",
            "data heo_portaluser {\"id\":900,\"number\":\"13800000001\",\"enable\":\"1\",\"password\":\"96a8f92e2f23d735dd6b28e61446f6c2d018a881a1d14be1d1faeea9fdc236e7\"}");
    }

    @Test
    public void loginWithTheCaptchaAndTheRegisteredPasswordOpensTheWelcomePage() {
        account();
        run("open heo_colltemplate_login templateId=5L");
        assertEquals("Acme Onboarding", text("lblloginname"));
        assertEquals("http://localhost:8080/ierp/image/images/logo.png", view().state("imageap").get("url"));
        // The +86 prefix is given with the phone, and the captcha is typed as the concatenation of
        // the four captcha labels. A successful login opens heo_admittance for bill 1, moves it
        // from "1" to "2" and logs operation "1".
        run("set telephone +8613800000001", "set password 123456", "set validate text:num1+num2+num3+num4", "op login");
        assertEquals("heo_admittance", view().getMeta().id);
        assertEquals((Object) 1L, view().getFormShowParameter().getCustomParam("id"));
        assertEquals("2", stored("heo_onbrdbill", 1).getString("operation"));
        assertEquals("1", platform.store().all("heo_preoeoplog").get(0).getString("operation"));
    }

    @Test
    public void loginRefusesAWrongCaptchaOrPasswordAndRenewsTheCaptcha() {
        account();
        // The wrong captcha fails first. The captcha is then entered correctly but the password is
        // wrong, so the page stays on login with both errors and the bill remains "1".
        run("open heo_colltemplate_login templateId=5L", "set telephone +8613800000001", "set password 123456",
            "set validate WRONG", "op login", "set validate text:num1+num2+num3+num4", "set password 654321", "op login");
        assertEquals("error: 验证码错误，请重新输入！", view().getMessages().get(0));
        assertEquals("error: 当前用户不存在，或者密码不正确，不能登录！", view().getMessages().get(1));
        assertEquals("heo_colltemplate_login", view().getMeta().id);
        assertEquals("1", stored("heo_onbrdbill", 1).getString("operation"));
    }

    @Test
    public void loginInPreviewLogsNobodyIn() {
        account();
        // In preview mode even correct credentials keep the login page open and write no log.
        run("open heo_colltemplate_login templateId=5L isPreview=json:true", "set telephone +8613800000001",
            "set password 123456", "set validate text:num1+num2+num3+num4", "op login");
        assertEquals("heo_colltemplate_login", view().getMeta().id);
        assertTrue(platform.store().all("heo_preoeoplog").isEmpty());
    }
}
