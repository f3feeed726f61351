// Stand-in for Minecraft's BuiltInRegistries: the game-wide stores of blocks, items, features and recipe serializers.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class BuiltInRegistries {
    /**
     * These are plain registries here, so unknown ids give null, whereas the game's block and item
     * registries fall back to air.
     */
    public static final MappedRegistry<Block> f_256975_ = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<Item> f_257033_ = new MappedRegistry<>(Registries.ITEM);
    public static final MappedRegistry<Feature<?>> FEATURE = new MappedRegistry<>(Registries.f_256833_);
    public static final MappedRegistry<RecipeSerializer<?>> RECIPE_SERIALIZER = new MappedRegistry<>(Registries.RECIPE_SERIALIZER);

    static {
        f_256975_.register(new ResourceLocation("minecraft", "air"), Blocks.f_50016_);
        f_257033_.register(new ResourceLocation("minecraft", "air"), Items.f_41852_);
    }

    private BuiltInRegistries() {
    }
}
