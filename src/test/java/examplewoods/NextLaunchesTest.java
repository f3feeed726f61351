/*
 * Steps a game directory through three launches. The first stages the maple. The second activates
 * it into generated_trees, registers the generated asset and data packs, verifies every Dynamic
 * Trees object, records the maple in the manifest, and stages the palm. The third activates the
 * palm, finds the pack unchanged and reuses it, removes the pending directory, and opens the
 * unsupported trees screen. A second test edits the staged pack so it names blocks that don't
 * exist, and checks that those names are dropped and never bound as air.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NextLaunchesTest {
    @Test
    void secondLaunchActivatesTheMapleAndStagesThePalmWhichTheThirdActivates(@TempDir Path gameDir) throws Exception {
        Launch.run(gameDir);

        String second = Launch.run(gameDir);
        Path active = gameDir.resolve("dynamictreescompat/generated_trees");
        assertTrue(second.contains("Activated staged Dynamic Trees compat pack " + active), second);
        assertTrue(second.contains("Attached active Dynamic Trees runtime pack at " + active), second);
        assertTrue(second.contains("Registered generated DT CLIENT_RESOURCES pack dynamictreescompat_generated_assets at " + active), second);
        assertTrue(second.contains("Registered generated DT SERVER_DATA pack dynamictreescompat_generated_data at " + active), second);
        // Every object the maple needs, from family to sapling, is checked by id, along with one
        // primitive sapling recipe and one jo code.
        assertTrue(second.contains("Verified DT registration for dynamictreescompat:examplewoods/maple: family=dynamictreescompat:examplewoods/maple,"
            + " species=dynamictreescompat:examplewoods/maple, leavesProperties=dynamictreescompat:materials/leaves/examplewoods/maple_leaves,"
            + " branch=dynamictreescompat:examplewoods/maple_branch, dynamicLeaves=dynamictreescompat:materials/leaves/examplewoods/maple_leaves_leaves,"
            + " seed=dynamictreescompat:examplewoods/maple_seed, sapling=dynamictreescompat:examplewoods/maple_sapling, primitiveSaplingRecipes=1, joCodeCount=1"), second);
        assertTrue(second.contains("Activated 1 confirmed DT compat tree(s)"), second);
        // With the maple active, the palm is now accepted and staged, so this launch also ends
        // with pendingRestart=true.
        assertTrue(second.contains("Accepted compat descriptor dynamictreescompat:examplewoods/palm"), second);
        assertTrue(second.contains("pendingRestart=true"), second);
        String manifest = Files.readString(gameDir.resolve("dynamictreescompat/registration_manifest.json"));
        assertTrue(manifest.contains("\"registry/dynamictrees:species/dynamictreescompat:examplewoods/maple\": \"present\""), manifest);
        assertTrue(manifest.contains("\"registry/minecraft:block/dynamictreescompat:examplewoods/maple_branch\": \"present\""), manifest);

        String third = Launch.run(gameDir);
        assertTrue(third.contains("Verified DT registration for dynamictreescompat:examplewoods/palm"), third);
        // Both trees are active and nothing is left pending.
        assertTrue(third.contains("Activated 2 confirmed DT compat tree(s) this session; pendingRestart=false."), third);
        assertTrue(third.contains("unchanged; reusing the active pack"), third);
        assertFalse(Files.exists(gameDir.resolve("dynamictreescompat/generated_trees_pending_restart")));
        // With nothing pending, the restart prompt is not shown and the unsupported trees screen
        // is opened.
        assertTrue(third.contains("Screen open: UnsupportedTreesScreen"), third);
        assertFalse(third.contains("PendingRestartScreen"), third);
    }

    @Test
    void blocksTheStagedPackNamesThatAreNoLongerRegisteredAreNotBoundAsAir(@TempDir Path gameDir) throws Exception {
        Launch.run(gameDir);
        // As after an update of the sample mod that dropped its stripped maple log and maple sapling.
        Path pending = gameDir.resolve("dynamictreescompat/generated_trees_pending_restart");
        for (String file : List.of(".dynamictreescompat-descriptors.json", "dynamictreescompat/families/examplewoods/maple.json",
                "dynamictreescompat/species/examplewoods/maple.json")) {
            Path path = pending.resolve(file);
            // The trailing quote limits each edit to exact ids. "examplewoods:maple_sapling"
            // becomes "examplewoods:maple_sapling_removed", while names such as
            // maple_sapling_to_seed are left as they are. All three files are edited so the
            // descriptors, family and species agree.
            Files.writeString(path, Files.readString(path).replace("stripped_maple_log\"", "stripped_maple_log_removed\"")
                .replace("maple_sapling\"", "maple_sapling_removed\""));
        }

        String second = Launch.run(gameDir);
        assertTrue(second.contains("Sapling verification failed for dynamictreescompat:examplewoods/maple:"
            + " block examplewoods:maple_sapling_removed is not registered."), second);
        // With the sapling missing, no primitive sapling recipe is bound, and the stripped log
        // resolves to null.
        assertTrue(second.contains("primitiveSaplingRecipes=0"), second);
        assertTrue(second.contains("Verified DT primitive bindings for dynamictreescompat:examplewoods/maple:"
            + " primitiveLog=examplewoods:maple_log, primitiveStrippedLog=null,"), second);
        assertFalse(second.contains("minecraft:air"), second);
    }
}
