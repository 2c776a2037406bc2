/*
 * Answers the two questions the encounter asks of a phase: whether fighting runs, and whether
 * attacks on members are cancelled.
 */
package com.example.mymod.kingarmor.boss;

/**
 * The phases of a King's encounter. The ordinal is synced to the boss and saved, so the order is fixed.
 */
public enum NewKingEncounterPhase {
    INTRO,
    THREE_ARMIES,
    THRONE_UNSTEADY,
    LONE_KING_TRANSITION,
    LONE_KING,
    VICTORY,
    RESETTING;

    /**
     * The phases in which the armies and the King fight: the two army phases and the lone King.
     */
    public boolean isCombatActive() {
        // INTRO, LONE_KING_TRANSITION, VICTORY and RESETTING all fall outside this set.
        return this == THREE_ARMIES || this == THRONE_UNSTEADY || this == LONE_KING;
    }

    /**
     * The staged phases (the intro and the lone King's transition), during which every attack on an
     * encounter member is cancelled.
     */
    public boolean protectsCombatants() {
        // No phase is in both sets, and VICTORY and RESETTING are in neither.
        return this == INTRO || this == LONE_KING_TRANSITION;
    }
}
