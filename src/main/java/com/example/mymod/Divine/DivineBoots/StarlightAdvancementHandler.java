/*
 * Grants the legendary/star_appearance advancement once per player, on the first server tick where
 * the feet slot holds DIVINE_BOOTS, the chest slot holds AZURE_COMMAND_CHESTPLATE and
 * m_150110_().f_35935_ is true.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.MyMod;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StarlightAdvancementHandler {

    private static void award(ServerPlayer player, String advancementName) {
         Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + advancementName));
         // A missing advancement is ignored; when it exists, its "impossible" criterion is
         // completed directly.
         if (adv != null) {
             player.m_8960_().m_135988_(adv, "impossible");
         }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_20193_().m_5776_()) return;
        ServerPlayer player = (ServerPlayer) event.player;

        boolean hasBoots = player.m_6844_(EquipmentSlot.FEET).m_41720_() == MyMod.DIVINE_BOOTS.get();
        boolean hasChest = player.m_6844_(EquipmentSlot.CHEST).m_41720_() == MyMod.AZURE_COMMAND_CHESTPLATE.get();
        boolean flying = player.m_150110_().f_35935_;

        if (hasBoots && hasChest && flying) {
            // The persistent "StarAppearanceAchieved" flag stops award from running on every later
            // tick; it is set even when no advancement was found, so later ticks never retry.
            if (!player.getPersistentData().m_128471_("StarAppearanceAchieved")) {
                 award(player, "star_appearance");
                 player.getPersistentData().m_128379_("StarAppearanceAchieved", true);
            }
        }
    }
}
