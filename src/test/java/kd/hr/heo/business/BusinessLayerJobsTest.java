/*
 * Each test replays one command file through commands, then reads what the jobs left behind in the
 * platform store, in the current view's model and page cache, and in the runner's printed output.
 * record finds a person's row in an entity. date and day turn dates into yyyy-MM-dd text, so
 * stored dates compare as strings and expected dates can be given as offsets from today.
 * RunnerCase starts a fresh platform before each test, so no test sees rows left by another.
 */
package kd.hr.heo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.heo.RunnerCase;

/**
 * Jobs whose data the business layer writes or keys as the plug-ins read it, each on its command
 * file runner/business-*.txt.
 */
public class BusinessLayerJobsTest extends RunnerCase {

    private void commands(String file) {
        try {
            run(Files.readAllLines(Paths.get("src/test/resources/runner/business-" + file + ".txt"),
                StandardCharsets.UTF_8).toArray(new String[0]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Scans every stored row of the entity and returns the first whose person field equals the
     * given id, or null when none does; a test that reads a field of that null fails with a
     * NullPointerException, not an assertion message.
     */
    private DynamicObject record(String entity, long person) {
        for (DynamicObject row : platform.store().all(entity)) {
            if (row.getLong("person") == person) {
                return row;
            }
        }
        return null;
    }

    /**
     * Keeps only the day part, so two dates on the same day compare equal whatever their times.
     */
    private static String date(Date date) {
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    /**
     * The day the given number of days away from the moment of the call, as yyyy-MM-dd; for
     * example day(62) names the day 62 days after today.
     */
    private static String day(int days) {
        return date(HRDateTimeUtils.addDay(new Date(), days));
    }

    @Test
    public void aTemplateSectionWithStoredDataReadsFilledOnOpen() {
        commands("collect");
        // The markers are kept in the page cache as JSON under isHaddenInput and compared here as
        // one string, so the order in which the parsed object prints its keys matters as well as
        // their values.
        Object markers = JSON.parseObject(platform.pageCache(view().getPageId()).get("isHaddenInput"));
        assertEquals("{\"inputimage1\":false,\"inputimage7\":true}", markers.toString());
    }

    @Test
    public void theConfirmedPersonsFileCarriesTheBillsMobileAndEmail() {
        commands("personfile");
        // Reads the first stored person file and checks that the confirmed bill's mobile and
        // e-mail reached it.
        DynamicObject file = platform.store().all("hr_personfile").get(0);
        assertEquals("13800000001", file.getString("phone"));
        assertEquals("li@example.com", file.getString("peremail"));
    }

    @Test
    public void anInternBillSavedThroughItsFormHasItsInternshipForTheListAndTheDialogs() {
        commands("intern");
        DynamicObject wu = record("heo_empintshp", 1000000000103L);
        // The saved intern bill's internship record ends 62 days and starts 4 days from today, and
        // the confirm dialog that follows counts two persons, both fit.
        assertEquals(day(62), date(wu.getDate("expectenddate")));
        assertTrue(printed().contains("opened heo_confirm {allperson=2, fitperson=2"));
        // the entry dialog of Li, whose bill holds no internship dates, shows her expected end
        assertTrue(printed().contains("expectenddate=" + day(90) + "}"));
        assertEquals(day(4), date(wu.getDate("startdate")));
    }

    @Test
    public void aDispatchBillSavedThroughItsFormHasItsDispatchRecordForTheEntryDialog() {
        commands("labdispch");
        // The dispatch record keeps the entry time that the bill saved, and the entry confirmation
        // prints its success message.
        assertEquals("2026-02-01", date(record("heo_emplabdispch", 1000000000002L).getDate("dispchentrytime")));
        assertTrue(printed().contains("success: 确认入场成功！"));
    }

    @Test
    public void theDispatchDateChangeRefusesADateBeforeTheBirthdayTheBillSaved() {
        commands("labdispchperson");
        // The change is refused with its error, and the stored onboarding bill keeps an effect
        // date eight days from today, so the refused date was never written.
        assertTrue(printed().contains("[heo_labdispchgdate] error: 入场日期不能早于出生日期"));
        assertEquals(day(8), date(stored("heo_onbrdbill", 1000000000002L).getDate("effectdate")));
    }

    @Test
    public void anInternBillReopensWithTheBirthdayItsUserSaved() {
        commands("internperson");
        // Both the stored personal record and the reopened form's model hold the saved birthday,
        // so the save reached the record and the reopen read it back.
        assertEquals("2003-09-09", date(record("heo_personalinfo", 1000000000101L).getDate("birthday")));
        assertEquals("2003-09-09", date((Date) view().getModel().getValue("birthday")));
    }

    @Test
    public void savingPersonalDataTwiceChangesThePersonsRecordsAndAddsNone() {
        commands("personal");
        // Two saves leave one personal data row and one certificate row: the second save updates
        // the person's records instead of adding new ones.
        assertEquals(1, platform.store().all("heo_personalinfo").size());
        assertEquals("1991-05-01", date(stored("heo_personalinfo", 61).getDate("birthday")));
        assertEquals(1030L, record("heo_perregion", 1).getLong("politicalstatus"));
        assertEquals(1, platform.store().all("heo_percre").size());
    }

    @Test
    public void theStandardBillReopensWithTheAddressItsUserSaved() {
        commands("stdbill");
        // The stored contact keeps the live code, while the reopened form shows its readable form
        // in liveshow, the region and the street joined by an underscore.
        assertEquals("9002", stored("heo_contact", 63).getString("live"));
        assertEquals("Shanghai Pudong_Bund 8", view().getModel().getValue("liveshow"));
    }

    @Test
    public void theNextStepOfAStateConfiguredToTheHandlingPageOpensThatPersonsPage() {
        commands("nextstep");
        FormView handling = view();
        // The next step lands on the handling bill for person 1, and that page then opens its head
        // view for the same person, as the printed line records.
        assertEquals("heo_enrollhandlebill", handling.getMeta().id);
        assertEquals((Object) 1L, handling.getFormShowParameter().getCustomParam("person"));
        assertTrue(printed().contains("opened heo_enrollbillhead_show {person=1} from heo_enrollhandlebill"));
    }
}
