// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.PotionUtils (plain replacement; the real game can't be had here).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/** The effects a potion stack carries in its tag (custom effects; the named potion types are not modelled). */
public class PotionUtils {
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        return m_43566_(stack.m_41783_());
    }

    public static List<MobEffectInstance> m_43566_(@Nullable CompoundTag tag) {
        List<MobEffectInstance> effects = new ArrayList<>();
        if (tag != null && tag.m_128425_("CustomPotionEffects", 9)) {
            ListTag list = tag.m_128437_("CustomPotionEffects", 10);
            for (int i = 0; i < list.size(); ++i) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (effect != null) {
                    effects.add(effect);
                }
            }
        }
        return effects;
    }

    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        if (!effects.isEmpty()) {
            CompoundTag tag = stack.m_41784_();
            ListTag list = tag.m_128437_("CustomPotionEffects", 9);
            for (MobEffectInstance effect : effects) {
                list.add(effect.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("CustomPotionEffects", list);
        }
        return stack;
    }
}
