/*
 * Draws every hear glyph in one instanced call. The first successful begin bakes a distance-field
 * atlas from the sample glyphs and builds a VAO and VBO whose attributes advance once per
 * instance. Each frame runs begin, then offer once per glyph to append a 17-float record, then
 * draw to upload the records and issue one four-vertex triangle strip per record. All state is
 * static and shared. Any exception sets failed and frees GPU objects, so begin keeps returning
 * false until register runs again after a shader reload.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.GpuTimer;
import com.example.mymod.client.GpuTimerData;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One hardware-instanced draw for every visible hear glyph. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
final class DragonHearGlyphGpu {
    private static final Logger LOGGER = LoggerFactory.getLogger(DragonHearGlyphGpu.class);
    /**
     * Enabled unless the variable is exactly "0"; an unset variable counts as enabled.
     */
    private static final boolean ENABLED = !"0".equals(System.getenv("FW_DRAGON_HEAR_GPU"));
    private static final int CELL = 64;
    /**
     * The baked field reaches 0.38 past each side of the unit glyph box; draw passes the same
     * value to the shader.
     */
    private static final double MARGIN = 0.38;
    /**
     * Normalized distances at or beyond this saturate to white (255) in the atlas.
     */
    private static final double FIELD_RANGE = 0.26;
    private static final int CAPACITY = 2048;
    /**
     * Must equal the sum of SIZES (3+3+3+4+4); offer writes exactly this many floats per glyph.
     */
    private static final int FLOATS = 17;
    private static final int[] SIZES = {3, 3, 3, 4, 4};
    /**
     * Attribute names follow the same order as SIZES, which allocate maps to indices 0 to 4.
     */
    private static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.of(
            "Origin", attribute(3), "Along", attribute(3), "Up", attribute(3),
            "Tile", attribute(4), "Ink", attribute(4)));
    /**
     * Filled once by bake and cleared by release; a sound missing from the first sample has no
     * tile, so offer rejects it.
     */
    private static final Map<String, Tile> TILES = new LinkedHashMap<>();

    private static ShaderInstance shader;
    private static DynamicTexture atlas;
    private static FloatBuffer instances;
    private static int vao;
    private static int vbo;
    private static boolean active;
    private static boolean failed;

    /**
     * u and v point at the centre of the tile's first texel, and spans cover CELL-1 texels, so
     * sampling stays between the first and last texel centres.
     */
    private record Tile(float u, float v, float spanU, float spanV) {}

    private DragonHearGlyphGpu() {}

    private static VertexFormatElement attribute(int count) {
        return new VertexFormatElement(0, VertexFormatElement.Type.FLOAT,
                VertexFormatElement.Usage.GENERIC, count);
    }

    /**
     * Releases existing GPU objects and clears failed so a reload retries; shader stays null until
     * the loader invokes the callback.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        RenderSystem.assertOnRenderThread();
        release();
        shader = null;
        failed = false;
        if (!ENABLED) return;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("fantasyweapons", "dragon_hear_glyph"), FORMAT),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException e) {
            disable(e);
        }
    }

    /**
     * Must run on the render thread. Setting active false first discards records from a frame that
     * never reached draw. Only the first non-empty sample shapes the atlas.
     */
    static boolean begin(List<DragonGlyphs.Glyph> sample) {
        active = false;
        if (!ENABLED || failed || shader == null || ShaderCompat.shaderPackActive()
                || sample.isEmpty()) return false;
        RenderSystem.assertOnRenderThread();
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            if (!capabilities.OpenGL33 && !capabilities.GL_ARB_instanced_arrays) return false;
            if (atlas == null) {
                bake(sample);
                // Uses the core divisor call when GL 3.3 is present, otherwise the ARB extension.
                allocate(capabilities.OpenGL33);
                if (DragonPerfCheck.ENABLED) {
                    LOGGER.info("Hear glyph atlas ready: {} letters, {} instance slots",
                            TILES.size(), CAPACITY);
                }
            }
            // Rewinds to position zero so each frame overwrites the previous records.
            instances.clear();
            active = true;
            return true;
        } catch (RuntimeException e) {
            disable(e);
            return false;
        }
    }

    /**
     * Returns false when begin did not succeed, when fewer than 17 floats remain (after 2048
     * glyphs), or when the sound has no tile. The last float is ink width over glyph diameter; for
     * example, width 0.1 and size 0.5 give 0.1.
     */
    static boolean offer(DragonGlyphs.Glyph glyph, Vec3 world, Vec3 anchor, Vec3 along,
                         Vec3 up, double size, DragonCircleFx.Ink ink) {
        if (!active || instances.remaining() < FLOATS) return false;
        Tile tile = TILES.get(glyph.sound());
        if (tile == null) return false;
        // The origin is written relative to anchor, not as the raw world position.
        vector(world.m_82546_(anchor));
        vector(along);
        vector(up);
        instances.put(tile.u).put(tile.v).put(tile.spanU).put(tile.spanV);
        instances.put(ink.black()).put(ink.ember()).put(ink.heat())
                .put((float) (ink.width() / (2.0 * size)));
        return true;
    }

    private static void vector(Vec3 value) {
        instances.put((float) value.f_82479_).put((float) value.f_82480_)
                .put((float) value.f_82481_);
    }

    /**
     * Clearing active means a second draw without a new begin does nothing. flip limits the buffer
     * to the written floats, so 170 floats give a count of 10.
     */
    static void draw(RenderType translucent, Matrix4f pose) {
        if (!active) return;
        active = false;
        instances.flip();
        int count = instances.remaining() / FLOATS;
        if (count == 0) return;
        boolean timed = GpuTimer.begin(GpuTimerData.Section.DRAGON_HEAR_GLYPHS);
        // Applies the translucent render state; the finally block restores it, unbinds and stops
        // the timer even if a GL call throws.
        translucent.m_110185_();
        try {
            shader.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
            shader.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
            shader.m_173356_("StageMat").m_5679_(pose);
            // Passes the margin and range used by bake so the shader can interpret atlas values.
            shader.m_173356_("Field").m_7971_((float) MARGIN, (float) FIELD_RANGE);
            shader.m_173350_("Sampler0", atlas);
            shader.m_173363_();
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // Re-specifies the buffer each frame with only the floats between position and limit.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, instances, GL15.GL_STREAM_DRAW);
            // With divisor 1, all four strip vertices of an instance read the same 17-float
            // record.
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLE_STRIP, 0, 4, count);
        } finally {
            shader.m_173362_();
            unbind();
            translucent.m_110188_();
            if (timed) GpuTimer.end();
        }
    }

    /**
     * The stride is 68 bytes, and the attribute offsets are 0, 12, 24, 36 and 52.
     */
    private static void allocate(boolean instancedArrays) {
        instances = MemoryUtil.memAllocFloat(CAPACITY * FLOATS);
        VertexBuffer.m_85931_();
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        try {
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            long offset = 0;
            for (int index = 0; index < SIZES.length; index++) {
                GL20.glEnableVertexAttribArray(index);
                GL20.glVertexAttribPointer(index, SIZES[index], GL11.GL_FLOAT,
                        false, FLOATS * Float.BYTES, offset);
                // Divisor 1 advances the attribute once per instance instead of once per vertex.
                if (instancedArrays) GL33.glVertexAttribDivisor(index, 1);
                else ARBInstancedArrays.glVertexAttribDivisorARB(index, 1);
                offset += SIZES[index] * 4L;
            }
        } finally {
            unbind();
        }
    }

    private static void unbind() {
        VertexBuffer.m_85931_();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Keeps the first glyph per sound and uses at most 8 columns; for example, 11 letters give 8
     * columns, an image 512 wide and 2 rows, 128 high. begin rejects empty samples, so columns is
     * never zero.
     */
    private static void bake(List<DragonGlyphs.Glyph> sample) {
        Map<String, DragonGlyphs.Glyph> unique = new LinkedHashMap<>();
        for (DragonGlyphs.Glyph glyph : sample) unique.putIfAbsent(glyph.sound(), glyph);
        int columns = Math.min(unique.size(), 8);
        int width = columns * CELL;
        int height = ((unique.size() + columns - 1) / columns) * CELL;
        NativeImage image = new NativeImage(width, height, false);
        try {
            int index = 0;
            for (DragonGlyphs.Glyph glyph : unique.values()) {
                int left = index % columns * CELL;
                int top = index / columns * CELL;
                TILES.put(glyph.sound(), new Tile((left + 0.5F) / width,
                        (top + 0.5F) / height, (CELL - 1F) / width, (CELL - 1F) / height));
                for (int y = 0; y < CELL; y++) {
                    for (int x = 0; x < CELL; x++) {
                        double distance = distance(glyph, coordinate(x), coordinate(y));
                        // For example, a normalized distance of 0.13 gives round(127.5), which is
                        // 128.
                        int value = (int) Math.round(255 * Math.min(1, distance / FIELD_RANGE));
                        // All three colour channels hold the same value, with alpha fully opaque.
                        image.m_84988_(left + x, top + y, 0xFF000000 | value << 16 | value << 8 | value);
                    }
                }
                index++;
            }
            atlas = new DynamicTexture(image);
            // Enables blur filtering without mipmaps, so sampling interpolates the field between
            // texels.
            atlas.m_117960_(true, false);
        } finally {
            // The image is closed here only when no texture took it over, which happens when an
            // exception stops bake first.
            if (atlas == null) image.close();
        }
    }

    /**
     * Maps texel 0 to -0.38 and texel 63 to 1.38.
     */
    private static double coordinate(int cell) {
        return -MARGIN + (1 + 2 * MARGIN) * cell / (CELL - 1);
    }

    /** Distance to the nearest stroke segment relative to its width, capped at FIELD_RANGE. */
    private static double distance(DragonGlyphs.Glyph glyph, double x, double y) {
        // Horizontal offsets are scaled by advance*0.8 before measuring. Strokes are flat runs of
        // x, y and radius triples, and each adjacent pair forms one segment.
        double scale = glyph.advance() * 0.8;
        // Starting at FIELD_RANGE caps the result; a point 0.1 from a segment whose average radius
        // is 0.2 yields 0.5, which stays capped at 0.26.
        double best = FIELD_RANGE;
        for (float[] stroke : glyph.strokes()) {
            for (int i = 0; i + 5 < stroke.length; i += 3) {
                double sx = (stroke[i + 3] - stroke[i]) * scale;
                double sy = stroke[i + 4] - stroke[i + 1];
                double px = (x - stroke[i]) * scale;
                double py = y - stroke[i + 1];
                double length2 = sx * sx + sy * sy;
                // Skips degenerate segments whose squared length is under 1e-10, which avoids
                // dividing by near zero.
                if (length2 < 1e-10) continue;
                double t = Mth.m_14008_((px * sx + py * sy) / length2, 0, 1);
                // The average of the two end radii, floored at 0.15 so thin strokes do not blow up
                // the ratio.
                double radius = Math.max(0.15, (stroke[i + 2] + stroke[i + 5]) * 0.5);
                best = Math.min(best, Math.hypot(px - t * sx, py - t * sy) / radius);
            }
        }
        return best;
    }

    private static void disable(Exception e) {
        // Blocks begin until register clears the flag.
        failed = true;
        release();
        LOGGER.warn("Hear glyph instancing unavailable; using the brush renderer", e);
    }

    /**
     * Zeroing handles afterwards makes repeated calls harmless and makes begin rebake. memFree is
     * needed because memAllocFloat memory lies outside the garbage-collected heap.
     */
    private static void release() {
        active = false;
        if (atlas != null) atlas.close();
        if (vao != 0) GlStateManager._glDeleteVertexArrays(vao);
        if (vbo != 0) GlStateManager._glDeleteBuffers(vbo);
        if (instances != null) MemoryUtil.memFree(instances);
        TILES.clear();
        atlas = null;
        instances = null;
        vao = 0;
        vbo = 0;
    }
}
