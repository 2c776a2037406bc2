/*
 * Keeps the void walk state. Starting a walk puts the player into spectator with night vision, a
 * flight source and an action lock. Finishing restores the saved game mode and night vision, moves
 * the player to a safe spot if needed, and sets cooldowns. State lives in PlayerData along with
 * two skill timers holding absolute game times. The entry points are startManual, startAutomatic
 * and requestReturn. The tick, login, logout, respawn and stopping listeners keep the sources
 * registered and end walks that expire or outlast their session. Attunement indices 1 to 6 change
 * speed, cooldowns, duration and return rights.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VoidWalkerRiftPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerStateHandler {
    public static final String ENTRY_ID = "fantasyweapons:void_walker";

    /**
     * Both timers store absolute game times: ACTIVE_UNTIL is the start time plus ACTIVE_DURATION,
     * and COOLDOWN_UNTIL is the tick at which the cooldown ends.
     */
    private static final String ACTIVE_UNTIL_TIMER = "void_walker_active_until";
    private static final String COOLDOWN_UNTIL_TIMER = "void_walker_cooldown_until";
    /**
     * Persistent-data keys read only by migrateLegacyState at login and removed by begin and
     * finish.
     */
    private static final String LEGACY_ACTIVE_KEY = "VoidWalkerActive";
    private static final String LEGACY_MODE_KEY = "VoidWalkerOriginalMode";

    /**
     * All values are in ticks. A walk lasts 120. The manual cooldown is 600, reduced by 100 each
     * for attunements 3 and 5. The automatic cooldown is 6000, or 3000 with attunement 4.
     */
    private static final int ACTIVE_DURATION = 120;
    private static final int MANUAL_COOLDOWN = 600;
    private static final int MANUAL_COOLDOWN_REDUCTION = 100;
    private static final int AUTOMATIC_COOLDOWN = 6000;
    private static final int AUTOMATIC_RESONANCE_COOLDOWN = 3000;

    /**
     * Flight source held during a walk. isStillValid ties it to isActive, and the override speed
     * is 0.05 times flightSpeedMultiplier, e.g. 0.05 * 1.66 = 0.083 with attunements 1 and 6.
     */
    private static final FlightSource VOID_WALKER_FLIGHT = new FlightSource() {
        @Override
        public String id() {
            return FlightSourceIds.VOID_WALKER;
        }

        @Override
        public boolean grantsMayfly() {
            return true;
        }

        @Override
        public FlightSpeedOperation speedOperation() {
            return FlightSpeedOperation.OVERRIDE;
        }

        @Override
        public float speedValue(ServerPlayer player) {
            return 0.05F * flightSpeedMultiplier(player);
        }

        @Override
        public int priority() {
            return 50;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isActive(player);
        }
    };

    /**
     * Action lock at priority 100 that stays valid only while isActive holds.
     */
    private static final ActionLockSource VOID_WALKER_ACTION_LOCK = new ActionLockSource() {
        @Override
        public String id() {
            return ActionLockIds.VOID_WALKER;
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isActive(player);
        }
    };

    private VoidWalkerStateHandler() {}

    /**
     * Returns false with no side effects when a walk is already active, a cooldown is running, the
     * player is in spectator, or another action lock blocks the start. The manual cooldown starts
     * in finish, not here.
     */
    public static boolean startManual(ServerPlayer player) {
        if (isActive(player) || isCoolingDown(player) || player.f_8941_.m_9290_() == GameType.SPECTATOR
            || !ActionLockManager.canStart(player, ActionLockIds.VOID_WALKER)) {
            return false;
        }
        begin(player, false);
        return true;
    }

    /**
     * Uses the same gates as startManual, but starts the cooldown at once. With attunement 4 it
     * also sets health to m_21233_.
     */
    public static boolean startAutomatic(ServerPlayer player) {
        if (isActive(player) || isCoolingDown(player) || player.f_8941_.m_9290_() == GameType.SPECTATOR
            || !ActionLockManager.canStart(player, ActionLockIds.VOID_WALKER)) {
            return false;
        }
        begin(player, true);
        // Because the cooldown already runs, finish sees an automatic walk and adds no manual
        // cooldown on top.
        startCooldown(player, automaticCooldown(player));
        if (hasAttunement(player, 4)) {
            player.m_21153_(player.m_21233_());
        }
        return true;
    }

    public static boolean requestReturn(ServerPlayer player) {
        // Requires attunement 2 or 6; without either, the walk lasts until its timer runs out.
        if (!isActive(player) || !canManuallyReturn(player)) {
            return false;
        }
        finish(player, true, true);
        return true;
    }

    public static boolean isActive(Player player) {
        return PlayerDataAccess.get(player).resolve()
            .map(PlayerData::isVoidWalkerActive)
            .orElse(false);
    }

    public static boolean canManuallyReturn(Player player) {
        return isActive(player) && (hasAttunement(player, 2)
            || hasAttunement(player, 6));
    }

    /**
     * Returns 1.0 outside a walk. During a walk, attunements 1 and 6 each add 0.33, for a maximum
     * of 1.66.
     */
    public static float flightSpeedMultiplier(Player player) {
        if (!isActive(player)) {
            return 1.0F;
        }
        float multiplier = 1.0F;
        if (hasAttunement(player, 1)) {
            multiplier += 0.33F;
        }
        if (hasAttunement(player, 6)) {
            multiplier += 0.33F;
        }
        return multiplier;
    }

    public static int remainingCooldownTicks(Player player) {
        // Clamps the cooldown end minus the current time to 0..Integer.MAX_VALUE. A missing timer
        // reads as 0, so the result is 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, timer(player, COOLDOWN_UNTIL_TIMER) - gameTime(player)));
    }

    /**
     * Ends an expired walk first, then registers or removes the flight source to match the
     * resulting state, then reconciles flight.
     */
    public static void refreshAttunement(ServerPlayer player) {
        if (isActive(player) && !hasAttunement(player, 6)
            && gameTime(player) >= timer(player, ACTIVE_UNTIL_TIMER)) {
            finish(player, true, true);
        }
        if (isActive(player)) {
            FlightSourceManager.register(player, VOID_WALKER_FLIGHT);
        } else {
            FlightSourceManager.remove(player, FlightSourceIds.VOID_WALKER);
        }
        FlightSourceManager.reconcile(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase for active server players. The lock and flight sources are
        // registered again every tick, so they come back if removed elsewhere.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
            || !isActive(player)) {
            return;
        }

        ActionLockManager.register(player, VOID_WALKER_ACTION_LOCK);
        FlightSourceManager.register(player, VOID_WALKER_FLIGHT);

        // Leaving spectator by other means ends the void walk
        if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            finish(player, true, true);
            return;
        }

        maintainNightVision(player);
        // Remember the last position where the player could stand without clipping into blocks
        if (player.f_19797_ % 2 == 0 && free(player, player.m_20182_())) {
            // Saves the position every second tick, and only when a player-sized box fits there.
            // The record holds dimension, position, yaw and pitch, and finish uses it only in the
            // same dimension.
            PlayerDataAccess.update(player, data -> data.updateVoidWalkerSafePosition(
                player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_()
            ), false);
        }

        // Attunement 6 removes the time limit, so such a walk ends only through a return, a mode
        // change, login, logout, respawn or server stop.
        if (!hasAttunement(player, 6)
            && gameTime(player) >= timer(player, ACTIVE_UNTIL_TIMER)) {
            finish(player, true, true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Legacy state is migrated first. Any walk still flagged active at login is then ended
        // with fall immunity. Finally the item cooldown is restored from the stored timer, or the
        // stale timer is cleared.
        migrateLegacyState(player);
        if (isActive(player)) {
            finish(player, true, true);
        }
        applyVisibleCooldown(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Finishes without syncing to the client; the fall immunity flag is still set.
            finish(player, true, false);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isActive(player)) {
            finish(player, true, true);
        }
        applyVisibleCooldown(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Ends every active walk of the online players without syncing, restoring each player's
        // original mode before shutdown.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (isActive(player)) {
                finish(player, true, false);
            }
        }
    }

    private static void begin(ServerPlayer player, boolean automatic) {
        // Captures the game mode, the night vision details and the position before switching to
        // spectator, because finish restores from these values.
        GameType originalMode = player.f_8941_.m_9290_();
        MobEffectInstance nightVision = player.m_21124_(MobEffects.f_19611_);
        boolean hadNightVision = nightVision != null;
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();

        PlayerDataAccess.update(player, data -> {
            data.beginVoidWalker(
                originalMode.m_46405_(), automatic, hadNightVision,
                nightVision == null ? 0 : nightVision.m_19557_(),
                nightVision == null ? 0 : nightVision.m_19564_(),
                nightVision != null && nightVision.m_19571_(),
                nightVision != null && nightVision.m_19572_(),
                nightVision != null && nightVision.m_19575_(),
                dimension, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_()
            );
            // Sets the active end to now + 120; finish works out the start time from it.
            data.setSkillTimer(ACTIVE_UNTIL_TIMER, gameTime(player) + ACTIVE_DURATION);
        }, true);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);

        maintainNightVision(player);
        // Sends a rift packet marking entry at the current position to tracking players and to the
        // player.
        rift(player, true);
        player.m_143403_(GameType.SPECTATOR);
        ActionLockManager.register(player, VOID_WALKER_ACTION_LOCK);
        FlightSourceManager.register(player, VOID_WALKER_FLIGHT);
        FlightSourceManager.reconcile(player);
        // Shows the return hint only when attunement 2 or 6 allows a manual return.
        if (canManuallyReturn(player)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.void_walker.return_hint"), true);
        }
    }

    private static void finish(ServerPlayer player, boolean grantFallImmunity, boolean sync) {
        // Returns at once when data is missing or no walk is active, so a second finish call from
        // another listener has no effect.
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || !data.isVoidWalkerActive()) {
            return;
        }

        boolean automatic = data.isVoidWalkerAutomatic();
        // Recovers the start as the active end minus 120. Example: an end of 1120 at time 1180
        // gives a start of 1000 and 180 elapsed. Both values are clamped to be non-negative.
        long activatedAt = Math.max(0L, timer(player, ACTIVE_UNTIL_TIMER) - ACTIVE_DURATION);
        int elapsed = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, gameTime(player) - activatedAt));
        // An unknown or spectator original mode falls back to SURVIVAL, so finishing never leaves
        // the player in spectator.
        GameType originalMode = GameType.m_46400_(data.getVoidWalkerOriginalMode());
        if (originalMode == null || originalMode == GameType.SPECTATOR) {
            originalMode = GameType.SURVIVAL;
        }

        player.m_9213_(player);
        // Move back to the last safe spot if the player would be stuck inside blocks
        if (!free(player, player.m_20182_()) && player.m_9236_().m_46472_().m_135782_()
            .toString().equals(data.getVoidWalkerSafeDimension())) {
            // Applies only when the safe position was recorded in the current dimension; otherwise
            // the player stays where they are.
            player.m_6021_(data.getVoidWalkerSafeX(), data.getVoidWalkerSafeY(), data.getVoidWalkerSafeZ());
        }
        player.m_143403_(originalMode);
        rift(player, false);
        // Resetting the fall distance and setting the immunity flag means landing after the walk
        // causes no fall damage.
        player.f_19789_ = 0.0F;
        // Removes the walk's night vision. A night vision effect the player had before the walk
        // comes back with its duration reduced by the elapsed ticks.
        restoreNightVision(player, data, elapsed);
        if (grantFallImmunity) {
            player.getPersistentData().m_128379_("VoidWalkerFallImmune", true);
        }

        // A manual walk starts its cooldown here; an automatic walk already did so. A cooldown
        // that is already running is never overwritten.
        if (!automatic && remainingCooldownTicks(player) <= 0) {
            startCooldown(player, manualCooldown(player));
        }
        // Clearing happens last because the steps above read the saved mode, night vision and safe
        // position from data.
        PlayerDataAccess.update(player, value -> {
            value.clearVoidWalkerState();
            value.clearSkillTimer(ACTIVE_UNTIL_TIMER);
        }, sync);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
        ActionLockManager.remove(player, ActionLockIds.VOID_WALKER);
        FlightSourceManager.remove(player, FlightSourceIds.VOID_WALKER);
        FlightSourceManager.reconcile(player);
    }

    private static void maintainNightVision(ServerPlayer player) {
        MobEffectInstance active = player.m_21124_(MobEffects.f_19611_);
        // Refreshes the effect to 260 ticks whenever it is absent or has under 220 left, so
        // repeated calls keep at least 220 ticks running.
        if (active == null || active.m_19557_() < 220) {
            player.m_7292_(new MobEffectInstance(
                MobEffects.f_19611_, 260, 0, false, false, true
            ));
        }
    }

    private static void restoreNightVision(ServerPlayer player, PlayerData data, int elapsed) {
        player.m_21195_(MobEffects.f_19611_);
        if (!data.hadVoidWalkerNightVision()) {
            return;
        }
        // Example: 1000 saved ticks with 180 elapsed restores 820; 180 saved with 180 elapsed
        // restores nothing.
        int remaining = data.getVoidWalkerNightVisionDuration() - elapsed;
        if (remaining <= 0) {
            return;
        }
        player.m_7292_(new MobEffectInstance(
            MobEffects.f_19611_,
            remaining,
            data.getVoidWalkerNightVisionAmplifier(),
            data.isVoidWalkerNightVisionAmbient(),
            data.isVoidWalkerNightVisionVisible(),
            data.isVoidWalkerNightVisionIcon()
        ));
    }

    private static int manualCooldown(Player player) {
        // 600 minus 100 for each of attunements 3 and 5, so 400 with both.
        int cooldown = MANUAL_COOLDOWN;
        if (hasAttunement(player, 3)) {
            cooldown -= MANUAL_COOLDOWN_REDUCTION;
        }
        if (hasAttunement(player, 5)) {
            cooldown -= MANUAL_COOLDOWN_REDUCTION;
        }
        return cooldown;
    }

    private static int automaticCooldown(Player player) {
        return hasAttunement(player, 4)
            ? AUTOMATIC_RESONANCE_COOLDOWN : AUTOMATIC_COOLDOWN;
    }

    private static void startCooldown(ServerPlayer player, int ticks) {
        PlayerDataAccess.update(player, data -> data.setSkillTimer(
            COOLDOWN_UNTIL_TIMER,
            gameTime(player) + ticks
        ), false);
        player.m_36335_().m_41524_(MyMod.VOID_WALKER.get(), ticks);
    }

    /**
     * Copies the stored cooldown onto the item cooldown after login or respawn; a timer that has
     * expired is cleared instead.
     */
    private static void applyVisibleCooldown(ServerPlayer player) {
        int remaining = remainingCooldownTicks(player);
        if (remaining > 0) {
            player.m_36335_().m_41524_(MyMod.VOID_WALKER.get(), remaining);
        } else {
            PlayerDataAccess.update(player, data -> data.clearSkillTimer(COOLDOWN_UNTIL_TIMER), false);
        }
    }

    private static boolean isCoolingDown(ServerPlayer player) {
        // Either the stored timer or the item cooldown is enough to block a start.
        return remainingCooldownTicks(player) > 0
            || player.m_36335_().m_41519_(MyMod.VOID_WALKER.get());
    }

    private static void migrateLegacyState(ServerPlayer player) {
        // Acts only when the legacy active flag is set. It restores the mode and sets fall
        // immunity only if the player is still in spectator, and always removes both keys.
        if (!player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
            return;
        }
        GameType originalMode = GameType.m_46400_(player.getPersistentData().m_128461_(LEGACY_MODE_KEY));
        if (originalMode == null || originalMode == GameType.SPECTATOR) {
            originalMode = GameType.SURVIVAL;
        }
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_9213_(player);
            player.m_143403_(originalMode);
            player.f_19789_ = 0.0F;
            player.getPersistentData().m_128379_("VoidWalkerFallImmune", true);
        }
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
    }

    public static boolean free(Player player, Vec3 position) {
        // Builds a 0.6 by 1.8 box at the position, adjusted by m_82406_(0.0001). The spot counts
        // as free only above m_141937_ and when m_45756_ accepts the box.
        AABB box = EntityDimensions.m_20395_(0.6F, 1.8F)
            .m_20393_(position).m_82406_(0.0001D);
        return position.f_82480_ > player.m_9236_().m_141937_()
            && player.m_9236_().m_45756_(null, box);
    }

    public static int remainingActiveTicks(Player player) {
        if (!isActive(player)) {
            return 0;
        }
        // Unlimited duration with attunement 6
        if (hasAttunement(player, 6)) {
            return -1;
        }
        // Otherwise clamps the remaining time to 0..120; e.g. an end of 1120 at time 1050 gives
        // 70.
        return (int) Math.max(0L, Math.min(ACTIVE_DURATION,
            timer(player, ACTIVE_UNTIL_TIMER) - gameTime(player)));
    }

    public static int activeDuration() {
        return ACTIVE_DURATION;
    }

    private static void rift(ServerPlayer player, boolean enter) {
        ModMessages.sendToTrackingAndSelf(new VoidWalkerRiftPacket(
            player.m_19879_(), player.m_20185_(), player.m_20186_(),
            player.m_20189_(), player.m_146908_(), enter
        ), player);
    }

    /**
     * Attunement index n is checked with ConceptDeconstructionService.active for this entry; the
     * code here uses indices 1 to 6.
     */
    private static boolean hasAttunement(Player player, int index) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, index);
    }

    /**
     * Missing player data reads as 0, which is a time already in the past.
     */
    private static long timer(Player player, String key) {
        return PlayerDataAccess.get(player).resolve()
            .map(data -> data.getSkillTimer(key))
            .orElse(0L);
    }

    private static long gameTime(Player player) {
        // Uses the m_129783_ level's time when the server is present and the player's own level
        // otherwise. All timers here are set and compared through this method.
        return player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null
            ? serverPlayer.m_20194_().m_129783_().m_46467_()
            : player.m_9236_().m_46467_();
    }
}
