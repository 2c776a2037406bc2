/*
 * Denies one effect, MobEffects.f_19615_, to any player whose feet slot holds DivineBoots by
 * setting DENY on MobEffectEvent.Applicable, which stops that effect from being applied. The
 * listener runs at HIGH priority on the Forge bus, ahead of lower-priority listeners of the same
 * event.
 */
package com.example.mymod.Divine.DivineBoots;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "fantasyweapons",
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineBootsImmunityHandler {

    private DivineBootsImmunityHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (!(player.m_6844_(EquipmentSlot.FEET).m_41720_() instanceof DivineBoots)) {
            return;
        }
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19615_) {
            event.setResult(Event.Result.DENY);
        }
    }
}
