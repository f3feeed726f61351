/*
 * Turns detected tree candidates and the user's unsupported-tree config entries into compat tree
 * descriptors. Candidates are first filtered for exclusions and air blocks, then merged by tree
 * id. Worldgen mappings are discovered for the candidates still enabled, merged with the cache,
 * and the cache is saved. Each merged candidate then passes the enabled, mod-loaded, support and
 * topology checks. For those that pass, the code picks a shape profile, generation quality,
 * jo-code template and worldgen mappings, then lets the module registry customize the builder
 * before building.
 */
package net.Rentezo.dynamictreescompat.unsupported;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.GrowthProfile;
import net.Rentezo.dynamictreescompat.descriptor.TreeGenerationQuality;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenPhase;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenProfile;
import net.Rentezo.dynamictreescompat.detection.DetectedTreeCandidate;
import net.Rentezo.dynamictreescompat.detection.DetectionContext;
import net.Rentezo.dynamictreescompat.detection.DetectionMode;
import net.Rentezo.dynamictreescompat.module.CompatModuleRegistry;
import net.Rentezo.dynamictreescompat.worldgen.ConfiguredFeatureShape;
import net.Rentezo.dynamictreescompat.worldgen.TopologyResolutionKind;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenMappingCacheRepository;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenMappingDiscoveryService;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class ConfiguredTreeDescriptorFactory {
    /**
     * Density scale applied to worldgen mappings only when a config entry overrides the shape. For
     * example, a density of 0.05 becomes 0.30.
     */
    private static final double CONFIGURED_WORLDGEN_WEIGHT_MULTIPLIER = 6.0D;

    private final UnsupportedTreeConfigRepository configRepository;
    private final CompatModuleRegistry moduleRegistry;
    private final UnsupportedTreeSupportResolver supportResolver;
    private final WorldGenMappingDiscoveryService worldGenMappingDiscoveryService;
    private final WorldGenMappingCacheRepository worldGenMappingCacheRepository;
    private final Logger logger;
    private final boolean debugMode;

    public ConfiguredTreeDescriptorFactory(
        UnsupportedTreeConfigRepository configRepository,
        CompatModuleRegistry moduleRegistry,
        WorldGenMappingCacheRepository worldGenMappingCacheRepository,
        WorldGenMappingDiscoveryService worldGenMappingDiscoveryService,
        Logger logger
    ) {
        this.configRepository = configRepository;
        this.moduleRegistry = moduleRegistry;
        // The support resolver is built here rather than injected, so every factory has its own.
        this.supportResolver = new UnsupportedTreeSupportResolver();
        this.worldGenMappingCacheRepository = worldGenMappingCacheRepository;
        this.worldGenMappingDiscoveryService = worldGenMappingDiscoveryService;
        this.logger = logger;
        // The property is read once per factory. Only a case-insensitive "true" turns debug mode
        // on.
        this.debugMode = Boolean.parseBoolean(System.getProperty("dynamictreescompat.debug", "false"));
    }

    public List<CompatTreeDescriptor> createDescriptors(
        List<DetectedTreeCandidate> detectedCandidates,
        DetectionContext context
    ) {
        // Entries are keyed by entry.key(). If two entries share a key, the later one replaces the
        // earlier.
        Map<String, UnsupportedTreeEntry> configuredEntries = new LinkedHashMap<>();
        for (UnsupportedTreeEntry entry : configRepository.load()) {
            configuredEntries.put(entry.key(), entry);
        }

        // The TreeMap on the tree id string makes descriptors come out in sorted id order. It also
        // collapses candidates that share an id.
        Map<String, DetectedTreeCandidate> candidatesByTreeId = new TreeMap<>();
        for (DetectedTreeCandidate candidate : detectedCandidates) {
            // Exclusion is checked before the air test, so an excluded bamboo candidate is logged
            // only as excluded.
            String exclusionReason = AutomaticCompatibilityExclusions.reasonFor(candidate);
            if (exclusionReason != null) {
                logger.info("Excluded automatic Dynamic Trees conversion for {}: {}", candidate.treeId(), exclusionReason);
                continue;
            }
            if (hasAirPrimitiveComponent(candidate)) {
                logger.warn(
                    "Rejected {} candidate {} because air cannot be a primitive log or foliage block.",
                    candidate.detectionMode(),
                    candidate.treeId()
                );
                continue;
            }

            // When an id repeats, the merge function calls mergeMissingFrom on the already stored
            // candidate, passing the new one.
            candidatesByTreeId.merge(candidate.treeId().toString(), candidate, DetectedTreeCandidate::mergeMissingFrom);
        }
        // Only candidates whose entry is missing or enabled go to worldgen discovery. The
        // mod-loaded and support checks come later, so discovery can still cover candidates that
        // the loop below skips.
        List<DetectedTreeCandidate> activeCandidates = candidatesByTreeId.values().stream()
            .filter(candidate -> {
                UnsupportedTreeEntry entry = configuredEntries.get(candidate.treeId().toString());
                return entry == null || entry.enabled();
            })
            .toList();
        // Cached mappings are added first and discovered ones second. A discovered mapping with
        // the same biome, placed feature and canceller type therefore replaces the cached one.
        Map<ResourceLocation, List<WorldGenMapping>> discoveredWorldGenMappings = mergeWorldGenMappings(
            worldGenMappingCacheRepository.load(),
            worldGenMappingDiscoveryService.discoverMappings(activeCandidates, context)
        );
        // The merged map is saved before any descriptor is built. It includes mappings for
        // candidates that the loop may still skip.
        worldGenMappingCacheRepository.save(discoveredWorldGenMappings);
        UnsupportedTreeSupportResolver.Snapshot supportSnapshot = supportResolver.snapshot(List.of());
        List<CompatTreeDescriptor> descriptors = new ArrayList<>();

        for (DetectedTreeCandidate candidate : candidatesByTreeId.values()) {
            UnsupportedTreeEntry entry = configuredEntries.get(candidate.treeId().toString());
            // A candidate with no config entry counts as enabled. Only an explicit disabled entry
            // skips it.
            if (entry != null && !entry.enabled()) {
                logDebug("Skipped config-driven DT descriptor for {} because the entry is disabled.", candidate.treeId());
                continue;
            }
            if (!context.isModLoaded(candidate.sourceModId())) {
                logDebug("Skipped config-driven DT descriptor for {} because mod {} is not loaded.", candidate.treeId(), candidate.sourceModId());
                continue;
            }

            UnsupportedTreeSupportResolver.SupportDecision supportDecision = supportSnapshot.classify(candidate);
            // Supported candidates are skipped, with one exception: those found from
            // configured-feature content whose support owner is "dynamictrees" still get a
            // descriptor.
            if (supportDecision.supported()
                && (candidate.detectionMode() != DetectionMode.CONFIGURED_FEATURE_CONTENT || !"dynamictrees".equals(supportDecision.owner()))) {
                logDebug(
                    "Skipped config-driven DT descriptor for {} because it is already covered by {} via {}.",
                    candidate.treeId(),
                    supportDecision.owner(),
                    supportDecision.reason()
                );
                continue;
            }

            List<WorldGenMapping> worldGenMappings =
                discoveredWorldGenMappings.getOrDefault(candidate.treeId(), List.of());
            // Only configured-feature candidates get a discovered shape. Candidates from every
            // other detection mode get an unknown shape carrying this reason.
            ConfiguredFeatureShape configuredShape = candidate.detectionMode() == DetectionMode.CONFIGURED_FEATURE_CONTENT
                ? worldGenMappingDiscoveryService.discoverShape(candidate.treeId(), context)
                : ConfiguredFeatureShape.unknown(candidate.treeId(), "candidate was not resolved from configured-feature content");
            // Without a config entry, the topology must resolve as EXACT or APPROXIMATE. Any
            // config entry, even one without a shape override, bypasses this check.
            if (entry == null && !isSafeAutomaticTopology(configuredShape.topologyResolution().kind())) {
                logger.info(
                    "Rejected automatic Dynamic Trees descriptor for {}: no resolved tree topology ({}).",
                    candidate.treeId(),
                    configuredShape.topologyResolution().kind()
                );
                continue;
            }
            // This only logs. The descriptor is still built, just without a worldgen profile,
            // because the mappings list is empty.
            if (candidate.detectionMode() == DetectionMode.CONFIGURED_FEATURE_CONTENT && worldGenMappings.isEmpty()) {
                logger.info(
                    "Deferring worldgen claim for configured-feature tree {} until the final biome scan finds an exact placed-feature mapping.",
                    candidate.treeId()
                );
            }
            // A user shape override takes priority over the discovered profile.
            TreeShapeProfile effectiveShapeProfile = entry != null && entry.shapeProfile() != null
                ? entry.shapeProfile()
                : configuredShape.profile();
            TreeGenerationQuality generationQuality = generationQualityFor(configuredShape.topologyResolution().kind());
            String topologyReason = configuredShape.reason();
            // An override forces APPROXIMATE quality whatever the topology resolved to, and marks
            // the reason as user-selected.
            if (entry != null && entry.shapeProfile() != null) {
                generationQuality = TreeGenerationQuality.APPROXIMATE;
                topologyReason = "user-selected shape override; " + configuredShape.reason();
            }
            // UNKNOWN must be replaced before growthProfileFor runs, because that method throws
            // for UNKNOWN. The reason is rebuilt from the shape's own reason, so any user-selected
            // prefix is dropped here.
            if (effectiveShapeProfile == TreeShapeProfile.UNKNOWN) {
                effectiveShapeProfile = TreeShapeProfile.OAK;
                generationQuality = TreeGenerationQuality.GENERIC_FALLBACK;
                topologyReason = configuredShape.reason() + "; no meaningful archetype was determined, selected generic oak fallback";
            }

            String joCodeTemplate = joCodeTemplateFor(effectiveShapeProfile);
            // A null template falls back to OAK, which maps to "oak", and the quality is lowered
            // to GENERIC_FALLBACK.
            if (joCodeTemplate == null) {
                effectiveShapeProfile = TreeShapeProfile.OAK;
                joCodeTemplate = joCodeTemplateFor(effectiveShapeProfile);
                generationQuality = TreeGenerationQuality.GENERIC_FALLBACK;
                topologyReason = configuredShape.reason() + "; selected archetype has no usable Dynamic Trees jo-code, selected generic oak fallback";
            }

            // The density boost applies only with a user shape override. Otherwise the discovered
            // mappings are used as they are.
            List<WorldGenMapping> effectiveWorldGenMappings = entry != null && entry.shapeProfile() != null
                ? prioritizeConfiguredWorldGenMappings(worldGenMappings)
                : worldGenMappings;

            CompatTreeDescriptor.Builder builder = CompatTreeDescriptor.builder(candidate)
                .growthProfile(growthProfileFor(effectiveShapeProfile))
                .joCodeTemplate(joCodeTemplate)
                .generationQuality(generationQuality)
                .topologyReason(topologyReason)
                .configuredFeature(configuredShape.configuredFeatureId(), configuredShape.featureType());
            // The feature-replacement profile and the mappings are set only when mappings exist.
            // Without mappings the builder keeps its own defaults.
            if (!effectiveWorldGenMappings.isEmpty()) {
                builder.worldGenProfile(new WorldGenProfile(
                    WorldGenPhase.FEATURE_REPLACEMENT,
                    true,
                    true
                ))
                    .worldGenMappings(effectiveWorldGenMappings);
            }
            // Module customization runs after all of the factory's own settings and just before
            // build.
            moduleRegistry.customize(builder, candidate, context);

            CompatTreeDescriptor descriptor = builder.build();
            descriptors.add(descriptor);
            logger.info(
                "Prepared config-driven compat descriptor {} from {} using shape={}, quality={} ({}) worldgenMappings={}",
                descriptor.assets().compatTreeId(),
                descriptor.sourceTreeId(),
                effectiveShapeProfile.serializedName(),
                descriptor.generationQuality(),
                descriptor.topologyReason(),
                descriptor.worldGenMappings().size()
            );
        }

        // The returned list is an unmodifiable copy, so callers cannot change it.
        return List.copyOf(descriptors);
    }

    /**
     * Only the log and leaves are tested; the sapling id may be air.
     */
    private static boolean hasAirPrimitiveComponent(DetectedTreeCandidate candidate) {
        return isAir(candidate.primitiveLogBlockId()) || isAir(candidate.primitiveLeavesBlockId());
    }

    private static boolean isAir(ResourceLocation blockId) {
        // A null id is not air. Both m_135827_() equal to "minecraft" and m_135815_() equal to
        // "air" are required.
        return blockId != null && blockId.m_135827_().equals("minecraft") && blockId.m_135815_().equals("air");
    }

    /**
     * Each concrete profile maps to a fixed growth profile. UNKNOWN throws, so callers must
     * replace it first, as createDescriptors does.
     */
    private GrowthProfile growthProfileFor(TreeShapeProfile shapeProfile) {
        return switch (shapeProfile) {
            case OAK -> new GrowthProfile(0.30f, 2, 3, 16.0f, 1.0f);
            case BIRCH -> new GrowthProfile(0.25f, 5, 3, 18.0f, 0.95f);
            case PINE -> new GrowthProfile(0.18f, 6, 7, 24.0f, 1.10f, "conifer", null, List.of("dirt_like"), List.of("dirt_like", "snow_like"), false);
            case JUNGLE -> new GrowthProfile(0.20f, 3, 2, 24.0f, 1.0f, "jungle", null, List.of("dirt_like"), List.of(), false);
            case ACACIA -> new GrowthProfile(0.15f, 0, 3, 12.0f, 0.70f, null, null, List.of("dirt_like"), List.of("sand_like"), false);
            case MANGROVE -> new GrowthProfile(0.25f, 8, 2, 20.0f, 0.60f, null, null, List.of("dirt_like", "mud_like", "water_like"), List.of("dirt_like", "mud_like", "water_like"), true);
            case PALM -> new GrowthProfile(0.25f, 8, 8, 18.0f, 0.90f, "palm", "palm", List.of("dirt_like", "sand_like"), List.of("dirt_like", "sand_like"), false, "palm", "palm");
            case DEAD -> new GrowthProfile(0.28f, 1, 4, 14.0f, 0.75f);
            case BROAD_CANOPY -> new GrowthProfile(0.22f, 3, 4, 20.0f, 1.10f);
            case SHRUB -> new GrowthProfile(0.35f, 1, 2, 6.0f, 0.80f);
            case MEGA -> new GrowthProfile(0.12f, 10, 8, 32.0f, 1.25f);
            case UNKNOWN -> throw new IllegalArgumentException("Unknown shape profile cannot be generated");
        };
    }

    /**
     * Some profiles share a template: OAK, DEAD and SHRUB use "oak", and PALM reuses "acacia".
     * Only UNKNOWN returns null.
     */
    private String joCodeTemplateFor(TreeShapeProfile shapeProfile) {
        return switch (shapeProfile) {
            case OAK, DEAD -> "oak";
            case BIRCH -> "birch";
            case PINE -> "spruce";
            case JUNGLE -> "jungle";
            case ACACIA -> "acacia";
            case MANGROVE -> "mangrove";
            case PALM -> "acacia";
            case BROAD_CANOPY -> "dark_oak";
            case SHRUB -> "oak";
            case MEGA -> "mega_spruce";
            case UNKNOWN -> null;
        };
    }

    /**
     * Both GENERIC_FALLBACK and UNRESOLVED topology produce GENERIC_FALLBACK quality.
     */
    private TreeGenerationQuality generationQualityFor(TopologyResolutionKind kind) {
        return switch (kind) {
            case EXACT -> TreeGenerationQuality.EXACT;
            case APPROXIMATE -> TreeGenerationQuality.APPROXIMATE;
            case GENERIC_FALLBACK, UNRESOLVED -> TreeGenerationQuality.GENERIC_FALLBACK;
        };
    }

    /**
     * Each mapping is rebuilt with only its density values scaled and rounded. All other fields
     * are carried over unchanged.
     */
    private List<WorldGenMapping> prioritizeConfiguredWorldGenMappings(List<WorldGenMapping> worldGenMappings) {
        if (worldGenMappings.isEmpty()) {
            return List.of();
        }

        return worldGenMappings.stream()
            .map(mapping -> new WorldGenMapping(
                mapping.biomeId(),
                mapping.originalPlacedFeatureId(),
                mapping.featureCancellerType(),
                mapping.cancellationNamespaces(),
                mapping.density().stream()
                    .map(value -> roundDensity(value * CONFIGURED_WORLDGEN_WEIGHT_MULTIPLIER))
                    .toList(),
                mapping.chance(),
                mapping.forestness(),
                mapping.probeOriginalBlockIds()
            ))
            .toList();
    }

    /**
     * Rounds to two decimals. For example, a density of 0.123 times 6 gives 0.738,
     * Math.round(73.8) gives 74, and the result is 0.74.
     */
    private double roundDensity(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    /**
     * Only EXACT and APPROXIMATE count as resolved enough for a candidate with no config entry.
     */
    private static boolean isSafeAutomaticTopology(TopologyResolutionKind kind) {
        return kind == TopologyResolutionKind.EXACT || kind == TopologyResolutionKind.APPROXIMATE;
    }

    /**
     * Mappings are deduplicated per tree id by biome, placed feature and canceller type, with
     * later sources winning. They are then sorted by biome and placed feature. The sort is stable,
     * so mappings that differ only in canceller type keep their insertion order. Map.copyOf
     * returns an unmodifiable map whose iteration order is not specified.
     */
    private Map<ResourceLocation, List<WorldGenMapping>> mergeWorldGenMappings(
        Map<ResourceLocation, List<WorldGenMapping>> cached,
        Map<ResourceLocation, List<WorldGenMapping>> discovered
    ) {
        Map<ResourceLocation, Map<String, WorldGenMapping>> merged = new LinkedHashMap<>();
        addWorldGenMappings(merged, cached);
        addWorldGenMappings(merged, discovered);

        Map<ResourceLocation, List<WorldGenMapping>> result = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Map<String, WorldGenMapping>> entry : merged.entrySet()) {
            result.put(
                entry.getKey(),
                entry.getValue().values().stream()
                    .sorted(Comparator.comparing(
                        mapping -> mapping.biomeId().toString() + "|" + mapping.originalPlacedFeatureId().toString()
                    ))
                    .toList()
            );
        }
        return Map.copyOf(result);
    }

    private void addWorldGenMappings(
        Map<ResourceLocation, Map<String, WorldGenMapping>> destination,
        Map<ResourceLocation, List<WorldGenMapping>> source
    ) {
        for (Map.Entry<ResourceLocation, List<WorldGenMapping>> entry : source.entrySet()) {
            // A single inner map per tree id is shared across both sources, which is what lets the
            // second source overwrite the first.
            Map<String, WorldGenMapping> byFeature = destination.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>());
            for (WorldGenMapping mapping : entry.getValue()) {
                // put replaces any earlier mapping with the same key, so the last mapping seen for
                // a key is the one kept.
                byFeature.put(
                    mapping.biomeId()
                        + "|"
                        + mapping.originalPlacedFeatureId()
                        + "|"
                        + mapping.featureCancellerType(),
                    mapping
                );
            }
        }
    }

    /**
     * In debug mode, debug-level messages are raised to info so they show without changing the
     * logger level.
     */
    private void logDebug(String message, Object... arguments) {
        if (debugMode) {
            logger.info(message, arguments);
        } else {
            logger.debug(message, arguments);
        }
    }
}
