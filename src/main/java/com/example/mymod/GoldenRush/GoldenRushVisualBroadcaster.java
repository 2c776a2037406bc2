/*
 * Packs a Golden Rush visual event into a packet and sends it to every client within 112 blocks of
 * its origin in the same dimension. The shorter overload sends an empty hit-id array. The
 * direction is normalised before packing, and a null source is encoded as entity id -1.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.networking.GoldenRushVisualPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class GoldenRushVisualBroadcaster {
    private static final double BROADCAST_RADIUS = 112.0D;

    private GoldenRushVisualBroadcaster() {
    }

    public static void send(ServerLevel level, Entity source, byte type, Vec3 origin, Vec3 direction, float charge,
                            int hitCount) {
        send(level, source, type, origin, direction, charge, hitCount, new int[0]);
    }

    public static void send(ServerLevel level, Entity source, byte type, Vec3 origin, Vec3 direction, float charge,
                            int hitCount, int... hitEntityIds) {
        // A squared length under 1.0E-6 is too short to normalise reliably, so a unit +Z vector is
        // used instead.
        Vec3 safeDirection = direction.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.m_82541_();
        // Each packet also carries a fresh value from the level's random source.
        GoldenRushVisualPacket packet = new GoldenRushVisualPacket(
                type,
                source == null ? -1 : source.m_19879_(),
                origin.f_82479_, origin.f_82480_, origin.f_82481_,
                (float) safeDirection.f_82479_, (float) safeDirection.f_82480_, (float) safeDirection.f_82481_,
                charge, hitCount, level.m_213780_().m_188505_(), hitEntityIds
        );
        ModMessages.sendToAllAround(packet, level.m_46472_(), origin.f_82479_, origin.f_82480_, origin.f_82481_, BROADCAST_RADIUS);
    }
}
