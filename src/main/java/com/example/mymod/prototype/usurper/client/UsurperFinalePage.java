/*
 * Registers a top overlay that fades the screen to black near the end of the finale, then lets
 * UsurperCoda draw over it on every frame.
 */
package com.example.mymod.prototype.usurper.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Затемнение экрана в конце финала, поверх него — кода. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UsurperFinalePage {

    private UsurperFinalePage() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("usurper_finale_page", (gui, graphics, pt, w, h) -> draw(graphics, pt, w, h));
    }

    private static float smooth(double t) {
        float f = (float) Mth.m_14008_(t, 0.0, 1.0);
        return f * f * (3 - 2 * f);
    }

    private static void draw(GuiGraphics graphics, float pt, int w, int h) {
        double a = UsurperFinale.age(pt);
        // Black fades in over ages 559..573, holds, then fades out over 1003..1013. The alpha goes
        // in the top byte with RGB zero; for example, open 0.5 gives alpha 127.
        if (a >= 559) {
            float open = smooth((a - 559) / 14)
                    * (1 - smooth((a - 1003) / 10));
            if (open > 0.005f) graphics.m_280509_(0, 0, w, h, ((int) (open * 255f)) << 24);
        }
        // Drawn after the fill so the coda sits on top of the black.
        UsurperCoda.draw(graphics, pt, w, h);
    }
}
