/*
 * Declares a beneficial mob effect with a fixed colour and the translation key returned by
 * m_19481_. It holds no per-tick logic of its own.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 神甲技能 - 金军戍卫。
 * 有益效果：金军首领在附近时显示；20% 的伤害加成由 LegionAbilityHandler 施加和移除。
 */
public class JinjunShuWeiEffect extends MobEffect {

    public JinjunShuWeiEffect() {
        // 分类为有益，颜色为金军的金色
        super(MobEffectCategory.BENEFICIAL, 0xF3B33E);
    }

    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.jinjun_shu_wei";
    }
}
