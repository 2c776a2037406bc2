/*
 * Drives the automatic leap attacks of high-rank guard leaders once per server tick. A leader that
 * is busy with another legion skill is skipped. A leader already leaping advances that leap
 * through handleLeapTick; any other leader has its cooldown counted down, and then tryStartLeap
 * decides whether to start a leap. Jinjun and yueshen leaders hand off to their own legion skill
 * handlers, and every other leader runs the built-in leap. Leap state (remaining ticks, target id,
 * cooldown) is kept in the entity's persistent data, and the leap ends on timeout, contact,
 * landing or loss of the target.
 */
package com.example.mymod.kingarmor.ai;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.LegionAbilityHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonRiteHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 高阶精锐亲卫的自动技能起手：
 * 普通跃斩、金军烈阳跃击（BlazingSunLeapHandler）、岳神月祭（YueshenMoonRiteHandler）。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EliteGuardAiHandler {

    /**
     * Leap state is stored on the entity under these keys, and the presence of the counter key
     * alone marks a leap as active.
     */
    private static final String LEAP_TICK_COUNTER_KEY = "mymod:leap_tick_counter";
    private static final String LEAP_TARGET_ID_KEY = "mymod:leap_target_id";
    private static final String LEAP_COOLDOWN_KEY = "mymod:leap_cooldown";

    /** 起跳前短暂蓄力的 tick 数。 */
    private static final int LEAP_WINDUP = 5;
    /** 总锁定 (windup + leap flight + landing window)。 */
    private static final int LEAP_TOTAL_DURATION = 18;

    private EliteGuardAiHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each leader is processed once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Skeleton soldier : KingGuardTracker.leaders()) {
            if (!LegionManager.isHighRank(soldier)) {
                continue;
            }
            // A leader running any of these skills also keeps its leap cooldown frozen, because
            // tickCooldown is not reached for it.
            if (MeteorFallHandler.isActive(soldier)
                    || BlazingSunLeapHandler.isActive(soldier)
                    || IronCavalryHandler.isActive(soldier)
                    || YueshenMoonRiteHandler.isActive(soldier)) {
                continue;
            }
            // While a leap is in progress the cooldown does not count down either, even though
            // beginLeap already set it.
            if (soldier.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY)) {
                handleLeapTick(soldier);
                continue;
            }
            // The cooldown is decremented before the start check, so a cooldown of 1 reaches 0 and
            // allows a new leap in the same tick.
            tickCooldown(soldier);
            tryStartLeap(soldier);
        }
    }

    /**
     * 评估：
     *   士兵站地面 + 与目标的距离在 (2, 14] 区间（不太近不太远）
     *   cooldown 减到 0
     *   → 触发跳斩锁定。
     * 金军与岳神分别改走各自的军团技能。
     */
    private static void tryStartLeap(Skeleton soldier) {
        if (getCooldown(soldier) > 0) return;
        if (!soldier.m_20096_()) return;

        LivingEntity target = soldier.m_5448_();
        if (target == null || !target.m_6084_()) return;
        if (!LegionRelations.canTarget(soldier, target)) return;

        double dist = soldier.m_20270_(target);
        String legion = soldier.getPersistentData().m_128461_("LegionType");

        // Jinjun leaders use the blazing-sun leap over a wider band (more than 2, up to 22
        // blocks). They get a cooldown only when that handler accepts the start, so a refused
        // start is retried on the next tick.
        if ("jinjun".equals(legion)) {
            if (dist <= 2.0D) return;
            if (LegionAbilityHandler.shouldReserveMountedUltimate(soldier)) return;
            if (dist > 22.0D) return;
            if (BlazingSunLeapHandler.tryStartLegion(soldier, target)) {
                int cooldown = 200 + soldier.m_217043_().m_188503_(200);
                setCooldown(soldier, cooldown);
            }
            return;
        }
        // Yueshen leaders start the moon rite within 12 blocks with no minimum distance, and no
        // cooldown is set on this path.
        if ("yueshen".equals(legion)) {
            if (dist > 12.0D) return;
            YueshenMoonRiteHandler.tryStart(soldier, target);
            return;
        }
        if (dist <= 2.0D || dist > 14.0D) return;

        // The random roll is 0 to 199, so the cooldown is 200 to 399 ticks; for example, a roll of
        // 57 gives 257.
        int cooldown = 200 + soldier.m_217043_().m_188503_(200);
        beginLeap(soldier, target, cooldown);
    }

    /**
     * 外部强行触发跳斩。
     * AI 当前正在 leaping 时直接覆盖（内部 cancelLeap + 重新 beginLeap）。
     */
    public static boolean forceStartLeap(Skeleton soldier, LivingEntity target, int cooldownTicks) {
        // Unlike the tick path, a running blazing-sun leap or moon rite does not block a forced
        // start. The caller's cooldownTicks replaces the random cooldown, but the yueshen branch
        // does not use it.
        if (MeteorFallHandler.isActive(soldier) || IronCavalryHandler.isActive(soldier)) return false;
        if (target == null || !target.m_6084_()) return false;
        if (!LegionRelations.canTarget(soldier, target)) return false;
        String legion = soldier.getPersistentData().m_128461_("LegionType");
        if ("jinjun".equals(legion)) {
            boolean ok = BlazingSunLeapHandler.tryStartLegion(soldier, target);
            if (ok) setCooldown(soldier, cooldownTicks);
            return ok;
        }
        if ("yueshen".equals(legion)) {
            return YueshenMoonRiteHandler.tryStart(soldier, target);
        }
        // Clearing any running leap first makes the forced leap restart from the windup against
        // the new target.
        cancelLeap(soldier);
        beginLeap(soldier, target, cooldownTicks);
        return true;
    }

    public static boolean isLeapActive(Skeleton soldier) {
        return soldier.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY);
    }

    private static void beginLeap(Skeleton soldier, LivingEntity target, int cooldown) {
        // The target is stored by entity id and looked up again on each tick, so a target that is
        // gone ends the leap.
        soldier.getPersistentData().m_128405_(LEAP_TARGET_ID_KEY, target.m_19879_());
        soldier.getPersistentData().m_128405_(LEAP_TICK_COUNTER_KEY, LEAP_TOTAL_DURATION);
        // Stopping navigation and zeroing motion hold the soldier still before the windup begins.
        soldier.m_21573_().m_26573_();
        soldier.m_20256_(Vec3.f_82478_);
        setCooldown(soldier, cooldown);
        if (soldier.m_9236_() instanceof ServerLevel sl) {
            spawnRing(sl, soldier.m_20182_(), 1.2D, ParticleTypes.f_123744_, 16);
            sl.m_8767_(ParticleTypes.f_123777_,
                    soldier.m_20185_(), soldier.m_20186_() + 0.10D, soldier.m_20189_(),
                    12, 0.5D, 0.05D, 0.5D, 0.015D);
        }
    }

    private static void handleLeapTick(Skeleton soldier) {
        // The counter counts down from 18, so phaseTick = 18 - ticks counts up: phaseTick 0 to 4
        // is the windup, and 5 onward is flight.
        int ticks = soldier.getPersistentData().m_128451_(LEAP_TICK_COUNTER_KEY);
        int targetId = soldier.getPersistentData().m_128451_(LEAP_TARGET_ID_KEY);
        Level level = soldier.m_9236_();
        Entity raw = level.m_6815_(targetId);
        // A missing, dead or no longer targetable target ends the leap without impact damage.
        if (!(raw instanceof LivingEntity target) || !target.m_6084_() || !LegionRelations.canTarget(soldier, target)) {
            finishLeap(soldier, false);
            return;
        }

        int phaseTick = LEAP_TOTAL_DURATION - ticks;
        // During the windup the soldier is pinned in place and faces the target. On every other
        // tick a ring grows; at phaseTick 4 its radius is 0.8 + 0.72 = 1.52 with 20 particles.
        if (phaseTick < LEAP_WINDUP) {
            soldier.m_20256_(Vec3.f_82478_);
            soldier.m_21563_().m_24960_(target, 90f, 90f);
            if (soldier.m_9236_() instanceof ServerLevel sl && phaseTick % 2 == 0) {
                spawnRing(sl, soldier.m_20182_(), 0.8D + phaseTick * 0.18D,
                        ParticleTypes.f_123797_, 12 + phaseTick * 2);
            }
        } else {
            // The aim point is 0.4 above the target's position.
            Vec3 toTarget = target.m_20182_().m_82520_(0.0D, 0.4D, 0.0D).m_82546_(soldier.m_20182_());
            double horizontalDist = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
            Vec3 horizontalDir = horizontalDist < 0.001D ? Vec3.f_82478_ : new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_).m_82541_();
            // Horizontal speed grows with distance and caps at 1.35. At 5 blocks it is 0.45 + 0.6
            // = 1.05, and from 7.5 blocks onward the cap applies.
            double horizontalSpeed = Math.min(1.35D, 0.45D + horizontalDist * 0.12D);
            // For phaseTick 5 to 8 a fixed 0.78 lifts the soldier. After that, vertical speed
            // follows the height difference, floored at -1.0; a target 2 blocks lower gives -0.36
            // - 0.18 = -0.54.
            double upVy = phaseTick < LEAP_WINDUP + 4 ? 0.78D : Math.max(-1.0D, toTarget.f_82480_ * 0.18D - 0.18D);
            soldier.m_20256_(horizontalDir.m_82490_(horizontalSpeed).m_82520_(0.0D, upVy, 0.0D));
            soldier.f_19864_ = true;
            soldier.m_21563_().m_24960_(target, 90f, 90f);

            if (soldier.m_9236_() instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123744_,
                        soldier.m_20185_(), soldier.m_20186_() + 0.35D, soldier.m_20189_(),
                        4, 0.25D, 0.20D, 0.25D, 0.02D);
                sl.m_8767_(ParticleTypes.f_123796_,
                        soldier.m_20185_(), soldier.m_20186_() + 0.10D, soldier.m_20189_(),
                        2, 0.2D, 0.05D, 0.2D, 0.01D);
            }
        }

        // Contact counts when the soldier's box, grown by 0.45 on every side, overlaps the
        // target's box.
        AABB hitbox = soldier.m_20191_().m_82400_(0.45D);
        boolean hit = hitbox.m_82381_(target.m_20191_());
        // Landing only counts from phaseTick 9, because the soldier is still on the ground during
        // the windup and just after launch.
        boolean landed = phaseTick >= LEAP_WINDUP + 4 && soldier.m_20096_();
        // When neither contact nor landing occurs, the counter reaching 0 ends the leap with the
        // impact after 19 processed ticks (counter values 18 down to 0).
        if (ticks <= 0 || hit || landed) {
            finishLeap(soldier, true);
            return;
        }
        // The counter is written back only when the leap continues, since finishLeap removes it.
        soldier.getPersistentData().m_128405_(LEAP_TICK_COUNTER_KEY, ticks - 1);
    }

    private static void finishLeap(Skeleton soldier, boolean doImpactAoe) {
        // Removing the counter key ends the leap for both isLeapActive and onServerTick.
        soldier.getPersistentData().m_128473_(LEAP_TICK_COUNTER_KEY);
        soldier.getPersistentData().m_128473_(LEAP_TARGET_ID_KEY);
        soldier.m_20256_(Vec3.f_82478_);
        soldier.f_19864_ = true;
        // Cancelled leaps and leaps whose target was lost stop here, with no damage or effects.
        if (!doImpactAoe || !(soldier.m_9236_() instanceof ServerLevel sl)) return;

        Vec3 center = soldier.m_20182_();
        // The impact area reaches 4 blocks horizontally and 2 vertically from the landing point,
        // an 8x4x8 box.
        AABB impactBox = new AABB(center, center).m_82377_(4.0D, 2.0D, 4.0D);
        List<LivingEntity> nearby = sl.m_6443_(LivingEntity.class, impactBox,
                candidate -> LegionRelations.canTarget(soldier, candidate));
        for (LivingEntity entity : nearby) {
            // Each candidate must also pass the sanctuary check for the soldier's responsible
            // entity; rejected entities take no damage and no knockback.
            if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(soldier), soldier, entity).allowed()) {
                continue;
            }
            // Resetting the invulnerability timer lets the 0.5 hit land even on an entity that was
            // hurt moments ago.
            entity.f_19802_ = 0;
            // Only entities that actually took damage are turned against the soldier and knocked
            // back.
            if (!entity.m_6469_(soldier.m_269291_().m_269333_(soldier), 0.5F)) {
                continue;
            }
            if (entity instanceof Mob mob) mob.m_6710_(soldier);
            Vec3 dir = entity.m_20182_().m_82546_(center);
            // An entity at the exact centre has no push direction and gets no knockback; any other
            // entity is pushed 0.35 outward and 0.12 upward.
            if (dir.m_165925_() > 1.0E-3D) {
                Vec3 kb = dir.m_82541_().m_82490_(0.35D);
                entity.m_5997_(kb.f_82479_, 0.12D, kb.f_82481_);
            }
        }
        spawnRing(sl, center, 1.5D, ParticleTypes.f_123744_, 20);
        spawnRing(sl, center, 3.4D, ParticleTypes.f_123797_, 36);
        sl.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_,
                30, 1.4D, 0.20D, 1.4D, 0.08D);
        sl.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.10D, center.f_82481_,
                18, 1.0D, 0.10D, 1.0D, 0.03D);
        sl.m_5594_(null, soldier.m_20183_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.10F, 0.75F);
        sl.m_5594_(null, soldier.m_20183_(),
                SoundEvents.f_12361_, SoundSource.HOSTILE, 1.40F, 0.65F);
    }

    public static void cancelLeap(Skeleton soldier) {
        // Nothing happens when no leap is active, so callers can use this freely without resetting
        // the soldier's motion.
        if (!soldier.getPersistentData().m_128441_(LEAP_TICK_COUNTER_KEY)) return;
        finishLeap(soldier, false);
    }

    private static void spawnRing(ServerLevel sl, Vec3 center, double radius,
                                  SimpleParticleType type, int count) {
        for (int i = 0; i < count; i++) {
            // The points are evenly spaced around the circle; a count of 16 gives 22.5-degree
            // steps.
            double theta = 6.283185307179586 * i / count;
            double x = center.f_82479_ + Math.cos(theta) * radius;
            double z = center.f_82481_ + Math.sin(theta) * radius;
            sl.m_8767_(type, x, center.f_82480_ + 0.08D, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void tickCooldown(Skeleton soldier) {
        int current = getCooldown(soldier);
        // The cooldown stops at 0, and a missing key reads as 0, which means no cooldown.
        if (current > 0) {
            soldier.getPersistentData().m_128405_(LEAP_COOLDOWN_KEY, current - 1);
        }
    }

    private static int getCooldown(Skeleton soldier) {
        return soldier.getPersistentData().m_128451_(LEAP_COOLDOWN_KEY);
    }

    private static void setCooldown(Skeleton soldier, int val) {
        soldier.getPersistentData().m_128405_(LEAP_COOLDOWN_KEY, val);
    }
}
