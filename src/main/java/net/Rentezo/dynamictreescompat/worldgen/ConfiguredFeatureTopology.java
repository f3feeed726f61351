/*
 * Input given to a FeatureTopologyResolver: a configured feature's ids, its placer types, its
 * config as JSON and its shape fingerprint.
 */
package net.Rentezo.dynamictreescompat.worldgen;

import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public record ConfiguredFeatureTopology(
        ResourceLocation configuredFeatureId,
        ResourceLocation featureType,
        @Nullable ResourceLocation trunkPlacerType,
        @Nullable ResourceLocation foliagePlacerType,
        JsonObject config,
        TreeShapeFingerprint fingerprint
) {
}
