/*
 * Tests what a tutorial author meets: the files the mod writes when it loads, the settings file,
 * and how tutorials load from the config folder and from data packs. Each test lays out files
 * under dir, starts the game with optional settings text, runs typed lines and checks the printed
 * output or files on disk. The list, validate, reload and new commands are checked against the
 * exact messages they print.
 */
package com.valrivex.heylisten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 7: loading the mod, its settings, and writing and loading tutorials. */
class AuthoringTest extends GameTest {
    /**
     * A smallest valid tutorial: one step completed by next, which list reports as "(1 steps)"
     * with no problems.
     */
    static final String ONE_STEP = "{\"steps\":[{\"text\":\"hi\",\"complete_when\":{\"type\":\"next\"}}]}";

    @Test
    void loadingTheModWritesSettingsBriefAndExample() throws Exception {
        Path tutorials = dir.resolve("config/heylisten/tutorials");
        // Both files exist before start, to show the brief is replaced on load while an existing
        // example tutorial is left alone.
        file("config/heylisten/tutorials/HOW-TO-WRITE-A-TUTORIAL.md", "my notes");
        file("config/heylisten/tutorials/example-welcome.json", "{\"title\":\"mine\",\"steps\":[{\"text\":\"hi\"}]}");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The mod's init line goes to System.err, so it is captured here and restored in finally
        // even if start fails.
        System.setErr(new PrintStream(log, true));
        try {
            start(null);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("[Hey, Listen!] Initialized. Tutorials: config/heylisten/tutorials/"), log.toString());
        String toml = Files.readString(dir.resolve("config/heylisten-common.toml"));
        // The written settings file carries its comments and the 120000 default for maxLockMs.
        assertTrue(toml.contains("#Master switch for the whole mod.") && toml.contains("maxLockMs = 120000"), toml);
        String brief = Files.readString(tutorials.resolve("HOW-TO-WRITE-A-TUTORIAL.md"));
        assertTrue(brief.contains("## The canvas"), "the brief is rewritten every launch");
        // the character.json sample uses the keys CharacterStore.readMeta reads
        assertTrue(brief.contains("{ \"display_name\": \"The Herald\", \"name_colour\": \"#E0BE72\""));
        assertTrue(Files.readString(tutorials.resolve("example-welcome.json")).contains("mine"), "an existing example is kept");
        // the payloads are registered: a step goes to the client as bytes and is shown there
        assertTrue(run("/heylisten start config:example-welcome").contains("server -> client ShowStep[tutorialId=config:example-welcome"));
    }

    @Test
    void settingsTakeEffectAndBadValuesReadAsDefaults() {
        // enabled is false, maxLockMs is a string and typewriterCps is out of range, while
        // tutorialAlias turns on /tutorial. The bad values read back as 120000 and 45, and the
        // valid corner setting is kept.
        start("[general]\nenabled = false\ntutorialAlias = true\n[safety]\nmaxLockMs = \"soon\"\n"
                + "[display]\ntypewriterCps = 1000\ncompactCorner = \"bottom_right\"\n");
        assertEquals(120_000, Config.MAX_LOCK_MS.get());
        assertEquals(45, Config.TYPEWRITER_CPS.get());
        assertEquals("bottom_right", Config.COMPACT_CORNER.get());
        String out = run("/tutorial start config:example-welcome");
        assertTrue(out.contains("[Dev] Hey, Listen! is disabled in the server config."), out);
        // Disabled means no step is sent, so no ShowStep packet is printed.
        assertFalse(out.contains("ShowStep"));
    }

    @Test
    void reloadLoadsDataPacksAndConfigWinsOnASharedId() {
        // Files in a pack's tutorials folder get ids from their namespace and path, so
        // ch1/deep.json becomes mypack:ch1/deep. broken.json is not json at all and is left out of
        // the list.
        String pack = "datapacks/a/data/mypack/heylisten/tutorials/";
        file(pack + "intro.json", ONE_STEP);
        file(pack + "ch1/deep.json", ONE_STEP);
        file(pack + "lazy.json", "{\"steps\":[{\"text\":\"no way out\"}]}");
        file(pack + "broken.json", "{ nope");
        // A config file that names the id mypack:intro, with two steps, wins over the pack's
        // one-step file and is listed as [config].
        tutorial("override", "{\"id\":\"mypack:intro\",\"steps\":[{\"text\":\"mine\"},{\"text\":\"too\"}]}");
        start(null);
        String list = run("/heylisten list");
        assertTrue(list.contains("mypack:intro  (2 steps, 2 problems)  [config]"), list);
        assertTrue(list.contains("mypack:ch1/deep  (1 steps)  [datapack]"));
        assertTrue(list.contains("mypack:lazy  (1 steps, 1 problems)  [datapack]"));
        assertFalse(list.contains("broken"));
        // Pack b is added after start, so it appears only after /reload reads the data packs
        // again.
        file("datapacks/b/data/other/heylisten/tutorials/late.json", ONE_STEP);
        assertTrue(run("/reload").contains("[Dev] Reloading!"));
        assertTrue(run("/heylisten list").contains("other:late  (1 steps)  [datapack]"));
    }

    @Test
    void reloadCommandRereadsOnlyTheConfigFolder() {
        start(null);
        tutorial("second", ONE_STEP);
        // "[1]" is json but not an object, so it counts as a file that did not load.
        tutorial("bad", "[1]");
        file("datapacks/a/data/mypack/heylisten/tutorials/intro.json", ONE_STEP);
        String out = run("/heylisten reload");
        // 2 tutorials are example-welcome and second; the data pack file written after start is
        // not read by this command.
        assertTrue(out.contains("Reloaded 2 tutorial(s) from config/heylisten/tutorials."), out);
        assertTrue(out.contains("1 file(s) did not load. /heylisten validate says why."));
        assertFalse(run("/heylisten list").contains("mypack:intro"));
    }

    @Test
    void listShowsEachTutorialOrTheHelp() throws Exception {
        start(null);
        // The example written at first launch has 3 steps.
        assertTrue(run("/heylisten list").contains("[Dev]   config:example-welcome  (3 steps)  [config]"));
        Files.delete(dir.resolve("config/heylisten/tutorials/example-welcome.json"));
        run("/heylisten reload");
        assertTrue(run("/heylisten list").contains("[Dev] No tutorials loaded. Drop a .json in config/heylisten/tutorials/ and run /reload."));
    }

    @Test
    void validateNamesWhatDidNotLoadAndEveryDeadlock() throws Exception {
        tutorial("bad", "[1]");
        // One file packed with faults, each matched to one expected validate message below: a bad
        // entry, a duplicate id, missing targets, a pinned screen waiting to close, and waits the
        // lock would block.
        tutorial("stuck", """
                {"entry":"nope","steps":[
                 {"id":"pin","lock":{"screen_pin":true},"complete_when":[{"type":"screen_closed"}],"next":"ghost"},
                 {"id":"pin","lock":{"allow":["key.jump"]},"complete_when":[{"type":"key_pressed","value":"key.inventory"},
                   {"type":"slot_clicked"},{"type":"widget_clicked"}]},
                 {"id":"all","lock":{"allow":[]},"complete_when":[{"type":"screen_opened"}]},
                 {"id":"ask","choices":[{"text":"Go","next":"nowhere"}]}]}""");
        tutorial("empty", "{}");
        start(null);
        String out = run("/heylisten validate");
        for (String s : List.of("files that did not load:", "bad.json: the file is not a json object",
                "entry 'nope' is not a step", "duplicate step id 'pin'", "step 'pin' points at missing step 'ghost'",
                "choice 'Go' on step 'ask' points at missing step 'nowhere'", "pins the screen open but waits for it to close",
                "waits for 'key.inventory' but its input mask does not allow that key",
                "waits for a slot click while masking input", "waits for a widget click while masking input",
                "step 'all' blocks every key and every click", "config:empty  [config]", "no 'steps' array")) {
            assertTrue(out.contains(s), s);
        }
        // With the faulty files gone, only the example tutorial remains, hence "All 1".
        for (String f : List.of("bad", "stuck", "empty")) Files.delete(dir.resolve("config/heylisten/tutorials/" + f + ".json"));
        run("/heylisten reload");
        assertTrue(run("/heylisten validate").contains("All 1 tutorial(s) are clean: every step has a way out."));
    }

    @Test
    void newWritesAStarterOrAQuestAndRefusesATakenName() {
        start(null);
        String out = run("/heylisten new tutorial first");
        assertTrue(out.contains("Created tutorial config:first"), out);
        assertTrue(out.contains(dir.resolve("config/heylisten/tutorials/first.json").toString()));
        assertTrue(run("/heylisten new quest errand").contains("Created quest config:errand"));
        String list = run("/heylisten list");
        // The starter tutorial has 3 steps and the quest has 4.
        assertTrue(list.contains("config:first  (3 steps)") && list.contains("config:errand  (4 steps)"), list);
        // Without a kind word, the name alone is still checked against existing files and refused.
        assertTrue(run("/heylisten new first").contains("There is already a tutorial file called 'first'."));
    }
}
