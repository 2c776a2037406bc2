package com.example.mymod.EffectHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus, so it sees every LivingHurtEvent. Hits from arrows not owned by a
 * player are ignored.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EagleEyeArrowDamageHandler {

    /**
     * The whole incoming amount is multiplied, so a 10-damage arrow hit becomes 13.
     */
    private static final float DAMAGE_BOOST = 1.30f; // 30% Bonus

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // 1. Prüfen, ob der Schaden von einem "Arrow" (Pfeil) kam
        // Das fängt normale, gespannte Pfeile UND Special Arrows ab.
        if (event.getSource().m_7640_() instanceof AbstractArrow arrow) {

            // 2. Prüfen, ob der Pfeil einem Spieler gehört
            if (arrow.m_19749_() instanceof Player player) {

                // 3. Prüfen, ob der Spieler Eagle Eye aufhat und den "Perfect Shot" ausführt
                if (EagleEyeEffectHandler.consumePrecisionShot(player)) {

                    // 4. Schaden erhöhen!
                    float originalDamage = event.getAmount();
                    // The ready shot is consumed only after both the arrow and the owner checks
                    // pass, so other hits never spend it.
                    event.setAmount(originalDamage * DAMAGE_BOOST);
                }
            }
        }
    }
}
