// Stand-in for Dynamic Trees' DynamicLeavesBlock: the dynamic leaves block DT registers for a LeavesProperties.
package com.ferreusveritas.dynamictrees.block.leaves;

import net.minecraft.world.level.block.LeavesBlock;

public class DynamicLeavesBlock extends LeavesBlock {
    private final LeavesProperties properties;

    public DynamicLeavesBlock(LeavesProperties properties) {
        this.properties = properties;
    }

    public LeavesProperties getProperties() {
        return properties;
    }
}
