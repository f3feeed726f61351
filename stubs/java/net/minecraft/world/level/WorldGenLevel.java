// Stand-in for Minecraft's WorldGenLevel: the level view features are placed through.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;

public interface WorldGenLevel {
    RegistryAccess m_9598_();

    Holder<Biome> m_204166_(BlockPos pos);
}
