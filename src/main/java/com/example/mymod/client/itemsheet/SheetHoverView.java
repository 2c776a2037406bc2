package com.example.mymod.client.itemsheet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The hover viewport's frame: a tagline above a divider, one cell per skill beneath it, and --
 * only when expanded -- each skill's full words beside its name.
 *
 * <p>Skills share the width instead of stacking vertically, and wrap to further rows when the
 * strip outgrows the available width.
 *
 * <p>The pure {@link #measure} and the painting {@link #render} share one {@link #plan}: a layout
 * computed once, read twice, so the box can never disagree with its contents.
 */
public final class SheetHoverView {
    /** Skill icon size. */
    private static final int ICON = 16;
    /** Cell height: icon, name and input strip. */
    private static final int TILE_H = 40;
    /** Horizontal padding on each side of a cell. */
    private static final int TILE_PAD = 4;
    /** Space between skill cells. */
    private static final int TILE_GAP = 8;

    /** Height of a tagline or state line, and of the rule with its spacing. */
    private static final int HEADER = 12;
    /**
     * Also the gap between the name column and the summaries, and halved as the space after each
     * keycap.
     */
    private static final int RULE = 6;

    /** Height of one summary line, shown only when expanded. */
    private static final int SUMMARY = 10;
    /** The state gauge's width. */
    private static final int BAR = 48;
    /** Height of the keycap hint under the cells. */
    private static final int HINT = 18;

    /**
     * How much the panel shows this frame. Measure and paint must agree, so the choice lives once.
     *
     * <ul>
     *   <li>{@link #EXPANDED}: cells plus every skill's words.</li>
     *   <li>{@link #NORMAL}: compact cells plus the hint line.</li>
     *   <li>{@link #BARE}: the skill icons alone, wrapped into rows.</li>
     *   <li>{@link #NONE}: not even the icons fit the height cap; nothing is shown.</li>
     * </ul>
     */
    public enum Mode { EXPANDED, NORMAL, BARE, NONE }

    /** One skill's cell: its name, summary, input strip width, cell width and position. */
    record Tile(ItemSheet.Skill skill, Component name, Component summary, int strip, int width,
                int row, int x) {}

    /** The laid-out panel, shared by measuring and painting. */
    public record Plan(Mode mode, int width, int height, Component tagline, int header,
                        int stateLine, List<Tile> tiles, int rows, int nameColumn, int perRow,
                        List<List<FormattedCharSequence>> summaries) {}

    private SheetHoverView() {}

    /**
     * Each call plans afresh, so the size matches what render paints only for the same context.
     */
    public static Size measure(SheetContext context) {
        Plan plan = plan(context);
        return new Size(plan.width(), plan.height());
    }

    public static void render(SheetContext context, GuiGraphics graphics, int x, int y) {
        render(plan(context), context, graphics, x, y);
    }

    /**
     * Lays out the panel and picks the fullest mode whose height fits the cap.
     */
    public static Plan plan(SheetContext context) {
        Font font = Minecraft.m_91087_().f_91062_;
        ItemSheet sheet = context.sheet();
        // Widths are never planned narrower than 40 pixels, whatever maxWidth says.
        int max = Math.max(40, context.maxWidth());

        Component tagline = SheetText.translated(sheet.taglineKey());
        // An empty tagline takes no width and adds no header line.
        int lineW = tagline.getString().isEmpty() ? 0 : font.m_92852_(tagline);

        // The first declared state that has a value for this stack is shown.
        int stateW = 0;
        for (String stateName : sheet.state()) {
            SheetStateProviders.Value value = context.state(stateName);
            if (value != null) {
                stateW = stateWidth(font, stateName, value);
                break;
            }
        }
        List<Tile> tiles = new ArrayList<>();
        int totalW = 0;
        int row = 0;
        int colX = 0;
        int rows = 0;
        int wide = 0;
        int nameWide = 0;
        for (ItemSheet.Skill skill : sheet.skills()) {
            Component name = SheetText.translated(sheet.skillKey(skill, "name"));
            Component summary = SheetText.translated(sheet.skillKey(skill, "summary"));
            int strip = SheetPaint.inputsWidth(font, sheet, skill);
            // Widest of icon, name and input strip, plus 4 pixels each side, capped at max; a
            // 30-pixel name with a 50-pixel strip gives 58.
            int width = Math.min(max,
                    Math.max(ICON, Math.max(font.m_92852_(name), strip)) + TILE_PAD * 2);
            // Cells share the width, wrapping to a new row when the next one does not fit.
            if (colX > 0 && colX + TILE_GAP + width > max) {
                row++;
                colX = 0;
            }
            // The gap only goes between cells, never before the first of a row.
            if (colX > 0) {
                colX += TILE_GAP;
            }
            tiles.add(new Tile(skill, name, summary, strip, width, row, colX));
            colX += width;
            totalW = Math.max(totalW, colX);
            wide = Math.max(wide, font.m_92852_(summary));
            nameWide = Math.max(nameWide, font.m_92852_(name));
        }
        // No skills means no cell rows.
        rows = tiles.isEmpty() ? 0 : row + 1;

        // Wide enough for the widest cell row, the hint line, the tagline and the state, but never
        // beyond max.
        int width = Math.min(max, Math.max(totalW, hintWidth(font, context)));
        width = Math.min(max, Math.max(width, Math.max(lineW, stateW)));
        // Tagline and state share one line when both fit.
        boolean sideBySide = lineW > 0 && stateW > 0 && lineW + HEADER + stateW <= max;
        if (sideBySide) {
            width = Math.max(width, Math.min(max, lineW + HEADER + stateW));
        }
        // Twelve pixels per header line: 24 when tagline and state are stacked, 12 when they share
        // a line or only one exists, 0 with neither.
        int header = (lineW > 0 ? HEADER : 0) + (stateW > 0 && !sideBySide ? HEADER : 0);
        // Stacked, the state takes the second line; otherwise it sits on the first.
        int stateRow = lineW > 0 && !sideBySide ? 1 : 0;
        // Two rows under a stacked header: 24 + 6 + 80 + 18 = 128.
        int normalH = header + RULE + rows * TILE_H + HINT;

        // Expanded width fits names beside summaries; the name column takes at most a third.
        int expandedW = Math.min(max, Math.max(width, nameWide + RULE + wide));
        // With expandedW 180 the name column is at most 60.
        int nameColumn = Math.min(nameWide, expandedW / 3);
        int textW = Math.max(40, expandedW - nameColumn - RULE);

        SheetPaint.Accent accent = SheetPaint.accent(context.stack());
        List<List<FormattedCharSequence>> summaries = new ArrayList<>();
        int wrappedLines = 0;
        for (Tile item : tiles) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (SheetPaint.Para paragraph : SheetPaint.paragraphs(font, item.summary().getString(), textW,
                    accent)) {
                lines.addAll(paragraph.lines());
            }
            // A skill with no summary still gets one blank line, keeping summaries aligned index
            // for index with tiles.
            if (lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }

            summaries.add(List.copyOf(lines));
            wrappedLines += lines.size();
        }

        int normalW = width;
        // Ten pixels per wrapped line plus the 2 pixels render adds before the summaries; 128 + 5
        // x 10 + 2 = 180.
        int expandedH = normalH + wrappedLines * SUMMARY + 2;
        // Bare mode lays the icons out in rows of this many.
        int perRow = Math.max(1, (max + 2) / (ICON + 2));
        int barePerRow = perRow;
        // Ceiling division: 10 icons at 9 per row make 2 rows, 36 pixels.
        int bareH = (tiles.size() + barePerRow - 1) / barePerRow * (ICON + 2);

        // A negative max height means no cap.
        int cap = context.maxHeight() < 0 ? Integer.MAX_VALUE : context.maxHeight();
        Mode mode = choose(context.expanded(), expandedH, normalH, bareH, cap);
        int finalWidth;
        int finalNameColumn;
        if (mode == Mode.EXPANDED) {
            finalWidth = expandedW;
            finalNameColumn = nameColumn;
        } else {
            finalWidth = normalW;
            // Sized from the width actually used, still at most a third of it.
            finalNameColumn = Math.min(nameWide, finalWidth / 3);
        }
        if (mode == Mode.BARE) {
            // Just enough width for the icon rows.
            finalWidth = Math.min(max, Math.min(tiles.size(), barePerRow) * (ICON + 2));
        }
        // NONE collapses the panel to zero size.
        return new Plan(mode, mode == Mode.NONE ? 0 : finalWidth,
                switch (mode) {
                    case EXPANDED -> expandedH;
                    case NORMAL -> normalH;
                    case BARE -> bareH;
                    case NONE -> 0;
                }, tagline, header, stateRow, List.copyOf(tiles), rows, finalNameColumn, perRow,
                List.copyOf(summaries));
    }

    /**
     * Picks the first mode whose height fits the cap; expanded is only considered when requested.
     */
    static Mode choose(boolean expanded, int expandedH, int normalH, int bareH, int cap) {
        if (expanded && expandedH <= cap) {
            return Mode.EXPANDED;
        }
        // A requested expansion that is too tall falls back to the normal layout.
        if (normalH <= cap) {
            return Mode.NORMAL;
        }
        if (bareH <= cap) {
            return Mode.BARE;
        }
        // Only reachable with a cap, since an uncapped height is Integer.MAX_VALUE.
        return Mode.NONE;
    }

    /**
     * The plan must come from this same context; positions and widths are read from it, not
     * recomputed.
     */
    public static void render(Plan plan, SheetContext context, GuiGraphics graphics, int x, int y) {
        Font font = Minecraft.m_91087_().f_91062_;
        ItemSheet sheet = context.sheet();
        SheetPaint.Accent accent = SheetPaint.accent(context.stack());
        int panelWidth = plan.width();
        if (plan.mode() == Mode.NONE) {
            return;
        }
        if (plan.mode() == Mode.BARE) {
            // Just the icons, in rows.
            for (int index = 0; index < plan.tiles().size(); index++) {
                // Icons on an 18-pixel pitch, perRow to a row.
                int tileX = x + (index % plan.perRow()) * (ICON + 2);
                int tileY = y + (index / plan.perRow()) * (ICON + 2);
                SheetPaint.icon(graphics, plan.tiles().get(index).skill(), context.stack(), tileX, tileY);
            }
            return;
        }

        if (!plan.tagline().getString().isEmpty()) {
            int lineY = y + 1;
            graphics.m_280056_(font, SheetText.fit(font, plan.tagline(), panelWidth), x, lineY, 0xFFC5BDAC, true);
        }

        // The first declared state with a value, right-aligned on its line.
        if (plan.header() > 0) {
            // Side by side, the state shares the tagline's line, right-aligned.
            int stateY = y + plan.stateLine() * HEADER;
            for (String stateName : context.sheet().state()) {
                SheetStateProviders.Value value = context.state(stateName);
                if (value == null) {
                    continue;
                }
                // Clipped to its box.
                int stateW = Math.min(panelWidth, stateWidth(font, stateName, value));
                int stateX = x + panelWidth - stateW;
                graphics.m_280588_(stateX, stateY, x + panelWidth, stateY + HEADER);
                // The finally makes the call after drawing run even if drawState throws.
                try {
                    drawState(graphics, font, stateName, value, stateX, stateY + 1, stateW, accent);
                } finally {
                    graphics.m_280618_();
                }
                break;
            }
        }

        // The divider rule under the header.
        int ruleY = y + plan.header() + 2;
        graphics.m_286007_(() -> rule(graphics, x, ruleY, panelWidth, accent));

        // Cells start below the header and the 6-pixel rule band; the rule line itself sits 2
        // pixels into that band.
        int tilesY = y + plan.header() + RULE;
        for (Tile tile : plan.tiles()) {
            int tileX = x + tile.x();
            int tileY = tilesY + tile.row() * TILE_H;
            // Cells that do not fit the panel width are skipped.
            if (tileX + tile.width() > x + panelWidth) {
                continue;
            }

            int centerX = tileX + tile.width() / 2;
            SheetPaint.icon(graphics, tile.skill(), context.stack(), centerX - ICON / 2, tileY + 1);
            // Names are fitted to the cell width.
            String label = SheetText.fit(font, tile.name(), tile.width());
            // The name sits under the 16-pixel icon, with the input strip below it at 29.
            graphics.m_280056_(font, label, centerX - font.m_92895_(label) / 2, tileY + 19, accent.bright(), true);
            // The input strip is centred when it fits, otherwise clipped to the cell.
            if (tile.strip() <= tile.width()) {
                SheetPaint.inputs(graphics, font, sheet, tile.skill(), centerX - tile.strip() / 2,
                        tileY + 29, accent, 1.0F, true);
            } else {
                // The clip covers the strip's band down to the cell's bottom.
                graphics.m_280588_(tileX, tileY + 28, tileX + tile.width(), tileY + TILE_H);
                SheetPaint.inputs(graphics, font, sheet, tile.skill(), tileX, tileY + 29, accent,
                        1.0F, true);
                graphics.m_280618_();
            }

            // A thin divider between neighbouring cells, fading out at both ends.
            if (tile.x() > 0) {
                // Drawn inside the 8-pixel gap to the left of the cell.
                int gateX = tileX - TILE_PAD - 1;
                int topY = tileY + 3;
                int mid = tileY + ICON + 3;
                int bottomY = tileY + TILE_H - 4;
                // The same colour with zero alpha, so each half runs from transparent to solid at
                // mid.
                int faded = 0x5F5A53;
                int solid = 0xAA5F5A53;
                graphics.m_280024_(gateX, topY, gateX + 1, mid, faded, solid);
                graphics.m_280024_(gateX, mid, gateX + 1, bottomY, solid, faded);
            }
        }

        // Just below the last cell row.
        int textY = tilesY + plan.rows() * TILE_H;
        // Summaries appear only when expanded.
        if (plan.mode() == Mode.EXPANDED) {
            // Matches the 2 pixels counted in expandedH.
            textY += 2;
            // Names in a left column, summaries wrapped beside them.
            int column = plan.nameColumn();
            for (int index = 0; index < plan.tiles().size(); index++) {
                graphics.m_280056_(font,
                        SheetText.fit(font, plan.tiles().get(index).name(), column),
                        x, textY, accent.mid(), true);
                // Summaries start after the name column plus a 6-pixel gap.
                int wx = x + column + RULE;
                for (FormattedCharSequence line : plan.summaries().get(index)) {
                    graphics.m_280649_(font, line, wx, textY, 0xFF928B7D, true);
                    textY += SUMMARY;
                }
            }
        }

        // Drawn under the summaries when expanded, otherwise right under the cells.
        drawHint(graphics, font, context, x, textY + 3, accent);
    }

    /** A rule brightest at its centre and fading toward both ends, with a small diamond at the middle. */
    private static void rule(GuiGraphics graphics, int x, int y, int panelWidth,
                              SheetPaint.Accent accent) {
        // Two-pixel segments with light = proximity^1.4 x 0.8: 0.8 at the centre, about 0.30
        // halfway out; segments below 0.03 are skipped.
        int center = x + panelWidth / 2;
        for (int column = x; column < x + panelWidth; column += 2) {
            float proximity = 1.0F - Math.min(1.0F,
                    Math.abs((column + 1.0F) - center) / (panelWidth / 2.0F));
            float light = (float) Math.pow(proximity, 1.4) * 0.80F;
            if (light < 0.03F) {
                continue;
            }
            int base = SheetPaint.mix(accent.deep(), accent.bright(), light);
            // The min keeps the last segment inside the panel when the width is odd.
            graphics.m_280509_(column, y, Math.min(x + panelWidth, column + 2), y + 1,
                    SheetPaint.fade(base, light));
        }
        // Two 2-pixel bars above and below a 4-pixel bar form the diamond.
        graphics.m_280509_(center - 1, y - 1, center + 1, y, accent.mid());
        graphics.m_280509_(center - 1, y + 1, center + 1, y + 2, accent.mid());
        graphics.m_280509_(center - 2, y, center + 2, y + 1, accent.bright());
    }

    /**
     * Must match drawState's layout: label plus 4, then a gauge's 48-pixel bar, 4 pixels and
     * "current / capacity", or a text value's width. Any value that is not a Gauge must be a Text,
     * or the cast fails.
     */
    private static int stateWidth(Font font, String stateName, SheetStateProviders.Value value) {
        int labelWidth = font.m_92852_(SheetText.translated(SheetStateProviders.labelKey(stateName))) + 4;
        if (value instanceof SheetStateProviders.Gauge gauge) {
            return labelWidth + BAR + 4
                    + font.m_92895_(gauge.displayCurrent() + " / " + gauge.displayCapacity());
        }
        return labelWidth + font.m_92852_(((SheetStateProviders.Text) value).component());
    }

    private static void drawState(GuiGraphics graphics, Font font, String stateName,
                                  SheetStateProviders.Value value, int x, int y, int panelWidth,
                                  SheetPaint.Accent accent) {
        Component label = SheetText.translated(SheetStateProviders.labelKey(stateName));
        graphics.m_280614_(font, label, x, y, 0xFF928B7D, true);
        int offset = x + font.m_92852_(label) + 4;
        if (value instanceof SheetStateProviders.Gauge gauge) {
            SheetPaint.bar(graphics, offset, y + 2, BAR, gauge.current(), gauge.capacity(), accent, 1.0F);
            int valueX = offset + BAR + 4;
            graphics.m_280056_(font, gauge.displayCurrent(), valueX, y, 0xFFECE5D4, true);
            graphics.m_280056_(font, " / " + gauge.displayCapacity(),
                    valueX + font.m_92895_(gauge.displayCurrent()), y, 0xFF928B7D, true);
        } else if (value instanceof SheetStateProviders.Text text) {
            // Here panelWidth is the state's own width, so the text gets what is left after the
            // label.
            graphics.m_280056_(font, SheetText.fit(font, text.component(), x + panelWidth - offset),
                    offset, y, 0xFFECE5D4, true);
        }
    }

    /**
     * Width of the hint line: the Shift expander always, the inspect key too when the item can be
     * inspected and the key is bound.
     */
    private static int hintWidth(Font font, SheetContext context) {
        // Must sum exactly what drawHint draws: keycap, 3 pixels, label, and for inspect a further
        // 10 pixels before the second keycap.
        int width = SheetPaint.keycapWidth(font, Component.m_237113_("Shift")) + RULE / 2
                + font.m_92852_(SheetText.translated("tooltip.fantasyweapons.sheet.expand"));
        if (context.canInspect() && !ItemSheetTooltip.INSPECT.m_90862_()) {
            width += 10 + SheetPaint.keycapWidth(font, ItemSheetTooltip.INSPECT.m_90863_()) + RULE / 2
                    + font.m_92852_(SheetText.translated("tooltip.fantasyweapons.sheet.inspect"));
        }
        return width;
    }

    private static void drawHint(GuiGraphics graphics, Font font, SheetContext context, int x, int y,
                                 SheetPaint.Accent accent) {
        boolean expanded = context.expanded();
        // The Shift keycap takes accent colours while expanded.
        int shiftEnd = x + SheetPaint.keycap(graphics, font, Component.m_237113_("Shift"), x, y,
                expanded ? accent.mid() : 0xFF5F5A53, expanded ? accent.bright() : 0xFF928B7D, true) + RULE / 2;
        Component expand = SheetText.translated("tooltip.fantasyweapons.sheet.expand");
        graphics.m_280614_(font, expand, shiftEnd, y + 2, 0xFF928B7D, true);

        // The inspect key hint, when available.
        int cursor = shiftEnd + font.m_92852_(expand);
        if (context.canInspect() && !ItemSheetTooltip.INSPECT.m_90862_()) {
            cursor += 10;
            cursor += SheetPaint.keycap(graphics, font, ItemSheetTooltip.INSPECT.m_90863_(), cursor, y,
                    0xFF5F5A53, 0xFF928B7D, true) + RULE / 2;
            Component inspect = SheetText.translated("tooltip.fantasyweapons.sheet.inspect");
            graphics.m_280614_(font, inspect, cursor, y + 2, 0xFF928B7D, true);
        }
    }
}
