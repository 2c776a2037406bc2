/*
 * A beneficial effect that heals its holder by 1.0 once per second. Because m_6584_ returns true,
 * m_6742_ runs on every tick. m_6742_ acts only on the server side, and only when the entity's
 * f_19797_ counter is a multiple of 20; it then hands the amount to ArenaModifiers.passiveHeal.
 * The amplifier is ignored, so every level heals the same amount.
 */
package com.example.mymod.effect;

import com.example.mymod.kingarmor.boss.ArenaModifiers;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

/**
 * 神甲技能 - 月神祭祀。
 * 这是一个临时增益效果，为持有者提供持续治疗。
 */
public class YueshenJiSiEffect extends MobEffect {

    public YueshenJiSiEffect() {
        // 分类为有益，颜色为月光蓝
        super(MobEffectCategory.BENEFICIAL, 0xADD8E6);
    }

    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.yueshen_ji_si";
    }

    /**
     * 每个游戏刻都会执行此效果。
     * 提供持续的被动治疗。
     * @param pLivingEntity 持有效果的实体
     * @param pAmplifier 效果等级 (在此效果中不使用)
     */
    @Override
    public void m_6742_(LivingEntity pLivingEntity, int pAmplifier) {
        // 每20个 tick (1秒) 执行一次
        if (!pLivingEntity.m_9236_().m_5776_() && pLivingEntity.f_19797_ % 20 == 0) {

            // 为实体恢复1点生命
            ArenaModifiers.passiveHeal(pLivingEntity, 1.0f);
        }
    }

    @Override
    public boolean m_6584_(int pDuration, int pAmplifier) {
        // 始终应用效果，以确保每tick执行
        return true;
    }
}
