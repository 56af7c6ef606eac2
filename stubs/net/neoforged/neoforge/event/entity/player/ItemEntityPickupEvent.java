// Stand-in for NeoForge's ItemEntityPickupEvent: a player picked up an item.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    public static class Post extends ItemEntityPickupEvent {
        private final Player player;
        private final ItemStack originalStack;

        /**
         * No item entity or current stack here, unlike NeoForge's Post.
         */
        public Post(Player player, ItemStack originalStack) {
            this.player = player;
            this.originalStack = originalStack;
        }

        public Player getPlayer() { return player; }
        public ItemStack getOriginalStack() { return originalStack; }
    }
}
