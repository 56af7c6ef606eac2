package com.valrivex.heylisten.runtime;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player state persisted in the player's saved data (NBT). It answers
 * three kinds of question:
 * <ul>
 *   <li>"has this player finished tutorial X?";</li>
 *   <li>"have they reached this key before?";</li>
 *   <li>"what value did they choose for this variable?".</li>
 * </ul>
 * Everything lives under one compound in {@code getPersistentData()}.
 */
public final class PlayerProgress {

    private static final String ROOT = "heylisten";
    private static final String DONE = "Completed";
    private static final String SEEN = "Seen";
    private static final String VARS = "Vars";

    private PlayerProgress() {}

    /**
     * Creates the root compound on first use, so later writes through the returned tag land in the
     * player's data.
     */
    private static CompoundTag root(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        if (!data.contains(ROOT)) data.put(ROOT, new CompoundTag());
        return data.getCompound(ROOT);
    }

    public static boolean isComplete(ServerPlayer p, String tutorialId) {
        // A tutorial id that was never marked reads as false.
        return root(p).getCompound(DONE).getBoolean(tutorialId);
    }

    public static void markComplete(ServerPlayer p, String tutorialId) {
        CompoundTag r = root(p);
        CompoundTag done = r.getCompound(DONE);
        done.putBoolean(tutorialId, true);
        // getCompound hands back a detached empty tag when the key is absent, so this put is what
        // stores a first entry.
        r.put(DONE, done);
        p.getPersistentData().put(ROOT, r);
    }

    /**
     * Record that the player has reached {@code key} and report whether this
     * is the first time.
     */
    public static boolean firstTime(ServerPlayer p, String key) {
        CompoundTag r = root(p);
        CompoundTag seen = r.getCompound(SEEN);
        // A key is only ever recorded as true, so every call after the first returns false.
        if (seen.getBoolean(key)) return false;
        seen.putBoolean(key, true);
        r.put(SEEN, seen);
        p.getPersistentData().put(ROOT, r);
        return true;
    }

    /** A stored player variable; empty if never set. */
    public static String var(ServerPlayer p, String key) {
        return root(p).getCompound(VARS).getString(key);
    }

    public static void setVar(ServerPlayer p, String key, String value) {
        // A null or empty key is ignored. A null value is stored as "", which reads the same as
        // never set.
        if (key == null || key.isEmpty()) return;
        CompoundTag r = root(p);
        CompoundTag vars = r.getCompound(VARS);
        vars.putString(key, value == null ? "" : value);
        r.put(VARS, vars);
        p.getPersistentData().put(ROOT, r);
    }

    /** Every variable the player has a value for. */
    public static Set<String> varKeys(ServerPlayer p) {
        // Copied so that callers can change the set without touching the stored keys.
        return new HashSet<>(root(p).getCompound(VARS).getAllKeys());
    }

    /**
     * Carry every bit of tutorial progress — what's complete, what's been
     * seen, and the player's choices — from one player to another.
     */
    public static void copy(ServerPlayer from, ServerPlayer to) {
        CompoundTag old = from.getPersistentData();
        if (old.contains(ROOT)) {
            // The receiving player gets their own copy, not a shared tag. If the source has no
            // state, the target's existing state is left as it is.
            to.getPersistentData().put(ROOT, old.getCompound(ROOT).copy());
        }
    }

    /** Wipe all tutorial state for the player. */
    public static void clear(ServerPlayer p) {
        // The next read recreates an empty root.
        p.getPersistentData().remove(ROOT);
    }
}
