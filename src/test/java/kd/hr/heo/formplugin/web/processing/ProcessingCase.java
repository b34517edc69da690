package kd.hr.heo.formplugin.web.processing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/** The runner case of the area processing/worktable/report: kept command files and open pages. */
public abstract class ProcessingCase extends RunnerCase {

    /** Runs a kept command file of src/test/resources/runner. */
    protected void file(String name) {
        // A missing resource makes getResourceAsStream return null, which fails with a
        // NullPointerException rather than the IllegalStateException. All lines go to run in a
        // single call.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ProcessingCase.class.getResourceAsStream("/runner/" + name), StandardCharsets.UTF_8))) {
            run(in.lines().collect(Collectors.toList()).toArray(new String[0]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last open page of a form. */
    protected FormView page(String formId) {
        // The loop keeps the last matching view. The result is null when none is open, and state()
        // then throws.
        FormView found = null;
        for (FormView open : platform.openViews()) {
            if (open.getMeta().id.equals(formId)) {
                found = open;
            }
        }
        return found;
    }

    /** A control's state on the last open page of a form, as text. */
    protected String state(String formId, String control) {
        return String.valueOf(page(formId).state(control));
    }
}
