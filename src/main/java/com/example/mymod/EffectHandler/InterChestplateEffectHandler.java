/*
 * Converts losses between health and hunger for players wearing the Inter chestplate. Every 2
 * health lost refills hunger, and every 2 food points lost heal the player. Each server tick
 * compares the current values with those stored on the previous tick in per-UUID maps. Remainders
 * below 2 are carried in accumulator maps, so small losses add up over several ticks. Taking the
 * chestplate off or logging out removes the player's entries.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class InterChestplateEffectHandler {

    /**
     * Previous tick's health and food level, used to detect a drop since the last tick.
     */
    private static final Map<UUID, Float> lastHealthMap = new HashMap<>();
    private static final Map<UUID, Integer> lastFoodMap = new HashMap<>();
    /**
     * Loss not yet converted; after each conversion the value stays in [0, 2).
     */
    private static final Map<UUID, Float> foodLossAccumulator = new HashMap<>();
    private static final Map<UUID, Float> healthLossAccumulator = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Player player = event.player;
        if (player.m_9236_().f_46443_) return;
        UUID uuid = player.m_20148_();

        // Armor slot 2 must hold the chestplate. Otherwise all stored data is cleared, so putting
        // it back on starts fresh.
        if (player.m_150109_().m_36052_(2).m_41619_() || player.m_150109_().m_36052_(2).m_41720_() != MyMod.INTER_CHESTPLATE.get()) {
            clearRuntimeData(uuid);
            return;
        }
            float currentHealth = player.m_21223_();
            int currentFood = player.m_36324_().m_38702_();

            // With no stored value the current one is used, so the first tick after equipping
            // never sees a loss.
            float lastHealth = lastHealthMap.getOrDefault(uuid, currentHealth);
            int lastFood = lastFoodMap.getOrDefault(uuid, currentFood);

            // --- Lebensverlust -> Nahrung ---
            if (lastHealth > currentHealth) {
                float lostHealth = lastHealth - currentHealth;
                float accumulatedLostHealth = healthLossAccumulator.getOrDefault(uuid, 0.0f);
                accumulatedLostHealth += lostHealth;

                // Example: losing 3 health gives 3 / 2 = 1.5, truncated to 1. Food then rises by 1
                // with saturation 1.0, and 1.0 stays in the accumulator, so one more point lost
                // later gives another refill.
                int healthToRegen = (int)(accumulatedLostHealth / 2.0f);
                if (healthToRegen > 0) {
                    player.m_36324_().m_38707_(healthToRegen, (float)healthToRegen * 1.0f);
                    accumulatedLostHealth -= (healthToRegen * 2.0f);
                }
                healthLossAccumulator.put(uuid, accumulatedLostHealth);
            }

            // --- Nahrungsverlust -> Leben ---
            if (lastFood > currentFood) {
                float lostFood = lastFood - currentFood;
                float accumulatedLostFood = foodLossAccumulator.getOrDefault(uuid, 0.0f);
                accumulatedLostFood += lostFood;

                // Same scheme for hunger: every 2 food points lost heal foodToRegen health, and
                // the remainder is carried over.
                int foodToRegen = (int)(accumulatedLostFood / 2.0f);
                if (foodToRegen > 0) {
                    player.m_5634_(foodToRegen);
                    accumulatedLostFood -= (foodToRegen * 2.0f);
                }
                foodLossAccumulator.put(uuid, accumulatedLostFood);
            }

            // The values read at the start of this tick are stored. Only drops count, so rises,
            // including those from the conversions above, are never converted on the next tick.
            lastHealthMap.put(uuid, currentHealth);
            lastFoodMap.put(uuid, currentFood);
    }
    
    /**
     * Public, so other code can reset a player's tracking by UUID.
     */
    public static void clearRuntimeData(UUID uuid) {
        lastHealthMap.remove(uuid);
        lastFoodMap.remove(uuid);
        foodLossAccumulator.remove(uuid);
        healthLossAccumulator.remove(uuid);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clearRuntimeData(event.getEntity().m_20148_()); }
    
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        lastHealthMap.clear();
        lastFoodMap.clear();
        foodLossAccumulator.clear();
        healthLossAccumulator.clear();
    }
}
