/*
 * Draws both pages of the dragon-tongue section of the tome in one of two modes chosen by the
 * route index: a word wheel with a grouped word list, or a lexicon of sentences, orders, contexts
 * and verses. Whether a word is known comes from the recorded predicate over the tome's archive,
 * passed to DragonInscription. Lexicon progress comes from flag checks on DragonLexicon.here. The
 * left and right draw methods register hover regions with tooltips in tome.hits, and the right
 * page always carries a button that swaps between the two routes. Lists that may overflow are
 * drawn between Scroll begin and end calls, and wheel input is passed to those scrolls through
 * scrolled.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.dragontongue.DragonContext;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonInscription;
import com.example.mymod.dragontongue.DragonLexicon;
import com.example.mymod.dragontongue.DragonOrder;
import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;

import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class InscriptionPage extends TomePage {

    /**
     * Colour used for closer words, page headings and tag chips; BONE is used for the glyphs of
     * other known words.
     */
    private static final int EMBER = 0xE0683C;
    private static final int BONE = 0xECE5D4;

    // Radii of the object, command and manner rings.
    private static final float[] RADII = {40f, 73f, 104f};
    /**
     * Parallel to RADII: the ring kind at index i is drawn at RADII[i], and drawLeft loops over
     * RADII's length to index this array, so both must stay the same length.
     */
    private static final DragonWord.Kind[] RINGS = {
            DragonWord.Kind.OBJECT, DragonWord.Kind.COMMAND, DragonWord.Kind.MANNER};
    /**
     * Order of kind groups in the right-page word list. CLOSER has no ring on the wheel; closers
     * appear there only by filling empty command points.
     */
    private static final DragonWord.Kind[] ORDER = {
            DragonWord.Kind.OBJECT, DragonWord.Kind.COMMAND,
            DragonWord.Kind.MANNER, DragonWord.Kind.CLOSER};

    /**
     * Height of each kind header and word row in the word list. LEX_ROW is the height of lexicon
     * rows, and BLANK_SAY is the width kept for the written form before a lexicon row's meaning
     * text.
     */
    private static final float ROW = 15f;
    private static final float LEX_ROW = 14f;
    private static final float BLANK_SAY = 46f;

    /**
     * Shared by the right page in both modes: the word list on the wheel route and the lexicon's
     * right column on the lexicon route.
     */
    private final Scroll scroll = new Scroll();
    /** The left column of the lexicon scrolls on its own. */
    private final Scroll leftScroll = new Scroll();

    /** Route index 1 opens the lexicon instead of the word wheel. */
    private final boolean lexicon;
    /** Whether a codex entry has been recorded. */
    private final Predicate<String> recorded;

    InscriptionPage(Tome tome, Route route) {
        super(tome, route);
        this.lexicon = route.index() == 1;
        // The archive is queried on every call, so knowledge reflects the archive at draw time. A
        // missing entry or one not yet recorded counts as false.
        this.recorded = id -> {
            CodexArchive.Entry entry = tome.archive.get(id);
            return entry != null && entry.recorded();
        };
    }

    @Override TomeInk.Chapter chapter() { return TomeInk.Chapter.TITLE; }

    @Override Component headLeft() {
        return Component.m_237115_(lexicon
                ? "codex.fantasyweapons.dragon_tongue.lex"
                : "codex.fantasyweapons.dragon_tongue.title");
    }

    @Override Component headRight() {
        return Component.m_237115_(lexicon
                ? "codex.fantasyweapons.dragon_tongue.lex"
                : "codex.fantasyweapons.dragon_tongue.words");
    }

    /**
     * Locale.ROOT keeps the lower-casing independent of the user's locale, so for example RETURN
     * always gives the key ending in "word.return".
     */
    private static String key(DragonWord word) {
        return "codex.fantasyweapons.dragon_tongue.word." + word.name().toLowerCase(Locale.ROOT);
    }

    private static Component kind(DragonWord.Kind kind) {
        return Component.m_237115_("codex.fantasyweapons.dragon_tongue.kind."
                + kind.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The growth a word grants, as a line of text, or null if it grants none.
     */
    private static @Nullable Component growth(DragonWord word) {
        DragonInscription.Growth growth = DragonInscription.growth(word);
        if (growth == null) return null;
        String key = "codex.fantasyweapons.dragon_tongue.growth."
                + growth.kind().name().toLowerCase(Locale.ROOT);
        return switch (growth.kind()) {
            case SCARS, HOVER -> Component.m_237110_(key, Math.round(growth.amount()));
            // Ticks shown as seconds.
            case REST -> Component.m_237110_(key,
                    String.format(Locale.ROOT, "%.1f", growth.amount() / 20f));
            case RECOVERY, COST -> Component.m_237110_(key, Math.round(growth.amount() * 100f));
        };
    }

    private boolean knows(DragonWord word) {
        return DragonInscription.knows(recorded, word);
    }

    /**
     * The wheel is centred at (182, 184). A single painter draws the static rings, dots and centre
     * mark, and it is ended before the word pass, which opens a fresh painter for each word and
     * draws text between painters.
     */
    @Override void drawLeft(GuiGraphics g) {
        if (lexicon) { lexiconLeft(g); return; }

        sectionLabel(g, headLeft(), 62, 302, 56, EMBER);
        float cx = 182f;
        float cy = 184f;

        HudPainter base = paint(g);
        // Faint rune ring behind the word rings.
        script(base, DragonGlyphs.ring("sorakh", 131.27369526057979D), cx, cy, 117f, 7f, 9202228, 0.55f);
        for (int i = 0; i < RADII.length; i++) {
            float r = RADII[i];
            base.circle(cx, cy, r, 0.6f, 4867155, 0.9f);
            // Empty points on a ring get a small dot.
            for (int point = 0; point < 8; point++) {
                // Point 0 sits at the top (-π/2), and each point is a further eighth of a turn.
                // Because screen y grows downward, the points run clockwise. For example, point 2
                // on the inner ring lies at (222, 184).
                double a = -Math.PI / 2.0 + point * Math.PI * 2.0 / 8;
                // Uses word() rather than DragonWord.at, so a command point taken by a closer does
                // not also get a dot.
                if (word(RINGS[i], point) == null) {
                    base.disc(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                            1.1f, 4867155, 1f);
                }
            }
        }
        base.disc(cx, cy, 2.2f, EMBER, 0.9f);
        base.circle(cx, cy, 5.5f, 0.6f, EMBER, 0.5f);
        end(base);

        for (int i = 0; i < RADII.length; i++) {
            for (int point = 0; point < 8; point++) {
                DragonWord word = word(RINGS[i], point);
                if (word == null) continue;
                double a = -Math.PI / 2.0 + point * Math.PI * 2.0 / 8;
                float x = cx + (float) Math.cos(a) * RADII[i];
                float y = cy + (float) Math.sin(a) * RADII[i];
                boolean known = knows(word);
                // A closer can only reach this loop through the command-ring fallback in word().
                boolean closer = word.kind == DragonWord.Kind.CLOSER;

                // The same id links the hover amount read here to the hit region added below.
                // Hover only enlarges the drawn disc; the hit box stays a fixed 18 by 18 square.
                String id = "inscription:" + word.name();
                float hover = tome.hits.hover(id);
                HudPainter mark = paint(g);
                mark.disc(x, y, 9f + hover, 1381402, 1f);
                mark.circle(x, y, 9f + hover, 0.7f, closer ? EMBER : known ? 14268015 : 4867155,
                        known ? 0.9f : 0.6f);
                end(mark);
                // Unknown words show a full-width question mark, and glyphs longer than one
                // character are drawn at 0.7 scale so they fit inside the disc.
                centeredBold(g, Component.m_237113_(known ? word.glyph : "？"),
                        x, y - 4f, word.glyph.length() > 1 ? 0.7f : 1f,
                        !known ? 9603965 : (closer ? EMBER : BONE), 1f);

                // Known words get a tooltip of glyph and spoken form, kind, and meaning; unknown
                // words get one line. The list is copied into an ArrayList because List.of is
                // immutable and the growth line may be appended.
                java.util.List<Component> lines = new java.util.ArrayList<>(known
                        ? java.util.List.of(
                                Component.m_237113_(word.glyph + "　" + word.spoken()),
                                kind(word.kind),
                                Component.m_237115_(key(word)))
                        : java.util.List.of(Component.m_237115_(
                                "codex.fantasyweapons.dragon_tongue.unknown")));
                Component growth = known ? growth(word) : null;
                if (growth != null) {
                    lines.add(growth.m_6881_().m_130938_(s -> s.m_178520_(14268015)));
                }
                // The action does nothing, so the region serves only for hover and its tooltip.
                tome.hits.add(id, x - 9f, y - 9f, x + 9f, y + 9f, () -> {}, lines);
            }
        }

        centered(g, Component.m_237115_("codex.fantasyweapons.dragon_tongue.wheel"),
                cx, 307, TomeDraw.small, 9603965, 1f);
    }

    /**
     * The word at a point of a ring. An empty command point falls back to a closer
     * in that slot, preferring one that is known.
     */
    private DragonWord word(DragonWord.Kind ring, int point) {
        DragonWord word = DragonWord.at(ring, point);
        if (word != null || ring != DragonWord.Kind.COMMAND) return word;

        DragonWord closer = null;
        for (DragonWord candidate : DragonWord.values()) {
            if (candidate.kind != DragonWord.Kind.CLOSER || candidate.slot != point) continue;
            if (closer == null) closer = candidate;
            if (knows(candidate)) return candidate;
        }
        return closer;
    }

    @Override void drawRight(GuiGraphics g) {
        // The button is drawn before the mode branch, so it appears in both modes. Its action
        // swaps to the other route, passing -1 when leaving the lexicon and 1 when entering it.
        button(g, "inscription:turn", 526, 51, 578, 63,
                Component.m_237115_(lexicon
                        ? "codex.fantasyweapons.dragon_tongue.lex.back"
                        : "codex.fantasyweapons.dragon_tongue.lex.open"),
                TomePage.ButtonStyle.OUTLINE, true,
                () -> tome.replace(lexicon ? Route.inscription() : Route.lexicon(),
                        lexicon ? -1 : 1), java.util.List.of());

        if (lexicon) { lexiconRight(g); return; }

        sectionLabel(g, headRight(), 338, 520, 56, EMBER);
        int total = DragonInscription.specials();
        int have = DragonInscription.inscribed(recorded);

        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(Component.m_237115_("codex.fantasyweapons.dragon_tongue.intro"));
        // When no specials exist, a fixed message replaces the have-of-total count, so "0 of 0" is
        // never shown.
        lines.add(total == 0
                ? Component.m_237115_("codex.fantasyweapons.dragon_tongue.none_lost")
                : Component.m_237110_("codex.fantasyweapons.dragon_tongue.count", have, total));
        java.util.List<FormattedCharSequence> wrapped =
                paragraphs(lines, 232, TomeDraw.small);
        // The list starts below the intro text at 10 units per wrapped line plus a gap of 4, so
        // three wrapped lines put it at 104.
        float listTop = 70 + wrapped.size() * 10f + 4f;
        for (int i = 0; i < wrapped.size(); i++) {
            TomeDraw.text(g, font, wrapped.get(i), 340, 70 + i * 10f,
                    TomeDraw.small, TomeDraw.argb(12959148, 1f), false);
        }

        // Counts rows with the same loops the drawing uses below: one header per kind plus one row
        // per word of that kind. If the two ever differ, the scroll height is wrong. For example,
        // 20 words give 24 rows, or 360 units of content.
        int rows = 0;
        for (DragonWord.Kind kind : ORDER) {
            rows++;
            for (DragonWord word : DragonWord.values()) {
                if (word.kind == kind) rows++;
            }
        }

        scroll.begin(g, 338, listTop, 572, 314, rows * ROW);
        // Starting at listTop minus the offset moves every row up as the scroll offset grows.
        float y = listTop - scroll.offset;
        for (DragonWord.Kind kind : ORDER) {
            sectionLabel(g, kind(kind), 338, 570, y + 4, 9603965);
            y += ROW;
            for (DragonWord word : DragonWord.values()) {
                if (word.kind != kind) continue;
                boolean known = knows(word);
                bold(g, Component.m_237113_(known ? word.glyph : "？"),
                        342, y + 2, word.glyph.length() > 1 ? 0.75f : 1f,
                        known ? (kind == DragonWord.Kind.CLOSER ? EMBER : BONE) : 9603965, 1f);
                if (known) {
                    HudPainter pip = paint(g);
                    row(pip, DragonGlyphs.row(word.reading), 364, y + 1.5f, 9f,
                            EMBER, 0.95f);
                    end(pip);
                    text(g, Component.m_237113_(word.spoken()), 422, y + 3.5f, 0.7f,
                            9603965, 1f);
                    // The meaning, followed by the word's growth when it has one.
                    Component growth = growth(word);
                    // The combined meaning and growth text is fitted to 108 units, the space from
                    // x 462 to the list's right edge.
                    text(g, fit(growth == null
                                    ? Component.m_237115_(key(word))
                                    : Component.m_237115_(key(word)).m_130946_("　")
                                            .m_7220_(growth.m_6881_().m_130938_(s -> s.m_178520_(14268015))),
                                    108, TomeDraw.small), 462, y + 3, TomeDraw.small, 12959148, 1f);
                } else {
                    text(g, Component.m_237115_("codex.fantasyweapons.dragon_tongue.unknown"),
                            364, y + 3, TomeDraw.small, 9603965, 1f);
                }
                y += ROW;
            }
        }
        scroll.end(g);
    }

    /** Whether every given word that is not null is known. */
    private boolean allKnown(DragonWord... words) {
        for (DragonWord word : words) {
            if (word != null && !knows(word)) return false;
        }
        return true;
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    /**
     * n blank squares joined by the separator, followed by the closer text.
     */
    private static String blanks(int n, String separator, String closer) {
        StringBuilder written = new StringBuilder();
        for (int i = 0; i < n; i++) written.append(i == 0 ? "" : separator).append('□');
        return written + closer;
    }

    /**
     * One line of the lexicon: the written form (or its blanks when unlearned),
     * then its meaning and an optional tag chip.
     */
    private void lexRow(GuiGraphics g, float left, float right, float y, boolean known,
                        String written, String blank, @Nullable Component effect,
                        @Nullable Component tag) {
        // The meaning text starts at left + 56; for the left column (left 62, right 294), that is
        // x 118 with 172 units of room. A tag chip is only drawn for known rows, and it takes its
        // returned width plus 4 from that room. Unknown rows show the unsaid text in a dimmer
        // colour.
        bold(g, Component.m_237113_(known ? written : blank),
                left + 4, y + 2, 0.85f, known ? BONE : 9603965, known ? 1f : 0.8f);

        float text = left + 4 + BLANK_SAY + 6;
        float room = right - text - 4;
        if (tag != null && known) {
            room -= chip(g, tag, right - width(tag, TomeDraw.small) - 14, y + 1.5f,
                    EMBER, true) + 4;
        }
        text(g, fit(known && effect != null ? effect
                        : Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.unsaid"),
                room, TomeDraw.small), text, y + 3.5f, TomeDraw.small,
                known ? 12959148 : 6249043, 1f);
    }

    private void lexHead(GuiGraphics g, float left, float right, float y, String key,
                         int got, int of) {
        // The count is highlighted only when everything is learned and there is at least one
        // entry, so "0 of 0" stays in the dull colour.
        sectionLabel(g, Component.m_237115_(key).m_130946_("　")
                .m_7220_(Component.m_237110_("codex.fantasyweapons.dragon_tongue.lex.count",
                        got, of)), left, right, y + 4, got == of && of > 0 ? 14268015 : 9603965);
    }

    private void lexiconLeft(GuiGraphics g) {
        // Sentence learning is read from flag set 0 by ordinal, and the utterly tag from set 1.
        // Sentences with an unknown object or command are left out entirely, including from the
        // total in the heading.
        long[] known = DragonLexicon.here;
        sectionLabel(g, headLeft(), 62, 302, 56, EMBER);
        java.util.List<Component> lines = java.util.List.of(
                Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.intro"));
        java.util.List<FormattedCharSequence> wrapped = paragraphs(lines, 232, TomeDraw.small);
        for (int i = 0; i < wrapped.size(); i++) {
            TomeDraw.text(g, font, wrapped.get(i), 64, 70 + i * 10f,
                    TomeDraw.small, TomeDraw.argb(12959148, 1f), false);
        }
        float listTop = 70 + wrapped.size() * 10f + 4f;

        // Sentences whose words are all known, split by whether they have been learned.
        java.util.List<DragonSentence> learned = new java.util.ArrayList<>();
        java.util.List<DragonSentence> blank = new java.util.ArrayList<>();
        for (DragonSentence sentence : DragonSentence.values()) {
            if (!allKnown(sentence.object, sentence.command)) continue;
            (DragonLexicon.has(known, 0, sentence.ordinal())
                    ? learned : blank).add(sentence);
        }

        // One header row plus one row per listed sentence. The callback receives the first row's
        // y, already shifted by the scroll offset.
        scrollRows(g, leftScroll, 62, 302, listTop, 1 + learned.size() + blank.size(), y -> {
            lexHead(g, 62, 294, y, "codex.fantasyweapons.dragon_tongue.lex.sentences",
                    learned.size(), learned.size() + blank.size());
            y += LEX_ROW;
            for (DragonSentence sentence : learned) {
                boolean utterly = DragonLexicon.has(known, 1, sentence.ordinal());
                lexRow(g, 62, 294, y, true,
                        DragonSentence.written(sentence.object, sentence.command), "",
                        Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.say." + lower(sentence)),
                        utterly ? Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.utterly") : null);
                y += LEX_ROW;
            }
            for (DragonSentence sentence : blank) {
                lexRow(g, 62, 294, y, false, "", blanks(2, "，", ""), null, null);
                y += LEX_ROW;
            }
        });
    }

    private void lexiconRight(GuiGraphics g) {
        // Orders are read from flag set 2, contexts from set 3, and verses from set 4.
        long[] learned = DragonLexicon.here;

        // Orders whose words are all known, split by whether they have been learned.
        java.util.List<DragonOrder> orders = new java.util.ArrayList<>();
        java.util.List<DragonOrder> blanks = new java.util.ArrayList<>();
        for (DragonOrder order : DragonOrder.values()) {
            if (!allKnown(order.object, order.command)) continue;
            (DragonLexicon.has(learned, 2, order.ordinal())
                    ? orders : blanks).add(order);
        }

        // Every context, split by whether it has been learned.
        java.util.List<DragonContext> contexts = new java.util.ArrayList<>();
        java.util.List<DragonContext> noContexts = new java.util.ArrayList<>();
        // Unlike orders and verses, contexts are not filtered by word knowledge, so every context
        // is counted.
        for (DragonContext context : DragonContext.values()) {
            (DragonLexicon.has(learned, 3, context.ordinal())
                    ? contexts : noContexts).add(context);
        }

        // Verses whose closer is known (and RETURN too for body verses).
        java.util.List<DragonVerse> verses = new java.util.ArrayList<>();
        java.util.List<DragonVerse> cantVerses = new java.util.ArrayList<>();
        for (DragonVerse verse : DragonVerse.values()) {
            if (!allKnown(verse.closer) || (verse.body()
                    && !knows(DragonWord.RETURN))) continue;
            (DragonLexicon.has(learned, 4, verse.ordinal())
                    ? verses : cantVerses).add(verse);
        }

        // The 3 accounts for the headers of orders, contexts and verses.
        int rows = 3 + orders.size() + blanks.size()
                + contexts.size() + noContexts.size()
                + verses.size() + cantVerses.size();
        scrollRows(g, scroll, 338, 578, 70, rows, y -> {
            lexHead(g, 338, 570, y, "codex.fantasyweapons.dragon_tongue.lex.orders",
                    orders.size(), orders.size() + blanks.size());
            y += LEX_ROW;
            for (DragonOrder order : orders) {
                String key = "codex.fantasyweapons.dragon_tongue.lex.order." + lower(order);
                lexRow(g, 338, 570, y, true, order.written(), "",
                        Component.m_237115_(key + ".name")
                                .m_130938_(s -> s.m_178520_(14268015)).m_130946_("　")
                                .m_7220_(Component.m_237115_(key)), null);
                y += LEX_ROW;
            }
            for (DragonOrder order : blanks) {
                // An unlearned order shows two blanks followed by the LASTING glyph, for example
                // "□，□，" plus that glyph.
                lexRow(g, 338, 570, y, false, "", blanks(2, "，", "，" + DragonWord.LASTING.glyph),
                        null, null);
                y += LEX_ROW;
            }

            lexHead(g, 338, 570, y, "codex.fantasyweapons.dragon_tongue.lex.contexts",
                    contexts.size(), contexts.size() + noContexts.size());
            y += LEX_ROW;
            for (DragonContext context : contexts) {
                // A context with no after state is written with the EARTH and REND glyphs;
                // otherwise the glyph for its state comes first, then an arrow, then its command
                // glyph. The switch has no default, so every after state needs a case.
                String after = context.after == null
                        ? DragonWord.EARTH.glyph + DragonWord.REND.glyph
                        : switch (context.after) {
                            case BURNING -> DragonWord.BURN.glyph;
                            case HALTED -> DragonWord.HALT.glyph;
                            case PRESSED -> DragonWord.FALL.glyph;
                            case RENT -> DragonWord.REND.glyph;
                            case HUSHED -> DragonWord.HUSH.glyph;
                        };
                lexRow(g, 338, 570, y, true, after + "→" + context.command.glyph, "",
                        Component.m_237113_(context.glyph).m_130938_(s -> s.m_178520_(14268015))
                                .m_130946_("　")
                                .m_7220_(Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.context."
                                        + lower(context))), null);
                y += LEX_ROW;
            }
            for (DragonContext context : noContexts) {
                lexRow(g, 338, 570, y, false, "", "□→□", null, null);
                y += LEX_ROW;
            }

            lexHead(g, 338, 570, y, "codex.fantasyweapons.dragon_tongue.lex.verses",
                    verses.size(), verses.size() + cantVerses.size());
            y += LEX_ROW;
            for (DragonVerse verse : verses) {
                // The sung flag is read from the same set 4 as the learned flag, at the ordinal
                // plus 16, so verse 2 reads index 18.
                boolean sung = DragonLexicon.has(learned, 4, 16 + verse.ordinal());
                lexRow(g, 338, 570, y, true, verse.written, "",
                        Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.verse."
                                + lower(verse)),
                        sung ? Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.overcast") : null);
                y += LEX_ROW;
            }
            for (DragonVerse verse : cantVerses) {
                lexRow(g, 338, 570, y, false, "", "□□，□□", null, null);
                y += LEX_ROW;
            }
        });
    }

    /**
     * The scroll area stops 6 units short of the given right edge and ends at a fixed bottom of
     * 314. The draw callback gets listTop minus the offset as its first row.
     */
    private void scrollRows(GuiGraphics g, Scroll scroll, float left, float right, float listTop,
                            int rows, Rows draw) {
        scroll.begin(g, left, listTop, right - 6, 314, rows * LEX_ROW);
        draw.from(listTop - scroll.offset);
        scroll.end(g);
    }

    /**
     * Each row callback takes y as a parameter, so the lambdas can advance it with y += LEX_ROW
     * even though captured locals would have to be effectively final.
     */
    private interface Rows {
        void from(float y);
    }

    /** Draws a written word from its strokes. */
    private static void row(HudPainter g, DragonGlyphs.Row art, float x, float y, float scale,
                            int color, float alpha) {
        float size = scale * 0.8f;
        for (float[] stroke : art.pieces()) {
            g.line(x + stroke[0] * size, y + (1f - stroke[1]) * scale,
                    x + stroke[2] * size, y + (1f - stroke[3]) * scale,
                    0.9f * stroke[4], color, alpha);
        }
    }

    /**
     * Each arc holds a start fraction of a turn, a start radial position, an end fraction, an end
     * radial position, and a weight. Turns are measured clockwise from the top. A radial 0.5 lies
     * on the radius itself, so with radius 117 and width 7 the strokes span radii 113.5 to 120.5.
     */
    private static void script(HudPainter g, DragonGlyphs.Ring ring, float cx, float cy,
                               float radius, float width, int color, float alpha) {
        for (float[] arc : ring.pieces()) {
            double a0 = -Math.PI / 2.0 + arc[0] * Math.PI * 2.0;
            double a1 = -Math.PI / 2.0 + arc[2] * Math.PI * 2.0;
            float r0 = radius + (arc[1] - 0.5f) * width;
            float r1 = radius + (arc[3] - 0.5f) * width;
            g.line(cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0,
                    cx + (float) Math.cos(a1) * r1, cy + (float) Math.sin(a1) * r1,
                    0.8f * arc[4], color, alpha);
        }
    }

    @Override boolean scrolled(float mx, float my, double amount) {
        // The short-circuit means that in lexicon mode the left scroll is offered the input first,
        // and if it takes it, the main scroll is not called. On the wheel route, only the main
        // scroll is tried.
        return (lexicon && leftScroll.scrolled(mx, my, amount)) || scroll.scrolled(mx, my, amount);
    }
}
