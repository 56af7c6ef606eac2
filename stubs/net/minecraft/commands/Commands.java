// Stand-in for the game's Commands: the server's command tree. Of the game's own commands it holds
// only /give, which the quest starter's reward runs.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        // One named player and a bare item id are taken here; the game's /give accepts a
        // multi-target player selector and an item with components.
        dispatcher.register(literal("give").requires(s -> s.hasPermission(2))
                .then(argument("targets", EntityArgument.player())
                        .then(argument("item", ResourceLocationArgument.id())
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"),
                                        ResourceLocationArgument.getId(ctx, "item"), "1"))
                                .then(argument("count", StringArgumentType.word())
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"),
                                                ResourceLocationArgument.getId(ctx, "item"),
                                                StringArgumentType.getString(ctx, "count")))))));
    }

    private static int give(CommandSourceStack src, ServerPlayer target, ResourceLocation item, String count)
            throws CommandSyntaxException {
        int n;
        try {
            // Any integer passes here, zero and negatives included, unlike the game's count
            // argument, which starts at 1.
            n = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + count + "'");
        }
        target.add(new ItemStack(BuiltInRegistries.ITEM.get(item), n));
        src.sendSuccess(() -> Component.literal("Gave " + n + " [" + item + "] to " + target.getGameProfile().getName()), true);
        // The count given is returned here, where the game's /give returns the number of target
        // players.
        return n;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line; a failure is reported to the source, never thrown. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger(Commands.class).error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
