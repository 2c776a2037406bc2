/*
 * Cancels one hit of the damage type DamageTypes.f_268671_ for a player whose persistent data
 * holds a tick deadline under the immunity key, provided the level clock has not passed it. The
 * key is removed both when the hit is cancelled and when the deadline has lapsed, so each stored
 * deadline absorbs at most one hit.
 */
package com.example.mymod.YingJie;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class FallImmunityHandler {

    @SubscribeEvent
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
                CompoundTag persistentData = player.getPersistentData();
                String key = "mymod:ying_jie_fall_immunity_until";

                // The deadline is stored as a long tick value and compared against the level
                // clock.
                if (persistentData.m_128441_(key)) {
                    long immunityEndTime = persistentData.m_128454_(key);
                    // Strictly greater, so a hit landing exactly on the stored tick is still
                    // cancelled.
                    if (player.m_9236_().m_46467_() > immunityEndTime) {
                        // 免疫期已过，移除标记
                        persistentData.m_128473_(key);
                        return; // 不取消，正常受伤
                    }

                    // 在免疫期内，取消伤害
                    event.setCanceled(true);

                    // 播放提示音效
                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12276_, SoundSource.PLAYERS, 0.5F, 1.5F);
                    // 立即清除标记，防止单次跳跃无限抵抗
                    persistentData.m_128473_(key);
                }
            }
        }
    }
}
