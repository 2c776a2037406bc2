package com.example.mymod.Divine.colossus.client;

import com.example.mymod.Divine.colossus.ColossusHoofFrame;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Her rigid parts, on the GPU.
 *
 * <p>The antlers and the hoof are baked once into a vertex array; the shader
 * places each draw from the rows it is given.
 */
final class ColossusRigidGpu {
    /** Floats per rows block: eight vec4s. */
    static final int ROWS = 32;

    /**
     * Zero until baked; failed latches, so bake is attempted at most once after a failure.
     */
    private static int vao;
    private static boolean failed;

    /** First vertex and vertex count of each baked part: left antler, right antler, hoof. */
    private static final int[] FROM = new int[3];
    private static final int[] COUNT = new int[3];

    /**
     * One part to draw.
     *
     * @param side     0 for the hoof, -1 or 1 for the antler on that side
     * @param rows     the frame, pivots and axes the shader places it with
     * @param rim      rim control
     * @param pulse    pulse control
     * @param halo     halo control
     * @param mode     mode control
     * @param emissive how much of it carries its own light
     */
    record Draw(int side, float[] rows, float rim, float pulse, float halo, float mode, float emissive) {
    }

    /**
     * Direct buffer of ROWS floats, allocated once in bake and reused by every draw.
     */
    private static FloatBuffer rows;

    // Uniform location, looked up again whenever the shader's program changes.
    private static int program = -1, location = -1;

    private ColossusRigidGpu() {
    }

    /** Rows for a frame with no bend. */
    static float[] rows(ColossusPaint p, Vec3 origin, Vec3 left, Vec3 up, Vec3 fwd) {
        // Vec4s 0–2 are the frame; the remaining five fill the bend slots with both angles zero.
        float[] r = new float[ROWS];
        frame(r, p, origin, left, up, fwd);
        put(r, 12, 0, 0, 0, 0);
        put(r, 16, 1, 0, 0, 0);
        put(r, 20, 0, 0, 0, 0);
        put(r, 24, 1, 0, 0, 1);
        put(r, 28, 0, 1, 0, 0);
        return r;
    }

    /** Rows for a frame folded where a hoof is planted. */
    static float[] rows(ColossusPaint p, ColossusHoofFrame.Bend b) {
        float[] r = new float[ROWS];
        ColossusHoofFrame f = b.ground();
        frame(r, p, f.at(), f.left(), f.up(), f.forward());
        // Pivots are made camera-relative like the origin; axes are directions and are not.
        put(r, 12, b.pivot1().f_82479_ - p.cx, b.pivot1().f_82480_ - p.cy, b.pivot1().f_82481_ - p.cz, b.angle1());
        put(r, 16, b.axis1().f_82479_, b.axis1().f_82480_, b.axis1().f_82481_, b.angle2());
        put(r, 20, b.pivot2().f_82479_ - p.cx, b.pivot2().f_82480_ - p.cy, b.pivot2().f_82481_ - p.cz, b.y0());
        put(r, 24, b.axis2().f_82479_, b.axis2().f_82480_, b.axis2().f_82481_, b.y1());
        put(r, 28, b.y2(), b.y3(), 0, 0);
        return r;
    }

    /**
     * Three rows of a 3×4 matrix: columns left, up, forward, then the camera-relative origin.
     */
    private static void frame(float[] r, ColossusPaint p, Vec3 o, Vec3 left, Vec3 up, Vec3 fwd) {
        put(r, 0, left.f_82479_, up.f_82479_, fwd.f_82479_, o.f_82479_ - p.cx);
        put(r, 4, left.f_82480_, up.f_82480_, fwd.f_82480_, o.f_82480_ - p.cy);
        put(r, 8, left.f_82481_, up.f_82481_, fwd.f_82481_, o.f_82481_ - p.cz);
    }

    private static void put(float[] r, int at, double x, double y, double z, double w) {
        r[at] = (float) x;
        r[at + 1] = (float) y;
        r[at + 2] = (float) z;
        r[at + 3] = (float) w;
    }

    /**
     * Bakes lazily on first call; any failure leaves callers on the CPU path for good.
     */
    static boolean ready() {
        if (vao != 0) return true;
        if (failed || !ColossusSurface.rigidAvailable()) return false;
        try {
            bake();
            return true;
        } catch (RuntimeException e) {
            // Stay on the CPU path from now on.
            failed = true;
            LoggerFactory.getLogger("ColossusRigidGpu").warn("Her antlers stay on the CPU.", e);
            return false;
        }
    }

    private static void bake() {
        RenderSystem.assertOnRenderThread();

        // Bake into an offscreen target; the other layers go to a small sink.
        ColossusVertices.Target into = new ColossusVertices.Target(1 << 20);
        ColossusVertices.Target sink = new ColossusVertices.Target(256);
        into.m_166779_(VertexFormat.Mode.QUADS, ColossusVertices.SURFACE);

        // Identity matrix and zero camera, so baked positions stay in the part's own space; the
        // huge front keeps the front-plane cutoff from zeroing anything.
        ColossusPaint p = new ColossusPaint(into, sink, sink, sink, sink,
                new Matrix4f(), Vec3.f_82478_,
                new Vector3f(1, 0, 0), new Vector3f(0, 1, 0), 0, new Vector3f(0, 1, 0),
                1, new float[3], 0);
        p.gpu = true;
        p.rim = 1;
        p.pulse = 1;
        p.emissive = 1;
        p.haloLight(Vec3.f_82478_, 1);
        p.front = 1.0E12;

        // VERTS is a running counter, so every count is taken relative to this snapshot.
        long base = ColossusPaint.VERTS;
        FROM[0] = 0;
        // Left antler, right antler, then the hoof.
        ColossusMesh.antlerTubes(p, -1);
        COUNT[0] = (int) (ColossusPaint.VERTS - base);
        FROM[1] = COUNT[0];
        ColossusMesh.antlerTubes(p, 1);
        COUNT[1] = (int) (ColossusPaint.VERTS - base) - COUNT[0];
        FROM[2] = COUNT[0] + COUNT[1];
        ColossusMesh.hoofShape(p);
        COUNT[2] = (int) (ColossusPaint.VERTS - base) - FROM[2];

        BufferBuilder.RenderedBuffer baked = into.m_231175_();
        int verts = baked.m_231198_().f_85734_();
        ByteBuffer data = baked.m_231196_();
        // The counter and the builder must agree; the throw lands in ready() and sets failed.
        if (verts != FROM[2] + COUNT[2] || verts == 0) {
            baked.m_231200_();
            throw new IllegalStateException("Baked " + verts + " vertices, counted " + (FROM[2] + COUNT[2]));
        }

        // The geometry is quads, drawn as two triangles each.
        IntBuffer indices = MemoryUtil.memAllocInt(verts / 4 * 6);
        try {
            for (int q = 0; q < verts; q += 4) {
                // Triangles (q, q+1, q+2) and (q+2, q+3, q).
                indices.put(q).put(q + 1).put(q + 2).put(q + 2).put(q + 3).put(q);
            }
            indices.flip();

            int array = GlStateManager._glGenVertexArrays();
            GlStateManager._glBindVertexArray(array);
            int buf = GlStateManager._glGenBuffers();
            int ind = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, buf);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ind);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);

            // 3+4+2+3+4 = 16 floats, hence the 64-byte stride; this must match the layout of
            // ColossusVertices.SURFACE.
            int[] size = {3, 4, 2, 3, 4};
            long off = 0;
            for (int i = 0; i < size.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, size[i], GL11.GL_FLOAT, false, 64, off);
                off += size[i] * 4L;
            }
            // The array is unbound before anything else touches GL state, since the element buffer
            // binding belongs to it.
            VertexBuffer.m_85931_();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

            rows = MemoryUtil.memAllocFloat(ROWS);
            // Set last, so ready() only succeeds once every GL object exists.
            vao = array;
        } finally {
            MemoryUtil.memFree(indices);
            baked.m_231200_();
        }
    }

    static void draw(RenderType type, ColossusSurface.Snapshot snap, Draw[] parts) {
        type.m_110185_();
        ShaderInstance rig = ColossusSurface.rigidShader();
        snap.applyTo(rig, 0);
        rig.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
        rig.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
        rig.f_173312_.m_5941_(RenderSystem.getShaderColor());
        rig.m_173350_("Sampler0", RenderSystem.getShaderTexture(0));
        // Requires ready() to have returned true; vao is zero otherwise.
        GlStateManager._glBindVertexArray(vao);

        for (Draw d : parts) {
            if (d == null) continue;
            rig.m_173348_("RigidControls").m_5805_(d.rim, d.pulse, d.halo, d.mode);
            rig.m_173348_("RigidEmissive").m_5985_(d.emissive);
            // The control uniforms are set before this apply so they reach the program.
            rig.m_173363_();

            // Looked up after apply, once per program id, so a reloaded shader gets a fresh
            // location.
            if (program != rig.m_108943_()) {
                program = rig.m_108943_();
                location = Uniform.m_85624_(program, "RigidRows");
            }
            rows.clear();
            rows.put(d.rows).flip();
            // Sends remaining/4 vec4s; d.rows longer than ROWS overflows the buffer.
            GL20.glUniform4fv(location, rows);

            // Side -1 maps to 0, side 1 to 1, side 0 to the hoof.
            int part = d.side == 0 ? 2 : (d.side + 1) / 2;
            // Byte offset into the index buffer: FROM 400 → 600 indices → 2400 bytes.
            GlStateManager._drawElements(GL11.GL_TRIANGLES, COUNT[part] / 4 * 6, GL11.GL_UNSIGNED_INT, FROM[part] / 4 * 6 * 4L);
        }

        rig.m_173362_();
        // Unbind our vertex array.
        VertexBuffer.m_85931_();
        type.m_110188_();
    }
}
