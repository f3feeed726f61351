// Stand-in for Minecraft's ServerLevel: holds the block states that were set and a biome per chunk column.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;

    private final RegistryAccess registryAccess;
    private final Holder<Biome> defaultBiome;
    private final Map<Long, Holder<Biome>> chunkBiomes = new HashMap<>();
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(RegistryAccess registryAccess, Holder<Biome> defaultBiome) {
        this.registryAccess = registryAccess;
        this.defaultBiome = defaultBiome;
    }

    private static long key(int a, int b) {
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    public void setBiome(int chunkX, int chunkZ, Holder<Biome> biome) {
        chunkBiomes.put(key(chunkX, chunkZ), biome);
    }

    /**
     * Stores the state without neighbour updates, lighting or block entities. Minecraft's setBlock
     * can trigger these, depending on its flags.
     */
    public boolean setBlockState(BlockPos pos, BlockState state) {
        int y = pos.m_123342_();
        if (y < MIN_BUILD_HEIGHT || y >= MAX_BUILD_HEIGHT) {
            return false;
        }
        long column = key(pos.m_123341_(), pos.m_123343_());
        if (state.m_60734_() == Blocks.f_50016_) {
            TreeMap<Integer, BlockState> states = columns.get(column);
            if (states != null) {
                states.remove(y);
            }
        } else {
            columns.computeIfAbsent(column, k -> new TreeMap<>()).put(y, state);
        }
        return true;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    private Holder<Biome> biomeAt(int x, int z) {
        return chunkBiomes.getOrDefault(key(x >> 4, z >> 4), defaultBiome);
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        return biomeAt(pos.m_123341_(), pos.m_123343_());
    }

    public BlockState m_8055_(BlockPos pos) {
        TreeMap<Integer, BlockState> states = columns.get(key(pos.m_123341_(), pos.m_123343_()));
        BlockState state = states == null ? null : states.get(pos.m_123342_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /**
     * Ignores the heightmap type and always applies a no-leaves rule in which any stored block
     * that is not air or leaves counts. Each of Minecraft's heightmap types tests its own block
     * property, such as motion blocking or fluids.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> states = columns.get(key(x, z));
        if (states != null) {
            for (Map.Entry<Integer, BlockState> entry : states.descendingMap().entrySet()) {
                if (!(entry.getValue().m_60734_() instanceof LeavesBlock)) { // MOTION_BLOCKING_NO_LEAVES
                    return entry.getKey() + 1;
                }
            }
        }
        return m_141937_();
    }

    public int m_141937_() {
        return MIN_BUILD_HEIGHT;
    }

    public int m_151558_() {
        return MAX_BUILD_HEIGHT;
    }

    // Searches outwards from the origin in square rings of horizontalStep blocks, as Minecraft's biome source does;
    // biomes are per chunk column here, so the height only clamps the reported y.
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> predicate, BlockPos origin, int radius,
                                                  int horizontalStep, int verticalStep) {
        Set<Holder<Biome>> possible = new LinkedHashSet<>(chunkBiomes.values());
        possible.add(defaultBiome);
        if (possible.stream().noneMatch(predicate)) {
            return null;
        }
        int y = Math.max(MIN_BUILD_HEIGHT + 1, Math.min(MAX_BUILD_HEIGHT - 1, origin.m_123342_()));
        int rings = Math.floorDiv(radius, horizontalStep);
        for (int ring = 0; ring <= rings; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                boolean edgeX = Math.abs(dx) == ring;
                for (int dz = -ring; dz <= ring; dz += edgeX ? 1 : 2 * ring) {
                    int x = origin.m_123341_() + dx * horizontalStep;
                    int z = origin.m_123343_() + dz * horizontalStep;
                    Holder<Biome> biome = biomeAt(x, z);
                    if (predicate.test(biome)) {
                        return Pair.of(new BlockPos(x, y, z), biome);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Always the origin. Minecraft reads the shared spawn position from the level's saved data.
     */
    public BlockPos m_220360_() {
        return BlockPos.f_121853_;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }
}
