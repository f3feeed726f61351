/*
 * Checks that the auto worldgen probe runs only when its flag file exists. A third flagless launch
 * must not mention the probe. After the flag is created, the next launch deletes it and launches,
 * then enters, a timestamped probe world. It then waits, stops the game, and opens no screen.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoProbeWorldTest {
    @Test
    void theFlagOpensAFreshProbeWorldFromTheTitleScreenAndStopsTheGameAfterwards(@TempDir Path gameDir) throws Exception {
        // Two plain launches first, so the flagless check runs on a game directory that has
        // already been through two launches.
        Launch.run(gameDir);
        Launch.run(gameDir);
        String withoutFlag = Launch.run(gameDir);
        assertFalse(withoutFlag.contains("auto worldgen probe"), withoutFlag);

        Path flag = gameDir.resolve("dynamictreescompat/auto_probe_world.flag");
        Files.createFile(flag);
        String probe = Launch.run(gameDir);
        assertFalse(Files.exists(flag));
        // The world name is dtc_probe_, then eight digits, an underscore and six digits.
        assertTrue(Pattern.compile("Launching auto worldgen probe world dtc_probe_\\d{8}_\\d{6} from ").matcher(probe).find(), probe);
        assertTrue(probe.contains("Narrating: Launching Dynamic Trees compat validation world."), probe);
        assertTrue(Pattern.compile("Auto worldgen probe entered validation world dtc_probe_\\d{8}_\\d{6} at ").matcher(probe).find(), probe);
        assertTrue(probe.contains("Auto worldgen probe completed its post-join delay. Stopping runClient."), probe);
        assertTrue(probe.contains("Game stopped."), probe);
        // Once the game is stopped, runClient returns before printScreen, so no "Screen open:"
        // line appears.
        assertFalse(probe.contains("Screen open:"), probe);
    }
}
