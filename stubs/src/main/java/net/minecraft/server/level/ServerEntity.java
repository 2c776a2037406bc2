// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerEntity (plain replacement; the real game can't be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * What the players tracking an entity (those within its type's tracking range) are sent about it each tick, as the
 * chunk map's entity tracker does: relative moves, a teleport when it went far or landed/lifted, its motion when it
 * changed (or was knocked), every updateInterval ticks or on an impulse; its riders whenever they changed.
 */
public class ServerEntity {
    private static final Map<Entity, ServerEntity> TRACKED = new WeakHashMap<>();
    private final Entity entity;
    private Vec3 base;
    private Vec3 sentMotion = Vec3.f_82478_;
    private List<Entity> lastPassengers = List.of();
    private boolean wasOnGround;
    private int teleportDelay;
    private int tickCount;

    private ServerEntity(Entity entity) {
        this.entity = entity;
        this.base = entity.m_20182_();
        this.wasOnGround = entity.m_20096_();
    }

    /** The tracker's tick for a level, before its entities tick. */
    public static void tick(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.f_8906_ != null) {
                players.add(player);
            }
        }
        for (Entity entity : level.m_8583_()) {
            if (!entity.m_213877_()) {
                TRACKED.computeIfAbsent(entity, ServerEntity::new).sendChanges(players);
            }
        }
    }

    private void sendChanges(List<ServerPlayer> players) {
        List<ServerPlayer> seenBy = new ArrayList<>();
        double range = Math.min(entity.m_6095_().m_20681_() * 16, 144);
        for (ServerPlayer player : players) {
            double dx = player.m_20185_() - entity.m_20185_(), dz = player.m_20189_() - entity.m_20189_();
            // No spawn or removal packet is sent as a player comes into or leaves this range,
            // unlike the game, which sends one when it starts or stops tracking the entity.
            if (player != entity && dx * dx + dz * dz <= range * range) {
                seenBy.add(player);
            }
        }
        List<Entity> passengers = entity.m_20197_();
        if (!passengers.equals(lastPassengers)) {
            lastPassengers = passengers;
            send(seenBy, new ClientboundSetPassengersPacket(entity));
        }
        if (tickCount % entity.m_6095_().m_20682_() == 0 || entity.f_19812_) {
            ++teleportDelay;
            Vec3 position = entity.m_20182_();
            long dx = Math.round(position.f_82479_ * 4096.0D) - Math.round(base.f_82479_ * 4096.0D);
            long dy = Math.round(position.f_82480_ * 4096.0D) - Math.round(base.f_82480_ * 4096.0D);
            long dz = Math.round(position.f_82481_ * 4096.0D) - Math.round(base.f_82481_ * 4096.0D);
            boolean moved = position.m_82557_(base) >= 7.6293945E-6F || tickCount % 60 == 0;
            Packet<?> packet = null;
            if (tickCount > 0) {
                boolean far = dx < -32768L || dx > 32767L || dy < -32768L || dy > 32767L || dz < -32768L || dz > 32767L;
                if (far || teleportDelay > 400 || wasOnGround != entity.m_20096_()) {
                    wasOnGround = entity.m_20096_();
                    teleportDelay = 0;
                    packet = new ClientboundTeleportEntityPacket(entity);
                } else if (moved) {
                    // Only the position goes out here: rotation, head turns, entity data and
                    // attributes are never sent, unlike the game's tracker.
                    packet = new ClientboundMoveEntityPacket.Pos(entity.m_19879_(), (short) dx, (short) dy, (short) dz, entity.m_20096_());
                }
            }
            if (entity.m_6095_() != EntityType.f_20532_ && tickCount > 0) {
                Vec3 motion = entity.m_20184_();
                double change = motion.m_82557_(sentMotion);
                if (change > 1.0E-7D || change > 0.0D && motion.m_82556_() == 0.0D) {
                    sentMotion = motion;
                    send(seenBy, new ClientboundSetEntityMotionPacket(entity.m_19879_(), sentMotion));
                }
            }
            if (packet != null) {
                send(seenBy, packet);
            }
            if (moved) {
                base = position;
            }
            entity.f_19812_ = false;
        }
        ++tickCount;
        if (entity.f_19864_) {
            if (entity instanceof ServerPlayer player && player.f_8906_ != null) {
                seenBy.add(player);
            }
            send(seenBy, new ClientboundSetEntityMotionPacket(entity));
            entity.f_19864_ = false;
        }
    }

    private static void send(List<ServerPlayer> players, Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.f_8906_.m_9829_(packet);
        }
    }
}
