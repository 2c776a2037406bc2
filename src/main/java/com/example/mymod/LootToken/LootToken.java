/*
 * Item that opens a LootTokenMenu screen when used and shows a multi-line translated effect
 * tooltip. Use builds an anonymous MenuProvider with a translated title and hands it to
 * NetworkHooks.openScreen. The tooltip text is split into one component per line.
 */
package com.example.mymod.LootToken;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class LootToken extends Item {
   public LootToken(Item.Properties props) {
      super(props);
   }

   @Override
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
      ItemStack stack = player.m_21120_(hand);
      // Only the non-f_46443_ side opens the menu; the ServerPlayer cast at 163 relies on this
      // branch.
      if (!level.f_46443_) {
         MenuProvider container = new MenuProvider() {
            @Override
            public Component m_5446_() {
               return Component.m_237115_("gui.fantasyweapons.loot_token_title");
            }

            @Nullable
            @Override
            public AbstractContainerMenu m_7208_(int index, Inventory inv, Player player) {
               // The container id passed in must reach the menu so client and server menus match.
               return new LootTokenMenu(index, inv);
            }
         };
         NetworkHooks.openScreen((ServerPlayer) player, container);
      }
      // The held stack is returned unchanged; the item is not consumed here.
      return InteractionResultHolder.m_19092_(stack, level.m_5776_());
   }

   @Override
   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
      super.m_7373_(stack, level, tooltip, flag);
      String effectText = Component.m_237115_("tooltip.fantasyweapons.loot_token.effect").getString();
      // Splits on newline characters in the translated string, since a single tooltip component
      // would not break lines.
      String[] lines = effectText.split("\\n");
      for (String line : lines) {
         tooltip.add(Component.m_237113_(line));
      }
   }
}
