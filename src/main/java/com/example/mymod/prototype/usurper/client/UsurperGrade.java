package com.example.mymod.prototype.usurper.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * 日不入's rewind grade. Runs the vanilla {@code color_convolve} post program over the main target to set the
 * saturation and pull the frame toward a warm tint, then blits the result back onto the main target. If the pass
 * fails to load or to run, the grade turns itself off for good.
 */
final class UsurperGrade {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static PostPass pass;
    private static TextureTarget out;
    /**
     * Once set, this is never cleared here, so every later ensure returns false and the grade
     * stays off.
     */
    private static boolean failed;

    private UsurperGrade() {
    }

    /**
     * With tint 0.5 the colour is scaled by 0.5 and then offset by (0.5, 0.49, 0.465), which lands
     * halfway to the warm colour.
     */
    static void apply(float saturation, float tint) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final RenderTarget main = minecraft.m_91385_();
        if (!ensure(minecraft, main)) {
            return;
        }
        try {
            final EffectInstance shader = pass.m_110074_();
            shader.m_108960_("Saturation").m_5985_(saturation);
            // scale the colour down by (1 - tint) and add a warm offset of size tint, so a full tint turns the
            // whole frame into the offset colour and no tint leaves it untouched
            shader.m_108960_("ColorScale").m_5889_(1.0F - tint, 1.0F - tint, 1.0F - tint);
            shader.m_108960_("Offset").m_5889_(tint, tint * 0.98F, tint * 0.93F);
            // The pass reads main and writes out, so main stays ungraded until the copy below.
            pass.m_110065_(0.0F);
            // Main is bound for writing again before the graded frame in out is copied back onto
            // it.
            main.m_83947_(true);
            out.m_83957_(main.f_83915_, main.f_83916_, true);    // blit the graded frame back onto main
        } catch (RuntimeException e) {
            LOGGER.error("日不入's rewind grade failed; turning it off", e);
            failed = true;
            close();
        } finally {
            // the post pass leaves another target bound and depth/blend state changed; restore them whether the
            // grade succeeded or failed
            main.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    /**
     * Builds out and the pass on first use, and again whenever main changes size. Once a failure
     * is recorded it returns false without trying.
     */
    private static boolean ensure(Minecraft minecraft, RenderTarget main) {
        if (failed) return false;
        try {
            if (out == null || out.f_83915_ != main.f_83915_ || out.f_83916_ != main.f_83916_) {
                if (out != null) out.m_83930_();
                out = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                out.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);   // cleared to transparent
                if (pass != null) pass.close();         // it is bound to the old targets; rebuild it
                pass = null;
            }
            if (pass == null) {
                pass = new PostPass(minecraft.m_91098_(), "color_convolve", main, out);
                // The projection spans main's full pixel size, which is another reason the pass is
                // rebuilt on a resize.
                pass.m_253214_(new Matrix4f().setOrtho(0.0F, main.f_83915_, 0.0F, main.f_83916_, 0.1F, 1000.0F));
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("日不入's rewind grade could not load", e);
            failed = true;
            close();
            return false;
        }
    }

    /**
     * Can be called more than once. Nulling both fields makes the next ensure rebuild them unless
     * failed is set.
     */
    static void close() {
        if (pass != null) pass.close();
        pass = null;
        if (out != null) out.m_83930_();
        out = null;
    }
}
