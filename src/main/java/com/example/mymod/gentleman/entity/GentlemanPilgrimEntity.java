/*
 * Drives a melee hostile through a small state machine built on GentlemanRigMob's synced action.
 * With no action it walks toward its bound knight until within reach. Once nextAttempt has passed,
 * it faces the knight and starts a windup. The windup ends in a strike that damages the knight
 * only if it is still in range, and the strike settles back to NONE with a recovery delay. A
 * hostile hit during the windup switches to STAGGER instead, which cancels that strike and pushes
 * nextAttempt further out.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanRules;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class GentlemanPilgrimEntity extends GentlemanRigMob {
    /**
     * Action ids stored in the synced byte; 0 is GentlemanRigMob.NONE, so these must stay distinct
     * from it.
     */
    public static final int WINDUP = 1, STRIKE = 2, STAGGER = 3;

    /**
     * Level time before which no new windup may begin; it starts at 0, so the first attempt can
     * happen at once.
     */
    private long nextAttempt;

    public GentlemanPilgrimEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, GentlemanRules.PILGRIM_HEALTH)
                .m_22268_(Attributes.f_22279_, GentlemanRules.PILGRIM_SPEED)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    public String animation(int action) {
        return switch (action) {
            case WINDUP -> "windup";
            case STRIKE -> "strike";
            case STAGGER -> "stagger";
            default -> null;
        };
    }

    @Override
    public float glow(float partialTick) {
        // Glow ramps up over the windup and fades after the strike: at 0.6 s into WINDUP it is
        // 0.5, and at 0.3 s into STRIKE it is also 0.5.
        float s = actionSeconds(partialTick);
        return switch (action()) {
            case WINDUP -> Math.min(1f, s / 1.2f);
            case STRIKE -> Math.max(0f, 1f - s / 0.6f);
            default -> 0f;
        };
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        LivingEntity knight = knight();
        // With no knight the step returns here, so a running action does not advance either.
        if (knight == null) return;
        long now = level.m_46467_();
        // Approach distance grows with the knight's width: a knight of width 0.6 gives
        // PILGRIM_REACH + 0.3, and the strike check below allows 0.8 more.
        double range = GentlemanRules.PILGRIM_REACH + knight.m_20205_() * 0.5;

        switch (action()) {
            case WINDUP -> {
                m_21573_().m_26573_();
                face(knight.m_20182_());
                if (actionTicks() % 6 == 0) {
                    level.m_8767_(ParticleTypes.f_123745_, m_20185_(), m_20186_() + 2.4, m_20189_(), 2, 0.15, 0.1, 0.15, 0.01);
                }
                if (actionTicks() >= GentlemanRules.PILGRIM_WINDUP) {
                    // Switching to STRIKE restarts the action timer, so STRIKE's 12-tick count
                    // starts here, whether or not the blow lands.
                    this.setAction(STRIKE);
                    // The strike only lands if the knight is still within reach.
                    if (m_20270_(knight) <= range + 0.8) {
                        knight.m_6469_(m_269291_().m_269333_(this), GentlemanRules.PILGRIM_DAMAGE);
                        level.m_8767_(ParticleTypes.f_123746_, knight.m_20185_(),
                                knight.m_20186_() + 1.0, knight.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
                    }
                    level.m_5594_(null, this.m_20183_(), SoundEvents.f_12025_, SoundSource.HOSTILE, 1.2f, 0.6f);
                }
            }
            case STRIKE -> {
                m_21573_().m_26573_();
                if (actionTicks() >= 12) {
                    this.setAction(NONE);
                    // Recovery counts from the end of STRIKE, not from the start of the windup.
                    nextAttempt = now + GentlemanRules.PILGRIM_RECOVER;
                }
            }
            case STAGGER -> {
                if (actionTicks() >= GentlemanRules.PILGRIM_STAGGER) {
                    this.setAction(NONE);
                }
            }
            default -> {
                if (m_20270_(knight) > range) {
                    // A new path is issued only on every 10th f_19797_ value or when m_26571_ is
                    // true, not on each call.
                    if (f_19797_ % 10 == 0 || m_21573_().m_26571_()) {
                        m_21573_().m_5624_(knight, 1.0);
                    }
                } else {
                    m_21573_().m_26573_();
                    face(knight.m_20182_());
                    // The windup starts only when the knight is in range and nextAttempt has
                    // passed; otherwise the mob just stands facing the knight.
                    if (now >= nextAttempt) {
                        this.setAction(WINDUP);
                        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12404_, SoundSource.HOSTILE, 1.5f, 0.7f);
                    }
                }
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The base handler runs first, so the stagger applies only to hits it accepted and to a
        // mob that is still alive.
        boolean hit = super.m_6469_(source, amount);
        // A hit from a guardian during the windup staggers it and delays the next attempt.
        if (hit && this.m_6084_() && action() == WINDUP && fromGuardian(source)
                && m_9236_() instanceof ServerLevel level) {
            this.setAction(STAGGER);
            // This delay ends 20 ticks after STAGGER itself finishes, since STAGGER lasts
            // PILGRIM_STAGGER ticks from this same time.
            nextAttempt = level.m_46467_() + GentlemanRules.PILGRIM_STAGGER + 20;
            level.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 2.2, m_20189_(), 12, 0.2, 0.2, 0.2, 0.02);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 1.0f, 1.2f);
        }
        return hit;
    }
}
