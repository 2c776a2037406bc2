// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/** The client started breaking a block (at its face), or let go of the item it was using. */
public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet<ServerGamePacketListener> {
    /**
     * Holds two of the game's seven actions, so RELEASE_USE_ITEM's ordinal is 1 here but 5 there.
     */
    public enum Action {
        START_DESTROY_BLOCK, RELEASE_USE_ITEM
    }

    /**
     * Writes no trailing sequence number, which the game's packet sends.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130064_(pos);
        buf.m_130068_(direction);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_7502_(this);
    }
}
