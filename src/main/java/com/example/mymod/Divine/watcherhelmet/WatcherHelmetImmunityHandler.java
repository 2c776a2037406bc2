/*
 * Denies two specific effects to any player whose head-slot item is a WatcherHelmet, by answering
 * the applicability event with DENY. HIGH priority makes this run before normal-priority
 * listeners.
 */
package com.example.mymod.Divine.watcherhelmet;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WatcherHelmetImmunityHandler {

    private WatcherHelmetImmunityHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // Uses instanceof rather than the registry identity test in the other handlers, so any
        // WatcherHelmet instance, subclasses included, counts.
        if (!(player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof WatcherHelmet)) {
            return;
        }
        MobEffect effect = event.getEffectInstance().m_19544_();
        if (effect == MobEffects.f_19610_ || effect == MobEffects.f_216964_) {
            event.setResult(Event.Result.DENY);
        }
    }
}
