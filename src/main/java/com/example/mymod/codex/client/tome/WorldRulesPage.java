/*
 * Renders a two-page tome spread for a fixed set of world rules held by tome.host. The left page
 * explains the rules and who may change them, and the right page shows each rule as a card with a
 * toggle switch. Showing the page asks the host for the rules. Until the host reports them known,
 * the status text shows the pending state, every card is drawn as off, and each switch shows an
 * ellipsis and stays disabled. Each page draws inside its own Scroll, which shifts content by its
 * current offset, and wheel input goes to whichever scroll accepts it.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * "World Rules" spread: an explanation on the left page, one toggle row per rule on the right page.
 */
final class WorldRulesPage extends TomePage {

    /**
     * Rule indices run from 0 to RULES-1. Each index selects the name and description keys and the
     * value from tome.host.worldRule, so raising this count needs matching keys and host rules.
     */
    static final int RULES = 3;

    /**
     * Top edge of both scroll areas. The right page also uses it, with the bottom edge 314, to
     * decide whether a switch is fully visible.
     */
    private static final float TOP = 70f;
    private static final float SWITCH_W = 46f;

    /**
     * Separate Scroll objects let the two columns scroll independently.
     */
    private final Scroll leftScroll = new Scroll();
    private final Scroll rightScroll = new Scroll();

    WorldRulesPage(Tome tome, Route route) {
        super(tome, route);
    }

    @Override
    void shown() {
        // Runs each time the page is shown, so the rules are requested again on every visit.
        tome.host.askWorldRules();
    }

    @Override
    Component headLeft() {
        return Component.m_237115_("codex.fantasyweapons.tome.rules.title");
    }

    @Override
    Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.tome.rules.list");
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        sectionLabel(graphics, headLeft(), 62f, 302f, 56f, 0xD9B66F);
        List<Component> blocks = new ArrayList<>();
        blocks.add(Component.m_237115_("codex.fantasyweapons.tome.rules.intro"));
        // Three states: unknown, known and editable, and known but locked.
        if (!tome.host.worldRulesKnown()) {
            blocks.add(Component.m_237115_("codex.fantasyweapons.tome.rules.asking")
                    .m_130940_(ChatFormatting.GRAY));
        } else if (tome.host.worldRulesEditable()) {
            blocks.add(Component.m_237115_("codex.fantasyweapons.tome.rules.who.editable")
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            blocks.add(Component.m_237115_("codex.fantasyweapons.tome.rules.who.locked")
                    .m_130940_(ChatFormatting.YELLOW));
        }
        blocks.add(Component.m_237115_("codex.fantasyweapons.tome.rules.note"));
        List<FormattedCharSequence> lines = paragraphs(blocks, 224f, 1f);
        // The content height must use the same 12-pixel step as the loop below, or scrolling stops
        // at the wrong place. For example, 10 wrapped lines give 120.
        leftScroll.begin(graphics, 68f, TOP + 2f, 296f, 314f, lines.size() * 12f);
        for (int i = 0; i < lines.size(); i++) {
            TomeDraw.text(graphics, font, lines.get(i), 70f,
                    TOP + 2f + i * 12f - leftScroll.offset,
                    1f, TomeDraw.argb(0xC5BDAC, 1f), false);
        }
        leftScroll.end(graphics);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        sectionLabel(graphics, headRight(), 338f, 578f, 56f, 0xD9B66F);
        boolean known = tome.host.worldRulesKnown();
        boolean editable = tome.host.worldRulesEditable();

        float total = 0f;
        // Heights are summed before begin so the scroll knows the full content height, and the
        // same rowHeight drives the layout loop below.
        for (int i = 0; i < RULES; i++) total += rowHeight(i);
        rightScroll.begin(graphics, 338f, TOP, 578f, 314f, total);

        float row = TOP - rightScroll.offset;
        for (int i = 0; i < RULES; i++) {
            float h = rowHeight(i);
            // While the rules are unknown, every row is treated as off whatever the host holds.
            boolean on = known && tome.host.worldRule(i);
            HudPainter hud = paint(graphics);
            // The card ends 5 pixels before the next row starts, which leaves a gap between cards.
            TomeDraw.roundedRect(hud, 338f, row, 578f, row + h - 5, 4f,
                    0x1B1A22, 0.95f);
            TomeDraw.roundedOutline(hud, 338f, row, 578f, row + h - 5, 4f,
                    0.6f, on ? 0xD9B66F : 0x4A4453, 0.9f);
            end(hud);

            bold(graphics, fit(name(i), 172f, 1f), 346f, row + 6f,
                    1f, on ? 0xF6DDA0 : 0xECE5D4, 1f);
            TomeDraw.paragraph(graphics, font, description(i), 346f, row + 20f,
                    224f, TomeDraw.small, 11f,
                    TomeDraw.argb(on ? 0xC5BDAC : 0x928B7D, 1f),
                    Integer.MAX_VALUE);

            // The switch spans x 524 to 570 and is 12 pixels tall, near each card's top.
            float swx0 = 524f;
            float swy0 = row + 4f;
            float swy1 = row + 16f;
            // The switch is only drawn (and clickable) while fully inside the scroll area
            if (swy0 >= TOP && swy1 <= 314f) {
                // The lambda needs an effectively final copy of i. It also captures on as it was
                // at draw time, so a click sends the opposite of what was shown.
                int idx = i;
                MutableComponent label = !known ? Component.m_237113_("…") : Component.m_237115_(
                        on ? "codex.fantasyweapons.tome.rules.on"
                                : "codex.fantasyweapons.tome.rules.off");
                List<Component> tip = editable
                        ? List.of(Component.m_237115_(on
                                ? "codex.fantasyweapons.tome.rules.turn_off"
                                : "codex.fantasyweapons.tome.rules.turn_on"))
                        : List.of(Component.m_237115_("codex.fantasyweapons.tome.rules.who.locked"));
                // The button is enabled only when the rules are known and editable. Otherwise the
                // tip explains that the rules are locked.
                button(graphics, "rules:" + i, swx0, swy0, swx0 + SWITCH_W, swy1,
                        label, on ? ButtonStyle.PRIMARY : ButtonStyle.OUTLINE,
                        known && editable, () -> tome.host.setWorldRule(idx, !on), tip);
            }
            row += h;
        }
        rightScroll.end(graphics);
    }

    private static Component name(int i) {
        return Component.m_237115_("codex.fantasyweapons.tome.rules.name." + i);
    }

    private static Component description(int i) {
        return Component.m_237115_("codex.fantasyweapons.tome.rules.desc." + i);
    }

    /** Row height: title area plus the wrapped description lines. */
    private float rowHeight(int i) {
        // This must use the same 224 width, small size and 11-pixel step as the description drawn
        // in drawRight, or the cards overlap. For example, 3 lines give 31 + 33 = 64, and the card
        // is drawn 59 tall.
        int lines = TomeDraw.lineCount(font, description(i), 224f, TomeDraw.small);
        return 31f + lines * 11f;
    }

    @Override
    boolean scrolled(float mx, float my, double dy) {
        // The left scroll is asked first, and the right one only when the left returns false.
        return leftScroll.scrolled(mx, my, dy) || rightScroll.scrolled(mx, my, dy);
    }
}
