/*
 * Checks the validation rules, the visibility switches and the branches behind the pre-entry
 * file's jobs. Most tests open LI's file, drive one embedded editor into a rule and read the
 * newest message or a control's state. Failing saves leave the edited field as set, so the order
 * of steps matters: each rule is provoked, then the field is corrected before the next one.
 * lastMessage() and basicInfoSave() read the message list of whichever view is current.
 */
package kd.hr.heo.formplugin.web.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.mvc.form.FormView;

/** The rules, branches and error paths that the pre-entry file's jobs rest on. */
public class PreEntryFileRulesTest extends FileCase {

    /**
     * Messages pile up across steps, so the newest one is the result of the last action; fails if
     * the view has none.
     */
    private String lastMessage() {
        List<String> messages = view().getMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * Sets one field and saves, so the basic info panel must already be in edit mode.
     */
    private String basicInfoSave(String field, String value) {
        run("in personinfopanelap set " + field + " " + value, "item personinfobarap btnpersave");
        return lastMessage();
    }

    @Test
    public void basicInfoSaveChecksDatesHeightAndRequiredFields() {
        openFile();
        run("item personinfobarap btnpermodify", "in personinfopanelap set nationality 1010");
        // today+11 is a date relative to the run day; a birthday later than the entry date is
        // refused.
        assertEquals("error: 出生日期不可晚于入职日期", basicInfoSave("birthday", "today+11"));
        run("in personinfopanelap set birthday 1990-01-01");
        // 301 is refused, and the final save stores 300, so the height limit admits 300.
        assertEquals("error: 请输入正确的身高", basicInfoSave("height", "301"));
        run("in personinfopanelap set height 300");
        assertEquals("error: 参加工作日期不可晚于当前日期", basicInfoSave("beginservicedate", "today+1"));
        // The work start date must lie between the birthday and today: one day before the birthday
        // fails, and so does tomorrow.
        assertEquals("error: 参加工作日期不可早于出生日期", basicInfoSave("beginservicedate", "1989-12-31"));
        run("in personinfopanelap set beginservicedate 1990-01-01");
        assertEquals("error: 请填写必填项：民族", basicInfoSave("folk", "null"));
        // The store keeps the base height of 170 through every refused save; only the successful
        // save writes 300.
        assertEquals(170, stored("heo_personalinfo", 11).getInt("height"));
        assertEquals("success: 保存成功", basicInfoSave("folk", "1010"));
        assertEquals(300, stored("heo_personalinfo", 11).getInt("height"));
    }

    @Test
    public void sectionViewsShowTheResidenceNameAndTheCertificateCard() {
        base();
        // regresidence holds the division id as a string, and the region view shows that
        // division's fullname instead.
        run("data bd_admindivision {\"id\":310100,\"name\":\"Shanghai\",\"fullname\":\"China_Shanghai\"}",
            "data heo_perregion {\"id\":31,\"person\":5000000001,\"politicalstatus\":{\"id\":1010},\"regresidence\":\"310100\"}",
            "data hbss_credentialstype {\"id\":1020,\"number\":\"1020\",\"name\":\"护照\"}",
            "open heo_preoebpfile enrollid=" + LI);
        FormView region = panel("perregionpanelap");
        assertEquals("China_Shanghai", region.getModel().getValue("regresidence"));
        // With political status 1010 the party control is hidden.
        assertEquals(Boolean.FALSE, region.state("party").get("visible"));
        String card = panel("percrepanelap").state("flexpanelapcontent").toString();
        // The certificate card is drawn as text and an image, so the check reads the rendered
        // state of the content panel.
        assertTrue(card.contains("text=护照") && card.contains("text=E12345678") && card.contains("card_contact_280_150.png"));
    }

    @Test
    public void workExperienceSwitchTogglesTheStartDateAndTheCareerSection() {
        FormView file = openFile();
        // Turning isworkexp off clears and hides the work start date and collapses the career
        // section on the outer file page.
        run("item personinfobarap btnpermodify", "in personinfopanelap set beginservicedate 2012-07-01",
            "in personinfopanelap set isworkexp false");
        FormView edit = panel("personinfopanelap");
        assertNull(edit.getModel().getValue("beginservicedate"));
        assertEquals(Boolean.FALSE, edit.state("beginservicedate").get("visible"));
        assertEquals(Boolean.TRUE, file.state("advcarrerexp").get("collapse"));
    }

    @Test
    public void certificateDatesAndTypeRules() {
        openFile();
        run("item percrebarap btnpercremodify", "in percrepanelap set issuedate 2020-05-01",
            "in percrepanelap set expirationdate 2020-01-01");
        // The issue date is checked against the expiration date as soon as the second one is set,
        // not at save.
        assertEquals("error: 签发日期不可晚于有效日期，请重新选择", lastMessage());
        FormView edit = panel("percrepanelap");
        assertEquals(Boolean.TRUE, edit.state("countrycode").get("visible"));
        run("in percrepanelap set ispermanent true");
        // A permanent certificate clears the expiration date and disables its field.
        assertNull(edit.getModel().getValue("expirationdate"));
        assertEquals(Boolean.FALSE, edit.state("expirationdate").get("enabled"));
    }

    @Test
    public void certificateSaveAfterACancelledBasicInfoEditReachesTheShownCard() {
        openFile();
        // btnperclose cancels the basic info edit. The certificate save must still copy the code
        // onto the basic info card now shown, and print no error.
        run("item personinfobarap btnpermodify", "item personinfobarap btnperclose", "item percrebarap btnpercremodify",
            "in percrepanelap set code E77777777", "item percrebarap btnpercresave");
        assertEquals("E77777777", panel("personinfopanelap").getModel().getValue("code"));
        assertFalse(printed().contains("error:"));
    }

    @Test
    public void cardsCarryEditLinksOnlyWhileTheFileIsEditable() {
        base();
        run("data heo_careerexp {\"id\":71,\"person\":5000000001,\"unitname\":\"Acme\"}",
            "open heo_preoebpfile enrollid=" + LI);
        assertTrue(panel("carrerexppanelap").state("cardpanel").toString().contains("editlbl71"));
        // Rewriting the bill with enrollstatus 2 and status 1060 makes the file read only. On
        // reopen the cards lose their edit links, audit, modify and new labels are hidden, and the
        // attachment page gets editFlag false.
        run("close", "data heo_onbrdbill {\"id\":5000000001,\"name\":\"Li\",\"enrollstatus\":\"2\",\"preenrollstatus\":{\"id\":1060},"
            + "\"org\":{\"id\":100},\"onbrdtype\":{\"id\":200}}", "open heo_preoebpfile enrollid=" + LI);
        FormView file = view();
        assertFalse(panel("carrerexppanelap").state("cardpanel").toString().contains("editlbl71"));
        assertEquals(Boolean.FALSE, file.state("bar_audit").get("visible"));
        assertEquals(Boolean.FALSE, file.state("btnpermodify").get("visible"));
        assertEquals(Boolean.FALSE, panel("trainpanel").state("newlabel").get("visible"));
        assertEquals(Boolean.FALSE, panel("attachmentpanel").getFormShowParameter().getCustomParam("editFlag"));
    }

    @Test
    public void auditIsHiddenWhenOpenedFromTheHandlingPageOrAfterAPass() {
        base();
        // The statusFlag parameter hides the audit button on open. Closing the result page after a
        // passing audit returns to the file page, where the button is hidden as well.
        run("open heo_preoebpfile enrollid=" + LI + " statusFlag=true");
        assertEquals(Boolean.FALSE, view().state("bar_audit").get("visible"));
        run("close", "open heo_preoebpfile enrollid=" + LI, "item toolbarap bar_audit", "close");
        assertEquals(Boolean.FALSE, view().state("bar_audit").get("visible"));
    }

    @Test
    public void trainingEditorClosingItselfReloadsTheTrainingCards() {
        base();
        run("data heo_trainexp {\"id\":72,\"person\":5000000001,\"trainname\":\"Safety\"}", "open heo_preoebpfile enrollid=" + LI,
            "item traintoolbar bar_addtrainexp", "in trainpanel op save");
        assertEquals(2, all("heo_trainexp").size());
        assertEquals("heo_trainexp_view", panel("trainpanel").getMeta().id);
    }

    @Test
    public void educationMustKeepOneHighestDegree() {
        base();
        run("data heo_educationexp {\"id\":51,\"person\":5000000001}", "open heo_preoebpfile enrollid=" + LI,
            "item eduexpbarap btneduadd", "item eduexpbarap btnedusave");
        // A new row without the highest degree flag, next to a record without it, is refused and
        // nothing is stored; setting the flag lets the same row save.
        assertEquals("error: 必须要有一个最高学历哦~", lastMessage());
        assertEquals(1, all("heo_educationexp").size());
        run("in educationexppanelap set ishighestdegree true", "item eduexpbarap btnedusave");
        assertEquals("success: 保存成功", lastMessage());
        assertEquals(2, all("heo_educationexp").size());
        assertEquals("heo_educationexp_view", panel("educationexppanelap").getMeta().id);
    }

    @Test
    public void qualificationWithoutEndNeedsTheLongTermFlag() {
        openFile();
        run("in qualpanel click newlabel", "in qualpanel set enddate 2030-01-01", "in qualpanel set islongtime true");
        FormView edit = panel("qualpanel");
        // Long-term clears the end date and disables it; turning it off makes the end date
        // mandatory again.
        assertNull(edit.getModel().getValue("enddate"));
        assertEquals(Boolean.FALSE, edit.state("enddate").get("enabled"));
        run("in qualpanel set islongtime false");
        assertEquals(Boolean.TRUE, edit.state("enddate").get("mustinput"));
    }

    @Test
    public void socialRelationShowsTheEmployeeNumberForAColleague() {
        openFile();
        run("item socialbarap btnsocialadd", "in socialrelpanelap set isworkingroup true");
        // The employee number field shows only while the relation works in the group.
        assertEquals(Boolean.TRUE, panel("socialrelpanelap").state("empnumber").get("visible"));
        run("in socialrelpanelap set isworkingroup false");
        assertEquals(Boolean.FALSE, panel("socialrelpanelap").state("empnumber").get("visible"));
    }
}
