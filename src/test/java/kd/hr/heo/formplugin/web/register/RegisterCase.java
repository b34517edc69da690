package kd.hr.heo.formplugin.web.register;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.hr.heo.RunnerCase;

/** The register tests: the runner's commands, with the command files of src/test/resources/runner. */
public abstract class RegisterCase extends RunnerCase {

    /** Runs a command file of src/test/resources/runner, line by line. */
    protected void file(String name) {
        // Unlike the processing case, each line runs as a separate call. A missing resource fails
        // in the Scanner with a NullPointerException.
        try (InputStream in = RegisterCase.class.getResourceAsStream("/runner/" + name);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            while (scanner.hasNextLine()) {
                run(scanner.nextLine());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts footprints of every person whose status reads as the given text.
     */
    protected long footprints(String status) {
        return platform.store().all("heo_enrollfootprintrecord").stream()
            .filter(record -> status.equals(record.getString("preenrollstatus"))).count();
    }
}
