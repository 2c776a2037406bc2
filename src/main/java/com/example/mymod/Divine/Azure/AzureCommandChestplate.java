/*
 * Defines the Azure Command chestplate, an armor item of DivineMaterial.DIVINE that stacks to one.
 * While the item sits in an inventory, it stamps a "Unique" tag with the value "azure" onto its
 * stack. Its armor texture, display name and tooltip depend on whether the holder is godified. The
 * name and the extra tooltip lines also depend on the first apotheosis type being 2 in client
 * data.
 */
package com.example.mymod.Divine.Azure;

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

public class AzureCommandChestplate extends ArmorItem {

    public AzureCommandChestplate() {
        // Stack size is capped at 1.
        super(DivineMaterial.DIVINE, Type.CHESTPLATE, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        // The tag is written only when absent, so an existing "Unique" value is never overwritten
        // and the stack is not rewritten on every tick.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "azure");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Godified players get a transparent texture, which hides the armor model.
        if (entity instanceof Player player && GodformHandler.isGodified(player)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        // Legs take layer 2 and every other slot takes layer 1, so the chestplate worn in the
        // chest slot uses layer 1.
        return slot == EquipmentSlot.LEGS ? "fantasyweapons:textures/models/armor/azure_layer_2.png" : "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {

        // The player context, the godform check and apotheosis type 2 must all hold; otherwise the
        // default item name is shown.
        if (ClientTooltipContext.getPlayer() != null && GodformHandler.isGodified(ClientTooltipContext.getPlayer()) && ClientApotheosisData.getFirstApotheosisType() == 2) {
            return MyModClient.getAuroraText("我即天穹，雷霆乃吾微末權柄");
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Stops after the summary when summaryOrDetail returns false.
        if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.azure_command_chestplate")) return;
        Player player = ClientTooltipContext.getPlayer();
        // Without a tooltip player context, nothing beyond the summary is added.
        if (player == null) return;

        tooltip.add(Component.m_237119_());

        if (!GodformHandler.isGodified(player)) {
            // Players who are not godified see only the locked line and never the godform or
            // true-name lines.
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
            return;
        }

        LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.azure_command_chestplate.godform");

        // The true-name lines are added after the godform lines, and only for apotheosis type 2.
        if (ClientApotheosisData.getFirstApotheosisType() == 2) {
            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.azure_command_chestplate.true_name");
        }
    }
}
