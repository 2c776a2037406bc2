/*
 * Forwards drawing, clicks and scrolls to a GentlemanLobbyUi and sends the UI's actions to the
 * server as action packets. A lobby packet from the server either updates the open screen or, if
 * its open flag is set, opens a new one. A snapshot that arrives before the UI exists is kept as
 * pending and used to build the UI in init, while later snapshots go straight to applySnapshot.
 * Taking the screen down always sends a CLOSE action.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;
import com.example.mymod.gentleman.client.lobby.GentlemanLobbyHost;
import com.example.mymod.gentleman.client.lobby.GentlemanLobbyUi;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Gentleman Knight's lobby screen.
 *
 * <p>This screen paints nothing itself; it forwards drawing and input to {@link GentlemanLobbyUi}
 * and sends the UI's actions to the server.
 */
public final class GentlemanLobbyScreen extends Screen implements GentlemanLobbyHost {

    /**
     * The newest snapshot not yet given to a UI; after init builds the UI it is not read again.
     */
    private GentlemanLobbyPacket pending;
    private GentlemanLobbyUi ui;

    public GentlemanLobbyScreen(GentlemanLobbyPacket first) {
        super(Component.m_237115_("gui.fantasyweapons.gentleman.title"));
        this.pending = first;
    }

    /** Routed from the packet handler: open fresh, or update the already-open screen. */
    public static void receive(GentlemanLobbyPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets without the open flag are dropped when no lobby screen is showing.
        if (mc.f_91080_ instanceof GentlemanLobbyScreen screen) screen.apply(packet);
        else if (packet.open()) mc.m_91152_(new GentlemanLobbyScreen(packet));
    }

    private void apply(GentlemanLobbyPacket packet) {
        if (ui == null) pending = packet;
        else ui.applySnapshot(packet);
    }

    @Override
    protected void m_7856_() {
        // Init runs again on resize, and this guard keeps the existing UI and its state.
        if (ui == null) ui = new GentlemanLobbyUi(this.f_96541_, this, pending);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Super render is not called, so the UI alone paints the screen.
        if (ui != null) ui.render(g, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The UI gets the click first; only an unhandled click reaches the default screen
        // handling.
        return (ui != null && ui.mouseClicked(mouseX, mouseY, button)) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling goes only to the UI, and nothing falls back to the default handler.
        return ui != null && ui.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the lobby is open.
        return false;
    }

    @Override
    public void m_7861_() {
        // This is the removal hook, so the server receives CLOSE however the screen leaves,
        // including when it is replaced by another screen.
        send(GentlemanActionPacket.Action.CLOSE, null);
        super.m_7861_();
    }

    @Override
    public void send(GentlemanActionPacket.Action action, @Nullable UUID target) {
        ModMessages.sendToServer(new GentlemanActionPacket(action, target));
    }

    @Override
    public UUID viewerId() {
        // Falls back to a UUID made of two zero longs when there is no client or no player.
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_20148_() : new UUID(0L, 0L);
    }

    @Override
    public void close() {
        // Uses the screen's standard close path, which ends in the removal hook above and its
        // CLOSE message.
        m_7379_();
    }
}
