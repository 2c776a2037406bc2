/*
 * Each call steers one encounter's expedition legions. In the LONE_KING_TRANSITION, LONE_KING,
 * VICTORY and RESETTING phases, every legion that passes m_6084_ walks to its own fixed point on a
 * ring around the encounter center. In other phases the code keeps only the active legions and
 * reassigns targets when the encounter asks for it or a held target fails m_6084_. Each active
 * legion then runs the melee or the archer routine. Two values in each legion's persistent data
 * are shared across ticks: NEXT_ATTACK gates melee swings and archer draws, and NEXT_PATH
 * throttles path requests.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Shared target plan and steering for the expedition legions; in the lone-king
 *  and closing phases they retreat to the arena's edge. */
final class ExpeditionArmyTactics {
    /**
     * Persistent-data key for the game time before which no new swing or draw may start; melee and
     * archers share it.
     */
    private static final String NEXT_ATTACK = "fantasyweapons:expedition_next_attack";
    /**
     * Persistent-data key for the game time before which move will not issue a new path while the
     * current one is still running.
     */
    private static final String NEXT_PATH = "fantasyweapons:expedition_next_path";
    /**
     * An archer releases once m_21252_ reaches this count; ARCHER_RECOVERY_TICKS then blocks the
     * next draw, so a full shot cycle takes at least 80 ticks.
     */
    private static final int ARCHER_DRAW_TICKS = 40;
    private static final int ARCHER_RECOVERY_TICKS = 40;

    private ExpeditionArmyTactics() {}

    static void tick(NewKingEncounter encounter,
                     List<ExpeditionLegionEntity> legions) {
        // With no legions there is nothing to plan or steer.
        if (legions.isEmpty()) return;
        if (encounter.phase() == NewKingEncounterPhase.LONE_KING_TRANSITION
                || encounter.phase() == NewKingEncounterPhase.LONE_KING
                || encounter.phase() == NewKingEncounterPhase.VICTORY
                || encounter.phase() == NewKingEncounterPhase.RESETTING) {
            tickRetreat(encounter, legions);
            return;
        }
        // Retreating legions and legions still counting down entrance ticks are left out of
        // targeting here, though they stay in the list passed in.
        List<ExpeditionLegionEntity> active = legions.stream()
                .filter(LivingEntity::m_6084_)
                .filter(legion -> !legion.isRetreating()
                        && legion.getEntranceTicks() <= 0
                        && !legion.m_21525_())
                .toList();
        // One failing target among the active legions triggers a full reassignment for all of
        // them, not just for the legion that held it.
        boolean expiredTargets = active.stream().map(Mob::m_5448_)
                .anyMatch(target -> target != null && !target.m_6084_());
        if (encounter.shouldRefreshExpeditionPlan() || expiredTargets) {
            assignTargets(encounter, active);
        }
        for (ExpeditionLegionEntity legion : active) {
            LivingEntity target = legion.m_5448_();
            // A target that fails m_6084_ is handled exactly like having no target.
            if (target != null && !target.m_6084_()) target = null;
            if (target == null) {
                legion.m_6710_(null);
                legion.m_21561_(false);
                legion.m_21573_().m_26573_();
                if (legion.m_6117_()) legion.m_5810_();
                continue;
            }
            legion.m_21561_(true);
            if (legion.isArcher()) tickArcher(encounter, legion, target);
            else tickMelee(legion, target);
        }
    }

    /**
     * Captains pick first, because reversed() puts true before false. Melee legions pick before
     * archers, because false sorts first. Each pick adds to the per-UUID count, so later legions
     * score crowded targets lower and skip targets that are full.
     */
    private static void assignTargets(NewKingEncounter encounter,
                                      List<ExpeditionLegionEntity> legions) {
        List<LivingEntity> candidates = bossTargets(encounter);
        Map<UUID, Integer> assigned = new HashMap<>();
        List<ExpeditionLegionEntity> order = legions.stream()
                .sorted(Comparator.comparing(ExpeditionLegionEntity::isCaptain).reversed()
                        .thenComparing(ExpeditionLegionEntity::isArcher))
                .toList();
        for (ExpeditionLegionEntity legion : order) {
            LivingEntity target = chooseTarget(legion, candidates, assigned);
            legion.m_6710_(target);
            if (target != null) assigned.merge(target.m_20148_(), 1, Integer::sum);
        }
    }

    /**
     * Targets come in tiers: living non-champion faction legions first, champions only when none
     * of those remain, and the boss only after that. Epilogue NPCs are never targets, and the
     * result is empty when nothing qualifies.
     */
    private static List<LivingEntity> bossTargets(NewKingEncounter encounter) {
        List<LivingEntity> regular = new ArrayList<>();
        List<LivingEntity> champions = new ArrayList<>();
        NewKingBossEntity boss = encounter.boss();
        for (OldKingdomLegionEntity legion : encounter.factionLegionEntities()) {
            if (!legion.m_6084_() || legion.isEpilogueNpc()) continue;
            (legion.isChampion() ? champions : regular).add(legion);
        }
        if (!regular.isEmpty()) return regular;
        if (!champions.isEmpty()) return champions;
        return boss != null && boss.m_6084_() ? List.of(boss) : List.of();
    }

    /**
     * Example score: a target 10 blocks away with one legion already assigned gives 1000 - 130 -
     * 180 = 690. It gains +2200 if it is a non-champion, +520 if its own target is allied to this
     * legion, and +850 if it equals m_21188_. The result is null when every candidate is at
     * capacity.
     */
    private static LivingEntity chooseTarget(ExpeditionLegionEntity legion,
                                             List<LivingEntity> candidates,
                                             Map<UUID, Integer> assigned) {
        return candidates.stream()
                .filter(LivingEntity::m_6084_)
                .filter(target -> assigned.getOrDefault(target.m_20148_(), 0)
                        < capacity(target, legion.isArcher()))
                .max(Comparator.comparingDouble(target -> {
                    double score = 1000.0 - legion.m_20270_(target) * 13.0
                            - assigned.getOrDefault(target.m_20148_(), 0) * 180.0;
                    if (target instanceof OldKingdomLegionEntity ordinary
                            && !ordinary.isChampion()) score += 2200.0;
                    if (target instanceof Mob mob
                            && mob.m_5448_() != null
                            && EmberThroneTeamRules.areAllied(
                            legion, mob.m_5448_())) score += 520.0;
                    if (target == legion.m_21188_()) score += 850.0;
                    return score;
                }))
                .orElse(null);
    }

    /**
     * The cap counts melee legions and archers together: 2 on the boss, 6 on a champion, 5 on
     * anything else.
     */
    private static int capacity(LivingEntity target, boolean archer) {
        if (target instanceof NewKingBossEntity) return 2;
        if (target instanceof OldKingdomLegionEntity champion && champion.isChampion()) {
            return 6;
        }
        return 5;
    }

    private static void tickMelee(ExpeditionLegionEntity legion,
                                  LivingEntity target) {
        double distance = legion.m_20270_(target);
        // When a captain starts a leap, the rest of this tick's melee steering is skipped.
        if (legion.isCaptain() && legion.tryStartLeap(target)) return;
        legion.m_21563_().m_24960_(target, 36.0F, 32.0F);
        // Within 2.70 blocks and passing the m_148306_ check, the legion stops pathing and swings
        // whenever ready allows. Otherwise it keeps closing in.
        if (distance <= 2.70D && legion.m_21574_().m_148306_(target)) {
            legion.m_21573_().m_26573_();
            if (ready(legion, 20)) legion.m_7327_(target);
        } else {
            move(legion, target.m_20182_(), 1.10D);
        }
    }

    /**
     * Archers hold a band of 8 to 18 blocks. Closer than that, they back off; farther, they
     * approach; in between, they stand still. Shooting is checked separately and works out to 28
     * blocks.
     */
    private static void tickArcher(NewKingEncounter encounter,
                                   ExpeditionLegionEntity legion,
                                   LivingEntity target) {
        double distance = legion.m_20270_(target);
        legion.m_21563_().m_24960_(target, 45.0F, 38.0F);
        if (distance < 8.0D) {
            // The horizontal vector runs from the target to the legion. Example: legion at
            // (0,0,0), target at (3,0,4) gives away (-3,0,-4), normalized (-0.6,0,-0.8), times 6 =
            // (-3.6,0,-4.8). The encounter then clamps this destination with margin 8.0.
            Vec3 away = legion.m_20182_().m_82546_(target.m_20182_())
                    .m_82542_(1.0D, 0.0D, 1.0D);
            // Skips normalizing a near-zero vector when the two positions coincide horizontally.
            if (away.m_82556_() > 0.01D) {
                Vec3 retreat = legion.m_20182_().m_82549_(
                        away.m_82541_().m_82490_(6.0D));
                move(legion, encounter.clampExpeditionPosition(retreat, 8.0D), 1.12D);
            }
        } else if (distance > 18.0D) {
            move(legion, target.m_20182_(), 1.06D);
        } else {
            legion.m_21573_().m_26573_();
        }
        boolean canShoot = distance <= 28.0D
                && legion.m_21574_().m_148306_(target);
        if (!canShoot) {
            if (legion.m_6117_()) legion.m_5810_();
            return;
        }
        long tick = legion.m_9236_().m_46467_();
        if (legion.m_6117_()) {
            // A draw in progress that is not using Items.f_42411_ is cancelled instead of fired.
            if (!legion.m_21211_().m_150930_(Items.f_42411_)) {
                legion.m_5810_();
                return;
            }
            if (legion.m_21252_() >= ARCHER_DRAW_TICKS) {
                legion.m_6504_(target, 1.0F);
                legion.m_5810_();
                // Setting NEXT_ATTACK after the shot starts the recovery window before the next
                // draw.
                legion.getPersistentData().m_128356_(NEXT_ATTACK,
                        tick + ARCHER_RECOVERY_TICKS);
            }
            return;
        }
        if (tick >= legion.getPersistentData().m_128454_(NEXT_ATTACK)) {
            legion.m_6672_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * The angle comes from the UUID hash, folded into 0..359 by floorMod, so each legion keeps the
     * same exit every tick. Example: a hash that folds to 90 gives exit = center + (0, 0, 79). The
     * legion stops once m_20238_ is within 12.25, which is 3.5 squared.
     */
    private static void tickRetreat(NewKingEncounter encounter,
                                    List<ExpeditionLegionEntity> legions) {
        Vec3 center = Vec3.m_82512_(encounter.center());
        for (ExpeditionLegionEntity legion : legions) {
            if (!legion.m_6084_()) continue;
            if (!legion.isRetreating()) legion.beginRetreat();
            double angle = Math.floorMod(legion.m_20148_().hashCode(), 360)
                    * Math.PI / 180.0D;
            Vec3 exit = center.m_82520_(Math.cos(angle) * 79.0D, 0.0D,
                    Math.sin(angle) * 79.0D);
            if (legion.m_20238_(exit) > 12.25D) {
                move(legion, exit, 1.18D);
                legion.m_21563_().m_24950_(center.f_82479_, center.f_82480_ + 1.4D,
                        center.f_82481_, 24.0F, 24.0F);
            } else {
                legion.m_21573_().m_26573_();
                legion.m_20256_(Vec3.f_82478_);
            }
        }
    }

    /**
     * A new path is issued only when NEXT_PATH has passed or the navigation reports m_26571_. The
     * next gap is 7 to 10 ticks, staggered by m_19879_ mod 4; for example, id 13 gives 7 + 1 = 8.
     */
    private static void move(ExpeditionLegionEntity legion, Vec3 target,
                             double speed) {
        long tick = legion.m_9236_().m_46467_();
        if (tick < legion.getPersistentData().m_128454_(NEXT_PATH)
                && !legion.m_21573_().m_26571_()) return;
        legion.getPersistentData().m_128356_(NEXT_PATH,
                tick + 7L + Math.floorMod(legion.m_19879_(), 4));
        legion.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /**
     * This call commits the swing, since it writes the next NEXT_ATTACK itself. The delay scales
     * as baseTicks * 4 / f_22283_, with a 4.0 fallback when the attribute is missing and a 0.1
     * floor to avoid dividing by zero. Example with base 20: speed 4 gives 20, speed 8 gives 10,
     * and speed 16 gives 5, which is raised to the 8-tick minimum.
     */
    private static boolean ready(ExpeditionLegionEntity legion, int baseTicks) {
        long tick = legion.m_9236_().m_46467_();
        if (tick < legion.getPersistentData().m_128454_(NEXT_ATTACK)) return false;
        AttributeInstance speedAttr = legion.m_21051_(Attributes.f_22283_);
        double speed = Math.max(0.1D, speedAttr == null ? 4.0D : speedAttr.m_22135_());
        int delay = Math.max(8, (int) Math.round(baseTicks * (4.0D / speed)));
        legion.getPersistentData().m_128356_(NEXT_ATTACK, tick + delay);
        return true;
    }
}
