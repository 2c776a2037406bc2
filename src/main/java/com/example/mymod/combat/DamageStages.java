/*
 * Method annotation, kept only in source, that lists the damage stages a damage-modifying method
 * belongs to. It is discarded at compile time, so nothing reads it while the game runs.
 */
package com.example.mymod.combat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Canonical ordering contract for damage-modifying methods.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface DamageStages {
    Stage[] value();

    enum Stage {
        IMMUNITY_OR_CANCELLATION, BLOCK, PROPORTIONAL_REDUCTION, FIXED_DEDUCTION,
        CAP, SHIELD_ABSORPTION, BAOSHI, LIFE_SAVE, OUTGOING_MODIFIER,
        TRUE_DAMAGE_FLOOR, OBSERVATION
    }
}
