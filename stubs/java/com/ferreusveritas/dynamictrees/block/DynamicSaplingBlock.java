// Stand-in for Dynamic Trees' DynamicSaplingBlock: the sapling block DT registers for a Species.
package com.ferreusveritas.dynamictrees.block;

import com.ferreusveritas.dynamictrees.tree.species.Species;

import net.minecraft.world.level.block.Block;

public class DynamicSaplingBlock extends Block {
    private final Species species;

    public DynamicSaplingBlock(Species species) {
        this.species = species;
    }

    public Species getSpecies() {
        return species;
    }
}
