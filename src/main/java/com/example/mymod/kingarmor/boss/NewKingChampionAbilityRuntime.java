/*
 * Runs the timed special abilities of the champion units and of the boss inside an encounter, one
 * at a time per actor. Each started ability is an AbilityCast kept in the static ACTIVE map under
 * the actor's UUID; put registers it and calls begin, and tickActive or tickScope call tick until
 * it returns false, then remove the cast and call cleanup. tickSiege and tickEncounter are the
 * per-tick entry points: they first advance moon blessings and running casts, then try each
 * champion's arts in a fixed priority order. Each art is gated by a cooldown stored in the actor's
 * persistent data through ready. The cancel methods clear ACTIVE and MOON_BLESSINGS by actor, by
 * encounter or wholesale, calling cleanup on each removed cast.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.FoxHuntTimeline;
import com.example.mymod.kingarmor.relic.MoonRiteDamageProfile;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and helpers; the private constructor below keeps it from being
 * instantiated.
 */
final class NewKingChampionAbilityRuntime {
    /**
     * Persistent-data keys holding the game time at which each art may next fire; a stored 0 means
     * the key was never armed, which ready treats specially.
     */
    private static final String NEXT_MOON_RESCUE = "fantasyweapons:dungeon_moon_rescue_ready_at";
    private static final String NEXT_BLINK = "fantasyweapons:dungeon_blink_ready_at";
    private static final String NEXT_MOON_RITE = "fantasyweapons:dungeon_moon_rite_ready_at";
    private static final String NEXT_CURSE = "fantasyweapons:dungeon_curse_ready_at";
    private static final String NEXT_LEAP = "fantasyweapons:dungeon_leap_ready_at";
    private static final String NEXT_ESCAPE = "fantasyweapons:dungeon_huguan_escape_ready_at";
    /**
     * At most one cast per actor UUID. Presence in this map is also the busy check every start
     * path makes and the super-armor flag reported by hasSuperArmor. Loops over it copy the
     * entries first because tick and cleanup can start or cancel other casts.
     */
    private static final Map<UUID, AbilityCast> ACTIVE = new HashMap<>();
    /**
     * Keyed by the blessed target's UUID, so a second rescue on the same target replaces the
     * earlier blessing and its end time instead of stacking.
     */
    private static final Map<UUID, MoonBlessing> MOON_BLESSINGS = new HashMap<>();

    private NewKingChampionAbilityRuntime() {
    }

    /**
     * Queues a curse unconditionally except when the caster already has a live cast; no cooldown
     * or major-art reservation is checked on this path.
     */
    static boolean priestCurse(NewKingEncounter encounter, LivingEntity caster, LivingEntity target) {
        if (ACTIVE.containsKey(caster.m_20148_())) return false;
        put(new CurseCast(encounter, caster, target));
        return true;
    }

    /**
     * Same busy check as priestCurse; the range and cooldown checks made by the champion AI are
     * skipped here.
     */
    static boolean priestRite(NewKingEncounter encounter, LivingEntity caster, LivingEntity target) {
        if (ACTIVE.containsKey(caster.m_20148_())) return false;
        put(new MoonRiteCast(encounter, caster, target));
        return true;
    }

    /**
     * Starts a rescue on the given target for a legion unit; the caller is responsible for any
     * cooldown or reservation.
     */
    static boolean priestBlessing(NewKingEncounter encounter, OldKingdomLegionEntity legion, LivingEntity target) {
        if (ACTIVE.containsKey(legion.m_20148_())) return false;
        put(new MoonRescueCast(encounter, legion, target));
        return true;
    }

    /**
     * Siege tick: running casts and blessings advance before any new art is chosen, so an actor
     * whose cast just ended on this tick can start another in the same tick.
     */
    static void tickSiege(NewKingEncounter encounter, UnsettingSiege siege) {
        if (!siege.championCombatActive()) return;
        tickMoonBlessings(encounter);
        tickActive(encounter);
        ChampionGuardArts.tickEncounter(encounter);
        DuelReads.tickEncounter(encounter);
        OldKingdomLegionEntity yueshen = siege.champion();
        // The passive blessing runs even while the champion is busy, since it only applies
        // effects; no boss is passed in a siege.
        if (yueshen != null && yueshen.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
            tickYueshenPassive(encounter, yueshen, null);
        }
        // A busy, pinned or mid Blazing Sun leap champion starts nothing new this tick.
        if (yueshen == null || ACTIVE.containsKey(yueshen.m_20148_())) return;
        if (DuelReads.pinned(yueshen) || BlazingSunLeapHandler.isActive(yueshen)) return;
        long now = encounter.level().m_46467_();
        LivingEntity focus = DuelReads.focusOf(yueshen);
        // Prefers the DuelReads focus, then the current target, as the seed for a 36-block search;
        // the result is assigned even when null, which clears the target before returning.
        LivingEntity target = NewKingCombatAi.selectTarget(encounter,
                yueshen.m_20182_(), 36.0, focus != null ? focus : yueshen.m_5448_());
        yueshen.m_6710_(target);
        if (target == null) return;
        switch (yueshen.getLegionKind()) {
            case YUESHEN -> {
                // Rescue outranks every other Yueshen art. ready is evaluated before
                // tryReserveMajor, so a ready cooldown is consumed even if the reservation then
                // fails.
                LivingEntity rescueTarget = selectMoonRescueTarget(encounter, yueshen);
                if (rescueTarget != null && encounter.majorAvailable()
                        && ready(yueshen, NEXT_MOON_RESCUE, now, 1_200L)
                        && encounter.tryReserveMajor(yueshen, 30)) {
                    // Self-rescue overwrites the 1,200-tick cooldown that ready just stored with a
                    // 2,400-tick one.
                    if (rescueTarget == yueshen) {
                        yueshen.getPersistentData().m_128356_(NEXT_MOON_RESCUE, now + 2_400L);
                    }
                    put(new MoonRescueCast(encounter, yueshen, rescueTarget));
                }
                else if (!WaningMoonArt.tryStart(encounter, yueshen, now)
                        && !ChampionManeuvers.tryMoon(encounter, yueshen, now)
                        && !ChampionGuardArts.tryMoonGuard(encounter, yueshen, now)
                        && !ChampionArts.tryMoonCourt(encounter, yueshen, null, now)) {
                    // The distance bands overlap: at 10 blocks a ready rite wins; if the rite is
                    // cooling, 10 > 9 allows the curse; if that also cools, 10 is inside 6 to 22
                    // for the leap. ready sits last in each test, so a cooldown is only consumed
                    // when every other condition already holds.
                    double dist = yueshen.m_20270_(target);
                    if (dist >= 4.0 && dist <= 13.0
                            && ready(yueshen, NEXT_MOON_RITE, now, 120L)) {
                        put(new MoonRiteCast(encounter, yueshen, target));
                    } else if (dist > 9.0
                            && ready(yueshen, NEXT_CURSE, now, 200L)) {
                        put(new CurseCast(encounter, yueshen, target));
                    } else if (dist >= 6.0 && dist <= 22.0
                            && ready(yueshen, NEXT_LEAP, now, 300L)) {
                        put(new RallyLeapCast(encounter, yueshen, target));
                    }
                }
            }
            case HUGUAN -> {
                // Huguan returns on the first art that starts, or while FoxSniper has it
                // committed; the blink assault is the fallback.
                if (FoxSniper.committed(yueshen)) return;
                if (FoxfireRainArt.tryStart(encounter, yueshen, now)) return;
                if (ChampionManeuvers.tryFox(encounter, yueshen, now)) return;
                if (ChampionArts.tryFoxBlade(encounter, yueshen, now)) return;
                List<LivingEntity> blinkTargets = selectBlinkTargets(encounter, yueshen);
                if (!blinkTargets.isEmpty() && encounter.majorAvailable()
                        && ready(yueshen, NEXT_BLINK, now, 600L)
                        && encounter.tryReserveMajor(yueshen, 110)) {
                    put(new BlinkAssaultCast(encounter, yueshen, blinkTargets));
                }
            }
            case JINJUN -> {
                if (ChampionManeuvers.tryWarden(encounter, yueshen, now)) return;
                if (RamArt.tryStart(encounter, yueshen, now)) return;
                if (ChampionManeuvers.tryGuard(encounter, yueshen, now)) return;
                if (ChampionGuardArts.tryIronWall(encounter, yueshen, now)) return;
                // Jinjun's leap is delegated to BlazingSunLeapHandler with the siege's foe test
                // and landing correction as callbacks; the art is logged only when that handler
                // reports it started, though ready has already consumed the cooldown.
                if (yueshen.m_20270_(target) >= 6.0F
                        && yueshen.m_20270_(target) <= 22.0F
                        && ready(yueshen, NEXT_LEAP, now, 300L)
                        && BlazingSunLeapHandler.tryStartDungeon(yueshen, target,
                                encounter.id(),
                                (foeSource, foe) -> siege.championFoe(foe),
                                spot -> siege.landing(yueshen, spot), true)) {
                    recordSiegeArt(encounter, yueshen, "BlazingSunLeap");
                }
            }
        }
    }

    /**
     * Non-siege tick. Blessings and casts advance before the phase check, so casts still finish
     * and clean up after combat stops being active; outside sandbox mode nothing new starts
     * without a boss.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        tickMoonBlessings(encounter);
        tickActive(encounter);
        ChampionGuardArts.tickEncounter(encounter);
        DuelReads.tickEncounter(encounter);
        if (!encounter.phase().isCombatActive()) return;
        NewKingBossEntity boss = encounter.boss();
        if (boss == null && !encounter.isSandbox()) return;
        long now = encounter.level().m_46467_();

        OldKingdomLegionEntity yueshen = encounter.champion(OldKingdomLegionKind.YUESHEN);
        if (yueshen != null) {
            // Practice encounters skip both the passive blessing and the rescue search.
            if (!encounter.isPractice()) tickYueshenPassive(encounter, yueshen, boss);
            // The same busy, pinned and priority-art chain as in the siege path, with
            // TeamTactics.follow first; the distance arts below run only if every one declines.
            if (!ACTIVE.containsKey(yueshen.m_20148_())
                    && !DuelReads.pinned(yueshen)
                    && !TeamTactics.follow(encounter, yueshen, now)
                    && !WaningMoonArt.tryStart(encounter, yueshen, now)
                    && !ChampionManeuvers.tryMoon(encounter, yueshen, now)
                    && !ChampionGuardArts.tryMoonGuard(encounter, yueshen, now)
                    && !ChampionArts.tryMoonCourt(encounter, yueshen, boss, now)) {
                LivingEntity rescueTarget = encounter.isPractice() ? null
                        : selectMoonRescueTarget(encounter, yueshen);
                if (rescueTarget != null && encounter.majorAvailable()
                        && ready(yueshen, NEXT_MOON_RESCUE, now, 1_200L)
                        && encounter.tryReserveMajor(yueshen, 30)) {
                    if (rescueTarget == yueshen) {
                        yueshen.getPersistentData().m_128356_(NEXT_MOON_RESCUE, now + 2_400L);
                    }
                    put(new MoonRescueCast(encounter, yueshen, rescueTarget));
                } else {
                    LivingEntity target = NewKingCombatAi.selectTarget(encounter,
                            yueshen.m_20182_(), 32.0, yueshen.m_5448_());
                    // When stompNear finds something near the target's feet, Yueshen starts no
                    // rite, curse or leap this tick.
                    if (target == null
                            || ArenaModifiers.stompNear(yueshen, target.m_20182_(), 1.5) == null) {
                        if (target != null && yueshen.m_20270_(target) >= 4.0F
                                && yueshen.m_20270_(target) <= 13.0F
                                && ready(yueshen, NEXT_MOON_RITE, now, 120L)) {
                            put(new MoonRiteCast(encounter, yueshen, target));
                        } else if (target != null && yueshen.m_20270_(target) > 9.0F
                                && ready(yueshen, NEXT_CURSE, now, 200L)) {
                            put(new CurseCast(encounter, yueshen, target));
                        } else {
                            tryStartLeap(encounter, yueshen, target, now);
                        }
                    }
                }
            }
        }

        // Huguan additionally needs a free major slot before the blink targets are even gathered.
        OldKingdomLegionEntity huguan = encounter.champion(OldKingdomLegionKind.HUGUAN);
        if (huguan != null && !ACTIVE.containsKey(huguan.m_20148_())
                && !DuelReads.pinned(huguan)
                && !FoxSniper.committed(huguan)
                && !FoxfireRainArt.tryStart(encounter, huguan, now)
                && !JointArts.tryShieldVault(encounter, huguan, now)
                && !ChampionManeuvers.tryFox(encounter, huguan, now)
                && !ChampionArts.tryFoxBlade(encounter, huguan, now)
                && encounter.majorAvailable()) {
            List<LivingEntity> blinkTargets = selectBlinkTargets(encounter, huguan);
            if (!blinkTargets.isEmpty()
                    && ready(huguan, NEXT_BLINK, now, 600L)
                    && encounter.tryReserveMajor(huguan, 110)) {
                put(new BlinkAssaultCast(encounter, huguan, blinkTargets));
            }
        }

        // Jinjun is skipped entirely while any of its three long arts is running; the early
        // returns below end the whole method, which is safe only because Jinjun is handled last.
        OldKingdomLegionEntity jinjun = encounter.champion(OldKingdomLegionKind.JINJUN);
        if (jinjun != null && !ACTIVE.containsKey(jinjun.m_20148_())
                && !DuelReads.pinned(jinjun)
                && !BlazingSunLeapHandler.isActive(jinjun)
                && !IronCavalryHandler.isActive(jinjun)
                && !DungeonMeteorFallAbility.isActive(jinjun)) {
            if (ChampionManeuvers.tryWarden(encounter, jinjun, now)) return;
            if (RamArt.tryStart(encounter, jinjun, now)) return;
            if (ChampionManeuvers.tryGuard(encounter, jinjun, now)) return;
            if (ChampionGuardArts.tryIronWall(encounter, jinjun, now)) return;
            if (ImperialBarrage.tryStart(encounter, jinjun, now)) return;
            LivingEntity target = NewKingCombatAi.selectTarget(encounter,
                    jinjun.m_20182_(), 36.0, jinjun.m_5448_());
            boolean ironReady = IronCavalryHandler.isSkillCooldownReady(jinjun);
            boolean fallReady = DungeonMeteorFallAbility.isCooldownReady(jinjun);
            // The mounted ultimate needs a target at least 7 blocks away, at least one of its two
            // cooldowns ready, and the shared mounted lock.
            if (target != null && jinjun.m_20270_(target) >= 7.0F
                    && (ironReady || fallReady)
                    && MountedUltimateLock.isReady(jinjun)) {
                /* The mounted ultimate is only evaluated every ten ticks. */
                if (jinjun.f_19797_ % 10 == 0 && MountedUltimateSelector.selectsIron(
                        jinjun, ironReady, fallReady)
                        && IronCavalryHandler.tryStartBoss(encounter, jinjun, target)) return;
                // While a major slot is free the leap is withheld, keeping Jinjun available for
                // the ultimate on a later ten-tick check; only when no slot is free does it fall
                // through to the leap.
                if (encounter.majorAvailable()) return;
            }
            tryStartLeap(encounter, jinjun, target, now);
        }
    }

    /**
     * Any live cast counts, whatever its kind.
     */
    static boolean hasSuperArmor(LivingEntity entity) {
        return ACTIVE.containsKey(entity.m_20148_());
    }

    /**
     * Marker and query interfaces implemented by cast classes; CurseCast implements Windup and
     * reports winding for its first 40 ticks.
     */
    interface SuperArmored {}

    interface Windup { boolean winding(); }

    interface Guarding { boolean guarding(); }

    /** Arts the Lone King can borrow. */
    enum LoneKingTechnique { BLINK_ASSAULT, RALLY_LEAP, MOON_RITE }

    /**
     * Lifecycle contract: put calls begin once after registering the cast, tick is called once per
     * encounter tick and returns false to finish, and cleanup runs once when the cast is removed.
     */
    interface AbilityCast {
        UUID encounterId();

        UUID actorId();

        void begin();

        boolean tick();

        void cleanup();
    }

    static boolean tryStartLoneKing(NewKingEncounter encounter, NewKingBossEntity boss,
                                    LivingEntity target, LoneKingTechnique technique) {
        // Lone King arts only start in the LONE_KING phase, against a living target, and while the
        // boss has no cast.
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING
                || target == null || !target.m_6084_() || ACTIVE.containsKey(boss.m_20148_())) {
            return false;
        }
        boolean started = switch (technique) {
            case BLINK_ASSAULT -> {
                List<LivingEntity> targets = selectBlinkTargets(encounter, boss);
                if (targets.isEmpty() || !encounter.majorAvailable()
                        || !encounter.tryReserveMajor(boss, 110)) yield false;
                NewKingWeapons.equip(boss, RoyalDuelMove.FOX);
                put(new BlinkAssaultCast(encounter, boss, targets));
                yield true;
            }
            case RALLY_LEAP -> {
                double dist = boss.m_20270_(target);
                // dist is a double compared with float literals, so the window is 6 to 24 blocks
                // inclusive; the leap is also refused while either mounted art is running.
                if (dist < 6.0F || dist > 24.0F || BlazingSunLeapHandler.isActive(boss)
                        || IronCavalryHandler.isActive(boss)) yield false;
                put(new RallyLeapCast(encounter, boss, target));
                yield true;
            }
            case MOON_RITE -> {
                // The rite reserves a major slot for the MOON move's duration plus its recovery,
                // and is refused beyond 14 blocks.
                if (boss.m_20270_(target) > 14.0F
                        || !encounter.tryReserveMajor(boss, RoyalDuelMove.MOON.duration
                        + RoyalDuelMove.MOON.recovery)) yield false;
                NewKingWeapons.equip(boss, RoyalDuelMove.MOON);
                put(new MoonRiteCast(encounter, boss, target));
                yield true;
            }
        };
        return started;
    }

    /**
     * Cancels any basic attack as well; returns true if either a cast or a basic attack was
     * stopped. remove with the value ensures cleanup runs only for the cast that was actually
     * removed.
     */
    static boolean cancel(LivingEntity entity) {
        boolean basic = NewKingCombatAi.cancelBasicAttack(entity.m_20148_());
        AbilityCast cast = ACTIVE.get(entity.m_20148_());
        if (cast != null && ACTIVE.remove(entity.m_20148_(), cast)) {
            cast.cleanup();
            return true;
        }
        return basic;
    }

    static AbilityCast activeCast(LivingEntity entity) {
        return ACTIVE.get(entity.m_20148_());
    }

    /**
     * Works on a snapshot and rechecks each entry, because a cleanup can cancel or replace other
     * casts while the loop runs. Blessings and the ChampionArts and DuelReads memories for the
     * encounter are dropped too.
     */
    static void cancelEncounter(UUID uuid) {
        NewKingCombatAi.cancelBasicAttacks(uuid);
        for (var entry : List.copyOf(ACTIVE.entrySet())) {
            UUID id = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(id) != cast || !cast.encounterId().equals(uuid)
                    || !ACTIVE.remove(id, cast)) continue;
            cast.cleanup();
        }
        MOON_BLESSINGS.values().removeIf(blessing -> blessing.encounterId().equals(uuid));
        ChampionArts.forget(uuid); DuelReads.forget(uuid);
    }

    static void tryHuguanEscape(OldKingdomLegionEntity huguan, LivingEntity foe) {
        // Escape applies only to a champion Huguan within 4.5 blocks of the foe, not casting and
        // not pinned; the 1,800-tick cooldown is checked inside the encounter lookup.
        if (!huguan.isChampion() || huguan.getLegionKind() != OldKingdomLegionKind.HUGUAN
                || huguan.m_20270_(foe) > 4.5F || ACTIVE.containsKey(huguan.m_20148_())
                || DuelReads.pinned(huguan)) return;
        NewKingEncounterManager.encounter(huguan).ifPresent(encounter -> {
            long now = encounter.level().m_46467_();
            if (!ready(huguan, NEXT_ESCAPE, now, 1_800L)) return;
            // The spot is 9 blocks straight away from the foe plus 5 to a random side: with the
            // foe due west, away points east, side is the perpendicular, and the result is 9 east
            // and 5 north or south before clamping to the arena.
            Vec3 away = horizontal(huguan.m_20182_().m_82546_(foe.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_)
                    .m_82490_(huguan.m_217043_().m_188499_() ? 1 : -1);
            Vec3 escapeSpot = clampToArena(encounter, huguan.m_20182_()
                    .m_82549_(away.m_82490_(9.0)).m_82549_(side.m_82490_(5.0)));
            huguan.m_21573_().m_26573_();
            ChampionArts.startFoxEscape(encounter, huguan, foe, escapeSpot);
        });
    }

    /**
     * Advances only this encounter's casts; a cast whose tick returns false is removed and
     * cleaned, and the identity recheck skips entries changed by earlier ticks in the same loop.
     */
    private static void tickActive(NewKingEncounter encounter) {
        for (var entry : List.copyOf(ACTIVE.entrySet())) {
            UUID id = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(id) != cast || !cast.encounterId().equals(encounter.id())) continue;
            if (!cast.tick() && ACTIVE.remove(id, cast)) cast.cleanup();
        }
    }

    /** Advances only the casts that belong to the given encounter. */
    static void tickScope(UUID uuid) {
        // Same loop as tickActive but driven by an encounter id alone, so casts can be advanced
        // without the encounter object.
        for (var entry : List.copyOf(ACTIVE.entrySet())) {
            UUID id = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(id) != cast || !cast.encounterId().equals(uuid)) continue;
            if (!cast.tick() && ACTIVE.remove(id, cast)) cast.cleanup();
        }
    }

    /** Encounter ids that currently own a live cast. */
    static Set<UUID> scopes() {
        // Duplicate ids collapse in the set, so each encounter with one or more casts appears
        // once.
        Set<UUID> scopes = new HashSet<>();
        for (AbilityCast cast : ACTIVE.values()) scopes.add(cast.encounterId());
        return scopes;
    }

    static void cancelAll() {
        // Removes and cleans every cast across all encounters; blessings are left in place.
        NewKingCombatAi.cancelAllBasicAttacks();
        for (var entry : List.copyOf(ACTIVE.entrySet())) {
            if (ACTIVE.remove(entry.getKey(), entry.getValue())) entry.getValue().cleanup();
        }
    }

    /** Logs every started art when FW_EMBER_ARENA_CHECK is set. */
    private static final boolean ARENA_CHECK = System.getenv("FW_EMBER_ARENA_CHECK") != null;

    static void put(AbilityCast cast) {
        // Any basic attack is cancelled first. The cast is stored before begin runs, so begin
        // already sees the actor as busy and super-armored; an existing cast under the same UUID
        // is overwritten in the map.
        NewKingCombatAi.cancelBasicAttack(cast.actorId());
        ACTIVE.put(cast.actorId(), cast);
        NewKingEncounterManager.encounter(cast.encounterId())
                .filter(encounter -> encounter.siegeCombat() != null)
                .ifPresent(encounter -> {
                    // For siege guardians the art is logged under the class name after its last
                    // dot, which for these nested classes keeps the outer name, e.g.
                    // "NewKingChampionAbilityRuntime$CurseCast".
                    if (encounter.level().m_8791_(cast.actorId()) instanceof LivingEntity actor
                            && encounter.siegeCombat().isGuardian(actor)) {
                        recordSiegeArt(encounter, actor, cast.getClass().getName()
                                .substring(cast.getClass().getName().lastIndexOf('.') + 1));
                    }
                });
        if (ARENA_CHECK) LogUtils.getLogger().info("ARENA ART {}", cast.getClass().getSimpleName());
        // begin runs last, after bookkeeping and logging.
        cast.begin();
    }

    private static void recordSiegeArt(
            NewKingEncounter encounter, LivingEntity actor, String artName) {
        // Only mobs have a target to report; others are logged as "self/allies".
        LivingEntity target = actor instanceof net.minecraft.world.entity.Mob mob ? mob.m_5448_() : null;
        CompoundTag persistent = actor.getPersistentData();
        // A missing counter reads as 0, so the first logged art stores 1.
        persistent.m_128405_("fantasyweapons:siege_art_casts",
                persistent.m_128451_("fantasyweapons:siege_art_casts") + 1);
        LogUtils.getLogger().info(
                "SIEGE ART {} actor={} target={} position={} arena={} radius={}",
                artName, DuelReads.name(actor), target == null ? "self/allies"
                        : target.getClass().getSimpleName() + ':' + DuelReads.name(target)
                        + '@' + target.m_20182_(), actor.m_20182_(),
                encounter.siegeCombat().championArena().center(),
                encounter.siegeCombat().championArena().radius());
    }

    /** Every 200 ticks, refreshes Yueshen's blessing on nearby allies. */
    private static void tickYueshenPassive(
            NewKingEncounter encounter, OldKingdomLegionEntity yueshen, NewKingBossEntity boss) {
        // Keyed to the champion's own tick counter, so it fires every 200 ticks of its life; the
        // 200-tick effect is refreshed just as the previous one runs out.
        if (yueshen.f_19797_ % 200 != 0) return;
        // Distances below are compared squared against 12 squared, i.e. 144.
        double rangeSq = BLESSING_RADIUS * BLESSING_RADIUS;
        List<LivingEntity> targets = new ArrayList<>();
        if (encounter.siegeCombat() != null) {
            targets.addAll(encounter.siegeCombat().championAllies(yueshen.m_20182_(), BLESSING_RADIUS));
        } else {
            // Outside sieges the boss is added only if alive and in range, and the stream below
            // excludes that same boss so it is not blessed twice.
            if (boss != null && boss.m_6084_() && boss.m_20280_(yueshen) <= rangeSq) targets.add(boss);
            (encounter.isSandbox() ? encounter.sideUnits().stream()
                    .filter(unit -> !(unit instanceof NewKingBossEntity) || unit != boss)
                    : encounter.factionLegionEntities().stream().map(LivingEntity.class::cast))
                    .filter(LivingEntity::m_6084_)
                    .filter(unit -> unit.m_20280_(yueshen) <= rangeSq)
                    .forEach(targets::add);
        }
        // Every gathered unit gets the effect at amplifier 0 for 200 ticks, and one BLESSING cue
        // lists all their entity ids.
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(
                    MyMod.YUESHEN_JI_SI_EFFECT.get(), 200, 0, true, false, true));
        }
        ChampionArts.cue(yueshen, LegionArtPacket.Cue.BLESSING, 0, 0,
                yueshen.m_20182_(), yueshen.m_20182_(),
                targets.stream().mapToInt(net.minecraft.world.entity.Entity::m_19879_).toArray());
    }

    private static LivingEntity selectMoonRescueTarget(
            NewKingEncounter encounter, OldKingdomLegionEntity yueshen) {
        // In a siege only Yueshen itself is a rescue candidate, below a quarter of max health.
        if (encounter.siegeCombat() != null) {
            return yueshen.m_21223_() < yueshen.m_21233_() * 0.25F ? yueshen : null;
        }
        if (encounter.isSandbox()) {
            // Sandbox rescue picks the lowest health ratio among eligible living allies under half
            // health; untouchable knights are excluded.
            LivingEntity weakest = encounter.sideUnits().stream()
                    .filter(unit -> unit != yueshen && unit.m_6084_() && (unit instanceof NewKingBossEntity
                            || unit instanceof ArenaGodforgerEntity
                            || unit instanceof ArenaKnightEntity knight
                            && !ArenaKnightBrain.untouchable(knight)
                            || unit instanceof OldKingdomLegionEntity champion
                            && champion.isChampion()))
                    .filter(unit -> unit.m_21223_() < unit.m_21233_() * 0.50F)
                    .min(Comparator.comparingDouble(unit -> unit.m_21223_() / unit.m_21233_()))
                    .orElse(null);
            // Yueshen falls back to rescuing itself only when no other ally qualifies.
            if (weakest == null && yueshen.m_6084_()
                    && yueshen.m_21223_() < yueshen.m_21233_() * 0.50F) {
                weakest = yueshen;
            }
            if (weakest == null) return null;
            float ratio = weakest.m_21223_() / weakest.m_21233_();
            if (ratio < 0.25F) return weakest;
            /* Between a quarter and half health the rescue is only a small chance that grows as health drops. */
            return yueshen.m_217043_().m_188501_() < 0.012F + 0.06F * (0.50F - ratio)
                    ? weakest : null;
        }
        // In normal encounters only Jinjun and Huguan are candidates, under a quarter health, the
        // lower ratio winning; otherwise Yueshen under a quarter health rescues itself.
        OldKingdomLegionEntity weakest = List.of(
                        OldKingdomLegionKind.JINJUN, OldKingdomLegionKind.HUGUAN).stream()
                .map(encounter::champion).filter(Objects::nonNull)
                .filter(LivingEntity::m_6084_)
                .filter(unit -> unit.m_21223_() < unit.m_21233_() * 0.25F)
                .min(Comparator.comparingDouble(unit -> unit.m_21223_() / unit.m_21233_()))
                .orElse(null);
        return weakest != null ? weakest
                : yueshen.m_6084_() && yueshen.m_21223_() < yueshen.m_21233_() * 0.25F ? yueshen : null;
    }

    static final double BLESSING_RADIUS = 12.0;

    /**
     * Expired blessings and ones whose target is missing or dead are dropped here; blessings of
     * other encounters are left untouched.
     */
    private static void tickMoonBlessings(NewKingEncounter encounter) {
        long now = encounter.level().m_46467_();
        Iterator<MoonBlessing> iterator = MOON_BLESSINGS.values().iterator();
        while (iterator.hasNext()) {
            MoonBlessing blessing = iterator.next();
            if (!blessing.encounterId().equals(encounter.id())) continue;
            if (!(encounter.level().m_8791_(blessing.targetId()) instanceof LivingEntity target)
                    || !target.m_6084_() || now >= blessing.endsAt()) {
                iterator.remove();
                continue;
            }
            // Heals fire on level times divisible by 20, not relative to the blessing's start, so
            // a 300-tick blessing yields at most 15 heals of 3, i.e. 45 health; the healer is
            // passed to healBy when it still resolves.
            if (now % 20L == 0L) {
                ArenaModifiers.healBy(blessing.healerId() == null ? null
                        : encounter.level().m_8791_(blessing.healerId()) instanceof LivingEntity healer
                                ? healer : null, () -> target.m_5634_(3.0F));
            }
        }
    }

    private static void tryStartLeap(NewKingEncounter encounter,
                                     LivingEntity leaper, LivingEntity foe, long now) {
        // A stomp near the foe or a distance outside 6 to 22 blocks means no leap.
        if (foe != null && ArenaModifiers.stompNear(leaper, foe.m_20182_(), 1.5) != null) return;
        if (foe == null || leaper.m_20270_(foe) < 6.0F || leaper.m_20270_(foe) > 22.0F) return;
        // ready is evaluated first in this condition, so the leap cooldown is consumed even when
        // the leaper turns out to be busy.
        if (!ready(leaper, NEXT_LEAP, now, 300L)
                || ACTIVE.containsKey(leaper.m_20148_())
                || BlazingSunLeapHandler.isActive(leaper)) return;
        // A champion Jinjun prefers the Blazing Sun leap and falls back to the plain rally leap
        // only when that handler declines.
        if (leaper instanceof OldKingdomLegionEntity jinjun
                && jinjun.isChampion() && jinjun.getLegionKind() == OldKingdomLegionKind.JINJUN
                && BlazingSunLeapHandler.tryStartBoss(jinjun, foe)) return;
        put(new RallyLeapCast(encounter, leaper, foe));
    }

    /**
     * Starts a quiet leap to the spot, which lands without damage or knockback. Returns false,
     * starting nothing, while the leaper is busy with a cast or a Blazing Sun leap.
     */
    static boolean leapTo(NewKingEncounter encounter, LivingEntity leaper, Vec3 spot) {
        // No cooldown is checked or consumed here, unlike tryStartLeap.
        if (ACTIVE.containsKey(leaper.m_20148_()) || BlazingSunLeapHandler.isActive(leaper)) return false;
        put(new RallyLeapCast(encounter, leaper, spot));
        return true;
    }

    private static List<LivingEntity> selectBlinkTargets(
            NewKingEncounter encounter, LivingEntity caster) {
        // LinkedHashMap keeps insertion order and drops repeat UUIDs, so the current target stays
        // first.
        Map<UUID, LivingEntity> selected = new LinkedHashMap<>();
        LivingEntity focus = caster instanceof net.minecraft.world.entity.Mob mob ? mob.m_5448_() : null;
        // The current target is included only if it passes the siege foe and reach checks, or
        // outside sieges belongs to the participants or their summons.
        if (focus != null && (encounter.siegeCombat() != null
                ? encounter.siegeCombat().championFoe(focus)
                && cityBlinkTarget(encounter, caster, focus)
                : NewKingCombatRules.isParticipantOrSummon(focus, encounter.participantIds()))) {
            selected.put(focus.m_20148_(), focus);
        }
        // Up to five nearest valid targets within 32 blocks are added; with the focus outside that
        // five the list holds six and the final limit drops the farthest.
        encounter.validTargets(caster.m_20182_(), 32.0).stream()
                .filter(candidate -> encounter.siegeCombat() == null
                        || cityBlinkTarget(encounter, caster, candidate))
                .sorted(Comparator.comparingDouble(caster::m_20280_))
                .limit(5).forEach(candidate -> selected.putIfAbsent(candidate.m_20148_(), candidate));
        return selected.values().stream().limit(5).toList();
    }

    private static boolean cityBlinkTarget(
            NewKingEncounter encounter, LivingEntity caster, LivingEntity target) {
        // A siege blink target must be within 2.5 blocks vertically, pass m_142582_, and have its
        // corrected landing point within 2.5 blocks of it (6.25 squared).
        return Math.abs(caster.m_20186_() - target.m_20186_()) <= 2.5
                && caster.m_142582_(target)
                && encounter.siegeCombat().landing(caster, target.m_20182_())
                        .m_82557_(target.m_20182_()) <= 6.25;
    }

    /** The first call only arms a short initial cooldown and reports not ready. */
    static boolean ready(LivingEntity caster, String key, long now, long cooldown) {
        // With cooldown 600 and a first call at time 1,000, 1,000 + min(100, 200) = 1,100 is
        // stored and false returned; at 1,100 it returns true and stores 1,700. A 120-tick
        // cooldown arms only min(100, 40) = 40.
        long readyAt = caster.getPersistentData().m_128454_(key);
        if (readyAt == 0L) {
            caster.getPersistentData().m_128356_(key, now + Math.min(100L, cooldown / 3L));
            return false;
        }
        if (now < readyAt) return false;
        caster.getPersistentData().m_128356_(key, now + cooldown);
        return true;
    }

    /**
     * Base for all casts: records the actor's AI, gravity, physics and pose flags at construction,
     * before begin locks it, so unlock can restore them for the boss; other actors get fixed
     * defaults.
     */
    abstract static class BaseCast implements AbilityCast {
        protected final UUID encounterId;
        protected final UUID actorId;
        protected final ServerLevel level;
        protected int tick;
        private boolean cleaned;
        /**
         * Only NewKingBossEntity actors have their saved flags restored; the saved values are
         * ignored for everyone else.
         */
        private final boolean royal;
        private final boolean savedNoAi;
        private final boolean savedGravity;
        private final boolean savedPhysics;
        private final Pose savedPose;

        BaseCast(NewKingEncounter encounter, LivingEntity actor) {
            this(encounter.id(), encounter.level(), actor);
        }

        BaseCast(UUID encounterId, ServerLevel level, LivingEntity actor) {
            this.encounterId = encounterId;
            this.actorId = actor.m_20148_();
            this.level = level;
            royal = actor instanceof NewKingBossEntity;
            savedNoAi = actor instanceof net.minecraft.world.entity.Mob mob && mob.m_21525_();
            savedGravity = actor.m_20068_();
            savedPhysics = actor.f_19794_;
            savedPose = actor.m_20089_();
        }

        @Override public UUID encounterId() { return encounterId; }
        @Override public UUID actorId() { return actorId; }

        /**
         * Resolved fresh each call; null once the entity is gone from the level or is not living,
         * which every tick treats as the end of the cast.
         */
        protected LivingEntity actor() {
            return level.m_8791_(actorId) instanceof LivingEntity living ? living : null;
        }

        protected NewKingEncounter encounter() {
            return NewKingEncounterManager.encounter(encounterId).orElse(null);
        }

        /**
         * Called on every tick, not only in begin, to reassert the stopped navigation, cleared
         * target, AI flag and zero velocity against anything that changed them in between.
         */
        protected void lock(LivingEntity actor) {
            if (actor instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
                mob.m_21557_(true);
            }
            actor.m_20256_(Vec3.f_82478_);
        }

        protected void unlock(LivingEntity actor) {
            if (actor instanceof net.minecraft.world.entity.Mob mob) {
                // Non-royal actors are always returned to the false and STANDING defaults,
                // whatever they held before the cast.
                mob.m_21557_(royal ? savedNoAi : false);
                mob.m_21561_(false);
            }
            actor.m_20242_(royal ? savedGravity : false);
            actor.f_19794_ = royal ? savedPhysics : false;
            actor.m_20124_(royal ? savedPose : Pose.STANDING);
        }

        @Override public final void cleanup() {
            // The flag makes repeated cleanup calls harmless; unlock runs only when the actor
            // still exists, but cleanupCast is always called, possibly with null.
            if (cleaned) return;
            cleaned = true;
            LivingEntity actor = actor();
            if (actor != null) unlock(actor);
            cleanupCast(actor);
        }

        protected void cleanupCast(LivingEntity actor) {}
    }

    /**
     * A leap along a fixed 18-tick arc: the target is tracked for the first five ticks, the actor
     * snaps down and lands on tick 18, and the cast lasts three ticks more before ending.
     */
    private static final class RallyLeapCast extends BaseCast {
        private final UUID targetId;
        private final Vec3 start;
        private Vec3 destination;
        private final boolean quiet;
        private RallyLeapCast(NewKingEncounter encounter, LivingEntity leaper, LivingEntity target) {
            super(encounter, leaper);
            this.targetId = target.m_20148_();
            this.start = leaper.m_20182_();
            this.destination = NewKingChampionAbilityRuntime.clampToArena(encounter, target.m_20182_());
            // Target leaps land with an impact; the spot constructor builds a quiet leap with no
            // target to track.
            this.quiet = false;
        }
        private RallyLeapCast(NewKingEncounter encounter, LivingEntity leaper, Vec3 destination) {
            super(encounter, leaper);
            this.targetId = null;
            this.start = leaper.m_20182_();
            this.destination = destination;
            this.quiet = true;
        }

        @Override public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            // The gravity flag set here is reasserted each tick and reset by unlock.
            lock(actor); actor.m_20242_(true);
            level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(),
                    actor.m_20186_() + 0.2, actor.m_20189_(), 16, 0.7, 0.15, 0.7, 0.04);
        }

        @Override public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || encounter == null || !actor.m_6084_()) return false;
            tick++; lock(actor); actor.m_20242_(true);
            Entity entityTarget = targetId == null ? null : level.m_8791_(targetId);
            // Ticks 1 to 5 keep re-aiming at the living target, so the landing point is fixed from
            // tick 6 on.
            if (tick < 6 && entityTarget instanceof LivingEntity target && target.m_6084_()) {
                destination = clampToArena(encounter, target.m_20182_());
            }
            // At tick 9, p = 0.5, so the actor is halfway along the line and sin(π/2) × 5 = 5
            // blocks above it; p reaches 1 at tick 18.
            double p = Math.min(1.0, tick / 18.0);
            Vec3 next = start.m_165921_(destination, p).m_82520_(0,
                    Math.sin(p * Math.PI) * 5.0, 0);
            Vec3 delta = next.m_82546_(actor.m_20182_());
            // The actor moves only when the moved box passes the level check; otherwise it stays
            // put for this tick and catches up later along the arc.
            if (level.m_45756_(actor, actor.m_20191_().m_82383_(delta))) {
                actor.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_,
                        actor.m_146908_(), actor.m_146909_());
            }
            if (tick % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123797_, actor.m_20185_(),
                        actor.m_20186_() + 0.4, actor.m_20189_(),
                        5, 0.35, 0.25, 0.35, 0.04);
            }
            if (tick == 18) {
                // Outside sieges the landing height is the arena centre's Y, matching
                // clampToArena's flattening.
                actor.m_6021_(destination.f_82479_,
                        encounter.siegeCombat() == null ? encounter.center().m_123342_()
                        : destination.f_82480_,
                        destination.f_82481_);
                if (!quiet) {
                    // Impact leaps hit every valid target within 6 blocks for fixed damage 2 and
                    // push them horizontally outward with a small upward lift; f_19802_ is zeroed
                    // before each hit as at every damage site here.
                    for (LivingEntity hit : encounter.validTargets(destination, 6.0)) {
                        hit.f_19802_ = 0;
                        hit.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, 2.0F));
                        Vec3 push = horizontal(hit.m_20182_().m_82546_(destination)).m_82490_(1.0);
                        hit.m_5997_(push.f_82479_, 0.35, push.f_82481_);
                    }
                }
                ring(level, destination, 6.0, ParticleTypes.f_123797_, 42);
                level.m_5594_(null, BlockPos.m_274446_(destination),
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 0.82F);
            }
            // Returning true through tick 20 keeps the actor locked for three ticks after landing.
            return tick < 21;
        }
    }

    /**
     * A ranged volley followed by a dash chain. Backstep runs for 10 or 12 ticks, aiming until the
     * volley on tick 50 or 48 marks the targets hit; non-boss casters then run tickHunt, the Lone
     * King boss dashes from tick 70 in tickRoyalDash, and any other boss just holds until tick
     * 115.
     */
    private static final class BlinkAssaultCast extends BaseCast {
        private static final int BLINK_START = 70;
        private final int backstepTicks;
        private final int volleyTick;
        /**
         * First hunt dash tick; later dashes are rescheduled from FoxHuntTimeline gaps.
         */
        private int nextDash = 59;
        /**
         * -1 means not yet scheduled, for both the return home and the delayed burst.
         */
        private int homeAt = -1;
        private int burstAt = -1;
        private boolean sheathed;
        private final List<UUID> cutTargets = new ArrayList<>();
        /**
         * Fixed at construction; element 0 is the first target, which the backstep and aim face.
         */
        private final List<UUID> selected;
        private final List<UUID> marked = new ArrayList<>();
        /**
         * Boss only: eye positions captured six ticks before the volley, so the arrows fly at
         * where targets were, not where they are.
         */
        private final Map<UUID, Vec3> lockedAim = new HashMap<>();
        private final Vec3 origin;
        private final Vec3 backstep;
        private final ItemStack originalWeapon;
        private int targetIndex;
        private int returnTick = -1;
        private final boolean loneRoyal;
        private Vec3 dashStart, dashEnd;
        private LivingEntity dashTarget;
        private int dashAt = -1;
        private boolean blockedPath;
        private int cuts;

        private BlinkAssaultCast(NewKingEncounter encounter, LivingEntity caster, List<LivingEntity> targets) {
            super(encounter, caster);
            this.selected = targets.stream().map(Entity::m_20148_).toList();
            this.origin = caster.m_20182_();
            loneRoyal = caster instanceof NewKingBossEntity
                    && encounter.phase() == NewKingEncounterPhase.LONE_KING;
            backstepTicks = caster instanceof NewKingBossEntity ? 10 : 12;
            volleyTick = caster instanceof NewKingBossEntity ? 50 : 48;
            // The backstep point is 7.5 blocks straight away from the first target, clamped to the
            // arena; the Lone King needs a floor and a clear path there, otherwise it stays at its
            // origin.
            Vec3 away = horizontal(caster.m_20182_().m_82546_(targets.get(0).m_20182_()));
            Vec3 stepTo = clampToArena(encounter, origin.m_82549_(away.m_82490_(7.5)));
            Vec3 landing = loneRoyal ? royalLanding(caster, stepTo) : stepTo;
            backstep = landing == null ? origin : landing;
            // A copy of the held weapon, restored in cleanupCast after the cast swaps items.
            originalWeapon = caster.m_21205_().m_41777_();
        }

        @Override public void begin() {
            LivingEntity actor = actor();
            if (actor == null) return;
            // The same field captured as savedPhysics is set for every caster except the Lone
            // King, whose moves go through collision checks instead.
            lock(actor); actor.m_20242_(true); actor.f_19794_ = !loneRoyal;
            level.m_8767_(ParticleTypes.f_123759_, actor.m_20185_(),
                    actor.m_20186_() + 0.4, actor.m_20189_(), 16, 0.4, 0.2, 0.4, 0.04);
        }

        @Override public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || !actor.m_6084_() || encounter == null) return false;
            tick++;
            lock(actor); actor.m_20242_(true); actor.f_19794_ = !loneRoyal;
            // A backstep that could not complete ends the whole cast on the next tick.
            if (loneRoyal && blockedPath) return false;
            if (tick <= backstepTicks) {
                tickBackstep(actor);
            } else if (tick < volleyTick) {
                tickAim(actor);
            }
            if (tick == volleyTick) fireVolley(encounter, actor);
            // After the volley, non-boss casters are driven only by tickHunt, which decides when
            // the cast ends.
            if (!(actor instanceof NewKingBossEntity) && tick > volleyTick) {
                return tickHunt(encounter, actor);
            }
            // With nothing marked, the Lone King gives up ten ticks after the volley.
            if (loneRoyal && tick >= volleyTick + 10 && marked.isEmpty()) return false;
            if (tick == BLINK_START) beginBlink(actor);
            if (loneRoyal && tick >= BLINK_START) return tickRoyalDash(encounter, actor);
            return tick < 115;
        }

        /** Dashes through every marked target in turn, returns home, then lands the delayed burst. */
        private boolean tickHunt(NewKingEncounter encounter, LivingEntity actor) {
            // Ends at once when the volley marked no one and no return home is pending.
            if (marked.isEmpty() && homeAt < 0) return false;
            // Tick 54 is fixed, a few ticks before the first dash on tick 59.
            if (tick == 54) {
                actor.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                FoxHunt.vanish(actor);
            }
            // A null next target means every marked target was skipped, so the return home starts
            // on this same tick.
            if (homeAt < 0 && tick == nextDash) {
                LivingEntity next = nextMarked();
                if (next == null) {
                    homeAt = tick;
                } else {
                    int dashTicks = FoxHuntTimeline.dashTicks(cuts);
                    Vec3 from = actor.m_20182_();
                    // The end point is 1.2 blocks beyond the target on the far side, so the dash
                    // passes through it; in sieges it is corrected by the siege landing.
                    Vec3 to = next.m_20182_().m_82549_(horizontal(next.m_20182_().m_82546_(from)).m_82490_(1.2));
                    if (encounter.siegeCombat() != null) to = encounter.siegeCombat().landing(actor, to);
                    // The cut delay uses the fraction of the dash at which the target is passed:
                    // 10 blocks to the target over an 11.2-block dash gives about 0.89. The 0.01
                    // floor avoids dividing by zero.
                    double maximumX = Math.max(0.01, from.m_82554_(to));
                    FoxHunt.dash(actor, from, to, dashTicks, false);
                    FoxHunt.cut(actor, next, cuts++, FoxHuntTimeline.passDelay(
                            from.m_82554_(next.m_20182_()) / maximumX, dashTicks));
                    cutTargets.add(next.m_20148_());
                    // The server moves the actor to the end point at once; FoxHunt.dash receives
                    // the path and duration.
                    actor.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                    level.m_5594_(null, next.m_20183_(), SoundEvents.f_12317_,
                            SoundSource.HOSTILE, 0.9F, 1.5F);
                    // cuts was already incremented, so cuts - 1 is this cut's index; after the
                    // last marked target the return is scheduled one tick after the dash ends.
                    if (targetIndex >= marked.size()) {
                        homeAt = tick + dashTicks + 1;
                    } else {
                        nextDash = tick + FoxHuntTimeline.gap(cuts - 1);
                    }
                }
            }
            // The return takes 7 ticks and the burst lands 9 ticks after that, 16 ticks after
            // homeAt.
            if (tick == homeAt) {
                FoxHunt.back(actor, actor.m_20182_(), origin, 7);
                FoxHunt.sheathe(actor, 16);
                sheathed = true;
                burstAt = tick + 7 + 9;
                actor.m_6021_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            }
            // Each cut target still alive takes 10 physical plus 3 magic through hurtSplit, and
            // other valid targets within 1 block of it take 4; the cast ends here.
            if (tick == burstAt) {
                for (UUID id : cutTargets) {
                    LivingEntity hit = resolve(id);
                    if (hit == null || !hit.m_6084_()) continue;
                    hurtSplit(encounter, actor, hit, 10.0F, 3.0F);
                    for (LivingEntity second : encounter.validTargets(hit.m_20182_(), 1.0)) {
                        if (second == hit) continue;
                        second.f_19802_ = 0;
                        second.m_6469_(actor.m_269291_().m_269333_(actor), 4.0F);
                    }
                    level.m_8767_(ParticleTypes.f_123797_, hit.m_20185_(),
                            hit.m_20186_() + hit.m_20206_() * 0.55, hit.m_20189_(),
                            8, 0.4, 0.45, 0.4, 0.12);
                }
                return false;
            }
            // The 115-tick cap also bounds the burst: it lands only if burstAt is 115 or less,
            // i.e. homeAt is 99 or earlier.
            return tick < 115;
        }

        private void tickBackstep(LivingEntity actor) {
            // p runs from 1/backstepTicks up to 1 on the last backstep tick.
            double p = tick / (double) backstepTicks;
            Vec3 next = origin.m_165921_(backstep, p).m_82520_(0,
                    actor instanceof NewKingBossEntity
                            ? Math.sin(p * Math.PI) * 1.4 : FoxHuntTimeline.vaultHeight(p), 0);
            if (loneRoyal) {
                // A failed royal move flags blockedPath, which tick checks at its start on the
                // next call.
                if (!moveRoyal(actor, next)) { blockedPath = true; return; }
            } else actor.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, actor.m_146908_(), 0);
            actor.f_19864_ = true;
            face(actor, resolve(selected.get(0)));
            // On the final backstep tick the bow is equipped, the flag that unlock later clears is
            // set, and FoxHunt aims for the remaining ticks up to the volley: 40 for the boss, 36
            // otherwise.
            if (tick == backstepTicks) {
                actor.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new ItemStack(MyMod.SPIRIT_FOX.get()));
                if (actor instanceof net.minecraft.world.entity.Mob mob) mob.m_21561_(true);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12053_,
                        SoundSource.HOSTILE, 1.1F, 1.4F);
                List<LivingEntity> aimTargets = new ArrayList<>();
                for (UUID id : selected) {
                    LivingEntity target = resolve(id);
                    if (target != null && target.m_6084_()) aimTargets.add(target);
                }
                FoxHunt.aim(actor, aimTargets, volleyTick - backstepTicks,
                        actor instanceof NewKingBossEntity);
            }
        }

        private void tickAim(LivingEntity actor) {
            LivingEntity aim = resolve(selected.get(0));
            // The boss stops turning six ticks before the volley, at tick 44, and captures aim
            // points then; other casters keep facing until the volley.
            if (!(actor instanceof NewKingBossEntity) || tick < volleyTick - 6) face(actor, aim);
            if (actor instanceof NewKingBossEntity && tick == volleyTick - 6) {
                for (UUID id : selected) {
                    LivingEntity target = resolve(id);
                    if (target != null && target.m_6084_()) lockedAim.put(id, target.m_146892_());
                }
                actor.m_5496_(SoundEvents.f_11841_, 0.9F, 0.85F);
            }
            if (tick == volleyTick - 6) FoxHunt.lock(actor);
        }

        private void fireVolley(NewKingEncounter encounter, LivingEntity actor) {
            // ids and points stay index-aligned, one entry per arrow sent to FoxHunt.volley.
            List<Integer> ids = new ArrayList<>();
            List<Vec3> points = new ArrayList<>();
            for (UUID id : selected) {
                LivingEntity target = resolve(id);
                if (target == null || !target.m_6084_()) continue;
                // In sieges targets that stopped being foes or lost reach since selection are
                // dropped without an arrow.
                if (encounter.siegeCombat() != null
                        && (!encounter.siegeCombat().championFoe(target)
                        || !cityBlinkTarget(encounter, actor, target))) continue;
                if (actor instanceof NewKingBossEntity) {
                    Vec3 aim = lockedAim.get(id);
                    if (aim == null) continue;
                    Vec3 eye = actor.m_146892_();
                    // The boss's arrow runs from its eye to 1.5 blocks past the locked aim point
                    // and is cut short at the first block hit.
                    Vec3 end = aim.m_82549_(aim.m_82546_(eye).m_82541_().m_82490_(1.5));
                    BlockHitResult clip = level.m_45547_(new ClipContext(eye,
                            end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
                    if (clip.m_6662_() == HitResult.Type.BLOCK) end = clip.m_82450_();
                    // A target whose current box no longer crosses that segment is missed, so
                    // moving in the last six ticks dodges the boss's volley.
                    if (target.m_20191_().m_82371_(eye, end).isEmpty()) {
                        /* Negative ids mark arrows that missed their target. */
                        ids.add(-1 - target.m_19879_());
                        points.add(end);
                        continue;
                    }
                    // The boss marks a target only when hurtSplit actually dealt damage.
                    if (!hurtSplit(encounter, actor, target, 5.0F, 3.0F)) {
                        ids.add(-1 - target.m_19879_());
                        points.add(end);
                        continue;
                    }
                    SpiritFoxBowHandler.scheduleAmbush(actor, target);
                    ids.add(target.m_19879_());
                    points.add(target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0));
                    marked.add(id); continue;
                }
                // Non-boss casters mark every valid target even when hurtSplit dealt nothing; the
                // ambush is scheduled only on a hit.
                if (hurtSplit(encounter, actor, target, 5.0F, 3.0F)) SpiritFoxBowHandler.scheduleAmbush(actor, target);
                ids.add(target.m_19879_());
                points.add(target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0));
                marked.add(id);
            }
            FoxHunt.volley(actor, actor.m_146892_(),
                    ids.stream().mapToInt(Integer::intValue).toArray(), points);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 1.3F, 1.4F);
        }

        private void beginBlink(LivingEntity actor) {
            // At tick 70 non-boss casters only swap the held item; the boss sends the afterimage
            // packet to clients within 96 blocks.
            if (!(actor instanceof NewKingBossEntity)) {
                actor.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                return;
            }
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 40),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.HOSTILE, 1.1F, 1.6F);
        }

        private Vec3 royalLanding(LivingEntity actor, Vec3 spot) {
            // A floor is found by casting from 3 blocks above the spot to 5 below; no block hit
            // means no landing.
            BlockHitResult floor = level.m_45547_(new ClipContext(spot.m_82520_(0, 3, 0),
                    spot.m_82520_(0, -5, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, actor));
            if (floor.m_6662_() != HitResult.Type.BLOCK) return null;
            Vec3 result = floor.m_82450_().m_82520_(0, 0.02, 0);
            // A landing more than 3 blocks above or below the actor, or one the path check
            // rejects, is refused.
            if (Math.abs(result.f_82480_ - actor.m_20186_()) > 3.0
                    || !clearRoyalPath(actor, actor.m_20182_(), result)) return null;
            return result;
        }

        private boolean clearRoyalPath(LivingEntity actor, Vec3 from, Vec3 to) {
            // The path passes only if, at every step RoyalDashMotion.clear samples, the actor's
            // box moved there has no collision shapes.
            return RoyalDashMotion.clear(from, to, step -> !level.m_186434_(actor,
                    actor.m_20191_().m_82383_(step.m_82546_(actor.m_20182_()))).iterator().hasNext());
        }

        private boolean moveRoyal(LivingEntity actor, Vec3 to) {
            if (!clearRoyalPath(actor, actor.m_20182_(), to)) return false;
            // The move goes through collision handling; success means ending within 0.3 blocks of
            // the goal (0.09 squared), otherwise the caller ends the dash.
            actor.m_6478_(MoverType.SELF, to.m_82546_(actor.m_20182_()));
            actor.m_20256_(Vec3.f_82478_); actor.f_19864_ = true; actor.f_19789_ = 0.0F;
            return actor.m_20182_().m_82557_(to) < 0.09;
        }

        private boolean tickRoyalDash(NewKingEncounter encounter, LivingEntity actor) {
            // Once a return is scheduled the cast simply waits until that tick.
            if (returnTick >= 0) return tick < returnTick;
            if (dashAt < 0) {
                dashTarget = nextMarked();
                // No remaining target ends the cast six ticks later; an unreachable landing or a
                // target beyond 32 blocks ends it eight ticks later.
                if (dashTarget == null) { returnTick = tick + 6; return true; }
                Vec3 side = horizontal(dashTarget.m_20182_().m_82546_(actor.m_20182_()));
                // The landing is 1.8 blocks short of the target along the line of approach,
                // clamped to the arena and floor-checked.
                dashEnd = royalLanding(actor, clampToArena(encounter,
                        dashTarget.m_20182_().m_82546_(side.m_82490_(1.8))));
                if (dashEnd == null || actor.m_20270_(dashTarget) > 32.0F) {
                    returnTick = tick + 8; return true;
                }
                dashStart = actor.m_20182_(); dashAt = tick;
                ((NewKingBossEntity) actor).captureDuelMotion(dashStart, dashEnd, 6);
                FoxHunt.dash(actor, dashStart, dashEnd, 6, true);
            }
            // The fraction (tick - dashAt) / 6 is 0 on the starting tick and 1 six ticks later; a
            // blocked step aborts the chain.
            if (!moveRoyal(actor, RoyalDashMotion.position(dashStart, dashEnd, (tick - dashAt) / 6.0))) {
                returnTick = tick + 8; return true;
            }
            face(actor, dashTarget);
            // The hit needs the target alive, harmable by the boss, within 3.2 blocks and passing
            // m_142582_; bystanders within 1 block take 4 if they also pass that check.
            if (tick - dashAt >= 6) {
                if (dashTarget.m_6084_()
                        && NewKingCombatRules.canBossHarm((NewKingBossEntity) actor,
                        dashTarget, encounter.participantIds())
                        && actor.m_20270_(dashTarget) <= 3.2
                        && actor.m_142582_(dashTarget)) {
                    hurtSplit(encounter, actor, dashTarget, 10.0F, 3.0F);
                    for (LivingEntity second : encounter.validTargets(dashTarget.m_20182_(), 1.0)) {
                        if (second == dashTarget || !actor.m_142582_(second)) continue;
                        second.f_19802_ = 0;
                        second.m_6469_(actor.m_269291_().m_269333_(actor), 4.0F);
                    }
                    FoxHunt.cut(actor, dashTarget, cuts++, 0);
                    actor.m_5496_(SoundEvents.f_12317_, 1.25F, 1.2F);
                }
                dashAt = -1;
                // dashAt = -1 lets the next tick pick the next target; after the last one the
                // return follows six ticks later.
                if (targetIndex >= marked.size()) returnTick = tick + 6;
            }
            return tick < 115;
        }

        private LivingEntity nextMarked() {
            // targetIndex advances past every candidate examined, so skipped or dead targets are
            // never retried.
            while (targetIndex < marked.size()) {
                LivingEntity candidate = resolve(marked.get(targetIndex++));
                NewKingEncounter encounter = encounter();
                LivingEntity actor = actor();
                if (encounter != null && encounter.siegeCombat() != null
                        && (actor == null || candidate == null
                        || !encounter.siegeCombat().championFoe(candidate)
                        || !cityBlinkTarget(encounter, actor, candidate))) continue;
                if (candidate != null && candidate.m_6084_()) return candidate;
            }
            return null;
        }

        private LivingEntity resolve(UUID id) {
            return level.m_8791_(id) instanceof LivingEntity living ? living : null;
        }

        /**
         * Runs on every exit, interrupted or not: the weapon copy is restored, the blade is
         * sheathed if the hunt did not already, and the major slot is released.
         */
        @Override protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                actor.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        originalWeapon.m_41777_());
                if (!sheathed) FoxHunt.sheathe(actor, 5);
            }
            NewKingEncounter encounter = encounter();
            if (encounter != null) encounter.releaseMajor(actorId);
        }
    }

    /**
     * A 40-tick channel that lays the seal on tick 40 and ends on tick 45; a missing or dead
     * target ends it early.
     */
    private static final class CurseCast extends BaseCast implements Windup {
        private final UUID targetId;
        public boolean winding() { return tick < 40; }
        private CurseCast(NewKingEncounter encounter, LivingEntity caster, LivingEntity target) {
            super(encounter, caster);
            this.targetId = target.m_20148_();
        }
        @Override public void begin() {
            LivingEntity actor = actor();
            Entity target = level.m_8791_(targetId);
            if (actor == null) return;
            lock(actor);
            if (target != null) {
                // The channel mark in DuelReads lasts until 40 ticks of level time from begin,
                // matching the cast's windup.
                ChampionArts.cue(actor, LegionArtPacket.Cue.CURSE, 40, 0,
                        actor.m_20182_(), target.m_20182_(), new int[] {target.m_19879_()});
                if (target instanceof LivingEntity living) {
                    DuelReads.channel(actor, living,
                            level.m_46467_() + 40L);
                }
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11869_,
                    SoundSource.HOSTILE, 1.0F, 0.82F);
        }
        @Override public boolean tick() {
            LivingEntity actor = actor();
            Entity targetEntity = level.m_8791_(targetId);
            if (actor == null || !actor.m_6084_() || !(targetEntity instanceof LivingEntity target)
                    || !target.m_6084_()) return false;
            tick++; lock(actor);
            face(actor, target);
            if (tick == 40) laySeal(actor, target, 1.0F);
            return tick < 45;
        }
        @Override protected void cleanupCast(LivingEntity actor) {
            // The DuelReads channel is always cleared; the END cue is sent only when the cast
            // stopped before the seal landed.
            DuelReads.clear(actorId);
            if (actor != null && tick < 40) {
                ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
            }
        }
    }

    /** Applies a random Priest seal effect to the target. */
    static void laySeal(LivingEntity caster, LivingEntity target, float volume) {
        // Champions on siege side 1 lay no seal on targets canBossHarm rejects.
        if (caster instanceof OldKingdomLegionEntity legion
                && legion.siegeSide() == 1 && legion.isChampion()
                && !NewKingCombatRules.canBossHarm(legion, target)) return;
        // The roll, 0 to 4, picks the effect and is also sent in the cue.
        int roll = caster.m_217043_().m_188503_(5);
        ChampionArts.cue(caster, LegionArtPacket.Cue.CURSE_LAND, 0, roll,
                target.m_20182_(), target.m_20182_(), new int[] {target.m_19879_()});
        MobEffect effect = switch (roll) {
            case 0 -> MobEffects.f_19597_; // slowness
            case 1 -> MobEffects.f_19613_; // weakness
            case 2 -> MobEffects.f_19599_; // mining fatigue
            case 3 -> MobEffects.f_216964_; // darkness
            default -> MobEffects.f_19612_; // hunger
        };
        // Darkness is applied at amplifier 0 and the others at 1, each for 160 ticks.
        int amplifier = effect == MobEffects.f_216964_ ? 0 : 1;
        target.m_7292_(new MobEffectInstance(effect, 160, amplifier, false, true, true));
        caster.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_11880_,
                SoundSource.HOSTILE, volume, 1.15F);
    }

    /**
     * Applies the buff effect and registers the healing blessing at begin, then holds the caster
     * locked for 30 ticks.
     */
    private static final class MoonRescueCast extends BaseCast {
        private final UUID targetId;
        private MoonRescueCast(NewKingEncounter encounter, OldKingdomLegionEntity caster, LivingEntity target) {
            super(encounter, caster);
            this.targetId = target.m_20148_();
        }
        @Override public void begin() {
            LivingEntity actor = actor(); Entity targetEntity = level.m_8791_(targetId);
            if (actor == null || !(targetEntity instanceof LivingEntity target)) return;
            lock(actor);
            // The effect lasts 300 ticks at amplifier 3, the same 300 ticks the blessing heals
            // for.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 300, 3, false, true, true));
            MOON_BLESSINGS.put(targetId, new MoonBlessing(encounterId, targetId,
                    level.m_46467_() + 300L, actor.m_20148_()));
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.35F, 1.2F);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.4F, 0.72F);
            ChampionArts.cue(actor, LegionArtPacket.Cue.RESCUE, 300, 30,
                    actor.m_20182_(), target.m_20182_(), new int[] {target.m_19879_()});
        }
        /**
         * The cast ends early if either side dies or the encounter is gone; the blessing already
         * registered keeps running regardless.
         */
        @Override public boolean tick() {
            LivingEntity actor = actor();
            Entity targetEntity = level.m_8791_(targetId);
            if (actor == null || !actor.m_6084_() || !(targetEntity instanceof LivingEntity target)
                    || !target.m_6084_() || encounter() == null) return false;
            tick++; lock(actor);
            // Self-rescue skips facing, since actor and target are the same entity.
            if (actor != target) face(actor, target);
            if (tick == 24) {
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.3F, 1.1F);
            }
            return tick < 30;
        }
        @Override protected void cleanupCast(LivingEntity actor) {
            // The major slot is released on every exit; the END cue only when interrupted before
            // tick 30.
            NewKingEncounter encounter = encounter(); if (encounter != null) encounter.releaseMajor(actorId);
            if (actor != null && tick < 30) ChampionArts.cue(actor, LegionArtPacket.Cue.END, 0, 0, actor.m_20182_(), actor.m_20182_());
        }
    }

    /**
     * A 42-tick rite: charge cues on ticks 10, 20 and 30, then three slashes on ticks 31, 34 and
     * 37.
     */
    private static final class MoonRiteCast extends BaseCast {
        private final UUID targetId;
        private MoonRiteCast(NewKingEncounter encounter, LivingEntity caster, LivingEntity target) {
            super(encounter, caster);
            this.targetId = target.m_20148_();
            // A consumed follow-up starts the counter at 30, so the first tick is 31: no charge
            // cues play and the first slash lands at once. The boss's presentation is started 36
            // ticks in the past.
            if (MoonRiteHandler.consumeFollowUp(caster)) {
                tick = 30;
                if (caster instanceof NewKingBossEntity boss) {
                    boss.beginDuelPresentation(RoyalDuelMove.MOON, level.m_46467_() - 6L - 30L,
                            target.m_19879_());
                }
            }
        }

        @Override public void begin() { LivingEntity actor = actor(); if (actor != null) lock(actor); }

        @Override public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || encounter == null || !actor.m_6084_()) return false;
            tick++; lock(actor);
            // Faces the original target while it lives, otherwise the nearest pick within 16
            // blocks; face ignores a null result.
            face(actor, level.m_8791_(targetId) instanceof LivingEntity living && living.m_6084_()
                    ? living : NewKingCombatAi.selectTarget(encounter, actor.m_20182_(), 16.0, null));
            if (tick == 10 || tick == 20 || tick == 30) {
                MoonRiteHandler.playChargeCue(level, actor, tick / 10,
                        SoundSource.HOSTILE, 0.48F);
            }
            // Ticks 31, 34 and 37 map to slash indexes 0, 1 and 2.
            if (tick >= 31 && tick <= 37 && (tick - 31) % 3 == 0) slash(encounter, actor, (tick - 31) / 3);
            return tick < 42;
        }

        private void slash(NewKingEncounter encounter, LivingEntity actor, int hit) {
            // Each slash is based on 80% of the actor's Attributes.f_22281_ value, shaped per hit
            // by the court or slash damage profile.
            float damage = (float) (actor.m_21133_(Attributes.f_22281_) * 0.80);
            boolean heal = false;
            Vec3 direction = actor.m_20154_().m_82542_(1.0, 0.0, 1.0);
            if (direction.m_82556_() < 0.01) direction = new Vec3(0, 0, 1);
            direction = direction.m_82541_();
            for (LivingEntity victim : encounter.validTargets(actor.m_20182_(), 9.0)) {
                Vec3 toward = victim.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // Victims are skipped only when the flat dot product with the facing is below
                // -0.18: one directly behind (−1) is skipped, one to the side (0) is hit. Victims
                // within 0.1 blocks horizontally are always hit.
                if (toward.m_82556_() > 0.01 && direction.m_82526_(toward.m_82541_()) < -0.18) continue;
                victim.f_19802_ = 0;
                if (MoonRiteHandler.applySlashDamage(actor, victim,
                        actor instanceof OldKingdomLegionEntity
                        ? MoonRiteDamageProfile.court(damage, hit)
                        : MoonRiteDamageProfile.slash(damage, hit))) {
                    heal = true;
                    MoonRiteHandler.spawnSlashImpact(level, victim, hit);
                    MoonRiteHandler.recordSlashKill(actor, victim, 3);
                }
            }
            // In sandbox mode a Yueshen slash that damaged anyone heals every living side unit
            // within 8 blocks (64 squared) by 1, once per slash.
            if (heal && encounter.isSandbox() && actor.m_6084_()
                    && actor instanceof OldKingdomLegionEntity legion
                    && legion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
                List<LivingEntity> allies = encounter.sideUnits().stream().filter(LivingEntity::m_6084_)
                        .filter(ally -> ally.m_20280_(actor) <= 64.0).toList();
                ArenaModifiers.healBy(actor, () -> allies.forEach(ally -> ally.m_5634_(1.0F)));
                ChampionArts.cue(actor, LegionArtPacket.Cue.BLESSING, 0, 0,
                        actor.m_20182_(), actor.m_20182_(),
                        allies.stream().mapToInt(Entity::m_19879_).toArray());
            }
            MoonRiteHandler.playSlashVisual(level, actor, direction, hit, 3, SoundSource.HOSTILE);
            actor.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * healerId may be null; tickMoonBlessings then heals without naming a healer.
     */
    private record MoonBlessing(UUID encounterId, UUID targetId, long endsAt, UUID healerId) {}

    static void face(LivingEntity turner, LivingEntity focus) {
        if (focus == null) return;
        Vec3 toward = focus.m_146892_().m_82546_(turner.m_146892_());
        double flatDistance = Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_);
        // 57.2957… is the degrees-per-radian factor; the -90 offsets the yaw, so a focus straight
        // along +X gives yaw -90.
        float yaw = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 57.2957763671875) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(toward.f_82480_, flatDistance) * 57.2957763671875);
        /* The boss turns at most six degrees per call. */
        if (turner instanceof NewKingBossEntity) {
            // Only the boss is rate-limited, so regular champions turn instantly.
            yaw = Mth.m_14148_(turner.m_146908_(), yaw, 6.0F);
        }
        turner.m_146922_(yaw); turner.m_5616_(yaw); turner.m_5618_(yaw);
        turner.m_146926_(Mth.m_14036_(pitch, -45.0F, 45.0F));
    }

    /**
     * Siege destinations are clamped by the art stage; otherwise the point is flattened onto the
     * arena centre's Y and kept near the centre horizontally.
     */
    static Vec3 clampToArena(NewKingEncounter encounter, Vec3 requested) {
        if (encounter.siegeCombat() != null) {
            return encounter.siegeCombat().artStage().clamp(requested);
        }
        final int centerY = encounter.center().m_123342_();
        Vec3 center = Vec3.m_82539_(encounter.center());
        Vec3 relative = requested.m_82546_(center).m_82542_(1.0, 0.0, 1.0);
        if (encounter.isSandbox()) {
            /* Beyond the stage radius the distance is compressed back inward instead of hard-clamped. */
            double whiteStage = 51.0;
            // With the 51-block stage, a point 61 blocks out maps to 51 − 10 × 0.6 = 45; at 100
            // blocks 51 − 29.4 = 21.6 is raised to the 25.5 floor.
            double length = relative.m_82553_();
            if (length > whiteStage) {
                double compressed = Math.max(whiteStage * 0.5,
                        whiteStage - (length - whiteStage) * 0.6);
                relative = relative.m_82490_(compressed / length);
            }
            return new Vec3(center.f_82479_ + relative.f_82479_, centerY,
                    center.f_82481_ + relative.f_82481_);
        }
        // Non-sandbox arenas clamp hard: any point beyond 86 blocks is pulled onto the 86-block
        // circle.
        final double radius = 86.0;
        if (relative.m_82556_() > radius * radius) relative = relative.m_82541_().m_82490_(radius);
        return new Vec3(center.f_82479_ + relative.f_82479_, centerY, center.f_82481_ + relative.f_82481_);
    }

    static Vec3 horizontal(Vec3 direction) {
        Vec3 result = direction.m_82542_(1.0, 0.0, 1.0);
        // Squared length under 0.01 means under 0.1 blocks horizontally, including straight up or
        // down; the fallback is +X.
        return result.m_82556_() < 0.01 ? new Vec3(1.0, 0.0, 0.0) : result.m_82541_();
    }

    /** Deals a physical hit and, if the victim survives, a separate magic hit. */
    static boolean hurtSplit(NewKingEncounter encounter, LivingEntity attacker,
                             LivingEntity victim, float physical, float magic) {
        // Only BossFactionEntity attackers that canBossHarm allows deal damage; anyone else gets
        // false with nothing applied.
        if (!(attacker instanceof BossFactionEntity factionAttacker)
                || !NewKingCombatRules.canBossHarm(factionAttacker, victim, encounter.participantIds())) return false;
        victim.f_19802_ = 0;
        boolean hit = victim.m_6469_(attacker.m_269291_().m_269333_(attacker), RoyalDamage.fixed(attacker, physical));
        if (victim.m_6084_()) {
            victim.f_19802_ = 0;
            // The result is true if either the physical or the magic hit registered.
            hit |= victim.m_6469_(RoyalDamage.magicSource(attacker), RoyalDamage.fixed(attacker, magic));
        }
        return hit;
    }

    private static void ring(ServerLevel level, Vec3 center, double radius,
                             ParticleOptions option, int count) {
        // Places count single particles evenly around the circle, 0.15 above the centre height.
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            level.m_8767_(option, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.15, center.f_82481_ + Math.sin(angle) * radius,
                    1, 0.0, 0.02, 0.0, 0.0);
        }
    }

}
