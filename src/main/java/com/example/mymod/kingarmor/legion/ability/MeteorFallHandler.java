/*
 * Runs a scripted mounted ultimate for a legion commander skeleton, from start checks to final
 * cleanup. tryStart checks the commander and picks a target, spawns a temporary horse, mounts the
 * commander on it and stores a MeteorCast in a static map keyed by the commander's UUID. Each
 * server tick moves every cast through a fixed phase sequence: summon, approach, stomp, first arc
 * with a spear throw, recovery circle, final arc, dive and aftermath. The horse is moved by
 * collision-checked teleport steps, not by AI. Damage, pins and pulls pass legion relations and
 * sanctuary rules, and the war council gets claims, warnings and a landing report through the
 * owner's UUID. Every removal path takes the cast out of the map before calling cleanup, which
 * restores the commander and discards the horse.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionThreatManager;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MeteorCastMotion;
import com.example.mymod.kingarmor.relic.MeteorSpearContact;
import com.example.mymod.kingarmor.relic.MeteorWarSpear;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds only static state and static Forge event handlers. The per-cast logic lives in the nested
 * MeteorCast, and the handlers only iterate, tick and tear down the entries of ACTIVE_CASTS.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorFallHandler {
    /**
     * Persistent-data flag written as true on each summoned horse. Within this class it is only
     * written, never read.
     */
    private static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:meteor_fall_mount";
    /**
     * Cast-tick schedule without early aborts. Approach ends and the spear is equipped at 50. The
     * stomp phase begins at 74 (STOMP_CAST_TICK - 6), so its hit lands 6 phase ticks later at 80.
     */
    private static final int SPEAR_READY_CAST_TICK = 50;
    private static final int STOMP_CAST_TICK = 80;
    /**
     * Recovery ends at this cast tick. The final arc then takes 47 ticks and the dive 4, so 139 +
     * 47 + 4 lands the impact exactly on IMPACT_CAST_TICK (190).
     */
    private static final int FINAL_ARC_PREPARE_TICK = 139;
    private static final int FINAL_ARC_TICKS = 47;
    private static final int METEOR_DIVE_TICKS = 4;
    /**
     * tickAftermath dismounts the commander at 230 (this minus 10) and returns false at 240, which
     * ends the cast and runs cleanup.
     */
    private static final int CAST_END_TICK = 240;
    /**
     * Only players within this distance of the commander when the cast starts receive the start
     * sound packet. Only those players are remembered for the matching stop packet.
     */
    private static final double SOUND_TRACKING_RADIUS = 64.0D;
    /**
     * Spacing between collision samples along a move. A 1.0-block step is checked at ceil(1.0 /
     * 0.3) = 4 points.
     */
    private static final double MOVEMENT_SAMPLE_DISTANCE = 0.3D;
    /**
     * Height added on top of the horse's box so the rider also fits. hasSkillClearance asks for 2
     * more blocks than this at the start and target spots.
     */
    private static final double RIDER_HEADROOM = 1.35D;
    /**
     * Also sets how long claims last: claim() expires them about 10 ticks after this cast tick.
     */
    public static final int IMPACT_CAST_TICK = 190;
    /**
     * Radius of each war-council claim. shouldUseMeteorFall uses the same radius around the target
     * to count a crowd.
     */
    private static final double CLAIM_RADIUS = 9.0D;
    /**
     * One cast per commander UUID. Every loop over it copies the entries first, because tick and
     * cleanup paths remove entries mid-loop. Each loop re-checks that get(key) is still the same
     * cast before acting, so a replaced or removed cast is skipped.
     */
    private static final Map<UUID, MeteorCast> ACTIVE_CASTS = new HashMap<>();

    private MeteorFallHandler() {
    }

    public static boolean isActive(Skeleton commander) {
        return ACTIVE_CASTS.containsKey(commander.m_20148_());
    }

    /**
     * Gives null when there is no cast, the cast has no target, or the target fails m_6084_.
     * Callers therefore never get a stale entity back.
     */
    public static LivingEntity target(Skeleton commander) {
        MeteorCast cast = ACTIVE_CASTS.get(commander.m_20148_());
        return cast == null || cast.target == null || !cast.target.m_6084_() ? null : cast.target;
    }

    /**
     * Repeats tryStart's cooldown and busy checks without the rank, legion-type and target checks.
     * It starts nothing, so a true result does not guarantee tryStart will succeed.
     */
    public static boolean isReadyForLegion(Skeleton commander) {
        return !ACTIVE_CASTS.containsKey(commander.m_20148_())
                && !BlazingSunLeapHandler.isActive(commander) && !IronCavalryHandler.isActive(commander)
                && LegionCommanderUltimateCooldown.isReady(commander) && MountedUltimateLock.isReady(commander);
    }

    /**
     * Cancels casts in this level when the horse's or the commander's position lies inside the
     * box. remove(key, cast) returns true for only one caller, so a cast cannot be cleaned up
     * twice. cleanup(false) sends the sound-stop packets and marks the mounted lock finished.
     */
    public static void cancelInArea(ServerLevel level, AABB area) {
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID commanderId = entry.getKey();
            MeteorCast cast = entry.getValue();
            if (ACTIVE_CASTS.get(commanderId) != cast || cast.level != level) {
                continue;
            }
            if ((area.m_82390_(cast.horse.m_20182_()) || area.m_82390_(cast.commander.m_20182_()))
                    && ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * Cancels every cast whose commander carries an OwnerUUID tag equal to ownerId. Commanders
     * with no such tag are skipped before the UUID is read.
     */
    public static void cancelOwnedBy(UUID ownerId) {
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID commanderId = entry.getKey();
            MeteorCast cast = entry.getValue();
            if (ACTIVE_CASTS.get(commanderId) != cast || !cast.commander.getPersistentData().m_128403_("OwnerUUID")) {
                continue;
            }
            if (ownerId.equals(cast.commander.getPersistentData().m_128342_("OwnerUUID"))
                    && ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    public static boolean tryStart(ServerPlayer player, Skeleton commander) {
        return tryStart(player, commander, null);
    }

    /**
     * Order matters. Cheap gates and target selection come first, then the horse is built and
     * clearance is checked. Only then does the cooldown begin, so an early false return leaves the
     * cooldown untouched. The single failure after tryBegin, a refused spawn, rolls the cooldown
     * back. Returns true only when the cast is registered.
     */
    public static boolean tryStart(ServerPlayer player, Skeleton commander, LivingEntity priorityTarget) {
        // Rejects when: the commander is not in a ServerLevel, already has a cast, is in another
        // ultimate, is not high rank, does not carry the LegionType "jinjun", or is on cooldown or
        // the mounted lock.
        if (!(commander.m_9236_() instanceof ServerLevel level) || ACTIVE_CASTS.containsKey(commander.m_20148_())
                || BlazingSunLeapHandler.isActive(commander) || IronCavalryHandler.isActive(commander)
                || !LegionManager.isHighRank(commander)
                || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionCommanderUltimateCooldown.isReady(commander)
                || !MountedUltimateLock.isReady(commander)) {
            return false;
        }

        LivingEntity target = findTarget(player, commander, priorityTarget);
        // Even with a target in reach, the skill is used only under pressure or against a crowd;
        // see shouldUseMeteorFall.
        if (target == null || !shouldUseMeteorFall(player, commander, target)) {
            return false;
        }
        // The horse exists here but is not yet added to the level. Any return false before
        // level.m_7967_ just drops it unspawned.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            return false;
        }

        // Stops any leap, the commander's navigation and his motion before mounting, so no
        // leftover movement fights the scripted ride.
        EliteGuardAiHandler.cancelLeap(commander);
        commander.m_21573_().m_26573_();
        commander.m_20256_(Vec3.f_82478_);
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_30586_(player.m_20148_());
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        // Persistent tags tie the horse to this skill and to the player as owner, alongside the
        // configuration calls above.
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("NoDrops", true);
        horse.getPersistentData().m_128379_("IsKingGuard", true);
        horse.getPersistentData().m_128362_("OwnerUUID", player.m_20148_());
        // Puts the horse at the commander's position and yaw with zero pitch. The clearance checks
        // below shift its box from this spot.
        horse.m_7678_(commander.m_20185_(), commander.m_20186_(), commander.m_20189_(), commander.m_146908_(), 0.0F);
        // Both ends of the ride must have fluid-free standing room plus rider headroom. Otherwise
        // the cast is refused before any cooldown is spent.
        if (!hasSkillClearance(level, horse, horse.m_20182_()) || !hasSkillClearance(level, horse, target.m_20182_())) {
            return false;
        }

        if (!LegionCommanderUltimateCooldown.tryBegin(commander)) {
            return false;
        }
        if (!level.m_7967_(horse)) {
            LegionCommanderUltimateCooldown.rollback(commander);
            return false;
        }
        // Saves both commander flags before changing them, so cleanup can put back exactly what
        // was there.
        boolean previousNoAi = commander.m_21525_();
        boolean previousInvulnerable = commander.m_20147_();
        commander.m_21557_(true);
        commander.m_7998_(horse, true);
        MeteorCast cast = new MeteorCast(level, commander, target, horse, previousNoAi, previousInvulnerable);
        // Registered before the effects, so from here on the tick handler owns the cast and
        // cleanup restores these changes.
        ACTIVE_CASTS.put(commander.m_20148_(), cast);
        GuardVoiceHandler.playRandomAttackVoice(commander);
        cast.playSummonEffect();
        // First claim around the target point. It is renewed every 10 cast ticks until the final
        // arc begins.
        cast.claim();
        LegionWarCouncil.meteorBegun(player.m_20148_(), level, commander, target);
        return true;
    }

    /**
     * Rejects a spot when the state 0.05 above it fails m_76178_, the same test groundCandidate
     * uses. Otherwise it moves the horse's box to the spot and extends its top by RIDER_HEADROOM +
     * 2 (3.35 blocks). It returns true only when the level reports nothing for the horse in that
     * volume.
     */
    private static boolean hasSkillClearance(ServerLevel level, Horse horse, Vec3 position) {
        if (!level.m_6425_(BlockPos.m_274446_(position.m_82520_(0.0D, 0.05D, 0.0D))).m_76178_()) {
            return false;
        }
        AABB box = horse.m_20191_().m_82386_(position.f_82479_ - horse.m_20185_(),
                position.f_82480_ - horse.m_20186_(), position.f_82481_ - horse.m_20189_());
        AABB headSpace = new AABB(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_,
                box.f_82292_ + RIDER_HEADROOM + 2.0D, box.f_82293_);
        return !level.m_186434_(horse, headSpace).iterator().hasNext();
    }

    /**
     * Tries three candidates in order: the priority target, the commander's current target, then
     * the player's recent threat. Each must pass isValidTarget within 32 blocks and be open ground
     * for this owner and commander at the current game time. If all three fail, it takes the
     * nearest valid entity within a 28-block inflated box. Returns null when nothing qualifies.
     */
    private static LivingEntity findTarget(ServerPlayer player, Skeleton commander, LivingEntity priorityTarget) {
        long currentTime = commander.m_9236_().m_46467_();
        Predicate<LivingEntity> openGround = candidate -> LegionWarCouncil.openGround(player.m_20148_(),
                commander.m_20148_(), candidate, currentTime);
        if (isValidTarget(commander, priorityTarget, 32.0D) && openGround.test(priorityTarget)) {
            return priorityTarget;
        }
        LivingEntity commandTarget = commander.m_5448_();
        if (isValidTarget(commander, commandTarget, 32.0D) && openGround.test(commandTarget)) {
            return commandTarget;
        }
        LivingEntity recentThreat = LegionThreatManager.recentThreat(player).orElse(null);
        if (isValidTarget(commander, recentThreat, 32.0D) && openGround.test(recentThreat)) {
            return recentThreat;
        }
        // The comparator uses squared distance to the commander. It only orders candidates, so the
        // nearest still wins.
        return commander.m_9236_().m_6443_(LivingEntity.class,
                        commander.m_20191_().m_82400_(28.0D),
                        candidate -> isValidTarget(commander, candidate, 28.0D) && openGround.test(candidate)).stream()
                .min(Comparator.comparingDouble(commander::m_20280_))
                .orElse(null);
    }

    /**
     * Compares squared distance. With range 32 the limit is 1024, so a target 31 blocks away (961)
     * passes and one 33 away (1089) fails. Null is rejected first, so callers may pass unchecked
     * values.
     */
    private static boolean isValidTarget(Skeleton commander, LivingEntity target, double range) {
        return target != null && target.m_9236_() == commander.m_9236_()
                && LegionRelations.canTarget(commander, target) && commander.m_142582_(target)
                && commander.m_20280_(target) <= range * range;
    }

    /**
     * Counts as an emergency when any of these hold: the player was threatened recently (argument
     * 80), the target is an EnderDragon or WitherBoss, the target's m_21233_ is at least 40, or
     * the commander's m_21223_ is at most 35% of his m_21233_. Otherwise the skill needs at least
     * 3 visible, targetable entities within 9 blocks of the target's box. The target counts
     * itself, so the target plus two allies of it is enough.
     */
    private static boolean shouldUseMeteorFall(ServerPlayer player, Skeleton commander, LivingEntity target) {
        boolean emergency = LegionThreatManager.wasRecentlyThreatened(player, 80L)
                || target instanceof EnderDragon || target instanceof WitherBoss
                || target.m_21233_() >= 40.0F || commander.m_21223_() <= commander.m_21233_() * 0.35F;
        return emergency || commander.m_9236_().m_6443_(LivingEntity.class,
                target.m_20191_().m_82400_(CLAIM_RADIUS),
                candidate -> LegionRelations.canTarget(commander, candidate)
                        && commander.m_142582_(candidate)).size() >= 3;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the END phase, and skips all work when nothing is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID commanderId = entry.getKey();
            MeteorCast cast = entry.getValue();
            if (ACTIVE_CASTS.get(commanderId) != cast) {
                continue;
            }
            // A false from tick() ends the cast. That happens when the commander or horse is gone,
            // when a phase aborts, or when the aftermath runs out.
            if (!cast.tick() && ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // A commander whose chunk unloads leaves the level before he is saved, so his cast is
        // cleaned up here while he still exists, and he is saved with his own state.
        MeteorCast cast = ACTIVE_CASTS.get(event.getEntity().m_20148_());
        // The identity check ensures the cast is cleaned up only when the leaving entity is that
        // cast's own commander instance, not just a matching UUID.
        if (cast != null && cast.commander == event.getEntity()
                && ACTIVE_CASTS.remove(cast.commander.m_20148_(), cast)) {
            cast.cleanup(false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs before the levels are saved, so commanders and horses still exist when restored.
        // The map is cleared before cleanup(true). Shutdown cleanup sends no sound-stop packets
        // and does not mark the mounted lock finished.
        List<MeteorCast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
    }

    /**
     * Declaration order matters: tick() renews claims only while the phase's ordinal is below
     * FINAL_ARC.
     */
    private enum Phase {
        SUMMON, APPROACH, STOMP, OPENING_CIRCLE, FIRST_ARC, RECOVERY_CIRCLE, FINAL_ARC, METEOR_DIVE,
        AFTERMATH, FINISHED
    }

    /**
     * Mutable state of one cast, driven only by tick() and torn down only by cleanup. castTick
     * counts from the first tick and drives the fixed schedule. phaseTick restarts at 0 on each
     * enterPhase.
     */
    private static final class MeteorCast {
        private final ServerLevel level;
        private final Skeleton commander;
        private final Horse horse;
        private final boolean commanderWasNoAi;
        private final boolean commanderWasInvulnerable;
        /**
         * Copy of the main-hand item taken at construction. restoreOriginalWeapon equips a fresh
         * copy of it, so this stack is never handed out.
         */
        private final ItemStack originalMainHand;
        /**
         * UUIDs of the players sent the start sound. Kept so the stop packet reaches the same
         * players even if they have moved away since.
         */
        private final Set<UUID> soundListeners = new HashSet<>();
        /**
         * Can be replaced or set to null by refreshTarget. Code that reads it directly checks it
         * first, and movement uses targetAnchor instead.
         */
        private LivingEntity target;
        /**
         * Ground point under the current or last target. It keeps its old value when no target is
         * found, so the horse keeps heading for the last known spot.
         */
        private Vec3 targetAnchor;

        /**
         * Point the recovery circle turns around. It also decides which way the first arc jumps.
         */
        private Vec3 maneuverCenter;
        private Phase phase = Phase.SUMMON;
        private int phaseTick;
        private int castTick;
        /**
         * phaseStart, phaseEnd and arcHeight together define the parabola used by the first and
         * final arcs. The dive reuses phaseStart as its starting point.
         */
        private Vec3 phaseStart = Vec3.f_82478_;
        private Vec3 phaseEnd = Vec3.f_82478_;
        private Vec3 rideDirection = Vec3.f_82478_;
        private double circleStartAngle;
        private double circleRadius = 4.5D;
        private double arcHeight;
        private Vec3 recoveryEntry = Vec3.f_82478_;

        /**
         * False while the horse is still riding to recoveryEntry. True once it orbits;
         * recoveryOrbitTick then counts the orbit from 0.
         */
        private boolean recoveryOrbiting;

        private int recoveryOrbitTick;

        /**
         * Spear state. spearTick counts the 6 ticks of flight, and spearEmbeddedTick counts ticks
         * after it embeds, which time the vortex and the follow-up hit.
         */
        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        private Vec3 spearStart = Vec3.f_82478_;
        private Vec3 spearAim = Vec3.f_82478_;
        private int spearTick;
        private int spearEmbeddedTick;
        private boolean spearEmbedded;
        /**
         * Where the spear embedded. When set, the recovery circle and the final impact center on
         * it.
         */
        private Vec3 comboCenter;
        /**
         * Chosen impact point of the dive. It is reset to ground under the horse whenever the
         * final arc or the dive is blocked.
         */
        private Vec3 finalImpactCenter;
        /**
         * Entity struck directly by the spear. It is held at pinnedTargetPosition every tick until
         * the meteor impact releases it.
         */
        private LivingEntity pinnedTarget;
        private Vec3 pinnedTargetPosition;
        /**
         * Game time before which no new target search runs, limiting searches to one per 10 game
         * ticks while the target is invalid.
         */
        private long nextRetargetGameTime;
        private boolean temporarySpearEquipped;

        private MeteorCast(ServerLevel level, Skeleton commander, LivingEntity target, Horse horse,
                           boolean commanderWasNoAi, boolean commanderWasInvulnerable) {
            this.level = level;
            this.commander = commander;
            this.horse = horse;
            this.target = target;
            this.targetAnchor = battlefieldAnchor(target);
            this.maneuverCenter = targetAnchor;
            this.commanderWasNoAi = commanderWasNoAi;
            this.commanderWasInvulnerable = commanderWasInvulnerable;
            this.originalMainHand = commander.m_21205_().m_41777_();
        }

        /**
         * Each tick runs: target refresh, claim renewal on cast ticks 0, 10, 20 and so on before
         * FINAL_ARC, the spear's own tick, and then the counter increments. The phase handler
         * therefore sees counters already advanced; the first SUMMON tick runs with phaseTick 1. A
         * false return ends the cast.
         */
        private boolean tick() {
            if (!commander.m_6084_() || commander.m_213877_() || horse.m_213877_()) {
                return false;
            }
            refreshTarget();
            if (castTick % 10 == 0 && phase.ordinal() < Phase.FINAL_ARC.ordinal()) {
                claim();
            }
            tickSpear();

            castTick++;
            phaseTick++;
            return switch (phase) {
                case SUMMON -> tickSummon();
                case APPROACH -> tickApproach();
                case STOMP -> tickStomp();
                case OPENING_CIRCLE -> tickOpeningCircle();
                case FIRST_ARC -> tickFirstArc();
                case RECOVERY_CIRCLE -> tickRecoveryCircle();
                case FINAL_ARC -> tickFinalArc();
                case METEOR_DIVE -> tickMeteorDive();
                case AFTERMATH -> tickAftermath();
                case FINISHED -> false;
            };
        }

        /**
         * A valid target only moves the anchor to the ground under it. Otherwise, at most once per
         * 10 game ticks, it picks a visible target within 32 blocks of the horse, unclaimed first
         * and then nearest. If none is found there, it searches 32 blocks around the old anchor
         * for the entity closest to it. Finding nothing leaves target null and the anchor
         * unchanged.
         */
        private void refreshTarget() {
            if (isCurrentTargetValid()) {
                targetAnchor = battlefieldAnchor(target);
                return;
            }
            if (level.m_46467_() < nextRetargetGameTime) {
                return;
            }
            nextRetargetGameTime = level.m_46467_() + 10L;
            target = level.m_6443_(LivingEntity.class, horse.m_20191_().m_82400_(32.0D),
                            this::isVisibleCastTarget).stream()
                    .min(Comparator.comparingDouble((LivingEntity entity) -> unclaimed(entity) ? 0.0D : 1.0D)
                            .thenComparingDouble(horse::m_20280_))
                    .orElse(null);
            if (target == null) {
                AABB lostSearch = new AABB(targetAnchor, targetAnchor).m_82400_(32.0D);
                target = level.m_6443_(LivingEntity.class, lostSearch, this::isVisibleCastTarget).stream()
                        .min(Comparator.comparingDouble(entity -> entity.m_20238_(targetAnchor)))
                        .orElse(null);
            }
            if (target != null) {
                targetAnchor = battlefieldAnchor(target);
            }
        }

        private UUID ownerId() {
            return commander.getPersistentData().m_128403_("OwnerUUID")
                    ? commander.getPersistentData().m_128342_("OwnerUUID") : null;
        }

        /**
         * Without an owner UUID every candidate counts as unclaimed, so only distance decides.
         */
        private boolean unclaimed(LivingEntity candidate) {
            UUID ownerId = ownerId();
            return ownerId == null || LegionWarCouncil.openGround(ownerId, commander.m_20148_(),
                    candidate, level.m_46467_());
        }

        /**
         * Expiry is now + (190 - castTick) + 10. A claim made at cast tick 20 lasts 180 game
         * ticks, about 10 ticks past the planned impact. Nothing is claimed for a commander
         * without an owner.
         */
        private void claim() {
            UUID ownerId = ownerId();
            if (ownerId == null) {
                return;
            }
            LegionWarCouncil.claim(ownerId, commander.m_20148_(), targetPoint(), CLAIM_RADIUS,
                    level.m_46467_() + (IMPACT_CAST_TICK - castTick) + 10L);
        }

        /**
         * The limit 2304 is 48 squared, so a target stays valid out to 48 blocks from the horse.
         * New targets are only looked for within 32.
         */
        private boolean isCurrentTargetValid() {
            return target != null && target.m_6084_() && !target.m_213877_() && target.m_9236_() == level
                    && LegionRelations.canTarget(commander, target) && hasClearSight(target)
                    && horse.m_20280_(target) <= 2304.0D;
        }

        private boolean isVisibleCastTarget(LivingEntity candidate) {
            return candidate != null && candidate.m_6084_() && candidate.m_9236_() == level
                    && LegionRelations.canTarget(commander, candidate) && hasClearSight(candidate);
        }

        /**
         * Casts a ray from the commander's eye to the candidate's eye. Only collider blocks stop
         * it and fluids are ignored, so a MISS result means nothing solid is in between.
         */
        private boolean hasClearSight(LivingEntity candidate) {
            Vec3 eye = commander.m_146892_();
            return level.m_45547_(new ClipContext(eye, candidate.m_146892_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, commander)).m_6662_()
                    == HitResult.Type.MISS;
        }

        /**
         * The horse stands still while a ring grows by 0.08 per tick: radius 1.04 at phaseTick 3
         * and 1.52 at phaseTick 9. The phase changes after phaseTick 10, about cast tick 10.
         */
        private boolean tickSummon() {
            faceTarget();
            horse.m_20256_(Vec3.f_82478_);
            if (phaseTick % 3 == 0) {
                spawnRing(horse.m_20182_(), 0.8D + phaseTick * 0.08D, ParticleTypes.f_123744_, 10);
            }
            if (phaseTick >= 10) {
                enterPhase(Phase.APPROACH);
            }
            return true;
        }

        /**
         * Before cast tick 50 the horse rides toward the target point. From tick 50 it stands,
         * rearing, with the spear equipped while the stomp charge draws in. At tick 74 it moves
         * into STOMP.
         */
        private boolean tickApproach() {
            Vec3 target = targetPoint();
            rideDirection = horizontalDirection(horse.m_20182_(), target);
            double distance = horizontalDistance(horse.m_20182_(), target);
            if (castTick >= SPEAR_READY_CAST_TICK) {
                equipTemporarySpear();
                horse.m_30665_(true);
                horse.m_20256_(Vec3.f_82478_);
                faceTarget();
                spawnStompCharge();
                if (castTick >= STOMP_CAST_TICK - 6) {
                    // A target within 8 blocks becomes the maneuver center itself. A farther
                    // target yields a point 5 blocks ahead along the ride direction.
                    maneuverCenter = distance <= 8.0D ? target
                            : horse.m_20182_().m_82549_(rideDirection.m_82490_(5.0D));
                    enterPhase(Phase.STOMP);
                }
                return true;
            }
            Vec3 direction = rideDirection;
            double speed;
            // Inside 6.8 blocks, the horse circles sideways at 0.22 per tick while drifting toward
            // a 6-block ring. At distance 4 the outward push is (6 - 4) * 0.22 = 0.44. At 6.5 it
            // pulls inward by 0.11. At 2 the push of 0.88 is clamped to 0.45.
            if (distance <= 6.8D) {
                // Close to the target: circle it sideways, drifting back toward a 6-block ring
                Vec3 outward = horizontalDirection(target, horse.m_20182_());
                // If the horse stands on the target point, horizontalDirection returns zero, and a
                // fixed +x direction keeps the tangent defined.
                if (outward.m_82556_() < 0.01D) {
                    outward = new Vec3(1.0D, 0.0D, 0.0D);
                }
                Vec3 tangent = new Vec3(-outward.f_82481_, 0.0D, outward.f_82479_);
                double correction = Mth.m_14008_((6.0D - distance) * 0.22D, -0.45D, 0.45D);
                speed = 0.22D;
                direction = tangent.m_82549_(outward.m_82490_(correction)).m_82541_();
            } else {
                // The else branch only runs when distance exceeds 6.8, so distance - 6 is always
                // above 0.34 and the step is always 0.34.
                speed = Math.min(0.34D, distance - 6.0D);
            }
            rideDirection = direction;
            Vec3 next = horse.m_20182_().m_82549_(direction.m_82490_(speed));
            // Ground is searched within 4 blocks up or down of the horse's current height. When no
            // ground is found or the path is blocked, the horse stays put this tick but still
            // turns.
            boolean moved = findGroundPosition(next.f_82479_, next.f_82481_, horse.m_20186_(), 4).map(
                    position -> moveHorse(position, false)).orElse(false);
            face(direction);
            if (moved) {
                gallopTrail(false);
            }
            return true;
        }

        /**
         * The horse rears only on phaseTicks 0 and 1 and is otherwise held still facing the
         * target. At phaseTick 6 the stomp hits, then the first arc is prepared, falling back to a
         * short unchecked hop when no clear arc exists.
         */
        private boolean tickStomp() {
            horse.m_20256_(Vec3.f_82478_);
            horse.m_30665_(phaseTick < 2);
            faceTarget();
            spawnStompCharge();
            if (phaseTick == 6) {
                horse.m_30665_(false);
                performStomp();
                if (!prepareFirstArc()) {
                    prepareFallbackFirstArc();
                }
                enterPhase(Phase.FIRST_ARC);
            }
            return true;
        }

        private boolean tickOpeningCircle() {
            moveAlongCircle(0.075D, true, phaseTick);
            if (phaseTick % 4 == 0) {
                pushNearbyEnemies();
            }
            if (phaseTick >= 28) {
                if (!prepareFirstArc()) {
                    return false;
                }
                enterPhase(Phase.FIRST_ARC);
            }
            return true;
        }

        /**
         * Progress is phaseTick / 40. A blocked step calls recoverFromBlockedFirstArc, and the
         * phase keeps counting, so the cue, the throw and the landing still happen on schedule.
         * The pre-throw cue plays at 26, the spear leaves at 34 and the landing comes at 40.
         */
        private boolean tickFirstArc() {
            double progress = firstArcProgress(phaseTick);
            Vec3 next = parabolicPosition(progress);
            if (!moveHorse(next, true)) {
                return recoverFromBlockedFirstArc();
            }
            face(horizontalDirection(horse.m_20182_(), phaseEnd));
            aerialTrail(progress);
            if (phaseTick == 26) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.PRE_THROW,
                        targetPoint(), 0.0F);
            }
            if (phaseTick == 34) {
                launchSpear();
            }
            if (phaseTick >= 40) {
                // The horse snaps to phaseEnd, or stays put if that path is blocked. It is brought
                // out of flight, the landing hits, and the recovery circle is set up around the
                // spear.
                moveHorse(phaseEnd, false);
                horse.m_20242_(false);
                horse.f_19794_ = false;
                performFirstArcLanding(phaseEnd);
                prepareRecoveryManeuver();
                enterPhase(Phase.RECOVERY_CIRCLE);
            }
            return true;
        }

        /**
         * The horse first rides to recoveryEntry, blending in a tangent around the center with
         * weight min(0.25, distance * 0.035). At distance 4 that weight is 0.14. The step is at
         * most 0.42. Within 0.45 of the entry it starts orbiting at 0.085 radians per tick. The
         * phase ends at cast tick 139 wherever the horse is.
         */
        private boolean tickRecoveryCircle() {
            if (recoveryOrbiting) {
                recoveryOrbitTick++;
                moveAlongCircle(0.085D, false, recoveryOrbitTick);
            } else {
                double distance = horizontalDistance(horse.m_20182_(), recoveryEntry);
                if (distance <= 0.45D) {
                    beginRecoveryOrbit();
                } else {
                    Vec3 toEntry = horizontalDirection(horse.m_20182_(), recoveryEntry);
                    Vec3 outward = horizontalDirection(maneuverCenter, horse.m_20182_());
                    // Sitting on the center gives no outward direction, so the tangent is dropped
                    // and the horse heads straight at the entry.
                    Vec3 tangent = outward.m_82556_() < 0.01D ? Vec3.f_82478_
                            : new Vec3(-outward.f_82481_, 0.0D, outward.f_82479_);
                    double tangentWeight = Math.min(0.25D, distance * 0.035D);
                    Vec3 direction = toEntry.m_82490_(1.0D - tangentWeight)
                            .m_82549_(tangent.m_82490_(tangentWeight));
                    if (direction.m_82556_() < 0.01D) {
                        direction = toEntry;
                    }
                    direction = direction.m_82541_();
                    double speed = Math.min(0.42D, distance);
                    Vec3 next = horse.m_20182_().m_82549_(direction.m_82490_(speed));
                    Optional<Vec3> groundPosition = findGroundPosition(
                            next.f_82479_, next.f_82481_, horse.m_20186_(), 4);
                    if (groundPosition.isPresent() && moveHorse(groundPosition.get(), false)) {
                        face(direction);
                        gallopTrail(false);
                    }
                }
            }
            if (phaseTick % 3 == 0) {
                pushNearbyEnemies();
            }
            if (castTick >= FINAL_ARC_PREPARE_TICK) {
                // A final arc that finds no clear path falls back to a smaller one. FINAL_ARC is
                // entered in either case.
                if (!prepareFinalArc()) {
                    prepareFallbackFinalArc();
                }
                enterPhase(Phase.FINAL_ARC);
            }
            return true;
        }

        /**
         * Follows the parabola only to progress 0.54. If a step is blocked, the arc collapses to
         * the current spot, and the impact moves to ground within 8 blocks under the horse.
         */
        private boolean tickFinalArc() {
            double progress = finalArcProgress(phaseTick);
            Vec3 next = parabolicPosition(progress);
            if (!moveHorse(next, true)) {
                phaseStart = horse.m_20182_();
                phaseEnd = phaseStart;
                arcHeight = 0.0D;
                finalImpactCenter = findGroundPosition(horse.m_20185_(), horse.m_20189_(),
                        horse.m_20186_(), 8).orElse(horse.m_20182_());
            }
            face(horizontalDirection(horse.m_20182_(), phaseEnd));
            aerialTrail(progress);
            // After 47 ticks the dive starts from wherever the horse is now, not from the end of
            // the parabola.
            if (phaseTick >= FINAL_ARC_TICKS) {
                phaseStart = horse.m_20182_();
                enterPhase(Phase.METEOR_DIVE);
            }
            return true;
        }

        /**
         * Moves over 4 ticks with quadratic easing: 1/16, 1/4, 9/16, then 1 of the way to the
         * impact. If a step is blocked, the dive restarts from the horse's spot toward ground
         * within 12 blocks below it. The impact still fires once phaseTick reaches 4, blocked or
         * not.
         */
        private boolean tickMeteorDive() {
            Vec3 impactCenter = finalImpactCenter != null ? finalImpactCenter : targetPoint();
            double progress = phaseTick / (double) METEOR_DIVE_TICKS;
            progress = Math.min(1.0D, progress);
            double eased = progress * progress;
            Vec3 next = phaseStart.m_165921_(impactCenter, eased);
            if (!moveHorse(next, true)) {
                phaseStart = horse.m_20182_();
                finalImpactCenter = findGroundPosition(horse.m_20185_(), horse.m_20189_(),
                        horse.m_20186_(), 12).orElse(horse.m_20182_());
                if (phaseTick >= METEOR_DIVE_TICKS) {
                    performMeteorImpact(finalImpactCenter);
                    beginAftermath(finalImpactCenter);
                }
                return true;
            }
            face(horizontalDirection(horse.m_20182_(), impactCenter));
            level.m_8767_(ParticleTypes.f_123744_, next.f_82479_, next.f_82480_ + 0.4D,
                    next.f_82481_, 28, 0.85D, 0.75D, 0.85D, 0.075D);
            level.m_8767_(ParticleTypes.f_175834_, next.f_82479_, next.f_82480_ + 0.35D,
                    next.f_82481_, 14, 0.55D, 0.50D, 0.55D, 0.05D);
            level.m_8767_(ParticleTypes.f_123756_, next.f_82479_, next.f_82480_ + 0.2D,
                    next.f_82481_, 6, 0.40D, 0.40D, 0.40D, 0.0D);
            level.m_8767_(ParticleTypes.f_123777_, next.f_82479_, next.f_82480_ + 0.5D,
                    next.f_82481_, 8, 0.5D, 0.45D, 0.5D, 0.035D);
            if (phaseTick >= METEOR_DIVE_TICKS) {
                performMeteorImpact(impactCenter);
                beginAftermath(impactCenter);
            }
            return true;
        }

        /**
         * The horse rears from aftermath tick 3 to 23 and is held still until cast tick 230. At
         * 230 the commander is dismounted. The false return at 240 ends the cast, so cleanup
         * removes the horse.
         */
        private boolean tickAftermath() {
            horse.m_20242_(false);
            horse.f_19794_ = false;
            horse.m_30665_(phaseTick >= 3 && phaseTick < 24);
            if (castTick < CAST_END_TICK - 10) {
                horse.m_20256_(Vec3.f_82478_);
            }
            // The dismount runs only while the commander still rides this horse. It happens once
            // because castTick equals 230 on a single tick.
            if (castTick == CAST_END_TICK - 10 && commander.m_20202_() == horse) {
                commander.m_8127_();
                commander.m_20256_(Vec3.f_82478_);
                commander.f_19864_ = true;
            }
            if (phaseTick % 4 == 0) {
                Vec3 center = finalImpactCenter != null ? finalImpactCenter : horse.m_20182_();
                level.m_8767_(ParticleTypes.f_175834_, center.f_82479_, center.f_82480_ + 0.25D,
                        center.f_82481_, 5, 1.4D, 0.20D, 1.4D, 0.025D);
                level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.2D,
                        center.f_82481_, 3, 1.1D, 0.12D, 1.1D, 0.015D);
            }
            return castTick < CAST_END_TICK;
        }

        /**
         * Turns off the horse's flight before the aftermath starts, so it settles onto the ground.
         */
        private void beginAftermath(Vec3 target) {
            finalImpactCenter = target;
            horse.m_20242_(false);
            horse.f_19794_ = false;
            enterPhase(Phase.AFTERMATH);
        }

        private void prepareCircle(Vec3 target) {
            maneuverCenter = target;
            circleStartAngle = Mth.m_14136_(horse.m_20189_() - target.f_82481_, horse.m_20185_() - target.f_82479_);
            circleRadius = Math.max(0.75D, horizontalDistance(horse.m_20182_(), target));
            horse.m_20242_(false);
            horse.f_19794_ = false;
        }

        /**
         * The orbit centers on the spear's embed point when it exists, otherwise on
         * selectNearbyManeuverCenter. The entry point lies 4.6 blocks from the center on the
         * horse's side, on ground within 6 blocks of the center's height. If no ground is found
         * the horse's own spot is used, and the orbit begins at once when the horse is already
         * within 0.45 of the entry.
         */
        private void prepareRecoveryManeuver() {
            maneuverCenter = comboCenter != null ? comboCenter : selectNearbyManeuverCenter();
            Vec3 spearToHorse = horizontalDirection(maneuverCenter, horse.m_20182_());
            // Falls back first to the ride direction and then to +x, so the entry point never
            // collapses onto the center.
            if (spearToHorse.m_82556_() < 0.01D) {
                spearToHorse = rideDirection;
            }
            if (spearToHorse.m_82556_() < 0.01D) {
                spearToHorse = new Vec3(1.0D, 0.0D, 0.0D);
            }
            circleRadius = 4.6D;
            recoveryEntry = findGroundPosition(
                    maneuverCenter.f_82479_ + spearToHorse.f_82479_ * circleRadius,
                    maneuverCenter.f_82481_ + spearToHorse.f_82481_ * circleRadius,
                    maneuverCenter.f_82480_, 6).orElse(horse.m_20182_());
            recoveryOrbiting = horizontalDistance(horse.m_20182_(), recoveryEntry) <= 0.45D;
            recoveryOrbitTick = 0;
            if (recoveryOrbiting) {
                beginRecoveryOrbit();
            }
            horse.m_20242_(false);
            horse.f_19794_ = false;
        }

        /**
         * Takes the angle and radius from where the horse actually is, so the first orbit step
         * continues from there instead of jumping. The radius is at least 0.75.
         */
        private void beginRecoveryOrbit() {
            recoveryOrbiting = true;
            recoveryOrbitTick = 0;
            circleStartAngle = Mth.m_14136_(horse.m_20189_() - maneuverCenter.f_82481_,
                    horse.m_20185_() - maneuverCenter.f_82479_);
            circleRadius = Math.max(0.75D, horizontalDistance(horse.m_20182_(), maneuverCenter));
        }

        /**
         * Angle is start + tick * speed. At 0.085 a full lap takes about 2π / 0.085 ≈ 74 ticks.
         * Ground is searched within 6 blocks of the center's height. A tick with no ground or a
         * blocked path leaves the horse where it is.
         */
        private void moveAlongCircle(double speed, boolean spawnGallopDust, int tick) {
            double angle = circleStartAngle + tick * speed;
            Optional<Vec3> next = findGroundPosition(
                    maneuverCenter.f_82479_ + Math.cos(angle) * circleRadius,
                    maneuverCenter.f_82481_ + Math.sin(angle) * circleRadius,
                    maneuverCenter.f_82480_, 6);
            if (next.isEmpty()) {
                return;
            }
            Vec3 direction = horizontalDirection(horse.m_20182_(), next.get());
            if (moveHorse(next.get(), false)) {
                face(direction);
                gallopTrail(spawnGallopDust);
            }
        }

        /**
         * Targets a landing 7 blocks past the maneuver center, on the side opposite the horse, so
         * the jump crosses the center. Heights tried are 5.25, 4.25, 3.25 and 2.25. It returns
         * false when there is no ground there or no height whose 40 simulated steps are all clear.
         */
        private boolean prepareFirstArc() {
            phaseStart = horse.m_20182_();
            Vec3 away = horizontalDirection(maneuverCenter, horse.m_20182_());
            if (away.m_82556_() < 0.01D) {
                away = rideDirection;
            }
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            // Land on the far side of the maneuver center
            Optional<Vec3> rearTarget = findGroundPosition(
                    maneuverCenter.f_82479_ - away.f_82479_ * 7.0D,
                    maneuverCenter.f_82481_ - away.f_82481_ * 7.0D,
                    maneuverCenter.f_82480_, 8);
            if (rearTarget.isEmpty()) {
                return false;
            }
            phaseEnd = rearTarget.get();
            arcHeight = findSafeFirstArcHeight(5.25D);
            if (arcHeight < 0.0D) {
                return false;
            }
            horse.m_20242_(true);
            horse.f_19794_ = false;
            return true;
        }

        /**
         * Jumps 3 blocks forward at height 3 without testing the path in advance. Each tick's
         * moveHorse still checks collisions, and recoverFromBlockedFirstArc handles any blocked
         * step.
         */
        private void prepareFallbackFirstArc() {
            phaseStart = horse.m_20182_();
            Vec3 forward = rideDirection.m_82556_() > 0.01D ? rideDirection : new Vec3(1.0D, 0.0D, 0.0D);
            phaseEnd = horse.m_20182_().m_82549_(forward.m_82490_(3.0D));
            arcHeight = 3.0D;
            horse.m_20242_(true);
            horse.f_19794_ = false;
        }

        /**
         * Puts the impact on ground within 8 blocks of the spear's embed point, or of the nearby
         * maneuver center. It then asks for a take-off path that reaches that impact from 10 to 14
         * blocks out.
         */
        private boolean prepareFinalArc() {
            phaseStart = horse.m_20182_();
            Vec3 preferred = comboCenter != null ? comboCenter : selectNearbyManeuverCenter();
            Optional<Vec3> landing = findGroundPosition(preferred.f_82479_, preferred.f_82481_, preferred.f_82480_, 8);
            if (landing.isEmpty()) {
                return false;
            }
            return tryPrepareFinalArc(landing.get(), 10.0D, 14.0D);
        }

        /**
         * Tries 16 arc end points around the line from the impact to the horse. Angles go side *
         * +45°, -45°, +50°, -50° and so on, ending at -80°, at a random distance between the two
         * bounds. Heights 10 down to 2 are tested for each. finalImpactCenter is set even when
         * every candidate fails.
         */
        private boolean tryPrepareFinalArc(Vec3 impactCenter, double minimumLanding, double maximumLanding) {
            finalImpactCenter = impactCenter;
            Vec3 away = horizontalDirection(impactCenter, horse.m_20182_());
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            double side = level.f_46441_.m_188499_() ? 1.0D : -1.0D;
            // Alternate sides, widening the angle every second attempt
            for (int candidate = 0; candidate < 16; candidate++) {
                double angle = side * Math.toRadians(45.0D + (candidate / 2) * 5.0D)
                        * (candidate % 2 == 0 ? 1.0D : -1.0D);
                Vec3 direction = rotateHorizontal(away, angle);
                double distance = Mth.m_14139_(level.f_46441_.m_188500_(), minimumLanding, maximumLanding);
                phaseEnd = new Vec3(impactCenter.f_82479_ + direction.f_82479_ * distance,
                        impactCenter.f_82480_, impactCenter.f_82481_ + direction.f_82481_ * distance);
                arcHeight = findSafeFinalArcHeight(10.0D, impactCenter);
                if (arcHeight < 0.0D) {
                    continue;
                }
                horse.m_20242_(true);
                horse.f_19794_ = false;
                return true;
            }
            return false;
        }

        /**
         * First retries with a landing ring of only 3 to 4.5 blocks around ground under the horse.
         * If that fails too, it makes an unchecked 3-block sideways hop at height 2.5, leaving
         * per-tick checks to handle blocks.
         */
        private void prepareFallbackFinalArc() {
            Vec3 landing = findGroundPosition(horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 8)
                    .orElse(horse.m_20182_());
            if (tryPrepareFinalArc(landing, 3.0D, 4.5D)) {
                return;
            }
            finalImpactCenter = landing;
            phaseStart = horse.m_20182_();
            Vec3 sideways = new Vec3(-rideDirection.f_82481_, 0.0D, rideDirection.f_82479_);
            if (sideways.m_82556_() < 0.01D) {
                sideways = new Vec3(1.0D, 0.0D, 0.0D);
            }
            phaseEnd = phaseStart.m_82549_(sideways.m_82541_().m_82490_(3.0D));
            arcHeight = 2.5D;
            horse.m_20242_(true);
            horse.f_19794_ = false;
        }

        /**
         * A standard rotation in the x/z plane, normalized. At angle π/2, (1, 0, 0) becomes (0, 0,
         * 1).
         */
        private static Vec3 rotateHorizontal(Vec3 vector, double angle) {
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            return new Vec3(vector.f_82479_ * cosine - vector.f_82481_ * sine, 0.0D,
                    vector.f_82479_ * sine + vector.f_82481_ * cosine).m_82541_();
        }

        private Vec3 parabolicPosition(double progress) {
            return parabolicPosition(phaseStart, phaseEnd, arcHeight, progress);
        }

        private static double firstArcProgress(int phaseTick) {
            return Math.min(1.0D, phaseTick / 40.0D);
        }

        // Fast rise to 0.42 of the arc, then a slow climb capped at 0.54 before the dive
        private static double finalArcProgress(int phaseTick) {
            // The rise is linear over the first 20 ticks, giving 0.21 at tick 10. After that it
            // adds 0.12 over 27 ticks, giving 0.54 at tick 47.
            if (phaseTick <= 20) {
                return 0.42D * phaseTick / 20.0D;
            }
            return Math.min(0.54D, 0.42D + 0.12D * (phaseTick - 20) / 27.0D);
        }

        /**
         * Collapses the arc onto the horse's current spot with zero height, so it hovers in place
         * for the rest of the phase. The phase stays alive because this returns true, and the
         * tick-40 landing then happens right there.
         */
        private boolean recoverFromBlockedFirstArc() {
            phaseStart = horse.m_20182_();
            phaseEnd = phaseStart;
            arcHeight = 0.0D;
            horse.m_20242_(true);
            horse.f_19794_ = false;
            return true;
        }

        /**
         * Simulates all 40 ticks with the same progress function tickFirstArc uses, checking each
         * segment between consecutive positions. Returns the first fully clear height, or -1 when
         * none is.
         */
        private double findSafeFirstArcHeight(double maximumHeight) {
            for (double height = maximumHeight; height >= 2.0D; height -= 1.0D) {
                Vec3 previous = phaseStart;
                boolean clear = true;
                for (int step = 1; step <= 40; step++) {
                    Vec3 next = parabolicPosition(phaseStart, phaseEnd, height,
                            firstArcProgress(step));
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (clear) {
                    return height;
                }
            }
            return -1.0D;
        }

        /**
         * Same search over the 47 final-arc ticks. A height passes only if the 4-tick dive from
         * the last arc point to the impact is also clear, so a clear arc that ends above an
         * obstacle is rejected.
         */
        private double findSafeFinalArcHeight(double maximumHeight, Vec3 impactCenter) {
            for (double height = maximumHeight; height >= 2.0D; height -= 1.0D) {
                Vec3 previous = phaseStart;
                boolean clear = true;
                for (int step = 1; step <= FINAL_ARC_TICKS; step++) {
                    Vec3 next = parabolicPosition(phaseStart, phaseEnd, height,
                            finalArcProgress(step));
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (!clear) {
                    continue;
                }
                Vec3 diveStart = previous;
                for (int step = 1; step <= METEOR_DIVE_TICKS; step++) {
                    double progress = step / (double) METEOR_DIVE_TICKS;
                    Vec3 next = diveStart.m_165921_(impactCenter, progress * progress);
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (clear) {
                    return height;
                }
            }
            return -1.0D;
        }

        /**
         * Moves along the straight line by MeteorCastMotion.traverse(progress). Height is added
         * from raw progress as 4h·p(1 - p), which peaks at h when p is 0.5. With h = 10 and p =
         * 0.54 the lift is 4 × 10 × 0.54 × 0.46 ≈ 9.94.
         */
        private static Vec3 parabolicPosition(Vec3 start, Vec3 end, double height, double progress) {
            return start.m_165921_(end, MeteorCastMotion.traverse(progress))
                    .m_82520_(0.0D, 4.0D * height * progress * (1.0D - progress), 0.0D);
        }

        /**
         * The flag makes this run once per cast, so the weapon saved at construction is not lost
         * by equipping twice.
         */
        private void equipTemporarySpear() {
            if (temporarySpearEquipped) {
                return;
            }
            commander.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
            temporarySpearEquipped = true;
        }

        /**
         * Only acts while the temporary weapon is equipped, so the early call from launchSpear and
         * the later call from cleanup restore only once.
         */
        private void restoreOriginalWeapon() {
            if (!temporarySpearEquipped) {
                return;
            }
            commander.m_8061_(EquipmentSlot.MAINHAND, originalMainHand.m_41777_());
            temporarySpearEquipped = false;
        }

        /**
         * Progress runs from 0 at cast tick 50 to 1 at 80, shrinking the ring from radius 5.4 to
         * 1.25. At cast tick 65 it is at 0.5 and the radius is 3.325. With more than 6 active
         * casts, rings come every 4 ticks instead of 2 and use fewer particles.
         */
        private void spawnStompCharge() {
            double progress = Mth.m_14008_((castTick - SPEAR_READY_CAST_TICK)
                    / (double) (STOMP_CAST_TICK - SPEAR_READY_CAST_TICK), 0.0D, 1.0D);
            // Fewer particles when many casts run at once
            boolean reduced = MeteorFallHandler.ACTIVE_CASTS.size() > 6;
            int interval = reduced ? 4 : 2;
            if ((castTick - SPEAR_READY_CAST_TICK) % interval == 0) {
                double radius = Mth.m_14139_(progress, 5.4D, 1.25D);
                spawnRing(horse.m_20182_(), radius, ParticleTypes.f_123744_, reduced ? 12 : 24);
                if (!reduced) {
                    spawnRing(horse.m_20182_(), radius * 0.72D, ParticleTypes.f_175834_, 16);
                }
            }
            if (castTick % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123756_, horse.m_20185_(), horse.m_20186_() + 0.15D,
                        horse.m_20189_(), reduced ? 2 : 4, 0.65D, 0.12D, 0.65D, 0.015D);
                level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.1D,
                        horse.m_20189_(), reduced ? 3 : 6, 0.8D, 0.08D, 0.8D, 0.025D);
            }
        }

        /**
         * Runs once per cast. The spear starts 1.2 blocks ahead of the commander's eye and aims
         * 0.7 above the target anchor. If a block is in the way, the aim stops at the block hit.
         * The anchor is ground under the aim point. The 6 passed to both the contact tracker and
         * the spear matches the 6 flight ticks in tickSpear.
         */
        private void launchSpear() {
            if (spear != null) {
                return;
            }
            spearStart = commander.m_146892_().m_82549_(commander.m_20154_().m_82490_(1.2D));
            spearTick = 0;
            spearEmbeddedTick = 0;
            spearEmbedded = false;
            Vec3 aim = targetPoint().m_82520_(0.0D, 0.7D, 0.0D);
            BlockHitResult block = level.m_45547_(new ClipContext(spearStart, aim,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, commander));
            spearAim = block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : aim;
            Vec3 anchor = findSpearAnchor(spearAim.m_82520_(0.0D, -0.7D, 0.0D));
            Vec3 handPosition = MeteorWarSpear.releasePoint(commander);
            spearContact = new MeteorSpearContact(handPosition, anchor, 6);
            spear = new MeteorWarSpear(level, horse, handPosition, anchor, 6);
            // The borrowed weapon goes back as soon as the spear is released.
            restoreOriginalWeapon();
        }

        /**
         * In flight, each tick checks spear contact against targetable entities other than the
         * horse. On the sixth tick it embeds, dealing the direct hit and pinning the contact
         * target. Once embedded, it holds the pin every tick, pulls the area in at tick 20, and
         * hits around the horse at tick 25.
         */
        private void tickSpear() {
            if (spear == null || spear.isRemoved()) {
                return;
            }
            if (spearEmbedded) {
                spearEmbeddedTick++;
                maintainPinnedTarget();
                if (spearEmbeddedTick == 20) {
                    performSpearVortex();
                }
                if (spearEmbeddedTick == 25) {
                    damageArea(horse.m_20182_().m_82520_(0.0D, 1.0D, 0.0D),
                            4.4D, 3.0F, 0.0F, 0.35D, 0);
                }
                return;
            }
            spearTick++;
            if (spearContact != null) {
                spearContact.tick(level, commander, spearTick, entity -> entity != horse
                        && LegionRelations.canTarget(commander, entity));
            }
            if (spearTick >= 6) {
                // The anchor is computed again from the same aim, so blocks changed during the
                // 6-tick flight move the embed point accordingly.
                comboCenter = findSpearAnchor(spearAim.m_82520_(0.0D, -0.7D, 0.0D));
                performSpearDirectHit(comboCenter);
                spearEmbedded = true;
                spearEmbeddedTick = 0;
                spear.embed(comboCenter);
            }
        }

        /**
         * Hits a 7.15-block area centered 1.4 blocks ahead of the horse. Each entity takes 2.2
         * from the commander's source, plus 2.2 from a second source if it survives, and is
         * knocked back with strength 1.0.
         */
        private void performStomp() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOMP,
                    horse.m_20182_(), 6.5F);
            Vec3 center = horse.m_20182_().m_82549_(rideDirection.m_82490_(1.4D));
            damageArea(center, 7.15D, 2.2F, 2.2F, 1.0D, 0);
            spawnRing(center, 2.2D, ParticleTypes.f_123744_, 22);
            spawnRing(center, 4.2D, ParticleTypes.f_175834_, 32);
            spawnRing(center, 6.3D, ParticleTypes.f_123797_, 44);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.15D,
                    center.f_82481_, 46, 2.8D, 0.25D, 2.8D, 0.045D);
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.25D,
                    center.f_82481_, 64, 3.2D, 0.55D, 3.2D, 0.09D);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.1D,
                    center.f_82481_, 72, 3.3D, 0.18D, 3.3D, 0.13D);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.15D,
                    center.f_82481_, 52, 3.0D, 0.20D, 3.0D, 0.075D);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.35D,
                    center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.3D,
                    center.f_82481_, 7, 2.0D, 0.3D, 2.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.65D,
                    center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * A smaller landing hit: radius 3.6, 2.0 damage, no second hit, knockback 0.55, no fire.
         */
        private void performFirstArcLanding(Vec3 center) {
            damageArea(center, 3.6D, 2.0F, 0.0F, 0.55D, 0);
            spawnRing(center, 1.5D, ParticleTypes.f_123759_, 16);
            spawnRing(center, 3.6D, ParticleTypes.f_123797_, 28);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.12D,
                    center.f_82481_, 34, 1.65D, 0.16D, 1.65D, 0.09D);
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_ + 0.08D,
                    center.f_82481_, 24, 1.8D, 0.12D, 1.8D, 0.07D);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.35D,
                    center.f_82481_, 2, 0.7D, 0.2D, 0.7D, 0.0D);
        }

        /**
         * The contact target is read before the area damage. Because pinDirectSpearTarget then
         * checks liveness, a target killed by the hit is not pinned.
         */
        private void performSpearDirectHit(Vec3 center) {
            LivingEntity contactTarget = spearContact == null ? null : spearContact.target();
            damageArea(center, 5.445D, 7.5F, 3.0F, 0.78D, 2);
            pinDirectSpearTarget(contactTarget);
            spawnRing(center, 2.2D, ParticleTypes.f_123744_, 20);
            spawnRing(center, 4.84D, ParticleTypes.f_175834_, 30);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.25D,
                    center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.35D,
                    center.f_82481_, 7, 1.1D, 0.45D, 1.1D, 0.0D);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_,
                    center.f_82481_, 24, 1.5D, 0.45D, 1.5D, 0.035D);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.2D,
                    center.f_82481_, 20, 1.35D, 0.30D, 1.35D, 0.05D);
        }

        /**
         * Casts a ray from 2 blocks above to 48 below the point and lifts the hit 0.06 above the
         * surface. If the ray misses, it uses ground within 16 blocks of the point's height, and
         * finally the point itself.
         */
        private Vec3 findSpearAnchor(Vec3 fallbackCenter) {
            Vec3 start = fallbackCenter.m_82520_(0.0D, 2.0D, 0.0D);
            Vec3 end = fallbackCenter.m_82520_(0.0D, -48.0D, 0.0D);
            BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, commander));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                return hit.m_82450_().m_82520_(0.0D, 0.06D, 0.0D);
            }
            return findGroundPosition(fallbackCenter.f_82479_, fallbackCenter.f_82481_,
                    fallbackCenter.f_82480_, 16).orElse(fallbackCenter).m_82520_(0.0D, 0.06D, 0.0D);
        }

        /**
         * Pulls targetable entities within 13.2 blocks horizontally and 6 vertically of the embed
         * point, after a 2.0 hit. Pull speed is min(1.65, (0.64 + 0.07d) × 1.1): 1.474 at d = 10,
         * and capped at 1.65 at d = 13.2. Entities within 0.2 blocks of the center are neither
         * pulled nor slowed.
         */
        private void performSpearVortex() {
            if (comboCenter == null) {
                return;
            }
            if (spear != null) {
                spear.pull(comboCenter, 13.2F);
            }
            double pullRadius = 13.2D;
            AABB box = new AABB(comboCenter, comboCenter).m_82377_(
                    pullRadius, 6.0D, pullRadius);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, box,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                // Entities the sanctuary rules protect from this commander at the embed point are
                // skipped entirely, with no damage or pull.
                if (!DoriaSanctuaryRules.checkEntityFromPosition(DoriaSanctuaryRules.responsibleEntity(commander),
                        level, comboCenter, entity).allowed()) {
                    continue;
                }
                // Zeroed before the damage call, as in damageArea.
                entity.f_19802_ = 0;
                if (entity.m_6469_(commander.m_269291_().m_269333_(commander), 2.0F)
                        && entity instanceof Mob mob && entity.m_6084_()) {
                    mob.m_6710_(commander);
                }
                Vec3 pull = comboCenter.m_82546_(entity.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (pull.m_82556_() > 0.04D) {
                    double speed = Math.min(1.65D, (0.64D + Math.sqrt(pull.m_82556_()) * 0.07D)
                            * 1.1D);
                    Vec3 velocity = pull.m_82541_().m_82490_(speed);
                    entity.m_5997_(velocity.f_82479_, 0.24D, velocity.f_82481_);
                    entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
                }
            }
        }

        /**
         * The spear is discarded before the damage, and the pin is released only after it, so a
         * pinned target is still held in place when the impact hits. The landing is reported to
         * the war council only for an owned commander.
         */
        private void performMeteorImpact(Vec3 center) {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.IMPACT,
                    center, 5.819F);
            if (spear != null && !spear.isRemoved()) {
                spear.discard();
                spear = null;
            }
            damageArea(center, 6.4D, 8.4F, 4.2F, 1.265D, 3);
            releasePinnedSpearTarget();
            UUID ownerId = ownerId();
            if (ownerId != null) {
                LegionWarCouncil.landed(ownerId, level, commander.m_20148_(),
                        center, 5.819D);
            }
            spawnRing(center, 2.53D, ParticleTypes.f_123744_, 18);
            spawnRing(center, 5.175D, ParticleTypes.f_123797_, 24);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.5D,
                    center.f_82481_, 8, 1.7D, 0.7D, 1.7D, 0.0D);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.2D,
                    center.f_82481_, 30, 2.0D, 0.25D, 2.0D, 0.04D);
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.45D,
                    center.f_82481_, 54, 2.4D, 1.2D, 2.4D, 0.1D);
            level.m_8767_(ParticleTypes.f_175834_, center.f_82479_, center.f_82480_ + 0.35D,
                    center.f_82481_, 40, 3.0D, 0.55D, 3.0D, 0.06D);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.3D,
                    center.f_82481_, 42, 2.2D, 0.35D, 2.2D, 0.06D);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.8D,
                    center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        /**
         * The search box is flattened to radius × 0.55 vertically. Entities passing the targeting
         * and sanctuary checks take directDamage, then falloffDamage from another source if still
         * passing m_6084_. Only if one of the hits lands do they get fire, the commander as their
         * target (for mobs), and outward knockback. The vertical knockback is min(0.35, k × 0.25):
         * 0.316 for k = 1.265.
         */
        private void damageArea(Vec3 center, double radius, float directDamage,
                                float falloffDamage, double knockbackStrength, int fireTicks) {
            AABB horizontalBox = new AABB(center, center).m_82377_(radius, radius * 0.55D, radius);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, horizontalBox,
                    living -> living != horse && LegionRelations.canTarget(commander, living))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(DoriaSanctuaryRules.responsibleEntity(commander),
                        level, center, entity).allowed()) {
                    continue;
                }
                entity.f_19802_ = 0;
                boolean hit = entity.m_6469_(commander.m_269291_().m_269333_(commander), directDamage);
                if (falloffDamage > 0.0F && entity.m_6084_()) {
                    entity.f_19802_ = 0;
                    hit |= entity.m_6469_(commander.m_269291_().m_269425_(), falloffDamage);
                }
                if (!hit) {
                    continue;
                }
                if (fireTicks > 0 && entity.m_6084_()) {
                    entity.m_20254_(fireTicks);
                }
                if (entity instanceof Mob mob && entity.m_6084_()) {
                    mob.m_6710_(commander);
                }
                // An entity standing exactly at the center has no horizontal direction, so it
                // takes damage but no knockback.
                Vec3 horizontal = entity.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                if (horizontal.m_82556_() > 0.001D) {
                    Vec3 knockback = horizontal.m_82541_().m_82490_(knockbackStrength);
                    entity.m_5997_(knockback.f_82479_, Math.min(0.35D, knockbackStrength * 0.25D),
                            knockback.f_82481_);
                }
            }
        }

        /**
         * Pins only a live, same-level entity that is targetable and passes the sanctuary check
         * between commander and target. It stores the entity's position at pin time and applies
         * the hold at once.
         */
        private void pinDirectSpearTarget(LivingEntity target) {
            if (target == null || !target.m_6084_() || target.m_213877_()
                    || target.m_9236_() != level
                    || !LegionRelations.canTarget(commander, target)
                    || !DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(commander),
                    commander, target).allowed()) {
                return;
            }
            pinnedTarget = target;
            pinnedTargetPosition = target.m_20182_();
            maintainPinnedTarget();
        }

        /**
         * Each tick, teleports the pinned entity back to its stored position, clears its motion
         * and fall value and stops mob navigation. A pinned entity that is gone or has left the
         * level is silently ignored.
         */
        private void maintainPinnedTarget() {
            if (pinnedTarget == null || !pinnedTarget.m_6084_() || pinnedTarget.m_213877_()
                    || pinnedTarget.m_9236_() != level) {
                return;
            }
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_, pinnedTargetPosition.f_82480_,
                    pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0.0F;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }

        private void releasePinnedSpearTarget() {
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        /**
         * Nudges targetable entities touching the horse's box, inflated by 0.85 sideways and 0.3
         * vertically, outward at 0.28 with a 0.06 lift. An entity directly beneath is pushed along
         * the ride direction instead.
         */
        private void pushNearbyEnemies() {
            AABB hoofBox = horse.m_20191_().m_82377_(0.85D, 0.30D, 0.85D);
            for (LivingEntity entity : level.m_6443_(
                    LivingEntity.class, hoofBox, living -> LegionRelations.canTarget(commander, living))) {
                if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(commander), horse, entity).allowed()) {
                    continue;
                }
                Vec3 away = entity.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (away.m_82556_() < 0.001D) {
                    away = rideDirection;
                }
                if (away.m_82556_() > 0.001D) {
                    Vec3 push = away.m_82541_().m_82490_(0.28D);
                    entity.m_5997_(push.f_82479_, 0.06D, push.f_82481_);
                }
            }
        }

        /**
         * Uses the target point when it is within 12 blocks horizontally. Otherwise it uses a spot
         * 4.5 blocks from the horse toward it, so far targets do not drag the maneuver away.
         */
        private Vec3 selectNearbyManeuverCenter() {
            Vec3 target = targetPoint();
            if (horizontalDistance(horse.m_20182_(), target) <= 12.0D) {
                return target;
            }
            Vec3 direction = horizontalDirection(horse.m_20182_(), target);
            return horse.m_20182_().m_82549_(direction.m_82490_(4.5D));
        }

        private Vec3 targetPoint() {
            return targetAnchor;
        }

        /**
         * Searches up to 96 blocks above and below the entity for ground. If none is found, the
         * anchor is the entity's own position.
         */
        private Vec3 battlefieldAnchor(LivingEntity entity) {
            return findGroundPosition(entity.m_20185_(), entity.m_20189_(), entity.m_20186_(), 96)
                    .orElse(entity.m_20182_());
        }

        // Searches downward first, then alternately upward, for a standable block surface
        private Optional<Vec3> findGroundPosition(double x, double z, double preferredY, int radius) {
            // Starts at the block below the feet and alternates outward: for y 64.0 it checks 63,
            // 62, 64, 61, 65 and so on, at most 2 × radius + 1 levels. The first surface that
            // works wins.
            int preferred = Mth.m_14107_(preferredY) - 1;
            for (int offset = 0; offset <= radius; offset++) {
                Optional<Vec3> lower = groundCandidate(x, z, preferred - offset);
                if (lower.isPresent()) {
                    return lower;
                }
                if (offset > 0) {
                    Optional<Vec3> upper = groundCandidate(x, z, preferred + offset);
                    if (upper.isPresent()) {
                        return upper;
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * The surface height is blockY plus the top of the block's collision shape, so a
         * half-height shape at block 63 gives 63.5. Rejected spots: outside build height, no
         * collision shape, fluid just above the surface, outside the world border, or no room for
         * the mounted horse.
         */
        private Optional<Vec3> groundCandidate(double x, double z, int blockY) {
            if (blockY < level.m_141937_() || blockY >= level.m_151558_()) {
                return Optional.empty();
            }
            BlockPos blockPos = new BlockPos(Mth.m_14107_(x), blockY, Mth.m_14107_(z));
            VoxelShape shape = level.m_8055_(blockPos).m_60812_(level, blockPos);
            if (shape.m_83281_()) {
                return Optional.empty();
            }
            Vec3 candidate = new Vec3(x, blockY + shape.m_83297_(Direction.Axis.Y), z);
            if (!level.m_6425_(BlockPos.m_274446_(candidate.m_82520_(0.0D, 0.05D, 0.0D))).m_76178_()) {
                return Optional.empty();
            }
            if (!level.m_6857_().m_61937_(BlockPos.m_274446_(candidate))) {
                return Optional.empty();
            }
            return isMountedPositionClear(candidate) ? Optional.of(candidate) : Optional.empty();
        }

        /**
         * Moves the horse's current box onto the position and raises its top by 1.35 for the
         * rider. Returns true when nothing collides with that volume.
         */
        private boolean isMountedPositionClear(Vec3 position) {
            AABB box = horse.m_20191_().m_82386_(position.f_82479_ - horse.m_20185_(),
                    position.f_82480_ - horse.m_20186_(), position.f_82481_ - horse.m_20189_());
            AABB headSpace = new AABB(box.f_82288_, box.f_82289_, box.f_82290_,
                    box.f_82291_, box.f_82292_ + RIDER_HEADROOM, box.f_82293_);
            return !level.m_186434_(horse, headSpace).iterator().hasNext();
        }

        /**
         * Uses max(1, ceil(distance / 0.3)) samples, excluding the start. A zero-length move
         * checks only the destination. A 1.0-block move checks 4 points, ending exactly on `to`.
         */
        private boolean isMovementPathClear(Vec3 from, Vec3 to) {
            int samples = Math.max(1, Mth.m_14165_(from.m_82554_(to) / MOVEMENT_SAMPLE_DISTANCE));
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 candidate = from.m_165921_(to, sample / (double) samples);
                if (!isMountedPositionClear(candidate)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Players are recorded by UUID at send time. The stop packet later reaches exactly these
         * players, and nobody who came into range afterwards.
         */
        private void playSummonEffect() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.HOLD,
                    horse.m_20182_(), 0.0F);
            spawnRing(horse.m_20182_(), 1.4D, ParticleTypes.f_123744_, 14);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2D,
                    horse.m_20189_(), 20, 0.8D, 0.25D, 0.8D, 0.03D);

            MeteorFallSoundPacket packet = new MeteorFallSoundPacket(commander.m_20148_(),
                    commander.m_19879_(), true, commander.m_20185_(), commander.m_20186_(),
                    commander.m_20189_());
            double maximumDistanceSquared = SOUND_TRACKING_RADIUS * SOUND_TRACKING_RADIUS;
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20280_(commander) > maximumDistanceSquared) {
                    continue;
                }
                ModMessages.sendToPlayer(packet, player);
                soundListeners.add(player.m_20148_());
            }
        }

        /**
         * Players who have left the server are skipped. The listener set is cleared afterwards, so
         * a second call sends nothing.
         */
        private void stopSkillSound() {
            if (soundListeners.isEmpty() || level.m_7654_() == null) {
                return;
            }
            MeteorFallSoundPacket stopPacket = new MeteorFallSoundPacket(commander.m_20148_(),
                    commander.m_19879_(), false, commander.m_20185_(), commander.m_20186_(),
                    commander.m_20189_());
            for (UUID listenerId : soundListeners) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(listenerId);
                if (player != null) {
                    ModMessages.sendToPlayer(stopPacket, player);
                }
            }
            soundListeners.clear();
        }

        /**
         * The heavy variant adds particles and, on every fifth phase tick, an extra burst.
         */
        private void gallopTrail(boolean heavy) {
            int count = heavy ? 7 : 4;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.15D,
                    horse.m_20189_(), count, 0.35D, 0.08D, 0.35D, 0.015D);
            level.m_8767_(ParticleTypes.f_175834_, horse.m_20185_(), horse.m_20186_() + 0.18D,
                    horse.m_20189_(), heavy ? 3 : 2, 0.22D, 0.08D, 0.22D, 0.012D);
            level.m_8767_(ParticleTypes.f_123796_, horse.m_20185_(), horse.m_20186_() + 0.05D,
                    horse.m_20189_(), 2, 0.30D, 0.04D, 0.30D, 0.015D);
            if (heavy && phaseTick % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123756_, horse.m_20185_(), horse.m_20186_() + 0.1D,
                        horse.m_20189_(), 2, 0.25D, 0.05D, 0.25D, 0.0D);
            }
        }

        /**
         * Progress between 0.4 and 0.6 counts as the apex, where fewer particles are spawned.
         */
        private void aerialTrail(double progressRaw) {
            boolean apex = Math.abs(progressRaw - 0.5D) < 0.1D;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.35D,
                    horse.m_20189_(), apex ? 7 : 11, 0.55D, 0.38D, 0.55D, 0.025D);
            level.m_8767_(ParticleTypes.f_175834_, horse.m_20185_(), horse.m_20186_() + 0.3D,
                    horse.m_20189_(), apex ? 3 : 5, 0.32D, 0.25D, 0.32D, 0.02D);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2D,
                    horse.m_20189_(), apex ? 2 : 3, 0.30D, 0.20D, 0.30D, 0.015D);
        }

        /**
         * Checks the whole path and returns false without moving when any sample collides. On
         * success it places the horse directly, keeping its yaw with zero pitch and zeroed motion,
         * and sets the flight flag from allowFlight.
         */
        private boolean moveHorse(Vec3 next, boolean allowFlight) {
            if (!isMovementPathClear(horse.m_20182_(), next)) {
                return false;
            }
            horse.f_19794_ = false;
            horse.m_20242_(allowFlight);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * The horse and body always turn toward the target point. Head and pitch then track the
         * live target only when it is valid. The head turns at most 10° per tick and stays within
         * 55° of the body. Pitch moves at most 6° per tick within ±30°. 57.2957763671875 converts
         * radians to degrees.
         */
        private void faceTarget() {
            face(horizontalDirection(horse.m_20182_(), targetPoint()));
            if (!isCurrentTargetValid()) {
                return;
            }
            Vec3 line = target.m_146892_().m_82546_(commander.m_146892_());
            double horizontalDistance = Math.sqrt(line.f_82479_ * line.f_82479_ + line.f_82481_ * line.f_82481_);
            float bodyDelta = Mth.m_14036_(Mth.m_14177_(yawFromDirection(line) - commander.f_20883_), -55.0F, 55.0F);
            float headYaw = Mth.m_14148_(commander.m_6080_(), commander.f_20883_ + bodyDelta, 10.0F);
            float pitch = (float) -(Mth.m_14136_(line.f_82480_, horizontalDistance) * 57.2957763671875D);
            commander.m_5616_(headYaw);
            commander.m_146926_(Mth.m_14148_(commander.m_146909_(), Mth.m_14036_(pitch, -30.0F, 30.0F), 6.0F));
        }

        /**
         * Turns the horse at most 12° per tick. The commander's body follows the horse at up to
         * 14°, and his head follows the body at up to 16°, so the rider lags slightly behind the
         * mount. Pitch eases back to 0. A near-zero direction is ignored, so rideDirection never
         * becomes zero here.
         */
        private void face(Vec3 direction) {
            if (direction.m_82556_() < 0.001D) {
                return;
            }
            rideDirection = direction;
            float desiredYaw = yawFromDirection(direction);
            float horseYaw = Mth.m_14148_(horse.m_146908_(), desiredYaw, 12.0F);
            float bodyYaw = Mth.m_14148_(commander.f_20883_, horseYaw, 14.0F);
            float headYaw = Mth.m_14148_(commander.m_6080_(), bodyYaw, 16.0F);
            horse.m_146922_(horseYaw);
            horse.f_20883_ = horseYaw;
            horse.m_5616_(horseYaw);
            commander.m_146922_(bodyYaw);
            commander.f_20883_ = bodyYaw;
            commander.m_5616_(headYaw);
            commander.m_146926_(Mth.m_14148_(commander.m_146909_(), 0.0F, 6.0F));
        }

        /**
         * Returns the angle of atan2(z, x) in degrees minus 90. Direction (0, 0, 1) gives 0 and
         * (1, 0, 0) gives -90.
         */
        private static float yawFromDirection(Vec3 vector) {
            return (float) (Mth.m_14136_(vector.f_82481_, vector.f_82479_)
                    * 57.2957763671875D) - 90.0F;
        }

        /**
         * Resets phaseTick. Entering FINAL_ARC plays the ascent cue and, for owned commanders,
         * warns around the chosen impact with radius 9 and value 51. Entering METEOR_DIVE plays
         * the dive cue.
         */
        private void enterPhase(Phase nextPhase) {
            phase = nextPhase;
            phaseTick = 0;
            if (nextPhase == Phase.FINAL_ARC) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.ASCENT,
                        horse.m_20182_(), 3.0F);
                UUID ownerId = ownerId();
                Vec3 center = finalImpactCenter != null ? finalImpactCenter : targetPoint();
                if (ownerId != null) {
                    LegionWarCouncil.warn(ownerId, level, commander.m_20148_(),
                            center, 9.0D, 51);
                }
            }
            if (nextPhase == Phase.METEOR_DIVE) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.DIVE,
                        horse.m_20182_(), 7.0F);
            }
        }

        /**
         * Steps: release the claim, stop or forget the sound, send the stop cue, discard the
         * spear, restore the commander if he still exists, and discard the horse.
         * removeImmediately (shutdown) skips the stop packets, the lock's finished mark and the
         * horse's farewell particles.
         */
        private void cleanup(boolean removeImmediately) {
            UUID ownerId = ownerId();
            if (ownerId != null) {
                LegionWarCouncil.unclaim(ownerId, commander.m_20148_());
            }
            if (removeImmediately) {
                soundListeners.clear();
            } else {
                stopSkillSound();
            }
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOP,
                    horse.m_20182_(), 0.0F);
            if (spear != null && !spear.isRemoved()) {
                spear.discard();
            }
            // The previous AI and invulnerability flags go back, flight is turned off and motion
            // is zeroed, so the commander resumes from where he stands.
            if (!commander.m_213877_()) {
                restoreOriginalWeapon();
                if (commander.m_20202_() == horse) {
                    commander.m_8127_();
                }
                commander.m_21557_(commanderWasNoAi);
                commander.m_20331_(commanderWasInvulnerable);
                commander.m_20242_(false);
                commander.m_20256_(Vec3.f_82478_);
                commander.f_19864_ = true;
                if (!removeImmediately) {
                    MountedUltimateLock.markFinished(commander);
                }
            }
            if (!horse.m_213877_()) {
                horse.m_30665_(false);
                if (!removeImmediately) {
                    level.m_8767_(ParticleTypes.f_123759_, horse.m_20185_(), horse.m_20186_() + 0.6D,
                            horse.m_20189_(), 18, 0.7D, 0.6D, 0.7D, 0.04D);
                }
                horse.m_146870_();
            }
        }

        /**
         * Spaces particles evenly around the circle: 24 particles are 15° apart, all at 0.08 above
         * the center.
         */
        private void spawnRing(Vec3 center, double radius, SimpleParticleType particle, int particleCount) {
            for (int index = 0; index < particleCount; index++) {
                double angle = Math.PI * 2.0D * index / particleCount;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                        center.f_82480_ + 0.08D, center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        private void spawnContractingFireRing(Vec3 center, double radius, double angleOffset, int particleCount) {
            for (int index = 0; index < particleCount; index++) {
                double angle = angleOffset + Math.PI * 2.0D * index / particleCount;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                double wave = Math.sin((spearEmbeddedTick * 0.25D) + angle * 3.0D) * 0.12D;
                level.m_8767_(ParticleTypes.f_123744_, x, center.f_82480_ + 0.18D + wave, z,
                        1, 0.0D, 0.025D, 0.0D, 0.0D);
                if ((index & 1) == 0) {
                    level.m_8767_(ParticleTypes.f_175834_, x,
                            center.f_82480_ + 0.42D + wave, z, 1, 0.0D, 0.02D, 0.0D, 0.0D);
                }
            }
        }

        /**
         * Returns zero when the horizontal gap is under about 0.032 blocks (squared length 0.001).
         * Callers test for that zero and substitute a fallback direction.
         */
        private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
            Vec3 direction = to.m_82546_(from).m_82542_(1.0D, 0.0D, 1.0D);
            return direction.m_82556_() < 0.001D ? Vec3.f_82478_ : direction.m_82541_();
        }

        private static double horizontalDistance(Vec3 first, Vec3 second) {
            double deltaX = first.f_82479_ - second.f_82479_;
            double deltaZ = first.f_82481_ - second.f_82481_;
            return Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        }
    }

}
