/*
 * Static vector helpers that compose each tome glyph from HudPainter lines, polygons, rings,
 * circles, discs and glows. Every helper takes a centre, a half-size and a colour with alpha, and
 * places its points as fractions of size, so one glyph scales as a whole. Stroke widths grow with
 * size but have a floor, so small glyphs keep visible lines. Star shapes go through polyline,
 * which walks points on a circle with a fixed step.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

/**
 * The small line glyphs of the tome's pages: tab icons, arrows, locks and marks. Each is centred
 * on (cx, cy) and fits a box of about 2 × size; strokes thicken with size.
 */
final class TomeGlyphs {
    private TomeGlyphs() {
    }

    /**
     * 28 percent of size, never below 1: size 2 gives 1, and size 10 gives 2.8.
     */
    private static float stroke(float size) {
        return Math.max(1.0f, size * 0.28f);
    }

    /** An arrow head pointing right (or left), as the page-turn and "more" marks. */
    static void chevron(HudPainter p, float cx, float cy, float size, boolean right, int rgb, float alpha) {
        // dir swaps the tip and back x positions, mirroring the arrow without changing anything
        // else.
        float dir = right ? 1f : -1f;
        float w = stroke(size);
        float tip = cx + dir * size * 0.5f;
        float back = cx - dir * size * 0.5f;
        // Two strokes meet at the tip: one from the upper back corner down to the tip at cy, and
        // one from the tip to the lower back corner.
        p.line(back, cy - size, tip, cy, w, rgb, alpha);
        p.line(tip, cy, back, cy + size, w, rgb, alpha);
    }

    /** The close cross. */
    static void close(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        float w = stroke(size);
        // The two diagonals span the full 2 × size box corner to corner.
        p.line(cx - size, cy - size, cx + size, cy + size, w, rgb, alpha);
        p.line(cx - size, cy + size, cx + size, cy - size, w, rgb, alpha);
    }

    /** A padlock; an open one lifts its shackle off to the right. */
    static void padlock(HudPainter p, float cx, float cy, float size, boolean locked, int rgb, float alpha) {
        // The width uses its own scale, 0.22 of size with a floor of 0.8, rather than stroke.
        float w = Math.max(0.8f, size * 0.22f);
        float top = cy - size * 0.1f;
        // The body is a rectangle 1.6 × size wide, running from just above the centre to 0.9 ×
        // size below it.
        p.polygon(new float[] {cx - size * 0.8f, cx + size * 0.8f, cx + size * 0.8f, cx - size * 0.8f},
                new float[] {top, top, cy + size * 0.9f, cy + size * 0.9f}, 4, rgb, alpha);
        // Open, the shackle rises by 0.35 × size and slides right by 0.45 × size; locked, both
        // offsets are 0.
        float lift = locked ? 0f : size * 0.35f;
        float shift = locked ? 0f : size * 0.45f;
        p.ring(cx + shift, top - lift, size * 0.5f, w, Math.PI, Math.PI * 2.0, rgb, alpha);
        // The right leg always joins the ring's end to the body; the left leg is drawn only when
        // locked, so an open lock shows one leg.
        p.line(cx + shift + size * 0.5f, top - lift, cx + shift + size * 0.5f, top, w, rgb, alpha);
        if (locked) {
            p.line(cx - size * 0.5f, top - lift, cx - size * 0.5f, top, w, rgb, alpha);
        }
        // The keyhole is a dark disc at 60 percent of the glyph's alpha, below the centre.
        p.disc(cx, cy + size * 0.35f, size * 0.18f, 0x000000, alpha * 0.6f);
    }

    /** A thin halo ring with a soft light inside. */
    static void halo(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        // The glow spreads to 1.4 × size at 35 percent alpha, reaching past the ring.
        p.glow(cx, cy, size * 1.4f, rgb, alpha * 0.35f);
        p.circle(cx, cy, size, Math.max(0.8f, size * 0.18f), rgb, alpha);
    }

    /** A swallow-tailed pennant on its pole: the titles tab. */
    static void banner(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        float w = stroke(size);
        // The pole stands 0.7 × size left of centre at full height. The flag hangs from its top
        // down to 0.1 × size above centre, notched at 0.35 × size for the swallow tail.
        float pole = cx - size * 0.7f;
        p.line(pole, cy - size, pole, cy + size, w, rgb, alpha);
        p.polygon(new float[] {pole, cx + size * 0.8f, cx + size * 0.35f, cx + size * 0.8f, pole},
                new float[] {cy - size, cy - size, cy - size * 0.55f, cy - size * 0.1f, cy - size * 0.1f},
                5, rgb, alpha);
    }

    /** Two interlaced triangles: the concept tab. */
    static void hexastar(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        float w = Math.max(0.8f, size * 0.14f);
        // One triangle starts at -PI/2 and the other at PI/2. With y growing downward, the first
        // points up and the second points down.
        polyline(p, cx, cy, size, 3, -Math.PI / 2.0, 1, w, rgb, alpha);
        polyline(p, cx, cy, size, 3, Math.PI / 2.0, 1, w, rgb, alpha);
    }

    /** A five-pointed star drawn in one line inside a circle: the appearance tab. */
    static void pentacle(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        float w = Math.max(0.8f, size * 0.12f);
        // Stepping by 2 over 5 points visits 0, 2, 4, 1, 3 and back to 0, drawing the star as one
        // closed line; the 0.92 radius keeps its tips inside the ring.
        polyline(p, cx, cy, size * 0.92f, 5, -Math.PI / 2.0, 2, w, rgb, alpha);
        p.circle(cx, cy, size, w, rgb, alpha);
    }

    /** Rings with a cross and a pointer: the home tab. */
    static void astrolabe(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        float w = Math.max(0.8f, size * 0.12f);
        p.circle(cx, cy, size, w, rgb, alpha);
        p.circle(cx, cy, size * 0.55f, w * 0.8f, rgb, alpha * 0.8f);
        p.line(cx - size, cy, cx + size, cy, w * 0.7f, rgb, alpha * 0.7f);
        p.line(cx, cy - size, cx, cy + size, w * 0.7f, rgb, alpha * 0.7f);
        // The pointer runs from the centre toward the upper right at 45 degrees, since y grows
        // downward.
        p.line(cx, cy, cx + size * 0.7f, cy - size * 0.7f, w, rgb, alpha);
        p.disc(cx, cy, size * 0.14f, rgb, alpha);
    }

    /** A cut gem: the item tab. */
    static void gem(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        // A flat top 1.1 × size wide widens to the girdle 0.2 × size above centre, then narrows to
        // the point at cy + size.
        float[] xs = {cx - size * 0.55f, cx + size * 0.55f, cx + size, cx, cx - size};
        float[] ys = {cy - size * 0.7f, cy - size * 0.7f, cy - size * 0.2f, cy + size, cy - size * 0.2f};
        p.polygon(xs, ys, 5, rgb, alpha * 0.85f);
        // A faint white line across the girdle marks the facet edge.
        p.line(cx - size, cy - size * 0.2f, cx + size, cy - size * 0.2f, Math.max(0.6f, size * 0.1f), 0xFFFFFF, alpha * 0.35f);
    }

    /** A price tag with its eyelet: the mall tab. */
    static void priceTag(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        // The tag points right to cx + size; the eyelet sits 0.35 × size right of centre, punched
        // out as a dark disc.
        p.polygon(new float[] {cx - size, cx + size * 0.3f, cx + size, cx + size * 0.3f, cx - size},
                new float[] {cy - size * 0.6f, cy - size * 0.6f, cy, cy + size * 0.6f, cy + size * 0.6f},
                5, rgb, alpha);
        p.disc(cx + size * 0.35f, cy, size * 0.16f, 0x000000, alpha * 0.7f);
    }

    /** A heater shield: the equipment tab. */
    static void shield(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        // A flat top, with sides that taper to 0.75 × size at 0.1 × size below centre, and the
        // point at cy + size.
        p.polygon(new float[] {cx - size * 0.85f, cx + size * 0.85f, cx + size * 0.75f, cx, cx - size * 0.75f},
                new float[] {cy - size, cy - size, cy + size * 0.1f, cy + size, cy + size * 0.1f},
                5, rgb, alpha);
    }

    /** An upright sword: the weapon tab. */
    static void sword(HudPainter p, float cx, float cy, float size, int rgb, float alpha) {
        float w = stroke(size);
        // The blade runs from the top down to the guard 0.45 × size below centre; the grip
        // continues to 0.85 × size, and the pommel disc sits at cy + size.
        p.line(cx, cy - size, cx, cy + size * 0.45f, w, rgb, alpha);
        p.line(cx - size * 0.5f, cy + size * 0.45f, cx + size * 0.5f, cy + size * 0.45f, w, rgb, alpha);
        p.line(cx, cy + size * 0.45f, cx, cy + size * 0.85f, w, rgb, alpha);
        p.disc(cx, cy + size, w * 0.8f, rgb, alpha);
    }

    /** Joins n points on a circle, stepping by step each time, back to the start. */
    private static void polyline(HudPainter p, float cx, float cy, float r, int n, double start, int step,
                                 float w, int rgb, float alpha) {
        for (int i = 0; i < n; i++) {
            // i × step mod n picks each vertex, so with n = 3 and step 1 this is a plain triangle
            // whose first vertex sits at the start angle; n = 0 draws nothing.
            double a = start + Math.PI * 2.0 * (i * step % n) / n;
            double b = start + Math.PI * 2.0 * ((i + 1) * step % n) / n;
            p.line(cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a),
                    cx + r * (float) Math.cos(b), cy + r * (float) Math.sin(b), w, rgb, alpha);
        }
    }
}
