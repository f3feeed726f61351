/*
 * Turns a descriptor's seed strategy into a SeedPlan and copies the plan's seed settings into a
 * species JSON object. applyToSpeciesJson takes a plan such as the one resolve returns.
 */
package net.Rentezo.dynamictreescompat.registration;

import com.google.gson.JsonObject;

import net.Rentezo.dynamictreescompat.descriptor.CompatTreeDescriptor;

public final class SeedResolver {

    public SeedPlan resolve(CompatTreeDescriptor descriptor) {
        // Every branch sets existingSeedItemId to null. Only the generate and source-sapling modes
        // pass on generateSeedIfMissing. The sapling flag is set when either a primitive sapling
        // item id or a block id is present.
        return switch (descriptor.seedStrategy()) {
            case GENERATE_DYNAMIC_SEED -> new SeedPlan(
                    SeedPlan.Mode.GENERATE_DYNAMIC_SEED,
                    null,
                    descriptor.generateSeedIfMissing(),
                    false
            );
            case SOURCE_SAPLING_RECIPE -> new SeedPlan(
                    SeedPlan.Mode.SOURCE_SAPLING_RECIPE,
                    null,
                    descriptor.generateSeedIfMissing(),
                    descriptor.assets().primitiveSaplingItemId() != null || descriptor.assets().primitiveSaplingBlockId() != null
            );
            case REUSE_EXISTING_DYNAMIC_SEED -> new SeedPlan(
                    SeedPlan.Mode.REUSE_EXISTING_DYNAMIC_SEED,
                    null,
                    false,
                    false
            );
            case CUSTOM -> new SeedPlan(
                    SeedPlan.Mode.CUSTOM,
                    null,
                    false,
                    false
            );
        };
    }

    public void applyToSpeciesJson(JsonObject speciesJson, CompatTreeDescriptor descriptor, SeedPlan plan) {
        // The property is written only when the block id exists, so a plan flagged through an item
        // id alone adds nothing here.
        if (plan.createPrimitiveSaplingRecipe() && descriptor.assets().primitiveSaplingBlockId() != null) {
            speciesJson.addProperty("primitive_sapling", descriptor.assets().primitiveSaplingBlockId().toString());
        }

        if (plan.mode() == SeedPlan.Mode.REUSE_EXISTING_DYNAMIC_SEED && plan.existingSeedItemId() != null) {
            speciesJson.addProperty("seed", plan.existingSeedItemId().toString());
            speciesJson.addProperty("generate_seed", false);
        }

        // Sets generate_seed to false without adding any seed property.
        if (plan.mode() == SeedPlan.Mode.CUSTOM) {
            speciesJson.addProperty("generate_seed", false);
        }
    }
}
