// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundMoveEntityPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class ClientboundMoveEntityPacket implements Packet<ClientGamePacketListener> {
    protected final int f_132502_;

    protected ClientboundMoveEntityPacket(int entityId) {
        this.f_132502_ = entityId;
    }

    public Entity m_132519_(Level level) {
        return level.m_6815_(f_132502_);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(f_132502_);
    }

    /**
     * Handles nothing here; the game's packet passes itself to the listener's move-entity handler,
     * and its base class writes nothing.
     */
    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }

    /** A move by a small offset (in 1/4096 blocks) from where the client was last told the entity stands. */
    public static class Pos extends ClientboundMoveEntityPacket {
        private final short xa;
        private final short ya;
        private final short za;
        private final boolean onGround;

        public Pos(int entityId, short xa, short ya, short za, boolean onGround) {
            super(entityId);
            this.xa = xa;
            this.ya = ya;
            this.za = za;
            this.onGround = onGround;
        }

        @Override
        public void m_5779_(FriendlyByteBuf buf) {
            super.m_5779_(buf);
            buf.writeShort(xa);
            buf.writeShort(ya);
            buf.writeShort(za);
            buf.writeBoolean(onGround);
        }
    }
}
