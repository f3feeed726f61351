// Stand-in for Dynamic Trees' SoilProperties: a soil type with its primitive soil, the soil flags it gives and its rooty block.
package com.ferreusveritas.dynamictrees.block.rooty;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import com.ferreusveritas.dynamictrees.api.registry.RegistryEntry;
import com.ferreusveritas.dynamictrees.api.registry.TypedRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class SoilProperties extends RegistryEntry<SoilProperties> {
    public static final SoilProperties NULL = new SoilProperties(NULL_NAME);
    public static final TypedRegistry<SoilProperties> REGISTRY = new TypedRegistry<>("soil_properties", NULL);

    /**
     * Soil names are kept here as plain strings, whereas Dynamic Trees turns acceptable soils into
     * integer soil flags.
     */
    private final Set<String> acceptableSoils = new LinkedHashSet<>();
    private Block primitiveSoil;
    private RootyBlock rootyBlock;

    public SoilProperties(ResourceLocation registryName) {
        super(registryName);
    }

    public Optional<Block> getPrimitiveSoilBlock() {
        return Optional.ofNullable(primitiveSoil);
    }

    public void setPrimitiveSoilBlock(Block primitiveSoil) {
        this.primitiveSoil = primitiveSoil;
    }

    public Optional<RootyBlock> getBlock() {
        return Optional.ofNullable(rootyBlock);
    }

    public void setBlock(RootyBlock rootyBlock) {
        this.rootyBlock = rootyBlock;
    }

    public Set<String> getAcceptableSoils() {
        return acceptableSoils;
    }
}
