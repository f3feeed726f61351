// Stand-in for Minecraft's PackResources: a resource or data pack's files.
package net.minecraft.server.packs;

import java.io.InputStream;

public interface PackResources {
    String m_5542_();

    /**
     * This stub always gives null; a real pack returns the named root file when it holds one.
     */
    default InputStream getRootResource(String fileName) {
        return null;
    }
}
