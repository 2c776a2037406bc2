package com.example.mymod.Divine;

import com.example.mymod.combat.DeathConfirmation;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformDeathAdvancementHandler {

    private static void award(ServerPlayer p, String id) {
        // Looks up "fantasyweapons:legendary/<id>". A missing advancement is skipped without
        // error, and the criterion granted is "impossible".
        Advancement adv = p.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) p.m_8960_().m_135988_(adv, "impossible");
    }

    @SubscribeEvent
    public static void onGodifiedDeath(LivingDeathEvent event) {
        // We handle the "final_line_of_code" here
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Only trigger if the player was godified before this death
        if (!GodformHandler.isGodified(player)) {
            return;
        }

        // 延迟到死亡确认时再授予成就并设置标记
        DeathConfirmation.after(event, () -> {
            // The player is looked up again by UUID because respawning replaces the ServerPlayer.
            // Null means they are no longer online.
            ServerPlayer survivor = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
            if (survivor == null) {
                return;
            }

            // Check the flag to ensure this only ever happens once per player.
            if (survivor.getPersistentData().m_128471_("FinalLineAchieved")) {
                return;
            }

            // Grant the advancement.
            award(survivor, "final_line_of_code");

            // Set the permanent flag upon confirmed death.
            survivor.getPersistentData().m_128379_("FinalLineAchieved", true);
        });
    }
}
