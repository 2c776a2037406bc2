// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** The client started or stopped flying. */
public record ServerboundPlayerAbilitiesPacket(boolean m_134264_) implements Packet<ServerGamePacketListener> {
    public ServerboundPlayerAbilitiesPacket(Abilities abilities) {
        this(abilities.f_35935_);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(m_134264_ ? 2 : 0);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_6828_(this);
    }
}
