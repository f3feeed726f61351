/*
 * Keeps a table of which placed features the prepared dynamic tree descriptors claim in each
 * biome, and strips exactly those features from biomes during the REMOVE phase of biome
 * modification. installClaims rebuilds the table from the prepared trees. removeClaimedFeatures
 * then reads that table for each biome it is handed, and logs each removal. isClaimed answers
 * lookups against the same table. If installClaims has not run before biome modification, the
 * table is empty and nothing is removed.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.Rentezo.dynamictreescompat.DynamicTreesCompat;
import net.Rentezo.dynamictreescompat.descriptor.WorldGenMapping;
import net.Rentezo.dynamictreescompat.registration.PreparedDynamicTree;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

public final class WorldGenExactFeatureCancellation {
    /**
     * Maps biome id to placed feature id to the source tree ids that claim that feature; for
     * example, two trees that both map the same placed feature in one biome give one inner entry
     * holding both tree ids, in insertion order.
     */
    private static final Map<ResourceLocation, Map<ResourceLocation, Set<ResourceLocation>>> CLAIMS =
            new LinkedHashMap<>();

    private WorldGenExactFeatureCancellation() {
    }

    /**
     * Replaces every claim instead of adding to it, so a second call with fewer trees drops the
     * older claims, and an empty list leaves no claims at all.
     */
    public static synchronized void installClaims(List<PreparedDynamicTree> preparedTrees) {
        CLAIMS.clear();
        for (PreparedDynamicTree preparedTree : preparedTrees) {
            ResourceLocation candidateId = preparedTree.descriptor().sourceTreeId();
            for (WorldGenMapping mapping : preparedTree.descriptor().worldGenMappings()) {
                // The inner set drops duplicates, so a tree that lists the same biome and feature
                // pair twice is recorded once.
                CLAIMS.computeIfAbsent(mapping.biomeId(), ignored -> new LinkedHashMap<>())
                        .computeIfAbsent(mapping.originalPlacedFeatureId(), ignored -> new LinkedHashSet<>())
                        .add(candidateId);
            }
        }
    }

    public static void removeClaimedFeatures(
            Holder<Biome> biomeHolder,
            BiomeModifier.Phase phase,
            ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Only the REMOVE phase edits anything; every other phase returns before the builder is
        // touched.
        if (phase != BiomeModifier.Phase.REMOVE) {
            return;
        }

        ResourceLocation biomeId = biomeHolder.m_203543_()
                .map(ResourceKey::m_135782_)
                .orElse(null);
        // A holder whose optional key is empty has no id to match claims against, so the biome is
        // left unchanged.
        if (biomeId == null) {
            return;
        }

        Map<ResourceLocation, Set<ResourceLocation>> claimedFeatures = CLAIMS.get(biomeId);
        if (claimedFeatures == null || claimedFeatures.isEmpty()) {
            // Do not touch the generation settings when DT has nothing to remove here.
            return;
        }

        // Every decoration stage is scanned, because the claim table does not record which stage a
        // claimed feature sits in.
        for (GenerationStep.Decoration stage : GenerationStep.Decoration.values()) {
            List<Holder<PlacedFeature>> features = builder.getGenerationSettings().getFeatures(stage);
            List<ResourceLocation> removed = new ArrayList<>();
            // Removal matches on the exact placed feature id only, and holders without a key are
            // kept. Each id removed in this stage is collected so it can be logged below.
            features.removeIf(holder -> holder.m_203543_()
                    .map(ResourceKey::m_135782_)
                    .filter(claimedFeatures::containsKey)
                    .map(id -> {
                        removed.add(id);
                        return true;
                    })
                    .orElse(false));
            // Logs once per removed entry, so a feature listed twice in one stage produces two
            // lines, each naming the trees that claimed it.
            for (ResourceLocation placedFeatureId : removed) {
                DynamicTreesCompat.LOGGER.info(
                        "Applied exact DT feature cancellation: biome={}, placedFeatureId={}, candidates={}, stage={}",
                        biomeId,
                        placedFeatureId,
                        claimedFeatures.get(placedFeatureId),
                        stage);
            }
        }
    }

    public static synchronized boolean isClaimed(ResourceLocation biomeId, ResourceLocation placedFeatureId) {
        // An unknown biome falls back to an empty map and returns false instead of failing on
        // null.
        return CLAIMS.getOrDefault(biomeId, Map.of()).containsKey(placedFeatureId);
    }
}
