package com.example.mymod.dragontongue;

import javax.annotation.Nullable;

/**
 * Words that outlive the utterance — and what it costs for them to do so.
 *
 * <p>A scar stores an object, a command and an optional manner, packed into a
 * {@code long}; {@link #decode} re-checks the stored grammar before trusting it.
 */
public final class HeartScar {
    /** The price of carving one scar. */
    public static final int ENGRAVE_COST = 10;
    public static final int IDLE_TICKS = 100;
    /** A day in game time. */
    public static final long DAY = 24000L;

    private HeartScar() {
    }

    /** A sentence, optionally answered by a sanctioned duration or its only manner. */
    public static boolean engravable(@Nullable DragonWord object, @Nullable DragonWord command,
            @Nullable DragonWord manner) {
        // decode hands in any words, so kinds are checked here as well as nulls.
        if (object == null || command == null || object.kind != DragonWord.Kind.OBJECT
                || command.kind != DragonWord.Kind.COMMAND) {
            return false;
        }
        var sentence = DragonSentence.of(object, command);
        if (manner == null) {
            return sentence != null;
        }
        if (manner == DragonWord.UTTERLY) {
            // UTTERLY rests on DragonManner.answers alone.
            return DragonManner.answers(sentence, manner);
        }
        if (manner == DragonWord.LASTING) {
            // LASTING passes through a DragonOrder or, failing that, the manner check.
            return DragonOrder.of(object, command) != null
                    || DragonManner.answers(sentence, manner);
        }
        // Any other manner is never engravable.
        return false;
    }

    /** The cost of an already engravable sentence. */
    public static int sentenceCost(DragonWord object, DragonWord command,
            @Nullable DragonWord manner) {
        // An order is consulted only for LASTING; when found, its cost replaces the manner cost.
        // With neither order nor sentence, the cost is 0.
        var order = manner == DragonWord.LASTING
                ? DragonOrder.of(object, command)
                : null;
        if (order != null) {
            return order.cost;
        }
        var sentence = DragonSentence.of(object, command);
        return sentence == null ? 0 : DragonManner.cost(sentence, manner);
    }

    /** The grammar that a scar stores and {@link #decode} re-checks as truth. */
    public static long encode(DragonWord object, DragonWord command,
            @Nullable DragonWord manner) {
        // Ordinals plus 1 fill three 8-bit fields, so 0 marks an empty field. SKY, BURN, no manner
        // packs to 1 | 7 << 8 = 1793.
        return object.ordinal() + 1
                | ((long) (command.ordinal() + 1) << 8)
                | ((long) (manner == null ? 0 : manner.ordinal() + 1) << 16);
    }

    /** Returns null for malformed or non-engravable stored grammar. */
    @Nullable
    public static DragonWord[] decode(long bits) {
        // 0 means no scar; encode never yields a negative.
        if (bits <= 0L) {
            return null;
        }
        // An empty field becomes id -1 and byId returns null, which engravable rejects. Bits above
        // the third field are ignored.
        var object = DragonWord.byId((int) (bits & 0xFF) - 1);
        var command = DragonWord.byId((int) ((bits >> 8) & 0xFF) - 1);
        int manner = (int) ((bits >> 16) & 0xFF) - 1;
        // An empty manner field stands for no manner, which is allowed.
        var word = manner < 0 ? null : DragonWord.byId(manner);
        if (!engravable(object, command, word)) {
            return null;
        }
        return new DragonWord[] {
                object, command, word
        };
    }

    /** Floored, so negative game time lands on the right day. */
    public static long day(long tick) {
        // Tick -1 is day -1, where plain division would give 0; tick 24000 is day 1.
        return Math.floorDiv(tick, DAY);
    }

    /** The stamp of a sentence spoken at this tick; +1 keeps it off zero. */
    public static long spent(long gameTime) {
        return gameTime + 1;
    }

    /** Whether the stamp is set and was made at exactly this tick. */
    public static boolean still(long fingerprint, long at) {
        // The zero check keeps at = -1 from matching an unset stamp.
        return fingerprint != 0 && fingerprint == at + 1;
    }

    /** The scar's written face: its glyphs, separated by full-width commas. */
    public static String written(DragonWord object, DragonWord command,
            @Nullable DragonWord manner) {
        return object.glyph + "，" + command.glyph + (manner == null ? "" : "，" + manner.glyph);
    }
}
