// Stand-in for Minecraft's Heightmap: holder of the heightmap types (only the one the mod asks for).
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
