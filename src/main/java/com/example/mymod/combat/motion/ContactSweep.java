/*
 * Tracks the contacts of one move attempt. Each tick the caller runs beginTick to snapshot the
 * mover's m_20182_ value and yaw. It then runs candidates to widen the entity search around the
 * swept blade, and test to decide whether a target is touched and claim it for the current strike.
 * damage runs the ordinary damage callback and records the strike's outcome on the shared
 * MoveAttempt. While that callback runs, a thread-local Resolution lets the static
 * ShieldBlockEvent handler mark the strike as blocked.
 */
package com.example.mymod.combat.motion;

import com.example.mymod.combat.ParryLedger;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns one move attempt's contact state. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ContactSweep {
    /**
     * The sweep, strike index and target of the damage call now running on this thread.
     */
    private record Resolution(ContactSweep sweep, int strike, LivingEntity target) {}

    /**
     * A damage call made inside another damage call saves the outer Resolution and restores it
     * when it finishes, so the handler always sees the innermost one.
     */
    private static final ThreadLocal<Resolution> RESOLVING = new ThreadLocal<>();
    private final MoveTimeline timeline;
    private final double scale;
    /**
     * Sized to the timeline's strike count, so indices from contactIndex address its per-strike
     * slots.
     */
    public final MoveAttempt attempt;
    /**
     * Null until the first beginTick; candidates and test then fall back to the current m_20182_
     * value, which makes the sweep zero-length.
     */
    private Vec3 before;
    private float yaw;

    public ContactSweep(MoveTimeline timeline, UUID owner, double scale) {
        this.timeline = timeline;
        this.scale = scale;
        this.attempt = new MoveAttempt(owner, timeline.strikes().size());
    }

    /**
     * Must run before candidates and test each tick, because the sweep spans from this snapshot to
     * wherever the mover is when they are called.
     */
    public void beginTick(LivingEntity self) { before = self.m_20182_(); yaw = self.m_146908_(); }

    public List<LivingEntity> candidates(BiFunction<Vec3, Double, List<LivingEntity>> nearby,
                                         LivingEntity self, int tick, Vec3 ordinaryCenter, double ordinaryRadius) {
        if (!MoveMotion.SWEEP_ENABLED) return nearby.apply(ordinaryCenter, ordinaryRadius);
        Vec3 previous = before == null ? self.m_20182_() : before;
        // The search centre is taken between the snapshot and the current value with factor 0.5.
        Vec3 center = previous.m_165921_(self.m_20182_(), 0.5);
        double radius = 0.0;
        var path = WeaponPath.load(timeline.id());
        // Samples the five path points at tick-1, -0.75, -0.5, -0.25 and tick, the same span that
        // touches tests. The radius keeps the largest horizontal extent (x,z) of root, tip and
        // edge points, times scale.
        for (int i = 0; i <= 4; i++) {
            var s = path.at(tick - 1 + i / 4.0);
            radius = Math.max(radius, Math.max(Math.hypot(s.root().x(), s.root().z()),
                    Math.hypot(s.tip().x(), s.tip().z())) * scale);
            if (s.edgeRoot() != null) radius = Math.max(radius, Math.max(Math.hypot(s.edgeRoot().x(), s.edgeRoot().z()),
                    Math.hypot(s.edgeTip().x(), s.edgeTip().z())) * scale);
        }
        var wake = MoveMotion.wakeOf(self);
        // Adds half the travel distance, path radius, wake reach and radius, the 0.12 blade radius
        // and a 1.0 margin; a KING wake at scale 1 alone adds 1.6+0.9+0.12+1.0 = 3.62.
        return nearby.apply(center, previous.m_82554_(self.m_20182_()) / 2.0 + radius
                + wake.reach() * scale + wake.radius() + 0.12 + 1.0);
    }

    public boolean test(LivingEntity self, LivingEntity target, int tick, boolean ordinaryHit) {
        int index = timeline.contactIndex(tick);
        // Outside every contact window nothing can be hit.
        if (index < 0) return false;
        boolean swept = MoveMotion.SWEEP_ENABLED ? MoveMotion.touches(WeaponPath.load(timeline.id()), tick,
                MoveMotion.point(before == null ? self.m_20182_() : before), yaw,
                MoveMotion.point(self.m_20182_()), self.m_146908_(), scale, target.m_20191_(),
                MoveMotion.wakeOf(self)) : ordinaryHit;
        // claim runs only after a touch, so a miss does not use up the target's single hit for
        // this strike.
        return swept && attempt.claim(index, target.m_20148_());
    }

    public boolean damage(LivingEntity target, int tick, BooleanSupplier ordinaryDamage) {
        int strike = timeline.contactIndex(tick);
        Resolution previous = RESOLVING.get();
        ParryLedger.consume(target);   // discard any parry recorded before this resolution
        RESOLVING.set(new Resolution(this, strike, target));
        try {
            boolean hit = ordinaryDamage.getAsBoolean();
            // The second consume's result is passed as shieldBlocked, so only a parry recorded
            // while the callback ran counts.
            attempt.record(strike, target.m_20148_(), hit, ParryLedger.consume(target));
            return hit;
        } finally {
            // Restoring in finally keeps an outer resolution visible to blocked even if the
            // callback throws.
            if (previous == null) RESOLVING.remove();
            else RESOLVING.set(previous);
        }
    }

    @SubscribeEvent
    public static void blocked(ShieldBlockEvent event) {
        Resolution current = RESOLVING.get();
        // Requires the very same target object and positive blocked damage. MoveAttempt.record
        // then keeps BLOCKED even when the damage callback later reports a landed hit.
        if (current != null && current.target == event.getEntity() && event.getBlockedDamage() > 0)
            current.sweep.attempt.record(current.strike, current.target.m_20148_(), false, true);
    }
}
