/*
 * Builds a client-side rib-cage effect: a double row of bone-like ribs rises out of the ground
 * along a horizontal axis, folds shut over its centre, then sinks back and throws clods and dust,
 * plus short single spikes called spurs. close() and spur() only append entries to two static
 * lists. Each frame, render() walks both lists at the AFTER_WEATHER stage, draws every entry by
 * its fractional age and drops expired ones. One-shot craters, rifts and sounds are fired from
 * draw(Painter, Minecraft, Cage, double) the first frame an age threshold is crossed, guarded by
 * mutable flags on each Cage. All per-rib and per-clod randomness comes from the rnd hash of a
 * fixed seed, so shapes stay the same from frame to frame.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SoftFx;
import com.example.mymod.dragontongue.DragonSounds;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.siegebreaker.client.SiegebreakerFx;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonRestoreFx {

    static { ShaderCompat.replayInLatePass(DragonRestoreFx::onRender); }

    private static final RenderType BONE_TYPE = Types.bone();
    private static final RenderType DUST_TYPE = Types.dust();

    /**
     * A private buffer source with one builder for each render type this effect uses, sized like
     * the types themselves; any other type falls back to the 256-byte builder.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(
                    BONE_TYPE, new BufferBuilder(131072),
                    DUST_TYPE, new BufferBuilder(16384),
                    SoftFx.ALPHA, new BufferBuilder(16384)),
                    new BufferBuilder(256));

    /**
     * RGB triples in 0..1. They are multiplied by face brightness and clamped to 1 in
     * Painter.vertex, or blended with mix.
     */
    private static final float[] BONE = {0.90F, 0.86F, 0.76F};
    private static final float[] OLD = {0.74F, 0.66F, 0.48F};
    private static final float[] SOIL = {0.26F, 0.20F, 0.16F};
    private static final float[] GROOVE = {0.30F, 0.26F, 0.22F};
    private static final float[] TURF = {0.27F, 0.36F, 0.17F};
    private static final float[] DUST = {0.55F, 0.50F, 0.42F};

    /**
     * Unit light direction used by Painter.face for flat shading.
     */
    private static final Vec3 LIGHT = new Vec3(0.35, 0.82, 0.45).m_82541_();
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * PAIRS is the rib pairs along the axis (14 outer ribs); LINKS is the segments drawn per rib.
     */
    private static final int PAIRS = 7;
    private static final int LINKS = 14;

    private static final double GROW = 8.0;
    /**
     * Timing in ticks: STAGGER delays each pair's rise, SHUT is how long a fold takes, ZIP delays
     * each pair's fold, SINK is how long a normal sink takes, and TAKEN is both the overcast sink
     * time and the delay of the overcast inner row.
     */
    private static final double STAGGER = 1.7;
    private static final double SHUT = 4.0;
    private static final double ZIP = 0.7;
    private static final double SINK = 34.0;
    private static final double TAKEN = 12.0;

    private static final List<Cage> CAGES = new ArrayList<>();
    private static final List<Spur> SPURS = new ArrayList<>();

    /**
     * The subclass gives access to RenderType's protected state constants used in the two builders
     * below; its constructor is not called here.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buf,
                      boolean crum, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, buf, crum, sort, setup, clear);
        }

        static RenderType bone() {
            return RenderType.m_173215_("dragon_tongue_restore_bone", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 131072, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110114_)
                            .m_110691_(false));
        }

        /**
         * The dust type differs from bone in its sort flag (true), buffer size and two of its
         * state shards.
         */
        static RenderType dust() {
            return RenderType.m_173215_("dragon_tongue_restore_dust", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 16384, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    private DragonRestoreFx() {}

    /**
     * Drops every pending cage and spur, so nothing further is drawn or sounded for them.
     */
    static void clear() {
        CAGES.clear();
        SPURS.clear();
    }

    /**
     * Integer hash of two ints, mapped to 0..1 from its low 16 bits; 0xFFFF gives exactly 1.0.
     * Java int multiplication wraps on overflow, which the mixing relies on. The same (seed,
     * index) pair always gives the same value, which keeps debris and jitter steady between
     * frames.
     */
    private static double rnd(int a, int b) {
        int h = a * -1640531535 + b * -2048144789;
        h = h ^ (h >>> 15);
        h = h * 739982445;
        h = h ^ (h >>> 12);
        return (h & 0xFFFF) / 65535.0;
    }

    /**
     * The axis runs horizontally between slideAcross and crown. When the two are too close to give
     * a direction, it falls back to +Z. overcast scales the radius by 1.5 and adds 30 ticks of windup.
     */
    static void close(Vec3 crown, Vec3 slideAcross, List<DragonWord> clauses, boolean overcast, long now) {
        Vec3 span = new Vec3(crown.f_82479_ - slideAcross.f_82479_, 0, crown.f_82481_ - slideAcross.f_82481_);
        // The squared length is below 0.25 when the two points are less than 0.5 blocks apart
        // horizontally; any height difference was dropped above.
        Vec3 axis = span.m_82556_() < 0.25 ? new Vec3(0, 0, 1) : span.m_82541_();
        DragonVerse v = DragonVerse.EARTH_RESTORE;
        CAGES.add(new Cage(crown, axis, v.radius * (overcast ? 1.5F : 1.0F), clauses, overcast, now,
                v.windup + (overcast ? 30 : 0)));
    }

    static void spur(Vec3 crown, long now) {
        // The seed mixes position and start tick. The crater and sound fire immediately, at the
        // call, not in the render loop.
        SPURS.add(new Spur(crown, now, (int) (crown.f_82479_ * 13 + crown.f_82481_ * 29) + (int) now));
        SiegebreakerFx.crater(crown, 1.6, 0.7);
        DragonCastClient.heardAt(crown, SoundEvents.f_11708_, now, 2.4F, 0.6F);
    }

    /**
     * Clamped smoothstep: t=0.5 gives 0.5, and t=0.25 gives 0.0625*2.5=0.15625.
     */
    private static double smooth(double t) {
        double x = Mth.m_14008_(t, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    /**
     * Clamped cubic that runs from 0 at t=0 to 1 at t=1 with a small overshoot. The peak is at
     * x≈-0.35 (t≈0.65), where 1-0.089+0.134≈1.045. Callers read any excess over 1 as a brief extra
     * lift.
     */
    private static double shoved(double t) {
        double x = Mth.m_14008_(t, 0.0, 1.0) - 1.0;
        return 1.0 + 2.1 * x * x * x + 1.1 * x * x;
    }

    private record Spur(Vec3 crown, long start, int seed) {}

    /**
     * along is a signed fraction of the radius along the axis, and side is -1 or +1. id is 0..13
     * for outer ribs and 100 and up for inner ribs; it seeds jitter and sway phase.
     */
    private record Rib(double along, double reach, double tall, int side, int id) {}

    /**
     * The final fields fix a cage's geometry and timing. The flags and stirred are mutated by the
     * per-frame draw so each one-shot event fires exactly once, however many frames pass.
     */
    private static final class Cage {
        final Vec3 at;
        final Vec3 axis;
        final Vec3 across;
        final double radius;
        final List<DragonWord> clauses;
        final boolean over;
        final long start;
        final int windup;
        final int seed;
        final double sinks;

        boolean split;
        boolean rose;
        boolean shut;
        boolean second;
        boolean took;
        boolean closed;
        int stirred;

        Cage(Vec3 crown, Vec3 axis, double radius, List<DragonWord> clauses, boolean over, long start,
             int windup) {
            this.at = crown;
            this.axis = axis;
            // The axis turned 90° in the horizontal plane: axis (0,0,1) gives across (-1,0,0).
            this.across = new Vec3(-axis.f_82481_, 0, axis.f_82479_);
            this.radius = radius;
            this.clauses = clauses;
            this.over = over;
            this.start = start;
            this.windup = windup;
            this.seed = (int) (crown.f_82479_ * 31 + crown.f_82481_ * 17) + (int) start;
            // The tick at which sinking begins: the rift moment (windup+26) plus 170 ticks for
            // overcast or 50 otherwise.
            this.sinks = windup + 26 + (over ? 170 : 50);
        }
    }

    /**
     * Pair centres are spread evenly over -0.84..0.84: pair 0 gives 0.84*(1/7-1)≈-0.72, pair 3
     * gives 0 and pair 6 gives 0.72.
     */
    private static double along(int pair) {
        return 0.84 * (2.0 * ((pair + 0.5) / PAIRS) - 1.0);
    }

    /**
     * Reach shrinks toward the ends on an elliptical profile: at a=0 it is 0.94r, and at a=0.72 it
     * is 0.94r*sqrt(1-0.425)≈0.71r. Height grows with reach plus a fixed 3.5.
     */
    private static Rib rib(Cage c, int pair, int side) {
        double a = along(pair);
        double reach = c.radius * 0.94 * Math.sqrt(1.0 - a * a * 0.82);
        return new Rib(a, reach, 0.62 * reach + 3.5, side, pair * 2 + (side > 0 ? 1 : 0));
    }

    /**
     * The inner rib sits midway between pair and pair+1 with 62% of the mean reach and 66% of the
     * mean height; callers pass only pair < PAIRS-1.
     */
    private static Rib inner(Cage c, int pair, int side) {
        Rib a = rib(c, pair, side);
        Rib b = rib(c, pair + 1, side);
        return new Rib((a.along + b.along) * 0.5, (a.reach + b.reach) * 0.5 * 0.62,
                (a.tall + b.tall) * 0.5 * 0.66, side, 100 + pair * 2 + (side > 0 ? 1 : 0));
    }

    /**
     * Ground point of a rib: its base with no lean, sway or sinking.
     */
    private static Vec3 foot(Cage c, Rib r) {
        return c.at.m_82549_(c.axis.m_82490_(r.along * c.radius)).m_82549_(c.across.m_82490_(r.side * r.reach));
    }

    /**
     * Position at fraction t along a rib. fold 0 is the open arch and 1 is closed over the centre;
     * horizon 0..1 sinks it by up to tall+3. At t=1 and fold 0 the sweep is 50°: reach
     * 0.64*r.reach and rise 1.12*sin50≈0.86 of tall. At fold 1 the sweep is 95°, so cos is
     * negative and the tip passes just beyond the centreline. When open, both sides lean +0.35*t
     * along the axis; when closed, they lean by side, in opposite directions.
     */
    private static Vec3 point(Cage c, Rib r, double t, double fold, double horizon) {
        double sweep = Math.toRadians(Mth.m_14139_(fold, 50, 95)) * t;
        double reach = r.reach * Math.cos(sweep)
                + (1 - fold) * 0.12 * r.reach * Math.sin(t * Math.PI);
        double rise = r.tall * Math.sin(sweep) * Mth.m_14139_(fold, 1.12, 1.0);
        double lean = r.side * 0.34 * (c.radius / 16.0) * t * fold + 0.35 * t * (1 - fold);
        return c.at.m_82549_(c.axis.m_82490_(r.along * c.radius + lean))
                .m_82549_(c.across.m_82490_(r.side * reach))
                .m_82520_(0, rise - horizon * (r.tall + 3.0), 0);
    }

    /**
     * out receives the solid bone geometry and puffs receives the soft discs; eye is the camera
     * position that puffs face.
     */
    private record Painter(Matrix4f m, VertexConsumer out, VertexConsumer puffs, Vec3 eye) {

        private void vertex(VertexConsumer out, Vec3 v, float[] c, float brightness, float alpha) {
            out.m_252986_(m, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                    .m_85950_(Math.min(1f, c[0] * brightness), Math.min(1f, c[1] * brightness),
                            Math.min(1f, c[2] * brightness), alpha)
                    .m_5752_();
        }

        /**
         * Brightness is 0.46 plus 0.54 times the Lambert term plus 0.10 for upward-facing normals,
         * so it can reach 1.10; vertex clamps the channels.
         */
        private void face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 normal, float[] col) {
            float bright = (float) (0.46
                    + 0.54 * Math.max(0, normal.m_82526_(LIGHT))
                    + 0.10 * Math.max(0, normal.f_82480_));
            vertex(out, a, col, bright, 1.0F);
            vertex(out, b, col, bright, 1.0F);
            vertex(out, c, col, bright, 1.0F);
            vertex(out, d, col, bright, 1.0F);
        }

        /**
         * Draws a six-sided box from from to to. Its cross-section is wideAT across by wideBT deep
         * at from and is scaled by taper at to. heels sets which way "across" points. A segment of
         * near-zero length draws nothing.
         */
        void link(Vec3 from, Vec3 to, Vec3 heels, double wideAT, double wideBT, double taper,
                  float[] col) {
            Vec3 span = to.m_82546_(from);
            if (span.m_82556_() < 1.0e-8) {
                return;
            }

            Vec3 along = span.m_82541_();
            // Removes the part of heels along the segment. If heels is parallel to the segment,
            // along×UP is used; if the segment is vertical too, world X is used.
            Vec3 sideways = heels.m_82546_(along.m_82490_(heels.m_82526_(along)));
            if (sideways.m_82556_() < 1.0e-8) {
                sideways = along.m_82537_(UP);
            }
            Vec3 waT = sideways.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : sideways.m_82541_();
            Vec3 upT = along.m_82537_(waT).m_82541_();
            Vec3 waB = waT.m_82490_(wideAT * 0.5);
            Vec3 upB = upT.m_82490_(wideBT * 0.5);
            Vec3 waA = waB.m_82490_(taper);
            Vec3 upA = upB.m_82490_(taper);

            // Corner order is shared by both rings, so face() pairs matching corners; the last two
            // faces are the end caps.
            Vec3[] bl = {from.m_82546_(waB).m_82546_(upB), from.m_82549_(waB).m_82546_(upB),
                    from.m_82549_(waB).m_82549_(upB), from.m_82546_(waB).m_82549_(upB)};
            Vec3[] tl = {to.m_82546_(waA).m_82546_(upA), to.m_82549_(waA).m_82546_(upA),
                    to.m_82549_(waA).m_82549_(upA), to.m_82546_(waA).m_82549_(upA)};
            face(bl[0], bl[1], tl[1], tl[0], upT.m_82490_(-1), col);
            face(bl[1], bl[2], tl[2], tl[1], waT, col);
            face(bl[2], bl[3], tl[3], tl[2], upT, col);
            face(bl[3], bl[0], tl[0], tl[3], waT.m_82490_(-1), col);
            face(bl[0], bl[3], bl[2], bl[1], along.m_82490_(-1), col);
            face(tl[0], tl[1], tl[2], tl[3], along, col);
        }

        /**
         * Camera-facing disc of 8 wedges. The centre vertex carries alpha and the rim vertices are
         * 0, so each disc fades out to its edge. Each wedge is sent as a quad with the centre
         * repeated to fit QUADS mode. Discs that are nearly invisible or have no radius are
         * skipped.
         */
        void puff(Vec3 crown, double radius, float alpha) {
            if (alpha <= 0.004F || radius <= 0.0) {
                return;
            }

            Vec3 toEye = eye.m_82546_(crown);
            if (toEye.m_82556_() < 1.0e-6) {
                return;
            }

            Vec3 fwd = toEye.m_82541_();
            Vec3 right = UP.m_82537_(fwd);
            // When the view direction is vertical, UP×fwd vanishes and world X is used instead.
            right = right.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : right.m_82541_();
            Vec3 top = fwd.m_82537_(right);

            int seg = 8;
            for (int i = 0; i < seg; i++) {
                double a = i * Math.PI * 2.0 / seg;
                double b = (i + 1) * Math.PI * 2.0 / seg;
                vertex(puffs, crown, DUST, 1.0F, alpha);
                vertex(puffs, crown.m_82549_(right.m_82490_(Math.cos(a) * radius)).m_82549_(top.m_82490_(Math.sin(a) * radius)),
                        DUST, 1.0F, 0.0F);
                vertex(puffs, crown.m_82549_(right.m_82490_(Math.cos(b) * radius)).m_82549_(top.m_82490_(Math.sin(b) * radius)),
                        DUST, 1.0F, 0.0F);
                vertex(puffs, crown, DUST, 1.0F, alpha);
            }
        }
    }

    /**
     * Returns a new array, so the shared colour constants are never changed.
     */
    private static float[] mix(float[] a, float[] b, double t) {
        float x = (float) Mth.m_14008_(t, 0.0, 1.0);
        return new float[]{Mth.m_14179_(x, a[0], b[0]), Mth.m_14179_(x, a[1], b[1]),
                Mth.m_14179_(x, a[2], b[2])};
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Times the CPU cost of each render pass under the key "restore".
        long t0 = DragonPerfCheck.start();
        render(event);
        DragonPerfCheck.cpu("restore", t0);
    }

    private static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        if (CAGES.isEmpty() && SPURS.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        // Adding the partial tick gives fractional ages, so motion is smooth between ticks.
        double now = mc.f_91073_.m_46467_() + event.getPartialTick();
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        PoseStack pose = event.getPoseStack();
        // Translating by -eye lets every effect pass world-space Vec3 positions directly; the push
        // is undone in the finally block.
        pose.m_85836_();
        pose.m_85837_(-eye.f_82479_, -eye.f_82480_, -eye.f_82481_);

        // Puffs use SoftFx.ALPHA when SoftFx.prepare succeeds and DUST_TYPE otherwise; BUFFERS
        // holds builders for both.
        RenderType puffType = SoftFx.prepare(1.2F) ? SoftFx.ALPHA : DUST_TYPE;
        Painter painter = new Painter(LevelStageMatrix.forStage(pose),
                BUFFERS.m_6299_(BONE_TYPE), BUFFERS.m_6299_(puffType), eye);
        try {
            var caged = CAGES.iterator();
            while (caged.hasNext()) {
                Cage c = caged.next();
                double age = now - c.start;
                // A cage lives until 50 ticks after its sink window ends. A normal cage with
                // windup W has sinks=W+76, so it is removed after W+160.
                if (age > c.sinks + SINK + 50) {
                    caged.remove();
                    continue;
                }
                // An entry with a future start is kept but not drawn yet.
                if (age >= 0) {
                    draw(painter, mc, c, age);
                }
            }
            var sprs = SPURS.iterator();
            while (sprs.hasNext()) {
                Spur s = sprs.next();
                double age = now - s.start;
                // Spurs are fully retracted by age 44 (smooth reaches 1), so 46 ticks is their
                // lifetime.
                if (age > 46) {
                    sprs.remove();
                    continue;
                }
                if (age >= 0) {
                    draw(painter, s, age);
                }
            }
        } finally {
            pose.m_85849_();
            BUFFERS.m_109912_(BONE_TYPE);
            BUFFERS.m_109912_(puffType);
        }
    }

    private static void draw(Painter v, Spur s, double age) {
        // Height rises over 4 ticks with overshoot and retracts between ages 26 and 44. At age 2,
        // shoved(0.5)=1-0.2625+0.275=1.0125, giving 3.44.
        double shut = smooth((age - 26.0) / 18.0);
        double height = 3.4 * (shoved(age / 4.0) - shut);
        if (height <= 0.05) return;

        // The tilt amount and direction are fixed per spur by its seed.
        double cant = (rnd(s.seed, 1) - 0.5) * 0.7;
        double spin = rnd(s.seed, 2) * Math.PI * 2;
        Vec3 leaning = new Vec3(Math.cos(spin), 0, Math.sin(spin));

        Vec3 below = s.crown.m_82520_(0, -0.4, 0);
        // Five stacked links that curve by a1², tinting from soil toward bone as they go up; the
        // top narrows to width 0.10.
        for (int i = 0; i < 5; i++) {
            double a0 = i / 5.0;
            double a1 = (i + 1) / 5.0;
            Vec3 top = s.crown.m_82549_(leaning.m_82490_(cant * a1 * a1 * height * 0.30))
                    .m_82520_(0, height * a1 - 0.4, 0);
            double width = Mth.m_14139_(a0, 0.66, 0.20);
            double narrow = Mth.m_14139_(a1, 0.66, 0.10) / width;
            float[] c = mix(mix(SOIL, OLD, 0.3 + a1), BONE, a1);
            v.link(below, top, leaning, width, width, narrow, c);
            below = top;
        }

        // A dust puff rises and widens for 24 ticks. Its alpha ramps up over 2 ticks, then falls
        // linearly to 0 at age 24.
        double burst = age / 24.0;
        if (burst < 1.0) {
            v.puff(s.crown.m_82520_(0, 0.6 + age * 0.06, 0), 1.0 + age * 0.05,
                    (float) (0.3 * Math.min(1.0, age / 2) * (1.0 - burst)));
        }
    }

    /**
     * grown is 0..~1.045. Up to 1 it sets how much of the rib is drawn; any overshoot lifts the
     * tip. clear is the fold, shield the sinking and beat the sway amplitude. now is used only as
     * a sway phase.
     */
    private static void rib(Painter v, Cage c, Rib r, double grown, double clear, double shield,
                            double beat, double now, double scale) {
        if (grown <= 0.01) {
            return;
        }
        double out = Math.min(grown, 1.0);
        double shut = Math.max(0, grown - 1.0);
        int parts = LINKS;
        // The phase depends on id so ribs wobble out of step. Sway is scaled by a1 further down,
        // so the base stays put.
        Vec3 sway = c.axis.m_82490_(beat * Math.sin(now * 2.9 + r.id * 1.7))
                .m_82549_(c.across.m_82490_(beat * 0.6 * Math.sin(now * 3.7 + r.id)));

        // The base starts 0.7 below the ground point, so the rib appears to break out of the soil.
        Vec3 below = point(c, r, 0, clear, shield).m_82520_(0, -0.7, 0);
        for (int i = 0; i < parts; i++) {
            double a0 = out * i / parts;
            double a1 = out * (i + 1) / parts;
            double am = (a0 + a1) * 0.5;
            Vec3 top = point(c, r, a1, clear, shield)
                    .m_82520_(0, shut * r.tall * 0.5 * a1, 0)
                    .m_82549_(sway.m_82490_(a1));

            // The first link is a flared root (1.90, tapering by 0.86); later links follow
            // girth(). Each link gets up to ±6% jitter.
            double girthA = i == 0 ? 1.90 : girth((i + 0.5) / parts);
            double taper = i == 0 ? 0.86 : girth((i + 1.0) / parts) / girthA;
            double girth = girthA * scale
                    * (0.94 + 0.12 * rnd(c.seed, r.id * 40 + i));
            // Segments higher above the cage centre lose their soil tint, and tips whiten toward
            // bone; lower links get a random soil blend.
            double dirt = Math.max(0, below.f_82480_ - c.at.f_82480_);
            float[] col = mix(mix(mix(SOIL, OLD, 0.5 + dirt * 0.35), BONE, (am - 0.10) * 1.6),
                    SOIL, 0.22 * rnd(c.seed, r.id * 31 + i * 7) * (1 - am));
            v.link(below, top, c.axis, girth * 0.78, girth, Mth.m_14008_(taper, 0.05, 1.2), col);

            // front is perpendicular to the link and the axis, flipped by side. It places a thin
            // groove strip on the rib's surface for every link except the root and the last
            // stretch (am ≥ 0.86).
            Vec3 front = top.m_82546_(below).m_82541_().m_82537_(c.axis).m_82490_(-r.side);
            if (i > 0 && am < 0.86) {
                Vec3 inset = front.m_82490_(girth * 0.5 + 0.01);
                v.link(below.m_82549_(inset), top.m_82549_(inset), c.axis, girth * 0.09,
                        0.03 * scale, 1.0, mix(GROOVE, col, 0.35));
            }
            // Links 2, 5, 8 and 11 get a wider collar over their top 10% while they are below am
            // 0.80.
            if (i % 3 == 2 && am < 0.80) {
                v.link(below.m_165921_(top, 0.9), top, c.axis, girth * 0.90, girth * 1.14, 1.0,
                        mix(col, BONE, 0.35));
            }
            below = top;
        }
    }

    /**
     * Thickness profile over rib fraction: 1.62 to 1.30 up to 0.74, then down to 0.12 at the tip.
     * At 0.87, for example, (0.13/0.26=0.5) gives 0.71.
     */
    private static double girth(double age) {
        return age > 0.74 ? Mth.m_14139_((age - 0.74) / 0.26, 1.30, 0.12)
                : Mth.m_14139_(age / 0.74, 1.62, 1.30);
    }

    /**
     * Debris from one rib's foot for 60 ticks of its age. weight sets the clod count (the loop
     * runs while i < 7*weight): 1.0 gives 7, 0.5 gives 4, 0.7 gives 5 and 1.4 gives 10.
     */
    private static void thrown(Painter v, Cage c, Rib r, double age, double scale, double weight) {
        if (age < 0 || age > 60) return;
        Vec3 stand = foot(c, r);
        Vec3 outward = c.across.m_82490_(r.side);

        for (int i = 0; i < 7.0 * weight; i++) {
            int s = r.id * 53 + i * 11;
            double lifetime = 26 + 20 * rnd(c.seed, s);
            double a = age - rnd(c.seed, s + 1) * 2.0;
            if (a < 0 || a > lifetime) continue;

            // Clods fly outward from the foot along a simple ballistic arc.
            Vec3 launch = outward.m_82490_(0.12 + 0.30 * rnd(c.seed, s + 2))
                    .m_82549_(c.axis.m_82490_((rnd(c.seed, s + 3) - 0.5) * 0.5))
                    .m_82520_(0, 0.42 + 0.50 * rnd(c.seed, s + 4), 0);
            // Gravity is 0.04 blocks/tick². A clod is dropped once it falls 0.3 below the foot.
            Vec3 at = stand.m_82549_(launch.m_82490_(a)).m_82520_(0, -0.04 * a * a, 0);
            if (at.f_82480_ < stand.f_82480_ - 0.3) continue;

            double size = (0.30 + 0.55 * rnd(c.seed, s + 5)) * scale;
            Vec3 tumble = new Vec3(Math.cos(a * 0.4 + s), Math.sin(a * 0.3 + s) * 0.6,
                    Math.sin(a * 0.4 + s)).m_82541_();
            v.link(at.m_82546_(tumble.m_82490_(size * 0.5)), at.m_82549_(tumble.m_82490_(size * 0.5)),
                    UP, size, size * 0.8, 1.0,
                    i % 3 == 0 ? TURF : mix(SOIL, DUST, 0.5 * rnd(c.seed, s + 6)));
        }

        // Three rising dust puffs, each 2 ticks later than the last, living 44, 54 and 64 ticks;
        // alpha falls off quadratically.
        for (int i = 0; i < 3; i++) {
            double lifetime = 44 + 10 * i;
            double a = age - i * 2;
            if (a < 0 || a > lifetime) continue;
            Vec3 at = stand.m_82549_(outward.m_82490_(0.4 * i)).m_82520_(0, 0.7 + (0.07 + 0.03 * i) * a, 0);
            v.puff(at, (1.3 + 0.09 * a) * scale * (1 + 0.35 * i) * weight,
                    (float) (0.36 * Math.min(1.0, a / 3.0) * Math.pow(1.0 - a / lifetime, 2)));
        }
    }

    /**
     * Phases by age: before windup, foot jolts and a rift; at windup the ribs rise; at rift
     * (windup+26) they fold shut; for overcast, an inner row at rift+12 with its sounds at
     * rift+TAKEN; at sinks everything sinks.
     */
    private static void draw(Painter v, Minecraft mc, Cage c, double age) {
        double windup = c.windup;
        double rift = windup + 26;
        long clock = mc.f_91073_.m_46467_();

        Vec3 west = c.at.m_82546_(c.axis.m_82490_(c.radius * 0.95));
        Vec3 east = c.at.m_82549_(c.axis.m_82490_(c.radius * 0.95));

        if (age < windup) {
            // due ramps 0..14 between age 10 and windup-6, and stirred catches up, so each jolt
            // fires once even if frames skip. Jolts run from pair 6 toward pair 0, alternating
            // sides: stirred 0 is pair 6 side +1, 1 is pair 6 side -1, 2 is pair 5 side +1.
            int due = (int) (PAIRS * 2 * smooth((age - 10.0) / (windup - 16)));
            while (c.stirred < due) {
                int stage = PAIRS - 1 - c.stirred / 2;
                Vec3 jolt = foot(c, rib(c, stage, c.stirred % 2 == 0 ? 1 : -1));
                SiegebreakerFx.crater(jolt, 1.30, 0.45);
                DragonCastClient.heardAt(jolt, SoundEvents.f_144206_, clock, 3.0F, 0.5F + 0.03F * stage);
                c.stirred++;
            }
            // The rift opens across 0.95 of the radius each way, 22 ticks before the rise.
            if (!c.split && age >= windup - 22) {
                c.split = true;
                SiegebreakerFx.rift(west, east);
                DragonCastClient.heardAt(c.at, SoundEvents.f_144108_, clock, 6.0F, 0.5F);
            }
            return;
        }

        if (!c.rose) {
            c.rose = true;
            rose(mc, c, clock);
        }
        if (!c.shut && age >= rift) {
            c.shut = true;
            shut(mc, c, clock);
        }
        if (c.over && !c.second && age >= rift + TAKEN) {
            c.second = true;
            second(mc, c, clock);
        }
        if (!c.took && age >= c.sinks) {
            c.took = true;
            took(mc, c, clock);
        }

        // 16 is the reference radius: radius 16 gives scale 1, and radius 24 gives 1.5.
        double scale = c.radius / 16.0;
        // Once the ribs have fully sunk, only the debris is still drawn.
        boolean physical = age <= c.sinks + (c.over ? TAKEN : SINK);
        double wave = 8.0;
        // Runs once, when the ribs are gone: a closing crater is placed at each of the 14 outer
        // feet.
        if (!physical && !c.closed) {
            c.closed = true;
            for (int pair = 0; pair < PAIRS; pair++) {
                for (int side = -1; side <= 1; side += 2) {
                    SiegebreakerFx.crater(foot(c, rib(c, pair, side)), 1.2 * scale, 0.35);
                }
            }
        }

        for (int pair = 0; pair < PAIRS; pair++) {
            // Per-pair start: pair 6 begins 6*1.7=10.2 ticks after pair 0.
            double local = age - windup - pair * STAGGER;
            double grown = shoved(local / wave);
            double shut = (age - rift - pair * ZIP) / SHUT;
            // Fold progress starts ZIP later for each pair, overshoots through shoved, and adds a
            // damped wobble of 0.03.
            double clear = shut <= 0 ? 0 : shoved(shut) + 0.03 * Math.exp(-shut * 0.8) * Math.sin(shut * 5.0);
            // Overcast cages sink all pairs together on a quadratic over TAKEN ticks. Normal cages
            // sink from pair 6 first, with pair 0 starting 9 ticks later, each over SINK ticks.
            double shield = c.over ? Math.pow(Mth.m_14008_((age - c.sinks) / TAKEN, 0, 1), 2)
                    : smooth((age - c.sinks - (PAIRS - 1 - pair) * 1.5) / SINK);
            // Sway decays with an e-folding time of 6 ticks after the rise, plus a small tremor
            // while sinking.
            double beat = 0.16 * scale * Math.exp(-Math.max(0, local) / 6.0)
                    + (shield > 0 && shield < 1 ? 0.05 * scale : 0);

            for (int side = -1; side <= 1; side += 2) {
                Rib r = rib(c, pair, side);
                // Rib geometry needs both physical and a started pair, but thrown debris is drawn
                // regardless, limited by its own 60-tick window.
                if (physical && local > 0) {
                    rib(v, c, r, grown, clear, shield, beat, age, scale);
                }
                thrown(v, c, r, local, scale, 1.0);
                if (c.took) {
                    // The sink burst: at sinks for overcast; otherwise per pair, at sinks+17 for
                    // pair 6 and sinks+26 for pair 0.
                    double backIn = age - c.sinks - (c.over ? 0 : (PAIRS - 1 - pair) * 1.5 + 17);
                    thrown(v, c, r, backIn, scale, c.over ? 1.4 : 0.5);
                }
            }

            if (physical && local > 0) {
                // A spine knob at each pair centre: a bar along the axis plus a short spike. It
                // rises with grown and drops by 3 blocks as shield reaches 1.
                Vec3 thumb = c.at.m_82549_(c.axis.m_82490_(along(pair) * c.radius)).m_82520_(0, -1.1 + 1.5 * Math.min(1, grown) - shield * 3.0, 0);
                v.link(thumb.m_82546_(c.axis.m_82490_(0.75 * scale)), thumb.m_82549_(c.axis.m_82490_(0.75 * scale)),
                        c.across, 1.2 * scale, 0.80 * scale, 0.8, mix(SOIL, OLD, 0.7));
                v.link(thumb.m_82520_(0, 0.2 * scale, 0), thumb.m_82549_(c.axis.m_82490_(-0.6 * scale)).m_82520_(0, 1.5 * scale, 0),
                        c.across, 0.34 * scale, 0.70 * scale, 0.3, mix(OLD, BONE, 0.5));
            }

            // Overcast only: 6 inner ribs between neighbouring pairs, rising from rift+12 already
            // folded (clear 1.0) at 80% scale.
            if (c.over && pair < PAIRS - 1) {
                double firstStart = rift + 12;
                double sinceOut = age - firstStart - pair * STAGGER;
                double grownIn = shoved(sinceOut / wave);
                double shieldIn = c.over
                        ? Math.pow(Mth.m_14008_((age - c.sinks) / TAKEN, 0, 1), 2) : 0;
                double beatIn = 0.12 * scale * Math.exp(-sinceOut / 6.0);
                for (int side = -1; side <= 1; side += 2) {
                    Rib r = inner(c, pair, side);
                    if (physical && sinceOut > 0) {
                        rib(v, c, r, grownIn, 1.0, shieldIn, beatIn, age, scale * 0.80);
                    }
                    thrown(v, c, r, sinceOut, scale, 0.7);
                }
            }
        }

        // A ring of 18 dust motes for 40 ticks after the rift, spreading from 0.5r to 1.4r of the
        // radius; each mote's angle is jittered within its slot.
        double dustStart = rift;
        double dustAge = age - dustStart;
        if (dustAge > 0 && dustAge < 40) {
            int motes = 18;
            for (int i = 0; i < motes; i++) {
                double theta = (i + rnd(c.seed, i + 900)) * Math.PI * 2.0 / motes;
                double out = dustAge / 40.0;
                double r = c.radius * (0.5 + 0.9 * (1.0 - (1.0 - out) * (1.0 - out)));
                Vec3 at = c.at.m_82520_(Math.cos(theta) * r, 0.9 + 2.0 * out + rnd(c.seed, i + 950),
                        Math.sin(theta) * r);
                v.puff(at, (2.0 + 3.2 * out) * scale,
                        (float) (0.30 * Math.min(1.0, dustAge / 3.0) * (1.0 - out) * (1.0 - out)));
            }
        }
    }

    /**
     * Block-crack particles of the block half a block below at. Air gives none. Uses the world's
     * random source, so, unlike rnd, the result differs each call.
     */
    private static void dust(Minecraft mc, Vec3 at, int amount, double drift) {
        BlockPos tread = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_);
        BlockState soil = mc.f_91073_.m_8055_(tread);
        if (soil.m_60795_()) return;
        BlockParticleOption dirt = new BlockParticleOption(ParticleTypes.f_123794_, soil);
        for (int i = 0; i < amount; i++) {
            mc.f_91073_.m_7106_(dirt,
                    at.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 1.6, at.f_82480_ + 0.2,
                    at.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 1.6,
                    (mc.f_91073_.f_46441_.m_188500_() - 0.5) * drift,
                    0.3 + mc.f_91073_.f_46441_.m_188500_() * drift,
                    (mc.f_91073_.f_46441_.m_188500_() - 0.5) * drift);
        }
    }

    /**
     * inner null or false walks the 14 outer feet, and true the 12 inner feet; each gets a crater
     * and dirt particles.
     */
    private static void feet(Minecraft mc, Cage c, @Nullable Boolean inner, double puff, double dip, int dirt) {
        for (int pair = 0; pair < (inner != null && inner ? PAIRS - 1 : PAIRS); pair++) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 tread = foot(c, inner != null && inner
                        ? inner(c, pair, side) : rib(c, pair, side));
                SiegebreakerFx.crater(tread, puff, dip);
                dust(mc, tread, dirt, 0.5);
            }
        }
    }

    /**
     * Called once as the rise begins. The scheduled per-pair sounds use clock+i*STAGGER, truncated
     * to whole ticks, matching the rib stagger.
     */
    private static void rose(Minecraft mc, Cage c, long clock) {
        double scale = c.radius / 16.0;
        feet(mc, c, false, 2.6 * scale, 1.2, 12);
        for (int i = 0; i < PAIRS; i++) {
            Vec3 at = c.at.m_82549_(c.axis.m_82490_(along(i) * c.radius));
            DragonCastClient.heardAt(at, DragonSounds.WARD_BURST.get(), clock + (long) (i * STAGGER),
                    5.0F, 0.42F + 0.03F * i);
        }
        SiegebreakerFx.rift(c.at, c.at.m_82549_(c.axis.m_82490_(c.radius)));
        SiegebreakerFx.rift(c.at, c.at.m_82546_(c.axis.m_82490_(c.radius)));
        SiegebreakerFx.crater(c.at, c.radius * 0.5, 0.9);
        DragonCastClient.heardAt(c.at, SoundEvents.f_11913_, clock, 7.0F, 0.42F);
        DragonCastClient.heardAt(c.at, SoundEvents.f_215781_, clock, 8.0F, 0.8F);
        DragonVerseFx.jolt(c.at, 70 + c.radius, 2.4F);
    }

    /**
     * Called once at the fold. The crater radius is capped at 30 and the sounds are delayed 2-3
     * ticks plus i*ZIP.
     */
    private static void shut(Minecraft mc, Cage c, long clock) {
        SiegebreakerFx.crater(c.at, Math.min(30, c.radius * 1.1), 1.7);
        SceneRefraction.ring(c.at.m_82520_(0, 2.0, 0), c.radius * 2.2, 18, 0.9F);
        for (int i = 0; i < PAIRS; i++) {
            Vec3 at = c.at.m_82549_(c.axis.m_82490_(along(i) * c.radius)).m_82520_(0, 6, 0);
            DragonCastClient.heardAt(at, DragonSounds.WARD_BURST.get(),
                    clock + (long) (i * ZIP) + 2, 7.0F, 0.5F + 0.04F * i);
        }
        DragonCastClient.heardAt(c.at, SoundEvents.f_215778_, clock + 3, 9.0F, 0.55F);
        DragonCastClient.heardAt(c.at, SoundEvents.f_11913_, clock + 3, 8.0F, 0.5F);
        DragonVerseFx.jolt(c.at, 80 + c.radius, 3.4F);
    }

    /**
     * Overcast only: the inner row's feet and six staggered sounds, pitched higher than in rose.
     */
    private static void second(Minecraft mc, Cage c, long clock) {
        double scale = c.radius / 16.0;
        feet(mc, c, true, 2.0 * scale, 1.0, 8);
        for (int i = 0; i < PAIRS - 1; i++) {
            Vec3 at = c.at.m_82549_(c.axis.m_82490_(along(i) * c.radius));
            DragonCastClient.heardAt(at, DragonSounds.WARD_BURST.get(), clock + (long) (i * STAGGER),
                    5.0F, 0.6F + 0.03F * i);
        }
        DragonCastClient.heardAt(c.at, SoundEvents.f_215781_, clock, 6.0F, 1.0F);
        DragonCastClient.heardAt(c.at.m_82520_(0, -2, 0), DragonSounds.ROAR.get(), clock + 2, 14.0F, 0.85F);
        DragonVerseFx.jolt(c.at, 60 + c.radius, 1.8F);
    }

    /**
     * Normal cages get only four sounds, at pairs 0, 2, 4 and 6, delayed 12, 8, 4 and 0 ticks so
     * pair 6 sounds first, as it sinks first. Overcast cages get craters at both rows of feet, a
     * full-length rift, a ring and the spoken words.
     */
    private static void took(Minecraft mc, Cage c, long clock) {
        double scale = c.radius / 16.0;

        if (!c.over) {
            for (int pair = 0; pair < PAIRS; pair += 2) {
                DragonCastClient.heardAt(foot(c, rib(c, pair, 1)), SoundEvents.f_215780_,
                        clock + (PAIRS - 1 - pair) * 2, 4.0F, 0.7F);
            }
            return;
        }

        feet(mc, c, false, 3.0 * scale, 1.4, 14);
        feet(mc, c, true, 2.2 * scale, 1.1, 8);
        SiegebreakerFx.rift(c.at.m_82546_(c.axis.m_82490_(c.radius)), c.at.m_82549_(c.axis.m_82490_(c.radius)));
        SiegebreakerFx.crater(c.at, Math.min(34, c.radius * 1.4), 2.2);
        SceneRefraction.ring(c.at.m_82520_(0, 1.0, 0), c.radius * 3.0, 26, 1.0F);
        DragonCastClient.heardAt(c.at.m_82520_(0, 8, 0), DragonSounds.word(DragonWord.EARTH), clock, 12.0F, 0.85F);
        DragonCastClient.heardAt(c.at.m_82520_(0, 8, 0), DragonSounds.word(DragonWord.RESTORE), clock + 10, 12.0F, 0.85F);
        DragonCastClient.heardAt(c.at, SoundEvents.f_11913_, clock + 4, 10.0F, 0.36F);
        DragonCastClient.heardAt(c.at, SoundEvents.f_215780_, clock + 4, 10.0F, 0.6F);
        DragonVerseFx.jolt(c.at, 96 + c.radius, 4.2F);
    }
}
