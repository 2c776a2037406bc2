/*
 * Draws verse strokes and star sparkles on the GPU with two custom shaders, and keeps stroke
 * geometry as cached static meshes. A frame starts with begin(), which hands out the counting INK
 * buffer. Callers write ordinary coloured quads into it, while ring() and figureInInk() queue
 * cached line meshes at the current INK vertex position and stars() queues star batches. ink()
 * uploads the coloured vertices once and draws them interleaved with the queued line meshes in
 * recording order, and glow() draws the star batches. figure() instead draws both passes of a
 * cached figure at once, and register() closes every mesh and resets the queues and flags.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.dragontongue.DragonWord;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjIntConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * GPU-owned Verse geometry.  Unsupported conditions draw nothing here and
 * let DragonVerseFx's original renderer finish.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonVerseGpu {
    // Setting FW_DRAGON_GPU=0 keeps the original painter.
    private static final boolean ENABLED =
            !"0".equals(System.getenv("FW_DRAGON_GPU"));

    /**
     * Number of words, used so that each (ring, word, pass) triple with a non-negative ring gets
     * its own key in RINGS.
     */
    private static final int WORD_COUNT = DragonWord.values().length;
    /**
     * Vertex layout for the line shader, matching the ten floats per vertex that Baker writes:
     * three for position, three for the across direction and four controls (cross, thickness,
     * rotation, edge).
     */
    private static final VertexFormat LINES = new VertexFormat(
            ImmutableMap.<String, VertexFormatElement>builder()
                    .put("Position", DefaultVertexFormat.f_85804_)
                    .put("Across", new VertexFormatElement(0,
                            VertexFormatElement.Type.FLOAT,
                            VertexFormatElement.Usage.GENERIC, 3))
                    .put("Controls", new VertexFormatElement(0,
                            VertexFormatElement.Type.FLOAT,
                            VertexFormatElement.Usage.GENERIC, 4))
                    .build());

    /**
     * A line mesh queued inside the INK stream. Offset is the INK vertex count when it was queued,
     * so ink() draws it after exactly that many coloured vertices.
     */
    private record LineDraw(int offset, Mesh mesh, Matrix4f matrix, Vec3 centre,
                            float turn, float width, float black, float ember,
                            float heat, int pass) {}

    /**
     * One queued batch of count stars, drawn by glow() with these values as star shader uniforms.
     */
    private record StarDraw(Matrix4f matrix, Vec3 centre, Vec3 camera,
                            float after, float now, float radius,
                            float strength, int seed, int count) {}

    /**
     * Star vertices carry x, y and the star id in their three position floats.
     */
    private static final VertexFormat STARS = new VertexFormat(
            ImmutableMap.<String, VertexFormatElement>builder()
                    .put("Position", DefaultVertexFormat.f_85804_)
                    .build());

    private static ShaderInstance lines;
    private static ShaderInstance stars;
    /**
     * Collects this frame's coloured vertices; ring() and figureInInk() recognise it by identity.
     */
    private static final InkBuffer INK = new InkBuffer();
    /**
     * Baked ring meshes keyed by ring, word and pass; only release() closes and removes them.
     */
    private static final Map<Integer, Mesh> RINGS = new HashMap<>();
    /**
     * Line draws queued since begin(), in rising INK offset order because the vertex count only
     * grows during a frame.
     */
    private static final List<LineDraw> DRAW = new ArrayList<>();
    private static final List<StarDraw> STAR_DRAW = new ArrayList<>();
    private static Mesh dynamic;
    private static Mesh starMesh;
    /**
     * Set when shader construction throws; with the two null shader checks it keeps available()
     * false.
     */
    private static boolean failed;
    private static boolean reported;

    private DragonVerseGpu() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Shaders and GL objects are made and deleted here, so this must run on the render thread.
        RenderSystem.assertOnRenderThread();
        // Registration can run again, so old meshes are closed and both shaders dropped until the
        // new callbacks hand them back.
        release();
        stars = null;
        lines = null;
        failed = false;
        reported = false;
        try {
            // Each shader is stored only when its callback fires, so available() stays false until
            // both have loaded.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("fantasyweapons", "dragon_verse_lines"),
                    LINES), shader -> {
                        lines = shader;
                        if (DragonPerfCheck.ENABLED) {
                            LoggerFactory.getLogger("DragonVerseGpu")
                                    .info("Verse GPU line shader loaded");
                        }
                    });
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("fantasyweapons", "dragon_verse_stars"),
                    STARS), shader -> {
                        stars = shader;
                        if (DragonPerfCheck.ENABLED) {
                            LoggerFactory.getLogger("DragonVerseGpu")
                                    .info("Verse GPU star shader loaded");
                        }
                    });
        } catch (IOException | RuntimeException caught) {
            // After a failure, available() returns false until the next registration resets the
            // flag.
            failed = true;
            LoggerFactory.getLogger("DragonVerseGpu")
                    .warn("Verse GPU shaders unavailable; using the original painter", caught);
        }
    }

    static boolean available() {
        // The state is logged once per registration, on the first check after it, and only while
        // the perf check is on.
        if (!reported && DragonPerfCheck.ENABLED) {
            reported = true;
            LoggerFactory.getLogger("DragonVerseGpu").info(
                    "Verse GPU: enabled={}, failed={}, lines={}, stars={}", ENABLED, failed,
                    lines != null, stars != null);
        }
        // All five conditions must hold; a missing shader or a false DragonPerfCheck.gpuScene()
        // turns off every entry point that checks this.
        return ENABLED && !failed && lines != null && stars != null && DragonPerfCheck.gpuScene();
    }

    static VertexConsumer begin() {
        DRAW.clear();
        STAR_DRAW.clear();
        // The counter is reset before the buffer starts, so LineDraw offsets count from zero in
        // each frame.
        INK.vertices = 0;
        INK.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        return INK;
    }

    /**
     * Queues one cached ring mesh into the INK stream, baking and caching it on first use. Returns
     * false without queuing when the consumer is not INK or alpha is below 1, so only fully opaque
     * rings take this path.
     */
    static boolean ring(VertexConsumer consumer, Matrix4f matrix, net.minecraft.world.phys.Vec3 centre,
            int ring, DragonWord word, double turn, double alpha, double width,
            float black, float ember, float heat, int pass) {
        if (consumer != INK || alpha < 1.0D) return false;
        // A pass whose weight is at or below 0.01 (ember for pass 0, black for pass 1) draws
        // nothing but still counts as handled.
        if (pass == 0 ? ember <= 0.01F : black <= 0.01F) return true;
        // Packs the triple into one int: with five words, ring 2, word ordinal 3 and pass 1 give
        // (2 * 5 + 3) * 2 + 1 = 27.
        int key = (ring * WORD_COUNT + word.ordinal()) * 2 + pass;
        Mesh mesh = RINGS.get(key);
        if (mesh == null) {
            Baker baker = new Baker();
            DragonVerseFx.bakeRing(baker, ring, word, pass);
            if (DragonPerfCheck.ENABLED) verify(baker, ring, word, pass);
            mesh = mesh(baker);
            RINGS.put(key, mesh);
        }
        // The matrix is copied so later changes to the caller's matrix cannot affect the queued
        // draw. Turn is reduced by 10π before narrowing to float, so 40 becomes about 8.584; a
        // negative turn stays negative because Java's remainder keeps the dividend's sign.
        DRAW.add(new LineDraw(INK.vertices, mesh, new Matrix4f(matrix), centre,
                (float) (turn % (org.joml.Math.PI * 10.0D)), (float) width,
                black, ember, heat, pass));
        return true;
    }

    /**
     * Copies baked floats into a static mesh of ten floats per vertex; 80 floats give 8 vertices,
     * the two quads of one centre-split stroke. An empty baker yields a mesh with zero vertices
     * and no GL objects, which draw() skips.
     */
    private static Mesh mesh(Baker baker) {
        Mesh mesh = new Mesh();
        if (baker.data.isEmpty()) return mesh;
        FloatBuffer buffer = MemoryUtil.memAllocFloat(baker.data.size());
        try {
            for (Float value : baker.data) buffer.put(value);
            buffer.flip();
            mesh.upload(buffer, baker.data.size() / 10,
                    new int[]{3, 3, 4}, GL15.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(buffer);
        }
        return mesh;
    }

    private static final Map<Object, Mesh[]> FIGURES = new HashMap<>();
    /**
     * Cached figure pairs allowed before the whole cache is dropped.
     */
    private static final int MOST_FIGURES = 160;

    /**
     * Draws both passes of a cached figure right away with the line shader, outside the INK queue,
     * with the centre fixed at the origin and turn reduced by 2π.
     */
    static boolean figure(Object key, ObjIntConsumer<VertexConsumer> bake,
            RenderType type, Matrix4f matrix, double turn, double width,
            float black, float ember, float heat) {
        if (!available()) return false;
        Mesh[] meshes = meshes(key, bake);
        for (int pass = 0; pass < 2; pass++) {
            // Empty meshes, and passes with too little ember or black, are skipped.
            if (meshes[pass].vertices == 0
                    || (pass == 0 ? ember <= 0.01F : black <= 0.01F)) continue;
            type.m_110185_();
            try {
                matrices(lines);
                lines.m_173356_("StageMat").m_5679_(matrix);
                lines.m_173356_("Centre").m_5889_(0.0F, 0.0F, 0.0F);
                lines.m_173356_("TurnWidth").m_7971_((float) (turn % (org.joml.Math.PI * 2.0D)),
                        (float) width);
                lines.m_173356_("Ink").m_5805_(black, ember, heat, pass);
                lines.m_173363_();
                // The render type call before the try is paired with its closing call in the
                // finally block, so state is restored even if a uniform or a draw throws.
                meshes[pass].draw(0, meshes[pass].vertices);
                lines.m_173362_();
            } finally {
                VertexBuffer.m_85931_();
                type.m_110188_();
            }
        }
        return true;
    }

    /**
     * Returns the two-pass mesh pair for key, baking both passes with the supplied callback on a
     * miss.
     */
    private static Mesh[] meshes(Object key, ObjIntConsumer<VertexConsumer> bake) {
        Mesh[] result = FIGURES.get(key);
        if (result == null) {
            // Queued draws may still hold these meshes, so they are only
            // closed right away when nothing is queued.
            if (FIGURES.size() >= MOST_FIGURES) {
                for (Mesh[] old : FIGURES.values()) {
                    for (Mesh mesh : old) RETIRED.add(mesh);
                }
                // At 160 cached keys, any new key drops the whole cache. An old key that comes
                // back later is baked again, and the new pair starts the cache afresh.
                FIGURES.clear();
                // Otherwise the retired meshes wait for ink(), which closes them after the queued
                // draws that may still use them.
                if (DRAW.isEmpty()) retire();
            }
            result = new Mesh[2];
            for (int pass = 0; pass < 2; pass++) {
                Baker baker = new Baker();
                bake.accept(baker, pass);
                result[pass] = mesh(baker);
            }
            FIGURES.put(key, result);
        }
        return result;
    }

    /**
     * Meshes evicted from FIGURES that are waiting to be closed; ink() empties it at the end of
     * each frame.
     */
    private static final java.util.List<Mesh> RETIRED = new java.util.ArrayList<>();

    private static void retire() {
        for (Mesh mesh : RETIRED) mesh.close();
        RETIRED.clear();
    }

    /**
     * Works like ring() for any figure: the cached mesh for the chosen pass is queued at the
     * current INK position with its centre at zero.
     */
    static boolean figureInInk(VertexConsumer consumer, Object key,
            ObjIntConsumer<VertexConsumer> bake, Matrix4f matrix, double turn,
            double width, float black, float ember, float heat, int pass) {
        if (consumer != INK) return false;
        if (pass == 0 ? ember <= 0.01F : black <= 0.01F) return true;
        Mesh mesh = meshes(key, bake)[pass];
        // An empty baked pass has nothing to draw and is treated as handled.
        if (mesh.vertices == 0) return true;
        DRAW.add(new LineDraw(INK.vertices, mesh, new Matrix4f(matrix), net.minecraft.world.phys.Vec3.f_82478_,
                (float) (turn % (org.joml.Math.PI * 10.0D)), (float) width,
                black, ember, heat, pass));
        return true;
    }


    /**
     * Reused across checks, so the 128 KiB builder is allocated only once.
     */
    private static BufferBuilder referenceBuffer;

    // Compares the baked ring against the original painter at two phases.
    private static void verify(Baker baker, int ring, DragonWord word, int pass) {
        if (referenceBuffer == null) referenceBuffer = new BufferBuilder(131072);
        BufferBuilder reference = referenceBuffer;
        double worst = 0.0D;
        // For each phase, the reference ring is rendered into the shared builder. A differing
        // vertex count aborts before any positions are compared.
        for (double phase : new double[]{0.731, -1.379}) {
            reference.m_166779_(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85815_);
            DragonVerseFx.referenceRing(reference, ring, word, pass, phase);
            BufferBuilder.RenderedBuffer rendered = reference.m_231175_();
            try {
                // The baked data holds ten floats per vertex, so its vertex count is the list size
                // divided by 10.
                if (rendered.m_231198_().f_85734_() != baker.data.size() / 10) {
                    throw new IllegalStateException("Verse mesh changed vertex count");
                }
                // Reference vertices are read at a 16-byte stride, with the position floats at
                // byte offsets 0, 4 and 8.
                ByteBuffer y = rendered.m_231196_().order(ByteOrder.nativeOrder());
                for (int i = 0; i < baker.data.size() / 10; i++) {
                    int index = i * 10;
                    double scale = pass == 0 ? 2.5660000085830688D : 1.0D;
                    // Rebuilds the painted position by pushing the point along across by cross *
                    // thickness * 0.0425, times the larger scale on pass 0. Cross -1 with
                    // thickness 2 on pass 1 moves it 0.085 against the across direction.
                    double offset = baker.data.get(index + 6) * baker.data.get(index + 7)
                            * 0.085D * 0.5D * scale;
                    double px = baker.data.get(index) + baker.data.get(index + 3) * offset;
                    double py = baker.data.get(index + 1) + baker.data.get(index + 4) * offset;
                    double pz = baker.data.get(index + 2) + baker.data.get(index + 5) * offset;
                    // The point then turns about the vertical axis by phase times the vertex's
                    // rotation factor, and x, y and z are each compared with the reference.
                    double angle = phase * baker.data.get(index + 8);
                    double c = Math.cos(angle);
                    double s = Math.sin(angle);
                    worst = Math.max(worst, Math.abs(c * px - s * pz - y.getFloat(i * 16)));
                    worst = Math.max(worst, Math.abs(py - y.getFloat(i * 16 + 4)));
                    worst = Math.max(worst, Math.abs(s * px + c * pz - y.getFloat(i * 16 + 8)));
                }
            } finally {
                rendered.m_231200_();
            }
        }
        // The largest error over all vertices and both phases must stay within 0.0002, or baking
        // stops with an exception.
        if (worst > 0.0002D) {
            throw new IllegalStateException("Verse geometry mismatch: " + worst);
        }
        LoggerFactory.getLogger("DragonVerseGpu").info(
                "Verified original verse mesh: ring={}, word={}, pass={}, vertices={}, max_error={}",
                ring, word, pass, baker.data.size() / 10, worst);
    }

    /**
     * A 128 KiB builder that counts finished vertices, so queued line draws know where they fall
     * in the coloured stream.
     */
    private static final class InkBuffer extends BufferBuilder {
        int vertices;

        InkBuffer() {
            super(1 << 17);
        }

        /**
         * The count goes up only after the superclass has finished the vertex.
         */
        @Override
        public void m_5752_() {
            super.m_5752_();
            vertices++;
        }
    }

    /**
     * Sets the rotation factor written into later Baker vertices; any other consumer ignores it.
     */
    static void rotation(VertexConsumer consumer, float degrees) {
        if (consumer instanceof Baker baker) baker.rotation = degrees;
    }

    static boolean stars(Matrix4f matrix, net.minecraft.world.phys.Vec3 centre,
            net.minecraft.world.phys.Vec3 camera, double after, double now, double radius,
            float strength, int seed, int count) {
        if (!available()) return false;
        // When after exceeds 120, the call counts as handled without queuing anything.
        if (after > 120.0D) return true;
        // The matrix is copied, and now is reduced by 4π before narrowing to float.
        STAR_DRAW.add(new StarDraw(new Matrix4f(matrix), centre, camera,
                (float) after, (float) (now % (org.joml.Math.PI * 4.0D)),
                (float) radius, strength, seed, count));
        return true;
    }

    /**
     * Ends the INK buffer, uploads it, then draws it in slices between the queued line meshes.
     * With line draws at offsets 8 and 20 and 32 INK vertices, it draws coloured vertices 0 to 8,
     * line mesh A, 8 to 20, line mesh B, then 20 to 32. It needs begin() earlier in the same
     * frame.
     */
    static void ink(RenderType type) {
        BufferBuilder.RenderedBuffer buffer = INK.m_231175_();
        try {
            if (dynamic == null) dynamic = new Mesh();
            // The rendered buffer is released in the finally block, after its bytes have gone to
            // the GPU.
            dynamic.uploadColour(buffer.m_231196_(), buffer.m_231198_().f_85734_());
        } finally {
            buffer.m_231200_();
        }
        int previous = 0;
        for (LineDraw draw : DRAW) {
            // When two line draws share an offset, the count is zero and drawColour draws nothing.
            dynamic.drawColour(type, previous, draw.offset - previous);
            type.m_110185_();
            try {
                matrices(lines);
                lines.m_173356_("StageMat").m_5679_(draw.matrix);
                lines.m_173356_("Centre").m_5889_((float) draw.centre.f_82479_,
                        (float) draw.centre.f_82480_, (float) draw.centre.f_82481_);
                lines.m_173356_("TurnWidth").m_7971_(draw.turn, draw.width);
                lines.m_173356_("Ink").m_5805_(draw.black, draw.ember, draw.heat, draw.pass);
                lines.m_173363_();
                draw.mesh.draw(0, draw.mesh.vertices);
                lines.m_173362_();
            } finally {
                VertexBuffer.m_85931_();
                type.m_110188_();
            }
            // The next coloured slice starts where this line mesh was inserted.
            previous = draw.offset;
        }
        dynamic.drawColour(type, previous, INK.vertices - previous);
        DRAW.clear();
        // Retired figure meshes are closed only now, after every queued draw that might use them
        // has run.
        retire();
    }

    // Each star is an eight-sided fan of quads tagged with its id; the star
    // shader places it from that id.
    static void glow(RenderType type) {
        // The star mesh is built on first use, then reused for every batch.
        if (STAR_DRAW.isEmpty()) return;
        if (starMesh == null) {
            starMesh = new Mesh();
            // Room for 760 stars of 8 quads, each quad 4 vertices of 3 floats: 760 * 8 * 12 floats
            // and 24320 vertices.
            final int maxStars = 760;
            FloatBuffer buffer = MemoryUtil.memAllocFloat(maxStars * 8 * 12);
            try {
                for (int id = 0; id < maxStars; id++) {
                    for (int side = 0; side < 8; side++) {
                        double left = side * org.joml.Math.PI * 2.0D / 8.0D;
                        double right = (side + 1) * org.joml.Math.PI * 2.0D / 8.0D;
                        // Each side's quad is centre, left rim, right rim and centre again; the
                        // repeated centre collapses it into one triangle of the octagon.
                        buffer.put(0.0f).put(0.0f).put(id);
                        buffer.put((float) Math.cos(left)).put((float) Math.sin(left)).put(id);
                        buffer.put((float) Math.cos(right)).put((float) Math.sin(right)).put(id);
                        buffer.put(0.0f).put(0.0f).put(id);
                    }
                }
                buffer.flip();
                // Uploaded with one three-float attribute: x and y on the unit circle, then the
                // star id.
                starMesh.upload(buffer, maxStars * 8 * 4,
                        new int[]{3}, GL15.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(buffer);
            }
        }
        type.m_110185_();
        try {
            matrices(stars);
            for (StarDraw draw : STAR_DRAW) {
                stars.m_173356_("StageMat").m_5679_(draw.matrix);
                stars.m_173356_("Centre").m_5889_((float) draw.centre.f_82479_,
                        (float) draw.centre.f_82480_, (float) draw.centre.f_82481_);
                stars.m_173356_("Camera").m_5889_((float) draw.camera.f_82479_,
                        (float) draw.camera.f_82480_, (float) draw.camera.f_82481_);
                stars.m_173356_("Times").m_7971_(draw.after, draw.now);
                stars.m_173356_("RadiusStrength").m_7971_(draw.radius, draw.strength);
                stars.m_173356_("Seed").m_142617_(draw.seed);
                stars.m_173363_();
                // A batch draws the first count stars, 32 vertices each, from the start of the
                // mesh.
                starMesh.draw(0, draw.count * 8 * 4);
            }
            stars.m_173362_();
        } finally {
            VertexBuffer.m_85931_();
            type.m_110188_();
            // The queue is emptied even when drawing throws, so a failed frame's stars are not
            // drawn again.
            STAR_DRAW.clear();
        }
    }

    /**
     * Fills the shader's model-view, projection and colour uniforms from the current RenderSystem
     * values; callers run it before applying the shader.
     */
    private static void matrices(ShaderInstance instance) {
        instance.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
        instance.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
        instance.f_173312_.m_5941_(RenderSystem.getShaderColor());
    }

    /**
     * Closes every cached ring, figure, colour and star mesh and empties both queues; meshes are
     * rebuilt on demand.
     */
    private static void release() {
        for (Mesh mesh : RINGS.values()) mesh.close();
        RINGS.clear();
        for (Mesh[] pair : FIGURES.values()) for (Mesh mesh : pair) mesh.close();
        FIGURES.clear();
        if (dynamic != null) dynamic.close();
        if (starMesh != null) starMesh.close();
        starMesh = null;
        dynamic = null;
        DRAW.clear();
        STAR_DRAW.clear();
    }

    // Records stroke vertices as raw floats for upload.
    static final class Baker extends BufferBuilder {
        /**
         * Ten floats per vertex in LINES order, kept boxed until mesh() copies them into native
         * memory.
         */
        final java.util.List<Float> data = new java.util.ArrayList<>();
        /**
         * Rotation factor stamped into each vertex; rotation() can change it during baking.
         */
        float rotation = 1.0F;

        Baker() {
            super(256);
        }

        /**
         * Emits one stroke segment from a to b. Side 0 writes two quads, cross -1 to 0 and 0 to 1,
         * with edge 1 on the centre line and 0 on the outer rims. Any other side writes one quad
         * from -1 to 1 with edge 1 everywhere.
         */
        void stroke(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                net.minecraft.world.phys.Vec3 across0, net.minecraft.world.phys.Vec3 across1,
                int side, double thickness0, double thickness1) {
            if (side == 0) {
                vertex(a, across0, -1, thickness0, 0);
                vertex(b, across1, -1, thickness1, 0);
                vertex(b, across1, 0, thickness1, 1);
                vertex(a, across0, 0, thickness0, 1);
                vertex(a, across0, 0, thickness0, 1);
                vertex(b, across1, 0, thickness1, 1);
                vertex(b, across1, 1, thickness1, 0);
                vertex(a, across0, 1, thickness0, 0);
            } else {
                vertex(a, across0, -1, thickness0, 1);
                vertex(b, across1, -1, thickness1, 1);
                vertex(b, across1, 1, thickness1, 1);
                vertex(a, across0, 1, thickness0, 1);
            }
        }

        /**
         * Appends one vertex: position, across direction, cross, thickness, the current rotation
         * and edge.
         */
        private void vertex(net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 across,
                float cross, double thickness, float edge) {
            for (float value : new float[]{(float) p.f_82479_, (float) p.f_82480_,
                    (float) p.f_82481_, (float) across.f_82479_, (float) across.f_82480_,
                    (float) across.f_82481_, cross, (float) thickness, rotation, edge}) {
                data.add(value);
            }
        }
    }

    /**
     * Owns one vertex array, vertex buffer and element buffer, and draws quads as indexed
     * triangles.
     */
    private static final class Mesh {
        int vao;
        int vbo;
        int ebo;
        int vertices;
        int indexCapacity;

        void create() {
            // GL objects are created only once; close() zeroes the names, so the next upload
            // creates them again.
            if (vao != 0) return;
            vao = GlStateManager._glGenVertexArrays();
            vbo = GlStateManager._glGenBuffers();
            ebo = GlStateManager._glGenBuffers();
        }

        // Element buffer turning every four vertices into two triangles;
        // grows in powers of two.
        void indices(int vertexCount) {
            // Zero vertices never allocate indices, because the capacity starts at zero.
            if (vertexCount <= indexCapacity) return;
            // Rounds up to the next power of two, at least 256: 300 vertices give 512, 256 give
            // 256, and 1 gives 256.
            int wanted = Math.max(256, Integer.highestOneBit(vertexCount - 1) << 1);
            IntBuffer indices = MemoryUtil.memAllocInt(wanted / 4 * 6);
            try {
                // The quad starting at base becomes triangles (base, base+1, base+2) and (base+2,
                // base+3, base), so 256 vertices need 384 indices.
                for (int base = 0; base < wanted; base += 4) {
                    indices.put(base).put(base + 1).put(base + 2)
                            .put(base + 2).put(base + 3).put(base);
                }
                indices.flip();
                // In upload paths the vertex array is still bound here, so this element buffer
                // binding is stored in it for draw().
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
                indexCapacity = wanted;
            } finally {
                MemoryUtil.memFree(indices);
            }
        }

        void upload(FloatBuffer buffer, int vertexCount, int[] widths, int usage) {
            create();
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, usage);
            // Stride is the sum of attribute widths in bytes: {3, 3, 4} gives 40 with attributes
            // at 0, 12 and 24; {3} gives 12.
            int stride = 0;
            for (int width : widths) stride += width * Float.BYTES;
            long offset = 0L;
            for (int i = 0; i < widths.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, widths[i], GL11.GL_FLOAT, false,
                        stride, offset);
                offset += widths[i] * (long) Float.BYTES;
            }
            // Runs before the vertex array is unbound, so the element buffer is recorded with it.
            indices(vertexCount);
            vertices = vertexCount;
            VertexBuffer.m_85931_();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }

        void uploadColour(java.nio.ByteBuffer buffer, int vertexCount) {
            create();
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // Uses stream usage because the coloured data is replaced every frame.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STREAM_DRAW);
            GL20.glEnableVertexAttribArray(0);
            // Each coloured vertex is 16 bytes: three position floats, then four colour bytes
            // normalised to 0..1.
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 16, 0L);
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE, true, 16, 12L);
            indices(vertexCount);
            vertices = vertexCount;
            VertexBuffer.m_85931_();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        }

        /**
         * Draws whole quads from vertex first. The index byte offset is first / 4 * 6 indices of 4
         * bytes, so first 8 starts at byte 48, and count 8 draws 12 indices.
         */
        void draw(int first, int count) {
            if (count <= 0) return;
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._drawElements(GL11.GL_TRIANGLES, count / 4 * 6,
                    GL11.GL_UNSIGNED_INT, first / 4 * 6L * 4L);
        }

        void drawColour(RenderType type, int first, int count) {
            if (count <= 0) return;
            type.m_110185_();
            // Takes whichever shader the render type has just selected.
            ShaderInstance shader = RenderSystem.getShader();
            try {
                matrices(shader);
                shader.m_173363_();
                draw(first, count);
                shader.m_173362_();
            } finally {
                VertexBuffer.m_85931_();
                type.m_110188_();
            }
        }

        /**
         * Deletes only names that exist, then zeroes them, so closing twice does nothing.
         */
        void close() {
            if (vao != 0) GlStateManager._glDeleteVertexArrays(vao);
            if (vbo != 0) GlStateManager._glDeleteBuffers(vbo);
            if (ebo != 0) GlStateManager._glDeleteBuffers(ebo);
            vao = vbo = ebo = 0;
        }
    }
}
