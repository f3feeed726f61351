/*
 * Groups block ids into trees by stripping known suffixes from their paths, so oak_log, oak_leaves
 * and oak_planks in one namespace all feed the tree namespace:oak. Each id is tested for one role
 * at a time, in the order stripped log, log, sapling, planks, foliage. Within a role, the
 * highest-priority match wins for each tree. Only groups with both a log and foliage become
 * candidates, tagged as registry-heuristic finds, with the namespace as the source mod.
 */
package net.Rentezo.dynamictreescompat.detection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

final class HeuristicTreeDetectorSupport {
    /**
     * Higher numbers win within one tree, so a tree with both x_log and x_wood keeps x_log. No
     * suffix ends another, so at most one matches a given path.
     */
    private static final Map<String, Integer> LOG_SUFFIXES = Map.of(
            "_log", 6,
            "_stem", 5,
            "_stalk", 4,
            "_hyphae", 3,
            "_trunk", 2,
            "_wood", 1);
    private static final Map<String, Integer> SAPLING_SUFFIXES = Map.of(
            "_sapling", 3,
            "_seedling", 2,
            "_propagule", 1);
    private static final String PLANKS_SUFFIX = "_planks";
    /**
     * Tried in list order; the first suffix a path ends with is the only one used.
     */
    private static final List<String> FOLIAGE_SUFFIXES = List.of("_leaves", "_leaf", "_needles", "_fronds");
    /**
     * Foliage under the full base name scores 10, and each dropped leading segment lowers it by 3,
     * down to a floor of 1: 10, 7, 4, 1.
     */
    private static final int FOLIAGE_BASE_PRIORITY = 10;
    private static final int FOLIAGE_PRIORITY_DECAY = 3;

    private HeuristicTreeDetectorSupport() {
    }

    /**
     * The resolver maps a sapling block id to its item id and may return null.
     */
    static Collection<DetectedTreeCandidate> collect(Collection<ResourceLocation> blockIds, Function<ResourceLocation, ResourceLocation> saplingItemResolver) {
        Map<ResourceLocation, MutableCandidate> candidates = new LinkedHashMap<>();

        // Sorting makes ties deterministic: offers replace only on a strictly higher priority, so
        // among equal matches the alphabetically first id is kept.
        for (ResourceLocation blockId : blockIds.stream().sorted().toList()) {
            String path = blockId.m_135815_().toLowerCase(Locale.ROOT);

            // Stripped logs are tested first because stripped_oak_log would otherwise match the
            // log suffix with base stripped_oak and start a separate tree.
            BaseMatch strippedLogMatch = matchStrippedLog(path);
            if (strippedLogMatch != null) {
                candidate(candidates, blockId.m_135827_(), strippedLogMatch.baseName()).offerStrippedLog(blockId, strippedLogMatch.priority());
                continue;
            }

            BaseMatch logMatch = match(path, LOG_SUFFIXES);
            if (logMatch != null) {
                candidate(candidates, blockId.m_135827_(), logMatch.baseName()).offerLog(blockId, logMatch.priority());
                continue;
            }

            BaseMatch saplingMatch = match(path, SAPLING_SUFFIXES);
            if (saplingMatch != null) {
                candidate(candidates, blockId.m_135827_(), saplingMatch.baseName())
                        .offerSapling(blockId, saplingMatch.priority(), saplingItemResolver.apply(blockId));
                continue;
            }

            // Planks carry no priority, so the first one in sorted order is kept. A bare _planks
            // path is skipped but still ends classification.
            if (path.endsWith(PLANKS_SUFFIX)) {
                String basePath = path.substring(0, path.length() - PLANKS_SUFFIX.length());
                if (!basePath.isBlank()) {
                    candidate(candidates, blockId.m_135827_(), basePath).offerPlanks(blockId);
                }
                continue;
            }

            // One foliage id may be offered to several trees: dark_oak_leaves offers leaves to
            // dark_oak at 10 and to oak at 7.
            for (FoliageCandidate foliageCandidate : matchFoliage(path)) {
                candidate(candidates, blockId.m_135827_(), foliageCandidate.baseName())
                        .offerFoliage(blockId, foliageCandidate.priority());
            }
        }

        List<DetectedTreeCandidate> detected = new ArrayList<>();
        for (MutableCandidate candidate : candidates.values()) {
            // Groups without a log or foliage are dropped, so a lone planks or sapling match, or a
            // shorter name made up from foliage, never becomes a tree alone.
            if (candidate.logId == null || candidate.foliageId == null) {
                continue;
            }

            // The tree id's namespace doubles as the source mod id.
            detected.add(DetectedTreeCandidate.builder(DetectionMode.REGISTRY_HEURISTIC, candidate.treeId.m_135827_(), candidate.treeId)
                    .primitivePlanksBlockId(candidate.planksId)
                    .primitiveLogBlockId(candidate.logId)
                    .primitiveStrippedLogBlockId(candidate.strippedLogId)
                    .primitiveLeavesBlockId(candidate.foliageId)
                    .primitiveSaplingBlockId(candidate.saplingBlockId)
                    .primitiveSaplingItemId(candidate.saplingItemId)
                    .build());
        }

        return List.copyOf(detected);
    }

    @Nullable
    private static BaseMatch matchStrippedLog(String path) {
        if (!path.startsWith("stripped_")) {
            return null;
        }

        return match(path.substring("stripped_".length()), LOG_SUFFIXES);
    }

    @Nullable
    private static BaseMatch match(String path, Map<String, Integer> suffixes) {
        for (Map.Entry<String, Integer> entry : suffixes.entrySet()) {
            String suffix = entry.getKey();
            if (path.endsWith(suffix)) {
                String baseName = path.substring(0, path.length() - suffix.length());
                if (!baseName.isBlank()) {
                    return new BaseMatch(baseName, entry.getValue());
                }
            }
        }

        return null;
    }

    /**
     * Returns the base names the path could belong to, longest first; the list is empty when no
     * suffix matches or nothing precedes the suffix.
     */
    private static List<FoliageCandidate> matchFoliage(String path) {
        for (String suffix : FOLIAGE_SUFFIXES) {
            if (!path.endsWith(suffix)) {
                continue;
            }

            String fullBaseName = path.substring(0, path.length() - suffix.length());
            if (fullBaseName.isBlank()) {
                return List.of();
            }

            // Offer the full base name first, then progressively shorter names with the leading segment
            // dropped, each at a lower priority.
            List<FoliageCandidate> candidates = new ArrayList<>();
            String baseName = fullBaseName;
            int priority = FOLIAGE_BASE_PRIORITY;
            while (true) {
                candidates.add(new FoliageCandidate(baseName, priority));
                // At the floor of 1, no shorter names are tried.
                if (priority <= 1) {
                    break;
                }

                int separatorIndex = baseName.indexOf('_');
                // Stops when there is no underscore, when the underscore is the first character,
                // or when nothing follows it, so blank names are never offered.
                if (separatorIndex <= 0 || baseName.substring(separatorIndex + 1).isBlank()) {
                    break;
                }

                baseName = baseName.substring(separatorIndex + 1);
                // Example: a_b_c_d_e_leaves yields a_b_c_d_e at 10, b_c_d_e at 7, c_d_e at 4 and
                // d_e at 1, then stops before reaching e.
                priority = Math.max(1, priority - FOLIAGE_PRIORITY_DECAY);
            }

            return List.copyOf(candidates);
        }

        return List.of();
    }

    private static MutableCandidate candidate(Map<ResourceLocation, MutableCandidate> candidates, String namespace, String baseName) {
        // Ids with the same base name in different namespaces form separate trees.
        ResourceLocation treeId = new ResourceLocation(namespace, baseName);
        return candidates.computeIfAbsent(treeId, MutableCandidate::new);
    }

    private record BaseMatch(String baseName, int priority) {
    }

    private record FoliageCandidate(String baseName, int priority) {
    }

    /**
     * Accumulates the best id seen for each role of one tree; the MIN_VALUE starting priorities
     * let the first offer in each role win.
     */
    private static final class MutableCandidate {
        private final ResourceLocation treeId;

        @Nullable
        private ResourceLocation planksId;
        @Nullable
        private ResourceLocation logId;
        @Nullable
        private ResourceLocation strippedLogId;
        @Nullable
        private ResourceLocation foliageId;
        @Nullable
        private ResourceLocation saplingBlockId;
        @Nullable
        private ResourceLocation saplingItemId;

        private int logPriority = Integer.MIN_VALUE;
        private int strippedLogPriority = Integer.MIN_VALUE;
        private int foliagePriority = Integer.MIN_VALUE;
        private int saplingPriority = Integer.MIN_VALUE;

        private MutableCandidate(ResourceLocation treeId) {
            this.treeId = treeId;
        }

        private void offerPlanks(ResourceLocation blockId) {
            if (this.planksId == null) {
                this.planksId = blockId;
            }
        }

        private void offerLog(ResourceLocation blockId, int priority) {
            if (priority > this.logPriority) {
                this.logPriority = priority;
                this.logId = blockId;
            }
        }

        private void offerStrippedLog(ResourceLocation blockId, int priority) {
            if (priority > this.strippedLogPriority) {
                this.strippedLogPriority = priority;
                this.strippedLogId = blockId;
            }
        }

        private void offerFoliage(ResourceLocation blockId, int priority) {
            if (priority > this.foliagePriority) {
                this.foliagePriority = priority;
                this.foliageId = blockId;
            }
        }

        /**
         * Block and item are replaced together, so both always come from the same sapling match,
         * even when the new item id is null.
         */
        private void offerSapling(ResourceLocation blockId, int priority, @Nullable ResourceLocation itemId) {
            if (priority > this.saplingPriority) {
                this.saplingPriority = priority;
                this.saplingBlockId = blockId;
                this.saplingItemId = itemId;
            }
        }
    }
}
