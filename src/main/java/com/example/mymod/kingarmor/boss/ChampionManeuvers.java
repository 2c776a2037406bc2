/*
 * Runs the champion special moves of the boss encounter. The selector methods (tryMoon, tryWarden,
 * tryGuard, tryFox and the seize helpers) gate each move on able(), on f_19797_ modulo checks, on
 * per-unit readiness keys kept through ChampionArts and on random rolls. A move that passes arms
 * its cooldown and hands a cast object to NewKingChampionAbilityRuntime.put. Each cast captures
 * its geometry in begin(), and its tick() advances a per-cast counter, returning true while its
 * timeline has steps left; cleanupCast lowers movement flags and sends an END cue. The static
 * TRIUMPHS map links onDeath, which records an expiry, to tickTriumphs, which later turns it into
 * a TriumphCast. onAttack cancels hits during a swap's blink window and a wheel's glide.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.ControlEscapeRules;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing to the Forge event bus lets the static onAttack and onDeath handlers below receive
 * living attack and death events without any manual registration.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
final class ChampionManeuvers {
    /**
     * Holder of static helpers and nested cast types only, so it is never instantiated.
     */
    private ChampionManeuvers() {
    }

    /**
     * Empties the pending triumph map, the only static state held here. Readiness keys stored
     * through ChampionArts on each unit are left alone.
     */
    static void clearAll() {
        TRIUMPHS.clear();
    }

    /**
     * Turns earned triumphs into celebration casts. A unit is only examined if it appears in
     * units, so an entry for a unit missing from that list stays until clearAll runs. For example,
     * a triumph earned at game time 1000 holds an expiry of 1100: it can fire on any call up to
     * tick 1100 and is dropped on the first call after that.
     */
    static void tickTriumphs(NewKingEncounter encounter, List<LivingEntity> units, long tick) {
        // Skips the loop entirely on the common case of no pending triumphs.
        if (TRIUMPHS.isEmpty()) {
            return;
        }
        for (LivingEntity unit : units) {
            Long until = TRIUMPHS.get(unit.m_20148_());
            if (until == null) {
                continue;
            }
            // The comparison is strict, so the entry still counts on the expiry tick itself.
            // Dropping it when the m_6084_ check fails keeps a dead entry from lingering.
            if (tick > until || !unit.m_6084_()) {
                TRIUMPHS.remove(unit.m_20148_());
                continue;
            }
            // The earned triumph waits until the unit is free and no foe stands close
            if (NewKingAbilityRuntime.hasSuperArmor(unit)
                    || unit.m_20159_()
                    || DuelReads.pinned(unit)
                    || FoxSniper.committed(unit)
                    || unit instanceof NewKingBossEntity boss && LoneKingAbilityDirector.moving(boss)
                    || !ArtStage.of(encounter).foes(unit.m_20182_(), 2.5).isEmpty()) {
                // The entry is kept, so the celebration is retried on later calls until it
                // expires.
                continue;
            }
            // The entry is removed before the cast is queued, so one earned triumph yields at most
            // one TriumphCast.
            TRIUMPHS.remove(unit.m_20148_());
            NewKingChampionAbilityRuntime.put(new TriumphCast(encounter, unit));
            DuelReads.log("triumph {}", DuelReads.name(unit));
        }
    }

    /**
     * Common gate for the move selectors: it requires hardcore arts for the encounter, a
     * non-practice encounter, a false m_20159_ and an unpinned actor. tryWarden applies it only
     * after its focus step, and swapNow does not use it.
     */
    private static boolean able(NewKingEncounter encounter, LivingEntity actor) {
        return ChampionArts.hardcore(encounter)
                && !encounter.isPractice()
                && !actor.m_20159_()
                && !DuelReads.pinned(actor);
    }

    /**
     * Casts a block ray from one unit above the actor's m_20182_ vector to one unit above target.
     * It uses collider shapes and ignores fluids, and returns true only when the ray reaches the
     * end without hitting a block. Entities in the way do not count.
     */
    private static boolean clearLine(LivingEntity actor, Vec3 target) {
        HitResult hit = actor.m_9236_().m_45547_(new ClipContext(
                actor.m_20182_().m_82520_(0.0, 1.0, 0.0), target.m_82520_(0.0, 1.0, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Delegates target choice to NewKingCombatAi.selectTarget within radius. A Mob actor passes
     * its current m_5448_ as the preferred target; any other actor passes null.
     */
    private static LivingEntity markOf(NewKingEncounter encounter, LivingEntity actor, double radius) {
        return NewKingCombatAi.selectTarget(encounter, actor.m_20182_(), radius,
                actor instanceof Mob mob ? mob.m_5448_() : null);
    }

    /**
     * Turns a direction into a yaw angle. It feeds the third and first components of forward into
     * Mth.m_14136_, converts radians to degrees and subtracts 90 so the result fits the entity yaw
     * convention used by face().
     */
    private static float yaw(Vec3 forward) {
        return (float) (Mth.m_14136_(forward.f_82481_, forward.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F;
    }

    /**
     * Applies one yaw through three separate setters so that body, head and view rotation agree
     * and the unit does not visibly twist after a dash.
     */
    private static void face(LivingEntity actor, Vec3 forward) {
        float yaw = yaw(forward);
        actor.m_146922_(yaw);
        actor.m_5618_(yaw);
        actor.m_5616_(yaw);
    }

    /**
     * Moon champion selector, polled on f_19797_ values divisible by 5. The swap branch is tried
     * first and ends the call whenever an ally is chosen and the 70% roll passes. The wheel is
     * only considered when f_19797_ is also divisible by 10.
     */
    static boolean tryMoon(NewKingEncounter encounter, OldKingdomLegionEntity actor, long tick) {
        if (!able(encounter, actor) || actor.f_19797_ % 5 != 0) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        if (ChampionArts.readyAt(actor, NEXT_SWAP, tick, 200L)) {
            LivingEntity ally = troubled(encounter, stage, actor, tick);
            if (ally != null && actor.m_217043_().m_188501_() < 0.7F) {
                // The swap cooldown is armed before the swap route is chosen, so a leap that fails
                // still spends it, and the direct swap below runs instead.
                ChampionArts.arm(actor, NEXT_SWAP, tick + SWAP_COOLDOWN);
                Vec3 ground = TeamTactics.openGround(encounter, ally.m_20182_(), 9.0, actor);
                // A leap is only attempted when the open ground lies more than 3.5 and at most 18
                // blocks away horizontally. Ground 2 blocks away fails this test and falls through
                // to a direct startSwap.
                if (ground != null
                        && ChampionArts.horizontalDistance(ground, actor.m_20182_()) > 3.5
                        && ChampionArts.horizontalDistance(ground, actor.m_20182_()) <= 18.0
                        && TeamTactics.leapThenSwap(encounter, actor, ally, ground, tick)) {
                    return true;
                }
                // Either route returns true, so once the roll passes the wheel is never tried on
                // the same call.
                startSwap(encounter, stage, actor, ally);
                return true;
            }
        }
        if (actor.f_19797_ % 10 != 0
                || !ChampionArts.readyAt(actor, NEXT_WHEEL, tick, 120L)) {
            return false;
        }
        // A mark is searched within 14 blocks, but the gate below narrows the usable range to 3
        // through 10.
        LivingEntity target = markOf(encounter, actor, 14.0);
        if (target == null) {
            return false;
        }
        double distance = actor.m_20270_(target);
        // A restless actor, per ChampionArts.restless, doubles its chance from 0.35 to 0.7.
        boolean leap = ChampionArts.restless(encounter, actor, NEXT_WHEEL, tick, 200L);
        // The wheel is refused when the mark is closer than 3 or farther than 10 by m_20270_,
        // fails the m_142582_ check, has blocks in the way, or the roll misses.
        if (distance < 3.0 || distance > 10.0 || !actor.m_142582_(target)
                || !clearLine(actor, target.m_20182_())
                || actor.m_217043_().m_188501_() >= (leap ? 0.7F : 0.35F)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_WHEEL, tick + WHEEL_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new WheelCast(stage, actor, target));
        return true;
    }

    /**
     * Picks the ally in most need of a moon swap within 16 blocks. The score adds 3 if pinned, 2
     * if in a stagger cast, 1.5 if under 35% of m_21233_ with a foe within 3.5, and 2 if
     * DuelReads.greatComing holds. For example, a pinned and staggered ally scores 5, beating a
     * weak ally under threat with a great blow coming at 3.5. Because only a strictly higher score
     * replaces the best and the start is 0, an ally scoring 0 is never picked, and ties keep the
     * first ally seen.
     */
    private static LivingEntity troubled(NewKingEncounter encounter, ArtStage stage, LivingEntity actor, long tick) {
        LivingEntity best = null;
        double score = 0.0;
        for (LivingEntity ally : stage.allies(actor, actor.m_20182_(), 16.0)) {
            // Only the boss and champion legion units qualify, and never the actor itself or a
            // unit with a true m_20159_.
            if (ally == actor || !ally.m_6084_() || ally.m_20159_()
                    || !(ally instanceof NewKingBossEntity
                    || ally instanceof OldKingdomLegionEntity legion && legion.isChampion())) {
                continue;
            }
            NewKingChampionAbilityRuntime.AbilityCast cast =
                    NewKingChampionAbilityRuntime.activeCast(ally);
            // An ally busy with any cast other than a stagger cannot be swapped, and neither can a
            // boss in a LoneKingAbilityDirector movement.
            if (cast != null && !(cast instanceof DuelReads.StaggerCast)
                    || ally instanceof NewKingBossEntity boss && LoneKingAbilityDirector.moving(boss)) {
                continue;
            }
            double value = 0.0;
            if (DuelReads.pinned(ally)) {
                value += 3.0;
            }
            if (cast instanceof DuelReads.StaggerCast) {
                value += 2.0;
            }
            if (ally.m_21223_() < ally.m_21233_() * 0.35F
                    && !stage.foes(ally.m_20182_(), 3.5).isEmpty()) {
                value += 1.5;
            }
            if (DuelReads.greatComing(ally, tick)) {
                value += 2.0;
            }
            if (value > score) {
                score = value;
                best = ally;
            }
        }
        return best;
    }

    /**
     * Finds the ally most under attack and returns it with that foe as a two-element array [ally,
     * foe], or null. Operator precedence makes the filter keep the boss and non-JINJUN champions
     * at any health, but keep other allies only below 40% of m_21233_. The score is 6 minus
     * distance, plus 2 when the foe's m_5448_ is the ally, plus 1 for a legion ally. For example,
     * a foe 2 blocks from a targeted legion scores 6 - 2 + 2 + 1 = 7. Since distance is at most 5,
     * every counted pair scores at least 1, so any qualifying ally with a foe in range yields a
     * result.
     */
    static LivingEntity[] pressed(ArtStage stage, LivingEntity actor, double radius) {
        LivingEntity[] best = null;
        double score = 0.0;
        for (LivingEntity ally : stage.allies(actor, actor.m_20182_(), radius)) {
            if (ally == actor || !ally.m_6084_()
                    || !(ally instanceof NewKingBossEntity
                    || ally instanceof OldKingdomLegionEntity legion
                    && legion.isChampion() && legion.getLegionKind() != OldKingdomLegionKind.JINJUN)
                    && ally.m_21223_() >= ally.m_21233_() * 0.4F) {
                continue;
            }
            for (LivingEntity foe : stage.foes(ally.m_20182_(), 5.0)) {
                double distance = foe.m_20270_(ally);
                // The explicit m_20270_ test keeps only foes at most 5 by that measure, whatever
                // shape the stage query uses.
                if (distance > 5.0) {
                    continue;
                }
                double value = 6.0 - distance
                        + (foe instanceof Mob mob && mob.m_5448_() == ally ? 2.0 : 0.0)
                        + (ally instanceof OldKingdomLegionEntity ? 1.0 : 0.0);
                if (value > score) {
                    score = value;
                    best = new LivingEntity[] {ally, foe};
                }
            }
        }
        return best;
    }

    /**
     * Warden selector: it blocks for allies, first with intercepts and then with taunts. The focus
     * step runs before the able() gate, so a warden with a false m_20159_ that is not pinned still
     * locks onto the pressed ally's attacker on f_19797_ values divisible by 10, even in practice
     * encounters.
     */
    static boolean tryWarden(NewKingEncounter encounter, OldKingdomLegionEntity actor, long tick) {
        if (actor.m_20159_() || DuelReads.pinned(actor)) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        LivingEntity[] pair = actor.f_19797_ % 10 == 0 ? pressed(stage, actor, 14.0) : null;
        if (pair != null) {
            // The focus lasts 40 ticks past now and uses the foe half of the pair.
            DuelReads.focus(actor, pair[1], tick + 40L);
        }
        if (!able(encounter, actor) || actor.f_19797_ % 5 != 0) {
            return false;
        }
        RandomSource random = actor.m_217043_();
        // Having passed the modulo-5 gate, a tick that is not a multiple of 10 ends in 5, so
        // pressed is computed on every fifth tick without being done twice.
        if (pair == null && actor.f_19797_ % 10 == 5) {
            pair = pressed(stage, actor, 14.0);
        }
        if (pair != null
                && ChampionArts.readyAt(actor, NEXT_INTERCEPT, tick, 60L)) {
            LivingEntity target = pair[1];
            double distance = actor.m_20270_(target);
            // An intercept needs the attacker between 2.5 and 8 by m_20270_, a passing m_142582_
            // check, a clear block line and a 60% roll.
            if (distance >= 2.5 && distance <= 8.0 && actor.m_142582_(target)
                    && clearLine(actor, target.m_20182_())
                    && random.m_188501_() < 0.6F) {
                ChampionArts.arm(actor, NEXT_INTERCEPT, tick + INTERCEPT_COOLDOWN);
                NewKingChampionAbilityRuntime.put(new InterceptCast(stage, actor, target, pair[0]));
                DuelReads.log("intercept {} for {} on {}", DuelReads.name(actor),
                        DuelReads.name(pair[0]), DuelReads.name(target));
                return true;
            }
        }
        // The taunt fires when at least two foes are within 7, or when a pressed ally's attacker
        // is within 10 of the warden. The roll is 0.5 in the second case and 0.3 otherwise.
        if (ChampionArts.readyAt(actor, NEXT_TAUNT, tick, 160L)) {
            long swarm = stage.foes(actor.m_20182_(), 7.0).stream()
                    .filter(foe -> actor.m_20270_(foe) <= 7.0)
                    .count();
            boolean ward = pair != null && pair[1].m_20270_(actor) <= 10.0;
            if ((swarm >= 2 || ward)
                    && random.m_188501_() < (ward ? 0.5F : 0.3F)) {
                ChampionArts.arm(actor, NEXT_TAUNT, tick + TAUNT_COOLDOWN);
                NewKingChampionAbilityRuntime.put(new TauntCast(stage, actor));
                return true;
            }
        }
        return false;
    }

    /**
     * Dash toward the foe attacking a ward, ending in a slam at cast tick 4 and holding until tick
     * 16. Both UUIDs are resolved from the level on each use, so a foe that has left simply gets
     * no slam.
     */
    private static final class InterceptCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;
        private final UUID foeId;
        private final UUID wardId;
        private final ContactSweep contacts =
                new ContactSweep(ChampionMoves.INTERCEPT, null, 1.1);
        private Vec3 from;
        private Vec3 to;
        private boolean struck;

        /**
         * Stores only the UUIDs of foe and ward; positions are taken later in begin().
         */
        InterceptCast(ArtStage stage, LivingEntity actor, LivingEntity foe, LivingEntity ward) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            foeId = foe.m_20148_();
            wardId = ward.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            // With a missing foe or actor, from stays null and tick() ends the cast on its first
            // call.
            if (!(level.m_8791_(foeId) instanceof LivingEntity foe) || actor == null) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            Vec3 step = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(from));
            // Stops 1.4 blocks short of the foe, clamped at zero. A foe 6 blocks away horizontally
            // gives a reach of 4.6, and a foe 1 block away gives a reach of 0, so the warden stays
            // put.
            double reach = Math.max(0.0, ChampionArts.horizontalDistance(foe.m_20182_(), from) - 1.4);
            Vec3 arrive = stage.clamp(from.m_82549_(step.m_82490_(reach)));
            // The destination keeps the starting height, and stage.clamp keeps it inside the
            // stage.
            to = new Vec3(arrive.f_82479_, from.f_82480_, arrive.f_82481_);
            ChampionManeuvers.face(actor, step);
            ChampionArts.cue(actor, LegionArtPacket.Cue.INTERCEPT, 4, 0, from, to, new int[] {foe.m_19879_()});
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 10),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_,
                    SoundSource.HOSTILE, 1.4F, 1.0F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_,
                    SoundSource.HOSTILE, 1.2F, 0.9F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            // Ends the cast if the actor is gone, the stage is invalid, the m_6084_ check fails or
            // begin() bailed out.
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            contacts.beginTick(actor);
            tick++;
            lock(actor);
            // Quadratic ease-out over four ticks: 1 - (1 - t) squared gives 0.4375, 0.75, 0.9375
            // and 1.0 of the path at ticks 1 to 4, so most of the distance is covered early.
            if (tick <= 4) {
                double eased = tick / 4.0;
                Vec3 position = from.m_165921_(to, 1.0 - (1.0 - eased) * (1.0 - eased));
                // f_19794_ is raised for the dash and lowered on the landing tick. cleanupCast
                // lowers it as well, so it does not stay set if the cast stops early.
                actor.f_19794_ = true;
                actor.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, actor.m_146908_(), 0.0F);
                actor.f_19864_ = true;
                if (tick == 4) {
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, from);
                    slam(actor);
                }
            }
            // After the slam the cast holds for ticks 5 through 15 as recovery, ending once tick
            // reaches 16.
            return tick < 16;
        }

        private void slam(LivingEntity actor) {
            // A missing foe, a failed m_6084_ check or a failed contact test within 3 blocks
            // leaves only a puff of dust and no sound.
            if (!(level.m_8791_(foeId) instanceof LivingEntity foe) || !foe.m_6084_()
                    || !contacts.test(actor, foe, tick, foe.m_20270_(actor) <= 3.0)) {
                level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.1,
                        actor.m_20189_(), 8, 0.4, 0.05, 0.4, 0.03);
                return;
            }
            Entity ward = level.m_8791_(wardId);
            // The knockback direction adds the actor-to-foe and ward-to-foe directions and
            // normalizes the sum, pushing the foe away from both. If the ward is gone, the actor
            // direction is used twice, which normalizes to that direction alone.
            Vec3 shield = ward != null
                    ? NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(ward.m_20182_()))
                    : NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(actor.m_20182_()));
            Vec3 away = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(actor.m_20182_()))
                    .m_82549_(shield).m_82541_();
            if (DuelReads.rivals(actor, foe)) {
                DuelReads.breakGuard(foe, actor, 16);
            }
            struck = contacts.damage(foe, tick, () ->
                    stage.strike(actor, foe, stage.scale(INTERCEPT_PHYSICAL), 0.0F));
            if (struck) {
                // Resistance uses the foe's Attributes.f_22278_ value clamped to 0 through 1 and
                // scaled by 0.6. A value of 0.5 gives resist 0.7, so with force 1.3 the horizontal
                // push is 0.91 per unit of direction and the lift is 0.21.
                double resist = 1.0 - Mth.m_14008_(foe.m_21133_(Attributes.f_22278_),
                        0.0, 1.0) * 0.6;
                double force = foe instanceof NewKingBossEntity ? 0.6 : 1.3;
                // Existing horizontal velocity is cut to 20% and vertical velocity is zeroed
                // before the push is added, so the result does not stack with earlier momentum.
                foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2).m_82520_(
                        away.f_82479_ * force * resist, 0.3 * resist, away.f_82481_ * force * resist));
                foe.f_19812_ = true;
                foe.f_19864_ = true;
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2, false, true));
                // The stagger is skipped on a foe already staggered and on a boss in a director
                // movement, so neither is interrupted.
                if (DuelReads.rivals(actor, foe)
                        && !(NewKingChampionAbilityRuntime.activeCast(foe) instanceof DuelReads.StaggerCast)
                        && !(foe instanceof NewKingBossEntity boss
                        && LoneKingAbilityDirector.moving(boss))) {
                    DuelReads.stagger(foe, 10, foe.m_146892_(), away, true);
                }
                // The warden keeps focus on the slammed foe for 60 ticks of level time.
                DuelReads.focus(actor, foe, level.m_46467_() + 60L);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_,
                    SoundSource.HOSTILE, 1.4F, 0.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12357_,
                    SoundSource.HOSTILE, 1.0F, 1.2F);
            level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.1,
                    actor.m_20189_(), 12, 0.5, 0.05, 0.5, 0.04);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Taunt: 24 ticks of standing roar. The visual cue goes out at tick 1 and the effect lands at
     * tick 8.
     */
    private static final class TauntCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;

        TauntCast(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_,
                    SoundSource.HOSTILE, 1.2F, 0.7F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            // The cue's 70 and the later sub-state 1 cue belong to the same taunt presentation,
            // set apart by their fourth argument.
            if (tick == 1) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.TAUNT, 70, 0, actor.m_20182_(), actor.m_20182_());
            }
            if (tick == 8) {
                roar(actor);
            }
            return tick < 24;
        }

        // Slows nearby foes; players are also marked, other units turn on the taunter
        private void roar(LivingEntity actor) {
            // Foes come from an 8-block query but are kept only at 7 or less by m_20270_, matching
            // the range tryWarden counted.
            long now = level.m_46467_();
            List<Integer> ids = new ArrayList<>();
            List<LivingEntity> held = new ArrayList<>();
            for (LivingEntity foe : stage.foes(actor.m_20182_(), 8.0)) {
                if (foe.m_20270_(actor) > 7.0) {
                    continue;
                }
                foe.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0, false, true));
                // Players receive a 60-tick f_19613_ effect on top of the slow. Other foes are
                // forced to focus the taunter for 70 ticks, and a Mob also has its m_6710_ target
                // set to the taunter.
                if (foe instanceof ServerPlayer) {
                    foe.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true));
                } else {
                    DuelReads.focus(foe, actor, now + 70L);
                    if (foe instanceof Mob mob) {
                        mob.m_6710_(actor);
                    }
                }
                ids.add(foe.m_19879_());
                held.add(foe);
            }
            // Every held foe's id, players included, goes to the client cue, and the same list is
            // passed to TeamTactics.onRoar.
            ChampionArts.cue(actor, LegionArtPacket.Cue.TAUNT, 70, 1, actor.m_20182_(), actor.m_20182_(),
                    ids.stream().mapToInt(Integer::intValue).toArray());
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12363_,
                    SoundSource.HOSTILE, 1.6F, 0.8F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                    SoundSource.HOSTILE, 0.6F, 1.3F);
            level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.1,
                    actor.m_20189_(), 20, 1.4, 0.05, 1.4, 0.05);
            DuelReads.log("taunt {} holds {}", DuelReads.name(actor), ids.size());
            TeamTactics.onRoar(actor, held);
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Queues a moon swap: a SwapCast for the actor and a SwapHeld for the ally. A stagger cast on
     * the ally is cancelled first and the ally is unpinned, so it can take the held cast.
     */
    private static void startSwap(
            NewKingEncounter encounter, ArtStage stage, LivingEntity actor, LivingEntity ally) {
        if (NewKingChampionAbilityRuntime.activeCast(ally) instanceof DuelReads.StaggerCast) {
            NewKingChampionAbilityRuntime.cancel(ally);
        }
        DuelReads.unpin(ally);
        SwapCast cast = new SwapCast(stage, actor, ally);
        NewKingChampionAbilityRuntime.put(new SwapHeld(stage, ally));
        NewKingChampionAbilityRuntime.put(cast);
        DuelReads.log("swap {} with {}", DuelReads.name(actor), DuelReads.name(ally));
    }

    /**
     * Direct swap entry: it does not check able(), readiness or rolls and arms no cooldown. It
     * refuses only an ally busy with a non-stagger cast or a boss in a director movement.
     */
    static boolean swapNow(NewKingEncounter encounter, LivingEntity actor, LivingEntity ally) {
        NewKingChampionAbilityRuntime.AbilityCast cast =
                NewKingChampionAbilityRuntime.activeCast(ally);
        if (cast != null && !(cast instanceof DuelReads.StaggerCast)) {
            return false;
        }
        if (ally instanceof NewKingBossEntity boss && LoneKingAbilityDirector.moving(boss)) {
            return false;
        }
        startSwap(encounter, ArtStage.of(encounter), actor, ally);
        return true;
    }

    // Both sides of a moon swap cannot be hit while they blink across
    static boolean unseen(LivingEntity actor) {
        NewKingChampionAbilityRuntime.AbilityCast cast =
                NewKingChampionAbilityRuntime.activeCast(actor);
        // A unit in neither swap cast keeps step -1 and is never unseen.
        int step = -1;
        if (cast instanceof SwapCast swap) {
            step = swap.tick;
        } else if (cast instanceof SwapHeld hold) {
            step = hold.tick;
        }
        // Steps 5 through 11 match the ticks during which both SwapCast and SwapHeld keep their
        // movement flags raised. At step 12 the flags drop and hits land again.
        return step >= 5 && step < 12;
    }

    /**
     * Actor side of the moon swap: it records both positions in begin(), exchanges them at tick 9
     * and settles at tick 12. The cast runs to tick 18.
     */
    private static final class SwapCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;
        private final UUID allyId;
        private Vec3 mine;
        private Vec3 theirs;

        SwapCast(ArtStage stage, LivingEntity actor, LivingEntity ally) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            allyId = ally.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            Entity entity = level.m_8791_(allyId);
            // If either party is missing, mine stays null and tick() ends the cast at once.
            if (actor == null || entity == null) {
                return;
            }
            lock(actor);
            mine = actor.m_20182_();
            theirs = entity.m_20182_();
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_SWAP, 12,
                    0, mine, theirs, new int[] {entity.m_19879_()});
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.HOSTILE, 1.4F, 1.1F);
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12052_,
                    SoundSource.HOSTILE, 1.0F, 1.2F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || mine == null) {
                return false;
            }
            tick++;
            lock(actor);
            Entity entity = level.m_8791_(allyId);
            // The ally is re-resolved each tick and treated as absent once it fails m_6084_, so a
            // dead ally is not moved.
            LivingEntity ally = entity instanceof LivingEntity living && living.m_6084_() ? living : null;
            if (tick == 5) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
            }
            if (tick == 9) {
                // face points from theirs back toward mine, so the actor arrives facing where it
                // came from, and the ally is set facing the opposite way.
                Vec3 face = mine.m_82546_(theirs);
                actor.m_7678_(theirs.f_82479_, theirs.f_82480_, theirs.f_82481_, ChampionManeuvers.yaw(face), 0.0F);
                actor.f_19864_ = true;
                if (ally != null) {
                    // The ally goes to the actor's starting point captured in begin(), not to
                    // where the actor stands now, and its velocity is zeroed so it does not slide
                    // off.
                    ally.m_7678_(mine.f_82479_, mine.f_82480_, mine.f_82481_,
                            ChampionManeuvers.yaw(face.m_82490_(-1.0)), 0.0F);
                    ally.m_20256_(Vec3.f_82478_);
                    ally.f_19864_ = true;
                }
            }
            if (tick == 12) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.settle(actor, mine);
                // Each swapped unit gets a fresh 140-tick, amplifier 1 f_19617_ effect after
                // m_21195_ is called, so repeated swaps refresh the effect instead of keeping an
                // older instance.
                for (LivingEntity member : ally == null ? List.of(actor) : List.of(actor, ally)) {
                    member.m_21195_(MobEffects.f_19617_);
                    member.m_7292_(new MobEffectInstance(
                            MobEffects.f_19617_, 140, 1, false, true));
                }
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144050_,
                        SoundSource.HOSTILE, 1.2F, 1.4F);
                level.m_8767_(ParticleTypes.f_123810_, mine.f_82479_, mine.f_82480_ + 1.0, mine.f_82481_,
                        12, 0.3, 0.6, 0.3, 0.02);
            }
            return tick < 18;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Ally side of a swap: it locks the ally and raises the same flags as SwapCast over ticks 5
     * through 11, so unseen() covers both units. It ends one tick after landing.
     */
    private static final class SwapHeld extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;

        SwapHeld(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            if (tick == 5) {
                actor.f_19794_ = true;
                actor.m_20242_(true);
            }
            if (tick == 12) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
            }
            return tick < 13;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
            }
        }
    }

    /**
     * Iron sweep: it winds up for 8 ticks, swings at tick 11 and again at tick 16, and ends at
     * tick 28. The second swing is the finisher, with guard break and stronger knockback.
     */
    private static final class SweepCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final ContactSweep contacts =
                new ContactSweep(ChampionMoves.SWEEP, null, 1.1);
        private Vec3 at;

        SweepCast(ArtStage stage, LivingEntity actor) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
        }

        @Override
        public boolean winding() {
            return tick < 8;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            at = actor.m_20182_();
            LivingEntity nearest = stage.nearest(actor, 6.0);
            // Faces the nearest unit within 6 blocks when there is one; otherwise it keeps its own
            // m_20154_ direction.
            Vec3 forward = nearest != null
                    ? NewKingChampionAbilityRuntime.horizontal(nearest.m_20182_().m_82546_(at))
                    : actor.m_20154_();
            ChampionManeuvers.face(actor, forward);
            ChampionArts.cue(actor, LegionArtPacket.Cue.SWEEP, 8,
                    0, at, forward);
            if (nearest != null) {
                // The strike warning is set 11 ticks of level time ahead, which lines up with the
                // tick-11 swing if tick() runs once per game tick.
                DuelReads.strike(actor, nearest, level.m_46467_() + 11L, 3.8, false);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_,
                    SoundSource.HOSTILE, 1.2F, 0.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12361_,
                    SoundSource.HOSTILE, 1.2F, 0.8F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || at == null) {
                return false;
            }
            contacts.beginTick(actor);
            tick++;
            lock(actor);
            if (tick == 11 || tick == 16) {
                boolean finish = tick == 16;
                // Candidates come from a 4.8-block query around the fixed point at, but a hit also
                // needs horizontal distance of at most 3.8 and a height gap of at most 2.5.
                for (LivingEntity foe : contacts.candidates(stage::foes, actor, tick, at, 4.8)) {
                    if (!contacts.test(actor, foe, tick,
                            ChampionArts.horizontalDistance(foe.m_20182_(), at) <= 3.8
                                    && Math.abs(foe.m_20186_() - at.f_82480_) <= 2.5)) {
                        continue;
                    }
                    // Guard break is applied only on the finisher and only to rivals, and it
                    // happens before damage is attempted.
                    if (finish && DuelReads.rivals(actor, foe)) {
                        DuelReads.breakGuard(foe, actor, 18);
                    }
                    if (!contacts.damage(foe, tick,
                            () -> stage.strike(actor, foe, stage.scale(SWEEP_PHYSICAL), 0.0F))) {
                        continue;
                    }
                    Vec3 away = NewKingChampionAbilityRuntime.horizontal(foe.m_20182_().m_82546_(at));
                    double resist = 1.0 - Mth.m_14008_(foe.m_21133_(Attributes.f_22278_),
                            0.0, 1.0) * 0.6;
                    // Knockback is 0.7 with 0.2 lift on the first swing and 1.35 with 0.45 lift on
                    // the finisher. Both are scaled by the same attribute resistance as the
                    // intercept, and knockback happens only when the damage lands.
                    double force = finish ? 1.35 : 0.7;
                    foe.m_20256_(foe.m_20184_().m_82542_(0.2, 0.0, 0.2).m_82520_(
                            away.f_82479_ * force * resist, (finish ? 0.45 : 0.2) * resist,
                            away.f_82481_ * force * resist));
                    foe.f_19812_ = true;
                    foe.f_19864_ = true;
                }
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 1.4F, finish ? 0.7F : 0.9F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12057_,
                        SoundSource.HOSTILE, 0.8F, finish ? 0.7F : 1.0F);
                level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_,
                        6, 1.6, 0.1, 1.6, 0.0);
                if (finish) {
                    level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                            18, 1.6, 0.05, 1.6, 0.05);
                }
            }
            return tick < 28;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            // Clears the DuelReads record keyed by this actor along with the END cue.
            DuelReads.clear(actorId);
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Iron hook: it aims for 8 ticks, throws at tick 8, resolves at tick 12 and may pull and then
     * bash the mark. The cast lasts 30 ticks when the mark is caught and 20 otherwise.
     */
    private static final class HookCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final ContactSweep contacts =
                new ContactSweep(ChampionMoves.HOOK, null, 1.1);
        private final UUID markId;
        private Vec3 from;
        private Vec3 aim;
        private Vec3 hand;
        private Vec3 pullFrom;
        private Vec3 pullTo;
        private boolean caught;

        HookCast(ArtStage stage, LivingEntity actor, LivingEntity target) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            markId = target.m_20148_();
        }

        @Override
        public boolean winding() {
            return tick < 8;
        }

        /**
         * The mark counts as absent once it leaves the level or fails m_6084_.
         */
        private LivingEntity mark() {
            return level.m_8791_(markId) instanceof LivingEntity living && living.m_6084_()
                    ? living
                    : null;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            LivingEntity target = mark();
            if (actor == null || target == null) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            aim = target.m_20182_();
            ChampionManeuvers.face(actor, aim.m_82546_(from));
            ChampionArts.cue(actor, LegionArtPacket.Cue.HOOK, 8,
                    0, from, aim);
            DuelReads.line(actor, target, from, aim, level.m_46467_() + 8L + 4L);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11745_,
                    SoundSource.HOSTILE, 1.4F, 0.7F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11672_,
                    SoundSource.HOSTILE, 1.2F, 0.8F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            contacts.beginTick(actor);
            tick++;
            lock(actor);
            LivingEntity target = mark();
            // During windup the aim follows the mark through tick 6 and freezes at tick 7, leaving
            // a final beat in which a moving mark can step out of the line.
            if (tick < 8) {
                if (target != null && tick <= 6) {
                    aim = target.m_20182_();
                }
                ChampionManeuvers.face(actor, aim.m_82546_(from));
                return true;
            }
            Vec3 forward = NewKingChampionAbilityRuntime.horizontal(aim.m_82546_(from));
            if (tick == 8) {
                // The hook leaves from 1.3 above the start and 0.6 ahead along the frozen forward
                // direction.
                hand = from.m_82520_(0.0, 1.3, 0.0).m_82549_(forward.m_82490_(0.6));
                ChampionArts.cue(actor, LegionArtPacket.Cue.HOOK_THROW, 4,
                        0, hand, aim.m_82520_(0.0, 1.0, 0.0));
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12520_,
                        SoundSource.HOSTILE, 1.2F, 0.7F);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11743_,
                        SoundSource.HOSTILE, 1.2F, 1.0F);
            }
            if (tick == 12) {
                // A hit needs the mark within 1.9 horizontally of the frozen aim and within 6
                // vertically. A catch additionally needs a vertical gap of at most 2.5 and
                // holdable(). holdable rejects a running moon, so caught and moon never both hold.
                boolean strike = target != null
                        && ChampionArts.horizontalDistance(target.m_20182_(), aim) <= 1.9
                        && Math.abs(target.m_20186_() - aim.f_82480_) <= 6.0;
                caught = strike && Math.abs(target.m_20186_() - aim.f_82480_) <= 2.5 && holdable(target);
                boolean moon = strike && ChampionArts.moonRunning(target);
                // A caught mark is pulled from where it stands now, a miss animates back from the
                // aim, and a moon hit uses the mark's own position.
                pullFrom = caught ? target.m_20182_() : aim;
                // The landing point is 1.8 ahead of the start along forward, clamped into the
                // stage and kept at the start's height.
                Vec3 landing = stage.clamp(from.m_82549_(forward.m_82490_(1.8)));
                pullTo = new Vec3(landing.f_82479_, from.f_82480_, landing.f_82481_);
                if (moon) {
                    pullFrom = target.m_20182_();
                }
                // The fourth argument tells the client the outcome: 1 for a catch, 3 for a moon
                // hit and 2 for a miss. Mark ids are sent only in the first two cases.
                ChampionArts.cue(actor, LegionArtPacket.Cue.HOOK_THROW, 6, caught ? 1 : (moon ? 3 : 2), hand,
                        moon ? target.m_146892_() : pullFrom.m_82520_(0.0, 1.0, 0.0),
                        List.of(pullTo), caught || moon ? new int[] {target.m_19879_()} : new int[0]);
                if (moon) {
                    // A moon hit deals a fixed 5 before stage.scale and does not pull.
                    stage.strike(actor, target, stage.scale(5.0F), 0.0F);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_11744_,
                            SoundSource.HOSTILE, 1.4F, 1.2F);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_144052_,
                            SoundSource.HOSTILE, 1.2F, 0.9F);
                    DuelReads.log("hook {} strikes the full moon of {}",
                            DuelReads.name(actor), DuelReads.name(target));
                }
                if (caught) {
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_11744_,
                            SoundSource.HOSTILE, 1.4F, 0.8F);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_12314_,
                            SoundSource.HOSTILE, 1.2F, 0.8F);
                    DuelReads.log("hook {} catches {}", DuelReads.name(actor), DuelReads.name(target));
                    // A caught player is not teleported. Its motion is set to one eighth of the
                    // offset to the landing point, with 0.32 upward, and the m_20334_ call is left
                    // to move it.
                    if (target instanceof ServerPlayer player) {
                        Vec3 carry = pullTo.m_82546_(player.m_20182_()).m_82490_(0.125);
                        player.m_20334_(carry.f_82479_, 0.32, carry.f_82481_);
                        player.f_19864_ = true;
                    }
                } else {
                    level.m_5594_(null, BlockPos.m_274446_(aim),
                            SoundEvents.f_11794_, SoundSource.HOSTILE, 1.0F, 1.2F);
                }
            }
            // The pull runs over steps 1 to 6, which are cast ticks 13 to 18, only for caught
            // non-player marks.
            int step = tick - 8 - 4;
            if (caught && target != null && step > 0 && step <= 6 && !(target instanceof ServerPlayer)) {
                double eased = ChampionArtTimeline.easeOut(step / 6.0);
                // Eased position along the pull line plus a sine arc that peaks 0.8 high at eased
                // 0.5 and returns to ground level at eased 1.
                Vec3 point = pullFrom.m_165921_(pullTo, eased)
                        .m_82520_(0.0, Math.sin(eased * Math.PI) * 0.8, 0.0);
                target.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, target.m_146908_(), target.m_146909_());
                target.m_20256_(Vec3.f_82478_);
                target.f_19864_ = true;
                if (target instanceof Mob mob) {
                    // The mob's m_21573_ navigation is told to stop each step so pathing does not
                    // fight the forced movement.
                    mob.m_21573_().m_26573_();
                }
                if (step == 6) {
                    ChampionArts.settle(target, pullFrom);
                    if (DuelReads.rivals(actor, target)) {
                        // On the last pull step a rival is staggered for 14 ticks, facing back
                        // toward the hooker.
                        DuelReads.stagger(target, 14, target.m_146892_(), forward.m_82490_(-1.0), true);
                    }
                }
            }
            // At tick 20 any caught mark, players included, still within 3.2 that passes the
            // contact test takes the bash. The bash knocks it forward 1.2 with 0.35 lift and adds
            // a 30-tick, amplifier 2 f_19597_ effect.
            if (tick == 20) {
                if (caught && target != null
                        && contacts.test(actor, target, tick, target.m_20270_(actor) <= 3.2)
                        && contacts.damage(target, tick,
                        () -> stage.strike(actor, target, stage.scale(HOOK_BASH_DAMAGE), 0.0F))) {
                    target.m_20256_(target.m_20184_().m_82542_(0.2, 0.0, 0.2).m_82520_(
                            forward.f_82479_ * 1.2, 0.35, forward.f_82481_ * 1.2));
                    target.f_19812_ = true;
                    target.f_19864_ = true;
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false));
                }
                if (caught) {
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12357_,
                            SoundSource.HOSTILE, 1.0F, 1.3F);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12346_,
                            SoundSource.HOSTILE, 1.2F, 0.7F);
                }
            }
            return tick < (caught ? 30 : 20);
        }

        /**
         * A mark cannot be held if it is the boss, already pinned, running a moon, a player for
         * whom ControlEscapeRules.resistsPin holds, or in a Guarding cast whose guarding() is
         * true. A Guarding cast that is not guarding right now still allows the catch.
         */
        private boolean holdable(LivingEntity target) {
            if (target instanceof NewKingBossEntity
                    || DuelReads.pinned(target)
                    || ChampionArts.moonRunning(target)
                    || target instanceof ServerPlayer player && ControlEscapeRules.resistsPin(player)) {
                return false;
            }
            return !(NewKingChampionAbilityRuntime.activeCast(target)
                    instanceof NewKingChampionAbilityRuntime.Guarding guard) || !guard.guarding();
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            DuelReads.clear(actorId);
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Fox zig: three sideways hops of 7 ticks each, with an arrow loosed after each landing.
     * Queued arrows resolve on later ticks, and the cast ends at tick 27.
     */
    private static final class ZigCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ArtStage stage;
        private final UUID markId;
        /**
         * Pending shots, each a one-element array holding the cast tick it is due.
         */
        private final List<long[]> arrows = new ArrayList<>();
        private int side;
        private Vec3 start;
        private Vec3 hopFrom;
        private Vec3 hopTo;

        ZigCast(ArtStage stage, LivingEntity actor, LivingEntity target) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            markId = target.m_20148_();
        }

        private LivingEntity mark() {
            return level.m_8791_(markId) instanceof LivingEntity living && living.m_6084_()
                    ? living
                    : null;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            start = actor.m_20182_();
            // The first hop side is random; after that each hop flips it.
            side = actor.m_217043_().m_188499_() ? 1 : -1;
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11944_,
                    SoundSource.HOSTILE, 1.0F, 1.4F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || start == null) {
                return false;
            }
            tick++;
            lock(actor);
            LivingEntity target = mark();
            int cycle = 7;
            // With a 7-tick cycle, ticks 1 to 7 are hop 0, 8 to 14 are hop 1 and 15 to 21 are hop
            // 2. Within each, at 0 starts the hop and at 0 to 3 move the body.
            int zig = (tick - 1) / cycle;
            int at = (tick - 1) % cycle;
            // Three sideways hops, each followed by a shot at the mark
            if (zig < 3) {
                if (at == 0) {
                    hopFrom = actor.m_20182_();
                    Vec3 toward = target != null
                            ? NewKingChampionAbilityRuntime.horizontal(target.m_20182_().m_82546_(hopFrom))
                            : actor.m_20154_();
                    // The sideways step is forward turned a quarter turn, scaled to 3 blocks on
                    // the current side, plus a 0.9 step back from the mark. The result is clamped
                    // and kept at the hop's starting height.
                    Vec3 step = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_).m_82490_(side * 3.0);
                    Vec3 landing = hopFrom.m_82549_(step).m_82549_(toward.m_82490_(-0.9));
                    Vec3 clamped = stage.clamp(landing);
                    hopTo = new Vec3(clamped.f_82479_, hopFrom.f_82480_, clamped.f_82481_);
                    side = -side;
                    ChampionArts.cue(actor, LegionArtPacket.Cue.ZIG_HOP, 4, 0, hopFrom, hopTo);
                    // Each hop calls ArenaModifiers.untouchable for 2 on the actor.
                    ArenaModifiers.untouchable(actor, 2);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11678_,
                            SoundSource.HOSTILE, 0.9F, 1.5F);
                }
                if (at < 4 && hopFrom != null) {
                    // Four movement ticks at progress 0.25, 0.5, 0.75 and 1.0, eased by
                    // ChampionArtTimeline.easeOut, with a sine lift that peaks 0.9 at the midpoint
                    // and is back to zero on landing.
                    double progress = (at + 1) / 4.0;
                    Vec3 point = hopFrom.m_165921_(hopTo, ChampionArtTimeline.easeOut(progress))
                            .m_82520_(0.0, Math.sin(progress * Math.PI) * 0.9, 0.0);
                    actor.f_19794_ = true;
                    actor.m_20242_(true);
                    if (target != null) {
                        NewKingChampionAbilityRuntime.face(actor, target);
                    }
                    actor.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, actor.m_146908_(), actor.m_146909_());
                    actor.f_19864_ = true;
                    // On landing, the flags raised for the hop are lowered and f_19789_ is reset,
                    // before settle and the shot.
                    if (at == 3) {
                        actor.f_19794_ = false;
                        actor.m_20242_(false);
                        actor.f_19789_ = 0.0F;
                        ChampionArts.settle(actor, hopFrom);
                        if (target != null) {
                            ChampionArts.cue(actor, LegionArtPacket.Cue.ESCAPE_VOLLEY, 4,
                                    0,
                                    actor.m_146892_(), actor.m_146892_(), new int[] {target.m_19879_()});
                            // The shot is due 4 ticks later. The first hop lands at tick 4 and
                            // fires at 8, and the third lands at 18 and fires at 22, well inside
                            // the 27-tick run. No shot is queued if the mark is gone.
                            arrows.add(new long[] {tick + 3L + 1L});
                            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11687_,
                                    SoundSource.HOSTILE, 1.2F, 1.4F);
                        }
                    }
                }
            }
            // A due shot is removed whether or not it hits. A successful strike with both physical
            // and magic parts also schedules a SpiritFoxBowHandler ambush on the mark.
            for (var iterator = arrows.iterator(); iterator.hasNext(); ) {
                long[] shot = iterator.next();
                if (tick < shot[0]) {
                    continue;
                }
                iterator.remove();
                if (target != null && stage.strike(actor, target,
                        stage.scale(ZIG_PHYSICAL), stage.scale(ZIG_MAGIC))) {
                    SpiritFoxBowHandler.scheduleAmbush(actor, target);
                }
            }
            return tick < 27;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.f_19794_ = false;
                actor.m_20242_(false);
                actor.f_19789_ = 0.0F;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Victory pose held for 26 ticks. Unlike the other casts, it is built from the encounter
     * directly and its tick() does not check stage validity.
     */
    private static final class TriumphCast extends NewKingChampionAbilityRuntime.BaseCast {
        TriumphCast(NewKingEncounter encounter, LivingEntity actor) {
            super(encounter, actor);
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            ChampionArts.cue(actor, LegionArtPacket.Cue.TRIUMPH, 26, 0, actor.m_20182_(), actor.m_20182_());
            SoundEvent sound;
            // The sound is picked by unit type: the boss, each of the three legion kinds named in
            // the switch, and a fallback for any other unit.
            if (actor instanceof NewKingBossEntity) {
                sound = SoundEvents.f_12363_;
            } else if (actor instanceof OldKingdomLegionEntity legion) {
                sound = switch (legion.getLegionKind()) {
                    case HUGUAN -> SoundEvents.f_11949_;
                    case YUESHEN -> SoundEvents.f_276532_;
                    case JINJUN -> SoundEvents.f_12363_;
                };
            } else {
                sound = SoundEvents.f_12275_;
            }
            level.m_5594_(null, actor.m_20183_(), sound, SoundSource.HOSTILE, 1.2F, 0.9F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11679_,
                    SoundSource.HOSTILE, 1.0F, 1.1F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            return tick < 26;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Runs at high priority so the cancel takes effect before normal-priority handlers. It acts
     * only when m_5776_ is false on the entity's level.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // Attacks on a unit in its swap blink window are cancelled silently.
        if (unseen(entity)) {
            event.setCanceled(true);
            return;
        }
        // A wheel caster in its glide window ignores attacks and plays a deflect sound instead.
        if (NewKingChampionAbilityRuntime.activeCast(entity)
                instanceof WheelCast wheel && wheel.gliding()) {
            event.setCanceled(true);
            entity.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_144245_,
                    SoundSource.HOSTILE, 0.7F, 1.8F);
        }
    }

    /**
     * When the boss or a champion legion unit dies to a rival living attacker, nearby allied
     * champions turn on the killer, and the killer may earn a triumph.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Requires a BossFactionEntity that is the boss or a champion legion unit, a living
        // attacker from m_7639_ and a rivalry between the two.
        if (entity.m_9236_().m_5776_()
                || !(entity instanceof BossFactionEntity faction)
                || !(entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion())
                || !(event.getSource().m_7639_() instanceof LivingEntity killer)
                || !DuelReads.rivals(entity, killer)) {
            return;
        }
        NewKingEncounter encounter =
                NewKingEncounterManager.encounter(faction.getEncounterId()).orElse(null);
        NewKingEncounter killerEncounter = NewKingEncounterManager.encounter(killer).orElse(null);
        // Both the victim's encounter, found by its encounter id, and the killer's encounter must
        // resolve. The killer's encounter is only checked for presence.
        if (encounter == null || killerEncounter == null) {
            return;
        }
        long tick = entity.m_9236_().m_46467_();
        // Every living ally champion or boss within 24 blocks focuses the killer for 160 ticks,
        // and a boss also runs LoneKingAbilityDirector.seize on the killer.
        for (LivingEntity ally : encounter.sideUnits()) {
            if (ally != entity && ally.m_6084_() && ally.m_20270_(entity) <= 24.0
                    && (ally instanceof NewKingBossEntity
                    || ally instanceof OldKingdomLegionEntity onSide && onSide.isChampion())) {
                DuelReads.focus(ally, killer, tick + 160L);
                if (ally instanceof NewKingBossEntity boss) {
                    LoneKingAbilityDirector.seize(encounter, boss, killer, tick);
                }
                DuelReads.log("vengeance {} on {}", DuelReads.name(ally), DuelReads.name(killer));
            }
        }
        // A killer that is itself the boss or a champion earns a triumph 70% of the time, valid
        // for the next 100 ticks. A second kill in that span overwrites the expiry.
        if ((killer instanceof NewKingBossEntity
                || killer instanceof OldKingdomLegionEntity slayer && slayer.isChampion())
                && killer.m_217043_().m_188501_() < 0.7F) {
            TRIUMPHS.put(killer.m_20148_(), tick + 100L);
            DuelReads.log("triumph earned {} over {}", DuelReads.name(killer), DuelReads.name(entity));
        }
    }

    /**
     * Readiness keys store, per unit, the game time a move becomes usable again. NEXT_SWEEP,
     * NEXT_HOOK and NEXT_ZIG belong to the guard and fox selectors.
     */
    private static final String NEXT_WHEEL = "fantasyweapons:art_moon_wheel_ready_at";
    private static final String NEXT_SWAP = "fantasyweapons:art_moon_swap_ready_at";
    private static final String NEXT_SWEEP = "fantasyweapons:art_iron_sweep_ready_at";
    private static final String NEXT_HOOK = "fantasyweapons:art_iron_hook_ready_at";
    private static final String NEXT_ZIG = "fantasyweapons:art_fox_zig_ready_at";
    private static final String NEXT_INTERCEPT = "fantasyweapons:art_iron_intercept_ready_at";
    private static final String NEXT_TAUNT = "fantasyweapons:art_iron_taunt_ready_at";
    /**
     * Cooldowns are added to the current game time when a move is armed. The damage values are
     * bases that pass through stage.scale before striking.
     */
    private static final long SWAP_COOLDOWN = 600L;
    private static final long INTERCEPT_COOLDOWN = 200L;
    private static final long TAUNT_COOLDOWN = 400L;
    private static final float INTERCEPT_PHYSICAL = 4.0F;
    private static final long WHEEL_COOLDOWN = 360L;
    private static final float WHEEL_PHYSICAL = 2.0F;
    private static final float WHEEL_MAGIC = 4.0F;
    private static final long SWEEP_COOLDOWN = 280L;
    private static final long HOOK_COOLDOWN = 360L;
    private static final long ZIG_COOLDOWN = 240L;
    private static final float SWEEP_PHYSICAL = 5.0F;
    private static final float HOOK_BASH_DAMAGE = 5.0F;
    private static final float ZIG_PHYSICAL = 2.5F;
    private static final float ZIG_MAGIC = 1.0F;
    // Units that earned a celebration, keyed by UUID, with the game time it expires
    private static final Map<UUID, Long> TRIUMPHS = new HashMap<>();

    /**
     * Moon wheel: a 6-tick windup, then a 16-tick glide along a curved path past the mark that
     * hits every foe it touches. The cast ends at tick 30.
     */
    private static final class WheelCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.Windup {
        private final ArtStage stage;
        private final ContactSweep contacts;
        private final UUID markId;
        private Vec3 from;
        private Vec3 bend;
        private Vec3 to;

        WheelCast(ArtStage stage, LivingEntity actor, LivingEntity target) {
            super(stage.id(), stage.level(), actor);
            this.stage = stage;
            markId = target.m_20148_();
            // Arena stages use a separate ContactSweep move entry.
            contacts = new ContactSweep(
                    stage.arena() ? ChampionMoves.ARENA_WHEEL : ChampionMoves.WHEEL, null, 1.1);
        }

        @Override
        public boolean winding() {
            return tick < 6;
        }

        /**
         * Ticks 6 through 22 are exactly the glide steps 0 through 16, so onAttack's immunity
         * covers the whole movement.
         */
        boolean gliding() {
            return tick >= 6
                    && tick <= 22;
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            Entity entity = level.m_8791_(markId);
            if (actor == null || entity == null) {
                return;
            }
            lock(actor);
            from = actor.m_20182_();
            Vec3 step = NewKingChampionAbilityRuntime.horizontal(entity.m_20182_().m_82546_(from));
            // The path overshoots the mark by 3 blocks, capped at 10 total. A mark 5 blocks away
            // gives a reach of 8, and a mark 9 away gives 10.
            double reach = Math.min(10.0, ChampionArts.horizontalDistance(entity.m_20182_(), from) + 3.0);
            Vec3 landing = stage.clamp(from.m_82549_(step.m_82490_(reach)));
            to = new Vec3(landing.f_82479_, from.f_82480_, landing.f_82481_);
            // The curve's control point is the path midpoint pushed 2.6 blocks to a random side,
            // so the wheel swings in from left or right.
            Vec3 side = new Vec3(-step.f_82481_, 0.0, step.f_82479_)
                    .m_82490_(actor.m_217043_().m_188499_() ? 2.6 : -2.6);
            bend = from.m_165921_(to, 0.5).m_82549_(side);
            ChampionManeuvers.face(actor, step);
            ChampionArts.cue(actor, LegionArtPacket.Cue.MOON_WHEEL, 6,
                    0, from, to, List.of(bend), new int[0]);
            DuelReads.line(actor, entity instanceof LivingEntity living ? living : null,
                    from, to, level.m_46467_() + 6L + 8L);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_276532_,
                    SoundSource.HOSTILE, 1.3F, 1.6F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                    SoundSource.HOSTILE, 0.8F, 1.6F);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !stage.valid() || !actor.m_6084_() || from == null) {
                return false;
            }
            contacts.beginTick(actor);
            tick++;
            lock(actor);
            // During windup the actor is only locked in place.
            if (tick < 6) {
                return true;
            }
            int glide = tick - 6;
            if (glide == 0) {
                ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 14),
                        level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12518_,
                        SoundSource.HOSTILE, 0.9F, 1.5F);
            }
            if (glide <= 16) {
                // ChampionArtTimeline.smooth eases the glide fraction. A second sample 0.05 ahead
                // on the curve, capped at 1, gives the heading so the actor faces along the arc.
                double eased = ChampionArtTimeline.smooth(glide / 16.0);
                double[] point = ChampionArtTimeline.bend(from.f_82479_, from.f_82481_, bend.f_82479_, bend.f_82481_,
                        to.f_82479_, to.f_82481_, eased);
                double[] lead = ChampionArtTimeline.bend(from.f_82479_, from.f_82481_, bend.f_82479_, bend.f_82481_,
                        to.f_82479_, to.f_82481_, Math.min(1.0, eased + 0.05));
                actor.f_19794_ = true;
                Vec3 lean = new Vec3(lead[0] - point[0], 0.0, lead[1] - point[1]);
                actor.m_7678_(point[0], from.f_82480_, point[1], ChampionManeuvers.yaw(lean), 0.0F);
                actor.f_19864_ = true;
                Vec3 now = new Vec3(point[0], from.f_82480_, point[1]);
                // Candidates come from 3.2 around the current point, but a hit needs horizontal
                // distance of at most 2.2 and a height gap of at most 2.5.
                for (LivingEntity foe : contacts.candidates(stage::foes, actor, tick, now, 3.2)) {
                    if (!contacts.test(actor, foe, tick,
                            ChampionArts.horizontalDistance(foe.m_20182_(), now) <= 2.2
                                    && Math.abs(foe.m_20186_() - now.f_82480_) <= 2.5)) {
                        continue;
                    }
                    // Outside an arena, the seal is laid on any touched foe before damage. In an
                    // arena it is laid only after damage lands and while the foe passes m_6084_.
                    if (!stage.arena()) {
                        NewKingChampionAbilityRuntime.laySeal(actor, foe, 0.6F);
                    }
                    boolean hit = contacts.damage(foe, tick, () ->
                            stage.strike(actor, foe, stage.scale(WHEEL_PHYSICAL), stage.scale(WHEEL_MAGIC)));
                    // After each strike the cast checks that it is still the actor's active cast
                    // and that the actor passes m_6084_, and stops immediately if not.
                    if (NewKingChampionAbilityRuntime.activeCast(actor) != this || !actor.m_6084_()) {
                        return false;
                    }
                    if (stage.arena() && hit && foe.m_6084_()) {
                        NewKingChampionAbilityRuntime.laySeal(actor, foe, 0.6F);
                    }
                    level.m_5594_(null, foe.m_20183_(), SoundEvents.f_144052_,
                            SoundSource.HOSTILE, 1.0F, 1.5F);
                }
                if (glide % 4 == 0) {
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                            SoundSource.HOSTILE, 0.6F, 1.8F);
                }
                if (glide == 16) {
                    actor.f_19794_ = false;
                    ChampionArts.settle(actor, from);
                    level.m_5594_(null, actor.m_20183_(), SoundEvents.f_144243_,
                            SoundSource.HOSTILE, 1.4F, 1.2F);
                }
            }
            return tick < 30;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            DuelReads.clear(actorId);
            if (actor != null) {
                actor.f_19794_ = false;
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /**
     * Guard selector: it tries a close sweep on f_19797_ values divisible by 5 and a hook on those
     * divisible by 10.
     */
    static boolean tryGuard(NewKingEncounter encounter, OldKingdomLegionEntity actor, long tick) {
        if (!able(encounter, actor) || actor.f_19797_ % 5 != 0) {
            return false;
        }
        ArtStage stage = ArtStage.of(encounter);
        RandomSource random = actor.m_217043_();
        if (ChampionArts.readyAt(actor, NEXT_SWEEP, tick, 100L)) {
            // Foes are counted within 3.5 by m_20270_ from a 3.8 query. Two or more fire the sweep
            // on a 50% roll; exactly one fires it on only 8%.
            long swarm = stage.foes(actor.m_20182_(), 3.8).stream()
                    .filter(foe -> actor.m_20270_(foe) <= 3.5)
                    .count();
            if (swarm >= 2 && random.m_188501_() < 0.5F
                    || swarm == 1 && random.m_188501_() < 0.08F) {
                ChampionArts.arm(actor, NEXT_SWEEP, tick + SWEEP_COOLDOWN);
                NewKingChampionAbilityRuntime.put(new SweepCast(stage, actor));
                return true;
            }
        }
        if (actor.f_19797_ % 10 != 0
                || !ChampionArts.readyAt(actor, NEXT_HOOK, tick, 160L)) {
            return false;
        }
        LivingEntity target = null;
        double score = 0.0;
        // Hook candidates must be 5 to 15 away, not the boss, pass m_142582_ and have a clear
        // block line.
        for (LivingEntity candidate : stage.foes(actor.m_20182_(), 16.0)) {
            double distance = actor.m_20270_(candidate);
            if (distance < 5.0 || distance > 15.0
                    || candidate instanceof NewKingBossEntity
                    || !actor.m_142582_(candidate)
                    || !clearLine(actor, candidate.m_20182_())) {
                continue;
            }
            // By precedence, non-JINJUN champion legions and players score 2.0 and everything else
            // scores 0.6, plus 0.5 if the candidate is the actor's m_5448_. Strictly higher scores
            // replace the best, so the first candidate seen wins ties.
            double value = (candidate instanceof OldKingdomLegionEntity legion
                    && legion.isChampion() && legion.getLegionKind() != OldKingdomLegionKind.JINJUN
                    || candidate instanceof ServerPlayer
                            ? 2.0 : 0.6)
                    + (actor.m_5448_() == candidate ? 0.5 : 0.0);
            if (value > score) {
                score = value;
                target = candidate;
            }
        }
        boolean dash = ChampionArts.restless(encounter, actor, NEXT_HOOK, tick, 200L);
        // A score under 1 needs a restless actor. An untargeted ordinary unit at 0.6 is refused
        // unless restless, while a targeted one at 1.1 passes. The roll is 0.6 when restless and
        // 0.3 otherwise.
        if (target == null || score < 1.0 && !dash || random.m_188501_() >= (dash ? 0.6F : 0.3F)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_HOOK, tick + HOOK_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new HookCast(stage, actor, target));
        return true;
    }

    /**
     * Fox selector, polled on f_19797_ values divisible by 10.
     */
    static boolean tryFox(NewKingEncounter encounter, OldKingdomLegionEntity actor, long tick) {
        if (!able(encounter, actor) || actor.f_19797_ % 10 != 0
                || !ChampionArts.readyAt(actor, NEXT_ZIG, tick, 100L)) {
            return false;
        }
        LivingEntity target = markOf(encounter, actor, 26.0);
        if (target == null) {
            return false;
        }
        double distance = actor.m_20270_(target);
        ArtStage stage = ArtStage.of(encounter);
        boolean disengage = ChampionArts.restless(encounter, actor, NEXT_ZIG, tick, 160L);
        // The zig needs the mark 6 to 24 away, a passing m_142582_ check and no foe within 3 of
        // the fox, so it never starts while engaged up close. The roll is 0.7 when restless and
        // 0.35 otherwise.
        if (distance < 6.0 || distance > 24.0 || !actor.m_142582_(target)
                || !stage.foes(actor.m_20182_(), 3.0).isEmpty()
                || actor.m_217043_().m_188501_() >= (disengage ? 0.7F : 0.35F)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_ZIG, tick + ZIG_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ZigCast(stage, actor, target));
        return true;
    }

    /**
     * Checks the wheel key through ChampionArts.ready, without the extra window argument that the
     * selectors pass to readyAt.
     */
    static boolean wheelReady(LivingEntity actor, long tick) {
        return ChampionArts.ready(actor, NEXT_WHEEL, tick);
    }

    static boolean zigReady(LivingEntity actor, long tick) {
        return ChampionArts.ready(actor, NEXT_ZIG, tick);
    }

    /**
     * Forced wheel: it keeps able(), readiness and a clear block line, but skips the distance,
     * sight and random checks of tryMoon. It still arms the full cooldown.
     */
    static boolean seizeWheel(NewKingEncounter encounter, LivingEntity actor,
            LivingEntity target, long tick) {
        if (!able(encounter, actor) || !wheelReady(actor, tick) || !clearLine(actor, target.m_20182_())) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_WHEEL, tick + WHEEL_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new WheelCast(ArtStage.of(encounter), actor, target));
        return true;
    }

    /**
     * Forced zig: it checks only able() and readiness, with no distance, sight or line test, then
     * arms the cooldown and queues the cast.
     */
    static boolean seizeZig(NewKingEncounter encounter, LivingEntity actor,
            LivingEntity target, long tick) {
        if (!able(encounter, actor) || !zigReady(actor, tick)) {
            return false;
        }
        ChampionArts.arm(actor, NEXT_ZIG, tick + ZIG_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ZigCast(ArtStage.of(encounter), actor, target));
        return true;
    }
}
