package com.example.mymod.Paladin.client;

import com.example.mymod.Paladin.PaladinRing;
import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Paints the shields orbiting a paladin under an oath.
 *
 * <p>Each shield is a dark crimson face with a gold rim and a sword emblem, plus the animations for
 * rising into place, falling, departing and being betrayed (cracking, then shattering). The face
 * goes into a translucent buffer; everything that glows goes into a buffer drawn to the bloom
 * target.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PaladinOathRenderer {

    private PaladinOathRenderer() {}

    /** Width scale of the outline, in blocks. */
    static final double W = 0.56;
    /** Height scale of the outline, in blocks. */
    static final double H = 0.80;
    /** How far the middle of the face bellies out. */
    static final double BULGE = 0.06;

    // ---------------------------------------------------------------------------------------
    //  The two buffers: one for the dark body, one for everything that should glow.
    // ---------------------------------------------------------------------------------------

    private static final class Types extends RenderType {
        private Types(String n, com.mojang.blaze3d.vertex.VertexFormat f, VertexFormat.Mode m,
                      int b, boolean a, boolean s, Runnable setup, Runnable clear) {
            super(n, f, m, b, a, s, setup, clear);
        }
        static RenderType field() {
            return RenderType.m_173215_("paladin_shield_field", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
        static RenderType glow() {
            return RenderType.m_173215_("paladin_shield_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 131072, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())        // drawn into the bloom target
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    private static final RenderType FIELD = Types.field();
    private static final RenderType GLOW = Types.glow();

    /**
     * Each type gets its own builder, sized like its declared buffer. Other types fall back to the
     * 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(FIELD, new BufferBuilder(1 << 16), GLOW, new BufferBuilder(1 << 17)),
            new BufferBuilder(1 << 8));

    // ---------------------------------------------------------------------------------------
    //  The outline in unit shield space, read once: a closed loop running down the right half
    //  from the top centre to the point, then mirrored back up the left half.
    // ---------------------------------------------------------------------------------------

    static final float[] OU;
    static final float[] OV;

    /** Height of the face's centre point on the outline's vertical axis, before scaling by H. */
    static final float FAN_V = 0.08f;

    static {
        List<float[]> raw = new ArrayList<>();
        // Top edge, arched slightly upward toward the middle.
        for (int i = 0; i <= 4; i++) {
            float u = 0.5f * i / 4f;
            // Gives 0.53 at u = 0 and exactly 0.5 at u = 0.5, so the arch lands on the corner of
            // the straight side.
            raw.add(new float[]{u, 0.5f + 0.03f * (1f - 2f * u * (2f * u))});
        }
        // Straight upper side.
        raw.add(new float[]{0.5f, 0.31f});
        raw.add(new float[]{0.5f, 0.12f});
        // Quadratic Bézier from the side down to the point.
        for (int i = 1; i <= 9; i++) {
            // Starts at 1 because t = 0 would repeat the side point (0.5, 0.12) just added.
            float t = i / 9f;
            float x0 = 0.5f, y0 = 0.12f;
            float x1 = 0.47f, y1 = -0.3f;
            float x2 = 0f, y2 = -0.5f;
            float w0 = (1f - t) * (1f - t);
            float w1 = 2f * (1f - t) * t;
            float w2 = t * t;
            raw.add(new float[]{w0 * x0 + w1 * x1 + w2 * x2, w0 * y0 + w1 * y1 + w2 * y2});
        }
        // The left half mirrors the right, without repeating the two points on the centre line.
        int count = raw.size() * 2 - 2;
        // The right half has 16 points (5 on the top, 2 on the side, 9 on the curve). Both ends
        // lie on u = 0, so the loop has 16 * 2 - 2 = 30 points.
        OU = new float[count];
        OV = new float[count];
        int k = 0;
        for (int i = 0; i < raw.size(); i++, k++) {
            OU[k] = raw.get(i)[0];
            OV[k] = raw.get(i)[1];
        }
        // Runs from the second-last right-hand point back to index 1, so the top centre and the
        // tip each appear only once.
        for (int i = raw.size() - 2; i >= 1; i--, k++) {
            OU[k] = -raw.get(i)[0];
            OV[k] = raw.get(i)[1];
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Palette
    // ---------------------------------------------------------------------------------------

    private static final float[] CRIMSON_HEART = { 0.66f, 0.12f, 0.13f };
    private static final float[] CRIMSON_EDGE  = { 0.40f, 0.05f, 0.07f };
    private static final float[] BLACK         = { 0.05f, 0.02f, 0.02f };
    private static final float[] PALE          = { 1.00f, 0.94f, 0.80f };
    private static final float[] GOLD          = { 1.00f, 0.68f, 0.26f };
    private static final float[] BLADE_WHITE   = { 0.92f, 0.93f, 1.00f };
    private static final float[] GEM           = { 0.30f, 0.92f, 1.00f };
    private static final float[] EMBER         = { 0.62f, 0.10f, 0.04f };
    private static final float[] STEEL         = { 0.78f, 0.81f, 0.88f };
    private static final float[] GILT          = { 0.72f, 0.50f, 0.16f };
    private static final float[] LEATHER       = { 0.30f, 0.10f, 0.08f };

    // ---------------------------------------------------------------------------------------
    //  Render
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // When deferWorldFx() is true, this stage draws nothing and drawing is left to
        // onLateWorld.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float pt) {
        if (PaladinOathClient.OATHS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        Vec3 cam = camera.m_90583_();
        float now = PaladinOathClient.now(level, pt);
        boolean drew = false;

        pose.m_85836_();
        // After this translation, shapes are given in world coordinates and end up relative to the
        // camera.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            Matrix4f mat = LevelStageMatrix.forStage(pose);
            Out out = new Out(mat, BUFFERS.m_6299_(FIELD), BUFFERS.m_6299_(GLOW));

            for (Map.Entry<Integer, PaladinOathClient.Oath> e : PaladinOathClient.OATHS.entrySet()) {
                Entity from = level.m_6815_(e.getKey());
                if (!(from instanceof Player player) || player.m_20145_()) continue;
                boolean first = (from == mc.m_91288_()) && mc.f_91066_.m_92176_().m_90612_();
                // Within 64 blocks.
                if (from.m_20238_(cam) > 64 * 64) continue;
                // oath sits before the || so it runs for every oath even after something has
                // drawn. Swapping the operands would skip the remaining oaths.
                drew = oath(out, cam, player, e.getValue(), now, pt, first) || drew;
            }
        } finally {
            pose.m_85849_();
            // Flushes only when something was written. The finally block pops the pose even if
            // drawing throws.
            if (drew) {
                BUFFERS.m_109912_(FIELD);
                BUFFERS.m_109912_(GLOW);
            }
        }
    }

    /** The few vertex calls every shape below is written in, over the two open buffers. */
    private record Out(Matrix4f mat, VertexConsumer field, VertexConsumer glow) {
        /**
         * Colour and alpha are clamped to 0–1 here, so callers may pass blends that overshoot.
         */
        void v(VertexConsumer b, Vec3 p, float r, float g, float bb, float a) {
            b.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(Mth.m_14036_(r, 0f, 1f), Mth.m_14036_(g, 0f, 1f),
                            Mth.m_14036_(bb, 0f, 1f), Mth.m_14036_(a, 0f, 1f)).m_5752_();
        }
        /** A quad through its four corners in order; the first and last take the first colour. */
        void quad(VertexConsumer b, Vec3 a, Vec3 c, Vec3 d, Vec3 e,
                  float[] ca, float aa, float[] cb, float ba) {
            v(b, a, ca[0], ca[1], ca[2], aa);
            v(b, c, cb[0], cb[1], cb[2], ba);
            v(b, d, cb[0], cb[1], cb[2], ba);
            v(b, e, ca[0], ca[1], ca[2], aa);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  One vow
    // ---------------------------------------------------------------------------------------

    private static boolean oath(Out out, Vec3 cam, Player wearer, PaladinOathClient.Oath o,
                                float now, float pt, boolean first) {
        if (o.shields.isEmpty() || o.centre == null) return false;
        boolean drew = false;
        Vec3 ringAt = o.centreO.m_165921_(o.centre, pt);
        float shove = shoveCurve(now - o.shoveAt);
        double heading = Math.toRadians(first ? wearer.m_5675_(pt)
                : Mth.m_14189_(pt, wearer.f_20884_, wearer.f_20883_));
        // The atan2 arguments are the facing direction (-sin h, cos h) read as (x, z), which
        // converts it to the ring's convention where angle a points along (cos a, 0, sin a).
        // Heading 0 gives atan2(1, 0) = pi/2, which is +z.
        double forwardYaw = Math.atan2(Math.cos(heading), -Math.sin(heading));
        Vec3 eye = wearer.m_20318_(pt);
        for (PaladinOathClient.Shield s : o.shields) {
            // In first person, only betrayed shields are drawn.
            if (first && s.betrayAt < 0) continue;
            // A betrayed shield is placed around the wearer's eye position instead of the ring
            // centre.
            Vec3 at = s.betrayAt >= 0 ? eye : ringAt;
            drew |= shield(out, at, s, now, shove, forwardYaw, first, wearer.m_20192_());
        }
        return drew;
    }

    /** Pushes out over 2 ticks, then eases back in over the next 7. */
    private static float shoveCurve(float t) {
        // Outside 0 to 9 ticks there is no push, so a shove time in the future or long past adds
        // nothing.
        if (t < 0 || t > 9) return 0f;
        if (t < 2) return PaladinOathClient.ease(t / 2f);
        return 1f - PaladinOathClient.ease((t - 2f) / 7f);
    }

    /** Overshoots past 1 and settles back. */
    private static float easeOutBack(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        float c = 1.6f;
        float k = t - 1f;
        // With c = 1.6, t = 0 gives 0 and t = 1 gives 1. At t = 0.8 it gives 1 + 0.04 * 1.08 ≈
        // 1.043, which is the overshoot.
        return 1f + k * k * ((c + 1f) * k + c);
    }

    /** A frame in space: an origin, the across and up directions of the face, and its outward
     *  normal. Every point on a shield is a combination of the four. */
    private record Frame(Vec3 o, Vec3 u, Vec3 v, Vec3 n) {
        Vec3 at(double fu, double fv, double depth) {
            return o.m_82549_(u.m_82490_(fu)).m_82549_(v.m_82490_(fv)).m_82549_(n.m_82490_(depth));
        }
        /** Rotated about its across axis. */
        Frame tilt(double a) {
            double ca = Math.cos(a), sa = Math.sin(a);
            // Turns v toward n and n away from v by the same angle, so an orthonormal frame stays
            // orthonormal; u is unchanged.
            return new Frame(o, u, v.m_82490_(ca).m_82549_(n.m_82490_(sa)), n.m_82490_(ca).m_82546_(v.m_82490_(sa)));
        }
        /** Rotated about its up axis. */
        Frame turn(double a) {
            double ca = Math.cos(a), sa = Math.sin(a);
            return new Frame(o, u.m_82490_(ca).m_82549_(n.m_82490_(sa)), v, n.m_82490_(ca).m_82546_(u.m_82490_(sa)));
        }
        Frame moved(Vec3 by) { return new Frame(o.m_82549_(by), u, v, n); }
    }

    private static boolean shield(Out out, Vec3 ringAt, PaladinOathClient.Shield s,
                                  float now, float shove, double forwardYaw, boolean first, double eyeHeight) {
        if (now < s.bornAt) return false;

        // Angle on the ring, interpolated within the current tick.
        double baseYaw = Mth.m_14139_(Mth.m_14036_(now - (float) Math.floor(now), 0f, 1f), s.angleO, s.angle);
        double yaw = baseYaw;
        double reach = PaladinRing.radius(s.ring);
        double sink = s.ring == 0 ? 0.82 : 0.72;
        // A betrayed shield swings round to where the wearer faces and closes in to head height.
        float swing = s.betrayAt >= 0 ? PaladinOathClient.ease((now - s.betrayAt) / 10f) : 0f;
        if (swing > 0) {
            yaw += PaladinRing.wrap(forwardYaw - yaw) * swing;
            // These offsets are added to the point passed as ringAt, which is the eye position for
            // a betrayed shield.
            reach = Mth.m_14139_(swing, reach, first ? 0.95 : 0.66);
            sink = Mth.m_14139_(swing, sink, first ? eyeHeight - 0.12 : 1.2);
        }

        Vec3 outward = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 along = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 up = new Vec3(0, 1, 0);

        // How far below its place it starts when it rises in.
        double span = (s.ring == 0 ? 0.82 : 0.72) + 0.4 + 0.05;

        // Born: rises into place with a small overshoot, then bobs and sways gently.
        float age = now - s.bornAt;
        // span repeats the sink values 0.82 and 0.72 plus 0.45, so at age 0 a shield starts 0.45
        // below the ring centre on either ring; change both together. rise stays 0 from age 7 on.
        double rise = -span * (1f - easeOutBack(age / 7f));
        float bobF = Mth.m_14031_((now + s.seed) * 0.055f);
        // A shove pushes the shield out by up to 0.26 on ring 0 and 0.34 on the others.
        Vec3 at = ringAt.m_82549_(outward.m_82490_(reach + shove * (s.ring == 0 ? 0.26 : 0.34)));
        Frame f = new Frame(at.m_82520_(0, sink + rise + bobF * 0.012, 0), along, up, outward)
                .tilt(Math.toRadians(5 + bobF * 1.6))
                .turn(Math.toRadians(Mth.m_14031_((now + s.seed) * 0.037f) * 2.5));

        float solid = Mth.m_14036_(age / 3f, 0f, 1f);
        float fade = 0f, tarnish = 0f, lift = 0f;
        float[] cracking = null;

        // Fallen: flares, topples outward about its bottom edge, then sinks and fades.
        if (s.fallAt >= 0) {
            float t = now - s.fallAt;
            // fade drops from 1 to 0 over 4 ticks and drives the early pale flare.
            fade = Mth.m_14036_(1f - t / 4f, 0f, 1f);
            double rest = Math.toRadians(92);
            // The extra factor of min(1, t / 9) makes the topple start slower than ease alone.
            // fall stops changing after tick 9.
            double fall = rest * PaladinOathClient.ease(Math.min(1f, t / 9f)) * Math.min(1f, t / 9f);
            Vec3 pivot = f.at(0, -0.4, 0).m_82549_(outward.m_82490_(0.10 * Mth.m_14036_(t / 2f, 0f, 1f)));
            Frame tipped = f.tilt(fall);
            // Re-anchors the tipped frame so its point at v = -0.4 (the outline's tip, -0.5 * H)
            // sits on the pivot, so it topples about its bottom edge. Over the first 2 ticks the
            // pivot also slides 0.10 outward.
            f = new Frame(pivot.m_82546_(tipped.v().m_82490_(-0.4)), tipped.u(), tipped.v(), tipped.n());
            if (t > 9) {
                f = f.moved(new Vec3(0, -0.12 * Mth.m_14036_((t - 9f) / 16f, 0f, 1f), 0));
                // Between ticks 9 and 25 it sinks 0.12 blocks while solid eases to 0.
                solid *= 1f - PaladinOathClient.ease((t - 9f) / 16f);
            }
        } else if (s.departAt >= 0) {
            // Departing: leans back and brightens, then climbs away and fades out.
            float t = now - s.departAt;
            if (t < 0) t = 0;
            f = f.tilt(-Math.toRadians(16) * PaladinOathClient.ease(t / 8f));
            // The climb starts at tick 6 and ends at tick 26. Squaring it makes the 1.5-block rise
            // start slowly.
            float climb = Mth.m_14036_((t - 6f) / 20f, 0f, 1f);
            f = f.moved(new Vec3(0, 1.5 * climb * climb, 0));
            lift = PaladinOathClient.ease(t / 10f) * (1f - climb);
            solid *= 1f - PaladinOathClient.ease(climb);
        } else if (s.betrayAt >= 0) {
            // Betrayed: turns its back half a circle and darkens, then shakes, cracks and shatters.
            float t = now - s.betrayAt;
            if (t < 0) t = 0;
            f = f.turn(Math.PI * PaladinOathClient.ease(t / 10f));
            tarnish = PaladinOathClient.ease(t / 10f);
            if (t > 10) {
                float shake = (t - 10f) / 14f;
                f = f.moved(new Vec3(0.012 * Mth.m_14031_(t * 9.1f) * shake, 0.008
                        * Mth.m_14031_(t * 7.3f) * shake, 0.012 * Mth.m_14089_(t * 8.7f) * shake));
            }
            // Cracks grow from nothing at tick 10 to full length at tick 24, the moment the shards
            // take over.
            if (t > 10) cracking = new float[] { Mth.m_14036_((t - 10f) / 14f, 0f, 1f) };
            if (t >= 24) {
                // From tick 24 the intact face is no longer drawn, and true is returned even after
                // the shards have faded.
                shards(out, f, s, t - 24f);
                return true;
            }
        }

        // A nearly invisible shield is skipped and does not count toward the flush.
        if (solid <= 0.003f) return false;

        drawShield(out, f, solid, fade, tarnish, lift, s.seed);

        if (cracking != null) {
            cracks(out, f, cracking[0], s.seed);
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    //  The surface
    // ---------------------------------------------------------------------------------------

    /** How far the face bellies out at horizontal {@code u}. */
    private static double bulge(double u) {
        // Zero at u = ±W/2 (0.28 blocks, the outline's widest point) and 0.06 in the middle. The
        // max keeps the halo beyond the outline from curving backward.
        double t = 2 * u / W;
        return BULGE * Math.max(0, 1 - t * t);
    }

    /** A point on the face at {@code (u, v)} in blocks, pushed out by the bulge plus {@code n}. */
    private static Vec3 point(Frame f, double u, double v, double n) {
        return f.at(u, v, bulge(u) + n);
    }

    /** Linear blend of two colours. */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] { Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2]) };
    }

    private static void drawShield(Out out, Frame f, float solid, float fade, float tarnish,
                                   float lift, float seed) {
        int n = OU.length;

        // The face: a fan from the centre point out to the outline, crimson at the heart and
        // darker toward the rim, going black as it tarnishes.
        double cu = 0, cv = FAN_V * H;
        Vec3 centre = point(f, cu, cv, 0);
        float[] heart = mix(CRIMSON_HEART, BLACK, tarnish);
        float[] edge  = mix(CRIMSON_EDGE,  BLACK, tarnish);
        // Opacity rises with tarnish, from 0.30 to 0.70 at the centre and from 0.55 to 0.80 at the
        // rim, scaled by solid.
        float awake = 0.30f + tarnish * 0.40f;
        float aLo = awake * solid;
        float aHi = (0.55f + tarnish * 0.25f) * solid;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            Vec3 aOut = point(f, OU[i] * W, OV[i] * H, 0);
            Vec3 aOutN = point(f, OU[j] * W, OV[j] * H, 0);
            out.v(out.field, centre, heart[0], heart[1], heart[2], aLo);
            out.v(out.field, aOut, edge[0], edge[1], edge[2], aHi);
            out.v(out.field, aOutN, edge[0], edge[1], edge[2], aHi);
            // The buffers use QUADS mode, so each fan triangle goes out as a quad whose fourth
            // corner repeats the third. Dropping the repeat would shift every later quad by one
            // vertex.
            out.v(out.field, aOutN, edge[0], edge[1], edge[2], aHi);
        }

        // The gold rim: a band just inside the outline, and a halo fading out past it.
        float glint = 0.9f + 0.1f * Mth.m_14031_(seed);
        // The rim whitens toward PALE while fading or lifting, then turns to EMBER as it
        // tarnishes.
        float[] gold = mix(mix(GOLD, PALE, Math.max(fade, lift * 0.6f)), EMBER, tarnish);
        // This can exceed 1: with glint, fade and lift all at 1 it is 0.78 + 0.22 + 0.20 = 1.20. v
        // clamps it.
        float bodyA = (0.78f * glint + 0.22f * fade + 0.20f * lift) * (1f - tarnish * 0.45f) * solid;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Depth offsets stack the layers in front of the face: rim 0.002, blade and grip
            // 0.006, guard 0.007, gem 0.009, cracks 0.010.
            Vec3 r0 = point(f, OU[i] * W, OV[i] * H, 0.002);
            Vec3 r1 = point(f, OU[j] * W, OV[j] * H, 0.002);
            // Inner and halo points are scaled about the centre point (0, cv): 0.86 and 0.88
            // inward, 1.14 and 1.10 outward.
            Vec3 i0 = point(f, OU[i] * W * 0.86, cv + (OV[i] * H - cv) * 0.88, 0.002);
            Vec3 i1 = point(f, OU[j] * W * 0.86, cv + (OV[j] * H - cv) * 0.88, 0.002);
            Vec3 o0 = point(f, OU[i] * W * 1.14, cv + (OV[i] * H - cv) * 1.10, 0);
            Vec3 o1 = point(f, OU[j] * W * 1.14, cv + (OV[j] * H - cv) * 1.10, 0);
            out.quad(out.glow, i0, r0, r1, i1,
                    gold, bodyA * 0.55f, gold, bodyA);
            // The halo's outer edge has alpha 0.
            out.quad(out.glow, r0, o0, o1, r1,
                    gold, bodyA * 0.28f, gold, 0);
        }

        // The sword emblem down the middle; it is gone once the shield is fully tarnished.
        float armed = solid * (1f - tarnish);
        if (armed <= 0.01f) return;
        // rib is the guard's height and where the blade begins. cracks starts from the same 0.144,
        // so keep the two equal.
        double hub = 0.288;
        double rib = 0.144;
        double poll = -0.272;
        double blade = 0.022;
        float[] steel = mix(BLADE_WHITE, PALE, fade);
        // Blade, narrowing to its point.
        Vec3 bT = point(f, -blade, rib, 0.006), bT2 = point(f, blade, rib, 0.006);
        Vec3 bB = point(f, -blade * 0.75, poll * 0.55, 0.006),
             bB2 = point(f, blade * 0.75, poll * 0.55, 0.006);
        Vec3 bP = point(f, 0, poll, 0.006);
        out.quad(out.glow, bT, bB, bB2, bT2, steel, 0.55f * armed, steel, 0.45f * armed);
        out.v(out.glow, bB,  steel[0], steel[1], steel[2], 0.45f * armed);
        out.v(out.glow, bP,  steel[0], steel[1], steel[2], 0.10f * armed);
        // Repeating the tip closes the blade point as a triangle inside the QUADS buffer.
        out.v(out.glow, bP,  steel[0], steel[1], steel[2], 0.10f * armed);
        out.v(out.glow, bB2, steel[0], steel[1], steel[2], 0.45f * armed);

        // Grip and guard.
        float[] dark = GOLD;
        out.quad(out.glow,
                point(f, -blade * 0.70, rib, 0.006), point(f, -blade * 0.70, hub, 0.006),
                point(f,  blade * 0.70, hub, 0.006), point(f,  blade * 0.70, rib, 0.006),
                dark, 0.5f * armed, dark, 0.5f * armed);
        out.quad(out.glow,
                point(f, -0.12, rib - 0.014, 0.007), point(f, -0.12, rib + 0.014, 0.007),
                point(f,  0.12, rib + 0.014, 0.007), point(f,  0.12, rib - 0.014, 0.007),
                dark, 0.8f * armed, dark, 0.8f * armed);

        // A gem where blade and guard cross.
        out.quad(out.glow,
                point(f, 0, rib - 0.026, 0.009), point(f, -0.026, rib, 0.009),
                point(f, 0, rib + 0.026, 0.009), point(f, 0.026, rib, 0.009),
                GEM, 0.95f * armed, GEM, 0.95f * armed);
    }


    /** Jagged ember hairlines running out from where the guard crosses the blade. Seeded, so the
     *  same pattern just lengthens as {@code grow} rises. */
    private static void cracks(Out out, Frame f, float grow, float seed) {
        // Reseeded identically every frame, so the pattern holds still. The draws do not depend on
        // grow, so cracks only lengthen. Seeds less than 0.001 apart share a pattern.
        Random rr = new Random((long) (seed * 1000f));
        double hubV = 0.144;
        for (int c = 0; c < 6; c++) {
            double a = rr.nextDouble() * Math.PI * 2;
            double len = 0.22 + rr.nextDouble() * 0.18;
            double u = 0, v = hubV;
            int segs = 4;
            for (int sgt = 0; sgt < segs; sgt++) {
                a += (rr.nextDouble() - 0.5) * 0.9;
                double seg = len * grow / segs;
                double nu = u + Math.cos(a) * seg, nv = v + Math.sin(a) * seg;
                // Keeps crack ends inside the face: about ±0.25 across and from -0.32 to 0.36
                // vertically.
                nu = Mth.m_14008_(nu, -W * 0.45, W * 0.45);
                nv = Mth.m_14008_(nv, -H * 0.4, H * 0.45);
                // A hairline with thickness, tapering along its length.
                double px = -(nv - v), py = (nu - u);
                // The 1e-6 avoids dividing by zero when grow is 0 and the segment has no length.
                double mag = Math.sqrt(px * px + py * py) + 1e-6;
                // The half-width is 0.009 on the first segment and 0.00375 on the fourth.
                double w = 0.007 * (1 - sgt / (double) segs) + 0.002;
                double ox = px * (w / mag), oy = py * (w / mag);
                out.quad(out.glow,
                        point(f, u - ox, v - oy, 0.010), point(f, nu - ox, nv - oy, 0.010),
                        point(f, nu + ox, nv + oy, 0.010), point(f, u + ox, v + oy, 0.010),
                        EMBER, 0.90f, EMBER, 0.70f);
                u = nu; v = nv;
            }
        }
    }

    /** The shattered shield: wedges of the face, each a fan of triangles from the centre, drift
     *  outward and down, spin, shrink and fade over 22 ticks, each edged with embers. */
    private static void shards(Out out, Frame f, PaladinOathClient.Shield s, float t) {
        float left = 1f - PaladinOathClient.ease(t / 22f);
        if (left <= 0) return;
        int n = OU.length;
        int slice = 3;
        // Uses a different multiplier from cracks. Reseeding each frame keeps each shard's speed
        // and spin fixed.
        Random rr = new Random((long) (s.seed * 977f));
        double acu = 0, acv = FAN_V * H;      // the face's centre point
        // Each shard takes slice + 1 consecutive outline points. With 30 points and slice 3 that
        // is 10 shards, and k % n wraps the last one (27, 28, 29, 0) back to the start. A point
        // count that is not a multiple of slice would make the last shard overlap the first.
        for (int base = 0; base < n; base += slice) {
            double mu = 0, mv = 0;
            // Averages the shard's outline points. The shard's own centre lies 70% of the way from
            // the face centre to that average.
            for (int k = base; k <= base + slice; k++) {
                mu += OU[k % n] * W;
                mv += OV[k % n] * H;
            }
            mu /= (slice + 1);
            mv /= (slice + 1);
            double cx = acu + (mu - acu) * 0.70;
            double cy = acv + (mv - acv) * 0.70;
            double speed = 0.03 + rr.nextDouble() * 0.05;
            double spin = (rr.nextDouble() - 0.5) * 0.25;
            // Offset of this piece at time t, and its rotation about its own centre.
            double dx = cx * 0.06 * t;
            // Drift scales with the shard's offset from the frame origin, and the -0.004 t² term
            // makes pieces drop.
            double dy = cy * 0.04 * t - 0.004 * t * t;
            // A negative depth moves the pieces back along the normal.
            double fall = speed * t * 0.6;
            double cs = Math.cos(spin * t), sn = Math.sin(spin * t);
            // Shrinks to 70% of its size by tick 22.
            double grow = 1.0 - 0.3 * t / 22f;
            // Index 0 is the centre point, followed by slice + 1 outline points, giving slice
            // triangles.
            Vec3[] tri = new Vec3[slice + 2];
            double[][] p0 = new double[slice + 2][];
            p0[0] = new double[] { 0, acv };
            for (int k = 0; k <= slice; k++)
                p0[k + 1] = new double[] { OU[(base + k) % n] * W, OV[(base + k) % n] * H };
            for (int k = 0; k < p0.length; k++) {
                double ru = (p0[k][0] - cx) * grow, rv = (p0[k][1] - cy) * grow;
                tri[k] = f.at(cx + dx + (ru * cs - rv * sn), cy + dy + (ru * sn + rv * cs), -fall);
            }
            for (int k = 1; k <= slice; k++) {
                out.v(out.field, tri[0], BLACK[0], BLACK[1], BLACK[2], 0.75f * left);
                out.v(out.field, tri[k], BLACK[0], BLACK[1], BLACK[2], 0.75f * left);
                out.v(out.field, tri[k + 1], BLACK[0], BLACK[1], BLACK[2], 0.75f * left);
                // The fourth vertex repeats the third so each shard triangle fits the QUADS
                // buffer.
                out.v(out.field, tri[k + 1], BLACK[0], BLACK[1], BLACK[2], 0.75f * left);
                // An ember band along the outer edge of each shard.
                Vec3 cn = tri[k], cn2 = tri[k + 1];
                Vec3 i0 = tri[0].m_165921_(cn, 0.85), i1 = tri[0].m_165921_(cn2, 0.85);
                out.quad(out.glow, i0, cn, cn2, i1,
                        EMBER, 0.20f * left, EMBER, 0.60f * left);
            }
        }
    }
}
