// Stand-in for Dynamic Trees' TreeResourcePack: a pack of tree resources (families, species, ...) that DT reads.
package com.ferreusveritas.dynamictrees.api.resource;

import net.minecraft.server.packs.PackResources;

public interface TreeResourcePack extends PackResources {
}
