/*
 * Receives server emphasis packets and applies or stores them. A cave-in draws a line of craters
 * at once, and a negative tick count triggers an immediate fire effect. Anything else is kept in a
 * static map, keyed by entity id with the world time it arrived, until DragonCommandFx consumes it
 * through take.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.dragontongue.DragonContext;
import com.example.mymod.dragontongue.DragonPackets;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Local physical emphasis sent by the server before the shared command arrives. */
public final class DragonContextFx {
    record Told(DragonContext context, int ticks, long at) {}

    /**
     * Holds one pending entry per entity id; a newer packet for the same entity replaces the older
     * one.
     */
    private static final Map<Integer, Told> TOLD = new HashMap<>();

    private DragonContextFx() {}

    static void clear() {
        TOLD.clear();
    }

    public static void accept(DragonPackets.Context packet) {
        DragonCastClient.world();
        Minecraft minecraft = Minecraft.m_91087_();
        DragonContext context = DragonContext.byId(packet.context());
        if (minecraft.f_91073_ == null || context == null) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        if (context == DragonContext.CAVE_IN) {
            Vec3 origin = new Vec3(packet.x(), packet.y(), packet.z());
            Vec3 end = new Vec3(packet.x2(), packet.y2(), packet.z2());
            // At least two. The loop runs craters + 1 times at fractions (i + 0.5)/(craters + 1),
            // all strictly between the ends: 5 gives six craters, from 0.5/6 to 5.5/6.
            int craters = Math.max(2, (int) (origin.m_82554_(end) / 2.2));
            for (int i = 0; i <= craters; i++) {
                SiegebreakerFx.crater(
                        origin.m_82549_(end.m_82546_(origin).m_82490_((i + 0.5) / (craters + 1.0))),
                        2.4, 0.9);
            }
            return;
        }
        Entity target = minecraft.f_91073_.m_6815_(packet.entityId());
        if (target == null) {
            return;
        }
        // Negative ticks mark a one-shot effect that is never stored; BURST starts its fire three
        // ticks later.
        if (packet.ticks() < 0) {
            if (context == DragonContext.BURST) {
                DragonFireFx.ignite(target, now + 3L, 1.0f, 60);
            }
            if (context == DragonContext.SEALED_FIRE) {
                DragonFireFx.ignite(target, now, 2.0f, 20);
            }
            return;
        }
        TOLD.put(packet.entityId(), new Told(context, packet.ticks(), now));
    }

    /** Removes the entity's pending emphasis; returns it only if at most 60 ticks old. */
    @Nullable static Told take(Entity entity) {
        // The entry is removed before the age check, so a stale entry is dropped as well as
        // ignored.
        Told told = TOLD.remove(entity.m_19879_());
        return told != null && entity.m_9236_().m_46467_() - told.at <= 60L
                ? told : null;
    }
}
