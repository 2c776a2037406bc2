/*
 * Runs the Yueshen champion's waning-moon art. tryStart checks gates and a cooldown, reserves a
 * major slot for 61 ticks, stores the start time and registers a Cast. The Cast then runs on a
 * fixed tick schedule. It aims at the mark during ticks 1–6, locks the target and the dash end at
 * tick 8, and dashes during ticks 25–28. Timeline strikes 0–2 are echo hits around the locked
 * target and strike 3 is a finishing hit around the actor. Tick 31 settles the outcome, which sets
 * how long the cast keeps running before cleanup releases its stage slot.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.networking.LegionArtPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class WaningMoonArt {
    /**
     * Persistent-data key holding the game time of the last successful start.
     */
    private static final String LAST = "fantasyweapons:waning_moon_last_start";

    private WaningMoonArt() {
    }

    static boolean staggered(LivingEntity actor) {
        return NewKingChampionAbilityRuntime.activeCast(actor) instanceof Cast cast
                && WaningMoonMotion.staggering(cast.tick, cast.result);
    }

    static boolean tryStart(NewKingEncounter encounter,
                            OldKingdomLegionEntity actor,
                            long now) {
        // The cheap gates run first, and the f_19797_ check limits attempts to every tenth tick of
        // the actor.
        if (!actor.isChampion() || actor.getLegionKind() != OldKingdomLegionKind.YUESHEN
                || encounter.isPractice()
                || !encounter.phase().isCombatActive()
                || actor.f_19797_ % 10 != 0
                || actor.m_20159_() || DuelReads.pinned(actor)
                || NewKingChampionAbilityRuntime.activeCast(actor) != null
                || !encounter.majorAvailable()) {
            return false;
        }
        // A missing key is passed as Long.MIN_VALUE, so an actor with no recorded start is judged
        // as if it had never used the art.
        if (!WaningMoonMotion.ready(now, actor.getPersistentData().m_128441_(LAST)
                ? actor.getPersistentData().m_128454_(LAST) : Long.MIN_VALUE)) {
            return false;
        }
        LivingEntity target = NewKingCombatAi.selectTarget(
                encounter, actor.m_20182_(), 10.0, actor.m_5448_());
        if (target == null || !WaningMoonMotion.inRange(actor.m_20270_(target))
                || !actor.m_142582_(target)) {
            return false;
        }
        // The reservation comes before the start time is written, so a failed reservation does not
        // start the cooldown.
        if (!encounter.tryReserveMajor(actor, 61)) {
            return false;
        }
        actor.getPersistentData().m_128356_(LAST, now);
        NewKingChampionAbilityRuntime.put(new Cast(encounter, actor, target));
        return true;
    }

    private static final class Cast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final UUID markId;
        /**
         * Tracks per-strike claims and the outcome used at tick 31.
         */
        private final ContactSweep contacts = new ContactSweep(WaningMoonMotion.TIMELINE, null, 1.0);
        /**
         * Stays null if begin finds no actor or mark, which makes the first tick end the cast.
         */
        private Vec3 from;
        private Vec3 target;
        private Vec3 direction;
        private Vec3 dashTo;
        private final long start;
        /**
         * Once set, the remaining dash steps are skipped.
         */
        private boolean wall;
        private MoveTimeline.Outcome result = MoveTimeline.Outcome.WHIFF;

        Cast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
            super(encounter, actor);
            this.stage = ArtStage.of(encounter);
            this.markId = target.m_20148_();
            this.start = level.m_46467_();
        }

        @Override
        public boolean winding() {
            return tick < 16;
        }

        /**
         * The target point is fixed here, while the direction is refreshed through tick 6 and
         * everything is locked at tick 8.
         */
        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null || !(level.m_8791_(markId) instanceof LivingEntity mark)) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            target = mark.m_20182_();
            direction = WaningMoonMotion.direction(from, target);
            face(actor);
            cue(actor, 0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, 0.8F, 1.5F);
        }

        private void face(LivingEntity actor) {
            float yaw = WaningMoonMotion.yaw(direction);
            actor.m_146922_(yaw);
            actor.m_5618_(yaw);
            actor.m_5616_(yaw);
            actor.m_146926_(0);
        }

        /**
         * In state 2 the numeric slot carries the outcome ordinal instead of the tick, and the
         * start time rides in the first vector's x.
         */
        private void cue(LivingEntity actor, int stateValue) {
            ChampionArts.cue(actor, LegionArtPacket.Cue.WANING_MOON, stateValue == 2 ? result.ordinal() : tick,
                    stateValue, from, target,
                    List.of(new Vec3(start, 0, 0), direction), new int[0]);
        }

        /**
         * Returning false ends the cast, and it also stops if the actor dies, the stage becomes
         * invalid or begin never set from.
         */
        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_() || !stage.valid() || from == null) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick <= 6 && level.m_8791_(markId) instanceof LivingEntity mark
                    && mark.m_6084_()) {
                direction = WaningMoonMotion.direction(from, mark.m_20182_());
            }
            if (tick == 8) {
                if (level.m_8791_(markId) instanceof LivingEntity mark && mark.m_6084_()) {
                    target = mark.m_20182_();
                }
                direction = WaningMoonMotion.direction(from, target);
                Vec3 dash = stage.clamp(WaningMoonMotion.dashEnd(from, target, direction));
                // The dash end keeps the starting height, so only horizontal placement comes from
                // the clamped point.
                dashTo = new Vec3(dash.f_82479_, from.f_82480_, dash.f_82481_);
                cue(actor, 1);
                DuelReads.line(actor, null, from, target, start + 30);
            }
            face(actor);
            if (tick >= 25 && tick <= 28 && !wall) {
                // Each tick moves by the gap between the interpolated dash point and the current
                // position, flattened to horizontal, so drift is corrected.
                Vec3 step = from.m_165921_(dashTo, WaningMoonMotion.dashProgress(tick))
                        .m_82546_(actor.m_20182_()).m_82542_(1, 0, 1);
                Vec3 before = actor.m_20182_();
                actor.m_6478_(MoverType.SELF, step);
                // Counts as a wall on horizontal collision, or when the actual move differs from
                // the requested step by more than 1.0e-6.
                wall = actor.f_19862_ || actor.m_20182_().m_82546_(before).m_82546_(step).m_165925_() > 1.0e-6;
                actor.f_19864_ = true;
            }
            int strike = WaningMoonMotion.TIMELINE.contactIndex(tick);
            if (strike >= 0) {
                // Strikes 0–2 search within 4.2 of the locked target, and strike 3 searches within
                // 3.8 of the actor.
                Vec3 center = strike < 3 ? target : actor.m_20182_();
                double reach = strike < 3 ? 4.2 : 3.8;
                for (LivingEntity entity : stage.foes(center, reach)) {
                    boolean touches = strike < 3
                            ? WaningMoonMotion.echoTouches(strike, tick, from, target, direction, entity.m_20191_())
                            : WaningMoonMotion.finishTouches(actor.m_20182_(), direction, entity.m_20191_());
                    Vec3 origin = strike < 3 ? WaningMoonMotion.entry(target, direction, strike) : actor.m_20182_();
                    // Claiming happens before the harm check, so an entity rejected below still
                    // stays claimed for that strike.
                    if (touches && visible(actor, origin, entity)
                            && contacts.attempt.claim(strike, entity.m_20148_())) {
                        NewKingEncounter encounter = encounter();
                        if (encounter == null || !(actor instanceof BossFactionEntity boss)
                                || !NewKingCombatRules.canBossHarm(boss, entity, encounter.participantIds())) {
                            continue;
                        }
                        // For example, a panel of 10 with an echo factor uses 10 × ECHO_DAMAGE,
                        // further scaled by ARENA_FACTOR in sandbox encounters.
                        float amount = RoyalDamage.panel(actor) * (strike < 3 ? WaningMoonMotion.ECHO_DAMAGE : WaningMoonMotion.FINISH_DAMAGE)
                                * (encounter.isSandbox() ? WaningMoonMotion.ARENA_FACTOR : 1);
                        // Echo hits report their entry point as the damage position through
                        // m_7270_, while the finish uses a plain mob source.
                        DamageSource source = strike == 3
                                ? actor.m_269291_().m_269333_(actor)
                                : new DamageSource(actor.m_269291_().m_269333_(actor).m_269150_(), actor) {
                                    @Override
                                    public Vec3 m_7270_() {
                                        return origin;
                                    }
                                };
                        contacts.damage(entity, tick,
                                () -> UnifiedDamageService.deal(actor, entity, source, amount,
                                        "waning_moon", true));
                        // Damage side effects may replace or end the active cast, and this cast
                        // then stops at once.
                        if (NewKingChampionAbilityRuntime.activeCast(actor) != this) {
                            return false;
                        }
                    }
                }
                if (tick == WaningMoonMotion.TIMELINE.strikes().get(strike).cue()) {
                    level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12317_,
                            SoundSource.HOSTILE, 0.9F, strike < 3 ? 1.5F : 1.1F);
                }
            }
            // The outcome of strike 3 alone decides the result, and a block opens a duel opening
            // until 20 ticks after tick 31.
            if (tick == 31) {
                result = contacts.attempt.outcome(3);
                cue(actor, 2);
                if (result == MoveTimeline.Outcome.BLOCKED) {
                    DuelReads.opening(actor, start + 31 + 20);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_,
                            SoundSource.HOSTILE, 1, 1.3F);
                }
            }
            // The cast length depends on the outcome, for example ending sooner or later after a
            // block than after a whiff.
            return tick < WaningMoonMotion.release(result);
        }

        /**
         * Casts a ray from one block above the origin to the entity's m_146892_ point against
         * block colliders, ignoring fluids, and the view is clear only on a miss.
         */
        private boolean visible(LivingEntity actor, Vec3 origin, LivingEntity entity) {
            return level.m_45547_(new ClipContext(origin.m_82520_(0, 1, 0), entity.m_146892_(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor))
                    .m_6662_() == HitResult.Type.MISS;
        }

        /**
         * Frees the stage slot and duel reads for this actor, and sends the END cue only if the
         * actor still exists.
         */
        @Override
        protected void cleanupCast(LivingEntity actor) {
            stage.release(actorId);
            DuelReads.clear(actorId);
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }
}
