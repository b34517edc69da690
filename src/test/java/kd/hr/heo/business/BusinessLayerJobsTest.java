package kd.hr.heo.business;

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

    @Test
    public void aTemplateSectionWithStoredDataReadsFilledOnOpen() {
        commands("collect");
        Object markers = JSON.parseObject(platform.pageCache(view().getPageId()).get("isHaddenInput"));
        assertEquals("{\"inputimage1\":false,\"inputimage7\":true}", markers.toString());
    }

    @Test
    public void theConfirmedPersonsFileCarriesTheBillsMobileAndEmail() {
        commands("personfile");
        DynamicObject file = platform.store().all("hr_personfile").get(0);
        assertEquals("13800000001", file.getString("phone"));
        assertEquals("li@example.com", file.getString("peremail"));
    }

    @Test
    public void theNextStepOfAStateConfiguredToTheHandlingPageOpensThatPersonsPage() {
        commands("nextstep");
        FormView handling = view();
        assertEquals("heo_enrollhandlebill", handling.getMeta().id);
        assertEquals((Object) 1L, handling.getFormShowParameter().getCustomParam("person"));
        assertTrue(printed().contains("opened heo_enrollbillhead_show {person=1} from heo_enrollhandlebill"));
    }
}
