/*
 * Declares a harmful mob effect with a fixed colour and its own translation key from m_19481_.
 * Nothing here changes damage.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 光之祝福的诅咒。
 * 有害效果：持有者受到的伤害增加 40%，由 LightBlessingCurseEffectHandler 处理。
 */
public class LightBlessingCurse extends MobEffect {

    public LightBlessingCurse() {
        // 分类为有害，颜色为淡金色
        super(MobEffectCategory.HARMFUL, 0xFFE9A0);
    }

    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.light_blessing_curse";
    }
}
