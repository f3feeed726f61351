// Stand-in for Dynamic Trees' RunFeatureCancellersBiomeModifier: in the REMOVE phase removes the features DT's cancellers claim.
package com.ferreusveritas.dynamictrees.worldgen.biomemodifiers;

import java.util.List;

import com.ferreusveritas.dynamictrees.api.worldgen.BiomePropertySelectors.NormalFeatureCancellation;
import com.ferreusveritas.dynamictrees.api.worldgen.FeatureCanceller;
import com.ferreusveritas.dynamictrees.worldgen.BiomeDatabase;
import com.ferreusveritas.dynamictrees.worldgen.FeatureCancellationRegistry;

import net.Rentezo.dynamictreescompat.worldgen.WorldGenCancellationTrace;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenExactFeatureCancellation;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

public class RunFeatureCancellersBiomeModifier implements BiomeModifier {
    public RunFeatureCancellersBiomeModifier() {
    }

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // HEAD injection of RunFeatureCancellersTraceMixin.dynamictreescompat$traceBefore.
        WorldGenCancellationTrace.beforeDynamicTreesCanceller(biome, phase, builder);
        if (phase == Phase.REMOVE) {
            runCancellers(biome, builder);
        }
        // RETURN injection of RunFeatureCancellersTraceMixin.dynamictreescompat$traceAfter (the method's only return).
        WorldGenExactFeatureCancellation.removeClaimedFeatures(biome, phase, builder);
        WorldGenCancellationTrace.afterDynamicTreesCanceller(biome, phase, builder);
    }

    private static void runCancellers(Holder<Biome> biome, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        ResourceKey<Biome> biomeKey = biome.m_203543_().orElse(null);
        if (biomeKey == null) {
            return;
        }
        NormalFeatureCancellation cancellation = new NormalFeatureCancellation();
        boolean found = false;
        for (FeatureCancellationRegistry.Entry entry : FeatureCancellationRegistry.getCancellations()) {
            if (entry.biomes().containsKey(biomeKey)) {
                if (entry.operation() == BiomeDatabase.Operation.REPLACE) {
                    cancellation.reset();
                }
                cancellation.addFrom(entry.cancellations());
                found = true;
            }
        }
        if (!found || cancellation.getCancellers().isEmpty()) {
            return;
        }
        for (GenerationStep.Decoration step : cancellation.getDecorationSteps()) {
            List<Holder<PlacedFeature>> features = builder.getGenerationSettings().getFeatures(step);
            features.removeIf(placed -> placed.m_203334_().m_191781_().anyMatch(configured ->
                cancellation.getCancellers().stream().anyMatch((FeatureCanceller canceller) -> canceller.shouldCancel(configured, cancellation))));
        }
    }
}
