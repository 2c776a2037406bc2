package com.example.mymod.GoldenRush.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cosmetic renderers for the hymn cast: diagonal thrusts of light per cast and
 * the {@link Choir} arc of lances shown while chanting.
 */
final class HymnRenderer {

    /** Reach of unaimed fan lances. */
    static final double REACH = 4.5;
    /** Thrust timing: travel, hold at the tip, then fade out. */
    static final double TRAVEL = 1.4;
    static final double HOLD = 0.8;
    static final double FADE = 3.2;
    /**
     * LIFE must equal TRAVEL + HOLD + FADE (1.4 + 0.8 + 3.2 = 5.4), so that a thrust is dropped
     * exactly when its fade completes. Change it together with them.
     */
    static final double LIFE = 5.4;

    /** Budget of aimed lances per cast. */
    static final int MAX_AIMED = 6;

    private HymnRenderer() {
    }

    // ── Choir: chant circle + arc + tolling strike ───────────────

    static final class Choir {
        final double startTick;
        /**
         * Negative means the chant is still running; any value from zero up marks when it stopped.
         */
        double stopTick = -1;
        /**
         * Far in the past, so before the first strike the flash is effectively zero and thrust
         * returns -1.
         */
        double lastStrike = -1000;
        double strikeDuration = 6;
        int strikeIndex;
        int tier;
        float ratio;

        Choir(double startTick) {
            this.startTick = startTick;
        }

        boolean chanting() {
            return stopTick < 0;
        }

        /** Rises after the chant starts, eases out after it stops. */
        float presence(double now) {
            float rise = RadianceBrush.span(now, startTick, 4);
            return stopTick < 0 ? rise : rise * (1 - RadianceBrush.span(now, stopTick, 5));
        }

        /** Decaying flash after the latest strike. */
        float strikeFlash(double now) {
            double age = now - lastStrike;
            // The flash is 1 at the strike and about 0.37 after 1.6 ticks.
            return age < 0 ? 0 : (float) Math.exp(-age / 1.6);
        }

        /** Progress through the current strike; -1 outside of it. */
        float thrust(double now) {
            double age = now - lastStrike;
            if (age < 0 || age > strikeDuration) {
                return -1;
            }
            return (float) (age / strikeDuration);
        }

        /** Chant has fully faded, or no event arrived for a long time. */
        boolean finished(double now) {
            double lastEvent = Math.max(startTick, lastStrike);
            // The 5 ticks match the fade-out window in presence. The 40-tick timeout retires a
            // choir whose stop never arrived.
            return (stopTick >= 0 && now > stopTick + 5) || now - lastEvent > 40;
        }
    }

    // ── Default cast: one diagonal thrust per bolt ───────────────

    /**
     * One spear of light: streaks from the caster out to its end point,
     * dwells briefly, fades. Unaimed thrusts spread into a fan; aimed
     * thrusts fly towards their target.
     */
    record Thrust(int actorId, Vec3 eye, Vec3 forward, Vec3 right, Vec3 up,
                  Vec3 dir, double side, double lift, double lead,
                  double reach, double spawn, int targetId, float ratio,
                  long seed, boolean close) {

        boolean aimed() {
            // Fan thrusts are built with -1, so any negative id means unaimed.
            return targetId >= 0;
        }

        /** Start point offset sideways, vertically and forwards from the origin. */
        Vec3 start(Vec3 origin) {
            Vec3 anchor = origin.m_82549_(right.m_82490_(side))
                    .m_82549_(up.m_82490_(lift));
            return anchor.m_82549_(forward.m_82490_(lead));
        }

        Vec3 end(Vec3 origin) {
            return origin.m_82549_(dir.m_82490_(reach));
        }

        boolean finished(double now) {
            // Matches the age cutoff in renderThrust.
            return now > spawn + LIFE;
        }
    }

    /** Fan breadth follows the intensity ratio. */
    static int fanCount(float ratio) {
        // Ratio 0 gives 2 lances, 0.5 gives 3 and 1 gives 5. Any ratio outside 0..1 is clamped
        // first.
        return Mth.m_14045_(2 + Mth.m_14143_(Mth.m_14036_(ratio, 0, 1) * 3.99F), 2, 5);
    }

    /**
     * Plans one cast's rays. Up to {@link #MAX_AIMED} targets get aimed lances;
     * the remaining rays form a diagonal fan around the aim axis, which shrinks
     * as more targets are aimed at.
     */
    static List<Thrust> plan(int actorId, Vec3 eye, Vec3 facingRaw, float ratio, int volleyIndex,
                             int combo, int[] targetIds, Vec3[] targetPoints, double now,
                             long seed, boolean close) {
        // A facing below the threshold is replaced by +Z, so the basis built below always has a
        // direction.
        Vec3 forward = facingRaw.m_82556_() < 1.0e-8 ? new Vec3(0, 0, 1) : facingRaw.m_82541_();
        Vec3 right = RadianceBrush.right(forward);
        Vec3 up = right.m_82537_(forward).m_82541_();
        // Even and odd combos sweep the fan in opposite directions.
        double alternate = (combo & 1) == 0 ? 1 : -1;
        // The fan half-angle runs from 0.26 to 0.46 radians.
        double half = 0.26 + 0.2 * Mth.m_14036_(ratio, 0, 1);
        // Volley indices up to 3 give 1.35 ticks of stagger, 4 gives 1.8, and 5 or more are capped
        // at 2.0.
        double spread = Math.min(2.0, Math.max(3, volleyIndex) * 0.45);
        List<Thrust> out = new ArrayList<>();
        int aimed = 0;
        for (int i = 0; i < targetIds.length && aimed < MAX_AIMED; i++) {
            Vec3 center = targetPoints[i];
            if (center == null) {
                continue;
            }
            Vec3 toTarget = center.m_82546_(eye);
            double aimDist = toTarget.m_82553_();
            // A target at the eye has no direction, and this floor keeps the division below away
            // from zero.
            if (aimDist < 0.001) {
                continue;
            }
            Vec3 aimDir = toTarget.m_82490_(1.0 / aimDist);
            // Scales the sideways component by the fan width and clamps it to ±0.5, the same range
            // fan offsets use. An aimed lance therefore spawns at the point in the sweep matching
            // its side.
            double bias = Mth.m_14008_(aimDir.m_82526_(right) / (2 * Math.sin(half)), -0.5, 0.5);
            double norm = alternate > 0 ? bias + 0.5 : 0.5 - bias;
            out.add(thrust(actorId, eye, forward, right, up, aimDir, bias, aimDist,
                    now + norm * spread, targetIds[i], ratio, seed, 101 + aimed * 7, close));
            aimed++;
        }
        // Every two aimed lances remove one fan lance, down to a floor of 1. For example, ratio 1
        // with 6 targets leaves 5 - 3 = 2.
        int fanCount = Math.max(1, fanCount(ratio) - aimed / 2);
        for (int i = 0; i < fanCount; i++) {
            // A lone fan lance points straight ahead and spawns mid-sweep.
            double offset = fanCount <= 1 ? 0 : (double) i / (fanCount - 1) - 0.5;
            double norm = offset * alternate;
            double yaw = -norm * 2 * half
                    + RadianceBrush.signedHash(seed, i * 5) * 0.04;
            double pitch = RadianceBrush.signedHash(seed, i * 5 + 1) * 0.07;
            Vec3 dir = RadianceBrush.rotate(RadianceBrush.rotate(forward, up, yaw),
                    right, pitch).m_82541_();
            double time = now + (fanCount <= 1 ? spread * 0.5 : (double) i / (fanCount - 1) * spread);
            out.add(thrust(actorId, eye, forward, right, up, dir, norm, REACH,
                    time, -1, ratio, seed, i * 5 + 2, close));
        }
        return out;
    }

    private static Thrust thrust(int actorId, Vec3 eye, Vec3 forward, Vec3 right, Vec3 up,
                                 Vec3 dir, double side, double reach, double spawn,
                                 int targetId, float ratio, long seed, int salt, boolean close) {
        double spreadSide = side * (close ? 1.25 : 1.05)
                + RadianceBrush.signedHash(seed, salt) * 0.08;
        // Close casts start lower and further forward than distant ones.
        double lift = close ? -0.42 - 0.1 * RadianceBrush.hash(seed, salt + 1)
                : -0.2 - 0.2 * RadianceBrush.hash(seed, salt + 1);
        double lead = close ? 0.5 : 0.12;
        // XOR with the salt gives each thrust its own seed for its rotation and spoke hashes.
        return new Thrust(actorId, eye, forward, right, up, dir,
                spreadSide, lift, lead, reach, spawn, targetId, ratio, seed ^ salt, close);
    }

    /** Streak + tip lance + hit flash for one thrust. */
    static void renderThrust(RadianceBrush out, ClientLevel level, Thrust thrust,
                             double now, float pt) {
        double age = now - thrust.spawn;
        if (age < 0 || age > LIFE) {
            return;
        }
        Entity actor = level.m_6815_(thrust.actorId);
        // If the actor is no longer loaded, the eye recorded at cast time is used instead.
        Vec3 origin = actor != null ? actor.m_20299_(pt) : thrust.eye;
        Vec3 origin2 = thrust.start(origin);
        Vec3 aimPoint = thrust.end(origin);
        Entity aim = thrust.aimed() ? level.m_6815_(thrust.targetId) : null;
        if (aim != null) {
            // Follow the live target position.
            aimPoint = GoldenRushVisualEffects.center(aim, pt);
        }
        Vec3 toAim = aimPoint.m_82546_(origin2);
        double reach = toAim.m_82553_();
        // Endpoints closer than 0.3 are skipped, which also keeps the division below well-defined.
        if (reach < 0.3) {
            return;
        }
        Vec3 dir = toAim.m_82490_(1.0 / reach);
        float streakProgress = RadianceBrush.easeOut((float) (age / TRAVEL));
        float fade = RadianceBrush.smooth((float) ((age - TRAVEL - HOLD) / FADE));
        // Fades in over the first 0.35 ticks. Close casts are dimmed to 78%.
        float life = RadianceBrush.smooth((float) (age / 0.35)) * (1.0F - fade)
                * (thrust.close ? 0.78F : 1.0F);
        if (life <= 0.003F) {
            return;
        }

        // ── 1) Streak with a short trail ──
        double travel = reach * streakProgress + 0.3 * fade;
        // During the fade the tip drifts up to 0.3 past the end point.
        Vec3 tip = origin2.m_82549_(dir.m_82490_(travel));
        double weight = 0.85 + 0.35 * thrust.ratio + (thrust.aimed() ? 0.15 : 0);
        double tailBack = 0.62 * weight;
        double tail = Mth.m_14008_(travel - tailBack, 0, 0.9) * (1.0 - fade * 0.6);
        // Close casts fade the tip when it is near the camera.
        float nearFade = thrust.close ? out.nearFade(tip, 0.45, 1.3) : 1.0F;
        float streakLife = life * (1.0F - RadianceBrush.span(age, TRAVEL, 1.8)) * nearFade;
        Vec3 streakTail = tip.m_82546_(dir.m_82490_(tailBack));
        // The streak is drawn only once the tip has cleared the tail length, so the segment never
        // runs backwards.
        if (travel > tailBack + 0.1) {
            out.line(out.glow, origin2, streakTail, 0.012, 0.045,
                    0xF08A1E, 0, 0xFFC247, streakLife * 0.45F);
        }

        // ── 2) Tip lance ──
        out.lance(tip, dir, weight * (1.0 - 0.25 * fade),
                tail, life * nearFade, !thrust.close);

        // ── 3) Impact flash ──
        double hitAge = age - 1.19;
        // The flash is timed from 1.19 ticks, just before TRAVEL ends.
        float flash = RadianceBrush.envelope(hitAge, FADE, 0.25, 2.6)
                * (1.0F - fade * 0.5F);
        if (flash <= 0.003F) {
            return;
        }
        double rotation = RadianceBrush.hash(thrust.seed, 3) * Math.PI;
        if (aim != null) {
            // Place the glint on the target's surface facing the camera.
            Vec3 impact = surfacePoint(out, aim, aimPoint, pt);
            out.glint(out.glow, impact, 0.72, 6, rotation, 0xFFE8A6, flash);
            out.sprite(out.glow, impact, 0.45, 0xFFC247, flash * 0.45F);
            // Four short spokes radiating from the impact.
            Vec3 perp = RadianceBrush.perpendicular(dir);
            for (int i = 0; i < 4; i++) {
                double angle = rotation + i * Math.PI * 0.5 + 0.3;
                Vec3 spoke = RadianceBrush.rotate(perp, dir, angle).m_82549_(dir.m_82490_(0.35)).m_82541_();
                double len = 0.35 + 0.4 * RadianceBrush.hash(thrust.seed, 10 + i)
                        + 0.3 * RadianceBrush.easeOut((float) (hitAge / 2.0));
                out.line(out.glow, impact.m_82549_(spoke.m_82490_(0.12)), impact.m_82549_(spoke.m_82490_(len)),
                        0.028, 0.004, 0xFFFBEE, flash, 0xFFC247, 0);
            }
        } else {
            // Unaimed thrusts get one modest glint at the tip.
            out.glint(out.glow, tip, 0.3 + 0.12 * thrust.ratio,
                    4, rotation, 0xFFE8A6, flash * 0.85F * nearFade);
        }
    }

    /** Point between the entity center and the camera, near the entity's surface. */
    static Vec3 surfacePoint(RadianceBrush out, Entity entity, Vec3 center, float pt) {
        Vec3 towardCamera = out.camera().m_82546_(center);
        double d = towardCamera.m_82553_();
        if (d < 0.001) {
            return center;
        }
        // Capped at half the distance, so the point never passes the camera.
        double lift = Math.min(d * 0.5, entity.m_20205_() * 0.55 + 0.12);
        return center.m_82549_(towardCamera.m_82490_(lift / d));
    }

    // ── Choir: ring + upward arc + strike ──────────────

    /**
     * Draws an arc ring behind the entity with 3 + tier lances fanning upwards;
     * the lance of the current strike is pushed out and flares. In triumph a
     * glint travels along the arc.
     */
    static void renderChoir(RadianceBrush out, LivingEntity entity, Choir choir,
                            double now, float pt, boolean triumph) {
        float presence = choir.presence(now);
        if (presence <= 0.003F) {
            return;
        }
        // Horizontal basis from the body yaw.
        float yaw = Mth.m_14189_(pt, entity.f_20884_, entity.f_20883_) * 0.017453292F;
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        Vec3 rt = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
        // Leaning the up axis against forward tilts the arc back behind the entity.
        Vec3 upTilt = RadianceBrush.UP.m_82490_(0.93).m_82546_(fwd.m_82490_(0.37)).m_82541_();
        double radius = entity.m_20206_() * 0.26;
        Vec3 feet = entity.m_20318_(pt);
        feet = feet.m_82520_(0, entity.m_20206_() * 0.8, 0);
        feet = feet.m_82546_(fwd.m_82490_(0.3));

        // Clamping the tier to 0..4 gives 3 to 7 lances. That keeps volley - 1 at 2 or more for
        // the division below.
        int tier = Mth.m_14045_(choir.tier, 0, 4);
        int volley = 3 + tier;
        float flash = choir.strikeFlash(now);

        // Arc of lances; the struck lance stands out and flares brightest.
        double arcLow = 0.5026548245743669; // 0.16 pi
        double arcHigh = 2.638937829015426; // 0.84 pi
        // floorMod keeps the slot in range even for a negative strike index.
        int strikeSlot = Math.floorMod(choir.strikeIndex, volley);
        float alpha = presence * (0.34F + 0.12F * tier + (triumph ? 0.16F : 0));
        // The ring extends 0.12 radians past the outermost lances on each side.
        out.circle(out.glow, feet, rt, upTilt, radius, 0.035,
                arcLow - 0.12, arcHigh + 0.12, triumph ? 0xFFE8A6 : 0xFFC247,
                alpha * (0.35F + 0.4F * flash));
        for (int i = 0; i < volley; i++) {
            double angle = Mth.m_14139_((double) i / (volley - 1), arcLow, arcHigh);
            Vec3 radial = rt.m_82490_(Math.cos(angle)).m_82549_(upTilt.m_82490_(Math.sin(angle)));
            double height = radius + 0.4 + 0.04 * Math.sin(now * 0.18 + i * 1.7)
                    + (i == strikeSlot ? 0.18 * flash : 0);
            Vec3 base = feet.m_82549_(radial.m_82490_(height));
            boolean struck = i == strikeSlot;
            out.lance(base, radial, 0.42 + 0.035 * tier, 0.18,
                    Math.min(1.0F, alpha * (1.0F + (struck ? 1.2F : 0.35F) * flash)), true);
        }

        // In triumph a glint cycles along the arc.
        if (triumph) {
            // One trip along the arc takes about 8.3 ticks.
            double cycle = (now * 0.12) % 1.0;
            double angle = Mth.m_14139_(cycle, arcLow, arcHigh);
            Vec3 position = feet.m_82549_(rt.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(upTilt.m_82490_(Math.sin(angle) * radius));
            out.glint(out.glow, position, 0.22, 4, now * 0.3, 0xFFFBEE, presence * 0.8F);
        }
    }

}
