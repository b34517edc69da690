/*
 * Tests the candidate's collection page for template 5. The page lists template nodes in a
 * sidebar, embeds each node's page as leftcontentflex plus the node id, and opens some editors as
 * popups. Completeness is kept as per-node markers in the page cache, which missing() reads and
 * submit checks. Tests seed data from runner files plus extra data commands, open the page once
 * and keep it in collect. Popups replace view(), so collect is needed to read the collection
 * page's messages and markers later.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/** The collection page of a template (heo_colltemplate_collect) with its embedded template pages and popups. */
public class CollectPageJobsTest extends RunnerCase {

    /**
     * Stays the collection page while popups are on top.
     */
    private FormView collect;

    /** Template 5: Basic info (node 1, mandatory, edited in place), Other (node 7, popup), Attachments (node 3). */
    private void open(String... more) {
        // The extra commands run after the seed file and before the page opens, so they can
        // replace seeded records and shape the markers computed on open.
        commands("infosub-collect.txt");
        run(more);
        run("open heo_colltemplate_collect id=1L templateId=5L");
        collect = view();
    }

    private void commands(String file) {
        try {
            // Reads the file by a path relative to the working directory, so the tests must run
            // from the module root.
            run(Files.readAllLines(Paths.get("src/test/resources/runner/" + file), StandardCharsets.UTF_8).toArray(new String[0]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the sidebar marks the page of this node as still to fill (what submit checks). */
    private boolean missing(String node) {
        // The cache holds JSON that maps "inputimage" plus a node id to true for a page still to
        // fill; a node without the entry counts as complete.
        String markers = platform.pageCache(collect.getPageId()).get("isHaddenInput");
        return Boolean.TRUE.equals(JSON.parseObject(markers).get("inputimage" + node));
    }

    @Test
    public void headerShowsTheCandidateAndTheSidebarItsPages() {
        open();
        assertEquals("Li Lei", text("personnamelabel"));
        assertEquals("Tracker Wu", text("trackingperson"));
        assertEquals("2026-12-20", text("effectdate"));
        assertEquals("/icons/pc/label/female_16_16.png", view().state("gender").get("url"));
        assertEquals(false, view().state("submitlabel").get("visible"));
        assertTrue(String.valueOf(view().state("rightflex").get("items")).contains("text=Attachments"));
        // Nodes 7 and 3 start out to fill. Clicking a sidebar label restyles that entry with the
        // larger blue font, and buttonap opens the logout address.
        assertTrue(missing("7") && missing("3"));
        run("click rightlabel7");
        assertTrue(String.valueOf(view().state("rightflex").get("items")).contains("key=rightlabel7, text=Other, fontsize=14, forecolor=#5582F3"));
        run("click trackingpersonimage");
        assertEquals("heo_trackingpersoncard", view().getMeta().id);
        run("close", "click buttonap");
        assertTrue(view().getMessages().contains("open url: http://localhost:8080/ierp/auth/logout.do"));
    }

    @Test
    public void uploadedAttachmentsCompleteTheAttachmentPage() {
        // One attachment for the collection form with pk 1 completes node 3 but not node 7.
        open("data bos_attachment {\"formid\":\"heo_attachcollect\",\"pk\":\"1\",\"panel\":\"attachmentpanel\",\"uid\":\"u1\",\"name\":\"diploma.pdf\",\"url\":\"upload/diploma.pdf\"}");
        assertEquals(false, missing("3"));
        assertEquals(true, missing("7"));
    }

    @Test
    public void aMandatoryFieldOfASubPageKeepsItsPageToFill() {
        // These data make Basic info node 1 mandatory with a mandatory child node 9. The marker
        // set on open changes only after the sub page is saved and the collection page reopened.
        open("data heo_anchorrelatepage {\"id\":11,\"name\":\"Basic info\",\"pagenumber\":\"heo_colltemplate_collect\",\"enable\":\"1\",\"ismustinput\":\"true\",\"viewpage\":\"baseinfoedit\",\"editpage\":\"heo_personalinfo_update\",\"basepage\":\"heo_personalinfo\"}",
            "data heo_colltemplate {\"id\":5,\"entryentity\":[{\"nodeid\":\"1\",\"parentid\":\"8609760E-EF83-4775-A9FF\",\"nodename\":\"Basic info\",\"ismustinput\":\"true\",\"anchorpage\":{\"id\":11},\"subentryentity\":[{\"field\":{\"id\":21},\"isneed\":\"true\"}]},"
                + "{\"nodeid\":\"9\",\"parentid\":\"1\",\"nodename\":\"Career\",\"ismustinput\":\"true\",\"subentryentity\":[{\"field\":{\"id\":22},\"isneed\":\"true\"}]}]}");
        assertEquals(true, missing("1"));
        run("in leftcontentflex1 set beginservicedate 2015-07-01", "in leftcontentflex1 op do_save", "close",
            "open heo_colltemplate_collect id=1L templateId=5L");
        collect = view();
        assertEquals(false, missing("1"));
    }

    @Test
    public void submitStopsAtTheFirstPageStillToFill() {
        open();
        // Submit reports the first node still to fill, Other, and leaves the page in place.
        run("click submit");
        assertEquals("error: 请先完善Other", view().getMessages().get(0));
        assertEquals("heo_colltemplate_collect", view().getMeta().id);
    }

    @Test
    public void inPlaceSaveStoresThePageAndAMissingMandatoryFieldStopsIt() {
        open();
        // Edit shows the save button of node 1. Saving stores the birthday on personal info 300,
        // clears the marker, posts the message on the collection page and hides save again.
        run("item toolAp_1 btnedit_1");
        assertEquals(true, view().state("btnsave_1").get("visible"));
        run("in leftcontentflex1 set birthday 1991-02-03", "item toolAp_1 btnsave_1");
        assertEquals("1991-02-03", String.valueOf(stored("heo_personalinfo", 300).get("birthday")).substring(0, 10));
        assertEquals(false, missing("1"));
        assertEquals("success: 保存成功", collect.getMessages().get(0));
        assertEquals(false, view().state("btnsave_1").get("visible"));
        run("item toolAp_1 btnedit_1", "in leftcontentflex1 set birthday null", "item toolAp_1 btnsave_1");
        // Saving with the birthday cleared is refused with the field's label, and the stored
        // birthday is kept.
        assertEquals("error: 请填写\"Birthday\"", collect.getMessages().get(1));
        assertTrue(stored("heo_personalinfo", 300).get("birthday") != null);
    }

    @Test
    public void nothingToFillCompletesAnOptionalPageAndIsKept() {
        open();
        // Ticking the checkbox of optional page 7 completes it and stores a heo_otherinfo record
        // with checkstatus 1; unticking sets 0 and marks the page again.
        run("in leftcontentflex7 set checkbox true");
        assertEquals(false, missing("7"));
        DynamicObject other = platform.store().all("heo_otherinfo").get(0);
        assertEquals("collect_infocollmultiedit", other.getString("pagecode"));
        assertEquals(1L, other.getLong("checkstatus"));
        run("in leftcontentflex7 set checkbox false");
        assertEquals(true, missing("7"));
        assertEquals(0L, platform.store().all("heo_otherinfo").get(0).getLong("checkstatus"));
    }

    @Test
    public void popupSaveOrConfirmCompletesItsPage() {
        open();
        // newlabel opens the popup; do_save completes the page and returns to the collection page.
        run("in leftcontentflex7 click newlabel");
        assertEquals("collect_infocollmultiedit", view().getMeta().id);
        run("op do_save");
        assertEquals(false, missing("7"));
        assertTrue(collect.getMessages().contains("success: 保存成功"));
        assertEquals("heo_colltemplate_collect", view().getMeta().id);
        run("in leftcontentflex7 click newlabel");
        // While a new popup is open the page counts as to fill again; donothing and then close
        // complete it once more.
        assertEquals(true, missing("7"));
        run("op donothing", "close");
        assertEquals(false, missing("7"));
    }

    @Test
    public void aRowIsEditedInThePopupAndANewOneNeedsItsMandatoryField() {
        // The rows file seeds rows 601 and 602 and leaves the collection page open.
        commands("infosub-rows.txt");
        collect = view();
        run("in leftcontentflex7 click edit601");
        assertEquals("Han Mei", view().getModel().getValue("name"));
        run("set name \"Han Meimei\"", "op do_save");
        assertEquals("Han Meimei", stored("heo_socialrel", 601).getString("name"));
        assertEquals(false, missing("7"));
        assertEquals(collect, view());
        // A new row without its Relative field is refused and not stored, and the page stays to
        // fill until op close ends the popup.
        run("in leftcontentflex7 click newlabel", "op do_save");
        assertTrue(view().getMessages().contains("error: 请填写\"Relative\""));
        assertEquals(2, platform.store().all("heo_socialrel").size());
        assertEquals(true, missing("7"));
        run("op close");
        assertEquals(false, missing("7"));
    }

    @Test
    public void deletingTheLastRowAsksFirstAndLeavesThePageToFill() {
        commands("infosub-rows.txt");
        collect = view();
        // Deleting a row other than the last happens without a prompt, and the collection page
        // stays on top.
        run("in leftcontentflex7 click delete601");
        assertEquals(1, platform.store().all("heo_socialrel").size());
        assertEquals(collect, view());
        run("in leftcontentflex7 set checkbox true", "in leftcontentflex7 click delete602");
        // Deleting the last row with the checkbox ticked opens a confirmation window; confirming
        // removes it and leaves the page to fill.
        assertEquals("heo_deletewindows", view().getMeta().id);
        run("click delete");
        assertTrue(platform.store().all("heo_socialrel").isEmpty());
        assertEquals(true, missing("7"));
    }

    @Test
    public void completeCandidateSubmitsThroughThePromisePage() {
        // The attachment and an enabled Basic info anchor page with pageseq 1 leave node 1
        // complete, and the checkbox then completes node 7, so submit reaches the promise page.
        open("data bos_attachment {\"formid\":\"heo_attachcollect\",\"pk\":\"1\",\"panel\":\"attachmentpanel\",\"uid\":\"u1\",\"name\":\"a.pdf\",\"url\":\"u\"}",
            "data heo_anchorrelatepage {\"id\":11,\"number\":\"base\",\"name\":\"Basic info\",\"pagenumber\":\"heo_colltemplate_collect\",\"enable\":\"1\",\"ismustinput\":\"true\",\"pageseq\":1,\"viewpage\":\"baseinfoedit\",\"editpage\":\"heo_personalinfo_update\",\"basepage\":\"heo_personalinfo\"}");
        assertEquals(false, missing("1"));
        run("in leftcontentflex7 set checkbox true", "click submit");
        assertEquals("heo_colltemplate_promise", view().getMeta().id);
        run("set checkbox true", "click submit");
        // Confirming the promise sets operation 3 on bill 1 and opens the success window.
        assertEquals("3", stored("heo_onbrdbill", 1).getString("operation"));
        assertTrue(printed().contains("opened heo_sucwindows {id=1}"));
        // Closes the pages stacked by the submit until the collection page is on top again.
        while (view() != collect) {
            run("close");
        }
        collect.getMessages().clear();
        run("click submit");
        // A second submit only shows a tip, and after reopening the new label is hidden and the
        // submitted label is shown.
        assertEquals("tip: 该档案已提交，请勿重复提交！", collect.getMessages().get(0));
        run("close", "open heo_colltemplate_collect id=1L templateId=5L");
        assertEquals(false, platform.embedded(view(), "leftcontentflex7").state("newlabel").get("visible"));
        assertEquals(true, view().state("submitlabel").get("visible"));
    }

    @Test
    public void headPhotoGoesToTheBillAndThePersonalData() throws IOException {
        open();
        java.io.File photo = java.io.File.createTempFile("head", ".png");
        photo.deleteOnExit();
        // The uploaded photo's url starts with upload/ and ends with the file name. It is stored
        // on the bill's picturefield, copied to the personal info's headsculpture and shown by the
        // image control.
        run("upload ennrollpersonimage " + photo.getPath());
        String url = stored("heo_onbrdbill", 1).getString("picturefield");
        assertTrue(url, url.startsWith("upload/") && url.endsWith(photo.getName()));
        assertEquals(url, stored("heo_personalinfo", 300).getString("headsculpture"));
        assertTrue(String.valueOf(view().state("ennrollpersonimage").get("url")).endsWith(photo.getName()));
    }
}
