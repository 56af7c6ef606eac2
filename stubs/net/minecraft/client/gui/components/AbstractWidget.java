// Stand-in for the game's AbstractWidget: a labelled box on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Component message;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }

    @Override
    public boolean isMouseOver(double mx, double my) {
        // Only visibility is checked here; the game's widget also has to be active to count as
        // under the mouse.
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public abstract void onClick();

    public void render(GuiGraphics g) {
        if (!visible) return;
        // A flat grey box with a black outline stands in for the game's textured button sprite.
        g.fill(x, y, x + width, y + height, 0xFF6F6F6F);
        g.renderOutline(x, y, width, height, 0xFF000000);
        String label = message.getString();
        g.drawString(Minecraft.getInstance().font, label, x + (width - Minecraft.getInstance().font.width(label)) / 2,
                y + (height - 8) / 2, 0xFFFFFF, true);
    }
}
