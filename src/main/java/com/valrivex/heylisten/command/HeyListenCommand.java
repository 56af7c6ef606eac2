/*
 * Registers the operator command tree for /heylisten, its /hl alias and an optional /tutorial
 * alias, and routes each subcommand to a handler. Every handler reports through chat lines built
 * by line() and returns an int as the command result, usually a count or 1 and 0 for success and
 * failure. The handlers call into TutorialRegistry, ConfigTutorials, TutorialManager and
 * PlayerProgress. Subcommands that name no target player act on the sender, and they fail when the
 * sender is not a player.
 */
package com.valrivex.heylisten.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.valrivex.heylisten.Config;
import com.valrivex.heylisten.runtime.PlayerProgress;
import com.valrivex.heylisten.runtime.TutorialManager;
import com.valrivex.heylisten.tutorial.ConfigTutorials;
import com.valrivex.heylisten.tutorial.TutorialRegistry;
import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.io.IOException;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * /heylisten (alias /hl, and /tutorial when enabled in the config): listing, validating, creating,
 * starting, stopping and resetting tutorials. Operators only.
 */
public final class HeyListenCommand {

    /**
     * The lambda calls TutorialRegistry.ids() on every suggestion request, so tab completion
     * reflects the registry as it is when the player types.
     */
    private static final SuggestionProvider<CommandSourceStack> TUTORIAL_IDS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(TutorialRegistry.ids(), builder);

    private HeyListenCommand() {}

    /**
     * The main tree must be registered first, because each alias needs the returned node as its
     * redirect target.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The aliases redirect to this node and so share its whole subtree. A redirect skips the
        // target's own requirement, so each alias repeats it.
        LiteralCommandNode<CommandSourceStack> main = d.register(build("heylisten"));
        d.register(Commands.literal("hl").requires(s -> s.hasPermission(2)).redirect(main));

        // The config flag is read only here, at registration, so changing it has no effect until
        // the commands are registered again.
        if (Config.TUTORIAL_ALIAS.get()) {
            d.register(Commands.literal("tutorial").requires(s -> s.hasPermission(2)).redirect(main));
        }
    }

    /**
     * Only the root carries the requirement; the child nodes need no check of their own because
     * they can only be reached through it. All subcommands hang directly off the root. In "start
     * <tutorial>", an empty step string is passed when no "from <step>" is given, and "from"
     * exists only on the self form. A target player and a starting step cannot be combined. In
     * "new", Brigadier prefers a matching literal child, so a bare name of "tutorial" or "quest"
     * is read as that keyword. Names are single words, while a step can be a quoted string.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> build(String root) {
        // Permission level 2 for the whole tree.
        return Commands.literal(root)
                .requires(s -> s.hasPermission(2))

                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))

                .then(Commands.literal("validate")
                        .executes(ctx -> validate(ctx.getSource())))

                .then(Commands.literal("start")
                        .then(Commands.argument("tutorial", ResourceLocationArgument.id())
                                .suggests(TUTORIAL_IDS)
                                .executes(ctx -> start(ctx.getSource(),
                                        ctx.getSource().getPlayerOrException(), idOf(ctx), ""))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> start(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target"), idOf(ctx), "")))
                                .then(Commands.literal("from")
                                        .then(Commands.argument("step", StringArgumentType.string())
                                                .executes(ctx -> start(ctx.getSource(),
                                                        ctx.getSource().getPlayerOrException(),
                                                        idOf(ctx), StringArgumentType.getString(ctx, "step")))))))

                        .then(Commands.literal("new")
                                .then(Commands.literal("tutorial")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> create(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"), false))))
                                .then(Commands.literal("quest")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> create(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"), true))))
                                // a bare name makes a tutorial
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(ctx -> create(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"), false))))

                        .then(Commands.literal("reload")
                                .executes(ctx -> reloadConfig(ctx.getSource())))

                        .then(Commands.literal("resume")
                                .executes(ctx -> resume(ctx.getSource(), ctx.getSource().getPlayerOrException())))

                        .then(Commands.literal("stop")
                                .executes(ctx -> stop(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> stop(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target")))))

                        .then(Commands.literal("reset")
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> reset(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target")))))

                        .then(Commands.literal("vars")
                                .executes(ctx -> vars(ctx.getSource(), ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> vars(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "target")))));
    }

    /**
     * Turns the parsed resource location into the registry key used by the handlers.
     */
    private static String idOf(CommandContext<CommandSourceStack> ctx) {
        // For example, "intro" parses as minecraft:intro and becomes "intro", and "mypack:intro"
        // stays "mypack:intro". An explicit "minecraft:intro" also becomes "intro".
        ResourceLocation loc = ResourceLocationArgument.getId(ctx, "tutorial");

        // An id typed without a namespace parses as minecraft:, so those are looked up by path alone.
        return "minecraft".equals(loc.getNamespace()) ? loc.getPath() : loc.toString();
    }

    /**
     * Prints every loaded tutorial and returns how many there are, so the result is 0 when the
     * registry is empty.
     */
    private static int list(CommandSourceStack src) {
        if (TutorialRegistry.all().isEmpty()) {
            src.sendSuccess(() -> line("No tutorials loaded. Drop a .json in config/heylisten/tutorials/ and run /reload.",
                    ChatFormatting.GRAY), false);
            src.sendSuccess(() -> line("That folder has a HOW-TO-WRITE-A-TUTORIAL.md in it. A pack can also ship them in data/<pack>/heylisten/tutorials/.",
                    ChatFormatting.GRAY), false);
            return 0;
        }

        src.sendSuccess(() -> line("Tutorials loaded:", ChatFormatting.GOLD), false);
        for (TutorialSpec.Tutorial t : TutorialRegistry.all()) {
            // For example, a tutorial with 5 steps and 2 problems prints as "  intro  (5 steps, 2
            // problems)  [source]". Such a line is shown in yellow instead of white.
            String s = "  " + t.id() + "  (" + t.steps().size() + " steps"
                    + (t.problems().isEmpty() ? "" : ", " + t.problems().size() + " problems")
                    + ")  [" + TutorialRegistry.sourceOf(t.id()) + "]";
            src.sendSuccess(() -> line(s, t.problems().isEmpty() ? ChatFormatting.WHITE : ChatFormatting.YELLOW), false);
        }

        return TutorialRegistry.all().size();
    }

    /**
     * Gathers two kinds of problems: config files that failed to load, and problems recorded on
     * each loaded tutorial. It returns their combined count, which is 0 when nothing is wrong.
     */
    private static int validate(CommandSourceStack src) {
        int problems = 0;

        if (!ConfigTutorials.problems().isEmpty()) {
            src.sendSuccess(() -> line("config/heylisten/tutorials/ - files that did not load:", ChatFormatting.GOLD), false);
            for (String p : ConfigTutorials.problems()) {
                src.sendSuccess(() -> line("  " + p, ChatFormatting.RED), false);
                problems++;
            }
        }

        for (TutorialSpec.Tutorial t : TutorialRegistry.all()) {
            if (t.problems().isEmpty()) {
                continue;
            }
            src.sendSuccess(() -> line(t.id() + "  [" + TutorialRegistry.sourceOf(t.id()) + "]", ChatFormatting.GOLD), false);
            for (String p : t.problems()) {
                src.sendSuccess(() -> line("  " + p, ChatFormatting.RED), false);
                problems++;
            }
        }

        if (problems == 0) {
            src.sendSuccess(() -> line("All " + TutorialRegistry.all().size() + " tutorial(s) are clean: every step has a way out.",
                    ChatFormatting.GREEN), false);
        } else {
            // A copy is needed because the lambda can only capture an effectively final local, and
            // problems is changed in the loops.
            final int found = problems;
            src.sendSuccess(() -> line(found + " problem(s). Fix them and run /reload.", ChatFormatting.YELLOW), false);
        }

        return problems;
    }

    /**
     * Only a successful start is reported here, and it is sent with the broadcast flag so other
     * operators see it. A failed start returns 0 without a message from this method.
     */
    private static int start(CommandSourceStack src, ServerPlayer target, String id, String step) {
        boolean ok = TutorialManager.start(target, id, step);
        if (ok) {
            src.sendSuccess(() -> line("Started '" + id + "' for " + target.getGameProfile().getName(),
                    ChatFormatting.GREEN), true);
        }
        return ok ? 1 : 0;
    }

    /**
     * Writes a new tutorial or quest file, then reloads the config tutorials so the new id is in
     * the registry straight away. An I/O error is sent as a failure with its message.
     */
    private static int create(CommandSourceStack src, String name, boolean quest) {
        String id;
        try {
            id = ConfigTutorials.create(name, quest);
        } catch (IOException e) {
            src.sendFailure(Component.literal("Could not write the file: " + e.getMessage()));
            return 0;
        }

        // ConfigTutorials.create signals an existing file by returning null, not by throwing.
        if (id == null) {
            // a file with that name already exists
            src.sendSuccess(() -> line("There is already a tutorial file called '" + name + "'. Pick another name, or edit that one.",
                    ChatFormatting.YELLOW), false);
            return 0;
        }

        // Without this reload, the new file would not be listed or startable until the next
        // reload.
        TutorialRegistry.reloadConfig();

        src.sendSuccess(() -> line("Created " + (quest ? "quest " : "tutorial ") + id, ChatFormatting.GREEN), false);
        src.sendSuccess(() -> line("  " + ConfigTutorials.fileFor(name), ChatFormatting.WHITE), false);
        src.sendSuccess(() -> line("Edit that file, then /heylisten reload and /heylisten start " + id, ChatFormatting.GRAY), false);
        src.sendSuccess(() -> line("HOW-TO-WRITE-A-TUTORIAL.md in that folder is the complete format, every key and every legal value.",
                ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Returns the count reported by TutorialRegistry.reloadConfig. Load failures are counted here,
     * and /heylisten validate lists them.
     */
    private static int reloadConfig(CommandSourceStack src) {
        int n = TutorialRegistry.reloadConfig();
        src.sendSuccess(() -> line("Reloaded " + n + " tutorial(s) from config/heylisten/tutorials.", ChatFormatting.GREEN), false);

        if (!ConfigTutorials.problems().isEmpty()) {
            src.sendSuccess(() -> line(ConfigTutorials.problems().size() + " file(s) did not load. /heylisten validate says why.",
                    ChatFormatting.YELLOW), false);
        }

        return n;
    }

    /**
     * Only acts on the sender. Already running counts as failure, so resume is never attempted
     * over an active tutorial.
     */
    private static int resume(CommandSourceStack src, ServerPlayer target) {
        if (TutorialManager.isRunning(target)) {
            src.sendSuccess(() -> line("Already in a tutorial.", ChatFormatting.GRAY), false);
            return 0;
        }
        if (!TutorialManager.resume(target)) {
            src.sendSuccess(() -> line("Nothing to resume. /heylisten list shows what there is.", ChatFormatting.GRAY), false);
            return 0;
        }
        return 1;
    }

    /**
     * Returns 0 and leaves everything alone when the target has no running tutorial. Otherwise the
     * stop is broadcast to operators.
     */
    private static int stop(CommandSourceStack src, ServerPlayer target) {
        if (!TutorialManager.isRunning(target)) {
            src.sendSuccess(() -> line(target.getGameProfile().getName() + " is not in a tutorial.", ChatFormatting.GRAY), false);
            return 0;
        }
        // release ends the tutorial and frees its locks
        TutorialManager.release(target);
        src.sendSuccess(() -> line("Stopped, and every lock released.", ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Unlike stop, this runs even when no tutorial is active, and it always returns 1.
     */
    private static int reset(CommandSourceStack src, ServerPlayer target) {
        // End the running tutorial first, then wipe stored progress and variables.
        TutorialManager.release(target);
        PlayerProgress.clear(target);
        src.sendSuccess(() -> line("Cleared all tutorial progress and variables for " + target.getGameProfile().getName(),
                ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Lists every stored variable of the target and returns how many there are, or 0 with a notice
     * when there are none.
     */
    private static int vars(CommandSourceStack src, ServerPlayer target) {
        Set<String> keys = PlayerProgress.varKeys(target);
        if (keys.isEmpty()) {
            src.sendSuccess(() -> line("No variables set.", ChatFormatting.GRAY), false);
            return 0;
        }
        src.sendSuccess(() -> line(target.getGameProfile().getName() + ":", ChatFormatting.GOLD), false);
        for (String k : keys) {
            String s = "  " + k + " = " + PlayerProgress.var(target, k);
            src.sendSuccess(() -> line(s, ChatFormatting.WHITE), false);
        }
        return keys.size();
    }

    /**
     * Wraps a plain string as a single-colour chat component, which all handler messages use.
     */
    private static Component line(String s, ChatFormatting c) {
        return Component.literal(s).withStyle(c);
    }
}
