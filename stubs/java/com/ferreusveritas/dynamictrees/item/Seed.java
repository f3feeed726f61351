// Stand-in for Dynamic Trees' Seed: the seed item DT registers for a Species.
package com.ferreusveritas.dynamictrees.item;

import com.ferreusveritas.dynamictrees.tree.species.Species;

import net.minecraft.world.item.Item;

public class Seed extends Item {
    private final Species species;

    public Seed(Species species) {
        this.species = species;
    }

    public Species getSpecies() {
        return species;
    }
}
