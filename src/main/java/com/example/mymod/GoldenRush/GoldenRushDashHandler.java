/*
 * Runs a server-side dash for the Golden Rush weapon. tryStartDash spends radiance, stores a
 * DashState under the player's UUID, and opens invulnerability and peak-hymn windows as absolute
 * level-time deadlines. On each start-phase player tick, onPlayerTick reapplies the fixed dash
 * velocity, sweeps the path so each target is struck once, and counts down until finishDash
 * removes the state. The event hooks read the same static maps to block control effects, knockback
 * and most attacks, and a persistent-data flag cancels one later long fall. Entries are cleared
 * per player by clearRuntimeData, and all entries are cleared when the server stops.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.event.StepHeightHandler;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-authoritative Golden Rush dash state.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushDashHandler {
    /**
     * The velocity vector is reapplied every tick at length DASH_SPEED, so 14 ticks at 2.0 gives a
     * nominal 28 blocks of travel.
     */
    private static final int DASH_DURATION = 14;
    private static final double DASH_SPEED = 2.0D;
    private static final float DASH_DAMAGE = 10.0F;
    private static final int BASE_DASH_COST = 20;
    private static final int ATTUNEMENT_SIX_DASH_COST = 15;
    /**
     * Compared against the y component of the scaled velocity, so a dash counts as upward when the
     * normalised look vector's y exceeds 0.2 (0.4 / 2.0).
     */
    private static final double UPWARD_THRESHOLD = 0.4D;
    private static final String FALL_IMMUNITY_KEY = "fantasyweapons:golden_rush_fall_immunity";
    private static final int BASE_INVULNERABILITY_TICKS = 10;
    private static final int ATTUNEMENT_SIX_BONUS_INVULNERABILITY_TICKS = 10;
    /**
     * 10 * 20 = 200 ticks.
     */
    private static final int ATTUNEMENT_SIX_PEAK_HYMN_TICKS = 10 * 20;
    /**
     * Cap on radiance given back per dash, at one per damaged target.
     */
    private static final int MAX_RADIANCE_REFUND = 20;

    /**
     * Static maps keyed by player UUID, shared by every level. The two deadline maps hold absolute
     * level-time values, not remaining durations.
     */
    private static final Map<UUID, DashState> ACTIVE_DASHES = new HashMap<>();
    private static final Map<UUID, Integer> UPWARD_DASH_COUNTS = new HashMap<>();
    private static final Map<UUID, Long> INVULNERABLE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> PEAK_HYMN_UNTIL = new HashMap<>();

    private GoldenRushDashHandler() {}

    /**
     * The item check runs first and short-circuits, so radiance is charged only for a Golden Rush
     * stack. If the player is already dashing, the new state replaces the old one and starts with
     * an empty hit set.
     */
    public static void tryStartDash(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        boolean peak = GoldenRushItem.hasAttunement(player, 6);

        if (!stack.m_150930_(MyMod.GOLDEN_RUSH.get()) || !RadianceHelper.consumeRadiance(stack, player, peak ? ATTUNEMENT_SIX_DASH_COST : BASE_DASH_COST)) {
            return;
        }

        // The look vector is normalised and then scaled, so the dash speed does not depend on
        // where the player is facing.
        Vec3 dashVelocity = player.m_20154_().m_82541_().m_82490_(DASH_SPEED);
        boolean isUpward = dashVelocity.f_82480_ > UPWARD_THRESHOLD;
        UUID sourceStackId = GoldenRushItem.ensureInstanceId(stack);
        updateUpwardDashCount(player, isUpward);
        TrainingGroundManager.recordCast(player, "golden_rush.dash");

        ACTIVE_DASHES.put(player.m_20148_(), new DashState(dashVelocity, isUpward, sourceStackId, peak));
        player.getPersistentData().m_128379_(FALL_IMMUNITY_KEY, true);
        // The deadline is the current time plus 10 ticks, or plus 20 when attunement 6 is active.
        INVULNERABLE_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + BASE_INVULNERABILITY_TICKS
                + (peak ? ATTUNEMENT_SIX_BONUS_INVULNERABILITY_TICKS : 0));
        if (peak) {
            PEAK_HYMN_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + ATTUNEMENT_SIX_PEAK_HYMN_TICKS);
        }

        // Strips any listed control effects the player already has. onEffectApplicable stops new
        // ones for as long as the dash state exists.
        CONTROL_EFFECTS.forEach(player::m_21195_);

        GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 3,
                player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D), dashVelocity,
                peak ? 1.0F : 0.0F, isUpward ? 1 : 0);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12517_,
                SoundSource.PLAYERS, 1.2F, 1.2F);
    }

    private static void updateUpwardDashCount(ServerPlayer player, boolean isUpward) {
        UUID uuid = player.m_20148_();
        if (!isUpward) {
            UPWARD_DASH_COUNTS.remove(uuid);
            return;
        }

        // The chain restarts at 1 under the same player check that clears the count in
        // onPlayerTick. Otherwise it grows, so a third consecutive upward dash without that reset
        // earns the advancement.
        int nextCount = (player.m_20096_() ? 1 : UPWARD_DASH_COUNTS.getOrDefault(uuid, 0) + 1);
        UPWARD_DASH_COUNTS.put(uuid, nextCount);
        if (nextCount >= 3) {
            AdvancementHelper.awardAdvancement(player, "usurper_of_the_sun");
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Work happens only in the START phase and only on the server side, which is what makes
        // the ServerPlayer cast below valid.
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        UUID uuid = player.m_20148_();

        // Expired deadlines are pruned here every tick, not only when an event or hasPeakHymn
        // reads them.
        Long invulnerableUntil = INVULNERABLE_UNTIL.get(uuid);
        if (invulnerableUntil != null && player.m_9236_().m_46467_() >= invulnerableUntil) {
            INVULNERABLE_UNTIL.remove(uuid);
        }

        Long peakUntil = PEAK_HYMN_UNTIL.get(uuid);
        if (peakUntil != null && player.m_9236_().m_46467_() >= peakUntil) {
            PEAK_HYMN_UNTIL.remove(uuid);
        }

        DashState state = ACTIVE_DASHES.get(uuid);
        if (state == null) {
            if (player.m_20096_()) {
                UPWARD_DASH_COUNTS.remove(uuid);
            }
            return;
        }

        // The counter starts at 14, so the player is moved on 14 ticks and the dash ends on the
        // 15th. A dead player ends the dash at once.
        if (!player.m_6084_() || state.remainingTicks <= 0) {
            finishDash(player);
            return;
        }

        player.m_20256_(state.velocity);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        // The raised step height lasts only while the dash runs. finishDash clears it again.
        StepHeightHandler.forceStepHeight(player, 5.0F);
        handleCollision(player, state);
        state.remainingTicks--;
    }

    private static void handleCollision(ServerPlayer player, DashState state) {
        ServerLevel level = player.m_284548_();
        // The box is the player's bounds stretched along this tick's velocity and grown by 0.5, so
        // it covers the whole stretch of movement.
        AABB bounds = player.m_20191_().m_82369_(state.velocity).m_82400_(0.5D);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                entity -> GoldenRushCombat.isValidTarget(player, entity))) {
            if (state.hitTargets.contains(target.m_20148_())) {
                continue;
            }

            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }

            // The UUID is recorded before damage is attempted, so a target that rejects the hit is
            // not tried again later in the same dash.
            state.hitTargets.add(target.m_20148_());
            // Brand state is sampled before the hit because GoldenRushBrand.apply below refreshes
            // it.
            boolean hadOwnBrand = GoldenRushBrand.isActive(target, player.m_20148_(), level.m_46467_());
            boolean hit;
            try (var ignored = TrainingDamageContext.push(player, "golden_rush.dash.physical")) {
                hit = target.m_6469_(player.m_269291_().m_269075_(player), DASH_DAMAGE);
            }
            if (hit && hadOwnBrand && target.m_6084_()) {
                // Zeroing this field lets the second, magic instance of 10 damage apply right
                // after the physical hit.
                target.f_19802_ = 0;
                try (var ignored = TrainingDamageContext.push(player, "golden_rush.dash.brand")) {
                    target.m_6469_(UnifiedDamageService.ownedMagic(player), DASH_DAMAGE);
                }
            }
            // Rejected hits skip the brand, the refund, the kill reward and the knockback.
            if (!hit) {
                continue;
            }

            if (target.m_6084_()) {
                GoldenRushBrand.apply(target, player, level.m_46467_());
            }
            GoldenRushVisualBroadcaster.send(level, player, (byte) 4,
                    target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D), state.velocity,
                    hit ? 1.0F : 0.45F, hadOwnBrand ? 1 : 0, target.m_19879_());

            // refundRadiance is set from the peak flag, so only attunement-6 dashes refund. The
            // stack is looked up again by its id, and when it is not found the refund is skipped
            // and not counted.
            if (hit && state.refundRadiance && state.refundedRadiance < MAX_RADIANCE_REFUND) {
                ItemStack stack = GoldenRushItem.findOwnedStack(player, state.sourceStackId);
                if (!stack.m_41619_()) {
                    RadianceHelper.addRadiance(stack, player, 1);
                    state.refundedRadiance++;
                }
            }

            // A kill shortens the weapon cooldown by 20. A kill made during an upward dash while
            // the player is not on the ground also earns upward_meteor.
            if (hit && !target.m_6084_()) {
                if (state.upward && !player.m_20096_()) {
                    AdvancementHelper.awardAdvancement(player, "upward_meteor");
                }
                GoldenRushItem.reduceCooldown(player, GoldenRushItem.findOwnedStack(player, state.sourceStackId),
                        20, true);
            }

            // Knockback pushes sideways from the dash line. For a dash along +X and a target
            // offset (2,0,1), the projection removes (2,0,0), leaving (0,0,1), so the target gets
            // 1.5 along +Z plus 0.2 upward.
            Vec3 direction = state.velocity.m_82541_();
            Vec3 lateral = target.m_20182_().m_82546_(player.m_20182_());
            lateral = lateral.m_82546_(direction.m_82490_(lateral.m_82526_(direction))).m_82542_(1.0D, 0.0D, 1.0D);
            if (lateral.m_82556_() < 0.0001D) {
                // A target dead ahead leaves no lateral part, so the horizontal perpendicular (-z,
                // 0, x) of the direction is used. A vertical dash makes that zero too, so +X
                // becomes the last fallback.
                lateral = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
            }
            if (lateral.m_82556_() < 0.0001D) {
                lateral = new Vec3(1.0D, 0.0D, 0.0D);
            }
            target.m_20256_(lateral.m_82541_().m_82490_(1.5D).m_82520_(0.0D, 0.2D, 0.0D));
            target.f_19864_ = true;
        }
    }

    /**
     * Safe to call with no active dash. The step height is cleared in either case, but the end
     * visual is sent only for a real dash and a living player.
     */
    private static void finishDash(ServerPlayer player) {
        DashState state = ACTIVE_DASHES.remove(player.m_20148_());
        if (state != null && player.m_6084_()) {
            GoldenRushVisualBroadcaster.send(player.m_284548_(), player, (byte) 5,
                    player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D), state.velocity, 1.0F, 0);
        }
        StepHeightHandler.clearForcedStepHeight(player);
    }

    /**
     * Unlike finishDash alone, which leaves invulnerability and peak hymn running to their
     * deadlines, cancelDash ends both windows at once.
     */
    public static void cancelDash(ServerPlayer player) {
        finishDash(player);
        INVULNERABLE_UNTIL.remove(player.m_20148_());
        PEAK_HYMN_UNTIL.remove(player.m_20148_());
    }

    private static final Set<MobEffect> CONTROL_EFFECTS = Set.of(
            MobEffects.f_19597_,
            MobEffects.f_19599_,
            MobEffects.f_19620_,
            MobEffects.f_19610_,
            MobEffects.f_216964_,
            MobEffects.f_19604_);

    /**
     * Blocking lasts only while the dash state exists, not for the whole invulnerability window
     * after it.
     */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEntity() instanceof ServerPlayer player && isDashing(player)
                && CONTROL_EFFECTS.contains(event.getEffectInstance().m_19544_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDashing(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Damage sources carrying the checked DamageTypeTags tag are never cancelled here.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }

        Long invulnerableUntil = INVULNERABLE_UNTIL.get(player.m_20148_());
        if (invulnerableUntil == null) {
            return;
        }

        // The comparison is strict: on the deadline tick itself the attack goes through and the
        // entry is dropped.
        if (player.m_9236_().m_46467_() < invulnerableUntil) {
            event.setCanceled(true);
        } else {
            INVULNERABLE_UNTIL.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Every dash start sets the flag, and only the first fall longer than 3 blocks uses it up.
        // Shorter falls leave it armed. Because it lives in persistent data, it outlasts the dash
        // maps.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getDistance() <= 3.0F
                || !player.getPersistentData().m_128471_(FALL_IMMUNITY_KEY)) {
            return;
        }

        player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
        player.f_19789_ = 0.0F;
        event.setCanceled(true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12517_,
                SoundSource.PLAYERS, 0.45F, 1.7F);
    }

    private static boolean isDashing(ServerPlayer player) {
        return ACTIVE_DASHES.containsKey(player.m_20148_());
    }

    /**
     * Matches the amount tryStartDash charges.
     */
    public static int getDashCost(Player player) {
        return GoldenRushItem.hasAttunement(player, 6) ? ATTUNEMENT_SIX_DASH_COST : BASE_DASH_COST;
    }

    /**
     * Expires the entry lazily, so the result is correct even before the next player tick prunes
     * it.
     */
    public static boolean hasPeakHymn(ServerPlayer player) {
        Long peakUntil = PEAK_HYMN_UNTIL.get(player.m_20148_());
        if (peakUntil == null) {
            return false;
        }

        if (player.m_9236_().m_46467_() >= peakUntil) {
            PEAK_HYMN_UNTIL.remove(player.m_20148_());
            return false;
        }

        return true;
    }

    public static void clearRuntimeData(UUID uuid) {
        ACTIVE_DASHES.remove(uuid);
        UPWARD_DASH_COUNTS.remove(uuid);
        INVULNERABLE_UNTIL.remove(uuid);
        PEAK_HYMN_UNTIL.remove(uuid);
    }

    /**
     * Losing attunement 6 ends peak hymn early. An invulnerability deadline that already includes
     * the attunement bonus is left as it is.
     */
    public static void refreshAttunement(ServerPlayer player) {
        if (!GoldenRushItem.hasAttunement(player, 6)) {
            PEAK_HYMN_UNTIL.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_DASHES.clear();
        UPWARD_DASH_COUNTS.clear();
        INVULNERABLE_UNTIL.clear();
        PEAK_HYMN_UNTIL.clear();
    }

    /**
     * Mutable state for one dash. The tick handler decrements remainingTicks, and handleCollision
     * grows hitTargets and refundedRadiance.
     */
    private static final class DashState {
        private final Vec3 velocity;
        private final boolean upward;
        private final UUID sourceStackId;
        private final boolean refundRadiance;
        private final Set<UUID> hitTargets = new HashSet<>();
        private int remainingTicks = DASH_DURATION;
        private int refundedRadiance;

        private DashState(Vec3 velocity, boolean upward, UUID sourceStackId, boolean refundRadiance) {
            this.velocity = velocity;
            this.upward = upward;
            this.sourceStackId = sourceStackId;
            this.refundRadiance = refundRadiance;
        }
    }
}
