// Stand-in for Minecraft's WorldOpenFlows: creating a fresh level hands its name to the start's level creator.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    @Nullable
    public static Consumer<String> levelCreator;

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_233157_(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
                          Function<RegistryAccess, WorldDimensions> dimensionsFactory) {
        Consumer<String> creator = levelCreator;
        if (creator == null) {
            throw new IllegalStateException("No level creator is set; cannot create level " + levelName);
        }
        creator.accept(levelName);
    }
}
