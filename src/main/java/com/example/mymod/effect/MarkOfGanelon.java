/*
 * Declares a harmful mob effect with only its category, colour and translation key. It has no tick
 * code of its own.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 加奈龙之印。
 * 有害效果：削弱护甲并阻止治疗，由 MarkOfGanelonHandler 处理。
 */
public class MarkOfGanelon extends MobEffect {

    public MarkOfGanelon() {
        // 分类为有害，颜色为暗红色
        super(MobEffectCategory.HARMFUL, 0x5C1A1A);
    }

    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.mark_of_ganelon";
    }
}
