// Stand-in for the game's Registry. The game's full lists of items, blocks, entities and sounds are
// not here, so an entry is made, and kept, the first time a valid id is asked for.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Function<ResourceLocation, T> create;
    private final Function<T, ResourceLocation> keyOf;

    public Registry(Function<ResourceLocation, T> create, Function<T, ResourceLocation> keyOf) {
        this.create = create;
        this.keyOf = keyOf;
    }

    public ResourceLocation getKey(T value) {
        return keyOf.apply(value);
    }

    public T get(ResourceLocation id) {
        return id == null ? null : byId.computeIfAbsent(id, create);
    }
}
