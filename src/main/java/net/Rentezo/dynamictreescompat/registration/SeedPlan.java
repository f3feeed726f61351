/*
 * Describes how a tree's seed is handled: a mode, an optional existing seed item id, and flags for
 * generating a seed and writing a primitive sapling.
 */
package net.Rentezo.dynamictreescompat.registration;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public record SeedPlan(Mode mode, @Nullable ResourceLocation existingSeedItemId, boolean generateDynamicSeed, boolean createPrimitiveSaplingRecipe) {
    public enum Mode {
        GENERATE_DYNAMIC_SEED,
        REUSE_EXISTING_DYNAMIC_SEED,
        SOURCE_SAPLING_RECIPE,
        CUSTOM
    }
}
