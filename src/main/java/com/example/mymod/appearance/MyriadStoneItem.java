/*
 * An item whose shown name is its own translation key in LIGHT_PURPLE and whose m_5812_ answers
 * true for every stack.
 */
package com.example.mymod.appearance;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Stone item with a highlighted name, a constant glint and a tooltip line. */
public final class MyriadStoneItem extends Item {

    public MyriadStoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        // Appends one DARK_GRAY line after any lines already present. It ignores the stack, level
        // and flag, so every stack shows the same text.
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.myriad_stone")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
