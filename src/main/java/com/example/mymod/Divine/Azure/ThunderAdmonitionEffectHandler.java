/*
 * Reduces damage to a player wearing the Azure Command Chestplate: sources with the first
 * damage-type tag are scaled to 25% and sources with the second tag to 40%. The checks run in
 * order and each returns, so a source carrying both tags is scaled only once, by 0.25. Other
 * damage is untouched.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageMitigation;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Azure Command Chestplate 装備時、雷属性ダメージを大幅に軽減（25%ダメージに）
 * もう一方のダメージタグに該当するダメージは40%に軽減
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ThunderAdmonitionEffectHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The check is against Player rather than ServerPlayer, so the handler runs on whichever
        // side fires the event.
        if (!(event.getEntity() instanceof Player player)) return;

        // Check if player has Azure Command Chestplate equipped
        if (player.m_150109_().m_36052_(2).m_41619_()) return;
        if (player.m_150109_().m_36052_(2).m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get()) return;

        // 雷属性ダメージを25%に軽減（75%削減）
        if (event.getSource().m_269533_(DamageTypeTags.f_268725_)) {
            // For example, 8 incoming damage becomes 2 here, or 3.2 in the second branch.
            DamageMitigation.scale(event, 0.25F);
            return;
        }

        if (event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
            DamageMitigation.scale(event, 0.4F); // 40%に軽減
            return;
        }
    }
}
