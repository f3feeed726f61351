/*
 * Passes each call to the WorldGenRegion method taking a position, block state, flags and
 * recursion count, together with the region, to WorldGenTreeTrace.recordBlockPlacement.
 */
package net.Rentezo.dynamictreescompat.mixin;

import net.Rentezo.dynamictreescompat.worldgen.WorldGenTreeTrace;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WorldGenRegion.class, remap = false)
public abstract class WorldGenRegionTraceMixin {
    @Inject(method = "m_6933_", at = @At("HEAD"), require = 0)
    private void dynamictreescompat$traceBlock(BlockPos position, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> callback) {
        // Runs before the method body, so the call is recorded even when the method then returns
        // false.
        WorldGenTreeTrace.recordBlockPlacement((WorldGenRegion) (Object) this, position, state);
    }
}
