/*
 * Draws every seat whose `live.shown` value is above zero as a light-built piano after the world's
 * weather stage, or from the shader compatibility layer's late event when that layer defers world
 * effects. Each frame `draw()` first writes and flushes key depth, then runs the same geometry
 * helpers twice, with a veil `Pen` and then a glow `Pen`, flushing each pass. The helpers decide
 * what to emit by comparing `Pen.glow` with a `toSurface` flag. `Frame` turns seat-local
 * coordinates into camera-relative points, optionally mirrored in the lake, and `Stroke` collects
 * ribbon points and emits them on `end()`. Per-key state such as ring, strike age and key depth is
 * read from `PianoClient` for keys 21 to 108.
 */
package com.example.mymod.piano.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The piano drawn as light: for every seated player a bench, a harp of strings
 * standing in a lake, the keybed and a scrolling staff, written once into a
 * translucent veil pass and once into a bloomed glow pass.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoLight {

    /**
     * No instances; everything is static and driven from the event bus.
     */
    private PianoLight() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the `AFTER_WEATHER` stage draws, so this event emits the scene at a single stage
        // rather than at every stage it fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        if (ShaderCompat.deferWorldFx()) {
            return;            // drawn by late() instead
        }
        draw(event.getPoseStack());
    }

    /** Deferred draw for when the shader compatibility layer takes the world effects. */
    @SubscribeEvent
    public static void late(ShaderCompat.LateWorld world) {
        // Uses the pose supplied by the compatibility layer, so the same `draw()` path runs under
        // either route.
        draw(world.levelPose());
    }

    /**
     * Runs the passes in a fixed order: key depth, then veil, then glow, with each render type
     * flushed before the next pass starts.
     */
    private static void draw(PoseStack levelPose) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn until both `mc.f_91073_` and `mc.f_91074_` are set; the daylight query
        // below reads `mc.f_91073_`.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // `perfStart` is only read when `PERF` is set; otherwise the clock is not sampled.
        long perfStart = PERF ? System.nanoTime() : 0;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // `now` comes from `PianoClient`'s clock. Dividing differences by 1e9 below treats it as
        // nanoseconds, and it feeds both the seat fade (`live.shown`) and the staff line ages.
        long now = PianoClient.clock();
        // `partial` goes to the daylight query and to the three effect classes. The daylight value
        // maps a raw 0.2 to 0 and 1.0 to 1; for example, a raw 0.6 gives (0.6 - 0.2) / 0.8 = 0.5.
        float partial = mc.m_91296_();
        // How much daylight there is: 0 at night, 1 at full day.
        float day = Mth.m_14036_(
                (mc.f_91073_.m_104805_(partial) - 0.2F) / 0.8F, 0.0F, 1.0F);

        // One shared buffer source holds all three render types, and each type is flushed with
        // `m_109912_` once its pass is complete.
        MultiBufferSource.BufferSource buffers = FxBuffers.get();
        // The same matrix goes to every `Pen`, so all passes transform their camera-relative
        // points identically.
        Matrix4f matrix = LevelStageMatrix.forStage(levelPose);

        // Key depth first, so the keys hide what the later passes draw behind them.
        {
            // The depth pen is built with glow false, but only `depthQuad` is called on it, and
            // that method ignores the pass flag.
            Pen ink = new Pen(buffers.m_6299_(DEPTH), matrix, false, day);
            // Seats whose shown value is zero or below are skipped here and in both colour passes.
            PianoClient.forEachSeat((seat, live) -> {
                float shown = live.shown(now);
                if (shown > 0.0F) {
                    keyDepths(ink, new Frame(live, cam), seat, shown);
                }
            });
        }
        // Ending the depth batch here puts its writes ahead of both colour batches.
        buffers.m_109912_(DEPTH);

        // Veil first (false), glow second (true). Every helper is called in both passes and keeps
        // only what belongs to the current one, so both passes come from identical geometry.
        for (boolean additive : new boolean[] {false, true}) {
            Pen pen = new Pen(buffers.m_6299_(additive ? GLOW : VEIL), matrix, additive, day);
            PianoClient.forEachSeat((seat, live) -> {
                float shown = live.shown(now);
                if (shown <= 0.0F) {
                    return;
                }
                // A fresh `Frame` per seat and pass, built from the seat's position and yaw
                // relative to the camera.
                Frame frame = new Frame(live, cam);
                // `t` is seconds since the seat went live; it drives the string vibration phase,
                // the glint drift and the reflection's waver.
                float t = (now - live.since()) / 1_000_000_000f;
                bench(pen, frame, seat, shown);
                // The fan timer adds up both passes, so the logged lake-and-harp time covers veil
                // and glow together.
                long fan = PERF ? System.nanoTime() : 0;
                fan(pen, frame, seat, shown, t);
                if (PERF) {
                    perfFan += System.nanoTime() - fan;
                }
                keys(pen, frame, seat, shown);
                staff(pen, frame, seat, shown, now);
            });
            // These three effects draw once per pass with the current pen, outside the seat loop.
            PianoChorusFx.draw(pen, cam, partial);
            PianoComboFx.draw(pen, cam, partial);
            PianoChargeFx.draw(pen, cam, partial);
            buffers.m_109912_(additive ? GLOW : VEIL);
        }
        // Frames are timed and counted only while some seat exists, so the averages cover frames
        // that had a piano.
        if (PERF && PianoClient.anySeat()) {
            perfAll += System.nanoTime() - perfStart;
            // Every 240 counted frames the sums are averaged and converted to milliseconds, then
            // all three counters reset. For example, a `perfAll` of 480,000,000 ns gives 2.000 ms
            // a frame.
            if (++perfFrames == 240) {
                LogUtils.getLogger().info(
                        "PIANO PERF {} ms a frame, lake and harp {} ms",
                        String.format("%.3f", perfAll / 240.0 / 1_000_000),
                        String.format("%.3f", perfFan / 240.0 / 1_000_000));
                perfFrames = perfFan = perfAll = 0;
            }
        }
    }

    /**
     * Read once at class load; only the exact value "1" enables the timing.
     */
    private static final boolean PERF = "1".equals(System.getenv("FW_PIANO_PERF"));
    private static long perfAll, perfFan;
    private static long perfFrames;

    // ===================================================== geometry (frame-local)

    /** Half the harp's width. */
    private static final float HALF = 1.15F;
    private static final float STRUT_GAP = 0.04F;
    private static final float BOW = 0.2F;

    /** Control points of the top rail's Bezier curve, as x/y pairs. */
    private static final float[] RAIL = {-HALF, 1.58F, -0.35F, 1.64F, 0.22F, 0.60F, HALF, 0.56F};
    /**
     * Keys up to and including 44 are drawn as wound bass strings: copper-tinted, wider and more
     * opaque than the rest.
     */
    private static final int WOUND_TO = 44;
    private static final float STRIKE = 0.12F;
    /** Precomputed rail samples. */
    private static final int RAIL_POINTS = 64;
    /**
     * One sample per step of u = i/64, 65 in all. Index 0 is the bass end (x -1.15) and index 64
     * the treble end (x 1.15).
     */
    private static final float[] RAIL_X = new float[RAIL_POINTS + 1];
    private static final float[] RAIL_Y = new float[RAIL_POINTS + 1];
    static {
        // Static initialisers run in textual order, so this loop must stay below `RAIL`, which it
        // reads through `rail()`.
        for (int i = 0; i <= RAIL_POINTS; i++) {
            float[] p = rail(i / (float) RAIL_POINTS);
            RAIL_X[i] = p[0]; RAIL_Y[i] = p[1];
        }
    }

    /**
     * Evaluates the cubic Bezier through the four `RAIL` control points with Bernstein weights: u
     * 0 gives (-1.15, 1.58) and u 1 gives (1.15, 0.56).
     */
    private static float[] rail(float u) {
        float o = 1 - u;
        float b0 = o * o * o, b1 = 3 * o * o * u, b2 = 3 * o * u * u, b3 = u * u * u;
        return new float[] {
                b0 * RAIL[0] + b1 * RAIL[2] + b2 * RAIL[4] + b3 * RAIL[6],
                b0 * RAIL[1] + b1 * RAIL[3] + b2 * RAIL[5] + b3 * RAIL[7]};
    }

    /** Rail height at x, found by bisecting the curve parameter. */
    private static float railY(float x) {
        // Bisection works because the control x values rise from -1.15 through -0.35 and 0.22 to
        // 1.15, so x grows with u. 24 halvings narrow u to about 6e-8, and an x beyond either end
        // settles on that end's height.
        float lo = 0, hi = 1;
        for (int i = 0; i < 24; i++) {
            float m = (lo + hi) / 2;
            if (rail(m)[0] < x) lo = m; else hi = m;
        }
        return rail((lo + hi) / 2)[1];
    }

    /** x position of a key's string on the harp, leaving a gap at the center. */
    static float stringX(int key) {
        // Maps keys 21..108 to n in -1..1, then pushes each side out by 0.04 to open the centre
        // gap. Key 21 gives -1.115 and key 108 gives 1.115, both inside `HALF`; keys 64 and 65
        // land at about -0.052 and 0.052.
        float n = 2 * (key - 21) / 87f - 1f;
        return Math.signum(n) * (0.04f + 1.075f * Math.abs(n));
    }

    private static final float BRIDGE_BASS = 0.03F, BRIDGE_TREBLE = 0.03F;

    private static float bridgeY(float x) {
        // `n` runs from 0 at the bass end to 1 at the treble end. Its square is passed with
        // `BRIDGE_BASS` and `BRIDGE_TREBLE` to `Mth.m_14179_`.
        float n = (x / HALF + 1) / 2;
        return Mth.m_14179_(n * n, BRIDGE_BASS, BRIDGE_TREBLE);
    }

    /**
     * Indexed by key number, with only 21..108 filled. It holds each string's rail height, so
     * `harp()` does no bisection per string per frame.
     */
    private static final float TOP[] = new float[128];
    static {
        for (int key = 21; key <= 108; key++) TOP[key] = railY(stringX(key));
    }

    /** Point on the harp plane; x and y on the strings, z bows toward the center and leans with height. */
    private static Vector3f onHarp(Frame f, float x, float y) {
        // Depth is 1.30 on the centre line and 1.10 at x = ±`HALF`, and shifts 0.1 per unit of
        // height away from y 1.1. For example, x 0 and y 0.03 give z 1.193, the depth `lake()`
        // uses where strings meet the water.
        float q = x / HALF;
        return f.at(x, y, 1.30F - 0.20F * q * q + (y - 1.1F) * 0.1F);
    }

    // ============================ the fan: harp, lake and reflection

    private static final float LEAN = 0.1F, PIVOT = 1.1F;

    /** Fades the reflected harp out toward the rim of the lake. */
    record Shore(Frame f, float cz, float rx, float rz) {

        /** 1 inside the lake, easing to 0 at its rim. */
        float at(Vector3f p) {
            // Projects the point's offset from the frame origin onto the frame's right (`f.rx`,
            // `f.rz`) and forward (`f.fx`, `f.fz`) axes and divides by scale to recover seat-local
            // x and z. The record's own `rx` and `rz` are lake radii, not those axes.
            float dx = (float) (p.x - f.ox), dz = (float) (p.z - f.oz);
            float lx = (f.rx * dx + f.rz * dz) / f.scale;
            float lz = (f.fx * dx + f.fz * dz) / f.scale;
            // The radii are floored at 0.01, so a lake that has barely started cannot divide by
            // zero.
            float ex = lx / Math.max(0.01f, rx);
            float ez = (lz - cz) / Math.max(0.01f, rz);
            // The fade covers the outer 0.22 of normalised radius: a point at 0.89 of the way to
            // the rim gets (1 - 0.89) / 0.22 = 0.5.
            return Mth.m_14036_((1 - (float) Math.sqrt(ex * ex + ez * ez)) / 0.22f, 0, 1);
        }
    }

    private static void fan(Pen pen, Frame f, int seat, float shown, float t) {
        // Each part appears over its own window of shown, passed to `PianoInstrument.stage`: lake
        // 0.04..0.42, tune 0.27..0.50 and harp 0.30..0.66.
        float lake = PianoInstrument.stage(shown, 0.04f, 0.42f);
        if (lake > 0) {
            lake(pen, f, seat, lake, t);
        }
        float a = PianoInstrument.stage(shown, 0.30f, 0.66f);
        if (a <= 0) {
            return;
        }
        float tune = PianoInstrument.stage(shown, 0.27f, 0.50f);
        // The harp's reflection in the lake, faded at the shore.
        Frame flat = pen.glow ? f.mirrored(LAKE_Y, t) : null;
        // A mirrored frame is only requested in the glow pass, so the reflection never reaches the
        // veil. It is also null when the water is less than 0.05 below the camera.
        if (flat != null) {
            // Centre and radii repeat `lake()`'s formulas with `LAKE_Z`, `LAKE_RX` and `LAKE_RZ`
            // written out, so the shore fade matches the drawn rim. Changing one without the other
            // shifts the reflection's edge.
            float cz = Mth.m_14179_(lake, 1.30f, 0.85f);
            pen.shore = new Shore(f, cz, 2.35f * lake, 1.85f * lake);
            // The reflection's reveal is scaled by `REFLECTION` (0.34) and the lake's growth, and
            // it skips the amber pool.
            harp(pen, flat, seat, a, tune, a * REFLECTION * lake, t, false);
            // Cleared straight away, because `Pen.quad` and `Pen.vertex` fade every vertex by the
            // shore while it is set.
            pen.shore = null;
        }
        fanAt(pen, f, seat, a, tune, a, t);
    }

    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * The same harp as `fan()` draws, always with the amber pool, whose strength is `reveal` times
     * `tune`.
     */
    static void fanAt(Pen pen, Frame f, int seat, float alpha, float tune, float reveal, float t) {
        harp(pen, f, seat, alpha, tune, reveal, t, true);
    }

    /** The strings, wound bass in copper and treble in pale gold; a ringing string
     *  vibrates with a halo, a struck one sends a flash up and down from the strike point. */
    private static void harp(Pen pen, Frame f, int seat, float alpha, float tune, float reveal, float t,
                             boolean withPool) {
        // Computed once per call from the harp's distance to the camera. It dims strings that are
        // too small on screen and strengthens the panels between them.
        float res = resolved(f);
        if (withPool) {
            pool(pen, f, reveal * tune);
        }
        frame(pen, f, alpha, reveal);
        Vector3f prevBase = null, prevMid = null;
        float prevRing = 0;
        int prevKey = -1;
        for (int key = 21; key <= 108; key++) {
            float sx = stringX(key);
            // Only strings within `HALF` * `alpha` of the centre are drawn, so the harp unfolds
            // outward; at alpha 0.5 the limit is about 0.576, keeping keys 43 to 86. A skipped
            // string clears `prevBase`, so no panel bridges the gap.
            if (Math.abs(sx) > HALF * alpha + 0.001f) {
                prevBase = null;
                continue;
            }
            float n = (key - 21) / 87f;
            float by = bridgeY(sx);
            // As tune rises from 0 to 1, each string grows from the bridge up to its rail height
            // in `TOP`.
            float top = by + (TOP[key] - by) * tune;
            float len = top - by;
            float ring = PianoClient.ring(seat, key);
            float ago = PianoClient.struckAgo(seat, key);
            boolean wound = key <= WOUND_TO;
            boolean black = PianoInstrument.BLACK[key];
            float r = 1.0f;
            float g = wound ? 0.62f + 0.08f * n : 0.84f + 0.1f * n;
            float b = wound ? 0.38f + 0.08f * n : 0.62f + 0.24f * n;
            // Base alpha is 0.24 for wound strings, 0.15 for black keys and 0.19 for the rest,
            // times reveal. It falls to 18% of that when `res` is 0.
            float a = (wound ? 0.24f : black ? 0.15f : 0.19f) * reveal * (0.18f + 0.82f * res);
            float w = wound ? 0.0058f - 0.0016f * n : 0.0042f - 0.0016f * n;
            Vector3f base = onHarp(f, sx, by);
            Vector3f tip = onHarp(f, sx, top);
            // Strings vibrate only in the glow pass. In the veil pass every string takes the
            // straight-line branch below, which reaches that pass because it is marked
            // `toSurface`.
            if (!(ring < 0.01f) && pen.glow) {
                // Amplitude is 0.046 at the bass end and 0.016 at the treble end, scaled by ring
                // and reduced for strings shorter than 0.6.
                float amp = (0.016f + 0.03f * (1 - n)) * ring * Math.min(1, len / 0.6f);
                // Frequency runs from 3 cycles a second at the bass end to 12 at the treble end.
                float phase = t * (3 + 9 * n) * 6.2831855F;
                float cr = Mth.m_14179_(ring, r, 1.0f);
                float cg = Mth.m_14179_(ring, g, 0.95f);
                float cb = Mth.m_14179_(ring, b, 0.86f);
                float ca = Math.min(1, a + 0.8f * ring * reveal);
                float halo = 0.34f * ring * reveal;
                // Twelve steps from bridge to tip. Each step adds a halo fade on each side and one
                // point of the vibrating core.
                int seg = 12;
                Vector3f lastL = base, lastR = base;
                Stroke s = pen.stroke(cr, cg, cb, true).add(base, w * (1 + 0.6f * ring), ca);
                for (int i = 1; i <= seg; i++) {
                    float u = i / (float) seg;
                    float y = by + len * u;
                    float bulge = Mth.m_14031_(3.1415927F * u);
                    Vector3f p = onHarp(f, sx + 0.3f * amp * bulge * Mth.m_14031_(phase), y);
                    Vector3f l = onHarp(f, sx - amp * bulge, y);
                    Vector3f rr = onHarp(f, sx + amp * bulge, y);
                    Vector3f c = onHarp(f, sx, y);
                    Vector3f c0 = onHarp(f, sx, y - len / seg);
                    // Each halo quad starts on the centre line with alpha `halo` and fades to 0 at
                    // its outer edge, joining the previous step's edge points.
                    pen.fade(c0, c, l, lastL, cr, cg, cb, halo, 0);
                    pen.fade(c0, c, rr, lastR, cr, cg, cb, halo, 0);
                    s.add(p, w * (1 + 0.6f * ring), ca);
                    lastL = l;
                    lastR = rr;
                }
                s.end();
                // A short bright bead, 0.024 long, sits at the string's top while it rings.
                pen.line(onHarp(f, sx, top - 0.012f), onHarp(f, sx, top + 0.012f), 0.009f, 1.0f,
                        0.94f, 0.8f, 0.55f * ring * reveal, false);
            } else {
                pen.line(base, tip, w, r, g, b, a, a * 0.7f, true);
            }
            // The string flash starts `THREAD_RUN` (0.08 s) after the strike, when the flash along
            // the key's thread reaches the bridge, and lasts 0.45 s.
            float since = ago - THREAD_RUN;
            if (since >= 0 && since < 0.45f && pen.glow) {
                // From the strike point at 12% of the length, the upward flash reaches the top at
                // u 1 while the downward one reaches the bridge at u 1/3. For example, at `since`
                // 0.15, u is 1/3 and fade is (2/3)² ≈ 0.44 of reveal.
                float u = since / 0.45f;
                float fade = (1 - u) * (1 - u) * reveal;
                float hit = by + len * 0.12f;
                float up = hit + (top - hit) * u;
                float down = hit - (hit - by) * Math.min(1, u * 3);
                // Each flash is a short segment trailing its head, 0.09 long going up and 0.05
                // going down. Its alpha is 0 at the tail and fade at the head, and the max and min
                // keep the tail from passing the strike point.
                pen.line(onHarp(f, sx, Math.max(hit, up - 0.09f)), onHarp(f, sx, up),
                        w * 1.8f, 1.0f, 0.97f, 0.88f, 0.0f, 0.9f * fade, false);
                pen.line(onHarp(f, sx, Math.min(hit, down + 0.05f)), onHarp(f, sx, down),
                        w * 1.8f, 1.0f, 0.97f, 0.88f, 0.0f, 0.7f * fade, false);
            }
            // Soft panel between neighbouring strings.
            Vector3f mid = pen.glow ? onHarp(f, sx, by + len * Mth.m_14179_(res, 0.9f, 0.42f)) : null;
            // Panels join only adjacent keys that were both drawn. `mid` is null in the veil pass,
            // so the glow-only panel is skipped there.
            if (prevBase != null && prevMid != null && key - prevKey == 1) {
                // Panel alpha grows as the harp becomes less resolved and with the louder of the
                // two neighbouring rings.
                pen.fade(prevBase, base, mid, prevMid, r, g, b,
                        (0.035f + 0.07f * (1 - res) + 0.16f * Math.max(ring, prevRing)) * reveal, 0);
            }
            prevRing = ring;
            prevBase = base;
            prevMid = mid;
            prevKey = key;
        }
    }

    /** How large the harp appears on screen: 0 while too small to make out
     *  its strings, 1 once they are clearly apart. */
    private static float resolved(Frame f) {
        Minecraft mc = Minecraft.m_91087_();
        // Frame points are camera-relative, so the length of the harp's centre point is its
        // distance from the camera, floored at 0.30.
        float reach = Math.max(0.30f, onHarp(f, 0f, 0.9f).length());
        float span = 0.025227273f * f.scale;
        double fov = Math.toRadians(mc.f_91066_.m_231837_().m_231551_());
        // Perspective turns span into an on-screen size from a window dimension, the distance and
        // the field of view, which is treated as degrees; 2.5 units maps to 0 and 7 to 1. If that
        // dimension is 1080 with a 70° view, distance 2 gives about 9.7 (result 1) and distance 10
        // about 1.9 (result 0).
        return Mth.m_14036_(((float) (span * mc.m_91268_().m_85442_() / (2.0 * reach * Math.tan(fov / 2.0)))
                - 2.5f) / 4.5f, 0, 1);
    }

    // ========== the instrument itself: frame, keys, bench, pedal

    private static void frame(Pen pen, Frame f, float alpha, float reveal) {
        float lim = HALF * alpha + 0.001F;    // the frame unfolds from the center
        // The scrolls and the post appear only in the last part of the unfold, over alpha 0.86 to
        // 1.
        float wood = PianoInstrument.stage(alpha, 0.86f, 1.0f) * reveal;
        int mn = -1, mx = -1;
        // Because `RAIL_X` rises with i, the samples inside `lim` form one run, mn..mx, around the
        // centre.
        for (int i = 0; i <= RAIL_POINTS; i++) {
            if (Math.abs(RAIL_X[i]) <= lim) {
                if (mn < 0) mn = i;
                mx = i;
            }
        }
        // `mn` stays -1 when no sample lies inside `lim`, and then nothing of the frame is drawn.
        if (mn < 0) {
            return;
        }
        // The top rail, with a thinner line just below it and a scroll at each end.
        Stroke wire = pen.stroke(1, 0.88f, 0.64f, true);
        Stroke base = pen.stroke(1, 0.90f, 0.70f, true);
        // The bass scroll is added before the rail points and reversed, so the stroke runs from
        // the scroll's inner end into the rail without a jump. It needs the rail unfolded out to
        // its first sample.
        if (mn == 0 && wood > 0) {
            scroll(wire, f, RAIL_X[0], RAIL_Y[0], 0.10f, -1.5707964F, -1, 1.30f, wood, true);
        }
        for (int i = mn; i <= mx; i++) {
            float x = RAIL_X[i], y = RAIL_Y[i];
            // The rail is brightest at the centre (w 1) and dimmest at the ends (w 0).
            float w = 1 - Math.min(1, Math.abs(x) / HALF);
            wire.add(onHarp(f, x, y), 0.0075f, (0.42f + 0.20f * w) * alpha);
            base.add(onHarp(f, x, y - 0.03f), 0.0026f, 0.24f * alpha);
        }
        // The treble scroll is appended after the last rail point, so the wire continues into it.
        // It is larger than the bass scroll: start radius 0.13 and 1.45 turns, against 0.10 and
        // 1.30.
        if (mx == RAIL_POINTS && wood > 0) {
            scroll(wire, f, RAIL_X[RAIL_POINTS], RAIL_Y[RAIL_POINTS], 0.13f,
                    1.5707964F, -1, 1.45f, wood, false);
        }
        wire.end();
        base.end();
        // The bridge along the foot of the strings.
        Stroke board = pen.stroke(1, 0.80f, 0.56f, true);
        // 25 bridge samples span the full width, but only those inside `lim` are added, so the
        // bridge unfolds with the strings.
        for (int i = 0; i <= 24; i++) {
            float x = Mth.m_14179_(i / 24f, -HALF, HALF);
            if (Math.abs(x) <= lim) {
                board.add(onHarp(f, x, bridgeY(x)), 0.006f, 0.34f * alpha);
            }
        }
        board.end();
        // Everything after this is the post, which waits for the wood stage like the scrolls.
        if (wood <= 0) {
            return;
        }
        // Post from the bass end of the rail down to the bridge.
        float ax = RAIL_X[0], ay = RAIL_Y[0];
        Stroke ties = pen.stroke(1, 0.84f, 0.60f, true);
        ties.add(onHarp(f, ax, ay), 0.0075f, 0.42f * wood);
        ties.add(onHarp(f, ax, bridgeY(ax)), 0.0075f, 0.42f * wood);
        ties.end();
    }

    /** Spiral curl at a rail end, appended to the given stroke. */
    private static void scroll(Stroke s, Frame f, float ax, float ay, float r0,
                               float startAngle, int dir, float turns, float alpha, boolean reverse) {
        float cx = ax - r0 * Mth.m_14089_(startAngle), cy = ay - r0 * Mth.m_14031_(startAngle);
        int seg = 56;
        for (int i = 1; i <= seg; i++) {
            // With `reverse`, f2 runs from 1 down to 1/56, so points go from the inner end
            // outward. The f2 0 point is never emitted, and the neighbouring rail point continues
            // the line.
            float f2 = (reverse ? seg + 1 - i : i) / (float) seg;
            float a = startAngle + dir * 6.2831855F * turns * f2;
            // The radius decays as r0 · e^(-1.7·f2), ending near 18% of r0, while the width tapers
            // to 45% of 0.0075.
            float r = r0 * (float) Math.exp(-1.7f * f2);
            s.add(onHarp(f, cx + r * Mth.m_14089_(a), cy + r * Mth.m_14031_(a)),
                    0.0075f * (1 - 0.55f * f2), 0.46f * alpha);
        }
    }

    /** A faint amber disk under the harp. */
    private static void pool(Pen pen, Frame f, float alpha) {
        if (alpha <= 0) {
            return;
        }
        // Drawn as 24 triangles, each a quad with the centre repeated, with alpha 0.20·alpha at
        // the centre and 0 at the rim. It appears only in the glow pass, since `fade` skips the
        // veil.
        Vector3f c = f.at(0, 0.012f, 1.30f);
        int seg = 24;
        Vector3f last = null;
        for (int i = 0; i <= seg; i++) {
            float a = 6.2831855F * i / seg;
            Vector3f p = f.at(0.42f * Mth.m_14089_(a), 0.012f, 1.30f + 0.26f * Mth.m_14031_(a));
            if (last != null) {
                pen.fade(c, c, p, last, 1, 0.82f, 0.56f, 0.20f * alpha, 0);
            }
            last = p;
        }
    }

    // -------------------------------------------------------- the keybed

    /** A key's box; {@code down} is how far it is pressed, {@code in} how far it has appeared. */
    private record Key(float x0, float x1, float yF, float yB, float z0, float z1,
                       float thick, float down, float in) {
    }

    private static Key key(int seat, int key, float shown) {
        // Keys appear from bass to treble: key 21 starts at shown 0.35 and key 108 at 0.74, each
        // over a window of 0.08.
        float start = 0.35f + 0.39f * (key - 21) / 87f;
        float in = PianoInstrument.stage(shown, start, start + 0.08f);
        if (in <= 0) {
            return null;
        }
        // A key that is not held bobs up briefly after a strike.
        float depth = PianoClient.keyDepth(seat, key);
        // A bob only applies while depth is zero or less. It starts 0.19 s after the strike, lasts
        // 0.12 s and is scaled by -0.22, and a negative depth raises the key instead of lowering
        // it.
        if (depth <= 0) {
            float ago = PianoClient.struckAgo(seat, key) - 0.19f;
            if (ago > 0 && ago < 0.12f) {
                depth = -0.22f * Mth.m_14031_(3.1415927F * ago / 0.12f);
            }
        }
        // Keys drop into place as they appear.
        float settle = 0.05f * (1 - in);
        // A pressed key's front drops by `DIP_FRONT` (0.017) and its back by `DIP_BACK` (0.003)
        // per unit of depth, so it tilts. A key that has just appeared sits up to 0.05 higher and
        // settles as `in` reaches 1.
        float fx = PianoInstrument.KEY_X[key];
        // Black keys are narrower (half width 0.008 against 0.012), higher (0.759 against 0.745),
        // shorter front to back and thicker than white keys.
        if (PianoInstrument.BLACK[key]) {
            float hh = 0.008030769f;
            float yF = 0.759f - settle;
            return new Key(fx - hh, fx + hh, yF - DIP_FRONT * depth, yF - DIP_BACK * depth,
                    0.47500002f, 0.585f, 0.014f, depth, in);
        }
        float hh = 0.012046155f;
        float yF = 0.745f - settle;
        return new Key(fx - hh, fx + hh, yF - DIP_FRONT * depth, yF - DIP_BACK * depth,
                0.4f, 0.585f, 0.01f, depth, in);
    }

    /** Depth-only keys and key rest, so the glow behind them is hidden. */
    private static void keyDepths(Pen pen, Frame f, int seat, float shown) {
        // Inset so the depth faces sit just under the drawn ones.
        float eps = 0.003f;
        for (int key = 21; key <= 108; key++) {
            Key k = key(seat, key, shown);
            // Keys still less than half in write no depth, so a key fading in does not yet hide
            // what lies behind it.
            if (k == null || k.in < 0.5f) {
                continue;
            }
            Vector3f[][] faces = faces(f, new Key(k.x0, k.x1, k.yF - eps, k.yB - eps,
                    k.z0 + eps, k.z1, k.thick - eps, k.down, k.in), PianoInstrument.BLACK[key]);
            for (Vector3f[] face : faces) {
                pen.depthQuad(face);
            }
        }
        // The rest's depth quad uses the same half width and position as `keys()` draws the rest
        // with, lowered by eps, once the bed stage passes 0.5.
        float bed = PianoInstrument.stage(shown, 0.32f, 0.45f);
        if (bed > 0.5f) {
            float half = 0.72f * bed + 0.03f, y = 0.749f - eps,
                    z0 = 0.58699995f, z1 = 0.60499996f;
            pen.depthQuad(new Vector3f[] {
                    f.at(-half, y, z0), f.at(half, y, z0), f.at(half, y, z1), f.at(-half, y, z1)});
        }
    }

    /** faces[0] is the top, faces[1] the front; black keys add their two long sides. */
    private static Vector3f[][] faces(Frame f, Key g, boolean black) {
        // Front corners sit at z0 on yF and back corners at z1 on yB, so the top slopes when the
        // key is pressed. The front face hangs `thick` below the front edge.
        Vector3f fl = f.at(g.x0, g.yF, g.z0), fr = f.at(g.x1, g.yF, g.z0);
        Vector3f bl = f.at(g.x0, g.yB, g.z1), br = f.at(g.x1, g.yB, g.z1);
        Vector3f slL = f.at(g.x0, g.yF - g.thick, g.z0), slR = f.at(g.x1, g.yF - g.thick, g.z0);
        Vector3f[] top = {fl, fr, br, bl}, side = {slL, slR, fr, fl};
        if (!black) {
            return new Vector3f[][] {top, side};
        }
        Vector3f slBL = f.at(g.x0, g.yB - g.thick, g.z1), slBR = f.at(g.x1, g.yB - g.thick, g.z1);
        // Each long side joins the front's lower corner, the top's two corners on that side and
        // the back's lower corner.
        return new Vector3f[][] {top, side, {slL, fl, bl, slBL}, {slR, fr, br, slBR}};
    }

    private static void keys(Pen pen, Frame f, int seat, float shown) {
        // The same presence and half width as the rest in `keyDepths`, so the drawn rest and its
        // depth quad coincide.
        float presence = PianoInstrument.stage(shown, 0.32f, 0.45f);
        float hh = 0.72f * presence + 0.03f;
        // The rail in front of the keys and the recessed rest behind them.
        if (presence > 0) {
            float my = 0.723f;
            float mz = 0.39200002f;
            pen.stroke(1, 0.84f, 0.56f, true)
                    .add(f.at(-hh, my, mz), 0.0042f, 0.50f * presence)
                    .add(f.at(hh, my, mz), 0.0042f, 0.50f * presence).end();
            pen.stroke(1, 0.9f, 0.7f, false)
                    .add(f.at(-hh, my - 0.012f, mz), 0.0018f, 0.22f * presence)
                    .add(f.at(hh, my - 0.012f, mz), 0.0018f, 0.22f * presence).end();
            float py = 0.749f;
            float pz0 = 0.58699995f, pz1 = 0.60499996f;
            pen.quad(f.at(-hh, py, pz0), f.at(hh, py, pz0), f.at(hh, py, pz1), f.at(-hh, py, pz1),
                    0.42f, 0.08f, 0.13f, 0.62f * presence, true);
            pen.stroke(1, 0.6f, 0.5f, false)
                    .add(f.at(-hh, py + 0.001f, pz0), 0.0016f, 0.20f * presence)
                    .add(f.at(hh, py + 0.001f, pz0), 0.0016f, 0.20f * presence).end();
        }
        // White keys first, black keys over them.
        for (int pass = 0; pass < 2; pass++) {
        for (int key = 21; key <= 108; key++) {
            // Pass 0 keeps white keys and pass 1 black keys, so black keys are written after the
            // white keys they overlap.
            if (PianoInstrument.BLACK[key] != (pass == 1)) {
                continue;
            }
            Key g = key(seat, key, shown);
            if (g == null) {
                continue;
            }
            float glow = PianoClient.ring(seat, key);
            // A negative depth (a bob) is ignored for lighting.
            float lever = Math.max(0, g.down);
            Vector3f[][] faces = faces(f, g, PianoInstrument.BLACK[key]);
            // Solid faces appear only in the veil pass. The top face uses `sa` and the other faces
            // 1.35 times it, capped at 1.
            if (!pen.glow) {
                float sr = PianoInstrument.BLACK[key] ? 0.16f : 0.98f;
                float sg = PianoInstrument.BLACK[key] ? 0.12f : 0.95f;
                float sb = PianoInstrument.BLACK[key] ? 0.17f : 0.88f;
                float sa = (PianoInstrument.BLACK[key] ? 0.78f : 0.55f) * g.in;
                for (int i = 0; i < faces.length; i++) {
                    pen.quad(faces[i][0], faces[i][1], faces[i][2], faces[i][3], sr, sg, sb,
                            Math.min(1, sa * (i == 0 ? 1 : 1.35f)), true);
                }
            }
            // Front edge of the key, brighter while pressed.
            pen.stroke(1, PianoInstrument.BLACK[key] ? 0.84f : 0.88f,
                    PianoInstrument.BLACK[key] ? 0.58f : 0.64f, true)
                    .add(faces[0][0], PianoInstrument.BLACK[key] ? 0.0025f : 0.003f,
                            (PianoInstrument.BLACK[key] ? 0.22f : 0.30f) * g.in + 0.60f * lever)
                    .add(faces[0][1], PianoInstrument.BLACK[key] ? 0.0025f : 0.003f,
                            (PianoInstrument.BLACK[key] ? 0.22f : 0.30f) * g.in + 0.60f * lever)
                    .end();
            // Glow on a pressed or ringing key.
            float poolLight = (PianoInstrument.BLACK[key] ? 0.50f : 0.45f) * lever
                    + (PianoInstrument.BLACK[key] ? 0.25f : 0.22f) * glow;
            // Only in the glow pass, and only above a small threshold, so silent keys at rest add
            // no quads.
            if (poolLight > 0.01f && pen.glow) {
                Vector3f[] top = faces[0];
                // The glow copy is lifted 0.0008 scaled along world y, so it does not coincide
                // with the top face beneath it.
                Vector3f up = new Vector3f(0, 0.0008f * f.scale, 0);
                pen.fade(new Vector3f(top[0]).add(up), new Vector3f(top[1]).add(up),
                        new Vector3f(top[2]).add(up), new Vector3f(top[3]).add(up),
                        1.0F, 0.86F, 0.60F, Math.min(1, poolLight), Math.min(1, poolLight) * 0.35f);
                // Light spilling down from the rail in front of the key.
                float my = 0.723f;
                float mz = 0.39200002f;
                pen.fade(f.at(g.x0, my, mz), f.at(g.x1, my, mz),
                        f.at(g.x1 + 0.01f, my - 0.030f, mz - 0.020f),
                        f.at(g.x0 - 0.01f, my - 0.030f, mz - 0.020f),
                        1, 0.84f, 0.58f, 0.35f * poolLight, 0);
            }
            if (pen.glow) {
                thread(pen, f, seat, key, g, glow);
            }
        }
        }
    }

    /** Curved thread from the back of a key to its string's bridge; a strike sends
     *  a bright flash along it. */
    private static void thread(Pen pen, Frame f, int seat, int key, Key g, float ring) {
        float ago = PianoClient.struckAgo(seat, key);
        // A strike counts for 0.14 s: the flash travels for 0.08 s and then fades over 0.06 s.
        boolean strike = ago < 0.14f;
        if (ring < 0.03f && !strike) {
            return;
        }
        float sx = stringX(key);
        Vector3f from = f.at((g.x0 + g.x1) / 2, g.yB + 0.004f, g.z1 + 0.012f);
        Vector3f to = onHarp(f, sx, bridgeY(sx) + 0.020f);
        // Subtracting f.at(0, 0, 0) turns a local height of 0.16 into a world offset, so the
        // curve's control point rises above the midpoint of its two ends.
        Vector3f m0 = f.at(0, 0, 0);
        Vector3f ctrl = new Vector3f(from).add(to).mul(0.5f).add(
                new Vector3f(f.at(0, 0.16f, 0)).sub(m0));
        Stroke line = pen.stroke(1, 0.90f, 0.70f, false);
        int seg = 14;
        float amp = 0.22f * ring * g.in;
        for (int i = 0; i <= seg; i++) {
            float s = i / (float) seg;
            // Fade toward both ends.
            float fade = Math.min(1, Math.min(s, 1 - s) * 5);
            // The end fade reaches 1 at s 0.2 and 0.8, so the middle 60% of the thread has full
            // amplitude.
            line.add(bez(from, ctrl, to, s), 0.0016f, amp * (0.35f + 0.65f * fade));
        }
        line.end();
        if (strike) {
            float u = Mth.m_14036_(ago / 0.08f, 0, 1);
            float fade = 1 - Mth.m_14036_((ago - 0.08f) / 0.06f, 0, 1);
            Stroke flash = pen.stroke(1, 0.97f, 0.88f, false);
            for (int seg2 = 0; seg2 <= 4; seg2++) {
                // Five points trail the head at u by up to 0.12 of the curve, with alpha rising
                // from 0 at the tail to 0.90·fade at the head. For example, at ago 0.04, u is 0.5
                // and the points span 0.38 to 0.5.
                float r = Math.max(0, u - 0.12f * (1 - seg2 / 4f));
                flash.add(bez(from, ctrl, to, r), 0.004f, 0.90f * fade * seg2 / 4f);
            }
            flash.end();
        }
    }

    /**
     * Quadratic Bezier with weights (1-t)², 2t(1-t) and t².
     */
    private static Vector3f bez(Vector3f a, Vector3f c, Vector3f b, float t) {
        float u = 1 - t;
        return new Vector3f(a).mul(u * u).add(new Vector3f(c).mul(2 * u * t))
                .add(new Vector3f(b).mul(t * t));
    }

    /** A flat box drawn as its top and front faces, veil pass only. */
    private static void slab(Pen pen, Frame f, float x0, float x1, float yt, float thick,
                             float z0, float z1, float r, float g, float b, float a) {
        if (pen.glow) {
            return;
        }
        pen.quad(f.at(x0, yt, z0), f.at(x1, yt, z0), f.at(x1, yt, z1), f.at(x0, yt, z1), r, g, b, a, true);
        // The front face hangs `thick` below the top's front edge and is 1.35 times as opaque,
        // capped at 1.
        pen.quad(f.at(x0, yt - thick, z0), f.at(x1, yt - thick, z0), f.at(x1, yt, z0), f.at(x0, yt, z0),
                r, g, b, Math.min(1, a * 1.35f), true);
    }

    private static void bench(Pen pen, Frame f, int seat, float shown) {
        // The bench comes first, over shown 0 to 0.20, ahead of the harp and keys.
        float in = PianoInstrument.stage(shown, 0.0f, 0.20f);
        if (in <= 0) {
            return;
        }
        float by = 0.47f;
        slab(pen, f, -0.34f, 0.34f, by, 0.05f, -0.18f, 0.16f, 0.98f, 0.94f, 0.86f, 0.32f * in);
        // The corners are walked with (i + 1) % 4, so the fourth edge closes back to the first
        // corner.
        float[][] corner = {{-0.34f, -0.18f}, {0.34f, -0.18f}, {0.34f, 0.16f}, {-0.34f, 0.16f}};
        for (int i = 0; i < 4; i++) {
            float[] a = corner[i], b = corner[(i + 1) % 4];
            pen.line(f.at(a[0], by, a[1]), f.at(b[0], by, b[1]), 0.0035f, 1.0F, 0.86F, 0.62F, 0.36f * in, true);
        }
        // The pedal, lowered while held.
        float pin = PianoInstrument.stage(shown, 0.30f, 0.45f);
        if (pin > 0) {
            // The pedal drops 0.016 while `PianoClient.pedalDown` is true for the seat.
            slab(pen, f, 0.05f, 0.08f, 0.06f - (PianoClient.pedalDown(seat) ? 0.016f : 0.0f), 0.012f,
                    0.56f, 0.72f, 0.98f, 0.94f, 0.86f, 0.30f * pin);
        }
    }

    // ============================ the staff

    /** Staff placement: x across, y by pitch around middle C, z bowed toward the player. */
    private static final float STAFF_LEFT = -1.60F, STAFF_RIGHT = 1.60F,
            STAFF_Z = 2.40F, STAFF_BOW = 0.50F,
            MIDDLE_C = 2.05F, STEP = 0.022F;

    private static void staff(Pen pen, Frame f, int seat, float shown, long now) {
        PianoScroll scroll = PianoClient.scrollOf(seat);
        // Nothing is drawn for a seat without a scroll or with no lines yet.
        if (scroll == null || scroll.lines.isEmpty()) {
            return;
        }
        for (PianoScroll.Line ln : scroll.lines) {
            float a = ln.age(now);
            // A finished line rises, drifts back and fades.
            float settle = Mth.m_14036_((a - 4.8f) / 4.0f, 0, 1);
            // Once a line has played for 4.8 s, settle rises to 1 over the next 4 s; lift eases
            // out to 0.62 and life falls as (1 - settle)^1.6. For example, at age 6.8 s settle is
            // 0.5, lift 0.465 and life about 0.33 before the seat's fade.
            float lift = 0.62f * (1 - (1 - settle) * (1 - settle));
            float sway = 0.35f * settle;
            // A shown value of 2/3 or more leaves the staff at full strength; below that it scales
            // with the seat's fade.
            float life = (float) Math.pow(1 - settle, 1.6f) * Math.min(1, shown * 1.5f);
            if (life <= 0.005f) {
                continue;
            }
            // Staff lines are drawn only as far as the line has played.
            float played = Math.min(1, a / 4.8f);
            // The staff's full width stands for 4.8 s, so a line at age 2.4 s has drawn up to x 0.
            float endX = Mth.m_14179_(played, STAFF_LEFT, STAFF_RIGHT);
            // Ten lines at steps ±2 through ±10, five on either side of middle C.
            for (int off = -10; off <= 10; off += 2) {
                if (off == 0) {
                    continue;                     // middle C has no staff line
                }
                float y = MIDDLE_C + off * STEP + lift;
                Stroke st = pen.stroke(1, 0.88f, 0.66f, true)
                        .add(onStaff(f, STAFF_LEFT, y, sway), 0.0022f, 0.24f * life);
                int sn = 18;
                for (int i = 1; i <= sn; i++) {
                    float x = Mth.m_14179_(i / (float) sn, STAFF_LEFT, STAFF_RIGHT);
                    // The first sample past the playhead is replaced by one point at `endX` and
                    // the stroke stops there, so the line ends exactly at the playhead.
                    if (x > endX + 0.0001f) {
                        st.add(onStaff(f, endX, y, sway), 0.0022f, 0.24f * life);
                        break;
                    }
                    st.add(onStaff(f, x, y, sway), 0.0022f, 0.24f * life);
                }
                st.end();
            }
            // Playhead.
            if (played < 1) {
                // The playhead spans 1.808 to 2.292, eleven steps either side of middle C, just
                // beyond the outer staff lines at ±10.
                pen.line(onStaff(f, endX, 1.808f + lift, sway),
                        onStaff(f, endX, 2.292f + lift, sway),
                        0.0030f, 1.0F, 0.90F, 0.70F, 0.35f * life, false);
            }
            for (PianoScroll.Note note : ln.notes) {
                // Note x uses the same 4.8 s mapping, so a note sits where the playhead was when
                // the line's age equalled `note.at()`.
                float nx = Mth.m_14179_(note.at() / 4.8f, STAFF_LEFT, STAFF_RIGHT);
                int step = PianoScroll.step(note.midi());
                float ny = MIDDLE_C + step * STEP + lift;
                // Ledger lines for middle C and for notes beyond the staff.
                if (step >= 12 || step <= -12 || step == 0) {
                    // Ledger lines run from step ±12 out to the note in steps of 2. Step 13 gets
                    // one line at 12, step -14 gets lines at -12 and -14, and step 0 gets a single
                    // line through middle C.
                    int from0 = step == 0 ? 0 : (step > 0 ? 12 : -12);
                    int dir = step >= 0 ? 2 : -2;
                    for (int s = from0; step >= 0 ? s <= step : s >= step; s += dir) {
                        pen.line(onStaff(f, nx - 0.045f, MIDDLE_C + s * STEP + lift, sway),
                                onStaff(f, nx + 0.045f, MIDDLE_C + s * STEP + lift, sway),
                                0.0020f, 1.0F, 0.88F, 0.66F, 0.30f * life, true);
                    }
                }
                // `struck` is 1 when the line's age equals `note.at()` and falls by a factor of e
                // every 0.22 s. At that moment the head is 45% larger and 0.4 warmer.
                float struck = (float) Math.exp(-(a - note.at()) / 0.22f);
                head(pen, f, nx, ny, sway, 1 + 0.45f * struck,
                        0.55f + 0.35f * note.velocity() + 0.4f * struck, life);
            }
        }
    }

    /** A note head on the staff at (x, y). */
    private static void head(Pen pen, Frame f, float x, float y, float sway,
                             float size, float warmth, float life) {
        // The second point, 0.01 further along x, only sets the direction of the oval's long axis.
        oval(pen, onStaff(f, x, y, sway), onStaff(f, x + 0.01f, y, sway), size, warmth, life);
    }

    /** A tilted ellipse around a, with its long axis toward b, drawn as a fan of quads:
     *  bright in the glow pass, a dark tone in the veil pass. */
    static void oval(Pen pen, Vector3f a, Vector3f b, float size, float warmth, float life) {
        // Veil heads are 1.3 times larger than glow heads.
        float boost = pen.glow ? 1.0F : 1.3F;
        float rx = 0.021f * size * boost, ry = 0.014f * size * boost, spin = 0.38f;
        Vector3f tang = new Vector3f(b).sub(a).normalize(), up = new Vector3f(0, 1, 0);
        int seg = 12;
        Vector3f priorAt = null;
        // 13 points give 12 triangles, each a quad with its last vertex repeated, fanning out from
        // the centre `a`.
        for (int i = 0; i <= seg; i++) {
            float t0 = 6.2831855F * i / seg;
            float u = Mth.m_14089_(t0) * rx, w = Mth.m_14031_(t0) * ry;
            float along = u * Mth.m_14089_(spin) - w * Mth.m_14031_(spin);
            float rise = u * Mth.m_14031_(spin) + w * Mth.m_14089_(spin);
            Vector3f to = new Vector3f(a).add(new Vector3f(tang).mul(along))
                    .add(new Vector3f(up).mul(rise));
            if (priorAt != null) {
                // Both quads are issued at every step; `Pen.quad` keeps the bright one
                // (`toSurface` false) in the glow pass and the dark one in the veil pass. The dark
                // one's alpha grows with daylight from 0.12 to 0.42.
                pen.quad(a, priorAt, to, to, 1.0F, 0.95F, 0.84F,
                        Math.min(1, warmth) * life, false);
                pen.quad(a, priorAt, to, to, 0.42F, 0.24F, 0.08F,
                        (0.12f + 0.30f * pen.day) * life, true);
            }
            priorAt = to;
        }
    }

    private static Vector3f onStaff(Frame f, float x, float y, float lift) {
        // Depth is `STAFF_Z` (2.40) at the centre and 1.90 at either end, plus the last argument,
        // which `staff()` passes as sway.
        float n = x / STAFF_RIGHT;
        return f.at(x, y, STAFF_Z - STAFF_BOW * n * n + lift);
    }

    // ============================== the lake

    static final float LAKE_Y = 0.030f, LAKE_Z = 0.85f,
            LAKE_RX = 2.35f, LAKE_RZ = 1.85f;
    /**
     * `THREAD_RUN` is the time `thread()` takes to carry a strike's flash to the string; the
     * string flash and the ripples wait the same time. `DIP_FRONT` and `DIP_BACK` set how far a
     * key's front and back drop per unit of depth.
     */
    private static final float REFLECTION = 0.34f,
            RIPPLE_LIFE = 1.9f, RIPPLE_SPEED = 0.8f, RIPPLE_GAP = 0.075f,
            THREAD_RUN = 0.08f,
            DIP_FRONT = 0.017f,
            DIP_BACK = 0.003f;

    /** An elliptical lake under the harp that grows with {@code alpha}: a dark
     *  tinted surface in the veil pass, then glints and ripple rings from struck
     *  strings in the glow pass. */
    private static void lake(Pen pen, Frame f, int seat, float alpha, float t) {
        // As alpha grows, the centre moves between 1.30 and `LAKE_Z` via `Mth.m_14179_` and the
        // radii grow in proportion. For example, alpha 0.5 gives radii 1.175 and 0.925.
        float cz = Mth.m_14179_(alpha, 1.30f, LAKE_Z);
        float rx = LAKE_RX * alpha, rz = LAKE_RZ * alpha;
        // Surface colour and opacity are chosen between the night and day values by daylight.
        float d = pen.day;
        float lilyR = Mth.m_14179_(d, 0.050f, 0.46f);
        float lilyG = Mth.m_14179_(d, 0.070f, 0.56f);
        float lilyB = Mth.m_14179_(d, 0.130f, 0.70f);
        float lilyA = Mth.m_14179_(d, 0.62f, 0.48f) * alpha;
        float[] zr = {0f, 0.55f, 0.82f, 0.94f, 1f}; // ring radii, center to rim
        float[] za = {1f, 0.95f, 0.70f, 0.32f, 0f};
        int seg = 48;
        // Four concentric bands of 48 segments. Each band writes a veil fade, more opaque toward
        // the centre per `za`, and a faint warm glow fade that drops to 0 at the rim; each call
        // draws only in its own pass.
        for (int z = 0; z < zr.length - 1; z++) {
            for (int i = 0; i < seg; i++) {
                float a0 = 6.2831855F * i / seg, a1 = 6.2831855F * (i + 1) / seg;
                Vector3f p0 = surface(f, cz, rx * zr[z], rz * zr[z], a0),
                        p1 = surface(f, cz, rx * zr[z], rz * zr[z], a1),
                        p2 = surface(f, cz, rx * zr[z + 1], rz * zr[z + 1], a1),
                        p3 = surface(f, cz, rx * zr[z + 1], rz * zr[z + 1], a0);
                pen.veilFade(p0, p1, p2, p3, lilyR, lilyG, lilyB, lilyA * za[z], lilyA * za[z + 1]);
                pen.fade(p0, p1, p2, p3, 1.0F, 0.80F, 0.56F,
                        0.07f * alpha * (1 - zr[z]), 0.07f * alpha * (1 - zr[z + 1]));
            }
        }
        // Glints and ripples appear only in the glow pass.
        if (!pen.glow) {
            return;
        }
        // Glints at pseudo-random spots that drift slowly and flash now and then.
        for (int k = 0; k < 11; k++) {
            // Each glint's base position is a fixed hash of its index k. On top of that a drift
            // moves it within ±0.25 of the x radius and wraps every 1/0.03, about 33 s.
            float e = k * 12.9898f;
            float gx = ((fract(Mth.m_14031_(e) * 43758.55f) * 2 - 1) * 0.75f
                    + (fract(t * 0.03f + k * 0.37f) * 2 - 1) * 0.25f) * rx;
            float gz = cz + (fract(Mth.m_14031_(e * 1.7f) * 24634.63f) * 2 - 1) * 0.80f * rz;
            // Squared normalised distance from the centre, without a square root, unlike `Shore`
            // and `ripple()`.
            float edge = (gx / Math.max(0.01f, rx)) * (gx / Math.max(0.01f, rx))
                    + ((gz - cz) / Math.max(0.01f, rz)) * ((gz - cz) / Math.max(0.01f, rz));
            // Raising the non-negative part to the sixth power keeps each glint dark most of the
            // time, with brief flashes. It also fades out within 0.3 of the rim in squared
            // distance.
            float sparkle = 0.40f * (float) Math.pow(Math.max(0,
                    Mth.m_14031_(t * (0.7f + 0.3f * (k % 3)) + e)), 6) * alpha
                    * Mth.m_14036_((1 - edge) / 0.3f, 0, 1);
            float w = 0.10f + 0.12f * fract(e * 3.1f);
            // The first line spans the whole glint and brightens toward its right end; the second
            // fades out over the right half. Both sit 0.004 above the lake.
            pen.line(f.at(gx - w, LAKE_Y + 0.004f, gz), f.at(gx + w, LAKE_Y + 0.004f, gz),
                    0.0050f, 1.0F, 0.95F, 0.84F, 0.0f, sparkle, false);
            pen.line(f.at(gx, LAKE_Y + 0.004f, gz), f.at(gx + w, LAKE_Y + 0.004f, gz),
                    0.0050f, 1.0F, 0.95F, 0.84F, sparkle, 0.0f, false);
        }
        // A struck string sends three widening rings out from where it meets the water.
        for (int key = 21; key <= 108; key++) {
            // Ripples start `THREAD_RUN` after the strike and last `RIPPLE_LIFE` (1.9 s).
            float dist = PianoClient.struckAgo(seat, key) - THREAD_RUN;
            if (dist < 0 || dist >= RIPPLE_LIFE) {
                continue;
            }
            float x = stringX(key), q = x / HALF;
            // `z` is `onHarp`'s depth at y = `LAKE_Y`, where the string meets the water: 1.30 -
            // 0.20q² + (0.03 - 1.1)·0.1.
            float z = 1.30f - 0.20f * q * q - 0.10700001f;
            float falloff = 1 - dist / RIPPLE_LIFE;
            for (int w = 0; w < 3; w++) {
                // Three rings expand at `RIPPLE_SPEED`, each trailing the previous one by
                // `RIPPLE_GAP`; at dist 0.5 the radii are 0.43, 0.355 and 0.28. A later ring is
                // skipped until its radius passes 0.01.
                float R = 0.03f + RIPPLE_SPEED * dist - w * RIPPLE_GAP;
                if (R <= 0.01f) {
                    continue;
                }
                // Strength falls with the square of the remaining life and is scaled by 0.62, 0.45
                // and 0.28 for the three rings.
                ripple(pen, f, x, z, R, cz, rx, rz, falloff * falloff * alpha * (0.62f - 0.17f * w));
            }
        }
    }

    private static Vector3f surface(Frame f, float cz, float rx, float rz, float a) {
        // Sits 0.002 above `LAKE_Y`; glints use 0.004 and ripples 0.005, so each layer lies above
        // the one below it.
        return f.at(rx * Mth.m_14089_(a), LAKE_Y + 0.002f, cz + rz * Mth.m_14031_(a));
    }

    private static void ripple(Pen pen, Frame f, float x, float z, float R,
                               float cz, float rx, float rz, float strength) {
        // Larger rings get more segments, bounded to 20..64; for example, R 0.43 gives 30.
        int seg = Math.max(20, Math.min(64, (int) (R * 70)));
        Stroke ring = pen.stroke(1, 0.93f, 0.80f, false);
        for (int i = 0; i <= seg; i++) {
            float a = 6.2831855F * i / seg;
            float px = x + R * Mth.m_14089_(a), pz = z + R * Mth.m_14031_(a);
            float ex = px / Math.max(0.01f, rx), ez = (pz - cz) / Math.max(0.01f, rz);
            // Each point fades out within 0.18 of the lake's rim in normalised radius, so rings
            // fade out at the rim instead of spreading past the water.
            float keep = Mth.m_14036_((1 - (float) Math.sqrt(ex * ex + ez * ez)) / 0.18f, 0, 1);
            ring.add(f.at(px, LAKE_Y + 0.005f, pz), 0.0055f, strength * keep);
        }
        // Closed: `end(true)` takes indices n-2 and 1 as the neighbours of the two ends, matching
        // a loop whose last point repeats its first.
        ring.end(true);
    }

    // ===================== rendering toolkit: veil + glow off the same geometry

    /** Seat-local placement relative to the camera, scaled by {@code scale}.
     *  A mirrored frame folds points below a water surface and wavers them. */
    static final class Frame {
        /**
         * The seat base's offset from the camera, so every point `at()` returns is
         * camera-relative.
         */
        final double ox, oy, oz;
        /**
         * (`rx`, `rz`) is the seat's right axis and (`fx`, `fz`) its forward axis in world x and
         * z, both from yaw; `scale` multiplies every local coordinate.
         */
        final float rx, rz, fx, fz, scale;

        Frame(PianoClient.Seat s, Vec3 cam) {
            this(s.x(), s.y(), s.z(), s.yaw(), 1.0f, cam);
        }

        Frame(double baseX, double baseY, double baseZ, float yaw, float scale, Vec3 cam) {
            ox = baseX - cam.f_82479_;
            oy = baseY - cam.f_82480_;
            oz = baseZ - cam.f_82481_;
            // For yaw 0, forward is (0, 1), world +z, and right is (-1, 0).
            double r = Math.toRadians(yaw);
            fx = (float) -Math.sin(r);
            fz = (float) Math.cos(r);
            rx = (float) -Math.cos(r);
            rz = (float) -Math.sin(r);
            this.scale = scale;
        }

        /** Water surface height of a mirrored frame; NaN for an ordinary one. */
        private float waterY = Float.NaN, waterT;

        Vector3f at(float lx, float ly, float lz) {
            lx *= scale;
            ly *= scale;
            lz *= scale;
            // Local x runs along the right axis, local z along forward, and local y straight up.
            Vector3f p = new Vector3f(
                    (float) (ox + rx * lx + fx * lz),
                    (float) (oy + ly),
                    (float) (oz + rz * lx + fz * lz));
            // A NaN `waterY` marks an ordinary frame; only `mirrored()` sets it.
            if (Float.isNaN(waterY)) {
                return p;
            }
            // Reflect the height below the surface, add a sideways waver that grows
            // with depth, then scale the point back onto the surface's view ray.
            float sy = (float) (oy + waterY * scale);
            // `depth` is the point's height above the surface; points already below it get 0 and
            // land on the surface.
            float depth = Math.max(0, p.y - sy);
            float h = (depth / scale);
            // The waver is 0 at the surface and reaches its full 0.011·scale at a local height of
            // 1/3.
            float ripple = 0.011f * scale * Math.min(1, h * 3f)
                    * Mth.m_14031_(h * 13f + waterT * 2.3f);
            p.x += rx * ripple;
            p.z += rz * ripple;
            p.y = sy - depth - 0.0001f;
            // `mirrored()` guarantees `sy` is below -0.05 and `p.y` is lower still, so `sy / p.y`
            // lies in (0, 1). Scaling the camera-relative vector keeps its view direction and
            // raises it to height `sy`, so the reflected point is drawn on the water.
            return p.mul(sy / p.y);
        }

        /** This frame reflected in water at {@code surfaceY}, or null when that
         *  surface is not far enough below the camera. */
        Frame mirrored(float surfaceY, float time) {
            // `oy + surfaceY·scale` is the surface height relative to the camera. The check keeps
            // the camera at least 0.05 above it, which the division in `at()` relies on.
            if (oy + surfaceY * scale > -0.05) {
                return null;
            }
            // The copy shares position and axes; `waterY` and `waterT` are set only on the copy,
            // leaving this frame ordinary.
            Frame f = new Frame(this);
            f.waterY = surfaceY;
            f.waterT = time;
            return f;
        }

        private Frame(Frame of) {
            ox = of.ox;
            oy = of.oy;
            oz = of.oz;
            rx = of.rx;
            rz = of.rz;
            fx = of.fx;
            fz = of.fz;
            scale = of.scale;
        }
    }

    /** Writes one pass: the veil pass ({@code glow} false) or the glow pass. */
    static final class Pen {
        final VertexConsumer vc;
        final Matrix4f m;
        /**
         * Selects the pass: false for veil, true for glow. Drawing helpers compare it with their
         * `toSurface` flag.
         */
        final boolean glow;
        /**
         * Daylight from 0 to 1, passed in by `draw()` and used for veil tones and the lake colour.
         */
        final float day;
        Shore shore;        // set while drawing the reflection

        Pen(VertexConsumer vc, Matrix4f m, boolean glow, float day) {
            this.vc = vc;
            this.m = m;
            this.glow = glow;
            this.day = day;
        }

        /** Drawn in the veil pass when {@code toSurface}, otherwise in the glow pass. */
        void quad(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                  float r, float g, float b, float a, boolean toSurface) {
            // `toSurface` quads land in the veil pass and the rest in the glow pass; an alpha of
            // 0.003 or less is dropped.
            if (toSurface != glow && a > 0.003f) {
                float cap = Math.min(1, a);
                // While a reflection is drawn, each vertex gets the shore fade of its own
                // position.
                for (Vector3f v : new Vector3f[] {p0, p1, p2, p3}) {
                    vc.m_252986_(m, v.x, v.y, v.z)
                            .m_85950_(Math.min(1, r), Math.min(1, g), Math.min(1, b),
                                    shore == null ? cap : cap * shore.at(v)).m_5752_();
                }
            }
        }

        /**
         * Colour is opaque white; the `DEPTH` render type writes no colour, so only position
         * matters.
         */
        void depthQuad(Vector3f[] q) {
            for (Vector3f v : q) {
                vc.m_252986_(m, v.x, v.y, v.z).m_85950_(1, 1, 1, 1).m_5752_();
            }
        }

        /** Glow-pass quad with alpha a0 on the first edge and a2 on the second. */
        void fade(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                  float r, float g, float b, float a0, float a2) {
            if (!glow) {
                return;
            }
            // The first two vertices take `a0` and the last two `a2`, so the quad fades from the
            // p0–p1 edge to the p2–p3 edge.
            vertex(p0, r, g, b, a0);
            vertex(p1, r, g, b, a0);
            vertex(p2, r, g, b, a2);
            vertex(p3, r, g, b, a2);
        }

        /** Like {@link #fade}, but for the veil pass. */
        void veilFade(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                      float r, float g, float b, float a0, float a2) {
            // Unlike `fade`, quads whose two alphas are both 0.003 or less are skipped.
            if (!glow && Math.max(a0, a2) > 0.003f) {
                vertex(p0, r, g, b, a0);
                vertex(p1, r, g, b, a0);
                vertex(p2, r, g, b, a2);
                vertex(p3, r, g, b, a2);
            }
        }

        void vertex(Vector3f p, float r, float g, float b, float a) {
            // The shore fade applies to every vertex sent through here, including strokes and
            // lines.
            if (shore != null) {
                a *= shore.at(p);
            }
            // Colour channels are capped at 1, and alpha is passed through `Mth.m_14036_` with
            // bounds 0 and 1.
            vc.m_252986_(m, p.x, p.y, p.z)
                    .m_85950_(Math.min(1, r), Math.min(1, g), Math.min(1, b), Mth.m_14036_(a, 0, 1)).m_5752_();
        }

        Stroke stroke(float r, float g, float b, boolean toSurface) {
            return new Stroke(this, r, g, b, toSurface);
        }

        void line(Vector3f a, Vector3f b, float w, float r, float g, float bl, float alpha, boolean toSurface) {
            line(a, b, w, r, g, bl, alpha, alpha, toSurface);
        }

        /** A camera-facing line whose alpha runs from a0 to a1. In the veil pass only
         *  {@code toSurface} lines are drawn, wider and in a dark copper tone. */
        void line(Vector3f a, Vector3f b, float w, float r, float g, float bl,
                  float a0, float a1, boolean toSurface) {
            // Faint lines are dropped, and in the veil pass only `toSurface` lines remain.
            if (Math.max(a0, a1) <= 0.003f || (!glow && !toSurface)) {
                return;
            }
            // Side vector perpendicular to the line and to the view direction.
            Vector3f mid = new Vector3f(a).add(b).mul(-0.5f);
            Vector3f side = new Vector3f(b).sub(a).cross(mid);
            // A zero-length line, or one pointing straight at the camera, has no side direction
            // and is skipped.
            if (side.lengthSquared() < 1e-12f) {
                return;
            }
            if (glow) {
                side.normalize(w);
                vertex(new Vector3f(a).sub(side), r, g, bl, a0);
                vertex(new Vector3f(b).sub(side), r, g, bl, a1);
                vertex(new Vector3f(b).add(side), r, g, bl, a1);
                vertex(new Vector3f(a).add(side), r, g, bl, a0);
            } else if (toSurface) {
                // Veil lines are 2.4 times wider and copper, with alpha scaled by 0.55 at full day
                // and 0.1375 at night.
                side.normalize(w * 2.4f);
                float warm = 0.25f + 0.75f * day;
                float cr = 0.38f, cg = 0.20f, cb = 0.06f, ca = warm * 0.55f;
                vertex(new Vector3f(a).sub(side), cr, cg, cb, a0 * ca);
                vertex(new Vector3f(b).sub(side), cr, cg, cb, a1 * ca);
                vertex(new Vector3f(b).add(side), cr, cg, cb, a1 * ca);
                vertex(new Vector3f(a).add(side), cr, cg, cb, a0 * ca);
            }
        }
    }

    /** A camera-facing ribbon through a list of points, each with its own width and alpha. */
    static final class Stroke {
        private final Pen pen;
        private final float r, g, b;
        private final boolean toSurface;
        private final ArrayList<Vector3f> points = new ArrayList<>();
        /**
         * `widths` and `alphas` are parallel to `points` by index and double whenever full: 32,
         * 64, 128.
         */
        private float[] widths = new float[32];
        private float[] alphas = new float[32];

        Stroke(Pen pen, float r, float g, float b, boolean toSurface) {
            this.pen = pen;
            this.r = r;
            this.g = g;
            this.b = b;
            this.toSurface = toSurface;
        }

        /**
         * Returns this so calls can chain; nothing is emitted until `end()`.
         */
        Stroke add(Vector3f point, float width, float alpha) {
            int end = points.size();
            if (end == widths.length) {
                widths = Arrays.copyOf(widths, end * 2);
                alphas = Arrays.copyOf(alphas, end * 2);
            }
            points.add(point);
            widths[end] = width;
            alphas[end] = alpha;
            return this;
        }

        boolean isEmpty() {
            return points.isEmpty();
        }

        void end(boolean closed) {
            int n = points.size();
            // In the veil pass only `toSurface` strokes are drawn, and fewer than two points draw
            // nothing.
            boolean veilGuide = !pen.glow && toSurface;
            if (n >= 2 && (pen.glow || veilGuide)) {
                // In the veil pass the stroke is wider and a dark copper that follows the daylight.
                float widen = pen.glow ? 1 : 2.4f;
                // The veil colour and alpha match `Pen.line`'s veil branch, so strokes and lines
                // share one copper tone.
                float ca = pen.glow ? 1 : (0.25f + 0.75f * pen.day) * 0.55f;
                float cr = pen.glow ? r : 0.38f, cg = pen.glow ? g : 0.20f,
                        cb = pen.glow ? b : 0.06f;
                Vector3f[] off = new Vector3f[n];
                for (int i = 0; i < n; i++) {
                    // Open strokes use the point itself as the missing neighbour at each end.
                    // Closed strokes use n-2 and 1, which assumes the last point repeats the
                    // first.
                    Vector3f prev = points.get(i > 0 ? i - 1 : (closed ? n - 2 : 0));
                    Vector3f next = points.get(i < n - 1 ? i + 1 : (closed ? 1 : n - 1));
                    // The side offset is the cross product of the local direction with the vector
                    // from the point toward the camera, so the ribbon faces the viewer at every
                    // point.
                    Vector3f side = new Vector3f(next).sub(prev)
                            .cross(new Vector3f(points.get(i)).negate());
                    // A degenerate side gives a zero offset, which pinches that end of the ribbon
                    // to a point rather than skipping it.
                    off[i] = side.lengthSquared() < 1e-12f ? new Vector3f()
                            : side.normalize(widths[i] * widen);
                }
                // One quad per pair of neighbouring points, skipped when both ends are nearly
                // transparent.
                for (int i = 0; i < n - 1; i++) {
                    float a0 = alphas[i] * ca, a1 = alphas[i + 1] * ca;
                    if (Math.max(a0, a1) <= 0.003f) {
                        continue;
                    }
                    Vector3f v0 = points.get(i), v1 = points.get(i + 1);
                    pen.vertex(new Vector3f(v0).sub(off[i]), cr, cg, cb, a0);
                    pen.vertex(new Vector3f(v1).sub(off[i + 1]), cr, cg, cb, a1);
                    pen.vertex(new Vector3f(v1).add(off[i + 1]), cr, cg, cb, a1);
                    pen.vertex(new Vector3f(v0).add(off[i]), cr, cg, cb, a0);
                }
            }
            // Points are cleared even when nothing was drawn, so a reused `Stroke` starts empty;
            // the width and alpha arrays keep their size.
            points.clear();
        }

        void end() {
            end(false);
        }
    }

    /**
     * Built during class initialisation, after the static blocks above.
     */
    private static final RenderType GLOW = Types.glow();
    private static final RenderType VEIL = Types.veil();
    private static final RenderType DEPTH = Types.depth();

    /**
     * Only the static factories are used; they read state fields inherited from `RenderType` by
     * their unqualified names.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                      boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, crumbling, sorted, setup, clear);
        }

        static RenderType glow() {
            // Quads in a 65,536-byte buffer, sorted, with `Bloom.output()` as the output state, so
            // this is the bloomed pass.
            return m_173215_("fantasyweapons_piano_light", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110136_)
                            .m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110675_(Bloom.output())
                            .m_110691_(false));
        }

        /** Writes depth only, no color. */
        static RenderType depth() {
            // A smaller 16,384-byte buffer, unsorted, with no transparency state and a different
            // write mask from the other two types.
            return m_173215_("fantasyweapons_piano_depth", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 16384, false, false, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110116_)
                            .m_110691_(false));
        }

        /** The translucent veil pass, without bloom. */
        static RenderType veil() {
            // The same as `glow()` except for its transparency state and the absence of the bloom
            // output.
            return m_173215_("fantasyweapons_piano_veil", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 65536, false, true, RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }
}
