/*
 * Draws the mall chapter of the tome as a two-page spread, in one of two modes fixed when the page
 * is built. The card mode shows the monthly card, a day bar, the VIP badge, purchase history and
 * the refund case. For route index 1, the shades mode shows a display case with a countdown and a
 * mirror that renders the local player. Each draw method reads a fresh MallView from
 * tome.host.mall(), so purchase state is never cached here. Buttons hand clicks back to host
 * methods, or to tome.replace for page turns. Shapes are drawn in painter batches opened with
 * paint or light and closed with end, before the text that sits over them; animation comes from
 * time() or the millisecond clock.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.DealShades;
import com.example.mymod.client.hud.HudPainter;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * 商城頁：左頁月卡，右頁 VIP 等級、消費履歴與退貨。
 *
 * <p>右頁的翻頁鈕切換到墨鏡頁：左頁陳列墨鏡，右頁是試戴鏡。
 */
final class MallPage extends TomePage {

    /**
     * Number of scripted refund replies. Nudge counts below this pick replies 0 to 7 in order, and
     * higher counts cycle through replies 4 to 7.
     */
    private static final int REPLIES = 8;
    private static final int CARD_TOP = 0xFFB3C6;
    private static final int CARD_BOTTOM = 0xE58A5C;
    private static final int VIP_GOLD = 0xF2C25A;
    private static final int PENDING = 0xF0B24A;
    /** 半價貼紙與倒數的紅。 */
    private static final int SALE_RED = 0xE0484A;

    /** 路由索引 1 = 墨鏡頁，否則為月卡頁。 */
    private final boolean shop;

    /** 墨鏡倒數的起點：打開這一頁的時刻，每小時循環一次。 */
    private final long openedAt = Util.m_137550_();

    MallPage(Tome tome, Route self) {
        super(tome, self);
        // The mode is decided once per page instance: index 1 gives the shades spread for this
        // page's whole life, and any other index gives the card spread.
        this.shop = self.index() == 1;
    }

    /** 套 mall 命名空間的翻譯 key。 */
    private static MutableComponent t(String key, Object... args) {
        return Component.m_237110_("codex.fantasyweapons.mall." + key, args);
    }

    private static Component money(int twd) {
        // Formats a whole amount with the default locale's digit grouping, so 3290 becomes NT$
        // 3,290 where commas group digits.
        return Component.m_237113_("NT$ " + String.format("%,d", twd));
    }

    // ---- 頁眉頁腳 ----

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                new Object[]{Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.MALL)});
    }

    @Override
    Component headRight() {
        return t("head");
    }

    @Override
    Component footLeft() {
        return t("fine");
    }

    // ---- 左頁：商品（月卡） ----

    @Override
    void drawLeft(GuiGraphics g) {
        if (shop) {
            shadesLeft(g);
            return;
        }

        // Purchase state is read again on every draw, so a purchase made through the button shows
        // up on the next frame without any refresh here.
        MallView m = tome.host.mall();
        TomeInk.Chapter chapter = chapter();
        // 左頁的水平中心。
        float mid = 182f;
        sectionLabel(g, t("card.section"), 62f, 302f, 58f, chapter.ink);

        drawPass(g, mid, 74f, m);

        // Any positive day count counts as an active card, and it switches both the headline and
        // the set of info rows below.
        boolean active = m.cardDays() > 0;
        float y0 = 170f;
        if (active) {
            centeredBold(g, t("card.days_left", m.cardDays()), mid, y0, 1.5f, chapter.glow, 1f);
        } else {
            centeredBold(g, t("card.pitch"), mid, y0, 1.2f, chapter.glow, 1f);
        }

        drawDayBar(g, 72f, 292f, 192f, m.cardDays());

        List<Component> rows = new ArrayList<>();
        if (active) {
            rows.add(t(m.claimedToday() ? "card.today_done" : "card.today_next"));
            rows.add(t("card.claimed", m.cardClaimed()));
            // The spend shown is purchases times 150, so 3 purchases show NT$ 450; the same
            // formula is used in the history list on the right page.
            rows.add(t("card.bought", m.cardPurchases(), money(m.cardPurchases() * 150)));
        } else {
            rows.add(t("card.price", money(150), 30));
            rows.add(t("card.cap", 180));
            rows.add(t("card.rule"));
        }
        float y = 212f;
        // Each row is wrapped to 224 units and every wrapped line is centred on mid by its own
        // scaled width, 10.5 apart, with 2 extra between rows.
        for (Component row : rows) {
            for (FormattedCharSequence seq : TomeDraw.wrap(font, row, 224f, TomeDraw.small)) {
                float tw = font.m_92724_(seq) * TomeDraw.small;
                TomeDraw.text(g, font, seq, mid - tw * 0.5f, y, TomeDraw.small,
                        TomeDraw.argb(0xC5BDAC, 1f), false);
                y += 10.5f;
            }
            y += 2f;
        }

        // 再買 30 天不能超過 180 天上限。
        boolean can = m.cardDays() + 30 <= 180;
        // With 150 days left, 150 + 30 = 180 passes and the buy button is live. At 151 days it
        // switches to the full label and is drawn disabled.
        button(g, "mall:card", 62f, 288f, 302f, 306f,
                can ? t("card.buy", money(150))
                        : t("card.full", 180),
                ButtonStyle.PRIMARY, can, () -> tome.host.openMonthlyCard(),
                List.of(t("card.section"),
                        t("card.tooltip").m_130940_(ChatFormatting.GRAY)));
    }

    /** 月卡本體：一張上下浮動的卡片。 */
    private void drawPass(GuiGraphics g, float cx, float top, MallView m) {
        float w = 150f, h = 86f;
        float x = cx - w * 0.5f, x2 = cx + w * 0.5f, y = top, y2 = top + h;
        boolean active = m.cardDays() > 0;
        // A vertical bob of at most 1.2 units either way, added to every y of the card, its sheen
        // and its text so they move as one.
        float tiltY = Mth.m_14031_(time() * 0.05f) * 1.2f;      // 浮動

        HudPainter beds = light(g);
        beds.glow(cx, y + h * 0.5f + tiltY, 110f, 55f, chapter().ink, active ? 0.2f : 0.1f, 0f);
        end(beds);

        HudPainter card = paint(g);
        TomeDraw.shadow(card, x, y + tiltY, x2, y2 + tiltY, 8f, 5f, 0.55f);
        TomeDraw.roundedRect(card, x, y + tiltY, x2, y2 + tiltY, 8f,
                CARD_TOP, 1f, CARD_BOTTOM, 1f);
        TomeDraw.roundedOutline(card, x, y + tiltY, x2, y2 + tiltY, 8f, 0.7f, 0xFFE0E8, 0.9f);

        // 一道掃過卡面的反光。
        float sweep = (time() * 0.018f) % 1.6f;
        // sweep runs from 0 to 1.6 and the sheen is drawn only below 1, so it crosses the card
        // during 1/1.6 of each cycle. bx moves from 20 left of the card to 20 right of it, so the
        // band enters and leaves fully off the card.
        if (sweep < 1f) {
            float bx = Mth.m_14179_(sweep, x - 20f, x2 + 20f);
            card.quad(bx - 6f, y + tiltY, 0xFFFFFF, 0.0f,
                    bx + 10f, y + tiltY, 0xFFFFFF, 0.45f,
                    bx - 2f, y2 + tiltY, 0xFFFFFF, 0.45f,
                    bx - 18f, y2 + tiltY, 0xFFFFFF, 0.0f);
        }

        // 心形標記（右上）。
        float gx = x2 - 22f, gy = y + 22f + tiltY;
        // Two discs plus a downward triangle whose top edge sits at gy form the heart; the small
        // white disc is drawn last so it lands on top.
        card.disc(gx - 3.5f, gy - 1.5f, 4.4f, 0xD9375A, 1f);
        card.disc(gx + 3.5f, gy - 1.5f, 4.4f, 0xD9375A, 1f);
        card.tri(gx - 7.7f, gy, 0xD9375A, 1f, gx + 7.7f, gy, 0xD9375A, 1f,
                gx, gy + 8.5f, 0xD9375A, 1f);
        card.disc(gx - 4.2f, gy - 2.6f, 1.3f, 0xFFFFFF, 0.7f);   // highlight

        // 晶片。
        TomeDraw.roundedRect(card, x + 12f, y + 34f + tiltY, x + 30f, y + 47f + tiltY, 2.5f,
                0xF6DC96, 1f, 0xC89A3C, 1f);

        // 生效戳。
        if (active) {
            float sx = x + 44f, sy = y2 - 18f + tiltY;
            TomeDraw.roundedOutline(card, sx, sy, sx + 44f, sy + 12f, 3f, 1.0f, 0x2F9A5A, 0.85f);
        }
        end(card);

        // Labels are drawn after end(card), so they land above the filled card, chip and stamp
        // outline.
        bold(g, t("card.name"), x + 12f, y + 10f + tiltY, 1.2f, 0x5A1426, 1f);
        text(g, t("card.name_en"), x + 12f, y + 24f + tiltY, TomeDraw.small, 0x7A3040, 1f);
        right(g, Component.m_237113_("30"), x2 - 10f, y2 - 30f + tiltY,
                2.0f, 0x5A1426, 0.9f);
        right(g, t("card.days"), x2 - 10f, y2 - 12f + tiltY, TomeDraw.small, 0x7A3040, 1f);
        if (active) {
            centered(g, t("card.active"), x + 66f, y2 - 16f + tiltY, TomeDraw.small, 0x1F7A44, 1f);
        } else {
            text(g, t("card.inactive"), x + 44f, y2 - 16f + tiltY, TomeDraw.small, 0x8A4A58, 1f);
        }
    }

    /** 180 天上限的進度條（六格，每格 30 天）。 */
    private void drawDayBar(GuiGraphics g, float x, float x2, float y, int days) {
        int cells = 6;
        float gap = 2f;
        // Six cells share the width minus five gaps. For 72 to 292 that is (220 - 10) / 6 = 35
        // units per cell.
        float cellW = (x2 - x - gap * (cells - 1)) / cells;
        HudPainter bar = paint(g);
        for (int i = 0; i < cells; i++) {
            float cx = x + i * (cellW + gap);
            TomeDraw.roundedRect(bar, cx, y, cx + cellW, y + 6f, 2f,
                    0x1A1419, 0.95f);
            // Each cell stands for 30 days. With 45 days, cell 0 fills 1 and cell 1 fills 0.5.
            // Later cells get negative values clamped to 0, which skips their fill, so only the
            // dark track and outline show.
            float fill = Mth.m_14036_((days - i * 30) / 30f, 0f, 1f);
            if (fill > 0f) {
                TomeDraw.roundedRect(bar, cx, y, cx + cellW * fill, y + 6f, 2f,
                        chapter().glow, 1f, chapter().ink, 1f);
            }
            TomeDraw.roundedOutline(bar, cx, y, cx + cellW, y + 6f, 2f, 0.5f, 0x4A4453, 1f);
        }
        end(bar);
        text(g, Component.m_237113_("0"), x, y + 8f, TomeDraw.small, 0x5F5A53, 1f);
        right(g, Component.m_237113_(String.valueOf(180)), x2, y + 8f, TomeDraw.small, 0x5F5A53, 1f);
    }

    // ---- 右頁：VIP 等級、消費履歴、退貨 ----

    @Override
    void drawRight(GuiGraphics g) {
        // 翻頁鈕：在月卡頁與墨鏡頁之間切換。
        button(g, "mall:turn", 522f, 51f, 578f, 63f,
                t(shop ? "shades.back" : "shades.open"),
                shop ? ButtonStyle.OUTLINE : ButtonStyle.PRIMARY, true,
                () -> tome.replace(shop ? Route.mall() : Route.mallShades(), shop ? -1 : 1), List.of());
        // The page-turn button is drawn before the mode split so it sits in the same spot on both
        // spreads. Its action swaps to the other route, passing -1 when going back and 1 when
        // opening the shades. In shades mode the rest of the page goes to shadesRight.
        if (shop) {
            shadesRight(g);
            return;
        }
        MallView m = tome.host.mall();
        TomeInk.Chapter chapter = chapter();

        // VIP 等級徽章。
        sectionLabel(g, t("vip.section"), 338f, 516f, 58f, chapter.ink);

        drawVip(g, m, 72f);

        // 消費履歴。
        float y = 124f;
        sectionLabel(g, t("history.section"), 338f, 578f, y, 0x928B7D);
        y += 14f;
        // Each history entry is a label and amount pair, added only for purchases the view
        // reports, always in the order pack, card, shades, insurance.
        List<Component[]> hist = new ArrayList<>();
        if (m.premiumLegacy()) {
            hist.add(new Component[]{t("history.pack"), money(3290)});
        }
        if (m.cardPurchases() > 0) {
            hist.add(new Component[]{t("history.card", m.cardPurchases()),
                    money(m.cardPurchases() * 150)});
        }
        if (m.shades()) {
            hist.add(new Component[]{t("history.shades"), money(1490)});
        }
        if (m.insured()) {
            hist.add(new Component[]{t("history.insurance"), t("history.insurance_value")});
        }
        // With no entries, a placeholder line still advances y by 11, so the refund block lands as
        // if one row were present.
        if (hist.isEmpty()) {
            text(g, t("history.none"), 346f, y, TomeDraw.small, 0x5F5A53, 1f);
            y += 11f;
        }
        // Each row advances y by 11. After the loop, the refund block starts at y + 8 or 186,
        // whichever is larger, so short histories leave it at 186 and longer ones push it down.
        for (Component[] row : hist) {
            text(g, row[0], 346f, y, TomeDraw.small, 0xC5BDAC, 1f);
            right(g, row[1], 574f, y, TomeDraw.small, 0xC5BDAC, 1f);
            y += 11f;
        }

        // 退貨區接在履歴之後，最高不高於 186。
        drawRefund(g, m, Math.max(y + 8f, 186f));
    }

    /** VIP 徽章＋累計消費金額／距下一級的差額。 */
    private void drawVip(GuiGraphics g, MallView m, float y) {
        // Level 0 draws the badge in greys with no aura, and the text branch below returns early
        // with the no-VIP lines.
        int level = m.vip();
        float bx = 360f;
        float by = y + 20f;
        HudPainter shapes = paint(g);
        // Two five-point shields, the second inset 3 units on the sides and top, leave a rim in
        // the outer colour around the darker inner face.
        shapes.polygon(
                new float[]{bx - 16f, bx + 16f, bx + 16f, bx, bx - 16f},
                new float[]{by - 18f, by - 18f, by + 6f, by + 20f, by + 6f}, 5,
                level > 0 ? VIP_GOLD : 0x3A343C, 1f);
        shapes.polygon(
                new float[]{bx - 13f, bx + 13f, bx + 13f, bx, bx - 13f},
                new float[]{by - 15f, by - 15f, by + 5f, by + 16.5f, by + 5f}, 5,
                level > 0 ? 0xB27A1E : 0x241F26, 1f);
        end(shapes);
        if (level > 0) {
            HudPainter aura = light(g);
            // The aura alpha swings between 0.15 and 0.35 around 0.25.
            aura.glow(bx, by, 30f, VIP_GOLD, 0.25f + 0.1f * Mth.m_14031_(time() * 0.12f));
            end(aura);
        }
        centered(g, Component.m_237113_("VIP"), bx, by - 11f, TomeDraw.small,
                level > 0 ? 0xFFF0C0 : 0x5F5A53, 1f);
        centeredBold(g, Component.m_237113_(String.valueOf(level)), bx, by - 2f, 1.5f,
                level > 0 ? 0xFFFFFF : 0x5F5A53, 1f);

        float tx = 386f;
        if (level == 0) {
            bold(g, t("vip.none"), tx, y + 6f, 1f, 0xECE5D4, 1f);
            text(g, t("vip.first"), tx, y + 20f, TomeDraw.small, 0x928B7D, 1f);
            return;
        }
        bold(g, t("vip.spent", money(m.spent())), tx, y + 4f, 1f, 0xECE5D4, 1f);
        text(g, t("vip.paid"), tx, y + 17f, TomeDraw.small, 0x8FD6A6, 1f);
        // The next-level line is fitted to the 192 units from tx to the page edge. A toNextVip of
        // zero or less is shown as the top level.
        text(g, fit(m.toNextVip() > 0
                ? t("vip.next", money(m.toNextVip()), level + 1)
                : t("vip.max"), 578f - tx, TomeDraw.small), tx, y + 28f, TomeDraw.small, VIP_GOLD, 1f);
    }

    /**
     * 退貨區：沒有消費時按鈕停用；尚未開案時可申請；已開案時顯示客服回覆與催辦鈕。
     *
     * @param y 區塊頂端，接在消費履歴之後。
     */
    private void drawRefund(GuiGraphics g, MallView m, float y) {
        sectionLabel(g, t("refund.section"), 338f, 578f, y, 0xE58C6E);
        float py = y + 14f;

        // When spend is zero or less, only a disabled refund button with an empty action is drawn,
        // in the same slot used by the other two states.
        if (m.spent() <= 0) {
            text(g, t("refund.nothing"), 346f, py, TomeDraw.small, 0x5F5A53, 1f);
            button(g, "mall:refund", 338f, 288f, 578f, 306f,
                    t("refund.file"), ButtonStyle.WARNING, false, () -> {}, List.of());
            return;
        }

        // A case number of zero or less means no case has been opened yet.
        if (m.refundCase() <= 0) {
            // 尚未開案：說明與申請鈕。
            for (FormattedCharSequence seq : TomeDraw.wrap(font, t("refund.pitch"),
                    228f, TomeDraw.small)) {
                TomeDraw.text(g, font, seq, 346f, py, TomeDraw.small, TomeDraw.argb(0xC5BDAC, 1f), false);
                py += 10.5f;
            }
            text(g, t("refund.pitch_fine"), 346f, py + 2f, TomeDraw.small, 0x5F5A53, 1f);
            button(g, "mall:refund", 338f, 288f, 578f, 306f,
                    t("refund.file"), ButtonStyle.WARNING, true,
                    () -> tome.host.mallRefund(),
                    List.of(t("refund.file_tooltip")));
            return;
        }

        // 已開案：客服回覆信框，下沿固定在按鈕上方。
        float boxTop = py, boxBot = 282f;
        // The reply box always ends at 282, 6 above the shared button row at 288. It therefore
        // gets shorter as a longer history pushes boxTop down.
        HudPainter box = paint(g);
        TomeDraw.roundedRect(box, 338f, boxTop, 578f, boxBot, 5f,
                0x16131A, 0.95f, 0x100E13, 0.95f);
        TomeDraw.roundedOutline(box, 338f, boxTop, 578f, boxBot, 5f, 0.6f, 0x4A4453, 1f);
        end(box);

        text(g, t("refund.case", m.refundCase()),
                346f, boxTop + 7f, TomeDraw.small, 0xC5BDAC, 1f);
        // 狀態戳：脈動的「審核中」。
        float pulse = 0.65f + 0.35f * Mth.m_14031_(time() * 0.15f);
        MutableComponent stamp = t("refund.pending");
        // The stamp width is the text width plus 10. Right-aligned at 570, its text starts at 575
        // - stampW, leaving 5 units of padding on each side.
        float stampW = width(stamp, TomeDraw.small) + 10f;
        // pulse ranges from 0.3 to 1.0 and drives both the fill and outline alpha, while the stamp
        // text stays fully opaque.
        HudPainter statusBg = paint(g);
        TomeDraw.roundedRect(statusBg, 570f - stampW, boxTop + 5f, 570f, boxTop + 16f, 5f,
                TomeDraw.mix(0x111016, PENDING, 0.3f), pulse);
        TomeDraw.roundedOutline(statusBg, 570f - stampW, boxTop + 5f, 570f, boxTop + 16f,
                5f, 0.6f, PENDING, pulse);
        end(statusBg);
        text(g, stamp, 575f - stampW, boxTop + 7f, TomeDraw.small, 0xFFE3B0, 1f);

        text(g, t("refund.waiting", m.refundWaitDays()),
                346f, boxTop + 20f, TomeDraw.small, 0x928B7D, 1f);
        int nudges = m.refundNudges();
        // For example, 5 nudges picks reply 5, 10 nudges gives 4 + (10 - 8) % 4 = 6, and 12 nudges
        // wraps back to 4.
        int replyIndex = nudges < REPLIES ? nudges : 4 + (nudges - REPLIES) % 4;   // 0–7 依序，之後在 4–7 循環
        text(g, t("refund.agent"), 346f, boxTop + 34f, TomeDraw.small, chapter().ink, 1f);
        float ry = boxTop + 45f;
        // 回覆文字截在信框內。
        for (FormattedCharSequence seq : TomeDraw.wrap(font, t("refund.reply." + replyIndex),
                220f, TomeDraw.small)) {
            // Lines stop once ry passes boxBot - 10 = 272, so a long reply is cut off instead of
            // spilling onto the button.
            if (ry > boxBot - 10f) {
                break;
            }
            TomeDraw.text(g, font, seq, 350f, ry, TomeDraw.small, TomeDraw.argb(0xECE5D4, 1f), false);
            ry += 10.5f;
        }
        // The insurance note is added only when the last reply line leaves room, with ry below
        // 270.
        if (m.insured() && ry < boxBot - 12f) {
            text(g, t("refund.insurance"), 350f, ry + 2f, TomeDraw.small, 0x5F5A53, 1f);
        }

        // Nudging calls the same host action as filing a case. The label shows the number the next
        // nudge will be, nudges + 1.
        button(g, "mall:nudge", 338f, 288f, 578f, 306f,
                t("refund.nudge", nudges + 1), ButtonStyle.OUTLINE, true,
                () -> tome.host.mallRefund(),
                List.of(t("refund.nudge_tooltip")));
    }

    // ---- 墨鏡頁 ----

    /** 左頁：墨鏡陳列、半價貼紙、倒數與購買／配戴鈕。 */
    private void shadesLeft(GuiGraphics g) {
        MallView m = tome.host.mall();
        TomeInk.Chapter chapter = chapter();
        float mid = 182f;
        sectionLabel(g, t("shades.section"), 62f, 302f, 58f, chapter.ink);

        // 展示框。
        float bw = 100f, bh = 86f, x = mid - bw, x2 = mid + bw;
        // The case spans mid ± 100, from 82 to 282, and 72 to 158 vertically. The shades and their
        // glow are centred 34 below its top.
        float y = 72f, y2 = y + bh;
        HudPainter box = paint(g);
        TomeDraw.shadow(box, x, y, x2, y2, 7f, 5f, 0.55f);
        TomeDraw.roundedRect(box, x, y, x2, y2, 7f, 0x2A1220, 1f, 0x12080E, 1f);
        TomeDraw.roundedOutline(box, x, y, x2, y2, 7f, 0.7f, VIP_GOLD, 0.6f);
        // 底座
        TomeDraw.roundedRect(box, mid - 46f, y2 - 22f, mid + 46f, y2 - 14f, 3f, 0x3A2030, 1f,
                0x1E0E18, 1f);
        end(box);
        // 框內光暈
        HudPainter glow = light(g);
        glow.glow(mid, y + 34f, 120f, 46f, 0xFFF0D0, 0.16f, 0f);
        // Cycle length is 2.2 and the highlight shows only below 1, travelling from mid - 60 to
        // mid + 60, so it is hidden for over half of each cycle.
        float sh = (time() * 0.02f) % 2.2f;                 // 週期掃過的亮點
        if (sh < 1f) {
            glow.glow(mid - 60f + sh * 120f, y + 40f, 10f, 22f, 0xFFFFFF, 0.25f, 0f);
        }
        end(glow);

        // 墨鏡本體。
        DealShades.drawGui(g, mid, y + 34f + Mth.m_14031_(time() * 0.06f) * 1.5f, 132f, 1f, 0f, 1f);

        // 半價貼紙：右上角、微傾。
        g.m_280168_().m_85836_();
        // The sticker is drawn in its own local frame, moved to the case's top-right corner and
        // tilted 8 degrees, so its rect and label use coordinates from 0. The pose pushed just
        // before this is popped after the label so later drawing is not tilted.
        g.m_280168_().m_252880_(x2 - 34f, y - 6f, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(8f));
        HudPainter sticker = paint(g);
        TomeDraw.roundedRect(sticker, 0f, 0f, 40f, 16f, 3f, SALE_RED, 1f, 0xA82A30, 1f);
        end(sticker);
        centeredBold(g, Component.m_237113_("-50%"), 20f, 4f, 1f, 0xFFFFFF, 1f);
        g.m_280168_().m_85849_();

        centeredBold(g, t("shades.name"), mid, 166f, 1.3f, chapter.glow, 1f);

        // 原價劃線＋特價，兩個數字一起置中；下方是一小時循環的倒數。
        MutableComponent was = money(2980).m_6881_().m_130940_(ChatFormatting.STRIKETHROUGH);
        Component now = money(1490);
        float wasW = width(was, TomeDraw.small);
        // Centres the pair as a unit: total width is the struck price, an 8-unit gap, and the sale
        // price at scale 1.2.
        float startX = mid - (wasW + 8f + width(now, 1.2f)) * 0.5f;
        text(g, was, startX, 186f, TomeDraw.small, 0x5F5A53, 1f);
        bold(g, now, startX + wasW + 8f, 183f, 1.2f, VIP_GOLD, 1f);
        // Milliseconds left in the current hour since this page was built, counting down from
        // 3,599,000. For example, 90,000 ms after opening leaves 3,509,000, shown as 00:58:29.
        // Because openedAt belongs to the instance, a new page starts again from 00:59:59.
        long leftMin = 3599000L - (Util.m_137550_() - openedAt) % 3_600_000L;
        MutableComponent clock = t("shades.clock", String.format("%02d:%02d:%02d",
                leftMin / 3_600_000L, (leftMin / 60_000L) % 60, (leftMin / 1000L) % 60));
        float blink = 0.75f + 0.25f * Mth.m_14031_(time() * 0.2f);
        centered(g, clock, mid, 200f, TomeDraw.small, SALE_RED, blink);

        // 三段推銷文案。
        float y0 = 216f;
        for (String k : new String[]{"shades.line.0", "shades.line.1", "shades.line.2"}) {
            for (FormattedCharSequence seq : TomeDraw.wrap(font, t(k), 224f, TomeDraw.small)) {
                float tw = font.m_92724_(seq) * TomeDraw.small;
                TomeDraw.text(g, font, seq, mid - tw * 0.5f, y0, TomeDraw.small,
                        TomeDraw.argb(0xC5BDAC, 1f), false);
                y0 += 10.5f;
            }
            y0 += 2f;
        }

        // Before purchase the slot buys the shades. After purchase the same slot toggles wearing
        // them, and its style shows whether they are on.
        if (!m.shades()) {
            button(g, "mall:shades", 62f, 288f, 302f, 306f,
                    t("shades.buy", money(1490)), ButtonStyle.PRIMARY, true,
                    () -> tome.host.openShades(),
                    List.of(t("shades.name"), t("shades.tooltip").m_130940_(ChatFormatting.GRAY)));
        } else {
            button(g, "mall:wear", 62f, 288f, 302f, 306f,
                    t(m.shadesOn() ? "shades.off" : "shades.on"),
                    m.shadesOn() ? ButtonStyle.OUTLINE : ButtonStyle.PRIMARY, true,
                    () -> tome.host.toggleShades(),
                    List.of());
        }
    }

    /** 右頁：試戴鏡，照出玩家目前的樣子。 */
    private void shadesRight(GuiGraphics g) {
        MallView m = tome.host.mall();
        TomeInk.Chapter chapter = chapter();
        float mid = 458f;
        sectionLabel(g, t("shades.mirror"), 338f, 516f, 58f, chapter.ink);

        // 橢圓鏡框。
        float y = 74f, y2 = 262f;
        HudPainter mirror = paint(g);
        TomeDraw.roundedRect(mirror, mid - 70f, y, mid + 70f, y2, 60f, 0x161820, 0.95f,
                0x0C0D12, 0.95f);
        TomeDraw.roundedOutline(mirror, mid - 70f, y, mid + 70f, y2, 60f, 0.9f, VIP_GOLD, 0.55f);
        end(mirror);
        HudPainter shimmer = light(g);
        shimmer.glow(mid, y + 66f, 70f, 80f, 0xFFFFFF, 0.06f, 0f);
        end(shimmer);

        // The figure is drawn only when a local player exists; the frame, caption and button are
        // drawn either way.
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null) {
            mirror(g, p, mid, 252f, 84f);
        }

        boolean shadesOn = m.shadesOn();
        centered(g, t(shadesOn ? "shades.mirror.on"
                : m.shades() ? "shades.mirror.off" : "shades.mirror.try"),
                mid, 268f, TomeDraw.small, 0x928B7D, 1f);
        // The try-on button is always enabled, even before purchase, and its caption switches once
        // the shades are worn.
        button(g, "mall:try", 378f, 288f, 538f, 306f,
                t(shadesOn ? "shades.again" : "shades.try"),
                ButtonStyle.OUTLINE, true, DealShades::tryOn, List.of());
    }

    /**
     * 把實體以固定角度、繞 Y 軸轉 180° 畫進試戴鏡，畫完還原原本的朝向。
     */
    private static void mirror(GuiGraphics g, LivingEntity entity, float x, float feetY, float scale) {
        // All eight angle values are saved before being overwritten. The finally block writes them
        // back, so the live entity keeps its real facing even if rendering throws.
        float by = entity.f_20883_, byo = entity.f_20884_;
        float yr = entity.m_146908_(), yro = entity.f_19859_;
        float pr = entity.m_146909_(), pro = entity.f_19860_;
        float hy = entity.f_20885_, hyo = entity.f_20886_;
        // Each value is set together with its paired field to the same number, so the drawn pose
        // is fixed no matter where the player is looking.
        entity.f_20884_ = 194f;
        entity.f_20883_ = 194f;
        entity.m_146922_(188f);
        entity.f_19859_ = entity.m_146908_();
        entity.f_20886_ = 188f;
        entity.f_20885_ = 188f;
        entity.m_146926_(-4f);
        entity.f_19860_ = -4f;
        try {
            g.m_280168_().m_85836_();
            // The figure is placed at the mirror's foot point at depth 120, then rendered at the
            // rounded scale with the 180-degree flip as its pose rotation.
            g.m_280168_().m_252880_(x, feetY, 120f);
            Quaternionf flip = Axis.f_252403_.m_252977_(180f);   // 繞 Y 軸翻轉
            InventoryScreen.m_280432_(g, 0, 0, Math.round(scale), flip, null, entity);
            g.m_280168_().m_85849_();
        } finally {
            entity.f_20883_ = by;
            entity.f_20884_ = byo;
            entity.m_146922_(yr);
            entity.f_19859_ = yro;
            entity.m_146926_(pr);
            entity.f_19860_ = pro;
            entity.f_20885_ = hy;
            entity.f_20886_ = hyo;
        }
    }
}
