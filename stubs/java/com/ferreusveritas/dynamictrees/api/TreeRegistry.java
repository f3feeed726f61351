// Stand-in for Dynamic Trees' TreeRegistry: the primitive saplings that DT replaces with a species' dynamic sapling.
package com.ferreusveritas.dynamictrees.api;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ferreusveritas.dynamictrees.tree.species.Species;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class TreeRegistry {
    public static final Map<Block, Species> SAPLING_REPLACERS = new LinkedHashMap<>();
    // DT's "replace_vanilla_sapling" config, off by default: placed saplings stay; growing ones become dynamic trees.
    public static boolean replaceSaplingWhenPlaced = false;

    private TreeRegistry() {
    }

    public static void registerSaplingReplacer(Block sapling, Species species) {
        SAPLING_REPLACERS.put(sapling, species);
    }

    public static boolean shouldReplaceSaplingWhenPlaced(BlockState state) {
        return replaceSaplingWhenPlaced && SAPLING_REPLACERS.containsKey(state.m_60734_());
    }

    public static boolean shouldReplaceSaplingWhenGrown(BlockState state) {
        return SAPLING_REPLACERS.containsKey(state.m_60734_());
    }
}
