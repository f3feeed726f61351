/*
 * One launch in an empty game directory is checked from its log and the files it writes. The maple
 * is detected through its placed feature and biome and accepted; the palm is rejected. Exactly one
 * tree is staged into generated_trees_pending_restart, with its data, assets, recipes and
 * descriptor list. Reports are written under config/dynamictreescompat.
 */
package examplewoods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstLaunchTest {
    @Test
    void firstLaunchDetectsTheSampleTreesAndStagesAPackForTheMaple(@TempDir Path gameDir) throws Exception {
        String log = Launch.run(gameDir);
        // Detection pairs the maple with the examplewoods:maple_trees placed feature and the
        // maple_forest biome from the sample data.
        assertTrue(log.contains("Discovered generic worldgen mappings for examplewoods:maple: placedFeature=examplewoods:maple_trees"), log);
        assertTrue(log.contains("biomes=[examplewoods:maple_forest]"), log);
        assertTrue(log.contains("Accepted compat descriptor dynamictreescompat:examplewoods/maple from source tree examplewoods:maple using CONFIGURED_FEATURE_CONTENT."), log);
        assertTrue(log.contains("Rejected automatic Dynamic Trees descriptor for examplewoods:palm: no resolved tree topology"), log);
        // Staging goes to the pending directory and sets pendingRestart, so nothing is active yet
        // on this launch.
        assertTrue(log.contains("Prepared 1 compat tree(s); output=" + gameDir.resolve("dynamictreescompat/generated_trees_pending_restart") + ", pendingRestart=true."), log);

        Path staged = gameDir.resolve("dynamictreescompat/generated_trees_pending_restart");
        for (String file : new String[] {
            "dynamictreescompat/families/examplewoods/maple.json",
            "dynamictreescompat/species/examplewoods/maple.json",
            "dynamictreescompat/leaves_properties/materials/leaves/examplewoods/maple_leaves.json",
            "dynamictreescompat/jo_codes/examplewoods/maple.txt",
            "dynamictreescompat/soil_properties/examplewoods/forest_loam.json",
            "dynamictreescompat/world_gen/default.json",
            "assets/dynamictreescompat/lang/en_us.json",
            "assets/dynamictreescompat/blockstates/examplewoods/maple_branch.json",
            "assets/dynamictreescompat/models/block/examplewoods/maple_branch.json",
            "data/dynamictreescompat/recipes/examplewoods/maple_sapling_to_seed.json",
            "data/dynamictreescompat/recipes/examplewoods/maple_seed_to_sapling.json",
            ".dynamictreescompat-descriptors.json"}) {
            assertTrue(Files.isRegularFile(staged.resolve(file)), file);
        }
        // Compared after trim(), so trailing newlines don't matter. The maple's staged code must
        // equal the bundled oak code.
        String joCode = Files.readString(staged.resolve("dynamictreescompat/jo_codes/examplewoods/maple.txt")).trim();
        assertEquals(Files.readString(Path.of(Launch.class.getResource("/trees/dynamictrees/jo_codes/oak.txt").toURI())).trim(), joCode);

        Path config = gameDir.resolve("config/dynamictreescompat");
        assertTrue(Files.readString(config.resolve("unsupported_trees.json")).contains("\"treeId\": \"examplewoods:palm\""));
        // Two entries, one for each sample tree: the maple and the palm.
        assertEquals(2, JsonParser.parseString(Files.readString(config.resolve("compatibility_results.json"))).getAsJsonArray().size());
        assertTrue(Files.isRegularFile(gameDir.resolve("dynamictreescompat/registration_manifest.json")));
    }
}
