/*
 * End-to-end tests that drive the example game through text lines such as joins, commands, clicks,
 * ticks and world events. They check the printed packet log and chat. Each test starts a game with
 * optional settings and writes tutorial JSON into the config folder. Most then send /heylisten
 * reload before /heylisten start so the file is loaded. A step change is detected by finding the
 * next step's id in a ShowStep line. Commands without a player name act on the player Dev, who is
 * present from the start.
 */
package com.valrivex.heylisten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrivex.heylisten.runtime.PlayerProgress;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Jobs 8 to 17: running tutorials on the server. */
class RunningTest extends GameTest {
    /**
     * Settings that turn the typewriter display off. The tests that click NEXT, SKIP or a choice
     * start with them.
     */
    static final String NO_TYPING = "[display]\ntypewriter = false\n";
    /** Where a one-line step's Next and Skip buttons, and a two-choice step's choices, are drawn. */
    static final String NEXT = "click 540 300", SKIP = "click 590 300", FIRST = "click 100 270", SECOND = "click 100 290";
    /**
     * Step ask has two choices. Smithing sets path=smith and jumps to last. Neither has no id, no
     * set and no next.
     */
    static final String TALK = """
            {"steps":[
             {"id":"hi","text":"Hello","complete_when":[{"type":"next"}]},
             {"id":"ask","text":"Which?","match":"all","choices":[{"id":"smith","text":"Smithing","set":"path=smith","next":"last"},{"text":"Neither"}]},
             {"id":"last","text":"Done","complete_when":[{"type":"next"}]}]}""";

    @Test
    void startFindsTheTutorialAndSendsTheStep() {
        // With no settings file, the example-welcome tutorial is already loaded without a reload.
        start(null);
        run("join Bob");
        // The bare name example-welcome resolves to config:example-welcome.
        String out = run("/heylisten start example-welcome Bob");
        assertTrue(out.contains("server -> client ShowStep[tutorialId=config:example-welcome, stepId=hello"), out);
        assertTrue(out.contains("[Dev] Started 'example-welcome' for Bob"));
        // from picks the starting step, and the step name may be quoted.
        assertTrue(run("/heylisten start config:example-welcome from \"goodbye\"").contains("stepId=goodbye"));
        assertTrue(run("/heylisten start nothing").contains("[Dev] No tutorial called 'nothing'."));
        String bad = run("/heylisten start example-welcome from nowhere");
        // An unknown step only reports an error, and no step is sent.
        assertTrue(bad.contains("has no step to start at") && !bad.contains("ShowStep"), bad);
        // Tab completion offers the full namespaced id for the typed prefix.
        assertTrue(run("tab /heylisten start con").contains("completions: config:example-welcome"));
    }

    @Test
    void nextAndChoicesRouteAndRecordTheAnswer() {
        start(NO_TYPING);
        String id = tutorial("talk", TALK);
        run("/heylisten reload", "/heylisten start config:talk");
        // Next on a plain step sends Advance with an empty choiceId.
        assertTrue(run(NEXT).contains("client -> server Advance[tutorialId=config:talk, stepId=hi, choiceId=]"));
        // a dialogue waits for its choice, though under match all it has no trigger left to wait for
        assertFalse(run("tick 20").contains("ShowStep"));
        // Smithing's next skips straight to last, and its set stores path=smith for the player.
        assertTrue(run(FIRST).contains("ShowStep[tutorialId=config:talk, stepId=last"));
        assertEquals("smith", PlayerProgress.var(player("Dev"), "path"));
        assertTrue(run(NEXT).contains("EndTutorial[tutorialId=config:talk, completed=true]"));
        assertTrue(PlayerProgress.isComplete(player("Dev"), id));
        // a choice without next ends the tutorial rather than walking on to the following step
        run("/heylisten start config:talk from ask");
        String out = run(SECOND);
        // A choice without an id is reported by its text, here Neither.
        assertTrue(out.contains("choiceId=Neither]") && out.contains("completed=true]") && !out.contains("stepId=last"), out);
    }

    @Test
    void worldTriggersCountAndMatchLoosely() {
        start(null);
        tutorial("world", """
                {"steps":[
                 {"id":"kill","complete_when":[{"type":"kill","value":"zombie","count":2}]},
                 {"id":"get","complete_when":[{"type":"item_obtained","value":"cobblestone","count":5}]},
                 {"id":"use","complete_when":[{"type":"item_used","value":"minecraft:bread"}]},
                 {"id":"build","match":"all","complete_when":[{"type":"block_placed","value":"torch"},{"type":"block_broken"}]},
                 {"id":"earn","complete_when":[{"type":"advancement","value":"story/mine_stone"},{"type":"kill","value":"creeper"}]}]}""");
        run("/heylisten reload", "/heylisten start config:world");
        // A short name matches the namespaced one, so zombie counts for minecraft:zombie. Each
        // kill below the count sends a Progress line.
        assertTrue(run("kill zombie").contains("Progress[stepId=kill, have=1, need=2]"));
        assertFalse(run("kill skeleton").contains("Progress"));
        assertTrue(run("kill minecraft:zombie").contains("stepId=get"));
        // Pickups count stack sizes: 3 shows have=3, and a further 16 passes need=5, which moves
        // the tutorial on.
        assertTrue(run("pickup cobblestone 3").contains("Progress[stepId=get, have=3, need=5]"));
        assertTrue(run("pickup minecraft:cobblestone 16").contains("stepId=use"));
        assertTrue(run("use bread").contains("stepId=build"));
        assertFalse(run("place torch").contains("ShowStep"), "match all needs every trigger");
        // A block_broken trigger with no value matches any block. Together with the earlier torch,
        // it satisfies match all.
        assertTrue(run("break dirt").contains("stepId=earn"));
        // Under the default match, the first of the two triggers to fire completes the step.
        assertTrue(run("advancement story/mine_stone").contains("EndTutorial[tutorialId=config:world, completed=true]"));
    }

    @Test
    void tickedTriggersAndTheLockCeiling() {
        // A ceiling of 1000 ms on any lock.
        start("[safety]\nmaxLockMs = 1000\n");
        tutorial("ticked", """
                {"steps":[
                 {"id":"wait","complete_when":[{"type":"timeout","ms":100}]},
                 {"id":"walk","complete_when":[{"type":"position","x":10,"y":64,"z":10,"radius":2}]},
                 {"id":"nether","complete_when":[{"type":"dimension","value":"nether"}]},
                 {"id":"held","lock":{"movement":true},"complete_when":[{"type":"kill"}]},
                 {"id":"short","lock":{"movement":true,"max_ms":300},"complete_when":[{"type":"kill"}]}]}""");
        run("/heylisten reload", "/heylisten start config:ticked");
        // The timeout is measured in wall time, so ticks alone do not end the 100 ms wait; after
        // wait 120 they do.
        assertFalse(run("tick 20").contains("stepId=walk"));
        assertTrue(run("wait 120", "tick 20").contains("stepId=walk"));
        // With radius 2, the point 10,64,13 is 3 blocks from 10,64,10 and so outside. The point
        // 11,64,11 is about 1.41 away and inside.
        assertFalse(run("goto 10 64 13", "tick 20").contains("stepId=nether"));
        assertTrue(run("goto 11 64 11", "tick 20").contains("stepId=nether"));
        // The dimension change pauses the tutorial, so resume is needed. The value nether matches
        // the_nether.
        run("dimension the_nether", "/heylisten resume");
        assertTrue(run("tick 20").contains("stepId=held"));
        // the server's ceiling (1000) is shorter than the lock's default max_ms
        assertFalse(run("wait 500", "tick 20").contains("stepId=short"));
        assertTrue(run("wait 600", "tick 20").contains("stepId=short"));
        // the lock's own max_ms is shorter than the ceiling
        assertTrue(run("wait 350", "tick 20").contains("completed=true"));
    }

    @Test
    void clientObservedTriggersReachTheServer() {
        start(null);
        tutorial("observe", """
                {"steps":[
                 {"id":"open","complete_when":[{"type":"screen_opened","value":"InventoryScreen"}]},
                 {"id":"index","complete_when":[{"type":"slot_clicked","value":"37"}]},
                 {"id":"item","complete_when":[{"type":"slot_clicked","value":"cobblestone"}]},
                 {"id":"closed","complete_when":[{"type":"screen_closed"}]},
                 {"id":"label","complete_when":[{"type":"widget_clicked","value":"Done"}]},
                 {"id":"widget","complete_when":[{"type":"widget_clicked","value":"1"}]},
                 {"id":"jump","complete_when":[{"type":"key_pressed","value":"key.jump"}]}]}""");
        // The pickups fill inventory slots before the tutorial starts, so slot clicks carry an
        // item id.
        run("/heylisten reload", "pickup cobblestone", "pickup dirt", "/heylisten start config:observe");
        // Opening the inventory fires screen_opened for InventoryScreen.
        assertTrue(run("key key.inventory").contains("stepId=index"));
        // This click reports slot 36, which does not match 37, so the step stays.
        assertTrue(run("click 245 245").contains("slot_clicked, arg=36"));
        assertTrue(run("click 263 245").contains("stepId=item"));
        // The reported item is minecraft:cobblestone, and the value cobblestone matches it
        // loosely.
        assertTrue(run("click 245 245").contains("slot_clicked, arg=minecraft:cobblestone"));
        assertTrue(run("key escape").contains("stepId=label"));
        // The widget_clicked value Done matches the clicked widget by its label.
        assertTrue(run("open options", "click 320 208").contains("stepId=widget"));
        String out = run("open options", "click 400 70");
        // A numeric value matches the widget reported as 1.
        assertTrue(out.contains("widget_clicked, arg=1]") && out.contains("stepId=jump"), out);
        assertTrue(run("close", "key key.jump").contains("completed=true"));
    }

    @Test
    void commandsRunWithThePlayersPermissionUnlessRaised() {
        start(null);
        tutorial("gift", """
                {"steps":[
                 {"id":"one","on_start":"give @s minecraft:bread 3","on_complete":"no such command","complete_when":[{"type":"item_used"}]},
                 {"id":"two","on_start":"/give @s minecraft:apple 2","server_commands":true,"complete_when":[{"type":"next"}]}]}""");
        // Bob is not an operator, so the on_start give runs with his permission and gives nothing.
        run("/heylisten reload", "join Bob", "/heylisten start config:gift Bob");
        assertTrue(player("Bob").getInventory().stream().allMatch(ItemStack::isEmpty), "Bob may not use /give");
        // item_used with no value matches any item, so using a stick completes step one.
        String out = run("as Bob use stick");
        assertTrue(out.contains("stepId=two"), "a failing command stops nothing");
        assertFalse(out.contains("Gave"), "a tutorial's command output reaches no operator");
        // server_commands lets step two's give succeed for Bob, and the leading slash is accepted.
        assertEquals("2 minecraft:apple", player("Bob").getInventory().get(36).toString());
        run("/heylisten start config:gift");
        // Dev is an operator, so step one's give works with his own permission.
        assertEquals("3 minecraft:bread", player("Dev").getInventory().get(36).toString());
    }

    @Test
    void skipHonoursBothSwitchesAndStopReleasesTheLocks() {
        start(NO_TYPING);
        tutorial("kept", "{\"skippable\":false,\"steps\":[{\"text\":\"Stay\",\"complete_when\":[{\"type\":\"next\"}]}]}");
        tutorial("held", "{\"steps\":[{\"text\":\"Stay\",\"lock\":{\"movement\":true},\"complete_when\":[{\"type\":\"next\"}]}]}");
        run("/heylisten reload", "/heylisten start config:kept");
        // With skippable false in the tutorial, the Skip click ends nothing.
        assertFalse(run(SKIP).contains("EndTutorial"));
        run("/heylisten start config:held");
        // The movement lock makes the game stop Dev's walk.
        assertTrue(run("walk").contains("[game] movement was stopped"));
        String out = run("/heylisten stop");
        assertTrue(out.contains("[Dev] Stopped, and every lock released.") && out.contains("EndTutorial[tutorialId=config:held, completed=false]"), out);
        assertTrue(run("walk").contains("Dev walked to"));
        assertTrue(run("/heylisten stop Dev").contains("Dev is not in a tutorial."));
        run("/heylisten start config:held");
        // Skip ends the run as not completed and tells the player how to restart it.
        out = run(SKIP);
        assertTrue(out.contains("completed=false]") && out.contains("Left the tutorial. /heylisten start config:held to pick it up again."), out);
        run("quit");
        // The server-wide skippable = false removes the Skip button even from a skippable
        // tutorial.
        start("[general]\nskippable = false\n" + NO_TYPING);
        run("/heylisten start config:held");
        // no Skip button: Next takes its place
        String next = run(SKIP);
        // The click at the Skip position now sends an Advance with an empty choiceId, and no #quit
        // choice appears.
        assertTrue(next.contains("choiceId=]") && !next.contains("#quit"), next);
    }

    @Test
    void variablesSurviveDeathAndLogoutUntilReset() {
        start(NO_TYPING);
        tutorial("talk", TALK);
        // The variable set by the Smithing choice must survive death, logout and rejoin.
        run("/heylisten reload", "/heylisten start config:talk from ask", FIRST, "die", "leave", "join Dev");
        assertTrue(run("/heylisten vars").contains("[Dev]   path = smith"));
        run("join Bob");
        // Variables are kept per player, so Bob has none.
        assertTrue(run("/heylisten vars Bob").contains("No variables set."));
        run("/heylisten start config:talk");
        String out = run("/heylisten reset Dev");
        // reset also ends the tutorial Dev is running.
        assertTrue(out.contains("Cleared all tutorial progress and variables for Dev") && out.contains("EndTutorial"), out);
        assertTrue(run("/heylisten vars").contains("No variables set."));
    }

    @Test
    void firstJoinStartsOnceAndLogoutReleases() {
        start("[start]\nautoStartOnFirstJoin = true\nfirstJoinTutorial = \"config:example-welcome\"\n");
        // The automatic start waits 40 ticks after joining: nothing is sent at 39 ticks, and the
        // step is sent on the next tick.
        assertFalse(run("tick 39").contains("ShowStep"));
        assertTrue(run("tick").contains("ShowStep[tutorialId=config:example-welcome, stepId=hello"));
        // Logging out ends the tutorial as not completed.
        assertTrue(run("leave").contains("EndTutorial[tutorialId=config:example-welcome, completed=false]"));
        // Dev has already had the first-join start, so rejoining starts nothing. Bob is new and
        // gets it.
        assertFalse(run("join Dev", "tick 40").contains("ShowStep"), "once per player");
        assertTrue(run("join Bob", "tick 40").contains("server -> client ShowStep[tutorialId=config:example-welcome"));
    }

    @Test
    void deathResumesDimensionPausesAndServerStopEndsAll() {
        start(null);
        run("join Bob", "/heylisten start config:example-welcome from hotbar");
        // Death ends the run, and 40 ticks later it resumes at the same step with a message.
        assertTrue(run("die").contains("EndTutorial"));
        assertFalse(run("tick 39").contains("ShowStep"));
        String out = run("tick");
        assertTrue(out.contains("stepId=hotbar") && out.contains("Picking the tutorial back up where you left off."), out);
        out = run("dimension the_end", "tick 100");
        // A dimension change pauses the tutorial, and even 100 ticks bring no step until resume.
        assertTrue(out.contains("Tutorial paused for the dimension change.") && !out.contains("ShowStep"), out);
        assertTrue(run("/heylisten resume").contains("stepId=hotbar"));
        assertTrue(run("/heylisten resume").contains("Already in a tutorial."));
        run("/heylisten start config:example-welcome Bob");
        out = run("quit");
        // quit has already been sent, so clearing game stops the after-each hook from sending it
        // again.
        game = null;
        // Splitting on the EndTutorial line gives one more piece than there are matches, so 2
        // means both Dev's and Bob's runs ended at shutdown.
        assertEquals(2, out.split("EndTutorial\\[tutorialId=config:example-welcome, completed=false]").length - 1, out);
    }

    @Test
    void onlyOperatorsReachTheServerCommandsUnderEveryName() {
        start(null);
        assertTrue(run("/hl list").contains("Tutorials loaded:"));
        // Only heylisten and hl are registered; tutorial is not a command name.
        assertTrue(run("/tutorial list").contains("Unknown or incomplete command"));
        run("join Bob");
        for (String c : new String[]{"/heylisten list", "/hl list", "/hl start example-welcome"}) {
            String out = run("as Bob " + c);
            // Bob is not an operator, so every name and subcommand looks unknown to him and prints
            // no list.
            assertTrue(out.contains("[Bob] Unknown or incomplete command") && !out.contains("Tutorials"), out);
        }
    }
}
