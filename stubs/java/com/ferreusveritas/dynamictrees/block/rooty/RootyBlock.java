// Stand-in for Dynamic Trees' RootyBlock: the rooty soil block DT registers for a SoilProperties.
package com.ferreusveritas.dynamictrees.block.rooty;

import net.minecraft.world.level.block.Block;

public class RootyBlock extends Block {
    private final SoilProperties soilProperties;

    public RootyBlock(SoilProperties soilProperties) {
        this.soilProperties = soilProperties;
    }

    public SoilProperties getSoilProperties() {
        return soilProperties;
    }
}
