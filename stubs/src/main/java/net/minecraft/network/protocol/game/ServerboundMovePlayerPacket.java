// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket (plain replacement; the real game can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    protected final double f_134118_;
    protected final double f_134119_;
    protected final double f_134120_;
    protected final float f_134121_;
    protected final float f_134122_;
    protected final boolean f_134123_;
    protected final boolean f_134124_;
    protected final boolean f_134125_;

    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
            boolean hasPos, boolean hasRot) {
        this.f_134118_ = x;
        this.f_134119_ = y;
        this.f_134120_ = z;
        this.f_134121_ = yRot;
        this.f_134122_ = xRot;
        this.f_134123_ = onGround;
        this.f_134124_ = hasPos;
        this.f_134125_ = hasRot;
    }

    public double m_134129_(double fallback) {
        return f_134124_ ? f_134118_ : fallback;
    }

    public double m_134140_(double fallback) {
        return f_134124_ ? f_134119_ : fallback;
    }

    public double m_134146_(double fallback) {
        return f_134124_ ? f_134120_ : fallback;
    }

    public float m_134131_(float fallback) {
        return f_134125_ ? f_134121_ : fallback;
    }

    public float m_134142_(float fallback) {
        return f_134125_ ? f_134122_ : fallback;
    }

    public boolean m_134139_() {
        return f_134123_;
    }

    /**
     * Writes every field whatever the two has-flags say; the game's Pos writes only the position
     * and its Rot only the angles, each followed by the ground flag, so these bytes do not match
     * theirs.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeDouble(f_134118_);
        buf.writeDouble(f_134119_);
        buf.writeDouble(f_134120_);
        buf.writeFloat(f_134121_);
        buf.writeFloat(f_134122_);
        buf.writeBoolean(f_134123_);
    }

    @Override
    public void m_5797_(ServerGamePacketListener listener) {
        listener.m_7185_(this);
    }

    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround) {
            super(x, y, z, 0.0F, 0.0F, onGround, true, false);
        }
    }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) {
            super(x, y, z, yRot, xRot, onGround, true, true);
        }
    }

    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround) {
            super(0.0D, 0.0D, 0.0D, yRot, xRot, onGround, false, true);
        }
    }
}
