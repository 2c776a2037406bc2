/*
 * Shows the apotheosis rules and the player's chosen path on the left, and a card for each
 * ApotheosisPath on the right, each side inside its own Scroll. Each draw measures the content
 * height first and passes it to begin. It then draws everything shifted up by that scroll's
 * offset, and finishes with end.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.Divine.ApotheosisPath;
import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The apotheosis spread: the player's path and its rules on the left, every path on the right. */
final class GodformPage extends TomePage {

    /**
     * Each side keeps its own offset, so the two pages scroll independently.
     */
    private final Scroll leftScroll = new Scroll();
    private final Scroll rightScroll = new Scroll();

    GodformPage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    Component headLeft() {
        return Component.m_237115_("apotheosis.fantasyweapons.title");
    }

    @Override
    Component headRight() {
        return Component.m_237115_("apotheosis.fantasyweapons.paths");
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        sectionLabel(graphics, headLeft(), 62, 302, 56, 0xD9B66F);
        // A null from fromId selects the unset notice instead of the established path and its
        // deity and relic record.
        ApotheosisPath chosen = ApotheosisPath.fromId(tome.host.apotheosisPath());
        List<Component> lines = new ArrayList<>();
        if (chosen == null) {
            lines.add(Component.m_237115_("apotheosis.fantasyweapons.unset").m_130940_(ChatFormatting.GOLD));
        } else {
            lines.add(Component.m_237115_("apotheosis.fantasyweapons.notice.established").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237110_("apotheosis.fantasyweapons.record", chosen.deityName(), chosen.relicName()));
        }
        lines.add(Component.m_237115_("apotheosis.fantasyweapons.rule.first").m_130940_(ChatFormatting.YELLOW));
        lines.add(Component.m_237115_("apotheosis.fantasyweapons.rule.permanent"));
        lines.add(Component.m_237115_("apotheosis.fantasyweapons.rule.godform"));

        // Lines wrap at width 224, and 12 units per wrapped line give the left scroll its content
        // height.
        List<FormattedCharSequence> wrapped = paragraphs(lines, 224, 1.0F);
        leftScroll.begin(graphics, 68, 72, 296, 314,
                wrapped.size() * 12.0F);
        for (int i = 0; i < wrapped.size(); i++) {
            TomeDraw.text(graphics, font, wrapped.get(i), 70, 72 + i * 12.0F - leftScroll.offset,
                    1.0F, TomeDraw.argb(0xC5BDAC, 1), false);
        }
        leftScroll.end(graphics);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        sectionLabel(graphics, headRight(), 338, 578, 56, 0xD9B66F);
        // The height total must use the same rowHeight as the drawing loop below, or the scroll
        // range would not match the cards.
        float total = 0;
        for (ApotheosisPath path : ApotheosisPath.values()) {
            total += rowHeight(path);
        }
        rightScroll.begin(graphics, 338, 70, 578, 314, total);

        float y = 70 - rightScroll.offset;
        for (ApotheosisPath path : ApotheosisPath.values()) {
            float h = rowHeight(path);
            // The host's chosen path is drawn sealed, with a gold outline and a brighter name.
            boolean sealed = tome.host.apotheosisPath() == path.id();
            HudPainter hudLayer = paint(graphics);
            // Cards stop 5 short of their row height, which leaves a gap between them.
            TomeDraw.roundedRect(hudLayer, 338, y, 578, y + h - 5, 4, 0x1B1A22, 0.95F);
            TomeDraw.roundedOutline(hudLayer, 338, y, 578, y + h - 5, 4, 0.6F,
                    sealed ? 0xD9B66F : 0x4A4453, 0.9F);
            end(hudLayer);
            TomeDraw.item(graphics, path.icon(), 355, y + 16, 22);
            bold(graphics, fit(path.deityName(), 200, 1.0F),
                    372, y + 5, 1.0F, sealed ? 0xF6DDA0 : 0xECE5D4, 1);
            text(graphics, fit(path.relicName(), 200, TomeDraw.small),
                    372, y + 18, TomeDraw.small, 0x928B7D, 1);
            TomeDraw.paragraph(graphics, font, overview(path), 346, y + 33, 224, TomeDraw.small,
                    11.0F, TomeDraw.argb(0xC5BDAC, 1), Integer.MAX_VALUE);
            y += h;
        }
        rightScroll.end(graphics);
    }

    private Component overview(ApotheosisPath path) {
        return Component.m_237115_("apotheosis.fantasyweapons.overview." + path.id());
    }

    private float rowHeight(ApotheosisPath path) {
        // 46 spans the header above the overview at y + 33 plus the gap, and 11 is added per
        // wrapped line; e.g. three lines give 46 + 33 = 79.
        return 46 + TomeDraw.lineCount(font, overview(path), 224,
                TomeDraw.small) * 11.0F;
    }

    @Override
    boolean scrolled(float mouseX, float mouseY, double delta) {
        // The right scroll is asked only when the left one returns false.
        return leftScroll.scrolled(mouseX, mouseY, delta)
                || rightScroll.scrolled(mouseX, mouseY, delta);
    }
}
