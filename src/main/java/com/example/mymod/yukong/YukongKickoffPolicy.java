package com.example.mymod.yukong;

/**
 * Guard requiring a minimum airborne time before a second jump press may
 * start a Yukong rush.
 */
public final class YukongKickoffPolicy {
    private YukongKickoffPolicy() {}

    public static boolean hasAirborneTime(int airborneTicks) {
        // YukongExtraInputPolicy shares this minimum, so raising it also tightens buffered
        // presses.
        return airborneTicks >= YukongTuning.MIN_AIRBORNE_TICKS_BEFORE_KICKOFF;
    }

    public static boolean canUseSecondPress(int airborneTicks, boolean secondPressed) {
        return hasAirborneTime(airborneTicks) && secondPressed;
    }
}
