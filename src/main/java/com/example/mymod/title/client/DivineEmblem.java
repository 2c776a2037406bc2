package com.example.mymod.title.client;

import com.example.mymod.title.DivineTitle;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Draws the emblem of each divine title: textured sprites and flat-colored geometry, batched into
 * this class's own buffers and drawn on {@link #flush()}.
 */
public final class DivineEmblem {

    private static ResourceLocation fx(String name) {
        return new ResourceLocation("fantasyweapons", "textures/fx/title/" + name + ".png");
    }

    /**
     * These must stay above the render types built from them: static fields initialize in textual
     * order, and a later declaration would still be null there.
     */
    private static final ResourceLocation FATHER_SUN = fx("father_sun");
    private static final ResourceLocation FATHER_RING = fx("father_ring");
    private static final ResourceLocation WATCHER_RING = fx("watcher_ring");
    private static final ResourceLocation WATCHER_EYE = fx("watcher_eye");

    // Untextured position-color geometry.
    static final RenderType FLAT = Types.flat();
    static final RenderType GLOW = Types.glow();
    // One textured type per distinct sprite.
    private static final RenderType T_FATHER_SUN = Types.textured(FATHER_SUN);
    private static final RenderType T_FATHER_RING = Types.textured(FATHER_RING);
    private static final RenderType T_WATCHER_RING = Types.textured(WATCHER_RING);
    private static final RenderType T_WATCHER_EYE = Types.textured(WATCHER_EYE);

    /**
     * All emblem geometry gathers here across draw calls and only reaches the screen on flush.
     */
    static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109898_(new BufferBuilder(2048));

    /** The Watcher's blink cycle in ticks (8 s). */
    static final double WATCHER_CYCLE = 160.0;
    /** The Mother's heartbeat period in ticks. */
    static final double MOTHER_BEAT = 60.0;

    static final int MOTHER_LINE = 0xF2DCA6;
    static final int MOTHER_SAP = 0xFFB347;
    static final int MOTHER_SPROUT = 0xB9E0A2;
    static final int FATHER_GOLD = 0xF3CF74;
    static final int WATCHER_VIOLET = 0xC9B8FF;
    static final int ASH = 0xF4F1EA;

    private DivineEmblem() {
    }

    /**
     * Draws {@code title}'s emblem centered at ({@code cx},{@code cy}) with {@code half} as the
     * half-extent; {@code time} is the animation clock, {@code seed} offsets the Watcher's blink so
     * separate emblems do not blink in lockstep. Nothing is drawn at a fade of 0.01 or less.
     */
    public static void draw(DivineTitle title, Matrix4f pose, float cx, float cy, float half,
                             double time, double seed, float fade) {
        // This cutoff is stricter than the one in alpha, where 0.01 would still give 3. A null
        // title throws from the switch, and any other unmatched title draws nothing.
        if (fade <= 0.01F) return;
        switch (title) {
            case FATHER -> father(pose, cx, cy, half, time, fade);
            case MOTHER -> mother(pose, cx, cy, half, time, fade);
            case WATCHER -> watcher(pose, cx, cy, half, time, seed, fade);
            case PERFECT -> perfect(pose, cx, cy, half, fade);
            default -> { }
        }
    }

    /** Flushes this class's buffers. */
    public static void flush() {
        BUFFERS.m_109911_();
    }

    /**
     * The Watcher's lids, 0 = shut, 1 = open: once per cycle the eye closes over 0.1 s and reopens
     * over 0.24 s; it stays open for the rest of the cycle.
     */
    static float watcherLids(double time) {
        // Divides ticks by 20 to get seconds, so the blink timings below are in seconds of the 8 s
        // cycle.
        double lt = Mth.m_14109_(time, WATCHER_CYCLE) / 20.0;
        if (lt > 0.34) return 1.0F;
        // Closing goes from 1 to 0 over 0.1 s and opening from 0 to 1 over the next 0.24 s. The
        // two meet at 0 at 0.1 s and at 1 at 0.34 s, so the lids never jump. At 0.05 s and at 0.22
        // s the lids are half open.
        if (lt < 0.1) return 1.0F - smooth((float) (lt / 0.1));
        return smooth((float) ((lt - 0.1) / 0.24));
    }

    // --- Watcher ----------------------------------------------------------------------------------

    private static void watcher(Matrix4f pose, float cx, float cy, float half, double time,
                                 double seed, float fade) {
        // Adding the seed shifts only the blink phase; the ring's rotation still uses the
        // unshifted time.
        float staring = watcherLids(time + seed);
        soft(BUFFERS.m_6299_(GLOW), pose, cx, cy, half * 1.15F, WATCHER_VIOLET, 0.16F * fade);
        // The ring turns 0.3 degrees per tick, one turn per 1200 ticks. Taking the remainder
        // before the float cast keeps the angle small, so precision holds as time grows.
        textured(T_WATCHER_RING, WATCHER_RING, pose, cx, cy, half, half,
                (float) Math.toRadians((time * 0.3) % 360.0), fade);
        // The eye squashes vertically as the lids close, never below a thin seam.
        textured(T_WATCHER_EYE, WATCHER_EYE, pose, cx, cy, half * 0.94F,
                half * 0.47F * Math.max(0.07F, staring), 0.0F, fade);
    }

    // --- Father -----------------------------------------------------------------------------------

    private static void father(Matrix4f pose, float cx, float cy, float half, double time, float fade) {
        soft(BUFFERS.m_6299_(GLOW), pose, cx, cy, half * 0.9F, 0xFFE6A0, 0.2F * fade);
        // The sun turns once per 1800 ticks; the inner ring below turns the other way at twice the
        // speed.
        textured(T_FATHER_SUN, FATHER_SUN, pose, cx, cy, half, half,
                (float) Math.toRadians((time * 0.2) % 360.0), fade);
        textured(T_FATHER_RING, FATHER_RING, pose, cx, cy, half * 0.62F, half * 0.62F,
                (float) Math.toRadians((time * -0.4) % 360.0), fade);
    }

    // --- Perfect ----------------------------------------------------------------------------------

    private static void perfect(Matrix4f pose, float cx, float cy, float half, float fade) {
        // A faint ivory glow behind the rhombus sigil.
        soft(BUFFERS.m_6299_(GLOW), pose, cx, cy, half * 0.95F, ASH, 0.14F * fade);
        VertexConsumer flat = BUFFERS.m_6299_(FLAT);
        // Two nested rhombus outlines around a solid white core.
        float halfW = half * 0.6F;
        // At half 10 the rhombus spans 12 by 18.8 and the border is 0.85 thick.
        float halfH = half * 0.94F;
        float border = half * 0.085F;
        rhombusOutline(flat, pose, cx, cy, halfW, halfH, border, ASH, 0.95F * fade);
        // The inner outline is the outer one scaled by 0.6, border included.
        rhombusOutline(flat, pose, cx, cy, halfW * 0.6F, halfH * 0.6F, border * 0.6F,
                0xB9B6AE, 0.8F * fade);
        rhombus(flat, pose, cx, cy, halfW * 0.27F, halfH * 0.27F, 0xFFFFFF, fade);
    }

    // --- Mother -----------------------------------------------------------------------------------

    /** The heartbeat envelope: a main beat at phase 0 and a quieter second beat from phase 12. */
    static float motherPulse(double time) {
        double p = Mth.m_14109_(time, MOTHER_BEAT);
        // p is in ticks within the 60-tick beat. The main beat starts at 1 and falls by a factor
        // of e every 5 ticks. At p 12 it is about 0.09, and the second beat starts there at 0.8
        // and falls every 6 ticks. At p 18 the pulse is about 0.29.
        float lub = (float) Math.exp(-p / 5.0);
        float dub = p >= 12.0 ? (float) Math.exp(-(p - 12.0) / 6.0) : 0.0F;
        // Taking the larger envelope instead of the sum keeps the two beats from stacking, and the
        // cap holds the result at 1.
        return Math.min(1.0F, Math.max(lub, dub * 0.8F));
    }

    private static void mother(Matrix4f pose, float cx, float cy, float half, double time, float fade) {
        float pulse = motherPulse(time);

        // Core glow: swells and brightens with each beat.
        soft(BUFFERS.m_6299_(GLOW), pose, cx, cy, half * (0.55F + 0.35F * pulse), MOTHER_SAP,
                (0.12F + 0.3F * pulse) * fade);

        VertexConsumer flat = BUFFERS.m_6299_(FLAT);
        float radius = half * 0.8F;
        circle(flat, pose, cx, cy, radius, half * 0.075F, 32, MOTHER_LINE, 0.95F * fade);
        // Petals: six rings slowly turning about the center, tinted toward sap on the beat.
        double turn = Math.toRadians(-time * 0.1);
        for (int i = 0; i < 6; i++) {
            // Petal centers sit half the ring radius from the center and each petal has that same
            // radius. So every petal passes through the center and touches the outer ring.
            double theta = turn + i * Math.PI / 3;
            float pr = radius * 0.5F;
            float px = cx + (float) Math.cos(theta) * pr;
            float py = cy + (float) Math.sin(theta) * pr;
            circle(flat, pose, px, py, pr, half * 0.045F, 20,
                    mix(MOTHER_LINE, MOTHER_SAP, pulse * 0.6F),
                    (0.55F + 0.3F * pulse) * fade);
        }

        // Sprout on top of the ring: a short stem and two leaves that open wider on the beat.
        float top = cy - radius;
        line(flat, pose, cx, top + half * 0.04F, cx, top - half * 0.2F, half * 0.07F, MOTHER_SPROUT, fade);
        // The leaves sit 38 degrees either side of straight up at rest and 52 degrees at a full
        // beat.
        float spread = (float) Math.toRadians(38.0 + 14.0 * pulse);
        // An angle of -pi/2 points straight up on screen.
        leaf(flat, pose, cx, top - half * 0.16F, -1.5707964F - spread, half * 0.34F, half * 0.14F,
                MOTHER_SPROUT, fade);
        leaf(flat, pose, cx, top - half * 0.16F, -1.5707964F + spread, half * 0.34F, half * 0.14F,
                MOTHER_SPROUT, fade);
    }

    // --- flat-color primitives: each vertex is (position, color) ----------------------------------

    /** A flat axis-aligned rectangle with corners ({@code x1},{@code y1}) and ({@code x2},{@code y2}). */
    static void quad(VertexConsumer vc, Matrix4f pose, float x1, float y1,
                      float x2, float y2, int rgb, float fade) {
        // alpha rounds fade times 255 and clamps it to 0..255, so a fade below about 0.002 is
        // already invisible and skipped.
        int a = alpha(fade);
        if (a == 0) return;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        // QUADS mode takes each four consecutive vertices as one quad, so every primitive here
        // emits exactly four, in order around the shape.
        vc.m_252986_(pose, x1, y1, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, x1, y2, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, x2, y2, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, x2, y1, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
    }

    /** A rectangle whose alpha fades from {@code fade1} at the {@code x1} edge to {@code fade2} at {@code x2}. */
    static void bar(VertexConsumer vc, Matrix4f pose, float x1, float y1, float x2, float y2,
                     int rgb, float fade1, float fade2) {
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        int a1 = alpha(fade1), a2 = alpha(fade2);
        // The bar is drawn when either edge is visible, and alpha blends between the two edges.
        if (a1 == 0 && a2 == 0) return;
        vc.m_252986_(pose, x1, y1, 0.0F).m_6122_(cr, cg, cb, a1).m_5752_();
        vc.m_252986_(pose, x1, y2, 0.0F).m_6122_(cr, cg, cb, a1).m_5752_();
        vc.m_252986_(pose, x2, y2, 0.0F).m_6122_(cr, cg, cb, a2).m_5752_();
        vc.m_252986_(pose, x2, y1, 0.0F).m_6122_(cr, cg, cb, a2).m_5752_();
    }

    /** A flat-capped line segment of {@code width}, as a perpendicular-offset quad (vine stems). */
    static void line(VertexConsumer vc, Matrix4f pose, float x1, float y1, float x2, float y2,
                      float width, int rgb, float fade) {
        int a = alpha(fade);
        if (a == 0) return;
        float dx = x2 - x1, dy = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction, and dividing by len would give NaN corners.
        if (len < 1.0E-4F) return;
        // This is the unit normal to the segment scaled to half the width; a horizontal segment of
        // width 2 gets offsets (0, 1).
        float px = -dy / len * width * 0.5F, py = dx / len * width * 0.5F;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        vc.m_252986_(pose, x1 + px, y1 + py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, x1 - px, y1 - py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, x2 - px, y2 - py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, x2 + px, y2 + py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
    }

    /** A ring band of {@code segments} quads between radii {@code size - width*0.5} and
     *  {@code size + width*0.5}. */
    static void circle(VertexConsumer vc, Matrix4f pose, float px, float py, float size,
                        float width, int segments, int rgb, float fade) {
        int a = alpha(fade);
        if (a == 0) return;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        float rIn = size - width * 0.5F, rOut = size + width * 0.5F;
        for (int i = 0; i < segments; i++) {
            // With 32 segments each step is 11.25 degrees. Each segment ends at the angle where
            // the next begins, so adjacent segments meet.
            double a1 = i * Math.PI * 2 / segments;
            double a2 = (i + 1) * Math.PI * 2 / segments;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            vc.m_252986_(pose, px + c1 * rIn, py + s1 * rIn, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, px + c1 * rOut, py + s1 * rOut, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, px + c2 * rOut, py + s2 * rOut, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, px + c2 * rIn, py + s2 * rIn, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        }
    }

    /** A solid rhombus around ({@code px},{@code py}) with half-diagonals {@code dx}/{@code dy}. */
    static void rhombus(VertexConsumer vc, Matrix4f pose, float px, float py,
                         float dx, float dy, int rgb, float fade) {
        int a = alpha(fade);
        if (a == 0) return;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        vc.m_252986_(pose, px, py - dy, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, px - dx, py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, px, py + dy, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, px + dx, py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
    }

    /** The border of a rhombus with half-diagonals {@code dx}/{@code dy}, {@code width} thick measured
     *  perpendicular to its edges: the inner rhombus is the outer one scaled toward the center.
     *  Degenerates to the solid rhombus when the border would swallow its center. */
    static void rhombusOutline(VertexConsumer vc, Matrix4f pose, float px, float py,
                                float dx, float dy, float width, int rgb, float fade) {
        // k is the border width divided by the center-to-edge distance dx*dy/hypot(dx,dy), so
        // scaling by (1 - k) moves every edge inward by exactly width. With dx 3 and dy 4 the edge
        // sits 2.4 from the center, so width 1.2 gives k 0.5 and an inner rhombus of 1.5 by 2.
        float k = width * (float) Math.sqrt(dx * dx + dy * dy) / (dx * dy);
        float ix = dx * (1 - k), iy = dy * (1 - k);
        // When k is 1 or more there is no hole left, so the solid shape is drawn instead.
        if (ix <= 0 || iy <= 0) {
            rhombus(vc, pose, px, py, dx, dy, rgb, fade);
            return;
        }
        int a = alpha(fade);
        if (a == 0) return;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        float[][] out = {{px, py - dy}, {px - dx, py}, {px, py + dy}, {px + dx, py}};
        float[][] in = {{px, py - iy}, {px - ix, py}, {px, py + iy}, {px + ix, py}};
        // Each side is one quad: outer corner i, outer i+1, inner i+1, inner i, taken in order
        // around its outline.
        for (int i = 0; i < 4; i++) {
            int n = (i + 1) % 4;
            vc.m_252986_(pose, out[i][0], out[i][1], 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, out[n][0], out[n][1], 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, in[n][0], in[n][1], 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, in[i][0], in[i][1], 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        }
    }

    /** A leaf from ({@code px},{@code py}) pointing along {@code angle} radians (0 = +x): a kite that
     *  is widest at 45% of its length. */
    static void leaf(VertexConsumer vc, Matrix4f pose, float px, float py, float angle,
                     float lenUp, float width, int rgb, float fade) {
        int a = alpha(fade);
        if (a == 0) return;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        float ux = (float) Math.cos(angle), uy = (float) Math.sin(angle);
        float vx = -uy * width * 0.5F, vy = ux * width * 0.5F;
        // The midpoint carries the width: base -> mid -> tip -> mid.
        float minX = px + ux * lenUp * 0.45F, minY = py + uy * lenUp * 0.45F;
        // The order is base, one flank, tip, other flank; it walks the outline so the quad forms a
        // kite instead of crossing itself.
        vc.m_252986_(pose, px, py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, minX + vx, minY + vy, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, px + ux * lenUp, py + uy * lenUp, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        vc.m_252986_(pose, minX - vx, minY - vy, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
    }

    /** A 12-segment disc fading to transparent at the rim, tinted. */
    static void soft(VertexConsumer vc, Matrix4f pose, float px, float py, float size,
                      int rgb, float fade) {
        int a = alpha(fade);
        if (a == 0) return;
        int cr = rgb >> 16 & 0xFF, cg = rgb >> 8 & 0xFF, cb = rgb & 0xFF;
        for (int i = 0; i < 12; i++) {
            double a1 = i * Math.PI / 6, a2 = (i + 1) * Math.PI / 6;
            float x1 = px + (float) Math.cos(a1) * size, y1 = py + (float) Math.sin(a1) * size;
            float x2 = px + (float) Math.cos(a2) * size, y2 = py + (float) Math.sin(a2) * size;
            // The center is sent twice, so each quad collapses to a triangle from the center to
            // one rim arc. Alpha is full at the center and 0 at the rim, and blends in between.
            vc.m_252986_(pose, px, py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
            vc.m_252986_(pose, x1, y1, 0.0F).m_6122_(cr, cg, cb, 0).m_5752_();
            vc.m_252986_(pose, x2, y2, 0.0F).m_6122_(cr, cg, cb, 0).m_5752_();
            vc.m_252986_(pose, px, py, 0.0F).m_6122_(cr, cg, cb, a).m_5752_();
        }
    }

    // --- textured path: position+color+uv ---------------------------------------------------------

    /** {@code halfX}/{@code halfY} are the half-extents per axis so non-square sprites keep their shape. */
    private static void textured(RenderType type, ResourceLocation texture, Matrix4f pose,
                                  float px, float py, float halfX, float halfY, float angle, float fade) {
        int a = alpha(fade);
        if (a == 0) return;
        mipmapped(texture);
        VertexConsumer vc = BUFFERS.m_6299_(type);
        float ca = Mth.m_14089_(angle), sa = Mth.m_14031_(angle);
        // Corners in sprite-local space, then rotated by the angle.
        float[][] c = {{-halfX, -halfY}, {-halfX, halfY}, {halfX, halfY}, {halfX, -halfY}};
        // Each uv matches the corner above it, so texture (0,0) sits at (-halfX, -halfY) before
        // rotation.
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            // This is a 2D rotation of the corner about the sprite center.
            float x = px + (c[i][0] * ca - c[i][1] * sa);
            float y = py + (c[i][0] * sa + c[i][1] * ca);
            vc.m_252986_(pose, x, y, 0.0F).m_6122_(255, 255, 255, a).m_7421_(uv[i][0], uv[i][1])
                    .m_5752_();
        }
    }

    /**
     * Binds {@code texture} and, if it has no mip levels yet (max level 0), gives it four generated
     * levels so the sprites stay smooth when drawn small.
     */
    private static void mipmapped(ResourceLocation texture) {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        tm.m_118506_(texture).m_117966_();
        // This reads the currently bound texture, so the bind above must come first. After the
        // first call the max level is 4, so every later call returns here and mipmaps are
        // generated once per texture.
        if (GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL) != 0) {
            return;
        }
        // Both limits are raised before generating so that the new levels are used when sampling.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 4);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, 4);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
    }

    /** Linear blend between two 0xRRGGBB colors at fraction {@code t01} (clamped), per channel. */
    static int mix(int fromRgb, int toRgb, float t01) {
        float t = Mth.m_14036_(t01, 0.0F, 1.0F);
        // Channels blend separately; mixing MOTHER_LINE and MOTHER_SAP at 0.5 gives 249, 200, 119.
        int r = Math.round((fromRgb >> 16 & 0xFF) + ((toRgb >> 16 & 0xFF) - (fromRgb >> 16 & 0xFF)) * t);
        int g = Math.round((fromRgb >> 8 & 0xFF) + ((toRgb >> 8 & 0xFF) - (fromRgb >> 8 & 0xFF)) * t);
        int b = Math.round((fromRgb & 0xFF) + ((toRgb & 0xFF) - (fromRgb & 0xFF)) * t);
        return r << 16 | g << 8 | b;
    }

    /** Smoothstep, clamped: the blink's eased edges. */
    static float smooth(float x) {
        float t = Mth.m_14036_(x, 0.0F, 1.0F);
        // 3t^2 - 2t^3 is flat at 0 and 1 and gives 0.5 at 0.5.
        return t * t * (3 - 2 * t);
    }

    private static int alpha(float v) {
        // A fade of 0.5 gives 128; anything past 1 is held at 255 and negatives at 0.
        return Mth.m_14045_(Math.round(v * 255), 0, 255);
    }

    // The render types this file needs: flat position-color, the same with the glow blend, and one
    // position-color-tex type per sprite.
    private static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean o1, boolean o2,
                      Runnable setup, Runnable clear) {
            super(n, f, m, s, o1, o2, setup, clear);
        }

        static RenderType flat() {
            return m_173215_("divine_title_flat", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 2048, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        /**
         * Identical to flat() except for the one shard passed to m_110685_.
         */
        static RenderType glow() {
            return m_173215_("divine_title_glow", DefaultVertexFormat.f_85815_,
                    VertexFormat.Mode.QUADS, 2048, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173104_)
                            .m_110685_(f_110136_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }

        static RenderType textured(ResourceLocation texture) {
            // The name comes from the texture path with '/' replaced by '_', so each sprite gets
            // its own type name.
            return m_173215_("divine_title_" + texture.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85818_,
                    VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(RenderStateShard.f_173101_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, true, true))
                            .m_110685_(f_110139_).m_110661_(f_110110_)
                            .m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }
}
