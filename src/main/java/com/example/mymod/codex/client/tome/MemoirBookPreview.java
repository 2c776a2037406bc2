/*
 * When the FW_MEMOIR_BOOK_PREVIEW environment variable holds a non-blank path, the first title
 * screen to finish initialising is swapped for a screen that records the memoir book animation as
 * numbered PNG frames. A static flag makes this swap happen at most once per run. After the swap,
 * the preview screen holds all capture state. On each render call it waits for overlays to clear
 * and for a settle count, draws the background, the book and the closing wash for the current age,
 * and saves the frame. It then advances the age by the step, and once age passes 500 it releases
 * the book and stops the client.
 */
package com.example.mymod.codex.client.tome;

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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Dev capture helper for the memoir book. When {@code FW_MEMOIR_BOOK_PREVIEW} names a directory,
 * the title screen is replaced by a preview that renders the book frame by frame into PNGs there
 * (advancing {@code FW_MEMOIR_BOOK_STEP} ticks per frame, default 2), then stops the client.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MemoirBookPreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One-shot guard shared by every event call, so later title screens (for example after
     * returning from the preview) never start a second capture.
     */
    private static boolean started;

    private MemoirBookPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv("FW_MEMOIR_BOOK_PREVIEW");
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Set before the screen is handed over, so any further Init.Post for a title screen is
        // ignored even if one fires before the preview appears.
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        // The preview is built with the path taken from the variable and handed to the client
        // inside a lambda.
        mc.m_6937_(() -> mc.m_91152_(new PreviewScreen(Path.of(dir))));
    }

    private static final class PreviewScreen extends Screen {
        private final Path out;
        private final int step;
        /**
         * Starts at 26 because the fade-in curve begins at t = 26, so frame 0 shows the book fully
         * transparent.
         */
        private int age = 26;
        private int frame;
        private int settle;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Memoir book preview"));
            this.out = out;
            int parsed;
            try {
                // A missing variable yields "2", and text that does not parse also falls back to
                // 2.
                parsed = Integer.parseInt(System.getenv().getOrDefault("FW_MEMOIR_BOOK_STEP", "2"));
            } catch (NumberFormatException ex) {
                parsed = 2;
            }
            // Clamped to at least 1, so "0" or "-5" become 1 and age always grows until the stop
            // check at 500 is reached.
            this.step = Math.max(1, parsed);
        }

        @Override
        protected void m_7856_() {
            try {
                // A failure is only logged; rendering still proceeds, and each frame's write then
                // fails and is logged on its own.
                Files.createDirectories(out);
            } catch (IOException ex) {
                LOGGER.error("Memoir book preview cannot create {}", out, ex);
            }
            // Capture at a fixed 1600x900 window size.
            Window window = this.f_96541_.m_91268_();
            if (window.m_85441_() != 1600 || window.m_85442_() != 900) {
                window.m_166447_(1600, 900);
            }
        }

        @Override
        public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partial) {
            // Wait until no overlay is showing, then 20 more frames, before capturing.
            if (f_96541_.m_91265_() != null || settle++ < 20) {
                return;
            }
            // With the default step of 2, frames are taken at ages 26, 28 … 500, which is 238
            // files (b_0000 to b_0237), before this branch ends the run.
            if (age > 500) {
                LOGGER.info("Memoir book preview finished: {} frames in {}", frame, out);
                MemoirBook.release();
                f_96541_.m_91395_();
                return;
            }
            double t = age;
            // The first factor ramps up over ages 26–46. The second dims to 0.3 over 430–480, and
            // the third fades out over 490–530. At age 500 the third factor is 1 − smooth(0.25) =
            // 1 − 0.15625 ≈ 0.84.
            float fade = smooth((t - 26.0) / 20.0) * (1f - 0.7f * smooth((t - 430.0) / 50.0))
                    * (1f - smooth((t - 460.0 - 30.0) / 40.0));
            // Rises smoothly from 0 at age 360 to 1 at age 460.
            float refusalGlow = smooth((t - 360.0) / 100.0);
            gg.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xFF4A4C50, 0xFF2A2B2E);
            gg.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x73000000);
            MemoirBook.draw(gg, t, fade, this.f_96543_, this.f_96544_, refusalGlow);
            // A bright cream wash fades in over the end of the sequence.
            float flash = smooth((t - 460.0) / 80.0);
            if (flash > 0.005f) {
                // flash × 255 becomes the alpha byte over a fixed colour. At age 500, flash =
                // smooth(0.5) = 0.5, giving alpha 127 (0x7F).
                gg.m_280509_(0, 0, this.f_96543_, this.f_96544_, ((int) (flash * 255f) << 24) | 0x00FFFCF2);
            }
            gg.m_280262_();
            try (NativeImage shot = Screenshot.m_92279_(this.f_96541_.m_91385_())) {
                // Files are named by frame counter, zero-padded to four digits (b_0000.png,
                // b_0001.png …), so they sort in capture order.
                shot.m_85066_(out.resolve(String.format("b_%04d.png", frame)));
            } catch (IOException ex) {
                LOGGER.error("Memoir book preview failed at {}", age, ex);
            }
            LOGGER.info("Memoir book preview frame {} age {}", frame, age);
            frame++;
            // Age advances only after a frame has been attempted, so a failed write still moves
            // the sequence on.
            age += step;
        }

        /**
         * Smoothstep: input clamped to [0,1], then 3x² − 2x³. Values ≤ 0 give 0, values ≥ 1 give
         * 1, and 0.5 maps to 0.5.
         */
        private static float smooth(double t) {
            float clamped = (float) Math.max(0.0, Math.min(1.0, t));
            return clamped * clamped * (3f - 2f * clamped);
        }
    }
}
