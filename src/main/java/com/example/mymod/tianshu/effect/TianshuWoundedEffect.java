/*
 * Passes HARMFUL and a fixed colour to MobEffect and overrides nothing, so any tick or attribute
 * behaviour comes from MobEffect's defaults.
 */
package com.example.mymod.tianshu.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Harmful marker effect registered as tianshu_wounded. It does nothing by itself: while it is on,
 * TianshuWoundedHandler multiplies Tianshu damage taken by WOUNDED_DAMAGE_TAKEN.
 */
public final class TianshuWoundedEffect extends MobEffect {
    public TianshuWoundedEffect() {
        super(MobEffectCategory.HARMFUL, 0x8E2A2A);
    }
}
