/*
 * Runs a scripted, server-side mounted ultimate in which the caster rides a temporary horse
 * through a fixed tick timeline: circling a ground anchor, a stomp, an aerial arc ending in a
 * spear throw, a recovery ride, an ascent and a dive onto the anchor. tryStart validates and
 * spawns the horse, then stores a Cast in a static map keyed by player UUID. The server tick
 * advances every cast, and the Forge handlers read that same map to cut damage and block actions
 * while a cast holds the player. Logout, dimension change, death, area cancels and server shutdown
 * all remove the entry before calling cleanup, so cleanup runs at most once per cast.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.RoyalSpearPin;
import com.example.mymod.mount.MountKind;
import com.example.mymod.mount.MountService;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerMeteorFallHandler {
    /**
     * Persistent-data flag that marks the spawned horse as this ability's temporary mount.
     */
    private static final String TEMPORARY_MOUNT_KEY = "fantasyweapons:player_meteor_fall_mount";
    private static final double GLAIVE_SWEEP_REACH = 4.4D;
    private static final float GLAIVE_SWEEP_DAMAGE = 3.0F;
    /**
     * Timeline in cast ticks: opening ride before 80, stomp at 80, arc 81 to 112 with the spear
     * thrown at 108 and landing at 112, recovery ride to 138, ascent 139 to 185, dive 186 to 190
     * with impact at 190, rider released at 194, cast ends at 240.
     */
    private static final int STOMP_TICK = 80;
    private static final int SPEAR_THROW_TICK = 112;
    private static final int FINAL_ASCENT_TICK = 139;
    private static final int DIVE_TICK = 186;
    private static final int IMPACT_TICK = 190;
    private static final int RELEASE_TICK = 194;
    private static final int END_TICK = 240;
    /**
     * Block radius for the start sound; it is compared against squared distance, so the effective
     * bound is 4096.
     */
    private static final double SOUND_RADIUS = 64D;
    /**
     * Live casts keyed by caster UUID; a player has at most one entry, and tryStart refuses a
     * second. Every caller that iterates this map copies the entries first, because cleanup and
     * stop paths remove from it.
     */
    private static final Map<UUID, Cast> ACTIVE_CASTS = new HashMap<>();

    /**
     * Lock registered while the caster is held; priority 100 is handed to ActionLockManager, whose
     * handling of it is outside this class.
     */
    private static final ActionLockSource ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.METEOR_FALL; }
        @Override public int priority() { return 100; }
        // Only hand swapping, block interaction, container opening and item dropping stay
        // permitted; every other action type is refused while the lock holds.
        @Override public boolean allows(ActionType type) {
            return type == ActionType.SWAP_HAND
                || type == ActionType.INTERACT_BLOCK
                || type == ActionType.OPEN_CONTAINER
                || type == ActionType.DROP_ITEM;
        }
        // Item use is decided by the same supply policy that the right-click and use-start
        // handlers apply.
        @Override public boolean allowsItemUse(ItemStack stack) { return allowsSupply(stack); }
        @Override public boolean closesContainers() { return false; }
        // The lock stays valid only until releasePlayer sets playerReleased or the cast leaves the
        // map.
        @Override public boolean isStillValid(ServerPlayer player) { return isActive(player); }
    };

    private PlayerMeteorFallHandler() { }

    /**
     * Starts a cast and returns true, or returns false with nothing committed. The cooldown is
     * only charged once the horse has spawned and the player is riding it, so a failed spawn or
     * mount costs nothing.
     */
    public static boolean tryStart(ServerPlayer player, ItemStack stack) {
        boolean isBlazingSun = stack.m_150930_(MyMod.BLAZING_SUN.get());
        // Blazing Sun keeps its own cooldown store; any other item uses the vanilla item cooldown
        // keyed by its Item.
        boolean abilityReady = isBlazingSun
            ? !BlazingSunCooldown.isActive(player)
            : !player.m_36335_().m_41519_(stack.m_41720_());
        // Refuses to start when a cast is already running, the ability is cooling down, the player
        // rides anything other than their own Little Daisy mount, another mounted ability is
        // running, or the action-lock manager forbids it.
        if (!(player.m_9236_() instanceof ServerLevel level) || ACTIVE_CASTS.containsKey(player.m_20148_())
            || !abilityReady
            || (player.m_20159_() && !MountService.ridingOwn(player, MountKind.LITTLE_DAISY))
            || IronCavalryHandler.isActive(player)
            || BlazingSunLeapHandler.isActive(player)
            || !MountedUltimateLock.isReady(player)
            || !ActionLockManager.canStart(player, ActionLockIds.METEOR_FALL)) {
            return false;
        }
        // The horse is created before the clearance checks because they measure its bounding box.
        // hasMountedClearance shifts the box by the difference between the target and the horse's
        // current position, so the horse need not be placed yet.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) { return false; }
        Vec3 anchor = selectAnchor(player, level);
        Vec3 groundedAnchor = findGround(level, anchor, player.m_20186_());
        // Requires headroom both where the player stands, since the horse spawns there, and at the
        // grounded anchor the whole ride revolves around.
        if (groundedAnchor == null || !hasMountedClearance(level, horse, player.m_20182_())
            || !hasMountedClearance(level, horse, groundedAnchor)) {
            return false;
        }

        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_30586_(player.m_20148_());
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        // NoDrops, the temporary-mount flag, IsKingGuard and OwnerUUID are written into persistent
        // data for other handlers to read; nothing in this class reads them back.
        horse.getPersistentData().m_128379_("NoDrops", true);
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("IsKingGuard", true);
        horse.getPersistentData().m_128362_("OwnerUUID", player.m_20148_());
        horse.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0F);

        // Any mount lent here must be returned on every failure path below and in cleanup, at the
        // position the horse last held.
        MountKind lent = MountService.lend(player, MountKind.LITTLE_DAISY);
        if (!level.m_7967_(horse)) {
            if (lent != null) { MountService.giveBack(player, lent, player.m_20182_(), player.m_146908_()); }
            return false;
        }
        // The player is dismounted from any current vehicle before boarding the horse; if boarding
        // still fails, the horse is discarded and the lent mount returned.
        player.m_5810_();
        if (!player.m_7998_(horse, true)) {
            if (lent != null) { MountService.giveBack(player, lent, horse.m_20182_(), horse.m_146908_()); }
            horse.m_146870_();
            return false;
        }
        if (isBlazingSun) {
            // Both branches charge the same 500-tick cooldown; cleanup refunds it if the cast ends
            // before the stomp.
            BlazingSunCooldown.reset(player, 500);
        } else {
            player.m_36335_().m_41524_(stack.m_41720_(), 500);
        }

        // The order matters: the cast is stored before the lock is registered, because the lock's
        // isStillValid reads the map through isActive.
        Cast cast = new Cast(level, player, horse, groundedAnchor, stack.m_41720_());
        cast.lent = lent;
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        ActionLockManager.register(player, ACTION_LOCK);
        cast.start();
        RoyalSpearPin.onEscapeStarted(player);
        return true;
    }

    /**
     * True only while the player is still being carried; from the release tick until the cast ends
     * at 240, the damage reduction and input blocking stop applying even though the cast is still
     * ticking.
     */
    public static boolean isActive(ServerPlayer player) {
        Cast cast = ACTIVE_CASTS.get(player.m_20148_());
        return cast != null && !cast.playerReleased;
    }

    /**
     * Ends every cast in the given level whose horse or player lies inside the box. remove(uuid,
     * cast) only succeeds if that exact cast is still mapped, so a cast stopped earlier in the
     * same pass is not cleaned twice.
     */
    public static void cancelInArea(ServerLevel level, AABB area) {
        for (Map.Entry<UUID, Cast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID uuid = entry.getKey();
            Cast cast = entry.getValue();
            if (ACTIVE_CASTS.get(uuid) == cast
                && cast.level == level
                && (area.m_82390_(cast.horse.m_20182_()) || area.m_82390_(cast.player.m_20182_()))
                && ACTIVE_CASTS.remove(uuid, cast)) {
                cast.cleanup(false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and returns at once when no cast is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) { return; }
        for (Map.Entry<UUID, Cast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID id = entry.getKey();
            Cast cast = entry.getValue();
            // Skips entries already replaced or removed since the snapshot was taken.
            if (ACTIVE_CASTS.get(id) != cast) { continue; }
            if (!cast.playerReleased) {
                // The lock is registered again every tick while the player is held, keeping it in
                // place even if another system dropped it.
                ActionLockManager.register(cast.player, ACTION_LOCK);
            }
            // tick() returns false when the cast finishes or becomes invalid; the removal succeeds
            // only if the entry is unchanged, and that gates cleanup.
            if (!cast.tick() && ACTIVE_CASTS.remove(id, cast)) {
                cast.cleanup(false);
            }
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        // While held, incoming damage is scaled to 35 percent, except true damage and the
        // OCHOKOCHI_TOLL source. For example, a 10-point hit becomes 3.5 before later hurt
        // handling.
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)
            && !TrueDamageService.isTrueDamage(event.getSource())
            && !event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {
            DamageMitigation.scale(event, 0.35F);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Cancelling knockback keeps the rider locked to the scripted path.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) { return; }
        if (!allowsSupply(event.getItemStack())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static boolean allowsSupply(ItemStack stack) {
        // The policy is keyed by the name of the stack's use-animation enum, not by item identity.
        return MeteorFallInputPolicy.allowsUseAnimation(stack.m_41780_().name());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) { return; }
        // Block use is always denied while held; the item may still be used on the block if the
        // supply policy allows it.
        event.setUseBlock(Event.Result.DENY);
        if (!allowsSupply(event.getItemStack())) {
            event.setUseItem(Event.Result.DENY);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player) && !allowsSupply(event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The three lifecycle handlers end the cast with a normal cleanup, so the stop sound is
        // sent and any lent mount is returned.
        stop(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        stop(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is cleared before cleanup so nothing else sees a half-cleaned cast.
        // cleanup(true) skips the stop sound, refunds, finish marks and mount return.
        List<Cast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
    }

    private static void stop(UUID playerId) {
        // Removal happens before cleanup, which makes repeated stop calls for the same player
        // harmless.
        Cast cast = ACTIVE_CASTS.remove(playerId);
        if (cast != null) { cast.cleanup(false); }
    }

    /**
     * Picks the target point: the first harmable living entity along a 48-block look ray,
     * otherwise the first block hit by that ray, otherwise a point 14 blocks ahead of the player's
     * feet along the flattened look direction.
     */
    private static Vec3 selectAnchor(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(48.0D));
        EntityHitResult hit = ProjectileUtil.m_37304_(
            level,
            player,
            eye,
            end,
            player.m_20191_().m_82369_(player.m_20154_().m_82490_(48.0D)).m_82400_(2.0D),
            target -> target instanceof LivingEntity living && OldKingdomCombat.canHarm(player, living));
        if (hit != null) { return hit.m_82443_().m_20182_(); }

        BlockHitResult block = level.m_45547_(new ClipContext(
            eye,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player));
        if (block.m_6662_() == HitResult.Type.BLOCK) { return block.m_82450_(); }
        // Y is dropped from the look vector before normalizing, so the fallback stays level even
        // when the player looks steeply up or down.
        return player.m_20182_().m_82549_(player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(14.0D));
    }

    /**
     * Casts a ray straight down to find ground under a point. The ray starts 12 blocks above the
     * higher of the point and the reference Y, clamped inside build limits, and runs at most 64
     * blocks down. For example, a point at y 70.4 with the player at 64 scans from 82 down to 18.
     * Returns null if nothing solid is hit.
     */
    private static Vec3 findGround(ServerLevel level, Vec3 near, double playerY) {
        int scanTop = Mth.m_14045_(Mth.m_14107_(Math.max(near.f_82480_, playerY)) + 12, level.m_141937_() + 2, level.m_151558_() - 2);
        int bottom = Math.max(level.m_141937_(), scanTop - 64);
        BlockHitResult hit = level.m_45547_(new ClipContext(
            new Vec3(near.f_82479_, scanTop, near.f_82481_),
            new Vec3(near.f_82479_, bottom, near.f_82481_),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            null));
        if (hit.m_6662_() != HitResult.Type.BLOCK) { return null; }
        // The result is raised 0.08 so the horse stands just above the surface rather than inside
        // it.
        return hit.m_82450_().m_82520_(0D, 0.08D, 0D);
    }

    /**
     * Moves the horse's box to the position and extends it 2.2 upward for the rider, then requires
     * that box to be free of collisions.
     */
    private static boolean hasMountedClearance(ServerLevel level, Horse horse, Vec3 position) {
        return level.m_45756_(horse, horse.m_20191_().m_82386_(
            position.f_82479_ - horse.m_20185_(),
            position.f_82480_ - horse.m_20186_(),
            position.f_82481_ - horse.m_20189_()).m_82363_(0.0D, 2.2D, 0.0D));
    }

    private static Vec3 horizontal(Vec3 vec) {
        Vec3 flat = new Vec3(vec.f_82479_, 0.0D, vec.f_82481_);
        // Returns the zero vector rather than normalizing when the horizontal part is near zero
        // (squared length below 0.001), so a straight up or down input gives no direction.
        return flat.m_82556_() < 1.0E-3D ? Vec3.f_82478_ : flat.m_82541_();
    }

    private static double horizontalDistance(Vec3 left, Vec3 right) {
        double x = left.f_82479_ - right.f_82479_;
        double z = left.f_82481_ - right.f_82481_;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Holds the per-cast state. Fields assigned at one tick are read at later ticks: the first-arc
     * endpoints at the stomp, the spear and its contact at 108, the impact point and pinned target
     * at 112, and the ascent path at 139. Each reader therefore depends on the timeline order in
     * tick().
     */
    private static final class Cast {
        private final ServerLevel level;
        private final ServerPlayer player;
        private final Horse horse;
        private final Item abilityItem;
        /**
         * Random per-cast id carried in both sound packets, so the stop packet can name the sound
         * that the start packet began.
         */
        private final UUID castId = UUID.randomUUID();
        /**
         * Players sent the start sound; the stop packet goes to this same set even if they have
         * since moved out of range.
         */
        private final Set<UUID> soundListeners = new HashSet<>();
        private final Vec3 anchor;
        private final double openingAngle;
        private MountKind lent;
        private Vec3 firstArcStart;
        private Vec3 firstArcEnd;
        private Vec3 finalStart;
        private Vec3 finalApex;
        private Vec3 impactPoint;
        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        private LivingEntity pinnedTarget;
        /**
         * Position frozen at pin time; the target is teleported back to it every tick until the
         * impact.
         */
        private Vec3 pinnedTargetPosition;
        private int age;
        private boolean cleaned;
        private boolean playerReleased;

        private Cast(ServerLevel level, ServerPlayer player, Horse horse, Vec3 anchor, Item abilityItem) {
            this.level = level;
            this.player = player;
            this.horse = horse;
            this.anchor = anchor;
            this.abilityItem = abilityItem;
            // Angle of the player around the anchor, measured as atan2(dz, dx), so the opening
            // circle begins on the player's side of the anchor.
            this.openingAngle = Math.atan2(player.m_20189_() - anchor.f_82481_, player.m_20185_() - anchor.f_82479_);
        }

        private void start() {
            MeteorWarSpear.cue(
                level,
                horse,
                MeteorVfxPacket.Phase.HOLD,
                horse.m_20182_(),
                0F);
            playSound(true);
            ring(horse.m_20182_(), 1.5D, ParticleTypes.f_123744_, 20);
            level.m_8767_(
                ParticleTypes.f_123777_,
                horse.m_20185_(),
                horse.m_20186_() + 0.2D,
                horse.m_20189_(),
                24,
                0.9D,
                0.3D,
                0.9D,
                0.03D);
        }

        private boolean tick() {
            // Ends the cast when the player dies or is removed, the horse is removed, the player
            // leaves the level, or age passes 240. Age is incremented here, so the first tick runs
            // with age 1.
            if (!player.m_6084_() || player.m_213877_() || horse.m_213877_() || player.m_9236_() != level || ++age > END_TICK) {
                return false;
            }
            // After impact the player is no longer forced to stay mounted; at age 240 this branch
            // returns false, which ends the cast.
            if (age > IMPACT_TICK) {
                tickAftermath();
                return age < END_TICK;
            }

            // Before impact, a rider who has left the horse is put back on; if that fails, the
            // cast ends.
            if (player.m_20202_() != horse && !player.m_7998_(horse, true)) {
                return false;
            }
            // Both velocities are zeroed every tick because all movement is done by direct
            // repositioning in moveAerial.
            player.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);

            if (age < STOMP_TICK) {
                tickOpeningRide();
            } else if (age == STOMP_TICK) {
                performStomp();
            } else if (age <= SPEAR_THROW_TICK) {
                tickFirstArc();
            } else if (age < FINAL_ASCENT_TICK) {
                tickRecoveryRide();
            } else if (age < DIVE_TICK) {
                tickFinalAscent();
            } else if (age <= IMPACT_TICK) {
                tickDive();
            }

            // Keeps the pinned spear target in place from the landing tick 112 through 189; it is
            // released by the impact at 190.
            if (age >= SPEAR_THROW_TICK && age < IMPACT_TICK) {
                maintainPinnedTarget();
            }
            return age < END_TICK;
        }

        private void tickOpeningRide() {
            // Spirals around the anchor over 80 ticks. The radius blends from the horse's current
            // horizontal distance (at least 4) to 6.2, and the angle sweeps 1.18π. At age 40 the
            // progress is 0.5, so the angle is openingAngle plus 0.59π.
            double progress = age / (double) STOMP_TICK;
            double startRadius = Math.max(4.0D, horizontalDistance(horse.m_20182_(), anchor));
            double radius = Mth.m_14139_(progress, startRadius, 6.2D);
            double angle = openingAngle + progress * Math.PI * 1.18D;
            Vec3 goal = new Vec3(anchor.f_82479_ + Math.cos(angle) * radius, anchor.f_82480_, anchor.f_82481_ + Math.sin(angle) * radius);
            // Ground speed is capped at 0.12 blocks per tick before age 50 and 0.22 after.
            moveTowardGround(goal, age < 50 ? 0.12D : 0.22D);
            if (age >= 50) {
                // The flag passed to this horse call is true from age 50 through 75 and false from
                // 76.
                horse.m_30665_(age < 76);
                if (age % 4 == 0) {
                    level.m_8767_(
                        ParticleTypes.f_123744_,
                        horse.m_20185_(),
                        horse.m_20186_() + 0.2D,
                        horse.m_20189_(),
                        5,
                        0.35D,
                        0.1D,
                        0.35D,
                        0.015D);
                }
            }
        }

        /**
         * The stomp hits within 8.25 blocks for 2.2 direct plus 2.2 secondary damage and pushes
         * targets 1.15 outward. It also sets the first-arc endpoints that tickFirstArc reads from
         * the next tick.
         */
        private void performStomp() {
            MeteorWarSpear.cue(
                level,
                horse,
                MeteorVfxPacket.Phase.STOMP,
                horse.m_20182_(),
                7.5F);
            horse.m_30665_(false);
            damageArea(horse.m_20182_(), 8.25D, 2.2F, 2.2F, 1.15D);
            ring(horse.m_20182_(), 3.0D, ParticleTypes.f_123744_, 30);
            ring(horse.m_20182_(), 7.2D, ParticleTypes.f_123797_, 54);
            level.m_8767_(
                ParticleTypes.f_123812_,
                horse.m_20185_(),
                horse.m_20186_() + 0.3D,
                horse.m_20189_(),
                1,
                0D,
                0D,
                0D,
                0D);
            level.m_5594_(
                null,
                horse.m_20183_(),
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                1.2F,
                0.72F);

            firstArcStart = horse.m_20182_();
            // The arc ends 3.8 blocks beside the anchor, perpendicular to the horse-to-anchor
            // direction, rather than on the anchor itself.
            Vec3 sideways = horizontal(anchor.m_82546_(firstArcStart)).m_82524_((float) (Math.PI / 2.0D));
            firstArcEnd = anchor.m_82549_(sideways.m_82490_(3.8D));
        }

        private void tickFirstArc() {
            // Progress runs over the 32 ticks after the stomp. The sine term lifts the midpoint
            // highest: at age 96 the progress is 0.5, adding the full 6.4 blocks above the eased
            // straight-line point.
            double progress = (age - STOMP_TICK) / (double) (SPEAR_THROW_TICK - STOMP_TICK);
            Vec3 position = firstArcStart
                .m_165921_(firstArcEnd, MeteorCastMotion.traverse(progress))
                .m_82520_(0D, Math.sin(progress * Math.PI) * 6.4D, 0D);
            moveAerial(position);
            aerialTrail(progress);

            if (age == 100) {
                MeteorWarSpear.cue(
                    level,
                    horse,
                    MeteorVfxPacket.Phase.PRE_THROW,
                    anchor,
                    0F);
            }
            // The spear is created 4 ticks before landing, matching the flight length of 4 passed
            // to its constructor.
            if (age == SPEAR_THROW_TICK - 4) { throwSpear(); }
            if (spearContact != null) {
                // The contact check receives ticks elapsed since the throw: 1 at age 109 and 4 at
                // age 112.
                spearContact.tick(
                    level,
                    player,
                    age - (SPEAR_THROW_TICK - 4),
                    target -> OldKingdomCombat.canHarm(player, target));
            }
            if (age == SPEAR_THROW_TICK) {
                // On landing, impactPoint is set for the later pull, and the target the spear
                // contact reports (if any) is pinned after the 5.81-radius area damage.
                if (spear != null) { spear.embed(anchor); }
                impactPoint = anchor;
                LivingEntity directTarget = spearContact == null ? null : spearContact.target();
                damageArea(anchor, 5.81D, 7.5F, 3.0F, 0.78D);
                pinDirectSpearTarget(directTarget);
                level.m_8767_(
                    ParticleTypes.f_123812_,
                    anchor.f_82479_,
                    anchor.f_82480_ + 0.3D,
                    anchor.f_82481_,
                    1,
                    0D,
                    0D,
                    0D,
                    0D);
                level.m_5594_(
                    null,
                    BlockPos.m_274446_(anchor),
                    SoundEvents.f_11913_,
                    SoundSource.PLAYERS,
                    1.25F,
                    0.82F);
            }
        }

        private void tickRecoveryRide() {
            // The recovery ride continues the opening circle at a fixed radius of 6.5, from where
            // the sweep ended (1.18π) and turning a further 0.85 radians over 26 ticks.
            horse.m_20242_(false);
            double progress = (age - SPEAR_THROW_TICK) / (double) (FINAL_ASCENT_TICK - SPEAR_THROW_TICK);
            double recoveryAngle = openingAngle + Math.PI * 1.18D + progress * 0.85D;
            Vec3 recoveryGoal = new Vec3(
                anchor.f_82479_ + Math.cos(recoveryAngle) * 6.5D,
                anchor.f_82480_,
                anchor.f_82481_ + Math.sin(recoveryAngle) * 6.5D);
            moveTowardGround(recoveryGoal, 0.24D);
            pushAside();
            // Age 132 pulls enemies toward the spear; age 137 swings a 4.4-radius sweep for 3
            // direct damage centred one block above the horse.
            if (age == 132) { pullToSpear(); }
            if (age == 137) { damageArea(horse.m_20182_().m_82520_(0D, 1.0D, 0D), GLAIVE_SWEEP_REACH, GLAIVE_SWEEP_DAMAGE, 0F, 0.35D); }
        }

        private void tickFinalAscent() {
            // The ascent path is fixed once at tick 139. The apex lies 11.5 blocks out from the
            // anchor, on the horse's away direction rotated 0.38π left or right at random, and 13
            // blocks up.
            if (age == FINAL_ASCENT_TICK) {
                MeteorWarSpear.cue(
                    level,
                    horse,
                    MeteorVfxPacket.Phase.ASCENT,
                    horse.m_20182_(),
                    3F);
                finalStart = horse.m_20182_();
                Vec3 away = horizontal(finalStart.m_82546_(anchor));
                // Falls back to +X when the horse sits directly above the anchor, so the rotation
                // has a direction to work from.
                if (away.m_82556_() < 0.01D) { away = new Vec3(1.0D, 0.0D, 0.0D); }
                double offset = (Math.PI * 0.38D) * (player.m_217043_().m_188499_() ? 1.0D : -1.0D);
                Vec3 apexBase = anchor.m_82549_(away.m_82524_((float) offset).m_82490_(11.5D));
                finalApex = apexBase.m_82520_(0D, 13.0D, 0D);
            }
            // The ascent spans 47 ticks, eased by MeteorCastMotion.ascent.
            double progress = (age - FINAL_ASCENT_TICK) / (double) (DIVE_TICK - FINAL_ASCENT_TICK);
            double eased = MeteorCastMotion.ascent(progress);
            moveAerial(finalStart.m_165921_(finalApex, eased));
            aerialTrail(progress);
        }

        private void tickDive() {
            if (age == DIVE_TICK) {
                MeteorWarSpear.cue(
                    level,
                    horse,
                    MeteorVfxPacket.Phase.DIVE,
                    anchor,
                    7F);
            }
            // The dive covers 4 ticks with squared easing, so it accelerates; at age 188 the
            // progress is 0.5, giving 0.25 of the distance.
            double progress = (age - DIVE_TICK) / (double) (IMPACT_TICK - DIVE_TICK);
            double eased = progress * progress;
            moveAerial(finalApex.m_165921_(anchor, eased));
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.4D, horse.m_20189_(), 22, 0.7D, 0.5D, 0.7D, 0.06D);
            if (age == IMPACT_TICK) { performFinalImpact(); }
        }

        private void tickAftermath() {
            horse.m_20242_(false);
            // The flag passed to this horse call is true from age 193 through 213 after impact.
            horse.m_30665_(age >= IMPACT_TICK + 3 && age < IMPACT_TICK + 24);
            if (age >= RELEASE_TICK) { releasePlayer(); }
        }

        private void releasePlayer() {
            // Runs once per cast: it drops the lock, dismounts the player, clears their fall
            // distance so the drop from the dive does no fall damage, and marks the mounted
            // ultimate finished.
            if (playerReleased) { return; }
            playerReleased = true;
            ActionLockManager.remove(player, ActionLockIds.METEOR_FALL);
            if (player.m_20202_() == horse) { player.m_8127_(); }
            player.f_19789_ = 0F;
            MountedUltimateLock.markFinished(player);
        }

        private void throwSpear() {
            Vec3 releasePoint = MeteorWarSpear.releasePoint(player);
            spearContact = new MeteorSpearContact(releasePoint, anchor, 4);
            spear = new MeteorWarSpear(level, horse, releasePoint, anchor, 4);
        }

        /**
         * Pulls every harmable entity within 13.2 horizontally and 6 vertically of the spear
         * toward it, but only if the 2-damage hit lands. The speed is (0.75 + distance × 0.075) ×
         * 1.1, capped at 1.76: 10 blocks gives 1.65, and 13.2 blocks hits the cap.
         */
        private void pullToSpear() {
            if (impactPoint == null) { return; }
            if (spear != null) { spear.pull(impactPoint, 13.2F); }
            AABB area = new AABB(impactPoint, impactPoint).m_82377_(13.2D, 6.0D, 13.2D);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area, target -> OldKingdomCombat.canHarm(player, target))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, impactPoint, target).allowed()) { continue; }
                // The field reset here is cleared so the pull hit is not swallowed by an earlier
                // hit this tick.
                target.f_19802_ = 0;
                if (target.m_6469_(player.m_269291_().m_269075_(player), 2.0F)) {
                    Vec3 pull = impactPoint.m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                    // Targets already within 0.2 blocks horizontally take the damage but get no
                    // pull and no effect.
                    if (pull.m_82556_() > 0.04D) {
                        Vec3 motion = pull.m_82541_().m_82490_(Math.min(1.76D, (0.75D + Math.sqrt(pull.m_82556_()) * 0.075D) * 1.10D));
                        target.m_5997_(motion.f_82479_, 0.22D, motion.f_82481_);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
                    }
                }
            }
        }

        private void performFinalImpact() {
            MeteorWarSpear.cue(
                level,
                horse,
                MeteorVfxPacket.Phase.IMPACT,
                anchor,
                8.855F);
            // The embedded spear is discarded before the blast; the pinned target is released
            // after the damage, so it is still held at its pin spot when hit.
            if (spear != null && !spear.isRemoved()) { spear.discard(); }
            damageArea(anchor, 9.74D, 8.4F, 4.2F, 0D);
            repelAfterFinalImpact(anchor, 9.74D);
            releasePinnedSpearTarget();
            ring(anchor, 3.45D, ParticleTypes.f_123744_, 34);
            ring(anchor, 6.9D, ParticleTypes.f_123797_, 48);
            level.m_8767_(
                ParticleTypes.f_123812_,
                anchor.f_82479_,
                anchor.f_82480_ + 0.4D,
                anchor.f_82481_,
                1,
                0D,
                0D,
                0D,
                0D);
            level.m_8767_(
                ParticleTypes.f_123756_,
                anchor.f_82479_,
                anchor.f_82480_ + 0.2D,
                anchor.f_82481_,
                38,
                2.6D,
                0.35D,
                2.6D,
                0.05D);
            level.m_5594_(
                null,
                BlockPos.m_274446_(anchor),
                SoundEvents.f_11913_,
                SoundSource.PLAYERS,
                1.45F,
                0.58F);
        }

        /**
         * Launches harmable targets outward from the impact, stronger the closer they are. At
         * distance 0 the throw is 3.96 horizontal and 1.0 up; at half the 9.74 radius it is about
         * 3.19 and 0.86.
         */
        private void repelAfterFinalImpact(Vec3 center, double radius) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.75D, radius);
            for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                area,
                candidate -> OldKingdomCombat.canHarm(player, candidate))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, center, target).allowed()) {
                    continue;
                }

                Vec3 outward = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                double distance = Math.sqrt(outward.m_82556_());
                // The search box is square, so corner entities beyond the true radius are skipped.
                if (distance > radius) { continue; }
                if (outward.m_82556_() < 0.01D) {
                    // A target sitting on the center gets a direction from its entity id, so
                    // stacked targets scatter along different angles.
                    double fallbackAngle = target.m_19879_() * 2.399963229728653D;
                    outward = new Vec3(Math.cos(fallbackAngle), 0D, Math.sin(fallbackAngle));
                } else {
                    outward = outward.m_82541_();
                }
                // Targets closer to the center are thrown farther and higher.
                double proximity = 1.0D - Mth.m_14008_(distance / radius, 0D, 1D);
                double horizontal = Mth.m_14139_(proximity, 2.42D, 3.96D);
                target.m_5997_(outward.f_82479_ * horizontal, 0.72D + proximity * 0.28D, outward.f_82481_ * horizontal);
                target.f_19864_ = true;
            }
        }

        /**
         * Deals up to two hits to each harmable target in a box whose half-height is 0.65 of the
         * radius. The field reset before each hit lets both land in the same tick. A direct damage
         * of 0 or less counts as a hit, so the push still applies without the player-attack hit.
         */
        private void damageArea(Vec3 center, double radius, float directDamage, float radialDamage, double repel) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.65D, radius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, area, candidate -> OldKingdomCombat.canHarm(player, candidate))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, level, center, target).allowed()) {
                    continue;
                }
                target.f_19802_ = 0;
                boolean hit = directDamage <= 0F || target.m_6469_(player.m_269291_().m_269075_(player), directDamage);
                target.f_19802_ = 0;
                if (radialDamage > 0F) {
                    // The second hit uses a different damage source from the same player; either
                    // hit succeeding is enough for the push.
                    hit |= target.m_6469_(player.m_269291_().m_269425_(), radialDamage);
                }
                if (!hit) { continue; }
                Vec3 direction = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
                if (direction.m_82556_() > 0.01D) {
                    // The push is horizontal at the given strength, with a fixed 0.28 upward;
                    // targets at the center get no push.
                    Vec3 push = direction.m_82541_().m_82490_(repel);
                    target.m_5997_(push.f_82479_, 0.28D, push.f_82481_);
                }
            }
        }

        /**
         * Pins the target only if it is alive, in this level, harmable, and allowed by the
         * sanctuary rules, then holds it at once for this tick.
         */
        private void pinDirectSpearTarget(LivingEntity target) {
            if (target == null || !target.m_6084_() || target.m_213877_() || target.m_9236_() != level
                || !OldKingdomCombat.canHarm(player, target)
                || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                return;
            }
            pinnedTarget = target;
            pinnedTargetPosition = target.m_20182_();
            maintainPinnedTarget();
        }

        private void maintainPinnedTarget() {
            if (pinnedTarget == null || !pinnedTarget.m_6084_() || pinnedTarget.m_213877_()
                || pinnedTarget.m_9236_() != level) {
                return;
            }
            // Teleports back to the pin spot and zeroes motion and fall distance, so the target
            // neither drifts nor builds fall damage; a mob's navigation is stopped as well.
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_, pinnedTargetPosition.f_82480_, pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0F;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }

        private void releasePinnedSpearTarget() {
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        private void pushAside() {
            // Nudges harmable entities touching the horse's box, grown by 1 horizontally and 0.4
            // vertically, 0.45 sideways and 0.08 up, so the ground ride is not stuck on them.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, horse.m_20191_().m_82377_(1.0D, 0.4D, 1.0D), living -> OldKingdomCombat.canHarm(player, living))) {
                if (!DoriaSanctuaryRules.checkEntities(player, horse, target).allowed()) {
                    continue;
                }
                Vec3 direction = target.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (direction.m_82556_() > 0.01D) {
                    Vec3 push = direction.m_82541_().m_82490_(0.45D);
                    target.m_5997_(push.f_82479_, 0.08D, push.f_82481_);
                }
            }
        }

        /**
         * Steps the horse toward the ground below the desired point by at most the given speed. If
         * the ground scan finds nothing, it stands still that tick. For example, a remaining gap
         * of 2.0 with speed 0.22 moves 0.22.
         */
        private void moveTowardGround(Vec3 desired, double speed) {
            Vec3 grounded = findGround(level, desired, horse.m_20186_());
            if (grounded == null) {
                horse.m_20242_(false);
                return;
            }
            Vec3 delta = grounded.m_82546_(horse.m_20182_());
            if (delta.m_82553_() > speed) { delta = delta.m_82541_().m_82490_(speed); }
            Vec3 target = horse.m_20182_().m_82549_(delta);
            if (!moveAerial(target)) {
                // Step up over low obstacles when the direct path is blocked.
                Vec3 elevated = new Vec3(target.f_82479_, horse.m_20186_(), target.f_82481_);
                // Tries lifts of 0.5, 1.0, 1.5 and 2.0 and stops at the first clear one; if all
                // are blocked, the horse stays put this tick.
                for (double lift = 0.5D; lift <= 2.0D; lift += 0.5D) {
                    if (moveAerial(elevated.m_82520_(0D, lift, 0D))) { break; }
                }
            }
            // moveAerial sets the no-gravity flag, so it is cleared again to keep the ride on the
            // ground.
            horse.m_20242_(false);
            if (age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.12D, horse.m_20189_(), 3, 0.3D, 0.08D, 0.3D, 0.01D);
            }
        }

        private boolean moveAerial(Vec3 destination) {
            Vec3 origin = horse.m_20182_();
            // Checks collisions every 0.30 blocks along the path, so a fast step cannot pass
            // through a thin wall. A 1.0-block move takes 4 samples, at 0.25, 0.5, 0.75 and 1.0.
            int samples = Math.max(1, Mth.m_14165_(origin.m_82554_(destination) / 0.30D));
            for (int i = 1; i <= samples; i++) {
                Vec3 sample = origin.m_165921_(destination, i / (double) samples);
                AABB box = horse.m_20191_().m_82386_(
                    sample.f_82479_ - horse.m_20185_(),
                    sample.f_82480_ - horse.m_20186_(),
                    sample.f_82481_ - horse.m_20189_());
                // Any blocked sample cancels the whole move and leaves the horse where it was.
                if (!level.m_45756_(horse, box)) { return false; }
            }
            // The horse is placed directly with gravity off and velocity zeroed; callers that want
            // ground motion clear the gravity flag again afterwards.
            horse.f_19794_ = false;
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            orientHorseToMovement(destination.m_82546_(origin));
            horse.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, horse.m_146908_(), 0F);
            horse.f_19864_ = true;
            return true;
        }

        private void aerialTrail(double progress) {
            // In the middle stretch of a flight, progress 0.38 to 0.62, the first trail burst
            // drops from 11 particles to 6.
            int dust = Math.abs(progress - 0.5D) < 0.12D ? 1 : 0;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(), horse.m_20186_() + 0.35D, horse.m_20189_(), dust != 0 ? 6 : 11, 0.55D, 0.35D, 0.55D, 0.025D);
            level.m_8767_(ParticleTypes.f_123777_, horse.m_20185_(), horse.m_20186_() + 0.2D, horse.m_20189_(), 3, 0.35D, 0.2D, 0.35D, 0.015D);
        }

        private void orientHorseToMovement(Vec3 movement) {
            Vec3 horizontal = movement.m_82542_(1.0D, 0.0D, 1.0D);
            if (horizontal.m_82556_() < 1.0E-3D) { return; }
            // Converts the horizontal heading to Minecraft yaw: atan2 in degrees minus 90. The
            // body turns at most 12 degrees per call and the head at most 8, so sharp turns take
            // several ticks.
            float targetYaw = (float) (Mth.m_14136_(horizontal.f_82481_, horizontal.f_82479_) * 57.2957763671875D) - 90F;
            horse.m_146922_(Mth.m_14148_(horse.m_146908_(), targetYaw, 12F));
            horse.f_20883_ = horse.m_146908_();
            horse.m_5616_(Mth.m_14148_(horse.m_6080_(), horse.m_146908_(), 8F));
        }

        private void playSound(boolean active) {
            MeteorFallSoundPacket packet = new MeteorFallSoundPacket(castId, player.m_19879_(), active, player.m_20185_(), player.m_20186_(), player.m_20189_());
            // The start packet goes to players within 64 blocks, and each is recorded; the stop
            // packet is sent only to recorded players still online, looked up by UUID on the
            // server.
            if (active) {
                for (ServerPlayer listener : level.m_6907_()) {
                    if (listener.m_20280_(player) <= SOUND_RADIUS * SOUND_RADIUS) {
                        ModMessages.sendToPlayer(packet, listener);
                        soundListeners.add(listener.m_20148_());
                    }
                }
            } else if (level.m_7654_() != null) {
                for (UUID listenerId : new ArrayList<>(soundListeners)) {
                    ServerPlayer listener = level.m_7654_().m_6846_().m_11259_(listenerId);
                    if (listener != null) { ModMessages.sendToPlayer(packet, listener); }
                }
                soundListeners.clear();
            }
        }

        private void ring(Vec3 center, double radius, SimpleParticleType particle, int points) {
            for (int i = 0; i < points; i++) {
                // Points are evenly spaced around the circle; 20 points gives 18-degree steps.
                double angle = (Math.PI * 2.0D * i) / points;
                level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.12D, center.f_82481_ + Math.sin(angle) * radius, 1, 0D, 0.015D, 0D, 0D);
            }
        }

        /**
         * Idempotent teardown. It drops the lock, stops the sound, removes the spear, dismounts
         * and steadies a player still present, and removes the horse. A server shutdown skips
         * every step that messages players or changes their cooldowns.
         */
        private void cleanup(boolean serverStopping) {
            if (cleaned) { return; }
            cleaned = true;
            ActionLockManager.remove(player, ActionLockIds.METEOR_FALL);
            if (serverStopping) {
                soundListeners.clear();
            } else {
                playSound(false);
            }
            MeteorWarSpear.cue(
                level,
                horse,
                MeteorVfxPacket.Phase.STOP,
                horse.m_20182_(),
                0F);
            if (spear != null && !spear.isRemoved()) { spear.discard(); }

            if (!player.m_213877_()) {
                if (player.m_20202_() == horse) { player.m_8127_(); }
                if (!playerReleased) {
                    player.m_20256_(Vec3.f_82478_);
                    player.f_19864_ = true;
                }
                // Refunds the full cooldown if the cast ended before the stomp tick, the server is
                // not stopping, and the player is alive in the cast's level.
                if (!serverStopping && age < STOMP_TICK && player.m_6084_() && player.m_9236_() == level) {
                    if (abilityItem == MyMod.BLAZING_SUN.get()) {
                        BlazingSunCooldown.reset(player, 0);
                    } else {
                        player.m_36335_().m_41527_(abilityItem);
                    }
                }
                // A cast that reached the stomp but ended before the release still marks the
                // mounted ultimate finished, as releasePlayer would have.
                if (!serverStopping && !playerReleased && age >= STOMP_TICK) {
                    MountedUltimateLock.markFinished(player);
                }
            }

            // The lent mount is returned at the horse's last position only outside shutdown; in
            // every other case the horse is removed without returning a mount, and the poof
            // particles appear only outside shutdown.
            if (!horse.m_213877_() && lent != null && !serverStopping) {
                MountService.giveBack(player, lent, horse.m_20182_(), horse.m_146908_());
                horse.m_146870_();
            } else if (!horse.m_213877_()) {
                if (!serverStopping) {
                    level.m_8767_(
                        ParticleTypes.f_123759_,
                        horse.m_20185_(),
                        horse.m_20186_() + 0.6D,
                        horse.m_20189_(),
                        18,
                        0.7D,
                        0.6D,
                        0.7D,
                        0.04D);
                }
                horse.m_146870_();
            }
        }
    }
}
