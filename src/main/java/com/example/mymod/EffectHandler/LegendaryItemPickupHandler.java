/*
 * Reacts when a server player picks up an item. Every picked-up stack is reported to the codex
 * discovery service. Stacks tagged as discoverable also trigger a lightning bolt above the player
 * and a sound. Stacks that are also tagged mythic add a series of sounds played later through
 * DelayedTaskScheduler. Only one of the two effect sets runs, because the mythic path returns
 * early.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.codex.CodexDiscoveryService;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.server.DelayedTaskScheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegendaryItemPickupHandler {

    private LegendaryItemPickupHandler() {
    }

    /* ===============================================================
       PICKUP EVENT
       =============================================================== */
    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        // Only server players go on, so discovery and effects run on the server.
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        // Codex-Entdeckung
        ItemStack pickedUp = event.getItem().m_32055_();
        // Discovery runs before the tag and inventory checks, so it happens for every stack,
        // tagged or not, even one that then does not fit.
        CodexDiscoveryService.discover(serverPlayer, pickedUp, CodexDiscoverySource.PICKUP);
        if (!pickedUp.m_204117_(CodexEntries.DISCOVERABLE)) return;
        // No effects while the inventory has no room for the stack, since nothing is picked up then.
        if (serverPlayer.m_150109_().m_36050_() < 0 && serverPlayer.m_150109_().m_36062_(pickedUp) < 0) return;

        // Mythic is checked first, so a stack carrying both tags gets only the mythic effects.
        if (pickedUp.m_204117_(CodexEntries.MYTHIC)) {
            triggerMythicPickupEffects(serverPlayer);
            return;
        }

        triggerLegendaryPickupEffects(serverPlayer);
    }

    /* ===============================================================
       MYTHIC EFFEKTE
       =============================================================== */
    private static void triggerMythicPickupEffects(ServerPlayer player) {
        ServerLevel level = player.m_284548_();

        // Blitz + Explosion
        createLightning(level, player);
        // Played at once at the pickup position, with volume 3 and pitch 0.5.
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3f, 0.5f);

        // --- Zeitversetzte Sounds ---
        cue(player, 10, SoundEvents.f_11894_, 1.5f, 0.3f); // Vol 1.5, Pitch 0.3
        cue(player, 20, SoundEvents.f_12089_, 1.0f, 1.0f); // Vol 1.0, Pitch 1.0
        cue(player, 30, SoundEvents.f_11668_, 2.8f, 0.5f); // Vol 2.8, Pitch 0.5
        cue(player, 60, SoundEvents.f_11668_, 1.0f, 0.3f); // Vol 1.0, Pitch 0.3
        // All five cues are scheduled at the moment of pickup, each with its own delay; the last
        // one runs 90 ticks later.
        cue(player, 90, SoundEvents.f_11668_, 0.2f, 0.1f); // Vol 0.2, Pitch 0.1
    }

    /* ===============================================================
       Helfer: Zeitgesteuerter Sound
       =============================================================== */

    private static void cue(ServerPlayer player, int delay, SoundEvent sound, float volume, float pitch) {
        // The lambda receives the player when the task runs, so the sound plays at wherever the
        // player stands then, not at the pickup spot.
        DelayedTaskScheduler.scheduleActivePlayerTask(player, delay,
                p -> p.m_284548_().m_5594_(null, p.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch));
    }

    /* ===============================================================
       LEGENDARY EFFEKTE
       =============================================================== */
    private static void triggerLegendaryPickupEffects(ServerPlayer player) {
        // Same lightning and first sound as the mythic path, without the delayed cues.
        ServerLevel level = player.m_284548_();
        createLightning(level, player);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 3f, 0.5f);
    }

    /* ===============================================================
       Blitz-Spawner (Helfer)
       =============================================================== */
    private static void createLightning(ServerLevel level, ServerPlayer player) {
        // Creation can yield null; then no bolt is spawned, but the caller still plays its sound.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) return;
        // The bolt is placed 50 blocks above the player, at the same x and z.
        bolt.m_6027_(player.m_20185_(), player.m_20186_() + 50, player.m_20189_());
        level.m_7967_(bolt);
    }
}
