// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder (a value known by id before it exists).
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {

    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public T get() {
        // Unlike NeoForge, there is no registry lookup here: only a value passed to bind counts.
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    @SuppressWarnings("unchecked")
    T bind(Object registered) {
        value = (T) registered;
        return value;
    }
}
