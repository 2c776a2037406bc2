/*
 * A spyglass item whose display name and tooltip switch between a locked and an unlocked text
 * according to the UnlockedTooltip flag in the stack's tag. isUnlocked is the shared reader behind
 * both text methods. The overridden m_6883_ writes a FirstObtained flag into the stack the first
 * time it runs for a player past the m_5776_ check, sending a fixed chat message once.
 */
package com.example.mymod.LilithTelescope;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class LilithTelescope extends SpyglassItem {
    public LilithTelescope(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int pItemSlot, boolean pIsSelected) {
        super.m_6883_(stack, level, entity, pItemSlot, pIsSelected);

        if (!level.m_5776_() && entity instanceof Player player) {
            CompoundTag tag = stack.m_41784_();
            // The flag lives on this stack, so the message goes out once per stack rather than
            // once per player.
            if (!tag.m_128441_("FirstObtained")) {
                tag.m_128379_("FirstObtained", true);
                player.m_213846_(Component.m_237113_(
                    "你聽見浪潮聲裡有個名字，但它已經被風沙磨得模糊了。"
                ));
            }
        }
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return isUnlocked(stack)
            ? Component.m_237115_("item.fantasyweapons.lilith_telescope")
            : Component.m_237115_("item.fantasyweapons.lilith_telescope.locked");
    }

    public static boolean isUnlocked(ItemStack stack) {
        // A stack with no tag at all counts as locked.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("UnlockedTooltip");
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.lilith_telescope.scope"));
        boolean unlocked = isUnlocked(stack);
        String effectKey = unlocked
            ? "tooltip.fantasyweapons.lilith_telescope.effect.unlocked"
            : "tooltip.fantasyweapons.lilith_telescope.effect.locked";
        // The translated effect text is split on newline characters, and each line becomes its own
        // literal tooltip entry.
        for (String line : Component.m_237115_(effectKey).getString().split("\\n")) {
            tooltip.add(Component.m_237113_(line));
        }
    }
}
