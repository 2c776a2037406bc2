/*
 * Pins players for a bounded time by pairing a server-wide map entry with the ROYAL_SPEAR_PIN mob
 * effect. Each entry records the cast id that made it, its expiry in level time and the dimension.
 * Applying adds both the entry and the effect. A player-tick check, login, logout, dimension
 * change, an escape that resists the pin, a matching release and server stop remove them again.
 * ownedBy lets the holder of a cast id confirm that its pin is still in force under the same
 * conditions the tick check enforces.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.combat.ControlEscapeRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RoyalSpearPin {
    private record Pin(UUID cast, long expires, ResourceKey<Level> dimension) {}
    /**
     * Holds one pin per player UUID, so a second apply while a pin is held is refused rather than
     * refreshed.
     */
    private static final Map<UUID, Pin> ACTIVE = new HashMap<>();

    private RoyalSpearPin() {}

    // Pin lasts at most 240 ticks from now.
    static void apply(ServerPlayer target, UUID cast, long expires) {
        applyPin(target, cast, Math.min(expires, target.m_9236_().m_46467_() + 240));
    }

    // Pin lasts at most 200 ticks from now.
    public static boolean applyOwned(ServerPlayer target, UUID cast, long expires) {
        return applyPin(target, cast, Math.min(expires, target.m_9236_().m_46467_() + 200));
    }

    private static boolean applyPin(ServerPlayer target, UUID cast, long expires) {
        // Refuses if the player already holds a pin, fails any of the listed player-state checks,
        // or resists pins.
        if (ACTIVE.containsKey(target.m_20148_()) || !target.m_6084_()
                || target.m_7500_() || target.m_5833_()
                || ControlEscapeRules.resistsPin(target)) return false;
        long now = target.m_9236_().m_46467_();
        // Rejects an expiry at or before the current time, which would otherwise give a zero or
        // negative effect duration.
        if (expires <= now) return false;
        // The map entry goes in before the effect is added, so the later check can roll it back.
        ACTIVE.put(target.m_20148_(), new Pin(cast, expires, target.m_9236_().m_46472_()));
        // The duration is the ticks left until expiry. Both callers cap this at 240 or fewer, so
        // the int cast cannot overflow.
        target.m_7292_(new MobEffectInstance(MyMod.ROYAL_SPEAR_PIN.get(),
                (int) (expires - now), 0, false, false, false));
        // If the check on the pin effect fails right after applying it, the entry is removed and
        // the call reports failure.
        if (!target.m_21023_(MyMod.ROYAL_SPEAR_PIN.get())) {
            ACTIVE.remove(target.m_20148_());
            return false;
        }
        return true;
    }

    public static boolean ownedBy(ServerPlayer target, UUID cast) {
        Pin pin = ACTIVE.get(target.m_20148_());
        // True only while the cast id matches, the player is still in the recorded dimension,
        // expiry has not passed, the effect check holds and the player does not resist pins.
        return pin != null && pin.cast.equals(cast) && target.m_6084_()
                && !target.m_7500_() && !target.m_5833_()
                && target.m_9236_().m_46472_().equals(pin.dimension)
                && target.m_9236_().m_46467_() < pin.expires
                && target.m_21023_(MyMod.ROYAL_SPEAR_PIN.get())
                && !ControlEscapeRules.resistsPin(target);
    }

    public static void release(ServerPlayer target, UUID cast) {
        Pin pin = ACTIVE.get(target.m_20148_());
        // A different cast id leaves another cast's pin untouched.
        if (pin != null && pin.cast.equals(cast)) clear(target);
    }

    /**
     * Removes both halves together, so the map and the effect stay in step.
     */
    private static void clear(ServerPlayer target) {
        ACTIVE.remove(target.m_20148_());
        target.m_21195_(MyMod.ROYAL_SPEAR_PIN.get());
    }

    public static void onEscapeStarted(ServerPlayer player) {
        if (ControlEscapeRules.resistsPin(player)) clear(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        Pin pin = ACTIVE.get(player.m_20148_());
        if (pin == null) return;
        // Any failed condition ends the pin. This includes the effect check failing, so the map
        // entry does not outlive the effect.
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()
                || !player.m_9236_().m_46472_().equals(pin.dimension)
                || ControlEscapeRules.resistsPin(player)
                || player.m_9236_().m_46467_() >= pin.expires
                || !player.m_21023_(MyMod.ROYAL_SPEAR_PIN.get())) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Logging in clears any stale entry or effect that is left over.
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Empties the static map so that entries do not carry into the next server run.
        ACTIVE.clear();
    }
}
