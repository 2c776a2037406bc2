/*
 * Plays the Doria ritual on a real client started in this JVM, driving the mouse handler as a
 * player would. Attack is held on the block below for 201 ticks; this must open the DoriaRangeMenu
 * on the server and the DoriaRangeScreen on the client, with a pending placement recorded. The
 * test then clicks the cancel widget by moving the cursor to its position in window pixels. Next
 * it holds again and leaves the screen open until the server times out. In both cases the pending
 * placement must be gone, the player's menu fields must match again and the client's screen must
 * be null.
 */
package com.example.mymod.doria;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.example.mymod.MyMod;
import com.example.mymod.Started;
import com.example.mymod.doria.client.DoriaRangeScreen;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** On a client: the ritual held on a block opens the range menu; its cancel button drops the pending placement and closes it;
 * left open, it times out and the server's close shuts the client's screen. */
@Tag("client")
class DoriaCancelTest {
    @Test
    void cancelDropsThePendingPlacementAndClosesTheScreen() throws Exception {
        StandInLauncher.Started client = StandInLauncher.start(true); // this class's own JVM, started as a client
        ServerPlayer player = client.player();
        // Standing at the centre of the block at y 63 with pitch 90 points the player's aim at the
        // block under his feet.
        player.m_6034_(0.5, 63, 0.5);
        player.m_146926_(90f);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(MyMod.DORIAS_CONSECRATION.get()));
        Started.tick(client, 1);
        Minecraft minecraft = Minecraft.m_91087_();
        Window window = minecraft.m_91268_();
        minecraft.f_91067_.onPress(window.m_85439_(), 0, InputConstants.PRESS, 0); // attack held on the block below
        // 201 ticks covers a 200-tick ritual plus one tick for the menu to open.
        Started.tick(client, 201);
        assertInstanceOf(DoriaRangeMenu.class, player.f_36096_);
        DoriaRangeScreen screen = assertInstanceOf(DoriaRangeScreen.class, minecraft.f_91080_);
        assertNotNull(DoriaRitualManager.pendingFor(player));
        // The button is released before the cancel click so that press and release do not overlap.
        minecraft.f_91067_.onPress(window.m_85439_(), 0, InputConstants.RELEASE, 0);
        // The cancel widget is found by its message string being exactly gui.cancel; orElseThrow
        // fails the test if the screen has no such widget.
        AbstractWidget cancel = screen.m_6702_().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.m_6035_().getString().equals("gui.cancel")).findFirst().orElseThrow();
        // the cursor moved over the cancel button (window pixels), then a click
        minecraft.f_91067_.m_91561_(window.m_85439_(), (cancel.m_252754_() + 5) * window.m_85449_(), (cancel.m_252907_() + 5) * window.m_85449_());
        minecraft.f_91067_.onPress(window.m_85439_(), 0, InputConstants.PRESS, 0);
        minecraft.f_91067_.onPress(window.m_85439_(), 0, InputConstants.RELEASE, 0);
        Started.tick(client, 1);
        assertNull(DoriaRitualManager.pendingFor(player), "the placement is dropped");
        // f_36096_ being the very object in f_36095_ again is how the test tells that the range
        // menu was closed on the server.
        assertSame(player.f_36095_, player.f_36096_);
        assertNull(minecraft.f_91080_, "the client's screen is closed");

        // Held again, then left open: the server drops the placement when it times out and closes the client's screen.
        minecraft.f_91067_.onPress(window.m_85439_(), 0, InputConstants.PRESS, 0);
        // A fresh 201-tick hold reopens the screen, showing that the cancel left nothing behind to
        // block a second ritual.
        Started.tick(client, 201);
        assertInstanceOf(DoriaRangeScreen.class, minecraft.f_91080_);
        minecraft.f_91067_.onPress(window.m_85439_(), 0, InputConstants.RELEASE, 0);
        // Within 602 ticks of leaving it open, the server must time out the placement and send a
        // close the client acts on.
        Started.tick(client, 602);
        assertNull(DoriaRitualManager.pendingFor(player));
        assertSame(player.f_36095_, player.f_36096_);
        assertNull(minecraft.f_91080_, "the server's close reached the client");
    }
}
