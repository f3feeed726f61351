/*
 * Launches the example game twice in one directory and checks the second launch's log, where the
 * maple is active. The log must show the runtime biome patch, the binding check, the cancellation
 * of the mod's own placed feature and the probe result. It also checks the worldgen cache file
 * written under config.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The integrated server of the launch where the maple is active (the second), run with the worldgen probe on. */
class ServerJobsTest {
    @TempDir
    static Path gameDir;
    /**
     * Log text of the second launch, set once in launchTwice and shared read-only by every test.
     */
    static String log;

    @BeforeAll
    static void launchTwice() throws Exception {
        // The first launch only stages the generated pack; the second, with the worldgenProbe
        // setting on, runs with that pack active.
        Launch.run(gameDir);
        log = Launch.run(gameDir, "dynamictreescompat.worldgenProbe=true");
    }

    @Test
    void runtimeWorldgenPatchesTheBiomeWithTheCompatSpecies() throws Exception {
        assertTrue(log.contains("Applied runtime DT biome patch: biome=examplewoods:maple_forest,"
            + " speciesWeights={dynamictreescompat:examplewoods/maple=300}, density=3.0, chance=1.0, forestness=1.0,"
            + " exactPlacedFeatures=[examplewoods:maple_trees]"), log);
        assertTrue(log.contains("Verified DT worldgen binding for dynamictreescompat:examplewoods/maple: biome=examplewoods:maple_forest,"
            + " selectedSpecies=dynamictreescompat:examplewoods/maple,"), log);
        // The cache must name both the placed feature and the biome that the log lines pair up.
        String cache = Files.readString(gameDir.resolve("config/dynamictreescompat/worldgen_cache.json"));
        assertTrue(cache.contains("examplewoods:maple_trees") && cache.contains("examplewoods:maple_forest"), cache);
    }

    @Test
    void dynamicTreesCancellerRemovesTheClaimedPlacedFeature() {
        assertTrue(log.contains("Applied exact DT feature cancellation: biome=examplewoods:maple_forest,"
            + " placedFeatureId=examplewoods:maple_trees, candidates=[examplewoods:maple], stage=VEGETAL_DECORATION"), log);
        assertTrue(log.contains("CANCELLATION_TRACE candidate=examplewoods:maple, biome=examplewoods:maple_forest, placedFeatureId=examplewoods:maple_trees,"), log);
        // The same feature is traced as present before Dynamic Trees' modifiers ran and gone after
        // them.
        assertTrue(log.contains("presentBeforeDT=true, presentAfterDT=false"), log);
        assertTrue(log.contains("CANCELLATION_TRACE_FINAL candidate=examplewoods:maple, biome=examplewoods:maple_forest,"
            + " placedFeatureId=examplewoods:maple_trees, configuredFeatureId=[], presentAfterAllBiomeModifiers=false"), log);
    }

    @Test
    void theWorldgenProbeFindsNothingOnThePlainLevel() {
        assertTrue(log.contains("DT worldgen probe was inconclusive for dynamictreescompat:examplewoods/maple in biome examplewoods:maple_forest"), log);
    }
}
