// Stand-in for the game's Player: a profile, a game mode and the inventory in the order the
// inventory screen shows it (0 result, 1-4 crafting, 5-8 armour, 9-35 main, 36-44 hotbar, 45 offhand).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final List<ItemStack> inventory = new ArrayList<>(Collections.nCopies(46, ItemStack.EMPTY));

    public Player(Level level, GameProfile profile) {
        super(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("player")), level, profile.getId());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }
    public List<ItemStack> getInventory() { return inventory; }
    public boolean isSpectator() { return false; }
    public boolean isCreative() { return false; }

    /** Stacks onto a matching stack, else fills the first empty hotbar then main slot. */
    public boolean add(ItemStack stack) {
        int free = -1;
        for (int s : IntStream.concat(IntStream.rangeClosed(36, 44), IntStream.rangeClosed(9, 35)).toArray()) {
            ItemStack here = inventory.get(s);
            if (!here.isEmpty() && here.getItem() == stack.getItem()) {
                here.grow(stack.getCount());
                return true;
            }
            if (here.isEmpty() && free < 0) free = s;
        }
        if (free < 0) return false;
        inventory.set(free, stack.copy());
        return true;
    }
}
