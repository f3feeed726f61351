// Stand-in for Forge's FMLEnvironment: the side and whether this is a production (player's) game.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = !Boolean.getBoolean("forge.development");

    private FMLEnvironment() {
    }
}
