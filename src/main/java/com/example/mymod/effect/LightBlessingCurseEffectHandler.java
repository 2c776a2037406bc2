/*
 * Makes any living entity that carries the LIGHT_BLESSING_CURSE effect take 40 percent more
 * damage, by scaling the amount in LivingHurtEvent.
 */
package com.example.mymod.effect;

import com.example.mymod.MyMod;

import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LightBlessingCurseEffectHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_21023_(MyMod.LIGHT_BLESSING_CURSE.get())) {
            // The multiplier applies to whatever amount the event holds at this point: 10 damage
            // becomes 14, and zero stays zero.
            event.setAmount(event.getAmount() * 1.4f);
        }
    }
}
