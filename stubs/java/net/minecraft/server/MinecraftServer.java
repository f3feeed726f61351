// Stand-in for Minecraft's MinecraftServer: holds the registries, the overworld and the world name.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ServerLevel overworld;
    private final WorldData worldData;

    public MinecraftServer(RegistryAccess registryAccess, ServerLevel overworld, String worldName) {
        this.registryAccess = registryAccess;
        this.overworld = overworld;
        this.worldData = () -> worldName;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    /**
     * Returns the level given to the constructor, while Minecraft's server takes its overworld
     * from the levels it creates at startup.
     */
    public ServerLevel m_129783_() {
        return overworld;
    }

    public WorldData m_129910_() {
        return worldData;
    }
}
