package com.example.mymod.yukong;

/**
 * Pure policy deciding whether an additional jump press from an airborne
 * player may be queued for the current Yukong rush.
 */
public final class YukongExtraInputPolicy {
    private YukongExtraInputPolicy() {}

    public static boolean canQueue(int prePressAirborneTicks,
                                   int pressTick, int pressFinishTick,
                                   int remainingStepTicks, boolean alreadyQueued) {
        // Needs 2 to 5 airborne ticks and a press in the last EXTRA_INPUT_BUFFER_TICKS before the
        // finish tick. A finish of 10 allows presses 6 to 9; a finish of 3 allows 0 to 2.
        return !alreadyQueued
                && remainingStepTicks > 0
                && prePressAirborneTicks >= YukongTuning.MIN_AIRBORNE_TICKS_BEFORE_KICKOFF
                && prePressAirborneTicks < 6
                && pressTick
                >= Math.max(0, pressFinishTick - YukongTuning.EXTRA_INPUT_BUFFER_TICKS)
                && pressTick < pressFinishTick;
    }

    /**
     * Looser client-side check: it accepts one airborne tick less than
     * {@link #canQueue(int, int, int, int, boolean)} and has no press-tick window.
     */
    public static boolean canQueueFromClient(int prePressAirborneTicks,
                                             int remainingStepTicks,
                                             boolean alreadyQueued) {
        // Accepts 1 to 5 airborne ticks, so a press this allows can still fail canQueue.
        return !alreadyQueued
                && remainingStepTicks > 0
                && prePressAirborneTicks >= YukongTuning.MIN_AIRBORNE_TICKS_BEFORE_KICKOFF - 1
                && prePressAirborneTicks < 6;
    }
}
