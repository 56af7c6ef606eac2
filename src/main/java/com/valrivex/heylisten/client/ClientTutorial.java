package com.valrivex.heylisten.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivex.heylisten.Config;
import com.valrivex.heylisten.HeyListen;
import com.valrivex.heylisten.net.Network;
import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side holder of the tutorial step currently on screen, plus its render and click handling.
 * Step content arrives from the server through Network packets.
 */
public final class ClientTutorial {

    private static final int PANEL = 0xFF100D08;   // dark panel fill
    private static final int OUTLINE = 0xFFB9924A; // panel edge
    private static final int TEXT = 0xFFE8DCC0;    // main text
    private static final int TEXT_DIM = 0xFF9A927F;// hints, secondary
    private static final int BTN = 0xFF1E1810;
    private static final int BTN_HOVER = 0xFF3A2E18;
    private static final int MARGIN  = 14;
    private static final int PAD     = 10;
    private static final int ROW     = 20;  // one line / one choice
    private static final int CLEARANCE = 6; // breathing room between the dialogue box and a hole
    private static final int PORTRAIT_MAX_H = 120;

    private static String tutorialId = "";
    private static String stepId = "";
    private static TutorialSpec.Step step;
    private static long shownAt;
    private static int charsRevealed;
    private static boolean textDone;
    private static int lastBlipChar; // characters revealed when we last ticked, for blip pacing
    private static long textDoneAt;  // when the line finished typing — drives compact mode
    private static int progressHave; // live "N/M" for EVENT steps, from Progress packets
    private static int progressNeed;

    // Hit boxes recomputed each frame so clicks match the drawn boxes.
    private static final List<int[]> choiceBoxes = new ArrayList<>();
    private static int[] nextBox = null;
    private static int[] quitBox = null;

    private ClientTutorial() {}

    /** Start rendering a step. */
    public static void show(Network.ShowStep msg) {
        CharacterStore.ensureScanned();
        try {
            JsonObject o = JsonParser.parseString(msg.stepJson()).getAsJsonObject();
            // The step is parsed before any field is updated, so an unreadable step falls to
            // clear() instead of mixing old and new state.
            step = TutorialSpec.Step.parse(msg.stepId(), o, new ArrayList<>());
            tutorialId = msg.tutorialId();
            stepId = msg.stepId();
            shownAt = System.currentTimeMillis();
            charsRevealed = 0;
            textDone = !Config.TYPEWRITER.get(); // instant text skips the type and starts settled
            // A textDoneAt of 0 means "not settled yet". When typing is off, it starts at shownAt
            // so the compact delay runs from the moment the step appears.
            textDoneAt = textDone ? shownAt : 0L;
            lastBlipChar = 0;
            progressHave = 0;
            progressNeed = 0;
        } catch (RuntimeException e) {
            HeyListen.LOGGER.error("[Hey, Listen!] unreadable step {}: {}", msg.stepId(), e.toString());
            clear();
        }
    }

    public static void end(Network.EndTutorial msg) { clear(); }

    /** Live counter for an EVENT step; ignored if it's for a step we're no longer on. */
    public static void progress(Network.Progress msg) {
        // Late progress for a previous step is dropped. show() resets the counter for each new
        // step.
        if (step != null && stepId.equals(msg.stepId())) {
            progressHave = msg.have();
            progressNeed = msg.need();
        }
    }

    public static void clear() {
        step = null;
        tutorialId = "";
        stepId = "";
        choiceBoxes.clear();
        nextBox = null;
        quitBox = null;
    }

    public static boolean active() { return step != null; }

    public static TutorialSpec.Step step() { return step; }

    /** Draw the overlay. */
    public static void render(GuiGraphics g) {
        if (step == null) return;
        Screen s = Minecraft.getInstance().screen;
        if (suppressedOn(s)) return;
        g.pose().pushPose();
        // Lifting the overlay in z draws it over item icons and tooltips already rendered this
        // frame.
        g.pose().translate(0.0F, 0.0F, 400.0F); // above just-drawn item icons and tooltips
        // finally keeps the pose stack balanced if drawing throws.
        try { draw(g); } finally { g.pose().popPose(); }
    }

    /**
     * Screens we don't draw over: death, pause, a level loading, a disconnect — all read worse with a
     * dialogue box and a canvas layered on them.
     */
    private static boolean suppressedOn(Screen s) {
        return s instanceof DeathScreen || s instanceof PauseScreen
                || s instanceof ReceivingLevelScreen || s instanceof DisconnectedScreen;
    }

    /**
     * True once a waiting step should collapse to the small objective card: the setting is on, the step
     * is one the player doesn't have to answer (an event step), and the line has finished and settled.
     * Dialogue / Say-next steps never collapse — a pending choice must stay visible.
     */
    private static boolean collapsed() {
        if (step == null || !Config.COMPACT_WHEN_WAITING.get()) return false;
        // Anything the player has to answer stays open: a choice, a cursor-out, a blocking screen.
        if (needsCursor()) return false;
        if (Minecraft.getInstance().screen != null) return false; // a blocking GUI waits on the player
        if (!textDone || textDoneAt == 0L) return false;
        return System.currentTimeMillis() - textDoneAt >= Config.COMPACT_AFTER_MS.get();
    }

    private static void draw(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        boolean small = collapsed();

        // The canvas is the tutorial's output surface: cutouts, pointers, labels. Its full view is
        // turned off on the compact (waiting) view; the small corner card says what matters.
        CanvasRenderer.render(g, step.canvas(), !small);

        advanceTypewriter(step.text());

        if (small) {
            // The boxes are cleared so clicks cannot land on buttons the compact card no longer
            // draws.
            choiceBoxes.clear(); nextBox = null; quitBox = null;
            drawCompact(g, font, sw, sh);
            return;
        }

        int boxW = sw - MARGIN * 2;
        List<FormattedCharSequence> lines = font.split(FormattedText.of(visibleText()), boxW - PAD * 2);
        // The minimum of one line height keeps the box from starting flat before the first
        // character shows.
        int textH = Math.max(font.lineHeight, lines.size() * font.lineHeight);
        int rows = step.isDialogue() ? step.choices().size() : 0;
        // Height is padding, text, then either one ROW per choice plus 4 or a single ROW hint
        // strip. Two lines of 9 with 3 choices gives 20 + 18 + 64 = 102.
        int boxH = PAD * 2 + textH + (rows > 0 ? rows * ROW + 4 : ROW);
        int boxX = MARGIN;
        // Sit above the HUD (hotbar + hearts), and never below the screen margin.
        int floor = Math.min(sh - MARGIN, ParentResolver.hudFloor(sw, sh) - CLEARANCE);
        int boxY = floor - boxH;
        // Don't let the dialogue box sit on top of a CUTOUT we've been asked to keep clear: always keep
        // the thing we're pointing at visible, then move the box out of its way.
        int lift = 0;
        for (ParentResolver.Rect hole : CanvasRenderer.lastHoles()) {
            boolean overlapsX = hole.right() > boxX && hole.x() < boxX + boxW;
            // Only the hole's bottom is tested here. A hole lying wholly below the box still
            // passes, but its lift then comes out at zero or less.
            boolean overlapsY = !(hole.bottom() <= boxY); // a hole ending above the box is no conflict
            if (overlapsX && overlapsY) {
                // Lift just far enough that the box bottom sits CLEARANCE above the hole top. For
                // example, with boxY 200, boxH 60 and a hole at y 230, lift is 260 - 230 + 6 = 36,
                // so the box bottom moves to 224. A hole starting well below the box gives a
                // negative value, which max() discards.
                int above = (int) Math.ceil((boxY + boxH) - hole.y()) + CLEARANCE; // just clear the top
                lift = Math.max(lift, above);
            }
        }
        if (lift > 0) boxY -= lift; // slide up only as far as needed
        // The top margin wins over hole clearance, so on a very short window the box can still end
        // up over a hole.
        boxY = Math.max(MARGIN, boxY); // never float off the very top when the window is too short

        // The portrait is drawn before the panel so the panel fill covers its bottom 2 px.
        portrait(g, boxX, boxY);

        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, PANEL);
        g.renderOutline(boxX, boxY, boxW, boxH, OUTLINE);

        int y = boxY + PAD;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, boxX + PAD, y, TEXT, false);
            y += font.lineHeight;
        }

        choiceBoxes.clear();
        nextBox = null;
        quitBox = null;
        if (step.isDialogue()) {
            int cy = y + 4;
            for (TutorialSpec.Choice c : step.choices()) {
                int[] box = { boxX + PAD, cy, boxX + boxW - PAD, cy + ROW - 3 };
                choiceBoxes.add(box);
                // Choices do not highlight while the line types, matching onClick, which spends
                // that first click on finishing the text.
                boolean hover = textDone && inside(box);
                g.fill(box[0], box[1], box[2], box[3], hover ? BTN_HOVER : BTN);
                g.renderOutline(box[0], box[1], box[2] - box[0], box[3] - box[1], hover ? OUTLINE : 0xFF463A22);
                g.drawString(font, Component.literal("> " + c.text()), box[0] + 6, box[1] + 4,
                        textDone ? TEXT : TEXT_DIM, false);
                cy += ROW;
            }
        } else {
            // Bottom strip: hint on the left, the dismissal control(s) on the right. A step that needs the
            // cursor gets explicit Next + Skip buttons; otherwise only a reminder of how to leave.
            String hint = hintFor(step);
            g.drawString(font, Component.literal(hint).withStyle(ChatFormatting.ITALIC),
                    boxX + PAD, boxY + boxH - ROW + 4, TEXT_DIM, false);
            int bx = boxX + boxW - PAD;
            if (needsCursor()) {
                if (Config.SKIPPABLE.get()) {
                    quitBox = button(g, font, bx - 44, boxY + boxH - ROW + 1, 44, "Skip", false);
                    // 44 px button plus a 4 px gap before the Next button to its left.
                    bx -= 48;
                }
                if (hasNext(step)) {
                    nextBox = button(g, font, bx - 46, boxY + boxH - ROW + 1, 46, "Next", true);
                }
            } else if (Config.SKIPPABLE.get()) {
                // No buttons, just a quiet reminder of how to leave.
                String leave = "/hl stop to leave";
                g.drawString(font, Component.literal(leave).withStyle(ChatFormatting.ITALIC),
                        boxX + boxW - PAD - font.width(leave), boxY + boxH - ROW + 4, TEXT_DIM, false);
            }
        }
    }

    private static int[] button(GuiGraphics g, Font font, int x, int y, int w, String label, boolean primary) {
        int[] box = { x, y, x + w, y + ROW - 4 };
        boolean hover = inside(box);
        g.fill(box[0], box[1], box[2], box[3], hover ? BTN_HOVER : BTN);
        g.renderOutline(box[0], box[1], w, ROW - 4, primary || hover ? OUTLINE : 0xFF463A22);
        int tw = font.width(label);
        g.drawString(font, label, x + (w - tw) / 2, y + 4, primary ? TEXT : TEXT_DIM, false);
        return box;
    }

    /**
     * The small objective card shown while the tutorial waits (in collapsed()). Not a dialogue box: a
     * compact corner card with the current ask as one "goal  N / M" line, plus the actor's head and
     * name for identity.
     */
    private static void drawCompact(GuiGraphics g, Font font, int sw, int sh) {
        String goal = hintFor(step);
        // With no hint to show, the whole step text becomes the goal line.
        if (goal.isEmpty()) goal = step.text();
        // A one-off target (need 0 or 1) shows no counter.
        if (progressNeed > 1) goal += "   " + progressHave + " / " + progressNeed; // live count, inline

        TutorialSpec.Actor actor = step.actor();
        CharacterStore.Asset art = actor.character().isEmpty() ? null
                : CharacterStore.portrait(actor.character(), actor.expression());
        CharacterStore.Character c = CharacterStore.character(actor.character());
        int faceH = art == null ? 0 : COMPACT_PORTRAIT_H;
        int faceW = art == null ? 0 : Math.max(1, (int) Math.round(art.width() * ((double) faceH / art.height())));
        String name = (c != null && !c.displayName.isEmpty()) ? c.displayName : "";
        int textW = Math.max(font.width(goal), font.width(name));
        int pad = 5, gap = art == null ? 0 : 4;
        int cardW = pad + faceW + gap + textW + pad;
        // The height is the taller of head plus pad and the text stack. With lineHeight 9 and a
        // name, that is max(34 + 5, 5 + 11 + 9 + 5) = 39.
        int cardH = Math.max((art == null ? 0 : faceH) + pad, pad + (name.isEmpty() ? 0 : font.lineHeight + 2) + font.lineHeight + pad);
        cardW = Math.min(cardW, sw - MARGIN * 2);

        // Any value containing "right" or "bottom" picks that side, and anything else falls back
        // to top-left. String.valueOf turns a null into "null", which lands top-left.
        String corner = String.valueOf(Config.COMPACT_CORNER.get()).toLowerCase(Locale.ROOT);
        boolean right = corner.contains("right");
        boolean bottom = corner.contains("bottom");
        int cardX = right ? sw - MARGIN - cardW : MARGIN;
        // The bottom placement uses the same HUD floor as the dialogue box.
        int cardY = bottom ? Math.min(sh - MARGIN, ParentResolver.hudFloor(sw, sh) - CLEARANCE) - cardH : MARGIN;

        // Quiet card: dark fill, muted edge.
        g.fill(cardX, cardY, cardX + cardW, cardY + cardH, PANEL);
        g.renderOutline(cardX, cardY, cardW, cardH, OUTLINE);

        int tx = cardX + pad; // text x, moved past the head if there is one
        if (art != null) {
            // The head is pinned to the card's bottom edge.
            g.blit(art.location(), tx, cardY + cardH - faceH, 0, 0, faceW, faceH, faceW, faceH);
            tx += faceW + gap;
        }
        int ty = cardY + pad;
        if (!name.isEmpty()) {
            // OR-ing in full alpha makes an RGB-only colour draw opaque.
            g.drawString(font, name, tx, ty, 0xFF000000 | (c == null ? 0xE0BE72 : c.nameColour), false);
            ty += font.lineHeight + 2;
        }
        g.drawString(font, Component.literal(goal), tx, ty, TEXT, false);
    }

    /** Height of the little head portrait on the compact objective card. */
    private static final int COMPACT_PORTRAIT_H = 34;

    /** Draw the actor's portrait sitting on top of the dialogue box, aligned to its side. */
    private static void portrait(GuiGraphics g, int boxX, int boxY) {
        TutorialSpec.Actor actor = step.actor();
        if (actor.character().isEmpty()) return;
        CharacterStore.Asset art = CharacterStore.portrait(actor.character(), actor.expression());
        if (art == null) return;

        // While the line is still typing, alternate to the character's talk frame to animate the
        // portrait. Falls back to the still if there's no pair.
        if (!textDone) {
            CharacterStore.Asset talk = CharacterStore.talkFrame(actor.character(), actor.expression());
            // The frame flips every 140 ms counted from shownAt, with the talk frame showing in
            // the even periods.
            if (talk != null && ((System.currentTimeMillis() - shownAt) / 140) % 2 == 0) art = talk;
        }

        CharacterStore.Character c = CharacterStore.character(actor.character());
        double scale = c == null ? 1.0 : c.scale;
        // Scale multiplies the cap, so a scale above 1 draws taller than PORTRAIT_MAX_H.
        int h = (int) (PORTRAIT_MAX_H * scale);
        // The width follows the art's aspect ratio. Art 64x96 at h 120 gives w 80. The minimum of
        // 1 keeps a very thin image drawable.
        int w = Math.max(1, (int) Math.round(art.width() * ((double) h / art.height())));

        boolean right = "right".equalsIgnoreCase(actor.position());
        // The box spans sw - 2*MARGIN, so this lines up with the box's right edge minus PAD.
        int px = right ? Minecraft.getInstance().getWindow().getGuiScaledWidth() - MARGIN - w - PAD : boxX + PAD;
        // The +2 sinks the portrait 2 px into the box edge. pivotY then shifts it further, with
        // positive values moving it down.
        int py = boxY - h + 2 + (c == null ? 0 : c.pivotY); // sit on the box edge, with a vertical pivot nudge
        g.blit(art.location(), px, py, 0, 0, w, h, w, h);

        // Name tag on a strip at the portrait's base.
        String name = c != null && !c.displayName.isEmpty() ? c.displayName : "";
        if (!name.isEmpty()) {
            Font font = Minecraft.getInstance().font;
            int nameW = font.width(name) + 8;
            g.fill(px, boxY - 12, px + nameW, boxY - 1, PANEL);
            g.renderOutline(px, boxY - 12, nameW, 11, OUTLINE);
            g.drawString(font, name, px + 4, boxY - 9,
                    0xFF000000 | (c == null ? 0xE0BE72 : c.nameColour), false);
        }
    }

    /** Reveal more characters each frame while typing; snap to full once the line is done. */
    private static void advanceTypewriter(String text) {
        if (textDone) {
            charsRevealed = text.length();
            if (textDoneAt == 0L) textDoneAt = System.currentTimeMillis(); // marks "settled" for compact mode
            return;
        }
        long elapsed = System.currentTimeMillis() - shownAt;
        // The count is derived from elapsed time rather than added per frame, so the typing speed
        // does not depend on frame rate. At 40 cps, 1500 ms reveals 60 characters.
        charsRevealed = (int) (elapsed * Config.TYPEWRITER_CPS.get() / 1000L);
        if (charsRevealed >= text.length()) {
            charsRevealed = text.length();
            textDone = true;
            textDoneAt = System.currentTimeMillis();
        } else if (charsRevealed - lastBlipChar >= 3) { // paced so the blip never turns into noise
            lastBlipChar = charsRevealed;
            blip();
        }
    }

    /** Character-flavored, character-pitched UI blip. */
    private static void blip() {
        CharacterStore.Character c = CharacterStore.character(step.actor().character());
        if (c == null || c.blip.isEmpty()) return;
        try {
            // An invalid id makes parse throw, and the catch below absorbs it.
            ResourceLocation rl = ResourceLocation.parse(c.blip);
            SoundEvent ev = BuiltInRegistries.SOUND_EVENT.get(rl);
            if (ev != null) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(ev, c.blipPitch, 0.25f));
            }
        } catch (RuntimeException ignored) { /* a bad blip id must never break the dialogue */ }
    }

    private static String visibleText() {
        String t = step.text();
        // The clamp covers a negative count, which happens if the wall clock steps backwards after
        // shownAt.
        return charsRevealed >= t.length() ? t : t.substring(0, Math.max(0, charsRevealed));
    }

    /**
     * True when the current step is answered with the mouse: a choice, or a Next button with no other
     * trigger beyond slot/widget clicks and timeouts.
     */
    public static boolean needsCursor() {
        // A single trigger of any kind not listed below makes this false, even when a NEXT is also
        // present. An empty completeWhen also gives false.
        if (step == null) return false;
        if (step.isDialogue()) return true; // choice buttons live in the strip — need the cursor
        boolean clickWayOut = false;
        for (TutorialSpec.Trigger t : step.completeWhen()) {
            switch (t.type()) {
                case NEXT -> clickWayOut = true;
                case SLOT_CLICKED, WIDGET_CLICKED, TIMEOUT -> { } // not a blocker on their own
                default -> { return false; } // any other event trigger
            }
        }
        return clickWayOut;
    }

    /**
     * Handle a click on the overlay: the first click finishes the typing line, after that a click on a
     * choice, Next or Skip answers the step. Returns true when the click was used.
     */
    public static boolean onClick(double mx, double my) {
        if (step == null) return false;
        // This leaves textDoneAt at 0. The next advanceTypewriter call stamps it, so the
        // compact-mode delay counts from the first frame after the click.
        if (!textDone) { textDone = true; return true; } // first click: snap the line closed
        if (step.isDialogue()) {
            // The hit boxes come from the last drawn frame, and show() does not clear them.
            // Bounding by both sizes keeps a click between a new step arriving and its first draw
            // from indexing past the new step's choices.
            for (int i = 0; i < choiceBoxes.size() && i < step.choices().size(); i++) {
                if (inside(choiceBoxes.get(i), mx, my)) {
                    TutorialSpec.Choice c = step.choices().get(i);
                    // A choice without an id is answered with its text, so the server must match
                    // on whichever of the two is sent.
                    send(c.id().isEmpty() ? c.text() : c.id());
                    return true;
                }
            }
            return false;
        }
        // An empty id means Next and "#quit" means Skip. The two buttons sit 4 px apart, so only
        // one can contain the cursor.
        if (nextBox != null && inside(nextBox, mx, my)) { send(""); return true; }   // NEXT
        if (quitBox != null && inside(quitBox, mx, my)) { send(Network.Advance.QUIT); return true; } // Skip
        return false;
    }

    /** Tell the server which answer was picked for the current step; an empty id means Next. */
    private static void send(String choiceId) {
        PacketDistributor.sendToServer(new Network.Advance(tutorialId, stepId, choiceId));
    }

    /** Report that a world-interaction happened. A no-op when no step is showing. */
    public static void reportEvent(String kind, String arg) {
        if (step == null) return;
        PacketDistributor.sendToServer(new Network.ClientEvent(kind, arg));
    }

    private static boolean hasNext(TutorialSpec.Step s) {
        for (TutorialSpec.Trigger t : s.completeWhen()) if (t.type() == TutorialSpec.TriggerType.NEXT) return true;
        return false;
    }

    /** What the player should do, derived from the step's completeWhen so "what do I click?" has an answer. */
    private static String hintFor(TutorialSpec.Step s) {
        // Triggers are read in order, and the first one that yields text wins. An unlabelled NEXT
        // yields nothing, so the search moves on to the next trigger.
        for (TutorialSpec.Trigger t : s.completeWhen()) {
            // An authored label always wins.
            if (!t.label().isEmpty()) return t.label();
            switch (t.type()) {
                case NEXT -> { }
                case SLOT_CLICKED -> { return "Click the highlighted slot"; }
                // The count is always printed, so a single target reads "Defeat 1 zombie".
                case KILL -> { return "Defeat " + t.count() + " " + shortName(t.value()); }
                case ITEM_OBTAINED -> { return "Obtain " + t.count() + " " + shortName(t.value()); }
                case BLOCK_PLACED -> { return "Place " + shortName(t.value()); }
                case BLOCK_BROKEN -> { return "Break " + shortName(t.value()); }
                case SCREEN_OPENED -> { return "Open it to continue"; }
                case KEY_PRESSED -> { return "Press the highlighted key"; }
                case POSITION -> { return "Go to the marked place"; }
                case ADVANCEMENT -> { return "Earn the advancement: " + advancementTitle(t.value()); }
                default -> { }
            }
        }
        return "";
    }

    /**
     * Turn an advancement id into the title a player sees in the advancements screen, by looking it up
     * in the loaded advancement tree; falls back to a tidied id if the tree hasn't provided it. The id
     * is still what the game matches — only the words change.
     */
    private static String advancementTitle(String id) {
        if (id == null || id.isEmpty()) return "any advancement";
        try {
            ResourceLocation loc = ResourceLocation.tryParse(
                    id.contains(":") ? id : "minecraft:" + id);
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (loc != null && conn != null) {
                AdvancementHolder holder = conn.getAdvancements().get(loc);
                // Advancements without a display, such as recipe unlocks, have no title and use
                // the tidied id.
                if (holder != null && holder.value().display().isPresent()) {
                    return holder.value().display().get().getTitle().getString();
                }
            }
        } catch (RuntimeException ignored) { /* fall through to the tidied id */ }
        return shortName(id);
    }

    /** "minecraft:oak_log" → "oak log" — readable without the namespace or underscores. */
    private static String shortName(String id) {
        if (id == null || id.isEmpty()) return "it";
        int colon = id.indexOf(':');
        String path = colon < 0 ? id : id.substring(colon + 1);
        return path.replace('_', ' ');
    }

    private static boolean inside(int[] box) {
        // MouseHandler gives device pixels; hit boxes are laid out in GUI-scaled coords (what we draw
        // with guiGraphics), so scale the cursor down to match — otherwise every click misses at a
        // GUI scale > 1. Pass/fail hit logic lives in inside(box, x, y) below.
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        return inside(box, mc.mouseHandler.xpos() / scale, mc.mouseHandler.ypos() / scale);
    }

    private static boolean inside(int[] box, double mx, double my) {
        // The box is half-open, so the right and bottom edges are outside it.
        return box != null && mx >= box[0] && mx < box[2] && my >= box[1] && my < box[3];
    }

    /** True when (mx, my) is inside a CUTOUT box of the current step's canvas. */
    public static boolean insideCutout(double mx, double my) {
        if (step == null) return false;
        for (TutorialSpec.Element e : step.canvas()) {
            if (e.type() != TutorialSpec.ElementType.CUTOUT) continue;
            ParentResolver.Rect r = CanvasRenderer.rectFor(e);
            if (r != null && mx >= r.x() && mx < r.right() && my >= r.y() && my < r.bottom()) return true;
        }
        return false;
    }
}
