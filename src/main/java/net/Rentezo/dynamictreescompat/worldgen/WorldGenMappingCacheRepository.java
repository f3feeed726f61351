package net.Rentezo.dynamictreescompat.worldgen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Saves the bootstrap worldgen mappings as JSON, one entry per tree id. This file is separate from
 * the runtime observations.
 */
public final class WorldGenMappingCacheRepository {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * Load ignores the whole file when its version differs from this one. Raise it when the stored
     * shape changes incompatibly.
     */
    private static final int FORMAT_VERSION = 1;

    private final Logger logger;
    private final Path filePath;

    public WorldGenMappingCacheRepository(Logger logger) {
        this(logger, FMLPaths.CONFIGDIR.get().resolve("dynamictreescompat/worldgen_cache.json"));
    }

    public WorldGenMappingCacheRepository(Logger logger, Path filePath) {
        this.logger = logger;
        this.filePath = filePath;
    }

    /**
     * A missing file, a wrong version or a null body gives an empty map. Entries without a
     * parsable tree id or without usable mappings are dropped. The result is immutable.
     */
    public synchronized Map<ResourceLocation, List<WorldGenMapping>> load() {
        if (!Files.exists(filePath)) {
            return Map.of();
        }
        try (Reader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            StoredWorldGenCache cache = GSON.fromJson(reader, StoredWorldGenCache.class);
            if (cache == null || cache.formatVersion != FORMAT_VERSION || cache.entries == null) {
                return Map.of();
            }
            Map<ResourceLocation, List<WorldGenMapping>> mappings = new LinkedHashMap<>();
            for (StoredWorldGenCacheEntry entry : cache.entries) {
                ResourceLocation treeId = parse(entry.treeId);
                if (treeId == null || entry.mappings == null || entry.mappings.isEmpty()) {
                    continue;
                }
                List<WorldGenMapping> restoredMappings = new ArrayList<>();
                for (StoredWorldGenMapping mapping : entry.mappings) {
                    WorldGenMapping restored = restore(mapping);
                    if (restored != null) {
                        restoredMappings.add(restored);
                    }
                }
                if (!restoredMappings.isEmpty()) {
                    mappings.put(treeId, List.copyOf(restoredMappings));
                }
            }
            return Map.copyOf(mappings);
        } catch (Exception exception) {
            // Any exception while reading or parsing gives an empty cache instead of failing
            // startup. The file stays in place until a save with different contents overwrites it.
            logger.warn("Failed to read worldgen mapping cache {}. Returning an empty cache.", filePath.toAbsolutePath(), exception);
            return Map.of();
        }
    }

    /**
     * Trees are sorted by id and mappings by key, so the same input always gives the same text.
     * The unchanged-content check below relies on this.
     */
    public synchronized void save(Map<ResourceLocation, List<WorldGenMapping>> mappingsByTree) {
        StoredWorldGenCache cache = new StoredWorldGenCache();
        cache.formatVersion = FORMAT_VERSION;

        mappingsByTree.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .forEach(entry -> {
                    StoredWorldGenCacheEntry storedEntry = new StoredWorldGenCacheEntry();
                    storedEntry.treeId = entry.getKey().toString();
                    for (WorldGenMapping mapping : entry.getValue().stream()
                            .sorted(Comparator.comparing(this::key))
                            .toList()) {
                        storedEntry.mappings.add(store(mapping));
                    }
                    cache.entries.add(storedEntry);
                });

        try {
            Files.createDirectories(filePath.getParent());
            String contents = GSON.toJson(cache);
            // When the contents are identical, the file is not touched.
            if (Files.isRegularFile(filePath) && contents.equals(Files.readString(filePath))) {
                return;
            }
            // The data is written to a .tmp sibling and then moved over the target, so a failed
            // write leaves the previous file in place.
            Path pending = filePath.resolveSibling(filePath.getFileName() + ".tmp");
            Files.writeString(pending, contents, StandardCharsets.UTF_8);
            Files.move(pending, filePath, StandardCopyOption.REPLACE_EXISTING);
            logger.info("Wrote derived bootstrap worldgen cache: {} trees, path={}. Runtime observations are separate diagnostics.",
                    cache.entries.size(),
                    filePath.toAbsolutePath());
        } catch (IOException exception) {
            // Unlike load, write failures are thrown to the caller.
            throw new IllegalStateException("Failed to write worldgen mapping cache to " + filePath.toAbsolutePath(), exception);
        }
    }

    /**
     * An incoming mapping replaces a stored one that has the same key. Trees missing from the
     * incoming map keep their stored mappings.
     */
    public synchronized void mergeAndSave(Map<ResourceLocation, List<WorldGenMapping>> incomingMappings) {
        Map<ResourceLocation, List<WorldGenMapping>> merged = new LinkedHashMap<>(load());
        for (Map.Entry<ResourceLocation, List<WorldGenMapping>> entry : incomingMappings.entrySet()) {
            List<WorldGenMapping> current = merged.getOrDefault(entry.getKey(), List.of());
            merged.put(entry.getKey(), mergeMappings(current, entry.getValue()));
        }
        save(merged);
    }

    private List<WorldGenMapping> mergeMappings(Collection<WorldGenMapping> existing, Collection<WorldGenMapping> incoming) {
        // Existing keys keep their position, and keys seen only in the incoming list are added at
        // the end.
        Map<String, WorldGenMapping> unique = new LinkedHashMap<>();
        for (WorldGenMapping mapping : existing) {
            unique.put(key(mapping), mapping);
        }
        for (WorldGenMapping mapping : incoming) {
            unique.put(key(mapping), mapping);
        }
        return List.copyOf(unique.values());
    }

    /**
     * Key is biome|placed feature|canceller type, for example "a:b|c:d|tree". Mappings that differ
     * only in density, chance or probes count as duplicates, and the later one wins. A null placed
     * feature id appears as "null".
     */
    private String key(WorldGenMapping mapping) {
        return mapping.biomeId() + "|" + mapping.originalPlacedFeatureId() + "|" + mapping.featureCancellerType();
    }

    @Nullable
    private WorldGenMapping restore(StoredWorldGenMapping mapping) {
        // Biome and canceller type are required. A missing density becomes [1.0] and a missing
        // chance becomes 1.0. Forestness stays null, and unparsable probe ids are skipped.
        if (mapping == null || mapping.biomeId == null || mapping.featureCancellerType == null) {
            return null;
        }
        ResourceLocation biomeId = parse(mapping.biomeId);
        if (biomeId == null) {
            return null;
        }
        List<ResourceLocation> probeBlocks = new ArrayList<>();
        if (mapping.probeOriginalBlockIds != null) {
            for (String blockId : mapping.probeOriginalBlockIds) {
                ResourceLocation id = parse(blockId);
                if (id != null) {
                    probeBlocks.add(id);
                }
            }
        }
        return new WorldGenMapping(
                biomeId,
                parse(mapping.originalPlacedFeatureId),
                mapping.featureCancellerType,
                mapping.cancellationNamespaces == null ? List.of() : List.copyOf(mapping.cancellationNamespaces),
                mapping.density == null || mapping.density.isEmpty() ? List.of(1.0) : List.copyOf(mapping.density),
                mapping.chance == null ? 1.0 : mapping.chance,
                mapping.forestness == null ? null : mapping.forestness.floatValue(),
                probeBlocks
        );
    }

    private StoredWorldGenMapping store(WorldGenMapping mapping) {
        StoredWorldGenMapping stored = new StoredWorldGenMapping();
        stored.biomeId = mapping.biomeId().toString();
        stored.originalPlacedFeatureId = mapping.originalPlacedFeatureId() == null ? null : mapping.originalPlacedFeatureId().toString();
        stored.featureCancellerType = mapping.featureCancellerType();
        stored.cancellationNamespaces = new ArrayList<>(mapping.cancellationNamespaces());
        stored.density = new ArrayList<>(mapping.density());
        stored.chance = mapping.chance();
        stored.forestness = mapping.forestness() == null ? null : mapping.forestness().doubleValue();
        stored.probeOriginalBlockIds = mapping.probeOriginalBlockIds().stream()
                .map(ResourceLocation::toString)
                .toList();
        return stored;
    }

    @Nullable
    private static ResourceLocation parse(@Nullable String value) {
        // Blank strings count as absent, just like null.
        return value == null || value.isBlank() ? null : ResourceLocation.m_135820_(value);
    }

    private static final class StoredWorldGenCache {
        int formatVersion = FORMAT_VERSION;
        List<StoredWorldGenCacheEntry> entries = new ArrayList<>();
    }

    private static final class StoredWorldGenCacheEntry {
        String treeId;
        List<StoredWorldGenMapping> mappings = new ArrayList<>();
    }

    private static final class StoredWorldGenMapping {
        String biomeId;
        String originalPlacedFeatureId;
        String featureCancellerType;
        List<String> cancellationNamespaces;
        List<Double> density;
        Double chance;
        Double forestness;
        List<String> probeOriginalBlockIds;
    }
}
