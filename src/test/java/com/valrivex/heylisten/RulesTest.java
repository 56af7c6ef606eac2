/*
 * Tests the mod's classes directly rather than through game lines. It covers TutorialSpec parsing
 * and its defaults, the deadlock check, choice set strings and colour parsing. It also covers
 * config file scanning and naming, registry overrides and lookups, player progress copying and
 * clearing, and payload codec round trips with their length limits. Most inputs are built in
 * memory. The config and registry tests first point FMLPaths at the temporary directory, so the
 * mod reads the files written there.
 */
package com.valrivex.heylisten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.valrivex.heylisten.net.Network;
import com.valrivex.heylisten.runtime.PlayerProgress;
import com.valrivex.heylisten.tutorial.ConfigTutorials;
import com.valrivex.heylisten.tutorial.TutorialRegistry;
import com.valrivex.heylisten.tutorial.TutorialSpec;
import com.valrivex.heylisten.tutorial.TutorialSpec.ElementType;
import com.valrivex.heylisten.tutorial.TutorialSpec.TriggerType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, read straight off the mod's classes. */
class RulesTest extends GameTest {
    /**
     * Every tutorial here is parsed under the id x:t, which also serves as its title when the JSON
     * gives none.
     */
    private static TutorialSpec.Tutorial parse(String json) {
        return TutorialSpec.parse("x:t", json);
    }

    @Test
    void parsingFillsDefaultsAndRecordsProblems() {
        // The bare 5 in the steps array is dropped. The step without an id, the kill step with a
        // negative count, the duplicate 'a' with an unknown trigger, and step c's odd canvas
        // entries each exercise one default or fallback checked below.
        TutorialSpec.Tutorial t = parse("""
                {"steps":[{"id":"a","text":"A"}, 5, {"complete_when":{"type":"kill","count":-5}},
                 {"id":"a","complete_when":[{"type":"warp"}]},
                 {"id":"c","actor":"guide/happy/big","lock":{"allow":["key.jump","key.jump"]},
                  "canvas":[{"type":"cutout"},{"type":"dim"},{"type":" cutout","color":"nope"}],"choices":[{"text":"ok"}]}]}""");
        // An id-less step is named step plus its 1-based position among kept steps (step2), and a
        // repeated id gets that position as a suffix (a_3).
        assertEquals(List.of("a", "step2", "a_3", "c"), t.order());
        // Only two problems are recorded. The unknown warp trigger, the bad colour and the odd
        // canvas type are corrected without being reported.
        assertEquals(List.of("step 'a' had no complete_when, so a Next button was added", "duplicate step id 'a'"), t.problems());
        assertEquals("x:t", t.title());
        assertEquals("a", t.entry());
        // The defaults are: skippable, version 1, and no auto trigger.
        assertTrue(t.skippable() && t.version() == 1 && t.autoTrigger() == null);
        assertEquals(TriggerType.NEXT, t.step("a").completeWhen().get(0).type());
        assertFalse(t.step("a").lock().any());
        TutorialSpec.Trigger kill = t.step("step2").completeWhen().get(0);
        // A count of -5 is raised to 1, and the radius defaults to 3.
        assertTrue(kill.type() == TriggerType.KILL && kill.count() == 1 && kill.radius() == 3);
        assertEquals(TriggerType.NEXT, t.step("a_3").completeWhen().get(0).type(), "an unknown trigger reads as next");
        TutorialSpec.Step c = t.step("c");
        // The actor string is split at its first slash only, so happy/big stays together, and the
        // side defaults to left.
        assertEquals(new TutorialSpec.Actor("guide", "happy/big", "left"), c.actor());
        // Duplicate allowed keys are kept as written, and the lock's max_ms defaults to 120000.
        assertEquals(List.of("key.jump", "key.jump"), c.lock().allow());
        assertEquals(120_000, c.lock().maxMs());
        TutorialSpec.Element cut = c.canvas().get(0), dim = c.canvas().get(1), odd = c.canvas().get(2);
        // A cutout defaults to pad 2, feather 3, full alpha and the gold colour.
        assertTrue(cut.pad() == 2 && cut.feather() == 3 && cut.alpha() == 255 && cut.color() == 0xE0BE72);
        assertTrue(dim.pad() == 0 && dim.feather() == 0 && dim.alpha() == 200 && dim.color() == 0);
        // The leading space makes ' cutout' an unknown type, which reads as BOX, and the
        // unreadable colour falls back to gold.
        assertTrue(odd.type() == ElementType.BOX && odd.color() == 0xE0BE72);
        // after follows the parsed order, so the step after step2 is a_3 and the last step has
        // none.
        assertEquals("a_3", t.after(t.step("step2")).id());
        assertNull(t.after(c));
        assertEquals(List.of("no 'steps' array"), parse("{\"steps\":{}}").problems());
        // An empty object gives no steps and so no entry step.
        assertNull(parse("{}").entryStep());
    }

    @Test
    void deadlockChecksSpareStepsThatStillHaveAWayOut() {
        TutorialSpec.Tutorial t = parse("""
                {"steps":[
                 {"id":"world","lock":{"allow":[]},"complete_when":[{"type":"kill"}]},
                 {"id":"timed","lock":{"allow":[]},"complete_when":[{"type":"timeout","ms":5}]},
                 {"id":"anykey","lock":{"allow":["key.jump"]},"complete_when":[{"type":"key_pressed"}]},
                 {"id":"slot","lock":{"allow":[]},"canvas":[{"type":"cutout","parent":{"type":"slot","index":3}}],
                  "complete_when":[{"type":"slot_clicked","value":"9"}]},
                 {"id":"talk","lock":{"screen_pin":true,"allow":[]},"complete_when":[{"type":"screen_closed"}],"choices":[{"text":"x"}]},
                 {"id":"pin","lock":{"screen_pin":true},"complete_when":[{"type":"screen_closed"},{"type":"next"}]}]}""");
        // Every other step keeps a way out: a world event, a timeout, an allowed key, a slot click
        // or its choices. This holds even for slot, whose cutout marks slot 3 while it waits on
        // slot 9. Only pin is reported, although it also lists next.
        assertEquals(List.of("step 'pin' pins the screen open but waits for it to close, which can never happen"), t.problems());
    }

    @Test
    void choiceSetReadsKeyAndValue() {
        // Each case is input, expected key, expected value. The text is split at the first '='
        // only, so a=b=c keeps b=c. A leading '=' or no '=' at all makes the whole text the key,
        // with the value true.
        String[][] cases = {{"speed=3", "speed", "3"}, {"a=b=c", "a", "b=c"}, {"=x", "=x", "true"}, {"flag", "flag", "true"}};
        for (String[] c : cases) {
            // The lone step has no id, so it is named step1.
            TutorialSpec.Choice choice = parse("{\"steps\":[{\"choices\":[{\"text\":\"t\",\"set\":\"" + c[0] + "\"}]}]}")
                    .step("step1").choices().get(0);
            assertEquals(c[1], choice.setVar(), c[0]);
            assertEquals(c[2], choice.setValue(), c[0]);
        }
    }

    @Test
    void colorOfReadsHexAndFallsBackToGold() {
        // The alpha byte of #AARRGGBB is dropped, leaving 0xFF0000.
        assertEquals(0xFF0000, TutorialSpec.colorOf("#80FF0000"));
        // Surrounding spaces, a 0x prefix and lower-case digits are all accepted.
        assertEquals(0x00FF00, TutorialSpec.colorOf(" 0x00ff00 "));
        // Digits without a prefix are still read as hex, so 255 gives 0x255 and not decimal 255.
        assertEquals(0x255, TutorialSpec.colorOf("255"));
        assertEquals(0xE0BE72, TutorialSpec.colorOf("gold"));
        assertEquals(0xE0BE72, TutorialSpec.colorOf(null));
    }

    @Test
    void configFilesGetTheirIdsAndDraftsAreSkipped() throws Exception {
        // Redirects the mod's config paths to the temporary directory, so scan and create read and
        // write under it.
        FMLPaths.loadAbsolutePaths(dir);
        String step = "\"steps\":[{\"text\":\"x\",\"complete_when\":{\"type\":\"next\"}}]";
        String t = "config/heylisten/tutorials/";
        // An id without a namespace gets the config: prefix, so intro becomes config:intro.
        file(t + "welcome.json", "{\"id\":\"intro\"," + step + "}");
        // An id that already has a namespace is kept verbatim, with its capitals and space.
        file(t + "pack.json", "{\"id\":\"mypack:Odd Name\"," + step + "}");
        // Without an id, the path under the tutorials folder is lower-cased with spaces turned to
        // underscores, giving config:chapter_one/lesson_2. The upper-case .JSON extension is still
        // matched.
        file(t + "Chapter One/Lesson 2.JSON", "{" + step + "}");
        // A leading underscore skips the file without recording a problem, and notes.txt is
        // ignored the same way.
        file(t + "_draft.json", "{" + step + "}");
        file(t + "notes.txt", "not a tutorial");
        file(t + "bad.json", "[]");
        file(t + "broken.json", "{");
        assertEquals(List.of("config:chapter_one/lesson_2", "config:intro", "mypack:Odd Name"),
                ConfigTutorials.scan().keySet().stream().sorted().toList());
        assertEquals(2, ConfigTutorials.problems().size());
        // The problems follow file name order: bad.json before broken.json.
        assertTrue(ConfigTutorials.problems().get(0).startsWith("bad.json: the file is not a json object"));
        assertTrue(ConfigTutorials.problems().get(1).startsWith("broken.json: "));
        // The name is lower-cased and each space and '!' becomes an underscore, so My Quest! gives
        // config:my_quest_.
        assertEquals("config:my_quest_", ConfigTutorials.create("My Quest!", true));
        assertTrue(Files.exists(ConfigTutorials.fileFor("My Quest!")));
        // A second name that maps to the same file, asked for with the flag false, gives null.
        assertNull(ConfigTutorials.create("my quest!", false));
    }

    @Test
    void registryLetsConfigOverrideAndFindsABarePath() throws Exception {
        FMLPaths.loadAbsolutePaths(dir);
        String step = "\"steps\":[{\"text\":\"x\",\"complete_when\":{\"type\":\"next\"}}]";
        file("pack/data/mypack/heylisten/tutorials/intro.json", "{\"title\":\"pack\"," + step + "}");
        file("pack/data/mypack/heylisten/tutorials/extra.json", "{" + step + "}");
        // This config file claims the pack's id mypack:intro, so after reload its title mine wins
        // over the pack's title.
        Path mine = file("config/heylisten/tutorials/mine.json", "{\"id\":\"mypack:intro\",\"title\":\"mine\"," + step + "}");
        new TutorialRegistry().reload(new ResourceManager(List.of(dir.resolve("pack"))), ProfilerFiller.EMPTY);
        assertEquals("mine", TutorialRegistry.get("mypack:intro").title());
        assertEquals("config", TutorialRegistry.sourceOf("mypack:intro"));
        // A lookup whose namespace matches nothing still finds a tutorial by its path alone.
        assertEquals("mypack:extra", TutorialRegistry.get("other:extra").id(), "a bare path in any namespace");
        Files.delete(mine);
        // Reloading only the config, now that the file is gone, is expected to return 0.
        assertEquals(0, TutorialRegistry.reloadConfig());
        // The pack's own intro, which the config file had replaced, is not restored by a
        // config-only reload.
        assertNull(TutorialRegistry.get("mypack:intro"), "gone until the next data pack reload");
        assertNull(TutorialRegistry.get(" "));
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        // Each call builds a player with a fresh random UUID, so a, b and empty never share stored
        // progress.
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), 0);
    }

    @Test
    void progressIsCopiedDeeplyAndCleared() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer a = player(server, "a"), b = player(server, "b");
        PlayerProgress.setVar(a, "path", "smith");
        // An empty key is ignored, which is why b later lists only path.
        PlayerProgress.setVar(a, "", "ignored");
        PlayerProgress.markComplete(a, "x:t");
        // firstTime answers true once per key and false after that.
        assertTrue(PlayerProgress.firstTime(a, "k") && !PlayerProgress.firstTime(a, "k"));
        PlayerProgress.copy(a, b);
        PlayerProgress.setVar(b, "path", null);
        assertEquals("smith", PlayerProgress.var(a, "path"), "the copy is b's own");
        assertTrue(PlayerProgress.isComplete(b, "x:t") && PlayerProgress.varKeys(b).equals(java.util.Set.of("path")));
        // Copying from a player with no progress leaves the target's completion in place.
        PlayerProgress.copy(player(server, "empty"), b);
        assertTrue(PlayerProgress.isComplete(b, "x:t"), "an empty source leaves the target as it was");
        // clear removes completions, variables and first-time marks together.
        PlayerProgress.clear(b);
        assertFalse(PlayerProgress.isComplete(b, "x:t"));
        assertTrue(PlayerProgress.varKeys(b).isEmpty() && PlayerProgress.firstTime(b, "k"));
    }

    @Test
    void payloadsRoundTripAndEnforceTheirLengthLimits() {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        // A body of more than 70,000 characters and a non-ASCII step id must both survive encoding
        // and decoding unchanged.
        Network.ShowStep step = new Network.ShowStep("x:t", "s\u00e9", "{\"text\":\"" + "a".repeat(70_000) + "\"}");
        Network.ShowStep.CODEC.encode(buf, step);
        assertEquals(step, Network.ShowStep.CODEC.decode(new RegistryFriendlyByteBuf(buf.toByteArray())));
        buf = new RegistryFriendlyByteBuf();
        // Numbers outside a byte's range, such as 300 and -1, round-trip as written.
        Network.Progress.CODEC.encode(buf, new Network.Progress("s", 300, -1));
        assertEquals(new Network.Progress("s", 300, -1), Network.Progress.CODEC.decode(new RegistryFriendlyByteBuf(buf.toByteArray())));
        assertThrows(IllegalArgumentException.class,
                () -> Network.Advance.CODEC.encode(new RegistryFriendlyByteBuf(), new Network.Advance("x".repeat(257), "", "")));
        RegistryFriendlyByteBuf tooLong = new RegistryFriendlyByteBuf();
        // The raw buffer is written by hand with a 65-character first string, which ClientEvent's
        // decoder must reject.
        tooLong.writeUtf("k".repeat(65), 100);
        tooLong.writeUtf("", 512);
        assertThrows(IllegalStateException.class, () -> Network.ClientEvent.CODEC.decode(new RegistryFriendlyByteBuf(tooLong.toByteArray())));
    }
}
