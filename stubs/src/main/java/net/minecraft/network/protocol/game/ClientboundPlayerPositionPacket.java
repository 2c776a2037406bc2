// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import java.util.Set;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

/**
 * Writes and handles nothing; the game's packet writes position, angles, relative flags and id.
 */
public record ClientboundPlayerPositionPacket(double m_132818_, double m_132821_, double m_132822_, float m_132823_, float m_132824_, Set<RelativeMovement> m_132826_, int m_132825_) implements Packet<ClientGamePacketListener> {
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
