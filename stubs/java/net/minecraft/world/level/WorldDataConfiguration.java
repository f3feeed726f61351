// Stand-in for Minecraft's WorldDataConfiguration: the data pack and feature flag choice of a new world (only the default).
package net.minecraft.world.level;

public final class WorldDataConfiguration {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();

    private WorldDataConfiguration() {
    }

    @Override
    public String toString() {
        return "WorldDataConfiguration[DEFAULT]";
    }
}
