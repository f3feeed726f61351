/*
 * Does for Feature what the ConfiguredFeature mixin does for configured features: the head of a
 * Feature method taking a configuration, level, generator, random source and origin calls
 * WorldGenTreeTrace.beginFeature with this feature, level and origin, and its return calls
 * endScope to close that scope.
 */
package net.Rentezo.dynamictreescompat.mixin;

import net.Rentezo.dynamictreescompat.worldgen.WorldGenTreeTrace;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Feature.class, remap = false)
public abstract class FeatureTraceMixin {
    @Inject(method = "m_225028_", at = @At("HEAD"), require = 0)
    private void dynamictreescompat$traceBefore(FeatureConfiguration config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, CallbackInfoReturnable<Boolean> callback) {
        // The mixin class is not a Feature subtype at compile time, so this is cast through
        // Object; at run time it is the Feature instance whose method was entered.
        WorldGenTreeTrace.beginFeature((Feature<?>) (Object) this, level, origin);
    }

    @Inject(method = "m_225028_", at = @At("RETURN"), require = 0)
    private void dynamictreescompat$traceAfter(FeatureConfiguration config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, CallbackInfoReturnable<Boolean> callback) {
        WorldGenTreeTrace.endScope();
    }
}
