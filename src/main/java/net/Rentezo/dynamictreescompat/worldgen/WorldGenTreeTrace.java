/*
 * Traces tree-like block placement during worldgen, and only when not running in production.
 * Callers bracket each placed, configured or bare feature run with a begin call and a matching
 * endScope. Nested begins share the outermost execution, while placed-feature begins always start
 * a new one. Block placements made while a scope is open are counted as logs, leaves or branches.
 * When a root scope closes, its execution is classified and folded into shared aggregates keyed by
 * category, features and biome. installClaims must run first for claims to apply, and
 * reportAndReset logs the aggregates, hands unclaimed tree sizes to WorldGenObservationRepository
 * and clears them.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Development-only worldgen trace. It records only observable wood placements: a tree feature
 * usually places logs plus leaves or branches in one feature execution. The trace also logs
 * replacement expectations from prepared registry data, making tree generation that slipped past
 * a claimed mapping visible.
 */
public final class WorldGenTreeTrace {
    /**
     * Every public entry point checks this first and returns at once when it is false, so in
     * production none of the maps or the thread-local are touched.
     */
    private static final boolean TRACE_SLIPPED_TREES =
            !FMLEnvironment.production;

    /**
     * Per-thread stack of open scopes; the head is the innermost scope, and its execution is the
     * one that receives block placements.
     */
    private static final ThreadLocal<Deque<TraceScope>> SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Claims keyed by the original placed-feature id, kept in insertion order; a later mapping
     * with the same id replaces an earlier one's claim.
     */
    private static final Map<ResourceLocation, Claim> CLAIMS_BY_PLACED_FEATURE = new LinkedHashMap<>();

    /**
     * Block ids taken from prepared tree assets; record counts a block as a log if it has the
     * checked tag or is listed here.
     */
    private static final Set<ResourceLocation> KNOWN_LOGS =
            new LinkedHashSet<>();

    private static final Set<ResourceLocation> KNOWN_LEAVES =
            new LinkedHashSet<>();

    private static final Set<ResourceLocation> KNOWN_BRANCHES =
            new LinkedHashSet<>();
    /**
     * Keyed by the "category|placed|configured|biome" string built in classify; filled and cleared
     * only inside synchronized methods.
     */
    private static final Map<String, Aggregate> AGGREGATES = new LinkedHashMap<>();

    private WorldGenTreeTrace() {
    }

    public static boolean enabled() {
        return TRACE_SLIPPED_TREES;
    }

    /**
     * Rebuilds all claim and known-block data from scratch, so a second call replaces rather than
     * merges. For each prepared tree, every non-null asset id joins its set, and each mapping with
     * a placed-feature id yields a claim naming the tree's species as the expected replacement.
     */
    public static synchronized void installClaims(
            List<PreparedDynamicTree> preparedTrees) {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        // Cleared before refilling so ids from an earlier install do not linger.
        CLAIMS_BY_PLACED_FEATURE.clear();
        KNOWN_LOGS.clear();
        KNOWN_LEAVES.clear();
        KNOWN_BRANCHES.clear();

        for (PreparedDynamicTree prepared : preparedTrees) {
            CompatTreeDescriptor descriptor =
                    prepared.descriptor();

            addIfPresent(
                    KNOWN_LOGS,
                    descriptor.assets()
                            .primitiveLogBlockId()
            );

            addIfPresent(
                    KNOWN_LOGS,
                    descriptor.assets()
                            .primitiveStrippedLogBlockId()
            );

            addIfPresent(
                    KNOWN_LEAVES,
                    descriptor.assets()
                            .primitiveLeavesBlockId()
            );

            addIfPresent(
                    KNOWN_BRANCHES,
                    descriptor.assets()
                            .worldGenBranchBlockId()
            );

            for (WorldGenMapping mapping : descriptor.worldGenMappings()) {
                // Mappings without a placed-feature id add no claim, because beginPlaced can match
                // only by that id.
                if (mapping.originalPlacedFeatureId() != null) {
                    CLAIMS_BY_PLACED_FEATURE.put(
                            mapping.originalPlacedFeatureId(),
                            new Claim(
                                    prepared.speciesId(),
                                    descriptor.worldGenProfile()
                                            .cancelOriginalFeatures()
                            )
                    );
                }
            }
        }
    }

    /**
     * Opens a root scope with a fresh execution even when another scope is already open, so a
     * placed feature run inside another feature is traced and classified on its own.
     */
    public static void beginPlaced(
            PlacedFeature feature,
            WorldGenLevel level,
            BlockPos origin
    ) {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        // Looks the feature up in the level's registry for its type; the result is null when it is
        // unregistered or the lookup throws, and then no claim can match.
        ResourceLocation placedId =
                registryId(
                        level,
                        Registries.f_256988_,
                        feature
                );

        TraceExecution execution =
                new TraceExecution(level, origin);

        execution.placedFeatureId = placedId;
        execution.applyClaim(
                placedId == null
                        ? null
                        : CLAIMS_BY_PLACED_FEATURE.get(placedId)
        );

        SCOPES.get().push(
                new TraceScope(execution, true)
        );
    }

    /**
     * Reuses the execution of the enclosing scope when there is one, so a configured feature run
     * under beginPlaced fills in that execution's details instead of starting a new trace; with no
     * enclosing scope it becomes a root itself.
     */
    public static void beginConfigured(
            ConfiguredFeature<?, ?> feature,
            WorldGenLevel level,
            BlockPos origin
    ) {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        TraceScope parent = SCOPES.get().peek();

        TraceExecution execution =
                parent == null
                        ? new TraceExecution(level, origin)
                        : parent.execution;

        execution.configuredFeatureId =
                registryId(
                        level,
                        Registries.f_256911_,
                        feature
                );

        // Class name of the feature held by the configured feature; a nested beginFeature
        // overwrites this and featureType, so the innermost feature's values reach the report.
        execution.featureClass =
                feature.f_65377_().getClass().getName();

        execution.featureType =
                registryId(
                        level,
                        Registries.f_256833_,
                        feature.f_65377_()
                );

        // root is true only without a parent, so just the outermost scope triggers classification
        // when it ends.
        SCOPES.get().push(
                new TraceScope(execution, parent == null)
        );
    }

    /**
     * Same sharing rule as beginConfigured, but it sets only the class and type and leaves the
     * configured-feature id untouched.
     */
    public static void beginFeature(
            Feature<?> feature,
            WorldGenLevel level,
            BlockPos origin
    ) {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        TraceScope parent = SCOPES.get().peek();

        TraceExecution execution =
                parent == null
                        ? new TraceExecution(level, origin)
                        : parent.execution;

        execution.featureClass =
                feature.getClass().getName();

        execution.featureType =
                registryId(
                        level,
                        Registries.f_256833_,
                        feature
                );

        SCOPES.get().push(
                new TraceScope(execution, parent == null)
        );
    }

    /**
     * Expects one call per begin call, in reverse order; an extra call on an empty stack is
     * ignored.
     */
    public static void endScope() {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        Deque<TraceScope> scopes = SCOPES.get();
        TraceScope scope = scopes.poll();

        if (scope == null) {
            return;
        }

        // Only root scopes classify, because nested scopes share the same execution and
        // classifying them too would count the same blocks more than once.
        if (scope.root) {
            classify(scope.execution);
        }

        // Removing the thread-local when the stack empties leaves no deque held between
        // executions; the next get creates a new empty one.
        if (scopes.isEmpty()) {
            SCOPES.remove();
        }
    }

    /**
     * Adds the placement to the execution held by the innermost open scope; placements made with
     * no open scope are not recorded.
     */
    public static void recordBlockPlacement(
            WorldGenRegion region,
            BlockPos position,
            BlockState state
    ) {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        TraceScope scope = SCOPES.get().peek();
        if (scope == null) {
            return;
        }

        scope.execution.record(
                position,
                state
        );
    }

    /**
     * Logs one line per aggregate, sorted by category and then by placed-feature string. It then
     * passes placement sizes for UNCLAIMED_TREE_FEATURE rows to WorldGenObservationRepository and
     * empties the aggregates so the next report starts from zero.
     */
    public static synchronized void reportAndReset(Logger logger) {
        if (!TRACE_SLIPPED_TREES) {
            return;
        }

        // With no aggregates, a single line is logged and the repository is not called.
        if (AGGREGATES.isEmpty()) {
            logger.info("Worldgen tree trace: no likely tree placements were observed.");
            return;
        }

        logger.info("Worldgen tree trace summary:");
        AGGREGATES.values().stream()
                .sorted(Comparator.comparing(Aggregate::category)
                        .thenComparing(Aggregate::placedFeature))
                .forEach(entry -> logger.info(
                        "Worldgen tree trace: category={}, placedFeature={}, configuredFeature={}, biome={}, executions={}, logs={}, leaves={}, branches={}, claimed={}, expectedReplacement={}",
                        entry.category,
                        entry.placedFeature,
                        entry.configuredFeature,
                        entry.biome,
                        entry.executions,
                        entry.logs,
                        entry.leaves,
                        entry.branches,
                        entry.claimed,
                        entry.expectedReplacement));

        // Rows whose biome or placed feature cannot be turned back into an id give null here and
        // are filtered out before the merge.
        var sizes = AGGREGATES.values().stream()
                .filter(entry -> entry.category.equals("UNCLAIMED_TREE_FEATURE"))
                .map(Aggregate::toPlacementSize)
                .filter(Objects::nonNull)
                .toList();
        new WorldGenObservationRepository(logger).mergePlacementSizes(sizes);

        AGGREGATES.clear();
    }

    /**
     * Picks a category for a finished root execution and adds it to the matching aggregate.
     * Claimed executions that look like trees are also logged individually with every detail,
     * because they show a claimed feature still placing wood.
     */
    private static synchronized void classify(TraceExecution execution) {
        // Unclaimed executions whose configured-feature id yields "dynamictrees" from this
        // accessor are dropped before any counting.
        if (!execution.claimed
                && execution.configuredFeatureId != null
                && execution.configuredFeatureId.m_135827_()
                .equals("dynamictrees")) {
            return;
        }
        // Executions that placed no log, leaf or branch block leave no trace.
        if (!execution.hasWoodEvidence()) {
            return;
        }
        String category;
        // Example: 4 logs and 30 leaves is a likely tree, giving CLAIMED_BUT_STILL_GENERATING when
        // claimed and UNCLAIMED_TREE_FEATURE otherwise; 3 logs alone is NON_TREE_WOOD_PLACEMENT
        // unless the execution is claimed.
        if (execution.isLikelyTree()) {
            category = execution.claimed
                    ? "CLAIMED_BUT_STILL_GENERATING"
                    : "UNCLAIMED_TREE_FEATURE";
        } else {
            category = "NON_TREE_WOOD_PLACEMENT";
        }

        // String.valueOf turns a missing id into "null", which toPlacementSize later treats as
        // absent.
        String placed = String.valueOf(execution.placedFeatureId);
        String configured = String.valueOf(execution.configuredFeatureId);
        String biome = String.valueOf(execution.biomeId);
        String key = category + "|" + placed + "|" + configured + "|" + biome;
        // An aggregate takes its claimed flag and expected replacement from the first execution
        // with that key; later executions only add counts.
        AGGREGATES.computeIfAbsent(key, ignored -> new Aggregate(category, placed,
                configured, biome, execution.claimed,
                String.valueOf(execution.expectedReplacement))).add(execution);

        if (execution.claimed && execution.isLikelyTree()) {
            DynamicTreesCompat.LOGGER.info(
                    "Worldgen tree trace: category={}, biome={}, placedFeature={}, configuredFeature={}, featureType={}, featureClass={}, stage={}, origin={}, logsPlaced={}, leavesPlaced={}, branchesPlaced={}, blockTypes={}, bounds={}, claimed={}, expectedReplacement={}, cancellationExpected={}",
                    category,
                    execution.biomeId,
                    execution.placedFeatureId,
                    execution.configuredFeatureId,
                    execution.featureType,
                    execution.featureClass,
                    execution.generationStage,
                    execution.origin,
                    execution.logs,
                    execution.leaves,
                    execution.branches,
                    execution.blockTypes,
                    execution.bounds(),
                    execution.claimed,
                    execution.expectedReplacement,
                    execution.cancellationExpected
            );
        }
    }

    private static void addIfPresent(
            Set<ResourceLocation> target,
            @Nullable ResourceLocation id
    ) {
        // Null asset ids are skipped rather than stored.
        if (id != null) {
            target.add(id);
        }
    }

    @Nullable
    private static <T> ResourceLocation registryId(
            WorldGenLevel level,
            ResourceKey<? extends Registry<T>> registryKey,
            T value
    ) {
        // A RuntimeException thrown by the lookup is treated like a missing id and does not reach
        // the worldgen caller.
        try {
            return level.m_9598_()
                    .m_175515_(registryKey)
                    .m_7854_(value)
                    .map(ResourceKey::m_135782_)
                    .orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * root marks the scope that created its execution and is therefore the one that classifies it.
     */
    private record TraceScope(
            TraceExecution execution,
            boolean root
    ) {
    }

    /**
     * expectedReplacement holds the species id of the prepared tree whose mapping claimed the
     * placed feature.
     */
    private record Claim(
            ResourceLocation expectedReplacement,
            boolean cancellationExpected
    ) {
    }

    /**
     * Mutable state of one traced feature run. The begin calls fill in its ids, record grows its
     * block counts and bounding box, and classify reads it once at the end.
     */
    private static final class TraceExecution {
        private final BlockPos origin;
        @Nullable
        private ResourceLocation biomeId;
        @Nullable
        private ResourceLocation placedFeatureId;
        @Nullable
        private ResourceLocation configuredFeatureId;
        @Nullable
        private ResourceLocation featureType;
        private String featureClass = "unknown";
        private String generationStage = "UNKNOWN";
        private boolean claimed;
        private boolean cancellationExpected;
        @Nullable
        private ResourceLocation expectedReplacement;
        private int logs;
        private int leaves;
        private int branches;
        /**
         * Min fields start at MAX_VALUE and max fields at MIN_VALUE, so the first recorded
         * position sets both; bounds reads minX still at MAX_VALUE as nothing recorded.
         */
        private int minX = Integer.MAX_VALUE;
        private int minY = Integer.MAX_VALUE;
        private int minZ = Integer.MAX_VALUE;
        private int maxX = Integer.MIN_VALUE;
        private int maxY = Integer.MIN_VALUE;
        private int maxZ = Integer.MIN_VALUE;
        private final Set<ResourceLocation> blockTypes =
                new LinkedHashSet<>();

        private TraceExecution(
                WorldGenLevel level,
                BlockPos origin
        ) {
            // biomeId is read from the level at the given origin and stays null when the lookup
            // yields no key.
            this.origin = origin.m_7949_();

            level.m_204166_(origin)
                    .m_203543_()
                    .map(ResourceKey::m_135782_)
                    .ifPresent(id -> biomeId = id);
        }

        /**
         * A null claim leaves the execution unclaimed, with stage "UNKNOWN".
         */
        private void applyClaim(@Nullable Claim claim) {
            if (claim == null) {
                return;
            }

            claimed = true;
            cancellationExpected =
                    claim.cancellationExpected;
            expectedReplacement =
                    claim.expectedReplacement;
            generationStage =
                    "VEGETAL_DECORATION (claimed mapping)";
        }

        private void record(
                BlockPos position,
                BlockState state
        ) {
            // Blocks with no registry key are ignored.
            Block block = state.m_60734_();

            ResourceLocation blockId =
                    ForgeRegistries.BLOCKS.getKey(block);

            if (blockId == null) {
                return;
            }

            // A block may match more than one kind, such as a listed branch that also carries the
            // tag, and then each matching counter rises for the same placement.
            boolean log =
                    state.m_204336_(BlockTags.f_13106_)
                            || KNOWN_LOGS.contains(blockId);

            boolean leaf =
                    block instanceof LeavesBlock
                            || state.m_204336_(BlockTags.f_13035_)
                            || KNOWN_LEAVES.contains(blockId);

            boolean branch =
                    KNOWN_BRANCHES.contains(blockId);

            // Only wood-like blocks affect counts, blockTypes and bounds.
            if (!log && !leaf && !branch) {
                return;
            }

            if (log) {
                logs++;
            }

            if (leaf) {
                leaves++;
            }

            if (branch) {
                branches++;
            }

            blockTypes.add(blockId);

            // The box covers recorded wood blocks only; for example, logs at (0,64,0) and leaves
            // at (2,70,-1) give (0,64,-1)..(2,70,0).
            minX = Math.min(minX, position.m_123341_());
            minY = Math.min(minY, position.m_123342_());
            minZ = Math.min(minZ, position.m_123343_());

            maxX = Math.max(maxX, position.m_123341_());
            maxY = Math.max(maxY, position.m_123342_());
            maxZ = Math.max(maxZ, position.m_123343_());
        }

        private boolean hasWoodEvidence() {
            return logs > 0
                    || leaves > 0
                    || branches > 0;
        }

        /**
         * Logs together with leaves or branches count as a tree; a claimed execution also counts
         * with two or more logs and nothing else.
         */
        private boolean isLikelyTree() {
            return (logs > 0 && (leaves > 0 || branches > 0))
                    || (claimed && logs >= 2);
        }

        private String bounds() {
            if (minX == Integer.MAX_VALUE) {
                return "none";
            }

            return "("
                    + minX + "," + minY + "," + minZ
                    + ")..("
                    + maxX + "," + maxY + "," + maxZ
                    + ")";
        }
    }

    /**
     * Running totals for one category, feature and biome combination across executions; totals are
     * longs, while the maxima track the largest single execution.
     */
    private static final class Aggregate {
        private final String category;
        private final String placedFeature;
        private final String configuredFeature;
        private final String biome;
        private final boolean claimed;
        private final String expectedReplacement;
        private int executions;
        private long logs;
        private long leaves;
        private long branches;
        private int maxLogs;
        private int maxLeaves;

        private Aggregate(String category,
                          String placedFeature,
                          String configuredFeature,
                          String biome,
                          boolean claimed,
                          String expectedReplacement) {
            this.category = category;
            this.placedFeature = placedFeature;
            this.configuredFeature = configuredFeature;
            this.biome = biome;
            this.claimed = claimed;
            this.expectedReplacement = expectedReplacement;
        }

        private void add(TraceExecution trace) {
            executions++;
            logs += trace.logs;
            leaves += trace.leaves;
            branches += trace.branches;
            // The maxima feed toPlacementSize; for example, executions with 5 and 8 logs give logs
            // 13 and maxLogs 8.
            maxLogs = Math.max(maxLogs, trace.logs);
            maxLeaves = Math.max(maxLeaves, trace.leaves);
        }

        private String category() {
            return category;
        }

        private String placedFeature() {
            return placedFeature;
        }

        /**
         * Parses the stored strings back into ids; when either is "null" or its parse yields null,
         * the whole size is null.
         */
        @Nullable
        private WorldGenObservationRepository.PlacementSize toPlacementSize() {
            ResourceLocation biomeId = "null".equals(biome) ? null : ResourceLocation.m_135820_(biome);
            ResourceLocation placedFeatureId = "null".equals(placedFeature) ? null : ResourceLocation.m_135820_(placedFeature);
            return biomeId == null || placedFeatureId == null ? null
                    : new WorldGenObservationRepository.PlacementSize(
                    biomeId, placedFeatureId, maxLogs, maxLeaves);
        }
    }
}
