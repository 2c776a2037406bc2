/*
 * Builds a spear from tables of cross-sections and writes it as quads into Minecraft vertex
 * buffers. The public draw overloads pick the material family and the buffers, then paint lofts
 * the body from SECTIONS, adds the side hooks and collar gems, and, when glow is positive, adds
 * ribbons, inlay lines, stars and rings to a second buffer. Shading and near fade read static
 * state: the palette in mat and matFamily, and viewEye, fadeNear and fadeSpan. material() and
 * view() must set that state before geometry is written, and paint resets the view state on both
 * of its return paths. Body vertices are coloured one by one in shadeAt, while glow primitives use
 * flat colours whose alpha falls to zero at their edges.
 */
package com.example.mymod.trident;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Procedurally built spear: a lofted, shaded body plus additive glow effects (ribbons, inlay lines,
 * stars, rings), drawn from a base point along an axis with a given side direction.
 */
public final class JudgmentSpear {

    /**
     * Body render type. paint requests it from the MultiBufferSource for every loft, fin and gem
     * quad.
     */
    public static final RenderType SOLID = Types.cutGold();
    /**
     * Glow render type. paint requests it only once it has decided that glow is above zero.
     */
    public static final RenderType GLOW = Types.addedLight(true);
    /**
     * Same state as GLOW, built through the world=false branch of addedLight, which gives it a
     * different name.
     */
    public static final RenderType FIRST_PERSON_GLOW = Types.addedLight(false);

    // Cross-sections along the axis: {position, half-width along side, half-depth across}, as fractions of the length.
    private static final float[][] SECTIONS = {
            {0.000f, 0.000f, 0.000f}, {0.008f, 0.016f, 0.016f}, {0.018f, 0.030f, 0.030f},
            {0.030f, 0.024f, 0.024f}, {0.040f, 0.013f, 0.013f},
            {0.186f, 0.012f, 0.012f}, {0.191f, 0.019f, 0.019f},
            {0.204f, 0.021f, 0.021f}, {0.210f, 0.012f, 0.012f},
            {0.394f, 0.012f, 0.012f}, {0.399f, 0.019f, 0.019f},
            {0.412f, 0.021f, 0.021f}, {0.418f, 0.012f, 0.012f},
            {0.585f, 0.013f, 0.013f},
            {0.596f, 0.019f, 0.019f}, {0.606f, 0.024f, 0.022f},
            {0.620f, 0.023f, 0.020f}, {0.632f, 0.022f, 0.012f},
            {0.665f, 0.033f, 0.014f}, {0.705f, 0.041f, 0.016f},
            {0.750f, 0.039f, 0.015f}, {0.810f, 0.032f, 0.013f},
            {0.885f, 0.020f, 0.010f}, {0.955f, 0.007f, 0.005f},
            {1.000f, 0.000f, 0.000f},
    };
    // Sections from here on use the flattened blade profile instead of the round one.
    private static final float BLADE_FROM = 0.63f;

    /**
     * Eight unit points round a circle, forming the round shaft cross-section. inlay also uses
     * them as direction pairs for the chevron barbs.
     */
    private static final float[][] ROUND = new float[8][];
    static {
        for (int i = 0; i < 8; i++) {
            // i·π/4 gives 0°, 45° … 315°. The count must stay 8 because loft wraps its index with
            // % 8.
            double a = i * Math.PI / 4;
            ROUND[i] = new float[]{(float) Math.cos(a), (float) Math.sin(a)};
        }
    }
    /**
     * Eight-point blade profile whose diagonal points sit at (±0.6, ±0.55) instead of the circle's
     * ±0.707. The point order matches ROUND, so loft can join point i of a round section to point
     * i of a blade section where the profile switches.
     */
    private static final float[][] BLADE = {
            {1f, 0f}, {0.6f, 0.55f}, {0f, 1f}, {-0.6f, 0.55f}, {-1f, 0f}, {-0.6f, -0.55f}, {0f, -1f}, {0.6f, -0.55f}
    };

    /**
     * Fixed world-space light direction shared by the diffuse and specular terms in shadeAt. It
     * does not follow the camera or the eye.
     */
    private static final net.minecraft.world.phys.Vec3 LIGHT = new net.minecraft.world.phys.Vec3(0.35, 0.85, -0.4).m_82541_();

    /** Color palette of one material family. */
    private record Material(int dark, int mid, int bright, int envTop, int envMid, int horizon,
                            int earth, int earthDeep, int rim, int spec, int tipWhite,
                            int ridge, int bevel, int edge, int bloom, int bloom2, int collar,
                            int core, int starCore, int starOuter, int starSpike) {}

    /**
     * One palette per family index 0–3, selected by material(). Besides colours, family 1 changes
     * the rim weight in shadeAt and turns on the collar eyes in paint, and family 2 changes the
     * tip-white weight.
     */
    private static final Material[] MATERIALS = {
            new Material(0x2E1806, 0xA8661A, 0xFFD070, 0xFFD27A, 0xC8822A, 0xFFF0C8, 0x6A3A10, 0x1E1008, 0xFFD98A, 0xFFF8E6, 0xFFEFC0, 0xFFF0C0, 0xFFC860, 0xFFF4D6, 0xFFA030, 0xFFC860, 0xFFE2A0, 0xFFF6DC, 0xFFF4D6, 0xFFB850, 0xFFE6B0),
            new Material(0x050406, 0x1C1A20, 0x5A5660, 0x6A6670, 0x2A2830, 0xD8D0CC, 0x1A0A0C, 0x050203, 0xC8141A, 0xFFFFFF, 0xF0E8E0, 0xFF3030, 0xA00A10, 0xFFE8E0, 0xC8101A, 0x8A0A10, 0xFF2A2A, 0xFF4040, 0xFFE0D8, 0xC8141A, 0xFF8080),
            new Material(0x0E0806, 0x2E1E16, 0x6A4A36, 0x5A3424, 0x3A2418, 0xFF8A3A, 0x2A1008, 0x0A0402, 0xFF6A1A, 0xFFC890, 0xFFE2A0, 0xFFB050, 0xFF6A1A, 0xFFE0A0, 0xFF5A10, 0xFF8A2A, 0xFFB060, 0xFFD080, 0xFFF0D8, 0xFF6A1A, 0xFFB050),
            new Material(0x5A6470, 0xB8C4CE, 0xF4F8FC, 0xDDE8F2, 0x9AAAB8, 0xFFFFFF, 0x3A4450, 0x1A2028, 0x6FE8FF, 0xFFFFFF, 0xE8FBFF, 0x8FF0FF, 0x3AA8FF, 0xE8FBFF, 0x2A7CFF, 0x6FE8FF, 0xBFF4FF, 0xDFFBFF, 0xE8FBFF, 0x2A7CFF, 0x8FE0FF),
    };
    /**
     * Palette read by every shading and glow call. Because it is static, it stays on a family
     * until material() is called again, which is why the family overload of draw puts it back to
     * 0.
     */
    private static Material mat = MATERIALS[0];
    /**
     * Index of mat, kept as a number because matStar, shadeAt and paint branch on it.
     */
    private static int matFamily;

    // Eye position and near-fade band used while shading the current draw.
    private static Vec3 viewEye = Vec3.f_82478_;
    /**
     * A negative value turns the near fade off, and fade() then returns 1. paint sets a positive
     * value only for spears longer than 20.
     */
    private static float fadeNear = -1f;
    /**
     * Distance over which alpha ramps from 0 to 1 past fadeNear. fade divides by it whenever
     * fadeNear is non-negative.
     */
    private static float fadeSpan = 1f;

    // Side hook centre line: {position, lateral offset, half-width, half-thickness}, as fractions of the length.
    private static final float[][] HOOK = {
            {0.6f, 0.016f, 0.007f, 0.006f}, {0.597f, 0.034f, 0.0068f, 0.0058f},
            {0.604f, 0.05f, 0.0062f, 0.0054f}, {0.622f, 0.06f, 0.0054f, 0.0048f},
            {0.648f, 0.066f, 0.0044f, 0.004f}, {0.68f, 0.069f, 0.003f, 0.003f},
            {0.712f, 0.07f, 0.0f, 0.0f}
    };

    /** Select the material family for the following draws; clamped to the available families. */
    public static void material(int family) {
        // Out-of-range families fall back to the nearest valid index, for example 7 → 3 and −2 →
        // 0, so indexing MATERIALS cannot fail.
        matFamily = Math.max(0, Math.min(MATERIALS.length - 1, family));
        mat = MATERIALS[matFamily];
    }

    /**
     * Convenience: emit the weapon with the given material family, then reset to family 0
     * so nothing leaks into the caller's other drawing.
     */
    public static void draw(MultiBufferSource buf, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 side,
                            float length, float held, float glow, float shatter, Vec3 eye, int family) {
        material(family);
        // The finally block restores family 0 even if drawing throws.
        try {
            draw(buf, pose, base, axis, side, length, held, glow, shatter, eye);
        } finally {
            material(0);
        }
    }

    /**
     * The class has only static members.
     */
    private JudgmentSpear() {}

    /** Draws into caller-provided buffers: body quads to {@code solidStrip}, additive effects to {@code glowStrip}. */
    public static void draw(VertexConsumer solidStrip, VertexConsumer glowStrip, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 side,
                            float length, float held, float glow, float shatter, Vec3 eye) {
        // The supplier returns the consumer the caller passed in, so glow primitives go to that
        // consumer whenever glow is above zero.
        paint(solidStrip, () -> glowStrip, pose, base, axis, side, length, held, glow, shatter, eye);
    }

    /**
     * Render the spear.
     *
     * @param axis    base → tip direction
     * @param side    direction the blade is flat along
     * @param length  visual length
     * @param held    body alpha
     * @param glow    brightness of the glow effects; 0 or less skips them
     * @param shatter 0 → 1 removes the body from the tip down
     * @param eye     viewer position
     */
    public static void draw(MultiBufferSource buf, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 side,
                            float length, float held, float glow, float shatter, Vec3 eye) {
        // The glow buffer is fetched through a supplier, so buf is asked for GLOW only after paint
        // decides glow is above zero. A draw without glow never opens that buffer.
        paint(buf.m_6299_(SOLID), () -> buf.m_6299_(GLOW), pose, base, axis, side, length, held, glow, shatter, eye);
    }

    /**
     * Writes the body first and the glow layers second. Every facet, quad and shading call between
     * the first view() and the final reset depends on the static eye and fade set here.
     */
    private static void paint(VertexConsumer solidBuf, Supplier<VertexConsumer> glowSource, Matrix4f pose, Vec3 base,
                              Vec3 axis, Vec3 side, float length, float held, float glow, float shatter, Vec3 eye) {
        // across is derived from axis and side and serves as the depth direction of every
        // cross-section, while side carries the half-width.
        net.minecraft.world.phys.Vec3 across = axis.m_82537_(side).m_82541_();
        // tip coincides with the point() result at SECTIONS position 1.0, because point() also
        // scales axis by position times length.
        net.minecraft.world.phys.Vec3 tip = base.m_82549_(axis.m_82490_(length));
        // Very long spears fade out geometry close to the eye.
        boolean longRange = length > 20;
        // Worked example: length 100 gives fadeNear 1.2 and fadeSpan 5. Body vertices within 1.2
        // of the eye get alpha 0 and reach full alpha at 6.2. At length 20 or less the fade stays
        // off.
        view(eye, longRange ? length * 0.012f : -1f, longRange ? length * 0.05f : 1f);
        // time is the clock value wrapped every 3,600,000 and divided by 50. It drives pulse, the
        // edge sweep, the collar throb, the eye iris and the orbit rotation.
        float time = net.minecraft.Util.m_137550_() % 3_600_000L / 50f;

        // Sections beyond the shatter front are dropped; those just at the front whiten as they crack.
        float restore = 1f - Mth.m_14036_(shatter, 0f, 1f) * 1.05f;
        for (int i = 0; i < SECTIONS.length - 1; i++) {
            float[] outer = SECTIONS[i], inner = SECTIONS[i + 1];
            // A section is skipped when its far end lies below restore. Example: shatter 0.5 gives
            // restore 1 − 0.525 = 0.475, so the first section drawn is 0.418→0.585, the one that
            // straddles the front.
            if (inner[0] < restore) continue;
            // crack is 1 for sections starting at or below restore and 0 for those starting 0.06
            // or more above it. In the example above, the 0.418 section gets 1 and the 0.585
            // section, 0.11 above the front, gets 0.
            float crack = Mth.m_14036_(1f - (outer[0] - restore) / 0.06f, 0f, 1f);
            loft(solidBuf, pose, base, axis, side, across, length, outer, inner, held, crack);
        }

        // fins returns at once while restore is above 0.66.
        fins(solidBuf, pose, base, axis, side, across, length, held, restore);

        // The collar gems appear once restore is below 0.6, which means shatter above about 0.38.
        if (restore < 0.6f) {
            core(solidBuf, pose, base, axis, side, across, length, held);
        }

        // The view state is reset here too, because this early return skips the reset at the end.
        if (glow <= 0f) {
            view(net.minecraft.world.phys.Vec3.f_82478_, -1f, 1f);
            return;
        }
        // The glow buffer is obtained only now, after all body quads are written.
        VertexConsumer glowBuf = glowSource.get();

        // Bloom grows with distance from the spear, the inlay brightens up close.
        double distEye = distanceToSegment(eye, base, tip);
        // Worked example, length 10 with the eye 5 from the nearest point of the base→tip segment:
        // bloom is (0.5 − 0.08)/1.2 = 0.35, inside its 0.15 and 1.0 bounds.
        float bloom = (float) Mth.m_14008_((distEye / length - 0.08) / 1.2, 0.15, 1.0);
        // Same example: core is 1.6 − 0.5 = 1.1, which the 1.0 bound cuts back. At distance 12 it
        // would be 0.4 and rises to the 0.45 floor.
        float core = (float) Mth.m_14008_(1.6 - distEye / length, 0.45, 1.0);
        // right and up come from the client's current camera, not from the eye argument, so the
        // soft discs and stars built on them are oriented by that camera.
        net.minecraft.client.Camera cam = net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109153_();
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(cam.m_252775_());
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(cam.m_253028_());

        // wound is the front position on the axis. A negative restore is raised to 0, so the
        // ribbon never starts behind base.
        net.minecraft.world.phys.Vec3 wound = base.m_82549_(axis.m_82490_(length * Math.max(restore, 0f)));
        // Spears of length 20 or less draw their tip ribbons at 70% strength.
        float tipBoost = longRange ? 1f : 0.7f;
        // Narrow inner ribbon, half-width 0.014·length, from the front to the tip.
        ribbon(glowBuf, pose, wound, tip, length * 0.014f, mat.bloom, 0.16f * glow * bloom * tipBoost, eye);
        // Wider outer ribbon that starts no lower than 0.62 of the length, so it keeps to the
        // blade even when the front is further down the shaft.
        ribbon(glowBuf, pose, base.m_82549_(axis.m_82490_(length * Math.max(restore, 0.62f))), tip, length * 0.03f, mat.bloom2, 0.10f * glow * bloom * tipBoost, eye);
        float coreGlow = glow * core;
        // The inlay alpha is scaled by core, so it is full near the spear and drops to 45% from
        // far away.
        inlay(glowBuf, pose, base, axis, side, across, length, restore, coreGlow, time, eye);
        if (restore < 0.6f) {
            // 0.613 is the collar position that core() and eye() also use.
            net.minecraft.world.phys.Vec3 collar = base.m_82549_(axis.m_82490_(length * 0.613f));
            // throb is 0.75 plus a quarter of a time-driven term. It scales both the collar disc
            // and the collar star.
            float throb = 0.75f + 0.25f * Mth.m_14031_(time * 0.35f);
            soft(glowBuf, pose, collar, right, up, length * 0.03f, mat.collar, 0.5f * glow * throb);
            // The collar star grows with bloom: its reach runs from 0.05·length·0.575 close up to
            // 0.05·length far away.
            matStar(glowBuf, pose, collar, right, up, length * 0.05f * (0.5f + 0.5f * bloom), 0.5f * glow * throb);
            // Only family 1 draws the eyes.
            if (matFamily == 1) {
                eye(glowBuf, pose, base, axis, side, length, glow, time);
            }
        }
        // Two counter-rotating rune rings, far-scale spears only.
        if (longRange && restore < 0.45f) {
            // The first ring is centred at 0.3 of the length with radius 0.06·length and precesses
            // at 0.02 per time unit. The second sits at 0.505 with radius 0.048·length and turns
            // the other way at 0.028, with a 1.7 phase offset.
            orbit(glowBuf, pose, base, axis, side, across, length, 0.300f, 0.060f, time * 0.020f, glow * core);
            orbit(glowBuf, pose, base, axis, side, across, length, 0.505f, 0.048f, -time * 0.028f + 1.7f, glow * core);
        }
        // Tip star, capped so it does not swamp the view when the eye is near the tip.
        float reach = (float) Math.min(length * 0.20f, eye.m_82554_(tip) * 0.16 + length * 0.01);
        // The star centre is pulled back 1% of the length from the point.
        net.minecraft.world.phys.Vec3 starPos = tip.m_82546_(axis.m_82490_(length * 0.01f));
        // Second star, at the shatter front. It is drawn only while shatter is below 1.
        net.minecraft.world.phys.Vec3 remoteStar = base.m_82549_(axis.m_82490_(length * Mth.m_14036_(restore, 0f, 1f)));
        matStar(glowBuf, pose, starPos, right, up, reach, glow);
        if (shatter < 1f) matStar(glowBuf, pose, remoteStar, right, up, length * 0.12f, 0.8f * glow);

        // Restores the idle view state, so slab or other later shading sees no leftover eye or
        // fade band.
        view(net.minecraft.world.phys.Vec3.f_82478_, -1f, 1f);
    }

    /** Thick plate from a polygon: the corners shrunk toward their centroid and pushed both ways along {@code normal}. */
    public static void slab(VertexConsumer buf, Matrix4f pose, Vec3[] corners, Vec3 normal,
                            float thickness, float alpha, float power, Vec3 eye) {
        // The eye override is temporary and viewEye is put back at the end. The fade settings stay
        // whatever view() last set.
        net.minecraft.world.phys.Vec3 savedEye = viewEye;
        if (eye != null) viewEye = eye;
        int n = corners.length;
        net.minecraft.world.phys.Vec3 centroid = net.minecraft.world.phys.Vec3.f_82478_;
        for (net.minecraft.world.phys.Vec3 c : corners) centroid = centroid.m_82549_(c);
        // Average of all corners, the point the caps shrink toward.
        centroid = centroid.m_82490_(1.0 / corners.length);
        net.minecraft.world.phys.Vec3[] up = new net.minecraft.world.phys.Vec3[n], dn = new net.minecraft.world.phys.Vec3[n];
        for (int i = 0; i < n; i++) {
            // Each cap corner sits 62% of the way from the centroid to its outline corner, so both
            // caps are smaller than the outline.
            net.minecraft.world.phys.Vec3 radial = centroid.m_82549_(corners[i].m_82546_(centroid).m_82490_(0.62));
            // The two caps are pushed by thickness along normal in opposite directions.
            up[i] = radial.m_82549_(normal.m_82490_(thickness));
            dn[i] = radial.m_82546_(normal.m_82490_(thickness));
        }
        for (net.minecraft.world.phys.Vec3[] ring : new net.minecraft.world.phys.Vec3[][]{up, dn}) {
            // Each cap is a fan from ring[0], with the last vertex repeated so every triangle fits
            // the quad format. n corners give n − 2 triangles per cap.
            for (int i = 1; i + 1 < n; i++) facet(buf, pose, ring[0], ring[i], ring[i + 1], ring[i + 1], alpha, power, 0);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // Walls run from the full-size outline to each cap, so the outline forms the rim
                // that both caps taper toward. facet gets tAlong 0 and crack 0, so slabs take
                // neither tip white nor crack white.
                facet(buf, pose, corners[i], corners[j], ring[j], ring[i], alpha, power, 0);
            }
        }
        viewEye = savedEye;
    }

    /** Star flare in the current material's colors; family 0 uses {@link #star}. */
    private static void matStar(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 center,
                                net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 up, float reach, float alpha) {
        // Family 0 keeps the fixed-colour star with its diagonal rays. The other families use
        // palette colours and leave out the diagonals.
        if (matFamily == 0) {
            star(buf, pose, center, right, up, reach, alpha);
            return;
        }
        if (alpha <= 0.01f) return;
        // Same layering as star: two soft discs, a short ray along up at 1.6·reach, and a long ray
        // along right at 3.6·reach.
        soft(buf, pose, center, right, up, reach * 0.5f, mat.starCore, 0.9f * alpha);
        soft(buf, pose, center, right, up, reach * 1.3f, mat.starOuter, 0.35f * alpha);
        spike(buf, pose, center, up, right, reach * 1.6f, reach * 0.045f, mat.starCore, 0.95f * alpha);
        spike(buf, pose, center, right, up, reach * 3.6f, reach * 0.030f, mat.starSpike, 0.85f * alpha);
    }

    /** A pair of almond-shaped eyes on both faces of the collar, each with a drifting iris. */
    private static void eye(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 base,
                            net.minecraft.world.phys.Vec3 axis, net.minecraft.world.phys.Vec3 side,
                            float length, float glow, float time) {
        // across is rebuilt here from the arguments because eye takes no depth vector.
        net.minecraft.world.phys.Vec3 across = axis.m_82537_(side).m_82541_();
        for (int face = -1; face <= 1; face += 2) {
            // Each face's eye sits at the collar (0.613), pushed ±0.031·length along across, just
            // beyond the gem apex at 0.03.
            net.minecraft.world.phys.Vec3 c = base.m_82549_(axis.m_82490_(length * 0.613f)).m_82549_(across.m_82490_(face * length * 0.031f));
            // a is the half-length along the axis and b the half-height along side.
            float a = length * 0.022f, b = length * 0.011f;
            net.minecraft.world.phys.Vec3 prevP = null, prevN = null;
            for (int step = 0; step <= 12; step++) {
                // Thirteen samples with t from −1 to 1 give twelve segments per lid.
                double t = -1 + 2.0 * step / 12;
                // (1 − t²)^0.85 is 0 at both ends and 1 at t = 0, so the lids meet in sharp
                // corners. For example, t = 0.5 gives 0.75^0.85 ≈ 0.78 of b.
                double bulge = Math.pow(Math.max(0, 1 - t * t), 0.85) * b;
                net.minecraft.world.phys.Vec3 outer = c.m_82549_(axis.m_82490_(t * a)).m_82549_(side.m_82490_(bulge));
                net.minecraft.world.phys.Vec3 inner = c.m_82549_(axis.m_82490_(t * a)).m_82546_(side.m_82490_(bulge));
                // The first sample only seeds prevP and prevN. Ribbons are drawn from the second
                // sample on.
                if (prevP != null) {
                    // The outline ribbons face viewEye, the eye that paint set through view(),
                    // since eye has no eye parameter of its own.
                    ribbon(buf, pose, prevP, outer, length * 0.0016f, 0xFF4040, 0.90f * glow, viewEye);
                    ribbon(buf, pose, prevN, inner, length * 0.0016f, 0xFF4040, 0.90f * glow, viewEye);
                }
                prevP = outer; prevN = inner;
            }
            // The iris is shifted along the axis by 0.35·a times a time-driven term.
            net.minecraft.world.phys.Vec3 iris = c.m_82549_(axis.m_82490_(Mth.m_14031_(time * 0.07f) * 0.35f * a));
            // soft gets axis and side as its plane, so the iris disc lies flat on the face instead
            // of facing the camera.
            soft(buf, pose, iris, axis, side, b * 0.9f, 0xFF2020, 0.90f * glow);
            // A thin ray along side crosses the iris, widened along the axis.
            spike(buf, pose, iris, side, axis, b * 0.95f, length * 0.0012f, 0xFFE0D8, 0.90f * glow);
        }
    }

    /** Four-point star flare with a soft glow and two fainter diagonal rays. */
    public static void star(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 center,
                      net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 up, float reach, float alpha) {
        // An alpha at or below 0.01 skips all six primitives at once.
        if (alpha <= 0.01f) return;
        soft(buf, pose, center, right, up, reach * 0.5f, 0xFFF4D6, 0.9f * alpha);
        soft(buf, pose, center, right, up, reach * 1.3f, 0xFFB850, 0.35f * alpha);
        // The ray along up reaches 1.6·reach and the one along right 3.6·reach, which gives the
        // wide four-point shape.
        spike(buf, pose, center, up, right, reach * 1.6f, reach * 0.045f, 0xFFF4D6, 0.95f * alpha);
        spike(buf, pose, center, right, up, reach * 3.6f, reach * 0.030f, 0xFFE6B0, 0.85f * alpha);
        // d1 and d2 are the two diagonals between right and up. Each diagonal ray uses the other
        // as its width direction.
        net.minecraft.world.phys.Vec3 d1 = right.m_82549_(up).m_82541_(), d2 = right.m_82546_(up).m_82541_();
        spike(buf, pose, center, d1, d2, reach * 0.7f, reach * 0.020f, 0xFFE6B0, 0.45f * alpha);
        spike(buf, pose, center, d2, d1, reach * 0.7f, reach * 0.020f, 0xFFE6B0, 0.45f * alpha);
    }

    /** Five faint concentric colored rings. */
    public static void halo(VertexConsumer buf, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up, float radius, float alpha) {
        if (alpha <= 0.01f) return;
        // Five fixed colours. Each ring is 3.5% larger than the last, so radii run from 1.0 to
        // 1.14 times radius, all at a tenth of alpha.
        int[] colors = {0xFF6A5A, 0xFFC860, 0x9BE07A, 0x6FB6FF, 0xB48CFF};
        for (int i = 0; i < colors.length; i++) {
            ring(buf, pose, center, right, up, radius * (1f + i * 0.035f), radius * 0.03f, colors[i], 0.1f * alpha);
        }
    }

    /**
     * Maps a position given as fractions of the length to world space: base + axis·t·L +
     * width·sideScale·L + depth·edgeScale·L. Every table in the class stores fractions, so one
     * table scales to any length.
     */
    private static net.minecraft.world.phys.Vec3 point(net.minecraft.world.phys.Vec3 base, net.minecraft.world.phys.Vec3 axis,
                                   net.minecraft.world.phys.Vec3 width, net.minecraft.world.phys.Vec3 depth, float length,
                                   float tAlong, float sideScale, float edgeScale) {
        return base.m_82549_(axis.m_82490_(tAlong * length))
                .m_82549_(width.m_82490_(sideScale * length))
                .m_82549_(depth.m_82490_(edgeScale * length));
    }

    private static float[][] profile(float tAlong) {
        // Sections at or past 0.63 use BLADE: the 0.620 section is still round and 0.632 is the
        // first blade section.
        return tAlong >= BLADE_FROM ? BLADE : ROUND;
    }

    /**
     * Joins two cross-sections with eight quads, one per profile edge. The near section's position
     * is passed as tAlong, so tip whitening follows where each band starts.
     */
    private static void loft(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 base,
                             net.minecraft.world.phys.Vec3 axis, net.minecraft.world.phys.Vec3 width, net.minecraft.world.phys.Vec3 depth, float length,
                             float[] fromT, float[] toT, float held, float crack) {
        // The two sections can use different profiles: the 0.620→0.632 band changes from round to
        // blade.
        float[][] fromShape = profile(fromT[0]), toShape = profile(toT[0]);
        for (int i = 0; i < 8; i++) {
            // % 8 closes the loop from point 7 back to point 0.
            int j = (i + 1) % 8;
            // Each profile point is scaled by the section's half-width along width and its
            // half-depth along depth. At positions 0 and 1 both are zero, so the whole section
            // collapses to one point.
            net.minecraft.world.phys.Vec3 quad0 = point(base, axis, width, depth, length, fromT[0], fromShape[i][0] * fromT[1], fromShape[i][1] * fromT[2]);
            net.minecraft.world.phys.Vec3 quad1 = point(base, axis, width, depth, length, fromT[0], fromShape[j][0] * fromT[1], fromShape[j][1] * fromT[2]);
            net.minecraft.world.phys.Vec3 quad2 = point(base, axis, width, depth, length, toT[0], toShape[j][0] * toT[1], toShape[j][1] * toT[2]);
            net.minecraft.world.phys.Vec3 quad3 = point(base, axis, width, depth, length, toT[0], toShape[i][0] * toT[1], toShape[i][1] * toT[2]);
            facet(buf, pose, quad0, quad1, quad2, quad3, held, fromT[0], crack);
        }
    }

    /** Two curved hooks on either side of the blade root, swept along {@link #HOOK}; gone once the shatter front passes them. */
    private static void fins(VertexConsumer buf, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 side, Vec3 across,
                             float length, float held, float restore) {
        // Hooks are drawn only while restore is 0.66 or below. Their rows span 0.597 to 0.712 of
        // the length.
        if (restore > 0.66f) return;
        // s = −1 and +1 mirror the hook across the axis by negating the lateral offset.
        for (int s = -1; s <= 1; s += 2) {
            Vec3[][] rings = new Vec3[HOOK.length][];
            for (int k = 0; k < HOOK.length; k++) {
                float[] h = HOOK[k];
                // The neighbour rows are taken one step either side and kept inside the table, so
                // the first and last rows use a one-sided difference for the centre-line
                // direction.
                float[] prev = HOOK[Math.max(k - 1, 0)];
                float[] next = HOOK[Math.min(k + 1, HOOK.length - 1)];
                // Centre-line point: axial position h[0], lateral offset s·h[1] along side, no
                // depth.
                Vec3 c = point(base, axis, side, across, length, h[0], s * h[1], 0f);
                // w is derived from the centre-line direction and across, then scaled to the
                // half-width h[2]·length.
                Vec3 w = point(base, axis, side, across, length, next[0], s * next[1], 0f)
                        .m_82546_(point(base, axis, side, across, length, prev[0], s * prev[1], 0f)).m_82541_().m_82537_(across)
                        .m_82541_().m_82490_(length * h[2]);
                // d is the thickness offset, h[3]·length straight along across.
                Vec3 d = across.m_82490_(length * h[3]);
                // The four points per row, in order +w, +d, −w, −d, form a diamond. The last row's
                // sizes are zero, so its four points coincide and the hook ends in a point.
                rings[k] = new Vec3[]{c.m_82549_(w), c.m_82549_(d), c.m_82546_(w), c.m_82546_(d)};
            }
            for (int k = 0; k + 1 < HOOK.length; k++) {
                for (int e = 0; e < 4; e++) {
                    int e2 = (e + 1) % 4;
                    // Each pair of adjacent rows is joined by four quads. tAlong is fixed at 0.66,
                    // below the 0.8 start of tip whitening, and crack is 0.
                    facet(buf, pose, rings[k][e], rings[k][e2], rings[k + 1][e2], rings[k + 1][e], held, 0.66f, 0f);
                }
            }
        }
    }

    /** Small four-sided gem pyramids on both faces of the collar. */
    private static void core(VertexConsumer buf, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 side, Vec3 across,
                             float length, float held) {
        // One gem on each face, s = ±1 along across.
        for (int s = -1; s <= 1; s += 2) {
            // The apex stands 0.03·length out at the collar. The rim diamond sits 0.02·length out
            // and reaches 0.012 of the length up and down the axis and 0.01 to each side.
            Vec3 apex = point(base, axis, side, across, length, 0.613f, 0f, s * 0.03f);
            Vec3[] rim = {point(base, axis, side, across, length, 0.625f, 0f, s * 0.02f),
                    point(base, axis, side, across, length, 0.613f, 0.01f, s * 0.02f),
                    point(base, axis, side, across, length, 0.601f, 0f, s * 0.02f),
                    point(base, axis, side, across, length, 0.613f, -0.01f, s * 0.02f)};
            for (int k = 0; k < 4; k++) {
                Vec3 a = rim[k];
                Vec3 b = rim[(k + 1) % 4];
                // Each side face is a triangle with b repeated. Its colour is computed once from
                // the face's edges with tAlong 0.9, which adds half the tip-white weight, then
                // mixed 55% toward the palette's core colour. quad applies that one colour to all
                // four vertices.
                quad(buf, pose, apex, a, b, b,
                        mix(shadeAt(a.m_82546_(apex).m_82537_(b.m_82546_(apex)), apex, 0.9f, 0f), mat.core, 0.55f), held);
            }
        }
    }

    /** Glowing lines on the body: ridge, bevel and edge lines along the blade, and chevrons along the shaft. */
    private static void inlay(VertexConsumer buf, Matrix4f pose, Vec3 base, Vec3 axis, Vec3 side, Vec3 across,
                              float length, float restore, float alpha, float time, Vec3 eye) {
        if (alpha <= 0.01f) return;
        float w = length * 0.0032f;
        for (int i = 0; i < SECTIONS.length - 1; i++) {
            float[] from = SECTIONS[i];
            float[] to = SECTIONS[i + 1];
            // Only blade sections, starting at or past 0.63, whose far end is not behind the front
            // get lines. This is the same skip rule the body uses.
            if (from[0] < BLADE_FROM || to[0] < restore) continue;
            // pulse is sampled at the section start, so all lines of one section brighten
            // together.
            float pulse = pulse(from[0], time);
            for (int s = -1; s <= 1; s += 2) {
                // Ridge line on each face at 1.03 times the section's half-depth, just outside the
                // surface. Its alpha runs from 45% to 100% with the pulse.
                ribbon(buf, pose, point(base, axis, side, across, length, from[0], 0f, s * from[2] * 1.03f),
                        point(base, axis, side, across, length, to[0], 0f, s * to[2] * 1.03f), w, mat.ridge,
                        alpha * (0.45f + 0.55f * pulse), eye);
                for (int t = -1; t <= 1; t += 2) {
                    // The bevel lines follow the BLADE profile's (±0.6, ±0.55) points, so they run
                    // along the lofted ridges on all four diagonals.
                    ribbon(buf, pose,
                            point(base, axis, side, across, length, from[0], t * 0.6f * from[1], s * 0.55f * from[2] * 1.03f),
                            point(base, axis, side, across, length, to[0], t * 0.6f * to[1], s * 0.55f * to[2] * 1.03f),
                            w * 0.6f, mat.bevel, alpha * (0.25f + 0.45f * pulse), eye);
                }
                // Edge points lie at 1.01 times the half-width, with no depth.
                Vec3 e0 = point(base, axis, side, across, length, from[0], s * from[1] * 1.01f, 0f);
                Vec3 e1 = point(base, axis, side, across, length, to[0], s * to[1] * 1.01f, 0f);
                // Highlight sweeping along the edge toward the tip.
                float sweep = (float) Math.exp(-Math.pow(((from[0] - BLADE_FROM) / 0.37f - time * 0.02f % 1f) * 6.0, 2.0));
                ribbon(buf, pose, e0, e1, w * 0.8f, mat.edge, alpha * (0.22f + 0.6f * sweep), eye);
            }
        }
        // Chevron rows sit at 0.07 + 0.037·i. Positions 0.181, 0.218 and 0.403 lie within 0.02 of
        // a collar and are skipped, so at most eleven rows are drawn.
        for (int i = 0; i < 14; i++) {
            float at = 0.07f + i * 0.037f;
            // Skip the two collars on the shaft.
            if (at > 0.58f || at < restore || Math.abs(at - 0.2f) < 0.02f || Math.abs(at - 0.405f) < 0.02f) continue;
            float pulse = pulse(at, time);
            // Four barbs per row, at 0°, 90°, 180° and 270° round the shaft (ROUND entries 0, 2, 4
            // and 6).
            for (int k = 0; k < 4; k++) {
                float[] dir = ROUND[k * 2];
                // barb lies 90° further round and gives the direction in which each chevron's two
                // arms spread.
                float[] barb = ROUND[(k * 2 + 2) % 8];
                // 0.0124 matches the shaft's 0.012–0.013 half-width, so the roots sit on the
                // surface.
                float r = 0.0124f;
                Vec3 root = point(base, axis, side, across, length, at, dir[0] * r, dir[1] * r);
                Vec3 spread = side.m_82490_(barb[0] * length * 0.006f).m_82549_(across.m_82490_(barb[1] * length * 0.006f));
                Vec3 back = axis.m_82490_(-length * 0.008f);
                // Two arms start 0.008·length back toward base, spread ±0.006·length apart, and
                // meet at root, giving a chevron that points toward the tip.
                ribbon(buf, pose, root.m_82549_(back).m_82549_(spread), root, w, mat.bevel,
                        alpha * (0.2f + 0.8f * pulse), eye);
                ribbon(buf, pose, root.m_82549_(back).m_82546_(spread), root, w, mat.bevel,
                        alpha * (0.2f + 0.8f * pulse), eye);
            }
        }
    }

    /** Travelling pulse along the axis: five peaks per length, sharpened by the cube. */
    private static float pulse(float position, float time) {
        // x counts pulse periods. The peaks repeat every 0.2 of the length and move toward the tip
        // at 0.025 per time unit.
        float x = (position - time * 0.025f) * 5f;
        // Triangle wave on the fractional part of x, 1 in the middle of a period and 0 at its
        // ends, then cubed. At time 0, position 0.7 gives x = 3.5 and value 1; position 0.65 gives
        // fraction 0.25, so 0.5³ = 0.125; position 0.6 gives 0.
        return (float) Math.pow(Math.max(0f, 1f - Math.abs(x - (float) Math.floor(x) - 0.5f) * 2f), 3.0);
    }

    /** Tilted, precessing double ring around the axis with twelve small spikes. */
    private static void orbit(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 base,
                              net.minecraft.world.phys.Vec3 axis, net.minecraft.world.phys.Vec3 side, net.minecraft.world.phys.Vec3 across,
                              float length, float tAlong, float rNorm, float time, float alpha) {
        if (alpha <= 0.01f) return;
        // The ring centre lies on the axis at tAlong·length.
        net.minecraft.world.phys.Vec3 center = base.m_82549_(axis.m_82490_(length * tAlong));
        double ringDeg = 0.32; // ring tilt against the axis, in radians
        // diag turns in the side/across plane as time grows, so the direction of the ring's tilt
        // precesses round the axis.
        net.minecraft.world.phys.Vec3 diag = side.m_82490_(Math.cos(time)).m_82549_(across.m_82490_(Math.sin(time)));
        // The ring's normal leans away from the axis toward diag by ringDeg.
        net.minecraft.world.phys.Vec3 normal = axis.m_82490_(Math.cos(ringDeg)).m_82549_(diag.m_82490_(Math.sin(ringDeg))).m_82541_();
        // h1 and h2 are built from normal and diag. ring and the spikes use them as the basis of
        // their circle.
        net.minecraft.world.phys.Vec3 h1 = normal.m_82537_(diag).m_82541_(), h2 = normal.m_82537_(h1).m_82541_();
        float radius = length * rNorm;
        // Main band, plus a thinner and fainter band 8% wider.
        ring(buf, pose, center, h1, h2, radius, length * 0.0025f, 0xFFC860, 0.55f * alpha);
        ring(buf, pose, center, h1, h2, radius * 1.08f, length * 0.0012f, 0xFFE6B0, 0.35f * alpha);
        for (int i = 0; i < 12; i++) {
            // Twelve spikes 30° apart, circling at twice the precession rate.
            double a2 = i * Math.PI / 6 + time * 2.0;
            net.minecraft.world.phys.Vec3 at = h1.m_82490_(Math.cos(a2)).m_82549_(h2.m_82490_(Math.sin(a2)));
            // Each spike points outward along at, just outside the band at 1.04·radius, and is
            // widened along normal.
            spike(buf, pose, center.m_82549_(at.m_82490_(radius * 1.04f)), at, normal, length * 0.006f, length * 0.002f, 0xFFF4D6, 0.8f * alpha);
        }
    }

    /**
     * Sets the static eye and near-fade band that shadeAt and fade read. near < 0 turns the fade
     * off.
     */
    private static void view(Vec3 eye, float near, float span) {
        viewEye = eye;
        fadeNear = near;
        fadeSpan = span;
    }

    private static void facet(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 p0, net.minecraft.world.phys.Vec3 p1,
                              net.minecraft.world.phys.Vec3 p2, net.minecraft.world.phys.Vec3 p3, float held, float tAlong, float crack) {
        // The normal comes from the two edges leaving p0. Those edges collapse where a section
        // shrinks to a point, as at SECTIONS positions 0 and 1, and then the diagonals p0→p2 and
        // p1→p3 are used instead.
        net.minecraft.world.phys.Vec3 n = p1.m_82546_(p0).m_82537_(p3.m_82546_(p0));
        if (n.m_82556_() < 1e-14) {
            n = p2.m_82546_(p0).m_82537_(p3.m_82546_(p1));
        }
        for (net.minecraft.world.phys.Vec3 p : new net.minecraft.world.phys.Vec3[]{p0, p1, p2, p3}) {
            // Each vertex is shaded separately with the face normal, so the colour changes across
            // a flat face with the direction to the eye.
            int rgb = shadeAt(n, p, tAlong, crack);
            // Alpha is held times the near fade, scaled to 0–255 and kept within the 0 and 255
            // bounds.
            int alpha = Mth.m_14045_(Math.round(held * fade(p) * 255), 0, 255);
            buf.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha).m_5752_();
        }
    }

    /**
     * Metal shading: diffuse ramp, reflected sky/horizon/ground, rim and specular light, whitening near the tip
     * ({@code tAlong} above 0.8) and toward white by {@code crack}.
     */
    private static int shadeAt(Vec3 normal, Vec3 p, float tAlong, float crack) {
        // A zero normal falls back to straight up, and a vertex at the eye falls back to a +z view
        // direction.
        Vec3 n = normal.m_82556_() > 1e-14 ? normal.m_82541_() : new Vec3(0.0, 1.0, 0.0);
        Vec3 toEye = viewEye.m_82546_(p);
        Vec3 v = toEye.m_82556_() > 1e-10 ? toEye.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        double ndv = n.m_82526_(v);
        // Faces turned away from the eye are flipped toward it, so both sides of every quad shade
        // alike.
        if (ndv < 0.0) {
            n = n.m_82490_(-1.0);
            ndv = -ndv;
        }
        // light runs from 0.12 to 1.0, taking 75% from LIGHT and 25% from facing the viewer.
        // Example: n·LIGHT 0.5 and n·v 1 give 0.12 + 0.88·0.625 = 0.67.
        float light = 0.12f + 0.88f * ((float) Math.max(0.0, n.m_82526_(LIGHT)) * 0.75f + (float) ndv * 0.25f);
        int dark = mat.dark;
        int mid = mat.mid;
        int bright = mat.bright;
        // Two-segment ramp: dark→mid up to 0.6, then mid→bright. The 0.67 from the example lands
        // 17.5% of the way from mid toward bright.
        int diffuse = light < 0.6f ? mix(dark, mid, light / 0.6f) : mix(mid, bright, (light - 0.6f) / 0.4f);
        // Vertical part of the view direction reflected about the normal. It selects a sky,
        // horizon or ground colour.
        float reflY = (float) n.m_82490_(2.0 * ndv).m_82546_(v).f_82480_;
        int env;
        // Upward reflections blend from envMid to envTop across 0.12…1.
        if (reflY > 0.12f) {
            env = mix(mat.envMid, mat.envTop, (reflY - 0.12f) / 0.88f);
        } else if (reflY > -0.04f) {
            env = mix(mat.horizon, mat.envMid, Math.abs(reflY - 0.04f) / 0.08f);
        } else {
            // Downward reflections darken from earth toward earthDeep and reach earthDeep at reflY
            // −0.625.
            env = mix(mat.earth, mat.earthDeep, Math.min(1f, -reflY * 1.6f));
        }
        // Diffuse and reflection are blended 45/55.
        int lit = mix(diffuse, env, 0.55f);
        // Highlight term: LIGHT reflected about n and compared with the view direction, raised to
        // the 18th power to keep it tight.
        float spec = (float) Math.pow(Math.max(0.0,
                n.m_82490_(2.0 * n.m_82526_(LIGHT)).m_82546_(LIGHT).m_82526_(v)), 18.0);
        // fresnel is 0 facing the viewer and 1 at grazing angles. For example, ndv 0.5 gives
        // 0.125.
        float fresnel = (float) Math.pow(1.0 - ndv, 3.0);
        // The colour is layered in this order: rim, weighted fresnel × 0.6 for family 1 and × 0.35
        // otherwise; specular × 0.85; tip white above 0.8 of the length, up to 0.8 for family 2
        // and 0.3 otherwise; then white by crack × 0.8.
        return mix(mix(mix(mix(lit, mat.rim, fresnel * (matFamily == 1 ? 0.6f : 0.35f)), mat.spec, spec * 0.85f),
                mat.tipWhite, Mth.m_14036_((tAlong - 0.8f) / 0.2f, 0f, 1f) * (matFamily == 2 ? 0.8f : 0.3f)), 0xFFFFFF,
                crack * 0.8f);
    }

    private static float fade(net.minecraft.world.phys.Vec3 point) {
        // Alpha factor from the distance to viewEye: 0 within fadeNear, 1 beyond fadeNear +
        // fadeSpan, and linear in between.
        if (fadeNear < 0) return 1f;
        return Mth.m_14036_(((float) point.m_82554_(viewEye) - fadeNear) / fadeSpan, 0f, 1f);
    }

    /**
     * Distance from eye to the closest point of the segment base→along. t is eye's projection onto
     * the segment, kept within 0 and 1. The 1e-9 floor avoids dividing by zero when both ends
     * coincide, and then the distance is measured to base.
     */
    private static double distanceToSegment(Vec3 eye, Vec3 base, Vec3 along) {
        net.minecraft.world.phys.Vec3 ab = along.m_82546_(base);
        net.minecraft.world.phys.Vec3 ap = eye.m_82546_(base);
        double t = Mth.m_14008_(ap.m_82526_(ab) / Math.max(ab.m_82556_(), 1e-9), 0, 1);
        return eye.m_82554_(base.m_82549_(ab.m_82490_(t)));
    }

    /** Flat-colored quad with per-vertex near fade. */
    private static void quad(VertexConsumer buf, Matrix4f pose, net.minecraft.world.phys.Vec3 p0, net.minecraft.world.phys.Vec3 p1,
                        net.minecraft.world.phys.Vec3 p2, net.minecraft.world.phys.Vec3 p3, int rgb, float held) {
        // Unlike facet, one colour serves all four vertices. Only alpha varies, through the near
        // fade.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        for (net.minecraft.world.phys.Vec3 p : new net.minecraft.world.phys.Vec3[]{p0, p1, p2, p3}) {
            int alpha = Mth.m_14045_(Math.round(held * fade(p) * 255), 0, 255);
            buf.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_6122_(r, g, b, alpha).m_5752_();
        }
    }

    /** Strip from {@code from} to {@code to} facing {@code eye}: opaque along the centre line, transparent at both edges. */
    public static void ribbon(VertexConsumer buf, Matrix4f pose, Vec3 from, Vec3 to, float halfWidth, int rgb, float alpha,
                              Vec3 eye) {
        // Very faint ribbons (alpha ≤ 0.004) and zero-length ribbons write nothing.
        if (alpha <= 0.004f) return;
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1e-10) return;
        // across is derived from the segment direction and the direction from the segment's
        // midpoint to eye, so the strip widens sideways as seen from eye.
        Vec3 across = dir.m_82537_(eye.m_82546_(from.m_82549_(to).m_82490_(0.5)));
        // When the eye lies on the segment's line that result vanishes, and world up is used
        // instead.
        if (across.m_82556_() < 1e-10) {
            across = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        // off is one half-width long.
        Vec3 off = across.m_82541_().m_82490_(halfWidth);
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        Vec3 fromUp = from.m_82549_(off);
        Vec3 toUp = to.m_82549_(off);
        Vec3 toDn = to.m_82546_(off);
        Vec3 fromDn = from.m_82546_(off);
        // Eight vertices make two quads that share the centre line: from, to, toUp, fromUp on one
        // side and from, fromDn, toDn, to on the other. The centre vertices carry alpha and the
        // outer ones 0, so the strip fades toward both edges.
        buf.m_252986_(pose, (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(pose, (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(pose, (float) toUp.f_82479_, (float) toUp.f_82480_, (float) toUp.f_82481_)
                .m_6122_(r, g, b, 0).m_5752_();
        buf.m_252986_(pose, (float) fromUp.f_82479_, (float) fromUp.f_82480_, (float) fromUp.f_82481_)
                .m_6122_(r, g, b, 0).m_5752_();
        buf.m_252986_(pose, (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
        buf.m_252986_(pose, (float) fromDn.f_82479_, (float) fromDn.f_82480_, (float) fromDn.f_82481_)
                .m_6122_(r, g, b, 0).m_5752_();
        buf.m_252986_(pose, (float) toDn.f_82479_, (float) toDn.f_82480_, (float) toDn.f_82481_)
                .m_6122_(r, g, b, 0).m_5752_();
        buf.m_252986_(pose, (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_)
                .m_6122_(r, g, b, a).m_5752_();
    }

    /** Like {@link #ribbon} with separate half-widths and alphas at both ends. */
    public static void taper(VertexConsumer buf, Matrix4f pose, Vec3 from, Vec3 to, float fromWidth, float toWidth, int rgb,
                             float fromAlpha, float toAlpha, Vec3 eye) {
        // Skipped only when both ends are faint.
        if (Math.max(fromAlpha, toAlpha) <= 0.004f) return;
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1e-10) return;
        Vec3 across = dir.m_82537_(eye.m_82546_(from.m_82549_(to).m_82490_(0.5)));
        if (across.m_82556_() < 1e-10) {
            across = dir.m_82537_(new Vec3(0.0, 1.0, 0.0));
        }
        // n has unit length, so fromWidth and toWidth are the real half-widths at each end.
        Vec3 n = across.m_82541_();
        int a0 = Mth.m_14045_(Math.round(fromAlpha * 255f), 0, 255);
        int a1 = Mth.m_14045_(Math.round(toAlpha * 255f), 0, 255);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // One quad per side, from the centre line (alpha a0 at from, a1 at to) out to a
        // transparent edge.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 p0 = from.m_82549_(n.m_82490_(s * fromWidth));
            Vec3 p1 = to.m_82549_(n.m_82490_(s * toWidth));
            buf.m_252986_(pose, (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_)
                    .m_6122_(r, g, b, a0).m_5752_();
            buf.m_252986_(pose, (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_)
                    .m_6122_(r, g, b, a1).m_5752_();
            buf.m_252986_(pose, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
        }
    }

    /** Thin ray through {@code center} along {@code dir}, bright in the middle and transparent at both tips. */
    private static void spike(VertexConsumer buf, Matrix4f pose, Vec3 center, Vec3 dir, Vec3 perp, float reach,
                              float width, int rgb, float alpha) {
        // spike has no alpha cut-off of its own. star, matStar and orbit check alpha before
        // calling it.
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        Vec3 front = center.m_82549_(dir.m_82490_(reach));
        Vec3 back = center.m_82546_(dir.m_82490_(reach));
        Vec3 w = perp.m_82490_(width);
        // For each end, a quad with two centre vertices offset ±width along perp that carry alpha,
        // and the end vertex written twice with alpha 0. The result is a triangle tapering from
        // the centre to each tip.
        for (Vec3 end : new Vec3[]{front, back}) {
            buf.m_252986_(pose, (float) (center.f_82479_ + w.f_82479_), (float) (center.f_82480_ + w.f_82480_),
                    (float) (center.f_82481_ + w.f_82481_)).m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(pose, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) (center.f_82479_ - w.f_82479_), (float) (center.f_82480_ - w.f_82480_),
                    (float) (center.f_82481_ - w.f_82481_)).m_6122_(r, g, b, a).m_5752_();
        }
    }

    /** Disc fading from the centre to a transparent rim. */
    public static void soft(VertexConsumer buf, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up, float radius, int rgb,
                            float alpha) {
        if (alpha <= 0.004f) return;
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // Sixteen wedges make up the disc. Each is a triangle written as a quad with the centre
        // vertex repeated, with alpha a at the centre and 0 at the rim.
        int segments = 16;
        for (int k = 0; k < segments; k++) {
            double a0 = k * Math.PI * 2.0 / segments;
            double a1 = (k + 1) * Math.PI * 2.0 / segments;
            Vec3 p0 = center.m_82549_(right.m_82490_(Math.cos(a0) * radius)).m_82549_(up.m_82490_(Math.sin(a0) * radius));
            Vec3 p1 = center.m_82549_(right.m_82490_(Math.cos(a1) * radius)).m_82549_(up.m_82490_(Math.sin(a1) * radius));
            buf.m_252986_(pose, (float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_)
                    .m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(pose, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) center.f_82479_, (float) center.f_82480_, (float) center.f_82481_)
                    .m_6122_(r, g, b, a).m_5752_();
        }
    }

    /** Ring band, brightest at {@code radius} and fading out over {@code halfWidth} to both sides. */
    public static void ring(VertexConsumer buf, Matrix4f pose, Vec3 center, Vec3 u, Vec3 v, float radius,
                            float halfWidth, int rgb, float alpha) {
        if (alpha <= 0.004f) return;
        int a = Mth.m_14045_(Math.round(alpha * 255f), 0, 255);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        // 48 segments, each writing two quads: outer edge (alpha 0) to the centre line (alpha a),
        // and the centre line back to the inner edge (alpha 0).
        int segments = 48;
        for (int k = 0; k < segments; k++) {
            double a0 = k * Math.PI * 2.0 / segments;
            double a1 = (k + 1) * Math.PI * 2.0 / segments;
            Vec3 d0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0)));
            Vec3 d1 = u.m_82490_(Math.cos(a1)).m_82549_(v.m_82490_(Math.sin(a1)));
            Vec3 outer0 = center.m_82549_(d0.m_82490_(radius + halfWidth));
            Vec3 outer1 = center.m_82549_(d1.m_82490_(radius + halfWidth));
            Vec3 inner0 = center.m_82549_(d0.m_82490_(radius - halfWidth));
            Vec3 inner1 = center.m_82549_(d1.m_82490_(radius - halfWidth));
            Vec3 mid0 = center.m_82549_(d0.m_82490_(radius));
            Vec3 mid1 = center.m_82549_(d1.m_82490_(radius));
            buf.m_252986_(pose, (float) outer0.f_82479_, (float) outer0.f_82480_, (float) outer0.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) outer1.f_82479_, (float) outer1.f_82480_, (float) outer1.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) mid1.f_82479_, (float) mid1.f_82480_, (float) mid1.f_82481_)
                    .m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(pose, (float) mid0.f_82479_, (float) mid0.f_82480_, (float) mid0.f_82481_)
                    .m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(pose, (float) mid0.f_82479_, (float) mid0.f_82480_, (float) mid0.f_82481_)
                    .m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(pose, (float) mid1.f_82479_, (float) mid1.f_82480_, (float) mid1.f_82481_)
                    .m_6122_(r, g, b, a).m_5752_();
            buf.m_252986_(pose, (float) inner1.f_82479_, (float) inner1.f_82480_, (float) inner1.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
            buf.m_252986_(pose, (float) inner0.f_82479_, (float) inner0.f_82480_, (float) inner0.f_82481_)
                    .m_6122_(r, g, b, 0).m_5752_();
        }
    }

    /** Lerp between two packed 0xRRGGBB colors. */
    static int mix(int a, int b, float t) {
        // A t outside 0…1 is brought back into that range, so callers can pass raw ratios such as
        // (light − 0.6)/0.4.
        t = Mth.m_14036_(t, 0f, 1f);
        // Each channel is blended and rounded separately. Example: mix(0x000000, 0xFF0000, 0.5)
        // rounds 127.5 up to 128 in red, giving 0x800000.
        return Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t) << 16
                | Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t) << 8
                | Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
    }

    /**
     * Subclasses RenderType so the inherited state constants in the factories below can be named
     * directly. Both factories build their types through RenderType's own factory method, not
     * through this constructor.
     */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        }

        static RenderType cutGold() {
            // Quad-mode type with a 32768 buffer and sort-on-upload turned on, used for the shaded
            // body.
            return RenderType.m_173215_("judgment_spear_solid", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                    32768, false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110114_).m_110691_(false));
        }

        static RenderType addedLight(boolean world) {
            // Quad-mode type with a 65536 buffer, no sort-on-upload and one more state step than
            // cutGold. world only chooses the name, and that name is the only difference between
            // GLOW and FIRST_PERSON_GLOW.
            return RenderType.m_173215_(world ? "judgment_spear_glow" : "judgment_spear_hand_glow",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110675_(f_110123_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
