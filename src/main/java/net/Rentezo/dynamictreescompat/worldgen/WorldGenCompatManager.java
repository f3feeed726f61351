/*
 * Turns compat tree descriptors into Dynamic Trees worldgen data and keeps the live server's
 * biomes in line with it. createResources emits one JSON populator resource per descriptor from
 * its declared mappings. applyRuntimeFallbackMappings merges declared and discovered mappings,
 * saves them, strips the original placed features from each affected biome and installs
 * replacement species, density and chance selectors. The merged mappings sit in a volatile field
 * that verifyRuntimeBindings and probeGeneratedTrees read, so they see discovered mappings only
 * after applyRuntimeFallbackMappings has run and declared mappings alone before that. Mappings are
 * deduplicated by a biome, source feature and canceller-type key.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors;
import com.ferreusveritas.dynamictrees.tree.species.Species;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabase;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabases;
import com.ferreusveritas.dynamictrees.worldgen.FeatureCancellationRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenPhase;
import net.Rentezo.dynamictreescompat.mixin.ModifiableBiomeInfoAccessor;
import net.Rentezo.dynamictreescompat.registration.GeneratedTreeResource;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

import org.slf4j.Logger;

public final class WorldGenCompatManager {
    private static final String WORLD_GEN_FOLDER = "world_gen";
    private static final String DEFAULT_POPULATOR_FILE = "default";
    /**
     * Multiplier that turns a summed density into an integer random-selector weight, so a density
     * sum of 0.5 becomes weight 50.
     */
    private static final int SPECIES_WEIGHT_SCALE = 100;

    private final RuntimeWorldGenMappingDiscoveryService runtimeDiscoveryService;
    private final WorldGenMappingCacheRepository worldGenMappingCacheRepository;
    private final WorldGenObservationRepository observationRepository;
    private final Logger logger;
    private final WorldGenDebugProbe debugProbe;
    /**
     * Merged declared and runtime mappings keyed by source tree id. It starts empty and is
     * replaced as a whole by applyRuntimeFallbackMappings, never mutated; volatile makes a reader
     * on another thread see the new map.
     */
    private volatile Map<ResourceLocation, List<WorldGenMapping>> runtimeFallbackMappings = Map.of();

    public WorldGenCompatManager(RuntimeWorldGenMappingDiscoveryService runtimeDiscoveryService,
                                 WorldGenMappingCacheRepository worldGenMappingCacheRepository,
                                 WorldGenObservationRepository observationRepository,
                                 Logger logger) {
        this.runtimeDiscoveryService = runtimeDiscoveryService;
        this.worldGenMappingCacheRepository = worldGenMappingCacheRepository;
        this.observationRepository = observationRepository;
        this.logger = logger;
        // The probe shares this manager's logger.
        this.debugProbe = new WorldGenDebugProbe(logger);
    }

    /**
     * Returns either no resources or exactly one JSON resource holding a populator array with one
     * entry per declared mapping. Each guard below returns an empty list, so a descriptor in
     * another phase, with populators disabled or with no mappings yields nothing.
     */
    public List<GeneratedTreeResource> createResources(CompatTreeDescriptor descriptor) {
        if (descriptor.worldGenProfile().phase() != WorldGenPhase.FEATURE_REPLACEMENT) {
            logger.debug("Skipping DT worldgen resources for {} because phase {} does not replace biome features.",
                descriptor.assets().compatTreeId(), descriptor.worldGenProfile().phase());
            return List.of();
        }
        if (!descriptor.worldGenProfile().installBiomePopulators()) {
            logger.debug("Skipping DT worldgen resources for {} because biome populators are disabled.",
                descriptor.assets().compatTreeId());
            return List.of();
        }
        // An empty mapping list is logged as an error rather than debug because this phase was
        // asked for yet nothing says which source feature to replace.
        if (descriptor.worldGenMappings().isEmpty()) {
            logger.error("Refused incomplete worldgen support for {}: no authoritative worldgen mapping exists; no Dynamic Trees descriptor may claim this source feature.",
                descriptor.assets().compatTreeId());
            return List.of();
        }

        JsonArray populatorEntries = new JsonArray();
        for (WorldGenMapping mapping : descriptor.worldGenMappings()) {
            populatorEntries.add(createPopulatorEntry(descriptor, mapping));
            logger.info("Prepared DT worldgen replacement for {}: biome={}, originalFeature={}, replacementSpecies={}",
                descriptor.assets().compatTreeId(),
                mapping.biomeId(),
                mapping.originalPlacedFeatureId(),
                descriptor.assets().speciesId());
            logger.info("Prepared exact DT feature cancellation for biome {}: originalFeature={} (registry-key match; no namespace/type heuristic).",
                mapping.biomeId(),
                mapping.originalPlacedFeatureId());
        }

        // For a namespace "foo" the resource path is "foo/world_gen/default.json"; every mapping
        // of the descriptor lands in that single file.
        return List.of(GeneratedTreeResource.json(
            worldGenResourcePath(descriptor.assets().compatTreeId().m_135827_(), DEFAULT_POPULATOR_FILE),
            populatorEntries
        ));
    }

    /**
     * Order matters here: the field is assigned before patching so later calls to
     * effectiveMappingsFor already see discovered mappings. Runtime mappings are passed second to
     * mergeMappings, so they replace declared ones with the same key. The cache is loaded and
     * merged first so earlier saved entries for other trees survive the save.
     */
    public void applyRuntimeFallbackMappings(List<PreparedDynamicTree> preparedTrees, MinecraftServer server) {
        Map<ResourceLocation, List<WorldGenMapping>> runtimeMappings = runtimeDiscoveryService.discoverMappings(server, preparedTrees);
        runtimeFallbackMappings = mergeMappings(declaredMappings(preparedTrees), runtimeMappings);
        worldGenMappingCacheRepository.save(mergeMappings(worldGenMappingCacheRepository.load(), runtimeFallbackMappings));
        applyRuntimeBiomePatches(preparedTrees, runtimeFallbackMappings, server);
        // Exact source observations are discovered and stored after the biome patches,
        // independently of the mapping merge above.
        List<ObservedTreeSource> observations = runtimeDiscoveryService.discoverExactSources(server);
        observationRepository.mergeAndSave(observations);
        logger.info("Applied {} runtime Dynamic Trees mapping group(s) and recorded {} exact runtime tree source observation(s).",
            runtimeFallbackMappings.size(), observations.size());
    }

    /**
     * Logs only and changes no state. For each effective mapping it checks that the biome exists
     * in both the server registry and the DT database, asks the species selector which species it
     * picks, and checks that an exact feature cancellation is claimed. Mismatches are reported as
     * errors but do not stop the loop.
     */
    public void verifyRuntimeBindings(PreparedDynamicTree preparedTree, MinecraftServer server) {
        List<WorldGenMapping> effectiveMappings = effectiveMappingsFor(preparedTree);
        if (effectiveMappings.isEmpty()) {
            logger.info("Skipped DT worldgen verification for {}: no worldgen mappings declared or discovered.",
                preparedTree.descriptor().assets().compatTreeId());
            return;
        }

        BiomeDatabase biomeDatabase = BiomeDatabases.getDefault();
        List<FeatureCancellationRegistry.Entry> cancellations = FeatureCancellationRegistry.getCancellations();
        Registry<Biome> biomeRegistry = server.m_206579_().m_175515_(Registries.f_256952_);
        logger.info("DT worldgen database status: populated={}, registeredFeatureCancellations={}; compat source removal uses exact placed-feature registry keys.",
            biomeDatabase.isPopulated(),
            cancellations.size());

        for (WorldGenMapping mapping : effectiveMappings) {
            ResourceKey<Biome> biomeKey = ResourceKey.m_135785_(Registries.f_256952_, mapping.biomeId());
            Holder.Reference<Biome> biomeHolder = biomeRegistry.m_203636_(biomeKey).orElse(null);
            if (biomeHolder == null) {
                logger.warn("DT worldgen verification could not inspect {} yet: biome {} is not present in the server biome registry.",
                    preparedTree.descriptor().assets().compatTreeId(),
                    mapping.biomeId());
                continue;
            }

            BiomeDatabase.Entry biomeEntry = biomeDatabase.getEntry(biomeHolder);
            if (biomeEntry == null) {
                logger.warn("DT worldgen verification could not inspect {} yet: biome {} is present in the server registry but missing from the DT biome database.",
                    preparedTree.descriptor().assets().compatTreeId(),
                    mapping.biomeId());
                continue;
            }

            // The selector is queried with a fixed position, a fixed block state and a random
            // source seeded with 0L, so repeated checks give the same answer. When several trees
            // share a biome the weighted selector may return another tree's species for this seed,
            // which then takes the mismatch branch below.
            BiomePropertySelectors.SpeciesSelection speciesSelection = biomeEntry.getSpeciesSelector() == null
                ? null
                : biomeEntry.getSpeciesSelector().getSpecies(BlockPos.f_121853_, Blocks.f_50016_.m_49966_(), RandomSource.m_216335_(0L));
            // Only a handled selection with a non-null species counts; anything else leaves
            // selectedSpecies null and is reported as unresolved.
            ResourceLocation selectedSpecies = speciesSelection != null && speciesSelection.isHandled() && speciesSelection.getSpecies() != null
                ? speciesSelection.getSpecies().getRegistryName()
                : null;
            // Only cancellation entries whose biome map contains this exact biome key are counted
            // and listed.
            List<FeatureCancellationRegistry.Entry> matchingCancellations = cancellations.stream()
                .filter(entry -> entry.biomes().containsKey(biomeKey))
                .toList();
            boolean exactCancellationClaimed = WorldGenExactFeatureCancellation.isClaimed(mapping.biomeId(), mapping.originalPlacedFeatureId());
            logger.info("Verified DT worldgen binding for {}: biome={}, selectedSpecies={}, densitySelector={}, chanceSelector={}, resourceCancellationEntries={}, exactPlacedFeatureCancellation={}",
                preparedTree.descriptor().assets().compatTreeId(),
                mapping.biomeId(),
                selectedSpecies,
                biomeEntry.getDensitySelector(),
                biomeEntry.getChanceSelector(),
                matchingCancellations.size(),
                exactCancellationClaimed);
            for (FeatureCancellationRegistry.Entry cancellationEntry : matchingCancellations) {
                logger.info("Verified DT feature cancellation for biome {}: operation={}, cancellers={}, namespaces={}, stages={}",
                    mapping.biomeId(),
                    cancellationEntry.operation(),
                    cancellationEntry.cancellations().getCancellers().stream().map(canceller -> canceller.getRegistryName().toString()).toList(),
                    cancellationEntry.cancellations().getNamespaces(),
                    cancellationEntry.cancellations().getDecorationSteps());
            }

            if (selectedSpecies == null) {
                logger.error("DT worldgen replacement is incomplete for {}: biome {} did not resolve a species from the biome database.",
                    preparedTree.descriptor().assets().compatTreeId(),
                    mapping.biomeId());
            } else if (!selectedSpecies.equals(preparedTree.speciesId())) {
                logger.error("DT worldgen replacement invariant failed for {} in biome {}: expected species={}, selectedSpecies={}.",
                    preparedTree.descriptor().assets().compatTreeId(),
                    mapping.biomeId(),
                    preparedTree.speciesId(),
                    selectedSpecies);
            }

            if (!exactCancellationClaimed) {
                logger.error("DT worldgen replacement invariant failed for {} in biome {}: no exact placed-feature cancellation was registered for source feature {}.",
                    preparedTree.descriptor().assets().compatTreeId(),
                    mapping.biomeId(),
                    mapping.originalPlacedFeatureId());
            }
        }
    }

    /**
     * Runs the probe over the same declared-plus-runtime mappings that verification uses.
     */
    public void probeGeneratedTrees(PreparedDynamicTree preparedTree, MinecraftServer server) {
        debugProbe.probe(preparedTree, server, effectiveMappingsFor(preparedTree));
    }

    /**
     * Only the two named phases are counted; a tree in any other phase appears in neither total.
     */
    public void reportPendingWork(List<PreparedDynamicTree> preparedTrees) {
        long saplingCompatCount = preparedTrees.stream()
            .filter(tree -> tree.descriptor().worldGenProfile().phase() == WorldGenPhase.SAPLING_COMPAT)
            .count();
        long featureReplacementCount = preparedTrees.stream()
            .filter(tree -> tree.descriptor().worldGenProfile().phase() == WorldGenPhase.FEATURE_REPLACEMENT)
            .count();
        logger.info("Worldgen backlog: {} sapling-compat entries, {} feature-replacement entries.", saplingCompatCount, featureReplacementCount);
    }

    /**
     * Groups every mapping by biome so several trees sharing a biome get one combined selector set
     * and one removal pass. Trees are indexed by source tree id, so a later tree with the same id
     * replaces an earlier one. Mapping groups whose id has no prepared tree are skipped.
     */
    private void applyRuntimeBiomePatches(List<PreparedDynamicTree> preparedTrees,
                                          Map<ResourceLocation, List<WorldGenMapping>> mappingsByTree,
                                          MinecraftServer server) {
        Map<ResourceLocation, PreparedDynamicTree> treesById = new LinkedHashMap<>();
        for (PreparedDynamicTree preparedTree : preparedTrees) {
            treesById.put(preparedTree.descriptor().sourceTreeId(), preparedTree);
        }

        Map<ResourceLocation, BiomePatchAccumulator> byBiome = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, List<WorldGenMapping>> entry : mappingsByTree.entrySet()) {
            PreparedDynamicTree preparedTree = treesById.get(entry.getKey());
            if (preparedTree == null) {
                continue;
            }

            for (WorldGenMapping mapping : entry.getValue()) {
                // The first mapping for a biome creates its accumulator; later mappings for that
                // biome, from any tree, fold into it.
                byBiome.computeIfAbsent(mapping.biomeId(), BiomePatchAccumulator::new).add(preparedTree, mapping);
            }
        }

        Registry<Biome> biomeRegistry = server.m_206579_().m_175515_(Registries.f_256952_);
        BiomeDatabase biomeDatabase = BiomeDatabases.getDefault();
        for (BiomePatchAccumulator patch : byBiome.values()) {
            ResourceKey<Biome> biomeKey = ResourceKey.m_135785_(Registries.f_256952_, patch.biomeId());
            Holder.Reference<Biome> biomeHolder = biomeRegistry.m_203636_(biomeKey).orElse(null);
            if (biomeHolder == null) {
                logger.warn("Skipped runtime worldgen patch for biome {} because it is not present in the registry.", patch.biomeId());
                continue;
            }

            // Feature removal runs even when the DT database has no entry for the biome;
            // applyDynamicTreeSelectors then does nothing.
            removeOriginalPlacedFeatures(biomeHolder.m_203334_(), patch.placedFeaturesToRemove());
            applyDynamicTreeSelectors(biomeDatabase.getEntry(biomeHolder), patch);
        }
    }

    /**
     * Works on a builder copied from the biome's current info, removes matching holders in every
     * decoration stage, then writes the rebuilt info back through the accessor. Holders for which
     * m_203543_ yields no key are never matched, so they stay in place.
     */
    private void removeOriginalPlacedFeatures(Biome biome, Set<ResourceLocation> placedFeatureIds) {
        if (placedFeatureIds.isEmpty()) {
            return;
        }

        ModifiableBiomeInfo modifiableBiomeInfo = biome.modifiableBiomeInfo();
        ModifiableBiomeInfo.BiomeInfo.Builder builder = ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(modifiableBiomeInfo.get());

        int removedCount = 0;
        for (GenerationStep.Decoration stage : GenerationStep.Decoration.values()) {
            List<Holder<PlacedFeature>> features = builder.getGenerationSettings().getFeatures(stage);
            // Matches are counted before removal because removeIf reports only whether something
            // was removed, not how many.
            removedCount += (int) features.stream()
                .filter(holder -> holder.m_203543_()
                    .map(ResourceKey::m_135782_)
                    .filter(placedFeatureIds::contains)
                    .isPresent())
                .count();
            features.removeIf(holder -> holder.m_203543_()
                .map(ResourceKey::m_135782_)
                .filter(placedFeatureIds::contains)
                .isPresent());
        }

        ((ModifiableBiomeInfoAccessor) modifiableBiomeInfo).dynamictreescompat$setModifiedBiomeInfo(builder.build());
        logger.info("Applied runtime biome feature removal: biome={}, removedPlacedFeatures={}, removedCount={}",
            biome,
            placedFeatureIds,
            removedCount);
    }

    /**
     * Replaces the species, density and chance selectors of the biome entry outright. With one
     * species a static selector is used; with several, a weighted random selector where each
     * species' weight is its summed accumulator weight. Unknown species ids equal to NULL_SPECIES
     * are left out of the weighted selector.
     */
    private void applyDynamicTreeSelectors(BiomeDatabase.Entry biomeEntry, BiomePatchAccumulator patch) {
        if (biomeEntry == null) {
            return;
        }

        BiomePropertySelectors.SpeciesSelector speciesSelector;
        if (patch.speciesWeights().size() == 1) {
            speciesSelector = new BiomePropertySelectors.StaticSpeciesSelector(
                Species.REGISTRY.get(patch.speciesWeights().keySet().iterator().next()));
        } else {
            BiomePropertySelectors.RandomSpeciesSelector randomSelector = new BiomePropertySelectors.RandomSpeciesSelector();
            for (Map.Entry<ResourceLocation, Integer> entry : patch.speciesWeights().entrySet()) {
                Species species = Species.REGISTRY.get(entry.getKey());
                if (species != Species.NULL_SPECIES) {
                    randomSelector.add(species, entry.getValue());
                }
            }
            speciesSelector = randomSelector;
        }

        biomeEntry.setSpeciesSelector(speciesSelector, BiomeDatabase.Operation.REPLACE);
        // Density ignores noise and returns the accumulated sum, for example 0.3 plus 0.2 from two
        // mappings gives 0.5, or 1.0 when the sum is zero or below.
        biomeEntry.setDensitySelector((random, noiseDensity) -> patch.totalDensity(), BiomeDatabase.Operation.REPLACE);
        // Chance compares a value from the random source against the largest chance of any mapping
        // in the biome; passing gives OK, otherwise CANCEL.
        biomeEntry.setChanceSelector((random, species, radius) ->
            random.m_188500_() <= patch.chance()
                ? BiomePropertySelectors.Chance.OK
                : BiomePropertySelectors.Chance.CANCEL,
            BiomeDatabase.Operation.REPLACE);

        // Forestness is only written when at least one mapping supplied it, so the entry's
        // existing value is kept otherwise.
        if (patch.forestness() != null) {
            biomeEntry.setForestness(patch.forestness());
        }

        logger.info("Applied runtime DT biome patch: biome={}, speciesWeights={}, density={}, chance={}, forestness={}, exactPlacedFeatures={}",
            patch.biomeId(),
            patch.speciesWeights(),
            patch.totalDensity(),
            patch.chance(),
            patch.forestness(),
            patch.placedFeaturesToRemove());
    }

    /**
     * Keeps only trees that declare at least one mapping; an empty list would add an id with
     * nothing to patch.
     */
    private Map<ResourceLocation, List<WorldGenMapping>> declaredMappings(List<PreparedDynamicTree> preparedTrees) {
        Map<ResourceLocation, List<WorldGenMapping>> mappings = new LinkedHashMap<>();
        for (PreparedDynamicTree preparedTree : preparedTrees) {
            if (!preparedTree.descriptor().worldGenMappings().isEmpty()) {
                mappings.put(preparedTree.descriptor().sourceTreeId(), preparedTree.descriptor().worldGenMappings());
            }
        }
        return Map.copyOf(mappings);
    }

    /**
     * Builds a per-tree map keyed by mappingKey, so for the same tree and key the mapping from the
     * second map wins. Each tree's list is then sorted by that key string. Map.copyOf returns an
     * unmodifiable map whose iteration order is not the insertion order.
     */
    private Map<ResourceLocation, List<WorldGenMapping>> mergeMappings(
        Map<ResourceLocation, List<WorldGenMapping>> first,
        Map<ResourceLocation, List<WorldGenMapping>> second
    ) {
        Map<ResourceLocation, Map<String, WorldGenMapping>> merged = new LinkedHashMap<>();
        addMappings(merged, first);
        addMappings(merged, second);

        Map<ResourceLocation, List<WorldGenMapping>> result = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Map<String, WorldGenMapping>> entry : merged.entrySet()) {
            result.put(entry.getKey(), entry.getValue().values().stream()
                .sorted(Comparator.comparing(this::mappingKey))
                .toList());
        }
        return Map.copyOf(result);
    }

    private void addMappings(Map<ResourceLocation, Map<String, WorldGenMapping>> destination,
                             Map<ResourceLocation, List<WorldGenMapping>> source) {
        for (Map.Entry<ResourceLocation, List<WorldGenMapping>> entry : source.entrySet()) {
            // A tree id seen in both inputs shares one inner map, so their mappings are combined
            // rather than one list replacing the other.
            Map<String, WorldGenMapping> byKey = destination.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>());
            for (WorldGenMapping mapping : entry.getValue()) {
                byKey.put(mappingKey(mapping), mapping);
            }
        }
    }

    /**
     * Declared mappings are inserted first and runtime ones second; a runtime mapping with an
     * equal key replaces the value but keeps the position the declared one had in the
     * LinkedHashMap.
     */
    private List<WorldGenMapping> effectiveMappingsFor(PreparedDynamicTree preparedTree) {
        Map<String, WorldGenMapping> unique = new LinkedHashMap<>();
        for (WorldGenMapping mapping : preparedTree.descriptor().worldGenMappings()) {
            unique.put(mappingKey(mapping), mapping);
        }
        for (WorldGenMapping mapping : runtimeFallbackMappings.getOrDefault(preparedTree.descriptor().sourceTreeId(), List.of())) {
            unique.put(mappingKey(mapping), mapping);
        }
        return List.copyOf(unique.values());
    }

    /**
     * Produces an entry shaped like
     * {"select":{"name":biome},"apply":{"species":id,"density":d,"chance":c}}, adding forestness
     * only when present.
     */
    private JsonObject createPopulatorEntry(CompatTreeDescriptor descriptor, WorldGenMapping mapping) {
        JsonObject json = new JsonObject();
        json.add("select", createBiomeSelector(mapping.biomeId()));

        JsonObject apply = new JsonObject();
        apply.addProperty("species", descriptor.assets().speciesId().toString());
        // A single density becomes a plain number, while zero or several values become an array,
        // so an empty density list is written as [].
        if (mapping.density().size() == 1) {
            apply.addProperty("density", mapping.density().get(0));
        } else {
            apply.add("density", toNumberArray(mapping.density()));
        }
        apply.addProperty("chance", mapping.chance());
        if (mapping.forestness() != null) {
            apply.addProperty("forestness", mapping.forestness());
        }

        json.add("apply", apply);
        return json;
    }

    private JsonObject createBiomeSelector(ResourceLocation biomeId) {
        JsonObject select = new JsonObject();
        select.addProperty("name", biomeId.toString());
        return select;
    }

    private JsonArray toNumberArray(List<Double> values) {
        JsonArray array = new JsonArray();
        for (Double value : values) {
            array.add(value);
        }
        return array;
    }

    private String worldGenResourcePath(String namespace, String fileName) {
        return namespace + "/" + WORLD_GEN_FOLDER + "/" + fileName + ".json";
    }

    /**
     * Key format is biome|feature|cancellerType; string concatenation turns a null part into
     * "null", so two mappings both lacking a feature id still share a key.
     */
    private String mappingKey(WorldGenMapping mapping) {
        return mapping.biomeId() + "|" + mapping.originalPlacedFeatureId() + "|" + mapping.featureCancellerType();
    }

    /**
     * Sums all density values, raises the sum to at least 0.01, scales by 100, rounds, and keeps a
     * minimum of 1. Densities [0.3, 0.2] give 50; an empty list gives 0.01 times 100, so 1; a
     * negative sum also gives 1.
     */
    private int deriveSpeciesWeight(WorldGenMapping mapping) {
        double density = mapping.density().stream().mapToDouble(Double::doubleValue).sum();
        return Math.max(1, (int) Math.round(Math.max(0.01, density) * SPECIES_WEIGHT_SCALE));
    }

    // Collects all mappings targeting one biome into a single set of DT selectors and feature removals.
    private static final class BiomePatchAccumulator {
        private final ResourceLocation biomeId;
        /**
         * Weights per species id, summed across every mapping of that species in this biome;
         * insertion order decides the order species are added to the random selector.
         */
        private final LinkedHashMap<ResourceLocation, Integer> speciesWeights = new LinkedHashMap<>();
        /**
         * Set semantics drop duplicate feature ids when several mappings name the same source
         * feature.
         */
        private final LinkedHashSet<ResourceLocation> placedFeaturesToRemove = new LinkedHashSet<>();
        private double totalDensity = 0.0D;
        /**
         * Starts at 0.0 and only grows, so the biome uses the highest chance among its mappings.
         */
        private double chance = 0.0D;
        /**
         * Null until some mapping supplies a value; afterwards it holds the largest value seen.
         */
        private Float forestness;

        private BiomePatchAccumulator(ResourceLocation biomeId) {
            this.biomeId = biomeId;
        }

        private void add(PreparedDynamicTree preparedTree, WorldGenMapping mapping) {
            // Same weight formula as deriveSpeciesWeight: densities [0.3, 0.2] add 50 to this
            // species, and a second such mapping for the same species brings it to 100.
            speciesWeights.merge(preparedTree.speciesId(), Math.max(1, (int) Math.round(Math.max(0.01, mapping.density().stream().mapToDouble(Double::doubleValue).sum()) * SPECIES_WEIGHT_SCALE)), Integer::sum);
            // Raw density sum is added without the 0.01 floor, so negative or empty densities can
            // leave the total at or below zero.
            totalDensity += mapping.density().stream().mapToDouble(Double::doubleValue).sum();
            chance = Math.max(chance, mapping.chance());
            if (mapping.forestness() != null) {
                forestness = forestness == null ? mapping.forestness().floatValue() : Math.max(forestness.floatValue(), mapping.forestness().floatValue());
            }
            // Mappings without a source feature still add species weight, density and chance, but
            // remove nothing.
            if (mapping.originalPlacedFeatureId() != null) {
                placedFeaturesToRemove.add(mapping.originalPlacedFeatureId());
            }
        }

        private ResourceLocation biomeId() {
            return biomeId;
        }

        private Map<ResourceLocation, Integer> speciesWeights() {
            return speciesWeights;
        }

        private double totalDensity() {
            // A total of zero or below is reported as 1.0, so a biome patch never sets a
            // non-positive density.
            return totalDensity <= 0.0D ? 1.0D : totalDensity;
        }

        private double chance() {
            return chance;
        }

        private Float forestness() {
            return forestness;
        }

        /**
         * Returns the live set, which the caller only reads.
         */
        private Set<ResourceLocation> placedFeaturesToRemove() {
            return placedFeaturesToRemove;
        }
    }
}
