// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/** The client used a hand on the block it looks at. */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130068_(hand);
        // The game also writes the hit offset, inside flag and a sequence number.
        buf.m_130064_(hit.m_82425_());
        buf.m_130068_(hit.m_82434_());
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_6371_(this);
    }
}
