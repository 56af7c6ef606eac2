// Stand-in for the game's EntityArgument: one player, by name, @s (the source) or @p (the nearest).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String s = reader.getString().substring(start, reader.getCursor());
        // Only @s, @p and plain names pass here; the game's player argument also takes UUIDs and
        // selectors with bracketed options.
        if (s.equals("@s") || s.equals("@p") || s.matches("[A-Za-z0-9_]{1,16}")) return s;
        reader.setCursor(start);
        throw new CommandSyntaxException("Invalid name or UUID", reader);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        String selector = ctx.getArgument(name, String.class);
        CommandSourceStack src = ctx.getSource();
        if (selector.equals("@s")) return src.getPlayerOrException();
        Vec3 at = src.getPosition();
        return src.getServer().getPlayerList().getPlayers().stream()
                .filter(p -> selector.equals("@p") || p.getGameProfile().getName().equalsIgnoreCase(selector))
                .min(Comparator.comparingDouble(p -> Math.pow(p.getX() - at.x(), 2) + Math.pow(p.getY() - at.y(), 2)
                        + Math.pow(p.getZ() - at.z(), 2)))
                .orElseThrow(() -> new CommandSyntaxException("No player was found"));
    }
}
