// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundClientCommandPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** The client asks the server to respawn its player (from the death screen). */
public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130068_(action);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_5617_(this);
    }

    /**
     * Has one value; the game's enum also has REQUEST_STATS after it.
     */
    public enum Action {
        PERFORM_RESPAWN
    }
}
