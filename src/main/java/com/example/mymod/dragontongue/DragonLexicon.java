package com.example.mymod.dragontongue;

import com.example.mymod.playerdata.PlayerDataAccess;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Five lists, one bit per phrasing: what you said (at least once), what you
 * said UTTERLY, what you spoke as a written order, through what contexts you
 * spoke, and which verses you declared. An overcast verse is recorded twice.
 */
public final class DragonLexicon {
    public static final int SAID = 0;
    public static final int UTTERLY = 1;
    public static final int ORDERS = 2;
    public static final int CONTEXTS = 3;
    public static final int VERSES = 4;
    /**
     * The list count; KEYS and here both hold one entry per list, in index order.
     */
    public static final int BOOKS = 5;

    /** Verse bits above the phrasing bits mean "under an overcast". */
    public static final int OVERCAST = 16;

    private static final String[] KEYS = {
        "dragon_tongue.said",
        "dragon_tongue.said_utterly",
        "dragon_tongue.said_orders",
        "dragon_tongue.said_contexts",
        "dragon_tongue.said_verses"
    };

    /** The lists held on this side, indexed like the player's lists. */
    public static long[] here = new long[5];
    public static boolean toldHere;

    private DragonLexicon() {}

    /** True if the given list holds the bit. */
    public static boolean has(long[] books, int list, int bit) {
        return ((books[list] >> bit) & 1L) != 0L;
    }

    /**
     * Records a said sentence, or a written order when ordered. A sentence
     * said UTTERLY is also recorded in the UTTERLY list.
     */
    static void said(
            ServerPlayer speaker,
            DragonWord first,
            DragonWord second,
            @Nullable DragonWord modifier,
            boolean ordered
    ) {
        // A written order is recorded only in ORDERS, never in SAID or UTTERLY.
        if (ordered) {
            DragonOrder order = DragonOrder.of(first, second);
            if (order != null) {
                learn(speaker, ORDERS, order.ordinal());
            }
            return;
        }

        DragonSentence sentence = DragonSentence.of(first, second);
        // A pair that forms no sentence records nothing, even when said UTTERLY.
        if (sentence == null) {
            return;
        }

        learn(speaker, SAID, sentence.ordinal());
        if (modifier == DragonWord.UTTERLY) {
            learn(speaker, UTTERLY, sentence.ordinal());
        }
    }

    /** Records a binding. An overcast binding additionally marks the overcast. */
    static void verse(ServerPlayer speaker, DragonVerse verse, boolean overcast) {
        learn(speaker, VERSES, verse.ordinal());
        if (overcast) {
            learn(speaker, VERSES, OVERCAST + verse.ordinal());
        }
    }

    static void learn(ServerPlayer speaker, int list, int bit) {
        // Bit 63 is the sign bit of a long and is never set; out-of-range bits are ignored.
        if (bit < 0 || bit > 62) {
            return;
        }

        PlayerDataAccess.get(speaker).ifPresent(data -> {
            long current = data.getSkillTimer(KEYS[list]);
            // Writes only when the bit is new, so repeating a phrasing changes nothing.
            if (((current >> bit) & 1L) == 0L) {
                data.setSkillTimer(KEYS[list], current | (1L << bit));
            }
        });
    }

    public static long[] books(ServerPlayer speaker) {
        // All zeros when the player has no data.
        long[] values = new long[KEYS.length];
        PlayerDataAccess.get(speaker).ifPresent(data -> {
            for (int i = 0; i < values.length; i++) {
                values[i] = data.getSkillTimer(KEYS[i]);
            }
        });
        return values;
    }

    /** True once told here while the said, order and verse lists held here are all empty. */
    public static boolean firstHere() {
        // Only the SAID, ORDERS and VERSES lists count; UTTERLY and CONTEXTS are ignored.
        return toldHere
            && here[SAID] == 0L && here[ORDERS] == 0L && here[VERSES] == 0L;
    }
}
