// Stand-in for Forge's ForgeRegistries: Forge's registries, backed by the BuiltInRegistries stores.
package net.minecraftforge.registries;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;

public class ForgeRegistries {
    private static final ResourceLocation AIR = new ResourceLocation("minecraft", "air");

    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(BuiltInRegistries.f_256975_, AIR);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.f_257033_, AIR);
    public static final IForgeRegistry<Feature<?>> FEATURES = new ForgeRegistry<>(BuiltInRegistries.FEATURE, null);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = new ForgeRegistry<>(BuiltInRegistries.RECIPE_SERIALIZER, null);

    private static final Map<ResourceKey<?>, Registry<?>> STORES = Map.of(
            Keys.BLOCKS, BuiltInRegistries.f_256975_,
            Keys.ITEMS, BuiltInRegistries.f_257033_,
            Keys.FEATURES, BuiltInRegistries.FEATURE,
            Keys.RECIPE_SERIALIZERS, BuiltInRegistries.RECIPE_SERIALIZER);

    private ForgeRegistries() {
    }

    /**
     * Only the four keys in STORES resolve, and any other key, BIOME_MODIFIER_SERIALIZERS
     * included, gives null, while Forge's registry manager also holds that registry.
     */
    @Nullable
    public static MappedRegistry<?> registryFor(ResourceKey<? extends Registry<?>> key) {
        return (MappedRegistry<?>) STORES.get(key);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = Registries.BLOCK;
        public static final ResourceKey<Registry<Item>> ITEMS = Registries.ITEM;
        public static final ResourceKey<Registry<Feature<?>>> FEATURES = Registries.f_256833_;
        public static final ResourceKey<Registry<RecipeSerializer<?>>> RECIPE_SERIALIZERS = Registries.RECIPE_SERIALIZER;
        // Forge's type is ResourceKey<Registry<Codec<? extends BiomeModifier>>>; no Codec here and no store behind it.
        public static final ResourceKey<Registry<Object>> BIOME_MODIFIER_SERIALIZERS =
                ResourceKey.createRegistryKey(new ResourceLocation("forge", "biome_modifier_serializers"));

        private Keys() {
        }
    }
}
