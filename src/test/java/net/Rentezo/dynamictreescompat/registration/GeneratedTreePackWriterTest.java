/*
 * Simulates successive game starts on one root folder: each start makes a new writer and calls
 * ensurePackScaffold. A write stages a pack for the next start, which then makes it active and
 * reuses it. Conflicting resources are refused, and a preinstalled server_pack overrides staging.
 */
package net.Rentezo.dynamictreescompat.registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class GeneratedTreePackWriterTest {
    @TempDir
    Path root;

    /**
     * Every tree gets a single resource at the same shared path, with familyJsonValue as its
     * primitive_log; two trees with different values thus write different contents to one path.
     */
    private static PreparedDynamicTree tree(String name, String familyJsonValue) {
        DetectedTreeCandidate candidate = DetectedTreeCandidate.builder(
            DetectionMode.REGISTRY_HEURISTIC, "examplewoods", new ResourceLocation("examplewoods", name)).build();
        JsonObject family = new JsonObject();
        family.addProperty("primitive_log", familyJsonValue);
        return new PreparedDynamicTree(
            CompatTreeDescriptor.builder(candidate).build(),
            new SeedPlan(SeedPlan.Mode.GENERATE_DYNAMIC_SEED, null, true, false),
            List.of(GeneratedTreeResource.json("dynamictreescompat/families/shared.json", family)));
    }

    /**
     * A fresh writer on the same root followed by ensurePackScaffold stands for one game start; a
     * pending pack left by the previous start becomes active here.
     */
    private GeneratedTreePackWriter launch() {
        GeneratedTreePackWriter writer = new GeneratedTreePackWriter(LoggerFactory.getLogger("test"), this.root);
        writer.ensurePackScaffold();
        return writer;
    }

    @Test
    void stagedPackBecomesActiveOnTheNextLaunchAndIsThenReused() throws Exception {
        GeneratedTreePackWriter first = launch();
        assertTrue(first.activeManifest().isEmpty());
        // On the first start nothing is active, so the write goes to the pending-restart folder
        // and the written tree is not yet an active descriptor.
        Path staged = first.write(List.of(tree("maple", "examplewoods:maple_log")));
        assertEquals(this.root.resolve("generated_trees_pending_restart").toAbsolutePath(), staged);
        assertTrue(GeneratedTreePackWriter.isRestartRequiredForPendingPack(this.root));
        assertFalse(first.hasActiveDescriptors());

        GeneratedTreePackWriter second = launch();
        // The second start has promoted the pending pack: no restart is pending, and the shared
        // file and its descriptor are read from generated_trees.
        assertFalse(GeneratedTreePackWriter.isRestartRequiredForPendingPack(this.root));
        assertTrue(Files.isRegularFile(this.root.resolve("generated_trees/dynamictreescompat/families/shared.json")));
        assertEquals(List.of("dynamictreescompat/families/shared.json"), List.copyOf(second.activeManifest().keySet()));
        assertEquals(new ResourceLocation("examplewoods", "maple"), second.readActiveDescriptors().get(0).sourceTreeId());

        // Writing the same tree again reuses the active folder and stages nothing.
        Path reused = second.write(List.of(tree("maple", "examplewoods:maple_log")));
        assertEquals(this.root.resolve("generated_trees").toAbsolutePath(), reused);
        assertFalse(Files.exists(this.root.resolve("generated_trees_pending_restart")));
    }

    @Test
    void conflictingResourceContentsAreRefused() {
        GeneratedTreePackWriter writer = launch();
        // Maple and palm both claim families/shared.json with different primitive_log values, so
        // the write throws.
        assertThrows(UncheckedIOException.class, () -> writer.write(List.of(
            tree("maple", "examplewoods:maple_log"), tree("palm", "examplewoods:palm_log"))));
    }

    @Test
    void preinstalledServerPackIsAuthoritativeAndNeverStaged() throws Exception {
        Files.createDirectories(this.root.resolve("server_pack"));
        // Only the server_pack folder with a pack.mcmeta is needed for the writer to treat it as
        // authoritative.
        Files.writeString(this.root.resolve("server_pack/pack.mcmeta"), "{}");
        GeneratedTreePackWriter writer = launch();
        assertTrue(writer.isAuthoritativePack());
        // The write returns the server_pack folder itself and stages nothing.
        assertEquals(this.root.resolve("server_pack").toAbsolutePath(), writer.write(List.of(tree("maple", "a:b"))));
        assertFalse(GeneratedTreePackWriter.isRestartRequiredForPendingPack(this.root));
    }
}
