/*
 * Denies MobEffects.f_19612_ at HIGH priority to any player with a Rebirth Sword in either
 * inventory list. RebirthHandler.onEat removes the same effect when food is finished.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.MyMod;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RebirthImmunityHandler {
    private RebirthImmunityHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)
            || event.getEffectInstance().m_19544_() != MobEffects.f_19612_) return;
        boolean carriesRebirthSword = player.m_150109_().f_35974_.stream()
            .anyMatch(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()))
            || player.m_150109_().f_35976_.stream()
                .anyMatch(stack -> stack.m_150930_(MyMod.REBIRTH_SWORD.get()));
        // DENY stops the effect; otherwise the result is left for other listeners and default
        // rules to decide.
        if (carriesRebirthSword) event.setResult(Event.Result.DENY);
    }
}
