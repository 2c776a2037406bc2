package com.example.mymod.kingarmor.boss;

/** A major move is due at the start, after one filler, or 80 ticks after the last major move ended. */
final class RoyalPressureCadence {
    static final int MAJOR_RECOVERY = 36;
    private boolean opened;
    private int fillers;
    private long lastMajorEnd;
    /**
     * Until the first major move completes, opened is false, so a major move is due. One filler
     * since then also makes it due.
     */
    boolean majorDue(long tick) { return !opened || fillers >= 1 || tick - lastMajorEnd >= 80; }
    void completed(RoyalDuelMove move, long ended) {
        if (move.major()) { opened = true; fillers = 0; lastMajorEnd = ended; }
        else if (move != RoyalDuelMove.NONE) fillers++;
    }
}
