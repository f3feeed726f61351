/*
 * Stores runtime observations of tree-generating placed features in a JSON file under the config
 * directory, and turns them into detection candidates and worldgen mappings. Every public
 * operation reloads the file, which makes the file the only shared state. mergeAndSave and
 * mergePlacementSizes read the file, combine it with new data and rewrite it. eligibleSources and
 * pendingSmallShrubs filter the stored entries against a caller-supplied set of forced placed
 * feature ids. Each entry is identified by its tree, biome and placed feature. A file that cannot
 * be read is moved aside and treated as empty.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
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
import java.util.Set;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class WorldGenObservationRepository {
    /**
     * Pretty printing and turning off HTML escaping keep the saved JSON readable.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final Logger logger;
    private final Path filePath = FMLPaths.CONFIGDIR.get().resolve("dynamictreescompat").resolve("observed_tree_sources.json");

    public WorldGenObservationRepository(Logger logger) {
        this.logger = logger;
    }

    /**
     * An empty collection skips both the read and the write. Stored entries are loaded first, so
     * on a key clash the stored entry is the left side of merge and keeps its identity and block
     * ids. New keys are added, and duplicates within the incoming collection are also folded
     * together in order.
     */
    public synchronized void mergeAndSave(Collection<ObservedTreeSource> incoming) {
        if (incoming.isEmpty()) {
            return;
        }
        Map<String, ObservedTreeSource> merged = new LinkedHashMap<>();
        for (ObservedTreeSource source : load()) {
            merged.put(key(source), source);
        }
        for (ObservedTreeSource source : incoming) {
            merged.merge(key(source), source, WorldGenObservationRepository::merge);
        }
        save(merged.values());
    }

    /**
     * The match uses only biome and placed feature, not tree id, so one size updates every tree
     * observed for that pair. Sizes with no matching stored entry are dropped. Because the stored
     * value and the size are combined with max, recorded sizes never shrink.
     */
    public synchronized void mergePlacementSizes(Collection<PlacementSize> sizes) {
        if (sizes.isEmpty()) {
            return;
        }
        List<ObservedTreeSource> current = load();
        List<ObservedTreeSource> updated = new ArrayList<>();
        for (ObservedTreeSource source : current) {
            ObservedTreeSource value = source;
            for (PlacementSize size : sizes) {
                if (source.biomeId().equals(size.biomeId()) && source.placedFeatureId().equals(size.placedFeatureId())) {
                    value = new ObservedTreeSource(source.treeId(), source.sourceModId(), source.biomeId(), source.placedFeatureId(),
                            source.configuredFeatureId(), source.featureType(), source.featureClass(),
                            source.primitiveLogBlockId(), source.primitiveLeavesBlockId(), source.branchBlockId(),
                            source.density(), source.shrubLike(), Math.max(source.maxLogs(), size.maxLogs()),
                            Math.max(source.maxLeaves(), size.maxLeaves()));
                }
            }
            updated.add(value);
        }
        save(updated);
    }

    public synchronized List<ObservedTreeSource> eligibleSources(Set<String> forcedFeatures) {
        // Each source is tested with a flag that is true when its placed feature id string is in
        // forcedFeatures. Sorting by tree id string gives a stable order across calls.
        return load().stream()
                .filter(source -> source.isLargeEnough(forcedFeatures.contains(source.placedFeatureId().toString())))
                .sorted(Comparator.comparing(source -> source.treeId().toString()))
                .toList();
    }

    /**
     * Returns shrub-like sources that fail the same size test that eligibleSources applies. They
     * keep file order, which save has already sorted by key.
     */
    public synchronized List<ObservedTreeSource> pendingSmallShrubs(Set<String> forcedFeatures) {
        return load().stream()
                .filter(source -> source.shrubLike()
                        && !source.isLargeEnough(forcedFeatures.contains(source.placedFeatureId().toString())))
                .toList();
    }

    /**
     * Only the mod id, tree id and the three block ids carry over; density, sizes and feature ids
     * are not part of the candidate.
     */
    public static DetectedTreeCandidate toCandidate(ObservedTreeSource source) {
        return DetectedTreeCandidate.builder(DetectionMode.CONFIGURED_FEATURE_CONTENT, source.sourceModId(), source.treeId())
                .primitiveLogBlockId(source.primitiveLogBlockId())
                .primitiveLeavesBlockId(source.primitiveLeavesBlockId())
                .worldGenBranchBlockId(source.branchBlockId())
                .build();
    }

    public static WorldGenMapping toMapping(ObservedTreeSource source) {
        // The density is wrapped as a one-element list, the log and leaves ids are passed in that
        // order, and the other arguments are constants.
        return new WorldGenMapping(
                source.biomeId(),
                source.placedFeatureId(),
                "tree",
                List.of(source.placedFeatureId().m_135827_()),
                List.of(source.density()),
                1.0d,
                1.0f,
                List.of(source.primitiveLogBlockId(), source.primitiveLeavesBlockId())
        );
    }

    private List<ObservedTreeSource> load() {
        // A missing file is a normal empty state and logs nothing.
        if (!Files.exists(filePath)) {
            return List.of();
        }
        try (Reader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            StoredSources stored = GSON.fromJson(reader, StoredSources.class);
            if (stored == null || stored.sources == null) {
                return List.of();
            }
            List<ObservedTreeSource> sources = new ArrayList<>();
            for (StoredSource source : stored.sources) {
                ObservedTreeSource restored = restore(source);
                // Entries that restore rejects for a missing required field are skipped without a
                // warning.
                if (restored != null) {
                    sources.add(restored);
                }
            }
            return List.copyOf(sources);
        } catch (Exception exception) {
            // Any read or parse failure moves the file to a sibling with ".invalid" appended,
            // replacing an older one, so the next load starts empty and the next save writes a
            // fresh file. For example, observed_tree_sources.json becomes
            // observed_tree_sources.json.invalid.
            Path keptPath = filePath.resolveSibling(filePath.getFileName() + ".invalid");
            logger.warn("Failed to read observed tree sources {}. Ignoring stored runtime observations and keeping the file as {}.",
                    filePath.toAbsolutePath(), keptPath.toAbsolutePath(), exception);
            try {
                Files.move(filePath, keptPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception moveException) {
                logger.warn("Failed to keep unreadable observed tree sources as {}.", keptPath.toAbsolutePath(), moveException);
            }
            return List.of();
        }
    }

    /**
     * Entries are sorted by key so the file order does not depend on input order. The file is
     * overwritten in place, and a failure is only logged, which leaves the caller's data unsaved.
     */
    private void save(Collection<ObservedTreeSource> sources) {
        StoredSources stored = new StoredSources();
        sources.stream()
                .sorted(Comparator.comparing(WorldGenObservationRepository::key))
                .forEach(source -> stored.sources.add(store(source)));
        try {
            Files.createDirectories(filePath.getParent());
            try (Writer writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                GSON.toJson(stored, writer);
            }
        } catch (Exception exception) {
            logger.warn("Failed to save observed tree sources {}.", filePath.toAbsolutePath(), exception);
        }
    }

    /**
     * Left is the stored or earlier entry and supplies the key fields and the log and leaves ids.
     * Nullable ids and the "unknown" feature class fall back to right. Numbers take the larger
     * value and shrubLike is true if either side is true, so density 0.5 merged with 2.0 gives
     * 2.0.
     */
    private static ObservedTreeSource merge(ObservedTreeSource left, ObservedTreeSource right) {
        return new ObservedTreeSource(left.treeId(), left.sourceModId(), left.biomeId(), left.placedFeatureId(),
                left.configuredFeatureId() != null ? left.configuredFeatureId() : right.configuredFeatureId(),
                left.featureType() != null ? left.featureType() : right.featureType(),
                left.featureClass().equals("unknown") ? right.featureClass() : left.featureClass(),
                left.primitiveLogBlockId(), left.primitiveLeavesBlockId(),
                left.branchBlockId() != null ? left.branchBlockId() : right.branchBlockId(),
                Math.max(left.density(), right.density()),
                left.shrubLike() || right.shrubLike(),
                Math.max(left.maxLogs(), right.maxLogs()),
                Math.max(left.maxLeaves(), right.maxLeaves()));
    }

    private static String key(ObservedTreeSource source) {
        // Joining with '|' gives one string per tree, biome and placed feature triple, used both
        // as the merge key and as the save sort order.
        return source.treeId() + "|" + source.biomeId() + "|" + source.placedFeatureId();
    }

    @Nullable
    private ObservedTreeSource restore(StoredSource source) {
        ResourceLocation treeId = parse(source.treeId);
        ResourceLocation biomeId = parse(source.biomeId);
        ResourceLocation placedId = parse(source.placedFeatureId);
        ResourceLocation logId = parse(source.primitiveLogBlockId);
        ResourceLocation leavesId = parse(source.primitiveLeavesBlockId);
        // Entries without a tree, biome, placed feature, log or leaves id, or without a mod id,
        // are rejected. Optional ids stay null.
        if (treeId == null || biomeId == null || placedId == null || logId == null || leavesId == null || source.sourceModId == null) {
            return null;
        }
        return new ObservedTreeSource(treeId, source.sourceModId, biomeId, placedId, parse(source.configuredFeatureId),
                parse(source.featureType), source.featureClass == null ? "unknown" : source.featureClass,
                logId, leavesId, parse(source.branchBlockId), source.density == null ? 1.0d : source.density,
                source.shrubLike, source.maxLogs, source.maxLeaves);
    }

    /**
     * Mirrors restore field for field, so a saved entry reloads with the same values; null
     * optional ids are written as JSON null.
     */
    private StoredSource store(ObservedTreeSource source) {
        StoredSource stored = new StoredSource();
        stored.treeId = source.treeId().toString();
        stored.sourceModId = source.sourceModId();
        stored.biomeId = source.biomeId().toString();
        stored.placedFeatureId = source.placedFeatureId().toString();
        stored.configuredFeatureId = stringify(source.configuredFeatureId());
        stored.featureType = stringify(source.featureType());
        stored.featureClass = source.featureClass();
        stored.primitiveLogBlockId = source.primitiveLogBlockId().toString();
        stored.primitiveLeavesBlockId = source.primitiveLeavesBlockId().toString();
        stored.branchBlockId = stringify(source.branchBlockId());
        stored.density = source.density();
        stored.shrubLike = source.shrubLike();
        stored.maxLogs = source.maxLogs();
        stored.maxLeaves = source.maxLeaves();
        return stored;
    }

    @Nullable
    private static String stringify(@Nullable ResourceLocation id) {
        return id == null ? null : id.toString();
    }

    @Nullable
    private static ResourceLocation parse(@Nullable String value) {
        return value == null ? null : ResourceLocation.m_135820_(value);
    }

    /**
     * Carries the block counts measured for one biome and placed feature pair, applied through
     * mergePlacementSizes.
     */
    public record PlacementSize(ResourceLocation biomeId, ResourceLocation placedFeatureId, int maxLogs, int maxLeaves) {
    }

    private static final class StoredSources {
        /**
         * Maps to the top-level "sources" array; it starts empty so save can append to it
         * directly.
         */
        List<StoredSource> sources = new ArrayList<>();
    }

    private static final class StoredSource {
        String treeId;
        String sourceModId;
        String biomeId;
        String placedFeatureId;
        String configuredFeatureId;
        String featureType;
        String featureClass;
        String primitiveLogBlockId;
        String primitiveLeavesBlockId;
        String branchBlockId;
        /**
         * Boxed so that an absent density reads as null and restore can apply its 1.0 default. The
         * primitive fields below read as false or 0 when absent.
         */
        Double density;
        boolean shrubLike;
        int maxLogs;
        int maxLeaves;
    }
}
