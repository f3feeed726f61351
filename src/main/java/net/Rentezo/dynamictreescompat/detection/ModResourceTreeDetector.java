/*
 * Finds tree candidates without the registries by listing the blockstate JSON files in each loaded
 * mod's file. Each file's path under assets, the mod id and blockstates becomes a block id in that
 * mod's namespace, and these ids go to the shared suffix heuristic. Sapling item ids are taken to
 * be the same as the sapling block ids. Ignored mods, mods with no file info and mods with no
 * blockstates folder are skipped.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class ModResourceTreeDetector implements WoodTypeDetector {
    @Override
    public Collection<DetectedTreeCandidate> detect(DetectionContext context) {
        Set<ResourceLocation> blockIds = new LinkedHashSet<>();

        for (String modId : context.loadedMods()) {
            if (isIgnoredNamespace(modId)) {
                continue;
            }

            ModFileInfo modFileInfo = LoadingModList.get().getModFileById(modId);
            if (modFileInfo == null) {
                continue;
            }

            Path blockstatesRoot = modFileInfo.getFile().findResource("assets", modId, "blockstates");
            if (blockstatesRoot == null || !Files.exists(blockstatesRoot)) {
                continue;
            }

            // Sorting gives a stable order for each mod; an IOException from opening the walk
            // silently skips that mod.
            try (Stream<Path> walk = Files.walk(blockstatesRoot)) {
                walk.sorted()
                        .filter(Files::isRegularFile)
                        .filter(path -> path.toString().endsWith(".json"))
                        .map(path -> toId(blockstatesRoot, path, modId))
                        .filter(Objects::nonNull)
                        .forEach(blockIds::add);
            } catch (IOException ignored) {
            }
        }

        return HeuristicTreeDetectorSupport.collect(blockIds, saplingBlockId -> saplingBlockId);
    }

    private ResourceLocation toId(Path root, Path path, String namespace) {
        // Backslashes are replaced so nested folders give slash-separated paths;
        // trees/oak_log.json in mod x becomes x:trees/oak_log.
        String relative = root.relativize(path).toString().replace('\\', '/');
        if (!relative.endsWith(".json")) {
            return null;
        }

        // 5 is the length of ".json".
        return new ResourceLocation(namespace, relative.substring(0, relative.length() - 5));
    }

    /**
     * Same five namespaces as FallbackRegistryDetector.
     */
    private static boolean isIgnoredNamespace(String namespace) {
        return namespace.equals("minecraft")
                || namespace.equals("dynamictrees")
                || namespace.equals("moonlight")
                || namespace.equals("forge")
                || namespace.equals("dynamictreescompat");
    }
}
