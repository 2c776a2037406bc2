/*
 * Builds composite glow shapes out of SuperlightBrush primitives: a swaying string drawn as two
 * ribbons, a rotated point-and-line figure from SuperlightStyle's DIPPER tables, a ring of ground
 * ticks, feathers, a spoked wheel and a diamond. The methods hold no state. Most drawing methods
 * return early at alpha 0.003 or below, so invisible shapes emit no vertices. dipperStar and
 * groundBasis return geometry instead of drawing, so callers can line other effects up with the
 * same frames.
 */
package com.example.mymod.Superlight.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

final class SuperlightShapes {

    private static final int STRING_POINTS = 26;

    private SuperlightShapes() {
    }

    static void string(SuperlightBrush brush, Vec3 from, Vec3 to, double sway, double harmonicPhase,
                       int harmonics, double scale, int rgb, int edgeRgb, float alpha,
                       float fromT, float toT) {
        if (alpha <= 0.003f || toT <= fromT) {
            return;
        }
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        if (length < 1.0e-4) {
            return;
        }
        Vec3 middle = from.m_82549_(to).m_82490_(0.5);
        // Crossing the string with the direction to the camera gives a sway direction that is
        // perpendicular to both, so the bend is seen side-on. When the camera lies on the string's
        // line, the cross product vanishes and any perpendicular to the string is used.
        Vec3 sideways = delta.m_82537_(brush.camera().m_82546_(middle));
        if (sideways.m_82556_() < 1.0e-8) {
            sideways = SuperlightBrush.perpendicular(delta.m_82490_(1.0 / length));
        } else {
            sideways = sideways.m_82541_();
        }
        // A full string (fromT 0, toT 1) gets 27 points. A partial span gets proportionally fewer,
        // for example 0..0.5 gives round(13) + 1 = 14, and never fewer than 2.
        int count = Math.max(2, Math.round(STRING_POINTS * (toT - fromT)) + 1);
        Vec3[] points = new Vec3[count];
        float[] width = new float[count];
        float[] edgeWidth = new float[count];
        float[] centerAlpha = new float[count];
        float[] edgeAlpha = new float[count];
        int[] centerRgb = new int[count];
        int[] edgeColor = new int[count];
        for (int i = 0; i < count; i++) {
            double t = fromT + (toT - fromT) * i / (count - 1.0);
            // sin(πt) and the second and third harmonic terms are all zero at t = 0 and 1, so the
            // ends stay pinned at from and to. harmonicPhase drives each mode at its own rate and
            // offset.
            double offset = Math.sin(Math.PI * t) * Math.cos(harmonicPhase);
            if (harmonics > 1) {
                offset += 0.45 * Math.sin(Math.PI * 2.0 * t) * Math.cos(harmonicPhase * 1.7 + 1.0);
            }
            if (harmonics > 2) {
                offset += 0.25 * Math.sin(Math.PI * 3.0 * t) * Math.cos(harmonicPhase * 2.3 + 2.0);
            }
            points[i] = from.m_82549_(delta.m_82490_(t)).m_82549_(sideways.m_82490_(offset * sway));
            width[i] = (float) scale;
            edgeWidth[i] = (float) (scale * 3.4);
            centerAlpha[i] = alpha;
            edgeAlpha[i] = alpha * 0.22f;
            centerRgb[i] = rgb;
            edgeColor[i] = edgeRgb;
        }
        // The wide, faint edge ribbon (3.4 times the width, 22% alpha) is drawn before the narrow
        // core.
        brush.ribbon(brush.glow, points, count, edgeWidth, edgeAlpha, edgeColor);
        brush.ribbon(brush.glow, points, count, width, centerAlpha, centerRgb);
    }

    static void dipper(SuperlightBrush brush, Vec3 center, double scale, double rotation,
                       float[] brightness, float alpha, SuperlightStyle.Palette palette, double starSize, double time) {
        Vec3[] basis = brush.billboard(center);
        Vec3[] stars = new Vec3[SuperlightStyle.DIPPER.length];
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        for (int i = 0; i < stars.length; i++) {
            float[] point = SuperlightStyle.DIPPER[i];
            // Each table point gets a 2D rotation by rotation, is scaled, and is laid on the
            // camera-facing plane from billboard.
            stars[i] = SuperlightBrush.onPlane(center, basis,
                    (point[0] * cos - point[1] * sin) * scale,
                    (point[0] * sin + point[1] * cos) * scale);
        }
        for (int[] line : SuperlightStyle.DIPPER_LINES) {
            // Each line takes the dimmer of its two stars' brightness, so it fades with either
            // end. brightness needs one entry per DIPPER point.
            float lineAlpha = alpha * Math.min(brightness[line[0]], brightness[line[1]]);
            brush.line(brush.glow, stars[line[0]], stars[line[1]], starSize * 0.16, palette.light(),
                    lineAlpha * 0.55f);
        }
        for (int i = 0; i < stars.length; i++) {
            if (brightness[i] <= 0.003f) {
                continue;
            }
            double size = starSize * SuperlightStyle.DIPPER_MAGNITUDE[i];
            // Star 7 uses the alt color and the rest use light. Each star's time is offset by 0.7
            // per index so the stars don't animate in step.
            brush.star(stars[i], size, palette.core(), i == 7 ? palette.alt() : palette.light(),
                    brightness[i], time + i * 0.7);
        }
    }

    /**
     * Repeats dipper's transform for a single point so an effect can sit exactly on that star. The
     * two methods must change together.
     */
    static Vec3 dipperStar(SuperlightBrush brush, Vec3 center, double scale, double rotation, int index) {
        Vec3[] basis = brush.billboard(center);
        float[] point = SuperlightStyle.DIPPER[index];
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        return SuperlightBrush.onPlane(center, basis,
                (point[0] * cos - point[1] * sin) * scale,
                (point[0] * sin + point[1] * cos) * scale);
    }

    static void groundTicks(SuperlightBrush brush, Vec3 center, double radius, int count, int everyMajor,
                            double majorLength, double minorLength, double phase, double reveal,
                            double groundWidth, int majorRgb, int minorRgb, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // reveal counts visible ticks: reveal 2.5 shows ticks 0 and 1 fully, tick 2 at half
            // alpha, and hides the rest.
            float fraction = SuperlightBrush.clamp01((float) (reveal - i));
            if (fraction <= 0.0f) {
                continue;
            }
            // Every everyMajor-th tick from 0 is major. everyMajor must be nonzero, or the modulo
            // throws.
            boolean major = i % everyMajor == 0;
            double angle = phase + (float) (Math.PI * 2.0) * i / count;
            double length = major ? majorLength : minorLength;
            Vec3 outer = SuperlightBrush.ground(center, radius, angle);
            // Each tick runs inward from radius by its length. Major ticks use majorRgb, full
            // width, and a second alpha of 0.55 instead of 0.3.
            Vec3 inner = SuperlightBrush.ground(center, radius - length, angle);
            brush.groundStrip(brush.glow, outer, inner, groundWidth * (major ? 1.0 : 0.6),
                    groundWidth * 0.35, major ? majorRgb : minorRgb, alpha * fraction, minorRgb,
                    alpha * fraction * (major ? 0.55f : 0.3f));
        }
    }

    static void feather(SuperlightBrush brush, VertexConsumer consumer, Vec3 tip, Vec3 axis,
                        Vec3 side, double width, int rgb, int tipRgb, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // axis spans the whole feather, from tip to base at tip + axis. The knee sits 0.34 along
        // it, where side pushes the widest corners out by width each way.
        Vec3 knee = tip.m_82549_(axis.m_82490_(0.34));
        Vec3 base = tip.m_82549_(axis);
        Vec3 back = knee.m_82549_(side.m_82490_(width));
        Vec3 front = knee.m_82546_(side.m_82490_(width));
        int stem = SuperlightBrush.blend(rgb, tipRgb, 0.35f);
        // The first quad is the vane from tip to knee. The second tapers from knee to base, where
        // alpha falls to 0. The center line stops 0.1 of axis short of the base.
        brush.quad(consumer, tip, rgb, alpha * 0.85f, back, stem, alpha * 0.55f,
                knee, stem, alpha, front, stem, alpha * 0.55f);
        brush.quad(consumer, knee, stem, alpha, back, stem, alpha * 0.55f,
                base, tipRgb, 0.0f, front, stem, alpha * 0.55f);
        brush.line(consumer, tip, base.m_82546_(axis.m_82490_(0.1)), width * 0.12,
                SuperlightBrush.blend(rgb, 0xFFFFFF, 0.4f), alpha * 0.7f);
    }

    static void wheel(SuperlightBrush brush, Vec3 center, Vec3 axis, double radius, double time,
                      int rgb, int hubRgb, float alpha) {
        if (alpha <= 0.003f || radius <= 0.0) {
            return;
        }
        // u and v span the plane perpendicular to axis. Six spokes 60 degrees apart turn with time
        // and run from 18% to 92% of the radius, inside a rim 9% of the radius thick.
        Vec3 u = SuperlightBrush.perpendicular(axis);
        Vec3 v = axis.m_82537_(u).m_82541_();
        brush.circle(brush.glow, center, u, v, radius, radius * 0.09, rgb, alpha);
        for (int i = 0; i < 6; i++) {
            double theta = time + Math.PI * i / 3.0;
            Vec3 direction = u.m_82490_(Math.cos(theta)).m_82549_(v.m_82490_(Math.sin(theta)));
            brush.line(brush.glow, center.m_82549_(direction.m_82490_(radius * 0.18)),
                    center.m_82549_(direction.m_82490_(radius * 0.92)), radius * 0.035, hubRgb, alpha * 0.55f);
        }
        brush.sprite(brush.glow, center, radius * 0.22, rgb, alpha * 0.8f);
    }

    static void diamond(SuperlightBrush brush, Vec3 center, double size, int rgb, int edgeRgb, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        Vec3[] basis = brush.billboard(center);
        // The diamond is 0.62 times as wide as it is tall. Top and bottom take rgb at full alpha;
        // the sides take edgeRgb at 60%.
        Vec3 top = SuperlightBrush.onPlane(center, basis, 0.0, size);
        Vec3 right = SuperlightBrush.onPlane(center, basis, size * 0.62, 0.0);
        Vec3 bottom = SuperlightBrush.onPlane(center, basis, 0.0, -size);
        Vec3 left = SuperlightBrush.onPlane(center, basis, -size * 0.62, 0.0);
        brush.quad(brush.glow, top, rgb, alpha, right, edgeRgb, alpha * 0.6f,
                bottom, rgb, alpha, left, edgeRgb, alpha * 0.6f);
        brush.sprite(brush.glow, center, size * 1.8, edgeRgb, alpha * 0.3f);
    }

    static Vec3[] groundBasis(Vec3 direction) {
        // Dropping Y flattens the direction onto the ground, and a vertical direction falls back
        // to Z. For example, (1, 5, 0) gives forward (1, 0, 0) and side (0, 0, 1), which is the
        // forward vector turned 90 degrees in XZ.
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0e-6) {
            horizontal = SuperlightBrush.Z;
        }
        horizontal = horizontal.m_82541_();
        return new Vec3[]{horizontal, new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_)};
    }
}
