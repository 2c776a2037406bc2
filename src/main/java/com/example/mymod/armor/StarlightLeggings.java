/*
 * Starlight leggings: a single-stack leg armor item of the shared Starlight material that hands
 * texture selection to StarlightArmorHandler and appends set-bonus lines to its tooltip. The lines
 * reflect the piece count of the client's own player, not the stack itself, so the tooltip tracks
 * what that player wears when the item is viewed.
 */
package com.example.mymod.armor;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StarlightLeggings extends ArmorItem {
    public StarlightLeggings() {
        super(
                StarlightArmorMaterial.STARLIGHT,
                ArmorItem.Type.LEGGINGS,
                new Item.Properties()
                        .m_41487_(1)
                        .m_41486_()
        );
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Unless all four pieces are worn, the handler gives the leg slot layer 2 instead of layer
        // 1; with a full set it returns the transparent texture.
        return StarlightArmorHandler.armorTexture(entity, slot);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // Adds nothing extra without a client-side level or a player from ClientTooltipContext.
        if (worldIn != null && worldIn.m_5776_()) {
            Player player = ClientTooltipContext.getPlayer();
            if (player == null) return;
            int equipped = StarlightArmorHandler.countEquippedSetPieces(player);
            // Bonus lines are cumulative: four pieces show all four, with a blank line after each
            // of the first three; zero pieces add no lines.
            if (equipped >= 1) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.one"));
                tooltip.add(Component.m_237113_(""));
            }
            if (equipped >= 2) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.two"));
                tooltip.add(Component.m_237113_(""));
            }
            if (equipped >= 3) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.three"));
                tooltip.add(Component.m_237113_(""));
            }
            if (equipped == 4) {
                tooltip.add(Component.m_237115_("tooltip.fantasyweapons.starlight_set_effect.four"));
            }
        }
    }
}
