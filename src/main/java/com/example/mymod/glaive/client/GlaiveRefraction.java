package com.example.mymod.glaive.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/** Screen-space refraction for the glaive: bands around live arcs and lenses
 *  around nodules bend a snapshot of the scene.
 *
 *  <p>The pass runs inside the {@link Bloom.AfterComposite} event, on the main
 *  framebuffer: it copies the framebuffer into a sampler texture, then draws a
 *  narrow band around each live arc whose vertices carry the screen direction
 *  of the deflection, and the shader redraws the scene from that texture
 *  slightly offset along it. Nothing is drawn while a shader pack is active. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GlaiveRefraction extends RenderType {

    /** set FW_GLAIVE_REFRACTION=0 to disable it. */
    private static final boolean ENABLED = !"0".equals(System.getenv("FW_GLAIVE_REFRACTION"));

    private static ShaderInstance shader;

    /** SceneSampler drawn over the band's own footprint — no TEXTURE state shard,
     *  because the sampler is bound by hand. */
    private static final RenderType BAND = m_173215_("fantasyweapons_glaive_refraction",
            DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    // ── nodule lens ───────────────────────────────────────────────────────
    // Each submitted lens bends the scene around a nodule. The lens shader
    // also needs the scene depth, so a copy of the main depth buffer is kept
    // for the frame.

    private static ShaderInstance lensShader;

    private static final RenderType LENS = m_173215_("fantasyweapons_glaive_lens",
            DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> lensShader))
                    .m_110685_(f_110134_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110111_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    /** one lens submitted for this frame. */
    private record Lens(Vec3 at, float radius, float body, float strength) {}
    private static final List<Lens> LENSES = new ArrayList<>();
    /** our depth copy; {@code depthFrame} says whether it is this frame's. */
    private static TextureTarget depthCopy;
    /**
     * -1 never matches frame, which is at least 1 once a tick has started.
     */
    private static long depthFrame = -1;

    private GlaiveRefraction(String s, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean d,
                             Runnable r, Runnable r2) { super(s, f, m, b, c, d, r, r2); }

    /** one deformation band: two world-space rims (camera-relative at draw time)
     *  around {@code centre}, plus the age and peak strength that shape its
     *  envelope. */
    private record Arc(Vec3[] rim, Vec3[] inner, Vec3 centre, double born, float life, float strength) {}

    private static final List<Arc> ARCS = new ArrayList<>();
    private static BufferBuilder buffer;
    /** the main render target the snapshot texture is sized for. */
    private static RenderTarget target;
    private static int texture = -1;
    private static int width, height;
    private static boolean failed;
    private static long frame, copiedFrame = -1;
    private static int drawn;
    private static ClientLevel level;

    // -- submit / clock -----------------------------------------------------

    /** add one band. No-op while disabled, after a failure or under a
     *  shader pack. */
    static void arc(Vec3[] rim, Vec3[] rimFar, Vec3 centre, double born, float life, float strength) {
        if (!ENABLED || failed || ShaderCompat.shaderPackActive()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // A new level drops every band from the old one. frame() and afterBloom also compare
        // against this level, and only this method sets it.
        if (level != mc.f_91073_) { ARCS.clear(); level = mc.f_91073_; }
        Vec3[] inner = new Vec3[rim.length];
        // rimFar is indexed by rim's positions, so it must hold at least rim.length points.
        for (int i = 0; i < rim.length; i++) inner[i] = rim[i].m_165921_(rimFar[i], 0.42);
        // rim is cloned, so the caller may reuse its array after submitting.
        ARCS.add(new Arc(rim.clone(), inner, centre, born, life, strength));
    }

    /** submit one nodule lens for this frame. No-op while disabled, after a
     *  failure or under a shader pack, and for tiny or faint lenses.
     *  {@code at} is the lens centre, {@code body} pushes the depth sample
     *  point that far beyond it along the view ray, {@code radius} is the
     *  lens radius in world units, {@code strength} is clamped to at most 1. */
    static void lens(Vec3 at, float radius, float body, float strength) {
        if (!ENABLED || failed || ShaderCompat.shaderPackActive()) return;
        if (radius < 0.03f || strength < 0.01f) return;
        LENSES.add(new Lens(at, radius, body, Math.min(1f, strength)));
    }

    /** keep a depth copy for the lens shader, at most once per frame and only
     *  when a lens was submitted. */
    static void keepDepth() {
        // This may be called several times per frame; depthFrame limits the blit to one. frame()
        // clears LENSES, so nothing is copied on frames without lenses.
        if (LENSES.isEmpty() || depthFrame == frame || failed || ShaderCompat.shaderPackActive()) return;
        Bloom.GlState saved = null;
        try {
            saved = new Bloom.GlState(true);
            RenderTarget main = Minecraft.m_91087_().m_91385_();
            // The copy is rebuilt whenever the main target's size changes, so the depth blit never
            // runs between mismatched sizes.
            if (depthCopy == null || depthCopy.f_83915_ != main.f_83915_ || depthCopy.f_83916_ != main.f_83916_) {
                if (depthCopy != null) depthCopy.m_83930_();
                depthCopy = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            }
            depthCopy.m_83945_(main); // depth blit
            depthFrame = frame;
        } catch (RuntimeException | LinkageError ignored) {
            // A failed depth copy drops only this frame's lenses. failed stays false, so the bands
            // keep drawing.
            LENSES.clear();
        } finally {
            try {
                if (saved != null) saved.restore();
            } catch (RuntimeException | LinkageError e) {
                // Only a failed state restore disables the whole feature.
                failed = true;
            }
            Minecraft.m_91087_().m_91385_().m_83947_(false);
        }
    }

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only START counts, so frame advances exactly once per render tick; copiedFrame and
        // depthFrame compare against it.
        if (event.phase != TickEvent.Phase.START) return;
        frame++;
        // Lenses must therefore be submitted after this tick's start and before AfterComposite.
        LENSES.clear(); // lenses are per-frame submissions

        // keep the snapshot texture matched to the live backbuffer.
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // On a resize or target change the snapshot texture and depth copy are released.
        // snapshot() then reallocates at the new size.
        if (target != main || width != main.f_83915_ || height != main.f_83916_) {
            release();
            target = main;
            width = main.f_83915_;
            height = main.f_83916_;
        }

        // prune expired bands (also covers a world switch).
        ClientLevel mcLevel = Minecraft.m_91087_().f_91073_;
        // With no level, or a different one, every band is dropped and nothing is pruned.
        if (mcLevel == null || mcLevel != level) { ARCS.clear(); return; }
        // Bands are kept one tick past their life. band() culls them by partial-tick age, so none
        // is pruned while still visible.
        ARCS.removeIf(a -> mcLevel.m_46467_() - a.born > a.life + 1f);
    }

    @SubscribeEvent
    public static void afterBloom(Bloom.AfterComposite event) {
        if (!ENABLED || failed || shader == null
                || (ARCS.isEmpty() && (LENSES.isEmpty() || lensShader == null))
                || ShaderCompat.shadowPass() || ShaderCompat.shaderPackActive()) return;
        Minecraft mc = Minecraft.m_91087_();
        // at most once per frame, and only on the main target of the level the
        // bands belong to.
        if (mc.f_91073_ == null || mc.f_91073_ != level || target != mc.m_91385_()
                || copiedFrame == frame) return;
        double time = level.m_46467_() + event.stage().getPartialTick();
        Bloom.GlState saved = null;
        // the projection is replaced for this pass and put back afterwards.
        Matrix4f prevProj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting prevSort = RenderSystem.getVertexSorting();
        try {
            saved = new Bloom.GlState(true);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            // The copy and SceneSize assume a full-target viewport at the origin, so any other
            // viewport skips the pass. A pending GL error also skips it. These returns still pass
            // through finally, which restores the projection and GL state.
            if (width < 1 || height < 1 || viewport[0] != 0 || viewport[1] != 0
                    || viewport[2] != width || viewport[3] != height || GL11.glGetError() != GL11.GL_NO_ERROR) return;
            snapshot();
            // The frame is marked as soon as the scene is copied, even if no band ends up drawn.
            copiedFrame = frame;
            target.m_83947_(true);
            RenderSystem.disableScissor();
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            RenderSystem.colorMask(true, true, true, true);
            // the world projection, so camera-relative world points project
            // onto the same pixels the world renders at.
            Matrix4f stageProj = new Matrix4f(event.stage().getProjectionMatrix());
            // The previous projection and sorting were saved above and are put back in finally on
            // every path.
            RenderSystem.setProjectionMatrix(stageProj, VertexSorting.f_276450_);
            PoseStack stack = new PoseStack();
            stack.m_85850_().m_252922_().set(ShaderCompat.levelPose());
            Matrix4f modelView = LevelStageMatrix.forStage(stack);
            Vec3 cam = event.stage().getCamera().m_90583_();
            // projection × level pose maps camera-relative points to clip space for the deflection
            // directions and the lens UVs.
            Matrix4f world = new Matrix4f(stageProj).mul(ShaderCompat.levelPose());

            // The buffer is created lazily and dropped on failure, so it is rebuilt after a shader
            // reload.
            if (buffer == null) buffer = new BufferBuilder(4096);
            // without this frame's depth copy the lenses are dropped.
            if (lensShader != null && !LENSES.isEmpty()
                    && depthFrame == frame && depthCopy != null) {
                lensShader.m_173350_("SceneSampler", texture);
                lensShader.m_173350_("DepthSampler", depthCopy.m_83980_());
                lensShader.m_173356_("SceneSize").m_7971_(width, height);
                for (int i = 0; i < LENSES.size(); i++) {
                    // each lens after the first bends the result of the previous one
                    if (i != 0) {
                        // Each lens after the first must sample the previous lens's output, so the
                        // scene is copied again, costing one full-screen copy per extra lens.
                        snapshot();
                        target.m_83947_(true);
                    }
                    lens(LENSES.get(i), cam, modelView, world, stageProj, event);
                }
            }
            // Lenses are cleared here as well as in frame(), so none is drawn twice.
            LENSES.clear();
            if (ARCS.isEmpty()) return;

            shader.m_173350_("SceneSampler", texture);
            shader.m_173356_("SceneSize").m_7971_(width, height);
            // offset in pixels, scaled with the view height from a 480-line base.
            shader.m_173356_("Pixels").m_5985_((float) (7.0 * Math.max(1.0, height / 480.0)));

            BAND.m_110185_();
            try {
                buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                drawn = 0;
                for (Arc a : ARCS) band(a, time, cam, modelView, world);
                BufferBuilder.RenderedBuffer mesh = buffer.m_231175_();
                // When no band passed its alpha cut, nothing is uploaded.
                if (drawn > 0) BufferUploader.m_231202_(mesh);
                else mesh.m_231200_();
            } finally {
                BAND.m_110188_();
            }
            // A GL error after drawing sets failed, which holds until the shaders are registered
            // again.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new IllegalStateException("glaive refraction GL failure");
        } catch (RuntimeException | LinkageError ignored) { failed = true; ARCS.clear(); buffer = null; }
        finally {
            RenderSystem.setProjectionMatrix(prevProj, prevSort);
            try {
                if (saved != null) saved.restore();
            } catch (RuntimeException | LinkageError e) {
                failed = true;
            }
        }
    }

    /** one band: a ribbon between the inner edge and the rim, swelling and
     *  fading with age. */
    private static void band(Arc a, double time, Vec3 cam, Matrix4f modelView, Matrix4f world) {
        double age = time - a.born;
        if (age < 0 || age > a.life) return;
        // Game time is in ticks, so the fade-in takes 0.8 ticks; at age 0.4 the band is at half
        // strength.
        float in = (float) Math.min(1, age / 0.8);
        // The fade argument is 0 at 35% of the life and 1 at its end; with life 20 that is age 7
        // and age 20.
        float fade = 1f - (float) GlaiveChoreo.smooth((age - a.life * 0.35) / (a.life * 0.65));
        // The swell argument runs from 0 at birth to 1 at the end of the life, so the band grows
        // outward around its centre as it ages.
        float swell = 1f + 0.22f * (float) GlaiveChoreo.smooth(age / a.life);
        float alpha = Math.max(0f, Math.min(1f, a.strength * in * fade));
        if (alpha < 0.01f) return;

        int n = a.rim.length;
        float[][] dirs = new float[n][];
        Vec3[] rime = new Vec3[n];
        Vec3[] ring = new Vec3[n];
        for (int i = 0; i < n; i++) {
            rime[i] = a.centre.m_82549_(a.rim[i].m_82546_(a.centre).m_82490_(swell)).m_82546_(cam);
            ring[i] = a.centre.m_82549_(a.inner[i].m_82546_(a.centre).m_82490_(swell)).m_82546_(cam);
            // the screen direction of the deflection: from the inner edge to the rim.
            float[] s = screen(world, rime[i]), c = screen(world, ring[i]);
            // A rim point at or behind the camera gets a zero direction, which packs to the
            // neutral 0.5.
            if (s == null || c == null) dirs[i] = new float[] { 0, 0 };
            else {
                float dx = s[0] - c[0], dy = s[1] - c[1], m = (float) Math.sqrt(dx * dx + dy * dy);
                // Near-zero screen lengths give a zero direction, so the normalisation never
                // divides by a tiny value.
                dirs[i] = m < 1e-5f ? new float[] { 0, 0 } : new float[] { dx / m, dy / m };
            }
        }
        drawn++;
        for (int i = 0; i + 1 < n; i++) {
            // Division by n - 1 cannot hit zero, because the loop body only runs when n is at
            // least 2. With n = 5, v steps through 0, 0.25, 0.5, 0.75, 1.
            float u0 = (float) i / (n - 1), u1 = (float) (i + 1) / (n - 1);
            // UV.u runs 0 on the inner edge to 1 on the rim, UV.v along the arc.
            vertex(modelView, ring[i], dirs[i], alpha, 0f, u0);
            vertex(modelView, rime[i], dirs[i], alpha, 1f, u0);
            vertex(modelView, rime[i + 1], dirs[i + 1], alpha, 1f, u1);
            vertex(modelView, ring[i + 1], dirs[i + 1], alpha, 0f, u1);
        }
    }

    private static void vertex(Matrix4f mv, Vec3 p, float[] dir, float alpha, float u, float v) {
        // The screen direction is packed into [0,1], so (1,0) becomes R=1, G=0.5 and a zero
        // direction becomes 0.5, 0.5. B is always 0.5.
        buffer.m_252986_(mv, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                // R,G = screen direction packed to [0,1]; Alpha = the band's strength.
                .m_85950_(dir[0] * 0.5f + 0.5f, dir[1] * 0.5f + 0.5f, 0.5f, alpha)
                .m_7421_(u, v).m_5752_();
    }

    /** one nodule's lens pass: project the nodule centre for the UV, take the
     *  target depth at a point {@code body} beyond it along the view ray, and
     *  draw a camera-facing quad around it for the shader. */
    private static void lens(Lens l, Vec3 cam, Matrix4f modelView,
                             Matrix4f world, Matrix4f proj,
                             Bloom.AfterComposite event) {
        Vec3 rel = l.at.m_82546_(cam);
        Vector4f clip = new Vector4f((float) rel.f_82479_, (float) rel.f_82480_,
                (float) rel.f_82481_, 1f);
        world.transform(clip);
        // A w of 0.3 or less means the lens is behind or almost at the camera, and it is skipped.
        if (!clip.isFinite() || clip.w <= 0.3f) return;
        float u = clip.x / clip.w * 0.5f + 0.5f;
        float v = clip.y / clip.w * 0.5f + 0.5f;
        // one world unit at the lens distance, in UV
        float ruv = proj.m11() / (2f * clip.w);
        float extent = l.radius * 2.8f; // deflection falloff, world units
        float reachV = extent * ruv;
        // The horizontal reach is corrected for aspect; at 1920×1080 reachU is 0.5625 of reachV.
        float reachU = reachV * height / width;
        if (u + reachU < 0 || u - reachU > 1
                || v + reachV < 0 || v - reachV > 1) return; // off-screen
        double dist = rel.m_82553_();
        // This pushes the depth sample point body units further along the view ray. The max()
        // keeps a lens sitting on the camera from dividing by zero.
        Vec3 far = rel.m_82490_((dist + l.body) / Math.max(0.001, dist));
        Vector4f farClip = new Vector4f((float) far.f_82479_, (float) far.f_82480_,
                (float) far.f_82481_, 1f);
        world.transform(farClip);
        // A sample point behind the camera takes the far depth, 1.
        float zs = farClip.w <= 0f ? 1f
                : Mth.m_14036_(farClip.z / farClip.w * 0.5f + 0.5f, 0f, 1f);

        lensShader.m_173356_("CentreUV").m_7971_(u, v);
        lensShader.m_173356_("Radius").m_5985_(l.radius * ruv);
        lensShader.m_173356_("Extent").m_5985_(extent * ruv);
        lensShader.m_173356_("TargetDepth").m_5985_(zs);
        lensShader.m_173356_("Strength").m_5985_(l.strength);

        // world quad at the lens centre, facing the camera.
        float s = extent * 1.05f;
        Matrix4f mv = new Matrix4f(modelView)
                .translate((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_)
                .rotate(event.stage().getCamera().m_253121_());
        LENS.m_110185_();
        try {
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            buffer.m_252986_(mv, -s, -s, 0f).m_5752_();
            buffer.m_252986_(mv, s, -s, 0f).m_5752_();
            buffer.m_252986_(mv, s, s, 0f).m_5752_();
            buffer.m_252986_(mv, -s, s, 0f).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally { LENS.m_110188_(); }
    }

    /** world point → NDC xy, or null behind/at the camera. */
    private static float[] screen(Matrix4f world, Vec3 rel) {
        Vector4f p = new Vector4f((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_, 1f);
        world.transform(p);
        // Points at or behind the camera return null, which keeps the perspective divide away from
        // zero w.
        if (p.w <= 0.05f) return null;
        return new float[] { p.x / p.w, p.y / p.w };
    }

    /** snapshot the framebuffer into the sampler texture, binding the texture
     *  and read framebuffer explicitly. */
    private static void snapshot() {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        // The texture is allocated once at width × height; release() resets it to -1 when the
        // target changes.
        if (texture < 0) {
            texture = GlStateManager._genTexture();
            RenderSystem.bindTexture(texture);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (IntBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }
        RenderSystem.bindTexture(texture);
        // The read framebuffer is bound explicitly, since the copy must come from target whatever
        // is bound at the time.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
    }

    private static void release() {
        copiedFrame = -1;
        depthFrame = -1;
        if (depthCopy != null) { depthCopy.m_83930_(); depthCopy = null; }
        if (texture >= 0) { RenderSystem.deleteTexture(texture); texture = -1; }
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class GlaiveRefractionShaders {
        private GlaiveRefractionShaders() {}

        @SubscribeEvent
        public static void registerGlaiveRefraction(RegisterShadersEvent event) {
            // until the instances below are re-registered, the passes must
            // behave as if the feature were off.
            shader = null;
            lensShader = null;
            release();
            ARCS.clear();
            failed = false;
            if (!ENABLED) return;
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("fantasyweapons", "glaive_refraction"),
                        DefaultVertexFormat.f_85818_), s -> shader = s);
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("fantasyweapons", "glaive_lens"),
                        DefaultVertexFormat.f_85814_), s -> lensShader = s);
            } catch (IOException | RuntimeException | LinkageError ignored) { failed = true; }
        }
    }
}
