package com.example.mymod.gentleman;

/**
 * Who counts as on which side of the fight, by phase.
 *
 * <p>Three sides: the players', the enemies', and the knight's. Before the duel
 * the knight counts as one of the players; from the duel on he is his own side.</p>
 */
public final class GentlemanSides {
    public static final String PLAYERS = "players";
    public static final String ENEMIES = "enemies";

    /** The knight, in both of his phases. */
    public static final String KNIGHT = "knight";

    private GentlemanSides() {}

    public static boolean known(String side) {
        return PLAYERS.equals(side) || ENEMIES.equals(side) || KNIGHT.equals(side);
    }

    /**
     * Who this side is in this phase. {@code null} for an unknown side.
     */
    public static String resolve(String side, GentlemanRun.Phase phase) {
        // Null or any other string is unknown and resolves to null.
        if (!known(side)) {
            return null;
        }
        if (!KNIGHT.equals(side)) {
            return side;
        }
        // The knight sides with the players in every phase before the duel, and also after a
        // failed run.
        return phase == GentlemanRun.Phase.DUEL || phase == GentlemanRun.Phase.VICTORY
                ? KNIGHT : PLAYERS;
    }
}
