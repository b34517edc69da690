/*
 * Tests the certificate card on the collection page for template 5 and the popup that edits it.
 * Each test seeds data from a command file plus optional extra records, opens the page for person
 * 1, then works the card through text commands. One test saves a certificate in the popup and
 * submits the page; the other seeds a passport record and reads the card's text.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/** The certificate card of the collection page (heo_colltemplate_collect) and its edit popup. */
public class CollectSlipsJobsTest extends RunnerCase {

    /**
     * Keeps the collection page itself, because view() moves to the popup and later pages while
     * assertions must still read this page's messages and embedded card.
     */
    private FormView collect;

    /** Template 5: the mandatory certificate card (node 2); more data is stored before the page opens. */
    private void open(String... more) {
        try {
            // Each line of the resource file is run as one command; this must come before the
            // extra records and the open, since the page reads the data only when it opens.
            run(Files.readAllLines(Paths.get("src/test/resources/runner/slips-cert.txt"), StandardCharsets.UTF_8).toArray(new String[0]));
        } catch (IOException e) {
            // Wraps the checked exception so the helper and the tests need not declare it.
            throw new IllegalStateException(e);
        }
        run(more);
        run("open heo_colltemplate_collect id=1L templateId=5L");
        collect = view();
    }

    @Test
    public void aCertificateSavedInThePopupIsStoredAndItsPageSubmits() {
        open();
        // The popup is opened from inside the embedded card, saved with credential type 1010, and
        // closed twice, so control returns to the collection page.
        run("in leftcontentflex2 click editimage", "set credentialstype 1010", "op btnsave", "op close", "close");
        // The first stored certificate is tied to person 1 because the page was opened with id 1.
        DynamicObject stored = platform.store().all("heo_percre").get(0);
        assertEquals(1L, stored.getLong("person"));
        assertEquals(1010L, stored.getLong("credentialstype"));
        // The save message is read from the collection page, not from the popup.
        assertTrue(collect.getMessages().contains("success: 保存成功"));
        run("click submit");
        assertEquals("heo_colltemplate_promise", view().getMeta().id);
    }

    @Test
    public void aPassportCardShowsItsCountryCode() {
        open("data heo_percre {\"id\":500,\"person\":1,\"ismajor\":\"1\",\"credentialstype\":{\"id\":1020},\"code\":\"E123\",\"countrycode\":{\"id\":1020}}");
        // String.valueOf turns a missing state into the text "null" rather than throwing, and the
        // card text doubles as the failure message.
        String card = String.valueOf(platform.embedded(collect, "leftcontentflex2").state("flexcontext"));
        assertTrue(card, card.contains("text=国家码:") && card.contains("text=France"));
    }
}
