/*
 * Leggings piece of a four-piece stasis armor set. Both the worn texture and the tooltip depend on
 * StasisArmorHandler.getStasisArmorCount for the wearer. With all four pieces worn, the texture
 * switches to a transparent one. The tooltip shows set progress and cumulative set effects, or a
 * full mechanic description while shift is held.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StasisLeggings extends ArmorItem {

    public StasisLeggings() {
        super(StasisArmorMaterial.STASIS, Type.LEGGINGS,
                new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    /**
     * Any entity that is not a Player, or a player with fewer than four stasis pieces, falls
     * through to the normal layer textures.
     */
    public String getArmorTexture(ItemStack stack, Entity entity,
            EquipmentSlot slot, String type) {
        if (entity instanceof Player) {
            Player player = (Player) entity;
            // Only a full set hides the armor; for example, a count of 3 still draws the normal
            // layers.
            if (StasisArmorHandler.getStasisArmorCount(player) == 4) {
                return "fantasyweapons:textures/models/armor/transparent_armor.png";
            }
        }
        // The legs slot uses layer 2, and every other slot uses layer 1.
        return (slot == EquipmentSlot.LEGS)
                ? "fantasyweapons:textures/models/armor/stasis_layer_2.png"
                : "fantasyweapons:textures/models/armor/stasis_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Extras are added only when a level is given and its m_5776_ check holds; otherwise only
        // the lines from super remain.
        if (level == null || !level.m_5776_()) {
            return;
        }
        Player player = ClientTooltipContext.getPlayer();
        // With no player, there is no count to show, so the default lines are kept.
        if (player == null) {
            return;
        }
        if (ClientTooltipContext.hasShiftDown()) {
            // Shift replaces all lines, including those from super, with a blank line followed by
            // the mechanic keys.
            tooltip.clear();
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.title"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage1"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage2"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage3"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage4"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.broken"));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.reshape"));
        } else {
            // Effects accumulate: a count of 3 adds lines one to three, and only 4 adds the fourth
            // and turns progress green.
            int count = StasisArmorHandler.getStasisArmorCount(player);
            ChatFormatting color = (count == 4) ? ChatFormatting.GREEN : ChatFormatting.GRAY;
            // Progress is formatted as count out of 4.
            tooltip.add(Component.m_237110_(
                    "tooltip.fantasyweapons.set_progress", count, 4).m_130940_(color));
            if (count >= 1) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.one"));
            if (count >= 2) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.two"));
            if (count >= 3) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.three"));
            if (count == 4) tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.four"));
            tooltip.add(Component.m_237113_(""));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.hold_shift"));
        }
    }
}
