/*
 * Every method gets the player and the shared LanceState. tick, input and describe also get the
 * current time, so a skill can time its stages against now rather than by counting calls.
 */
package com.example.mymod.gentleman.lance;

import net.minecraft.server.level.ServerPlayer;

/**
 * A lance skill in progress (ride, garden flurry, court of honour). LanceCombat ticks it, hands it
 * the player's presses, ends it once done or interrupted, and asks it to fill the HUD state.
 */
interface LanceSkill {
    /** The skill number sent to the client (1 ride, 2 garden flurry, 3 court of honour). */
    int id();

    void tick(ServerPlayer player, LanceState state, long now);

    /** A press of the given kind while the skill runs. */
    void input(ServerPlayer player, LanceState state, int kind, long now);

    boolean done();

    /** Called once when the skill ends; interrupted when it did not run to its close. */
    void end(ServerPlayer player, LanceState state, boolean interrupted);

    /** Writes this skill's part of the HUD state. */
    void describe(Hud hud, long now);

    /** The skill's HUD values; what a skill leaves unset stays zero. */
    final class Hud {
        /**
         * Package-private fields that describe writes directly. A field no skill sets stays zero.
         */
        int stage;
        int jumps;
        int waves;
        int kills;
        float shield;
        float shieldMax;
        float valor;
        float constancy;
        /** Ticks left. */
        int remaining;
    }
}
