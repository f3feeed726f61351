// Stand-in for Minecraft's ChunkGenerator: only a parameter type of the feature placement methods here (no terrain is generated).
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
