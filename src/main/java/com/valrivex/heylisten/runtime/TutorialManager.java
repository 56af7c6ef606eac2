package com.valrivex.heylisten.runtime;

import com.valrivex.heylisten.Config;
import com.valrivex.heylisten.HeyListen;
import com.valrivex.heylisten.net.Network;
import com.valrivex.heylisten.tutorial.TutorialRegistry;
import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side tutorial controller. For every in-progress player it tracks the
 * current step, counts the step's triggers, and advances when the step is
 * satisfied — transmitting each step to the client as data.
 *
 * Events from the network, hooks and the server tick are fed into this class;
 * the manager maps them to the active step's triggers.
 */
public final class TutorialManager {

    /**
     * At most one session per player UUID. Starting again replaces the old session without telling
     * the client it ended.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private TutorialManager() {}

    // ---- lifecycle ----

    public static boolean isRunning(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    public static Session session(ServerPlayer p) {
        return ACTIVE.get(p.getUUID());
    }

    /**
     * Start a tutorial for a player. A step id to jump to is optional.
     *
     * @return false (with an explanation sent to the player) if the mod is
     *         disabled, the id is unknown or there is no step to start at
     */
    public static boolean start(ServerPlayer p, String tutorialId, String fromStepId) {
        if (!Config.ENABLED.get()) {
            p.sendSystemMessage(Component.literal("Hey, Listen! is disabled in the server config."));
            return false;
        }
        TutorialSpec.Tutorial t = TutorialRegistry.get(tutorialId);
        if (t == null) {
            p.sendSystemMessage(Component.literal("No tutorial called '" + tutorialId + "'."));
            return false;
        }
        TutorialSpec.Step step = (fromStepId == null || fromStepId.isEmpty())
                ? t.entryStep() : t.step(fromStepId);
        if (step == null) {
            p.sendSystemMessage(Component.literal("Tutorial '" + t.id() + "' has no step to start at."));
            return false;
        }
        // Registered before enter(), which looks the session up and does nothing without it.
        ACTIVE.put(p.getUUID(), new Session(t.id(), step.id()));
        enter(p, t, step);
        return true;
    }

    /**
     * Start a tutorial only the first time a player passes through
     * {@code onceKey}, and only if no tutorial is already running.
     */
    public static void startOnce(ServerPlayer p, String tutorialId, String onceKey) {
        if (isRunning(p)) return;
        // The key is recorded before start runs, so a start that fails here is not attempted again
        // for the same key.
        if (!PlayerProgress.firstTime(p, onceKey)) return;
        start(p, tutorialId, null);
    }

    /**
     * Stop a player's tutorial. When it finished rather than being abandoned
     * the player is recorded as complete.
     */
    public static void stop(ServerPlayer p, boolean completed) {
        // Removed first, so a repeated or nested stop finds nothing and sends no second end.
        Session s = ACTIVE.remove(p.getUUID());
        if (s == null) return;
        if (completed) PlayerProgress.markComplete(p, s.tutorialId);
        Network.sendEnd(p, s.tutorialId, completed);
    }

    /** Stop without marking anything complete; the client is still told it ended. */
    public static void release(ServerPlayer p) {
        Session s = ACTIVE.remove(p.getUUID());
        if (s != null) Network.sendEnd(p, s.tutorialId, false);
    }

    /**
     * Where each released player's tutorial stood, so it can be picked back up
     * from the same step. Resuming re-enters the recorded step fresh.
     */
    private static final Map<UUID, String[]> RESUME = new ConcurrentHashMap<>();

    /**
     * Release a player, remembering where they were so {@link #resume} can
     * continue from that step. The client is told the tutorial ended.
     */
    public static void releaseForResume(ServerPlayer p) {
        Session s = ACTIVE.remove(p.getUUID());
        if (s == null) return;
        // Holds {tutorialId, stepId}. A later release for the same player overwrites it.
        RESUME.put(p.getUUID(), new String[]{s.tutorialId, s.stepId});
        Network.sendEnd(p, s.tutorialId, false);
    }

    /**
     * Continue the tutorial a player was released from, at the recorded step.
     * Returns true if there was one to resume and it started.
     */
    public static boolean resume(ServerPlayer p) {
        // Taken out even when the resume then fails, so a failed attempt is not kept for later.
        String[] at = RESUME.remove(p.getUUID());
        if (at == null || isRunning(p)) return false;
        // Returns false if the recorded step no longer exists, or if the tutorial is unknown or
        // disabled.
        if (!start(p, at[0], at[1])) return false;
        p.sendSystemMessage(Component.literal("Picking the tutorial back up where you left off.")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Whether there's an interrupted tutorial this player could continue. */
    public static boolean hasResume(ServerPlayer p) {
        return RESUME.containsKey(p.getUUID());
    }

    private static void enter(ServerPlayer p, TutorialSpec.Tutorial t, TutorialSpec.Step step) {
        Session s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        // The step is reset before onStart runs, so any trigger events caused by that command
        // count toward the new step.
        s.enter(step.id());
        if (!step.onStart().isEmpty()) runCommand(p, step.onStart(), step.serverCommands());
        Network.sendStep(p, t.id(), step.id(), step.raw());
    }

    /**
     * Finish the current step and move on. A choice's {@code next} overrides
     * the graph while still firing the completed step's {@code onComplete};
     * a choice without one ({@code ""}) ends the tutorial. {@code null} means
     * no choice was made.
     */
    private static void complete(ServerPlayer p, String nextOverride) {
        Session s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        TutorialSpec.Tutorial t = TutorialRegistry.get(s.tutorialId);
        // The tutorial may be gone from the registry, for example after a reload. The player is
        // then stopped without completion.
        if (t == null) { stop(p, false); return; }
        TutorialSpec.Step current = t.step(s.stepId);
        if (current != null && !current.onComplete().isEmpty()) {
            runCommand(p, current.onComplete(), current.serverCommands());
        }
        TutorialSpec.Step next;
        if (nextOverride != null) {
            // An empty override, or one naming an unknown step, yields null, which ends the
            // tutorial as completed.
            next = nextOverride.isEmpty() ? null : t.step(nextOverride);
        } else {
            next = t.after(current);
        }
        // Running off the end of the graph counts as finishing the tutorial.
        if (next == null) stop(p, true);
        else enter(p, t, next);
    }

    // ---- input from the network / hooks ----

    /**
     * A client finished a step. On a dialogue step the player picked an
     * option, reported by its id or its text, which records any variable the
     * choice sets and routes to the choice's {@code next}. On other steps a
     * {@code NEXT} trigger completes the step. The {@code "#quit"} choice id
     * stops the tutorial instead, if it is skippable.
     */
    public static void onAdvance(ServerPlayer p, Network.Advance msg) {
        Session s = ACTIVE.get(p.getUUID());
        if (s == null || !s.stepId.equals(msg.stepId()) || !s.tutorialId.equals(msg.tutorialId())) {
            return; // a stale report from a step we've already left
        }
        if (Network.Advance.QUIT.equals(msg.choiceId())) {
            // Only honour a quit the tutorial actually allows; otherwise ignore it.
            TutorialSpec.Tutorial t = TutorialRegistry.get(s.tutorialId);
            // Both the server switch and the tutorial's own flag must allow it. A tutorial missing
            // from the registry is allowed to quit.
            if (Config.SKIPPABLE.get() && (t == null || t.skippable())) {
                String id = s.tutorialId;
                stop(p, false);
                p.sendSystemMessage(Component.literal(
                        "Left the tutorial. /heylisten start " + id + " to pick it up again.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }
        TutorialSpec.Tutorial t = TutorialRegistry.get(s.tutorialId);
        TutorialSpec.Step step = t == null ? null : t.step(s.stepId);
        if (step == null) { stop(p, false); return; }
        if (step.isDialogue()) {
            for (TutorialSpec.Choice c : step.choices()) {
                // Matches on the id or the visible text, and the first matching choice wins. An
                // unmatched choice leaves the step in place.
                if (c.id().equals(msg.choiceId()) || c.text().equals(msg.choiceId())) {
                    // Record the player's choice before moving on.
                    if (!c.setVar().isEmpty()) PlayerProgress.setVar(p, c.setVar(), c.setValue());
                    complete(p, c.next());
                    return;
                }
            }
        } else {
            for (TutorialSpec.Trigger tr : step.completeWhen()) {
                // A NEXT trigger completes the step on its own, whatever the step's requireAll
                // mode or other triggers.
                if (tr.type() == TutorialSpec.TriggerType.NEXT) { complete(p, null); return; }
            }
        }
    }

    /** Translate a coarse client event into a server-side behaviour observation. */
    public static void onClientEvent(ServerPlayer p, Network.ClientEvent msg) {
        TutorialSpec.TriggerType kind = switch (msg.kind()) {
            case "screen_opened" -> TutorialSpec.TriggerType.SCREEN_OPENED;
            case "screen_closed" -> TutorialSpec.TriggerType.SCREEN_CLOSED;
            case "key_pressed" -> TutorialSpec.TriggerType.KEY_PRESSED;
            case "slot_clicked" -> TutorialSpec.TriggerType.SLOT_CLICKED;
            case "widget_clicked" -> TutorialSpec.TriggerType.WIDGET_CLICKED;
            default -> null; // unknown kinds are ignored
        };
        if (kind != null) fire(p, kind, msg.arg(), 1);
    }

    /**
     * Offer a behaviour observation to the player's current step. Only
     * matching triggers advance; {@code amount} adds several to a trigger's
     * count at once.
     */
    public static void fire(ServerPlayer p, TutorialSpec.TriggerType kind, String value, int amount) {
        Session s = ACTIVE.get(p.getUUID());
        if (s == null) return;
        TutorialSpec.Tutorial t = TutorialRegistry.get(s.tutorialId);
        TutorialSpec.Step step = t == null ? null : t.step(s.stepId);
        // Dialogue steps advance only through onAdvance.
        if (step == null || step.isDialogue()) return;

        List<TutorialSpec.Trigger> triggers = step.completeWhen();
        boolean progressed = false;
        for (int i = 0; i < triggers.size(); i++) {
            TutorialSpec.Trigger tr = triggers.get(i);
            if (tr.type() != kind) continue;
            // One event can advance several triggers on the same step.
            if (!matches(tr.value(), value)) continue;
            String key = Session.key(tr, i);
            // Counts keep growing past the target. Once satisfied, a trigger stays satisfied for
            // the rest of the step.
            int now = s.counts.merge(key, amount, Integer::sum);
            if (now >= tr.count()) s.satisfied.put(key, true);
            progressed = true;
        }
        // Events that match nothing send no progress update.
        if (!progressed) return;

        if (isSatisfied(s, step)) complete(p, null);
        else reportProgress(p, s, step);
    }

    /** Send progress for the first counting trigger of the step. */
    private static void reportProgress(ServerPlayer p, Session s, TutorialSpec.Step step) {
        List<TutorialSpec.Trigger> triggers = step.completeWhen();
        for (int i = 0; i < triggers.size(); i++) {
            TutorialSpec.Trigger tr = triggers.get(i);
            // Only the first trigger with count above 1 is reported, even if the event advanced a
            // different one.
            if (tr.count() <= 1) continue; // non-counting triggers carry no progress
            int have = s.counts.getOrDefault(Session.key(tr, i), 0);
            // Clamped for display. With count 5 and 7 recorded, the client gets 5/5.
            Network.sendProgress(p, s.stepId, Math.min(have, tr.count()), tr.count());
            return;
        }
    }

    /** An empty authored value matches anything; otherwise compare loosely. */
    private static boolean matches(String authored, String reported) {
        if (authored == null || authored.isEmpty()) return true;
        if (reported == null) return false;
        // Case-insensitive substring. "chest" matches both "minecraft:chest" and "trapped_chest".
        return reported.equalsIgnoreCase(authored)
                || reported.toLowerCase().contains(authored.toLowerCase());
    }

    /** Whether the step's triggers resolve it under its mode. */
    private static boolean isSatisfied(Session s, TutorialSpec.Step step) {
        List<TutorialSpec.Trigger> triggers = step.completeWhen();
        int done = 0;
        for (int i = 0; i < triggers.size(); i++) {
            if (Boolean.TRUE.equals(s.satisfied.get(Session.key(triggers.get(i), i)))) done++;
        }
        // With requireAll and no triggers, 0 >= 0 holds, so the step is satisfied at once. In
        // any-mode, a step with no triggers is never satisfied.
        return step.requireAll() ? done >= triggers.size() : done > 0;
    }

    // ---- tick: timeouts, positions, lock ceiling ----

    public static void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        // Only online players are ticked. Sessions of players who are offline wait unchanged.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Session s = ACTIVE.get(p.getUUID());
            if (s == null) continue;
            TutorialSpec.Tutorial t = TutorialRegistry.get(s.tutorialId);
            TutorialSpec.Step step = t == null ? null : t.step(s.stepId);
            if (step == null) { stop(p, false); continue; }

            // Enforce the shorter of the lock's own timeout and the server
            // ceiling, so a graph cannot lock a player in beyond the ceiling.
            if (step.lock().any()) {
                // With a ceiling of 60000: lock maxMs 10000 gives 10000, maxMs 0 gives 60000, and
                // maxMs 120000 is capped at 60000.
                int ceiling = Math.min(Config.MAX_LOCK_MS.get(), step.lock().maxMs() > 0
                        ? step.lock().maxMs() : Config.MAX_LOCK_MS.get());
                if (s.elapsed() > ceiling) {
                    HeyListen.LOGGER.warn("[Hey, Listen!] lock ceiling hit on {}:{} for {}",
                            s.tutorialId, s.stepId, p.getGameProfile().getName());
                    // Hitting the ceiling advances the step, with onComplete and routing, rather
                    // than stopping the tutorial.
                    complete(p, null);
                    continue;
                }
            }

            // Dialogue steps advance only through onAdvance.
            if (step.isDialogue()) continue;
            List<TutorialSpec.Trigger> triggers = step.completeWhen();
            for (int i = 0; i < triggers.size(); i++) {
                TutorialSpec.Trigger tr = triggers.get(i);
                switch (tr.type()) {
                    case TIMEOUT -> {
                        // A timeout of 0 or less never fires.
                        if (tr.ms() > 0 && s.elapsed() >= tr.ms()) {
                            s.satisfied.put(Session.key(tr, i), true);
                        }
                    }
                    case POSITION -> {
                        double dx = p.getX() - tr.x(), dy = p.getY() - tr.y(), dz = p.getZ() - tr.z();
                        // Squared distances avoid a square root. Radius 3 compares the sum against
                        // 9.
                        if (dx * dx + dy * dy + dz * dz <= tr.radius() * tr.radius()) {
                            s.satisfied.put(Session.key(tr, i), true);
                        }
                    }
                    case DIMENSION -> {
                        // Uses the loose match, so "nether" matches "minecraft:the_nether".
                        if (matches(tr.value(), p.level().dimension().location().toString())) {
                            s.satisfied.put(Session.key(tr, i), true);
                        }
                    }
                    default -> { /* event-driven triggers advance through fire() */ }
                }
            }
            // This may end the session. The loop simply moves to the next player.
            if (isSatisfied(s, step)) complete(p, null);
        }
    }

    // ---- command execution ----

    /**
     * Run a tutorial command, suppressing its output: as the player with their own permission, or
     * raised to permission 4 when the step sets {@code server_commands}.
     */
    public static void runCommand(ServerPlayer p, String command, boolean asServer) {
        MinecraftServer server = p.getServer();
        if (server == null || command == null || command.isBlank()) return;
        // Authored commands work with or without a leading slash.
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        try {
            CommandSourceStack src = (asServer ? server.createCommandSourceStack()
                    .withEntity(p)
                    .withLevel(p.serverLevel())
                    .withPosition(p.position())
                    .withPermission(4) : p.createCommandSourceStack())
                    .withSuppressedOutput();
            server.getCommands().performPrefixedCommand(src, cmd);
        } catch (RuntimeException e) {
            // A bad authored command must never take the server down.
            HeyListen.LOGGER.warn("[Hey, Listen!] command failed: /{} ({})", cmd, e.toString());
        }
    }

    public static void stopAll(MinecraftServer server) {
        // Online players are told their tutorial ended. The clear then drops sessions of offline
        // players without any message. RESUME is kept.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) release(p);
        ACTIVE.clear();
    }
}
