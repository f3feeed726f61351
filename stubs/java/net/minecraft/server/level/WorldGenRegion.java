// Stand-in for Minecraft's WorldGenRegion: the generation-time view of a server level.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    @Override
    public RegistryAccess m_9598_() {
        return level.m_9598_();
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        // This asks the level directly, while Minecraft's region reads biomes from its own chunks.
        return level.m_204166_(pos);
    }
}
