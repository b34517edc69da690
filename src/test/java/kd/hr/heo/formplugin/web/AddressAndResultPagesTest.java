/*
 * Opens three single pages with their parameters and checks what they show or hand back. The live
 * address editor returns its fields on confirm, the onboarding fail page shows its tips, and the
 * break-up detail page shows a bill's type, reason and explanation, or its defaults when the bill
 * has none.
 */
package kd.hr.heo.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

public class AddressAndResultPagesTest extends RunnerCase {

    @Test
    public void addressEditHandsTheEditedAddressBack() {
        run("open heo_liveaddress_edit address=Beijing lgaddress=\"1 Main Street\"");
        FormView edit = view();
        assertEquals("1 Main Street", edit.getModel().getValue("lgaddress").toString());
        // Confirm must close the editor and hand back a map with the untouched address and the
        // edited lgaddress.
        run("set lgaddress \"2 Side Street\"", "click btnconfirm");
        assertTrue(edit.isClosed());
        Map<?, ?> returned = (Map<?, ?>) edit.getReturnData();
        assertEquals("Beijing", returned.get("address"));
        assertEquals("2 Side Street", returned.get("lgaddress"));
    }

    @Test
    public void failPageShowsTheTips() {
        run("open heo_onbrdfail tips=\"Sync failed\"");
        assertEquals("Sync failed", text("lbltips"));
    }

    @Test
    public void breakUpDetailShowsTypeReasonAndExplanation() {
        run("data heo_breakuptype {\"id\":1,\"name\":\"Personal\"}",
            "data heo_breakupreasonbd {\"id\":11,\"name\":\"Other offer\",\"type\":{\"id\":1}}",
            "data heo_onbrdbill {\"id\":3,\"breakuptype\":{\"id\":1},\"breakupreason\":{\"id\":11},\"breakupexplain\":\"Moved away\"}",
            "data heo_onbrdbill {\"id\":4}",
            "open heo_breakupdetail person=3");
        assertEquals("Personal", text("type"));
        assertEquals("Other offer", text("reason"));
        assertEquals("Moved away", text("otherreason"));
        // Bill 4 has no break-up data: the type label is empty, while the explanation shows a
        // fixed placeholder instead of an empty text.
        run("close", "open heo_breakupdetail person=4");
        assertEquals("", text("type"));
        assertEquals("无", text("otherreason"));
    }
}
