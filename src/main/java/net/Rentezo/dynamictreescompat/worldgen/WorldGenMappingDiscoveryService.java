/*
 * Reads the worldgen JSON bundled in each loaded mod's file to find tree-like configured features,
 * describe their shapes and map them to biomes. The entry points are discoverTreeCandidates,
 * discoverShape and discoverMappings. Each one rebuilds its data through load(), which turns the
 * configured features, placed features, biomes, Forge biome modifiers and biome tags of one
 * namespace into a ModData. Candidates come from the trunk and foliage providers. Shapes come from
 * the ordered topology resolvers, with the classifier as the fallback. Mappings come from
 * expanding each placed feature through its random selectors, scoring every branch against the
 * candidates, and writing one WorldGenMapping per biome. A failure in one feature or one mod is
 * logged and skipped.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.Rentezo.dynamictreescompat.unsupported.TreeShapeProfile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class WorldGenMappingDiscoveryService {
    /**
     * One shared parser is used for every resource file read by loadJsonDirectory.
     */
    private static final Gson GSON = new Gson();
    /**
     * This string is passed as the third argument of every WorldGenMapping built in
     * discoverMappings.
     */
    private static final String CANCELLER_TYPE = "tree";
    /**
     * Both the namespaced and the bare form of the simple provider type map to the same resolver.
     * Any other type string falls through to the recursive block search in
     * resolveBlockStateProvider, and providerDeclaresUnknownStateProvider uses this key set to
     * tell the two cases apart.
     */
    private static final Map<String, BlockStateProviderResolver> BLOCK_STATE_PROVIDER_RESOLVERS = Map.of(
            "minecraft:simple_state_provider", WorldGenMappingDiscoveryService::resolveSimpleStateProvider,
            "simple_state_provider", WorldGenMappingDiscoveryService::resolveSimpleStateProvider
    );

    private final Logger logger;
    private final boolean debugMode;
    /**
     * The order of this list matters: resolveTopology returns the first resolver that yields a
     * result. The three built-in resolvers are added by the constructor, so resolvers registered
     * later are only consulted when none of those match.
     */
    private final List<FeatureTopologyResolver> topologyResolvers = new ArrayList<>();
    /**
     * Used by resolveTopology only when no registered resolver produced a result.
     */
    private final TreeShapeClassifier shapeClassifier = new TreeShapeClassifier();

    public WorldGenMappingDiscoveryService(Logger logger) {
        this.logger = logger;
        // Boolean.parseBoolean gives true only for the text "true" in any letter case. Any other
        // value, or a missing property, leaves debug logging at debug level.
        this.debugMode = Boolean.parseBoolean(System.getProperty("dynamictreescompat.debug", "false"));
        // Registration order sets priority. A minecraft:tree feature is claimed by the vanilla
        // resolver before the two schema-based resolvers can look at its config keys.
        registerFeatureTopologyResolver(this::resolveVanillaTreeTopology);
        registerFeatureTopologyResolver(this::resolveVerticalBranchTopology);
        registerFeatureTopologyResolver(this::resolveBigCanopyTopology);
    }

    /**
     * requireNonNull throws on a null resolver, so the list never holds null. New resolvers run
     * after every resolver registered before them.
     */
    public void registerFeatureTopologyResolver(FeatureTopologyResolver resolver) {
        topologyResolvers.add(Objects.requireNonNull(resolver));
    }

    /**
     * Candidates are keyed by tree id in a LinkedHashMap. Two configured features that reduce to
     * the same tree id, for example foo:maple_tree and foo:maple, both become foo:maple and are
     * merged rather than duplicated.
     */
    public Collection<DetectedTreeCandidate> discoverTreeCandidates(DetectionContext context) {
        Map<ResourceLocation, DetectedTreeCandidate> candidates = new LinkedHashMap<>();
        for (String modId : context.loadedMods()) {
            // Skips the base game, the library namespaces and this mod's own namespace, so their
            // features never become candidates.
            if (isIgnoredTreeNamespace(modId)) {
                continue;
            }

            ModData modData = load(modId);
            if (modData == null) {
                continue;
            }

            for (Map.Entry<ResourceLocation, JsonObject> entry : modData.configured().entrySet()) {
                try {
                    // Shrub-like features, such as vanilla trunk placers of height 1 or bush
                    // foliage placers, are filtered out before any provider is resolved.
                    if (!isTreeLikeConfiguredFeature(entry.getKey(), modData)) {
                        continue;
                    }

                    // A null result means the trunk provider resolved to no usable block, or no
                    // block from the foliage provider passed isLeavesBlock. Features like that are
                    // not trees for this purpose.
                    ConfiguredFeatureComponents components = extractTreeComponents(entry.getValue());
                    if (components == null) {
                        continue;
                    }

                    ResourceLocation configuredFeatureId = entry.getKey();
                    ResourceLocation treeId = toTreeId(configuredFeatureId);
                    DetectedTreeCandidate candidate = DetectedTreeCandidate.builder(DetectionMode.CONFIGURED_FEATURE_CONTENT, configuredFeatureId.m_135827_(), treeId)
                            .primitiveLogBlockId(components.trunkBlockId())
                            .primitiveLeavesBlockId(components.foliageBlockId())
                            .worldGenBranchBlockId(components.branchBlockId())
                            .build();
                    // Map.merge keeps the first candidate for a tree id and calls mergeMissingFrom
                    // on it with each later candidate for the same id.
                    candidates.merge(treeId, candidate, DetectedTreeCandidate::mergeMissingFrom);
                    logDebug("Detected configured-feature tree {} from {}: trunk={}, foliage={}, branch={}",
                            treeId, configuredFeatureId, components.trunkBlockId(), components.foliageBlockId(), components.branchBlockId());
                } catch (RuntimeException | StackOverflowError failure) {
                    logger.warn("Skipping unsupported configured feature {}: {}", entry.getKey(), failure.toString());
                }
            }
        }

        // The result is ordered by the tree id's string form, which makes the output independent
        // of mod load order. Stream.toList returns an unmodifiable list.
        return candidates.values().stream()
                .sorted(Comparator.comparing(candidate -> candidate.treeId().toString()))
                .toList();
    }

    /**
     * Reloads the tree id's own namespace and uses the first configured feature, in the map's
     * iteration order, whose derived tree id equals the requested one. For foo:maple, both
     * foo:maple_tree and foo:maple qualify.
     */
    public ConfiguredFeatureShape discoverShape(ResourceLocation treeId, DetectionContext context) {
        ModData modData = load(treeId.m_135827_());
        if (modData == null) {
            return ConfiguredFeatureShape.unknown(treeId, "no configured-feature resources were available");
        }

        for (Map.Entry<ResourceLocation, JsonObject> entry : modData.configured().entrySet()) {
            if (toTreeId(entry.getKey()).equals(treeId)) {
                try {
                    return describeShape(entry.getKey(), entry.getValue());
                } catch (RuntimeException | StackOverflowError failure) {
                    logger.warn("Unresolved topology for configured feature {}: {}", entry.getKey(), failure.toString());
                    // Instead of propagating the failure, this returns an unknown shape whose
                    // reason names only the exception's simple class name, and the full text goes
                    // to the log.
                    return ConfiguredFeatureShape.unknown(treeId, "unsupported foreign topology: " + failure.getClass().getSimpleName());
                }
            }
        }

        // This is reached when the namespace loaded but no configured feature there reduces to
        // this tree id.
        return ConfiguredFeatureShape.unknown(treeId, "no configured feature resolved to this tree id");
    }

    /**
     * Candidates whose source mod is not loaded are dropped before any resources are read. The
     * rest are grouped by source mod so that each mod's files are loaded once and matched only
     * against that mod's candidates.
     */
    public Map<ResourceLocation, List<WorldGenMapping>> discoverMappings(List<DetectedTreeCandidate> candidates, DetectionContext context) {
        Map<String, List<DetectedTreeCandidate>> byMod = new LinkedHashMap<>();
        for (DetectedTreeCandidate candidate : candidates) {
            if (context.isModLoaded(candidate.sourceModId())) {
                byMod.computeIfAbsent(candidate.sourceModId(), ignored -> new ArrayList<>()).add(candidate);
            }
        }

        Map<ResourceLocation, List<WorldGenMapping>> mappingsByTree = new LinkedHashMap<>();
        for (Map.Entry<String, List<DetectedTreeCandidate>> entry : byMod.entrySet()) {
            ModData modData = load(entry.getKey());
            if (modData == null) {
                continue;
            }

            try {
                // Each assignment pairs one placed feature with one tree and already carries the
                // biomes, the summed average count and the probe blocks gathered while matching.
                for (Assignment assignment : assign(modData, entry.getValue())) {
                    List<WorldGenMapping> mappings = mappingsByTree.computeIfAbsent(assignment.candidate().treeId(), ignored -> new ArrayList<>());
                    // The candidate's own log, leaves and branch ids are appended after the
                    // matched probe blocks when they are usable and not already present. The list
                    // stays duplicate-free and in order.
                    List<ResourceLocation> probeBlocks = new ArrayList<>(assignment.probeBlocks());
                    addProbeBlock(probeBlocks, assignment.candidate().primitiveLogBlockId());
                    addProbeBlock(probeBlocks, assignment.candidate().primitiveLeavesBlockId());
                    addProbeBlock(probeBlocks, assignment.candidate().worldGenBranchBlockId());

                    for (ResourceLocation biomeId : assignment.biomes()) {
                        // Every biome of the assignment gets an identical mapping apart from the
                        // biome id. The density comes from deriveDensity, so a count of 12 becomes
                        // 2.0 here.
                        mappings.add(new WorldGenMapping(
                                biomeId,
                                assignment.placedFeatureId(),
                                CANCELLER_TYPE,
                                List.of(assignment.placedFeatureId().m_135827_()),
                                List.of(deriveDensity(assignment.averageCount())),
                                1.0D,
                                1.0F,
                                List.copyOf(probeBlocks)));
                    }

                    logger.info("Discovered generic worldgen mappings for {}: placedFeature={}, configuredFeature={}, biomes={}, averagePlacementCount={}, probeBlocks={}",
                            assignment.candidate().treeId(),
                            assignment.placedFeatureId(),
                            assignment.configuredFeatureId(),
                            assignment.biomes(),
                            assignment.averageCount(),
                            probeBlocks);
                }
            } catch (RuntimeException | StackOverflowError failure) {
                // A failure drops only the rest of this mod's assignments. Mappings already added
                // for earlier assignments of the same mod stay in mappingsByTree.
                logger.warn("Skipping unresolved worldgen assignments for {}: {}", entry.getKey(), failure.toString());
            }
        }

        // Each list is copied into an unmodifiable list, and then the outer map is copied too.
        // Map.copyOf does not keep insertion order, so callers should not rely on the iteration
        // order of the result.
        Map<ResourceLocation, List<WorldGenMapping>> immutable = new LinkedHashMap<>();
        mappingsByTree.forEach((treeId, mappings) -> immutable.put(treeId, List.copyOf(mappings)));
        return Map.copyOf(immutable);
    }

    /**
     * Returns null when the mod has no file, when it has no configured features, or when reading
     * throws. Callers treat all three cases the same way.
     */
    @Nullable
    private ModData load(String modId) {
        ModFileInfo modFileInfo = LoadingModList.get().getModFileById(modId);
        if (modFileInfo == null) {
            return null;
        }

        try {
            // All five directories are read under the mod id's own namespace, so resources the mod
            // ships for other namespaces are not seen.
            Map<ResourceLocation, JsonObject> configured = loadJsonDirectory(
                    modFileInfo.getFile().findResource("data", modId, "worldgen", "configured_feature"), modId);
            Map<ResourceLocation, JsonObject> placed = loadJsonDirectory(
                    modFileInfo.getFile().findResource("data", modId, "worldgen", "placed_feature"), modId);
            Map<ResourceLocation, JsonObject> biomes = loadJsonDirectory(
                    modFileInfo.getFile().findResource("data", modId, "worldgen", "biome"), modId);
            Map<ResourceLocation, JsonObject> modifiers = loadJsonDirectory(
                    modFileInfo.getFile().findResource("data", modId, "forge", "biome_modifier"), modId);
            Map<ResourceLocation, JsonObject> biomeTags = loadJsonDirectory(
                    modFileInfo.getFile().findResource("data", modId, "tags", "worldgen", "biome"), modId);

            // Without configured features there is nothing to match, so the other directories are
            // ignored even when they are present.
            if (configured.isEmpty()) {
                return null;
            }

            Map<ResourceLocation, PlacedFeatureData> placedData = new LinkedHashMap<>();
            for (Map.Entry<ResourceLocation, JsonObject> placedEntry : placed.entrySet()) {
                // Only placed features whose feature field is a string id are kept. parseId
                // returns null for an inline object, so an inline configured feature is dropped
                // here.
                ResourceLocation configuredId = parseId(placedEntry.getValue().get("feature"));
                if (configuredId != null) {
                    placedData.put(placedEntry.getKey(), new PlacedFeatureData(
                            placedEntry.getKey(),
                            configuredId,
                            averagePlacementCount(placedEntry.getValue())));
                }
            }

            // The index is filled from two sources: the feature stages of the mod's own biome
            // files, and Forge biome modifiers with tags resolved. A placed feature listed in both
            // gets the union of the two biome sets.
            Map<ResourceLocation, Set<ResourceLocation>> biomesByPlacedFeature = new LinkedHashMap<>();
            indexBiomeJson(biomes, biomesByPlacedFeature);
            indexBiomeModifiers(modifiers, biomeTags, biomesByPlacedFeature, modId);
            return new ModData(configured, placedData, biomesByPlacedFeature);
        } catch (IOException | RuntimeException exception) {
            logger.warn("Failed to load worldgen resources for {}.", modId, exception);
            return null;
        }
    }

    /**
     * A missing root gives an empty map, not an error. Ids come from paths relative to the root:
     * root/trees/oak.json becomes namespace:trees/oak.
     */
    private Map<ResourceLocation, JsonObject> loadJsonDirectory(Path root, String namespace) throws IOException {
        if (root == null || !Files.exists(root)) {
            return Map.of();
        }

        Map<ResourceLocation, JsonObject> loaded = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting the paths makes the map's iteration order deterministic. discoverShape and
            // assign both depend on that order when several entries qualify.
            walk.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    .sorted()
                    .forEach(path -> {
                        // toId runs outside the per-file try below. An exception while building
                        // the id leaves the walk and ends in load's handler for the whole mod.
                        ResourceLocation id = toId(root, path, namespace);
                        if (id == null) {
                            return;
                        }

                        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                            JsonObject json = GSON.fromJson(reader, JsonObject.class);
                            // Gson returns null for an empty file, and that file is skipped
                            // silently rather than logged as malformed.
                            if (json != null) {
                                loaded.put(id, json);
                            }
                        } catch (Exception exception) {
                            logger.warn("Skipping malformed foreign worldgen resource {}: {}", path, exception.toString());
                        }
                    });
        }

        // The returned map is an unmodifiable copy that keeps the sorted insertion order.
        return Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
    }

    @Nullable
    private ResourceLocation toId(Path root, Path path, String namespace) {
        // Backslashes are replaced so that ids built from Windows-style paths use forward slashes.
        String relative = root.relativize(path).toString().replace('\\', '/');
        if (!relative.endsWith(".json")) {
            return null;
        }
        // The last five characters removed are the ".json" suffix checked just above.
        return new ResourceLocation(namespace, relative.substring(0, relative.length() - 5));
    }

    /**
     * Treats the list as an ordered set. A null id or minecraft:air is never added, and an id
     * already present is not added again.
     */
    private void addProbeBlock(List<ResourceLocation> probeBlocks, @Nullable ResourceLocation blockId) {
        if (isUsableTreeBlock(blockId) && !probeBlocks.contains(blockId)) {
            probeBlocks.add(blockId);
        }
    }

    /**
     * Settings are read from the "config" object when there is one, otherwise from the top level.
     * Trunk and foliage are both required. The branch block is optional and is looked up first
     * under branch_provider, then under branches_provider.
     */
    @Nullable
    private ConfiguredFeatureComponents extractTreeComponents(JsonObject configuredFeature) {
        JsonObject config = getConfig(configuredFeature);
        Set<ResourceLocation> trunkBlockIds = resolveBlockStateProvider(config.get("trunk_provider"));
        Set<ResourceLocation> foliageBlockIds = resolveBlockStateProvider(config.get("foliage_provider"));
        // selectTrunkBlock falls back to the first resolved block when none is log-like. The trunk
        // is therefore null only when the provider resolved to no block at all.
        ResourceLocation trunkBlockId = selectTrunkBlock(trunkBlockIds);
        // Unlike the trunk, the foliage has no fallback: at least one resolved block must pass
        // isLeavesBlock.
        ResourceLocation foliageBlockId = selectFoliageBlock(foliageBlockIds);
        if (trunkBlockId == null || foliageBlockId == null) {
            return null;
        }

        ResourceLocation branchBlockId = selectTrunkBlock(resolveBlockStateProvider(config.get("branch_provider")));
        if (branchBlockId == null) {
            branchBlockId = selectTrunkBlock(resolveBlockStateProvider(config.get("branches_provider")));
        }
        return new ConfiguredFeatureComponents(trunkBlockId, foliageBlockId, branchBlockId);
    }

    /**
     * Returns the ids of the registered, non-air blocks a provider can place, in discovery order.
     * Anything that is not a JSON object gives an empty set.
     */
    private Set<ResourceLocation> resolveBlockStateProvider(@Nullable JsonElement providerElement) {
        if (providerElement == null || !providerElement.isJsonObject()) {
            return Set.of();
        }

        JsonObject provider = providerElement.getAsJsonObject();
        // An object that has a Name but no type is read as a bare block state instead of a
        // provider.
        if (!provider.has("type") && provider.has("Name")) {
            return toSingletonSet(resolveRegisteredBlock(provider));
        }
        if (!provider.has("type") || !provider.get("type").isJsonPrimitive()) {
            return Set.of();
        }

        BlockStateProviderResolver resolver = BLOCK_STATE_PROVIDER_RESOLVERS.get(provider.get("type").getAsString());
        // Types without a dedicated resolver are searched recursively for every nested block
        // state. That way a provider listing several weighted states yields all of them.
        return resolver == null ? resolveNestedStateProvider(provider) : resolver.resolve(provider);
    }

    private ResourceLocation selectTrunkBlock(Collection<ResourceLocation> blockIds) {
        return selectBlock(blockIds, this::isLogLikeBlock);
    }

    /**
     * Returns the first block that passes isLeavesBlock, in the set's order, or null when there is
     * none.
     */
    private ResourceLocation selectFoliageBlock(Collection<ResourceLocation> blockIds) {
        for (ResourceLocation blockId : blockIds) {
            if (isLeavesBlock(blockId)) {
                return blockId;
            }
        }
        return null;
    }

    /**
     * The feature type must parse as an id. The placer types may be null. All topology inputs, the
     * raw config included, are bundled so that each resolver can inspect whichever parts it needs.
     */
    private ConfiguredFeatureShape describeShape(ResourceLocation configuredFeatureId, JsonObject configuredFeature) {
        ResourceLocation featureType = parseId(configuredFeature.get("type"));
        if (featureType == null) {
            return ConfiguredFeatureShape.unknown(configuredFeatureId, "configured feature has no valid type");
        }

        JsonObject config = getConfig(configuredFeature);
        ResourceLocation trunkPlacerType = providerType(config.get("trunk_placer"));
        ResourceLocation foliagePlacerType = providerType(config.get("foliage_placer"));
        TreeShapeFingerprint fingerprint = extractFingerprint(config);
        ConfiguredFeatureTopology topology = new ConfiguredFeatureTopology(
                configuredFeatureId,
                featureType,
                trunkPlacerType,
                foliagePlacerType,
                config,
                fingerprint);
        TopologyResolution resolution = resolveTopology(topology);
        // The flag is true for every resolution kind except UNRESOLVED.
        boolean safeApproximation = resolution.kind() != TopologyResolutionKind.UNRESOLVED;
        return new ConfiguredFeatureShape(
                configuredFeatureId,
                featureType,
                trunkPlacerType,
                foliagePlacerType,
                resolution.profile(),
                safeApproximation,
                resolution.reason(),
                resolution);
    }

    /**
     * A resolver that throws is logged and the next one is tried, so a faulty resolver cannot
     * block the ones after it or the classifier fallback.
     */
    private TopologyResolution resolveTopology(ConfiguredFeatureTopology topology) {
        for (FeatureTopologyResolver resolver : topologyResolvers) {
            try {
                Optional<TopologyResolution> resolution = resolver.resolve(topology);
                if (resolution.isPresent()) {
                    return resolution.get();
                }
            } catch (RuntimeException exception) {
                logger.warn("Configured-feature topology resolver {} failed for {}.",
                        resolver.getClass().getName(), topology.configuredFeatureId(), exception);
            }
        }

        // A placer type that is absent appears as the text "null" in this reason string.
        String reason = "Custom feature codec does not expose enough topology information: featureType="
                + topology.featureType()
                + ", trunkPlacer="
                + topology.trunkPlacerType()
                + ", foliagePlacer="
                + topology.foliagePlacerType();
        return shapeClassifier.classify(topology.fingerprint(), reason);
    }

    /**
     * Claims only features whose type is exactly minecraft:tree and labels them EXACT. The profile
     * comes from keyword matching on the feature and placer type paths.
     */
    private Optional<TopologyResolution> resolveVanillaTreeTopology(ConfiguredFeatureTopology topology) {
        if (!topology.featureType().equals(new ResourceLocation("minecraft", "tree"))) {
            return Optional.empty();
        }

        ShapeResolution shapeResolution = resolveShapeProfile(
                topology.featureType(),
                topology.trunkPlacerType(),
                topology.foliagePlacerType(),
                topology.config());
        // Any UNKNOWN profile is replaced with OAK, so a vanilla tree feature never leaves this
        // method without a concrete profile.
        TreeShapeProfile effectiveProfile = shapeResolution.profile() == TreeShapeProfile.UNKNOWN ? TreeShapeProfile.OAK : shapeResolution.profile();
        return Optional.of(new TopologyResolution(
                TopologyResolutionKind.EXACT,
                effectiveProfile,
                topology.fingerprint(),
                "vanilla_tree_configuration",
                "translated vanilla tree configuration: " + shapeResolution.reason()));
    }

    /**
     * Requires minimum_size and size_variation keys, plus a branch_provider that resolves to at
     * least one block. A branch provider that names only air or unregistered blocks does not
     * qualify.
     */
    private Optional<TopologyResolution> resolveVerticalBranchTopology(ConfiguredFeatureTopology topology) {
        JsonObject config = topology.config();
        if (!config.has("minimum_size")
                || !config.has("size_variation")
                || !config.has("branch_provider")
                || resolveBlockStateProvider(config.get("branch_provider")).isEmpty()) {
            return Optional.empty();
        }

        // The maximum height comes from the fingerprint, which is max_height or minimum_size plus
        // size_variation. For example, 6 plus 5 gives 11, which selects PALM, while 4 plus 3 gives
        // 7, which selects ACACIA.
        TreeShapeProfile profile = topology.fingerprint().maxHeight() >= 10 ? TreeShapeProfile.PALM : TreeShapeProfile.ACACIA;
        return Optional.of(new TopologyResolution(
                TopologyResolutionKind.APPROXIMATE,
                profile,
                topology.fingerprint(),
                "vertical_branch_schema",
                "Custom feature codec exposes vertical size and branch-provider topology but not branch paths; selected " + profile.serializedName() + " Dynamic Trees archetype"));
    }

    /**
     * The five keys only need to be present. The fingerprint values used below fall back to
     * defaults when a key is not an integer, for example trunk width 1.
     */
    private Optional<TopologyResolution> resolveBigCanopyTopology(ConfiguredFeatureTopology topology) {
        JsonObject config = topology.config();
        if (!config.has("min_height")
                || !config.has("max_height")
                || !config.has("trunk_width")
                || !config.has("foliage_height")
                || !config.has("foliage_density")) {
            return Optional.empty();
        }

        // A trunk width of 1 with a maximum height of 18 gives BROAD_CANOPY. A width of 2, or any
        // height of 20 or more, gives MEGA.
        TreeShapeProfile profile = topology.fingerprint().trunkWidth() < 2 && topology.fingerprint().maxHeight() < 20
                ? TreeShapeProfile.BROAD_CANOPY
                : TreeShapeProfile.MEGA;
        return Optional.of(new TopologyResolution(
                TopologyResolutionKind.APPROXIMATE,
                profile,
                topology.fingerprint(),
                "layered_canopy_schema",
                "Custom feature codec exposes trunk range and layered foliage but not branch paths; selected " + profile.serializedName() + " Dynamic Trees archetype"));
    }

    /**
     * Builds the numeric summary used by the resolvers and the classifier. It accepts both naming
     * schemes for height, so the same code covers min_height/max_height configs and
     * minimum_size/size_variation configs.
     */
    private TreeShapeFingerprint extractFingerprint(JsonObject config) {
        int minHeight = integerOrDefault(config, "min_height", integerOrDefault(config, "minimum_size", 0));
        // When max_height is absent, the maximum is the minimum plus size_variation. For example,
        // minimum_size 5 and size_variation 3 give heights 5 to 8.
        int maxHeight = integerOrDefault(config, "max_height", minHeight + integerOrDefault(config, "size_variation", 0));
        int trunkWidth = integerOrDefault(config, "trunk_width", 1);
        int canopyRadius = Math.max(integerOrDefault(config, "foliage_radius", 0), integerOrDefault(config, "foliage_radius_offset", 0));
        int canopyDepth = Math.max(integerOrDefault(config, "foliage_height", 0), integerOrDefault(config, "foliage_offset", 0));
        double foliageDensity = decimalOrDefault(config, "foliage_density", 0.0D);
        int auxiliaryProviders = 0;
        boolean branchesPresent = false;
        // Counts every *_provider key other than trunk and foliage that resolves to at least one
        // block. Any such key whose name contains "branch" also marks branches as present.
        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
            if (entry.getKey().endsWith("_provider")
                    && !entry.getKey().equals("trunk_provider")
                    && !entry.getKey().equals("foliage_provider")
                    && !resolveBlockStateProvider(entry.getValue()).isEmpty()) {
                auxiliaryProviders++;
                if (entry.getKey().contains("branch")) {
                    branchesPresent = true;
                }
            }
        }
        // Only an array counts toward decorators. A decorators value of any other shape counts as
        // zero.
        int decorators = config.has("decorators") && config.get("decorators").isJsonArray()
                ? config.getAsJsonArray("decorators").size()
                : 0;
        return new TreeShapeFingerprint(
                minHeight,
                maxHeight,
                trunkWidth,
                canopyRadius,
                canopyDepth,
                foliageDensity,
                auxiliaryProviders,
                decorators,
                trunkWidth > 1,
                branchesPresent);
    }

    /**
     * Returns the default both for a missing key or a non-primitive value and for a primitive that
     * does not read as a number.
     */
    private double decimalOrDefault(JsonObject object, String key, double defaultValue) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * Returns the parsed type id of a placer object. It gives null when the element is missing, is
     * not an object, or has no parseable string type.
     */
    @Nullable
    private ResourceLocation providerType(@Nullable JsonElement providerElement) {
        if (providerElement == null || !providerElement.isJsonObject()) {
            return null;
        }
        return parseId(providerElement.getAsJsonObject().get("type"));
    }

    /**
     * Matches keywords against the lower-case paths of the feature and placer types only, not
     * their namespaces. Fixed priority decides: palm, mangrove, acacia, the conifer words, then
     * jungle.
     */
    private ShapeResolution resolveShapeProfile(
            ResourceLocation featureType,
            @Nullable ResourceLocation trunkPlacerType,
            @Nullable ResourceLocation foliagePlacerType,
            JsonObject config) {
        String featurePath = featureType.m_135815_().toLowerCase(Locale.ROOT);
        String trunkPath = trunkPlacerType == null ? "" : trunkPlacerType.m_135815_().toLowerCase(Locale.ROOT);
        String foliagePath = foliagePlacerType == null ? "" : foliagePlacerType.m_135815_().toLowerCase(Locale.ROOT);
        // Because the three paths are joined, a keyword in any one of them decides the profile. A
        // palm trunk placer gives PALM even with a jungle foliage placer, and a path such as
        // "pineapple" matches "pine".
        String typePaths = featurePath + " " + trunkPath + " " + foliagePath;

        if (typePaths.contains("palm")) {
            return ShapeResolution.known(TreeShapeProfile.PALM, featureType, trunkPlacerType, foliagePlacerType);
        }
        if (typePaths.contains("mangrove")) {
            return ShapeResolution.known(TreeShapeProfile.MANGROVE, featureType, trunkPlacerType, foliagePlacerType);
        }
        if (typePaths.contains("acacia")) {
            return ShapeResolution.known(TreeShapeProfile.ACACIA, featureType, trunkPlacerType, foliagePlacerType);
        }
        if (typePaths.contains("spruce") || typePaths.contains("pine") || typePaths.contains("conifer")) {
            return ShapeResolution.known(TreeShapeProfile.PINE, featureType, trunkPlacerType, foliagePlacerType);
        }
        if (typePaths.contains("jungle")) {
            return ShapeResolution.known(TreeShapeProfile.JUNGLE, featureType, trunkPlacerType, foliagePlacerType);
        }
        // This plain-tree rule runs after the keyword checks, so a minecraft:tree with a spruce
        // placer still resolves to PINE.
        if (featureType.m_135827_().equals("minecraft") && featurePath.equals("tree")) {
            return ShapeResolution.known(TreeShapeProfile.OAK, featureType, trunkPlacerType, foliagePlacerType);
        }

        // This is the last step before UNKNOWN: a custom feature type is accepted as OAK only when
        // its config passes the straight-trunk checks.
        if (isSafeStraightTrunkConfiguration(config)) {
            return new ShapeResolution(
                    TreeShapeProfile.OAK,
                    "safe straight-trunk custom configuration: featureType=" + featureType
                            + ", height=" + integer(config, "min_height") + "-" + integer(config, "max_height")
                            + ", trunkWidth=" + integerOrDefault(config, "trunk_width", 1)
                            + ", decorators=0, auxiliaryBlocks=0");
        }

        return new ShapeResolution(
                TreeShapeProfile.UNKNOWN,
                "unsupported configured feature type=" + featureType
                        + ", trunkPlacer=" + trunkPlacerType
                        + ", foliagePlacer=" + foliagePlacerType);
    }

    /**
     * Accepts only a configuration with a simple one-block-wide trunk. The rules are: integer
     * heights with 3 ≤ min ≤ max and 4 ≤ max ≤ 16, trunk_width 1 or absent, trunk and foliage
     * providers present, no decorators, and no nonzero chance keys.
     */
    private boolean isSafeStraightTrunkConfiguration(JsonObject config) {
        Integer minHeight = integer(config, "min_height");
        Integer maxHeight = integer(config, "max_height");
        if (minHeight == null || maxHeight == null || minHeight < 3 || maxHeight < 4 || maxHeight < minHeight
                || maxHeight > 16 || integerOrDefault(config, "trunk_width", 1) != 1
                || !config.has("trunk_provider") || !config.has("foliage_provider")) {
            return false;
        }
        // Any non-empty decorators array rules the configuration out, whatever the decorators do.
        if (config.has("decorators") && config.get("decorators").isJsonArray() && !config.getAsJsonArray("decorators").isEmpty()) {
            return false;
        }

        for (Map.Entry<String, JsonElement> entry : config.entrySet()) {
            String key = entry.getKey();
            // Any key containing "chance" with a nonzero numeric value rules the configuration
            // out. A value of 0 or a non-numeric value does not.
            if (key.contains("chance") && nonZeroNumber(entry.getValue())) {
                return false;
            }
            // Every extra provider must be an object that places nothing. For example,
            // {"type":"minecraft:simple_state_provider","state":{"Name":"minecraft:air"}} passes,
            // but a provider that resolves to a real block, or one of an unrecognised type that
            // yields no blocks, fails.
            if (key.endsWith("_provider") && !key.equals("trunk_provider") && !key.equals("foliage_provider")) {
                JsonElement provider = entry.getValue();
                if (!provider.isJsonObject()) {
                    return false;
                }
                if (resolveBlockStateProvider(provider).isEmpty() && providerDeclaresUnknownStateProvider(provider.getAsJsonObject())) {
                    return false;
                }
                if (!resolveBlockStateProvider(provider).isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A boolean or a non-numeric string throws NumberFormatException inside getAsDouble, and that
     * case is reported as zero. A numeric string such as "0.5" counts as nonzero.
     */
    private boolean nonZeroNumber(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return false;
        }
        try {
            return element.getAsDouble() != 0.0D;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * True when the provider has no string type, or when its type has no dedicated resolver and a
     * recursive search still finds no registered block.
     */
    private boolean providerDeclaresUnknownStateProvider(JsonObject provider) {
        if (!provider.has("type") || !provider.get("type").isJsonPrimitive()) {
            return true;
        }
        String type = provider.get("type").getAsString();
        return !BLOCK_STATE_PROVIDER_RESOLVERS.containsKey(type) && resolveNestedStateProvider(provider).isEmpty();
    }

    /**
     * Returns null both for a missing or non-primitive value and for text that cannot be read as
     * an int. The callers then apply their own defaults.
     */
    @Nullable
    private Integer integer(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            return object.get(key).getAsInt();
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private int integerOrDefault(JsonObject object, String key, int fallback) {
        Integer value = integer(object, key);
        return value == null ? fallback : value;
    }

    /**
     * Prefers the first id that passes the predicate. Otherwise it returns the first id of the
     * collection, or null when the collection is empty.
     */
    @Nullable
    private ResourceLocation selectBlock(Collection<ResourceLocation> blockIds, Predicate<ResourceLocation> preferred) {
        for (ResourceLocation blockId : blockIds) {
            if (preferred.test(blockId)) {
                return blockId;
            }
        }
        return blockIds.stream().findFirst().orElse(null);
    }

    /**
     * A block counts as log-like when it is a RotatedPillarBlock, or when it is non-null and
     * passes the check against BlockTags.f_13106_.
     */
    private boolean isLogLikeBlock(ResourceLocation blockId) {
        Block block = ForgeRegistries.BLOCKS.getValue(blockId);
        return block instanceof RotatedPillarBlock || (block != null && block.m_49966_().m_204336_(BlockTags.f_13106_));
    }

    /**
     * A block counts as leaves when it is a LeavesBlock, or when it is non-null and passes the
     * check against BlockTags.f_13035_.
     */
    private boolean isLeavesBlock(ResourceLocation blockId) {
        Block block = ForgeRegistries.BLOCKS.getValue(blockId);
        return block instanceof LeavesBlock || (block != null && block.m_49966_().m_204336_(BlockTags.f_13035_));
    }

    private static Set<ResourceLocation> toSingletonSet(@Nullable ResourceLocation blockId) {
        return blockId == null ? Set.of() : Set.of(blockId);
    }

    /**
     * Handles the simple provider: only its "state" object is read as a block state.
     */
    private static Set<ResourceLocation> resolveSimpleStateProvider(JsonObject provider) {
        return toSingletonSet(resolveRegisteredBlock(provider.get("state")));
    }

    /**
     * The search runs depth-first, so ids keep the order in which they first appear and duplicates
     * collapse. The returned set is an unmodifiable copy.
     */
    private static Set<ResourceLocation> resolveNestedStateProvider(JsonObject provider) {
        Set<ResourceLocation> blockIds = new LinkedHashSet<>();
        collectRegisteredBlocks(provider, blockIds);
        return Collections.unmodifiableSet(new LinkedHashSet<>(blockIds));
    }

    /**
     * Every object at every depth is checked for a Name, and then all of its values are searched.
     * Primitives are ignored. The recursion is as deep as the JSON, which is why callers catch
     * StackOverflowError.
     */
    private static void collectRegisteredBlocks(JsonElement element, Set<ResourceLocation> blockIds) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            ResourceLocation blockId = resolveRegisteredBlock(object);
            if (blockId != null) {
                blockIds.add(blockId);
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collectRegisteredBlocks(entry.getValue(), blockIds);
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectRegisteredBlocks(child, blockIds);
            }
        }
    }

    /**
     * Returns null for a missing, non-string or unparseable Name, for a name without a registered
     * block, and for air.
     */
    @Nullable
    private static ResourceLocation resolveRegisteredBlock(@Nullable JsonElement stateElement) {
        if (stateElement == null || !stateElement.isJsonObject()) {
            return null;
        }

        JsonObject state = stateElement.getAsJsonObject();
        if (!state.has("Name") || !state.get("Name").isJsonPrimitive()) {
            return null;
        }

        ResourceLocation declaredId = ResourceLocation.m_135820_(state.get("Name").getAsString());
        if (declaredId == null) {
            return null;
        }

        Block block = ForgeRegistries.BLOCKS.getValue(declaredId);
        if (block == null) {
            return null;
        }

        // The id is read back from the registry, so the final air check also rejects any name the
        // registry resolves to minecraft:air.
        ResourceLocation canonicalId = ForgeRegistries.BLOCKS.getKey(block);
        return isUsableTreeBlock(canonicalId) ? canonicalId : null;
    }

    /**
     * Rejects null and exactly minecraft:air. Other ids, including one named air in another
     * namespace, are usable.
     */
    private static boolean isUsableTreeBlock(@Nullable ResourceLocation blockId) {
        return blockId != null && (!blockId.m_135827_().equals("minecraft") || !blockId.m_135815_().equals("air"));
    }

    /**
     * Strips one trailing "_tree" when something remains before it. foo:oak_tree becomes foo:oak
     * and foo:trees/big_tree becomes foo:trees/big, while foo:_tree and foo:oak stay unchanged.
     */
    private ResourceLocation toTreeId(ResourceLocation configuredFeatureId) {
        String path = configuredFeatureId.m_135815_();
        if (path.endsWith("_tree") && path.length() > "_tree".length()) {
            return new ResourceLocation(configuredFeatureId.m_135827_(), path.substring(0, path.length() - "_tree".length()));
        }
        return configuredFeatureId;
    }

    /**
     * The match is exact, with no lower-casing, so only these five namespace strings are ignored.
     */
    private static boolean isIgnoredTreeNamespace(String namespace) {
        return namespace.equals("minecraft")
                || namespace.equals("dynamictrees")
                || namespace.equals("moonlight")
                || namespace.equals("forge")
                || namespace.equals("dynamictreescompat");
    }

    /**
     * Each placed feature is expanded into weighted configured branches, and every branch is
     * assigned to its best-scoring candidate. The branches that land on the same tree are merged
     * into one assignment per placed feature and tree.
     */
    private List<Assignment> assign(ModData modData, List<DetectedTreeCandidate> candidates) {
        // The match cache lives for this call only and is shared by all placed features of the
        // mod. A configured feature referenced by several placed features is scored once per
        // candidate.
        Map<MatchKey, Match> cache = new HashMap<>();
        List<Assignment> assignments = new ArrayList<>();

        for (PlacedFeatureData placedFeature : modData.placed().values()) {
            if (shouldSkipPlacedFeature(placedFeature, modData)) {
                logDebug("Skipped generic worldgen discovery for placed feature {} because it is currently treated as a non-tree or shrub path.", placedFeature.id());
                continue;
            }

            // A placed feature that no biome file or biome modifier of this mod lists produces no
            // assignment, because it would have no biome to map to.
            Set<ResourceLocation> biomeIds = modData.biomesByPlacedFeature().getOrDefault(placedFeature.id(), Set.of());
            if (biomeIds.isEmpty()) {
                continue;
            }

            Map<ResourceLocation, MutableAssignment> assignmentsByTree = new LinkedHashMap<>();
            // The expansion starts with probability 1.0, so each branch probability is the chance
            // that one placement reaches that configured feature.
            for (ConfiguredBranch branch : expandConfiguredBranches(placedFeature.configuredId(), modData, 1.0D, new HashSet<>())) {
                if (branch.probability() <= 0.0D) {
                    continue;
                }
                if (!isTreeLikeConfiguredFeature(branch.configuredFeatureId(), modData)) {
                    logDebug("Skipped configured branch {} while processing placed feature {} because it resolved to a shrub or non-tree branch.", branch.configuredFeatureId(), placedFeature.id());
                    continue;
                }

                CandidateScore best = null;
                CandidateScore second = null;
                for (DetectedTreeCandidate candidate : candidates) {
                    // Each top-level match call gets a fresh visiting set, while the memoised
                    // results in the cache carry over between calls.
                    Match match = match(branch.configuredFeatureId(), candidate, modData, cache, new HashSet<>());
                    if (match.score() <= 0) {
                        continue;
                    }

                    CandidateScore score = new CandidateScore(
                            candidate,
                            placedFeature.id(),
                            branch.configuredFeatureId(),
                            match.score(),
                            pathHint(candidate, placedFeature.id(), branch.configuredFeatureId()),
                            match.probeBlocks(),
                            branch.probability());
                    // Only the best score is used for the assignment. The second-best score is
                    // kept only for the ambiguity log message below.
                    if (best == null || score.compareTo(best) > 0) {
                        second = best;
                        best = score;
                    } else if (second == null || score.compareTo(second) > 0) {
                        second = score;
                    }
                }

                // When no candidate has both its log and its leaves in the branch, the branch is
                // dropped and adds no count.
                if (best == null) {
                    continue;
                }

                CandidateScore selected = best;
                // Branches of the same placed feature that pick the same tree go into one
                // MutableAssignment, so their probabilities add up.
                MutableAssignment assignment = assignmentsByTree.computeIfAbsent(selected.candidate().treeId(),
                        ignored -> new MutableAssignment(selected.candidate(), placedFeature.id(), selected.configuredFeatureId()));
                assignment.addBranch(selected, placedFeature.averageCount());

                if (second != null) {
                    logDebug("Resolved ambiguous configured branch {} from placed feature {} to {} over {} using scores {}>{}, hints {}>{}, probabilities {}>{}.",
                            branch.configuredFeatureId(),
                            placedFeature.id(),
                            best.candidate().treeId(),
                            second.candidate().treeId(),
                            best.score(),
                            second.score(),
                            best.hint(),
                            second.hint(),
                            best.probability(),
                            second.probability());
                }
            }

            // The biome ids are sorted before being stored, which makes the mapping order stable.
            for (MutableAssignment assignment : assignmentsByTree.values()) {
                assignments.add(assignment.toAssignment(biomeIds.stream().sorted().toList()));
            }
        }

        // Sorts by tree id text, then by placed feature id text, and returns an unmodifiable copy.
        assignments.sort(Comparator.comparing((Assignment assignment) -> assignment.candidate().treeId().toString())
                .thenComparing(assignment -> assignment.placedFeatureId().toString()));
        return List.copyOf(assignments);
    }

    private boolean shouldSkipPlacedFeature(PlacedFeatureData placedFeature, ModData modData) {
        return !isTreeRootConfiguredFeature(placedFeature.configuredId(), modData);
    }

    /**
     * Decides whether a placed feature's root is a tree. A root that is not in this mod's files is
     * accepted unless its path contains "bush".
     */
    private boolean isTreeRootConfiguredFeature(ResourceLocation configuredId, ModData modData) {
        JsonObject json = modData.configured().get(configuredId);
        if (json == null) {
            return !configuredId.m_135815_().toLowerCase(Locale.ROOT).contains("bush");
        }

        String type = getType(json);
        JsonObject config = getConfig(json);

        // A random_selector is judged by its default alone. Trees that appear only in its weighted
        // entries do not make the root count.
        if ("minecraft:random_selector".equals(type)) {
            ResourceLocation defaultId = parseId(config.get("default"));
            return defaultId != null && isTreeLikeConfiguredFeature(defaultId, modData);
        }

        // A simple_random_selector counts when at least one of its id-bearing entries is
        // tree-like. A missing or non-array features value rejects it.
        if ("minecraft:simple_random_selector".equals(type)) {
            if (!(config.has("features") && config.get("features").isJsonArray())) {
                return false;
            }
            for (JsonElement featureElement : config.getAsJsonArray("features")) {
                ResourceLocation childId = extractFeatureId(featureElement);
                if (childId != null && isTreeLikeConfiguredFeature(childId, modData)) {
                    return true;
                }
            }
            return false;
        }

        return isTreeLikeConfiguredFeature(configuredId, modData);
    }

    /**
     * Returns false only for a bush foliage placer, or for a vanilla trunk placer on a
     * minecraft:tree with no height. Every other case, including ids with no JSON here, counts as
     * tree-like.
     */
    private boolean isTreeLikeConfiguredFeature(ResourceLocation configuredId, ModData modData) {
        JsonObject json = modData.configured().get(configuredId);
        if (json == null) {
            return true;
        }

        String type = getType(json);
        JsonObject config = getConfig(json);
        JsonObject foliagePlacer = config.has("foliage_placer") && config.get("foliage_placer").isJsonObject()
                ? config.getAsJsonObject("foliage_placer")
                : null;
        if (foliagePlacer != null) {
            String foliageType = foliagePlacer.has("type") && foliagePlacer.get("type").isJsonPrimitive()
                    ? foliagePlacer.get("type").getAsString()
                    : "";
            // The match is on a substring, so any foliage placer type containing
            // "bush_foliage_placer" in any namespace marks a shrub.
            if (foliageType.contains("bush_foliage_placer")) {
                return false;
            }
        }

        JsonObject trunkPlacer = config.has("trunk_placer") && config.get("trunk_placer").isJsonObject()
                ? config.getAsJsonObject("trunk_placer")
                : null;
        if (trunkPlacer == null) {
            return true;
        }

        ResourceLocation trunkType = parseId(trunkPlacer.get("type"));
        // The height check below applies only when the feature type is exactly "minecraft:tree"
        // and the trunk placer's type is in the minecraft namespace. Custom trunk placers are
        // assumed to be trees.
        if (!"minecraft:tree".equals(type) || trunkType == null || !trunkType.m_135827_().equals("minecraft")) {
            return true;
        }

        int baseHeight = readInt(trunkPlacer.get("base_height"), 0);
        int heightRandA = readInt(trunkPlacer.get("height_rand_a"), 0);
        int heightRandB = readInt(trunkPlacer.get("height_rand_b"), 0);
        // base_height 1 with both random parts at 0 gives a one-block trunk, which is read as a
        // shrub. base_height 4, or any random part above 0, is a tree.
        return baseHeight > 1 || heightRandA > 0 || heightRandB > 0;
    }

    /**
     * Flattens nested selectors into leaf features with probabilities. It stops at zero
     * probability and at any id already on the current path.
     */
    private List<ConfiguredBranch> expandConfiguredBranches(
            ResourceLocation configuredId,
            ModData modData,
            double probability,
            Set<ResourceLocation> visiting) {
        // The visiting set holds only the current ancestors. It is cleared in finally, so the same
        // feature may appear under two sibling entries but never inside itself.
        if (probability <= 0.0D || !visiting.add(configuredId)) {
            return List.of();
        }

        try {
            JsonObject json = modData.configured().get(configuredId);
            if (json == null) {
                // An id without JSON in this mod, such as a feature from another namespace,
                // becomes a leaf with the full incoming probability.
                return List.of(new ConfiguredBranch(configuredId, probability));
            }

            String type = getType(json);
            JsonObject config = getConfig(json);
            if ("minecraft:random_selector".equals(type)) {
                return expandRandomSelectorBranches(configuredId, config, modData, probability, visiting);
            }
            if ("minecraft:simple_random_selector".equals(type)) {
                return expandSimpleRandomSelectorBranches(configuredId, config, modData, probability, visiting);
            }

            return List.of(new ConfiguredBranch(configuredId, probability));
        } finally {
            visiting.remove(configuredId);
        }
    }

    /**
     * Mirrors sequential chance rolls. An entry is reached only when every earlier entry failed.
     * With A at 0.3 and B at 0.5, A gets 0.3, B gets 0.7 × 0.5 = 0.35, and the default gets the
     * remaining 0.35.
     */
    private List<ConfiguredBranch> expandRandomSelectorBranches(
            ResourceLocation configuredId,
            JsonObject config,
            ModData modData,
            double probability,
            Set<ResourceLocation> visiting) {
        List<ConfiguredBranch> branches = new ArrayList<>();
        double remainingProbability = 1.0D;

        if (config.has("features") && config.get("features").isJsonArray()) {
            for (JsonElement featureElement : config.getAsJsonArray("features")) {
                if (!featureElement.isJsonObject()) {
                    continue;
                }

                JsonObject featureObject = featureElement.getAsJsonObject();
                ResourceLocation childId = extractFeatureId(featureObject);
                if (childId == null) {
                    continue;
                }

                // parseChance clamps the chance to 0..1, so remainingProbability never goes
                // negative. An entry with chance 1.0 leaves 0 for every later entry and for the
                // default.
                double chance = parseChance(featureObject.get("chance"));
                double branchProbability = probability * remainingProbability * chance;
                branches.addAll(expandConfiguredBranches(childId, modData, branchProbability, visiting));
                remainingProbability *= Math.max(0.0D, 1.0D - chance);
            }
        }

        ResourceLocation defaultId = parseId(config.get("default"));
        if (defaultId != null && remainingProbability > 0.0D) {
            branches.addAll(expandConfiguredBranches(defaultId, modData, probability * remainingProbability, visiting));
        }

        // When no entry or default produced a branch, for example because every child was cyclic
        // or had zero probability, the selector itself stands in as a single leaf.
        return branches.isEmpty() ? List.of(new ConfiguredBranch(configuredId, probability)) : List.copyOf(branches);
    }

    /**
     * Each child id gets an equal share. Entries without an id are neither counted nor expanded.
     */
    private List<ConfiguredBranch> expandSimpleRandomSelectorBranches(
            ResourceLocation configuredId,
            JsonObject config,
            ModData modData,
            double probability,
            Set<ResourceLocation> visiting) {
        if (!config.has("features") || !config.get("features").isJsonArray()) {
            return List.of(new ConfiguredBranch(configuredId, probability));
        }

        List<ResourceLocation> featureIds = new ArrayList<>();
        for (JsonElement featureElement : config.getAsJsonArray("features")) {
            ResourceLocation childId = extractFeatureId(featureElement);
            if (childId != null) {
                featureIds.add(childId);
            }
        }

        if (featureIds.isEmpty()) {
            return List.of(new ConfiguredBranch(configuredId, probability));
        }

        // For example, four child ids under an incoming probability of 0.6 each receive 0.15.
        double branchProbability = probability / featureIds.size();
        List<ConfiguredBranch> branches = new ArrayList<>();
        for (ResourceLocation featureId : featureIds) {
            branches.addAll(expandConfiguredBranches(featureId, modData, branchProbability, visiting));
        }
        return List.copyOf(branches);
    }

    /**
     * A missing, null or non-primitive chance gives 0, so that entry is never chosen. A
     * non-numeric string throws from getAsDouble, and discoverMappings catches that for the whole
     * mod.
     */
    private double parseChance(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, element.getAsDouble()));
    }

    /**
     * Scores how strongly a configured feature, including every default and features child it
     * references, names the candidate's blocks. The result is memoised per pair of configured id
     * and tree id.
     */
    private Match match(
            ResourceLocation configuredId,
            DetectedTreeCandidate candidate,
            ModData modData,
            Map<MatchKey, Match> cache,
            Set<ResourceLocation> visiting) {
        MatchKey key = new MatchKey(configuredId, candidate.treeId());
        Match cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        // A cycle returns none without caching it, because the feature is still being scored
        // higher up the stack.
        if (!visiting.add(configuredId)) {
            return Match.none();
        }

        JsonObject json = modData.configured().get(configuredId);
        if (json == null) {
            visiting.remove(configuredId);
            cache.put(key, Match.none());
            return Match.none();
        }

        // The direct score covers only block states written inline in this JSON. Children
        // referenced by id contribute through the recursive calls below.
        int score = directScore(json, candidate);
        Set<ResourceLocation> probeBlocks = new LinkedHashSet<>(collectProbeBlocks(json, candidate));
        JsonObject config = getConfig(json);
        ResourceLocation defaultId = parseId(config.get("default"));
        if (defaultId != null) {
            Match defaultMatch = match(defaultId, candidate, modData, cache, visiting);
            if (defaultMatch.score() > 0) {
                // A matching default adds its score plus 20, while a matching features entry adds
                // its score plus 3. For example, a selector whose default scores 20 (log 12 plus
                // leaves 8) scores 40.
                score += defaultMatch.score() + 20;
                probeBlocks.addAll(defaultMatch.probeBlocks());
            }
        }

        if (config.has("features") && config.get("features").isJsonArray()) {
            for (JsonElement featureElement : config.getAsJsonArray("features")) {
                ResourceLocation childId = extractFeatureId(featureElement);
                if (childId == null) {
                    continue;
                }

                Match childMatch = match(childId, candidate, modData, cache, visiting);
                if (childMatch.score() > 0) {
                    score += childMatch.score() + 3;
                    probeBlocks.addAll(childMatch.probeBlocks());
                }
            }
        }

        visiting.remove(configuredId);
        // A positive score is discarded unless the collected probe blocks contain both the
        // candidate's log and its leaves. Branch or stripped-log hits alone never produce a match.
        Match match = score <= 0 || !hasCoreTreeEvidence(candidate, probeBlocks)
                ? Match.none()
                : new Match(score, List.copyOf(probeBlocks));
        cache.put(key, match);
        return match;
    }

    /**
     * Because the check is set membership, a candidate without a log id or without a leaves id can
     * never pass it.
     */
    private boolean hasCoreTreeEvidence(DetectedTreeCandidate candidate, Set<ResourceLocation> probeBlocks) {
        // Both the candidate's log and its leaves must appear among the probe blocks.
        return probeBlocks.contains(candidate.primitiveLogBlockId())
                && probeBlocks.contains(candidate.primitiveLeavesBlockId());
    }

    /**
     * Every object at any depth with a string Name adds points per role: log 12, leaves 8,
     * stripped log 3, branch 6. A block that fills two roles scores both, and each occurrence
     * counts, so a log listed twice adds 24.
     */
    private int directScore(JsonElement element, DetectedTreeCandidate candidate) {
        if (element == null || element.isJsonNull()) {
            return 0;
        }

        int score = 0;
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("Name") && object.get("Name").isJsonPrimitive()) {
                ResourceLocation blockId = ResourceLocation.m_135820_(object.get("Name").getAsString());
                if (isUsableTreeBlock(blockId)) {
                    if (Objects.equals(blockId, candidate.primitiveLogBlockId())) {
                        score += 12;
                    }
                    if (Objects.equals(blockId, candidate.primitiveLeavesBlockId())) {
                        score += 8;
                    }
                    if (Objects.equals(blockId, candidate.primitiveStrippedLogBlockId())) {
                        score += 3;
                    }
                    if (Objects.equals(blockId, candidate.worldGenBranchBlockId())) {
                        score += 6;
                    }
                }
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                score += directScore(entry.getValue(), candidate);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement arrayElement : element.getAsJsonArray()) {
                score += directScore(arrayElement, candidate);
            }
        }
        return score;
    }

    /**
     * Collects the ids of the block states in the JSON, at any depth, that isProbeBlock accepts.
     * The set keeps the order of discovery.
     */
    private Set<ResourceLocation> collectProbeBlocks(JsonElement element, DetectedTreeCandidate candidate) {
        if (element == null || element.isJsonNull()) {
            return Set.of();
        }

        Set<ResourceLocation> probeBlocks = new LinkedHashSet<>();
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("Name") && object.get("Name").isJsonPrimitive()) {
                ResourceLocation blockId = ResourceLocation.m_135820_(object.get("Name").getAsString());
                if (isProbeBlock(candidate, blockId)) {
                    probeBlocks.add(blockId);
                }
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                probeBlocks.addAll(collectProbeBlocks(entry.getValue(), candidate));
            }
        } else if (element.isJsonArray()) {
            for (JsonElement arrayElement : element.getAsJsonArray()) {
                probeBlocks.addAll(collectProbeBlocks(arrayElement, candidate));
            }
        }
        return probeBlocks;
    }

    /**
     * Accepts the candidate's four role blocks and also related blocks from the same source mod.
     * Related means the block path contains the tree path: for foo:maple, foo:maple_vine is
     * accepted but foo:maple_fruit and bar:maple_vine are not.
     */
    private boolean isProbeBlock(DetectedTreeCandidate candidate, @Nullable ResourceLocation blockId) {
        if (!isUsableTreeBlock(blockId)) {
            return false;
        }
        if (Objects.equals(blockId, candidate.primitiveLogBlockId())
                || Objects.equals(blockId, candidate.primitiveLeavesBlockId())
                || Objects.equals(blockId, candidate.primitiveStrippedLogBlockId())
                || Objects.equals(blockId, candidate.worldGenBranchBlockId())) {
            return true;
        }
        if (!candidate.sourceModId().equals(blockId.m_135827_())) {
            return false;
        }
        String blockPath = blockId.m_135815_().toLowerCase(Locale.ROOT);
        // Flower, bundle and fruit blocks are excluded even when their path contains the tree
        // name.
        if (blockPath.endsWith("_flower") || blockPath.contains("_flower_")) {
            return false;
        }
        if (blockPath.endsWith("_bundle") || blockPath.endsWith("_fruit")) {
            return false;
        }
        return blockPath.contains(candidate.treeId().m_135815_().toLowerCase(Locale.ROOT));
    }

    /**
     * Name similarity is used only as a tie-break after score. For tree foo:maple, the placed
     * feature foo:maple_checked adds 8 and the configured feature foo:fancy_maple adds 10, for 18
     * in total.
     */
    private int pathHint(DetectedTreeCandidate candidate, ResourceLocation placedFeatureId, ResourceLocation configuredId) {
        int hint = 0;
        String treePath = candidate.treeId().m_135815_().toLowerCase(Locale.ROOT);
        if (placedFeatureId.m_135815_().toLowerCase(Locale.ROOT).contains(treePath)) {
            hint += 8;
        }
        if (configuredId.m_135815_().toLowerCase(Locale.ROOT).contains(treePath)) {
            hint += 10;
        }
        return hint;
    }

    /**
     * Reads the biome's features as an array of stage arrays. Every string id in any stage maps to
     * this biome. Entries that are not arrays or strings are ignored.
     */
    private void indexBiomeJson(Map<ResourceLocation, JsonObject> biomes, Map<ResourceLocation, Set<ResourceLocation>> biomesByPlacedFeature) {
        for (Map.Entry<ResourceLocation, JsonObject> biomeEntry : biomes.entrySet()) {
            JsonElement featuresElement = biomeEntry.getValue().get("features");
            if (featuresElement == null || !featuresElement.isJsonArray()) {
                continue;
            }
            for (JsonElement stageElement : featuresElement.getAsJsonArray()) {
                if (!stageElement.isJsonArray()) {
                    continue;
                }
                for (JsonElement placedFeatureElement : stageElement.getAsJsonArray()) {
                    ResourceLocation placedFeatureId = parseId(placedFeatureElement);
                    if (placedFeatureId != null) {
                        biomesByPlacedFeature.computeIfAbsent(placedFeatureId, ignored -> new LinkedHashSet<>()).add(biomeEntry.getKey());
                    }
                }
            }
        }
    }

    /**
     * The modifier's own type is not read, so any modifier file that has both a features value and
     * a biomes value adds its biomes to those placed features.
     */
    private void indexBiomeModifiers(
            Map<ResourceLocation, JsonObject> modifiers,
            Map<ResourceLocation, JsonObject> biomeTags,
            Map<ResourceLocation, Set<ResourceLocation>> biomesByPlacedFeature,
            String modId) {
        for (JsonObject modifier : modifiers.values()) {
            List<ResourceLocation> featureIds = parseIdList(modifier.get("features"));
            // The tag recursion guard is created fresh for each modifier, so a tag used by several
            // modifiers is expanded for each of them.
            List<ResourceLocation> biomeIds = resolveBiomes(modifier.get("biomes"), biomeTags, modId, new HashSet<>());
            if (featureIds.isEmpty() || biomeIds.isEmpty()) {
                continue;
            }
            for (ResourceLocation featureId : featureIds) {
                biomesByPlacedFeature.computeIfAbsent(featureId, ignored -> new LinkedHashSet<>()).addAll(biomeIds);
            }
        }
    }

    /**
     * A string starting with "#" is a tag reference, any other string is a single biome id, and an
     * array is the sorted union of its elements. Objects and other shapes give no biomes.
     */
    private List<ResourceLocation> resolveBiomes(
            @Nullable JsonElement element,
            Map<ResourceLocation, JsonObject> biomeTags,
            String modId,
            Set<ResourceLocation> visitingTags) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }

        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
            if (value.startsWith("#")) {
                return resolveBiomeTag(value.substring(1), biomeTags, modId, visitingTags);
            }
            ResourceLocation biomeId = ResourceLocation.m_135820_(value);
            return biomeId == null ? List.of() : List.of(biomeId);
        }

        if (element.isJsonArray()) {
            LinkedHashSet<ResourceLocation> biomeIds = new LinkedHashSet<>();
            for (JsonElement arrayElement : element.getAsJsonArray()) {
                biomeIds.addAll(resolveBiomes(arrayElement, biomeTags, modId, visitingTags));
            }
            return biomeIds.stream().sorted().toList();
        }

        return List.of();
    }

    /**
     * Expands only tags from the mod's own namespace using the loaded tag files. A tag already on
     * the visiting set gives an empty list, so cyclic tag references terminate.
     */
    private List<ResourceLocation> resolveBiomeTag(
            String tagIdString,
            Map<ResourceLocation, JsonObject> biomeTags,
            String modId,
            Set<ResourceLocation> visitingTags) {
        ResourceLocation tagId = ResourceLocation.m_135820_(tagIdString);
        // The visiting set is never cleared. A tag reached twice while resolving one biomes value
        // is expanded only the first time.
        if (tagId == null || !visitingTags.add(tagId)) {
            return List.of();
        }
        if (!modId.equals(tagId.m_135827_())) {
            logDebug("Skipped external biome tag {} during generic worldgen discovery for {}.", tagId, modId);
            return List.of();
        }

        JsonObject tagJson = biomeTags.get(tagId);
        if (tagJson == null || !tagJson.has("values") || !tagJson.get("values").isJsonArray()) {
            return List.of();
        }

        LinkedHashSet<ResourceLocation> biomeIds = new LinkedHashSet<>();
        // Only string values are read. Object entries in the values array are skipped.
        for (JsonElement valueElement : tagJson.getAsJsonArray("values")) {
            if (!valueElement.isJsonPrimitive()) {
                continue;
            }
            String value = valueElement.getAsString();
            if (value.startsWith("#")) {
                biomeIds.addAll(resolveBiomeTag(value.substring(1), biomeTags, modId, visitingTags));
            } else {
                ResourceLocation biomeId = ResourceLocation.m_135820_(value);
                if (biomeId != null) {
                    biomeIds.add(biomeId);
                }
            }
        }
        return biomeIds.stream().sorted().toList();
    }

    /**
     * Uses the first minecraft:count step in the placement list and ignores any later ones. A
     * placed feature without such a step, or without a placement array, counts as 1.
     */
    private double averagePlacementCount(JsonObject placedFeatureJson) {
        JsonElement placementElement = placedFeatureJson.get("placement");
        if (placementElement == null || !placementElement.isJsonArray()) {
            return 1.0D;
        }

        for (JsonElement stepElement : placementElement.getAsJsonArray()) {
            if (!stepElement.isJsonObject()) {
                continue;
            }
            JsonObject step = stepElement.getAsJsonObject();
            if (step.has("type") && "minecraft:count".equals(step.get("type").getAsString())) {
                return averageCountValue(step.get("count"));
            }
        }
        return 1.0D;
    }

    /**
     * A plain number is used as it is. A weighted list gives the weight-averaged mean of its
     * entries, computed recursively. Every other count provider, or a missing value, counts as 1.
     */
    private double averageCountValue(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return 1.0D;
        }

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }

        if (!element.isJsonObject()) {
            return 1.0D;
        }

        JsonObject object = element.getAsJsonObject();
        // Entries with data 2 at weight 3 and data 10 at weight 1 give (6 + 10) / 4 = 4.0. A total
        // weight of zero or below falls back to 1.
        if (object.has("type") && "minecraft:weighted_list".equals(object.get("type").getAsString())
                && object.has("distribution")
                && object.get("distribution").isJsonArray()) {
            double totalWeight = 0.0D;
            double weightedSum = 0.0D;
            for (JsonElement distributionElement : object.getAsJsonArray("distribution")) {
                if (!distributionElement.isJsonObject()) {
                    continue;
                }
                JsonObject distribution = distributionElement.getAsJsonObject();
                if (!distribution.has("data") || !distribution.has("weight")) {
                    continue;
                }
                double weight = distribution.get("weight").getAsDouble();
                weightedSum += averageCountValue(distribution.get("data")) * weight;
                totalWeight += weight;
            }
            return totalWeight <= 0.0D ? 1.0D : weightedSum / totalWeight;
        }

        return 1.0D;
    }

    /**
     * A non-positive count maps to 1. Counts up to 5 are used directly. Larger counts are divided
     * by 6 and clamped to 1..8, so 12 gives 2.0, 60 gives 8.0, and 5.5 gives 1.0.
     */
    private double deriveDensity(double averagePlacementCount) {
        if (averagePlacementCount <= 0.0D) {
            return 1.0D;
        }
        if (averagePlacementCount <= 5.0D) {
            return roundDensity(averagePlacementCount);
        }
        return roundDensity(Math.max(1.0D, Math.min(8.0D, averagePlacementCount / 6.0D)));
    }

    /**
     * Rounds to two decimals, so 2.3456 becomes 2.35.
     */
    private double roundDensity(double density) {
        return Math.round(density * 100.0D) / 100.0D;
    }

    /**
     * Accepts a single id or arbitrarily nested arrays of ids and returns them flattened. Entries
     * that do not parse are dropped.
     */
    private List<ResourceLocation> parseIdList(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        if (element.isJsonPrimitive()) {
            ResourceLocation id = parseId(element);
            return id == null ? List.of() : List.of(id);
        }
        if (element.isJsonArray()) {
            List<ResourceLocation> ids = new ArrayList<>();
            for (JsonElement arrayElement : element.getAsJsonArray()) {
                ids.addAll(parseIdList(arrayElement));
            }
            return List.copyOf(ids);
        }
        return List.of();
    }

    /**
     * Reads a child reference written as a bare string id, or as an object holding the id under
     * "feature", falling back to "data". An inline feature object yields null.
     */
    @Nullable
    private ResourceLocation extractFeatureId(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            return parseId(element);
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("feature")) {
                return parseId(object.get("feature"));
            }
            if (object.has("data")) {
                return parseId(object.get("data"));
            }
        }
        return null;
    }

    /**
     * Only a string primitive is parsed. Numbers and booleans are turned into text first, and text
     * that does not form a valid id gives null.
     */
    @Nullable
    private ResourceLocation parseId(@Nullable JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return null;
        }
        return ResourceLocation.m_135820_(element.getAsString());
    }

    /**
     * A missing or non-string type gives the empty string, which matches none of the selector type
     * checks.
     */
    private String getType(JsonObject json) {
        return json.has("type") && json.get("type").isJsonPrimitive() ? json.get("type").getAsString() : "";
    }

    /**
     * When there is no "config" object, settings are read from the top-level object instead.
     * Callers therefore never get null.
     */
    private JsonObject getConfig(JsonObject json) {
        return json.has("config") && json.get("config").isJsonObject() ? json.getAsJsonObject("config") : json;
    }

    private int readInt(@Nullable JsonElement element, int defaultValue) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    /**
     * In debug mode these messages are raised to info level so they show up without changing the
     * logger's configuration.
     */
    private void logDebug(String message, Object... arguments) {
        if (debugMode) {
            logger.info(message, arguments);
        } else {
            logger.debug(message, arguments);
        }
    }

    /**
     * Holds one namespace's data as built by load: the raw configured-feature JSON, the parsed
     * placed features, and the placed-feature-to-biome index.
     */
    private record ModData(
            Map<ResourceLocation, JsonObject> configured,
            Map<ResourceLocation, PlacedFeatureData> placed,
            Map<ResourceLocation, Set<ResourceLocation>> biomesByPlacedFeature) {
    }

    /**
     * Trunk and foliage are never null when extractTreeComponents returns. The branch may be null.
     */
    private record ConfiguredFeatureComponents(
            ResourceLocation trunkBlockId,
            ResourceLocation foliageBlockId,
            @Nullable ResourceLocation branchBlockId) {
    }

    /**
     * Maps a provider object to the usable block ids it can place. These implementations back
     * BLOCK_STATE_PROVIDER_RESOLVERS.
     */
    @FunctionalInterface
    private interface BlockStateProviderResolver {
        Set<ResourceLocation> resolve(JsonObject provider);
    }

    /**
     * averageCount is taken from the placed feature's first count step, or 1.
     */
    private record PlacedFeatureData(ResourceLocation id, ResourceLocation configuredId, double averageCount) {
    }

    /**
     * The memo key for match: one configured feature scored against one tree.
     */
    private record MatchKey(ResourceLocation configuredId, ResourceLocation treeId) {
    }

    /**
     * A score of 0 means no match, and the probe block list is then empty.
     */
    private record Match(int score, List<ResourceLocation> probeBlocks) {
        private static Match none() {
            return new Match(0, List.of());
        }
    }

    /**
     * Ranks one candidate for one branch by score, then by name hint, then by branch probability,
     * then by tree id text.
     */
    private record CandidateScore(
            DetectedTreeCandidate candidate,
            ResourceLocation placedFeatureId,
            ResourceLocation configuredFeatureId,
            int score,
            int hint,
            List<ResourceLocation> probeBlocks,
            double probability) {

        /**
         * Returns a positive value when this candidate should replace the other. The comparison is
         * by score, then hint, then probability.
         */
        private int compareTo(CandidateScore other) {
            int scoreCompare = Integer.compare(this.score, other.score);
            if (scoreCompare != 0) {
                return scoreCompare;
            }

            int hintCompare = Integer.compare(this.hint, other.hint);
            if (hintCompare != 0) {
                return hintCompare;
            }

            int probabilityCompare = Double.compare(this.probability, other.probability);
            if (probabilityCompare != 0) {
                return probabilityCompare;
            }

            // On a full tie the lexicographically larger tree id compares greater, so foo:oak wins
            // over foo:birch. Equal tree ids compare as 0, and the candidate found first stays
            // best.
            return other.candidate.treeId().toString().compareTo(this.candidate.treeId().toString()) * -1;
        }
    }

    /**
     * The probability is the chance that one placement of the root placed feature reaches this
     * configured feature.
     */
    private record ConfiguredBranch(ResourceLocation configuredFeatureId, double probability) {
    }

    /**
     * known() builds a reason listing the feature and placer types. A null placer appears as
     * "null".
     */
    private record ShapeResolution(TreeShapeProfile profile, String reason) {
        private static ShapeResolution known(
                TreeShapeProfile profile,
                ResourceLocation featureType,
                @Nullable ResourceLocation trunkPlacerType,
                @Nullable ResourceLocation foliagePlacerType) {
            return new ShapeResolution(profile, "featureType=" + featureType
                    + ", trunkPlacer=" + trunkPlacerType
                    + ", foliagePlacer=" + foliagePlacerType);
        }
    }

    /**
     * averageCount is the sum of placed count times branch probability over all branches assigned
     * to the tree.
     */
    private record Assignment(
            DetectedTreeCandidate candidate,
            ResourceLocation placedFeatureId,
            ResourceLocation configuredFeatureId,
            List<ResourceLocation> biomes,
            double averageCount,
            List<ResourceLocation> probeBlocks) {
    }

    /**
     * Accumulates, for one placed feature and one tree, the branch count contributions and the
     * union of probe blocks in first-seen order.
     */
    private static final class MutableAssignment {
        private final DetectedTreeCandidate candidate;
        private final ResourceLocation placedFeatureId;
        /**
         * Starts as the first branch's feature and is replaced by each later branch with a
         * positive count. The last such branch ends up being reported.
         */
        private ResourceLocation configuredFeatureId;
        private double averageCount;
        private final Set<ResourceLocation> probeBlocks = new LinkedHashSet<>();

        private MutableAssignment(DetectedTreeCandidate candidate, ResourceLocation placedFeatureId, ResourceLocation configuredFeatureId) {
            this.candidate = candidate;
            this.placedFeatureId = placedFeatureId;
            this.configuredFeatureId = configuredFeatureId;
        }

        /**
         * For example, a placed count of 10 and a branch probability of 0.35 add 3.5 to the
         * average count.
         */
        private void addBranch(CandidateScore score, double placedFeatureAverageCount) {
            double branchAverageCount = placedFeatureAverageCount * score.probability();
            this.averageCount += branchAverageCount;
            this.probeBlocks.addAll(score.probeBlocks());
            if (branchAverageCount > 0.0D) {
                this.configuredFeatureId = score.configuredFeatureId();
            }
        }

        /**
         * Takes a snapshot of the state. The probe block set is copied into an unmodifiable list,
         * and later addBranch calls do not change an assignment already built.
         */
        private Assignment toAssignment(List<ResourceLocation> biomes) {
            return new Assignment(candidate, placedFeatureId, configuredFeatureId, biomes, averageCount, List.copyOf(probeBlocks));
        }
    }
}
