// Stand-in for NeoForge's RenderGuiEvent: the HUD has been drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    /**
     * Carries no partial tick, unlike NeoForge's Post.
     */
    public static class Post extends RenderGuiEvent {
        private final GuiGraphics graphics;

        public Post(GuiGraphics graphics) {
            this.graphics = graphics;
        }

        public GuiGraphics getGuiGraphics() { return graphics; }
    }
}
