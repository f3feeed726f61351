// Stand-in for Minecraft's WorldDimensions: the dimension set of a new world (no dimension is generated here).
package net.minecraft.world.level.levelgen;

public final class WorldDimensions {
    public WorldDimensions() {
    }
}
