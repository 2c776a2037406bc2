// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerGamePacketListener (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Only twelve handlers; the game's listener also has chat, swing and many other serverbound
 * handlers.
 */
public interface ServerGamePacketListener extends PacketListener {
    void m_7376_(ServerboundAcceptTeleportationPacket packet);

    void m_7185_(ServerboundMovePlayerPacket packet);

    void m_5964_(ServerboundSetCreativeModeSlotPacket packet);

    void m_7951_(ServerboundContainerClosePacket packet);

    void m_5681_(ServerboundPlayerCommandPacket packet);

    void m_6946_(ServerboundInteractPacket packet);

    void m_5760_(ServerboundUseItemPacket packet);

    void m_6371_(ServerboundUseItemOnPacket packet);

    void m_7502_(ServerboundPlayerActionPacket packet);

    void m_5617_(ServerboundClientCommandPacket packet);
    void m_6828_(ServerboundPlayerAbilitiesPacket packet);
    void m_5918_(ServerboundPlayerInputPacket packet);
}
