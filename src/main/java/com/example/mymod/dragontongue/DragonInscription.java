package com.example.mymod.dragontongue;

import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Special words are known only where the predicate accepts one of their
 * teachers; every other word is known to all. A word may also grow one kind
 * of fact when its bit is set in a list.
 */
public final class DragonInscription {
    private DragonInscription() {}

    public enum Kind {
        RECOVERY, COST, SCARS, HOVER, REST
    }

    /** What a word enlarges once inscribed. */
    public record Growth(Kind kind, float amount) {}

    /** The fact a word enlarges, or null when it changes nothing. */
    @Nullable
    public static Growth growth(DragonWord word) {
        return switch (word) {
            case KNEEL -> new Growth(Kind.RECOVERY, 0.05f);
            case WARD -> new Growth(Kind.COST, 0.02f);
            case RETURN -> new Growth(Kind.SCARS, 1.0f);
            case HEAR -> new Growth(Kind.HOVER, 1.0f);
            case HARMONY -> new Growth(Kind.REST, 10.0f);
            default -> null;
        };
    }

    /**
     * A special word with no teachers is never known.
     */
    public static boolean knows(Predicate<String> taught, DragonWord word) {
        if (!word.special()) return true;
        for (String taughtBy : word.taughtBy) {
            if (taught.test(taughtBy)) return true;
        }
        return false;
    }

    /** The number of special words. */
    public static int specials() {
        int total = 0;
        for (DragonWord word : DragonWord.values()) {
            if (word.special()) {
                total++;
            }
        }
        return total;
    }

    /** How many special words are known, by the rule of {@link #knows}. */
    public static int inscribed(Predicate<String> taught) {
        int total = 0;
        for (DragonWord word : DragonWord.values()) {
            if (word.special() && knows(taught, word)) {
                total++;
            }
        }
        return total;
    }

    /** The growth of the given kind, summed over the words whose bit is set. */
    public static float sum(long books, Kind kind) {
        float total = 0.0f;
        for (DragonWord word : DragonWord.values()) {
            Growth growth = growth(word);
            // A word's bit is its ordinal, so this holds only while DragonWord has fewer than 64
            // values; a long shift uses only the low six bits.
            if (growth != null && growth.kind == kind && (books >> word.ordinal() & 1L) != 0) {
                total += growth.amount;
            }
        }
        return total;
    }

    /** The multiplier over the base recovery. */
    public static float recovery(long books) {
        // KNEEL is the only RECOVERY word, so this is 1.05 or 1.0.
        return 1.0f + sum(books, Kind.RECOVERY);
    }

    /** The multiplier over the base ward cost, never below half. */
    public static float cost(long books) {
        // WARD is the only COST word, so this is 0.98 or 1.0 and the half floor is not reached.
        return Math.max(0.5f, 1.0f - sum(books, Kind.COST));
    }

    /** The scar count from the SCARS growth. */
    public static int scars(long books) {
        return Math.round(sum(books, Kind.SCARS));
    }

    /** The cooldown base, 40 less the REST growth, never negative. */
    public static int rest(long books) {
        // HARMONY is the only REST word: 40 - 10 = 30 with it, 40 without.
        return Math.max(0, 40 - Math.round(sum(books, Kind.REST)));
    }

    /** The hover ticks, 20 for each unit of HOVER growth. */
    public static int hoverTicks(long books) {
        // HEAR is the only HOVER word, so this is 20 or 0.
        return Math.round(20.0f * sum(books, Kind.HOVER));
    }
}
