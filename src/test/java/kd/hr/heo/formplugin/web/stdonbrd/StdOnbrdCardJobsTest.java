/*
 * Checks the cards embedded in the standard onboarding bill: credential, education, work, bank and
 * emergency contact, each with a view page and an editor. Scripts prefix steps with "in" and a
 * panel, or "item" and a toolbar, to act inside a card. Results are read back from the store
 * through all() and from the card pages through page(). Each test seeds bill 1 for person 1 with
 * an audit status: A leaves the cards editable, while B hides their links and buttons.
 */
package kd.hr.heo.formplugin.web.stdonbrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/**
 * The cards of the standard onboarding bill: FileCommonPlugin's card buttons, StdMagicFunNullPlugin
 * and the pages of stdonbrd/file (credential, education, work, bank and emergency contacts).
 */
public class StdOnbrdCardJobsTest extends RunnerCase {

    /**
     * Seeds user 7, two credential types, two diplomas, a relationship and org 301, and bill 1
     * with the given audit status and an ID card certificate.
     */
    private void bill(String auditStatus) {
        run("user 7",
            "data hbss_credentialstype {\"id\":1010,\"name\":\"ID card\",\"isidentity\":true}",
            "data hbss_credentialstype {\"id\":1020,\"name\":\"Passport\",\"isidentity\":false}",
            "data hbss_diploma {\"id\":5,\"name\":\"Bachelor\"}",
            "data hbss_diploma {\"id\":6,\"name\":\"Master\"}",
            "data hbss_relationship {\"id\":71,\"name\":\"Father\"}", "data hbss_adminorg {\"id\":301,\"name\":\"Sales\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"billresource\":\"1\",\"auditstatus\":\"" + auditStatus + "\",\"aadminorg\":{\"id\":301},"
                + "\"enrollstatus\":\"1\",\"hasprobationperiod\":\"0\",\"certificatetype\":{\"id\":1010},"
                + "\"certificatenumber\":\"110101199001011234\"}");
    }

    /**
     * Searches from the newest open page, so a form open more than once yields its latest page.
     * Returns null when none is open.
     */
    private FormView page(String formId) {
        List<FormView> open = platform.openViews();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (formId.equals(open.get(i).getMeta().id)) {
                return open.get(i);
            }
        }
        return null;
    }

    /**
     * Returns every stored record of an entity.
     */
    private List<DynamicObject> all(String entity) {
        return platform.store().all(entity);
    }

    @Test
    public void educationAddedFromTheEmptyCardNeedsAHighestDegree() {
        bill("A");
        // A degree saved from the empty card without the highest flag is refused, and nothing is
        // stored.
        run("open heo_stdonbrdbill pk=1", "in educationexppanelap click newlabel",
            "in educationexppanelap set education 5", "item eduexpbarap btnedusave");
        assertTrue(printed().contains("[heo_stdeduexp_update] error: 必须要有一个最高学历哦~"));
        assertTrue(all("heo_educationexp").isEmpty());
        // With the highest flag set, the same save stores one record for person 1. The error is
        // printed only once, so this second save raised none.
        run("in educationexppanelap set ishighestdegree true", "item eduexpbarap btnedusave");
        assertEquals(1, all("heo_educationexp").size());
        assertEquals(1L, all("heo_educationexp").get(0).getLong("person"));
        // the corrected save closes the editor: the panel shows the cards again
        assertEquals(1, count("error: 必须要有一个最高学历哦~"));
        assertTrue(page("heo_stdeduexp_view") != null);
        assertFalse((Boolean) view().state("btnedusave").get("visible"));
    }

    private int count(String text) {
        // Counts occurrences of the text. Limit -1 keeps trailing empty pieces, so a match at the
        // very end still counts: "aXbX" split on X gives three pieces, which means two matches.
        return printed().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void deletingTheHighestDegreeMovesTheFlagToTheLatestOther() {
        bill("A");
        // Record 22 holds the highest flag and record 21 does not. The first delete is cancelled
        // and keeps both.
        run("data heo_educationexp {\"id\":21,\"person\":1,\"schoolrecord\":\"City College\",\"education\":{\"id\":5},"
                + "\"ishighestdegree\":false,\"gradutiondate\":\"2012-07-01\"}",
            "data heo_educationexp {\"id\":22,\"person\":1,\"schoolrecord\":\"State Univ\",\"education\":{\"id\":6},"
                + "\"ishighestdegree\":true,\"gradutiondate\":\"2015-07-01\"}",
            "open heo_stdonbrdbill pk=1", "in educationexppanelap click deletelbl22", "in educationexppanelap answer Cancel");
        assertEquals(2, all("heo_educationexp").size());
        // Confirming the delete removes 22 and gives the flag to 21, the only record left.
        run("in educationexppanelap click deletelbl22", "in educationexppanelap answer OK");
        assertNull(stored("heo_educationexp", 22));
        assertTrue(stored("heo_educationexp", 21).getBoolean("ishighestdegree"));
    }

    @Test
    public void cardsOfASubmittedBillHaveNoEditLinks() {
        // With status B, the bank card view has no delete link for card 41 and the add button is
        // hidden.
        bill("B");
        run("data heo_bankcard {\"id\":41,\"person\":1,\"bank\":\"City Bank\",\"number\":\"6222\"}",
            "open heo_stdonbrdbill pk=1");
        assertFalse(String.valueOf(page("heo_stdbankcard_view").getStates()).contains("dellabel41"));
        assertEquals(Boolean.FALSE, page("heo_stdonbrdbill").state("bar_addbank").get("visible"));
        // After status A is reseeded and the bill reopened, the delete link shows again.
        run("close", "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"billresource\":\"1\",\"auditstatus\":\"A\",\"enrollstatus\":\"1\"}",
            "open heo_stdonbrdbill pk=1");
        assertTrue(String.valueOf(page("heo_stdbankcard_view").getStates()).contains("dellabel41"));
    }

    @Test
    public void bankCardIsAddedSavedAndDeleted() {
        bill("A");
        // Adding and saving a bank card stores it for person 1 and shows it in the view page.
        run("open heo_stdonbrdbill pk=1", "item banktoolbar bar_addbank", "in bankpanel set bank \"City Bank\"",
            "in bankpanel set number 6222", "item banktoolbar bar_savebank");
        DynamicObject card = all("heo_bankcard").get(0);
        assertEquals("6222", card.getString("number"));
        assertEquals(1L, card.getLong("person"));
        assertEquals("heo_stdbankcard_view", page("heo_stdbankcard_view").getMeta().id);
        // The delete link id ends with the card's pk. After the delete is confirmed, the last
        // printed line is a message back to the bill that names the bank panel.
        run("in bankpanel click dellabel" + card.getPkValue(), "in bankpanel answer OK");
        assertTrue(all("heo_bankcard").isEmpty());
        assertTrue(printed().endsWith("targetPanel=bankpanel} from heo_stdonbrdbill\n"));
    }

    @Test
    public void workExperienceIsSavedWithItsTenureOrCancelled() {
        bill("A");
        // Cancelling the work editor stores nothing and shows the empty page.
        run("open heo_stdonbrdbill pk=1", "item inquiretoolbarap bar_editwork", "in carrerexppanelap set company Acme",
            "item inquiretoolbarap bar_canwork");
        assertTrue(all("heo_careerexp").isEmpty());
        assertEquals("heo_stdnullpage", page("heo_stdnullpage").getMeta().id);
        run("item inquiretoolbarap bar_editwork", "in carrerexppanelap set company Acme",
            "in carrerexppanelap set startdate 2012-08-01", "in carrerexppanelap set enddate 2020-02-01",
            "item inquiretoolbarap bar_savework");
        DynamicObject work = all("heo_careerexp").get(0);
        // 2012-08-01 to 2020-02-01 is 7 years and 6 months, which is saved as 7.5 with unit 2.
        assertEquals("7.5", work.getString("tenuretime"));
        assertEquals("2", work.getString("tenuretimeunit"));
    }

    @Test
    public void emergencyContactIsCheckedThenSavedAndShown() {
        bill("A");
        // A phone of 123 fails the format check for contact 1.
        run("open heo_stdonbrdbill pk=1", "in contactpanelap click urgencemodifylab",
            "in contactpanelap in urgupdatepanelap set e1name Wang", "in contactpanelap in urgupdatepanelap set e1relation 71",
            "in contactpanelap in urgupdatepanelap set e1phone 123", "in contactpanelap click urgencesavelab");
        assertTrue(printed().contains("[heo_stdcontact_view] error: 紧急联系人1联系电话格式有误，请重新填写"));
        // A second contact with only a name is incomplete, and nothing is stored.
        run("in contactpanelap in urgupdatepanelap set e2name Zhao", "in contactpanelap in urgupdatepanelap set e1phone 13900000000",
            "in contactpanelap click urgencesavelab");
        assertTrue(printed().contains("error: 请将紧急联系人2的信息补充完整或清空"));
        assertTrue(all("heo_contact").isEmpty());
        // Clearing that name lets the save pass. The view shows the relation by name and a
        // placeholder for the empty second contact.
        run("in contactpanelap in urgupdatepanelap set e2name \"\"", "in contactpanelap click urgencesavelab");
        DynamicObject contact = all("heo_contact").get(0);
        assertEquals("13900000000", contact.getString("e1phone"));
        FormView shown = page("heo_stdcontact_view");
        assertEquals("Father", shown.state("labele1relation").get("text"));
        assertEquals("未填写", shown.state("labele2name").get("text"));
    }

    @Test
    public void aNewMajorCredentialReplacesTheBillsCertificateAfterConfirm() {
        bill("A");
        // Credential 11 is already major, so saving a passport marked as major asks whether to
        // replace it.
        run("data heo_percre {\"id\":11,\"person\":1,\"credentialstype\":{\"id\":1010},\"code\":\"110101199001011234\","
                + "\"cardname\":\"Li\",\"ismajor\":true}",
            "open heo_stdonbrdbill pk=1", "item percrebarap btnpercremodify",
            "in percrepanelap set credentialstype 1020", "in percrepanelap set code E777", "in percrepanelap set ismajor true",
            "item percrebarap btnpercresave");
        assertTrue(printed().contains("confirm YesNo: 已有主证件，是否替换为当前证件？"));
        run("answer Yes");
        // After Yes, the bill takes the new number and type, and both credentials stay stored.
        DynamicObject bill = stored("heo_onbrdbill", 1);
        assertEquals("E777", bill.getString("certificatenumber"));
        assertEquals(1020L, bill.getLong("certificatetype"));
        assertEquals(2, all("heo_percre").size());
        assertEquals("heo_stdpercre_view", page("heo_stdpercre_view").getMeta().id);
    }

    @Test
    public void deletingTheMajorCredentialClearsTheBillsCertificate() {
        bill("A");
        run("data heo_percre {\"id\":11,\"person\":1,\"credentialstype\":{\"id\":1010},\"code\":\"110101199001011234\","
                + "\"cardname\":\"Li\",\"ismajor\":true}",
            "data heo_percre {\"id\":12,\"person\":1,\"credentialstype\":{\"id\":1020},\"code\":\"E1\",\"ismajor\":false}",
            "open heo_stdonbrdbill pk=1", "in percrepanelap click deleoplabel12", "in percrepanelap answer OK");
        // Deleting the non-major credential leaves the bill's certificate as it was.
        assertNull(stored("heo_percre", 12));
        assertEquals("110101199001011234", page("heo_stdonbrdbill").getModel().getValue("certificatenumber"));
        // Deleting the major credential clears the bill's certificate type and leaves the empty
        // page shown.
        run("in percrepanelap click deleoplabel11", "in percrepanelap answer OK");
        assertTrue(all("heo_percre").isEmpty());
        assertNull(page("heo_stdonbrdbill").getModel().getValue("certificatetype"));
        assertEquals("heo_stdnullpage", page("heo_stdnullpage").getMeta().id);
    }

    @Test
    public void theCredentialEditorFollowsThePermanentFlagAndTheType() {
        bill("A");
        run("open heo_stdonbrdbill pk=1", "item percrebarap btnpercremodify", "in percrepanelap set expirationdate 2030-01-01",
            "in percrepanelap set ispermanent true", "in percrepanelap set credentialstype 1020");
        // Marking the credential permanent clears and locks the expiration date. The passport type
        // shows the country code field.
        FormView editor = page("heo_stdpercre_update");
        assertNull(editor.getModel().getValue("expirationdate"));
        assertEquals(Boolean.FALSE, editor.state("expirationdate").get("enabled"));
        assertEquals(Boolean.TRUE, editor.state("countrycode").get("visible"));
        // the first credential of a person becomes the major one
        assertTrue((Boolean) editor.getModel().getValue("ismajor"));
        // The card name defaults to the bill's person name.
        assertEquals("Li", editor.getModel().getValue("cardname").toString());
    }

    @Test
    public void aNewHighestDegreeTakesTheFlagFromTheOldOne() {
        bill("A");
        // Record 22 is the existing highest degree. Marking the new degree as highest and
        // authenticated brings a tip on the bill that names Master.
        run("data hbss_college {\"id\":127030,\"name\":\"Other\"}",
            "data heo_educationexp {\"id\":22,\"person\":1,\"schoolrecord\":\"State Univ\",\"education\":{\"id\":6},"
                + "\"ishighestdegree\":true}",
            "open heo_stdonbrdbill pk=1", "item eduexpbarap btneduadd", "in educationexppanelap set isauthendegree true",
            "in educationexppanelap set ishighestdegree true", "in educationexppanelap set schoolrecord \"Night School\"");
        assertTrue(printed().contains("[heo_stdonbrdbill] tip: Master已是最高学历,保存后此学历将变更为最高学历"));
        FormView editor = page("heo_stdeduexp_update");
        // An authenticated degree makes its number mandatory, and the graduate school is set to
        // college 127030.
        assertEquals(Boolean.TRUE, editor.state("degreeauthnumber").get("mustinput"));
        assertEquals(127030L, ((DynamicObject) editor.getModel().getValue("graduateschool")).getLong("id"));
        run("item eduexpbarap btnedusave");
        // Saving moves the flag from 22 to the new record, leaving two records.
        assertFalse(stored("heo_educationexp", 22).getBoolean("ishighestdegree"));
        assertEquals(2, all("heo_educationexp").size());
    }

    @Test
    public void anEmptyCardHidesAllItsPanelButtonsAfterASubmit() {
        bill("A");
        // Bill 1 is reseeded with the fields a submit needs, and the empty education card's editor
        // is opened before submitting.
        run("data hbss_adminorg {\"id\":301,\"name\":\"Sales\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li\",\"billresource\":\"1\",\"auditstatus\":\"A\",\"enrollstatus\":\"1\","
                + "\"age\":30,\"aadminorg\":{\"id\":301},\"aposition\":{\"id\":401},\"createtime\":\"2026-12-01 09:00:00\"}",
            "open heo_stdonbrdbill pk=1", "in educationexppanelap click newlabel");
        assertEquals(Boolean.TRUE, view().state("btnedusave").get("visible"));
        run("op submit");
        assertEquals("B", stored("heo_onbrdbill", 1).getString("auditstatus"));
        // The assertion message names any button that is still visible.
        for (String button : new String[]{"btneduadd", "btneduclose", "btnedusave"}) {
            assertEquals(button, Boolean.FALSE, view().state(button).get("visible"));
        }
        // Submit also hides the new label of the empty page.
        assertEquals(Boolean.FALSE, page("heo_stdnullpage").state("newlabel").get("visible"));
    }

    @Test
    public void aBillOpenedToViewHidesTheLinksOfEveryCard() {
        bill("A");
        // Opening from the list link shows the bill with the op panels of the education, work and
        // bank cards hidden.
        run("data heo_educationexp {\"id\":22,\"person\":1,\"schoolrecord\":\"State Univ\",\"ishighestdegree\":true}",
            "data heo_careerexp {\"id\":31,\"person\":1,\"company\":\"Acme\"}",
            "data heo_bankcard {\"id\":41,\"person\":1,\"bank\":\"City Bank\"}",
            "list heo_stdonbrdbill", "link name 0");
        assertEquals(Boolean.FALSE, page("heo_stdeduexp_view").state("oppanel22").get("visible"));
        assertEquals(Boolean.FALSE, page("heo_stdcarrerexp_view").state("oppanel31").get("visible"));
        assertEquals(Boolean.FALSE, page("heo_stdbankcard_view").state("oppanel41").get("visible"));
    }
}
