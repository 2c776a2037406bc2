/*
 * Feeds a player automatically while Mama's dry food bag is in armor slot 1. At the end of each
 * server tick, if the food level is below 18, the first stack of one of four accepted foods in the
 * main inventory loses one item. That item's nutrition and saturation go into the player's food
 * data, and a TriggerMamasBagPacket is sent to the player. At most one item is eaten per tick, so
 * feeding repeats tick by tick until the level reaches 18 or the accepted foods run out.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMamasBagPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MamasDryFoodBagEffectHandler {

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skipping the client side also makes the cast to ServerPlayer below hold.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;

        if (!player.m_150109_().m_36052_(1).m_41619_() && player.m_150109_().m_36052_(1).m_41720_() == MyMod.MAMAS_DRY_FOOD_BAG.get()) {

            // Prüfen, ob der Hunger unter 18 liegt
            if (player.m_36324_().m_38702_() < 18) {

                ItemStack foodStackToEat = ItemStack.f_41583_;
                FoodProperties foodData = null;

                // Erste passende Nahrung in den Hauptinventarslots suchen
                for (ItemStack stackInSlot : player.m_150109_().f_35974_) {
                    if (!stackInSlot.m_41619_() && isValidFood(stackInSlot)) {
                        foodStackToEat = stackInSlot;
                        // Properties are read before the stack shrinks, while it still holds the
                        // item.
                        foodData = stackInSlot.m_41720_().getFoodProperties(stackInSlot, null);
                        break;
                    }
                }

                // Wenn Nahrung gefunden wurde:
                if (!foodStackToEat.m_41619_() && foodData != null) {

                    // Eine Nahrung verbrauchen
                    foodStackToEat.m_41774_(1);

                    // The eaten item's nutrition and saturation modifier are added in one call.
                    player.m_36324_().m_38707_(foodData.m_38744_(), foodData.m_38745_());

                    ModMessages.sendToPlayer(new TriggerMamasBagPacket(), player);
                }
            }
        }
    }

    /**
     * Only these four items count as food for the bag; other edible items are ignored.
     */
    private static boolean isValidFood(ItemStack stack) {
        Item item = stack.m_41720_();
        return item == Items.f_42406_ ||
                item == Items.f_42580_ ||
                item == Items.f_42486_ ||
                item == Items.f_42659_;
    }
}
