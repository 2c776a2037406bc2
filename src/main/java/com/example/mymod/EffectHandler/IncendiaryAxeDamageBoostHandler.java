package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncendiaryAxeDamageBoostHandler {

    /**
     * Any player-caused hit on a target passing m_6060_ qualifies while the axe is held in the
     * main hand, not only axe swings. 10 damage becomes 14.5.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // 1. Prüfen, ob der Wirt (der Getroffene) brennt
        if (!event.getEntity().m_6060_()) {
            return; // Nicht brennend, tue nichts
        }

        // 2. Prüfen, ob der Schaden von einem Spieler kommt
        if (event.getSource().m_7639_() instanceof Player player) {

            // 3. Prüfen, ob Spieler die Axt in der Haupthand hält
            if (!player.m_21205_().m_41619_() && player.m_21205_().m_41720_() == MyMod.INCENDIARY_AXE.get()) {

                // 4. +45% Schaden anwenden
                event.setAmount(event.getAmount() * 1.45f);
            }
        }
    }
}
