// Stand-in for Minecraft's WorldOptions: a new world's seed and generation switches.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    public static WorldOptions m_247394_() {
        return new WorldOptions(ThreadLocalRandom.current().nextLong(), true, false);
    }
}
