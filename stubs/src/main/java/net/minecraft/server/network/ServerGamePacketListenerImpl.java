// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (plain replacement; the real game can't be had here).
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The server side of a player's connection: packets out go to the connection, packets in are handled here. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private int awaitingTeleport;
    private double expectedX;
    private double expectedY;
    private double expectedZ;
    private boolean teleportPending;
    private boolean f_9736_;
    private int aboveGroundTickCount;
    /** The start's own connection: the stand-in does his client's part (moving by his motion, acknowledging teleports). */
    private final boolean standInClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
        this.standInClient = server.m_129919_().accepted(connection);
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
        if (standInClient) { // the start's client takes the position and answers with its id
            m_7376_(new ServerboundAcceptTeleportationPacket(awaitingTeleport));
        }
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
        double fromY = f_9743_.m_20186_();
        f_9743_.m_7678_(packet.m_134129_(f_9743_.m_20185_()), packet.m_134140_(f_9743_.m_20186_()), packet.m_134146_(f_9743_.m_20189_()),
                packet.m_134131_(f_9743_.m_146908_()), packet.m_134142_(f_9743_.m_146909_()));
        // The client floats when it did not come down, may not fly, and stands on nothing.
        f_9736_ = f_9743_.m_20186_() - fromY >= -0.03125D && !f_9743_.m_5833_() && !f_9743_.f_8924_.m_129915_()
                && !f_9743_.m_150110_().f_35936_ && !f_9743_.m_21023_(MobEffects.f_19620_) && !f_9743_.m_21255_()
                && noBlocksAround();
    }

    private boolean noBlocksAround() {
        AABB box = f_9743_.m_20191_().m_82400_(0.0625D).m_82369_(new Vec3(0.0D, -0.55D, 0.0D));
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_))) {
            if (!f_9743_.m_9236_().m_8055_(pos).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /** handleSetCreativeModeSlot: a creative player's client sets an inventory menu slot, or drops the stack (negative slot). */
    @Override
    public void m_5964_(ServerboundSetCreativeModeSlotPacket packet) {
        if (!f_9743_.m_7500_()) {
            return;
        }
        ItemStack stack = packet.m_134564_();
        boolean valid = stack.m_41619_() || stack.m_41773_() >= 0 && stack.m_41613_() <= 64;
        if (packet.m_134561_() >= 1 && packet.m_134561_() <= 45 && valid) {
            f_9743_.f_36095_.m_38853_(packet.m_134561_()).m_269060_(stack);
            f_9743_.f_36095_.m_38946_();
        } else if (packet.m_134561_() < 0 && valid && !stack.m_41619_()) {
            f_9743_.m_36176_(stack, true);
        }
    }

    /** handleContainerClose: the client closed its screen, so the player's open menu closes. */
    @Override
    public void m_7951_(ServerboundContainerClosePacket packet) {
        f_9743_.m_9230_();
    }

    /** disconnect: the client is told why and the connection closes; the player leaves the server. */
    public void m_9942_(Component reason) {
        f_9742_.m_129507_(reason);
        f_9743_.f_8924_.m_6846_().m_11286_(f_9743_);
    }

    /**
     * The connection's tick (every server tick): the position the server last accepted becomes where the player stands;
     * the player's own tick (doTick) runs and moves him nowhere (absMoveTo back, his client moves him); a client
     * floating over nothing for more than 80 ticks is kicked. On the start's own connection the move of his tick stands:
     * his client makes the same move from the same motion (collision, gravity, drag, fall distance) and reports it.
     */
    public void m_9933_() {
        if (!teleportPending) {
            expectedX = f_9743_.m_20185_();
            expectedY = f_9743_.m_20186_();
            expectedZ = f_9743_.m_20189_();
        }
        double x = f_9743_.m_20185_(), y = f_9743_.m_20186_(), z = f_9743_.m_20189_();
        net.minecraft.world.level.Level before = f_9743_.m_9236_();
        f_9743_.m_9240_();
        if (!standInClient && !f_9743_.m_213877_() && f_9743_.m_9236_() == before) {
            f_9743_.m_19890_(x, y, z, f_9743_.m_146908_(), f_9743_.m_146909_());
        }
        if (f_9736_ && !f_9743_.m_5803_() && !f_9743_.m_20159_() && !f_9743_.m_21224_()) {
            if (++aboveGroundTickCount > 80) {
                m_9942_(Component.m_237115_("multiplayer.disconnect.flying"));
            }
        } else {
            f_9736_ = false;
            aboveGroundTickCount = 0;
        }
    }
}
