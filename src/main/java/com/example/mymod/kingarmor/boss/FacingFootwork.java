/*
 * Moves a boss-faction mob to a requested point while keeping its body turned toward a target, so
 * it can step sideways or backward instead of walking along a path. A caller requests a move
 * through move, which stores the target, destination, speed and tolerance on the mob's
 * FacingFootwork control. Each control tick (m_8126_) then turns toward the target, probes the
 * next step and feeds strafe input. Whenever a check fails, the control drops the request and
 * either resumes the vanilla tick or re-issues the destination to the navigation. Requests last
 * only REQUEST_TICKS, so callers must keep renewing them.
 */
package com.example.mymod.kingarmor.boss;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class FacingFootwork extends MoveControl {

    /**
     * Footwork is on unless FW_FACING_FOOTWORK is exactly "0".
     */
    static final boolean ENABLED = !"0".equals(System.getenv("FW_FACING_FOOTWORK"));

    /**
     * Logging is on when FW_EMBER_ARENA_CHECK is set at all, or when FW_FACING_FOOTWORK_PROFILE is
     * "1".
     */
    private static final boolean PROFILE = System.getenv("FW_EMBER_ARENA_CHECK") != null
        || "1".equals(System.getenv("FW_FACING_FOOTWORK_PROFILE"));

    private LivingEntity focus;
    private Vec3 destination;
    private double speed;
    private double tolerance;
    private boolean spherical;
    private boolean facing;
    private long expires;
    /**
     * Tick before which requests are refused and pathing is used instead; set by fallback(true).
     */
    private long fallbackUntil;
    private long lastProfile = Long.MIN_VALUE;
    /**
     * Tick of the last turn, so the yaw is changed at most once per tick.
     */
    private long turnedAt = Long.MIN_VALUE;

    FacingFootwork(Mob owner) {
        super(owner);
    }

    /**
     * Returns false, and clears any old request, when the request is refused. Requests are refused
     * while disabled, during a fallback window, or when the destination would bring the mob nearer
     * the target.
     */
    static boolean move(Mob mob, LivingEntity target, Vec3 destination, double speed, double tolerance) {
        if (!(mob.m_21566_() instanceof FacingFootwork control)) {
            return false;
        }
        if (!ENABLED || !control.available(target)
            || FacingFootworkRules.pathOnly(mob.m_9236_().m_46467_(), control.fallbackUntil)
            || !FacingFootworkRules.spacing(mob.m_20185_(), mob.m_20189_(),
            target.m_20185_(), target.m_20189_(), destination.f_82479_, destination.f_82481_)) {
            control.clear();
            return false;
        }
        mob.m_21573_().m_26573_();
        control.focus = target;
        control.destination = destination;
        control.speed = speed;
        // A positive tolerance means a 3D radius. Otherwise it is a per-axis box derived from
        // width: width 0.6 gives 0.75 - 0.3 = 0.45, while width 1.4 gives 0.7.
        control.spherical = tolerance > 0.0;
        control.tolerance = tolerance > 0.0 ? tolerance
            : mob.m_20205_() > 0.75F ? mob.m_20205_() / 2.0F : 0.75F - mob.m_20205_() / 2.0F;
        // The request lapses 40 ticks later unless move is called again.
        control.expires = mob.m_9236_().m_46467_() + FacingFootworkRules.REQUEST_TICKS;
        return true;
    }

    static boolean active(Mob mob) {
        return mob.m_21566_() instanceof FacingFootwork control && control.destination != null;
    }

    /**
     * Lets other code report a turn it made this tick, so m_8126_ skips its own limited turn for
     * that tick.
     */
    static void noteTurn(Mob mob) {
        if (mob.m_21566_() instanceof FacingFootwork control) {
            control.turnedAt = mob.m_9236_().m_46467_();
        }
    }

    static void check(Mob mob) {
        if (!mob.m_9236_().m_5776_() && mob.m_21566_() instanceof FacingFootwork control
            && control.destination != null && control.interrupted()) {
            control.clear();
        }
    }

    static void afterTick(Mob mob) {
        if (PROFILE && mob.m_21566_() instanceof FacingFootwork control
            && control.facing && control.focus != null) {
            control.profile();
        }
    }

    static void stop(Mob mob) {
        if (mob.m_21566_() instanceof FacingFootwork control) {
            control.clear();
        }
        mob.m_21573_().m_26573_();
    }

    /**
     * True when the mob should not strafe. This covers a dead, restrained, armored or casting
     * owner, a moving king, a busy legion rider, and no encounter or a non-combat phase. In a
     * sandbox encounter it also covers one that is not live or a focus that is not a sandbox foe.
     */
    private boolean interrupted() {
        if (!f_24974_.m_6084_() || f_24974_.m_21525_() || f_24974_.m_20159_()
            || DuelReads.pinned(f_24974_) || NewKingAbilityRuntime.hasSuperArmor(f_24974_)
            || NewKingChampionAbilityRuntime.activeCast(f_24974_) != null) {
            return true;
        }
        if (f_24974_ instanceof NewKingBossEntity king && LoneKingAbilityDirector.moving(king)) return true;
        if (f_24974_ instanceof OldKingdomLegionEntity rider && (rider.getEntranceTicks() > 0
            || NewKingCombatAi.hasBasicAttack(rider) || FoxSniper.inStance(rider))) {
            return true;
        }
        var encounter = NewKingEncounterManager.encounter(f_24974_).orElse(null);
        return encounter == null || !encounter.phase().isCombatActive() || encounter.isSandbox()
            && (!encounter.sandboxLive() || focus != null && !encounter.isSandboxFoe(focus));
    }

    private boolean available(LivingEntity target) {
        return target != null && target.m_9236_() == f_24974_.m_9236_() && !target.m_213877_()
            && FacingFootworkRules.eligible(target.m_6084_(), f_24974_.m_21574_().m_148306_(target),
            f_24974_.m_20280_(target)) && !interrupted();
    }

    /**
     * Inputs are zeroed only if footwork was actually driving. Clearing an idle control therefore
     * leaves vanilla movement inputs untouched.
     */
    private void clear() {
        if (destination != null || facing) {
            f_24981_ = Operation.WAIT;
            f_24974_.m_21564_(0.0F);
            f_24974_.m_21570_(0.0F);
        }
        focus = null;
        destination = null;
        facing = false;
    }

    @Override
    public void m_6849_(double x, double y, double z, double speed) {
        // Any ordinary move order cancels footwork first, so plain wanted-position requests always
        // win.
        clear();
        super.m_6849_(x, y, z, speed);
    }

    @Override
    public void m_8126_() {
        if (destination == null) {
            super.m_8126_();
            return;
        }
        // Hard stops fall back to the plain vanilla tick. These are interruption, loss or change
        // of target, another dimension, or expiry.
        if (interrupted() || focus == null || !focus.m_6084_() || focus.m_213877_()
            || focus.m_9236_() != f_24974_.m_9236_() || f_24974_.m_5448_() != focus
            || f_24974_.m_9236_().m_46467_() >= expires) {
            clear();
            super.m_8126_();
            return;
        }
        // Soft failures keep the destination but reach it by pathing. These are losing sight or
        // range, or the destination no longer keeping distance.
        if (!available(focus) || !FacingFootworkRules.spacing(f_24974_.m_20185_(), f_24974_.m_20189_(),
            focus.m_20185_(), focus.m_20189_(), destination.f_82479_, destination.f_82481_)) {
            fallback(false);
            return;
        }
        Vec3 remaining = destination.m_82546_(f_24974_.m_20182_());
        if (FacingFootworkRules.arrived(remaining.f_82479_, remaining.f_82480_, remaining.f_82481_, tolerance, spherical)) {
            clear();
            return;
        }
        // Horizontal unit direction toward the destination. A zero-length result means the mob is
        // directly above or below it.
        Vec3 step = remaining.m_82542_(1.0, 0.0, 1.0).m_82541_();
        if (step.m_82556_() < 1.0E-7 || !safeStep(step.m_82490_(FacingFootworkRules.PROBE))) {
            fallback(true);
            return;
        }

        Vec3 aim = focus.m_20182_().m_82546_(f_24974_.m_20182_());
        // atan2(-x, z) yields the yaw convention used for entities: a target straight along +z
        // gives 0 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_));
        if (turnedAt != f_24974_.m_9236_().m_46467_()) {
            // Turn rate is capped per tick, at 5 degrees for the king and 35 for others.
            f_24974_.m_146922_(Mth.m_14148_(f_24974_.m_146908_(), yaw, f_24974_ instanceof NewKingBossEntity
                ? FacingFootworkRules.KING_TURN : FacingFootworkRules.CHAMPION_TURN));
            turnedAt = f_24974_.m_9236_().m_46467_();
        }
        f_24974_.m_5616_(f_24974_.m_146908_());
        f_24974_.m_5618_(f_24974_.m_146908_());
        var look = f_24974_.m_146892_().m_82549_(Vec3.m_82498_(0.0F, f_24974_.m_146908_()).m_82490_(8.0));
        f_24974_.m_21563_().m_24950_(look.f_82479_, look.f_82480_, look.f_82481_, 0.0F, 0.0F);

        // Converts the world step into forward and sideways input relative to the new body yaw.
        FacingFootworkRules.Relative relative = FacingFootworkRules.relative(step.f_82479_, step.f_82481_,
            f_24974_.m_146908_());
        f_24974_.m_21566_().m_24988_(relative.forward(), relative.sideways());
        f_24978_ = speed;
        super.m_8126_();
        // Anything that changed the strafe input during the vanilla tick hands control back to pathing.
        if (f_24979_ != relative.forward() || f_24980_ != relative.sideways()) {
            fallback(true);
            return;
        }
        // Backward input is scaled by 0.8. With speed 0.3, stepping straight back gives forward -1
        // × 0.24.
        float scale = (float) FacingFootworkRules.inputScale(f_24974_.m_6113_(), relative.forward());
        f_24974_.m_21564_(relative.forward() * scale);
        f_24974_.m_21570_(relative.sideways() * scale);
        facing = true;
    }

    /**
     * Copies destination and speed before clear nulls them. With disableFor, it also blocks new
     * requests for 20 ticks.
     */
    private void fallback(boolean disableFor) {
        Vec3 destination = this.destination;
        double speed = this.speed;
        if (disableFor) fallbackUntil = f_24974_.m_9236_().m_46467_() + FacingFootworkRules.FALLBACK_TICKS;
        clear();
        f_24974_.m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, speed);
        f_24974_.m_21573_().m_7638_();
        super.m_8126_();
    }

    private boolean safeStep(Vec3 step) {
        var encounter = NewKingEncounterManager.encounter(f_24974_).orElse(null);
        if (encounter == null) return false;
        Vec3 next = f_24974_.m_20182_().m_82549_(step);
        Vec3 center = Vec3.m_82539_(encounter.center());
        // The step must stay within 54 blocks of the encounter center in a sandbox, 96 otherwise.
        double radius = encounter.isSandbox() ? 54 : 96;
        // Sweeps the bounding box along the step and deflates it slightly, so blocks it only
        // touches, such as the floor under its feet, are not caught.
        AABB box = f_24974_.m_20191_().m_82369_(step).m_82406_(0.00001);
        boolean blocked = f_24974_.f_19862_ || f_24974_.m_9236_().m_186434_(f_24974_, box).iterator().hasNext()
            || !f_24974_.m_9236_().m_6857_().m_61935_(box);
        boolean hazard = false;
        // Scans from 1.5 blocks below the swept box up through it. It looks for tagged blocks, a
        // tagged fluid, one specific block or the campfire check. An unloaded chunk in range
        // rejects the step outright.
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_ - 1.5),
            Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_),
            Mth.m_14107_(box.f_82293_))) {
            if (!f_24974_.m_9236_().m_7232_(SectionPos.m_123171_(pos.m_123341_()),
                SectionPos.m_123171_(pos.m_123343_()))) return false;
            BlockState state = f_24974_.m_9236_().m_8055_(pos);
            hazard |= state.m_204336_(BlockTags.f_13076_) || state.m_60819_().m_205070_(FluidTags.f_13132_)
                || state.m_60713_(Blocks.f_50450_) || CampfireBlock.m_51319_(state);
        }
        double maxDrop = 0.0;
        double inset = f_24974_.m_20205_() * 0.5 - 0.0001;
        // Casts down from the center and four corners, inset just inside half the width. Any ray
        // that finds no collider within MAX_DROP rejects the step. The largest drop below the
        // current height is kept.
        for (double[] corner : new double[][]{{0, 0}, {-inset, -inset}, {-inset, inset}, {inset, -inset}, {inset, inset}}) {
            Vec3 origin = next.m_82520_(corner[0], 0.0001, corner[1]);
            BlockHitResult hit = f_24974_.m_9236_().m_45547_(new ClipContext(origin,
                origin.m_82520_(0, -(FacingFootworkRules.MAX_DROP + 0.001), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, f_24974_));
            if (hit.m_6662_() != HitResult.Type.BLOCK) return false;
            maxDrop = Math.max(maxDrop, f_24974_.m_20186_() - hit.m_82450_().f_82480_);
        }
        return FacingFootworkRules.safe(blocked, hazard, maxDrop,
            Math.hypot(next.f_82479_ - center.f_82479_, next.f_82481_ - center.f_82481_), radius,
            f_24974_.m_20205_() * 0.5);
    }

    private void profile() {
        long tick = f_24974_.m_9236_().m_46467_();
        // Logs at most once per 20 game ticks, and only when the mob has moved.
        if (!PROFILE || tick % 20 != 0 || lastProfile == tick) return;
        lastProfile = tick;
        double dx = f_24974_.m_20185_() - f_24974_.f_19854_;
        double dz = f_24974_.m_20189_() - f_24974_.f_19856_;
        if (dx * dx + dz * dz < 1.0E-7) return;
        float motion = (float) Math.toDegrees(Math.atan2(-dx, dz));
        Vec3 look = focus.m_20182_().m_82546_(f_24974_.m_20182_());
        float aim = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        // Each logged error is the absolute wrapped angle to f_20883_: for the motion heading, the
        // heading to the target, and the m_6080_ yaw.
        LogUtils.getLogger().info(
            "FACING FOOTWORK actor={} id={} encounter={} moveFacingAngle={} targetError={} headError={} displacement={}",
            f_24974_.m_6095_().m_147048_(), f_24974_.m_19879_(), ((BossFactionEntity) f_24974_).getEncounterId(),
            Math.abs(Mth.m_14177_(motion - f_24974_.f_20883_)), Math.abs(Mth.m_14177_(aim - f_24974_.f_20883_)),
            Math.abs(Mth.m_14177_(f_24974_.m_6080_() - f_24974_.f_20883_)), Math.hypot(dx, dz));
    }
}
