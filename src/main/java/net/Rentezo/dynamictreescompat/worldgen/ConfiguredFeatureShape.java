/*
 * Outcome of analysing a configured tree feature: its ids, placer types, shape profile, whether
 * the approximation may be used, and its topology resolution.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import javax.annotation.Nullable;

import net.Rentezo.dynamictreescompat.unsupported.TreeShapeProfile;
import net.minecraft.resources.ResourceLocation;

public record ConfiguredFeatureShape(
        ResourceLocation configuredFeatureId,
        ResourceLocation featureType,
        @Nullable ResourceLocation trunkPlacerType,
        @Nullable ResourceLocation foliagePlacerType,
        TreeShapeProfile profile,
        boolean safeApproximation,
        String reason,
        TopologyResolution topologyResolution
) {

    /**
     * Fallback when analysis fails: the tree id fills both id slots, placers are null, and
     * safeApproximation is false.
     */
    public static ConfiguredFeatureShape unknown(ResourceLocation treeId, String reason) {
        TopologyResolution resolution = TopologyResolution.unresolved(TreeShapeFingerprint.EMPTY, reason);
        return new ConfiguredFeatureShape(treeId, treeId, null, null, TreeShapeProfile.UNKNOWN, false, reason, resolution);
    }
}
