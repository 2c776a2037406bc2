// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (plain replacement; the real game can't be had here).
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

/** The server side of a player's connection: packets out go to the connection, packets in are handled here. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private int awaitingTeleport;
    private double expectedX;
    private double expectedY;
    private double expectedZ;
    private boolean teleportPending;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        connection.m_129505_(this);
    }

    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        m_9780_(x, y, z, yRot, xRot, Set.of());
    }

    /**
     * Moves the player and tells the client, which answers with the teleport id; the coordinates named relative
     * are sent as changes from where the player stood.
     */
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double dx = relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() : 0.0D;
        double dy = relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() : 0.0D;
        double dz = relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() : 0.0D;
        float dyRot = relative.contains(RelativeMovement.Y_ROT) ? f_9743_.m_146908_() : 0.0F;
        float dxRot = relative.contains(RelativeMovement.X_ROT) ? f_9743_.m_146909_() : 0.0F;
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        expectedX = x;
        expectedY = y;
        expectedZ = z;
        teleportPending = true;
        if (++awaitingTeleport == Integer.MAX_VALUE) {
            awaitingTeleport = 0;
        }
        m_9829_(new ClientboundPlayerPositionPacket(x - dx, y - dy, z - dz, yRot - dyRot, xRot - dxRot, relative, awaitingTeleport));
    }

    @Override
    public void m_7376_(ServerboundAcceptTeleportationPacket packet) {
        if (packet.m_134282_() == awaitingTeleport) {
            teleportPending = false;
            f_9743_.m_6021_(expectedX, expectedY, expectedZ);
        }
    }

    @Override
    public void m_7185_(ServerboundMovePlayerPacket packet) {
        if (teleportPending) {
            return;
        }
        f_9743_.m_7678_(packet.m_134129_(f_9743_.m_20185_()), packet.m_134140_(f_9743_.m_20186_()), packet.m_134146_(f_9743_.m_20189_()),
                packet.m_134131_(f_9743_.m_146908_()), packet.m_134142_(f_9743_.m_146909_()));
    }

    /** The connection's tick: the position the server last accepted becomes where the player stands. */
    public void m_9933_() {
        expectedX = f_9743_.m_20185_();
        expectedY = f_9743_.m_20186_();
        expectedZ = f_9743_.m_20189_();
    }
}
