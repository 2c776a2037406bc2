/*
 * Defines the fixed table of orders, each pairing an object word with a command word and carrying
 * a kind plus three integers: energy, reserve and cost. of() finds the constant for a spoken pair,
 * folding THOU into SELF first. byId() maps a number back to a constant by its ordinal. timed()
 * singles out the two HALT orders whose energy is 24000, and written() renders an order as glyph
 * text. No object/command pair appears twice in the table, so a pair resolves to at most one
 * order.
 */
package com.example.mymod.dragontongue;

import javax.annotation.Nullable;

/**
 * Orders: a {@link DragonWord} object paired with a {@link DragonWord} command.
 * Each order has a {@link Kind}, an energy value, a reserve and a cost.
 */
public enum DragonOrder {
    /**
     * Arguments are, in order: kind, object word, command word, energy, reserve, cost; kind is set
     * per constant rather than derived from the object.
     */
    SELF_BURN(Kind.BEARER, DragonWord.SELF, DragonWord.BURN, 8, 10, 24),
    SELF_HALT(Kind.BEARER, DragonWord.SELF, DragonWord.HALT, 24000, 14, 24),
    SELF_FALL(Kind.BEARER, DragonWord.SELF, DragonWord.FALL, 3, 12, 24),
    SELF_REND(Kind.BEARER, DragonWord.SELF, DragonWord.REND, 10, 12, 30),
    SELF_HUSH(Kind.BEARER, DragonWord.SELF, DragonWord.HUSH, 12, 10, 22),
    ALL_BURN(Kind.AURA, DragonWord.ALL, DragonWord.BURN, 15, 12, 40),
    ALL_HALT(Kind.AURA, DragonWord.ALL, DragonWord.HALT, 8, 14, 36),
    ALL_FALL(Kind.AURA, DragonWord.ALL, DragonWord.FALL, 6, 10, 36),
    ALL_HUSH(Kind.AURA, DragonWord.ALL, DragonWord.HUSH, 12, 14, 32),
    EARTH_BURN(Kind.PLACE, DragonWord.EARTH, DragonWord.BURN, 30, 10, 36),
    EARTH_HALT(Kind.PLACE, DragonWord.EARTH, DragonWord.HALT, 6, 10, 30),
    EARTH_FALL(Kind.PLACE, DragonWord.EARTH, DragonWord.FALL, 400, 12, 30),
    EARTH_REND(Kind.PLACE, DragonWord.EARTH, DragonWord.REND, 8, 12, 36),
    SKY_BURN(Kind.PLACE, DragonWord.SKY, DragonWord.BURN, 10, 18, 50),
    SKY_REND(Kind.PLACE, DragonWord.SKY, DragonWord.REND, 5, 18, 43),
    /**
     * The only WORLD order, while the other SKY orders are PLACE.
     */
    SKY_HALT(Kind.WORLD, DragonWord.SKY, DragonWord.HALT, 24000, 15, 54),
    COMERS_HALT(Kind.AURA, DragonWord.COMERS, DragonWord.HALT, 12, 8, 18),
    COMERS_BURN(Kind.AURA, DragonWord.COMERS, DragonWord.BURN, 6, 14, 18),
    COMERS_FALL(Kind.AURA, DragonWord.COMERS, DragonWord.FALL, 16, 6, 14),
    EARTH_WARD(Kind.PLACE, DragonWord.EARTH, DragonWord.WARD, 4, 12, 40),
    SKY_WARD(Kind.PLACE, DragonWord.SKY, DragonWord.WARD, 20, 16, 47),
    COMERS_WARD(Kind.AURA, DragonWord.COMERS, DragonWord.WARD, 8, 12, 22),
    EARTH_RETURN(Kind.PLACE, DragonWord.EARTH, DragonWord.RETURN, 1, 10, 24),
    ALL_RETURN(Kind.AURA, DragonWord.ALL, DragonWord.RETURN, 8, 14, 38);

    public enum Kind { BEARER, AURA, PLACE, WORLD }

    public static final int LONGEST = 12000;

    public final Kind kind;
    public final DragonWord object;
    public final DragonWord command;
    public final int energy;
    public final int reserve;
    public final int cost;

    DragonOrder(Kind kind, DragonWord object, DragonWord command, int energy, int reserve, int cost) {
        this.kind = kind;
        this.object = object;
        this.command = command;
        this.energy = energy;
        this.reserve = reserve;
        this.cost = cost;
    }

    /** Looks up the order for an object/command pair; null if either word is missing or no order matches. */
    @Nullable
    public static DragonOrder of(@Nullable DragonWord object, @Nullable DragonWord command) {
        if (object == null || command == null) return null;
        // THOU is treated as SELF.
        DragonWord resolved = object == DragonWord.THOU ? DragonWord.SELF : object;
        // The first match is the only match, since each pair is unique in the table.
        for (DragonOrder order : values())
            if (order.object == resolved && order.command == command) return order;
        return null;
    }

    /** True for SKY_HALT and SELF_HALT. */
    public boolean timed() {
        return this == SKY_HALT || this == SELF_HALT;
    }

    @Nullable
    public static DragonOrder byId(int id) {
        // The id is the constant's ordinal, so inserting or reordering constants changes what
        // every id means; any id outside 0..23 gives null.
        return id >= 0 && id < values().length ? values()[id] : null;
    }

    /** Written form: object, command and LASTING glyphs separated by full-width commas. */
    public String written() {
        return object.glyph + "\uFF0C" + command.glyph + "\uFF0C" + DragonWord.LASTING.glyph;
    }
}
