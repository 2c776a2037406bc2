/*
 * Draws client-side hush effects: effects on single entities queued by mute() and ground patches
 * queued by still(), both rendered each frame in the after-weather stage. Queued entity effects
 * live in MUTES, a budgeted map keyed by entity id, and patches live in STILLS, which holds at
 * most four. render() prunes expired entries, picks the nearest visible mutes and hands each
 * effect to a draw overload that builds geometry through a Painter. Painter writes quads in world
 * coordinates into a private BufferSource, which render() flushes after the pose is shifted back
 * by the camera position. All randomness comes from rnd(), a stateless hash of a per-effect seed
 * and an index, so an effect looks the same from frame to frame.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SoftFx;
import com.example.mymod.dragontongue.DragonFxBudget;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the client event bus; the static block below also hands onRender to ShaderCompat,
 * so the same drawing can run a second time in its late pass.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonHushFx {

    static {
        // Also drawn in the late pass when shaders are active
        ShaderCompat.replayInLatePass(DragonHushFx::onRender);
    }

    /**
     * Quad render type that every Painter shape except a blob aimed elsewhere writes into; built
     * by Types.veil().
     */
    private static final RenderType VEIL = Types.veil();
    /**
     * A private buffer source with fixed buffers for VEIL and SoftFx.ALPHA, so these effects are
     * batched apart from the game's own buffers and render() can end each batch itself.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(VEIL, new BufferBuilder(32768), SoftFx.ALPHA, new BufferBuilder(8192)),
            new BufferBuilder(256));

    private DragonHushFx() {
    }

    /**
     * Shared RGB tint for arcs, ripples, rings and flecks; sphere meshes use their own per-row
     * colours instead.
     */
    private static final float[] PALE = {0.86f, 0.94f, 0.90f};
    /**
     * World up axis, crossed with the view direction to build every camera-facing basis in
     * Painter.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /**
     * Hashes the pair (a, b) into a value in [0, 1]: the low 16 bits of the mixed int are divided
     * by 65535. The same inputs always give the same result, which keeps effect layouts stable
     * across frames.
     */
    private static double rnd(int a, int b) {
        int h = a * -1640531535 + b * -2048144789;
        h = (h ^ (h >>> 15)) * 739982445;
        h = (h ^ (h >>> 12)) & 0xFFFF;
        return h / 65535.0;
    }

    /**
     * One queued effect on an entity; start and ticks are in game ticks, and ticks and power can
     * grow when mute() extends it.
     */
    private static final class Mute {
        final Entity on;
        final long start;
        int ticks;
        final int seed;
        float power;
        /**
         * Set once the refraction step in draw() has been considered, so it is attempted at most
         * once per mute.
         */
        boolean bent;
        /**
         * Interpolated entity position, refreshed at the start of every draw().
         */
        Vec3 last;

        Mute(Entity on, long start, int ticks, int seed, float power) {
            this.on = on;
            this.start = start;
            this.ticks = ticks;
            this.seed = seed;
            this.power = power;
            this.last = on.m_20182_();
        }
    }

    /**
     * One ground patch; it lives for 44 ticks after start.
     */
    private record Still(Vec3 at, double radius, long start, int seed) {
    }

    private static final DragonFxBudget.Active<Mute> MUTES = new DragonFxBudget.Active<>();
    private static final List<Still> STILLS = new ArrayList<>();

    /** Re-extends an existing mute instead of stacking a second slot */
    static void mute(Entity ent, long start, int ticks, float power) {
        // Distance culling uses the current camera position, taken at queue time.
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Requests farther than 64 blocks (compared squared) are dropped without queuing anything.
        if (ent.m_20238_(eye) > 64 * 64) {
            return;
        }
        Mute mute = MUTES.get(ent.m_19879_());
        // The identity check guards against another entity now holding the same id. An overlapping
        // request extends the slot: with start 100 and ticks 20, a new call at 110 with ticks 20
        // sets ticks to max(20, 110 + 20 - 100) = 30, so it ends at 130.
        if (mute != null && mute.on == ent && start <= mute.start + mute.ticks) {
            mute.ticks = Math.max(mute.ticks, (int) (start + ticks - mute.start));
            mute.power = Math.max(mute.power, power);
            return;
        }
        // The seed mixes entity id and start tick; the distance function passed along lets the
        // budget rank slots against each other.
        MUTES.offer(ent.m_19879_(),
                new Mute(ent, start, ticks, ent.m_19879_() * 7919 + (int) start, power),
                m -> m.on.m_20238_(eye));
    }

    /** A stilled spot on the ground */
    static void still(Vec3 at, double radius, long now) {
        // A patch within 2 blocks (squared distance under 4) of one still inside its 44-tick life
        // suppresses the new one.
        for (Still s : STILLS) {
            if (s.start + 44 > now && s.at.m_82557_(at) < 4) {
                return;
            }
        }
        // Capped at four; index 0 holds the oldest entry because entries are only appended.
        if (STILLS.size() >= 4) {
            STILLS.remove(0);
        }
        STILLS.add(new Still(at, radius, now, (int) (at.f_82479_ * 31 + at.f_82481_ * 17) + (int) now));
    }

    /**
     * Drops all queued mutes and patches at once.
     */
    static void clear() {
        MUTES.clear();
        STILLS.clear();
    }

    private record Painter(Matrix4f matrix, VertexConsumer veil, @Nullable VertexConsumer soft,
                           Vec3 camera) {
        /**
         * Emits one position-plus-colour vertex; alpha is clamped to [0, 1] here, so callers may
         * pass scaled values above 1.
         */
        void v(VertexConsumer b, Vec3 p, float[] c, float alpha) {
            b.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(c[0], c[1], c[2], Mth.m_14036_(alpha, 0, 1)).m_5752_();
        }

        /**
         * Draws a flat band in the plane spanned by right and fwd as 48 segments, each with two
         * quads: one fading from alpha 0 at r0 up to alpha at radius, and a mirror quad fading
         * back to 0 at r1. The inner edge is clamped at 0 so a width larger than the radius does
         * not turn the band inside out.
         */
        void ring(Vec3 at, Vec3 right, Vec3 fwd, double radius, double width, float[] c, float alpha) {
            if (alpha <= 0.004f || radius <= 0) return;
            int steps = 48;
            double r0 = Math.max(0, radius - width);
            double r1 = radius + width;
            for (int i = 0; i < steps; i++) {
                double a0 = i * Math.PI * 2 / steps, a1 = (i + 1) * Math.PI * 2 / steps;

                Vec3 d0 = right.m_82490_(Math.cos(a0)).m_82549_(fwd.m_82490_(Math.sin(a0)));
                Vec3 d1 = right.m_82490_(Math.cos(a1)).m_82549_(fwd.m_82490_(Math.sin(a1)));
                v(veil, at.m_82549_(d0.m_82490_(r0)), c, 0);
                v(veil, at.m_82549_(d1.m_82490_(r0)), c, 0);
                v(veil, at.m_82549_(d1.m_82490_(radius)), c, alpha);
                v(veil, at.m_82549_(d0.m_82490_(radius)), c, alpha);
                v(veil, at.m_82549_(d0.m_82490_(radius)), c, alpha);
                v(veil, at.m_82549_(d1.m_82490_(radius)), c, alpha);
                v(veil, at.m_82549_(d1.m_82490_(r1)), c, 0);
                v(veil, at.m_82549_(d0.m_82490_(r1)), c, 0);
            }
        }

        /** An arc facing the camera; alpha and width follow a sine envelope along the sweep */
        void arc(Vec3 at, double radius, double width, double start, double sweep, float[] c, float alpha) {
            // The basis is built from the direction to the camera; right falls back to the X axis
            // when that direction is vertical and the cross product with UP vanishes.
            Vec3 view = camera.m_82546_(at);
            if (alpha <= 0.004f || radius <= 0 || view.m_82556_() < 1.0E-6) return;
            Vec3 fwd = view.m_82541_();
            Vec3 side = UP.m_82537_(fwd);
            Vec3 right = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 up = fwd.m_82537_(right);
            int steps = 18;
            for (int i = 0; i < steps; i++) {
                double t0 = i / (double) steps, t1 = (i + 1) / (double) steps;
                double a0 = start + sweep * t0, a1 = start + sweep * t1;
                // Envelope e is 0 at both ends of the sweep and 1 at the middle: at t = 0.5 the
                // segment is fully opaque at full width, while at t = 0 alpha is 0 and the width
                // is 0.3 of the nominal value.
                double e0 = Math.sin(Math.PI * t0), e1 = Math.sin(Math.PI * t1);
                Vec3 p0 = right.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
                Vec3 p1 = right.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
                float a0a = alpha * (float) e0, a1a = alpha * (float) e1;
                double w0 = width * (0.3 + 0.7 * e0), w1 = width * (0.3 + 0.7 * e1);
                v(veil, at.m_82549_(p0.m_82490_(radius - w0)), c, 0);
                v(veil, at.m_82549_(p1.m_82490_(radius - w1)), c, 0);
                v(veil, at.m_82549_(p1.m_82490_(radius)), c, a1a);
                v(veil, at.m_82549_(p0.m_82490_(radius)), c, a0a);
                v(veil, at.m_82549_(p0.m_82490_(radius)), c, a0a);
                v(veil, at.m_82549_(p1.m_82490_(radius)), c, a1a);
                v(veil, at.m_82549_(p1.m_82490_(radius + w1)), c, 0);
                v(veil, at.m_82549_(p0.m_82490_(radius + w0)), c, 0);
            }
        }

        /** A wobbly sphere around the victim whose alpha rises toward its silhouette as seen
         * from the camera; the fine version also gets a highlight blob */
        void bubble(Vec3 at, double radius, float alpha, double time, boolean fine) {
            Vec3 view = camera.m_82546_(at);
            if (alpha <= 0.004f || radius <= 0 || view.m_82556_() < 1.0E-6) return;
            Vec3 fwd = view.m_82541_();

            // Vertex positions and alphas go into the shared SPHERE_* arrays first, so the quad
            // loop can reuse each vertex across four cells; the arrays are static, so this method
            // must not be re-entered while filling them.
            Sphere s = fine ? FULL : COARSE;
            for (int i = 0; i < s.x.length; i++) {

                // Detailed bubbles wobble by at most 5.5% of the radius, driven by time and the
                // vertex's unit position.
                double bump = fine
                        ? 1.0 + 0.035 * Math.sin(time * 0.11 + s.y[i] * 4 + s.x[i] * 3)
                        + 0.02 * Math.sin(time * 0.07 + s.z[i] * 5) : 1.0;
                SPHERE_X[i] = at.f_82479_ + s.x[i] * radius * bump;
                SPHERE_Y[i] = at.f_82480_ + s.y[i] * radius * bump;
                SPHERE_Z[i] = at.f_82481_ + s.z[i] * radius * bump;
                // graze is 0 where the surface faces the camera and 1 at the silhouette, so alpha
                // runs from 0.035 of the input at the centre to 0.785 of it at the rim.
                double graze = Math.max(0, 1 - Math.abs(
                        s.x[i] * fwd.f_82479_ + s.y[i] * fwd.f_82480_ + s.z[i] * fwd.f_82481_));
                SPHERE_ALPHA[i] = alpha * (float) (0.035 + 0.75 * Math.pow(graze, 2.4));
            }
            for (int i = 0; i < s.lat; i++) {
                for (int j = 0; j < s.lon; j++) {
                    // Vertices are stored row by row with lon + 1 per row, so a is the cell's
                    // corner in row i and b the same column in row i + 1.
                    int a = i * (s.lon + 1) + j, b = a + s.lon + 1;
                    sphereVertex(a, s.colours[i]);
                    sphereVertex(b, s.colours[i + 1]);
                    sphereVertex(b + 1, s.colours[i + 1]);
                    sphereVertex(a + 1, s.colours[i]);
                }
            }
            if (!fine) return;

            // The highlight sits in front of the sphere, shifted 0.42 radius to the left and 0.48
            // radius up, and goes into the veil buffer.
            Vec3 side = UP.m_82537_(fwd);
            Vec3 right = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            blob(veil, at.m_82549_(fwd.m_82490_(radius * 0.72))
                            .m_82549_(right.m_82490_(-radius * 0.42)).m_82520_(0, radius * 0.48, 0),
                    radius * 0.2, PALE, 0.55f * alpha);
        }

        /**
         * Writes a scratch vertex with its row colour; the alpha stored in SPHERE_ALPHA is used
         * without clamping.
         */
        private void sphereVertex(int index, float[] c) {
            veil.m_252986_(matrix, (float) SPHERE_X[index], (float) SPHERE_Y[index], (float) SPHERE_Z[index])
                    .m_85950_(c[0], c[1], c[2], SPHERE_ALPHA[index]).m_5752_();
        }

        /** A ring facing the camera */
        void ripple(Vec3 at, double radius, double width, float[] c, float alpha) {
            Vec3 view = camera.m_82546_(at);
            if (view.m_82556_() < 1.0E-6) return;
            Vec3 fwd = view.m_82541_();
            Vec3 side = UP.m_82537_(fwd);
            Vec3 right = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            // The ring's second axis is fwd × right, so the band lies in the plane facing the
            // camera.
            ring(at, right, fwd.m_82537_(right), radius, width, c, alpha);
        }

        /** A soft disc facing the camera, opaque at its centre and fading to its rim */
        void blob(VertexConsumer out, Vec3 at, double size, float[] c, float alpha) {
            // out may be the optional soft buffer, which is null when SoftFx.prepare declined;
            // such calls do nothing.
            if (out == null || alpha <= 0.004f || size <= 0) return;
            Vec3 view = camera.m_82546_(at);
            if (view.m_82556_() < 1.0E-6) return;
            Vec3 fwd = view.m_82541_();
            Vec3 side = UP.m_82537_(fwd);
            Vec3 right = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 down = fwd.m_82537_(right);

            int steps = 10;
            // Each of the 10 wedges is a quad whose first and last vertices are both the centre,
            // so it renders as a triangle from the opaque centre to the transparent rim.
            for (int i = 0; i < steps; i++) {
                double a0 = i * Math.PI * 2 / steps, a1 = (i + 1) * Math.PI * 2 / steps;
                v(out, at, c, alpha);
                v(out, at.m_82549_(right.m_82490_(Math.cos(a0) * size)).m_82549_(down.m_82490_(Math.sin(a0) * size)), c, 0);
                v(out, at.m_82549_(right.m_82490_(Math.cos(a1) * size)).m_82549_(down.m_82490_(Math.sin(a1) * size)), c, 0);
                v(out, at, c, alpha);
            }
        }

        /** A small pale diamond facing the camera, brightest at one tip */
        void fleck(Vec3 at, double size, float alpha) {
            Vec3 view = camera.m_82546_(at);
            if (alpha <= 0.004f || view.m_82556_() < 1.0E-6) return;
            Vec3 fwd = view.m_82541_();
            Vec3 side = UP.m_82537_(fwd);
            Vec3 right = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            Vec3 down = fwd.m_82537_(right);

            // The diamond is 1.5 × size along the down axis and size across; the tip at +down has
            // full alpha, the side tips 0.6 and the opposite tip 0.2.
            Vec3 soften = down.m_82490_(size * 1.5), rim = right.m_82490_(size);
            v(veil, at.m_82549_(soften), PALE, alpha);
            v(veil, at.m_82549_(rim), PALE, alpha * 0.6f);
            v(veil, at.m_82546_(soften), PALE, alpha * 0.2f);
            v(veil, at.m_82546_(rim), PALE, alpha * 0.6f);
        }
    }

    /** Unit sphere mesh with a colour per latitude row. FULL is used for detailed draws,
     * COARSE for the rest; the SPHERE_* arrays are shared scratch space sized for FULL */
    private static final class Sphere {
        /**
         * lat rows and lon columns of cells; vertex count is (lat + 1) × (lon + 1).
         */
        final int lat, lon;
        final double[] x, y, z;
        final float[][] colours;

        Sphere(int lat, int lon) {
            this.lat = lat;
            this.lon = lon;
            x = new double[(lat + 1) * (lon + 1)];
            y = new double[x.length];
            z = new double[x.length];
            colours = new float[lat + 1][];
            // The last column repeats the first angle, so the seam has duplicate vertices and cell
            // index j + 1 never wraps; rows run from the top pole (y = 1) to the bottom pole.
            for (int i = 0; i <= lat; i++) {
                double th = Math.PI * i / lat;
                float t = i / (float) lat;
                colours[i] = new float[]{Mth.m_14179_(t, 0.78f, 0.9f), Mth.m_14179_(t, 0.98f, 0.86f),
                        Mth.m_14179_(t, 0.9f, 1f)};
                for (int j = 0; j <= lon; j++) {
                    int k = i * (lon + 1) + j;
                    double ph = Math.PI * 2 * j / lon;
                    x[k] = Math.sin(th) * Math.cos(ph);
                    y[k] = Math.cos(th);
                    z[k] = Math.sin(th) * Math.sin(ph);
                }
            }
        }
    }

    /**
     * FULL has 11 × 19 = 209 vertices and COARSE 5 × 9 = 45, so scratch arrays sized for FULL hold
     * either mesh.
     */
    private static final Sphere FULL = new Sphere(10, 18);
    private static final Sphere COARSE = new Sphere(4, 8);
    private static final double[] SPHERE_X = new double[FULL.x.length];
    private static final double[] SPHERE_Y = new double[FULL.x.length];
    private static final double[] SPHERE_Z = new double[FULL.x.length];
    private static final float[] SPHERE_ALPHA = new float[FULL.x.length];

    /**
     * Wraps the real render in DragonPerfCheck timing under the "hush" label.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        long t0 = DragonPerfCheck.start();
        render(e);
        DragonPerfCheck.cpu("hush", t0);
    }

    private static void render(RenderLevelStageEvent e) {
        // Only the after-weather stage draws, and only when ShaderCompat does not ask for this
        // stage to be skipped.
        if (ShaderCompat.skipStage()) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (MUTES.isEmpty() && STILLS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        float pt = e.getPartialTick();
        // Fractional game time; every age and animation phase below is measured in it.
        double now = mc.f_91073_.m_46467_() + pt;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Mutes linger 10 ticks after their span for the release ripple, and are dropped early
        // when their entity fails the m_213877_ or m_6084_ checks.
        MUTES.removeIf(m -> now > m.start + m.ticks + 10
                || m.on.m_213877_() || (m.on instanceof LivingEntity le && !le.m_6084_()));
        STILLS.removeIf(s -> now > s.start + 44);
        // Mutes are filtered by the frustum using the entity box grown by 2, then ranked by
        // distance and keyed by entity id; the limits 24 and 64 are passed to the budget.
        List<Mute> muted = DragonFxBudget.nearest(MUTES.values(),
                m -> e.getFrustum() == null
                        || e.getFrustum().m_113029_(m.on.m_20191_().m_82400_(2.0)),
                m -> m.on.m_20238_(eye), m -> m.on.m_19879_(), 24, 64);
        if (muted.isEmpty() && STILLS.isEmpty()) return;

        PoseStack pose = e.getPoseStack();
        // The pose is pushed and shifted by the negative camera position, so Painter can use world
        // coordinates directly; the finally block pops it.
        pose.m_85836_();
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        @SuppressWarnings("deprecation")
        org.joml.Matrix4f mat = LevelStageMatrix.forStage(pose);
        // The soft buffer is only opened and later ended when SoftFx.prepare returns true.
        boolean rimmed = SoftFx.prepare(0.5f);
        Painter painter = new Painter(mat, BUFFERS.m_6299_(VEIL),
                rimmed ? BUFFERS.m_6299_(SoftFx.ALPHA) : null, eye);
        try {
            for (int mi = 0; mi < muted.size(); mi++) {
                Mute m = muted.get(mi);
                // A negative age means the mute's start is still ahead of the current frame time,
                // so it is not drawn yet.
                double age = now - m.start;
                if (age < 0) {
                    continue;
                }
                // The list position and distance decide whether this mute gets detailed geometry.
                draw(painter, m, age, now, pt, DragonFxBudget.detailed(mi, m.on.m_20238_(eye)));
            }
            for (Iterator<Still> it = STILLS.iterator(); it.hasNext();) {
                Still s = it.next();
                double age = now - s.start;
                if (age > 44) {
                    it.remove();
                    continue;
                }
                // Patches are culled beyond 64 blocks plus their radius, and by a frustum box from
                // the ground point up 4 blocks and out to the radius.
                if (age < 0 || s.at.m_82557_(eye) > (64 + s.radius) * (64 + s.radius)
                        || (e.getFrustum() != null && !e.getFrustum().m_113029_(new AABB(
                        s.at.f_82479_ - s.radius, s.at.f_82480_, s.at.f_82481_ - s.radius,
                        s.at.f_82479_ + s.radius, s.at.f_82480_ + 4, s.at.f_82481_ + s.radius)))) {
                    continue;
                }
                draw(painter, s, age);
            }
        } finally {
            // The pose is restored and the batches are ended even if a draw throws, so a broken
            // frame leaves no shifted pose behind.
            pose.m_85849_();
            BUFFERS.m_109912_(VEIL);
            if (rimmed) BUFFERS.m_109912_(SoftFx.ALPHA);
        }
    }

    /** A muted entity: sigil arcs, then for living ones a calm bubble, rising motes and a
     * closing ripple */
    private static void draw(Painter p, Mute m, double age, double now, float pt, boolean detail) {
        // Items and other non-living entities use a fixed 0.35 size and centre; living ones use
        // their own width, height and m_20192_ offset.
        m.last = m.on.m_20318_(pt);
        boolean item = !(m.on instanceof LivingEntity);
        double w = item ? 0.35 : m.on.m_20205_(), h = item ? 0.35 : m.on.m_20206_();
        Vec3 at = m.last.m_82520_(0, item ? h * 0.5 : m.on.m_20192_(), 0);
        // Detailed draws get more sigil layers, the rest a single one
        int sigils = detail ? (m.power > 1 ? 5 : 3) : 1;
        for (int i = 0; i < sigils; i++) {
            // Each sigil layer starts 1.3 ticks after the previous one and lasts 4.5 ticks.
            double t = (age - i * 1.3) / 4.5;
            if (t <= 0 || t >= 1) continue;
            // The radius is blended by t² between the layer's starting size (1.25 + 0.22 × i) ×
            // power and half the entity width.
            double r = Mth.m_14139_(t * t, (1.25 + 0.22 * i) * m.power, w * 0.5);
            // Alpha peaks near t = 0.43 and reaches 0 at t = 1/1.15; at t = 0.5 it is 0.8 ×
            // sin(0.575π) ≈ 0.78.
            float a = (float) (0.8 * Math.sin(Math.PI * Math.min(1, t * 1.15)));
            for (int k = 0; k < 3; k++) {
                // Three arcs per layer spaced a third of a turn apart, with hashed start jitter, a
                // hashed sweep of 1.2 to 1.8 radians, and layers turning alternately by ±0.9
                // radians over their life.
                p.arc(at, r, 0.03 + 0.05 * (1 - t),
                        rnd(m.seed, i * 7 + k) * 0.8 + k * Math.PI * 2 / 3
                                + t * (i % 2 == 0 ? 0.9 : -0.9),
                        1.2 + 0.6 * rnd(m.seed, i * 7 + k + 3), PALE, a);
            }
        }
        // The flag is set even when the ring is skipped, so a mute first drawn after age 6 never
        // gets one.
        if (!m.bent && age >= 3) {
            m.bent = true;
            if (detail && !item && age < 6) {
                SceneRefraction.ring(at, 1.4 * m.power, 6, 0.3f);
            }
        }
        if (item) return;

        // The calm: a wobbly volume around the living victim which swells in as the
        // sigils fade, with rising motes for detailed draws
        double life = Mth.m_14008_((age - 3.5) / 4.0, 0, 1);
        double watch = Mth.m_14008_((age - m.ticks) / 6.0, 0, 1);
        float alpha = (float) (Math.min(1, life * 2) * (1 - watch));
        if (alpha > 0.01f) {
            double r = Math.min(w, 0.6);
            // The bubble swells by up to 60% as it fades out during release.
            double breathe = 1 + 0.25 * Math.sin(Math.PI * life) * (1 - life) + 0.6 * watch;
            p.bubble(m.last.m_82520_(0, h - r * 0.42, 0), (r * 0.72 + 0.2 + (m.power - 1) * 0.08)
                    * (0.4 + 0.6 * life) * breathe, alpha, now, detail);
            // Rising motes, only for detailed draws
            int MOTES = detail ? Math.min(52, (int) (26 * m.power)) : 0;
            double band = h + 0.9;
            for (int i = 0; i < MOTES; i++) {
                // rise wraps into [0, band) through the modulo, and the height offset band - rise
                // moves the mote down the band before it wraps back to the top; fade dims each
                // mote within 0.25 block of either end.
                double rise = (now * (0.02 + 0.012 * rnd(m.seed, i + 60))
                        + rnd(m.seed, i + 80) * band) % band;
                double swirl = rnd(m.seed, i + 100) * Math.PI * 2 + Math.sin(now * 0.04 + i) * 0.25;
                double rr = w * 0.5 + 0.12 + 0.75 * rnd(m.seed, i + 120);
                double fade = Math.min(1, Math.min(rise, band - rise) * 4);
                p.fleck(m.last.m_82520_(Math.cos(swirl) * rr, band - rise, Math.sin(swirl) * rr),
                        0.026 + 0.02 * rnd(m.seed, i + 140), (float) (0.8 * fade) * alpha);
            }
        }
        // The release: the veil's edge leaves as a ripple
        if (age >= m.ticks) {
            // Over 8 ticks the ripple eases out: at s = 0.5 its radius is 0.35 × width + 1.125 and
            // its alpha 0.125.
            double s = (age - m.ticks) / 8.0;
            if (s < 1) {
                p.ripple(at, w * 0.35 + 1.5 * (1 - (1 - s) * (1 - s)),
                        0.04 + 0.06 * s, PALE, (float) (0.5 * (1 - s) * (1 - s)));
            }
        }
    }

    /** The stilled patch: spreading rings on the ground and flecks rising above it */
    private static void draw(Painter p, Still s, double age) {
        // Rings lie flat in the XZ plane, raised 0.08 above the point.
        Vec3 right = new Vec3(1, 0, 0), fwd = new Vec3(0, 0, 1);
        Vec3 at = s.at.m_82520_(0, 0.08, 0);
        for (int i = 0; i < 3; i++) {
            // Three rings staggered 2.2 ticks apart, each lasting 9 ticks and growing with t² from
            // 0.6 toward the patch radius.
            double t = (age - i * 2.2) / 9.0;
            if (t <= 0 || t >= 1) continue;
            p.ring(at, right, fwd, Mth.m_14139_(t * t, s.radius * (1 + 0.08 * i), 0.6),
                    0.12 + 0.25 * (1 - t), PALE, (float) (0.45 * Math.sin(Math.PI * t)));
        }
        // Flecks fade in between ages 4 and 12 and out between 30 and 44, reaching 0 exactly when
        // the patch expires.
        float grove = (float) (Mth.m_14008_((age - 4) / 8.0, 0, 1)
                * (1 - Mth.m_14008_((age - 30) / 14.0, 0, 1)));
        if (grove <= 0.01f) return;
        // About 1.6 flecks per squared block of radius, capped at 192: radius 3 gives 14.
        int groves = Math.min(192, (int) (s.radius * s.radius * 1.6));
        // Far patches get fewer flecks
        if (s.at.m_82557_(p.camera) > 20 * 20) groves = Math.min(groves, 48);
        double LIFT = 3.6;
        for (int i = 0; i < groves; i++) {
            double theta = rnd(s.seed, i) * Math.PI * 2 + Math.sin(age * 0.04 + i) * 0.05;
            // Taking the square root of the hash spreads flecks evenly over the disc's area
            // instead of bunching them at the centre.
            double rr = Math.sqrt(rnd(s.seed, i + 500)) * s.radius;
            double rise = (age * (0.03 + 0.02 * rnd(s.seed, i + 900))
                    + rnd(s.seed, i + 1300) * LIFT) % LIFT;
            double fade = Math.min(1, Math.min(rise, LIFT - rise) * 3);
            p.fleck(s.at.m_82520_(Math.cos(theta) * rr, LIFT - rise + 0.1, Math.sin(theta) * rr),
                    0.03 + 0.02 * rnd(s.seed, i + 1700), (float) (0.6 * fade) * grove);
        }
    }

    /**
     * Extends RenderType only so veil() can reach its protected state members.
     */
    private static final class Types extends RenderType {
        private Types(String s, VertexFormat f, VertexFormat.Mode m, int t, boolean b, boolean c,
                      Runnable setup, Runnable clear) {
            super(s, f, m, t, b, c, setup, clear);
        }

        /**
         * Quad mode with a 32768 buffer size; the state is built from the inherited shard
         * constants.
         */
        static RenderType veil() {
            return RenderType.m_173215_("dragon_tongue_hush_veil",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_)
                            .m_110685_(f_110139_).m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }
}
