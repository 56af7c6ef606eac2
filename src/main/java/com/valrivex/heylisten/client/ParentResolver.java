package com.valrivex.heylisten.client;

import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

/**
 * Turns a {@link TutorialSpec.Parent} into a live rectangle in GUI-scaled pixels, or {@code null} when
 * the thing it points at is not there right now.
 *
 * <p>Screen-parented elements use a virtual {@value #VIRTUAL_W}x{@value #VIRTUAL_H} canvas that is scaled
 * to fit the window and centred. Slots, widgets and HUD parts are resolved in GUI-scaled pixels.</p>
 *
 * <p>Everything is resolved at call time, so the result follows the current screen and window size.</p>
 */
public final class ParentResolver {

    public static final int VIRTUAL_W = 1920;
    public static final int VIRTUAL_H = 1080;

    private ParentResolver() {}

    /** A window-space rectangle, in GUI-scaled pixels. */
    public record Rect(double x, double y, double w, double h) {
        public double right()  { return x + w; }
        public double bottom() { return y + h; }
        /**
         * Moves every edge out by the given amount, so the width and height each grow by twice
         * that. A 16x16 box at (10,10) grown by 2 becomes 20x20 at (8,8). A negative amount
         * shrinks it.
         */
        public Rect grow(double by) { return new Rect(x - by, y - by, w + (by * 2), h + (by * 2)); }
    }

    /** Where on screen a parent sits right now, or null when it is not on screen. */
    public static Rect resolve(TutorialSpec.Parent parent) {
        Minecraft mc = Minecraft.getInstance();
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        return switch (parent.type()) {
            // A screen parent ignores match and index, and it resolves even with no screen open.
            case SCREEN -> virtualCanvas(sw, sh);
            case HUD -> hud(parent.match(), sw, sh);
            // With no screen open, mc.screen is null and both slot and widget lookups return null.
            case SLOT -> slot(mc.screen, parent.index());
            case WIDGET -> widget(mc.screen, parent.index(), parent.match());
        };
    }

    /** The virtual canvas: fit the 16:9 box to the window, then centre it. */
    public static Rect virtualCanvas(int sw, int sh) {
        // Taking the smaller ratio makes the whole 16:9 box fit inside the window, so the canvas
        // is letterboxed on the other axis. For example, a 640x270 window gives min(0.333, 0.25) =
        // 0.25, so the box is 480x270 at x = (640 - 480) / 2 = 80, y = 0.
        double scale = Math.min((double) sw / VIRTUAL_W, (double) sh / VIRTUAL_H);
        double w = VIRTUAL_W * scale;
        double h = VIRTUAL_H * scale;
        return new Rect((sw - w) / 2.0, (sh - h) / 2.0, w, h);
    }

    /**
     * Where a slot is drawn this frame, or null when there is no active slot at that index.
     */
    private static Rect slot(Screen screen, int index) {
        if (!(screen instanceof AbstractContainerScreen<?> cs)) return null;
        List<Slot> slots = cs.getMenu().slots;
        // An out-of-range index returns null instead of throwing, so a spec written for a larger
        // menu just hides.
        if (index < 0 || index >= slots.size()) return null;

        Slot s = slots.get(index);
        // An inactive slot is not drawn, whatever it holds.
        if (!s.isActive()) return null;

        // Slot coordinates are relative to the container's top-left, and the slot is 16x16 GUI
        // pixels.
        return new Rect(cs.getGuiLeft() + s.x, cs.getGuiTop() + s.y, 16, 16);
    }

    /**
     * The index of the active slot under this point, or -1.
     */
    public static int slotUnder(Screen screen, double mx, double my) {
        if (!(screen instanceof AbstractContainerScreen<?> cs)) return -1;
        List<Slot> slots = cs.getMenu().slots;
        for (int i = 0; i < slots.size(); i++) {
            Slot s = slots.get(i);
            if (!s.isActive()) continue;
            double x = cs.getGuiLeft() + s.x;
            double y = cs.getGuiTop() + s.y;
            // The bounds are half-open, so a point on the shared edge of two adjacent slots counts
            // for the right or lower one. When slots overlap, the first active slot in menu order
            // wins.
            if (mx >= x && mx < x + 16 && my >= y && my < y + 16) return i;
        }
        return -1;
    }

    /**
     * A visible widget of the screen, picked by a case-insensitive label substring when {@code match}
     * is given, otherwise by its index among the visible widgets.
     */
    private static Rect widget(Screen screen, int index, String match) {
        List<AbstractWidget> widgets = widgets(screen);
        if (widgets.isEmpty()) {
            return null;
        }

        // A non-empty match overrides index completely. The first visible widget in child order
        // whose label contains it wins, and a miss returns null rather than falling back to the
        // index.
        if (match != null && !match.isEmpty()) {
            String needle = match.toLowerCase(Locale.ROOT);
            for (AbstractWidget w : widgets) {
                String label = w.getMessage() == null ? "" : w.getMessage().getString();
                if (label.toLowerCase(Locale.ROOT).contains(needle)) {
                    return box(w);
                }
            }
            return null;
        }

        // The index counts only visible widgets, so hiding a widget shifts the indices of the ones
        // after it.
        if (index < 0 || index >= widgets.size()) {
            return null;
        }

        return box(widgets.get(index));
    }

    private static Rect box(AbstractWidget w) {
        if (!w.visible) {
            return null;
        }
        return new Rect(w.getX(), w.getY(), w.getWidth(), w.getHeight());
    }

    /** The visible {@link AbstractWidget}s among the screen's children. */
    public static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> out = new ArrayList<>();
        if (screen == null) {
            return out;
        }

        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                out.add(w);
            }
        }

        return out;
    }

    /**
     * The top edge of the vanilla HUD bars (hotbar, and health and armor outside creative), or the
     * screen height when there is no player, the GUI is hidden, the player is a spectator or a screen is open.
     */
    public static int hudFloor(int sw, int sh) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return sh;
        }
        if (mc.player.isSpectator()) {
            return sh;
        }
        if (mc.screen != null) {
            return sh;
        }

        // This name is always known, so hud cannot return null here. The same holds for health and
        // armor below.
        Rect hotbar = hud("hotbar", sw, sh);
        double top = hotbar.y();

        if (!mc.player.isCreative()) {
            // Health and armor sit above the hotbar, so the smaller y is the higher edge. At sh =
            // 240: hotbar 218, health 201, armor 191, so the floor is 191.
            top = Math.min(top, hud("health", sw, sh).y());
            if (mc.player.getArmorValue() > 0) {
                top = Math.min(top, hud("armor", sw, sh).y());
            }
        }

        return (int) Math.floor(top);
    }

    /**
     * Where each named part of the vanilla HUD is drawn, for the current window size, or null for an
     * unknown name.
     */
    private static Rect hud(String name, int sw, int sh) {
        // A null name becomes empty and falls to the default, returning null.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // On an odd width the centre lands on a half pixel, so x values can be fractional.
        double cx = sw / 2.0;
        return switch (n) {
            case "hotbar" -> new Rect(cx - 91, sh - 22, 182, 22);
            case "offhand" -> new Rect(cx - 91 - 29, sh - 23, 29, 24);
            case "health" -> new Rect(cx - 91, sh - 39, 81, 9);
            case "hunger" -> new Rect(cx + 10, sh - 39, 81, 9);
            case "armor" -> new Rect(cx - 91, sh - 49, 81, 9);
            case "xp", "experience" -> new Rect(cx - 91, sh - 32, 182, 5);
            case "crosshair" -> new Rect(cx - 8, sh / 2.0 - 8, 16, 16);
            // The chat box keeps a 2px margin on each side and is capped at 320 wide on wide
            // windows.
            case "chat" -> new Rect(2, sh - 48, Math.min(320, sw - 4), 40);
            case "hotbar_slot_1", "hotbar_slot_2", "hotbar_slot_3",
                 "hotbar_slot_4", "hotbar_slot_5", "hotbar_slot_6",
                 "hotbar_slot_7", "hotbar_slot_8", "hotbar_slot_9" -> {
                // last character is the 1-based slot number
                int i = n.charAt(n.length() - 1) - '1';
                // Slots are 20px apart, starting 3px inside the hotbar. Slot 1 gives i = 0 and x =
                // cx - 88, and slot 9 gives i = 8 and x = cx + 72.
                yield new Rect(cx - 91 + 3 + (i * 20), sh - 19, 16, 16);
            }
            default -> null;
        };
    }

    /**
     * Plain-language lines describing the open screen: its class, slot count and up to 24 widgets.
     */
    public static List<String> describeScreen(Screen screen) {
        List<String> out = new ArrayList<>();
        if (screen == null) {
            out.add("no screen open (HUD parents only)");
            return out;
        }
        out.add("screen: " + screen.getClass().getName());

        if (screen instanceof AbstractContainerScreen<?> cs) {
            out.add("slots: " + cs.getMenu().slots.size());
        } else {
            out.add("slots: none (not a container screen)");
        }

        List<AbstractWidget> ws = widgets(screen);
        out.add("widgets: " + ws.size());
        // The listing stops after 24 widgets, though the count line above still reports the full
        // number.
        for (int i = 0; i < ws.size() && i < 24; i++) {
            AbstractWidget w = ws.get(i);
            String label = w.getMessage() == null ? "" : w.getMessage().getString();
            out.add("  [" + i + "] " + w.getClass().getSimpleName() + (label.isEmpty() ? "" : " \"" + label + "\""));
        }
        // No visible vanilla widgets means neither widget nor slot parenting can target anything
        // here.
        if (ws.isEmpty()) {
            out.add("  (this screen uses its own UI framework: use a screen-parented element)");
        }
        return out;
    }

}
