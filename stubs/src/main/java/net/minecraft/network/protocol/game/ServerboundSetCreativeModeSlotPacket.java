// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(int m_134561_, ItemStack m_134564_) implements Packet<ServerGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeShort(m_134561_);
        buf.m_130055_(m_134564_);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_5964_(this);
    }
}
