package com.example.mymod.dragontongue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A sentence of the old tongue — an object and the word that closes it.
 */
public enum DragonVerse {
    /**
     * Arguments are object, closer, written form, clauses, windup and radius.
     */
    SKY_KNEEL   (DragonWord.SKY,   DragonWord.KNEEL,   "天穹，跪下", 3, 60, 18.0f),
    EARTH_RESTORE(DragonWord.EARTH, DragonWord.RESTORE, "大地，還來", 3, 70, 16.0f),
    ALL_HEAR    (DragonWord.ALL,   DragonWord.HEAR,    "眾生，聽著", 3, 0, 1.5f),
    ALL_HARMONY (DragonWord.ALL,   DragonWord.HARMONY, "眾生，和", 3, 0, 10.0f);

    public static final int CLAUSE_HOLD = 12;

    public static final int CLOSE_COST = 30;

    /** A sentence holds at most five clauses. */
    public static final int MAX_CLAUSES = 5;

    /** Windup of an over-reach. */
    public static final int OVER_WINDUP = 30;

    public static final int SECOND_AT = 54;
    public static final int THIRD_AT = 66;
    public static final int LAST_AT = 170;
    public static final int FIELD_TICKS = 190;
    public static final int MUTE_TICKS = 200;
    public static final float PVP_SHARE = 0.5f;
    public static final float PVP_CAP = 0.5f;
    public static final float OVER_REACH = 1.75f;
    public static final float FIELD_RADIUS = 48.0f;
    public static final float QUICK = 0.2f;
    public static final float LAST = 1.3f;
    public static final double OVER_SCALE = 1.5;
    public static final int CLAMP_AFTER = 26;
    public static final int SINK_AFTER = 50;
    public static final float RISE_DAMAGE = 14.0f;
    public static final float CLAMP_DAMAGE = 30.0f;
    public static final float CAGE_SCALE = 1.5f;
    public static final int HEAR_TICKS = 160;
    public static final int HEAR_INTERVAL = 4;
    public static final int HEAR_BEAMS = 5;
    public static final double HEAR_LENGTH = 20.0;
    public static final double HEAR_SPEED = -0.35;
    public static final double HEAR_SATELLITE_RADIUS = 1.75;
    public static final double HEAR_SATELLITE_FORWARD = 1.0;
    public static final double HEAR_REND_RANGE = 3.0;
    public static final float HEAR_DAMAGE = 1.5f;
    public static final float HEAR_REND_DAMAGE = 0.75f;
    public static final float HEAR_WORD_DAMAGE = 0.6f;
    public static final int HEAR_HALT_TICKS = 8;
    public static final int HEAR_HUSH_TICKS = 20;
    public static final float CHORUS_MEND = 0.5f;
    public static final float CHORUS_BEAT = 3.0f;
    public static final float CHORUS_LAST = 16.0f;
    public static final float CHORUS_SHIELD = 4.0f;
    public static final float CHORUS_REND = 4.0f;
    public static final int CHORUS_SHIELD_TICKS = 600;
    public static final int CHORUS_BURN = 3;
    public static final int CHORUS_HALT_TICKS = 20;
    public static final int CHORUS_HUSH_TICKS = 40;
    public static final float CHORUS_OVER_SCALE = 1.5f;
    public static final float CHORUS_OVER_LAST = 1.5f;

    /** The clause words an over-reach can add. */
    private static final DragonWord[] CLAUSES = {
            DragonWord.BURN, DragonWord.HALT, DragonWord.FALL, DragonWord.REND, DragonWord.HUSH };

    public static final int STANDS = 400;

    public final DragonWord object;
    public final DragonWord closer;
    public final String written;
    public final int clauses;

    /** Held before the strike, so the word can be headed off before it lands. */
    public final int windup;

    /** How far the sentence reaches. */
    public final float radius;

    DragonVerse(DragonWord object, DragonWord closer, String written, int clauses, int windup, float radius) {
        this.object = object;
        this.closer = closer;
        this.written = written;
        this.clauses = clauses;
        this.windup = windup;
        this.radius = radius;
    }

    /** What strikes a player: half of either value, whichever is smaller. */
    public static float onPlayer(float full, float clause) {
        // Example: full = 30 and clause = 14 give min(15, 7) = 7.
        return Math.min(full * 0.5f, clause * 0.5f);
    }

    /** The sentence an object and a closer make together, if there is one. */
    public static @Nullable DragonVerse of(@Nullable DragonWord object, @Nullable DragonWord closer) {
        // The first match wins. Null for either word matches nothing, because no constant holds a
        // null word.
        for (DragonVerse v : values()) if (v.object == object && v.closer == closer) return v;
        return null;
    }

    /** Every sentence begun with this word. */
    public static List<DragonVerse> on(DragonWord object) {
        List<DragonVerse> out = new ArrayList<>();
        for (DragonVerse v : values()) if (v.object == object) out.add(v);
        return out;
    }

    /** Is this word the object of a known sentence? */
    public static boolean opens(DragonWord word) {
        return opens(word, true);
    }

    /** The same, but sentences acting on the body only count when {@code truth} is set. */
    public static boolean opens(DragonWord word, boolean truth) {
        // With truth false, EARTH opens nothing, since its only sentence is EARTH_RESTORE.
        for (DragonVerse v : values()) {
            if (v.object == word && (truth || !v.body())) return true;
        }
        return false;
    }

    /** Does this sentence act on the body? Only EARTH_RESTORE does. */
    public boolean body() { return this == EARTH_RESTORE; }

    /** The sentence at this ordinal, or null if out of range. */
    public static @Nullable DragonVerse byId(int id) {
        // Ids are ordinals, so reordering the constants changes which sentence an id means.
        return id >= 0 && id < values().length ? values()[id] : null;
    }

    /** The most clauses this sentence can hold. */
    public int most() {
        // The same for every sentence, whatever its clauses field holds.
        return DragonVerse.MAX_CLAUSES;
    }

    /** Can this word be a clause: any command word except WARD and RETURN. */
    public static boolean clause(DragonWord object) {
        // Only command words qualify, minus WARD and RETURN.
        return object.kind == DragonWord.Kind.COMMAND
                && object != DragonWord.WARD && object != DragonWord.RETURN;
    }

    /** The clause words an over-reach can add. */
    public List<DragonWord> supported() {
        // A fresh unmodifiable list each call, so callers cannot alter CLAUSES through it.
        return List.of(CLAUSES);
    }

    /** Whether this cast over-reaches: only when asked for and the hand is full. */
    public boolean overcast(int queued, boolean overcasting) {
        // The hand counts as full at MAX_CLAUSES, which is 5 queued words.
        return overcasting && queued >= most();
    }

    /**
     * The hand with the over-reach added: when the hand already holds every supported
     * clause, all of them are added again; otherwise only the missing ones are added.
     */
    public List<DragonWord> overcast(List<DragonWord> hand) {
        // The input hand is left untouched and only the copy grows.
        List<DragonWord> over = new ArrayList<>(hand);
        List<DragonWord> floor = supported();
        // Example: [BURN, HALT] gains FALL, REND and HUSH. A hand holding all five gains all five
        // again, ending at ten or more words.
        boolean full = hand.containsAll(floor);
        for (DragonWord f : floor) {
            if (full || !hand.contains(f)) over.add(f);
        }
        return over;
    }

    /**
     * The hand as shown with an over-reach: one word added, the first supported clause
     * not in the hand, or else the hand's first word (FALL for an empty hand).
     */
    public List<DragonWord> overcastShown(List<DragonWord> hand) {
        List<DragonWord> shown = new ArrayList<>(hand);
        // The fallback only survives when the hand already holds every supported clause. Otherwise
        // the loop below replaces it.
        DragonWord seat = hand.isEmpty() ? DragonWord.FALL : hand.get(0);
        // CLAUSES order decides which missing clause is shown: BURN first, HUSH last.
        for (DragonWord f : supported()) { if (!hand.contains(f)) { seat = f; break; } }
        shown.add(seat);
        return shown;
    }

    public static int count(List<DragonWord> hand, DragonWord word) {
        // Duplicates count, since a hand may repeat a word.
        int n = 0;
        for (DragonWord w : hand) if (w == word) n++;
        return n;
    }
}
