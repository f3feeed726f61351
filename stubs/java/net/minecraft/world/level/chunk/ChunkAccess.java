// Stand-in for Minecraft's ChunkAccess: a chunk handed out by the chunk source (it holds no terrain here).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {
    private final ChunkPos pos;
    private final ChunkStatus status;

    public ChunkAccess(ChunkPos pos, ChunkStatus status) {
        this.pos = pos;
        this.status = status;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public ChunkStatus getStatus() {
        return status;
    }
}
