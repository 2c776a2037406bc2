/*
 * A beneficial mob effect that, for players on the server only, keeps two vanilla effects topped
 * up. Because m_6584_ returns true, m_6742_ is called on every tick of the effect. m_6742_ then
 * acts only on ticks where the player's f_19797_ counter is a multiple of five.
 */
package com.example.mymod.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * 特效: 虎官瑰策
 * 描述: 持有此特效的玩家每5tick会检查并补上两种短效增益。
 */
public class HuguanGuiCeEffect extends MobEffect {

    public HuguanGuiCeEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF4500); // 橙红色
    }

    // 为特效提供一个独特的描述 ID
    @Override
    public String m_19481_() {
        return "effect.fantasyweapons.huguan_gui_ce";
    }

    /**
     * 每个游戏刻都会调用这个方法来应用特效效果
     */
    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        // Holders that are not Player, and the side where m_5776_ is true, are skipped entirely,
        // so other mobs carrying this effect gain nothing.
        if (!entity.m_9236_().m_5776_() && entity instanceof Player player) {

            // 每 5 tick (0.25秒) 检查一次，缺少时重新施加短效 buff
            if (player.f_19797_ % 5 == 0) {
                // 持续11s, 效果等级0
                if (!player.m_21023_(MobEffects.f_19621_)) {
                    // An instance is added only when m_21023_ finds none, so an existing one is
                    // never refreshed. Once it expires, it comes back at the next multiple-of-five
                    // tick with 220 ticks, which is 11 s at 20 ticks per second; the next effect
                    // gets 200 ticks, or 10 s.
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 220, 0, false, true, true));
                }
                // 持续10s, 效果等级0
                if (!player.m_21023_(MobEffects.f_19617_)) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 0, false, true, true));
                }
            }
        }
    }

    /**
     * 始终返回 true，使 m_6742_ 每一刻都执行
     */
    @Override
    public boolean m_6584_(int pDuration, int pAmplifier) {
        return true;
    }
}
