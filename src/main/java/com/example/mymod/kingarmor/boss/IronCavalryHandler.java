/*
 * Runs a timed mounted charge skill: a player, a legion skeleton or an encounter boss is put on a
 * temporary armored horse for up to 422 ticks. Each start method builds a Cast, registers it in
 * CASTS under the actor's UUID, and spawns and seats the horse. The server tick then moves every
 * cast through a standing stomp, a steered run with collision hits, glaive strikes and rear-up
 * stomps, and a closing finisher. Forge event handlers block the rider's other actions, scale
 * damage taken, hold the horse in place, and end casts when the rider logs out, dies, changes
 * dimension, or the level unloads or the server stops. Ending a started cast removes it from CASTS
 * and then calls cleanup, which dismounts the actor, restores it and discards the horse.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionWarCouncil;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.relic.BlazingSunCooldown;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.OldKingdomCombat;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.IronCavalryStatePacket;
import com.example.mymod.networking.IronCavalryVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * All state lives in static HashMap and HashSet fields shared by the event handlers and the server
 * tick. Each actor UUID maps to at most one Cast at a time.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IronCavalryHandler {
    /**
     * Persistent-data flag set on every spawned skill horse. onMount, onKnockback, onEntityJoin
     * and canHarm read it to tell these horses apart from ordinary ones.
     */
    public static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:iron_cavalry_mount";
    /**
     * Game time at which a non-player actor may cast again. Players keep their cooldown in
     * BlazingSunCooldown instead.
     */
    private static final String NEXT_CAST_KEY = "fantasyweapons:iron_cavalry_ready_at";
    /**
     * Cast ages count up from 1 on the first tick. Ages 1 to 35 are the stand phase, 36 to 399 the
     * run (braking from 380), and 400 onward the finisher, with its stomp at 406 and sweep at 412.
     * tick returns false once age reaches 422.
     */
    private static final int TOTAL_TICKS = 400;
    private static final int STOMP_TICK = 32;
    private static final int RUN_START_TICK = 36;
    private static final int BRAKE_START_TICK = 380;
    private static final int FINISH_STOMP_TICK = 406;
    private static final int FINISH_SWEEP_TICK = 412;
    private static final int FINISH_END_TICK = 422;
    /**
     * Ticks between glaive actions: NPCs wait 40 and players 30. Both count from the tick the
     * previous strike or re-stomp went off.
     */
    private static final int GLAIVE_CHARGE_TICKS = 40;
    public static final int PLAYER_GLAIVE_CHARGE_TICKS = 30;
    /**
     * A player input that arrives at most this many ticks before the glaive is ready is stored and
     * replayed, not rejected.
     */
    private static final int PLAYER_INPUT_BUFFER_TICKS = 8;
    private static final int GLAIVE_WINDUP_TICKS = 10;
    private static final int RE_STOMP_WINDUP_TICKS = 8;
    /**
     * Cooldown after a cast starts: 500 ticks for players and the king boss, 600 for other NPCs.
     * cooldownTicks raises an arena boss to 560, and start may jitter the value for actors with an
     * OwnerUUID.
     */
    private static final int PLAYER_AND_KING_COOLDOWN_TICKS = 500;
    private static final int COMMANDER_COOLDOWN_TICKS = 600;
    /**
     * Scale for damage taken while casting by players and NewKingBossEntity actors. Other actors
     * get 0.65000004 in onDamage.
     */
    private static final float DAMAGE_MULTIPLIER = 0.60F;
    /**
     * Minimum ticks between two collision hits on the same target, tracked per target in
     * Cast.collisionHits.
     */
    private static final int COLLISION_COOLDOWN_TICKS = 15;
    /**
     * Run speed ceiling in blocks per tick. It rises from RUN_SPEED to MAX_RUN_SPEED as
     * straightRunTicks climbs from 0 to 40.
     */
    private static final double RUN_SPEED = 0.59D;
    private static final double MAX_RUN_SPEED = 0.66D;
    /**
     * Applied to both actor and horse while casting and restored in cleanup. clearAhead also
     * probes up to floor(5.0) = 5 one-block rises with this value.
     */
    private static final float SKILL_STEP_HEIGHT = 5.0F;
    /**
     * Horizontal inflation of the horse's box used as the collision lane in collisionAttack. The
     * vertical inflation is 0.65.
     */
    private static final double COLLISION_RADIUS = 1.35D;
    private static final double GLAIVE_RADIUS = 6.5D;
    /**
     * Active casts by actor UUID. Removal uses remove(key, value) wherever possible, so only the
     * caller that actually removed a cast runs its cleanup.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * Horse UUIDs allowed through onEntityJoin while createCast is adding them, before the cast is
     * fully set up.
     */
    private static final Set<UUID> SPAWNING_MOUNTS = new HashSet<>();
    /**
     * Actor UUIDs whose cleanup is dismounting them right now. onMount lets that dismount through
     * instead of cancelling it.
     */
    private static final Set<UUID> CLEANING_ACTORS = new HashSet<>();
    /**
     * Action lock registered for player casters. It is re-registered every server tick and on
     * start, and removed in cleanup.
     */
    private static final ActionLockSource PLAYER_ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.IRON_CAVALRY; }
        @Override public int priority() { return 100; }
        @Override public int lockedHotbarSlot(ServerPlayer player) {
            // Reports the hotbar slot captured when the cast was built. Returns -1 when the player
            // has no cast.
            Cast cast = CASTS.get(player.m_20148_());
            return cast == null ? -1 : cast.lockedHotbarSlot;
        }
        // The lock stays valid only while the player still has an entry in CASTS.
        @Override public boolean isStillValid(ServerPlayer player) { return isActive(player); }
    };
    private static final DustParticleOptions IRON = new DustParticleOptions(new Vector3f(0.48F, 0.50F, 0.52F), 1.15F);
    private static final DustParticleOptions DARK_GOLD = new DustParticleOptions(new Vector3f(0.72F, 0.43F, 0.10F), 1.35F);
    private static final DustParticleOptions BRIGHT_GOLD = new DustParticleOptions(new Vector3f(1.00F, 0.73F, 0.20F), 1.45F);

    private IronCavalryHandler() {
    }

    /**
     * Starts a cast for a player holding MyMod.BLAZING_SUN. Every check must pass: no Blazing Sun
     * cooldown, no running cavalry or player meteor cast, MountedUltimateLock ready, and
     * ActionLockManager allowing the lock. The encounter id is passed through, so the cast is tied
     * to the player's current encounter if any. Returns false without side effects if createCast
     * fails.
     */
    public static boolean tryStartPlayer(ServerPlayer player) {
        if (!player.m_21205_().m_150930_(MyMod.BLAZING_SUN.get()) || BlazingSunCooldown.isActive(player) || isActive(player)
                || PlayerMeteorFallHandler.isActive(player) || !MountedUltimateLock.isReady(player)) return false;
        if (!ActionLockManager.canStart(player, ActionLockIds.IRON_CAVALRY)) return false;
        Cast cast = createCast(player.m_284548_(), player, null, NewKingEncounterManager.encounterId(player).orElse(null), true);
        if (cast == null) return false;
        start(cast);
        // Runs only after start, so RoyalSpearPin sees a cast that is already registered and
        // mounted.
        RoyalSpearPin.onEscapeStarted(player);
        return true;
    }

    /**
     * Legion entry point. The skeleton must be in a ServerLevel, be high rank, carry the
     * LegionType tag value jinjun, be allowed to target a living target, and pass canStartNpc,
     * whose cooldown check may seed NEXT_CAST_KEY.
     */
    public static boolean tryStartLegion(Skeleton skeleton, LivingEntity target) {
        if (!(skeleton.m_9236_() instanceof ServerLevel level) || target == null || !target.m_6084_()
                || !LegionManager.isHighRank(skeleton) || !"jinjun".equals(skeleton.getPersistentData().m_128461_("LegionType"))
                || !LegionRelations.canTarget(skeleton, target) || !canStartNpc(skeleton)) return false;
        Cast cast = createCast(level, skeleton, target.m_20148_(), null, false);
        if (cast == null) return false;
        start(cast);
        GuardVoiceHandler.playRandomAttackVoice(skeleton);
        return true;
    }

    /**
     * Encounter entry point. It reserves the encounter's major slot for FINISH_END_TICK (422)
     * ticks before building the cast. If createCast fails, the reservation is released so the slot
     * is not held by a cast that never existed.
     */
    static boolean tryStartBoss(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
        if (target == null || !target.m_6084_() || !canStartNpc(actor)
                || !encounter.majorAvailable() || !encounter.tryReserveMajor(actor, FINISH_END_TICK)) return false;
        // The boss is equipped for RoyalDuelMove.CAVALRY before createCast runs, so the weapon is
        // set even if the spawn later fails.
        if (actor instanceof NewKingBossEntity boss) NewKingWeapons.equip(boss, RoyalDuelMove.CAVALRY);
        Cast cast = createCast(encounter.level(), actor, target.m_20148_(), encounter.id(), false);
        if (cast == null) {
            encounter.releaseMajor(actor);
            return false;
        }
        start(cast);
        if (actor instanceof OldKingdomLegionEntity legion && legion.isChampion()) GuardVoiceHandler.playRandomAttackVoice(legion);
        return true;
    }

    /**
     * Called per encounter and acts only in THRONE_UNSTEADY. Outside a sandbox it also needs a
     * free major slot. The boss tries at most once every 10 values of f_19797_, and only if the
     * selector picks the iron skill. The selected target (within 52 blocks) must be at least 7
     * blocks away, so the charge has room to run.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        if (encounter.phase() != NewKingEncounterPhase.THRONE_UNSTEADY
                || (!encounter.isSandbox() && !encounter.majorAvailable())) return;
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || boss.f_19797_ % 10 != 0 || !canStartNpc(boss)
                || !MountedUltimateSelector.selectsIron(boss, true, DungeonMeteorFallAbility.isCooldownReady(boss))) return;
        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 52.0D, boss.m_5448_());
        if (target == null || boss.m_20270_(target) < 7.0D) return;
        // kingOverride is set only for the tryStartBoss call and reset in finally. A throwing
        // start therefore cannot leave it set for other encounters.
        NewKingEncounter.kingOverride = encounter.isSandbox();
        try {
            tryStartBoss(encounter, boss, target);
        } finally {
            NewKingEncounter.kingOverride = false;
        }
    }

    /**
     * True while the actor has an entry in CASTS, including during its stand and finisher phases.
     */
    public static boolean isActive(LivingEntity actor) {
        return CASTS.containsKey(actor.m_20148_());
    }

    /**
     * Readiness check for legion AI. Like canStartNpc's cooldown check, it may seed NEXT_CAST_KEY
     * on first use and return false.
     */
    public static boolean isReadyForLegion(Skeleton skeleton) {
        return !isActive(skeleton) && !isMeteorActive(skeleton)
                && MountedUltimateLock.isReady(skeleton) && isSkillCooldownReady(skeleton);
    }

    /**
     * A missing NEXT_CAST_KEY is treated as not ready: the key is seeded at now + 100 + a random
     * offset and false is returned. The offset bound is 261 when the OwnerUUID check passes and
     * 101 otherwise. For example, at game time 1000 with an offset of 50, the first cast becomes
     * possible at 1150.
     */
    static boolean isSkillCooldownReady(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) return !BlazingSunCooldown.isActive(player);
        long now = actor.m_9236_().m_46467_();
        if (!actor.getPersistentData().m_128441_(NEXT_CAST_KEY)) {
            int randomWindow = actor.getPersistentData().m_128403_("OwnerUUID") ? 261 : 101;
            actor.getPersistentData().m_128356_(NEXT_CAST_KEY,
                    now + 100L + actor.m_217043_().m_188503_(randomWindow));
            return false;
        }
        return now >= actor.getPersistentData().m_128454_(NEXT_CAST_KEY);
    }

    /**
     * Player input hook. Returns true if a glaive strike started or was buffered, and false if
     * there is no cast or the timing does not allow one.
     */
    public static boolean requestPlayerStrike(ServerPlayer player) {
        Cast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.requestStrike(player);
    }

    /**
     * Player input hook for the rear-up re-stomp, with the same true and false meaning as
     * requestPlayerStrike.
     */
    public static boolean requestPlayerStomp(ServerPlayer player) {
        Cast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.requestStomp(player);
    }

    /**
     * Ends every cast tied to the encounter id. cancelOwnedBy works the same way for owner ids,
     * both with the non-silent cleanup.
     */
    public static void cancelEncounter(UUID id) { cancelMatching(cast -> id.equals(cast.encounterId)); }
    public static void cancelInArea(ServerLevel level, AABB bounds) {
        // A cast matches if either its horse's position or the actor's last recorded position lies
        // inside the bounds in the same level. A cast whose actor has moved away from the horse
        // can still be caught.
        cancelMatching(cast -> cast.level == level && (bounds.m_82390_(cast.horse.m_20182_())
                || bounds.m_82390_(cast.lastActorPosition)));
    }
    public static void cancelOwnedBy(UUID ownerId) { cancelMatching(cast -> ownerId.equals(cast.ownerId)); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works only at END phase and skips the copy when nothing is active.
        if (event.phase != TickEvent.Phase.END || CASTS.isEmpty()) return;
        // Iterates over a snapshot, because tick, damage and cleanup can add or remove CASTS
        // entries during the loop.
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            UUID actorId = entry.getKey();
            Cast cast = entry.getValue();
            // Skips an entry already removed or replaced earlier in this same pass.
            if (CASTS.get(actorId) != cast) continue;
            if (cast.actor() instanceof ServerPlayer playerActor) {
                // The lock is registered again every tick, so the player stays locked even if
                // ActionLockManager dropped it.
                ActionLockManager.register(playerActor, PLAYER_ACTION_LOCK);
            }
            // A cast whose tick returns false is removed and cleaned up. remove(key, value) keeps
            // a cast that another path already removed from being cleaned twice.
            if (!cast.tick() && CASTS.remove(actorId, cast)) cast.cleanup(false);
        }
    }

    /**
     * This and the next handlers run at HIGHEST priority and cancel melee, block breaking and
     * block or item interaction for players with an active cast.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) { cancelInteraction(event); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) { cancelInteraction(event); }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) { cancelInteraction(event); }

    /**
     * Only dismounts are considered. A rider cannot leave a flagged skill horse while casting,
     * except when cleanup itself dismounts and has put the rider in CLEANING_ACTORS.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting()) return;
        if (event.getEntityMounting() instanceof LivingEntity rider
                && event.getEntityBeingMounted() instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)
                && isActive(rider) && !CLEANING_ACTORS.contains(rider.m_20148_())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        LivingEntity entity = event.getEntity();
        // Casting actors and every flagged skill horse ignore knockback, whether or not the
        // horse's cast is still running.
        if (isActive(entity) || entity instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) event.setCanceled(true);
    }

    /**
     * Runs at HIGH priority. Damage to a casting actor is scaled unless it is true damage or the
     * OCHOKOCHI_TOLL type, which pass at full value.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingHurtEvent event) {
        if (!isActive(event.getEntity()) || TrueDamageService.isTrueDamage(event.getSource())
                || event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) return;
        LivingEntity target = event.getEntity();
        DamageMitigation.scale(event, target instanceof Player || target instanceof NewKingBossEntity
                ? DAMAGE_MULTIPLIER : 0.65000004F);
    }

    /**
     * Server-side only. A flagged horse may join the level only when a running cast owns it or
     * createCast is adding it right now. Any other flagged horse joining, such as one loaded back
     * with its saved persistent data, is refused.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Horse horse)
                || !horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY)) return;
        boolean active = CASTS.values().stream().anyMatch(cast -> cast.horse.m_20148_().equals(horse.m_20148_()));
        if (!active && !SPAWNING_MOUNTS.contains(horse.m_20148_())) event.setCanceled(true);
    }

    /**
     * Logout, login, dimension change and death all end the entity's cast with the non-silent
     * cleanup. Login clears any cast left under that UUID.
     */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) { cancelActor(e.getEntity()); }
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) { cancelActor(e.getEntity()); }
    @SubscribeEvent public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) { cancelActor(e.getEntity()); }
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) { cancelActor(event.getEntity()); }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Level unload cleans up silently: no lock-finish mark, END packet, sounds or particles
        // for casts in that level.
        if (event.getLevel() instanceof ServerLevel level) cancelMatching(cast -> cast.level == level, true);
    }

    /**
     * CASTS is cleared before cleanup runs, so anything triggered during cleanup already sees
     * every cast as gone.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        List<Cast> casts = new ArrayList<>(CASTS.values());
        CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
        SPAWNING_MOUNTS.clear();
        CLEANING_ACTORS.clear();
    }

    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) event.setCanceled(true);
    }

    /**
     * Shared NPC start checks. The actor must be alive, not m_20159_, not already casting, free of
     * super armor, leap and any meteor skill, MountedUltimateLock-ready and off cooldown.
     * isSkillCooldownReady comes last, so a missing cooldown key is only seeded after every other
     * check has passed.
     */
    private static boolean canStartNpc(LivingEntity actor) {
        return actor.m_6084_() && !actor.m_20159_() && !isActive(actor)
                && !NewKingAbilityRuntime.hasSuperArmor(actor)
                && !BlazingSunLeapHandler.isActive(actor)
                && !isMeteorActive(actor)
                && MountedUltimateLock.isReady(actor)
                && isSkillCooldownReady(actor);
    }

    /**
     * Checks the meteor skill that fits the actor type: the player handler for players, the legion
     * handler for skeletons, then the dungeon ability for any actor the earlier checks did not
     * match.
     */
    private static boolean isMeteorActive(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) return PlayerMeteorFallHandler.isActive(player);
        if (actor instanceof Skeleton skeleton && MeteorFallHandler.isActive(skeleton)) return true;
        return DungeonMeteorFallAbility.isActive(actor);
    }

    /**
     * Builds, spawns and seats the horse, and returns the registered cast or null. The horse is an
     * untamed-looking black horse carrying SkillBarding armor and 60 health where the attribute
     * exists. It is flagged with TEMPORARY_MOUNT_KEY and NoDrops, and tagged with the owner and
     * encounter when known. It is placed on the actor with pitch 0.
     */
    private static Cast createCast(ServerLevel level, LivingEntity actor, UUID targetId,
                                   UUID encounterId, boolean playerControlled) {
        if (actor.m_20159_() || !MountedUltimateLock.isReady(actor)) return null;
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) return null;
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        if (horse.m_21051_(Attributes.f_22276_) != null) {
            horse.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
            horse.m_21153_(60.0F);
        }
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("NoDrops", true);
        UUID ownerId = resolveOwner(actor);
        if (ownerId != null) {
            horse.m_30586_(ownerId);
            horse.getPersistentData().m_128379_("IsKingGuard", true);
            horse.getPersistentData().m_128362_("OwnerUUID", ownerId);
        }
        if (encounterId != null) horse.getPersistentData().m_128362_("fantasyweapons:new_king_encounter", encounterId);
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), actor.m_146908_(), 0.0F);
        // Refuses to start if the horse's box collides with blocks at the actor's position.
        // Nothing has been registered yet, so returning null needs no rollback.
        if (level.m_186434_(horse, horse.m_20191_()).iterator().hasNext()) return null;
        Cast cast = new Cast(level, actor, horse, targetId, encounterId, ownerId, playerControlled);
        // putIfAbsent guards against a second cast for the same actor. The losing horse is
        // discarded before it ever joins the level.
        if (CASTS.putIfAbsent(actor.m_20148_(), cast) != null) {
            horse.m_146870_();
            return null;
        }
        // The join handler lets this mount in only while it is listed here.
        SPAWNING_MOUNTS.add(horse.m_20148_());
        try {
            // If the level rejects the horse or the actor cannot ride it, the cast is unregistered
            // and the horse discarded. cleanup is not called because start never ran.
            if (!level.m_7967_(horse) || !actor.m_7998_(horse, true)) {
                CASTS.remove(actor.m_20148_(), cast);
                horse.m_146870_();
                return null;
            }
            return cast;
        } catch (RuntimeException exception) {
            CASTS.remove(actor.m_20148_(), cast);
            if (!horse.m_213877_()) horse.m_146870_();
            throw exception;
        } finally {
            SPAWNING_MOUNTS.remove(horse.m_20148_());
        }
    }

    /**
     * Runs only on a cast that is already registered and mounted. Sets cooldowns and effects, then
     * registers the player lock at once instead of waiting for the next server tick.
     */
    private static void start(Cast cast) {
        cast.start();
        if (cast.actor() instanceof ServerPlayer playerActor) {
            ActionLockManager.register(playerActor, PLAYER_ACTION_LOCK);
        }
    }

    /**
     * Players own their own horse. Other actors use their legion owner, or null if they have none.
     */
    private static UUID resolveOwner(LivingEntity actor) {
        if (actor instanceof ServerPlayer player) return player.m_20148_();
        return LegionRelations.ownerId(actor).orElse(null);
    }

    /**
     * Removes by key alone and passes the live entity in, so cleanup can restore this actor even
     * when a level lookup by UUID would no longer find it.
     */
    static void cancelActor(LivingEntity actor) {
        Cast cast = CASTS.remove(actor.m_20148_());
        if (cast != null) cast.cleanup(false, actor);
    }

    private static void cancelMatching(Predicate<Cast> predicate) { cancelMatching(predicate, false); }
    /**
     * Uses the same snapshot-and-remove(key, value) pattern as onServerTick, so a cast matched
     * here is cleaned up exactly once.
     */
    private static void cancelMatching(Predicate<Cast> predicate, boolean silent) {
        for (Map.Entry<UUID, Cast> entry : List.copyOf(CASTS.entrySet())) {
            Cast cast = entry.getValue();
            if (predicate.test(cast) && CASTS.remove(entry.getKey(), cast)) cast.cleanup(silent);
        }
    }

    /**
     * Never harms dead entities, the attacker itself, an entity whose m_20202_ is the attacker, or
     * any skill horse. The faction rule is then chosen by attacker type, with the entity's own
     * m_6779_ check as the final fallback.
     */
    private static boolean canHarm(LivingEntity attacker, LivingEntity victim) {
        if (!victim.m_6084_()
                || victim == attacker || victim.m_20202_() == attacker
                || (victim instanceof Horse horse
                && horse.getPersistentData().m_128471_(TEMPORARY_MOUNT_KEY))) return false;
        if (attacker instanceof ServerPlayer player) return OldKingdomCombat.canHarm(player, victim);
        if (attacker instanceof Skeleton skeleton && LegionRelations.isLegionMember(skeleton)) {
            return LegionRelations.canTarget(skeleton, victim);
        }
        if (attacker instanceof BossFactionEntity boss) return NewKingCombatRules.canBossHarm(boss, victim);
        return attacker.m_6779_(victim);
    }

    /**
     * Heavy targets take damage from every attack here but are never pushed by the cast's
     * knockback.
     */
    private static boolean isHeavyTarget(LivingEntity entity) {
        return entity instanceof NewKingBossEntity
                || entity instanceof OldKingdomLegionEntity legion && legion.isChampion()
                || entity instanceof ExpeditionLegionEntity expedition && expedition.isCaptain()
                || entity instanceof EnderDragon || entity instanceof WitherBoss
                || entity instanceof ElderGuardian || entity instanceof Warden
                || entity instanceof Skeleton skeleton && LegionManager.isHighRank(skeleton);
    }

    /**
     * Damage source by actor kind: player attack for players, mob attack for mobs, and the generic
     * source from m_269264_ otherwise.
     */
    private static DamageSource physicalSource(ServerLevel level, LivingEntity actor) {
        if (actor instanceof ServerPlayer player) return level.m_269111_().m_269075_(player);
        if (actor instanceof Mob mob) return level.m_269111_().m_269333_(mob);
        return level.m_269111_().m_269264_();
    }

    private static SoundSource soundSource(LivingEntity actor) {
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Per-cast state, owned by CASTS until removal. Times such as glaiveReadyAt, strikeAt,
     * rearUntil and actionCommitUntil are ages of this cast, not game time. strikeAt is -1 when no
     * attack is being wound up. bufferedAction is 0 for none, 1 for strike and 2 for re-stomp.
     */
    private static final class Cast {
        private final ServerLevel level;
        private final UUID actorId;
        private final int actorEntityId;
        private final Horse horse;
        private final UUID targetId;
        private final UUID encounterId;
        private final UUID ownerId;
        private final boolean playerControlled;
        /**
         * Captured at construction so cleanup can restore the mob's AI flag and both step heights
         * after start overrides them.
         */
        private final boolean originalNoAi;
        private final float originalActorStepHeight;
        private final float originalHorseStepHeight;
        /**
         * Hotbar slot the player held at construction, or -1 for NPCs. tick forces the player back
         * onto it.
         */
        private final int lockedHotbarSlot;
        /**
         * Target UUID to the age of its last collision hit. Entries older than 80 ticks are pruned
         * after each collisionAttack.
         */
        private final Map<UUID, Integer> collisionHits = new HashMap<>();
        private Vec3 lastActorPosition;
        private Vec3 npcRoutePoint;
        private float desiredYaw;
        private double currentSpeed;
        private double verticalSpeed;
        private int age;
        /**
         * The first glaive action becomes possible when the run begins, at age 36.
         */
        private int glaiveReadyAt = RUN_START_TICK;
        private int strikeAt = -1;
        private int strikeVariant = -1;
        private int strikeSequence;
        private int strikeRecoveryUntil = -1;
        private int bufferedAction;
        private int rearUntil = -1;
        private int blockedTicks;
        private int routeFailures;
        private int straightRunTicks;
        private int nextTacticalUpdate;
        private int nextRouteSafetyCheck;
        private int noEnemyTicks;
        private int actionCommitUntil;
        private IronCavalryTactics.Snapshot tacticalSnapshot;
        private boolean routeSafeAhead = true;
        private boolean stomped;
        private boolean preparingReStomp;
        private boolean returningToFormation;
        private boolean waitingAtFormation;
        private boolean abortRequested;
        private boolean cleaned;
        private boolean finisherStarted;
        private boolean finisherEmpowered;
        private boolean finisherStomped;
        private boolean finisherSwept;

        /**
         * When a target is known and not on the same spot, the horse starts facing it, and NPC
         * routing aims 6 blocks past the target so the charge carries through. A player target, or
         * none, leaves the actor's yaw and a null route point.
         */
        private Cast(ServerLevel level, LivingEntity actor, Horse horse, UUID targetId,
                     UUID encounterId, UUID ownerId, boolean playerControlled) {
            this.level = level;
            this.actorId = actor.m_20148_();
            this.actorEntityId = actor.m_19879_();
            this.horse = horse;
            this.targetId = targetId;
            this.encounterId = encounterId;
            this.ownerId = ownerId;
            this.playerControlled = playerControlled;
            this.originalNoAi = actor instanceof Mob mob && mob.m_21525_();
            this.originalActorStepHeight = actor.m_274421_();
            this.originalHorseStepHeight = horse.m_274421_();
            this.lockedHotbarSlot = actor instanceof ServerPlayer player
                    ? player.m_150109_().f_35977_ : -1;
            this.lastActorPosition = actor.m_20182_();
            this.desiredYaw = actor.m_146908_();
            this.currentSpeed = 0.16D;
            LivingEntity target = targetId == null ? null : living(targetId);
            if (target != null) {
                Vec3 toTarget = horizontal(target.m_20182_().m_82546_(actor.m_20182_()));
                if (toTarget.m_82556_() > 0.01D) {
                    this.desiredYaw = yaw(toTarget);
                    this.npcRoutePoint = target.m_20182_().m_82549_(toTarget.m_82490_(6.0D));
                }
            }
        }

        /**
         * Applies the cooldown at the moment the cast starts, not when it ends. Players reset
         * BlazingSunCooldown; others store now plus cooldown in NEXT_CAST_KEY. For example, a
         * legion commander starting at game time 2000 can cast again at 2600, before any jitter.
         */
        private void start() {
            LivingEntity actor = actor();
            if (actor == null) return;
            int cooldown = cooldownTicks(actor);
            if (actor.getPersistentData().m_128403_("OwnerUUID")) {
                cooldown = (int) LegionWarCouncil.jitter(actor.m_217043_(), cooldown);
            }
            if (actor instanceof ServerPlayer player) {
                BlazingSunCooldown.reset(player, cooldown);
            } else {
                actor.getPersistentData().m_128356_(NEXT_CAST_KEY, level.m_46467_() + cooldown);
            }
            if (actor instanceof NewKingBossEntity boss) boss.setWarning(4);
            // Mob navigation is cleared and m_21557_(true) is applied so the horse movement in
            // this class drives the mob. cleanup later restores the saved flag.
            if (actor instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_21557_(true);
            }
            actor.m_5810_();
            actor.m_20256_(Vec3.f_82478_);
            actor.m_274367_(SKILL_STEP_HEIGHT);
            horse.m_274367_(SKILL_STEP_HEIGHT);
            horse.m_30665_(true);
            horse.m_247525_();
            horse.m_20242_(false);
            horse.m_20256_(Vec3.f_82478_);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_,
                    soundSource(actor), 1.45F, 0.82F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_,
                    soundSource(actor), 1.25F, 0.68F);
            renderFormationWarning(actor);
            visual(IronCavalryVisualPacket.Visual.START, horse.m_20182_(), horse.m_146908_());
            if (actor instanceof ServerPlayer player) sync(player, IronCavalryStatePacket.State.START);
        }

        /**
         * Returns false to end the cast when the actor is gone or dead, either entity left the
         * level, the actor is no longer riding this horse, or the actor fell more than 16 below
         * m_141937_(). Otherwise it advances age and runs one phase.
         */
        private boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_() || actor.m_213877_() || actor.m_9236_() != level
                    || horse.m_213877_() || horse.m_9236_() != level
                    || actor.m_20202_() != horse || actor.m_20186_() < level.m_141937_() - 16.0D) return false;
            // Stored every valid tick. cancelInArea and formationPoint fall back to it when the
            // actor cannot be found.
            lastActorPosition = actor.m_20182_();
            age++;
            actor.f_19789_ = 0.0F;
            actor.m_5810_();
            // A player who switched slots is forced back and told the slot by packet, so the held
            // item stays the one the cast started with.
            if (actor instanceof ServerPlayer player
                    && lockedHotbarSlot >= 0 && player.m_150109_().f_35977_ != lockedHotbarSlot) {
                player.m_150109_().f_35977_ = lockedHotbarSlot;
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(lockedHotbarSlot));
            }

            if (age < RUN_START_TICK) tickStand(actor);
            else if (age < TOTAL_TICKS) tickRun(actor);
            else tickFinisher(actor);
            // Also stops when an attack's side effects cleaned the cast, when NPC routing gave up,
            // or after the finisher ends at age 422.
            return !cleaned && !abortRequested && age < FINISH_END_TICK;
        }

        /**
         * Runs for ages 400 to 421. Its first tick decides whether the finisher is empowered,
         * meaning the glaive was ready at age 400, and cancels any wound-up strike. The horse then
         * stays in place with only vertical physics. The stomp always happens at 406; the sweep at
         * 412 only when empowered.
         */
        private void tickFinisher(LivingEntity actor) {
            if (!finisherStarted) {
                finisherStarted = true;
                finisherEmpowered = age >= glaiveReadyAt;
                strikeAt = -1;
                preparingReStomp = false;
                currentSpeed = 0.0D;
                verticalSpeed = 0.0D;
                horse.m_30665_(true);
                horse.m_247525_();
                horse.m_20256_(Vec3.f_82478_);
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_,
                        soundSource(actor), 1.15F, 0.74F);
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_,
                        soundSource(actor), 1.0F, 0.62F);
                visual(IronCavalryVisualPacket.Visual.FINISHER_WINDUP, horse.m_20182_(),
                        horse.m_146908_(), finisherEmpowered ? 1 : 0);
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
                }
            }

            updateVerticalPhysics();
            horse.m_6478_(MoverType.SELF, new Vec3(0.0D, verticalSpeed, 0.0D));
            // Vertical speed is zeroed after the move when f_19863_ is set or m_20096_ holds while
            // falling. The same reset follows the move in tickStand and tickRun.
            if (horse.f_19863_ || (horse.m_20096_() && verticalSpeed < 0.0D)) {
                verticalSpeed = 0.0D;
            }
            // Horizontal velocity is cleared each tick, so the horse travels only through the
            // explicit m_6478_ move.
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            actor.f_19789_ = 0.0F;

            if (!finisherStomped && age >= FINISH_STOMP_TICK) {
                finisherStomped = true;
                performSecondaryStomp(actor);
                if (cleaned) return;
            }
            if (finisherEmpowered && !finisherSwept && age >= FINISH_SWEEP_TICK) {
                finisherSwept = true;
                performFinisherSweep(actor);
            }
        }

        /**
         * Ages 1 to 35. The horse stays in place and shows particles every 5 ticks and a heading
         * line every 3 ticks from age 16. It performs the one opening stomp at age 32.
         */
        private void tickStand(LivingEntity actor) {
            updateVerticalPhysics();
            horse.m_6478_(MoverType.SELF, new Vec3(0.0D, verticalSpeed, 0.0D));
            if (horse.f_19863_
                    || (horse.m_20096_() && verticalSpeed < 0.0D)) {
                verticalSpeed = 0.0D;
            }
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            horse.m_30665_(true);
            if (age % 5 == 0) {
                level.m_8767_(IRON, horse.m_20185_(), horse.m_20186_() + 0.15D, horse.m_20189_(),
                        7, 0.8D, 0.08D, 0.8D, 0.01D);
                level.m_8767_(DARK_GOLD, horse.m_20185_(), horse.m_20186_() + 0.35D, horse.m_20189_(),
                        4, 0.55D, 0.28D, 0.55D, 0.01D);
            }
            if (age >= 16 && age % 3 == 0) renderDirectionWarning(actor);
            if (!stomped && age >= STOMP_TICK) {
                stomped = true;
                horse.m_30665_(false);
                stomp(actor);
                // The stomp can trigger handlers that end this cast, so nothing else runs after it
                // once cleaned is set.
                if (cleaned) return;
            }
        }

        /**
         * Ages 36 to 399. In order: steer toward desiredYaw (player view yaw or NPC route), detect
         * blockage, pick a speed, move the horse, then run the attacks before age 380. Attacks are
         * skipped while braking, so nothing new fires in the last 20 ticks of the run.
         */
        private void tickRun(LivingEntity actor) {
            // The horse shows its rear pose while a re-stomp winds up or until rearUntil, which
            // performMountStrikeStep and requestStomp set.
            horse.m_30665_(age < rearUntil || preparingReStomp);
            if (age == RUN_START_TICK) {
                visual(IronCavalryVisualPacket.Visual.RUN, horse.m_20182_(), horse.m_146908_());
                if (actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.GLAIVE_READY);
                }
            }
            if (playerControlled) {
                desiredYaw = actor.m_146908_();
            } else {
                tickNpcRoute(actor);
            }

            // The heading error is the wrapped angle between desired and current yaw. It sets both
            // the turn rate and the speed penalty.
            float error = Math.abs(Mth.m_14177_(desiredYaw - horse.m_146908_()));
            float turnRate = turnRate(error);
            float newYaw = Mth.m_14148_(horse.m_146908_(), desiredYaw, turnRate);
            horse.m_146922_(newYaw);
            horse.m_5618_(newYaw);
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), newYaw, 9.0F));
            // NPC bodies and heads follow the horse. A player keeps the view they aim with, and
            // only their body yaw is turned.
            if (!playerControlled) {
                actor.m_146922_(newYaw);
                actor.m_5618_(newYaw);
                actor.m_5616_(Mth.m_14148_(actor.m_6080_(), newYaw, 12.0F));
            } else {
                actor.m_5618_(newYaw);
            }

            Vec3 forward = forward(newYaw);
            // NPCs re-run the more costly route safety probe only every 3 ticks and reuse the last
            // result between probes. Standing at formation always counts as safe.
            if (!playerControlled && age >= nextRouteSafetyCheck) {
                nextRouteSafetyCheck = age + 3;
                routeSafeAhead = waitingAtFormation
                        || IronCavalryTactics.routeSafe(level, horse, forward, 3.6D);
            }
            boolean blocked = !waitingAtFormation && (!clearAhead(forward, 1.15D) || !routeSafeAhead);
            if (waitingAtFormation) {
                blockedTicks = 0;
                routeFailures = 0;
                straightRunTicks = 0;
            } else if (blocked) {
                blockedTicks++;
                straightRunTicks = 0;
                // An NPC that stays blocked for 2 ticks drops its wound-up attack, so it does not
                // fire into a wall.
                if (!playerControlled && strikeAt >= 0 && blockedTicks >= 2) cancelPreparedAttack();
                adjustAroundObstacle(actor, newYaw);
                // NPC escalation: at the 10th blocked tick it picks an escape route and commits 12
                // ticks. Past 24 it counts a route failure, resets the counter and picks again.
                // The third failure requests an abort, so tick ends the cast.
                if (!playerControlled && blockedTicks == 10) {
                    chooseEscapeRoute(actor, newYaw);
                    actionCommitUntil = Math.max(actionCommitUntil, age + 12);
                }
                if (!playerControlled && blockedTicks > 24) {
                    routeFailures++;
                    blockedTicks = 0;
                    chooseEscapeRoute(actor, newYaw);
                    if (routeFailures >= 3) {
                        abortRequested = true;
                        return;
                    }
                }
            } else {
                // Blocked ticks decay by 2 per clear tick; failures are forgiven only once the
                // counter is back to 0. Holding a heading within 10 degrees builds
                // straightRunTicks toward 40, and turning harder drains it by 3.
                blockedTicks = Math.max(0, blockedTicks - 2);
                if (blockedTicks == 0) routeFailures = 0;
                if (error <= 10.0F) straightRunTicks = Math.min(40, straightRunTicks + 1);
                else straightRunTicks = Math.max(0, straightRunTicks - 3);
            }
            // Slow down over the last ticks of the run before the finisher.
            double brake = age >= BRAKE_START_TICK ? Math.max(0.1D, (TOTAL_TICKS - age) / 20.0D) : 1.0D;
            // For example, 20 straight ticks with a 51.5 degree error give a base halfway between
            // 0.59 and 0.66, 0.625. turnSpeedMultiplier gives 0.89, so the ceiling is about 0.556
            // before braking.
            double speedCeiling = Mth.m_14139_(straightRunTicks / 40.0D, RUN_SPEED, MAX_RUN_SPEED)
                    * brake * turnSpeedMultiplier(error);
            if (waitingAtFormation) speedCeiling = 0.0D;
            if (blockedTicks > 0) speedCeiling *= 0.24D;
            double targetSpeed = speedCeiling;
            // Speed drops to 12 percent while a re-stomp winds up, 70 percent while a glaive winds
            // up, and 82 percent for 8 ticks of recovery after a strike.
            if (strikeAt >= 0) targetSpeed *= preparingReStomp ? 0.12D : 0.70D;
            else if (age < strikeRecoveryUntil) targetSpeed *= 0.82D;
            // The change in speed per tick is capped. For example, an NPC starting at 0.16 needs
            // 18 ticks to reach 0.59, and a player needs 13.
            currentSpeed = approachSpeed(currentSpeed, targetSpeed);
            updateVerticalPhysics();
            Vec3 motion = new Vec3(forward.f_82479_ * currentSpeed, verticalSpeed,
                    forward.f_82481_ * currentSpeed);
            horse.m_6478_(MoverType.SELF, motion);
            if (horse.f_19863_ || (horse.m_20096_() && verticalSpeed < 0.0D)) {
                verticalSpeed = 0.0D;
            }
            horse.m_20334_(0.0D, verticalSpeed, 0.0D);
            // f_19864_ is set after each manual move, as every other forced move in this class
            // does.
            horse.f_19864_ = true;
            actor.f_19789_ = 0.0F;

            // Each attack step checks cleaned, because damage may run handlers that end this cast
            // and discard the horse.
            if (age < BRAKE_START_TICK) {
                collisionAttack(actor, forward);
                if (cleaned) return;
                tickGlaive(actor, forward);
                if (cleaned) return;
                releaseBuffered(actor);
            }

            if (age % 8 == 0) {
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11977_,
                        soundSource(actor), 0.72F, 0.84F + actor.m_217043_().m_188501_() * 0.08F);
            }
            if (age > RUN_START_TICK && age < BRAKE_START_TICK && age % 20 == 0) {
                visual(IronCavalryVisualPacket.Visual.RUN, horse.m_20182_(), horse.m_146908_());
            }
            if (age == BRAKE_START_TICK) {
                level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11974_,
                        soundSource(actor), 1.0F, 0.78F);
            }
        }

        /**
         * Used by player input and by releaseBuffered. Passing -1 lets strikeSequence pick the
         * side.
         */
        private boolean requestStrike(LivingEntity actor) { return requestStrike(actor, -1); }
        /**
         * A buffered input returns true without starting anything. Otherwise a strike needs the
         * run phase before braking, a ready glaive and no wound-up attack. It then goes off 10
         * ticks later. The side is the low bit of the directive when given, or alternates by
         * strikeSequence: strikes 0, 1, 2 use sides 0, 1, 0.
         */
        private boolean requestStrike(LivingEntity actor, int directive) {
            if (buffer(1)) return true;
            if (age < RUN_START_TICK || age >= BRAKE_START_TICK
                    || age < glaiveReadyAt || strikeAt >= 0) return false;
            bufferedAction = 0;
            strikeAt = age + GLAIVE_WINDUP_TICKS;
            preparingReStomp = false;
            this.strikeVariant = directive >= 0 ? directive & 1 : strikeSequence & 1;
            strikeSequence++;
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
            }
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12516_,
                    soundSource(actor), 1.0F, 0.72F);
            visual(IronCavalryVisualPacket.Visual.GLAIVE_WINDUP, horse.m_20182_(),
                    horse.m_146908_(), strikeVariant);
            return true;
        }

        /**
         * Same gates and buffering as requestStrike. The re-stomp lands 8 ticks later, and the
         * horse shows its rear pose until 2 ticks after that.
         */
        private boolean requestStomp(LivingEntity actor) {
            if (buffer(2)) return true;
            if (age < RUN_START_TICK || age >= BRAKE_START_TICK
                    || age < glaiveReadyAt || strikeAt >= 0) return false;
            bufferedAction = 0;
            strikeAt = age + RE_STOMP_WINDUP_TICKS;
            preparingReStomp = true;
            rearUntil = strikeAt + 2;
            horse.m_30665_(true);
            horse.m_247525_();
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_WINDUP);
            }
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11972_,
                    soundSource(actor), 1.35F, 0.76F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11677_,
                    soundSource(actor), 1.05F, 0.62F);
            visual(IronCavalryVisualPacket.Visual.RE_STOMP_WINDUP, horse.m_20182_(),
                    horse.m_146908_());
            return true;
        }

        // Remembers a player input that arrives shortly before the glaive is ready again.
        private boolean buffer(int action) {
            if (!playerControlled || age >= BRAKE_START_TICK) return false;
            int frames = Math.max(glaiveReadyAt, age < RUN_START_TICK ? RUN_START_TICK : 0) - age;
            if (strikeAt >= 0 || frames <= 0 || frames > PLAYER_INPUT_BUFFER_TICKS) return false;
            bufferedAction = action;
            return true;
        }

        /**
         * Runs each run tick before braking. bufferedAction is cleared before replaying, so an
         * input that fails on replay is dropped and not retried.
         */
        private void releaseBuffered(LivingEntity actor) {
            if (bufferedAction == 0 || strikeAt >= 0
                    || age < glaiveReadyAt || age < RUN_START_TICK) return;
            int action = bufferedAction;
            bufferedAction = 0;
            if (action == 1) requestStrike(actor);
            else requestStomp(actor);
        }

        /**
         * Cancels a wound-up attack without changing glaiveReadyAt, so the cast can attack again
         * as soon as the path is clear.
         */
        private void cancelPreparedAttack() {
            strikeAt = -1;
            preparingReStomp = false;
            rearUntil = -1;
            horse.m_30665_(false);
        }

        /**
         * Fires the wound-up attack when its tick arrives. The recovery slowdown lasts 8 ticks,
         * and the next action waits 30 ticks for players or 40 for NPCs. For example, an NPC
         * strike requested at age 100 lands at 110 and allows another at 150.
         */
        private void tickGlaive(LivingEntity actor, Vec3 forward) {
            if (strikeAt < 0 || strikeAt - age > 0) return;
            strikeAt = -1;
            if (preparingReStomp) {
                preparingReStomp = false;
                performSecondaryStomp(actor);
            } else {
                performGlaiveStrike(actor, forward);
            }
            if (cleaned) return;
            strikeRecoveryUntil = age + 8;
            glaiveReadyAt = age + (playerControlled
                    ? PLAYER_GLAIVE_CHARGE_TICKS : GLAIVE_CHARGE_TICKS);
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.STRIKE_RECOVER);
            }
        }

        /**
         * The opening stomp hits every harmable enemy in a 5.25 block box around the actor for
         * fixed 5 damage. Non-heavy targets are pushed away from the horse, upward by 0.48 within
         * 2.2 blocks and 0.22 farther out. Targets that refuse the damage are not pushed.
         */
        private void stomp(LivingEntity actor) {
            Vec3 center = horse.m_20182_();
            DamageSource source = physicalSource(level, actor);
            for (LivingEntity target : enemies(actor, 5.25D)) {
                if (!allowsAttack(actor, horse, target)) continue;
                // f_19802_ is reset before every damage call in this class, including between the
                // physical and magic hits on one target.
                target.f_19802_ = 0;
                if (!target.m_6469_(source, RoyalDamage.fixed(actor, 5.0F))) continue;
                if (cleaned) return;
                if (!isHeavyTarget(target)) {
                    Vec3 push = horizontal(target.m_20182_().m_82546_(center));
                    double y = target.m_20182_().m_82554_(center) < 2.2D ? 0.48D : 0.22D;
                    target.m_5997_(push.f_82479_ * 0.90D, y, push.f_82481_ * 0.90D);
                }
            }
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11668_,
                    soundSource(actor), 1.7F, 0.62F);
            level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
                    soundSource(actor), 1.05F, 0.55F);
            level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_,
                    2, 1.0D, 0.1D, 1.0D, 0.0D);
            ring(center.m_82520_(0.0D, 0.12D, 0.0D), 5.2D, 56, DARK_GOLD);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.1D, center.f_82481_,
                    42, 2.8D, 0.22D, 2.8D, 0.05D);
            visual(IronCavalryVisualPacket.Visual.STOMP, center, horse.m_146908_());
        }

        /**
         * Targets in the lane around the horse take fixed 2 damage at most once per 15 ticks each.
         * The hit time is recorded before the damage call, so a refused or blocked hit still
         * starts the 15 tick wait.
         */
        private void collisionAttack(LivingEntity actor, Vec3 forward) {
            AABB lane = horse.m_20191_().m_82377_(COLLISION_RADIUS, 0.65D, COLLISION_RADIUS);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, lane,
                    candidate -> canHarm(actor, candidate))) {
                int lastHit = collisionHits.getOrDefault(target.m_20148_(), -1000);
                if (age - lastHit < COLLISION_COOLDOWN_TICKS) continue;
                if (!allowsAttack(actor, horse, target)) continue;
                collisionHits.put(target.m_20148_(), age);
                target.f_19802_ = 0;
                if (!target.m_6469_(physicalSource(level, actor), RoyalDamage.fixed(actor, 2.0F))) continue;
                if (cleaned) return;
                if (!isHeavyTarget(target)) {
                    Vec3 side = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    // A target exactly on the horse's centre has no offset to push along, so it is
                    // pushed perpendicular to the heading instead.
                    if (side.m_82556_() < 0.01D) side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
                    side = side.m_82541_();
                    target.m_5997_(side.f_82479_ * 0.48D, 0.12D, side.f_82481_ * 0.48D);
                }
            }
            collisionHits.entrySet().removeIf(entry -> age - entry.getValue() > 80);
        }

        /**
         * Hits targets in the front arc with a physical and a magic part and counts a target once
         * if either lands. Player casters add 10 percent of m_21223_() to the flat 10. For
         * example, a caster with 30 gives 13 plus RoyalDamage.madePhysical of 8.
         */
        private void performGlaiveStrike(LivingEntity actor, Vec3 forward) {
            DamageSource physical = physicalSource(level, actor);
            float physicalFlat = 10.0F + (actor instanceof ServerPlayer ? actor.m_21223_() * 0.10F : 0.0F);
            int hits = 0;
            // The side vector points to one side for variant 0 and to the other for variant 1.
            // Player-controlled casts use it to push victims sideways and slightly forward.
            Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_)
                    .m_82490_(strikeVariant == 0 ? 1.0D : -1.0D);
            for (LivingEntity target : enemies(actor, GLAIVE_RADIUS)) {
                if (!inGlaiveArc(target, forward)) continue;
                if (!allowsAttack(actor, actor, target)) continue;
                target.f_19802_ = 0;
                boolean hit = target.m_6469_(physical, RoyalDamage.fixed(actor,
                        physicalFlat + RoyalDamage.madePhysical(actor, 8.0F)));
                if (cleaned) return;
                target.f_19802_ = 0;
                hit |= target.m_6469_(RoyalDamage.magicSource(actor),
                        RoyalDamage.fixed(actor, RoyalDamage.keptMagic(actor, 8.0F)));
                if (cleaned) return;
                if (hit) {
                    hits++;
                    struck(target);
                    if (playerControlled && !isHeavyTarget(target)) {
                        target.m_5997_(side.f_82479_ * 0.55D + forward.f_82479_ * 0.20D, 0.18D,
                                side.f_82481_ * 0.55D + forward.f_82481_ * 0.20D);
                        target.f_19864_ = true;
                    }
                }
            }
            confirm(actor, hits);
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            // After the sound and particle setup, the horse lunges a short step toward the strike
            // side.
            performMountStrikeStep(forward);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                    soundSource(actor), 1.8F, 0.52F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_,
                    soundSource(actor), 1.25F, 0.72F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_12035_,
                    soundSource(actor), 1.15F, 0.68F);
            Vec3 impact = horse.m_20182_().m_82549_(forward.m_82490_(3.2D));
            level.m_8767_(ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_ + 0.18D, impact.f_82481_,
                    10, 2.2D, 0.14D, 2.2D, 0.035D);
            level.m_8767_(ParticleTypes.f_123759_, impact.f_82479_, impact.f_82480_ + 0.08D, impact.f_82481_,
                    7, 1.8D, 0.08D, 1.8D, 0.018D);
            visual(IronCavalryVisualPacket.Visual.GLAIVE_STRIKE, horse.m_20182_(),
                    horse.m_146908_(), strikeVariant);
        }

        /**
         * Used both by the run's re-stomp and by the finisher. It hits enemies within 5 blocks
         * that are level with the horse and not behind blocks, and sets targets on fire via
         * m_20254_(4) and EmberArenaStats. Non-heavy targets are thrown away from the horse, or
         * forward if they stand on its centre.
         */
        private void performSecondaryStomp(LivingEntity actor) {
            Vec3 center = horse.m_20182_();
            DamageSource source = physicalSource(level, actor);
            int hits = 0;
            for (LivingEntity target : enemies(actor, 5.0D)) {
                if (!canGroundStompTarget(target, center)) continue;
                if (!allowsAttack(actor, horse, target)) continue;
                target.f_19802_ = 0;
                boolean hit = target.m_6469_(source, RoyalDamage.fixed(actor,
                        5.0F + RoyalDamage.madePhysical(actor, 3.0F)));
                if (cleaned) return;
                target.f_19802_ = 0;
                hit |= target.m_6469_(RoyalDamage.magicSource(actor),
                        RoyalDamage.fixed(actor, RoyalDamage.keptMagic(actor, 3.0F)));
                if (cleaned) return;
                if (hit) {
                    hits++;
                    struck(target);
                    target.m_20254_(4);
                    EmberArenaStats.ignite(target, actor);
                    if (!isHeavyTarget(target)) {
                        Vec3 push = horizontal(target.m_20182_().m_82546_(center));
                        if (push.m_82556_() < 0.01D) push = forward(horse.m_146908_());
                        target.m_5997_(push.f_82479_ * 1.35D, 0.34D, push.f_82481_ * 1.35D);
                        target.f_19864_ = true;
                    }
                }
            }
            confirm(actor, hits);
            horse.m_30665_(false);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11668_,
                    soundSource(actor), 1.75F, 0.58F);
            level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11913_,
                    soundSource(actor), 1.15F, 0.72F);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.12D, center.f_82481_,
                    24, 2.3D, 0.16D, 2.3D, 0.04D);
            level.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_ + 0.18D, center.f_82481_,
                    14, 2.0D, 0.20D, 2.0D, 0.025D);
            visual(IronCavalryVisualPacket.Visual.RE_STOMP, center, horse.m_146908_());
        }

        /**
         * Empowered finisher. It uses the same damage as the glaive strike but hits every enemy in
         * range with no arc check, and pushes none of them.
         */
        private void performFinisherSweep(LivingEntity actor) {
            DamageSource physical = physicalSource(level, actor);
            float physicalFlat = 10.0F + (actor instanceof ServerPlayer
                    ? actor.m_21223_() * 0.10F : 0.0F);
            int hits = 0;
            for (LivingEntity target : enemies(actor, GLAIVE_RADIUS)) {
                if (!allowsAttack(actor, actor, target)) continue;
                target.f_19802_ = 0;
                boolean hit = target.m_6469_(physical, RoyalDamage.fixed(actor,
                        physicalFlat + RoyalDamage.madePhysical(actor, 8.0F)));
                if (cleaned) return;
                target.f_19802_ = 0;
                hit |= target.m_6469_(RoyalDamage.magicSource(actor),
                        RoyalDamage.fixed(actor, RoyalDamage.keptMagic(actor, 8.0F)));
                if (cleaned) return;
                if (hit) {
                    hits++;
                    struck(target);
                }
            }
            confirm(actor, hits);
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12317_,
                    soundSource(actor), 2.0F, 0.42F);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12519_,
                    soundSource(actor), 1.5F, 0.62F);
            level.m_8767_(BRIGHT_GOLD, horse.m_20185_(), horse.m_20186_() + 1.05D, horse.m_20189_(),
                    34, 3.4D, 0.45D, 3.4D, 0.025D);
            level.m_8767_(ParticleTypes.f_123797_, horse.m_20185_(), horse.m_20186_() + 0.9D,
                    horse.m_20189_(), 30, 3.8D, 0.35D, 3.8D, 0.06D);
            visual(IronCavalryVisualPacket.Visual.FINISHER_SWEEP, horse.m_20182_(), horse.m_146908_());
        }

        private void struck(LivingEntity target) {
            Vec3 center = target.m_20191_().m_82399_();
            level.m_8767_(ParticleTypes.f_123766_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123797_, center.f_82479_, center.f_82480_, center.f_82481_,
                    8, 0.30D, 0.40D, 0.30D, 0.25D);
            level.m_8767_(BRIGHT_GOLD, center.f_82479_, center.f_82480_, center.f_82481_,
                    5, 0.25D, 0.35D, 0.25D, 0.020D);
        }

        /**
         * No feedback when nothing was hit. Three or more hits add a second sound, and player
         * casters get a HIT state packet.
         */
        private void confirm(LivingEntity actor, int hits) {
            if (hits <= 0) return;
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12316_,
                    soundSource(actor), 1.3F, 0.62F);
            if (hits >= 3) {
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12313_,
                        soundSource(actor), 1.1F, 0.72F);
            }
            if (actor instanceof ServerPlayer player) {
                sync(player, IronCavalryStatePacket.State.HIT);
            }
        }

        /**
         * Defers to DoriaSanctuaryRules. Collision and stomps pass the horse as the responsible
         * entity; glaive hits pass the actor.
         */
        private boolean allowsAttack(LivingEntity actor, Entity responsible, LivingEntity target) {
            return DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(actor), responsible, target).allowed();
        }

        /**
         * A target counts only within 2.6 blocks of height and with no block collider on the ray
         * from 0.55 above the horse to the target's box centre. A wall therefore shields it from
         * the stomp.
         */
        private boolean canGroundStompTarget(LivingEntity target, Vec3 source) {
            if (Math.abs(target.m_20186_() - source.f_82480_) > 2.6D) return false;
            Vec3 from = source.m_82520_(0.0D, 0.55D, 0.0D);
            Vec3 to = target.m_20191_().m_82399_();
            return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, horse)).m_6662_() == HitResult.Type.MISS;
        }

        /**
         * strikeSequence has already been raised by requestStrike when this runs. So the 1st, 4th,
         * 7th strikes show the rear pose for 4 ticks, and the 3rd, 6th add a 0.28 upward kick when
         * m_20096_ holds. All of them nudge the horse 0.28 forward and 0.16 toward the strike
         * side.
         */
        private void performMountStrikeStep(Vec3 forward) {
            Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
            double sideSign = strikeVariant == 0 ? 0.16D : -0.16D;
            boolean rear = horse.m_20096_() && strikeSequence % 3 == 0;
            double rise = rear ? 0.28D : 0.0D;
            if (strikeSequence % 3 == 1) {
                rearUntil = age + 4;
                horse.m_30665_(true);
                horse.m_247525_();
            }
            if (rise > 0.0D) verticalSpeed = Math.max(verticalSpeed, rise);
            Vec3 step = forward.m_82490_(0.28D).m_82549_(side.m_82490_(sideSign)).m_82520_(0.0D, rise, 0.0D);
            horse.m_6478_(MoverType.SELF, step);
            horse.f_19864_ = true;
        }

        /**
         * Keeps its own vertical speed but adopts the horse's actual one when that is larger by
         * more than 0.02, so external launches carry over. Otherwise it applies -0.08 and a 0.98
         * drag with a floor of -1.5. For example, a 0.28 kick becomes 0.196 and then 0.1137.
         */
        private void updateVerticalPhysics() {
            double actualY = horse.m_20184_().f_82480_;
            if (Math.abs(actualY) > Math.abs(verticalSpeed) + 0.02D) verticalSpeed = actualY;
            if (horse.m_20096_() && !(verticalSpeed > 0.0D)) {
                verticalSpeed = 0.0D;
            } else {
                verticalSpeed = (verticalSpeed - 0.08D) * 0.98D;
                verticalSpeed = Math.max(verticalSpeed, -1.5D);
            }
        }

        private boolean inGlaiveArc(LivingEntity target, Vec3 forward) {
            Vec3 offset = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            double distance = offset.m_82553_();
            // The target must be within 6.5 blocks horizontally and not on the horse's spot. Its
            // direction must have a dot product of at least -0.22 with the heading, which covers
            // the front and slightly behind each side.
            return distance <= GLAIVE_RADIUS && distance > 0.05D && forward.m_82526_(offset.m_82541_()) >= -0.22D;
        }

        /**
         * Search box is the actor's box widened by the radius horizontally and 4 vertically, so
         * inGlaiveArc and the stomp filters apply the finer limits.
         */
        private List<LivingEntity> enemies(LivingEntity actor, double radius) {
            AABB bounds = actor.m_20191_().m_82377_(radius, 4.0D, radius);
            return level.m_6443_(LivingEntity.class, bounds,
                    candidate -> canHarm(actor, candidate));
        }

        /**
         * Tactics refresh every 5 or 6 ticks, and not while an attack winds up. With no enemy, no
         * incoming projectile and no attack direction, each refresh adds 5 quiet ticks; at 40 the
         * NPC returns to formation. A threat that shouldInterruptReturn cancels the return.
         * Decisions apply only after actionCommitUntil and while not returning.
         */
        private void tickNpcRoute(LivingEntity actor) {
            if (age >= nextTacticalUpdate && strikeAt < 0) {
                nextTacticalUpdate = age + 5 + actor.m_217043_().m_188503_(2);
                Vec3 forward = forward(horse.m_146908_());
                tacticalSnapshot = IronCavalryTactics.capture(level, actor, horse,
                        candidate -> canHarm(actor, candidate), forward, currentSpeed, blockedTicks);
                if (!tacticalSnapshot.hasEnemies()) {
                    if (tacticalSnapshot.incomingProjectile()
                            || tacticalSnapshot.attackDirection().m_82556_() >= 0.01D) {
                        noEnemyTicks = 0;
                    } else {
                        noEnemyTicks += 5;
                    }
                    if (noEnemyTicks >= 40) returningToFormation = true;
                } else {
                    noEnemyTicks = 0;
                    if (returningToFormation && tacticalSnapshot.shouldInterruptReturn()) {
                        returningToFormation = false;
                        waitingAtFormation = false;
                    }
                }
                if (!returningToFormation && age >= actionCommitUntil) {
                    IronCavalryTactics.Decision decision = IronCavalryTactics.decide(tacticalSnapshot);
                    if (decision.routePoint() != null) npcRoutePoint = decision.routePoint();
                    switch (decision.action()) {
                        case SLASH_LEFT, SLASH_RIGHT -> {
                            // A strike only commits when it actually started. The commit lasts
                            // until 8 ticks after the hit lands.
                            if (age >= glaiveReadyAt && requestStrike(actor, decision.strikeVariant())) {
                                actionCommitUntil = strikeAt + 8;
                            }
                        }
                        case RE_STOMP -> {
                            if (age >= glaiveReadyAt && requestStomp(actor)) {
                                actionCommitUntil = strikeAt + 8;
                            }
                        }
                        case REROUTE -> {
                            actionCommitUntil = age + 14;
                            // A reroute with no point, or one within about 1.4 blocks (squared
                            // distance 2), falls back to an escape direction.
                            if (decision.routePoint() == null
                                    || decision.routePoint().m_82557_(horse.m_20182_()) < 2.0D) {
                                chooseEscapeRoute(actor, horse.m_146908_());
                            }
                        }
                        case HOLD -> actionCommitUntil = age + 8;
                        default -> {
                        }
                    }
                }
            }
            // While returning, the NPC routes to the formation point and stops once within 4
            // blocks horizontally. It stays there until tactics interrupt the return.
            if (returningToFormation) {
                Vec3 formationPoint = formationPoint(actor);
                if (formationPoint != null) {
                    npcRoutePoint = formationPoint;
                    waitingAtFormation = horizontalDistance(formationPoint, horse.m_20182_()) <= 4.0D;
                }
            } else {
                waitingAtFormation = false;
            }
            // With no route point, for example after chooseEscapeRoute found nothing, the NPC aims
            // 10 blocks straight ahead.
            if (npcRoutePoint == null) {
                npcRoutePoint = horse.m_20182_().m_82549_(forward(horse.m_146908_()).m_82490_(10.0D));
            }
            Vec3 route = horizontal(npcRoutePoint.m_82546_(horse.m_20182_()));
            if (!waitingAtFormation && route.m_82556_() > 0.01D) desiredYaw = yaw(route);
        }

        /**
         * Encounter casts go to the throne: the boss onto it, others 4 and 1.5 blocks off. A
         * missing encounter falls back to the last position. Owned casts form 4.2 blocks behind an
         * online owner in the same level, 2.4 to the side chosen by the parity of the actor UUID's
         * hash.
         */
        private Vec3 formationPoint(LivingEntity actor) {
            if (encounterId != null) {
                return NewKingEncounterManager.encounter(encounterId)
                        .map(encounter -> actor instanceof NewKingBossEntity
                                ? encounter.thronePosition()
                                : encounter.thronePosition().m_82520_(-4.0D, 0.0D, -1.5D))
                        .orElse(lastActorPosition);
            }
            if (ownerId != null) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
                if (owner != null && owner.m_9236_() == level) {
                    Vec3 facing = forward(owner.m_146908_());
                    Vec3 side = new Vec3(-facing.f_82481_, 0.0D, facing.f_82479_);
                    double sideSign = (actorId.hashCode() & 1) == 0 ? 1.0D : -1.0D;
                    return owner.m_20182_().m_82546_(facing.m_82490_(4.2D)).m_82549_(side.m_82490_(sideSign * 2.4D));
                }
            }
            return lastActorPosition;
        }

        /**
         * Probes 32 degrees left and right at 1.35 blocks and turns toward a clear side, choosing
         * at random when both are clear. With both blocked, an NPC blocked for more than 12 ticks
         * swings 70 degrees to a random side.
         */
        private void adjustAroundObstacle(LivingEntity actor, float currentYaw) {
            float leftYaw = currentYaw - 32.0F;
            float rightYaw = currentYaw + 32.0F;
            boolean leftClear = clearAhead(forward(leftYaw), 1.35D);
            boolean rightClear = clearAhead(forward(rightYaw), 1.35D);
            if (leftClear || rightClear) {
                desiredYaw = leftClear && rightClear
                        ? (actor.m_217043_().m_188499_() ? leftYaw : rightYaw)
                        : leftClear ? leftYaw : rightYaw;
            } else if (!playerControlled && blockedTicks > 12) {
                desiredYaw = currentYaw + (actor.m_217043_().m_188499_() ? 70.0F : -70.0F);
            }
        }

        /**
         * Tries 70 and then 110 degrees to each side, starting on a random side, and takes the
         * first heading clear at 2.4 blocks with a route point 10 blocks along it. With none
         * clear, it clears the route point.
         */
        private void chooseEscapeRoute(LivingEntity actor, float currentYaw) {
            float[] offsets = actor.m_217043_().m_188499_()
                    ? new float[]{70.0F, -70.0F, 110.0F, -110.0F}
                    : new float[]{-70.0F, 70.0F, -110.0F, 110.0F};
            for (float offset : offsets) {
                float candidateYaw = currentYaw + offset;
                Vec3 direction = forward(candidateYaw);
                if (clearAhead(direction, 2.4D)) {
                    desiredYaw = candidateYaw;
                    npcRoutePoint = horse.m_20182_().m_82549_(direction.m_82490_(10.0D));
                    return;
                }
            }
            npcRoutePoint = null;
        }

        /**
         * The lane is the horse's box moved the given distance along the direction and raised
         * 0.10. It counts as clear if empty, or if empty after lifting it 1 to 5 whole blocks,
         * matching the skill step height.
         */
        private boolean clearAhead(Vec3 direction, double distance) {
            AABB lane = horse.m_20191_().m_82386_(direction.f_82479_ * distance, 0.10D, direction.f_82481_ * distance);
            if (!hasBlockCollision(lane)) return true;
            int climbSteps = Mth.m_14143_(SKILL_STEP_HEIGHT);
            for (int step = 1; step <= climbSteps; step++) {
                if (!hasBlockCollision(lane.m_82386_(0.0D, step, 0.0D))) return true;
            }
            return false;
        }

        private boolean hasBlockCollision(AABB bounds) {
            return level.m_186434_(horse, bounds).iterator().hasNext();
        }

        /**
         * The turn rate grows with the error, saturating at 120 degrees. For example, a 60 degree
         * error gives 8.75 degrees per tick for a player and 5.6 for an NPC.
         */
        private float turnRate(float error) {
            float progress = Mth.m_14036_(error / 120.0F, 0.0F, 1.0F);
            return playerControlled
                    ? Mth.m_14179_(progress, 6.5F, 11.0F)
                    : Mth.m_14179_(progress, 4.2F, 7.0F);
        }

        /**
         * No penalty up to 28 degrees of error. Speed then falls to 0.78 at 75, to 0.47 at 125,
         * and to 0.38 at 180. For example, 51.5 degrees is halfway through the first band and
         * gives 0.89.
         */
        private double turnSpeedMultiplier(float error) {
            if (error <= 28.0F) return 1.0D;
            if (error <= 75.0F) return Mth.m_14139_((error - 28.0F) / 47.0F, 1.0D, 0.78D);
            if (error <= 125.0F) return Mth.m_14139_((error - 75.0F) / 50.0F, 0.78D, 0.47D);
            return Mth.m_14139_(Mth.m_14036_((error - 125.0F) / 55.0F, 0.0F, 1.0F), 0.47D, 0.38D);
        }

        /**
         * Acceleration is capped at 0.034 per tick for players and 0.024 for NPCs. Braking is
         * faster, up to 0.055.
         */
        private double approachSpeed(double current, double target) {
            double delta = target - current;
            double maxChange = delta >= 0.0D
                    ? (playerControlled ? 0.034D : 0.024D)
                    : 0.055D;
            return current + Mth.m_14008_(delta, -maxChange, maxChange);
        }

        /**
         * Eight particle points every 1.4 blocks along the actor's facing, alternating the iron
         * and dark gold dust.
         */
        private void renderFormationWarning(LivingEntity actor) {
            Vec3 forward = forward(actor.m_146908_());
            for (int i = 1; i <= 8; i++) {
                Vec3 point = horse.m_20182_().m_82549_(forward.m_82490_(i * 1.4D));
                level.m_8767_(i % 2 == 0 ? IRON : DARK_GOLD,
                        point.f_82479_, point.f_82480_ + 0.12D, point.f_82481_, 2, 0.12D, 0.02D, 0.12D, 0.0D);
            }
        }

        /**
         * Shows the heading the run will start on: the player's view yaw, or desiredYaw for NPCs.
         */
        private void renderDirectionWarning(LivingEntity actor) {
            Vec3 forward = playerControlled ? forward(actor.m_146908_()) : forward(desiredYaw);
            for (int i = 2; i <= 9; i++) {
                Vec3 point = horse.m_20182_().m_82549_(forward.m_82490_(i * 1.25D));
                level.m_8767_(i % 3 == 0 ? BRIGHT_GOLD : IRON,
                        point.f_82479_, point.f_82480_ + 0.08D, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        private void ring(Vec3 center, double radius, int points, DustParticleOptions options) {
            for (int i = 0; i < points; i++) {
                double angle = 6.2831855F * i / points;
                level.m_8767_(options, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                        center.f_82481_ + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        private LivingEntity actor() {
            return level.m_8791_(actorId) instanceof LivingEntity actor ? actor : null;
        }

        private LivingEntity living(UUID id) {
            return level.m_8791_(id) instanceof LivingEntity living ? living : null;
        }

        private void cleanup(boolean silent) { cleanup(silent, null); }
        /**
         * Runs once; later calls return at once. If the actor can be found, it drops the player
         * lock and dismounts inside CLEANING_ACTORS so onMount allows it. It restores AI, step
         * height and warning state. A non-silent cleanup also marks the ultimate finished and
         * sends the END packets. The encounter's major slot is always released, and a horse that
         * still exists is reset and discarded.
         */
        private void cleanup(boolean silent, LivingEntity trustedActor) {
            if (cleaned) return;
            cleaned = true;
            LivingEntity actor = trustedActor != null && actorId.equals(trustedActor.m_20148_())
                    ? trustedActor : actor();
            if (actor != null) {
                if (actor instanceof ServerPlayer player) {
                    ActionLockManager.remove(player, ActionLockIds.IRON_CAVALRY);
                }
                CLEANING_ACTORS.add(actorId);
                try {
                    if (actor.m_20202_() == horse) actor.m_8127_();
                } finally {
                    CLEANING_ACTORS.remove(actorId);
                }
                if (actor instanceof Mob mob) {
                    mob.m_21557_(originalNoAi);
                    mob.m_21561_(false);
                }
                if (actor instanceof NewKingBossEntity boss && boss.getWarning() == 4) boss.setWarning(0);
                actor.f_19789_ = 0.0F;
                actor.m_274367_(originalActorStepHeight);
                actor.m_20256_(Vec3.f_82478_);
                actor.f_19864_ = true;
                if (!silent) MountedUltimateLock.markFinished(actor);
                if (!silent && actor instanceof ServerPlayer player) {
                    sync(player, IronCavalryStatePacket.State.END);
                }
                if (!silent) visual(IronCavalryVisualPacket.Visual.END, horse.m_20182_(), horse.m_146908_());
            }
            if (encounterId != null) {
                NewKingEncounterManager.encounter(encounterId).ifPresent(encounter -> encounter.releaseMajor(actorId));
            }
            if (!horse.m_213877_()) {
                horse.m_30665_(false);
                horse.m_274367_(originalHorseStepHeight);
                if (!silent) {
                    level.m_5594_(null, horse.m_20183_(), SoundEvents.f_11974_,
                            actor == null ? SoundSource.HOSTILE : soundSource(actor), 1.0F, 0.72F);
                    level.m_8767_(ParticleTypes.f_123759_, horse.m_20185_(), horse.m_20186_() + 0.7D, horse.m_20189_(),
                            22, 0.8D, 0.65D, 0.8D, 0.035D);
                    level.m_8767_(IRON, horse.m_20185_(), horse.m_20186_() + 0.65D, horse.m_20189_(),
                            28, 0.9D, 0.7D, 0.9D, 0.020D);
                    level.m_8767_(DARK_GOLD, horse.m_20185_(), horse.m_20186_() + 0.65D, horse.m_20189_(),
                            16, 0.75D, 0.6D, 0.75D, 0.020D);
                }
                horse.m_146870_();
            }
        }

        /**
         * An arena boss gets the larger of 500 and 560. Players and other bosses get 500, and
         * every other actor 600.
         */
        private static int cooldownTicks(LivingEntity actor) {
            if (actor instanceof NewKingBossEntity boss
                    && EmberArena.isArenaEncounter(boss.getEncounterId())) {
                return Math.max(PLAYER_AND_KING_COOLDOWN_TICKS, 560);
            }
            return actor instanceof ServerPlayer || actor instanceof NewKingBossEntity
                    ? PLAYER_AND_KING_COOLDOWN_TICKS : COMMANDER_COOLDOWN_TICKS;
        }

        private void sync(ServerPlayer player, IronCavalryStatePacket.State state) {
            ModMessages.sendToPlayer(new IronCavalryStatePacket(state), player);
        }

        /**
         * Default seed mixes the actor UUID hash with the age, so packets sent on different ticks
         * carry different seeds.
         */
        private void visual(IronCavalryVisualPacket.Visual visualType, Vec3 position, float rotation) {
            visual(visualType, position, rotation, actorId.hashCode() ^ age);
        }

        private void visual(IronCavalryVisualPacket.Visual visualType, Vec3 position,
                            float rotation, int seed) {
            // Sent to clients within 192 blocks of the effect position in this level. It names
            // both the actor and horse entity ids.
            ModMessages.sendToAllAround(
                    new IronCavalryVisualPacket(actorEntityId, horse.m_19879_(), visualType,
                            position.f_82479_, position.f_82480_, position.f_82481_, rotation, seed),
                    level.m_46472_(), position.f_82479_, position.f_82480_, position.f_82481_, 192.0D);
        }
    }

    /**
     * Horizontal unit vector for a yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    private static Vec3 forward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    private static float yaw(Vec3 direction) {
        return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
    }

    /**
     * Flattens a vector and normalizes it. A near-zero result returns the zero vector rather than
     * dividing by a tiny length.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 result = vector.m_82542_(1.0D, 0.0D, 1.0D);
        return result.m_82556_() < 0.0001D ? Vec3.f_82478_ : result.m_82541_();
    }

    /**
     * Ignores height, so formation arrival is judged only on the ground plane.
     */
    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double deltaX = first.f_82479_ - second.f_82479_;
        double deltaZ = first.f_82481_ - second.f_82481_;
        return Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
    }
}
