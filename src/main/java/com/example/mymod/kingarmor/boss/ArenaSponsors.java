/*
 * Runs the arena sponsor interventions from a server tick. tick empties all pending state once no
 * bout is fighting; otherwise it advances active effects, fires due watcher answers and, every 10
 * ticks once the bout clock reaches EARLIEST, may make an automatic call for each side whose
 * sponsor worth favours. call turns a sponsor into a pending record (spear, roots, ash or gaze) in
 * static lists, and effects resolves those records tick by tick until they land, expire or pass
 * on. artBegun and the MOTHER branch of call schedule watcher answers in ANSWER, and a spear
 * flagged met is handled by meet instead of landing. All state is static and shared, and nothing
 * advances while ArenaTimeStop.any() holds.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.TrueDamageService;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * The four arena sponsors, each called at most once per side.
 *
 * FATHER: a spear marks the opposing fighter nearest the middle of its
 *         side; when it lands every opposing fighter takes a third of
 *         the side's average maximum HP plus 50 true damage. A watching
 *         sponsor on the other side may take the spear instead.
 * MOTHER: every opposing fighter is rooted for ten seconds (the Old King
 *         mid-WarStomp is not held); own-side fighters heal 1.5% of
 *         their maximum HP each second.
 * PERFECT: the lowest opposing fighter burns with white ash, true damage
 *         of about a quarter of its maximum HP over 20 s; slain, the ash
 *         passes to the lowest opposing fighter not already burning.
 * WATCHER: three seconds after the call the gaze falls; everything the
 *         opposing side is doing is cancelled, time stops for it, and
 *         its fighters are weakened for ten seconds.
 */
public final class ArenaSponsors {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One shared random source for every roll here: automatic calls, watcher answers, whether a
     * spear is met, and answer delays.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /** Arts that a watching sponsor answers. */
    private static final Set<String> GREAT = Set.of("meteor", "cavalry", "full_moon", "five_arrows",
            "barrage", "war_stomp", "vault", "victory", "moon_rite", "ride", "flurry", "court", "plunge",
            "godforger_suite", "godforger_throw", "godforger_charge", "godforger_stars");
    /** Bout clock before sponsors are considered at all. */
    private static final int EARLIEST = 120;
    /**
     * Worth and landing both use the same formula: a third of the opposing side's average maximum
     * HP, plus the flat true amount below for each fighter.
     */
    public static final float JUDGMENT_SHARE = 0.33F;
    public static final float JUDGMENT_TRUE_EACH = 50.0F;

    /**
     * A thrown spear. side is the calling side, mark is the fighter it aimed at, lands and called
     * are game ticks, and met is settled once at call time.
     */
    private record Spear(
            EmberArenaKinds.Side side, UUID mark, Vec3 at, long lands, long called, boolean met) {}

    private record Gaze(
            EmberArenaKinds.Side side, long at) {}

    /**
     * Roots called by side. held maps each rooted fighter to the spot it is pinned to, and entries
     * drop out as fighters die or break free.
     */
    private record Roots(
            EmberArenaKinds.Side side, Map<UUID, Vec3> held, long until) {}

    /**
     * One white ash burn on target that ends at tick until. A transfer creates a new record with a
     * fresh duration rather than extending this one.
     */
    private record Ash(
            EmberArenaKinds.Side side, UUID target, long until) {}

    /**
     * A weakening due on side at tick at. It is queued by a falling gaze rather than applied at
     * once.
     */
    private record Weaken(
            EmberArenaKinds.Side side, long at) {}
    /**
     * The lists below hold pending records until effects removes them, and clear resets them all.
     * No cap or per-side limit is enforced here, so a second call by the same side would add
     * another record.
     */
    private static final List<Weaken> WEAKEN = new ArrayList<>();
    private static final List<Spear> SPEARS = new ArrayList<>();
    private static final List<Roots> ROOTS = new ArrayList<>();

    /** White ash damage per burn, growing as the target's health falls. */
    static float ashTick(LivingEntity target) {
        // max is clamped to at least 1, so the ratio on the next line never divides by zero.
        // missingFraction is clamped to 0..1. Example: max 100 at full health gives 100*0.25/20 =
        // 1.25 per burn; at zero health it gives 1.25*1.25 = 1.5625.
        float max = Math.max(1.0F, target.m_21233_());
        float missingFraction = 1.0F - Mth.m_14036_(target.m_21223_() / max, 0.0F, 1.0F);
        return max * 0.25F / 20.0F * (1.0F + 0.25F * missingFraction);
    }

    /**
     * A linear scan of ASHES, so a fighter counts as burning as long as any ash record names it,
     * whichever side called it.
     */
    static boolean ashBurns(UUID id) {
        for (Ash ash : ASHES) {
            if (ash.target.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static final List<Ash> ASHES = new ArrayList<>();
    private static final List<Gaze> GAZES = new ArrayList<>();
    /** Per side: the tick at which its watching sponsor answers. */
    private static final Map<EmberArenaKinds.Side, Long> ANSWER = new HashMap<>();
    private static final Map<EmberArenaKinds.Side, Long> LAST_LOOK = new HashMap<>();

    private ArenaSponsors() {
    }

    /** Whether roots called by this side are active. */
    static boolean motherBlesses(EmberArenaKinds.Side side) {
        // This is true for as long as a Roots record for the side exists, even after every fighter
        // in its held map has been released.
        for (Roots roots : ROOTS) {
            if (roots.side == side) {
                return true;
            }
        }
        return false;
    }

    static void clear() {
        SPEARS.clear();
        ROOTS.clear();
        ASHES.clear();
        GAZES.clear();
        WEAKEN.clear();
        ANSWER.clear();
        LAST_LOOK.clear();
        // Time stop holds are released together with the sponsor state, so a gaze or met spear
        // that is still in force does not outlive the reset.
        ArenaTimeStop.clearHolds();
    }

    static void tick(long time) {
        // Nothing advances while time is stopped.
        if (ArenaTimeStop.any()) {
            // This returns before the not-fighting check as well, so state is neither advanced nor
            // cleared while a hold lasts.
            return;
        }
        if (!EmberArena.fighting()) {
            if (!SPEARS.isEmpty() || !ROOTS.isEmpty() || !ASHES.isEmpty()
                    || !GAZES.isEmpty() || !WEAKEN.isEmpty() || !ANSWER.isEmpty()) {
                clear();
            }
            return;
        }
        // Effects resolve before any new call, so a record added this tick is first examined on
        // the next tick.
        effects(time);
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            Long answerAt = ANSWER.get(side);
            if (answerAt != null && time >= answerAt) {
                // The answer is removed whether or not it fires. It is skipped if the side is
                // about to meet a spear, or if the side's sponsor is no longer WATCHER (for
                // example after sponsorUsed).
                ANSWER.remove(side);
                // A due answer calls the watching sponsor.
                if (!meeting(side) && EmberTournament.sponsorFor(side)
                        == EmberArenaKinds.Sponsor.WATCHER.ordinal()) {
                    call(side, EmberArenaKinds.Sponsor.WATCHER, time, null);
                }
            }
        }
        // Automatic calls are rolled only every 10 ticks and only after 120 ticks of bout clock.
        // Each eligible side then passes worth and a random roll under 0.3.
        if (EmberArena.boutClock() < EARLIEST || time % 10 != 0) {
            return;
        }
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            int auto = EmberTournament.sponsorFor(side);
            // A negative sponsor index means the side has no sponsor left to call. A pending
            // answer or a met spear also holds the side back.
            if (auto < 0 || ANSWER.containsKey(side) || meeting(side)) {
                continue;
            }
            EmberArenaKinds.Sponsor id = EmberArenaKinds.Sponsor.values()[auto];
            if (worth(side, id) && RANDOM.m_188501_() < 0.3F) {
                call(side, id, time, null);
            }
        }
    }

    /**
     * True when the other side has a spear in flight that this side's watcher is set to take.
     * While it is in flight, this side's watcher is reserved for that interception.
     */
    private static boolean meeting(EmberArenaKinds.Side side) {
        for (Spear spear : SPEARS) {
            if (spear.met && spear.side == side.other()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the side's sponsor is FATHER or MOTHER. */
    private static boolean answerable(EmberArenaKinds.Side side) {
        int id = EmberTournament.sponsorFor(side);
        return id == EmberArenaKinds.Sponsor.FATHER.ordinal() || id == EmberArenaKinds.Sponsor.MOTHER.ordinal();
    }

    /**
     * Whether calling the sponsor is worth it now, judged from both
     * sides' HP shares, their counts, the opponents' current arts and
     * the clock.
     */
    private static boolean worth(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor id) {
        List<LivingEntity> mine = EmberArena.fighters(side, true);
        List<LivingEntity> theirs = EmberArena.fighters(side.other(), true);
        if (mine.isEmpty() || theirs.isEmpty()) {
            return false;
        }
        float myShare = share(mine, EmberArena.fighters(side, false));
        float otherShare = share(theirs, EmberArena.fighters(side.other(), false));
        // clock is the number of ticks left in the bout, or Integer.MAX_VALUE when there is no
        // limit. That makes every `clock < N` test false and boutEarly true.
        int clock = EmberArena.boutLimit() <= 0 ? Integer.MAX_VALUE
                : EmberArena.boutLimit() - EmberArena.boutClock();
        // Example: myShare 0.30 against otherShare 0.60 counts as losing, because 0.30 < 0.35.
        // Against 0.50, 0.30 is not below 0.25, so it does not.
        boolean losing = myShare < otherShare - 0.25F;
        boolean duel1v1 = mine.size() == 1 && theirs.size() >= 2;
        boolean boutEarly = clock >= 1200;
        // noChecks is true when CHECK_SPONSOR is null or fewer than 160 ticks have run. Its
        // negation forces squeeze, so once CHECK_SPONSOR is set and the clock passes 160, every
        // sponsor counts as worth calling.
        boolean noChecks = EmberTournament.CHECK_SPONSOR == null || EmberArena.boutClock() < 160;
        boolean squeeze = losing
                || clock < 600 && myShare < otherShare
                || duel1v1
                || !boutEarly
                || !noChecks;
        return switch (id) {
            case FATHER -> {
                // Example: two foes with maximum HP 200 and 100 average 150, so judgment = 49.5 +
                // 50 = 99.5. Any foe whose health plus absorption is below 79.6 makes the spear a
                // finisher.
                float judgment = JUDGMENT_SHARE * maxSum(theirs) / theirs.size() + JUDGMENT_TRUE_EACH;
                boolean spearhead = theirs.size() >= 3 && otherShare > 0.5F;
                boolean finisher = theirs.stream().anyMatch(fighter -> fighter.m_21223_()
                        + fighter.m_6103_() < judgment * 0.8F);
                yield spearhead || finisher || squeeze;
            }
            case MOTHER -> {
                long downed = mine.stream().filter(fighter -> fighter.m_21223_()
                        < fighter.m_21233_() * 0.5F).count();
                boolean clustered = mine.stream().anyMatch(fighter -> theirs.stream()
                        .anyMatch(foe -> foe.m_20270_(fighter) < 8.0F));
                // The downed threshold is half the living side, with a floor of one. With three
                // fighters 3/2 = 1, so one hurt fighter near a foe (closer than 8) is enough; with
                // one fighter the floor of 1 applies.
                yield (downed >= Math.max(1, mine.size() / 2) && clustered) // gathered and fragile
                        || squeeze;
            }
            case PERFECT -> {
                LivingEntity weakest = lowest(theirs);
                boolean unbowed = weakest instanceof NewKingBossEntity
                        || weakest instanceof OldKingdomLegionEntity legion
                        && legion.isChampion() && legion.getLegionKind() == OldKingdomLegionKind.YUESHEN;
                // This divides by at least 1. Any time with fewer than 600 ticks left makes
                // PERFECT worth it, whatever the foes' health.
                float weakestShare = weakest.m_21223_() / Math.max(1, weakest.m_21233_());
                yield (unbowed && weakestShare < 0.5F)
                        || weakestShare < 0.4F
                        || (squeeze && weakestShare < 0.5F)
                        || clock < 600
                        || !noChecks;
            }
            case WATCHER -> {
                // Against FATHER or MOTHER the watcher waits late into the bout.
                if (answerable(side.other())) {
                    // A watcher facing FATHER or MOTHER normally waits for the spear or roots,
                    // which schedule or intercept on their own. An automatic call happens only
                    // with fewer than 500 ticks left, or once CHECK_SPONSOR is set and 400 ticks
                    // have run.
                    yield clock < 500
                            || EmberTournament.CHECK_SPONSOR != null && EmberArena.boutClock() >= 400;
                }
                boolean gated = theirs.stream()
                        .anyMatch(fighter -> GREAT.contains(EmberArenaFeed.artOf(fighter)));
                yield gated || losing || clock < 1200 || !noChecks;
            }
        };
    }

    /** A great art begun by one side may prompt the other side's watching sponsor to answer. */
    static void artBegun(LivingEntity caster, int color, String art) {
        if (!EmberArena.fighting() || !GREAT.contains(art) || color < 0 || color > 1
                || ArenaTimeStop.any()) {
            return;
        }
        // color 0 or 1 picks the caster's side from Side.values(), and the answer belongs to the
        // opposite side. Values outside 0..1 were rejected above, so the index is always in range.
        EmberArenaKinds.Side side = EmberArenaKinds.Side.values()[color].other();
        if (EmberTournament.sponsorFor(side) != EmberArenaKinds.Sponsor.WATCHER.ordinal()
                || ANSWER.containsKey(side) || meeting(side)) {
            return;
        }
        // The watcher does not answer arts when its opponents' sponsor is FATHER or MOTHER, nor in
        // the first 60 ticks. A roll above 0.6 also ends here.
        if (answerable(side.other()) || EmberArena.boutClock() < 60
                || RANDOM.m_188501_() > 0.6F) {
            return;
        }
        // The answer is due 15 ticks after the caster level's current time, plus a random part
        // drawn with bound 25. tick fires it once it is due.
        ANSWER.put(side, caster.m_9236_().m_46467_() + 15L
                + RANDOM.m_188503_(25));
    }

    private static void call(EmberArenaKinds.Side side,
                             EmberArenaKinds.Sponsor id, long time, LivingEntity liar) {
        List<LivingEntity> mine = EmberArena.fighters(side, true);
        List<LivingEntity> theirs = EmberArena.fighters(side.other(), true);
        // With no living opponents nothing is spent. Past this point the sponsor is marked used
        // through sponsorUsed before its effect is queued.
        if (theirs.isEmpty()) {
            return;
        }
        EmberTournament.sponsorUsed(side);
        LOGGER.info("ARENA SERIES sponsor {} called by {}", id, side);
        switch (id) {
            case FATHER -> {
                LivingEntity marked = centreOf(theirs);
                Vec3 stone = marked.m_20182_();
                // A watching sponsor on the other side usually meets the spear.
                boolean met = EmberTournament.sponsorFor(side.other())
                        == EmberArenaKinds.Sponsor.WATCHER.ordinal()
                        && RANDOM.m_188501_() < 0.9F;
                // The landing tick depends on where the marked fighter stood, as worked out by
                // ArenaSponsorShow.landing. The target list is fetched again on landing, so
                // fighters that die or join in between are handled then.
                SPEARS.add(new Spear(side, marked.m_20148_(), stone,
                        time + ArenaSponsorShow.landing(stone),
                        time, met));
                EmberArenaFeed.sponsor(side.ordinal(), id, 0, marked);
            }
            case MOTHER -> {
                // Each foe is pinned to its own position at call time, and anchor pulls it back to
                // that spot.
                Map<UUID, Vec3> held = new HashMap<>();
                for (LivingEntity enemy : theirs) {
                    // The Old King mid-WarStomp is not rooted.
                    if (enemy instanceof NewKingBossEntity king && NewKingWarStompAbility.isActive(king)) {
                        continue;
                    }
                    held.put(enemy.m_20148_(), enemy.m_20182_());
                }
                ROOTS.add(new Roots(side, held, time + ArenaSponsorShow.MOTHER_TICKS));
                EmberArenaFeed.sponsor(side.ordinal(), id, 0, null);
                // Roots from MOTHER can prompt an opposing watcher to answer 30 ticks later plus a
                // random part drawn with bound 40, if a roll under 0.9 passes.
                if (EmberTournament.sponsorFor(side.other())
                        == EmberArenaKinds.Sponsor.WATCHER.ordinal()
                        && RANDOM.m_188501_() < 0.9F) {
                    ANSWER.put(side.other(), time + 30L
                            + RANDOM.m_188503_(40));
                }
            }
            case PERFECT -> {
                LivingEntity marked = lowest(theirs);
                ASHES.add(new Ash(side, marked.m_20148_(),
                        time + ArenaSponsorShow.ASH_TICKS));
                EmberArenaFeed.sponsor(side.ordinal(), id, 0, marked);
            }
            case WATCHER -> {
                // The gaze falls after ArenaSponsorShow.GAZE_AT ticks. Until then the opposing
                // side acts normally.
                GAZES.add(new Gaze(side, time + ArenaSponsorShow.GAZE_AT));
                EmberArenaFeed.sponsor(side.ordinal(), id, 0, null);
            }
        }
    }

    private static void effects(long time) {
        Iterator<Spear> spears = SPEARS.iterator();
        while (spears.hasNext()) {
            Spear spear = spears.next();
            // A met spear is taken instead of landing.
            if (spear.met && time >= spear.called + ArenaSponsorShow.WINDUP - ArenaSponsorShow.COUNTER_BEFORE) {
                spears.remove();
                meet(spear);
                continue;
            }
            if (time < spear.lands) {
                continue;
            }
            spears.remove();
            List<LivingEntity> theirs = EmberArena.fighters(spear.side.other(), true);
            if (theirs.isEmpty()) {
                continue;
            }
            float trueEach = JUDGMENT_TRUE_EACH;
            // The damage is computed again from the foes alive at landing, so it can differ from
            // the judgment estimate used in worth.
            float aimedDamage = JUDGMENT_SHARE
                    * maxSum(theirs) / theirs.size();
            LivingEntity aimed = EmberArena.fighter(spear.mark);
            EmberArenaFeed.sponsor(spear.side.ordinal(),
                    EmberArenaKinds.Sponsor.FATHER, 1, aimed);
            // Every living opponent takes both parts, not only the marked one. The true part goes
            // only to targets for which m_6084_ still holds after the share hit, and it is dealt
            // through TrueDamageService.
            for (LivingEntity target : theirs) {
                target.f_19802_ = 0;
                DamageSource src = source(target, ModDamageSources.ARENA_JUDGMENT);
                target.m_6469_(src, aimedDamage);
                if (target.m_6084_()) {
                    target.f_19802_ = 0;
                    src = source(target, ModDamageSources.ARENA_JUDGMENT_TRUE);
                    TrueDamageService.deal(target, src, trueEach);
                }
            }
            EmberArena.slowMoment();
            LOGGER.info("ARENA SERIES judgment lands: {} + {} true each on {}",
                    aimedDamage, trueEach, theirs.size());
        }
        Iterator<Roots> roots = ROOTS.iterator();
        while (roots.hasNext()) {
            Roots r = roots.next();
            if (time >= r.until) {
                roots.remove();
                EmberArenaFeed.sponsor(r.side.ordinal(),
                        EmberArenaKinds.Sponsor.MOTHER, 2, null);
                continue;
            }
            // Each rooted fighter is released if it is gone or fails m_6084_, or if the Old King
            // enters WarStomp. The King's release sends feed code 3; the others are re-anchored
            // every tick.
            Iterator<Map.Entry<UUID, Vec3>> it = r.held.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Vec3> held = it.next();
                LivingEntity target = EmberArena.fighter(held.getKey());
                if (target == null || !target.m_6084_()) {
                    it.remove();
                } else if (target instanceof NewKingBossEntity king && NewKingWarStompAbility.isActive(king)) {
                    // WarStomp breaks the roots.
                    it.remove();
                    EmberArenaFeed.sponsor(r.side.ordinal(),
                            EmberArenaKinds.Sponsor.MOTHER, 3, target);
                } else {
                    anchor(target, held.getValue());
                }
            }
            // Healing is counted back from until, so it lands every 20 ticks until the roots end.
            // It goes to every living ally on the calling side, whether or not any foe is still
            // held.
            if ((r.until - time) % 20 == 0) {
                for (LivingEntity ally : EmberArena.fighters(r.side, true)) {
                    ally.m_5634_(ally.m_21233_() * 0.015F);
                }
            }
        }
        // New ashes are gathered here and appended only after the loop, because adding to ASHES
        // while iterating it would break the iterator.
        List<Ash> transfers = new ArrayList<>();
        Iterator<Ash> ashes = ASHES.iterator();
        while (ashes.hasNext()) {
            Ash ash = ashes.next();
            LivingEntity marked = EmberArena.fighter(ash.target);
            // A target that dies or disappears before the burn ends passes the ash on. Foes
            // already burning, or already chosen in this pass, are excluded; the new ash gets the
            // full ASH_TICKS duration.
            if (time < ash.until && (marked == null || !marked.m_6084_())) {
                ashes.remove();
                List<LivingEntity> theirs = EmberArena.fighters(ash.side.other(), true);
                theirs.removeIf(foe -> ashBurns(foe.m_20148_())
                        || transfers.stream().anyMatch(transfer -> transfer.target.equals(foe.m_20148_())));
                if (theirs.isEmpty()) {
                    // No one left to pass the ash to.
                    EmberArenaFeed.sponsor(ash.side.ordinal(),
                            EmberArenaKinds.Sponsor.PERFECT, 2, marked);
                    continue;
                }
                LivingEntity weakest = lowest(theirs);
                transfers.add(new Ash(ash.side, weakest.m_20148_(),
                        time + ArenaSponsorShow.ASH_TICKS));
                EmberArenaFeed.sponsor(ash.side.ordinal(),
                        EmberArenaKinds.Sponsor.PERFECT, 3, weakest);
                LOGGER.info("ARENA SERIES white ash passes to {}",
                        weakest.m_6095_().m_20675_());
                continue;
            }
            if (time < ash.until && marked != null) {
                // Burns are counted back from until, once every 20 ticks, each using ashTick at
                // the target's current health.
                if ((ash.until - time) % 20 == 0) {
                    marked.f_19802_ = 0;
                    TrueDamageService.deal(marked, source(marked, ModDamageSources.ARENA_WHITE_ASH), ashTick(marked));
                }
                continue;
            }
            // Reached once until has passed, alive or not. marked may be null here, and it is
            // passed to the feed as such.
            ashes.remove();
            EmberArenaFeed.sponsor(ash.side.ordinal(),
                    EmberArenaKinds.Sponsor.PERFECT, 2, marked);
        }
        ASHES.addAll(transfers);
        Iterator<Weaken> weaken = WEAKEN.iterator();
        while (weaken.hasNext()) {
            Weaken w = weaken.next();
            if (time < w.at) {
                continue;
            }
            weaken.remove();
            for (LivingEntity target : EmberArena.fighters(w.side, true)) {
                // The effect lasts GAZE_WEAKEN ticks with amplifier 1. It is applied to the side
                // the gaze fell on, while the feed message goes to the watcher's side.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ArenaSponsorShow.GAZE_WEAKEN, 1, false, true, true));
            }
            EmberArenaFeed.sponsor(w.side.other().ordinal(), EmberArenaKinds.Sponsor.WATCHER, 6, null);
        }
        Iterator<Gaze> gazes = GAZES.iterator();
        while (gazes.hasNext()) {
            Gaze g = gazes.next();
            if (time < g.at) {
                continue;
            }
            gazes.remove();
            fall(g, time);
        }
    }
    /**
     * The gaze falls: everything the opposing side is doing is cancelled,
     * time stops for that side, and its fighters are weakened right after.
     */
    private static void fall(Gaze g, long time) {
        // With no arena level the gaze has already been taken off GAZES, so it ends without
        // effect. The same holds for a met spear in meet.
        ServerLevel level = EmberArena.arenaLevel();
        if (level == null) {
            return;
        }
        EmberArenaKinds.Side target = g.side.other();
        List<LivingEntity> fighters = EmberArena.fighters(target, true);
        for (LivingEntity fighter : fighters) {
            interrupt(fighter, time);
        }
        // Only the target side is held, for GAZE_HOLD ticks. tick skips everything while
        // ArenaTimeStop.any() is true, so the weakening queued next, due one tick later, waits
        // until the hold lets tick run again.
        ArenaTimeStop.hold(level, EmberArena.fieldMiddle(), target.ordinal(),
                ArenaSponsorShow.GAZE_HOLD);
        WEAKEN.add(new Weaken(target, time + 1L));
        EmberArenaFeed.sponsor(g.side.ordinal(), EmberArenaKinds.Sponsor.WATCHER, 4, null);
        LOGGER.info("ARENA SERIES gaze falls on {}: {} held", target, fighters.size());
    }

    /**
     * A taken spear: the opposing side's watching sponsor is used up
     * and time stops for everyone.
     */
    private static void meet(Spear spear) {
        ServerLevel level = EmberArena.arenaLevel();
        if (level == null) {
            return;
        }
        // father is the side whose watcher takes the spear, and it is that side's sponsor that
        // sponsorUsed spends.
        EmberArenaKinds.Side father = spear.side.other();
        EmberTournament.sponsorUsed(father);
        EmberArenaFeed.sponsor(father.ordinal(), EmberArenaKinds.Sponsor.WATCHER, 0, null);
        EmberArenaFeed.sponsor(father.ordinal(), EmberArenaKinds.Sponsor.WATCHER, 5, EmberArena.fighter(spear.mark));
        // A side index of -1 here, unlike the gaze, which passes the target side's ordinal. The
        // hold lasts 180 ticks and the spear deals no damage.
        ArenaTimeStop.hold(level, EmberArena.fieldMiddle(), -1,
                180);
        LOGGER.info("ARENA SERIES sponsor WATCHER called by {} against the FATHER: the spear is taken", father);
    }

    /**
     * Cancels whatever the fighter is doing.
     */
    private static void interrupt(LivingEntity f, long time) {
        // Each cancel hook matches one kind of fighter or ability. For the Old King, the director
        // is vetoed for the hold's length and the encounter's WarStomp is cancelled.
        if (f instanceof ArenaGodforgerEntity golem) {
            golem.cancelPerformance();
        }
        if (f instanceof ArenaKnightEntity knight) {
            ArenaKnightBrain.veto(knight, time);
        }
        NewKingChampionAbilityRuntime.cancel(f);
        IronCavalryHandler.cancelActor(f);
        DungeonMeteorFallAbility.cancelActor(f);
        if (f instanceof NewKingBossEntity king) {
            LoneKingAbilityDirector.veto(king, time, ArenaSponsorShow.GAZE_HOLD);
            NewKingWarStompAbility.cancelEncounter(king.getEncounterId());
        }
        // Reset the fighter's reads and leave it open until the hold ends.
        DuelReads.clear(f.m_20148_());
        DuelReads.opening(f, time + ArenaSponsorShow.GAZE_HOLD);
    }

    /** Holds a rooted fighter in place. */
    private static void anchor(LivingEntity f, Vec3 spot) {
        if (f instanceof Mob mob) {
            // Mobs have their current path stopped first, so the pathing does not keep pushing
            // against the anchor.
            mob.m_21573_().m_26573_();
        }
        // No upward velocity: a rooted fighter may fall but never rise.
        f.m_20334_(0, Math.min(0, f.m_20184_().f_82480_), 0);
        // Distance is taken with both positions scaled by (1, 0, 1), so height is ignored.
        // Drifting more than 0.35 moves the fighter back to the spot's x and z. Its height becomes
        // the greater of the spot's height and its own height minus 0.5, so it is lowered by at
        // most half a block and never placed below the spot.
        if (f.m_20182_().m_82542_(1, 0, 1).m_82554_(spot.m_82542_(1, 0, 1)) > 0.35) {
            f.m_6021_(spot.f_82479_, Math.max(spot.f_82480_,
                    f.m_20186_() - 0.5), spot.f_82481_);
        }
        f.f_19864_ = true;
    }

    /** Whether the fighter is rooted or frozen by a time stop. */
    static boolean held(LivingEntity fighter) {
        // A fighter stays in a held map from the call until roots release it, so this also counts
        // roots whose fighters were merely re-anchored this tick.
        UUID id = fighter.m_20148_();
        for (Roots roots : ROOTS) {
            if (roots.held.containsKey(id)) {
                return true;
            }
        }
        return ArenaTimeStop.frozen(fighter);
    }

    private static DamageSource source(LivingEntity target, ResourceKey<DamageType> key) {
        // Builds a damage source with no attacker from the damage type registered under key,
        // looked up through the target's level registry.
        return new DamageSource(target.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(key));
    }

    private static float maxSum(List<LivingEntity> fighters) {
        float sum = 0.0F;
        for (LivingEntity fighter : fighters) {
            sum += fighter.m_21233_();
        }
        return sum;
    }

    /** Current health and absorption of the living fighters over the maximum health of all. */
    private static float share(List<LivingEntity> alive, List<LivingEntity> all) {
        // total comes from every fighter passed as all, and current from the living ones only. A
        // zero total returns 0. Example: living fighters with 60 health and absorption out of 200
        // total maximum give 0.3.
        float current = 0.0F;
        float total = 0.0F;
        for (LivingEntity fighter : all) {
            total += fighter.m_21233_();
        }
        for (LivingEntity fighter : alive) {
            current += fighter.m_21223_() + fighter.m_6103_();
        }
        return total <= 0.0F ? 0.0F : current / total;
    }

    private static LivingEntity lowest(List<LivingEntity> fighters) {
        // The list must not be empty, because get(0) throws on an empty list; every caller checks
        // first. On ties the earlier fighter wins, because the comparison is strict.
        LivingEntity weakest = fighters.get(0);
        for (LivingEntity fighter : fighters) {
            if (fighter.m_21223_() + fighter.m_6103_() < weakest.m_21223_() + weakest.m_6103_()) {
                weakest = fighter;
            }
        }
        return weakest;
    }

    /** The fighter nearest the average position of all. */
    private static LivingEntity centreOf(List<LivingEntity> fighters) {
        Vec3 sum = Vec3.f_82478_;
        for (LivingEntity fighter : fighters) {
            sum = sum.m_82549_(fighter.m_20182_());
        }
        // This needs a non-empty list as well, since an empty one would divide by zero size and
        // then fail on get(0). Squared distances are compared, which gives the same nearest
        // fighter.
        Vec3 centre = sum.m_82490_(1.0 / fighters.size());
        LivingEntity nearest = fighters.get(0);
        for (LivingEntity fighter : fighters) {
            if (fighter.m_20238_(centre) < nearest.m_20238_(centre)) {
                nearest = fighter;
            }
        }
        return nearest;
    }

    static ServerLevel level(LivingEntity fighter) {
        // This cast throws ClassCastException if the fighter's level is not a ServerLevel.
        return (ServerLevel) fighter.m_9236_();
    }
}
