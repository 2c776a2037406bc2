// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.EnchantmentHelper (plain replacement; the real game can't be had here).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistry;

/** Reads and writes the enchantments kept in a stack's tag, and the plain combat bonuses they give. */
public class EnchantmentHelper {
    private static Registry<Enchantment> registry() {
        return ForgeRegistry.of(Registries.f_256762_);
    }

    public static CompoundTag m_182443_(@Nullable ResourceLocation id, int level) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", String.valueOf(id));
        tag.m_128376_("lvl", (short) level);
        return tag;
    }

    public static void m_182440_(CompoundTag tag, int level) {
        tag.m_128376_("lvl", (short) level);
    }

    public static int m_182438_(CompoundTag tag) {
        return Mth.m_14045_(tag.m_128451_("lvl"), 0, 255);
    }

    @Nullable
    public static ResourceLocation m_182446_(CompoundTag tag) {
        return ResourceLocation.m_135820_(tag.m_128461_("id"));
    }

    @Nullable
    public static ResourceLocation m_182432_(Enchantment enchantment) {
        return registry().m_7981_(enchantment);
    }

    /** getItemEnchantmentLevel */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = m_182432_(enchantment);
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag e = list.m_128728_(i);
            ResourceLocation here = m_182446_(e);
            if (here != null && here.equals(id)) {
                return m_182438_(e);
            }
        }
        return 0;
    }

    /** getEnchantments: of a stack, or the stored ones of an enchanted book */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        ListTag list = stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_();
        return m_44882_(list);
    }

    public static Map<Enchantment, Integer> m_44882_(ListTag list) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag e = list.m_128728_(i);
            ResourceLocation id = m_182446_(e);
            Enchantment enchantment = id == null ? null : registry().m_7745_(id);
            if (enchantment != null) {
                map.put(enchantment, m_182438_(e));
            }
        }
        return map;
    }

    /** setEnchantments */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
            // Levels of zero or below are dropped here, while the game writes every non-null entry
            // whatever its level.
            if (e.getKey() != null && e.getValue() > 0) {
                list.add(m_182443_(m_182432_(e.getKey()), e.getValue()));
            }
        }
        // A book's stored list is replaced outright here, and is written even when empty. The game
        // instead adds each entry to the book's stored enchantments, raising an existing entry
        // only to a higher level, and keeps the other entries.
        if (stack.m_150930_(Items.f_42690_)) {
            stack.m_41784_().m_128365_("StoredEnchantments", list);
        } else if (list.isEmpty()) {
            stack.m_41749_("Enchantments");
        } else {
            stack.m_41784_().m_128365_("Enchantments", list);
        }
    }

    /** getEnchantmentLevel: the highest level on the entity's gear in the enchantment's slots */
    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (ItemStack stack : enchantment.m_44684_(entity).values()) {
            best = Math.max(best, m_44843_(enchantment, stack));
        }
        return best;
    }

    /** getDamageBonus */
    public static float m_44833_(ItemStack stack, MobType type) {
        float bonus = 0.0F;
        for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) {
            bonus += e.getKey().m_7335_(e.getValue(), type);
        }
        return bonus;
    }

    /** getDamageProtection */
    public static int m_44856_(Iterable<ItemStack> armor, DamageSource source) {
        int total = 0;
        for (ItemStack stack : armor) {
            for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) {
                total += e.getKey().m_7205_(e.getValue(), source);
            }
        }
        return total;
    }

    /** getKnockbackBonus */
    public static int m_44894_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44980_, entity);
    }

    /** getFireAspect */
    public static int m_44914_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44981_, entity);
    }

    /** getMobLooting */
    public static int m_44930_(LivingEntity entity) {
        return m_44836_(Enchantments.f_44982_, entity);
    }

    /** getSweepingDamageRatio */
    public static float m_44821_(LivingEntity entity) {
        int level = m_44836_(Enchantments.f_44983_, entity);
        return level > 0 ? 1.0F - 1.0F / (float) (level + 1) : 0.0F;
    }

    /** doPostHurtEffects: the target's enchantments react to the attacker */
    public static void m_44823_(LivingEntity target, Entity attacker) {
        if (target == null) {
            return;
        }
        // When the attacker is a player, the game runs the target's main-hand item through once
        // more. This stub does not.
        for (ItemStack stack : target.m_6168_()) {
            for (Map.Entry<Enchantment, Integer> e : m_44831_(stack).entrySet()) {
                e.getKey().m_7675_(target, attacker, e.getValue());
            }
        }
    }

    /** doPostDamageEffects: the attacker's enchantments react to the target */
    public static void m_44896_(LivingEntity attacker, Entity target) {
        if (attacker == null) {
            return;
        }
        // Only the attacker's main-hand item is visited here. The game visits all of the
        // attacker's equipped items, and a player's main-hand item a second time.
        for (Map.Entry<Enchantment, Integer> e : m_44831_(attacker.m_21205_()).entrySet()) {
            e.getKey().m_7677_(attacker, target, e.getValue());
        }
    }
}
