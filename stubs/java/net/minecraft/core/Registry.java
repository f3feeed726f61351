// Stand-in for Minecraft's Registry: read access to registered entries by id, key and value.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    T m_7745_(ResourceLocation id);

    ResourceLocation m_7981_(T value);

    Set<ResourceLocation> m_6566_();

    boolean m_7804_(ResourceLocation id);

    Optional<ResourceKey<T>> m_7854_(T value);

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    Stream<Holder.Reference<T>> m_203611_();
}
