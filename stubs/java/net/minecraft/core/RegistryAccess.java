// Stand-in for Minecraft's RegistryAccess: looks up registries by their registry key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);

    static RegistryAccess of(Registry<?>... registries) {
        Map<ResourceKey<?>, Registry<?>> byKey = new LinkedHashMap<>();
        for (Registry<?> registry : registries) {
            if (byKey.put(registry.key(), registry) != null) {
                throw new IllegalArgumentException("Duplicate registry: " + registry.key());
            }
        }
        return new ImmutableRegistryAccess(Map.copyOf(byKey));
    }

    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries;

        private ImmutableRegistryAccess(Map<ResourceKey<?>, Registry<?>> registries) {
            this.registries = registries;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key);
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + key);
            }
            return (Registry<E>) registry;
        }
    }
}
