/*
 * Holds the deferred registry of recipe serializers under the dynamictreescompat namespace, with a
 * single entry for Forestry sapling conversion. register must receive the mod event bus, or the
 * entry is never created.
 */
package net.Rentezo.dynamictreescompat.recipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CompatRecipeSerializers {
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "dynamictreescompat");

    /**
     * The recipe's serializer override calls get() on this, which only succeeds once the deferred
     * registration has run.
     */
    public static final RegistryObject<RecipeSerializer<ForestrySaplingConversionRecipe>> FORESTRY_SAPLING_CONVERSION = SERIALIZERS.register(
            "forestry_sapling_conversion",
            ForestrySaplingConversionRecipe.Serializer::new
    );

    private CompatRecipeSerializers() {
    }

    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }
}
