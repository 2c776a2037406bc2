/*
 * Draws textured boxes into a vertex consumer, with each box centred on an origin and oriented by
 * a quaternion. Both box() and block() build three rotated half-extent axes and pass each side to
 * face(), which emits four corners through vertex(). box() paints one sprite on all six sides.
 * block() takes each side's sprites and tints from the block's baked model. Every vertex colour is
 * the tint multiplied by a fixed per-side shade: 1.0 up, 0.5 down, 0.6 east/west, 0.8 north/south.
 */
package com.example.mymod.glaive.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Textured-box mesher: every block quad re-anchored onto the quad-local basis. */
final class GlaiveBlocks {
    private GlaiveBlocks() {}

    /**
     * Looks up the block's baked model and returns the sprite that model reports for the state as
     * a whole. block() uses this sprite for any side that has no quads.
     */
    static TextureAtlasSprite sprite(BlockState state) {
        return Minecraft.m_91087_().m_91289_()
                .m_110910_(state).m_6160_();
    }

    static TextureAtlasSprite sprite(Block block) {
        return sprite(block.m_49966_());
    }

    /** Sky + block light at a world point. */
    static int light(BlockAndTintGetter level, double x, double y, double z) {
        // The point is converted to the block position that contains it, so every point inside one
        // block reads the same packed light.
        return LevelRenderer.m_109541_(level, BlockPos.m_274561_(x, y, z));
    }

    /** A solid textured box: six faces shaded like the held item's own boxes. */
    static void box(VertexConsumer sink, Matrix4f arm, Matrix3f normal,
                    Vector3f origin, Vector3f width, Quaternionf anchor,
                    TextureAtlasSprite sprite, float[] tint, float alpha, int glow) {
        // Each width component is a half-extent: face() places a side at origin plus one axis and
        // spans plus and minus the other two. A box is therefore twice width across.
        Vector3f x = anchor.transform(new Vector3f(width.x(), 0, 0));
        Vector3f y = anchor.transform(new Vector3f(0, width.y(), 0));
        Vector3f z = anchor.transform(new Vector3f(0, 0, width.z()));
        // The two spanning vectors are ordered per side, which fixes that side's texture
        // orientation and corner order.
        face(sink, arm, normal, origin, y, x, z, sprite, tint, alpha, glow, 1.0f);
        face(sink, arm, normal, origin, new Vector3f(y).negate(), z, x, sprite, tint, alpha, glow, 0.5f);
        face(sink, arm, normal, origin, x, z, y, sprite, tint, alpha, glow, 0.6f);
        face(sink, arm, normal, origin, new Vector3f(x).negate(), y, z, sprite, tint, alpha, glow, 0.6f);
        face(sink, arm, normal, origin, z, y, x, sprite, tint, alpha, glow, 0.8f);
        face(sink, arm, normal, origin, new Vector3f(z).negate(), x, y, sprite, tint, alpha, glow, 0.8f);
    }

    /** A real block on the quad-local basis. */
    static void block(VertexConsumer sink, Matrix4f arm, Matrix3f normal,
                      Vector3f origin, Vector3f width, Quaternionf anchor, BlockState state,
                      BlockAndTintGetter level, BlockPos pos, float[] tint, float alpha, int glow) {
        Vector3f x = anchor.transform(new Vector3f(width.x(), 0, 0));
        Vector3f y = anchor.transform(new Vector3f(0, width.y(), 0));
        Vector3f z = anchor.transform(new Vector3f(0, 0, width.z()));
        BakedModel model = Minecraft.m_91087_().m_91289_()
                .m_110910_(state);
        RandomSource random = RandomSource.m_216327_();
        var colors = Minecraft.m_91087_().m_91298_();
        // The switch pairs each direction with the same centre, across and up vectors as box() but
        // adds per-side sign flips. DOWN negates across; WEST and SOUTH change the horizontal
        // texture direction.
        for (Direction side : Direction.values()) {
            Vector3f center;
            Vector3f across;
            Vector3f up;
            float shade;
            switch (side) {
                case UP -> { center = y; across = x; up = z; shade = 1.0f; }
                case DOWN -> { center = new Vector3f(y).negate(); across = new Vector3f(x).negate(); up = z; shade = 0.5f; }
                case EAST -> { center = x; across = z; up = y; shade = 0.6f; }
                case WEST -> { center = new Vector3f(x).negate(); across = new Vector3f(z).negate(); up = y; shade = 0.6f; }
                case SOUTH -> { center = z; across = new Vector3f(x).negate(); up = y; shade = 0.8f; }
                default -> { center = new Vector3f(z).negate(); across = x; up = y; shade = 0.8f; }
            }
            // The random source is reseeded before each side's lookup, so a model with random
            // variants gives the same quads on every frame.
            random.m_188584_(42L);
            var quads = model.m_213637_(state, side, random);
            // A side with no quads of its own still gets a face, so the box stays closed.
            if (quads.isEmpty()) {
                face(sink, arm, normal, origin, center, across, up, sprite(state), tint, alpha, glow, shade);
                continue;
            }
            // Only each quad's sprite is used; its own vertex positions are ignored, so every quad
            // is stretched over the whole side.
            for (BakedQuad quad : quads) {
                float[] each = tint;
                // Tinting needs a level to sample. With a null level, tinted quads keep the plain
                // tint.
                if (quad.m_111304_() && level != null) {
                    int painted = colors.m_92577_(state, level, pos, quad.m_111305_());
                    if (painted != -1) {
                        // The packed RGB scales the tint channel by channel. For example, 0x80FF00
                        // multiplies red by 128/255 ≈ 0.50, green by 1 and blue by 0. Alpha stays
                        // a separate argument.
                        each = new float[]{tint[0] * ((painted >> 16) & 0xFF) / 255.0f,
                                tint[1] * ((painted >> 8) & 0xFF) / 255.0f,
                                tint[2] * (painted & 0xFF) / 255.0f};
                    }
                }
                face(sink, arm, normal, origin, center, across, up, quad.m_173410_(), each, alpha, glow, shade);
            }
        }
    }

    private static void face(VertexConsumer sink, Matrix4f arm, Matrix3f normal,
                             Vector3f origin, Vector3f center, Vector3f across, Vector3f up,
                             TextureAtlasSprite sprite, float[] tint, float alpha, int glow, float shade) {
        // The normal comes from the unshifted centre vector, so it points outward from the box
        // centre whatever the origin is.
        Vector3f facing = new Vector3f(center).normalize();
        center = new Vector3f(origin).add(center);
        // The whole sprite is mapped onto the face: v1 goes on the two "minus up" corners and v0
        // on the two "plus up" corners.
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_(), v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        vertex(sink, arm, normal, new Vector3f(center).sub(across).sub(up), u0, v1, facing, tint, alpha * 1.0f, glow, shade);
        vertex(sink, arm, normal, new Vector3f(center).add(across).sub(up), u1, v1, facing, tint, alpha, glow, shade);
        vertex(sink, arm, normal, new Vector3f(center).add(across).add(up), u1, v0, facing, tint, alpha, glow, shade);
        vertex(sink, arm, normal, new Vector3f(center).sub(across).add(up), u0, v0, facing, tint, alpha, glow, shade);
    }

    private static void vertex(VertexConsumer sink, Matrix4f arm, Matrix3f normal,
                               Vector3f at, float u, float v, Vector3f facing,
                               float[] tint, float alpha, int glow, float shade) {
        // The position and normal are transformed by the given matrices. The overlay is fixed at
        // the no-overlay value, and glow is written as packed light.
        sink.m_252986_(arm, at.x(), at.y(), at.z())
                .m_85950_(tint[0] * shade, tint[1] * shade, tint[2] * shade, alpha)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(glow)
                .m_252939_(normal, facing.x(), facing.y(), facing.z()).m_5752_();
    }
}
