// Stand-in for the game's EntityType, carrying its registry id.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class EntityType<T> {
    private final ResourceLocation id;

    public EntityType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() { return id; }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // A fresh holder each call; the game keeps one.
        return new Holder.Reference<>(new ResourceKey<>(id));
    }
}
