// Stand-in for Minecraft's ResourceManager: lists the packs it reads from.
package net.minecraft.server.packs.resources;

import java.util.stream.Stream;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Stream<PackResources> m_7536_();
}
