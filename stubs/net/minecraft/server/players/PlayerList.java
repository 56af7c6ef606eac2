// Stand-in for the game's PlayerList: who is online, and the saved data of those who left.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, CompoundTag> saved = new HashMap<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A player joins; one who was here before gets their saved data back. */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag data = saved.get(player.getUUID());
        if (data != null) player.getPersistentData().merge(data);
        players.add(player);
    }

    /** A player leaves; their data is saved. */
    public void remove(ServerPlayer player) {
        saved.put(player.getUUID(), player.getPersistentData().copy());
        players.remove(player);
    }

    /** After a death: a new body for the same player, in the old one's place. Its data starts empty. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer fresh = new ServerPlayer(old.getServer(), old.serverLevel(), old.getGameProfile(),
                old.getPermissionLevel());
        fresh.connection = old.connection;
        fresh.setPos(old.getX(), old.getY(), old.getZ());
        players.set(players.indexOf(old), fresh);
        return fresh;
    }
}
