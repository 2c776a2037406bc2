/*
 * Draws a wireframe throne in front of the caster and animates it being cut in two stages, using
 * geometry built once in local coordinates. The static initializer fills the segment, panel and
 * jewel lists. Each frame, state turns the frame's timers into a State, and render clips every
 * piece against up to three planes from planes, displaces it with move and maps it to world space
 * with State.world. tick reads the same State to spawn motes and play sounds, and each one-shot
 * effect is gated by frame.cast().fire with one of the EVT ids.
 */
package com.example.mymod.victory.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Throne aspect: a wireframe throne that assembles in front of the caster
 * and is then cut apart.
 */
final class VictoryThroneAspect {
    private VictoryThroneAspect() {
    }

    /**
     * Blocks from the caster's feet to the throne anchor along the look direction; cutDelay
     * repeats the same offset, so both stay in step only while they share this constant.
     */
    private static final double DISTANCE = 12.0;
    /**
     * Local y of the horizontal cut. It is the clip plane in planes, the pivot height for the
     * upper piece's tilt in move, the above/below test for jewels and shards, and the height of
     * the second slit line.
     */
    private static final double SECOND_CUT_HEIGHT = 2.65;

    private static final int GOLD = 0xFFC860;
    private static final int BRIGHT = 0xFFF3D0;
    private static final int DIM = 0xC07A28;
    private static final int PANEL = 0xFF9A30;
    /**
     * Indexed by Segment.tone, so tone 0, 1 and 2 pick GOLD, BRIGHT and DIM; any other tone value
     * would index past the array.
     */
    private static final int[] TONES = {GOLD, BRIGHT, DIM};

    /**
     * Part ids: DAIS pieces only slide sideways in move and are never split by the horizontal cut,
     * while BODY pieces take the tilt and fall rotations.
     */
    private static final int DAIS = 0;
    private static final int BODY = 1;

    /**
     * Event ids handed to frame.cast().fire in tick; each effect uses its own id so firing one
     * does not consume another.
     */
    private static final int EVT_CUT_ONE = 20;
    private static final int EVT_LANDED = 21;
    private static final int EVT_CROWN = 22;
    private static final int EVT_CUT_TWO = 23;
    private static final int EVT_SHATTER = 24;
    private static final int EVT_FORMED = 25;

    /**
     * A line in local space; width is the core thickness, and render also draws a halo four times
     * as wide.
     */
    private record Segment(Vec3 a, Vec3 b, int tone, double width, int part) {
    }

    /**
     * A flat polygon filled as a triangle fan from its first vertex after clipping; alpha is
     * multiplied by the dais or body alpha.
     */
    private record Panel(Vec3[] points, float alpha, int part) {
    }

    private record Jewel(Vec3 at, double radius) {
    }

    /**
     * Per-frame snapshot. visibleHeight is the build-up clip height, where 99 disables it because
     * planes ignores values of 50 and above. fallAngle and slide are radians for the side halves
     * and the upper piece, and splitOffset is the sideways gap. state sets alpha and daisAlpha to
     * the same value.
     */
    private record State(Vec3 anchor, Vec3 right, Vec3 look, double visibleHeight,
                         boolean firstSlit, boolean secondSlit, double fallAngle,
                         double slide, double splitOffset, float alpha, float daisAlpha) {

        /**
         * Local x goes along right and z along look, while local y is added straight up, so the
         * model never leans with the view. For example, local (1, 2, 3) lands at anchor + right +
         * 2 up + 3·look.
         */
        Vec3 world(Vec3 local) {
            return anchor.m_82549_(right.m_82490_(local.f_82479_))
                    .m_82520_(0.0, local.f_82480_, 0.0).m_82549_(look.m_82490_(local.f_82481_));
        }
    }

    /**
     * Filled only by the builder methods during class loading; render and tick only read these
     * lists.
     */
    private static final List<Segment> SEGMENTS = new ArrayList<>();
    private static final List<Panel> PANELS = new ArrayList<>();
    private static final List<Jewel> JEWELS = new ArrayList<>();

    static {
        // Runs once when the class loads, so every later call shares the same geometry.
        buildDais();
        buildBody();
        buildOrbs();
    }

    /**
     * Local space: x runs along the caster's right, +y is up and +z points away
     * from the caster. The shape is symmetric around x=0, where the first slit runs.
     */
    private static void buildDais() {
        // Three low terrace levels.
        for (int i = 0; i < 3; i++) {
            // Tier i spans y 0.3i to 0.3(i+1) and shrinks each step. For i = 0, 1 and 2, halfWidth
            // is 3.6, 3.0 and 2.4, rearZ is -2.6, -2.15 and -1.7, and frontZ is 2.2, 1.9 and 1.6.
            double lowerY = 0.30 * i;
            double upperY = 0.30 * (i + 1);
            double halfWidth = 3.6 - 0.6 * i;
            double rearZ = -(2.6 - 0.45 * i);
            double frontZ = 2.2 - 0.3 * i;
            // Only the top tier's rim uses tone 0 (GOLD); the lower rims use the dim tone.
            rect(upperY, halfWidth, rearZ, frontZ, i == 2 ? 0 : 2, 0.05, DAIS);

            // Four vertical corner posts join this tier's bottom to its top.
            for (double side : new double[]{-halfWidth, halfWidth}) {
                for (double depth : new double[]{rearZ, frontZ}) {
                    addSegment(side, lowerY, depth, side, upperY, depth, 2, 0.04, DAIS);
                }
            }
            PANELS.add(new Panel(new Vec3[]{
                    p(-halfWidth, upperY, rearZ), p(halfWidth, upperY, rearZ),
                    p(halfWidth, upperY, frontZ), p(-halfWidth, upperY, frontZ)
            }, 0.06f, DAIS));
            // Riser face at rearZ; negative z is the caster's side, so this face points toward the
            // caster.
            PANELS.add(new Panel(new Vec3[]{
                    p(-halfWidth, lowerY, rearZ), p(halfWidth, lowerY, rearZ),
                    p(halfWidth, upperY, rearZ), p(-halfWidth, upperY, rearZ)
            }, 0.08f, DAIS));
        }
    }

    private static void buildBody() {
        double seatY = 0.9;
        double seatW = 2.2;
        double seatFrontZ = -1.3;
        double seatBackZ = 1.2;
        double seatTopY = 1.6;
        // Seat block: 2.2 to each side, y 0.9 to 1.6, z -1.3 to 1.2; the two panels below fill its
        // top and its caster-facing front.
        box(-seatW, seatY, seatFrontZ, seatW, seatTopY, seatBackZ, 0, 0.06);
        PANELS.add(new Panel(new Vec3[]{
                p(-seatW, seatTopY, seatFrontZ), p(seatW, seatTopY, seatFrontZ),
                p(seatW, seatTopY, seatBackZ), p(-seatW, seatTopY, seatBackZ)
        }, 0.10f, BODY));
        PANELS.add(new Panel(new Vec3[]{
                p(-seatW, seatY, seatFrontZ), p(seatW, seatY, seatFrontZ),
                p(seatW, seatTopY, seatFrontZ), p(-seatW, seatTopY, seatFrontZ)
        }, 0.12f, BODY));

        double crownY = 7.0;
        double halfW = 2.2;
        double baseY = 1.6;
        double depth = 1.2;
        // Backrest outline in the plane z = 1.2: straight sides from y 1.6 up to the 7.0 shoulder,
        // then an arch peaking at 8.8.
        Vec3[] crown = ogive(halfW, baseY, crownY, 8.8, depth);
        polyline(crown, 0, 0.07);
        // Narrower inner trim drawn in the dim tone, set just in front of the outline at z = 1.15.
        polyline(ogive(1.75, 2.0, 6.9, 8.2, 1.15), 2, 0.04);
        // Fills the backrest from the base up to the shoulder; the arch above is filled by the
        // loop that follows.
        PANELS.add(new Panel(new Vec3[]{
                p(-halfW, baseY, depth), p(halfW, baseY, depth), p(halfW, crownY, depth),
                p(-halfW, crownY, depth)
        }, 0.12f, BODY));
        for (int i = 0; i < crown.length - 1; i++) {
            Vec3 a = crown[i];
            Vec3 b = crown[i + 1];
            // A wedge is added for every outline edge with at least one end at y ≥ 6.99, which
            // includes the side edges ending exactly at the 7.0 shoulder. The centre point is
            // listed twice, so the fan's second triangle has no area.
            if (!(a.f_82480_ < 6.99) || !(b.f_82480_ < 6.99)) {
                PANELS.add(new Panel(new Vec3[]{p(0.0, crownY, depth), a, b, p(0.0, crownY, depth)},
                        0.12f, BODY));
            }
        }

        double columnZ = 1.3;
        // Two columns at x = ±2.75 rise from the seat height to 9.0, with a collar at 8.6 and a
        // dim base square at 1.0.
        for (double side : new double[]{-2.75, 2.75}) {
            addSegment(side, seatY, columnZ, side, 9.0, columnZ, 0, 0.07, BODY);
            square(side, 8.6, columnZ, 0.25, BODY);
            square(side, 1.0, columnZ, 0.30, 2);

            Vec3 tip = p(side, 9.9, columnZ);
            // Four guide points, 90° apart and 0.2 out at y 9.35, are each joined to the column
            // top and the tip at 9.9, which forms a four-sided finial; a jewel sits just above the
            // tip.
            for (int i = 0; i < 4; i++) {
                double angle = i * Math.PI * 0.5;
                Vec3 guard = p(side + Math.cos(angle) * 0.2, 9.35, columnZ + Math.sin(angle) * 0.2);
                addSegment(p(side, 9.0, columnZ), guard, BODY, 0.035);
                addSegment(guard, tip, BODY, 0.035);
            }
            JEWELS.add(new Jewel(p(side, 10.05, columnZ), 0.28));
        }

        // Armrests at x = ±2.45: a rail at y 2.5 running back from z -1.5, a front post at z -1.3,
        // and a small ring.
        for (double side : new double[]{-2.45, 2.45}) {
            addSegment(side, 2.5, -1.5, side, 2.5, 1.2, 0, 0.06, BODY);
            addSegment(side, 1.6, -1.3, side, 2.5, -1.3, 0, 0.05, BODY);
            Vec3[] loop = new Vec3[9];
            for (int i = 0; i < loop.length; i++) {
                // Nine points over one full turn give eight segments, and the last point closes
                // the ring at radius 0.22 around (y 2.3, z -1.55) in the y-z plane.
                double t = i * 6.2831855F / (loop.length - 1);
                loop[i] = p(side, 2.3 + Math.sin(t) * 0.22, -1.55 + Math.cos(t) * 0.22);
            }
            polyline(loop, BODY, 0.035);
        }
    }

    /**
     * Emblem on the backrest face at z = 1.15, centred at y 5.6: two rings, twelve rays and a
     * flame-shaped outline above.
     */
    private static void buildOrbs() {
        double y = 5.6;
        double in = 1.15;
        double outer = 1.6;
        double inner = 1.32;
        polyline(circleXY(0.0, y, in, 0.95, 20), BODY, 0.05);
        polyline(circleXY(0.0, y, in, 0.55, 14), 0, 0.04);

        for (int i = 0; i < 12; i++) {
            double angle = i * 6.2831855F / 12.0;
            // Even rays reach 1.6 and odd ones reach 1.32, alternating long and short rays from a
            // shared inner radius of 1.05.
            double tipDistance = (i & 1) == 0 ? outer : inner;
            Vec3 from = p(Math.cos(angle) * 1.05, y + Math.sin(angle) * 1.05, in);
            Vec3 to = p(Math.cos(angle) * tipDistance, y + Math.sin(angle) * tipDistance, in);
            addSegment(from, to, BODY, 0.04);
        }

        // Eight points where the last repeats the first, so the polyline draws a closed outline of
        // seven segments.
        Vec3[] flame = {
                p(-0.7, 6.85, in), p(-0.55, 7.35, in), p(-0.3, 7.05, in), p(0.0, 7.5, in),
                p(0.3, 7.05, in), p(0.55, 7.35, in), p(0.7, 6.85, in), p(-0.7, 6.85, in)
        };
        polyline(flame, BODY, 0.04);
        JEWELS.add(new Jewel(p(0.0, y, 1.1), 0.4));
    }

    private static Vec3 p(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    private static void addSegment(double ax, double ay, double az, double bx, double by, double bz,
                                   int tone, double width, int part) {
        SEGMENTS.add(new Segment(p(ax, ay, az), p(bx, by, bz), tone, width, part));
    }

    /**
     * Every segment added through this overload, including all polyline output, is a BODY part.
     */
    private static void addSegment(Vec3 a, Vec3 b, int tone, double width) {
        SEGMENTS.add(new Segment(a, b, tone, width, BODY));
    }

    /**
     * n points give n-1 segments with no closing edge; callers close a shape by repeating its
     * first point.
     */
    private static void polyline(Vec3[] points, int tone, double width) {
        for (int i = 0; i < points.length - 1; i++) {
            addSegment(points[i], points[i + 1], tone, width);
        }
    }

    /**
     * The four edges of a horizontal rectangle at height y, symmetric in x.
     */
    private static void rect(double y, double halfWidth, double minZ, double maxZ, int tone,
                             double width, int part) {
        addSegment(-halfWidth, y, minZ, halfWidth, y, minZ, tone, width, part);
        addSegment(halfWidth, y, minZ, halfWidth, y, maxZ, tone, width, part);
        addSegment(halfWidth, y, maxZ, -halfWidth, y, maxZ, tone, width, part);
        addSegment(-halfWidth, y, maxZ, -halfWidth, y, minZ, tone, width, part);
    }

    /**
     * Square of half-size r in the horizontal plane around (x, z); width is fixed at 0.03 and the
     * part is always BODY.
     */
    private static void square(double x, double y, double z, double r, int tone) {
        addSegment(x - r, y, z - r, x + r, y, z - r, tone, 0.03, BODY);
        addSegment(x + r, y, z - r, x + r, y, z + r, tone, 0.03, BODY);
        addSegment(x + r, y, z + r, x - r, y, z + r, tone, 0.03, BODY);
        addSegment(x - r, y, z + r, x - r, y, z - r, tone, 0.03, BODY);
    }

    /**
     * Twelve edges: the four edges of each of the bottom and top rectangles, plus four verticals,
     * all as BODY.
     */
    private static void box(double minX, double minY, double minZ, double maxX, double maxY,
                            double maxZ, int tone, double width) {
        for (double y : new double[]{minY, maxY}) {
            addSegment(minX, y, minZ, maxX, y, minZ, tone, width, BODY);
            addSegment(maxX, y, minZ, maxX, y, maxZ, tone, width, BODY);
            addSegment(maxX, y, maxZ, minX, y, maxZ, tone, width, BODY);
            addSegment(minX, y, maxZ, minX, y, minZ, tone, width, BODY);
        }
        for (double x : new double[]{minX, maxX}) {
            for (double z : new double[]{minZ, maxZ}) {
                addSegment(x, minY, z, x, maxY, z, tone, width, BODY);
            }
        }
    }

    private static Vec3[] ogive(double halfWidth, double baseY, double shoulderY, double peakY,
                                double depth) {
        int count = 7;
        // Slots for 2·count + 3 = 17 points: the left base, eight left-arch points, seven
        // right-arch points and the right base, so copyOf keeps every slot.
        Vec3[] result = new Vec3[count * 2 + 3];
        int index = 0;
        result[index++] = p(-halfWidth, baseY, depth);
        for (int i = 0; i <= count; i++) {
            double t = i / (double) count;
            double side = -halfWidth * (1.0 - t);
            // The rise is 1 - (1-t)², steep at the shoulder and flat at the peak. For the crown
            // (halfWidth 2.2, shoulder 7, peak 8.8), i = 3 gives t = 3/7, x ≈ -1.26 and y ≈ 7 +
            // 1.8·0.673 ≈ 8.21.
            double rise = 1.0 - (1.0 - t) * (1.0 - t);
            result[index++] = p(side, shoulderY + (peakY - shoulderY) * rise, depth);
        }
        // Starts at count-1 so the peak point at t = 1 is not added twice, and mirrors the left
        // side.
        for (int i = count - 1; i >= 0; i--) {
            double t = i / (double) count;
            double side = halfWidth * (1.0 - t);
            double rise = 1.0 - (1.0 - t) * (1.0 - t);
            result[index++] = p(side, shoulderY + (peakY - shoulderY) * rise, depth);
        }
        result[index++] = p(halfWidth, baseY, depth);
        return Arrays.copyOf(result, index);
    }

    private static Vec3[] circleXY(double centerX, double centerY, double depth, double radius,
                                   int count) {
        // count+1 points: the last one comes back to the first up to rounding, so polyline draws a
        // closed ring in the plane z = depth.
        Vec3[] result = new Vec3[count + 1];
        for (int i = 0; i <= count; i++) {
            double angle = i * 6.2831855F / count;
            result[i] = p(centerX + Math.cos(angle) * radius, centerY + Math.sin(angle) * radius, depth);
        }
        return result;
    }

    private static State state(VictoryDivineAspectRenderer.Frame frame) {
        // When frame.first() is set, the anchor uses firstForward, the same direction cutDelay
        // uses for its crown point.
        Vec3 look = frame.first() ? frame.firstForward() : frame.forward();
        Vec3 anchor = frame.feet().m_82549_(look.m_82490_(DISTANCE));
        // h1 and h2 are times measured from each cut's delay. They are NaN when that cut is not
        // active, and a slit counts as open only once its value reaches zero.
        double h1 = frame.first() ? frame.t1() - cutDelay(frame) : Double.NaN;
        boolean first = !Double.isNaN(h1) && h1 >= 0.0;
        double h2 = frame.second()
                ? frame.t2() - VictoryDivineAspectRenderer.secondCutDelay(frame, anchor)
                : Double.NaN;
        boolean second = !Double.isNaN(h2) && h2 >= 0.0;

        double fall = 0.0;
        float fade = frame.fade();
        if (first) {
            // With a follow-up, the halves only settle to 0.16 rad. Without one, they fall to 1.45
            // rad and the whole model fades out later in the first cut's timeline.
            if (frame.followUp()) {
                double settle = VictoryBrush.easeOut(VictoryBrush.span(h1, 0.5, 5.0));
                fall = 0.16 * settle;
            } else {
                double collapse = VictoryBrush.easeIn(VictoryBrush.span(h1, 1.5, 10.0));
                fall = 1.45 * collapse;
                fade *= 1.0f - VictoryBrush.smooth(VictoryBrush.span(h1, 16.0, 24.0));
            }
        }
        double split = !second ? 0.0
                : 1.35 * VictoryBrush.easeIn(VictoryBrush.span(h2, 0.8, 7.0));
        if (second) {
            fade *= 1.0f - VictoryBrush.smooth(VictoryBrush.span(h2, 8.0, 6.0));
        }
        // The dais halves part by up to 0.18 on each side once the first slit opens.
        double daisSplit = !first ? 0.0
                : 0.18 * VictoryBrush.easeOut(VictoryBrush.span(h1, 0.0, 4.0));
        // Before the first cut, the build height grows with form, so form 0.5 shows up to y 5.75.
        // From the first cut on, 99 turns off the top clip.
        double height = frame.first() ? 99.0 : frame.form() * 11.5;
        return new State(anchor, VictoryBrush.right(look), look, height, first, second,
                fall, split, daisSplit, fade, fade);
    }

    /**
     * Crown point 8 blocks above the anchor, computed with firstForward, so the first-cut delay is
     * measured at the throne's upper part.
     */
    private static double cutDelay(VictoryDivineAspectRenderer.Frame frame) {
        Vec3 look = frame.firstForward();
        Vec3 crown = frame.feet().m_82549_(look.m_82490_(DISTANCE)).m_82520_(0.0, 8.0, 0.0);
        return VictoryDivineAspectRenderer.firstCutDelay(frame, crown);
    }

    /**
     * Dais pieces only shift by side·splitOffset. Body pieces take the upper-piece tilt first,
     * then the side fall, then a sideways shift of 0.6·splitOffset, so a tilted upper piece still
     * rides its half as it falls.
     */
    private static Vec3 move(State state, Vec3 point, int part, int side, int height) {
        if (part == DAIS) {
            return point.m_82520_(side * state.splitOffset, 0.0, 0.0);
        }
        Vec3 result = point;
        // Rotates around a line parallel to x through y = 2.65, z = 1.35. With slide = π/2, a
        // point 1 above the pivot moves to pivot height and 1 further in +z, tipping away from the
        // caster.
        if (height > 0 && state.slide > 0.0) {
            double y = result.f_82480_ - SECOND_CUT_HEIGHT;
            double z = result.f_82481_ - 1.35;
            double cos = Math.cos(state.slide);
            double sin = Math.sin(state.slide);
            result = new Vec3(result.f_82479_, SECOND_CUT_HEIGHT - z * sin + y * cos,
                    1.35 + z * cos + y * sin);
        }
        // The hinge is at (side·2.8, 0.9) with angle -side·fallAngle, so the right half (side 1)
        // turns clockwise in x-y and its top swings toward +x: each half falls outward.
        if (side != 0 && state.fallAngle > 0.0) {
            double hx = side * 2.8;
            double hy = 0.9;
            double x = result.f_82479_ - hx;
            double y = result.f_82480_ - hy;
            double angle = -side * state.fallAngle;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            result = new Vec3(hx + x * cos - y * sin, hy + x * sin + y * cos, result.f_82481_);
        }
        return result.m_82520_(side * state.splitOffset * 0.6, 0.0, 0.0);
    }

    static void render(VictoryDivineAspectRenderer.Frame frame) {
        VictoryBrush brush = frame.brush();
        State state = state(frame);
        // Fully faded frames draw nothing, including the crown and the slits.
        if (state.alpha <= 0.003f) {
            return;
        }

        // The body brightens with frame.heat(), and the pulse swings it by up to 0.15 around 0.85
        // at a rate that also rises with heat.
        float pulse = 0.85f + 0.15f * Mth.m_14031_((float) (frame.now() * (0.1 + 0.2 * frame.heat())));
        float bodyAlpha = state.alpha * (0.55f + 0.45f * frame.heat()) * pulse;
        // No cut draws each piece once, unclipped. The first cut draws two halves split at x = 0,
        // and both cuts draw four quarters.
        int[] sidesX = state.firstSlit ? new int[]{-1, 1} : new int[]{0};
        int[] sidesY = state.secondSlit ? new int[]{-1, 1} : new int[]{0};

        for (Segment segment : SEGMENTS) {
            for (int side : sidesX) {
                for (int height : sidesY) {
                    Vec3[] part = clipSegment(segment.a, segment.b, side,
                            segment.part == DAIS ? 0 : height, state.visibleHeight);
                    // The dais is clipped with height 0 and its height > 0 copy is skipped, so it
                    // is drawn once per side no matter how the second cut splits the body.
                    if (part == null || (segment.part == DAIS && height > 0)) {
                        continue;
                    }
                    Vec3 a = state.world(move(state, part[0], segment.part, side, height));
                    Vec3 b = state.world(move(state, part[1], segment.part, side, height));
                    int color = TONES[segment.tone];
                    // Dim-tone lines are drawn at 0.6 of the alpha and the others at 0.9; the
                    // second line call adds a faint, four-times-wider glow.
                    float alpha = (segment.part == DAIS ? state.daisAlpha : bodyAlpha)
                            * (segment.tone == 2 ? 0.6f : 0.9f);
                    brush.line(brush.glow, a, b, segment.width, color, alpha);
                    brush.line(brush.glow, a, b, segment.width * 4.0, color, alpha * 0.12f);
                }
            }
        }

        for (Panel panel : PANELS) {
            for (int side : sidesX) {
                for (int height : sidesY) {
                    if (panel.part == DAIS && height > 0) {
                        continue;
                    }
                    List<Vec3> polygon = clipPolygon(panel.points, side,
                            panel.part == DAIS ? 0 : height, state.visibleHeight);
                    // Clipping can leave fewer than three vertices, which cannot form a triangle.
                    if (polygon.size() < 3) {
                        continue;
                    }
                    Vec3 first = state.world(move(state, polygon.get(0), panel.part, side, height));
                    float alpha = panel.alpha * (panel.part == DAIS ? state.daisAlpha : bodyAlpha);
                    // A fan from vertex 0 gives n-2 triangles; clipping a convex panel against
                    // half-planes keeps it convex, so the fan covers it.
                    for (int i = 1; i < polygon.size() - 1; i++) {
                        Vec3 second = state.world(move(state, polygon.get(i), panel.part, side, height));
                        Vec3 third = state.world(move(state, polygon.get(i + 1), panel.part, side, height));
                        brush.tri(brush.glow, first, PANEL, alpha, second, PANEL, alpha, third, PANEL, alpha);
                    }
                }
            }
        }

        for (Jewel jewel : JEWELS) {
            // Jewels are not clipped: each is hidden whole until the build height reaches its
            // centre.
            if (jewel.at.f_82480_ > state.visibleHeight) {
                continue;
            }
            // The emblem jewel at x = 0 lies on the first cut and is dropped; the column jewels at
            // ±2.75 follow their own half.
            if (state.firstSlit && Math.abs(jewel.at.f_82479_) < 0.5) {
                continue;
            }
            int side = state.firstSlit ? jewel.at.f_82479_ < 0 ? -1 : 1 : 0;
            int height = state.secondSlit ? jewel.at.f_82480_ > SECOND_CUT_HEIGHT ? 1 : -1 : 0;
            Vec3 point = state.world(move(state, jewel.at, BODY, side, height));
            brush.sprite(brush.glow, point, jewel.radius * 1.8, GOLD, 0.35f * bodyAlpha);
            brush.glint(brush.glow, point, jewel.radius * 2.2, 4, frame.now() * 0.03,
                    BRIGHT, 0.8f * bodyAlpha);
        }

        // Outline at the current build height while the throne is still forming.
        if (!frame.first() && frame.form() < 0.999f) {
            double y = state.visibleHeight;
            // The veil fades the build-edge rectangle as form approaches 1; its 6 × 3.6 extent
            // matches the spread of the motes in tick.
            float veil = (1.0f - frame.form()) * state.alpha;
            // Five points with the last repeating the first, so the loop below draws the four
            // closing edges.
            Vec3[] gate = {
                    p(-3.0, y, -1.8), p(3.0, y, -1.8), p(3.0, y, 1.8), p(-3.0, y, 1.8), p(-3.0, y, -1.8)
            };
            for (int i = 0; i < 4; i++) {
                brush.line(brush.glow, state.world(gate[i]), state.world(gate[i + 1]),
                        0.08, BRIGHT, 0.8f * veil);
            }
        }

        renderCrown(frame, state, bodyAlpha);

        if (state.firstSlit) {
            double h1 = frame.t1() - cutDelay(frame);
            float alpha = VictoryBrush.envelope(h1, 9.0, 0.2, 7.0) * frame.fade();
            double grow = VictoryBrush.easeOut(VictoryBrush.span(h1, 0.0, 1.2));
            // The first slit starts above the throne at local y 10.5 and grows downward by
            // 10.5·grow, reaching local y 0 at full growth.
            Vec3 origin = state.world(p(0.0, 10.5, 0.6));
            VictoryDivineAspectRenderer.slit(brush, origin,
                    origin.m_82492_(0.0, 10.5 * grow, 0.0), 0.14, 0xFFFFFF, GOLD, alpha);
        }
        if (state.secondSlit) {
            double h2 = frame.t2() - VictoryDivineAspectRenderer.secondCutDelay(frame, state.anchor);
            float alpha = VictoryBrush.envelope(h2, 7.0, 0.2, 5.0) * frame.fade();
            // The second slit runs across the full width at the cut height, a little wider than
            // the 3.6 dais.
            VictoryDivineAspectRenderer.slit(brush, state.world(p(-4.2, SECOND_CUT_HEIGHT, 0.4)),
                    state.world(p(4.2, SECOND_CUT_HEIGHT, 0.4)), 0.14, 0xFFFFFF, GOLD, alpha);
        }
    }

    private static void renderCrown(VictoryDivineAspectRenderer.Frame frame, State state, float bodyAlpha) {
        VictoryBrush brush = frame.brush();
        // Recomputes h1 the same way state does, because State keeps only the boolean.
        double h1 = frame.first() ? frame.t1() - cutDelay(frame) : Double.NaN;
        boolean first = !Double.isNaN(h1) && h1 >= 0.0;
        double localY;
        double roll = 0.0;
        float alpha = state.alpha;
        if (first) {
            // After the first cut, the crown sinks from local y 10.6 toward 0.75, rolls up to 1.1
            // rad about the right axis and moves toward the caster, ending at z = 0.8 - 1.2 =
            // -0.4.
            float collapse = VictoryBrush.easeIn(VictoryBrush.span(h1, 0.0, 9.0));
            localY = Mth.m_14139_(collapse, 10.6, 0.75);
            roll = collapse * 1.1;
            alpha = frame.fade() * (1.0f - VictoryBrush.smooth(VictoryBrush.span(h1, 9.0, 3.0)));
        } else {
            // While forming, the crown stays hidden until appear rises above zero, then drops from
            // 14.6 to 10.6 as appear reaches 1.
            float appear = VictoryBrush.smooth(VictoryBrush.span(frame.form(), 0.7, 0.3));
            if (appear <= 0.0f) {
                return;
            }
            localY = 10.6 + 4.0 * (1.0 - appear);
            alpha *= appear;
        }
        if (alpha <= 0.003f) {
            return;
        }
        Vec3 center = state.world(p(0.0, localY, 0.8 + (first ? -1.2 * VictoryBrush.span(h1, 0.0, 9.0) : 0.0)));
        double spin = frame.now() * 0.02;
        // axis is the crown's up direction tilted by roll, and the ring spins around it over time
        // through xAxis.
        Vec3 axis = VictoryBrush.rotate(VictoryBrush.UP, state.right, roll);
        Vec3 xAxis = VictoryBrush.rotate(state.right, axis, spin);
        Vec3 yAxis = axis.m_82537_(xAxis).m_82541_();
        double radius = 0.85;
        int points = 8;
        Vec3 previous = null;
        // Sixteen steps of π/8 with i = 16 closing the ring. The eight even i below 16 carry tines
        // along axis, long (0.75) at multiples of 4 and short (0.5) otherwise.
        for (int i = 0; i <= points * 2; i++) {
            double angle = i * Math.PI / points;
            Vec3 rim = center.m_82549_(xAxis.m_82490_(Math.cos(angle))
                    .m_82549_(yAxis.m_82490_(Math.sin(angle))).m_82490_(radius));
            if (previous != null) {
                brush.line(brush.glow, previous, rim, 0.05, GOLD, 0.9f * alpha * bodyAlpha);
            }
            previous = rim;
            if ((i & 1) == 0 && i < points * 2) {
                Vec3 tine = rim.m_82549_(axis.m_82490_(i % 4 == 0 ? 0.75 : 0.5));
                brush.line(brush.glow, rim, tine, 0.045, BRIGHT, 0.85f * alpha * bodyAlpha);
                brush.sprite(brush.glow, tine, 0.14, BRIGHT, 0.7f * alpha * bodyAlpha);
            }
        }
        // The centre glow uses only the crown alpha, not bodyAlpha.
        brush.sprite(brush.glow, center, 1.4, GOLD, 0.18f * alpha);
    }

    /**
     * Parametric clip: the kept range [enter, leave] starts as the whole segment [0, 1], and each
     * plane keeps points where keep·(coordinate - limit) ≥ 0.
     */
    private static Vec3[] clipSegment(Vec3 a, Vec3 b, int side, int height, double visibleHeight) {
        double enter = 0.0;
        double leave = 1.0;
        double[] start = {a.f_82479_, a.f_82480_, a.f_82481_};
        double[] delta = {b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, b.f_82481_ - a.f_82481_};
        for (double[] plane : planes(side, height, visibleHeight)) {
            int axis = (int) plane[0];
            double keep = plane[1];
            double limit = plane[2];
            double value = keep * (start[axis] - limit);
            double rate = keep * delta[axis];
            // A segment parallel to a plane is either dropped whole if it lies outside or left
            // unchanged.
            if (Math.abs(rate) < 1.0e-9) {
                if (value < 0.0) {
                    return null;
                }
                continue;
            }
            // For example, y running 0 to 4 against keep -1 and limit 2 gives value 2 and rate -4,
            // so time is 0.5, leave becomes 0.5 and y is kept from 0 to 2.
            double time = -value / rate;
            if (rate > 0.0) {
                enter = Math.max(enter, time);
            } else {
                leave = Math.min(leave, time);
            }
            // An empty or zero-length range returns null, and render skips it.
            if (enter >= leave) {
                return null;
            }
        }
        return new Vec3[]{
                a.m_82549_(b.m_82546_(a).m_82490_(enter)),
                a.m_82549_(b.m_82546_(a).m_82490_(leave))
        };
    }

    /** Sutherland-Hodgman clipping of a panel against the cut and visibility planes. */
    private static List<Vec3> clipPolygon(Vec3[] points, int side, int height, double visibleHeight) {
        // Copies into a new list, so the panel's shared vertex array is never changed.
        List<Vec3> current = new ArrayList<>(List.of(points));
        for (double[] plane : planes(side, height, visibleHeight)) {
            int axis = (int) plane[0];
            double keep = plane[1];
            double limit = plane[2];
            List<Vec3> next = new ArrayList<>();
            for (int i = 0; i < current.size(); i++) {
                Vec3 prev = current.get(i);
                // The wrap-around index also tests the closing edge from the last vertex back to
                // the first.
                Vec3 cur = current.get((i + 1) % current.size());
                double before = keep * (axis(prev, axis) - limit);
                double after = keep * (axis(cur, axis) - limit);
                if (before >= 0.0) {
                    next.add(prev);
                }
                if ((before >= 0.0) != (after >= 0.0)) {
                    // Where the crossing lies along the edge: before 1 and after -3 give 0.25.
                    double time = before / (before - after);
                    next.add(prev.m_82549_(cur.m_82546_(prev).m_82490_(time)));
                }
            }
            current = next;
            // Once fewer than three vertices remain, further planes cannot restore the polygon, so
            // clipping stops and the caller discards it.
            if (current.size() < 3) {
                break;
            }
        }
        return current;
    }

    /** Planes are stored as axis, keep direction, and limit. */
    private static double[][] planes(int side, int height, double visibleHeight) {
        // Each entry holds the axis (0 = x, 1 = y), the keep sign and the limit. side -1 keeps x ≤
        // 0 and side 1 keeps x ≥ 0, and height works the same way around the cut height.
        List<double[]> result = new ArrayList<>(3);
        if (side != 0) {
            result.add(new double[]{0.0, side, 0.0});
        }
        if (height != 0) {
            result.add(new double[]{1.0, height, SECOND_CUT_HEIGHT});
        }
        // visibleHeight keeps y at or below it only below 50, so state's value of 99 leaves the
        // top open.
        if (visibleHeight < 50.0) {
            result.add(new double[]{1.0, -1.0, visibleHeight});
        }
        return result.toArray(new double[0][]);
    }

    private static double axis(Vec3 vector, int axis) {
        // Any index other than 0 or 1 reads z.
        return axis == 0 ? vector.f_82479_ : axis == 1 ? vector.f_82480_ : vector.f_82481_;
    }

    static void tick(VictoryDivineAspectRenderer.Frame frame) {
        State state = state(frame);
        // Before the first cut, only the forming effects run, and the method returns before any
        // cut logic.
        if (!frame.first()) {
            // Two motes per tick rise from random points on the current build height, within ±3 in
            // x and ±1.8 in z, while form is between 0.02 and 0.999.
            if (frame.form() > 0.02f && frame.form() < 0.999f) {
                for (int i = 0; i < 2; i++) {
                    Vec3 point = state.world(p((VictoryDivineAspectRenderer.RANDOM.m_188500_() - 0.5) * 6.0,
                            state.visibleHeight, (VictoryDivineAspectRenderer.RANDOM.m_188500_() - 0.5) * 3.6));
                    VictoryMotes.light(point, new Vec3(0.0, 0.03, 0.0), 0.1f, 0.03f,
                            BRIGHT, 0.8f, 16).fadeTo(GOLD);
                }
            }
            if (frame.form() >= 0.999f && frame.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_12326_, 1.4f, 0.6f);
            }
            return;
        }

        double h1 = frame.t1() - cutDelay(frame);
        if (h1 >= 0.0 && frame.cast().fire(EVT_CUT_ONE)) {
            VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_11668_, 1.2f, 0.5f);
            VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_12521_, 1.2f, 0.8f);
            // Forty sparks start at random heights up to 9 along the first slit and fly to either
            // side along right with a slight lift.
            for (int i = 0; i < 40; i++) {
                Vec3 source = p(0.0, VictoryDivineAspectRenderer.RANDOM.m_188500_() * 9.0, 0.6);
                Vec3 velocity = state.right.m_82490_((VictoryDivineAspectRenderer.RANDOM.m_188499_() ? 1 : -1)
                        * (0.1 + VictoryDivineAspectRenderer.RANDOM.m_188500_() * 0.3)).m_82520_(0.0, 0.05, 0.0);
                VictoryMotes.spawn(1, state.world(source), velocity, 0.07f, 0.02f, BRIGHT, 0.95f,
                        12 + VictoryDivineAspectRenderer.RANDOM.m_188503_(10), true)
                        .fadeTo(0xE0561B).physics(0.88f, -0.02f);
            }
        }
        if (h1 >= 9.0 && frame.cast().fire(EVT_CROWN)) {
            // Fires where the sinking crown ends, at local y 0.9 and z -0.4, close to
            // renderCrown's final position.
            Vec3 crown = state.world(p(0.0, 0.9, -0.4));
            VictoryDivineAspectRenderer.sound(crown, SoundEvents.f_144050_, 1.6f, 0.6f);
            VictoryUltimateRenderer.burst(crown, 24, 0.25, BRIGHT, GOLD, 16);
        }
        // Without a follow-up, the toppled halves land on both sides.
        if (!frame.followUp() && h1 >= 11.5 && frame.cast().fire(EVT_LANDED)) {
            VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_11913_, 1.4f, 0.6f);
            for (int side = -1; side <= 1; side += 2) {
                // Sixteen dust motes per side are scattered 3 to 11 blocks out from the centre
                // line near the ground, where the fallen halves lie.
                for (int i = 0; i < 16; i++) {
                    Vec3 point = p(side * (3.0 + VictoryDivineAspectRenderer.RANDOM.m_188500_() * 8.0), 0.2,
                            (VictoryDivineAspectRenderer.RANDOM.m_188500_() - 0.5) * 3.0);
                    VictoryMotes.spawn(0, state.world(point), new Vec3(0.0, 0.03, 0.0),
                            0.4f, 1.4f, 0x6A5A48, 0.3f, 40, false).physics(0.95f, 0.0f);
                }
            }
        }

        // Embers run only in the long aftermath without a follow-up, from h1 16 to 38.
        boolean embers = !frame.followUp() && h1 >= 16.0 && h1 <= 38.0;
        // -1 stands in when there is no second cut, so every h2 test below fails.
        double h2 = frame.second()
                ? frame.t2() - VictoryDivineAspectRenderer.secondCutDelay(frame, state.anchor)
                : -1.0;
        if (h2 >= 0.0 && frame.cast().fire(EVT_CUT_TWO)) {
            VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_11668_, 1.2f, 0.7f);
        }
        if (h2 >= 8.0 && frame.cast().fire(EVT_SHATTER)) {
            VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_11983_, 2.0f, 0.5f);
            VictoryDivineAspectRenderer.sound(state.anchor, SoundEvents.f_11913_, 1.5f, 0.7f);
            for (int i = 0; i < 80; i++) {
                // Shards start at random points on random segments and are moved with the current
                // State, so they begin where that piece is drawn.
                Segment segment = SEGMENTS.get(VictoryDivineAspectRenderer.RANDOM.m_188503_(SEGMENTS.size()));
                Vec3 source = segment.a.m_165921_(segment.b, VictoryDivineAspectRenderer.RANDOM.m_188500_());
                int side = source.f_82479_ < 0 ? -1 : 1;
                int height = source.f_82480_ > SECOND_CUT_HEIGHT ? 1 : -1;
                Vec3 velocity = VictoryDivineAspectRenderer.randomUnit().m_82490_(0.08);
                VictoryMotes.spawn(3, state.world(move(state, source, segment.part, side, height)),
                        velocity, 0.2f, 0.05f, BRIGHT, 0.9f,
                        24 + VictoryDivineAspectRenderer.RANDOM.m_188503_(20), true)
                        .physics(0.93f, -0.004f).spin(0.2f);
            }
        }
        // Four embers per tick, during the no-follow-up window or from h2 8 to 16.
        if (embers || h2 >= 8.0 && h2 <= 16.0) {
            for (int i = 0; i < 4; i++) {
                Segment segment = SEGMENTS.get(VictoryDivineAspectRenderer.RANDOM.m_188503_(SEGMENTS.size()));
                Vec3 source = segment.a.m_165921_(segment.b, VictoryDivineAspectRenderer.RANDOM.m_188500_());
                int side = source.f_82479_ < 0 ? -1 : 1;
                // Without the second cut, height 0 keeps move from applying the upper-piece tilt.
                int height = state.secondSlit ? source.f_82480_ > SECOND_CUT_HEIGHT ? 1 : -1 : 0;
                Vec3 point = state.world(move(state, source, segment.part, side, height));
                VictoryMotes.light(point, new Vec3(0.0, 0.04, 0.0), 0.1f, 0.03f, GOLD, 0.8f, 28)
                        .fadeTo(BRIGHT).physics(0.96f, 0.001f);
            }
        }
    }
}
