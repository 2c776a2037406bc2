/*
 * Sets a server player's hurt-invulnerability timer to 14 ticks after each hit while the gefa
 * window is open. This applies only when the player can use abilities and holds the ascension
 * advancement. Runs at LOW priority on LivingHurtEvent.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 该类负责处理与“应节”相关的玩家伤害事件，以确保游戏平衡和正确的伤害交互。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons") // 注册事件总线
public class PlayerImmunityHandler {

    /**
     * 格法有效期内修改玩家的受击无敌时间。
     *
     * @param event 生物伤害事件。
     */
    @SubscribeEvent(priority = EventPriority.LOW) // 设置为LOW优先级
    public static void modifyPlayerHurtCooldown(LivingHurtEvent event) {
        // 检查 1: 事件目标是否为 ServerPlayer
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // 如果玩家不能使用能力或尚未达成“进化”，则不执行任何操作
        if (!YingJieAscension.canUseAbilities(player)) {
            return;
        }
        // Only ascended players keep the window open after a parry, so this test limits the change
        // to the case where several hits can fall inside one window.
        if (!AdvancementHelper.hasAdvancement(player, "ascension_to_immortality")) {
            return;
        }

        // 确认格法已被激活
        CompoundTag persistentData = player.getPersistentData();
        String key = "mymod:gefa_active_until";
        if (!persistentData.m_128441_(key)) {
            return;
        }

        // 检查格法是否仍在有效期内
        long gefaEndTime = persistentData.m_128454_(key);
        // Same strict test as GefaHandler: the deadline tick itself still counts as open.
        if (player.m_9236_().m_46467_() > gefaEndTime) {
            return;
        }

        // 格法有效期内将受击无敌时间设为 14 tick
        player.f_19802_ = 14;
    }
}
