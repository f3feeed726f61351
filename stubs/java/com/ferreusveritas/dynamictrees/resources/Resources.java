// Stand-in for Dynamic Trees' Resources: holds MANAGER, the tree resource manager that keeps the added packs in order.
package com.ferreusveritas.dynamictrees.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.ferreusveritas.dynamictrees.api.resource.TreeResourceManager;
import com.ferreusveritas.dynamictrees.api.resource.TreeResourcePack;

import net.minecraft.server.packs.PackResources;

public final class Resources {
    public static final TreeResourceManager MANAGER = new Manager();

    private Resources() {
    }

    /**
     * This manager only stores and lists packs; the Dynamic Trees manager also runs its resource
     * loaders.
     */
    private static final class Manager implements TreeResourceManager {
        private final List<TreeResourcePack> packs = new ArrayList<>();

        @Override
        public synchronized void addPack(TreeResourcePack pack) {
            packs.add(pack);
        }

        @Override
        public synchronized Stream<PackResources> m_7536_() {
            return List.<PackResources>copyOf(packs).stream();
        }
    }
}
