/*
 * Uploads a skinned mesh once into a GL vertex array, then draws two index ranges of it, the body
 * and the gold, each with its own shader. ready must return true before body or gold is called: it
 * builds the vertex array on first use and, once an upload has failed, keeps returning false.
 * upload interleaves 18 floats per vertex and writes body indices followed by gold indices into
 * one element buffer, so gold draws from a byte offset just past the body. The static index
 * counts, the bone-row buffer reused by every draw, and a cached uniform location per program are
 * shared by both draw paths.
 */
package com.example.mymod.Divine.colossus.client;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * The scales' GPU half.
 *
 * <p>The skin's vertices, with their four bones, weights and leg loads, are uploaded
 * once into a single vertex array; the body and gold quads share it and are drawn
 * by two separate shader programs, with the bone rows passed in as a uniform.
 *
 * <p>Everything here is render-thread, like all GL. If the upload fails, the
 * failure is logged once and the CPU body is used from then on.
 */
final class ColossusSkinGpu {

    private static final int FLOATS = 18;
    /**
     * Six attributes of widths 3, 3, 2, 4, 4 and 2 sum to 18 floats; at 4 bytes per float that
     * gives 72 bytes.
     */
    private static final int STRIDE = FLOATS * 4; // 72

    private static int vao;
    private static boolean failed;
    private static int bodyIndices;
    private static int goldIndices;
    private static FloatBuffer rows;
    private static int rowsProgram = -1;
    private static int rowsLocation = -1;
    private static int goldProgram = -1;
    private static int goldLocation = -1;

    private ColossusSkinGpu() {}

    /** Everything one draw call needs, gathered so it can be carried forward. */
    record Draw(float[] bones, float originX, float originY, float originZ, float hindLeft, float foreLeft, float hindRight,
            float foreRight, float rim, float pulse, float halo, float mode, float emissive, float goldBase, float goldBeat, float shockAt,
            float shockLight, ColossusSurface.Snapshot surface) {}

    /** Upload her once. False means the CPU body stays on duty. */
    static boolean ready(ColossusSkin skin) {
        // A nonzero vao is set only as the last step of a successful upload, so it marks the mesh
        // as ready.
        if (vao != 0) return true;
        if (failed || !ColossusSurface.skinAvailable()) return false;
        try {
            upload(skin);
            return true;
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught, and the flag then stays set, so a failing upload
            // is never retried.
            failed = true;
            LoggerFactory.getLogger("ColossusSkinGpu").warn("Her skin stays on the CPU.", e);
            return false;
        }
    }

    private static void upload(ColossusSkin skin) {
        RenderSystem.assertOnRenderThread();
        ByteBuffer vbo = MemoryUtil.memAlloc(skin.verts * STRIDE);
        // Each quad of four indices becomes two triangles of six indices, so eight quad entries
        // need twelve ints.
        IntBuffer ebo = MemoryUtil.memAllocInt((skin.quad.length + skin.goldQuad.length) / 4 * 6);
        try {
            // This view has its own position, so vbo keeps position 0 and limit verts*72, and the
            // whole buffer is uploaded below.
            FloatBuffer fb = vbo.asFloatBuffer();
            for (int v = 0; v < skin.verts; v++) {
                fb.put(skin.px[v]).put(skin.py[v]).put(skin.pz[v])
                  .put(skin.nx[v]).put(skin.ny[v]).put(skin.nz[v])
                  .put(skin.u[v]).put(skin.v[v]);
                // Four bone indices, stored divided by four, then their four weights.
                for (int k = 0; k < 4; k++) fb.put(skin.b[v * 4 + k] / 4f);
                for (int k = 0; k < 4; k++) fb.put(skin.w[v * 4 + k]);
                fb.put(skin.hindLoad[v]).put(skin.foreLoad[v]);
            }

            // The body indices are written first. The gold draw relies on that order for its
            // offset.
            bodyIndices = triangles(ebo, skin.quad);
            goldIndices = triangles(ebo, skin.goldQuad);
            // flip limits the upload to the ints actually written.
            ebo.flip();

            int vao = GlStateManager._glGenVertexArrays();
            GlStateManager._glBindVertexArray(vao);
            int vboId = GlStateManager._glGenBuffers();
            int eboId = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, vboId);
            GL15.glBufferData(GL_ARRAY_BUFFER, vbo, GL_STATIC_DRAW);
            GlStateManager._glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, eboId);
            GL15.glBufferData(GL_ELEMENT_ARRAY_BUFFER, ebo, GL_STATIC_DRAW);

            int[] widths = {3, 3, 2, 4, 4, 2};
            long offset = 0;
            // Offsets advance by width*4 bytes, giving attribute starts at 0, 12, 24, 32, 48 and
            // 64.
            for (int a = 0; a < widths.length; a++) {
                GL20.glEnableVertexAttribArray(a);
                GL20.glVertexAttribPointer(a, widths[a], GL_FLOAT, false, STRIDE, offset);
                offset += (long) widths[a] * 4;
            }

            VertexBuffer.m_85931_();
            GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, 0);

            // Sized from the skin's matrices; each later draw.bones array must fit in it, or the
            // put in bones throws.
            rows = MemoryUtil.memAllocFloat(skin.matrices().length);
            // Assigned only after every GL step above has succeeded; a throw earlier leaves vao at
            // 0.
            ColossusSkinGpu.vao = vao;
        } finally {
            // glBufferData has already copied the data into GL storage, so the client memory can
            // be freed on success and on failure.
            MemoryUtil.memFree(vbo);
            MemoryUtil.memFree(ebo);
        }
    }

    private static int triangles(IntBuffer ebo, int[] quad) {
        // Assumes a length that is a multiple of four; a quad (a,b,c,d) becomes the triangles
        // (a,b,c) and (c,d,a).
        for (int q = 0; q < quad.length; q += 4) {
            ebo.put(quad[q]).put(quad[q + 1]).put(quad[q + 2]);
            ebo.put(quad[q + 2]).put(quad[q + 3]).put(quad[q]);
        }
        return quad.length / 4 * 6;
    }

    static void body(RenderType type, Draw draw) {
        type.m_110185_();
        ShaderInstance shader = ColossusSurface.skinShader();
        shader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        draw.surface.applyTo(shader, 3);
        shader.m_173348_("SkinControls").m_5805_(draw.rim, draw.pulse, draw.halo, draw.mode);
        shader.m_173348_("SkinEmissive").m_5985_(draw.emissive);
        common(shader, draw);
        shader.m_173363_();
        // The location is looked up again only when the program id changes, and is otherwise
        // reused for each draw.
        if (rowsProgram != shader.m_108943_()) {
            rowsProgram = shader.m_108943_();
            rowsLocation = Uniform.m_85624_(rowsProgram, "BoneRows");
        }
        bones(rowsLocation, draw);
        GlStateManager._glBindVertexArray(vao);
        GlStateManager._drawElements(GL_TRIANGLES, bodyIndices, GL_UNSIGNED_INT, 0L);
        shader.m_173362_();
        VertexBuffer.m_85931_();
        type.m_110188_();
    }

    /** Draws the gold quads, which follow the body's indices in the same buffer, with the gold program. */
    static void gold(RenderType type, Draw draw) {
        type.m_110185_();
        ShaderInstance shader = ColossusSurface.goldShader();
        shader.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        draw.surface.applyGold(shader);
        shader.m_173348_("GoldBase").m_5985_(draw.goldBase);
        shader.m_173348_("GoldBeat").m_5985_(draw.goldBeat);
        shader.m_173348_("ShockAt").m_5985_(draw.shockAt);
        shader.m_173348_("ShockLight").m_5985_(draw.shockLight);
        common(shader, draw);
        shader.m_173363_();
        if (goldProgram != shader.m_108943_()) {
            goldProgram = shader.m_108943_();
            goldLocation = Uniform.m_85624_(goldProgram, "BoneRows");
        }
        bones(goldLocation, draw);
        GlStateManager._glBindVertexArray(vao);
        // Indices are 4-byte unsigned ints, so 600 body indices put the gold range at byte 2400.
        GlStateManager._drawElements(GL_TRIANGLES, goldIndices, GL_UNSIGNED_INT, bodyIndices * 4L);
        shader.m_173362_();
        VertexBuffer.m_85931_();
        type.m_110188_();
    }

    private static void common(ShaderInstance shader, Draw draw) {
        // Sets the uniforms that both programs share, namely origin, leg loads, the two matrices
        // and the shader color.
        shader.m_173348_("BodyOrigin").m_5889_(draw.originX, draw.originY, draw.originZ);
        shader.m_173348_("LegLoad").m_5805_(draw.hindLeft, draw.foreLeft, draw.hindRight, draw.foreRight);
        shader.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
        shader.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
        shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
    }

    private static void bones(int location, Draw draw) {
        // clear resets the position and limit, and flip then bounds the buffer to this draw's
        // floats, so glUniform4fv uploads bones.length/4 vec4 rows.
        rows.clear();
        rows.put(draw.bones).flip();
        GL20.glUniform4fv(location, rows);
    }

}
