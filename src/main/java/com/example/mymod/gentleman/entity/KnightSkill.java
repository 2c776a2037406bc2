package com.example.mymod.gentleman.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/**
 * One of the knight's attacks: a self-contained routine ticked once per server
 * tick until it finishes or is aborted.
 */
interface KnightSkill {
    /**
     * Called once per server tick; stage clocks in the implementations count on one call per tick.
     */
    void tick(ServerLevel level);

    boolean done();

    /** Stops the skill early and clears what it left behind. */
    void abort();

    /**
     * Damage factor for hits the knight takes while this skill runs; a skill
     * overrides this to scale the incoming damage. Default: 1.
     */
    default float incoming(DamageSource source, float amount, long now) {
        // A factor of 1 leaves the incoming amount unchanged.
        return 1f;
    }
}
