// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundAddEntityPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundAddEntityPacket(int m_131496_, UUID m_131499_, double m_131500_, double m_131501_, double m_131502_) implements Packet<ClientGamePacketListener> {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20148_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    /**
     * Writes nothing and handles nothing here; the game's packet writes the entity's id, UUID,
     * type, position and motion, then handles itself.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
