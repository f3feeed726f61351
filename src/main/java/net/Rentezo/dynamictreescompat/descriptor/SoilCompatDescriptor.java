package net.Rentezo.dynamictreescompat.descriptor;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Links an external soil block to Dynamic Trees soil properties and a primitive/custom soil fallback.
 */
public record SoilCompatDescriptor(
        String sourceModId,
        ResourceLocation soilPropertiesId,
        ResourceLocation primitiveSoilBlockId,
        List<String> acceptableSoils,
        ResourceLocation blockRegistryName
) {
    /**
     * Copies the soils into an unmodifiable list. A null list or element throws
     * NullPointerException.
     */
    public SoilCompatDescriptor {
        acceptableSoils = List.copyOf(acceptableSoils);
    }
}
