/*
 * Draws a short corner-shard effect on the HUD whenever VoidWalkerStateHandler.isActive flips for
 * the local player, plus a faint two-corner marker while it stays on. The client tick handler
 * watches the flag, starts an ENTER or EXIT transition with a sound, and ages it by one per tick.
 * The HUD handler samples that transition between ticks and draws all geometry through one
 * OverlayBatch. Both handlers share the static fields, so a level change or logout clears them
 * through reset(). A transition that starts while another is still running carries over the last
 * drawn intensity and inset, so the shards don't jump.
 */
package com.example.mymod.VoidWalker;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Registered on the Forge bus for the client only, so the static state below is only touched by
 * client-side events.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerTransitionRenderer {
    private VoidWalkerTransitionRenderer() {
    }

    /**
     * NONE means nothing is animating, ENTER plays when the flag turns on, and EXIT plays when it
     * turns off.
     */
    private enum Transition {
        NONE,
        ENTER,
        EXIT
    }

    private static final class Tuning {
        // Entering takes a little longer than leaving.
        private static final float ENTER_DURATION_TICKS = 8.0F;
        private static final float EXIT_DURATION_TICKS = 6.0F;

        // Corner shard geometry.
        private static final float MAX_INSET = 18.0F;
        /**
         * Base sizes in GUI pixels before the per-corner scaling in renderCorner; MAX_INSET is how
         * far the shards sit from the screen edge at the end of ENTER and at the start of EXIT.
         */
        private static final float CORNER_SPAN = 68.0F;
        private static final float CORNER_DEPTH = 18.0F;

        // Opacities and line thickness.
        private static final float PEAK_OPACITY = 0.48F;
        /**
         * The fringe lines use REFRACTION_OPACITY; PERSISTENT_OPACITY is used as is, without the
         * intensity scaling that the transition colours get.
         */
        private static final float REFRACTION_OPACITY = 0.21F;
        private static final float PERSISTENT_OPACITY = 0.13F;
        private static final float FRACTURE_THICKNESS = 0.92F;

        // A single void-to-purple family with small magenta/blue fringes.
        private static final int VOID_BLACK = 0xFF150D1B;
        private static final int DEEP_PURPLE = 0xFF3C1B52;
        private static final int VIOLET = 0xFF79509A;
        private static final int MAGENTA_FRINGE = 0xFF9A4A92;
        private static final int BLUE_FRINGE = 0xFF454878;

        // Enter and exit use the same sound at different volume and pitch.
        private static final float ENTER_SOUND_VOLUME = 0.30F;
        private static final float ENTER_SOUND_PITCH = 0.56F;
        private static final float EXIT_SOUND_VOLUME = 0.22F;
        private static final float EXIT_SOUND_PITCH = 0.92F;
    }

    /**
     * Age counts whole ticks; sampleTransition adds the fractional partialTick on top of it.
     */
    private static Transition transition = Transition.NONE;
    private static float transitionAge;
    /**
     * Intensity and inset of the interrupted transition, which fade out over the new one.
     */
    private static float carryIntensity;
    private static float carryInset;
    /**
     * Values from the last drawn frame, read by the tick handler to seed the carry values. They
     * only change when the HUD actually draws, so while it is hidden they keep the values set in
     * beginTransition.
     */
    private static float lastRenderedIntensity;
    private static float lastRenderedInset;

    /**
     * Compared by reference each tick; a different level triggers reset so no animation survives a
     * world change.
     */
    private static ClientLevel observedLevel;
    /**
     * observedActive holds the flag as seen on the previous tick, and observationReady is false
     * until the first tick after a reset.
     */
    private static boolean observationReady;
    private static boolean observedActive;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase keeps transitionAge growing by exactly one per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != observedLevel) {
            reset();
            observedLevel = minecraft.f_91073_;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }

        boolean active = VoidWalkerStateHandler.isActive(player);
        // The first observation only records the flag, so joining a world with the flag already on
        // plays no ENTER effect.
        if (!observationReady) {
            observationReady = true;
            observedActive = active;
            return;
        }
        if (active != observedActive) {
            // A flip in the middle of a transition carries its last frame; otherwise the new
            // transition starts from nothing.
            TransitionFrame carry = transition == Transition.NONE
                    ? TransitionFrame.EMPTY
                    : new TransitionFrame(lastRenderedIntensity, lastRenderedInset);
            // The tick that starts a transition returns without aging it, so the first frames
            // sample from age 0.
            beginTransition(active ? Transition.ENTER : Transition.EXIT, minecraft, carry);
            observedActive = active;
            return;
        }

        if (transition == Transition.NONE) {
            return;
        }
        transitionAge += 1.0F;
        // Once the age reaches the duration (8 ticks for ENTER, 6 for EXIT), all animation state
        // is cleared and the HUD stops drawing the shards.
        if (transitionAge >= duration(transition)) {
            transition = Transition.NONE;
            transitionAge = 0.0F;
            carryIntensity = 0.0F;
            carryInset = 0.0F;
            lastRenderedIntensity = 0.0F;
            lastRenderedInset = 0.0F;
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Draw once, after the hotbar overlay.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Drawing is skipped without a player or level and under the other listed client
        // conditions.
        if (player == null || minecraft.f_91073_ == null
                || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }

        boolean active = VoidWalkerStateHandler.isActive(player);
        if (!active && transition == Transition.NONE) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // The batch copies the current pose matrix, so every vertex uses the transform in effect
        // at this point.
        OverlayBatch batch = new OverlayBatch(graphics.m_280168_().m_85850_().m_252922_());

        // Blending is needed for the per-vertex alpha, and depth testing is off so the overlay is
        // never hidden. Culling is off because mirroring a corner on one axis (corners 1 and 2)
        // reverses its vertex winding.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        batch.begin();

        if (transition != Transition.NONE) {
            // The sampled frame is stored so that a flag flip on a later tick can carry it into
            // the next transition.
            TransitionFrame frame = sampleTransition(minecraft.m_91296_());
            lastRenderedIntensity = frame.intensity();
            lastRenderedInset = frame.inset();
            renderTransition(batch, width, height, frame);
        }
        // The hint is queued after the transition, so it draws on top of the shards.
        if (active) {
            renderPersistentHint(batch, width, height);
        }

        // Everything queued above goes out in one upload, then the render state is restored in
        // reverse order.
        batch.end();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // After this, the next tick sees any non-null level as new and resets again, which is
        // harmless.
        reset();
        observedLevel = null;
    }

    private static void beginTransition(Transition newTransition,
                                        Minecraft minecraft,
                                        TransitionFrame carry) {
        // Seeding lastRendered* as well means a second flip before any frame is drawn carries
        // these same values rather than zeros.
        carryIntensity = carry.intensity();
        carryInset = carry.inset();
        transition = newTransition;
        transitionAge = 0.0F;
        lastRenderedIntensity = carry.intensity();
        lastRenderedInset = carry.inset();

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        if (newTransition == Transition.ENTER) {
            player.m_5496_(SoundEvents.f_11859_,
                    Tuning.ENTER_SOUND_VOLUME, Tuning.ENTER_SOUND_PITCH);
        } else {
            player.m_5496_(SoundEvents.f_11859_,
                    Tuning.EXIT_SOUND_VOLUME, Tuning.EXIT_SOUND_PITCH);
        }
    }

    private static TransitionFrame sampleTransition(float partialTick) {
        if (transition == Transition.NONE) {
            return TransitionFrame.EMPTY;
        }

        // Progress runs from 0 to 1 over the duration; for example, ENTER at age 3 with
        // partialTick 0.5 gives 3.5 / 8 = 0.4375.
        float progress = Mth.m_14036_((transitionAge + partialTick) / duration(transition),
                0.0F, 1.0F);
        // The rising term reaches 1 at progress 0.24, and the falling term starts at 0.34 and
        // reaches 1 at 1.0, so the pulse is 0 at both ends. At progress 0.12 the rising term is
        // smoother(0.5) = 0.5.
        float pulse = smoother(progress / 0.24F)
                * (1.0F - smoother((progress - 0.34F) / 0.66F));
        float settle = 1.0F - smoother(progress);
        // Taking the maximum with the fading carried intensity keeps an interrupted effect from
        // suddenly dimming.
        float intensity = Math.max(pulse, carryIntensity * settle);
        // Without a carry, ENTER moves the shards inward from the edge to 18 pixels and EXIT moves
        // them from 18 pixels back to the edge.
        float startInset = carryIntensity > 0.001F
                ? carryInset
                : (transition == Transition.ENTER ? 0.0F : Tuning.MAX_INSET);
        float endInset = transition == Transition.ENTER ? Tuning.MAX_INSET : 0.0F;
        // ENTER eases out (easeOutCubic(0.5) = 0.875), so it moves fast early, while EXIT uses
        // smoother (smoother(0.5) = 0.5).
        float inset = Mth.m_14179_(
                transition == Transition.ENTER ? easeOutCubic(progress) : smoother(progress),
                startInset,
                endInset);
        return new TransitionFrame(intensity, inset);
    }

    private static void renderTransition(OverlayBatch batch,
                                         int width,
                                         int height,
                                         TransitionFrame frame) {
        // Near-invisible frames are skipped, which also drops the tail end of each pulse.
        if (frame.intensity() <= 0.001F) {
            return;
        }

        // Corners 0 to 3 are top-left, top-right, bottom-left and bottom-right. The direction
        // signs point into the screen, so the same offsets mirror into each corner.
        renderCorner(batch, 0.0F, 0.0F, 1.0F, 1.0F, frame, 0);
        renderCorner(batch, width, 0.0F, -1.0F, 1.0F, frame, 1);
        renderCorner(batch, 0.0F, height, 1.0F, -1.0F, frame, 2);
        renderCorner(batch, width, height, -1.0F, -1.0F, frame, 3);
    }

    private static void renderCorner(OverlayBatch batch,
                                     float originX,
                                     float originY,
                                     float directionX,
                                     float directionY,
                                     TransitionFrame frame,
                                     int cornerIndex) {
        // Per-corner size variation is deterministic.
        float inset = frame.inset();
        // Even indices get a longer span (68 × 0.98 = 66.64 against 68 × 0.90 = 61.2), and the
        // bottom corners get more depth (18 against 18 × 0.88 = 15.84).
        float span = Tuning.CORNER_SPAN * (0.90F + ((cornerIndex & 1) == 0 ? 0.08F : 0.0F));
        float depth = Tuning.CORNER_DEPTH * (0.88F + (cornerIndex >= 2 ? 0.12F : 0.0F));
        float intensity = frame.intensity();

        // For example, at full intensity the edge alpha is 0.48 × 0.86 = 0.4128, which becomes
        // channel 105.
        int edge = alpha(Tuning.VOID_BLACK, Tuning.PEAK_OPACITY * intensity * 0.86F);
        int deep = alpha(Tuning.DEEP_PURPLE, Tuning.PEAK_OPACITY * intensity);
        int ember = alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.08F);
        // The transparent colour lets each shard fade out toward its tips.
        int clear = alpha(Tuning.DEEP_PURPLE, 0.0F);

        Point corner = point(originX, originY, directionX, directionY, inset, inset);
        Point topReach = point(originX, originY, directionX, directionY, inset + span, inset);
        Point diagonal = point(originX, originY, directionX, directionY,
                inset + span * 0.60F, inset + depth);
        Point sideReach = point(originX, originY, directionX, directionY,
                inset, inset + depth * 1.22F);
        // Each vertex has its own colour, so the quad shades from a dark corner to a transparent
        // far tip.
        batch.quad(corner, edge, topReach, clear, diagonal, ember, sideReach, deep);

        Point lowerSide = point(originX, originY, directionX, directionY,
                inset, inset + span * 0.84F);
        Point innerDiagonal = point(originX, originY, directionX, directionY,
                inset + depth, inset + span * 0.50F);
        Point lowerTop = point(originX, originY, directionX, directionY,
                inset + depth * 1.18F, inset);
        // This second shard fans down the side from the same corner point.
        batch.quad(corner, edge, sideReach, deep, innerDiagonal, ember, lowerSide, clear);

        Point innerCorner = point(originX, originY, directionX, directionY,
                inset + depth * 0.62F, inset + depth * 0.70F);
        // A smaller, fainter shard sits inside the first two.
        batch.quad(corner, alpha(Tuning.VOID_BLACK, Tuning.PEAK_OPACITY * intensity * 0.52F),
                lowerTop, clear,
                innerCorner, ember,
                point(originX, originY, directionX, directionY, inset, inset + depth * 0.82F), clear);

        // The fractures are queued after the shards so their lines draw over them.
        renderFractures(batch, originX, originY, directionX, directionY,
                inset, intensity, cornerIndex);
    }

    private static void renderFractures(OverlayBatch batch,
                                        float originX,
                                        float originY,
                                        float directionX,
                                        float directionY,
                                        float inset,
                                        float intensity,
                                        int cornerIndex) {
        // The sign flips for odd corners, so the cracks on the left and right sides don't match
        // exactly.
        float phase = (cornerIndex & 1) == 0 ? 1.0F : -1.0F;
        Point start = point(originX, originY, directionX, directionY,
                inset + 2.0F, inset + 7.0F);
        Point middle = point(originX, originY, directionX, directionY,
                inset + 13.0F, inset + 5.5F + phase);
        Point end = point(originX, originY, directionX, directionY,
                inset + 23.0F, inset + 12.0F - phase);
        Point branch = point(originX, originY, directionX, directionY,
                inset + 36.0F, inset + 8.5F);

        int main = alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.76F);
        int magenta = alpha(Tuning.MAGENTA_FRINGE, Tuning.REFRACTION_OPACITY * intensity);
        int blue = alpha(Tuning.BLUE_FRINGE, Tuning.REFRACTION_OPACITY * intensity * 0.85F);
        float thickness = Tuning.FRACTURE_THICKNESS;
        // The fringes are copies of the crack shifted 1.05 pixels inward on y (magenta) and 0.90
        // pixels on x (blue). They are queued before the main lines so the main lines cover them
        // where they overlap.
        batch.line(offset(start, 0.0F, directionY * 1.05F),
                offset(middle, 0.0F, directionY * 1.05F), magenta, thickness);
        batch.line(offset(middle, 0.0F, directionY * 1.05F),
                offset(end, 0.0F, directionY * 1.05F), magenta, thickness);
        batch.line(offset(start, directionX * 0.90F, 0.0F),
                offset(middle, directionX * 0.90F, 0.0F), blue, thickness);
        batch.line(start, middle, main, thickness);
        batch.line(middle, end, main, thickness);
        batch.line(end, branch, alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.38F),
                thickness);

        Point secondaryMiddle = point(originX, originY, directionX, directionY,
                inset + 18.0F, inset + 22.0F + phase * 2.0F);
        // A branch from the middle point runs downward into the screen.
        batch.line(middle, secondaryMiddle,
                alpha(Tuning.DEEP_PURPLE, Tuning.PEAK_OPACITY * intensity * 0.50F), thickness);

        // A second, mostly vertical crack.
        Point verticalA = point(originX, originY, directionX, directionY,
                inset + 7.0F, inset + 2.0F);
        Point verticalB = point(originX, originY, directionX, directionY,
                inset + 5.0F + phase, inset + 15.0F);
        Point verticalC = point(originX, originY, directionX, directionY,
                inset + 11.0F, inset + 27.0F);
        batch.line(verticalA, verticalB, main, thickness);
        batch.line(verticalB, verticalC,
                alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.42F), thickness);
    }

    private static void renderPersistentHint(OverlayBatch batch, int width, int height) {
        // The fixed opacity 0.13 gives alpha channel 33 (from 33.15), whatever the transition
        // state.
        int line = alpha(Tuning.DEEP_PURPLE, Tuning.PERSISTENT_OPACITY);
        int edge = alpha(Tuning.VIOLET, Tuning.PERSISTENT_OPACITY * 0.55F);
        // The hint marks only the two bottom corners.
        renderPersistentCorner(batch, 0.0F, height, 1.0F, -1.0F, line, edge);
        renderPersistentCorner(batch, width, height, -1.0F, -1.0F, line, edge);
    }

    private static void renderPersistentCorner(OverlayBatch batch,
                                               float originX,
                                               float originY,
                                               float directionX,
                                               float directionY,
                                               int line,
                                               int edge) {
        // a to b to c to d forms a short step: a flat run, a diagonal rise, then another flat run.
        Point a = point(originX, originY, directionX, directionY, 5.0F, 3.0F);
        Point b = point(originX, originY, directionX, directionY, 13.0F, 3.0F);
        Point c = point(originX, originY, directionX, directionY, 17.0F, 7.0F);
        Point d = point(originX, originY, directionX, directionY, 21.0F, 7.0F);
        batch.line(a, b, line, 0.72F);
        batch.line(b, c, edge, 0.72F);
        batch.line(c, d, line, 0.72F);
    }

    private static Point point(float originX,
                               float originY,
                               float directionX,
                               float directionY,
                               float x,
                               float y) {
        // x and y are distances inward from the origin; for example, origin (width, height) with
        // direction (-1, -1) and offset (5, 3) gives (width - 5, height - 3).
        return new Point(originX + x * directionX, originY + y * directionY);
    }

    private static Point offset(Point point, float dx, float dy) {
        return new Point(point.x() + dx, point.y() + dy);
    }

    private static int alpha(int rgb, float alpha) {
        // The fraction becomes an 8-bit channel that replaces the top byte of rgb, discarding any
        // alpha already there; 0.48 × 255 = 122.4 rounds to 122 (0x7A).
        int channel = Mth.m_14045_(Math.round(Mth.m_14036_(alpha, 0.0F, 1.0F) * 255.0F), 0, 255);
        return (channel << 24) | (rgb & 0x00FFFFFF);
    }

    private static float smoother(float value) {
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        // This is 6x^5 - 15x^4 + 10x^3, which is flat at both ends; smoother(0.25) ≈ 0.1035 and
        // smoother(0.5) = 0.5.
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }

    private static float easeOutCubic(float value) {
        // 1 - (1 - t)^3 starts steep and flattens toward 1; an input of 0.5 gives 0.875.
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        float inverse = 1.0F - t;
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Callers check for NONE first, so only ENTER and EXIT reach this point.
     */
    private static float duration(Transition transition) {
        return transition == Transition.ENTER
                ? Tuning.ENTER_DURATION_TICKS
                : Tuning.EXIT_DURATION_TICKS;
    }

    /**
     * observedLevel is left for each caller to set.
     */
    private static void reset() {
        observationReady = false;
        observedActive = false;
        transition = Transition.NONE;
        transitionAge = 0.0F;
        carryIntensity = 0.0F;
        carryInset = 0.0F;
        lastRenderedIntensity = 0.0F;
        lastRenderedInset = 0.0F;
    }

    /**
     * Intensity is the largest of values that each stay at or below 1 and scales every transition
     * opacity; inset is in GUI pixels.
     */
    private record TransitionFrame(float intensity, float inset) {
        private static final TransitionFrame EMPTY = new TransitionFrame(0.0F, 0.0F);
    }

    private record Point(float x, float y) {
    }

    /**
     * Collects the overlay geometry as position-color quads and uploads it in one draw.
     */
    private static final class OverlayBatch {
        /**
         * The copied matrix is not affected by later changes to the pose stack.
         */
        private final Matrix4f matrix;
        /**
         * begin must run before any line, quad or vertex call, and end uploads what was collected.
         */
        private BufferBuilder buffer;

        private OverlayBatch(Matrix4f matrix) {
            this.matrix = new Matrix4f(matrix);
        }

        private void begin() {
            // With QUADS mode, every four vertex calls form one quad, and both line and quad
            // always emit exactly four.
            RenderSystem.setShader(GameRenderer::m_172811_);
            buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }

        private void end() {
            BufferUploader.m_231202_(buffer.m_231175_());
        }

        private void line(Point from, Point to, int color, float width) {
            float dx = to.x() - from.x();
            float dy = to.y() - from.y();
            float length = Mth.m_14116_(dx * dx + dy * dy);
            // Zero-length or fully transparent lines emit nothing, which also keeps the vertex
            // count a multiple of four.
            if (length < 0.01F || (color >>> 24) == 0) {
                return;
            }
            // The half width has a floor of 0.36: width 0.92 gives 0.46, and width 0.72 gives
            // 0.36.
            float half = Math.max(0.36F, width * 0.5F);
            // (-dy, dx) scaled to the half width is perpendicular to the line; for example, a
            // horizontal line with dx = 10 gives (0, 0.46), which makes the quad 0.92 pixels tall.
            float nx = -dy / length * half;
            float ny = dx / length * half;

            // Each line is drawn as a thin quad.
            vertex(from.x() + nx, from.y() + ny, color);
            vertex(to.x() + nx, to.y() + ny, color);
            vertex(to.x() - nx, to.y() - ny, color);
            vertex(from.x() - nx, from.y() - ny, color);
        }

        private void quad(Point a, int ca, Point b, int cb, Point c, int cc, Point d, int cd) {
            vertex(a.x(), a.y(), ca);
            vertex(b.x(), b.y(), cb);
            vertex(c.x(), c.y(), cc);
            vertex(d.x(), d.y(), cd);
        }

        private void vertex(float x, float y, int color) {
            // The ARGB int is split into red, green, blue and alpha bytes, with the unsigned shift
            // reading the top byte as 0 to 255.
            buffer.m_252986_(matrix, x, y, 0.0F)
                    .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                            (color >>> 24) & 0xFF)
                    .m_5752_();
        }
    }
}
