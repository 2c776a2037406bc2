/*
 * Grants two Paladin advancements by hand through their "impossible" criterion. A death counts
 * only if the player broke a Paladin shield no more than 60 seconds earlier, as recorded in
 * PaladinHandler.traitorTriggeredTime. The other advancement is granted when PaladinHandler
 * decides the player is immune to every shield-break effect.
 */
package com.example.mymod.Paladin;

import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class PaladinAdvancementHandler {

    private static final ResourceLocation AN_EPIC_REWRITTEN =
            new ResourceLocation("fantasyweapons", "legendary/an_epic_rewritten");

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID uuid = player.m_20148_();
        // Only players with a recorded shield break can earn the death advancement.
        if (!PaladinHandler.traitorTriggeredTime.containsKey(uuid)) {
            return;
        }
        long triggeredAt = PaladinHandler.traitorTriggeredTime.get(uuid);
        // Compares wall-clock milliseconds, not game ticks. A break at t and a death at t + 60 000
        // still counts, but a death at t + 60 001 does not.
        if (System.currentTimeMillis() - triggeredAt <= 60_000L) {
            ServerAdvancementManager manager = player.m_20194_().m_129889_();
            Advancement advancement = manager.m_136041_(new ResourceLocation("fantasyweapons", "legendary/lost_flame"));
            if (advancement != null) {
                player.m_8960_().m_135988_(advancement, "impossible");
            }
        }
        // Removed whether or not the window matched, so one break can be counted for at most one
        // death.
        PaladinHandler.traitorTriggeredTime.remove(uuid);
    }

    public static void awardAnEpicRewritten(ServerPlayer player) {
        // If the manager has no advancement under this id, nothing is granted.
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(AN_EPIC_REWRITTEN);
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, "impossible");
        }
    }
}
