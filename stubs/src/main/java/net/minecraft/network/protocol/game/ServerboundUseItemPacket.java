// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundUseItemPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client used the item in a hand (at the air). */
public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // The game also writes a sequence number after the hand.
        buf.m_130068_(hand);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_5760_(this);
    }
}
