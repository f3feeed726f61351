// Stand-in for Dynamic Trees' FeatureCanceller: decides whether a configured feature is cancelled in a biome.
package com.ferreusveritas.dynamictrees.api.worldgen;

import com.ferreusveritas.dynamictrees.api.registry.RegistryEntry;
import com.ferreusveritas.dynamictrees.api.registry.TypedRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public abstract class FeatureCanceller extends RegistryEntry<FeatureCanceller> {
    public static final FeatureCanceller NULL_CANCELLER = new FeatureCanceller(NULL_NAME) {
        @Override
        public boolean shouldCancel(ConfiguredFeature<?, ?> configuredFeature, BiomePropertySelectors.NormalFeatureCancellation cancellation) {
            return false;
        }
    };
    public static final TypedRegistry<FeatureCanceller> REGISTRY = new TypedRegistry<>("feature_cancellers", NULL_CANCELLER);

    protected FeatureCanceller(ResourceLocation registryName) {
        super(registryName);
    }

    public abstract boolean shouldCancel(ConfiguredFeature<?, ?> configuredFeature, BiomePropertySelectors.NormalFeatureCancellation cancellation);
}
