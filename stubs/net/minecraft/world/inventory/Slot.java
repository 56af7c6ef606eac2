// Stand-in for the game's Slot: a position in its screen and the stack it shows.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int x;
    public final int y;
    private final ItemStack item;

    public Slot(ItemStack item, int x, int y) {
        this.item = item;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return item; }
    public boolean isActive() { return true; }
}
