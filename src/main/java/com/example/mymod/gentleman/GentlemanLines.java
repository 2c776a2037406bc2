/*
 * Holds a fixed, ordered list of timed cues, one for each line spoken at a set tick of a phase.
 * TIMELINE is built with List.of, so it cannot change at run time. The salute cue takes its tick
 * and stay from GentlemanRules, so it follows the salute stance.
 */
package com.example.mymod.gentleman;

import java.util.List;

/**
 * The lines the encounter speaks at fixed ticks of a phase. Each id is spoken under the key
 * {@code gentleman.line.<id>}; lines that follow events (half health, the trial, the steed, the
 * blessing on entering the duel, the failed duel) are spoken where those events happen, not here.
 */
public final class GentlemanLines {
    /**
     * One timed line: the phase, the tick counted from the phase start, the line id, whether it
     * is narration rather than the knight, and how many ticks it stays shown.
     */
    public record Cue(GentlemanRun.Phase phase, long tick, String id, boolean narration, int stay) {}

    /**
     * The knight begins his prayer as the defense opens, and salutes when the duel's salute
     * stance begins (duel tick 70, held until the duel starts at 118).
     */
    public static final List<Cue> TIMELINE = List.of(
            new Cue(GentlemanRun.Phase.DEFENSE, 0, "prayer_begin", false, 80),
            new Cue(GentlemanRun.Phase.DUEL, GentlemanRules.BLESS_TICKS, "salute", false,
                    GentlemanRules.SALUTE_TICKS));

    /**
     * Never instantiated; only the record and the list are used.
     */
    private GentlemanLines() {}
}
