/*
 * Declares the mod's settings as one ModConfigSpec, built once in a static initializer. Each
 * handle is a final static field assigned while the builder walks four sections (general, start,
 * safety, display), and SPEC is built only after every define, so all handles belong to it. The
 * entry point registers SPEC as a COMMON config, and other code reads current values through these
 * handles.
 */
package com.valrivex.heylisten;

import net.neoforged.neoforge.common.ModConfigSpec;

/** One settings file for things people actually want to flip. */
public final class Config {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue SKIPPABLE;
    public static final ModConfigSpec.BooleanValue AUTO_START_ON_FIRST_JOIN;
    public static final ModConfigSpec.ConfigValue<String> FIRST_JOIN_TUTORIAL;
    /**
     * Default 120000 ms is two minutes; the allowed range runs from 1 second to 10 minutes.
     */
    public static final ModConfigSpec.IntValue MAX_LOCK_MS;
    public static final ModConfigSpec.BooleanValue TUTORIAL_ALIAS;
    public static final ModConfigSpec.BooleanValue TYPEWRITER;
    /**
     * Default 45 means a 90-character line takes about 2 seconds; the range is 5 to 400.
     */
    public static final ModConfigSpec.IntValue TYPEWRITER_CPS;
    public static final ModConfigSpec.BooleanValue COMPACT_WHEN_WAITING;
    /**
     * Range 0 to 20000 ms; 0 leaves no pause before compacting.
     */
    public static final ModConfigSpec.IntValue COMPACT_AFTER_MS;
    /**
     * A free string: nothing here checks it against the four corner names.
     */
    public static final ModConfigSpec.ConfigValue<String> COMPACT_CORNER;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // The comment goes on the general section itself; every push is closed by pop so the next
        // section starts at the top level.
        b.comment("Hey, Listen! - Make Your Own Tutorials").push("general");
        ENABLED = b.comment("Master switch for the whole mod.")
                .define("enabled", true);
        SKIPPABLE = b.comment("Let players abandon a running tutorial.")
                .define("skippable", true);
        TUTORIAL_ALIAS = b.comment("Also register /tutorial as an alias for /heylisten.",
                        "Off by default because another mod in a large pack will eventually claim it.")
                .define("tutorialAlias", false);
        b.pop();

        b.push("start");
        AUTO_START_ON_FIRST_JOIN = b.comment("Run a tutorial the first time a player ever joins.")
                .define("autoStartOnFirstJoin", false);
        FIRST_JOIN_TUTORIAL = b.comment("Which tutorial that is, e.g. \"mypack:welcome\".")
                .define("firstJoinTutorial", "");
        b.pop();

        b.push("safety");
        MAX_LOCK_MS = b.comment("Hard ceiling in milliseconds on any input lock, whatever a step asks for.")
                .defineInRange("maxLockMs", 120_000, 1_000, 600_000);
        b.pop();

        b.push("display");
        COMPACT_WHEN_WAITING = b.comment(
                        "Shrink the guide into a corner once a step is only waiting for you to go and",
                        "do something. The full panel is for talking; a step that sends you off to mine",
                        "should not be sitting across half the screen while you mine.")
                .define("compactWhenWaiting", true);
        COMPACT_AFTER_MS = b.comment("How long after the line finishes before the guide steps aside.")
                .defineInRange("compactAfterMs", 1200, 0, 20_000);
        COMPACT_CORNER = b.comment(
                        "Which corner the waiting guide sits in.",
                        "One of: top_left, top_right, bottom_left, bottom_right.")
                .define("compactCorner", "top_left");
        TYPEWRITER = b.comment("Type text out one character at a time.")
                .define("typewriter", true);
        TYPEWRITER_CPS = b.comment("Typewriter speed, characters per second.")
                .defineInRange("typewriterCps", 45, 5, 400);
        b.pop();

        // Must come after every define, or a handle would be left outside the built spec.
        SPEC = b.build();
    }

    /**
     * Holder of static handles only, never instantiated.
     */
    private Config() {}
}
