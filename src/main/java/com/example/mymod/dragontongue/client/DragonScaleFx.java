/*
 * Draws four kinds of timed client effect: shells of scales around mobs or at fixed points, rune
 * circles on the ground, short shots, and bursts of flying scales. The static calls (raise,
 * struck, broke, fade, watch, rune, burst, shot, spark, endAt, clear) only add entries to, or edit
 * entries in, four static lists, all stamped with game ticks. Each frame at the AFTER_WEATHER
 * stage, render walks the lists, drops entries whose time is over, and builds quads into two
 * buffers: PLATE for fills and thin outlines, EDGE for wide glowing strips. Every entry is drawn
 * from its stored ticks and game time plus partial tick alone, so a frame never changes an entry
 * except by removing it.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.Bloom;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client effects for the dragon's scale shells, rune circles, shots and sparks. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class DragonScaleFx {

    static {
        // Hands onRender to ShaderCompat for its late pass, besides the event-bus subscription;
        // render begins with ShaderCompat.skipStage, which can turn either call away.
        ShaderCompat.replayInLatePass(DragonScaleFx::onRender);
    }

    /**
     * Both types are built once, when the class loads, and are the only keys BUFFERS has its own
     * builder for.
     */
    private static final RenderType PLATE = Types.plate();
    private static final RenderType EDGE = Types.edge();
    /**
     * A dedicated buffer source with a 32768-size builder each for PLATE and EDGE, plus a 256-size
     * fallback; render flushes both named types in its finally block, so nothing is carried into
     * the next frame.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(PLATE, new BufferBuilder(32768), EDGE, new BufferBuilder(32768)),
            new BufferBuilder(256));

    // Shell kinds.
    static final int SHIELD = 0;
    /**
     * ARMOUR is the only kind drawn in the close, back-culled style; SHIELD and WATCH both take
     * the shield look in the shell draw.
     */
    static final int ARMOUR = 1;
    static final int WATCH = 2;

    /**
     * RGB triples in 0..1, shared by every draw call; the heat blends return these arrays
     * themselves when not hot, so they must never be written to.
     */
    private static final float[] AMBER = {1f, 0.56f, 0.2f};
    private static final float[] BRONZE = {0.62f, 0.36f, 0.14f};
    private static final float[] PALE = {1f, 0.84f, 0.56f};
    private static final float[] EMBER = {1f, 0.42f, 0.14f};
    private static final float[] GOLD = {1f, 0.66f, 0.28f};
    private static final float[] WHITE = {1f, 0.95f, 0.86f};

    /**
     * Entries stay in these lists until render finds their time over and removes them, or until
     * clear empties them all.
     */
    private static final List<Shell> SHELLS = new ArrayList<>();
    private static final List<Rune> RUNES = new ArrayList<>();
    private static final List<Shot> SHOTS = new ArrayList<>();
    private static final List<Spark> SPARKS = new ArrayList<>();

    /** Render types for the scale fills and their glowing edges. */
    private static final class Types extends RenderType {
        /**
         * Subclassing lets plate() and edge() name the inherited state constants unqualified; this
         * constructor only forwards to super.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        /**
         * Translucent quads in the shared vertex format; plate and edge differ only in the
         * m_110685_ state and in edge also taking Bloom.output().
         */
        static RenderType plate() {
            return RenderType.m_173215_("dragon_tongue_scale_plate", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType edge() {
            return RenderType.m_173215_("dragon_tongue_scale_edge", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 32768, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110675_(Bloom.output()).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /** One shell, worn by a mob or fixed in place. */
    private static final class Shell {
        /**
         * Id of the mob the shell follows, or -1 for a fixed shell made by watch.
         */
        final int entityId;
        final int kind;
        final int seed;
        /**
         * Tick the shell rose; scales appear row by row from here.
         */
        final long start;
        /**
         * Not final: raise pushes it later on renew, and fade and endAt pull it earlier; render
         * keeps the shell until 14 ticks past it so the 12-tick fade can finish.
         */
        long end;
        /**
         * Long.MAX_VALUE means unbroken; find skips any shell with another value, and render
         * removes it 14 ticks after the break.
         */
        long brokenAt = Long.MAX_VALUE;

        // Strength: what stands now, what stood before the last blow, and when that blow came.
        long struckAt = Long.MIN_VALUE / 2;
        /**
         * Compared with each scale's fixed random jitter in 0..1: a scale is lost once its jitter
         * exceeds left, so left 0.6 drops roughly the 40 percent of scales with jitter above 0.6.
         */
        float left = 1f;
        float was = 1f;

        // Direction of the last blow; scales facing it flare first.
        Vec3 struckFrom = new Vec3(0, 0, 1);

        /** Position of a fixed shell; null for a shell worn by a mob. */
        @Nullable Vec3 fixed;

        Shell(int entityId, int kind, long start, long end) {
            this.entityId = entityId;
            this.kind = kind;
            this.start = start;
            this.end = end;
            // Feeds rnd so each scale gets the same jitter every frame; for example entity 3
            // rising at tick 100 gives 3 * 7919 + 100 = 23857.
            this.seed = entityId * 7919 + (int) start;
        }
    }

    /** One rune circle on the ground. */
    private static final class Rune {
        final Vec3 at;
        final double radius;
        final int seed;
        /**
         * True for a rune that comes back after each burst; false ends it at its first burst.
         */
        final boolean again;
        /**
         * start and end are only ever set here; burst and endAt can still pull end earlier.
         */
        long start;
        long end;
        /**
         * Starts far in the past, which the rune draw tells apart from a real burst by the
         * sinceBurst < 1e6 check.
         */
        long burstAt = Long.MIN_VALUE / 2;

        Rune(Vec3 at, double radius, long start, long end, boolean again) {
            this.at = at;
            this.radius = radius;
            this.start = start;
            this.end = end;
            this.again = again;
            // Mixes the x and z coordinates with the start tick, so two runes placed in the same
            // spot at different ticks scatter their scales differently.
            this.seed = (int) (at.f_82479_ * 31 + at.f_82481_ * 17) + (int) start;
        }
    }

    /** A shot drawn from {@code from} to {@code to}. */
    private record Shot(Vec3 from, Vec3 to, long start) {}

    /** A burst of flying scales. */
    private record Spark(Vec3 at, long start, int seed) {}

    private DragonScaleFx() {}

    /**
     * Empties every effect at once; nothing else resets this state.
     */
    static void clear() {
        SHELLS.clear();
        RUNES.clear();
        SHOTS.clear();
        SPARKS.clear();
    }

    /** A rune circle stands from this game tick for {@code ticks}. */
    static void rune(Vec3 at, double radius, long start, int ticks, boolean again) {
        // Replaces any rune already at this place.
        RUNES.removeIf(r -> r.at.m_82557_(at) < 0.5);
        RUNES.add(new Rune(at, radius, start, start + ticks, again));
    }

    /** Bursts every rune near this place. */
    static void burst(Vec3 at, long now) {
        // Every rune within the 2.5 threshold is hit, so one burst can set off several overlapping
        // circles.
        for (Rune rune : RUNES) {
            if (rune.at.m_82557_(at) > 2.5) {
                continue;
            }
            rune.burstAt = now;
            if (!rune.again) {
                // A rune that does not renew itself ends with the burst.
                rune.end = now;
            }
        }
        // Each burst also adds a scale spark 0.4 above the spot, a crater and a refraction ring,
        // even when no rune was near.
        SPARKS.add(new Spark(at.m_82520_(0, 0.4, 0), now, (int) now));
        SiegebreakerFx.crater(at, 2.4, 0.8);
        SceneRefraction.ring(at.m_82520_(0, 0.6, 0), 4.5, 9, 0.7f);
    }

    /** A watchfire shell fixed at this place. */
    static void watch(Vec3 at, long now, int ticks) {
        // Replaces a fixed shell already here, whatever its state, so repeated calls at one spot
        // never stack shells.
        SHELLS.removeIf(s -> s.fixed != null && s.fixed.m_82557_(at) < 0.5);
        Shell shell = new Shell(-1, WATCH, now, now + ticks);
        shell.fixed = at;
        SHELLS.add(shell);
    }

    /** A shot toward {@code to}; it starts from the nearest fixed shell within 24 blocks, if any. */
    static void shot(@Nullable Vec3 from, Vec3 to, long now) {
        // Finds the fixed shell nearest the reference point, which is from or, when from is null,
        // to; the reach test below compares against 24 * 24, matching the 24 blocks in the doc
        // comment.
        Shell mark = null;
        for (Shell s : SHELLS) {
            if (s.fixed != null && (mark == null
                    || s.fixed.m_82557_(from == null ? to : from) < mark.fixed.m_82557_(from == null ? to : from))) {
                mark = s;
            }
        }
        if (mark != null && mark.fixed.m_82557_(from == null ? to : from) < 24 * 24) {
            from = mark.fixed;
            // Marking the shell as struck makes it flare for the next 12 ticks, as if it had
            // fired.
            mark.struckAt = now;
        }
        // A shot with no given start and no fixed shell in reach is dropped, and no landing spark
        // is added either.
        if (from == null) {
            return;
        }
        SHOTS.add(new Shot(from, to, now));
        // A spark where the shot lands.
        SPARKS.add(new Spark(to, now + 1, (int) now + 7));
    }

    /** A burst of scales at this place. */
    static void spark(Vec3 at, long now) {
        // The seed adds the x coordinate times 13, so bursts at one tick in different places
        // scatter differently.
        SPARKS.add(new Spark(at, now, (int) now + (int) (at.f_82479_ * 13)));
    }

    /** Stop everything keeping this place standing, as of {@code now}. */
    static void endAt(Vec3 at, long now) {
        // Runes are matched by m_82557_ like burst; fixed shells below by horizontal squared
        // distance under 2.5, about 1.58 blocks, with height ignored.
        for (Rune r : RUNES) {
            // Only ever shortens: an end already at or before now is left as it is.
            if (r.at.m_82557_(at) < 2.5 && r.end > now) {
                r.end = now;
            }
        }
        for (Shell s : SHELLS) {
            if (s.fixed != null && s.end > now) {
                double dx = s.fixed.f_82479_ - at.f_82479_;
                double dz = s.fixed.f_82481_ - at.f_82481_;
                if (dx * dx + dz * dz < 2.5) {
                    s.end = now;
                }
            }
        }
    }

    /** Deterministic 0..1 from (seed, index) via an integer hash. */
    private static double rnd(int seed, int i) {
        int v = seed * -1640531535 + i * -2048144789;
        v = (v ^ (v >>> 15)) * 739982445;
        return ((v ^ (v >>> 12)) & 0xFFFF) / 65535.0;
    }

    /**
     * Returns the first unbroken shell of this kind on this mob, or null; a broken shell is never
     * returned, so a later raise adds a fresh shell while the broken one falls apart.
     */
    private static Shell find(Entity entity, int kind) {
        for (Shell s : SHELLS) {
            if (s.entityId == entity.m_19879_() && s.kind == kind && s.brokenAt == Long.MAX_VALUE) {
                return s;
            }
        }
        return null;
    }

    /** A shell rises over {@code entity}, or renews if one still holds. */
    static void raise(Entity entity, int kind, long now, int ticks) {
        Shell existing = find(entity, kind);
        // Renewing keeps the rise animation finished, restores full strength, and records a blow
        // now; with left back at 1 no scale falls, and the others warm from the blow for 40 ticks.
        if (existing != null && now < existing.end) {
            existing.end = now + ticks;
            existing.was = existing.left;
            existing.left = 1f;
            existing.struckAt = now;
            return;
        }
        // Otherwise a new shell is added; an expired unbroken shell of the same kind may still sit
        // in the list until render drops it 14 ticks past its end.
        SHELLS.add(new Shell(entity.m_19879_(), kind, now, now + ticks));
    }

    /** A blow has been taken. {@code fraction} is what stands now, 0..1. */
    static void struck(Entity entity, float fraction, long now) {
        // Only SHIELD shells take blows; ARMOUR and WATCH are untouched here.
        Shell shell = find(entity, SHIELD);
        if (shell == null) {
            return;
        }
        // was keeps the strength before this blow so the shell draw can animate only the scales
        // lost now, those with jitter between left and was.
        shell.was = shell.left;
        shell.left = Mth.m_14036_(fraction, 0f, 1f);
        shell.struckAt = now;

        // A random direction, seeded by the shell and the tick.
        double angle = rnd(shell.seed, (int) now) * Math.PI * 2.0;
        shell.struckFrom = new Vec3(Math.cos(angle), 0.3, Math.sin(angle)).m_82541_();
    }

    /** The shield shell breaks and falls apart. */
    static void broke(Entity entity, long now) {
        Shell shell = find(entity, SHIELD);
        if (shell != null) {
            shell.brokenAt = now;
        }
    }

    /** Ends the shell of this kind at {@code now}. */
    static void fade(Entity entity, int kind, long now) {
        Shell shell = find(entity, kind);
        // Like endAt, only shortens an end that still lies ahead.
        if (shell != null && shell.end > now) {
            shell.end = now;
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Times the whole render under the "scale" label, including the early returns.
        long perfStart = DragonPerfCheck.start();
        render(event);
        DragonPerfCheck.cpu("scale", perfStart);
    }

    private static void render(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Skips all matrix and buffer work when nothing is alive.
        if (SHELLS.isEmpty() && RUNES.isEmpty() && SHOTS.isEmpty() && SPARKS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }

        float pt = event.getPartialTick();
        // Game time plus partial tick, the same clock every stored start, end and event tick is
        // measured against.
        double time = mc.f_91073_.m_46467_() + pt;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        // Moves the pose into camera-relative space so vertices can be given in plain world
        // coordinates.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f matrix = LevelStageMatrix.forStage(poseStack);

        // Both consumers are taken once and shared by every effect this frame; the finally block
        // flushes them even if a draw throws.
        VertexConsumer plate = BUFFERS.m_6299_(PLATE);
        VertexConsumer edge = BUFFERS.m_6299_(EDGE);
        try {
            // Shells: follow the mob while it lives, or stay at their fixed place.
            Iterator<Shell> si = SHELLS.iterator();
            while (si.hasNext()) {
                Shell shell = si.next();
                Entity entity = shell.fixed != null ? null : mc.f_91073_.m_6815_(shell.entityId);
                // Removal happens only here: a worn shell whose mob is gone or fails m_6084_, any
                // shell 14 ticks past its end, or a broken shell 14 ticks past the break.
                if ((shell.fixed == null && (entity == null || !entity.m_6084_()))
                        || time > shell.end + 14
                        || (shell.brokenAt != Long.MAX_VALUE && time > shell.brokenAt + 14)) {
                    si.remove();
                    continue;
                }
                // Shells not yet started, or whose mob fails these checks, skip drawing this frame
                // but stay in the list.
                if (time < shell.start || entity != null && (entity.m_20145_()
                        || entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_())) {
                    continue;
                }
                draw(matrix, plate, edge, cam, shell, entity, time, pt);
            }

            // Runes stay where they were placed.
            Iterator<Rune> ri = RUNES.iterator();
            while (ri.hasNext()) {
                Rune rune = ri.next();
                // Kept 14 ticks past end so the 10-tick fade-out can finish.
                if (time > rune.end + 14) {
                    ri.remove();
                    continue;
                }
                if (time >= rune.start) {
                    draw(matrix, plate, edge, cam, rune, time);
                }
            }

            // Shots fly for seven ticks.
            Iterator<Shot> hi = SHOTS.iterator();
            while (hi.hasNext()) {
                Shot shot = hi.next();
                // u runs 0 to 1 over seven ticks; a shot stamped for a later tick waits with u
                // below 0.
                double u = (time - shot.start) / 7.0;
                if (u >= 1) {
                    hi.remove();
                    continue;
                }
                if (u < 0) {
                    continue;
                }
                // Width grows with distance so the line keeps a similar on-screen size, with a
                // 0.02 floor; at 10 blocks it is 0.03.
                double w = Math.max(0.02, shot.from.m_82554_(cam) * 0.003);
                Vec3 tip = shot.from.m_82549_(
                        shot.to.m_82546_(shot.from).m_82490_(Math.min(1.0, u * 3.5)));
                float a = (float) ((1 - u) * (1 - u));
                line(plate, matrix, cam, shot.from, tip, w * 1.4, WHITE, 0.9f * a, 0.9f * a);
                line(edge, matrix, cam, shot.from, tip, w * 6.0, EMBER, 0.5f * a, 0.7f * a);
            }
            Iterator<Spark> ki = SPARKS.iterator();
            while (ki.hasNext()) {
                Spark spark = ki.next();
                // Sparks last ten ticks; a spark stamped a tick ahead, as shot adds, waits until u
                // reaches 0.
                double u = (time - spark.start) / 10.0;
                if (u >= 1) {
                    ki.remove();
                    continue;
                }
                if (u < 0) {
                    continue;
                }
                draw(matrix, plate, edge, cam, spark, u);
            }
        } finally {
            // Pops the camera translation pushed above before flushing.
            poseStack.m_85849_();
            // Always flush whatever was handed out.
            BUFFERS.m_109912_(PLATE);
            BUFFERS.m_109912_(EDGE);
        }
    }

    // ---------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 p, float[] c, float alpha) {
        // Alpha is limited to 0..1 here, so callers may pass sums above 1.
        buffer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(c[0], c[1], c[2], Mth.m_14036_(alpha, 0f, 1f))
                .m_5752_();
    }

    /** A camera-facing strip from {@code a} to {@code b}, fading out toward its sides. */
    private static void line(VertexConsumer buffer, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b,
            double halfWidth, float[] color, float aAlpha, float bAlpha) {
        // Both ends near invisible means the strip is skipped entirely.
        if (aAlpha <= 0.004f && bAlpha <= 0.004f) {
            return;
        }
        // The side axis is perpendicular to the segment and to the line of sight, so the strip
        // faces the camera; a zero-length segment or one pointing at the camera gives a near-zero
        // cross product and is skipped.
        Vec3 side = b.m_82546_(a).m_82537_(cam.m_82546_(a));
        if (side.m_82556_() < 1.0e-12) {
            return;
        }
        Vec3 d = side.m_82541_().m_82490_(halfWidth);
        // Two quads: the outer corners at alpha 0 and the centre line at the given alphas, so each
        // strip is brightest along the segment and fades to both sides.
        vertex(buffer, matrix, a.m_82546_(d), color, 0f);
        vertex(buffer, matrix, b.m_82546_(d), color, 0f);
        vertex(buffer, matrix, b, color, bAlpha);
        vertex(buffer, matrix, a, color, aAlpha);
        vertex(buffer, matrix, a, color, aAlpha);
        vertex(buffer, matrix, b, color, bAlpha);
        vertex(buffer, matrix, b.m_82549_(d), color, 0f);
        vertex(buffer, matrix, a.m_82549_(d), color, 0f);
    }

    // ---------------------------------------------------------------------
    // Shells
    // ---------------------------------------------------------------------

    private static void draw(Matrix4f matrix, VertexConsumer plate, VertexConsumer edge, Vec3 cam,
            Shell shell, Entity entity, double time, float pt) {
        // WATCH counts as shield here too, so only ARMOUR takes the tight fit, gold colours and
        // back-face culling.
        boolean shield = shell.kind != ARMOUR;
        boolean grounded = shell.fixed != null;
        double w = grounded ? 0.5 : entity.m_20205_();
        double h = grounded ? 0.5 : entity.m_20206_();
        // Radii come from the mob's box plus a margin; a mob 0.6 wide and 1.8 tall gets rx 0.96
        // and ry 1.36 as a shield, or 0.4 and 0.95 as armour.
        double rx = w * 0.5 + (shield ? 0.66 : 0.10);
        double ry = h * 0.5 + (shield ? 0.46 : 0.05);
        if (grounded) {
            // A fixed shell has a set size.
            ry = 0.85;
            rx = 0.85;
        }

        // A fixed shell bobs 0.12 up and down; a worn shell centres on the mob at half its height.
        Vec3 centre = grounded
                ? shell.fixed.m_82520_(0, Math.sin(time * 0.07) * 0.12, 0)
                : entity.m_20318_(pt).m_82520_(0, h * 0.5, 0);

        double sinceUp = time - shell.start;
        // Runs 0 to 1 over the 12 ticks after end; render keeps the shell two ticks longer.
        double dying = Mth.m_14008_((time - shell.end) / 12.0, 0, 1);
        // -1 while unbroken, otherwise break progress in 12-tick units, later capped at 1.
        double sinceBreak = shell.brokenAt == Long.MAX_VALUE ? -1 : (time - shell.brokenAt) / 12.0;
        double sinceHit = time - shell.struckAt;

        float[] outer = shield ? EMBER : GOLD;
        float[] dark = shield ? AMBER : BRONZE;

        // Rows, and scales per row at the widest.
        int stacksBase = grounded ? 5 : shield ? 7 : 10;
        int perBase = grounded ? 7 : shield ? 10 : 9;
        // Outline half-width scales with distance to stay readable far away, never below 0.011.
        double half = Math.max(0.011, centre.m_82554_(cam) * 0.0021);
        double coverage = 2.5;
        // Fixed shells spin ten times faster than worn shields; armour does not spin.
        double spin = grounded ? time * 0.035 : shield ? time * 0.0035 : 0.0;

        // A fixed shell glows at its centre, flaring when struck.
        if (grounded) {
            // The core fades in over 8 ticks and out with dying; a blow adds a flicker boost
            // decaying with a 3-tick time constant.
            float on = (float) (Mth.m_14008_(sinceUp / 8.0, 0, 1) * (1 - dying));
            double flicker = 0.6 + 0.25 * Math.sin(time * 0.3);
            if (sinceHit < 12) {
                flicker += Math.exp(-sinceHit / 3.0);
            }
            glow(edge, matrix, cam, centre, 0.75, EMBER, 0.55f * on * (float) flicker);
            glow(edge, matrix, cam, centre, 0.30, WHITE, 0.80f * on * (float) flicker);
        }

        // Runs 0 to about 1.96 each 90 ticks, while row t stays in 0..1, so the band crosses the
        // shell during roughly half the cycle and is off it the rest.
        double sweep = (time % 90) / 46.0;

        int idx = 0;
        for (int ring = 0; ring < stacksBase; ring++) {
            // For 7 rows, row 0 has t = 1/14 and row 3 has t = 0.5.
            double t = (ring + 0.5) / stacksBase;
            // theta is the latitude of the row; the rows cover -coverage/2..coverage/2.
            double theta = -coverage * 0.5 + coverage * t;
            double sinT = Math.sin(theta);
            double cosT = Math.cos(theta);
            // Rows thin out toward the poles: for a shield, row 0 at theta about -1.07 has cos
            // about 0.48, giving round(4.8) = 5 scales, while the middle row has 10.
            int count = Math.max(5, (int) Math.round(perBase * cosT));
            // Half the arc each scale owns on its row, widened by 4 percent so neighbours overlap.
            double along = Math.PI * rx * cosT / count * 1.04;
            double over = coverage / stacksBase * ry * 0.6;

            for (int i = 0; i < count; i++) {
                // Odd rows shift by half a scale, giving a staggered pattern.
                double phi = (i + (ring % 2) * 0.5) / count * Math.PI * 2.0 + spin;
                double facetCos = Math.cos(phi);
                double facetSin = Math.sin(phi);

                // n is the ellipsoid normal, with each axis divided by its radius, u points up the
                // row and v around it; p0 is the scale's spot on the surface.
                Vec3 n = new Vec3(cosT * facetCos / rx, sinT / ry, cosT * facetSin / rx).m_82541_();
                Vec3 u = new Vec3(-sinT * facetCos * rx, cosT * ry, -sinT * facetSin * rx).m_82541_();
                Vec3 v = new Vec3(-facetSin, 0, facetCos);
                Vec3 p0 = centre.m_82520_(cosT * facetCos * rx, sinT * ry, cosT * facetSin * rx);

                // Scales appear row by row, each a little late at random.
                double jitter = rnd(shell.seed, idx);
                // Row ring waits 1.1 ticks per row plus up to 1.6 ticks of jitter, then grows over
                // 4.5 ticks; row 2 with jitter 0.5 starts at 3.0 and is full at 7.5.
                double appear = Mth.m_14008_(
                        (sinceUp - ring * 1.1 - jitter * 1.6) / 4.5, 0, 1);
                double grew = 1 - (1 - appear) * (1 - appear);
                if (grew <= 0) {
                    idx++;
                    continue;
                }
                float life = (float) grew;
                if (dying > 0) {
                    // Higher rows fade first: the top row vanishes near dying 0.56, the bottom
                    // near 0.97, all before render removes the shell.
                    life *= (float) Mth.m_14008_(1.0 - (dying * 1.8 - (1 - t) * 0.8), 0, 1);
                }

                Vec3 drop = Vec3.f_82478_;
                double turn = 0;
                float flare = 0f;

                if (sinceBreak >= 0) {
                    // Broken: scales lost before the break stay gone, the rest fly apart.
                    if (jitter > shell.was) {
                        idx++;
                        continue;
                    }
                    double e = Math.min(1, sinceBreak);
                    // Flies out along the normal by 1 to 2.9 times e and on an arc that rises then
                    // falls, ending 1.1 down at e = 1, while fading as (1 - e) squared.
                    drop = n.m_82490_(e * (1.0 + 1.9 * rnd(shell.seed, idx + 500)))
                            .m_82520_(0, 0.5 * e - 1.6 * e * e, 0);
                    turn = e * (2.0 + 5.0 * rnd(shell.seed, idx + 700));
                    life *= (float) ((1 - e) * (1 - e));
                    flare = (float) (1 - e);
                } else if (grounded) {
                    // A fixed shell flares when struck.
                    if (sinceHit < 12) {
                        flare = (float) Math.exp(-sinceHit / 4.0);
                    }
                } else if (shield) {
                    // Scales beyond what is left fall away after a blow.
                    if (jitter > shell.left) {
                        // Scales lost in an earlier blow, or whose 12-tick fall is over, are not
                        // drawn.
                        if (jitter > shell.was || sinceHit > 12) {
                            idx++;
                            continue;
                        }
                        double e = sinceHit / 12.0;
                        drop = n.m_82490_(0.25 + e * 0.7).m_82520_(0, -1.4 * e * e, 0);
                        turn = e * (1.5 + 3.0 * rnd(shell.seed, idx + 700));
                        life *= (float) (1 - e);
                        flare = (float) (1 - e);
                    } else if (sinceHit < 40) {
                        // The rest warm from the blow, scales facing it a little sooner.
                        double cool = (1.0 - n.m_82526_(shell.struckFrom)) * 0.5;
                        double at = sinceHit - cool * 7.0;
                        if (at >= 0) {
                            flare = (float) Math.exp(-at / 5.0) * (float) (1.0 - cool * 0.5);
                        }
                    }
                }

                if (life <= 0.01f) {
                    idx++;
                    continue;
                }

                // Only the shield shows scales facing away from the camera, and dimmer.
                Vec3 toCam = cam.m_82546_(p0);
                // Positive facing means the scale's normal points toward the camera; a camera on
                // the point counts as edge-on.
                double facing = toCam.m_82556_() < 1e-8 ? 0.0 : n.m_82526_(toCam.m_82541_());
                if (!shield && facing < 0) {
                    idx++;
                    continue;
                }
                float face = facing < 0 ? 0.32f : shield ? 1.0f : 0.7f;
                // Scales seen edge-on read brighter.
                float belly = (float) (1 - Math.abs(facing));
                float view = belly * belly;

                // A band of light sweeps across the rows.
                float run = (float) Math.exp(-Math.pow((t - sweep) * 5.0, 2));

                // Scales start at 35 percent size and grow to full as they appear.
                double s = 0.35 + 0.65 * grew;
                Vec3 tt = u;
                Vec3 vv = v;
                // Tumbling tips the length axis toward the normal at the full turn rate and the
                // width axis at 0.7 of it, so falling scales spin unevenly.
                if (turn != 0) {
                    double cs = Math.cos(turn);
                    double sn = Math.sin(turn);
                    tt = u.m_82490_(cs).m_82549_(n.m_82490_(sn));
                    vv = v.m_82490_(Math.cos(turn * 0.7)).m_82549_(n.m_82490_(Math.sin(turn * 0.7)));
                }
                Vec3 o = p0.m_82549_(drop);
                Vec3 tip = o.m_82549_(tt.m_82490_(over * 0.75 * s));
                // The kite's rear corner sits further back than the tip and 0.05 out along the
                // normal, so each scale lifts over the one behind it.
                Vec3 rear = o.m_82549_(tt.m_82490_(-over * 1.25 * s)).m_82549_(n.m_82490_(0.05 * s));
                Vec3 bl = o.m_82549_(vv.m_82490_(-along * s)).m_82549_(tt.m_82490_(over * 0.1 * s));
                Vec3 br = o.m_82549_(vv.m_82490_(along * s)).m_82549_(tt.m_82490_(over * 0.1 * s));

                // Shields start darker than armour but brighten more at edge-on angles.
                float lit = (shield ? 0.035f + 0.3f * view : 0.16f + 0.34f * view) * life * face;

                // Flare blends green and blue from the base colour toward 0.86 and 0.62, with red
                // at full; below 0.02 the shared array is used as it is.
                float[] hot = flare > 0.02f
                        ? new float[] {1f, Mth.m_14179_(flare, dark[1], 0.86f), Mth.m_14179_(flare, dark[2], 0.62f)}
                        : dark;

                float fill = lit + 0.35f * flare * life * face;
                // The fill quad is faintest at the tip and full at the rear.
                vertex(plate, matrix, tip, hot, 0.25f * fill);
                vertex(plate, matrix, bl, hot, 0.70f * fill);
                vertex(plate, matrix, rear, hot, fill);
                vertex(plate, matrix, br, hot, 0.70f * fill);

                float lineA = ((shield ? 0.16f + 0.62f * view : 0.22f + 0.50f * view)
                        + 0.2f * run + 0.6f * flare) * life * face;
                float[] rimColor = flare > 0.02f ? WHITE : PALE;
                double width = half * (shield ? 1.0 : 0.85) * (1 + 0.7 * flare);
                line(plate, matrix, cam, bl, rear, width, rimColor, 0.7f * lineA, lineA);
                line(plate, matrix, cam, br, rear, width, rimColor, 0.7f * lineA, lineA);
                line(plate, matrix, cam, tip, bl, width * 0.8, rimColor, 0.3f * lineA, 0.7f * lineA);
                line(plate, matrix, cam, tip, br, width * 0.8, rimColor, 0.3f * lineA, 0.7f * lineA);

                float hold = ((shield ? 0.05f + 0.40f * view : 0.04f + 0.25f * view)
                        + 0.3f * run + 0.9f * flare) * life * face;
                float[] nicked = flare > 0.02f
                        ? new float[] {1f, Mth.m_14179_(flare, outer[1], WHITE[1]), Mth.m_14179_(flare, outer[2], WHITE[2])}
                        : outer;

                // Only the two rear edges get a wide strip in the EDGE buffer.
                line(edge, matrix, cam, bl, rear, width * 3.2, nicked, 0.5f * hold, hold);
                line(edge, matrix, cam, br, rear, width * 3.2, nicked, 0.5f * hold, hold);
                // The spine of the scale.
                line(plate, matrix, cam, tip, rear, width * 0.6, rimColor, 0.0f, 0.45f * lineA);
                idx++;
            }
        }
    }

    /** A round marker standing in the plane facing the camera. */
    private static void glow(VertexConsumer buffer, Matrix4f matrix, Vec3 cam, Vec3 centre,
            double radius, float[] color, float alpha) {
        // Both alpha and a camera at the centre make the disc skip.
        if (alpha <= 0.004f) {
            return;
        }
        Vec3 toCam = cam.m_82546_(centre);
        if (toCam.m_82556_() < 1.0e-6) {
            return;
        }
        // z points at the camera and x is perpendicular to world up; with the camera straight
        // above or below, the cross product vanishes and x falls back to the world x axis.
        Vec3 z = toCam.m_82541_();
        Vec3 x = new Vec3(0, 1, 0).m_82537_(z);
        if (x.m_82556_() < 1.0e-6) {
            x = new Vec3(1, 0, 0);
        } else {
            x = x.m_82541_();
        }
        Vec3 y = z.m_82537_(x);

        int segments = 10;
        // Each of the 10 quads repeats the centre, forming a triangle from the bright centre to a
        // zero-alpha rim.
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            vertex(buffer, matrix, centre, color, alpha);
            vertex(buffer, matrix, centre.m_82549_(x.m_82490_(Math.cos(a0) * radius)).m_82549_(y.m_82490_(Math.sin(a0) * radius)), color, 0f);
            vertex(buffer, matrix, centre.m_82549_(x.m_82490_(Math.cos(a1) * radius)).m_82549_(y.m_82490_(Math.sin(a1) * radius)), color, 0f);
            vertex(buffer, matrix, centre, color, alpha);
        }
    }

    /** One scale: a fill and outline that warm with {@code heat}, and an ember edge glow. */
    private static void scale(Matrix4f matrix, VertexConsumer plate, VertexConsumer edge, Vec3 cam,
            Vec3 centre, Vec3 u, Vec3 v, Vec3 n, double along, double over, float alpha, float heat, double half) {
        // Unlike the shell draw, the pointed end lies along +u and is offset by n as given;
        // callers pass up scaled by 0.06 or a zero vector.
        Vec3 tip = centre.m_82549_(u.m_82490_(-over * 0.75));
        Vec3 point = centre.m_82549_(u.m_82490_(over * 1.25)).m_82549_(n);
        Vec3 left = centre.m_82549_(v.m_82490_(-along)).m_82549_(u.m_82490_(-over * 0.1));
        Vec3 right = centre.m_82549_(v.m_82490_(along)).m_82549_(u.m_82490_(-over * 0.1));

        // Same heat blend as shell flares, but always from AMBER.
        float[] hot = heat > 0.02f
                ? new float[] {1f, Mth.m_14179_(heat, AMBER[1], 0.86f), Mth.m_14179_(heat, AMBER[2], 0.62f)}
                : AMBER;
        // Even at zero heat a scale keeps a base fill of 0.2 and outline of 0.6 before alpha.
        float fill = (0.2f + 0.35f * heat) * alpha;
        vertex(plate, matrix, tip, hot, 0.25f * fill);
        vertex(plate, matrix, left, hot, 0.70f * fill);
        vertex(plate, matrix, point, hot, fill);
        vertex(plate, matrix, right, hot, 0.70f * fill);

        float line = (0.6f + 0.4f * heat) * alpha;
        float[] lit = heat > 0.02f ? WHITE : PALE;
        line(plate, matrix, cam, left, point, half, lit, 0.7f * line, line);
        line(plate, matrix, cam, right, point, half, lit, 0.7f * line, line);
        line(plate, matrix, cam, tip, left, half * 0.8, lit, 0.3f * line, 0.7f * line);
        line(plate, matrix, cam, tip, right, half * 0.8, lit, 0.3f * line, 0.7f * line);

        // The glowing edge is always ember.
        float edgeA = (0.22f + 0.80f * heat) * alpha;
        line(edge, matrix, cam, left, point, half * 3.2, EMBER, 0.5f * edgeA, edgeA);
        line(edge, matrix, cam, right, point, half * 3.2, EMBER, 0.5f * edgeA, edgeA);
    }

    // ---------------------------------------------------------------------
    // Runes
    // ---------------------------------------------------------------------

    private static void draw(Matrix4f matrix, VertexConsumer plate, VertexConsumer edge, Vec3 cam,
            Rune rune, double time) {
        Vec3 up = new Vec3(0, 1, 0);
        // Lifted 0.07 above the ground point so the circle is not lost in the surface.
        Vec3 centre = rune.at.m_82520_(0, 0.07, 0);
        double half = Math.max(0.012, centre.m_82554_(cam) * 0.0022);

        double sinceBurst = time - rune.burstAt;
        // A rune that renews itself is cast again once its burst is over.
        double sinceUp = (rune.again && sinceBurst >= 12 && sinceBurst < 1e6)
                ? sinceBurst - 12 : time - rune.start;
        float dying = (float) Mth.m_14008_((time - rune.end) / 10.0, 0, 1);

        boolean burning = sinceBurst >= 0 && sinceBurst < 12;
        // A rune that does not renew draws nothing once its burst is over, while render keeps it
        // until 14 ticks past the end that burst set.
        if (!burning && sinceBurst >= 12 && sinceBurst < 1e6 && !rune.again) {
            return;
        }

        float clarity;
        double wake;

        // Angle of the bright spot that circles the ring, one turn in about 140 ticks.
        double wheel = (time * 0.045) % (Math.PI * 2.0);

        int placed = 0;
        // Outer ring of 12 scales at 0.74 of the radius and inner ring of 6 at 0.36, the inner
        // shifted half a step; inner scales point inward.
        int[] ringCounts = {12, 6};
        double[] ringRadii = {0.74, 0.36};
        for (int ring = 0; ring < 2; ring++) {
            int count = ringCounts[ring];
            double r = rune.radius * ringRadii[ring];
            double along = Math.PI * r / count * 0.86;
            double over = rune.radius * (ring == 0 ? 0.20 : 0.15);
            for (int i = 0; i < count; i++) {
                double phi = (i + ring * 0.5) * Math.PI * 2.0 / count;
                Vec3 ux = new Vec3(Math.cos(phi), 0, Math.sin(phi));
                Vec3 vx = new Vec3(-ux.f_82481_, 0, ux.f_82479_);
                Vec3 nx = ring == 0 ? ux : ux.m_82490_(-1);
                // placed advances on every path, like idx in the shell draw, so each scale keeps
                // its jitter.
                double jitter = rnd(rune.seed, placed);
                Vec3 base = centre.m_82549_(ux.m_82490_(r));

                if (burning) {
                    // Bursting: each scale flies up and out, tumbling.
                    double e = sinceBurst / 12.0;
                    // Each scale flies out 0.8 to 2.4 units over the burst and up on an arc that
                    // peaks then falls by the 2 * e squared term.
                    base = base.m_82549_(ux.m_82490_(e * (0.8 + 1.6 * jitter)))
                            .m_82520_(0, e * (2.2 + 2.6 * rnd(rune.seed, placed + 50)) - 2.0 * e * e, 0);
                    double tw = e * (3.0 + 6.0 * jitter);
                    Vec3 nn = nx.m_82490_(Math.cos(tw)).m_82549_(up.m_82490_(Math.sin(tw)));
                    float fade = (float) ((1 - e) * (1 - e));
                    scale(matrix, plate, edge, cam, base, nn, vx, up.m_82490_(0.06),
                            along, over, fade, Mth.m_14036_((float) (1 - e), 0, 1), half);
                    placed++;
                    continue;
                }

                // The inner ring wakes first; the outer waits 3 ticks, each scale up to 2 more,
                // then grows over 5 ticks.
                wake = Mth.m_14008_((sinceUp - (1 - ring) * 3.0 - jitter * 2.0) / 5.0, 0, 1);
                if (wake <= 0) {
                    placed++;
                    continue;
                }
                clarity = (float) wake * (1f - dying);

                // A bright spot circles the ring, and freshly placed scales glow.
                double gold = Math.abs(Mth.m_14175_(Math.toDegrees(phi - wheel))) / 180.0;
                // Freshly cast scales glow up to 0.8 extra, decaying with a 6-tick time constant;
                // the sum is capped at 1.
                float heat = (float) (0.55 * Math.exp(-gold * gold * 30) + Math.exp(-sinceUp / 6.0) * 0.8);
                scale(matrix, plate, edge, cam, base, nx, vx, up.m_82490_(0.06),
                        along, over, clarity, Mth.m_14036_(heat, 0, 1), half);
                placed++;
            }
        }

        if (burning) {
            // During a burst a white disc grows from 1.2 to about 2.64 radii over 12 ticks and
            // fades quadratically; the resting circle is not drawn.
            float ring = (float) Math.pow(1.0 - sinceBurst / 12.0, 2);
            glow(edge, matrix, cam, centre.m_82520_(0, 0.5, 0),
                    rune.radius * (1.2 + sinceBurst * 0.12), WHITE, 0.75f * ring);
            return;
        }

        // The circle draws itself in, and fades with the rune.
        float circle = (float) Mth.m_14008_(sinceUp / 8.0, 0, 1) * (1f - dying);
        int segments = 56;
        // Draws the circle in over 8 ticks: at sinceUp 4, 28 of the 56 segments show.
        int shown = (int) Math.ceil(segments * circle);
        for (int i = 0; i < shown; i++) {
            double a0 = i * Math.PI * 2.0 / segments;
            double a1 = (i + 1) * Math.PI * 2.0 / segments;
            line(plate, matrix, cam,
                    centre.m_82520_(Math.cos(a0) * rune.radius, 0, Math.sin(a0) * rune.radius),
                    centre.m_82520_(Math.cos(a1) * rune.radius, 0, Math.sin(a1) * rune.radius),
                    half, PALE, 0.7f * (1f - dying), 0.7f * (1f - dying));
            // A dashed inner circle.
            if (i % 2 == 0) {
                line(plate, matrix, cam,
                        centre.m_82520_(Math.cos(a0) * rune.radius * 0.14, 0, Math.sin(a0) * rune.radius * 0.14),
                        centre.m_82520_(Math.cos(a1) * rune.radius * 0.14, 0, Math.sin(a1) * rune.radius * 0.14),
                        half * 0.8, PALE, 0.6f * (1f - dying), 0.6f * (1f - dying));
            }
        }
    }

    // ---------------------------------------------------------------------
    // Sparks
    // ---------------------------------------------------------------------

    private static void draw(Matrix4f matrix, VertexConsumer plate, VertexConsumer edge, Vec3 cam,
            Spark spark, double u) {
        double half = Math.max(0.01, spark.at.m_82554_(cam) * 0.002);
        // The flash widens from 0.5 to 1.1 while fading as (1 - u) squared.
        glow(edge, matrix, cam, spark.at, 0.5 + u * 0.6, WHITE, (float) (0.7 * (1 - u) * (1 - u)));

        for (int i = 0; i < 7; i++) {
            double phi = rnd(spark.seed, i) * Math.PI * 2.0;
            // Elevation runs from -0.3 to 0.7 before normalising, so most scales fly upward.
            double elev = rnd(spark.seed, i + 20) - 0.3;
            Vec3 dir = new Vec3(Math.cos(phi), elev, Math.sin(phi)).m_82541_();

            // Each scale flies at its own speed and falls.
            double e = u * (0.9 + 1.2 * rnd(spark.seed, i + 40));
            Vec3 p = spark.at.m_82549_(dir.m_82490_(e)).m_82520_(0, -0.9 * u * u, 0);

            // Side axis across the flight direction.
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1e-6) {
                side = new Vec3(1, 0, 0);
            } else {
                side = side.m_82541_();
            }
            // Passes a zero normal so the pointed end stays flat in the flight plane, with heat
            // fading linearly and alpha quadratically.
            scale(matrix, plate, edge, cam, p, dir, side, Vec3.f_82478_, 0.11, 0.12,
                    (float) ((1 - u) * (1 - u)), (float) (1 - u), half);
        }
    }
}
