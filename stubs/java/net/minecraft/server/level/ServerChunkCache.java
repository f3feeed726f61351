// Stand-in for Minecraft's ServerChunkCache: records the chunks asked for (no terrain is generated here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ServerChunkCache {
    private final List<ChunkPos> requestedChunks = new ArrayList<>();

    /**
     * Always returns a new empty chunk, even when load is false. Minecraft may return null in that
     * case.
     */
    public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        requestedChunks.add(pos);
        return new ChunkAccess(pos, status);
    }

    public List<ChunkPos> requestedChunks() {
        return Collections.unmodifiableList(requestedChunks);
    }
}
