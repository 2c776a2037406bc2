package com.example.mymod.gentleman.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

/**
 * The vow: the knight stands still while petals drift down; at the SWORN beat he blooms
 * his rose. He is invulnerable until the vow ends.
 */
final class KnightVow extends KnightSkillBase {

    static final int LENGTH = 60;          // ticks
    static final int SWORN = 40;           // ticks — the rose beat

    private static final DustParticleOptions PETAL =
            new DustParticleOptions(new Vector3f(0.8f, 0.06f, 0.14f), 1.8f);

    private final long start;

    KnightVow(GentlemanKnightEntity knight, long start) {
        super(knight);
        this.start = start;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.VOW);
        // Vulnerability is keyed to start + LENGTH, the same tick on which tick() ends the vow.
        knight.setVulnerableFrom(start + LENGTH);
    }

    @Override
    public void tick(ServerLevel level) {
        // start must be on the same clock as level time, or age is off.
        long age = level.m_46467_() - start;
        knight.m_21573_().m_26573_();
        // Petals fall on ages 0, 3, 6 and so on.
        if (age % 3 == 0) {
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 1.2,
                    knight.m_20189_(), 6, 1.2, 0.8, 1.2, 0.02);
        }
        // Exact match: the bloom fires only on a tick where age is exactly 40. SWORN must stay
        // below LENGTH or the vow ends first.
        if (age == SWORN) {
            // The rose bloom: petal burst, a single particle overhead and two sounds.
            knight.setRose(true);
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 2.0,
                    knight.m_20189_(), 160, 3.0, 1.8, 3.0, 0.1);
            level.m_8767_(ParticleTypes.f_123747_, knight.m_20185_(), knight.m_20186_() + 3.0,
                    knight.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11700_, SoundSource.HOSTILE, 3.0f, 0.9f);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11894_, SoundSource.HOSTILE, 0.8f, 1.6f);
        }
        // Ends on the first tick with age of at least 60, even if ticks were skipped.
        if (age >= LENGTH) {
            knight.setMove(KnightMove.NONE);
            done = true;
        }
    }

    @Override
    public void abort() {
        // Aborting still blooms the rose.
        knight.setRose(true);
        knight.setMove(KnightMove.NONE);
        done = true;
    }
}
