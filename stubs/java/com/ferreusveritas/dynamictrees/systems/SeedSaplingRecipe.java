// Stand-in for Dynamic Trees' SeedSaplingRecipe: pairs a primitive sapling block and item with a species' seed.
package com.ferreusveritas.dynamictrees.systems;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public record SeedSaplingRecipe(Block saplingBlock, Item saplingItem) {
}
