package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Team-level tactics for the encounter: refuge points under allied veils or
 * beside a Yueshen healer, open ground and veil spots, leap-then-swap and
 * leap-then-veil follow-ups, finishing votes on low champions, the roar's
 * moon call and the flight toward a Jinjun warden.
 */
final class TeamTactics {
    private TeamTactics() {
    }

    // ── 1. assembly points ──

    /** Where a threatened unit runs: to an allied veil, else to a Yueshen
     *  healer, else nowhere. */
    static Vec3 refuge(LivingEntity entity) {
        Vec3 veil = veilCall(entity);
        if (veil != null) {
            return veil;
        }
        return healerCall(entity);
    }

    /** The nearest allied veil within twenty of its centre that is worth
     *  joining and not overrun by more hostiles than allies plus one. */
    private static Vec3 veilCall(LivingEntity entity) {
        // Off a server level there are no veils to read, so the unit gets no refuge.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Vec3 spot = null;
        double closest = Double.MAX_VALUE;
        for (ChampionArts.VeilView veil : ChampionArts.veils(level)) {
            // A veil's keeper never runs to its own veil, and only allied veils count.
            if (!DuelReads.allies(veil.keeper(), entity) || veil.keeper() == entity) {
                continue;
            }
            double range = ChampionArts.horizontalDistance(entity.m_20182_(), veil.centre());
            if (range > 20.0) {
                continue;
            }
            // only units outside the inner ring that are unsheltered or hurt gather
            boolean near = range <= 8.5;
            boolean wounded = entity.m_21223_() < entity.m_21233_() * 0.6f;
            if ((!veil.sheltered().contains(entity.m_20148_()) || wounded) && !near) {
                int foes = 0;
                int friends = 0;
                // The 10-by-5-by-10 box is cut to a ten-block horizontal radius, so the count
                // covers a cylinder. Players count as foes even when they are not rivals of the
                // keeper.
                for (Entity area : level.m_45933_((Entity) null,
                        new AABB(veil.centre(), veil.centre()).m_82377_(10.0, 5.0, 10.0))) {
                    if (!(area instanceof LivingEntity living) || !living.m_6084_()
                            || ChampionArts.horizontalDistance(living.m_20182_(), veil.centre()) > 10.0) {
                        continue;
                    }
                    if (DuelReads.allies(veil.keeper(), living)) {
                        friends++;
                    } else if (DuelReads.rivals(veil.keeper(), living)
                            || living instanceof ServerPlayer) {
                        foes++;
                    }
                }
                // For example, three foes against one friend skips this veil, but two against one
                // does not.
                if (foes > friends + 1) {
                    continue;   // a crush to walk into, not a refuge
                }
                // The nearest qualifying veil wins. `closest` only moves for veils that passed
                // every check above.
                if (range < closest) {
                    closest = range;
                    // The spot sits seven blocks from the centre on the unit's own side. A unit 15
                    // east of the centre is sent to 7 east, which is an eight-block run.
                    Vec3 tug = NewKingChampionAbilityRuntime.horizontal(entity.m_20182_().m_82546_(veil.centre()));
                    spot = veil.centre().m_82549_(tug.m_82490_(7.0));
                }
            }
        }
        return spot;
    }

    /** For the king or a Huguan champion below 35% health: a spot beside the
     *  nearest living Yueshen champion within thirty, unless already close. */
    private static Vec3 healerCall(LivingEntity entity) {
        // `&&` binds tighter than `||`, so the king always qualifies, and a legion unit only as a
        // Huguan champion.
        boolean royal = entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion()
                && legion.getLegionKind() == OldKingdomLegionKind.HUGUAN;
        if (!royal || entity.m_21223_() >= entity.m_21233_() * 0.35f) {
            return null;
        }
        NewKingEncounter encounter = NewKingEncounterManager.encounter(entity).orElse(null);
        if (encounter == null) {
            return null;
        }
        LivingEntity best = null;
        // A sandbox encounter reads its side units. Otherwise a copy of the faction legion list is
        // walked.
        for (LivingEntity other : encounter.isSandbox() ? encounter.sideUnits()
                : List.copyOf(encounter.factionLegionEntities())) {
            if (other instanceof OldKingdomLegionEntity healer
                    && healer.isChampion() && healer.m_6084_()
                    && healer.getLegionKind() == OldKingdomLegionKind.YUESHEN
                    && healer.m_20270_(entity) <= 30.0
                    && (best == null || healer.m_20280_(entity) < best.m_20280_(entity))) {
                best = healer;
            }
        }
        // No healer in reach, or one already within 3.5, gives no refuge.
        if (best == null || best.m_20270_(entity) < 3.5) {
            return null;
        }
        // The unit stops 2.5 blocks from the healer on the side it approaches from.
        Vec3 tug = NewKingChampionAbilityRuntime.horizontal(entity.m_20182_().m_82546_(best.m_20182_()));
        return best.m_20182_().m_82549_(tug.m_82490_(2.5));
    }

    // ── 2. where to stand ──

    /** A spot on one of two rings around the centre with at least five blocks
     *  to the nearest foe, scored by that margin minus a small penalty for the
     *  distance from the reader. */
    static Vec3 openGround(NewKingEncounter encounter, Vec3 centre, double theirs,
            LivingEntity reader) {
        ArtStage stage = ArtStage.of(encounter);
        Vec3 best = null;
        double bestScore = -1.0;
        // Two rings, half and full radius, times twelve steps every 30 degrees, give 24
        // candidates.
        for (double ring : new double[] { theirs * 0.5, theirs }) {
            for (int step = 0; step < 12; step++) {
                double angle = step * Math.PI * 2.0 / 12.0;
                Vec3 raw = centre.m_82520_(Math.cos(angle) * ring, 0.0, Math.sin(angle) * ring);
                Vec3 spot = NewKingChampionAbilityRuntime.clampToArena(encounter, raw);
                // Height comes from the reader after clamping, so the clamp cannot shift the spot
                // vertically.
                spot = new Vec3(spot.f_82479_, reader.m_20186_(), spot.f_82481_);
                // With no foe within nine, the margin stays at 99 and the spot scores as fully
                // open.
                double margin = 99.0;
                for (LivingEntity foe : stage.foes(spot, 9.0)) {
                    margin = Math.min(margin, ChampionArts.horizontalDistance(foe.m_20182_(), spot));
                }
                if (margin < 5.0) {
                    continue;
                }
                // For example, a margin of 7 at 20 blocks away scores 7 − 3 = 4. Since `bestScore`
                // starts at −1, a margin-5 spot more than 40 blocks away never wins. The method
                // returns null when no spot qualifies.
                double score = margin - 0.15 * ChampionArts.horizontalDistance(spot, reader.m_20182_());
                if (score > bestScore) {
                    bestScore = score;
                    best = spot;
                }
            }
        }
        return best;
    }

    /** The weighted centre of the reader's living allies within fourteen:
     *  the king and champions count double, the reader itself once. */
    static Vec3 veilSpot(NewKingEncounter encounter, LivingEntity reader) {
        ArtStage stage = ArtStage.of(encounter);
        double sx = 0.0;
        double sz = 0.0;
        double weight = 0.0;
        for (LivingEntity ally : stage.allies(reader, reader.m_20182_(), 14.0)) {
            if (!ally.m_6084_()) {
                continue;
            }
            // The king and champions weigh 2. A reader at x=0 with one champion at x=6 gives x =
            // 6·2/3 = 4.
            double w = ally instanceof NewKingBossEntity
                    || ally instanceof OldKingdomLegionEntity champ && champ.isChampion() ? 2.0 : 1.0;
            // The reader weighs 1 even when it is a champion itself.
            if (ally == reader) {
                w = 1.0;
            }
            sx += ally.m_20185_() * w;
            sz += ally.m_20189_() * w;
            weight += w;
        }
        // With no living ally found, there is no spot to report.
        if (weight <= 0.0) {
            return null;
        }
        Vec3 spot = NewKingChampionAbilityRuntime.clampToArena(encounter, new Vec3(sx / weight, reader.m_20186_(), sz / weight));
        return new Vec3(spot.f_82479_, reader.m_20186_(), spot.f_82481_);
    }

    // ── 3. leap, then swap or veil ──

    private enum Then { SWAP, VEIL }

    /** What to do once the leap has landed, and until which tick. */
    private record Follow(Then then, UUID ally, long until) {
    }

    /**
     * Keyed by the leaper, so a newer leap replaces an older queued follow-up. The map is shared
     * by all encounters until `clearAll`.
     */
    private static final Map<UUID, Follow> FOLLOWS = new HashMap<>();

    /** Leaps toward the spot and queues a swap with the ally for landing;
     *  the follow-up expires after forty ticks. */
    static boolean leapThenSwap(NewKingEncounter encounter, LivingEntity reader,
            LivingEntity ally, Vec3 spot, long tick) {
        if (!NewKingChampionAbilityRuntime.leapTo(encounter, reader, spot)) {
            return false;
        }
        // The follow-up is still valid on tick + 40 itself and expires after it.
        FOLLOWS.put(reader.m_20148_(), new Follow(Then.SWAP, ally.m_20148_(), tick + 40));
        DuelReads.log("leap {} to open ground before the swap", DuelReads.name(reader));
        return true;
    }

    /** Leaps toward the spot and queues raising the veil for landing. */
    static boolean leapThenVeil(NewKingEncounter encounter, LivingEntity reader,
            Vec3 spot, long tick) {
        if (!NewKingChampionAbilityRuntime.leapTo(encounter, reader, spot)) {
            return false;
        }
        FOLLOWS.put(reader.m_20148_(), new Follow(Then.VEIL, null, tick + 40));
        DuelReads.log("leap {} among her own before the veil", DuelReads.name(reader));
        return true;
    }

    /** Runs a queued follow-up once no cast is active: raises the veil, or
     *  swaps with the ally if it is alive and within eighteen.  Returns true
     *  when something was done. */
    static boolean follow(NewKingEncounter encounter, OldKingdomLegionEntity reader, long tick) {
        Follow follow = FOLLOWS.get(reader.m_20148_());
        // While any cast runs, the entry waits untouched, so nothing happens mid-leap.
        if (follow == null || NewKingChampionAbilityRuntime.activeCast(reader) != null) {
            return false;
        }
        // The entry is removed before the expiry check, so a stale follow-up is dropped on its
        // first read.
        FOLLOWS.remove(reader.m_20148_());
        if (tick > follow.until) {
            return false;
        }
        if (follow.then == Then.VEIL) {
            ChampionArts.raiseVeil(encounter, reader);
            return true;
        }
        // The ally is found again by UUID. A despawned, dead or distant ally cancels the swap, and
        // the entry is already gone.
        if (reader.m_9236_() instanceof ServerLevel level
                && level.m_8791_(follow.ally) instanceof LivingEntity ally
                && ally.m_6084_() && ally.m_20270_(reader) <= 18.0) {
            return ChampionManeuvers.swapNow(encounter, reader, ally);
        }
        return false;
    }

    // ── 4. finishing votes ──

    /** Per low champion, the actors that have already rolled to finish it.
     *  Entries drop once the target is gone, dead or back above 35%. */
    private static final Map<UUID, Set<UUID>> FINISH = new HashMap<>();

    /** Every ten ticks each free actor rolls once per low champion (at most
     *  25% health) nearby whether to focus it for sixty ticks, Huguan with a
     *  zigzag seize and the king through his own director. */
    static void finishing(NewKingEncounter encounter, List<LivingEntity> actors, long tick) {
        if (tick % 10 != 0) {
            return;
        }
        // Cleanup uses 35% while voting needs 25%. A target hovering between the two keeps its
        // voters and gets no fresh rolls.
        FINISH.entrySet().removeIf(entry -> !(encounter.level().m_8791_(entry.getKey()) instanceof LivingEntity target)
                || !target.m_6084_() || target.m_21223_() > target.m_21233_() * 0.35f);
        for (LivingEntity actor : actors) {
            if (!actor.m_6084_() || DuelReads.pinned(actor) || FoxSniper.committed(actor)) {
                continue;
            }
            for (LivingEntity target : encounter.validTargets(actor.m_20182_(), 24.0)) {
                boolean royal = target instanceof NewKingBossEntity
                        || target instanceof OldKingdomLegionEntity legion && legion.isChampion();
                if (!royal || target.m_21223_() > target.m_21233_() * 0.25f
                        || !FINISH.computeIfAbsent(target.m_20148_(), id -> new HashSet<>()).add(actor.m_20148_())) {
                    continue;
                }
                boolean huguan = actor instanceof OldKingdomLegionEntity captain
                        && captain.getLegionKind() == OldKingdomLegionKind.HUGUAN;
                // Base chances are Huguan 0.5, king 0.25, others 0.2, plus 0.2 × aggression. At
                // aggression 0.5 a Huguan rolls under 0.6.
                float temptation = (huguan ? 0.5f : actor instanceof NewKingBossEntity ? 0.25f : 0.2f)
                        + 0.2f * DuelReads.temper(actor).aggression();
                if (actor.m_217043_().m_188501_() >= temptation) {
                    continue;
                }
                // Focus is set whatever route follows. Zigzag needs at least four blocks of
                // distance.
                DuelReads.focus(actor, target, tick + 60);
                String route = "focus";
                if (huguan && actor.m_20270_(target) >= 4.0
                        && ChampionManeuvers.seizeZig(encounter, actor, target, tick)) {
                    route = "zigzag";
                } else if (actor instanceof NewKingBossEntity king
                        && LoneKingAbilityDirector.seize(encounter, king, target, tick)) {
                    route = "king";
                }
                DuelReads.log("finish {} on {} -> {}", DuelReads.name(actor), DuelReads.name(target), route);
            }
        }
    }

    // ── 5. the roar's moon call ──

    /** When a faction unit roars at two or more actors in a sandbox
     *  encounter, the first living side unit within thirty that can call the
     *  moon on a random one of them does so. */
    static void onRoar(LivingEntity victim, List<LivingEntity> actors) {
        if (actors.size() < 2 || !(victim instanceof BossFactionEntity)) {
            return;
        }
        NewKingEncounter encounter = NewKingEncounterManager.encounter(victim).orElse(null);
        if (encounter == null || !encounter.isSandbox()) {
            return;
        }
        // One target is drawn per roar, before any caller is tried.
        LivingEntity target = actors.get(victim.m_217043_().m_188503_(actors.size()));
        for (LivingEntity ally : encounter.sideUnits()) {
            if (!ally.m_6084_() || ally.m_20270_(victim) > 30.0) {
                continue;
            }
            // Each caller acts in its own encounter, found again from the caller.
            NewKingEncounter calling = NewKingEncounterManager.encounter(ally).orElse(null);
            // At most one moon is called per roar: the first success ends the search.
            if (calling != null && ChampionArts.callMoon(calling, ally, target)) {
                DuelReads.log("roar {} calls the moon of {}", DuelReads.name(victim), DuelReads.name(ally));
                return;
            }
        }
    }

    // ── 6. flight toward the warden ──

    /** Bends a retreat target toward the nearest Jinjun champion within
     *  sixteen, unless he is already close or more crowded by foes than the
     *  reader; the shift is capped at ten blocks horizontally. */
    static Vec3 towardWarden(NewKingEncounter encounter, LivingEntity reader, Vec3 sender) {
        ArtStage stage = ArtStage.of(encounter);
        LivingEntity warden = null;
        for (LivingEntity ally : stage.allies(reader, reader.m_20182_(), 16.0)) {
            if (ally instanceof OldKingdomLegionEntity shepherd && shepherd.isChampion()
                    && shepherd.getLegionKind() == OldKingdomLegionKind.JINJUN && shepherd.m_6084_()
                    && (warden == null
                    || shepherd.m_20280_(reader) < warden.m_20280_(reader))) {
                warden = shepherd;
            }
        }
        // With no warden, or one already within three, the retreat target is unchanged.
        if (warden == null || warden.m_20270_(reader) < 3.0) {
            return sender;
        }
        // a warden with more foes around him than the reader is no cover
        if (stage.foes(warden.m_20182_(), 5.0).size() > stage.foes(reader.m_20182_(), 5.0).size()) {
            return sender;
        }
        Vec3 tug = NewKingChampionAbilityRuntime.horizontal(reader.m_20182_().m_82546_(warden.m_20182_()));
        // The blend aims 65% of the way from the original target to a point 2.5 blocks from the
        // warden on the reader's side.
        Vec3 spot = sender.m_165921_(warden.m_20182_().m_82549_(tug.m_82490_(2.5)), 0.65);
        Vec3 run = spot.m_82546_(reader.m_20182_());
        // A 16-block horizontal run is shortened to 10 in the same direction.
        if (run.m_165924_() > 10.0) {
            spot = reader.m_20182_().m_82549_(run.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(10.0));
        }
        spot = NewKingChampionAbilityRuntime.clampToArena(encounter, spot);
        DuelReads.log("flip {} toward {}", DuelReads.name(reader), DuelReads.name(warden));
        // Height comes back from the original retreat target.
        return new Vec3(spot.f_82479_, sender.f_82480_, spot.f_82481_);
    }

    /** Drops every ledger: follows and votes. */
    static void clearAll() {
        FOLLOWS.clear();
        FINISH.clear();
    }
}
