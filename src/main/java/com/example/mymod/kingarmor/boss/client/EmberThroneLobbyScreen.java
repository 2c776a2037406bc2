/*
 * Holds the first lobby snapshot until its EmberLobbyUi exists, then hands drawing, clicks,
 * scrolling and later snapshots to that object. It also serves as the UI's host: it sends room
 * actions to the server and reports the local player's id and name.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.client.lobby.EmberLobbyHost;
import com.example.mymod.kingarmor.boss.client.lobby.EmberLobbyUi;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lobby screen for the Ember Throne; drawing and input are delegated to {@link EmberLobbyUi}. */
public final class EmberThroneLobbyScreen extends Screen implements EmberLobbyHost {
    /**
     * Read only when the UI is built; after that, snapshots go straight to the UI.
     */
    private EmberThroneLobbySnapshotPacket pending;
    private EmberLobbyUi ui;

    public EmberThroneLobbyScreen(EmberThroneLobbySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_throne.title"));
        pending = snapshot;
    }

    public void applySnapshot(EmberThroneLobbySnapshotPacket snapshot) {
        if (ui == null) pending = snapshot; else ui.applySnapshot(snapshot);
    }

    @Override protected void m_7856_() {
        // Builds the UI once, from the pending snapshot. Later runs of this hook keep the existing
        // UI and its state.
        if (ui == null) ui = new EmberLobbyUi(f_96541_, this, pending);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float frameTime) {
        // Draws nothing until the UI exists, and never calls the base screen's drawing.
        if (ui != null) ui.render(g, mouseX, mouseY);
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        return (ui != null && ui.mouseClicked(mouseX, mouseY, button)) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Without a UI, scroll events report unhandled and never reach the base screen.
        return ui != null && ui.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Tells the server the viewer left before the screen closes; the action carries no target.
     */
    @Override public void m_7379_() {
        send(EmberThroneRoomAction.CLOSE, null);
        super.m_7379_();
    }

    @Override public void send(EmberThroneRoomAction action, @Nullable UUID target) {
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(action, target));
    }

    /**
     * Falls back to a fixed id, and viewerName to an empty name, when there is no client player,
     * so the UI always gets a value.
     */
    @Override public UUID viewerId() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_20148_()
                : new UUID(0L, 0L);
    }

    @Override public String viewerName() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_36316_().getName()
                : "";
    }
}
