package com.example.mymod.dragontongue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rune alphabet of the dragon tongue.
 *
 * <p>Each letter is looked up by the Latin spelling it is written with (single letters, plus the
 * two-letter signs <code>kh</code>, <code>th</code>, <code>sh</code>).  Voiced letters (g, d, z, b, v)
 * are their unvoiced base with a foot stroke added; the two-letter signs are their base with a
 * breath stroke added.
 *
 * <p>All coordinates live in a unit square (0..1).  This class is pure geometry — no rendering,
 * no game state.
 */
public final class DragonGlyphs {

    /** Advance for the space between words, as a fraction of the em. */
    public static final float SPACE = 0.9f;

    /** Advance of a consonant letter. */
    private static final float CONSONANT = 1.0F;
    /** Advance of a vowel letter. */
    private static final float VOWEL = 0.72F;
    /** Samples per spline segment. */
    private static final int CUT = 5;

    private DragonGlyphs() {}

    /**
     * One letter.  Strokes are polylines in the unit square: {x0,y0,z0, x1,y1,z1, ...}; z runs
     * linearly from the stroke's start value to its end value.  {@code sound} is the letter's Latin
     * spelling.
     */
    public record Glyph(String sound, float[][] strokes, float advance) {}

    /** Letters by Latin spelling. */
    private static final Map<String, Glyph> LETTERS = new HashMap<>();

    /**
     * One stroke: a straight line for two points, otherwise a Catmull-Rom curve through the given
     * points; z runs from {@code z0} to {@code z1}.
     */
    private static float[] spline(double z0, double z1, double... xy) {
        // Takes x,y pairs and needs at least two points, since the z ramp below divides by the
        // sample count minus one.
        int points = xy.length / 2;
        List<double[]> out = new ArrayList<>();
        // Two points give a straight line of CUT + 1 = 6 evenly spaced samples, both ends
        // included.
        if (points == 2) {
            for (int k = 0; k <= CUT; k++) {
                double t = k / (double) CUT;
                out.add(new double[] {xy[0] + (xy[2] - xy[0]) * t, xy[1] + (xy[3] - xy[1]) * t});
            }
        } else {
            // Each segment from point i to i+1 adds CUT samples at t = 0, 0.2 .. 0.8. The end
            // point is appended once afterwards, so n points give (n - 1) * 5 + 1 samples, e.g. 11
            // for three.
            for (int i = 0; i < points - 1; i++) {
                // At either end the missing neighbour is the end point itself, so the curve still
                // starts and ends on the first and last given points.
                int i0 = Math.max(0, i - 1), i3 = Math.min(points - 1, i + 2);
                for (int k = 0; k < CUT; k++) {
                    double t = k / (double) CUT;
                    double[] p = new double[2];
                    for (int c = 0; c < 2; c++) {
                        double a = xy[i0 * 2 + c], b = xy[i * 2 + c], cc = xy[i * 2 + 2 + c], d = xy[i3 * 2 + c];
                        double t2 = t * t, t3 = t2 * t;
                        // Uniform Catmull-Rom: at t = 0 this is exactly b, so the curve passes
                        // through every given point.
                        p[c] = 0.5 * ((2 * b) + (-a + cc) * t + (2 * a - 5 * b + 4 * cc - d) * t2 + (-a + 3 * b - 3 * cc + d) * t3);
                    }
                    out.add(p);
                }
            }
            out.add(new double[] {xy[xy.length - 2], xy[xy.length - 1]});
        }
        float[] stroke = new float[out.size() * 3];
        for (int i = 0; i < out.size(); i++) {
            // The curve can overshoot its control points, so x and y are clamped back into the
            // unit square.
            stroke[i * 3] = (float) Math.min(1, Math.max(0, out.get(i)[0]));
            stroke[i * 3 + 1] = (float) Math.min(1, Math.max(0, out.get(i)[1]));
            // z is spread by sample index, not by distance along the curve: 1.5 to 0.3 over 6
            // samples steps by 0.24.
            stroke[i * 3 + 2] = (float) (z0 + (z1 - z0) * i / (out.size() - 1));
        }
        return stroke;
    }

    /** Registers a letter with its advance and strokes. */
    private static void letter(String sound, float adv, float[]... strokes) {
        // A later registration under the same spelling replaces the earlier one.
        LETTERS.put(sound, new Glyph(sound, strokes, adv));
    }
    /** A letter written by adding one stroke to another's (g is k with a foot). */
    private static void marked(String sound, String base, float[] extra) {
        // The base must already be registered, or b is null and this throws. That is why the
        // marked letters come after their bases in the static block.
        Glyph b = LETTERS.get(base);
        // Only the outer array is copied. The stroke arrays, FOOT and BREATH included, are shared
        // with the base and with other marked letters, so none may be modified.
        float[][] strokes = java.util.Arrays.copyOf(b.strokes, b.strokes.length + 1);
        strokes[strokes.length - 1] = extra;
        LETTERS.put(sound, new Glyph(sound, strokes, b.advance));
    }
    /** The foot stroke (marks g, d, z, b and v) */
    private static final float[] FOOT = spline(1.0, 0.3, 0.52, 0.02, 0.74, 0.03, 0.96, 0.16);
    /** The breath stroke (marks kh, th and sh) */
    private static final float[] BREATH = spline(0.55, 0.55, 0.0, 0.8, 1.0, 0.8);

    static {
        // FOOT and BREATH are declared above this block, so they are already built when marked
        // runs. Declared below it, they would still be null here.
        letter("k", CONSONANT, spline(1.5, 0.35, 0.26, 1.0, 0.2, 0.5, 0.3, 0.0),
                spline(1.0, 0.3, 0.21, 0.56, 0.58, 0.46, 0.86, 0.12));
        letter("t", CONSONANT, spline(1.6, 0.3, 0.52, 1.0, 0.42, 0.5, 0.56, 0.0));
        letter("s", CONSONANT, spline(1.5, 0.3, 0.82, 1.0, 0.3, 0.8, 0.3, 0.45, 0.82, 0.14));
        letter("p", CONSONANT, spline(1.5, 0.35, 0.26, 1.0, 0.2, 0.5, 0.32, 0.04),
                spline(1.3, 0.3, 0.74, 1.0, 0.7, 0.76, 0.82, 0.5));
        letter("f", CONSONANT, spline(1.4, 0.45, 0.28, 1.0, 0.14, 0.62, 0.5, 0.32, 0.86, 0.62, 0.72, 1.0));
        // Marked letters keep their base's advance, so g is exactly as wide as k.
        marked("g", "k", FOOT);
        marked("d", "t", FOOT);
        marked("z", "s", FOOT);
        marked("b", "p", FOOT);
        marked("v", "f", FOOT);
        marked("kh", "k", BREATH);
        marked("th", "t", BREATH);
        marked("sh", "s", BREATH);
        letter("r", CONSONANT, spline(1.5, 0.3, 0.26, 1.0, 0.2, 0.42, 0.42, 0.1, 0.86, 0.48));
        letter("l", CONSONANT, spline(1.5, 0.3, 0.86, 1.0, 0.62, 0.52, 0.14, 0.1));
        letter("n", CONSONANT, spline(1.4, 0.3, 0.16, 1.0, 0.42, 0.56, 0.54, 0.1),
                spline(1.4, 0.3, 0.86, 1.0, 0.64, 0.6, 0.54, 0.1));
        letter("m", CONSONANT, spline(1.4, 0.4, 0.16, 1.0, 0.4, 0.62, 0.5, 0.34),
                spline(1.4, 0.4, 0.86, 1.0, 0.62, 0.62, 0.5, 0.34),
                spline(0.8, 0.25, 0.5, 0.34, 0.46, 0.16, 0.54, 0.0));
        letter("h", CONSONANT, spline(1.4, 0.3, 0.26, 1.0, 0.22, 0.78, 0.32, 0.56),
                spline(1.4, 0.3, 0.74, 1.0, 0.7, 0.78, 0.8, 0.56));
        letter("y", CONSONANT, spline(1.5, 0.8, 0.5, 1.0, 0.5, 0.6),
                spline(0.9, 0.3, 0.5, 0.6, 0.3, 0.42, 0.14, 0.1),
                spline(0.9, 0.3, 0.5, 0.6, 0.7, 0.42, 0.86, 0.1));
        letter("a", VOWEL, spline(0.45, 1.0, 0.1, 0.1, 0.5, 0.56, 0.9, 0.1));
        letter("e", VOWEL, spline(1.0, 0.3, 0.14, 0.1, 0.44, 0.24, 0.86, 0.56));
        letter("i", VOWEL, spline(1.1, 0.3, 0.5, 0.6, 0.46, 0.3, 0.54, 0.04));
        letter("o", VOWEL, spline(0.7, 0.7, 0.5, 0.06, 0.82, 0.18, 0.82, 0.46, 0.5, 0.58, 0.18, 0.46,
                0.18, 0.18, 0.5, 0.06));
        letter("u", VOWEL, spline(1.0, 0.45, 0.1, 0.56, 0.5, 0.08, 0.9, 0.56));
    }

    /** A baked word row: line pieces {x0,y0,x1,y1,z} in em units across, plus the word's width in ems. */
    public record Row(float[][] pieces, float width) {}

    private static final Map<String, Row> ROWS = new HashMap<>();
    private static final Map<String, Ring> RINGS = new HashMap<>();

    /** One baked rune band around a ring: line pieces with x normalised to 0..1, plus the repeat count. */
    public record Ring(float[][] pieces, int repeats) {}

    /**
     * Bake a word as a row of line pieces.  Each glyph's strokes are drawn in the middle 80% of its
     * advance, and a baseline piece runs under the glyph's full advance.  Results are cached.
     */
    public static Row row(String text) {
        // Cached under the exact text, so differently cased spellings of one word are baked and
        // stored separately.
        Row r = ROWS.get(text);
        if (r != null) return r;
        List<float[]> pieces = new ArrayList<>();
        float pen = 0;
        // spell throws on an unknown letter before anything is cached.
        for (Glyph g : spell(text)) {
            // A space only moves the pen: it gets no strokes and no baseline, so the baseline
            // breaks between words.
            if (g == null) {
                pen += SPACE;
                continue;
            }
            // Strokes fill the middle 80% of the advance. At pen 0 a consonant spans x 0.1..0.9, a
            // vowel 0.072..0.648.
            float adv = g.advance, s = adv * 0.8f, ox = pen + adv * 0.1f;
            for (float[] stroke : g.strokes) {
                // Each pair of consecutive points becomes one piece whose z is the mean of its two
                // ends; a stroke of n points gives n - 1 pieces.
                for (int k = 0; k + 5 < stroke.length; k += 3) {
                    pieces.add(new float[] {
                        ox + stroke[k] * s, stroke[k + 1], ox + stroke[k + 3] * s, stroke[k + 4],
                        (stroke[k + 2] + stroke[k + 5]) * 0.5f
                    });
                }
            }
            // baseline across the glyph's advance
            pieces.add(new float[] {pen, 1f, pen + adv, 1f, 1f});
            pen += adv;
        }
        // Width is the sum of advances and spaces; an empty word gives no pieces and width 0.
        r = new Row(pieces.toArray(new float[0][]), pen);
        ROWS.put(text, r);
        return r;
    }

    /**
     * Bake a word as a repeating ring band.  The word, followed by one space, is repeated as many
     * whole times as fit in the given length (at least once), and x is normalised over the whole
     * band.  Results are cached per word and repeat count.
     */
    public static Ring ring(String word, double diameterPx) {
        List<Glyph> glyphs = spell(word);
        // Each repeat carries one trailing SPACE: for "ka" the word width is 0.9 + 1.0 + 0.72 =
        // 2.62 em.
        float word_width = SPACE;
        for (Glyph glyph : glyphs) word_width += glyph == null ? SPACE : glyph.advance;
        // diameterPx is divided by the em width directly. 10 over 2.62 gives floor(3.82) = 3
        // repeats, and anything under one width still gives 1.
        int repeats = Math.max(1, (int) Math.floor(diameterPx / word_width));
        // The key holds the raw word and the repeat count, so one word at several sizes keeps one
        // entry per count.
        String cache_key = word + "#" + repeats;
        Ring cached = RINGS.get(cache_key);
        if (cached != null) return cached;

        List<float[]> pieces = new ArrayList<>();
        float ring_width = word_width * repeats;
        for (int repeat = 0; repeat < repeats; repeat++) {
            // Half the trailing space goes before the word and half after, so the last repeat ends
            // exactly at ring_width and x stays within 0..1.
            float pen = repeat * word_width + SPACE * 0.5f;
            for (Glyph glyph : glyphs) {
                if (glyph == null) {
                    pen += SPACE;
                    continue;
                }
                float advance = glyph.advance, stroke_scale = advance * 0.8f;
                float origin = pen + advance * 0.1f;
                for (float[] stroke : glyph.strokes) {
                    for (int index = 0; index + 5 < stroke.length; index += 3) {
                        pieces.add(new float[] {
                            (origin + stroke[index] * stroke_scale) / ring_width,
                            stroke[index + 1],
                            (origin + stroke[index + 3] * stroke_scale) / ring_width,
                            stroke[index + 4],
                            (stroke[index + 2] + stroke[index + 5]) * 0.5f
                        });
                    }
                }
                // The baseline here is three equal pieces per glyph, a third of the advance each
                // (0.333 em for a consonant), where row uses one.
                for (int i = 0; i < 3; i++) {
                    pieces.add(new float[] {
                        (pen + advance * i / 3f) / ring_width,
                        1f,
                        (pen + advance * (i + 1) / 3f) / ring_width,
                        1f,
                        1f
                    });
                }
                pen += advance;
            }
        }
        Ring ring = new Ring(pieces.toArray(new float[0][]), repeats);
        RINGS.put(cache_key, ring);
        return ring;
    }

    public static int letters() { return LETTERS.size(); }

    /** One glyph by its exact Latin spelling, or null. */
    public static Glyph letter(String spelling) { return LETTERS.get(spelling); }

    /**
     * Set a word down as glyphs, in order: two-letter signs (kh, th, sh) as one rune,
     * a space as {@code null}.  Hyphens are ignored.
     */
    public static List<Glyph> spell(String word) {
        // Locale.ROOT keeps lower-casing independent of the default locale. Hyphens go before
        // matching, so "t-h" still reads as the single sign th.
        String w = word.toLowerCase(Locale.ROOT).replace("-", "");
        List<Glyph> out = new ArrayList<>();
        for (int i = 0; i < w.length();) {
            // Only the plain space is a word gap; any other character without a letter throws.
            if (w.charAt(i) == ' ') { out.add(null); i++; continue; }
            // Two-letter signs are tried first, so "th" can never be written as t followed by h.
            Glyph glyph = (i + 1 < w.length()) ? LETTERS.get(w.substring(i, i + 2)) : null;
            if (glyph == null) {
                glyph = LETTERS.get(w.substring(i, i + 1));
                if (glyph == null) throw new IllegalArgumentException(
                    "no letter for '" + w.charAt(i) + "' in " + word);
            }
            out.add(glyph);
            // Net effect: step 2 whenever the two characters at i form a registered sign, which is
            // exactly when that sign was taken above; otherwise step 1.
            i += (glyph == LETTERS.get(w.charAt(i) + "")) && (i + 1 < w.length()
                && LETTERS.get(w.substring(i, i + 2)) != null)
                ? 2 : (w.length() - i >= 2 && LETTERS.get(w.substring(i, i + 2)) != null ? 2 : 1);
        }
        // An empty or all-hyphen word gives an empty list.
        return out;
    }
}
