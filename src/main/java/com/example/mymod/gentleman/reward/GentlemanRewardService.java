/*
 * Runs the gentleman shop's medal economy on the server: it awards medals for a clear, opens the
 * shop, and checks and carries out purchases. Opening and every purchase attempt with a known
 * offer id end by sending the player a GentlemanShopSnapshotPacket with their current medal total,
 * so the client screen follows their inventory. Medals are ordinary inventory items: countMedals
 * adds them up across all slots and spendMedals removes them slot by slot.
 */
package com.example.mymod.gentleman.reward;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberThroneRewardService;
import com.example.mymod.networking.ModMessages;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class GentlemanRewardService {
    public static final int CLEAR_MEDALS = 2;
    public static final double LANCE_DIRECT_CHANCE = 0.01;

    private GentlemanRewardService() {}

    public static void grantClearRewards(ServerPlayer player, boolean firstClear) {
        EmberThroneRewardService.giveSafely(player, new ItemStack((ItemLike) MyMod.GENTLEMAN_MEDAL.get(), CLEAR_MEDALS));
        player.m_213846_(Component.m_237110_("message.fantasyweapons.gentleman_shop.cleared", CLEAR_MEDALS)
                .m_130940_(ChatFormatting.GOLD));
        // One roll per clear: nextDouble below 0.01 gives an extra lance, about one clear in a
        // hundred.
        if (player.m_217043_().m_188500_() < LANCE_DIRECT_CHANCE) {
            EmberThroneRewardService.giveSafely(player, new ItemStack((ItemLike) MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
            player.m_213846_(Component.m_237115_("message.fantasyweapons.gentleman_shop.lance_bonus")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    public static void openShop(ServerPlayer player, String shopkeeperName) {
        send(player, true, shopkeeperName);
    }

    public static void purchase(ServerPlayer player, String offerId) {
        GentlemanRewardOffer offer = GentlemanRewardOffer.byId(offerId).orElse(null);
        // An unknown offer id is dropped without any reply.
        if (offer == null) return;
        int available = countMedals(player);
        if (available < offer.cost()) {
            // Shown on the action bar. The snapshot sent after it refreshes the count without
            // reopening the screen.
            player.m_5661_(Component.m_237110_(
                    "message.fantasyweapons.gentleman_shop.insufficient", offer.cost()), true);
            send(player, false, "");
            return;
        }
        // spendMedals checks the count again before taking anything, so if it fails no reward is
        // given.
        if (!spendMedals(player, offer.cost())) return;

        switch (offer) {
            // Myriad stones come as a stack of 10 per purchase, and the lance as a single item.
            case MYRIAD_STONES -> EmberThroneRewardService.giveSafely(player,
                    new ItemStack((ItemLike) MyMod.MYRIAD_STONE.get(), 10));
            case LANCE -> EmberThroneRewardService.giveSafely(player,
                    new ItemStack((ItemLike) MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.6f, 1.35f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.0f, 1.1f);
        player.m_5661_(Component.m_237110_("message.fantasyweapons.gentleman_shop.purchased",
                Component.m_237115_(offer.titleKey())).m_130940_(ChatFormatting.GOLD), false);
        send(player, false, "");
    }

    public static int countMedals(ServerPlayer player) {
        int count = 0;
        // Walks every slot the inventory container reports and adds up the sizes of the medal
        // stacks.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(MyMod.GENTLEMAN_MEDAL.get())) count += stack.m_41613_();
        }
        return count;
    }

    private static boolean spendMedals(ServerPlayer player, int amount) {
        if (countMedals(player) < amount) return false;
        int remaining = amount;
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_150930_(MyMod.GENTLEMAN_MEDAL.get())) continue;
            // Takes from slots in order: paying 10 with 4 medals in slot 0 and 8 in slot 3 empties
            // slot 0 and leaves 2 in slot 3.
            int used = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(used);
            remaining -= used;
        }
        // Marks the inventory changed once, after all the shrinks.
        player.m_150109_().m_6596_();
        return remaining == 0;
    }

    private static void send(ServerPlayer player, boolean open, String shopkeeperName) {
        // The unavailable set is always sent empty from here.
        ModMessages.sendToPlayer(new GentlemanShopSnapshotPacket(open, countMedals(player), Set.of(), shopkeeperName), player);
    }
}
