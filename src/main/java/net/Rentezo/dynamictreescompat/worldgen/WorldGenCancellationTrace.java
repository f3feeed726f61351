/*
 * Diagnostic logging that checks whether the placed features each prepared tree expects to cancel
 * are really removed from their biomes. installClaims indexes the expected cancellations by biome.
 * The before and after hooks bracket the Dynamic Trees canceller in the REMOVE phase, snapshot a
 * claimed biome's features on each side, and log per claim what was present and what the canceller
 * would match. reportFinalBiomeState later logs whether each claimed feature survived all biome
 * modifiers.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabase;
import com.ferreusveritas.dynamictrees.worldgen.FeatureCancellationRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.mixin.ModifiableBiomeInfoAccessor;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.BiomeGenerationSettingsBuilder;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

public final class WorldGenCancellationTrace {
    private static final boolean ENABLED = true;
    /**
     * Keyed by biome id in insertion order, so log lines follow the prepared tree order;
     * installClaims replaces the contents and both hooks and the final report read them.
     */
    private static final Map<ResourceLocation, List<Claim>> CLAIMS_BY_BIOME = new LinkedHashMap<>();
    /**
     * Per-thread stack: the before hook pushes and the after hook pops the most recent pass, so
     * nested hook pairs on one thread pair up last-in first-out.
     */
    private static final ThreadLocal<Deque<ModifierPass>> ACTIVE_PASSES = ThreadLocal.withInitial(ArrayDeque::new);

    private WorldGenCancellationTrace() {
    }

    /**
     * Clears and then rebuilds, so each call replaces earlier claims instead of merging with them.
     * There is one claim per world-gen mapping, so duplicate mappings give duplicate claims and
     * log lines. List.copyOf throws on a null namespace.
     */
    public static synchronized void installClaims(final List<PreparedDynamicTree> preparedTrees) {
        CLAIMS_BY_BIOME.clear();
        for (final PreparedDynamicTree preparedTree : preparedTrees) {
            for (final WorldGenMapping mapping : preparedTree.descriptor().worldGenMappings()) {
                CLAIMS_BY_BIOME.computeIfAbsent(mapping.biomeId(), ignored -> new ArrayList<>()).add(new Claim(
                        preparedTree.descriptor().sourceTreeId(), preparedTree.speciesId(), mapping.biomeId(),
                        mapping.originalPlacedFeatureId(), mapping.featureCancellerType(),
                        List.copyOf(mapping.cancellationNamespaces())));
            }
        }
    }

    public static void beforeDynamicTreesCanceller(
            final Holder<Biome> biomeHolder,
            final BiomeModifier.Phase phase,
            final ModifiableBiomeInfo.BiomeInfo.Builder builder
    ) {
        // Only the REMOVE phase is traced.
        if (phase != BiomeModifier.Phase.REMOVE) return;
        final ResourceLocation biomeId = biomeHolder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
        // A biome without a key or without claims pushes nothing, so snapshots are taken only for
        // claimed biomes.
        if (biomeId == null || !CLAIMS_BY_BIOME.containsKey(biomeId)) return;
        // No registry is passed, so configured feature ids in this snapshot stay null.
        ACTIVE_PASSES.get().push(new ModifierPass(biomeId, snapshots(builder.getGenerationSettings())));
    }

    public static void afterDynamicTreesCanceller(
            final Holder<Biome> biomeHolder,
            final BiomeModifier.Phase phase,
            final ModifiableBiomeInfo.BiomeInfo.Builder builder
    ) {
        if (phase != BiomeModifier.Phase.REMOVE) return;
        final Deque<ModifierPass> passes = ACTIVE_PASSES.get();
        // Takes the pass pushed by the most recent before hook; null means none is open on this
        // thread.
        final ModifierPass pass = passes.poll();
        // Removing the emptied deque clears the thread-local, and the next get creates a fresh
        // one.
        if (passes.isEmpty()) ACTIVE_PASSES.remove();
        if (pass == null) return;

        final List<FeatureSnapshot> after = snapshots(builder.getGenerationSettings());
        // Rebuilt from the cancellation registry at this point; null means no registered entry
        // covers this biome.
        final var cancellation = cancellationFor(biomeHolder);
        final boolean loadedByDynamicTrees = cancellation != null;
        for (final Claim claim : CLAIMS_BY_BIOME.getOrDefault(pass.biomeId, List.of())) {
            final List<FeatureSnapshot> beforeMatches = pass.beforeByPlacedId(claim.placedFeatureId);
            final List<FeatureSnapshot> afterMatches = matches(after, claim.placedFeatureId);
            // True when any configured feature under a matching pre-pass placed feature would be
            // cancelled by any canceller; always false when the biome has no cancellation.
            final boolean matchedByCanceller = cancellation != null && beforeMatches.stream()
                    .anyMatch(snapshot -> snapshot.configuredFeatures.stream()
                            .anyMatch(feature -> cancellation.getCancellers().stream()
                                    .anyMatch(canceller -> canceller.shouldCancel(feature.value, cancellation))));
            // Pre-pass snapshots carry no registry, so these ids print as null; the final report
            // resolves them.
            final String configuredIds = beforeMatches.stream()
                    .flatMap(snapshot -> snapshot.configuredFeatures.stream())
                    .map(feature -> String.valueOf(feature.id)).distinct().toList().toString();
            final String runtimeClasses = beforeMatches.stream()
                    .flatMap(snapshot -> snapshot.configuredFeatures.stream())
                    .map(feature -> feature.featureClass + " / config=" + feature.configurationClass)
                    .distinct().toList().toString();
            // Identity hashes tell apart distinct holder objects with the same placed id, though
            // they are not guaranteed unique.
            final String identities = beforeMatches.stream()
                    .map(snapshot -> Integer.toHexString(snapshot.holderIdentity)).toList().toString();
                    // presentAfterAllBiomeModifiers is logged as pending here and reported by
                    // reportFinalBiomeState.
                    DynamicTreesCompat.LOGGER.info(
                            "CANCELLATION_TRACE candidate={}, biome={}, placedFeatureId={}, configuredFeatureId={}, "
                                    + "generatedCanceller={} namespaces={}, loadedByDT={}, matchedByCanceller={}, "
                                    + "presentBeforeDT={}, presentAfterDT={}, presentAfterAllBiomeModifiers=pending, "
                                    + "holderIdentities={}, runtimeFeatureClasses={}",
                            claim.candidateId, claim.biomeId, claim.placedFeatureId, configuredIds,
                            claim.cancellerType, claim.namespaces, loadedByDynamicTrees, matchedByCanceller,
                            !beforeMatches.isEmpty(), !afterMatches.isEmpty(), identities, runtimeClasses);
        }
    }

    /**
     * Reads each claimed biome's info as modified by all biome modifiers through the mixin
     * accessor, using the server's registries. Biomes missing from the registry are skipped
     * without a log line.
     */
    public static void reportFinalBiomeState(final MinecraftServer server) {
        final Registry<Biome> biomes = server.m_206579_().m_175515_(Registries.f_256952_);
        final Registry<ConfiguredFeature<?, ?>> configuredFeatures =
                server.m_206579_().m_175515_(Registries.f_256911_);
                for (final var entry : CLAIMS_BY_BIOME.entrySet()) {
            final Holder.Reference<Biome> biome = biomes
                    .m_203636_(ResourceKey.m_135785_(Registries.f_256952_, entry.getKey())).orElse(null);
            if (biome == null) continue;
            final var finalInfo = ((ModifiableBiomeInfoAccessor) biome.m_203334_().modifiableBiomeInfo())
                    .dynamictreescompat$getModifiedBiomeInfo();
            // Copying the final info into a builder lets it reuse the same snapshot code, and
            // passing the configured feature registry resolves the ids here.
            final List<FeatureSnapshot> finalFeatures = snapshots(
                    ModifiableBiomeInfo.BiomeInfo.Builder.copyOf(finalInfo)
                            .getGenerationSettings(), configuredFeatures);
            for (final Claim claim : entry.getValue()) {
                final List<FeatureSnapshot> matchingFeatures = matches(finalFeatures, claim.placedFeatureId);
                final boolean present = !matchingFeatures.isEmpty();
                        DynamicTreesCompat.LOGGER.info(
                                "CANCELLATION_TRACE_FINAL candidate={}, biome={}, placedFeatureId={}, configuredFeatureId={}, "
                                        + "presentAfterAllBiomeModifiers={}, finalHolderIdentities={}, "
                                        + "finalRuntimeFeatureClasses={}",
                                claim.candidateId, claim.biomeId, claim.placedFeatureId,
                                matchingFeatures.stream().flatMap(s -> s.configuredFeatures.stream())
                                        .map(f -> String.valueOf(f.id)).distinct().toList(), present,
                                matchingFeatures.stream().map(s -> Integer.toHexString(s.holderIdentity)).toList(),
                                matchingFeatures.stream().flatMap(s -> s.configuredFeatures.stream())
                                        .map(f -> f.featureClass + " / config=" + f.configurationClass)
                                        .distinct().toList());
            }
        }
    }

    @Nullable
    private static BiomePropertySelectors.NormalFeatureCancellation cancellationFor(final Holder<Biome> biome) {
        final ResourceKey<Biome> biomeKey = biome.m_203543_().orElse(null);
        if (biomeKey == null) return null;
        final var combined = new BiomePropertySelectors.NormalFeatureCancellation();
        boolean found = false;
        for (final var entry : FeatureCancellationRegistry.getCancellations()) {
            if (!entry.biomes().containsKey(biomeKey)) continue;
            if (entry.operation() == BiomeDatabase.Operation.REPLACE) combined.reset();
            combined.addFrom(entry.cancellations());
            found = true;
        }
        return found ? combined : null;
    }

    private static List<FeatureSnapshot> snapshots(final BiomeGenerationSettingsBuilder settings) {
        return snapshots(settings, null);
    }

    /**
     * Walks every decoration stage in enum order and every placed feature holder in it. For each
     * it records the placed id (null for a holder without a key), the stage, the holder's identity
     * hash and the configured features reached from it. Failures reported by the traversal are
     * logged at debug. The result is an unmodifiable copy.
     */
    private static List<FeatureSnapshot> snapshots(
            final BiomeGenerationSettingsBuilder settings,
            @Nullable final Registry<ConfiguredFeature<?, ?>> configuredFeatureRegistry
    ) {
        final List<FeatureSnapshot> snapshots = new ArrayList<>();
        for (final GenerationStep.Decoration stage : GenerationStep.Decoration.values()) {
            for (final Holder<PlacedFeature> holder : settings.getFeatures(stage)) {
                final ResourceLocation placedId = holder.m_203543_().map(ResourceKey::m_135782_).orElse(null);
                final List<ConfiguredSnapshot> configured = ForeignFeatureTraversal.collectSafely(
                        () -> holder.m_203334_().m_191781_()
                                .map(feature -> new ConfiguredSnapshot(
                                        configuredFeatureRegistry == null ? null : configuredFeatureRegistry
                                                .m_7854_(feature).map(ResourceKey::m_135782_).orElse(null),
                                        feature.f_65377_().getClass().getName(),
                                        feature.f_65378_().getClass().getName(), feature)),
                        failure -> DynamicTreesCompat.LOGGER.debug(
                                "Skipping unresolved foreign feature in cancellation diagnostic {}: {}",
                                placedId, failure.toString()));
                snapshots.add(new FeatureSnapshot(placedId, stage, System.identityHashCode(holder), configured));
            }
        }
        return List.copyOf(snapshots);
    }

    /**
     * Exact id filter: snapshots with a null placed id never match, and the claim's id must be
     * non-null.
     */
    private static List<FeatureSnapshot> matches(final List<FeatureSnapshot> snapshots, final ResourceLocation placedFeatureId) {
        return snapshots.stream().filter(snapshot -> placedFeatureId.equals(snapshot.placedFeatureId)).toList();
    }

    @SuppressWarnings("unused")
    private record Claim(ResourceLocation candidateId, ResourceLocation expectedSpecies, ResourceLocation biomeId,
            ResourceLocation placedFeatureId, String cancellerType, List<String> namespaces) {}
    /**
     * The class names are runtime implementation names, logged to show which feature and config
     * types were actually present.
     */
    private record ConfiguredSnapshot(
            @Nullable ResourceLocation id, String featureClass, String configurationClass,
            ConfiguredFeature<?, ?> value
    ) {}
    private record FeatureSnapshot(
            @Nullable ResourceLocation placedFeatureId, GenerationStep.Decoration stage, int holderIdentity,
            List<ConfiguredSnapshot> configuredFeatures
    ) {}

    // Features of a biome captured before the Dynamic Trees canceller ran.
    private record ModifierPass(ResourceLocation biomeId, List<FeatureSnapshot> before) {
        /**
         * The pre-pass counterpart of matching a claim against the post-pass list.
         */
        private List<FeatureSnapshot> beforeByPlacedId(final ResourceLocation placedFeatureId) {
            return WorldGenCancellationTrace.matches(before, placedFeatureId);
        }
    }
}
