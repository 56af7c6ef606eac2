package com.valrivex.heylisten.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A tutorial, as read from json.
 *
 * A step is one beat of dialogue; its {@code canvas} lists the shapes drawn
 * while that beat is active, and each shape names the container its
 * coordinates are relative to (the screen, a slot, a widget or the HUD).
 *
 * {@code complete_when} lists the conditions that advance the step.
 *
 * {@code lock} masks input while the step runs. {@link #deadlocks} reports
 * steps whose mask and triggers would leave the player stuck.
 *
 * Parsing is lenient: anything that can't be read falls back to a default,
 * and detected issues become lines in {@code problems}.
 */
public final class TutorialSpec {

    private TutorialSpec() {
    }

    /** Which rect a coordinate is measured from. */
    public enum ParentType {
        /** The whole screen. */
        SCREEN,
        /** The slot at {@link Parent#index}. */
        SLOT,
        /** A widget selected by {@link Parent#match}. */
        WIDGET,
        /** The HUD. */
        HUD;

        public static ParentType of(String s) {
            if (s == null) {
                return SCREEN;
            }
            // Locale.ROOT keeps case folding independent of the default locale. Null and unknown
            // names mean SCREEN.
            return switch (s.toLowerCase(Locale.ROOT)) {
                case "slot" -> SLOT;
                case "widget" -> WIDGET;
                case "hud" -> HUD;
                default -> SCREEN;
            };
        }
    }

    public record Parent(ParentType type, int index, String match) {
        /**
         * Index -1 stands for no slot index.
         */
        public static final Parent SCREEN_PARENT = new Parent(ParentType.SCREEN, -1, "");

        public static Parent parse(JsonObject o) {
            if (o == null) {
                return SCREEN_PARENT;
            }
            ParentType t = ParentType.of(str(o, "type", "screen"));
            return new Parent(t, intOf(o, "index", -1), str(o, "match", ""));
        }
    }

    /** A drawing primitive; unknown names fall back to BOX. */
    public enum ElementType {
        DIM, CUTOUT, BOX, LINE, ARROW, CIRCLE, PEN, TEXT, IMAGE;

        public static ElementType of(String s) {
            if (s == null) {
                return BOX;
            }
            try {
                // valueOf needs the exact constant name after upper-casing. "cutout" gives CUTOUT,
                // while " cutout" with a leading space gives BOX.
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return BOX;
            }
        }
    }

    /**
     * {@code pad} and {@code feather} default from the type: a CUTOUT gets
     * 2 pad and 3 feather, everything else 0.
     */
    public record Element(
            ElementType type,
            Parent parent,
            double[] pts,
            int color,
            int size,
            int pad,
            int feather,
            int alpha,
            String label,
            String image
    ) {
        public static Element parse(JsonObject o) {
            ElementType type = ElementType.of(str(o, "type", "box"));
            Parent parent = Parent.parse(o.has("parent") && o.get("parent").isJsonObject()
                    ? o.getAsJsonObject("parent") : null);
            // Missing points give an empty array, not null.
            double[] pts = doubles(o, "points");
            // DIM defaults to black at alpha 200. Every other type gets the colour colorOf falls
            // back to, at alpha 255.
            int color = colorOf(str(o, "color", type == ElementType.DIM ? "#000000" : "#E0BE72"));
            return new Element(
                    type,
                    parent,
                    pts,
                    color,
                    intOf(o, "size", 2),
                    intOf(o, "pad", type == ElementType.CUTOUT ? 2 : 0),
                    intOf(o, "feather", type == ElementType.CUTOUT ? 3 : 0),
                    intOf(o, "alpha", type == ElementType.DIM ? 200 : 255),
                    str(o, "text", ""),
                    str(o, "image", "")
            );
        }
    }

    /**
     * A condition that completes a step.
     *
     * {@code value} is kept as a string; what it means depends on the type.
     */
    public enum TriggerType {
        NEXT, TIMEOUT,
        SCREEN_OPENED, SCREEN_CLOSED,
        KEY_PRESSED, SLOT_CLICKED, WIDGET_CLICKED,
        KILL, ITEM_OBTAINED, ITEM_USED, BLOCK_PLACED, BLOCK_BROKEN,
        POSITION, DIMENSION, ADVANCEMENT;

        public static TriggerType of(String s) {
            if (s == null) {
                return NEXT;
            }
            try {
                // An unknown type reads as NEXT. A misspelled trigger therefore becomes a Next
                // button, and deadlocks counts it as a manual escape.
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return NEXT;
            }
        }

        /** Screen, key and click triggers. */
        public boolean observed() {
            return this == SCREEN_OPENED || this == SCREEN_CLOSED
                    || this == KEY_PRESSED
                    || this == SLOT_CLICKED || this == WIDGET_CLICKED;
        }

        /** Triggers that happen in the world: neither observed nor NEXT or TIMEOUT. */
        public boolean verified() {
            return !observed() && this != NEXT && this != TIMEOUT;
        }
    }

    public record Trigger(
            TriggerType type,
            String value,
            int count,
            int ms,
            double x, double y, double z,
            double radius,
            String label
    ) {
        public static Trigger parse(JsonObject o) {
            // count is at least 1, so 0 or -5 read as 1. ms defaults to 0 and radius to 3.
            return new Trigger(
                    TriggerType.of(str(o, "type", "next")),
                    str(o, "value", ""),
                    Math.max(1, intOf(o, "count", 1)),
                    intOf(o, "ms", 0),
                    dbl(o, "x", 0), dbl(o, "y", 0), dbl(o, "z", 0),
                    dbl(o, "radius", 3),
                    str(o, "label", "")
            );
        }

        public static Trigger next() {
            return new Trigger(TriggerType.NEXT, "", 1, 0, 0, 0, 0, 0, "");
        }
    }

    /**
     * The portrait shown with a step. Given either as an object or as a
     * string "character" or "character/expression".
     */
    public record Actor(String character, String expression, String position) {
        public static final Actor NONE = new Actor("", "neutral", "left");

        public static Actor parse(JsonElement e) {
            if (e == null || e.isJsonNull()) {
                return NONE;
            }
            if (e.isJsonPrimitive()) {
                // a bare string is "character" or "character/expression"
                String s = e.getAsString();
                int slash = s.indexOf('/');
                // Only the first slash splits: "guide/happy/big" gives character "guide" and
                // expression "happy/big". The string form always sits on the left.
                return slash < 0
                        ? new Actor(s, "neutral", "left")
                        : new Actor(s.substring(0, slash), s.substring(slash + 1), "left");
            }
            // Any other kind of element, such as an array, throws here. TutorialRegistry.apply
            // catches that and skips the whole datapack file.
            JsonObject o = e.getAsJsonObject();
            return new Actor(
                    str(o, "character", ""),
                    str(o, "expression", "neutral"),
                    str(o, "position", "left")
            );
        }
    }

    /**
     * The input mask.
     *
     * {@code allow} present means input is masked and only the listed keys
     * get through; an empty list allows no key. Omitted means no mask.
     *
     * {@code movement} stops the player from walking.
     * {@code screen_pin} keeps the screen open.
     */
    public record Lock(
            boolean movement,
            boolean screenPin,
            List<String> allow,
            int maxMs
    ) {
        /**
         * A null allow list is what marks "no mask"; see masksInput.
         */
        public static final Lock NONE = new Lock(false, false, null, 0);

        public static Lock parse(JsonObject o) {
            if (o == null) {
                return NONE;
            }
            List<String> allow = null;
            if (o.has("allow") && o.get("allow").isJsonArray()) {
                allow = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("allow")) {
                    // Entries are stored as written, duplicates included. An entry that is not a
                    // primitive throws and fails the file.
                    allow.add(e.getAsString());
                }
            }
            return new Lock(bool(o, "movement", false), bool(o, "screen_pin", false), allow,
                    intOf(o, "max_ms", 120_000));
        }

        public boolean masksInput() {
            return allow != null;
        }

        public boolean any() {
            return movement || screenPin || masksInput();
        }
    }

    /** {@code set} is {@code key} or {@code key=value}; a bare key stores "true". */
    public record Choice(
            String id,
            String text,
            String setVar,
            String setValue,
            String next
    ) {
        public static Choice parse(JsonObject o) {
            String set = str(o, "set", "");
            String key = set;
            String val = "true";
            int eq = set.indexOf('=');
            // eq > 0 keeps a leading '=' in the key, so "=x" gives key "=x" and value "true".
            // "speed=3" gives "speed" and "3", and "a=b=c" gives "a" and "b=c".
            if (eq > 0) {
                key = set.substring(0, eq);
                val = set.substring(eq + 1);
            }
            return new Choice(str(o, "id", ""), str(o, "text", ""), key, val, str(o, "next", ""));
        }
    }

    public record Step(
            String id,
            Actor actor,
            String text,
            List<Element> canvas,
            Lock lock,
            List<Trigger> completeWhen,
            boolean requireAll,
            List<Choice> choices,
            String next,
            String onStart,
            String onComplete,
            boolean serverCommands,
            String raw
    ) {
        public boolean isDialogue() {
            return !choices.isEmpty();
        }

        /**
         * Whether the player can leave this step without a world event: it is
         * a dialogue, or it completes on a "next" or "timeout" condition.
         */
        public boolean hasManualEscape() {
            if (isDialogue()) {
                return true;
            }
            for (Trigger t : completeWhen) {
                if (t.type() == TriggerType.NEXT || t.type() == TriggerType.TIMEOUT) {
                    return true;
                }
            }
            return false;
        }

        /** True when the step waits for this trigger. */
        public boolean requires(TriggerType type) {
            for (Trigger t : completeWhen) {
                if (t.type() == type) {
                    return true;
                }
            }
            return false;
        }

        /** True when some cutout sits over a container of this kind. */
        public boolean hasCutoutOn(ParentType kind) {
            for (Element e : canvas) {
                if (e.type() == ElementType.CUTOUT && e.parent().type() == kind) {
                    return true;
                }
            }
            return false;
        }

        public static Step parse(String id, JsonObject o, List<String> problems) {
            List<Element> canvas = new ArrayList<>();
            // Non-object entries in canvas, complete_when and choices are dropped without a
            // problem line.
            if (o.has("canvas") && o.get("canvas").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("canvas")) {
                    if (e.isJsonObject()) {
                        canvas.add(Element.parse(e.getAsJsonObject()));
                    }
                }
            }

            List<Trigger> triggers = new ArrayList<>();
            JsonElement cw = o.get("complete_when");
            if (cw != null && cw.isJsonArray()) {
                for (JsonElement e : cw.getAsJsonArray()) {
                    if (e.isJsonObject()) {
                        triggers.add(Trigger.parse(e.getAsJsonObject()));
                    }
                }
            } else if (cw != null && cw.isJsonObject()) {
                triggers.add(Trigger.parse(cw.getAsJsonObject()));
            }

            List<Choice> choices = new ArrayList<>();
            if (o.has("choices") && o.get("choices").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("choices")) {
                    if (e.isJsonObject()) {
                        choices.add(Choice.parse(e.getAsJsonObject()));
                    }
                }
            }

            // Without this, a step with no trigger and no choice could never end. The added Next
            // is reported as a problem.
            if (triggers.isEmpty() && choices.isEmpty()) {
                triggers.add(Trigger.next());
                problems.add("step '" + id + "' had no complete_when, so a Next button was added");
            }

            return new Step(
                    id,
                    Actor.parse(o.get("actor")),
                    str(o, "text", ""),
                    canvas,
                    Lock.parse(o.has("lock") && o.get("lock").isJsonObject()
                            ? o.getAsJsonObject("lock") : null),
                    triggers,
                    "all".equalsIgnoreCase(str(o, "match", "any")),
                    choices,
                    str(o, "next", ""),
                    str(o, "on_start", ""),
                    str(o, "on_complete", ""),
                    bool(o, "server_commands", false),
                    o.toString()
            );
        }
    }

    public record Tutorial(
            String id,
            String title,
            String chapter,
            int version,
            String entry,
            Map<String, Step> steps,
            List<String> order,
            Trigger autoTrigger,
            boolean skippable,
            List<String> problems
    ) {
        public Step step(String id) {
            return steps.get(id);
        }

        public Step entryStep() {
            Step s = steps.get(entry);
            if (s != null) {
                return s;
            }
            // Falls back to the first step when entry names none. It returns null only when the
            // tutorial has no steps.
            return order.isEmpty() ? null : steps.get(order.get(0));
        }

        /** The step that follows {@code from}, or null when there is none. */
        public Step after(Step from) {
            if (from == null) {
                return null;
            }
            // An explicit next wins over file order. A next that names a missing step gives null
            // instead of the following step. With order [a, b, c] and no next, after(b) is c and
            // after(c) is null.
            if (!from.next().isEmpty()) {
                return steps.get(from.next());
            }
            int i = order.indexOf(from.id());
            return i >= 0 && i + 1 < order.size() ? steps.get(order.get(i + 1)) : null;
        }
    }

    // ---------------------------------------------------------------
    // parsing
    // ---------------------------------------------------------------

    public static Tutorial parse(String id, JsonObject root) {
        List<String> problems = new ArrayList<>();
        Map<String, Step> steps = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();

        JsonElement stepsEl = root.get("steps");
        if (stepsEl != null && stepsEl.isJsonArray()) {
            // n counts only object entries, so default ids skip non-objects: [obj, 5, obj] gives
            // step1 and step2.
            int n = 0;
            for (JsonElement e : stepsEl.getAsJsonArray()) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject so = e.getAsJsonObject();
                n++;
                String sid = str(so, "id", "step" + n);
                if (steps.containsKey(sid)) {
                    problems.add("duplicate step id '" + sid + "'");
                    // The duplicate is renamed rather than dropped: two steps with id "x" at
                    // entries 1 and 2 become "x" and "x_2". A next of "x" reaches the first one.
                    sid = sid + "_" + n;
                }
                // Step.parse appends its own problems to the same list.
                steps.put(sid, Step.parse(sid, so, problems));
                order.add(sid);
            }
        } else {
            problems.add("no 'steps' array");
        }

        Trigger auto = null;
        if (root.has("auto_trigger") && root.get("auto_trigger").isJsonObject()) {
            auto = Trigger.parse(root.getAsJsonObject("auto_trigger"));
        }

        // Entry defaults to the first step and is empty when there are no steps. An empty entry is
        // not reported.
        String entry = str(root, "entry", order.isEmpty() ? "" : order.get(0));
        if (!entry.isEmpty() && !steps.containsKey(entry)) {
            problems.add("entry '" + entry + "' is not a step in this file");
        }

        // report links to steps that do not exist, then deadlocks
        for (Step s : steps.values()) {
            if (!s.next().isEmpty() && !steps.containsKey(s.next())) {
                problems.add("step '" + s.id() + "' points at missing step '" + s.next() + "'");
            }
            for (Choice c : s.choices()) {
                if (!c.next().isEmpty() && !steps.containsKey(c.next())) {
                    problems.add("choice '" + c.text() + "' on step '" + s.id()
                            + "' points at missing step '" + c.next() + "'");
                }
            }
            problems.addAll(deadlocks(s));
        }

        // Title defaults to the id, version to 1 and skippable to true. auto stays null without an
        // auto_trigger object.
        return new Tutorial(id, str(root, "title", id), str(root, "chapter", ""),
                intOf(root, "version", 1), entry, steps, order, auto,
                bool(root, "skippable", true), problems);
    }

    public static Tutorial parse(String id, String json) {
        // Malformed json or a non-object root throws, and nothing here catches it.
        return parse(id, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Combinations of lock and triggers a step could never leave.
     * Dialogue steps are skipped since a choice always ends them.
     */
    private static List<String> deadlocks(Step s) {
        List<String> out = new ArrayList<>();
        if (s.isDialogue()) {
            return out;
        }
        Lock lock = s.lock();

        // Reported whatever other triggers the step has.
        if (lock.screenPin() && s.requires(TriggerType.SCREEN_CLOSED)) {
            out.add("step '" + s.id() + "' pins the screen open but waits for it to close, which can never happen");
        }
        if (lock.masksInput()) {
            List<String> allow = lock.allow();
            for (Trigger t : s.completeWhen()) {
                // Keys are compared as exact strings, case included. A key trigger with an empty
                // value is not checked.
                if (t.type() == TriggerType.KEY_PRESSED && !t.value().isEmpty() && !allow.contains(t.value())) {
                    out.add("step '" + s.id() + "' waits for '" + t.value() + "' but its input mask does not allow that key. Add it to \"allow\".");
                }
            }
            // a click under the mask needs a cutout over the slot or widget it targets
            if (s.requires(TriggerType.SLOT_CLICKED) && !s.hasCutoutOn(ParentType.SLOT)) {
                // Any slot cutout satisfies this check; its index is not compared with the
                // trigger's value.
                out.add("step '" + s.id() + "' waits for a slot click while masking input, but cuts no hole over a slot, so the click cannot get through");
            }
            if (s.requires(TriggerType.WIDGET_CLICKED) && !s.hasCutoutOn(ParentType.WIDGET)) {
                out.add("step '" + s.id() + "' waits for a widget click while masking input, but cuts no hole over a widget, so the click cannot get through");
            }

            // no key allowed, no manual escape and no click trigger:
            // only a world trigger can still end the step
            if (allow.isEmpty() && !s.hasManualEscape()
                    && !s.requires(TriggerType.SLOT_CLICKED) && !s.requires(TriggerType.WIDGET_CLICKED)) {
                // With every key blocked, only a world trigger (kill, item, block, position,
                // dimension, advancement) counts as a way out.
                boolean world = false;
                for (Trigger t : s.completeWhen()) {
                    if (t.type().verified()) {
                        world = true;
                    }
                }
                if (!world) {
                    out.add("step '" + s.id() + "' blocks every key and every click, and nothing it waits for can happen while that is true");
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------
    // json helpers
    // ---------------------------------------------------------------

    public static String str(JsonObject o, String k, String def) {
        // Objects, arrays and json null fall back to def. A number or boolean comes back as its
        // text.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
    }

    public static int intOf(JsonObject o, String k, int def) {
        try {
            // A value that is not a number, such as "abc" or true, gives def instead of throwing.
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double dbl(JsonObject o, String k, double def) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static boolean bool(JsonObject o, String k, boolean def) {
        try {
            // Gson reads a non-boolean primitive through its text, so "TRUE" is true while "yes"
            // or 1 give false rather than def.
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double[] doubles(JsonObject o, String k) {
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) {
            return new double[0];
        }
        JsonArray a = o.getAsJsonArray(k);
        // The array keeps its length. An unreadable entry becomes 0 so later values keep their
        // positions.
        double[] out = new double[a.size()];
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = a.get(i).getAsDouble();
            } catch (RuntimeException e) {
                out[i] = 0;
            }
        }
        return out;
    }

    public static int colorOf(String s) {
        if (s == null || s.isEmpty()) {
            return 0xE0BE72;
        }
        String t = s.trim();
        // Digits are read as hex with or without a prefix, so "255" gives 0x255, not 255.
        if (t.startsWith("#")) {
            t = t.substring(1);
        } else if (t.startsWith("0x") || t.startsWith("0X")) {
            t = t.substring(2);
        }
        try {
            // Parsed as a long so eight-digit values fit. The mask keeps the low 24 bits and drops
            // any alpha: "#80FF0000" gives 0xFF0000.
            return (int) (Long.parseLong(t, 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            try {
                return Integer.parseInt(s.trim()) & 0xFFFFFF;
            } catch (NumberFormatException e2) {
                return 0xE0BE72;
            }
        }
    }
}
