/*
 * Drives the pre-entry file page end to end through the host runner, one job per test. Each test
 * seeds the shared store through openFile() or base() plus data commands, then sends runner
 * commands: open a page, press a toolbar item, set or click inside an embedded panel, answer a
 * prompt. It then checks three things: records read back with stored() and all(), the page shown
 * by view(), and control state. panel() resolves the page embedded in a panel of the current view,
 * so its result depends on which page is on top when it is called.
 */
package kd.hr.heo.formplugin.web.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

/** One test a job of the pre-entry file, through the pages as the host runner opens them. */
public class PreEntryFileJobsTest extends FileCase {

    @Test
    public void openShowsCountersHeadCardSectionsAndPlaceholders() {
        // The counters come from the base data alone: eleven checks counted, eleven passed and
        // none left to supply.
        FormView file = openFile();
        assertEquals("heo_preoebpfile", file.getMeta().id);
        assertEquals("11", text("countlbl"));
        assertEquals("11", text("sucesslbl"));
        assertEquals("0", text("tosupplylbl"));
        assertEquals(Boolean.TRUE, state(file, "bar_audit", "visible"));
        assertEquals("heo_personinfo_view", panel("personinfopanelap").getMeta().id);
        assertEquals("heo_educationexp_view", panel("educationexppanelap").getMeta().id);
        // The base data holds no career record, so the panel shows the placeholder page, whose
        // card name label carries the section title instead of a view page.
        FormView work = panel("carrerexppanelap");
        assertEquals("heo_nullpage", work.getMeta().id);
        assertEquals("工作经历信息", work.state("cardname").get("text"));
        // editFlag is the switch that the file's editable state sets on the attachment page; it
        // reads false once the file is no longer editable, as PreEntryFileRulesTest shows.
        assertEquals(Boolean.TRUE, panel("attachmentpanel").getFormShowParameter().getCustomParam("editFlag"));
    }

    @Test
    public void recheckRerunsTheChecksAfterADataChange() {
        openFile();
        // The data command replaces bill LI while the page stays open, and lblcheckagain reruns
        // the checks in place without reopening, so the changed bill already shows one failed
        // check.
        run("data heo_onbrdbill {\"id\":5000000001,\"name\":\"Li\",\"mobile\":\"138\",\"enrollstatus\":\"1\","
            + "\"preenrollstatus\":{\"id\":1050},\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}", "click lblcheckagain");
        assertEquals("1", text("faildlbl"));
    }

    @Test
    public void auditPassGivesNumberStatusPersonFileAndContractBill() {
        base();
        // The assertions expect both the printed height error and a final stored height of 180, so
        // the script's invalid save must not stop the later audit.
        script("file-audit.txt");
        assertTrue(printed().contains("[heo_preoebpfile] error: 请输入正确的身高"));
        assertEquals(180, stored("heo_personalinfo", 11).getInt("height"));
        DynamicObject bill = stored("heo_onbrdbill", LI);
        // A pass moves preenrollstatus from 1050, the value a failed audit keeps, to 1060. It
        // marks the bill Approved and gives it an employee number, which the new contract bill
        // carries as well.
        assertEquals(1060L, bill.getLong("preenrollstatus"));
        assertEquals("Approved", bill.getString("operatestate"));
        assertFalse(bill.getString("empnumber").isEmpty());
        assertEquals(bill.getString("empnumber"), all("hr_contractbill").get(0).getString("empnumber"));
        assertEquals("Li", all("hr_personfile").get(0).getString("name"));
        // Two footprint records after a pass, against one after the failed audit below.
        assertEquals(2, all("heo_enrollfootprintrecord").size());
        assertEquals(1, all("heo_preoeoplog").size());
        assertEquals("heo_singleresult", view().getMeta().id);
        assertEquals(Boolean.TRUE, view().getFormShowParameter().getCustomParam("issuccess"));
    }

    @Test
    public void auditFailAsksForResubmissionAndChangesNoStatus() {
        base();
        // Storing education record 51 with person 1 is the data change that makes this audit fail,
        // the same command as INVALID in PreEntryFileSideJobsTest.
        run("data heo_educationexp {\"id\":51,\"person\":1}", "open heo_preoebpfile enrollid=" + LI, "item toolbarap bar_audit");
        DynamicObject bill = stored("heo_onbrdbill", LI);
        assertEquals("ToBReSubmitted", bill.getString("operatestate"));
        assertEquals(1050L, bill.getLong("preenrollstatus"));
        // A failure leaves the status at 1050, assigns no employee number and creates no contract
        // bill, and the result page receives issuccess false.
        assertNull(bill.get("empnumber"));
        assertEquals(1, all("heo_enrollfootprintrecord").size());
        assertTrue(all("hr_contractbill").isEmpty());
        assertEquals(Boolean.FALSE, view().getFormShowParameter().getCustomParam("issuccess"));
    }

    @Test
    public void basicInfoIsEditedAndSaved() {
        openFile();
        // The panel must first be switched to edit with btnpermodify; the sets go to the embedded
        // edit page, and btnpersave writes them back.
        run("item personinfobarap btnpermodify", "in personinfopanelap set nationality 1010",
            "in personinfopanelap set birthday 1992-05-20", "in personinfopanelap set height 180",
            "item personinfobarap btnpersave");
        DynamicObject info = stored("heo_personalinfo", 11);
        assertEquals(180, info.getInt("height"));
        // Age is derived from the birthday at save time, as whole years up to the run day, so the
        // expected value is computed with Period and stays right whatever day the test runs.
        assertEquals(java.time.Period.between(java.time.LocalDate.of(1992, 5, 20), java.time.LocalDate.now()).getYears(),
            info.getInt("age"));
        // The nationality chosen on the panel is stored in the folk field.
        assertEquals(1010L, info.getLong("folk"));
        assertTrue(view().getMessages().contains("success: 保存成功"));
        // After a successful save the panel goes back to its view page and the modify button shows
        // again.
        assertEquals("heo_personinfo_view", panel("personinfopanelap").getMeta().id);
        assertEquals(Boolean.TRUE, state(view(), "btnpermodify", "visible"));
    }

    @Test
    public void regionIsEditedAndSaved() {
        openFile();
        run("item perregionbarap btnperregionmodify", "in perregionpanelap set nativeplace Beijing",
            "item perregionbarap btnperregionsave");
        assertEquals("Beijing", stored("heo_perregion", 31).getString("nativeplace"));
        assertEquals("heo_perregion_view", panel("perregionpanelap").getMeta().id);
    }

    @Test
    public void certificateIsSavedAndCopiedIntoTheBasicInfoCard() {
        openFile();
        run("item percrebarap btnpercremodify", "in percrepanelap set ispermanent true",
            "in percrepanelap set code E99999999", "item percrebarap btnpercresave");
        DynamicObject certificate = stored("heo_percre", 41);
        assertEquals("E99999999", certificate.getString("code"));
        assertTrue(certificate.getBoolean("ispermanent"));
        // The saved code also reaches the basic info card's model without reopening the file.
        assertEquals("E99999999", panel("personinfopanelap").getModel().getValue("code"));
    }

    @Test
    public void socialRelationAndEducationAreAdded() {
        openFile();
        run("item socialbarap btnsocialadd", "in socialrelpanelap set name Wang", "item socialbarap btnsocialsave",
            "item eduexpbarap btneduadd", "in educationexppanelap set ishighestdegree true",
            "in educationexppanelap set startdate 2012-09-01", "item eduexpbarap btnedusave");
        // A new social relation row is tied to the enrolment through person = LI.
        assertEquals("Wang", all("heo_socialrel").get(0).getString("name"));
        assertEquals(LI, all("heo_socialrel").get(0).getLong("person"));
        assertEquals("heo_socialrel_view", panel("socialrelpanelap").getMeta().id);
        assertEquals(2, all("heo_educationexp").size());
        // Saving a new education row flagged as highest degree clears the flag on the existing
        // record 51, so two records remain with one highest degree.
        assertFalse(stored("heo_educationexp", 51).getBoolean("ishighestdegree"));
    }

    @Test
    public void workCardIsAddedFromThePlaceholderEditedAndDeleted() {
        openFile();
        // newlabel on the placeholder opens an editor in the same panel. A start and end date four
        // and a half years apart give a stored tenure of 4.5.
        run("in carrerexppanelap click newlabel", "in carrerexppanelap set unitname Acme",
            "in carrerexppanelap set startdate 2015-01-01", "in carrerexppanelap set enddate 2019-07-01",
            "item inquiretoolbarap bar_savework");
        DynamicObject work = all("heo_careerexp").get(0);
        assertEquals("4.5", work.get("tenuretime").toString());
        long id = work.getLong("id");
        assertEquals("heo_carrerexp_view", panel("carrerexppanelap").getMeta().id);
        // Edit and delete links take the record id as a suffix, so the id read back above selects
        // the card.
        run("in carrerexppanelap click editlbl" + id, "in carrerexppanelap set position Engineer",
            "item inquiretoolbarap bar_savework");
        assertEquals("Engineer", stored("heo_careerexp", id).getString("position"));
        // Deleting asks for confirmation inside the panel. Answering Yes removes the record and
        // writes a log named after the section, and with no cards left the panel falls back to the
        // placeholder.
        run("in carrerexppanelap click deletelbl" + id, "in carrerexppanelap answer Yes");
        assertNull(stored("heo_careerexp", id));
        assertEquals("工作经历", all("heo_preoeoplog").get(0).getString("description"));
        assertEquals("heo_nullpage", panel("carrerexppanelap").getMeta().id);
    }

    @Test
    public void otherCardSectionsAreAddedAndSaved() {
        openFile();
        // Each card section saves through its own toolbar button. The language familiarity of 3 is
        // stored in the listen field.
        run("item inquiretoolbarap bar_addbank", "in bankpanel set bankcardnum 6222", "item banktoolbar bar_savebank",
            "in languagepanel click newlabel", "in languagepanel set familiarity 3", "item langtoolbar bar_savelanguage",
            "in positiontitlepanel click newlabel", "item titletoolbar bar_savetitle",
            "in qualpanel click newlabel", "in qualpanel set islongtime true", "item qualtoolbar bar_savequal",
            "in trainpanel click newlabel", "in trainpanel set startdate 2020-01-01", "in trainpanel set enddate 2020-01-31",
            "item traintoolbar bar_savetrainexp", "in projectexppanelap click newlabel", "item appraisaltoolbarap bar_saveprojectexp");
        assertEquals("6222", all("heo_bankcard").get(0).getString("bankcardnum"));
        assertEquals("3", all("heo_languages").get(0).getString("listen"));
        assertEquals(1, all("heo_preprotitle").size());
        assertTrue(all("heo_preocpqual").get(0).getBoolean("islongtime"));
        assertEquals(1, all("heo_trainexp").size());
        assertEquals(1, all("heo_projectexp").size());
        assertEquals("heo_bankcard_view", panel("bankpanel").getMeta().id);
        assertEquals("heo_trainexp_view", panel("trainpanel").getMeta().id);
    }

    @Test
    public void refreshRedrawsThePage() {
        openFile();
        // btn_fresh redraws the file page, and the runner prints a refreshed line for it.
        run("item toolbarap btn_fresh");
        assertTrue(printed().contains("[heo_preoebpfile] refreshed"));
    }
}
