/*
 * Runs a one-shot screenshot pass over the scenes in YingJieFxScenes.all(), started the first time
 * a TitleScreen initializes while FW_YINGJIE_FX_PREVIEW names a directory. Stage walks the list
 * one scene at a time. Ticks count settling time and set a capture flag, and the next render draws
 * the backdrop, the scene and its label, then saves the frame as a PNG and advances. World scenes
 * build their own projection and camera rotation, draw Solid ground and figures camera-relative,
 * then run the scene's YingJieBrush callback. HUD scenes draw over a ground band and a crosshair.
 * After the last scene, Stage logs a summary and calls m_91395_.
 */
package com.example.mymod.YingJie.client.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Review harness for the Ying Jie effects: opens from the title screen, draws every selected
 * scene against its own backdrop, and records each frame to {@code <out>/<scene-name>.png}.
 *
 * <p>Enabled by setting {@code FW_YINGJIE_FX_PREVIEW} to an output directory.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieFxPreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set before the screen opens, so later title-screen inits in the same process never start a
     * second run.
     */
    private static boolean started;

    private YingJieFxPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv("FW_YINGJIE_FX_PREVIEW");
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // The screen switch is handed to m_6937_ as a task rather than done inside the init event
        // handler.
        minecraft.m_6937_(() -> minecraft.m_91152_(new Stage(Path.of(dir))));
    }

    /** Backdrop palette: sky gradient and ground checker colours. */
    public enum Sky {
        /**
         * Each constant is top, horizon, groundA, groundB as 0xRRGGBB with no alpha; callers OR in
         * 0xFF000000 where needed.
         */
        DAY(0x7EA7D8, 0xC9DDF0, 0x5E7A45, 0x55703F),
        DUSK(0x2C3A66, 0xD98E6A, 0x4A4F3C, 0x424635),
        NIGHT(0x070B18, 0x1B2440, 0x1E2626, 0x1A2121);

        final int top;
        final int horizon;
        final int groundA;
        final int groundB;

        Sky(int top, int horizon, int groundA, int groundB) {
            this.top = top;
            this.horizon = horizon;
            this.groundA = groundA;
            this.groundB = groundB;
        }
    }

    /** A blocky stand-in figure, drawn as untextured boxes. */
    public record Body(Vec3 feet, double height, int rgb) {
    }

    /**
     * One frame under review. World scenes set {@code world}; HUD scenes set {@code hud}.
     */
    public record Scene(String name, Vec3 camera, Vec3 target, double fov, Sky sky,
            List<Body> bodies, Consumer<YingJieBrush> world, Consumer<GuiGraphics> hud) {

        /** A world-space scene; the camera looks from {@code camera} toward {@code target}. */
        public static Scene world(String name, Vec3 camera, Vec3 target, Sky sky,
                List<Body> bodies, Consumer<YingJieBrush> world) {
            // World scenes always use a 70-degree field of view and leave hud null, which is how
            // render picks the world path.
            return new Scene(name, camera, target, 70.0, sky, bodies, world, null);
        }

        /** A HUD scene; {@code hud} draws over a flat ground band and a crosshair. */
        public static Scene hud(String name, Sky sky, Consumer<GuiGraphics> hud) {
            return new Scene(name, new Vec3(0, 1.62, 0), new Vec3(0, 1.4, 10), 70.0,
                    sky, List.of(), null, hud);
        }
    }

    /** Shows the scenes one at a time and captures each after a few ticks of settling. */
    private static final class Stage extends Screen {

        private final Path out;
        private final List<Scene> scenes = new ArrayList<>();
        /**
         * -1 means not started; m_7856_ can run again, and this guard keeps it from restarting the
         * run or skipping a scene.
         */
        private int index = -1;
        private int settle;
        /**
         * Set by the tick handler and cleared by render, so the saved image is always a fully
         * drawn frame.
         */
        private boolean capture;

        Stage(Path out) {
            super(Component.m_237113_("Ying Jie FX preview"));
            this.out = out;
            // FW_YINGJIE_FX_ONLY narrows the run to scenes whose name contains any of the
            // comma-separated tokens.
            String only = System.getenv("FW_YINGJIE_FX_ONLY");
            for (Scene scene : YingJieFxScenes.all()) {
                // A blank or unset filter keeps every scene; "luo,spear" keeps any scene whose
                // name contains either token.
                if (only != null && !only.isBlank() && !matches(scene.name(), only)) {
                    continue;
                }
                scenes.add(scene);
            }
        }

        private static boolean matches(String name, String filter) {
            for (String token : filter.split(",")) {
                // Tokens are trimmed and blank ones skipped, so "luo, ,spear" behaves like
                // "luo,spear"; matching is case-sensitive substring.
                if (!token.isBlank() && name.contains(token.trim())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void m_7856_() {
            if (index >= 0) {
                return;
            }
            try {
                // A failure is only logged; the run still proceeds, and each later save failure is
                // logged on its own.
                Files.createDirectories(out);
            } catch (IOException e) {
                LOGGER.error("Ying Jie preview cannot create {}", out, e);
            }
            next();
            // Fixed capture size.
            f_96541_.m_91268_().m_166447_(1280, 720);
        }

        @Override
        public void m_86600_() {
            // No settling is counted while m_91265_ returns non-null, or once index is past the
            // last scene.
            if (index < 0 || index >= scenes.size() || f_96541_.m_91265_() != null) {
                return;
            }
            // The first scene waits longer before it is captured.
            if (++settle >= (index == 0 ? 20 : 3)) {
                capture = true;
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= scenes.size()) {
                return;
            }
            Scene scene = scenes.get(index);
            // Sky gradient backdrop behind the scene.
            graphics.m_280024_(0, 0, this.f_96543_, this.f_96544_,
                    0xFF000000 | scene.sky().top, 0xFF000000 | scene.sky().horizon);
            graphics.m_280262_();
            if (scene.world() != null) {
                drawWorld(scene);
            } else if (scene.hud() != null) {
                drawHudBackdrop(graphics, scene);
                scene.hud().accept(graphics);
            }
            graphics.m_280262_();
            // Clearing depth here lets the label draw over anything the scene wrote to the depth
            // buffer.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
            // Label every frame with its scene name.
            graphics.m_280056_(f_96547_, scene.name(), 6, 6, 0xB0FFFFFF, true);
            // The capture follows the label, so every PNG carries its scene name.
            if (!capture) {
                return;
            }
            capture = false;
            graphics.m_280262_();
            // Try-with-resources closes the NativeImage whether or not writing succeeds; the file
            // name is the scene name plus ".png".
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(scene.name() + ".png"));
                LOGGER.info("Ying Jie preview saved {}", scene.name());
            } catch (IOException e) {
                LOGGER.error("Ying Jie preview failed to save {}", scene.name(), e);
            }
            // Advances even after a failed save, so one bad scene cannot stall the run.
            next();
        }

        private void next() {
            index++;
            settle = 0;
            // Past the last scene, index equals scenes.size(), and both tick and render return
            // early from then on.
            if (index >= scenes.size()) {
                LOGGER.info("Ying Jie preview finished: {} scenes in {}", scenes.size(), out);
                f_96541_.m_91395_();
            }
        }

        /** Ground band and a crosshair behind HUD scenes. */
        private void drawHudBackdrop(GuiGraphics graphics, Scene scene) {
            // The ground band starts 11/20 of the way down; for a height of 720 it starts at 396.
            graphics.m_280509_(0, f_96544_ * 11 / 20, f_96543_, f_96544_, 0xFF000000 | scene.sky().groundA);
            // The crosshair is two 2-by-10 bars crossing at the screen centre.
            graphics.m_280509_(f_96543_ / 2 - 1, f_96544_ / 2 - 5, f_96543_ / 2 + 1, f_96544_ / 2 + 5, 0xC0FFFFFF);
            graphics.m_280509_(f_96543_ / 2 - 5, f_96544_ / 2 - 1, f_96543_ / 2 + 5, f_96544_ / 2 + 1, 0xC0FFFFFF);
        }

        private void drawWorld(Scene scene) {
            Window window = f_96541_.m_91268_();
            Vec3 camera = scene.camera();
            // Example: forward (0, 0, 1) gives yaw 0 and forward (1, 0, 0) gives yaw -90. Pitch is
            // minus asin of the y component, with y clamped to [-1, 1] so rounding cannot leave
            // asin's domain.
            Vec3 forward = scene.target().m_82546_(camera).m_82541_();
            float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
            float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, forward.f_82480_))));

            // Restored at the end of drawWorld, with the model-view push below popped there too,
            // so the GUI label drawn after it uses the screen's own matrices.
            RenderSystem.backupProjectionMatrix();
            Matrix4f projection = new Matrix4f().perspective(
                    (float) Math.toRadians(scene.fov()),
                    (float) window.m_85441_() / Math.max(1, window.m_85442_()), 0.05F, 1024.0F);
            RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
            PoseStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.m_85836_();
            modelViewStack.m_166856_();
            RenderSystem.applyModelViewMatrix();
            // Depth starts fresh so the solids and effects are not tested against anything drawn
            // before.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

            // Geometry is fed camera-relative; the view stack only carries the camera rotation.
            PoseStack view = new PoseStack();
            view.m_252781_(Axis.f_252529_.m_252977_(pitch));
            // Pitch is applied before yaw + 180, which matches the usual camera rotation order so
            // the target ends up in front of the view.
            view.m_252781_(Axis.f_252436_.m_252977_(yaw + 180));
            // Solids are flushed first, so the brush's effects composite over the finished ground
            // and figures.
            Solid.draw(view.m_85850_().m_252922_(), camera, scene);

            YingJieBrush brush = YingJieBrush.begin(view, camera);
            scene.world().accept(brush);
            brush.finish();

            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * Opaque, flat-shaded, untextured stand-ins for a ground plane and figures.
     */
    private static final class Solid {

        /**
         * Solids use a private RenderType and buffer source, so their batch is ended independently
         * of the game's shared buffers.
         */
        private static final RenderType TYPE = Types.stage();
        /**
         * A 1 << 16 byte BufferBuilder for TYPE, plus a 1 << 8 fallback builder for any other
         * type.
         */
        private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
                Map.of(TYPE, new BufferBuilder(1 << 16)), new BufferBuilder(1 << 8));

        static void draw(Matrix4f pose, Vec3 camera, Scene scene) {
            VertexConsumer consumer = BUFFERS.m_6299_(TYPE);
            // A checkerboard of unit cells around the camera.
            int radius = 36;
            // Flooring matters for negative coordinates: -0.5 becomes -1, where a plain cast would
            // give 0.
            int cx = (int) Math.floor(camera.f_82479_);
            int cz = (int) Math.floor(camera.f_82481_);
            for (int x = cx - radius; x < cx + radius; x++) {
                for (int z = cz - radius; z < cz + radius; z++) {
                    // Cells fill y from -1 to 0, so the ground's top face lies at y = 0. `x + z &
                    // 1` parses as (x + z) & 1, which is 0 or 1 for negatives too: x = -1, z = 0
                    // gives 1, so groundB.
                    box(consumer, pose, camera, x, -1.0, z, x + 1.0, 0.0, z + 1.0,
                            (x + z & 1) == 0 ? scene.sky().groundA : scene.sky().groundB);
                }
            }
            // Each body is legs, torso and head, scaled to its height.
            for (Body body : scene.bodies()) {
                Vec3 feet = body.feet();
                // Scale factor relative to a 1.8-tall figure: height 1.8 gives 1, with legs 0 to
                // 0.72, torso to 1.38 and head to 1.80. Height 0.9 gives 0.5 and a 0.9-tall
                // figure.
                double half = body.height() / 1.8;
                box(consumer, pose, camera, feet.f_82479_ - 0.22 * half, feet.f_82480_, feet.f_82481_ - 0.12 * half,
                        feet.f_82479_ + 0.22 * half, feet.f_82480_ + 0.72 * half, feet.f_82481_ + 0.12 * half,
                        body.rgb());
                box(consumer, pose, camera, feet.f_82479_ - 0.25 * half, feet.f_82480_ + 0.72 * half,
                        feet.f_82481_ - 0.14 * half,
                        feet.f_82479_ + 0.25 * half, feet.f_82480_ + 1.38 * half, feet.f_82481_ + 0.14 * half,
                        YingJieBrush.scale(body.rgb(), 1.15F));
                box(consumer, pose, camera, feet.f_82479_ - 0.20 * half, feet.f_82480_ + 1.38 * half,
                        feet.f_82481_ - 0.20 * half,
                        feet.f_82479_ + 0.20 * half, feet.f_82480_ + 1.80 * half, feet.f_82481_ + 0.20 * half,
                        YingJieBrush.scale(body.rgb(), 1.30F));
            }
            // Ending the batch for TYPE draws the solids now, before the brush starts.
            BUFFERS.m_109912_(TYPE);
        }

        private static void box(VertexConsumer consumer, Matrix4f pose, Vec3 c,
                double x0, double y0, double z0, double x1, double y1, double z1, int rgb) {
            // Each face gets a fixed shade so the boxes read without lighting.
            int top = rgb;
            // Fixed per-face brightness: full on top, 0.60 below and 0.70 to 0.86 on the sides, so
            // edges stay visible with no lighting.
            int bottom = YingJieBrush.scale(rgb, 0.60F);
            int sideA = YingJieBrush.scale(rgb, 0.78F);
            int sideB = YingJieBrush.scale(rgb, 0.70F);
            int sideC = YingJieBrush.scale(rgb, 0.86F);
            face(consumer, pose, c, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, top);
            face(consumer, pose, c, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, bottom);
            // The two faces normal to z share sideA; the x faces get sideB and sideC.
            face(consumer, pose, c, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, sideA);
            face(consumer, pose, c, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, sideA);
            face(consumer, pose, c, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, sideB);
            face(consumer, pose, c, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, sideC);
        }

        private static void face(VertexConsumer consumer, Matrix4f pose, Vec3 c,
                double x0, double y0, double z0, double x1, double y1, double z1,
                double x2, double y2, double z2, double x3, double y3, double z3, int rgb) {
            // Only the low 24 bits are read; vertex alpha is always 1.0.
            float r = (rgb >> 16 & 0xFF) / 255.0F;
            float g = (rgb >> 8 & 0xFF) / 255.0F;
            float b = (rgb & 0xFF) / 255.0F;
            // Coordinates are offset by the camera before the float cast, which keeps values small
            // near the camera.
            consumer.m_252986_(pose, (float) (x0 - c.f_82479_), (float) (y0 - c.f_82480_), (float) (z0 - c.f_82481_))
                    .m_85950_(r, g, b, 1.0F).m_5752_();
            consumer.m_252986_(pose, (float) (x1 - c.f_82479_), (float) (y1 - c.f_82480_), (float) (z1 - c.f_82481_))
                    .m_85950_(r, g, b, 1.0F).m_5752_();
            consumer.m_252986_(pose, (float) (x2 - c.f_82479_), (float) (y2 - c.f_82480_), (float) (z2 - c.f_82481_))
                    .m_85950_(r, g, b, 1.0F).m_5752_();
            consumer.m_252986_(pose, (float) (x3 - c.f_82479_), (float) (y3 - c.f_82480_), (float) (z3 - c.f_82481_))
                    .m_85950_(r, g, b, 1.0F).m_5752_();
        }

        /**
         * Never instantiated; subclassing RenderType only gives access to its protected static
         * members such as f_173104_ and m_173215_.
         */
        private static final class Types extends RenderType {

            private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                    boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                    Runnable clearState) {
                super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                        setupState, clearState);
            }

            /**
             * A QUADS type in DefaultVertexFormat.f_85815_ with a 1 << 16 buffer size; the
             * vertices written in face carry a position and a colour.
             */
            static RenderType stage() {
                return RenderType.m_173215_("ying_jie_preview_solid", DefaultVertexFormat.f_85815_,
                        VertexFormat.Mode.QUADS, 1 << 16, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(f_173104_)
                                .m_110661_(f_110110_)
                                .m_110663_(f_110113_)
                                .m_110687_(f_110114_)
                                .m_110691_(false));
            }
        }
    }
}
