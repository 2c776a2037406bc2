/*
 * Runs a slam cycle for a knight-bound hostile: idle chase, WINDUP, SLAM, EXPOSED, then back to
 * NONE with a cooldown in nextSlam. From NONE it paths toward the knight. It winds up once the
 * cooldown has passed and shouldSlam finds the knight, a harmable player, a blocked path or placed
 * blocks ahead. The windup shows warning particles over the strip; slam() then damages and throws
 * targets in it and asks GentlemanManager to remove placed blocks there. Incoming damage is scaled
 * by whether the mob is exposed.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class GentlemanWindmillEntity extends GentlemanRigMob {
    public static final int WINDUP = 1, SLAM = 2, EXPOSED = 3;

    /**
     * Level time before which no windup starts; it begins at 0 and is not saved, so a new or
     * reloaded mob may slam at once.
     */
    private long nextSlam;

    public GentlemanWindmillEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, GentlemanRules.WINDMILL_HEALTH)
                .m_22268_(Attributes.f_22279_, GentlemanRules.WINDMILL_SPEED)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 96.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    public String animation(int action) {
        return switch (action) {
            case WINDUP -> "windup";
            case SLAM -> "slam";
            case EXPOSED -> "exposed";
            default -> null;
        };
    }

    @Override
    public float loopSeconds(float partialTick) {
        // While exposed the loop stays frozen at the tick the action began.
        if (action() == EXPOSED) {
            // f_19797_ minus actionTicks is the f_19797_ value when EXPOSED began: at 500 with 40
            // ticks elapsed it returns 460 / 20 = 23 s, and partialTick is not used.
            return (this.f_19797_ - actionTicks()) / 20f;
        }
        return super.loopSeconds(partialTick);
    }

    @Override
    public float glow(float partialTick) {
        return switch (action()) {
            // WINDUP caps at 0.35 after 1.5 s (0.175 at 0.75 s); EXPOSED reaches full glow after
            // 0.5 s.
            case WINDUP -> 0.35f * Math.min(1f, actionSeconds(partialTick) / 1.5f);
            case EXPOSED -> Math.min(1f, actionSeconds(partialTick) / 0.5f);
            default -> 0f;
        };
    }

    public boolean exposed() {
        return action() == EXPOSED;
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // May be null; only the NONE branch needs it, so a running action still finishes without a
        // knight.
        LivingEntity knight = knight();
        long now = level.m_46467_();

        switch (action()) {
            case WINDUP -> {
                m_21573_().m_26573_();
                // Warning particles appear on every 4th tick, including the first tick of the
                // windup.
                if (actionTicks() % 4 == 0) warn(level);
                // slam() sets SLAM itself, which restarts the action timer for the 12-tick SLAM
                // phase.
                if (actionTicks() >= GentlemanRules.WINDMILL_WINDUP) slam(level);
            }
            case SLAM -> {
                if (actionTicks() >= 12) this.setAction(EXPOSED);
            }
            case EXPOSED -> {
                m_21573_().m_26573_();
                if (actionTicks() >= GentlemanRules.WINDMILL_EXPOSED) {
                    this.setAction(NONE);
                    // The cooldown counts from the end of EXPOSED, so a full cycle is the windup,
                    // 12 ticks of SLAM, the exposed time, then WINDMILL_COOLDOWN.
                    nextSlam = now + GentlemanRules.WINDMILL_COOLDOWN;
                }
            }
            default -> {
                if (knight == null) return;
                // Repaths on every 20th f_19797_ value or when m_26571_ is true, and keeps moving
                // while deciding whether to slam.
                if (f_19797_ % 20 == 0 || m_21573_().m_26571_()) {
                    m_21573_().m_5624_(knight, 1.0);
                }
                if (now >= nextSlam && shouldSlam(level, knight)) {
                    // Facing is set once here; the WINDUP branch does not turn the mob, so the
                    // strip that is checked and struck is the one faced at this moment.
                    face(knight.m_20182_());
                    this.setAction(WINDUP);
                    level.m_5594_(null, this.m_20183_(), SoundEvents.f_12627_, SoundSource.HOSTILE, 2f, 0.4f);
                }
            }
        }
    }

    private boolean shouldSlam(ServerLevel level, LivingEntity knight) {
        if (inSlamBox(knight)) return true;
        for (Player player : level.m_6907_()) {
            if (canHarm(player) && inSlamBox(player)) return true;
        }
        // Also slam when blocked, or when placed blocks sit just ahead.
        UUID attempt = attempt();
        // Placed blocks are looked for within 3.0 of a point 2.5 ahead, and only when an attempt
        // UUID is stored.
        Vec3 blockPos = m_20182_().m_82549_(forward().m_82490_(2.5));
        return f_19862_
                || (attempt != null && GentlemanManager.hasPlacedNear(attempt, blockPos, 3.0));
    }

    // Strip in front of the mob, widened by the target's width and limited in height.
    boolean inSlamBox(LivingEntity target) {
        Vec3 forward = forward();
        // right is forward turned a quarter turn on the horizontal plane: forward (0, 0, 1) gives
        // right (-1, 0, 0).
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 relative = target.m_20182_().m_82546_(this.m_20182_());
        double ahead = relative.m_82526_(forward);
        double side = Math.abs(relative.m_82526_(right));
        // Example facing +z: a target of width 0.6 at relative (1, 0, 3) has ahead 3 and side 1,
        // within the side limit of 2.8. It is inside if WINDMILL_SLAM_LENGTH exceeds 3 and the
        // heights differ by less than 4.
        return ahead > -0.5 && ahead < GentlemanRules.WINDMILL_SLAM_LENGTH && side < 2.5 + target.m_20205_() / 2.0
                && Math.abs(target.m_20186_() - this.m_20186_()) < 4.0;
    }

    private void warn(ServerLevel level) {
        Vec3 forward = forward();
        Vec3 right = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        for (int i = 0; i < 10; i++) {
            // Points fall 1.0 to 6.5 ahead and up to 2.5 to either side, matching the strip's 2.5
            // side limit.
            double ahead = 1.0 + this.m_217043_().m_188500_() * 5.5;
            double side = (this.m_217043_().m_188500_() - 0.5) * 5.0;
            Vec3 point = this.m_20182_().m_82549_(forward.m_82490_(ahead)).m_82549_(right.m_82490_(side));
            level.m_8767_(ParticleTypes.f_123777_, point.f_82479_, point.f_82480_ + 0.1, point.f_82481_, 1, 0.0, 0.02, 0.0, 0.0);
        }
    }

    private void slam(ServerLevel level) {
        this.setAction(SLAM);
        Vec3 forward = forward();
        Vec3 strip = this.m_20182_().m_82549_(forward.m_82490_(3.25));
        // A coarse box around the strip centre 3.25 ahead, expanded by 6.5, 4.0 and 6.5; inSlamBox
        // then filters down to the exact strip.
        AABB box = new AABB(strip, strip).m_82377_(6.5, 4.0, 6.5);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> canHarm(e) && inSlamBox(e))) {
            target.f_19802_ = 0; // clear the hurt cooldown so the slam always registers
            // GentlemanKnightEntity targets take WINDMILL_SLAM_KNIGHT_DAMAGE and are not pushed;
            // others take WINDMILL_SLAM_DAMAGE and get a push of 1.1 along forward plus 0.45
            // upward.
            boolean standsFirm = target instanceof GentlemanKnightEntity;
            target.m_6469_(m_269291_().m_269333_(this), standsFirm ? GentlemanRules.WINDMILL_SLAM_KNIGHT_DAMAGE : GentlemanRules.WINDMILL_SLAM_DAMAGE);
            if (!standsFirm) {
                target.m_5997_(forward.f_82479_ * 1.1, 0.45, forward.f_82481_ * 1.1);
                target.f_19864_ = true;
            }
        }

        UUID attempt = attempt();
        if (attempt != null) {
            // Placed blocks are removed only for a stored attempt; the call passes the strip
            // centre with 4.25 and 6.0.
            GentlemanManager.destroyPlaced(attempt, strip, 4.25, 6.0);
        }

        for (int i = 0; i < 24; i++) {
            Vec3 point = strip.m_82520_((this.m_217043_().m_188500_() - 0.5) * 5.0, 0.1,
                    (this.m_217043_().m_188500_() - 0.5) * 5.0);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50745_.m_49966_()),
                    point.f_82479_, point.f_82480_, point.f_82481_, 3, 0.2, 0.3, 0.2, 0.1);
        }
        level.m_8767_(ParticleTypes.f_123813_, strip.f_82479_, strip.f_82480_ + 0.3, strip.f_82481_, 2, 1.2, 0.2, 1.2, 0.0);
        level.m_5594_(null, BlockPos.m_274446_(strip), SoundEvents.f_12601_, SoundSource.HOSTILE, 2f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(strip), SoundEvents.f_11913_, SoundSource.HOSTILE, 1f, 0.6f);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Takes extra damage while exposed and reduced damage otherwise.
        if (!source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_)) {
            // The two listed damage types bypass the scaling; every other amount is multiplied
            // before the base handler sees it.
            amount *= exposed() ? GentlemanRules.WINDMILL_EXPOSED_TAKEN : GentlemanRules.WINDMILL_CLOSED_TAKEN;
        }
        boolean hit = super.m_6469_(source, amount);
        if (hit && exposed() && m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + 2.2, m_20189_(), 2, 0.4, 0.3, 0.4, 0.0);
        }
        return hit;
    }

    @Override
    public void m_147240_(double x, double y, double z) {
        // Ignores knockback.
    }
}
