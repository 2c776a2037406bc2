/*
 * Runs a single post-processing pass that re-shades the rendered scene around the water of a
 * rebirth pillar cast. choose picks the nearest qualifying cast. apply then builds the pass and
 * its output target lazily through ensure, uploads as uniforms the camera-relative matrices, the
 * water placement, flow, rain splash and up to six feet, runs the pass and blits its output back
 * onto the main target. The pass, the output target and the failed flag are static state shared by
 * all calls. Any load or run exception sets failed and frees both through close, and the effect
 * stays off until reset clears the flag.
 */
package com.example.mymod.RebirthSword.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * The water post pass of the rebirth pillar: one post pass that re-shades the
 * scene around the pillar's water, disturbed by waves, rain rings and the feet
 * of anything standing at the waterline.
 */
final class RebirthWater {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The effect is on unless the FW_REBIRTH_WATER environment variable is exactly "0"; it is read
     * once, when the class loads.
     */
    private static final boolean ENABLED = !"0".equals(System.getenv("FW_REBIRTH_WATER"));

    /** The foot slots the shader carries; unused ones are set to zero. */
    private static final int FEET = 6;

    /**
     * Built by ensure against the current main and output targets and rebuilt whenever the output
     * is replaced; close sets it back to null.
     */
    private static PostPass pass;
    private static TextureTarget out;
    /**
     * Once set, choose returns null and ensure refuses to rebuild until reset clears it.
     */
    private static boolean failed;

    private RebirthWater() {
    }

    /**
     * The nearest showing pillar within 96 blocks whose water is visible, or
     * null when there is none or the pass is off.
     */
    static RebirthClient.Cast choose(Vec3 camera, double now) {
        if (!ENABLED || failed) {
            return null;
        }
        RebirthClient.Cast best = null;
        // Distances are compared squared, so this bound admits only casts closer than 96 blocks; a
        // cast exactly 96 away is not picked.
        double bestDist = 96.0 * 96.0;
        for (RebirthClient.Cast cast : RebirthClient.CASTS.values()) {
            // Skips casts that are not showing, whose water is nearly transparent (alpha at most
            // 0.01) or whose disturbance reach is under 0.1.
            if (!cast.showing(now) || RebirthFx.waterAlpha(cast, now) <= 0.01F || RebirthFx.waterReach(cast, now) < 0.1) {
                continue;
            }
            double d = cast.origin.m_82557_(camera);
            if (d < bestDist) {
                bestDist = d;
                best = cast;
            }
        }
        return best;
    }

    /**
     * Re-shade the scene through the water pass when the eye is not above the
     * band just below the pillar's water level, and present it. Returns false
     * once the pass has failed or could not run.
     */
    static boolean apply(RebirthClient.Cast cast, Vec3 camera, Matrix4f projection, Matrix4f modelView,
                         double now, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // Vertical offset from the camera to the water level, positive when the water lies above
        // the eye.
        double rel = RebirthFx.waterLevel(cast) - camera.f_82480_;
        // Runs only when the eye is at least 0.06 above the water level (rel at or below -0.06);
        // ensure is evaluated only after that height test passes.
        if (!(rel > -0.06) && ensure(mc, main)) {
            try {
                EffectInstance effect = pass.m_110074_();
                // Projection times model-view and its inverse are both uploaded so the shader can
                // map between world and screen positions.
                Matrix4f viewProj = new Matrix4f(projection).mul(modelView);
                effect.m_108960_("ViewProj").m_5679_(viewProj);
                effect.m_108960_("InvViewProj").m_5679_(new Matrix4f(viewProj).invert());
                double reach = RebirthFx.waterReach(cast, now);
                // The water centre is sent relative to the camera, with the level offset as y and
                // the reach as the fourth component.
                effect.m_108960_("Water").m_5805_(
                        (float) (cast.origin.f_82479_ - camera.f_82479_),
                        (float) rel,
                        (float) (cast.origin.f_82481_ - camera.f_82481_),
                        (float) reach);
                effect.m_108960_("Alpha").m_5985_(RebirthFx.waterAlpha(cast, now));
                // the flow follows the show's clock and fades out with stillness
                double age = cast.age(now);
                float stillness = RebirthShow.stillness(age);
                float rain = 0f;
                double rainAge = Double.NaN;
                // rain keeps the strongest drop younger than 12, fading as (1 - a/12)^2, so a drop
                // aged 3 gives 0.5625. rainAge ends as the age of the last such drop in list
                // order.
                for (RebirthClient.Rain drop : cast.rains) {
                    double a = now - drop.at();
                    if (a >= 0.0 && a < 12.0) {
                        rain = Math.max(rain, (float) Math.pow(1.0 - a / 12.0, 2.0));
                        rainAge = a;
                    }
                }
                float splash = 0f;
                float splashT = 0f;
                // For rainAge 3 the splash value is 3.45 and its strength is 0.75^1.5, about 0.65;
                // with no recent drop both stay zero.
                if (!Double.isNaN(rainAge)) {
                    splash = (float) (rainAge * 1.15);
                    splashT = (float) Math.pow(1.0 - rainAge / 12.0, 1.5);
                }
                // Once the return time is reached it overrides the rain values: rain is full and
                // splash grows by 4 per unit of time up to 19.2, reached 4.8 after the return,
                // with strength fixed at 1.6.
                if (!Double.isNaN(cast.returnAt) && now >= cast.returnAt) {
                    double ret = now - cast.returnAt;
                    rain = 1.0f;
                    splash = (float) (12.0 * Mth.m_14008_(ret / 3.0, 0.0, 1.6));
                    splashT = 1.6f;
                }
                // Breeze ramps in between age 8 and 14 and is scaled down by stillness: at age 11
                // it is 0.5 times (1 - stillness).
                float breeze = (float) Mth.m_14008_((age - 8.0) / 6.0, 0.0, 1.0) * (1.0f - stillness);
                effect.m_108960_("Flow").m_5805_((float) RebirthShow.clock(age), breeze, rain, stillness);
                effect.m_108960_("Pulse").m_5805_(splash, splashT, 0f, 0f);
                feet(effect, mc, cast, reach, partialTick);
                // Runs the pass from the main target into out, giving it now divided by 20 as its
                // time value.
                pass.m_110065_((float) now / 20.0f);

                // present: blit the pass output back onto the main target
                main.m_83947_(true);
                out.m_83957_(main.f_83915_, main.f_83916_, true);
                return true;
            } catch (RuntimeException e) {
                LOGGER.error("往生's water pass failed; turning it off", e);
                failed = true;
                close();
            } finally {
                // always rebind the main target and restore the render state
                main.m_83947_(true);
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            }
        }
        // Reached when the pass was skipped or failed. The result is true when the eye sat below
        // the 0.06 threshold and nothing has failed, and false when ensure could not prepare the
        // pass or the run threw.
        return !failed && rel > -0.06;
    }

    /** The feet standing where the disturbance reaches. */
    private static void feet(EffectInstance effect, Minecraft mc, RebirthClient.Cast cast,
                             double reach, float partialTick) {
        // Fills Foot0 to Foot5: each used slot carries the entity's x and z offset from the pillar
        // origin, an entity dimension and a weight. The remaining slots are zeroed so no foot from
        // an earlier frame lingers.
        int n = 0;
        if (mc.f_91073_ != null) {
            // The search box spans reach horizontally and 3 blocks vertically around the origin;
            // the height and radius checks below narrow it further.
            AABB bb = (new AABB(cast.origin, cast.origin)).m_82377_(reach, 3.0, reach);
            for (Entity entity : mc.f_91073_.m_6249_((Entity) null, bb,
                    e -> e instanceof LivingEntity && !e.m_20145_())) {
                // Entities beyond the sixth are ignored, in the order the level returns them.
                if (n >= FEET) {
                    break;
                }
                // only entities standing on or dipping into the waterline
                if (entity.m_20186_() < cast.origin.f_82480_ - 0.6 || entity.m_20186_() > cast.origin.f_82480_ + 0.9) {
                    continue;
                }
                // Positions are interpolated between the previous tick and the current one by
                // partialTick, so feet move smoothly between ticks.
                double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_());
                double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_());
                // A foot must lie at least 0.5 inside the reach circle: with reach 4, only
                // entities within 3.5 horizontally count.
                if ((x - cast.origin.f_82479_) * (x - cast.origin.f_82479_)
                        + (z - cast.origin.f_82481_) * (z - cast.origin.f_82481_) > (reach - 0.5) * (reach - 0.5)) {
                    continue;
                }
                // The motion measure times 8, capped at 1, sets the weight from 0.35 at rest up to
                // 1; a measure of 0.05 gives 0.4 and a weight of 0.61.
                double speed = Math.min(1.0, entity.m_20184_().m_165924_() * 8.0);
                float x1 = (float) (x - cast.origin.f_82479_);
                float z1 = (float) (z - cast.origin.f_82481_);
                effect.m_108960_("Foot" + n++).m_5805_(x1, z1, entity.m_20205_(), (float) (0.35 + 0.65 * speed));
            }
        }
        while (n < FEET) {
            effect.m_108960_("Foot" + n++).m_5805_(0f, 0f, 0f, 0f);
        }
    }

    /**
     * Prepares out and pass, returning false when failed is already set or when loading throws.
     */
    private static boolean ensure(Minecraft mc, RenderTarget main) {
        if (failed) {
            return false;
        }
        try {
            // A missing target or a change in the main target's size recreates the output and
            // drops the pass, because the pass was built against the old output.
            if (out == null || out.f_83915_ != main.f_83915_ || out.f_83916_ != main.f_83916_) {
                if (out != null) {
                    out.m_83930_();
                }
                out = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_);
                // the output target clears to transparent black
                out.m_83931_(0f, 0f, 0f, 0f);
                if (pass != null) {
                    pass.close();
                }
                pass = null;
            }
            if (pass == null) {
                // The pass reads main, writes out, and gets an orthographic projection over the
                // full target size plus a DepthSampler input supplied from main.
                pass = new PostPass(mc.m_91098_(), "fantasyweapons:rebirth_water", main, out);
                pass.m_253214_(new Matrix4f().setOrtho(0.0f, main.f_83915_, 0.0f, main.f_83916_, 0.1f, 1000.0f));
                pass.m_110069_("DepthSampler", main::m_83980_, main.f_83915_, main.f_83916_);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("往生's water pass could not load", e);
            failed = true;
            close();
            return false;
        }
    }

    /**
     * Frees the pass and output target and nulls both so the next ensure rebuilds them; failed is
     * left unchanged.
     */
    static void close() {
        if (pass != null) {
            pass.close();
        }
        pass = null;
        if (out != null) {
            out.m_83930_();
        }
        out = null;
    }

    /**
     * Frees everything and clears failed, so the next apply may try to load the pass again.
     */
    static void reset() {
        close();
        failed = false;
    }
}
