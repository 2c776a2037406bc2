/*
 * Shield item for the time shield: it stacks to one, resists fire and never shows or keeps
 * durability loss. setDamage always writes 0, and the server-side inventory tick zeroes damage and
 * tags the stack as Unique. The tooltip is built from translation keys, and KersainShieldRenderer
 * supplies the client extensions.
 */
package com.example.mymod.shield;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.shield.client.KersainShieldRenderer;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class TimeShieldItem extends ShieldItem {
    public TimeShieldItem() {
        super(new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override public boolean m_41465_() { return false; }
    /**
     * Any requested damage value is replaced with 0.
     */
    @Override public void setDamage(ItemStack stack, int damage) { super.setDamage(stack, 0); }
    @Override public boolean m_142522_(ItemStack stack) { return false; }

    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean held) {
        super.m_6883_(stack, level, entity, slot, held);
        // Server side only; each tick rewrites the tag and resets any damage that reached the
        // stack by another path.
        if (!level.f_46443_) {
            stack.m_41784_().m_128359_("Unique", "time_shield");
            if (stack.m_41773_() != 0) stack.m_41721_(0);
        }
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Shift selects the detail text, otherwise the effect text; the translated string is split
        // on newlines into one tooltip line each.
        for (String line : Component.m_237115_("tooltip.fantasyweapons.time_shield."
                + (ClientTooltipContext.hasShiftDown() ? "detail" : "effect")).getString().split("\\n")) {
            tooltip.add(Component.m_237113_(line));
        }
        if (!ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.time_shield.hint"));
        }
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(KersainShieldRenderer.EXTENSIONS);
    }
}
