/*
 * DRIVES A KING BOSS'S DUEL BEHAVIOUR FOR EACH ENCOUNTER: IT PICKS AND HOLDS A TARGET, MOVES HIM
 * TO A FIGHTING SLOT, SCORES AND BEGINS MOVES, THEN ADVANCES THE ACTIVE MOVE TICK BY TICK UNTIL
 * FINISH OR ABANDON RELEASES IT. ONE STATE PER ENCOUNTER ID LIVES IN THE STATIC STATES MAP, AND IT
 * IS SHARED BY THE LONE-KING PATH (TICK), THE ARMY-PHASE PATH (FIELDSTRIKE AND TICKFIELD) AND THE
 * HOOKS OTHER CODE CALLS (RECORDTHREAT, RECORDHIT, RECORDBLOCK, ANSWER, ACT, VETO, REFRESH,
 * CANCEL). A MOVE RUNS BEGIN, THEN A WINDUP WHILE ELAPSED IS NEGATIVE, THEN A COMMIT ON THE FIRST
 * TICK WITH ELAPSED AT ZERO OR MORE, THEN PER-TICK MOTION AND CONTACTS, THEN FINISH, WHICH SETS
 * RECOVERY AND THE NEXT DECISION TICK. IN THE SANDBOX, RIVAL KINGS READ EACH OTHER'S STATE THROUGH
 * STATES FOR FEINTS, BLADE CLASHES AND TIMED MEETS.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.ParryLedger;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.combat.motion.MoveAttempt;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.combat.motion.MoveTimeline;
import com.example.mymod.combat.motion.RolloutMoves;
import com.example.mymod.combat.motion.WeaponPath;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * ALL MEMBERS ARE STATIC AND NO INSTANCE IS EVER MADE; EVERY PIECE OF PER-FIGHT DATA SITS IN A
 * STATE HELD BY STATES, SO EACH ENCOUNTER ID CARRIES AT MOST ONE KING STATE AT A TIME.
 */
final class LoneKingAbilityDirector
{
    /**
     * KEYED BY ENCOUNTER ID, NOT BY BOSS UUID. LOOKUPS FROM A BOSS GO THROUGH GETENCOUNTERID, AND
     * MOST OF THEM ALSO CHECK STATE.BOSS == BOSS, BECAUSE AN ENTRY MADE FOR ANOTHER BOSS ENTITY
     * CAN STILL SIT UNDER THE SAME ID. ENTRIES ARE REMOVED ONLY BY CANCEL.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * USED AS THE SEARCH RADIUS FOR VALIDTARGETS, AND SQUARED (38416) AS THE LIMIT ON THE CURRENT
     * TARGET'S SQUARED DISTANCE, BEYOND WHICH TICK FORCES A RETARGET.
     */
    private static final double TARGET_RADIUS = 196.0D;
    /**
     * DURING THE ARMY PHASES, USABLE REJECTS EVERY MOVE OUTSIDE THIS SET AND NEXTSTEP WILL NOT
     * PLAN A FOLLOW-UP OUTSIDE IT.
     */
    static final Set<RoyalDuelMove> FIELD_MOVES = EnumSet.of(
            RoyalDuelMove.SWORD, RoyalDuelMove.AXE, RoyalDuelMove.SWORD_LUNGE,
            RoyalDuelMove.SPEAR_DRIVE, RoyalDuelMove.AXE_BREAKER, RoyalDuelMove.BEACON_SLASH);
    /**
     * NEXTSTEP STOPS PLANNING FOLLOW-UPS ONCE THE ATTACK COUNT WOULD REACH 2 IN THE FIELD (3
     * ELSEWHERE). FINISH CHAINS INTO THE FOLLOW-UP ONLY WHILE THE BUDGET HAS FEWER THAN 2 ATTACKS
     * AND THE LAST STRIKE LANDED.
     */
    static final int FIELD_CHAIN = 2;
    /**
     * EXTRA REST ADDED IN THE FIELD WHEN NO CHAIN FOLLOWS: FINISH SETS READYAT TO TICK + RECOVERY
     * + 50.
     */
    static final int FIELD_REST = 50;
    /**
     * SCALES THE PANEL DAMAGE OF FIELD STRIKES AND BEACON CONTACTS; A PANEL OF 10 BECOMES 8.
     */
    static final float FIELD_DAMAGE = 0.80F;
    /**
     * IN THE SANDBOX, COOLDOWN RAISES EVERY MAJOR MOVE'S COOLDOWN TO AT LEAST THIS MANY TICKS,
     * EXCEPT FOR THE THREE MOTION MOVES THAT RETURN THEIR OWN CONSTANTS FIRST.
     */
    static final int ARENA_MAJOR_COOLDOWN = 560;

    private LoneKingAbilityDirector()
    {
    }

    /**
     * PER-TICK ENTRY FOR ONE ENCOUNTER. THE ORDER MATTERS: ARMY PHASES ARE HANDED OFF FIRST; ANY
     * OTHER NON-LONE PHASE OR A BOSS THAT FAILS ITS M_6084_ CHECK DROPS THE STATE; A STALE STATE
     * IS REPLACED; A PINNED BOSS ENDS ITS MOVE; AN ACTIVE MOVE TAKES THE WHOLE TICK. ONLY THEN
     * DOES HE PICK A TARGET AND DECIDE BETWEEN THE OPENING METEOR, RECOVERY REPOSITIONING,
     * RESPECTING A GUARD, KING ARTS AND A SCORED MOVE.
     */
    static void tick(NewKingEncounter encounter)
    {
        // THE FIELD TEST COMES FIRST SO THE ARMY PHASES NEVER REACH THE PHASE CHECK BELOW, WHICH
        // WOULD CANCEL THE FIELD STATE EVERY TICK.
        if (field(encounter))
        {
            tickField(encounter);
            return;
        }
        // LEAVING THE LONE-KING PHASE FOR ANY OTHER NON-FIELD PHASE REMOVES THE STATE, SO A LATER
        // RETURN BUILDS A FRESH ONE.
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING)
        {
            cancel(encounter.id());
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || !boss.m_6084_())
        {
            cancel(encounter.id());
            return;
        }
        // THE TICK IS READ FROM THE LEVEL, AND EVERY TIMESTAMP KEPT IN STATE (READYAT, COOLDOWNS,
        // NEXTDECISION AND SO ON) USES THIS SAME CLOCK.
        long tick = encounter.level().m_46467_();
        State cached = STATES.get(encounter.id());
        // A STATE LEFT FROM THE ARMY PHASES OR FOR ANOTHER BOSS ENTITY IS DISCARDED, SO THE LONE
        // KING STARTS WITH A NEW STATE AND A NEW OPENING METEOR ROLL.
        if (cached != null && (cached.field || cached.boss != boss))
        {
            cancel(encounter.id());
        }
        // COMPUTEIFABSENT BUILDS A STATE ONLY WHEN THE ENTRY IS MISSING, WHICH INCLUDES RIGHT
        // AFTER THE CANCEL ABOVE. STATE STARTS WITH THE OPENING METEOR PENDING, SO OUTSIDE THE
        // SANDBOX AND TRIALS HE ALWAYS OPENS WITH IT; THE SANDBOX REROLLS IT WITH A 0.3 CHANCE.
        State state = STATES.computeIfAbsent(encounter.id(), id -> {
            State created = new State(boss, tick);
            // A SANDBOX KING OPENS WITH THE METEOR ONLY SOMETIMES; A TRIAL KING NEVER DOES.
            if (encounter.isSandbox())
                created.openingMeteorPending = boss.m_217043_().m_188501_() < 0.3F;
            // THIS RUNS AFTER THE SANDBOX ROLL, SO IF AN ENCOUNTER IS BOTH SANDBOX AND TRIAL, THE
            // TRIAL RULE WINS AND THE METEOR IS CLEARED.
            if (encounter.isTrial()) created.openingMeteorPending = false;
            return created;
        });
        // WHILE PINNED, AN INTERNAL MOVE IS FINISHED AS NOT COMPLETED, WHICH MEANS A 20-TICK
        // READYAT, A BUDGET REST AND THE SPACE INTENT. AN EXTERNAL MOVE IS LEFT RUNNING, AND NO
        // NEW DECISION IS MADE THIS TICK.
        if (DuelReads.pinned(boss))
        {
            if (state.move != RoyalDuelMove.NONE && !state.move.external) finish(encounter, state, tick, false);
            FacingFootwork.stop(boss);
            return;
        }
        // AN ACTIVE MOVE OWNS THE TICK. OBSERVE STILL RUNS FIRST SO THE TARGET'S MOVEMENT KEEPS
        // BEING SAMPLED DURING SWINGS.
        if (state.move != RoyalDuelMove.NONE)
        {
            observe(state, tick);
            tickMove(encounter, state, tick);
            return;
        }
        // WITH SUPER ARMOR AND NO MOVE OF HIS OWN, THE WHOLE TICK IS SKIPPED, INCLUDING TARGETING
        // AND REPOSITIONING.
        if (NewKingAbilityRuntime.hasSuperArmor(boss)) return;
        // AFTER THE REFRESH, A CHAIN THAT BEGAN (BEGAN IS NOT THE MIN_VALUE SENTINEL) AND IS NO
        // LONGER ACTIVE STARTS ITS REST, BUT ONLY IF NO REST IS SCHEDULED YET; A RESTUNTIL OF 0
        // MEANS NO REST WAS SET.
        state.budget.refresh(tick);
        if (state.budget.began != Long.MIN_VALUE
                && !state.budget.active(tick)
                && state.budget.restUntil == 0L)
            state.budget.rest(tick);

        // THE CURRENT TARGET IS KEPT UNLESS IT FAILS ITS M_6084_ OR M_213877_ CHECKS, IS IN
        // ANOTHER LEVEL, CAN NO LONGER BE HARMED, IS BEYOND TARGET_RADIUS OR THE RETARGET TIMER IS
        // DUE. THE TIMER FORCES A FRESH SCORING EVERY 20 TICKS EVEN FOR A VALID TARGET.
        LivingEntity target = state.target;
        if (target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != encounter.level()
                || !NewKingCombatRules.canBossHarm(boss, target, encounter.participantIds())
                || boss.m_20280_(target) > TARGET_RADIUS * TARGET_RADIUS || tick >= state.retargetAt)
        {
            target = selectTarget(encounter, state, tick);
            state.retargetAt = tick + 20L;
        }
        if (target == null)
        {
            FacingFootwork.stop(boss);
            return;
        }
        // PREPARED AND FOLLOWUP WERE PICKED AGAINST THE OLD TARGET'S DISTANCE, SO A NEW TARGET
        // DROPS THEM.
        if (target != state.target)
        {
            state.prepared = RoyalDuelMove.NONE;
            state.followup = RoyalDuelMove.NONE;
        }
        boss.m_6710_(target);
        state.target = target;
        observe(state, tick);
        // WHILE FACINGFOOTWORK IS NOT STEERING, HE TURNS TOWARD THE TARGET BY AT MOST 5 DEGREES
        // EACH TICK.
        if (!FacingFootwork.active(boss))
        {
            face(boss, target, 5.0F);
            FacingFootwork.noteTurn(boss);
        }

        // THE OPENING METEOR WAITS UNTIL IT CAN BE CAST; UNTIL THEN HE ONLY REPOSITIONS.
        if (state.openingMeteorPending)
        {
            if (usable(encounter, state, RoyalDuelMove.METEOR, tick)
                    && begin(encounter, state, RoyalDuelMove.METEOR, tick)) return;
            reposition(encounter, state, tick, false);
            return;
        }
        // READYAT HOLDS THE PER-MOVE RECOVERY AND RESTUNTIL HOLDS THE BUDGET REST; EITHER ONE
        // KEEPS HIM FROM STARTING AN ATTACK.
        if (tick < state.readyAt || tick < state.budget.restUntil)
        {
            // WHILE RECOVERING HE PREPARES THE NEXT MOVE FOR THE TICK HE IS READY AGAIN.
            if (tick >= state.budget.restUntil && tick % 5L == 0L)
                state.prepared = choose(encounter, state, state.readyAt, false);
            // DEFENSIVE REPOSITIONING USES THE 0.8 SPEED AND ASKS ROYALNAVIGATION FOR DEFENSIVE
            // SLOTS.
            reposition(encounter, state, tick, true);
            return;
        }

        // NEXTDECISION SPACES DECISIONS 5 TICKS APART AFTER A CHOICE, SO A REFUSED MOVE IS NOT
        // RETRIED EVERY TICK.
        if (tick < state.nextDecision)
        {
            reposition(encounter, state, tick, false);
            return;
        }

        // IN THE SANDBOX, A TRUE RESULT MEANS RESPECTGUARD ALREADY ACTED, EITHER BY BEGINNING AN
        // AXE BREAKER OR BY WAITING OUT THE GUARD.
        if (encounter.isSandbox() && respectGuard(encounter, state, tick)) return;
        // KING ARTS COME BEFORE THE SCORED MOVES. WHEN ONE STARTS, THE PREPARED MOVE IS DROPPED
        // AND THE NEXT DECISION WAITS 5 TICKS.
        if (ChampionArts.tryKingArts(encounter, boss, target, tick))
        {
            state.nextDecision = tick + 5L;
            state.prepared = RoyalDuelMove.NONE;
            return;
        }
        // CHOOSE ALWAYS RUNS AND USES A RANDOM DRAW, EVEN WHEN A PREPARED MOVE THAT IS STILL
        // USABLE THEN REPLACES ITS RESULT.
        RoyalDuelMove move = choose(encounter, state, tick, false);
        if (state.prepared != RoyalDuelMove.NONE && usable(encounter, state, state.prepared, tick))
        {
            move = state.prepared;
        }
        state.prepared = RoyalDuelMove.NONE;
        state.nextDecision = tick + 5L;
        // BEGIN CAN REFUSE, FOR INSTANCE A LEAP WITH NO LANDING OR A MOTION MOVE THAT IS NO LONGER
        // USABLE; HE THEN REPOSITIONS INSTEAD.
        if (move != RoyalDuelMove.NONE && begin(encounter, state, move, tick)) return;
        reposition(encounter, state, tick, false);
    }

    /**
     * THE TWO ARMY PHASES COUNT AS THE FIELD. THERE THE KING ONLY STRIKES WHEN FIELDSTRIKE IS
     * CALLED.
     */
    static boolean field(NewKingEncounter encounter)
    {
        return encounter.phase() == NewKingEncounterPhase.THREE_ARMIES
                || encounter.phase() == NewKingEncounterPhase.THRONE_UNSTEADY;
    }

    // DURING THE ARMY PHASES ONLY MOVES STARTED THROUGH fieldStrike ARE DRIVEN HERE.
    private static void tickField(NewKingEncounter encounter)
    {
        NewKingBossEntity boss = encounter.boss();
        // THE STATE MAY BE ABSENT, BECAUSE ONLY FIELDSTRIKE CREATES ONE IN THESE PHASES; UNTIL THE
        // FIRST STRIKE THIS TICK DOES NOTHING.
        State state = STATES.get(encounter.id());
        if (boss == null || !boss.m_6084_()) { cancel(encounter.id()); return; }
        if (state == null) return;
        // A STATE LEFT OVER FROM THE LONE KING, OR ONE MADE FOR ANOTHER BOSS ENTITY, IS DISCARDED
        // HERE RATHER THAN REUSED.
        if (!state.field || state.boss != boss) { cancel(encounter.id()); return; }
        long tick = encounter.level().m_46467_();
        // A PINNED BOSS FINISHES EVEN AN EXTERNAL FIELD MOVE; ONLY FIELD_MOVES CAN RUN HERE, AND
        // NONE OF THEM ARE EXTERNAL.
        if (DuelReads.pinned(boss))
        {
            if (state.move != RoyalDuelMove.NONE) finish(encounter, state, tick, false);
            return;
        }
        if (state.move != RoyalDuelMove.NONE) { observe(state, tick); tickMove(encounter, state, tick); }
    }

    /**
     * CALLED DURING THE ARMY PHASES TO MAKE THE KING STRIKE A GIVEN TARGET. IT RETURNS TRUE ONLY
     * WHEN A MOVE BEGAN. A NEW FIELD STATE IS MADE WITH THE OPENING METEOR CLEARED. AN EXISTING
     * NON-FIELD STATE OR ONE FOR ANOTHER BOSS MAKES IT RETURN FALSE, AND THE NEXT TICKFIELD
     * REMOVES THAT STATE.
     */
    static boolean fieldStrike(NewKingEncounter encounter, NewKingBossEntity boss,
                               LivingEntity target, long tick)
    {
        if (!field(encounter) || NewKingAbilityRuntime.hasSuperArmor(boss)
                || DuelReads.pinned(boss)) return false;
        State state = STATES.computeIfAbsent(encounter.id(), id -> {
            State created = new State(boss, tick);
            created.field = true;
            created.openingMeteorPending = false;
            return created;
        });
        if (!state.field || state.boss != boss || state.move != RoyalDuelMove.NONE) return false;
        state.budget.refresh(tick);
        // UNLIKE TICK, NOTHING IS DONE WHILE HE RECOVERS OR RESTS; THE CALL JUST REPORTS FALSE.
        if (tick < state.readyAt || tick < state.budget.restUntil) return false;
        if (state.target != target)
        {
            state.prepared = RoyalDuelMove.NONE;
            state.followup = RoyalDuelMove.NONE;
        }
        state.target = target;
        observe(state, tick);
        // THE PREPARED MOVE, USUALLY THE FOLLOW-UP THAT FINISH CHAINED AFTER A LANDED HIT, WINS IF
        // IT IS STILL USABLE; OTHERWISE A FRESH CHOICE IS MADE.
        RoyalDuelMove move = state.prepared != RoyalDuelMove.NONE
                && usable(encounter, state, state.prepared, tick)
                ? state.prepared : choose(encounter, state, tick, false);
        state.prepared = RoyalDuelMove.NONE;
        return move != RoyalDuelMove.NONE && begin(encounter, state, move, tick);
    }

    /**
     * TRUE ONLY WHILE A FIELD MOVE IS ACTIVE FOR THIS EXACT BOSS ENTITY; A LONE-KING MOVE DOES NOT
     * COUNT.
     */
    static boolean fieldBusy(NewKingBossEntity boss)
    {
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.field && state.boss == boss
                && state.move != RoyalDuelMove.NONE;
    }

    /**
     * SCORES EVERY HARMABLE TARGET IN RANGE AND RETURNS THE BEST, BUT KEEPS THE CURRENT TARGET
     * UNLESS ROYALTARGETING.SHOULDSWITCH ACCEPTS THE GAP. THREAT ENTRIES LAST UPDATED MORE THAN
     * 600 TICKS AGO ARE DROPPED. THE REST DECAY BY HALF EVERY 100 TICKS: 20 THREAT RECORDED 100
     * TICKS AGO COUNTS AS 10, AND 200 TICKS AGO AS 5. NULL MEANS NO TARGET IS LEFT.
     */
    private static LivingEntity selectTarget(NewKingEncounter encounter, State state, long tick)
    {
        NewKingBossEntity boss = state.boss;
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double currentScore = Double.NEGATIVE_INFINITY;
        List<LivingEntity> targets = encounter.validTargets(boss.m_20182_(), TARGET_RADIUS).stream()
                .filter(target -> NewKingCombatRules.canBossHarm(boss, target, encounter.participantIds()))
                .toList();
        if (targets.isEmpty()) return null;
        state.threat.entrySet().removeIf(entry -> tick - entry.getValue().tick > 600L);
        // NON-PLAYER TARGETS WITHIN 7 BLOCKS (49 IS 7 SQUARED). SWARMBONUS USES THIS COUNT FOR
        // EVERY CANDIDATE.
        int nearbyMinions = (int) targets.stream()
                .filter(target -> !(target instanceof ServerPlayer) && target.m_20280_(boss) <= 49.0)
                .count();
        for (LivingEntity target : targets)
        {
            Threat threat = state.threat.get(target.m_20148_());
            double damage = threat == null
                    ? 0.0D
                    : threat.value * Math.pow(0.5D, (tick - threat.tick) / 100.0D);
            boolean player = target instanceof ServerPlayer;
            double score = RoyalTargeting.score(
                    player,
                    boss.m_142582_(target),
                    boss.m_20270_(target),
                    damage,
                    target == state.target
            ) + RoyalTargeting.swarmBonus(player, boss.m_20270_(target), nearbyMinions);
            // IN THE SANDBOX A RIVAL KING IS PREFERRED, MORE SO THE MORE AGGRESSIVE HE IS.
            if (encounter.isSandbox() && target instanceof NewKingBossEntity)
                score += 2.0D + 2.5D * DuelReads.temper(boss).aggression();
            // A TARGET THAT DUELREADS REPORTS AS HIS FOCUS GETS A FLAT 8 ON TOP OF EVERY OTHER
            // TERM.
            if (target == DuelReads.focusOf(boss)) score += 8.0D;
            if (target == state.target) currentScore = score;
            if (score > bestScore)
            {
                bestScore = score;
                best = target;
            }
        }
        // WHEN THE CURRENT TARGET WAS NOT AMONG THE CANDIDATES, CURRENTSCORE STAYS AT NEGATIVE
        // INFINITY AND THE BEST CANDIDATE IS RETURNED.
        return state.target != null
                && currentScore > Double.NEGATIVE_INFINITY
                && !RoyalTargeting.shouldSwitch(currentScore, bestScore)
                ? state.target : best;
    }

    /**
     * SPLITS DAMAGE DONE TO THE BOSS INTO THREAT. WITH NO OWNER, OR WHEN THE OWNER IS THE VICTIM
     * ENTITY ITSELF, THE VICTIM ENTITY GETS ALL OF IT; OTHERWISE IT GETS 70% AND THE OWNER 30%. 10
     * DAMAGE WITH ANOTHER OWNER GIVES 7 AND 3. NOTHING IS RECORDED FOR ZERO OR NEGATIVE DAMAGE OR
     * WHEN THE STATE BELONGS TO ANOTHER BOSS.
     */
    static void recordThreat(NewKingBossEntity boss, LivingEntity victim, float damage, UUID owner)
    {
        State state = STATES.get(boss.getEncounterId());
        if (state == null || state.boss != boss || damage <= 0.0F) return;
        long tick = boss.m_9236_().m_46467_();
        addThreat(state, victim.m_20148_(), damage * (owner == null || owner.equals(victim.m_20148_()) ? 1.0D : 0.70D), tick);
        if (owner != null && !owner.equals(victim.m_20148_()))
            addThreat(state, owner, damage * 0.30D, tick);
    }

    /**
     * DECAYS THE STORED VALUE BY HALF PER 100 TICKS, ADDS THE NEW AMOUNT AND CAPS THE SUM AT 80.
     * FOR EXAMPLE, 40 STORED 200 TICKS AGO DECAYS TO 10, AND ADDING 15 GIVES 25. THE MAX WITH 0
     * KEEPS A TIMESTAMP NEWER THAN THE CURRENT TICK FROM GROWING THE VALUE.
     */
    private static void addThreat(State state, UUID id, double amount, long tick)
    {
        Threat prior = state.threat.get(id);
        double carried = prior == null
                ? 0.0D
                : prior.value * Math.pow(0.5D, Math.max(0L, tick - prior.tick) / 100.0D);
        state.threat.put(id, new Threat(Math.min(80.0D, carried + amount), tick));
    }

    /**
     * MOVES THE BOSS TOWARD A FIGHTING SLOT AROUND STATE.TARGET, WHICH MUST NOT BE NULL. IT RUNS
     * AT MOST ONCE PER 10 TICKS UNLESS NEXTPATH IS RESET TO 0. THE PRIORITIES ARE STALL DETECTION,
     * THEN A REFUGE DOOR FROM TEAMTACTICS, THEN KEEPING A RECENT SLOT, THEN A FRESH SEARCH OF
     * CANDIDATE SLOTS.
     */
    private static void reposition(NewKingEncounter encounter, State state, long tick, boolean defensive)
    {
        if (tick < state.nextPath) return;
        state.nextPath = tick + 10L;
        NewKingBossEntity boss = state.boss;
        LivingEntity target = state.target;
        double range = RoyalTactics.range(state.intent);
        // TWO SAMPLES IN A ROW WITHOUT HORIZONTAL PROGRESS COUNT AS STUCK: DROP THE SLOT AND ORBIT THE OTHER WAY.
        if (state.pathSample != null
                && state.pathDestination != null
                && boss.m_20182_().m_82557_(state.pathDestination) > 4.0D
                && (!boss.m_21573_().m_26571_() || FacingFootwork.active(boss))
                && boss.m_20182_().m_82546_(state.pathSample)
                .m_82542_(1.0D, 0.0D, 1.0D).m_82556_() < 0.04D)
            ++state.stalledSamples;
        else state.stalledSamples = 0;
        // THE SAMPLE IS STORED AFTER THE STALL TEST, SO THE NEXT CALL MEASURES THE PROGRESS MADE
        // SINCE THIS CALL. THE TEST COUNTS A STALL WHEN THE DESTINATION IS MORE THAN 2 BLOCKS AWAY
        // AND HE MOVED LESS THAN 0.2 BLOCKS HORIZONTALLY.
        state.pathSample = boss.m_20182_();
        // ON TWO STALLED SAMPLES, THE SLOT IS DROPPED AND ORBITSIDE IS FLIPPED, SO THE SEARCH
        // BELOW LOOKS ON THE OTHER SIDE OF THE TARGET.
        if (state.stalledSamples >= 2)
        {
            FacingFootwork.stop(boss);
            state.pathDestination = null;
            state.orbitSide = -state.orbitSide;
            state.stalledSamples = 0;
        }
        // A REFUGE DOOR MORE THAN 2 BLOCKS AWAY BEATS EVERY SLOT, BUT ONLY WHEN THE NAVIGATOR CALL
        // AT SPEED 1.15 RETURNS TRUE; DEFENSIVE MODE DOES NOT SLOW THIS RUN.
        Vec3 door = TeamTactics.refuge(boss);
        if (door != null && boss.m_20238_(door) > 4.0D
                && boss.m_21573_().m_26519_(door.f_82479_, door.f_82480_, door.f_82481_, 1.15D))
        {
            FacingFootwork.move(boss, target, door, 1.15D, 0.0D);
            state.pathDestination = door;
            state.pathFocus = target.m_20182_();
            state.pathIssued = tick;
            return;
        }
        // KEEP THE CURRENT SLOT WHILE IT IS FRESH AND THE TARGET HAS NOT MOVED FAR FROM WHERE IT WAS CHOSEN.
        if (state.pathDestination != null
                && (!boss.m_21573_().m_26571_() || FacingFootwork.active(boss))
                && tick - state.pathIssued < 30L
                && state.pathFocus != null
                && target.m_20182_().m_82557_(state.pathFocus) < 9.0D)
        {
            // IF FACINGFOOTWORK DECLINES THE SLOT AND THE NAVIGATOR CHECK PASSES, THE SAME
            // DESTINATION IS HANDED STRAIGHT TO THE NAVIGATOR, WITH THE SAME SPEED RULE.
            if (!FacingFootwork.move(boss, target, state.pathDestination,
                    defensive ? 0.8D : 1.15D, 0.0D)
                    && boss.m_21573_().m_26571_())
                boss.m_21573_().m_26519_(state.pathDestination.f_82479_, state.pathDestination.f_82480_,
                        state.pathDestination.f_82481_, defensive ? 0.8D : 1.15D);
            return;
        }

        // FRESH SEARCH: EACH CANDIDATE IS DROPPED ONTO THE FLOOR WITH A RAY FROM 4 ABOVE TO 7
        // BELOW. IT IS SKIPPED WITHOUT A BLOCK HIT, WITH A HEIGHT CHANGE OVER 3.5, IF HIS BOX
        // COLLIDES THERE, OR WITHOUT A REACHING PATH. THE LOWEST COST WINS.
        Path bestPath = null;
        Vec3 bestSlot = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (Vec3 slot : RoyalNavigation.candidates(boss.m_20182_(), target.m_20182_(),
                Vec3.m_82539_(encounter.center()), range, state.orbitSide, defensive,
                encounter.fieldRadius()))
        {
            HitResult hit = encounter.level().m_45547_(new ClipContext(
                    slot.m_82520_(0.0D, 4.0D, 0.0D), slot.m_82520_(0.0D, -7.0D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
            if (hit.m_6662_() != HitResult.Type.BLOCK) continue;
            // THE STANDING POINT IS RAISED 0.02 ABOVE THE HIT SO THE SHIFTED BOX IS NOT TESTED
            // INSIDE THE FLOOR BLOCK ITSELF.
            Vec3 standing = hit.m_82450_().m_82520_(0.0D, 0.02D, 0.0D);
            if (Math.abs(standing.f_82480_ - boss.m_20186_()) > 3.5D) continue;
            // THE BOSS'S BOX MOVED ONTO THE SLOT MUST BE FREE OF COLLISIONS.
            if (!encounter.level().m_186434_(boss, boss.m_20191_()
                    .m_82383_(standing.m_82546_(boss.m_20182_()))).iterator().hasNext())
            {
                Path path = boss.m_21573_().m_7864_(BlockPos.m_274446_(standing), 0);
                if (path == null || !path.m_77403_()) continue;
                // THE COST IS THE PATH TERM, PLUS 4 FOR EACH TARGET WITHIN 2.5 OF THE SLOT, PLUS 2
                // PER BLOCK OF ERROR FROM THE WANTED RANGE. WITH RANGE 4, A SLOT 6 FROM THE TARGET
                // WITH ONE BODY NEARBY ADDS 4 + 4 TO THE PATH TERM.
                double cost = path.m_77398_() + encounter.validTargets(standing, 2.5D).size() * 4
                        + Math.abs(standing.m_82554_(target.m_20182_()) - range) * 2.0D;
                if (cost < bestCost)
                {
                    bestCost = cost;
                    bestPath = path;
                    bestSlot = standing;
                }
            }
        }
        // A SUCCESSFUL PATH STORES THE SLOT, THE TARGET'S POSITION AND THE TICK, WHICH IS WHAT THE
        // KEEP-SLOT TEST ABOVE COMPARES AGAINST.
        if (bestPath != null && boss.m_21573_().m_26536_(bestPath, defensive ? 0.8D : 1.15D))
        {
            FacingFootwork.move(boss, target, bestSlot, defensive ? 0.8D : 1.15D, 0.0D);
            state.pathDestination = bestSlot;
            state.pathFocus = target.m_20182_();
            state.pathIssued = tick;
            return;
        }
        // IF NO SLOT WORKED, THE DESTINATION IS CLEARED AND THE ORBIT SIDE IS FLIPPED SO THE NEXT
        // SEARCH TRIES THE MIRRORED CANDIDATES.
        state.pathDestination = null;
        state.orbitSide = -state.orbitSide;
    }

    /**
     * TRUE ONLY AFTER AN INTERNAL MOVE HAS COMMITTED (STARTED AND OWNSMOTION), SO NOT DURING THE
     * WINDUP OR DURING EXTERNAL MOVES. IT DOES NOT CHECK WHICH BOSS OWNS THE STATE.
     */
    static boolean hasPoise(NewKingBossEntity boss)
    {
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.started && state.ownsMotion && state.move != RoyalDuelMove.NONE;
    }

    /**
     * TRUE WHILE VICTORY IS THE MOVE AND AT MOST 72 TICKS HAVE PASSED SINCE THE WINDUP ENDED: WITH
     * START 100, IT HOLDS THROUGH TICK 178.
     */
    static boolean isVictoryActive(NewKingBossEntity boss)
    {
        State state = STATES.get(boss.getEncounterId());
        return state != null
                && state.boss == boss
                && state.move == RoyalDuelMove.VICTORY
                && boss.m_9236_().m_46467_() - state.start - 6L <= 72L;
    }

    /**
     * ONLY FOR MOVES WITHOUT A TIMELINE. A HIT ON THE CURRENT TARGET DURING A STARTED MOVE SETS
     * HIT AND, FOR 15 TICKS, STOPS OBSERVE FROM COUNTING THE TARGET'S MOVEMENT AWAY AS RETREAT.
     */
    static void recordHit(NewKingBossEntity boss, LivingEntity victim)
    {
        State state = STATES.get(boss.getEncounterId());
        // TIMELINE MOVES RECORD THEIR OWN CONTACTS.
        if (state != null && state.move.timeline != null) return;
        if (state != null && state.started && state.move != RoyalDuelMove.NONE && state.target == victim)
        {
            state.hit = true;
            state.ignoreRetreatUntil = boss.m_9236_().m_46467_() + 15L;
        }
    }

    /**
     * WHILE A TIMELINE STRIKE IS BEING RESOLVED (RESOLVINGSTRIKE IS 0 OR MORE ONLY INSIDE THE
     * DAMAGE CALLS), THE BLOCK IS RECORDED AGAINST THAT STRIKE INDEX IN THE ATTEMPT. SEPARATELY, A
     * BLOCK BY THE TARGET AFTER COMMIT SETS BLOCKED.
     */
    static void recordBlock(NewKingBossEntity boss, LivingEntity victim)
    {
        State state = STATES.get(boss.getEncounterId());
        if (state != null && state.motionAttempt != null && state.resolvingStrike >= 0)
            state.motionAttempt.record(state.resolvingStrike, victim.m_20148_(), false, true);
        if (state != null && state.started && state.target == victim) state.blocked = true;
    }

    /**
     * SAMPLES THE TARGET EVERY 5 TICKS INTO ROYALCOMBATMEMORY. THE MEMORY RESETS WHEN THE TARGET
     * CHANGES OR MORE THAN 10 TICKS HAVE PASSED SINCE THE LAST SAMPLE, SO A GAP NEVER READS AS ONE
     * LONG MOVE.
     */
    private static void observe(State state, long tick)
    {
        LivingEntity target = state.target;
        if (tick % 5L != 0L || target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != state.boss.m_9236_()) return;
        if (!target.m_20148_().equals(state.observedTarget) || tick - state.lastSample > 10L)
        {
            state.memory = new RoyalCombatMemory();
            state.observedTarget = target.m_20148_();
            state.observed = target.m_20182_();
        }
        Vec3 displacement = target.m_20182_().m_82546_(state.observed);
        Vec3 away = target.m_20182_().m_82546_(state.boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // A JUMP OF MORE THAN 5 BLOCKS BETWEEN SAMPLES (25 SQUARED) IS TREATED AS NO MOVEMENT AT
        // ALL.
        if (displacement.m_82556_() > 25.0D) displacement = Vec3.f_82478_;
        // RETREAT IS THE PART OF THE DISPLACEMENT ALONG THE FLAT DIRECTION AWAY FROM THE BOSS. IT
        // IS 0 DURING THE POST-HIT WINDOW OR WHEN THE TARGET'S F_20916_ IS ABOVE 0.
        double retreat = tick >= state.ignoreRetreatUntil && target.f_20916_ <= 0
                ? displacement.m_82526_(away) : 0.0D;
        // TANGENT IS THE SIDEWAYS PART: WITH AWAY ALONG +X (1, 0, 0), IT REDUCES TO THE Z
        // DISPLACEMENT, SO A TARGET STEPPING 1 ALONG +Z GIVES 1.
        double tangent = displacement.f_82479_ * -away.f_82481_
                + displacement.f_82481_ * away.f_82479_;
        state.memory.observe(state.boss.m_20270_(target), tangent, retreat);
        state.observed = target.m_20182_();
        state.lastSample = tick;
    }

    static RoyalDuelMove currentMove(NewKingBossEntity boss)
    {
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.boss == boss ? state.move : RoyalDuelMove.NONE;
    }

    static boolean moving(NewKingBossEntity boss)
    {
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.boss == boss && state.move != RoyalDuelMove.NONE;
    }

    /**
     * FORCES AN IMMEDIATE ENGAGEMENT OF THE GIVEN TARGET WHILE HE IS IDLE. BEYOND 8 BLOCKS HE
     * TRIES A LEAP; OTHERWISE HE PREPARES A LUNGE IF WITHIN 7.2 AND CLEARS HIS RECOVERY SO THE
     * NEXT TICK DECIDES. BETWEEN 7.2 AND 8 NOTHING IS PREPARED, YET IT STILL RETURNS TRUE.
     * RETARGETING IS HELD OFF FOR 40 TICKS.
     */
    static boolean seize(NewKingEncounter encounter, NewKingBossEntity boss,
                         LivingEntity target, long tick)
    {
        State state = STATES.get(encounter.id());
        if (state == null || state.boss != boss || state.move != RoyalDuelMove.NONE
                || NewKingAbilityRuntime.hasSuperArmor(boss) || DuelReads.pinned(boss)
                || !target.m_6084_()) return false;
        state.target = target;
        boss.m_6710_(target);
        state.retargetAt = tick + 40L;
        state.intent = RoyalTactics.Intent.PRESS;
        double distance = boss.m_20270_(target);
        // FROM AFAR HE LEAPS IN; OTHERWISE HE OPENS WITH A LUNGE IF IN REACH.
        if (distance > 8.0D && usable(encounter, state, RoyalDuelMove.LEAP, tick)
                && begin(encounter, state, RoyalDuelMove.LEAP, tick)) return true;
        state.prepared = distance <= 7.2D ? RoyalDuelMove.SWORD_LUNGE : RoyalDuelMove.NONE;
        state.readyAt = Math.min(state.readyAt, tick);
        state.nextDecision = tick;
        state.nextPath = 0L;
        return true;
    }

    /**
     * TRUE UNTIL EVADEUNTIL, WHICH FEINT SETS WHEN COUNTERING A RIVAL KING'S CUT. WHILE IT HOLDS,
     * STRIKES, BEACON CONTACTS AND SKYFALL AREAS FROM A RIVAL KING SKIP THIS BOSS.
     */
    private static boolean evading(NewKingBossEntity boss)
    {
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.boss == boss && boss.m_9236_().m_46467_() <= state.evadeUntil;
    }

    private static boolean canGuard(NewKingEncounter encounter, LivingEntity target)
    {
        // ONLY HARDCORE SANDBOX RIVALS THAT CAN GUARD ARE WORTH A FEINT.
        if (!encounter.isSandbox() || !ChampionArts.hardcore(encounter)
                || !DuelReads.rivals(encounter.boss(), target)) return false;
        if (target instanceof NewKingBossEntity) return true;
        return target instanceof OldKingdomLegionEntity champion && champion.isChampion();
    }

    // ANNOUNCES THE GIVEN STRIKE OF THE CURRENT MOVE TO THE SANDBOX READS.
    private static void showStrike(NewKingEncounter encounter, State state, int hitIndex)
    {
        // AN INDEX PAST THE LAST HIT IS IGNORED, WHICH LETS CALLERS PASS INDEX + 1 AFTER THE FINAL
        // STRIKE. HITTICK IS ABSOLUTE: START + 6 + THE HIT'S OFFSET.
        if (!encounter.isSandbox() || hitIndex >= state.move.hitCount()) return;
        RoyalDuelMove move = state.move;
        boolean great = move == RoyalDuelMove.VICTORY && hitIndex == 1
                || move == RoyalDuelMove.BEACON_SLASH && hitIndex == 4;
        // REACH FOR THE READ: A BEACON DASH USES 3.2 PLUS THAT DASH'S LENGTH, VICTORY'S GREAT
        // STRIKE 33, OTHER VICTORY STRIKES 14.2, AND EVERYTHING ELSE THE MELEE PROFILE.
        double reach = move == RoyalDuelMove.BEACON_SLASH ? 3.2D + BeaconSlashMotion.dashLength(hitIndex)
                : great ? 33.0D : move == RoyalDuelMove.VICTORY ? 14.2D
                : RoyalMeleeProfile.reach(move, hitIndex);
        long hitTick = state.start + 6L + move.hitTick(hitIndex);
        if (move == RoyalDuelMove.THRONE_SHADOW && hitIndex == 1)
        {
            double scale = ThroneShadowMotion.scale(
                    state.boss.getEncounterPhase().protectsCombatants());
            DuelReads.line(state.boss, state.target,
                    ThroneShadowMotion.alongCleave(state.boss.m_20182_(), state.lockedYaw, scale, 0.0D),
                    ThroneShadowMotion.alongCleave(state.boss.m_20182_(), state.lockedYaw, scale, 18.0D),
                    hitTick);
        }
        else DuelReads.strike(state.boss, state.target, hitTick, reach, great);
    }

    /**
     * REACTS ONCE PER GUARD TELL FROM A TARGET WITHIN 9 BLOCKS; WAITEDGUARD STORES THE TELL'S
     * HITAT SO THE SAME GUARD IS NOT ANSWERED TWICE.
     */
    private static boolean respectGuard(NewKingEncounter encounter, State state, long tick)
    {
        DuelReads.Tell tell = DuelReads.guardOf(state.target, tick);
        if (tell == null || state.boss.m_20270_(state.target) > 9.0F
                || tell.hitAt <= state.waitedGuard) return false;
        state.waitedGuard = tell.hitAt;
        DuelReads.Temper temper = DuelReads.temper(state.boss);
        // AGAINST A LONG GUARD HE MAY BREAK IT WITH THE AXE; OTHERWISE HE WAITS IT OUT.
        if (usable(encounter, state, RoyalDuelMove.AXE_BREAKER, tick)
                && tell.hitAt - tick > 12L
                && state.boss.m_217043_().m_188501_()
                < 0.45F + 0.35F * temper.aggression())
        {
            DuelReads.log("KING axe for {}'s guard", DuelReads.name(state.target));
            state.nextDecision = tick + 5L;
            state.prepared = RoyalDuelMove.NONE;
            if (begin(encounter, state, RoyalDuelMove.AXE_BREAKER, tick))
            {
                state.feint = false;
                return true;
            }
            return false;
        }
        DuelReads.log("KING waits out {}'s guard", DuelReads.name(state.target));
        // WAITING PUSHES READYAT TO ONE TICK AFTER THE GUARD'S HITAT, AND ZEROING NEXTPATH LETS
        // THE REPOSITION CIRCLE THE OTHER WAY AT ONCE.
        state.readyAt = Math.max(state.readyAt, tell.hitAt + 1L);
        state.nextDecision = state.readyAt;
        state.orbitSide = -state.orbitSide;
        state.nextPath = 0L;
        reposition(encounter, state, tick, false);
        return true;
    }

    // DROPS THE CURRENT MOVE WITHOUT COMPLETING IT AND RELEASES WHAT IT HELD.
    private static void abandon(NewKingEncounter encounter, State state)
    {
        RoyalDuelMove move = state.move;
        state.motionAttempt = null;
        restore(state);
        state.boss.endDuelPresentation();
        DuelReads.clear(state.boss.m_20148_());
        // THE MAJOR SLOT IS RELEASED ONLY WHEN THE MOVE HAD STARTED, BECAUSE THE SLOT IS RESERVED
        // AT COMMIT. ABANDON SETS NO RECOVERY, COOLDOWN OR BUDGET REST; CALLERS SET THEIR OWN
        // TIMING AFTERWARDS.
        if (move.major() && state.started) encounter.releaseMajor(state.boss);
        state.move = RoyalDuelMove.NONE;
        state.feint = false;
        state.meetFrom = null;
        state.nextPath = 0L;
        state.pathDestination = null;
    }

    // BREAKS OFF THE CURRENT MOVE, HOPS BACK AND PREPARES A COUNTER TIMED AROUND THE OPPONENT'S HIT.
    private static void feint(NewKingEncounter encounter, State state, long tick,
                              long waitedTick, boolean guarded)
    {
        NewKingBossEntity boss = state.boss;
        RoyalDuelMove move = state.move;
        abandon(encounter, state);
        // THE HOP GOES OPPOSITE TO THE MOVE'S DIRECTION, WITH HORIZONTAL SPEED 0.6 AND A LIFT OF
        // 0.1.
        Vec3 retreat = state.direction.m_82490_(-1.0D);
        boss.m_20334_(retreat.f_82479_ * 0.6D, 0.10D, retreat.f_82481_ * 0.6D);
        boss.f_19812_ = true;
        boss.f_19864_ = true;
        ModMessages.sendToAllAround(
                new TriggerAfterimageEffectPacket(boss.m_19879_(), 10),
                boss.m_9236_().m_46472_(), boss.m_20185_(), boss.m_20186_(), boss.m_20189_(),
                96.0D);
        boss.m_5496_(SoundEvents.f_12315_, 1.1F, 0.7F);
        boss.m_5496_(SoundEvents.f_11677_, 0.9F, 1.3F);
        RoyalDuelMove counter;
        // AGAINST A GUARD WITH MORE THAN 22 TICKS LEFT, AN AXE BREAKER OFF COOLDOWN WITHIN 5.5
        // BLOCKS IS READIED 3 TICKS LATER. OTHERWISE HE USES A LUNGE IF IT IS OFF COOLDOWN, OR A
        // SWORD.
        if (guarded && waitedTick - tick > 22L
                && state.cooldowns.getOrDefault(RoyalDuelMove.AXE_BREAKER, 0L) <= tick
                && boss.m_20270_(state.target) <= 5.5D)
        {
            counter = RoyalDuelMove.AXE_BREAKER;
            state.readyAt = tick + 3L;
        }
        else
        {
            counter = state.cooldowns.getOrDefault(RoyalDuelMove.SWORD_LUNGE, 0L) <= tick
                    ? RoyalDuelMove.SWORD_LUNGE : RoyalDuelMove.SWORD;
            // READYAT = WAITEDTICK + 2 − 6 − THE COUNTER'S FIRST HIT OFFSET, BUT NEVER EARLIER
            // THAN TICK + 3; WAITEDTICK 200 WITH AN OFFSET OF 10 GIVES 186.
            state.readyAt = Math.max(tick + 3L, waitedTick + 2L - 6L - counter.hitTick(0));
        }
        // ONLY A COUNTER TO A RIVAL'S CUT GRANTS EVASION, LASTING UNTIL 2 TICKS AFTER THAT CUT'S
        // EXPECTED HIT.
        if (!guarded) state.evadeUntil = waitedTick + 2L;
        state.prepared = counter;
        state.nextDecision = state.readyAt;
        // FEINTED BLOCKS THE FEINT ROLL IN THE NEXT BEGIN, AND BEGIN CLEARS IT AGAIN, SO FEINTS
        // NEVER COME TWICE IN A ROW.
        state.feinted = true;
        if (guarded) state.waitedGuard = waitedTick;
        DuelReads.log("feint KING {} on {} ({}) -> {}", move,
                DuelReads.name(state.target), guarded ? "guard" : "counter-cut", counter);
    }

    // TWO RIVAL KINGS WHOSE MELEE STRIKES LAND WITHIN A FEW TICKS OF EACH OTHER CLASH INSTEAD OF HITTING.
    private static boolean meetBlades(NewKingEncounter encounter, State state, int hitIndex,
                                      long tick)
    {
        // EXCLUDES THE THREE MOTION MOVES, NON-SANDBOX FIGHTS AND NON-MELEE MOVES. THE TARGET MUST
        // BE A LIVE RIVAL KING WHOSE OWN STATE HAS STARTED A MELEE MOVE AIMED BACK AT THIS BOSS.
        if (state.move == RoyalDuelMove.THRONE_SHADOW
                || state.move == RoyalDuelMove.SKYFALL
                || state.move == RoyalDuelMove.BEACON_SLASH
                || !encounter.isSandbox()
                || !RoyalMeleeProfile.melee(state.move)
                || !(state.target instanceof NewKingBossEntity other)
                || !other.m_6084_()
                || !DuelReads.rivals(state.boss, other)) return false;
        State vs = STATES.get(other.getEncounterId());
        if (vs == null || vs.boss != other || !vs.started
                || vs.target != state.boss
                || vs.move == RoyalDuelMove.THRONE_SHADOW
                || vs.move == RoyalDuelMove.SKYFALL
                || vs.move == RoyalDuelMove.BEACON_SLASH
                || !RoyalMeleeProfile.melee(vs.move)) return false;
        // THE RIVAL'S NEXT HIT MUST FALL WITHIN 4 TICKS OF ITS CURRENT ELAPSED, AND THE KINGS MUST
        // BE WITHIN THE LONGER OF THE TWO REACHES PLUS 0.5.
        int theirElapsed = (int) (tick - vs.start) - 6;
        int theirStrike = vs.move.nextHit(theirElapsed);
        if (theirStrike < 0 || theirStrike - theirElapsed > 4) return false;
        double reach = Math.max(RoyalMeleeProfile.reach(state.move, hitIndex),
                RoyalMeleeProfile.reach(vs.move, vs.move.hitIndex(theirStrike)));
        if (state.boss.m_20270_(other) > reach + 0.5D) return false;
        NewKingEncounter vsEncounter = NewKingEncounterManager.encounter(other.getEncounterId()).orElse(null);
        if (vsEncounter == null) return false;
        Vec3 midpoint = state.boss.m_146892_().m_82549_(other.m_146892_()).m_82490_(0.5D)
                .m_82520_(0.0D, -0.3D, 0.0D);
        // BOTH MOVES ARE ABANDONED BEFORE ANY DAMAGE, SO NEITHER STRIKE LANDS. THE CLASH IS SHOWN
        // AT THE MIDPOINT OF THE TWO EYE POSITIONS, LOWERED BY 0.3.
        abandon(encounter, state);
        abandon(vsEncounter, vs);
        DuelReads.clash(state.boss, other, midpoint);
        float temper = (DuelReads.temper(state.boss).aggression()
                + DuelReads.temper(other).aggression()) * 0.5F;
        // AFTER A CLASH THEY EITHER GO AGAIN QUICKLY OR SEPARATE; AFTER TWO CLASHES THEY ALWAYS SEPARATE.
        boolean deal = Math.max(state.clashes, vs.clashes) < 2
                && state.boss.m_217043_().m_188501_() < 0.35F + 0.35F * temper;
        RoyalDuelMove[] comeBacks = {RoyalDuelMove.SWORD, RoyalDuelMove.AXE, RoyalDuelMove.SWORD_LUNGE};
        for (State side : new State[]{state, vs})
        {
            side.clashes++;
            side.target = side == state ? other : state.boss;
            // GOING AGAIN GIVES EACH SIDE A RANDOM COMEBACK MOVE READY 5 TICKS PLUS A SMALL ROLL
            // LATER. SEPARATING GIVES THE SPACE INTENT, A RESET CLASH COUNT, 22 TICKS PLUS A ROLL
            // OF RECOVERY AND OPPOSITE ORBIT SIDES.
            if (deal)
            {
                side.prepared = comeBacks[side.boss.m_217043_().m_188503_(comeBacks.length)];
                side.readyAt = tick + 5L + side.boss.m_217043_().m_188503_(3);
            }
            else
            {
                side.prepared = RoyalDuelMove.NONE;
                side.intent = RoyalTactics.Intent.SPACE;
                side.clashes = 0;
                side.readyAt = tick + 22L + side.boss.m_217043_().m_188503_(22);
                side.orbitSide = side == state ? 1 : -1;
            }
            side.nextDecision = side.readyAt;
        }
        DuelReads.log("blades met, {}", deal ? "again" : "apart");
        return true;
    }

    /**
     * DECIDES HOW TO ANSWER A TELL FROM AN ATTACKER AND RETURNS A PLAN THAT ACT LATER CARRIES OUT;
     * CHANNEL TELLS ARE NEVER ANSWERED. MID-MOVE, THE ONLY ANSWER IS TO SHIFT HIS OWN START SO HIS
     * NEXT CUT LANDS ON THE RIVAL KING'S STRIKE.
     */
    static DuelReads.Plan answer(NewKingEncounter encounter, NewKingBossEntity boss,
                                 DuelReads.Tell tell, LivingEntity attacker, long tick)
    {
        State state = STATES.get(encounter.id());
        if (state == null || state.boss != boss || tell.kind == DuelReads.Kind.CHANNEL)
            return DuelReads.Plan.none();
        DuelReads.Temper temper = DuelReads.temper(boss);
        RandomSource random = boss.m_217043_();
        // WHILE ALREADY SWINGING HE CAN ONLY SHIFT HIS NEXT CUT ONTO THE RIVAL KING'S STRIKE.
        if (state.move != RoyalDuelMove.NONE)
        {
            if (state.move == RoyalDuelMove.THRONE_SHADOW
                    || state.move == RoyalDuelMove.SKYFALL
                    || state.move == RoyalDuelMove.BEACON_SLASH) return DuelReads.Plan.none();
            // SHIFTING NEEDS A PLAIN STRIKE FROM THE RIVAL KING HE IS TARGETING, A MELEE MOVE OF
            // HIS OWN, AND A ROLL BELOW 0.45 + 0.40 × AGGRESSION.
            if (tell.kind != DuelReads.Kind.STRIKE || tell.great
                    || !(attacker instanceof NewKingBossEntity)
                    || state.target != attacker
                    || !RoyalMeleeProfile.melee(state.move)
                    || random.m_188501_() >= 0.45F + 0.40F * temper.aggression())
                return DuelReads.Plan.none();
            int elapsed = (int) (tick - state.start) - 6;
            int mine = state.move.nextHit(Math.max(0, elapsed));
            if (mine < 0) return DuelReads.Plan.none();
            long strikeAt = state.start + 6L + mine;
            long into = tell.hitAt - strikeAt;
            // THE SHIFT IS THE GAP BETWEEN THEIR HIT AND HIS; IT MUST BE AT MOST 6 TICKS, AND BOTH
            // HITS MUST BE AT LEAST 3 TICKS AWAY. HIS STRIKE AT 150 AND THEIRS AT 153 MOVE START
            // BY +3.
            if (Math.abs(into) > 6L || strikeAt - tick < 3L || tell.hitAt - tick < 3L)
                return DuelReads.Plan.none();
            state.start += into;
            state.boss.beginDuelPresentation(state.move, state.start,
                    state.target.m_19879_());
            state.feint = false;
            // MEETFROM MARKS WHOSE STRIKE HE IS MEETING; A FEINTING RIVAL CHECKS IT IN TICKMOVE TO
            // BREAK OFF.
            state.meetFrom = attacker.m_20148_();
            DuelReads.log("KING times his cut onto the other's ({} ticks)", into);
            DuelReads.Plan plan = new DuelReads.Plan(DuelReads.Answer.MEET, tick);
            // THE PLAN IS RETURNED ALREADY DONE, SINCE THE SHIFT ABOVE WAS THE WHOLE ACTION.
            plan.done = true;
            return plan;
        }
        if (NewKingAbilityRuntime.hasSuperArmor(boss)) return DuelReads.Plan.none();
        // WHEN IDLE HE ANSWERS AT ALL ONLY ON A ROLL BELOW 0.75 + (CAUTION − 0.5) × 0.2, SO
        // CAUTION 1 GIVES 0.85.
        if (random.m_188501_() >= 0.75F + (temper.caution() - 0.50F) * 0.2F)
            return DuelReads.Plan.none();

        EnumMap<DuelReads.Answer, Float> plans = new EnumMap<>(DuelReads.Answer.class);
        state.meet = RoyalDuelMove.NONE;
        long meetAt = tick;
        if (tell.kind == DuelReads.Kind.STRIKE && !tell.great
                && attacker instanceof NewKingBossEntity
                && boss.m_20270_(attacker) <= 7.0F)
        {
            // THE FIRST MELEE MOVE WHOSE FIRST HIT CAN BE TIMED ONTO THE INCOMING STRIKE.
            for (RoyalDuelMove candidate : new RoyalDuelMove[]{RoyalDuelMove.SWORD,
                    RoyalDuelMove.SWORD_LUNGE, RoyalDuelMove.AXE, RoyalDuelMove.AXE_PURSUIT,
                    RoyalDuelMove.SPEAR_DRIVE, RoyalDuelMove.AXE_BREAKER})
            {
                // EACH CANDIDATE'S START IS HITAT − 6 − ITS FIRST HIT OFFSET. IT MUST FALL WITHIN
                // THE NEXT 8 TICKS, AND THE MOVE MUST BE OFF COOLDOWN BY THEN. HITAT 120 AT TICK
                // 100 WITH AN OFFSET OF 14 GIVES A START OF 100. RANGE IS NOT RE-CHECKED HERE
                // BEYOND THE 7-BLOCK LIMIT.
                long start = tell.hitAt - 6L - candidate.hitTick(0);
                if (start < tick || start > tick + 8L
                        || state.cooldowns.getOrDefault(candidate, 0L) > start) continue;
                state.meet = candidate;
                meetAt = start;
                break;
            }
            if (state.meet != RoyalDuelMove.NONE)
                plans.put(DuelReads.Answer.MEET, 1.0F + 1.3F * temper.aggression());
        }
        // WEIGHTS FOR DUELREADS.PICK: MEET 1 + 1.3 × AGGRESSION, PARRY 0.6 + CAUTION IF HARDCORE
        // AND READY, LEAP WITH 16 OR MORE TICKS OF WARNING AND MOBILITY READY, AND NONE ALWAYS
        // 0.5.
        if (ChampionArts.hardcore(encounter) && ChampionArts.parryReady(boss, tick))
            plans.put(DuelReads.Answer.PARRY, 0.60F + temper.caution());
        if (tell.hitAt - tick >= 16L && tick >= state.mobilityReady)
            plans.put(DuelReads.Answer.LEAP,
                    (tell.kind == DuelReads.Kind.LINE || tell.great ? 1.0F : 0.35F)
                            + 0.60F * temper.caution());
        plans.put(DuelReads.Answer.NONE, 0.50F);
        DuelReads.Answer answer = DuelReads.pick(plans, random.m_188501_());
        DuelReads.Plan plan = switch (answer)
        {
            case MEET -> new DuelReads.Plan(answer, meetAt);
            case PARRY -> new DuelReads.Plan(answer,
                    Math.max(tick, tell.hitAt - 5L - random.m_188503_(8)));
            case LEAP -> new DuelReads.Plan(answer, tick);
            default -> DuelReads.Plan.none();
        };
        return plan;
    }

    /**
     * CARRIES OUT A PLAN FROM ANSWER, BUT ONLY WHILE THIS BOSS IS IDLE, WITHOUT SUPER ARMOR AND
     * THE ATTACKER PASSES ITS M_6084_ CHECK. MEET RE-CHECKS THE BUDGET AND COOLDOWN BUT NOT
     * USABLE; LEAP GOES THROUGH USABLE WITH THE SPACE INTENT, SO IT PICKS A FAR LANDING. THE
     * OUTCOME IS LOGGED EITHER WAY.
     */
    static void act(NewKingEncounter encounter, NewKingBossEntity boss, DuelReads.Tell tell,
                    LivingEntity attacker, DuelReads.Plan plan, long tick)
    {
        State state = STATES.get(encounter.id());
        boolean acted = false;
        if (state != null && state.boss == boss && state.move == RoyalDuelMove.NONE
                && !NewKingAbilityRuntime.hasSuperArmor(boss) && attacker.m_6084_())
            switch (plan.answer)
            {
                case MEET ->
                {
                    if (state.meet != RoyalDuelMove.NONE
                            && state.budget.allows(state.meet, tick)
                            && state.cooldowns.getOrDefault(state.meet, 0L) <= tick)
                    {
                        state.target = attacker;
                        boss.m_6710_(attacker);
                        state.prepared = RoyalDuelMove.NONE;
                        acted = begin(encounter, state, state.meet, tick);
                        state.feint = false;
                        if (acted) state.meetFrom = attacker.m_20148_();
                    }
                }
                case PARRY -> acted = ChampionArts.readParry(encounter, boss, attacker, tick);
                case LEAP ->
                {
                    state.target = attacker;
                    boss.m_6710_(attacker);
                    state.intent = RoyalTactics.Intent.SPACE;
                    acted = usable(encounter, state, RoyalDuelMove.LEAP, tick)
                            && begin(encounter, state, RoyalDuelMove.LEAP, tick);
                }
                default ->
                {
                }
            }
        DuelReads.log("answer KING {} {}", plan.answer, acted ? "ok" : "unable");
    }

    // CANCELS THE CURRENT MOVE AND HOLDS THE NEXT DECISION FOR AT LEAST THE GIVEN GRACE.
    static void veto(NewKingBossEntity boss, long tick, int grace)
    {
        State state = STATES.get(boss.getEncounterId());
        if (state == null) return;
        restore(state);
        state.boss.endDuelPresentation();
        state.boss.clearDuelEffects();
        DuelReads.clear(boss.m_20148_());
        state.move = RoyalDuelMove.NONE;
        state.prepared = RoyalDuelMove.NONE;
        state.followup = RoyalDuelMove.NONE;
        // READYAT ONLY MOVES LATER HERE, NEVER EARLIER; PREPARED AND FOLLOWUP ARE ALSO CLEARED SO
        // NOTHING CHAINS AFTER THE GRACE.
        state.readyAt = Math.max(state.readyAt, tick + grace);
        state.nextDecision = state.readyAt;
    }

    /**
     * CLEARS EVERY COOLDOWN AND PULLS MAJOR AND MOBILITY READINESS BACK TO NOW. THE START STAMPS
     * THAT BEACON SLASH, SKYFALL AND THRONE SHADOW CHECK ARE LEFT AS THEY ARE.
     */
    static void refresh(NewKingBossEntity boss, long tick)
    {
        State state = STATES.get(boss.getEncounterId());
        if (state == null) return;
        state.cooldowns.clear();
        state.majorReady = Math.min(state.majorReady, tick);
        state.mobilityReady = Math.min(state.mobilityReady, tick);
    }

    /**
     * REMOVES THE ENCOUNTER'S STATE AND UNDOES WHAT IT HELD ON THE BOSS; A LATER TICK OR
     * FIELDSTRIKE STARTS OVER WITH A FRESH STATE.
     */
    static void cancel(UUID encounterId)
    {
        State state = STATES.remove(encounterId);
        if (state != null)
        {
            restore(state);
            state.boss.endDuelPresentation();
            state.boss.clearDuelEffects();
            DuelReads.clear(state.boss.m_20148_());
        }
    }

    /**
     * THE THREE MOTION MOVES RETURN THEIR OWN CONSTANTS. OTHERWISE A SANDBOX MAJOR COOLS FOR AT
     * LEAST ARENA_MAJOR_COOLDOWN, SO A 300-TICK MAJOR BECOMES 560, AND EVERY OTHER CASE USES THE
     * MOVE'S OWN COOLDOWN.
     */
    static int cooldown(NewKingEncounter encounter, RoyalDuelMove move)
    {
        if (move == RoyalDuelMove.BEACON_SLASH) return BeaconSlashMotion.COOLDOWN;
        if (move == RoyalDuelMove.SKYFALL) return SkyfallMotion.COOLDOWN;
        if (move == RoyalDuelMove.THRONE_SHADOW) return ThroneShadowMotion.COOLDOWN;
        return encounter.isSandbox() && move.major() ? Math.max(move.cooldown, ARENA_MAJOR_COOLDOWN) : move.cooldown;
    }

    /**
     * THE GATE EVERY START GOES THROUGH, CHECKED IN ORDER: TRIAL BANS, MOTION-MOVE READINESS AND
     * PHASE, THE FIELD SET, BUDGET AND COOLDOWN, NO TWO MOUNTED MOVES IN A ROW, MAJOR READINESS,
     * THEN A PER-MOVE RANGE TEST. STATE.TARGET MUST NOT BE NULL, SINCE DISTANCES ARE READ FROM IT.
     */
    private static boolean usable(NewKingEncounter encounter, State state, RoyalDuelMove move, long tick)
    {
        if (encounter.isTrial() && (move == RoyalDuelMove.METEOR
                || move == RoyalDuelMove.CAVALRY || move == RoyalDuelMove.FOX)) return false;
        boolean ignoresGlobalMajorReadiness = encounter.isSandbox() && move.major();
        if (move == RoyalDuelMove.BEACON_SLASH && !BeaconSlashMotion.ready(tick, state.beaconStarted))
            return false;
        if (move == RoyalDuelMove.SKYFALL
                && (encounter.phase() != NewKingEncounterPhase.LONE_KING
                || !SkyfallMotion.ready(tick, state.skyfallStarted)))
            return false;
        if (move == RoyalDuelMove.THRONE_SHADOW
                && (encounter.phase() != NewKingEncounterPhase.LONE_KING
                || !ThroneShadowMotion.ready(tick, state.shadowStarted)))
            return false;
        if (state.field && !FIELD_MOVES.contains(move)) return false;
        // A MOVE STILL COOLING PASSES ONLY WHEN THE BUDGET'S CANREPEAT ALLOWS IT AND IT IS NOT A
        // SANDBOX MAJOR; SANDBOX MAJORS ALWAYS WAIT OUT THEIR COOLDOWN.
        if (move == RoyalDuelMove.NONE || !state.budget.allows(move, tick)
                || (state.cooldowns.getOrDefault(move, 0L) > tick
                && !(!ignoresGlobalMajorReadiness && state.budget.canRepeat(move, tick)))) return false;
        if (RoyalTactics.mounted(move) && RoyalTactics.mounted(state.last)) return false;
        // MAJORS WAIT FOR MAJORREADY, WHICH FINISH SETS. OUTSIDE THE SANDBOX THE ENCOUNTER MUST
        // ALSO REPORT A MAJOR AS AVAILABLE.
        if (move.major()
                && (tick < state.majorReady
                        || (!encounter.isSandbox() && !encounter.majorAvailable()))) return false;
        double distance = state.boss.m_20270_(state.target);
        double vertical = Math.abs(state.boss.m_20186_() - state.target.m_20186_());
        return switch (move)
        {
            case AXE, AXE_PURSUIT, AXE_BREAKER -> distance <= 5.0D && vertical < 3.0D;
            case SWORD -> distance <= 6.5D && vertical < 4.0D;
            case THRONE_SHADOW -> ThroneShadowMotion.inRange(distance) && state.boss.m_142582_(state.target);
            case BEACON_SLASH -> BeaconSlashMotion.eligible(distance,
                    state.target.m_20182_().m_82546_(state.boss.m_20182_()),
                    state.boss.m_146908_(), state.boss.m_142582_(state.target));
            case SKYFALL -> SkyfallMotion.inRange(distance)
                    && SkyfallMotion.inCone(state.target.m_20182_().m_82546_(state.boss.m_20182_()),
                    state.boss.m_146908_())
                    && state.boss.m_142582_(state.target);
            case SWORD_LUNGE -> distance <= 7.2D && vertical < 3.5D;
            case SPEAR_DRIVE -> distance <= 8.0D && vertical < 3.5D;
            case MOON -> distance <= 8.0D && vertical < 4.0D;
            // THE LEAP NEEDS EITHER THE SPACE INTENT OR AT LEAST 5 BLOCKS OF DISTANCE (3 RIGHT
            // AFTER AN AXE PURSUIT), NO MORE THAN LEAP_RANGE, LESS THAN 7 OF HEIGHT DIFFERENCE AND
            // MOBILITY READY.
            case LEAP -> (state.intent == RoyalTactics.Intent.SPACE
                            || distance >= (state.last == RoyalDuelMove.AXE_PURSUIT ? 3 : 5))
                    && distance <= RoyalDuelMove.LEAP_RANGE && vertical < 7.0D && tick >= state.mobilityReady;
            case HEAVY_LEAP -> distance >= 8.0D && distance <= 29.0D && vertical < 7.0D
                    && tick >= state.mobilityReady;
            case VICTORY -> distance <= 32.0D && vertical < 7.0D;
            // THE METEOR NEEDS THE TARGET WITHIN 70, A FALSE M_20159_, A READY MOUNTED LOCK, AND
            // NO COLLISION FOR HIS BOX WIDENED BY 1.2 EACH WAY HORIZONTALLY.
            case METEOR -> distance <= 70.0D && !state.boss.m_20159_()
                    && MountedUltimateLock.isReady(state.boss)
                    && !encounter.level().m_186434_(state.boss, state.boss.m_20191_()
                            .m_82377_(1.2D, 0.0D, 1.2D)).iterator().hasNext();
            // CAVALRY ASKS ROYALDUELFLOW WHETHER IT IS DUE, GIVEN THE ENTRY TICK, THE LAST CAVALRY
            // END, SUSTAINED RETREAT AND WHETHER ANY LEAP OR FOX COULD BE USED INSTEAD; THAT LAST
            // PART CALLS USABLE AGAIN.
            case CAVALRY -> distance >= 24.0D && distance <= 52.0D && vertical < 6.0D
                    && RoyalDuelFlow.cavalryReady(tick, state.entered, state.cavalryEnded,
                    state.memory.sustainedRetreat(),
                    usable(encounter, state, RoyalDuelMove.LEAP, tick)
                            || usable(encounter, state, RoyalDuelMove.HEAVY_LEAP, tick)
                            || usable(encounter, state, RoyalDuelMove.FOX, tick))
                    && state.boss.m_142582_(state.target) && MountedUltimateLock.isReady(state.boss);
            case FOX -> distance >= 9.0D && distance <= 48.0D
                    && state.boss.m_142582_(state.target);
            case WAR_STOMP -> distance <= 26.0D && vertical < 12.0D && NewKingWarStompAbility.canStartRoyal(state.boss);
            default -> false;
        };
    }

    /**
     * SCORES EVERY USABLE MOVE AND LETS ROYALREPERTOIRE PICK WITH A RANDOM DOUBLE. PURSUIT LIMITS
     * THE CHOICE TO MAJORS; EVERY CALLER HERE PASSES FALSE. CROWD IS THE NUMBER OF TARGETS WITHIN
     * 7 BLOCKS AND FEEDS THE UTILITY TERM.
     */
    private static RoyalDuelMove choose(NewKingEncounter encounter, State state, long tick, boolean pursuit)
    {
        EnumMap<RoyalDuelMove, Double> scores = new EnumMap<>(RoyalDuelMove.class);
        int crowd = encounter.validTargets(state.boss.m_20182_(), 7.0D).size();
        for (RoyalDuelMove move : RoyalDuelMove.values())
        {
            if (pursuit && !move.major() || !usable(encounter, state, move, tick)) continue;
            double base = switch (move)
            {
                case AXE -> 4.0D + 2.0D * state.memory.closeFraction();
                case AXE_PURSUIT -> 4.0D;
                case AXE_BREAKER -> 5.0D;
                case SWORD -> 6.0D;
                case THRONE_SHADOW -> 6.0D;
                case BEACON_SLASH -> 6.0D;
                case SKYFALL -> 6.0D;
                case SWORD_LUNGE -> 5.0D;
                case SPEAR_DRIVE -> 5.0D;
                // MOON STARTS AT 3, ADDS 3 FOR REPEATED STRAFING, 2 WHEN THE TARGET'S M_21254_ IS
                // TRUE AND 2 WHEN HIS LAST MOVE WAS BLOCKED, SO AT MOST 10.
                case MOON ->
                            3 + (state.memory.repeatedStrafe() ? 3 : 0)
                            + (state.target.m_21254_() ? 2 : 0)
                            + (state.lastBlocked ? 2 : 0);
                // LEAP BASE IS 5 UNDER THE SPACE INTENT, OTHERWISE 7 BEYOND 24 BLOCKS OR 3 CLOSER,
                // PLUS 2 WHEN THE TARGET IS RETREATING.
                case LEAP -> (state.intent == RoyalTactics.Intent.SPACE ? 5
                        : state.boss.m_20270_(state.target) > 24.0F ? 7 : 3)
                        + (state.memory.retreating() ? 2 : 0);
                case HEAVY_LEAP -> 6.0D;
                case VICTORY -> 6.0D;
                case METEOR -> state.boss.m_20270_(state.target) > 28.0F ? 8.0D : 5.0D;
                case CAVALRY -> RoyalDuelMove.cavalryWeight(state.memory.retreating());
                case FOX -> state.target.m_6117_() ? 5.0D : 3.0D;
                case WAR_STOMP -> RoyalDuelMove.stompWeight(
                        state.target instanceof ServerPlayer player
                                && PlayerMeteorFallHandler.isActive(player));
                default -> 0.0D;
            };
            // THE INTENT PREFERENCE IS CAPPED AT 2 AND SKIPPED FOR CAVALRY AND WAR STOMP, WHOSE
            // BASE WEIGHTS COME FROM ROYALDUELMOVE.
            if (move != RoyalDuelMove.CAVALRY && move != RoyalDuelMove.WAR_STOMP)
                base *= Math.min(2.0D, RoyalTactics.preference(state.intent, move));
            if (move.major() && state.cadence.majorDue(tick)) base *= 1.5D;
            // REPEATS ARE DAMPED: THE LAST MOVE × 0.15 AND THE ONE BEFORE × 0.45. A MOVE THAT WAS
            // BOTH GETS BOTH FACTORS.
            if (move == state.last) base *= 0.15D;
            if (move == state.older) base *= 0.45D;
            // BELOW 45% OF HIS ENTRY HEALTH THE LEAP AND THE PURSUING AXE BECOME MORE LIKELY.
            if (state.boss.m_21223_() < state.entryHealth * 0.45D
                    && (move == RoyalDuelMove.LEAP || move == RoyalDuelMove.AXE_PURSUIT))
                base *= 1.5D;
            // VALUE = BASE × CONTINUATION × (0.75 + 0.25 × UTILITY CAPPED AT 4). A SWORD WITH BASE
            // 6, PREFERENCE 1, CONTINUATION 1 AND UTILITY 2 SCORES 6 × 1.25 = 7.5 BEFORE THE LATER
            // FACTORS.
            double value = base
                    * continuationFactor(encounter, state, move, tick)
                    * (0.75D + 0.25D * Math.min(4.0D, RoyalTactics.utility(
                    state.intent, move, state.boss.m_20270_(state.target),
                    state.memory.retreating(), crowd)));
            if (move == state.followup) value *= 1.25D;
            value *= state.repertoire.multiplier(move);
            if (encounter.isSandbox())
            {
                // IN THE SANDBOX THE KING'S TEMPER SHIFTS THE WEIGHTS.
                DuelReads.Temper temper = DuelReads.temper(state.boss);
                // IN THE SANDBOX, MELEE WEIGHT RISES AND MOBILITY FALLS WITH AGGRESSION (× 1.3 AND
                // × 0.8 AT FULL AGGRESSION), AND FOX OR MOON RISE WITH CUNNING.
                if (RoyalMeleeProfile.melee(move)) value *= 0.8D + 0.5D * temper.aggression();
                else if (RoyalTactics.mobility(move)) value *= 1.2D - 0.4D * temper.aggression();
                else if (move == RoyalDuelMove.FOX || move == RoyalDuelMove.MOON)
                    value *= 0.85D + 0.3D * temper.cunning();
            }
            // METEOR AND VICTORY ARE CUT TO 0.45 UNTIL TWO OTHER NON-MOBILITY MOVES HAVE STARTED
            // SINCE THE LAST ONE OF THEM.
            if ((move == RoyalDuelMove.METEOR || move == RoyalDuelMove.VICTORY)
                    && state.otherSinceShowpiece < 2) value *= 0.45D;
            scores.put(move, value);
        }
        return RoyalRepertoire.pick(scores, state.boss.m_217043_().m_188500_());
    }

    /**
     * REWARDS A MOVE BY THE BEST FOLLOW-UP NEXTSTEP FINDS FROM THE DISTANCE THE MOVE IS PROJECTED
     * TO LEAVE: 1 + 0.18 × UTILITY CAPPED AT 4, SO AT MOST 1.72, OR EXACTLY 1 WHEN NO FOLLOW-UP
     * EXISTS.
     */
    private static double continuationFactor(NewKingEncounter encounter, State state,
                                             RoyalDuelMove move, long tick)
    {
        RoyalDuelMove next = nextStep(encounter, state, move, tick);
        if (next == RoyalDuelMove.NONE) return 1.0D;
        double range = RoyalTactics.projectedDistance(move,
                state.boss.m_20270_(state.target), state.intent);
        // A MOVE THAT LEAVES A GOOD FOLLOW-UP OPEN IS SLIGHTLY PREFERRED.
        return 1.0D + 0.18D * Math.min(4.0D, RoyalTactics.utility(
                state.intent, next, range, state.memory.retreating(), 0));
    }

    /**
     * SIMULATES THE CHAIN AFTER THE GIVEN MOVE AND RETURNS THE HIGHEST-UTILITY MOVE THAT COULD
     * COME NEXT, OR NONE. DONE ESTIMATES WHEN THE MOVE AND ITS GAP WOULD END, AND ALL LATER
     * COOLDOWN AND READINESS TESTS ARE JUDGED AT THAT TICK, NOT NOW.
     */
    private static RoyalDuelMove nextStep(NewKingEncounter encounter, State state,
                                          RoyalDuelMove move, long tick)
    {
        boolean attack = !RoyalTactics.mobility(move);
        int attacks = state.budget.attacks + (attack ? 1 : 0);
        int travels = state.budget.moves + (attack ? 0 : 1);
        long done = tick + 6L + move.duration
                + RoyalDuelFlow.gap(move, false, true);
        // THE CHAIN ENDS IF THIS MOVE BRINGS ATTACKS TO THE LIMIT OR WOULD RUN THE CHAIN PAST 600
        // TICKS. ONE ATTACK ALREADY COUNTED PLUS ANOTHER GIVES 2, WHICH ENDS A FIELD CHAIN.
        if (attacks >= (state.field ? FIELD_CHAIN : 3)
                || state.budget.began != Long.MIN_VALUE
                && done - state.budget.began >= 600L) return RoyalDuelMove.NONE;
        double range = RoyalTactics.projectedDistance(move,
                state.boss.m_20270_(state.target), state.intent);
        RoyalDuelMove best = RoyalDuelMove.NONE;
        double bestScore = 0.0D;
        for (RoyalDuelMove candidate : RoyalDuelMove.values())
        {
            // SKYFALL AND THRONE SHADOW NEVER FOLLOW EACH OTHER.
            if ((move == RoyalDuelMove.SKYFALL && candidate == RoyalDuelMove.THRONE_SHADOW)
                    || (move == RoyalDuelMove.THRONE_SHADOW && candidate == RoyalDuelMove.SKYFALL)
                    || state.budget.conflicts(candidate)) continue;
            // CANDIDATES ARE FILTERED LIKE USABLE BUT AT DONE AND AT THE PROJECTED RANGE. A THIRD
            // MOBILITY MOVE, A REPEAT OF THE SAME MOVE AND CAVALRY ARE NEVER PLANNED.
            if (candidate == RoyalDuelMove.NONE || candidate == move || candidate == RoyalDuelMove.CAVALRY
                    || state.field && !FIELD_MOVES.contains(candidate)
                    || !RoyalTactics.reaches(candidate, range)
                    || state.cooldowns.getOrDefault(candidate, 0L) > done
                    || RoyalTactics.mobility(candidate) && travels >= 2
                    || RoyalTactics.mounted(move) && RoyalTactics.mounted(candidate)
                    || candidate.major() && !encounter.isSandbox() && done < encounter.majorReadyTick()
                    || candidate == RoyalDuelMove.FOX && !state.boss.m_142582_(state.target)
                    || candidate == RoyalDuelMove.THRONE_SHADOW
                    && (encounter.phase() != NewKingEncounterPhase.LONE_KING
                    || !ThroneShadowMotion.ready(done, state.shadowStarted)
                    || !state.boss.m_142582_(state.target))
                    || candidate == RoyalDuelMove.BEACON_SLASH
                    && (!BeaconSlashMotion.ready(done, state.beaconStarted)
                    || !BeaconSlashMotion.eligible(range,
                    state.target.m_20182_().m_82546_(state.boss.m_20182_()),
                    state.boss.m_146908_(), state.boss.m_142582_(state.target)))
                    || candidate == RoyalDuelMove.SKYFALL
                    && (encounter.phase() != NewKingEncounterPhase.LONE_KING
                    || !SkyfallMotion.ready(done, state.skyfallStarted)
                    || !state.boss.m_142582_(state.target)
                    || !SkyfallMotion.inCone(state.target.m_20182_().m_82546_(state.boss.m_20182_()),
                    state.boss.m_146908_()))) continue;
            // ONLY A UTILITY ABOVE 0 REPLACES NONE, SO A FOLLOW-UP WITH NO VALUE IS NEVER PLANNED.
            double value = RoyalTactics.utility(state.intent, candidate, range,
                    state.memory.retreating(), 0);
            if (value > bestScore)
            {
                bestScore = value;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * SETS A MOVE UP WITHOUT COMMITTING IT; TICKMOVE COMMITS IT WHEN ELAPSED REACHES 0. START =
     * TICK − 6 + DRAW, AND TICKMOVE'S ELAPSED IS TICK − START − 6, SO THE WINDUP LASTS DRAW TICKS:
     * BEGUN AT 100 WITH A DRAW OF 4, START IS 98 AND ELAPSED IS 0 AT TICK 104. THIS CALL ONLY
     * RETURNS FALSE FOR A MOTION MOVE THAT FAILS USABLE OR A LEAP WITH NO LANDING.
     */
    private static boolean begin(NewKingEncounter encounter, State state,
                                 RoyalDuelMove move, long tick)
    {
        if ((move == RoyalDuelMove.BEACON_SLASH || move == RoyalDuelMove.SKYFALL
                || move == RoyalDuelMove.THRONE_SHADOW)
                && !usable(encounter, state, move, tick)) return false;
        if (move == RoyalDuelMove.LEAP)
        {
            // THE LANDING IS CHOSEN BEFORE THE LEAP STARTS; WITHOUT ONE THE LEAP IS REFUSED FOR A SECOND.
            state.leapStart = state.boss.m_20182_();
            state.leapEnd = landing(encounter, state);
            // WITHOUT A LANDING THE LEAP GETS A 20-TICK COOLDOWN, SO THE SAME FAILED SEARCH IS NOT
            // REPEATED EVERY DECISION.
            if (state.leapEnd == null) { state.cooldowns.put(move, tick + 20L); return false; }
        }
        // A SNAPSHOT OF ALL MOVES LEGAL AT THIS TICK; THE REPERTOIRE RECEIVES IT AT COMMIT ALONG
        // WITH THE MOVE THAT WAS ACTUALLY TAKEN.
        state.legalAtCommit = EnumSet.noneOf(RoyalDuelMove.class);
        for (RoyalDuelMove legal : RoyalDuelMove.values())
        {
            if (usable(encounter, state, legal, tick)) state.legalAtCommit.add(legal);
        }
        // THE FOLLOW-UP IS FIXED NOW, BEFORE STATE.MOVE CHANGES; FINISH MAY LATER PREPARE IT IN
        // THE FIELD.
        state.followup = nextStep(encounter, state, move, tick);
        state.castOrigin = state.boss.m_20182_();
        state.skyfallOrigin = null;
        state.beacon = move == RoyalDuelMove.BEACON_SLASH ? new BeaconSlashCast() : null;
        // THE DRAW TIME DEPENDS ON THE PREVIOUS MOVE, THE NEW ONE AND WHETHER A CHAIN IS ACTIVE; A
        // DRAW ABOVE 0 ALSO PLAYS A SOUND AT THE END OF BEGIN.
        int draw = RoyalDuelFlow.drawTicks(state.last, move, state.budget.active(tick));
        state.move = move;
        state.start = tick - 6L + draw;
        state.started = false;
        state.hit = false;
        state.lastHit = false;
        state.blocked = false;
        // TIMELINE MOVES GET A FRESH ATTEMPT THAT RECORDS CONTACTS, SIZED BY THE MOVE'S LEDGER
        // COUNT. THE OTHER PATHS USE THE IDENTITY OF THIS OBJECT TO TELL WHETHER A LATER CALL
        // STILL BELONGS TO THIS MOVE.
        state.motionAttempt = move.timeline == null ? null : new MoveAttempt(state.target.m_20148_(), move
                == RoyalDuelMove.SKYFALL ? SkyfallMotion.LEDGERS
                : move == RoyalDuelMove.BEACON_SLASH ? BeaconSlashMotion.LEDGERS : move.hitCount());
        state.previousFeet = state.boss.m_20182_();
        state.previousYaw = state.boss.m_146908_();
        state.resolvingStrike = -1;
        state.pathDestination = null;
        // THESE TWO FLAGS ARE SAVED BEFORE COMMIT CHANGES THEM; RESTORE WRITES THEM BACK ONLY IF
        // OWNSMOTION WAS SET.
        state.savedNoAi = state.boss.m_21525_();
        state.savedGravity = state.boss.m_20068_();
        FacingFootwork.stop(state.boss);
        NewKingWeapons.equip(state.boss, move);
        state.direction = horizontal(state.boss, state.target);
        state.boss.beginDuelPresentation(move, state.start, state.target.m_19879_());
        state.feint = false;
        if (RoyalMeleeProfile.melee(move) || move == RoyalDuelMove.VICTORY)
        {
            showStrike(encounter, state, 0);
            // A PLAIN MELEE MOVE AGAINST A GUARDING RIVAL MAY BE A FEINT, BUT NEVER TWICE IN A ROW.
            if (move != RoyalDuelMove.THRONE_SHADOW && move != RoyalDuelMove.SKYFALL
                    && move != RoyalDuelMove.BEACON_SLASH
                    && !state.feinted && RoyalMeleeProfile.melee(move)
                    && canGuard(encounter, state.target))
            {
                // A PLAIN MELEE MOVE AGAINST A RIVAL THAT CAN GUARD BECOMES A FEINT ON A ROLL
                // BELOW 0.2 + 0.45 × CUNNING.
                state.feint = state.boss.m_217043_().m_188501_() < 0.20F
                        + 0.45F * DuelReads.temper(state.boss).cunning();
                if (state.feint) DuelReads.log("KING means {} at {} as a feint",
                        move, DuelReads.name(state.target));
            }
        }
        state.feinted = false;
        if (draw > 0) state.boss.m_5496_(SoundEvents.f_11677_, 0.60F, 0.75F);
        return true;
    }

    /**
     * ADVANCES THE ACTIVE MOVE BY ONE TICK. DURING THE WINDUP HE ONLY FACES THE TARGET. ON THE
     * FIRST TICK WITH ELAPSED AT 0 OR MORE HE COMMITS, WHICH RE-CHECKS READINESS AND THE TARGET,
     * RESERVES A MAJOR OR STARTS AN EXTERNAL MOVE, AND RECORDS COOLDOWNS. AFTER THAT IT RUNS
     * FACING, MOTION, SOUNDS, FEINT CHECKS AND CONTACTS, AND FINISHES WHEN THE MOVE RELEASES.
     */
    private static void tickMove(NewKingEncounter encounter, State state, long tick)
    {
        NewKingBossEntity boss = state.boss;
        RoyalDuelMove move = state.move;
        int elapsed = (int) (tick - state.start) - 6;
        if (elapsed < 0)
        {
            if (state.target.m_6084_()) face(boss, state.target, 5.0F);
            return;
        }
        if (!state.started)
        {
            // THE MOVE IS ONLY COMMITTED ONCE ITS WINDUP ENDS; RE-CHECK EVERYTHING HERE.
            if ((move == RoyalDuelMove.THRONE_SHADOW || move == RoyalDuelMove.SKYFALL
                    || move == RoyalDuelMove.BEACON_SLASH) && !usable(encounter, state, move, tick))
            {
                finish(encounter, state, tick, false);
                return;
            }
            // THE BUDGET AND COOLDOWN ARE CHECKED AGAIN BECAUSE THEY MAY HAVE CHANGED DURING THE
            // WINDUP; FAILING FINISHES THE MOVE AS NOT COMPLETED.
            if (!state.budget.allows(move, tick)
                    || state.cooldowns.getOrDefault(move, 0L) > tick
                    && !state.budget.canRepeat(move, tick))
            {
                finish(encounter, state, tick, false);
                return;
            }
            if (!state.target.m_6084_() || state.target.m_213877_()
                    || state.target.m_9236_() != boss.m_9236_()
                    || !NewKingCombatRules.canBossHarm(boss, state.target, encounter.participantIds()))
            {
                // A LOST TARGET IS REPLACED BY NEWKINGCOMBATAI'S PICK WITHIN 80 BLOCKS. A TIMELINE
                // MOVE THEN GETS A NEW ATTEMPT FOR THE NEW TARGET, AND THE PRESENTATION IS REBUILT
                // AROUND IT.
                LivingEntity replacement = NewKingCombatAi.selectTarget(
                        encounter, boss.m_20182_(), 80.0D, null);
                if (replacement != null)
                {
                    state.target = replacement;
                    boss.m_6710_(replacement);
                    if (move.timeline != null)
                        state.motionAttempt = new MoveAttempt(replacement.m_20148_(),
                                move == RoyalDuelMove.SKYFALL ? SkyfallMotion.LEDGERS
                                : move == RoyalDuelMove.BEACON_SLASH ? BeaconSlashMotion.LEDGERS : move.hitCount());
                    boss.beginDuelPresentation(move, state.start, replacement.m_19879_());
                }
            }
            if (!state.target.m_6084_() || state.target.m_213877_()
                    || state.target.m_9236_() != boss.m_9236_()
                    || !NewKingCombatRules.canBossHarm(boss, state.target, encounter.participantIds()))
            {
                finish(encounter, state, tick, false);
                return;
            }

            // KINGOVERRIDE IS A STATIC FLAG SET ONLY AROUND THE RESERVATION OR EXTERNAL START; THE
            // FINALLY CLAUSE CLEARS IT EVEN IF THAT CALL THROWS.
            NewKingEncounter.kingOverride = encounter.isSandbox() && move.major();
            boolean entered;
            try
            {
                // EXTERNAL MOVES ENTER THROUGH STARTEXTERNAL. INTERNAL MAJORS RESERVE THE
                // ENCOUNTER'S MAJOR SLOT FOR DURATION + RECOVERY, AND NON-MAJORS ALWAYS ENTER.
                entered = move.external
                        ? startExternal(encounter, state)
                        : !move.major() || encounter.tryReserveMajor(
                                boss, move.duration + move.recovery);
            }
            finally
            {
                NewKingEncounter.kingOverride = false;
            }
            if (!entered)
            {
                // A REFUSED ENTRY COOLS THE MOVE FOR AT LEAST 40 TICKS, WITHOUT SHORTENING A
                // LONGER COOLDOWN ALREADY IN PLACE.
                state.cooldowns.put(move, Math.max(
                        state.cooldowns.getOrDefault(move, 0L), tick + 40L));
                finish(encounter, state, tick, false);
                return;
            }
            // READ BEFORE THE COOLDOWN IS OVERWRITTEN BELOW, SO THE BUDGET LEARNS WHETHER THIS
            // START REPEATED A MOVE STILL ON COOLDOWN.
            boolean cooling = state.cooldowns.getOrDefault(move, 0L) > tick;
            state.budget.started(move, tick, cooling);
            state.repertoire.committed(move, state.legalAtCommit);
            // METEOR AND VICTORY RESET THE COUNTER TO 0, AND OTHER NON-MOBILITY MOVES RAISE IT,
            // CAPPED AT 2; CHOOSE USES IT TO SPACE THOSE TWO SHOWPIECES OUT.
            if (move == RoyalDuelMove.METEOR || move == RoyalDuelMove.VICTORY)
                state.otherSinceShowpiece = 0;
            else if (!RoyalTactics.mobility(move))
                state.otherSinceShowpiece = Math.min(2, state.otherSinceShowpiece + 1);
            state.started = true;
            state.cooldowns.put(move, tick + cooldown(encounter, move));
            if (move == RoyalDuelMove.THRONE_SHADOW) state.shadowStarted = tick;
            if (move == RoyalDuelMove.SKYFALL) state.skyfallStarted = tick;
            if (move == RoyalDuelMove.BEACON_SLASH) state.beaconStarted = tick;
            if (move == RoyalDuelMove.METEOR) state.openingMeteorPending = false;
            // BOTH LEAPS SHARE ONE 70-TICK MOBILITY LOCK, WHICH ALSO GATES THE LEAP ANSWER.
            if (move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP)
                state.mobilityReady = tick + 70L;
            // ONLY INTERNAL MOVES TAKE OVER HIS MOTION; THE FLAG SET HERE IS THE ONE RESTORE
            // RESETS FROM SAVEDNOAI.
            if (!move.external)
            {
                state.ownsMotion = true;
                boss.m_21557_(true);
            }
        }

        // A COMMITTED EXTERNAL MOVE IS DRIVEN ELSEWHERE; THIS STATE FINISHES IT AS COMPLETED ON
        // THE FIRST TICK HE HAS NO SUPER ARMOR.
        if (move.external)
        {
            if (!NewKingAbilityRuntime.hasSuperArmor(boss)) finish(encounter, state, tick, true);
            return;
        }
        FacingFootwork.stop(boss);
        int hit = move.nextHit(elapsed);
        MoveTimeline.Strike tracking = move.timeline == null ? null : move.timeline.trackingAt(elapsed);
        // TRACKING MEANS TURNING TOWARD THE TARGET. TIMELINES USE THEIR OWN TRACKING WINDOWS.
        // VICTORY TRACKS EXCEPT FROM ELAPSED 12 TO 24 AND FROM 62 ON. OTHER MOVES TRACK UNTIL 6
        // TICKS BEFORE THE NEXT HIT, SO A HIT AT 20 IS TRACKED THROUGH ELAPSED 13.
        boolean tracked = move.timeline != null
                ? tracking != null
                : move == RoyalDuelMove.VICTORY
                        ? !(elapsed >= 12 && (elapsed <= 24 || elapsed >= 62))
                        : hit >= 0 && elapsed < hit - 6;
        if (tracked && state.target.m_6084_()
                && state.target.m_9236_() == boss.m_9236_())
        {
            face(boss, state.target, tracking != null ? tracking.degreesPerTick()
                    : move == RoyalDuelMove.VICTORY ? 7.0F : 5.0F);
            // WHILE TRACKING, THE STRIKE DIRECTION FOLLOWS HIS FACING, AND STRIKE PROJECTS ITS HIT
            // TESTS ONTO THIS DIRECTION.
            state.direction = Vec3.m_82498_(0.0F, boss.m_146908_());
        }
        // THRONE SHADOW AND SKYFALL LOCK THEIR HEADING AT A FIXED TICK AND HOLD IT.
        if (move == RoyalDuelMove.THRONE_SHADOW && elapsed == ThroneShadowMotion.LOCK)
        {
            state.lockedYaw = boss.m_146908_();
            state.direction = Vec3.m_82498_(0.0F, state.lockedYaw);
            boss.setDuelStrikeYaw(state.lockedYaw);
        }
        if (move == RoyalDuelMove.THRONE_SHADOW && elapsed >= ThroneShadowMotion.LOCK)
        {
            boss.m_146922_(state.lockedYaw);
            boss.m_5618_(state.lockedYaw);
            boss.m_5616_(state.lockedYaw);
        }
        if (move == RoyalDuelMove.SKYFALL && elapsed == SkyfallMotion.LOCK)
        {
            state.lockedYaw = boss.m_146908_();
            state.direction = Vec3.m_82498_(0.0F, state.lockedYaw);
            boss.setDuelStrikeYaw(state.lockedYaw);
        }
        if (move == RoyalDuelMove.SKYFALL && elapsed >= SkyfallMotion.LOCK)
        {
            boss.m_146922_(state.lockedYaw);
            boss.m_5618_(state.lockedYaw);
            boss.m_5616_(state.lockedYaw);
        }
        if (move.timeline != null
                && move.timeline.displacement().kind() == MoveTimeline.Displacement.Kind.CURVE)
        {
            // FOR CURVE TIMELINES, THE FIRST ENABLED STRIKE WHOSE LOCK-TO-CUE WINDOW CONTAINS
            // ELAPSED DRIVES THE STEP; AT MOST ONE STEP IS TAKEN PER TICK.
            for (int index = 0; index < move.timeline.strikes().size(); ++index)
            {
                MoveTimeline.Strike strike = move.timeline.strikes().get(index);
                if (elapsed >= strike.lockTick() && elapsed < strike.cue()
                        && state.motionAttempt.enabled(index, move.timeline))
                {
                    MoveMotion.step(boss, state.target, state.direction, elapsed, move.timeline,
                            state.motionAttempt.motion);
                    break;
                }
            }
        }

        if (move.timeline != null
                && move.timeline.displacement().kind() == MoveTimeline.Displacement.Kind.ROYAL_STRIDE)
        {
            // THE STRIDE LENGTH COMES FROM THE TIMELINE, ELAPSED AND THE TARGET'S DISTANCE (0 WHEN
            // THE TARGET IS IN ANOTHER LEVEL), AND IT IS APPLIED ALONG STATE.DIRECTION.
            double distance = state.target.m_9236_() == boss.m_9236_()
                    ? boss.m_20270_(state.target) : 0.0D;
            double stride = RolloutMoves.royalStride(move.timeline, elapsed, distance);
            if (stride != 0.0D)
                boss.m_6478_(MoverType.SELF, state.direction.m_82490_(stride));
        }

        if (move == RoyalDuelMove.LEAP && elapsed >= RoyalDuelMove.LEAP_TAKEOFF && elapsed <= RoyalDuelMove.LEAP_LAND)
        {
            boss.m_20242_(true);
            // THE FLIGHT SPANS 14 TICKS FROM TAKEOFF. EACH TICK HE IS MOVED TOWARD THE ARC POINT
            // AND HIS VELOCITY IS ZEROED, SO THE ARC ALONE DECIDES THE PATH.
            Vec3 desired = leapPosition(state.leapStart, state.leapEnd, (elapsed - RoyalDuelMove.LEAP_TAKEOFF) / 14.0D);
            boss.m_6478_(MoverType.SELF, desired.m_82546_(boss.m_20182_()));
            boss.m_20256_(Vec3.f_82478_);
            boss.f_19789_ = 0.0F;
            // A BLOCKED FLIGHT ENDS THE LEAP.
            if (boss.m_20182_().m_82557_(desired) > 0.16D)
            {
                finish(encounter, state, tick, false);
                return;
            }
            if (elapsed == RoyalDuelMove.LEAP_LAND) boss.m_20242_(state.savedGravity);
        }
        if (move == RoyalDuelMove.VICTORY)
        {
            if (elapsed == 26) boss.m_5496_(SoundEvents.f_12376_, 1.0F, 0.85F);
            // EACH OF VICTORY'S FOUR TIERS SOUNDS AT ITS OWN TICK, WITH PITCH RISING BY TIER; THE
            // FOURTH ADDS TWO EXTRA SOUNDS.
            for (int tier = 1; tier <= 4; ++tier)
            {
                if (elapsed != RoyalDuelMove.victoryTierTick(tier)) continue;
                boss.m_5496_(SoundEvents.f_12316_, 1.1F, 0.55F + 0.08F * tier);
                boss.m_5496_(SoundEvents.f_11699_, 0.7F + 0.08F * tier,
                        new float[]{0.0F, 0.75F, 0.90F, 1.06F, 1.26F}[tier]);
                boss.m_5496_(SoundEvents.f_144050_, 0.8F, 0.8F + 0.12F * tier);
                if (tier == 4)
                {
                    boss.m_5496_(SoundEvents.f_12521_, 0.6F, 1.25F);
                    boss.m_5496_(SoundEvents.f_11739_, 0.8F, 1.30F);
                }
            }
            if (elapsed == 62) boss.setDuelStrikeYaw(boss.m_146908_());
            if (elapsed == 66) boss.m_5496_(SoundEvents.f_12518_, 1.2F, 0.8F);
        }
        if (move == RoyalDuelMove.AXE_BREAKER && elapsed == 38)
            boss.m_5496_(SoundEvents.f_12057_, 0.7F, 0.5F);

        // A FEINT BREAKS OFF AS SOON AS THE TARGET GUARDS OR THE RIVAL KING COMMITS A CUT ONTO IT.
        if (state.feint && !state.hit && move.hitCount() > 0)
        {
            // A FEINT CAN ONLY BREAK OFF UNTIL 4 TICKS BEFORE THE FIRST HIT; AFTER THAT IT BECOMES
            // A REAL STRIKE.
            if (elapsed > move.hitTick(0) - 4) { state.feint = false; }
            else
            {
                DuelReads.Tell guard = DuelReads.guardOf(state.target, tick);
                if (guard != null) { feint(encounter, state, tick, guard.hitAt, true); return; }
                // A RIVAL KING WHOSE MEETFROM NAMES THIS BOSS HAS TIMED ITS CUT ONTO HIS. THE
                // FEINT THEN BREAKS OFF AND COUNTERS AROUND THAT CUT'S NEXT HIT TICK.
                if (elapsed >= Math.min(5, move.hitTick(0) - 6) && state.target instanceof NewKingBossEntity otherBoss)
                {
                    State vs = STATES.get(otherBoss.getEncounterId());
                    if (vs != null && vs.boss == otherBoss
                            && vs.move != RoyalDuelMove.NONE
                            && boss.m_20148_().equals(vs.meetFrom))
                    {
                        int theirs = (int) (tick - vs.start) - 6;
                        int strike = vs.move.nextHit(Math.max(0, theirs));
                        if (strike >= 0)
                        {
                            feint(encounter, state, tick, vs.start + 6L + strike, false);
                            return;
                        }
                    }
                }
            }
        }
        if (move == RoyalDuelMove.BEACON_SLASH)
        {
            tickBeacon(encounter, state, elapsed, tick);
            return;
        }
        if (move == RoyalDuelMove.SKYFALL)
        {
            tickSkyfall(encounter, state, elapsed, tick);
            return;
        }
        if (move.timeline != null)
        {
            tickSwordContacts(encounter, state, elapsed, tick);
            return;
        }
        // MOVES WITHOUT A TIMELINE STRIKE ONLY ON TICKS WHERE HITINDEX RETURNS 0 OR MORE. A CLASH
        // REPLACES THE STRIKE ENTIRELY.
        int strike = move.hitIndex(elapsed);
        if (strike >= 0)
        {
            state.lastHit = false;
            boss.setDuelStrikeYaw(boss.m_146908_());
            if (meetBlades(encounter, state, strike, tick)) return;
            strike(encounter, state, strike);
            // STRIKE CAN KILL THE BOSS OR REPLACE HIS STATE THROUGH DAMAGE SIDE EFFECTS, SO
            // NOTHING MORE IS DONE UNLESS THIS STATE IS STILL CURRENT.
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state) return;
            showStrike(encounter, state, strike + 1);
            // VICTORY'S SECOND STRIKE LEAVES AN ECHO, AND IF IT LANDED ON THE TARGET THE MOVE ENDS
            // AT ONCE.
            if (move == RoyalDuelMove.VICTORY && strike == 1)
            {
                boss.captureVictoryEcho();
                if (state.lastHit)
                {
                    finish(encounter, state, tick, true);
                    return;
                }
            }
        }
        // THE RELEASE TICK DEPENDS ON WHETHER THE LAST STRIKE LANDED, SO A MISS AND A HIT CAN END
        // THE MOVE AT DIFFERENT TIMES.
        int release = RoyalDuelFlow.releaseTick(move, state.lastHit);
        if (elapsed >= release) finish(encounter, state, tick, true);
    }

    /**
     * RUNS BEACON SLASH: THE HEADING LOCKS AT ELAPSED 10, AND BEACONSLASHCAST MOVES HIM AND
     * REPORTS CONTACTS. EACH VICTIM IS CLAIMED ONCE PER STRIKE INDEX. INDICES BELOW COUNT ARE
     * CUTS, WITH INDEX 4 THE FINAL CUT; INDICES FROM COUNT UP ARE WALLS, AND WALLS THAT LAND SET
     * THE VICTIM ON FIRE. THE MOVE ENDS AT ELAPSED 76.
     */
    private static void tickBeacon(NewKingEncounter encounter, State state, int elapsed, long tick)
    {
        NewKingBossEntity boss = state.boss;
        MoveAttempt beaconStart = state.motionAttempt;
        if (elapsed == 10)
        {
            state.lockedYaw = boss.m_146908_();
            boss.setDuelStrikeYaw(state.lockedYaw);
        }
        if (elapsed >= 10)
        {
            boss.m_146922_(state.lockedYaw);
            boss.m_5618_(state.lockedYaw);
            boss.m_5616_(state.lockedYaw);
        }
        state.beacon.move(boss, encounter, elapsed, state.lockedYaw);
        state.beacon.contacts(encounter, boss, elapsed, state.lockedYaw,
                (victim, strike) -> {
                    // THE CALLBACK FIRST CHECKS THAT THE STATE AND ATTEMPT ARE STILL THIS CAST'S,
                    // SINCE EARLIER DAMAGE IN THE SAME PASS MAY HAVE ENDED OR REPLACED THE MOVE.
                    if (STATES.get(encounter.id()) != state
                            || state.motionAttempt != beaconStart
                            || !beaconStart.claim(strike, victim.m_20148_())) return;
                    if (victim instanceof NewKingBossEntity rival && evading(rival)) return;
                    float factor = strike >= BeaconSlashMotion.COUNT ? BeaconSlashMotion.WALL_DAMAGE
                            : strike == 4 ? BeaconSlashMotion.FINAL_DAMAGE : BeaconSlashMotion.CUT_DAMAGE;
                    float damage = RoyalDamage.panel(boss) * BeaconSlashMotion.BASE_DAMAGE * factor
                            * (state.field ? FIELD_DAMAGE : 1.0F);
                    // THE PARRY LEDGER IS CONSUMED BEFORE THE DAMAGE AND AGAIN AFTER IT; THE
                    // SECOND RESULT, TAKEN FROM THIS CONTACT ONLY, IS RECORDED AS WHETHER A PARRY
                    // SPENT IT.
                    ParryLedger.consume(victim);
                    state.resolvingStrike = strike;
                    boolean landed;
                    try
                    {
                        landed = UnifiedDamageService.deal(boss, victim,
                                new DamageSource(boss.m_269291_().m_269333_(boss).m_269150_(), boss, boss,
                                        state.beacon.origin(strike, boss.m_20182_())),
                                damage, "beacon_slash", true);
                    }
                    finally { state.resolvingStrike = -1; }
                    if (STATES.get(encounter.id()) != state
                            || state.motionAttempt != beaconStart
                            || !boss.m_6084_()) return;
                    beaconStart.record(strike, victim.m_20148_(), landed,
                            ParryLedger.consume(victim));
                    if (landed && strike >= BeaconSlashMotion.COUNT) victim.m_20254_(BeaconSlashMotion.FIRE_SECONDS);
                    if (victim == state.target)
                    {
                        state.blocked |= beaconStart.outcome(strike)
                                == MoveTimeline.Outcome.BLOCKED;
                        state.hit |= beaconStart.outcome(strike)
                                == MoveTimeline.Outcome.HIT;
                    }
                });
        // SAME CURRENCY CHECK AFTER THE CONTACTS: IF THEY ENDED THE MOVE, NOTHING BELOW MAY TOUCH
        // THE STATE.
        if (STATES.get(encounter.id()) != state
                || state.motionAttempt != beaconStart || !boss.m_6084_()) return;
        for (int index = 0; index < BeaconSlashMotion.COUNT; ++index)
            if (elapsed == BeaconSlashMotion.hitTick(index))
            {
                boss.m_5496_(SoundEvents.f_12316_, 1.0F, index == 4 ? 0.60F : 1.0F);
                showStrike(encounter, state, index + 1);
            }
        // IN THE SANDBOX EACH WALL IS ANNOUNCED AHEAD OF ITS TICK.
        if (encounter.isSandbox() && elapsed >= 36 && elapsed <= 55
                && (elapsed == 36 || elapsed >= 46 && (elapsed - 46) % 3 == 0))
        {
            int wall = elapsed == 36 ? 0 : (elapsed - 46) / 3 + 1;
            if (wall < 5) state.beacon.tellWall(boss, state.target, wall,
                    state.start + 6L + BeaconSlashMotion.wallTick(wall));
        }
        state.lastHit = state.hit;
        if (elapsed >= 76) finish(encounter, state, tick,
                true);
    }

    /**
     * RUNS SKYFALL: AT ELAPSED 40 THE ORIGIN IS FIXED AND STRIKE 0 RESOLVES; A TRAVELLING WAVE
     * USES STRIKE INDEX 1, AND THREE RINGS USE INDICES 2 TO 4 AT THEIR OWN TICKS. THE CURRENCY
     * CHECK IS REPEATED BEFORE EACH RING BECAUSE ANY DAMAGE MAY END THE MOVE.
     */
    private static void tickSkyfall(NewKingEncounter encounter, State state, int elapsed, long tick)
    {
        MoveAttempt skyfallStart = state.motionAttempt;
        if (elapsed == 40)
        {
            state.skyfallOrigin = state.boss.m_20182_();
            strike(encounter, state, 0);
            if (!state.boss.m_6084_() || STATES.get(encounter.id()) != state
                    || state.motionAttempt != skyfallStart) return;
            state.boss.m_5496_(SoundEvents.f_11913_, 1.4F, 0.6F);
        }
        if (SkyfallMotion.waveActive(elapsed)) skyfallArea(encounter, state, elapsed, 1, -1);
        for (int ring = 0; ring < 3; ++ring)
        {
            if (!state.boss.m_6084_() || STATES.get(encounter.id()) != state
                    || state.motionAttempt != skyfallStart) return;
            if (elapsed == SkyfallMotion.ringTick(ring))
            {
                skyfallArea(encounter, state, elapsed, ring + 2, ring);
                state.boss.m_5496_(SoundEvents.f_11913_, 0.70F, 1.0F + ring * 0.15F);
            }
        }
        if (!state.boss.m_6084_() || STATES.get(encounter.id()) != state
                || state.motionAttempt != skyfallStart) return;
        state.lastHit = state.hit;
        state.previousFeet = state.boss.m_20182_();
        state.previousYaw = state.lockedYaw;
        // THE RELEASE TICK DEPENDS ON WHETHER ANY SKYFALL PART HIT THE TARGET.
        if (elapsed >= SkyfallMotion.release(state.hit)) finish(encounter, state, tick, true);
    }

    // RESOLVES THE TRAVELLING WAVE (ring < 0) OR ONE OF THE RINGS OF SKYFALL.
    private static void skyfallArea(NewKingEncounter encounter, State state, int elapsed,
                                    int strike, int ring)
    {
        NewKingBossEntity boss = state.boss;
        MoveAttempt skyfallStart = state.motionAttempt;
        Vec3 origin = state.skyfallOrigin;
        if (origin == null) return;
        // THE WAVE SITS HALF A STEP BEHIND THE PROGRESS POINT WITH RADIUS 3 AND DEALS 2.25 ×
        // PANEL; A RING SITS ON THE POINT WITH ITS RADIUS + 1 AND DEALS 0.75 × PANEL. NOTHING RUNS
        // BEFORE THE ORIGIN IS SET AT ELAPSED 40.
        Vec3 center = SkyfallMotion.point(origin, state.lockedYaw,
                SkyfallMotion.progress(elapsed) - (ring < 0 ? 0.5D : 0.0D));
        double radius = ring < 0 ? 3.0D : SkyfallMotion.ringRadius(ring) + 1.0D;
        float damage = RoyalDamage.panel(boss) * (ring < 0 ? 2.25F : 0.75F);
        for (LivingEntity victim : encounter.validTargets(center, radius))
        {
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state
                    || state.motionAttempt != skyfallStart) return;
            if (victim instanceof NewKingBossEntity rival && evading(rival)) continue;
            if (!NewKingCombatRules.canBossHarm(boss, victim, encounter.participantIds())
                    || !boss.m_142582_(victim)) continue;
            if (ring < 0 ? !SkyfallMotion.waveTouches(elapsed, origin, state.lockedYaw,
                    victim.m_20191_())
                    : !SkyfallMotion.ringTouches(elapsed, ring, origin, state.lockedYaw,
                    victim.m_20191_())) continue;
            // THE CLAIM STOPS THE SAME STRIKE INDEX FROM HITTING ONE VICTIM TWICE WHILE THE WAVE
            // REMAINS ACTIVE OVER SEVERAL TICKS.
            if (!skyfallStart.claim(strike, victim.m_20148_())) continue;
            ParryLedger.consume(victim);
            state.resolvingStrike = strike;
            boolean landed;
            try
            {
                landed = UnifiedDamageService.deal(boss, victim,
                        boss.m_269291_().m_269333_(boss), damage,
                        ring < 0 ? "skyfall_wave" : "skyfall_ring", true);
            }
            finally { state.resolvingStrike = -1; }
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state
                    || state.motionAttempt != skyfallStart) return;
            skyfallStart.record(strike, victim.m_20148_(), landed,
                    ParryLedger.consume(victim));
            if (victim == state.target)
            {
                MoveTimeline.Outcome outcome = skyfallStart.outcome(strike);
                state.blocked |= outcome == MoveTimeline.Outcome.BLOCKED;
                if (outcome == MoveTimeline.Outcome.HIT)
                {
                    state.hit = true; state.ignoreRetreatUntil = encounter.level().m_46467_() + 15L;
                }
            }
        }
    }

    /**
     * RESOLVES THE STRIKES OF A TIMELINE MOVE IN ORDER, STOPPING AT THE FIRST STRIKE THE ATTEMPT
     * HAS NOT ENABLED. EACH STRIKE MAY CLASH AT ITS CUE, DEALS DAMAGE IN ITS CONTACT WINDOW,
     * ANNOUNCES THE NEXT STRIKE AT THE WINDOW'S END, AND MAY END THE MOVE EARLY WHEN ITS FOLLOW
     * FOR THE OUTCOME IS NOT NEXT_STRIKE.
     */
    private static void tickSwordContacts(NewKingEncounter encounter, State state, int elapsed, long tick)
    {
        MoveTimeline timeline = state.move.timeline;
        MoveAttempt claims = state.motionAttempt;
        for (int index = 0; index < timeline.strikes().size() && state.motionAttempt.enabled(index, timeline); ++index)
        {
            MoveTimeline.Strike strike = timeline.strikes().get(index);
            if (elapsed == strike.cue() && state.move != RoyalDuelMove.THRONE_SHADOW)
            {
                state.boss.setDuelStrikeYaw(state.boss.m_146908_());
                if (meetBlades(encounter, state, index, tick)) return;
            }
            // DAMAGE IS TESTED ON EVERY CONTACT TICK FOR THRONE SHADOW OR WHEN SWEEPS ARE ENABLED,
            // AND OTHERWISE ONLY ON THE CUE TICK.
            if (strike.contact().contains(elapsed) && (state.move == RoyalDuelMove.THRONE_SHADOW
                    || MoveMotion.SWEEP_ENABLED || elapsed == strike.cue()))
            {
                strike(encounter, state, index);
                if (!state.boss.m_6084_() || STATES.get(encounter.id()) != state
                        || state.motionAttempt != claims) return;
            }
            if (elapsed == strike.contact().to())
            {
                state.lastHit = state.motionAttempt.outcome(index) == MoveTimeline.Outcome.HIT;
                // A PLAIN SWORD ONLY ANNOUNCES ITS NEXT STRIKE WHEN THE LAST ONE LANDED.
                if (state.lastHit || state.move != RoyalDuelMove.SWORD) showStrike(encounter, state, index + 1);
                if (state.move == RoyalDuelMove.VICTORY && index == 1) state.boss.captureVictoryEcho();
            }
            MoveTimeline.Outcome outcome = state.motionAttempt.outcome(index);
            MoveTimeline.Follow follow = strike.follow(outcome);
            // AN OUTCOME WHOSE FOLLOW LEADS ELSEWHERE FINISHES THE MOVE ONCE ITS TRANSITION TICK
            // IS REACHED, SO LATER STRIKES ARE SKIPPED.
            if (elapsed >= strike.contact().to() && follow.next() != MoveTimeline.Next.NEXT_STRIKE
                    && elapsed >= strike.transitionAt(outcome))
            {
                finish(encounter, state, tick, true);
                return;
            }
        }
        // THE FEET AND YAW STORED HERE ARE THE PREVIOUS POSE THAT NEXT TICK'S SWEEP TESTS START
        // FROM.
        state.previousFeet = state.boss.m_20182_();
        state.previousYaw = state.boss.m_146908_();
        if (elapsed >= (state.move == RoyalDuelMove.THRONE_SHADOW
                ? ThroneShadowMotion.release(state.lastHit) : timeline.duration())) finish(encounter, state, tick, true);
    }

    /**
     * HANDS AN EXTERNAL MOVE TO ITS OWN RUNTIME AND RETURNS WHETHER IT STARTED; ANY OTHER MOVE
     * RETURNS FALSE.
     */
    private static boolean startExternal(NewKingEncounter encounter, State state)
    {
        return switch (state.move)
        {
            case MOON -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter, state.boss, state.target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.MOON_RITE);
            case HEAVY_LEAP -> BlazingSunLeapHandler.tryStartNewKing(state.boss, state.target);
            case METEOR -> DungeonMeteorFallAbility.tryStartRoyal(
                    encounter, state.boss, state.target);
            case CAVALRY -> IronCavalryHandler.tryStartBoss(encounter, state.boss, state.target);
            case FOX -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter, state.boss, state.target,
                    NewKingChampionAbilityRuntime.LoneKingTechnique.BLINK_ASSAULT);
            case WAR_STOMP ->
            {
                // THE STOMP RESERVES THE MAJOR SLOT ITSELF AND RELEASES IT IF IT FAILS TO START.
                if (!encounter.tryReserveMajor(state.boss,
                        RoyalDuelMove.WAR_STOMP.duration)) yield false;
                if (!NewKingWarStompAbility.tryStart(encounter, state.boss, state.target))
                {
                    encounter.releaseMajor(state.boss);
                    yield false;
                }
                yield true;
            }
            default -> false;
        };
    }

    /**
     * RESOLVES ONE STRIKE INDEX AGAINST EVERY VALID TARGET WITHIN REACH + 1. EACH VICTIM MUST PASS
     * THE HARM RULES, THE M_142582_ CHECK AND A SHAPE TEST; DAMAGE IS THEN SPLIT INTO PHYSICAL AND
     * MAGIC PARTS. FOR TIMELINE MOVES IT RECORDS THE OUTCOME PER VICTIM AND UPDATES HIT, LASTHIT
     * AND BLOCKED FOR THE TARGET.
     */
    private static void strike(NewKingEncounter encounter, State state, int strike)
    {
        NewKingBossEntity boss = state.boss;
        RoyalDuelMove move = state.move;
        MoveAttempt attempt = state.motionAttempt;
        boolean echo = move == RoyalDuelMove.VICTORY && strike == 1;
        boolean shadow = move == RoyalDuelMove.THRONE_SHADOW && strike == 1;
        boolean slam = RoyalMeleeProfile.slam(move, strike);
        double reach = echo ? 33.0D
                : move == RoyalDuelMove.VICTORY ? 14.2D
                : RoyalMeleeProfile.reach(move, strike);
        int elapsed = (int) (encounter.level().m_46467_() - state.start) - 6;
        // TIMELINE MOVES CALL THIS ON EVERY CONTACT TICK; SLASH EFFECTS AND SOUNDS ONLY ON THE HIT TICK.
        boolean onHitTick = move.timeline == null
                || elapsed == move.hitTick(strike);
        if (onHitTick && move != RoyalDuelMove.VICTORY
                && move != RoyalDuelMove.THRONE_SHADOW
                && move != RoyalDuelMove.SKYFALL)
            boss.captureDuelSlash(move, strike);
        float base = RoyalDamage.panel(boss) * (state.field ? FIELD_DAMAGE : 1.0F);
        for (LivingEntity victim : encounter.validTargets(boss.m_20182_(), reach + 1.0D))
        {
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state) return;
            if (victim instanceof NewKingBossEntity rival && evading(rival)) continue;
            if (!NewKingCombatRules.canBossHarm(boss, victim, encounter.participantIds())
                    || !boss.m_142582_(victim)) continue;
            // AHEAD AND ACROSS PROJECT THE VICTIM'S BOX CENTRE ONTO THE STRIKE DIRECTION AND ITS
            // SIDEWAYS AXIS: WITH DIRECTION (0, 0, 1) AND AN OFFSET OF (1, 0, 2), AHEAD IS 2 AND
            // ACROSS IS −1.
            Vec3 relative = victim.m_20191_().m_82399_().m_82546_(boss.m_20182_());
            double ahead = relative.f_82479_ * state.direction.f_82479_
                    + relative.f_82481_ * state.direction.f_82481_;
            double across = relative.f_82479_ * -state.direction.f_82481_
                    + relative.f_82481_ * state.direction.f_82479_;
            if (shadow)
            {
                double scale = ThroneShadowMotion.scale(
                        boss.getEncounterPhase().protectsCombatants());
                if (!ThroneShadowMotion.touches(elapsed, state.previousFeet,
                        boss.m_20182_(), state.lockedYaw, scale, victim.m_20191_())) continue;
            }
            else if (move.timeline != null
                    && (move == RoyalDuelMove.THRONE_SHADOW
                    || move == RoyalDuelMove.SKYFALL || MoveMotion.SWEEP_ENABLED))
            {
                // SWEEP TESTS WIDEN THE WEAPON PATH BY 6% WHEN THE PHASE PROTECTS COMBATANTS AND
                // 10% OTHERWISE; VICTORY IS NOT WIDENED.
                double factor = move == RoyalDuelMove.VICTORY ? 1.0D
                        : boss.getEncounterPhase().protectsCombatants() ? 1.06D : 1.10D;
                if (!MoveMotion.touches(
                        WeaponPath.load(move.timeline.id()), elapsed,
                        MoveMotion.point(state.previousFeet), state.previousYaw,
                        MoveMotion.point(boss.m_20182_()), boss.m_146908_(),
                        factor, victim.m_20191_(), MoveMotion.wakeOf(boss))) continue;
            }
            else if (echo ? !RoyalDuelMove.insideVictory(ahead, across,
                    victim.m_20186_() - boss.m_20186_(), victim.m_20191_().f_82292_ - boss.m_20186_())
                    : RoyalMeleeProfile.variant(move)
                        ? !RoyalMeleeProfile.inside(move, strike, ahead, across,
                                victim.m_20186_() - boss.m_20186_())
                        : relative.m_165924_() > reach
                        || Math.abs(victim.m_20186_() - boss.m_20186_()) > 3.5D
                        || !slam && ahead < 0.05D * relative.m_165924_()) continue;
            // A TIMELINE STRIKE HITS EACH VICTIM ONCE PER STRIKE INDEX, EVEN ACROSS SEVERAL
            // CONTACT TICKS.
            if (move.timeline != null && !state.motionAttempt.claim(strike, victim.m_20148_())) continue;
            if (move == RoyalDuelMove.AXE_BREAKER)
                DuelReads.breakGuard(victim, boss, strike == 1 ? 30 : 22);
            float stroke = base * (echo ? RoyalDuelMove.VICTORY_PHYSICAL : RoyalMeleeProfile.multiplier(move, strike));
            float magic = echo ? base * RoyalDuelMove.VICTORY_MAGIC : 0.0F;
            // MOON SPLITS ITS LATER STRIKES INTO A MAGIC PART.
            if (move == RoyalDuelMove.MOON)
            {
                // MOON'S FIRST STRIKE IS ALL PHYSICAL, THE SECOND HALF MAGIC AND LATER ONES ALL
                // MAGIC; A STROKE OF 8 ON THE SECOND GIVES 4 AND 4, BEFORE MADEPHYSICAL MOVES PART
                // OF THE MAGIC BACK.
                magic = strike == 0 ? 0.0F : strike == 1 ? stroke * 0.5F : stroke;
                stroke -= magic;
            }
            float madePhysical = RoyalDamage.madePhysical(boss, magic);
            float physical = stroke + madePhysical;
            float remainingMagic = magic - madePhysical;
            boolean delivered = false;
            if (move.timeline != null)
            {
                ParryLedger.consume(victim);
                state.resolvingStrike = strike;
            }
            try
            {
                if (physical > 0.0F)
                {
                    if (move != RoyalDuelMove.THRONE_SHADOW && move != RoyalDuelMove.SKYFALL)
                        victim.f_19802_ = 0;
                    final float amount = physical;
                    delivered = shadow ? RoyalDamage.withHalfArmor(victim,
                            () -> UnifiedDamageService.deal(boss, victim,
                                    boss.m_269291_().m_269333_(boss), amount,
                                    move.timeline.id(), true))
                            : move != RoyalDuelMove.THRONE_SHADOW && move != RoyalDuelMove.SKYFALL
                                    ? move == RoyalDuelMove.VICTORY
                                            ? RoyalDamage.withHalfArmor(victim, () -> victim.m_6469_(boss.m_269291_()
                                            .m_269333_(boss), amount))
                                            : victim.m_6469_(boss.m_269291_().m_269333_(boss), amount)
                                    : UnifiedDamageService.deal(boss, victim,
                                    boss.m_269291_().m_269333_(boss), amount, move.timeline.id(), true);
                }
                // THE PHYSICAL HIT MAY HAVE ENDED THE MOVE OR KILLED THE BOSS, SO THE MAGIC PART
                // IS DEALT ONLY WHILE THIS STATE AND ATTEMPT ARE STILL CURRENT.
                if (!boss.m_6084_() || STATES.get(encounter.id()) != state) return;
                if (move.timeline != null
                        && state.motionAttempt != attempt) return;
                if (remainingMagic > 0.0F)
                {
                    victim.f_19802_ = 0;
                    delivered = victim.m_6469_(boss.m_269291_().m_269104_(boss, boss), remainingMagic) || delivered;
                }
            }
            finally { state.resolvingStrike = -1; }
            // FOR TIMELINE MOVES THE RECORDED OUTCOME DECIDES THE RESULT: ON THE TARGET, DELIVERED
            // MEANS THE OUTCOME WAS HIT; ON OTHERS, A SPENT PARRY CANCELS DELIVERED.
            if (move.timeline != null)
            {
                boolean spent = ParryLedger.consume(victim);
                state.motionAttempt.record(strike, victim.m_20148_(), delivered, spent);
                if (victim == state.target)
                {
                    MoveTimeline.Outcome outcome = state.motionAttempt.outcome(strike);
                    state.lastHit = outcome == MoveTimeline.Outcome.HIT;
                    state.blocked |= outcome == MoveTimeline.Outcome.BLOCKED;
                    delivered = state.lastHit;
                }
                else if (spent) delivered = false;
            }
            if (delivered)
            {
                if (victim == state.target)
                {
                    state.hit = true;
                    state.lastHit = true;
                    state.ignoreRetreatUntil = encounter.level().m_46467_() + 15L;
                }
                Vec3 push = victim.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                // THE KNOCKBACK STRENGTH IS 1.10 FOR VICTORY'S ECHO, 0.85 FOR SLAMS AND 0.30
                // OTHERWISE, PUSHING THE VICTIM AWAY FROM THE BOSS ON THE FLAT PLANE.
                victim.m_147240_(echo ? 1.10D : slam ? 0.85D : 0.30D, -push.f_82479_, -push.f_82481_);
            }
        }
        // IMPACT EFFECTS AND SOUNDS RUN ONCE PER STRIKE, ON ITS HIT TICK, WHETHER OR NOT ANYONE
        // WAS HIT.
        if (!onHitTick) return;
        if (slam) boss.captureDuelImpact(move, boss.m_20182_(), reach);
        if (RoyalMeleeProfile.thrust(move, strike))
            boss.m_5496_(SoundEvents.f_12520_, 0.85F, move == RoyalDuelMove.SPEAR_DRIVE ? 0.80F : 1.25F);
        if (move == RoyalDuelMove.AXE_BREAKER && strike == 1)
            boss.m_5496_(SoundEvents.f_11668_, 0.70F, 0.65F);
        boss.m_5496_(slam || echo ? SoundEvents.f_12057_ : SoundEvents.f_12317_,
                echo ? 1.80F : 1.10F, echo ? 0.65F : strike == 1 ? 0.90F : 1.05F);
        if (echo)
            boss.m_5496_(SoundEvents.f_11913_, 1.20F, 0.65F);
    }

    /**
     * ENDS THE MOVE. BOTH PATHS RELEASE A STARTED MAJOR AND CLEAR MOTION, PRESENTATION AND READS.
     * A MOVE THAT DID NOT COMPLETE GETS 20 TICKS OF RECOVERY, A BUDGET REST AND THE SPACE INTENT.
     * A COMPLETED MOVE UPDATES THE BUDGET, HISTORY, CADENCE AND INTENT, AND SETS READYAT FROM THE
     * FLOW GAP.
     */
    private static void finish(NewKingEncounter encounter, State state, long tick, boolean completed)
    {
        RoyalDuelMove move = state.move;
        // STRAYED FEEDS LASTBLOCKED FOR THE MOON WEIGHT: FOR THRONE SHADOW IT IS WHETHER STRIKE 1
        // WAS BLOCKED, FOR OTHER MOVES A BLOCK WITH NO HIT.
        boolean strayed = move == RoyalDuelMove.THRONE_SHADOW
                ? state.motionAttempt != null
                        && state.motionAttempt.outcome(1) == MoveTimeline.Outcome.BLOCKED
                : state.blocked && !state.hit;
        state.motionAttempt = null;
        restore(state);
        state.boss.endDuelPresentation();
        DuelReads.clear(state.boss.m_20148_());
        if (completed) state.clashes = 0;
        state.meetFrom = null;
        if (move.major() && state.started) encounter.releaseMajor(state.boss);
        if (move == RoyalDuelMove.CAVALRY && state.started) state.cavalryEnded = tick;
        state.move = RoyalDuelMove.NONE;
        // THIS RECOVERY IS FINAL ONLY WHEN THE MOVE DID NOT COMPLETE; A COMPLETED MOVE OVERWRITES
        // READYAT WITH THE PACE BELOW.
        state.readyAt = tick + (completed ? move.recovery : 20);
        if (!completed)
        {
            state.budget.rest(tick);
            state.intent = RoyalTactics.Intent.SPACE;
            return;
        }
        // THE BUDGET COUNTS THE MOVE AS MOVEMENT ONLY IF HE ENDED AT LEAST 1 BLOCK FROM WHERE THE
        // CAST BEGAN.
        state.budget.completedMovement(move,
                state.castOrigin != null
                        && state.castOrigin.m_82557_(state.boss.m_20182_()) >= 1.0D);
        boolean hitLanded = move == RoyalDuelMove.THRONE_SHADOW ? state.lastHit : state.hit;
        state.lastBlocked = strayed;
        state.older = state.last;
        state.last = move;
        // THE TRACE LINE IS LOGGED ONLY WHEN THE NAMED SYSTEM PROPERTY IS SET TO TRUE.
        if (Boolean.getBoolean("fantasyweapons.royalAiTrace"))
            LoggerFactory.getLogger("RoyalDuel").info(
                    "encounter={} move={} duration={} hit={} blocked={} sight={} intent={} attacks={} moves={}",
                    encounter.id(), move, tick - state.start, state.hit, state.blocked,
                    state.boss.m_142582_(state.target), state.intent,
                    state.budget.attacks, state.budget.moves);
        state.cadence.completed(move, tick);
        // A SPACING LEAP MOVES HIM TO THE RANGED INTENT; ANY OTHER MOVE ASKS ROYALTACTICS USING
        // THE HIT RESULT, THE DISTANCE AND THE TARGET'S RETREAT.
        state.intent = move == RoyalDuelMove.LEAP && state.intent == RoyalTactics.Intent.SPACE
                ? RoyalTactics.Intent.RANGED
                : RoyalTactics.intent(move, hitLanded, state.boss.m_20270_(state.target), state.memory.retreating());
        if (!state.budget.active(tick) || !state.target.m_6084_()) state.budget.rest(tick);
        // EXTERNAL MOVES PACE BY HIT, WHICH RECORDHIT CAN SET; INTERNAL MOVES PACE BY WHETHER THE
        // LAST STRIKE LANDED. MAJORS ALSO MOVE MAJORREADY TO THE SAME TICK.
        int pace = RoyalDuelFlow.gap(move, move.external ? state.hit : state.lastHit, state.budget.active(tick));
        state.readyAt = tick + pace;
        if (move.major()) state.majorReady = tick + pace;
        state.nextPath = 0L;
        state.nextDecision = state.readyAt;
        state.prepared = RoyalDuelMove.NONE;
        if (state.field)
        {
            // IN THE FIELD A LANDED HIT MAY CHAIN INTO THE FOLLOW-UP; OTHERWISE HE RESTS.
            if (state.budget.attacks < FIELD_CHAIN && state.lastHit)
                state.prepared = state.followup;
            else { state.budget.rest(tick); state.readyAt = tick + move.recovery + FIELD_REST; }
            NewKingWeapons.equip(state.boss, RoyalDuelMove.NONE);
        }
    }

    /**
     * UNDOES WHAT COMMIT CHANGED, BUT ONLY IF THIS STATE TOOK OVER HIS MOTION; IT ALSO ZEROES
     * VELOCITY AND CLEARS OWNSMOTION, SO A SECOND CALL DOES NOTHING.
     */
    private static void restore(State state)
    {
        if (!state.ownsMotion) return;
        state.boss.m_21557_(state.savedNoAi);
        state.boss.m_20242_(state.savedGravity);
        state.boss.m_20256_(Vec3.f_82478_);
        state.boss.f_19864_ = true;
        state.ownsMotion = false;
    }

    private static Vec3 horizontal(NewKingBossEntity boss, LivingEntity target)
    {
        Vec3 value = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // WHEN THE TARGET IS WITHIN 0.1 BLOCKS HORIZONTALLY (0.01 SQUARED), THE DIRECTION FALLS
        // BACK TO HIS FACING SO NORMALIZING NEVER GETS A NEAR-ZERO VECTOR.
        if (value.m_82556_() < 0.01D) return Vec3.m_82498_(0.0F, boss.m_146908_());
        return value.m_82541_();
    }

    private static void face(NewKingBossEntity boss, LivingEntity target, float maxTurn)
    {
        Vec3 delta = target.m_20182_().m_82546_(boss.m_20182_());
        // THE WANTED YAW IS ATAN2(−DX, DZ) IN DEGREES, SO A TARGET STRAIGHT ALONG +X GIVES −90.
        // THE YAW THEN MOVES TOWARD IT BY AT MOST MAXTURN, AND BOTH ROTATION SETTERS COPY THE
        // RESULT.
        float desired = (float) (Math.atan2(-delta.f_82479_, delta.f_82481_) * 180.0D / Math.PI);
        boss.m_146922_(Mth.m_14148_(boss.m_146908_(), desired, maxTurn));
        boss.m_5616_(boss.m_146908_());
        boss.m_5618_(boss.m_146908_());
    }

    /**
     * PROGRESS IS CLAMPED TO 0..1. HORIZONTAL POSITION BLENDS ALONG A SMOOTHED CURVE WHILE HEIGHT
     * FOLLOWS A SINE ARC, SO AT PROGRESS 0.5 HE IS LEAP_HEIGHT ABOVE THE STRAIGHT LINE AND BACK ON
     * IT AT BOTH ENDS.
     */
    static Vec3 leapPosition(Vec3 start, Vec3 end, double progress)
    {
        double value = Mth.m_14008_(progress, 0.0D, 1.0D);
        Vec3 horizontal = start.m_165921_(end, RoyalDuelMove.smooth(value));
        return horizontal.m_82520_(
                0.0D,
                Math.sin(Math.PI * value) * RoyalDuelMove.LEAP_HEIGHT,
                0.0D
        );
    }

    /**
     * PICKS THE LEAP LANDING: 12 BLOCKS FROM THE TARGET UNDER THE SPACE INTENT, OTHERWISE 1.8.
     * EACH CANDIDATE IS DROPPED BY A RAY FROM 4 ABOVE TO 12 BELOW AND MUST BE WITHIN 6 OF HIS
     * HEIGHT. IT RETURNS NULL WHEN NONE QUALIFY, WHICH MAKES BEGIN REFUSE THE LEAP.
     */
    private static Vec3 landing(NewKingEncounter encounter, State state)
    {
        double range = state.intent == RoyalTactics.Intent.SPACE ? 12.0D : 1.8D;
        Vec3 best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Vec3 candidate : RoyalNavigation.candidates(
                state.boss.m_20182_(), state.target.m_20182_(),
                Vec3.m_82539_(encounter.center()), range, state.orbitSide, false,
                encounter.fieldRadius()))
        {
            HitResult floor = encounter.level().m_45547_(new ClipContext(
                    candidate.m_82520_(0.0D, 4.0D, 0.0D),
                    candidate.m_82520_(0.0D, -12.0D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, state.boss));
            if (floor.m_6662_() != HitResult.Type.BLOCK) continue;
            Vec3 landing = floor.m_82450_().m_82520_(0.0D, 0.02D, 0.0D);
            if (Math.abs(landing.f_82480_ - state.boss.m_20186_()) > 6.0D) continue;
            // THE WHOLE ARC MUST BE FREE OF COLLISIONS.
            boolean clear = true;
            // THE ARC IS CHECKED AT 60 EVENLY SPACED POINTS WITH HIS BOX MOVED TO EACH; ONE
            // COLLISION REJECTS THE LANDING.
            for (int step = 1; step <= 60; ++step)
            {
                Vec3 sample = leapPosition(state.leapStart, landing, step / 60.0D);
                if (encounter.level().m_186434_(state.boss, state.boss.m_20191_()
                        .m_82383_(sample.m_82546_(state.boss.m_20182_()))).iterator().hasNext())
                {
                    clear = false;
                    break;
                }
            }
            if (!clear) continue;
            // SCORE = 4 PER TARGET WITHIN 2.5, PLUS 2 PER BLOCK OF ERROR FROM THE WANTED RANGE,
            // PLUS 0.08 PER BLOCK FLOWN; THE LOWEST SCORE WINS.
            double score = encounter.validTargets(landing, 2.5D).size() * 4
                    + Math.abs(landing.m_82554_(state.target.m_20182_()) - range) * 2.0D
                    // LONGER FLIGHTS COST A LITTLE MORE.
                    + state.leapStart.m_82554_(landing) * 0.08D;
            if (score < bestScore)
            {
                bestScore = score;
                best = landing;
            }
        }
        return best;
    }

    /**
     * ALL DATA FOR ONE KING IN ONE ENCOUNTER. THE FINAL FIELDS ARE FIXED AT ENTRY; THE OTHERS ARE
     * REWRITTEN BY BEGIN, TICKMOVE, FINISH AND THE PUBLIC HOOKS. RIVAL KINGS READ EACH OTHER'S
     * INSTANCES.
     */
    private static final class State
    {
        final NewKingBossEntity boss;
        /**
         * HEALTH AT CREATION; BELOW 45% OF IT, CHOOSE FAVOURS THE LEAP AND THE PURSUING AXE.
         */
        final float entryHealth;
        /**
         * THE TICK THE STATE WAS MADE, PASSED TO THE CAVALRY READINESS CHECK.
         */
        final long entered;
        final RoyalTactics.Budget budget = new RoyalTactics.Budget();
        final Map<UUID, Threat> threat = new HashMap<>();
        RoyalTactics.Intent intent = RoyalTactics.Intent.PRESS;
        RoyalCombatMemory memory = new RoyalCombatMemory();
        final EnumMap<RoyalDuelMove, Long> cooldowns = new EnumMap<>(RoyalDuelMove.class);
        final RoyalPressureCadence cadence = new RoyalPressureCadence();
        final RoyalRepertoire repertoire = new RoyalRepertoire();
        /**
         * MOVES USABLE AT THE LAST BEGIN, HANDED TO THE REPERTOIRE WHEN THAT MOVE COMMITS.
         */
        Set<RoyalDuelMove> legalAtCommit = Set.of();
        /**
         * NON-MOBILITY MOVES SINCE THE LAST METEOR OR VICTORY, CAPPED AT 2; BELOW 2 THOSE TWO ARE
         * DAMPED.
         */
        int otherSinceShowpiece;
        BeaconSlashCast beacon;
        LivingEntity target;
        /**
         * OBSERVEDTARGET IS THE UUID THE CURRENT MEMORY BELONGS TO; MEETFROM IS THE RIVAL WHOSE
         * STRIKE HIS CURRENT MOVE WAS TIMED ONTO.
         */
        UUID observedTarget, meetFrom;
        Vec3 observed = Vec3.f_82478_;
        Vec3 direction = Vec3.f_82478_;
        Vec3 leapStart;
        Vec3 leapEnd;
        Vec3 pathDestination, pathFocus, pathSample, castOrigin, skyfallOrigin;
        /**
         * THE ACTIVE MOVE, OR NONE WHEN IDLE; LAST AND OLDER ARE THE TWO MOST RECENT COMPLETED
         * MOVES THAT CHOOSE DAMPS.
         */
        RoyalDuelMove move = RoyalDuelMove.NONE;
        RoyalDuelMove last = RoyalDuelMove.NONE;
        RoyalDuelMove older = RoyalDuelMove.NONE;
        /**
         * PREPARED IS TRIED FIRST AT THE NEXT DECISION IF STILL USABLE; FOLLOWUP IS THE PLANNED
         * NEXT MOVE, WEIGHTED × 1.25 IN CHOOSE.
         */
        RoyalDuelMove prepared = RoyalDuelMove.NONE;
        RoyalDuelMove followup = RoyalDuelMove.NONE;
        long cavalryEnded = Long.MIN_VALUE;
        long nextDecision;
        long ignoreRetreatUntil;
        /**
         * MIN_VALUE STAMPS MEAN THE MOTION MOVE HAS NEVER STARTED; THEIR READY CHECKS COMPARE
         * AGAINST THEM.
         */
        long beaconStarted = Long.MIN_VALUE;
        long shadowStarted = Long.MIN_VALUE;
        float lockedYaw;
        long skyfallStarted = Long.MIN_VALUE;
        /**
         * START IS BEGIN'S TICK − 6 + DRAW, SO ELAPSED = TICK − START − 6. READYAT STARTS AT
         * CREATION, SO A NEW STATE CAN ACT AT ONCE.
         */
        long start, readyAt, mobilityReady, majorReady, lastSample, retargetAt, nextPath;
        long pathIssued;
        /**
         * ORBITSIDE IS 1 OR −1 AND FLIPS WHEN A SLOT FAILS OR STALLS; STALLEDSAMPLES COUNTS
         * REPOSITION CALLS WITHOUT PROGRESS.
         */
        int orbitSide = 1, stalledSamples;
        /**
         * BLADE CLASHES SINCE THE LAST COMPLETED MOVE OR SEPARATION; AT 2 THE KINGS ALWAYS
         * SEPARATE.
         */
        int clashes;
        /**
         * FEINT MARKS THE CURRENT MOVE AS A FEINT; FEINTED MARKS THAT THE LAST MOVE WAS BROKEN OFF
         * AS ONE.
         */
        boolean feint, feinted;
        /**
         * MEET IS THE MOVE ANSWER CHOSE TO TIME ONTO A RIVAL'S STRIKE, USED LATER BY ACT.
         */
        RoyalDuelMove meet = RoyalDuelMove.NONE;
        long waitedGuard = Long.MIN_VALUE;
        long evadeUntil = Long.MIN_VALUE;
        /**
         * STARTED IS SET AT COMMIT. OWNSMOTION MEANS RESTORE MUST PUT BACK SAVEDNOAI AND
         * SAVEDGRAVITY. LASTBLOCKED FEEDS THE MOON WEIGHT.
         */
        boolean started, hit, lastHit, blocked, lastBlocked, ownsMotion, savedNoAi, savedGravity;
        /**
         * TRUE BY DEFAULT; ONLY THE LONE-KING SETUP REROLLS IT AND ONLY A COMMITTED METEOR CLEARS
         * IT.
         */
        boolean openingMeteorPending = true;
        boolean field;
        MoveAttempt motionAttempt;
        Vec3 previousFeet;
        float previousYaw;
        /**
         * THE STRIKE INDEX BEING DEALT RIGHT NOW, OR −1 OUTSIDE THE DAMAGE CALLS; RECORDBLOCK
         * READS IT.
         */
        int resolvingStrike = -1;
        State(NewKingBossEntity boss, long tick) { this.boss = boss; this.entered = tick; this.entryHealth = boss.m_21223_(); this.readyAt = tick; }
    }

    /**
     * A THREAT VALUE AND THE TICK IT WAS LAST UPDATED, FROM WHICH THE HALF-PER-100-TICKS DECAY IS
     * MEASURED.
     */
    private record Threat(double value, long tick) {}
}
