package com.example.mymod.dragontongue;

import javax.annotation.Nullable;

/**
 * The manner words. UTTERLY answers every sentence but SKY HALT, EARTH RETURN
 * and SKY RETURN; LASTING answers only BURN, HALT and HUSH.
 */
public final class DragonManner {
    public static final int WINDUP = 10;

    private DragonManner() {}

    public static boolean answers(@Nullable DragonSentence base, DragonWord manner) {
        // Null for a missing sentence or a non-manner word is refused.
        if (base == null || manner.kind != DragonWord.Kind.MANNER) {
            return false;
        }

        return switch (manner) {
            case UTTERLY -> base != DragonSentence.SKY_HALT
                && base != DragonSentence.EARTH_RETURN
                && base != DragonSentence.SKY_RETURN;
            case LASTING -> base == DragonSentence.THOU_BURN
                || base == DragonSentence.THOU_HALT
                || base == DragonSentence.THOU_HUSH;
            default -> false;
        };
    }

    public static int cost(DragonSentence base, @Nullable DragonWord manner) {
        float multiplier = 1.0f;
        if (manner == DragonWord.UTTERLY) multiplier = 2.2f;
        else if (manner == DragonWord.LASTING) multiplier = 1.8f;
        // Rounds half up: a base cost of 10 becomes 22 UTTERLY or 18 LASTING, and 5 becomes 11 or
        // 9.
        return Math.round(base.cost * multiplier);
    }

    public static float power(@Nullable DragonWord manner) {
        return manner == DragonWord.UTTERLY ? 2.0f : 1.0f;
    }

    public static float reach(@Nullable DragonWord manner) {
        return manner == DragonWord.UTTERLY ? 1.5f : 1.0f;
    }

    /** The multiplier on a binding's duration; one without a manner. */
    public static float lasting(@Nullable DragonWord manner) {
        // UTTERLY also lengthens a binding, by 1.5 against LASTING's 3.
        return manner == DragonWord.LASTING ? 3.0f : manner == DragonWord.UTTERLY ? 1.5f : 1.0f;
    }
}
