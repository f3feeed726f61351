// Stand-in for Minecraft's CustomRecipe: a code-defined crafting recipe (matches/assemble take a plain Container here).
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class CustomRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final CraftingBookCategory category;

    public CustomRecipe(ResourceLocation id, CraftingBookCategory category) {
        this.id = id;
        this.category = category;
    }

    @Override
    public abstract boolean m_5818_(Container container, Level level);

    @Override
    public abstract ItemStack m_5874_(Container container, RegistryAccess registryAccess);

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return ItemStack.f_41583_;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    public CraftingBookCategory m_245232_() {
        return category;
    }
}
