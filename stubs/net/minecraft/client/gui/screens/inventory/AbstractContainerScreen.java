// Stand-in for the game's AbstractContainerScreen: a centred panel of slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    private int leftPos;
    private int topPos;

    public AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() { return menu; }
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    /** The index of the slot at this point, or -1. */
    public int findSlot(double x, double y) {
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            // Only the exact 16x16 square counts here, while the game's hover test widens each
            // slot by one pixel on every side.
            if (x >= leftPos + s.x && x < leftPos + s.x + 16 && y >= topPos + s.y && y < topPos + s.y + 16) return i;
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA0101010);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        for (Slot s : menu.slots) {
            int x = leftPos + s.x, y = topPos + s.y;
            g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            // Every count is printed here, 1 included, starting at the slot's centre, while the
            // game leaves out a count of 1 and right-aligns it at the slot's lower corner.
            if (!s.getItem().isEmpty()) {
                // no item models here: a swatch coloured by the item id, and its count
                g.fill(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | s.getItem().getItem().id().hashCode());
                g.drawString(Minecraft.getInstance().font, String.valueOf(s.getItem().getCount()), x + 8, y + 8, 0xFFFFFF, true);
            }
        }
    }
}
