// Stand-in for the game's CompoundTag, with the NBT behaviour the mod relies on: absent keys read as
// defaults, getCompound of an absent key hands back a detached empty tag, copy() is deep.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> getAllKeys() { return tags.keySet(); }

    public void put(String key, CompoundTag value) { tags.put(key, value); }
    public void putBoolean(String key, boolean value) { tags.put(key, value); }
    public void putString(String key, String value) { tags.put(key, value); }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public boolean getBoolean(String key) {
        return tags.get(key) instanceof Boolean b && b;
    }

    public String getString(String key) {
        return tags.get(key) instanceof String s ? s : "";
    }

    /** Copies every entry of {@code other} into this tag. */
    public void merge(CompoundTag other) {
        tags.putAll(other.copy().tags);
    }

    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        tags.forEach((k, v) -> out.tags.put(k, v instanceof CompoundTag c ? c.copy() : v));
        return out;
    }
}
