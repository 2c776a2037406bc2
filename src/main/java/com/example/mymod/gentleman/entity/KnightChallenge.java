/*
 * Runs the naming phase of a challenge. The constructor stops navigation, sets the CHALLENGE move,
 * stores the opponent's UUID and entity id, resets challenge stacks to 0 and plays a sound. tick
 * then turns the knight toward the opponent and draws a rose dust line for NAMING ticks before
 * clearing the move and finishing.
 */
package com.example.mymod.gentleman.entity;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** 贵族挑战：骑士点名一名对手，并以玫瑰色尘埃连线标示这份约定。 */
final class KnightChallenge extends KnightSkillBase {
    static final int NAMING = 30;
    static final int DURATION = 600;
    static final int NEEDED = 3;
    static final int BROKEN = 100;
    static final float OTHERS_REDUCTION = 0.6f;
    static final float CHALLENGER_REDUCTION = 0.3f;
    static final float PER_STACK = 0.1f;
    static final float BROKEN_TAKEN = 1.5f;
    private static final DustParticleOptions ROSE =
        new DustParticleOptions(new Vector3f(0.75f, 0.08f, 0.16f), 1.2f);

    /**
     * Stored as a UUID and resolved each tick. If the opponent is gone or not living, turning and
     * particles are skipped while the timer keeps running.
     */
    private final UUID target;
    private final long start;

    KnightChallenge(GentlemanKnightEntity knight, LivingEntity target, long now) {
        super(knight);
        this.target = target.m_20148_();
        this.start = now;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.CHALLENGE);
        knight.setSkillTarget(target.m_19879_());
        knight.setChallengeStacks(0);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
            SoundEvents.f_11972_, SoundSource.HOSTILE, 1.6f, 1.2f);
    }

    UUID target() { return target; }

    @Override
    public void tick(ServerLevel level) {
        long age = level.m_46467_() - start;
        knight.m_21573_().m_26573_();
        if (level.m_8791_(target) instanceof LivingEntity opponent) {
            turnToward(opponent.m_20182_(), 30f);
            // 约定线的尘埃沿骑士与目标之间的连线流动。
            if (age % 2L == 0L) {
                // On even ticks one spark sits at fraction (age % 20) / 20 along the line from 1.6
                // above the knight's feet to 1 above the opponent's. At age 10 it is halfway, so
                // the dot sweeps the line once every 20 ticks.
                Vec3 spark = knight.m_20182_().m_82520_(0, 1.6, 0)
                    .m_165921_(opponent.m_20182_().m_82520_(0, 1, 0), (age % 20L) / 20.0);
                level.m_8767_(ROSE, spark.f_82479_, spark.f_82480_, spark.f_82481_, 2, .05, .05, .05, 0);
            }
        }
        // Normal completion after 30 ticks clears only the move; the skill target and stacks stay
        // set, whereas abort also resets them.
        if (age >= NAMING) {
            knight.setMove(KnightMove.NONE);
            done = true;
        }
    }

    @Override
    public void abort() {
        knight.setMove(KnightMove.NONE);
        knight.setSkillTarget(-1);
        knight.setChallengeStacks(0);
        done = true;
    }
}
