/*
 * Flags a living entity the first time it takes damage whose m_7639_ source is a Player, by
 * setting a boolean under PLAYER_DAMAGE_TAG in its persistent data. This handler only ever sets
 * the flag to true, so once set it stays set. Damage from any other source leaves the entity
 * untouched.
 */
package com.example.mymod.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class DamageTrackerHandler {

    private static final String PLAYER_DAMAGE_TAG = "mymod:was_hurt_by_player";

    @SubscribeEvent
    public static void onMobHurt(LivingHurtEvent event) {
        // 确定伤害来源是否是玩家
        if (!(event.getSource().m_7639_() instanceof Player)) {
            return;
        }
        LivingEntity mob = event.getEntity();
        // 如果标签尚未设置，则设置它
        if (!mob.getPersistentData().m_128471_(PLAYER_DAMAGE_TAG)) {
            mob.getPersistentData().m_128379_(PLAYER_DAMAGE_TAG, true);
        }
    }
}
