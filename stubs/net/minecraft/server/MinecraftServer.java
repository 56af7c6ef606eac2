// Stand-in for the game's MinecraftServer: its players, levels and commands.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Map<ResourceLocation, ServerLevel> levels = new HashMap<>();

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }

    public ServerLevel getLevel(ResourceLocation dimension) {
        // Any id makes a new level here; the game's getLevel takes a ResourceKey and returns null
        // for a dimension it lacks.
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(new ResourceKey<>(d)));
    }

    public ServerLevel overworld() {
        return getLevel(ResourceLocation.parse("overworld"));
    }

    /** The server console: permission 4, feedback to the server log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(m -> LoggerFactory.getLogger("Server").info(m.getString()), "Server", 4, this,
                null, overworld(), new Vec3(0, 0, 0), false);
    }
}
