/*
 * Keeps each player's server-side ascension state for the YingJie weapon. That state covers three
 * timed flowers that combine into a flight-granting Three Flowers window, up to five thrown Xuan
 * Du spears whose embedded set can form a Five Qi domain, and the three-phase Daluo ability that
 * uses those spears up. Forge events drive everything. The player tick advances timers and phases,
 * combat and interaction events are cancelled or capped while Daluo or the domain applies, and
 * login, logout, death, dimension and server events tear state down. All mutable state sits in
 * static maps keyed by player UUID. Changes set forceSync and end in syncIfChanged or sync, which
 * send a SyncYingJieAscensionPacket snapshot to the player and to everyone tracking them.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.Superlight.SuperlightBowHandler;
import com.example.mymod.YingJie.BingJieHandler;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.YingJieDebuffHandler;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.YingJieMovementHandler;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieAscensionManager {
    /**
     * Each single flower stays lit for 120 * 20 = 2400 ticks after it is marked; markFlower writes
     * now plus this value into that flower's slot of flowerExpires.
     */
    private static final int FLOWER_DURATION_TICKS = 120 * 20;
    /**
     * Length of the Three Flowers window that starts when all three flowers are lit at once, also
     * 2400 ticks; THREE_FLOWERS_FLIGHT stays valid exactly as long as this window.
     */
    private static final int THREE_FLOWERS_DURATION_TICKS = 120 * 20;
    /**
     * releaseXuanDuCharge throws a spear only if at least this many ticks passed between
     * beginXuanDuCharge and the release.
     */
    private static final int XUAN_DU_CHARGE_TICKS = 10;
    /**
     * Default traverse segment length. traverseDuration centres its distance formula on it, and
     * tickTraverse resets to it after each spear is reached.
     */
    private static final int DALUO_TRAVERSE_BASE_TICKS = 6;
    /**
     * The celestial form lasts this many ticks plus bonusDurationTicks. Kills raise the bonus by
     * 20 each, up to DALUO_MAX_FORM_TICKS, so the form runs between 200 and 1400 ticks.
     */
    private static final int DALUO_FORM_TICKS = 200;
    private static final int DALUO_MAX_FORM_TICKS = 1_200;
    /**
     * requestDaluoEnd ignores manual end requests until phaseTick reaches this value in the
     * celestial form.
     */
    private static final int DALUO_MANUAL_END_TICKS = 100;
    /**
     * Delay in ticks between entering the return phase and the final hits that finish Daluo.
     */
    private static final int DALUO_RETURN_TICKS = 15;
    /**
     * Ticks of damage immunity granted after a Daluo that ended normally; an interrupted end sets
     * the bound to 0 and grants none.
     */
    private static final int DALUO_EXIT_IMMUNITY_TICKS = 10;
    /**
     * Even when nothing observable changed, syncIfChanged rebuilds the snapshot at least this
     * often.
     */
    private static final int SNAPSHOT_SAFETY_INTERVAL = 20;
    /**
     * Amount by which findDaluoTargets widens the player's box on every side when searching for
     * targets.
     */
    private static final double DALUO_TARGET_RANGE = 32.0D;
    /**
     * Used twice by damageTraversePath: it widens the swept query box and then each target's own
     * box, so the path hits anything within roughly this distance of the dash line.
     */
    private static final double DALUO_TRAVERSE_HIT_RADIUS = 3.25D;
    /**
     * index picks both the slot in flowerExpires and the bit in flowerMask, so ESSENCE is 0b001,
     * QI 0b010 and SPIRIT 0b100.
     */
    private enum Flower {ESSENCE(0), QI(1), SPIRIT(2);
        private final int index;
        Flower(int index) { this.index = index; }
    }
    /**
     * id is the byte sent in the sync packet and folded into observableStateHash; NONE is reported
     * whenever no DaluoState exists.
     */
    private enum DaluoPhase {NONE((byte) 0), TRAVERSE((byte) 1), CELESTIAL_FORM((byte) 2), RETURN_TO_TRUTH((byte) 3);
        private final byte id;
        DaluoPhase(byte id) { this.id = id; }
    }
    /**
     * Per-player state in a plain HashMap with no locking. state() creates entries lazily; they
     * are dropped when PlayerState.empty holds or by cleanupPlayer.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();
    /**
     * Players who have already received the sealed cleanup. onPlayerTick relies on the return
     * value of add() so the cleanup runs once per sealing. The first unsealed tick that removes
     * the id triggers a resync.
     */
    private static final Set<UUID> SEALED_PLAYERS = new HashSet<>();
    /**
     * Per-owner counter raised by invalidateSpearLifecycle. A spear whose stored epoch no longer
     * matches is refused by registerSpear.
     */
    private static final Map<UUID, Long> SPEAR_EPOCHS = new HashMap<>();
    /**
     * Replaced on every server start, so spears that carry an earlier session value fail
     * isSpearLifecycleValid.
     */
    private static UUID spearSession = UUID.randomUUID();
    /**
     * Used only by callTribulation to pick random targets.
     */
    private static final Random RANDOM = new Random();

    /**
     * Grants mayfly without forcing flight. isStillValid reports false as soon as the window
     * lapses or threeFlightGranted is cleared, whichever comes first.
     */
    private static final FlightSource THREE_FLOWERS_FLIGHT = new FlightSource() {
        @Override public String id() { return FlightSourceIds.YING_JIE_THREE_FLOWERS; }
        @Override public boolean grantsMayfly() { return true; }
        @Override public boolean isStillValid(ServerPlayer player) {
            PlayerState state = STATES.get(player.m_20148_());
            return state != null && state.threeFlightGranted && state.threeFlowersActive(player.m_284548_().m_46467_());
        }
    };

    /**
     * Forces flying for the whole of Daluo. Its validity follows only whether a DaluoState exists,
     * so it lapses the moment finishDaluo nulls it.
     */
    private static final FlightSource DALUO_FLIGHT = new FlightSource() {
        @Override public String id() { return FlightSourceIds.YING_JIE_DALUO; }
        @Override public boolean grantsMayfly() { return true; }
        @Override public boolean forcesFlying() { return true; }
        @Override public boolean isStillValid(ServerPlayer player) {
            PlayerState state = STATES.get(player.m_20148_());
            return state != null && state.daluo != null;
        }
    };

    /**
     * Keeps the hotbar slot recorded at activation while Daluo runs. It reports -1 for players
     * without Daluo state, and it stays valid exactly as long as isDaluoActive.
     */
    private static final ActionLockSource DALUO_ACTION_LOCK = new ActionLockSource() {
        @Override public String id() { return ActionLockIds.YING_JIE_DALUO; }
        @Override public int priority() { return 100; }
        @Override public int lockedHotbarSlot(ServerPlayer player) {
            PlayerState state = STATES.get(player.m_20148_());
            return state != null && state.daluo != null ? state.daluo.lockedHotbarSlot : -1;
        }
        @Override public boolean isStillValid(ServerPlayer player) { return isDaluoActive(player); }
    };

    private YingJieAscensionManager() { }

    /**
     * These public queries read STATES without creating entries, so a player with no state reports
     * false from all of them.
     */
    public static boolean isDaluoActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.daluo != null;
    }

    /**
     * True during Daluo and for the ticks before daluoInvulnerableUntil; the three
     * highest-priority damage handlers cancel on it. Example: a normal finish at tick 5000 sets
     * the bound to 5010, so a hit at 5009 is cancelled and one at 5010 goes through.
     */
    public static boolean isDaluoInvulnerable(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && (state.daluo != null || state.daluoInvulnerableUntil > player.m_9236_().m_46467_());
    }

    public static boolean isYingJieFlightActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && (state.threeFlightGranted || state.daluo != null);
    }

    public static boolean isThreeFlowersActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.threeFlowersActive(player.m_9236_().m_46467_());
    }

    /**
     * Only a ServerPlayer is checked for attunement level 4; any other Player instance goes
     * straight to the state lookup.
     */
    public static boolean isInsideFiveQiDomain(Player player) {
        if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.hasAttunement(serverPlayer, 4)) return false;
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.domain != null;
    }

    public static int minimumXuanDuChargeTicks() {
        return XUAN_DU_CHARGE_TICKS;
    }

    /**
     * Rolls back whatever the player's current attunement no longer allows, checking levels 2, 3,
     * 4 and 6 in turn. With no state, it only bumps the spear epoch (below level 3) and sends a
     * blank snapshot. Losing level 3 also drops the domain, since its spears are removed. Losing
     * level 4 keeps the spears but strips their Qi colour. Below level 6, a running Daluo ends as
     * interrupted.
     */
    public static void refreshAttunement(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) {
            if (!YingJieAscension.hasAttunement(player, 3)) {
                invalidateSpearLifecycle(player.m_20148_());
            }
            sync(player, null);
            return;
        }
        if (!YingJieAscension.hasAttunement(player, 2)) {
            clearThreeFlowers(player, state);
        }
        if (!YingJieAscension.hasAttunement(player, 3)) {
            invalidateSpearLifecycle(player.m_20148_());
            state.xuanChargeStartedAt = -1L;
            removeAllSpears(state);
            state.domain = null;
        }
        if (!YingJieAscension.hasAttunement(player, 4)) {
            state.domain = null;
            state.spears.values().forEach(spear -> spear.setQiColor(-1));
        }
        if (!YingJieAscension.hasAttunement(player, 6) && state.daluo != null) {
            finishDaluo(player, state, true);
        }
        // forceSync guarantees a packet even if the observable hash happens to match the last one
        // sent.
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    public static void markEssenceFlower(ServerPlayer player) {
        markEssenceFlower(player, YingJieAppearanceResolver.inventoryProfile(player));
    }

    public static void markEssenceFlower(ServerPlayer player, int profile) {
        markFlower(player, Flower.ESSENCE, profile);
    }

    public static void markSpiritFlower(ServerPlayer player) {
        markSpiritFlower(player, YingJieAppearanceResolver.inventoryProfile(player));
    }

    public static void markSpiritFlower(ServerPlayer player, int profile) {
        markFlower(player, Flower.SPIRIT, profile);
    }

    public static UUID beginLuoVolley(ServerPlayer player) {
        return beginLuoVolley(player, YingJieAppearanceResolver.inventoryProfile(player));
    }

    /**
     * Returns a fresh id even without attunement level 2, so callers can always tag projectiles.
     * Only attuned players get a VolleyRecord, which expires 80 ticks after now and is pruned on
     * the player tick.
     */
    public static UUID beginLuoVolley(ServerPlayer player, int profile) {
        UUID volleyId = UUID.randomUUID();
        if (!YingJieAscension.hasAttunement(player, 2)) return volleyId;
        PlayerState state = state(player);
        state.volleys.put(volleyId, new VolleyRecord(player.m_284548_().m_46467_() + 80L, profile));
        return volleyId;
    }

    /** Marks the Qi flower once all three projectiles of a volley have hit valid targets. */
    public static void recordLuoHit(ServerPlayer player, UUID volleyId, int projectileIndex, LivingEntity target) {
        // Each projectile index sets its own bit, and the Qi flower fires once the mask reaches
        // 0b111. Example: hits from projectiles 0 and 2 give 0b101, and a later hit from 1 gives
        // 0b111 and marks the flower. Further hits do nothing because completed is set. Indices
        // outside 0..2, unknown or expired volleys, and invalid targets are ignored.
        if (!YingJieAscension.hasAttunement(player, 2) || volleyId == null
                || projectileIndex < 0 || projectileIndex > 2
                || !YingJieTargeting.isValidTarget(player, target, true, false)) return;
        PlayerState state = state(player);
        VolleyRecord volley = state.volleys.get(volleyId);
        if (volley == null) return;
        volley.hitMask |= 1 << projectileIndex;
        if (volley.hitMask == 0b111 && !volley.completed) {
            volley.completed = true;
            // Uses the profile captured when the volley began, not the one held when the last
            // projectile landed.
            markFlower(player, Flower.QI, volley.appearanceProfile);
        }
    }

    /**
     * Counts Luo casts only during the Three Flowers window. Every third cast (3, 6, 9 and so on)
     * adds one Dao body layer to the inventory weapon stack, if one exists. markFlower and
     * clearThreeFlowers reset the counter.
     */
    public static void recordLuoCast(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || !state.threeFlowersActive(player.m_284548_().m_46467_())) return;
        state.luoCastsDuringThree++;
        if (state.luoCastsDuringThree % 3 != 0) return;
        ItemStack interchangeable = YingJieAscension.inventoryStack(player);
        if (!interchangeable.m_41619_()) YingJieHelper.addDaoBodyLayers(interchangeable, 1, player);
    }

    /**
     * Records the start tick only if no charge is running, so repeated calls keep the original
     * start and the charge length is measured from the first press.
     */
    public static void beginXuanDuCharge(ServerPlayer player) {
        if (!YingJieAscension.canUseAbilities(player) || !YingJieAscension.hasAttunement(player, 3)
                || !(player.m_21205_().m_41720_() instanceof YingJie)) return;
        PlayerState state = state(player);
        if (state.xuanChargeStartedAt < 0L) state.xuanChargeStartedAt = player.m_284548_().m_46467_();
    }

    public static void cancelXuanDuCharge(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null) state.xuanChargeStartedAt = -1L;
    }

    /**
     * Example: a charge started at tick 500 and released at 507 lasts 7 ticks, below the 10-tick
     * minimum, so only the fail sound plays. The start is cleared before either outcome, so a
     * second release in a row does nothing.
     */
    public static void releaseXuanDuCharge(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.xuanChargeStartedAt < 0L) return;
        long charged = player.m_284548_().m_46467_() - state.xuanChargeStartedAt;
        state.xuanChargeStartedAt = -1L;
        if (charged < XUAN_DU_CHARGE_TICKS || !(player.m_21205_().m_41720_() instanceof YingJie)) {
            failSound(player);
            return;
        }
        tryThrowXuanDu(player);
    }

    /**
     * Costs one Dao body layer from the held weapon and fails with a sound when there is none.
     * Before spawning, it prunes dead spears and discards the oldest when five are live, which
     * keeps the cap at five. The spear starts 1.25 blocks ahead of the eyes along the look vector
     * and 0.18 lower, with a velocity of 3.8 times the unit look vector.
     */
    private static void tryThrowXuanDu(ServerPlayer player) {
        if (!YingJieAscension.canUseAbilities(player) || !YingJieAscension.hasAttunement(player, 3)) return;
        ItemStack weapon = YingJieAscension.heldStack(player);
        if (weapon.m_41619_() || YingJieHelper.getDaoBodyLayers(weapon) < 1) {
            failSound(player);
            return;
        }
        PlayerState state = state(player);
        // Locks the visual profile to this weapon only if no anchor is holding an earlier profile;
        // see lockAppearanceProfile.
        lockAppearanceProfile(state, player.m_284548_().m_46467_(),
                YingJieAppearanceResolver.visualProfile(weapon), YingJieAppearanceResolver.instanceId(weapon));
        pruneSpears(state);
        if (state.spears.size() >= 5) discardOldestSpear(state);
        YingJieHelper.consumeDaoBodyLayers(weapon, 1);
        TrainingGroundManager.recordCast(player, "ying_jie.xuandu");

        Vec3 direction = player.m_20154_().m_82541_();
        Vec3 spawn = player.m_146892_().m_82549_(direction.m_82490_(1.25D)).m_82520_(0.0D, -0.18D, 0.0D);
        XuanDuSpearEntity spear = new XuanDuSpearEntity(player.m_284548_(), player, weapon, spawn, direction.m_82490_(3.8D));
        // Registered before the level receives the entity, so the spear is already in the map when
        // it starts ticking.
        registerSpear(player, spear);
        player.m_284548_().m_7967_(spear);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.25F, 0.68F);
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    /**
     * Entry point for new throws and for spears reporting back, such as embedding or the returned
     * spear. A spear from an older session or epoch, or any spear when the owner lacks level 3, is
     * discarded instead. Re-registering a key already in the map evicts nothing. LinkedHashMap
     * keeps an existing key in its original position, so which spear counts as oldest does not
     * change.
     */
    public static void registerSpear(ServerPlayer player, XuanDuSpearEntity spear) {
        if (!YingJieAscension.hasAttunement(player, 3) || !isSpearLifecycleValid(player, spear)) {
            spear.m_146870_();
            return;
        }
        PlayerState state = state(player);
        lockAppearanceProfile(state, player.m_284548_().m_46467_(),
                spear.getAppearanceProfile(), spear.getAppearanceInstanceId());
        if (!state.spears.containsKey(spear.m_20148_()) && state.spears.size() >= 5) {
            discardOldestSpear(state);
        }
        state.spears.put(spear.m_20148_(), spear);
        state.forceSync = true;
    }

    /**
     * Every embed re-evaluates the domain, so the embed that brings the count to five is what can
     * form it.
     */
    public static void onSpearEmbedded(ServerPlayer player, XuanDuSpearEntity spear) {
        registerSpear(player, spear);
        PlayerState state = state(player);
        recalculateDomain(player, state);
    }

    public static void onSpearImpact(ServerPlayer player, Vec3 pos) {
        onSpearImpact(player, pos, YingJieAppearanceResolver.inventoryProfile(player));
    }

    /**
     * The visual is centred 3.5 blocks above the impact and sent to clients within 96 blocks in
     * the player's dimension, along with a random seed and the given profile.
     */
    public static void onSpearImpact(ServerPlayer player, Vec3 pos, int appearanceProfile) {
        ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(
                YingJieAscensionVisualPacket.Type.SPEAR_IMPACT, pos.m_82520_(0.0D, 3.5D, 0.0D), pos,
                0xE8FFF4, player.m_217043_().m_188505_(), appearanceProfile
        ), player.m_9236_().m_46472_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 96.0D);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(pos), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.9F, 1.35F);
    }

    /**
     * Receives only the spear, so the owner is looked up through the UUID the spear stores;
     * ownerless spears and owners without state are ignored. Outside Daluo any removal clears the
     * domain, which needs all five spears. During Daluo the domain is already null and the route
     * spears are expected to vanish.
     */
    public static void onSpearRemoved(XuanDuSpearEntity spear) {
        UUID ownerId = spear.ownerId();
        if (ownerId == null) return;
        PlayerState state = STATES.get(ownerId);
        if (state == null) return;
        state.spears.remove(spear.m_20148_());
        if (state.daluo == null) clearDomain(state);
        state.forceSync = true;
    }

    /**
     * Requires attunement level 6, a free action lock, a held weapon, an active Three Flowers
     * window, a formed domain and exactly five embedded spears. On success it stops other movement
     * abilities and freezes the attack values and a weapon copy into DaluoState. It then persists
     * recovery data and turns on Daluo movement. The route's last spear position is the fallback
     * exit point.
     */
    public static void tryActivateDaluo(ServerPlayer player) {
        if (!YingJieAscension.canUseAbilities(player) || !YingJieAscension.hasAttunement(player, 6)
                || !ActionLockManager.canStart(player, ActionLockIds.YING_JIE_DALUO)) return;
        ItemStack weapon = YingJieAscension.heldStack(player);
        PlayerState state = STATES.get(player.m_20148_());
        long now = player.m_284548_().m_46467_();
        if (weapon.m_41619_() || state == null || !state.threeFlowersActive(now) || state.domain == null) {
            failSound(player);
            return;
        }
        List<XuanDuSpearEntity> embedded = validEmbeddedSpears(state);
        // Checked again after pruning: if a spear disappeared after the domain formed, activation
        // fails and the stale domain is dropped.
        if (embedded.size() != 5) {
            state.domain = null;
            failSound(player);
            return;
        }

        // Visit order comes from crossingRoute, starting at the player's current position.
        List<XuanDuSpearEntity> route = crossingRoute(player.m_20182_(), embedded);
        TrainingGroundManager.recordCast(player, "ying_jie.daluo");
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.cancelDash(player);
        OchokochiHandler.cancelWarStompForDaluo(player);
        SuperlightBowHandler.setVolleyLock(player, false);
        Vec3 exitFallback = route.get(route.size() - 1).m_20182_();
        // baseAttack is the attack attribute plus this weapon's flat base bonuses, fixed at
        // activation, so later attribute changes do not affect Daluo damage.
        DaluoState daluo = new DaluoState(route, weapon.m_41777_(), (float) player.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, weapon), YingJieHelper.getYuhuaDamageMultiplier(player),
                player.m_20182_(), exitFallback, player.m_150109_().f_35977_,
                YingJieAppearanceResolver.visualProfile(weapon),
                YingJieAppearanceResolver.instanceId(weapon));
        state.daluo = daluo;
        ActionLockManager.register(player, DALUO_ACTION_LOCK);
        // Recovery data is written before movement changes. A player who logs in with the record
        // still pending is returned by recoverAfterInterruptedDaluo.
        beginRecovery(player, daluo);
        enableDaluoMovement(player);
        player.m_5810_();
        player.m_6915_();
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.4F, 0.58F);
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    /**
     * Ignored outside the celestial form and during its first 100 ticks. Otherwise it jumps
     * straight to the return phase and skips any remaining form time, kill bonus included.
     */
    public static void requestDaluoEnd(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.daluo == null || state.daluo.phase != DaluoPhase.CELESTIAL_FORM
                || state.daluo.phaseTick < DALUO_MANUAL_END_TICKS) return;
        beginReturnToTruth(player, state, state.daluo);
    }

    /**
     * No flower can be marked while Three Flowers runs. Each mark resets that flower's expiry.
     * When all three are unexpired at once, the single flowers are cleared and the window starts.
     * Example: essence at tick 1000 (expires 3400), spirit at 2000 and qi at 3000 give mask 0b111,
     * so Three Flowers runs until 5400.
     */
    private static void markFlower(ServerPlayer player, Flower flower, int appearanceProfile) {
        if (!YingJieAscension.hasAttunement(player, 2) || !YingJieAscension.canUseAbilities(player)) return;
        PlayerState state = state(player);
        long now = player.m_284548_().m_46467_();
        if (state.threeFlowersActive(now)) return;
        lockAppearanceProfile(state, now, appearanceProfile,
                YingJieAppearanceResolver.instanceId(YingJieAscension.inventoryStack(player)));
        state.flowerExpires[flower.index] = now + FLOWER_DURATION_TICKS;
        if (state.flowerMask(now) == 0b111) {
            state.threeFlowersUntil = now + THREE_FLOWERS_DURATION_TICKS;
            state.luoCastsDuringThree = 0;
            Arrays.fill(state.flowerExpires, 0L);
            grantThreeFlowersFlight(player, state);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 1.2F, 1.42F);
        }
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    /**
     * onPlayerTick calls this on every tick of an active window, so the source is registered and
     * reconciled again each tick.
     */
    private static void grantThreeFlowersFlight(ServerPlayer player, PlayerState state) {
        state.threeFlightGranted = true;
        FlightSourceManager.register(player, THREE_FLOWERS_FLIGHT);
        FlightSourceManager.reconcile(player);
    }

    private static void clearThreeFlowers(ServerPlayer player, PlayerState state) {
        state.threeFlowersUntil = 0L;
        state.luoCastsDuringThree = 0;
        Arrays.fill(state.flowerExpires, 0L);
        restoreThreeFlowersFlight(player, state);
    }

    /**
     * Leaves flight alone while Daluo runs, since DALUO_FLIGHT covers it then. finishDaluo nulls
     * daluo before calling clearThreeFlowers, so the flag is removed there.
     */
    private static void restoreThreeFlowersFlight(ServerPlayer player, PlayerState state) {
        if (!state.threeFlightGranted || state.daluo != null) return;
        state.threeFlightGranted = false;
        FlightSourceManager.remove(player, FlightSourceIds.YING_JIE_THREE_FLOWERS);
        FlightSourceManager.reconcile(player);
    }

    /**
     * Rebuilds the domain from the embedded spears. A running Daluo forces it to null. Missing
     * level 4, or a count other than five, clears it and strips spear colours. FiveQiDomain.create
     * may reject the layout, which also removes the colours. On first formation, the spear
     * lifetimes restart, the profile locks to the first embedded spear, and a visual and a sound
     * go out at the average spear position.
     */
    private static void recalculateDomain(ServerPlayer player, PlayerState state) {
        if (state.daluo != null) {
            state.domain = null;
            return;
        }
        if (!YingJieAscension.hasAttunement(player, 4)) {
            clearDomain(state);
            return;
        }
        List<XuanDuSpearEntity> embedded = validEmbeddedSpears(state);
        if (embedded.size() != 5) {
            clearDomain(state);
            return;
        }
        Optional<FiveQiDomain> next = FiveQiDomain.create(embedded.stream()
                .map(spear -> new FiveQiDomain.RawSpear(spear.m_20148_(), spear.m_19879_(), spear.m_20182_()))
                .toList());
        // Computed before the field is overwritten: only a change from no domain to a domain
        // counts as formation, and a domain that is re-validated does not.
        boolean formed = state.domain == null && next.isPresent();
        state.domain = next.orElse(null);
        if (state.domain == null) {
            embedded.forEach(spear -> spear.setQiColor(-1));
            return;
        }
        long now = player.m_284548_().m_46467_();
        for (FiveQiDomain.SpearPoint point : state.domain.spears()) {
            XuanDuSpearEntity spear = state.spears.get(point.id());
            // A point whose spear left the map between pruning and here is skipped instead of
            // failing.
            if (spear == null) continue;
            spear.setQiColor(point.qiColor());
            if (formed) spear.resetLifetime(now);
        }
        if (formed) {
            lockAppearanceProfile(state, now, embedded.get(0).getAppearanceProfile(),
                    embedded.get(0).getAppearanceInstanceId());
            Vec3 center = averagePosition(state.domain.spears().stream().map(FiveQiDomain.SpearPoint::position).toList());
            ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(
                    YingJieAscensionVisualPacket.Type.DOMAIN_FORMED, center.m_82520_(0.0D, 0.1D, 0.0D),
                    center.m_82520_(0.0D, 5.0D, 0.0D), 0xFFF0A0, player.m_217043_().m_188505_(), state.appearanceProfile
            ), player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 128.0D);
            player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11860_,
                    SoundSource.PLAYERS, 0.8F, 1.55F);
        }
        state.forceSync = true;
    }

    /**
     * Runs once per tick, on the server only, at END phase. A sealed player gets one cleanup on
     * the first sealed tick and is skipped after that. A state is created only if one exists or
     * the player holds a weapon with attunement level 5, which keeps idle players out of STATES. A
     * running Daluo replaces the flower and domain updates. The appearance refresh and sync run in
     * every case, and the state is dropped once it is empty.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        if (YingJieAscension.isSealed(player)) {
            if (SEALED_PLAYERS.add(id)) {
                cleanupPlayer(player, CleanupReason.SEALED);
                clearBaseAbilities(player);
            }
            return;
        }
        // The first unsealed tick sends a fresh snapshot so clients stop showing the sealed flag.
        if (SEALED_PLAYERS.remove(id)) sync(player, STATES.get(id));
        PlayerState state = STATES.get(id);
        boolean attunedHeld = YingJieAscension.hasAttunement(player, 5) && !YingJieAscension.heldStack(player).m_41619_();
        if (state == null && !attunedHeld) return;
        if (state == null) state = state(player);
        long now = player.m_284548_().m_46467_();

        // A charge is abandoned as soon as the main hand stops holding YingJie or attunement level
        // 3 is lost.
        if (state.xuanChargeStartedAt >= 0L && (!(player.m_21205_().m_41720_() instanceof YingJie)
                || !YingJieAscension.hasAttunement(player, 3))) {
            state.xuanChargeStartedAt = -1L;
        }
        pruneVolleys(state, now);
        pruneSpears(state);

        if (state.daluo != null) tickDaluo(player, state);
        else {
            // Checked before the active branch. On the tick where now equals threeFlowersUntil,
            // threeFlowersActive is still true, yet this branch wins and removes flight.
            if (state.threeFlowersUntil > 0L && now >= state.threeFlowersUntil) {
                state.threeFlowersUntil = 0L;
                restoreThreeFlowersFlight(player, state);
                state.forceSync = true;
            } else if (state.threeFlowersActive(now)) {
                grantThreeFlowersFlight(player, state);
                // Keeps the fall distance at zero for as long as the window lasts.
                player.f_19789_ = 0.0F;
            }
            if (state.domain != null) {
                // The domain is re-validated every 5 ticks. Every 20 ticks it grants a 30-tick
                // effect and heals 1.0, so the effect does not lapse between refreshes while the
                // domain holds.
                if (player.f_19797_ % 5 == 0) recalculateDomain(player, state);
                if (state.domain != null && player.f_19797_ % 20 == 0) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 30, 0, true, false, true));
                    player.m_5634_(1.0F);
                }
            } else if (state.spears.size() == 5 && player.f_19797_ % 5 == 0) {
                recalculateDomain(player, state);
            }
        }

        refreshAppearanceProfile(player, state, now, attunedHeld);
        syncIfChanged(player, state);
        // Dropping the entry here is what makes a later tick with no weapon skip the player
        // entirely.
        if (state.empty(player, now)) STATES.remove(player.m_20148_());
    }

    /**
     * Dying, failing the second player check, being sealed, or being in a different dimension than
     * Daluo's ends it as interrupted. Otherwise movement, the locked hotbar slot and zero fall
     * distance are applied again every tick before the phase handler runs.
     */
    private static void tickDaluo(ServerPlayer player, PlayerState state) {
        DaluoState daluo = state.daluo;
        if (daluo == null) return;
        if (!player.m_6084_() || player.m_5833_() || YingJieAscension.isSealed(player)
                || player.m_284548_().m_46472_() != daluo.dimension) {
            finishDaluo(player, state, true);
            return;
        }
        enableDaluoMovement(player);
        // Forces the selected hotbar slot back to the one recorded at activation, every tick.
        player.m_150109_().f_35977_ = daluo.lockedHotbarSlot;
        player.m_5810_();
        player.f_19789_ = 0.0F;
        if (daluo.phase == DaluoPhase.TRAVERSE) tickTraverse(player, state, daluo);
        else if (daluo.phase == DaluoPhase.CELESTIAL_FORM) tickCelestialForm(player, state, daluo);
        else if (daluo.phase == DaluoPhase.RETURN_TO_TRUTH) tickReturnToTruth(player, state, daluo);
    }

    /**
     * Moves the player along the route one spear at a time, with each segment ending 0.35 above
     * the spear. The position follows smoothstep easing, p*p*(3 - 2p). For a 7-tick segment, tick
     * 2 gives p = 0.286 and an eased value of 0.198. On a segment's last tick the arrival blast
     * fires, the spear's Qi bit is collected, and the spear is discarded. Hit tracking for that
     * segment is then cleared.
     */
    private static void tickTraverse(ServerPlayer player, PlayerState state, DaluoState daluo) {
        if (daluo.routeIndex >= daluo.route.size()) {
            beginCelestialForm(player, state, daluo);
            return;
        }
        XuanDuSpearEntity spear = daluo.route.get(daluo.routeIndex);
        Vec3 end = spear.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
        Vec3 previous = player.m_20182_();
        // The duration is fixed on the segment's first tick from the straight distance, so the
        // player's later position does not change it.
        if (daluo.routeTick == 0) daluo.segmentDurationTicks = traverseDuration(daluo.routeStart, end);
        daluo.routeTick++;
        if (daluo.routeTick == 1) {
            // The dash visual and sound are sent once, on the first tick of each segment.
            int color = FiveQiDomain.QiColor.byId(spear.getQiColor()).rgb();
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.TRAVERSE_DASH, daluo.routeStart, end, color);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 0.82F, 1.48F);
        }
        float progress = Mth.m_14036_((float) daluo.routeTick / daluo.segmentDurationTicks, 0.0F, 1.0F);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        Vec3 next = daluo.routeStart.m_165921_(end, eased);
        moveDaluoPlayer(player, next);
        damageTraversePath(player, daluo, previous, next);
        if (daluo.routeTick >= daluo.segmentDurationTicks) {
            int qi = spear.getQiColor();
            damageTraverseArrival(player, daluo, end, qi);
            // Only colours 0 to 4 fit the five-bit mask; an uncoloured spear (-1) adds nothing.
            if (qi >= 0 && qi < 5) daluo.collectedQiMask |= 1 << qi;
            spear.m_146870_();
            daluo.routeIndex++;
            daluo.routeTick = 0;
            daluo.segmentDurationTicks = DALUO_TRAVERSE_BASE_TICKS;
            daluo.routeStart = end;
            // Cleared per segment, so one target can be struck once by each of the five dashes.
            daluo.segmentHits.clear();
            state.forceSync = true;
            // Moving into the form on the arrival tick avoids a spare tick in which routeIndex is
            // already past the end.
            if (daluo.routeIndex >= daluo.route.size()) beginCelestialForm(player, state, daluo);
        }
    }

    /**
     * Queries a box spanning this tick's movement, widened by 3.25. It keeps only targets whose
     * own widened box contains the start point or is crossed by the segment, which roughly matches
     * a capsule around the path. A target is recorded only when the hit lands, so a refused hit
     * can be tried again on a later tick of the same segment.
     */
    private static void damageTraversePath(ServerPlayer player, DaluoState daluo, Vec3 start, Vec3 end) {
        AABB swept = new AABB(start, end).m_82400_(DALUO_TRAVERSE_HIT_RADIUS);
        List<LivingEntity> targets = player.m_284548_().m_6443_(LivingEntity.class, swept,
                entity -> !daluo.segmentHits.contains(entity.m_20148_())
                        && YingJieTargeting.isValidTarget(player, entity, true, false));
        for (LivingEntity target : targets) {
            AABB expanded = target.m_20191_().m_82400_(DALUO_TRAVERSE_HIT_RADIUS);
            if ((expanded.m_82390_(start) || expanded.m_82371_(start, end).isPresent())
                    && dealPhysical(player, target, daluo, 0.80F)) {
                daluo.segmentHits.add(target.m_20148_());
            }
        }
    }

    /**
     * Deals magic damage of baseAttack * 1.20 * yuhuaMultiplier to every valid target within 3
     * blocks of the spear; with baseAttack 10 and a multiplier of 1.5 that is 18. It ignores
     * segmentHits, so a target already struck during the dash also takes this blast.
     */
    private static void damageTraverseArrival(ServerPlayer player, DaluoState daluo, Vec3 center, int color) {
        AABB area = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area,
                entity -> YingJieTargeting.isValidTarget(player, entity, true, false))) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            prepareDaluoHit(target);
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.daluo.arrival")) {
                target.m_6469_(YingJieDamage.magic(player), daluo.baseAttack * 1.20F * daluo.yuhuaMultiplier);
            }
        }
        ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(
                YingJieAscensionVisualPacket.Type.SPEAR_UPROOT, center, center.m_82520_(0.0D, 5.5D, 0.0D),
                FiveQiDomain.QiColor.byId(color).rgb(), player.m_217043_().m_188505_(), daluo.appearanceProfile
        ), player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 96.0D);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12516_, SoundSource.PLAYERS, 0.95F, 1.18F);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.82F, 1.42F);
    }

    /**
     * The route spears have all been discarded by now, so the spear map, domain and flower timers
     * are wiped. threeFlightGranted stays set until finishDaluo runs clearThreeFlowers.
     */
    private static void beginCelestialForm(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phase = DaluoPhase.CELESTIAL_FORM;
        daluo.phaseTick = 0;
        state.domain = null;
        state.spears.clear();
        state.threeFlowersUntil = 0L;
        state.luoCastsDuringThree = 0;
        Arrays.fill(state.flowerExpires, 0L);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.25F, 0.72F);
        state.forceSync = true;
    }

    /**
     * Attacks run on cadences of phaseTick: a direct strike every 5 ticks, cloud rain every 10,
     * and a tribulation on up to two targets every 30. Over the base 200 ticks that is 40 direct
     * strikes, 20 rains and 6 tribulations. Each tick, a position that passes isSafePosition
     * replaces lastSafe, and lastSafe is persisted every 20 ticks for recovery.
     */
    private static void tickCelestialForm(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phaseTick++;
        if (isSafePosition(player.m_284548_(), player, player.m_20182_())) {
            daluo.lastSafe = player.m_20182_();
            if (daluo.phaseTick % 20 == 0) updateRecoverySafe(player, daluo.lastSafe);
        }
        if (daluo.phaseTick % 5 == 0) fireDaluoDirect(player, daluo);
        if (daluo.phaseTick % 10 == 0) fireCloudRain(player, daluo);
        if (daluo.phaseTick % 30 == 0) callTribulation(player, 2);
        if (daluo.phaseTick >= DALUO_FORM_TICKS + daluo.bonusDurationTicks) beginReturnToTruth(player, state, daluo);
    }

    /**
     * Targets arrive nearest first. A target picked within the last 15 ticks is passed over for
     * the nearest one not picked recently, and if none qualifies the nearest is used. With three
     * or more targets the strikes rotate. With two they run A, B, A, A, B. If the sanctuary check
     * refuses the choice, no other target is tried this round.
     */
    private static void fireDaluoDirect(ServerPlayer player, DaluoState daluo) {
        List<LivingEntity> targets = findDaluoTargets(player, true);
        if (targets.isEmpty()) return;
        long now = player.m_284548_().m_46467_();
        List<LivingEntity> freshTargets = targets.stream()
                .filter(target -> daluo.lastDirectSelection.getOrDefault(target.m_20148_(), Long.MIN_VALUE) <= now - 15L)
                .toList();
        LivingEntity target = (freshTargets.isEmpty() ? targets : freshTargets).get(0);
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) return;
        daluo.lastDirectSelection.put(target.m_20148_(), now);
        // Counted after the sanctuary check. Three or more counted strikes mark a target for the
        // return phase.
        daluo.directHits.merge(target.m_20148_(), 1, Integer::sum);
        Vec3 start = randomCloudOrigin(player.m_20182_(), daluo.phaseTick);
        Vec3 end = target.m_20191_().m_82399_();
        prepareDaluoHit(target);
        YingJieDebuffHandler.applyFatigue(target);
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.daluo.direct");
             YingJieDebuffHandler.FatigueDamageScope ignoredDrain = YingJieDebuffHandler.beginFatigueDamage(target, 60)) {
            target.m_6469_(YingJieDamage.physical(player), 5.0F);
        }
        sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.DIRECT, start, end, 0xE8FFF4);
    }

    /**
     * Fires five strikes per call, spread over the targets by index modulo their count, so with
     * two targets the nearest gets strikes 0, 2 and 4. Each strike deals 1 magic damage to every
     * valid target in a box 1 block around the aimed target's centre. The strike's colour comes
     * from Qi colour id i.
     */
    private static void fireCloudRain(ServerPlayer player, DaluoState daluo) {
        List<LivingEntity> targets = findDaluoTargets(player, false);
        if (targets.isEmpty()) return;
        for (int i = 0; i < 5; i++) {
            LivingEntity target = targets.get(i % targets.size());
            // Offsetting the seed by i * 17 gives each of the five strikes a different origin
            // around the player.
            Vec3 start = randomCloudOrigin(player.m_20182_(), daluo.phaseTick + i * 17).m_82520_(0.0D, 1.8D, 0.0D);
            Vec3 end = target.m_20191_().m_82399_();
            AABB area = new AABB(end, end).m_82400_(1.0D);
            for (LivingEntity nearby : player.m_284548_().m_6443_(LivingEntity.class, area,
                    candidate -> YingJieTargeting.isValidTarget(player, candidate, true, false))) {
                if (!DoriaSanctuaryRules.checkEntities(player, player, nearby).allowed()) continue;
                prepareDaluoHit(nearby);
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.daluo.rain")) {
                    nearby.m_6469_(YingJieDamage.magic(player), 1.0F);
                }
            }
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.CLOUD_RAIN, start, end,
                    FiveQiDomain.QiColor.byId(i).rgb());
        }
    }

    /**
     * Picks up to cap non-player targets at random without repeats, removing each pick from the
     * list. The damage is true damage of half the target's max health, capped at 20: 30 max health
     * gives 15, and 100 gives 20. A target refused by the sanctuary check still uses up one pick.
     * A lightning bolt is spawned at the target's feet next to the visual.
     */
    private static void callTribulation(ServerPlayer player, int cap) {
        List<LivingEntity> targets = new ArrayList<>(findDaluoTargets(player, false).stream()
                .filter(target -> !(target instanceof Player)).toList());
        int count = Math.min(cap, targets.size());
        for (int i = 0; i < count; i++) {
            LivingEntity target = targets.remove(RANDOM.nextInt(targets.size()));
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            float damage = Math.min(20.0F, TrainingTargetRules.maxHealth(target) * 0.50F);
            prepareDaluoHit(target);
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.daluo.tribulation")) {
                TrueDamageService.deal(target, YingJieDamage.trueDamage(player), damage);
            }
            Vec3 strike = target.m_20191_().m_82399_();
            LightningBolt bolt = EntityType.f_20465_.m_20615_(player.m_284548_());
            if (bolt != null) {
                bolt.m_20219_(target.m_20182_());
                bolt.m_20874_(true);
                player.m_284548_().m_7967_(bolt);
            }
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.TRIBULATION,
                    strike.m_82520_(0.0D, 18.0D, 0.0D), strike, 0xFFF4B0);
        }
    }

    /**
     * Marks every target hit by at least three direct strikes that is still loaded and alive. The
     * marked targets are struck when the return delay ends.
     */
    private static void beginReturnToTruth(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phase = DaluoPhase.RETURN_TO_TRUTH;
        daluo.phaseTick = 0;
        daluo.returnTargets.clear();
        ServerLevel level = player.m_284548_();
        for (Map.Entry<UUID, Integer> entry : daluo.directHits.entrySet()) {
            if (entry.getValue() < 3) continue;
            Entity entity = level.m_8791_(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) continue;
            daluo.returnTargets.add(entry.getKey());
            Vec3 pos = living.m_20191_().m_82399_();
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.RETURN_TO_TRUTH,
                    pos.m_82520_(0.0D, 12.0D, 0.0D), pos, 0xDDFEF1);
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4F, 0.55F);
        state.forceSync = true;
    }

    /**
     * After 15 ticks, every marked target that is still alive and allowed takes 15 magic damage.
     * Daluo then finishes normally, which grants exit immunity and plants the return spear.
     */
    private static void tickReturnToTruth(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phaseTick++;
        if (daluo.phaseTick < DALUO_RETURN_TICKS) return;
        for (UUID id : daluo.returnTargets) {
            Entity entity = player.m_284548_().m_8791_(id);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()
                    || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) continue;
            prepareDaluoHit(target);
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.daluo.return")) {
                target.m_6469_(YingJieDamage.magic(player), 15.0F);
            }
        }
        finishDaluo(player, state, false);
    }

    /**
     * Sorted nearest first by squared distance to the player. The boolean goes to isValidTarget as
     * its fourth argument and is true only for direct strikes.
     */
    private static List<LivingEntity> findDaluoTargets(ServerPlayer player, boolean directImmunity) {
        AABB area = player.m_20191_().m_82400_(DALUO_TARGET_RANGE);
        return player.m_284548_().m_6443_(LivingEntity.class, area,
                        entity -> YingJieTargeting.isValidTarget(player, entity, true, directImmunity))
                .stream().sorted(Comparator.comparingDouble(player::m_20280_)).toList();
    }

    /**
     * Shared exit for normal and interrupted ends. The destination is the current position if the
     * player is in the activation level and it passes isSafePosition; otherwise lastSafe is
     * searched around. Failing that it searches around the route's last spear, and finally uses
     * that point unchecked. A missing activation level falls back to the current one. Recovery
     * data is cleared only after the move.
     */
    private static void finishDaluo(ServerPlayer player, PlayerState state, boolean interrupted) {
        DaluoState daluo = state.daluo;
        if (daluo == null) return;
        // Example: a normal finish at tick 5000 sets 5010; an interrupted finish sets 0, which is
        // never greater than the current time.
        state.daluoInvulnerableUntil = interrupted ? 0L : player.m_284548_().m_46467_() + DALUO_EXIT_IMMUNITY_TICKS;
        state.daluo = null;
        ActionLockManager.remove(player, ActionLockIds.YING_JIE_DALUO);
        restoreDaluoMovement(player);

        ServerLevel originLevel = player.m_20194_().m_129880_(daluo.dimension);
        ServerLevel targetLevel = originLevel == null ? player.m_284548_() : originLevel;
        Vec3 destination = findSafePosition(targetLevel, player, player.m_284548_() == targetLevel
                && isSafePosition(targetLevel, player, player.m_20182_()) ? player.m_20182_() : daluo.lastSafe)
                .or(() -> findSafePosition(targetLevel, player, daluo.fallback))
                .orElse(daluo.fallback);
        // A move within the same level goes through the player's connection; a move to another
        // level changes the player's level.
        if (player.m_284548_() == targetLevel) {
            player.f_8906_.m_9774_(destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    player.m_146908_(), player.m_146909_());
        } else {
            player.m_8999_(targetLevel, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                    player.m_146908_(), player.m_146909_());
        }
        player.f_19789_ = 0.0F;
        clearRecovery(player);
        clearThreeFlowers(player, state);
        removeAllSpears(state);
        state.domain = null;
        // Only a normal finish plants the frozen weapon copy as a spear at the landing point.
        if (!interrupted) plantReturnSpear(player, state, daluo.weapon, destination);
        state.forceSync = true;
        syncIfChanged(player, state);
        player.m_284548_().m_5594_(null, player.m_20183_(),
                interrupted ? SoundEvents.f_11738_ : SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.0F, interrupted ? 0.70F : 1.40F);
    }

    /**
     * Needs a non-empty stack and attunement level 3. The spear is planted pointing straight down,
     * added to the level, and then registered, so it counts toward the five-spear cap. An impact
     * visual follows.
     */
    private static void plantReturnSpear(ServerPlayer player, PlayerState state, ItemStack stack, Vec3 landing) {
        if (stack.m_41619_() || !YingJieAscension.hasAttunement(player, 3)) return;
        ServerLevel level = player.m_284548_();
        Vec3 pos = findReturnSpearPosition(level, player, landing);
        XuanDuSpearEntity returned = new XuanDuSpearEntity(level, player, stack, pos, new Vec3(0.0D, -1.0D, 0.0D));
        returned.plant(player, pos);
        level.m_7967_(returned);
        registerSpear(player, returned);
        onSpearImpact(player, pos, returned.getAppearanceProfile());
        state.forceSync = true;
    }

    /**
     * Casts a ray against block colliders from max(1, player height) above the landing point down
     * to 6 below. Example: a landing at y 64 with height 1.8 casts from 65.8 down to 58. A hit
     * puts the spear 0.08 above the surface; a miss keeps the landing point.
     */
    private static Vec3 findReturnSpearPosition(ServerLevel level, ServerPlayer player, Vec3 approximate) {
        Vec3 high = approximate.m_82520_(0.0D, Math.max(1.0D, player.m_20206_()), 0.0D);
        Vec3 low = approximate.m_82520_(0.0D, -6.0D, 0.0D);
        BlockHitResult hit = level.m_45547_(new ClipContext(high, low, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS ? approximate : hit.m_82450_().m_82520_(0.0D, 0.08D, 0.0D);
    }

    /**
     * Called from tickDaluo every tick, so anything here that is dropped elsewhere comes back on
     * the next tick. The gravity hold releases itself once isDaluoActive turns false.
     */
    private static void enableDaluoMovement(ServerPlayer player) {
        player.f_19794_ = true;
        GravityHoldManager.hold(player, "ying_jie.daluo", YingJieAscensionManager::isDaluoActive);
        ActionLockManager.register(player, DALUO_ACTION_LOCK);
        FlightSourceManager.register(player, DALUO_FLIGHT);
        FlightSourceManager.reconcile(player);
    }

    /**
     * Undoes enableDaluoMovement and zeroes velocity so the player does not carry Daluo motion
     * into normal play.
     */
    private static void restoreDaluoMovement(ServerPlayer player) {
        player.f_19794_ = false;
        GravityHoldManager.release(player, "ying_jie.daluo");
        FlightSourceManager.remove(player, FlightSourceIds.YING_JIE_DALUO);
        FlightSourceManager.reconcile(player);
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * Places the player by teleport through the connection, with velocity zeroed, instead of
     * pushing with velocity, so the position follows the eased curve exactly.
     */
    private static void moveDaluoPlayer(ServerPlayer player, Vec3 next) {
        player.f_8906_.m_9774_(next.f_82479_, next.f_82480_, next.f_82481_, player.m_146908_(), player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * The amount is (baseAttack * base + the weapon's enchantment bonus against the target's type)
     * * yuhuaMultiplier. Example: baseAttack 10, base 0.80, bonus 2.5 and multiplier 1.5 give
     * 15.75. Returns false without damage when the sanctuary check refuses; otherwise it returns
     * the damage service's result, which decides whether the hit is recorded.
     */
    private static boolean dealPhysical(ServerPlayer player, LivingEntity target, DaluoState daluo, float base) {
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) return false;
        float enchantment = EnchantmentHelper.m_44833_(daluo.weapon, target.m_6336_());
        float amount = (daluo.baseAttack * base + enchantment) * daluo.yuhuaMultiplier;
        prepareDaluoHit(target);
        try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(player, "ying_jie.daluo.traverse")) {
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player, target, YingJieDamage.physical(player), amount);
        }
    }

    /**
     * Zeroes the target's post-hit cooldown counter so Daluo's rapid, overlapping hits each apply
     * instead of being absorbed.
     */
    private static void prepareDaluoHit(LivingEntity target) {
        target.f_19802_ = 0;
    }

    private static void sendDaluoVisual(ServerPlayer player, YingJieAscensionVisualPacket.Type type,
                                        Vec3 start, Vec3 end, int color) {
        ModMessages.sendToAllAround(new YingJieAscensionVisualPacket(type, start, end, color, player.m_217043_().m_188505_(),
                stateDaluoProfile(player)), player.m_9236_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 96.0D);
    }

    /**
     * The Daluo profile, which a reforge may update, wins over the state profile. A player without
     * state falls back to the inventory profile.
     */
    private static int stateDaluoProfile(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null && state.daluo != null) return state.daluo.appearanceProfile;
        return state != null ? state.appearanceProfile : YingJieAppearanceResolver.inventoryProfile(player);
    }

    /**
     * Deterministic rather than random. The seed sets the angle (seed * 2.39996 radians, wrapped
     * to one turn), the radius (1.8 + (seed mod 5) * 0.38) and the height (1.2 + (7 * seed mod 6)
     * * 0.28). Example: seed 1 gives angle 2.40, radius 2.18 and height 1.48 above the centre.
     */
    private static Vec3 randomCloudOrigin(Vec3 center, int seed) {
        double angle = (seed * 2.399963229728653D) % (Math.PI * 2.0D);
        double radius = 1.8D + Math.floorMod(seed, 5) * 0.38D;
        double height = 1.2D + Math.floorMod(seed * 7, 6) * 0.28D;
        return center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    /**
     * Highest priority, so the player is shielded before other handlers act on the attack, hurt or
     * damage events.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoAttacked(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoDamaged(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) event.setCanceled(true);
    }

    /**
     * Lowest priority, so it runs after other handlers have adjusted the amount. It skips
     * cancelled events and sources flagged unmitigable. Example: an 8-point hit inside the domain
     * becomes 5, and a 3-point hit is unchanged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capFiveQiDamage(LivingDamageEvent event) {
        if (DamageTraits.unmitigable(event.getSource()) || event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player) || !isInsideFiveQiDomain(player)) return;
        event.setAmount(Math.min(5.0F, event.getAmount()));
    }

    /**
     * Blocks dimension travel during Daluo. tickDaluo also interrupts Daluo if the dimension ever
     * differs.
     */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) event.setCanceled(true);
    }

    /**
     * This handler and the ones after it cancel attacking, tossing, item use and block or entity
     * interaction for the whole of Daluo.
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isDaluoActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Death ends Daluo as interrupted and clears the sealed marker, so the seal cleanup runs again
     * if the player is still sealed after respawning.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        cleanupPlayer(player, CleanupReason.DEATH);
        SEALED_PLAYERS.remove(player.m_20148_());
    }

    /**
     * Lowest priority and skips cancelled deaths, so only deaths that go through count. Each kill
     * by the Daluo player during the celestial form adds 20 ticks, up to 1200 bonus ticks. At the
     * cap nothing changes and no sync is forced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDaluoKill(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.daluo == null || state.daluo.phase != DaluoPhase.CELESTIAL_FORM) return;
        DaluoState daluo = state.daluo;
        int nextBonus = Math.min(DALUO_MAX_FORM_TICKS, daluo.bonusDurationTicks + 20);
        if (nextBonus == daluo.bonusDurationTicks) return;
        daluo.bonusDurationTicks = nextBonus;
        state.forceSync = true;
    }

    /**
     * Drops any leftover state and undoes an interrupted Daluo from persisted data, then records
     * the seal status. The meng zhao entry stores an expiry tick; if it is missing or past, the
     * entry is removed and the client is told the state is inactive.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        STATES.remove(player.m_20148_());
        recoverAfterInterruptedDaluo(player);
        if (YingJieAscension.isSealed(player)) {
            SEALED_PLAYERS.add(player.m_20148_());
            clearBaseAbilities(player);
        } else {
            SEALED_PLAYERS.remove(player.m_20148_());
        }
        boolean mengZhaoActive = player.getPersistentData().m_128441_("mymod:meng_zhao_active")
                && player.m_284548_().m_46467_() < player.getPersistentData().m_128454_("mymod:meng_zhao_active");
        if (!mengZhaoActive) player.getPersistentData().m_128473_("mymod:meng_zhao_active");
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(mengZhaoActive), player);
        sync(player, null);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        cleanupPlayer(player, CleanupReason.LOGOUT);
        SEALED_PLAYERS.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanupPlayer(player, CleanupReason.DIMENSION);
    }

    /**
     * Sends the tracked player's snapshot only to the new viewer; a player without state yields
     * the blank snapshot.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        ModMessages.sendToPlayer(snapshot(target, STATES.get(target.m_20148_())), viewer);
    }

    /**
     * A new session plus cleared epochs makes every spear from a previous run fail
     * isSpearLifecycleValid.
     */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        spearSession = UUID.randomUUID();
        SPEAR_EPOCHS.clear();
    }

    /**
     * Raises every online player's epoch so their spears are refused from then on. It ends Daluo
     * as interrupted, which moves the player and clears recovery; without Daluo it releases flight
     * and spears.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            invalidateSpearLifecycle(player.m_20148_());
            PlayerState state = STATES.get(player.m_20148_());
            if (state != null && state.daluo != null) {
                finishDaluo(player, state, true);
            } else if (state != null) {
                restoreThreeFlowersFlight(player, state);
                removeAllSpears(state);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STATES.clear();
        SEALED_PLAYERS.clear();
        SPEAR_EPOCHS.clear();
    }

    /**
     * Raises the spear epoch and removes the state first. Without state, a pending Daluo recovery
     * still runs unless the reason is sealing, and a blank snapshot is sent. With state, Daluo
     * ends as interrupted, or else flight and spears are released. Clients finally get a blank
     * snapshot because the state is no longer in STATES.
     */
    private static void cleanupPlayer(ServerPlayer player, CleanupReason reason) {
        invalidateSpearLifecycle(player.m_20148_());
        PlayerState state = STATES.remove(player.m_20148_());
        if (state == null) {
            if (reason != CleanupReason.SEALED) recoverAfterInterruptedDaluo(player);
            sync(player, null);
            return;
        }
        if (state.daluo != null) finishDaluo(player, state, true);
        else {
            restoreThreeFlowersFlight(player, state);
            removeAllSpears(state);
            state.domain = null;
        }
        STATES.remove(player.m_20148_());
        sync(player, null);
    }

    /**
     * Ends the BingJie domain and removes the persistent keys for the base abilities, then tells
     * the client that gliding and meng zhao are off.
     */
    private static void clearBaseAbilities(ServerPlayer player) {
        BingJieHandler.endDomain(player);
        player.getPersistentData().m_128473_("mymod:gefa_active_until");
        player.getPersistentData().m_128473_("mymod:gefa_appearance_profile");
        player.getPersistentData().m_128473_("mymod:meng_zhao_active");
        player.getPersistentData().m_128473_("mymod:can_glide_until");
        player.getPersistentData().m_128473_("mymod:ying_jie_fall_immunity_until");
        player.getPersistentData().m_128473_("mymod:gefa_reward_claimed");
        YingJieMovementHandler.setPlayerGliding(player, false);
        ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), player);
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), player);
    }

    /**
     * Persists the activation dimension, the start position as the first known good point, the
     * current rotation, and the route fallback.
     */
    private static void beginRecovery(ServerPlayer player, DaluoState daluo) {
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        PlayerDataAccess.update(player, data -> data.beginYingJieDaluoRecovery(dimension,
                daluo.lastSafe.f_82479_, daluo.lastSafe.f_82480_, daluo.lastSafe.f_82481_, player.m_146908_(), player.m_146909_(),
                daluo.fallback.f_82479_, daluo.fallback.f_82480_, daluo.fallback.f_82481_, false, false), false);
    }

    /**
     * Called every 20 ticks of the form with the latest lastSafe, so a recovery returns the player
     * to a recent good point.
     */
    private static void updateRecoverySafe(ServerPlayer player, Vec3 safe) {
        PlayerDataAccess.update(player, data -> data.updateYingJieDaluoSafePosition(
                safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(), player.m_146909_()), false);
    }

    private static void clearRecovery(ServerPlayer player) {
        PlayerDataAccess.update(player, PlayerData::clearYingJieDaluoRecovery, false);
    }

    /**
     * Acts only when a recovery is marked pending. It releases the Daluo flag, gravity hold and
     * flight, and resolves the stored dimension; an unparsable id falls back to a fixed default
     * key. The player is moved to the stored position or one found nearby, else to the fallback or
     * its surroundings. If that level is not loaded the player stays put, but the pending mark is
     * cleared either way.
     */
    private static void recoverAfterInterruptedDaluo(ServerPlayer player) {
        PlayerDataAccess.get(player).ifPresent(data -> {
            if (!data.isYingJieDaluoRecoveryPending()) return;
            player.f_19794_ = false;
            GravityHoldManager.release(player, "ying_jie.daluo");
            FlightSourceManager.remove(player, FlightSourceIds.YING_JIE_DALUO);
            FlightSourceManager.reconcile(player);
            ResourceLocation dimensionId = ResourceLocation.m_135820_(data.getYingJieDaluoDimension());
            ResourceKey<Level> dimension = dimensionId == null ? Level.f_46428_
                    : ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            ServerLevel level = player.m_20194_().m_129880_(dimension);
            Vec3 safe = new Vec3(data.getYingJieDaluoSafeX(), data.getYingJieDaluoSafeY(), data.getYingJieDaluoSafeZ());
            Vec3 fallback = new Vec3(data.getYingJieDaluoFallbackX(), data.getYingJieDaluoFallbackY(), data.getYingJieDaluoFallbackZ());
            if (level != null) {
                Vec3 destination = findSafePosition(level, player, safe).or(() -> findSafePosition(level, player, fallback)).orElse(fallback);
                player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_,
                        data.getYingJieDaluoSafeYaw(), data.getYingJieDaluoSafePitch());
            }
            data.clearYingJieDaluoRecovery();
        });
    }

    /**
     * Tries the preferred point first, then cubic shells of Chebyshev radius 1 to 6 around its
     * block, lower layers first within each shell. A shell of radius r holds (2r+1)^3 - (2r-1)^3
     * cells: 26 at r = 1, and 2196 candidates in all up to r = 6. Returns empty when none passes.
     */
    private static Optional<Vec3> findSafePosition(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        if (isSafePosition(level, player, preferred)) return Optional.of(preferred);
        BlockPos center = BlockPos.m_274446_(preferred);
        for (int radius = 1; radius <= 6; radius++) {
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != radius) continue;
                        Vec3 candidate = Vec3.m_82539_(center.m_7918_(x, y, z));
                        if (isSafePosition(level, player, candidate)) return Optional.of(candidate);
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Rejects non-finite coordinates and heights within 1 of the level's bottom or 2 of its top.
     * The standing-pose box at the point must be free of collisions and liquid. It then scans up
     * to 12 blocks below the feet for the first block with a collision shape, which must not be
     * one of four excluded block types. Finding no such block within 12 fails the check.
     */
    private static boolean isSafePosition(ServerLevel level, ServerPlayer player, Vec3 pos) {
        if (!Double.isFinite(pos.f_82479_) || !Double.isFinite(pos.f_82480_) || !Double.isFinite(pos.f_82481_)) return false;
        if (pos.f_82480_ <= level.m_141937_() + 1 || pos.f_82480_ >= level.m_151558_() - 2) return false;
        AABB box = player.m_6972_(Pose.STANDING).m_20393_(pos);
        if (!level.m_45756_(player, box) || level.m_46855_(box)) return false;
        // The 0.01 drop makes a point resting exactly on a block surface check the block beneath
        // it.
        BlockPos feet = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_ - 0.01D, pos.f_82481_);
        for (int depth = 0; depth < 12; depth++) {
            BlockPos support = feet.m_6625_(depth);
            BlockState state = level.m_8055_(support);
            if (!state.m_60812_(level, support).m_83281_()) {
                return !state.m_60713_(Blocks.f_50450_) && !state.m_60713_(Blocks.f_50128_)
                        && !state.m_60713_(Blocks.f_50683_) && !state.m_60713_(Blocks.f_50684_);
            }
        }
        return false;
    }

    /**
     * Creates an entry lazily; callers on paths where no state should exist use STATES.get
     * instead.
     */
    private static PlayerState state(ServerPlayer player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
    }

    private static void pruneVolleys(PlayerState state, long now) {
        state.volleys.values().removeIf(volley -> volley.expiresAt < now);
    }

    /**
     * Drops spears that are gone from the world. Outside Daluo, any count other than five clears
     * the domain.
     */
    private static void pruneSpears(PlayerState state) {
        state.spears.values().removeIf(spear -> spear == null || spear.m_213877_());
        if (state.spears.size() != 5 && state.daluo == null) clearDomain(state);
    }

    /**
     * The first caller after every anchor has ended sets the profile and locks it. Later callers
     * are ignored while any flower, window, domain, Daluo or live spear remains. Example: throwing
     * a spear with profile A and then one with profile B keeps A until every anchor ends.
     */
    private static void lockAppearanceProfile(PlayerState state, long now, int appearanceProfile,
                                              UUID appearanceInstanceId) {
        if (!hasAppearanceAnchor(state, now)) state.appearanceProfileLocked = false;
        if (state.appearanceProfileLocked) return;
        int sanitized = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        if (state.appearanceProfile != sanitized) {
            state.appearanceProfile = sanitized;
            state.forceSync = true;
        }
        state.appearanceInstanceId = appearanceInstanceId;
        state.appearanceProfileLocked = true;
    }

    /**
     * Applies the reforged stack's profile wherever its instance id is in use: the state profile,
     * matching spears, and the Daluo weapon copy. Nothing happens without an id or a state, and a
     * sync is sent only if something matched.
     */
    public static void refreshAppearanceAfterReforge(ServerPlayer player, ItemStack stack) {
        UUID instanceId = YingJieAppearanceResolver.instanceId(stack);
        if (instanceId == null) return;
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) return;
        int profile = YingJieAppearanceResolver.visualProfile(stack);
        // Starts as true when the reforged stack is the one the state's profile came from.
        boolean changed = instanceId.equals(state.appearanceInstanceId);
        if (changed) {
            state.appearanceProfile = profile;
            state.appearanceProfileLocked = hasAppearanceAnchor(state,
                    player.m_284548_().m_46467_());
        }
        for (XuanDuSpearEntity spear : state.spears.values()) {
            if (spear == null || spear.m_213877_() || !instanceId.equals(spear.getAppearanceInstanceId())) continue;
            spear.setAppearanceProfile(profile);
            changed = true;
        }
        if (changed) {
            state.appearanceProfile = profile;
            state.appearanceInstanceId = instanceId;
            state.appearanceProfileLocked = hasAppearanceAnchor(state, player.m_284548_().m_46467_());
        }
        if (state.daluo != null && instanceId.equals(state.daluo.appearanceInstanceId)) {
            state.daluo.appearanceProfile = profile;
            state.daluo.weapon = stack.m_41777_();
            changed = true;
        }
        if (!changed) return;
        state.forceSync = true;
        sync(player, state);
    }

    /**
     * Only while no anchor holds does the profile follow the held weapon (attuned at level 5 and
     * held) or the default 585; otherwise the locked profile stays.
     */
    private static void refreshAppearanceProfile(ServerPlayer player, PlayerState state,
                                                 long now, boolean attunedHeld) {
        if (hasAppearanceAnchor(state, now)) return;
        state.appearanceProfileLocked = false;
        ItemStack weapon = attunedHeld ? YingJieAscension.heldStack(player) : ItemStack.f_41583_;
        int next = YingJieAppearanceResolver.sanitizeProfile(attunedHeld
                ? YingJieAppearanceResolver.visualProfile(weapon)
                : 585);
        if (state.appearanceProfile == next) return;
        state.appearanceProfile = next;
        state.appearanceInstanceId = YingJieAppearanceResolver.instanceId(weapon);
        state.forceSync = true;
    }

    /**
     * Anything that shows the profile counts as an anchor: a lit flower, the window, the domain,
     * Daluo, or any live spear.
     */
    private static boolean hasAppearanceAnchor(PlayerState state, long now) {
        return state.flowerMask(now) != 0 || state.threeFlowersActive(now)
                || state.domain != null || state.daluo != null
                || state.spears.values().stream().anyMatch(spear -> spear != null && !spear.m_213877_());
    }

    private static void clearDomain(PlayerState state) {
        state.domain = null;
        // Writes the colour only when it differs, which avoids needless updates on spears that are
        // already uncoloured.
        state.spears.values().forEach(spear -> {
            if (spear != null && !spear.m_213877_() && spear.getQiColor() != -1) spear.setQiColor(-1);
        });
    }

    static UUID currentSpearSession() { return spearSession; }

    static long currentSpearEpoch(UUID ownerId) { return SPEAR_EPOCHS.getOrDefault(ownerId, 0L); }

    /**
     * A spear is accepted only when both its session and its owner epoch match the current values;
     * any invalidateSpearLifecycle call in between makes it stale.
     */
    static boolean isSpearLifecycleValid(ServerPlayer player, XuanDuSpearEntity spear) {
        return spearSession.equals(spear.lifecycleSession())
                && spear.ownerEpoch() == currentSpearEpoch(player.m_20148_());
    }

    private static void invalidateSpearLifecycle(UUID ownerId) {
        // A missing owner starts at 1, and otherwise 1 is added; currentSpearEpoch reads an absent
        // owner as 0, so the first invalidation already changes the value.
        SPEAR_EPOCHS.merge(ownerId, 1L, Long::sum);
    }

    private static List<XuanDuSpearEntity> validEmbeddedSpears(PlayerState state) {
        // Prunes first, which may clear the domain, before filtering to embedded spears.
        pruneSpears(state);
        return state.spears.values().stream().filter(XuanDuSpearEntity::isEmbedded).toList();
    }

    private static void removeAllSpears(PlayerState state) {
        // Copies and clears the map before discarding, so discarding never iterates the live map.
        List<XuanDuSpearEntity> spears = List.copyOf(state.spears.values());
        state.spears.clear();
        for (XuanDuSpearEntity spear : spears) if (spear != null && !spear.m_213877_()) spear.m_146870_();
    }

    private static void discardOldestSpear(PlayerState state) {
        // Iteration follows insertion order, so the first value is the earliest registered spear.
        XuanDuSpearEntity oldest = state.spears.values().stream().findFirst().orElse(null);
        if (oldest == null) return;
        state.spears.remove(oldest.m_20148_(), oldest);
        if (!oldest.m_213877_()) oldest.m_146870_();
    }

    /**
     * Greedy order that always jumps to the remaining spear farthest from the current point,
     * starting from the player. For five spears spread around a ring, this crosses to an opposite
     * spear each time and draws a star rather than the outline.
     */
    private static List<XuanDuSpearEntity> crossingRoute(Vec3 start, List<XuanDuSpearEntity> embedded) {
        List<XuanDuSpearEntity> remaining = new ArrayList<>(embedded);
        List<XuanDuSpearEntity> route = new ArrayList<>(embedded.size());
        Vec3 cursor = start;
        while (!remaining.isEmpty()) {
            Vec3 location = cursor;
            XuanDuSpearEntity next = remaining.stream()
                    .max(Comparator.comparingDouble(spear -> spear.m_20182_().m_82557_(location))).orElseThrow();
            route.add(next);
            remaining.remove(next);
            cursor = next.m_20182_();
        }
        return route;
    }

    private static int traverseDuration(Vec3 from, Vec3 to) {
        double distance = from.m_82554_(to);
        // Computes ceil(6 + (distance - 16) / 11) clamped to 4..13. Examples: 5 blocks gives 5
        // ticks, 27 gives 7, 60 gives 10, and 100 hits the 13 cap.
        return Mth.m_14045_(Mth.m_14165_(DALUO_TRAVERSE_BASE_TICKS + (distance - 16.0D) / 11.0D), 4, 13);
    }

    private static Vec3 averagePosition(List<Vec3> positions) {
        // An empty list returns the origin instead of dividing by zero.
        if (positions.isEmpty()) return Vec3.f_82478_;
        return positions.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / positions.size());
    }

    private static void failSound(ServerPlayer player) {
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 0.65F, 1.65F);
    }

    /**
     * Filters in two stages. A cheap observable hash and the 20-tick deadline decide whether to
     * build a packet at all; the packet's own hash then decides whether to send it. Building a
     * packet always moves the deadline forward, even when nothing is sent. forceSync bypasses both
     * checks and is cleared only when a packet goes out.
     */
    private static void syncIfChanged(ServerPlayer player, PlayerState state) {
        long now = player.m_284548_().m_46467_();
        int observableHash = observableStateHash(player, state, now);
        if (!state.forceSync && state.lastObservableHash == observableHash
                && now < state.nextSafetySnapshotAt) return;
        SyncYingJieAscensionPacket packet = snapshot(player, state);
        int hash = packet.hashCode();
        state.lastObservableHash = observableHash;
        state.nextSafetySnapshotAt = now + SNAPSHOT_SAFETY_INTERVAL;
        if (!state.forceSync && state.lastSnapshotHash == hash) return;
        state.forceSync = false;
        state.lastSnapshotHash = hash;
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    /**
     * Sends unconditionally and records the hashes and deadline, so the next syncIfChanged does
     * not resend the same snapshot. A null state sends the blank snapshot.
     */
    private static void sync(ServerPlayer player, PlayerState state) {
        SyncYingJieAscensionPacket packet = snapshot(player, state);
        if (state != null) {
            long now = player.m_284548_().m_46467_();
            state.forceSync = false;
            state.lastObservableHash = observableStateHash(player, state, now);
            state.nextSafetySnapshotAt = now + SNAPSHOT_SAFETY_INTERVAL;
            state.lastSnapshotHash = packet.hashCode();
        }
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    /**
     * Combines, with multiplier 31, everything the packet shows, including up to five embedded
     * spears' ids, positions, colours and profiles in map order, followed by their count. Moving
     * or recolouring an embedded spear changes the result.
     */
    private static int observableStateHash(ServerPlayer player, PlayerState state, long now) {
        int hash = 31 * 1 + state.flowerMask(now);
        hash = 31 * hash + (state.threeFlowersActive(now) ? 1 : 0);
        hash = 31 * hash + (state.domain != null ? 1 : 0);
        hash = 31 * hash + (YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_() ? 1 : 0);
        hash = 31 * hash + (YingJieAscension.isSealed(player) ? 1 : 0);
        hash = 31 * hash + (state.daluo == null ? DaluoPhase.NONE : state.daluo.phase).id;
        hash = 31 * hash + (state.daluo == null ? 0 : state.daluo.bonusDurationTicks);
        hash = 31 * hash + (state.daluo == null ? 0 : state.daluo.collectedQiMask);
        hash = 31 * hash + (state.daluo == null ? state.appearanceProfile : state.daluo.appearanceProfile);
        int embeddedCount = 0;
        for (XuanDuSpearEntity spear : state.spears.values()) {
            if (spear == null || spear.m_213877_() || !spear.isEmbedded()) continue;
            hash = 31 * hash + spear.m_20148_().hashCode();
            hash = 31 * hash + spear.m_19879_();
            Vec3 position = spear.m_20182_();
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82479_));
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82480_));
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82481_));
            hash = 31 * hash + spear.getQiColor();
            hash = 31 * hash + spear.getAppearanceProfile();
            if (++embeddedCount >= 5) break;
        }
        return 31 * hash + embeddedCount;
    }

    private static SyncYingJieAscensionPacket snapshot(ServerPlayer player, PlayerState state) {
        // The blank snapshot still reports the seal flag and the default profile 585, with no
        // spears.
        if (state == null) {
            return new SyncYingJieAscensionPacket(player.m_19879_(), player.m_20148_(), 0, false, false,
                    false, YingJieAscension.isSealed(player), DaluoPhase.NONE.id, 0, 0,
                    585, List.of());
        }
        long now = player.m_284548_().m_46467_();
        // Uses the same filter and five-spear limit as observableStateHash, so both look at the
        // same spears.
        List<SyncYingJieAscensionPacket.SpearSnapshot> snapshots = state.spears.values().stream()
                .filter(spear -> spear != null && !spear.m_213877_() && spear.isEmbedded())
                .limit(5L)
                .map(spear -> new SyncYingJieAscensionPacket.SpearSnapshot(spear.m_20148_(), spear.m_19879_(),
                        spear.m_20182_(), (byte) spear.getQiColor(), spear.getAppearanceProfile()))
                .toList();
        DaluoPhase phase = state.daluo == null ? DaluoPhase.NONE : state.daluo.phase;
        // Reported phase length; the celestial form includes the kill bonus.
        int phaseTicks = switch (phase) {
            case TRAVERSE -> 30;
            case CELESTIAL_FORM -> DALUO_FORM_TICKS + state.daluo.bonusDurationTicks;
            case RETURN_TO_TRUTH -> DALUO_RETURN_TICKS;
            default -> 0;
        };
        boolean attunedHeld = YingJieAscension.hasAttunement(player, 5) && !YingJieAscension.heldStack(player).m_41619_();
        int qiMask = state.daluo == null ? 0 : state.daluo.collectedQiMask;
        int appearanceProfile = state.daluo == null ? state.appearanceProfile : state.daluo.appearanceProfile;
        return new SyncYingJieAscensionPacket(player.m_19879_(), player.m_20148_(), state.flowerMask(now),
                state.threeFlowersActive(now), state.domain != null, attunedHeld,
                YingJieAscension.isSealed(player), phase.id, phaseTicks, qiMask, appearanceProfile,
                snapshots);
    }

    private enum CleanupReason { DEATH, LOGOUT, DIMENSION, SEALED }

    /**
     * Mutable per-player record. Timestamps are level ticks, and 0 or -1 mean unset as noted per
     * field.
     */
    private static final class PlayerState {
        private final long[] flowerExpires = new long[3];
        private final Map<UUID, VolleyRecord> volleys = new HashMap<>();
        /**
         * Insertion-ordered so discardOldestSpear can evict the earliest registered spear.
         */
        private final LinkedHashMap<UUID, XuanDuSpearEntity> spears = new LinkedHashMap<>();
        private long threeFlowersUntil;
        private int luoCastsDuringThree;
        private boolean threeFlightGranted;
        private FiveQiDomain domain;
        private DaluoState daluo;
        private long daluoInvulnerableUntil;
        /**
         * -1 means no charge; any non-negative value is the tick the charge began.
         */
        private long xuanChargeStartedAt = -1L;
        /**
         * Starts true so a new state sends its first snapshot without any hash comparison.
         */
        private boolean forceSync = true;
        private int lastSnapshotHash;
        private int lastObservableHash;
        private long nextSafetySnapshotAt;
        private int appearanceProfile = 585;
        private UUID appearanceInstanceId;
        private boolean appearanceProfileLocked;

        /**
         * Bit i is set while flowerExpires[i] is at or after now; cleared slots hold 0.
         */
        private int flowerMask(long now) {
            int mask = 0;
            for (int i = 0; i < flowerExpires.length; i++) if (flowerExpires[i] >= now) mask |= 1 << i;
            return mask;
        }

        /**
         * Includes the end tick; the > 0 test keeps a cleared window inactive.
         */
        private boolean threeFlowersActive(long now) {
            return threeFlowersUntil >= now && threeFlowersUntil > 0L;
        }

        /**
         * True only when nothing is left to track, including a pending charge, remaining exit
         * immunity, or an attuned weapon still held, whose appearance is being synced.
         */
        private boolean empty(ServerPlayer player, long now) {
            return flowerMask(now) == 0 && !threeFlowersActive(now) && volleys.isEmpty() && spears.isEmpty()
                    && domain == null && daluo == null && daluoInvulnerableUntil <= now
                    && xuanChargeStartedAt < 0L
                    && (!YingJieAscension.hasAttunement(player, 5) || YingJieAscension.heldStack(player).m_41619_());
        }
    }

    /**
     * One Luo volley. hitMask collects projectile bits 0 to 2, and completed stops the Qi flower
     * from being marked twice.
     */
    private static final class VolleyRecord {
        private final long expiresAt;
        private final int appearanceProfile;
        private int hitMask;
        private boolean completed;

        private VolleyRecord(long expiresAt, int appearanceProfile) {
            this.expiresAt = expiresAt;
            this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        }
    }

    /**
     * Holds values frozen at activation (route copy, attack, multiplier, fallback and hotbar slot)
     * next to mutable progress through the phases. A reforge may replace weapon and
     * appearanceProfile while Daluo runs.
     */
    private static final class DaluoState {
        private final ResourceKey<Level> dimension;
        private final List<XuanDuSpearEntity> route;
        private ItemStack weapon;
        private final float baseAttack;
        private final float yuhuaMultiplier;
        private final Vec3 fallback;
        private final int lockedHotbarSlot;
        private int appearanceProfile;
        private final UUID appearanceInstanceId;
        /**
         * UUIDs struck during the current dash segment; cleared at each arrival.
         */
        private final Set<UUID> segmentHits = new HashSet<>();
        /**
         * Tick each target was last chosen for a direct strike, used for the 15-tick freshness
         * rule.
         */
        private final Map<UUID, Long> lastDirectSelection = new HashMap<>();
        private final Map<UUID, Integer> directHits = new HashMap<>();
        /**
         * Insertion-ordered set of targets marked for the final hit when the return phase begins.
         */
        private final Set<UUID> returnTargets = new LinkedHashSet<>();
        private DaluoPhase phase = DaluoPhase.TRAVERSE;
        private Vec3 routeStart;
        private Vec3 lastSafe;
        private int routeIndex;
        private int routeTick;
        private int segmentDurationTicks = DALUO_TRAVERSE_BASE_TICKS;
        private int phaseTick;
        private int bonusDurationTicks;
        private int collectedQiMask;

        private DaluoState(List<XuanDuSpearEntity> route, ItemStack weapon, float baseAttack,
                           float yuhuaMultiplier, Vec3 routeStart, Vec3 fallback, int lockedHotbarSlot,
                           int appearanceProfile, UUID appearanceInstanceId) {
            // The dimension comes from the first route spear's level; tickDaluo interrupts Daluo
            // whenever the player's dimension differs from it.
            this.dimension = route.get(0).m_9236_().m_46472_();
            this.route = List.copyOf(route);
            this.weapon = weapon;
            this.baseAttack = baseAttack;
            this.yuhuaMultiplier = yuhuaMultiplier;
            this.routeStart = routeStart;
            this.lastSafe = routeStart;
            this.fallback = fallback;
            this.lockedHotbarSlot = lockedHotbarSlot;
            this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
            this.appearanceInstanceId = appearanceInstanceId;
        }
    }
}
