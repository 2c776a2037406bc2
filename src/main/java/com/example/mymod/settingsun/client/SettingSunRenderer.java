package com.example.mymod.settingsun.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.settingsun.SettingSunItem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws a glowing setting sun just above the head of every living entity wearing a
 * {@link SettingSunItem}. The disc sinks below its horizontal cut as night falls, and two
 * side flames fade in at night.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SettingSunRenderer {
    private SettingSunRenderer() {}

    /** Glow render type for all sun geometry. */
    private static final RenderType SUN = Glow.create();

    /** Own buffers so the sun can be flushed on its own. */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(SUN, new BufferBuilder(1 << 16)),
            new BufferBuilder(256));

    /** Disc radius. */
    private static final double R = 0.30;

    /** Distance the sun sits behind the head along the body yaw. */
    private static final double BACK = 0.20;

    /** Side count of the ring discs. */
    private static final int SEGMENTS = 48;

    /** Number of flame tongues around the rim. */
    private static final int TONGUES = 22;

    /** Position-colour quads drawn into the bloom output target without culling. */
    private static final class Glow extends RenderType {
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean o,
                     Runnable sup, Runnable cp) {
            super(n, f, m, s, c, o, sup, cp);
        }

        static RenderType create() {
            // Plane.vertex writes only position and colour per vertex, so the format passed here
            // must match that layout. The QUADS mode is why every primitive in this class emits
            // exactly four vertices.
            return RenderType.m_173215_("setting_sun", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 1 << 16, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110675_(Bloom.output())
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    public static boolean wearing(final LivingEntity living) {
        // Only the head slot is checked. A SettingSunItem in any other slot doesn't count.
        return living.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof SettingSunItem;
    }

    // ===== Pass timing / entry points =====

    /** Draws after the weather stage unless world effects are deferred. */
    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event) {
        // When deferWorldFx() is true, this handler returns and only onLateWorld draws the sun.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /** Deferred pass used when world effects are postponed. */
    @SubscribeEvent
    public static void onLateWorld(final ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(final PoseStack poseStack, final Camera camera, final float pt) {
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        if (level == null) return;
        final Vec3 cam = camera.m_90583_();
        final float night = night(level, pt);
        boolean any = false;
        poseStack.m_85836_();
        // The negated camera position is applied before the matrix is taken. This lets sun() pass
        // world-space positions directly.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            final Matrix4f mat = LevelStageMatrix.forStage(poseStack);
            final VertexConsumer glow = BUFFERS.m_6299_(SUN);
            for (Entity entity : level.m_104735_()) {
                if (!(entity instanceof LivingEntity living)
                        || !living.m_6084_() || living.m_20145_() || !wearing(living)) continue;
                // Skip the camera entity's own sun in first person.
                if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) continue;
                // The threshold is 96 squared (9216). Entities beyond it get no sun.
                if (entity.m_20238_(cam) > 96 * 96) continue;
                sun(glow, mat, cam, living, pt, night);
                any = true;
            }
        } finally {
            poseStack.m_85849_();
            // The flush sits in the finally block so it runs after the pose stack call above it,
            // even when a sun throws. It is skipped when no sun was drawn, so an empty buffer is
            // never flushed.
            if (any) BUFFERS.m_109912_(SUN);
        }
    }

    /**
     * Night factor from 0 (day) to 1 (night), a smoothstep of the sky brightness.
     * Dimensions matching the dimension-type check always count as night.
     */
    static float night(final ClientLevel level, final float pt) {
        if (level.m_6042_().m_63967_()) return 1.0F;
        // Sky brightness 0.80 or more gives 0 and 0.35 or less gives 1. For example, 0.575 gives
        // smooth = 0.5, so night = 0.25·(3 - 1) = 0.5.
        final float smooth = Mth.m_14036_((0.80F - level.m_104805_(pt)) / 0.45F, 0.0F, 1.0F);
        return smooth * smooth * (3.0F - 2.0F * smooth);
    }

    // ===== Plane =====

    /**
     * A vertical plane through {@code origin}: x runs along {@code right}, y along world up.
     */
    private record Plane(Matrix4f mat, Vec3 origin, Vec3 right) {
        void vertex(VertexConsumer vc, double x, double y, float r, float g, float b, float alpha) {
            final Vec3 p = origin
                    .m_82549_(right.m_82490_(x))
                    .m_82520_(0, y, 0);
            vc.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(r, g, b, Mth.m_14036_(alpha, 0, 1)).m_5752_();
        }
    }

    // ===== Sun (plate) =====

    /**
     * Draws one sun: layered glow rings, flame tongues around the rim, rising sparks, the
     * horizontal cut line and, at night, two side flames.
     */
    private static void sun(final VertexConsumer glow, final Matrix4f mat, final Vec3 cam,
                            final LivingEntity living, final float pt, final float night) {
        final float t = living.f_19797_ + pt;
        // Anchor: behind the head along the body yaw, just above the top of the entity.
        final double yaw = Math.toRadians(Mth.m_14189_(pt, living.f_20886_, living.f_20885_));
        // Yaw 0 gives (0, 0, -0.20), and yaw 90° gives (0.20, 0, 0).
        final Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw)).m_82490_(BACK);
        // A tiny vertical float so the plate is not perfectly rigid.
        final double bob = Math.sin(t * 0.05) * 0.012;
        final Vec3 anchor = living.m_20318_(pt).m_82549_(back)
                .m_82520_(0, living.m_20206_() + 0.17 + bob, 0);
        final Vec3 tc = cam.m_82546_(anchor);
        // Horizontal axis of a vertical plane facing the camera: up × toCam.
        Vec3 right = new Vec3(0, 1, 0).m_82537_(tc);
        // A near-zero cross product (camera straight above or below the anchor) can't be
        // normalised, so world x is used instead.
        right = right.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
        final Plane p = new Plane(mat, anchor, right);

        // The disc centre sinks below the cut as night rises.
        final double rim = -night * 0.74 * R;
        // Slow pulse of the outer corona.
        final float breathe = 1.0F + 0.06F * Mth.m_14031_(t * 0.07F);
        // Brightness scale: 0.62 by day, rising to 0.80 at full night.
        final float amp = Mth.m_14179_(night, 0.62F, 0.80F);

        final float[] pink = mix(new float[]{1.0F, 0.66F, 0.30F}, new float[]{1.00F, 0.50F, 0.20F}, night);
        final float[] gold = mix(new float[]{1.0F, 0.56F, 0.18F}, new float[]{1.0F, 0.32F, 0.08F}, night);
        final float[] red = mix(new float[]{1.0F, 0.34F, 0.07F}, new float[]{0.90F, 0.18F, 0.05F}, night);
        final float[] leaf = new float[]{1.0F, 0.80F, 0.42F};

        // Inner disc and outer band.
        ring(glow, p, rim, 0.00, 0.60, pink, 0.36F * amp, gold, 0.32F * amp);
        ring(glow, p, rim, 0.60, 1.00, gold, 0.32F * amp, red, 0.42F * amp);
        // Thin bright line at the rim.
        ring(glow, p, rim, 0.94, 1.00, red, 0.00F, leaf, 0.80F * amp); // bright line
        ring(glow, p, rim, 1.00, 1.05, leaf, 0.80F * amp, red, 0.00F); // fading outside
        ring(glow, p, rim, 1.00, 1.75 * breathe, red, 0.22F * amp, red, 0.00F); // faint outer corona

        // Flame tongues around the rim, each with a brighter inner strand.
        for (int i = 0; i < TONGUES; i++) {
            // The 0.12 offset rotates the whole set. By day, tongue 0 sits at y ≈
            // 0.30·sin(0.12)·1.039 ≈ 0.037, above the 0.010 cutoff.
            final double ang = 2 * Math.PI * i / TONGUES + 0.12;
            final double wob = wobble(ang);
            final double x = Math.cos(ang) * R * wob;
            final double y = rim + Math.sin(ang) * R * wob;
            if (y < 0.010) continue;            // below the horizontal cut
            // Fade tongues in as their base rises above the cut.
            final float facingA = (float) Math.min(1.0, y / (0.25 * R));
            // Per-tongue phase offset, so neighbouring tongues don't flicker together.
            final double g = i * 2.399;
            final double wave = 1.00 + 0.22 * Math.sin(t * 0.61 + g * 3.1)
                    + 0.12 * Math.sin(t * 1.43 + g * 5.0);
            // Even tongues are longer than odd ones. wave ranges from 0.66 to 1.34, and full night
            // shortens every tongue to 55 %.
            final double len = (i % 2 == 0 ? 0.095 : 0.060) * wave * (1.0 - 0.45 * night);
            // Direction: the radial direction tilted upward.
            final double nx = Math.cos(ang), ny = Math.sin(ang) + 1.1;
            final double nl = Math.sqrt(nx * nx + ny * ny);
            final double dx = nx / nl, dy = ny / nl;
            // Sideways curl of the tip, proportional to the length.
            final double curl = 0.25 * Math.sin(t * 0.23 + g) * len;
            tongue(glow, p, x, y, dx, dy, len, 0.070, curl, red, 0.60F * facingA * amp);
            // Bright inner strand along the same direction.
            tongue(glow, p, x, y, dx, dy, len * 0.55, 0.036, curl * 0.6, leaf, 0.65F * facingA * amp);
        }

        // A few sparks rising above the disc.
        final double spxmax = R;
        final double spyMid0 = rim + R;
        for (int i = 0; i < 5; i++) {
            // The phase wraps in [0, 1). The living.m_19879_() % 7 term shifts it per entity, so
            // suns on different wearers don't spark in step.
            final double ph = (t * 0.022 + i * 0.200 + (living.m_19879_() % 7) * 0.13) % 1.0;
            final double sx = Math.sin(i * 2.1 + ph * 4.0) * spxmax * 0.55;
            // Sparks start 0.05 above the disc top (rim + R) and climb 0.50 over one cycle.
            final double sy = Math.max(0.0, spyMid0) + 0.05 + ph * 0.50;
            // The radius shrinks from 0.018 at the start of a cycle towards 0.0072 at its end.
            final double sr = 0.018 * (1.0 - ph * 0.6);                  // shrinks as it rises
            spark(glow, p, sx, sy, sr, 1F, 0.66F, 0.25F, (float) (1.0 - ph) * 0.80F * amp);
        }
        // The horizontal cut: a thin bright hairline over a wider faint glow.
        horizon(glow, p, 0.63, 0.007, mix(new float[]{1.0F, 0.84F, 0.52F}, new float[]{1.00F, 0.50F, 0.18F}, night), 0.90F);
        horizon(glow, p, 0.48, 0.035, red, 0.22F);

        // Below 0.02 the side flames would be nearly invisible, so the whole block is skipped.
        if (night > 0.02F) {
            // Two side flames rising from the cut, one on each side.
            for (int side = -1; side <= 1; side += 2) {
                // The flames sit at x = ±0.465, outside the disc radius of 0.30.
                final double bx = side * R * 1.55;
                final double bg = side * 1.7;
                final double len = R * 0.50 * night * (1.0 + 0.20 * Math.sin(t * 0.57 + bg) + 0.10 * Math.sin(t * 1.31 + bg * 3.0));
                final double curl = 0.20 * Math.sin(t * 0.031 + bg) * len;   // very slow, so it drifts
                tongue(glow, p, bx, 0, 0, 1, len, 0.075, curl, new float[]{0.90F, 0.28F, 0.07F}, 0.75F * night); // deep red
                tongue(glow, p, bx, 0.002, 0, 1, len * 0.60, 0.042, curl * 0.7, new float[]{1.0F, 0.82F, 0.38F}, 0.85F * night);// warm mid band
                tongue(glow, p, bx, 0.004, 0, 1, len * 0.30, 0.022, curl * 0.4, new float[]{1.0F, 0.97F, 0.85F}, 0.90F * night);// hot core
                // Two sparks rising from each side flame.
                for (int s = 0; s < 2; s++) {
                    // Adding 1.0 keeps the operand positive when side = -1 (side·0.30 = -0.30), so
                    // the phase stays in [0, 1).
                    final double ph = (t * 0.028 + s * 0.50 + side * 0.30 + 1.0) % 1.0;
                    final double sx = bx + curl + Math.sin(bg + ph * 5.0) * 0.05;
                    spark(glow, p, sx, len * 0.85 + ph * 0.40, 0.016 * (1.0 - ph * 0.6), 1F, 0.66F, 0.25F, (float) (1.0 - ph) * 0.85F * night);
                }
            }
        }
    }

    /** Small radial modulation so the rim is not a perfect circle. */
    private static double wobble(final double ang) {
        return 1.0 + 0.035 * Math.sin(3.0 * ang + 0.7) + 0.020 * Math.sin(5.0 * ang + 2.1);
    }

    /**
     * An annulus between {@code innerScale} and {@code outerScale} times the wobbled radius,
     * centred {@code rim} above the cut. Points below the cut are clamped onto it, and
     * sectors entirely below it are skipped.
     */
    private static void ring(final VertexConsumer glow, final Plane p, final double rim,
                             final double innerScale, final double outerScale,
                             final float[] inC, final float inA, final float[] outC, final float outA) {
        for (int i = 0; i < SEGMENTS; i++) {
            final double a0 = 2 * Math.PI * i / SEGMENTS;
            final double a1 = 2 * Math.PI * (i + 1) / SEGMENTS;
            final double wob0 = wobble(a0);
            final double wob1 = wobble(a1);
            final double c0 = Math.cos(a0), s0 = Math.sin(a0);
            final double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // The entire quad sits under the horizon → nothing visible → skip it.
            if (rim + outerScale * Math.max(R * wob0 * s0, R * wob1 * s1) <= 0.0
                    && rim + innerScale * Math.max(R * wob0 * s0, R * wob1 * s1) <= 0.0) continue;
            // Corners below the cut are clamped onto y = 0, so a partly hidden sector flattens
            // against the cut line instead of drawing below the horizon.
            p.vertex(glow, c0 * R * wob0 * innerScale, Math.max(0.0, rim + s0 * R * wob0 * innerScale), inC[0], inC[1], inC[2], inA);
            p.vertex(glow, c0 * R * wob0 * outerScale, Math.max(0.0, rim + s0 * R * wob0 * outerScale), outC[0], outC[1], outC[2], outA);
            p.vertex(glow, c1 * R * wob1 * outerScale, Math.max(0.0, rim + s1 * R * wob1 * outerScale), outC[0], outC[1], outC[2], outA);
            p.vertex(glow, c1 * R * wob1 * innerScale, Math.max(0.0, rim + s1 * R * wob1 * innerScale), inC[0], inC[1], inC[2], inA);
        }
    }

    /**
     * One flame tongue: a tapered, curled outline starting at ({@code cx},{@code cy}) and
     * running along ({@code dx},{@code dy}) for {@code len}, drawn as a fan from a bright
     * point inside the tongue to a fully transparent edge.
     */
    private static void tongue(final VertexConsumer glow, final Plane p,
                               final double cx, final double cy,
                               final double dx, final double dy,
                               final double len, final double widBase,
                               final double curlAmt, final float[] color, final float peakA) {
        // Tongues that are nearly transparent or shorter than 0.002 emit no vertices.
        if (peakA <= 0.01F || len <= 0.002) return;
        final int n = 8;
        final double taperU = 0.22;            // root taper zone
        // Perpendicular to the travel direction; the curl bends toward this side.
        final double px = -dy;
        final double py = dx;
        // Bright fan centre, a little way out from the base.
        final double rootX = cx + dx * len * 0.28 + px * curlAmt * 0.2;
        final double rootY = cy + dy * len * 0.28 + py * curlAmt * 0.2;

        // Outline: one side from base to tip, then the other side back, closed at L[2n].
        final double[][] L = new double[2 * n + 1][];
        for (int si = 0; si <= n; si++) {
            final double tt = (double) si / n;
            // Half-width: rises quickly near the root, then narrows linearly to the tip.
            final double side = widBase * 0.5
                    * Math.pow(tt < taperU ? Math.sin(Math.PI / 2 * tt / taperU) : (1.0 - tt) / 0.78, 0.85);
            final double cxg = cx + dx * len * tt + px * curlAmt * tt * tt;
            final double cyg = cy + dy * len * tt + py * curlAmt * tt * tt;
            L[si] = new double[]{cxg + px * side, cyg + py * side};
            L[2 * n - si] = new double[]{cxg - px * side, cyg - py * side};
        }
        // At the base the half-width is 0, so L[0] and L[2n] already coincide. This assignment
        // closes the outline explicitly.
        L[2 * n] = L[0];
        // Each quad repeats the fan centre as its first and fourth vertex, so it draws as a
        // triangle. That gives 2n = 16 triangles per tongue.
        for (int k = 0; k < 2 * n; k++) {
            p.vertex(glow, rootX, rootY, color[0], color[1], color[2], peakA);
            p.vertex(glow, L[k][0], L[k][1], color[0], color[1], color[2], 0.0F);
            p.vertex(glow, L[k + 1][0], L[k + 1][1], color[0], color[1], color[2], 0.0F);
            p.vertex(glow, rootX, rootY, color[0], color[1], color[2], peakA);
        }
    }

    /**
     * A horizontal strip along the cut, {@code 2·halfW} wide and {@code stripH} high on each
     * side, brightest at its centre and fading toward its ends and edges.
     */
    private static void horizon(final VertexConsumer glow, final Plane p,
                                final double halfW, final double stripH, final float[] warm, final float peak) {
        final int segs = 20;
        for (int i = 0; i < segs; i++) {
            final double x0 = -halfW + 2.0 * halfW * i / segs;
            final double x1 = -halfW + 2.0 * halfW * (i + 1) / segs;
            // Alpha falls as 1 - (x / halfW)²: full peak at the centre, 0.75·peak at half width, 0
            // at the ends.
            final float a0 = peak * (float) (1 - Math.pow(Math.abs(x0) / halfW, 2.0));
            final float a1 = peak * (float) (1 - Math.pow(Math.abs(x1) / halfW, 2.0));
            // One quad above and one below the centre line, fading to zero at y = ±stripH.
            for (final int sg : new int[]{-1, 1}) {
                p.vertex(glow, x0, 0.0, warm[0], warm[1], warm[2], a0);            // bright core
                p.vertex(glow, x0, sg * stripH, warm[0], warm[1], warm[2], 0F);
                p.vertex(glow, x1, sg * stripH, warm[0], warm[1], warm[2], 0F);
                p.vertex(glow, x1, 0.0, warm[0], warm[1], warm[2], a1);            // bright core
            }
        }
    }

    /** A small diamond-shaped spark. */
    private static void spark(final VertexConsumer glow, final Plane p,
                              final double sx, final double sy, final double r,
                              final float rr, final float gg, final float bb, final float alpha) {
        // Nearly transparent sparks emit no vertices.
        if (alpha <= 0.01F) return;
        p.vertex(glow, sx, sy + r, rr, gg, bb, alpha);
        p.vertex(glow, sx - r, sy, rr, gg, bb, alpha);
        p.vertex(glow, sx, sy - r, rr, gg, bb, alpha);
        p.vertex(glow, sx + r, sy, rr, gg, bb, alpha);
    }

    /**
     * t = 0 returns a and t = 1 returns b, channel by channel.
     */
    private static float[] mix(final float[] a, final float[] b, final float t) {
        return new float[]{Mth.m_14179_(t, a[0], b[0]), Mth.m_14179_(t, a[1], b[1]), Mth.m_14179_(t, a[2], b[2])};
    }
}
