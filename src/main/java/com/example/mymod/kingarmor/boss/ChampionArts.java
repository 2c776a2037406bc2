/*
 * Runs the special arts of the King and his champion legion: Full Moon, Moon Veil, the parry
 * counter, the shadow dash and the Fox's escape leap. The try*, call* and read* starters check
 * hardcore(), then cooldown keys kept in each entity's persistent data and, for the larger arts,
 * the encounter's major reservation. They then hand a cast object to
 * NewKingChampionAbilityRuntime, which calls begin(), ticks it until tick() returns false, and
 * calls cleanupCast(). Casts move their actor directly each tick, hurt foes through ArtStage, and
 * send LegionArtPacket cues so clients can draw them. Forge handlers link casts to damage: the
 * veil trims hits on sheltered allies, the moon ward soaks hits, a guarding parry cancels an
 * attack, and hits on leaders feed a decaying per-encounter pressure value that helps decide when
 * a veil is wanted.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.motion.ContactSweep;
import com.example.mymod.event.WorldMaliceHandler;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.LegionArtPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The champion and King arts: the Yueshen's <b>Full Moon</b> and <b>Moon Veil</b>,
 * and the blade arts — parry and shadow dash. Each art is a
 * {@link NewKingChampionAbilityRuntime.AbilityCast} ticked server-side and announced
 * to clients with a {@link LegionArtPacket} cue. Arts only start in encounters that
 * pass {@link ChampionArts#hardcore}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ChampionArts {
    private ChampionArts() {
    }

    // =========================================================================
    // Tuning.
    // =========================================================================
    private static final String NEXT_FULL_MOON = "fantasyweapons:art_full_moon_ready_at";
    /**
     * Each key names a long in the entity's persistent data: the game tick from which that art may
     * start again. NEXT_COURT_ART is a shared gap that a Yueshen pays after either court art, so a
     * veil and a Full Moon are spaced apart.
     */
    private static final String NEXT_VEIL = "fantasyweapons:art_moon_veil_ready_at";
    private static final String NEXT_COURT_ART = "fantasyweapons:art_moon_court_gap_at";
    private static final String NEXT_PARRY = "fantasyweapons:art_fox_parry_ready_at";
    private static final String NEXT_SHADOW = "fantasyweapons:art_fox_shadow_ready_at";

    /**
     * Cooldowns are in game ticks and are added to the current game time when an art starts. At 20
     * ticks per second, 800 ticks is 40 seconds. COURT_GAP is shorter than either court art's own
     * cooldown, so it only spaces the two arts apart.
     */
    private static final long FULL_MOON_COOLDOWN = 800L;
    private static final long VEIL_COOLDOWN = 1_000L;
    private static final long COURT_GAP = 240L;
    private static final long PARRY_COOLDOWN = 300L;
    private static final long SHADOW_COOLDOWN = 400L;

    /** Full Moon's ward as a share of the caster's max health. */
    private static final float MOON_WARD = 0.15F;
    /**
     * MOON_DAMAGE is the magic damage of a Full Moon landing before ArtStage.scale.
     * ARENA_MOON_FACTOR multiplies it for non-King casters on arena stages. SHATTER_DAMAGE is what
     * a broken ward deals to the caster and, where the stage allows, to allies near it.
     */
    private static final float MOON_DAMAGE = 20.0F;
    private static final float ARENA_MOON_FACTOR = 1.5F;
    private static final float SHATTER_DAMAGE = 3.0F;
    /**
     * COUNTER_PHYSICAL and COUNTER_MAGIC are the two parts of each parry-counter cut. SHADOW_CUT
     * is the physical damage of one shadow dash cut, raised to 2.5 for legion casters on arena
     * stages. SHADOW_MAX_CUTS caps how many cuts one foe can take from one dash.
     */
    private static final float COUNTER_PHYSICAL = 6.0F;
    private static final float COUNTER_MAGIC = 2.0F;
    private static final float SHADOW_CUT = 1.5F;
    private static final int SHADOW_MAX_CUTS = 12;

    /** Radius of the Moon Veil. */
    static final double VEIL_REACH = 10.0;

    // =========================================================================
    // The Moon Veil — one zone shared by every caster, regardless of stage.
    // =========================================================================

    /** One veil as the team reads it: where it stands and who shelters under it. */
    record VeilView(net.minecraft.world.entity.LivingEntity keeper, Vec3 centre, Set<UUID> sheltered) {
    }

    /** Every running veil, across all encounters. */
    private static final Set<MoonVeilCast> VEILS = new HashSet<>();

    /** Share of incoming damage a sheltered ally is spared. */
    private static final float VEIL_GUARD = 0.10F;

    /**
     * The still-open veils in a level whose keeper is alive there.
     */
    static List<VeilView> veils(ServerLevel level) {
        // Scans every registered veil, not only this encounter's. It keeps those whose keeper is
        // alive in the given level and whose tick has not reached closeAt. A veil is registered in
        // begin(), so it is listed here before it starts covering units at tick 30.
        List<VeilView> out = new ArrayList<>();
        for (MoonVeilCast cast : VEILS) {
            net.minecraft.world.entity.LivingEntity keeper = cast.keeper();
            if (keeper != null && keeper.m_9236_() == level && keeper.m_6084_() && !cast.closed()) {
                out.add(new VeilView(keeper, cast.centre, cast.sheltered));
            }
        }
        return out;
    }

    /**
     * Keeps a move target inside the veil: when the entity is an ally of a veil's
     * keeper and stands inside that veil, a point beyond its edge is pulled back
     * onto the edge, keeping the point's height.
     */
    static Vec3 keepInside(net.minecraft.world.entity.LivingEntity entity, Vec3 point) {
        // Only entities in a ServerLevel are checked against veils; any other entity gets its
        // point back unchanged.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return point;
        }
        // The first veil that is allied with the entity and holds it inside the inner radius
        // decides the result; later veils are not consulted.
        for (VeilView veil : veils(level)) {
            if (!DuelReads.allies(veil.keeper(), entity)) {
                continue;
            }
            // The leash radius is 8.5 blocks, 1.5 inside VEIL_REACH, so a unit steering along it
            // stays well within the 10-block zone that covers() tests. An entity already beyond
            // 8.5 blocks is skipped, so this only holds units in and never pulls outsiders toward
            // the centre.
            double reach = VEIL_REACH - 1.5;
            if (horizontalDistance(entity.m_20182_(), veil.centre()) > reach) {
                continue;
            }
            // Only the horizontal offset from the centre counts. Example: with the centre at the
            // origin, a target offset of (12, y, 5) has length 13, which is over 8.5. It is scaled
            // to 8.5 and becomes about (7.85, 3.27), keeping the target's own y.
            Vec3 offset = point.m_82546_(veil.centre()).m_82542_(1.0, 0.0, 1.0);
            if (offset.m_82553_() <= reach) {
                return point;
            }
            Vec3 pulled = veil.centre().m_82549_(offset.m_82541_().m_82490_(reach));
            return new Vec3(pulled.f_82479_, point.f_82480_, pulled.f_82481_);
        }
        return point;
    }

    /**
     * Allies under an open veil take less damage, except from sources that
     * cannot be mitigated.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void onVeiledHurt(LivingHurtEvent event) {
        // The cheap tests run first: with no veils registered, with a zero or negative amount, or
        // when the level test on the hurt entity holds, the handler returns at once.
        if (VEILS.isEmpty() || event.getAmount() <= 0.0F || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        // Sources that DamageTraits marks unmitigable pass through at full strength.
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        // The loop returns after the first covering veil, so several overlapping veils still cut
        // only one VEIL_GUARD share: 20 damage becomes 18.
        for (MoonVeilCast veil : VEILS) {
            if (veil.covers(event.getEntity())) {
                DamageMitigation.scale(event, 1.0F - VEIL_GUARD);
                return;
            }
        }
    }

    /**
     * Starts a Full Moon on demand: a champion Yueshen uses its own cooldowns,
     * the King only in the lone-king phase while standing still.
     */
    static boolean callMoon(NewKingEncounter encounter, LivingEntity caster, LivingEntity mark) {
        // Refuses when arts are off for the encounter, the caster already has a cast, m_20159_
        // holds, DuelReads reports the caster pinned, or no major slot is free. The ready() checks
        // below treat a missing key as ready, so an on-demand moon can fire on its first use.
        if (!hardcore(encounter) || NewKingChampionAbilityRuntime.activeCast(caster) != null || caster.m_20159_()
                || DuelReads.pinned(caster) || !encounter.majorAvailable()) {
            return false;
        }
        long gameTime = encounter.level().m_46467_();
        // A champion Yueshen pays its own Full Moon cooldown and also the court gap, so
        // tryMoonCourt offers no veil for COURT_GAP ticks afterwards. tryReserveMajor is the last
        // test, so the slot is taken only when every other test has passed.
        if (caster instanceof OldKingdomLegionEntity legion && legion.isChampion()
                && legion.getLegionKind() == OldKingdomLegionKind.YUESHEN) {
            if (!ready(caster, NEXT_FULL_MOON, gameTime) || !encounter.tryReserveMajor(caster, 156)) {
                return false;
            }
            arm(caster, NEXT_FULL_MOON, gameTime + FULL_MOON_COOLDOWN);
            arm(caster, NEXT_COURT_ART, gameTime + COURT_GAP);
        } else {
            // Any other caster must be the King. He casts only in the LONE_KING phase and only
            // when LoneKingAbilityDirector does not report him moving. He uses KING_MOON with a
            // 900-tick cooldown, as tryKingArts does.
            if (!(caster instanceof NewKingBossEntity king)) {
                return false;
            }
            if (encounter.phase() != NewKingEncounterPhase.LONE_KING || LoneKingAbilityDirector.moving(king)
                    || !ready(king, KING_MOON, gameTime) || !encounter.tryReserveMajor(king, 156)) {
                return false;
            }
            arm(king, KING_MOON, gameTime + 900L);
        }
        // From here the runtime owns the cast: it calls begin, ticks it, and runs its cleanup.
        NewKingChampionAbilityRuntime.put(new FullMoonCast(ArtStage.of(encounter), caster, mark));
        return true;
    }

    /**
     * Arts run in sieges, in sandboxes set to hardcore, and in non-practice duels
     * on a hardcore world or where hardcore was chosen.
     */
    static boolean hardcore(NewKingEncounter encounter) {
        // Siege fights always allow arts. A sandbox follows only its own hardcore switch and
        // ignores the world. Any other encounter must be a non-practice one, with either the
        // world's own flag or a hardcore choice made for the encounter.
        if (encounter.siegeCombat() != null) {
            return true;
        }
        if (encounter.isSandbox()) {
            return encounter.sandboxHardcore();
        }
        return !encounter.isPractice() && (encounter.level().m_6106_().m_5466_() || encounter.chosenHardcore());
    }

    // =========================================================================
    // World Malice scaling — a flat bump to the hardest moves on harder worlds.
    // =========================================================================

    /**
     * Sandbox damage is left as it is; otherwise it rises 8% per world malice
     * level, up to three levels.
     */
    static float scaled(NewKingEncounter encounter, float base) {
        // A null encounter is treated like a non-sandbox one. The malice level is clamped to 0..3,
        // so the multiplier runs from 1.0 to 1.24. Example: base 20 at malice 2 gives 20 × 1.16 =
        // 23.2, and malice 5 still gives 24.8.
        if (encounter != null && encounter.isSandbox()) {
            return base;
        }
        return base * (1.0F + 0.08F * Mth.m_14045_(WorldMaliceHandler.getCurrentMaliceLevel(), 0, 3));
    }

    // =========================================================================
    // Cue broadcasting — the client renders from these.
    // =========================================================================

    static void cue(LivingEntity entity, LegionArtPacket.Cue cue, int duration, int side, Vec3 from, Vec3 to,
            int... targets) {
        // Overload without extra points; it forwards an empty list, so the packet always receives
        // a non-null extra list.
        cue(entity, cue, duration, side, from, to, List.of(), targets);
    }

    /**
     * Sends the cue to clients within 160 blocks of the entity.
     */
    static void cue(LivingEntity entity, LegionArtPacket.Cue cue, int duration, int side, Vec3 from, Vec3 to,
                    List<Vec3> extra, int... targets) {
        // Nothing is sent unless the entity is in a ServerLevel. The packet carries the entity's
        // network id and goes to clients within 160 blocks of its position, in its dimension.
        if (entity.m_9236_() instanceof ServerLevel level) {
            ModMessages.sendToAllAround(
                    new LegionArtPacket(entity.m_19879_(), cue, duration, side, from, to, targets, extra),
                    level.m_46472_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 160.0);
        }
    }

    // =========================================================================
    // Cooldowns kept in the entity's persistent data.
    // =========================================================================

    /** A key never seen before is armed to {@code gameTime + cooldown} and reads as not ready. */
    static boolean readyAt(LivingEntity entity, String key, long gameTime, long cooldown) {
        // The first time a key is seen, a cooldown starts instead of the art firing. Example: with
        // cooldown 300 at game time 1000, the key is stored as 1300 and false is returned; from
        // tick 1300 it reads true. ready() differs here: it treats a missing key as ready.
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(key)) {
            data.m_128356_(key, gameTime + cooldown);
            return false;
        }
        return gameTime >= data.m_128454_(key);
    }

    /**
     * Returns how long a key has been past its ready time. Example: stored 1300, read at game time
     * 1450, gives 150. A key still cooling down gives 0 through the max, and a missing key gives
     * 0, so restless() never fires for an art that was never armed.
     */
    static long waited(LivingEntity entity, String key, long gameTime) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(key) ? Math.max(0L, gameTime - data.m_128454_(key)) : 0L;
    }

    /**
     * True when, in a sandbox, the champion has been sitting ready for at least
     * {@code patience} ticks without using the art.
     */
    static boolean restless(NewKingEncounter encounter, LivingEntity entity, String key,
                            long gameTime, long patience) {
        // Outside a sandbox this is always false, so the idle fallbacks that depend on it only
        // widen target choice in sandbox fights.
        return encounter.isSandbox() && waited(entity, key, gameTime) >= patience;
    }

    static boolean ready(LivingEntity entity, String key, long gameTime) {
        CompoundTag data = entity.getPersistentData();
        return !data.m_128441_(key) || gameTime >= data.m_128454_(key);
    }

    /**
     * Overwrites the key outright, so a later arm with a shorter time can move a ready time
     * earlier.
     */
    static void arm(LivingEntity entity, String key, long until) {
        entity.getPersistentData().m_128356_(key, until);
    }

    /** Distance between two points, ignoring height. */
    static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * If the entity is stuck in blocks, moves it along the line toward target to
     * the first free spot, or onto target when none is free.
     */
    static void settle(LivingEntity entity, Vec3 target) {
        // When the entity's current box passes the level's collision test, it is left where it is.
        if (entity.m_9236_().m_45756_(entity, entity.m_20191_())) {
            return;
        }
        // Steps from the current position toward the target in 0.5-block steps, testing the
        // entity's box moved by each offset. Example: a 2.2-block gap tests 0.5, 1.0, 1.5 and 2.0
        // blocks along; if all fail, the entity is placed on the target. The fraction is capped at
        // 1 and the divisor kept at least 0.01, so a zero gap runs no steps and never divides by
        // zero.
        Vec3 start = entity.m_20182_();
        double distance = start.m_82554_(target);
        for (double travelled = 0.5; travelled <= distance + 0.01; travelled += 0.5) {
            Vec3 candidate = start.m_165921_(target, Math.min(1.0, travelled / Math.max(0.01, distance)));
            if (entity.m_9236_().m_45756_(entity, entity.m_20191_().m_82383_(candidate.m_82546_(start)))) {
                entity.m_7678_(candidate.f_82479_, candidate.f_82480_, candidate.f_82481_,
                        entity.m_146908_(), entity.m_146909_());
                return;
            }
        }
        // When no sampled spot passes, the entity goes onto the target itself. Every caller in
        // this file passes the point where its art began.
        entity.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, entity.m_146908_(), entity.m_146909_());
    }

    // =========================================================================
    // The faction's side — the boss plus every Champion legion, on either stage.
    // =========================================================================

    /**
     * The throne's side: in a sandbox its side units; otherwise the faction's
     * legion plus the boss while alive.
     */
    private static List<LivingEntity> throneSide(NewKingEncounter encounter) {
        // In a sandbox the encounter's side units are returned as given. Otherwise a new list of
        // faction legion is built, with the boss added only while alive.
        if (encounter.isSandbox()) {
            return encounter.sideUnits();
        }
        List<LivingEntity> side = new ArrayList<>(encounter.factionLegionEntities());
        NewKingBossEntity king = encounter.boss();
        if (king != null && king.m_6084_()) {
            side.add(king);
        }
        return side;
    }

    /**
     * Hurts the target with a physical and a magic part, if the faction rules let
     * the attacker harm it. True when any part landed.
     */
    static boolean strike(NewKingEncounter encounter, LivingEntity attacker, LivingEntity target,
                          float physical, float magic) {
        // Attackers that are not a BossFactionEntity never hit. NewKingCombatRules decides whether
        // the target may be harmed, given the encounter's participants.
        if (!(attacker instanceof BossFactionEntity faction)
                || !NewKingCombatRules.canBossHarm(faction, target, encounter.participantIds())) {
            return false;
        }
        boolean hit = false;
        // The physical part uses the attacker's mob-attack source and the magic part uses
        // RoyalDamage.magicSource; both amounts pass through RoyalDamage.fixed. The magic part is
        // skipped if the physical part left the target dead. Its result is OR-ed in, so one landed
        // part is enough for true. f_19802_ is zeroed before each hurt call.
        if (physical > 0.0F) {
            target.f_19802_ = 0;
            hit = target.m_6469_(attacker.m_269291_().m_269333_(attacker), RoyalDamage.fixed(attacker, physical));
        }
        if (magic > 0.0F && target.m_6084_()) {
            target.f_19802_ = 0;
            hit |= target.m_6469_(RoyalDamage.magicSource(attacker), RoyalDamage.fixed(attacker, magic));
        }
        return hit;
    }

    // =========================================================================
    // The Yueshen's court arts.
    // =========================================================================

    /**
     * Every tenth tick, once the court gap has passed, tries the Moon Veil and
     * then the Full Moon.
     */
    static boolean tryMoonCourt(NewKingEncounter encounter, OldKingdomLegionEntity legion,
                                NewKingBossEntity king, long gameTime) {
        // The court clock runs only on every tenth tick of the legion's own tick count, so the
        // readyAt keys below are also first armed on such a tick.
        if (!hardcore(encounter)) {
            return false;
        }
        if (legion.f_19797_ % 10 == 0) {
            // NEXT_COURT_ART is read with readyAt, so the first check arms a 200-tick wait and
            // fails; the veil and moon keys likewise first arm 300 ticks. In sieges the veil
            // branch stops before NEXT_VEIL is even read.
            if (readyAt(legion, NEXT_COURT_ART, gameTime, 200L)) {
                if (encounter.siegeCombat() == null
                        && readyAt(legion, NEXT_VEIL, gameTime, 300L)
                        && veilWanted(encounter, legion, king)) {
                    // Both cooldowns are set before choosing between a leap and a veil in place,
                    // so the veil is spent even when the leap path takes over.
                    arm(legion, NEXT_VEIL, gameTime + VEIL_COOLDOWN);
                    arm(legion, NEXT_COURT_ART, gameTime + COURT_GAP);
                    // A veil spot within leaping range is reached by a leap first.
                    Vec3 veilSpot = TeamTactics.veilSpot(encounter, legion);
                    double veilDistance = veilSpot == null
                            ? 0.0 : horizontalDistance(veilSpot, legion.m_20182_());
                    // The caster leaps only to spots 3.5 to 16 horizontal blocks away. A spot 2
                    // blocks off, no spot at all (distance 0), or a leap that TeamTactics refuses
                    // all lead to raising the veil right here.
                    if (veilDistance > 3.5 && veilDistance <= 16.0
                            && TeamTactics.leapThenVeil(encounter, legion, veilSpot, gameTime)) {
                        return true;
                    }
                    NewKingChampionAbilityRuntime.put(new MoonVeilCast(encounter, legion));
                    return true;
                }
                // Reaching this line means the veil was not wanted, not ready, or barred by a
                // siege. The moon needs its own key ready and a free major slot.
                if (!readyAt(legion, NEXT_FULL_MOON, gameTime, 300L) || !encounter.majorAvailable()) {
                    return false;
                }
                LivingEntity mark = fullMoonMark(encounter, legion);
                // The patience is 200 ticks, a quarter of the 800-tick cooldown, and only counts
                // in a sandbox. There, any foe within 30 blocks and at least 5 away can be chosen
                // even when fullMoonMark refused them all.
                if (mark == null && restless(encounter, legion, NEXT_FULL_MOON, gameTime,
                        FULL_MOON_COOLDOWN / 4)) {
                    // Idle too long in the sandbox: take the nearest foe at least 5 blocks away.
                    mark = encounter.validTargets(legion.m_20182_(), 30.0).stream()
                            .filter(target -> legion.m_20270_(target) >= 5.0)
                            .min(Comparator.comparingDouble(legion::m_20280_))
                            .orElse(null);
                }
                // The major slot is tried only when a mark is in hand, and both cooldowns are
                // armed only after the reservation succeeds.
                if (mark != null && encounter.tryReserveMajor(legion, 156)) {
                    arm(legion, NEXT_FULL_MOON, gameTime + FULL_MOON_COOLDOWN);
                    arm(legion, NEXT_COURT_ART, gameTime + COURT_GAP);
                    NewKingChampionAbilityRuntime.put(new FullMoonCast(ArtStage.of(encounter), legion, mark));
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static LivingEntity fullMoonMark(NewKingEncounter encounter, LivingEntity caster) {
        return fullMoonMark(ArtStage.of(encounter), caster);
    }

    /**
     * The foe with the most other foes within 8 blocks; failing that, the
     * caster's target or nearest foe, but only if it is more than 16 blocks away.
     */
    static LivingEntity fullMoonMark(ArtStage stage, LivingEntity caster) {
        // A candidate's weight counts the other foes within 8 horizontal blocks of it. Example: A
        // is 6 blocks from B and 7 from C, while B and C are 13 apart; A weighs 2, B and C weigh 1
        // each, and A is chosen. The strict comparison keeps the first of tied candidates, and a
        // foe with no neighbours weighs 0, so it is never chosen by this loop.
        var targets = stage.foes(caster.m_20182_(), 30.0);
        LivingEntity best = null;
        int bestWeight = 0;
        for (var candidate : targets) {
            int weight = 0;
            for (var other : targets) {
                if (other != candidate && horizontalDistance(other.m_20182_(), candidate.m_20182_()) <= 8.0) {
                    weight++;
                }
            }
            if (weight > bestWeight) {
                bestWeight = weight;
                best = candidate;
            }
        }
        if (best != null) {
            return best;
        }
        // The fallback is the Mob's current target, else ArtStage.nearest within 30 blocks. It is
        // returned only when more than 16 blocks away, so a single close foe gives null and no
        // moon.
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        if (target == null) {
            target = stage.nearest(caster, 30.0);
        }
        return target != null && caster.m_20270_(target) > 16.0 ? target : null;
    }

    /**
     * The veil is wanted only when the King or another champion stands near the
     * caster. Then, in a sandbox: the King holds the major lock, pressure is at
     * least 15, or the caster has been idle long enough. Otherwise at least four
     * legion must stand close, and the King holds the major lock, pressure is at
     * least 30, or eight legion stand close.
     */
    private static boolean veilWanted(NewKingEncounter encounter, LivingEntity caster, NewKingBossEntity warden) {
        // Every distance here is horizontal and at most 9.5 blocks, half a block inside the veil
        // radius. Units counted this way stand where the veil would cover them.
        double riteGap = VEIL_REACH - 0.5;
        boolean wardenAsked = warden != null && warden.m_6084_()
                && horizontalDistance(warden.m_20182_(), caster.m_20182_()) <= riteGap;
        int throneSupport = 0;
        // A live champion nearby asks for the veil just as the King does; other live legion add to
        // throneSupport. The caster itself is skipped.
        for (OldKingdomLegionEntity lane : encounter.factionLegionEntities()) {
            if (lane == caster || !lane.m_6084_()
                    || horizontalDistance(lane.m_20182_(), caster.m_20182_()) > riteGap) {
                continue;
            }
            if (lane.isChampion()) {
                wardenAsked = true;
            } else {
                throneSupport++;
            }
        }
        // veilOwned is true while the King holds the encounter's major reservation.
        boolean veilOwned = warden != null && encounter.majorHeldBy(warden.m_20148_());
        if (encounter.isSandbox()) {
            // In a sandbox any other side unit within 9.5 blocks also asks for the veil, and the
            // bar is lower: pressure of 15, or the veil key idle for 300 ticks past ready.
            for (LivingEntity side : encounter.sideUnits()) {
                if (side != caster && horizontalDistance(side.m_20182_(), caster.m_20182_()) <= riteGap) {
                    wardenAsked = true;
                }
            }
            long tick = encounter.level().m_46467_();
            return wardenAsked && (veilOwned || pressure(encounter) >= 15.0
                    || restless(encounter, caster, NEXT_VEIL, tick, 300L));
        }
        // Outside a sandbox this needs an asking King or champion, at least four close legion, and
        // then the King's lock, pressure of 30, or eight legion. Example: five legion at pressure
        // 20 with no lock gives false; eight legion gives true.
        return wardenAsked && throneSupport >= 4 && (veilOwned
                || pressure(encounter) >= 30.0
                || throneSupport >= 8);
    }

    /** Recent damage taken by the King and champions, decaying over time. */
    private static double pressure(NewKingEncounter encounter) {
        // Reads the decayed value without storing it. entry[0] is the damage total as of tick
        // entry[1], and it falls by a factor of e every 40 ticks, halving roughly every 28.
        // Example: 30 recorded at tick 100 reads about 11.0 at tick 140.
        double[] entry = PRESSURE.get(encounter.id());
        if (entry == null) {
            return 0.0;
        }
        long tick = encounter.level().m_46467_();
        return entry[0] * (Math.exp(-(tick - entry[1]) / 40.0));
    }

    /** Last game tick each unit was mended by a veil. */
    private static final Map<UUID, Long> MENDED = new HashMap<>();

    /** Per-encounter decayed damage taken by {@link #pressure}. */
    private static final Map<UUID, double[]> PRESSURE = new HashMap<>();

    /** Damage multiplier for a unit in the middle of an art, or NaN when none applies. */
    static float incomingScale(LivingEntity entity) {
        // A stagger raises incoming damage by 20%, and a veil keeper in its rite takes half. A
        // Full Moon caster gets 1.0 rather than NaN, so a running moon can be told apart from no
        // art at all.
        NewKingChampionAbilityRuntime.AbilityCast cast = NewKingChampionAbilityRuntime.activeCast(entity);
        if (cast instanceof DuelReads.StaggerCast) {
            return 1.2F;
        }
        if (cast instanceof FullMoonCast) {
            return 1.0F;
        }
        if (cast instanceof MoonVeilCast) {
            return 0.5F;
        }
        return Float.NaN;
    }

    // =========================================================================
    // The King's kept blade — parry and shadow-step, read off the boss role.
    // =========================================================================

    /** Cooldown keys for the King's own arts. */
    private static final String KING_MOON = "fantasyweapons:art_king_moon_ready_at";
    private static final String KING_PARRY = "fantasyweapons:art_king_parry_ready_at";
    private static final String KING_SHADOW = "fantasyweapons:art_king_shadow_ready_at";

    /**
     * The King's arts against his target: a Full Moon, a shadow dash at 6 to 18
     * blocks, or a parry at close range, each on its own cooldown and chance.
     */
    static boolean tryKingArts(NewKingEncounter encounter, NewKingBossEntity king, LivingEntity target,
                               long gameTime) {
        // Gives up with no target, with arts off, while any cast runs, or when m_20159_ holds.
        if (!hardcore(encounter) || target == null || NewKingChampionAbilityRuntime.activeCast(king) != null
                || king.m_20159_()) {
            return false;
        }
        RandomSource random = king.m_217043_();
        // Sandbox kings try their arts twice as often.
        float odds = encounter.isSandbox() ? 2.0F : 1.0F;
        // The arts are tried in a fixed order, moon first. In each test readyAt runs before the
        // random roll, so the first call arms each key it reaches whatever the roll. Sandbox odds
        // double: 35% becomes 70%, 30% becomes 60%, and 25% becomes 50%.
        if (encounter.majorAvailable() && readyAt(king, KING_MOON, gameTime, 400L)
                && random.m_188501_() < 0.35F * odds) {
            LivingEntity mark = fullMoonMark(encounter, king);
            // Without a mark or a free major slot, KING_MOON stays ready and the dash and parry
            // are still tried in this call.
            if (mark != null && encounter.tryReserveMajor(king, 156)) {
                arm(king, KING_MOON, gameTime + 900L);
                NewKingChampionAbilityRuntime.put(new FullMoonCast(ArtStage.of(encounter), king, mark));
                return true;
            }
        }
        double distance = king.m_20270_(target);
        // The shadow dash needs 6 to 18 blocks, sight of the target, and a clear line to 2.5
        // blocks past it, which is about where ShadowDashCast aims.
        if (distance >= 6.0 && distance <= 18.0 && king.m_142582_(target)
                && readyAt(king, KING_SHADOW, gameTime, 200L)
                && random.m_188501_() < 0.3F * odds && clearLine(king, target)) {
            arm(king, KING_SHADOW, gameTime + 440L);
            NewKingChampionAbilityRuntime.put(new ShadowDashCast(ArtStage.of(encounter), king, target));
            return true;
        }
        // Parry only within 3.5 blocks. Its 360-tick cooldown is the same one readParry arms for
        // the King.
        if (distance <= 3.5 && king.m_142582_(target)
                && readyAt(king, KING_PARRY, gameTime, 120L)
                && random.m_188501_() < 0.25F * odds) {
            arm(king, KING_PARRY, gameTime + 360L);
            NewKingChampionAbilityRuntime.put(new FoxParryCast(ArtStage.of(encounter), king, target));
            return true;
        }
        return false;
    }

    /** True when no block lies between the caster and a point 2.5 blocks past the target. */
    private static boolean clearLine(LivingEntity caster, LivingEntity target) {
        // The ray runs from one block above the caster's feet to one block above the target's
        // feet, then 2.5 blocks further along the flat direction between them. Fluids are ignored
        // and only block colliders stop it.
        Vec3 eye = caster.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Vec3 direction = target.m_20182_().m_82546_(caster.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        Vec3 past = target.m_20182_().m_82520_(0.0, 1.0, 0.0).m_82549_(direction.m_82541_().m_82490_(2.5));
        return caster.m_9236_()
                .m_45547_(new ClipContext(eye, past, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * The Fox's blade arts: a parry against a foe within 3 blocks, else a shadow
     * dash at a chosen mark.
     */
    static boolean tryFoxBlade(NewKingEncounter encounter, OldKingdomLegionEntity fox, long gameTime) {
        if (!hardcore(encounter)) {
            return false;
        }
        // close holds foes within 6 blocks by the caster's own distance test. It is used both to
        // find the presser and for shadowMark's crowding check.
        List<LivingEntity> close = encounter.validTargets(fox.m_20182_(), 6.0).stream()
                .filter(target -> fox.m_20270_(target) <= 6.0).toList();
        LivingEntity presser = close.stream()
                .filter(target -> fox.m_20270_(target) <= 3.0 && fox.m_142582_(target))
                .min(Comparator.comparingDouble(fox::m_20280_)).orElse(null);
        // The parry fires whenever a visible foe is within 3 blocks and the key is ready. In a
        // sandbox it also needs a 4% roll on each call. readyAt first arms 60 ticks the first time
        // a presser exists.
        if (presser != null && readyAt(fox, NEXT_PARRY, gameTime, 60L)
                && (!encounter.isSandbox() || fox.m_217043_().m_188501_() < 0.04F)) {
            arm(fox, NEXT_PARRY, gameTime + PARRY_COOLDOWN);
            NewKingChampionAbilityRuntime.put(new FoxParryCast(ArtStage.of(encounter), fox, presser));
            return true;
        }
        // The shadow key is first armed to 160 ticks here, even when no mark will be found.
        if (!readyAt(fox, NEXT_SHADOW, gameTime, 160L)) {
            return false;
        }
        LivingEntity mark = shadowMark(encounter, fox, close);
        // In a sandbox, once 160 ticks have passed since the key became ready, the Fox may dash at
        // the nearest visible foe 5 to 18 blocks away with a clear line, when shadowMark found
        // none.
        if (mark == null && restless(encounter, fox, NEXT_SHADOW, gameTime, 160L)) {
            mark = encounter.validTargets(fox.m_20182_(), 18.0).stream()
                    .filter(target -> fox.m_20270_(target) >= 5.0 && fox.m_142582_(target)
                            && clearLine(fox, target))
                    .min(Comparator.comparingDouble(fox::m_20280_)).orElse(null);
        }
        if (mark == null) {
            return false;
        }
        // The key is armed only once a mark exists, so a turn with no mark leaves it ready for the
        // next try.
        arm(fox, NEXT_SHADOW, gameTime + SHADOW_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ShadowDashCast(ArtStage.of(encounter), fox, mark));
        return true;
    }

    private static LivingEntity shadowMark(NewKingEncounter encounter, LivingEntity caster, List<LivingEntity> close) {
        return shadowMark(ArtStage.of(encounter), caster, close);
    }

    /**
     * When two or more foes crowd within 5 blocks, the nearest close foe.
     * Otherwise the visible foe 6 to 18 blocks away scoring best for standing
     * alone and for having lost most of its health.
     */
    static LivingEntity shadowMark(ArtStage stage, LivingEntity caster, List<LivingEntity> close) {
        // Two or more foes within 5 blocks count as crowding. The nearest foe in close is then
        // returned, and it may stand up to 6 blocks away.
        if (close.stream().filter(target -> caster.m_20270_(target) <= 5.0).count() >= 2L) {
            return close.stream().min(Comparator.comparingDouble(caster::m_20280_)).orElse(null);
        }
        var targets = stage.foes(caster.m_20182_(), 18.0);
        LivingEntity best = null;
        double bestScore = 0.0;
        for (var candidate : targets) {
            double distance = caster.m_20270_(candidate);
            if (distance < 6.0 || distance > 18.0 || !caster.m_142582_(candidate)) {
                continue;
            }
            // The score is 1.0 when no other foe stands within 6 blocks of the candidate, plus 1.2
            // when it has lost at least 60% of its health; max health is floored at 1 so the ratio
            // stays finite. Example: a lone foe at 6 of 20 health has lost 70% and scores 2.2. A
            // candidate scoring 0 is never chosen, because bestScore starts at 0 and the test is
            // strict.
            double score = (targets.stream().noneMatch(other -> other != candidate
                    && other.m_20270_(candidate) <= 6.0) ? 1.0 : 0.0)
                    + (1.0 - candidate.m_21223_() / Math.max(1.0F, candidate.m_21233_()) >= 0.6 ? 1.2 : 0.0);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    // =========================================================================
    // Casts.
    // =========================================================================

    // --- Full Moon ------------------------------------------------------------

    /**
     * The Full Moon: the caster rises behind a ward, locks an anchor on its mark,
     * then drops onto the anchor in a magic blast. Breaking the ward before the
     * drop shatters the moon and lets the caster fall back where it rose.
     */
    private static final class FullMoonCast extends NewKingChampionAbilityRuntime.BaseCast
            implements NewKingChampionAbilityRuntime.SuperArmored {
        private UUID markId;
        private final Vec3 start;
        private Vec3 anchor;
        private final float wardMax;
        private float ward;
        /**
         * The last ward value sent to clients, in per mille. It starts at 1000, a full ward, so
         * the first cue goes out once the ward has fallen by 2.5%.
         */
        private int lastWardSent = 1000;
        /**
         * brokenAt is the cast tick at which the ward shattered, or -1 while it holds. loosed
         * turns true at tick 100, when the drop starts and the ward is cleared.
         */
        private int brokenAt = -1;
        private boolean loosed;
        /**
         * The caster's position at tick 100, where the drop path starts.
         */
        private Vec3 launchFrom;

        private final ArtStage stage;

        FullMoonCast(ArtStage stage, LivingEntity caster, LivingEntity mark) {
            super(stage.id(), stage.level(), caster);
            this.stage = stage;
            this.markId = mark.m_20148_();
            this.start = caster.m_20182_();
            // The ward is 15% of the caster's max health when the cast is built: a 400-health
            // caster gets a 60-point ward.
            this.wardMax = caster.m_21233_() * MOON_WARD;
            this.ward = wardMax;
        }

        Vec3 core(LivingEntity caster) {
            return caster.m_20182_().m_82520_(0.0, 1.1, 0.0);
        }

        @Override
        public void begin() {
            LivingEntity caster;
            if ((caster = actor()) == null) {
                return;
            }
            // begin also gives the King his moon weapon and sets the two flags that tick() keeps
            // refreshing. The rise cue lasts 70 ticks, which is when the anchor gets locked.
            lock(caster);
            if (caster instanceof NewKingBossEntity boss) {
                NewKingWeapons.equip(boss, RoyalDuelMove.MOON);
            }
            caster.m_20242_(true);
            caster.f_19794_ = true;
            ChampionArts.cue(caster, LegionArtPacket.Cue.MOON_RISE, 70, 0, this.start, this.start);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.4F, 0.62F);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 1.6F, 0.5F);
        }

        @Override
        public boolean tick() {
            LivingEntity caster;
            // Returning false ends the cast so the runtime runs cleanupCast. This happens when the
            // actor is gone, the stage is no longer valid, or the caster has died.
            if ((caster = actor()) == null || !stage.valid() || !caster.m_6084_()) {
                return false;
            }
            this.tick++;
            lock(caster);
            // The flags stay on through the rise and the drop, up to tick 119, and throughout a
            // fall after a shatter. From tick 120 they are off for the landing and the recovery
            // ticks.
            caster.m_20242_(tick < 120 || brokenAt >= 0);
            caster.f_19794_ = tick < 120 || brokenAt >= 0;
            if (brokenAt >= 0) {
                return fall(caster);
            } else {
                LivingEntity mark = mark(caster);
                // Faces the mark until the anchor is locked, and again after landing.
                if (anchor == null || tick > 120) {
                    NewKingChampionAbilityRuntime.face(caster, mark);
                }
                // Ticks 1 to 100 set the height from moonLift above the start. Ticks 101 to 119
                // ease from launchFrom to the anchor with t squared; at tick 110, t is 0.5 and a
                // quarter of the way is covered. Both launchFrom and the anchor are set on earlier
                // ticks, before this branch can use them.
                if (tick <= 100) {
                    caster.m_7678_(start.f_82479_, start.f_82480_ + ChampionArtTimeline.moonLift(tick), start.f_82481_, caster.m_146908_(), caster.m_146909_());
                } else if (tick < 120) {
                    double t = (tick - 100) / 20.0;
                    Vec3 travel = launchFrom.m_165921_(anchor, t * t);
                    caster.m_7678_(travel.f_82479_, travel.f_82480_, travel.f_82481_, caster.m_146908_(), caster.m_146909_());
                }
                // Velocity and f_19789_ are zeroed every tick, so the caster's position follows
                // only the timeline above.
                caster.m_20256_(Vec3.f_82478_);
                caster.f_19864_ = true;
                caster.f_19789_ = 0.0F;
                if (tick < 70 && tick % 10 == 0) {
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.3F, 0.6F + (tick / 70.0F) * 0.7F);
                }
                // At tick 70 the landing spot is fixed: the mark's position, or 8 blocks ahead
                // when there is no mark, clamped to the stage. The danger zone and the
                // announcement are given 50 ticks, which ends at tick 120, the landing tick.
                if (tick == 70) {
                    this.anchor = stage.clamp(mark != null ? mark.m_20182_() : caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(8.0)));
                    ChampionArts.cue(caster, LegionArtPacket.Cue.MOON_LOCK, 30, 0, this.anchor, this.anchor);
                    ChampionGuardArts.danger(stage.id(), this.anchor, 9.0, this.level.m_46467_() + 50L);
                    stage.announce(caster, this.anchor, 9.0, 50);
                    this.level.m_5594_(null, BlockPos.m_274446_(this.anchor), SoundEvents.f_11739_, SoundSource.HOSTILE, 1.6F, 0.55F);
                }
                // At tick 100 the ward drops to zero and loosed is set, so absorb() and wardLeft()
                // stop counting it and falling() turns true. The major reservation is released
                // before the landing.
                if (tick == 100) {
                    this.loosed = true;
                    this.ward = 0.0F;
                    this.launchFrom = caster.m_20182_();
                    ChampionArts.cue(caster, LegionArtPacket.Cue.MOON_FALL, 20, 0, this.core(caster), this.anchor);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12519_, SoundSource.HOSTILE, 1.5F, 0.55F);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 1.2F, 0.7F);
                    stage.release(this.actorId);
                }
                // Tick 120 places the caster on the anchor, clears the flags, settles back toward
                // the start if it is stuck, and deals the impact once. The cast then lingers until
                // tick 146.
                if (tick == 120) {
                    caster.m_7678_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, caster.m_146908_(), 0.0F);
                    caster.f_19794_ = false;
                    caster.m_20242_(false);
                    ChampionArts.settle(caster, start);
                    impact(caster);
                }
                return tick < 146;
            }
        }

        private LivingEntity mark(LivingEntity caster) {
            // When the mark is gone or dead, the nearest foe within 30 blocks becomes the new
            // mark. The id changes only if such a foe exists, so a null result leaves the old id
            // to try again next tick.
            if (this.level.m_8791_(this.markId) instanceof LivingEntity living && living.m_6084_()) {
                return living;
            } else {
                LivingEntity next = stage.nearest(caster, 30.0);
                if (next != null) {
                    this.markId = next.m_20148_();
                }

                return next;
            }
        }

        private void impact(LivingEntity caster) {
            // Foes are gathered within 10 blocks of the anchor, but only those within 9 blocks
            // horizontally and 5 vertically are hit.
            for (LivingEntity target : stage.foes(anchor, 10.0)) {
                double horizontal = ChampionArts.horizontalDistance(target.m_20182_(), anchor);
                if (!(horizontal > 9.0) && !(Math.abs(target.m_20186_() - anchor.f_82480_) > 5.0)) {
                    float damage = stage.scale(MOON_DAMAGE);
                    if (stage.arena() && !(caster instanceof NewKingBossEntity)) {
                        damage *= ARENA_MOON_FACTOR;
                    }
                    // A target the faction rules forbid, or one the hurt call did not land on,
                    // gets no knockback.
                    if (!stage.strike(caster, target, 0.0F, damage)) {
                        continue;
                    }
                    // Knockback grows toward the centre and is softened by knockback resistance.
                    Vec3 horizontalPush = NewKingChampionAbilityRuntime.horizontal(target.m_20182_().m_82546_(anchor));
                    // Numbers: at the centre fall is 1, so push is 2.4 and lift 1.15; at the
                    // 9-block edge push is 1.3 and lift 0.7. Full knockback resistance gives mass
                    // 0.4, cutting the centre push to 0.96. The target keeps 20% of its horizontal
                    // velocity, and its vertical velocity is replaced by the lift.
                    double fall = 1.0 - horizontal / 9.0;
                    double mass = 1.0 - Mth.m_14008_(target.m_21133_(Attributes.f_22278_), 0.0, 1.0) * 0.6;
                    double push = (1.3 + 1.1 * fall) * mass;
                    target.m_20256_(target.m_20184_().m_82542_(0.2, 0.0, 0.2).m_82520_(
                            horizontalPush.f_82479_ * push, (0.7 + 0.45 * fall) * mass, horizontalPush.f_82481_ * push));
                    target.f_19812_ = true;
                    target.f_19864_ = true;
                }
            }

            // The impact cue, stage.landed and the sounds run even when no foe was hit.
            ChampionArts.cue(caster, LegionArtPacket.Cue.MOON_IMPACT, 0, 0, anchor, anchor);
            stage.landed(caster, anchor, 9.0);
            BlockPos at = BlockPos.m_274446_(anchor);
            this.level.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.6F, 0.55F);
            this.level.m_5594_(null, at, SoundEvents.f_144050_, SoundSource.HOSTILE, 2.0F, 0.5F);
            this.level.m_5594_(null, at, SoundEvents.f_11700_, SoundSource.HOSTILE, 1.2F, 0.7F);
        }

        /**
         * Zero once the drop has started or the ward has broken; otherwise the ward that remains,
         * never below zero.
         */
        float wardLeft() {
            return !this.loosed && this.brokenAt < 0 ? Math.max(0.0F, this.ward) : 0.0F;
        }

        /**
         * True during the drop, ticks 100 to 119. In this window onAttack and moonWardFirst cancel
         * hits that lack the excluded tag.
         */
        boolean falling() {
            return this.loosed && this.brokenAt < 0 && this.tick < 120;
        }

        /**
         * Takes as much of the hit as the ward holds and returns the rest. Example with a 60 ward:
         * a 25 hit leaves 35 (583 per mille, sent because it moved 417 from 1000) and returns 0. A
         * following 40 hit takes the last 35, sends 0, shatters, and returns 5. A cue goes out
         * only when the value has moved by 25 or reached 0, so small hits do not each send one.
         */
        float absorb(LivingEntity caster, float amount) {
            if (!this.loosed && this.brokenAt < 0 && !(this.ward <= 0.0F)) {
                float blocked = Math.min(this.ward, amount);
                this.ward -= blocked;
                int permille = Math.round(this.ward / this.wardMax * 1000.0F);
                if (Math.abs(permille - this.lastWardSent) >= 25 || permille == 0) {
                    this.lastWardSent = permille;
                    ChampionArts.cue(caster, LegionArtPacket.Cue.MOON_WARD, permille, 0, caster.m_20182_(), caster.m_20182_());
                }
                if (this.ward <= 0.0F) {
                    this.shatter(caster);
                }
                return amount - blocked;
            } else {
                return amount;
            }
        }

        private void shatter(LivingEntity caster) {
            // Setting brokenAt switches tick() to the fall branch from the next tick on. The arena
            // feed records the counter for the caster's side before the stage check, so it is
            // recorded even on an invalid stage.
            this.brokenAt = this.tick;
            if (caster instanceof BossFactionEntity faction) {
                EmberArenaFeed.counter(caster, EmberArena.sideIndex(faction.getEncounterId()), "full_moon");
            }
            Vec3 core = core(caster);
            ChampionArts.cue(caster, LegionArtPacket.Cue.MOON_SHATTER, 0, 0, core, core);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.8F, 0.6F);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144050_, SoundSource.HOSTILE, 2.0F, 0.7F);
            if (!stage.valid()) {
                return;
            }

            stage.release(this.actorId);
            DamageSource shatter = this.level.m_269111_().m_269425_();
            // The caster is always hurt by the shatter; nearby allies only when the stage says so.
            List<LivingEntity> blast = new ArrayList<>(stage.shatterHurtsAllies()
                    ? stage.allies(caster, this.start, 3.5) : List.of());
            if (!blast.contains(caster)) {
                blast.add(caster);
            }
            // Allies are gathered within 3.5 blocks of the start point, and only those within 3
            // blocks of its height are hurt. The caster, up in the air, is always in the list and
            // always hurt.
            for (LivingEntity who : blast) {
                if (who != caster && Math.abs(who.m_20186_() - this.start.f_82480_) > 3.0) {
                    continue; // allies well above or below are spared
                }
                who.f_19802_ = 0;
                who.m_6469_(shatter, SHATTER_DAMAGE);
            }
        }

        private boolean fall(LivingEntity caster) {
            // The fall eases from the height reached at the break back to the start height over 8
            // ticks, using t squared; 4 ticks after the break it has covered a quarter of the
            // drop. Dust and sound play on the eighth tick, and the cast ends 26 ticks after the
            // break.
            double t = (this.tick - this.brokenAt) / 8.0;
            double y = Mth.m_14139_(Math.min(1.0, t * t), this.start.f_82480_ + ChampionArtTimeline.moonLift(this.brokenAt), this.start.f_82480_);
            caster.m_7678_(this.start.f_82479_, y, this.start.f_82481_, caster.m_146908_(), caster.m_146909_());
            caster.f_19789_ = 0.0F;
            if (this.tick - this.brokenAt == 8) {
                this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE, 1.2F, 0.6F);
                this.level.m_8767_(ParticleTypes.f_123796_, this.start.f_82479_, this.start.f_82480_ + 0.1, this.start.f_82481_, 18, 0.6, 0.05, 0.6, 0.03);
            }

            return this.tick - this.brokenAt < 26;
        }

        @Override
        protected void cleanupCast(LivingEntity caster) {
            // Releases the reservation again, which also covers casts that end early. A caster
            // still more than 0.2 above its start height, as when cut off in the air, is dropped
            // straight to that height and settled toward the start.
            stage.release(this.actorId);
            if (caster != null) {
                caster.f_19789_ = 0.0F;
                if (caster.m_20186_() > this.start.f_82480_ + 0.2) {
                    caster.m_7678_(caster.m_20185_(), this.start.f_82480_, caster.m_20189_(), caster.m_146908_(), 0.0F);
                    ChampionArts.settle(caster, start);
                }

                ChampionArts.cue(caster, LegionArtPacket.Cue.END, 0, 0, caster.m_20182_(), caster.m_20182_());
            }
        }
    }

    // --- Moon Veil -------------------------------------------------------------

    /**
     * Starts a Moon Veil where the caster stands.
     */
    static void raiseVeil(NewKingEncounter encounter, LivingEntity caster) {
        // No hardcore, cooldown or reservation checks are made here; the veil starts
        // unconditionally.
        NewKingChampionAbilityRuntime.put(new MoonVeilCast(encounter, caster));
    }

    /**
     * A zone fixed where its keeper stood: while open it shelters the throne's
     * side with resistance and absorption, mends the wounded, and lowers the
     * damage allies inside take.
     */
    private static final class MoonVeilCast extends NewKingChampionAbilityRuntime.BaseCast {
        /** Where the veil stands; it does not follow its keeper. */
        private final Vec3 centre;
        /** Sandbox veils use the arena timeline and mend more. */
        private final boolean arena;
        /**
         * closeAt and endAt come from ChampionArtTimeline and differ between arena and normal
         * veils. The veil covers units from tick 30 until closeAt, and the cast runs on until
         * endAt.
         */
        private final int closeAt;
        private final int endAt;
        /** Units that already received the shelter effects. */
        private final Set<UUID> sheltered = new HashSet<>();

        MoonVeilCast(NewKingEncounter encounter, LivingEntity keeper) {
            super(encounter, keeper);
            this.centre = keeper.m_20182_();
            this.arena = encounter.isSandbox();
            this.closeAt = ChampionArtTimeline.veilClose(arena);
            this.endAt = ChampionArtTimeline.veilEnd(arena);
        }

        /** The keeper, or null once it is gone. */
        LivingEntity keeper() {
            return actor();
        }

        /** True once the veil has closed. */
        boolean closed() {
            return tick >= closeAt;
        }

        /** True while this entity stands under the open veil and is its keeper or an ally of it. */
        boolean covers(LivingEntity entity) {
            LivingEntity keeper = actor();
            // Coverage starts at tick 30 and ends at closeAt. A dead or missing keeper, or an
            // entity in another level, turns it off at once.
            if (keeper == null || !keeper.m_6084_() || tick < 30 || tick >= closeAt
                    || entity.m_9236_() != keeper.m_9236_()) {
                return false;
            }
            // The bounds match mend and shelter: within 10 horizontal blocks of the fixed centre
            // and within 5 blocks of its height.
            if (horizontalDistance(entity.m_20182_(), centre) > VEIL_REACH) {
                return false;
            }
            if (Math.abs(entity.m_20186_() - centre.f_82480_) > 5.0) {
                return false;
            }
            return entity == keeper || DuelReads.allies(keeper, entity);
        }

        @Override
        public void begin() {
            LivingEntity caster;
            if ((caster = actor()) == null) {
                return;
            }
            lock(caster);
            // The VEIL cue carries endAt as its duration, so clients get the whole cast length.
            ChampionArts.cue(caster, LegionArtPacket.Cue.VEIL, this.endAt, 0, this.centre, this.centre);
            // Registered as soon as the rite begins, not when the veil opens.
            ChampionArts.VEILS.add(this);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11737_, SoundSource.HOSTILE, 1.5F, 1.3F);
        }

        @Override
        public boolean tick() {
            LivingEntity caster;
            NewKingEncounter encounter;
            // The veil ends early when the keeper dies or its encounter can no longer be found;
            // cleanupCast then strips the shelter if the veil had not yet closed.
            if ((caster = actor()) == null || (encounter = this.encounter()) == null || !caster.m_6084_()) {
                return false;
            }
            this.tick++;
            lock(caster);
            if (this.tick == 6) {
                this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 1.4F, 1.5F);
            }
            if (this.tick == 30) {
                this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.8F, 1.2F);
                this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 2.0F, 0.9F);
            }
            // Shelter is handed out every 5 ticks while open, so late arrivals get it too.
            if (this.tick >= 30 && this.tick < this.closeAt && (this.tick - 30) % 5 == 0) {
                shelter(encounter);
            }
            // Mending every 40 ticks while open.
            if (this.tick > 30 && this.tick < this.closeAt
                    && (this.tick - 30) % 40 == 0) {
                mend(encounter, caster);
            }
            if (this.tick == this.closeAt) {
                this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11738_, SoundSource.HOSTILE, 1.5F, 1.2F);
            }
            // Between closeAt and endAt the cast keeps running with no cover, shelter or mending.
            return this.tick < this.endAt;
        }

        /**
         * Heals wounded units of the throne's side under the veil by 1% of their
         * max health (plus 2 in a sandbox), at most once per 40 ticks per unit.
         */
        private void mend(NewKingEncounter encounter, LivingEntity caster) {
            // MENDED is keyed by unit across all veils, so a unit under two veils is still mended
            // at most once per 40 ticks.
            long now = this.level.m_46467_();
            List<LivingEntity> healed = new ArrayList<>();
            for (LivingEntity side : throneSide(encounter)) {
                if (!side.m_6084_()) {
                    continue;
                }
                if (horizontalDistance(side.m_20182_(), centre) > VEIL_REACH) {
                    continue;
                }
                if (Math.abs(side.m_20186_() - centre.f_82480_) > 5.0) {
                    continue;
                }
                Long last = MENDED.get(side.m_20148_());
                if (last != null && now - last < 40L) {
                    continue;
                }
                // The time is stamped even for units at full health, so they too wait 40 ticks
                // before they can be mended again.
                MENDED.put(side.m_20148_(), now);
                if (side.m_21223_() < side.m_21233_()) {
                    // Example: 200 max health heals 2, or 4 in a sandbox. The heal runs through
                    // ArenaModifiers.healBy together with the caster.
                    ArenaModifiers.healBy(caster, () -> side.m_5634_(side.m_21233_() * 0.01F
                            + (this.arena ? 2.0F : 0.0F)));
                    healed.add(side);
                }
            }
            if (healed.isEmpty()) {
                return;
            }
            // One BLESSING cue lists every healed entity by network id; nothing is sent when
            // nobody was healed.
            ChampionArts.cue(caster, LegionArtPacket.Cue.BLESSING, 0, 0, this.centre, this.centre, healed.stream().mapToInt(Entity::m_19879_).toArray());
            this.level.m_5594_(null, BlockPos.m_274446_(this.centre), SoundEvents.f_144243_, SoundSource.HOSTILE, 0.8F, 1.6F);
        }

        private void shelter(NewKingEncounter encounter) {
            // The effects last until the veil closes.
            int remaining = this.closeAt - this.tick;
            // A unit first reached at tick 60, with closeAt at 200, gets effects lasting 140
            // ticks, so all shelter from one veil runs out together.
            for (LivingEntity side : throneSide(encounter)) {
                if (horizontalDistance(side.m_20182_(), centre) > VEIL_REACH) {
                    continue;
                }
                if (Math.abs(side.m_20186_() - centre.f_82480_) > 5.0) {
                    continue;
                }
                if (!sheltered.add(side.m_20148_())) {
                    continue; // once per unit
                }
                // Resistance at amplifier 0 and absorption at amplifier 2; cleanupCast removes
                // only effects with exactly these amplifiers.
                side.m_7292_(new MobEffectInstance(MobEffects.f_19606_, remaining, 0, true, true, true));
                side.m_7292_(new MobEffectInstance(MobEffects.f_19617_, remaining, 2, true, true, true));
            }
        }

        @Override
        protected void cleanupCast(LivingEntity keeper) {
            // The veil is removed from VEILS first, so veils(), covers() and the hurt handler stop
            // seeing it even when the veil ends normally.
            VEILS.remove(this);
            // Broken before closing: strip the shelter effects it handed out.
            if (this.tick >= this.closeAt || keeper == null) {
                return;
            }
            ChampionArts.cue(keeper, LegionArtPacket.Cue.VEIL_BREAK, 0, 0, this.centre, this.centre);
            this.level.m_5594_(null, BlockPos.m_274446_(this.centre), SoundEvents.f_11983_, SoundSource.HOSTILE, 1.5F, 1.1F);
            // For each sheltered unit still found in the level, an effect is removed only when its
            // amplifier matches what the veil granted; effects of another strength are left in
            // place.
            for (UUID id : this.sheltered) {
                if (this.level.m_8791_(id) instanceof LivingEntity entity) {
                    MobEffectInstance absorption = entity.m_21124_(MobEffects.f_19617_);
                    if (absorption != null && absorption.m_19564_() == 2) {
                        entity.m_21195_(MobEffects.f_19617_);
                    }
                    MobEffectInstance resistance = entity.m_21124_(MobEffects.f_19606_);
                    if (resistance != null && resistance.m_19564_() == 0) {
                        entity.m_21195_(MobEffects.f_19606_);
                    }
                }
            }
        }
    }

    /** Base for the sword arts: draws a sword and gives back the held item afterwards. */
    private abstract static class BladeCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final ItemStack bow;

        final ArtStage stage;

        BladeCast(ArtStage stage, LivingEntity caster) {
            super(stage.id(), stage.level(), caster);
            this.stage = stage;
            // The main-hand item is copied when the cast is built, before draw replaces it.
            this.bow = caster.m_21205_().m_41777_();
        }

        /** The King equips his own sword; anyone else gets an iron sword in the main hand. */
        void draw(LivingEntity caster) {
            if (caster instanceof NewKingBossEntity boss) {
                NewKingWeapons.equip(boss, RoyalDuelMove.SWORD);
            } else {
                caster.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            }

            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, 1.1F, 1.4F);
        }

        @Override
        protected void cleanupCast(LivingEntity caster) {
            // Clears the actor's DuelReads marks and puts a fresh copy of the saved item back in
            // the main hand, replacing whatever draw equipped.
            DuelReads.clear(this.actorId);
            if (caster != null) {
                caster.m_8061_(EquipmentSlot.MAINHAND, this.bow.m_41777_());
                caster.f_19789_ = 0.0F;
                ChampionArts.cue(caster, LegionArtPacket.Cue.END, 0, 0, caster.m_20182_(), caster.m_20182_());
            }
        }
    }

    /**
     * A guard stance; a parried hit pushes the attacker back and turns into a
     * three-step counter arc cutting the foes it passes.
     */
    private static final class FoxParryCast extends BladeCast implements NewKingChampionAbilityRuntime.Guarding {
        /**
         * cut limits each foe to one counter hit per cast; ContactSweep also has to accept each
         * contact before damage is dealt.
         */
        private final ContactSweep contacts = new ContactSweep(ChampionMoves.COUNTER, null, 1.1);
        private final UUID presserId;
        /**
         * parriedAt is the tick of the parry, or -1. origin, facing and side fix the counter arc
         * at the moment of the parry.
         */
        private int parriedAt = -1;
        private Vec3 origin;
        private Vec3 facing;
        private int side;
        private final Set<UUID> cut = new HashSet<>();

        FoxParryCast(ArtStage stage, LivingEntity caster, LivingEntity presser) {
            super(stage, caster);
            this.presserId = presser.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity caster;
            if ((caster = actor()) == null) {
                return;
            }
            lock(caster);
            draw(caster);
            ChampionArts.cue(caster, LegionArtPacket.Cue.PARRY_STANCE, 20, 0, caster.m_20182_(), caster.m_20182_());
            Entity presser = this.level.m_8791_(this.presserId);
            // The guard points horizontally at the presser, or along the caster's look when the
            // presser is not found. It lasts 20 ticks of game time, the same window as guarding().
            DuelReads.guard(caster, presser == null ? caster.m_20154_() : NewKingChampionAbilityRuntime.horizontal(presser.m_20182_().m_82546_(caster.m_20182_())), this.level.m_46467_() + 20L);
        }

        /** Guarding for the first 20 ticks, until a parry lands. */
        @Override
        public boolean guarding() {
            return this.parriedAt < 0 && this.tick <= 20;
        }

        void parry(LivingEntity caster, LivingEntity presser) {
            // Called from onAttack after the hit was cancelled. It clears the guard so no second
            // hit is parried, then knocks the presser back 0.45 horizontally and 0.12 up.
            this.parriedAt = this.tick;
            DuelReads.clear(caster, DuelReads.Kind.GUARD);
            DuelReads.log("parry {} turns {}", DuelReads.name(caster), DuelReads.name(presser));
            Vec3 between = caster.m_146892_().m_82549_(presser.m_146892_()).m_82490_(0.5).m_82520_(0.0, -0.3, 0.0);
            ChampionArts.cue(caster, LegionArtPacket.Cue.PARRY, 0, 0, between, between);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12346_, SoundSource.HOSTILE, 1.3F, 1.5F);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.5F, 1.9F);
            Vec3 push = NewKingChampionAbilityRuntime.horizontal(presser.m_20182_().m_82546_(caster.m_20182_()));
            presser.m_5997_(push.f_82479_ * 0.45, 0.12, push.f_82481_ * 0.45);
            presser.f_19864_ = true;
            this.origin = caster.m_20182_();
            this.facing = push;
            int front = 0;
            int back = 0;
            if (stage.valid()) {
                // lateral is push turned a quarter turn. Foes within 8 blocks with a positive dot
                // product against it count as front, the rest as back. Example: 1 front and 3 back
                // gives side 1, 3 front and 1 back gives -1, and a tie or no foes gives 1.
                Vec3 lateral = new Vec3(-push.f_82481_, 0.0, push.f_82479_);
                for (LivingEntity foe : stage.foes(this.origin, 8.0)) {
                    if (foe.m_20182_().m_82546_(this.origin).m_82526_(lateral) > 0.0) {
                        front++;
                    } else {
                        back++;
                    }
                }
            }

            this.side = front <= back ? 1 : -1;
            // The COUNTER cue sends 1 for side 1 and 0 for side -1.
            ChampionArts.cue(caster, LegionArtPacket.Cue.COUNTER, 3, this.side > 0 ? 1 : 0, this.origin, this.facing);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.3F, 1.2F);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11949_, SoundSource.HOSTILE, 0.8F, 1.5F);
        }

        @Override
        public boolean tick() {
            LivingEntity caster;
            if ((caster = actor()) == null || !stage.valid() || !caster.m_6084_()) {
                return false;
            }
            this.tick++;
            lock(caster);
            // Before a parry the caster only faces the presser; with no parry, the cast ends at
            // tick 26.
            if (this.parriedAt < 0) {
                if (this.level.m_8791_(this.presserId) instanceof LivingEntity presser) {
                    NewKingChampionAbilityRuntime.face(caster, presser);
                }

                return this.tick < 26;
            } else {
                // since counts ticks after the parry. The caster holds until 12, then becomes
                // untouchable for 5 ticks and plays the afterimage. It sweeps the arc over ticks
                // 13 to 15, and the cast ends at 29.
                int since = this.tick - this.parriedAt;
                this.contacts.beginTick(caster);
                if (since == 12) {
                    ArenaModifiers.untouchable(caster, 5);
                    ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(caster.m_19879_(), 16), this.level.m_46472_(), caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 96.0);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.5F, 0.9F);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12517_, SoundSource.HOSTILE, 1.0F, 1.6F);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11949_, SoundSource.HOSTILE, 0.8F, 1.5F);
                }

                if (since > 12 && since <= 15) {
                    caster.f_19794_ = true;
                    caster.m_20242_(true);
                    // Steps 1 to 3 move the caster to one third, two thirds and the end of the
                    // arc.
                    int step = since - 12;
                    double progress = step / 3.0;
                    double[] arc = ChampionArtTimeline.counterPoint(this.origin.f_82479_, this.origin.f_82481_, this.facing.f_82479_, this.facing.f_82481_, this.side, progress);
                    Vec3 point = new Vec3(arc[0], this.origin.f_82480_, arc[1]);
                    float yaw = ChampionArtTimeline.counterYaw(this.origin.f_82479_, this.origin.f_82481_, this.facing.f_82479_, this.facing.f_82481_, this.side, progress);
                    caster.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, yaw, 0.0F);
                    caster.m_5616_(yaw);
                    caster.m_5618_(yaw);
                    caster.f_19864_ = true;

                    // Five samples per step cover the arc from the previous step's point to this
                    // one. Step 2 samples 1/3, 5/12, 1/2, 7/12 and 2/3, so the fast move leaves no
                    // gaps. The very first sample of step 1 reaches 2.6 instead of 2.1.
                    for (int sub = 0; sub <= 4; sub++) {
                        double[] subArc = ChampionArtTimeline.counterPoint(this.origin.f_82479_, this.origin.f_82481_, this.facing.f_82479_, this.facing.f_82481_, this.side, (step - 1 + sub / 4.0) / 3.0);
                        Vec3 subPoint = new Vec3(subArc[0], this.origin.f_82480_, subArc[1]);
                        double reach = step == 1 && sub == 0 ? 2.6 : 2.1;

                        for (LivingEntity foe : this.contacts.candidates(stage::foes, caster, since, subPoint, reach + 1.0)) {
                            // A foe counts when it is within reach horizontally and 2.5 vertically
                            // of a sample and ContactSweep accepts it. Only then is cut.add tried,
                            // which keeps each foe to one counter hit.
                            if (!this.contacts.test(caster, foe, since, ChampionArts.horizontalDistance(foe.m_20182_(), subPoint) <= reach && Math.abs(foe.m_20186_() - subPoint.f_82480_) <= 2.5)
                                || (!this.cut.add(foe.m_20148_()))) {
                                continue;
                            }

                            this.contacts.damage(foe, since, () -> stage.strike(caster, foe, stage.scale(COUNTER_PHYSICAL), stage.scale(COUNTER_MAGIC)));
                        }
                    }

                    // After the third step the flags are cleared and the caster is settled back
                    // toward origin if it ended inside blocks.
                    if (step == 3) {
                        caster.f_19794_ = false;
                        caster.m_20242_(false);
                        ChampionArts.settle(caster, origin);
                        this.level.m_8767_(ParticleTypes.f_123796_, point.f_82479_, point.f_82480_ + 0.1, point.f_82481_, 10, 0.4, 0.05, 0.4, 0.02);
                    }
                }

                // Until the move starts at 12, the caster keeps facing the presser.
                if (since < 12 && this.level.m_8791_(this.presserId) instanceof LivingEntity presser) {
                    NewKingChampionAbilityRuntime.face(caster, presser);
                }

                return since < 29;
            }
        }
    }

    /**
     * A telegraphed dash past the mark that cuts every foe along the path.
     */
    private static final class ShadowDashCast extends BladeCast
            implements NewKingChampionAbilityRuntime.Windup, NewKingChampionAbilityRuntime.SuperArmored {
        private final UUID markId;
        private Vec3 from;
        private Vec3 to;
        /**
         * cuts counts landed hits per foe, checked against SHADOW_MAX_CUTS.
         */
        private final Map<UUID, Integer> cuts = new HashMap<>();

        ShadowDashCast(ArtStage stage, LivingEntity caster, LivingEntity mark) {
            super(stage, caster);
            this.markId = mark.m_20148_();
        }

        /** Aims 2.5 blocks past the mark (at most 22 blocks out), clamped to the
         *  stage and kept at the starting height. */
        private Vec3 aim(LivingEntity caster) {
            // A missing or dead mark is replaced by a point 10 blocks along the caster's look.
            // Example: a mark 12 blocks away gives a 14.5-block dash, and one 21 away is capped at
            // 22. This reads from, so it is only called after begin has set it.
            Vec3 target = level.m_8791_(this.markId) instanceof LivingEntity mark && mark.m_6084_()
                    ? mark.m_20182_() : caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(10.0));
            Vec3 direction = NewKingChampionAbilityRuntime.horizontal(target.m_82546_(this.from));
            double gap = Math.min(22.0, ChampionArts.horizontalDistance(target, this.from) + 2.5);
            Vec3 point = stage.clamp(this.from.m_82549_(direction.m_82490_(gap)));
            return new Vec3(point.f_82479_, this.from.f_82480_, point.f_82481_);
        }

        @Override
        public void begin() {
            LivingEntity caster;
            if ((caster = actor()) == null || !stage.valid()) {
                return;
            }
            lock(caster);
            draw(caster);
            this.from = caster.m_20182_();
            this.to = aim(caster);
            // SHADOW_READY lasts 12 ticks, the length of the windup.
            ChampionArts.cue(caster, LegionArtPacket.Cue.SHADOW_READY, 12, 0, this.from, this.to);
            showLine(caster);
        }

        private void showLine(LivingEntity caster) {
            // The line lasts until the windup ends, plus 2 ticks: from begin at tick 0 that is 14
            // ticks, and from tick 8 it is 6.
            DuelReads.line(caster, level.m_8791_(markId) instanceof LivingEntity mark ? mark : null,
                    this.from, this.to, this.level.m_46467_() + (12 - this.tick) + 2L);
        }

        @Override
        public boolean winding() {
            return this.tick < 12;
        }

        @Override
        public boolean tick() {
            LivingEntity caster;
            // from is null when begin returned early; in that case the cast ends at once.
            if ((caster = actor()) == null || !stage.valid() || !caster.m_6084_() || this.from == null) {
                return false;
            }
            this.tick++;
            lock(caster);
            if (this.tick < 12) {
                // Ticks 1 to 8 re-aim at the moving mark. Ticks 9 to 11 keep the last aim, which
                // was shown again on tick 8.
                if (this.tick <= 8) {
                    this.to = aim(caster);
                    if (this.tick == 8) {
                        // Final aim is shown again.
                        ChampionArts.cue(caster, LegionArtPacket.Cue.SHADOW_READY, 4, 1, this.from, this.to);
                        showLine(caster);
                    }
                }
                Vec3 look = this.to.m_82546_(this.from);
                // The angle of the flat offset is converted to degrees and shifted by 90 so the
                // caster faces along the line from from to to.
                float yaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90.0F;
                caster.m_146922_(yaw);
                caster.m_5618_(yaw);
                caster.m_5616_(yaw);
                return true;
            } else {
                if (this.tick == 12) {
                    ChampionArts.cue(caster, LegionArtPacket.Cue.SHADOW_DASH, 6, 0, this.from, this.to);
                    ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(caster.m_19879_(), 14), this.level.m_46472_(), caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 96.0);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11953_, SoundSource.HOSTILE, 1.3F, 1.2F);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2F, 1.5F);
                }

                // elapsed 0 is the start of the dash. The position eases from from to to over 6
                // ticks and reaches to exactly at elapsed 6, when the flags are cleared and the
                // caster is settled.
                int elapsed = this.tick - 12;
                double total = Math.min(1.0, elapsed / 6.0);
                Vec3 spot = this.from.m_165921_(this.to, ChampionArtTimeline.easeOut(total));
                if (elapsed <= 6) {
                    caster.f_19794_ = true;
                    caster.m_20242_(true);
                    caster.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, caster.m_146908_(), 0.0F);
                    caster.f_19864_ = true;
                    if (elapsed == 6) {
                        caster.f_19794_ = false;
                        caster.m_20242_(false);
                        ChampionArts.settle(caster, this.from);
                    }
                }

                // Cutting runs from elapsed 0 to 12. After 6 the spot stays at to, so the whole
                // path keeps cutting for six more ticks, and a foe standing on it can take up to
                // 12 cuts.
                if (elapsed >= 0 && elapsed <= 12) {
                    cutAlong(caster, spot);
                }

                // The whoosh plays at elapsed 8, 10 and 12, at the middle of the path.
                if (elapsed > 0 && elapsed <= 12 && elapsed % 2 == 0 && elapsed > 6) {
                    this.level.m_5594_(null, BlockPos.m_274446_(this.from.m_165921_(this.to, 0.5)), SoundEvents.f_12317_,
                            SoundSource.HOSTILE, 0.5F, 1.7F + caster.m_217043_().m_188501_() * 0.2F);
                }

                // The cast ends at tick 30.
                return this.tick < 30;
            }
        }

        private void cutAlong(LivingEntity caster, Vec3 spot) {
            // Foes near the segment from from to spot are gathered in a ball around its middle,
            // wide enough to hold both ends plus the 1.6 hit width. Each foe is projected onto the
            // segment, with the fraction clamped to 0..1.
            Vec3 path = spot.m_82546_(this.from);
            double length = path.m_82553_();
            Vec3 center = this.from.m_165921_(spot, 0.5);
            for (LivingEntity candidate : stage.foes(center, length / 2.0 + 1.6 + 1.0)) {
                Vec3 relative = candidate.m_20182_().m_82546_(this.from);
                // Example: on a 10-block path, a foe whose offset dots to 40 gives 40/100 = 0.4,
                // so the nearest point is 4 blocks along. The foe is hit within 1.6 blocks
                // horizontally and 2.5 vertically of that point. A zero-length path uses from
                // itself.
                double progress = length < 0.001 ? 0.0 : Mth.m_14008_(relative.m_82526_(path) / (length * length), 0.0, 1.0);
                Vec3 nearest = this.from.m_82549_(path.m_82490_(progress));
                if (ChampionArts.horizontalDistance(candidate.m_20182_(), nearest) > 1.6
                        || Math.abs(candidate.m_20186_() - nearest.f_82480_) > 2.5) {
                    continue;
                }

                int hits = this.cuts.getOrDefault(candidate.m_20148_(), 0);
                if (hits >= SHADOW_MAX_CUTS) {
                    continue; // each foe takes at most this many cuts
                }

                // Legion casters cut for 2.5 on arena stages. The count rises only when the strike
                // lands.
                float cut = stage.arena() && caster instanceof OldKingdomLegionEntity ? 2.5F : SHADOW_CUT;
                if (stage.strike(caster, candidate, stage.scale(cut), 0.0F)) {
                    this.cuts.put(candidate.m_20148_(), hits + 1);
                }
            }
        }
    }

    /**
     * Starts the Fox's escape leap toward the landing; in a sandbox the landing
     * is first steered by {@link TeamTactics#towardWarden}.
     */
    static void startFoxEscape(NewKingEncounter encounter, OldKingdomLegionEntity caster, LivingEntity nearest,
                               Vec3 landing) {
        // Outside a sandbox the landing is used as given.
        if (encounter.isSandbox()) {
            landing = TeamTactics.towardWarden(encounter, caster, landing);
        }
        NewKingChampionAbilityRuntime.put(new FoxEscapeCast(encounter, caster, nearest, landing));
    }

    /**
     * The Fox leaps to its landing, then looses a volley at up to three of the
     * nearest targets; each hit schedules a spirit fox ambush.
     */
    private static final class FoxEscapeCast extends NewKingChampionAbilityRuntime.BaseCast {
        private final Vec3 from;
        private final Vec3 to;

        private final UUID attackerId;
        private final List<UUID> volley = new ArrayList<>();

        FoxEscapeCast(NewKingEncounter encounter, LivingEntity caster, LivingEntity nearest, Vec3 landing) {
            super(encounter, caster);
            this.from = caster.m_20182_();
            // Outside a siege the landing keeps its x and z but takes the encounter centre's
            // height; in a siege the siege combat chooses the landing.
            this.to = encounter.siegeCombat() == null
                    ? new Vec3(landing.f_82479_, encounter.center().m_123342_(), landing.f_82481_)
                    : encounter.siegeCombat().landing(caster, landing);
            this.attackerId = nearest.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity caster;
            if ((caster = actor()) == null) {
                return;
            }
            lock(caster);
            caster.f_19794_ = true;
            caster.m_20242_(true);
            // The ESCAPE cue lasts 9 ticks, the length of the leap.
            ChampionArts.cue(caster, LegionArtPacket.Cue.ESCAPE, 9, 0, this.from, this.to);
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(caster.m_19879_(), 16), this.level.m_46472_(), caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 96.0);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11953_, SoundSource.HOSTILE, 1.1F, 1.1F);
            this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 0.7F, 1.6F);
        }

        @Override
        public boolean tick() {
            LivingEntity caster;
            NewKingEncounter encounter;
            if ((caster = actor()) == null || (encounter = this.encounter()) == null || !caster.m_6084_()) {
                return false;
            }
            this.tick++;
            lock(caster);
            Entity attacker = this.level.m_8791_(this.attackerId);
            // Ticks 1 to 9 follow an eased line plus a sine arc that peaks 2.2 blocks up halfway
            // through. The yaw is built from from minus to, so the Fox faces back toward its start
            // while leaping.
            if (this.tick <= 9) {
                double t = this.tick / 9.0;
                Vec3 leap = this.from.m_165921_(this.to, ChampionArtTimeline.easeOut(t)).m_82520_(0.0, Math.sin(t * Math.PI) * 2.2, 0.0);
                caster.f_19794_ = true;
                caster.m_20242_(true);
                Vec3 face = this.from.m_82546_(this.to);
                float launchYaw = (float) (Mth.m_14136_(face.f_82481_, face.f_82479_) * 57.2957763671875) - 90.0F;
                caster.m_7678_(leap.f_82479_, leap.f_82480_, leap.f_82481_, launchYaw, 0.0F);
                caster.m_5616_(launchYaw);
                caster.m_5618_(launchYaw);
                caster.f_19864_ = true;
                // On tick 9 the flags are cleared and the Fox is settled toward its start if it
                // landed inside blocks.
                if (this.tick == 9) {
                    caster.f_19794_ = false;
                    caster.m_20242_(false);
                    caster.f_19789_ = 0.0F;
                    ChampionArts.settle(caster, from);
                    this.level.m_8767_(ParticleTypes.f_123796_, this.to.f_82479_, this.to.f_82480_ + 0.1, this.to.f_82481_, 12, 0.5, 0.05, 0.5, 0.02);
                    this.level.m_5594_(null, BlockPos.m_274446_(this.to), SoundEvents.f_11678_, SoundSource.HOSTILE, 1.0F, 1.4F);
                }

                return true;
            } else {
                // Only tick 10 gets here with tick below 11, so the Fox turns to the nearest
                // attacker for one tick.
                if (attacker instanceof LivingEntity nearest && this.tick < 11) {
                    NewKingChampionAbilityRuntime.face(caster, nearest);
                }

                // Tick 11 picks up to three targets within 28 blocks, nearest first, and stores
                // their UUIDs; the cue lists only those still found in the level.
                if (this.tick == 11) {
                    encounter.validTargets(caster.m_20182_(), 28.0).stream()
                            .sorted(Comparator.comparingDouble(caster::m_20280_)).limit(3L)
                            .forEach(tgt -> this.volley.add(tgt.m_20148_()));
                    int[] ids = this.volley.stream().map(this.level::m_8791_).filter(e -> e != null).mapToInt(Entity::m_19879_).toArray();
                    ChampionArts.cue(caster, LegionArtPacket.Cue.ESCAPE_VOLLEY, 3, 0, caster.m_146892_(), caster.m_146892_(), ids);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11687_, SoundSource.HOSTILE, 1.2F, 1.3F);
                    this.level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11705_, SoundSource.HOSTILE, 0.5F, 1.8F);
                }

                // Tick 14 hurts each stored target that is still alive through hurtSplit with 4
                // and 2. Each successful hit schedules a spirit fox ambush, and the cast ends at
                // tick 22.
                if (this.tick == 14) {
                    for (UUID id : this.volley) {
                        if (this.level.m_8791_(id) instanceof LivingEntity target
                                && target.m_6084_() && NewKingChampionAbilityRuntime.hurtSplit(encounter, caster, target, 4.0F, 2.0F)) {
                            SpiritFoxBowHandler.scheduleAmbush(caster, target);
                        }
                    }
                }

                return this.tick < 22;
            }
        }

        @Override
        protected void cleanupCast(LivingEntity caster) {
            // Resets f_19789_ and sends END so clients stop drawing the escape.
            if (caster != null) {
                caster.f_19789_ = 0.0F;
                ChampionArts.cue(caster, LegionArtPacket.Cue.END, 0, 0, caster.m_20182_(), caster.m_20182_());
            }
        }
    }

    // =========================================================================
    // Damage hooks.
    // =========================================================================

    /**
     * Only a direct hit by the attacker itself, carrying none of the excluded
     * damage type tags, can be parried.
     */
    private static boolean parryable(DamageSource source) {
        // An indirect hit, where the direct entity differs from the source's attacker, cannot be
        // parried; neither can a hit with no direct entity.
        Entity direct = source.m_7640_();
        return direct != null && direct == source.m_7639_()
                && !source.m_269533_(DamageTypeTags.f_268524_) && !source.m_269533_(DamageTypeTags.f_268415_)
                && !source.m_269533_(DamageTypeTags.f_268490_) && !source.m_269533_(DamageTypeTags.f_268745_);
    }

    /** A falling Full Moon caster ignores most attacks; a guarding parry turns a parryable hit. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        // HIGH priority lets these cancels happen before lower-priority listeners see the attack.
        if (entity.m_9236_().m_5776_()) {
            return;
        }
        // During a Full Moon drop, every attack without the f_268738_ tag is cancelled.
        if (NewKingChampionAbilityRuntime.activeCast(entity) instanceof FullMoonCast moon
                && moon.falling() && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
            return;
        }
        // A parry needs the guard window, a parryable source and a living attacker. The attack is
        // cancelled before parry() runs, so the hit never lands.
        if (NewKingChampionAbilityRuntime.activeCast(entity) instanceof FoxParryCast parry
                && parry.guarding() && parryable(event.getSource())
                && event.getSource().m_7639_() instanceof LivingEntity attacker) {
            event.setCanceled(true);
            parry.parry(entity, attacker);
        }
    }

    /** Damage dealt to the King or a champion adds to its encounter's pressure. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }
        // Leaders are the King and champion legion. Only leaders that are also BossFactionEntity
        // feed pressure, under their encounter id.
        boolean leader = entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion();
        if (leader && entity instanceof BossFactionEntity faction) {
            long gameTime = entity.m_9236_().m_46467_();
            double[] entry = PRESSURE.computeIfAbsent(faction.getEncounterId(), id -> new double[] {0.0, gameTime});
            // Decays the stored total to now, then adds the hit. Example: 30 at tick 100 plus a 10
            // hit at tick 140 gives 30 × e^-1 + 10 ≈ 21.0, stamped at tick 140. A new entry starts
            // at 0, stamped now.
            entry[0] = entry[0] * Math.exp(-(gameTime - entry[1]) / 40.0) + event.getAmount();
            entry[1] = gameTime;
        }
    }

    /**
     * Lets a running Full Moon soak a hit with its ward first. True when the hit
     * was fully taken and the event cancelled.
     */
    static boolean moonWardFirst(LivingHurtEvent event) {
        // Zero-amount hits, and entities not running a Full Moon, leave the event untouched and
        // return false.
        if (event.getAmount() <= 0.0F
                || !(NewKingChampionAbilityRuntime.activeCast(event.getEntity()) instanceof FullMoonCast moon)) {
            return false;
        }
        LivingEntity entity = event.getEntity();
        // During the drop the hit is cancelled outright, just as onAttack does.
        if (moon.falling() && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
            return true;
        }
        // The absorbed part is reported to EmberArenaStats, and the remainder becomes the event
        // amount. Example: a 30 hit on a 20 ward sets the amount to 10 and returns false so the
        // rest lands.
        float left = moon.absorb(entity, event.getAmount());
        EmberArenaStats.shield(entity, event.getSource(), event.getAmount() - left);
        event.setAmount(left);
        if (left > 0.0F) {
            return false;
        }
        event.setCanceled(true);
        return true;
    }

    /** Applies the Full Moon ward for casters outside the boss faction. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLegionHurt(LivingHurtEvent event) {
        // Runs at HIGHEST priority and skips BossFactionEntity entities.
        if (!event.getEntity().m_9236_().m_5776_() && !(event.getEntity() instanceof BossFactionEntity)) {
            moonWardFirst(event);
        }
    }

    // =========================================================================
    // Queries and starters for other modules.
    // =========================================================================

    public static boolean performing(LivingEntity entity) {
        return NewKingChampionAbilityRuntime.activeCast(entity) != null;
    }

    static float moonWard(LivingEntity entity) {
        // Zero for any entity not running a Full Moon, and also after its drop or shatter.
        return NewKingChampionAbilityRuntime.activeCast(entity) instanceof FullMoonCast moon ? moon.wardLeft() : 0.0F;
    }

    static boolean moonRunning(LivingEntity entity) {
        return NewKingChampionAbilityRuntime.activeCast(entity) instanceof FullMoonCast;
    }

    /**
     * Starts unconditionally: no hardcore, cooldown or reservation checks, and the caller supplies
     * the stage.
     */
    static void startFullMoon(ArtStage stage, LivingEntity caster, LivingEntity mark) {
        NewKingChampionAbilityRuntime.put(new FullMoonCast(stage, caster, mark));
    }

    static boolean parryReady(LivingEntity entity, long gameTime) {
        // Picks the King's key or the legion key; a missing key counts as ready.
        return ready(entity, entity instanceof NewKingBossEntity ? KING_PARRY : NEXT_PARRY, gameTime)
                && NewKingChampionAbilityRuntime.activeCast(entity) == null;
    }

    static boolean readParry(NewKingEncounter encounter, LivingEntity caster, LivingEntity presser, long gameTime) {
        // Arms 360 ticks for the King and PARRY_COOLDOWN, 300 ticks, for others before starting
        // the parry.
        if (!hardcore(encounter) || !parryReady(caster, gameTime) || caster.m_20159_()) {
            return false;
        }
        boolean king = caster instanceof NewKingBossEntity;
        arm(caster, king ? KING_PARRY : NEXT_PARRY, gameTime + (king ? 360L : PARRY_COOLDOWN));
        NewKingChampionAbilityRuntime.put(new FoxParryCast(ArtStage.of(encounter), caster, presser));
        return true;
    }

    static void startParry(ArtStage stage, LivingEntity caster, LivingEntity presser) {
        NewKingChampionAbilityRuntime.put(new FoxParryCast(stage, caster, presser));
    }

    static boolean readShadow(NewKingEncounter encounter, LivingEntity caster, LivingEntity mark, long gameTime) {
        // Needs sight and a clear line, like tryKingArts; it reads and arms NEXT_SHADOW with
        // SHADOW_COOLDOWN for every caster.
        if (!hardcore(encounter) || !ready(caster, NEXT_SHADOW, gameTime)
                || !caster.m_142582_(mark) || !clearLine(caster, mark)) {
            return false;
        }
        arm(caster, NEXT_SHADOW, gameTime + SHADOW_COOLDOWN);
        NewKingChampionAbilityRuntime.put(new ShadowDashCast(ArtStage.of(encounter), caster, mark));
        return true;
    }

    static void startShadow(ArtStage stage, LivingEntity caster, LivingEntity mark) {
        NewKingChampionAbilityRuntime.put(new ShadowDashCast(stage, caster, mark));
    }

    /** Drops an encounter's pressure and veils. */
    static void forget(UUID encounterId) {
        // Veils are matched by the encounter id each cast carries.
        PRESSURE.remove(encounterId);
        VEILS.removeIf(cast -> cast.encounterId().equals(encounterId));
    }
}
