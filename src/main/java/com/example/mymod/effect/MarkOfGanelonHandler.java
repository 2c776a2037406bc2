/*
 * Two Forge handlers implement the MARK_OF_GANELON effect. At the end of each server-side player
 * tick, a fixed-UUID armor modifier is added while the player holds the effect and removed once
 * they no longer do. Separately, every LivingHealEvent on a holder is cancelled. The armor part
 * covers only ServerPlayer instances, while the heal block covers any living entity.
 */
package com.example.mymod.effect;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 加奈龙之印的事件处理器。
 * 负责处理盔甲削弱和阻止治疗。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class MarkOfGanelonHandler {

    // 护甲削弱效果的 UUID，这是自定义属性修改器必需的。
    private static final UUID ARMOR_DEBUFF_UUID = UUID.fromString("e325645e-28a4-11ee-be56-0242ac120002");

    /**
     * 通过管理一个属性修改器来处理效果。
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 仅在tick结束时、服务器端执行。
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // The modifier is looked up by ARMOR_DEBUFF_UUID on every tick, which makes both branches
        // idempotent: repeated ticks neither stack nor re-remove it.
        AttributeInstance armorAttribute = player.m_21051_(Attributes.f_22284_);
        if (armorAttribute == null) return;

        // --- 处理盔甲削弱 ---
        if (player.m_21023_(MyMod.MARK_OF_GANELON.get())) {
            // 如果玩家有效果，但属性没有修改器，则添加它。
            if (armorAttribute.m_22111_(ARMOR_DEBUFF_UUID) == null) {
                // The modifier is a flat -6.0 ADDITION, so 10 armor drops to 4. The UUID lookup
                // before this call keeps at most one copy on the attribute.
                armorAttribute.m_22118_(new AttributeModifier(
                        ARMOR_DEBUFF_UUID,
                        "Mark of Ganelon Armor Debuff",
                        -6.0,
                        AttributeModifier.Operation.ADDITION
                ));
            }
        } else {
            // 如果玩家没有效果，但属性有修改器，则移除它。
            if (armorAttribute.m_22111_(ARMOR_DEBUFF_UUID) != null) {
                // Removal happens at the end of the first tick after the effect is gone, so armor
                // can stay lowered for up to one tick after the effect expires.
                armorAttribute.m_22120_(ARMOR_DEBUFF_UUID);
            }
        }
    }

    /**
     * 处理所有生物的生命值恢复事件，如果他们拥有此效果，则取消任何治疗。
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_21023_(MyMod.MARK_OF_GANELON.get())) {
            // Cancelling discards the whole heal, whatever its amount or source.
            event.setCanceled(true);
        }
    }
}
