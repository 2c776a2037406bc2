/*
 * Computes a first-person field-of-view multiplier for the sword. strike records the time and step
 * of a swing, and scale combines two effects. The first is a short curve for that swing. The
 * second, while the player's own cast is showing, is a dip for the void plus each rain step and a
 * swell at the return. The fov handler applies the multiplier through FovKicks. Until strike has
 * been called, strikeAt stays NaN and only the cast part can change the scale.
 */
package com.example.mymod.RebirthSword.client;

import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.client.FovKicks;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** First-person FOV scaling for the sword's strikes and casts. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class RebirthFeel {
    /**
     * One pull-in fraction per strike step, indexed by strikeStep together with
     * RebirthRules.HIT_DELAY, so a step must be 0 to 3.
     */
    private static final float[] STRIKE_FOV = {0.018F, 0.015F, 0.022F, 0.034F};
    private static double strikeAt = Double.NaN;
    private static int strikeStep;

    private RebirthFeel() {
    }

    static void strike(int step) {
        strikeAt = RebirthClient.now(Minecraft.m_91087_().m_91296_());
        strikeStep = step;
    }

    private static float scale(double now) {
        Minecraft mc = Minecraft.m_91087_();
        float s = 1;
        if (!Double.isNaN(strikeAt)) {
            double t = now - strikeAt;
            // The pull-in peaks 0.3 ticks after the hit delay. For example, at t equal to peak,
            // step 3 reduces the scale by the full 0.034, giving 0.966.
            float peak = RebirthRules.HIT_DELAY[strikeStep] + 0.3F;
            float amount = STRIKE_FOV[strikeStep];
            if (t >= 0 && t < 9) {
                // Quadratic pull-in up to the hit, then exponential release.
                s -= amount * (float) (t < peak ? Math.pow(t / peak, 2) : Math.exp(-(t - peak) * 0.7));
            }
            if (strikeStep == 3 && t > 18 && t < 26) {
                // The final step adds a small outward swell afterwards.
                s += 0.008F * (float) Math.sin((t - 18) / 8 * Math.PI);
            }
        }
        RebirthClient.Cast cast = mc.f_91074_ == null ? null : RebirthClient.cast(mc.f_91074_.m_19879_(), now);
        if (cast != null) {
            double age = cast.age(now);
            s -= 0.035F * cast.voidAmount(now);
            // Each rain delay adds its own 0.02 dip, which fades over 6 ticks. Dips from nearby
            // delays overlap and add together.
            for (int delay : RebirthRules.RAIN) {
                double t = age - delay;
                if (t >= 0 && t < 6) s -= 0.02F * (float) Math.exp(-t * 0.7);
            }
            // The return pulse starts 58 ticks into the cast. It rises along a sine to +0.045 at 3
            // ticks, then decays by e^-0.25 per tick, so at 13 ticks it adds about 0.0037.
            double return_ = age - 58;
            if (return_ >= 0 && return_ < 14) {
                s += 0.045F * (float) Math.sin(Math.min(1, return_ / 3) * Math.PI / 2)
                        * (float) Math.exp(-Math.max(0, return_ - 3) * 0.25);
            }
        }
        return s;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped unless the FOV came from the configured value and the camera is the player
        // itself.
        if (mc.f_91074_ == null || !event.usedConfiguredFov() || mc.m_91288_() != mc.f_91074_) return;
        float scale = scale(RebirthClient.now((float) event.getPartialTick()));
        // The scale is handed to FovKicks rather than set on the event directly.
        if (scale != 1) FovKicks.offer(event, scale);
    }
}
