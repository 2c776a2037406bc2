/*
 * Gives a player one reduction of fall distance: grant stores the amount with the level time, and
 * the next fall event for that player consumes it. An unused grace is also discarded after landing
 * or water contact past the grant window, on logout, dimension change, death and server stop, and
 * by a per-server-tick sweep.
 */
package com.example.mymod.flight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One-shot fall grace. It is consumed by the next fall event and cleared on
 * landing or entering water.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class OneShotFallProtection {
    private static final Map<UUID, Grace> GRACE = new HashMap<>();

    private record Grace(double distance, long born) {
    }

    private OneShotFallProtection() {
    }

    public static void grant(ServerPlayer player, double distance) {
        long born = player.m_9236_().m_46467_();
        Grace existing = GRACE.get(player.m_20148_());
        // Overlapping grants keep the larger distance but the newer time; for example, 10 then 4
        // leaves 10.
        GRACE.put(player.m_20148_(), new Grace(Math.max(distance, existing == null ? 0 : existing.distance), born));
    }

    /**
     * Runs first so later listeners see the reduced distance, and the grace is spent even if
     * nothing changes. For example, a 15-block fall with grace 10 becomes 5, and a 6-block fall
     * becomes 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Grace grace = GRACE.remove(player.m_20148_());
        if (grace != null) {
            event.setDistance((float) Math.max(0, event.getDistance() - grace.distance));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Grace grace = GRACE.get(player.m_20148_());
        // The margin skips the grant tick and the next one, so a grace granted on the ground
        // survives take-off; a grace born at 100 is first cleared at 102.
        if (grace != null && player.m_9236_().m_46467_() > grace.born + 1
                && (player.m_20096_() || player.m_20069_())) {
            GRACE.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        GRACE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        GRACE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        GRACE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        GRACE.clear();
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Drops graces for UUIDs that m_11259_ cannot find, or whose player fails m_6084_.
        GRACE.keySet().removeIf(uuid -> {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(uuid);
            return player == null || !player.m_6084_();
        });
    }
}
