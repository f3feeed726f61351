/*
 * Scans the vegetal-decoration placed features of each biome in a running server's biome registry
 * and links them to prepared dynamic trees, or records them as observed tree sources, by walking
 * feature configurations through reflection. discoverMappings scores each placed feature against
 * each prepared tree through evaluate, scanObject and the score helpers. It keeps a mapping only
 * when both the tree's log and leaves block are found. discoverExactSources collects block ids
 * with collectBlockIds and keeps a placed feature only when exactly one configured branch holds
 * one log and one leaves block. Both paths derive a density from count-like placement modifiers
 * and share the set that limits failure warnings to one per placed feature.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class RuntimeWorldGenMappingDiscoveryService {
    private static final int MATCH_THRESHOLD = 12;
    /**
     * Depth budget for the reflective walks. A walk returns once depth drops below zero, so
     * starting at 6 allows the root plus six nested levels.
     */
    private static final int MAX_REFLECTION_DEPTH = 6;

    private static final int DEFAULT_WEIGHT = 100;

    private final Logger logger;

    /**
     * Placed feature ids, as strings, whose failure has already been warned about. The biome is
     * not part of the key, so the same failing feature in later biomes, or in a later call on this
     * instance, stays silent.
     */
    private final Set<String> reportedInvalidFeatures = new HashSet<>();
/**
 * Read once at construction. Boolean.parseBoolean accepts true in any letter case, and any other
 * value or an absent property keeps debug messages at debug level.
 */
private final boolean debugMode;

    public RuntimeWorldGenMappingDiscoveryService(Logger logger) {
        this.logger = logger;
        this.debugMode = Boolean.parseBoolean(System.getProperty("dynamictreescompat.debug", "false"));
    }

    /**
     * Returns the sorted mappings whose placed feature matched both a tree's log and leaves,
     * grouped by each prepared tree's source tree id. An empty input list returns an empty map
     * without reading the registries.
     */
    public Map<ResourceLocation, List<WorldGenMapping>> discoverMappings(MinecraftServer server, List<PreparedDynamicTree> preparedTrees) {
        if (preparedTrees.isEmpty()) {
            return Map.of();
        }

        Registry<Biome> biomeRegistry = server.m_206579_().m_175515_(Registries.f_256952_);
        Registry<ConfiguredFeature<?, ?>> configuredFeatureRegistry = server.m_206579_().m_175515_(Registries.f_256911_);
        Map<ResourceLocation, Map<String, WorldGenMapping>> mappingsByTree = new LinkedHashMap<>();

        // Biomes are sorted by id string so the scan order, and therefore which duplicate mapping
        // is kept first, does not depend on registry order.
        for (Holder.Reference<Biome> biomeHolder : biomeRegistry.m_203611_().sorted(Comparator.comparing(holder -> holder.m_205785_().m_135782_().toString())).toList()) {
            ResourceLocation biomeId = biomeHolder.m_205785_().m_135782_();
            BiomeGenerationSettings generationSettings = biomeHolder.m_203334_().m_47536_();

            // Capping at both sizes keeps values()[stageIndex] and get(stageIndex) in range when
            // the feature list has more or fewer steps than the enum. Only the vegetal step is
            // scanned; the others are only logged.
            int knownStageCount = Math.min(generationSettings.m_47818_().size(), GenerationStep.Decoration.values().length);
            for (int stageIndex = 0; stageIndex < knownStageCount; stageIndex++) {
                GenerationStep.Decoration stage = GenerationStep.Decoration.values()[stageIndex];
                if (stage != GenerationStep.Decoration.VEGETAL_DECORATION) {
                    logDebug("Ignored runtime worldgen stage {} in biome {} because tree replacement only accepts vegetal decoration.", stage, biomeId);
                    continue;
                }

                HolderSet<PlacedFeature> placedFeatures = generationSettings.m_47818_().get(stageIndex);
                for (Holder<PlacedFeature> placedFeatureHolder : placedFeatures) {
                    // Holders with no key are skipped, since every mapping is identified by a
                    // placed feature id.
                    ResourceLocation placedFeatureId = placedFeatureHolder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
                    if (placedFeatureId == null) {
                        continue;
                    }

                    // A runtime exception, stack overflow or linkage error in one placed feature
                    // is reported and that feature is skipped, so such failures in a foreign
                    // feature do not abort the whole scan.
                    try {
                        PlacedFeature placedFeature = placedFeatureHolder.m_203334_();
                        ResourceLocation configuredFeatureId = placedFeature.f_191775_().m_203543_().map(ResourceKey::m_135782_).orElse(null);
                        // Failures handed to the callback are warned about through
                        // reportInvalidFeature, like caught exceptions. An empty chain leaves
                        // nothing to score.
                        List<ConfiguredFeature<?, ?>> configuredChain = ForeignFeatureTraversal.collectSafely(
                                placedFeature::m_191781_,
                                failure -> reportInvalidFeature(biomeId, placedFeatureId, failure));
                        if (configuredChain.isEmpty()) {
                            continue;
                        }
                        // Computed once per placed feature and shared by every tree that matches
                        // it.
                        double density = deriveDensity(placedFeature);

                        for (PreparedDynamicTree preparedTree : preparedTrees) {
                            // Each prepared tree is scored independently, so one placed feature
                            // can yield mappings for several trees. Only the log and leaves flags
                            // decide a match; the score is only logged.
                            MatchAccumulator match = evaluate(placedFeatureId, configuredFeatureId, configuredChain, preparedTree, configuredFeatureRegistry);
                            if (!match.isMatch()) {
                                continue;
                            }

                            WorldGenMapping mapping = new WorldGenMapping(
                                    biomeId,
                                    placedFeatureId,
                                    "tree",
                                    List.of(placedFeatureId.m_135827_()),
                                    List.of(density),
                                    1.0D,
                                    1.0F,
                                    List.copyOf(match.probeBlocks())
                            );
                            // Mappings are grouped by source tree id and deduplicated by
                            // key(mapping). putIfAbsent keeps the first one found, which the
                            // sorted biome order makes stable.
                            mappingsByTree
                                    .computeIfAbsent(preparedTree.descriptor().sourceTreeId(), ignored -> new LinkedHashMap<>())
                                    .putIfAbsent(key(mapping), mapping);

                            logger.info(
                                    "Discovered runtime worldgen mapping for {}: biome={}, stage={}, placedFeature={}, configuredFeature={}, score={}, probeBlocks={}",
                                    preparedTree.descriptor().sourceTreeId(),
                                    biomeId,
                                    stage,
                                    placedFeatureId,
                                    configuredFeatureId,
                                    match.score(),
                                    match.probeBlocks());
                        }
                    } catch (RuntimeException | StackOverflowError | LinkageError exception) {
                        reportInvalidFeature(biomeId, placedFeatureId, exception);
                    }
                }
            }
        }

        // Each tree's mappings are sorted by biome id, then placed feature id, and copied to
        // immutable lists. Map.copyOf returns an unmodifiable map whose iteration order is
        // unspecified, not the insertion order.
        Map<ResourceLocation, List<WorldGenMapping>> immutable = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Map<String, WorldGenMapping>> entry : mappingsByTree.entrySet()) {
            List<WorldGenMapping> mappings = entry.getValue().values().stream()
                    .sorted(Comparator.comparing(mapping -> mapping.biomeId().toString() + "|" + mapping.originalPlacedFeatureId()))
                    .toList();
            immutable.put(entry.getKey(), List.copyOf(mappings));
        }
        return Map.copyOf(immutable);
    }


    /**
     * Returns one observed source per tree id, biome and placed feature. A source is built only
     * where a biome's vegetal step has exactly one configured branch with a single log and a
     * single leaves block. Each source is also logged for diagnostics.
     */
    public List<ObservedTreeSource> discoverExactSources(MinecraftServer server) {
        Registry<Biome> biomeRegistry = server.m_206579_().m_175515_(Registries.f_256952_);
        Registry<ConfiguredFeature<?, ?>> configuredRegistry = server.m_206579_().m_175515_(Registries.f_256911_);
        Map<String, ObservedTreeSource> sources = new LinkedHashMap<>();

        for (Holder.Reference<Biome> biomeHolder : biomeRegistry.m_203611_()
                .sorted(Comparator.comparing(holder -> holder.m_205785_().m_135782_().toString()))
                .toList()) {
            ResourceLocation biomeId = biomeHolder.m_205785_().m_135782_();
            BiomeGenerationSettings settings = biomeHolder.m_203334_().m_47536_();
            // Only the vegetal step is read, by its ordinal. Biomes whose feature list is too
            // short to contain that step are skipped.
            int stageIndex = GenerationStep.Decoration.VEGETAL_DECORATION.ordinal();
            if (stageIndex >= settings.m_47818_().size()) {
                continue;
            }

            for (Holder<PlacedFeature> holder : settings.m_47818_().get(stageIndex)) {
                ResourceLocation placedId = holder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
                if (placedId == null) {
                    continue;
                }

                try {
                    PlacedFeature placed = holder.m_203334_();
                    List<ObservedComponents> exactComponents = new ArrayList<>();

                    for (ConfiguredFeature<?, ?> configured : ForeignFeatureTraversal.collectSafely(
                            placed::m_191781_,
                            failure -> reportInvalidFeature(biomeId, placedId, failure))) {
                        // Branches whose blocks don't reduce to exactly one log and one leaves id
                        // are dropped here, before the branches are counted.
                        ObservedComponents components = extractExactComponents(configured.f_65378_());
                        if (components == null) {
                            continue;
                        }
                        // The configured registry id, feature type key and feature class name are
                        // taken from the configured feature itself. The extracted record carries
                        // null and unknown in those slots.
                        exactComponents.add(new ObservedComponents(
                                configuredRegistry.m_7854_(configured).map(ResourceKey::m_135782_).orElse(null),
                                ForgeRegistries.FEATURES.getKey(configured.f_65377_()),
                                configured.f_65377_().getClass().getName(),
                                components.logId(),
                                components.leavesId()));
                    }

                    // Exactly one qualifying branch is required. With none, the feature is skipped
                    // silently. With several, it is logged as deferred because no single log and
                    // leaves pair can be named.
                    if (exactComponents.size() != 1) {
                        if (exactComponents.size() > 1) {
                            logDebug("Deferred runtime observation for {} in {} because it contains {} distinct exact tree branches.", placedId, biomeId, exactComponents.size());
                        }
                        continue;
                    }

                    ObservedComponents components = exactComponents.get(0);
                    // For example, placed mod:trees/maple with configured mod:maple_big gives tree
                    // id mod:trees_maple__mod_maple_big.
                    ResourceLocation treeId = observedTreeId(placedId, components.configuredId());
                    // Shrub-likeness is decided by keywords in the names, not by the blocks found.
                    boolean shrubLike = isShrubLike(placedId, components.configuredId(), components.featureType(), components.featureClass());
                    ObservedTreeSource source = new ObservedTreeSource(
                            treeId,
                            placedId.m_135827_(),
                            biomeId,
                            placedId,
                            components.configuredId(),
                            components.featureType(),
                            components.featureClass(),
                            components.logId(),
                            components.leavesId(),
                            null,
                            deriveDensity(placed),
                            shrubLike,
                            0,
                            0);
                    // Keyed by tree id, biome and placed feature; the first source for a key wins.
                    sources.putIfAbsent(observationKey(source), source);
                    logger.info(
                            "Observed exact runtime tree source for diagnostics: tree={}, biome={}, placedFeature={}, configuredFeature={}, log={}, leaves={}, shrubLike={}",
                            treeId,
                            biomeId,
                            placedId,
                            components.configuredId(),
                            components.logId(),
                            components.leavesId(),
                            shrubLike);
                } catch (RuntimeException | StackOverflowError | LinkageError exception) {
                    reportInvalidFeature(biomeId, placedId, exception);
                }
            }
        }

        return List.copyOf(sources.values());
    }


    /**
     * Warns once per placed feature id. The biome in the message is the first biome where that
     * feature failed.
     */
    private void reportInvalidFeature(ResourceLocation biome, ResourceLocation placed, Throwable failure) {
        if (reportedInvalidFeatures.add(placed.toString())) {
            logger.warn(
                    "Skipping unsupported/unresolved foreign worldgen mapping: biome={}, placedFeature={}, error={}: {}",
                    biome,
                    placed,
                    failure.getClass().getSimpleName(),
                    failure.getMessage());
        }
    }

    /**
     * Returns a record with only logId and leavesId meaningful when the reachable blocks contain
     * exactly one log-classified id and one leaves-classified id. For example, a log, its leaves
     * and dirt qualify, while two distinct logs or no leaves give null. A block passing both tests
     * counts in both lists.
     */
    @Nullable
    private ObservedComponents extractExactComponents(Object configuration) {
        Set<ResourceLocation> blocks = new LinkedHashSet<>();
        collectBlockIds(configuration, blocks, new IdentityHashMap<>(), MAX_REFLECTION_DEPTH);

        List<ResourceLocation> logs = blocks.stream().filter(this::isLogBlock).toList();
        List<ResourceLocation> leaves = blocks.stream().filter(this::isLeavesBlock).toList();
        return logs.size() == 1 && leaves.size() == 1
                ? new ObservedComponents(null, null, "unknown", logs.get(0), leaves.get(0))
                : null;
    }

    /**
     * Adds the registry id of every non-air Block reachable from value within the depth budget.
     * BlockStates, holders, optionals, iterables, map values and arrays are unwrapped; other
     * objects are walked through their instance fields.
     */
    private void collectBlockIds(
            @Nullable Object value,
            Set<ResourceLocation> blocks,
            IdentityHashMap<Object, Boolean> visited,
            int depth
    ) {
        // The identity map breaks reference cycles and makes each object count once even when
        // several paths reach it. It is filled before the type checks, so skipped objects are
        // marked too.
        if (value == null || depth < 0 || visited.put(value, Boolean.TRUE) != null) {
            return;
        }

        // Blocks end the walk and are recorded even at depth 0.
        if (value instanceof Block block) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id != null && !isAir(id)) {
                blocks.add(id);
            }
            return;
        }
        if (value instanceof BlockState state) {
            collectBlockIds(state.m_60734_(), blocks, visited, depth - 1);
            return;
        }
        if (value instanceof Holder<?> holder) {
            collectBlockIds(holder.m_203334_(), blocks, visited, depth - 1);
            return;
        }
        if (value instanceof Optional<?> optional) {
            optional.ifPresent(content -> collectBlockIds(content, blocks, visited, depth - 1));
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                collectBlockIds(entry, blocks, visited, depth - 1);
            }
            return;
        }
        // Only map values are walked here, not keys, unlike in scanObject.
        if (value instanceof Map<?, ?> map) {
            for (Object entry : map.values()) {
                collectBlockIds(entry, blocks, visited, depth - 1);
            }
            return;
        }
        if (value.getClass().isArray()) {
            for (int index = 0; index < Array.getLength(value); index++) {
                collectBlockIds(Array.get(value, index), blocks, visited, depth - 1);
            }
            return;
        }
        // Scalars, enums and text hold no blocks and are not reflected into.
        if (value instanceof Number || value instanceof Boolean || value.getClass().isEnum() || value instanceof CharSequence) {
            return;
        }

        // Reflective fallback. A field that cannot be made accessible or read is skipped on its
        // own, so the walk continues with its sibling fields.
        for (Field field : getFields(value.getClass())) {
            try {
                field.setAccessible(true);
                collectBlockIds(field.get(value), blocks, visited, depth - 1);
            } catch (RuntimeException | IllegalAccessException ignored) {
            }
        }
    }

    /**
     * A block counts as a log if it is a RotatedPillarBlock or its default state has the
     * BlockTags.f_13106_ tag, so any rotated pillar block counts whatever its material.
     */
    private boolean isLogBlock(ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block instanceof RotatedPillarBlock || (block != null && block.m_49966_().m_204336_(BlockTags.f_13106_));
    }

    /**
     * Same test for leaves: a LeavesBlock, or the BlockTags.f_13035_ tag on the default state.
     */
    private boolean isLeavesBlock(ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block instanceof LeavesBlock || (block != null && block.m_49966_().m_204336_(BlockTags.f_13035_));
    }

    /**
     * Keeps the placed id when there is no distinct configured id. Otherwise it appends the
     * configured namespace and path with slashes flattened: placed mod:trees/maple and configured
     * mod:maple_big give mod:trees_maple__mod_maple_big.
     */
    private ResourceLocation observedTreeId(ResourceLocation placedId, @Nullable ResourceLocation configuredId) {
        if (configuredId == null || configuredId.equals(placedId)) {
            return placedId;
        }
        String suffix = configuredId.m_135827_() + "_" + configuredId.m_135815_().replace('/', '_');
        return new ResourceLocation(placedId.m_135827_(), placedId.m_135815_().replace('/', '_') + "__" + suffix);
    }

    /**
     * Joins all four names, where a null id becomes the text null, and checks the lowercased
     * result for bush, shrub or twiglet. A placed path such as patch_bush therefore marks the
     * source shrub-like whatever its blocks are.
     */
    private boolean isShrubLike(ResourceLocation placedId, @Nullable ResourceLocation configuredId, @Nullable ResourceLocation featureType, String featureClass) {
        String words = placedId + " " + configuredId + " " + featureType + " " + featureClass;
        String normalized = words.toLowerCase(Locale.ROOT);
        return normalized.contains("bush") || normalized.contains("shrub") || normalized.contains("twiglet");
    }

    private String observationKey(ObservedTreeSource source) {
        return source.treeId() + "|" + source.biomeId() + "|" + source.placedFeatureId();
    }


    /**
     * Adds name bonuses before scanning: +6 when the placed feature path contains the source tree
     * path, +8 for the top configured id, and +4 for each chain entry whose registry path contains
     * it. For tree path maple, this adds up to 40: placed mod:maple_trees (+6), configured
     * mod:maple (+8), a chain holding that one registered feature (+4), and a configuration with
     * the tree's log (+12) and leaves (+10).
     */
    private MatchAccumulator evaluate(
            ResourceLocation placedFeatureId,
            @Nullable ResourceLocation configuredFeatureId,
            List<ConfiguredFeature<?, ?>> configuredChain,
            PreparedDynamicTree preparedTree,
            Registry<ConfiguredFeature<?, ?>> configuredFeatureRegistry) {
        MatchAccumulator accumulator = new MatchAccumulator();

        String treePath = preparedTree.descriptor().sourceTreeId().m_135815_().toLowerCase(Locale.ROOT);
        if (placedFeatureId.m_135815_().toLowerCase(Locale.ROOT).contains(treePath)) {
            accumulator.score += 6;
        }
        if (configuredFeatureId != null && configuredFeatureId.m_135815_().toLowerCase(Locale.ROOT).contains(treePath)) {
            accumulator.score += 8;
        }

        for (ConfiguredFeature<?, ?> configuredFeature : configuredChain) {
            ResourceLocation nestedConfiguredId = configuredFeatureRegistry.m_7854_(configuredFeature).map(ResourceKey::m_135782_).orElse(null);
            if (nestedConfiguredId != null && nestedConfiguredId.m_135815_().toLowerCase(Locale.ROOT).contains(treePath)) {
                accumulator.score += 4;
            }
            // Each chain entry gets a fresh visited map, so a block shared by two entries is
            // scored once per entry.
            scanObject(configuredFeature.f_65378_(), preparedTree, accumulator, new IdentityHashMap<>(), MAX_REFLECTION_DEPTH);
        }

        return accumulator;
    }

    /**
     * Same walk shape as collectBlockIds, but it scores instead of collecting. It also scores
     * ResourceLocations and strings, and it walks both the keys and the values of maps.
     */
    private void scanObject(@Nullable Object value, PreparedDynamicTree preparedTree, MatchAccumulator accumulator, IdentityHashMap<Object, Boolean> visited, int depth) {
        if (value == null || depth < 0) {
            return;
        }

        // An object reached again along another path adds nothing.
        if (visited.put(value, Boolean.TRUE) != null) {
            return;
        }

        if (value instanceof Block block) {
            scoreBlock(block, preparedTree, accumulator);
            return;
        }
        if (value instanceof BlockState blockState) {
            scoreBlock(blockState.m_60734_(), preparedTree, accumulator);
            return;
        }
        if (value instanceof Holder<?> holder) {
            scanObject(holder.m_203334_(), preparedTree, accumulator, visited, depth - 1);
            return;
        }
        if (value instanceof Optional<?> optional) {
            optional.ifPresent(content -> scanObject(content, preparedTree, accumulator, visited, depth - 1));
            return;
        }
        // ResourceLocation is tested before CharSequence and the reflective fallback, so ids are
        // scored by namespace and path rather than walked into.
        if (value instanceof ResourceLocation resourceLocation) {
            scoreResourceLocation(resourceLocation, preparedTree, accumulator);
            return;
        }
        if (value instanceof CharSequence text) {
            scoreString(text.toString(), preparedTree, accumulator);
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                scanObject(element, preparedTree, accumulator, visited, depth - 1);
            }
            return;
        }
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                scanObject(entry.getKey(), preparedTree, accumulator, visited, depth - 1);
                scanObject(entry.getValue(), preparedTree, accumulator, visited, depth - 1);
            }
            return;
        }
        if (value.getClass().isArray()) {
            for (int index = 0; index < Array.getLength(value); index++) {
                scanObject(Array.get(value, index), preparedTree, accumulator, visited, depth - 1);
            }
            return;
        }
        // Text is handled above, so unlike in collectBlockIds only numbers, booleans and enums
        // stop here.
        if (value instanceof Number || value instanceof Boolean || value.getClass().isEnum()) {
            return;
        }

        for (Field field : getFields(value.getClass())) {
            try {
                field.setAccessible(true);
                scanObject(field.get(value), preparedTree, accumulator, visited, depth - 1);
            } catch (RuntimeException | IllegalAccessException ignored) {
            }
        }
    }

    /**
     * The first matching asset wins. The log (+12) and leaves (+10) set the flags that decide a
     * match, while the stripped log (+4) and world-gen branch (+6) only add score and probe
     * blocks. Any other block falls back to the id rule worth +2.
     */
    private void scoreBlock(Block block, PreparedDynamicTree preparedTree, MatchAccumulator accumulator) {
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
        if (blockId == null || isAir(blockId)) {
            return;
        }

        if (blockId.equals(preparedTree.descriptor().assets().primitiveLogBlockId())) {
            accumulator.score += 12;
            accumulator.logMatched = true;
            accumulator.probeBlocks.add(blockId);
            return;
        }
        if (blockId.equals(preparedTree.descriptor().assets().primitiveLeavesBlockId())) {
            accumulator.score += 10;
            accumulator.leavesMatched = true;
            accumulator.probeBlocks.add(blockId);
            return;
        }
        if (blockId.equals(preparedTree.descriptor().assets().primitiveStrippedLogBlockId())) {
            accumulator.score += 4;
            accumulator.probeBlocks.add(blockId);
            return;
        }
        if (blockId.equals(preparedTree.descriptor().assets().worldGenBranchBlockId())) {
            accumulator.score += 6;
            accumulator.probeBlocks.add(blockId);
            return;
        }

        scoreResourceLocation(blockId, preparedTree, accumulator);
    }

    /**
     * Worth +2 only when the id's namespace equals the tree's source mod id and its lowercased
     * path contains the tree path. For example, mod:maple_sapling scores for source mod mod and
     * tree path maple.
     */
    private void scoreResourceLocation(ResourceLocation id, PreparedDynamicTree preparedTree, MatchAccumulator accumulator) {
        String treePath = preparedTree.descriptor().sourceTreeId().m_135815_().toLowerCase(Locale.ROOT);
        if (preparedTree.descriptor().sourceModId().equals(id.m_135827_()) && id.m_135815_().toLowerCase(Locale.ROOT).contains(treePath)) {
            accumulator.score += 2;
        }
    }

    /**
     * Air is excluded by both block walks.
     */
    private static boolean isAir(ResourceLocation blockId) {
        return blockId.m_135827_().equals("minecraft") && blockId.m_135815_().equals("air");
    }

    /**
     * With the debug property set, debug messages are raised to info so they appear without
     * changing logger levels.
     */
    private void logDebug(String message, Object... arguments) {
        if (debugMode) {
            logger.info(message, arguments);
        } else {
            logger.debug(message, arguments);
        }
    }

    /**
     * Adds +1 for each distinct string object whose lowercased text contains the tree path.
     */
    private void scoreString(String text, PreparedDynamicTree preparedTree, MatchAccumulator accumulator) {
        String treePath = preparedTree.descriptor().sourceTreeId().m_135815_().toLowerCase(Locale.ROOT);
        if (text.toLowerCase(Locale.ROOT).contains(treePath)) {
            accumulator.score += 1;
        }
    }

    /**
     * Collects non-static, non-synthetic declared fields from the class upward, stopping before
     * Object. The 24 limit is checked only between classes, so a class with 30 fields still yields
     * all 30 while its superclasses are skipped.
     */
    private List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Class<?> current = type;
        while (current != null && current != Object.class && fields.size() < 24) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                fields.add(field);
            }
            current = current.getSuperclass();
        }
        return fields;
    }

    /**
     * Multiplies the numeric averages of placement modifiers whose lowercased class name contains
     * count, and ignores zero, negative or missing averages. It rounds to two decimals and never
     * returns less than 1.0. Two count modifiers averaging 4 and 2.5 give 10.0; a single one
     * averaging 0.5 gives 0.5, which is raised to 1.0.
     */
    private double deriveDensity(PlacedFeature placedFeature) {
        double density = 1.0D;
        for (Object placementModifier : placedFeature.f_191776_()) {
            String simpleName = placementModifier.getClass().getSimpleName().toLowerCase(Locale.ROOT);
            if (!simpleName.contains("count")) {
                continue;
            }

            Double extracted = extractNumericAverage(placementModifier, new IdentityHashMap<>(), 4);
            if (extracted != null && extracted > 0.0D) {
                density *= extracted;
            }
        }
        return Math.max(1.0D, Math.round(density * 100.0D) / 100.0D);
    }

    /**
     * Averages the numbers reachable within the given depth. A Number is itself and an Optional
     * passes its content through; iterables, arrays and other objects average their non-null
     * children. Fields holding 2 and an Optional of 6 give 4.0. Objects with nothing numeric
     * return null and are left out of their parent's average.
     */
    @Nullable
    private Double extractNumericAverage(@Nullable Object value, IdentityHashMap<Object, Boolean> visited, int depth) {
        if (value == null || depth < 0) {
            return null;
        }

        // Already seen objects return null, so they drop out of the surrounding average instead of
        // counting twice.
        if (visited.put(value, Boolean.TRUE) != null) {
            return null;
        }

        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof Optional<?> optional) {
            return optional.map(content -> extractNumericAverage(content, visited, depth - 1)).orElse(null);
        }
        if (value instanceof Iterable<?> iterable) {
            double sum = 0.0D;
            int count = 0;
            for (Object element : iterable) {
                Double extracted = extractNumericAverage(element, visited, depth - 1);
                if (extracted != null) {
                    sum += extracted;
                    count++;
                }
            }
            return count == 0 ? null : sum / count;
        }
        if (value.getClass().isArray()) {
            double sum = 0.0D;
            int count = 0;
            for (int index = 0; index < Array.getLength(value); index++) {
                Double extracted = extractNumericAverage(Array.get(value, index), visited, depth - 1);
                if (extracted != null) {
                    sum += extracted;
                    count++;
                }
            }
            return count == 0 ? null : sum / count;
        }

        double sum = 0.0D;
        int count = 0;
        for (Field field : getFields(value.getClass())) {
            try {
                field.setAccessible(true);
                Double extracted = extractNumericAverage(field.get(value), visited, depth - 1);
                if (extracted != null) {
                    sum += extracted;
                    count++;
                }
            } catch (RuntimeException | IllegalAccessException ignored) {
            }
        }
        return count == 0 ? null : sum / count;
    }

    /**
     * Biome, placed feature and canceller type joined with bars; it deduplicates within one tree's
     * mappings only.
     */
    private String key(WorldGenMapping mapping) {
        return mapping.biomeId() + "|" + mapping.originalPlacedFeatureId() + "|" + mapping.featureCancellerType();
    }

    /**
     * Mutable result of evaluate for one tree and one placed feature; the scoring methods write
     * its fields directly.
     */
    private final class MatchAccumulator {
        private int score;
        private boolean logMatched;
        private boolean leavesMatched;
        private final Set<ResourceLocation> probeBlocks = new LinkedHashSet<>();

        /**
         * A match needs both the log and the leaves asset to be found; the score plays no part.
         */
        private boolean isMatch() {
            return logMatched && leavesMatched;
        }

        private int score() {
            return score;
        }

        /**
         * Sorted by id string so the probe list stored in a mapping does not depend on the order
         * in which blocks were found.
         */
        private Collection<ResourceLocation> probeBlocks() {
            return probeBlocks.isEmpty() ? List.of() : probeBlocks.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
        }
    }

    /**
     * Built first by extractExactComponents with only the two block ids meaningful, then rebuilt
     * by discoverExactSources with the configured id, feature type key and class name filled in.
     */
    private record ObservedComponents(
            @Nullable ResourceLocation configuredId,
            @Nullable ResourceLocation featureType,
            String featureClass,
            ResourceLocation logId,
            ResourceLocation leavesId) {
    }
}
