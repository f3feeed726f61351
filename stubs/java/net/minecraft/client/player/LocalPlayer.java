// Stand-in for Minecraft's LocalPlayer: the client player, reduced to the block position it stands at.
package net.minecraft.client.player;

import net.minecraft.core.BlockPos;

public class LocalPlayer {
    private final BlockPos position;

    public LocalPlayer(BlockPos position) {
        this.position = position;
    }

    public BlockPos m_20183_() {
        return this.position;
    }
}
