// Stand-in for Dynamic Trees' TreeResourceManager: the resource manager that keeps DT's tree packs.
package com.ferreusveritas.dynamictrees.api.resource;

import net.minecraft.server.packs.resources.ResourceManager;

public interface TreeResourceManager extends ResourceManager {
    void addPack(TreeResourcePack pack);
}
