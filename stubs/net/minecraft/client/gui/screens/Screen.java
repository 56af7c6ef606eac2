// Stand-in for the game's Screen: a titled screen with its widgets, laid out when it opens.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Screen {
    private final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    public int width;
    public int height;

    public Screen(Component title) {
        this.title = title;
    }

    public List<? extends GuiEventListener> children() { return children; }

    protected void addRenderableWidget(AbstractWidget widget) {
        children.add(widget);
    }

    /** Called with the gui-scaled window size each time the screen opens. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {}

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA0101010);
        g.drawString(net.minecraft.client.Minecraft.getInstance().font, title.getString(), 8, 8, 0xFFFFFF, true);
        for (GuiEventListener c : children) {
            if (c instanceof AbstractWidget w) w.render(g);
        }
    }
}
