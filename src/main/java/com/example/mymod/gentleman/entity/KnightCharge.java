/*
 * Runs a charge as a state machine keyed on stage and the game time of the last stage change.
 * Stage 0 winds up for WINDUP ticks, stage 1 dashes a fixed step each tick, stage 2 recovers for
 * RECOVER ticks, and stage 3 is a STUN-tick daze entered only when the dash stops against a wall.
 * next() switches stage, resets the stage clock and sets the move; finish(), also used by abort(),
 * clears move and skill target and sets done. Each opponent is hit at most once per charge via
 * struck.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 贵族冲锋：蓄力锁定目标后直线冲刺，沿途击退对手；撞上墙体时破墙并陷入眩晕，眩晕期间受到的伤害提高。 */
final class KnightCharge extends KnightSkillBase {
    /**
     * Ticks within a stage: aiming follows the target until LOCK (64), the dash begins at WINDUP
     * (70), recovery lasts 14 and the daze 90.
     */
    static final int WINDUP = 70, LOCK = 64, RECOVER = 14, STUN = 90;
    static final double SPEED = 1.15, RANGE = 24;
    static final double HIT_RADIUS = 1.5;
    static final float DAMAGE = 16;
    static final float STUNNED_TAKEN = 1.3f;

    private final UUID target;
    private int stage;
    /**
     * Game time the current stage began; age in tick is measured from it and reset by next().
     */
    private long stageStart;
    /**
     * Charge heading in degrees, updated while aiming and then held fixed for the rest of the
     * windup and the whole dash.
     */
    private float yaw;
    /**
     * Sum of requested steps, not of distance actually moved.
     */
    private double travelled;
    private final Set<UUID> struck = new HashSet<>();

    KnightCharge(GentlemanKnightEntity knight, LivingEntity target, long now) {
        super(knight);
        this.target = target.m_20148_();
        this.stageStart = now;
        this.yaw = knight.m_146908_();
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.CHARGE_WINDUP);
        knight.setSkillTarget(target.m_19879_());
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_12363_, SoundSource.HOSTILE, 1.6f, 0.6f);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11736_, SoundSource.HOSTILE, 1.4f, 0.6f);
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        int age = (int) (now - stageStart);
        knight.m_21573_().m_26573_();
        switch (stage) {
            case 0 -> {
                LivingEntity locked = level.m_8791_(target) instanceof LivingEntity living && opponent(living)
                        ? living : null;
                // Until age 64, while the target still resolves and passes opponent(), the knight
                // turns at most 22° per tick toward it and saves the heading. After that, or once
                // the target is lost, it holds the saved yaw.
                if (age < LOCK && locked != null) {
                    turnToward(locked.m_20182_(), 22f);
                    yaw = knight.m_146908_();
                } else {
                    face(yaw);
                }
                // Ground dust at ages 4, 12, 20 and so on, using the block state just below the
                // feet.
                if (age % 8 == 4) {
                    BlockState ground = level.m_8055_(BlockPos.m_274561_(
                            knight.m_20185_(), knight.m_20186_() - 0.5, knight.m_20189_()));
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                            knight.m_20185_(), knight.m_20186_() + 0.1, knight.m_20189_(), 8, .3, .05, .3, .05);
                }
                if (age == LOCK) level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                        SoundEvents.f_12442_, SoundSource.HOSTILE, 1.8f, 1.4f);
                // next resets stageStart, so the later stages count age from zero again.
                if (age >= WINDUP) next(1, now, KnightMove.CHARGE_RUN);
            }
            case 1 -> dash(level, now);
            case 2 -> { if (age >= RECOVER) finish(); }
            case 3 -> {
                if (age % 6 == 0) level.m_8767_(ParticleTypes.f_123759_,
                        knight.m_20185_(), knight.m_20186_() + 2.7, knight.m_20189_(), 3, .3, .05, .3, 0);
                if (age >= STUN) finish();
            }
            default -> {}
        }
    }

    private void dash(ServerLevel level, long now) {
        face(yaw);
        Vec3 forward = forward(yaw);
        // Each tick moves SPEED blocks along the heading plus a small downward pull. With RANGE 24
        // the cap is reached after 21 ticks (21 × 1.15 = 24.15).
        knight.m_6478_(MoverType.SELF, new Vec3(forward.f_82479_ * SPEED, -0.08, forward.f_82481_ * SPEED));
        travelled += SPEED;
        level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(), knight.m_20186_() + 0.1, knight.m_20189_(),
                2, .2, .02, .2, .01);
        if (level.m_46467_() % 4 == 0) {
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11976_, SoundSource.HOSTILE, .8f, .7f);
        }
        // The hit area is the knight's box widened by HIT_RADIUS horizontally and by 0.5
        // vertically.
        AABB path = knight.m_20191_().m_82377_(HIT_RADIUS, .5, HIT_RADIUS);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, path, this::opponent)) {
            // add fails for a victim already struck this charge, so each victim takes damage and
            // knockback only once.
            if (!struck.add(victim.m_20148_())) continue;
            // Clearing invulnerability ticks lets this hit land even if the victim was hurt just
            // before.
            victim.f_19802_ = 0;
            victim.m_6469_(knight.m_269291_().m_269333_(knight), (float) (DAMAGE * knight.damageBonus()));
            // side is forward turned 90° horizontally, and sign tells which side of the path the
            // victim is on (0 counts as +1). Knockback pushes opposite its x, z arguments, so the
            // victim goes along side × sign + 0.4 × forward. Example: heading (0,0,1) gives side
            // (-1,0,0); a victim at offset (2,0,1) gives dot −2 and sign −1, so the push is along
            // (1,0,0.4).
            Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
            double sign = Math.signum(victim.m_20182_().m_82546_(knight.m_20182_()).m_82526_(side));
            victim.m_147240_(1.6, -(side.f_82479_ * (sign == 0 ? 1 : sign) + forward.f_82479_ * .4),
                    -(side.f_82481_ * (sign == 0 ? 1 : sign) + forward.f_82481_ * .4));
            victim.f_19864_ = true;
            level.m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                    SoundEvents.f_12313_, SoundSource.HOSTILE, 1.4f, .7f);
        }
        // Horizontal distance from the centre given by GentlemanManager.centerOf(attempt()), or 0
        // when there is none, so a missing centre never ends the dash.
        double distance = GentlemanManager.centerOf(attempt())
                .map(center -> knight.m_20182_().m_82546_(center).m_165924_()).orElse(0d);
        // A horizontal collision dazes the knight only if wallAhead confirms a wall. Otherwise it
        // goes to recovery, as it also does after 24 requested blocks or beyond 46 blocks from
        // that centre.
        if (knight.f_19862_) {
            if (wallAhead(level, forward)) stun(level, forward, now);
            else next(2, now, KnightMove.NONE);
        } else if (travelled >= RANGE || distance > 46.0) {
            next(2, now, KnightMove.NONE);
        }
    }

    private boolean wallAhead(ServerLevel level, Vec3 forward) {
        // Probes three columns 0.6 blocks past the front of the box: the centre line and one half
        // box-width to each side.
        Vec3 lateral = new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82490_(knight.m_20205_() / 2);
        Vec3 center = knight.m_20182_().m_82549_(forward.m_82490_(knight.m_20205_() / 2 + .6));
        boolean side = false;
        for (Vec3 column : new Vec3[]{center, center.m_82549_(lateral), center.m_82546_(lateral)}) {
            // 在身前中央与两侧各检查从脚下起的三层方块。
            for (int layer = 0; layer < 3; layer++) {
                BlockState state = level.m_8055_(BlockPos.m_274561_(
                        column.f_82479_, knight.m_20186_() + layer + .1, column.f_82481_));
                // A block of this type anywhere in the scan returns false at once, even if walls
                // were already found, so the knight recovers instead of being dazed.
                if (state.m_60713_(Blocks.f_50375_)) return false;
                // 除空气与脚手架外的方块都算作墙体。
                if (!state.m_60795_() && !state.m_60713_(Blocks.SCAFFOLDING)) side = true;
            }
        }
        return side;
    }

    private void stun(ServerLevel level, Vec3 forward, long now) {
        // The broken box is 3 blocks across on each horizontal axis and 3 high from the feet,
        // centred 1 block past the knight's front.
        Vec3 shield = knight.m_20182_().m_82549_(forward.m_82490_(knight.m_20205_() / 2.0 + 1));
        GentlemanManager.breakIn(attempt(), new AABB(shield.f_82479_ - HIT_RADIUS, knight.m_20186_(),
                shield.f_82481_ - HIT_RADIUS, shield.f_82479_ + HIT_RADIUS, knight.m_20186_() + 3, shield.f_82481_ + HIT_RADIUS));
        level.m_6263_(null, shield.f_82479_, shield.f_82480_, shield.f_82481_, SoundEvents.f_12601_,
                SoundSource.HOSTILE, 2f, .6f);
        level.m_6263_(null, shield.f_82479_, shield.f_82480_, shield.f_82481_, SoundEvents.f_12058_,
                SoundSource.HOSTILE, 1.4f, .6f);
        level.m_8767_(ParticleTypes.f_123813_, shield.f_82479_, knight.m_20186_() + 1.2, shield.f_82481_,
                2, .4, .4, .4, 0);
        GentlemanManager.knightSays(knight, "windmill", 50);
        // The skill target is cleared as the daze starts; finish() clears it again when the daze
        // ends.
        knight.setSkillTarget(-1);
        next(3, now, KnightMove.DAZED);
    }

    private void next(int stage, long now, KnightMove move) {
        this.stage = stage;
        this.stageStart = now;
        knight.setMove(move);
    }

    private void finish() {
        knight.setMove(KnightMove.NONE);
        knight.setSkillTarget(-1);
        done = true;
    }

    boolean stunned() { return stage == 3; }
    UUID target() { return target; }

    @Override
    public void abort() { finish(); }

    @Override
    public float incoming(DamageSource source, float damage, long now) {
        // Returns a multiplier, not an amount: 1.3 while dazed and 1 in every other stage,
        // regardless of source or damage.
        return stage == 3 ? STUNNED_TAKEN : 1;
    }
}
