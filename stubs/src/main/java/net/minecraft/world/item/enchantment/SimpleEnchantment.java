// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.enchantment.SimpleEnchantment (plain replacement; the real game can't be had here).
package net.minecraft.world.item.enchantment;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobType;

/** One of the game's own enchantments, described by its numbers. */
final class SimpleEnchantment extends Enchantment {
    private final int maxLevel;
    private final boolean treasure;
    private final boolean curse;
    private final float damagePerLevel;
    @Nullable
    private final MobType against;
    private final int protectionPerLevel;

    SimpleEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel, boolean treasure, boolean curse,
            float damagePerLevel, @Nullable MobType against, int protectionPerLevel) {
        super(rarity, category, slots);
        this.maxLevel = maxLevel;
        this.treasure = treasure;
        this.curse = curse;
        this.damagePerLevel = damagePerLevel;
        this.against = against;
        this.protectionPerLevel = protectionPerLevel;
    }

    @Override
    public int m_6586_() {
        return this.maxLevel;
    }

    @Override
    public boolean m_6591_() {
        return this.treasure;
    }

    @Override
    public boolean m_6589_() {
        return this.curse;
    }

    @Override
    public float m_7335_(int level, MobType type) {
        if (this.damagePerLevel <= 0.0F) {
            return 0.0F;
        }
        if (this.against == null) {
            return 1.0F + (float) Math.max(0, level - 1) * this.damagePerLevel;
        }
        return type == this.against ? (float) level * this.damagePerLevel : 0.0F;
    }

    @Override
    public int m_7205_(int level, DamageSource source) {
        // Every source outside the tag gets the same per-level protection here, whereas the game's
        // protection enchantments each count only their own kind of damage.
        return source.m_269533_(DamageTypeTags.f_268490_) ? 0 : level * this.protectionPerLevel;
    }
}
