/*
 * Runs the New King boss's war stomp: a timed cast in which the boss is locked in place, charges,
 * rushes its target while throwing shockwaves, and holds back damage it takes to pay it out later.
 * tickEncounter is the per-tick driver; it either advances the boss's running Cast or, on cooldown
 * and distance checks, starts one through tryStart. CASTS is static state shared by every method
 * here, keyed by the boss UUID, so a boss has at most one cast and the query methods (isActive,
 * stomping, deferDamage, onKill) all read that entry. A Cast runs the active window up to age 210,
 * then drains deferred damage over up to 120 ticks, and is removed with cleanup once tick returns
 * false or cancelEncounter drops it.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

final class NewKingWarStompAbility {
    private static final String NEXT_CAST = "fantasyweapons:new_king_ochokochi_ready_at";
    private static final int CHARGE_TICKS = 30;
    private static final int RUSH_END_TICK = 150;
    private static final int ACTIVE_END_TICK = 210;
    private static final int DOT_TICKS = 120;
    private static final int NORMAL_COOLDOWN_TICKS = 900;
    private static final int LONE_KING_COOLDOWN_TICKS = 400;
    /**
     * One entry per boss UUID for as long as its cast and the damage payout after it last; the
     * entry is removed only in tickEncounter or cancelEncounter.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private NewKingWarStompAbility() {
    }

    static void tickEncounter(NewKingEncounter encounter) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null) {
            return;
        }
        Cast active = CASTS.get(boss.m_20148_());
        if (active != null) {
            // A false result means the cast is over or its boss is no longer valid, so its state
            // is restored and the entry dropped before any new cast can be considered.
            if (!active.tick(encounter, boss)) {
                active.cleanup(boss);
                CASTS.remove(boss.m_20148_());
            }
            return;
        }
        if (encounter.phase() != NewKingEncounterPhase.THRONE_UNSTEADY || !encounter.phase().isCombatActive() || NewKingAbilityRuntime.hasSuperArmor(boss)) {
            return;
        }
        long now = encounter.level().m_46467_();
        CompoundTag data = boss.getPersistentData();
        long ready = data.m_128454_(NEXT_CAST);
        // A stored value of 0 means no cooldown was ever recorded, so the first pass only
        // schedules the first cast 900 ticks out instead of casting at once.
        if (ready == 0L) {
            data.m_128356_(NEXT_CAST, now + NORMAL_COOLDOWN_TICKS);
            return;
        }
        // Past the cooldown, a cast is still only attempted when f_19797_ is a multiple of 10.
        if (now < ready || boss.f_19797_ % 10 != 0) {
            return;
        }
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 32.0, boss.m_5448_());
        if (target == null) {
            return;
        }
        double distance = boss.m_20270_(target);
        // The stomp needs room to charge: a target closer than 4 or farther than 28 blocks yields
        // no cast and leaves the cooldown untouched.
        if (distance < 4.0 || distance > 28.0) {
            return;
        }
        int cooldown = encounter.phase() == NewKingEncounterPhase.LONE_KING ? LONE_KING_COOLDOWN_TICKS : NORMAL_COOLDOWN_TICKS;
        // The cooldown is written before tryStart, so it is used up even if tryStart refuses.
        data.m_128356_(NEXT_CAST, now + cooldown);
        tryStart(encounter, boss, target);
    }

    static boolean isActive(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        // True for the charge and rush, ages 0 through 210; false while the deferred damage
        // drains.
        return cast != null && cast.age <= ACTIVE_END_TICK;
    }

    static boolean stomping(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        // Like isActive but skips the first 19 ticks of the charge.
        return cast != null && cast.age >= 20 && cast.age <= ACTIVE_END_TICK;
    }

    static boolean canStartRoyal(NewKingBossEntity boss) {
        // Any entry blocks, including one that is only draining deferred damage.
        return !CASTS.containsKey(boss.m_20148_());
    }

    static boolean tryStart(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
        if (target == null || !target.m_6084_() || CASTS.containsKey(boss.m_20148_()) || NewKingAbilityRuntime.hasSuperArmor(boss)) {
            return false;
        }
        // Only the horizontal offset is kept; if the target stands almost straight above or below,
        // the boss's own facing gives the rush direction instead.
        Vec3 direction = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (direction.m_82556_() < 0.01) {
            direction = Vec3.m_82498_(0.0F, boss.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        Cast cast = new Cast(encounter.id(), target.m_20148_(), direction.m_82541_());
        NewKingWeapons.equip(boss, RoyalDuelMove.WAR_STOMP);
        // Registered before the presentation and start calls, so code reached from them already
        // sees the cast as running.
        CASTS.put(boss.m_20148_(), cast);
        // A presentation is begun only if no other duel move is showing, backdated by 6 ticks;
        // presented records ownership so endPresentation ends only this one.
        if (boss.duelMove() == RoyalDuelMove.NONE) {
            boss.beginDuelPresentation(RoyalDuelMove.WAR_STOMP, encounter.level().m_46467_() - 6L, target.m_19879_());
            cast.presented = true;
        }
        cast.start(encounter, boss);
        return true;
    }

    static void enterLoneKing(NewKingBossEntity boss, long now) {
        // Can only bring the next cast forward: a cooldown that ends within 400 ticks is kept,
        // while an unset one or a later one is set to now plus 400.
        long latest = now + LONE_KING_COOLDOWN_TICKS;
        CompoundTag data = boss.getPersistentData();
        long current = data.m_128454_(NEXT_CAST);
        if (current == 0L || current > latest) {
            data.m_128356_(NEXT_CAST, latest);
        }
    }

    static boolean deferDamage(NewKingBossEntity boss, LivingHurtEvent event) {
        Cast cast = CASTS.get(boss.m_20148_());
        // Damage is held back only while the cast is in its active window, never while the
        // held-back damage itself is being applied, and never for zero or negative amounts.
        if (cast == null || cast.age > ACTIVE_END_TICK || cast.applyingDeferredDamage || event.getAmount() <= 0.0F) {
            return false;
        }
        cast.deferredDamage += event.getAmount();
        Entity attacker = event.getSource().m_7639_();
        if (attacker != null) {
            // Amounts are summed per key of attacker UUID and skill, so repeat hits from the same
            // source with the same skill share one total.
            cast.deferredBy.merge(attacker.m_20148_() + "|" + EmberArenaStats.skillOf(attacker, event.getSource()), event.getAmount(), Float::sum);
        }
        // The hit still goes through with zero damage; the held-back amount comes back later from
        // beginDeferredDamage.
        event.setAmount(0.0F);
        return true;
    }

    static boolean isApplyingDeferredDamage(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        return cast != null && cast.applyingDeferredDamage;
    }

    static void onKill(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        // Kills during the active window add rage stacks, which lower the damage paid back later.
        if (cast != null && cast.age <= ACTIVE_END_TICK) {
            cast.rageStacks++;
        }
    }

    static void cancelEncounter(UUID encounterId) {
        // Entries are removed through the iterator because the map is changed while being walked.
        Iterator<Map.Entry<UUID, Cast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Cast> entry = iterator.next();
            if (!entry.getValue().encounterId.equals(encounterId)) {
                continue;
            }
            // cleanup runs only if the encounter still exists and has a boss; the entry is removed
            // either way.
            NewKingEncounterManager.encounter(encounterId).map(NewKingEncounter::boss).ifPresent(entry.getValue()::cleanup);
            iterator.remove();
        }
    }

    private static final class Cast {
        private final UUID encounterId;
        private final UUID targetId;
        private Vec3 direction;
        private int age;
        private int rageStacks;
        private float deferredDamage;
        private final Map<String, Float> deferredBy = new HashMap<>();
        private float dotRemaining;
        private int dotTicksRemaining;
        private boolean applyingDeferredDamage;
        private boolean motionReleased;
        private boolean presented;
        /**
         * Value read from the boss at start and written back when the active window ends or on
         * cleanup.
         */
        private boolean originalNoAi;

        private Cast(UUID encounterId, UUID targetId, Vec3 direction) {
            this.encounterId = encounterId;
            this.targetId = targetId;
            this.direction = direction;
        }

        private void start(NewKingEncounter encounter, NewKingBossEntity boss) {
            this.originalNoAi = boss.m_21525_();
            boss.m_21557_(true);
            boss.m_21573_().m_26573_();
            boss.setWarning(1);
            encounter.level().m_5594_(null, boss.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.4F, 0.7F);
        }

        private boolean tick(NewKingEncounter encounter, NewKingBossEntity boss) {
            // Stops the cast if the boss fails either check or has moved to another encounter.
            if (!boss.m_6084_() || boss.m_213877_() || !boss.getEncounterId().equals(this.encounterId)) {
                return false;
            }
            this.age++;
            if (this.age > ACTIVE_END_TICK) {
                // Damage held back during the stomp is paid out in equal slices afterwards.
                if (this.dotTicksRemaining <= 0 || this.dotRemaining <= 0.001F) {
                    return false;
                }
                // Each slice is what remains divided by the ticks left, so slices stay equal: 90
                // over 120 ticks gives 0.75 per tick.
                float slice = this.dotRemaining / this.dotTicksRemaining;
                this.dotRemaining -= slice;
                this.dotTicksRemaining--;
                // The flag is set around the hit so deferDamage lets the payout land instead of
                // holding it back again.
                this.applyingDeferredDamage = true;
                boss.f_19802_ = 0;
                EmberArenaStats.as(this.deferredBy, () -> boss.m_6469_(boss.m_269291_().m_269425_(), slice));
                this.applyingDeferredDamage = false;
                return true;
            }
            // The locked state and zero velocity are set again on every tick of the window, so
            // nothing changed elsewhere in between lasts mid-cast.
            boss.m_21557_(true);
            boss.m_21573_().m_26573_();
            boss.m_20256_(Vec3.f_82478_);
            LivingEntity target = this.resolveTarget(encounter);
            // Ages 1 to 30 are the charge; 31 to 210 the rush.
            if (this.age <= CHARGE_TICKS) {
                this.tickCharge(encounter, boss, target);
            } else {
                this.tickRush(encounter, boss, target);
            }
            // At the last active tick the payout is set up and the boss is released;
            // motionReleased then keeps cleanup from restoring it a second time.
            if (this.age == ACTIVE_END_TICK) {
                this.beginDeferredDamage(boss);
                this.endPresentation(boss);
                boss.setWarning(0);
                boss.m_21557_(this.originalNoAi);
                this.motionReleased = true;
            }
            return true;
        }

        private void tickCharge(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
            if (target != null) {
                NewKingWarStompAbility.face(boss, target.m_20182_().m_82546_(boss.m_20182_()));
            }
            ServerLevel level = encounter.level();
            // Grows from 1/30 to 1 over the charge, widening particle spread and raising sound
            // volume and pitch.
            double scale = this.age / (double) CHARGE_TICKS;
            if (this.age % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123777_, boss.m_20185_(), boss.m_20186_() + 0.30, boss.m_20189_(), 6, 0.65 + 0.45 * scale, 0.18, 0.65 + 0.45 * scale, 0.018);
                level.m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 0.20, boss.m_20189_(), 7, 0.45 + 0.60 * scale, 0.10, 0.45 + 0.60 * scale, 0.012);
            }
            // Two build-up sounds at ages 12 and 22, then a different sound marks the end of the
            // charge at age 30.
            if (this.age == 12 || this.age == 22) {
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_215762_, SoundSource.HOSTILE, 1.15F + (float) scale * 0.25F, 0.68F + (float) scale * 0.14F);
            }
            if (this.age == CHARGE_TICKS) {
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 1.35F, 0.55F);
            }
        }

        private void tickRush(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
            if (target != null && target.m_6084_()) {
                Vec3 desired = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // Steering stops within 1.6 blocks so the boss does not spin around a target it is
                // standing on.
                if (desired.m_82556_() > 0.01 && boss.m_20270_(target) > 1.6) {
                    // Turns faster during the rush (0.055 per tick) than in the slower phase after
                    // age 150 (0.025).
                    this.direction = NewKingWarStompAbility.rotateToward(this.direction, desired.m_82541_(), this.age <= RUSH_END_TICK ? 0.055 : 0.025);
                }
            }
            double speed = this.age <= RUSH_END_TICK ? 0.38 : 0.16;
            if (target != null && boss.m_20270_(target) <= 1.5) {
                // Near the target the boss slows to 35%: 0.38 becomes 0.133, 0.16 becomes 0.056.
                speed *= 0.35;
            }
            Vec3 step = this.direction.m_82490_(speed);
            // Player-placed blocks up to 2.4 blocks ahead are cleared before the move, so they
            // cannot stall the rush.
            encounter.destroyPlayerPlacedBlocksAlong(boss.m_20182_(), boss.m_20182_().m_82549_(this.direction.m_82490_(2.4)), 1.75, 3.2);
            NewKingWarStompAbility.move(encounter.level(), boss, step);
            NewKingWarStompAbility.face(boss, this.direction);
            int interval = this.age <= RUSH_END_TICK ? 10 : 5;
            // Counting from the charge's end gives shockwaves at ages 40, 50 through 150, then
            // every 5 ticks at 155 through 210, twelve each.
            if ((this.age - CHARGE_TICKS) % interval == 0) {
                this.shockwave(encounter, boss, this.age > RUSH_END_TICK);
            }
            if (this.age % 2 == 0) {
                encounter.level().m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 0.25, boss.m_20189_(), 7, 0.7, 0.18, 0.7, 0.035);
            }
        }

        private LivingEntity resolveTarget(NewKingEncounter encounter) {
            if (encounter.level().m_8791_(this.targetId) instanceof LivingEntity living && living.m_6084_()) {
                return living;
            }
            // Falls back to a fresh pick around the boss, or the encounter centre if the boss is
            // gone, when the original target cannot be found or is not alive.
            return NewKingCombatAi.selectTarget(encounter, encounter.boss() == null ? Vec3.m_82512_(encounter.center()) : encounter.boss().m_20182_(), 32.0, null);
        }

        private void shockwave(NewKingEncounter encounter, NewKingBossEntity boss, boolean lone) {
            float armor = Math.min(80.0F, boss.m_21223_());
            // The value is capped at 80, so a shockwave hits for at most 20 normally and 9 after
            // age 150.
            float damage = lone ? 1.0F + armor * 0.10F : 4.0F + armor * 0.20F;
            double radius = lone ? 5.2 : 6.2;
            boss.captureDuelImpact(RoyalDuelMove.WAR_STOMP, boss.m_20182_(), radius);
            encounter.destroyPlayerPlacedBlocks(boss.m_20182_(), radius, lone ? 4.0 : 5.5);
            for (LivingEntity target : encounter.validTargets(boss.m_20182_(), radius)) {
                target.f_19802_ = 0;
                target.m_6469_(boss.m_269291_().m_269333_(boss), damage);
                Vec3 push = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 0.01) {
                    // Targets are pushed straight out from the boss, 1.05 per hit normally and
                    // 0.75 late; those exactly at its centre only take damage.
                    push = push.m_82541_().m_82490_(lone ? 0.75 : 1.05);
                    target.m_5997_(push.f_82479_, 0.24, push.f_82481_);
                }
            }
            NewKingWarStompAbility.ring(encounter.level(), boss.m_20182_(), radius, lone ? ParticleTypes.f_123762_ : ParticleTypes.f_123744_, lone ? 30 : 44);
            encounter.level().m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, lone ? 0.75F : 1.05F, lone ? 0.90F : 0.68F);
        }

        private void beginDeferredDamage(NewKingBossEntity boss) {
            // Each rage stack cancels 0.75% of the payback, up to 80%: 100 held back with 10
            // stacks gives 100 × 0.9 × 0.925 = 83.25.
            double armorCompensation = Math.min(0.80, this.rageStacks * 0.0075);
            this.dotRemaining = (float) (this.deferredDamage * 0.90 * (1.0 - armorCompensation));
            this.dotTicksRemaining = DOT_TICKS;
            // The sound plays only when there is something to pay back; with zero, tick ends the
            // cast at the next age check.
            if (this.dotRemaining > 0.0F) {
                boss.m_9236_().m_5594_(null, boss.m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 1.0F, 0.65F);
            }
        }

        private void endPresentation(NewKingBossEntity boss) {
            // Ends the presentation only if this cast began it and it is still showing the war
            // stomp, leaving any other move untouched.
            if (this.presented && boss.duelMove() == RoyalDuelMove.WAR_STOMP) {
                boss.endDuelPresentation();
            }
            this.presented = false;
        }

        private void cleanup(NewKingBossEntity boss) {
            // Runs on every exit path, whether the cast finished, the boss became invalid, or the
            // encounter was cancelled.
            this.applyingDeferredDamage = false;
            this.endPresentation(boss);
            if (!this.motionReleased) {
                boss.setWarning(0);
                boss.m_21557_(this.originalNoAi);
                boss.m_20256_(Vec3.f_82478_);
                this.motionReleased = true;
            }
        }
    }

    private static void move(ServerLevel level, LivingEntity entity, Vec3 step) {
        Vec3 target = entity.m_20182_().m_82549_(step);
        // Tries the full step first, and only if that check on the offset bounding box fails tries
        // a sideways step.
        if (level.m_45756_(entity, entity.m_20191_().m_82383_(step))) {
            entity.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, entity.m_146908_(), entity.m_146909_());
            entity.f_19864_ = true;
            return;
        }
        // The step turned a quarter turn in the horizontal plane: a step of (1, 0, 0) becomes (0,
        // 0, 1); if both are blocked the boss stays put.
        Vec3 left = new Vec3(-step.f_82481_, 0.0, step.f_82479_);
        if (level.m_45756_(entity, entity.m_20191_().m_82383_(left))) {
            entity.m_7678_(entity.m_20185_() + left.f_82479_, entity.m_20186_(), entity.m_20189_() + left.f_82481_, entity.m_146908_(), entity.m_146909_());
            entity.f_19864_ = true;
        }
    }

    private static Vec3 rotateToward(Vec3 current, Vec3 desired, double amount) {
        Vec3 result = current.m_82490_(1.0 - amount).m_82549_(desired.m_82490_(amount));
        // Mixes the two vectors and normalizes; when they nearly cancel, such as opposite vectors
        // at amount 0.5, the desired direction is used as is.
        return result.m_82556_() < 0.01 ? desired : result.m_82541_();
    }

    private static void face(LivingEntity entity, Vec3 direction) {
        // A near-zero vector has no usable heading, so the facing is left as it was.
        if (direction.m_82556_() < 0.001) {
            return;
        }
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
        entity.m_146922_(yaw);
        entity.m_5616_(yaw);
        entity.m_5618_(yaw);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            // Points are spaced evenly around the circle; 44 points are about 8.2 degrees apart.
            double angle = Math.PI * 2.0 * i / count;
            level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.18, center.f_82481_ + Math.sin(angle) * radius, 1, 0.0, 0.02, 0.0, 0.0);
        }
    }
}
