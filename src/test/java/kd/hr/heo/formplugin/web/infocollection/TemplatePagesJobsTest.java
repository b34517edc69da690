/*
 * Exercises the run-time template pages embedded in the collection page: basic info at node 1,
 * certificates at node 2 and contact at node 3, each edited and saved in place. `open` seeds from
 * a script file and keeps the collection view in `collect`, because dialogs opened later replace
 * `view()`. `page` and `markers` read the embedded views and the page cache through that saved
 * view.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/** The template pages drawn at run time on the collection page: basic info, certificates, contact, the certificate card. */
public class TemplatePagesJobsTest extends RunnerCase {

    /**
     * Set by open and kept while dialogs are on top, so the embedded pages and the page cache are
     * always read from the collection page.
     */
    private FormView collect;

    /** Template 5: basic info (node 1), certificates (node 2), contact (node 3), each edited in place. */
    private void open(String... more) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("src/test/resources/runner/infosub-pages.txt"), StandardCharsets.UTF_8);
            // The last script line is held back so the caller's extra lines run after the seed
            // data and before that final line.
            run(lines.subList(0, lines.size() - 1).toArray(new String[0]));
            run(more);
            run(lines.get(lines.size() - 1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        collect = view();
    }

    private FormView page(String node) {
        return platform.embedded(collect, "leftcontentflex" + node);
    }

    @Test
    public void basicInfoFollowsNationalityAndWorkExperience() {
        open();
        FormView base = page("1");
        // The seeded nationality 1020 hides folk and beginservicedate. Picking 1010 fills folk
        // with 1010 and shows it, and isworkexp makes the service start mandatory.
        assertEquals(1020L, ((DynamicObject) base.getModel().getValue("nationality")).getLong("id"));
        assertEquals(false, base.state("folk").get("visible"));
        assertEquals(false, base.state("beginservicedate").get("visible"));
        run("in leftcontentflex1 pick nationality 1010", "in leftcontentflex1 set isworkexp true");
        assertEquals(1010L, ((DynamicObject) base.getModel().getValue("folk")).getLong("id"));
        assertEquals(true, base.state("folk").get("visible"));
        assertEquals(true, base.state("beginservicedate").get("mustinput"));
        // The first save is refused because Service start is empty. The second save stores
        // nationality, folk and isworkexp on record 300.
        run("in leftcontentflex1 op do_save");
        assertTrue(base.getMessages().contains("error: 请填写\"Service start\""));
        run("in leftcontentflex1 set beginservicedate 2015-07-01", "in leftcontentflex1 op do_save");
        DynamicObject stored = stored("heo_personalinfo", 300);
        assertEquals(1010L, stored.getLong("nationality"));
        assertEquals(1010L, stored.getLong("folk"));
        assertEquals(true, stored.get("isworkexp"));
    }

    @Test
    public void basicInfoComputesTheAgeAndFollowsPoliticalStatusAndParty() {
        open();
        FormView base = page("1");
        assertEquals(false, base.state("party").get("visible"));
        // Political status 1030 shows the party field. The party then makes the join date
        // mandatory, so the first save fails and the second stores party 1 and status 1030 on
        // region record 600.
        run("in leftcontentflex1 set birthday 2000-01-01", "in leftcontentflex1 pick politicalstatus 1030", "in leftcontentflex1 pick party 1");
        // The expected age is worked out from today's date the same way, so the test does not
        // depend on when it runs.
        int age = java.time.Period.between(java.time.LocalDate.of(2000, 1, 1), java.time.LocalDate.now()).getYears();
        assertEquals(age, ((Number) base.getModel().getValue("age")).intValue());
        assertEquals(true, base.state("party").get("visible"));
        run("in leftcontentflex1 op do_save");
        assertTrue(base.getMessages().contains("error: 请填写\"Joined\""));
        run("in leftcontentflex1 set joinpartydate 2020-07-01", "in leftcontentflex1 op do_save");
        assertEquals(1, stored("heo_perregion", 600).getLong("party"));
        assertEquals(1030L, stored("heo_perregion", 600).getLong("politicalstatus"));
    }

    @Test
    public void certificatePageShowsTheUploadPanelsOfTheMajorCertificateType() {
        open();
        FormView cert = page("2");
        // The major certificate is an ID card, so the front panel shows. Switching the type to
        // 1020 relabels the front panel, hides the reverse panel and shows the country code.
        assertEquals(true, cert.state("frontflex").get("visible"));
        assertEquals(false, cert.state("passportflex").get("visible"));
        run("in leftcontentflex2 set credentialstype 1020");
        assertEquals("护照", cert.state("frontlabelap").get("text"));
        assertEquals(false, cert.state("reverseflex").get("visible"));
        assertEquals(true, cert.state("countrycode").get("visible"));
        // An issue date of 2021-01-01 after the expiry of 2020-01-01 is rejected.
        run("in leftcontentflex2 set expirationdate 2020-01-01", "in leftcontentflex2 set issuedate 2021-01-01");
        assertTrue(cert.getMessages().contains("error: 签发日期不可晚于有效日期，请重新选择"));
    }

    @Test
    public void aPermanentCertificateHasNoExpiryDate() {
        open();
        // Marking the certificate permanent clears the expiry set just before and disables the
        // field. The saved record 500 keeps ispermanent.
        run("in leftcontentflex2 set expirationdate 2030-01-01", "in leftcontentflex2 set ispermanent true");
        assertEquals(null, page("2").getModel().getValue("expirationdate"));
        assertEquals(false, page("2").state("expirationdate").get("enabled"));
        run("in leftcontentflex2 op do_save");
        assertEquals(true, stored("heo_percre", 500).getBoolean("ispermanent"));
    }

    @Test
    public void idCardPictureGoesToRecognitionAndPassportPicturesToTheInternBill() throws IOException {
        open();
        // An empty temporary file is enough: the front picture goes to recognition and fails,
        // while the passport picture is stored on intern bill 1 as a URL ending in the file's
        // name.
        java.io.File picture = java.io.File.createTempFile("card", ".png");
        picture.deleteOnExit();
        run("in leftcontentflex2 upload frontimageap " + picture.getPath());
        assertTrue(page("2").getMessages().contains("error: ocr识别失败请重新上传！"));
        run("in leftcontentflex2 upload passportfirst " + picture.getPath());
        String url = stored("htd_intshpbill", 1).getString("passportfirst");
        assertTrue(url, url.startsWith("http://") && url.endsWith(picture.getName()));
    }

    @Test
    public void certificatePageOfAPersonWithoutCertificateShowsTheOtherPanel() {
        // Certificate 500 is seeded again for person 2 before the page opens, and the certificate
        // page then shows the other panel rather than the front panel.
        open("data heo_percre {\"id\":500,\"person\":2,\"ismajor\":\"1\",\"credentialstype\":{\"id\":1010}}");
        assertEquals(true, page("2").state("otherflex").get("visible"));
        assertEquals(false, page("2").state("frontflex").get("visible"));
    }

    @Test
    public void contactAddressComesFromTheAddressDialogAndClearsWithItsText() {
        open();
        FormView contact = page("3");
        // liveshow joins the region text and the street with an underscore. After the dialog, live
        // holds the region id 1002 and liveaddress the street.
        assertEquals("Beijing Haidian_Road 1", contact.getModel().getValue("liveshow"));
        run("in leftcontentflex3 click liveshow", "set address 1002", "set lgaddress \"Bund 8\"", "click btnconfirm");
        assertEquals("Shanghai Pudong_Bund 8", contact.getModel().getValue("liveshow"));
        run("in leftcontentflex3 op do_save");
        assertEquals("1002", stored("heo_contact", 400).getString("live"));
        assertEquals("Bund 8", stored("heo_contact", 400).getString("liveaddress"));
        // Clearing the shown text also clears live and liveaddress.
        run("in leftcontentflex3 set liveshow \"\"");
        assertEquals(null, contact.getModel().getValue("live"));
        assertEquals(null, contact.getModel().getValue("liveaddress"));
        // An empty phone blocks the save, so the stored phone keeps its seeded value.
        run("in leftcontentflex3 set phone \"\"", "in leftcontentflex3 op do_save");
        assertTrue(contact.getMessages().contains("error: 请填写\"Phone\""));
        assertEquals("13800000001", stored("heo_contact", 400).getString("phone"));
    }

    @Test
    public void certificateCardShowsTheMajorCertificateAndOpensItsEditPage() {
        // Anchor page 15 makes node 2 a certificate card (collect_precreviewplugin) with edit page
        // personcertedit and pkId 500.
        open("data heo_anchorrelatepage {\"id\":15,\"number\":\"cert\",\"name\":\"Certificates\",\"pagenumber\":\"heo_colltemplate_collect\",\"enable\":\"1\",\"ismustinput\":\"true\",\"pageseq\":2,\"viewpage\":\"collect_precreviewplugin\",\"editpage\":\"personcertedit\",\"basepage\":\"heo_percre\"}");
        FormView card = page("2");
        assertEquals("collect_precreviewplugin", card.getMeta().id);
        assertTrue(String.valueOf(card.state("flexcontext").get("items")).contains("text=ID card"));
        assertEquals((Object) 500L, card.getFormShowParameter().getCustomParam("pkId"));
        run("in leftcontentflex2 click editimage");
        assertEquals("personcertedit", view().getMeta().id);
        assertEquals(true, view().state("frontflex").get("visible"));
        // Opening the editor sets the inputimage2 marker to true. Saving turns it false, and
        // closing afterwards leaves it false.
        assertTrue(markers().contains("\"inputimage2\":true"));
        run("op btnsave");
        assertEquals(OperationStatus.VIEW, view().getStatus());
        assertTrue(collect.getMessages().contains("success: 保存成功"));
        assertTrue(markers().contains("\"inputimage2\":false"));
        run("op close");
        assertTrue(markers().contains("\"inputimage2\":false"));
    }

    private String markers() {
        return platform.pageCache(collect.getPageId()).get("isHaddenInput");
    }
}
