/*
 * Starts the examplewoods launch in a temp game directory and captures the server it starts. It
 * then loads the active maple descriptor from the tree packs written there and probes the maple's
 * mappings three times. Between runs the test edits blocks in the server's level: a DT branch
 * alone must give confirmed, the branch plus the source mod's maple_log gives mixed, and the log
 * without the branch gives failed.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ferreusveritas.dynamictrees.tree.family.Family;

import examplewoods.ExampleLaunch;
import examplewoods.Launch;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.Rentezo.dynamictreescompat.registration.GeneratedTreePackWriter;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The probe's verdicts on the launch where the maple is active, after blocks are set in the stand-in overworld. */
class WorldGenProbeVerdictsTest {
    @Test
    void theProbeJudgesTheReplacementByTheBlocksFoundInTheLevel(@TempDir Path gameDir) throws Exception {
        Launch.run(gameDir);
        List<MinecraftServer> started = new ArrayList<>();
        // The listener is added before main runs so that the ServerStartedEvent fired during
        // startup is caught; get(0) fails the test if no server started.
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> started.add(event.getServer()));
        ExampleLaunch.main(new String[] {gameDir.toString()});
        MinecraftServer server = started.get(0);
        ServerLevel level = server.m_129783_();
        var logger = LoggerFactory.getLogger("test");
        // readActiveDescriptors reads what the launch wrote under gameDir/dynamictreescompat, and
        // orElseThrow fails the test if no descriptor has source tree examplewoods:maple. The
        // wrapper gets a null SeedPlan and no extra entries.
        PreparedDynamicTree maple = new GeneratedTreePackWriter(logger, gameDir.resolve("dynamictreescompat")).readActiveDescriptors().stream()
            .filter(descriptor -> descriptor.sourceTreeId().toString().equals("examplewoods:maple"))
            .map(descriptor -> new PreparedDynamicTree(descriptor, null, List.of()))
            .findFirst().orElseThrow();
        WorldGenDebugProbe probe = new WorldGenDebugProbe(logger);
        // The same Runnable is rerun after each block change, so each verdict reflects only the
        // level's blocks at that moment.
        Runnable run = () -> probe.probe(maple, server, maple.descriptor().worldGenMappings());
        String subject = " for dynamictreescompat:examplewoods/maple in biome examplewoods:maple_forest";

        BlockPos branchPos = new BlockPos(0, 70, 0);
        // getBranch().orElseThrow() fails the test if the maple's family has no branch block.
        level.setBlockState(branchPos, Family.REGISTRY.get(maple.familyId()).getBranch().orElseThrow().m_49966_());
        String confirmed = TestWorld.logged(run);
        assertTrue(confirmed.contains("DT worldgen replacement confirmed" + subject), confirmed);

        level.setBlockState(new BlockPos(3, 70, 3),
            BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("examplewoods", "maple_log")).m_49966_());
        String mixed = TestWorld.logged(run);
        assertTrue(mixed.contains("DT worldgen probe found mixed generation" + subject), mixed);

        // Overwriting the branch position with Blocks.f_50016_'s default state leaves only the
        // maple log.
        level.setBlockState(branchPos, Blocks.f_50016_.m_49966_());
        String failed = TestWorld.logged(run);
        assertTrue(failed.contains("DT worldgen replacement failed" + subject), failed);
    }
}
