package com.valrivex.heylisten.runtime;

import com.valrivex.heylisten.tutorial.TutorialSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Everything the server needs to remember about one player mid-tutorial so
 * triggers can be counted, timers can fire, and the lock ceiling can be
 * enforced.
 */
public final class Session {

    public final String tutorialId;
    public String stepId;
    /** Wall-clock start of the current step, used for timeouts and the lock ceiling. */
    public long stepStartedAt = System.currentTimeMillis();
    /** Cumulative count per trigger, keyed so two identical triggers don't collide. */
    public final Map<String, Integer> counts = new HashMap<>();
    /** Which triggers have their condition met. */
    public final Map<String, Boolean> satisfied = new HashMap<>();

    public Session(String tutorialId, String stepId) {
        this.tutorialId = tutorialId;
        this.stepId = stepId;
    }

    /** Begin a new step, clearing the previous one's progress and restarting the clock. */
    public void enter(String newStepId) {
        this.stepId = newStepId;
        this.stepStartedAt = System.currentTimeMillis();
        // Keys are built from trigger indexes, so leftovers would be credited to the new step's
        // triggers at the same positions.
        counts.clear();
        satisfied.clear();
    }

    /**
     * The index keeps identical triggers apart. Two KEY_PRESSED "jump" triggers at positions 0 and
     * 2 count separately under "0:KEY_PRESSED:jump" and "2:KEY_PRESSED:jump".
     */
    public static String key(TutorialSpec.Trigger t, int index) {
        return index + ":" + t.type() + ":" + t.value();
    }

    public long elapsed() {
        return System.currentTimeMillis() - stepStartedAt;
    }
}
