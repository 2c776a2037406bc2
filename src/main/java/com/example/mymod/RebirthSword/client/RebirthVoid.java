package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/** Full-screen post pass for 往生's colourless void: a keyhole entry, an
 *  optional back opening and up to four cut lines. If the pass fails to load
 *  or run it turns itself off until {@link #reset()}. */
public final class RebirthVoid {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static PostPass pass;
    private static TextureTarget out;
    /**
     * Once set, apply does nothing until reset().
     */
    private static boolean failed;

    private RebirthVoid() {}

    /** One cut line as passed to the shader: angle, offset, glow and shear. */
    public record Cut(float angle, float offset, float glow, float shear) {
        static final Cut NONE = new Cut(0, 0, 0, 0);
    }

    /** Shader inputs: overall and void amounts, the entry keyhole (x, y,
     *  radius, edge), the back opening (offset, angle, radius, on/off), the
     *  cuts (only the first four are used), impact and gap. */
    public record Params(float amount, float voidAmount, float entryX, float entryY, float entryRadius,
            float entryEdge, float backOffset, float backAngle, float backRadius, boolean back, Cut[] cuts,
            float impact, float gap) {
        boolean visible() {
            if (amount > 0.001f) return true;
            // Glowing cuts keep the pass visible even when the amount is zero.
            for (Cut c : cuts) if (c.glow > 0.001f) return true;
            return false;
        }
    }

    /** @param tick shader clock; the pass itself runs at {@code tick / 20}. */
    public static void apply(Params p, float tick) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        if (!ensure(mc, main)) return;
        try {
            EffectInstance eff = pass.m_110074_();
            eff.m_108960_("Amount").m_5985_(p.amount());
            eff.m_108960_("Void").m_5985_(p.voidAmount());
            eff.m_108960_("Clock").m_5985_(tick);
            // The far plane never goes below 64.
            eff.m_108960_("Planes").m_7971_(0.05f, Math.max(64f, mc.f_91063_.m_172790_()));
            eff.m_108960_("Entry").m_5805_(p.entryX(), p.entryY(), p.entryRadius(), p.entryEdge());
            eff.m_108960_("Back").m_5805_(p.backOffset(), p.backAngle(), p.backRadius(), p.back() ? 1f : 0f);
            eff.m_108960_("Impact").m_5985_(p.impact());
            eff.m_108960_("Gap").m_5985_(p.gap());
            // All four cut uniforms are always written. Missing cuts are zeroed so values from an
            // earlier frame do not linger, and cuts past four are ignored.
            for (int i = 0; i < 4; i++) {
                var c = i < p.cuts().length ? p.cuts()[i] : Cut.NONE;
                eff.m_108960_("Cut" + i).m_5805_(c.angle(), c.offset(), c.glow(), c.shear());
            }
            pass.m_110065_(tick / 20f);
            main.m_83947_(true);
            // copy the pass output back into the main target
            out.m_83957_(main.f_83915_, main.f_83916_, true);
        } catch (RuntimeException e) {
            // The failure is latched and the targets released. The finally block below still
            // restores render state.
            LOGGER.error("往生's colourless pass failed; turning it off", e);
            failed = true;
            close();
        } finally {
            // This runs on failure too, leaving the main target bound for later drawing.
            main.m_83947_(true);
            // restore the depth and blend state the pass may have changed
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    private static boolean ensure(Minecraft mc, RenderTarget main) {
        if (failed) return false;
        try {
            // On a size change the target is rebuilt, and the pass, which is tied to the old
            // target, is discarded with it.
            if (out == null || out.f_83915_ != main.f_83915_ || out.f_83916_ != main.f_83916_) {
                if (out != null) out.m_83930_();
                out = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                // A fully transparent clear colour.
                out.m_83931_(0, 0, 0, 0);
                if (pass != null) pass.close();
                pass = null;
            }
            if (pass == null) {
                // the shader also samples the main target's depth
                pass = new PostPass(mc.m_91098_(), "fantasyweapons:rebirth_void", main, out);
                // The orthographic projection spans the main target's pixel size.
                pass.m_253214_(new Matrix4f()
                        .setOrtho(0, main.f_83915_, 0, main.f_83916_, 0.1f, 1000f));
                pass.m_110069_("DepthSampler", main::m_83980_, main.f_83915_, main.f_83916_);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("往生's colourless pass could not load", e);
            failed = true;
            close();
            return false;
        }
    }

    public static void close() {
        if (pass != null) pass.close();
        pass = null;
        if (out != null) out.m_83930_();
        out = null;
    }

    /**
     * Clearing the latch lets the next apply try to load again.
     */
    public static void reset() { close(); failed = false; }
}
