package com.example.mymod.gentleman.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanLinePacket;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Gentleman arena's dialogue overlay: the knight's lines under his name,
 * and narration as a centred italic block. Each fades in, holds and fades out.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GentlemanDialogueHud {

    // The knight's colours: a rose dot, a brass name and a warm cream body.
    private static final int ROSE     = 0xC0384E;
    private static final int BODY     = 0xF2EAD8;
    private static final int NAME     = 0xD8B46A;
    // Narration: cream italic.
    private static final int NARRATION = 0xCFC6B4;

    // Fade in and out, in ms; the hold is the packet's line time in ticks.
    private static final long FADE_IN = 350L;
    private static final long FADE_OUT = 700L;

    /**
     * At most one line of each kind is shown. A new packet replaces the current line of its kind
     * and restarts its fade.
     */
    private static Line knight;
    private static Line narration;

    private GentlemanDialogueHud() {}

    public static void show(GentlemanLinePacket packet) {
        // The fade is timed from when the packet arrives here, not from when it was sent.
        Line line = new Line(packet, Util.m_137550_());
        if (packet.narration()) narration = line;
        else knight = line;
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.SUBTITLES.id(), "gentleman_dialogue",
                GentlemanDialogueHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics g, float partialTick, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level, with this options flag set, or outside the arena, both lines are dropped
        // rather than paused. They do not resume half-faded later.
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_ || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
            knight = null;
            narration = null;
            return;
        }
        long now = Util.m_137550_();
        // Expired lines are cleared here, on the first frame past their end.
        if (narration != null && now > narration.end()) narration = null;
        if (knight != null && now > knight.end()) knight = null;

        Font font = mc.f_91062_;
        // Wrap width is 56% of the screen, kept 16 px from each side, but never below 140. On a
        // 480 px screen: min(448, 268) = 268, then max(140, 268) = 268. On very narrow screens the
        // 140 floor wins over the margin.
        int maxWidth = Math.max(140, Math.min(sw - 32, (int) (sw * 0.56f)));

        if (narration != null) {
            float alpha = alpha(narration, now);
            Component text = Component.m_237115_(narration.packet().key())
                    .m_130938_(style -> style.m_131155_(true));
            List<FormattedCharSequence> lines = font.m_92923_(text, maxWidth);
            // Upper part of the screen, at least 96 px down.
            int y = (int) Math.max(sh * 0.28f, 96);
            veil(g, font, lines, sw / 2f, y, alpha);
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, (sw - font.m_92724_(line)) / 2, y, withAlpha(NARRATION, alpha), true);
                // 11 px per wrapped line. The veil height uses the same figure.
                y += 11;
            }
        }

        if (knight != null) {
            float alpha = alpha(knight, now);
            List<FormattedCharSequence> lines = font.m_92923_(
                    Component.m_237115_(knight.packet().key()), maxWidth);
            // Low on the screen, but at least 70 px above the bottom edge.
            int y = Math.min(sh - 70, (int) (sh * 0.70f));
            Component name = Component.m_237115_("entity.fantasyweapons.gentleman_knight");
            int nameWidth = font.m_92852_(name);
            int cx = sw / 2;
            // The veil starts at the name row so it covers the name as well as the lines.
            veil(g, font, lines, cx, y - 15, lines.size() * 11 + 16, alpha);
            HudPainter p = HudPainter.begin(g, false);
            p.disc(cx - nameWidth / 2f - 7, y - 11.5f, 2.4f, ROSE, 0.9f * alpha);
            p.disc(cx - nameWidth / 2f - 7, y - 11.5f, 0.9f, NAME, 0.9f * alpha);
            p.line(cx - maxWidth / 3f, y - 3.5f, cx + maxWidth / 3f, y - 3.5f, 0.6f, NAME, 0.35f * alpha);
            p.end();
            g.m_280614_(font, name, cx - nameWidth / 2, y - 15, withAlpha(NAME, alpha), true);
            // Leaves 1 px more between the rule at y - 3.5 and the first line.
            y += 1;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, cx - font.m_92724_(line) / 2, y, withAlpha(BODY, alpha), true);
                y += 11;
            }
        }
    }

    /** A feathered dark wash behind a line, so it lifts off the background. */
    private static void veil(GuiGraphics g, Font font, List<FormattedCharSequence> lines,
                             float cx, int top, float alpha) {
        // The default height covers just the wrapped lines, 11 px each.
        veil(g, font, lines, cx, top, lines.size() * 11, alpha);
    }

    private static void veil(GuiGraphics g, Font font, List<FormattedCharSequence> lines,
                             float cx, int top, int height, float alpha) {
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, font.m_92724_(line));
        // The wash reaches 40 px past the widest line on each side, 4 px above the block and 2 px
        // below it.
        float half = width / 2f + 40;
        float t = top - 4;
        float b = top + height + 2;
        HudPainter p = HudPainter.begin(g, false);
        // Two horizontal gradients meet at cx. Each is clear at its outer edge and 34% of alpha at
        // the centre.
        p.rectH(cx - half, t, cx, b, 0x0C0A0F, 0.0f, 0x0C0A0F, 0.34f * alpha);
        p.rectH(cx, t, cx + half, b, 0x0C0A0F, 0.34f * alpha, 0x0C0A0F, 0.0f);
        p.end();
    }

    /** Fade in over 350ms, hold, fade out over 700ms, all in wall-clock ms. */
    private static float alpha(Line line, long now) {
        long age = now - line.start();
        // stay is in ticks, 50 ms each. With stay = 60 the line holds until 350 + 3000 = 3350 ms
        // and is gone at 4050 ms. This must agree with Line.end().
        long hold = FADE_IN + line.packet().stay() * 50L;
        if (age < FADE_IN) return Mth.m_14036_(age / (float) FADE_IN, 0f, 1f);
        if (age < hold) return 1f;
        return Mth.m_14036_(1f - (age - hold) / (float) FADE_OUT, 0f, 1f);
    }

    private static int withAlpha(int rgb, float alpha) {
        // The font treats an alpha byte below 4 as fully opaque, so the floor keeps a fading line
        // from flashing back. rgb must fit in 24 bits.
        int a = Math.max(4, (int) (alpha * 255));
        return a << 24 | rgb;
    }

    /** A shown line, and the wall clock it started at. */
    private record Line(GentlemanLinePacket packet, long start) {
        long end() { return start + FADE_IN + packet.stay() * 50L + FADE_OUT; }
    }
}
