/*
 * Runs an opt-in sequence of boss bar screenshots. The screen-init handler acts once, on a title
 * screen, and only when the output variable is non-blank; it then hands a Sheet to the client. The
 * Sheet builds and filters its shot list in the constructor, loads backdrops and sets up the first
 * shot on its first setup call, and then alternates: ticks count up `waited` until they raise
 * `capture`, and the next render saves the image and calls next(). next() resizes the window and
 * sets the scale for each shot, and after the last one it logs and calls the client's shutdown
 * method.
 */
package com.example.mymod.unsetting.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Opt-in local visual harness. When FW_BOSSBAR_PREVIEW is set, the first title screen is
 * replaced by a sheet that renders sample boss bars at several window sizes and GUI scales
 * and writes screenshots to the given directory, then closes the game.
 * FW_BOSSBAR_PREVIEW_ONLY limits the shots to names containing its value; FW_BOSSBAR_BACKDROP
 * lists comma-separated images drawn behind the bars. Without the variable this class stays inert.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UnsettingBarPreview {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Static, so it lasts for the whole run and any later title screen is ignored.
     */
    private static boolean started;

    private UnsettingBarPreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String out = System.getenv("FW_BOSSBAR_PREVIEW");
        if (out == null || out.isBlank()) return;
        // Set before the swap is scheduled, so another title-screen init while that task is
        // pending cannot queue a second Sheet.
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        // The Sheet is not opened inside the init handler; the swap is passed to the client as a
        // runnable.
        mc.m_6937_(() -> mc.m_91152_(new Sheet(Path.of(out))));
    }

    private static final class Sheet extends Screen {
        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        private final List<ResourceLocation> backdrops = new ArrayList<>();
        private final List<int[]> backdropSizes = new ArrayList<>();
        /**
         * -1 means not set up yet. The first next() makes it 0, and a value past the end means
         * every shot is done.
         */
        private int index = -1;
        /**
         * Ticks since the current shot began; next() resets it, and render reads it to choose
         * which health value to draw.
         */
        private int waited;
        /**
         * Raised by the tick method and cleared by render, so each flag leads to exactly one saved
         * image.
         */
        private boolean capture;

        Sheet(Path out) {
            super(Component.m_237113_("Boss bar preview"));
            this.out = out;
            // Six bars in total: three single-part champion bars and one bar for each of the three
            // king phases.
            List<Entry> all = List.of(
                    champion(UnsettingBossBar.FOX, "huguan", 0.82F, 0.12F),
                    champion(UnsettingBossBar.MOON, "yueshen", 0.58F, 0.16F),
                    champion(UnsettingBossBar.GUARD, "jinjun", 0.19F, 0.10F),
                    king(0, 0.70F, 0.14F, false),
                    king(1, 0.42F, 0.10F, false),
                    king(2, 0.63F, 0.12F, false));
            // Edge values: an empty held bar, a full bar, and bars near full and near empty with
            // no lost share.
            List<Entry> ends = List.of(
                    king(0, 0.00F, 0.00F, true),
                    champion(UnsettingBossBar.FOX, "huguan", 1.00F, 0.00F),
                    king(2, 0.96F, 0.00F, false),
                    champion(UnsettingBossBar.MOON, "yueshen", 0.08F, 0.00F));
            List<Entry> two = List.of(
                    king(0, 0.55F, 0.10F, false),
                    champion(UnsettingBossBar.GUARD, "jinjun", 0.71F, 0.08F));
            String only = System.getenv("FW_BOSSBAR_PREVIEW_ONLY");
            for (Shot s : List.of(
                    new Shot("01_all_s5", 2560, 1440, 5, 0, all),
                    new Shot("02_all_busy_s5", 2560, 1440, 5, 1, all),
                    new Shot("03_all_s2", 1920, 1080, 2, 0, all),
                    new Shot("04_ends_s5", 2560, 1440, 5, 0, ends),
                    new Shot("05_pair_s4", 1920, 1080, 4, 2, two))) {
                // Matching is by substring. For example, "s5" keeps 01, 02 and 04. A value that
                // matches no name leaves the list empty, and the first next() ends the run at
                // once.
                if (only == null || only.isBlank() || s.name().contains(only)) shots.add(s);
            }
        }

        @Override
        protected void m_7856_() {
            // Any later call returns here, so backdrops load only once and next() does not run
            // again, which would skip a shot.
            if (index >= 0) return;
            try {
                Files.createDirectories(out);
            } catch (IOException e) {
                // Only logged; each save into the missing directory will then fail and be logged
                // as well.
                LOG.error("Boss bar preview cannot create {}", out, e);
            }
            String backdrop = System.getenv("FW_BOSSBAR_BACKDROP");
            if (backdrop != null) {
                int n = 0;
                for (String path : backdrop.split(",")) {
                    if (path.isBlank()) continue;
                    try (InputStream stream = Files.newInputStream(Path.of(path.trim()))) {
                        NativeImage image = NativeImage.m_85058_(stream);
                        // n only advances after an image has decoded, so ids stay consecutive even
                        // when some paths fail. Sizes and ids are appended in the same order, so
                        // index i matches in both lists.
                        ResourceLocation id = new ResourceLocation("fantasyweapons", "bar_preview_backdrop_" + (n++));
                        backdropSizes.add(new int[]{image.m_84982_(), image.m_85084_()});
                        f_96541_.m_91097_().m_118495_(id, new DynamicTexture(image));
                        backdrops.add(id);
                    } catch (IOException e) {
                        LOG.error("Boss bar preview cannot read {}", path, e);
                    }
                }
            }
            next();
        }

        @Override
        public void m_86600_() {
            // No counting before setup, after the last shot, or while that client method returns
            // non-null.
            if (index < 0 || index >= shots.size() || f_96541_.m_91265_() != null) return;
            // From tick 30 render draws the final health, and tick 36 raises the capture, which
            // leaves six ticks for the bar to settle.
            if (++waited >= 36) capture = true;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= shots.size()) return;
            Shot shot = shots.get(index);
            if (!backdrops.isEmpty()) {
                // Clamped to the images that loaded. For example, shot 05 asks for backdrop 2, but
                // with only one image it uses 0.
                int i = Math.min(shot.backdrop(), backdrops.size() - 1);
                int[] size = backdropSizes.get(i);
                // Draws the whole source image stretched over the full screen.
                graphics.m_280411_(backdrops.get(i), 0, 0, f_96543_, f_96544_, 0.0F, 0.0F, size[0], size[1], size[0], size[1]);
            } else {
                // Without images, the top two thirds and the bottom third get separate fills.
                graphics.m_280024_(0, 0, f_96543_, f_96544_ * 2 / 3, 0xFFE9E2C8, 0xFFCFC6A6);
                graphics.m_280509_(0, f_96544_ * 2 / 3, f_96543_, f_96544_, 0xFF5E7F3A);
            }
            int y = 6;
            for (int i = 0; i < shot.bars().size(); i++) {
                Entry entry = shot.bars().get(i);
                // Early frames include the lost share so the bar animates down before the capture.
                float health = waited < 30 ? Math.min(1F, entry.left() + entry.lost()) : entry.left();
                // Appending the index to the shot name gives each bar in a shot a distinct id.
                UnsettingBossBar.draw(graphics, f_96547_, shot.name() + i, entry.style(),
                        Component.m_237115_(entry.title()), Component.m_237115_(entry.subtitle()),
                        health, entry.parts(), entry.part(), entry.held(), f_96543_, y);
                // Rows are 40 apart when a shot has more than four bars and 48 otherwise. The
                // six-bar "all" list puts its bars at y = 6, 46, …, 206.
                y += 40 + (shot.bars().size() > 4 ? 0 : 8);
            }
            // The capture comes after the bars are drawn, so the saved frame includes them.
            if (!capture) return;
            capture = false;
            graphics.m_280262_();
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOG.info("Boss bar preview saved {}", shot.name());
            } catch (IOException e) {
                // The run advances even when a save fails, so one bad file does not stall the
                // sheet.
                LOG.error("Boss bar preview failed to save {}", shot.name(), e);
            }
            next();
        }

        private void next() {
            index++;
            waited = 0;
            if (index >= shots.size()) {
                LOG.info("Boss bar preview finished: {}", out);
                f_96541_.m_91395_();
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // The window is only resized when its size differs from the shot's.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            f_96541_.f_91066_.m_231928_().m_231514_(shot.scale());
            f_96541_.m_5741_();
        }

        @Override
        public void m_280273_(GuiGraphics graphics) {
            // The sheet draws its own backdrop.
        }
    }

    /**
     * `backdrop` is the preferred image index, and render clamps it; `scale` is applied in next().
     */
    private record Shot(String name, int width, int height, int scale, int backdrop, List<Entry> bars) {}

    /**
     * `left` is the health fraction shown at capture and `lost` is the extra share drawn during
     * the early frames. `parts` and `part` give the segment count and which segment is current.
     */
    private record Entry(UnsettingBossBar.Style style, String title, String subtitle, float left, float lost,
                         int parts, int part, boolean held) {}

    /**
     * Both translation keys are built from `name`, and the bar has a single part that is never
     * held.
     */
    private static Entry champion(UnsettingBossBar.Style style, String name, float left, float lost) {
        return new Entry(style, "entity.fantasyweapons.legion_commander." + name,
                "hud.fantasyweapons.siege.stage." + name, left, lost, 1, 0, false);
    }

    /**
     * Phase 0 uses MAN and 1 uses CHOSEN; any other value uses CALAMITY. The bar always has three
     * parts with `part` equal to the phase, so king(2, …) is CALAMITY on part 2.
     */
    private static Entry king(int phase, float left, float lost, boolean held) {
        UnsettingBossBar.Style style = phase == 0 ? UnsettingBossBar.MAN
                : phase == 1 ? UnsettingBossBar.CHOSEN : UnsettingBossBar.CALAMITY;
        return new Entry(style, "hud.fantasyweapons.usurper.title",
                "hud.fantasyweapons.usurper.phase." + phase, left, lost, 3, phase, held);
    }
}
