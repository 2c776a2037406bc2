/*
 * Draws a weapon HUD: a row of ten wave crests beside the hotbar, a drop icon for cooldown,
 * centred stance and ring graphics, a multiplier label and a blocked-damage popup. All state is
 * static and shared by the render calls. track, called from renderTide, eases the fade and the
 * wave count each frame and stamps gain and drain times. onBeat and showBlockedDamage store beat
 * data and the popup that later frames read. renderFocus draws its arcs through a Painter, whose
 * batch must be ended after the switch that fills it.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanAttunements;
import com.example.mymod.guanlan.GuanlanBlade;
import com.example.mymod.guanlan.GuanlanItem;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.GuanlanVisualPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Matrix4f;

public final class GuanlanHud {
    /**
     * Colours are plain 24-bit RGB; argb adds the alpha byte when drawing.
     */
    private static final int OUTLINE = 0x0B2530, BED = 0x123846, WATER = 0x2B97AB, WATER_DEEP = 0x1D6F84,
            FOAM = 0xE6F6F3, GOLD = 0xF1D08E, CALM = 0xA8E4E6, WARN = 0xE8B97A;
    // Pixel masks: '#' outline, 'w' crest tip, 'f' water fill, '.' empty.
    private static final String[] CREST = {
            "...###...", "..#www#..", ".#ww##w#.", ".#f#..#..", "#ff#.....",
            "#fff#....", "#ffff####", "#########"};
    /**
     * Same letters as CREST; drawDrop fills the 'f' cells row by row from the bottom.
     */
    private static final String[] DROP = {
            "...##...", "..#ff#..", "..#ff#..", ".#ffff#.",
            "#ffffff#", "#ffffff#", ".#ffff#.", "..####.."};

    /**
     * shown is a 0..1 fade factor and displayedWaves an eased wave count; lastFrame of -1 marks
     * that there is no previous frame, so the next delta is zero.
     */
    private static double shown, displayedWaves, lastFrame = -1;
    /**
     * A value of -1 means there is no baseline yet, so the first sample after a reset never counts
     * as a gain or a drain.
     */
    private static int lastWaves = -1;
    /**
     * Starting at -100 keeps the later "since" checks (under 5 and under 8) false until a real
     * change is seen.
     */
    private static double gainedAt = -100, drainedAt = -100;
    /**
     * beatWaves is the wave count from the last beat packet; it drives the ring ticks and the
     * multiplier label.
     */
    private static int beat = -1, beatWaves;
    private static double beatAt = -100;
    private static boolean beatHeaven;
    /**
     * Compared by reference against f_91073_ to detect when that object changes.
     */
    private static Object level;
    private static DamagePopup damagePopup;

    private GuanlanHud() {
    }

    /**
     * Shows a short-lived popup with the given damage amount; non-finite or non-positive values are ignored.
     */
    public static void showBlockedDamage(float blockedDamage) {
        if (!Float.isFinite(blockedDamage) || blockedDamage <= 0) {
            return;
        }
        // Only one popup exists at a time, so a newer amount replaces the old one and restarts its
        // timer.
        damagePopup = new DamagePopup(blockedDamage, GuanlanPresentation.now(0));
    }

    static void onBeat(GuanlanVisualPacket packet, double at) {
        beat = packet.beat();
        beatAt = at;
        beatWaves = packet.waves();
        // Heaven styling also turns on when the combo count is exactly 6.
        beatHeaven = packet.heaven() || packet.combo() == 6;
    }

    private static void track(Minecraft mc, double now) {
        // When the f_91073_ object changes, every tracked value is reset so nothing from before
        // animates into the new one.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            displayedWaves = 0;
            shown = 0;
            lastFrame = -1;
            lastWaves = -1;
            damagePopup = null;
            beat = -1;
        }
        double delta = lastFrame < 0 ? 0 : Mth.m_14008_(now - lastFrame, 0, 2);
        lastFrame = now;
        boolean equipped = mc.f_91074_ != null && mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_()
                && mc.f_91074_.m_21205_().m_41720_() instanceof GuanlanItem;
        // Exponential easing: each frame closes 1 - e^(-delta/2) of the gap to the target, so a
        // delta of 2 closes about 63%.
        shown += ((equipped ? 1 : 0) - shown) * (1 - Math.exp(-delta / 2.0));
        GuanlanStatePacket synced = GuanlanClient.snapshot();
        int waves = synced == null ? 0 : synced.waves();
        // Gains and drains are found by comparing with the previous frame's synced count; the
        // lastWaves guard skips the first sample.
        if (lastWaves >= 0 && waves > lastWaves) gainedAt = now;
        if (lastWaves >= 0 && waves < lastWaves) drainedAt = now;
        lastWaves = waves;
        // Uses a shorter constant than the fade, so a delta of 1.4 already closes about 63% of the
        // gap.
        displayedWaves += (waves - displayedWaves) * (1 - Math.exp(-delta / 1.4));
    }

    static void renderTide(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        double now = GuanlanPresentation.now(pt);
        track(mc, now);
        // This return comes after track, so easing and gain and drain stamps keep updating while
        // nothing is drawn.
        if (mc.f_91066_.f_92062_ || shown < 0.03) return;

        // The right edge sits 91 px right of centre, and the row reserves 10 px of rightHeight for
        // any overlay stacked after it.
        int right = w / 2 + 91;
        int y = h - gui.rightHeight;
        gui.rightHeight += 10;
        float alpha = (float) shown;

        GuanlanStatePacket synced = GuanlanClient.snapshot();
        int waves = synced == null ? 0 : synced.waves();
        GuanlanPresentation.Performance performance = GuanlanPresentation.local();
        boolean still = performance != null && performance.action == GuanlanBlade.Action.STILL;
        boolean blocking = performance != null
                && (performance.action == GuanlanBlade.Action.BLOCK_RING
                        || performance.action == GuanlanBlade.Action.BLOCK_HEAVEN);
        boolean releasing = performance != null && performance.action.isRelease();
        double sinceGain = now - gainedAt;
        double sinceDrain = now - drainedAt;
        // Crest i is drawn at right - 9 - 8i, so i = 0 is rightmost and i = 9 is at right - 81;
        // the 9-wide masks overlap by one column.
        for (int i = 0; i < 10; i++) {
            int x = right - 9 - i * 8;
            // displayedWaves - i is passed to m_14008_ with 0 and 1; drawCrest treats 0 as empty
            // and values between 0 and 1 as partly filled.
            double fill = Mth.m_14008_(displayedWaves - i, 0, 1);
            int yy = y;
            // The newest crest is lifted 2 px for 2.5 units after a gain, then 1 px until 5 units.
            if (i == waves - 1 && sinceGain < 5) yy -= sinceGain < 2.5 ? 2 : 1;
            if (releasing) {
                // During a release a ripple passes along the row, shifted 0.55 radians per crest.
                // Its 2 px height is scaled by one minus smooth of the time since the beat over
                // 10.
                double pulse = Math.max(0, Math.sin((now - beatAt) * 0.9 - i * 0.55));
                yy -= (int) Math.round(pulse * 2 * (1 - GuanlanPresentation.smooth((now - beatAt) / 10)));
            }
            // Later lines override the tip colour. Full waves give GOLD, STILL gives CALM, and
            // other cases give FOAM. Blocking within 3 units of a beat gives white. At full waves
            // outside STILL, a highlight sweeps from crest 9 toward crest 0, since (now·0.12)%14 -
            // 2 runs from -2 to 12 and only 0..9 hit a crest.
            int ward = waves >= 10 ? GOLD : still ? CALM : FOAM;
            if (blocking && now - beatAt < 3) ward = 0xFFFFFF;
            if (waves >= 10 && !still && Math.abs((now * 0.12) % 14 - 2 - (9 - i)) < 0.8) ward = 0xFFF6D8;
            drawCrest(g, x, yy, fill, ward, alpha);
        }
        // After a drain, a foam line grows toward 72 px over 6 units while fading over 8.
        if (sinceDrain < 8) {
            float a = (float) (alpha * (1 - GuanlanPresentation.smooth(sinceDrain / 8)));
            g.m_280509_(right - 81, y + 7, right - 81 + (int) (72 * GuanlanPresentation.smooth(sinceDrain / 6)), y + 8,
                    argb(FOAM, a * 0.7f));
        }
        drawDrop(g, right + 2, y, now, pt, alpha, performance == null ? null : performance.action);
    }

    private static void drawCrest(GuiGraphics g, int x, int y, double fill, int ward, float alpha) {
        for (int row = 0; row < CREST.length; row++) for (int col = 0; col < CREST[row].length(); col++) {
            char c = CREST[row].charAt(col);
            if (c == '.') continue;
            // The outline is always OUTLINE. In an empty crest every other cell is BED. Otherwise
            // 'w' cells take the tip colour, rows 5 and below WATER_DEEP, and the rest WATER.
            int color = c == '#' ? OUTLINE : fill <= 0 ? BED
                    : c == 'w' ? ward : row >= 5 ? WATER_DEEP : WATER;
            float a = alpha;
            // Partial crests scale water alpha by 0.35 + 0.65·fill, so a fill of 0.5 gives 0.675.
            if (c != '#' && fill > 0 && fill < 1) a *= (float) (0.35 + 0.65 * fill);
            if (fill <= 0 && c != '#') a *= 0.75f;
            g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, argb(color, a));
        }
    }

    private static void drawDrop(GuiGraphics g, int x, int y, double now, float pt, float alpha,
            GuanlanBlade.Action action) {
        GuanlanStatePacket synced = GuanlanClient.snapshot();
        double cooldown = GuanlanClient.cooldown(pt);
        // The total cooldown is at least 1 so the division below is defined, with 50 used when
        // there is no snapshot.
        double cooldownFill = synced == null ? 50 : Math.max(1, synced.cooldown());
        // A remaining cooldown of 0.05 or less counts as full. Otherwise, with 30 of 50 remaining,
        // fill is 1 - 0.6 = 0.4.
        double fill = cooldown <= 0.05 ? 1 : 1 - Mth.m_14008_(cooldown / cooldownFill, 0, 1);
        boolean stanceReady = action == GuanlanBlade.Action.STILL
                || action == GuanlanBlade.Action.BLOCK_RING || action == GuanlanBlade.Action.BLOCK_HEAVEN;
        // Fill maps onto the six 'f' rows; a fill of 0.4 rounds 2.4 to 2.
        int filledRows = (int) Math.round(fill * 6);
        for (int row = 0; row < DROP.length; row++) for (int col = 0; col < DROP[row].length(); col++) {
            char c = DROP[row].charAt(col);
            if (c == '.') continue;
            int color;
            if (c == '#') color = stanceReady ? GOLD : OUTLINE;
            else {
                // waterRow counts up from the bottom row, which is 0 and has no 'f'. The 'f' rows
                // are 1 to 6, so filledRows 2 colours rows 6 and 5 and 0 colours none.
                int waterRow = DROP.length - 1 - row;
                color = waterRow <= filledRows ? fill >= 1 ? CALM : WATER_DEEP : BED;
            }
            g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, argb(color, alpha));
        }
        // A one-pixel white glint marks a full drop while no stance action is active.
        if (fill >= 1 && !stanceReady) g.m_280509_(x + 3, y + 3, x + 4, y + 4, argb(0xFFFFFF, alpha));
    }

    static void renderFocus(ForgeGui gui, GuiGraphics g, float pt, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        double now = GuanlanPresentation.now(pt);
        float cx = width / 2.0f;
        float cy = height / 2.0f;
        // Drawn before the performance check so the popup still shows when there is no local
        // performance.
        drawBlockedDamage(g, mc, now, cx, cy);
        GuanlanPresentation.Performance performance = GuanlanPresentation.local();
        if (performance == null) return;
        double age = performance.age(now);
        // Each case feeds this batch, and an action without a case adds nothing. p.end() must
        // still run to submit the batch and restore render state.
        Painter p = Painter.begin(g);
        switch (performance.action) {
            case STILL -> {
                // stance reaches 0.75 at age 30, where the lines turn WARN. The side arcs, centred
                // on π and 0, shrink from ±70° toward nothing as stance rises.
                double stance = Mth.m_14008_(age / 40, 0, 1);
                float intro = (float) GuanlanPresentation.smooth(age / 3);
                double sweep = Math.toRadians(70) * (1 - stance);
                int line = stance > 0.75 ? WARN : CALM;
                for (int side = -1; side <= 1; side += 2) {
                    double mid = side < 0 ? Math.PI : 0;
                    // Each arc is drawn twice, a wide dim outline under a thinner coloured line.
                    p.arc(cx, cy, 11, mid - sweep, mid + sweep, 2.6f, OUTLINE, 0.45f * intro);
                    p.arc(cx, cy, 11, mid - sweep, mid + sweep, 1.1f, line, 0.95f * intro);
                }
            }
            case BLOCK_RING, BLOCK_HEAVEN -> {
                double open = 1 - GuanlanPresentation.smooth(age / 3);
                double settle = GuanlanPresentation.smooth(age / 7);
                // The radius is 13 minus 5·settle plus 3·open, so it contracts as settle rises and
                // is widened while still opening.
                float r = (float) (13 - 5 * settle + 3 * open);
                int line = performance.awakened() ? GOLD : CALM;
                p.arc(cx, cy, r, 0, Math.PI * 2, 2.8f, OUTLINE, 0.5f);
                p.arc(cx, cy, r, 0, Math.PI * 2, 1.2f, open > 0.3 ? 0xFFFFFF : line, 0.95f);
                // There is one tick per beat wave, up to 10, spaced 36° apart from the top,
                // starting at -π/2. They reach from r + 2 to r + 4.5 and fade in with settle.
                for (int i = 0; i < 10 && i < beatWaves; i++) {
                    double angle = -Math.PI / 2 + i * Math.PI * 2 / 10;
                    p.line(cx + (float) Math.cos(angle) * (r + 2), cy + (float) Math.sin(angle) * (r + 2),
                            cx + (float) Math.cos(angle) * (r + 4.5f), cy + (float) Math.sin(angle) * (r + 4.5f),
                            1.1f, line, (float) (0.9 * settle));
                }
            }
            case RELEASE_RING, RELEASE_HEAVEN -> {
                double travel = GuanlanPresentation.smooth(age / 6);
                // The release ring expands from radius 8 by up to 18 while both passes fade by 1 -
                // travel.
                float r = (float) (8 + 18 * travel);
                p.arc(cx, cy, r, 0, Math.PI * 2, 2.4f, OUTLINE, (float) (0.4 * (1 - travel)));
                p.arc(cx, cy, r, 0, Math.PI * 2, 1.3f, performance.awakened() ? GOLD : FOAM,
                        (float) (1 - travel));
            }
        }
        p.end();
        // The label shows for a whole block but only the first 8 units of a release. Blocks fade
        // it in over 2 units and releases fade it out over 8.
        if ((performance.action == GuanlanBlade.Action.BLOCK_RING
                || performance.action == GuanlanBlade.Action.BLOCK_HEAVEN)
                || (performance.action.isRelease() && age < 8)) {
            double a = performance.action.isRelease()
                    ? 1 - GuanlanPresentation.smooth(age / 8) : GuanlanPresentation.smooth(age / 2);
            double multiplier = GuanlanAttunements.multiplier(beatWaves, GuanlanAttunements.mask(mc.f_91074_));
            // Locale.ROOT keeps '.' as the decimal mark, so a multiplier of 1.5 shows as ×1.5.
            String text = String.format(Locale.ROOT, "\u00d7%.1f", multiplier);
            int labelY = (int) (cy - 26);
            // The heaven caption sits 10 px above the multiplier.
            if (beatHeaven) {
                MutableComponent heaven = Component.m_237115_("hud.fantasyweapons.guanlan.heaven");
                g.m_280653_(mc.f_91062_, heaven, (int) cx, labelY - 10, argb(0xF1D08E, (float) a));
            }
            g.m_280137_(mc.f_91062_, text, (int) cx, labelY, argb(beatHeaven ? GOLD : FOAM, (float) a));
        }
    }

    private static void drawBlockedDamage(GuiGraphics g, Minecraft mc, double now, float cx, float cy) {
        if (damagePopup == null) return;
        double age = now - damagePopup.startedAt();
        // A negative age is treated as 0. The popup is dropped once age reaches 25.
        if (age < 0) age = 0;
        if (age >= 25) {
            damagePopup = null;
            return;
        }

        float alpha = (float) (1 - GuanlanPresentation.smooth((age - 16) / 9.0));
        double entrance = 1 - Mth.m_14008_(age / 3.0, 0, 1);
        // entrance falls from 1 to 0 over 3 units, so the scale reaches 0.8 + 0.35 = 1.15 at age
        // 3. The last term then takes off up to 0.10 more.
        float scale = (float) (0.80 + 0.35 * (1 - Math.pow(entrance, 3))
                - 0.10 * GuanlanPresentation.smooth((age - 3) / 6.0));
        // The popup starts 44 px above centre and drifts up to 6 px higher over its life.
        float y = cy - 44 - (float) (6 * GuanlanPresentation.smooth(age / 25.0));
        String amount = String.format(Locale.ROOT, "%.1f", damagePopup.amount());

        // The amount is drawn at 0,0 inside the pose calls that take cx, y and scale. The label
        // after m_85849_ uses absolute coordinates without that scale.
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, y, 0);
        pose.m_85841_(scale, scale, 1);
        g.m_280137_(mc.f_91062_, amount, 0, 0, argb(0xF1FFF8, alpha));
        pose.m_85849_();

        MutableComponent label = Component.m_237115_("hud.fantasyweapons.guanlan.blocked_damage");
        g.m_280653_(mc.f_91062_, label, (int) cx, (int) (y - 10), argb(0xA9D7D0, alpha * 0.92f));
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is scaled to a byte above the RGB bits; for alpha 0.5, round(127.5) = 128 is
        // passed on.
        return Mth.m_14045_(Math.round(alpha * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * startedAt is in GuanlanPresentation.now time, matching the now passed to drawBlockedDamage.
     */
    private record DamagePopup(float amount, double startedAt) {
    }

    /**
     * Collects coloured triangles in one buffer. The constructor sets blending and starts the
     * batch, and end uploads it and restores culling and blending, so each begin needs one end.
     */
    private static final class Painter {
        private final Matrix4f matrix;
        private final BufferBuilder buffer;

        private Painter(Matrix4f matrix) {
            // The matrix is copied so later changes to the pose do not move vertices already being
            // added.
            this.matrix = new Matrix4f(matrix);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            this.buffer = Tesselator.m_85913_().m_85915_();
            // In TRIANGLES mode every three vertices form one triangle, so tri always emits
            // exactly three.
            this.buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        static Painter begin(GuiGraphics graphics) {
            return new Painter(graphics.m_280168_().m_85850_().m_252922_());
        }

        void end() {
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        void arc(float cx, float cy, float radius, double from, double to, float width, int color,
                float alpha) {
            if (alpha <= 0.005f || to <= from) return;
            // Segments are about arc length over 1.5, at least 4; a full circle of radius 11 gives
            // ceil(46.08) = 47.
            int segments = Math.max(4, (int) Math.ceil((to - from) * radius / 1.5));
            for (int i = 0; i < segments; i++) {
                double a0 = from + (to - from) * i / segments;
                double a1 = from + (to - from) * (i + 1) / segments;
                line(cx + (float) Math.cos(a0) * radius, cy + (float) Math.sin(a0) * radius,
                        cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius,
                        width, color, alpha);
            }
        }

        void line(float x1, float y1, float x2, float y2, float width, int color, float alpha) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            float length = Mth.m_14116_(dx * dx + dy * dy);
            // Zero-length or near-invisible lines add no geometry.
            if (length < 0.001f || alpha <= 0.005f) return;
            float normalX = -dy / length;
            float normalY = dx / length;
            // A full-alpha core at least 0.5 px wide is flanked by 0.7 px bands fading to zero
            // alpha, which gives soft edges.
            float half = Math.max(0.25f, width / 2);
            float soft = half + 0.7f;
            band(x1, y1, x2, y2, normalX * -half, normalY * -half, alpha,
                    normalX * half, normalY * half, alpha, color);
            band(x1, y1, x2, y2, normalX * half, normalY * half, alpha,
                    normalX * soft, normalY * soft, 0, color);
            band(x1, y1, x2, y2, normalX * -soft, normalY * -soft, 0,
                    normalX * -half, normalY * -half, alpha, color);
        }

        private void band(float x1, float y1, float x2, float y2, float o1x, float o1y, float a1,
                float o2x, float o2y, float a2, int color) {
            // Splits the quad between the two offset edges into two triangles; alpha is set per
            // edge so it blends across the band.
            tri(x1 + o1x, y1 + o1y, a1, x2 + o1x, y2 + o1y, a1, x2 + o2x, y2 + o2y, a2, color);
            tri(x1 + o1x, y1 + o1y, a1, x2 + o2x, y2 + o2y, a2, x1 + o2x, y1 + o2y, a2, color);
        }

        private void tri(float ax, float ay, float aa, float bx, float by, float ba, float cx,
                float cy, float ca, int color) {
            vertex(ax, ay, aa, color);
            vertex(bx, by, ba, color);
            vertex(cx, cy, ca, color);
        }

        private void vertex(float x, float y, float alpha, int color) {
            // The colour bytes come from the RGB int, and the 0..1 alpha is scaled by 255 like
            // argb.
            buffer.m_252986_(matrix, x, y, 0)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255,
                            Mth.m_14045_(Math.round(alpha * 255), 0, 255))
                    .m_5752_();
        }
    }
}
