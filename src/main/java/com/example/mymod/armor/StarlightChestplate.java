/*
 * Starlight chestplate: a single-stack chest armor item made from the shared Starlight material,
 * taking its texture from StarlightArmorHandler and extending its tooltip with set-bonus lines.
 * The tooltip counts the Starlight pieces worn by the client's own player, not the hovered stack,
 * so hovering an unworn chestplate still reflects whatever that player has on.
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

public class StarlightChestplate extends ArmorItem {
    public StarlightChestplate() {
        super(
                StarlightArmorMaterial.STARLIGHT,
                ArmorItem.Type.CHESTPLATE,
                new Item.Properties()
                        .m_41487_(1)
                        .m_41486_()
        );
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Delegates to the set-wide rule, so this piece turns transparent whenever the wearer has
        // all four pieces on.
        return StarlightArmorHandler.armorTexture(entity, slot);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // Client-side only; when the level is null or ClientTooltipContext yields no player, only
        // the vanilla tooltip remains.
        if (worldIn != null && worldIn.m_5776_()) {
            Player player = ClientTooltipContext.getPlayer();
            if (player == null) return;
            int equipped = StarlightArmorHandler.countEquippedSetPieces(player);
            // Lines stack by count: two pieces add lines one and two, each followed by a blank
            // line, and the final line needs exactly four and has no blank after it.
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
