// Stand-in for Minecraft's GameRules: a world's rule set (the defaults; no rule is read here).
package net.minecraft.world.level;

public class GameRules {
    public GameRules() {
    }
}
