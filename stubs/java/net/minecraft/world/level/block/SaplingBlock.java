// Stand-in for Minecraft's SaplingBlock: a plain sapling block.
package net.minecraft.world.level.block;

public class SaplingBlock extends Block {
}
