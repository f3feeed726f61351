/*
 * Ways a compat tree gets its seed; builders default to GENERATE_DYNAMIC_SEED.
 */
package net.Rentezo.dynamictreescompat.descriptor;

public enum SeedStrategy {
    GENERATE_DYNAMIC_SEED,
    REUSE_EXISTING_DYNAMIC_SEED,
    SOURCE_SAPLING_RECIPE,
    CUSTOM
}
