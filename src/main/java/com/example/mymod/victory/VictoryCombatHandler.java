/*
 * Runs the server side of the Victory weapon: a cooldown-gated sweep, an optional holy wave that
 * travels forward over several ticks, a multi-phase ultimate, and a self-charge that fills the
 * weapon's resource while the player is pinned in place. requestAttack, startUltimate,
 * beginSelfCharge and releaseSelfCharge create per-player records in static maps, and onServerTick
 * advances them at the end of every server tick in the order self-charges, casts, holy waves,
 * statuses. Ultimate hits leave timed scar areas, marks and "loser" slows, and tickStatuses
 * expires them. Each visible step goes to the player and nearby trackers as a VictoryVisualPacket.
 * cancelFor, onLivingDeath and onServerStopped tear the state down, undoing attribute modifiers,
 * gravity holds and action locks.
 */
package com.example.mymod.victory;

import com.example.mymod.GoldenRush.GoldenRushCombat;
import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Authoritative Victory combat logic. The client only displays the results. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryCombatHandler {
    /**
     * Minimum ticks between sweeps: requestAttack stores now + 20 in NEXT_ATTACK and refuses any
     * request before that tick.
     */
    private static final int NORMAL_ATTACK_COOLDOWN = 20;
    private static final int CHARGE_TICKS = 30;
    /**
     * Hold ticks per ultimate tier. The tier is elapsed / 9, capped at MAX_TIER, so 20 held ticks
     * give tier 2 and the cap of 4 is reached after 36 ticks.
     */
    public static final int TIER_TICKS = 9;
    public static final int MAX_TIER = 4;
    /**
     * Ticks between release and the first slash. Both startUltimate and releaseHold set released =
     * true, so FIRST_CHARGE waits this long.
     */
    public static final int RELEASE_TICKS = 4;
    public static final int HOLD_FORM_TICKS = 6;
    /**
     * A hold is released automatically after this many ticks, even while the player keeps using
     * the item.
     */
    private static final int HOLD_LIMIT = 70;
    /**
     * tierFactor returns 1 + 0.30 * tier. Tier 4 therefore multiplies both ultimate damage parts
     * by 2.2.
     */
    public static final float TIER_BONUS = 0.30F;
    /**
     * After the first slash the cast waits this long before it either starts the follow-up or
     * ends.
     */
    private static final int FOLLOW_UP_WAIT_TICKS = 10;
    private static final int FOLLOW_UP_CHARGE_TICKS = 10;
    private static final int SECOND_RECOVERY_TICKS = 16;
    /**
     * Lifetime of a scar area and of the marks it places, measured from the slash tick. Pulses run
     * every SCAR_PULSE_TICKS inside that window.
     */
    private static final int SCAR_DURATION_TICKS = 100;
    private static final int SCAR_PULSE_TICKS = 2;
    private static final int LOSER_DURATION_TICKS = 100;
    /**
     * onLivingHurt multiplies incoming damage by this factor while the target's NBT loser expiry
     * lies in the future.
     */
    private static final float LOSER_DAMAGE_TAKEN = 1.25F;
    private static final int SELF_CHARGE_INTERVAL_TICKS = 4;
    /**
     * Self-charge adds 2 half points every 4 ticks. Attunement 6 doubles this to 4.
     */
    private static final int SELF_CHARGE_HALF_POINTS_PER_INTERVAL = 2;
    /**
     * At 160 half points the raised-blade visual starts. The code uses 200 as the denominator when
     * it scales half points.
     */
    private static final int SELF_CHARGE_RAISE_THRESHOLD = 160;
    private static final double SWEEP_RANGE = 6.0D;
    private static final double ULTIMATE_RANGE = 20.0D;
    private static final double FOLLOW_UP_RANGE = 14.0D;
    /**
     * Cosine of 85 degrees. A fan target must lie within 85 degrees either side of the cast
     * direction, 170 degrees in total.
     */
    private static final double FOLLOW_UP_HALF_ANGLE_COS =
            Math.cos(Math.toRadians(85.0D));
    /**
     * Applied as a MULTIPLY_TOTAL modifier of -0.5, which halves the armor attribute only for the
     * duration of one applyNormalDamage call.
     */
    private static final double ARMOR_PENETRATION = 0.50D;
    /**
     * The holy wave front starts 0.8 blocks ahead and advances 1 block per tick. It stops at 6.8
     * blocks, or sooner where a block is hit.
     */
    private static final double HOLY_WAVE_START = 0.8D;
    private static final double HOLY_WAVE_REACH = 6.8D;
    private static final double HOLY_WAVE_SPEED = 1.0D;
    /**
     * Fixed modifier ids let addModifier and removeModifier find and replace a modifier by id, so
     * repeated applications never stack.
     */
    private static final UUID SWING_KNOCKBACK_ID =
            UUID.fromString("b6d4e332-0f98-4a42-a5f0-43d45d0bd1f1");
    private static final UUID CAST_KNOCKBACK_ID =
            UUID.fromString("af5a04e7-7f0e-44ab-ae90-ae7d0f1e5c67");
    private static final UUID SCAR_ARMOR_ID =
            UUID.fromString("4b0d6ed3-3db2-4ce8-b0c6-0eb9d5d3f82c");
    private static final UUID SCAR_SLOW_ID =
            UUID.fromString("58d30db6-0d56-4e3b-a4b0-d9cb2f1bca16");
    private static final UUID LOSER_SLOW_ID =
            UUID.fromString("6f6e4f8f-7462-49a1-bae2-0ccf5e4aa126");
    private static final UUID TEMP_ARMOR_ID =
            UUID.fromString("e0a4ce64-e1a0-47ba-96b5-ff475befa4f7");
    /**
     * NBT keys stored in each target's persistent data. They record which player last hit it and
     * until which tick that player gets kill credit.
     */
    private static final String LAST_ATTACKER_KEY = "fantasyweapons:victory_last_attacker";
    private static final String LAST_ATTACKER_EXPIRES_KEY =
            "fantasyweapons:victory_last_attacker_expires";
    /**
     * Loser expiry lives in entity NBT rather than a map, so onLivingHurt can check it for any
     * entity without a lookup.
     */
    private static final String LOSER_EXPIRES_KEY = "fantasyweapons:victory_loser_expires";

    /**
     * Tick at which each player's next sweep is allowed.
     */
    private static final Map<UUID, Long> NEXT_ATTACK = new HashMap<>();
    /**
     * Expiry tick of each player's post-sweep damage scaling and the matching SWING_KNOCKBACK_ID
     * modifier.
     */
    private static final Map<UUID, Long> SWING_PROTECTION = new HashMap<>();
    private static final Map<UUID, UltimateCast> ACTIVE_CASTS = new HashMap<>();
    private static final Map<UUID, SelfCharge> SELF_CHARGES = new HashMap<>();
    /**
     * Scar marks keyed by target UUID. Each records the owner, which performSweep checks to grant
     * its bonus on marked targets.
     */
    private static final Map<UUID, VictoryMark> MARKS = new HashMap<>();
    /**
     * Holds only the dimension, so tickStatuses can look the entity up again. The expiry itself is
     * in NBT.
     */
    private static final Map<UUID, ResourceKeyHolder> LOSERS = new HashMap<>();
    /**
     * Keyed by cast.seed + 2001 for a first-slash line and + 2002 for a follow-up fan. Both scars
     * of one cast can therefore coexist.
     */
    private static final Map<Long, ScarArea> SCAR_AREAS = new HashMap<>();
    /**
     * Waves in flight. tickHolyWaves iterates a copy, so removing entries during the loop is
     * allowed.
     */
    private static final List<HolyWave> HOLY_WAVES = new ArrayList<>();

    /**
     * Lock held during an ultimate. Its priority of 100 sits above the self-charge lock's 90, and
     * it pins the hotbar slot captured when the cast began. isStillValid ties its life to
     * ACTIVE_CASTS.
     */
    private static final ActionLockSource ULTIMATE_ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.VICTORY_ULTIMATE; }
        @Override public int priority() { return 100; }

        @Override public int lockedHotbarSlot(ServerPlayer player) {
            UltimateCast cast = ACTIVE_CASTS.get(player.m_20148_());
            return cast == null ? -1 : cast.hotbarSlot;
        }

        @Override public boolean isStillValid(ServerPlayer player) {
            return isUltimateActive(player);
        }

        @Override public boolean allowsItemUse(ItemStack stack) {
            return stack.m_150930_(MyMod.VICTORY.get());
        }
    };

    /**
     * Lock held during self-charge. It permits ActionType.USE_ITEM only, so the sustained item use
     * that keeps the charge valid is not blocked by its own lock.
     */
    private static final ActionLockSource SELF_CHARGE_ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.VICTORY_SELF_CHARGE; }
        @Override public int priority() { return 90; }

        @Override public boolean allows(ActionType type) {
            return type == ActionType.USE_ITEM;
        }

        @Override public int lockedHotbarSlot(ServerPlayer player) {
            SelfCharge charge = SELF_CHARGES.get(player.m_20148_());
            return charge == null ? -1 : charge.hotbarSlot;
        }

        @Override public boolean isStillValid(ServerPlayer player) {
            return isSelfChargeActive(player);
        }
    };

    private VictoryCombatHandler() {}

    /**
     * A sweep request is dropped silently when the player fails canUse, is mid-ultimate, or is
     * still on cooldown.
     */
    public static void requestAttack(ServerPlayer player) {
        if (!canUse(player) || ACTIVE_CASTS.containsKey(player.m_20148_())) return;
        long now = player.m_284548_().m_46467_();
        // With Long.MIN_VALUE as the default, a player with no entry always passes the cooldown
        // check.
        if (NEXT_ATTACK.getOrDefault(player.m_20148_(), Long.MIN_VALUE) > now) return;
        NEXT_ATTACK.put(player.m_20148_(), now + NORMAL_ATTACK_COOLDOWN);

        ItemStack stack = player.m_21205_();
        // Full means health within 0.001 of the maximum, or m_6103_() above zero. In that case the
        // swing grants 8 ticks of SWING_PROTECTION.
        boolean full = player.m_21223_() >= player.m_21233_() - 0.001F
                || player.m_6103_() > 0.0F;
        if (full) beginSwingProtection(player, now + 8);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        performSweep(player, stack);
    }

    /**
     * The checks short-circuit in order, so consumeFull spends the full resource only after every
     * other condition has passed. A refused start costs nothing.
     */
    public static boolean startUltimate(ServerPlayer player, ItemStack stack) {
        if (!canStartUltimate(player) || player.m_21205_() != stack
                || ACTIVE_CASTS.containsKey(player.m_20148_())
                || BlazingSunLeapHandler.isActive(player)
                || !VictoryResourceHelper.consumeFull(stack)) return false;

        TrainingGroundManager.recordCast(player, "victory.ultimate");
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        Vec3 dir = horizontalDirection(player.m_20154_());
        UltimateCast cast = new UltimateCast(
                player.m_20148_(), player.m_284548_().m_46472_(),
                player.m_284548_().m_46467_(), dir,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_284548_().m_46467_() * 31L ^ player.m_20148_().getLeastSignificantBits(),
                player.m_150109_().f_35977_, player.m_20068_());
        // If the player is already using an item (m_6117_), the cast starts in HOLD to build
        // tiers. Otherwise it starts already released, and the first slash lands RELEASE_TICKS
        // later.
        cast.phase = player.m_6117_() ? UltimatePhase.HOLD : UltimatePhase.FIRST_CHARGE;
        cast.released = cast.phase != UltimatePhase.HOLD;
        ACTIVE_CASTS.put(player.m_20148_(), cast);
        ActionLockManager.register(player, ULTIMATE_ACTION_LOCK);
        if (cast.phase != UltimatePhase.HOLD) player.m_5810_();
        GravityHoldManager.hold(player, "victory.ultimate",
                VictoryCombatHandler::isUltimateActive);
        holdCaster(player, cast);
        // addModifier removes any earlier CAST_KNOCKBACK_ID modifier first, so repeated casts
        // never stack this bonus. restoreCaster removes it.
        addModifier(player.m_21051_(Attributes.f_22278_),
                new AttributeModifier(CAST_KNOCKBACK_ID, "Victory ultimate poise",
                        1.0D, AttributeModifier.Operation.ADDITION));
        // Both branches send visual 12. A start that is not a hold also sends visual 14 at once,
        // which matches what releaseHold sends when a hold ends.
        if (cast.phase == UltimatePhase.HOLD) {
            sendVisual(player, (byte) 12,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    dir, 0.0F, HOLD_FORM_TICKS, cast.seed);
        } else {
            sendVisual(player, (byte) 12,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    dir, 0.0F, HOLD_FORM_TICKS, cast.seed);
            sendVisual(player, (byte) 14,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    dir, 0.0F, RELEASE_TICKS, cast.seed);
        }
        return true;
    }

    /**
     * Refused if the resource is already full, if another cast or charge is active, or if the lock
     * manager blocks it. Returning false leaves no state behind.
     */
    public static boolean beginSelfCharge(ServerPlayer player, ItemStack stack) {
        UUID id = player.m_20148_();
        if (!player.m_6084_() || player.m_5833_() || player.m_21205_() != stack
                || BlazingSunLeapHandler.isActive(player)
                || VictoryResourceHelper.isFull(stack)
                || ACTIVE_CASTS.containsKey(id) || SELF_CHARGES.containsKey(id)
                || !ActionLockManager.canStart(player, ActionLockIds.VICTORY_SELF_CHARGE)) {
            return false;
        }
        long now = player.m_284548_().m_46467_();
        SelfCharge charge = new SelfCharge(id,
                player.m_284548_().m_46472_(), now,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_150109_().f_35977_, player.m_20068_(),
                now * 37L ^ id.getMostSignificantBits());
        SELF_CHARGES.put(id, charge);
        ActionLockManager.register(player, SELF_CHARGE_ACTION_LOCK);
        GravityHoldManager.hold(player, "victory.self_charge",
                VictoryCombatHandler::isSelfChargeActive);
        holdSelfCharge(player, charge);
        sendVisual(player, (byte) 8,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                castDirection(player), VictoryResourceHelper.getHalfPoints(stack) / 200.0F,
                1, charge.seed);
        // A charge that starts at or above the threshold shows the raised blade immediately.
        // Otherwise tickSelfCharges triggers it when the threshold is crossed.
        if (VictoryResourceHelper.getHalfPoints(stack) >= SELF_CHARGE_RAISE_THRESHOLD) {
            beginRaisedBlade(player, charge, stack, now);
        }
        return true;
    }

    /**
     * The same release input serves two actions. A HOLD-phase ultimate is released into its slash.
     * Otherwise any self-charge is ended without the interrupted stop.
     */
    public static void releaseSelfCharge(ServerPlayer player, ItemStack stack) {
        UltimateCast cast = ACTIVE_CASTS.get(player.m_20148_());
        if (cast != null && cast.phase == UltimatePhase.HOLD) {
            releaseHold(player, cast, player.m_284548_().m_46467_());
            return;
        }
        SelfCharge charge = SELF_CHARGES.remove(player.m_20148_());
        if (charge == null) return;
        ActionLockManager.remove(player, ActionLockIds.VICTORY_SELF_CHARGE);
        restoreSelfCharge(player, charge);
        sendSelfChargeEnd(player, charge);
    }

    /**
     * Tier comes from hold length. For example, releasing after 30 ticks gives min(4, 30 / 9) = 3
     * and a damage factor of 1.9. Switching to FIRST_CHARGE with released set makes tickCasts
     * slash RELEASE_TICKS later.
     */
    private static void releaseHold(ServerPlayer player, UltimateCast cast, long now) {
        cast.tier = (int) Math.min(MAX_TIER,
                (now - cast.phaseStartedAt) / TIER_TICKS);
        cast.phase = UltimatePhase.FIRST_CHARGE;
        cast.phaseStartedAt = now;
        cast.released = true;
        if (player.m_6117_()) player.m_5810_();
        sendVisual(player, (byte) 14,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                cast.direction, cast.tier, RELEASE_TICKS, cast.seed);
    }

    private static float tierFactor(UltimateCast cast) {
        return 1.0F + TIER_BONUS * cast.tier;
    }

    /**
     * canUse rejects a player who is currently using an item (m_6117_). canStartUltimate omits
     * that check, so an ultimate can start mid-use and enter HOLD, but it consults the action lock
     * manager instead.
     */
    private static boolean canUse(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && player.m_21205_().m_150930_(MyMod.VICTORY.get())
                && !BlazingSunLeapHandler.isActive(player) && !player.m_6117_();
    }

    private static boolean canStartUltimate(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && player.m_21205_().m_150930_(MyMod.VICTORY.get())
                && !BlazingSunLeapHandler.isActive(player)
                && ActionLockManager.canStart(player, ActionLockIds.VICTORY_ULTIMATE);
    }

    /**
     * Hits every valid living target in a box 6 blocks out and 2 blocks vertically, then keeps
     * only those inside a 6-block horizontal radius and not behind the player. Each hit deals full
     * weapon damage and pushes the target along the facing.
     */
    private static void performSweep(ServerPlayer player, ItemStack stack) {
        TrainingGroundManager.recordCast(player, "victory.sweep");
        ServerLevel level = player.m_284548_();
        Vec3 dir = horizontalDirection(player.m_20154_());
        AABB bounds = player.m_20191_().m_82377_(SWEEP_RANGE, 2.0D, SWEEP_RANGE);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, bounds,
                target -> isValidTarget(player, target));
        boolean triggeredPossession = false;
        int hits = 0;
        for (LivingEntity target : targets) {
            Vec3 delta = target.m_20182_().m_82546_(player.m_20182_());
            Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
            // Targets with a negative dot product against the facing are skipped, which leaves a
            // half-disc in front. A target almost directly on top, with squared horizontal
            // distance at most 1e-4, has no reliable direction and is always kept.
            if (horizontal.m_82556_() > SWEEP_RANGE * SWEEP_RANGE
                    || (horizontal.m_82556_() > 1.0E-4D
                    && horizontal.m_82541_().m_82526_(dir) < 0.0D)) continue;
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            // A target counts as marked only when the mark belongs to this player. A successful
            // hit on it then calls m_5634_(2.0F) on the player.
            boolean marked = MARKS.containsKey(target.m_20148_())
                    && MARKS.get(target.m_20148_()).ownerId.equals(player.m_20148_());
            target.f_19802_ = 0;
            PlayerAttackDamageService.DamageBreakdown breakdown =
                    PlayerAttackDamageService.calculateWeaponDamage(
                            player, target, stack, 1.0F);
            // The last-attacker tag is written before the hurt call, so a death during the hit
            // credits this player in onLivingDeath. It is removed again if the hit fails.
            markLastAttacker(target, player);
            boolean hurt;
            try (TrainingDamageContext.Scope ignored =
                    TrainingDamageContext.push(player, "victory.sweep")) {
                hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                        player, target, player.m_269291_().m_269075_(player),
                        breakdown.total());
            }
            if (!hurt) {
                clearLastAttacker(target, player);
                continue;
            }
            target.f_19802_ = 0;
            GoldenRushCombat.alertTarget(player, target);
            pushAway(target, dir, 0.72D, 0.12D);
            if (marked) player.m_5634_(2.0F);
            // addHit can report a change on any hit, so the results are OR-ed and the inventory
            // update below runs at most once per sweep.
            triggeredPossession |= VictoryResourceHelper.addHit(stack, player);
            hits++;
        }
        // With attunement 2 the holy wave launches on every sweep, including sweeps that hit
        // nothing.
        if (VictoryItem.hasAttunement(player, 2)) performHolyWave(player, stack, dir);
        if (triggeredPossession) {
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();
        }
        // The visual's scale argument carries the hit count, and its seed is the current tick.
        sendVisual(player, (byte) 0,
                player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.58D, player.m_20189_(),
                dir, hits, 3, player.m_284548_().m_46467_());
    }

    /**
     * A ray from one block above the feet stops the wave at the first solid block. Reach is the
     * distance to that block, at least 1.5. Duration is ceil((reach - 0.8) / 1.0), at least 2.
     * Open ground gives reach 6.8 over 6 ticks; a wall 2 blocks away gives 2 ticks.
     */
    private static void performHolyWave(ServerPlayer player, ItemStack stack, Vec3 dir) {
        ServerLevel level = player.m_284548_();
        Vec3 pos = player.m_20182_();
        Vec3 start = pos.m_82520_(0.0D, 1.0D, 0.0D);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start, start.m_82549_(dir.m_82490_(HOLY_WAVE_REACH)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double reach = hit.m_6662_() == HitResult.Type.MISS ? HOLY_WAVE_REACH
                : Math.max(1.5D, hit.m_82450_().m_82554_(start));
        int duration = Math.max(2, (int) Math.ceil((reach - HOLY_WAVE_START) / HOLY_WAVE_SPEED));
        long startTick = level.m_46467_();
        // The wave keeps a reference to the sweep's stack, and tickHolyWaves computes each hit's
        // damage from it.
        HOLY_WAVES.add(new HolyWave(player.m_20148_(), level.m_46472_(),
                pos, dir, stack, startTick, duration, reach, new HashSet<>()));
        sendVisual(player, (byte) 11,
                pos.f_82479_, pos.f_82480_ + 1.0D, pos.f_82481_, dir, (float) reach, duration,
                startTick ^ player.m_20148_().getLeastSignificantBits());
    }

    /**
     * A wave is dropped once its owner is gone, dead or in another dimension, or once elapsed
     * exceeds its tick count. Each tick it strikes targets between the previous and current front,
     * and each target is struck at most once per wave.
     */
    private static void tickHolyWaves(MinecraftServer server, long now) {
        Iterator<HolyWave> iterator = new ArrayList<>(HOLY_WAVES).iterator();
        while (iterator.hasNext()) {
            HolyWave wave = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(wave.ownerId);
            long elapsed = now - wave.startTick;
            if (player == null || !player.m_6084_() || player.m_284548_().m_46472_() != wave.dimension
                    || elapsed > wave.ticks) {
                HOLY_WAVES.remove(wave);
                continue;
            }
            // A wave added during the current tick has elapsed 0 and waits one tick before it can
            // strike.
            if (elapsed <= 0L) continue;
            double oldFront = frontAt(wave, elapsed - 1L);
            double frontDistance = frontAt(wave, elapsed);
            // Horizontal perpendicular to the wave direction, used to measure sideways offset.
            Vec3 right = new Vec3(-wave.direction.f_82481_, 0.0D, wave.direction.f_82479_);
            // Coarse query box reaching from the origin to 0.5 past the front, widened 3.2
            // sideways and 3 vertically. The exact shape test follows.
            AABB area = new AABB(wave.origin, wave.origin)
                    .m_82369_(wave.direction.m_82490_(frontDistance + 0.5D))
                    .m_82377_(3.2D, 3.0D, 3.2D);
            for (LivingEntity target : player.m_284548_().m_6443_(
                    LivingEntity.class, area, entity -> isValidTarget(player, entity))) {
                if (wave.struck.contains(target.m_20148_())) continue;
                Vec3 relative = target.m_20182_().m_82546_(wave.origin);
                double ahead = relative.m_82526_(wave.direction);
                double side = Math.abs(relative.m_82526_(right));
                double vertical = relative.f_82480_;
                // Half-width grows with distance: 1.5 + 0.9 * min(1, front / 6.8) + half the
                // target's width. A front at 3.4 with a 0.6-wide target gives 1.5 + 0.45 + 0.3 =
                // 2.25.
                double widthAtDistance = 1.5D + 0.9D *
                        Math.min(1.0D, frontDistance / HOLY_WAVE_REACH)
                        + target.m_20205_() * 0.5D;
                double normalizedWidth = side * side / (widthAtDistance * widthAtDistance);
                // Ripple: the front reaches up to 0.9 further on the centre line than at the
                // edges, where normalizedWidth nears 1, so the wave face is curved.
                double rippleOffset = 0.9D * (1.0D - Math.min(1.0D, normalizedWidth));
                // The min with HOLY_WAVE_START caps the back bound at 0.8 - 0.8 = 0. For example,
                // oldFront 3.8 gives min(2.9, 0.8) - 0.8 = 0, so anything from the origin up to
                // the front qualifies. The struck set is what stops repeat hits.
                if (side > widthAtDistance || vertical < -1.2D || vertical > 2.6D
                        || ahead > frontDistance - 0.9D + rippleOffset
                        + target.m_20205_() * 0.5D
                        || ahead < Math.min(oldFront - 0.9D + rippleOffset,
                        HOLY_WAVE_START) - 0.8D) {
                    continue;
                }
                // The target is recorded before the sanctuary check, so a denied target is not
                // retried on later ticks of the same wave.
                wave.struck.add(target.m_20148_());
                if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
                PlayerAttackDamageService.DamageBreakdown breakdown =
                        PlayerAttackDamageService.calculateWeaponDamage(
                                player, target, wave.stack, 0.40F);
                target.f_19802_ = 0;
                markLastAttacker(target, player);
                boolean hurt;
                try (TrainingDamageContext.Scope ignored =
                        TrainingDamageContext.push(player, "victory.holy_wave")) {
                    hurt = target.m_6469_(
                            UnifiedDamageService.ownedMagic(player),
                            breakdown.total());
                }
                target.f_19802_ = 0;
                if (hurt) {
                    GoldenRushCombat.alertTarget(player, target);
                    pushAway(target, wave.direction, 0.25D, 0.04D);
                } else {
                    clearLastAttacker(target, player);
                }
            }
        }
    }

    /**
     * Linear front position clamped to the wave's lifetime. For reach 6.8 over 6 ticks, elapsed 3
     * gives 0.8 + 6.0 * 0.5 = 3.8.
     */
    private static double frontAt(HolyWave wave, long elapsed) {
        double progress = Math.min(1.0D,
                Math.max(0.0D, elapsed / (double) wave.ticks));
        return HOLY_WAVE_START + (wave.reach - HOLY_WAVE_START) * progress;
    }

    /**
     * Advances every ultimate through HOLD, FIRST_CHARGE, POST_FIRST_WAIT, FOLLOW_UP_CHARGE and
     * SECOND_RECOVERY. Without a hold, the first slash lands at tick 4 and the cast ends 10 ticks
     * later unless the slash earned a follow-up. With one, the follow-up lands at tick 24 and the
     * cast ends at 40.
     */
    private static void tickCasts(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        Iterator<UltimateCast> iterator = new ArrayList<>(ACTIVE_CASTS.values()).iterator();
        while (iterator.hasNext()) {
            UltimateCast cast = iterator.next();
            // Iterating a snapshot, so a cast that was removed or replaced for this player since
            // the copy was taken is skipped.
            if (ACTIVE_CASTS.get(cast.playerId) != cast) continue;
            ServerPlayer player = server.m_6846_().m_11259_(cast.playerId);
            // The cast is cancelled if the player is gone, dead, fails m_5833_, changes dimension,
            // or no longer has Victory in the hotbar slot captured at the start.
            if (player == null || !player.m_6084_() || player.m_5833_()
                    || player.m_284548_().m_46472_() != cast.dimension
                    || !player.m_150109_().m_8020_(cast.hotbarSlot).m_150930_(MyMod.VICTORY.get())) {
                if (player != null) cleanupCast(player, cast, true);
                ACTIVE_CASTS.remove(cast.playerId);
                continue;
            }
            // The lock is registered again and the caster pinned again on every tick.
            // cast.direction also follows the player's current facing, so each slash aims where
            // the player faces when it resolves.
            ActionLockManager.register(player, ULTIMATE_ACTION_LOCK);
            holdCaster(player, cast);
            cast.direction = castDirection(player);
            long elapsed = now - cast.phaseStartedAt;
            if (cast.phase == UltimatePhase.HOLD) {
                int tier = (int) Math.min(MAX_TIER, elapsed / TIER_TICKS);
                // Only an increase in tier sends visual 13, so the client sees one event per tier,
                // at most four.
                if (tier > cast.tier) {
                    cast.tier = tier;
                    sendVisual(player, (byte) 13,
                            player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                            cast.direction, tier, TIER_TICKS, cast.seed);
                }
                // The hold continues only while the player still uses the item (m_6117_) and stays
                // below HOLD_LIMIT. Otherwise it is released on this tick.
                if (player.m_6117_() && elapsed < HOLD_LIMIT) continue;
                releaseHold(player, cast, now);
            } else if (cast.phase == UltimatePhase.FIRST_CHARGE
                    && elapsed >= (cast.released ? RELEASE_TICKS : CHARGE_TICKS)) {
                // resolveSlash returns true only when the first slash qualifies for a refresh.
                // That result alone decides whether a follow-up happens.
                cast.pendingFollowUp = resolveSlash(player, cast, false);
                cast.phase = UltimatePhase.POST_FIRST_WAIT;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.POST_FIRST_WAIT
                    && elapsed >= FOLLOW_UP_WAIT_TICKS) {
                if (cast.pendingFollowUp) {
                    cast.phase = UltimatePhase.FOLLOW_UP_CHARGE;
                    cast.phaseStartedAt = now;
                    sendVisual(player, (byte) 6,
                            player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                            cast.direction, 1.0F, FOLLOW_UP_CHARGE_TICKS, cast.seed + 2L);
                } else {
                    cleanupCast(player, cast, false);
                    ACTIVE_CASTS.remove(cast.playerId);
                }
            } else if (cast.phase == UltimatePhase.FOLLOW_UP_CHARGE
                    && elapsed >= FOLLOW_UP_CHARGE_TICKS) {
                resolveSlash(player, cast, true);
                cast.phase = UltimatePhase.SECOND_RECOVERY;
                cast.phaseStartedAt = now;
            } else if (cast.phase == UltimatePhase.SECOND_RECOVERY
                    && elapsed >= SECOND_RECOVERY_TICKS) {
                cleanupCast(player, cast, false);
                ACTIVE_CASTS.remove(cast.playerId);
            }
        }
    }

    /**
     * Iterates the live map through its iterator so that invalid charges can be removed in place.
     */
    private static void tickSelfCharges(MinecraftServer server) {
        for (Iterator<Map.Entry<UUID, SelfCharge>> it = SELF_CHARGES.entrySet().iterator();
             it.hasNext(); ) {
            SelfCharge charge = it.next().getValue();
            ServerPlayer player = server.m_6846_().m_11259_(charge.playerId);
            if (!isSelfChargeValid(player, charge)) {
                it.remove();
                // When the charge ended because an ultimate started, the interrupted flag is
                // false, so the item use that drives the hold is not stopped.
                if (player != null) cleanupSelfCharge(player, charge, !isUltimateActive(player));
                continue;
            }
            ActionLockManager.register(player, SELF_CHARGE_ACTION_LOCK);
            holdSelfCharge(player, charge);
            ItemStack stack = player.m_21205_();
            long now = player.m_284548_().m_46467_();
            // A full resource stops gains, but the charge stays active and the player stays pinned
            // until released.
            if (VictoryResourceHelper.isFull(stack)) continue;
            if (now < charge.nextGainAt) continue;
            // Catches up on missed intervals, capped at 5. With nextGainAt 100 and now 109,
            // intervals = 1 + 9 / 4 = 3, nextGainAt moves to 112, and 3 * 2 = 6 half points are
            // added.
            int intervals = (int) Math.min(5L, 1L + (now - charge.nextGainAt)
                    / SELF_CHARGE_INTERVAL_TICKS);
            charge.nextGainAt += intervals * (long) SELF_CHARGE_INTERVAL_TICKS;
            int previousHalf = VictoryResourceHelper.getHalfPoints(stack);
            boolean changed = VictoryResourceHelper.addHalfPoints(stack,
                    intervals * selfChargeHalfPointsPerInterval(player));
            if (changed) {
                player.m_150109_().m_6596_();
                player.f_36095_.m_38946_();
            }
            // The raised blade triggers once per charge, only on the tick the total crosses 160.
            if (!charge.raisedBlade && previousHalf < SELF_CHARGE_RAISE_THRESHOLD
                    && VictoryResourceHelper.getHalfPoints(stack) >= SELF_CHARGE_RAISE_THRESHOLD) {
                beginRaisedBlade(player, charge, stack, now);
            }
        }
    }

    private static int selfChargeHalfPointsPerInterval(ServerPlayer player) {
        return SELF_CHARGE_HALF_POINTS_PER_INTERVAL
                * (VictoryItem.hasAttunement(player, 6) ? 2 : 1);
    }

    /**
     * The charge stays valid only while the player is alive, in the same dimension and hotbar
     * slot, using the main hand (m_6117_, m_7655_) with Victory as both m_21211_ and m_21205_, and
     * not casting an ultimate.
     */
    private static boolean isSelfChargeValid(ServerPlayer player, SelfCharge charge) {
        return player != null && player.m_6084_() && !player.m_5833_()
                && player.m_284548_().m_46472_() == charge.dimension
                && player.m_150109_().f_35977_ == charge.hotbarSlot
                && player.m_6117_() && player.m_7655_() == InteractionHand.MAIN_HAND
                && player.m_21211_().m_150930_(MyMod.VICTORY.get())
                && player.m_21205_().m_150930_(MyMod.VICTORY.get())
                && !ACTIVE_CASTS.containsKey(player.m_20148_());
    }

    /**
     * Visual duration estimates the time left to fill: ceil((200 - half points) / per-interval) *
     * 4 ticks, at least 1. At 160 half points that is 20 intervals, or 80 ticks, and 40 ticks with
     * attunement 6.
     */
    private static void beginRaisedBlade(ServerPlayer player, SelfCharge charge,
                                         ItemStack stack, long now) {
        charge.raisedBlade = true;
        int remaining = Math.max(0, 200
                - VictoryResourceHelper.getHalfPoints(stack));
        int perInterval = selfChargeHalfPointsPerInterval(player);
        int ticks = Math.max(1,
                (remaining + perInterval - 1) / perInterval
                        * SELF_CHARGE_INTERVAL_TICKS);
        sendVisual(player, (byte) 9,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                castDirection(player),
                VictoryResourceHelper.getHalfPoints(stack) / 200.0F,
                ticks, charge.seed ^ now);
    }

    /**
     * The first slash uses a 20-block line and the follow-up a 14-block, 170-degree fan. Each
     * target takes a physical hit, then a magic hit if still alive, both scaled by tierFactor.
     * Survivors are scarred, and kills count toward the refresh flag that this method returns.
     */
    private static boolean resolveSlash(ServerPlayer player, UltimateCast cast, boolean followUp) {
        ServerLevel level = player.m_284548_();
        Vec3 dir = cast.direction;
        Vec3 origin = player.m_20182_().m_82520_(0.0D, 0.15D, 0.0D);
        if (followUp) player.m_21011_(InteractionHand.MAIN_HAND, true);
        // Attunement 6 adds, on the first slash only, the loser shockwave around the caster and a
        // MobEffects.f_19600_ effect on the caster for LOSER_DURATION_TICKS.
        if (!followUp && VictoryItem.hasAttunement(player, 6)) {
            applyLoserShockwave(player);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, LOSER_DURATION_TICKS,
                    0, false, true, true));
        }
        AABB bounds = ultimateBounds(player, dir, followUp);
        Set<UUID> converted = new HashSet<>();
        List<LivingEntity> scarTargets = new ArrayList<>();
        int loserCount = 0;
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                entity -> isValidTarget(player, entity))) {
            if (!isInUltimateShape(origin, dir, target, followUp)) continue;
            // Deduplicates by UUID so that no entity is processed twice within one slash.
            if (!converted.add(target.m_20148_())) continue;
            boolean twelveAttunement = VictoryItem.hasAttunement(player, 6);
            float bonus = VictoryTargetBonus.multiplierBonus(
                    twelveAttunement, target.m_21233_());
            // Multipliers: physical 2.5 + bonus, magic 1.0 + bonus. With base 10, no bonus and
            // tier 2, physical is 10 * 2.5 * 1.6 = 40 and magic is 10 * 1.6 = 16.
            float physicalMultiplier = 2.5F + bonus;
            float magicMultiplier = 1.0F + bonus;
            PlayerAttackDamageService.DamageBreakdown breakdown =
                    PlayerAttackDamageService.calculateWeaponDamage(
                            player, target, player.m_21205_(), 1.0F);
            float rawBase = breakdown.total();
            boolean first = applyNormalDamage(player, target,
                    player.m_269291_().m_269075_(player),
                    rawBase * physicalMultiplier * tierFactor(cast),
                    VictoryItem.hasAttunement(player, 4),
                    "victory.ultimate.physical");
            if (target.m_6084_()) {
                float magicDamage = rawBase * magicMultiplier;
                // With attunement 6, magic adds 10 percent of the target's health as it stands
                // after the physical hit, before the tier factor.
                if (twelveAttunement) magicDamage += target.m_21223_() * 0.10F;
                first |= applyNormalDamage(player, target,
                        UnifiedDamageService.ownedMagic(player),
                        magicDamage * tierFactor(cast),
                        VictoryItem.hasAttunement(player, 4),
                        "victory.ultimate.magic");
            }
            // A target is counted if either hit landed. Dead targets add to loserCount, and living
            // ones wait for the scar pass.
            if (first) {
                GoldenRushCombat.alertTarget(player, target);
                if (!target.m_6084_()) {
                    loserCount++;
                } else {
                    scarTargets.add(target);
                }
            }
        }
        // Armor reduction is 8 with attunement 4, otherwise 5. The scar area is registered even
        // when the slash hit nothing.
        int reduction = VictoryItem.hasAttunement(player, 4) ? 8 : 5;
        long scarExpiresAt = level.m_46467_() + SCAR_DURATION_TICKS;
        long areaId = cast.seed + (followUp ? 2002L : 2001L);
        registerScar(player, areaId, origin, dir, followUp, scarExpiresAt, reduction);
        // Each survivor is re-checked, since the hits just dealt could have changed whether it is
        // still a valid target.
        for (LivingEntity target : scarTargets) {
            if (isValidTarget(player, target)
                    && DoriaSanctuaryRules.checkEntityFromPosition(
                    player, level, origin, target).allowed()) {
                applyScar(target, player, level.m_46472_(), scarExpiresAt, reduction);
            }
        }
        // A follow-up is earned only when the first slash, with attunement 6, kills at least 3
        // targets. The slash visual's scale is then 2 instead of 1.
        boolean refresh = !followUp && VictoryItem.hasAttunement(player, 6)
                && loserCount >= 3;
        sendVisual(player,
                followUp ? (byte) 3 : (byte) 2,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, dir, refresh ? 2.0F : 1.0F,
                12, cast.seed + (followUp ? 2L : 1L));
        sendVisual(player, (byte) 4,
                origin.f_82479_, origin.f_82480_, origin.f_82481_, dir, followUp ? 2.0F : 1.0F,
                SCAR_DURATION_TICKS, areaId);
        return refresh;
    }

    /**
     * Every valid, sanctuary-allowed target in the box from m_82400_(8.0D) gets the loser status.
     * Targets are pushed outward horizontally, except one exactly at the caster's position, which
     * has no direction to push along.
     */
    private static void applyLoserShockwave(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        AABB area = player.m_20191_().m_82400_(8.0D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> isValidTarget(player, entity))) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            applyLoser(target, player.m_284548_().m_46467_() + LOSER_DURATION_TICKS);
            Vec3 direction = target.m_20182_().m_82546_(player.m_20182_());
            if (direction.m_82556_() > 1.0E-4D) {
                pushAway(target, new Vec3(direction.f_82479_, 0.0D, direction.f_82481_).m_82541_(),
                        0.35D, 0.05D);
            }
        }
    }

    /**
     * Deals one ultimate damage part. Optional armor halving and resistance lowering wrap only
     * this hit, and the finally block undoes them even if the hurt call throws. Returns whether
     * the hit landed.
     */
    private static boolean applyNormalDamage(ServerPlayer player, LivingEntity target,
                                             DamageSource source, float damage, boolean armorPierce,
                                             String damageLabel) {
        if (damage <= 0.0F || !target.m_6084_()
                || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
            return false;
        }
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        boolean appliedArmorPierce = false;
        if (armorPierce && armor != null) {
            armor.m_22118_(new AttributeModifier(TEMP_ARMOR_ID,
                    "Victory armor penetration", -ARMOR_PENETRATION,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            appliedArmorPierce = true;
        }
        target.f_19802_ = 0;
        // The previous attacker tags are saved so that a failed hit can put back another player's
        // kill credit, which markLastAttacker is about to overwrite.
        CompoundTag tag = target.getPersistentData();
        Tag oldTag = tag.m_128423_(LAST_ATTACKER_KEY);
        Tag oldExpires = tag.m_128423_(LAST_ATTACKER_EXPIRES_KEY);
        markLastAttacker(target, player);
        // With armor pierce, an existing Resistance effect is lowered by one level for this hit.
        ResistanceOverride resistance = ResistanceOverride.lowerOneLevel(
                target, armorPierce);
        try (TrainingDamageContext.Scope ignored =
                TrainingDamageContext.push(player, damageLabel)) {
            boolean hurt = PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player, target, source, damage);
            if (!hurt) {
                clearLastAttacker(target, player);
                if (oldTag != null) tag.m_128365_(LAST_ATTACKER_KEY, oldTag);
                if (oldExpires != null) tag.m_128365_(LAST_ATTACKER_EXPIRES_KEY, oldExpires);
            }
            return hurt;
        } finally {
            resistance.restore();
            target.f_19802_ = 0;
            if (appliedArmorPierce && armor != null) armor.m_22120_(TEMP_ARMOR_ID);
        }
    }

    /**
     * Undo record for a temporary resistance change. NONE restores nothing and is used when the
     * effect is absent or the option is off.
     */
    private static final class ResistanceOverride {
        private static final ResistanceOverride NONE = new ResistanceOverride(null, null);
        private final LivingEntity target;
        private final MobEffectInstance original;

        private ResistanceOverride(LivingEntity target, MobEffectInstance original) {
            this.target = target;
            this.original = original;
        }

        /**
         * Copies the current instance, removes the effect, and re-adds it with m_19564_() minus
         * one only when that value is above zero. A level-0 effect is therefore absent for the
         * hit.
         */
        private static ResistanceOverride lowerOneLevel(
                LivingEntity target, boolean adjustResistance) {
            MobEffectInstance current = adjustResistance
                    ? target.m_21124_(MobEffects.f_19606_) : null;
            if (current == null) return NONE;
            MobEffectInstance original = new MobEffectInstance(current);
            target.m_6234_(MobEffects.f_19606_);
            if (current.m_19564_() > 0) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                        current.m_19557_(), current.m_19564_() - 1,
                        current.m_19571_(), current.m_19572_(),
                        current.m_19575_()));
            }
            return new ResistanceOverride(target, original);
        }

        /**
         * Removes whatever is present and re-applies the saved copy. The copy keeps the original
         * values from before the hit.
         */
        private void restore() {
            if (target == null || original == null) return;
            target.m_6234_(MobEffects.f_19606_);
            target.m_7292_(original);
        }
    }

    /**
     * The area is tied to a DungeonPersistentEffects registration whose callback removes it from
     * SCAR_AREAS. If an area with the same id is replaced, the old registration is finished, so at
     * most one registration stays open per id.
     */
    private static void registerScar(ServerPlayer player, long areaId, Vec3 origin, Vec3 dir,
                                     boolean fan, long expiresAt, int reduction) {
        DungeonPersistentEffects.Registration registration =
                DungeonPersistentEffects.register(player, () -> SCAR_AREAS.remove(areaId));
        ScarArea previous = SCAR_AREAS.put(areaId, new ScarArea(player.m_20148_(),
                player.m_284548_().m_46472_(), origin, dir, fan, expiresAt,
                reduction, registration));
        if (previous != null) previous.registration.finish();
    }

    /**
     * Every removal path finishes the area's registration as well as deleting the entry.
     */
    private static void removeScarAreas(Predicate<ScarArea> predicate) {
        SCAR_AREAS.values().removeIf(area -> {
            if (!predicate.test(area)) return false;
            area.registration.finish();
            return true;
        });
    }

    /**
     * Replaces any scar from another owner or dimension, and any expired one. Each scar applies
     * -reduction armor (ADDITION) and halves the attribute held in speed (MULTIPLY_TOTAL -0.5),
     * and the mark's expiry equals the area's expiry.
     */
    private static void applyScar(LivingEntity target, ServerPlayer player,
                                  ResourceKey<Level> dimension, long expiresAt, int reduction) {
        long now = player.m_284548_().m_46467_();
        VictoryMark previous = MARKS.get(target.m_20148_());
        if (previous != null && previous.ownerId.equals(player.m_20148_())
                && previous.dimension.equals(dimension) && previous.expiresAt > now) {
            return; // An unexpired mark from the same owner is not reapplied.
        }
        clearScar(target);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        if (armor != null) {
            armor.m_22118_(new AttributeModifier(SCAR_ARMOR_ID,
                    "Victory scar armor reduction", -reduction,
                    AttributeModifier.Operation.ADDITION));
        }
        if (speed != null) {
            speed.m_22118_(new AttributeModifier(SCAR_SLOW_ID,
                    "Victory scar slow", -0.50D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        MARKS.put(target.m_20148_(),
                new VictoryMark(player.m_20148_(), dimension, expiresAt));
    }

    /**
     * Any old modifier is cleared first, so the fixed LOSER_SLOW_ID is never added twice. A repeat
     * application refreshes the expiry to the new tick.
     */
    private static void applyLoser(LivingEntity target, long expiresAt) {
        clearLoserModifier(target);
        AttributeInstance speed = target.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            speed.m_22118_(new AttributeModifier(LOSER_SLOW_ID,
                    "Victory loser slow", -0.50D, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        target.getPersistentData().m_128356_(LOSER_EXPIRES_KEY, expiresAt);
        LOSERS.put(target.m_20148_(), new ResourceKeyHolder(target.m_9236_().m_46472_()));
    }

    /**
     * Runs four sweeps. Scar areas expire, or drop once their owner leaves. Live areas pulse.
     * Marks and loser statuses are lifted at expiry, and swing protection modifiers are removed
     * when their time ends.
     */
    private static void tickStatuses(MinecraftServer server, long now) {
        for (Iterator<Map.Entry<Long, ScarArea>> it = SCAR_AREAS.entrySet().iterator();
             it.hasNext(); ) {
            ScarArea area = it.next().getValue();
            if (now >= area.expiresAt) {
                area.registration.finish();
                it.remove();
                continue;
            }
            ServerLevel level = server.m_129880_(area.dimension);
            ServerPlayer owner = server.m_6846_().m_11259_(area.ownerId);
            if (level == null || owner == null || !owner.m_6084_()
                    || owner.m_284548_().m_46472_() != area.dimension) {
                area.registration.finish();
                it.remove();
                continue;
            }
            long levelTime = level.m_46467_();
            // expiresAt - SCAR_DURATION_TICKS is the tick the area was created. For an area
            // created at 1000, the pulse fires at 1002, 1004 and so on, never on the creation
            // tick.
            long elapsed = levelTime
                    - (area.expiresAt - SCAR_DURATION_TICKS);
            if (elapsed > 0L && elapsed % SCAR_PULSE_TICKS == 0L) {
                AABB bounds = scarBounds(area);
                for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                        entity -> isValidTarget(owner, entity))) {
                    // Pulses scar entities that walk into the shape later. applyScar skips an
                    // unexpired mark from the same owner, so a target already scarred keeps its
                    // original modifiers.
                    if (isInUltimateShape(area.origin, area.direction, target, area.fan)
                            && DoriaSanctuaryRules.checkEntityFromPosition(
                            owner, level, area.origin, target).allowed()) {
                        applyScar(target, owner, area.dimension, area.expiresAt,
                                area.armorReduction);
                    }
                }
            }
        }
        for (Iterator<Map.Entry<UUID, VictoryMark>> it = MARKS.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<UUID, VictoryMark> entry = it.next();
            VictoryMark mark = entry.getValue();
            if (now >= mark.expiresAt) {
                ServerLevel level = server.m_129880_(mark.dimension);
                // The scar modifiers are cleared only if the entity is still found in its level,
                // but the map entry is removed in every case.
                if (level != null && level.m_8791_(entry.getKey()) instanceof LivingEntity entity) {
                    clearScar(entity);
                }
                it.remove();
            }
        }
        for (Iterator<Map.Entry<UUID, ResourceKeyHolder>> it = LOSERS.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<UUID, ResourceKeyHolder> entry = it.next();
            ServerLevel level = server.m_129880_(entry.getValue().dimension);
            Entity entity = level == null ? null
                    : level.m_8791_(entry.getKey());
            // An entry is dropped when the entity can't be found or its NBT expiry has passed. A
            // missing key reads as 0, which also counts as expired.
            if (!(entity instanceof LivingEntity living)
                    || living.getPersistentData().m_128454_(LOSER_EXPIRES_KEY) <= now) {
                if (entity instanceof LivingEntity livingEntity) clearLoserModifier(livingEntity);
                it.remove();
            }
        }
        for (Iterator<Map.Entry<UUID, Long>> it = SWING_PROTECTION.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<UUID, Long> entry = it.next();
            if (entry.getValue() > now) continue;
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null) {
                removeModifier(player.m_21051_(Attributes.f_22278_),
                        SWING_KNOCKBACK_ID);
            }
            it.remove();
        }
    }

    /**
     * Only the END phase runs. Self-charges tick before casts, so a charge ended by a newly
     * started ultimate is cleaned up without stopping the player's item use.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        tickSelfCharges(server);
        tickCasts(server);
        tickHolyWaves(server, now);
        tickStatuses(server, now);
    }

    /**
     * Runs at LOW priority and skips unmitigable damage. A caster mid-ultimate takes a 0.10 scale,
     * while swing protection gives 0.85 only when no cast applies. The loser 1.25 factor is
     * applied on top of either.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || DamageTraits.unmitigable(event.getSource())) return;
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        UUID id = entity.m_20148_();
        if (entity instanceof ServerPlayer && ACTIVE_CASTS.containsKey(id)) {
            DamageMitigation.scale(event, 0.10F);
        } else if (SWING_PROTECTION.containsKey(id)) {
            DamageMitigation.scale(event, 0.85F);
        }
        if (entity.getPersistentData().m_128454_(LOSER_EXPIRES_KEY)
                > entity.m_9236_().m_46467_()) {
            event.setAmount(event.getAmount() * LOSER_DAMAGE_TAKEN);
        }
    }

    /**
     * A dead player loses their scar areas and active actions. Any death within the 600-tick
     * credit window awards a kill to the Victory stack of the last attacker, if that attacker is
     * online and holds one. Status modifiers and map entries for the dead entity are then cleared.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity entity = event.getEntity();
        CompoundTag tag = entity.getPersistentData();
        if (entity instanceof ServerPlayer player) {
            removeScarAreas(area -> area.ownerId.equals(player.m_20148_()));
            cancelFor(player);
        }
        if (tag.m_128403_(LAST_ATTACKER_KEY)
                && tag.m_128454_(LAST_ATTACKER_EXPIRES_KEY) >= level.m_46467_()) {
            ServerPlayer player = level.m_7654_().m_6846_()
                    .m_11259_(tag.m_128342_(LAST_ATTACKER_KEY));
            if (player != null) {
                ItemStack stack = findVictoryStack(player);
                if (!stack.m_41619_()) {
                    VictoryResourceHelper.addKill(stack, player);
                    player.m_150109_().m_6596_();
                    player.f_36095_.m_38946_();
                }
            }
        }
        clearScar(entity);
        clearLoserModifier(entity);
        MARKS.remove(entity.m_20148_());
        LOSERS.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelFor(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancelFor(player);
    }

    /**
     * Attacks, block breaking, left-clicks and dimension travel are blocked under either lock.
     * Item use and right-clicks are blocked only during an ultimate, because self-charge relies on
     * continued item use.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickEntity(PlayerInteractEvent.EntityInteract event) {
        cancelInteraction(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActionLocked(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Gravity and motion are restored for players still online before every map is cleared.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        for (SelfCharge charge : List.copyOf(SELF_CHARGES.values())) {
            ServerPlayer player = event.getServer().m_6846_()
                    .m_11259_(charge.playerId);
            if (player != null) restoreSelfCharge(player, charge);
        }
        for (UltimateCast cast : List.copyOf(ACTIVE_CASTS.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(cast.playerId);
            if (player != null) restoreCaster(player, cast);
        }
        ACTIVE_CASTS.clear();
        SELF_CHARGES.clear();
        NEXT_ATTACK.clear();
        SWING_PROTECTION.clear();
        MARKS.clear();
        LOSERS.clear();
        SCAR_AREAS.clear();
        HOLY_WAVES.clear();
    }

    /**
     * Ends any charge or cast as interrupted, then drops the cooldown, swing protection and its
     * modifier, and the player's holy waves. Scar areas, marks and losers are left to expire
     * normally.
     */
    private static void cancelFor(ServerPlayer player) {
        SelfCharge charge = SELF_CHARGES.remove(player.m_20148_());
        if (charge != null) cleanupSelfCharge(player, charge, true);
        UltimateCast cast = ACTIVE_CASTS.remove(player.m_20148_());
        if (cast != null) cleanupCast(player, cast, true);
        NEXT_ATTACK.remove(player.m_20148_());
        SWING_PROTECTION.remove(player.m_20148_());
        removeModifier(player.m_21051_(Attributes.f_22278_), SWING_KNOCKBACK_ID);
        HOLY_WAVES.removeIf(wave -> wave.ownerId.equals(player.m_20148_()));
    }

    /**
     * Visual 5 marks a cancelled cast and 7 a completed one.
     */
    private static void cleanupCast(ServerPlayer player, UltimateCast cast, boolean cancelled) {
        ActionLockManager.remove(player, ActionLockIds.VICTORY_ULTIMATE);
        restoreCaster(player, cast);
        sendVisual(player,
                cancelled ? (byte) 5 : (byte) 7,
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                castDirection(player), 0.0F, 1, player.m_284548_().m_46467_());
    }

    private static void restoreCaster(ServerPlayer player, UltimateCast cast) {
        removeModifier(player.m_21051_(Attributes.f_22278_), CAST_KNOCKBACK_ID);
        GravityHoldManager.release(player, "victory.ultimate");
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    public static boolean isUltimateActive(Player player) {
        return player != null && ACTIVE_CASTS.containsKey(player.m_20148_());
    }

    public static boolean isSelfChargeActive(Player player) {
        return player != null && SELF_CHARGES.containsKey(player.m_20148_());
    }

    private static boolean isActionLocked(Player player) {
        return isUltimateActive(player) || isSelfChargeActive(player);
    }

    /**
     * Removes this player's scar areas in their current dimension whose bounds intersect the given
     * box. A null player or box does nothing.
     */
    public static void clearTrainingAreas(ServerPlayer player, AABB worldBounds) {
        if (player == null || worldBounds == null) return;
        ResourceKey<Level> dimension = player.m_284548_().m_46472_();
        removeScarAreas(area -> area.ownerId.equals(player.m_20148_())
                && area.dimension.equals(dimension)
                && scarBounds(area).m_82381_(worldBounds));
    }

    /**
     * Runs every tick of a cast. The captured hotbar slot is forced back, item use is stopped
     * outside HOLD, and the player is pinned at the start position with zero velocity.
     */
    private static void holdCaster(ServerPlayer player, UltimateCast cast) {
        if (player.m_150109_().f_35977_ != cast.hotbarSlot) {
            player.m_150109_().f_35977_ = cast.hotbarSlot;
            player.f_36095_.m_38946_();
        }
        if (cast.phase != UltimatePhase.HOLD) {
            player.m_5810_();
        }
        GravityHoldManager.hold(player, "victory.ultimate",
                VictoryCombatHandler::isUltimateActive);
        player.m_20256_(Vec3.f_82478_);
        player.m_6034_(cast.x, cast.y, cast.z);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    /**
     * Pins the player at the position where the charge began. The slot is not forced here, because
     * a slot change already makes the charge invalid.
     */
    private static void holdSelfCharge(ServerPlayer player, SelfCharge charge) {
        GravityHoldManager.hold(player, "victory.self_charge",
                VictoryCombatHandler::isSelfChargeActive);
        player.m_20256_(Vec3.f_82478_);
        player.m_6034_(charge.x, charge.y, charge.z);
        player.f_19789_ = 0.0F;
        player.f_19864_ = true;
    }

    /**
     * With interrupted set, an ongoing item use is also stopped (m_5810_). A normal release leaves
     * it alone.
     */
    private static void cleanupSelfCharge(ServerPlayer player, SelfCharge charge, boolean interrupted) {
        ActionLockManager.remove(player, ActionLockIds.VICTORY_SELF_CHARGE);
        restoreSelfCharge(player, charge);
        sendSelfChargeEnd(player, charge);
        if (interrupted && player.m_6117_()) player.m_5810_();
    }

    private static void restoreSelfCharge(ServerPlayer player, SelfCharge charge) {
        GravityHoldManager.release(player, "victory.self_charge");
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    private static void sendSelfChargeEnd(ServerPlayer player, SelfCharge charge) {
        sendVisual(player, (byte) 10,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                castDirection(player), 0.0F, 1, charge.seed);
    }

    private static void cancelInteraction(PlayerInteractEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isUltimateActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static void beginSwingProtection(ServerPlayer player, long expiresAt) {
        SWING_PROTECTION.put(player.m_20148_(), expiresAt);
        addModifier(player.m_21051_(Attributes.f_22278_),
                new AttributeModifier(SWING_KNOCKBACK_ID, "Victory no retreat", 0.5D,
                        AttributeModifier.Operation.ADDITION));
    }

    /**
     * Removes any modifier with the same id before adding, so it is never duplicated. A null
     * attribute instance is ignored.
     */
    private static void addModifier(AttributeInstance instance, AttributeModifier modifier) {
        if (instance == null) return;
        removeModifier(instance, modifier.m_22209_());
        instance.m_22118_(modifier);
    }

    private static void removeModifier(AttributeInstance instance, UUID id) {
        if (instance != null && instance.m_22111_(id) != null) instance.m_22120_(id);
    }

    private static void clearScar(LivingEntity target) {
        removeModifier(target.m_21051_(Attributes.f_22284_), SCAR_ARMOR_ID);
        removeModifier(target.m_21051_(Attributes.f_22279_), SCAR_SLOW_ID);
    }

    private static void clearLoserModifier(LivingEntity target) {
        removeModifier(target.m_21051_(Attributes.f_22279_), LOSER_SLOW_ID);
        target.getPersistentData().m_128473_(LOSER_EXPIRES_KEY);
    }

    private static void markLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag tag = target.getPersistentData();
        tag.m_128362_(LAST_ATTACKER_KEY, player.m_20148_());
        // Kill credit lasts 600 ticks from the latest hit by this player.
        tag.m_128356_(LAST_ATTACKER_EXPIRES_KEY, player.m_284548_().m_46467_() + 600L);
    }

    /**
     * Only this player's own tag is cleared, so another player's credit stays intact.
     */
    private static void clearLastAttacker(LivingEntity target, ServerPlayer player) {
        CompoundTag tag = target.getPersistentData();
        if (tag.m_128403_(LAST_ATTACKER_KEY)
                && tag.m_128342_(LAST_ATTACKER_KEY).equals(player.m_20148_())) {
            tag.m_128473_(LAST_ATTACKER_KEY);
            tag.m_128473_(LAST_ATTACKER_EXPIRES_KEY);
        }
    }

    /**
     * Searches the main hand, then the offhand, then the inventory list, and returns the empty
     * stack if Victory is not found.
     */
    private static ItemStack findVictoryStack(Player player) {
        if (player.m_21205_().m_150930_(MyMod.VICTORY.get())) return player.m_21205_();
        if (player.m_21206_().m_150930_(MyMod.VICTORY.get())) return player.m_21206_();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.VICTORY.get())) return stack;
        }
        return ItemStack.f_41583_;
    }

    private static boolean isValidTarget(ServerPlayer player, LivingEntity target) {
        return CombatTargetingService.canHarmIncludingNeutral(player, target);
    }

    /**
     * Projects the target position onto the ray. It must fall between -0.5 and 20 blocks, and its
     * full 3D distance to the nearest ray point must be at most 2.5. A target 10 ahead and 2 to
     * the side hits, and one 3 to the side misses.
     */
    private static boolean isOnScarLine(Vec3 origin, Vec3 direction, LivingEntity target) {
        Vec3 relative = target.m_20182_().m_82546_(origin);
        double distance = relative.m_82526_(direction);
        if (distance < -0.5D || distance > ULTIMATE_RANGE) return false;
        Vec3 nearest = origin.m_82549_(direction.m_82490_(Math.max(0.0D, distance)));
        return target.m_20182_().m_82546_(nearest).m_82553_() <= 2.5D;
    }

    /**
     * Coarse query box. The fan is 14 blocks horizontally and 4 vertically around the player. The
     * line is the player's box stretched 20 blocks along the direction, plus 1.8 / 2.2 / 1.8.
     */
    private static AABB ultimateBounds(ServerPlayer player, Vec3 direction, boolean fan) {
        return fan
                ? player.m_20191_().m_82377_(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE)
                : player.m_20191_().m_82369_(direction.m_82490_(ULTIMATE_RANGE))
                .m_82377_(1.8D, 2.2D, 1.8D);
    }

    /**
     * Same two shapes as ultimateBounds, but built from the stored origin, because the owner may
     * have moved since the slash.
     */
    private static AABB scarBounds(ScarArea area) {
        return area.fan
                ? new AABB(area.origin, area.origin)
                .m_82377_(FOLLOW_UP_RANGE, 4.0D, FOLLOW_UP_RANGE)
                : new AABB(area.origin, area.origin)
                .m_82369_(area.direction.m_82490_(ULTIMATE_RANGE))
                .m_82377_(1.8D, 2.2D, 1.8D);
    }

    /**
     * The fan test uses the centre of the target's box. It requires a vertical offset within 4 and
     * a horizontal distance within 14 plus half the target's width. A target within 0.25 always
     * passes. A target exactly to the side has dot 0, which is below cos 85 (about 0.087), so it
     * is excluded.
     */
    private static boolean isInUltimateShape(Vec3 origin, Vec3 direction,
                                             LivingEntity target, boolean fan) {
        if (!fan) return isOnScarLine(origin, direction, target);
        Vec3 relative = target.m_20191_().m_82399_().m_82546_(origin);
        if (Math.abs(relative.f_82480_) > 4.0D) return false;
        Vec3 horizontal = new Vec3(relative.f_82479_, 0.0D, relative.f_82481_);
        double horizontalDistance = horizontal.m_82553_();
        if (horizontalDistance > FOLLOW_UP_RANGE + target.m_20205_() * 0.5D) return false;
        if (horizontalDistance < 0.25D) return true;
        return horizontal.m_82490_(1.0D / horizontalDistance)
                .m_82526_(direction) >= FOLLOW_UP_HALF_ANGLE_COS;
    }

    private enum UltimatePhase { HOLD, FIRST_CHARGE, POST_FIRST_WAIT,
        FOLLOW_UP_CHARGE, SECOND_RECOVERY }

    private static final class SelfCharge {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        private final double x;
        private final double y;
        private final double z;
        private final int hotbarSlot;
        private final boolean baseNoGravity;
        private final long seed;
        /**
         * Tick of the next resource gain. tickSelfCharges advances it by whole intervals,
         * including catch-up.
         */
        private long nextGainAt;
        /**
         * Set once when the raised-blade visual starts, so it is sent at most once per charge.
         */
        private boolean raisedBlade;

        private SelfCharge(UUID playerId, ResourceKey<Level> dimension,
                           long now, double x, double y, double z,
                           int hotbarSlot, boolean baseNoGravity, long seed) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.hotbarSlot = hotbarSlot;
            this.baseNoGravity = baseNoGravity;
            this.seed = seed;
            this.nextGainAt = now + SELF_CHARGE_INTERVAL_TICKS;
        }
    }

    private static final class UltimateCast {
        private final UUID playerId;
        private final ResourceKey<Level> dimension;
        /**
         * Not final, because tickCasts overwrites it every tick with the player's current
         * horizontal facing.
         */
        private Vec3 direction;
        private final double x;
        private final double y;
        private final double z;
        private final long seed;
        private final int hotbarSlot;
        private final boolean baseNoGravity;
        /**
         * Reset when the tick at which the current phase began is stored in phaseStartedAt.
         * tickCasts measures every phase timeout from it.
         */
        private UltimatePhase phase = UltimatePhase.FIRST_CHARGE;
        private long phaseStartedAt;
        /**
         * Result of the first slash. It decides whether POST_FIRST_WAIT moves on to
         * FOLLOW_UP_CHARGE or ends the cast.
         */
        private boolean pendingFollowUp;
        private int tier;
        private boolean released;

        private UltimateCast(UUID playerId, ResourceKey<Level> dimension, long startedAt,
                             Vec3 direction, double x, double y, double z, long seed,
                             int hotbarSlot, boolean baseNoGravity) {
            this.playerId = playerId;
            this.dimension = dimension;
            this.direction = direction;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
            this.hotbarSlot = hotbarSlot;
            this.baseNoGravity = baseNoGravity;
            this.phaseStartedAt = startedAt;
        }
    }

    private static final class VictoryMark {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAt;

        private VictoryMark(UUID ownerId, ResourceKey<Level> dimension, long expiresAt) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.expiresAt = expiresAt;
        }
    }

    private record ResourceKeyHolder(ResourceKey<Level> dimension) {}

    private static final class ScarArea {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final Vec3 direction;
        private final boolean fan;
        /**
         * Equals the expiresAt of the marks that pulses place, so a mark never outlives its area.
         */
        private final long expiresAt;
        private final int armorReduction;
        private final DungeonPersistentEffects.Registration registration;

        private ScarArea(UUID ownerId, ResourceKey<Level> dimension, Vec3 origin, Vec3 direction,
                         boolean fan, long expiresAt, int armorReduction,
                         DungeonPersistentEffects.Registration registration) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.origin = origin;
            this.direction = direction;
            this.fan = fan;
            this.expiresAt = expiresAt;
            this.armorReduction = armorReduction;
            this.registration = registration;
        }
    }

    private static final class HolyWave {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 origin;
        private final Vec3 direction;
        private final ItemStack stack;
        private final long startTick;
        private final int ticks;
        private final double reach;
        /**
         * UUIDs already struck or denied by this wave, so no target is processed twice.
         */
        private final Set<UUID> struck;

        private HolyWave(UUID ownerId, ResourceKey<Level> dimension, Vec3 origin, Vec3 direction,
                         ItemStack stack, long startTick, int ticks, double reach,
                         Set<UUID> struck) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.origin = origin;
            this.direction = direction;
            this.stack = stack;
            this.startTick = startTick;
            this.ticks = ticks;
            this.reach = reach;
            this.struck = struck;
        }
    }

    private static Vec3 castDirection(Player player) {
        return horizontalDirection(player.m_20154_());
    }

    /**
     * Flattens the look vector to horizontal and normalises it. When looking straight up or down,
     * the squared length is below 1e-4, and +Z is used instead.
     */
    private static Vec3 horizontalDirection(Vec3 look) {
        Vec3 direction = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        return direction.m_82556_() < 1.0E-4D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.m_82541_();
    }

    /**
     * Passes the direction, scaled by the horizontal strength, with the given vertical value to
     * m_5997_. f_19864_ is then set to true.
     */
    private static void pushAway(LivingEntity target, Vec3 dir,
                                 double horizontal, double vertical) {
        target.m_5997_(dir.f_82479_ * horizontal, vertical, dir.f_82481_ * horizontal);
        target.f_19864_ = true;
    }

    /**
     * Sends one VictoryVisualPacket to the player and everyone tracking them. What scale, duration
     * and seed mean depends on the type byte, such as the hit count for sweeps or the reach for
     * waves.
     */
    private static void sendVisual(ServerPlayer player, byte type,
                                   double x, double y, double z, Vec3 dir,
                                   float scale, int duration, long seed) {
        ModMessages.sendToTrackingAndSelf(new VictoryVisualPacket(type,
                player.m_19879_(), x, y, z,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_,
                scale, duration, seed), player);
    }
}
