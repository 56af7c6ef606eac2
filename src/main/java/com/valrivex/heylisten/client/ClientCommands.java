/*
 * Registers four client-side /heylisten subcommands: listing what CharacterStore found together
 * with its problems, describing the parents resolvable on the current screen, rescanning the
 * character folders, and opening the tutorials folder. The /hl alias always redirects to the same
 * node, and /tutorial does too when Config.TUTORIAL_ALIAS is on, so every subcommand works under
 * each name. Each reply is a styled chat line sent through say().
 */
package com.valrivex.heylisten.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.valrivex.heylisten.Config;
import com.valrivex.heylisten.tutorial.ConfigTutorials;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class ClientCommands {

    private ClientCommands() {}

    /**
     * Client-side tree with four subcommands, none taking arguments, under /heylisten and the same
     * aliases as the server tree.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // register returns the built node, and the aliases below redirect to it.
        LiteralCommandNode<CommandSourceStack> main = d.register(Commands.literal("heylisten")
                .then(Commands.literal("characters").executes(ctx -> characters(ctx.getSource())))
                .then(Commands.literal("debug").executes(ctx -> debug(ctx.getSource())))
                .then(Commands.literal("rescan").executes(ctx -> rescan(ctx.getSource())))
                .then(Commands.literal("folder").executes(ctx -> folder(ctx.getSource()))));
        d.register(Commands.literal("hl").redirect(main));
        // Read once at registration, so changing the setting takes effect only when commands are
        // registered again.
        if (Config.TUTORIAL_ALIAS.get()) {
            d.register(Commands.literal("tutorial").redirect(main));
        }
    }

    private static int characters(CommandSourceStack src) {
        // The first use triggers a scan; later uses show the cached results until rescan runs.
        CharacterStore.ensureScanned();
        Map<String, CharacterStore.Character> all = CharacterStore.all();
        if (all.isEmpty()) {
            say(src, "No characters found. Drop a folder with a neutral.png into:", ChatFormatting.GRAY);
            say(src, "  " + CharacterStore.root(), ChatFormatting.WHITE);
        } else {
            say(src, all.size() + " character(s):", ChatFormatting.GOLD);
            for (CharacterStore.Character c : all.values()) {
                say(src, "  " + c.id + "  ->  " + String.join(", ", c.expressions.keySet()), ChatFormatting.WHITE);
            }
        }
        if (!CharacterStore.problems().isEmpty()) {
            say(src, "Problems:", ChatFormatting.YELLOW);
            for (String p : CharacterStore.problems()) {
                say(src, "  " + p, ChatFormatting.RED);
            }
        }
        // The command result is the number of characters, 0 when none were found.
        return all.size();
    }

    private static int debug(CommandSourceStack src) {
        say(src, "Parents resolvable on this screen:", ChatFormatting.GOLD);
        for (String line : ParentResolver.describeScreen(Minecraft.getInstance().screen)) {
            say(src, "  " + line, ChatFormatting.WHITE);
        }
        return 1;
    }

    private static int folder(CommandSourceStack src) {
        // This is the tutorials root from ConfigTutorials, not the character root.
        Path dir = ConfigTutorials.root();
        try {
            // makes it if it does not exist
            Files.createDirectories(dir);
            Util.getPlatform().openFile(dir.toFile());
            say(src, "Opened " + dir, ChatFormatting.GREEN);
        } catch (Exception e) {
            say(src, "Could not open it here. The folder is:", ChatFormatting.YELLOW);
            say(src, "  " + dir, ChatFormatting.WHITE);
        }
        return 1;
    }

    private static int rescan(CommandSourceStack src) {
        // Always rescans, releasing the previous textures first, unlike the lazy scan in
        // characters().
        CharacterStore.scan();
        say(src, "Rescanned character folders: " + CharacterStore.all().size() + " found.", ChatFormatting.GREEN);
        return 1;
    }

    private static void say(CommandSourceStack src, String s, ChatFormatting c) {
        // The false flag keeps the reply from being broadcast to other operators.
        src.sendSuccess(() -> Component.literal(s).withStyle(c), false);
    }
}
