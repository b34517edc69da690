package kd.hr.heo.formplugin.web.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A failed audit on the file page re-invites a person already invited to register. */
public class FileReinviteJobsTest extends FileCase {

    @Test
    public void yesOnTheFilePageOpensTheInvitationWithThePersonAsARepeat() {
        base();
        // An education row for person 1 makes the audit fail. The Yes answer confirms reinviting
        // an already-registered person.
        run("data heo_educationexp {\"id\":51,\"person\":1}", "open heo_preoebpfile enrollid=" + LI,
            "item toolbarap bar_audit", "click nextoperation0", "answer Yes");
        assertEquals("heo_sendcollinvite", view().getMeta().id);
        // The person goes in as a repeat, not as a new selection.
        assertEquals("[" + LI + "]", view().getFormShowParameter().getCustomParam("repeatingIds"));
    }
}
