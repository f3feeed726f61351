// Stand-in for Dynamic Trees' RegistryHandler: remembers which mods set up a handler; DT's own blocks land in such a mod's namespace, else in DT's.
package com.ferreusveritas.dynamictrees.api.registry;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class RegistryHandler {
    private static final Set<String> HANDLERS = new LinkedHashSet<>();

    private RegistryHandler() {
    }

    public static void setup(String modId) {
        HANDLERS.add(modId);
    }

    public static ResourceLocation registryName(ResourceLocation wanted) {
        return HANDLERS.contains(wanted.m_135827_()) ? wanted : new ResourceLocation("dynamictrees", wanted.m_135815_());
    }
}
