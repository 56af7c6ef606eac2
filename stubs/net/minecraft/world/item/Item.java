// Stand-in for the game's Item, carrying its registry id.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;

    public Item(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() { return id; }

    public Holder.Reference<Item> builtInRegistryHolder() {
        // New each call; the game reuses one.
        return new Holder.Reference<>(new ResourceKey<>(id));
    }
}
