/*
 * Builds a pack in one game directory acting as a server, copies it into a fresh client directory
 * as server_pack, and checks that the client launch takes its trees from that pack alone, ignoring
 * a locally edited config. A server_pack lacking the descriptor file must fail the launch.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A dedicated server's exported pack, preinstalled as dynamictreescompat/server_pack, decides the launch's trees. */
class ServerPackTest {
    /**
     * Copies every regular file under from into to at the same relative path, creating parent
     * folders first; Files.copy without options throws if a target file already exists, so to
     * should start empty.
     */
    private static void copy(Path from, Path to) throws Exception {
        try (var files = Files.walk(from)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Files.createDirectories(to.resolve(from.relativize(file)).getParent());
                Files.copy(file, to.resolve(from.relativize(file)));
            }
        }
    }

    @Test
    void thePreinstalledPackIsUsedInsteadOfLocalDiscovery(@TempDir Path serverDir, @TempDir Path clientDir) throws Exception {
        // Two launches: the first stages the generated pack, the second promotes it to
        // generated_trees, the folder copied below.
        Launch.run(serverDir);
        Launch.run(serverDir);
        Path serverPack = clientDir.resolve("dynamictreescompat/server_pack");
        copy(serverDir.resolve("dynamictreescompat/generated_trees"), serverPack);
        Path config = clientDir.resolve("config/dynamictreescompat/unsupported_trees.json");
        Files.createDirectories(config.getParent());
        // Gives palm a shape profile in the client's own config, so local discovery alone would
        // select palm; the assertions below check that palm stays absent.
        Files.writeString(config, Files.readString(serverDir.resolve("config/dynamictreescompat/unsupported_trees.json"))
            .replace("\"treeId\": \"examplewoods:palm\",", "\"treeId\": \"examplewoods:palm\", \"shapeProfile\": \"palm\","));
        // Guards the replace: if the config text changes form, nothing is replaced and the palm
        // assertions would prove nothing.
        assertTrue(Files.readString(config).contains("\"shapeProfile\": \"palm\""));

        String log = Launch.run(clientDir);
        assertTrue(log.contains("Using preinstalled authoritative server pack " + serverPack), log);
        assertTrue(log.contains("Attached active Dynamic Trees runtime pack at " + serverPack), log);
        assertTrue(log.contains("Registered generated DT CLIENT_RESOURCES pack dynamictreescompat_generated_assets at " + serverPack), log);
        assertTrue(log.contains("Registered generated DT SERVER_DATA pack dynamictreescompat_generated_data at " + serverPack), log);
        assertTrue(log.contains("Using 1 preinstalled server descriptors; local config and discovery do not select registry content."), log);
        assertFalse(log.contains("Detected 2 potential compat tree candidate(s)"), log);
        assertTrue(log.contains("Verified DT registration for dynamictreescompat:examplewoods/maple"), log);
        assertFalse(log.contains("dynamictreescompat:examplewoods/palm"), log);
        assertTrue(log.contains("Activated 1 confirmed DT compat tree(s) this session; pendingRestart=false."), log);
        // The pack is used in place, so no pending-restart copy is staged.
        assertFalse(Files.exists(clientDir.resolve("dynamictreescompat/generated_trees_pending_restart")));
    }

    @Test
    void aServerPackWithoutDescriptorsFailsTheLaunch(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("dynamictreescompat/server_pack"));
        // Only pack.mcmeta is written, so the descriptors file is the single thing missing.
        Files.writeString(gameDir.resolve("dynamictreescompat/server_pack/pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"\"}}");
        String log = Launch.runFailing(gameDir);
        assertTrue(log.contains("The preinstalled server_pack lacks .dynamictreescompat-descriptors.json"), log);
    }
}
