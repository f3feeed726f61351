/*
 * Records a tree placement found in a biome's features, with its source ids, blocks, density and
 * size bounds.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public record ObservedTreeSource(
        ResourceLocation treeId,
        String sourceModId,
        ResourceLocation biomeId,
        ResourceLocation placedFeatureId,
        @Nullable ResourceLocation configuredFeatureId,
        @Nullable ResourceLocation featureType,
        String featureClass,
        ResourceLocation primitiveLogBlockId,
        ResourceLocation primitiveLeavesBlockId,
        @Nullable ResourceLocation branchBlockId,
        double density,
        boolean shrubLike,
        int maxLogs,
        int maxLeaves
) {
    /**
     * Non-shrubs always pass. A shrub passes if force is set, or if it has at least 8 logs and 40
     * leaves; 8 logs with 39 leaves fails.
     */
    public boolean isLargeEnough(boolean force) {
        return force || !this.shrubLike || this.maxLogs >= 8 && this.maxLeaves >= 40;
    }
}
