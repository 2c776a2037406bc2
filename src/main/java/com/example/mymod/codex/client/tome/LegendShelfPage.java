/*
 * Draws the tome's legends shelf. The first spread holds a cover with progress stats on its left
 * page and the first two legend cards on its right page, and every later spread shows two cards
 * per page. Cards follow the order of Legends.ALL: firstOf() turns a spread index and side into
 * the first card index for that page, and leaf() draws the cards from there. Each card registers a
 * hit area with the tome every frame, where met legends open their detail route and unmet ones
 * only show a hint. Met status comes from the host's advancement check, and the pager moves
 * between spreads through tome.replace.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * 传奇书架：首个对开的左页是封面，其余每页两张传奇卡片，多个对开时右页底部可翻页。
 */
final class LegendShelfPage extends TomePage {

    LegendShelfPage(Tome tome, Route route) {
        super(tome, route);
    }

    // ---- 达成判定：由对应进度决定 ----

    static boolean met(Tome tome, Legends.Legend legend) {
        // A legend counts as met exactly when the host reports its advancement as met.
        return tome.host.legendMet(legend.advancement());
    }

    /** 未达成的提示：传奇自己的提示键存在就用它，否则用通用提示。 */
    static Component unmetHint(Legends.Legend legend) {
        String custom = legend.key("unmet_hint");
        return Component.m_237115_(I18n.m_118936_(custom)
                ? custom : "codex.fantasyweapons.legend.unmet_hint");
    }

    /**
     * Recounted on every call by scanning all legends; both headRight() and the cover call it
     * while drawing.
     */
    static int metCount(Tome tome) {
        int count = 0;
        for (Legends.Legend legend : Legends.ALL) {
            if (met(tome, legend)) count++;
        }
        return count;
    }

    /**
     * Cards per page; firstOf() and spreads() both depend on this value.
     */
    private static final int PER_LEAF = 2;
    private static final float CARD_H = 122f;
    private static final float CARD_GAP = 8f;

    @Override
    Component headLeft() {
        return tome.chapterName(Route.Tab.LEGENDS);
    }

    @Override
    Component headRight() {
        return Component.m_237110_("codex.fantasyweapons.legend.count_head",
                new Object[]{metCount(tome), Legends.ALL.size()});
    }

    private static int firstOf(int leaf, boolean right) {
        // Worked indices: spread 0 right gives 0 and spread 0 left gives -1, which is never used
        // because the cover is drawn there. Spread 1 gives 2 on the left and 4 on the right, and
        // spread 2 gives 6 and 8.
        if (leaf == 0) return right ? 0 : -1;
        return 2 + (leaf - 1) * (PER_LEAF * 2) + (right ? PER_LEAF : 0);
    }

    static int spreads() {
        // 首个对开左页是封面、右页放一排卡；之后每个对开放两页卡。
        int cardPairs = (Math.max(0, Legends.ALL.size() - PER_LEAF) + PER_LEAF * 2 - 1)
                / (PER_LEAF * 2);
        return 1 + cardPairs;
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        // Spreads after the first use their left page for cards instead of the cover.
        if (route.index() > 0) {
            leaf(graphics, firstOf(route.index(), false), 62f, 302f);
            return;
        }

        int ink = chapter().ink;
        float cx = 182f;

        // 封面：水印、纹章、标题
        watermark(graphics, cx, 150f, 88f, ink);
        HudPainter gold = light(graphics);
        gold.glow(cx, 74f, 26f, ink, 0.22f);
        end(gold);
        HudPainter mark = paint(graphics);
        Legends.glyph(mark, Legends.Glyph.HELM_TAB, cx, 74f, 11f, chapter().glow, 1f);
        end(mark);
        centeredBold(graphics, Component.m_237115_("codex.fantasyweapons.legend.title"), cx, 94f,
                2.2f, TomeDraw.mix(ink, 0xFFFFFF, 0.35f), 1f);
        centered(graphics, Component.m_237115_("codex.fantasyweapons.legend.subtitle"), cx, 118f,
                TomeDraw.small, 0x928B7D, 1f);
        HudPainter rule = paint(graphics);
        TomeDraw.rule(rule, cx - 70f, cx + 70f, 132f, ink, 0.6f, true);
        end(rule);

        TomeDraw.paragraph(graphics, font, Component.m_237115_("codex.fantasyweapons.legend.intro"),
                80f, 144f, 204f, 1f, 12f, TomeDraw.argb(0xC5BDAC, 1f), 6);

        // The bar fraction divides by at least 1, so an empty legend list shows an empty bar
        // rather than dividing by zero.
        int met = metCount(tome);
        float statY = 258f;
        sectionLabel(graphics, Component.m_237115_("codex.fantasyweapons.legend.recorded"),
                80f, 284f, statY, ink);
        HudPainter bar = paint(graphics);
        TomeDraw.bar(bar, 80f, statY + 18f, 242f, 3f,
                (float) met / Math.max(1, Legends.ALL.size()),
                0x4A4453, 0.9f, ink, 1f);
        end(bar);
        right(graphics, Component.m_237110_("codex.fantasyweapons.legend.count",
                        new Object[]{met, Legends.ALL.size()}),
                284f, statY + 14f, 1f, 0xECE5D4, 1f);

        centered(graphics, Component.m_237115_("codex.fantasyweapons.legend.hint"), cx, 296f,
                TomeDraw.small, 0x5F5A53, 1f);
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        // On spread 0 this draws cards 0 and 1, and on spread n it draws from firstOf(n, true).
        leaf(graphics, firstOf(route.index(), true), 338f, 578f);
        int spreads = spreads();
        if (spreads > 1) {
            pager(graphics, spreads);
        }
    }

    private void leaf(GuiGraphics graphics, int first, float x0, float x1) {
        List<Legends.Legend> all = Legends.ALL;
        for (int row = 0; row < PER_LEAF; row++) {
            int i = first + row;
            // The last page may hold a single card, or none, when the list runs out.
            if (i >= all.size()) break;
            // Row 0 starts at y 58 and row 1 at y 188, so the second card ends at y 310.
            float y = 58f + row * (CARD_H + CARD_GAP);
            card(graphics, all.get(i), x0, y, x1, y + CARD_H);
        }
    }

    private void card(GuiGraphics graphics, Legends.Legend legend, float x0, float y0, float x1, float y1) {
        boolean met = met(tome, legend);
        String id = "legend:" + legend.id();
        // Unmet cards always use hover 0, so they get no shadow and their colours stay fixed.
        float hover = met ? tome.hits.hover(id) : 0f;
        int ink = legend.ink();

        // 卡片底：悬停阴影、底色、描边。
        HudPainter water = paint(graphics);
        if (hover > 0.01f) {
            TomeDraw.shadow(water, x0, y0, x1, y1, 6f, 4f * hover, 0.5f * hover);
        }
        // For met cards the fill blends toward the chapter-tinted colour by 0.4 at rest and by up
        // to 0.8 at full hover.
        TomeDraw.roundedRect(water, x0, y0, x1, y1, 6f,
                met ? TomeDraw.mix(0x1A1920, TomeDraw.mix(0x14131A, ink, 0.18f), 0.4f + 0.4f * hover) : 0x131218, 0.94f,
                0x0F0E13, 0.94f);
        TomeDraw.roundedOutline(water, x0, y0, x1, y1, 6f, 0.6f,
                met ? TomeDraw.mix(0x4A4453, ink, 0.25f + 0.6f * hover) : 0x2A2731, 1f);
        if (met) {
            // 上沿一道章色的淡线。
            water.line(x0 + 8, y0 + 0.8f, x1 - 8, y0 + 0.8f, 0.5f, ink, 0.3f + 0.4f * hover);
        }
        float portraitX0 = x0 + 8f, portraitX1 = x0 + 86f, portraitY0 = y0 + 8f, portraitY1 = y1 - 8f;
        // 拱门形的肖像框。
        float[][] port = LegendPage.arch(portraitX0, portraitY0, portraitX1, portraitY1);
        TomeDraw.fillPath(water, port[0], port[1], port[0].length, portraitY0, portraitY1,
                TomeDraw.mix(0x0B0A0F, ink, met ? 0.16f : 0.04f), 1f, 0x08070B, 1f);
        TomeDraw.closedStroke(water, port[0], port[1], port[0].length, 0.7f, met ? ink : 0x3A3642, met ? 0.6f : 1f);
        end(water);

        float px = (portraitX0 + portraitX1) * 0.5f;
        // 框内的光晕和底部的地光。
        HudPainter near = light(graphics);
        near.glow(px, portraitY0 + 44f, 34f, 50f, met ? ink : 0x7A76A0, met ? 0.22f + 0.1f * hover : 0.4f, 0f);
        near.glow(px, portraitY1 - 8f, 28f, 5f, met ? ink : 0x7A76A0, 0.25f, 0f);
        end(near);

        LivingEntity puppet = LegendModel.puppet(legend.id(), legend.puppet());
        // A plate takes precedence over the 3D proxy; with neither a plate nor a proxy, the arch
        // frame stays empty.
        if (legend.plate() != null) {
            LegendModel.drawPlate(graphics, tome.canvas, legend.plate(), portraitX0, portraitY0, portraitX1, portraitY1, ink, !met);
        } else if (puppet != null) {
            tome.canvas.scissor(graphics, portraitX0, portraitY0, portraitX1, portraitY1);
            // The sway is time-based and offset by the id's hashCode so cards differ from one
            // another; the result is scaled by 22 degrees, and full hover adds 12.
            float yaw = Mth.m_14031_(time() * 0.02f + legend.id().hashCode()) * 22f + hover * 12f;
            // 按声明高度适配框
            float scale = (portraitY1 - portraitY0 - 18f) / legend.height();
            LegendModel.draw(graphics, puppet, px, portraitY1 - 8f, scale, yaw, 6f, time(), !met);
            tome.canvas.unscissor(graphics);
        }

        float tx = portraitX1 + 10f;
        float tw = x1 - tx - 8f;
        bold(graphics, fit(met ? legend.name() : Component.m_237115_("codex.fantasyweapons.legend.unknown"),
                        tw, 1.35f), tx, y0 + 12f, 1.35f,
                met ? TomeDraw.mix(ink, 0xFFFFFF, 0.3f) : 0x5F5A53, 1f);
        if (met) {
            TomeDraw.paragraph(graphics, font, legend.epithet(), tx, y0 + 29f, tw, TomeDraw.small,
                    9f, TomeDraw.argb(0x928B7D, 1f), 2);
        }
        HudPainter lead = paint(graphics);
        TomeDraw.leadRule(lead, tx, x1 - 8f, y0 + 52f, met ? ink : 0x4A4453, 0.35f);
        end(lead);

        if (met) {
            float tracker = tx;
            if (!legend.visibleSkills().isEmpty()) {
                // chip() returns the width of the skills chip, and tracker advances by that width
                // plus 4px so the arms chip sits just to its right.
                tracker += chip(graphics, Component.m_237110_("codex.fantasyweapons.legend.skill_count",
                        new Object[]{legend.visibleSkills().size()}), tracker, y0 + 60f, ink, false) + 4f;
            }
            if (!legend.arms().isEmpty()) {
                chip(graphics, Component.m_237110_("codex.fantasyweapons.legend.arm_count",
                                new Object[]{legend.arms().size()}),
                        tracker, y0 + 60f, ink, false);
            }
            // 武装符文：没有模型部件的武装画符文，坐骑再加一枚马蹄铁。
            float glyphX = tx + 6f;
            HudPainter glyphs = paint(graphics);
            // Each arm takes a 20px slot, and the item loop below steps the same way, so an arm's
            // glyph and its item or part share a slot.
            for (Legends.Arm arm : legend.arms()) {
                if (arm.glyph() != null && arm.part() == null) {
                    Legends.glyph(glyphs, arm.glyph(), glyphX, y0 + 88f, 6f, ink, 0.9f);
                }
                if (arm.kind() == Legends.ArmKind.MOUNT) {
                    Legends.glyph(glyphs, Legends.Glyph.HORSESHOE, glyphX, y0 + 88f, 6f, ink, 0.9f);
                }
                glyphX += 20f;
            }
            end(glyphs);
            // 物品武装画物品；部件武装画假角色模型上的那一截，画不出时退回符文。
            float itemX = tx + 6f;
            for (Legends.Arm arm : legend.arms()) {
                if (arm.item() != null) {
                    TomeDraw.item(graphics, arm.stack(), itemX, y0 + 88f, 14f);
                }
                if (arm.part() != null) {
                    // The same id returns the cached proxy, so no second entity is built for the
                    // part view.
                    LivingEntity cardPuppet = LegendModel.puppet(legend.id(), legend.puppet());
                    // The glyph is drawn only when the part cannot be drawn and the arm has a
                    // glyph; otherwise the slot stays blank.
                    if (cardPuppet == null
                            || !LegendModel.drawPart(graphics, cardPuppet, arm.part(), itemX, y0 + 88f,
                            4.6f, 45f, 20f, -7f, -12f, time())) {
                        if (arm.glyph() != null) {
                            HudPainter tiny = paint(graphics);
                            Legends.glyph(tiny, arm.glyph(), itemX, y0 + 88f, 6f, ink, 0.9f);
                            end(tiny);
                        }
                    }
                }
                itemX += 20f;
            }

            // 展开提示：箭头和文字常驻，悬停时染上章色。
            HudPainter hint = paint(graphics);
            TomeGlyphs.chevron(hint, x1 - 12f + hover * 1.5f, y1 - 12f, 3.4f, true,
                    TomeDraw.mix(0x928B7D, ink, hover), 1f);
            end(hint);
            right(graphics, Component.m_237115_("codex.fantasyweapons.legend.read"),
                    x1 - 19f, y1 - 15.5f, TomeDraw.small, TomeDraw.mix(0x928B7D, ink, hover), 1f);
        } else {
            chip(graphics, Component.m_237115_("codex.fantasyweapons.legend.unmet"), tx, y0 + 60f, 0x5F5A53, false);
            TomeDraw.paragraph(graphics, font, unmetHint(legend), tx, y0 + 78f,
                    tw, TomeDraw.small, 9f, TomeDraw.argb(0x5F5A53, 1f), 3);
        }

        if (met) {
            // Clicking pushes the legend's detail route at page 0; the tooltip shows the name and
            // the epithet in gray.
            tome.hits.add(id, x0, y0, x1, y1, () -> tome.push(Route.legend(legend.id(), 0)),
                    List.of(legend.name(), legend.epithet().m_6881_().m_130940_(ChatFormatting.GRAY)));
        } else {
            // 未达成的卡片只显示提示，点击不进入详情。
            tome.hits.add(id, x0, y0, x1, y1, () -> {},
                    List.of(unmetHint(legend)));
        }
    }

    /** 右页底部的对开页指示：菱格，点击跳到对应对开页。 */
    private void pager(GuiGraphics graphics, int spreads) {
        float cx = 458f, cy = 327f;
        HudPainter light = paint(graphics);
        for (int i = 0; i < spreads; i++) {
            // Diamonds are spaced 7px apart and centered on cx: with 3 spreads they land at x 451,
            // 458 and 465.
            float x = cx + (i - (spreads - 1) * 0.5f) * 7f;
            if (i == route.index()) {
                light.diamond(x, cy, 2.6f, chapter().ink, 1f);
            } else {
                light.diamondOutline(x, cy, 2.2f, 0.0, 0.6f, 0x928B7D, 1f);
            }
            int page = i;
            // The current spread gets no hit area; other spreads pass +1 or -1 to replace()
            // depending on whether they lie after or before it.
            if (i != route.index()) {
                tome.hits.add("legends:" + page, x - 3.5f, cy - 5f, x + 3.5f, cy + 5f,
                        () -> tome.replace(Route.legends(page), page > route.index() ? 1 : -1));
            }
        }
        end(light);
    }
}
