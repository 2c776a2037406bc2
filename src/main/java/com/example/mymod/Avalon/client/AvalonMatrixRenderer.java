/*
 * Draws the Avalon Purification Matrix as an item: a flat textured square in GUI, fixed and ground
 * contexts, otherwise a 3D wheel built from triangle-fan-like quads. The render method picks the
 * path, pushes the pose, and makes the dark textured passes (wheel, centre, pendant) before the
 * fullbright glow passes (wheel and centre again with the glow flag). All geometry is laid out in
 * texture pixels of a 128-pixel sheet centred on (CX, CY) and converted to model units by SCALE,
 * so ring, uv, mx and my must share those constants. quad and vertex are the only writers to the
 * buffers, and every quad carries one shared normal.
 */
package com.example.mymod.Avalon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Item renderer for the Avalon Purification Matrix.
 *
 * In GUI, fixed and ground contexts the plain item texture is drawn as a flat
 * quad. Elsewhere a rotating wheel with a domed centre lens is drawn, plus a
 * swinging pendant cut from the item texture and a fullbright glow pass with
 * a sweeping highlight and a pulsing lens.
 */
public final class AvalonMatrixRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation WHEEL = new ResourceLocation("fantasyweapons", "textures/entity/avalon/matrix.png");
    private static final ResourceLocation GLOW = new ResourceLocation("fantasyweapons", "textures/entity/avalon/matrix_glow.png");
    private static final ResourceLocation ICON = new ResourceLocation("fantasyweapons", "textures/item/avalon_purification_matrix.png");
    /**
     * Pixel centre of the wheel within the texture; uv and mx/my measure every position from this
     * point.
     */
    private static final float CX = 62.5F, CY = 60.0F;
    private static final float RADIUS = 51.0F;
    private static final float LENS = 17.0F;
    private static final float BEZEL = 23.0F;
    private static final float PIXELS = 128.0F;
    /**
     * Model units per texture pixel: RADIUS 51 times SCALE gives about 0.39, so the wheel spans
     * roughly 0.78 model units across.
     */
    private static final float SCALE = 0.0076470585F;
    /**
     * Half thickness of the wheel: front faces sit at +HALF and the back disc at -HALF.
     */
    private static final float HALF = 0.032F;
    private static final float DOME = 0.070F;
    /**
     * Angular slices per ring, each 2π/56, about 6.4 degrees wide.
     */
    private static final int SEG = 56;

    /**
     * Creates one renderer lazily on the first request and hands back that same instance on later
     * calls.
     */
    public static final IClientItemExtensions EXTENSIONS = new IClientItemExtensions() {
        private AvalonMatrixRenderer renderer;
        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) renderer = new AvalonMatrixRenderer(Minecraft.m_91087_());
            return renderer;
        }
    };

    private AvalonMatrixRenderer(Minecraft minecraft) {
        super(minecraft.m_167982_(), minecraft.m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transform, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // These three contexts skip the 3D model and get only the flat icon quad.
        if (transform == ItemDisplayContext.GUI || transform == ItemDisplayContext.FIXED || transform == ItemDisplayContext.GROUND) {
            icon(pose, buffers, light);
            return;
        }
        // Wraps the clock every 3,600,000 units so time stays in [0, 3600) and keeps float
        // precision for the oscillations below.
        float time = (Util.m_137550_() % 3_600_000L) / 1000.0F;
        pose.m_85836_();
        // Moves the origin to the middle of the unit cube and adds a small vertical bob of at most
        // 0.012.
        pose.m_252880_(0.5F, 0.5F + Mth.m_14031_(time * 1.3F) * 0.012F, 0.5F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // One full turn every 40 time units; the wheel and glow both take this angle so their
        // textures stay aligned.
        float angle = time * 6.2831855F / 40.0F;
        VertexConsumer dark = buffers.m_6299_(RenderType.m_110458_(WHEEL));
        wheel(dark, matrix, normal, angle, light, 1, 1, 1, false);
        centre(dark, matrix, normal, light, 1.0F, false);
        pendant(buffers.m_6299_(RenderType.m_110458_(ICON)), matrix, normal, time, light);
        VertexConsumer emissive = buffers.m_6299_(RenderType.m_110488_(GLOW));
        // 15728880 = full block and sky light
        wheel(emissive, matrix, normal, angle, 15728880, 0, 0, 0, true);
        centre(emissive, matrix, normal, 15728880, 0.32F + 0.10F * Mth.m_14031_(time * 1.1F), true);
        pose.m_85849_();
    }

    /**
     * Brightness of the moving highlight at a slice offset: when d is 0 it gives 0.12 + 0.30 =
     * 0.42, and it falls toward the 0.12 floor as the difference from time * 0.9 grows.
     */
    private static float sweep(float offset, float time) {
        float d = Mth.m_14177_((offset - time * 0.9F) * 57.295776F) * 0.017453292F;
        return 0.12F + 0.30F * (float) Math.exp(-d * d * 1.6F);
    }

    private static float mx(float u) {
        // Texture column to model x, centred on CX: u = 128 gives (128 - 62.5) * SCALE, about
        // 0.50.
        return (u - CX) * SCALE;
    }

    private static float my(float v) {
        // Texture row to model y, flipped so rows above CY come out positive.
        return (CY - v) * SCALE;
    }

    // ---- segmented wheel ring --------------------------------------------
    private static void wheel(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, float angle, int light,
            float r, float g, float b, boolean glow) {
        float time = (Util.m_137550_() % 3_600_000L) / 1000.0F;
        for (int i = 0; i < SEG; i++) {
            float a0 = i * 6.2831855F / SEG;
            float a1 = (i + 1) * 6.2831855F / SEG;
            // Geometry stays put while the texture lookup is shifted by -angle, so the image spins
            // on a static ring.
            float o0 = a0 - angle;
            float o1 = a1 - angle;
            float n0 = glow ? sweep(o0, time) : 1.0F;
            float n1 = glow ? sweep(o1, time) : 1.0F;
            // The glow face sits 0.0015 in front of the dark face so the two passes do not share a
            // depth.
            float face = HALF + (glow ? 0.0015F : 0.0F);
            quad(buffer, matrix, normal, light,
                    ring(a0, BEZEL, face), uv(o0, BEZEL), glow ? n0 : r,
                    ring(a1, BEZEL, face), uv(o1, BEZEL), glow ? n1 : r,
                    ring(a1, RADIUS, face), uv(o1, RADIUS), glow ? n1 : r,
                    ring(a0, RADIUS, face), uv(o0, RADIUS), glow ? n0 : r, 1);
            // Only the dark pass adds the back disc (normal -1, shade 0.5) and the outer rim wall
            // (normal from quad, shade 0.85 front to 0.60 back).
            if (!glow) {
                quad(buffer, matrix, normal, light,
                        ring(a0, RADIUS, -HALF), uv(o0, RADIUS), 0.5F,
                        ring(a1, RADIUS, -HALF), uv(o1, RADIUS), 0.5F,
                        ring(a1, 0, -HALF), uv(o1, 0.5F), 0.5F,
                        ring(a0, 0, -HALF), uv(o0, 0.5F), 0.5F, -1);
                // Both rim edges sample the same texture radius, so the wall shows one band
                // stretched across the thickness.
                float[] i0 = uv(o0, 48.5F), i1 = uv(o1, 48.5F);
                quad(buffer, matrix, normal, light,
                        ring(a0, 50.6F, HALF), i0, 0.85F,
                        ring(a1, 50.6F, HALF), i1, 0.85F,
                        ring(a1, 50.6F, -HALF), i1, 0.60F,
                        ring(a0, 50.6F, -HALF), i0, 0.60F, 0);
            }
        }
    }

    // ---- domed lens centre with bezel -----------------------------------
    private static void centre(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, int light, float intensity, boolean glow) {
        // The centre is raised 0.004 above the ring face so the bezel wall has height, down to
        // HALF - 0.002.
        float face = HALF + (0.004F + (glow ? 0.0015F : 0.0F));
        int facets = 6;
        for (int i = 0; i < SEG; i++) {
            float a0 = i * 6.2831855F / SEG;
            float a1 = (i + 1) * 6.2831855F / SEG;
            // The bezel annulus and its wall come only in the dark pass; the glow pass draws just
            // the lens.
            if (!glow) {
                quad(buffer, matrix, normal, light,
                        ring(a0, LENS, face), uv(a0, LENS), 1.0F,
                        ring(a1, LENS, face), uv(a1, LENS), 1.0F,
                        ring(a1, BEZEL, face), uv(a1, BEZEL), 1.0F,
                        ring(a0, BEZEL, face), uv(a0, BEZEL), 1.0F, 1);
                quad(buffer, matrix, normal, light,
                        ring(a0, BEZEL, face), uv(a0, 21.5F), 0.75F,
                        ring(a1, BEZEL, face), uv(a1, 21.5F), 0.75F,
                        ring(a1, BEZEL, HALF - 0.002F), uv(a1, 21.5F), 0.60F,
                        ring(a0, BEZEL, HALF - 0.002F), uv(a0, 21.5F), 0.60F, 0);
            }
            for (int row = 0; row < facets; row++) {
                // Splits the lens into 6 radial rows: row 0 runs from 0 to about 2.83 pixels, row
                // 5 from about 14.17 to 17.
                float r0 = LENS * row / facets;
                float r1 = LENS * (row + 1) / facets;
                float z0 = face + dome(r0);
                float z1 = face + dome(r1);
                // Lens texture lookup uses unrotated angles, so unlike the ring the lens does not
                // spin.
                float shade = glow ? intensity : 1.0F;
                quad(buffer, matrix, normal, light,
                        ring(a0, r0, z0), uv(a0, r0), shade,
                        ring(a1, r0, z0), uv(a1, r0), shade,
                        ring(a1, r1, z1), uv(a1, r1), shade,
                        ring(a0, r1, z1), uv(a0, r1), shade, 1);
            }
        }
    }

    private static float dome(float r) {
        // t runs from 0 at the centre to 1 at LENS; the max keeps the argument non-negative if r
        // passes LENS.
        float t = r / LENS;
        return DOME * Mth.m_14116_(Math.max(0.0F, 1.0F - t * t));
    }

    // ---- pendant: a tile cut from the item texture ------------------------
    // Drawn on both sides and swinging around a point near its top edge.
    private static void pendant(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, float time, int light) {
        // Tile bounds in texture pixels; the pivot sits at x 94.5, y 103.5, half a pixel below the
        // top edge.
        float x0 = 87, y0 = 103, x1 = 102, y1 = 119;
        float px = (x0 + x1) / 2.0F, py = y0 + 0.5F;
        float swing = Mth.m_14031_(time * 1.7F) * 0.12F;
        // Slightly more than HALF, so both pendant faces sit just outside the wheel faces.
        float depth = 0.038000003F;
        float[][] corners = {{x0, y1}, {x1, y1}, {x1, y0}, {x0, y0}};
        float[][] v = new float[4][];
        for (int i = 0; i < 4; i++) {
            float lx = corners[i][0] - px, ly = corners[i][1] - py;
            // Rotates each corner about the pivot by swing, with an amplitude of 0.12 radians;
            // texture coordinates below stay fixed, so the tile swings without its image sliding.
            float sx = px + (lx * Mth.m_14089_(swing) - ly * Mth.m_14031_(swing));
            float sy = py + (lx * Mth.m_14031_(swing) + ly * Mth.m_14089_(swing));
            v[i] = new float[]{mx(sx), my(sy), depth};
        }
        // side -1 then +1 gives a back face (shade 0.6, normal -1) and a front face (shade 1.0,
        // normal +1) at the same xy.
        for (int side = -1; side <= 1; side += 2) {
            float z = side * depth;
            float[][] p = new float[4][];
            for (int i = 0; i < 4; i++) {
                p[i] = new float[]{v[i][0], v[i][1], z};
            }
            float f = side > 0 ? 1.0F : 0.6F;
            quad(buffer, matrix, normal, light,
                    p[0], new float[]{x0 / PIXELS, y1 / PIXELS}, f,
                    p[1], new float[]{x1 / PIXELS, y1 / PIXELS}, f,
                    p[2], new float[]{x1 / PIXELS, y0 / PIXELS}, f,
                    p[3], new float[]{x0 / PIXELS, y0 / PIXELS}, f, side);
        }
    }

    // ---- shared geometry -------------------------------------------------
    private static float[] ring(float angle, float radius, float z) {
        // Polar position in pixels turned into model x, y at the given depth.
        return new float[]{Mth.m_14089_(angle) * radius * SCALE, Mth.m_14031_(angle) * radius * SCALE, z};
    }

    private static float[] uv(float angle, float radius) {
        // Matching texture coordinate around (CX, CY), with v flipped like my and divided by
        // PIXELS into the 0 to 1 range.
        return new float[]{(CX + Mth.m_14089_(angle) * radius) / PIXELS, (CY - Mth.m_14031_(angle) * radius) / PIXELS};
    }

    private static void quad(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, int light,
            float[] p00, float[] uv00, float s0, float[] p10, float[] uv10, float s1,
            float[] p11, float[] uv11, float s2, float[] p01, float[] uv01, float s3, int nz) {
        // For nz of +1 or -1 the normal is pure z, facing the viewer or away.
        float nx = 0, ny = 0;
        // nz == 0 marks a side wall: its normal points radially outward
        if (nz == 0) {
            // The midpoint of the first edge gives the outward direction; a zero-length midpoint
            // falls back to +x.
            float ox = (p00[0] + p10[0]) / 2.0F, oy = (p00[1] + p10[1]) / 2.0F;
            float mag = Mth.m_14116_(ox * ox + oy * oy);
            nx = mag > 0 ? ox / mag : 1;
            ny = mag > 0 ? oy / mag : 0;
        }
        vertex(buffer, matrix, normal, p00, uv00, s0, light, nx, ny, nz);
        vertex(buffer, matrix, normal, p10, uv10, s1, light, nx, ny, nz);
        vertex(buffer, matrix, normal, p11, uv11, s2, light, nx, ny, nz);
        vertex(buffer, matrix, normal, p01, uv01, s3, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, float[] pos, float[] uv,
            float shade, int light, float nx, float ny, float nz) {
        // Shade becomes a grey level clamped to 0 to 255: 0.6 gives 153, 0.85 gives 216.
        int c = Mth.m_14045_((int) (shade * 255.0F), 0, 255);
        buffer.m_252986_(matrix, pos[0], pos[1], pos[2])
                .m_6122_(c, c, c, 255)
                .m_7421_(uv[0], uv[1])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    private static void icon(PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(ICON));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // A unit square at z = 0.5 with v flipped so y = 0 samples the bottom of the texture and
        // the icon stays upright.
        float z = 0.5F;
        iconVertex(buffer, matrix, normal, 0, 0, z, 0, 1, light);
        iconVertex(buffer, matrix, normal, 1, 0, z, 1, 1, light);
        iconVertex(buffer, matrix, normal, 1, 1, z, 1, 0, light);
        iconVertex(buffer, matrix, normal, 0, 1, z, 0, 0, light);
    }

    private static void iconVertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal,
            float x, float y, float z, float u, float v, int light) {
        buffer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, 0, 0, 1)
                .m_5752_();
    }
}
