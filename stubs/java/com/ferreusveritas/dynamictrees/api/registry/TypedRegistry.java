// Stand-in for Dynamic Trees' TypedRegistry: stores registered entries by name; get answers the null entry when absent.
package com.ferreusveritas.dynamictrees.api.registry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class TypedRegistry<V extends RegistryEntry<V>> {
    private final String name;
    private final V nullValue;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

    public TypedRegistry(String name, V nullValue) {
        this.name = name;
        this.nullValue = nullValue;
    }

    public boolean has(ResourceLocation registryName) {
        return entries.containsKey(registryName);
    }

    public V get(ResourceLocation registryName) {
        return entries.getOrDefault(registryName, nullValue);
    }

    public Set<ResourceLocation> getRegistryNames() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public Collection<V> getAll() {
        return Collections.unmodifiableCollection(entries.values());
    }

    public V register(V value) {
        if (entries.putIfAbsent(value.getRegistryName(), value) != null) {
            throw new IllegalStateException(name + " already has an entry named " + value.getRegistryName());
        }
        return value;
    }
}
