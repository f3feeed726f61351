// Stand-in for Minecraft's BlockState: a block with its state properties; tag checks ask the block's tags.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.List;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final List<Property<?>> properties;

    /**
     * Holds the property types but no values. Minecraft's states map each property to a value.
     */
    public BlockState(Block block, List<Property<?>> properties) {
        this.block = block;
        this.properties = List.copyOf(properties);
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags().contains(tag);
    }

    public Collection<Property<?>> m_61147_() {
        return properties;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
