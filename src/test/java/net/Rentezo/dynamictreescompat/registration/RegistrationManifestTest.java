/*
 * Tests three parts of the registration manifest: difference, which compares a server map and a
 * client map from file path to value and returns a summary message; read, which collects
 * declaration files under a root into such a map; and the login handshake, which writes a
 * published map to a JSON file in the game directory.
 */
package net.Rentezo.dynamictreescompat.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationManifestTest {
    @Test
    void differenceCountsMissingExtraAndChangedEntries() {
        Map<String, String> server = Map.of("a/families/x.json", "1", "a/species/x.json", "2", "a/species/y.json", "3");
        Map<String, String> client = Map.of("a/families/x.json", "1", "a/species/x.json", "changed", "a/species/z.json", "4");
        String message = RegistrationManifest.difference(server, client);
        assertTrue(message.startsWith("DynamicTreesCompat definitions differ: missing=1, extra=1, changed=1. "), message);
        assertTrue(message.contains("missing a/species/y.json; extra a/species/z.json"), message);
        // Equal maps must give an empty string, not a message with zero counts.
        assertEquals("", RegistrationManifest.difference(server, Map.copyOf(server)));
    }

    @Test
    void readKeepsOnlyDeclarationsAndIgnoresKeyOrder(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("ns/species"));
        Files.createDirectories(root.resolve("ns/models"));
        Files.writeString(root.resolve("ns/species/a.json"), "{\"b\":1,\"a\":2}");
        Files.writeString(root.resolve("ns/models/a.json"), "{}");
        Map<String, String> first = RegistrationManifest.read(root);
        // The same object rewritten with its keys swapped must read back equal, so the stored
        // value cannot depend on key order in the file.
        Files.writeString(root.resolve("ns/species/a.json"), "{\"a\":2,\"b\":1}");
        assertEquals(first, RegistrationManifest.read(root));
        // The models file is left out of the result; only the species file counts as a
        // declaration.
        assertEquals(java.util.Set.of("ns/species/a.json"), first.keySet());
    }

    @Test
    void theLoginManifestIsWrittenIntoAFreshGameDirectory(@TempDir Path gameDir) throws Exception {
        // Pointing FMLPaths at the temp folder makes the handshake write into an empty game
        // directory.
        FMLPaths.setGameDir(gameDir);
        ManifestHandshake.publish(Map.of("a/species/x.json", "1"));
        ManifestHandshake.captureRegisteredEntries();
        String written = Files.readString(gameDir.resolve("dynamictreescompat/registration_manifest.json"));
        assertTrue(written.contains("\"a/species/x.json\": \"1\""), written);
    }
}
