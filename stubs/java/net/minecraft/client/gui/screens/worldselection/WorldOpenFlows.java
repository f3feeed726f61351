// Stand-in for Minecraft's WorldOpenFlows: a fresh level starts its server through the start's level creator and puts a player in it.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    @Nullable
    public static Function<String, IntegratedServer> levelCreator;

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_233157_(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
                          Function<RegistryAccess, WorldDimensions> dimensionsFactory) {
        Function<String, IntegratedServer> creator = levelCreator;
        // Minecraft makes the save and starts the server itself; this stub takes the server from
        // levelCreator and throws if none is set.
        if (creator == null) {
            throw new IllegalStateException("No level creator is set; cannot create level " + levelName);
        }
        IntegratedServer server = creator.apply(levelName);
        this.minecraft.setSingleplayerServer(server);
        this.minecraft.setPlayer(new LocalPlayer(server.m_129783_().m_220360_()));
        this.minecraft.m_91152_(null);
    }
}
