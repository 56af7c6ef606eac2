package com.valrivex.heylisten.client;

import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Every client side bus subscription lives here.
 */
@EventBusSubscriber(modid = "heylisten", value = Dist.CLIENT)
public final class ClientEvents {

    private ClientEvents() {}

    // --- rendering ----------------------------------------------------------

    /** Draws the tutorial over any open screen. */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        ClientTutorial.render(event.getGuiGraphics());
    }

    /** Draws the tutorial over the world when no screen is open. */
    @SubscribeEvent
    public static void onHudRender(RenderGuiEvent.Post event) {
        if (Minecraft.getInstance().screen == null) {
            // a screen already rendered through ScreenEvent; doing it again here
            // would draw a second copy on top of the first
            ClientTutorial.render(event.getGuiGraphics());
        }
    }

    // --- events -------------------------------------------------------------

    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        if (!ClientTutorial.active()) {
            return;
        }
        // Reported by fully qualified class name, so steps match on the runtime screen class.
        ClientTutorial.reportEvent("screen_opened", event.getNewScreen().getClass().getName());
    }

    @SubscribeEvent
    public static void onScreenClose(ScreenEvent.Closing event) {
        if (ClientTutorial.active()) {
            ClientTutorial.reportEvent("screen_closed", event.getScreen().getClass().getName());
        }
    }

    @SubscribeEvent
    public static void onScreenClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!ClientTutorial.active()) {
            return;
        }
        // These coordinates are already in GUI-scaled units.
        double mx = event.getMouseX();
        double my = event.getMouseY();

        // Our own widgets answer before anything else does.
        if (ClientTutorial.onClick(mx, my)) {
            event.setCanceled(true);
            return;
        }

        // Slot clicks are reported before the mask check, so a click the mask then cancels still
        // counts as slot_clicked.
        if (event.getScreen() instanceof AbstractContainerScreen<?> cs) {
            int index = ParentResolver.slotUnder(cs, mx, my);
            if (index >= 0) {
                ClientTutorial.reportEvent("slot_clicked", Integer.toString(index));
                // also report by item, so the step can be rewritten without
                // caring where in the grid the item happened to land
                Slot s = cs.getMenu().slots.get(index);
                // An empty slot is reported by index only.
                if (!s.getItem().isEmpty()) {
                    ClientTutorial.reportEvent("slot_clicked",
                            s.getItem().getItem().builtInRegistryHolder().key().location().toString());
                }
            }
        }

        // Widgets are reported the same way: by index among the visible widgets, and by label.
        List<AbstractWidget> widgets = ParentResolver.widgets(event.getScreen());
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            if (w.isMouseOver(mx, my)) {
                ClientTutorial.reportEvent("widget_clicked", Integer.toString(i));
                String label = w.getMessage() == null ? "" : w.getMessage().getString();
                if (!label.isEmpty()) {
                    ClientTutorial.reportEvent("widget_clicked", label);
                }
                break;
            }
        }

        // Under an input mask, a click outside the cutout is cancelled.
        TutorialSpec.Step step = ClientTutorial.step();
        if (step != null && step.lock().masksInput() && !ClientTutorial.insideCutout(mx, my)) {
            event.setCanceled(true);
        }
    }

    /**
     * Clicks while no screen is open. mouseHandler reports raw window pixels,
     * so they are divided by the gui scale to match ScreenEvent's units.
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (!ClientTutorial.active() || Minecraft.getInstance().screen != null) {
            // with a screen open, onScreenClick handles the click
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // For example, a press at window pixel 900 with gui scale 3 arrives as 300.
        double scale = mc.getWindow().getGuiScale();
        // Only presses reach onClick; releases pass through. No input mask applies here; only the
        // tutorial's own widgets can swallow the click.
        if (event.getAction() == GLFW.GLFW_PRESS
                && ClientTutorial.onClick(mc.mouseHandler.xpos() / scale, mc.mouseHandler.ypos() / scale)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Reported whether or not a screen is open.
        if (!ClientTutorial.active() || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        // name the key with the player's own bindings, not glfw names
        KeyMapping hit = null;
        // The first matching mapping wins, so a key shared by several bindings is reported under
        // one name only. An unbound key is reported as "key.code." plus the GLFW code, for example
        // "key.code.72".
        for (KeyMapping km : Minecraft.getInstance().options.keyMappings) {
            if (km.matches(event.getKey(), event.getScanCode())) {
                hit = km;
                break;
            }
        }
        ClientTutorial.reportEvent("key_pressed", hit != null ? hit.getName() : "key.code." + event.getKey());
    }

    // --- input masking ------------------------------------------------------

    /**
     * Releases the mouse while the current step needs the cursor and no screen
     * is open, and grabs it back when that ends, unless a screen owns it.
     */
    private static boolean cursorReleased = false;

    private static void updateCursor() {
        Minecraft mc = Minecraft.getInstance();
        // No player means no world, as on the title screen. The flag is reset without touching the
        // mouse.
        if (mc.player == null) {
            cursorReleased = false;
            return;
        }

        boolean screenOpen = mc.screen != null;
        boolean want = ClientTutorial.active() && !screenOpen && ClientTutorial.needsCursor();
        // Acting only on changes keeps the mouse from being grabbed or released every tick.
        if (want == cursorReleased) {
            return;
        }

        // act on transition
        if (want) {
            mc.mouseHandler.releaseMouse();
        } else if (!screenOpen) {
            mc.mouseHandler.grabMouse();
        }
        cursorReleased = want;
    }

    /**
     * Runs at the start of the tick, before the game handles the queued key clicks, so a blocked
     * click is gone before it can act.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        // Runs before the lock check so the cursor is grabbed back even when no step is active.
        updateCursor();

        TutorialSpec.Step step = ClientTutorial.step();
        if (step == null || !step.lock().masksInput()) {
            return;
        }

        // A queued click on a blocked binding is thrown away, or it fires the instant the lock opens.
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping km : mc.options.keyMappings) {
            // Allow entries are compared with mapping names, for example "key.jump".
            if (!step.lock().allow().contains(km.getName())) {
                while (km.consumeClick()) {
                }
                // Also ends a binding held down since before the lock.
                km.setDown(false);
            }
        }
    }

    /**
     * Zeroes movement input only; mouselook stays.
     */
    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        TutorialSpec.Step step = ClientTutorial.step();
        if (step == null || !step.lock().movement()) {
            return;
        }
        event.getInput().leftImpulse = 0F;
        event.getInput().forwardImpulse = 0F;
        event.getInput().jumping = false;
        event.getInput().shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onScreenKey(ScreenEvent.KeyPressed.Pre event) {
        TutorialSpec.Step step = ClientTutorial.step();
        if (step == null) {
            return;
        }

        // Checked before masksInput, so a pinned screen refuses escape even when input is not
        // masked.
        if (step.lock().screenPin() && event.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) {
            // escape is refused while the step pins the screen
            event.setCanceled(true);
            return;
        }

        if (!step.lock().masksInput()) {
            return;
        }

        // only keys bound to an allowed mapping get through
        for (String allowed : step.lock().allow()) {
            // An allow name that matches no mapping lets no key through.
            KeyMapping km = binding(allowed);
            if (km != null && km.matches(event.getKeyCode(), event.getScanCode())) {
                return;
            }
        }
        event.setCanceled(true);
    }

    private static KeyMapping binding(String name) {
        for (KeyMapping km : Minecraft.getInstance().options.keyMappings) {
            if (km.getName().equals(name)) {
                return km;
            }
        }
        return null;
    }

    // --- lifecycle ----------------------------------------------------------

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs on every logout, so the next connection starts with cleared tutorial state.
        ClientTutorial.clear();
    }

    // /heylisten on the client: it is about what this machine can see
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        ClientCommands.register(event.getDispatcher());
    }
}
