// Stand-in for the game's BuiltInRegistries: items, blocks, entity types and sound events by id.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /**
     * An unknown id makes a new item here; the game gives air instead.
     */
    public static final Registry<Item> ITEM = new Registry<>(Item::new, Item::id);
    public static final Registry<Block> BLOCK = new Registry<>(Block::new, Block::id);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(EntityType::new, EntityType::id);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(SoundEvent::new, SoundEvent::getLocation);
}
