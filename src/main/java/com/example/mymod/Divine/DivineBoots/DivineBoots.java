/*
 * Defines boots armor on DivineMaterial whose tag, texture, attributes and text depend on the
 * wearer. Each m_6883_ call stamps a "Unique" string tag. The texture switches to
 * transparent_armor once DivineEquipmentContext reports apotheosis for the player and stack. The
 * feet slot gains one multiply-total modifier. The name and tooltip read the client player from
 * ClientTooltipContext to show locked, god-form or true-name text.
 */
package com.example.mymod.Divine.DivineBoots;

import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.Divine.DivineMaterial;
import com.example.mymod.client.ClientApotheosisData;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DivineBoots extends ArmorItem {
    /**
     * A fixed UUID gives the modifier the same identity on every call, so equipping and
     * unequipping add and remove one copy instead of stacking.
     */
    private static final UUID SPEED_BONUS_UUID = UUID.fromString("d76350b0-5e3a-4c77-9b4c-5e2f96c3b75e");

    public DivineBoots() {
        super(DivineMaterial.DIVINE, ArmorItem.Type.BOOTS, new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);
        // The tag is written only while the stack lacks it; the short circuit means m_41783_ is
        // consulted only after m_41782_ returns true.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "divine_boots");
        }
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Non-player wearers, and players without apotheosis, fall through to the azure layers:
        // LEGS picks layer 2, and any other slot, including FEET, picks layer 1.
        if (entity instanceof Player player && DivineEquipmentContext.hasBootsApotheosis(player, stack)) {
            return "fantasyweapons:textures/models/armor/transparent_armor.png";
        }
        return slot == EquipmentSlot.LEGS
                ? "fantasyweapons:textures/models/armor/azure_layer_2.png"
                : "fantasyweapons:textures/models/armor/azure_layer_1.png";
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> attributes = super.getAttributeModifiers(slot, stack);
        // Any other slot gets the superclass map unchanged; FEET gets a new multimap holding those
        // modifiers plus one more.
        if (slot == EquipmentSlot.FEET) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            builder.putAll(attributes);
            // MULTIPLY_TOTAL scales the final value by 1 + 0.3, so 0.1 becomes 0.13.
            builder.put(Attributes.f_22279_, new AttributeModifier(
                SPEED_BONUS_UUID,
                "Divine speed bonus",
                0.3,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
            return builder.build();
        }
        return attributes;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The special title needs both a non-null client player and hasBootsTrueName for the first
        // apotheosis type; otherwise the superclass name is returned.
        if (ClientTooltipContext.getPlayer() != null && DivineEquipmentContext.hasBootsTrueName(
                ClientTooltipContext.getPlayer(),
                stack,
                ClientApotheosisData.getFirstApotheosisType())) {
            return MyModClient.getHeartbeatText("足踏處皆為豐饒，我應許，故萬物生", 0x00AA00, 0x55FF55);
        }
        return super.m_7626_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Extra lines are appended only when summaryOrDetail returns true, and always after
        // super's lines.
        if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.divine_boots")) {
            return;
        }
        Player player = ClientTooltipContext.getPlayer();
        if (player == null) {
            return;
        }
        tooltip.add(Component.m_237119_());
        if (!DivineEquipmentContext.hasBootsApotheosis(player, stack)) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
        } else {
            LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.divine_boots.godform");
            // True-name lines sit inside the apotheosis branch, so a locked item never shows them
            // even if hasBootsTrueName would pass.
            if (DivineEquipmentContext.hasBootsTrueName(
                    player,
                    stack,
                    ClientApotheosisData.getFirstApotheosisType())) {
                LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.divine_boots.true_name");
            }
        }
    }
}
