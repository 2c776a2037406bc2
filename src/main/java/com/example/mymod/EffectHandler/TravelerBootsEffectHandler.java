/*
 * Tracks "JourneyLayers" on the item in armor slot 0 at the end of each player tick, but only
 * while that item is the traveler boots. Sprinting adds one layer per 20 ticks, up to 6, and not
 * sprinting removes one at the same rate. The count is written back to the stack tag and applied
 * as a movement-speed modifier under one fixed UUID. While layers are above zero, two static maps
 * keyed by player UUID track food drops, and every 2 points lost give 1 back. Logout and respawn
 * remove the modifier and the map entries.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TravelerBootsEffectHandler {

    /**
     * At the cap of 6 layers the modifier is 6 × 0.05 = 0.30, so MULTIPLY_TOTAL raises movement
     * speed by 30%.
     */
    private static final int MAX_LAYERS = 6;
    private static final double SPEED_PER_LAYER = 0.05;
    /**
     * Because the ID is fixed, updatePlayerAttributes and cleanUp can remove the earlier boost
     * before adding a new one, which keeps at most one instance on the player.
     */
    private static final UUID TRAVELER_SPEED_MODIFIER_ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    /**
     * Holds the food level seen on the previous tick with layers above zero. Having an entry also
     * marks a player who had layers, which the two reset branches check. It lives only in memory.
     */
    private static final Map<UUID, Integer> lastFoodLevel = new HashMap<>();
    /**
     * Food points lost and not yet refunded, carried from one tick to the next.
     */
    private static final Map<UUID, Float> accumulatedLoss = new HashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both the START and END phases, so filtering to END runs the logic
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        // Returns early when the level's f_46443_ flag is set, so the maps and tags change only
        // when that flag is false.
        if (player.m_9236_().f_46443_) return;

        UUID uuid = player.m_20148_();
        ItemStack bootsStack = player.m_150109_().m_36052_(0); // Slot 0 is boots
        // Reads the stored count from the boots' tag, and an absent key reads as 0.
        int currentLayers = bootsStack.m_41784_().m_128451_("JourneyLayers");

        // --- Boot Wearing Check ---
        if (bootsStack.m_41720_() != MyMod.TRAVELER_BOOTS.get()) {
            // Reset while the player still has layers (tracked by lastFoodLevel, as the stack now
            // in the slot holds none), so the attribute is not rebuilt every tick.
            if (currentLayers > 0 || lastFoodLevel.containsKey(uuid)) {
                bootsStack.m_41784_().m_128405_("JourneyLayers", 0);
                updatePlayerAttributes(player, 0);
            }
            // Clearing the maps here means food tracking starts over from the current level when
            // boots go back on.
            clearRuntimeData(uuid);
            return;
        }

        // --- 1. Layer Accumulation/Reduction Logic ---
        boolean layersChanged = false;
        // Both branches step only on ticks where the tick counter is a multiple of 20. For
        // example, sprinting from 0 reaches 6 after six such ticks, and stopping falls back to 0
        // after six more.
        if (player.m_20142_()) {
            // Evolve over time (1 second interval)
            if (player.f_19797_ % 20 == 0 && currentLayers < MAX_LAYERS) {
                currentLayers++;
                layersChanged = true;
            }
        } else {
            // Not sprinting (walk, stand, sneak) reduces layers by 1 every second
            if (player.f_19797_ % 20 == 0 && currentLayers > 0) {
                currentLayers--;
                layersChanged = true;
            }
        }

        // --- 2. Apply/Update Attribute Modifications ---
        if (layersChanged || currentLayers != bootsStack.m_41784_().m_128451_("JourneyLayers")) {
            // The tag is written and the modifier rebuilt only when the count changed, not on
            // every tick.
            bootsStack.m_41784_().m_128405_("JourneyLayers", currentLayers);
            updatePlayerAttributes(player, currentLayers);
        }

        // --- 3. Hunger Reduction Logic (Effective Layers > 0) ---
        if (currentLayers > 0) {
            int currentHunger = player.m_36324_().m_38702_();
            float currentSaturation = player.m_36324_().m_38722_();

            // With no stored entry, which is the first tick with layers, the default equals the
            // current level, so nothing counts as lost.
            int lastHunger = lastFoodLevel.getOrDefault(uuid, currentHunger);

            if (currentHunger < lastHunger) {
                // Worked example: food drops 18 → 17, so 1 is carried. The next drop, 17 → 16,
                // brings the total to 2, which refunds 1 point and leaves 0.
                float foodLost = lastHunger - currentHunger;

                // This check has no effect; the loss is accumulated either way.
                if (lastHunger == 20 && currentHunger == 19) {
                    if (currentSaturation < player.m_36324_().m_38722_()) {
                    }
                }

                float currentLoss = accumulatedLoss.getOrDefault(uuid, 0.0f);
                currentLoss += foodLost;

                // At most one point is refunded per drop. A 5-point drop with nothing carried
                // refunds 1 and carries 3 forward.
                if (currentLoss >= 2.0f) {
                    // Restores 1 food point for every 2 points lost.
                    player.m_36324_().m_38707_(1, 0.1f); // Refill 1 food unit (1/2 bar)

                    currentLoss -= 2.0f;
                }

                accumulatedLoss.put(uuid, currentLoss);
            }
            // The value stored is the one read before any refund, so the next tick sees the
            // refunded level as a rise, which is not counted as loss.
            lastFoodLevel.put(uuid, currentHunger);
        } else {
            // If layers = 0, hunger works normally, and a boost left from boots swapped out is
            // dropped.
            if (lastFoodLevel.containsKey(uuid)) {
                updatePlayerAttributes(player, 0);
            }
            clearRuntimeData(uuid);
        }
    }

    /**
     * Removes any modifier with the fixed ID and adds a new one only for positive layers, and
     * returns if the player has no such attribute. For example, 3 layers gives 0.15, which scales
     * the final speed by 1.15.
     */
    private static void updatePlayerAttributes(Player player, int layers) {
        AttributeInstance speedAttribute = player.m_21051_(Attributes.f_22279_);
        if (speedAttribute == null) return;

        // Clear previous modifier
        speedAttribute.m_22120_(TRAVELER_SPEED_MODIFIER_ID);

        if (layers > 0) {
            AttributeModifier speedModifier = new AttributeModifier(TRAVELER_SPEED_MODIFIER_ID, "Traveler Speed Boost", SPEED_PER_LAYER * layers, AttributeModifier.Operation.MULTIPLY_TOTAL);
            speedAttribute.m_22118_(speedModifier);
        }
    }

    // --- Cleanup ---

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        cleanUp(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        cleanUp(event.getEntity());
    }

    /**
     * Shared by the logout and respawn handlers. It removes the speed modifier and tracking data
     * but leaves the layer tag on the boots unchanged.
     */
    private static void cleanUp(Player player) {
        if (player.m_21051_(Attributes.f_22279_) != null) {
            player.m_21051_(Attributes.f_22279_).m_22120_(TRAVELER_SPEED_MODIFIER_ID);
        }
        clearRuntimeData(player.m_20148_());
    }

    public static void clearRuntimeData(UUID uuid) {
        lastFoodLevel.remove(uuid);
        accumulatedLoss.remove(uuid);
    }
}
