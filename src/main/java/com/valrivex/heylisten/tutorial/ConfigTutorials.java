/*
 * Keeps a folder of hand-edited JSON tutorials under the game config directory and turns it into a
 * map of parsed tutorials keyed by id. ensureFolder lays the folder out with a markdown brief that
 * is rewritten on every call and an example that is written only when missing. scan walks the
 * folder, keeps non-underscore .json files in sorted path order, parses each one with Gson,
 * derives its id from a declared "id" field or from its relative path, and hands it to
 * TutorialSpec.parse. Each failure in a scan is appended to one static problem list, which scan
 * clears on entry and problems() exposes. create and fileFor put a name through the same character
 * filter that idFor applies to paths, so a starter file written by create is found again under the
 * id create returns.
 */
package com.valrivex.heylisten.tutorial;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivex.heylisten.HeyListen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Tutorials written directly into {@code config/heylisten/tutorials/}.
 *
 * <p>Here a tutorial is a JSON file you edit in a text editor and pick up with
 * {@code /heylisten reload}, which re-reads <em>only this folder</em>.
 *
 * <p>A broken file does not stop the other files from loading. The worst a typo can do is leave
 * that one tutorial out, and the scan records why.
 *
 * <p>The folder ships a brief describing the format and a working example. The brief is rewritten
 * every time the folder is prepared, so it always matches the mod that reads it.
 */
public final class ConfigTutorials {

    /** Regenerated every launch. Anything you type into this file will be overwritten. */
    public static final String BRIEF_FILE = "HOW-TO-WRITE-A-TUTORIAL.md";

    /**
     * Written only when absent, unlike the brief, so edits made to the example survive later calls
     * to ensureFolder.
     */
    private static final String EXAMPLE_FILE = "example-welcome.json";

    /**
     * Static state shared by scan and problems(). It is cleared at the start of every scan and
     * filled as that scan meets bad files, so it only ever describes the latest scan.
     */
    private static final List<String> PROBLEMS = new ArrayList<>();

    /**
     * Only static members exist here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ConfigTutorials() {
    }

    /** {@code config/heylisten/tutorials/}. */
    public static Path root() {
        // The path is resolved again from FMLPaths on every call rather than cached. Callers
        // therefore always get the folder inside the current config directory.
        return FMLPaths.CONFIGDIR.get().resolve("heylisten").resolve("tutorials");
    }

    /** Problems found by the most recent scan. */
    public static List<String> problems() {
        // Returns the live list itself rather than a copy, so a caller holding it will see it
        // emptied and refilled by the next scan.
        return PROBLEMS;
    }

    /**
     * Make sure the folder, the brief and the example are on disk, so a pack maker can find the
     * documentation without reading this class.
     */
    public static void ensureFolder() {
        // Any IOException from the three steps is logged and swallowed, so a caller cannot tell
        // whether preparation worked. A failure writing the brief also skips the example, because
        // both writes sit in the same try.
        try {
            Path dir = root();
            // createDirectories also creates the missing config/heylisten parent and does nothing
            // when the folder already exists.
            Files.createDirectories(dir);

            // writeString with no open options creates or truncates the file, which is what makes
            // the brief a fresh copy on every call.
            Files.writeString(dir.resolve(BRIEF_FILE), brief(),
                    StandardCharsets.UTF_8);

            Path example = dir.resolve(EXAMPLE_FILE);
            // This check only looks for the example's exact filename. A user who renames the
            // example gets a new copy at the next call. Neither file declares an id, so the scan
            // loads both: config:example-welcome and whatever id the renamed file's path gives.
            if (!Files.exists(example)) {
                Files.writeString(example, example(),
                        StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Only e.toString() is logged, which gives the exception class and message but no
            // stack trace.
            HeyListen.LOGGER.error("[Hey, Listen!] could not prepare the tutorial config folder: {}", e.toString());
        }
    }

    /**
     * Read every tutorial file. Always re-reads, so it can serve both the first load and the
     * {@code /heylisten reload} that picks up an edit, a rename or a deleted file.
     */
    public static Map<String, TutorialSpec.Tutorial> scan() {
        // Clearing first means a missing folder leaves an empty list. A walk failure leaves
        // exactly one entry.
        PROBLEMS.clear();
        // The LinkedHashMap keeps the sorted file order. If two files resolve to the same id, put
        // overwrites the earlier one: the later file in path order wins, keeps the first one's
        // slot in the order, and no problem is recorded.
        Map<String, TutorialSpec.Tutorial> out = new LinkedHashMap<>();
        Path dir = root();
        // A missing folder is not treated as a problem. It simply yields no tutorials.
        if (!Files.isDirectory(dir)) {
            return out;
        }

        // Collect first and sort, so the load order is identical on every machine regardless of
        // what order the filesystem happens to list files in.
        List<Path> files = new ArrayList<>();
        // Files.walk recurses into every subfolder and holds directory handles open, so the stream
        // must be closed; try-with-resources does that. The walk also yields the root folder
        // itself, which the isRegularFile filter drops.
        try (Stream<Path> walk = Files.walk(dir)) {
            // The extension test lowercases first, so "Intro.JSON" is picked up too. The
            // underscore test looks only at the file name, not at folders: a file under a folder
            // named _drafts still loads, while _draft.json anywhere is skipped.
            walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    // Underscore-prefixed files are drafts: kept on disk, ignored by the game.
                    .filter(p -> !p.getFileName().toString().startsWith("_"))
                    .sorted(Comparator.comparing(Path::toString))
                    .forEach(files::add);
        } catch (IOException | UncheckedIOException e) {
            // The stream can throw UncheckedIOException mid-iteration, for example when a
            // subfolder cannot be listed. Either kind of failure abandons the whole scan and
            // returns an empty map, since no file has been parsed yet.
            PROBLEMS.add("could not read " + dir + ": " + e);
            // Returning here discards any paths already collected, so a partly readable folder
            // loads nothing.
            return out;
        }

        // Each file gets its own try, so a broken file costs only its own entry and one line in
        // PROBLEMS.
        for (Path f : files) {
            // The relative path is normalised to forward slashes, so both problem messages and the
            // path-derived ids match across operating systems. For example, chapter\lesson.json on
            // Windows becomes chapter/lesson.json, and then config:chapter/lesson.
            String shown = dir.relativize(f).toString().replace('\\', '/');
            try {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // Malformed JSON makes the Gson parser throw a runtime exception, which lands in
                // the RuntimeException branch below with the file's path in front of its message.
                JsonElement el = JsonParser.parseString(text);
                // A top-level array or primitive is valid JSON but not a tutorial, so it is
                // reported and skipped rather than passed to TutorialSpec.parse.
                if (!el.isJsonObject()) {
                    PROBLEMS.add(shown + ": the file is not a json object");
                    continue;
                }
                JsonObject root = el.getAsJsonObject();
                // The id is worked out before parsing, because TutorialSpec.parse receives it and
                // the map is keyed by it.
                String id = idFor(root, shown);
                out.put(id, TutorialSpec.parse(id, root));
            } catch (IOException e) {
                // Read failures such as a missing permission or bytes that are not valid UTF-8 are
                // reported with the exception text.
                PROBLEMS.add(shown + ": could not be read: " + e);
            } catch (RuntimeException e) {
                // This branch catches exceptions from the JSON parser, from idFor and from
                // TutorialSpec.parse. Only the message is kept, so parse errors appear to the user
                // as "path: message".
                PROBLEMS.add(shown + ": " + e.getMessage());
            }
        }
        // The map holds only the files that parsed. Callers learn about the rest only through
        // problems().
        return out;
    }

    /**
     * Write a skeleton tutorial and return its id, or {@code null} if the name is taken.
     */
    public static String create(String name, boolean quest) throws IOException {
        // Lowercasing happens before the filter. Every character outside a-z, 0-9, slash, dot,
        // underscore and hyphen becomes an underscore, so "My Quest!" becomes "my_quest_". A slash
        // survives, which lets a name point into a subfolder.
        String safe = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        // After the replacement only an empty name can be blank, because spaces have already
        // become underscores. "" becomes "untitled", while "   " becomes "___".
        if (safe.isBlank()) {
            safe = "untitled";
        }
        Path dir = root();
        // Only the root folder is created here, not any subfolder named inside the sanitised name.
        Files.createDirectories(dir);
        Path file = dir.resolve(safe + ".json");
        // An existing file is never overwritten, and the null return is how the caller learns that
        // the name is taken.
        if (Files.exists(file)) {
            return null;
        }
        // The sanitised name, not the raw one, goes into the template. It cannot contain '%', so
        // formatted never meets a stray format specifier.
        Files.writeString(file, quest ? questStarter(safe) : starter(safe),
                StandardCharsets.UTF_8);
        // This matches what idFor derives for the new file, which has no "id" field. For
        // "welcome", idFor lowercases welcome.json, strips the extension, finds nothing to
        // replace, and returns config:welcome.
        return "config:" + safe;
    }

    /** Where a tutorial name points on disk. */
    public static Path fileFor(String name) {
        // Uses the same filter as create but without the "untitled" fallback, so an empty name
        // resolves to a file called ".json" in the root folder.
        return root().resolve(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_") + ".json");
    }

    /**
     * A quest, not a lesson: the guide offers you something, you do it, and the game proves you
     * did.
     */
    private static String questStarter(String name) {
        // Builds the title by upper-casing the first character and turning the remaining
        // underscores into spaces, so "my_quest" gives "My quest". charAt(0) needs a non-empty
        // name, which create guarantees.
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' ');
        // The four placeholders are filled in order: the title, the name in the start-command
        // hint, and the name twice as the per-player variable key, giving
        // heylisten.<name>=accepted and heylisten.<name>=done.
        return """
                {
                  "title": "%s",
                  "chapter": "Quests",
                  "entry": "offer",

                  "_comment": [
                    "A quest: the guide asks, the player goes and does it, the server proves it happened.",
                    "Edit, then /heylisten reload and /heylisten start config:%s in game.",
                    "An advancement gate is the strongest kind of step: it cannot be faked or half-met.",
                    "Remember an advancement is earned once per player forever, so test with",
                    "/advancement revoke @s only <id> first."
                  ],

                  "steps": [
                    {
                      "id": "offer",
                      "actor": { "character": "herald", "expression": "neutral" },
                      "text": "I have something that needs doing, and you look like you can carry it.",
                      "canvas": [ { "type": "dim", "alpha": 170 } ],
                      "choices": [
                        { "id": "yes", "text": "Go on then.", "set": "heylisten.%s=accepted", "next": "gather" },
                        { "id": "no", "text": "Not right now." }
                      ]
                    },
                    {
                      "id": "gather",
                      "actor": { "character": "herald", "expression": "neutral" },
                      "text": "Bring me five blocks of stone. The counter in the corner will keep score.",
                      "canvas": [
                        { "type": "dim", "alpha": 130 },
                        { "type": "cutout", "parent": { "type": "hud", "match": "hotbar" }, "pad": 3 }
                      ],
                      "complete_when": [
                        { "type": "item_obtained", "value": "cobblestone", "count": 5, "label": "Gather 5 cobblestone" }
                      ],
                      "next": "prove"
                    },
                    {
                      "id": "prove",
                      "actor": { "character": "herald", "expression": "thinking" },
                      "text": "Good. Now something the world itself has to vouch for: make yourself a stone pickaxe.",
                      "complete_when": [
                        { "type": "advancement", "value": "minecraft:story/upgrade_tools",
                          "label": "Earn Getting an Upgrade: craft a stone pickaxe" }
                      ],
                      "next": "reward"
                    },
                    {
                      "id": "reward",
                      "actor": { "character": "herald", "expression": "happy" },
                      "text": "That will do nicely. Take this for your trouble.",
                      "on_start": "give @s minecraft:bread 3",
                      "server_commands": true,
                      "choices": [
                        { "id": "done", "text": "Thanks.", "set": "heylisten.%s=done" }
                      ]
                    }
                  ]
                }
                """.formatted(title, name, name, name);
    }

    /**
     * The lesson-shaped starter: three steps that move on by Next or by a pickup. It has no
     * choices, and the last step has no next.
     */
    private static String starter(String name) {
        // Same title rule as questStarter, and it has the same need for a non-empty name.
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' ');
        // Only two placeholders here: the title and the name in the start-command hint.
        return """
                {
                  "title": "%s",
                  "chapter": "Getting started",
                  "entry": "hello",

                  "_comment": [
                    "Edit this file, then run /heylisten reload and /heylisten start config:%s in game.",
                    "HOW-TO-WRITE-A-TUTORIAL.md in this folder is the complete format, every key and every",
                    "legal value, so you never have to leave the game to look up syntax."
                  ],

                  "steps": [
                    {
                      "id": "hello",
                      "actor": { "character": "herald", "expression": "happy" },
                      "text": "Change this line, and you have changed your tutorial.",
                      "canvas": [ { "type": "dim", "alpha": 170 } ],
                      "complete_when": [ { "type": "next" } ],
                      "next": "point"
                    },
                    {
                      "id": "point",
                      "actor": { "character": "herald", "expression": "neutral" },
                      "text": "This step points at your hotbar. Swap the parent for a slot or a widget to point somewhere else.",
                      "canvas": [
                        { "type": "dim", "alpha": 190 },
                        { "type": "cutout", "parent": { "type": "hud", "match": "hotbar" }, "pad": 3 }
                      ],
                      "complete_when": [ { "type": "next" } ],
                      "next": "task"
                    },
                    {
                      "id": "task",
                      "actor": { "character": "herald", "expression": "neutral" },
                      "text": "And this one waits for the player to actually do something before it will move on.",
                      "complete_when": [
                        { "type": "item_obtained", "value": "dirt", "count": 1, "label": "Pick up a block of dirt" }
                      ]
                    }
                  ]
                }
                """.formatted(title, name);
    }

    /**
     * A tutorial's identity: the {@code id} field if present, otherwise derived from its path.
     */
    private static String idFor(JsonObject root, String relativePath) {
        // The declared id is read with an empty-string default, so an absent field and an empty
        // one both fall through to the path-derived id.
        String declared = TutorialSpec.str(root, "id", "");
        if (!declared.isBlank()) {
            // A declared id with a colon is kept as written, so it can name another namespace and
            // take that tutorial's key. One without a colon gets the config: prefix: "welcome"
            // becomes config:welcome, and "pack:welcome" is unchanged. Unlike the path, a declared
            // id is neither lowercased nor filtered.
            return declared.contains(":") ? declared : "config:" + declared;
        }
        // Lowercasing before the suffix check makes the extension test case-insensitive, in line
        // with the scan filter. "Chapter/Lesson.JSON" becomes "chapter/lesson.json" and then
        // "chapter/lesson".
        String name = relativePath.toLowerCase(Locale.ROOT);
        if (name.endsWith(".json")) {
            // Five characters is the length of ".json".
            name = name.substring(0, name.length() - 5);
        }
        // Nested folders become nested ids: chapter/lesson.json -> config:chapter/lesson
        name = name.replaceAll("[^a-z0-9/._-]", "_");
        // Together with the filter above, any character a filename allows but an id does not
        // becomes an underscore, so "My Tour.json" becomes config:my_tour.
        return "config:" + name;
    }

    // === The example file the folder ships with ===============================

    private static String example() {
        // The example declares no id, so the scan loads it as config:example-welcome. It ends on a
        // choice with no next, which the brief says ends the tutorial.
        return """
                {
                  "title": "Welcome to the pack",
                  "chapter": "Getting started",
                  "entry": "hello",

                  "steps": [
                    {
                      "id": "hello",
                      "actor": { "character": "herald", "expression": "happy" },
                      "text": "Hey, listen! Rename this file, change this text, and you have made your first tutorial.",
                      "canvas": [ { "type": "dim", "alpha": 170 } ],
                      "complete_when": [ { "type": "next" } ],
                      "next": "hotbar"
                    },
                    {
                      "id": "hotbar",
                      "actor": { "character": "herald", "expression": "neutral" },
                      "text": "This is your hotbar. The hole in the darkening is glued to it, not painted at a pixel, so it stays correct at any GUI scale.",
                      "canvas": [
                        { "type": "dim", "alpha": 190 },
                        { "type": "cutout", "parent": { "type": "hud", "match": "hotbar" }, "pad": 3 }
                      ],
                      "complete_when": [ { "type": "next" } ],
                      "next": "goodbye"
                    },
                    {
                      "id": "goodbye",
                      "actor": { "character": "herald", "expression": "happy" },
                      "text": "That is the whole shape of it: say something, point at something, wait for the player to do it.",
                      "choices": [
                        { "id": "done", "text": "Got it." }
                      ]
                    }
                  ]
                }
                """;
    }

    // === The brief ============================================================
    //
    // The complete file format for pack makers: every key and every legal value.

    private static String brief() {
        return """
                # How to write a Hey, Listen! tutorial

                *This file is generated by the mod on every launch. Anything you type here is overwritten,
                so keep your own notes in another file.*

                **Start with `/heylisten new <name>` in game.** That writes a working three-step tutorial
                into this folder and loads it, so you begin by editing something that already runs. Then the
                loop is: edit the file, `/heylisten reload`, `/heylisten start config:<name>`.

                `/heylisten reload` re-reads only this folder, so it is instant even in a large pack.
                `/heylisten folder` opens this folder in your file browser. `/heylisten list` shows what
                loaded and `/heylisten validate` reports anything wrong. A file named `welcome.json` gets the
                id `config:welcome`, and `/heylisten start welcome` is enough.

                A file whose name starts with `_` is ignored, which is where to park drafts.

                ## Nothing here can break your game

                A key this file does not list is ignored rather than refused, so a typo or a leftover field
                costs you nothing, and `/heylisten validate` names exactly what it skipped and why. Work by
                copying a step that already does nearly what you want and changing it.

                **Everything below is the complete format. There are no other keys.**

                ## The shape of a file

                ```json
                {
                  "title": "Welcome to the pack",
                  "chapter": "Getting started",
                  "version": 1,
                  "entry": "hello",
                  "skippable": true,
                  "steps": [ ... ]
                }
                ```

                | key | meaning |
                |---|---|
                | `title` | shown in `/heylisten list` and in the Archive |
                | `chapter` | free-text grouping, optional |
                | `version` | bump when you change a tutorial people have already finished |
                | `entry` | id of the first step; defaults to the first in the list |
                | `skippable` | may the player abandon it, default true |
                | `id` | optional, overrides the filename-derived id. Use it to replace a pack tutorial |
                | `steps` | the list below, in order |

                ## A step

                ```json
                {
                  "id": "open_inventory",
                  "actor": { "character": "herald", "expression": "thinking", "position": "left" },
                  "text": "Now open your inventory.",
                  "canvas": [ ... ],
                  "lock": { "allow": ["key.inventory"], "max_ms": 60000 },
                  "complete_when": [ { "type": "screen_opened", "value": "InventoryScreen" } ],
                  "match": "any",
                  "next": "click_slot"
                }
                ```

                | key | meaning |
                |---|---|
                | `id` | referenced by `next` and by choices. Required in practice |
                | `actor` | who is talking. Either `"herald/happy"` or the object form above. Omit for no portrait |
                | `text` | what they say. Typed out a character at a time |
                | `canvas` | what is drawn over the screen, painted in list order |
                | `lock` | how hard the player is held here |
                | `complete_when` | the conditions that let them leave |
                | `match` | `"any"` (default) or `"all"` across those conditions |
                | `next` | the step to go to. Defaults to the next one in the list |
                | `choices` | reply buttons. A step with choices is a dialogue step and needs no `complete_when` |
                | `on_start`, `on_complete` | a command to run, without the leading slash |
                | `server_commands` | run those commands as the server rather than as the player, default false |

                `actor.position` is `left` or `right`. `actor.expression` is a filename in that character's
                folder, so it is whatever art exists: `neutral`, `happy`, `thinking`, anything you drew.

                ## The canvas

                Every element hangs off a **parent** and is positioned in fractions of that parent's box,
                never in pixels. `0,0` is the parent's top-left corner and `1,1` its bottom-right. This is
                the one rule that matters: a pixel position is wrong the moment anyone changes GUI scale,
                while "the middle of slot 36" is still right after a resolution change and a pack update.

                ```json
                { "type": "cutout", "parent": { "type": "slot", "index": 36 }, "pad": 2 }
                { "type": "arrow", "parent": { "type": "hud", "match": "hotbar" },
                  "points": [0.5, -1.5, 0.5, -0.2], "color": "#E0BE72", "size": 2 }
                ```

                **Parent types**

                | `type` | what it is | how to aim it |
                |---|---|---|
                | `screen` | a letterboxed 1920x1080 virtual canvas, the default | nothing else needed |
                | `slot` | one slot of the open container screen | `"index": 36` |
                | `widget` | a button or field on the open screen | `"index": 0`, or `"match": "Done"` |
                | `hud` | a named region of the in-game HUD | `"match": "hotbar"` |

                HUD regions: `hotbar`, `hotbar_slot_1` \u2026 `hotbar_slot_9`, `offhand`, `health`, `hunger`,
                `armor`, `xp`, `crosshair`, `chat`.

                Slot indices in the player inventory screen: `0` is the crafting result, `1`-`4` the 2x2
                crafting grid, `5`-`8` armour, `9`-`35` the main inventory, `36`-`44` the hotbar,
                `45` the offhand. Other screens differ, and `/heylisten debug` while a screen is open prints
                every slot and widget that screen actually offers.

                **Warning about modded screens.** Create, MineColonies and FTB Quests draw their own UI
                instead of using vanilla widgets, so `widget` and `slot` parents find nothing there. Run
                `/heylisten debug` on the screen first. If it reports no widgets, use a `screen` parent and
                place the mark by fractions.

                **Element types**

                | `type` | draws |
                |---|---|
                | `dim` | darkens the whole screen. Put it first; everything after it draws on top |
                | `cutout` | a hole through the dim over its parent. With no `points`, the whole parent |
                | `box` | an outlined rectangle |
                | `line` | a line through the points |
                | `arrow` | a line with a head on the last point |
                | `circle` | an outlined ellipse in the points' bounding box |
                | `pen` | a freehand stroke through every point |
                | `text` | the string in `text`, at the first point |
                | `image` | the file named in `image`, in the points' box |

                | key | meaning |
                |---|---|
                | `points` | flat list `[x0,y0, x1,y1, ...]` in parent fractions. Values outside 0-1 are fine and put the mark outside the parent, which is how an arrow points at something from nearby |
                | `color` | `"#RRGGBB"`. Default is the mod's gold, `#E0BE72` |
                | `size` | line thickness in pixels, default 2 |
                | `pad` | grow the resolved box outward by this many pixels, default 2 on a cutout |
                | `feather` | soften a cutout's edge, in pixels. Default 3, `0` for a hard edge |
                | `alpha` | 0-255. On a `dim` this is how dark it gets, default 200 |
                | `text` | the string, for a `text` element |
                | `image` | filename for an `image` element |

                ## Holding the player there

                ```json
                "lock": { "movement": false, "screen_pin": false, "allow": ["key.inventory"], "max_ms": 60000 }
                ```

                | key | meaning |
                |---|---|
                | `movement` | freeze walking and looking |
                | `screen_pin` | stop Escape from closing the open screen |
                | `allow` | the only keys that still work. **Omit it entirely for no input mask.** An empty list blocks every key |
                | `max_ms` | release the lock anyway after this long. The safety valve |

                Two things to get right, because they are how a tutorial traps somebody:

                1. If you mask input, the key that finishes the step must be in `allow`.
                2. A masked click only reaches the screen through a `cutout`. If the step is waiting for a
                   click, cut a hole where the player has to click.

                `/heylisten validate` checks both and names the step. There is also a config ceiling
                (`maxLockMs`) that releases any lock regardless, so a mistake is recoverable, but fix it.

                ## Letting the player leave

                ```json
                "complete_when": [ { "type": "item_obtained", "value": "minecraft:iron_ingot", "count": 3 } ]
                ```

                | `type` | fires when | uses |
                |---|---|---|
                | `next` | they click Next | - |
                | `timeout` | time passes | `ms` |
                | `screen_opened` | a screen opens | `value`, part of its class name, e.g. `InventoryScreen` |
                | `screen_closed` | a screen closes | `value`, optional |
                | `key_pressed` | a key is pressed | `value`, e.g. `key.inventory` |
                | `slot_clicked` | a slot is clicked | `value`, the index |
                | `widget_clicked` | a button is pressed | `value`, index or label |
                | `kill` | they kill something | `value` entity id, `count` |
                | `item_obtained` | an item reaches their inventory | `value` item id, `count` |
                | `item_used` | they use an item | `value` item id |
                | `block_placed` | they place a block | `value` block id, `count` |
                | `block_broken` | they break a block | `value` block id, `count` |
                | `position` | they reach a place | `x`, `y`, `z`, `radius` |
                | `dimension` | they change dimension | `value` dimension id |
                | `advancement` | they get an advancement | `value` advancement id |

                The world ones are checked by the server, so they cannot be faked. `next` is always worth
                including on a step that might otherwise get stuck.

                Any trigger also takes an optional **`label`**, which replaces the hint line under the text.
                Use it whenever the id is not what the player would call the thing:

                ```json
                { "type": "advancement", "value": "minecraft:story/mine_stone", "label": "Mine stone with a pickaxe you made" }
                ```

                Without it the hint is generated from the id, which reads as "story/mine_stone".

                **Gating on an advancement is the strongest quest step there is**: the game already decided
                what counts as having done the thing, the server proves it, and it cannot be half-met. The
                vanilla early chain is `minecraft:story/root` (have a crafting table),
                `minecraft:story/mine_stone` (Stone Age, get cobblestone) and
                `minecraft:story/upgrade_tools` (a stone pickaxe). One catch: an advancement is earned once
                per player forever, so a step waiting on one a player already has will never fire. Test with
                `/advancement revoke @s only <id>` first.

                ## Dialogue and branching

                ```json
                {
                  "id": "ask",
                  "actor": "herald/neutral",
                  "text": "What do you want to learn first?",
                  "choices": [
                    { "id": "smith", "text": "Smithing.", "set": "heylisten.path=smith", "next": "forge" },
                    { "id": "farm",  "text": "Farming.",  "set": "heylisten.path=farm",  "next": "field" },
                    { "id": "none",  "text": "Neither, thanks." }
                  ]
                }
                ```

                `set` writes a per-player variable that survives death and logout. `/heylisten vars` prints
                them. A choice with no `next` ends the tutorial. Two to four choices read best on screen.

                ## Characters

                A character is a folder of images at `config/heylisten/characters/<name>/`, and an
                expression is a filename in it: `neutral.png`, `happy.png`, `thinking.png`. No json needed.
                If `happy_talk.png` exists it alternates with `happy.png` while the text is typing, which is
                the cheapest way to make the guide look alive. PNG, JPG, BMP and TGA all load, but a
                portrait wants PNG, because JPEG has no transparency and will draw a rectangle of
                background around your character.

                Optional `character.json` in that folder carries only what a filename cannot:

                ```json
                { "display_name": "The Herald", "name_colour": "#E0BE72", "scale": 1.0, "pivot_y": 0 }
                ```

                `/heylisten characters` lists what was found, `/heylisten rescan` re-reads the folders
                without a restart.

                ## Commands

                | command | does |
                |---|---|
                | `/heylisten new <name>` | write a working starter tutorial here and load it |
                | `/heylisten new quest <name>` | the same, but a quest: replies, gated steps, a reward |
                | `/heylisten reload` | re-read this folder only, instantly |
                | `/heylisten folder` | open this folder in your file browser |
                | `/heylisten resume` | pick up a tutorial a dimension change released |
                | `/heylisten list` | every tutorial loaded, and where it came from |
                | `/heylisten validate` | problems, by file and step |
                | `/heylisten start <id>` | run one |
                | `/heylisten stop` | abandon the running one |
                | `/heylisten reset <id>` | forget that it was completed, so it can run again |
                | `/heylisten vars` | the per-player variables |
                | `/heylisten debug` | what the open screen exposes: its class, its slots, its widgets |
                | `/heylisten characters` | character folders found |
                | `/heylisten rescan` | re-read character folders |
                | `/reload` | re-read tutorials, from this folder and from datapacks |

                `/hl` works everywhere `/heylisten` does.
                """;
    }
}
