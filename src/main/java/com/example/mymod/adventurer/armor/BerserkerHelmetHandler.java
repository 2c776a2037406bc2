/*
 * Multiplies the damage of a hurt event when the attacker is a player who wears the berserker
 * helmet and is low on health. The listener returns early unless every condition holds.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BerserkerHelmetHandler {
    /**
     * The boost applies only while m_21223_ is strictly below 25% of m_21233_. With 20 for
     * m_21233_, a value of 4.5 qualifies but 5 does not.
     */
    private static final float HEALTH_THRESHOLD = 0.25F;
    /**
     * For example, 8 damage becomes 12.
     */
    private static final float DAMAGE_MULTIPLIER = 1.5F;

    private BerserkerHelmetHandler() {
    }

    /**
     * Skipped when f_46443_ is true, and when the player hurts themselves. The amount is read as
     * it stands when this listener runs, and the multiplied value is written back.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Boosts damage dealt by a helmet wearer who is below the health threshold
        if (!(event.getSource().m_7639_() instanceof Player player)
                || player.m_9236_().f_46443_
                || event.getEntity() == player
                || !player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.BERSERKER_HELMET.get())
                || player.m_21223_() >= player.m_21233_() * HEALTH_THRESHOLD) {
            return;
        }

        event.setAmount(event.getAmount() * DAMAGE_MULTIPLIER);
    }
}
