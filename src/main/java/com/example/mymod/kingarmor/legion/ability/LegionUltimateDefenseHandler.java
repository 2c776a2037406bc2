/*
 * Cuts incoming damage and cancels knockback for any skeleton that is mid-cast in the meteor fall
 * or blink assault ability, judged by those handlers' isActive checks. Both listeners run at HIGH
 * priority, ahead of normal-priority listeners for the same events.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.combat.DamageMitigation;

import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionUltimateDefenseHandler {
    /**
     * Multiplier passed to DamageMitigation.scale for every hit taken while either ability is
     * active.
     */
    private static final float ULTIMATE_DAMAGE_MULTIPLIER = 0.70F;

    private LegionUltimateDefenseHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void reduceUltimateDamage(LivingHurtEvent event) {
        if (event.getEntity() instanceof Skeleton skeleton && isUltimateActive(skeleton)) {
            DamageMitigation.scale(event, ULTIMATE_DAMAGE_MULTIPLIER);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void preventUltimateKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof Skeleton skeleton && isUltimateActive(skeleton)) {
            // Cancelling drops the knockback entirely instead of scaling it like the damage.
            event.setCanceled(true);
        }
    }

    private static boolean isUltimateActive(Skeleton skeleton) {
        return MeteorFallHandler.isActive(skeleton) || HuguanBlinkAssaultHandler.isActive(skeleton);
    }
}
