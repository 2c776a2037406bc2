/*
 * Draws the void walk's ring HUD above the vanilla crosshair, as an overlay registered on the mod
 * bus. Each frame, render reads the partial-tick values from VoidWalkerClient and the full
 * duration from VoidWalkerStateHandler. It then builds one triangle batch through Painter, between
 * begin and end. The batch holds a faint hoop, then either orbiting arcs for an unbounded walk or
 * the remaining-time arc with its tip and per-second marks. While the player is buried, it also
 * draws a pointer toward home. Angles are measured clockwise from the top, because x uses sin and
 * y subtracts cos.
 */
package com.example.mymod.VoidWalker.client;

import com.example.mymod.VoidWalker.VoidWalkerStateHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The thread's own HUD, above the vanilla crosshair: a ring showing how much
 * of the void walk is left, which pulses as the pull home nears, and a
 * pointer toward the last free ground while the player is buried in solids.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidWalkerHud {

    /**
     * Ring radius and the half-width of its band, in GUI units.
     */
    private static final float RADIUS = 11.5F;
    private static final float WIDTH = 1.1F;

    private VoidWalkerHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "void_walker_ring", VoidWalkerHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing while the GUI is hidden or there is no player.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        float amount = VoidWalkerClient.amount(pt);
        if (amount <= 0.01F) {
            return;
        }
        float cx = sw / 2F;
        float cy = sh / 2F;
        // The player's tick count plus partial tick drives every animation here.
        float now = mc.f_91074_.f_19797_ + pt;
        float pull = VoidWalkerClient.pull(pt);
        float buried = VoidWalkerClient.buried(pt);
        float remaining = VoidWalkerClient.remaining(pt);
        int total = VoidWalkerStateHandler.activeDuration();

        // The beat exists only during the pull, and its rate rises from 0.6 to 1.2 radians per
        // tick as the pull reaches 1.
        float beat = pull > 0F ? 0.5F + 0.5F * Mth.m_14031_(now * (0.6F + pull * 0.6F)) : 0F;
        // Tint shifts with the pull and with being buried.
        float cr = Mth.m_14179_(buried, Mth.m_14179_(pull, 0.80F, 1.00F), 0.98F);
        float cg = Mth.m_14179_(buried, Mth.m_14179_(pull, 0.74F, 0.96F), 0.52F);
        float cb = Mth.m_14179_(buried, Mth.m_14179_(pull, 1.00F, 0.90F), 0.80F);

        // Painter copies the current pose matrix, so the glyphs follow the GUI transform.
        Painter p = new Painter(g.m_280168_().m_85850_().m_252922_());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        p.begin();

        // The faint full hoop behind the remaining-time arc.
        p.arc(cx, cy, RADIUS, WIDTH * 0.8F, 0F, 6.2831855F, cr, cg, cb, 0.16F * amount);

        // remaining is negative only for an unbounded walk.
        if (remaining < 0F) {
            // Unbounded: three slow arcs orbit; the thread has no clock on it.
            for (int i = 0; i < 3; i++) {
                // Three 0.7-radian arcs sit 120 degrees apart and turn 0.02 radians per tick.
                float centre = now * 0.02F + i * 6.2831855F / 3F;
                p.arc(cx, cy, RADIUS, WIDTH, centre, centre + 0.7F, cr, cg, cb, 0.7F * amount);
            }
        } else {
            // With remaining 50 of a total of 100, frac is 0.5 and the arc runs from 12 o'clock to
            // 6 o'clock.
            float frac = Mth.m_14036_(remaining / total, 0F, 1F);
            // The thread: thickens and brightens with the beat as the pull nears.
            p.arc(cx, cy, RADIUS, WIDTH * (1F + 0.5F * beat), 0F, frac * 6.2831855F,
                    cr, cg, cb, (0.75F + 0.25F * beat) * amount);
            float tip = frac * 6.2831855F;
            // A diamond marks the arc's tip, and its alpha is zeroed once nothing remains.
            p.diamond(cx + Mth.m_14031_(tip) * RADIUS, cy - Mth.m_14089_(tip) * RADIUS, 1.9F,
                    1F, 1F, 1F, 0.9F * amount * (frac > 0F ? 1 : 0));
            // One tick mark per second of the full duration; lit while still remaining.
            int ticks = total / 20;
            for (int i = 0; i < ticks; i++) {
                float a = 6.2831855F * i / ticks;
                float lit = remaining / 20F > i ? 0.75F : 0.15F;
                p.line(cx + Mth.m_14031_(a) * (RADIUS + 2.5F), cy - Mth.m_14089_(a) * (RADIUS + 2.5F),
                        cx + Mth.m_14031_(a) * (RADIUS + 4.5F), cy - Mth.m_14089_(a) * (RADIUS + 4.5F),
                        0.9F, cr, cg, cb, lit * amount);
            }
        }

        // Pointer toward the last free ground while buried.
        Vec3 home = VoidWalkerClient.home();
        if (buried > 0.02F && home != null) {
            Camera cam = mc.f_91063_.m_109153_();
            // The target is one block above home, taken relative to the camera.
            Vec3 world = home.m_82520_(0, 1.0, 0).m_82546_(cam.m_90583_());
            Vec3 left = new Vec3(cam.m_252775_());
            Vec3 up = new Vec3(cam.m_253028_());
            // rx is the offset to the camera's right and ry the offset up. atan2(rx, ry) then
            // matches the ring's clockwise-from-top angles, so a target straight to the right
            // gives π/2, or 3 o'clock.
            double rx = -world.m_82526_(left);
            double ry = world.m_82526_(up);
            // Skipped when home lies almost on the view axis, where no screen direction can be
            // found.
            if (rx * rx + ry * ry > 1e-6) {
                float ang = (float) Math.atan2(rx, ry);
                // The tip bobs outward by up to 1.5 units, and the base is 4 units outside the
                // ring and 6.4 units wide.
                float outer = RADIUS + 9.0F + beatOf(now) * 1.5F;
                p.triangle(cx + Mth.m_14031_(ang) * outer, cy - Mth.m_14089_(ang) * outer,
                        cx + Mth.m_14031_(ang) * (RADIUS + 4.0F) + Mth.m_14089_(ang) * 3.2F,
                        cy - Mth.m_14089_(ang) * (RADIUS + 4.0F) + Mth.m_14031_(ang) * 3.2F,
                        cx + Mth.m_14031_(ang) * (RADIUS + 4.0F) - Mth.m_14089_(ang) * 3.2F,
                        cy - Mth.m_14089_(ang) * (RADIUS + 4.0F) - Mth.m_14031_(ang) * 3.2F,
                        0.98F, 0.62F, 0.86F, 0.95F * buried * amount);
            }
        }

        // Uploads and draws every triangle added since begin in one call.
        p.end();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static float beatOf(float now) {
        // A fixed-rate pulse from 0 to 1, separate from the pull's beat.
        return 0.5F + 0.5F * Mth.m_14031_(now * 0.5F);
    }

    /** Tiny immediate-mode triangle painter for the thread's glyphs. */
    private static final class Painter {
        private final Matrix4f m;
        private BufferBuilder buf;

        Painter(Matrix4f m) {
            this.m = new Matrix4f(m);
        }

        void begin() {
            RenderSystem.setShader(GameRenderer::m_172811_);
            buf = Tesselator.m_85913_().m_85915_();
            // Shapes are plain triangles in a position-and-colour vertex format.
            buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        void end() {
            BufferUploader.m_231202_(buf.m_231175_());
        }

        void v(float x, float y, float r, float g, float b, float a) {
            // Alpha is clamped to [0, 1], so callers may pass products that go past 1.
            buf.m_252986_(m, x, y, 0F).m_85950_(r, g, b, Mth.m_14036_(a, 0F, 1F)).m_5752_();
        }

        void triangle(float x0, float y0, float x1, float y1, float x2, float y2,
                      float r, float g, float b, float a) {
            v(x0, y0, r, g, b, a);
            v(x1, y1, r, g, b, a);
            v(x2, y2, r, g, b, a);
        }

        /** An arc of the hoop at {@code r}, as a band whose alpha is full on
         *  the radius and tapers to clear toward both edges. */
        void arc(float cx, float cy, float r, float w, float a0, float a1,
                 float cr, float cg, float cb, float a) {
            if (a <= 0.003F || a1 <= a0) {
                return;
            }
            // Uses one segment per 0.08 radians, with at least two; a full circle takes 79.
            int n = Math.max(2, (int) Math.ceil((a1 - a0) / 0.08F));
            for (int i = 0; i < n; i++) {
                float t0 = a0 + (a1 - a0) * i / n;
                float t1 = a0 + (a1 - a0) * (i + 1) / n;
                // Each segment adds a quad inward and one outward from r. Each quad is opaque on r
                // and clear at r±w, giving a feathered band 2w wide.
                for (int side = -1; side <= 1; side += 2) {
                    float ro = r + side * w;
                    float ax0 = cx + Mth.m_14031_(t0) * r;
                    float ay0 = cy - Mth.m_14089_(t0) * r;
                    float ax1 = cx + Mth.m_14031_(t1) * r;
                    float ay1 = cy - Mth.m_14089_(t1) * r;
                    float bx0 = cx + Mth.m_14031_(t0) * ro;
                    float by0 = cy - Mth.m_14089_(t0) * ro;
                    float bx1 = cx + Mth.m_14031_(t1) * ro;
                    float by1 = cy - Mth.m_14089_(t1) * ro;
                    v(ax0, ay0, cr, cg, cb, a); v(ax1, ay1, cr, cg, cb, a); v(bx1, by1, cr, cg, cb, 0F);
                    v(ax0, ay0, cr, cg, cb, a); v(bx1, by1, cr, cg, cb, 0F); v(bx0, by0, cr, cg, cb, 0F);
                }
            }
        }

        void line(float x0, float y0, float x1, float y1, float w,
                  float cr, float cg, float cb, float a) {
            float dx = x1 - x0;
            float dy = y1 - y0;
            float len = Mth.m_14116_(dx * dx + dy * dy);
            if (len < 1e-4F || a <= 0.003F) {
                return;
            }
            // Offsets each end by half the width along the normal; two triangles then fill the
            // strip.
            float nx = -dy / len * w * 0.5F;
            float ny = dx / len * w * 0.5F;
            v(x0 + nx, y0 + ny, cr, cg, cb, a);
            v(x1 + nx, y1 + ny, cr, cg, cb, a);
            v(x1 - nx, y1 - ny, cr, cg, cb, a);
            v(x0 + nx, y0 + ny, cr, cg, cb, a);
            v(x1 - nx, y1 - ny, cr, cg, cb, a);
            v(x0 - nx, y0 - ny, cr, cg, cb, a);
        }

        void diamond(float x, float y, float r, float cr, float cg, float cb, float a) {
            if (a <= 0.003F) {
                return;
            }
            // r is the half-diagonal, and the two triangles split the diamond down its vertical
            // axis.
            triangle(x, y - r, x + r, y, x, y + r, cr, cg, cb, a);
            triangle(x, y - r, x, y + r, x - r, y, cr, cg, cb, a);
        }
    }
}
