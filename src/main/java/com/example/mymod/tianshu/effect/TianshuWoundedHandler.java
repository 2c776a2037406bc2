/*
 * Raises the damage a wounded entity takes from the two tianshu damage kinds by a fixed factor,
 * through one high-priority hurt listener on the Forge bus.
 */
package com.example.mymod.tianshu.effect;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuWoundedHandler {
    public static final float WOUNDED_DAMAGE_TAKEN = 1.33F;

    private TianshuWoundedHandler() {}

    /**
     * HIGH priority runs this before normal-priority listeners, so they see the raised amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        // A hit that is already canceled is left alone.
        if (event.isCanceled()) {
            return;
        }
        DamageSource source = event.getSource();
        if (!source.m_276093_(ModDamageSources.TIANSHU_PHYSICAL) && !source.m_276093_(ModDamageSources.TIANSHU_MAGIC)) {
            return;
        }
        if (!event.getEntity().m_21023_(MyMod.TIANSHU_WOUNDED.get())) {
            return;
        }
        // For example, a 10-point hit becomes 13.3.
        event.setAmount(event.getAmount() * WOUNDED_DAMAGE_TAKEN);
    }
}
