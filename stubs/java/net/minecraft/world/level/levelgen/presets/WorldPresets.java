// Stand-in for Minecraft's WorldPresets: builds the normal world preset's dimensions.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPresets {
    private WorldPresets() {
    }

    public static WorldDimensions m_246552_(RegistryAccess registryAccess) {
        // Unlike Minecraft, ignores the registries and builds no dimensions.
        return new WorldDimensions();
    }
}
