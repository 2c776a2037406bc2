package com.example.mymod.dragontongue;

import javax.annotation.Nullable;

/**
 * The sentences: every combination of an object word with a command word
 * that means something — object first, command second — with its base cost
 * and its radius.
 */
public enum DragonSentence
{
    // ---- thou ----
    THOU_BURN(DragonWord.THOU, DragonWord.BURN, 14, 0.0f),
    THOU_HALT(DragonWord.THOU, DragonWord.HALT, 12, 0.0f),
    THOU_FALL(DragonWord.THOU, DragonWord.FALL, 14, 0.0f),
    THOU_REND(DragonWord.THOU, DragonWord.REND, 18, 0.0f),
    THOU_HUSH(DragonWord.THOU, DragonWord.HUSH, 12, 0.0f),

    // ---- all ----
    ALL_BURN(DragonWord.ALL, DragonWord.BURN, 22, 6.0f),
    ALL_HALT(DragonWord.ALL, DragonWord.HALT, 20, 6.0f),
    ALL_FALL(DragonWord.ALL, DragonWord.FALL, 20, 6.0f),
    ALL_HUSH(DragonWord.ALL, DragonWord.HUSH, 18, 8.0f),

    // ---- the ground ----
    EARTH_BURN(DragonWord.EARTH, DragonWord.BURN, 20, 3.0f),
    EARTH_REND(DragonWord.EARTH, DragonWord.REND, 20, 1.5f),

    // ---- the sky ----
    SKY_BURN(DragonWord.SKY, DragonWord.BURN, 28, 5.0f),
    SKY_REND(DragonWord.SKY, DragonWord.REND, 24, 2.5f),
    SKY_HALT(DragonWord.SKY, DragonWord.HALT, 30, 0.0f),

    // ---- the comers ----
    COMERS_BURN(DragonWord.COMERS, DragonWord.BURN, 10, 10.0f),
    COMERS_HALT(DragonWord.COMERS, DragonWord.HALT, 10, 10.0f),
    COMERS_FALL(DragonWord.COMERS, DragonWord.FALL, 8, 10.0f),

    // ---- self ----
    SELF_HALT(DragonWord.SELF, DragonWord.HALT, 14, 0.0f),

    // ---- the Warding ----
    THOU_WARD(DragonWord.THOU, DragonWord.WARD, 12, 0.0f),
    ALL_WARD(DragonWord.ALL, DragonWord.WARD, 24, 8.0f),
    EARTH_WARD(DragonWord.EARTH, DragonWord.WARD, 22, 2.5f),
    SKY_WARD(DragonWord.SKY, DragonWord.WARD, 26, 8.0f),
    COMERS_WARD(DragonWord.COMERS, DragonWord.WARD, 12, 10.0f),

    // ---- Returns (DragonReturns) ----
    SELF_RETURN(DragonWord.SELF, DragonWord.RETURN, 16, 0.0f),
    THOU_RETURN(DragonWord.THOU, DragonWord.RETURN, 14, 0.0f),
    ALL_RETURN(DragonWord.ALL, DragonWord.RETURN, 22, 8.0f),
    EARTH_RETURN(DragonWord.EARTH, DragonWord.RETURN, 8, 6.0f),
    SKY_RETURN(DragonWord.SKY, DragonWord.RETURN, 20, 0.0f);

    /**
     * The object is always the first word and the command the second.
     */
    public final DragonWord object;
    public final DragonWord command;

    /** Base cost. */
    public final int cost;

    /** The area radius of the sentence; 0 for sentences without one. */
    public final float radius;

    public static final double REACH = 32.0;

    /** Cost of a sentence that goes unanswered. */
    public static final int UNANSWERED_COST = 4;

    /** Length of a rend. */
    public static final double REND_LENGTH = 11.0;

    DragonSentence(DragonWord object, DragonWord command, int cost, float radius)
    {
        this.object = object;
        this.command = command;
        this.cost = cost;
        this.radius = radius;
    }

    /** The sentence a pair of words makes, or null when they make none. */
    @Nullable
    public static DragonSentence of(@Nullable DragonWord object, @Nullable DragonWord command)
    {
        if (object == null || command == null) return null;
        // Each object–command pair appears once, so the order of the constants doesn't change the
        // result.
        for (DragonSentence sentence : values())
        {
            if (sentence.object == object && sentence.command == command) return sentence;
        }
        return null;
    }

    /** The glyphs of a sentence, object and command split by a full-width comma. */
    public static String written(DragonWord possibleObject, @Nullable DragonWord possibleCommand)
    {
        // With no command, the glyphs end in the bare comma.
        if (possibleCommand == null) return possibleObject.glyph + "，";
        return possibleObject.glyph + "，" + possibleCommand.glyph;
    }
}
