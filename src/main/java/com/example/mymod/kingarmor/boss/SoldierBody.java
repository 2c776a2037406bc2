/*
 * Maps a corpse's age to how far it has sunk: 0 until tick 224 (260 minus 36), then eased
 * quadratically, so age 242 gives 0.25, reaching 1 at 260.
 */
package com.example.mymod.kingarmor.boss;

public final class SoldierBody {
    public static final int BLOW_TICKS = 4;
    public static final int CORPSE_TICKS = 260;
    public static final int SINK_TICKS = 36;

    private SoldierBody() {}

    public static float sunk(float age) {
        float sink = (age - (CORPSE_TICKS - SINK_TICKS)) / (float) SINK_TICKS;
        if (sink <= 0.0F) return 0.0F;
        if (sink >= 1.0F) return 1.0F;
        return sink * sink;
    }
}
