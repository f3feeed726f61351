// Stand-in for Minecraft's BlockStateProvider: picks the block state a feature places at a position.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockStateProvider {
    public static BlockStateProvider simple(BlockState state) {
        return new SimpleStateProvider(state);
    }

    public abstract BlockState m_213972_(RandomSource random, BlockPos pos);
}
