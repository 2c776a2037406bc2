/*
 * Blocks harmful effects for godified players who wear the leggings. It answers the applicability
 * check before the effect is added, so the effect never lands. Beneficial effects still pass.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Godified White Ash wearers are immune to non-beneficial mob effects.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WhiteAshImmunityHandler {

    private WhiteAshImmunityHandler() {}

    /**
     * High priority sets DENY before normal-priority listeners run, so they see the denied result.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.m_6844_(EquipmentSlot.LEGS).m_41720_() instanceof WhiteAsh)) return;
        if (!GodformHandler.isGodified(player)) return;
        if (event.getEffectInstance().m_19544_().m_19486_()) return; // beneficial effects stay
        // DENY rejects every effect that is not flagged beneficial, not only harmful ones.
        event.setResult(Event.Result.DENY);
    }
}
