// Stand-in for the game's ServerPlayer: a player on the server, with a permission level and the
// connection to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    /** Set up by the game when the player joins. */
    public Connection connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level; }
    public int getPermissionLevel() { return permissionLevel; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
    }

    /** Shown in this player's chat. */
    public void sendSystemMessage(Component message) {
        if (connection != null) connection.chat(message);
    }

    /** The source for commands this player types: their own name, permission and position. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, getGameProfile().getName(), permissionLevel, server,
                this, serverLevel(), position(), false);
    }
}
