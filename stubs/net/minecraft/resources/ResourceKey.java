// Stand-in for the game's ResourceKey: the id of an entry in a registry, or of a dimension.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    @Override public String toString() { return location.toString(); }
}
