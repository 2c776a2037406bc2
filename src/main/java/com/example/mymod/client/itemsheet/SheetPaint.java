package com.example.mymod.client.itemsheet;

import com.example.mymod.client.tooltipframe.TooltipFrames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Drawing helpers for the item sheet: the palette, the pixel mouse and other input
 * glyphs, the progress bar and the wrapped description paragraphs.
 */
final class SheetPaint {

    // Palette.
    static final int TEXT = 0xffECE5D4;
    static final int SOFT = 0xffC5BDAC;
    static final int MUTED = 0xff928B7D;
    static final int FAINT = 0xff5F5A53;
    static final int GILT = 0xffD9B66F;
    static final int GILT_BRIGHT = 0xffF6DDA0;
    static final int GILT_DEEP = 0xff8C6A34;
    static final int CRIMSON = 0xffE5697E;
    static final int CRIMSON_BRIGHT = 0xffFFB3C0;
    static final int CRIMSON_DEEP = 0xff8E2A44;
    static final int WELL = 0xff16131C; // the bar's recessed well
    static final int GLYPH_H = 10;

    private SheetPaint() {}

    /** Bright, mid and deep shades of an accent: crimson for frame 1, gilt otherwise. */
    record Accent(int bright, int mid, int deep) {}

    static Accent accent(ItemStack stack) {
        return TooltipFrames.frameOf(stack) == 1
                ? new Accent(CRIMSON_BRIGHT, CRIMSON, CRIMSON_DEEP)
                : new Accent(GILT_BRIGHT, GILT, GILT_DEEP);
    }

    /** Scale a colour's alpha by {@code t} (clamped to 0..1), never below 4. */
    static int fade(int argb, float t) {
        // Alpha is scaled and then floored at 4, so even t=0 keeps alpha 4 and never 0. For
        // example, alpha 0xff at t=0.5 becomes round(127.5)=128.
        int a = Math.round(((argb >>> 24) & 0xff) * Math.max(0f, Math.min(1f, t)));
        return (Math.max(a, 4) << 24) | (argb & 0xffffff);
    }

    /** Blend two colours: {@code t} 0 is {@code a}, 1 is {@code b}, linear per channel. */
    static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        // Shifts 0, 8, 16 and 24 cover all four channels, so alpha is blended as well. For
        // example, mix(0xff000000, 0xffffffff, 0.5) gives 0xff808080.
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >>> shift) & 0xff;
            int cb = (b >>> shift) & 0xff;
            out |= (Math.round(ca + (cb - ca) * t) & 0xff) << shift;
        }
        return out;
    }

    /** Ease-out cubic. */
    static float ease(float t) {
        // For example, t=0.5 gives u=0.5 and 1-0.125=0.875. Inputs outside 0..1 are clamped first.
        float u = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - u * u * u;
    }

    /**
     * Draws the skill's own 16px icon when its texture exists, otherwise the item itself.
     */
    static void icon(GuiGraphics g, ItemSheet.Skill skill, ItemStack fallback, int x, int y) {
        ResourceLocation tex = skill.iconTexture();
        // Each texture id is looked up in the resources only once; a missing texture is cached as
        // false, so it keeps falling back to the item until forgetIcons runs.
        if (tex != null && ICONS.computeIfAbsent(
                tex, id -> Minecraft.m_91087_().m_91098_().m_213713_(id).isPresent())) {
            // Draws the whole 16×16 texture at 16×16.
            g.m_280163_(tex, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        } else {
            g.m_280480_(fallback, x, y);
        }
    }

    private static final Map<ResourceLocation, Boolean> ICONS = new HashMap<>();

    /** Clears the cached icon existence checks. */
    static void forgetIcons() {
        // After this, every icon id is looked up in the resources again on its next draw.
        ICONS.clear();
    }

    /**
     * The line-pixel mouse: a 7×10 shell with the pressed button(s) lit.
     * One shape, drawn everywhere an input appears.
     */
    static void mouse(GuiGraphics g, int x, int y, boolean left, boolean right, int shell, int lit) {
        // The lit buttons go down before the shell. The left one covers columns 1-2 and the right
        // one columns 4-5, and the slit in column 3 keeps them apart.
        if (left) g.m_280509_(x + 1, y + 1, x + 3, y + 4, lit);
        if (right) g.m_280509_(x + 4, y + 1, x + 6, y + 4, lit);
        g.m_280509_(x + 1, y, x + 6, y + 1, shell); // top
        g.m_280509_(x + 1, y + 9, x + 6, y + 10, shell); // bottom
        g.m_280509_(x, y + 1, x + 1, y + 9, shell); // left wall
        g.m_280509_(x + 6, y + 1, x + 7, y + 9, shell); // right wall
        g.m_280509_(x + 3, y + 1, x + 4, y + 4, shell); // the slit
        g.m_280509_(x + 1, y + 4, x + 6, y + 5, shell); // across the split
    }

    /** 3×5 line-font digits, read row by row from the top-left. */
    private static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    };

    static void digit(GuiGraphics g, int d, int x, int y, int color) {
        // floorMod maps any int to 0..9, so -1 draws 9 and 12 draws 2.
        String s = DIGITS[Math.floorMod(d, 10)];
        for (int bit = 0; bit < 15; bit++) {
            // Bit b sits at column b%3, row b/3. For example, bit 7 is column 1, row 2.
            if (s.charAt(bit) == '1') g.m_280509_(x + bit % 3, y + bit / 3, x + bit % 3 + 1, y + bit / 3 + 1, color);
        }
    }

    /** A diamond of radius {@code r}, filled or outlined. */
    static void diamond(GuiGraphics g, int cx, int cy, int r, int color, boolean filled) {
        for (int dy = -r; dy <= r; dy++) {
            // The half-width shrinks by one per row away from the centre. With r=3, rows span
            // 1,3,5,7,5,3,1 pixels, and the height is 2r+1.
            int w = r - Math.abs(dy);
            if (filled) g.m_280509_(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
            else {
                // An outline draws only each row's two end pixels; at the tips w=0, so both land
                // on the same pixel.
                g.m_280509_(cx - w, cy + dy, cx - w + 1, cy + dy + 1, color);
                g.m_280509_(cx + w, cy + dy, cx + w + 1, cy + dy + 1, color);
            }
        }
    }

    static int chevronWidth() {
        // Must match chevron(), which covers columns x..x+2 and rows y+3..y+7.
        return 3;
    }

    /** A quiet ›. */
    static void chevron(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x, y + 3, x + 1, y + 4, color);
        g.m_280509_(x + 1, y + 4, x + 2, y + 5, color);
        g.m_280509_(x + 2, y + 5, x + 3, y + 6, color);
        g.m_280509_(x + 1, y + 6, x + 2, y + 7, color);
        g.m_280509_(x, y + 7, x + 1, y + 8, color);
    }

    /** A key name in a 1px outlined box. */
    static int keycapWidth(Font font, Component text) {
        // The +6 is a 1px edge plus 2px padding on each side; keycap draws the text at x+3 inside
        // an 11px-tall box.
        return font.m_92852_(text) + 6;
    }

    static int keycap(GuiGraphics g, Font font, Component text, int x, int y, int edge, int ink, boolean light) {
        int w = keycapWidth(font, text);
        g.m_280509_(x + 1, y, x + w - 1, y + 1, edge);
        g.m_280509_(x + 1, y + 10, x + w - 1, y + 11, edge);
        g.m_280509_(x, y + 1, x + 1, y + 10, edge);
        g.m_280509_(x + w - 1, y + 1, x + w, y + 10, edge);
        g.m_280614_(font, text, x + 3, y + 2, ink, light);
        return w;
    }

    // ———————————————————————————————————— inputs ————————————————————————————————————

    /** Total width of a skill's inputs, plus its tag when it has one. */
    static int inputsWidth(Font font, ItemSheet sheet, ItemSheet.Skill skill) {
        int w = 0;
        List<SheetInput> input = skill.input();
        for (int i = 0; i < input.size(); i++) {
            // A 2px gap goes between inputs, never before the first. This and the tag step must
            // match inputs() exactly.
            if (i > 0) w += 2;
            w += inputWidth(font, input.get(i));
        }
        Component tag = SheetText.tag(sheet, skill);
        if (!tag.getString().isEmpty()) w += 4 + font.m_92852_(tag);
        return w;
    }

    /** Draw a skill's inputs from left to right at {@code x}, with its tag after; returns the width drawn. */
    static int inputs(GuiGraphics g, Font font, ItemSheet sheet, ItemSheet.Skill skill, int x, int y, Accent accent, float a, boolean light) {
        // The returned width equals inputsWidth for the same skill and font.
        int x0 = x;
        List<SheetInput> input = skill.input();
        for (int i = 0; i < input.size(); i++) {
            if (i > 0) x += 2;
            x += input(g, font, input.get(i), x, y, accent, a, light);
        }
        Component tag = SheetText.tag(sheet, skill);
        if (!tag.getString().isEmpty()) {
            x += 4;
            g.m_280614_(font, tag, x, y + 1, fade(MUTED, a), light);
            x += font.m_92852_(tag);
        }
        return x - x0;
    }

    private static Component label(String key) {
        return SheetText.translated("tooltip.fantasyweapons.sheet.input." + key);
    }

    /** The width one input's glyph takes. */
    static int inputWidth(Font font, SheetInput in) {
        return switch (in.kind()) {
            case LEFT, RIGHT -> 7;
            case HOLD_LEFT, HOLD_RIGHT -> font.m_92852_(label("hold")) + 2 + 7;
            case SNEAK_LEFT, SNEAK_RIGHT ->
                keycapWidth(font, Minecraft.m_91087_().f_91066_.f_92090_.m_90863_()) + 7 + 7;
            // A radius-3 diamond centred at x+3 spans x..x+6.
            case PASSIVE -> 7;
            case KEY -> keycapWidth(font, KeyMapping.m_90842_(in.key()).get());
            case COMBO -> {
                int w = 0;
                for (int i = 0; i < in.steps().size(); i++) {
                    // Between steps come 2px, the 3px chevron and 2px: 7 in all.
                    if (i > 0) w += 2 + chevronWidth() + 2;
                    w += stepWidth(in.steps().get(i));
                }
                yield w;
            }
        };
    }

    private static int stepWidth(String step) {
        // A 7px mouse plus 4px per digit after the letter. For example, "L" is 7 and "R12" is 15.
        return 7 + (step.length() > 1 ? 4 * (step.length() - 1) : 0);
    }

    /** Draw one input with its top-left at {@code x,y}; returns its width. */
    static int input(GuiGraphics g, Font font, SheetInput in, int x, int y, Accent accent, float a, boolean light) {
        int shell = fade(SOFT, a), lit = fade(accent.bright(), a);
        switch (in.kind()) {
            case LEFT -> mouse(g, x, y, true, false, shell, lit);
            case RIGHT -> mouse(g, x, y, false, true, shell, lit);
            case HOLD_LEFT, HOLD_RIGHT -> {
                Component word = label("hold");
                g.m_280614_(font, word, x, y + 1, fade(MUTED, a), light);
                mouse(g, x + font.m_92852_(word) + 2, y, in.kind() == SheetInput.Kind.HOLD_LEFT, in.kind() == SheetInput.Kind.HOLD_RIGHT, shell, lit);
            }
            case SNEAK_LEFT, SNEAK_RIGHT -> {
                int kw = keycap(g, font, Minecraft.m_91087_().f_91066_.f_92090_.m_90863_(), x, y, fade(MUTED, a), fade(SOFT, a), light);
                g.m_280509_(x + kw + 2, y + 5, x + kw + 5, y + 6, fade(MUTED, a));
                g.m_280509_(x + kw + 3, y + 4, x + kw + 4, y + 7, fade(MUTED, a));
                mouse(g, x + kw + 7, y, in.kind() == SheetInput.Kind.SNEAK_LEFT, in.kind() == SheetInput.Kind.SNEAK_RIGHT, shell, lit);
            }
            case PASSIVE -> {
                diamond(g, x + 3, y + 5, 3, fade(accent.mid(), a), false);
                g.m_280509_(x + 3, y + 5, x + 3 + 1, y + 5 + 1, lit);
            }
            case KEY -> keycap(g, font, KeyMapping.m_90842_(in.key()).get(), x, y, fade(MUTED, a), fade(SOFT, a), light);
            case COMBO -> {
                int dx = x;
                for (int i = 0; i < in.steps().size(); i++) {
                    if (i > 0) {
                        chevron(g, dx + 2, y, fade(MUTED, a));
                        dx += 2 + chevronWidth() + 2;
                    }
                    String step = in.steps().get(i);
                    // Any step not starting with 'L' draws as the right button. A step must be
                    // non-empty, or charAt(0) throws.
                    boolean left = step.charAt(0) == 'L';
                    mouse(g, dx, y, left, !left, shell, lit);
                    for (int d = 1; d < step.length(); d++) {
                        digit(g, step.charAt(d) - '0', dx + 7 + 1 + 4 * (d - 1), y + 5, fade(accent.mid(), a));
                    }
                    dx += stepWidth(step);
                }
            }
        }
        // The width comes from inputWidth, not from what was drawn, so both switches must agree
        // case by case.
        return inputWidth(font, in);
    }

    /**
     * A progress bar: {@code value} scaled to {@code max}, in a recessed well with
     * quarter notches.
     */
    static void bar(GuiGraphics g, int x, int y, int w, int value, int max, Accent accent, float a) {
        // max <= 0 gives an empty bar instead of dividing by zero; value is clamped to 0..max.
        float frac = max <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) value / max));
        // Fill counts inner pixels. For example, w=42, value 3, max 4 gives round(40*0.75)=30.
        int fill = Math.round((w - 2) * frac);
        g.m_280509_(x, y, x + w, y + 4, fade(0xff2B2532, a)); // the lip
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 3, fade(WELL, a));
        if (fill > 0) {
            g.m_280024_(x + 1, y + 1, x + 1 + fill, y + 3, fade(accent.bright(), a), fade(accent.deep(), a));
            g.m_280509_(x + fill, y + 1, x + 1 + fill, y + 3, fade(0xffFFFFFF, a * 0.9f)); // the leading edge
        }
        for (int n = 1; n < 4; n++) { // the quarters
            // Notches sit at 1/4, 1/2 and 3/4 of the inner width, using integer division. For w=42
            // they land at x+11, x+21 and x+31.
            int nx = x + 1 + (w - 2) * n / 4;
            g.m_280509_(nx, y + 1, nx + 1, y + 3, fade(0xff000000, a * 0.45f));
        }
    }

    // ————————————————————————————————————— text ——————————————————————————————————————

    private static final String NO_LINE_START = "，。、；：！？）」』》〉…％,.;:!?)%";
    private static final String NO_LINE_END = "（「『《〈(";
    /** Line height of wrapped text, and the gap between paragraphs. */
    static final int LINE = 10;
    static final int PARA_GAP = 3;

    /** One paragraph's wrapped lines. */
    record Para(List<FormattedCharSequence> lines) {}

    /**
     * Splits the text into paragraphs at newlines, skipping blank ones, and wraps each
     * to {@code width}; figures wear the accent colour.
     */
    static List<Para> paragraphs(Font font, String text, int width, Accent accent) {
        List<Para> result = new ArrayList<>();
        // Only the accent's RGB is used; its alpha is dropped.
        Style figure = Style.f_131099_.m_178520_(accent.bright() & 0xffffff);
        for (String line : text.split("\n")) {
            if (line.isBlank()) continue;
            List<Token> tokens = tokenize(line, figure);
            // The width is floored at 16, so a tiny width still leaves room for characters.
            result.add(new Para(wrap(font, tokens, Math.max(16, width))));
        }
        return result;
    }

    /** Numbers, percentages and L/R combo steps, which get the accent colour. */
    private static final Pattern FIGURES =
            Pattern.compile("\\d+(?:\\.\\d+)?%?|[LR]\\d?");

    private record Token(String text, Style style) {
        boolean space() {
            return text.isBlank();
        }
    }

    private static boolean wordChar(char c) {
        // Only ASCII letters, digits and . % ' _ - join into words. Every other character, CJK
        // included, becomes its own token, so lines can break between them.
        return c < 0x80 && (Character.isLetterOrDigit(c) || c == '.' || c == '%'
                || c == '\'' || c == '_' || c == '-');
    }

    /** Split a line into runs of spaces, ASCII words and single other characters; figures get the accent style. */
    private static List<Token> tokenize(String line, Style figure) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            // Stepping by a whole code point keeps surrogate pairs in one token.
            int end = i + Character.charCount(Character.codePointAt(line, i));
            if (c == ' ') {
                while (end < line.length() && line.charAt(end) == ' ') end++;
            } else if (wordChar(c)) {
                while (end < line.length() && wordChar(line.charAt(end))) end++;
                while (end - 1 > i && line.charAt(end - 1) == '.') end--;
            }
            String text = line.substring(i, end);
            tokens.add(new Token(text, FIGURES.matcher(text).matches() ? figure : Style.f_131099_));
            i = end;
        }
        return tokens;
    }

    private static int width(Font font, Token token) {
        return font.m_92852_(Component.m_237113_(token.text()).m_130948_(token.style()));
    }

    /** Greedy wrap with a minimal CJK line-breaking rule; overlong runs break at a character. */
    private static List<FormattedCharSequence> wrap(Font font, List<Token> tokens, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Token> line = new ArrayList<>();
        int lineW = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (line.isEmpty() && token.space()) continue; // no line starts with a space
            int wt = width(font, token);
            int trail = 0; // closing punctuation that has to stay on this token's line
            // Sums the closing punctuation that follows, so a word wraps together with it.
            for (int j = i + 1; j < tokens.size() && closing(tokens.get(j)); j++) trail += width(font, tokens.get(j));
            // A closing token never causes a wrap; it stays on the current line even past
            // maxWidth.
            if (lineW + wt + (closing(token) ? 0 : trail) > maxWidth && !closing(token)) {
                if (line.isEmpty()) { // an overlong run: break it one character at a time
                    // Leaves room for the trailing punctuation, but at least 1 so the limit stays
                    // positive.
                    int limit = Math.max(1, maxWidth - trail);
                    StringBuilder text = new StringBuilder();
                    String word = token.text();
                    for (int k = 0; k < word.length(); k += Character.charCount(Character.codePointAt(word, k))) {
                        String c = new String(Character.toChars(Character.codePointAt(word, k)));
                        // The length check puts at least one character in every chunk, even when
                        // that character alone is wider than the limit.
                        if (text.length() > 0 && font.m_92852_(Component.m_237113_(text + c).m_130948_(token.style())) > limit) {
                            lines.add(Component.m_237113_(text.toString()).m_130948_(token.style()).m_7532_());
                            text.setLength(0);
                        }
                        text.append(c);
                    }
                    // The last chunk stays as the open line, so following tokens can join it.
                    line.add(new Token(text.toString(), token.style()));
                    lineW = font.m_92852_(Component.m_237113_(text.toString()).m_130948_(token.style()));
                } else {
                    // An opening bracket never ends a line; carry it over to the next one
                    Token steal = null;
                    Token tail = line.get(line.size() - 1);
                    // Only when something else is on the line. Carrying a lone bracket would
                    // rebuild the same overflowing line and loop forever.
                    if (line.size() > 1 && tail.text().length() == 1 && NO_LINE_END.indexOf(tail.text().charAt(0)) >= 0) {
                        steal = line.remove(line.size() - 1);
                    }
                    lines.add(join(line));
                    line.clear();
                    lineW = 0;
                    if (steal != null) { line.add(steal); lineW += width(font, steal); }
                    // The space that caused the wrap is dropped.
                    if (token.space()) continue;
                    // The token is retried against the new line. If it still overflows beside a
                    // carried bracket, that bracket is committed alone on the next pass.
                    i--; // this word opens the next line
                }
            } else {
                line.add(token);
                lineW += wt;
            }
        }
        if (!line.isEmpty()) lines.add(join(line));
        return lines;
    }

    private static boolean closing(Token token) {
        return token.text().length() == 1 && NO_LINE_START.indexOf(token.text().charAt(0)) >= 0;
    }

    private static FormattedCharSequence join(List<Token> line) {
        while (!line.isEmpty() && line.get(line.size() - 1).space()) line.remove(line.size() - 1);
        MutableComponent text = Component.m_237119_();
        for (Token t : line) text.m_7220_(Component.m_237113_(t.text()).m_130948_(t.style()));
        return text.m_7532_();
    }

    static int height(List<Para> paragraphs) {
        int h = 0;
        // Lines are 10px each, with 3px between paragraphs. For example, paragraphs of 3 and 1
        // lines give 30+3+10=43.
        for (int i = 0; i < paragraphs.size(); i++) h += (i > 0 ? PARA_GAP : 0) + paragraphs.get(i).lines().size() * LINE;
        return h;
    }
}
