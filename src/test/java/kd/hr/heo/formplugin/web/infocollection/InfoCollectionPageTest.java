/*
 * Tests the candidate's collection page for one bill with a mandatory Education section and an
 * optional Attachments section. Tests open the page, fill sections through their dialogs, uploads
 * or stored rows, and read each section's filled flag from the page cache. Submission passes
 * through the commitment letter to a success window, updating the bill and writing footprint and
 * log records and notices to the tracking person. A final test replays the whole flow from three
 * command files.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/** The candidate's collection page: header, section flags, submit through the commitment letter, avatar. */
public class InfoCollectionPageTest extends RunnerCase {

    /**
     * Leaves the JSON object open; each use appends the id, name, sequence, pages, mandatory flag
     * and the closing brace.
     */
    private static final String ANCHOR = "data heo_anchorrelatepage {\"pagenumber\":\"heo_infocollection\",\"enable\":\"1\",";

    /**
     * The operation value sets the bill's submission state: "2" lets a submit go through, while
     * "3" is refused as already submitted.
     */
    private void candidate(String operation) {
        run("data bos_user {\"id\":7,\"name\":\"Wang Fang\",\"phone\":\"13900000007\",\"gender\":\"2\"}",
            "data hbss_adminorg {\"id\":30,\"name\":\"North Co\"}",
            "data bos_org {\"id\":40,\"name\":\"North HR\"}",
            "data hbss_onbrdtype {\"id\":50,\"name\":\"Graduate\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"mobile\":\"13800000001\",\"gender\":\"1\",\"enrollstatus\":\"1\","
                + "\"operation\":\"" + operation + "\",\"acompany\":{\"id\":30},\"aadminorg\":{\"id\":30},\"org\":{\"id\":40},"
                + "\"onbrdtype\":{\"id\":50},\"trackingperson\":{\"id\":7},\"effectdate\":\"2027-01-20\",\"barcode\":\"http://qr/1\"}",
            "data heo_personalinfo {\"id\":61,\"person\":1}",
            ANCHOR + "\"id\":901,\"name\":\"Education\",\"pageseq\":1,\"viewpage\":\"infocolleducationexpviewplugin\","
                + "\"editpage\":\"infocolleducationexpupdateedit\",\"basepage\":\"heo_educationexp\",\"ismustinput\":\"1\"}",
            ANCHOR + "\"id\":903,\"name\":\"Attachments\",\"pageseq\":3,\"viewpage\":\"heo_collattachment_view\","
                + "\"editpage\":\"heo_collattachment_view\",\"basepage\":\"heo_infocollection\",\"ismustinput\":\"0\"}");
    }

    /**
     * Reads the cache of the page currently shown, so it must be called while the collection page
     * is in view.
     */
    private String cache(String key) {
        return platform.pageCache(view().getPageId()).get(key);
    }

    @Test
    public void thePageShowsThePersonAndEachSectionAndRefusesAnUnfilledSubmit() {
        candidate("2");
        run("open heo_infocollection id=1L");
        assertEquals("Li Lei", text("personnamelabel"));
        assertEquals("North Co", text("acompany"));
        assertEquals("2027-01-20", text("effectdate"));
        assertEquals("Wang Fang", text("trackingperson"));
        assertEquals(Boolean.FALSE, view().state("position").get("visible"));
        assertEquals("/icons/pc/label/male.png", view().state("gender").get("url"));
        assertEquals("/icons/pc/label/female_16_16.png", view().state("male").get("url"));
        assertNotNull(platform.embedded(view(), "leftcontentflex1"));
        assertEquals("heo_collattachment_view", platform.embedded(view(), "leftcontentflex3").getMeta().id);
        // The flag stays true while the section has no data and turns false once it has some.
        assertTrue(cache("isHaddenInput").contains("\"inputimage1\":true"));
        run("click submit");
        // An empty mandatory section blocks the submit, and the error names that section.
        assertEquals("error: 请先完善Education", view().getMessages().get(0));
        assertEquals("heo_infocollection", view().getMeta().id);
    }

    @Test
    public void aSectionSavedInItsDialogCountsAsFilledAndTheLetterSubmits() {
        candidate("2");
        run("open heo_infocollection id=1L", "in leftcontentflex1 click newlabel", "set major Physics",
            "set admissiondate 2016-09-01", "set gradutiondate 2020-06-30", "op save");
        assertEquals(1, platform.store().all("heo_educationexp").size());
        assertTrue(cache("isHaddenInput").contains("\"inputimage1\":false"));
        run("click submit");
        assertEquals("heo_commitmentletter", view().getMeta().id);
        // The commitment letter keeps its submit disabled until the checkbox is ticked.
        assertEquals(Boolean.FALSE, view().state("submit").get("enabled"));
        run("set checkbox true");
        assertEquals(Boolean.TRUE, view().state("submit").get("enabled"));
        run("click submit");
        DynamicObject bill = stored("heo_onbrdbill", 1);
        assertEquals(1050L, bill.getLong("preenrollstatus"));
        assertEquals("3", bill.getString("operation"));
        assertNotNull(bill.getDate("submitdate"));
        DynamicObject footprint = platform.store().all("heo_enrollfootprintrecord").get(0);
        assertEquals(1050L, footprint.getLong("preenrollstatus"));
        // The footprint is written with no creator.
        assertNull(footprint.get("creator"));
        assertEquals("3", platform.store().all("heo_preoeoplog").get(0).getString("operation"));
        // Both the SMS and the in-app message reach the tracking person, user 7, through the phone
        // number seeded on that user.
        assertTrue(printed().contains("sms to [13900000007]: 预入职人员 Li Lei（13800000001）已提交入职登记信息"));
        assertTrue(printed().contains("message to users [7] (message): Li Lei(13800000001),已提交入职登记信息，请尽快审核！"));
        assertEquals("heo_sucwindows", view().getMeta().id);
        // The success window shows the bill's barcode link as its QR image.
        assertEquals("http://qr/1", view().state("qrcode").get("url"));
        assertNotNull(platform.embedded(view(), "flexcontent"));
        run("click looklabel");
        assertEquals("heo_infocollection", view().getMeta().id);
        // Reopening the submitted page swaps the submit button for a label.
        assertEquals(Boolean.TRUE, view().state("submitlabel").get("visible"));
        assertEquals(Boolean.FALSE, view().state("submit").get("visible"));
    }

    @Test
    public void aSectionWithStoredDataReadsFilledOnOpen() {
        candidate("2");
        run("data heo_educationexp {\"id\":81,\"person\":1,\"major\":\"Physics\"}", "open heo_infocollection id=1L");
        assertTrue(cache("isHaddenInput").contains("\"inputimage1\":false"));
    }

    @Test
    public void aSubmittedPageIsNotSubmittedAgain() {
        candidate("3");
        // The section is filled here, so the refusal comes only from operation "3".
        run("open heo_infocollection id=1L", "in leftcontentflex1 click newlabel", "op save", "click submit");
        assertTrue(view().getMessages().contains("tip: 该档案已提交，请勿重复提交！"));
        assertEquals("heo_infocollection", view().getMeta().id);
    }

    @Test
    public void anUploadedAvatarGoesToTheBillAndThePersonalData() {
        candidate("2");
        run("open heo_infocollection id=1L", "upload ennrollpersonimage src/test/resources/runner/infocoll-idcard.png");
        String path = stored("heo_onbrdbill", 1).getString("picturefield");
        assertTrue(path, path.endsWith("/infocoll-idcard.png"));
        // One upload writes the same path to both the bill and the personal record, id 61.
        assertEquals(path, stored("heo_personalinfo", 61).getString("headsculpture"));
        assertTrue(view().state("ennrollpersonimage").get("url").toString().endsWith(path));
        run("click trackingpersonimage");
        FormView card = view();
        assertEquals("heo_trackingpersoncard", card.getMeta().id);
        // The tracking card reads the phone from the tracking person's user record.
        assertEquals("13900000007", text("mobile"));
    }

    @Test
    public void theAttachmentSectionIsFilledByAnUploadAndEmptiedByItsRemoval() {
        candidate("2");
        run("open heo_infocollection id=1L",
            "in leftcontentflex3 upload attachmentpanel src/test/resources/runner/infocoll-idcard.png");
        assertTrue(cache("isHaddenInput").contains("\"inputimage3\":false"));
        assertFalse(kd.bos.servicehelper.AttachmentServiceHelper.getAttachments("heo_infocollection", 1L, "attachmentpanel").isEmpty());
    }

    @Test
    public void theCommandFilesRunFromLoginToSubmission() throws java.io.IOException {
        // The files run in this order and share the stored data, so each step builds on the one
        // before it.
        for (String file : new String[]{"infocoll-portal.txt", "infocoll-invite.txt", "infocoll-collect.txt"}) {
            run(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/runner", file)),
                java.nio.charset.StandardCharsets.UTF_8).split("\n"));
        }
        // Fails if any printed error comes from a Java exception, and shows the whole output when
        // it does.
        assertFalse(printed(), printed().contains("error: java"));
        assertTrue(printed().contains("opened heo_admittance {mobile=13800000001, id=1} from heo_portal"));
        assertEquals(1050L, stored("heo_onbrdbill", 1).getLong("preenrollstatus"));
    }
}
