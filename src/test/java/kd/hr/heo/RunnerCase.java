package kd.hr.heo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRunner;
import kd.bos.runner.Platform;

/**
 * Base of the tests: each starts on a fresh platform stand-in and acts through the host runner's
 * commands, as a user would.
 */
public abstract class RunnerCase {

    protected Platform platform;
    private HostRunner runner;
    private ByteArrayOutputStream out;

    @Before
    public void startPlatform() {
        // A fresh platform for each test, so no stored data or open views carry over from another
        // test.
        platform = Platform.reset();
        out = new ByteArrayOutputStream();
        // Auto-flush on, so printed() sees every line as soon as it is written.
        platform.setOut(new PrintStream(out, true));
        runner = new HostRunner(platform);
    }

    /** Runs runner commands, one a line. */
    protected void run(String... lines) {
        for (String line : lines) {
            // Commands run in order, and each acts on whatever view the previous one left current.
            runner.run(line);
        }
    }

    /** What the runner printed so far. */
    protected String printed() {
        // Decoded as UTF-8, so Chinese messages compare as text.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected FormView view() {
        // Changes as commands open and close pages.
        return platform.current();
    }

    protected DynamicObject stored(String entity, long id) {
        return platform.store().load(entity, id);
    }

    protected Object text(String control) {
        return view().state(control).get("text");
    }
}
