// Stand-in for Minecraft's RotatedPillarBlock: a log-like block (states carry an axis).
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public class RotatedPillarBlock extends Block {
    private static final Property<String> AXIS = new Property<>("axis");

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(AXIS);
    }
}
