/*
 * Tracks passive Baoshi progress (bao, capped at 107) for server players who wear the
 * BaoshiChestplate while no form is active. Per-player Runtime entries in STATES are loaded on
 * demand from persistent data, advanced at the end of each tick, written back under DATA when
 * dirty, and mirrored to the client through BaoshiProgressPacket, with LAST_SENT_BAO suppressing
 * repeats. Combat hits reported to finalDamage mark a pending interaction, which the next tick
 * turns into a captured body and either enters the form at 107 or calls cultivate. Login, logout,
 * dimension change, clone and server stop flush or drop the cached entries.
 */
package com.example.mymod.baoshi;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class BaoshiProgressHandler {
    public static final String DATA = "fantasyweapons_baoshi_body";
    /**
     * Set on a player's persistent data when loading fails; while present, runtime returns null,
     * and login clears it so loading is tried again.
     */
    private static final String NOTICE = "fantasyweapons_baoshi_data_notice";
    /**
     * Cache of loaded progress per player UUID; an absent entry means runtime must reload from
     * persistent data.
     */
    private static final Map<UUID, Runtime> STATES = new HashMap<>();
    /**
     * Last HUD value sent per player, -1 meaning hidden, so unchanged values are not resent.
     */
    private static final Map<UUID, Integer> LAST_SENT_BAO = new HashMap<>();

    private static final class Runtime {
        /**
         * Long.MIN_VALUE marks that no interaction has been credited yet, which skips the 20-tick
         * cooldown.
         */
        final BaoshiBodyState state; long lastInteraction = Long.MIN_VALUE;
        boolean dirty; boolean pendingInteraction;
        Runtime(BaoshiBodyState state) { this.state = state; }
    }
    private BaoshiProgressHandler() {}

    /** Sends the HUD value only to connected players and only when it changed. */
    private static void syncHud(ServerPlayer player, int bao) {
        // When f_8906_ is null nothing is sent or recorded, so the value goes out once it is set.
        if (player.f_8906_ == null) return;
        // Anything outside 0..107 is sent as -1, e.g. 108 becomes -1.
        int safe = bao >= 0 && bao <= 107 ? bao : -1;
        // put returns the old value, so the packet goes out on the first call or when the value
        // differs.
        Integer previous = LAST_SENT_BAO.put(player.m_20148_(), safe);
        if (previous == null || previous != safe) ModMessages.sendToPlayer(new BaoshiProgressPacket(safe), player);
    }

    private static boolean equipped(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof BaoshiChestplate;
    }

    private static Runtime runtime(ServerPlayer player) {
        Runtime existing = STATES.get(player.m_20148_());
        if (existing != null) return existing;
        CompoundTag root = player.getPersistentData();
        // A player already flagged as invalid is not reloaded, which avoids logging and messaging
        // them every tick.
        if (root.m_128471_(NOTICE)) return null;
        try {
            // 10 is the compound tag type
            if (root.m_128441_(DATA) && !root.m_128425_(DATA, 10))
                throw new IllegalArgumentException("Invalid body root");
            // A player without stored data starts from a fresh state.
            BaoshiBodyState state = root.m_128441_(DATA)
                    ? BaoshiBodyCodec.decode(root.m_128469_(DATA)) : new BaoshiBodyState();
            // Stored data in an active form is refused here and handled by the catch, leaving DATA
            // untouched.
            if (state.phase() != BaoshiBodyState.Phase.ORIGINAL)
                throw new IllegalArgumentException("Active form requires the full lifecycle adapter");
            Runtime loaded = new Runtime(state);
            // 4 is the long tag type
            if (root.m_128469_(DATA).m_128425_("last_interaction", 4))
                loaded.lastInteraction = root.m_128469_(DATA).m_128454_("last_interaction");
            STATES.put(player.m_20148_(), loaded);
            return loaded;
        } catch (IllegalArgumentException ex) {
            // The invalid DATA tag is kept as it is; only the flag is added so later calls return
            // null at once.
            root.m_128379_(NOTICE, true);
            LoggerFactory.getLogger(BaoshiProgressHandler.class)
                    .error("Preserving invalid/unsupported Baoshi data for {}", player.m_20148_(), ex);
            player.m_213846_(Component.m_237115_("message.fantasyweapons.baoshi.invalid_data"));
            return null;
        }
    }

    private static void save(ServerPlayer player, Runtime runtime) {
        // Clean or missing runtimes are skipped, so repeated saves cost nothing.
        if (runtime == null || !runtime.dirty) return;
        CompoundTag encoded = BaoshiBodyCodec.encode(runtime.state);
        // The cooldown time rides inside the encoded tag and is read back by runtime.
        encoded.m_128356_("last_interaction", runtime.lastInteraction);
        player.getPersistentData().m_128365_(DATA, encoded);
        runtime.dirty = false;
    }

    /** Passive progression only runs for living players wearing the chestplate. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // While a form is active its runtime owns the body, so cached progress is dropped without
        // saving and the HUD is hidden.
        if (BaoshiRuntime.active(player)) { STATES.remove(player.m_20148_()); syncHud(player, -1); return; }
        // Taking off the chestplate saves the entry and drops it from the cache.
        if (!equipped(player)) { save(player, STATES.remove(player.m_20148_())); syncHud(player, -1); return; }
        Runtime runtime = runtime(player);
        if (runtime == null) { syncHud(player, -1); return; }
        if (runtime.pendingInteraction) {
            runtime.pendingInteraction = false;
            FoodData food = player.m_36324_();
            BaoshiBodyState.OriginalBody body = BaoshiBodyState.OriginalBody.capture(
                    player.m_21223_(), player.m_21233_(), food.m_38702_(),
                    food.m_38722_(), food.m_150380_());
            // If capture yields null, the pending interaction is consumed with no effect.
            if (body != null) {
                // At 107 the form is entered and the cache dropped; if enter refuses, the
                // interaction falls through to cultivate.
                if (runtime.state.bao() == 107
                        && BaoshiRuntime.enter(player, runtime.state, body)) {
                    STATES.remove(player.m_20148_());
                    syncHud(player, -1);
                    return;
                }
                runtime.state.cultivate(body);
                runtime.dirty = true;
            }
        }
        // Passive progress adds 1 per tick until 107, e.g. 106 becomes 107 and then stops.
        if (runtime.state.bao() < 107) {
            runtime.state.accumulatePassive(1);
            runtime.dirty = true;
        }
        save(player, runtime);
        syncHud(player, runtime.state.bao());
    }

    /**
     * Credits combat interactions from final damage dealt between living entities,
     * to the attacking player and to a surviving victim player.
     */
    public static void finalDamage(LivingEntity target, DamageSource source, float amount) {
        // Ignores non-finite or non-positive damage, sources without a living attacker, training
        // dummies, self-hits and damage the target's m_6673_ check rejects.
        if (!Float.isFinite(amount) || amount <= 0.0f
                || !(source.m_7639_() instanceof LivingEntity attacker) || target instanceof TrainingDummyEntity
                || attacker instanceof TrainingDummyEntity || attacker == target || target.m_6673_(source)) return;
        if (attacker instanceof ServerPlayer attackerPlayer && CombatTargetingService.canHarm(attackerPlayer, target)) {
            credit(attackerPlayer);
        }
        // A victim is credited only if the hit leaves them alive, e.g. 5 damage at 6 health
        // credits, at 5 health does not.
        if (target instanceof ServerPlayer victim && amount < victim.m_21223_()
                && CombatTargetingService.canHarm(victim, attacker)) {
            credit(victim);
        }
    }

    private static void credit(ServerPlayer player) {
        if (!equipped(player) || BaoshiRuntime.active(player)) return;
        Runtime runtime = runtime(player);
        if (runtime == null) return;
        // At most one pending interaction, and at most one every 20 ticks.
        if (runtime.pendingInteraction) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        // e.g. last 100: now 115 is ignored, now 120 is accepted.
        if (runtime.lastInteraction != Long.MIN_VALUE && now - runtime.lastInteraction < 20) return;
        runtime.pendingInteraction = true;
        runtime.lastInteraction = now;
        runtime.dirty = true;
        // Saved at once so the pending flag's timestamp survives logout.
        save(player, runtime);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Clearing both caches forces a reload from persistent data and a fresh HUD send.
            STATES.remove(player.m_20148_()); LAST_SENT_BAO.remove(player.m_20148_());
            player.getPersistentData().m_128473_(NOTICE);
            // Load the state of a worn Baoshi right away.
            if (equipped(player) && !BaoshiRuntime.active(player)) runtime(player);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Pending progress is written to persistent data before the player leaves.
            Runtime state = STATES.remove(player.m_20148_());
            save(player, state);
            LAST_SENT_BAO.remove(player.m_20148_());
        }
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Flushes and drops the cache so the player reloads on the next tick.
        if (event.getEntity() instanceof ServerPlayer player) save(player, STATES.remove(player.m_20148_()));
    }
    @SubscribeEvent public static void clonePlayer(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Runtime transientRuntime = STATES.remove(player.m_20148_());
        // Unsaved progress is first written onto the old player, then DATA is copied with m_6426_
        // onto the new one.
        if (event.getOriginal() instanceof ServerPlayer original) save(original, transientRuntime);
        CompoundTag originalData = event.getOriginal().getPersistentData();
        if (originalData.m_128441_(DATA)) player.getPersistentData().m_128365_(DATA, originalData.m_128423_(DATA).m_6426_());
    }
    /**
     * Clears both caches when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { STATES.clear(); LAST_SENT_BAO.clear(); }
}
