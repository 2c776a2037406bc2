package com.example.mymod.gentleman.client;

import com.example.mymod.client.Comfort;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanSounds;
import com.example.mymod.gentleman.GentlemanStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The dread layer in the Gentleman arena: the heartbeat during the defense
 * phase, the edge vignettes that pulse with it, and the flash during the
 * response phase.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanDread {

    /** Length of the hush, in ticks. */
    public static final int HUSH_TICKS = 60;

    // Beats are scheduled in game ticks.
    private static long nextBeat = Long.MIN_VALUE;
    /**
     * Starts far in the past, so beat() returns 0 until the first heartbeat.
     */
    private static long beatAt = Long.MIN_VALUE / 2;

    private GentlemanDread() {}

    /**
     * How strongly the last heartbeat is felt right now, 0..1: a thump that
     * decays exponentially, plus a fainter second thump five ticks later.
     * Zero before the beat and more than 40 ticks after it.
     */
    static float beat() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return 0;
        // Adding the partial tick keeps the decay smooth between ticks.
        float age = mc.f_91073_.m_46467_() + mc.m_91296_() - beatAt;
        if (age < 0 || age > 40) return 0;
        // At age 0 this is 1. At age 5 it is about 0.19 plus 0.6 from the echo, so 0.79. The sum
        // is capped at 1.
        float beat = (float) Math.exp(-age / 3f)
                + (age >= 5 ? 0.6f * (float) Math.exp(-(age - 5) / 3f) : 0f);
        return Math.min(beat, 1f);
    }

    /** Whether the hush holds at this phase tick: from tick 3540 of the defense phase on. */
    static boolean hushed(GentlemanRun.Phase phase, float phaseTicks) {
        // Both the heartbeat and the vignettes use this, so they fall silent together.
        return phase == GentlemanRun.Phase.DEFENSE && phaseTicks >= 3540.0F;
    }

    // ---- the beat ----

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        GentlemanStatePacket state = GentlemanHud.state();
        boolean play = mc.f_91073_ != null && state.active()
                && state.phaseValue() == GentlemanRun.Phase.DEFENSE
                && mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION);
        if (!play) {
            // Resetting here makes the first beat after re-entering the defense phase play at
            // once.
            nextBeat = Long.MIN_VALUE;
            return;
        }
        long now = mc.f_91073_.m_46467_();
        float act1 = now - state.phaseStart();
        float loom = GentlemanSkyTimeline.at(GentlemanRun.Phase.DEFENSE, act1).loom();
        if (loom <= 0.02f || hushed(GentlemanRun.Phase.DEFENSE, act1)) return;
        // This also catches a world clock that has moved back, leaving nextBeat more than 60 ticks
        // ahead.
        if (nextBeat == Long.MIN_VALUE || nextBeat > now + 60) nextBeat = now;
        if (now < nextBeat) return;
        // Volume rises from 0.3 to 0.9 and pitch from 0.85 to 1.05 as loom grows. There is no
        // attenuation.
        mc.m_91106_().m_120367_(new SimpleSoundInstance(GentlemanSounds.HEARTBEAT.get().m_11660_(),
                SoundSource.RECORDS, 0.3f + 0.6f * loom, 0.85f + 0.20f * loom,
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE,
                0.0D, 0.0D, 0.0D, true));
        beatAt = now;
        // The interval shrinks from 26 ticks at loom 0 to 11 at loom 1. At loom 0.5 it is 18.5,
        // which rounds to 19.
        nextBeat = now + Math.round(Mth.m_14179_(loom, 26f, 11f));
    }

    // ---- the vignettes and the flash ----

    static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        GentlemanStatePacket state = GentlemanHud.state();
        if (mc.f_91073_ == null || !state.active()
                || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) return;
        GentlemanRun.Phase phase = state.phaseValue();
        // Adding the partial tick lets the vignette and flash move smoothly between ticks.
        float phaseTicks = (mc.f_91073_.m_46467_() - state.phaseStart()) + partialTick;
        boolean hushed = hushed(phase, phaseTicks);

        float mouth; // how much of the vignette to paint at all
        if (phase == GentlemanRun.Phase.DEFENSE) {
            mouth = GentlemanSkyTimeline.at(phase, phaseTicks).loom();
        } else if (phase == GentlemanRun.Phase.RESPONSE) {
            // The vignette eases out early in the response; the flash comes at tick 240.
            mouth = 1f - GentlemanSkyTimeline.smooth((phaseTicks - 10f) / 110f);
            // The flash is drawn before the mouth check, so it still shows after the vignette has
            // gone.
            flash(g, sw, sh, phaseTicks - 240f);
        } else {
            return;
        }
        if (mouth <= 0.01f) return;

        // One drum under both vignettes, so the heartbeat and the edges can't disagree.
        float drum = 0f;
        // There is no beat during the hush or the response phase. The edges then sit at half of
        // mouth.
        if (!hushed && phase == GentlemanRun.Phase.DEFENSE) drum = beat();
        // This is mouth × 0.50 at rest, up to mouth × 0.78 on a full beat.
        float pulse = mouth * (0.50f + 0.28f * drum);

        HudPainter p = HudPainter.begin(g, false);
        // A wide dark-red vignette, then a narrower brighter one; both swell on the beat.
        edges(p, sw, sh, 0.30f, 0.24f, 0x120204, pulse);
        edges(p, sw, sh, 0.12f, 0.09f, 0x5A0810, pulse * (0.35f + 0.40f * drum));
        p.end();
    }

    private static void flash(GuiGraphics g, int sw, int sh, float t) {
        // The flash lasts ticks 0 to 9. Its alpha falls linearly from 0.42 to 0 before
        // Comfort.flash is applied.
        if (t < 0 || t > 9) return;
        float a = Comfort.flash(0.42f * (1.0f - t / 9f));
        HudPainter p = HudPainter.begin(g, false);
        p.rect(0, 0, sw, sh, 0xFFF1D6, a);
        p.end();
    }

    /** One vignette at the four screen edges, opacity fading inward. */
    private static void edges(HudPainter p, float w, float h, float vWeight, float hWeight,
                              int rgb, float visibility) {
        float top = h * vWeight;
        float side = w * hWeight;
        // Each quad is at full visibility on the screen edge and clear at its inner edge. Corners
        // get two overlapping quads, so they read darker.
        p.quad(0, 0, rgb, visibility, w, 0, rgb, visibility, w, top, rgb, 0, 0, top, rgb, 0);
        p.quad(0, h - top, rgb, 0, w, h - top, rgb, 0, w, h, rgb, visibility, 0, h, rgb, visibility);
        p.quad(0, 0, rgb, visibility, side, 0, rgb, 0, side, h, rgb, 0, 0, h, rgb, visibility);
        p.quad(w - side, 0, rgb, 0, w, 0, rgb, visibility, w, h, rgb, visibility, w - side, h, rgb, 0);
    }

}
