/*
 * Fires one-shot world effects the first time a usurper's art time crosses a beat of its current
 * cast. A weak map remembers each entity's last cast and time, and each call compares that time
 * with the new one. A changed cast or first sighting takes the current time as the previous one,
 * so nothing fires on that call. The only beat handled is KINGS_SUNDER's tick 26, which places a
 * crater and a rift along the blade's facing.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

/** Fires one-shot world effects when a cast's art time crosses its beats. */
public final class UsurperCues {
    private record Seen(UsurperChoreo.Cast cast, double t) {
    }

    /**
     * Weak keys let an entry go once nothing else holds the entity.
     */
    private static final Map<UsurperEntity, Seen> SEEN = new WeakHashMap<>();

    private UsurperCues() {
    }

    public static void tick(UsurperEntity entity, float pt) {
        UsurperChoreo.Cast cast = entity.cast();
        double time = MotionClock.artTime(entity, pt);
        Seen before = SEEN.get(entity);
        double prev = before != null && before.cast().equals(cast) ? before.t() : time;
        SEEN.put(entity, new Seen(cast, time));

        if (cast.art() == UsurperArt.KINGS_SUNDER && crossed(prev, time, 26)) {
            // Effects are placed from the pose at art time 25, one tick before the beat that fires
            // them.
            UsurperFrame f = UsurperChoreo.frame(cast, 25, 0);
            Vec3 tip = f.blade().tip();
            // Blade tip's horizontal position at the root's height.
            Vec3 at = new Vec3(tip.f_82479_, f.root().f_82480_, tip.f_82481_);
            double yaw = Math.toRadians(f.yaw());
            Vec3 dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            SiegebreakerFx.crater(at, 1.8, 1);
            // The rift runs 7 blocks along the facing from the crater.
            SiegebreakerFx.rift(at, at.m_82549_(dir.m_82490_(7)));
        }
    }

    private static boolean crossed(double before, double after, double beat) {
        // Fires only when time moves up across the beat: 25.6 to 26.1 fires, but 26 to 26.4 does
        // not.
        return before < beat && after >= beat;
    }
}
