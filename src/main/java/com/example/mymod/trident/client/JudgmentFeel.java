package com.example.mymod.trident.client;

import com.example.mymod.client.FovKicks;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Field-of-view kicks for the local player's judgment: strikes, landed hits,
 * charging, the storm starting and the storm closing. The combined factor is
 * offered through {@link FovKicks}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class JudgmentFeel {
    private JudgmentFeel() {}

    /**
     * NaN means the kick has not happened yet, and its term is skipped.
     */
    private static double strikeAt = Double.NaN;
    private static double landedAt = Double.NaN;
    private static double stormAt = Double.NaN;
    private static double closeAt = Double.NaN;
    private static int strikeStep;
    private static int landedStep;

    private static double now() {
        return JudgmentClient.now(Minecraft.m_91087_().m_91296_());
    }

    static void strike(int step) {
        strikeAt = now();
        strikeStep = step;
    }

    /** Called when a strike of the local player connects. */
    static void landed(int step) {
        landedAt = now();
        landedStep = step;
    }

    static void storm() { stormAt = now(); }

    static void close() { closeAt = now(); }

    /** The FOV multiplier for this moment; 1 when nothing is active. */
    private static float scale(double now) {
        var minecraft = Minecraft.m_91087_();
        float factor = 1.0f;
        // Each step has its own pull, timed against its crossing point in `JudgmentChoreo`.
        if (!Double.isNaN(strikeAt)) {
            double t = now - strikeAt;
            // strikeStep must be 0 to 3, because it indexes CROSS and this four-entry pull table.
            float cross = JudgmentChoreo.CROSS[strikeStep];
            float pull = new float[] { 0.016f, 0.012f, 0.024f, 0.03f }[strikeStep];
            // Step 3 lasts until cross + 12 ticks, while the other steps end after 10.
            if (strikeStep == 3) {
                // The last step widens slightly before the crossing, then pulls in.
                if (t >= 0 && t < cross)
                    factor += 0.012f * (float) Math.sin(Math.min(1.0, t / 4.5) * Math.PI / 2);
                if (t >= cross && t < cross + 12)
                    factor -= pull * (float) Math.exp(-(t - cross) * 0.45);
            } else if (t >= 0 && t < 10) {
                // Before the crossing the pull eases in quadratically. Example: halfway to the
                // crossing gives a quarter of the pull.
                factor -= pull * (float) (t < cross
                        ? Math.pow(t / cross, 2)
                        : Math.exp(-(t - cross) * 0.6));
            }
        }
        // A smaller punch when the hit lands, fading in a few ticks.
        if (!Double.isNaN(landedAt)) {
            double t = now - landedAt;
            if (t >= 0 && t < 6)
                factor -= 0.008f * (landedStep + 1) * 0.5f * (float) Math.exp(-t * 0.8);
        }
        if (minecraft.f_91074_ != null) {
            float charge = JudgmentPresentation.chargeProgress(
                    minecraft.f_91074_.m_19879_(), now);
            // Only positive charge progress narrows the view.
            if (charge > 0) factor -= 0.03f * charge;
        }
        if (!Double.isNaN(stormAt)) {
            double t = now - stormAt;
            if (t >= 0 && t < 16)
                factor += 0.05f * (float) Math.sin(Math.min(1.0, t / 2.5) * Math.PI / 2)
                        * (float) Math.exp(-Math.max(0, t - 2.5) * 0.25);
        }
        if (!Double.isNaN(closeAt)) {
            double t = now - closeAt;
            if (t >= 0 && t < 14)
                factor -= 0.035f * (float) Math.exp(-t * 0.35);
        }
        return factor;
    }

    /**
     * Low priority lets handlers at normal priority set the FOV first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void fov(ViewportEvent.ComputeFov event) {
        var minecraft = Minecraft.m_91087_();
        // Skipped when the FOV is not the configured one, or when the view is not through the
        // local player.
        if (minecraft.f_91074_ == null || !event.usedConfiguredFov()
                || minecraft.m_91288_() != minecraft.f_91074_) return;
        float factor = scale(JudgmentClient.now((float) event.getPartialTick()));
        // Nothing is offered while the factor is exactly 1.
        if (factor != 1.0f) FovKicks.offer(event, factor);
    }

}
