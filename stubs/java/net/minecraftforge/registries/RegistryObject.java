// Stand-in for Forge's RegistryObject: a reference to an entry a DeferredRegister registers later.
package net.minecraftforge.registries;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> {
    private final ResourceLocation name;
    @Nullable
    private T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    ResourceLocation name() {
        return name;
    }

    void updateReference(T value) {
        this.value = value;
    }
}
