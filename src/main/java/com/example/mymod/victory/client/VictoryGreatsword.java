package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Procedural greatsword geometry, split into two builders:
 *
 * <ul>
 *   <li><b>Hilt</b> — quillons with star tips, a wrapped grip, a diamond pommel,
 *       and a cross-guard hub of discs, a ring and turning spokes whose centre
 *       brightens with the charge.</li>
 *   <li><b>Blade</b> — a layered ribbon (halo sheets, under-glow body, lit edges,
 *       a bright core channel with fuller ridges and a depth-plane ribbon). Runes
 *       kindle along the fuller as the blade extends, the tip carries a star while
 *       extending, and a fully extended charged blade blooms at the tip.</li>
 * </ul>
 *
 * <p>All geometry is emitted through a {@link Sink}.
 */
public final class VictoryGreatsword {

    /** Receives one quad as four coloured corners, each with its own alpha. */
    public interface Sink {
        /**
         * Corners go round the quad in order. The sheet builders give the spine corners the real
         * alpha and the outer corners zero, so each quad fades across its width.
         */
        void glow(Vec3 aBottom, int colorA, float alphaA, Vec3 aTop,
                  int colorB, float alphaB, Vec3 bTop,
                  int colorC, float alphaC, Vec3 bBottom,
                  int colorD, float alphaD);
    }

    /** A blade colour identity: outer halo, lit body, bright core, keen edge, hilt metal and runes. */
    public record Palette(int halo, int body, int core, int edge, int guard, int rune) {}

    /**
     * Colours are 0xRRGGBB. Only the low 24 bits are read when vertices are written.
     */
    public static final Palette HOLY = new Palette(
            0xFF8A1E, 0xFFB443, 0xFFF1CC, 0xFFF8E4, 0xE8A036, 0xFFFFFF);
    public static final Palette SPECTRAL = new Palette(
            0x3E6CC8, 0x8FB8F0, 0xE4F0FF, 0xF2F8FF, 0x9FB6D8, 0xFFFFFF);

    /**
     * 26 stations make 25 segments. Station s sits at extend * s / 25 of the reach, so the
     * stations always span only the revealed part.
     */
    private static final int STATIONS = 26;
    private static final double GUARD = 0.45;
    private static final double BLADE_START = 0.62;

    private VictoryGreatsword() {}

    /**
     * Draws one greatsword along the {@code +axis} half-ray from {@code origin}.
     *
     * @param extend    fraction of the blade revealed {@code [0,1]}
     * @param power     charge factor driving fuller glare, runes and tip bloom;
     *                  {@code 0} leaves the blade dim, {@code 1} fully lit
     * @param alpha     overall fade-in/out
     * @param fullReach distance from the origin to the tip at full extension
     * @param scale     size multiplier of hilt and blade
     */
    public static void draw(Sink sink, Vec3 origin, Vec3 axis, Vec3 side,
                            double fullReach, double scale, float extend, float power,
                            float alpha, double time, Palette palette) {
        // This threshold exits before the hilt is drawn, so a fully faded sword draws nothing at
        // all.
        if (alpha <= 0.003F) {
            return;
        }
        extend = VictoryBrush.clamp01(extend);
        power = VictoryBrush.clamp01(power);
        Vec3 depth = axis.m_82537_(side).m_82541_();

        // The hilt is drawn even when no blade is extended.
        drawHilt(sink, origin, axis, side, depth, scale, alpha, power, time, palette);

        // This check comes after drawHilt so that a sheathed blade still shows its hilt.
        if (extend <= 0.002F) {
            return;
        }

        Vec3 heel = origin.m_82549_(axis.m_82490_(BLADE_START * scale));
        // The floor of 0.5 keeps a blade when fullReach is shorter than the blade start. For
        // example, fullReach 10 at scale 1 gives reach 9.38.
        double reach = Math.max(0.5, fullReach - BLADE_START * scale);
        // Blade half-width grows with reach up to the full width.
        double halfWidth = 0.62 * scale * Math.min(1.0, reach / 14.0 + 0.35);

        Vec3[] spine = new Vec3[STATIONS];
        Vec3[] bladeSide = new Vec3[STATIONS];
        Vec3[] bladeDepth = new Vec3[STATIONS];
        float[] width = new float[STATIONS];
        for (int s = 0; s < STATIONS; s++) {
            // t only reaches extend. The profile's tip taper past t = 0.82 therefore appears only
            // once the blade is nearly fully out.
            float t = extend * s / (STATIONS - 1);
            spine[s] = heel.m_82549_(axis.m_82490_(reach * t));
            bladeSide[s] = side;
            bladeDepth[s] = depth;
            width[s] = (float) (halfWidth * profile(t));
        }

        // charge runs from 0.85 at no power to 1.2 at full power.
        float charge = 0.85F + power * 0.35F;
        // At most halfway towards white, reached at full power.
        int hot = VictoryBrush.blend(palette.core, 0xFFFFFF, power * 0.5F);

        // Wide faint halo sheets in the side and depth planes.
        float[] braceWidth = new float[STATIONS];
        float[] braceAlpha = new float[STATIONS];
        float[] mirrorWidth = new float[STATIONS];
        float[] mirrorAlpha = new float[STATIONS];
        int[] haloColors = fill(STATIONS, palette.halo);
        for (int s = 0; s < STATIONS; s++) {
            // Only the last station dims, and only while extending. See tipFade.
            float fade = tipFade(s, STATIONS, extend);
            braceWidth[s] = width[s] * 2.5F + (float) (0.32 * scale);
            braceAlpha[s] = 0.12F * alpha * charge * fade;
            mirrorWidth[s] = width[s] * 0.95F + (float) (0.2 * scale);
            mirrorAlpha[s] = 0.09F * alpha * charge * fade;
        }
        sheet(sink, spine, bladeSide, STATIONS, braceWidth, haloColors, braceAlpha);
        sheet(sink, spine, bladeDepth, STATIONS, mirrorWidth, haloColors, mirrorAlpha);

        // Layer 1 — luminous under-glow of the blade body.
        float[] glowAlpha = new float[STATIONS];
        int[] glowColor = new int[STATIONS];
        for (int s = 0; s < STATIONS; s++) {
            float u = (float) s / (STATIONS - 1);
            // The under-glow alpha runs from 0.5 to 0.68 times alpha as power rises.
            glowAlpha[s] = (0.5F + power * 0.18F) * alpha * tipFade(s, STATIONS, extend);
            // u follows the station index, not the spine position. The white-hot share falls from
            // 0.45 at the heel to 0.25 at the last station.
            glowColor[s] = VictoryBrush.blend(palette.body, hot, 0.25F + 0.2F * (1.0F - u));
        }
        sheet(sink, spine, bladeSide, STATIONS, width, glowColor, glowAlpha);

        // Layer 2 — the keen lit edges along both sides of the blade.
        float edge = (float) (0.055 * scale);
        float[] edgeWidth = fill(STATIONS, edge);
        int[] edgeColor = fill(STATIONS, palette.edge);
        float[] edgeAlpha = new float[STATIONS];
        for (int s = 0; s < STATIONS; s++) {
            // This alpha is the same at every station: 0.64 to 0.8 times alpha.
            edgeAlpha[s] = 0.80F * alpha * (0.8F + power * 0.2F);
        }
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3[] offset = new Vec3[STATIONS];
            for (int s = 0; s < STATIONS; s++) {
                // This places each lit edge exactly on the blade outline, at ±width along side.
                offset[s] = spine[s].m_82549_(side.m_82490_(sign * width[s]));
            }
            sheet(sink, offset, bladeSide, STATIONS, edgeWidth, edgeColor, edgeAlpha);
            sheet(sink, offset, bladeDepth, STATIONS, fill(STATIONS, edge * 1.6F),
                    edgeColor, scaled(edgeAlpha, 0.45F));
        }

        // Layer 3 — a brightened central ribbon: the body of the blade's own light.
        int coreTop = Math.min(STATIONS, Math.max(2,
                Math.round((STATIONS - 1) * Math.min(1.0F, 0.8F / Math.max(extend, 0.001F))) + 1));
        sheet(sink, spine, bladeSide, coreTop,
                fill(coreTop, (float) (0.085 * scale)), fill(coreTop, hot), fill(coreTop, 0.85F * alpha));
        // Fuller pair — two cheek ridges either side of the core channel.
        for (int sign = -1; sign <= 1; sign += 2) {
            Vec3[] offset = new Vec3[coreTop];
            for (int s = 0; s < coreTop; s++) {
                // The ridges sit at 34% of the local half-width, so they follow the profile.
                offset[s] = spine[s].m_82549_(side.m_82490_(sign * width[s] * 0.34));
            }
            sheet(sink, offset, bladeSide, coreTop, fill(coreTop, (float) (0.03 * scale)),
                    fill(coreTop, palette.edge), fill(coreTop, 0.32F * alpha));
        }

        // Layer 4 — a faint ribbon in the depth plane.
        sheet(sink, spine, bladeDepth, STATIONS, fill(STATIONS, (float) (0.12 * scale)),
                fill(STATIONS, hot), scaled(glowAlpha, 0.90F));

        // Runes are placed against the full reach rather than the revealed length.
        drawRunes(sink, heel, axis, side, reach, halfWidth, scale, extend, power, alpha, time, palette);

        // A rotating star at the tip while extending; a pulsing bloom once fully out and charged.
        Vec3 tip = heel.m_82549_(axis.m_82490_(reach * extend));
        // This uses the same 0.999 threshold as tipFade, so the star and the dimmed last station
        // hand over to the bloom together.
        if (extend < 0.999F) {
            double starRadius = halfWidth * 1.5 + 0.6 * scale;
            star(sink, tip, side, depth, axis, starRadius, 4, time * 0.2, hot, 0.95F * alpha);
            star(sink, tip, side, depth, axis, starRadius * 0.55, 4, Math.PI / 4, palette.halo, 0.6F * alpha);
        } else if (power > 0.02F) {
            // Bloom: held charge sparkles at the tip.
            double bloom = 0.9 + 0.1 * Math.sin(time * 0.9);
            star(sink, tip.m_82549_(axis.m_82490_(0.15 * scale)), side, depth, axis,
                    (1.2 + 1.6 * power) * scale * bloom, 4, time * 0.035, hot, power * 0.9F * alpha);
        }
    }

    /** Blade half-width profile along the spine: short ricasso, broad belly, tip. */
    private static double profile(float t) {
        // The ricasso rises from 0.86 to 1.0 over the first 3%.
        if (t < 0.03F) {
            return 0.86 + (t / 0.03F) * 0.14;
        }
        // The belly falls back from 1.0 to 0.86 by t = 0.82, matching the other two pieces at both
        // joins.
        if (t < 0.82F) {
            return 1.0 - 0.14 * (t - 0.03F) / 0.79F;
        }
        // The tip runs from 0.86 down to 0 at t = 1. The max keeps the base of pow from going
        // negative past t = 1, where pow would give NaN.
        return 0.86 * Math.pow(Math.max(0, 1.0 - (t - 0.82F) / 0.18F), 0.9);
    }

    /** While the blade is still extending, the last station is dimmed. */
    private static float tipFade(int station, int stations, float extend) {
        if (extend >= 0.999F) {
            return 1.0F;
        }
        return station == stations - 1 ? 0.35F : 1.0F;
    }

    /**
     * Builds the hilt below the blade: tapered quillons arching forward with star
     * tips, a cross-guard hub of discs, a ring and turning spokes, a wrapped grip
     * with ridges, and a pommel of two crossed diamonds.
     */
    private static void drawHilt(Sink sink, Vec3 heel, Vec3 axis, Vec3 side, Vec3 depth,
                                 double scale, float alpha, float power, double time, Palette p) {
        // The guard sits 0.45 * scale along the axis. The blade starts at 0.62 * scale, and the
        // grip and pommel lie on the negative side.
        Vec3 guard = heel.m_82549_(axis.m_82490_(GUARD * scale));
        int metal = p.guard;
        int bright = VictoryBrush.blend(p.edge, p.core, 0.4F);

        // Quillons: tapered bars sweeping out to the tips, arching slightly forward.
        for (int sign = -1; sign <= 1; sign += 2) {
            int points = 10;
            Vec3[] line = new Vec3[points];
            Vec3[] arm = new Vec3[points];
            Vec3[] armDepth = new Vec3[points];
            float[] armWidth = new float[points];
            float[] edgeW = new float[points];
            for (int s = 0; s < points; s++) {
                double t = (double) s / (points - 1);
                // Each quillon reaches from 0.2 to 1.95 * scale out to either side.
                double out = sign * (0.2 + 1.75 * t) * scale;
                // The small sine term dips the arm back near its root. The power term lifts the
                // tip 0.62 * scale forward at t = 1.
                double arch = (0.62 * Math.pow(t, 2.3) - 0.06 * Math.sin(t * Math.PI)) * scale;
                line[s] = guard.m_82549_(side.m_82490_(out)).m_82549_(axis.m_82490_(arch));
                arm[s] = axis;
                armDepth[s] = depth;
                // The arm tapers from 0.20 to 0.05 * scale, and its bright line from 0.05 to 0.02.
                armWidth[s] = (float) ((0.20 - 0.15 * t) * scale);
                edgeW[s] = (float) ((0.05 - 0.03 * t) * scale);
            }
            sheet(sink, line, arm, points, armWidth, fill(points, metal), fill(points, 0.7F * alpha));
            sheet(sink, line, armDepth, points, scaled(armWidth, 0.55F),
                    fill(points, metal), fill(points, 0.35F * alpha));
            // Bright inner line along each quillon.
            sheet(sink, line, arm, points, edgeW, fill(points, bright), fill(points, 0.8F * alpha));
            // A little star at each quillon tip.
            star(sink, line[points - 1], side, depth, axis, 0.28 * scale, 4, 0, bright, 0.7F * alpha);
        }

        // Hub: two discs and a ring, the centre tinted towards white by the charge.
        Vec3 hub = guard.m_82549_(axis.m_82490_(0.06 * scale));
        double hubRadius = 0.34 * scale;
        disc(sink, hub, side, axis, hubRadius, VictoryBrush.blend(p.core, 0xFFFFFF, power),
                0.95F * alpha, p.halo, 0.25F * alpha);
        // Rim alpha is zero, so this disc fades out completely towards its edge.
        disc(sink, hub, depth, axis, hubRadius * 0.7, p.core, 0.5F * alpha, p.halo, 0.0F);
        ringLine(sink, hub, side, axis, hubRadius * 1.3, 0.04 * scale, bright, 0.75F * alpha);
        // A slowly turning ring of spokes of alternating length around the hub.
        double turn = time * 0.05;
        for (int i = 0; i < 8; i++) {
            // Eight spokes sit 45° apart. They all rotate together through turn.
            double ang = turn + i * 6.2831855F / 8.0;
            Vec3 rim = side.m_82490_(Math.cos(ang)).m_82549_(axis.m_82490_(Math.sin(ang)));
            // Spokes run from 1.45 times the hub radius out to 2.1 or 1.75, alternating by index.
            segment(sink, hub.m_82549_(rim.m_82490_(hubRadius * 1.45)),
                    hub.m_82549_(rim.m_82490_(hubRadius * (i % 2 == 0 ? 2.1 : 1.75))),
                    side.m_82537_(axis).m_82541_(), 0.03 * scale, bright, 0.55F * alpha * (0.6F + power * 0.4F));
        }

        // Grip: wrapped handle from the guard to the pommel, tapering down.
        Vec3 gripTop = guard.m_82546_(axis.m_82490_(0.10 * scale));
        // The grip base is measured from the origin, not from the guard.
        Vec3 gripBase = heel.m_82546_(axis.m_82490_(1.05 * scale));
        int leather = VictoryBrush.blend(metal, 0x3A1A06, 0.45F);
        sheet(sink, new Vec3[]{gripTop, gripBase}, new Vec3[]{side, side}, 2,
                new float[]{(float) (0.11 * scale), (float) (0.10 * scale)},
                new int[]{leather, leather}, new float[]{0.6F * alpha, 0.6F * alpha});
        sheet(sink, new Vec3[]{gripTop, gripBase}, new Vec3[]{depth, depth}, 2,
                new float[]{(float) (0.10 * scale), (float) (0.09 * scale)},
                new int[]{leather, leather}, new float[]{0.45F * alpha, 0.45F * alpha});
        // Wrap ridges across the grip.
        for (int i = 0; i < 5; i++) {
            // The ridges sit at 0.1, 0.3, 0.5, 0.7 and 0.9 of the grip length. The ±0.05 axis
            // offset slants each one like a wrap.
            Vec3 ring = gripTop.m_82549_(gripBase.m_82546_(gripTop).m_82490_((i + 0.5) / 5));
            segment(sink, ring.m_82546_(side.m_82490_(0.12 * scale)).m_82546_(axis.m_82490_(0.05 * scale)),
                    ring.m_82549_(side.m_82490_(0.12 * scale)).m_82549_(axis.m_82490_(0.05 * scale)),
                    depth, 0.025 * scale, metal, 0.6F * alpha);
        }

        // Pommel: two crossed lit diamonds at the very bottom.
        Vec3 pommel = heel.m_82546_(axis.m_82490_(1.24 * scale));
        Vec3 capTop = pommel.m_82549_(axis.m_82490_(0.26 * scale));
        Vec3 capBase = pommel.m_82546_(axis.m_82490_(0.26 * scale));
        Vec3 capSide = pommel.m_82549_(side.m_82490_(0.2 * scale));
        Vec3 capSideB = pommel.m_82546_(side.m_82490_(0.2 * scale));
        Vec3 capDepth = pommel.m_82549_(depth.m_82490_(0.2 * scale));
        Vec3 capDepthB = pommel.m_82546_(depth.m_82490_(0.2 * scale));
        // Corners alternate tip, side, tip, side, forming a diamond 0.52 tall and 0.4 wide at
        // scale 1. The second call crosses it in the depth plane.
        sink.glow(capTop, bright, 0.8F * alpha, capSide, metal, 0.5F * alpha,
                capBase, bright, 0.8F * alpha, capSideB, metal, 0.5F * alpha);
        sink.glow(capTop, bright, 0.5F * alpha, capDepth, metal, 0.35F * alpha,
                capBase, bright, 0.5F * alpha, capDepthB, metal, 0.35F * alpha);
    }

    /** Rune glyphs kindle along the fuller as the blade extends and pulse over time. */
    private static void drawRunes(Sink sink, Vec3 heel, Vec3 axis, Vec3 side,
                                  double reach, double halfWidth, double scale,
                                  float extend, float power, float alpha,
                                  double time, Palette palette) {
        int runes = 7;
        Vec3 depth = axis.m_82537_(side).m_82541_();
        for (int i = 0; i < runes; i++) {
            // Runes sit at 0.10, 0.195, … up to 0.67 of the reach.
            float at = 0.10F + i * 0.095F;                       // fraction along the spine
            // A rune starts to show once extend passes its position and ramps up over the next
            // 0.07. The spine then already reaches past the rune's centre.
            float kindle = VictoryBrush.smooth((extend - at) / 0.07F);
            if (kindle <= 0.01F) {
                continue;
            }
            // Power scales the brightness from half to full. The phase offset per index keeps the
            // runes from pulsing in step.
            float lit = kindle * (0.72F + 0.28F * Mth.m_14031_((float) (time * 0.33 + i * 1.9)))
                    * (0.5F + 0.5F * power) * alpha;
            Vec3 center = heel.m_82549_(axis.m_82490_(reach * at));
            // The width is capped so wide blades do not get oversized glyphs.
            double runeWidth = Math.min(halfWidth * 0.62, 0.34 * scale);
            // Each rune is a fixed set of strokes seeded by its index, mirrored
            // across the spine and sized to fit inside the blade.
            long shape = 1597463007L + i * 31L;
            // With hash values in [0,1), this yields 3 or 4 strokes.
            int strokes = 3 + (int) (VictoryBrush.hash(shape, 0) * 2.0F);
            for (int stroke = 0; stroke < strokes; stroke++) {
                // Hash slots 4k+1 to 4k+4 belong to stroke k. Slot 0 is reserved for the stroke
                // count, so no value is reused.
                float x0 = VictoryBrush.hash(shape, stroke * 4 + 1) * 2.0F - 1.0F;
                // y stays between 0.25 and 0.95 of the rune width, keeping strokes off the spine.
                // The sign loop mirrors them across it.
                float y0 = 0.25F + VictoryBrush.hash(shape, stroke * 4 + 2) * 0.70F;
                float x1 = VictoryBrush.hash(shape, stroke * 4 + 3) * 2.0F - 1.0F;
                float y1 = 0.25F + VictoryBrush.hash(shape, stroke * 4 + 4) * 0.70F;
                for (int sign = -1; sign <= 1; sign += 2) {
                    segment(sink,
                            center.m_82549_(axis.m_82490_(x0 * runeWidth))
                                    .m_82549_(side.m_82490_(sign * y0 * runeWidth)),
                            center.m_82549_(axis.m_82490_(x1 * runeWidth))
                                    .m_82549_(side.m_82490_(sign * y1 * runeWidth)),
                            depth, 0.028 * scale, palette.rune, lit);
                }
            }
        }
    }

    // ---- shared primitives ----

    /** Ribbon along the spine, lit at the spine and fading out to both edges. */
    static void sheet(Sink sink, Vec3[] spine, Vec3[] plane, int stations,
                      float[] width, int[] colors, float[] alphas) {
        // width is a half-width: each segment becomes two quads, one on each side of the spine.
        // With fewer than 2 stations nothing is drawn. The stations count must not exceed any
        // array length.
        for (int i = 0; i < stations - 1; i++) {
            int j = i + 1;
            // The segment is skipped only when both ends are nearly transparent.
            if (alphas[i] <= 0.003F && alphas[j] <= 0.003F) {
                continue;
            }
            Vec3 offA = plane[i].m_82490_(width[i]);
            Vec3 offB = plane[j].m_82490_(width[j]);
            sink.glow(
                    spine[i].m_82549_(offA), colors[i], 0.0F,
                    spine[j].m_82549_(offB), colors[j], 0.0F,
                    spine[j], colors[j], alphas[j],
                    spine[i], colors[i], alphas[i]);
            sink.glow(
                    spine[i], colors[i], alphas[i],
                    spine[j], colors[j], alphas[j],
                    spine[j].m_82546_(offB), colors[j], 0.0F,
                    spine[i].m_82546_(offA), colors[i], 0.0F);
        }
    }

    /** A thin ribbon between two points, widened perpendicular to {@code side}. */
    static void segment(Sink sink, Vec3 from, Vec3 to, Vec3 side, double thickness,
                        int color, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        Vec3 along = to.m_82546_(from);
        // A zero-length segment has no direction to widen across.
        if (along.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 offset = along.m_82537_(side);
        // This also bails out when the segment runs parallel to side.
        if (offset.m_82556_() < 1.0E-10) {
            return;
        }
        offset = offset.m_82541_();
        sheet(sink, new Vec3[]{from, to}, new Vec3[]{offset, offset}, 2,
                new float[]{(float) thickness, (float) thickness},
                new int[]{color, color}, new float[]{alpha, alpha});
    }

    /** Two intersecting stars (crossed planes) so they read from any view. */
    static void star(Sink sink, Vec3 center, Vec3 side, Vec3 depth, Vec3 axis,
                     double radius, int points, double rotation, int color, float alpha) {
        if (alpha <= 0.003F || radius <= 0) {
            return;
        }
        starPlane(sink, center, side, axis, radius, points, rotation, color, alpha);
        // The second plane is smaller and dimmer: 0.8 of the radius and 0.7 of the alpha.
        starPlane(sink, center, depth, axis, radius * 0.8, points, rotation, color, alpha * 0.7F);
    }

    private static void starPlane(Sink sink, Vec3 center, Vec3 planeA, Vec3 planeB,
                                  double radius, int points, double rotation,
                                  int color, float alpha) {
        // Each ray's base is 0.18 of the radius wide. Two corners share the tip, so each quad is a
        // fading triangle.
        double thickness = radius * 0.09;
        for (int i = 0; i < points; i++) {
            double ang = rotation + 6.2831855F * i / points;
            Vec3 outward = planeA.m_82490_(Math.cos(ang)).m_82549_(planeB.m_82490_(Math.sin(ang)));
            Vec3 perp = planeA.m_82490_(-Math.sin(ang)).m_82549_(planeB.m_82490_(Math.cos(ang)));
            Vec3 tip = center.m_82549_(outward.m_82490_(radius));
            sink.glow(
                    center.m_82549_(perp.m_82490_(thickness)), color, alpha,
                    tip, color, 0.0F,
                    tip, color, 0.0F,
                    center.m_82546_(perp.m_82490_(thickness)), color, alpha);
        }
    }

    /** A small filled disc fanned into triangles around {@code center}. */
    static void disc(Sink sink, Vec3 center, Vec3 planeA, Vec3 planeB, double radius,
                     int centerColor, float centerAlpha, int rimColor, float rimAlpha) {
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855F * i / segments;
            double a1 = 6.2831855F * (i + 1) / segments;
            // The first and last corners are both the centre, so each quad is a wedge. 14 wedges
            // close the circle.
            sink.glow(
                    center, centerColor, centerAlpha,
                    center.m_82549_(planeA.m_82490_(Math.cos(a0) * radius))
                            .m_82549_(planeB.m_82490_(Math.sin(a0) * radius)), rimColor, rimAlpha,
                    center.m_82549_(planeA.m_82490_(Math.cos(a1) * radius))
                            .m_82549_(planeB.m_82490_(Math.sin(a1) * radius)), rimColor, rimAlpha,
                    center, centerColor, centerAlpha);
        }
    }

    /** A thin glowing ring, lit on its radius and fading inward and outward. */
    static void ringLine(Sink sink, Vec3 center, Vec3 planeA, Vec3 planeB, double radius,
                         double thickness, int color, float alpha) {
        int segments = 20;
        for (int i = 0; i < segments; i++) {
            double a0 = 6.2831855F * i / segments;
            double a1 = 6.2831855F * (i + 1) / segments;
            Vec3 o0 = planeA.m_82490_(Math.cos(a0)).m_82549_(planeB.m_82490_(Math.sin(a0)));
            Vec3 o1 = planeA.m_82490_(Math.cos(a1)).m_82549_(planeB.m_82490_(Math.sin(a1)));
            Vec3 b0 = center.m_82549_(o0.m_82490_(radius));
            Vec3 b1 = center.m_82549_(o1.m_82490_(radius));
            // The inner and outer halves fade from the ring's radius to zero at ±thickness.
            sink.glow(
                    center.m_82549_(o0.m_82490_(radius - thickness)), color, 0.0F,
                    center.m_82549_(o1.m_82490_(radius - thickness)), color, 0.0F,
                    b1, color, alpha,
                    b0, color, alpha);
            sink.glow(
                    b0, color, alpha,
                    b1, color, alpha,
                    center.m_82549_(o1.m_82490_(radius + thickness)), color, 0.0F,
                    center.m_82549_(o0.m_82490_(radius + thickness)), color, 0.0F);
        }
    }

    static float[] fill(int length, float value) {
        float[] out = new float[length];
        Arrays.fill(out, value);
        return out;
    }

    static int[] fill(int length, int value) {
        int[] out = new int[length];
        Arrays.fill(out, value);
        return out;
    }

    private static float[] scaled(float[] src, float factor) {
        float[] out = new float[src.length];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i] * factor;
        }
        return out;
    }

    /** Sink that writes each quad in both windings into a vanilla vertex consumer. */
    public static final class ConsumerSink implements Sink {
        private final VertexConsumer consumer;
        private final Matrix4f matrix;

        public ConsumerSink(VertexConsumer consumer, Matrix4f matrix) {
            this.consumer = consumer;
            this.matrix = matrix;
        }

        @Override
        public void glow(Vec3 aBottom, int colorA, float alphaA, Vec3 aTop,
                         int colorB, float alphaB, Vec3 bTop,
                         int colorC, float alphaC, Vec3 bBottom,
                         int colorD, float alphaD) {
            // The second group of four repeats the quad in reverse winding, so it shows from both
            // sides under back-face culling. The consumer is expected to take vertices in groups
            // of four.
            vertex(aBottom, colorA, alphaA);
            vertex(aTop, colorB, alphaB);
            vertex(bTop, colorC, alphaC);
            vertex(bBottom, colorD, alphaD);
            vertex(bBottom, colorD, alphaD);
            vertex(bTop, colorC, alphaC);
            vertex(aTop, colorB, alphaB);
            vertex(aBottom, colorA, alphaA);
        }

        private void vertex(Vec3 pos, int color, float alpha) {
            // Alpha is clamped here because the caller's alpha is never clamped and can push
            // products past 1.
            consumer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                    .m_85950_(((color >> 16) & 0xFF) / 255.0F,
                            ((color >> 8) & 0xFF) / 255.0F,
                            (color & 0xFF) / 255.0F,
                            Mth.m_14036_(alpha, 0.0F, 1.0F))
                    .m_5752_();
        }
    }
}
