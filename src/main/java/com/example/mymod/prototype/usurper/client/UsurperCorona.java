/*
 * Renders the usurper's corona of blades each frame from the entity's cast and art time. A
 * telegraph of the hub's coming path and ground rings is drawn first. If the choreography has a
 * wheel at that time, twelve blades are placed by blending a halo behind the body into the wheel's
 * spokes as it forms. The blades go into the BODY buffer, which is flushed before the GLOW buffer
 * is taken for the blade glows, spin trails, hub glows, motion streak and ground sparks. The GLOW
 * consumer is returned so the caller can keep drawing into it.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperKinematics;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders the usurper's corona of blades, its spin trails and the ground sparks. */
final class UsurperCorona {
    /**
     * Blade i sits at angle 2πi/BLADES on both the halo and the spin trail.
     */
    private static final int BLADES = 12;
    /**
     * Shared gold tint for trails, rings and sparks.
     */
    private static final float GR = 1.00f;
    private static final float GG = 0.80f;
    private static final float GB = 0.42f;

    private UsurperCorona() {
    }

    /** Plants the blades and returns the glow consumer. */
    static VertexConsumer draw(VertexConsumer glow, MultiBufferSource.BufferSource bs, Matrix4f pose,
                               Vec3 camera, UsurperEntity entity, float pt) {
        UsurperChoreo.Cast cast = entity.cast();
        double time = MotionClock.artTime(entity, pt);
        // Drawn into the caller's glow consumer before any early return, so the warning shows even
        // without a wheel.
        telegraph(glow, pose, camera, cast, time);

        UsurperChoreo.Wheel wheel = UsurperChoreo.wheel(cast, time);
        if (wheel == null) {
            return glow;
        }
        double scale = UsurperKinematics.scale(cast.divinity());
        // Horizontal facing from yaw: yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0).
        Vec3 fwd = new Vec3(-Math.sin(Math.toRadians(cast.yaw())), 0, Math.cos(Math.toRadians(cast.yaw())));
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 back = UsurperChoreo.coronaBack(cast, time);

        Vec3[] inner = new Vec3[BLADES];
        Vec3[] outer = new Vec3[BLADES];
        for (int i = 0; i < BLADES; i++) {
            Vec3 spoke = wheel.blade(i, BLADES);
            double angle = 2 * Math.PI * i / BLADES;
            // Halo direction on a circle in the right/up plane: blade 0 points right, blade 3
            // straight up.
            Vec3 halo = right.m_82490_(Math.cos(angle)).m_82520_(0, Math.sin(angle), 0);
            // Blades form in a stagger: with formed at 0.5 the input is 0.75 for blade 0 but 0.31
            // for blade 11.
            double formed = ProtoChoreo.smooth(wheel.formed() * 1.5 - i * 0.04);
            Vec3 dir = halo.m_165921_(spoke, formed).m_82541_();
            Vec3 center = back.m_165921_(wheel.hub(), formed);
            // Radii move from the entity-scaled halo (0.35 and 1.2 times scale) to the fixed wheel
            // (0.55 and 2.4), the same 2.4 rim used by the trails and grind.
            double rIn = 0.35 * scale * (1 - formed) + 0.55 * formed;
            double rOut = 1.2 * scale * (1 - formed) + 2.4 * formed;
            inner[i] = center.m_82549_(dir.m_82490_(rIn));
            outer[i] = center.m_82549_(dir.m_82490_(rOut));
        }

        // Spin per tick normalised so 1.2 radians per tick is full charge; a negative rate clamps
        // to 0.
        float charge = (float) Mth.m_14008_(rate(time) / 1.2, 0, 1);

        VertexConsumer body = bs.m_6299_(UsurperRenderTypes.BODY);
        // Normal of the wheel plane, used as the blades' thickness axis.
        Vec3 global = wheel.a().m_82537_(wheel.b()).m_82541_();
        for (int i = 0; i < BLADES; i++) {
            // Each blade is drawn twice: a darker, wider layer, then a brighter, narrower one
            // pushed 0.03 along the normal so the layers do not coincide.
            blade(body, pose, inner[i], outer[i], global, 0.55f, 0.38f, 0.12f, 1f, 0.42);
            Vec3 off = global.m_82490_(0.03);
            blade(body, pose, inner[i].m_82549_(off), outer[i].m_82549_(off), global, 0.95f, 0.76f, 0.34f, 1f, 0.30);
        }
        // The BODY batch is ended before the GLOW buffer is requested.
        bs.m_109912_(UsurperRenderTypes.BODY);

        VertexConsumer gem = bs.m_6299_(UsurperRenderTypes.GLOW);
        for (int i = 0; i < BLADES; i++) {
            UsurperFx.streak(gem, pose, camera, inner[i], outer[i], 0.08, 1f, 0.95f, 0.85f, 0.6f, 0.9f);
            UsurperFx.glow(gem, pose, camera, outer[i], 0.22, 1f, 0.92f, 0.7f, 0.5f);
            if (wheel.free() && charge > 0.1f) {
                double phase0 = wheel.spin() + 2 * Math.PI * i / BLADES;
                Vec3 prev = null;
                for (int k = 0; k <= 6; k++) {
                    // Seven samples trailing the blade's phase, 0.192 × charge radians apart, on a
                    // radius of 2.4 × 0.86 ≈ 2.06.
                    double phase = phase0 - k * 0.12 * charge * 1.6;
                    Vec3 pt2 = wheel.hub()
                            .m_82549_(wheel.a().m_82490_(Math.cos(phase) * 2.4 * 0.86))
                            .m_82549_(wheel.b().m_82490_(Math.sin(phase) * 2.4 * 0.86));
                    if (prev != null) {
                        // Segment k runs from the previous sample's alpha to its own, fading to 0
                        // at k = 6 while its width shrinks as 0.4 × (1 − k/7).
                        float a = (1 - k / 6f) * 0.3f * charge;
                        float al = (1 - (k - 1) / 6f) * 0.3f * charge;
                        UsurperFx.streak(gem, pose, camera, prev, pt2, 0.4 * (1 - k / 7.0),
                                GR, GG, GB, al, a);
                    }
                    prev = pt2;
                }
            }
        }
        UsurperFx.glow(gem, pose, camera, wheel.hub(), 0.55 + 0.15 * charge, 1f, 1f, 0.92f, 0.9f);
        UsurperFx.glow(gem, pose, camera, wheel.hub(), 1.6, GR, GG, GB, 0.18f + 0.12f * charge);
        if (wheel.free()) {
            // Motion streak from where the hub was 2.5 art ticks earlier, only when the wheel was
            // already free then.
            UsurperChoreo.Wheel prev = UsurperChoreo.wheel(cast, time - 2.5);
            if (prev != null && prev.free()) {
                UsurperFx.streak(gem, pose, camera, prev.hub(), wheel.hub(), 2.4, GR, GG, GB, 0f, 0.16f);
            }
            grind(gem, pose, camera, cast, time, wheel);
        }
        return gem;
    }

    /** The wheel's spin change across one tick of art time centred on {@code time}. */
    private static double rate(double time) {
        // Central difference of the spin angle over one art tick.
        return UsurperChoreo.coronaSpin(time + 0.5) - UsurperChoreo.coronaSpin(time - 0.5);
    }

    private static void blade(VertexConsumer wire, Matrix4f pose, Vec3 root, Vec3 tip, Vec3 thickness,
                              float r, float g, float b, float a, double width) {
        Vec3 length = tip.m_82546_(root);
        // Width axis is perpendicular to the blade and the wheel normal; when the blade lies along
        // the normal, world up is used instead.
        Vec3 cut = length.m_82537_(thickness);
        if (cut.m_82556_() < 1.0e-6) {
            cut = length.m_82537_(new Vec3(0, 1, 0));
        }
        cut = cut.m_82541_().m_82490_(width);
        // Four vertices make a diamond: darker root, two flanks at 35 percent of the length, pale
        // tip.
        Vec3 throat = root.m_82549_(length.m_82490_(0.35));
        UsurperFx.v(wire, pose, root, r * 0.8f, g * 0.8f, b * 0.8f, a);
        UsurperFx.v(wire, pose, throat.m_82549_(cut), r, g, b, a);
        UsurperFx.v(wire, pose, tip, 1f, 0.95f, 0.75f, a);
        UsurperFx.v(wire, pose, throat.m_82546_(cut), r, g, b, a);
    }

    /** Warns of the coming strike: the hub's future path and rings around the cast's anchor. */
    private static void telegraph(VertexConsumer gem, Matrix4f pose, Vec3 camera, UsurperChoreo.Cast cast, double t) {
        // Active only for art times 12 to 58.
        if (t < 12 || t > 58) {
            return;
        }
        // Fades in over 12–20 and out over 44–58; focus rises over 24–28.
        float knife = (float) (ProtoChoreo.smooth((t - 12) / 8.0)
                * (1 - ProtoChoreo.smooth((t - 44) / 14.0)));
        float focus = (float) ProtoChoreo.smooth((t - 24) / 4.0);
        // Before t 30, the hub's path is previewed as 12 dashes over art times 28 to about 43 and
        // 8 fainter dashes from 58 to about 78.
        if (t < 30) {
            for (int i = 0; i < 24; i += 2) {
                UsurperChoreo.Wheel st = UsurperChoreo.wheel(cast, 28 + i * 16.0 / 24);
                UsurperChoreo.Wheel en = UsurperChoreo.wheel(cast, 28 + (i + 1) * 16.0 / 24);
                if (st == null || en == null) {
                    continue;
                }
                UsurperFx.streak(gem, pose, camera, st.hub(), en.hub(), 0.25,
                        GR, 0.6f + 0.3f * focus, 0.3f, 0.5f * knife, 0.5f * knife);
            }
            for (int i = 0; i < 24; i += 3) {
                UsurperChoreo.Wheel st = UsurperChoreo.wheel(cast, 58 + i * 22.0 / 24);
                UsurperChoreo.Wheel en = UsurperChoreo.wheel(cast, 58 + (i + 1) * 22.0 / 24);
                if (st == null || en == null) {
                    continue;
                }
                UsurperFx.streak(gem, pose, camera, st.hub(), en.hub(), 0.15, GR, 0.75f, 0.40f,
                        0.2f * knife, 0.2f * knife);
            }
        }
        Vec3 ground = cast.anchor().m_82520_(0, 0.08, 0);
        // Outer ring of radius 2.4, thickening with focus and pulsing by ±25 percent at sin(t ×
        // 0.6); inner ring of radius 0.96 on the same floor.
        UsurperFx.ring(gem, pose, ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 2.4, 0.18 + 0.12 * focus,
                GR, 0.55f, 0.20f, 0.7f * knife * (0.75f + 0.25f * (float) Math.sin(t * 0.6)));
        UsurperFx.ring(gem, pose, ground, new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.96, 0.1,
                GR, 0.70f, 0.30f, 0.5f * knife);
    }

    /** Sparks and a ground glow where the wheel's rim comes near the floor. */
    private static void grind(VertexConsumer gem, Matrix4f pose, Vec3 camera, UsurperChoreo.Cast cast,
                              double time, UsurperChoreo.Wheel wheel) {
        double floor = cast.anchor().f_82480_;
        Vec3 global = wheel.a().m_82537_(wheel.b()).m_82541_();
        // World down with its component along the normal removed, giving the rim's lowest point
        // 2.4 from the hub.
        Vec3 down = new Vec3(0, -1, 0).m_82546_(global.m_82490_(-global.f_82480_)).m_82541_();
        Vec3 rim = wheel.hub().m_82549_(down.m_82490_(2.4));
        double up = rim.f_82480_ - floor;
        // Sparks appear only within 0.4 of the floor; close rises to 1 at contact, for example
        // 0.75 at 0.1 above it.
        if (up > 0.4) {
            return;
        }
        float close = (float) Mth.m_14008_((0.4 - up) / 0.4, 0, 1);
        Vec3 reach = new Vec3(rim.f_82479_, floor + 0.05, rim.f_82481_);
        UsurperFx.glow(gem, pose, camera, reach, 1.1, GR, 0.6f, 0.2f, 0.6f * close);
        Vec3 tangent = global.m_82537_(down).m_82541_();
        // Seeded by half-tick buckets of art time, so the spark pattern holds steady across frames
        // for 0.5 tick and then changes.
        Random rng = new Random((long) Math.floor(time * 2) * 31L);
        for (int s = 0; s < 30; s++) {
            double u = rng.nextDouble();
            Vec3 dir = tangent.m_82549_(global.m_82490_(rng.nextGaussian() * 0.35))
                    .m_82520_(0, 0.25 + rng.nextDouble() * 0.5, 0)
                    .m_82541_();
            // u sets both length and sag, so long sparks droop more and fade, with alpha scaled by
            // 1 − u.
            double speed = 0.6 + u * 3.2;
            Vec3 tip = reach.m_82549_(dir.m_82490_(speed)).m_82520_(0, -u * u * 1.4, 0);
            UsurperFx.streak(gem, pose, camera,
                    reach.m_82549_(dir.m_82490_(u * 2.0)).m_82520_(0, -u * u * 0.8, 0), tip,
                    0.06, GR, 0.78f, 0.4f, 0f, 0.95f * close * (float) (1 - u));
        }
    }
}
