package com.example.mymod.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Distinguishes damage that was resisted by game rules from damage removed by shields. */
public final class RawDamageAbsorption {
    /**
     * Keyed weakly by event, so an entry goes once its event is collected. Access is locked
     * explicitly because merge and read must not interleave.
     */
    private static final Map<LivingHurtEvent, Float> ABSORBED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RawDamageAbsorption() {
    }

    public static void applyShield(LivingHurtEvent event, float remainingDamage,
                                   float rawDamageRemoved) {
        // NaN, infinite or negative removals count as 0.
        float safeRemoved = Float.isFinite(rawDamageRemoved)
                ? Math.max(0.0F, rawDamageRemoved)
                : 0.0F;
        // The amount is always set. Absorption is recorded only for true damage with a positive,
        // finite removal.
        event.setAmount(remainingDamage);
        if (!TrueDamageService.isTrueDamage(event.getSource())
                || !Float.isFinite(rawDamageRemoved)
                || rawDamageRemoved <= 0.0F) {
            return;
        }
        synchronized (ABSORBED) {
            ABSORBED.merge(event, safeRemoved, Float::sum);
        }
    }

    /**
     * Example: source 10 with 3 recorded as absorbed gives a floor of 7. A non-finite source
     * counts as 0.
     */
    public static float trueDamageFloor(LivingHurtEvent event, float sourceAmount) {
        float safeSource = Float.isFinite(sourceAmount)
                ? Math.max(0.0F, sourceAmount)
                : 0.0F;
        float shielded;
        synchronized (ABSORBED) {
            shielded = ABSORBED.getOrDefault(event, 0.0F);
        }
        // A shield records the exact raw damage it consumed; subtract that
        // rather than deriving it from the current amount.
        return Math.max(0.0F, safeSource - shielded);
    }
}
