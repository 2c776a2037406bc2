/*
 * Draws one legend's dossier across a two-page spread, and picks what to show from the route's
 * spread index. Index 0 is the portrait spread, the next indices hold the chronicle two leaves per
 * spread, and the rest show the visible skills four per spread. section() and the index helpers
 * turn route.index() into those ranges, using a chronicle spread count measured with the current
 * font. Each draw registers hit regions on tome.hits whose callbacks replace the route, either to
 * turn the spread or to jump to a neighbouring met legend. Keys, wheel and drags drive the same
 * step() logic and the yaw state that persists between frames.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * A legend's dossier: a portrait spread, then the chronicle's spreads, then
 * the spreads of its arts.
 */
final class LegendPage extends TomePage {

    // Bounds of the portrait niche on the left page.
    private static final float NICHE_X0 = 76, NICHE_X1 = 288, NICHE_Y0 = 50, NICHE_Y1 = 262;
    /**
     * Height of one skill card: skills() stacks two per page with a 6 px gap, so the first spans y
     * 56–180 and the second 186–310.
     */
    private static final float SKILL_H = 124;
    /**
     * Line pitch shared by the bio scroll box (row positions and content height) and the skill
     * descriptions.
     */
    private static final float LINE_H = 11;

    /**
     * Null when Legends.get knows no legend for the route's entry id; most draw and input methods
     * then return early, and spreads() reports a single spread.
     */
    @Nullable private final Legends.Legend legend;
    /**
     * Scroll state of the bio box on the portrait spread; scrolled() consults it first, so the
     * wheel only turns pages outside the box.
     */
    private final Scroll life = new Scroll();
    /** Drag-look state for the portrait model. */
    private float yaw, spin, lastDrag = -1000;
    /**
     * Once set, the drag hint under the model stays hidden for as long as this page object lives;
     * dragged() and turn() set it. lastDrag starts at -1000 so the over-60 idle test in currentYaw
     * passes from the first frame whenever time() is above -940.
     */
    private boolean dragged;

    LegendPage(Tome tome, Route route) {
        super(tome, route);
        // Resolved once per page; a route change that reaches this class builds a new page, so the
        // field never changes afterwards.
        this.legend = Legends.get(route.entryId());
    }

    @Override Component headLeft() {
        // Breadcrumb of the legends chapter name and the legend's name, with an empty component in
        // the name slot when the legend is unknown.
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
            tome.chapterName(Route.Tab.LEGENDS), legend == null ? Component.m_237119_() : legend.name());
    }

    @Override @Nullable Component headRight() {
        if (legend == null) return null;
        return switch (section()) {
            case PORTRAIT -> Component.m_237115_("codex.fantasyweapons.legend.portrait");
            case LIFE -> {
                // The header names the chapter of the right-hand leaf, 2·lifeIndex+1, clamped to
                // the last leaf for an odd leaf count: with 3 leaves, life spread 1 asks for leaf
                // 3 and reads leaf 2 instead.
                var leaves = LegendChronicle.leaves(font, legend);
                int chapter = leaves.get(Math.min(leaves.size() - 1, lifeIndex() * 2 + 1)).chapter();
                // The chapter number and its title are joined by an ideographic space.
                yield Component.m_237115_(legend.key("chronicle." + chapter + ".number"))
                    .m_130946_("\u3000").m_7220_(Legends.chapterTitle(legend, chapter));
            }
            // One-based arts spread number out of the legend's skill spread total.
            case ARTS -> Component.m_237110_("codex.fantasyweapons.legend.skill_page",
                artsIndex() + 1, legend.skillSpreads());
        };
    }

    /** The three parts a legend's spreads fall into. */
    enum Section { PORTRAIT, LIFE, ARTS }

    private Section section() {
        // Example with 3 chronicle spreads: index 0 is PORTRAIT, 1–3 are LIFE, and 4 onward is
        // ARTS.
        if (route.index() == 0) return Section.PORTRAIT;
        if (route.index() <= lifeSpreads()) return Section.LIFE;
        return Section.ARTS;
    }

    /**
     * Both indices are relative to their section's first spread: with 3 life spreads, route index
     * 5 gives artsIndex 1.
     */
    private int lifeIndex() { return route.index() - 1; }
    private int artsIndex() { return route.index() - 1 - lifeSpreads(); }

    /**
     * Measured again through LegendChronicle on every call, so a font change repaginates; 0 when
     * the legend is null.
     */
    private int lifeSpreads() { return legend == null ? 0 : LegendChronicle.spreads(font, legend); }

    /**
     * First spread index of each section, used by the pager's section links as the jump target.
     */
    private int sectionStart(Section section) {
        return switch (section) {
            case PORTRAIT -> 0;
            case LIFE -> 1;
            case ARTS -> 1 + lifeSpreads();
        };
    }

    @Override Component footLeft() { return Component.m_237119_(); }
    @Override Component footRight() { return Component.m_237119_(); }

    /**
     * Total spreads for this dossier; step() and the pager's next-chevron test stay within 0 to
     * this minus 1.
     */
    private int spreads() { return legend == null ? 1 : spreadCount(font, legend); }

    /** How many spreads a legend opens to, given a font to measure with. */
    static int spreadCount(Font font, Legends.Legend legend) {
        // Static and font-parameterised so step() can size a neighbouring legend's dossier and
        // land on its last spread.
        return 1 + LegendChronicle.spreads(font, legend) + legend.skillSpreads();
    }

    /**
     * Left pages take the even chronicle leaf 2k and skills from 4k; right pages take leaf 2k+1
     * and skills from 4k+2, so one arts spread covers four skills.
     */
    @Override void drawLeft(GuiGraphics g) {
        if (legend == null) return;
        switch (section()) {
            case PORTRAIT -> portrait(g);
            case LIFE -> chronicle(g, lifeIndex() * 2, 62, 302, true);
            case ARTS -> skills(g, 62, 302, artsIndex() * 4);
        }
        // Both neighbour links are drawn on every section, and each hides itself when no met
        // legend lies in that direction.
        neighbourLink(g, -1);
        neighbourLink(g, 1);
    }

    @Override void drawRight(GuiGraphics g) {
        if (legend == null) return;
        switch (section()) {
            // The portrait spread's right page holds the bio excerpt and then the arms row below
            // it.
            case PORTRAIT -> { life(g); arms(g); }
            case LIFE -> chronicle(g, lifeIndex() * 2 + 1, 338, 578, false);
            case ARTS -> skills(g, 338, 578, artsIndex() * 4 + 2);
        }
        // The pager sits on the right page only; the left page's foot belongs to the neighbour
        // links.
        pager(g);
    }

    private void chronicle(GuiGraphics g, int leaf, float leftX, float rightX, boolean leftPage) {
        LegendChronicle.drawLeaf(g, font, tome.canvas, legend, leaf, leftX, rightX, leftPage, time());
    }

    // ─── the portrait ───────────────────────────────────────────────────────

    /** A rounded arch outline from x0 to x1, its feet standing on y1. */
    static float[][] arch(float x0, float y0, float x1, float y1) {
        // Builds a polyline for the arch: the left foot (x0,y1), 25 points on a half ellipse, then
        // the right foot (x1,y1), 27 points in all. The radius is half the width, and the arc
        // centre sits r below y0 but never below y1. For the niche, r = 106 and spring = 156, so
        // the vertical factor is 1 and the crown reaches y0 = 50. A box shorter than r clamps
        // spring to y1, and the factor (spring−y0)/r flattens the arc so its crown still reaches
        // y0.
        float r = (x1 - x0) * .5f;
        float spring = Math.min(y0 + r, y1);
        int segs = 24;
        float[] px = new float[segs + 3];
        float[] py = new float[segs + 3];
        px[0] = x0; py[0] = y1;
        for (int i = 0; i <= segs; i++) {
            // Angles run from π to 2π; because screen y grows downward, 3π/2 gives sin = −1 and
            // puts that point at the crown.
            double a = Math.PI + Math.PI * i / segs;
            px[i + 1] = (x0 + x1) * .5f + r * (float) Math.cos(a);
            py[i + 1] = spring + r * (float) Math.sin(a) * Math.min(1, (spring - y0) / r);
        }
        px[segs + 2] = x1; py[segs + 2] = y1;
        return new float[][] { px, py };
    }

    private void portrait(GuiGraphics g) {
        // A legend with a plate image shows it instead of the model niche; the name and epithet
        // below are drawn in both cases.
        if (legend.plate() != null) {
            LegendModel.drawPlate(g, tome.canvas, legend.plate(), NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1,
                legend.ink(), false);
        } else modelPortrait(g);
        portraitName(g);
    }

    /** The niche with the legend's model standing in it. */
    private void modelPortrait(GuiGraphics g) {
        int ink = legend.ink();
        float cx = (NICHE_X0 + NICHE_X1) * .5f;
        // The model's feet, halo, rays and floor rules all take their height from this line, 24 px
        // above the niche floor (y 238).
        float base = NICHE_Y1 - 24; // where the figure stands
        float t = time();
        float[][] niche = arch(NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1);
        // A second arch inset 4 px on every side, stroked later as the inner bevel.
        float[][] bevel = arch(NICHE_X0 + 4, NICHE_Y0 + 4, NICHE_X1 - 4, NICHE_Y1 - 4);

        // The vault.
        HudPainter p = paint(g);
        TomeDraw.fillPath(p, niche[0], niche[1], niche[0].length, NICHE_Y0, NICHE_Y1,
            TomeDraw.mix(0x0A090E, ink, .2f), 1, 0x07060A, 1);
        end(p);

        // Everything that shines is clipped to the niche, so the rays don't
        // run out past the arch.
        HudPainter light = light(g);
        // The scissor must be lifted with unscissor after the light batch is ended, or later
        // drawing on the page stays clipped.
        tome.canvas.scissor(g, NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1);
        light.glow(cx, base - 96, 78, 110, ink, .20f, 0);
        light.glow(cx, base, 70, 14, ink, .30f, 0);
        // Head height in model units times scale() places the two halo rings at the figure's head.
        float eyeY = base - legend.head() * scale();
        light.circle(cx, eyeY, 30, .8f, ink, .28f);
        light.circle(cx, eyeY, 36, .5f, ink, .14f);
        // Nine faint, fanned rays rising from the figure's feet.
        for (int i = 0; i < 9; i++) {
            // Offsets (i−4)·0.16 fan the rays ±0.64 rad around straight up, −π/2, with a slow time
            // wobble of at most ±0.02 rad.
            double a = -Math.PI * .5 + (i - 4) * .16 + Math.sin(t * .01 + i) * .02;
            // Each ray is 200 px long and 6 px wide, and its alpha fades from .05 at the feet to 0
            // at the tip.
            light.line(cx, base, cx + (float) Math.cos(a) * 200, base + (float) Math.sin(a) * 200,
                6, ink, .05f, ink, 0);
        }
        motes(light, cx, base, t);
        end(light);
        tome.canvas.unscissor(g);

        // A dark pool under the figure and hairline rules for the floor.
        HudPainter stone = paint(g);
        stone.glow(cx, base + 1, 62, 8, 0x000000, .45f, 0);
        stone.line(cx - 64, base + 1, cx, base + 1, .7f, ink, 0, ink, .7f);
        stone.line(cx, base + 1, cx + 64, base + 1, .7f, ink, .7f, ink, 0);
        stone.line(cx - 44, base + 6, cx, base + 6, .5f, ink, 0, ink, .35f);
        stone.line(cx, base + 6, cx + 44, base + 6, .5f, ink, .35f, ink, 0);
        end(stone);

        // The model, clipped just inside the niche.
        LivingEntity puppet = LegendModel.puppet(legend.id(), legend.puppet());
        // The puppet is looked up by the legend's id; with none, a dark glow stands in and the
        // drag hint is skipped.
        if (puppet != null) {
            tome.canvas.scissor(g, NICHE_X0 + 1, NICHE_Y0 + 1, NICHE_X1 - 1, NICHE_Y1 - 1);
            // currentYaw also advances the idle spin, so calling it once per drawn frame sets how
            // fast the sway eases.
            LegendModel.draw(g, puppet, cx, base, scale(), currentYaw(), 8, t, false);
            tome.canvas.unscissor(g);
        } else {
            HudPainter shrine = paint(g);
            // No model to show, so a dark silhouette stands in for it.
            shrine.glow(cx, base - 70, 22, 70, 0x000000, .8f, 0);
            end(shrine);
        }

        // The niche's outline, a jewel at the crown and pinned corners.
        HudPainter bevels = paint(g);
        // The outer outline and the inner bevel are both drawn closed from the arch points, which
        // include the two feet on the floor line.
        TomeDraw.closedStroke(bevels, niche[0], niche[1], niche[0].length, 1, ink, .75f);
        TomeDraw.closedStroke(bevels, bevel[0], bevel[1], bevel[0].length, .5f, 0x4A4453, .9f);
        bevels.diamond(cx, NICHE_Y0 - 1, 3.2f, 4, 0, ink, 1);
        bevels.diamond(cx, NICHE_Y0 - 1, 1.2f, 1.6f, 0, 0xFFFFFF, .6f);
        // s = −1 is the left foot and +1 the right; each foot rule runs 16 px inward along the
        // floor (x0 to x0+16, x1 to x1−16) and fades to nothing.
        for (float s : new float[] { -1, 1 }) {
            float fx = s < 0 ? NICHE_X0 : NICHE_X1;
            bevels.diamond(fx, NICHE_Y1, 2.4f, ink, .9f);
            bevels.line(fx, NICHE_Y1, fx - s * 16, NICHE_Y1, .6f, ink, .8f, ink, 0);
        }
        end(bevels);

        // hint is either 0 or 1, so the drag hint shows at full strength until the first drag and
        // never again on this page.
        float hint = dragged ? 0 : 1;
        if (puppet != null && hint > .01f)
            centered(g, Component.m_237115_("codex.fantasyweapons.legend.drag"),
                cx, NICHE_Y1 - 13, TomeDraw.small * .9f, 0x5F5A53, .9f * hint);
    }

    private void portraitName(GuiGraphics g) {
        int ink = legend.ink();
        float cx = (NICHE_X0 + NICHE_X1) * .5f;
        Component name = legend.name();
        // The name is scaled to fit 210 px, capped at 1.6; a name 150 px wide at scale 1 gets 1.4,
        // and max(1, …) guards against a zero width.
        centeredBold(g, name, cx, NICHE_Y1 + 8, Math.min(1.6f,
                210 / Math.max(1, width(name, 1))),
            TomeDraw.mix(ink, 0xF6DDA0, .35f), 1);

        // The epithet, on a hairline rule.
        float w = Math.min(200, width(legend.epithet(), TomeDraw.small));
        // The rule segments start 6 px outside the epithet, whose width is capped at 200 to match
        // the fit below. Each segment runs 24 px outward and fades, with a diamond 4 px from the
        // text on either side.
        HudPainter rule = paint(g);
        rule.line(cx - w * .5f - 30, NICHE_Y1 + 36, cx - w * .5f - 6, NICHE_Y1 + 36, .6f, ink, 0, ink, .7f);
        rule.line(cx + w * .5f + 6, NICHE_Y1 + 36, cx + w * .5f + 30, NICHE_Y1 + 36, .6f, ink, .7f, ink, 0);
        rule.diamond(cx - w * .5f - 4, NICHE_Y1 + 36, 1.5f, ink, .9f);
        rule.diamond(cx + w * .5f + 4, NICHE_Y1 + 36, 1.5f, ink, .9f);
        end(rule);
        centered(g, fit(legend.epithet(), 200, TomeDraw.small), cx, NICHE_Y1 + 32.5f, TomeDraw.small, 0xC5BDAC, 1);

        // A plate-less portrait registers a hit region over the niche that carries the drag
        // tooltip and does nothing when clicked; the drag itself comes through dragged().
        if (legend.plate() == null)
            tome.hits.add("legend:model", NICHE_X0, NICHE_Y0, NICHE_X1, NICHE_Y1, () -> {},
                java.util.List.of(Component.m_237115_("codex.fantasyweapons.legend.drag")));
    }

    /**
     * Pixels per model unit so the figure stands 152 px tall: a legend of height 2 draws at 76.
     */
    private float scale() { return 152f / legend.height(); }

    // ─── drag-look ──────────────────────────────────────────────────────────

    /** The dragged yaw plus an idle sway. */
    private float currentYaw() {
        // Once dragging has stopped for a while the figure sways on its own,
        // easing in.
        float idle = time() - lastDrag > 60 ? Mth.m_14031_((time() - lastDrag) * .018f) * 24 : 0;
        // spin moves 5% of the way toward the idle target on each call. The sway therefore eases
        // in after 60 time units without dragging, and eases back toward 0 once dragging resumes.
        spin += (idle - spin) * .05f;
        return yaw + spin;
    }

    /**
     * Drifting motes inside the niche: falling cinders for the gentleman,
     * rising sparks for everyone else.
     */
    private void motes(HudPainter p, float cx, float base, float t) {
        // Compared by identity with the GENTLEMAN constant; only that legend gets falling cinders.
        boolean cinder = legend == Legends.GENTLEMAN;
        for (int i = 0; i < 26; i++) {
            // seed and life are hashed from the mote index alone, so every mote keeps its lane and
            // timing from frame to frame.
            float seed = TomeDraw.hash(i * 13 + 7);
            float life = TomeDraw.hash(i * 31 + 3);
            // phase cycles once every 90 to 170 time units, set by life, and is offset by seed so
            // the motes don't move in step.
            float phase = (t / (90 + life * 80) + seed) % 1;
            // x spans the niche with 10 px margins on each side, plus a small per-mote wobble of
            // up to 5 px.
            float x = NICHE_X0 + 10 + (NICHE_X1 - NICHE_X0 - 20) * life
                + Mth.m_14031_(t * .03f + i) * 5;
            // Cinders fall from 10 px below the niche top down to the floor line, while sparks
            // rise over the same span from the floor upward.
            float y = cinder ? NICHE_Y0 + 10 + (base - NICHE_Y0 - 10) * phase
                : base - (base - NICHE_Y0 - 10) * phase;
            // Alpha depends on phase and is scaled by a per-mote factor between .35 and .75 taken
            // from seed.
            float a = Mth.m_14031_(phase * 3.1415927f) * (.35f + seed * .4f);
            if (cinder) {
                p.diamond(x, y, 1.6f + seed, .9f, t * .05 + i, legend.ember(), a);
                p.diamond(x, y, 2.4f + seed, 1.2f, t * .05 + i + 1, legend.ink(), a * .5f);
            } else p.softDisc(x, y, .3f, 1.2f + seed * 1.2f, i % 4 == 0 ? 0xF6DDA0 : legend.ember(), a);
        }
    }

    @Override boolean dragged(float px, float py, float dx) {
        // Drags only turn the model on the portrait spread, and only when no plate replaces it.
        if (legend == null || legend.plate() != null || route.index() != 0) return false;
        // The grab area is the niche widened by 30 px on each side and 20 px above and below, so a
        // drag that drifts slightly outside still counts.
        if (px < NICHE_X0 - 30 || px > NICHE_X1 + 30
            || py < NICHE_Y0 - 20 || py > NICHE_Y1 + 20) return false;
        // 1.4 yaw units per unit of horizontal drag; the time stamp restarts the idle delay in
        // currentYaw.
        yaw += dx * 1.4f;
        lastDrag = time();
        dragged = true;
        return true;
    }

    // ─── the life ───────────────────────────────────────────────────────────

    private void life(GuiGraphics g) {
        // The bio is split into paragraphs at blank lines, with the mode notes appended when the
        // legend has modes. The arena line is added only once the arena is known.
        int ink = legend.ink();
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.legend.life"), 338, 578, 58, ink);

        java.util.List<Component> paras = new ArrayList<>();
        for (String p : Component.m_237115_(legend.key("bio")).getString().split("\n\n"))
            paras.add(Component.m_237113_(p));
        if (legend.modes()) {
            for (String p : Component.m_237115_("codex.fantasyweapons.legend.modes.legend")
                    .getString().split("\n\n"))
                paras.add(Component.m_237113_(p));
            if (Legends.arenaKnown()) paras.add(Component.m_237115_("codex.fantasyweapons.legend.modes.legend_arena"));
        }
        // Wrapped to 230 px at scale 1, which fits inside the 232 px wide box drawn from x 340.
        List<FormattedCharSequence> lines = paragraphs(paras, 230, 1f);

        // The full text lives in the chronicle; this is a taste of it, in a
        // box that scrolls when the bio runs long.
        boolean chronicle = lifeSpreads() > 0;
        // With a chronicle, the box ends at 150 to leave room for the read button at 154–168;
        // without one, the box takes that space too.
        float top = 74, bottom = chronicle ? 150 : 168;
        // Content height is the line count times LINE_H; 10 lines give 110 px against a 76 px box,
        // so the box scrolls.
        life.begin(g, 340, top, 572, bottom, lines.size() * LINE_H);
        for (int i = 0; i < lines.size(); i++) {
            float y = top + i * LINE_H - life.offset;
            // Lines wholly outside the box are skipped; keeping one line above the top lets a
            // partly scrolled line still draw into the clip.
            if (y < top - LINE_H || y > bottom) continue;
            TomeDraw.text(g, font, lines.get(i), 342, y, 1,
                TomeDraw.argb(0xC5BDAC, 1), false);
        }
        life.end(g);

        if (chronicle) {
            Component label = Component.m_237115_("codex.fantasyweapons.legend.read_life");
            // The button is right-aligned at 578, as wide as its label plus 30, and replaces the
            // route with spread 1, the first chronicle spread, turning forward.
            button(g, "legend:read", 578 - (width(label, 1) + 30), 154, 578, 168, label,
                ButtonStyle.OUTLINE, true, () -> tome.replace(Route.legend(legend.id(), 1), 1), java.util.List.of());
        }

        // The legend's quote sits below the box at y 180, whether or not the read button is shown.
        quote(g, Component.m_237115_(legend.quote()), 342, 574, 180, ink, 1);
    }

    /** A closing line, set off with a rule and an opening corner bracket. */
    private void quote(GuiGraphics g, Component quote, float x, float x1, float y, int ink, float scale) {
        // A 24 px fading rule 4 px above the quote, then the bracket glyph, then the text indented
        // 12 px, limited to two lines.
        HudPainter p = paint(g);
        p.line(x, y - 4, x + 24, y - 4, .5f, ink, .6f, ink, 0);
        end(p);
        text(g, Component.m_237113_("「"), x, y, 1.3f, TomeDraw.mix(ink, 0xF6DDA0, .4f), .9f);
        TomeDraw.paragraph(g, font, quote.m_6881_().m_130938_(s -> s.m_131155_(true)), x + 12, y + 2,
            x1 - x - 14, TomeDraw.small * scale, 9.5f,
            TomeDraw.argb(TomeDraw.mix(ink, 0xC5BDAC, .55f), 1), 2);
    }

    // ─── arms ───────────────────────────────────────────────────────────────

    private void arms(GuiGraphics g) {
        // The section is skipped entirely when there are no arms. Its label switches to the mount
        // wording when any arm is a mount.
        if (legend.arms().isEmpty()) return;
        int ink = legend.ink();
        sectionLabel(g, Component.m_237115_(legend.arms().stream()
                .anyMatch(a -> a.kind() == Legends.ArmKind.MOUNT)
            ? "codex.fantasyweapons.legend.arms_mount" : "codex.fantasyweapons.legend.arms"),
            338, 578, 208, ink);
        var arms = legend.arms();
        if (arms.size() <= 2) {
            // One or two arms get wide cards; more share a row of small ones.
            float w = (240 - (arms.size() - 1) * 8f) / Math.max(1, arms.size());
            // One arm gets the full 240 px; two arms get (240−8)/2 = 116 px each, the second
            // starting at 462 and ending at 578.
            for (int i = 0; i < arms.size(); i++) {
                float x = 338 + i * (w + 8);
                wideArm(g, arms.get(i), x, 224, x + w, 312);
            }
        } else {
            // Three or more arms share 240 px in equal slots, each inset 2 px on both sides: four
            // arms give 60 px slots.
            float w = 240f / arms.size();
            for (int i = 0; i < arms.size(); i++)
                smallArm(g, arms.get(i), 338 + i * w + 2, 224, 338 + (i + 1) * w - 2, 312);
        }
    }

    /** A compact card for a row of three or more arms. */
    private void smallArm(GuiGraphics g, Legends.Arm arm, float x0, float y0, float x1, float y1) {
        // The hit id depends only on the arm key, so the hover value read here is that of the
        // region armHit registers under the same id.
        String id = "arm:" + arm.key();
        float hover = tome.hits.hover(id);
        int ink = legend.ink();
        float cx = (x0 + x1) * .5f;
        float plateY = y0 + 20;
        HudPainter plate = paint(g);
        TomeDraw.roundedRect(plate, cx - 18, y0 + 2, cx + 18, y0 + 38, 5,
            TomeDraw.mix(0x14131A, ink, .12f + hover * .2f), .95f, 0x0E0D12, .95f);
        TomeDraw.roundedOutline(plate, cx - 18, y0 + 2, cx + 18, y0 + 38, 5, .6f,
            TomeDraw.mix(0x4A4453, ink, .3f + hover * .6f), 1);
        end(plate);
        HudPainter under = light(g);
        under.glow(cx, plateY, 16, ink, .16f + hover * .14f);
        end(under);
        drawArm(g, arm, cx, plateY, 24 + hover * 2);
        Component name = TomeDraw.plain(legend.armName(arm));
        // The name scale fits the card width but never exceeds the small text size, and has a
        // floor of .55, so a very long name can spill past its card.
        float fit = Math.min(TomeDraw.small, (x1 - x0 - 2) / Math.max(1, width(name, 1)));
        centered(g, name, cx, y0 + 45, Math.max(.55f, fit), TomeDraw.mix(0xC5BDAC, 0xECE5D4, hover), 1);
        armHit(arm, id, x0, y0, x1, y1);
    }

    /** A wide card with room for a model or a larger icon. */
    private void wideArm(GuiGraphics g, Legends.Arm arm, float x0, float y0, float x1, float y1) {
        String id = "arm:" + arm.key();
        float hover = tome.hits.hover(id);
        int ink = legend.ink();
        float cx = (x0 + x1) * .5f;
        float ix0 = x0, iy0 = y0 + 2, ix1 = x1, iy1 = y0 + 58;
        HudPainter plate = paint(g);
        TomeDraw.roundedRect(plate, ix0, iy0, ix1, iy1, 6,
            TomeDraw.mix(0x14131A, ink, .12f + hover * .20f), .95f, 0x0B0A0F, .95f);
        TomeDraw.roundedOutline(plate, ix0, iy0, ix1, iy1, 6, .6f,
            TomeDraw.mix(0x4A4453, ink, .3f + hover * .6f), 1);
        end(plate);
        // A soft wash of the legend's colour behind the piece.
        HudPainter glow = light(g);
        glow.glow(cx, (iy0 + iy1) * .5f + 4, (x1 - x0) * .4f, 22, ink, .18f + hover * .12f, 0);
        end(glow);
        // Display priority is the arm's own model, then a part of the legend's model, then an item
        // or glyph icon. An arm with a model but no puppet shows nothing.
        if (arm.model() != null) {
            LivingEntity puppet = LegendModel.puppet(legend.id() + ":" + arm.key(), arm.model());
            if (puppet != null) {
                // The model is clipped 1 px inside the card and scaled so modelHeight fills the
                // card's 56 px height less 10: 46 / modelHeight.
                tome.canvas.scissor(g, ix0 + 1, iy0 + 1, ix1 - 1, iy1 - 1);
                // Scaled so the model fills the card's height, less a margin.
                LegendModel.draw(g, puppet, cx, iy1 - 5, (iy1 - iy0 - 10) / arm.modelHeight(),
                    60 + Mth.m_14031_(time() * .015f) * 30, 10, time(), false);
                tome.canvas.unscissor(g);
            }
        } else if (!drawPiece(g, arm, ix0, iy0, ix1, iy1))
            drawArm(g, arm, cx, (iy0 + iy1) * .5f, 36);
        // Below the card come the arm's role in small grey text, then its name in bold, scaled to
        // the card width and capped at 1.1.
        centered(g, legend.armRole(arm), cx, iy1 + 4, TomeDraw.small, 0x928B7D, 1);
        Component name = TomeDraw.plain(legend.armName(arm));
        centeredBold(g, name, cx, iy1 + 14,
            Math.min(1.1f, (x1 - x0 - 4) / Math.max(1, width(name, 1))),
            TomeDraw.mix(ink, 0xF6DDA0, .4f + hover * .3f), 1);
        armHit(arm, id, x0, y0, x1, y1);
    }

    /**
     * Draws one part of the legend's own model; false when there is none to draw.
     */
    private boolean drawPiece(GuiGraphics g, Legends.Arm arm, float x0, float y0, float x1, float y1) {
        // A part is drawn from the legend's own puppet; a missing part or puppet returns false, so
        // the caller falls back to the icon.
        if (arm.part() == null) return false;
        LivingEntity puppet = LegendModel.puppet(legend.id(), legend.puppet());
        if (puppet == null) return false;
        tome.canvas.scissor(g, x0 + 1, y0 + 1, x1 - 1, y1 - 1);
        float yaw = Mth.m_14031_(time() * .02f) * 35;
        // The result of drawPart is returned only after the scissor is lifted, so a failed draw
        // still leaves clipping restored.
        boolean ok = LegendModel.drawPart(g, puppet, arm.part(),
            (x0 + x1) * .5f, (y0 + y1) * .5f, (x1 - x0) * .21f, 58, yaw, -3.5f, -12, time());
        tome.canvas.unscissor(g);
        return ok;
    }

    private void drawArm(GuiGraphics g, Legends.Arm arm, float x, float y, float size) {
        // An item icon wins over a glyph; an arm with neither draws nothing.
        if (arm.item() != null) TomeDraw.item(g, arm.stack(), x, y, size);
        else if (arm.glyph() != null) {
            HudPainter p = paint(g);
            Legends.glyph(p, arm.glyph(), x, y, size * .42f, TomeDraw.mix(legend.ink(), 0xF6DDA0, .3f), 1);
            end(p);
        }
    }

    /** One tap opens the codex entry, when the item is one we recorded.
     */
    private void armHit(Legends.Arm arm, String id, float x0, float y0, float x1, float y1) {
        // An arm with a stack looks up its registry key in the archive, and opens that entry only
        // when it is recorded; other clicks do nothing. An arm without a stack gets a tooltip of
        // its name and its role in grey instead.
        ItemStack stack = arm.stack();
        if (!stack.m_41619_()) {
            // String.valueOf turns a null registry key into the text "null" rather than throwing,
            // and the archive lookup then simply misses.
            String key = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            CodexArchive.Entry entry = tome.archive.get(key);
            Runnable open = entry != null && entry.recorded()
                ? () -> tome.push(Route.entry(key, entry.category(), 0)) : () -> {};
            // No text lines; the stack itself goes along with the hit.
            tome.hits.add(id, x0, y0, x1, y1, open, java.util.List.of(), stack);
        } else tome.hits.add(id, x0, y0, x1, y1, () -> {},
            java.util.List.of(legend.armName(arm), legend.armRole(arm).m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    // ─── known arts ─────────────────────────────────────────────────────────

    private void skills(GuiGraphics g, float x0, float x1, int start) {
        // start is a skill index into visibleSkills; at most two cards are drawn, and a divider is
        // drawn only when a second card follows the first.
        var skills = legend.visibleSkills();
        for (int slot = 0; slot < 2 && start + slot < skills.size(); slot++) {
            float y = 56 + slot * (SKILL_H + 6);
            // The ordinal passed on is one-based across all skills, so the second card on arts
            // spread 1's right page shows 08.
            skill(g, skills.get(start + slot), x0, y, x1, y + SKILL_H, start + slot + 1);
            if (slot == 0 && start + 1 < skills.size()) {
                HudPainter rule = paint(g);
                TomeDraw.rule(rule, x0 + 30, x1 - 30, y + SKILL_H + 3, 0x4A4453, .9f, true);
                end(rule);
            }
        }
    }

    private void skill(GuiGraphics g, Legends.Skill skill, float x0, float y0, float x1, float y1, int ordinal) {
        int ink = legend.ink();
        boolean ult = skill.ultimate();
        // The rune disc has a 14 px radius, and its centre sits 17 px in from the card's top-left
        // corner.
        float rune = 14, cx = x0 + 3 + rune, cy = y0 + 3 + rune;
        float t = time();
        HudPainter p = paint(g);
        TomeDraw.roundedRect(p, x0 - 4, y0 - 3, x1 + 4, y1 - 1, 6,
            TomeDraw.mix(0x15141B, ink, ult ? .10f : .05f), .7f, 0x0F0E13, .5f);
        TomeDraw.roundedOutline(p, x0 - 4, y0 - 3, x1 + 4, y1 - 1, 6, .5f,
            ult ? TomeDraw.mix(0x8C6A34, 0xD9B66F, .3f) : 0x4A4453, ult ? .8f : .6f);
        if (ult) TomeDraw.brackets(p, x0 - 4, y0 - 3, x1 + 4, y1 - 1, 7, .8f, 0xD9B66F, .8f);
        end(p);
        if (ult) {
            HudPainter glow = light(g);
            glow.glow(cx, cy, rune + 12, ink, .22f + .06f * Mth.m_14031_(t * .08f));
            end(glow);
        }

        // The rune: a disc in the legend's ink, ringed and studded for an ultimate.
        HudPainter sigil = paint(g);
        sigil.disc(cx, cy, rune, TomeDraw.mix(0x0C0B10, ink, .18f), 1);
        sigil.circle(cx, cy, rune, .9f, ult ? 0xD9B66F : ink, ult ? 1 : .75f);
        if (ult) {
            TomeDraw.dashedRing(sigil, cx, cy, rune + 3.5f, .6f, 24, .5f,
                t * .01, 0xD9B66F, .7f);
            for (int i = 0; i < 4; i++) {
                double a = -Math.PI * .5 + i * Math.PI * .5;
                sigil.diamond(cx + (rune + 3.5f) * (float) Math.cos(a),
                    cy + (rune + 3.5f) * (float) Math.sin(a), 1.6f, 0xF6DDA0, 1);
            }
        }
        Legends.glyph(sigil, skill.glyph(), cx, cy, 8.5f,
            ult ? 0xF6DDA0 : TomeDraw.mix(ink, 0xFFFFFF, .2f), 1);
        end(sigil);

        // The title column starts 40 px in, clear of the rune, and runs to 4 px short of the right
        // edge.
        float gx = x0 + 40, w = x1 - gx - 4;
        Component title = legend.skillName(skill);
        float scale = ult ? 1.35f : 1.2f;
        // The title scale fits the column width, capped at 1.35 for an ultimate and 1.2 otherwise.
        bold(g, title, gx, y0 + 6,
            Math.min(scale, w / Math.max(1, width(title, 1))),
            ult ? 0xF6DDA0 : TomeDraw.mix(ink, 0xFFFFFF, .45f), 1);
        // chip returns the width it used, so the ultimate chip lands 4 px after the tag chip.
        float x = gx + chip(g, legend.skillTag(skill), gx, y0 + 22, ink, false) + 4;
        if (ult) chip(g, Component.m_237115_("codex.fantasyweapons.legend.ultimate"), x, y0 + 22, 0xD9B66F, true);
        // The art's ordinal, top right.
        right(g, Component.m_237113_(String.format("%02d", ordinal)), x1, y0 + 6, TomeDraw.small, 0x5F5A53, 1);

        // A quote takes two lines of the card's text.
        boolean quoted = skill.quote() != null;
        // The description gets 7 lines, or 5 when a quote needs the bottom of the card.
        float textY = y0 + 40;
        int lines = quoted ? 5 : 7;
        if (skill.modes() != 0) {
            // A row of mode chips, one per set bit in the skill's mode mask, pushes the text down
            // 10 px and costs one line.
            float mx = gx;
            text(g, Component.m_237115_("codex.fantasyweapons.legend.modes.used"),
                mx, y0 + 36, TomeDraw.small, 0x5F5A53, 1);
            mx += width(Component.m_237115_("codex.fantasyweapons.legend.modes.used"), TomeDraw.small) + 4;
            // Bit 4 is the arena; its chip stays hidden until the arena is known, matching the
            // bio's arena note.
            for (int m : Legends.MODES) {
                // The arena chip only shows once the arena is known.
                if ((skill.modes() & m) != 0 && (m != 4 || Legends.arenaKnown()))
                    mx += chip(g, Component.m_237115_("codex.fantasyweapons.legend.mode." + modeKey(m)),
                        mx, y0 + 34, modeInk(m), true) + 3;
            }
            // The description now starts at y0+50, below the chip row, with one line fewer in
            // either case.
            textY = y0 + 50;
            lines = quoted ? 4 : 6;
        }
        TomeDraw.paragraph(g, font, legend.skillText(skill),
            x0 + 2, textY, x1 - x0 - 4, .95f, LINE_H, TomeDraw.argb(0xC5BDAC, 1), lines);
        // The art's own quote, where it has one.
        if (quoted) quote(g, Component.m_237115_(skill.quote()), x0 + 2, x1 - 2, y1 - 22, ink, 1);
    }

    /**
     * Bits 1, 2 and 4 map to named modes; any other value, including combined bits, falls to
     * legion.
     */
    private static String modeKey(int mode) {
        return switch (mode) {
            case 1 -> "dungeon";
            case 2 -> "hardcore";
            case 4 -> "arena";
            default -> "legion";
        };
    }

    /** The chip colour for each mode. */
    private static int modeInk(int mode) {
        // Same mapping as modeKey, so each mode's chip colour and label always agree.
        return switch (mode) {
            case 1 -> 0xD8BE84;
            case 2 -> 0xE8664E;
            case 4 -> 0x6FA2F5;
            default -> 0x7FD08A;
        };
    }

    // ─── the pager ──────────────────────────────────────────────────────────

    private void pager(GuiGraphics g) {
        // Laid out centred on x 458 along the right page's foot at y 327.
        float cx = 458, y = 327;
        int total = spreads();
        int ink = legend.ink();

        // Section names rather than a bare spread count.
        Section here = section();
        // Portrait is always listed; the life and arts entries appear only when they have spreads.
        java.util.List<Section> onBook = new ArrayList<>();
        onBook.add(Section.PORTRAIT);
        if (lifeSpreads() > 0) onBook.add(Section.LIFE);
        if (legend.skillSpreads() > 0) onBook.add(Section.ARTS);
        float gap = 12, total_w = 0;
        // total_w includes one gap too many, which is subtracted when centring.
        for (Section s : onBook) total_w += width(sectionName(s), TomeDraw.small) + gap;

        // The page within the current section, shown beside its name.
        Component label = switch (here) {
            // Only the current section shows a page counter; the portrait section has a single
            // spread and gets none.
            case PORTRAIT -> Component.m_237119_();
            case LIFE -> Component.m_237110_("codex.fantasyweapons.legend.page", lifeIndex() + 1, lifeSpreads());
            case ARTS -> Component.m_237110_("codex.fantasyweapons.legend.page", artsIndex() + 1, legend.skillSpreads());
        };
        // Space reserved for the counter beside the current section's name: its width plus 8.
        float count_w = here == Section.PORTRAIT ? 0 : width(label, TomeDraw.small) + 8;

        // Centres the row: names of 40 and 30 px with gap 12 give total_w 94; minus the gap that
        // is 82, so with no counter x starts at cx−41.
        float x = cx - (total_w - gap + count_w) * .5f;
        for (Section section : onBook) {
            Component name = sectionName(section);
            float w = width(name, TomeDraw.small);
            boolean at = section == here;
            String id = "legend-section:" + section.name();
            // The current section is underlined, has no hover and registers no hit.
            float hover = at ? 0 : tome.hits.hover(id);
            if (at) {
                HudPainter p = paint(g);
                p.line(x, y + 5, x + w, y + 5, .7f, ink, .9f);
                end(p);
            }
            text(g, name, x, y - 3, TomeDraw.small,
                at ? TomeDraw.mix(ink, 0xFFFFFF, .3f) : TomeDraw.mix(0x928B7D, ink, hover), 1);
            if (!at) {
                // The turn direction comes from whether the section's first spread lies after the
                // current index.
                int to = sectionStart(section);
                tome.hits.add(id, x - 2, y - 6, x + w + 2, y + 8,
                    () -> tome.replace(Route.legend(legend.id(), to), to > route.index() ? 1 : -1));
            }
            x += w + gap;
            // The count lives beside the section it counts.
            if (at && here != Section.PORTRAIT) {
                // The counter is drawn 4 px after the current name, and x then advances by its
                // reserved width before the next name.
                text(g, label, x - gap + 4, y - 3, TomeDraw.small, 0x5F5A53, 1);
                x += count_w;
            }
        }

        // Chevrons just outside the labels on either side.
        HudPainter arrows = paint(g);
        // Each chevron sits 12 px outside half the row's width, and moves further out by its hover
        // value.
        float arrow_x = (total_w - gap + count_w) * .5f + 12;
        // Despite the names, more means a previous spread exists and less means a next one does;
        // both stop at this legend's ends, even though step can cross into a neighbour.
        boolean more = route.index() > 0, less = route.index() < total - 1;
        float lift_a = more ? tome.hits.hover("legend-spread:prev") : 0;
        float lift_b = less ? tome.hits.hover("legend-spread:next") : 0;
        TomeGlyphs.chevron(arrows, cx - arrow_x - lift_a, y, 3.4f, false,
            more ? TomeDraw.mix(0x928B7D, legend.ink(), lift_a) : 0x4A4453, 1);
        TomeGlyphs.chevron(arrows, cx + arrow_x + lift_b, y, 3.4f, true,
            less ? TomeDraw.mix(0x928B7D, legend.ink(), lift_b) : 0x4A4453, 1);
        end(arrows);
        // Each chevron's hit box is about 13 by 14 px around it.
        if (more) tome.hits.add("legend-spread:prev", cx - arrow_x - 7, y - 7, cx - arrow_x + 6, y + 7, () -> step(-1));
        if (less) tome.hits.add("legend-spread:next", cx + arrow_x - 6, y - 7, cx + arrow_x + 7, y + 7, () -> step(1));
    }

    private Component sectionName(Section section) {
        return Component.m_237115_("codex.fantasyweapons.legend.section."
            + section.name().toLowerCase(Locale.ROOT));
    }

    // ─── turning ──────────────────────────────────────────────────────────

    /** A link to the previous or next met legend, along the page's lower edge. */
    private void neighbourLink(GuiGraphics g, int offset) {
        // offset −1 draws a link at the left page's bottom-left and +1 at its bottom-right, each
        // naming the nearest met legend that way.
        Legends.Legend neighbour = neighbour(offset);
        if (neighbour == null) return;
        String id = "legend-neighbour:" + offset;
        float hover = tome.hits.hover(id);
        // The name is truncated to 78 px in small text so both links fit across the page foot.
        Component name = fit(neighbour.name(), 78, TomeDraw.small);
        float w = width(name, TomeDraw.small);
        HudPainter p = paint(g);
        int colour = TomeDraw.mix(0x928B7D, neighbour.ink(), hover);
        if (offset < 0) {
            TomeGlyphs.chevron(p, 64 - hover, 327, 3, false, colour, 1);
            end(p);
            text(g, name, 70, 324, TomeDraw.small, colour, 1);
            // The hit box spans from the chevron across the text: x 58 to 72 plus the name's
            // width.
            tome.hits.add(id, 58, 320, 58 + 14 + w, 334, () -> gotoLegend(neighbour, -1), java.util.List.of());
        } else {
            TomeGlyphs.chevron(p, 300 + hover, 327, 3, true, colour, 1);
            end(p);
            right(g, name, 294, 324, TomeDraw.small, colour, 1);
            tome.hits.add(id, 292 - w, 320, 306, 334, () -> gotoLegend(neighbour, 1), java.util.List.of());
        }
    }

    /**
     * The nearest legend in the given direction that the player has met,
     * or null if there is none.
     */
    @Nullable private Legends.Legend neighbour(int offset) {
        // Walks Legends.ALL from this legend in steps of offset, skipping legends the player has
        // not met. If this legend is not in the list, indexOf gives −1: offset −1 then starts at
        // −2 and finds nothing, while +1 scans from index 0.
        var all = Legends.ALL;
        for (int i = all.indexOf(legend) + offset; i >= 0 && i < all.size(); i += offset)
            if (LegendShelfPage.met(tome, all.get(i))) return all.get(i);
        return null;
    }

    private void gotoLegend(Legends.Legend target, int d) {
        // Jumping to another legend always lands on its portrait spread.
        tome.replace(Route.legend(target.id(), 0), d);
    }

    /** Next spread, and across to the neighbouring legend when this one runs out. */
    private void step(int d) {
        // Within range, this simply moves to the adjacent spread. With 4 spreads, step(1) at index
        // 3 crosses to the next met legend's portrait. step(−1) at index 0 crosses to the previous
        // legend's last spread, computed with spreadCount − 1.
        int spread = route.index() + d;
        if (spread >= 0 && spread < spreads()) {
            tome.replace(Route.legend(legend.id(), spread), d);
            return;
        }
        Legends.Legend across = neighbour(d);
        if (across != null) tome.replace(Route.legend(across.id(),
            d > 0 ? 0 : spreadCount(font, across) - 1), d);
    }

    @Override boolean keyPressed(int key) {
        // Right and left turn spreads, crossing legends at the ends; up, down and the page keys
        // jump straight between met legends. Any other key returns false so the caller can handle
        // it.
        if (legend == null) return false;
        switch (key) {
            case GLFW.GLFW_KEY_RIGHT -> step(1);
            case GLFW.GLFW_KEY_LEFT -> step(-1);
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> { var n = neighbour(1); if (n != null) gotoLegend(n, 1); }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> { var n = neighbour(-1); if (n != null) gotoLegend(n, -1); }
            default -> { return false; }
        }
        return true;
    }

    @Override boolean scrolled(float px, float py, double amount) {
        // Returning false for an unknown legend lets the event pass on; once a legend is shown,
        // every scroll is consumed.
        if (legend == null) return false;
        // Inside the life box the wheel scrolls the life; everywhere else
        // it turns the page.
        if (life.scrolled(px, py, amount)) return true;
        // A negative amount, the wheel rolled toward the user, turns forward.
        step(amount < 0 ? 1 : -1);
        return true;
    }

    /** Turns the portrait model by the given angle, as a drag would. */
    void turn(float degrees) { yaw += degrees; lastDrag = time(); dragged = true; }
}
