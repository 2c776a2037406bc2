/*
 * Distorts the finished frame inside short-lived vertical columns anchored in the world. Callers
 * add columns with column() and screen pulses with grip(). On each Bloom.AfterComposite event,
 * afterBloom prunes expired columns and copies the main target's colour, plus depth where it can,
 * into cached textures. It then sets the shader uniforms and has draw() emit a 48-segment cylinder
 * with a cap, or a camera-facing quad, for each column. Columns, pulses, textures and the shader
 * are shared static state, and PressureShaders resets all of it and reloads the shader on every
 * shader registration.
 */
package com.example.mymod.client;

import com.example.mymod.dragontongue.client.DragonPerfCheck;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * The Surge's scene reaction.
 *
 * <p>After {@link Bloom} has composited, the finished scene is copied into a texture and
 * redrawn through a shader inside world-anchored columns, so the distortion stays fixed in
 * the world.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ScenePressure extends RenderType {
    // FW_PRESSURE=0 turns the effect off entirely.
    private static final boolean ENABLED =
            !"0".equals(System.getenv("FW_PRESSURE"));
    // FW_PRESSURE_PACK=0 turns the effect off while a shader pack is active.
    private static final boolean UNDER_PACK =
            !"0".equals(System.getenv("FW_PRESSURE_PACK"));

    /**
     * start is the level time in ticks when the column was added, and life is its length in ticks
     * counted from that start.
     */
    private record Column(Vec3 foot, double radius, double height, double start, int life) { }

    /**
     * Holds columns for one level only: column() clears the list when the level changes, and
     * afterBloom clears it when the current level no longer matches.
     */
    private static final List<Column> COLUMNS = new ArrayList<>();

    /**
     * Null until the registration callback runs, or after a failed load, and afterBloom does
     * nothing while it is null. SURFACE reads it through the supplier, so a reloaded shader is
     * picked up without rebuilding the render type.
     */
    private static ShaderInstance shader;
    private static final RenderType SURFACE = RenderType.m_173215_(
            "fantasyweapons_scene_pressure", DefaultVertexFormat.f_85814_,
            VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    private static final float FULL = 5.0f;
    /**
     * Created on the first draw and set back to null when afterBloom fails, so the next draw
     * starts with a new builder.
     */
    private static BufferBuilder buffer;
    /**
     * The level the current columns were added in, compared by identity.
     */
    private static ClientLevel level;
    /**
     * Colour snapshot texture id, or -1 when none exists; width and height hold its allocated
     * size, so a resized target forces a new texture.
     */
    private static int texture = -1;
    private static int width;
    private static int height;
    // Scene depth, captured from the same framebuffer as the colour snapshot.
    private static int depth = -1;
    private static int depthWidth, depthHeight;
    /**
     * Once set, depth copies are skipped and the effect runs on colour alone until the next shader
     * registration clears it.
     */
    private static boolean depthFailed;
    /**
     * Set by any failure while drawing, restoring state or loading the shader, and it stops
     * afterBloom until registration clears it.
     */
    private static boolean failed;

    /**
     * Never called; extending RenderType lets the class use the inherited state shards that build
     * SURFACE.
     */
    private ScenePressure(final String n, final VertexFormat v, final VertexFormat.Mode m,
                          final int b, final boolean c, final boolean s, final Runnable a,
                          final Runnable t) {
        super(n, v, m, b, c, s, a, t);
    }

    /** Register a world-anchored pressure column for the supplied number of client ticks. */
    public static void column(final Vec3 foot, final double radius, final double height,
                              final int life) {
        final Minecraft client = Minecraft.m_91087_();
        // Nothing is recorded while the effect is off or no level is loaded.
        if (!ENABLED || client.f_91073_ == null) return;
        // A new level drops columns from the previous one, because their positions and start times
        // belong to the old world.
        if (level != client.f_91073_) { COLUMNS.clear(); level = client.f_91073_; }
        // The start is the level time at the moment of the call, so life counts from now.
        COLUMNS.add(new Column(foot, radius, height, client.f_91073_.m_46467_(), life));
    }

    // ─── Screen grip ───
    // Each pulse is evaluated from its timestamp: it ramps in over 1.5 ticks and then
    // decays exponentially, so the result depends on time rather than on frame rate.
    private record Grip(double at, float by) { }
    private static final List<Grip> GRIPS = new ArrayList<>();
    // Interval during which the shader time is held still.
    private static double stillFrom, stillTo;

    /** Adds a grip pulse of strength {@code by} starting at time {@code at}. */
    public static void grip(final double at, final float by) { if (ENABLED) GRIPS.add(new Grip(at, by)); }

    /** Holds the shader time still between {@code from} and {@code to}. */
    public static void still(final double from, final double to) { stillFrom = from; stillTo = to; }

    /** Drops all columns and grip pulses and clears the time hold. */
    public static void clear() { COLUMNS.clear(); GRIPS.clear(); stillTo = 0; stillFrom = 0; }

    /**
     * Sums every pulse whose age is zero or more and caps the total at 1.6. Pulses whose time has
     * not yet come are kept but add nothing. For example, a pulse of strength 1 at age 0.75 gives
     * 0.5 × exp(−0.068) ≈ 0.47, and at age 1.5 gives about 0.87.
     */
    private static float grip(final double now) {
        // Pulses older than 70 ticks no longer contribute.
        GRIPS.removeIf(g -> now - g.at > 70.0);
        double grip = 0;
        for (final Grip g : GRIPS) {
            final double age = now - g.at;
            if (age < 0) continue;
            grip += g.by * Math.min(1.0, age / 1.5) * Math.exp(-age / 11.0);
        }
        return (float) Math.min(1.6, grip);
    }

    @SubscribeEvent
    public static void afterBloom(final Bloom.AfterComposite writer) {
        // Skips the whole pass when there is nothing to draw, after a failure, before the shader
        // has loaded, or during a shadow pass.
        if (!ENABLED || failed || shader == null || COLUMNS.isEmpty() || ShaderCompat.shadowPass()) return;
        if (!UNDER_PACK && ShaderCompat.shaderPackActive()) return;
        final Minecraft client = Minecraft.m_91087_();
        // Columns from another level are stale, so they are dropped rather than drawn.
        if (client.f_91073_ == null || client.f_91073_ != level) { COLUMNS.clear(); return; }
        // Adds the partial tick so the fades and the grip move smoothly between ticks.
        final double now = client.f_91073_.m_46467_() + writer.stage().getPartialTick();
        // Removes expired columns and any whose start lies more than a tick ahead of now. For
        // example, start 100 and life 40 is removed once now passes 140.
        COLUMNS.removeIf(c -> now - c.start > c.life || now < c.start - 1.0);
        if (COLUMNS.isEmpty()) return;
        final long t0 = DragonPerfCheck.start();
        final boolean gpuMeasured = GpuTimer.begin(GpuTimerData.Section.DRAGON_PRESSURE);

        final RenderTarget target = client.m_91385_();
        Bloom.GlState gl = null;
        // Projection and vertex sorting are saved here and put back in finally, including on the
        // early return below.
        final Matrix4f pp = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sort = RenderSystem.getVertexSorting();
        try {
            // The GL state is captured before any change, so finally can restore it.
            gl = new Bloom.GlState(true);
            final int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // Only proceeds when the target has a size and the viewport covers it exactly from the
            // origin with no GL error pending. Otherwise the full-size copies below would not line
            // up with the screen.
            if (target.f_83915_ < 1 || target.f_83916_ < 1
                    || viewport[0] != 0 || viewport[1] != 0
                    || viewport[2] != target.f_83915_ || viewport[3] != target.f_83916_
                    || GL11.glGetError() != GL11.GL_NO_ERROR) {
                return;
            }
            snapshot(target);
            final boolean hasDepth = depth(target);
            target.m_83947_(true);
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.setProjectionMatrix(
                    new Matrix4f(writer.stage().getProjectionMatrix()),
                    VertexSorting.f_276450_);
            shader.m_173350_("SceneSampler", texture);
            shader.m_173356_("SceneSize").m_7971_(width, height);
            // Shader time stands still between stillFrom and stillTo.
            final double active = now - Mth.m_14008_(now - stillFrom, 0, Math.max(0, stillTo - stillFrom));
            // Wraps every 4000 ticks to keep float precision, then divides by 20 to turn ticks
            // into seconds, giving a range of 0 to 200.
            shader.m_173356_("Time").m_5985_((float) (active % 4000.0) / 20.0f);
            shader.m_173356_("Grip").m_5985_(grip(now));

            final PoseStack stage = new PoseStack();
            stage.m_85850_().m_252922_().set(ShaderCompat.levelPose());
            // The stage model-view is built from the level pose and serves as the vertex matrix
            // for every column.
            final Matrix4f modelView = LevelStageMatrix.forStage(stage);
            // With a depth copy available the shader compares each fragment against the scene depth.
            shader.m_173356_("HasDepth").m_5985_(hasDepth ? 1f : 0f);
            if (hasDepth) {
                shader.m_173350_("DepthSampler", depth);
                // Inverse of projection × model-view × stage, so screen positions with sampled
                // depth can be mapped back into the stage's space.
                shader.m_173356_("InvMat").m_5679_(
                        new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix())
                                .mul(modelView).invert());
            }
            final Vec3 camera = writer.stage().getCamera().m_90583_();
            shader.m_173356_("CameraY").m_5985_((float) camera.f_82480_);
            for (final Column c : COLUMNS) draw(c, now, modelView, camera, writer);
            // A GL error after drawing becomes an exception, so the catch below disables the
            // effect instead of drawing broken frames.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new IllegalStateException("Pressure GL failure");
        } catch (final RuntimeException | LinkageError ex) {
            // Latches off until shaders are registered again; clearing the columns and buffer
            // leaves nothing half-built behind.
            failed = true;
            COLUMNS.clear();
            buffer = null;
        } finally {
            if (gpuMeasured) GpuTimer.end();
            DragonPerfCheck.cpu(GpuTimerData.Section.DRAGON_PRESSURE, t0);
            RenderSystem.setProjectionMatrix(pp, sort);
            try {
                if (gl != null) gl.restore();
            } catch (final RuntimeException | LinkageError ex) {
                failed = true;
                COLUMNS.clear();
            }
        }
    }

    /**
     * Reuses the colour texture unless the target size has changed. Storage is allocated with null
     * data, and nearest filtering with clamped edges keeps samples exact to the pixel. Then the
     * whole target is copied from its framebuffer on texture unit 0. An error throws to
     * afterBloom's catch.
     */
    private static void snapshot(final RenderTarget target) {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        if (texture >= 0
                && (width != target.f_83915_ || height != target.f_83916_)) {
            RenderSystem.deleteTexture(texture);
            texture = -1;
        }
        if (texture < 0) {
            width = target.f_83915_;
            height = target.f_83916_;
            texture = GlStateManager._genTexture();
            RenderSystem.bindTexture(texture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height,
                    0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (IntBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        RenderSystem.bindTexture(texture);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
        if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new IllegalStateException("Pressure GL failure");
    }

    /**
     * Works like snapshot, but with a 24-bit depth texture. A copy failure is not thrown; it
     * latches depthFailed and returns false.
     */
    private static boolean depth(final RenderTarget target) {
        if (depthFailed) return false;
        if (depth >= 0 && (depthWidth != target.f_83915_ || depthHeight != target.f_83916_)) {
            RenderSystem.deleteTexture(depth);
            depth = -1;
        }
        if (depth < 0) {
            depthWidth = target.f_83915_;
            depthHeight = target.f_83916_;
            depth = GlStateManager._genTexture();
            RenderSystem.bindTexture(depth);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, depthWidth, depthHeight,
                    0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (FloatBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // With compare mode off, the sampler returns raw depth values rather than comparison
            // results.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
        }
        RenderSystem.bindTexture(depth);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, depthWidth, depthHeight);
        if (GL11.glGetError() != GL11.GL_NO_ERROR) {
            // Unsupported depth formats must not poison later snapshots.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { }
            depthFailed = true;
            return false;
        }
        return true;
    }
    private static void draw(final Column column, final double now, final Matrix4f stage,
                             final Vec3 camera, final Bloom.AfterComposite writer) {
        final double age = now - column.start;
        // Fades in over the first 10 ticks and out over the last 20. For example, with life 60,
        // age 5 gives 0.5 × 1 = 0.5, and age 50 gives 1 × 0.5 = 0.5.
        final float amount = (float) (Mth.m_14008_(age / 10.0, 0, 1)
                * Mth.m_14008_((column.life - age) / 20.0, 0, 1));
        // Near-invisible columns are skipped without a draw call.
        if (amount <= 0.004f) return;
        shader.m_173356_("Amount").m_5985_(amount);
        // Positions are sent relative to the camera, matching the camera-relative vertices below.
        shader.m_173356_("Foot").m_5889_((float) (column.foot.f_82479_ - camera.f_82479_),
                (float) (column.foot.f_82480_ - camera.f_82480_),
                (float) (column.foot.f_82481_ - camera.f_82481_));
        shader.m_173356_("Radius").m_5985_((float) column.radius);
        final double ex = camera.f_82479_ - column.foot.f_82479_;
        final double ez = camera.f_82481_ - column.foot.f_82481_;
        // The camera counts as inside when its horizontal distance from the axis is under radius −
        // 0.4 and its height lies between a block below the foot and the top. For example, radius
        // 3 needs a distance under 2.6.
        final boolean inside = ex * ex + ez * ez < (column.radius - 0.4) * (column.radius - 0.4)
                && camera.f_82480_ > column.foot.f_82480_ - 1.0
                && camera.f_82480_ < column.foot.f_82480_ + column.height;
        // SURFACE's setup and clear are paired, and the clear in finally runs even if building or
        // uploading throws.
        if (buffer == null) buffer = new BufferBuilder(4096);
        SURFACE.m_110185_();
        final BufferBuilder b = buffer;
        try {
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            if (inside) {
                // Camera inside the column: a single camera-facing quad covers the view.
                shader.m_173356_("Bands").m_5985_(0f);
                shader.m_173356_("Top").m_5985_(0f);
                // The quad is rotated by the camera orientation so it always faces the view; at 8
                // × 8 and a depth of 0.3 it covers the screen.
                final Matrix4f billboard = new Matrix4f(stage).rotate(writer.stage().getCamera().m_253121_());
                final float z = 0.3f;
                final float half = 4f;
                b.m_252986_(billboard, -half, -half, z).m_5752_();
                b.m_252986_(billboard, half, -half, z).m_5752_();
                b.m_252986_(billboard, half, half, z).m_5752_();
                b.m_252986_(billboard, -half, half, z).m_5752_();
            } else {
                shader.m_173356_("Bands").m_5985_(1f);
                shader.m_173356_("FootY").m_5985_((float) column.foot.f_82480_);
                shader.m_173356_("Top").m_5985_((float) column.height);
                // The wall starts half a block below the foot.
                final float low = (float) (column.foot.f_82480_ - 0.5 - camera.f_82480_);
                final float high = (float) (column.foot.f_82480_ + column.height - camera.f_82480_);
                // Height of the flat cap: 12% of the column, but at least 5 blocks above the foot.
                final float point = (float) (column.foot.f_82480_
                        + Math.max(5.0, column.height * 0.12) - camera.f_82480_);
                final float footX = (float) (column.foot.f_82479_ - camera.f_82479_);
                final float footZ = (float) (column.foot.f_82481_ - camera.f_82481_);
                final float radius = (float) column.radius;
                final int segments = 48;
                // Each segment adds one wall quad and one cap quad, so an outside column is 96
                // quads, or 384 vertices.
                for (int i = 0; i < segments; i++) {
                    final double t0 = Math.PI * 2.0 * i / segments;
                    final double t1 = Math.PI * 2.0 * (i + 1) / segments;
                    final float x0 = footX + (float) Math.cos(t0) * radius;
                    final float z0 = footZ + (float) Math.sin(t0) * radius;
                    final float x1 = footX + (float) Math.cos(t1) * radius;
                    final float z1 = footZ + (float) Math.sin(t1) * radius;
                    b.m_252986_(stage, x0, low, z0).m_5752_();
                    b.m_252986_(stage, x1, low, z1).m_5752_();
                    b.m_252986_(stage, x1, high, z1).m_5752_();
                    b.m_252986_(stage, x0, high, z0).m_5752_();
                    // Flat cap slice from the centre out to the full radius, as a degenerate quad.
                    b.m_252986_(stage, footX, point, footZ).m_5752_();
                    b.m_252986_(stage, footX, point, footZ).m_5752_();
                    b.m_252986_(stage, x0, point, z0).m_5752_();
                    b.m_252986_(stage, x1, point, z1).m_5752_();
                }
            }
            // Finishes the builder and draws its vertices with the shader state set up above.
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            SURFACE.m_110188_();
        }
    }


    /** Treat missing or invalid shader resources as a disabled optional effect, not a
     *  registration failure that can abort the client mod load. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class PressureShaders {
        private PressureShaders() { }

        @SubscribeEvent
        public static void registerPressure(final RegisterShadersEvent event) {
            // Clears all state first, so a reload never keeps textures, columns or failure flags
            // from the previous shader.
            shader = null;
            COLUMNS.clear();
            if (texture >= 0) { RenderSystem.deleteTexture(texture); texture = -1; }
            if (depth >= 0) { RenderSystem.deleteTexture(depth); depth = -1; }
            depthFailed = false;
            failed = false;
            // While the effect is off the shader is never loaded, so it stays null and afterBloom
            // returns at once.
            if (!ENABLED) return;
            try {
                // The callback stores the shader only once loading has finished.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                new ResourceLocation("fantasyweapons", "scene_pressure"),
                                DefaultVertexFormat.f_85814_),
                        loaded -> shader = loaded);
            } catch (final IOException | RuntimeException | LinkageError ex) {
                // The shader stays null and failed is set, so the effect stays off without
                // aborting client loading.
                failed = true;
            }
        }
    }
}
