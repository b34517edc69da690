/*
 * Before each test, storeData runs only the data and user lines of the shared command file, so
 * every test starts from the same stored rows and current user and then drives its own pages with
 * run. The tests check that pages needing form metadata open, save and list as expected. They
 * cover portal login messages, social relations, the pre-entry file, attachment uploads, work
 * table cards and passport editing.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.hr.heo.RunnerCase;

/** Jobs that stopped on missing form metadata, on the data of runner/metadata-jobs.txt. */
public class MetadataJobsTest extends RunnerCase {

    @Before
    public void storeData() throws IOException {
        // Every other command in the file is skipped here, so opening pages is left to each test.
        run(Files.readAllLines(Paths.get("src/test/resources/runner/metadata-jobs.txt"), StandardCharsets.UTF_8).stream()
            .filter(line -> line.startsWith("data ") || line.startsWith("user ")).toArray(String[]::new));
    }

    /**
     * Clicks a card, collects the primary keys of the list it opens, then closes that list so that
     * the next card is clicked on the work table again.
     */
    private List<Object> listed(String card) {
        run("click " + card);
        List<Object> ids = ((ListView) view()).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        run("close");
        return ids;
    }

    @Test
    public void eachEmptyLoginFieldGivesItsOwnMessage() {
        // Login is tried three times, each time with one more field filled, and each attempt adds
        // one error message, so the list holds exactly these three in this order.
        run("open heo_portal", "op login", "set telephone +8613800000001", "op login",
            "set validate text:num1+num2+num3+num4", "op login");
        assertEquals(Arrays.asList("error: 手机号不允许为空！", "error: 验证码无效，请重新输入！", "error: 密码不允许为空！"),
            view().getMessages());
    }

    @Test
    public void aSocialRelationTakesItsDocumentTypeBeforeItsNumber() {
        run("open heo_infocollection id=21L", "in leftcontentflex8 click newlabel", "set documenttype 1010",
            "set documentnumber 110101199001011237", "op save");
        // Any exception text the runner printed during the save fails the test, besides the stored
        // document type and number checked below.
        assertFalse(printed().contains("Exception"));
        DynamicObject relation = platform.store().all("heo_socialrel").get(0);
        assertEquals(1010L, relation.getLong("documenttype"));
        assertEquals("110101199001011237", relation.getString("documentnumber"));
    }

    @Test
    public void theFileOfAPersonWithoutARegionRecordOpensWhole() {
        run("open heo_preoebpfile enrollid=31");
        // The region panel shows an empty residence instead of failing, and the contact and
        // operation log panels still open their forms.
        assertEquals("", platform.embedded(view(), "perregionpanelap").getModel().getValue("regresidence"));
        assertEquals("heo_contact_view", platform.embedded(view(), "contactpanelap").getMeta().id);
        assertEquals("heo_operationlog", platform.embedded(view(), "flexoperationlog").getMeta().id);
    }

    @Test
    public void theAttachmentSectionTakesAnUploadThatClearsItsMarker() {
        run("open heo_colltemplate_collect id=51L templateId=55L",
            "in leftcontentflex3 upload attachmentpanel src/test/resources/runner/infocoll-idcard.png", "close",
            "open heo_colltemplate_collect id=51L templateId=55L");
        DynamicObject attachment = platform.store().all("bos_attachment").get(0);
        assertEquals("heo_infocollection", attachment.getString("formid"));
        // The upload is stored against the collection form and bill 51, and reopening the page
        // reads the marker of inputimage3 as false.
        assertEquals("51", attachment.getString("pk"));
        String markers = platform.pageCache(view().getPageId()).get("isHaddenInput");
        assertEquals(false, JSON.parseObject(markers).get("inputimage3"));
    }

    @Test
    public void eachWorkTableListShowsOnlyTheBillsItsCardCounted() {
        run("open onbrdworktablegridplugin", "open transactionviewcardedit");
        // Each card's list holds just the one bill that the card counts; the warning cards are
        // checked after the transaction card page is closed.
        assertEquals(Arrays.asList(61L), listed("lblcount0"));
        assertEquals(Arrays.asList(62L), listed("lblcount1"));
        run("close", "open warningcardedit");
        assertEquals(Arrays.asList(63L), listed("lblloginwarn"));
        assertEquals(Arrays.asList(64L), listed("lblnocommit"));
    }

    @Test
    public void aStoredPassportIsEditedAndSavedOnTheStandardBill() {
        run("open heo_stdonbrdbill pk=71", "in percrepanelap click editoplabel712", "in percrepanelap set code E2",
            "item percrebarap btnpercresave");
        DynamicObject passport = stored("heo_percre", 712);
        assertEquals("E2", passport.getString("code"));
        // Editing the code leaves the passport's stored country code as it was.
        assertEquals(86L, passport.getLong("countrycode"));
    }
}
