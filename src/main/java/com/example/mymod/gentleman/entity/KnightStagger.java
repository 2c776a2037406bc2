/*
 * Holds the knight dazed until a fixed world time and repeats the constructor's halt each tick, so
 * he stays rooted. While it runs, incoming() scales every hit by the factor passed in as taken.
 */
package com.example.mymod.gentleman.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** A brief stun: rooted and dazed, with particles circling his head. */
final class KnightStagger extends KnightSkillBase {
    private final long until;
    private final float taken;

    KnightStagger(GentlemanKnightEntity knight, long now, int duration, float taken) {
        super(knight);
        this.until = now + duration;
        this.taken = taken;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.DAZED);
    }

    @Override
    public void tick(ServerLevel level) {
        knight.m_21573_().m_26573_();
        // Particles appear every 6 ticks, and the angle advances 2.4 rad between bursts, at radius
        // 0.5 and 2.7 above his feet.
        if (level.m_46467_() % 6 == 0) {
            double spin = level.m_46467_() * 0.4;
            level.m_8767_(ParticleTypes.f_123797_,
                    knight.m_20185_() + Math.cos(spin) * 0.5, knight.m_20186_() + 2.7,
                    knight.m_20189_() + Math.sin(spin) * 0.5, 2, 0.05, 0.05, 0.05, 0);
        }
        // until is now + duration, so a duration of 0 ends on the first tick.
        if (level.m_46467_() >= until) {
            knight.setMove(KnightMove.NONE);
            done = true;
        }
    }

    @Override
    public void abort() {
        knight.setMove(KnightMove.NONE);
        done = true;
    }

    @Override
    public float incoming(DamageSource source, float amount, long now) {
        // The same factor applies whatever the source or amount.
        return taken;
    }
}
