/*
 * Keeps a copy of the main render target's depth in a GL texture for effects to sample, plus the
 * inverse of the projection matrix in use at copy time. Each render-tick START drops validity.
 * Each level-stage event records the current stage at highest priority, and prepare() copies depth
 * for that stage on demand. A GL error during the copy sets failed, which blocks further copies
 * until reset().
 */
package com.example.mymod.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Copies the main render target's depth buffer into a texture once per render level stage, together
 * with the inverse projection matrix.
 *
 * <p>The copy is skipped while a shader pack is active or during a shadow pass, and the snapshot is
 * only reported valid while the render target size and stage still match the copy. Consumers must
 * treat an invalid snapshot as a missing capability.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SceneDepth {
    /**
     * -1 means no texture is allocated. width and height are the size the texture was created for,
     * and are 0 after release.
     */
    private static int texture = -1, width, height;
    /**
     * failed is sticky: only reset() clears it, so one copy error disables depth effects until
     * then.
     */
    private static boolean valid, failed;
    /**
     * stage is the stage currently rendering and copiedStage the one the texture holds, so a copy
     * from an earlier stage of the same frame reads as invalid.
     */
    private static RenderLevelStageEvent.Stage stage, copiedStage;
    private static final Matrix4f INVERSE = new Matrix4f();

    private SceneDepth() {}

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        // Shadow-pass ticks are skipped so they cannot clear state that belongs to the main pass.
        if (event.phase != TickEvent.Phase.START || ShaderCompat.shadowPass()) return;
        valid = false;
        copiedStage = null;
        stage = null;
        // The texture is also freed while f_91073_ is null.
        if (Minecraft.m_91087_().f_91073_ == null) release();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void stage(RenderLevelStageEvent event) {
        if (ShaderCompat.shadowPass()) return;
        stage = event.getStage();
        // Dropping valid on every stage forces prepare() to copy again for the new stage.
        valid = false;
    }

    public static boolean valid() {
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        return valid && !ShaderCompat.shaderPackActive() && !ShaderCompat.shadowPass() && target.f_83915_ == width
                && target.f_83916_ == height && stage == copiedStage;
    }

    /**
     * Returns -1 rather than a stale id when the snapshot no longer matches.
     */
    public static int texture() { return valid() ? texture : -1; }
    public static int width() { return width; }
    public static int height() { return height; }
    /**
     * Returns a copy so callers cannot alter the stored inverse.
     */
    public static Matrix4f inverseProjection() { return new Matrix4f(INVERSE); }

    public static boolean prepare() {
        RenderSystem.assertOnRenderThread();
        if (failed || stage == null || ShaderCompat.shaderPackActive() || ShaderCompat.shadowPass()) return false;
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        if (target.f_83915_ < 1 || target.f_83916_ < 1 || target.m_83980_() < 0) return false;
        // Repeated prepare() calls within one stage reuse the existing copy without touching GL.
        if (copiedStage == stage && valid()) return true;
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // glCopyTexSubImage2D below copies width x height from 0,0, so the viewport must cover the
        // whole target from the origin.
        if (viewport[0] != 0 || viewport[1] != 0 || viewport[2] != target.f_83915_
                || viewport[3] != target.f_83916_) return false;
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // A non-finite or near-singular projection (|det| below 1e-10) is not inverted, and no
        // snapshot is taken.
        if (!projection.isFinite() || Math.abs(projection.determinant()) < 1.0e-10F) return false;

        // Prior bindings are saved so the finally block restores them whether the copy succeeds,
        // is skipped or throws.
        int previousFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            // Skip the copy while an earlier OpenGL error is still pending.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) return false;
            // Allocates a 32-bit float depth texture when none exists or the target was resized;
            // null data reserves storage without uploading. Nearest filtering and edge clamping
            // keep sampled depths unblended.
            if (texture < 0 || width != target.f_83915_ || height != target.f_83916_) {
                release();
                texture = GlStateManager._genTexture();
                RenderSystem.bindTexture(texture);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F,
                        target.f_83915_, target.f_83916_, 0, GL11.GL_DEPTH_COMPONENT,
                        GL11.GL_FLOAT, (IntBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                width = target.f_83915_;
                height = target.f_83916_;
            }
            RenderSystem.bindTexture(texture);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
            // Copies from the read framebuffer bound just above into level 0 of the texture at
            // 0,0.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
            int error = GL11.glGetError();
            // Throwing sends the error to the catch below, which sets failed.
            if (error != GL11.GL_NO_ERROR) throw new IllegalStateException("Depth snapshot GL error: " + error);
            // The inverse is stored only after a successful copy, so it pairs with the depth of
            // the last successful copy.
            INVERSE.set(projection).invert();
            copiedStage = stage;
            valid = true;
        } catch (RuntimeException exception) {
            failed = true;
            valid = false;
            LogUtils.getLogger().warn(
                    "SceneDepth unavailable; using ordinary alpha effects", exception);
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousFramebuffer);
            RenderSystem.bindTexture(previousTexture);
        }
        // Returns valid() rather than valid, so the shader-pack, size and stage checks also apply
        // to the result.
        return valid();
    }

    /**
     * Frees the texture and clears failed, so copies are attempted again.
     */
    public static void reset() {
        release();
        failed = false;
        copiedStage = null;
    }

    private static void release() {
        if (texture >= 0) {
            RenderSystem.deleteTexture(texture);
        }
        texture = -1;
        width = height = 0;
        valid = false;
    }
}
