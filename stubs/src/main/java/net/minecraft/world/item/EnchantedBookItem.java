// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.EnchantedBookItem (plain replacement; the real game can't be had here).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

/**
 * No tooltip lines are added, so stored enchantments never show on hover, unlike the game's
 * enchanted book, which lists them.
 */
public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        ListTag list = m_41163_(stack);
        ResourceLocation id = EnchantmentHelper.m_182432_(instance.f_44947_);
        boolean found = false;
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag e = list.m_128728_(i);
            if (id.equals(EnchantmentHelper.m_182446_(e))) {
                if (EnchantmentHelper.m_182438_(e) < instance.f_44948_) {
                    EnchantmentHelper.m_182440_(e, instance.f_44948_);
                }
                found = true;
                break;
            }
        }
        if (!found) {
            list.add(EnchantmentHelper.m_182443_(id, instance.f_44948_));
        }
        stack.m_41784_().m_128365_("StoredEnchantments", list);
    }

    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack stack = new ItemStack(Items.f_42690_);
        m_41153_(stack, instance);
        return stack;
    }
}
