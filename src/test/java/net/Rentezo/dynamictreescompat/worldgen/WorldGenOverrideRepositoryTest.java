/*
 * Checks that WorldGenOverrideRepository reads worldgen_overrides.json from the game's config
 * folder. A forceConvertFeatures list that ends in a trailing comma must yield just its one id.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class WorldGenOverrideRepositoryTest {
    @Test
    void aTrailingCommaInTheForcedFeatureListAddsNoFeature(@TempDir Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Path file = gameDir.resolve("config/dynamictreescompat/worldgen_overrides.json");
        Files.createDirectories(file.getParent());
        // The comma after the last entry is not strict JSON, yet the result must hold only
        // tt:ash_bush.
        Files.writeString(file, "{\"forceConvertFeatures\": [\"tt:ash_bush\",]}");
        assertEquals(Set.of("tt:ash_bush"), new WorldGenOverrideRepository(LoggerFactory.getLogger("test")).forcedFeatures());
    }
}
