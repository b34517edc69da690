/*
 * Drives the onboarding collection page heo_infocollection through a script of `data`, `open`, `in
 * <panel> click`, `set` and `op` commands and checks the views, the page cache and the stored
 * records. `page` seeds a person with bill 1, nine anchor-page sections and the caller's extra
 * records, then opens the page. Each section is addressed as leftcontentflex plus its page
 * sequence number, so the tests rely on the row order in `page`. The `operation` field is read
 * when the bill is seeded, so a test that changes it must restart the platform and call `page`
 * again.
 */
package kd.hr.heo.formplugin.web.infocollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.RunnerCase;

/** The sections of the collection page: view cards, edit dialogs, delete, "no such info", in-place edits. */
public class InfoCollectionSectionsTest extends RunnerCase {

    /**
     * Written into the seeded bill's operation field. JUnit creates a new test instance for each
     * test method, so the change to "3" in one test does not carry over to the others.
     */
    private String operation = "2";

    /**
     * Order matters: reference data and the bill come first, then the section rows, then the
     * caller's records, and only then is the page opened. Records passed here therefore exist when
     * the sections first draw, and a record reusing an id such as 62 is seeded after the default
     * one.
     */
    private void page(String... records) {
        run("data bos_user {\"id\":7,\"name\":\"Wang Fang\"}", "data hbss_adminorg {\"id\":30,\"name\":\"North Co\"}",
            "data bos_org {\"id\":40}", "data hbss_onbrdtype {\"id\":50}",
            "data bd_country {\"id\":1010,\"name\":\"China\"}", "data bd_country {\"id\":1020,\"name\":\"Singapore\"}",
            "data hbss_credentialstype {\"id\":1010,\"number\":\"1010_S\",\"name\":\"ID card\"}",
            "data heo_percre {\"id\":62,\"person\":1,\"ismajor\":true,\"credentialstype\":{\"id\":1010},\"number\":\"110101199001011234\"}",
            "data heo_contact {\"id\":63,\"person\":1,\"wechat\":\"lilei\",\"e1name\":\"Li Ming\",\"e1phone\":\"13700000000\"}",
            "data heo_onbrdbill {\"id\":1,\"name\":\"Li Lei\",\"mobile\":\"13800000001\",\"enrollstatus\":\"1\",\"operation\":\"" + operation + "\","
                + "\"acompany\":{\"id\":30},\"org\":{\"id\":40},\"onbrdtype\":{\"id\":50},\"trackingperson\":{\"id\":7},\"effectdate\":\"2027-01-20\"}");
        // Each row holds the section name, view page, edit page, base entity and mandatory flag.
        // Row i gets id 901+i and page sequence i+1, so Projects (index 2) is leftcontentflex3 and
        // Bank cards (index 8) is leftcontentflex9.
        String[][] sections = {
            {"Personal", "infocollpersonupdateedit", "infocollpersonupdateedit", "heo_personalinfo", "1"},
            {"Identity", "precreviewplugin", "infocollpersonpercrupdateedit", "heo_percre", "1"},
            {"Projects", "infocollprojectexpviewplugin", "infocollprojectexpedit", "heo_projectexp", "0"},
            {"Training", "infocolltrainexpviewplugin", "infocolltrainexpedit", "heo_trainexp", "0"},
            {"Languages", "infocolllanguageviewplugin", "infocolllanguageabilityedit", "heo_languages", "0"},
            {"Family", "infocollectionsocialviewplugin", "infocollectionsocialrelupdateedit", "heo_socialrel", "0"},
            {"Contact", "infocollectioncontactedit", "heo_collcontact_update", "heo_contact", "1"},
            {"Work", "infocollcareerexperienceviewplugin", "infocollcareerexperienceedit", "heo_careerexp", "0"},
            {"Bank cards", "infocollbankcardviewplugin", "infocollbankcardedit", "heo_bankcard", "0"}};
        for (int i = 0; i < sections.length; i++) {
            String[] s = sections[i];
            run("data heo_anchorrelatepage {\"id\":" + (901 + i) + ",\"name\":\"" + s[0] + "\",\"pagenumber\":\"heo_infocollection\","
                + "\"enable\":\"1\",\"pageseq\":" + (i + 1) + ",\"viewpage\":\"" + s[1] + "\",\"editpage\":\"" + s[2]
                + "\",\"basepage\":\"" + s[3] + "\",\"ismustinput\":\"" + s[4] + "\"}");
        }
        // With no arguments, as in `page()`, this runs an empty command list and only the defaults
        // are present.
        run(records);
        run("open heo_infocollection id=1L");
    }

    private List<DynamicObject> all(String entity) {
        return platform.store().all(entity);
    }

    @Test
    public void aRecordIsEditedInItsDialogAndItsLengthFollowsTheDates() {
        page("data heo_projectexp {\"id\":71,\"person\":1,\"projectname\":\"Robot\",\"startdate\":\"2019-01-01\",\"enddate\":\"2019-07-01\"}");
        // Clicking edit71 in the Projects panel opens the project's edit dialog for record 71.
        run("in leftcontentflex3 click edit71");
        assertEquals("infocollprojectexpedit", view().getMeta().id);
        // Moving the end date from 2019-07-01 to 2019-10-01 makes the span 9 months from
        // 2019-01-01, which is the projecttime checked next.
        run("set enddate 2019-10-01", "op save");
        // The dialog returns to the collection page after saving, which the next two assertions
        // confirm.
        assertEquals("9", all("heo_projectexp").get(0).getString("projecttime"));
        assertEquals("heo_infocollection", view().getMeta().id);
        assertTrue(view().getMessages().contains("success: 保存成功"));
        // A new training record from 2020-01-01 to 2020-03-01 gets trainlength 2 and is linked to
        // person 1 of the open bill.
        run("in leftcontentflex4 click newlabel", "set startdate 2020-01-01", "set enddate 2020-03-01", "op save");
        DynamicObject training = all("heo_trainexp").get(0);
        assertEquals(1L, training.getLong("person"));
        assertEquals("2", training.getString("trainlength"));
        // Setting familiarity on a new language record fills both the listen and the write levels
        // with level 3.
        run("data hbss_languagelevel {\"id\":3,\"name\":\"Fluent\"}", "in leftcontentflex5 click newlabel", "set familiarity 3");
        assertEquals(3L, ((DynamicObject) view().getModel().getValue("listen")).getLong("id"));
        assertEquals(3L, ((DynamicObject) view().getModel().getValue("write")).getLong("id"));
    }

    @Test
    public void aNewRecordAfterAnEditIsStoredBesideTheEditedOne() {
        page("data heo_projectexp {\"id\":71,\"person\":1,\"projectname\":\"Robot\"}");
        // An edit-and-save of 71 followed by a new record must add a second row rather than
        // overwrite 71, so the count is 2 and 71 keeps its name.
        run("in leftcontentflex3 click edit71", "op save", "in leftcontentflex3 click newlabel", "set projectname Drone", "op save");
        assertEquals(2, all("heo_projectexp").size());
        assertEquals("Robot", stored("heo_projectexp", 71).getString("projectname"));
    }

    @Test
    public void deletingAsksOnlyForTheLastRecordOfASection() {
        page("data heo_projectexp {\"id\":71,\"person\":1,\"projectname\":\"Robot\"}",
            "data heo_projectexp {\"id\":72,\"person\":1,\"projectname\":\"Drone\"}",
            "data heo_trainexp {\"id\":73,\"person\":1,\"trainname\":\"Safety\"}");
        // Projects has two records, so deleting 72 removes it without a confirmation dialog.
        run("in leftcontentflex3 click delete72");
        assertEquals(1, all("heo_projectexp").size());
        // Training has only record 73, so deleting it opens the heo_deletewindows confirmation,
        // labelled with the section name.
        run("in leftcontentflex4 click delete73");
        assertEquals("heo_deletewindows", view().getMeta().id);
        assertEquals("Training", text("changelabel2"));
        // Saving the training record sets the section's marker inputimage4 to false in the page
        // cache entry isHaddenInput. The 4 is the Training page sequence.
        run("close", "in leftcontentflex4 click edit73", "op save");
        assertTrue(platform.pageCache(view().getPageId()).get("isHaddenInput").contains("\"inputimage4\":false"));
        // Confirming the delete empties the section, the marker goes back to true and the dialog
        // closes returning true.
        run("in leftcontentflex4 click delete73", "click delete");
        assertTrue(all("heo_trainexp").isEmpty());
        assertTrue(platform.pageCache(view().getPageId()).get("isHaddenInput").contains("\"inputimage4\":true"));
        assertTrue(printed().contains("closed heo_deletewindows returning true"));
    }

    @Test
    public void noSuchInfoIsKeptPerSectionAndCanBeTakenBack() {
        page();
        // Checking "no such info" on the Languages panel stores a heo_otherinfo row keyed by that
        // section's edit page, with checkstatus "1".
        run("in leftcontentflex5 set checkbox true");
        DynamicObject other = all("heo_otherinfo").get(0);
        assertEquals("infocolllanguageabilityedit", other.getString("pagecode"));
        assertEquals("1", other.getString("checkstatus"));
        // Unchecking updates the same row to "0" instead of adding a second one.
        run("in leftcontentflex5 set checkbox false");
        assertEquals(1, all("heo_otherinfo").size());
        assertEquals("0", all("heo_otherinfo").get(0).getString("checkstatus"));
    }

    @Test
    public void aRelationInTheCompanyShowsItsEmployeeNumberAndAWrongIdNumberIsFlagged() {
        page();
        // A new Family record with isworkingroup shows the employee-number field. Its tip names
        // North Co, the company of the seeded bill.
        run("in leftcontentflex6 click newlabel", "set documentnumber 123", "set isworkingroup true");
        assertEquals(Boolean.TRUE, view().state("empnumber").get("visible"));
        assertEquals("该人员也在你即将入职的North Co任职", String.valueOf(view().state("isworkingroup").get("tips")));
        // Type 1010 is the ID-card type, so the document number 123 set above is reported as badly
        // formatted.
        run("set documenttype 1010");
        assertEquals("error: 身份证号码格式不正确，请重新填写", view().getMessages().get(0));
        run("set isworkingroup false");
        assertEquals(Boolean.FALSE, view().state("empnumber").get("visible"));
    }

    @Test
    public void personalDataEditedInPlaceDerivesAgePinyinAndTheChineseOnlyFields() {
        page("data heo_personalinfo {\"id\":61,\"person\":1,\"name\":\"Li Lei\",\"nationality\":{\"id\":1010}}");
        // The personal section is switched to edit mode and edited in place inside the collection
        // page rather than in a dialog.
        run("in leftcontentflex1 item advcontoolbarap billinfo_edit", "in leftcontentflex1 set birthday 2000-01-01",
            "in leftcontentflex1 set chinesename Lei", "in leftcontentflex1 set nationality 1020",
            "in leftcontentflex1 set isworkexp true");
        // The embedded personal view is read directly, because the commands above ran inside
        // leftcontentflex1.
        kd.bos.mvc.form.FormView personal = platform.embedded(view(), "leftcontentflex1");
        // Only a lower bound on the age is checked, so the result depends on the birthday
        // 2000-01-01 and today's date.
        assertTrue(((Number) personal.getModel().getValue("age")).intValue() >= 26);
        assertEquals("Lei", personal.getModel().getValue("chinesetopinyin"));
        assertEquals("L", personal.getModel().getValue("pinyinacronym"));
        // Nationality 1020 (Singapore) is not 1010 (China), so the folk field is hidden. isworkexp
        // true makes beginservicedate mandatory.
        assertEquals(Boolean.FALSE, personal.state("folk").get("visible"));
        assertEquals(Boolean.TRUE, personal.state("beginservicedate").get("mustinput"));
        run("in leftcontentflex1 item advcontoolbarap billinfo_save");
        assertTrue(view().getMessages().contains("success: 保存成功"));
    }

    @Test
    public void theIdentityCardShowsTheMajorDocumentAndItsEditorFollowsTheType() {
        page();
        // The identity card opens the editor for the major certificate 62, whose type 1010 shows
        // the front upload panel and hides the passport panel.
        run("in leftcontentflex2 click editimage");
        assertEquals("infocollpersonpercrupdateedit", view().getMeta().id);
        assertEquals(62L, view().getModel().getDataEntity().getLong("id"));
        assertEquals(Boolean.TRUE, view().state("frontflex").get("visible"));
        assertEquals(Boolean.FALSE, view().state("passportflex").get("visible"));
        // The test picture cannot be recognised, so the OCR error is the first message.
        run("upload frontimageap src/test/resources/runner/infocoll-idcard.png");
        assertEquals("error: ocr识别失败请重新上传！", view().getMessages().get(0));
        // A permanent certificate has no expiry, so expirationdate is disabled.
        run("set ispermanent true");
        assertEquals(Boolean.FALSE, view().state("expirationdate").get("enabled"));
    }

    @Test
    public void aPassportCardShowsItsCountryCode() {
        // The second heo_percre 62 is seeded after the default one and switches the major
        // certificate to the passport type 1020 with country 1020.
        page("data hbss_credentialstype {\"id\":1020,\"name\":\"护照\"}",
            "data heo_percre {\"id\":62,\"person\":1,\"ismajor\":true,\"credentialstype\":{\"id\":1020},\"code\":\"E123\","
                + "\"countrycode\":{\"id\":1020},\"expirationdate\":\"2030-05-01\"}");
        // The card is checked through the string form of its flexcontext state. The expiry
        // 2030-05-01 is shown with dots as 2030.05.01.
        String card = String.valueOf(platform.embedded(view(), "leftcontentflex2").state("flexcontext"));
        assertTrue(card, card.contains("text=Singapore"));
        assertTrue(card.contains("text=2030.05.01"));
    }

    @Test
    public void theContactSummaryShowsFilledAccountsAndEmergencyContacts() {
        page();
        // The seed has a wechat value and emergency contact 1, no qq and no emergency contact 2.
        // So the qq panel is hidden and the second contact shows the "not filled" text.
        kd.bos.mvc.form.FormView contact = platform.embedded(view(), "leftcontentflex7");
        assertEquals("lilei", contact.state("labelwechat").get("text"));
        assertEquals(Boolean.FALSE, contact.state("qqpanelap").get("visible"));
        assertEquals("Li Ming", contact.state("labele1name").get("text"));
        assertEquals("未填写", contact.state("labele2name").get("text"));
        // The modify link opens heo_collcontactmsg_update for person 1 from the contact view.
        run("in leftcontentflex7 click msgmodifylab");
        assertTrue(printed().contains("opened heo_collcontactmsg_update {person=1} from infocollectioncontactedit"));
    }

    @Test
    public void savingTheMessagePanelRedrawsTheCheckSidebar() {
        page();
        // Saving the message panel reports success on heo_infocollection and opens
        // heo_operationlog. The last assertion checks that no Java exception text is printed.
        run("in leftcontentflex7 click msgmodifylab", "in leftcontentflex7 click msgsavelab");
        assertTrue(printed().contains("[heo_infocollection] success: 保存成功"));
        assertTrue(printed(), printed().contains("opened heo_operationlog"));
        assertFalse(printed().contains("error: java"));
    }

    @Test
    public void workTenureFollowsTheDatesAndASubmittedPersonCanNoLongerEditCards() {
        page("data heo_bankcard {\"id\":81,\"person\":1,\"bankcardnum\":\"6222000011112222\"}");
        // From 2020-01-01 to 2023-07-01 the tenure is 3.5. stripTrailingZeros makes the check
        // independent of the decimal's scale.
        run("in leftcontentflex8 click newlabel", "set startdate 2020-01-01", "set enddate 2023-07-01", "set unitname \"Old Co\"", "op save");
        DynamicObject career = all("heo_careerexp").get(0);
        assertEquals("3.5", career.getBigDecimal("tenuretime").stripTrailingZeros().toPlainString());
        assertEquals(1L, career.getLong("person"));
        // The bill is seeded again in the submitted state "3". setUp restarts the platform so page
        // starts from a fresh store.
        operation = "3";
        setUp();
        page("data heo_bankcard {\"id\":81,\"person\":1,\"bankcardnum\":\"6222000011112222\"}");
        kd.bos.mvc.form.FormView cards = platform.embedded(view(), "leftcontentflex9");
        // Once the bill is submitted, the bank card's edit is hidden, its delete is disabled and
        // the Projects new link is hidden.
        assertEquals(Boolean.FALSE, cards.state("edit81").get("visible"));
        assertEquals(Boolean.FALSE, cards.state("delete81").get("enabled"));
        assertEquals(Boolean.FALSE, platform.embedded(view(), "leftcontentflex3").state("newlabel").get("visible"));
    }

    /**
     * Called by workTenureFollowsTheDatesAndASubmittedPersonCanNoLongerEditCards to restart the
     * platform before seeding the page a second time.
     */
    private void setUp() {
        startPlatform();
    }

    @Test
    public void contactDataIsEditedInPlaceWithTheAddressInADialog() {
        page();
        // The contact page is opened on its own. liveshow opens the address dialog, whose address
        // and lgaddress end up in live and liveaddress, while wechat is left as seeded.
        run("open heo_collcontact_update id=1L", "item advcontoolbarap billinfo_edit", "click liveshow",
            "set address Shanghai", "set lgaddress \"8 River Road\"", "click btnconfirm", "item advcontoolbarap billinfo_save");
        DynamicObject contact = all("heo_contact").get(0);
        assertEquals("Shanghai", contact.getString("live"));
        assertEquals("8 River Road", contact.getString("liveaddress"));
        assertEquals("lilei", contact.getString("wechat"));
    }

    @Test
    public void aNewHighestDegreeTakesTheFlagFromTheOldOne() {
        page("data heo_educationexp {\"id\":91,\"person\":1,\"major\":\"Maths\",\"ishighestdegree\":true}");
        // Education is not among the nine rows of page. It is registered here with page sequence
        // 10, and the page is closed and reopened so the section appears as leftcontentflex10.
        run("data heo_anchorrelatepage {\"id\":990,\"name\":\"Education\",\"pagenumber\":\"heo_infocollection\",\"enable\":\"1\","
            + "\"pageseq\":10,\"viewpage\":\"infocolleducationexpviewplugin\",\"editpage\":\"infocolleducationexpupdateedit\","
            + "\"basepage\":\"heo_educationexp\",\"ismustinput\":\"1\"}", "close", "open heo_infocollection id=1L",
            "in leftcontentflex10 click newlabel", "set isauthendegree true");
        // Marking the degree as authenticated makes degreeauthnumber mandatory.
        assertEquals(Boolean.TRUE, view().state("degreeauthnumber").get("mustinput"));
        // Saving a new highest degree clears the flag on record 91, so only the new record, second
        // in the store, keeps it.
        run("set major Physics", "set ishighestdegree true", "op save");
        assertEquals(false, stored("heo_educationexp", 91).getBoolean("ishighestdegree"));
        assertEquals(true, all("heo_educationexp").get(1).getBoolean("ishighestdegree"));
    }

    @Test
    public void theHealthCertificateShowsItsCardAndTakesANewPicture() {
        page("data htd_intshpbill {\"id\":1,\"healthcertifypic\":\"old.png\"}");
        // The health certificate card shows the picture stored on intern bill 1. The upload page
        // then replaces old.png with a URL ending in the uploaded file's name.
        run("open collhealthcertifypicplugin id=1L");
        assertTrue(String.valueOf(view().state("flexcontext")).contains("healthcard"));
        run("close", "open healthcertifypicplugin id=1L", "upload healthcertifypic src/test/resources/runner/infocoll-idcard.png");
        assertTrue(stored("htd_intshpbill", 1).getString("healthcertifypic").endsWith("/infocoll-idcard.png"));
    }

    @Test
    public void theHealthCertificatePictureIsSavedWhenTheIdComesBackAsAnInteger() {
        page("data htd_intshpbill {\"id\":1,\"healthcertifypic\":\"old.png\"}");
        // The json:1 form passes the id as an integer instead of the long 1L. The picture must
        // still be saved on bill 1.
        run("open healthcertifypicplugin id=json:1", "upload healthcertifypic src/test/resources/runner/infocoll-idcard.png");
        assertTrue(stored("htd_intshpbill", 1).getString("healthcertifypic").endsWith("/infocoll-idcard.png"));
    }
}
