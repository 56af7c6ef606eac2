// Stand-in for the game's InventoryScreen: the player's 46 slots where the game lays them out.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class InventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public InventoryScreen(Player player) {
        // A new menu is built here, where the game's InventoryScreen shows the player's own
        // inventory menu, whose result, crafting and armour slots sit on separate containers.
        super(new AbstractContainerMenu(), Component.literal("Crafting"));
        var slots = getMenu().slots;
        var items = player.getInventory();
        slots.add(new Slot(items.get(0), 154, 28));
        for (int i = 0; i < 4; i++) slots.add(new Slot(items.get(1 + i), 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        for (int i = 0; i < 4; i++) slots.add(new Slot(items.get(5 + i), 8, 8 + i * 18));
        for (int i = 0; i < 27; i++) slots.add(new Slot(items.get(9 + i), 8 + (i % 9) * 18, 84 + (i / 9) * 18));
        for (int i = 0; i < 9; i++) slots.add(new Slot(items.get(36 + i), 8 + i * 18, 142));
        slots.add(new Slot(items.get(45), 77, 62));
    }
}
