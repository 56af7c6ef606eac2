// Stand-in for the game's GuiEventListener: anything on a screen that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean isMouseOver(double x, double y) { return false; }
}
