package com.example.mymod.prototype.usurper.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Paints the colossus's health bar over a plain backdrop from the title screen and writes
 * the frames to disk, then closes the game.
 *
 * <p>Each pass steps a scripted life curve through ColossusLifeHud at one GUI scale and
 * captures screenshots at fixed ticks. Gated on FW_COLOSSUS_BAR_PREVIEW=&lt;dir&gt;, so it is
 * inert in normal play.
 */
@Mod.EventBusSubscriber(
        modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ColossusBarPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The title screen is set up again on resizes and returns to it, so the preview starts only
     * once per run.
     */
    private static boolean started;

    private ColossusBarPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String out = System.getenv("FW_COLOSSUS_BAR_PREVIEW");
        if (out == null || out.isBlank()) {
            return;
        }
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        // The screen change is handed to the client as a task rather than made inside the init
        // event.
        mc.m_6937_(() -> mc.m_91152_(new PreviewScreen(Path.of(out))));
    }

    /** Ticks at which a screenshot is taken. */
    private static final int[] SHOTS = {
        30, 41, 43, 47, 70, 110, 132, 136, 142, 152, 175
    };
    /** Render passes, one per Minecraft GUI scale. */
    private static final int[] SCALES = {3, 2};

    private static final float MAX = 100_000f;
    /**
     * The scripted life curve the passes step through.
     */
    private static float life(int t) {
        // Worked values: 81000 for ticks 40..43, 62000 to 79, 40000 to 84, then 18000 at 85
        // draining 200 per tick to 9200 at 129, and 0 from 130.
        if (t < 40) {
            return MAX;
        }
        if (t < 44) {
            return MAX * 0.81f;
        }
        if (t < 80) {
            return MAX * 0.62f;     // steady
        }
        if (t < 85) {
            return MAX * 0.40f;
        }
        if (t < 130) {
            return MAX * 0.18f - (t - 85) * 200f;   // steady drain
        }
        return 0f;                  // broken
    }

    private static final int END = 180;

    private static final class PreviewScreen extends Screen {
        private static final ResourceLocation WIDGETS =
                new ResourceLocation("textures/gui/widgets.png");

        private final Path out;
        private int pass = -1;
        private int tick;
        private int shot;
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Colossus bar preview"));
            this.out = out;
        }

        @Override
        protected void m_7856_() {
            // Later calls here come from resizes; starting a pass again would reset tick and skip
            // scales.
            if (pass >= 0) {
                return;     // a resize, not a fresh session
            }
            try {
                Files.createDirectories(out);
            } catch (IOException e) {
                // The run continues; each save then fails and is logged.
                LOGGER.error("Colossus bar preview cannot create {}", out, e);
            }
            nextPass();
        }

        private void nextPass() {
            pass++;
            if (pass >= SCALES.length) {
                LOGGER.info("Colossus bar preview finished: {}", out);
                f_96541_.m_91395_();
                return;
            }
            // Size the window to 1920x1080, set the GUI scale, then let Minecraft resize the
            // display so the screen is laid out again against the new canvas.
            Window win = f_96541_.m_91268_();
            if (win.m_85441_() != 1920 || win.m_85442_() != 1080) {
                win.m_166447_(1920, 1080);
            }
            f_96541_.f_91066_.m_231928_().m_231514_(SCALES[pass]);
            f_96541_.m_5741_();
            ColossusLifeHud.previewReset();
            tick = 0;
            shot = 0;
        }

        @Override
        public void m_86600_() {
            // Does nothing before the first pass, after the last, or while m_91265_ returns
            // non-null.
            if (pass < 0 || pass >= SCALES.length || f_96541_.m_91265_() != null) {
                return;
            }
            if (capture) {
                // The tick stays frozen, so the saved frame shows exactly the scheduled tick.
                return;     // hold frozen until the render pass that takes the shot
            }
            tick++;
            if (shot < SHOTS.length && tick == SHOTS[shot]) {
                capture = true;
            }
            if (tick >= END) {
                nextPass();
            }
        }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            if (pass < 0 || pass >= SCALES.length) {
                return;
            }
            // Backdrop: a sky gradient over a ground gradient.
            int w = f_96543_, h = f_96544_;
            g.m_280024_(0, 0, w, h * 2 / 3, 0xFF8FB8E8, 0xFFE8EEF2);
            g.m_280024_(0, h * 2 / 3, w, h, 0xFFD8CCB0, 0xFF8A7A5A);
            g.m_280218_(WIDGETS, w / 2 - 91, h - 22, 0, 0, 182, 22); // the survival hotbar, as drawn
            // Partial tick 0 on a capture frame keeps the bar at the whole tick being recorded.
            float pt = capture ? 0f : partialTick;
            // Bar anchor: above the hearts row, less the bar's own height.
            ColossusLifeHud.previewDraw(g, life(tick), MAX, tick >= 130, tick + pt,
                    w, h - 39 - 10);
            if (!capture) {
                return;
            }
            capture = false;
            g.m_280262_();      // draw the frame into the back buffer, THEN read it
            // Scale 3 at tick 47 gives s3_t047.png.
            String name = "s" + SCALES[pass] + "_t" + String.format("%03d", tick);
            try (NativeImage img = Screenshot.m_92279_(f_96541_.m_91385_())) {
                img.m_85066_(out.resolve(name + ".png"));
                LOGGER.info("Colossus bar preview saved {}", name);
            } catch (IOException e) {
                LOGGER.error("Colossus bar preview failed to save {}", name, e);
            }
            // Counted even when saving failed, so one bad write does not stall the remaining
            // shots.
            shot++;
        }

    }
}
