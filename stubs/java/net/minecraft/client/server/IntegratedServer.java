// Stand-in for Minecraft's IntegratedServer: the single-player server the client runs in-process.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess, ServerLevel overworld, String worldName) {
        super(registryAccess, overworld, worldName);
    }
}
