/*
 * Helmet item of the DIVINE material with a stack size of 1. On each inventory tick it marks the
 * stack's tag with a "Unique" value. Its texture turns transparent while the wearing player is
 * godified. On the client, its name and tooltip change with godform and with the first apotheosis
 * type from ClientApotheosisData, using the player from ClientTooltipContext.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class WatcherHelmet extends ArmorItem {

    public WatcherHelmet() {
        super(DivineMaterial.DIVINE, Type.HELMET, new Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);
        // The first check short-circuits, so the tag is read only when m_41782_ reports one; once
        // "Unique" exists, no further write occurs.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "watcher_helmet");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        if (entity instanceof Player player && GodformHandler.isGodified(player)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        // Any slot other than LEGS gets layer 1, which covers the head slot this helmet uses.
        return (slot == EquipmentSlot.LEGS)
            ? "fantasyweapons:textures/models/armor/azure_layer_2.png"
            : "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // With no player from ClientTooltipContext the default name is used.
        if (ClientTooltipContext.getPlayer() != null) {
            boolean godified = GodformHandler.isGodified(ClientTooltipContext.getPlayer());
            int apotheosisType = ClientApotheosisData.getFirstApotheosisType();
            // Only godform together with apotheosis type 1 gives the coloured name, tinted with
            // whatever getDynamicColor returns on each call.
            if (godified && apotheosisType == 1) {
                int dynamicColorInt = MyModClient.getDynamicColor();
                return Component.m_237113_("萬識之阿克夏")
                    .m_130938_(style -> style.m_131148_(TextColor.m_131266_(dynamicColorInt)));
            }
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // A false result from summaryOrDetail ends the tooltip here.
        if (!LegendaryTooltip.summaryOrDetail(
                tooltip, "tooltip.fantasyweapons.watcher_helmet")) {
            return;
        }
        Player player = ClientTooltipContext.getPlayer();
        if (player == null) {
            return;
        }
        tooltip.add(Component.m_237119_());
        // Without godform, one locked line replaces the godform lines.
        if (!GodformHandler.isGodified(player)) {
            tooltip.add(Component.m_237115_(
                    "tooltip.fantasyweapons.godform_locked"));
            return;
        }
        LegendaryTooltip.lines(
                tooltip, "tooltip.fantasyweapons.watcher_helmet.godform");
        // Type 1 adds the true-name lines after the godform lines.
        if (ClientApotheosisData.getFirstApotheosisType() == 1) {
            LegendaryTooltip.lines(
                    tooltip, "tooltip.fantasyweapons.watcher_helmet.true_name");
        }
    }

}
