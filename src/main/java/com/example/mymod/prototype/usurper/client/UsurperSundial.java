package com.example.mymod.prototype.usurper.client;

import com.example.mymod.prototype.ProtoChoreo;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The sundial drawn on the arena floor during the Usurper's cast: graduations,
 * the moving hand and the noon effects, all timed by artTime.
 */
final class UsurperSundial {

    private UsurperSundial() {}

    private static final float GR = 1.0f, GG = 0.80f, GB = 0.40f;

    static VertexConsumer draw(VertexConsumer glow, MultiBufferSource.BufferSource buffers,
                               Matrix4f m, Vec3 camera, UsurperEntity boss, float partial) {
        final UsurperChoreo.Cast cast = boss.cast();
        final double t = MotionClock.artTime(boss, partial);
        // The dial is lifted 0.05 above its centre so the face lies just over the floor.
        final Vec3 c = UsurperChoreo.dialCentre(cast).m_82520_(0, 0.05, 0);
        final double r = 14.0;
        final Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);

        // The face fades in from t = 16 and out from t = 108.
        final float face = (float) (ProtoChoreo.smooth((t - 16) / 4.0)
                * (1.0 - ProtoChoreo.smooth((t - 108) / 10.0)));
        // Everything after this, including the hand and the noon effects, is drawn only while face
        // is above 0.01.
        if (face <= 0.01f) return glow;

        // The graduations grow outward from the centre over t = 16..22.
        final double grow = r * ProtoChoreo.smooth((t - 16) / 6.0);
        for (int i = 0; i < 12; i++) {
            // Graduation i sits where the hand points at t = 22 + 5i, so the twelve marks cover t
            // = 22..77.
            final Vec3 dir = UsurperChoreo.hand(cast, 22 + i * 60.0 / 12);
            final float f = flare(cast, t, i);
            // Each mark runs from radius 1 out to the current grow radius, and is brighter and
            // wider while lit.
            UsurperFx.streak(glow, m, camera, c.m_82549_(dir.m_82490_(1.0)), c.m_82549_(dir.m_82490_(grow)),
                    0.22 + 0.30 * f, GR, GG, GB, (0.55f + 0.45f * f) * face, (0.35f + 0.5f * f) * face);
            // A lit graduation sends up a short vertical streak.
            if (f > 0.02f) {
                UsurperFx.streak(glow, m, camera, c.m_82549_(dir.m_82490_(r * 0.5)),
                        c.m_82549_(dir.m_82490_(r * 0.5)).m_82520_(0, 1.6 * f, 0), 0.6,
                        GR, 0.9f, 0.6f, 0.6f * f, 0);
            }
            // The outer glows and the rim ring appear once the marks are within 0.5 of the full
            // radius of 14.
            if (grow >= r - 0.5) {
                UsurperFx.glow(glow, m, camera, c.m_82549_(dir.m_82490_(r)).m_82520_(0, 0.1, 0), 0.5,
                        GR, 0.9f, 0.6f, 0.8f * face);
            }
        }
        if (grow >= r - 0.5) {
            UsurperFx.ring(glow, m, c, x, z, r, 0.12, GR, GG, GB, 0.6f * face);
        }
        UsurperFx.glow(glow, m, camera, c.m_82520_(0, 1.2, 0), 1.2, 1.0f, 0.95f, 0.8f, 0.5f * face);
        noonComing(glow, m, camera, c, t);
        // hand may end the glow batch and return a new consumer. Only the returned one may be used
        // from here on, which is why noon and the caller both receive it.
        glow = hand(glow, buffers, m, camera, cast, t, c);
        noon(glow, m, camera, c, t);
        return glow;
    }

    /** Brightness of graduation {@code grad}: lit as the hand reaches it, fading over 10, none after t = 86. */
    private static float flare(UsurperChoreo.Cast cast, double t, int grad) {
        final double at = 22 + grad * 60.0 / 12;
        final double past = t - at;
        // Graduation 1, lit at t = 27, has flare 0.5 at t = 32 and reaches 0 at t = 37. After t =
        // 86 every flare is 0.
        if (past < 0 || past > 10 || t > 86) return 0f;
        return (float) Math.max(0, 1.0 - past / 10.0);
    }

    /**
     * The moving hand, between t = 18 and 88: a fading trail of its recent
     * sweep, a body quad on its own buffer, and a glow along its upper edge.
     */
    private static VertexConsumer hand(VertexConsumer glow, MultiBufferSource.BufferSource buffers,
                                       Matrix4f m, Vec3 camera, UsurperChoreo.Cast cast,
                                       double t, Vec3 c) {
        if (t < 18 || t > 88) return glow;
        // The hand fades in over t = 18..22 and out over t = 82..88, matching the early return
        // above.
        final float face = (float) (ProtoChoreo.smooth((t - 16 - 2) / 4.0)
                * (1.0 - ProtoChoreo.smooth((t - 82) / 6.0)));
        // Before t = 22 the hand is drawn at 0.45 body alpha with no trail.
        final boolean precision = t >= 22;
        final Vec3 dir = UsurperChoreo.hand(cast, t);
        final double len = 14.0;
        final Vec3 up = new Vec3(0, 1.0, 0);
        if (precision) {
            // Trail of the hand's last five units of sweep, fading with age.
            Vec3 last = null;
            // Eleven samples 0.5 apart give ten quads reaching back to t - 5. Opacity drops
            // linearly from 0.45 × face to 0 at the oldest edge.
            for (int i = 0; i <= 10; i++) {
                final Vec3 d = UsurperChoreo.hand(cast, t - i * 0.5);
                if (last != null) {
                    final float w = 0.45f * face * (1.0f - (i - 1) / 10.0f);
                    final float w2 = 0.45f * face * (1.0f - i / 10.0f);
                    // The inner end of each trail quad is at 30% of the outer alpha.
                    UsurperFx.v(glow, m, c.m_82549_(last.m_82490_(1.0)), GR, GG, GB, w * 0.3f);
                    UsurperFx.v(glow, m, c.m_82549_(last.m_82490_(len)), GR, GG, GB, w);
                    UsurperFx.v(glow, m, c.m_82549_(d.m_82490_(len)), GR, GG, GB, w2);
                    UsurperFx.v(glow, m, c.m_82549_(d.m_82490_(1.0)), GR, GG, GB, w2 * 0.3f);
                }
                last = d;
            }
        }
        // The hand's body goes on its own buffer, flushed right away.
        final VertexConsumer body = buffers.m_6299_(UsurperRenderTypes.BODY);
        final Vec3 root = c.m_82549_(dir.m_82490_(1.0));
        final Vec3 tip = c.m_82549_(dir.m_82490_(len));
        final float bodyA = precision ? 0.92f : 0.45f;
        UsurperFx.v(body, m, root, 0.6f, 0.42f, 0.14f, bodyA * face);
        UsurperFx.v(body, m, tip, 0.75f, 0.55f, 0.20f, bodyA * face);
        UsurperFx.v(body, m, tip.m_82549_(up.m_82490_(0.35)), 0.95f, 0.78f, 0.36f, bodyA * face);
        UsurperFx.v(body, m, root.m_82549_(up), 0.95f, 0.80f, 0.40f, bodyA * face);
        buffers.m_109912_(UsurperRenderTypes.BODY);
        // The glow buffer is reopened and handed back for the remaining draws.
        final VertexConsumer g = buffers.m_6299_(UsurperRenderTypes.GLOW);
        UsurperFx.streak(g, m, camera, root.m_82549_(up), tip.m_82549_(up.m_82490_(0.35)), 0.18,
                1.0f, 0.97f, 0.85f, 0.9f * face, 0.9f * face);
        UsurperFx.glow(g, m, camera, tip.m_82520_(0, 0.2, 0), 0.7, 1.0f, 0.9f, 0.6f, 0.7f * face);
        return g;
    }

    /**
     * The approach of noon, t = 82..96: rings between radii 3 and 14 that
     * brighten as noon nears, plus a bright ring at the inner radius.
     */
    private static void noonComing(VertexConsumer c, Matrix4f m, Vec3 camera, Vec3 centre, double t) {
        if (t < 82 || t > 96) return;
        final float pulse = (float) ProtoChoreo.smooth((t - 82) / 14.0);
        // This flickers the rings between 0.6 and 1.0 of their alpha.
        final float jitter = 0.8f + 0.2f * (float) Math.sin(t * 0.9);
        final Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        final double inner = 3.0, outer = 14.0;
        for (int i = 0; i < 6; i++) {
            // The six bands are centred at radii 3 + 11 (i + 0.5) / 6, from about 3.92 to 13.08,
            // each with width 0.15 + 11/12 ≈ 1.07.
            UsurperFx.ring(c, m, centre.m_82520_(0, 0.02, 0), x, z,
                    inner + (outer - inner) * (i + 0.5) / 6, 0.15 + (outer - inner) / 12,
                    1.0f, 0.92f, 0.75f, 0.22f * pulse * jitter);
        }
        // These are drawn 0.04 up, above the bands at 0.02, so the inner rings sit on top.
        UsurperFx.ring(c, m, centre.m_82520_(0, 0.04, 0), x, z, inner, 0.22, 1.0f, 1.0f, 1.0f, 0.9f * pulse);
        UsurperFx.ring(c, m, centre.m_82520_(0, 0.04, 0), x, z, inner - 0.4, 0.5, 0.75f, 0.85f, 1.0f, 0.35f * pulse);
    }

    /**
     * Noon: a flash at t = 96, then a ring at the radius given by
     * {@code UsurperChoreo.noon} with a fading wall above it, drawn while that
     * radius is defined.
     */
    private static void noon(VertexConsumer c, Matrix4f m, Vec3 camera, Vec3 centre, double t) {
        final double n = UsurperChoreo.noon(t);
        final double past = t - 96.0;
        // The flash does not depend on n, so it shows even when noon's radius is undefined.
        if (past >= 0 && past < 6.0) {
            // The flash widens and fades over 6.
            final double g = past;
            // The radius grows from 6 to 18 while alpha falls from 1 to 0.
            UsurperFx.glow(c, m, camera, centre.m_82520_(0, 2.0, 0), 6.0 + g * 2.0,
                    1.0f, 0.97f, 0.90f, (float) (1.0 - g / 6.0));
        }
        // UsurperChoreo.noon yields NaN while there is no ring to draw.
        if (Double.isNaN(n)) return;
        // Before 6 past noon, including before noon itself, a is 1. At 7.5 past noon it is 0.5.
        final float a = (float) (1.0 - Math.max(0, (past - 9 + 3) / 3.0)); // fades out from 6 to 9 past noon
        final int seg = 56;
        for (int i = 0; i < seg; i++) {
            // There are 56 segments. Each quad has its bottom edge on the ring and its top 2.5
            // higher at alpha 0, giving a wall that fades upward.
            final double t0 = Math.PI * 2 * i / seg, t1 = Math.PI * 2 * (i + 1) / seg;
            final Vec3 p0 = centre.m_82520_(Math.cos(t0) * n, 0, Math.sin(t0) * n);
            final Vec3 p1 = centre.m_82520_(Math.cos(t1) * n, 0, Math.sin(t1) * n);
            UsurperFx.v(c, m, p0, 1.0f, 0.95f, 0.80f, 0.85f * a);
            UsurperFx.v(c, m, p1, 1.0f, 0.95f, 0.80f, 0.85f * a);
            UsurperFx.v(c, m, p1.m_82520_(0, 2.5, 0), 1.0f, 0.90f, 0.60f, 0.0f);
            UsurperFx.v(c, m, p0.m_82520_(0, 2.5, 0), 1.0f, 0.90f, 0.60f, 0.0f);
        }
    }
}
