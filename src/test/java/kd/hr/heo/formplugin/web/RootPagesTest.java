/*
 * Exercises the remaining root-area pages through the runner's text commands. Each test seeds
 * records with data commands, opens a form or list, drives it with further commands, then checks
 * control state, printed output, stored records or the app cache. handlingPersons seeds two
 * running bills in status 1060, which is tied to step 3. The scan, search, avatar and picker tests
 * build on those bills.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.heo.RunnerCase;

/**
 * The other pages of the root area: the sections' pickers, the card's avatar, scan and search on
 * the work table, the next-step configuration, the registration guide, the overview charts, the
 * person picker, the lists and the small test pages.
 */
public class RootPagesTest extends RunnerCase {

    private void handlingPersons() {
        // Bill 1 (Li) carries a picture and barcode QR-1. Bill 2 (Han) carries barcode QR-2 and
        // the mobile number the search test looks up. Status 1060 links to step 3 (1030_S), and
        // user 7 is logged in last.
        run("data bos_org {\"id\":100,\"name\":\"HR BU\"}", "data hbss_onbrdtype {\"id\":200,\"name\":\"Campus\"}",
            "data heo_preoebpstep {\"id\":3,\"number\":\"1030_S\",\"name\":\"Handling\",\"txtseq\":3}",
            "data heo_preenrollstatus {\"id\":1060,\"preenrollstatusid\":\"1060\",\"name\":\"Handling\",\"preoebpstepid\":{\"id\":3}}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"mobile\":\"13800000001\",\"barcode\":\"QR-1\",\"picturefield\":\"img/li.png\","
                + "\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1060},\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "data heo_onbrdbill {\"id\":2,\"name\":\"Han\",\"mobile\":\"13800000002\",\"barcode\":\"QR-2\","
                + "\"enrollstatus\":\"1\",\"preenrollstatus\":{\"id\":1060},\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}",
            "user 7");
    }

    @Test
    public void thePagesCommandFileRunsEachPage() throws IOException {
        // Runs the whole script in file order; each fragment below must appear somewhere in the
        // printed output.
        run(Files.readAllLines(Paths.get("src/test/resources/runner/root-pages.txt"), StandardCharsets.UTF_8)
            .toArray(new String[0]));
        String out = printed();
        for (String line : new String[]{"[heo_scancode] tip: 请输入搜索内容", "closed heo_scancode", "closed heo_processsearch",
            "pagenumber=heo_enrollhandlebill, pagename=Handling, method=, preenrollstatus=#1060", "opened heo_previewform",
            "appnumber=001", "opened heo_tspsync", "series={性别结构=[男=2, 女=1", "list enrollexaminelist: 1 rows",
            "control lblpersonname {text=「Li Lei」的}", "message to users [7] (task)"}) {
            // The fragment doubles as the failure message, so a missing line is named directly.
            assertTrue(line, out.contains(line));
        }
    }

    @Test
    public void sectionPickersAndTheEmploymentRelationSection() {
        // Org 101 sits under 100 and 102 stands alone. Scheme 71 is created by 101 and 72 by 102.
        // Of the labour relation statuses, 81 is 10102020_S and 83 is 10103000_S.
        run("data bos_org {\"id\":100,\"name\":\"HR BU\"}", "data bos_org {\"id\":101,\"name\":\"Sub\",\"parent\":100}",
            "data bos_org {\"id\":102,\"name\":\"Other\"}", "data hbss_empgroup {\"id\":61,\"name\":\"Staff\"}",
            "data hbss_jobscm {\"id\":71,\"name\":\"Scm A\",\"createorg\":101}",
            "data hbss_jobscm {\"id\":72,\"name\":\"Scm B\",\"createorg\":102}",
            "data hbss_laborrelstatus {\"id\":81,\"name\":\"Regular\",\"number\":\"10102020_S\"}",
            "data hbss_laborrelstatus {\"id\":83,\"name\":\"Other\",\"number\":\"10103000_S\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"org\":{\"id\":100},\"hrbu\":{\"id\":100},\"empgroup\":{\"id\":61}}",
            "open heo_billenrollinfo_edit pk=1 person=1L", "f7 alaborrelstatus");
        // Of the two labour relation statuses only 81 is offered, and the job field starts
        // disabled.
        assertTrue(printed().contains("choices: [#81(Regular)]"));
        assertEquals(false, view().state("ajob").get("enabled"));
        // The job scheme picker is opened twice: first with the bill's org 100, offering only 71,
        // whose creating org 101 sits under 100, then with the org cleared, offering both 71 and
        // 72.
        run("close", "open jobscmorgfilterplugin pk=1", "f7 ajobscm", "set org null", "f7 ajobscm");
        assertTrue(printed().contains("choices: [#71(Scm A)]"));
        assertTrue(printed().contains("choices: [#71(Scm A), #72(Scm B)]"));
        // In VIEW status the employment person section loads empgroup 61 from the bill.
        run("close", "open heo_onbrderman pk=1 person=1L status=VIEW");
        assertEquals(61L, view().getModel().getDataEntity().getLong("empgroup"));
    }

    @Test
    public void anAvatarIsSavedAndAnnouncedAndTheLeaderChatIsOffered() throws IOException {
        handlingPersons();
        // Bill 3 has enrollstatus -2 and a future effectdate, which the card shows as 待生效, and its
        // superior is user 8.
        run("data bos_user {\"id\":8,\"name\":\"Boss\"}", "data heo_onbrdbill {\"id\":3,\"name\":\"Wu\",\"asuperior\":{\"id\":8},\"enrollstatus\":\"-2\",\"effectdate\":\"2027-03-05\"}");
        Path photo = Files.createTempFile("root-face", ".png");
        run("open heo_enrollbillhead_show person=3L", "upload ennrollpersonimage " + photo);
        // The stored picture path ends with the uploaded temp file's name, and an announcement
        // naming Wu is printed.
        assertTrue(stored("heo_onbrdbill", 3).getString("picturefield").endsWith(photo.getFileName().toString()));
        assertTrue(printed().contains("入职人员Wu的头像已更换"));
        assertEquals("待生效", text("lblenrollstatus"));
        run("click leadervectorchat");
        // The leader chat is addressed to superior 8, and the runner answers with an unavailable
        // tip.
        assertTrue(view().getMessages().contains("tip: chat with 8 is not available here"));
    }

    @Test
    public void uploadedAttachmentsAreKeptForThePerson() throws IOException {
        Path file = Files.createTempFile("root-diploma", ".pdf");
        // The upload is kept across closing and reopening for person 1.
        run("open heo_attachment_upload person=1", "upload attachmentpanelap " + file, "close",
            "open heo_attachment_upload person=1");
        assertTrue(String.valueOf(view().state("attachmentpanelap").get("attachments")).contains(file.getFileName().toString()));
        // Person 2 sees an empty list, so attachments are kept per person.
        run("close", "open heo_attachment_upload person=2");
        assertEquals("[]", String.valueOf(view().state("attachmentpanelap").get("attachments")));
    }

    @Test
    public void scanningABarcodeOpensThePersonsBillOnTheWorkTable() {
        handlingPersons();
        // Confirming an empty scan gives the search-content tip.
        run("open heo_scancode", "click btnconfirm");
        assertTrue(view().getMessages().contains("tip: 请输入搜索内容"));
        // QR-9 matches no bill, so the error label is shown.
        run("set txtscancode QR-9", "click btnconfirm");
        assertEquals(true, view().state("lblerrortext").get("visible"));
        // QR-2 matches bill 2, whose page opens at index 0 of the open views while the scan page
        // closes.
        run("set txtscancode QR-2", "click btnconfirm");
        FormView bill = platform.openViews().get(0);
        assertEquals("heo_enrollhandlebill", bill.getMeta().id);
        assertEquals("2", String.valueOf((Object) bill.getFormShowParameter().getCustomParam("person")));
        assertFalse(platform.openViews().stream().anyMatch(v -> v.getMeta().id.equals("heo_scancode")));
    }

    @Test
    public void searchingByMobileListsThePersonAndItsLinkOpensTheBill() {
        handlingPersons();
        // An empty search gives a tip, and an unmatched text opens the empty-message page carrying
        // that text.
        run("open heo_processsearch", "search searchap");
        assertTrue(view().getMessages().contains("tip: 请输入搜索内容"));
        run("search searchap Nobody");
        assertTrue(printed().contains("opened heo_emptymessage {searchap=Nobody}"));
        // Han's mobile number finds exactly one row, and its name link opens bill 2 under the home
        // page while the search page closes.
        run("search searchap 13800000002");
        assertTrue(printed().contains("list billlistap of heo_processsearchlist: 1 rows"));
        run("in panelresult link name 0");
        assertEquals("heo_enrollhandlebill", view().getMeta().id);
        assertEquals("2", String.valueOf((Object) view().getFormShowParameter().getCustomParam("person")));
        assertEquals("home", view().getParentView().getFormId());
        assertFalse(platform.openViews().stream().anyMatch(v -> v.getMeta().id.equals("heo_processsearch")));
    }

    @Test
    public void nextStepConfigurationShowsPageOrMethodAndRebuildsTheCache() {
        // Operation type 2 makes the method field required and hides the page number.
        run("data heo_preoebpstep {\"id\":3,\"number\":\"1030_S\",\"txtseq\":3}",
            "data heo_preenrollstatus {\"id\":1060,\"preoebpstepid\":{\"id\":3}}",
            "data heo_preenrollstatus {\"id\":1070,\"preoebpstepid\":{\"id\":3}}",
            "open heo_preoebpstate", "set operationtype 2", "set method confirmEntry");
        assertEquals(true, view().state("method").get("mustinput"));
        assertEquals(false, view().state("pagenumber").get("visible"));
        // Switching to type 1 clears the method to an empty string and shows the page fields.
        run("set operationtype 1");
        assertEquals("", view().getModel().getValue("method"));
        assertEquals(true, view().state("pagename").get("visible"));
        run("set pagenumber heo_enrollhandlebill", "set pagename Handling", "set preenrollstatus 1060",
            "set nextpreenrollstatus 1070", "set operationname Handle", "op save");
        // Saving rebuilds the heo_preoebpstate entry of the heo app cache, which then holds the
        // page number; saving step 3 likewise rewrites the step entry.
        String cached = platform.appCache("heo").get("heo_preoebpstate");
        assertTrue(cached, cached.contains("heo_enrollhandlebill"));
        run("close", "open heo_preoebpstep pk=3", "op save");
        assertTrue(platform.appCache("heo").get("heo_preoebpstep").contains("3"));
    }

    @Test
    public void registrationGuideRegistersTheTenantAndOpensItsPages() {
        // Carousel image 1 opens no preview and image 3 does.
        run("open onbrdregguidanceplugin", "click btncarouselfigure imageUrl=1");
        assertFalse(printed().contains("heo_previewform"));
        run("click btncarouselfigure imageUrl=3");
        assertTrue(printed().contains("opened heo_previewform"));
        // The register button stores a state row with appnumber 001, opens the success page and
        // hides enrollnew on the home page.
        run("close", "click button");
        DynamicObject state = platform.store().all("heo_onbrdregstate").get(0);
        assertEquals("001", state.getString("appnumber"));
        assertEquals("heo_onbrdregistersuccess", view().getMeta().id);
        assertEquals(false, platform.home().state("enrollnew").get("visible"));
        run("open onbrdregconfigplugin", "click configlbl");
        assertEquals("heo_tspsync", view().getMeta().id);
    }

    @Test
    public void overviewChartsFollowTheTimeScope() {
        // Property 10 is visible and 11 is not, so the marriage panel is hidden. Bills 1 and 2
        // take effect today and bill 3 twenty days ago.
        run("data bos_formmeta {\"id\":1,\"number\":\"heo_chartstatistics\"}",
            "data bos_formmeta {\"id\":2,\"number\":\"chartstatischartgenderplugin\"}",
            "data heo_chartproperty {\"id\":10,\"parentpagekey\":{\"id\":1},\"chartpagekey\":{\"id\":2},\"containerkey\":\"panelchartgender\",\"chkisvisible\":true}",
            "data heo_chartproperty {\"id\":11,\"parentpagekey\":{\"id\":1},\"chartpagekey\":{\"id\":2},\"containerkey\":\"panelchartmarriage\",\"chkisvisible\":false}",
            "data bos_org {\"id\":100,\"name\":\"HR BU\"}", "data hbss_adminorg {\"id\":300,\"name\":\"Sales\"}",
            "data heo_onbrdbill {\"id\":1,\"gender\":\"1\",\"enrollstatus\":\"1\",\"org\":{\"id\":100},\"aadminorg\":{\"id\":300},\"effectdate\":\"today\"}",
            "data heo_onbrdbill {\"id\":2,\"gender\":\"2\",\"enrollstatus\":\"1\",\"org\":{\"id\":100},\"aadminorg\":{\"id\":300},\"effectdate\":\"today\"}",
            "data heo_onbrdbill {\"id\":3,\"gender\":\"1\",\"enrollstatus\":\"1\",\"org\":{\"id\":100},\"aadminorg\":{\"id\":300},\"effectdate\":\"today-20\"}",
            "user 7", "open heo_chartstatistics parentParam=json:{\"cmbtimescope\":\"1\"}");
        assertEquals(false, view().state("panelchartmarriage").get("visible"));
        assertEquals(false, view().state("datescope").get("enabled"));
        // The chart page is the second open view.
        FormView chart = platform.openViews().get(1);
        // Time scope 1 counts bills 1 and 2 only (genders 1 and 2), giving 1 and 1.
        assertTrue(String.valueOf(chart.state("chartap").get("series")).contains("男=1, 女=1"));
        // Scope 5 enables the custom range. today-30 to today+1 also takes in bill 3 (gender 1),
        // so the counts become 2 and 1.
        run("set cmbtimescope 5", "set dtstartdate today-30", "set dtenddate today+1");
        assertEquals(true, view().state("datescope").get("enabled"));
        // The chart view is looked up again after the scope change before its series is read.
        chart = platform.openViews().get(1);
        assertTrue(String.valueOf(chart.state("chartap").get("series")).contains("男=2, 女=1"));
    }

    @Test
    public void personPickerMirrorsTheCheckedRowsAsTags() {
        handlingPersons();
        // Checking rows 1 and 2 adds one tag per row, with the name as text and the bill id as
        // value.
        run("list heo_onbrdbillf7", "select 1 2");
        String tags = String.valueOf(view().state("customcontrolap").get("data"));
        assertTrue(tags, tags.contains("text=Li, value=1") && tags.contains("text=Han, value=2"));
        // Removing tag "1" unchecks bill 1 in the list, leaving bill 2 as the only selected row.
        run("event customcontrolap removeItem [\"1\"]");
        assertEquals(1, ((ListView) view()).getSelectedRows().size());
        assertEquals(2L, ((ListView) view()).getSelectedRows().get(0).getPrimaryKeyValue());
    }

    @Test
    public void listsFilterByStatusAndPermittedOrganisation() {
        // Bill 2 is in status 20 and bill 1 in 1060. The examine list shows only bill 2.
        run("data heo_preenrollstatus {\"id\":20,\"name\":\"Examining\"}",
            "data heo_onbrdbill {\"id\":1,\"preenrollstatus\":{\"id\":1060}}",
            "data heo_onbrdbill {\"id\":2,\"preenrollstatus\":{\"id\":20}}", "list enrollexaminelist");
        assertEquals(1, ((ListView) view()).getRows().size());
        assertEquals(2L, ((ListView) view()).getRows().get(0).getPkValue());
        // No organisation permission is seeded, and the printed filter holds an empty aadminorg
        // set.
        run("list heo_onbrdprocedures");
        assertTrue(printed().contains("aadminorg in []"));
    }

    @Test
    public void smallPagesUploadSaveAndSendWhatTheyShould() {
        // Saving the common page updates the name label, shows the barcode QR-1 as the QR url and
        // leaves the page in VIEW status.
        run("data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"barcode\":\"QR-1\"}", "user 7",
            "open prepareenrollcommonplugin pk=1", "set name Lee", "op save");
        assertEquals("「Lee」的", text("lblpersonname"));
        assertEquals("QR-1", view().state("qrcode").get("url"));
        assertEquals("VIEW", String.valueOf(view().getStatus()));
        // The upload button fills picturefield with a path ending in /gantanhao.png.
        run("close", "open fileuploadplugin", "click btnupload");
        assertTrue(String.valueOf(view().getModel().getValue("picturefield")).endsWith("/gantanhao.png"));
        // The test message button sends a task message to the current user 7.
        run("close", "open testmassage", "click buttonap");
        assertTrue(printed().contains("message to users [7] (task): 消息中心来信！"));
        assertNotNull(view().getMessages().contains("success: 成功！"));
    }
}
