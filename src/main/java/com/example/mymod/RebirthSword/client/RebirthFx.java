/*
 * Draws the Rebirth sword's client-side effects as camera-relative quads once per frame at the
 * AFTER_LEVEL render stage, with firstPerson as a separate entry point. onStage returns early
 * unless something is visible. Otherwise it applies the void and water shader passes and publishes
 * per-frame state in the static fields SHAPES and SHADED. It then draws through Brush helpers into
 * shared buffers: unshaded pools, silhouettes, pool surfaces, a pass mirrored into the shaded
 * pool, hits, trails, marks, casts, parries and petals, then a glow pass. GROUND caches each live
 * cast's rain drops across frames and is trimmed to RebirthClient.CASTS every frame. Render state
 * changed while drawing is restored in a finally block, and a resource reload resets the void and
 * water shaders.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Rebirth sword's effects on the client: hit sketches, blade lightning, marks, casts with their water,
 * lamps and rain, parries and glints.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthFx {

    /**
     * Colours are packed 0xRRGGBB with no alpha byte. The brush methods unpack them with shifts of
     * 16, 8 and 0 and take alpha as a separate float.
     */
    static final int RED = 0xD3132D;
    static final int RED_DEEP = 0x8A0A1C;
    static final int WHITE = 0xF4F4F2;
    static final int PALE = 0xC9CBD0;

    /**
     * The outer class has no instances; its entry points are static and the objects it creates are
     * Brush instances.
     */
    private RebirthFx() {}

    /** The effect render types. */
    static final class Types extends RenderType {

        /**
         * The constructor only forwards to RenderType; extending it lets the initialisers below
         * call the inherited static m_173215_ and read the inherited f_ and CompositeState members
         * without qualification.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean crumbling,
                      boolean delayed, Runnable before, Runnable after) {
            super(name, format, mode, buffer, crumbling, delayed, before, after);
        }

        /**
         * All three types use QUADS mode, so every four vertices written to them make one quad.
         * Each drawing helper in this class emits vertices in groups of four, and any new code
         * writing to these consumers has to do the same. LINES carries most of the geometry with a
         * 65536 buffer.
         */
        static final RenderType LINES = m_173215_("fantasyweapons_rebirth_lines", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 65536, false, true,
            CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                .m_110687_(f_110115_).m_110691_(false));
        /**
         * GLOW differs from LINES in the argument to m_110685_ and has a smaller 16384 buffer; it
         * receives the glints and the slash shapes' glow after the line batch ends.
         */
        static final RenderType GLOW = m_173215_("fantasyweapons_rebirth_glow", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 16384, false, true,
            CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                .m_110687_(f_110115_).m_110691_(false));
        /**
         * SILHOUETTE differs from LINES in the m_110661_ argument and adds an m_110669_ state.
         */
        static final RenderType SILHOUETTE = m_173215_("fantasyweapons_rebirth_silhouette", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 65536, false, true,
            CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110158_)
                .m_110687_(f_110115_).m_110669_(f_110118_).m_110691_(false));
    }

    /**
     * Called for every render stage event; the checks below limit all work to AFTER_LEVEL and to
     * frames with a loaded world and local player.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        float partial = event.getPartialTick();
        // now is the shared effect clock at this partial tick. prune runs before the emptiness
        // checks on HITS, CASTS, MARKS and PARRIES, so those checks see the pruned collections.
        double now = RebirthClient.now(partial);
        RebirthClient.prune(now);
        // Most positions below are made relative to this eye position before they reach the pose
        // matrix, so vertex coordinates stay near zero even far from the world origin.
        Vec3 eye = event.getCamera().m_90583_();
        // Petals advance before the early return, so their motion continues on frames when nothing
        // else is drawn.
        RebirthPetals.advance(now);
        Matrix4f camera = ShaderCompat.levelPose();
        // Computed every frame because its visible() result is one of the reasons to draw at all;
        // it gets the event's own projection and the level pose.
        RebirthVoid.Params voidParams = RebirthShow.params(eye, now, event.getProjectionMatrix(), camera, partial);
        // With no visible void, no recorded events and no active wielder nearby, the method
        // returns before touching any render state. wieldersNear catches players in a non-rest
        // mode who have no recorded hit, cast, mark or parry.
        boolean any = voidParams.visible()
            || !RebirthClient.HITS.isEmpty() || !RebirthClient.CASTS.isEmpty()
            || !RebirthClient.MARKS.isEmpty() || !RebirthClient.PARRIES.isEmpty()
            || wieldersNear(mc, eye);
        if (!any) return;
        // A copy of the current projection, together with its sorting, is restored in the finally
        // block after the event's projection replaces it below.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        // The void pass is applied before the water shader is chosen, and only when its parameters
        // are visible.
        if (voidParams.visible()) RebirthVoid.apply(voidParams, (float) now);
        // A cast whose water shader could not be applied is not treated as shaded.
        RebirthClient.Cast shaded = RebirthWater.choose(eye, now);
        if (shaded != null && !RebirthWater.apply(shaded, eye, event.getProjectionMatrix(), camera, now, partial)) {
            shaded = null;
        }
        // SHADED is published before any drawing because water(), afloat(), lamps() and rain()
        // compare casts against it to leave out what the shader already shows; it is null when no
        // cast is shaded.
        SHADED = shaded;
        // The event's projection matrix is copied into the render system with sorting f_276450_
        // for all the passes below.
        RenderSystem.setProjectionMatrix(new Matrix4f(event.getProjectionMatrix()), VertexSorting.f_276450_);
        // The model-view stack changed here is undone in the finally block, which calls m_85849_
        // and reapplies the model-view matrix; the two steps stay paired.
        PoseStack view = RenderSystem.getModelViewStack();
        view.m_85836_();
        view.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Depth testing and depth writes are switched on before any effect geometry is written.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        try {
            // A fresh PoseStack holds the level pose. m is its top matrix and is shared by every
            // Brush built in this method, so all brushes transform with the same matrix object.
            PoseStack pose = new PoseStack();
            pose.m_85850_().m_252922_().set(camera);
            MultiBufferSource.BufferSource source = FxBuffers.get();
            Matrix4f m = pose.m_85850_().m_252922_();
            // The water is drawn and flushed first, before the silhouettes.
            water(new Brush(source.m_6299_(Types.LINES), m), eye, now);
            source.m_109912_(Types.LINES);
            // The silhouettes' reflections are given the shaded cast, or null, and are written
            // after the unshaded pools.
            RebirthSilhouette.reflections(pose, source, eye, now, partial, shaded);
            RebirthSilhouette.draw(pose, source, eye, now, partial);
            // A new LINES consumer is requested after the water batch was ended, and the earlier
            // water brush is not used again.
            VertexConsumer lines = source.m_6299_(Types.LINES);
            Brush brush = new Brush(lines, m);
            // SHAPES is replaced each frame before drawTrails reads it, in both the mirrored and
            // the direct pass, and before the glow loop at the end.
            SHAPES = RebirthSlash.world(mc, eye, now, partial);
            // Cached drops are removed for casts no longer in CASTS, which keeps the cache to the
            // live casts; rain() rebuilds any missing entry on demand.
            GROUND.keySet().removeIf(c -> !RebirthClient.CASTS.containsValue(c));
            drawSurfaces(brush, mc, eye, now, partial);
            // The mirrored pass runs only when a cast is shaded. Its brush takes the water
            // surface's camera-relative height, the cast origin relative to the eye, the pool's
            // current reach and 55% of the pool's alpha, so reflected vertices fade along with the
            // pool.
            if (shaded != null) {
                Vec3 reflected = rel(shaded.origin, eye);
                Brush under = brush.reflecting(waterLevel(shaded) - eye.f_82480_, reflected,
                    waterReach(shaded, now), 0.55f * waterAlpha(shaded, now));
                // Trails, marks and the cast's air, mirrored in the shaded pool.
                drawTrails(under, mc, eye, now, partial);
                drawMarks(under, mc, eye, now, partial);
                air(under, mc, shaded, eye, now, partial);
            }
            // The direct pass draws into the same LINES consumer in this fixed order and ends with
            // the petals before the batch is ended.
            drawHits(brush, mc, eye, now, partial);
            drawTrails(brush, mc, eye, now, partial);
            drawGathering(brush, mc, eye, now, partial);
            // trailBeyond writes no vertices; it records ghosts through RebirthSilhouette. It runs
            // here and not in the mirrored pass, and its trailSlot check lets at most one ghost
            // per slot through however often it is called.
            trailBeyond(mc, now);
            drawMarks(brush, mc, eye, now, partial);
            drawCasts(brush, mc, eye, now, partial);
            drawParries(brush, mc, eye, now, partial);
            RebirthPetals.draw(brush, eye, now);
            // The line batch is ended before the glow consumer is requested from the same source.
            source.m_109912_(Types.LINES);
            // The glow pass: glints and the slash shapes' glow.
            Brush glow = new Brush(source.m_6299_(Types.GLOW), m);
            drawGlints(glow, mc, eye, now, partial);
            for (RebirthSlash.Shape shape : SHAPES) RebirthSlash.glow(glow, shape);
            // The last call on the buffer source before the finally block restores render state.
            source.m_109911_();
        } finally {
            // Runs even when drawing throws. It restores the model-view stack and matrix and the
            // saved projection and sorting, and resets blend, depth and cull settings for the rest
            // of the frame.
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
        }
    }

    /** Whether a wielder within 64 blocks is in any mode other than rest. */
    private static boolean wieldersNear(Minecraft mc, Vec3 eye) {
        // The distance test compares against 64 * 64 = 4096, the square of the 64-block radius in
        // the doc comment.
        for (Player p : mc.f_91073_.m_6907_()) {
            if (RebirthPresentation.holds(p) && p.m_20238_(eye) < 64 * 64) {
                // A wielder with no presentation state does not count.
                RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
                if (s != null && s.mode != RebirthPresentation.Mode.REST) return true;
            }
        }
        return false;
    }

    // Brush and geometry

    /** A vertex stream, optionally mirroring everything it draws into a pool's surface. */
    static final class Brush {
        /**
         * v and m are shared with every brush made by reflecting(). The other fields matter only
         * when wet: level is the water's camera-relative height, reach is the pool radius, cx and
         * cz are the pool centre relative to the camera, and gain is an extra alpha factor.
         */
        final VertexConsumer v;
        final Matrix4f m;
        private boolean wet;
        private double level, reach, cx, cz;
        private float gain = 1f;

        Brush(VertexConsumer v, Matrix4f m) { this.v = v; this.m = m; }

        /** The same stream, reflecting into water at {@code level} within {@code reach} of {@code origin},
         * its alpha scaled by {@code gain}. */
        Brush reflecting(double level, Vec3 origin, double reach, float gain) {
            // The copy writes to the same consumer and matrix, so mirrored vertices land in the
            // same batch; the brush it was made from stays dry.
            Brush b = new Brush(v, m);
            b.wet = true;
            b.level = level;
            b.reach = reach;
            b.cx = origin.f_82479_;
            b.cz = origin.f_82481_;
            b.gain = gain;
            return b;
        }

        boolean wet() { return wet; }

        /**
         * A quad fainter than 0.003 is skipped whole, which keeps the four-vertex grouping. a, b,
         * c and d go out in the given order, so they must run around the quad's edge.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
            if (alpha <= 0.003f) return;
            // With RED 0xD3132D: r = 211/255 ≈ 0.827, g = 19/255 ≈ 0.075, b = 45/255 ≈ 0.176.
            float r = (color >> 16 & 0xFF) / 255f, g = (color >> 8 & 0xFF) / 255f, bl = (color & 0xFF) / 255f;
            vtx(a, r, g, bl, alpha);
            vtx(b, r, g, bl, alpha);
            vtx(c, r, g, bl, alpha);
            vtx(d, r, g, bl, alpha);
        }

        /**
         * Every path through here emits exactly one vertex. A hidden reflected point keeps its
         * vertex at alpha 0, so the quad it belongs to stays aligned.
         */
        private void vtx(Vec3 p, float r, float g, float b, float alpha) {
            if (wet) {
                // Points well below the surface vanish; the rest fade toward the pool's edge and with height
                // above the water.
                Vec3 g2 = p.f_82480_ < level - 0.15 ? null : RebirthFx.mirrored(p, level);
                // mirrored() also returns null when the camera is not above the water, so on such
                // frames every wet vertex is written transparent.
                if (g2 == null) alpha = 0f;
                else {
                    // d is the reflected point's horizontal distance from the pool centre.
                    double d = Math.sqrt((g2.f_82479_ - cx) * (g2.f_82479_ - cx)
                        + (g2.f_82481_ - cz) * (g2.f_82481_ - cz));
                    // Edge fade with reach 12: d = 10 gives (12 - 0.5 - 10) / 1.5 = 1, d = 11
                    // gives about 0.33 and d = 11.5 gives 0. Height term: a point 7 above the
                    // water gives 1.15 - 0.5 = 0.65, and one 14 above gives 0.15, which is below
                    // the 0.25 lower bound given to m_14008_.
                    alpha *= gain * (float) Mth.m_14008_((reach - 0.5 - d) / 1.5, 0, 1)
                        * (float) Mth.m_14008_(1.15 - (p.f_82480_ - level) / 14.0, 0.25, 1);
                    p = g2;
                }
            }
            // m is applied to every vertex here; positions stay camera-relative, and the wet
            // branch has already swapped p for its reflection.
            v.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
        }

        /** A quad along {@code to - from}, {@code width} thick, fading from one alpha to the other. */
        void segment(Vec3 from, Vec3 to, float width, int color, float a0, float a1) {
            // The side vector is built from the segment's direction and its midpoint, which is
            // camera-relative, so the ribbon's width lies across the view. A zero-length segment
            // gives a near-zero side and is dropped before any vertex is written.
            Vec3 dir = to.m_82546_(from);
            Vec3 side = dir.m_82537_(from.m_82549_(to).m_82490_(0.5));
            if (side.m_82556_() < 1e-10) return;
            Vec3 n = side.m_82541_().m_82490_(width * 0.5);
            float r = (color >> 16 & 0xFF) / 255f, g = (color >> 8 & 0xFF) / 255f, b = (color & 0xFF) / 255f;
            // When both ends are faint nothing is drawn; if only one end is faint, the quad still
            // draws and fades along its length.
            if (a0 <= 0.003f && a1 <= 0.003f) return;
            // The order from+n, from-n, to-n, to+n walks around the quad's edge without crossing.
            vtx(from.m_82549_(n), r, g, b, a0);
            vtx(from.m_82546_(n), r, g, b, a0);
            vtx(to.m_82546_(n), r, g, b, a1);
            vtx(to.m_82549_(n), r, g, b, a1);
        }

        /** A quad between two edges, each edge with its own alpha. */
        void band(Vec3 a0, Vec3 a1, Vec3 b1, Vec3 b0, int color, float alphaA, float alphaB) {
            // The b edge is passed as b1 then b0, so that a0, a1, b1, b0 run around the quad;
            // passing it in a's order would twist the quad.
            if (alphaA <= 0.003f && alphaB <= 0.003f) return;
            float r = (color >> 16 & 0xFF) / 255f, g = (color >> 8 & 0xFF) / 255f, b = (color & 0xFF) / 255f;
            vtx(a0, r, g, b, alphaA);
            vtx(a1, r, g, b, alphaA);
            vtx(b1, r, g, b, alphaB);
            vtx(b0, r, g, b, alphaB);
        }

        /** A segment kept horizontal. */
        void flat(Vec3 from, Vec3 to, float width, int color, float a0, float a1) {
            Vec3 dir = to.m_82546_(from);
            // The side is taken against world up, so the width stays horizontal; a vertical
            // segment gives a near-zero side and is dropped.
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1e-10) return;
            Vec3 n = side.m_82541_().m_82490_(width * 0.5);
            float r = (color >> 16 & 0xFF) / 255f, g = (color >> 8 & 0xFF) / 255f, b = (color & 0xFF) / 255f;
            if (a0 <= 0.003f && a1 <= 0.003f) return;
            vtx(from.m_82549_(n), r, g, b, a0);
            vtx(from.m_82546_(n), r, g, b, a0);
            vtx(to.m_82546_(n), r, g, b, a1);
            vtx(to.m_82549_(n), r, g, b, a1);
        }

        /** A two-ribbon line: a wide faint ribbon under the drawn width at full alpha. */
        void hairline(Vec3 from, Vec3 to, float width, int color, float alpha) {
            // Width 0.02 at alpha 1 gives an outer ribbon 0.052 wide at alpha 0.18 and an inner
            // ribbon 0.02 wide at alpha 1, eight vertices in all.
            segment(from, to, width * 2.6f, color, alpha * 0.18f, alpha * 0.18f);
            segment(from, to, width, color, alpha, alpha);
        }

        void polyline(Vec3[] points, float width, int color, float alpha) {
            // n points give n - 1 hairlines; an array of fewer than two points draws nothing.
            for (int i = 0; i + 1 < points.length; i++) hairline(points[i], points[i + 1], width, color, alpha);
        }

        /** A circle in the plane of {@code a} and {@code b}, {@code steps} segments around. */
        void ring(Vec3 center, Vec3 a, Vec3 b, double radius, float width, int steps, int color, float alpha) {
            // a and b are scaled by the radius, so a round circle needs them of unit length and at
            // right angles, as with the axes from facing() or world X and Z.
            Vec3 prev = null;
            // steps + 1 points are made, the last at angle 2π, so the ring closes on its first
            // point.
            for (int i = 0; i <= steps; i++) {
                double ang = Math.PI * 2 * i / steps;
                Vec3 p = center.m_82549_(a.m_82490_(Math.cos(ang) * radius)).m_82549_(b.m_82490_(Math.sin(ang) * radius));
                if (prev != null) segment(prev, p, width, color, alpha, alpha);
                prev = p;
            }
        }

        void dot(Vec3 center, double size, int color, float alpha) {
            Vec3[] b = facing(center);
            int n = 8;
            // With n = 8 the loop runs for i = 0, 2, 4 and 6. Each quad is the centre plus three
            // rim points 45° apart, so four quads cover the octagon.
            for (int i = 0; i < n; i += 2) {
                quad(center,
                    at(center, b, size, (i) * Math.PI * 2 / n),
                    at(center, b, size, (i + 1) * Math.PI * 2 / n),
                    at(center, b, size, (i + 2) * Math.PI * 2 / n),
                    color, alpha);
            }
        }

        private static Vec3 at(Vec3 c, Vec3[] b, double s, double ang) {
            return c.m_82549_(b[0].m_82490_(Math.cos(ang) * s)).m_82549_(b[1].m_82490_(Math.sin(ang) * s));
        }
    }

    /** Two unit axes spanning the plane that faces the camera from {@code toward}, and its normal. */
    static Vec3[] facing(Vec3 toward) {
        // toward is camera-relative, so its negation points from the point to the camera and
        // becomes the normal; a point at the camera falls back to the Z axis.
        Vec3 n = toward.m_82490_(-1);
        if (n.m_82556_() < 1e-8) n = new Vec3(0, 0, 1);
        n = n.m_82541_();
        // The first axis is built from world up and the normal; when the normal is vertical that
        // gives nothing usable and X is used instead. The second axis is built from the normal and
        // the first, completing the frame.
        Vec3 a = new Vec3(0, 1, 0).m_82537_(n);
        if (a.m_82556_() < 1e-6) a = new Vec3(1, 0, 0);
        a = a.m_82541_();
        Vec3 b = n.m_82537_(a).m_82541_();
        return new Vec3[]{a, b, n};
    }

    /**
     * Turns a world position into the camera-relative form that every drawing helper here expects.
     */
    static Vec3 rel(Vec3 world, Vec3 cam) { return world.m_82546_(cam); }

    /**
     * The raw value is 1 - age / total, so age 4 of total 8 gives 0.5; Mth.m_14008_ with bounds 0
     * and 1 handles ages before 0 and past total.
     */
    private static float fade(double age, double total) {
        return (float) Mth.m_14008_(1.0 - age / total, 0, 1);
    }

    /** Ramp up, hold, ramp down. */
    static float envelope(double age, double in, double total, double out) {
        // total is the whole length, not the plateau. With in 2, total 10 and out 3: age 1 gives
        // 0.5, age 5 gives 1, age 8.5 gives 0.5, and age 10 gives 0.
        if (age < 0 || age > total) return 0;
        if (age < in) return (float) (age / in);
        if (age > total - out) return (float) ((total - age) / out);
        return 1f;
    }

    /**
     * bodyRaw's position is passed through RebirthStance.move, with Double.NaN as the last
     * argument, before use.
     */
    static Vec3 body(LivingEntity entity, Vector3f rig, Vec3 eye, float partial) {
        return RebirthStance.move(entity, bodyRaw(entity, rig, eye, partial), eye, partial, Double.NaN);
    }

    static Vec3 bodyRaw(LivingEntity entity, Vector3f rig, Vec3 eye, float partial) {
        float yaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        // Rig points are in sixteenths: (0, -24, 0) becomes (0, -1.5, 0) before
        // RebirthChoreo.toWorld takes it with the body yaw interpolated by partial.
        Vector3f local = RebirthChoreo.toWorld(new Vector3f(rig).div(16f), yaw);
        double x = Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_());
        double y = Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_());
        double z = Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_());
        // Points sit 1.5 above the interpolated feet position, 0.2 less when m_6047_ is true, and
        // the eye is subtracted so the result is camera-relative.
        double crouch = entity.m_6047_() ? 0.2 : 0;
        return new Vec3(x + local.x - eye.f_82479_,
            y + (1.5 - crouch) + local.y - eye.f_82480_,
            z + local.z - eye.f_82481_);
    }

    /**
     * frac picks a height as a fraction of the entity's m_20206_: 0 gives the interpolated base,
     * while 0.55 and 0.62 give points a little above the middle.
     */
    private static Vec3 centre(Entity e, Vec3 eye, float partial, double frac) {
        double x = Mth.m_14139_(partial, e.f_19790_, e.m_20185_());
        double y = Mth.m_14139_(partial, e.f_19791_, e.m_20186_());
        double z = Mth.m_14139_(partial, e.f_19792_, e.m_20189_());
        return new Vec3(x - eye.f_82479_, y + e.m_20206_() * frac - eye.f_82480_, z - eye.f_82481_);
    }

    /** Whether the entity is the camera entity seen in first person. */
    private static boolean ownView(Minecraft mc, Entity e) {
        return e == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
    }

    // Hits: vector sketches of what the blade found

    private static void drawHits(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        // Random generators in this method are reseeded from the hit's time and wielder on every
        // frame, so each hit draws the same pattern frame after frame instead of flickering.
        for (RebirthClient.Hit hit : RebirthClient.HITS) {
            double age = now - hit.at();
            // Hits stamped later than now are skipped until their time comes.
            if (age < 0) continue;
            Vec3 at = rel(hit.point(), eye);
            // Converts degrees to radians; right and fwd are horizontal unit vectors taken from
            // that yaw.
            float yaw = hit.yaw() * 0.017453292f;
            Vec3 right = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
            Vec3 fwd = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));
            RandomSource rng = RandomSource.m_216335_(((long) (hit.at() * 31)) ^ hit.wielder());
            switch (hit.step()) {
                case 0 -> { // the first cut: shock rings and a scatter of threads
                    float fade = fade(age, 8);
                    Vec3[] ax = facing(at);
                    // grow eases out over 3 ticks and late over 7. At age 1.5, x = 0.5 and grow =
                    // 1 - 0.25 = 0.75, so the white ring's radius is 0.18 + 0.62 * 0.75 = 0.645
                    // and its width is 0.026 * 0.25 + 0.008 = 0.0145.
                    double grow = 1 - Math.pow(1 - Mth.m_14008_(age / 3.0, 0, 1), 2);
                    double late = 1 - Math.pow(1 - Mth.m_14008_(age / 7.0, 0, 1), 2);
                    b.ring(at, ax[0], ax[1], 0.18 + 0.62 * grow, 0.026f * (float) (1 - grow) + 0.008f, 32, WHITE,
                        fade(age, 4));
                    b.ring(at, ax[0], ax[1], 0.12 + 0.36 * late, 0.016f, 32, PALE, fade * 0.8f);
                    // Eight threads 45° apart, offset by 0.2 rad, start further out and shorten as
                    // grow rises.
                    for (int i = 0; i < 8; i++) {
                        double ang = i * Math.PI / 4 + 0.2;
                        Vec3 dir = ax[0].m_82490_(Math.cos(ang)).m_82549_(ax[1].m_82490_(Math.sin(ang)));
                        double inner = 0.20 + 0.45 * grow;
                        b.hairline(at.m_82549_(dir.m_82490_(inner)),
                            at.m_82549_(dir.m_82490_(inner + 0.20 * (1 - grow) + 0.04)),
                            0.014f, WHITE, fade(age, 5));
                    }
                    // Short forked sparks.
                    if (age < 3) {
                        // The sparks take their own generator, seeded with a multiplier of 7 and a
                        // sum rather than an xor, so their angles do not come from rng's sequence.
                        RandomSource r2 = RandomSource.m_216335_(((long) (hit.at() * 7)) + hit.wielder());
                        for (int i = 0; i < 3; i++) {
                            double ang = r2.m_188500_() * Math.PI * 2;
                            Vec3 dir = ax[0].m_82490_(Math.cos(ang)).m_82549_(ax[1].m_82490_(Math.sin(ang)));
                            Vec3 dir2 = ax[0].m_82490_(Math.cos(ang + 0.6)).m_82549_(ax[1].m_82490_(Math.sin(ang + 0.6)));
                            Vec3 p1 = at.m_82549_(dir.m_82490_(0.12));
                            Vec3 p2 = p1.m_82549_(dir2.m_82490_(0.09));
                            b.polyline(new Vec3[]{at, p1, p2, p2.m_82549_(dir.m_82490_(0.1))},
                                0.012f, WHITE, (float) (1 - age / 3));
                        }
                    }
                    // A ring at the feet of the primary target.
                    Entity fell = hit.primary() >= 0 ? mc.f_91073_.m_6815_(hit.primary()) : null;
                    if (fell != null) {
                        Vec3 h = centre(fell, eye, partial, 0);
                        b.ring(h.m_82520_(0, 0.05, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1),
                            0.30 + 0.9 * late, 0.02f, 40, WHITE, fade * 0.55f);
                    }
                    // A red dot that shrinks to nothing over the first 4 ticks.
                    if (age < 4) b.dot(at, 0.055 * (1 - age / 4), RED, 0.95f);
                }
                case 1 -> { // one white line held across the target
                    // The line reaches its full half-length of 1.35 after 0.35 ticks. fade stays
                    // at 1 until age 3, is 0.5 at age 6.5 and reaches 0 at age 10.
                    double reach = 1.35 * Mth.m_14008_(age / 0.35, 0, 1);
                    Vec3 a = at.m_82549_(fwd.m_82490_(-reach));
                    Vec3 d = at.m_82549_(fwd.m_82490_(reach));
                    float fade = fade(age - 3, 7);
                    b.hairline(a, d, 0.024f, WHITE, fade);
                    b.segment(a, d, 0.006f, WHITE, fade, fade);
                    // A shrinking cross at the point of impact.
                    if (age < 2.5) {
                        // e2 runs from 1 to 0 over 2.5 ticks, shrinking and fading the cross
                        // together.
                        float e2 = (float) (1 - age / 2.5);
                        Vec3[] ax = facing(at);
                        b.hairline(at.m_82549_(ax[0].m_82490_(-0.22 * e2)), at.m_82549_(ax[0].m_82490_(0.22 * e2)),
                            0.018f, WHITE, e2);
                        b.hairline(at.m_82549_(ax[1].m_82490_(-0.32 * e2)), at.m_82549_(ax[1].m_82490_(0.32 * e2)),
                            0.018f, WHITE, e2);
                    }
                    // Sparks thrown forward.
                    if (age < 5) {
                        // Seven sparks; those with i divisible by 3 (0, 3 and 6) are red. Each
                        // moves out from the impact at its own rate and fades to 0 at its outer
                        // end.
                        RandomSource r2 = RandomSource.m_216335_(((long) (hit.at() * 13)) + hit.wielder());
                        for (int i = 0; i < 7; i++) {
                            Vec3 dir = fwd.m_82490_(0.8 + r2.m_188500_() * 0.6)
                                .m_82520_(0, (r2.m_188500_() - 0.4) * 0.7, 0)
                                .m_82549_(right.m_82490_((r2.m_188500_() - 0.5) * 0.5)).m_82541_();
                            double dist = age * (0.16 + 0.1 * r2.m_188500_());
                            b.segment(at.m_82549_(dir.m_82490_(dist)), at.m_82549_(dir.m_82490_(dist + 0.16)),
                                0.010f, (i % 3 == 0) ? RED : WHITE, (float) (1 - age / 5), 0);
                        }
                    }
                    // A red thread trailing after the white.
                    if (age > 1) {
                        // The red thread starts after 1 tick. It is drawn 0.05 below the white
                        // line and pulled in from both ends as d2 rises over 3 ticks.
                        Vec3 trail = new Vec3(0, -0.05, 0);
                        double d2 = Mth.m_14008_((age - 1) / 3.0, 0, 1);
                        b.hairline(a.m_82549_(trail).m_82549_(fwd.m_82490_(0.14 * d2)),
                            d.m_82549_(trail).m_82546_(fwd.m_82490_(0.10 * d2)),
                            0.012f, RED, fade(age - 4, 6));
                    }
                }
                default -> { // later steps: a stroke over every target it caught
                    // Steps 2 and up land here. The shared rng is read once per entity found, so
                    // the stroke angles depend on the order of hit.ids(); missing entities and the
                    // camera entity in first person are skipped before the read.
                    for (int id : hit.ids()) {
                        Entity f = mc.f_91073_.m_6815_(id);
                        if (f == null || ownView(mc, f)) continue;
                        Vec3 c = centre(f, eye, partial, 0.55);
                        // Step 3 tilts its strokes up by 0.55 rad and other steps by 0.10, each
                        // with up to ±0.25 rad of jitter.
                        double ang = (rng.m_188500_() - 0.5) * 0.5 + (hit.step() == 3 ? 0.55 : 0.10);
                        Vec3 dir = fwd.m_82490_(Math.cos(ang)).m_82520_(0, Math.sin(ang), 0);
                        // For an entity with m_20205_ 0.6, the stroke reaches 0.5 + 0.42 = 0.92 on
                        // each side once age reaches 0.6.
                        double len = (0.5 + f.m_20205_() * 0.7) * Mth.m_14008_(age / 0.6, 0, 1);
                        b.hairline(c.m_82546_(dir.m_82490_(len)), c.m_82549_(dir.m_82490_(len)),
                            0.016f, WHITE, fade(age - 2, 6));
                        if (age > 1) {
                            b.hairline(c.m_82546_(dir.m_82490_(len * 0.8)).m_82520_(0, -0.03, 0),
                                c.m_82549_(dir.m_82490_(len * 0.9)).m_82520_(0, -0.03, 0),
                                0.010f, RED, fade(age - 3, 7));
                        }
                    }
                    // The rising stroke of the fourth step, held until its delay has run out.
                    if (hit.step() == 3 && hit.primary() >= 0) {
                        Vec3 upish = fwd.m_82490_(0.62).m_82520_(0, 0.78, 0).m_82541_();
                        double rise = 1.4 * Mth.m_14008_(age / 0.7, 0, 1);
                        // The rising stroke stays at full alpha until age reaches hold and then
                        // fades over 3 ticks; RebirthRules.HIT_DELAY needs at least four entries.
                        double hold = 18 - RebirthRules.HIT_DELAY[3];
                        float fade = age < hold ? 1 : fade(age - hold, 3);
                        Vec3 s = at.m_82546_(upish.m_82490_(rise)).m_82549_(right.m_82490_(-0.2));
                        Vec3 e2 = at.m_82549_(upish.m_82490_(rise)).m_82549_(right.m_82490_(-0.2));
                        b.hairline(s, e2, 0.030f, WHITE, fade);
                        Vec3 nudge = fwd.m_82490_(0.035);
                        // The two red lines come in behind the white one: the first ramps in from
                        // age 0.5 to 1.5, the second from 1.0 to 2.0 at 70% strength.
                        b.hairline(s.m_82549_(nudge), e2.m_82549_(nudge), 0.011f, RED,
                            fade * Mth.m_14036_((float) age - 0.5f, 0, 1));
                        b.hairline(s.m_82546_(nudge), e2.m_82546_(nudge), 0.008f, RED,
                            fade * 0.7f * Mth.m_14036_((float) age - 1.0f, 0, 1));
                    }
                }
            }
        }
    }

    // Trails

    private static void drawTrails(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        // Slash shapes are drawn at factor 1 here, against 0.6 in firstPerson. This method runs in
        // both the mirrored and the direct pass.
        for (RebirthSlash.Shape shape : SHAPES) RebirthSlash.draw(b, shape, 1f);
        for (Player p : mc.f_91073_.m_6907_()) {
            // Skips players not holding the sword, those with m_20145_ true, those beyond 72
            // blocks (a squared comparison) and the camera player in first person.
            if (!RebirthPresentation.holds(p) || p.m_20145_() || p.m_20238_(eye) > 72 * 72 || ownView(mc, p)) continue;
            RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
            if (s == null || s.mode != RebirthPresentation.Mode.CAST) continue;
            // Only CAST mode gets blade lightning; a null blade from tpBladeAt draws nothing.
            Vector3f[] blade = RebirthPresentation.tpBladeAt(p, now, s.mode);
            if (blade != null) {
                bladeLightning(b, body(p, blade[0], eye, partial), body(p, blade[1], eye, partial), p.m_19879_(), now);
            }
        }
    }

    /** Leaves a ghost of each caster gone beyond, one per 2.5 ticks of the cast. */
    private static void trailBeyond(Minecraft mc, double now) {
        // Skips casts that are not beyond, not showing, or past their return time; a NaN returnAt
        // counts as not yet returned.
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            if (!c.beyond || !c.showing(now) || (!Double.isNaN(c.returnAt) && now > c.returnAt)) continue;
            Entity e = mc.f_91073_.m_6815_(c.caster);
            if (e == null || ownView(mc, e)) continue;
            // With age 7.4, slot = floor(2.96) = 2. trailSlot lives on the cast, so a ghost is
            // recorded once per slot however many frames fall inside it.
            long slot = (long) Math.floor(c.age(now) / 2.5);
            if (slot == c.trailSlot) continue;
            c.trailSlot = slot;
            float yaw = e instanceof LivingEntity living ? living.f_20883_ : e.m_146908_();
            RebirthSilhouette.ghost(c.caster, e.m_20182_(), yaw, now, 6f, 0.3f);
        }
    }

    /** This frame's slash shapes, drawn in the line pass and again in the glow pass. */
    private static List<RebirthSlash.Shape> SHAPES = List.of();

    /** A jittering red bolt along the blade, sometimes with a fork off the tip. */
    static void bladeLightning(Brush b, Vec3 root, Vec3 tip, int seed, double now) {
        // The seed changes only when (long) (now / 2) does, so the bolt keeps its shape for two
        // time units (now 10.0 to 11.99 gives 5), and the mirrored and direct draws of one frame
        // match. Adding or removing a draw from r changes every value drawn after it.
        RandomSource r = RandomSource.m_216335_(seed * 31L + (long) (now / 2.0));
        Vec3 span = tip.m_82546_(root);
        Vec3[] a = facing(root.m_82549_(tip).m_82490_(0.5));
        int n = 8;
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Each point wanders across the span, the wander cancelled at both ends so they meet as written.
            double t = i / (double) (n - 1);
            // With n = 8, t = 0 and t = 1 give amp 0, which pins the ends; t = 3/7 gives about
            // 0.049, the widest wander, applied as an offset of up to ±amp on each of the two
            // facing axes.
            double amp = 0.05 * Math.sin(t * Math.PI);
            pts[i] = root.m_82549_(span.m_82490_(t))
                .m_82549_(a[0].m_82490_((r.m_188500_() - 0.5) * amp * 2))
                .m_82549_(a[1].m_82490_((r.m_188500_() - 0.5) * amp * 2));
        }
        // flick lies between 0.55 and 1 and sets the alpha of both the bolt and its fork.
        float flick = 0.55f + 0.45f * r.m_188501_();
        b.polyline(pts, 0.012f, RED, flick);
        // About half of the re-rolls throw a fork 0.18 long off the tip.
        if (r.m_188501_() < 0.5f) { // a fork thrown off the tip
            Vec3 fork = tip.m_82549_(a[0].m_82490_(r.m_188500_() - 0.5).m_82549_(a[1].m_82490_(r.m_188500_() - 0.5))
                .m_82541_().m_82490_(0.18));
            b.hairline(tip, fork, 0.008f, RED, flick);
        }
    }

    private static void drawGathering(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        // Only wielders within 48 blocks who are in STRIKE mode at step 2 or later show the
        // gathering.
        for (Player p : mc.f_91073_.m_6907_()) {
            if (!RebirthPresentation.holds(p) || p.m_20145_() || p.m_20238_(eye) > 48 * 48) continue;
            RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
            if (s == null || s.mode != RebirthPresentation.Mode.STRIKE || s.step < 2) continue;
            // t is the strike time measured from the mode's start.
            double t = RebirthPresentation.strikeTime(s, now) - s.modeStart;
            // Rings at the feet closing in while the strike gathers.
            double end = s.step == 3 ? 5.3 : 3.8;
            // Step 3 gathers from 1.0 to 5.3 at full gain; step 2 gathers from 1.6 to 3.8 at 0.65.
            double start = s.step == 3 ? 1.0 : 1.6;
            float gain = s.step == 3 ? 1f : 0.65f;
            // A rig point 24 sixteenths down, lifted by 0.06, puts the rings near the feet.
            Vec3 at = body(p, new Vector3f(0, -24, 0), eye, partial).m_82520_(0, 0.06, 0);
            Vec3 ax = new Vec3(1, 0, 0), az = new Vec3(0, 0, 1);
            if (t >= start && t < end) {
                // k maps the gathering window onto 0 to 1 through RebirthChoreo.smooth; at k = 1
                // the two rings have closed from 2.2 and 2.6 to 0.7 and 0.9.
                double k = RebirthChoreo.smooth((t - start) / (end - start));
                float a = (float) (0.15 + 0.4 * k) * gain;
                b.ring(at, ax, az, 2.2 - 1.5 * k, 0.025f, 48, WHITE, a);
                b.ring(at, ax, az, 2.6 - 1.7 * k, 0.012f, 48, PALE, a * 0.6f);
                // A growing cross at the mouth.
                if (!ownView(mc, p)) {
                    // The mouth point comes from solving the third-person pose at the current
                    // strike time; the cross is skipped in the wielder's own first-person view.
                    Vec3 chest = body(p, RebirthChoreo.solve(RebirthPresentation.tpPose(s,
                        RebirthPresentation.strikeTime(s, now)), RebirthPresentation.leftHanded(p)).mouth(),
                        eye, partial);
                    Vec3[] cb = facing(chest);
                    float ab = (float) (0.4 + 0.6 * k) * gain;
                    double span = 0.06 + 0.12 * k;
                    b.hairline(chest.m_82549_(cb[0].m_82490_(-span)), chest.m_82549_(cb[0].m_82490_(span)), 0.010f, WHITE, ab);
                    b.hairline(chest.m_82549_(cb[1].m_82490_(-span * 1.6)), chest.m_82549_(cb[1].m_82490_(span * 1.6)), 0.010f, WHITE, ab);
                }
            } else if (t >= end && t < end + 5.0) { // the release: a spreading ring
                // The release ring eases out over 5 ticks: at r = 0.5 its radius is 0.7 + 3.2 *
                // 0.75 = 3.1, while its width and alpha fall linearly.
                double r = (t - end) / 5.0;
                b.ring(at, ax, az, 0.7 + 3.2 * (1 - Math.pow(1 - r, 2)),
                    0.03f * (float) (1 - r) + 0.006f, 56, WHITE, (float) (1 - r) * 0.6f * gain);
            }
        }
    }

    // Marks: a crimson lily floating in front of the marked.

    private static void drawMarks(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        // MARKS is keyed by entity id. Ids the level cannot resolve are skipped, as are non-living
        // entities, entities with m_6084_ false or m_20145_ true, and the camera entity in first
        // person.
        for (Map.Entry<Integer, RebirthClient.Mark> e : RebirthClient.MARKS.entrySet()) {
            Entity t = mc.f_91073_.m_6815_(e.getKey());
            if (!(t instanceof LivingEntity) || !t.m_6084_() || t.m_20145_() || ownView(mc, t)) continue;
            RebirthClient.Mark m = e.getValue();
            float age = m.age(now);
            float close = 1;
            int n = m.count;
            // A count of zero or below draws the previous count instead. That lily fades over 8
            // ticks of the mark's age and is skipped once the fade reaches zero.
            if (n <= 0) { // a cleared mark fades out with its previous count
                n = m.previous;
                close = fade(age, 8);
                if (close <= 0) continue;
            }
            // fades out over the last 40 ticks of 400 since it was laid
            float hold = Mth.m_14036_((400f - (float) (now - m.laidAt)) / 40f, 0, 1);
            // A mark whose combined fade is at most 0.01 is not drawn; a mark laid 380 ticks ago
            // has hold 0.5.
            if (close * hold <= 0.01f) continue;
            Vec3 c = centre(t, eye, partial, 0.62);
            // moved toward the camera, just outside the body
            Vec3 rim = c.m_82549_(c.m_82490_(-1).m_82541_().m_82490_(t.m_20205_() * 0.55 + 0.05));
            // The rim point, moved toward the camera by m_20205_ * 0.55 + 0.05, is culled beyond
            // 48 blocks.
            if (rim.m_82556_() > 48 * 48) continue;
            // A freshly raised count swells briefly.
            float bolt = m.count > m.previous ? 1f + 0.35f * fade(age, 5) : 1f;
            // Spin advances with now and is offset by entity id * 0.7, so lilies on different
            // entities turn out of phase. Size grows 0.004 per count (count 3 gives 0.182), times
            // bolt while a raised count swells. glow is non-zero only while count is above
            // previous.
            lily(b, rim, n, (float) now * 0.012f + t.m_19879_() * 0.7f, (0.17f + 0.004f * n) * bolt,
                close * hold * 0.95f, m.count > m.previous ? fade(age, 6) : 0);
        }
    }

    /** A lily of six curved petals and up to nine veins, one per count; {@code glow} lights the newest vein. */
    static void lily(Brush b, Vec3 at, int count, float spin, float size, float alpha, float glow) {
        // The lily lies in the plane facing the camera from at.
        Vec3[] ax = facing(at);
        Vec3 u = ax[0], v = ax[1];
        // Count 1 gives 1/3, below the 0.4 floor given to m_14036_; count 3 and up gives full-size
        // petals.
        float grow = Mth.m_14036_(count / 3f, 0.4f, 1f);
        // j scales line widths and dots with size and is 1 at size 0.2.
        float j = size / 0.2f;
        // Six petals 60° apart, each an eight-segment polyline from the centre. Its radius grows
        // linearly while its angle bends 0.22 across the length and curls by up to 0.85 rad over
        // the last 40%.
        for (int s = 0; s < 6; s++) {
            double spread = spin + s * Math.PI / 3;
            Vec3 prev = at;
            int segs = 8;
            for (int i = 1; i <= segs; i++) {
                double t = i / (double) segs;
                double rad = size * 0.78 * grow * t;
                // Curl example: t = 0.8 adds 0.85 * (0.2 / 0.4)^2 = 0.2125 rad.
                double ang = spread + 0.22 * t + 0.85 * Math.pow(Math.max(0, t - 0.6) / 0.4, 2);
                Vec3 p = at.m_82549_(u.m_82490_(Math.cos(ang) * rad)).m_82549_(v.m_82490_(Math.sin(ang) * rad));
                // thin at both ends, widest mid-petal
                float w = 0.022f * j * (float) Math.pow(Math.sin(Math.PI * (t - 0.5 / segs)), 0.8);
                // The width floor of 0.003 keeps the thinnest tip segments visible.
                b.segment(prev, p, Math.max(0.003f, w), RED, alpha, alpha);
                prev = p;
            }
        }
        // The veins, each ending in a dot; the newest is blended toward white by glow.
        for (int i = 0; i < Math.min(count, 9); i++) {
            // Veins sit 40° apart, offset 30° from the spin.
            double spread = spin + Math.PI / 6 + i * Math.PI * 2 / 9;
            // The newest vein has index count - 1. Above nine counts that index is never reached,
            // so no vein is whitened.
            int c = (i == count - 1 && glow > 0) ? blend(RED, WHITE, glow) : RED;
            // Each vein starts 18% of size out from the centre and runs out to 108%, bending by
            // 0.3 rad on the way.
            Vec3 prev = at.m_82549_(u.m_82490_(Math.cos(spread) * size * 0.18)).m_82549_(v.m_82490_(Math.sin(spread) * size * 0.18));
            int segs = 5;
            for (int k = 1; k <= segs; k++) {
                double t = k / (double) segs;
                double rad = size * (0.18 + 0.90 * t);
                double ang = spread + 0.30 * t * t;
                Vec3 p = at.m_82549_(u.m_82490_(Math.cos(ang) * rad)).m_82549_(v.m_82490_(Math.sin(ang) * rad));
                b.segment(prev, p, 0.0055f * j, c, alpha, alpha);
                prev = p;
            }
            // Each vein ends in a dot at its last point.
            b.dot(prev, 0.009 * j, c, alpha);
        }
        // A deep red dot covers the centre where the petals meet.
        b.dot(at, 0.024 * j, RED_DEEP, alpha);
    }

    /** Linear blend of two RGB colours. */
    static int blend(int from, int to, float t) {
        t = Mth.m_14036_(t, 0, 1);
        // With t = 0.5 from RED to WHITE: red 211→244 gives 227, green 19→244 gives 131 and blue
        // 45→242 gives 143, truncated by the int casts, so the result is 0xE3838F.
        int r = (int) Mth.m_14179_(t, from >> 16 & 0xFF, to >> 16 & 0xFF);
        int g = (int) Mth.m_14179_(t, from >> 8 & 0xFF, to >> 8 & 0xFF);
        int bb = (int) Mth.m_14179_(t, from & 0xFF, to & 0xFF);
        // Channels are repacked without an alpha byte, matching the colour constants.
        return (r << 16) | (g << 8) | bb;
    }

    // Rain drops, cached per cast.

    private static final Map<RebirthClient.Cast, Drop[]> GROUND = new HashMap<>();

    /** Drops per cast. */
    private static final int DROPS = 240;

    /** One drop: where it falls, the floor it lands on, and how it looks and moves. */
    private record Drop(double x, double z, double floor, double phase, float length, float width, double pace,
                        boolean onWater) {
    }

    // Casts

    private static void drawCasts(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        // air checks each cast's visibility and distance itself; in the mirrored pass, only the
        // shaded cast is passed to air.
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            air(b, mc, c, eye, now, partial);
        }
    }

    /** The cast whose water is drawn by the water shader this frame, if any. */
    private static RebirthClient.Cast SHADED;

    /** What lies on each cast's water surface, and the ring spreading over it after the return. */
    private static void drawSurfaces(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        // Casts that are not showing, or are beyond 96 blocks (a squared comparison), get no
        // surface.
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            if (!c.showing(now)) continue;
            Vec3 cast = rel(c.origin, eye);
            if (cast.m_82556_() > 96 * 96) continue;
            afloat(b, mc, c, cast, eye, c.age(now), now, partial);
            // After the return, a ring spreads over the water.
            if (!Double.isNaN(c.returnAt)) {
                // a is the time since the return; the ring shows from 0 to 14 ticks.
                double a = now - c.returnAt;
                if (a >= 0 && a <= 14) {
                    // The ring's radius reaches 12 after 3 ticks. Its alpha holds for those 3
                    // ticks, fades over the next 11, and is also scaled by the pool's own alpha.
                    double r = 12.0 * Mth.m_14008_(a / 3.0, 0, 1);
                    float al = (a < 3 ? 1f : fade(a - 3, 11)) * waterAlpha(c, now);
                    // The ring sits 0.016 above the water surface, so it lies over the pool's
                    // mesh.
                    Vec3 at = new Vec3(cast.f_82479_, waterLevel(c) - eye.f_82480_ + 0.016, cast.f_82481_);
                    soft(b, at, r, 0.9, 96, RED, al * 0.42f);
                    soft(b, at, r, 0.22, 96, WHITE, al * 0.75f);
                }
            }
        }
    }

    private static void air(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 eye, double now, float partial) {
        // Runs once per cast in the direct pass, and again for the shaded cast in the mirrored
        // pass, where the brush is wet. lamps() and rain() read b.wet() to leave out their own
        // reflections and splashes there.
        if (!c.showing(now)) return;
        double age = c.age(now);
        // vis is the void amount, passed to lamps and rain as their alpha.
        float vis = c.voidAmount(now);
        Vec3 cast = rel(c.origin, eye);
        if (cast.m_82556_() > 96 * 96) return;
        // Order: lamps, the rain, each rain's cut, then the give-back strokes once the cast has a
        // return time.
        lamps(b, mc, c, cast, eye, age, now, partial, vis);
        rain(b, mc, c, cast, eye, age, vis);
        for (RebirthClient.Rain cut : c.rains) cut(b, mc, c, cut, eye, now, partial);
        if (!Double.isNaN(c.returnAt)) giveBack(b, mc, c, cast, eye, now, partial);
    }

    // Water

    /** The height of a cast's water surface, just above its origin. */
    static double waterLevel(RebirthClient.Cast c) { return c.origin.f_82480_ + 0.035; }

    /** How far the pool has opened. */
    static double waterReach(RebirthClient.Cast c, double now) {
        // The argument is 0 at age 2 and 1 at age 13, and the smoothed value is scaled to a
        // 12-block radius.
        return 12.0 * RebirthChoreo.smooth((c.age(now) - 2.0) / 11.0);
    }

    /** The pool's strength: the void amount, fading out after the return. */
    static float waterAlpha(RebirthClient.Cast c, double now) {
        // Before a return, or while now is still before it, since is negative and the factor is 1.
        // After the return the factor falls linearly over 4.5 ticks and is 0.5 at 2.25.
        double since = Double.isNaN(c.returnAt) ? -1 : now - c.returnAt;
        return c.voidAmount(now) * (since < 0 ? 1f : (float) Math.max(0, 1 - since / 4.5));
    }

    /** The dark pool of every cast not drawn by the shader, with its red core and pale rings. */
    static void water(Brush b, Vec3 eye, double now) {
        for (RebirthClient.Cast c : RebirthClient.CASTS.values()) {
            // The shaded cast is skipped because the water shader draws its pool.
            if (!c.showing(now) || c == SHADED) continue;
            float alpha = waterAlpha(c, now);
            double reach = waterReach(c, now);
            // Faint or barely opened pools are skipped.
            if (alpha <= 0.01f || reach < 0.1) continue;
            Vec3 centre = new Vec3(c.origin.f_82479_ - eye.f_82479_, waterLevel(c) - eye.f_82480_,
                c.origin.f_82481_ - eye.f_82481_);
            if (centre.m_82556_() > 96 * 96) continue;
            // The pool is a 72-slice fan. Each slice is written as centre, p0, p1, centre through
            // v(), a quad with a repeated corner that shows as a triangle; v() bypasses the
            // brush's reflection.
            int n = 72;
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
                Vec3 p0 = centre.m_82520_(Math.cos(a0) * reach, 0, Math.sin(a0) * reach);
                Vec3 p1 = centre.m_82520_(Math.cos(a1) * reach, 0, Math.sin(a1) * reach);
                // Centre and rim use near-black colours, with the centre more opaque (0.86) than
                // the rim (0.58).
                v(b, centre, 0x030305, 0.86f * alpha);
                v(b, p0, 0x08080B, 0.58f * alpha);
                v(b, p1, 0x08080B, 0.58f * alpha);
                v(b, centre, 0x030305, 0.86f * alpha);
            }
            // A red core that swells after each rain and fully once the cast has returned.
            Vec3 bore = centre.m_82520_(0, 0.004, 0);
            double age = c.age(now);
            float stir = 0f;
            // stir follows the strongest recent rain: a rain 6 ticks ago gives (1 - 0.5)^2 = 0.25,
            // while rains 12 or more ticks old, or still ahead, add nothing.
            for (RebirthClient.Rain r : c.rains) {
                double d = now - r.at();
                if (d >= 0 && d < 12) stir = Math.max(stir, (float) Math.pow(1 - d / 12, 2));
            }
            // After the return the core is fully stirred.
            if (!Double.isNaN(c.returnAt) && now >= c.returnAt) stir = 1;
            // With stir 0 the core radius swings 4.2 ± 0.35 with age, and with stir 1 it reaches
            // 6.8 ± 0.35; it never exceeds the pool's reach.
            double core = Math.min(reach, 4.2 + 2.6 * stir + 0.35 * Math.sin(age * 0.09));
            float depth = alpha * (0.26f + 0.34f * stir);
            // The inner 45% of the core is a fan from bright RED to RED_DEEP. A band from 45% out
            // to the full core radius fades RED_DEEP to nothing.
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
                Vec3 d0 = bore.m_82520_(Math.cos(a0) * core * 0.45, 0, Math.sin(a0) * core * 0.45);
                Vec3 d1 = bore.m_82520_(Math.cos(a1) * core * 0.45, 0, Math.sin(a1) * core * 0.45);
                Vec3 r0 = bore.m_82520_(Math.cos(a0) * core, 0, Math.sin(a0) * core);
                Vec3 r1 = bore.m_82520_(Math.cos(a1) * core, 0, Math.sin(a1) * core);
                v(b, bore, RED, depth * 0.85f);
                v(b, d0, RED_DEEP, depth * 0.55f);
                v(b, d1, RED_DEEP, depth * 0.55f);
                v(b, bore, RED, depth * 0.85f);
                b.band(d0, d1, r1, r0, RED_DEEP, depth * 0.55f, 0);
            }
            // Pale rings drifting outward across the pool.
            double game = RebirthShow.clock(age);
            for (int i = 0; i < 4; i++) {
                // Four rings a quarter cycle apart drift outward as game rises. k runs from 0 to 1
                // across the radius, and sin(πk) keeps each ring faint at the centre and at the
                // rim.
                double k = (game * 0.012 + i / 4.0) % 1.0;
                soft(b, bore, k * reach, 0.42, 72, PALE, (float) (0.13 * alpha * Math.sin(Math.PI * k)));
            }
            // A soft white rim at the pool's edge.
            soft(b, bore, reach - 0.12, 0.30, 96, WHITE, 0.42f * alpha);
        }
    }

    /** A flat annulus: bright at radius {@code r}, fading to nothing inward and outward over {@code band}. */
    private static void soft(Brush b, Vec3 c, double r, double band, int n, int color, float alpha) {
        // Rings that are too faint or too small are skipped.
        if (alpha <= 0.004f || r <= 0.01) return;
        // Example: r 0.3 with band 0.42 gives in 0 (floored) and out 0.72.
        double in = Math.max(0, r - band), out = r + band;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
            Vec3 o0 = c.m_82520_(c0 * r, 0, s0 * r), o1 = c.m_82520_(c1 * r, 0, s1 * r);
            // Two bands share the bright edge at r, one fading inward and one outward, each quad
            // listing its bright edge first.
            b.band(o0, o1, c.m_82520_(c1 * in, 0, s1 * in), c.m_82520_(c0 * in, 0, s0 * in), color, alpha, 0);
            b.band(o0, o1, c.m_82520_(c1 * out, 0, s1 * out), c.m_82520_(c0 * out, 0, s0 * out), color, alpha, 0);
        }
    }

    /** Petals drifting on the water, and ripples around living entities standing in it. */
    private static void afloat(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 cast, Vec3 eye, double age,
                                double now, float partial) {
        // Petals need a pool at least 1 block open and above 0.02 alpha.
        float alpha = waterAlpha(c, now);
        double reach = waterReach(c, now);
        if (alpha <= 0.02f || reach < 1) return;
        // Petals float 0.012 above the water surface, in camera-relative height.
        double level = waterLevel(c) - eye.f_82480_ + 0.012;
        // from is the time since the return, or -1 before one.
        double from = Double.isNaN(c.returnAt) ? -1 : now - c.returnAt;
        // Sixteen petals, and fourteen more for each rain that has fallen.
        int count = 16;
        // Fourteen more petals for each rain whose time has passed.
        for (RebirthClient.Rain r : c.rains) if (now >= r.at()) count += 14;
        // The generator is reseeded each frame. Every petal's draws happen before the born check,
        // so a petal not yet born does not shift the values of the petals after it.
        RandomSource r = RandomSource.m_216335_(c.seed * 17L + 3L);
        double game = RebirthShow.clock(age);
        for (int i = 0; i < count; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            double rad = 0.8 + r.m_188500_() * 7.5;
            // The first 16 petals appear 4 to 12 ticks into the cast. Petals 16–29 follow
            // RebirthRules.RAIN[0], 30–43 follow RAIN[1] and later ones RAIN[2], each within 3
            // ticks after; RAIN needs at least three entries.
            double born = age - (i < 16 ? 4 + r.m_188500_() * 8
                : RebirthRules.RAIN[Math.min(2, (i - 16) / 14)] + r.m_188500_() * 3);
            // period is the petal's facing angle; it turns with game, and alternate petals turn
            // opposite ways.
            double period = r.m_188500_() * Math.PI * 2 + game * (0.012 + r.m_188500_() * 0.02) * (i % 2 == 0 ? 1 : -1);
            float size = 0.12f + 0.09f * r.m_188501_();
            if (born < 0) continue;
            // Petals drift outward with game, and after the return by from² × 0.09 more. At from
            // 10 that is 9 blocks, which pushes them past reach - 0.2, where they stop being
            // drawn.
            double d = rad + game * 0.006 * (1 + i % 4) + (from < 0 ? 0 : from * from * 0.09);
            if (d > reach - 0.2) continue;
            double a = ang + game * 0.0015 * (i % 3 - 1);
            Vec3 p = new Vec3(cast.f_82479_ + Math.cos(a) * d, level,
                cast.f_82481_ + Math.sin(a) * d);
            // Petals fade in over 6 ticks after they are born, up to 90% of the pool's alpha.
            float fa = alpha * (float) Mth.m_14008_(born / 6.0, 0, 1) * 0.9f;
            // Each petal is two triangles, one light and one dark.
            Vec3 s = new Vec3(Math.cos(period), 0, Math.sin(period));
            // n is s turned 90° in the horizontal plane; the petal's two halves reach 0.36 and
            // 0.16 of size to either side.
            Vec3 n = new Vec3(-s.f_82481_, 0, s.f_82479_);
            Vec3 a0 = p.m_82549_(s.m_82490_(size)), a1 = p.m_82546_(s.m_82490_(size));
            Vec3 b0 = p.m_82549_(n.m_82490_(size * 0.36)), b1 = p.m_82546_(n.m_82490_(size * 0.16));
            // Each quad has p as a corner, giving a light half and a dark half that meet along the
            // petal's long axis.
            b.quad(a0, b0, a1, p, RED, fa);
            b.quad(a0, p, a1, b1, RED_DEEP, fa);
        }
        // Ripples are left to the shader for the shaded cast.
        if (c == SHADED) return;
        // Ripples around up to sixteen living entities standing in the pool, stronger as they move.
        int people = 16;
        // The query box spans the pool's reach horizontally and 3 blocks up and down around the
        // origin, and keeps living entities with m_20145_ false.
        for (Entity e : mc.f_91073_.m_6249_(null,
                new AABB(c.origin, c.origin).m_82377_(reach, 3, reach), x -> x instanceof LivingEntity && !x.m_20145_())) {
            // people is decremented before the height and distance filters, so entities filtered
            // out below still count toward the sixteen.
            if (people-- <= 0) break;
            // Only entities whose y lies from 0.6 below to 0.9 above the origin count as standing
            // in the water.
            if (e.m_20186_() < c.origin.f_82480_ - 0.6 || e.m_20186_() > c.origin.f_82480_ + 0.9) continue;
            Vec3 at = centre(e, eye, partial, 0);
            Vec3 on = new Vec3(at.f_82479_, level, at.f_82481_);
            if (horizontal(on, cast) > reach - 0.5) continue;
            // stir is m_20184_().m_165924_() times 8, capped at 1.
            double stir = Math.min(1, e.m_20184_().m_165924_() * 8);
            for (int i = 0; i < 2; i++) {
                // Two ripples per entity, half a cycle apart and offset by entity id so neighbours
                // do not pulse together; each grows outward and fades as k approaches 1.
                double k = (game * 0.03 + i * 0.5 + e.m_19879_() * 0.37) % 1.0;
                soft(b, on, e.m_20205_() * 0.55 + k * (0.7 + 0.5 * stir), 0.10, 20, PALE,
                    (float) (alpha * (0.16 + 0.2 * stir) * (1 - k)));
            }
        }
    }

    /** One raw vertex, bypassing the brush's reflection, for {@link #water}'s mesh. */
    private static void v(Brush b, Vec3 p, int rgb, float alpha) {
        // No alpha threshold and no reflection: the vertex goes straight to the consumer with the
        // brush's matrix.
        b.v.m_252986_(b.m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
            .m_85950_((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha).m_5752_();
    }

    /** Where a camera-relative point appears reflected in water lying at {@code level}, or null when the camera
     * is not above the water. */
    static Vec3 mirrored(Vec3 p, double level) {
        // level is camera-relative, so sub is the camera's height above the water and high is the
        // point's height above it, zero for points below.
        double sub = -level, high = Math.max(0, p.f_82480_ - level);
        // A camera less than 0.05 above the water, or below it, sees no reflection.
        if (sub <= 0.05) return null;
        // With the camera 2 above the water and a point 6 above it, t = 6 / 8 = 0.75 and x and z
        // shrink to a quarter. That is where the line from the camera to the point's mirror image,
        // 6 below the surface, meets the water; the result sits 0.012 above the surface.
        double t = high / (sub + high);
        return new Vec3(p.f_82479_ * (1 - t), level + 0.012, p.f_82481_ * (1 - t));
    }

    /** The floating lamps: nine ambient ones and one over each rain's target. After the return each splits
     * into two halves that drift apart and fade; a lamp away from the shaded pool gets a reflection. */
    private static void lamps(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 cast, Vec3 eye, double age,
                               double now, float partial, float alpha) {
        // No lamps before age 3 or with little void, and none 11 ticks after the return.
        if (age < 3 || alpha <= 0.02f) return;
        double under = Double.isNaN(c.returnAt) ? -1 : now - c.returnAt;
        if (under > 11) return;
        double waterLocal = waterLevel(c) - eye.f_82480_;
        // Reseeded from the cast's seed each frame, so lamps keep their places; the same generator
        // goes on to supply each lamp's phase and side.
        RandomSource r = RandomSource.m_216335_(c.seed * 31L + 7L);
        int ambient = 9;
        List<Vec3> at = new ArrayList<>();
        List<Double> born = new ArrayList<>();
        // Nine ambient lamps, evenly spaced around the cast with up to 0.5 rad of jitter, 2.6 to
        // 9.2 blocks out.
        for (int i = 0; i < ambient; i++) {
            double ang = i * Math.PI * 2 / ambient + r.m_188500_() * 0.5;
            double at2 = 2.6 + r.m_188500_() * 6.6;
            at.add(cast.m_82520_(Math.cos(ang) * at2, 0.05, Math.sin(ang) * at2));
            // i * 4 % ambient * 2.3 groups as ((i * 4) % 9) * 2.3, which staggers births in the
            // order 0, 4, 8, 3, 7, 2, 6, 1, 5 for i = 0..8. Lamp 1 is born at 3.5 + 9.2 = 12.7,
            // plus up to 1.5.
            born.add(3.5 + i * 4 % ambient * 2.3 + r.m_188500_() * 1.5);
        }
        Set<Integer> seen = new HashSet<>();
        for (RebirthClient.Rain rain : c.rains) {
            // One lamp per distinct rain target, placed over its head; targets the level cannot
            // resolve get none.
            if (!seen.add(rain.target())) continue;
            Entity e = mc.f_91073_.m_6815_(rain.target());
            if (e == null) continue;
            at.add(centre(e, eye, partial, 0).m_82520_(0, e.m_20206_() + 0.05, 0));
            // Born 2.5 ticks after the rain, measured in the cast's age.
            born.add(rain.at() - c.start + 2.5);
        }
        for (int i = 0; i < at.size(); i++) {
            double s = age - born.get(i);
            double phase = r.m_188500_() * Math.PI * 2, side = r.m_188500_() * Math.PI * 2;
            // phase and side are drawn before this skip, so each lamp's values stay fixed as
            // earlier lamps are born.
            if (s < 0) continue;
            // fly eases the lamp in over 14 ticks of its life.
            float fly = (float) RebirthChoreo.smooth(s / 14.0);
            // Lamps bob a little horizontally and rise by 0.2, plus 0.022 per tick, plus an eased
            // 0.35 over 16 ticks.
            Vec3 p = at.get(i).m_82520_(Math.sin(s * 0.11 + phase) * 0.1,
                0.20 + 0.022 * s + 0.35 * RebirthChoreo.smooth(s / 16.0),
                Math.cos(s * 0.09 + phase) * 0.08);
            // Lamps fade out close to the camera.
            float al = fly * alpha * (float) Mth.m_14008_((p.m_82553_() - 0.9) / 2.2, 0, 1);
            // The near fade is 0 within 0.9 of the camera and full at 3.1; a distance of 2.0 gives
            // 0.5.
            if (al <= 0.01f) continue;
            // Lamps come in three sizes by index and grow from 70% to full size as they fly.
            float scale = (0.9f + 0.12f * (i % 3)) * (0.7f + 0.3f * fly);
            double turn = i * 1.3 + s * 0.021 * (i % 2 == 0 ? 1 : -1);
            double weave = Math.sin(s * 0.17 + i) * 0.05;
            // Before the return the whole lamp is drawn, from fraction 0 to 1.
            if (under < 0) lamp(b, p, scale, al, 0, turn, weave, 0, 1);
            else {
                // After the return the lamp splits into an upper and a lower half drifting apart, with a brief
                // white flash across the split.
                Vec3 dir = new Vec3(Math.cos(side), 0, Math.sin(side));
                // The upper half fades with down and the lower half with down², so 5 ticks after
                // the return they stand at 0.5 and 0.25.
                float dur = 10f, down = (float) Math.max(0, 1 - under / dur);
                // The white flash across the split lasts 2.5 ticks and widens as it fades.
                float open = under < 2.5 ? (float) (1 - under / 2.5) : 0f;
                double inner = 0.03 + 0.05 * under;
                // The lower half stays level for 1.2 ticks and then sinks by 0.0075 × (under -
                // 1.2)², while the upper half rises 0.012 per tick; the halves part along dir.
                double h2 = Math.min(under, 1.2);
                Vec3 cloud = p.m_82549_(dir.m_82490_(inner * scale)).m_82520_(0, 0.012 * under, 0);
                Vec3 sink = p.m_82546_(dir.m_82490_(inner * 0.35 * scale)).m_82520_(0, -0.0075 * (under - h2) * (under - h2), 0);
                // The upper half is drawn from 0.5 to 1 with no weave, and the lower half from 0
                // to 0.5, so the lower half keeps the bulb and tail.
                lamp(b, cloud, scale, al * down, open, turn + under * 0.05, 0, 0.5, 1);
                lamp(b, sink, scale, al * down * down, open, turn - under * 0.03, weave, 0, 0.5);
                if (open > 0) {
                    double s2 = (0.34 + 0.5 * (1 - open)) * scale;
                    b.segment(p.m_82546_(dir.m_82490_(s2)), p.m_82549_(dir.m_82490_(s2)), 0.05f * open + 0.012f, WHITE, al * open, al * open);
                    b.segment(p.m_82546_(dir.m_82490_(s2 * 0.7)).m_82520_(0, -0.02, 0), p.m_82549_(dir.m_82490_(s2 * 0.8)).m_82520_(0, -0.02, 0), 0.012f, RED, al * open, al * open);
                }
            }
            // Its reflection in the water, unless this brush already reflects or the shader draws the pool.
            Vec3 mirror = b.wet() || c == SHADED ? null : mirrored(p, waterLocal);
            // Reflections more than 11.7 blocks from the pool centre are not drawn.
            if (mirror != null && horizontal(mirror, cast) < 11.7) {
                // A vertical streak runs from the lamp's reflection to the reflection of a point
                // 0.9 × scale above it, fading to nothing.
                Vec3 seen2 = mirrored(p.m_82520_(0, 0.9 * scale, 0), waterLocal);
                if (seen2 != null) {
                    b.segment(mirror, seen2, 0.16f * scale, WHITE, al * 0.34f, 0);
                    b.dot(mirror, 0.07 * scale, RED, al * 0.7f);
                }
            }
        }
    }

    /** Seam alpha: brighter on faces turned toward the camera. */
    private static float rim(float al, double facing) {
        // facing is the face's pl value: seams on faces turned toward the camera get 90% of the
        // alpha, others 40%.
        return al * (facing > 0 ? 0.9f : 0.4f);
    }

    /**
     * Distance in the horizontal plane, ignoring y.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_, dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** One four-faced lamp drawn between fractions {@code t0} and {@code t1} of its height, turned by
     * {@code turn}; {@code pulse} whitens it. A lamp drawn from its bottom also gets a bulb and a hanging tail. */
    private static void lamp(Brush b, Vec3 p, float scale, float alpha, float pulse, double turn, double weave,
                             double t0, double t1) {
        // Near-invisible lamps write nothing.
        if (alpha <= 0.004f) return;
        int q = 4; // faces
        // The lamp narrows from mouthR at the top to throatR at the bottom, over a height of ±ride
        // around p.
        double mouthR = 0.20 * scale, throatR = 0.15 * scale;
        double ride = 0.34 * scale;
        // corner points at the lower and upper cut heights
        Vec3[] lo = new Vec3[q], hi = new Vec3[q];
        // Corners sit at 45° to turn and at √2 times the radius, so each face's midpoint is that
        // radius from the axis. t0 and t1 pick the cut's heights between -ride and +ride and its
        // radii, through Mth.m_14139_.
        for (int i = 0; i < q; i++) {
            double ang = turn + i * Math.PI / 2 + Math.PI / 4;
            Vec3 o = new Vec3(Math.cos(ang), 0, Math.sin(ang)).m_82490_(Math.sqrt(2));
            lo[i] = p.m_82549_(o.m_82490_(Mth.m_14139_(t0, throatR, mouthR))).m_82520_(0, Mth.m_14139_(t0, -ride, ride), 0);
            hi[i] = p.m_82549_(o.m_82490_(Mth.m_14139_(t1, throatR, mouthR))).m_82520_(0, Mth.m_14139_(t1, -ride, ride), 0);
        }
        // paper points from the lamp to the camera; a lamp at the camera falls back to Z.
        Vec3 look = p.m_82490_(-1);
        Vec3 paper = look.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : look.m_82541_();
        // faces sorted back to front by how far they turn toward the camera
        Integer[] order = {0, 1, 2, 3};
        double[] pl = new double[q];
        // pl[i] is the horizontal part of paper along the outward direction of face i, the face
        // between corners i and i + 1.
        for (int i = 0; i < q; i++) { double ang = turn + (i + 1) * Math.PI / 2; pl[i] = Math.cos(ang) * paper.f_82479_ + Math.sin(ang) * paper.f_82481_; }
        // Sorting by pl ascending draws faces turned away first and faces turned toward the camera
        // last.
        Arrays.sort(order, (x, y) -> Double.compare(pl[x], pl[y]));
        // pulse thickens the seams.
        float seamA = 0.013f * scale + 0.02f * pulse;
        // Paleness falls from 0.46 at the bottom to 0.10 at the top, taken at the cut's two
        // heights.
        float frontPale = (float) (0.46 - 0.36 * t0), backPale = (float) (0.46 - 0.36 * t1);
        for (int i : order) {
            // j wraps 3 back to 0, so the fourth face closes the square.
            int j = (i + 1) & 3;
            // Faces turned toward the camera are brighter: pl 1 gives 0.92, while faces turned
            // away get 0.26.
            float front = pl[i] > 0 ? 0.52f + 0.4f * (float) pl[i] : 0.26f;
            b.band(lo[i], lo[j], hi[j], hi[i], pulse > 0 ? WHITE : PALE,
                (frontPale * front + 0.4f * pulse) * alpha, (backPale * front + 0.3f * pulse) * alpha);
            float cut = rim(alpha, pl[i]);
            // The red glow covers the part of the slice below mid-height. sub is mid-height as a
            // fraction of the slice: 0.5 for a whole lamp and 1 for the lower half; the upper
            // half, with t0 = 0.5, gets none.
            if (t0 < 0.5) { // a red glow on the lower half of each face, up to mid-height
                double sub = (0.5 - t0) / (t1 - t0);
                Vec3 cl = lo[i].m_82549_(hi[i].m_82546_(lo[i]).m_82490_(sub));
                Vec3 cr = lo[j].m_82549_(hi[j].m_82546_(lo[j]).m_82490_(sub));
                b.band(lo[i], lo[j], cr, cl, RED, 0.6f * front * alpha * (float) (1 - t0 * 2), 0);
                b.segment(cl, cr, seamA * 0.6f, PALE, cut * 0.6f, cut * 0.6f);
            }
            // Vertical seams are drawn on every slice. The top rim is drawn only when the slice
            // reaches the top, and the bottom rim only when it starts at the bottom.
            b.segment(lo[i], hi[i], seamA, WHITE, cut, cut);
            if (t1 >= 1) b.segment(hi[i], hi[j], seamA, WHITE, cut, cut);
            if (t0 <= 0) b.segment(lo[i], lo[j], seamA * 0.8f, PALE, cut, cut);
        }
        // Only a slice starting at the bottom gets the bulb and tail.
        if (t0 > 0) return;
        // The bulb and the tail hanging beneath.
        Vec3 bulb = p.m_82520_(0, -ride * 0.72, 0);
        // The bulb is a red dot with a smaller white one inside it, both swelling with pulse.
        b.dot(bulb, 0.06 * scale * (1 + pulse), RED, alpha);
        b.dot(bulb, 0.022 * scale * (1 + pulse), WHITE, alpha * 0.9f);
        Vec3 pinch = p.m_82520_(0, -ride, 0);
        // The tail hangs 0.36 × scale below the pinch, swung sideways by weave in the turn
        // direction.
        Vec3 hang = pinch.m_82520_(Math.cos(turn) * weave, -0.36 * scale, Math.sin(turn) * weave);
        b.segment(pinch, pinch.m_82520_(0, -0.08 * scale, 0), 0.006f, PALE, alpha * 0.7f, alpha * 0.7f);
        b.segment(pinch.m_82520_(0, -0.08 * scale, 0), hang, 0.034f * scale, RED, alpha * 0.85f, alpha * 0.55f);
    }

    /** Red rain falling around a cast, slowing to still drops as the show stills, with splashes where it lands;
     * after the return the drops rise and fade. */
    private static void rain(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 cast, Vec3 eye, double age,
                             float alpha) {
        // No rain without void. Drop positions are stored in world coordinates per cast and made
        // camera-relative when drawn.
        if (alpha <= 0.01f) return;
        // Built once per cast from its seed and reused every frame until the cast leaves CASTS;
        // the ground heights read here are not refreshed while the entry lives.
        Drop[] drops = GROUND.computeIfAbsent(c, k -> {
            Drop[] out = new Drop[DROPS];
            RandomSource r = RandomSource.m_216335_(k.seed);
            for (int i = 0; i < out.length; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                // The square root spreads drops evenly over the area of a 14-block disc.
                double rad = Math.sqrt(r.m_188500_()) * 14;
                double x = k.origin.f_82479_ + Math.cos(ang) * rad;
                double z = k.origin.f_82481_ + Math.sin(ang) * rad;
                // the ground's top, but no lower than six blocks under the cast
                double floor = Math.max(mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                    Mth.m_14107_(x), Mth.m_14107_(z)), k.origin.f_82480_ - 6);
                // Drops whose ground lies within 0.75 of the cast's height and within 11.6 blocks
                // of its centre count as on the pool.
                boolean liquid = Math.abs(floor - k.origin.f_82480_) < 0.75 && rad < 11.6;
                // Drops over the pool land on its surface.
                if (liquid) floor = waterLevel(k);
                float size = r.m_188501_();
                // phase lies in 0..16 to match the fall span; length runs 0.32 to 1.17, width
                // 0.009 to 0.02 and pace 1.05 to 1.55. Length and width both grow with the same
                // random size.
                out[i] = new Drop(x, z, floor, r.m_188500_() * 16, 0.32f + 0.85f * size * size, 0.009f + 0.011f * size,
                    1.05 + 0.5 * r.m_188500_(), liquid);
            }
            return out;
        });
        // The wind drift is a horizontal vector of length 0.09 taken from the cast's yaw.
        Vec3 drift = new Vec3(-Mth.m_14031_(c.yaw * 0.017453292f), 0,
            Mth.m_14089_(c.yaw * 0.017453292f)).m_82490_(0.09);
        // Height each drop falls through.
        double span = 16.0;
        double game = RebirthShow.clock(age);
        float quiet = RebirthShow.stillness(age);
        // dry is the time since the return, measured at c.start + age, the same time later passed
        // to waterAlpha.
        double dry = Double.isNaN(c.returnAt) ? -1 : (c.start + age) - c.returnAt;
        // Nine ticks after the return the rain is gone.
        if (dry > 9) return;
        float fed = waterAlpha(c, c.start + age);
        for (int i = 0; i < drops.length; i++) {
            Drop s = drops[i];
            // t is how far the drop has fallen in its 16-block cycle: game 20, pace 1.2 and phase
            // 5 give 29 % 16 = 13, so the drop is 3 above its floor.
            double t = (game * s.pace + s.phase) % span;
            Vec3 p = new Vec3(s.x - eye.f_82479_, s.floor + span - t - eye.f_82480_, s.z - eye.f_82481_);
            // nearness maps width 0.009..0.02 onto 0.5..0.9, multiplies by alpha, and fades drops
            // within 1.5 to 4.5 blocks of the camera.
            float nearness = (0.5f + 0.4f * (s.width - 0.009f) / 0.011f) * alpha * (float) Mth.m_14008_((p.m_82553_() - 1.5) / 3.0, 0, 1);
            // At full stillness, streaks keep 20% of their length.
            double drawn = s.length * (1 - 0.8 * quiet); // shorter streaks the stiller it is
            if (dry >= 0) {
                // After the return, drops rise and spread away from the cast's centre.
                Vec3 seenFrom = p.m_82546_(cast).m_82542_(1, 0, 1);
                // A drop straight above the centre uses X as its outward direction.
                Vec3 outward = seenFrom.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : seenFrom.m_82541_();
                Vec3 rise = new Vec3(0, drawn * 0.5 + 0.06, 0);
                // Drops spread outward at 0.12 to 0.20 per tick, depending on i % 5, and fade to
                // zero at 9 ticks.
                double s2 = dry * (0.12 + 0.02 * (i % 5));
                float fade = nearness * (float) (1 - dry / 9.0);
                b.segment(p.m_82549_(rise).m_82549_(outward.m_82490_(s2)),
                    p.m_82549_(rise.m_82490_(2)).m_82549_(outward.m_82490_(s2 * 1.4)), s.width, RED, fade, 0);
                b.segment(p.m_82549_(outward.m_82490_(-s2 * 0.4)),
                    p.m_82549_(rise.m_82490_(0.6)).m_82549_(outward.m_82490_(-s2 * 0.2)), s.width, RED, fade, 0);
            } else {
                // A streak of rain: its head leads below its tail, so the direction of the fall is legible.
                b.segment(p.m_82549_(drift.m_82490_(-3f * (1 - quiet) * s.length / 0.55f)).m_82520_(0, drawn, 0), p,
                    s.width * (1 + 0.5f * quiet), RED, quiet > 0.5f ? nearness : 0, nearness);
                // The streak's tail is transparent unless quiet is above 0.5, and above 0.3 a dot
                // marks the head.
                if (quiet > 0.3f) b.dot(p, s.width * 1.5, RED, nearness * quiet);
                // t divided by pace is the time since the drop's cycle last wrapped, which is when
                // it last reached its floor.
                double since = t / s.pace; // time since landing
                // A splash where the drop last landed.
                if (b.wet() || quiet >= 0.2f || since >= 4 || (game * s.pace + s.phase) < span) continue;
                // Splashes are skipped for a wet brush, when quiet is 0.2 or more, once 4 ticks
                // have passed, and during a drop's first fall, before it has landed.
                Vec3 rest = new Vec3(s.x - eye.f_82479_, s.floor + 0.02 - eye.f_82480_, s.z - eye.f_82481_);
                float fed2 = alpha * (float) (1 - since / 4) * (float) Mth.m_14008_((rest.m_82553_() - 1.2) / 2.5, 0, 1);
                // The ring is left out only for drops on the shaded pool while the pool is at
                // least half strong, where the shader shows the water.
                if (!s.onWater || c != SHADED || fed < 0.5f) soft(b, rest, 0.05 + since * 0.09, 0.05, 10, PALE, 0.34f * fed2);
                for (int k = 0; k < 3; k++) {
                    // Three arms 120° apart, turned per drop by i × 2.399, so neighbouring
                    // splashes differ.
                    double ang = i * 2.399 + k * 2.094;
                    double radd = 0.04 + since * (0.045 + 0.012 * k);
                    // Arm height rises and falls: for k = 0, 0.085s - 0.03s² peaks near s = 1.4
                    // and turns negative after about 2.83, when the arm is skipped.
                    double up = since * (0.085 + 0.02 * k) - 0.03 * since * since;
                    if (up < 0) continue;
                    Vec3 tip = rest.m_82520_(Math.cos(ang) * radd, up, Math.sin(ang) * radd);
                    b.segment(rest.m_82520_(Math.cos(ang) * (radd - 0.03), Math.max(0, up - 0.05 + 0.03 * since),
                        Math.sin(ang) * (radd - 0.03)), tip, s.width * 0.9f, RED, 0, 0.9f * fed2);
                }
            }
        }
    }

    /** One rain's cut through its target, drawn where the target stands now. */
    private static void cut(Brush b, Minecraft mc, RebirthClient.Cast c, RebirthClient.Rain r, Vec3 eye,
                            double now, float partial) {
        // Rains stamped later than now are not drawn yet.
        double age = now - r.at();
        if (age < 0) return;
        // A negative target, or one the level cannot find, falls back to the rain's stored base
        // and height.
        Entity e = r.target() >= 0 ? mc.f_91073_.m_6815_(r.target()) : null;
        Vec3 at = e != null ? centre(e, eye, partial, 0) : rel(r.base(), eye);
        // half holds the full height; mid sits at half of it.
        double half = e != null ? e.m_20206_() : r.height(); // without a target, the rain's own base and height
        // Reseeded from the rain's seed each frame, so the lean and the scatter below stay steady.
        RandomSource rand = RandomSource.m_216335_(r.seed());
        // Rain index 0 leans -0.28 rad, index 1 stands upright and index 2 leans +0.28, each with
        // up to ±0.06 of jitter.
        double lean = (r.index() - 1) * 0.28 + (rand.m_188500_() - 0.5) * 0.12;
        Vec3[] ax = facing(at.m_82520_(0, half * 0.5, 0));
        Vec3 line = new Vec3(0, 1, 0).m_82490_(Math.cos(lean)).m_82549_(ax[0].m_82490_(Math.sin(lean))).m_82541_();
        Vec3 mid = at.m_82520_(0, half * 0.5, 0);
        // The cut reaches 0.8 past half the height at each end.
        double reach = half * 0.5 + 0.8;
        double settled = Double.isNaN(c.returnAt) ? -1 : now - c.returnAt;
        // Ten ticks after the return the cut is gone.
        if (settled > 10) return;
        if (settled >= 0) { // after the return the line breaks into pieces that scatter and sink
            for (int i = 0; i < 5; i++) {
                // Five pieces, each 82% of a fifth of the line, leaving gaps between them; each
                // drifts sideways and sinks by 0.02 × settled².
                double from = -reach + i * (2 * reach / 5), to = from + 2 * reach / 5 * 0.82;
                Vec3 drop = ax[0].m_82490_((rand.m_188500_() - 0.5) * 0.25 * settled).m_82520_(0, -0.02 * settled * settled, 0);
                b.hairline(mid.m_82549_(line.m_82490_(from)).m_82549_(drop), mid.m_82549_(line.m_82490_(to)).m_82549_(drop),
                    0.020f, RED, fade(settled, 10));
            }
            return;
        }
        // A line from the caster to just past the target.
        Entity caster = mc.f_91073_.m_6815_(c.caster);
        // The tether needs both the caster and the target and lasts 4 ticks.
        if (caster != null && e != null && age < 4) {
            Vec3 from = centre(caster, eye, partial, 0.55);
            Vec3 to = centre(e, eye, partial, 0.55);
            Vec3 flat = to.m_82546_(from).m_82542_(1, 0, 1);
            // The end is pushed horizontally past the target by half its m_20205_ plus 0.8; when
            // caster and target line up vertically, it ends at the target.
            Vec3 end = flat.m_82556_() < 1e-4 ? to : to.m_82549_(flat.m_82541_().m_82490_(e.m_20205_() * 0.5 + 0.8));
            float fade = (float) (1 - age / 4);
            b.hairline(from, end, 0.012f, WHITE, fade * 0.8f);
            b.segment(from.m_82520_(0, -0.03, 0), end.m_82520_(0, -0.03, 0), 0.007f, RED, fade, fade * 0.4f);
        }
        // The cut opens from the middle over 0.7 ticks, and a wide white flash covers it for the
        // first 1.2.
        double grow = Mth.m_14008_(age / 0.7, 0, 1);
        if (age < 1.2) b.hairline(mid.m_82549_(line.m_82490_(-reach * grow)), mid.m_82549_(line.m_82490_(reach * grow)),
            0.07f, WHITE, (float) (1 - age / 1.2));
        // the cut: red, with a white core
        b.hairline(mid.m_82549_(line.m_82490_(-reach * grow)), mid.m_82549_(line.m_82490_(reach * grow)), 0.028f, RED, 1);
        // The white core spans 90% of the red cut.
        b.segment(mid.m_82549_(line.m_82490_(-reach * grow * 0.9)), mid.m_82549_(line.m_82490_(reach * grow * 0.9)), 0.008f, WHITE, 0.9f, 0.9f);
        // Arcs on to every other entity the rain reached.
        if (r.spent() > 0 && age < 7 && e != null) {
            // Arcs need a spent rain, an age under 7 and a present target. r2 is reseeded by whole
            // two-tick steps of age, so the arcs re-roll every two ticks.
            Vec3 from = centre(e, eye, partial, 0.6);
            RandomSource r2 = RandomSource.m_216335_(r.seed() + (long) (age / 2) * 101);
            for (int id : r.reached()) {
                // The target itself gets no arc.
                if (id == r.target()) continue;
                Entity n = mc.f_91073_.m_6815_(id);
                if (n != null) arc(b, from, centre(n, eye, partial, 0.6), r2, fade(age, 7));
            }
        }
    }

    private static void arc(Brush b, Vec3 a, Vec3 c, RandomSource r, float alpha) {
        int n = 9;
        Vec3[] pts = new Vec3[n];
        Vec3 span = c.m_82546_(a);
        Vec3[] ax = facing(a.m_82549_(c).m_82490_(0.5));
        for (int i = 0; i < n; i++) {
            double t = i / (double) (n - 1);
            // The bow is zero at both ends and peaks mid-span at 12% of the length, capped at 0.7,
            // so a 3-block arc bows up to 0.36.
            double bow = Math.sin(t * Math.PI) * Math.min(0.7, span.m_82553_() * 0.12);
            pts[i] = a.m_82549_(span.m_82490_(t))
                .m_82549_(ax[1].m_82490_((r.m_188500_() - 0.5) * bow * 2))
                .m_82549_(ax[0].m_82490_((r.m_188500_() - 0.5) * bow));
        }
        // A red polyline with a thin white core along the same points.
        b.polyline(pts, 0.022f, RED, alpha);
        for (int i = 0; i + 1 < n; i++) b.segment(pts[i], pts[i + 1], 0.006f, WHITE, alpha * 0.85f, alpha * 0.85f);
    }

    /** After the return: a horizontal stroke growing across each entity the cast cut. */
    private static void giveBack(Brush b, Minecraft mc, RebirthClient.Cast c, Vec3 cast, Vec3 eye, double now,
                                  float partial) {
        // from is the time since the return; strokes show from 0 to 14 ticks.
        double from = now - c.returnAt;
        if (from < 0 || from > 14) return;
        float alpha = from < 3 ? 1f : fade(from - 3, 11);
        // c.cut lists entity ids; missing ones and the camera entity in first person are skipped.
        for (int id : c.cut) {
            Entity e = mc.f_91073_.m_6815_(id);
            if (e == null || ownView(mc, e)) continue;
            Vec3 at = centre(e, eye, partial, 0.55);
            // along is horizontal and perpendicular to the line from the cast centre to the
            // entity; an entity at the centre uses X for that line.
            Vec3 flat = at.m_82546_(cast).m_82542_(1, 0, 1);
            if (flat.m_82556_() < 1e-4) flat = new Vec3(1, 0, 0);
            Vec3 along = new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82541_();
            // grows outward from the centre on both sides
            double reach = (0.6 + e.m_20205_() * 0.8) * Mth.m_14008_(from / 1.2, 0, 1);
            // The stroke reaches 0.6 + m_20205_ × 0.8 on each side after 1.2 ticks.
            b.hairline(at.m_82546_(along.m_82490_(reach)), at.m_82549_(along.m_82490_(reach)), 0.030f, RED, alpha);
            b.segment(at.m_82546_(along.m_82490_(reach * 0.85)), at.m_82549_(along.m_82490_(reach * 0.85)), 0.009f, WHITE, alpha, alpha);
        }
    }

    // Parries

    private static void drawParries(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        for (RebirthClient.Parry p : RebirthClient.PARRIES) {
            double age = now - p.at();
            // Parries last 12 ticks; a defender the level cannot find draws nothing.
            if (age < 0 || age > 12) continue;
            Entity me = mc.f_91073_.m_6815_(p.defender());
            if (me == null) continue;
            // forward is m_20252_(partial) with y removed; when that leaves almost nothing, the
            // parry is skipped.
            Vec3 forward = me.m_20252_(partial).m_82542_(1, 0, 1);
            if (forward.m_82556_() < 1e-4) continue;
            forward = forward.m_82541_();
            // in front of the defender, in the vertical plane across its view
            Vec3 c = centre(me, eye, partial, 0.62).m_82549_(forward.m_82490_(0.62));
            // s is horizontal and across forward; together with u it spans the vertical plane the
            // disc lies in.
            Vec3 s = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
            Vec3 u = new Vec3(0, 1, 0);
            float rise = (float) Mth.m_14008_(age / 6.0, 0, 1);
            float fade = fade(age, 12);
            // the disc and rings are not drawn in the defender's own first-person view
            boolean mine = ownView(mc, me);
            // The disc and rings are skipped in the defender's own first-person view.
            if (!mine) {
            // A white disc fading out in front of the defender.
            float tighten = fade(age, 4.5f);
            // 28 wedges, each a band whose first edge collapses to the centre, fading from 0.9 at
            // the centre to 0.35 at the 0.5 rim, all over 4.5 ticks.
            int sides = 28;
            for (int i = 0; i < sides; i++) {
                double a0 = i * Math.PI * 2 / sides, a1 = (i + 1) * Math.PI * 2 / sides;
                Vec3 e0 = c.m_82549_(s.m_82490_(Math.cos(a0) * 0.5)).m_82549_(u.m_82490_(Math.sin(a0) * 0.5));
                Vec3 e1 = c.m_82549_(s.m_82490_(Math.cos(a1) * 0.5)).m_82549_(u.m_82490_(Math.sin(a1) * 0.5));
                b.band(c, c, e1, e0, WHITE, 0.9f * tighten, 0.35f * tighten);
            }
            // Two rings spreading out from it.
            float blaze = 1 - (1 - rise) * (1 - rise);
            // blaze eases out over 6 ticks. The white ring spreads from 0.5 to 1.2 and widens, and
            // the pale ring from 0.5 to 0.8.
            swell(b, c, s, u, 0.5 + 0.7 * blaze, 0.10 + 0.2 * rise, 40, WHITE, fade * 0.5f);
            swell(b, c, s, u, 0.5 + 0.3 * rise, 0.06, 40, PALE, fade * 0.35f);
            }
            // A tapered white wedge from the defender to the point of contact.
            Vec3 hit = rel(p.point(), eye);
            if (age < 6) {
                // a starts at 0.3 of the fade, reaches full strength after 0.6 ticks, and follows
                // a 6-tick fade.
                float a = fade(age, 6) * (float) Mth.m_14008_(age / 0.6, 0.3, 1);
                // in first person the wedge starts a quarter of the way toward the point, and narrower
                Vec3 pivot = mine ? c.m_82549_(hit.m_82546_(c).m_82490_(0.25)) : c;
                // across is built from the wedge's direction and its camera-relative midpoint, as
                // in Brush.segment, so the width lies across the view; a near-zero result draws
                // nothing.
                Vec3 across = hit.m_82546_(pivot).m_82537_(pivot.m_82549_(hit).m_82490_(0.5));
                if (across.m_82556_() > 1e-8) {
                    Vec3 w = across.m_82541_();
                    // In first person the wedge is 0.12 wide with an invisible pivot; otherwise it
                    // is 0.42 wide, narrowing to 0.21.
                    double wide = mine ? 0.12 : 0.42 * (1 - 0.5 * rise);
                    double deep = 0.07;
                    float shine = mine ? 0f : 0.55f * a;
                    // Each side writes four raw vertices (pivot, hit, tip, hilt) straight to the
                    // consumer, bypassing reflection and the alpha threshold. The colour 0.957,
                    // 0.957, 0.949 is WHITE's channels, 244/255 and 242/255.
                    for (int side = -1; side <= 1; side += 2) {
                        Vec3 hilt = pivot.m_82549_(w.m_82490_(wide * side));
                        Vec3 tip = hit.m_82549_(w.m_82490_(deep * side));
                        b.v.m_252986_(b.m, (float) pivot.f_82479_, (float) pivot.f_82480_, (float) pivot.f_82481_)
                            .m_85950_(0.957f, 0.957f, 0.949f, shine).m_5752_();
                        b.v.m_252986_(b.m, (float) hit.f_82479_, (float) hit.f_82480_, (float) hit.f_82481_)
                            .m_85950_(0.957f, 0.957f, 0.949f, 0.7f * a).m_5752_();
                        b.v.m_252986_(b.m, (float) tip.f_82479_, (float) tip.f_82480_, (float) tip.f_82481_)
                            .m_85950_(0.957f, 0.957f, 0.949f, 0f).m_5752_();
                        b.v.m_252986_(b.m, (float) hilt.f_82479_, (float) hilt.f_82480_, (float) hilt.f_82481_)
                            .m_85950_(0.957f, 0.957f, 0.949f, 0f).m_5752_();
                    }
                    // A centre line runs from the pivot's shine to full a at the point of contact.
                    b.segment(pivot, hit, 0.020f, WHITE, shine, a);
                }
            }
            if (age < 9) {
                // Sparks thrown off the point of contact, tumbling and falling.
                RandomSource r = RandomSource.m_216335_(((long) (p.at() * 23)) ^ p.attacker());
                // Seeded from the parry's time and attacker, so the sparks repeat exactly on every
                // frame.
                Vec3[] ax = facing(hit);
                float fade2 = fade(age, 9);
                for (int i = 0; i < 9; i++) {
                    double ang = r.m_188500_() * Math.PI * 2;
                    double speed = 0.1 + r.m_188500_() * 0.12;
                    // tw is the spark's spin, with alternate sparks turning opposite ways.
                    double tw = r.m_188500_() * Math.PI * 2 + age * (0.25 + r.m_188500_() * 0.5) * (i % 2 == 0 ? 1 : -1);
                    double len = 0.05 + r.m_188500_() * 0.07;
                    // Sparks slow as age grows and fall by 0.004 × age² along the second axis,
                    // which is 0.324 at age 9.
                    double rad = 0.12 + speed * age * (1 - age / 22.0);
                    Vec3 base = hit.m_82549_(ax[0].m_82490_(Math.cos(ang) * rad))
                        .m_82549_(ax[1].m_82490_(Math.sin(ang) * rad - 0.004 * age * age));
                    Vec3 d1 = ax[0].m_82490_(Math.cos(tw)).m_82549_(ax[1].m_82490_(Math.sin(tw)));
                    Vec3 d2 = ax[0].m_82490_(-Math.sin(tw)).m_82549_(ax[1].m_82490_(Math.cos(tw)));
                    // Each spark is a small four-cornered shard; every third one is red.
                    b.quad(base.m_82549_(d1.m_82490_(len * 1.5)), base.m_82549_(d2.m_82490_(len * 0.5)),
                        base.m_82546_(d1.m_82490_(len * 0.8)), base.m_82546_(d2.m_82490_(len * 0.45)),
                        (i % 3 == 0) ? RED : WHITE, fade2 * 0.9f);
                }
                // The red dot at the contact shrinks over 5 ticks.
                if (age < 5) b.dot(hit, 0.06 * (1 - age / 5.0), RED, 0.9f);
            }
        }
    }

    /** A soft ring in the plane of {@code a} and {@code bb}. */
    private static void swell(Brush b, Vec3 c, Vec3 a, Vec3 bb, double r, double band, int n, int color, float alpha) {
        // Like soft() but in the plane of a and bb, which need unit length and a right angle
        // between them for a round ring.
        if (alpha <= 0.004f) return;
        double rin = Math.max(0, r - band), rout = r + band;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
            Vec3 oa = a.m_82490_(Math.cos(a0)).m_82549_(bb.m_82490_(Math.sin(a0)));
            Vec3 ob = a.m_82490_(Math.cos(a1)).m_82549_(bb.m_82490_(Math.sin(a1)));
            Vec3 e0 = c.m_82549_(oa.m_82490_(r)), e1 = c.m_82549_(ob.m_82490_(r));
            b.band(e0, e1, c.m_82549_(ob.m_82490_(rin)), c.m_82549_(oa.m_82490_(rin)), color, alpha, 0);
            b.band(e0, e1, c.m_82549_(ob.m_82490_(rout)), c.m_82549_(oa.m_82490_(rout)), color, alpha, 0);
        }
    }

    // Glints: short white sparks thrown from each hit.

    private static void drawGlints(Brush b, Minecraft mc, Vec3 eye, double now, float partial) {
        for (RebirthClient.Hit hit : RebirthClient.HITS) {
            double age = now - hit.at();
            // Glints last 3 ticks.
            if (age < 0 || age > 3) continue;
            Vec3 p = rel(hit.point(), eye);
            // Seeded with a multiplier of 17, so the glints do not share the hit sketches' random
            // sequence.
            RandomSource r = RandomSource.m_216335_(((long) (hit.at() * 17)) ^ hit.wielder());
            Vec3[] ax = facing(p);
            for (int i = 0; i < 5; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                Vec3 dir = ax[0].m_82490_(Math.cos(ang)).m_82549_(ax[1].m_82490_(Math.sin(ang)));
                // Each glint starts 0.08 out and moves 0.22 per tick. Its length of 0.22 shrinks
                // to nothing at age 3, and it fades toward its outer end.
                double d = 0.08 + age * 0.22;
                b.segment(p.m_82549_(dir.m_82490_(d)), p.m_82549_(dir.m_82490_(d + 0.22 * (1 - age / 3))),
                    0.012f, WHITE, (float) (1 - age / 3), 0);
            }
        }
    }

    // First person

    /** A first-person blade point, in sixteenths, to blocks: shifted down by {@code eyeY}, Z flipped. */
    private static Vec3 cam(Vector3f local, float eyeY) {
        // Example: local (0, 24, 32) with eyeY 24 gives (0, 0, -2).
        return new Vec3(local.x / 16.0, (local.y - eyeY) / 16.0, -local.z / 16.0);
    }

    /** The first-person slash shapes and, while casting, the blade lightning, then the shapes' glow. */
    static void firstPerson(PoseStack pose, MultiBufferSource bufs, Player p, RebirthPresentation.FpFrame frame,
                             double now, float partial, float eyeY) {
        // A player without presentation state draws nothing.
        RebirthPresentation.State s = RebirthPresentation.peek(p.m_19879_());
        if (s == null) return;
        Matrix4f m = pose.m_85850_().m_252922_();
        // The caller's pose and buffers are used, and nothing here ends a batch.
        Brush b = new Brush(bufs.m_6299_(Types.LINES), m);
        List<RebirthSlash.Shape> shapes = RebirthSlash.view(p, now, partial, eyeY);
        // First-person shapes are drawn at factor 0.6, against 1 in the world passes.
        for (RebirthSlash.Shape y : shapes) RebirthSlash.draw(b, y, 0.6f);
        if (s.mode == RebirthPresentation.Mode.CAST) {
            Vector3f[] plane = RebirthPresentation.fpBladeAt(p.m_19879_(), now, s.mode, partial);
            // The blade lightning uses the same seeding as the third-person bolt, so it changes
            // shape on the same two-unit steps of now.
            if (plane != null) bladeLightning(b, cam(plane[0], eyeY), cam(plane[1], eyeY), p.m_19879_(), now);
        }
        // The glow consumer is requested after all the line drawing here.
        Brush g = new Brush(bufs.m_6299_(Types.GLOW), m);
        for (RebirthSlash.Shape y : shapes) RebirthSlash.glow(g, y);
    }

    // lifecycle

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        /**
         * Registered on the mod bus, unlike the outer class.
         */
        private Reload() {}

        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // On each client resource reload, the void and water shader state is reset.
            event.registerReloadListener((ResourceManagerReloadListener) rm -> {
                RebirthVoid.reset();
                RebirthWater.reset();
            });
        }
    }
}
