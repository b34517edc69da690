package kd.hr.heo.formplugin.web.collaboration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.heo.RunnerCase;

/**
 * The collaboration tests: they store the data of the command files runner/collab-*.txt, then
 * act through the host runner.
 */
public abstract class CollabCase extends RunnerCase {

    /** Runs a command file of src/test/resources/runner. */
    protected void runFile(String name) {
        // The whole file is read before anything runs, so a read error leaves the platform
        // untouched.
        List<String> lines = new ArrayList<>();
        try (InputStream in = getClass().getResourceAsStream("/runner/" + name);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            // Wrapped unchecked so tests can call runFile without a throws clause.
            throw new UncheckedIOException(e);
        }
        // One run call for the whole file keeps its commands in file order.
        run(lines.toArray(new String[0]));
    }

    /** The users, persons, tasks and scheme (collab-base.txt). */
    protected void base() {
        runFile("collab-base.txt");
    }

    /** The base data and tasks already sent (collab-sent.txt). */
    protected void sent() {
        // The base file must run first; the sent file adds to its data.
        base();
        runFile("collab-sent.txt");
    }

    protected String status(long sendId) {
        return stored("heo_sendcollabasgn", sendId).getString("assignmentstatus");
    }

    /** The current handler rows of a sent task, as "person/step/acceptstatus". */
    protected List<String> currentHandlers(long sendId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : platform.store().all("heo_sencollabselpers")) {
            // The constant is compared first, so a row with no iscurrent value is skipped rather
            // than throwing.
            if (row.getLong("selassignment") == sendId && "1".equals(row.getString("iscurrent"))) {
                // Example: person 11 at step 2 with acceptstatus 1 gives "11/2/1".
                rows.add(row.getLong("person") + "/" + row.getInt("step") + "/" + row.getString("acceptstatus"));
            }
        }
        return rows;
    }
}
