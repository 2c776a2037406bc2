/*
 * Defines the chestplate piece of the STASIS set, which takes its worn-piece count from
 * StasisArmorHandler. That count drives both overrides. The texture hook switches to a transparent
 * texture once a player's count is 4. The tooltip hook lists cumulative set bonuses for the
 * current count, or, while Shift is held, replaces the whole tooltip with a description of the
 * mechanic.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StasisChestplate extends ArmorItem {

    public StasisChestplate() {
        super(StasisArmorMaterial.STASIS, Type.CHESTPLATE, new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Если это игрок и он в полном комплекте, возвращаем прозрачную текстуру
        if (entity instanceof Player player && StasisArmorHandler.getStasisArmorCount(player) == 4) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }

        // Во всех остальных случаях возвращаем обычную текстуру
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/stasis_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/stasis_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag flag) {
        // super runs first so its lines are already in the list. The early returns below then
        // leave only those lines.
        super.m_7373_(stack, level, tooltipComponents, flag);

        if (level == null || !level.m_5776_()) return;

        Player player = ClientTooltipContext.getPlayer();
        if (player == null) return;

        // The Shift state comes from ClientTooltipContext, not from the flag argument.
        if (ClientTooltipContext.hasShiftDown()) {
            // Режим "Удерживать Shift"
            tooltipComponents.clear();
            // The clear() just above dropped every earlier line, including those from super. The
            // Shift view therefore holds only this blank line and the seven mechanic keys.
            tooltipComponents.add(Component.m_237113_(""));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.title"));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage1"));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage2"));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage3"));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage4"));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.broken"));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.reshape"));
        } else {
            // Режим по умолчанию
            int pieces = StasisArmorHandler.getStasisArmorCount(player);

            // Цвет "(x/4 комплекта)" зависит от статуса
            ChatFormatting progressColor = (pieces == 4) ? ChatFormatting.GREEN : ChatFormatting.GRAY;
            // The count and the constant 4 are passed as format arguments. For example, 4 gives a
            // green line and 2 gives a gray one.
            tooltipComponents.add(Component.m_237110_("tooltip.fantasyweapons.set_progress", pieces, 4).m_130940_(progressColor));

            // These checks add up rather than exclude one another. A count of 2 adds the one and
            // two lines, 0 adds none of them, and only exactly 4 adds the fourth.
            if (pieces >= 1) {
                tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.one"));
            }
            if (pieces >= 2) {
                tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.two"));
            }
            if (pieces >= 3) {
                tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.three"));
            }
            if (pieces == 4) {
                tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.four"));
            }

            // This blank line separates the bonus lines from the Shift hint.
            tooltipComponents.add(Component.m_237113_(""));
            tooltipComponents.add(Component.m_237115_("tooltip.fantasyweapons.hold_shift"));
        }
    }
}
