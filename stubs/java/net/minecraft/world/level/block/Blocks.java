// Stand-in for Minecraft's Blocks: the vanilla blocks the mod uses.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50016_ = new Block();

    private Blocks() {
    }
}
