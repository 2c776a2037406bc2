/*
 * Tracks attack tells that fighters in an encounter announce, and on each encounter tick lets
 * champions on the rival side read those tells, choose a timed answer and carry it out. Tells,
 * pins, openings, focus and pending shots are kept in static maps and a list, keyed by entity or
 * encounter UUID and shared by every encounter. tickEncounter expires old entries once per game
 * time, lands due shots, and then reads. Announcers call strike, line, landings, channel or guard,
 * and each tell then gathers one Plan per champion: decide builds it lazily, act runs it once when
 * its time comes, and help marks it done for champions not in the way. Staggers and pins record
 * openings, which seizeOpenings lets nearby rivals punish, with one roll per champion per opening.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Attack tells between the two sides of a sandbox duel, and the champions'
 * reads and answers to them.
 */
final class DuelReads {

    /** What is coming, and where it counts. */
    enum Kind {
        /** Aimed at a target within reach of the source. */
        STRIKE,
        /** Travels along a line, or lands at a set of points. */
        LINE,
        /** The source is channeling at a target. */
        CHANNEL,
        /** The source is holding a guard. */
        GUARD
    }

    /**
     * Reactions a champion can take against a tell. NONE stands for no action, and decide in this
     * class chooses only among PARRY, FLIP, MIRROR, STEP, BRACE and CHARGE, according to legion
     * kind.
     */
    enum Answer { NONE, PARRY, FLIP, MIRROR, STEP, BRACE, CHARGE, MEET, LEAP, COVER, SNAP }

    /**
     * One announced attack, stored in TELLS under its source so that each source has at most one
     * live tell; from and to hold its aim or its segment, and for a guard, to holds the facing
     * vector.
     */
    static final class Tell {
        final Kind kind;
        final UUID source;
        /** The entity the tell is aimed at, or null. */
        final UUID target;
        /**
         * Game time at which the attack lands; tickEncounter drops the tell once now passes hitAt
         * + 4, and for a guard the same value marks when the guard ends.
         */
        final long hitAt;
        final Vec3 from;
        final Vec3 to;
        /**
         * Radius around each landing point, or strike range; channels and guards store 0, and line
         * always stores 1.8, while threatened checks lines that have no landing points against a
         * fixed 2.2 band.
         */
        final double reach;
        /**
         * Marks a heavy strike; greatComing counts a strike only when this is set, and help treats
         * it as serious enough to cover.
         */
        final boolean great;
        /** Where the attack lands, when there is more than one place. */
        List<Vec3> landingPoints = List.of();
        /**
         * Champion UUID → its Plan for this tell. Any entry, even a done NONE plan, stops decide
         * and help from being consulted again for that champion on this tell.
         */
        final Map<UUID, Plan> plans = new HashMap<>();

        Tell(Kind k, UUID source, UUID target, long hitAt, Vec3 f, Vec3 t, double reach, boolean great) {
            this.kind = k; this.source = source; this.target = target; this.hitAt = hitAt;
            this.from = f; this.to = t; this.reach = reach; this.great = great;
        }
    }

    /**
     * A champion's chosen answer and the game time at which act runs it; done is set just before
     * acting, so each plan runs at most once.
     */
    static final class Plan {
        final Answer answer;
        final long at;
        boolean done;
        Plan(Answer a, long at) { this.answer = a; this.at = at; }
        /**
         * A NONE plan that is already done, stored so that the champion is never asked about this
         * tell again.
         */
        static Plan none() { Plan p = new Plan(Answer.NONE, 0); p.done = true; return p; }
    }

    /** Per-entity temperament, fixed by the entity's UUID. */
    record Temper(float aggression, float cunning, float caution) {}

    /**
     * Derives three fixed values in [0, 1] from the entity UUID, so the same entity always gets
     * the same temper. The low half is multiplied by an odd constant and XORed with the high half,
     * and the bytes at bit offsets 8, 24 and 40 become aggression, cunning and caution.
     */
    static Temper temper(LivingEntity legion) {
        long bits = legion.m_20148_().getLeastSignificantBits() * 0x9E3779B97F4A7C15L
                ^ legion.m_20148_().getMostSignificantBits();
        long r1 = bits >>> 8, r2 = bits >>> 24, r3 = bits >>> 40;
        // Each byte is divided by 255: a byte of 0xFF gives 1.0, and 0x80 gives 128/255 ≈ 0.502.
        return new Temper((r1 & 0xFF) / 255.0f, (r2 & 0xFF) / 255.0f, (r3 & 0xFF) / 255.0f);
    }

    /** Source entity → the tell it last announced. */
    private static final Map<UUID, Tell> TELLS = new HashMap<>();

    /**
     * True only when both entities belong to sandbox encounters, both sides are known, and the
     * sides differ. An entity with no encounter, or one outside a sandbox, is never a rival.
     */
    static boolean rivals(Entity a, Entity b) {
        NewKingEncounter ea = encounterOf(a), eb = encounterOf(b);
        if (ea == null || eb == null) return false;
        if (ea.isSandbox() && eb.isSandbox() && ea.sandboxSide() != null && eb.sandboxSide() != null)
            return !ea.sandboxSide().equals(eb.sandboxSide());
        return false;
    }

    /**
     * Within one encounter that has siege combat, alliance is left to the boss-ally and team
     * rules; within one encounter without it, everyone is allied; across sandbox encounters,
     * matching sides are allied.
     */
    static boolean allies(Entity a, Entity b) {
        NewKingEncounter ea = encounterOf(a), eb = encounterOf(b);
        if (ea == null || eb == null) return false;
        if (ea == eb && ea.siegeCombat() != null) {
            return NewKingCombatRules.areBossAllies(a, b) || EmberThroneTeamRules.areAllied(a, b);
        }
        if (ea == eb) return true;
        if (ea.isSandbox() && eb.isSandbox() && ea.sandboxSide() != null)
            return ea.sandboxSide().equals(eb.sandboxSide());
        return false;
    }

    /**
     * A legion counts only when its encounter has siege combat, and a boss-faction entity needs a
     * non-null encounter id. Every other entity yields null, which callers treat as outside the
     * duel.
     */
    private static NewKingEncounter encounterOf(Entity e) {
        if (e instanceof ExpeditionLegionEntity legion) {
            return NewKingEncounterManager.encounter(legion.getEncounterId())
                    .filter(found -> found.siegeCombat() != null)
                    .orElse(null);
        }
        if (e instanceof BossFactionEntity boss && boss.getEncounterId() != null)
            return NewKingEncounterManager.encounter(boss.getEncounterId()).orElse(null);
        return null;
    }

    // ---------- what is coming ----------

    static void strike(LivingEntity source, LivingEntity target, long hitAt, double reach, boolean great) {
        // Strikes are recorded only on a server level; on any other level the call does nothing.
        if (!(source.m_9236_() instanceof ServerLevel)) return;
        // Replaces whatever tell the source had, plans included. With no target, the strike is
        // aimed at the source's own position and has a null target.
        TELLS.put(source.m_20148_(), new Tell(Kind.STRIKE, source.m_20148_(),
                target == null ? null : target.m_20148_(), hitAt,
                source.m_20182_(), target == null ? source.m_20182_() : target.m_20182_(), reach, great));
    }

    /**
     * Lines always use reach 1.8 and are never great; unlike strike, this method does not check
     * for a server level.
     */
    static void line(LivingEntity source, LivingEntity target, Vec3 from, Vec3 to, long hitAt) {
        Tell t = new Tell(Kind.LINE, source.m_20148_(), target == null ? null : target.m_20148_(),
                hitAt, from, to, 1.8, false);
        // A re-issued line keeps the plans already made against the previous one.
        Tell prev = TELLS.get(source.m_20148_());
        // Plans carry over only from a previous LINE, so champions who already answered or
        // declined do not read the re-aimed line again; any other earlier kind loses its plans.
        if (prev != null && prev.kind == Kind.LINE)
            t.plans.putAll(prev.plans);
        TELLS.put(source.m_20148_(), t);
    }

    /** A line tell that lands at several points. */
    static void landings(LivingEntity source, List<Vec3> points, double reach, long hitAt) {
        // With no points, nothing is stored, and the source's earlier tell stays as it was.
        if (points.isEmpty()) return;
        // The first point becomes the to end, but threatened tests the landing points rather than
        // the segment. The null target keeps this tell out of incoming and greatComing.
        Tell t = new Tell(Kind.LINE, source.m_20148_(), null, hitAt,
                source.m_20182_(), points.get(0), reach, false);
        // A copy, so later changes to the caller's list do not move the landings.
        t.landingPoints = List.copyOf(points);
        TELLS.put(source.m_20148_(), t);
    }

    /**
     * The target must be non-null here. Reach 0 and kind CHANNEL keep this tell out of incoming
     * and greatComing; decide never answers it, but a Huguan may snap at its source through help.
     */
    static void channel(LivingEntity source, LivingEntity target, long hitAt) {
        TELLS.put(source.m_20148_(), new Tell(Kind.CHANNEL, source.m_20148_(), target.m_20148_(), hitAt,
                source.m_20182_(), target.m_20182_(), 0.0, false));
    }

    /**
     * tickEncounter never answers a guard tell. Its hitAt is the end of the guard, which guardOf
     * compares with now.
     */
    static void guard(LivingEntity source, Vec3 facing, long hitAt) {
        TELLS.put(source.m_20148_(), new Tell(Kind.GUARD, source.m_20148_(), null, hitAt,
                source.m_20182_(), facing, 0.0, false));
    }

    static void clear(UUID source) { TELLS.remove(source); }

    /** Clears the tell only if it is still of the given kind. */
    static void clear(LivingEntity source, Kind kind) {
        Tell t = TELLS.get(source.m_20148_());
        if (t != null && t.kind == kind) TELLS.remove(source.m_20148_());
    }

    /** The guard tell of this entity, if it is still guarding right now. */
    static Tell guardOf(LivingEntity champion, long now) {
        Tell t = TELLS.get(champion.m_20148_());
        // The tell alone is not enough: the entity's active cast must also be a Guarding that
        // reports guarding, so a guard that was cancelled returns null even before hitAt.
        if (t == null || t.kind != Kind.GUARD || now > t.hitAt) return null;
        if (NewKingChampionAbilityRuntime.activeCast(champion) instanceof NewKingChampionAbilityRuntime.Guarding g
                && g.guarding()) return t;
        return null;
    }

    // ---------- locking actions out ----------

    /** Held entity → the cast holding it and until when. */
    private static final Map<UUID, Hold> PINS = new HashMap<>();
    /**
     * Keeps the UUID of the pinning cast, so that pinnedBy and the two-argument unpin act only for
     * that cast.
     */
    private record Hold(UUID cast, long until) {}

    /** Holds the target for a cast until {@code until}, cancelling what it was doing. */
    static void pin(LivingEntity target, UUID cast, long until) {
        // A later pin replaces an earlier one, so the newest cast owns the hold and the older cast
        // can no longer free it.
        PINS.put(target.m_20148_(), new Hold(cast, until));
        NewKingCombatAi.cancelBasicAttack(target.m_20148_());
        NewKingChampionAbilityRuntime.AbilityCast active =
                NewKingChampionAbilityRuntime.activeCast(target);
        // A running StaggerCast is kept, so a pin never cuts short a stagger; any other active
        // cast is cancelled.
        if (active != null && !(active instanceof StaggerCast))
            NewKingChampionAbilityRuntime.cancel(target);
        // The pinned entity's own tell is dropped, so rivals stop reacting to an attack it can no
        // longer make.
        clear(target.m_20148_());
        // Only bosses and old-kingdom legions open up to punishes when pinned, and the opening
        // lasts exactly as long as the pin.
        if (target instanceof NewKingBossEntity || target instanceof OldKingdomLegionEntity)
            opening(target, until);
        log("pinned {}", name(target));
    }
    static boolean pinnedBy(LivingEntity target, UUID cast) {
        Hold h = PINS.get(target.m_20148_());
        // A hold counts through the tick equal to until, inclusively; tickEncounter forgets it two
        // ticks after that.
        return h != null && h.cast.equals(cast) && target.m_9236_().m_46467_() <= h.until;
    }
    static boolean pinned(LivingEntity target) {
        Hold h = PINS.get(target.m_20148_());
        return h != null && target.m_9236_().m_46467_() <= h.until;
    }
    static void unpin(LivingEntity target) {
        // Freeing also removes whatever opening is recorded for the entity, including one left by
        // a stagger. With no pin held, nothing changes and nothing is logged.
        if (PINS.remove(target.m_20148_()) != null) {
            OPENINGS.remove(target.m_20148_());
            log("freed {}", name(target));
        }
    }

    /** Only for the cast that took it, so two pins cannot free each other. */
    static void unpin(LivingEntity target, UUID cast) {
        Hold h = PINS.get(target.m_20148_());
        // A different cast leaves both the pin and the opening in place.
        if (h != null && h.cast.equals(cast)) { PINS.remove(target.m_20148_()); OPENINGS.remove(target.m_20148_()); }
    }

    /** Entities left open to a punish, and who has already decided on it. */
    private static final Map<UUID, Opening> OPENINGS = new HashMap<>();

    /** Who an entity means to fight, and until when. */
    private record Focus(UUID target, long until) {}
    /**
     * Keyed by the entity doing the choosing, so each entity has one focus, replaced by every call
     * to focus.
     */
    private static final Map<UUID, Focus> FOCUS = new HashMap<>();

    static void focus(LivingEntity who, LivingEntity target, long until) {
        FOCUS.put(who.m_20148_(), new Focus(target.m_20148_(), until));
    }

    /**
     * Returns null and forgets the focus once its time has passed, or once the target is missing,
     * dead or farther than 40 from who. On a non-server level it returns null but keeps the entry.
     */
    static LivingEntity focusOf(LivingEntity who) {
        Focus f = FOCUS.get(who.m_20148_());
        if (f == null || !(who.m_9236_() instanceof ServerLevel level)) return null;
        Entity e = level.m_8791_(f.target);
        if (level.m_46467_() > f.until || !(e instanceof LivingEntity l) || !l.m_6084_()
                || l.m_20270_(who) > 40) {
            FOCUS.remove(who.m_20148_());
            return null;
        }
        return l;
    }
    /**
     * Replaces any earlier opening on the target, which also resets the set of champions that have
     * decided on it.
     */
    static void opening(LivingEntity target, long until) { OPENINGS.put(target.m_20148_(), new Opening(until)); }

    /**
     * decided collects the champions that have already rolled on this opening, so seizeOpenings
     * rolls each of them at most once while it lasts.
     */
    private static final class Opening {
        final long until;
        final Set<UUID> decided = new HashSet<>();
        Opening(long until) { this.until = until; }
    }

    /** Someone is about to be hit, and there is still time to answer it. */
    static Tell incoming(LivingEntity who, long now, int minLead, int maxLead) {
        // Counts only strikes and lines aimed at who by UUID, with lead = hitAt − now in [minLead,
        // maxLead], and returns the soonest. Example: at now 100 with tells due at 108 and 112 and
        // a window of 5–15, the tell at 108 wins.
        Tell best = null;
        for (Tell t : TELLS.values()) {
            if (!who.m_20148_().equals(t.target)) continue;
            if (t.kind != Kind.STRIKE && t.kind != Kind.LINE) continue;
            long lead = t.hitAt - now;
            if (lead < minLead || lead > maxLead) continue;
            if (best == null || t.hitAt < best.hitAt) best = t;
        }
        return best;
    }

    /**
     * True while who's own CHANNEL tell has not yet passed its hitAt, including the tick equal to
     * hitAt.
     */
    static boolean channeling(LivingEntity who, long now) {
        Tell t = TELLS.get(who.m_20148_());
        return t != null && t.kind == Kind.CHANNEL && t.hitAt >= now;
    }

    /** Whether a great strike or a line is about to hit this entity. */
    static boolean greatComing(LivingEntity who, long now) {
        // Only strikes and lines aimed at who, with a lead of 6 to 22 ticks, count; a line always
        // counts, a strike only when great. Example: at now 100, a plain strike due at 110 is
        // false, and a line due at 110 is true.
        for (Tell t : TELLS.values()) {
            if (!who.m_20148_().equals(t.target)) continue;
            if (t.kind == Kind.GUARD || t.kind == Kind.CHANNEL) continue;
            long lead = t.hitAt - now;
            if (lead >= 6 && lead <= 22 && (t.great || t.kind == Kind.LINE)) return true;
        }
        return false;
    }

    /** Breaks an active guard and staggers the guarding entity. */
    static boolean breakGuard(LivingEntity king, LivingEntity by, int stagger) {
        // Works only on entities in an encounter whose active cast is a Guarding that reports
        // guarding; otherwise it returns false and changes nothing.
        if (encounterOf(king) == null) return false;
        if (NewKingChampionAbilityRuntime.activeCast(king)
                instanceof NewKingChampionAbilityRuntime.Guarding g && g.guarding()) {
            NewKingChampionAbilityRuntime.cancel(king);
            // away points horizontally from the attacker to the guard; the flash offset below
            // reverses it, and the stagger pushes along it.
            Vec3 away = NewKingChampionAbilityRuntime.horizontal(king.m_20182_().m_82546_(by.m_20182_()));
            // The flash is drawn in front of the guard, toward the attacker.
            Vec3 contact = king.m_146892_().m_82549_(away.m_82490_(-0.7)).m_82520_(0, -0.35, 0);
            ServerLevel level = (ServerLevel) king.m_9236_();
            level.m_5594_(null, king.m_20183_(), SoundEvents.f_12347_,
                    SoundSource.HOSTILE, 1.4f, 0.8f);
            level.m_5594_(null, king.m_20183_(), SoundEvents.f_11668_,
                    SoundSource.HOSTILE, 0.8f, 0.75f);
            level.m_5594_(null, king.m_20183_(), SoundEvents.f_11983_,
                    SoundSource.HOSTILE, 0.9f, 0.7f);
            // The breaker's stagger value becomes the length in ticks. Because the guard was
            // already cancelled, stagger installs its cast straight away and clears the guard
            // tell.
            stagger(king, stagger, contact, away, false);
            log("break {} by {}", name(king), name(by));
            return true;
        }
        return false;
    }

    /**
     * Read once when the class loads; logging is on whenever this environment variable is set,
     * whatever its value.
     */
    static final boolean CHECK = System.getenv("FW_EMBER_ARENA_CHECK") != null;
    /**
     * Arguments use the logger's {} placeholders, and nothing is logged while CHECK is off.
     */
    static void log(String message, Object... args) {
        if (CHECK) LogUtils.getLogger().info("ARENA DUEL " + message, args);
    }

    /** Short name of an entity for logging. */
    static String name(LivingEntity e) {
        // Gives KING for the boss, the legion kind in upper case for champions and in lower case
        // for other legions, and otherwise a string taken from the entity's type.
        if (e instanceof NewKingBossEntity) return "KING";
        if (e instanceof OldKingdomLegionEntity l)
            return l.isChampion() ? l.getLegionKind().name() : l.getLegionKind().name().toLowerCase(Locale.ROOT);
        return e.m_6095_().m_147048_();
    }

    /**
     * Does nothing off the server or outside an encounter. Any active cast is cancelled before the
     * StaggerCast is installed, and the entity's tell is cleared, so rivals stop answering it.
     */
    static void stagger(LivingEntity who, int ticks, Vec3 contact, Vec3 away, boolean cue) {
        if (!(who.m_9236_() instanceof ServerLevel server)) return;
        NewKingEncounter encounter = encounterOf(who);
        if (encounter == null) return;
        if (NewKingChampionAbilityRuntime.activeCast(who) != null) {
            NewKingChampionAbilityRuntime.cancel(who);
        }
        clear(who.m_20148_());
        NewKingChampionAbilityRuntime.put(new StaggerCast(encounter, who, ticks, contact,
                away, cue));
    }

    /**
     * Also true while WaningMoonArt reports a stagger of its own.
     */
    static boolean staggered(LivingEntity who) {
        return NewKingChampionAbilityRuntime.activeCast(who) instanceof StaggerCast
                || WaningMoonArt.staggered(who);
    }

    /**
     * A cast that holds its actor for a fixed number of ticks. begin locks the actor, cues the
     * guard-break effect, records an opening that lasts the stagger and gives a small shove; tick
     * repeats the Mob holds until the count runs out; cleanup sends the end cue.
     */
    static final class StaggerCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final int ticks;
        private final Vec3 contact;
        private final Vec3 away;
        private final boolean cue;

        StaggerCast(NewKingEncounter encounter, LivingEntity actor, int ticks,
                Vec3 contact, Vec3 away, boolean cue) {
            super(encounter, actor);
            this.ticks = ticks;
            this.contact = contact;
            this.away = away;
            this.cue = cue;
        }

        @Override
        public void begin() {
            LivingEntity who = actor();
            if (who == null) return;
            lock(who);
            // The cue flag travels as 1 or 0 in the packet's int slot, beside contact and away.
            ChampionArts.cue(who, LegionArtPacket.Cue.GUARD_BREAK, ticks, cue ? 1 : 0, contact, away);
            // The opening runs from the game time of begin until the stagger would end.
            DuelReads.opening(who, level.m_46467_() + ticks);
            // Horizontal shove at 0.45 of the away vector, with a fixed 0.12 lift.
            who.m_20334_(away.f_82479_ * 0.45, 0.12, away.f_82481_ * 0.45);
            who.f_19864_ = true;
        }

        @Override
        public boolean tick() {
            LivingEntity who = actor();
            // A dead or missing actor ends the stagger at once.
            if (who == null || !who.m_6084_()) return false;
            tick++;
            if (who instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
            // Counts calls: with ticks = 18, calls 1 to 17 return true and the eighteenth returns
            // false, which ends the cast.
            return tick < ticks;
        }

        @Override
        protected void cleanupCast(LivingEntity who) {
            // The END cue is sent at the entity's position to close the guard-break cue started in
            // begin.
            if (who != null) ChampionArts.cue(who, LegionArtPacket.Cue.END, 0, 0, who.m_20182_(), who.m_20182_());
        }
    }

    // ====================================================================================
    // Colliding moves
    // ====================================================================================

    /** Two committed moves meet: both fighters are knocked back from the point of contact. */
    static void clash(LivingEntity a, LivingEntity b, Vec3 point) {
        ServerLevel level = (ServerLevel) a.m_9236_();
        // The clash is reported to the arena feed only when a is a boss-faction entity, with that
        // entity's side index.
        if (a instanceof BossFactionEntity ba) EmberArenaFeed.clash(a, b, EmberArena.sideIndex(ba.getEncounterId()));
        // away runs from a toward b, and b's network id travels with the CLASH cue.
        Vec3 away = NewKingChampionAbilityRuntime.horizontal(b.m_20182_().m_82546_(a.m_20182_()));
        ChampionArts.cue(a, LegionArtPacket.Cue.CLASH, 0, 0, point, away, new int[] { b.m_19879_() });
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11669_, SoundSource.HOSTILE, 1.1f, 1.7f);
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.7f, 1.25f);
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_12514_, SoundSource.HOSTILE, 1.2f, 0.7f);
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11699_, SoundSource.HOSTILE, 0.5f, 1.6f);
        level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_,
                24, 0.2, 0.2, 0.2, 0.6);
        // Each fighter is pushed horizontally away from the contact point at 0.75, with a 0.18
        // lift, so fighters on opposite sides of the point fly apart; clients within 96 get an
        // afterimage packet for each.
        for (LivingEntity who : new LivingEntity[] { a, b }) {
            Vec3 back = NewKingChampionAbilityRuntime.horizontal(who.m_20182_().m_82546_(point));
            who.m_20334_(back.f_82479_ * 0.75, 0.18, back.f_82481_ * 0.75);
            who.f_19812_ = true;
            who.f_19864_ = true;
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(who.m_19879_(), 8), level.m_46472_(),
                    who.m_20185_(), who.m_20186_(), who.m_20189_(), 96.0);
        }
        log("clash {} {}", name(a), name(b));
    }

    // ====================================================================================
    // Reading
    // ====================================================================================

    /** Game time of the last sweep of expired entries. */
    private static long swept = Long.MIN_VALUE;

    static void tickEncounter(NewKingEncounter encounter) {
        ServerLevel level = encounter.level();
        long now = level.m_46467_();
        // Several encounters may tick in the same game tick, and swept lets the shared maps expire
        // only once per tick. Tells last 4 ticks past hitAt, pins 2 past until, and openings and
        // focus until their end exactly.
        if (swept != now) {
            swept = now;
            TELLS.values().removeIf(tell -> now > tell.hitAt + 4);
            OPENINGS.values().removeIf(opening -> now > opening.until);
            PINS.values().removeIf(hold -> now > hold.until + 2);
            FOCUS.values().removeIf(focus -> now > focus.until);
        }
        // Shots are landed before the sandbox and phase check, so due shots land even when no
        // reading happens.
        sweepShots(encounter, now);
        // Reading runs only in sandbox encounters whose phase is in active combat.
        if (!encounter.isSandbox() || !encounter.phase().isCombatActive()) return;

        // The readers are this encounter's live champions plus its live boss; the boss, when
        // present, comes last.
        List<LivingEntity> generals = new ArrayList<>();
        for (OldKingdomLegionEntity l : encounter.factionLegionEntities()) {
            if (l.isChampion() && l.m_6084_()) generals.add(l);
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss != null && boss.m_6084_()) generals.add(boss);
        if (generals.isEmpty()) return;

        // A copy: answering a tell may change TELLS.
        for (Tell t : List.copyOf(TELLS.values())) {
            // Guards are never answered, and a tell due this tick or earlier is too late to
            // answer.
            if (t.kind != Kind.GUARD && t.hitAt - now >= 1) {
                LivingEntity source = level.m_8791_(t.source) instanceof LivingEntity sl ? sl : null;
                // Rivalry with the source is tested once, against the first reader only.
                if (source == null || !source.m_6084_() || !rivals(source, generals.get(0))) continue;
                for (LivingEntity g : generals) {
                    if (!g.m_6084_()) continue;
                    if (!threatened(t, g)) {
                        // Not in the way of this tell: maybe help against it instead.
                        help(encounter, g, t, source, now);
                        continue;
                    }

                    final LivingEntity fg = source;
                    // The plan is decided the first tick this champion is found in the way and
                    // then stays on the tell; later ticks only wait for plan.at.
                    Plan plan = t.plans.computeIfAbsent(g.m_20148_(), k -> decide(encounter, g, t, fg, now));
                    // Done plans, which include every NONE plan, are skipped, and the rest wait
                    // until their time.
                    if (plan.done || now < plan.at) continue;
                    // Marked done before acting, so an answer that fails is not tried again.
                    plan.done = true;
                    act(encounter, g, t, source, plan, now);
                }
            }
        }
        // Openings, triumphs and team finishes run after the tell loop on every tick that gets
        // this far.
        seizeOpenings(encounter, generals, now);
        ChampionManeuvers.tickTriumphs(encounter, generals, now);
        TeamTactics.finishing(encounter, generals, now);
    }

    // ====================================================================================
    // Calling a finish
    // ====================================================================================

    /** Lets nearby rival champions seize on an entity left open. */
    private static void seizeOpenings(NewKingEncounter encounter, List<LivingEntity> generals, long now) {
        if (OPENINGS.isEmpty()) return;
        ServerLevel level = encounter.level();
        // Iterates over a copy, so the loop stays valid if an opening is added or removed while
        // seizing.
        for (var entry : List.copyOf(OPENINGS.entrySet())) {
            Opening opening = entry.getValue();
            // Too little of the opening left to act on.
            if (opening.until - now < 6) continue;
            LivingEntity kingLike = level.m_8791_(entry.getKey()) instanceof LivingEntity l ? l : null;
            if (kingLike == null || !kingLike.m_6084_()) continue;
            // The opened entity must be a rival of the first reader, so openings on the readers'
            // own side are ignored.
            LivingEntity helper = generals.get(0);
            if (!rivals(kingLike, helper)) continue;

            for (LivingEntity g : generals) {
                if (!g.m_6084_()) continue;
                // Only readers within 22 of the opened entity that are not committed to a
                // FoxSniper action go on to roll.
                if (g.m_20270_(kingLike) > 22) continue;
                if (FoxSniper.committed(g)) continue;
                // Each champion decides only once per opening.
                if (!opening.decided.add(g.m_20148_())) continue;
                // Pinned readers pass. Otherwise the seize chance is 0.45 + 0.4 × aggression, so
                // aggression 0.5 gives 0.65, and a roll at or above it lets the target be.
                if (pinned(g) || g.m_217043_().m_188501_()
                        >= 0.45f + 0.4f * temper(g).aggression()) {
                    log("seize {} lets {} be", name(g), name(kingLike));
                    continue;
                }
                // The focus outlasts the opening by 20 ticks and is set even when seize finds no
                // move and returns "focus".
                focus(g, kingLike, opening.until + 20);
                String arm = seize(encounter, g, kingLike, now);
                log("seize {} on {} -> {}", name(g), name(kingLike), arm);
            }
        }
    }

    /** Commits a champion to a move against an opened target; returns what it did, for logging. */
    private static String seize(NewKingEncounter encounter, LivingEntity g, LivingEntity target, long now) {
        // The boss leaves the choice to its director; a legion that is not free gets only the
        // focus set by the caller.
        if (g instanceof NewKingBossEntity boss) {
            return LoneKingAbilityDirector.seize(encounter, boss, target, now) ? "king" : "focus";
        }
        if (!(g instanceof OldKingdomLegionEntity leg) || !free(g)) return "focus";

        double d = g.m_20270_(target);
        // Each kind has distance windows: Huguan tries a shadow read at 5–18, then a zigzag at 4
        // or more; Jinjun charges at 4–13; Yueshen wheels at 3–10. Example: a Huguan at 4.5 skips
        // the shadow and tries the zigzag.
        switch (leg.getLegionKind()) {
            case HUGUAN -> {
                if (d >= 5 && d <= 18 && ChampionArts.readShadow(encounter, g, target, now))
                    return "shadow";
                if (d >= 4 && ChampionManeuvers.seizeZig(encounter, g, target, now)) return "zigzag";
            }
            case JINJUN -> { if (d >= 4 && d <= 13 && ChampionGuardArts.readCharge(encounter, g, target, now)) return "charge"; }
            case YUESHEN -> { if (d >= 3 && d <= 10 && ChampionManeuvers.seizeWheel(encounter, g, target, now)) return "wheel"; }
        }
        return "focus";
    }

    // ====================================================================================
    // Threat checks
    // ====================================================================================

    private static boolean threatened(Tell t, LivingEntity me) {
        // A tell with landing points threatens anyone whose horizontal distance to some point is
        // at most reach plus half their width, and whose height differs from it by at most 2.6.
        // Example: reach 2 and width 0.6 give a limit of 2.3.
        if (!t.landingPoints.isEmpty()) {
            return t.landingPoints.stream()
                    .anyMatch(p -> ChampionArts.horizontalDistance(me.m_20182_(), p) <= t.reach + me.m_20205_() / 2.0f
                            && Math.abs(me.m_20186_() - p.f_82480_) <= 2.6);
        }
        // The named target is always threatened.
        if (me.m_20148_().equals(t.target)) return true;
        return switch (t.kind) {
            case STRIKE -> {
                // The source is looked up fresh each time; a missing source, or one farther than
                // reach + 0.5, is no threat.
                Entity src = me.m_9236_() instanceof ServerLevel lv ? lv.m_8791_(t.source) : null;
                if (src == null || src.m_20270_(me) > t.reach + 0.5) yield false;
                // Within reach: threatened only if the source is facing us.
                Vec3 look = Vec3.m_82498_(0, src.m_146908_());
                // Facing comes from yaw alone, and its dot product with the horizontal direction
                // toward me must exceed 0.35.
                yield look.m_82526_(NewKingChampionAbilityRuntime.horizontal(
                        me.m_20182_().m_82546_(src.m_20182_()))) > 0.35;
            }
            case LINE -> {
                Vec3 line = t.to.m_82546_(t.from).m_82542_(1, 0, 1);
                double len = line.m_82553_();
                // A line of almost no length threatens no one except its named target, who was
                // already accepted above.
                if (len < 0.001) yield false;
                double frac = Mth.m_14008_(me.m_20182_().m_82546_(t.from).m_82542_(1, 0, 1)
                        .m_82526_(line) / (len * len), 0.0, 1.0);
                yield ChampionArts.horizontalDistance(me.m_20182_(), t.from.m_82549_(line.m_82490_(frac))) <= 2.2;
            }
            default -> false;
        };
    }

    /**
     * Subtracts late plus a random offset, bounded by early − late + 1, from hitAt, and never
     * returns a time before now. Example: hitAt 120, late 5 and offset 3 give 112, but if now is
     * already 114 the plan runs at 114.
     */
    private static long within(LivingEntity g, long hitAt, long now, int early, int late) {
        long at = hitAt - (late + g.m_217043_().m_188503_(Math.max(1, early - late + 1)));
        return Math.max(now, at);
    }

    // ====================================================================================
    // Deciding
    // ====================================================================================

    private static Plan decide(NewKingEncounter encounter, LivingEntity g, Tell t, LivingEntity source, long now) {
        // Pinned champions decide NONE, and because that plan stays stored on the tell, they never
        // reconsider it after being freed.
        if (pinned(g)) {
            log("read {} {} {} -> pinned", name(g), t.kind, name(source));
            return Plan.none();
        }
        // The boss's plan comes entirely from its director, with no read roll here.
        if (g instanceof NewKingBossEntity boss) {
            Plan plan = LoneKingAbilityDirector.answer(encounter, boss, t, source, now);
            log("read KING {} {} -> {}", t.kind, name(source), plan.answer);
            return plan;
        }
        // Channels get no answer from legions, and entities that are neither the boss nor a legion
        // get none at all.
        if (!(g instanceof OldKingdomLegionEntity leg) || t.kind == Kind.CHANNEL) return Plan.none();

        Temper temper = temper(g);
        RandomSource r = g.m_217043_();
        float base = switch (leg.getLegionKind()) {
            case HUGUAN -> 0.62f;
            case JINJUN -> 0.55f;
            case YUESHEN -> 0.58f;
        };
        // Caution shifts the chance of reading the tell at all around the kind's base.
        float readChance = base + (temper.caution() - 0.5f) * 0.25f;
        // Example: Huguan base 0.62 with caution 0.9 reads at 0.62 + 0.4 × 0.25 = 0.72, and a roll
        // at or above that misses the tell.
        if (r.m_188501_() >= readChance) {
            log("read {} {} {} -> missed", leg.getLegionKind(), t.kind, name(source));
            return Plan.none();
        }

        // Most answers need hardcore mode; only Huguan's flip is offered without it.
        boolean hardcore = ChampionArts.hardcore(encounter);
        boolean line = t.kind == Kind.LINE;
        // EnumMap keeps the answers in enum order, which fixes the order in which pick walks the
        // weights.
        Map<Answer, Float> w = new EnumMap<>(Answer.class);
        switch (leg.getLegionKind()) {
            case HUGUAN -> {
                if (hardcore && ChampionArts.parryReady(g, now))
                    w.put(Answer.PARRY, (line ? 0.6f : 1.0f) + temper.aggression());
                if (ChampionGuardArts.dodgeReady(g, now))
                    w.put(Answer.FLIP, (line ? 1.0f : 0.5f) + temper.caution());
            }
            case JINJUN -> {
                if (hardcore && ChampionGuardArts.braceReady(g, now))
                    w.put(Answer.BRACE, 1.0f + temper.caution());
                // Charging the source only answers a line, and only from mid range.
                if (hardcore && line && ChampionGuardArts.chargeReady(g, now)
                        && g.m_20270_(source) <= 13 && g.m_20270_(source) >= 4)
                    w.put(Answer.CHARGE, 0.6f + temper.aggression());
            }
            case YUESHEN -> {
                if (hardcore && ChampionGuardArts.mirrorReady(g, now))
                    w.put(Answer.MIRROR, (line ? 0.6f : 1.0f) + temper.caution());
                if (hardcore && ChampionGuardArts.stepReady(g, now))
                    w.put(Answer.STEP, (line ? 1.2f : 0.8f) + 0.5f * temper.aggression());
            }
        }
        // When no answer is ready, the map is empty and pick returns NONE.
        Answer pick = pick(w, r.m_188501_());
        // Each answer is scheduled within its own window before impact; CHARGE, and anything else,
        // runs at once.
        long at = switch (pick) {
            case PARRY -> within(g, t.hitAt, now, 12, 5);
            case MIRROR -> within(g, t.hitAt, now, 12, 4);
            case BRACE -> within(g, t.hitAt, now, 14, 4);
            case FLIP, STEP -> within(g, t.hitAt, now, 8, 3);
            default -> now;
        };
        log("read {} {} {} -> {}", leg.getLegionKind(), t.kind, name(source), pick);
        // A NONE pick is stored as a done plan, so act never sees it.
        return pick == Answer.NONE ? Plan.none() : new Plan(pick, at);
    }

    /** Weighted random choice; {@code roll} is in [0, 1). */
    static Answer pick(Map<Answer, Float> weights, float roll) {
        // Negative weights count as zero. roll × total is walked down entry by entry, and the
        // first entry that takes it below zero wins. Example: PARRY 1.5 and FLIP 0.5 with roll 0.8
        // give 1.6; after PARRY 0.1 remains, and after FLIP −0.4, so FLIP wins.
        float total = 0;
        for (float f : weights.values()) total += Math.max(0, f);
        if (total <= 0) return Answer.NONE;
        float pick = roll * total;
        Answer best = Answer.NONE;
        for (var e : weights.entrySet()) {
            best = e.getKey();
            pick -= Math.max(0, e.getValue());
            if (pick < 0) return best;
        }
        // Reached when the subtractions never go below zero, which float rounding or a roll of 1
        // can cause; the last entry then wins.
        return best;
    }

    // ====================================================================================
    // Acting
    // ====================================================================================

    /** Whether the entity is free to act on its own right now. */
    private static boolean free(LivingEntity g) {
        // Dead, super-armoured or pinned entities are not free, and one further check on the
        // entity also blocks.
        return g.m_6084_() && !NewKingAbilityRuntime.hasSuperArmor(g)
                && !g.m_20159_() && !pinned(g);
    }

    /**
     * The boss acts through its director. A legion must still be free when its time comes, or the
     * answer is dropped with nothing logged, and since the plan is already done it is not retried.
     */
    private static void act(NewKingEncounter encounter, LivingEntity g, Tell t, LivingEntity source, Plan plan, long now) {
        if (g instanceof NewKingBossEntity boss) {
            LoneKingAbilityDirector.act(encounter, boss, t, source, plan, now);
            return;
        }
        if (!free(g)) return;
        // Against a line, the answer aims at the closest point on it and receives the line's
        // direction; against a strike, it aims at the source and receives a null direction.
        Vec3 hit = t.kind == Kind.LINE ? closestOnLine(t, g) : source.m_20182_();
        Vec3 dir = t.kind == Kind.LINE ? NewKingChampionAbilityRuntime.horizontal(t.to.m_82546_(t.from)) : null;
        boolean ok = switch (plan.answer) {
            case PARRY -> {
                yield ChampionArts.readParry(encounter, g, source, now);
            }
            case FLIP -> ChampionGuardArts.readFlip(encounter, g, source, hit, dir, now);
            case MIRROR -> ChampionGuardArts.readMirror(encounter, g, source, now);
            case STEP -> ChampionGuardArts.readStep(encounter, g, hit, dir, now);
            case BRACE -> ChampionGuardArts.readBrace(encounter, g, source, now);
            case CHARGE -> ChampionGuardArts.readCharge(encounter, g, source, now);
            default -> false;
        };
        log("answer {} {} {}", name(g), plan.answer, ok ? "ok" : "unable");
    }

    /**
     * Uses the same flattened projection as threatened's line check; a line of almost no length
     * yields its start point.
     */
    private static Vec3 closestOnLine(Tell t, LivingEntity g) {
        Vec3 line = t.to.m_82546_(t.from).m_82542_(1, 0, 1);
        double len = line.m_82553_();
        if (len < 0.001) return t.from;
        double frac = Mth.m_14008_(g.m_20182_().m_82546_(t.from).m_82542_(1, 0, 1)
                .m_82526_(line) / (len * len), 0.0, 1.0);
        return t.from.m_82549_(line.m_82490_(frac));
    }

    // ====================================================================================
    // Helping
    // ====================================================================================

    /**
     * Answers for a champion the tell does not threaten: Jinjun covers a threatened
     * ally, Huguan snaps a shot at a legion source of a line or channel.
     */
    private static void help(NewKingEncounter encounter, LivingEntity g, Tell t, LivingEntity source, long now) {
        // Only champions help. Both branches store a done NONE plan once they commit to
        // considering a tell, so each champion rolls once per tell; a Jinjun does so only after
        // finding an allied ward within 10.
        if (!(g instanceof OldKingdomLegionEntity leg) || !leg.isChampion()) return;
        long lead = t.hitAt - now;
        if (leg.getLegionKind() == OldKingdomLegionKind.JINJUN
                && (t.kind == Kind.STRIKE || t.kind == Kind.LINE) && lead >= 7 && lead <= 30
                && t.target != null && !t.plans.containsKey(g.m_20148_())) {
            if (encounter.level().m_8791_(t.target) instanceof LivingEntity ward
                    && ward != g && allies(g, ward) && g.m_20270_(ward) <= 10) {
                Temper temper = temper(g);
                // Serious means a great strike, a line, a ward below half health, or a ward that
                // is the boss or a champion.
                boolean serious = t.great || ward instanceof NewKingBossEntity
                        || ward.m_21223_() < ward.m_21233_() * 0.5f || t.kind == Kind.LINE
                        || ward instanceof OldKingdomLegionEntity wardLegion && wardLegion.isChampion();
                // Besides hardcore mode, freedom and both cooldowns, the cover chance is 0.3 + 0.4
                // × caution; caution 0.25, for example, gives 0.4.
                if (serious && ChampionArts.hardcore(encounter) && free(g)
                        && ChampionGuardArts.braceReady(g, now)
                        && ChampionArts.ready(g, NEXT_COVER, now)
                        && g.m_217043_().m_188501_() < 0.3f + 0.4f * temper.caution()) {
                    boolean ok = ChampionGuardArts.startCover(encounter, g, ward, source, now);
                    // The 260-tick cover cooldown is armed only when the cover actually started.
                    if (ok) ChampionArts.arm(g, NEXT_COVER, now + 260);
                    log("cover {} for {} from {} -> {}", name(g), name(ward), name(source), ok ? "ok" : "unable");
                }
                t.plans.put(g.m_20148_(), Plan.none());
            }
            return;
        }
        // A Huguan answers only lines or channels from a legion source, at least 5 ticks before
        // impact, and only when it is not already in the way.
        if (leg.getLegionKind() == OldKingdomLegionKind.HUGUAN
                && (t.kind == Kind.LINE || t.kind == Kind.CHANNEL) && lead >= 5
                && source instanceof OldKingdomLegionEntity && !t.plans.containsKey(g.m_20148_())) {
            Temper temper = temper(g);
            // Needs the source within 26 and passing a further check. The chance is 0.25 + 0.35 ×
            // aggression, so aggression 1.0 gives 0.6.
            if (free(g) && !FoxSniper.committed(g) && g.m_20270_(source) <= 26
                    && g.m_142582_(source)
                    && ChampionArts.ready(g, NEXT_SNAP, now)
                    && g.m_217043_().m_188501_() < 0.25f + 0.35f * temper.aggression()) {
                // The 240-tick cooldown is armed before the shot, because snap reports no failure.
                ChampionArts.arm(g, NEXT_SNAP, now + 240);
                snap(encounter, g, source, now);
            }
            // Stored as NONE whether or not the snap fired.
            t.plans.put(g.m_20148_(), Plan.none());
        }
    }

    /**
     * Turns the fox toward the target, plays the volley cue and sounds at once, and queues the hit
     * instead of dealing damage now.
     */
    private static void snap(NewKingEncounter encounter, LivingEntity fox, LivingEntity target, long now) {
        NewKingChampionAbilityRuntime.face(fox, target);
        // The volley is cued from the shooter's eyes.
        ChampionArts.cue(fox, LegionArtPacket.Cue.ESCAPE_VOLLEY, 3, 0,
                fox.m_146892_(), fox.m_146892_(), new int[] { target.m_19879_() });
        ServerLevel level = encounter.level();
        level.m_5594_(null, fox.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE, 1.3f, 1.5f);
        level.m_5594_(null, fox.m_20183_(), SoundEvents.f_11949_, SoundSource.HOSTILE, 0.6f, 1.7f);
        // The shot lands three ticks later.
        SHOTS.add(new Shot(encounter.id(), fox.m_20148_(), target.m_20148_(),
                now + 3, encounter.level()));
        log("snap {} at {}", name(fox), name(target));
    }

    // ====================================================================================
    // Shots
    // ====================================================================================

    private record Shot(UUID scope, UUID foxId, UUID targetId, long at, ServerLevel level) {}
    /**
     * Pending shots from all encounters; each is landed only by the encounter whose id matches its
     * scope.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();

    /**
     * Shots from other encounters, and shots not yet due, are left in place; due shots are removed
     * before landing, so each lands once.
     */
    private static void sweepShots(NewKingEncounter encounter, long now) {
        Iterator<Shot> it = SHOTS.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            if (!s.scope.equals(encounter.id()) || now < s.at) continue;
            it.remove();
            landShot(encounter, s);
        }
    }

    private static void landShot(NewKingEncounter encounter, Shot s) {
        // The shooter only has to exist, but the target must also be alive, or the shot is
        // dropped.
        if (!(s.level.m_8791_(s.foxId) instanceof LivingEntity fox)) return;
        if (!(s.level.m_8791_(s.targetId) instanceof LivingEntity king) || !king.m_6084_()) return;
        // Damage goes through hurtSplit inside the stats label named snap.
        EmberArenaStats.label("snap", () -> NewKingChampionAbilityRuntime.hurtSplit(encounter, fox, king, 3.0f, 1.0f));

        // A shot landing during a windup interrupts it.
        if (NewKingChampionAbilityRuntime.activeCast(king)
                instanceof NewKingChampionAbilityRuntime.Windup w && w.winding()) {
            // Staggers the target for 18 ticks, with the contact point 0.4 in front of its eyes
            // toward the shooter and the cue flag set.
            Vec3 dir = NewKingChampionAbilityRuntime.horizontal(king.m_20182_().m_82546_(fox.m_20182_()));
            stagger(king, 18, king.m_146892_().m_82549_(dir.m_82490_(-0.4)), dir, true);
            s.level.m_5594_(null, king.m_20183_(), SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 1.0f, 1.4f);
            log("interrupt {} by {}", name(king), name(fox));
        }
    }

    /**
     * Drops the pending shots of one encounter only; the other shared maps are left to expiry.
     */
    static void forget(UUID scope) { SHOTS.removeIf(s -> s.scope.equals(scope)); }

    /**
     * Keys for per-champion cooldowns, checked with ChampionArts.ready and set with arm.
     */
    private static final String NEXT_SNAP = "fantasyweapons:duel_snap_ready_at";
    private static final String NEXT_COVER = "fantasyweapons:duel_cover_ready_at";

    /**
     * Empties every shared map and the shot list, for all encounters at once.
     */
    static void clearAll() {
        TELLS.clear();
        SHOTS.clear();
        PINS.clear();
        OPENINGS.clear();
        FOCUS.clear();
    }
}
