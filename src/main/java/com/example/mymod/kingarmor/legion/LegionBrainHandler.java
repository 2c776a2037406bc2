/*
 * Periodically picks attack targets for every online owner's king-guard legions at the end of each
 * server tick. onServerTick throttles each owner and calls tickOwner, which builds a threat list
 * per owner (in the New King arena, one raw scan shared per level and encounter). It then runs
 * assignTargets per legion, which picks a squad objective by legion type and then a target per
 * member, scored with threatScore and capped by maxAttackers. Assignment counts live in maps
 * shared within one tick, so later legions and members spread over threats already claimed. A
 * present lone King overrides all scoring, and arena mode adds a follow-range modifier that is
 * removed again outside it.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side legion target assignment, run at the end of the server tick. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionBrainHandler {
    /**
     * Ticks between updates for an owner with at most 40 legions; owners with more use
     * SOFT_LIMIT_INTERVAL to halve the work.
     */
    private static final int NORMAL_INTERVAL = 10;
    private static final int SOFT_LIMIT_INTERVAL = 20;
    /**
     * Fixed modifier id, so updateArenaFollowRange can detect an existing modifier and remove it
     * rather than stacking copies.
     */
    private static final UUID ARENA_FOLLOW_RANGE =
            UUID.fromString("f95e7b04-5d2e-4e53-b413-0f694a1340bc");

    private LegionBrainHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each server tick does the work once.
        if (event.phase != TickEvent.Phase.END) return;
        int tick = event.getServer().m_129921_();
        // Built fresh each tick, so shared scans and assignment counts never carry over between
        // ticks.
        Map<TeamThreatKey, TeamThreatFrame> teamFrames = new HashMap<>();
        for (UUID ownerId : KingGuardTracker.ownerIds()) {
            int total = KingGuardTracker.ownedLegionIds(ownerId).size();
            if (total == 0) continue;
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(ownerId);
            if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) continue;
            boolean newKingArena = NewKingArena.isLegionBattleMode(owner);
            // The count is legions, not members, so 41 legions triggers the slower interval.
            int interval = total > 40 ? SOFT_LIMIT_INTERVAL : NORMAL_INTERVAL;
            if (newKingArena) {
                if (Math.floorMod(tick, 5) != 0) continue; // every fifth tick for all owners in the arena
            } else if (Math.floorMod(tick + ownerId.hashCode(), interval) != 0) {
                continue;
            }
            tickOwner(level, owner, teamFrames);
        }
    }

    private static void tickOwner(ServerLevel level, ServerPlayer owner,
                                  Map<TeamThreatKey, TeamThreatFrame> teamFrames) {
        boolean newKingArena = NewKingArena.isLegionBattleMode(owner);
        // Keeps only legions that resolve, are operational and whose leader is in the owner's
        // level, so later range and level checks can compare against that level.
        List<GuardLegion> legions = KingGuardTracker.ownedLegionIds(owner.m_20148_()).stream()
                .map(LegionManager::resolve).flatMap(Optional::stream)
                .filter(GuardLegion::isOperational)
                .filter(legion -> legion.leader().m_9236_() == level)
                .toList();
        if (legions.isEmpty()) return;

        NewKingBossEntity loneKing = newKingArena
                ? NewKingEncounterManager.loneKingBoss(owner).orElse(null) : null;
        // The lone-King path returns before any scan, so no assignment counts are recorded for it.
        if (loneKing != null) {
            for (GuardLegion legion : legions) updateArenaFollowRange(legion, true);
            assignLoneKingTargets(legions, loneKing);
            return;
        }
        Vec3 center = newKingArena
                ? NewKingEncounterManager.arenaCenterForPlayer(owner.m_20148_()).orElse(owner.m_20182_())
                : owner.m_20182_();
        // Half-width of the scan box around the center: 96 in the arena, 30 elsewhere.
        double range = newKingArena ? 96.0D : 30.0D;
        LivingEntity memory = LegionThreatManager.recentThreat(owner).orElse(null);
        OwnerThreatFrame ownerFrame;
        Map<UUID, Integer> members;
        Map<UUID, Integer> squads;
        if (newKingArena) {
            // Without an encounter id the owner's own UUID is the key, so that owner's frame is
            // not shared with anyone.
            UUID encounter = NewKingEncounterManager.encounterId(owner).orElse(owner.m_20148_());
            // The first owner of an encounter processed this tick does the raw scan; later owners
            // reuse it and share its member and squad counts, so legions of different players in
            // one fight spread across threats.
            TeamThreatFrame shared = teamFrames.computeIfAbsent(
                    new TeamThreatKey(level, encounter),
                    key -> new TeamThreatFrame(scanRawThreats(level, center, range)));
            ownerFrame = OwnerThreatFrame.fromSharedScan(level, owner, shared.rawThreats, memory);
            members = shared.memberAssignments; squads = shared.squadAssignments;
        } else {
            ownerFrame = OwnerThreatFrame.fromOwnerScan(level, owner, center, range, memory);
            // Outside the arena each owner gets empty count maps, so its legions do not see other
            // players' assignments.
            members = new HashMap<>(); squads = new HashMap<>();
        }
        for (GuardLegion legion : legions) {
            updateArenaFollowRange(legion, newKingArena);
            // A HOLD legion outside the arena uses a 14-block scan around its hold position
            // instead of the owner-centred list.
            assignTargets(legion, owner,
                    newKingArena || legion.command() != LegionCommand.HOLD
                            ? ownerFrame.ownerThreats
                            : ownerFrame.holdThreats(LegionManager.holdPosition(legion.leader())),
                    members, squads, newKingArena);
        }
    }

    private static void assignLoneKingTargets(List<GuardLegion> legions, LivingEntity king) {
        for (GuardLegion legion : legions) {
            for (Skeleton s : legion.members()) {
                // Commands are ignored against the lone King: every living member with AI targets it.
                if (s.m_6084_() && !s.m_21525_()) s.m_6710_(king);
            }
        }
    }

    /**
     * The box reaches range along each axis, so it is a cube, not a sphere; ownership filtering is
     * left to filterThreats because the list is shared between owners.
     */
    private static List<LivingEntity> scanRawThreats(ServerLevel level, Vec3 center, double range) {
        AABB box = new AABB(center, center).m_82400_(range);
        return level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_);
    }

    /**
     * Applies the m_6084_ and canTarget filters inside the level query and returns an unmodifiable
     * list; normalArena controls whether the remembered direct threat may be added from outside
     * the box.
     */
    private static List<ThreatCandidate> scanOwnerThreats(
            ServerLevel level, Vec3 center, double range, ServerPlayer owner,
            LivingEntity directThreat, boolean normalArena) {
        AABB box = new AABB(center, center).m_82400_(range);
        List<LivingEntity> raw = level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && LegionRelations.canTarget(owner.m_20148_(), e));
        List<ThreatCandidate> filtered = new ArrayList<>(raw.size() + 1);
        boolean directIncluded = false;
        for (LivingEntity threat : raw) {
            boolean direct = threat == directThreat;
            filtered.add(ThreatCandidate.capture(threat, owner, direct));
            directIncluded |= direct;
        }
        // Appending only when the threat is absent keeps it from appearing twice; hold scans pass
        // false, so the remembered threat enters a hold list only if it is inside the 14-block
        // box.
        boolean missingDirect = normalArena && !directIncluded;
        appendDirectThreat(filtered, owner, directThreat, missingDirect);
        return List.copyOf(filtered);
    }

    /**
     * Gives the same result as scanOwnerThreats but filters a shared raw list per owner, since
     * what one owner may target can differ from another.
     */
    private static List<ThreatCandidate> filterThreats(
            List<LivingEntity> raw, ServerPlayer owner, LivingEntity directThreat,
            boolean normalArena) {
        List<ThreatCandidate> filtered = new ArrayList<>();
        boolean directIncluded = false;
        for (LivingEntity entity : raw) {
            if (!entity.m_6084_() || !LegionRelations.canTarget(owner.m_20148_(), entity)) continue;
            boolean direct = entity == directThreat;
            filtered.add(ThreatCandidate.capture(entity, owner, direct));
            directIncluded |= direct;
        }
        boolean missingDirect = normalArena && !directIncluded;
        appendDirectThreat(filtered, owner, directThreat, missingDirect);
        return List.copyOf(filtered);
    }

    private static void appendDirectThreat(List<ThreatCandidate> candidates,
                                           ServerPlayer owner, LivingEntity directThreat,
                                           boolean requested) {
        // Re-checks m_6084_, same level and canTarget, because the remembered threat may have
        // died, changed level or become allied since it was recorded.
        if (requested && directThreat != null && directThreat.m_6084_()
                && directThreat.m_9236_() == owner.m_9236_()
                && LegionRelations.canTarget(owner.m_20148_(), directThreat)) {
            candidates.add(ThreatCandidate.capture(directThreat, owner, true));
        }
    }

    /**
     * Keeps threats within the command range of a reference point, then picks one squad objective
     * for the legion and a target per member, writing claims into the count maps shared with later
     * legions.
     */
    private static void assignTargets(
            GuardLegion legion, ServerPlayer owner, List<ThreatCandidate> threats,
            Map<UUID, Integer> totalAssignments, Map<UUID, Integer> squadAssignments,
            boolean newKingArena) {
        Vec3 leaderPos = legion.leader().m_20182_();
        // Reference point: the leader in the arena, the hold block's centre for HOLD, otherwise
        // the owner.
        Vec3 ownerPos = newKingArena ? leaderPos : legion.command() == LegionCommand.HOLD
                ? Vec3.m_82512_(LegionManager.holdPosition(legion.leader())) : owner.m_20182_();
        double commandRange = newKingArena ? 216.0D : switch (legion.command()) {
            case ESCORT -> 18.0D; case ASSAULT -> 30.0D; case HOLD -> 14.0D;
        };
        // m_20238_ is compared against the squared range: with ASSAULT (30) rangeSq is 900, so a
        // threat 25 blocks away (625) passes and one 31 away (961) is dropped.
        final double rangeSq = commandRange * commandRange;
        List<ThreatCandidate> threatList = new ArrayList<>(threats.size());
        for (ThreatCandidate threat : threats) {
            LivingEntity e = threat.entity;
            // walledOff is checked from the owner's position even when the reference point is the
            // leader or the hold block.
            if (e.m_6084_() && e.m_9236_() == legion.leader().m_9236_()
                    && e.m_20238_(ownerPos) <= rangeSq
                    && !NewKingEncounterManager.walledOff(owner.m_20148_(), owner.m_20182_(),
                    e.m_20182_())) threatList.add(threat);
        }
        LegionType type = LegionType.fromId(legion.type());
        LivingEntity squadObjective = selectSquadObjective(
                legion, type, owner, threatList, squadAssignments);
        // Recording the objective makes the next legion's selectSquadObjective subtract 430 for
        // each legion already on it.
        if (squadObjective != null)
            squadAssignments.merge(squadObjective.m_20148_(), 1, Integer::sum);
        // Ascending role targetPriority, then formation slot, so lower values choose first and
        // claim attacker slots before later members.
        List<Skeleton> members = legion.members().stream().filter(LivingEntity::m_6084_)
                .sorted(Comparator
                        .comparingInt((Skeleton s) -> LegionRole.fromId(s.getPersistentData()
                                .m_128461_("fantasyweapons:legion_role")).targetPriority())
                        .thenComparingInt(s -> s.getPersistentData()
                                .m_128451_("fantasyweapons:formation_slot")))
                .toList();
        // Only an ESCORT legion outside the arena with at least two members reserves its last
        // sorted member, which stays on the threat nearest the owner.
        int reservedSlot = newKingArena || legion.command() != LegionCommand.ESCORT
                || members.size() <= 1 ? -1 : members.size() - 1;
        // 64.0 is passed as nearestThreat's maxDistanceSq limit, measured from the owner, not the
        // reference point.
        LivingEntity reservedTarget = reservedSlot >= 0
                ? nearestThreat(threatList, owner, 64.0D) : null;
        for (int i = 0; i < members.size(); i++) {
            Skeleton member = members.get(i);
            // When the owner is in an emergency the reserved member drops the bodyguard role and
            // competes in normal selection.
            if (i == reservedSlot && !isEmergency(owner)) {
                if (reservedTarget == null) clearTarget(member);
                else {
                    if (member.m_5448_() != reservedTarget) member.m_6710_(reservedTarget);
                    // The reserved member's claim is counted, but maxAttackers is not checked for
                    // it.
                    totalAssignments.merge(reservedTarget.m_20148_(), 1, Integer::sum);
                }
                continue;
            }
            LivingEntity target = selectMemberTarget(
                    member, LegionRole.fromId(member.getPersistentData()
                            .m_128461_("fantasyweapons:legion_role")), owner,
                    threatList, squadObjective, totalAssignments);
            // A null result means every threat in range is empty or at its attacker cap, so the
            // member's target is cleared.
            if (target == null) clearTarget(member);
            else {
                totalAssignments.merge(target.m_20148_(), 1, Integer::sum);
                if (member.m_5448_() != target) member.m_6710_(target);
            }
        }
    }

    /**
     * Scores each threat from the owner's position, minus 430 per legion already on it, plus 180
     * when any member already targets it so the objective does not flip each update; the
     * legion-type bonus then decides.
     */
    private static LivingEntity selectSquadObjective(
            GuardLegion legion, LegionType type, ServerPlayer owner,
            List<ThreatCandidate> threats, Map<UUID, Integer> squadAssignments) {
        Set<UUID> currentTargets = new HashSet<>();
        for (Skeleton s : legion.members())
            if (s.m_5448_() != null) currentTargets.add(s.m_5448_().m_20148_());
        LivingEntity best = null; double bestScore = Double.NEGATIVE_INFINITY;
        for (ThreatCandidate threat : threats) {
            LivingEntity e = threat.entity;
            double score = threatScore(threat, owner.m_20182_())
                    - squadAssignments.getOrDefault(e.m_20148_(), 0) * 430.0D;
            if (currentTargets.contains(e.m_20148_())) score += 180.0D;
            // Example for JINJUN: a threat 5 blocks from the owner gets 260 - 70 = 190, and beyond
            // about 18.6 blocks it gets nothing.
            double ownerDistance = Math.sqrt(e.m_20280_(owner));
            score += switch (type) {
                case JINJUN -> Math.max(0.0D, 260.0D - ownerDistance * 14.0D);
                // YUESHEN pays 380 for a mob whose target is the owner, one of the owner's units
                // or an ally, else 150 - 6 per block down to zero.
                case YUESHEN -> e instanceof Mob mob && mob.m_5448_() != null && (mob.m_5448_() == owner
                        || LegionRelations.isOwnedBy(mob.m_5448_(), owner.m_20148_())
                        || EmberThroneTeamRules.areAllied(mob.m_5448_(), owner)) ? 380.0D
                        : Math.max(0.0D, 150.0D - ownerDistance * 6.0D);
                // Huguan favours threats farther from the owner.
                case HUGUAN -> Math.min(210.0D, ownerDistance * 9.0D);
            };
            // Using >= means the later candidate wins ties; an empty list returns null.
            if (score >= bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /**
     * Skips threats at their attacker cap, then scores the rest from the member's position: minus
     * 185 per member already assigned and 8 per block; 10 blocks away with two attackers costs 370
     * + 80.
     */
    private static LivingEntity selectMemberTarget(
            Skeleton member, LegionRole role, ServerPlayer owner, List<ThreatCandidate> threats,
            LivingEntity squadObjective, Map<UUID, Integer> totalAssignments) {
        LivingEntity best = null; double bestScore = Double.NEGATIVE_INFINITY;
        for (ThreatCandidate threat : threats) {
            LivingEntity e = threat.entity;
            int count = totalAssignments.getOrDefault(e.m_20148_(), 0);
            if (count >= threat.maxAttackers) continue;
            double score = threatScore(threat, member.m_20182_()) - count * 185.0D
                    - Math.sqrt(member.m_20280_(e)) * 8.0D;
            // Plus 210 for the current target, so members keep targets unless another scores
            // clearly higher.
            if (member.m_5448_() == e) score += 210.0D;
            if (e == squadObjective) score += switch (role) {
                case LEADER -> 420.0D; case VANGUARD -> 360.0D;
                case GUARD -> 190.0D; case SUPPORT -> 100.0D;
            };
            // SUPPORT members also favour threats near the owner: 240 - 18 per block, zero beyond
            // about 13.3 blocks.
            if (role == LegionRole.SUPPORT)
                score += Math.max(0.0D, 240.0D - Math.sqrt(e.m_20280_(owner)) * 18.0D);
            if (score >= bestScore) { bestScore = score; best = e; }
        }
        return best;
    }

    /** Threat data captured once per scan. */
    private record ThreatCandidate(LivingEntity entity, boolean attackingOwner, boolean directThreat,
                                   boolean majorBoss, boolean bossFaction, double healthScore,
                                   int maxAttackers) {
        /**
         * Flags are fixed at scan time and kept in cached lists; healthScore caps m_21233_ at 100.
         */
        private static ThreatCandidate capture(
                LivingEntity entity, ServerPlayer owner, boolean directThreat) {
            return new ThreatCandidate(entity,
                    entity instanceof Mob mob && mob.m_5448_() == owner, directThreat,
                    entity instanceof EnderDragon || entity instanceof WitherBoss,
                    NewKingCombatRules.isBossFaction(entity),
                    Math.min(100.0D, entity.m_21233_()),
                    LegionBrainHandler.maxAttackers(entity));
        }
    }

    /** Owner threat list, plus hold-position scans cached per block position. */
    private static final class OwnerThreatFrame {
        private final ServerLevel level;
        private final ServerPlayer owner;
        private final LivingEntity directThreat;
        private final List<ThreatCandidate> ownerThreats;
        /**
         * Keyed by hold.m_121878_(), so HOLD legions sharing a hold position reuse one scan; the
         * frame lives only for one owner's update.
         */
        private final Map<Long, List<ThreatCandidate>> holdThreats = new HashMap<>();

        private OwnerThreatFrame(ServerLevel level, ServerPlayer owner,
                                 LivingEntity directThreat, List<ThreatCandidate> ownerThreats) {
            this.level = level; this.owner = owner;
            this.directThreat = directThreat; this.ownerThreats = ownerThreats;
        }

        private static OwnerThreatFrame fromSharedScan(
                ServerLevel level, ServerPlayer owner, List<LivingEntity> raw,
                LivingEntity directThreat) {
            return new OwnerThreatFrame(level, owner, directThreat,
                    filterThreats(raw, owner, directThreat, true));
        }

        private static OwnerThreatFrame fromOwnerScan(
                ServerLevel level, ServerPlayer owner, Vec3 center, double range,
                LivingEntity directThreat) {
            return new OwnerThreatFrame(level, owner, directThreat,
                    scanOwnerThreats(level, center, range, owner, directThreat, true));
        }

        private List<ThreatCandidate> holdThreats(BlockPos hold) {
            return holdThreats.computeIfAbsent(hold.m_121878_(), ignored ->
                    scanOwnerThreats(level, Vec3.m_82512_(hold), 14.0D, owner, directThreat, false));
        }
    }

    /**
     * Record equality on level and id lets computeIfAbsent find the frame already made by an
     * earlier owner this tick.
     */
    private record TeamThreatKey(ServerLevel level, UUID teamId) {}

    private static final class TeamThreatFrame {
        private final List<LivingEntity> rawThreats;
        /**
         * These maps are mutated by every owner's assignTargets in the encounter during the tick.
         */
        private final Map<UUID, Integer> memberAssignments = new HashMap<>();
        private final Map<UUID, Integer> squadAssignments = new HashMap<>();

        private TeamThreatFrame(List<LivingEntity> rawThreats) {
            this.rawThreats = List.copyOf(rawThreats);
        }
    }

    /** Higher is more urgent. */
    private static double threatScore(ThreatCandidate threat, Vec3 center) {
        // Distance is squared, so the base reaches zero at 500 (about 22.4 blocks); a direct
        // threat attacking the owner 10 blocks away with 20 health scores 100 - 20 + 500 + 1000 +
        // 20 = 1600.
        double score = 100.0D - Math.min(100.0D, threat.entity.m_20238_(center) * 0.2D);
        if (threat.attackingOwner) score += 500.0D;
        if (threat.directThreat) score += 1_000.0D;
        if (threat.majorBoss) score += 250.0D;
        if (threat.bossFaction) score += 750.0D;
        score += threat.healthScore;
        return score;
    }

    /**
     * Attacker cap per threat: 18 for the listed bosses and boss-faction entities, 6 for players,
     * 8 if m_21233_ is at least 60, else 3.
     */
    private static int maxAttackers(LivingEntity threat) {
        if (threat instanceof EnderDragon || threat instanceof WitherBoss
                || NewKingCombatRules.isBossFaction(threat)) return 18;
        if (threat instanceof ServerPlayer) return 6;
        return threat.m_21233_() >= 60.0F ? 8 : 3;
    }

    /**
     * Idempotent: adds the +96 modifier once when enabled, removes it when disabled, and skips
     * members without the attribute.
     */
    private static void updateArenaFollowRange(GuardLegion legion, boolean enabled) {
        for (Skeleton s : legion.members()) {
            AttributeInstance follow = s.m_21051_(Attributes.f_22277_);
            if (follow == null) continue;
            boolean modifierPresent = follow.m_22111_(ARENA_FOLLOW_RANGE) != null;
            if (enabled && !modifierPresent) {
                follow.m_22118_(new AttributeModifier(ARENA_FOLLOW_RANGE,
                        "NewKingArenaLegionRange", 96.0D, AttributeModifier.Operation.ADDITION));
            } else if (!enabled && modifierPresent) follow.m_22120_(ARENA_FOLLOW_RANGE);
        }
    }

    private static boolean isEmergency(ServerPlayer owner) {
        // With 20 max health the health test holds at 6 or below; the second test uses 40 as the
        // recent-threat window.
        return owner.m_21223_() <= owner.m_21233_() * 0.30F
                || LegionThreatManager.wasRecentlyThreatened(owner, 40L);
    }

    private static void clearTarget(Skeleton member) {
        // The early return skips the navigation call on members that already have no target.
        if (member.m_5448_() == null) return;
        member.m_6710_(null); member.m_21573_().m_26573_();
    }

    private static LivingEntity nearestThreat(
            List<ThreatCandidate> threats, ServerPlayer owner,
            double maxDistanceSq) {
        LivingEntity best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (ThreatCandidate threat : threats) {
            LivingEntity entity = threat.entity;
            double distance = entity.m_20280_(owner);
            // Strict < keeps the first of equally distant threats; beyond the limit the result is
            // null.
            if (distance <= maxDistanceSq && distance < bestDistance) {
                bestDistance = distance; best = entity;
            }
        }
        return best;
    }
}
