package com.example.mymod.doria;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.doria.client.DoriaRangeScreen;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaMenuActionPacket;
import com.example.mymod.networking.DoriaRitualInputPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** J42 on a client: cancel in the range menu drops the pending placement, and the server's close shuts the client's screen. */
@Tag("client")
class DoriaCancelTest {
    @Test
    void cancelDropsThePendingPlacementAndClosesTheScreen() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        ServerPlayer player = client.player();
        player.m_6034_(0.5, 63, 0.5);
        player.m_146926_(90f);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DORIAS_CONSECRATION.get()));
        Started.tick(client, 1);
        ModMessages.sendToServer(new DoriaRitualInputPacket(DoriaRitualInputPacket.Action.START, new BlockPos(0, 62, 0)));
        Started.tick(client, 201);
        DoriaRangeMenu menu = assertInstanceOf(DoriaRangeMenu.class, player.f_36096_);
        assertInstanceOf(DoriaRangeScreen.class, Minecraft.m_91087_().f_91080_);
        assertNotNull(DoriaRitualManager.pendingFor(player));
        // what the screen's cancel button sends
        ModMessages.sendToServer(new DoriaMenuActionPacket(DoriaMenuActionPacket.Action.CANCEL_RANGE, 0,
                menu.f_38840_, menu.m_182424_(), menu.menuSessionId()));
        Started.tick(client, 1);
        assertNull(DoriaRitualManager.pendingFor(player), "the placement is dropped");
        assertSame(player.f_36095_, player.f_36096_);
        assertNull(Minecraft.m_91087_().f_91080_, "the client's screen is closed");
    }
}
