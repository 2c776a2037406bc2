/*
 * Tracks, on the server, how long each player wearing the Eagle Eye helmet has been drawing a bow,
 * and arms a one-shot precision flag once the draw reaches 40 ticks. The per-tick handler fills
 * two static maps keyed by player UUID. EagleEyeArrowDamageHandler calls consumePrecisionShot when
 * a player's arrow hurts something, and that call takes the flag. The FOV handler reads
 * getBowDrawTicks on the client, where the item-use duration is used instead of the map. Logout,
 * respawn clone, dimension change and server stop drop the entries.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeEffectHandler {

    /**
     * Counts a player's consecutive drawing ticks. The entry is removed as soon as the draw stops,
     * so each draw counts again from zero.
     */
    private static final Map<UUID, Integer> bowDrawTicks = new HashMap<>();
    /**
     * Set to true once a draw lasts REQUIRED_DRAW_TICKS. Only consumePrecisionShot, clear, helmet
     * removal and server stop remove it.
     */
    public static final Map<UUID, Boolean> precisionShotReady = new HashMap<>();
    private static final int REQUIRED_DRAW_TICKS = 40;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Counting only in the START phase keeps the counter at one step per tick.
        if (event.phase != TickEvent.Phase.START) return;
        
        // Server-side only
        if (event.player.m_9236_().f_46443_) return; 

        Player player = event.player;
        
        // Armor slot 3 must hold the Eagle Eye helmet; otherwise both the counter and the ready
        // flag are dropped.
        if (!player.m_150109_().m_36052_(3).m_41619_() && player.m_150109_().m_36052_(3).m_41720_() == MyMod.EAGLE_EYE_HELMET.get()) {
            if (player.m_6117_() && player.m_21211_().m_41720_() instanceof BowItem) {
                int currentTicks = bowDrawTicks.getOrDefault(player.m_20148_(), 0);
                currentTicks++;
                bowDrawTicks.put(player.m_20148_(), currentTicks);
                // Example: on the 40th straight drawing tick currentTicks becomes 40 and the flag
                // is set; each further tick sets it again.
                if (currentTicks >= REQUIRED_DRAW_TICKS) {
                    precisionShotReady.put(player.m_20148_(), true);
                }
            } else {
                // Only the counter is cleared here. The ready flag stays set after the bow is
                // released, until an arrow hit consumes it or the helmet comes off.
                bowDrawTicks.remove(player.m_20148_());
            }

        } else {
            bowDrawTicks.remove(player.m_20148_());
            precisionShotReady.remove(player.m_20148_());
        }
    }

    public static int getBowDrawTicks(Player player) {
        if (player.m_9236_().f_46443_) {
            // Client side: use the player's own item use duration
            if (player.m_150109_().m_36052_(3).m_150930_(MyMod.EAGLE_EYE_HELMET.get()) 
                && player.m_6117_() 
                && player.m_21211_().m_41720_() instanceof BowItem) {
                
                // On the client the player's own use duration of the held bow is returned, because
                // the server map is only filled on the server.
                return player.m_21252_();
            }
            return 0;
        } else {
            // Server side: get duration from our custom map
            return bowDrawTicks.getOrDefault(player.m_20148_(), 0);
        }
    }

    /**
     * Returns true at most once per armed draw, because the flag is removed before returning. The
     * helmet must still be worn at the moment of the hit.
     */
    public static boolean consumePrecisionShot(Player player) {
        if (player.m_9236_().f_46443_) return false; // Server-side only action

        if (player.m_150109_().m_36052_(3).m_150930_(MyMod.EAGLE_EYE_HELMET.get())) {
            if (precisionShotReady.getOrDefault(player.m_20148_(), false)) {
                precisionShotReady.remove(player.m_20148_());
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) { clear(event.getEntity()); }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); }

    /**
     * Shared by the logout, clone and dimension-change handlers. The client-side guard limits it
     * to the server's maps.
     */
    private static void clear(Player player) {
        if (player.m_9236_().f_46443_) return;
        UUID uuid = player.m_20148_();
        bowDrawTicks.remove(uuid);
        EagleEyeEffectHandler.precisionShotReady.remove(uuid);
    }
    
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static, so without this they would keep entries across server restarts
        // within the same JVM.
        bowDrawTicks.clear();
        EagleEyeEffectHandler.precisionShotReady.clear();
    }
}
