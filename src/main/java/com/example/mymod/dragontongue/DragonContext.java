/*
 * A lookup table of phrase contexts, each pairing an optional preceding State with a DragonWord
 * and a glyph string. The of method matches a spoken word against recently seen states. The byId
 * method turns an index into a constant by declaration order.
 */
package com.example.mymod.dragontongue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Phrases formed by speaking a word right after a given state; the first
 * recent state that has a matching phrase decides which one is formed.
 */
public enum DragonContext {
    /** 碎 */
    SHATTER(State.HALTED, DragonWord.REND, "\u788e"),
    /** 封火 */
    SEALED_FIRE(State.BURNING, DragonWord.HALT, "\u5c01\u706b"),
    /** 壓住 */
    HELD_DOWN(State.PRESSED, DragonWord.HALT, "\u58d3\u4f4f"),
    /** 入裡 */
    INWARD(State.RENT, DragonWord.BURN, "\u5165\u88e1"),
    /** 迸 */
    BURST(State.BURNING, DragonWord.REND, "\u8ff8"),
    /** 悶燒 */
    SMOULDER(State.BURNING, DragonWord.HUSH, "\u60b6\u71d2"),
    /** 無聲 */
    SOUNDLESS(State.HUSHED, DragonWord.REND, "\u7121\u8072"),
    /** 再墜 */
    AGAIN(State.PRESSED, DragonWord.FALL, "\u518d\u589c"),
    /** 燒紅的釘 */
    RED_NAILS(State.HALTED, DragonWord.BURN, "\u71d2\u7d05\u7684\u91d8"),
    /** 塌 */
    CAVE_IN(null, DragonWord.FALL, "\u584c");

    public enum State { BURNING, HALTED, PRESSED, RENT, HUSHED }

    public static final int PRESSED_TICKS = 20 * 3;
    public static final int RENT_TICKS = 20 * 3;
    public static final int RIFT_TICKS = 20 * 3;

    @Nullable public final State after;
    public final DragonWord command;
    public final String glyph;

    DragonContext(@Nullable State after, DragonWord command, String glyph) {
        this.after = after;
        this.command = command;
        this.glyph = glyph;
    }

    /**
     * Scans recent in list order and, for each state, the constants in declaration order, so list
     * order beats constant order: REND with [HUSHED, BURNING] gives SOUNDLESS, not BURST. An empty
     * list gives null. CAVE_IN, whose after is null, is returned only when recent holds a null
     * entry.
     */
    @Nullable
    public static DragonContext of(DragonWord command, List<State> recent) {
        for (State state : recent) {
            for (DragonContext context : values()) {
                if (context.after == state && context.command == command) return context;
            }
        }
        return null;
    }

    /**
     * Ids are ordinals, so reordering the constants changes them: 0 is SHATTER, 9 is CAVE_IN, and
     * negative ids or ids of 10 and up give null.
     */
    @Nullable
    public static DragonContext byId(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }
}
