/*
 * Runs one ExampleLaunch in a child JVM and returns everything it printed. The child uses the same
 * java executable and class path, with the game directory as its argument. Tests call it
 * repeatedly on one directory to step through successive launches. finish reads the whole output,
 * waits, and asserts the exit status matches the expected outcome.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs one launch of the start (ExampleLaunch) in a child JVM, as the README's start command does. */
public final class Launch {
    private Launch() {
    }

    public static String run(Path gameDir, String... systemProperties) throws IOException, InterruptedException {
        return finish(start(gameDir, systemProperties), true);
    }

    /** A launch that must fail; returns what it printed. */
    public static String runFailing(Path gameDir) throws IOException, InterruptedException {
        return finish(start(gameDir), false);
    }

    private static String finish(Process process, boolean succeeds) throws IOException, InterruptedException {
        // Read to the end of the stream before waiting, so the child never blocks on a full output
        // pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(2, TimeUnit.MINUTES);
        // Exit code 0 must match the expectation. The captured output becomes the failure message.
        assertEquals(succeeds, process.exitValue() == 0, output);
        return output;
    }

    /**
     * Each property becomes a -D option placed before the class name, so it is a JVM system
     * property and not a program argument.
     */
    private static Process start(Path gameDir, String... systemProperties) throws IOException {
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        for (String property : systemProperties) {
            command.add("-D" + property);
        }
        command.add(ExampleLaunch.class.getName());
        command.add(gameDir.toString());
        // Standard error is merged in, so the logs and printed lines arrive in one string.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}
