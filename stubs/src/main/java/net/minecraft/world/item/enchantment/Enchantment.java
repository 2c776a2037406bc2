// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.Enchantment (plain replacement; the real game can't be had here).
package net.minecraft.world.item.enchantment;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistry;

/** An enchantment: its rarity, category, slots and levels; the plain bonuses of the game's own ones. */
public abstract class Enchantment {
    private final EquipmentSlot[] slots;
    private final Rarity rarity;
    public final EnchantmentCategory f_44672_;
    @Nullable
    protected String f_44673_;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
    }

    public Rarity m_44699_() {
        return this.rarity;
    }

    public int m_44702_() {
        return 1;
    }

    public int m_6586_() {
        return 1;
    }

    public int m_6183_(int level) {
        return 1 + level * 10;
    }

    public int m_6175_(int level) {
        return this.m_6183_(level) + 5;
    }

    public int m_7205_(int level, DamageSource source) {
        return 0;
    }

    public float m_7335_(int level, MobType type) {
        return 0.0F;
    }

    public final boolean m_44695_(Enchantment other) {
        return this.m_5975_(other) && other.m_5975_(this);
    }

    protected boolean m_5975_(Enchantment other) {
        return this != other;
    }

    protected String m_44703_() {
        if (this.f_44673_ == null) {
            ResourceLocation id = ForgeRegistry.of(Registries.f_256762_).m_7981_(this);
            // For an unregistered enchantment the game uses "enchantment.unregistered_sadface",
            // and it turns slashes in the path into dots. This stub uses
            // "enchantment.unregistered" and keeps the path unchanged.
            this.f_44673_ = id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
        }
        return this.f_44673_;
    }

    public String m_44704_() {
        return this.m_44703_();
    }

    public Component m_44700_(int level) {
        MutableComponent name = Component.m_237115_(this.m_44704_());
        name.m_130940_(this.m_6589_() ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || this.m_6586_() != 1) {
            name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        }
        return name;
    }

    public boolean m_6081_(ItemStack stack) {
        return this.f_44672_.m_7454_(stack.m_41720_());
    }

    public Map<EquipmentSlot, ItemStack> m_44684_(LivingEntity entity) {
        Map<EquipmentSlot, ItemStack> map = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : this.slots) {
            ItemStack stack = entity.m_6844_(slot);
            if (!stack.m_41619_()) {
                map.put(slot, stack);
            }
        }
        return map;
    }

    public void m_7677_(LivingEntity attacker, Entity target, int level) {
    }

    public void m_7675_(LivingEntity target, Entity attacker, int level) {
    }

    public boolean m_6591_() {
        return false;
    }

    public boolean m_6589_() {
        return false;
    }

    public boolean m_6594_() {
        return true;
    }

    public boolean m_6592_() {
        return true;
    }

    public enum Rarity {
        COMMON(10),
        UNCOMMON(5),
        RARE(2),
        VERY_RARE(1);

        private final int weight;

        Rarity(int weight) {
            this.weight = weight;
        }

        public int m_44716_() {
            return this.weight;
        }
    }
}
