// Stand-in for Minecraft's LeavesBlock: a leaves block (states carry distance, persistent, waterlogged).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public class LeavesBlock extends Block {
    /**
     * No value range is set here, while Minecraft's distance property allows only 1 to 7.
     */
    private static final Property<Integer> DISTANCE = new Property<>("distance");
    private static final Property<Boolean> PERSISTENT = new Property<>("persistent");
    private static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged");

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(DISTANCE, PERSISTENT, WATERLOGGED);
    }
}
