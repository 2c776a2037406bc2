package com.example.mymod.dragontongue;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The words of the dragon tongue.
 *
 * <p>Each word has a kind, a slot on the eight-slot wheel, a written glyph and
 * a spoken reading. Words taught by items are <em>special</em>: only the
 * holders of those items may speak them.
 */
public enum DragonWord {
    // ── THINGS (the object of the sentence) ─────────────────────────
    SKY(Kind.OBJECT, 0, "天", "var-sol"),
    SELF(Kind.OBJECT, 1, "吾", "nar"),
    THOU(Kind.OBJECT, 2, "汝", "ket"),
    EARTH(Kind.OBJECT, 4, "地", "dorn"),
    COMERS(Kind.OBJECT, 5, "來者", "ik-ra"),
    ALL(Kind.OBJECT, 6, "眾", "ke-tar"),
    // ── WHAT TO DO (plain words) ────────────────────────────────────
    BURN(Kind.COMMAND, 0, "焚", "rakh"),
    REND(Kind.COMMAND, 2, "裂", "skir"),
    HUSH(Kind.COMMAND, 3, "默", "ush"),
    FALL(Kind.COMMAND, 4, "墜", "nokh"),
    HALT(Kind.COMMAND, 6, "止", "tos"),
    // ── HOW (manner) ────────────────────────────────────────────────
    UTTERLY(Kind.MANNER, 0, "盡", "vekt"),
    LASTING(Kind.MANNER, 4, "久", "khar"),
    DISMISS(Kind.MANNER, 6, "罷", "desh"),
    ALSO(Kind.MANNER, 2, "且", "eth"),
    /**
     * Declared among the manners, yet its kind is CLOSER, and it shares slot 5 with HARMONY.
     */
    KNEEL(Kind.CLOSER, 5, "跪", "gro-vakh", "fantasyweapons:sorach_throat"),
    ENGRAVE(Kind.MANNER, 5, "銘", "zeth"),
    // ── Words taught by items ───────────────────────────────────────
    WARD(Kind.COMMAND, 1, "守", "sorn", "fantasyweapons:sorach_horn_crown",
            "fantasyweapons:sorach_breast_scales", "fantasyweapons:sorach_spine", "fantasyweapons:sorach_talons"),
    RETURN(Kind.COMMAND, 7, "歸", "leth", "fantasyweapons:sorach_remains"),
    RESTORE(Kind.CLOSER, 7, "還", "dor-leth"),
    HEAR(Kind.CLOSER, 1, "聽", "ves-kar", "fantasyweapons:unfalling_glaive"),
    HARMONY(Kind.CLOSER, 5, "和", "se-lah", "fantasyweapons:dawn_hymn");

    public enum Kind {
        OBJECT,
        COMMAND,
        MANNER,
        CLOSER
    }

    /**
     * Slots run 0 to SLOTS - 1, one per flick-wheel sector. No kind fills every slot; for example,
     * COMMAND slot 5 is empty.
     */
    public static final int SLOTS = 8;

    public final Kind kind;
    public final int slot;
    public final String glyph;
    /** The spoken reading, e.g. "var-sol" — a sound in the language, not translation. */
    public final String reading;
    /** Items that teach this word; empty means anyone may speak it. */
    public final List<String> taughtBy;

    DragonWord(Kind kind, int slot, String glyph, String reading, String... taughtBy) {
        this.kind = kind;
        this.slot = slot;
        this.glyph = glyph;
        this.reading = reading;
        // With no item ids the list is empty, which makes the word known to all.
        this.taughtBy = List.of(taughtBy);
    }

    /** Taught by an item rather than known to everyone. */
    public boolean special() {
        return !taughtBy.isEmpty();
    }

    /** Syllables in the spoken reading. */
    public int syllables() {
        // "var-sol" gives 2, and "nar" gives 1.
        return reading.split("-").length;
    }

    /** The reading without hyphens, upper-cased. */
    public String spoken() {
        // Locale.ROOT keeps the result the same whatever the default locale; "gro-vakh" becomes
        // "GROVAKH".
        return reading.replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** The sound entry for this word: {@code dragon_tongue.word.<name>}. */
    public String soundName() {
        // KNEEL gives "dragon_tongue.word.kneel", so renaming a constant changes its sound key.
        return "dragon_tongue.word." + name().toLowerCase(Locale.ROOT);
    }

    /** The closer on this slot that forms a verse with this object, if one exists. */
    @Nullable
    public static DragonWord closer(DragonWord object, int slot) {
        // Declaration order decides among closers on one slot: on slot 5, KNEEL is tried before
        // HARMONY.
        for (DragonWord word : values()) {
            if (word.kind == Kind.CLOSER && word.slot == slot
                    && DragonVerse.of(object, word) != null) {
                return word;
            }
        }
        return null;
    }

    @Nullable
    public static DragonWord at(Kind kind, int slot) {
        // First match in declaration order, null for an empty slot. A CLOSER query on slot 5
        // always yields KNEEL.
        for (DragonWord word : values()) {
            if (word.kind == kind && word.slot == slot) {
                return word;
            }
        }
        return null;
    }

    @Nullable
    public static DragonWord byId(int id) {
        // The id is the ordinal, which HeartScar packs into scars; reordering or inserting
        // constants changes what stored ids mean.
        return id < 0 || id >= values().length ? null : values()[id];
    }
}
