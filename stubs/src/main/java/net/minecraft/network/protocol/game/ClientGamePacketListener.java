// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientGamePacketListener (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void m_7616_(ClientboundGameEventPacket packet);

    void m_5498_(ClientboundUpdateAdvancementsPacket packet);

    void m_7776_(ClientboundContainerClosePacket packet);

    void m_7992_(ClientboundRespawnPacket packet);
    void m_7338_(ClientboundPlayerAbilitiesPacket packet);
    void m_5729_(ClientboundSetPassengersPacket packet);
    void m_7413_(ClientboundCustomPayloadPacket packet);
    void m_7701_(ClientboundCooldownPacket packet);
}
