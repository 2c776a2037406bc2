package com.example.mymod.LootToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RequestLootPacket;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** J35: the token opens its menu; a draw consumes tokens into the open batch, which is claimed into the inventory. */
class LootTokenDrawTest {
    private static LootWarehouseData warehouse(ServerPlayer player) {
        return PlayerDataAccess.get(player).resolve().orElseThrow().getLootWarehouse();
    }

    private static void send(Object packet) {
        ModMessages.sendToServer(packet);
        Started.tick(1);
    }

    @Test
    void drawOneThenClaimIt() {
        ServerPlayer player = Started.player();
        player.m_150109_().m_6211_();
        player.m_9230_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.LOOT_TOKEN.get(), 2));
        // without the token's menu, nothing is drawn
        send(new RequestLootPacket(1, LootTokenPools.NORMAL_POOL_ID));
        assertFalse(warehouse(player).hasActiveBatch());

        MyMod.LOOT_TOKEN.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
        assertInstanceOf(LootTokenMenu.class, player.f_36096_);
        send(new RequestLootPacket(5, LootTokenPools.NORMAL_POOL_ID));
        assertFalse(warehouse(player).hasActiveBatch());
        send(new RequestLootPacket(1, LootTokenPools.NORMAL_POOL_ID));
        assertTrue(warehouse(player).hasActiveBatch());
        assertEquals(1, warehouse(player).activeEntries().size());
        int before = warehouse(player).activeEntries().get(0).count();
        // a second draw is refused while the batch is open
        send(new RequestLootPacket(1, LootTokenPools.NORMAL_POOL_ID));
        assertEquals(1, warehouse(player).activeEntries().size());

        ItemStack reward = warehouse(player).activeEntries().get(0).template();
        int held = player.m_150109_().m_18947_(reward.m_41720_());
        send(new LootWarehouseActionPacket(LootWarehouseActionPacket.Action.CLAIM_CURRENT));
        assertFalse(warehouse(player).hasActiveBatch());
        assertEquals(held + before, player.m_150109_().m_18947_(reward.m_41720_()));
        player.m_9230_();
        player.m_150109_().m_6211_();
    }
}
