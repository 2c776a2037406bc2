/*
 * Keeps a list of active falls and paints them each frame, from the drop request to removal.
 * drop() creates a Drop and adds it to DROPS. onRender passes the AFTER_WEATHER stage to render,
 * which drops falls that have expired and skips falls that have not started yet. For every other
 * fall it calls draw, which computes positions from the fall's age and emits quads through a
 * Painter into private buffers that are flushed afterwards. The only state shared across frames is
 * DROPS and each Drop's struck and last fields.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.SceneRefraction;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.client.SoftFx;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * <p>The Dragonfall: a dark column falling onto a target from above. Thin
 * streaks slide down it while it falls.</p>
 *
 * <p>On landing a shadow disc grows and fades under it, a pale blast ring
 * expands outward, a crater and a refraction ring are spawned once, and dust
 * puffs spread around the impact point.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonFallFx {
    static {
        // Also drawn from the shader-compat late pass.
        ShaderCompat.replayInLatePass(DragonFallFx::onRender);
    }

    /**
     * The quad sheet used for the column, streaks, shadow and blast ring; it also keys the larger
     * buffer in BUFFERS.
     */
    private static final RenderType SHADE = Types.shade();

    /** Private buffers for the shade sheet and the soft sheet. */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(SHADE,
            new BufferBuilder(32768), SoftFx.ALPHA, new BufferBuilder(8192)), new BufferBuilder(256));

    // Tints: dark soot, pale air and dust.
    private static final float[] WEIGHT = {0.045F, 0.04F, 0.06F};
    /**
     * Pale tint used for the blast ring and the short highlight at the foot of each streak.
     */
    private static final float[] AIR = {0.84F, 0.83F, 0.86F};
    private static final float[] DUST = {0.58F, 0.55F, 0.5F};
    /**
     * Reference axis for building a camera-facing basis in blob.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Being a subclass lets shade() name the state fields it passes into the composite state
     * unqualified, as inherited members of RenderType.
     */
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean o, Runnable s, Runnable x) {
            super(n, f, m, b, c, o, s, x);
        }

        static RenderType shade() {
            return RenderType.m_173215_("dragon_tongue_fall_shade",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    private DragonFallFx() {
    }

    /** One falling tail over one target. */
    private static final class Drop {
        final Entity on;
        /**
         * World tick at which the fall begins; a negative age means it is kept but not yet drawn.
         */
        final long start;
        /**
         * Feeds rnd, so streak and dust placement stays the same from frame to frame for one fall.
         */
        final int seed;
        final float power;
        /**
         * Set for non-living targets: thin column, a lifetime of six ticks past landing, and no
         * ground effects.
         */
        final boolean small;
        final double top;          // world y the fall starts from
        /**
         * Null when the downward clip found no block, and always null for small falls; all ground
         * effects are skipped then.
         */
        @Nullable final Vec3 ground;
        final double lands;        // ticks until impact
        /**
         * Flipped on the first drawn frame at or after landing, so the crater and refraction ring
         * are spawned once per fall.
         */
        boolean struck;
        /**
         * Last known position; draw keeps using it after the entity is removed, so the effect
         * finishes where the target was.
         */
        Vec3 last;

        Drop(Entity on, long start, int seed, float power, boolean small, double top,
                @Nullable Vec3 ground, double lands) {
            this.on = on;
            this.start = start;
            this.seed = seed;
            this.power = power;
            this.small = small;
            this.top = top;
            this.ground = ground;
            this.lands = lands;
            // Seeded here so draw has a position even if the entity is already gone by the first
            // frame.
            this.last = on.m_20182_();
        }
    }

    /**
     * Added to by drop and pruned by render as falls expire.
     */
    private static final List<Drop> DROPS = new ArrayList<>();

    static void clear() {
        DROPS.clear();
    }

    /** Deterministic per-index noise: stable between frames, no RNG state. */
    private static double rnd(int seed, int i) {
        // Mixes seed and index by multiplying and xor-shifting, then keeps the low 16 bits, so the
        // result lies in [0,1]. The same (seed, i) pair always gives the same value, so nothing
        // flickers between frames.
        int h = seed * -1640531535 + i * -2048144789;
        h = (h ^ (h >>> 15)) * 739982445;
        return ((h ^ (h >>> 12)) & 0xFFFF) / 65535.0;
    }

    /**
     * Starts a Dragonfall over a target. Living targets get a full-size fall
     * that lands on the block found below them (within 24 blocks); the higher
     * they are above it, the later it lands. Without a block below there are
     * no ground effects. Sized by {@code power}.
     */
    static void drop(Entity on, long start, float power) {
        // Mixes entity id and start time so two falls started on different ticks get different
        // noise.
        int seed = on.m_19879_() * 7919 + (int) start;
        Vec3 where = on.m_20182_();
        if (!(on instanceof LivingEntity)) {
            // Non-living targets get a short thin fall with no ground effects.
            DROPS.add(new Drop(on, start, seed, power, true, where.f_82480_ + 1.6, null, 2.0));
            return;
        }
        @Nullable Vec3 ground = null;
        double lands = 2.0;
        // Clips from 0.4 above the feet to 24 below against block colliders, ignoring fluids.
        BlockHitResult hit = on.m_9236_().m_45547_(new ClipContext(where.m_82520_(0, 0.4, 0),
                where.m_82520_(0, -24, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, on));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            ground = hit.m_82450_();
            // Height over the ground adds a third of a tick per block, capped at 8. For example, 9
            // blocks up gives 2 + 3 = 5 ticks. A negative drop counts as 0.
            lands = 2.0 + Math.min(8, Math.max(0, where.f_82480_ - ground.f_82480_) / 3.0);
        }
        // For example, an entity 1.8 tall at power 2 starts the fall at feet + 1.8 + 3.4 + 4.5 =
        // 9.7.
        double top = where.f_82480_ + on.m_20206_() + 3.4 + (power - 1F) * 4.5;
        DROPS.add(new Drop(on, start, seed, power, false, top, ground, lands));
    }

    /** Writes the effect's quads; puffs go to the soft sheet when it is available. */
    private record Painter(Matrix4f m, VertexConsumer shade, @Nullable VertexConsumer soft, Vec3 camera) {
        /**
         * Alpha is clamped to [0,1], so callers may pass eased values that overshoot.
         */
        void vertex(VertexConsumer b, Vec3 p, float[] col, float a) {
            b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_85950_(col[0], col[1], col[2], Mth.m_14036_(a, 0F, 1F)).m_5752_();
        }

        /** Camera-facing ribbon from {@code from} to {@code to}, fading out to both edges. */
        void strip(Vec3 from, Vec3 to, double r, float[] col, float a0, float a1) {
            // The cross product of the ribbon's direction and the line to the camera lies across
            // the ribbon as seen from the camera.
            Vec3 side = to.m_82546_(from).m_82537_(camera.m_82546_(from));
            // Degenerate when from equals to or the camera sits on the line; normalizing would
            // fail then.
            if (side.m_82556_() < 1.0E-10) {
                return;
            }
            Vec3 n = side.m_82541_().m_82490_(r);
            // Two quads give a total width of 2r: the outer edges have alpha 0 and the centre line
            // has a0 at from and a1 at to.
            vertex(shade, from.m_82546_(n), col, 0F);
            vertex(shade, to.m_82546_(n), col, 0F);
            vertex(shade, to, col, a1);
            vertex(shade, from, col, a0);
            vertex(shade, from, col, a0);
            vertex(shade, to, col, a1);
            vertex(shade, to.m_82549_(n), col, 0F);
            vertex(shade, from.m_82549_(n), col, 0F);
        }

        /** Flat ring fading out to both edges: the impact blast. */
        void ring(Vec3 c, double mid, double half, float[] col, float a) {
            if (a <= 0.004F) {
                return;
            }
            int seg = 40;
            // Clamped at 0, so a band wider than its mid radius becomes a filled patch instead of
            // folding inward.
            double in = Math.max(0, mid - half);
            double out = mid + half;
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2 * i / seg;
                double a1 = Math.PI * 2 * (i + 1) / seg;
                double c0 = Math.cos(a0), s0 = Math.sin(a0);
                double c1 = Math.cos(a1), s1 = Math.sin(a1);
                // Two quads per segment: an inner band from alpha 0 up to a at mid, and an outer
                // band from a at mid back to 0.
                vertex(shade, c.m_82520_(c0 * in, 0, s0 * in), col, 0F);
                vertex(shade, c.m_82520_(c1 * in, 0, s1 * in), col, 0F);
                vertex(shade, c.m_82520_(c1 * mid, 0, s1 * mid), col, a);
                vertex(shade, c.m_82520_(c0 * mid, 0, s0 * mid), col, a);

                vertex(shade, c.m_82520_(c0 * mid, 0, s0 * mid), col, a);
                vertex(shade, c.m_82520_(c1 * mid, 0, s1 * mid), col, a);
                vertex(shade, c.m_82520_(c1 * out, 0, s1 * out), col, 0F);
                vertex(shade, c.m_82520_(c0 * out, 0, s0 * out), col, 0F);
            }
        }

        /** Flat disc with a soft rim: the landing shadow. */
        void disc(Vec3 c, double rad, float[] col, float a) {
            if (a <= 0.004F) {
                return;
            }
            int seg = 32;
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2 * i / seg;
                double a1 = Math.PI * 2 * (i + 1) / seg;
                // The first quad repeats the centre, giving a triangle from alpha a at the centre
                // to 0.85a at 55% of the radius. The second quad is the rim band fading from there
                // to 0 at rad.
                vertex(shade, c, col, a);
                vertex(shade, c.m_82520_(Math.cos(a0) * rad * 0.55, 0, Math.sin(a0) * rad * 0.55), col, a * 0.85F);
                vertex(shade, c.m_82520_(Math.cos(a1) * rad * 0.55, 0, Math.sin(a1) * rad * 0.55), col, a * 0.85F);

                vertex(shade, c, col, a);
                vertex(shade, c.m_82520_(Math.cos(a0) * rad * 0.55, 0, Math.sin(a0) * rad * 0.55), col, a * 0.85F);
                vertex(shade, c.m_82520_(Math.cos(a0) * rad, 0, Math.sin(a0) * rad), col, 0F);
                vertex(shade, c.m_82520_(Math.cos(a1) * rad, 0, Math.sin(a1) * rad), col, 0F);

                vertex(shade, c.m_82520_(Math.cos(a1) * rad * 0.55, 0, Math.sin(a1) * rad * 0.55), col, a * 0.85F);
            }
        }

        /** A camera-facing puff of dust. */
        void blob(Vec3 c, double rad, float[] col, float a) {
            // Falls back to the shade sheet when the soft sheet was not prepared this frame.
            VertexConsumer w = soft != null ? soft : shade;
            if (a <= 0.004F || rad <= 0) {
                return;
            }
            Vec3 toCam = camera.m_82546_(c);
            if (toCam.m_82556_() < 1.0E-6) {
                return;
            }
            Vec3 fwd = toCam.m_82541_();
            // The cross product vanishes when the puff is straight above or below the camera, so
            // the x axis stands in. ry then completes a basis facing the camera.
            Vec3 rx = UP.m_82537_(fwd);
            if (rx.m_82556_() < 1.0E-6) {
                rx = new Vec3(1, 0, 0);
            } else {
                rx = rx.m_82541_();
            }
            Vec3 ry = fwd.m_82537_(rx);
            int seg = 10;
            // Ten wedges; each quad repeats the centre so it draws as a triangle from alpha a at
            // the centre to 0 at the rim.
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2 * i / seg;
                double a1 = Math.PI * 2 * (i + 1) / seg;
                vertex(w, c, col, a);
                vertex(w, c.m_82549_(rx.m_82490_(Math.cos(a0) * rad)).m_82549_(ry.m_82490_(Math.sin(a0) * rad)), col, 0F);
                vertex(w, c.m_82549_(rx.m_82490_(Math.cos(a1) * rad)).m_82549_(ry.m_82490_(Math.sin(a1) * rad)), col, 0F);

                vertex(w, c, col, a);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Times the whole render call under the label "fall".
        long s = DragonPerfCheck.start();
        render(event);
        DragonPerfCheck.cpu("fall", s);
    }

    private static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        if (DROPS.isEmpty()) {
            return;
        }
        Minecraft m = Minecraft.m_91087_();
        if (m.f_91073_ == null) {
            return;
        }
        float pt = event.getPartialTick();
        // Fractional ticks on the same world clock as Drop.start, so age varies smoothly between
        // ticks.
        double time = m.f_91073_.m_46467_() + pt;
        Vec3 cam = m.f_91063_.m_109153_().m_90583_();

        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Shifts by the negative camera position so vertices can be given in world coordinates;
        // the finally block restores the pose.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f mat = LevelStageMatrix.forStage(ps);
        // Whether the soft sheet may be used this frame; it is flushed only when this returned
        // true.
        boolean soft = SoftFx.prepare(0.5F);
        Painter painter = new Painter(mat, BUFFERS.m_6299_(SHADE),
                soft ? BUFFERS.m_6299_(SoftFx.ALPHA) : null, cam);
        try {
            Iterator<Drop> it = DROPS.iterator();
            while (it.hasNext()) {
                Drop d = it.next();
                double age = time - d.start;
                // Full falls live until 20 ticks past landing and small ones until 6 ticks past.
                // For example, lands 5 means removal once age passes 25.
                if (age > d.lands + (d.small ? 6 : 20)) {
                    it.remove();
                    continue;
                }
                if (age < 0) {
                    continue;
                }
                draw(painter, d, age, pt);
            }
        } finally {
            // Runs even if draw throws, so the pose stack stays balanced and the buffers are
            // flushed.
            ps.m_85849_();
            BUFFERS.m_109912_(SHADE);
            if (soft) {
                BUFFERS.m_109912_(SoftFx.ALPHA);
            }
        }
    }

    private static void draw(Painter w, Drop d, double age, float pt) {
        // Follows the interpolated position while the entity exists; after that, the last position
        // is kept.
        if (!d.on.m_213877_()) {
            d.last = d.on.m_20318_(pt);
        }
        Vec3 o = d.last;
        double w0 = d.small ? 0.3 : d.on.m_20205_();

        // ---- the descent ----------------------------------------------------------
        // The tip falls from the top with growing speed; after landing the
        // tail end follows it down to the floor.
        double fallT = age / 1.5;
        // The tip reaches the floor at age 1.5; squaring makes it accelerate. At age 0.75 it has
        // covered a quarter of the fall.
        double eased = fallT >= 1 ? 1 : fallT * fallT;
        // Before landing, the tip heads for the target's current height; it snaps to the ground
        // height once landed. Small falls always use the entity height.
        double floorY = (d.ground != null && age >= d.lands) ? d.ground.f_82480_ : o.f_82480_;
        double tipY = Mth.m_14139_(eased, d.top, floorY);
        // Zero until one tick past landing, then reaches 1 over five ticks. With lands 5 and age
        // 8.5, set is 0.5: the tail has come down a quarter of the way and the alphas are halved
        // through settle.
        double set = Mth.m_14008_((age - d.lands - 1) / 5.0, 0, 1);
        double tailY = Mth.m_14139_(set * set, d.top, floorY);
        float settle = (float) (1 - set);

        // Once set reaches 1 the tail meets the tip, and the column and its streaks stop drawing.
        if (tailY - tipY > 0.05) {
            Vec3 tail = new Vec3(o.f_82479_, tailY, o.f_82481_);
            Vec3 tip = new Vec3(o.f_82479_, tipY, o.f_82481_);
            // Half-width; for example, width 0.6 at power 1 gives 0.3 + 0.8 = 1.1.
            double ribbon = d.small ? 0.12 : (w0 * 0.5 + 0.8 + (d.power - 1) * 0.5);
            w.strip(tail, tip, ribbon, WEIGHT, 0F, 0.7F * settle);
            if (!d.small) {
                w.strip(tail, tip, ribbon * 0.55, WEIGHT, 0F, 0.6F * settle);
            }
            // Thin streaks sliding down along the column.
            int motes = d.small ? 3 : (int) (16 * d.power);
            double span = Math.max(1.0, d.top - floorY);
            for (int i = 0; i < motes; i++) {
                double ang = rnd(d.seed, i) * Math.PI * 2;
                double dist = d.small ? 0.1 : w0 * 0.25 + 0.75 * rnd(d.seed, i + 20) * (0.6 + 0.4 * d.power);
                double len = 1.2 + 1.8 * rnd(d.seed, i + 40);
                // Each streak starts at a random offset and descends 1.9 to 2.7 blocks per tick.
                // The modulo wraps it back to the top, so streaks keep cycling down the column.
                double up = d.top - ((rnd(d.seed, i + 80) * span + age * (1.9 + 0.8 * rnd(d.seed, i + 60))) % span);
                double hi = Math.min(tailY, up + len);
                double bot = Math.max(tipY, up);
                // Streaks clipped between tip and tail to under 0.1 are skipped.
                if (hi - bot < 0.1) {
                    continue;
                }
                double mx = o.f_82479_ + Math.cos(ang) * dist;
                double mz = o.f_82481_ + Math.sin(ang) * dist;
                w.strip(new Vec3(mx, hi, mz), new Vec3(mx, bot, mz), 0.055, WEIGHT, 0F, 0.9F * settle);
                w.strip(new Vec3(mx, bot + 0.3, mz), new Vec3(mx, bot, mz), 0.022, AIR, 0F, 0.3F * settle);
            }
        }

        if (d.small) {
            return; // no ground effects for the small fall
        }

        // ---- ground: shadow, blast ring, crater and dust ------------------------
        if (d.ground != null && age < d.lands + 3) {
            // The shadow darkens while it shrinks towards the landing, then fades.
            double u = Mth.m_14008_(age / d.lands, 0, 1);
            double fade = Mth.m_14008_((age - d.lands) / 3, 0, 1);
            double grow = 2.6 + d.power;
            // The radius narrows from 2.6 + power to roughly the column's width as u² goes from 0
            // to 1. Alpha rises from 0.15 to 0.75 and then fades out over the three ticks after
            // landing.
            double mid = Mth.m_14139_(u * u, grow, w0 * 0.5 + 0.7 + (d.power - 1) * 0.5);
            float alpha = (float) ((0.15 + 0.6 * u * u) * (1 - fade));
            w.disc(d.ground.m_82520_(0, 0.03, 0), mid, WEIGHT, alpha);
        }

        if (d.ground != null && age >= d.lands) {
            // The ring runs for 8 ticks with an ease-out spread. At r 0.5 the spread is 0.75 and
            // the alpha is 0.4 × 0.25 = 0.1.
            double r = (age - d.lands) / 8.0;
            if (r < 1) {
                double spread = 1 - (1 - r) * (1 - r);
                w.ring(d.ground.m_82520_(0, 0.09, 0), w0 * 0.5 + 0.6 + 2.6 * d.power * spread,
                        0.18 + 0.4 * spread, AIR, (float) (0.4 * (1 - r) * (1 - r)));
            }
        }

        if (d.ground != null && !(age < d.lands)) {
            Vec3 g = d.ground;
            // The flag is set before spawning, so later frames never spawn the crater again.
            if (!d.struck) {
                // Crater and refraction ring are spawned once, at impact.
                d.struck = true;
                SiegebreakerFx.crater(g, 1.6 + 1.3 * d.power, 0.25 + 0.45 * d.power);
                SceneRefraction.ring(g.m_82520_(0, 0.3, 0), 2.2 + 1.6 * d.power, 8, 0.55F);
            }

            double ta = age - d.lands;
            // Dust lasts 16 ticks. There are 14 × power puffs, each placed in its own angular slot
            // with jitter, and they drift outward as spread grows. Alpha ramps in over the first
            // half tick and fades with 1 − u.
            if (ta < 16) {
                double u = ta / 16;
                double spread = 1 - (1 - u) * (1 - u);
                int to = (int) (14 * d.power);
                for (int i = 0; i < to; i++) {
                    double ang = (i + rnd(d.seed, i + 200)) * Math.PI * 2 / to;
                    double c = w0 * 0.5 + 0.3 + (1.3 + 1.4 * rnd(d.seed, i + 220)) * d.power * spread;
                    w.blob(g.m_82520_(Math.cos(ang) * c, 0.18 + 0.3 * u * rnd(d.seed, i + 240), Math.sin(ang) * c),
                            0.3 + 0.45 * u, DUST, (float) (0.5 * (1 - u) * Math.min(1, ta * 2)));
                }
            }
        }
    }
}
