// Stand-in for Dynamic Trees' LeavesProperties: a leaves type with its primitive leaves block and DT's dynamic leaves block.
package com.ferreusveritas.dynamictrees.block.leaves;

import java.util.Optional;

import com.ferreusveritas.dynamictrees.api.registry.RegistryEntry;
import com.ferreusveritas.dynamictrees.api.registry.TypedRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Only the primitive and dynamic leaves blocks are held here; the Dynamic Trees class also carries
 * the leaves' cell kit, smothering and other growth settings.
 */
public class LeavesProperties extends RegistryEntry<LeavesProperties> {
    public static final LeavesProperties NULL = new LeavesProperties(NULL_NAME);
    public static final TypedRegistry<LeavesProperties> REGISTRY = new TypedRegistry<>("leaves_properties", NULL);

    private Block primitiveLeaves;
    private DynamicLeavesBlock dynamicLeaves;

    public LeavesProperties(ResourceLocation registryName) {
        super(registryName);
    }

    public Optional<DynamicLeavesBlock> getDynamicLeavesBlock() {
        return Optional.ofNullable(dynamicLeaves);
    }

    public void setDynamicLeavesBlock(DynamicLeavesBlock block) {
        this.dynamicLeaves = block;
    }

    public Optional<Block> getPrimitiveLeavesBlock() {
        return Optional.ofNullable(primitiveLeaves);
    }

    public void setPrimitiveLeaves(Block primitiveLeaves) {
        this.primitiveLeaves = primitiveLeaves;
    }
}
