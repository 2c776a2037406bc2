/*
 * Defines a single-stack, epic-rarity sword on the netherite tier that never wears, because every
 * damage write stores 0. It widens the enchanting-table options and shows a gold name and a
 * client-side tooltip. Use hands back the held stack without acting, and the client receives its
 * custom renderer.
 */
package com.example.mymod.glaive;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.glaive.client.GlaiveItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Unbreakable glaive sword item. */
public final class GlaiveItem extends SwordItem {
  public GlaiveItem() {
    super(Tiers.NETHERITE, 1, -2.4f, new Properties()
      .m_41487_(1)
      .m_41486_()
      .m_41497_(Rarity.EPIC));
  }

  @Override
  public boolean shouldCauseReequipAnimation(
      net.minecraft.world.item.ItemStack oldStack, net.minecraft.world.item.ItemStack newStack,
      boolean slotChanged) {
    // Only a slot change or a different item replays the equip animation, so data changes on the
    // same stack do not.
    return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
  }

  @Override
  public boolean m_41465_() {
    return false;
  }

  @Override
  public boolean m_8120_(ItemStack stack) {
    return true;
  }

  @Override
  public void setDamage(ItemStack stack, int damage) {
    // Ignores the requested value and always stores 0.
    super.setDamage(stack, 0);
  }

  @Override
  public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
    // Three enchantments are allowed on top of whatever the sword default accepts.
    return enchantment == Enchantments.f_44955_
      || enchantment == Enchantments.f_44957_
      || enchantment == Enchantments.f_44956_
      || super.canApplyAtEnchantingTable(stack, enchantment);
  }

  @Override
  public Component m_7626_(ItemStack stack) {
    return Component.m_237115_(m_5524_()).m_130940_(ChatFormatting.GOLD);
  }

  @Override
  public void m_7373_(
      ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    // Tooltip lines are added only when a level is present and it is client side; a null level
    // adds nothing.
    if (level != null && level.f_46443_) {
      LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.unfalling_glaive");
    }
  }

  @Override
  public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
    // Returns the held stack in a result holder without changing it.
    return InteractionResultHolder.m_19098_(player.m_21120_(hand));
  }

  @Override
  public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    consumer.accept(GlaiveItemRenderer.EXTENSIONS);
  }
}
