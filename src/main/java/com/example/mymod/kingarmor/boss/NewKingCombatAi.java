/*
 * Runs the per-tick combat logic for the boss encounter: the boss's movement and field strikes, a
 * conquest bonus and army buffs refreshed every 20 ticks, and each legion unit's targeting,
 * movement and attacks. Wound-up basic attacks are kept in a weak map keyed by the unit. Starting
 * one stores its state and sends a cue. Each tick advances it until it resolves at its wind tick,
 * and the entry is dropped eight ticks later or cancelled early with a cancel cue. tick() plans
 * directives once through NewKingArmyTactics and then sends each unit to either the soldier
 * routine or a champion routine for its kind, and the throttles live in each entity's persistent
 * data.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.combat.motion.MoveMotion;
import com.example.mymod.networking.LegionArtPacket;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NewKingCombatAi {
    /**
     * This is only read through Math.max with 14.0 below, so the boss's field-strike range works
     * out to 14 while this value stays under it.
     */
    private static final double BOSS_FIELD_REACH = 5.5;
    /**
     * These are the distances at which a unit stops moving and tries to attack. The reach stored
     * in BasicAttack (3.3 or 3.2) is larger and is checked when the hit resolves, so a target can
     * step back a little during the wind-up and still be struck.
     */
    private static final double SOLDIER_MELEE_REACH = 2.05;
    private static final double JINJUN_MELEE_REACH = 2.3;
    private static final double YUESHEN_MELEE_REACH = 2.2;
    /**
     * These are fixed modifier ids, so setModifier can remove the previous conquest modifier
     * before adding the new one, and the 20-tick updates replace each other instead of stacking.
     */
    private static final UUID CONQUEST_ARMOR = UUID.fromString("f621718e-a31a-4e84-9c90-7198f2cb6321");
    private static final UUID CONQUEST_TOUGHNESS = UUID.fromString("7124b5eb-69dc-4ed5-bfc8-785c88b5f3d8");
    private static final UUID CONQUEST_ATTACK = UUID.fromString("7737e9b0-2d59-463d-a527-0828345514db");
    private static final UUID CONQUEST_KNOCKBACK = UUID.fromString("8c399db0-c781-408e-999d-a54136dbb65a");
    /**
     * These are persistent-data keys. NEXT_ATTACK holds the tick from which readyToAttack passes
     * again, NEXT_STRAFE gates the Huguan reposition, and NEXT_TACTICAL_PATH is shared by both
     * pathing helpers. The PRIORITY_PATH keys remember the last goal given to moveToThrottled.
     */
    private static final String NEXT_ATTACK = "fantasyweapons:new_king_next_attack";
    private static final String NEXT_STRAFE = "fantasyweapons:new_king_next_strafe";
    private static final String NEXT_TACTICAL_PATH = "fantasyweapons:new_king_next_tactical_path";
    private static final String PRIORITY_PATH_X = "fantasyweapons:new_king_priority_path_x";
    private static final String PRIORITY_PATH_Y = "fantasyweapons:new_king_priority_path_y";
    private static final String PRIORITY_PATH_Z = "fantasyweapons:new_king_priority_path_z";
    /**
     * Holds at most one attack per unit, and a unit counts as mid-attack while it has an entry.
     * Because the map is a WeakHashMap, an entry does not keep its entity reachable.
     */
    private static final Map<OldKingdomLegionEntity, BasicAttack> BASIC_ATTACKS = new WeakHashMap<>();

    /**
     * This is true through both the wind-up and the eight-tick recovery after the hit resolves,
     * because the entry is only removed afterwards.
     */
    static boolean hasBasicAttack(OldKingdomLegionEntity warband) {
        return BASIC_ATTACKS.containsKey(warband);
    }

    /**
     * Holds the state of one attack. wind is the elapsed tick at which the hit resolves, and reach
     * is the largest distance allowed at that moment. contacts exists only for melee. damage stays
     * at -1 unless a siege start sets an override. yaw and pitch store the facing that is held
     * once tracking stops.
     */
    private static final class BasicAttack {
        final java.util.UUID encounter, target;
        final long start;
        final int wind, variant;
        final boolean bow;
        final double reach;
        final ContactSweep contacts;
        float damage = -1.0F;
        boolean resolved;
        float yaw, pitch;

        /**
         * The target and encounter are stored as UUIDs and looked up again each tick. variant is a
         * random 0 or 1 for melee and always 0 for a bow. wind == 10 is true only for the JINJUN
         * start, which selects that move set in ChampionMoves.basic.
         */
        BasicAttack(OldKingdomLegionEntity warband, LivingEntity target, int wind, boolean bow, double reach) {
            encounter = warband.getEncounterId();
            this.target = target.m_20148_();
            start = warband.m_9236_().m_46467_();
            this.wind = wind;
            this.bow = bow;
            this.reach = reach;
            this.variant = !bow && warband.m_217043_().m_188499_() ? 1 : 0;
            contacts = bow ? null : new ContactSweep(
                    ChampionMoves.basic(wind == 10, variant),
                    target.m_20148_(), 1.1D);
        }
    }

    /**
     * Refuses if the unit is already attacking or is interrupted. Only JINJUN, YUESHEN and HUGUAN
     * register an attack, so for any other kind the map lookup finds nothing and the method
     * returns false. The damage override applies only to melee, and bow shots ignore it.
     */
    static boolean startSiegeBasic(OldKingdomLegionEntity warband, LivingEntity target, float damage) {
        if (BASIC_ATTACKS.containsKey(warband) || basicInterrupted(warband))
            return false;
        switch (warband.getLegionKind()) {
            case JINJUN -> startBasicAttack(warband, target, 10, false, 3.3D);
            case YUESHEN -> startBasicAttack(warband, target, 8, false, 3.2D);
            case HUGUAN -> startBasicAttack(warband, target, 12, true, 32.0D);
            default -> {
            }
        }
        BasicAttack attack = BASIC_ATTACKS.get(warband);
        if (attack != null && !attack.bow)
            attack.damage = damage;
        return attack != null;
    }

    /**
     * Returns true while an attack still controls the unit this tick, so the caller should skip
     * its other AI.
     */
    static boolean tickSiegeBasic(NewKingEncounter encounter, OldKingdomLegionEntity warband) {
        return tickBasicAttack(encounter, warband);
    }

    /**
     * Facing is applied with elapsed 0 so yaw and pitch are captured before the first tick. The
     * m_6672_ call on the main hand made for bows is matched by m_5810_ when the attack resolves
     * or is cancelled.
     */
    private static void startBasicAttack(OldKingdomLegionEntity warband, LivingEntity target, int wind, boolean bow, double reach) {
        BasicAttack attack = new BasicAttack(warband, target, wind, bow, reach);
        BASIC_ATTACKS.put(warband, attack);
        FacingFootwork.stop(warband);
        faceBasicAttack(warband, target, attack, 0L);
        if (bow)
            warband.m_6672_(InteractionHand.MAIN_HAND);
        ChampionArts.cue(warband, bow ? LegionArtPacket.Cue.DRAW : LegionArtPacket.Cue.STRIKE, wind, attack.variant,
                warband.m_20182_(), target.m_20182_(), new int[] { target.m_19879_() });
    }

    /**
     * Iterates over a copy of the keys because the cancel removes map entries, and stops at the
     * first unit whose UUID matches. Returns false when no unit with that id is attacking.
     */
    static boolean cancelBasicAttack(UUID warband) {
        for (OldKingdomLegionEntity candidate : List.copyOf(BASIC_ATTACKS.keySet()))
            if (candidate.m_20148_().equals(warband)) {
                cancelBasicAttack(candidate);
                return true;
            }
        return false;
    }

    /**
     * Removing the entry first makes any repeated cancel a no-op. The BASIC_CANCEL cue uses the
     * unit's own position for both points and is sent even when the cancel lands in the recovery
     * window after the hit.
     */
    private static void cancelBasicAttack(OldKingdomLegionEntity warband) {
        BasicAttack attack = BASIC_ATTACKS.remove(warband);
        if (attack != null) {
            if (attack.bow)
                warband.m_5810_();
            ChampionArts.cue(warband, LegionArtPacket.Cue.BASIC_CANCEL, 0, 0, warband.m_20182_(),
                    warband.m_20182_());
        }
    }

    /**
     * The snapshot keeps every key reachable for the whole loop, and each cancel removes only its
     * own entry, so the lookup for the remaining units still finds their attacks.
     */
    static void cancelBasicAttacks(UUID encounter) {
        for (OldKingdomLegionEntity warband : List.copyOf(BASIC_ATTACKS.keySet()))
            if (BASIC_ATTACKS.get(warband).encounter.equals(encounter))
                cancelBasicAttack(warband);
    }

    /**
     * Sends one cancel cue for each unit that was attacking.
     */
    static void cancelAllBasicAttacks() {
        for (OldKingdomLegionEntity warband : List.copyOf(BASIC_ATTACKS.keySet()))
            cancelBasicAttack(warband);
    }

    /**
     * A unit in its entrance, pinned by DuelReads, under super armor, failing m_6084_, or passing
     * m_21525_ or m_20159_ can neither start nor continue a basic attack. In that case the start
     * is refused, and the tick and facing paths cancel the attack.
     */
    private static boolean basicInterrupted(OldKingdomLegionEntity warband) {
        return !warband.m_6084_() || warband.m_21525_()
                || warband.getEntranceTicks() > 0
                || warband.m_20159_() || DuelReads.pinned(warband)
                || NewKingAbilityRuntime.hasSuperArmor(warband);
    }

    /**
     * Holds the attack facing outside tickBasicAttack. If the target is missing or fails m_6084_,
     * the attack is cancelled only while unresolved, so the recovery after a landed hit still
     * plays out. A non-server level counts as a missing target.
     */
    static void maintainBasicFacing(OldKingdomLegionEntity warband) {
        BasicAttack attack = BASIC_ATTACKS.get(warband);
        if (attack == null)
            return;
        if (basicInterrupted(warband)) {
            cancelBasicAttack(warband);
            return;
        }
        if (!(warband.m_9236_() instanceof ServerLevel level)
                || !(level.m_8791_(attack.target) instanceof LivingEntity target)
                || !target.m_6084_()) {
            if (!attack.resolved)
                cancelBasicAttack(warband);
            return;
        }
        faceBasicAttack(warband, target, attack, level.m_46467_() - attack.start);
    }

    /**
     * Tracks the target until three ticks before the wind tick and then holds the stored angles.
     * With wind 10, it tracks for elapsed 0 to 6 and holds from 7 onward. Bows track for the whole
     * attack. The stored yaw goes to all three rotation setters, and the look target is placed 8
     * units ahead along the held direction instead of on the target.
     */
    private static void faceBasicAttack(OldKingdomLegionEntity warband, LivingEntity target, BasicAttack attack,
            long elapsed) {
        FacingFootwork.stop(warband);
        if (attack.bow || elapsed < attack.wind - 3L) {
            warband.m_21391_(target, 35.0F, 35.0F);
            attack.yaw = warband.m_6080_();
            attack.pitch = warband.m_146909_();
        }
        warband.m_146922_(attack.yaw);
        warband.m_5618_(attack.yaw);
        warband.m_5616_(attack.yaw);
        warband.m_146926_(attack.pitch);
        Vec3 aim = Vec3.m_82498_(attack.pitch, attack.yaw);
        warband.m_21563_().m_24964_(warband.m_146892_().m_82549_(aim.m_82490_(8.0D)));
    }

    /**
     * Returns false when there is no attack, when the attack is cancelled for a wrong encounter or
     * an interruption, or on the tick its entry is removed. Losing the target before resolution,
     * failing canBossHarm, or a bow target showing a DuelReads guard also cancels the attack, but
     * returns true, so the unit does nothing else that tick.
     */
    private static boolean tickBasicAttack(NewKingEncounter encounter, OldKingdomLegionEntity warband) {
        BasicAttack attack = BASIC_ATTACKS.get(warband);
        if (attack == null)
            return false;
        if (!attack.encounter.equals(encounter.id()) || basicInterrupted(warband)) {
            cancelBasicAttack(warband);
            return false;
        }
        long elapsed = warband.m_9236_().m_46467_() - attack.start;
        LivingEntity target = encounter.level().m_8791_(attack.target) instanceof LivingEntity living ? living : null;
        if (!attack.resolved
                && (target == null || !target.m_6084_()
                        || !NewKingCombatRules.canBossHarm(warband, target,
                                encounter.participantIds())
                        || attack.bow && DuelReads.guardOf(target, warband.m_9236_().m_46467_()) != null)) {
            cancelBasicAttack(warband);
            return true;
        }
        // The contact sweep is advanced every tick, both before and after resolution.
        if (attack.contacts != null)
            attack.contacts.beginTick(warband);
        if (target != null && target.m_6084_())
            faceBasicAttack(warband, target, attack, elapsed);
        else
            FacingFootwork.stop(warband);
        // Resolves exactly once. The target cannot be null here, because a missing target cancels
        // the attack earlier while it is unresolved.
        if (!attack.resolved && elapsed >= attack.wind) {
            attack.resolved = true;
            if (attack.bow)
                warband.m_5810_();
            // The empty statement means no hit. This happens when a bow is beyond reach, when
            // melee is beyond reach with MoveMotion.SWEEP_ENABLED off, or when melee fails the
            // m_148306_ check. With the sweep on, melee skips the distance cut and passes the
            // in-reach result to the contact test. A positive damage override is applied through
            // m_6469_, and otherwise m_7327_ is used.
            if ((attack.bow || !MoveMotion.SWEEP_ENABLED)
                    && warband.m_20270_(target) > attack.reach
                    || !attack.bow && !warband.m_21574_().m_148306_(target))
                ;
            else if (attack.bow)
                warband.m_6504_(target, 1.0F);
            else if (attack.contacts.test(warband, target, (int) elapsed, warband.m_20270_(target) <= attack.reach))
                attack.contacts.damage(target, (int) elapsed,
                        () -> attack.damage > 0.0F
                                ? target.m_6469_(warband.m_269291_().m_269333_(warband), attack.damage)
                                : warband.m_7327_(target));
        }
        // With wind 10, the hit resolves at elapsed 10 and the entry is removed at 18. Returning
        // false on that tick lets the normal AI run straight away.
        if (elapsed >= attack.wind + 8L) {
            BASIC_ATTACKS.remove(warband);
            return false;
        }
        return true;
    }

    private NewKingCombatAi() {
    }

    /**
     * Does nothing while the boss is dead, unless the encounter is a sandbox. The conquest and
     * buff refresh run when the boss's f_19797_ value is a multiple of 20.
     */
    static void tick(NewKingEncounter encounter) {
        NewKingBossEntity boss = encounter.boss();
        boolean bossAlive = boss != null && boss.m_6084_();
        if (!bossAlive && !encounter.isSandbox())
            return;
        if (bossAlive && boss.f_19797_ % 20 == 0) {
            updateConquest(encounter, boss);
            applyArmyBuffs(encounter, boss);
        }
        if (bossAlive
                && encounter.phase() != NewKingEncounterPhase.LONE_KING
                && !NewKingAbilityRuntime.hasSuperArmor(boss)
                && !NewKingWarStompAbility.isActive(boss)
                && !LoneKingAbilityDirector.fieldBusy(boss))
            tickBossMovement(encounter, boss);

        // Directives are planned once for all units before the loop and are looked up by UUID.
        List<OldKingdomLegionEntity> legions = encounter.factionLegionEntities();
        Map<UUID, NewKingArmyTactics.Directive> directives = NewKingArmyTactics.plan(encounter, legions);
        for (OldKingdomLegionEntity warband : legions) {
            // A unit with an active basic attack is controlled by that attack this tick.
            if (tickBasicAttack(encounter, warband))
                continue;
            // Here a pin skips only champions, so pinned soldiers still move and strike.
            if (!warband.m_6084_() || warband.m_21525_()
                    || warband.getEntranceTicks() > 0
                    || NewKingAbilityRuntime.hasSuperArmor(warband)
                    || warband.isChampion() && DuelReads.pinned(warband))
                continue;
            NewKingArmyTactics.Directive directive = directives.get(warband.m_20148_());
            // A committed grapple focus overrides the directive for both the target and the
            // position, so the directive is only read when there is no focus.
            LivingEntity committedGrapple = DuelReads.focusOf(warband);
            LivingEntity target = committedGrapple != null ? committedGrapple
                    : directive == null ? null
                            : directive.target();
            warband.m_6710_(target);
            // Without a target, the flag set by m_21561_ is cleared and the unit stands still.
            if (target == null) {
                warband.m_21561_(false);
                FacingFootwork.stop(warband);
                continue;
            }
            warband.m_21561_(true);
            // A successful officer leap uses up the unit's turn.
            if (warband.isBannerOfficer() && warband.tryOfficerLeap(target)) {
                encounter.tryOfficerVoice(warband);
                continue;
            }
            Vec3 position = committedGrapple != null
                    ? committedGrapple.m_20182_()
                    : directive.position();
            // A refuge point from TeamTactics overrides the goal and is also passed to Huguan,
            // which moves there first.
            Vec3 withdrawal = TeamTactics.refuge(warband);
            if (withdrawal != null)
                position = withdrawal;
            if (!warband.isChampion()) {
                tickSoldier(warband, target, position);
                continue;
            }
            // There is no default branch, so a champion of any other kind takes no further action.
            switch (warband.getLegionKind()) {
                case JINJUN -> tickJinjun(encounter, warband, target, position);
                case YUESHEN -> tickYueshen(warband, target, position);
                case HUGUAN -> tickHuguan(encounter, warband, target, position, withdrawal);
            }
        }
    }

    /**
     * A practice loop against a dummy. Unlike tick(), it does not check entrance ticks. The inline
     * JINJUN branch matches tickJinjun without the leash back to the boss.
     */
    static void tickPractice(NewKingEncounter encounter, OldKingdomLegionEntity warband, LivingEntity dummy) {
        if (tickBasicAttack(encounter, warband)
                || !warband.m_6084_()
                || !dummy.m_6084_() || warband.m_21525_()
                || NewKingAbilityRuntime.hasSuperArmor(warband)
                || DuelReads.pinned(warband))
            return;
        warband.m_6710_(dummy);
        warband.m_21561_(true);
        Vec3 position = dummy.m_20182_();
        switch (warband.getLegionKind()) {
            case JINJUN -> {
                if (warband.m_20270_(dummy) <= 2.3D && warband.m_21574_().m_148306_(dummy)) {
                    FacingFootwork.stop(warband);
                    if (readyToAttack(warband, 18))
                        startBasicAttack(warband, dummy, 10, false, 3.3D);
                } else
                    moveToPosition(warband, dummy, position, 1.14D, 1.5D);
            }
            case YUESHEN -> tickYueshen(warband, dummy, position);
            case HUGUAN -> tickHuguan(encounter, warband, dummy, position, null);
        }
    }

    /**
     * Keeps the current target if it passes m_6084_, is a valid foe for the active mode (siege
     * champion foe, sandbox foe, or participant or summon) and is within range; squared distances
     * are compared. Otherwise it picks the nearest entry from validTargets, or null if there is
     * none.
     */
    static LivingEntity selectTarget(NewKingEncounter encounter, Vec3 position, double range, LivingEntity current) {
        if (current != null && current.m_6084_() && (encounter.siegeCombat() != null
                ? encounter.siegeCombat().championFoe(current)
                : encounter.isSandbox()
                        ? encounter.isSandboxFoe(current)
                        : NewKingCombatRules.isParticipantOrSummon(current, encounter.participantIds()))
                && current.m_20238_(position) <= range * range)
            return current;
        return encounter.validTargets(position, range).stream()
                .min(Comparator.comparingDouble(entity -> entity.m_20238_(position)))
                .orElse(null);
    }

    /**
     * Movement follows a repeating cycle of 86 ticks, or 54 when lone. In the non-lone cycle,
     * ticks 62 to 77 are a 16-tick pause where the boss only looks at a target more than 3.2 away.
     * When too close, it backs off 5 units and sidesteps 1.95 units (3 × 0.65), with the side
     * chosen by the parity of m_19879_. Otherwise it approaches.
     */
    private static void tickBossMovement(NewKingEncounter encounter, NewKingBossEntity boss) {
        LivingEntity target = selectTarget(encounter, boss.m_20182_(), 96.0D, boss.m_21188_());
        boss.m_6710_(target);
        if (target == null) {
            FacingFootwork.stop(boss);
            return;
        }
        double distance = boss.m_20270_(target);
        boolean lone = encounter.phase() == NewKingEncounterPhase.LONE_KING;
        int phase = Math.floorMod(boss.f_19797_, lone ? 54 : 86);
        if (!lone && phase >= 62 && phase < 78 && distance > 3.2D) {
            FacingFootwork.stop(boss);
            boss.m_21563_().m_24960_(target, 25.0F, 25.0F);
        } else if (distance < (lone ? 2.5D : 4.0D)) {
            Vec3 away = safeHorizontal(boss.m_20182_().m_82546_(target.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_).m_82490_(
                    (boss.m_19879_() & 1) == 0 ? 0.65D : -0.65D);
            moveFacing(boss, target,
                    boss.m_20182_().m_82549_(away.m_82490_(lone ? 2.5D : 5.0D))
                            .m_82549_(side.m_82490_(3.0D)),
                    lone ? 1.22D : 0.92D, 4, 4.0D);
        } else {
            Vec3 goal = target.m_20182_();
            // Within 12 units, the approach goal becomes a point 5.5 units out from the target on
            // the boss's side, shifted 4 units sideways. The side flips every 50 ticks, so the
            // boss circles instead of closing in.
            if (!lone && distance < 12.0D) {
                Vec3 away = safeHorizontal(boss.m_20182_().m_82546_(target.m_20182_()));
                Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_).m_82490_(
                        (boss.f_19797_ / 50 & 1) == 0 ? 1.0D : -1.0D);
                goal = target.m_20182_().m_82549_(away.m_82490_(5.5D))
                        .m_82549_(side.m_82490_(4.0D));
            }
            moveFacing(boss, target, goal, lone ? 1.28D : 0.83D, 4, 4.0D);
        }
        // Evaluates to 14. If fieldStrike returns true, footwork is stopped so the strike is not
        // carried along by movement.
        double reach = Math.max(BOSS_FIELD_REACH, 14.0D);
        if (distance <= reach && boss.m_21574_().m_148306_(target)
                && LoneKingAbilityDirector.fieldStrike(encounter, boss, target,
                        boss.m_9236_().m_46467_()))
            FacingFootwork.stop(boss);
    }

    /**
     * Plain soldiers use the vanilla m_7327_ hit with no wind-up, at most once every 20 ticks
     * through the shared NEXT_ATTACK cooldown. Otherwise they path to the directive point and
     * count as arrived within 1.25.
     */
    private static void tickSoldier(OldKingdomLegionEntity warband, LivingEntity target, Vec3 position) {
        if (warband.m_20270_(target) <= SOLDIER_MELEE_REACH && warband.m_21574_().m_148306_(target)) {
            FacingFootwork.stop(warband);
            if (readyToAttack(warband, 20))
                warband.m_7327_(target);
        } else
            moveToPosition(warband, target, position, 1.1D, 1.25D);
    }

    /**
     * Leash: when the unit is more than 20 from the boss and its target is more than 16 from the
     * boss, it returns toward the boss instead of fighting. In a sandbox without a boss,
     * bossDistance is 0 and the leash never triggers.
     */
    private static void tickJinjun(NewKingEncounter encounter, OldKingdomLegionEntity warband, LivingEntity target, Vec3 position) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null && !encounter.isSandbox())
            return;
        double bossDistance = boss == null ? 0.0D : warband.m_20270_(boss);
        if (boss != null && bossDistance > 20.0D && target.m_20270_(boss) > 16.0D) {
            moveToThrottled(warband, boss.m_20182_(), 1.15D, 5, 4.0D);
            return;
        }
        if (warband.m_20270_(target) <= JINJUN_MELEE_REACH && warband.m_21574_().m_148306_(target)) {
            FacingFootwork.stop(warband);
            if (readyToAttack(warband, 18))
                startBasicAttack(warband, target, 10, false, 3.3D);
        } else
            moveToPosition(warband, target, position, 1.14D, 1.5D);
    }

    /**
     * Kites the target. Under 3.5 it backs away 5.5 units while facing the target, and it starts a
     * strike only when also under 2.2, so the attack begins during the retreat.
     */
    private static void tickYueshen(OldKingdomLegionEntity warband, LivingEntity target, Vec3 position) {
        double distance = warband.m_20270_(target);
        if (distance < 3.5D) {
            Vec3 away = safeHorizontal(warband.m_20182_().m_82546_(target.m_20182_()));
            moveFacing(warband, target, warband.m_20182_().m_82549_(away.m_82490_(5.5D)),
                    1.12D, 5, 3.0D);
            if (distance < YUESHEN_MELEE_REACH && warband.m_21574_().m_148306_(target)
                    && readyToAttack(warband, 20))
                startBasicAttack(warband, target, 8, false, 3.2D);
        } else
            moveToPosition(warband, target, position, 1.09D, 1.8D);
    }

    /**
     * When FoxSniper.tick returns true, it handles this tick. Otherwise the unit first reaches a
     * refuge more than 1.5 away (2.25 squared). Under 10 it retreats 7 units and strafes 5, with
     * the point kept inside by keepInside. Farther out it repositions at most every 35 ticks
     * through NEXT_STRAFE.
     */
    private static void tickHuguan(NewKingEncounter encounter, OldKingdomLegionEntity warband, LivingEntity target, Vec3 position, Vec3 refuge) {
        warband.m_21561_(true);
        double distance = warband.m_20270_(target);
        long tick = warband.m_9236_().m_46467_();
        if (FoxSniper.tick(encounter, warband, target, tick))
            return;
        if (refuge != null && warband.m_20238_(refuge) > 2.25D)
            moveFacing(warband, target, refuge, 1.25D, 5, 3.0D);
        else if (distance < 10.0D) {
            Vec3 away = safeHorizontal(warband.m_20182_().m_82546_(target.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0D, away.f_82479_).m_82490_(
                    (warband.m_19879_() & 1) == 0 ? 1.0D : -1.0D);
            moveFacing(warband, target,
                    ChampionArts.keepInside(warband, warband.m_20182_().m_82549_(away.m_82490_(7.0D)).m_82549_(side.m_82490_(5.0D))),
                    1.25D, 5, 3.0D);
        } else if (tick >= warband.getPersistentData().m_128454_(NEXT_STRAFE)) {
            moveToPosition(warband, target, position, 1.13D, 2.2D);
            warband.getPersistentData().m_128356_(NEXT_STRAFE, tick + 35L);
        }
        warband.m_21563_().m_24960_(target, 45.0F, 35.0F);
        // readyToAttack is evaluated last, so the 30-tick cooldown is consumed only when range and
        // the guard check already pass.
        if (distance <= 32.0D && DuelReads.guardOf(target, tick) == null
                && readyToAttack(warband, 30)) startBasicAttack(warband, target, 12, true, 32.0D);
    }

    /**
     * Looks at the target and stops inside the arrival radius. A HUGUAN champion tries
     * FacingFootwork first. Otherwise repaths are throttled to every 7 to 10 ticks (7 plus
     * m_19879_ mod 4) unless m_26571_ on the navigation reports true. If pathing to the point
     * fails and the target is more than 8 away (64 squared), the unit paths to the target itself.
     */
    private static void moveToPosition(OldKingdomLegionEntity warband, LivingEntity target, Vec3 position, double speed, double reach) {
        warband.m_21563_().m_24960_(target, 35.0F, 35.0F);
        if (warband.m_20238_(position) <= reach * reach) {
            FacingFootwork.stop(warband);
            return;
        }
        if (warband.isChampion()
                && warband.getLegionKind() == OldKingdomLegionKind.HUGUAN
                && FacingFootwork.move(warband, target, position, speed, reach))
            return;
        long tick = warband.m_9236_().m_46467_();
        if (tick < warband.getPersistentData().m_128454_(NEXT_TACTICAL_PATH)
                && !warband.m_21573_().m_26571_())
            return;
        warband.getPersistentData().m_128356_(NEXT_TACTICAL_PATH,
                tick + 7L + Math.floorMod(warband.m_19879_(), 4));
        if (!warband.m_21573_().m_26519_(position.f_82479_, position.f_82480_, position.f_82481_, speed)
                && warband.m_20280_(target) > 64.0D)
            warband.m_21573_().m_5624_(target, speed);
    }

    /**
     * reach is compared with the squared distance the goal has shifted, so a reach of 4 forces a
     * repath once the goal moves 2 units. The schedule key is shared with moveToPosition, so a
     * call to either helper postpones the other.
     */
    private static void moveToThrottled(Mob mob, Vec3 position, double speed, int interval, double reach) {
        long tick = mob.m_9236_().m_46467_();
        CompoundTag data = mob.getPersistentData();
        boolean hasPrevious = data.m_128441_(PRIORITY_PATH_X) && data.m_128441_(PRIORITY_PATH_Y)
                && data.m_128441_(PRIORITY_PATH_Z);
        double dx = hasPrevious ? data.m_128459_(PRIORITY_PATH_X) - position.f_82479_ : 0.0D;
        double dy = hasPrevious ? data.m_128459_(PRIORITY_PATH_Y) - position.f_82480_ : 0.0D;
        double dz = hasPrevious ? data.m_128459_(PRIORITY_PATH_Z) - position.f_82481_ : 0.0D;
        // A goal that moved far enough from the last one repaths immediately, ignoring the throttle.
        boolean retarget = !hasPrevious || dx * dx + dy * dy + dz * dz >= reach;
        long next = data.m_128454_(NEXT_TACTICAL_PATH);
        if (!retarget && tick < next && !mob.m_21573_().m_26571_())
            return;
        data.m_128347_(PRIORITY_PATH_X, position.f_82479_);
        data.m_128347_(PRIORITY_PATH_Y, position.f_82480_);
        data.m_128347_(PRIORITY_PATH_Z, position.f_82481_);
        data.m_128356_(NEXT_TACTICAL_PATH, tick + interval + Math.floorMod(mob.m_19879_(), 3));
        mob.m_21573_().m_26519_(position.f_82479_, position.f_82480_, position.f_82481_, speed);
    }

    /**
     * FacingFootwork is tried first with a zero reach. Throttled pathing is used only when it
     * declines.
     */
    private static void moveFacing(Mob mob, LivingEntity target, Vec3 position, double speed, int interval, double reach) {
        if (!FacingFootwork.move(mob, target, position, speed, 0.0D))
            moveToThrottled(mob, position, speed, interval, reach);
    }

    /**
     * Counts the living non-player entities within 50 of the boss's bounding box. The boss itself,
     * entities carrying the encounter key, and ExpeditionLegionEntity units other than
     * non-retreating captains are excluded. With 12 layers, the bonuses are armor +6, toughness
     * +12, attack +6 and knockback +1.2. The caps are 30 layers for the first two and 20 for the
     * others.
     */
    private static void updateConquest(NewKingEncounter encounter, NewKingBossEntity boss) {
        ServerLevel level = encounter.level();
        AABB bounds = boss.m_20191_().m_82400_(50.0D);
        int layers = level.m_6443_(LivingEntity.class, bounds,
                entity -> entity != boss && entity.m_6084_()
                        && (!(entity instanceof Player))
                        && (!(entity instanceof ExpeditionLegionEntity warband)
                                || warband.isCaptain() && !warband.isRetreating())
                        && !entity.getPersistentData().m_128403_("fantasyweapons:new_king_encounter"))
                .size();
        boss.setConquestLayers(layers);
        setModifier(boss.m_21051_(Attributes.f_22284_), CONQUEST_ARMOR, "NewKingConquestArmor",
                Math.min(30, layers) * 0.5D);
        setModifier(boss.m_21051_(Attributes.f_22285_), CONQUEST_TOUGHNESS, "NewKingConquestToughness",
                Math.min(30, layers));
        setModifier(boss.m_21051_(Attributes.f_22281_), CONQUEST_ATTACK, "NewKingConquestAttack",
                Math.min(20, layers) * 0.5D);
        setModifier(boss.m_21051_(Attributes.f_22278_), CONQUEST_KNOCKBACK, "NewKingConquestKnockback",
                Math.min(20, layers) * 0.1D);
    }

    /**
     * Runs every 20 ticks, while the effects last 40, so they overlap and do not lapse between
     * calls. A living YUESHEN soldier adds 1.0 through m_5634_ per call. The effect applied for
     * 200 ticks is refreshed only when it is missing or has 100 or fewer ticks left.
     */
    private static void applyArmyBuffs(NewKingEncounter encounter, NewKingBossEntity boss) {
        boss.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, true, false, false));
        if (encounter.livingSoldierCount(OldKingdomLegionKind.YUESHEN) > 0)
            boss.m_5634_(1.0F);
        if (encounter.livingSoldierCount(OldKingdomLegionKind.HUGUAN) > 0) {
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 40, 0, true, false, true));
            MobEffectInstance strength = boss.m_21124_(MobEffects.f_19600_);
            if (strength == null || strength.m_19557_() <= 100)
                boss.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 0, true, false, true));
        }
    }

    /**
     * Always removes the old modifier by id first. An amount of zero or less therefore leaves the
     * attribute with no conquest bonus, and a null attribute is skipped.
     */
    private static void setModifier(AttributeInstance attribute, UUID id, String name, double amount) {
        if (attribute == null)
            return;
        attribute.m_22120_(id);
        if (amount <= 0.0D)
            return;
        attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
    }

    /**
     * Checks and sets in one step, so a true result starts the cooldown. With cooldown 20 at tick
     * 100, the next true result comes at tick 120. Every caller for an entity shares the same
     * NEXT_ATTACK key.
     */
    private static boolean readyToAttack(LivingEntity entity, int cooldown) {
        long tick = entity.m_9236_().m_46467_();
        if (tick < entity.getPersistentData().m_128454_(NEXT_ATTACK))
            return false;
        entity.getPersistentData().m_128356_(NEXT_ATTACK, tick + cooldown);
        return true;
    }

    /**
     * Drops the vertical part. A horizontal vector shorter than 0.1 (squared length under 0.01) is
     * replaced by unit +X, so entities standing on top of each other still get a direction to move
     * away along.
     */
    private static Vec3 safeHorizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0D, 0.0D, 1.0D);
        return horizontal.m_82556_() < 0.01D ? new Vec3(1.0D, 0.0D, 0.0D) : horizontal.m_82541_();
    }
}
