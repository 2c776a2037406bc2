/*
 * Divine leggings item, limited to a stack of one. While the item sits in an inventory it stamps
 * its stack with a Unique tag. It swaps to a transparent armor texture for godified wearers. On
 * the client it changes its name and tooltip by whether the local player is godified and by the
 * first apotheosis type.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;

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

/**
 * White Ash: divine leggings. Its effects on the wearer live in
 * {@link WhiteAshHandler} and {@link WhiteAshImmunityHandler}.
 */
public class WhiteAsh extends ArmorItem {

    public WhiteAsh() {
        super(DivineMaterial.DIVINE, ArmorItem.Type.LEGGINGS,
                new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotIndex, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotIndex, isSelected);
        // Writes only when the stack has no tag or no Unique key, so an existing Unique value is
        // kept and the write happens at most once per stack.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "white_ash");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Godified wearers render with a transparent texture.
        if (entity instanceof Player p && GodformHandler.isGodified(p)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        // Leggings use the second layer texture; any other slot falls back to the first layer.
        if (slot == EquipmentSlot.LEGS) {
            return "fantasyweapons:textures/models/armor/azure_layer_2.png";
        }
        return "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // With no client player, both the name and the tooltip fall back to their plain forms.
        Player clientPlayer = ClientTooltipContext.getPlayer();
        if (clientPlayer != null) {
            boolean isGodified = GodformHandler.isGodified(clientPlayer);
            int apotheosisType = ClientApotheosisData.getFirstApotheosisType();
            // Both conditions are needed. A godified player whose first apotheosis type is other
            // than 3 still sees the normal name.
            if (isGodified && apotheosisType == 3) {
                return MyModClient.getStarlightText("此身無瑕，是為永恆的第一因", 0xAAAAFF, 0xFFFFFF);
            }
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level worldIn, List<Component> tooltip, TooltipFlag flagIn) {
        super.m_7373_(stack, worldIn, tooltip, flagIn);
        // Stops here when summaryOrDetail returns false, so the blank line and godform lines below
        // are added only when it returns true.
        if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.white_ash")) return;

        Player player = ClientTooltipContext.getPlayer();
        if (player == null) return;

        tooltip.add(Component.m_237119_());
        // Non-godified viewers get the blank line, one locked line, and nothing more.
        if (!GodformHandler.isGodified(player)) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
            return;
        }

        LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.white_ash.godform");

        int apotheosisType = ClientApotheosisData.getFirstApotheosisType();
        // Same type-3 check as the name override, so the true-name lines appear exactly when the
        // special name does.
        if (apotheosisType == 3) {
            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.white_ash.true_name");
        }
    }
}
