/*
 * Drives the loot token flow end to end in a client JVM. Server-side steps act on the player
 * directly or arrive as the mod's packets. After each send, one tick of the integrated server and
 * the client lets the answer reach the screen. The test then checks the server's warehouse state
 * (active batch and its entries) against the token count the client screen shows, which it reads
 * by reflection. The order matters: a draw only counts with the token menu open, a second draw is
 * refused while a batch is open, and claiming ends the batch.
 */
package com.example.mymod.LootToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.LootToken.client.WarpUi;
import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RequestLootPacket;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The token opens its menu (and, on this process's client, its screen); a draw consumes tokens into the open batch
 * and sends the result to the screen; the batch is claimed into the inventory; closing the screen closes the server's menu.
 */
@Tag("client")
class LootTokenDrawTest {
    /**
     * Set once for the class; send and Started.tick need it to advance the integrated server and
     * the client together.
     */
    private static StandInLauncher.Started client;

    @BeforeAll
    static void startAsClient() throws Exception {
        client = StandInLauncher.start(true); // this class's own JVM, started as a client
    }

    /** The count of tokens the client's screen shows, as the last packet from the server set it. */
    private static int shownTokens() throws ReflectiveOperationException {
        // Fails the test unless the current screen is a LootTokenScreen. The count comes from the
        // screen's private ui field and then that object's private tokenCount, so renaming either
        // field breaks this helper.
        LootTokenScreen screen = assertInstanceOf(LootTokenScreen.class, Minecraft.m_91087_().f_91080_);
        Field ui = LootTokenScreen.class.getDeclaredField("ui");
        ui.setAccessible(true);
        Field tokens = WarpUi.class.getDeclaredField("tokenCount");
        tokens.setAccessible(true);
        return tokens.getInt(ui.get(screen));
    }

    private static LootWarehouseData warehouse(ServerPlayer player) {
        // orElseThrow makes a missing player-data capability fail the test here, not later with a
        // null.
        return PlayerDataAccess.get(player).resolve().orElseThrow().getLootWarehouse();
    }

    private static void send(Object packet) {
        ModMessages.sendToServer(packet);
        Started.tick(client, 1); // the server's answer reaches the screen at the client's tick
    }

    @Test
    void drawOneThenClaimIt() throws ReflectiveOperationException {
        ServerPlayer player = Started.player();
        // Empties the inventory and closes any open container, so the first request meets no token
        // menu and the counts below start from zero.
        player.m_150109_().m_6211_();
        player.m_9230_();
        // Two tokens: enough for a draw of 1, too few for a draw of 5.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.LOOT_TOKEN.get(), 2));
        // without the token's menu, nothing is drawn
        send(new RequestLootPacket(1, LootTokenPools.NORMAL_POOL_ID));
        assertFalse(warehouse(player).hasActiveBatch());

        MyMod.LOOT_TOKEN.get().m_7203_(Started.level(), player, InteractionHand.MAIN_HAND);
        Started.tick(client, 1);
        assertInstanceOf(LootTokenMenu.class, player.f_36096_);
        // Asks for five draws while holding two tokens. There is still no batch and the screen
        // still shows 2, so a request the player cannot pay for changes nothing.
        send(new RequestLootPacket(5, LootTokenPools.NORMAL_POOL_ID));
        assertFalse(warehouse(player).hasActiveBatch());
        assertEquals(2, shownTokens());
        // A draw of one costs one token (2 → 1) and opens a batch with a single entry.
        send(new RequestLootPacket(1, LootTokenPools.NORMAL_POOL_ID));
        assertTrue(warehouse(player).hasActiveBatch());
        assertEquals(1, shownTokens(), "the draw's result reached the screen");
        assertEquals(1, warehouse(player).activeEntries().size());
        // Kept so the claim can be checked as held + before.
        int before = warehouse(player).activeEntries().get(0).count();
        // a second draw is refused while the batch is open
        send(new RequestLootPacket(1, LootTokenPools.NORMAL_POOL_ID));
        assertEquals(1, warehouse(player).activeEntries().size());

        // Counts the reward's item already in the inventory before claiming, so the claim must add
        // exactly the entry's count.
        ItemStack reward = warehouse(player).activeEntries().get(0).template();
        int held = player.m_150109_().m_18947_(reward.m_41720_());
        send(new LootWarehouseActionPacket(LootWarehouseActionPacket.Action.CLAIM_CURRENT));
        assertFalse(warehouse(player).hasActiveBatch());
        assertEquals(held + before, player.m_150109_().m_18947_(reward.m_41720_()));
        // closing the screen (Escape) closes the server's menu too
        Minecraft.m_91087_().f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(Minecraft.m_91087_().f_91080_);
        // The open container menu is the player's base menu again, which shows the token menu was
        // closed on the server as well.
        assertSame(player.f_36095_, player.f_36096_);
        // Clears the rewards so they do not carry over into other tests in this JVM.
        player.m_150109_().m_6211_();
    }
}
