package kd.hr.heo.formplugin.web.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.hr.heo.RunnerCase;

/**
 * The file area's tests start from Li's pre-entry file (runner/file-base.txt), open through the
 * host runner.
 */
public abstract class FileCase extends RunnerCase {

    /**
     * The enrolment id of the base file; it also serves as its bill id and person id.
     */
    protected static final long LI = 5000000001L;

    /** Stores the base data of the file area. */
    protected void base() {
        script("file-base.txt");
    }

    /** Runs a command file of runner/. */
    protected void script(String name) {
        // Each line of the resource is one runner command.
        try (InputStream in = FileCase.class.getResourceAsStream("/runner/" + name);
             Scanner lines = new Scanner(in, StandardCharsets.UTF_8.name())) {
            List<String> commands = new ArrayList<>();
            while (lines.hasNextLine()) {
                commands.add(lines.nextLine());
            }
            // All lines run in a single call, in file order.
            run(commands.toArray(new String[0]));
        } catch (IOException e) {
            // Wraps the checked exception thrown when the streams close, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** Stores the base data and opens Li's file page. */
    protected FormView openFile() {
        base();
        run("open heo_preoebpfile enrollid=" + LI);
        return view();
    }

    /** The page shown in a panel of the current page. */
    protected FormView panel(String key) {
        return platform.embedded(view(), key);
    }

    protected List<DynamicObject> all(String entity) {
        return platform.store().all(entity);
    }

    protected Object state(FormView page, String control, String name) {
        return page.state(control).get(name);
    }
}
