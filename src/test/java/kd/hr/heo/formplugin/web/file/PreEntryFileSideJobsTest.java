/*
 * Covers the jobs around the file page. After an audit, the result page's follow-up buttons open
 * the next page, and which page opens depends on the stored bill and its assignments. A list
 * selection drives the batch audit. Nested editors in the contact panel write one contact record.
 * The mobile change page disables the old portal account and sends an SMS, the log page records
 * the opener's enrolment, and the attachment panel uploads and removes files. Every test starts
 * from the base data of FileCase.
 */
package kd.hr.heo.formplugin.web.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

/**
 * The jobs around the file page: the audit result's follow-ups (AuditFileShowPage), the batch
 * audit, the contact editors, the mobile change, the log page and the attachments.
 */
public class PreEntryFileSideJobsTest extends FileCase {

    /**
     * Storing education record 51 with person 1 makes LI's audit fail.
     */
    private static final String INVALID = "data heo_educationexp {\"id\":51,\"person\":1}";

    @Test
    public void passedAuditOpensTheOnboardingBill() {
        openFile();
        // The result page numbers its follow-ups: after a pass, nextoperation1 opens the
        // onboarding bill for the person and nextoperation0 sends collaboration.
        run("item toolbarap bar_audit", "click nextoperation1");
        assertEquals("heo_enrollhandlebill", view().getMeta().id);
        assertEquals(String.valueOf(LI), view().getFormShowParameter().getCustomParam("person").toString());
    }

    @Test
    public void passedAuditSendsCollaborationOrConfirmsASecondSend() {
        openFile();
        run("item toolbarap bar_audit", "click nextoperation0");
        assertEquals("heo_sendcollab", view().getMeta().id);
        assertEquals("[" + LI + "]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
        // Once an assignment with status 1 exists for the bill, the same follow-up opens a
        // confirmation page instead of sending again.
        run("close", "data heo_sendcollabasgn {\"id\":9,\"onbrd\":{\"id\":5000000001},\"assignmentstatus\":\"1\"}",
            "item toolbarap bar_audit", "click nextoperation0");
        assertEquals("heo_sendcollabaffirm", view().getMeta().id);
    }

    @Test
    public void failedAuditReinvitesAPersonStillInvited() {
        base();
        // With preenrollstatus 1030 the failed audit's follow-up opens the invitation straight
        // away. With the base status it asks first, as the next test shows.
        run(INVALID, "data heo_onbrdbill {\"id\":5000000001,\"name\":\"Li\",\"mobile\":\"13800138000\",\"enrollstatus\":\"1\","
            + "\"preenrollstatus\":{\"id\":1030},\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "open heo_preoebpfile enrollid=" + LI, "item toolbarap bar_audit", "click nextoperation0");
        assertEquals("heo_sendcollinvite", view().getMeta().id);
        assertEquals("[" + LI + "]", view().getFormShowParameter().getCustomParam("selectedRowIds"));
    }

    @Test
    public void failedAuditAsksBeforeReinvitingARegisteredPerson() {
        base();
        run(INVALID, "open heo_preoebpfile enrollid=" + LI, "item toolbarap bar_audit", "click nextoperation0");
        assertEquals("heo_preoebpfile", view().getMeta().id);
        // The question stays on the file page; FileReinviteJobsTest answers it Yes and gets the
        // invitation with repeatingIds.
        assertTrue(view().getMessages().get(view().getMessages().size() - 1).endsWith("已对该人员发送过登记邀约，是否重新发送?"));
    }

    @Test
    public void batchAuditPassesTheCompleteFileAndReinvitesTheOthers() {
        base();
        // Three bills are selected from the list and audited together. Only LI passes, so there is
        // one contract bill and one success. 5000000002 is sent back for resubmission with its
        // status left at 1050.
        run("data heo_onbrdbill {\"id\":5000000002,\"name\":\"Han\",\"mobile\":\"13900139000\",\"enrollstatus\":\"1\","
            + "\"preenrollstatus\":{\"id\":1050},\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "data heo_onbrdbill {\"id\":5000000003,\"name\":\"Zhao\",\"enrollstatus\":\"2\",\"preenrollstatus\":{\"id\":1060}}",
            "list heo_onbrdbill", "select 5000000001 5000000002 5000000003", "item toolbarap auditfile", "click confirm");
        assertEquals(1060L, stored("heo_onbrdbill", LI).getLong("preenrollstatus"));
        assertEquals("Approved", stored("heo_onbrdbill", LI).getString("operatestate"));
        assertEquals("ToBReSubmitted", stored("heo_onbrdbill", 5000000002L).getString("operatestate"));
        assertEquals(1050L, stored("heo_onbrdbill", 5000000002L).getLong("preenrollstatus"));
        assertEquals(1, all("hr_contractbill").size());
        assertEquals("heo_result", view().getMeta().id);
        assertEquals("1", view().getFormShowParameter().getCustomParam("successperson").toString());
        // failoperation0 on the batch result reinvites the failed people.
        run("click failoperation0");
        assertEquals("heo_sendcollinvite", view().getMeta().id);
    }

    @Test
    public void socialAccountsAreSavedFromTheContactSection() {
        openFile();
        // A nested editor is addressed by chaining in-panel prefixes. Saving stores the qq value,
        // leaves the blog as an empty string, hides the blog row and logs the change.
        run("in contactpanelap click socialmodifylab", "in contactpanelap in socialupdatepanelap set qq 123456",
            "in contactpanelap click socialsavelab");
        assertEquals("123456", stored("heo_contact", 61).getString("qq"));
        assertEquals("", stored("heo_contact", 61).getString("blog"));
        FormView contact = panel("contactpanelap");
        assertEquals("123456", contact.state("labelqq").get("text"));
        assertEquals(Boolean.FALSE, contact.state("blogpanelap").get("visible"));
        assertEquals("heo_contactsol_update", all("heo_preoeoplog").get(0).getString("description"));
    }

    @Test
    public void emergencyEditorClosesBackToTheEmergencyPanel() {
        openFile();
        // Closing the emergency editor swaps visibility back to the display panel; the editor
        // keeps the values it loaded.
        run("in contactpanelap click urgencemodifylab", "in contactpanelap in urgupdatepanelap click btnclose");
        FormView contact = panel("contactpanelap");
        assertEquals("Wang", platform.embedded(contact, "urgupdatepanelap").getModel().getValue("e1name"));
        assertEquals(Boolean.TRUE, contact.state("urgencepanelap").get("visible"));
        assertEquals(Boolean.FALSE, contact.state("urgupdatepanelap").get("visible"));
    }

    @Test
    public void contactMessageAndEmergencyContactsAreSavedIntoThePersonsRecord() {
        openFile();
        // The message and emergency saves both update contact record 61, leave other fields such
        // as wechat as they were, and add no second record.
        run("in contactpanelap click msgmodifylab", "in contactpanelap in msgupdatepanelap set phone 13900139000",
            "in contactpanelap click msgsavelab", "in contactpanelap click urgencemodifylab",
            "in contactpanelap in urgupdatepanelap set e1name Zhao", "in contactpanelap click urgencesavelab");
        assertEquals("13900139000", stored("heo_contact", 61).getString("phone"));
        assertEquals("Zhao", stored("heo_contact", 61).getString("e1name"));
        assertEquals("li_wx", stored("heo_contact", 61).getString("wechat"));
        assertEquals(1, all("heo_contact").size());
    }

    @Test
    public void contactAddressIsPickedAndClearedTogetherWithItsRegion() {
        openFile();
        run("data bd_admindivision {\"id\":310100,\"name\":\"Shanghai\",\"fullname\":\"China_Shanghai\"}",
            "in contactpanelap click msgmodifylab", "in contactpanelap in msgupdatepanelap click homeshow",
            "set address 310100", "set lgaddress \"No. 1 Road\"", "click btnconfirm");
        FormView edit = platform.embedded(panel("contactpanelap"), "msgupdatepanelap");
        assertEquals("China_Shanghai_No. 1 Road", edit.getModel().getValue("homeshow"));
        assertEquals("310100", edit.getModel().getValue("home"));
        run("in contactpanelap in msgupdatepanelap set homeshow \"\"");
        assertEquals("", edit.getModel().getValue("home"));
        assertEquals("", edit.getModel().getValue("homeaddress").toString());
    }

    @Test
    public void mobileChangeDisablesTheOldPortalAccountAndResendsTheSms() {
        base();
        run("data heo_portaluser {\"id\":81,\"number\":\"13800138000\",\"enable\":\"1\"}",
            "data heo_registerinvite {\"id\":91,\"preonbrd\":5000000001,\"enable\":\"1\",\"finishdate\":\"today+5\"}",
            "open filechangemobileplugin pk=5000000001 person=5000000001L", "set mobile 123");
        // An invalid mobile is refused as soon as it is set, and the message goes to the home
        // page.
        assertEquals("error: 手机号码格式有误，请重新填写", platform.home().getMessages().get(0));
        run("set mobile 13811112222", "op donothing");
        // The valid number is saved when the page's donothing op runs. The portal account whose
        // number matches the old mobile is disabled, and the SMS goes to the new number.
        assertEquals("13811112222", stored("heo_onbrdbill", LI).getString("mobile"));
        assertEquals("0", stored("heo_portaluser", 81).getString("enable"));
        assertTrue(printed().contains("sms to [13811112222]: 变更提醒：Hi，Li,欢迎加入Acme！"));
    }

    @Test
    public void unchangedMobileKeepsThePortalAccount() {
        base();
        run("data heo_portaluser {\"id\":81,\"number\":\"13800138000\",\"enable\":\"1\"}",
            "open filechangemobileplugin pk=5000000001 person=5000000001L", "op donothing");
        // With the mobile left unchanged, the portal account stays enabled and no SMS is sent.
        assertEquals("1", stored("heo_portaluser", 81).getString("enable"));
        assertFalse(printed().contains("sms to"));
    }

    @Test
    public void logPageLogsItsSaveForTheOpenersEnrolment() {
        openFile();
        run("open preoeologedit", "op save");
        // The log page takes peronbrdid from the file page that opened it.
        assertEquals(LI, all("heo_preoeoplog").get(0).getLong("peronbrdid"));
        assertEquals(7L, all("heo_preoeoplog").get(0).getLong("userid"));
    }

    @Test
    public void attachmentsAreUploadedAndRemoved() throws Exception {
        Path cv = Files.createTempFile("cv", ".pdf");
        openFile();
        // The runner uploads the temporary file into the attachment panel, and the stored
        // attachment is bound to the heo_infocollection form.
        run("in attachmentpanel upload attachmentpanel " + cv);
        assertEquals(1, all("bos_attachment").size());
        assertEquals("heo_infocollection", all("bos_attachment").get(0).getString("formid"));
        // Removal finds the attachment by its uid, as read back from the store.
        run("in attachmentpanel remove attachmentpanel " + all("bos_attachment").get(0).getString("uid"));
        assertTrue(all("bos_attachment").isEmpty());
    }
}
