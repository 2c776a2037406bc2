/*
 * Runs a charge-then-leap attack with the BLAZING_SUN weapon for players, champion and king
 * bosses, dungeon mobs and high-rank legion skeletons. A start method files a Charge under the
 * actor's UUID. The END phase of each server tick first ages every Charge, then moves every Leap
 * along its arc. Players release by hand, and the release age picks a short attack, a leap or a
 * hand-off to IronCavalryHandler; every other actor leaps on its own at LEAP_CHARGE_TICKS toward
 * where its target is heading. A Leap flies for LEAP_TICKS, then hits every harmable entity near
 * the landing point, and optional per-actor DungeonRules live in DUNGEON_RULES until the charge or
 * leap ends.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.NewKingWeapons;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.RoyalDamage;
import com.example.mymod.kingarmor.boss.RoyalDashMotion;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.victory.VictoryCombatHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Static handler with no instances, listening on the Forge bus for server ticks, logouts,
 * dimension changes, deaths and server stop. Its three maps are plain HashMaps keyed by actor
 * UUID, so an actor holds at most one charge and one leap at a time.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunLeapHandler {
    /**
     * Charge age at which a leap becomes ready: a player releasing earlier gets a short attack,
     * and auto-release actors leap at exactly this age.
     */
    public static final int LEAP_CHARGE_TICKS = 20;
    /**
     * Player charge age from which a release hands off to IronCavalryHandler instead of leaping.
     */
    public static final int CAVALRY_CHARGE_TICKS = 40;
    /**
     * Flight length in ticks; leap progress is age / 18, so the arc peaks at tick 9 and lands at
     * tick 18.
     */
    private static final int LEAP_TICKS = 18;
    /**
     * Horizontal travel of every leap except the lone-king duel leap, whose length is taken from
     * the aim vector and clamped to 6–24.
     */
    private static final double LEAP_DISTANCE = 13.0D;
    /**
     * Peak height added by sin(progress * PI): 0 at take-off and landing, the full 5.8 at progress
     * 0.5.
     */
    private static final double LEAP_HEIGHT = 5.8D;
    /**
     * Half-width of the impact box on both horizontal axes; its half-height is a fixed 3.5, and it
     * is also the radius of the impact ring.
     */
    private static final double IMPACT_RADIUS = 7.0D;
    /**
     * Base damage handed to RoyalDamage.fixed for each entity struck.
     */
    private static final float IMPACT_DAMAGE = 8.0F;
    /**
     * Live charges per actor; an entry leaves on release, cancel, auto-release, or when
     * tickCharges finds the actor or target unusable.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();
    /**
     * Leaps in flight per actor; an entry leaves when Leap.tick returns false or the actor or
     * encounter is cancelled.
     */
    private static final Map<UUID, Leap> LEAPS = new HashMap<>();
    /**
     * Optional dungeon overrides per actor, read by startLeap and canHarm and dropped wherever a
     * dungeon charge or leap ends.
     */
    private static final Map<UUID, DungeonRules> DUNGEON_RULES = new HashMap<>();
    /**
     * harm replaces the faction checks in canHarm; clampLanding rewrites the landing point;
     * supportedLanding skips the findLanding ground probe.
     */
    private record DungeonRules(BiPredicate<LivingEntity, LivingEntity> harm,
            UnaryOperator<Vec3> clampLanding,
            boolean supportedLanding) {
    }
    private static final DustParticleOptions GOLD = new DustParticleOptions(
            new Vector3f(1.0F, 0.64F, 0.08F), 1.35F);
    private static final DustParticleOptions PALE_GOLD = new DustParticleOptions(
            new Vector3f(1.0F, 0.90F, 0.42F), 1.05F);
    private BlazingSunLeapHandler() {
    }
    /**
     * Refuses while the weapon check fails, a Victory ultimate or self-charge is running, the
     * cooldown is active, the m_20159_ check holds, a meteor fall or iron cavalry is running, or
     * this handler already tracks the player. The charge has no target and is not auto-released,
     * so it grows until releasePlayer; requiresWeapon makes tickCharges drop it if the weapon
     * leaves the checked slot. The encounter id may be null, and cancelEncounter never matches a
     * null id.
     */
    public static boolean beginPlayer(ServerPlayer player) {
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || VictoryCombatHandler.isUltimateActive(player)
                || VictoryCombatHandler.isSelfChargeActive(player)
                || BlazingSunCooldown.isActive(player)
                || player.m_20159_()
                || PlayerMeteorFallHandler.isActive(player)
                || IronCavalryHandler.isActive(player)
                || isActive(player)) {
            return false;
        }
        CHARGES.put(player.m_20148_(), new Charge(
                player.m_284548_(),
                player.m_20148_(),
                null,
                NewKingEncounterManager.encounterId(player).orElse(null),
                false,
                true
        ));
        return true;
    }
    public static void releasePlayer(ServerPlayer player, int clickedEntityId) {
        // The charge is removed before any other check, so every return below also ends the
        // charge.
        Charge charge = CHARGES.remove(player.m_20148_());
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) {
            return;
        }
        // No charge, because none was begun or tickCharges dropped it, falls back to the plain
        // short attack.
        if (charge == null) {
            performShortAttack(player, clickedEntityId);
            return;
        }
        // A charge begun in another level is dropped with no action at all.
        if (charge.level() != player.m_9236_()) {
            return;
        }
        // The cavalry check must come first because any age of 40 or more also passes the leap
        // check: age 45 gives cavalry, 25 gives a leap, 10 gives the short attack.
        if (charge.age() >= CAVALRY_CHARGE_TICKS) {
            IronCavalryHandler.tryStartPlayer(player);
            return;
        }
        if (charge.age() >= LEAP_CHARGE_TICKS) {
            startLeap(player, horizontalLook(player), charge.encounterId());
            return;
        }
        performShortAttack(player, clickedEntityId);
    }
    public static void cancelPlayer(ServerPlayer player) {
        CHARGES.remove(player.m_20148_());
    }
    /**
     * Only a champion holding the weapon may start; it gets an auto-release charge that keeps the
     * weapon requirement and carries the boss's encounter id.
     */
    public static boolean tryStartBoss(OldKingdomLegionEntity boss, LivingEntity target) {
        if (!(boss.m_9236_() instanceof ServerLevel level)
                || !boss.isChampion()
                || !target.m_6084_()
                || !boss.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())
                || boss.m_20159_()
                || isActive(boss)
                || IronCavalryHandler.isActive(boss)) {
            return false;
        }
        CHARGES.put(boss.m_20148_(), new Charge(level, boss.m_20148_(), target.m_20148_(),
                boss.getEncounterId(), true, true));
        boss.m_21573_().m_26573_();
        return true;
    }

    /**
     * The king is equipped through NewKingWeapons rather than checked, and requiresWeapon is
     * false, so tickCharges won't drop its charge over the item check.
     */
    public static boolean tryStartNewKing(NewKingBossEntity king, LivingEntity target) {
        if (!(king.m_9236_() instanceof ServerLevel level)
                || target == null
                || !target.m_6084_()
                || king.m_20159_()
                || isActive(king)
                || IronCavalryHandler.isActive(king)) {
            return false;
        }
        NewKingWeapons.equip(king, RoyalDuelMove.HEAVY_LEAP);
        CHARGES.put(king.m_20148_(), new Charge(level, king.m_20148_(), target.m_20148_(),
                king.getEncounterId(), true, false));
        king.m_21573_().m_26573_();
        return true;
    }
    /**
     * Same as the full overload with supportedLanding false, so the landing is still probed for
     * ground after clamping.
     */
    public static boolean tryStartDungeon(Mob actor, LivingEntity target, UUID encounterId,
                                          BiPredicate<LivingEntity, LivingEntity> harm,
                                          UnaryOperator<Vec3> clampLanding) {
        return tryStartDungeon(actor, target, encounterId, harm, clampLanding, false);
    }
    /**
     * The rules are filed before the charge so startLeap and canHarm can see them; they are
     * removed again if the charge or leap is cancelled, fails on a lost target or ends normally.
     */
    public static boolean tryStartDungeon(Mob actor, LivingEntity target, UUID encounterId,
                                          BiPredicate<LivingEntity, LivingEntity> harm,
                                          UnaryOperator<Vec3> clampLanding,
                                          boolean supportedLanding) {
        if (!(actor.m_9236_() instanceof ServerLevel level)
                || target == null
                || !target.m_6084_()
                || actor.m_20159_()
                || isActive(actor)
                || IronCavalryHandler.isActive(actor)) {
            return false;
        }
        DUNGEON_RULES.put(actor.m_20148_(),
                new DungeonRules(harm, clampLanding, supportedLanding));
        CHARGES.put(actor.m_20148_(), new Charge(
                level, actor.m_20148_(), target.m_20148_(), encounterId, true, false));
        actor.m_21573_().m_26573_();
        return true;
    }
    /**
     * Limited to high-rank skeletons whose LegionType data string is "jinjun", that may target the
     * victim and have no meteor fall running; with a null encounter id these charges are never hit
     * by cancelEncounter.
     */
    public static boolean tryStartLegion(Skeleton legion, LivingEntity target) {
        if (!(legion.m_9236_() instanceof ServerLevel level)
                || target == null
                || !target.m_6084_()
                || !LegionManager.isHighRank(legion)
                || !"jinjun".equals(legion.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(legion, target)
                || legion.m_20159_()
                || MeteorFallHandler.isActive(legion)
                || isActive(legion)
                || IronCavalryHandler.isActive(legion)) {
            return false;
        }
        CHARGES.put(legion.m_20148_(), new Charge(level, legion.m_20148_(), target.m_20148_(),
                null, true, false));
        legion.m_21573_().m_26573_();
        return true;
    }
    /**
     * True from the start call until the leap ends; GravityHoldManager also gets this as the
     * condition for keeping a player's gravity hold.
     */
    public static boolean isActive(LivingEntity entity) {
        UUID id = entity.m_20148_();
        return CHARGES.containsKey(id) || LEAPS.containsKey(id);
    }
    public static void cancelEncounter(UUID encounterId) {
        // A charge with a null encounter id never matches, because equals on a non-null id returns
        // false for null.
        CHARGES.values().removeIf(charge -> {
            if (!encounterId.equals(charge.encounterId())) {
                return false;
            }
            DUNGEON_RULES.remove(charge.actorId());
            return true;
        });
        // Walks a snapshot so entries can be removed in the loop; the identity check skips any
        // entry replaced since the snapshot. A cancelled leap is cleaned up without an impact, so
        // it deals no damage.
        for (Map.Entry<UUID, Leap> entry : List.copyOf(LEAPS.entrySet())) {
            UUID actorId = entry.getKey();
            Leap leap = entry.getValue();
            if (LEAPS.get(actorId) != leap
                    || !encounterId.equals(leap.encounterId)) {
                continue;
            }
            if (LEAPS.remove(actorId, leap)) {
                leap.cleanup();
            }
            DUNGEON_RULES.remove(actorId);
        }
    }
    public static void cancelActor(LivingEntity actor) {
        removeActor(actor);
    }
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tickCharges();
        tickLeaps();
    }
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The event's own entity is passed, so Leap.cleanup can restore gravity even if a UUID
        // lookup would no longer find it.
        removeActor(event.getEntity());
    }
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        removeActor(event.getEntity());
    }
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Fires for every living death; actors the maps don't hold just hit empty removals.
        removeActor(event.getEntity());
    }
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The maps are cleared before cleanup, so isActive is false by the time each player's
        // gravity hold is released.
        List<Leap> leaps = List.copyOf(LEAPS.values());
        LEAPS.clear();
        CHARGES.clear();
        DUNGEON_RULES.clear();
        leaps.forEach(Leap::cleanup);
    }
    private static void tickCharges() {
        Iterator<Map.Entry<UUID, Charge>> iterator = CHARGES.entrySet().iterator();
        while (iterator.hasNext()) {
            Charge charge = iterator.next().getValue();
            // A charge is dropped when its actor can't be found in the charge's level as a living
            // entity, is dead or removed, passes the m_20159_ check, or lacks the weapon while
            // required.
            if (!(charge.level().m_8791_(charge.actorId())
                    instanceof LivingEntity actor)
                    || !actor.m_6084_()
                    || actor.m_213877_()
                    || actor.m_20159_()
                    || charge.requiresWeapon()
                    && !actor.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) {
                iterator.remove();
                continue;
            }
            // The age goes up before any check, so the first tick sees 1 and the leap is ready on
            // the 20th tick after the start.
            int age = charge.age() + 1;
            charge.setAge(age);
            // The target is looked up each tick by UUID, so a target that leaves the level counts
            // as lost.
            LivingEntity target = charge.targetId() == null ? null : living(charge.level(), charge.targetId());
            // Auto-released charges hold still and keep facing their target
            if (charge.autoRelease()) {
                // Losing the target ends the charge with no leap and drops any dungeon rules as
                // well.
                if (target == null || !target.m_6084_()) {
                    iterator.remove();
                    DUNGEON_RULES.remove(charge.actorId());
                    continue;
                }
                actor.m_20256_(Vec3.f_82478_);
                if (actor instanceof Mob mob) {
                    mob.m_21573_().m_26573_();
                }
                face(actor, target.m_20182_());
            }
            // Charge particles are drawn on ages 4, 8, 12 and so on.
            if (age % 4 == 0) {
                renderCharge(charge.level(), actor, age);
            }
            // Only the exact age fires, so each cue plays once; a player who keeps holding passes
            // through both 20 and 40.
            if (age == LEAP_CHARGE_TICKS) {
                readyCue(charge.level(), actor);
                if (charge.autoRelease()) {
                    // Removed before startLeap so that isActive stays true only through the leap
                    // entry.
                    iterator.remove();
                    // Aim ahead of the target along its current movement
                    Vec3 landing = target.m_20182_()
                            .m_82549_(target.m_20184_().m_82542_(6.0D, 0.0D, 6.0D))
                            .m_82546_(actor.m_20182_());
                    startLeap(actor, landing, charge.encounterId());
                }
            } else if (age == CAVALRY_CHARGE_TICKS) {
                if (actor instanceof ServerPlayer) {
                    cavalryReadyCue(charge.level(), actor);
                }
            }
        }
    }
    private static void tickLeaps() {
        // The snapshot and identity check let removals happen during the walk without disturbing
        // it.
        for (Map.Entry<UUID, Leap> entry : List.copyOf(LEAPS.entrySet())) {
            UUID actorId = entry.getKey();
            Leap leap = entry.getValue();
            if (LEAPS.get(actorId) != leap) {
                continue;
            }
            // A leap that stops ticking is finished and gets cleaned up
            if (!leap.tick() && LEAPS.remove(actorId, leap)) {
                leap.cleanup();
                DUNGEON_RULES.remove(actorId);
            }
        }
    }
    private static void startLeap(LivingEntity actor, Vec3 direction, UUID encounterId) {
        // Silently refuses a player in a Victory ultimate or self-charge, or any actor already
        // leaping; the charge is already gone, so the attack simply fizzles.
        if (!(actor.m_9236_() instanceof ServerLevel level)
                || actor instanceof ServerPlayer player
                && (VictoryCombatHandler.isUltimateActive(player)
                || VictoryCombatHandler.isSelfChargeActive(player))
                || LEAPS.containsKey(actor.m_20148_())) {
            return;
        }
        Vec3 horizontal = direction.m_82542_(1.0D, 0.0D, 1.0D);
        // A horizontal aim shorter than 0.1 blocks, such as a target straight above, falls back to
        // the actor's flat look direction.
        if (horizontal.m_82556_() < 0.01D) {
            horizontal = horizontalLook(actor);
        }
        boolean duelLeap = actor instanceof NewKingBossEntity king && king.getEncounterPhase()
                == NewKingEncounterPhase.LONE_KING;
        // Duel example: an aim 3 blocks long leaps 6, one 10 long leaps 10, one 30 long leaps 24.
        double distance = duelLeap ? Mth.m_14008_(horizontal.m_82553_(), 6.0D, 24.0D) : LEAP_DISTANCE;
        Vec3 unit = horizontal.m_82541_();
        Vec3 start = actor.m_20182_();
        Vec3 landing = start.m_82549_(unit.m_82490_(distance));
        // Dungeon clamping runs first; then, unless the rules vouch for support, findLanding moves
        // the point onto the ground below or above it.
        DungeonRules rules = DUNGEON_RULES.get(actor.m_20148_());
        if (rules != null) {
            landing = rules.clampLanding().apply(landing);
        }
        landing = rules != null && rules.supportedLanding()
                ? landing
                : findLanding(level, actor, landing);
        // The duel leap is abandoned with no cost if the landing is more than 6 blocks above or
        // below the start, or if no collider lies in the 0.35-block span around the landing point.
        if (duelLeap) {
            if (Math.abs(landing.f_82480_ - start.f_82480_) > 6.0D) {
                return;
            }
            BlockHitResult land = level.m_45547_(new ClipContext(
                    landing.m_82520_(0.0D, 0.15D, 0.0D), landing.m_82520_(0.0D, -0.2D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
            if (land.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }
            // Sample the arc and give up if any entity blocks the path
            for (int i = 1; i <= 80; ++i) {
                double progress = i / 80.0D;
                Vec3 point = start.m_165921_(landing, progress)
                        .m_82520_(0.0D, Math.sin(progress * Math.PI) * LEAP_HEIGHT, 0.0D);
                if (level.m_186434_(actor, actor.m_20191_()
                        .m_82383_(point.m_82546_(start))).iterator().hasNext()) {
                    return;
                }
            }
            ((NewKingBossEntity) actor).captureDuelMotion(RoyalDuelMove.HEAVY_LEAP, start, landing, LEAP_TICKS);
        }
        // The current m_20068_ value is saved so restoreGravity can put non-player actors back
        // exactly as they were.
        Leap leap = new Leap(level, actor.m_20148_(), encounterId, start, landing,
                actor.m_20068_());
        LEAPS.put(actor.m_20148_(), leap);
        // Gravity is suspended, f_19789_ zeroed and motion cleared at take-off; Leap.tick repeats
        // all three each tick.
        suspendGravity(actor);
        actor.f_19789_ = 0.0F;
        actor.m_20256_(Vec3.f_82478_);
        actor.m_6674_(InteractionHand.MAIN_HAND);
        level.m_5594_(null, actor.m_20183_(),
                SoundEvents.f_12518_, soundSource(actor), 1.25F, 0.78F);
        level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.5D, actor.m_20189_(),
                24, 0.55D, 0.45D, 0.55D, 0.07D);
    }
    private static Vec3 findLanding(ServerLevel level, LivingEntity actor, Vec3 requested) {
        // Casts down from 9 blocks above the higher of the actor and the requested point to 18
        // below the actor, never below one block over the level's minimum height. Example: both at
        // y 64 cast from 73 to 46.
        Vec3 high = new Vec3(requested.f_82479_, Math.max(actor.m_20186_(), requested.f_82480_) + 9.0D, requested.f_82481_);
        Vec3 low = new Vec3(requested.f_82479_, Math.max(level.m_141937_() + 1.0D, actor.m_20186_() - 18.0D),
                requested.f_82481_);
        BlockHitResult result = level.m_45547_(new ClipContext(
                high, low, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        // A hit lands 0.03 above the struck surface; a miss keeps the actor's own height.
        double y = result.m_6662_() == HitResult.Type.BLOCK ? result.m_82450_().f_82480_ + 0.03D : actor.m_20186_();
        return new Vec3(requested.f_82479_, y, requested.f_82481_);
    }
    private static void performShortAttack(ServerPlayer player, int clickedEntityId) {
        // A negative id means no entity was clicked, so the player only swings.
        if (clickedEntityId < 0) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }
        Entity target = player.m_9236_().m_6815_(clickedEntityId);
        // Squared distance 36 allows targets up to 6 blocks away; an out-of-range target, or one
        // failing the m_142582_ check, gets neither attack nor swing.
        if (target == null || !target.m_6084_() || player.m_20280_(target) > 36.0D
                || !player.m_142582_(target)) {
            return;
        }
        player.m_5706_(target);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
    }
    private static void renderCharge(ServerLevel level, LivingEntity actor, int age) {
        // Grows over the full cavalry charge: at age 20 progress is 0.5, the ring radius 1.075 and
        // its height 0.45 above the feet; by age 40 it is 1.5 and 0.7.
        double progress = Math.min(1.0D, age / (double) CAVALRY_CHARGE_TICKS);
        double radius = 0.65D + progress * 0.85D;
        // The ring turns by 0.22 radians per game tick, and its 10 points alternate between the
        // two gold dusts.
        double phase = level.m_46467_() * 0.22D;
        for (int i = 0; i < 10; ++i) {
            double angle = phase + i * Math.PI * 2.0D / 10.0D;
            DustParticleOptions dust = i % 2 == 0 ? GOLD : PALE_GOLD;
            level.m_8767_(dust, actor.m_20185_() + Math.cos(angle) * radius,
                    actor.m_20186_() + 0.2D + progress * 0.5D, actor.m_20189_() + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.55D, actor.m_20189_(),
                2 + (int) (progress * 3.0D), 0.35D, 0.35D, 0.35D, 0.015D);
    }
    /**
     * Played once when any charge reaches leap age: two sounds, a 2.1-radius ring of 30 points and
     * a particle burst.
     */
    private static void readyCue(ServerLevel level, LivingEntity actor) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11736_,
                soundSource(actor), 1.15F, 1.45F);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12376_,
                soundSource(actor), 0.90F, 1.18F);
        ring(level, actor.m_20182_().m_82520_(0.0D, 0.25D, 0.0D), 2.1D, 30, PALE_GOLD);
        level.m_8767_(ParticleTypes.f_123810_, actor.m_20185_(), actor.m_20186_() + 1.0D,
                actor.m_20189_(), 22, 0.75D, 0.8D, 0.75D, 0.045D);
    }
    /**
     * Player-only cue at cavalry age, with a wider 40-point ring in the darker gold.
     */
    private static void cavalryReadyCue(ServerLevel level, LivingEntity actor) {
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12355_.m_203334_(),
                soundSource(actor), 1.0F, 1.28F);
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11677_,
                soundSource(actor), 1.2F, 0.68F);
        ring(level, actor.m_20182_().m_82520_(0.0D, 0.2D, 0.0D), 2.8D, 40, GOLD);
        level.m_8767_(ParticleTypes.f_123797_, actor.m_20185_(), actor.m_20186_() + 1.0D,
                actor.m_20189_(), 28, 0.9D, 0.8D, 0.9D, 0.04D);
    }
    private static void impact(ServerLevel level, LivingEntity actor, Vec3 point) {
        // In the lone-king phase the impact is recorded on the king before damage is dealt.
        if (actor instanceof NewKingBossEntity king && king.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
            king.captureDuelImpact(RoyalDuelMove.HEAVY_LEAP, point, IMPACT_RADIUS);
        }
        // Any actor other than a player is cast to Mob for its damage source.
        DamageSource source = actor instanceof ServerPlayer player
                ? level.m_269111_().m_269075_(player)
                : level.m_269111_().m_269333_((Mob) actor);
        // The box spans 7 each way horizontally and 3.5 vertically, so its corners reach about 9.9
        // blocks from the centre.
        AABB area = new AABB(point, point).m_82377_(IMPACT_RADIUS, 3.5D, IMPACT_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                candidate -> canHarm(actor, candidate))) {
            // Targets the sanctuary rules forbid are skipped, and they receive neither damage nor
            // push.
            if (!DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(actor), actor, target).allowed()) {
                continue;
            }
            target.f_19802_ = 0;
            if (target.m_6469_(source, RoyalDamage.fixed(actor, IMPACT_DAMAGE))) {
                // Knockback only follows damage that was accepted: a flat push of 1.15 away from
                // the centre plus 0.38 upward, skipped for a target within about 0.1 blocks of the
                // centre.
                Vec3 push = target.m_20182_().m_82546_(point).m_82542_(1.0D, 0.0D, 1.0D);
                if (push.m_82556_() > 0.01D) {
                    push = push.m_82541_().m_82490_(1.15D);
                    target.m_5997_(push.f_82479_, 0.38D, push.f_82481_);
                }
            }
        }
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11913_,
                soundSource(actor), 1.45F, 0.72F);
        level.m_5594_(null, BlockPos.m_274446_(point), SoundEvents.f_11668_,
                soundSource(actor), 0.80F, 0.82F);
        level.m_8767_(ParticleTypes.f_123813_, point.f_82479_, point.f_82480_ + 0.3D, point.f_82481_,
                4, 1.4D, 0.25D, 1.4D, 0.0D);
        level.m_8767_(ParticleTypes.f_123756_, point.f_82479_, point.f_82480_ + 0.25D, point.f_82481_,
                22, 2.4D, 0.35D, 2.4D, 0.05D);
        level.m_8767_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_ + 0.3D, point.f_82481_,
                70, 3.4D, 0.55D, 3.4D, 0.04D);
        ring(level, point.m_82520_(0.0D, 0.18D, 0.0D), IMPACT_RADIUS, 64, GOLD);
    }
    private static boolean canHarm(LivingEntity actor, LivingEntity target) {
        // Dead targets and the actor itself are never harmed, even by dungeon rules.
        if (!target.m_6084_() || target == actor) {
            return false;
        }
        // Dungeon rules win over every faction check; after that players, legion members and
        // boss-faction actors use their own rules, and any other actor harms nothing.
        DungeonRules rules = DUNGEON_RULES.get(actor.m_20148_());
        if (rules != null) {
            return rules.harm().test(actor, target);
        }
        if (actor instanceof ServerPlayer player) {
            return OldKingdomCombat.canHarm(player, target);
        }
        if (actor instanceof Skeleton legion && LegionRelations.isLegionMember(legion)) {
            return LegionRelations.canTarget(legion, target);
        }
        return actor instanceof BossFactionEntity boss && NewKingCombatRules.canBossHarm(boss, target);
    }
    private static void ring(ServerLevel level, Vec3 center, double radius, int points,
                             DustParticleOptions dust) {
        for (int i = 0; i < points; ++i) {
            // Points are spaced evenly around the circle, and every third one adds a second
            // particle, so 30 points add 10.
            double angle = Math.PI * 2.0D * i / points;
            level.m_8767_(dust, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_, center.f_82481_ + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (i % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.05D, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.04D, 0.0D, 0.0D);
            }
        }
    }
    private static void face(LivingEntity actor, Vec3 target) {
        Vec3 delta = target.m_82546_(actor.m_20182_());
        // Yaw is atan2(dz, dx) in degrees minus 90. Example: a target straight along +z gives
        // atan2(1, 0) = 90, so yaw 0; one along +x gives -90.
        float yaw = (float) (Math.atan2(delta.f_82481_, delta.f_82479_) * 57.2957763671875D) - 90.0F;
        // The same yaw goes to all three setters so body and head turn together.
        actor.m_146922_(yaw);
        actor.m_5616_(yaw);
        actor.m_5618_(yaw);
    }
    private static Vec3 horizontalLook(LivingEntity actor) {
        // When the look vector is nearly vertical the yaw alone gives the direction: yaw 0 gives
        // (0, 0, 1), yaw 90 gives (-1, 0, 0).
        Vec3 look = actor.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        if (look.m_82556_() > 0.01D) {
            return look.m_82541_();
        }
        double radians = Math.toRadians(actor.m_146908_());
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }
    private static LivingEntity living(ServerLevel level, UUID id) {
        // Anything that is not a living entity, or is absent, comes back as null.
        return level.m_8791_(id) instanceof LivingEntity entity ? entity : null;
    }
    private static SoundSource soundSource(LivingEntity actor) {
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }
    private static void suspendGravity(LivingEntity actor) {
        // Players share a named hold in GravityHoldManager that stays only while isActive is true;
        // other actors have the flag set directly. Both are reapplied every leap tick.
        if (actor instanceof ServerPlayer player) {
            GravityHoldManager.hold(player, "blazing_sun.leap",
                    BlazingSunLeapHandler::isActive);
        } else {
            actor.m_20242_(true);
        }
    }
    private static void restoreGravity(LivingEntity actor, boolean originalNoGravity) {
        // Players release only this handler's named hold; other actors get back the value saved at
        // leap start.
        if (actor instanceof ServerPlayer player) {
            GravityHoldManager.release(player, "blazing_sun.leap");
        } else {
            actor.m_20242_(originalNoGravity);
        }
    }
    /**
     * Ends charge, dungeon rules and leap at once, without an impact, using the given entity for
     * cleanup.
     */
    private static void removeActor(LivingEntity actor) {
        UUID actorId = actor.m_20148_();
        CHARGES.remove(actorId);
        DUNGEON_RULES.remove(actorId);
        Leap leap = LEAPS.remove(actorId);
        if (leap != null) {
            leap.cleanup(actor);
        }
    }

    /**
     * Charge state for one actor; every field but age is fixed at creation, and age starts at 0
     * and is raised only by tickCharges.
     */
    private static final class Charge {
        private final ServerLevel level;
        private final UUID actorId;
        private final UUID targetId;
        private final UUID encounterId;
        private final boolean autoRelease;
        private final boolean requiresWeapon;
        private int age;
        private Charge(ServerLevel level, UUID actorId, UUID targetId,
                       UUID encounterId, boolean autoRelease,
                       boolean requiresWeapon) {
            this.level = level;
            this.actorId = actorId;
            this.targetId = targetId;
            this.encounterId = encounterId;
            this.autoRelease = autoRelease;
            this.requiresWeapon = requiresWeapon;
        }
        private ServerLevel level() {
            return level;
        }
        private UUID actorId() {
            return actorId;
        }
        private UUID targetId() {
            return targetId;
        }
        private UUID encounterId() {
            return encounterId;
        }
        private boolean autoRelease() {
            return autoRelease;
        }
        private boolean requiresWeapon() {
            return requiresWeapon;
        }
        private int age() {
            return age;
        }
        private void setAge(int age) {
            this.age = age;
        }
    }

    /**
     * One actor's flight from start to landing, with its saved gravity setting; impacted makes the
     * impact happen at most once.
     */
    private static final class Leap {
        private final ServerLevel level;
        private final UUID actorId;
        private final UUID encounterId;
        private final Vec3 start;
        private final Vec3 landing;
        private final boolean originalNoGravity;
        private int age;
        private boolean impacted;

        private Leap(ServerLevel level, UUID actorId, UUID encounterId, Vec3 start,
                     Vec3 landing, boolean originalNoGravity) {
            this.level = level;
            this.actorId = actorId;
            this.encounterId = encounterId;
            this.start = start;
            this.landing = landing;
            this.originalNoGravity = originalNoGravity;
        }

        // Returns true while the leap is still in flight
        private boolean tick() {
            // An actor that is gone, dead, removed or in another level ends the leap without any
            // impact; tickLeaps then cleans up.
            LivingEntity actor = living(level, actorId);
            if (actor == null || !actor.m_6084_() || actor.m_213877_()
                    || actor.m_9236_() != level) {
                return false;
            }
            // The target point comes from the tick count, not the current position: tick 9 gives
            // progress 0.5 and the full 5.8 height, tick 18 gives the landing.
            ++age;
            suspendGravity(actor);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
            double progress = Math.min(1.0D, age / (double) LEAP_TICKS);
            Vec3 next = start.m_165921_(landing, progress)
                    .m_82520_(0.0D, Math.sin(progress * Math.PI) * LEAP_HEIGHT, 0.0D);
            Vec3 delta = next.m_82546_(actor.m_20182_());
            // If the moved box fails the m_45756_ test, the leap lands at once where the actor
            // stands.
            if (!level.m_45756_(actor, actor.m_20191_().m_82383_(delta))) {
                impactNow(actor, actor.m_20182_());
                return false;
            }
            if (actor instanceof NewKingBossEntity king
                    && king.getEncounterPhase() == NewKingEncounterPhase.LONE_KING) {
                // The duel king moves through m_6478_ so the path is checked by RoyalDashMotion
                // and by collision along the way, not teleported.
                if (!RoyalDashMotion.clear(
                        actor.m_20182_(),
                        next,
                        point -> !level.m_186434_(actor,
                                actor.m_20191_().m_82383_(point.m_82546_(actor.m_20182_())))
                                .iterator()
                                .hasNext())) {
                    impactNow(actor, actor.m_20182_());
                    return false;
                }
                actor.m_6478_(MoverType.SELF, delta);
                actor.f_19864_ = true;
                // Ending more than 0.3 blocks (squared 0.09) from the planned point counts as
                // blocked and lands early where it stopped.
                if (actor.m_20182_().m_82557_(next) > 0.09D) {
                    impactNow(actor, actor.m_20182_());
                    return false;
                }
            } else {
                // Every other actor is placed exactly on the arc point each tick.
                actor.m_6021_(next.f_82479_, next.f_82480_, next.f_82481_);
            }
            if (age % 2 == 0) {
                level.m_8767_(GOLD, actor.m_20185_(), actor.m_20186_() + 0.45D,
                        actor.m_20189_(), 7, 0.35D, 0.25D, 0.35D, 0.015D);
                level.m_8767_(ParticleTypes.f_123744_, actor.m_20185_(), actor.m_20186_() + 0.35D,
                        actor.m_20189_(), 5, 0.30D, 0.22D, 0.30D, 0.025D);
            }
            if (age >= LEAP_TICKS) {
                // A full flight lands on the planned landing point, not on wherever the actor is.
                impactNow(actor, landing);
                return false;
            }
            return true;
        }

        private void impactNow(LivingEntity actor, Vec3 point) {
            // Every early-landing path and the final tick go through here, so gravity is restored
            // and damage dealt only once.
            if (impacted) {
                return;
            }
            impacted = true;
            restoreGravity(actor, originalNoGravity);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
            impact(level, actor, point);
        }

        private void cleanup() {
            // Cleanup by UUID lookup does nothing if the actor can no longer be found.
            cleanup(living(level, actorId));
        }

        private void cleanup(LivingEntity actor) {
            if (actor == null) {
                return;
            }
            // Runs after impactNow too, so restoring gravity must be safe to repeat.
            restoreGravity(actor, originalNoGravity);
            actor.f_19789_ = 0.0F;
            actor.m_20256_(Vec3.f_82478_);
        }
    }
}
