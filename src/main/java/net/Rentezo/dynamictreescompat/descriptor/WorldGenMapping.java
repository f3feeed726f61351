/*
 * Holds the replacement settings for one biome and original placed feature. The compact
 * constructor rejects null for the biome, the canceller type and every list, and stores
 * unmodifiable lists.
 */
package net.Rentezo.dynamictreescompat.descriptor;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Biome mapping extracted from an original sapling/tree feature.
 */
public record WorldGenMapping(
        ResourceLocation biomeId,
        @Nullable ResourceLocation originalPlacedFeatureId,
        String featureCancellerType,
        List<String> cancellationNamespaces,
        List<Double> density,
        double chance,
        @Nullable Float forestness,
        List<ResourceLocation> probeOriginalBlockIds
) {
    public WorldGenMapping {
        biomeId = Objects.requireNonNull(biomeId);
        featureCancellerType = Objects.requireNonNull(featureCancellerType);
        cancellationNamespaces = List.copyOf(Objects.requireNonNull(cancellationNamespaces));
        density = List.copyOf(Objects.requireNonNull(density));
        // Drops each entry that isAir matches before storing; toList returns an unmodifiable list.
        probeOriginalBlockIds = Objects.requireNonNull(probeOriginalBlockIds).stream()
                .filter(blockId -> !isAir(blockId))
                .toList();
    }

    /**
     * Matches only when m_135827_ equals "minecraft" and m_135815_ equals "air".
     */
    private static boolean isAir(ResourceLocation blockId) {
        return blockId.m_135827_().equals("minecraft") && blockId.m_135815_().equals("air");
    }
}
