// Stand-in for the game's CommandSourceStack: who runs a command, with what permission, where
// its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final String textName;
    private final int permission;
    private final MinecraftServer server;
    private final Entity entity;
    private final ServerLevel level;
    private final Vec3 position;
    private final boolean silent;

    public CommandSourceStack(Consumer<Component> output, String textName, int permission, MinecraftServer server,
                              Entity entity, ServerLevel level, Vec3 position, boolean silent) {
        this.output = output;
        this.textName = textName;
        this.permission = permission;
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public Vec3 getPosition() { return position; }
    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** To this source and, with broadcast, to the other operators; a suppressed source tells no one. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        if (silent) return;
        Component m = message.get();
        output.accept(m);
        // No game rules are read here: the game also needs sendCommandFeedback on, logs to the
        // console under logAdminCommands, and picks operators from the op list rather than by
        // permission level.
        if (broadcast && server != null) {
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != entity && op.hasPermissions(2)) {
                    op.sendSystemMessage(Component.literal("[" + textName + ": " + m.getString() + "]")
                            .withStyle(ChatFormatting.GRAY).withStyle(ChatFormatting.ITALIC));
                }
            }
        }
    }

    public void sendFailure(Component message) {
        // The message is flattened to plain text before it turns red, so its own styling is lost,
        // unlike the game, which keeps the component whole.
        if (!silent) output.accept(Component.literal(message.getString()).withStyle(ChatFormatting.RED));
    }

    public CommandSourceStack withEntity(Entity e) {
        // A non-player entity keeps the old name here, while the game's withEntity names the
        // source after any entity.
        String name = e instanceof ServerPlayer p ? p.getGameProfile().getName() : textName;
        return new CommandSourceStack(output, name, permission, server, e, level, position, silent);
    }

    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(output, textName, permission, server, entity, l, position, silent);
    }

    public CommandSourceStack withPosition(Vec3 pos) {
        return new CommandSourceStack(output, textName, permission, server, entity, level, pos, silent);
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(output, textName, level, server, entity, this.level, position, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(output, textName, permission, server, entity, level, position, true);
    }
}
