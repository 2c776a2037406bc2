/*
 * Passes a hurt event to DamageMitigation.scale with factor 0.5F when a player wearing the cat
 * king boots takes damage of type DamageTypes.f_268671_ and f_46443_ is false.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;

import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CatKingBootsHandler {
    private CatKingBootsHandler() {
    }

    /**
     * LOWEST priority places this listener after listeners of higher priority on the same event,
     * so the factor applies to the amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // All four conditions must hold; any other hurt entity, damage type or footwear leaves the
        // event unchanged.
        if (!(event.getEntity() instanceof Player player)
                || player.m_9236_().f_46443_
                || !event.getSource().m_276093_(DamageTypes.f_268671_)
                || !player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.CAT_KING_BOOTS.get())) {
            return;
        }

        DamageMitigation.scale(event, 0.5F);
    }
}
