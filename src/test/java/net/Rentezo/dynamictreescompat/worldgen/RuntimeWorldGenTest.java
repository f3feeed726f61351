/*
 * Runs WorldGenCompatManager's runtime fallback against a TestWorld whose tt:grove holds ash and
 * elm features. The ash tree is mapped only to tt:gone, which the world never registers, and the
 * oak tree is mapped to the featureless tt:meadow. The test checks the log, the features the grove
 * keeps, and the two JSON files written under the game's config folder.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabases;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class RuntimeWorldGenTest {
    @Test
    void runtimeDiscoveryMapsTheSourceFeatureRemovesItAndSkipsAMissingBiomeAndPatchesAreOnlyAsLikelyAsAsked(@TempDir Path gameDir)
            throws Exception {
        FMLPaths.setGameDir(gameDir);
        TestWorld world = new TestWorld("ash", "elm");
        var logger = LoggerFactory.getLogger("test");
        WorldGenCompatManager manager = new WorldGenCompatManager(new RuntimeWorldGenMappingDiscoveryService(logger),
            new WorldGenMappingCacheRepository(logger), new WorldGenObservationRepository(logger), logger);

        // Meadow gets an entry in the default biome database before the run, and the oak's patch
        // is later expected on that biome.
        BiomeDatabases.getDefault().addEntry(TestWorld.MEADOW);

        String log = TestWorld.logged(() -> manager.applyRuntimeFallbackMappings(List.of(
            TestWorld.preparedTree("ash", 1.0, new ResourceLocation("tt", "gone")), TestWorld.preparedTree("oak", 0.25, TestWorld.MEADOW)),
            world.server));

        // Although ash is mapped only to tt:gone, discovery is expected to find its source feature
        // tt:ash_trees in tt:grove from the world's registries.
        assertTrue(log.contains("Discovered runtime worldgen mapping for tt:ash: biome=tt:grove, stage=VEGETAL_DECORATION,"
            + " placedFeature=tt:ash_trees, configuredFeature=tt:ash_tree"), log);
        assertTrue(log.contains("Skipped runtime worldgen patch for biome tt:gone because it is not present in the registry."), log);
        // Density 2.0 and chance 0.25 match the values that preparedTree gave the oak's mapping.
        assertTrue(log.contains("Applied runtime DT biome patch: biome=tt:meadow, speciesWeights={dynamictreescompat:tt/oak=200},"
            + " density=2.0, chance=0.25,"), log);
        // ash_trees must be removed from the grove's vegetal step, while the unclaimed elm_trees
        // stays.
        assertEquals(List.of(TestWorld.id("elm_trees")), world.vegetalFeatures());
        String cache = Files.readString(gameDir.resolve("config/dynamictreescompat/worldgen_cache.json"));
        assertTrue(cache.contains("tt:ash_trees") && cache.contains("tt:grove"), cache);
        // The unclaimed elm feature must appear in the observed sources file.
        String observed = Files.readString(gameDir.resolve("config/dynamictreescompat/observed_tree_sources.json"));
        assertTrue(observed.contains("tt:elm_trees"), observed);
    }
}
