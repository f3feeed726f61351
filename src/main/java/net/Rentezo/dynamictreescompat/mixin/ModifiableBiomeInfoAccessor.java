/*
 * Exposes the private modifiedBiomeInfo field of Forge's ModifiableBiomeInfo through a getter and
 * a setter. Callers cast a ModifiableBiomeInfo to this interface to read or replace a biome's
 * modified info directly.
 */
package net.Rentezo.dynamictreescompat.mixin;

import net.minecraftforge.common.world.ModifiableBiomeInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModifiableBiomeInfo.class)
public interface ModifiableBiomeInfoAccessor {
    @Accessor(value = "modifiedBiomeInfo", remap = false)
    ModifiableBiomeInfo.BiomeInfo dynamictreescompat$getModifiedBiomeInfo();

    @Accessor(value = "modifiedBiomeInfo", remap = false)
    void dynamictreescompat$setModifiedBiomeInfo(ModifiableBiomeInfo.BiomeInfo biomeInfo);
}
