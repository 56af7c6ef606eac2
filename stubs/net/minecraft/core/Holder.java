// Stand-in for the game's Holder: a registry entry with its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** A built-in entry, carrying the id it was registered under. */
    record Reference<T>(ResourceKey<T> key) implements Holder<T> {}
}
