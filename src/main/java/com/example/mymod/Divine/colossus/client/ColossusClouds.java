package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusGait;
import com.example.mymod.client.SceneDepth;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cloud wisps that circle the colossus, drawn as camera-facing sprites.
 *
 * A belt of wisps sits at fractions of her height and a set of low wisps hugs the ground
 * beneath them. They drift around her facing, are pushed aside by her hooves and knees, and
 * are sorted far to near before drawing.
 */
final class ColossusClouds {

    private static final int BELT = 30;                     // wisps stacked at fractions of her height
    private static final int LOW = 12;                      // wisps a few blocks above the ground
    private static final int CELLS_ACROSS = 2;
    private static final int CELLS_DOWN = 4;
    private static final float SOFT_DISTANCE = 7f;          // soft-fade band against the scene depth

    /** One puff. */
    private static final class Wisp {
        double x, y, z;           // position at the current tick
        double xo, yo, zo;        // position at the previous tick
        double angle;             // around the way she is facing, not the world
        double reach;             // distance out from her centre
        double rung;              // metres above the ground for low wisps, fraction of her height for the belt
        double width;             // span
        double height;
        double drift;             // radians per tick
        double follow;            // how fast it chases its bearing
        double period;            // divisor of time for its pulse
        double phase;
        double strength;
        int cell;
        boolean flip;
        boolean low;
        boolean placed;           // false until the first tick snaps it into place

        float distance;           // from the eye, stamped while drawing, read by the sort
    }

    private final Wisp[] wisps = new Wisp[BELT + LOW];
    /** Drawn far to near so the blending layers correctly. */
    private final Wisp[] order = new Wisp[wisps.length];

    private long stepped = Long.MIN_VALUE;
    private double thin = 1.0;

    ColossusClouds(int key) {
        for (int i = 0; i < wisps.length; i++) {
            Wisp wisp = new Wisp();
            wisp.low = i >= BELT;
            double a = ColossusMesh.hash(key, i, 301);
            double b = ColossusMesh.hash(key, i, 302);
            double c = ColossusMesh.hash(key, i, 303);
            double d = ColossusMesh.hash(key, i, 304);
            double e = ColossusMesh.hash(key, i, 305);
            // Golden-ish step: wisp 1 sits at 2.399 rad and wisp 2 at 4.798, so neighbours land
            // far apart around the ring. The hash jitter of up to ±0.35 rad keeps the pattern from
            // looking regular.
            wisp.angle = i * 2.399 + (a - 0.5) * 0.7; // where along the ring
            // Low wisps drift half as fast as the belt. Every third wisp drifts the opposite way;
            // for the belt, those are also the ones on the 0.4 rung.
            wisp.drift = (wisp.low ? 0.00045 : 0.0009) * (0.6 + 0.8 * b) * (i % 3 == 0 ? -1 : 1);
            if (wisp.low) {
                // low wisps: a few blocks above the ground beneath them
                wisp.reach = 18 + 46 * Math.sqrt(c);
                wisp.rung = 2.5 + 3.5 * d;
                wisp.width = 24 + 18 * e;
                wisp.height = 4.6 + 2.6 * a;
                wisp.strength = 0.42;
            } else {
                // the belt: stacked at fractions of her height
                wisp.reach = 20 + 26 * c;
                // Rung cycles 0.4, 0.6, 0.8 of her height by index, with up to ±0.045 jitter.
                wisp.rung = new double[]{0.4, 0.6, 0.8}[i % 3] + (d - 0.5) * 0.09;
                wisp.width = 34 + 26 * e;
                wisp.height = 12 + 8 * a;
                wisp.strength = 0.6;
            }
            wisp.follow = 0.01 + 0.012 * b;
            wisp.period = 90 + 130 * c;
            wisp.phase = d * Math.PI * 2;
            // The modulo keeps the cell in 0..7 even if e reaches 1.0.
            wisp.cell = (int) (e * CELLS_ACROSS * CELLS_DOWN) % (CELLS_ACROSS * CELLS_DOWN);
            wisp.flip = a < 0.5;
            wisps[i] = wisp;
            order[i] = wisp;
        }
    }

    /** Advances every wisp by one tick: the belt sits at fractions of her height above the ground
     *  under her centre, the low wisps a rung above the ground under themselves. Wisps that are
     *  unplaced or too far from their bearing snap straight to it. */
    private void step(ColossusRenderer.ClientColossus c, ColossusGait.Pose pose, long tick,
                      ColossusTerrain terrain) {
        double ground = terrain.ground(pose.centre.f_82479_, pose.centre.f_82481_);
        // Floored at 10 so the belt keeps some spread when her centre is close to or under the
        // ground.
        double height = Math.max(10.0, pose.centre.f_82480_ - ground);
        for (Wisp wisp : wisps) {
            double theta = wisp.angle + tick * wisp.drift;
            // The ring is an ellipse around her facing. A reach of 20 puts a wisp 24 ahead but
            // only 17 to the side.
            double along = Math.cos(theta) * wisp.reach * 1.2;
            double side = Math.sin(theta) * wisp.reach * 0.85;
            double bx = pose.centre.f_82479_ + pose.forward.f_82479_ * along + pose.left.f_82479_ * side;
            double bz = pose.centre.f_82481_ + pose.forward.f_82481_ * along + pose.left.f_82481_ * side;
            wisp.xo = wisp.x;
            wisp.yo = wisp.y;
            wisp.zo = wisp.z;
            // Snaps when the bearing is more than 320 blocks away, summing x and z. The previous
            // position is set equal as well, so nothing streaks across the frame.
            if (!wisp.placed || Math.abs(bx - wisp.x) + Math.abs(bz - wisp.z) > 320.0) {
                wisp.x = bx;
                wisp.z = bz;
                wisp.y = wisp.low
                    ? terrain.ground(bx, bz) + wisp.rung
                    : ground + height * wisp.rung;
                wisp.xo = wisp.x;
                wisp.yo = wisp.y;
                wisp.zo = wisp.z;
                wisp.placed = true;
                continue;
            }
            // Closes 1% to 2.2% of the gap to its bearing each tick.
            wisp.x += (bx - wisp.x) * wisp.follow;
            wisp.z += (bz - wisp.z) * wisp.follow;
            // pushed aside by her hooves and knees
            double gap = 7.0 + wisp.width * 0.10;
            for (int leg = 0; leg < 4; leg++) {
                part(wisp, pose.hooves[leg].f_82479_, pose.hooves[leg].f_82481_, gap);
                part(wisp, pose.knees[leg].f_82479_, pose.knees[leg].f_82481_, gap);
            }
            double wantY = wisp.low
                ? terrain.ground(wisp.x, wisp.z) + wisp.rung
                : ground + height * wisp.rung;
            // Height eases 4% per tick, so terrain steps under low wisps are smoothed.
            wisp.y += (wantY - wisp.y) * 0.04;
        }
    }

    private static void part(Wisp w, double fx, double fz, double gap) {
        double dx = w.x - fx;
        double dz = w.z - fz;
        double got = dx * dx + dz * dz;
        // Also skips wisps almost exactly on the hoof or knee, where the push direction is
        // undefined and the division below would blow up.
        if (got >= gap * gap || got < 1e-4) {
            return;
        }
        // Moves the wisp out by 5% of the overlap per tick. A gap of 10 at distance 6 moves it 0.2
        // blocks.
        double push = (gap - Math.sqrt(got)) * 0.05 / Math.sqrt(got);
        w.x += dx * push;
        w.z += dz * push;
    }

    /** @return whether any quad was emitted. */
    boolean draw(ColossusPaint paint, ColossusRenderer.ClientColossus c, ColossusGait.Pose pose,
                 double frameTime, VertexConsumer out, float worn) {
        ColossusTerrain terrain = ColossusTerrain.INSTANCE;
        long tick = (long) Math.floor(frameTime);

        // Resets on the first draw, after more than 40 missed ticks, or when time runs backwards.
        // Then exactly one step runs instead of a long catch-up loop.
        if (stepped == Long.MIN_VALUE || tick - stepped > 40 || tick < stepped) {
            stepped = tick - 1;
        }
        // Catch up tick by tick; the clouds thin when the eye is close and while she charges.
        while (stepped < tick) {
            stepped++;
            step(c, pose, stepped, terrain);
            // Target density is 1.0, 0.6 within 62 blocks of the eye, or 0.4 while she charges. It
            // eases 5% per tick.
            double building = paint.distance(pose.centre) < 62 ? 0.60 : 1.0;
            double want = Double.isNaN(c.chargeStart) ? building : 0.40;
            thin += (want - thin) * 0.05;
        }

        // Below 0.003 the whole layer is skipped. Nothing is drawn without the shader either.
        float e = (float) (c.haloOpen(frameTime) * thin) * (1f - worn);
        if (e <= 0.003f || !Program.available()) {
            return false;
        }
        // Fraction of the tick in [0, 1), used to interpolate between the previous and current
        // positions.
        double t = frameTime - tick;

        // Distance from the eye at the interpolated position, for sorting far to near.
        for (Wisp wisp : wisps) {
            wisp.distance = (float) paint.distance(
                wisp.xo + (wisp.x - wisp.xo) * t,
                wisp.yo + (wisp.y - wisp.yo) * t,
                wisp.zo + (wisp.z - wisp.zo) * t);
        }
        // Negated distance sorts farthest first. Only the draw order is reordered; the wisps array
        // keeps its index order.
        Arrays.sort(order, Comparator.comparingDouble(w -> -w.distance));

        float day = paint.day;
        // Peaks at 1 when day is 0.5 and falls to 0 at 0 or 1. At 0.5 the day colour warms to G
        // 0.83 and B 0.67.
        float dawn = 4 * day * (1 - day);
        float nightR = 0.30f, nightG = 0.34f, nightB = 0.42f;
        float dayR = 0.99f, dayG = 0.97f - 0.14f * dawn, dayB = 0.93f - 0.26f * dawn;
        // Reaches full day colour once day is 0.625.
        float storm = Math.min(1f, day * 1.6f);
        float sky0R = nightR + (dayR - nightR) * storm;
        float sky0G = nightG + (dayG - nightG) * storm;
        float sky0B = nightB + (dayB - nightB) * storm;

        double leftX = paint.leftX;
        double leftZ = paint.leftZ;
        double leftLen = Math.sqrt(leftX * leftX + leftZ * leftZ);
        // With no horizontal left vector the sprites cannot be oriented, so nothing is drawn.
        if (leftLen < 1.0e-5) {
            return false;
        }
        leftX /= leftLen;
        leftZ /= leftLen;

        // With a level camera the sprite is the wisp's height tall. As the view tilts, it blends
        // toward 0.62 of its width.
        double levelness = Math.abs(paint.upY);
        boolean put = false;
        for (Wisp wisp : order) {
            // Wisps within 8 blocks are dropped. Fade ramps from 0 at 8 to full at 26.
            if (wisp.distance < 8.0) {
                continue;
            }
            double px = wisp.xo + (wisp.x - wisp.xo) * t;
            double py = wisp.yo + (wisp.y - wisp.yo) * t;
            double pz = wisp.zo + (wisp.z - wisp.zo) * t;
            // Pulse swings between 0.56 and 1.0.
            float pulse = (float) (0.78 + 0.22 * Math.sin(frameTime / wisp.period + wisp.phase));
            float fade = Math.min(1f, (wisp.distance - 8f) / 18f);
            float inside = paint.fogAt(px, py, pz);
            // Fog cuts opacity by up to 55% and tints the colour toward fog by up to 22%.
            float weather = (float) wisp.strength * pulse * fade * e * (1f - inside * 0.55f);
            if (weather <= 0.004f) {
                continue;
            }
            float rr = sky0R + (paint.fogR - sky0R) * (inside * 0.22f);
            float rg = sky0G + (paint.fogG - sky0G) * (inside * 0.22f);
            float rb = sky0B + (paint.fogB - sky0B) * (inside * 0.22f);
            double halfX = leftX * wisp.width * 0.5;
            double halfZ = leftZ * wisp.width * 0.5;
            double thickness = wisp.height * levelness + wisp.width * 0.62 * (1 - levelness);
            double halfUp = thickness * 0.5;
            double uOx = paint.upX * halfUp;
            double uOy = paint.upY * halfUp;
            double uOz = paint.upZ * halfUp;

            // The atlas is 2 cells across by 4 down. Cell 5 maps to u 0.5–1 and v 0.5–0.75.
            float u0 = (wisp.cell % CELLS_ACROSS) / (float) CELLS_ACROSS;
            float u1 = u0 + 1f / CELLS_ACROSS;
            float v0 = (wisp.cell / CELLS_ACROSS) / (float) CELLS_DOWN;
            float v1 = v0 + 1f / CELLS_DOWN;
            if (wisp.flip) {
                float tmp = u0;
                u0 = u1;
                u1 = tmp;
            }
            // the underside is shaded darker than the top
            float br = rr * (0.80f + 0.15f * (1 - storm));
            float bg = rg * (0.86f + 0.10f * (1 - storm));
            float bb = rb * 0.95f;
            // Corners go bottom-left, bottom-right, top-right, top-left. Keep this winding; the
            // two bottom corners carry the darker colour.
            paint.spriteVertex(out, px - halfX - uOx, py - uOy, pz - halfZ - uOz,
                br, bg, bb, weather, u0, v1);
            paint.spriteVertex(out, px + halfX - uOx, py - uOy, pz + halfZ - uOz,
                br, bg, bb, weather, u1, v1);
            paint.spriteVertex(out, px + halfX + uOx, py + uOy, pz + halfZ + uOz,
                rr, rg, rb, weather, u1, v0);
            paint.spriteVertex(out, px - halfX + uOx, py + uOy, pz - halfZ + uOz,
                rr, rg, rb, weather, u0, v0);
            put = true;
        }
        return put;
    }

    /**
     * The soft-particle shader for the wisps: it fades them where they come close to the
     * scene depth instead of cutting them off at it.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus =
        Mod.EventBusSubscriber.Bus.MOD)
    static final class Program {
        private static ShaderInstance shader;

        private Program() {}

        static boolean available() {
            return shader != null;
        }

        static ShaderInstance shader() {
            return shader;
        }

        /** Feeds the shader the scene depth it soft-fades against. */
        static void prepare() {
            prepare(SOFT_DISTANCE);
        }

        static void prepare(float band) {
            if (shader == null) {
                return;
            }
            // When no depth image is ready, SoftDistance is 0, which turns soft fading off.
            if (SceneDepth.prepare()) {
                shader.m_173350_("SceneDepth", SceneDepth.texture());
                shader.m_173356_("SceneSize").m_7971_(SceneDepth.width(), SceneDepth.height());
                shader.m_173356_("InverseProjection").m_5679_(SceneDepth.inverseProjection());
                shader.m_173356_("SoftDistance").m_5985_(band);
            } else {
                // Without a depth image, soft fading is turned off.
                shader.m_173356_("SoftDistance").m_5985_(0f);
            }
        }

        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            // Cleared first, so a failed reload leaves available() false rather than keeping the
            // previous instance. The callback sets it once loading succeeds.
            shader = null;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("fantasyweapons", "colossus_cloud"),
                    DefaultVertexFormat.f_85818_), loaded -> shader = loaded);
            } catch (IOException | RuntimeException error) {
                // Without the shader the clouds are simply not drawn.
                LogUtils.getLogger()
                    .warn("Colossus cloud shader unavailable; she goes without", error);
            }
        }
    }
}
