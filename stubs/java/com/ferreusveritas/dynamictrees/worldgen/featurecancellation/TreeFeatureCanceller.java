// Stand-in for Dynamic Trees' TreeFeatureCanceller: cancels tree features (TreeConfiguration) whose feature type is in a cancelled namespace.
package com.ferreusveritas.dynamictrees.worldgen.featurecancellation;

import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors;
import com.ferreusveritas.dynamictrees.api.worldgen.FeatureCanceller;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

public class TreeFeatureCanceller extends FeatureCanceller {
    public TreeFeatureCanceller(ResourceLocation registryName) {
        super(registryName);
    }

    @Override
    public boolean shouldCancel(ConfiguredFeature<?, ?> configuredFeature, BiomePropertySelectors.NormalFeatureCancellation cancellation) {
        ResourceLocation featureName = ForgeRegistries.FEATURES.getKey(configuredFeature.f_65377_());
        return featureName != null && configuredFeature.f_65378_() instanceof TreeConfiguration
            && cancellation.shouldCancelNamespace(featureName.m_135827_());
    }
}
