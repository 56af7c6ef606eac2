// Stand-in for NeoForge's BlockEvent: a block placed or broken.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/**
 * Carries no level or position, and neither subclass is cancellable, unlike NeoForge's BlockEvent.
 */
public abstract class BlockEvent extends Event {
    private final BlockState state;

    protected BlockEvent(BlockState state) {
        this.state = state;
    }

    public BlockState getState() { return state; }

    public static class EntityPlaceEvent extends BlockEvent {
        private final Entity entity;

        public EntityPlaceEvent(Entity entity, BlockState placed) {
            super(placed);
            this.entity = entity;
        }

        public Entity getEntity() { return entity; }
        public BlockState getPlacedBlock() { return getState(); }
    }

    public static class BreakEvent extends BlockEvent {
        private final Player player;

        public BreakEvent(Player player, BlockState state) {
            super(state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
    }
}
