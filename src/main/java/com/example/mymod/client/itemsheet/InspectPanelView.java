package com.example.mymod.client.itemsheet;

import com.example.mymod.client.tooltipframe.TooltipFrames;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The inspect panel: the item header, a skill list (or, when the box is too
 * narrow or too short for it, a row of paged tabs) and the selected skill's
 * detail text.
 *
 * <p>Derived values come from {@link InspectSession}; drawing belongs here.
 * {@link #measure}, {@link #render}, {@link #hitTest} and {@link #scroll} are
 * the entry points.</p>
 */
public final class InspectPanelView {
    // geometry: inside the standard box there lives the canvas
    private static final int OUT_X = 7;     // outer left/right inset
    private static final int OUT_TOP = 10;  // outer top inset
    private static final int OUT_BOTTOM = 8;// outer bottom inset
    private static final int PAD = 4;       // canvas → content
    private static final int HEADER = 22;   // identity block (icon/name/state)
    private static final int RULE = 9;
    private static final int HINT = 11;

    // list rows shrink from 20 down to 12 to fit the region; a region too
    // short for 16px rows switches to paged tabs instead (see layout)
    private static final int ROW = 20;
    private static final int ROW_MIN = 12;
    private static final int GUTTER = 9;    // between the list and the detail

    /** Starting width of the detail column when measuring. */
    private static final int DETAIL_W = 172;

    /**
     * Narrowest detail column the side-by-side layout accepts.  Below it the
     * panel switches to compact tabs with the detail under them.
     */
    private static final int DETAIL_MIN = 84;

    /** Height of the compact title line and of the detail's name line. */
    private static final int TITLE = 12;

    // extra row the compact detail gives its inputs when they do not fit
    // beside the name
    private static final int STRIP = 14;

    // minimum width of the header's gauge block
    private static final int STATE_BAR = 54;

    // animation: the selection slides between rows and the detail fades in
    private static final long SLIDE_MS = 120L;
    private static final long FADE_MS = 140L;
    /** The open glint: a light sweeps the box once and is gone. */
    private static final long GLINT_MS = 700L;

    // slide state, kept across frames and reset when a different session
    // renders; it only affects drawing, never what a click selects
    private static Object animSession;
    private static float fromPos;
    private static int toIndex;
    private static long slideStart;

    /**
     * Shared across sessions until forget(); layout wraps it with floorMod, so it can never point
     * past the last page.
     */
    private static int page;

    private record TextKey(String key, int width, int accent, String language, boolean unicode) {}
    private record TextLayout(List<SheetPaint.Para> paras, int[] tops, int total) {
        int lastStart(int height) {
            return InspectPanelView.lastStart(tops, total, height);
        }
    }

    /**
     * Access-ordered LinkedHashMap: once it holds more than 64 layouts, the least recently used
     * one is evicted.
     */
    private static final Map<TextKey, TextLayout> TEXT = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<TextKey, TextLayout> eldest) {
            return size() > 64;
        }
    };

    // width of one compact tab
    private static final int TAB = 20;
    private static final int COMPACT_HEADER = 12;

    private InspectPanelView() {
    }

    private record Layout(PanelRect box, PanelRect inner, PanelRect list, PanelRect detail,
                          PanelRect text, int rowH, boolean icons,
                          boolean compact, int header, int first, int visible,
                          boolean stripBelow) {
        /**
         * The rectangle of the skill at {@code index}.  In compact mode a tab
         * off the current page gets an empty rectangle, so paint and hit test
         * both handle paging through this one place.
         */
        PanelRect row(int index) {
            if (compact) {
                if (index < first || index >= first + visible) {
                    // The zero-size rectangle sits at the rail's origin.
                    return new PanelRect(list.x(), list.y(), 0, 0);
                }
                return new PanelRect(list.x() + (index - first) * TAB, list.y(), TAB, list.height());
            }
            return new PanelRect(list.x(), list.y() + index * rowH, list.width(), rowH);
        }
    }

    /**
     * @return how wide the list must be for the longest skill name plus its
     *         icon and padding, clamped to 64..96
     */
    private static int listWidth(Font font, ItemSheet sheet) {
        int longest = 0;
        for (ItemSheet.Skill skill : sheet.skills()) {
            longest = Math.max(longest, font.m_92852_(SheetText.translated(sheet.skillKey(skill, "name"))));
        }
        // The 25 is the list row's 2px lead, its 21px icon step and its 2px trailing room. For
        // example, a 50px longest name gives 81, while a name of 100px still gives 96.
        return Math.max(64, Math.min(96, 25 + longest + 6));
    }

    /**
     * The detail column's height is its content: the name and inputs rows,
     * then the wrapped text.
     */
    private static int detailContentHeight(Font font, ItemSheet sheet, ItemSheet.Skill skill,
                                           int width, ItemStack stack) {
        List<SheetPaint.Para> paras = SheetPaint.paragraphs(font,
                SheetText.translated(sheet.skillKey(skill, "detail")).getString(), width - 7,
                SheetPaint.accent(stack));
        // The TITLE + 14 offset matches the text top in layout. width - 7 matches the 7px bullet
        // indent the renderer draws before each line.
        return TITLE + 14 + SheetPaint.height(paras);
    }

    /**
     * The size the panel wants: the sum of what is inside it, counted with the
     * layout's own constants.  The description is measured at the width the
     * detail column adopts, not the text's natural one.
     */
    public static Size measure(InspectSession session, int maxWidth, int maxHeight) {
        Font font = Minecraft.m_91087_().f_91062_;
        ItemSheet sheet = session.sheet();
        ItemStack stack = session.slot().m_7993_();
        int listWidth = listWidth(font, sheet);
        int detailWidth = DETAIL_W;
        for (ItemSheet.Skill skill : sheet.skills()) {
            // Never narrower than DETAIL_W, and a long name plus inputs widens it only up to 220.
            detailWidth = Math.max(detailWidth, Math.min(220,
                    font.m_92852_(SheetText.translated(sheet.skillKey(skill, "name"))) + 8 + SheetPaint.inputsWidth(font, sheet, skill)));
        }
        // The height is the larger of the list rows at full ROW height and the tallest skill
        // detail. The detail is measured at the final detailWidth so the two wrap the same way.
        int contentHeight = sheet.skills().size() * ROW;
        for (ItemSheet.Skill skill : sheet.skills()) {
            contentHeight = Math.max(contentHeight, detailContentHeight(font, sheet, skill, detailWidth, stack));
        }
        // For example, a 80px list and a 172px detail give 7+3+4+80+9+172+4+3+7 = 289.
        int width = OUT_X + 3 + PAD + listWidth + GUTTER + detailWidth + PAD + 3 + OUT_X;
        int height = OUT_TOP + PAD + HEADER + RULE + contentHeight + PAD + HINT + 10 + OUT_BOTTOM;
        return new Size(width, height);
    }

    private static Layout layout(InspectSession session, PanelRect hostBox) {
        Font font = Minecraft.m_91087_().f_91062_;
        ItemSheet sheet = session.sheet();
        PanelRect box = new PanelRect(hostBox.x() + OUT_X, hostBox.y() + OUT_TOP, Math.max(1, hostBox.width() - OUT_X * 2),
                Math.max(1, hostBox.height() - OUT_TOP - OUT_BOTTOM));
        // a 3px frame border inside the box, then the padding
        PanelRect inner = new PanelRect(box.x() + 3 + PAD, box.y() + 3 + PAD,
                Math.max(1, box.width() - (3 + PAD) * 2), Math.max(1, box.height() - (3 + PAD) * 2));
        int body = inner.y() + HEADER + RULE;
        int hint = inner.bottom() - HINT - PAD;
        int regionHeight = Math.max(0, hint - body);
        int listWidth = listWidth(font, sheet);

        // compact tabs when the detail column would be too narrow beside the
        // list, or the region too short for readable rows
        boolean tooShort = regionHeight < sheet.skills().size() * 16;
        // tooShort asks for 16px per row, so the side-by-side list always gets rows of 16 to 20px.
        // Integer division of a region of at least count * 16 never drops below 16.
        boolean tooNarrow = inner.width() - listWidth - GUTTER < DETAIL_MIN;
        boolean compact = tooShort || tooNarrow;

        if (!compact) {
            // For example, a 100px region with 6 skills gives 100 / 6 = 16px rows. With no skills
            // the rows keep ROW and the division is skipped.
            int rowH = Math.max(ROW_MIN, Math.min(ROW, sheet.skills().size() == 0 ? ROW : regionHeight / sheet.skills().size()));
            PanelRect list = new PanelRect(inner.x(), body, listWidth, Math.min(regionHeight, rowH * sheet.skills().size()));
            PanelRect detail = new PanelRect(inner.x() + listWidth + GUTTER, body, Math.max(1, inner.right() - inner.x() - listWidth - GUTTER), regionHeight);
            // The TITLE + 14 offset must match detailContentHeight, or the measured height and the
            // drawn text disagree.
            PanelRect text = new PanelRect(detail.x(), detail.y() + TITLE + 14, detail.width(),
                    Math.max(0, detail.height() - TITLE - 14));
            return new Layout(box, inner, list, detail, text, rowH, true, false, HEADER, 0, sheet.skills().size(), false);
        }

        // tabs along the top, one page at a time, detail under
        int tabY = inner.y() + TITLE + 6;
        int per = Math.max(1, Math.min(sheet.skills().size(), inner.width() / TAB));
        if (per < sheet.skills().size()) {
            // several pages: leave room for the page dots beside the tabs
            int dotPages = (sheet.skills().size() + Math.max(1, per - 1) - 1) / Math.max(1, per - 1);
            per = Math.max(1, Math.min(sheet.skills().size(), (inner.width() - 4 - 4 * Math.min(8, dotPages)) / TAB));
        }
        int pages = (sheet.skills().size() + per - 1) / per;
        // The page field is shared, so it may be left over from a sheet with more pages. floorMod
        // wraps it onto a page that exists, and the clamp keeps first at or below the last skill
        // index.
        int first = Math.max(0, Math.min(sheet.skills().size() - 1, Math.floorMod(page, pages) * per));
        int visible = Math.min(per, sheet.skills().size() - first);
        PanelRect list = new PanelRect(inner.x(), tabY, per * TAB, 18);
        int detailTop = tabY + 18 + 5;
        PanelRect detail = new PanelRect(inner.x(), detailTop, inner.width(), Math.max(0, inner.bottom() - detailTop));
        // when the name and its inputs cannot share one line, the inputs drop
        // to a strip of their own below the name
        ItemSheet.Skill selected = session.selectedSkill();
        // The inputs move below the name only if at least one 10px text line still fits under the
        // strip; otherwise they stay on the name line.
        boolean stripBelow = font.m_92852_(SheetText.translated(sheet.skillKey(selected, "name"))) + 8
                + SheetPaint.inputsWidth(font, sheet, selected) > detail.width()
                && inner.bottom() - (detail.y() + TITLE + 2 + STRIP) >= 10;
        int textTop = detail.y() + TITLE + 2 + (stripBelow ? STRIP : 0);
        // The text area is a whole number of 10px lines, so the bottom edge never cuts a line in
        // half.
        int textLines = Math.max(0, (inner.bottom() - textTop) / 10);
        PanelRect text = new PanelRect(detail.x(), textTop, detail.width(), textLines * 10);
        return new Layout(box, inner, list, detail, text, 18, true, true, TITLE, first, visible, stripBelow);
    }

    public static Hit hitTest(InspectSession session, PanelRect hostBox, double x, double y) {
        if (!hostBox.contains(x, y)) {
            return Hit.OUTSIDE;
        }
        return hit(session, layout(session, hostBox), x, y);
    }

    private static Hit hit(InspectSession session, Layout layout, double x, double y) {
        // layoutPanel rebuilds the host box from the inset box, so this repeats the check hitTest
        // already made, but in layout terms.
        if (!layoutPanel(layout).contains(x, y)) {
            return Hit.OUTSIDE;
        }
        if (layout.list().contains(x, y)) {
            for (int index = 0; index < session.sheet().skills().size(); index++) {
                if (layout.row(index).contains(x, y)) {
                    return Hit.skill(index);
                }
            }
        }
        return Hit.BLANK;
    }

    /**
     * Scrolls the detail text, or pages the tab rail when the wheel is over
     * the tabs and there is more than one page.  It never changes the
     * selection.
     */
    public static boolean scroll(InspectSession session, PanelRect hostBox, double x, double y, double delta) {
        if (!hostBox.contains(x, y) || delta == 0) {
            return false;
        }
        Layout layout = layout(session, hostBox);
        int skillCount = session.sheet().skills().size();
        if (layout.compact() && layout.list().contains(x, y)) {
            // The rail is per * TAB wide, so dividing by TAB gives back the layout's tabs per
            // page.
            int per = Math.max(1, layout.list().width() / TAB);
            int pageCount = (skillCount + per - 1) / per;
            if (pageCount > 1) {
                // Wheel up (positive delta) goes to the previous page and wraps around at both
                // ends.
                page = Math.floorMod(page + (delta > 0 ? -1 : 1), pageCount);
                return true;
            }
        }
        // one notch moves half the visible lines, never less than one
        TextLayout text = textLayout(session, layout.text().width());
        int textHeight = layout.text().height();
        // For example, a 60px text area shows 6 lines, so one notch moves 3 lines.
        int notch = Math.max(1, textHeight / 10 / 2);
        // The clamp comes from the same cached layout that paint uses.
        session.scrollDetail(delta > 0 ? -notch : notch, text.lastStart(textHeight));
        return true;
    }

    /**
     * The only place the detail's wrapping is computed, cached per text key,
     * width, accent, language and font mode.  Paint and the scroll clamp both
     * ask this, so a line number means the same line to both.
     */
    private static TextLayout textLayout(InspectSession session, int width) {
        String detail = session.sheet().skillKey(session.selectedSkill(), "detail");
        SheetPaint.Accent accent = SheetPaint.accent(session.slot().m_7993_());
        String language = Minecraft.m_91087_().m_91102_().m_264236_();
        boolean unicode = Minecraft.m_91087_().f_91066_.m_231819_().m_231551_();
        // Language and unicode font mode are part of the key, so switching either one wraps the
        // text again instead of reusing a stale layout.
        return TEXT.computeIfAbsent(new TextKey(detail, width, accent.bright(), language, unicode), key -> {
            List<SheetPaint.Para> paras = SheetPaint.paragraphs(Minecraft.m_91087_().f_91062_,
                    SheetText.translated(detail).getString(), width - 7, accent);
            int linesTotal = 0;
            for (SheetPaint.Para paragraph : paras) {
                linesTotal += paragraph.lines().size();
            }
            // tops holds each line's pixel offset from the top of the text. Lines are 10px apart
            // and paragraphs get an extra 3px gap. The renderer advances lineY by the same 10 and
            // 3, so scroll positions and drawn lines agree.
            int[] tops = new int[linesTotal];
            int y = 0;
            int line = 0;
            for (int p = 0; p < paras.size(); p++) {
                if (p > 0) {
                    y += 3;
                }
                for (int l = 0; l < paras.get(p).lines().size(); l++) {
                    tops[line++] = y;
                    y += 10;
                }
            }
            return new TextLayout(paras, tops, y);
        });
    }

    /**
     * @return the first line from which the rest of the text fits the height,
     *         i.e. how far the text can scroll before its last line meets the
     *         bottom edge
     */
    static int lastStart(int[] tops, int total, int height) {
        // A text that already fits, or has no lines, never scrolls.
        if (total <= height || tops.length == 0) {
            return 0;
        }
        // This returns the first line whose top is at least total - height. For example, two
        // paragraphs of two lines give tops 0, 10, 23, 33 and a total of 43. At height 25 the
        // scroll stops at line 2, because 43 - 23 = 20 fits.
        for (int line = 0; line < tops.length; line++) {
            if (total - tops[line] <= height) {
                return line;
            }
        }
        return tops.length - 1;
    }

    /**
     * Uses the same layout and cached wrapping as scroll, so the limit it reports is the one
     * scroll uses.
     */
    static int lastLine(InspectSession session, PanelRect hostBox) {
        Layout layout = layout(session, hostBox);
        return textLayout(session, layout.text().width()).lastStart(layout.text().height());
    }

    static void forgetText() {
        TEXT.clear();
    }

    /**
     * Drops per-open state: the page and the slide's session.
     */
    static void forget() {
        // With animSession cleared, the next render starts without a slide.
        animSession = null;
        page = 0;
    }

    private static float slidePos(long now) {
        // A slideStart of zero means no slide is running; the band rests on toIndex.
        if (slideStart == 0L) {
            return toIndex;
        }
        float elapsed = (now - slideStart) / (float) SLIDE_MS;
        return fromPos + (toIndex - fromPos) * SheetPaint.ease(elapsed);
    }

    public static void render(InspectSession session, GuiGraphics graphics, PanelRect hostBox, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        long now = Util.m_137550_();
        Layout layout = layout(session, hostBox);
        SheetContext context = session.context();
        ItemStack stack = context.stack();
        session.sheet();
        SheetPaint.Accent accent = SheetPaint.accent(stack);
        int frame = Math.max(0, TooltipFrames.frameOf(stack));
        int[] colours = TooltipFrames.colours(frame);

        // the selection band slides between the rows when the selection changes
        int selected = session.selectedSkillIndex();
        // A different session starts with the band already resting on its selection. This prevents
        // a slide from the previous session's index.
        if (animSession != session) {
            animSession = session;
            toIndex = selected;
            fromPos = selected;
            slideStart = 0L;
        } else if (selected != toIndex) {
            // A change in the middle of a slide restarts from wherever the band currently is, so
            // it never jumps back to the old row.
            fromPos = slidePos(now);
            toIndex = selected;
            slideStart = now;
        }

        // The matching call in finally keeps this balanced even if a draw step throws.
        graphics.m_280168_().m_85836_();
        try {
            // card fill + the frame's own procedural detail
            PanelRect box = layout.box();
            // The frame colours are forced fully opaque for the fill and outline, whatever alpha
            // they came with.
            int fill = colours[2] & 0xFFFFFF | 0xFF000000;
            int outline = colours[3] & 0xFFFFFF | 0xFF000000;
            TooltipRenderUtil.renderTooltipBackground(graphics, box.x() + 3, box.y() + 3, box.width() - 3 * 2, box.height() - 3 * 2, 0, fill, outline, colours[0], colours[1]);
            graphics.m_280262_();
            TooltipFrames.drawDecor(graphics, frame, box.x() + 3, box.y() + 3, box.width() - 3 * 2, box.height() - 3 * 2, 1);

            // the open glint
            graphics.m_286007_(() -> glint(graphics, box, now - session.openedAt(), accent));

            if (layout.compact()) {
                compactHeader(graphics, font, layout, context, accent);
                graphics.m_286007_(() -> rule(graphics, layout.inner().x(), layout.inner().y() + COMPACT_HEADER + 2, layout.inner().width(), accent));
                tabs(graphics, layout, session, mouseX, mouseY, now, accent);
            } else {
                header(graphics, font, layout, context, accent);
                graphics.m_286007_(() -> rule(graphics, layout.inner().x(), layout.inner().y() + HEADER + 3, layout.inner().width(), accent));
                list(graphics, font, layout, session, mouseX, mouseY, now, accent);
                graphics.m_286007_(() -> divider(graphics, layout));
            }
            detail(graphics, font, layout, session, now, accent);

            if (!layout.compact()) {
                String hint = SheetText.fit(font, SheetText.translated("tooltip.fantasyweapons.sheet.panel_hint"), layout.inner().width());
                graphics.m_280056_(font, hint, layout.inner().right() - font.m_92895_(hint), layout.inner().bottom() - 9, 0xFF5F5A53, false);
            }
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    private static void header(GuiGraphics graphics, Font font, Layout layout, SheetContext context, SheetPaint.Accent accent) {
        PanelRect inner = layout.inner();
        ItemSheet sheet = context.sheet();
        int headerRight = inner.right();
        graphics.m_280480_(context.stack(), inner.x(), inner.y() + 2);
        int headerLeft = inner.x() + 21;
        int stateWidth = 0;
        for (String id : sheet.state()) {
            SheetStateProviders.Value value = context.state(id);
            if (value == null) {
                continue;
            }
            Component label = SheetText.translated(SheetStateProviders.labelKey(id));
            if (value instanceof SheetStateProviders.Text text) {
                String shown = SheetText.fit(font, text.component(), inner.width() / 3);
                String name = SheetText.fit(font, label, inner.width() / 6);
                stateWidth = font.m_92895_(name) + 5 + font.m_92895_(shown);
                graphics.m_280056_(font, name, headerRight - stateWidth, inner.y() + 2, 0xFF928B7D, true);
                graphics.m_280056_(font, shown, headerRight - font.m_92895_(shown), inner.y() + 2, 0xFFECE5D4, true);
            } else {
                SheetStateProviders.Gauge gauge = (SheetStateProviders.Gauge) value;
                String now = gauge.displayCurrent();
                String outOf = " / " + gauge.displayCapacity();
                // A gauge block is at least STATE_BAR wide, so its bar does not shrink to the
                // width of a short value.
                stateWidth = Math.max(STATE_BAR, font.m_92852_(label) + 5 + font.m_92895_(now + outOf));
                graphics.m_280614_(font, label, headerRight - stateWidth, inner.y() + 2, 0xFF928B7D, true);
                int valueLeft = headerRight - font.m_92895_(now + outOf);
                graphics.m_280056_(font, now, valueLeft, inner.y() + 2, 0xFFECE5D4, true);
                graphics.m_280056_(font, outOf, valueLeft + font.m_92895_(now), inner.y() + 2, 0xFF928B7D, true);
                SheetPaint.bar(graphics, headerRight - stateWidth, inner.y() + 13, stateWidth, gauge.current(), gauge.capacity(), accent, 1.0F);
            }
            // Only the first state id that has a value is drawn; the rest are ignored.
            break;
        }
        // the name and the tagline are cut short of the state block
        int headerWidth = Math.max(10, headerRight - headerLeft - (stateWidth > 0 ? stateWidth + 8 : 0));
        graphics.m_280056_(font, SheetText.fit(font, context.stack().m_41786_(), headerWidth), headerLeft, inner.y() + 1, accent.bright(), true);
        graphics.m_280056_(font, SheetText.fit(font, SheetText.translated(sheet.taglineKey()), headerWidth), headerLeft, inner.y() + 12, 0xFF928B7D, true);
    }

    private static void compactHeader(GuiGraphics graphics, Font font, Layout layout, SheetContext context, SheetPaint.Accent accent) {
        PanelRect inner = layout.inner();
        ItemSheet sheet = context.sheet();
        int end = inner.right();
        int width = 0;
        for (String id : sheet.state()) {
            SheetStateProviders.Value value = context.state(id);
            if (value == null) {
                continue;
            }
            // no state labels here: just the value, right-aligned
            if (value instanceof SheetStateProviders.Text text) {
                String shown = SheetText.fit(font, text.component(), inner.width() / 2);
                width = font.m_92895_(shown);
                graphics.m_280056_(font, shown, end - width, inner.y() + 1, 0xFFECE5D4, true);
            } else {
                SheetStateProviders.Gauge gauge = (SheetStateProviders.Gauge) value;
                String now = gauge.displayCurrent();
                String outOf = " / " + gauge.displayCapacity();
                // This width covers a 34px bar with a 4px gap, plus the value text; the name is
                // cut 6px short of it.
                width = 38 + font.m_92895_(now + outOf);
                int left = end - font.m_92895_(now + outOf);
                graphics.m_280056_(font, now, left, inner.y() + 1, 0xFFECE5D4, true);
                graphics.m_280056_(font, outOf, left + font.m_92895_(now), inner.y() + 1, 0xFF928B7D, true);
                SheetPaint.bar(graphics, left - 4 - 34, inner.y() + 3, 34, gauge.current(), gauge.capacity(), accent, 1.0F);
            }
            break;
        }
        graphics.m_280056_(font, SheetText.fit(font, context.stack().m_41786_(), inner.width() - width - 6), inner.x(), inner.y() + 1, accent.bright(), true);
    }

    /**
     * The compact tab rail: one icon tab per skill on the current page, a glow
     * under the selection that slides between tabs, and page dots when the
     * skills span several pages.
     */
    private static void tabs(GuiGraphics graphics, Layout layout, InspectSession session, int mouseX, int mouseY, long now, SheetPaint.Accent accent) {
        ItemSheet sheet = session.sheet();
        Hit hit = hit(session, layout, mouseX, mouseY);
        int rowsY = layout.list().y();
        int rowsH = layout.list().height();
        float center = slidePos(now);

        // where the selection lives relative to this page; NaN when off it
        float local = center > layout.first() - 1 && center < layout.first() + layout.visible()
                ? center - layout.first()
                : Float.NaN;
        if (!Float.isNaN(local)) {
            local = Math.max(layout.first(), Math.min(layout.first() + layout.visible() - 1, center)) - layout.first();
            int glowX = layout.list().x() + Math.round(local * TAB);
            graphics.m_280024_(glowX, rowsY, glowX + TAB, rowsY + rowsH,
                    SheetPaint.fade(accent.mid(), 0.0F), SheetPaint.fade(accent.mid(), 0.3F));
            graphics.m_280509_(glowX, rowsY + rowsH, glowX + TAB, rowsY + rowsH + 1, accent.bright());
        }

        // page dots to the right of the tabs, as many as fit
        int pickPer = Math.max(1, layout.list().width() / TAB);
        int pages = (sheet.skills().size() + pickPer - 1) / pickPer;
        if (pages > 1) {
            int current = layout.first() / pickPer;
            int fit = Math.max(0, (layout.inner().right() - layout.list().right() - 4) / 4);
            for (int dot = 0; dot < Math.min(pages, fit); dot++) {
                int x = layout.list().right() + 4 + dot * 4;
                graphics.m_280509_(x, rowsY + rowsH / 2, x + 2, rowsY + rowsH / 2 + 2,
                        dot == current ? accent.bright() : 0xFF5F5A53);
            }
        }

        for (int index = 0; index < sheet.skills().size(); index++) {
            PanelRect row = layout.row(index);
            // Tabs off the current page come back from row() with zero width.
            if (row.width() == 0) {
                // off this page: draw nothing
                continue;
            }
            // hover highlight on tabs other than the selected one
            if (index != session.selectedSkillIndex() && hit.kind() == Hit.Kind.SKILL && hit.skillIndex() == index) {
                graphics.m_280509_(row.x(), row.y(), row.right(), row.bottom(), 0x14FFFFFF);
            }
            SheetPaint.icon(graphics, sheet.skills().get(index), session.slot().m_7993_(), row.x() + 2, row.y() + 1);
            // lock mark on the selected tab
            if (index == session.selectedSkillIndex() && session.selectionLocked()) {
                SheetPaint.diamond(graphics, row.right() - 2, row.y() + 2, 1, accent.bright(), true);
            }
        }
    }

    /**
     * A horizontal rule in the accent colours that fades out toward both
     * ends, with a small diamond at its centre.
     */
    private static void rule(GuiGraphics graphics, int x, int y, int width, SheetPaint.Accent accent) {
        int centre = x + width / 2;
        for (int column = x; column < x + width; column++) {
            // distance runs from 0 at the centre to 1 at either end. Columns whose falloff is
            // below 0.03 are skipped.
            float distance = Math.min(1.0F, Math.abs(column + 0.5F - centre) / (width / 2.0F));
            float falloff = (float) Math.pow(1.0F - distance, 1.4);
            if (falloff < 0.03F) {
                continue;
            }
            int colour = SheetPaint.mix(accent.deep(), accent.bright(), falloff);
            graphics.m_280509_(column, y, column + 1, y + 1, SheetPaint.fade(colour, falloff));
        }
        // the centre gets the diamond, echoing the selector
        graphics.m_280509_(centre - 1, y - 1, centre + 1, y, SheetPaint.fade(accent.mid(), 1.0F));
        graphics.m_280509_(centre - 1, y + 1, centre + 1, y + 2, SheetPaint.fade(accent.mid(), 1.0F));
        graphics.m_280509_(centre - 2, y, centre + 2, y + 1, accent.bright());
    }

    private static void list(GuiGraphics graphics, Font font, Layout layout, InspectSession session, int mouseX, int mouseY, long now, SheetPaint.Accent accent) {
        ItemSheet sheet = session.sheet();
        int count = sheet.skills().size();
        int rowH = layout.rowH();
        Hit hit = hit(session, layout, mouseX, mouseY);
        float center = slidePos(now);
        // The band follows the sliding position, so it can sit between two rows in the middle of a
        // slide.
        int bandTop = layout.list().y() + Math.round(center * rowH);
        int bandLeft = layout.list().x() - 3;
        int bandRight = layout.list().right();
        graphics.m_286007_(() -> {
            // the selection band fades out toward the right
            for (int x = bandLeft; x < bandRight; x += 2) {
                float fall = 1.0F - (x - bandLeft) / (float) (bandRight - bandLeft);
                graphics.m_280509_(x, bandTop, Math.min(bandRight, x + 2), bandTop + rowH,
                        SheetPaint.fade(accent.mid(), 0.3F * fall));
            }
            graphics.m_280509_(bandLeft, bandTop, bandLeft + 2, bandTop + rowH, accent.bright());
            graphics.m_280509_(bandLeft + 2, bandTop, bandLeft + 3, bandTop + rowH, SheetPaint.fade(accent.mid(), 0.6F));
        });
        for (int index = 0; index < count; index++) {
            PanelRect row = layout.row(index);
            ItemSheet.Skill skill = sheet.skills().get(index);
            boolean isSelected = index == session.selectedSkillIndex();
            if (!isSelected && hit.kind() == Hit.Kind.SKILL && hit.skillIndex() == index) {
                graphics.m_280509_(row.x() - 1, row.y(), row.right(), row.bottom(), 0x14FFFFFF);
            }
            int textLeft = row.x() + 2;
            if (layout.icons()) {
                SheetPaint.icon(graphics, skill, session.slot().m_7993_(), textLeft, row.y() + (rowH - 16) / 2);
                textLeft += 21;
            }
            // 5px more is reserved on the selected, locked row for the lock diamond. A name with
            // less than 10px left is not drawn.
            int space = row.right() - textLeft - ((isSelected && session.selectionLocked()) ? 7 : 2);
            if (space >= 10) {
                graphics.m_280056_(font, SheetText.fit(font, SheetText.translated(sheet.skillKey(skill, "name")), space),
                        textLeft, row.y() + (rowH - 8) / 2, isSelected ? accent.bright() : 0xFFC5BDAC, true);
            }
            if (isSelected && session.selectionLocked()) {
                // the lock mark reuses the selector's diamond at chip scale
                SheetPaint.diamond(graphics, row.right() - 4, row.y() + rowH / 2, 2, accent.bright(), true);
            }
        }
    }

    private static PanelRect layoutPanel(Layout layout) {
        PanelRect box = layout.box();
        return new PanelRect(box.x() - OUT_X, box.y() - OUT_TOP, box.width() + OUT_X * 2,
                box.height() + OUT_TOP + OUT_BOTTOM);
    }

    /**
     * A soft vertical seam between list and detail, fading out toward the top
     * and bottom so it reads as air rather than a drawn line.
     */
    private static void divider(GuiGraphics graphics, Layout layout) {
        int x = layout.detail().x() - PAD - 1;
        int top = layout.detail().y();
        int height = Math.max(1, layout.detail().height());
        for (int row = 0; row < height; row++) {
            // The alpha follows a parabola: 0.55 in the middle of the seam and 0 at both ends.
            float distance = Math.abs(row + 0.5F - height / 2.0F) / (height / 2.0F);
            float alpha = 0.55F * (1.0F - distance * distance);
            if (alpha > 0.03F) {
                graphics.m_280509_(x, top + row, x + 1, top + row + 1, SheetPaint.fade(0xFF5F5A53, alpha));
            }
        }
    }

    private static void detail(GuiGraphics graphics, Font font, Layout layout, InspectSession session, long now, SheetPaint.Accent accent) {
        ItemSheet sheet = session.sheet();
        ItemSheet.Skill skill = session.selectedSkill();
        PanelRect detail = layout.detail();
        // The detail fades in over FADE_MS from the moment of selection. drift moves it from 3px
        // below into place over the same time.
        float fade = SheetPaint.ease((now - session.selectedAt()) / (float) FADE_MS);
        // content drifts up-to-place instead of popping
        int drift = Math.round((1.0F - fade) * 3.0F);
        Component name = SheetText.translated(sheet.skillKey(skill, "name"));

        // the head is clipped to the pane
        graphics.m_280588_(detail.x(), detail.y(), detail.right(), Math.min(detail.bottom(), layout.inner().bottom()));
        try {
        if (layout.compact() && layout.stripBelow()) {
            // the inputs get their own row under the name
            graphics.m_280056_(font, SheetText.fit(font, name, detail.width()), detail.x(), detail.y() + 1 + drift, SheetPaint.fade(accent.bright(), fade), true);
            SheetPaint.inputs(graphics, font, sheet, skill, detail.x(), detail.y() + COMPACT_HEADER + drift, accent, fade, true);
        } else if (layout.compact()) {
            // name and inputs share one line, the inputs right-aligned
            int meter = SheetPaint.inputsWidth(font, sheet, skill);
            // In compact mode the name is cut short of the right-aligned inputs, but it always
            // keeps at least 10px.
            graphics.m_280056_(font, SheetText.fit(font, name, Math.max(10, detail.width() - meter - PAD * 2 + 2)), detail.x(), detail.y() + 1 + drift, SheetPaint.fade(accent.bright(), fade), true);
            SheetPaint.inputs(graphics, font, sheet, skill, detail.right() - meter, detail.y() + drift, accent, fade, true);
        } else {
            graphics.m_280056_(font, SheetText.fit(font, name, detail.width()), detail.x(), detail.y() + 1 + drift, SheetPaint.fade(accent.bright(), fade), true);
            SheetPaint.inputs(graphics, font, sheet, skill, detail.x(), detail.y() + TITLE + drift, accent, fade, true);
        }
        } finally {
            // The clip is released in finally, so a failing draw cannot leave later drawing
            // clipped.
            graphics.m_280618_();
        }

        // the description, clipped to the pane and scrolled by whole lines
        PanelRect text = layout.text();
        if (text.height() <= 0) {
            return;
        }
        TextLayout shown = textLayout(session, text.width());
        List<SheetPaint.Para> paras = shown.paras();
        int step = 10;
        int totalLines = shown.total();
        int stop = shown.lastStart(text.height());
        // The stored scroll is clamped here as well, because a narrower or taller pane can lower
        // the limit after the value was set.
        int pos = Math.min(session.detailScroll(), stop);
        // Converts the line index into a pixel offset; an empty text stays at 0.
        int scrolledTo = shown.tops().length == 0 ? 0 : shown.tops()[pos];
        graphics.m_280588_(text.x() - 1, text.y(), text.right() + 1, text.bottom());
        try {
        int lineY = text.y() - scrolledTo + drift;
        for (int p = 0; p < paras.size(); p++) {
            if (p > 0) {
                lineY += 3;
            }
            List<FormattedCharSequence> lines = paras.get(p).lines();
            // The bullet diamond is drawn once per paragraph, beside its first line, and only if
            // that line overlaps the text area.
            if (!lines.isEmpty() && lineY + 8 > text.y() && lineY < text.bottom()) {
                SheetPaint.diamond(graphics, text.x() + 2, lineY + 3, 1, SheetPaint.fade(accent.mid(), fade * 0.9F), true);
            }
            for (FormattedCharSequence line : lines) {
                if (lineY + 9 > text.y() && lineY < text.bottom()) {
                    graphics.m_280649_(font, line, text.x() + 7, lineY, SheetPaint.fade(0xFFECE5D4, fade), true);
                }
                lineY += step;
            }
        }
        } finally {
            graphics.m_280618_();
        }
        // a thumb on the description's right edge
        if (stop > 0) {
            // totalLines holds the text's total pixel height. For example, a 60px area over 120px
            // of text gives a 30px thumb, never less than 6.
            int thumbHeight = Math.max(6, text.height() * text.height() / totalLines);
            // pos / stop maps the scroll onto the free track: scroll 0 is at the top, scroll stop
            // is at the bottom.
            int thumbY = text.y() + (text.height() - thumbHeight) * pos / stop;
            graphics.m_280509_(text.right() - 1, text.y(), text.right(), text.bottom(), SheetPaint.fade(0xFF5F5A53, 0.4F));
            graphics.m_280509_(text.right() - 1, thumbY, text.right(), thumbY + thumbHeight, accent.mid());
        }
    }

    private static void glint(GuiGraphics graphics, PanelRect box, long age, SheetPaint.Accent accent) {
        // The glint only draws during the first GLINT_MS after opening. A negative age also draws
        // nothing.
        if (age < 0 || age > GLINT_MS) {
            return;
        }
        float progress = age / (float) GLINT_MS;
        // The sweep starts 20px left of the box and ends 20px past its right edge, so it enters
        // and leaves fully.
        int span = box.width() + 40;
        int left = box.x() - 20 + Math.round(span * SheetPaint.ease(progress));
        int top = box.y();
        for (int x = -18; x <= 0; x++) {
            int px = left + x;
            // The trail stays inside the 3px frame border.
            if (px < box.x() + 3 || px >= box.right() - 3) {
                continue;
            }
            // brightest just behind the leading edge, fading further back
            float fall = 1.0F - Math.abs(x + 4) / 15.0F;
            // The whole trail also dims to 40% as the sweep finishes.
            float alpha = fall * (1.0F - progress * 0.6F);
            if (alpha <= 0.0F) {
                continue;
            }
            graphics.m_280509_(px, top, px + 1, top + 1, SheetPaint.fade(0xFFFFFFFF, alpha));
            graphics.m_280509_(px, top - 1, px + 1, top, SheetPaint.fade(accent.bright(), alpha * 0.5F));
        }
    }
}
