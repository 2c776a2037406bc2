/*
 * Times a dragon fight made with the Celestial Downfall bow and awards an advancement for a fast
 * kill. The first hit on an EnderDragon by a ServerPlayer holding a CelestialDownfallBowItem in
 * either hand stores a start tick in that player's persistent data. When the dragon dies, the
 * killer's stored tick is compared with the current one, and grantAdvancement runs if no more than
 * 1200 ticks have passed. The stored key is the only shared state, and each handler reads or
 * clears it.
 */
package com.example.mymod.celestial;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DragonSlayerChallengeHandler {

    /**
     * The key's presence in a player's persistent data marks a timed attempt as running;
     * onDragonHurt sets it, and onDragonDeath or onPlayerChangeDimension removes it.
     */
    private static final String DRAGON_FIGHT_START_TICK_KEY = "mymod:dragon_fight_start_tick";

    @SubscribeEvent
    public static void onDragonHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) {
            return;
        }

        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        // Check if the player is using the Celestial Downfall Bow
        if (!(player.m_21205_().m_41720_() instanceof CelestialDownfallBowItem) &&
            !(player.m_21206_().m_41720_() instanceof CelestialDownfallBowItem)) {
            return;
        }

        // If the dragon fight start tick is not set, set it now.
        if (!player.getPersistentData().m_128441_(DRAGON_FIGHT_START_TICK_KEY)) {
            Level level = player.m_9236_();
            player.getPersistentData().m_128356_(DRAGON_FIGHT_START_TICK_KEY, level.m_46467_());
        }
    }

    @SubscribeEvent
    public static void onDragonDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon)) {
            return;
        }

        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        // The bow is not checked at death, so any kill by a player who already holds the key
        // counts.
        if (!player.getPersistentData().m_128441_(DRAGON_FIGHT_START_TICK_KEY)) {
            return; // The fight was never started with the bow
        }

        Level level = player.m_9236_();
        long startTick = player.getPersistentData().m_128454_(DRAGON_FIGHT_START_TICK_KEY);
        long endTick = level.m_46467_();

        // 60 seconds * 20 ticks/second = 1200 ticks
        if (endTick - startTick <= 1200) {
            grantAdvancement(player, "are_you_here_to_pull_arrows");
        }

        // Clean up for the next fight
        player.getPersistentData().m_128473_(DRAGON_FIGHT_START_TICK_KEY);
    }
    
    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Cancel the dragon challenge if the player leaves The End
        if (event.getFrom().equals(Level.f_46430_)) {
            event.getEntity().getPersistentData().m_128473_(DRAGON_FIGHT_START_TICK_KEY);
        }
    }

    private static void grantAdvancement(ServerPlayer player, String advancementId) {
        // Looks up the advancement fantasyweapons:legendary/<advancementId>.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + advancementId));
        // Nothing is granted when the lookup returns null or when m_8193_ is already true.
        if (advancement != null && !player.m_8960_().m_135996_(advancement).m_8193_()) {
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }
}
