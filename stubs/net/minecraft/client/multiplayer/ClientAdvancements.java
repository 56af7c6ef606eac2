// Stand-in for the game's ClientAdvancements: the advancement tree the server sent this client.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ClientAdvancements {
    private final Map<ResourceLocation, AdvancementHolder> tree = new HashMap<>();

    public void add(AdvancementHolder holder) {
        tree.put(holder.id(), holder);
    }

    public AdvancementHolder get(ResourceLocation id) {
        return tree.get(id);
    }
}
