/*
 * Adds a custom trade to the trade lists of two villager professions as those lists are built.
 * Each addition is a lambda that creates a fresh one-use MerchantOffer whenever the game asks that
 * listing for an offer.
 */
package com.example.mymod;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.event.village.VillagerTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class VillagerTradeHandler {

    @SubscribeEvent
    public static void addCustomTrades(VillagerTradesEvent event) {
        // event.getTrades() is keyed by trade level, so get(5) appends to the highest level, and
        // the listing joins the existing offers rather than replacing them.
        if (event.getType() == VillagerProfession.f_35592_) {
            event.getTrades().get(5).add((VillagerTrades.ItemListing) (trader, rand) -> {
                // Each offer costs a stack of 64 of f_42616_ plus 1 of f_42686_ and returns one
                // SUPER_LIGHT.
                ItemStack priceA = new ItemStack(Items.f_42616_, 64);
                ItemStack priceB = new ItemStack(Items.f_42686_, 1);
                ItemStack result = new ItemStack(MyMod.SUPER_LIGHT.get());

                return new MerchantOffer(
                        priceA, priceB, result,
                        1,      // maxUses: 只能购买一次
                        30,     // xp: 额外经验
                        0.2f    // priceMultiplier
                );
            });
        }

        // A separate if rather than else-if; the listing is the same as the one above but is added
        // for the profession f_35599_.
        if (event.getType() == VillagerProfession.f_35599_) {
            event.getTrades().get(5).add((VillagerTrades.ItemListing) (trader, rand) -> {
                ItemStack priceA = new ItemStack(Items.f_42616_, 64);
                ItemStack priceB = new ItemStack(Items.f_42686_, 1);
                ItemStack result = new ItemStack(MyMod.SUPER_LIGHT.get());

                return new MerchantOffer(
                        priceA, priceB, result,
                        1, 30, 0.2f
                );
            });
        }
    }

}
