/*
 * Wraps Dynamic Trees' RunFeatureCancellersBiomeModifier.modify with two hooks. Before the method
 * body runs, WorldGenCancellationTrace gets the biome, phase and builder. After it returns,
 * WorldGenExactFeatureCancellation strips claimed features from that same builder, and then the
 * trace is called again.
 */
package net.Rentezo.dynamictreescompat.mixin;

import com.ferreusveritas.dynamictrees.worldgen.biomemodifiers.RunFeatureCancellersBiomeModifier;

import net.Rentezo.dynamictreescompat.worldgen.WorldGenCancellationTrace;
import net.Rentezo.dynamictreescompat.worldgen.WorldGenExactFeatureCancellation;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.world.BiomeModifier;
import net.minecraftforge.common.world.ModifiableBiomeInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RunFeatureCancellersBiomeModifier.class, remap = false)
public abstract class RunFeatureCancellersTraceMixin {
    /**
     * require = 0 lets the mixin apply without error if modify cannot be targeted; in that case
     * neither hook runs.
     */
    @Inject(method = "modify", at = @At("HEAD"), require = 0)
    private void dynamictreescompat$traceBefore(Holder<Biome> biome, BiomeModifier.Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder, CallbackInfo callback) {
        WorldGenCancellationTrace.beforeDynamicTreesCanceller(biome, phase, builder);
    }

    @Inject(method = "modify", at = @At("RETURN"), require = 0)
    private void dynamictreescompat$traceAfter(Holder<Biome> biome, BiomeModifier.Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder, CallbackInfo callback) {
        // Claimed features are removed before the after-trace, so that trace sees the builder with
        // both the canceller's removals and these applied.
        WorldGenExactFeatureCancellation.removeClaimedFeatures(biome, phase, builder);
        WorldGenCancellationTrace.afterDynamicTreesCanceller(biome, phase, builder);
    }
}
