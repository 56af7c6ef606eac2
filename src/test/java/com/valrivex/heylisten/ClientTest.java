/*
 * Tests what the client draws and how a tutorial step holds the player, by rendering frames and
 * reading pixels, or by running lines and reading the printed output. Frames taken before and
 * after a tutorial starts are compared pixel by pixel to show where the canvas dims, cuts out or
 * draws. Method order is fixed only for the test marked first, which must run before any character
 * folder is scanned in the JVM.
 */
package com.valrivex.heylisten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrivex.heylisten.client.ClientTutorial;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 18 to 22: what the client draws and how it holds the player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest extends GameTest {
    /**
     * Expected colours as 24-bit RGB with no alpha, compared with pixel() results and with getRGB
     * masked by 0xFFFFFF.
     */
    static final int PANEL = 0x100D08, BUTTON = 0x1E1810, GOLD = 0xE0BE72;

    @Test
    void overlayTypesThePanelAndStepsAsideWhileWaiting() {
        // compactAfterMs 0 lets a waiting step move to the corner card without delay.
        start("[display]\ncompactAfterMs = 0\ncompactCorner = \"top_right\"\n");
        tutorial("show", """
                {"steps":[{"text":"Hello there","complete_when":[{"type":"next"}]},
                 {"text":"Get stone","complete_when":[{"type":"item_obtained","value":"cobblestone","count":5}]}]}""");
        run("/heylisten reload", "/heylisten start config:show");
        assertEquals(PANEL, pixel(20, 300), "the panel sits above the HUD");
        assertEquals(BUTTON, pixel(574, 309), "Skip, as the step needs the cursor");
        // While the line is still typing, the first click finishes it and the world click is
        // cancelled, but the step does not advance.
        String first = run("click 300 100");
        assertTrue(first.contains("click cancelled") && !first.contains("Advance"), "a first click finishes the line");
        assertTrue(run(RunningTest.NEXT).contains("Advance"));
        // Two of five cobblestone is reported as progress, and the wait lets the panel move to the
        // corner.
        assertTrue(run("pickup cobblestone 2", "wait 300").contains("Progress[stepId=step2, have=2, need=5]"));
        assertEquals(PANEL, pixel(623, 16), "the corner card");
        assertNotEquals(PANEL, pixel(20, 300));
        run("open pause");
        assertNotEquals(PANEL, pixel(20, 330), "nothing over the pause screen");
        // The pause screen hides the overlay, while the inventory screen gets the full panel.
        run("close", "open inventory");
        assertEquals(PANEL, pixel(20, 330), "the full panel over a screen");
        run("/heylisten stop");
        assertNotEquals(PANEL, pixel(20, 330));
        // Logging out with a tutorial running must clear it on the client.
        run("close", "/heylisten start config:show", "leave");
        assertFalse(ClientTutorial.active(), "cleared on logout");
    }

    @Test
    void canvasDimsAroundCutoutsAndFollowsItsParents() {
        // Typewriter off, so each step draws fully in the first frame.
        start("[display]\ntypewriter = false\n");
        tutorial("canvas", """
                {"steps":[
                 {"id":"hud","canvas":[{"type":"dim"},{"type":"cutout","parent":{"type":"hud","match":"hotbar"},"feather":0},
                   {"type":"cutout","parent":{"type":"hud","match":"crosshair"},"pad":0},
                   {"type":"box","points":[0.1,0.1,0.2,0.2],"color":"#FF0000","size":1},
                   {"type":"line","points":[0.3,0.1,0.4,0.1],"color":"#00FF00"}],"complete_when":[{"type":"kill"}]},
                 {"id":"screens","canvas":[{"type":"dim"},{"type":"cutout","parent":{"type":"slot","index":36}},
                   {"type":"box","parent":{"type":"widget","match":"done"}},{"type":"box","parent":{"type":"widget","index":1}}],
                   "complete_when":[{"type":"kill"}]},
                 {"id":"low","text":"Look down","canvas":[{"type":"cutout","points":[0,0.7,1,0.8]}],"complete_when":[{"type":"kill"}]}]}""");
        run("/heylisten reload");
        // A frame with no tutorial, so every later comparison isolates what the canvas changed.
        BufferedImage before = game.frame();
        run("/heylisten start config:canvas");
        BufferedImage after = game.frame();
        assertEquals(0x192437, after.getRGB(300, 100) & 0xFFFFFF, "sky under the dim");
        assertEquals(before.getRGB(300, 350), after.getRGB(300, 350), "the hotbar shows through its hole");
        assertEquals(before.getRGB(228, 350), after.getRGB(228, 350), "feather 0: a hard edge");
        assertNotEquals(before.getRGB(313, 180), after.getRGB(313, 180), "the default feather fades the edge");
        assertEquals(0xFF0000, after.getRGB(80, 36) & 0xFFFFFF);
        assertEquals(0x00FF00, after.getRGB(220, 36) & 0xFFFFFF);
        run("/heylisten stop", "open inventory");
        before = game.frame();
        // "from screens" starts at that step, with the inventory already open so slots 36 and 37
        // exist.
        run("/heylisten start config:canvas from screens");
        after = game.frame();
        assertEquals(before.getRGB(248, 247), after.getRGB(248, 247), "slot 36 is cut out");
        assertNotEquals(before.getRGB(266, 247), after.getRGB(266, 247), "slot 37 is dimmed");
        run("open options");
        assertEquals(GOLD, pixel(300, 208), "the widget labelled Done");
        assertEquals(GOLD, pixel(400, 60), "the second widget");
        // The low step cuts out a band 0.7 to 0.8 down the screen, so the panel moves up to stay
        // clear of it.
        run("close", "/heylisten start config:canvas from low");
        assertEquals(PANEL, pixel(20, 230), "the panel slides up clear of the hole");
        assertNotEquals(PANEL, pixel(20, 300));
    }

    @Test
    void lockDropsKeysClicksAndMovementAndPinsTheScreen() {
        start(null);
        // The first step allows only jump, locks movement, pins the screen and cuts out slot 36;
        // the second only waits for next.
        tutorial("lock", """
                {"steps":[{"id":"held","lock":{"allow":["key.jump"],"movement":true,"screen_pin":true},
                  "canvas":[{"type":"cutout","parent":{"type":"slot","index":36}}],"complete_when":[{"type":"kill"}]},
                 {"id":"point","complete_when":[{"type":"next"}]}]}""");
        run("/heylisten reload", "/heylisten start config:lock");
        String out = run("key key.inventory");
        // The inventory key is reported as pressed to the tutorial but never reaches the game.
        assertTrue(out.contains("key_pressed, arg=key.inventory") && !out.contains("handled key.inventory"), out);
        assertTrue(run("key key.jump").contains("the game handled key.jump"));
        assertTrue(run("walk").contains("movement was stopped"));
        run("open inventory");
        // Slot 36 lies in the cutout, so its click goes through, while slot 37's click is
        // cancelled.
        assertTrue(run("click 245 245").contains("clicked slot 36"));
        assertTrue(run("click 263 245").contains("click cancelled"));
        assertTrue(run("key escape").contains("refused: escape on InventoryScreen"));
        assertTrue(run("key key.drop").contains("refused: key.drop on InventoryScreen"));
        run("close", "/heylisten start config:lock from point");
        // A step that waits for next frees the cursor, and stopping the tutorial grabs it again.
        assertTrue(run("tick").contains("cursor released"));
        assertTrue(run("/heylisten stop", "tick").contains("cursor grabbed"));
    }

    /** First in this JVM, so the character folders have not been scanned yet. */
    @Test
    @Order(1)
    void charactersLoadFromFoldersWithTheirProblems() {
        String chars = "config/heylisten/characters/";
        // herald has a talking frame and settings; nomood lacks a neutral image; the jpg has no
        // alpha; mixed has two neutral files; huge is one pixel past the 4096 cap; logo.png lies
        // loose in the folder root.
        image(chars + "herald/neutral.png", 32, 48, 0xFF00FF00);
        image(chars + "herald/neutral_talk.png", 32, 48, 0xFF0000FF);
        file(chars + "herald/character.json", "{\"display_name\":\"The Herald\",\"blip\":\"minecraft:block.note_block.bell\",\"blip_pitch\":1.5}");
        image(chars + "nomood/happy.png", 8, 8, 0xFF000000);
        image(chars + "plain/neutral.jpg", 8, 8, 0xFF808080);
        image(chars + "mixed/neutral.png", 8, 8, 0xFF808080);
        image(chars + "mixed/neutral.bmp", 8, 8, 0xFF808080);
        image(chars + "huge/neutral.png", 4097, 1, 0xFF808080);
        image(chars + "logo.png", 4, 4, 0xFFFF00FF);
        start(null);
        String out = run("/heylisten characters");
        for (String s : List.of("3 character(s):", "herald  ->", "neutral_talk", "nomood: no neutral image",
                "plain/neutral.jpg: no alpha channel", "mixed/neutral: ", "neutral.png: 4097x1 is too large, cap is 4096")) {
            assertTrue(out.contains(s), s + " in " + out);
        }
        assertTrue(run("/hl rescan").contains("Rescanned character folders: 3 found."));
        tutorial("face", """
                {"steps":[{"actor":"herald","text":"Listen to me talk for a while","complete_when":[{"type":"next"}],
                  "canvas":[{"type":"image","image":"logo","points":[0,0,0.1,0.1]}]}]}""");
        run("/heylisten reload", "/heylisten start config:face");
        // The wait lets the typewriter run, so the herald's blip plays with the pitch from
        // character.json.
        assertTrue(run("wait 150").contains("[sound] sound minecraft:block.note_block.bell pitch 1.5 volume 0.25"));
        // Finishing the line shows the resting portrait rather than the talking frame.
        run("click 300 100");
        assertEquals(0x00FF00, pixel(60, 200), "the portrait, at rest once the line is done");
        assertEquals(PANEL, pixel(25, 257), "its name tag");
        assertEquals(0xFF00FF, pixel(10, 10), "a loose image");
    }

    @Test
    void debugDescribesTheScreenAndFolderPrintsItsPath() {
        start(null);
        run("open inventory");
        String out = run("/heylisten debug");
        // The inventory screen reports 46 slots and no widgets; the options screen below reports 4
        // widgets, the last labelled Done.
        for (String s : List.of("screen: net.minecraft.client.gui.screens.inventory.InventoryScreen", "slots: 46", "widgets: 0")) {
            assertTrue(out.contains(s), s);
        }
        run("open options");
        out = run("/hl debug");
        assertTrue(out.contains("widgets: 4") && out.contains("[3] Button \"Done\""), out);
        out = run("/hl folder");
        assertTrue(out.contains("Could not open it here. The folder is:") && out.contains(dir.resolve("config/heylisten/tutorials").toString()), out);
    }
}
