// Stand-in for Forge's ForgeRegistry: a Forge view over the same store as the matching BuiltInRegistries registry.
package net.minecraftforge.registries;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> store;
    @Nullable
    private final ResourceLocation defaultKey;

    // As in Forge, a defaulted registry (blocks, items: minecraft:air) answers unknown ids and values with its default.
    public ForgeRegistry(Registry<V> store, @Nullable ResourceLocation defaultKey) {
        this.store = store;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation key = store.m_7981_(value);
        return key == null ? defaultKey : key;
    }

    @Override
    public V getValue(ResourceLocation key) {
        V value = store.m_7745_(key);
        return value == null && defaultKey != null ? store.m_7745_(defaultKey) : value;
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return store.m_7804_(key);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return store.m_6566_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) (ResourceKey<?>) store.key();
    }
}
