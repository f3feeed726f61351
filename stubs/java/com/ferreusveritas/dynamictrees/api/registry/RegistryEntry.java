// Stand-in for Dynamic Trees' RegistryEntry: a named entry of a TypedRegistry; null entries report isValid() false.
package com.ferreusveritas.dynamictrees.api.registry;

import net.minecraft.resources.ResourceLocation;

public abstract class RegistryEntry<T extends RegistryEntry<T>> {
    public static final ResourceLocation NULL_NAME = new ResourceLocation("dynamictrees", "null");

    private final ResourceLocation registryName;

    protected RegistryEntry(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public boolean isValid() {
        return !NULL_NAME.equals(registryName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + registryName + "}";
    }
}
