/*
 * Runs only when the FW_OPTIONS_PREVIEW environment variable names a directory. On the first
 * title-screen init it opens ModOptionsScreen with that title screen as parent. It then saves one
 * PNG of the screen every 30 rendered frames and moves on to the next GUI scale in SCALES. The
 * static started, shot and frames fields carry this sequence across events. Once a PNG has been
 * attempted for all three scales, it logs completion and calls m_91395_.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** When FW_OPTIONS_PREVIEW is set, saves screenshots of the options screen at several GUI scales and then quits. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ModOptionsPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads. Null or blank disables both handlers, because onRender also
     * needs started and only onInit sets it.
     */
    private static final String DIR = System.getenv("FW_OPTIONS_PREVIEW");
    private static final int[] SCALES = {2, 3, 4};
    /**
     * Set once and never cleared here, so the sequence runs at most once per process.
     */
    private static boolean started;
    /**
     * Index into SCALES of the scale being captured; it also names the output file, e.g. shot 1
     * writes options_scale3.png.
     */
    private static int shot;
    /**
     * Counts frames since the last capture. It is reset to zero after each capture, so every scale
     * gets the same wait.
     */
    private static int frames;

    private ModOptionsPreview() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (DIR == null || DIR.isBlank() || started || !(event.getScreen() instanceof TitleScreen parent)) {
            return;
        }
        // Set before the deferred lambda runs, so a later title-screen init cannot queue the setup
        // a second time.
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_6937_(() -> {
            minecraft.m_91268_().m_166447_(1280, 720);
            scale(minecraft, SCALES[0]);
            minecraft.m_91152_(new ModOptionsScreen(parent));
        });
    }

    private static void scale(Minecraft minecraft, int guiScale) {
        minecraft.f_91066_.m_231928_().m_231514_(guiScale);
        minecraft.m_5741_();
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!started || !(event.getScreen() instanceof ModOptionsScreen)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Because of short-circuiting, frames only increments on renders where m_91265_ returns
        // null. The capture happens on the 30th such render.
        if (minecraft.m_91265_() != null || ++frames < 30) {
            return;
        }
        frames = 0;
        event.getGuiGraphics().m_280262_();
        // try-with-resources closes the image even when writing throws. An IOException is only
        // logged and shot still advances, so a failed scale is not retried.
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            Path path = Path.of(DIR);
            Files.createDirectories(path);
            image.m_85066_(path.resolve("options_scale" + SCALES[shot] + ".png"));
        } catch (IOException e) {
            LOGGER.error("Options preview failed", e);
        }
        // After the third capture shot reaches 3 and the sequence ends here. Otherwise the next
        // scale is applied and the 30-frame wait starts again.
        if (++shot >= SCALES.length) {
            LOGGER.info("Options preview finished: {}", DIR);
            minecraft.m_91395_();
            return;
        }
        int guiScale = SCALES[shot];
        minecraft.m_6937_(() -> scale(minecraft, guiScale));
    }
}
