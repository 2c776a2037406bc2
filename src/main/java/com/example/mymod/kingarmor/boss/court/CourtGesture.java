/*
 * Lists the gestures an actor can make, each with a duration. byName maps script text to a gesture
 * and byOrdinal maps a number to one, and both fall back to NONE for blank, unknown or
 * out-of-range input.
 */
package com.example.mymod.kingarmor.boss.court;

import java.util.Locale;

/** Everything an actor can do with their body. Scene scripts name these. */
public enum CourtGesture {
    NONE(0),
    TALK(60),
    NOD(18),
    SHAKE(22),
    BOW(34),
    WAVE(34),
    SHRUG(24),
    LAUGH(34),
    PAGE(22),
    POINT(40),
    LOOK(20),
    SIGH(34),
    RUB_NOSE(30),
    WRITE(36),
    SALUTE(40),
    TOSS(22),
    YAWN(44);

    public final int duration;

    CourtGesture(int duration) {
        this.duration = duration;
    }

    public static CourtGesture byName(String name) {
        // Matching ignores case, so "wave" resolves to WAVE.
        if (name == null || name.isBlank()) return NONE;
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }

    public static CourtGesture byOrdinal(int ordinal) {
        CourtGesture[] all = values();
        // The ordinal indexes values(), so reordering the constants changes which gesture a number
        // maps to.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
    }
}
