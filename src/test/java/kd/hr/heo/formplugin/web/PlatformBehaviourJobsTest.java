/*
 * Each test replays one command file from src/test/resources/runner through commands, then reads
 * the result from the store, from the views embedded in the current page, or from the runner's
 * printed lines. The checks cover pages that must redraw after save, delete and upload, and the
 * state a section falls back to once its last row is gone. They also cover list operations that
 * act only on fit rows, the reordering of template fields, and the filter each HR list applies.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/** Jobs that rest on platform behaviours: refresh, page updates, container items, list pages, moved rows, the HR list filter. */
public class PlatformBehaviourJobsTest extends RunnerCase {

    /** Runs a command file of src/test/resources/runner as the runner does. */
    private void commands(String file) throws IOException {
        // The file name is given whole, with its extension, unlike the business- prefixed names of
        // the other runner tests.
        run(Files.readAllLines(Paths.get("src/test/resources/runner", file), StandardCharsets.UTF_8).toArray(new String[0]));
    }

    /**
     * The enrollment status text of a stored onboarding bill; the tests compare it with "1" and
     * "-1".
     */
    private String bill(long id) {
        return stored("heo_onbrdbill", id).getString("enrollstatus");
    }

    @Test
    public void sectionCardsAndTheAttachmentPanelAreRedrawnAfterSaveDeleteAndUpload() throws IOException {
        commands("platform-sections.txt");
        // The card container's state is read as text: it must contain the saved card and no longer
        // contain the deleted card72.
        String cards = String.valueOf(platform.embedded(view(), "leftcontentflex1").state("flexcontext"));
        assertTrue(cards, cards.contains("text=Rocket"));
        assertFalse(cards.contains("card72"));
        FormView attachments = platform.embedded(view(), "leftcontentflex2");
        assertTrue(String.valueOf(attachments.state("attachmentpanel").get("attachments")).contains("name=infocoll-idcard.png"));
    }

    @Test
    public void deletingTheLastProjectLeavesTheSectionToFill() throws IOException {
        commands("platform-lastrow.txt");
        // Once no heo_otherinfo row is left, the section's checkbox is false and its input area is
        // visible again for new input.
        assertTrue(platform.store().all("heo_otherinfo").isEmpty());
        FormView section = platform.embedded(view(), "leftcontentflex1");
        assertEquals(false, section.getModel().getValue("checkbox"));
        assertEquals(true, section.state("flexcontext").get("visible"));
    }

    @Test
    public void theCollectionPageShowsTheSubmittedStateOnceTheLetterIsSubmitted() throws IOException {
        commands("platform-submitted.txt");
        assertEquals("heo_infocollection", view().getMeta().id);
        // Only the submitted label is visible; the submit button and the not-submitted label are
        // hidden.
        assertEquals(true, view().state("submitlabel").get("visible"));
        assertEquals(false, view().state("submit").get("visible"));
        assertEquals(false, view().state("notsubmittedlabel").get("visible"));
    }

    @Test
    public void theContactPageShowsThePhoneMailAndAddresses() throws IOException {
        commands("platform-contact.txt");
        assertEquals("13800000001", view().getModel().getValue("phone"));
        assertEquals("lilei@example.com", view().getModel().getValue("peremail"));
        assertEquals("China_Shanghai_8 River Road", view().getModel().getValue("liveshow"));
    }

    @Test
    public void listTerminateEndsOnlyFitRowsAndSignForOneShowsItsLayout() throws IOException {
        commands("platform-lists.txt");
        // Terminate sets only some bills to -1 and leaves the others at 1. Sign prints the
        // selection panel hidden, then the person panel shown, on consecutive lines. The fourth
        // internship record ends up marked as agreed.
        assertEquals("1", bill(1000000000101L));
        assertEquals("-1", bill(1000000000102L));
        assertEquals("-1", bill(1000000000103L));
        assertEquals("1", bill(1000000000203L));
        assertEquals("-1", bill(1000000000201L));
        assertTrue(printed().contains("control selectpersonpanel {visible=false}\ncontrol personpanel {visible=true}"));
        assertTrue(platform.store().all("heo_empintshp").get(3).getBoolean("isagreement"));
    }

    @Test
    public void stickAndLowerReorderTheTemplateFields() throws IOException {
        commands("platform-template.txt");
        DynamicObjectCollection fields = stored("heo_colltemplate", 5).getDynamicObjectCollection("entryentity").get(0)
            .getDynamicObjectCollection("subentryentity");
        // After stick and lower, the fields of the first entry stand in the order 23, 22, 21.
        assertEquals(23L, fields.get(0).getLong("field"));
        assertEquals(22L, fields.get(1).getLong("field"));
        assertEquals(21L, fields.get(2).getLong("field"));
    }

    @Test
    public void eachListIsFilteredByTheFieldHEOFilterListNames() throws IOException {
        commands("platform-filters.txt");
        // Each printed line gives a list's row count and the start of its filter. The org
        // condition aadminorg in [30, 31] appears in each, prefixed with heo_onbrdbill. on the
        // collection list, and each list adds its own status or source condition.
        assertTrue(printed().contains("list heo_onbrdprocedures: 2 rows, filter [preenrollstatus.preenrollstatusid in [1060, 1070], aadminorg in [30, 31]"));
        assertTrue(printed().contains("list heo_stdonbrdbill: 2 rows, filter [aadminorg in [30, 31], billresource = 1]"));
        assertTrue(printed().contains("list heo_onbrdbilledit: 1 rows, filter [aadminorg in [30, 31], preenrollstatus.id in [1020]]"));
        assertTrue(printed().contains("list heo_onbrdcollinfolist: 1 rows, filter [assignmentstatus in [1, 0, 2], heo_onbrdbill.aadminorg in [30, 31],"));
    }
}
