package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * One flip of the tome. Every content page is a template that draws both of its pages;
 * the frame is {@link Tome}. Templates use the helpers below for drawing, hit areas and scrolling.
 */
abstract class TomePage {
    final Tome tome;
    final Route route;
    final Font font;

    TomePage(Tome tome, Route route) {
        this.tome = tome;
        this.route = route;
        font = tome.font;
    }

    TomeInk.Chapter chapter() {
        return route.chapter();
    }

    /** The left head. */
    abstract Component headLeft();

    /** The right head; {@code null} renders nothing. */
    @Nullable
    Component headRight() {
        return null;
    }

    /** The left foot. */
    @Nullable
    Component footLeft() {
        return null;
    }

    /** The right foot; {@code null} renders nothing. */
    @Nullable
    Component footRight() {
        return null;
    }

    abstract void drawLeft(GuiGraphics graphics);

    abstract void drawRight(GuiGraphics graphics);

    /** Drawn over both pages; nothing by default. */
    void drawOverlay(GuiGraphics graphics) {
    }

    boolean scrolled(float mx, float my, double delta) {
        return false;
    }

    boolean dragged(float mx, float my, float delta) {
        return false;
    }

    boolean keyPressed(int key) {
        return false;
    }

    /**
     * Escape was pressed. Returns {@code true} when the template consumed it so the tome does
     * not also handle it; {@code false} falls through to the tome's own Escape handling.
     */
    boolean escape() {
        return false;
    }

    /**
     * A click just landed on the frame, before the hit areas see it. Returns {@code true} when
     * the template consumed it.
     */
    boolean clickedBeforeHits(float mx, float my) {
        return false;
    }

    /** Runs every animation frame. */
    void tick() {
    }

    /** Runs when this page is shown. */
    void shown() {
    }

    /** The tome's animation clock. */
    float time() {
        return tome.time;
    }

    /** A normal painting pass on the tome's canvas. */
    HudPainter paint(GuiGraphics graphics) {
        return TomeDraw.paint(graphics, tome.canvas, false);
    }

    /** A light painting pass on the tome's canvas. */
    HudPainter light(GuiGraphics graphics) {
        return TomeDraw.paint(graphics, tome.canvas, true);
    }

    static void end(HudPainter painter) {
        TomeDraw.end(painter);
    }

    void text(GuiGraphics graphics, Component text, float x, float y, float scale, int rgb, float alpha) {
        TomeDraw.text(graphics, font, text, x, y, scale, TomeDraw.argb(rgb, alpha), false);
    }

    void centered(GuiGraphics graphics, Component text, float cx, float y, float scale, int rgb, float alpha) {
        TomeDraw.centered(graphics, font, text, cx, y, scale, TomeDraw.argb(rgb, alpha));
    }

    void right(GuiGraphics graphics, Component text, float rightX, float y, float scale, int rgb, float alpha) {
        TomeDraw.right(graphics, font, text, rightX, y, scale, TomeDraw.argb(rgb, alpha));
    }

    void bold(GuiGraphics graphics, Component text, float x, float y, float scale, int rgb, float alpha) {
        TomeDraw.bold(graphics, font, text, x, y, scale, TomeDraw.argb(rgb, alpha));
    }

    void centeredBold(GuiGraphics graphics, Component text, float cx, float y, float scale, int rgb, float alpha) {
        TomeDraw.centeredBold(graphics, font, text, cx, y, scale, TomeDraw.argb(rgb, alpha));
    }

    Component fit(Component text, float maxWidth, float scale) {
        return TomeDraw.fit(font, text, maxWidth, scale);
    }

    float width(Component text, float scale) {
        return TomeDraw.width(font, text, scale);
    }

    // --- controls ---------------------------------------------------------------------------

    /** A control's role and colour: a main action inks, secondary ones stay quiet, a warning uses its own colour. */
    enum ButtonStyle {
        PRIMARY,
        OUTLINE,
        WARNING
    }

    /**
     * The tome's button: rounded corners of up to five pixels, an ink wash and a hairline border.
     * Returns the hover amount; an unavailable control is still registered with a no-op action,
     * so its tooltip still shows.
     */
    float button(GuiGraphics graphics, String id, float x0, float y0, float x1, float y1, Component label, ButtonStyle style, boolean available, Runnable action, List<Component> disabledTooltip) {
        // An unavailable control never takes hover, so it never lifts, glows or changes its ink
        // when pointed at.
        float hover = available ? tome.hits.hover(id) : 0.0F;
        TomeInk.Chapter chapter = chapter();
        int ink = style == ButtonStyle.WARNING ? 0xE58C6E : chapter.ink;
        // The radius is capped at half the height so the two corners never overlap; a button 8
        // high gets radius 4.
        float radius = Math.min(5.0F, (y1 - y0) * 0.5F);
        HudPainter p = paint(graphics);
        if (!available) {
            // Same corners and hairline, but muted: a gated action stays visible on the page.
            TomeDraw.roundedRect(p, x0, y0, x1, y1, radius, 0x16151B, 0.90F);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, radius, 0.60F, 0x4A4453, 0.8F);
        } else if (style == ButtonStyle.OUTLINE) {
            TomeDraw.roundedRect(p, x0, y0, x1, y1, radius, TomeDraw.mix(0x17161D, chapter.wash, hover), 0.95F);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, radius, 0.70F, TomeDraw.mix(0x4A4453, ink, 0.35F + 0.65F * hover), 1.0F);
        } else {
            // The top colour is the wash mixed 55% toward the ink, then up to a further 25% toward
            // the ink at full hover.
            int top = TomeDraw.mix(TomeDraw.mix(chapter.wash, ink, 0.55F), ink, 0.25F * hover);
            int bottom = TomeDraw.mix(chapter.wash, ink, 0.20F + 0.20F * hover);
            TomeDraw.shadow(p, x0, y0, x1, y1, radius, 3.0F, 0.35F);
            TomeDraw.roundedRect(p, x0, y0, x1, y1, radius, top, 1.0F, bottom, 1.0F);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, radius, 0.70F, TomeDraw.mix(ink, 0xFFFFFF, 0.3F * hover), 1.0F);
            // The highlight is inset by the radius so it stays on the straight part of the top
            // edge.
            p.line(x0 + radius, y0 + 0.9F, x1 - radius, y0 + 0.9F, 0.5F, 0xFFFFFF, 0.18F + 0.12F * hover);
        }
        end(p);
        // The glow is only for filled styles, and is skipped below a tiny hover so the extra pass
        // only runs when it shows.
        if (available && style != ButtonStyle.OUTLINE && hover > 0.01F) {
            HudPainter light = light(graphics);
            light.glow((x0 + x1) * 0.5F, (y0 + y1) * 0.5F, (x1 - x0) * 0.60F, (y1 - y0) * 1.2F, ink, 0.18F * hover, 0.0F);
            end(light);
        }
        int labelRgb = available ? (style == ButtonStyle.OUTLINE ? TomeDraw.mix(0xC5BDAC, 0xECE5D4, hover) : 0xFFFFFF) : 0x5F5A53;
        // The label is fitted to the width minus 4 on each side.
        Component label2 = fit(label, x1 - x0 - 8.0F, 1.0F);
        float ty = (y0 + y1) * 0.5F - 4.0F;
        if (style == ButtonStyle.OUTLINE || !available) {
            centered(graphics, label2, (x0 + x1) * 0.5F, ty, 1.0F, labelRgb, 1.0F);
        } else {
            centeredBold(graphics, label2, (x0 + x1) * 0.5F, ty, 1.0F, labelRgb, 1.0F);
        }
        // The click sound runs before the action, and only for an available control.
        tome.hits.add(id, x0, y0, x1, y1, available ? () -> {
            tome.click();
            action.run();
        } : () -> {
        }, disabledTooltip);
        return hover;
    }

    /** A section label with a diamond and lead-out rule. */
    void sectionLabel(GuiGraphics graphics, Component label, float x, float right, float y, int rgb) {
        float width = width(label, TomeDraw.small);
        HudPainter p = paint(graphics);
        p.diamond(x + 2.0F, y + 3.0F, 1.8F, rgb, 0.9F);
        // The rule starts 7 past the end of the label, since the label is drawn from x + 8.
        TomeDraw.leadRule(p, x + 10.0F + width + 5.0F, right, y + 3.0F, rgb, 0.30F);
        end(p);
        text(graphics, label, x + 8.0F, y, TomeDraw.small, rgb, 1.0F);
    }

    /** A small round tag. Returns its width. */
    float chip(GuiGraphics graphics, Component label, float x, float y, int rgb, boolean lit) {
        // Width is the label plus 5 on each side; with height 10 and radius 5 the ends are fully
        // round.
        float width = width(label, TomeDraw.small) + 10.0F;
        HudPainter p = paint(graphics);
        TomeDraw.roundedRect(p, x, y, x + width, y + 10.0F, 5.0F, lit ? TomeDraw.mix(0x111016, rgb, 0.25F) : 0x111016, 0.95F);
        TomeDraw.roundedOutline(p, x, y, x + width, y + 10.0F, 5.0F, 0.60F, rgb, 0.7F);
        end(p);
        text(graphics, label, x + 5.0F, y + 2.0F, TomeDraw.small, lit ? TomeDraw.mix(rgb, 0xFFFFFF, 0.5F) : rgb, 1.0F);
        return width;
    }

    /** A faint watermark: a circle, two rings turning in opposite directions, and a star. */
    void watermark(GuiGraphics graphics, float cx, float cy, float radius, int rgb) {
        HudPainter light = light(graphics);
        double spin = time() * 0.003D;
        light.circle(cx, cy, radius, 0.60F, rgb, 0.05F);
        // The dashed ring turns with +spin and the tick ring below with -spin, so they rotate in
        // opposite directions.
        TomeDraw.dashedRing(light, cx, cy, radius * 0.86F, 0.80F, 36, 0.5F, spin, rgb, 0.045F);
        TomeDraw.ticks(light, cx, cy, radius * 0.62F, radius * 0.68F, 12, -spin, 0.6F, rgb, 0.05F);
        light.star(cx, cy, 4, radius * 0.5F, radius * 0.060F, -Math.PI / 2.0D, rgb, 0.03F);
        end(light);
    }

    // --- scrolling --------------------------------------------------------------------------

    /**
     * One clipped scrolling rail. The offset eases toward its target each frame, the scissor is
     * slightly padded, and the thumb shows only when the content actually overflows.
     */
    final class Scroll {
        float offset;
        float target;
        float max;
        float x0;
        float y0;
        float x1;
        float y1;

        boolean scrolled(float mx, float my, double delta) {
            // This returns false when nothing overflows or the pointer is off the rail, so the
            // caller can route the wheel elsewhere.
            if (max <= 0.0F || mx < x0 || mx >= x1 || my < y0 || my >= y1) {
                return false;
            }
            // Each wheel notch moves 22; a positive delta lowers the target, scrolling toward the
            // top.
            target = Tome.clampScroll(target - (float) delta * 22.0F, max);
            return true;
        }

        void reset() {
            target = 0.0F;
            offset = 0.0F;
        }

        /** Clips to the rail and advances the offset toward its target. */
        void begin(GuiGraphics graphics, float x0, float y0, float x1, float y1, float content) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            // The overflow is the scroll range: content 500 on a rail 260 high gives max 240, and
            // content that fits gives 0.
            max = Math.max(0.0F, content - (y1 - y0));
            // The target is clamped again every frame because the content height can shrink
            // between frames.
            target = Tome.clampScroll(target, max);
            // Each frame closes 35% of the remaining gap, and a gap under 0.05 snaps shut so the
            // offset settles exactly on the target.
            offset += (target - offset) * 0.35F;
            if (Math.abs(target - offset) < 0.05F) {
                offset = target;
            }
            // The clip is padded 4 to the left, 1 above and 6 to the right of the rail.
            tome.canvas.scissor(graphics, x0 - 4.0F, y0 - 1.0F, x1 + 6.0F, y1);
        }

        /**
         * This must pair with begin; the clip is lifted first so the thumb, drawn right of the
         * rail, is not cut off.
         */
        void end(GuiGraphics graphics) {
            tome.canvas.unscissor(graphics);
            if (max <= 0.0F) {
                return;
            }
            HudPainter p = paint(graphics);
            float height = y1 - y0;
            // The thumb shows the visible share of the content, with a minimum of 14: height 260
            // with max 240 gives 260 * 260 / 500 = 135.2.
            float thumb = Math.max(14.0F, height * height / (height + max));
            // offset / max runs from 0 to 1 and moves the thumb from the top to the bottom of the
            // track; max is above zero here, so there is no division by zero.
            float y = y0 + (height - thumb) * (offset / max);
            p.line(x1 + 4.0F, y0, x1 + 4.0F, y1, 0.5F, 0x4A4453, 0.8F);
            TomeDraw.roundedRect(p, x1 + 3.0F, y, x1 + 5.0F, y + thumb, 1.0F, chapter().ink, 0.8F);
            TomeDraw.end(p);
        }
    }

    /** Wraps paragraphs to a width, one blank line between them. */
    List<FormattedCharSequence> paragraphs(List<Component> paragraphs, float width, float scale) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component paragraph : paragraphs) {
            // The blank line goes only between paragraphs, never before the first.
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            lines.addAll(TomeDraw.wrap(font, paragraph, width, scale));
        }
        return lines;
    }

    // --- cards ------------------------------------------------------------------------------

    /** What a small tile carries below its name. */
    enum TileBadge {
        NONE,
        CONCEPT
    }

    /**
     * A small figure tile. A recorded tile shows its item in colour and its name; an unrecorded
     * one shows a dashed ring, the item's silhouette and a placeholder name.
     */
    void tile(GuiGraphics graphics, CodexArchive.Entry entry, float x0, float y0, float x1, float y1,
            TileBadge badge, boolean interactive, Runnable onClick) {
        String id = "tile:" + entry.id();
        boolean known = entry.recorded();
        // Only a recorded interactive tile reacts to hover.
        float hover = interactive && known ? tome.hits.hover(id) : 0.0F;
        TomeInk.Chapter chapter = chapter();
        int ink = entry.mythic() ? 0xE56976 : 0xD9B66F;
        float cx = (x0 + x1) * 0.5F;
        // The icon rises by up to 1.5 as the tile is hovered.
        float cy = y0 + 19.0F - hover * 1.5F;
        HudPainter p = paint(graphics);
        if (hover > 0.01F) {
            TomeDraw.shadow(p, x0, y0, x1, y1, 5.0F, 4.0F * hover, 0.5F * hover);
        }
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 5.0F,
                known ? TomeDraw.mix(0x1B1A22, chapter.wash, 0.25F + 0.35F * hover) : 0x131218, 0.92F,
                known ? 0x121117 : 0x0F0E13, 0.92F);
        if (known) {
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5.0F, 0.60F, TomeDraw.mix(entry.mythic() ? 0x5A3440 : 0x4A4453, chapter.ink, hover), 1.0F);
            p.line(x0 + 6.0F, y0 + 0.8F, x1 - 6.0F, y0 + 0.8F, 0.5F, ink, 0.25F + 0.35F * hover);
        } else {
            // An empty slot gets a turning dashed ring instead of being left blank.
            TomeDraw.dashedRing(p, cx, cy, 15.0F, 0.50F, 16, 0.5F, time() * 0.010D, 0x4A4453, 0.9F);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5.0F, 0.50F, 0x2A2731, 1.0F);
        }
        if (known) {
            p.glow(cx, cy + 1.0F, 15.0F, 11.0F, TomeDraw.mix(chapter.wash, ink, 0.3F), 0.55F, 0.0F);

            p.line(cx - 13.0F, cy + 15.0F, cx, cy + 15.0F, 0.60F, ink, 0.0F, ink, 0.5F);
            p.line(cx, cy + 15.0F, cx + 13.0F, cy + 15.0F, 0.60F, ink, 0.5F, ink, 0.0F);
        }
        // The unread marker's alpha pulses with the animation clock.
        if (tome.archive.unread(entry)) {
            p.diamond(x1 - 6.0F, y0 + 6.0F, 2.2F, 0xE56976, 0.6F + 0.4F * Mth.m_14031_(time() * 0.2F));
        }
        // Pips show only on a recorded concept tile.
        if (badge == TileBadge.CONCEPT && known) {
            conceptPips(p, cx, y1 - 7.0F, tome.host.conceptLevel(entry.id()), entry.id());
        }
        end(p);
        if (hover > 0.01F || !known) {
            HudPainter light = light(graphics);
            if (known) {
                light.glow(cx, cy, 20.0F, chapter.ink, 0.16F * hover);
            } else {
                light.glow(cx, cy, 17.0F, 0x7A76A0, 0.42F);
            }
            end(light);
        }
        if (known) {
            TomeDraw.item(graphics, entry.icon(), cx, cy, 26.0F);
        } else {
            // The silhouette is the shape of what has not been found yet.
            TomeDraw.silhouette(graphics, entry.icon(), cx, cy, 26.0F, 0, 1.0F);
        }
        Component label = known ? entry.name() : Component.m_237115_("codex.fantasyweapons.tome.unrecorded");
        List<FormattedCharSequence> wrapped = TomeDraw.wrap(font, label, x1 - x0 - 6.0F, TomeDraw.small);
        // A name shows at most two lines.
        int labelLines = Math.min(2, wrapped.size());
        float ly = y0 + 38.0F;
        // A concept tile keeps a single name line; its pips sit below it.
        if (badge == TileBadge.CONCEPT) {
            labelLines = 1;
        }
        for (int i = 0; i < labelLines; i++) {
            FormattedCharSequence line = wrapped.get(i);
            // When the name wraps past two lines, the second line carries all the remaining text,
            // fitted to the width.
            if (i == 1 && wrapped.size() > 2) {
                line = fit(Component.m_237113_(joinRest(wrapped, 1)), x1 - x0 - 6.0F, TomeDraw.small).m_7532_();
            }
            // A concept tile whose name wraps shows the whole name fitted onto its single line
            // instead.
            if (badge == TileBadge.CONCEPT && wrapped.size() > 1) {
                line = fit(label, x1 - x0 - 6.0F, TomeDraw.small).m_7532_();
            }
            // The width is measured at scale 1 and then scaled, so the line can be centred on cx.
            float lw = font.m_92724_(line) * TomeDraw.small;
            TomeDraw.text(graphics, font, line, cx - lw * 0.5F, ly + i * 8.5F, TomeDraw.small,
                    TomeDraw.argb(known ? TomeDraw.mix(0xC5BDAC, 0xECE5D4, hover) : 0x5F5A53, 1.0F), false);
        }
        // Only a recorded, interactive tile registers a hit area, so an unrecorded tile has no
        // tooltip and takes no click.
        if (known && interactive) {
            Component level = Component.m_237110_("codex.fantasyweapons.entry_classification", new Object[]{Component.m_237115_(entry.category().labelTranslationKey()), Component.m_237115_("codex.fantasyweapons.rarity." + (entry.mythic() ? "mythic" : "legendary"))});
            tome.hits.add(id, x0, y0, x1, y1, onClick, List.of(entry.name(), level.m_6881_().m_130940_(ChatFormatting.GRAY)));
        }
    }

    private String joinRest(List<FormattedCharSequence> lines, int from) {
        // The lines are joined with nothing between them, and their styles are dropped.
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < lines.size(); i++) {
            lines.get(i).m_13731_((index, style, codepoint) -> {
                builder.appendCodePoint(codepoint);
                return true;
            });
        }
        return builder.toString();
    }

    /**
     * Six rank diamonds under the concept tile's title. A lit diamond is unlocked (concept ink
     * when enabled, the warning colour when disabled); an unlit one is still locked.
     */
    void conceptPips(HudPainter painter, float cx, float cy, int unlocked, String id) {
        float span = 5.5F;
        // Starting 2.5 steps left of cx centres the six pips, from cx - 13.75 to cx + 13.75.
        float x0 = cx - span * 2.5F;
        for (int i = 0; i < 6; i++) {
            // unlocked counts ranks from 1: 0 or less lights none and 6 or more lights all;
            // conceptEnabled takes the 1-based rank.
            boolean on = i < unlocked;
            boolean enabled = on && tome.host.conceptEnabled(id, i + 1);
            painter.diamond(x0 + span * i, cy, on ? 1.9F : 1.4F, !on ? 0x4A4453 : enabled ? TomeInk.Chapter.CONCEPT.ink : 0xE58C6E, on ? 1.0F : 0.9F);
        }
    }

    /** Where a written page's body starts. */
    static float bodyTop() {
        // The written body runs from 54 to 314, a height of 260.
        return 54.0F;
    }

    static float bodyBottom() {
        return 314.0F;
    }
}
