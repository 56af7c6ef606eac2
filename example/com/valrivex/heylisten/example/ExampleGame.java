/*
 * Runs the mod inside a small simulated game driven by typed lines. The constructor builds the mod
 * on modBus and registers its client-listing subscriber classes on gameBus. It then registers
 * server and client commands, loads the data packs and logs in the local player. Each line() picks
 * an actor: slash lines go to command(), the rest to play(), which posts the game events the real
 * game would. After every line, deliver() drains both sides' connections and frame() redraws the
 * client. The methods share mc.player, mc.screen and the key mappings' state: key(), walk() and
 * clientTick() read and write them, and tick() runs the server side first, then the client tick.
 */
package com.valrivex.heylisten.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.valrivex.heylisten.HeyListen;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The game's part, and no more: loads the mod as NeoForge does, runs a server with one local client
 * (the operator "Dev"), and plays typed lines for that player. README.md lists the lines.
 */
public final class ExampleGame {
    /**
     * The one player with a client: join() gives only this name operator level 4, line() acts as
     * it unless a line starts with "as", and clientOnly() refuses screen and key lines for anyone
     * else.
     */
    private static final String LOCAL = "Dev";
    /**
     * Escape has no key mapping, so key() uses this code directly when the name is "escape".
     */
    private static final int ESCAPE = GLFW.GLFW_KEY_ESCAPE;

    private final Path gameDir;
    private final PrintStream out;
    /**
     * modBus carries only the mod's construction and the payload registration; every game, tick,
     * input and render event goes on gameBus.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    private final IEventBus gameBus = BusBuilder.builder().build();
    private final MinecraftServer server = new MinecraftServer();
    private final Minecraft mc;
    /**
     * Filled by RegisterClientCommandsEvent; command() tries it first for the local player and
     * falls back to the server tree.
     */
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /**
     * Collected once in the constructor and never replaced, so a data pack reload reaches only the
     * listeners registered at startup.
     */
    private final List<SimpleJsonResourceReloadListener> reloadListeners;
    /**
     * One Input reused every client tick. clientTick() rewrites its fields and posts it, so a
     * subscriber can change them before the tick reads forwardImpulse back.
     */
    private final Input input = new Input();

    public ExampleGame(Path gameDir, PrintStream out) throws Exception {
        this.gameDir = gameDir;
        this.out = out;
        // The absolute paths are set from gameDir before the mod is constructed, so the mod's
        // config folder resolves under gameDir.
        FMLPaths.loadAbsolutePaths(gameDir);
        new HeyListen(modBus, new ModContainer(HeyListen.MODID));
        // Posted right after construction, so the mod's payload types are registered before any
        // player joins or any packet is sent.
        modBus.post(new RegisterPayloadHandlersEvent());
        // modClasses() returns the classes in sorted path order, so subscribers register in a
        // stable order. A class without the annotation, or one whose dists leave out CLIENT, is
        // not registered.
        for (Class<?> c : modClasses()) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            // this game is a client with its own server, so both sides' subscribers are wanted
            if (sub != null && Arrays.asList(sub.value()).contains(Dist.CLIENT)) gameBus.register(c);
        }
        // Each sound the client plays is printed as a "[sound]" line, which is how tests see a
        // sound without audio.
        mc = new Minecraft(new Window(1280, 720, 2), gameBus, s -> out.println("[sound] " + s));
        // Registered before RegisterCommandsEvent, so the mod's commands join a tree that already
        // has /reload. Permission 2 lets the local player (level 4) run it but not players who
        // join at level 0.
        server.getCommands().getDispatcher().register(Commands.literal("reload").requires(s -> s.hasPermission(2))
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
                    reload();
                    return 1;
                }));
        // Server commands first, then the client tree; the reload listeners are gathered next so
        // reload() below has them.
        gameBus.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        gameBus.post(new RegisterClientCommandsEvent(clientCommands));
        reloadListeners = gameBus.post(new AddReloadListenerEvent()).getListeners();
        // The first load runs before anyone joins, so tutorials from config and data packs already
        // exist when the local player logs in.
        reload();
        // Joining last means the login event finds the commands, tutorials and client connection
        // all in place.
        join(LOCAL);
    }

    /** The mod's classes, found where the game would scan them: beside HeyListen. */
    private static List<Class<?>> modClasses() throws Exception {
        // The folder HeyListen was loaded from, so the walk below finds the compiled classes as
        // files under it.
        Path root = Path.of(HeyListen.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root.resolve("com/valrivex/heylisten"))) {
            // Sorted so the classes load, and later register, in the same order on every run.
            for (Path f : walk.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                // A path is turned into a class name, backslashes first so Windows paths work too.
                // For example com/valrivex/heylisten/Config.class becomes
                // com.valrivex.heylisten.Config.class, and cutting the last 6 characters removes
                // ".class". Nested classes such as A$B.class load the same way.
                String name = root.relativize(f).toString().replace('\\', '/').replace('/', '.');
                out.add(Class.forName(name.substring(0, name.length() - 6)));
            }
        }
        return out;
    }

    /** The game's data pack reload: every pack folder under datapacks/, in name order. */
    private void reload() {
        // With no datapacks folder the list stays empty, and the listeners still reload with no
        // packs, so config-only tutorials load.
        List<Path> packs = new ArrayList<>();
        Path dir = gameDir.resolve("datapacks");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                // Only folders count as packs; loose files in datapacks/ are ignored, and sorting
                // gives name order, so pack a comes before pack b.
                list.filter(Files::isDirectory).sorted().forEach(packs::add);
            } catch (IOException e) {
                // Rethrown unchecked because reload() also runs inside the /reload command lambda,
                // which cannot throw IOException.
                throw new java.io.UncheckedIOException(e);
            }
        }
        // Each listener gets its own ResourceManager over the same pack list.
        for (SimpleJsonResourceReloadListener l : reloadListeners) l.reload(new ResourceManager(packs), ProfilerFiller.EMPTY);
    }

    /** The running server, for looking at what it stores. */
    public MinecraftServer server() {
        return server;
    }

    private void game(String s) {
        out.println("[game] " + s);
    }

    private ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /** The local player is an operator, at level 4; the others are not. */
    private ServerPlayer join(String name) {
        boolean local = name.equals(LOCAL);
        // A name-based UUID, so the same name gets the same UUID each time it joins.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // Level 4 for the local player, 0 for any other, which decides who may run /reload and
        // other permission-gated commands.
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, local ? 4 : 0);
        // only the local player has a client here; the others' packets are shown, not handled
        p.connection = new Connection(true, local ? () -> mc.player : null, this::net,
                c -> out.println("[" + name + "] " + c.getString()));
        if (local) {
            // The client's player is created before its connection, because the server side's
            // supplier above reads mc.player when a packet arrives.
            mc.player = new LocalPlayer(p.level(), profile);
            // The client's peer is looked up by name on each use, so after a respawn replaces the
            // ServerPlayer, packets reach the fresh one.
            ClientPacketListener listener = new ClientPacketListener(new Connection(false, () -> player(LOCAL),
                    this::net, null));
            // the advancement tree the server sends at login, the part the mod's tutorials name
            for (String[] a : new String[][]{{"story/root", "Minecraft"}, {"story/mine_stone", "Stone Age"},
                    {"story/upgrade_tools", "Getting an Upgrade"}}) {
                // The ids have no namespace, so ResourceLocation.parse reads them in the minecraft
                // namespace, e.g. "story/root" becomes minecraft:story/root.
                listener.getAdvancements().add(advancement(ResourceLocation.parse(a[0]), a[1]));
            }
            mc.setConnection(listener);
        }
        // The player is in the list before PlayerLoggedInEvent fires, so subscribers can look it
        // up and send packets at once.
        server.getPlayerList().placeNewPlayer(p);
        game(name + " joined the game");
        gameBus.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    private static AdvancementHolder advancement(ResourceLocation id, String title) {
        // The holder carries only the id and a display title; tests that earn an advancement pass
        // its path as the title.
        return new AdvancementHolder(id, new Advancement(Optional.of(new DisplayInfo(Component.literal(title)))));
    }

    /** A packet delivered, its fields cut short. */
    private void net(String s) {
        // At most 160 characters are printed: a 200-character packet shows its first 157 plus
        // "...", while one of exactly 160 prints whole.
        out.println("[net] " + (s.length() > 160 ? s.substring(0, 157) + "..." : s));
    }

    /** Plays one typed line; false once the game has quit. */
    public boolean line(String raw) throws Exception {
        String line = raw.strip();
        // A blank line is skipped without echo and does not deliver, tick or redraw.
        if (line.isEmpty()) return true;
        out.println("> " + line);
        String actor = LOCAL;
        if (line.startsWith("as ")) {
            // Splitting into at most 3 parts keeps the rest of the line whole, so "as Bob /say hi
            // there" gives actor Bob and line "/say hi there". "as Bob" alone leaves an empty
            // line, which play() reports as unknown.
            String[] parts = line.split(" ", 3);
            actor = parts[1];
            line = parts.length > 2 ? parts[2] : "";
        }
        ServerPlayer p = player(actor);
        String[] a = line.split(" ");
        // join, quit, wait and tick make sense with no actor online; any other line, slash
        // commands included, needs the actor to be a player.
        boolean needsPlayer = !a[0].equals("join") && !a[0].equals("quit") && !a[0].equals("wait") && !a[0].equals("tick");
        if (p == null && needsPlayer) {
            game(actor + " is not online");
            return true;
        }
        // Only the local player has a client, so only its slash lines try the client tree and only
        // it may run screen and key lines.
        boolean client = actor.equals(LOCAL);
        try {
            if (line.startsWith("/")) command(p, line.substring(1), client);
            else if (!play(p, a, client, raw)) return false;
        } catch (RuntimeException e) {
            game("could not do that: " + e);
        }
        // Packets are delivered even after a failed line, so anything sent before the failure
        // still arrives.
        deliver();
        // While a local player exists, a frame is drawn after every line so render-event
        // subscribers run once per line. The image is dropped; tests call frame() themselves to
        // read pixels.
        if (mc.player != null) frame();
        return true;
    }

    /** Both sides read their connections until nothing more arrives. */
    private void deliver() {
        boolean any;
        do {
            // Each flush reports whether it delivered anything. The loop repeats until one pass
            // delivers nothing, so replies sent while handling a packet go out on the next pass.
            any = mc.getConnection() != null && mc.getConnection().getConnection().flush();
            // Copied because handling a packet can change the player list while it is looped over.
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) any |= p.connection.flush();
        } while (any);
    }

    private void command(ServerPlayer p, String cmd, boolean client) {
        if (client) {
            try {
                // The client source has permission 0 and the client's player as its entity and
                // position.
                clientCommands.execute(cmd, new CommandSourceStack(c -> out.println("[" + LOCAL + "] " + c.getString()),
                        LOCAL, 0, null, mc.player, null, mc.player.position(), false));
                return;
            } catch (CommandSyntaxException notForTheClient) {
                // the game sends what the client tree cannot run on to the server
            }
        }
        // Reached for every other player, and for the local player when the client tree has no
        // such command.
        server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), cmd);
    }

    private boolean play(ServerPlayer p, String[] a, boolean client, String raw) throws Exception {
        // Blank when the actor is not online, which only join, quit, wait and tick allow.
        String name = p == null ? "" : p.getGameProfile().getName();
        switch (a[0]) {
            case "tab" -> {
                // the raw line, so a trailing space asks for the next word
                String partial = raw.stripLeading().substring(Math.min(4, raw.stripLeading().length())).replaceFirst("^/", "");
                // A LinkedHashSet drops suggestions that both trees offer and keeps server
                // suggestions ahead of client ones.
                LinkedHashSet<String> all = new LinkedHashSet<>(server.getCommands().getDispatcher()
                        .getCompletionSuggestions(partial, p.createCommandSourceStack()));
                if (client) all.addAll(clientCommands.getCompletionSuggestions(partial, null));
                game("completions: " + String.join(", ", all));
            }
            case "join" -> {
                if (player(a[1]) != null) game(a[1] + " is already online");
                else join(a[1]);
            }
            // With a name, that player leaves; an unknown name gives null, which fails and is
            // reported by line().
            case "leave" -> leave(a.length > 1 ? player(a[1]) : p);
            case "tick" -> {
                // One tick when no count is given; a count of 0 or less runs none.
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick();
            }
            // Real time passes with no ticks, so only time-based client behaviour, such as typing
            // text or compacting the panel, moves on.
            case "wait" -> Thread.sleep(Long.parseLong(a[1]));
            case "pickup" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1])),
                        a.length > 2 ? Integer.parseInt(a[2]) : 1);
                // The inventory gets a copy, so the event's stack keeps the picked-up count even
                // if the inventory changes it.
                p.add(stack.copy());
                game(name + " picked up " + stack);
                gameBus.post(new ItemEntityPickupEvent.Post(p, stack));
            }
            case "kill" -> {
                // The victim is made just for the event and never added to the world; the player
                // is the damage source.
                LivingEntity victim = new LivingEntity(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(a[1])),
                        p.level(), UUID.randomUUID());
                game(name + " killed " + victim.getType().id());
                gameBus.post(new LivingDeathEvent(victim, new DamageSource(p)));
            }
            case "place", "break" -> {
                BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[1])).defaultBlockState();
                game(name + (a[0].equals("place") ? " placed " : " broke ") + state.getBlock().id());
                // One block state feeds both cases; only the event type differs.
                gameBus.post(a[0].equals("place") ? new BlockEvent.EntityPlaceEvent(p, state) : new BlockEvent.BreakEvent(p, state));
            }
            case "use" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1])), 1);
                game(name + " used " + stack.getItem().id());
                gameBus.post(new PlayerInteractEvent.RightClickItem(p, stack));
            }
            case "advancement" -> {
                ResourceLocation id = ResourceLocation.parse(a[1]);
                game(name + " has made the advancement " + id);
                // An earned advancement is titled with its id's path, e.g.
                // minecraft:story/mine_stone gets "story/mine_stone".
                gameBus.post(new AdvancementEvent.AdvancementEarnEvent(p, advancement(id, id.getPath())));
            }
            case "goto" -> {
                p.setPos(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                // Only the local player's client copy is moved to match; other players have no
                // client.
                if (client) mc.player.setPos(p.getX(), p.getY(), p.getZ());
                game(name + " is at " + p.position());
            }
            case "dimension" -> {
                // The level is switched before the event fires, so subscribers see the player
                // already in the new dimension.
                p.setServerLevel(server.getLevel(ResourceLocation.parse(a[1])));
                game(name + " went to " + a[1]);
                gameBus.post(new PlayerEvent.PlayerChangedDimensionEvent(p));
            }
            case "die" -> die(p, client);
            case "walk" -> clientOnly(client, this::walk);
            case "open" -> clientOnly(client, () -> open(a[1]));
            case "close" -> clientOnly(client, () -> mc.setScreen(null));
            case "key" -> clientOnly(client, () -> key(a[1]));
            case "click" -> clientOnly(client, () -> click(Double.parseDouble(a[1]), Double.parseDouble(a[2])));
            case "screenshot" -> clientOnly(client, () -> {
                Path file = gameDir.resolve(a[1]);
                // A frame is drawn fresh for the file rather than reusing the one drawn after the
                // last line.
                ImageIO.write(frame(), "png", file.toFile());
                game("saved " + file);
            });
            case "quit" -> {
                // The stopping event runs first and deliver() follows, so any last packets it
                // sends still print. LoggingOut fires only if the local player is still online.
                gameBus.post(new ServerStoppingEvent(server));
                deliver();
                if (mc.player != null) gameBus.post(new ClientPlayerNetworkEvent.LoggingOut());
                game("server stopped");
                // False ends main's read loop without sending another quit.
                return false;
            }
            default -> game("unknown line: " + String.join(" ", a));
        }
        return true;
    }

    /**
     * Like Runnable but able to throw checked exceptions, so screenshot's ImageIO.write can run
     * inside clientOnly().
     */
    private interface Action {
        void run() throws Exception;
    }

    private void clientOnly(boolean client, Action action) throws Exception {
        if (client) action.run();
        else game("only " + LOCAL + " has a client here");
    }

    private void leave(ServerPlayer p) {
        // For the local player, the client's logging-out event comes before the server's
        // logged-out event and before removal, matching a client disconnecting first.
        if (p.getGameProfile().getName().equals(LOCAL)) gameBus.post(new ClientPlayerNetworkEvent.LoggingOut());
        gameBus.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        server.getPlayerList().remove(p);
        // Client state is cleared after removal; with mc.player null, line() stops drawing frames
        // and tick() stops running client ticks.
        if (p.getGameProfile().getName().equals(LOCAL)) {
            mc.setScreen(null);
            mc.player = null;
            mc.setConnection(null);
        }
        game(p.getGameProfile().getName() + " left the game");
    }

    private void die(ServerPlayer p, boolean client) {
        game(p.getGameProfile().getName() + " died");
        // A DamageSource with no entity, so death handlers see no killer.
        gameBus.post(new LivingDeathEvent(p, new DamageSource(null)));
        // The death screen is open only while the respawn runs, so screen listeners see it and it
        // is closed again before the line ends.
        if (client) mc.setScreen(new DeathScreen());
        ServerPlayer fresh = server.getPlayerList().respawn(p);
        // Clone is given the new player, the old one, and true for a death, before the respawn
        // event.
        gameBus.post(new PlayerEvent.Clone(fresh, p, true));
        gameBus.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        if (client) mc.setScreen(null);
        game(p.getGameProfile().getName() + " respawned");
    }

    private void tick() {
        // Copied because a tick handler can change the player list. tickCount is bumped before
        // each player's tick event.
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            p.tickCount++;
            gameBus.post(new PlayerTickEvent.Post(p));
        }
        gameBus.post(new ServerTickEvent.Post(server));
        // Server packets are delivered before the client tick so it acts on them, and again after
        // so anything the client sent reaches the server in the same tick.
        deliver();
        if (mc.player != null) clientTick();
        deliver();
    }

    /** Handles the queued key presses, then the movement input, as the client's tick does. */
    private void clientTick() {
        // Grab state is sampled before the tick's events and compared after them, so a subscriber
        // that grabs or releases the cursor is reported once.
        boolean grabbed = mc.mouseHandler.isMouseGrabbed();
        gameBus.post(new ClientTickEvent.Pre());
        for (KeyMapping km : mc.options.keyMappings) {
            // Each queued click is drained, so two queued presses are handled twice. The inventory
            // opens only when no screen is open.
            while (km.consumeClick()) {
                game("the game handled " + km.getName());
                if (km.getName().equals("key.inventory") && mc.screen == null) open("inventory");
            }
        }
        // Only forward, jump and sneak come from keys, and strafing is always zero.
        input.forwardImpulse = mapping("key.forward").isDown() ? 1 : 0;
        input.leftImpulse = 0;
        input.jumping = mapping("key.jump").isDown();
        input.shiftKeyDown = mapping("key.sneak").isDown();
        // Subscribers may rewrite the input here; walk() reports "movement was stopped" when one
        // zeroes forwardImpulse.
        gameBus.post(new MovementInputUpdateEvent(input));
        if (input.forwardImpulse != 0) {
            ServerPlayer p = player(LOCAL);
            // Moves by forwardImpulse along z on the server, e.g. from z 0 to z 1 in one tick, and
            // mirrors the client player.
            p.setPos(p.getX(), p.getY(), p.getZ() + input.forwardImpulse);
            mc.player.setPos(p.getX(), p.getY(), p.getZ());
        }
        gameBus.post(new ClientTickEvent.Post());
        if (grabbed != mc.mouseHandler.isMouseGrabbed()) game(grabbed ? "cursor released" : "cursor grabbed");
    }

    private KeyMapping mapping(String name) {
        for (KeyMapping km : mc.options.keyMappings) {
            if (km.getName().equals(name)) return km;
        }
        // Null when no mapping has that name; key() checks for this, while walk() and clientTick()
        // expect the standard names to exist.
        return null;
    }

    private void walk() {
        KeyMapping forward = mapping("key.forward");
        double before = mc.player.getZ();
        // Forward is held for exactly one tick, so an unblocked walk moves z by one.
        forward.setDown(true);
        tick();
        forward.setDown(false);
        // Compares the client player's z, which clientTick() updates only when the move went
        // through.
        game(mc.player.getZ() != before ? LOCAL + " walked to " + mc.player.position() : "movement was stopped");
    }

    private void open(String which) {
        // An unknown name throws before setScreen, so the current screen stays open.
        mc.setScreen(switch (which) {
            case "inventory" -> new InventoryScreen(player(LOCAL));
            case "pause" -> new PauseScreen();
            case "death" -> new DeathScreen();
            case "options" -> new OptionsScreen();
            default -> throw new IllegalArgumentException("no screen called " + which);
        });
        game(mc.screen == null ? "no screen open" : "screen open: " + mc.screen.getClass().getSimpleName());
    }

    /** A press and release: on a screen through its key event, otherwise queued for the next tick. */
    private void key(String name) {
        // "escape" is the only name accepted without a mapping; anything else must match a
        // mapping's name.
        KeyMapping km = name.equals("escape") ? null : mapping(name);
        if (km == null && !name.equals("escape")) throw new IllegalArgumentException("no key mapping " + name);
        int code = km == null ? ESCAPE : km.getKeyCode();
        if (mc.screen != null) {
            // With a screen open, the key goes to the screen's pre-press event. If that is not
            // cancelled, escape closes any screen and the inventory key closes the inventory;
            // other keys leave it open.
            if (gameBus.post(new ScreenEvent.KeyPressed.Pre(mc.screen, code, 0)).isCanceled()) {
                game("refused: " + name + " on " + mc.screen.getClass().getSimpleName());
            } else if (code == ESCAPE || mc.screen instanceof InventoryScreen && name.equals("key.inventory")) {
                mc.setScreen(null);
                game("screen closed");
            }
            // The raw key event is posted whether or not the screen press was cancelled.
            gameBus.post(new InputEvent.Key(code, 0, GLFW.GLFW_PRESS));
            return;
        }
        // With no screen, the press is queued and one client tick runs at once to handle it, then
        // the key is marked up.
        if (km != null) km.click();
        gameBus.post(new InputEvent.Key(code, 0, GLFW.GLFW_PRESS));
        clientTick();
        if (km != null) km.setDown(false);
    }

    private void click(double x, double y) {
        // x and y are GUI coordinates; the mouse handler holds window pixels, so with a GUI scale
        // of 2, (300, 100) becomes (600, 200). frame() divides back.
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(x * scale, y * scale);
        if (mc.screen == null) {
            // With no screen, only the cancellable world mouse-button event is posted for button
            // 0.
            boolean cancelled = gameBus.post(new InputEvent.MouseButton.Pre(0, GLFW.GLFW_PRESS)).isCanceled();
            game(cancelled ? "click cancelled" : "clicked the world");
            return;
        }
        if (gameBus.post(new ScreenEvent.MouseButtonPressed.Pre(mc.screen, x, y)).isCanceled()) {
            game("click cancelled");
            return;
        }
        // Slots come before widgets: a container screen reports the slot under the cursor, or -1
        // for none, and non-container screens always give -1.
        int i = mc.screen instanceof AbstractContainerScreen<?> cs ? cs.findSlot(x, y) : -1;
        if (i >= 0) {
            AbstractContainerScreen<?> cs = (AbstractContainerScreen<?>) mc.screen;
            game("clicked slot " + i + " (" + cs.getMenu().slots.get(i).getItem() + ")");
            return;
        }
        // The first widget under the cursor, in the screen's children order, gets the click, and
        // later overlapping widgets do not.
        for (GuiEventListener c : mc.screen.children()) {
            if (c instanceof AbstractWidget w && w.isMouseOver(x, y)) {
                game("pressed " + w.getMessage().getString());
                w.onClick();
                return;
            }
        }
        game("clicked nothing");
    }

    /** One frame: the open screen or the HUD, then whatever draws through the render events. */
    public BufferedImage frame() {
        // The image is the GUI-scaled size, so pixel coordinates in tests match click coordinates.
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(img);
        // The top and bottom halves, split at h / 2, get a flat background before anything else
        // draws.
        g.fill(0, 0, w, h / 2, 0xFF78A7FF);
        g.fill(0, h / 2, w, h, 0xFF5D8A3A);
        if (mc.screen != null) {
            // Cursor position converted back from window pixels to GUI coordinates by dividing by
            // the whole-number scale.
            int scale = (int) mc.getWindow().getGuiScale();
            mc.screen.render(g, (int) mc.mouseHandler.xpos() / scale, (int) mc.mouseHandler.ypos() / scale, 0);
            gameBus.post(new ScreenEvent.Render.Post(mc.screen, g));
        } else {
            // A bar 182 wide, centred from w/2 - 91 to w/2 + 91 and 22 tall at the bottom, holds
            // nine 20 by 20 outlines. Above it, ten 7 by 7 squares sit at an 8-pixel pitch between
            // h - 39 and h - 32.
            g.fill(w / 2 - 91, h - 22, w / 2 + 91, h, 0xC0303030);
            for (int i = 0; i < 9; i++) g.renderOutline(w / 2 - 91 + 1 + i * 20, h - 21, 20, 20, 0xFF8B8B8B);
            for (int i = 0; i < 10; i++) g.fill(w / 2 - 91 + i * 8, h - 39, w / 2 - 91 + i * 8 + 7, h - 32, 0xFFD01010);
            // Each branch posts its own render event after the base draws, so overlays land on top
            // of either the screen or the HUD.
            gameBus.post(new RenderGuiEvent.Post(g));
        }
        return img;
    }

    public static void main(String[] args) throws Exception {
        // The game folder defaults to "run" when no argument is given.
        ExampleGame game = new ExampleGame(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!game.line(line)) return;
        }
        // Reached at end of input only when no line quit, so the stopping and logging-out events
        // still fire.
        game.line("quit");
    }
}
