/*
 * Drives WorldGenTreeTrace by hand over a TestWorld. place opens placed, configured and feature
 * scopes for one tree, records its log and leaves placements, and closes the scopes.
 * reportAndReset then logs what was seen. With ash claimed, elm unclaimed and fir given a single
 * log, three different categories are expected, and a second report must be empty because the
 * first one reset the trace.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Calls the trace hooks in the order the trace mixins inject them, as in a development launch. */
class WorldGenTreeTraceTest {
    /**
     * Logs use origin.m_7918_(0, y, 0) for y from 0 to logs - 1, and leaves use (x - 1, logs, 0)
     * for x from 0 to leaves - 1, so leaves=0 records no leaves.
     */
    private static void place(TestWorld world, String tree, int logs, int leaves) {
        BlockPos origin = new BlockPos(8, 64, 8);
        // One endScope call below matches each of these three begin calls, so every scope is
        // closed before the next place call opens its own.
        WorldGenTreeTrace.beginPlaced(world.placed.m_7745_(TestWorld.id(tree + "_trees")), world.region, origin);
        WorldGenTreeTrace.beginConfigured(world.configured.m_7745_(TestWorld.id(tree + "_tree")), world.region, origin);
        WorldGenTreeTrace.beginFeature(world.tree, world.region, origin);
        for (int y = 0; y < logs; y++) {
            WorldGenTreeTrace.recordBlockPlacement(world.region, origin.m_7918_(0, y, 0),
                BuiltInRegistries.f_256975_.m_7745_(TestWorld.id(tree + "_log")).m_49966_());
        }
        for (int x = 0; x < leaves; x++) {
            WorldGenTreeTrace.recordBlockPlacement(world.region, origin.m_7918_(x - 1, logs, 0),
                BuiltInRegistries.f_256975_.m_7745_(TestWorld.id(tree + "_leaves")).m_49966_());
        }
        WorldGenTreeTrace.endScope();
        WorldGenTreeTrace.endScope();
        WorldGenTreeTrace.endScope();
    }

    @Test
    void placementsAreReportedAsLikelyTreesAndClaimedOnesAsStillGenerating(@TempDir Path gameDir) {
        // FMLEnvironment.production is a static field, so setting it here leaves it false for any
        // later test in the same JVM.
        FMLEnvironment.production = false;
        FMLPaths.setGameDir(gameDir);
        TestWorld world = new TestWorld("ash", "elm", "fir");
        // Only ash is claimed, in tt:grove, so ash is expected as CLAIMED_BUT_STILL_GENERATING and
        // elm as UNCLAIMED_TREE_FEATURE with logs=5 and leaves=2.
        WorldGenTreeTrace.installClaims(List.of(TestWorld.preparedTree("ash", 1.0, TestWorld.GROVE)));

        String log = TestWorld.logged(() -> {
            place(world, "ash", 4, 3);
            place(world, "elm", 5, 2);
            // Fir gets one log and no leaves, which the trace is expected to report as
            // NON_TREE_WOOD_PLACEMENT.
            place(world, "fir", 1, 0);
            WorldGenTreeTrace.reportAndReset(LoggerFactory.getLogger("test"));
        });
        assertTrue(log.contains("Worldgen tree trace: category=CLAIMED_BUT_STILL_GENERATING, biome=tt:grove, placedFeature=tt:ash_trees,"
            + " configuredFeature=tt:ash_tree, featureType=minecraft:tree"), log);
        assertTrue(log.contains("category=UNCLAIMED_TREE_FEATURE, placedFeature=tt:elm_trees, configuredFeature=tt:elm_tree,"
            + " biome=tt:grove, executions=1, logs=5, leaves=2, branches=0, claimed=false"), log);
        assertTrue(log.contains("category=NON_TREE_WOOD_PLACEMENT, placedFeature=tt:fir_trees"), log);

        // This runs right after the first report, so the reset must have cleared every placement
        // and only the no-placements line may appear.
        String empty = TestWorld.logged(() -> WorldGenTreeTrace.reportAndReset(LoggerFactory.getLogger("test")));
        assertTrue(empty.contains("Worldgen tree trace: no likely tree placements were observed."), empty);
        assertFalse(empty.contains("category="), empty);
    }
}
