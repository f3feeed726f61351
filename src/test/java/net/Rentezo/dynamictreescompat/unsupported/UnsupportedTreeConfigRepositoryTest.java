package net.Rentezo.dynamictreescompat.unsupported;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class UnsupportedTreeConfigRepositoryTest {
    /**
     * A null shape leaves the shapeProfile key out entirely rather than writing it as null.
     */
    private static String entry(String treeId, String detectionMode, String shape) {
        return "{\"modId\":\"examplewoods\",\"treeId\":\"" + treeId + "\",\"detectionMode\":\"" + detectionMode + "\","
            + "\"logBlockId\":\"examplewoods:palm_log\",\"leavesBlockId\":\"examplewoods:palm_leaves\","
            + "\"enabled\":true" + (shape == null ? "" : ",\"shapeProfile\":\"" + shape + "\"") + "}";
    }

    @Test
    void invalidEntriesAreSkippedAndValidOnesRoundTrip(@TempDir Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        UnsupportedTreeConfigRepository repository = new UnsupportedTreeConfigRepository(LoggerFactory.getLogger("test"));
        Files.createDirectories(repository.filePath().getParent());
        // Only the first entry is valid; the others have an unknown detection mode, an unknown
        // shape, an id that does not parse, and no leaves, detection mode or enabled flag.
        Files.writeString(repository.filePath(), "{\"formatVersion\":1,\"entries\":["
            + entry("examplewoods:palm", "REGISTRY_HEURISTIC", null) + ","
            + entry("examplewoods:bad_mode", "NO_SUCH_MODE", null) + ","
            + entry("examplewoods:bad_shape", "REGISTRY_HEURISTIC", "cube") + ","
            + entry("Not A Valid Id", "REGISTRY_HEURISTIC", null) + ","
            + "{\"modId\":\"examplewoods\",\"treeId\":\"examplewoods:no_leaves\",\"logBlockId\":\"examplewoods:palm_log\"}]}");

        List<UnsupportedTreeEntry> loaded = repository.load();
        assertEquals(1, loaded.size());
        UnsupportedTreeEntry palm = loaded.get(0);
        assertEquals(new ResourceLocation("examplewoods", "palm"), palm.treeId());
        // An entry without a shapeProfile key loads with a null shape, not with a default profile.
        assertNull(palm.shapeProfile());

        // A saved shape must survive a second load, so save and load use the same field names.
        repository.save(List.of(palm.withShapeProfile(TreeShapeProfile.PALM)));
        assertEquals(TreeShapeProfile.PALM, repository.load().get(0).shapeProfile());
    }

    @Test
    void unreadableFileGivesAnEmptyListAndIsKeptWhenTheRescanSaves(@TempDir Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        UnsupportedTreeConfigRepository repository = new UnsupportedTreeConfigRepository(LoggerFactory.getLogger("test"));
        Files.createDirectories(repository.filePath().getParent());
        // The file does not parse as JSON, so load gives an empty list instead of failing.
        Files.writeString(repository.filePath(), "{not json");
        assertEquals(List.of(), repository.load());
        // The discovery lambda finds no trees, so the rescan saves a list with no entries. The
        // unreadable text must still survive, copied next to the file with an ".invalid" suffix.
        new UnsupportedTreeManager(context -> List.of(), repository, LoggerFactory.getLogger("test")).rescan();
        assertEquals("{not json", Files.readString(repository.filePath().resolveSibling("unsupported_trees.json.invalid")));
    }
}
