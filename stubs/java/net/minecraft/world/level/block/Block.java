// Stand-in for Minecraft's Block: a block type with its default state, item and tags.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private BlockState defaultState;

    public Block() {
    }

    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    public BlockState m_49966_() {
        if (defaultState == null) {
            defaultState = new BlockState(this, stateProperties());
        }
        return defaultState;
    }

    protected List<Property<?>> stateProperties() {
        return List.of();
    }

    /**
     * A mutable set that callers fill. Minecraft binds block tags through registry holders when
     * tags load.
     */
    public Set<TagKey<Block>> tags() {
        return tags;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
