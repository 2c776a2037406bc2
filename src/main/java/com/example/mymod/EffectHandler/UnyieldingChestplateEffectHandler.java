/*
 * Guards a ServerPlayer wearing the unyielding chestplate in armor slot 2 against a hit whose
 * amount reaches or exceeds health plus absorption. Such a hit is cancelled, a sound plays, and
 * the player gets the MobEffects.f_19617_ effect at amplifier 1 for 100 ticks. A cooldown end time
 * is also stored in PlayerData as the current game time plus 6000. Nothing happens when
 * BaoshiLifeBridge.active reports true, when PlayerData is absent, or during the cooldown.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public class UnyieldingChestplateEffectHandler {

    private static final int COOLDOWN_TICKS = 6000; // 300秒 (5分钟)
    private static final int ABSORPTION_DURATION = 100; // 5秒的缓冲时间

    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {

            if (BaoshiLifeBridge.active(player)) return;
            
            // 检查是否穿戴传奇胸甲
            if (player.m_150109_().m_36052_(2).m_41619_() || player.m_150109_().m_36052_(2).m_41720_() != MyMod.UNYIELDING_CHESTPLATE.get()) {
                return;
            }

            // Without player data the hit passes through normally and no cooldown is recorded.
            PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
            if (data == null) return;

            long currentTime = player.m_9236_().m_46467_();
            // The timer holds an absolute game time. For example, triggering at time 1000 stores
            // 7000, so hits before 7000 return at the cooldown check.
            long cooldownEnd = data.getSkillTimer("unyielding_chestplate_cooldown_until");

            // 检查冷却时间
            if (currentTime < cooldownEnd) {
                return;
            }

            // 计算当前生命值（包括吸收血量）
            float currentHealth = player.m_21223_() + player.m_6103_();

            // 构成死亡条件：伤害将其降至0或更低
            if (event.getAmount() >= currentHealth) {

                // 1. 取消致死伤害
                event.setCanceled(true);

                // 2. 播放激活音效
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, player.m_5720_(), 1.0F, 1.0F);

                // 3. 授予 Absorption 效果 II
                // Absorption II 提供 4 颗心的护盾 (8点额外生命值)
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, ABSORPTION_DURATION, 1, false, false));

                // 4. 设置 5 分钟 (6000 ticks) 的冷却时间
                data.setSkillTimer("unyielding_chestplate_cooldown_until", currentTime + COOLDOWN_TICKS);
            }
        }
    }
}
