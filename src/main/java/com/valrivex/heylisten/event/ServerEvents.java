/*
 * Routes server-side game events into the tutorial runtime: a reload listener and the mod's
 * commands are registered, a counter calls TutorialManager.tick once every 20 server ticks, and
 * kill, pickup, use, place, break and advancement events become TutorialManager.fire calls with a
 * trigger type, a registry id string and a count. Login, player tick, logout, clone, respawn and
 * dimension events share two per-player maps: PENDING_FIRST_JOIN holds a tutorial id waiting to
 * auto-start, and PENDING_RESUME holds a countdown before a paused tutorial resumes. After a death
 * the handlers run as a chain: clone releases the tutorial for resume, respawn queues the
 * countdown, and player ticks resume it.
 */
package com.valrivex.heylisten.event;

import com.valrivex.heylisten.Config;
import com.valrivex.heylisten.command.HeyListenCommand;
import com.valrivex.heylisten.runtime.PlayerProgress;
import com.valrivex.heylisten.runtime.TutorialManager;
import com.valrivex.heylisten.tutorial.TutorialRegistry;
import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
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

/** Server-side listeners: reload, commands, tick, and all tutorial trigger/lifecycle events. */
@EventBusSubscriber(modid = "heylisten")
public final class ServerEvents {
    private ServerEvents() {}

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // A fresh TutorialRegistry is added each time the server gathers reload listeners, so it
        // takes part in every resource reload.
        event.addListener(new TutorialRegistry());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        HeyListenCommand.register(event.getDispatcher());
    }

    // --- ticking (throttled) ---
    private static int tickCounter;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Pre-increment means the counter climbs 1..20, and on the 20th post-tick it resets and
        // the manager runs, which is once per second at the normal 20 ticks per second.
        if (++tickCounter < 20) return;
        tickCounter = 0;
        TutorialManager.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Every running tutorial ends, and the clients still online are told.
        TutorialManager.stopAll(event.getServer());
    }

    // --- trigger sources ---
    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        // getEntity is the responsible entity rather than the direct one, so a kill by a player's
        // arrow still counts; deaths with no player behind them return early.
        if (!(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        LivingEntity victim = event.getEntity();
        // The entity type's registry key as "namespace:path", for example "minecraft:zombie".
        String id = victim.getType().builtInRegistryHolder().key().location().toString();
        TutorialManager.fire(p, TutorialSpec.TriggerType.KILL, id, 1);
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        ItemStack stack = event.getOriginalStack();
        // An empty stack returns early so no trigger fires with an air id and a zero count.
        if (stack.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The count is the original stack's size, so picking up a stack of 16 reports 16 in one
        // call instead of 16 calls of 1.
        TutorialManager.fire(p, TutorialSpec.TriggerType.ITEM_OBTAINED, id, stack.getCount());
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Unlike pickup, each use reports a count of 1 regardless of how many items the held stack
        // contains.
        TutorialManager.fire(p, TutorialSpec.TriggerType.ITEM_USED, id, 1);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The id comes from the placed block state, for example "minecraft:oak_planks".
        String id = BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock()).toString();
        TutorialManager.fire(p, TutorialSpec.TriggerType.BLOCK_PLACED, id, 1);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        // The state is read from the event, so the id is that of the block as it was before
        // breaking.
        String id = BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString();
        TutorialManager.fire(p, TutorialSpec.TriggerType.BLOCK_BROKEN, id, 1);
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The advancement id is passed as a string, for example "minecraft:story/mine_stone".
        TutorialManager.fire(p, TutorialSpec.TriggerType.ADVANCEMENT, event.getAdvancement().id().toString(), 1);
    }

    // --- lifecycle / resume ---
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Defer the auto-start; onPlayerTick starts it once the player has been ticking for a while.
        if (Config.AUTO_START_ON_FIRST_JOIN.get()) {
            String id = Config.FIRST_JOIN_TUTORIAL.get();
            // A null or blank id queues nothing; put replaces any earlier entry for the same
            // player, so logging in again never queues two starts.
            if (id != null && !id.isBlank()) PENDING_FIRST_JOIN.put(p.getUUID(), id);
        }
    }

    /**
     * Tutorial id per player waiting to auto-start; an entry is removed when it starts or when the
     * player logs out.
     */
    private static final Map<UUID, String> PENDING_FIRST_JOIN = new ConcurrentHashMap<>();
    /** Players to resume after respawn, with a ticks-remaining countdown. */
    private static final Map<UUID, Integer> PENDING_RESUME = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Cheap exit that skips every player tick while both queues are empty.
        if (PENDING_FIRST_JOIN.isEmpty() && PENDING_RESUME.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Integer left = PENDING_RESUME.get(p.getUUID());
        // Respawn stores 40, each tick stores one less, and the value 1 triggers the resume, so
        // resume happens on the 40th player tick after respawn.
        if (left != null) {
            // Count down, then resume once the timer runs out.
            if (left <= 1) {
                PENDING_RESUME.remove(p.getUUID());
                TutorialManager.resume(p);
            } else {
                PENDING_RESUME.put(p.getUUID(), left - 1);
            }
        }
        // First join: wait ~2s of player ticking before opening the tutorial.
        String id = PENDING_FIRST_JOIN.get(p.getUUID());
        if (id == null) return;
        // tickCount is the player entity's age in ticks; until it reaches 40 the entry stays
        // queued and this check repeats on every tick.
        if (p.tickCount < 40) return;
        PENDING_FIRST_JOIN.remove(p.getUUID());
        // The third argument is the id prefixed with "firstjoin:", for example
        // "firstjoin:heylisten:intro".
        TutorialManager.startOnce(p, id, "firstjoin:" + id);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Releasing the tutorial and then clearing both queues keeps a later tick from starting or
        // resuming a tutorial for a player who has left.
        TutorialManager.release(p);
        PENDING_FIRST_JOIN.remove(p.getUUID());
        // A resume queued at respawn is dropped too, so leaving releases the tutorial.
        PENDING_RESUME.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer from) || !(event.getEntity() instanceof ServerPlayer to)) return;
        // Progress is copied on every clone, including a non-death clone such as returning from
        // the End, so it never stays with the discarded player object.
        PlayerProgress.copy(from, to);
        // Carry the active tutorial only through a death (resume on the new body).
        if (event.isWasDeath()) TutorialManager.releaseForResume(to);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only a tutorial that releaseForResume paused gets a countdown; a respawn without one
        // queues nothing.
        if (!TutorialManager.hasResume(p)) return; // no actively-paused tutorial -> leave it be
        PENDING_RESUME.put(p.getUUID(), 40); // resume after a short delay
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!TutorialManager.isRunning(p)) return; // no active tutorial -> nothing to do
        TutorialManager.releaseForResume(p);       // pause it (keep state) so it can be resumed later
        // The tutorial stays paused until the player runs the resume command; no countdown is
        // queued here.
        p.sendSystemMessage(Component.literal("Tutorial paused for the dimension change. /heylisten resume to continue.")
                .withStyle(ChatFormatting.GRAY));
    }
}
