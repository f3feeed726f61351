// Stand-in for Minecraft's Level: a world; here only a type recipes receive.
package net.minecraft.world.level;

public class Level {
}
