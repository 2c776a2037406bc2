package com.example.mymod.gentleman.lance;

/**
 * The lance's animation actions, each with its clip length in ticks.
 *
 * <p>A zero-length action LOOPS — one clip replays, end to end, for as long
 * as it is held (the ride's carry, the court stand).
 */
public enum LanceAction {
    /**
     * NONE has length 0, so loops() is true for it as well.
     */
    NONE(0),

    // ── combat ──
    FLICK(9),
    RETURN(9),
    TWIRL(12),
    THRUST(10),
    GRAND_SPIN(15),
    PLANT(15),
    CHARGE(20),

    // ── the ride ──
    RIDE_MOUNT(14),
    RIDE_CARRY(0),
    RIDE_RAISE(14),
    RIDE_SLAM(10),
    RIDE_KICK(12),

    // ── the forms ──
    GARDEN(50),
    COURT_CALL(30),
    COURT_LEAP(16),
    COURT_STAND(0),
    COURT_WAVE(16),
    COURT_EXIT(16),
    COURT_FINALE(40);

    /** The clip is held until this tick; 0 means it loops whole. */
    public final int length;

    /**
     * Actions travel as their ordinal, so reordering or inserting constants changes the ids client
     * and server agree on.
     */
    LanceAction(int length) { this.length = length; }

    public boolean loops() { return length == 0; }

    /** Lookup for the network path; out-of-range ordinals give NONE. */
    public static LanceAction of(int ordinal) {
        LanceAction[] all = values();
        // A bad ordinal from the network falls back to NONE instead of throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
    }
}
