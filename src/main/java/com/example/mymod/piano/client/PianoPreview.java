/*
 * Runs a scripted screenshot pass when the FW_PIANO_PREVIEW environment variable names a
 * directory. The first title-screen init queues one task that passes 1280×720 to the window, syncs
 * a fixed list of sheet names, shows a sheet toast, stages the first scene and opens PianoScreen.
 * While that screen is showing, the title panorama is drawn first. Every 30 counted frames one
 * screenshot is saved for the current scene and the next scene is staged; after the last one
 * previewAges is cleared and mc.m_91395_() is called. A render-tick hook saves one extra toast
 * screenshot during the first scene.
 */
package com.example.mymod.piano.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * 开发用自动预览：设置 {@code FW_PIANO_PREVIEW=&lt;目录&gt;} 时，在标题画面打开琴界面（背景为标题全景图），
 * 依次切换一组场景并截图保存到该目录，然后关闭游戏。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads. If it is null or blank, started never becomes true, so every
     * hook below does nothing.
     */
    private static final String DIR = System.getenv("FW_PIANO_PREVIEW");
    private static final PanoramaRenderer PANORAMA = new PanoramaRenderer(TitleScreen.f_96716_);
    /**
     * ages goes unchanged into PianoClient.previewAges, and tonic, octave and dynamic go to
     * PianoScreen.preview.
     */
    private record Scene(String name, int scale, int tonic, int octave, int dynamic, boolean pedal,
                         Map<Integer, Float> ages) {
    }

    private static final Scene[] SCENES = {
            new Scene("idle_c_scale2", 2, 0, 0, 3, false, Map.of()),
            new Scene("b_major_scale2", 2, 11, 0, 3, true, Map.of(47, 0.0f, 59, 0.0f,
                    63, 0.06f, 66, 0.14f, 71, 0.30f, 73, 0.55f, 75, 0.85f,
                    67, 0.10f)),
            new Scene("b_major_scale3", 3, 11, 0, 3, true, Map.of(47, 0.0f, 59, 0.0f,
                    63, 0.06f, 66, 0.14f, 71, 0.30f, 73, 0.55f, 75, 0.85f,
                    67, 0.10f)),
            new Scene("eflat_up_scale2", 2, 3, 1, 4, false, Map.of(87, 0.20f, 91, 0.0f)),
    };

    /**
     * started stops later title-screen inits from running the setup again. shot indexes SCENES.
     * frames counts renders since the last screenshot and is also read by onFrameEnd.
     */
    private static boolean started;
    private static int shot;
    private static int frames;

    private PianoPreview() {
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (DIR == null || DIR.isBlank() || started
                || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            mc.m_91268_().m_166447_(1280, 720);
            PianoSheetsClient.sync(List.of("canon_in_d", "trial_b_major", "fur_elise",
                    "clair_de_lune", "moon_lamp"));
            // 同时弹出一条乐谱提示，供截图检查
            mc.m_91300_().m_94922_(new PianoSheetToast("moon_lamp"));
            // The first scene is staged before the screen opens, so its settings apply from the
            // first frame.
            stage(mc, SCENES[0]);
            mc.m_91152_(new PianoScreen());
        });
    }

    private static void stage(Minecraft mc, Scene scene) {
        // Passes the scene's scale into an option and calls m_5741_, then pushes tonic, octave,
        // dynamic, ages and pedal into the static preview hooks.
        mc.f_91066_.m_231928_().m_231514_(scene.scale());
        mc.m_5741_();
        PianoScreen.preview(scene.tonic(), scene.octave(), scene.dynamic());
        PianoClient.previewAges = scene.ages();
        PianoClient.previewPedal = scene.pedal();
    }

    @SubscribeEvent
    public static void onRenderPre(ScreenEvent.Render.Pre event) {
        if (started && event.getScreen() instanceof PianoScreen) {
            // Drawn in the pre-render event so the panorama lies behind the piano screen, at full
            // alpha.
            PANORAMA.m_110003_(event.getPartialTick(), 1.0f);
        }
    }

    /** 第一个场景渲染满 20 帧后，额外截一张带提示 toast 的图（只截一次）。 */
    private static boolean toastShot;

    @SubscribeEvent
    public static void onFrameEnd(TickEvent.RenderTickEvent event) {
        // frames is only incremented by onRender and reset at each shot, so this fires once,
        // between frame 20 and frame 29 of the first scene, before that scene's own screenshot at
        // 30.
        if (event.phase != TickEvent.Phase.END || !started
                || toastShot || shot != 0 || frames < 20) {
            return;
        }
        toastShot = true;
        Minecraft mc = Minecraft.m_91087_();
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            Path out = Path.of(DIR);
            Files.createDirectories(out);
            image.m_85066_(out.resolve("piano_toast.png"));
        } catch (IOException e) {
            LOGGER.error("Piano preview failed", e);
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!started || !(event.getScreen() instanceof PianoScreen)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91265_() != null) {
            return; // 加载遮罩显示期间不截
        }
        // Frames drawn while the overlay is up are not counted toward this wait.
        if (++frames < 30) {
            return; // 等若干帧让画面稳定
        }
        frames = 0;
        event.getGuiGraphics().m_280262_(); // 先把 GUI 批次画完再截图
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            Path out = Path.of(DIR);
            Files.createDirectories(out);
            image.m_85066_(out.resolve("piano_" + SCENES[shot].name() + ".png"));
        } catch (IOException e) { LOGGER.error("Piano preview failed", e);
        }
        // After the last scene previewAges is reset to null, while previewPedal keeps the last
        // scene's value.
        if (++shot >= SCENES.length) {
            LOGGER.info("Piano preview finished: {}", DIR);
            PianoClient.previewAges = null;
            mc.m_91395_();
            return;
        }
        Scene scene = SCENES[shot];
        // The next scene is staged in a queued task, and since frames was reset above, it gets its
        // own 30-frame wait.
        mc.m_6937_(() -> stage(mc, scene));
    }
}
