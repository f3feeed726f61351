// Stand-in for Minecraft's MappedRegistry: a registry that stores entries in registration order.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * There is no frozen check here; the game's registry refuses new entries once it is frozen.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        }
        Holder.Reference<T> reference = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byLocation.put(id, reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> reference = byLocation.get(id);
        return reference == null ? null : reference.m_203334_();
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.m_205785_().m_135782_();
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        // Ids come in registration order here because of the LinkedHashMap, whereas the game's key
        // set, backed by a HashMap, has no set order.
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Optional<ResourceKey<T>> m_7854_(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_);
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        if (!key.registry().equals(this.key.m_135782_())) {
            return Optional.empty();
        }
        return Optional.ofNullable(byLocation.get(key.m_135782_()));
    }

    @Override
    public Stream<Holder.Reference<T>> m_203611_() {
        return byLocation.values().stream();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
