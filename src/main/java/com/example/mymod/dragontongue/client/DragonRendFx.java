/*
 * Draws two kinds of client-side effects: slashes that follow a struck entity, and bolts that drop
 * from above onto a point. Callers queue entries with tear and bolt. onRender runs from the event
 * bus and from the late-pass replay hook, but it only draws in the AFTER_WEATHER stage. On each
 * frame it times every queued entry from level time plus partial tick, draws the live ones, drops
 * the expired ones, and ends the DARK and GLOW batches. Every random choice comes from rnd, hashed
 * from the entry's seed, so each frame redraws the same shape. Entries carry mutable state between
 * frames: a Tear caches its orientation and its ring flag, and a Bolt marks its strike in a
 * one-slot array.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.GroundLight;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client effects of the dragon tongue.
 *
 * {@link #tear} draws a slash at a struck entity. The cut is oriented once,
 * towards the camera, and follows the entity's position while it exists. On a
 * living target the cut opens into a dark gap, throws sparks, bends the scene
 * with a {@link SceneRefraction#ring} and leaves a fading scar; on any other
 * entity only the emerging arcs and flashes are drawn.
 *
 * {@link #bolt} draws a bolt that charges down from the sky, strikes, leaves a
 * crater and a refraction ring, forks and scatters sparks over the ground.
 *
 * Restores the shared buffers it uses and the pose stack it pushes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonRendFx {

    static {
        // Registers the same handler with ShaderCompat for a late pass; onRender0 still filters
        // these calls through skipStage and the stage check.
        ShaderCompat.replayInLatePass(DragonRendFx::onRender);
    }

    /**
     * Both types use QUADS mode, so every shape below is emitted four vertices at a time, and
     * triangles are written as quads with a repeated vertex.
     */
    private static final RenderType DARK = Types.dark();
    private static final RenderType GLOW = Types.glow();
    /**
     * A private buffer source with its own builders for DARK and GLOW plus a small fallback, so
     * onRender0 can end exactly these two batches at the end of each pass.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(DARK, new BufferBuilder(8192), GLOW, new BufferBuilder(32768)), new BufferBuilder(256));

    /**
     * RGB triples in 0..1, passed to Painter.vertex as the colour; opacity is always supplied
     * separately.
     */
    private static final float[] WHITE = {1.0F, 0.97F, 1.0F};
    private static final float[] VIOLET = {0.62F, 0.4F, 1.0F};
    private static final float[] DEEP = {0.34F, 0.16F, 0.85F};
    private static final float[] VOID = {0.02F, 0.0F, 0.05F};
    private static final float[] LIT = {0.72F, 0.6F, 1.0F};
    /**
     * World vertical axis, used as the reference direction when building camera-facing bases and
     * the slash orientation.
     */
    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    /** Default height above the strike point that a bolt starts from. */
    private static final double SKY = 13.0D;

    /**
     * Queued effects, filled by tear and bolt and pruned by the render loop through its iterators;
     * entries whose start lies in the future wait here undrawn.
     */
    private static final List<Tear> TEARS = new ArrayList<>();
    private static final List<Bolt> BOLTS = new ArrayList<>();

    /** Drops all pending tears and bolts. */
    static void clear() {
        TEARS.clear();
        BOLTS.clear();
    }

    private DragonRendFx() {
    }

    /**
     * Hashes seed and salt with integer multiplications that wrap on overflow, then maps the low
     * 16 bits to 0..1 inclusive. The same pair always gives the same value, which keeps shapes
     * stable from frame to frame. For example rnd(0, 0) gives 0.0.
     */
    private static double rnd(final int seed, final int salt) {
        int h = seed * 0x9E3779B1 + salt * 0x85EBCA6B;
        h = (h ^ (h >>> 15)) * 0x2C1B3C6D;
        return ((h ^ (h >>> 12)) & 0xFFFF) / 65535.0D;
    }

    /**
     * start is measured in the same units as the level time read in onRender0, because the age
     * there is that time minus start. The seed mixes the entity's m_19879_ value with the start.
     */
    static void tear(final Entity on, final long start, final float power) {
        TEARS.add(new Tear(on, start, on.m_19879_() * 7919 + (int) start, power));
    }

    /**
     * Uses SKY, so the bolt begins 13 blocks above the strike point.
     */
    static void bolt(final Vec3 at, final double radius, final long start, final int lands, final float power) {
        bolt(at, radius, start, lands, power, SKY);
    }

    /**
     * lands is the age in ticks at which the bolt strikes. The seed comes from the x and z
     * coordinates plus the start. The record itself cannot change, so the one-time strike flag
     * lives in a one-slot array.
     */
    static void bolt(final Vec3 at, final double radius, final long start, final int lands,
                     final float power, final double height) {
        BOLTS.add(new Bolt(at, radius, start, lands, (int) (at.f_82479_ * 31.0D + at.f_82481_ * 17.0D) + (int) start,
                power, new boolean[1], height));
    }

    /** Draws coloured geometry into the dark and glow buffers. */
    private record Painter(Matrix4f matrix, VertexConsumer dark, VertexConsumer glow, Vec3 camera) {

        /**
         * Transforms the point by the pose matrix and writes position and colour; alpha is clamped
         * to 0..1, so callers may pass products that overshoot.
         */
        void vertex(final VertexConsumer c, final Vec3 p, final float[] rgb, final float alpha) {
            c.m_252986_(this.matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(rgb[0], rgb[1], rgb[2], Mth.m_14036_(alpha, 0.0F, 1.0F)).m_5752_();
        }

        /** Camera-facing ribbon between two points: transparent edges,
         *  coloured centre line. */
        void beam(final Vec3 from, final Vec3 to, final double wa, final double wb,
                  final float[] rgb, final float ga, final float gb) {
            // The side vector is perpendicular to both the segment and the line towards the
            // camera. It vanishes for a zero-length segment or one pointing straight at the
            // camera, and such segments are skipped because that vector cannot be normalised.
            final Vec3 perp = to.m_82546_(from).m_82537_(this.camera.m_82546_(from));
            if (perp.m_82556_() < 1.0E-10D) {
                return;
            }
            final Vec3 across = perp.m_82541_();
            final Vec3 wingA = across.m_82490_(wa);
            final Vec3 wingB = across.m_82490_(wb);
            // Two quads, from the minus wing to the centre line and from the centre line to the
            // plus wing. Alpha is 0 on the outer edges, so blending fades the ribbon sideways, and
            // separate widths at each end let it taper.
            this.vertex(this.glow, from.m_82546_(wingA), rgb, 0.0F);
            this.vertex(this.glow, to.m_82546_(wingB), rgb, 0.0F);
            this.vertex(this.glow, to, rgb, gb);
            this.vertex(this.glow, from, rgb, ga);
            this.vertex(this.glow, from, rgb, ga);
            this.vertex(this.glow, to, rgb, gb);
            this.vertex(this.glow, to.m_82549_(wingB), rgb, 0.0F);
            this.vertex(this.glow, from.m_82549_(wingA), rgb, 0.0F);
        }

        /** A wide violet sleeve, with a thin white core when hot enough. */
        void arc(final Vec3 from, final Vec3 to, final double wa, final double wb,
                 final float hot, final float ga, final float gb) {
            // The sleeve is 3.4 times the core width at 80 percent opacity. For example, hot 0.3
            // gives a DEEP sleeve and a white core at 0.3 of the given alphas; hot 0.01 gives the
            // sleeve only.
            this.beam(from, to, wa * 3.4D, wb * 3.4D, hot > 0.5F ? VIOLET : DEEP, 0.8F * ga, 0.8F * gb);
            if (hot > 0.02F) {
                this.beam(from, to, wa, wb, WHITE, ga * hot, gb * hot);
            }
        }

        /** A camera-facing disc: transparent rim, bright centre. */
        void blob(final Vec3 at, final double radius, final float[] rgb, final float alpha) {
            // Skips discs too faint or too small to see, and a camera sitting on the centre, where
            // no facing direction exists.
            if (alpha <= 0.004F || radius <= 0.0D) {
                return;
            }
            final Vec3 toward = this.camera.m_82546_(at);
            if (toward.m_82556_() < 1.0E-6D) {
                return;
            }
            final Vec3 n = toward.m_82541_();
            // Builds a basis facing the camera; when the view is straight up or down the cross
            // product with UP vanishes, so the x axis is used instead.
            final Vec3 right0 = DragonRendFx.UP.m_82537_(n);
            final Vec3 right = right0.m_82556_() < 1.0E-6D ? new Vec3(1, 0, 0) : right0.m_82541_();
            final Vec3 up = n.m_82537_(right);
            final int steps = 12;
            // Twelve wedges, each written as a quad whose first and last vertex are both the
            // bright centre, which makes it a triangle in QUADS mode.
            for (int i = 0; i < steps; i++) {
                final double a0 = i * Math.PI * 2.0D / steps;
                final double a1 = (i + 1) * Math.PI * 2.0D / steps;
                this.vertex(this.glow, at, rgb, alpha);
                this.vertex(this.glow, at.m_82549_(right.m_82490_(Math.cos(a0) * radius))
                        .m_82549_(up.m_82490_(Math.sin(a0) * radius)), rgb, 0.0F);
                this.vertex(this.glow, at.m_82549_(right.m_82490_(Math.cos(a1) * radius))
                        .m_82549_(up.m_82490_(Math.sin(a1) * radius)), rgb, 0.0F);
                this.vertex(this.glow, at, rgb, alpha);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(final RenderLevelStageEvent event) {
        // Wraps the real work in timing under the "rend" label.
        final long t0 = DragonPerfCheck.start();
        onRender0(event);
        DragonPerfCheck.cpu("rend", t0);
    }

    private static void onRender0(final RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Exits before touching the pose stack or buffers when nothing is queued.
        if (TEARS.isEmpty() && BOLTS.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        final float pt = event.getPartialTick();
        // Age is measured in fractional ticks, so the animation runs smoothly between game ticks.
        final double absNow = mc.f_91073_.m_46467_() + pt;
        final Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        final PoseStack pose = event.getPoseStack();
        // Pushes and translates by minus the camera position, so the world-space points built
        // below end up camera-relative; the push is undone in the finally block.
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        final Matrix4f pose4 = LevelStageMatrix.forStage(pose);
        final Painter painter = new Painter(pose4, BUFFERS.m_6299_(DARK), BUFFERS.m_6299_(GLOW), cam);
        // The finally block pops the pose and ends both batches even if a draw throws, which keeps
        // the shared stack balanced.
        try {
            final Iterator<Tear> ti = TEARS.iterator();
            while (ti.hasNext()) {
                final Tear x = ti.next();
                final double t = absNow - x.start;
                // Tears are dropped after 60 ticks, which is exactly where the scar fade (12 + 48)
                // reaches zero.
                if (t > 60.0D) {
                    ti.remove();
                    continue;
                }
                if (t >= 0.0D) {
                    draw(painter, x, t, pt);
                }
            }
            final Iterator<Bolt> bi = BOLTS.iterator();
            while (bi.hasNext()) {
                final Bolt x = bi.next();
                final double t = absNow - x.start;
                // Bolts are dropped 22 ticks after the strike; by then the lingering fade has
                // already reached zero at 20 ticks after landing.
                if (t > x.lands + 22) {
                    bi.remove();
                    continue;
                }
                if (t >= 0.0D) {
                    draw(painter, mc, x, t);
                }
            }
        } finally {
            pose.m_85849_();
            BUFFERS.m_109912_(DARK);
            BUFFERS.m_109912_(GLOW);
        }
    }

    /** Draws a tear: the cut emerges along its length, opens into a dark gap,
     *  throws sparks and seals into a fading scar. */
    private static void draw(final Painter painter, final Tear x, final double t, final float pt) {
        // Follows the entity while it exists; after removal the last position is kept, so the
        // effect finishes where the entity was.
        if (!x.on.m_213877_()) {
            x.last = x.on.m_20318_(pt);
        }
        // Non-living targets use a fixed 0.35 half-size instead of the entity's size values.
        final boolean grounded = !(x.on instanceof LivingEntity);
        final double halfW = grounded ? 0.35D : x.on.m_20205_();
        final double halfH = grounded ? 0.35D : x.on.m_20206_();
        final Vec3 mid = x.last.m_82520_(0.0D, halfH * 0.55D, 0.0D);
        // The orientation is fixed on the first drawn frame: a horizontal direction towards the
        // camera, a horizontal side axis, and the cut tilted from that side by 0.95 to 1.25
        // radians either way. The across direction completes the plane facing that camera
        // position.
        if (x.along == null) {
            final Vec3 toCam = painter.camera.m_82546_(mid);
            final Vec3 flat0 = new Vec3(toCam.f_82479_, 0.0D, toCam.f_82481_);
            final Vec3 flat = flat0.m_82556_() < 1.0E-6D ? new Vec3(0, 0, 1) : flat0.m_82541_();
            final Vec3 side = DragonRendFx.UP.m_82537_(flat).m_82541_();
            final double bank = (rnd(x.seed, 1) < 0.5D ? 1.0D : -1.0D) * (0.95D + 0.3D * rnd(x.seed, 2));
            x.along = side.m_82490_(Math.cos(bank)).m_82549_(DragonRendFx.UP.m_82490_(Math.sin(bank))).m_82541_();
            x.face = flat;
            x.across = flat.m_82537_(x.along).m_82541_();
        }
        final Vec3 along = x.along;
        final Vec3 across = x.across;
        // Pushes the cut towards the first-frame camera direction so it sits in front of the body
        // rather than inside it.
        final Vec3 toward = x.face.m_82490_(halfW * 0.5D + 0.12D);
        /* Half-length of the cut, from the target's size and the strike power. */
        final double half = (Math.max(halfW, halfH) * 0.5D + 0.75D) * (x.power > 1.0F ? 1.6D : 1.0D);
        // For example, size values 0.3 and 1.8 give 1.8 * 0.5 + 0.75 = 1.65, and power above 1
        // raises that to 2.64.
        final int steps = 12;
        final Vec3[] pts = new Vec3[steps + 1];
        // Thirteen points along the cut; each one bows sideways by a seeded amount, scaled by sin
        // so the bow is zero at both tips.
        for (int i = 0; i <= steps; i++) {
            final double f = (double) i / steps;
            final double off = (f * 2.0D - 1.0D) * half;
            final double bow = (rnd(x.seed, i + 10) - 0.5D) * 0.3D * Math.sin(Math.PI * f)
                    * (x.power > 1.0F ? 1.4D : 1.0D);
            pts[i] = mid.m_82549_(along.m_82490_(off)).m_82549_(across.m_82490_(bow)).m_82549_(toward);
        }
        // Scar phase after 12 ticks. The fade ramps in over 4 ticks, then falls linearly to zero
        // at 60; at t = 16 it is 1 × (1 − 4/48) ≈ 0.92. Non-living targets draw nothing in this
        // phase.
        if (t > 12.0D) {
            final float fade = (float) (Math.min(1.0D, (t - 12.0D) / 4.0D) * (1.0D - (t - 12.0D) / 48.0D));
            if (!grounded) {
                for (int i = 0; i < steps; i++) {
                    painter.arc(pts[i], pts[i + 1], 0.013D, 0.013D, 0.3F, 0.55F * fade, 0.55F * fade);
                }
            }
            return;
        }
        // Timeline in ticks: the cut emerges over 0–1.5, opens over 1.5–6.5, seals over 3–12, and
        // loses heat over 2.5–8.5. For example at t = 6, sepRaw 0.9 eases to 0.99, and seal 1/3
        // reduces it by 1/3^1.5 ≈ 0.19, giving a gap of about 0.80.
        final double emerge = Mth.m_14008_(t / 1.5D, 0.0D, 1.0D);
        final double seal = Mth.m_14008_((t - 3.0D) / 9.0D, 0.0D, 1.0D);
        final double sepRaw = Mth.m_14008_((t - 1.5D) / 5.0D, 0.0D, 1.0D);
        final double sep = (1.0D - (1.0D - sepRaw) * (1.0D - sepRaw)) * (1.0D - Math.pow(seal, 1.5D));
        final float life = (float) (1.0D - Mth.m_14008_((t - 2.5D) / 6.0D, 0.0D, 1.0D));
        final float fade = (float) ((1.0D - seal) * (1.0D - seal));
        // Width grows with power and is up to 1.7 times wider while heat remains.
        final double w = (0.016D + 0.007D * x.power) * (1.0D + 0.7D * life);

        // The dark gap appears only once the whole cut has emerged, as one VOID quad per segment
        // spanning plus and minus the gap on the DARK batch.
        if (emerge >= 1.0D) {
            for (int i = 0; i < steps; i++) {
                final double g0 = gap(i, steps, sep, x.power);
                final double g1 = gap(i + 1, steps, sep, x.power);
                final float alpha = 0.95F * fade;
                painter.vertex(painter.dark, pts[i].m_82546_(across.m_82490_(g0)), VOID, alpha);
                painter.vertex(painter.dark, pts[i + 1].m_82546_(across.m_82490_(g1)), VOID, alpha);
                painter.vertex(painter.dark, pts[i + 1].m_82549_(across.m_82490_(g1)), VOID, alpha);
                painter.vertex(painter.dark, pts[i].m_82549_(across.m_82490_(g0)), VOID, alpha);
            }
        }
        // Draws the two lips at plus and minus the gap, stopping at the emerge front. For emerge
        // 0.54, segments 0–5 are drawn in full, and segment 6 is cut to (0.54 − 0.5) × 12 = 0.48
        // of its length.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < steps; i++) {
                final double f0 = (double) i / steps;
                final double f1 = (double) (i + 1) / steps;
                if (f0 >= emerge) {
                    break;
                }
                final Vec3 p0 = pts[i].m_82549_(across.m_82490_(side * gap(i, steps, sep, x.power)));
                Vec3 p1 = pts[i + 1].m_82549_(across.m_82490_(side * gap(i + 1, steps, sep, x.power)));
                if (f1 > emerge) {
                    p1 = p0.m_82549_(p1.m_82546_(p0).m_82490_((emerge - f0) * steps));
                }
                // Widths run from 0.25 times w at the tips to 1.25 times w at the middle.
                painter.arc(p0, p1, w * (0.25D + Math.sin(Math.PI * f0)), w * (0.25D + Math.sin(Math.PI * f1)),
                        life, fade, fade);
            }
        }
        if (emerge < 1.0D) {
            // A white blob marks the growing tip; the index is capped at steps so emerge values
            // near 1 stay inside the array.
            painter.blob(pts[(int) Math.min(steps, emerge * steps)], 0.35D * x.power, WHITE, 0.8F);
        }

        // The burst lasts from t 1.5 to 5 and its strength falls quadratically from 1 to 0: a
        // large LIT halo that slowly widens, plus a smaller white core that fades faster as spark
        // squared.
        if (t >= 1.5D && t < 5.0D) {
            final float spark = (float) Math.pow(1.0D - (t - 1.5D) / 3.5D, 2.0D);
            painter.blob(mid.m_82549_(toward), (1.3D + 0.7D * x.power) * (1.0D + (t - 1.5D) * 0.12D),
                    LIT, 0.4F * spark);
            painter.blob(mid.m_82549_(toward), 0.4D * x.power, WHITE, 0.5F * spark * spark);
        }
        /* The world catches the cut: a refraction ring from mid-body, once. */
        if (t >= 1.5D && !x.bent) {
            // The flag is set for non-living targets too, so the check passes once and the ring is
            // never retried for them.
            x.bent = true;
            if (!grounded) {
                SceneRefraction.ring(mid, 2.2D * x.power, 7, 0.5F);
            }
        }

        // Sparks and debris are drawn only for living targets, once the cut has opened.
        if (grounded || t < 1.5D) {
            return;
        }
        // The spark count is 7 × power, truncated (power 1.5 gives 10). head reveals the links
        // over t 1.5–4, and burn fades them over t 5–11 on top of the tear's fade.
        final int count = (int) (7.0F * x.power);
        final double head = Mth.m_14008_((t - 1.5D) / 2.5D, 0.0D, 1.0D);
        final float burn = fade * (float) (1.0D - Mth.m_14008_((t - 5.0D) / 6.0D, 0.0D, 1.0D));
        if (burn > 0.01F) {
            for (int i = 0; i < count; i++) {
                /* Each spark starts from a point on the scar, alternating sides. */
                final int base0 = 1 + (int) (rnd(x.seed, i + 100) * (steps - 1));
                final double side = i % 2 == 0 ? 1.0D : -1.0D;
                final double fwd = (0.55D + 0.9D * rnd(x.seed, i + 120)) * x.power;
                // The direction is fixed per spark, but phase changes every 2 ticks, so the link
                // jitter re-rolls and the spark flickers in place.
                final int phase = x.seed + i * 31 + (int) (t / 2.0D) * 977;
                final Vec3 dir = across.m_82490_(side)
                        .m_82549_(along.m_82490_((rnd(x.seed, i + 140) - 0.5D) * 1.2D))
                        .m_82549_(x.face.m_82490_((rnd(x.seed, i + 160) - 0.3D) * 0.8D)).m_82541_();
                Vec3 prev = pts[base0].m_82549_(across.m_82490_(side * gap(base0, steps, sep, x.power)));
                final int links = 4;
                for (int k = 0; k < links; k++) {
                    final double f0 = (double) k / links;
                    final double f1 = (double) (k + 1) / links;
                    if (f0 >= head) {
                        break;
                    }
                    final Vec3 jit = across.m_82490_((rnd(phase, k) - 0.5D) * 0.22D)
                            .m_82549_(along.m_82490_((rnd(phase, k + 9) - 0.5D) * 0.22D));
                    // Each link end is measured from the spark's base along dir; the last link
                    // gets no jitter, so the tip lands on the straight line.
                    final Vec3 next = pts[base0].m_82549_(across.m_82490_(side * gap(base0, steps, sep, x.power)))
                            .m_82549_(dir.m_82490_(fwd * f1))
                            .m_82549_(k == links - 1 ? Vec3.f_82478_ : jit);
                    painter.arc(prev, next, w * 0.5D * (1.0D - f0), w * 0.5D * (1.0D - f1),
                            life * 0.8F, burn * (float) (1.0D - f0 * 0.6D), burn * (float) (1.0D - f1 * 0.6D));
                    // Every third spark grows a short side twig from the end of its second link.
                    if (k == 1 && i % 3 == 0) {
                        painter.arc(next, next.m_82549_(dir.m_82490_(fwd * 0.3D))
                                .m_82549_(along.m_82490_((rnd(phase, 20) - 0.5D) * 0.7D)),
                                w * 0.3D, 0.0D, life * 0.6F, burn * 0.7F, 0.0F);
                    }
                    prev = next;
                }
            }
        }
        // Debris: 10 × power chips for up to 8 ticks after the opening, each with its own 4–8 tick
        // life. Each chip eases outward from 0.4 to 2.0 × power, drops 0.5 × k² below its path,
        // and fades linearly.
        final double since = t - 1.5D;
        if (since < 8.0D) {
            for (int i = 0; i < (int) (10.0F * x.power); i++) {
                final double life2 = 4.0D + 4.0D * rnd(x.seed, i + 200);
                if (since > life2) {
                    continue;
                }
                final double k = since / life2;
                final Vec3 dir = across.m_82490_((i % 2 == 0 ? 1.0D : -1.0D) * (0.6D + rnd(x.seed, i + 220)))
                        .m_82549_(along.m_82490_(rnd(x.seed, i + 240) - 0.5D))
                        .m_82549_(x.face.m_82490_(rnd(x.seed, i + 260) * 0.8D)).m_82541_();
                final Vec3 at = pts[1 + (int) (rnd(x.seed, i + 280) * (steps - 1))]
                        .m_82549_(dir.m_82490_((0.4D + 1.6D * (1.0D - (1.0D - k) * (1.0D - k))) * x.power))
                        .m_82520_(0.0D, -0.5D * k * k, 0.0D);
                final float c = (float) (1.0D - k);
                painter.arc(at, at.m_82549_(dir.m_82490_(0.22D * (1.0D - k))), 0.012D, 0.012D,
                        1.0F - (float) k, c, c);
            }
        }
    }

    /** Gap half-width: zero at both tips so the wound SEALS toward the ends. */
    private static double gap(final int i, final int steps, final double opening, final float power) {
        // For power 1 and opening 1, the middle point (i = 6 of 12) gets 0.02 + 0.11 = 0.13. Both
        // tips get 0 from the sine, so the lips always meet there.
        return (0.02D + 0.11D * Math.sqrt(power) * opening) * Math.sin(Math.PI * i / steps);
    }

    /** Jagged path between two points: horizontal jitter seeded per bolt,
     *  largest at the start and zero at the end point. */
    private static Vec3[] channel(final Bolt bolt, final int seedLo, final Vec3 from, final Vec3 to,
                                  final int steps, final double amplitude) {
        final Vec3[] c = new Vec3[steps + 1];
        for (int i = 0; i <= steps; i++) {
            final double f = (double) i / steps;
            // The jitter scale runs from 1.0 at the start to 0.3 near the end and is forced to 0
            // on the final point. Offsets are horizontal only, and seedLo shifts the salts so each
            // channel of the same bolt differs.
            final double local = 0.3D + 0.7D * (1.0D - f);
            final double jx = i == steps ? 0.0D : (rnd(bolt.seed, i + seedLo) - 0.5D) * amplitude * local;
            final double jz = i == steps ? 0.0D : (rnd(bolt.seed, i + seedLo + 50) - 0.5D) * amplitude * local;
            c[i] = from.m_82549_(to.m_82546_(from).m_82490_(f)).m_82520_(jx, 0.0D, jz);
        }
        return c;
    }

    private static void draw(final Painter painter, final Minecraft mc, final Bolt bolt, final double t) {
        // after is negative while charging and counts ticks since the strike afterwards; the trunk
        // is rebuilt every frame from the same seed, so it never changes shape.
        final double after = t - bolt.lands;
        final Vec3 apex = bolt.at.m_82520_(0.0D, bolt.height, 0.0D);
        final int steps = 16;
        final Vec3[] trunk = channel(bolt, 300, apex, bolt.at, steps, 3.6D);
        final double w = 0.12D * bolt.power;
        if (after < 0.0D) {
            /* Charging: an irregular violet feeler grows down from the apex
             * before the discharge. */
            final double fill = Mth.m_14008_((t - (bolt.lands - 5)) / 5.0D, 0.0D, 1.0D);
            if (fill <= 0.0D) {
                return;
            }
            final int to = (int) (fill * steps);
            for (int i = 0; i < to; i++) {
                painter.arc(trunk[i], trunk[i + 1], w * 0.35D, w * 0.35D, 0.3F, 0.35F, 0.35F);
            }
            painter.blob(trunk[to], 0.35D, VIOLET, 0.7F);
            return;
        }
        // The strike side effects run once, because the flag array is shared by the record across
        // frames.
        if (!bolt.struck[0]) {
            bolt.struck[0] = true;
            SiegebreakerFx.crater(bolt.at, bolt.radius * 1.1D, 0.4D + 0.3D * bolt.power);
            /* Contact lands as a shock: a refraction ring around the strike point. */
            SceneRefraction.ring(bolt.at.m_82520_(0, 0.5D, 0), bolt.radius * 2.2D, 9, 0.7F);
        }
        /* A brief intense flash with a second, weaker surge, then a long dim hold. */
        final float flash = (float) Math.min(1.0D, Math.exp(-after * 0.55D)
                + (after < 3.0D ? 0.0D : 0.75D * Math.exp(-(after - 3.0D) * 0.5D)));
        final float hot = (float) Mth.m_14008_(flash * 1.6D, 0.0D, 1.0D);
        final float fade = (float) Math.max(flash, 0.35D * (1.0D - Mth.m_14008_((after - 6.0D) / 14.0D, 0.0D, 1.0D)));
        if (fade <= 0.01F) {
            return;
        }
        // Flash thickens the trunk up to 2.6 times; the segments taper from 1.25 w at the top to
        // 0.85 w at the bottom.
        final double thicken = 1.0D + 1.6D * flash;
        for (int i = 0; i < steps; i++) {
            painter.arc(trunk[i], trunk[i + 1], w * thicken * (1.25D - 0.4D * ((double) i / steps)),
                    w * thicken * (1.25D - 0.4D * ((double) (i + 1) / steps)), hot, fade, fade);
        }
        /* Forks: short jagged branches off the trunk that thin as they run. */
        final float forked = fade * (float) (1.0D - Mth.m_14008_((after - 4.0D) / 6.0D, 0.0D, 1.0D));
        if (forked > 0.01F) {
            // There are 4 × power forks, branching from trunk indices 2 to 12. Each reaches
            // 2.2–4.8 blocks sideways and 2–5 blocks down, and all fade out between 4 and 10 ticks
            // after the strike.
            for (int i = 0; i < (int) (4.0F * bolt.power); i++) {
                final int trunkAt = 2 + (int) (rnd(bolt.seed, i + 400) * (steps - 6));
                final double heading = rnd(bolt.seed, i + 420) * Math.PI * 2.0D;
                final double wander = 2.2D + 2.6D * rnd(bolt.seed, i + 440);
                final Vec3 end = trunk[trunkAt].m_82520_(Math.cos(heading) * wander,
                        -(2.0D + 3.0D * rnd(bolt.seed, i + 460)), Math.sin(heading) * wander);
                final Vec3[] quick = channel(bolt, 500 + i * 40, trunk[trunkAt], end, 6, 1.1D);
                quick[6] = end;
                for (int k = 0; k < 6; k++) {
                    painter.arc(quick[k], quick[k + 1], w * 0.55D * thicken * (1.0D - 0.8D * (k / 6.0D)),
                            w * 0.55D * thicken * (1.0D - 0.8D * ((k + 1) / 6.0D)),
                            hot * 0.8F, forked * (float) (1.0D - 0.5D * (k / 6.0D)),
                            forked * (float) (1.0D - 0.5D * ((k + 1) / 6.0D)));
                }
            }
        }
        /* Glow at the strike point and the apex, plus light on the ground. */
        if (flash > 0.02F) {
            painter.blob(bolt.at.m_82520_(0.0D, 0.6D, 0.0D), (2.4D + bolt.radius) * (0.8D + 0.4D * flash), LIT,
                    0.75F * flash);
            painter.blob(bolt.at.m_82520_(0, 0.5D, 0), 1.1D * bolt.power, WHITE, 0.95F * flash);
            painter.blob(apex, 2.2D, LIT, 0.45F * flash);
            if (mc.f_91073_ != null) {
                GroundLight.draw(mc.f_91073_, bolt.at, Math.min(8.0D, bolt.radius * 2.6D), LIT,
                        0.8F * flash, painter.glow, painter.matrix);
            }
        }
        /* Ground sparks: short jagged runs outward from the strike point,
         * fading fast. */
        if (after < 9.0D) {
            // Sparks fade linearly over 9 ticks. Bearings fall one per slot of 2π / (6 × power),
            // each with a random offset inside its slot, and phase re-rolls their zigzag every 2
            // ticks.
            final float ray = (float) (1.0D - after / 9.0D);
            for (int i = 0; i < (int) (6.0F * bolt.power); i++) {
                final int phase = bolt.seed + i * 53 + (int) (after / 2.0D) * 811;
                final double bearing = (i + rnd(bolt.seed, i + 600)) * Math.PI * 2.0D / (6.0F * bolt.power);
                final double runLen = bolt.radius * (0.6D + 0.7D * rnd(bolt.seed, i + 620));
                Vec3 prev = bolt.at.m_82520_(0.0D, 0.12D, 0.0D);
                for (int k = 0; k < 4; k++) {
                    final double d = runLen * (k + 1) / 4.0D;
                    final double zig = bearing + (rnd(phase, k) - 0.5D) * 0.7D;
                    final Vec3 next = bolt.at.m_82520_(Math.cos(zig) * d,
                            0.12D + 0.25D * rnd(phase, k + 7), Math.sin(zig) * d);
                    painter.arc(prev, next, w * 0.4D * (1.0D - k / 5.0D),
                            w * 0.4D * (1.0D - (k + 1) / 5.0D), hot, ray, ray * 0.8F);
                    prev = next;
                }
            }
        }
    }

    /**
     * Per-slash state. The orientation vectors stay null until the first draw, last holds the
     * latest drawn position, and bent records that the ring step has run.
     */
    private static final class Tear {
        final Entity on;
        final long start;
        final int seed;
        final float power;
        @Nullable Vec3 along;
        @Nullable Vec3 across;
        @Nullable Vec3 face;
        Vec3 last;
        boolean bent;

        Tear(final Entity on, final long start, final int seed, final float power) {
            this.on = on;
            this.start = start;
            this.seed = seed;
            this.power = power;
            this.last = on.m_20182_();
        }
    }

    /**
     * at is the strike point on the ground; height is how far above it the bolt begins.
     */
    private record Bolt(Vec3 at, double radius, long start, int lands, int seed, float power,
                        boolean[] struck, double height) {
    }

    /**
     * Subclasses RenderType to reach its factory method and composite state fields for the two
     * custom types.
     */
    private static final class Types extends RenderType {

        private Types(final String name, final VertexFormat format, final VertexFormat.Mode mode,
                      final int buffer, final boolean crumbles, final boolean sorts,
                      final Runnable begin, final Runnable end) {
            super(name, format, mode, buffer, crumbles, sorts, begin, end);
        }

        static RenderType dark() {
            // The quads are not sorted; this type differs from glow only in its transparency state
            // and the missing output target.
            return m_173215_("dragon_tongue_rend_dark", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 8192, false, false,
                    CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /** Drawn into the bloom output target. */
        static RenderType glow() {
            // Uses a larger 32768 buffer, because nearly all geometry, including the ground light,
            // goes into this batch.
            return m_173215_("dragon_tongue_rend_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, false,
                    CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_).m_110675_(Bloom.output()).m_110663_(f_110113_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }
}
