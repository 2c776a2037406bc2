// Stand-in for Forge 47's net.minecraftforge.common.extensions.IForgeItem (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common.extensions;

import java.util.function.Consumer;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;

/** What Forge adds to Item (Item implements it); items override these. */
public interface IForgeItem {
    private Item self() {
        return (Item) this;
    }

    /** The armour texture to draw for the stack; null draws the default one. */
    default String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    /** Hands the item's client-side drawing extensions to the consumer. */
    default void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    default int getDamage(ItemStack stack) {
        return stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_("Damage");
    }

    default void setDamage(ItemStack stack, int damage) {
        stack.m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    default int getMaxDamage(ItemStack stack) {
        return self().m_41462_();
    }

    default boolean isDamageable(ItemStack stack) {
        return self().m_41465_();
    }

    /** The damage actually taken when the stack is damaged by amount (items may change it). */
    default <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        return amount;
    }

    default boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    default Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return self().m_7167_(slot);
    }

    /** True cancels the attack on the entity. */
    default boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        return false;
    }

    /** True skips the item entity's own update this tick. */
    default boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        return false;
    }

    default boolean hasCraftingRemainingItem(ItemStack stack) {
        return self().m_41470_();
    }

    default ItemStack getCraftingRemainingItem(ItemStack stack) {
        return hasCraftingRemainingItem(stack) ? new ItemStack(self().m_41469_()) : ItemStack.f_41583_;
    }

    default boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        return enchantment.f_44672_.m_7454_(stack.m_41720_());
    }

    default boolean canPerformAction(ItemStack stack, ToolAction toolAction) {
        return false;
    }
}
