package com.example.mymod.VoidWalker.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.networking.VoidWalkerRiftPacket;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * In-world Void Walker effect, drawn in two places:
 *
 * <ul>
 *   <li><b>Rifts</b> — each {@link VoidWalkerRiftPacket} opens a short-lived rift at its
 *       position, either entering or leaving, which fades on its own.</li>
 *   <li><b>Bound home</b> — while the local player is buried, a beacon over their home
 *       stays visible <i>through blocks</i>.</li>
 * </ul>
 *
 * Everything is world-space quad geometry in dedicated translucent render types.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VoidWalkerWorldFx {
    private record Rift(int entity, Vec3 at, boolean entering, double start, long seed) {}

    // one buffer per distinct RenderType
    private static final RenderType DARK = Types.dark();
    private static final RenderType GLOW = Types.glow(true);
    private static final RenderType THROUGH = Types.glow(false);
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            java.util.Map.of(
                    DARK, new BufferBuilder(32768),
                    GLOW, new BufferBuilder(65536),
                    THROUGH, new BufferBuilder(8192)
            ), new BufferBuilder(256));

    private static final float LIFE = 26.0F;

    private static final List<Rift> RIFTS = new ArrayList<>();
    private static net.minecraft.client.multiplayer.ClientLevel level;

    /**
     * The private constructor is never called in this file. The class is used only through its
     * static factories.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                      boolean affectsCrumbling, boolean sort, Runnable enable, Runnable disable) {
            super(name, format, mode, buffer, affectsCrumbling, sort, enable, disable);
        }

        /** Dark translucent ribbon, depth-tested, colour straight from the vertices. */
        static RenderType dark() {
            return RenderType.m_173215_(
                    "void_walker_dark", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    32768, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /** Translucent glow ribbon written to the bloom output. With {@code depthChecked}
         *  false there is no depth test, so it shows through blocks. */
        static RenderType glow(boolean depthChecked) {
            return RenderType.m_173215_(
                    depthChecked ? "void_walker_glow" : "void_walker_through",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    32768, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(depthChecked ? f_110113_ : f_110111_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    private VoidWalkerWorldFx() {}

    public static void rift(VoidWalkerRiftPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // A new level invalidates stored positions. render clears on the same condition, so
        // whichever runs first resets the list.
        if (mc.f_91073_ != level) {
            RIFTS.clear();
            level = mc.f_91073_;
        }
        RIFTS.add(new Rift(msg.entity(), new Vec3(msg.x(), msg.y(), msg.z()),
                msg.entering(), mc.f_91073_.m_46467_(),
                msg.entity() * 31L + (long) (msg.x() * 7 + msg.z() * 13)));
        // Caps the list at 32 by dropping the oldest entries, which sit at the front because rifts
        // are appended.
        while (RIFTS.size() > 32) {
            RIFTS.remove(0);
        }
        // no sound for the local player's own entering rift
        if (!msg.entering() || mc.f_91074_ == null || msg.entity() != mc.f_91074_.m_19879_()) {
            mc.f_91073_.m_7785_(msg.x(), msg.y() + 1, msg.z(),
                    SoundEvents.f_11897_, SoundSource.PLAYERS, 0.5f,
                    msg.entering() ? 0.55f : 0.75f, false);
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Only one stage draws, so the effect is rendered once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // when world effects are deferred, the late-draw path below renders instead
        if (ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack stack, Camera camera, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel l = mc.f_91073_;
        if (l == null) return;
        if (l != level) {
            RIFTS.clear();
            level = l;
        }
        double now = l.m_46467_() + pt;
        // Drops a rift once it is older than LIFE ticks, and also when the level time is more than
        // 2 ticks before its start, so a rift whose clock jumped backwards is not kept.
        RIFTS.removeIf(r -> now - r.start > LIFE || now < r.start - 2.0);
        Vec3 home = VoidWalkerClient.home();
        float buried = VoidWalkerClient.buried(pt);
        // Skips all stack and buffer work when there are no rifts and the beacon would be
        // invisible. The 0.02 threshold must match the beacon check below.
        if (RIFTS.isEmpty() && (home == null || buried <= 0.02f)) return;

        // world -> camera-relative space
        Vec3 eye = camera.m_90583_();
        stack.m_85836_();
        stack.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);
        // Everything that can fail is inside the try, so the finally block always runs after the
        // earlier stack call.
        try {
            Matrix4f m = LevelStageMatrix.forStage(stack);

            boolean self = mc.f_91066_.m_92176_().m_90612_()
                    && mc.m_91288_() == mc.f_91074_;
            for (Rift rift : RIFTS) {
                // When self holds, the local player's own rifts are skipped.
                if (self && mc.f_91074_ != null && rift.entity == mc.f_91074_.m_19879_()) {
                    continue;
                }
                float age = (float) (now - rift.start);
                if (rift.at.m_82557_(eye) > 96 * 96) continue;
                rift(m, eye, rift, age);
            }
            if (home != null && buried > 0.02f) {
                beacon(m, eye, home, (float) now, buried);
            }
        } finally {
            stack.m_85849_();
            BUFFERS.m_109912_(DARK);
            BUFFERS.m_109912_(GLOW);
            BUFFERS.m_109912_(THROUGH);
        }
    }

    /** One rift: a dark jagged sheet edged by glowing strands that opens, holds and closes,
     *  then sheds drifting sparks; a leaving rift also sends a ring across the ground. */
    private static void rift(Matrix4f m, Vec3 eye, Rift r, float age) {
        float open;
        if (r.entering) {
            // Entering rifts open to 0.55 over 5 ticks, hold until tick 9, and close by tick 18.
            // Leaving rifts open to 0.7 over 3 ticks, hold until tick 5, and close by tick 17.
            // LIFE of 26 keeps both alive after closing for the thin line and the sparks.
            open = age < 5 ? 0.55f * ease(age / 5f)
                    : age < 9 ? 0.55f : 0.55f * (1f - ease((age - 9f) / 9f));
        } else {
            open = age < 3 ? 0.7f * ease(age / 3f)
                    : age < 5 ? 0.70f : 0.7f * (1f - ease((age - 5f) / 12f));
        }
        Vec3 at = r.at.m_82520_(0, -0.1, 0);
        final double HEIGHT = 2.3;
        // standing sheet: widens along the horizontal perpendicular to the view direction
        Vec3 toEye = eye.m_82546_(at.m_82520_(0, 1.0, 0));
        Vec3 horiz = new Vec3(0, 1, 0).m_82537_(toEye);
        // When the viewer is straight above or below, the horizontal has near-zero length, so a
        // fixed axis is used instead of normalising it.
        Vec3 right = horiz.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : horiz.m_82541_();

        VertexConsumer dark = BUFFERS.m_6299_(DARK);
        VertexConsumer ink = BUFFERS.m_6299_(GLOW);

        final int SEG = 22;
        Vec3[] le = new Vec3[SEG + 1];
        Vec3[] ri = new Vec3[SEG + 1];
        for (int i = 0; i <= SEG; i++) {
            double t = (double) i / SEG;
            // Half-width is 0 at both ends (t = 0 and t = 1) and largest mid-height. At full
            // entering open the middle is 0.55 * (0.72 to 1.28), so between 0.396 and 0.704.
            double half = open * Math.pow(Math.sin(Math.PI * t), 0.85)
                    * (1.0 + 0.28 * jag(r.seed, i));
            Vec3 spine = at
                    .m_82549_(right.m_82490_(0.08 * Math.sin(t * 5.0 + r.seed)))
                    .m_82520_(0, HEIGHT * t, 0);
            le[i] = spine.m_82546_(right.m_82490_(half));
            ri[i] = spine.m_82549_(right.m_82490_(half));
        }

        if (open > 0.005f) {
            for (int i = 0; i < SEG; i++) {
                // dark sheet, with a faint glowing rung every fifth segment
                Vec3 cl = le[i].m_82549_(ri[i]).m_82490_(0.5);
                Vec3 cr = le[i + 1].m_82549_(ri[i + 1]).m_82490_(0.5);
                quad(dark, m, le[i], ri[i], ri[i + 1], le[i + 1],
                        0.030f, 0.012f, 0.060f, 0.88f, 0.88f, 0.88f, 0.88f);
                // Picks segments 2, 7, 12 and 17. Each rung is inset 20% from both edges toward
                // the centre line.
                if (i % 5 == 2) {
                    line(ink, m, eye, le[i].m_82549_(cl.m_82546_(le[i]).m_82490_(0.2)),
                            ri[i].m_82549_(cl.m_82546_(ri[i]).m_82490_(0.2)),
                            0.012, 0.6f, 0.52f, 0.9f, 0.35f);
                }
            }
            // the strands: bright wires plus a wider soft vein under each
            for (int i = 0; i < SEG; i++) {
                // Fades strands toward both ends. It is never zero, because the argument stays
                // between pi/44 and 43pi/44.
                float taper = (float) Math.sin(Math.PI * (i + 0.5) / SEG);
                line(ink, m, eye, le[i], le[i + 1], 0.030, 0.82f, 0.72f, 1.0f, 0.90f * taper);
                line(ink, m, eye, ri[i], ri[i + 1], 0.030, 0.82f, 0.72f, 1.0f, 0.90f * taper);
                line(ink, m, eye, le[i], le[i + 1], 0.140, 0.5f, 0.35f, 0.9f, 0.180f * taper);
                line(ink, m, eye, ri[i], ri[i + 1], 0.140, 0.5f, 0.35f, 0.9f, 0.180f * taper);
            }
        } else if (age < 22f) {
            line(ink, m, eye, at, at.m_82520_(0, HEIGHT, 0), 0.015, 0.90f, 0.85f, 1.0f,
                    0.80f * (1f - age / 22f));
        }

        // Sparks: small gashes that drift away from the rift and dissolve while it closes.
        float gather = r.entering ? (age - 9f) / 9f : (age - 5f) / 12f;
        if (gather > 0f) {
            for (int i = 0; i < 10; i++) {
                double u = hash(r.seed + i * 977L);
                double h = 0.1 + 0.8 * u;
                double side = hash(r.seed + i * 977L + 3) < 0.5 ? -1 : 1;
                float fly = Math.min(1f, gather);
                Vec3 p = at.m_82520_(0, HEIGHT * h + fly * 0.35, 0)
                        .m_82549_(right.m_82490_(side * (0.15 + fly * (0.5 + u * 0.6))));
                Vec3 tail = p.m_82549_(right.m_82490_(-side * 0.12)).m_82520_(0, -0.05, 0);
                line(ink, m, eye, tail, p, 0.012, 0.82f, 0.72f, 1.0f, 0.75f * (1f - fly));
            }
        }

        if (!r.entering && age < 16) {
            // an expanding, fading ring on the ground at the exit
            float k = age / 16f;
            // Over 16 ticks the radius grows from 0.3 to 2.9 while alpha falls from 0.5 to 0.
            ring(ink, m, r.at.m_82520_(0, 0.04, 0), 0.3 + 2.6 * ease(k),
                    0.12, 0.7f, 0.6f, 1.0f, 0.5f * (1f - k));
        }
    }

    /** The bound home: a pulsing shaft, a ground ring and a small diamond on top, drawn on
     *  the through-walls type so terrain between the buried player and their home never
     *  hides it. */
    private static void beacon(Matrix4f m, Vec3 eye, Vec3 home, float now, float buried) {
        VertexConsumer g = BUFFERS.m_6299_(THROUGH);
        // Only the bright core uses pulse. The wide halo below stays steady.
        float pulse = 0.75f + 0.25f * Mth.m_14031_(now * 0.3f);
        line(g, m, eye, home, home.m_82520_(0, 2.0, 0), 0.025, 0.95f, 0.68f, 0.90f,
                0.85f * buried * pulse);
        line(g, m, eye, home, home.m_82520_(0, 2.0, 0), 0.160, 0.70f, 0.40f, 0.80f,
                0.180f * buried);
        ring(g, m, home.m_82520_(0, 0.03, 0), 0.45 + 0.08 * Mth.m_14031_(now * 0.3f),
                0.06, 0.95f, 0.68f, 0.90f, 0.70f * buried);
        // small bright diamond above the shaft, facing the viewer
        Vec3 fc = home.m_82520_(0, 2.25, 0);
        Vec3 toE = eye.m_82546_(fc);
        Vec3 hr = new Vec3(0, 1, 0).m_82537_(toE);
        Vec3 rr = hr.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : hr.m_82541_().m_82490_(0.12);
        quad(g, m, fc.m_82520_(0, 0.16, 0), fc.m_82549_(rr), fc.m_82520_(0, -0.16, 0),
                fc.m_82546_(rr), 1f, 0.85f, 0.95f, 0.9f * buried, 0.2f * buried,
                0.9f * buried, 0.2f * buried);
    }

    // ---------- primitives ----------

    /** Flat quad with one colour and per-vertex alpha. */
    private static void quad(VertexConsumer c, Matrix4f m, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4,
                             float r, float g, float b, float a1, float a2, float a3, float a4) {
        vertex(c, m, p1, r, g, b, a1);
        vertex(c, m, p2, r, g, b, a2);
        vertex(c, m, p3, r, g, b, a3);
        vertex(c, m, p4, r, g, b, a4);
    }

    /** A world-space ribbon from one point to another whose broad face always turns
     *  toward {@code viewer}, fading out from the centre line to both edges. */
    private static void line(VertexConsumer c, Matrix4f m, Vec3 viewer, Vec3 from, Vec3 to,
                             double width, float r, float g, float b, float alpha) {
        // Skips near-invisible ribbons. A zero-length segment, or a viewer on the segment's line,
        // has no face direction and is skipped as well.
        if (alpha <= 0.005f) return;
        Vec3 dir = to.m_82546_(from);
        Vec3 face = dir.m_82537_(viewer.m_82546_(from.m_82549_(to).m_82490_(0.5)));
        if (face.m_82556_() < 1.0E-9) return;
        Vec3 off = face.m_82541_().m_82490_(width);
        // Two quads share the centre edge: alpha is full on the centre line and 0 on each outer
        // edge, giving a soft falloff on both sides.
        quad(c, m, from, to, to.m_82549_(off), from.m_82549_(off), r, g, b, alpha, alpha, 0, 0);
        quad(c, m, from, to, to.m_82546_(off), from.m_82546_(off), r, g, b, alpha, alpha, 0, 0);
    }

    private static void ring(VertexConsumer c, Matrix4f m, Vec3 centerAtFeet, double radius,
                             double width, float r, float g, float b, float alpha) {
        if (alpha <= 0.005f) return;
        final int n = 40;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            for (int ri = -1; ri <= 1; ri += 2) {
                // one band inward and one outward from the radius, fading toward the edge
                double radOuter = radius + ri * width;
                // Each arc segment is drawn twice, once outward and once inward (ri = +1 and -1).
                // Both bands are opaque at the radius and transparent at radius ± width.
                quad(c, m,
                        centerAtFeet.m_82520_(Math.cos(a0) * radius, 0, Math.sin(a0) * radius),
                        centerAtFeet.m_82520_(Math.cos(a1) * radius, 0, Math.sin(a1) * radius),
                        centerAtFeet.m_82520_(Math.cos(a1) * radOuter, 0, Math.sin(a1) * radOuter),
                        centerAtFeet.m_82520_(Math.cos(a0) * radOuter, 0, Math.sin(a0) * radOuter),
                        r, g, b, alpha, alpha, 0, 0);
            }
        }
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Vec3 v, float r, float g,
                               float b, float a) {
        c.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_85950_(r, g, b, Mth.m_14036_(a, 0.0F, 1.0F))
                .m_5752_();
    }

    private static float ease(float t) {
        // Clamped input keeps the output in [0, 1]. Cubic ease-out, for example ease(0.5) = 1 -
        // 0.125 = 0.875.
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    /** Per-segment jitter in [-1, 1), derived from the seed. */
    private static double jag(long seed, int i) {
        // Multiplying the seed keeps neighbouring segment indices from reusing the hashes of
        // nearby seeds.
        double u = hash(seed * 131 + i);
        return u * 2.0 - 1.0;
    }

    private static double hash(long n) {
        n *= 0x9E3779B97F4A7C15L;
        n ^= n >>> 31;
        n *= 0xBF58476D1CE4E5B9L;
        n ^= n >>> 29;
        // Keeps the top 53 bits and scales by 2^-53, so the result lies in [0, 1) and the same
        // input always gives the same value.
        return (double) (n >>> 11) * (1.0 / (1L << 53));
    }
}
