// Stand-in for Minecraft's TransientCraftingContainer: a width x height crafting grid held in memory.
package net.minecraft.world.inventory;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements CraftingContainer {
    private final ItemStack[] items;

    public TransientCraftingContainer(int width, int height) {
        this.items = new ItemStack[width * height];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.f_41583_;
    }

    public void setItem(int slot, ItemStack stack) {
        // Null becomes the empty stack here and no menu is notified, unlike Minecraft's.
        items[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }
}
