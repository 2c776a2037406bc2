/*
 * Multiplies the amount of hurt and damage events, skipping cancelled events and sources that are
 * unmitigable or true damage. canScale is public so callers can test an event before scaling it.
 */
package com.example.mymod.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Scales damage events unless the source is unmitigable or true damage. */
public final class DamageMitigation {
    private DamageMitigation() {}

    public static boolean canScale(LivingHurtEvent event) {
        return !event.isCanceled() && canScale(event.getSource());
    }

    public static boolean canScale(LivingDamageEvent event) {
        return !event.isCanceled() && canScale(event.getSource());
    }

    private static boolean canScale(DamageSource source) {
        return !DamageTraits.unmitigable(source) && !TrueDamageService.isTrueDamage(source);
    }

    public static void scale(LivingHurtEvent event, float multiplier) {
        // A multiplier below 1 reduces damage, e.g. 10 with 0.75 becomes 7.5; excluded events keep
        // their amount.
        if (canScale(event)) event.setAmount(event.getAmount() * multiplier);
    }

    public static void scale(LivingDamageEvent event, float multiplier) {
        if (canScale(event)) event.setAmount(event.getAmount() * multiplier);
    }
}
