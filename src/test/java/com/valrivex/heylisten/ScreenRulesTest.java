/*
 * Three tests each start the game with start and then drive it through run. One checks where HUD,
 * inventory-slot and widget parents land on screen as screens open and close, and where the HUD
 * floor sits. One writes a broken character folder and reads back its warnings and fallback
 * textures. One checks that tutorial trigger counts are clamped, kept apart and reset on each
 * step.
 */
package com.valrivex.heylisten;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.valrivex.heylisten.client.CanvasRenderer;
import com.valrivex.heylisten.client.CharacterStore;
import com.valrivex.heylisten.client.ParentResolver;
import com.valrivex.heylisten.client.ParentResolver.Rect;
import com.valrivex.heylisten.tutorial.TutorialSpec;
import com.valrivex.heylisten.tutorial.TutorialSpec.Parent;
import com.valrivex.heylisten.tutorial.TutorialSpec.ParentType;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The rules behind drawing, characters and trigger counting, in a running game. */
class ScreenRulesTest extends GameTest {
    @Test
    void parentsResolveToWhereTheyAreDrawnNow() {
        start(null);
        // The expected box is 16:9 at full height and centred: 270 × 16 / 9 = 480 wide, with (640
        // − 480) / 2 = 80 to its left.
        assertEquals(new Rect(80, 0, 480, 270), ParentResolver.virtualCanvas(640, 270));
        // The numbers match the vanilla hotbar on a 640 by 360 gui: 320 − 91 + 3 + 8 × 20 = 392
        // across and 360 − 22 + 3 = 341 down.
        assertEquals(new Rect(392, 341, 16, 16), ParentResolver.resolve(new Parent(ParentType.HUD, -1, "Hotbar_Slot_9")));
        assertNull(ParentResolver.resolve(new Parent(ParentType.HUD, -1, "nope")));
        assertNull(ParentResolver.resolve(new Parent(ParentType.SLOT, 36, "")), "no screen open");
        // On a 360-high gui the health row starts 39 above the bottom: 360 − 39 = 321.
        assertEquals(321, ParentResolver.hudFloor(640, 360), "the top of the health row");
        Minecraft.getInstance().options.hideGui = true;
        assertEquals(360, ParentResolver.hudFloor(640, 360));
        Minecraft.getInstance().options.hideGui = false;
        TutorialSpec.Element e = TutorialSpec.Element.parse(JsonParser.parseString(
                "{\"parent\":{\"type\":\"hud\",\"match\":\"hotbar\"},\"points\":[0.5,0,1,0.5],\"pad\":1}").getAsJsonObject());
        // Points are fractions of the hotbar box (229, 338, 182, 22), so x runs from 229 + 91 =
        // 320 to 411 and y from 338 to 349. A pad of 1 widens each side, which gives 319, 337 and
        // a size of 93 by 13.
        assertEquals(new Rect(319, 337, 93, 13), CanvasRenderer.rectFor(e));
        run("open inventory");
        // The inventory is 176 by 166, centred at (232, 97), and slot 36 sits at (8, 142) inside
        // it, which gives 240 and 239.
        assertEquals(new Rect(240, 239, 16, 16), ParentResolver.resolve(new Parent(ParentType.SLOT, 36, "")));
        // The inventory menu has slots 0 to 45, so 46 is out of range.
        assertNull(ParentResolver.resolve(new Parent(ParentType.SLOT, 46, "")));
        assertEquals(360, ParentResolver.hudFloor(640, 360), "a screen hides the HUD");
        run("open options");
        assertEquals(new Rect(220, 208, 200, 20), ParentResolver.resolve(new Parent(ParentType.WIDGET, 0, "DONE")));
        assertNull(ParentResolver.resolve(new Parent(ParentType.WIDGET, 0, "zzz")), "a missed label does not fall back");
        assertNull(ParentResolver.resolve(new Parent(ParentType.WIDGET, 4, "")));
    }

    @Test
    void characterFilesFallBackAndWarn() throws Exception {
        start(null);
        String chars = "config/heylisten/characters/";
        assertTrue(run("/heylisten rescan", "/heylisten characters").contains("No characters found."));
        assertTrue(Files.readString(dir.resolve(chars + "README.txt")).contains("\"display_name\": \"The Herald\""));
        image(chars + "guide/neutral.png", 8, 8, 0xFF00FF00);
        image(chars + "guide/view_plate.jpg", 8, 8, 0xFF808080);
        image(chars + "guide/wide.png", 3000, 1, 0xFF808080);
        file(chars + "guide/character.json", "{\"scale\":2, oops");
        run("/heylisten rescan");
        String out = run("/heylisten characters");
        assertTrue(out.contains("wide.png: 3000x1 is very large; consider resizing"), out);
        assertTrue(out.contains("guide/character.json is not valid json"));
        assertFalse(out.contains("view_plate.jpg: no alpha"), "a plate needs no alpha");
        // A capitalised id and an expression that has no image both end on the guide's neutral
        // portrait.
        assertEquals(CharacterStore.portrait("guide", "neutral"), CharacterStore.portrait("Guide", "angry"));
        assertNull(CharacterStore.talkFrame("guide", "neutral"));
        assertEquals(CharacterStore.portrait("guide", "").location(), CharacterStore.texture("guide/missing"));
        assertNull(CharacterStore.texture("nobody/neutral"));
    }

    @Test
    void triggersCountApartAndProgressIsClamped() {
        start(null);
        tutorial("count", """
                {"steps":[
                 {"id":"both","match":"all","complete_when":[{"type":"item_obtained","value":"stone","count":5},{"type":"kill","value":"zombie"}]},
                 {"id":"twice","match":"all","complete_when":[{"type":"kill","value":"zombie","count":2},{"type":"kill","value":"zombie","count":3}]}]}""");
        run("/heylisten reload", "/heylisten start config:count");
        String out = run("pickup stone 7");
        // Seven stones are capped at the needed five, and the step stays open until a zombie also
        // dies.
        assertTrue(out.contains("Progress[stepId=both, have=5, need=5]") && !out.contains("ShowStep"), out);
        assertTrue(run("kill zombie").contains("stepId=twice"), "counts start again on each step");
        assertTrue(run("kill zombie").contains("have=1, need=2"));
        // This third kill brings the first trigger to 2 of 2, but the second is only at 2 of 3, so
        // only the next kill ends the tutorial.
        assertFalse(run("kill zombie").contains("EndTutorial"), "each trigger keeps its own count");
        assertTrue(run("kill zombie").contains("EndTutorial"));
    }
}
