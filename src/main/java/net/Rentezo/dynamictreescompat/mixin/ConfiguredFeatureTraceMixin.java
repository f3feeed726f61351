/*
 * Brackets a ConfiguredFeature method that takes a level, generator, random source and origin and
 * returns a Boolean: at its head WorldGenTreeTrace.beginConfigured opens a scope for this
 * configured feature and origin, and at its return endScope closes that scope.
 */
package net.Rentezo.dynamictreescompat.mixin;

import net.Rentezo.dynamictreescompat.worldgen.WorldGenTreeTrace;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ConfiguredFeature.class, remap = false)
public abstract class ConfiguredFeatureTraceMixin {
    /**
     * With require = 0, a missing target method causes no load error, and remap = false keeps the
     * method name exactly as written.
     */
    @Inject(method = "m_224953_", at = @At("HEAD"), require = 0)
    private void dynamictreescompat$traceBefore(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, CallbackInfoReturnable<Boolean> callback) {
        WorldGenTreeTrace.beginConfigured((ConfiguredFeature<?, ?>) (Object) this, level, origin);
    }

    @Inject(method = "m_224953_", at = @At("RETURN"), require = 0)
    private void dynamictreescompat$traceAfter(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, CallbackInfoReturnable<Boolean> callback) {
        WorldGenTreeTrace.endScope();
    }
}
