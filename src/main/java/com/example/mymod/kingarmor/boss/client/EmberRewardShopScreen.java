/*
 * Draws a centred reward panel from the newest server snapshot: a header with the player's seal
 * count, then offer cards two per row that scroll one row at a time, with a scroll bar when rows
 * overflow. The shopkeeper string in the snapshot decides which offers appear. The snapshot's seal
 * count and unavailable-id set decide each card's state. Drawing, clicking and scrolling each work
 * out the same panel geometry again from the window size. A left click on an available card sends
 * a purchase packet with that offer's id; the screen changes no counts itself and waits for a new
 * snapshot.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberRewardOffer;
import com.example.mymod.networking.EmberRewardPurchasePacket;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Reward shop laid out as a scrollable two-column list of offer cards.
 */
public final class EmberRewardShopScreen extends Screen {
    private static final int PANEL_WIDTH = 554;
    private static final int PANEL_HEIGHT = 326;
    private static final int HEADER_HEIGHT = 50;
    private static final int CARD_WIDTH = 250;
    private static final int CARD_HEIGHT = 44;
    private static final int GOLD = 0xFFD9AA4E;
    private static final int TEXT = 0xFFE9E0D1;
    private static final int MUTED = 0xFF9F9488;
    private static final int RED = 0xFFB8483F;
    /**
     * Vertical distance between card rows: the 44-pixel card plus a 6-pixel gap. Row positions and
     * visibleRows both depend on it.
     */
    private static final int ROW_PITCH = 50;

    /**
     * Replaced whole by applySnapshot; every draw and click reads the newest one.
     */
    private EmberRewardShopSnapshotPacket snapshot;
    /**
     * Index of the first card row shown. It is clamped each frame, so a snapshot or window change
     * that shrinks the list cannot leave it past the end.
     */
    private int scrollRow;

    public EmberRewardShopScreen(EmberRewardShopSnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_reward.title"));
        this.snapshot = snapshot;
    }

    /**
     * Takes the newer snapshot without resetting scrollRow; the next frame's clampScroll pulls the
     * row back into range if needed.
     */
    public void applySnapshot(EmberRewardShopSnapshotPacket next) {
        snapshot = next;
    }

    /**
     * Draws each frame in this order: background, framed panel, header, card list, scroll bar,
     * footer, then the base screen's own drawing on top.
     */
    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float frameTime) {
        m_280273_(g);
        int height = panelHeight();
        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = (f_96544_ - height) / 2;
        g.m_280509_(left, top, left + PANEL_WIDTH, top + height, 0xF2171314);
        g.m_280637_(left, top, PANEL_WIDTH, height, 0xFF8F3C31);
        g.m_280637_(left + 3, top + 3, PANEL_WIDTH - 6, height - 6, 0xFF4B3732);

        renderHeader(g, left, top);
        var offers = visibleOffers();
        // Clamps before placing cards, so row positions come from a valid scrollRow.
        clampScroll(offers, height);
        int listLeft = left + 10;
        int listRight = left + PANEL_WIDTH - 10;
        int listTop = top + HEADER_HEIGHT + 10;
        int listBottom = top + height - 31;
        // Bounds drawing to the list rectangle between header and footer. The matching call after
        // the loop ends it, so the scroll bar and footer are not cut.
        g.m_280588_(listLeft, listTop, listRight, listBottom);
        for (int i = 0; i < offers.size(); i++) {
            // Cards fill left then right. Offer 3 is column 1, row 1, at x = left + 284: 20 plus
            // 264, which is the 250-pixel card and a 14-pixel gap.
            int column = i % 2;
            int row = i / 2;
            int x = left + 20 + column * 264;
            int y = listTop + 4 + (row - scrollRow) * ROW_PITCH;
            // Skips cards wholly above or below the list; partly visible cards are still drawn and
            // cut at the list edges.
            if (y + CARD_HEIGHT <= listTop || y >= listBottom) continue;
            renderOffer(g, mouseX, mouseY, x, y, offers.get(i));
        }
        g.m_280618_();
        renderScrollBar(g, left, listTop, listBottom, offers, visibleRows(height));
        g.m_280653_(f_96547_, Component.m_237115_("gui.fantasyweapons.ember_reward.footer"),
                left + PANEL_WIDTH / 2, top + height - 18, MUTED);
        super.m_88315_(g, mouseX, mouseY, frameTime);
    }

    private void renderHeader(GuiGraphics g, int left, int top) {
        g.m_280509_(left + 1, top + 1, left + PANEL_WIDTH - 1, top + HEADER_HEIGHT, 0xFF2A1817);
        g.m_280509_(left + 16, top + HEADER_HEIGHT - 3, left + PANEL_WIDTH - 16, top + HEADER_HEIGHT - 1, 0xFFB74931);
        g.m_280614_(f_96547_, f_96539_, left + 18, top + 11, 0xFFF1D393, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.ember_reward.subtitle"),
                left + 18, top + 28, MUTED, false);
        int badgeRight = left + PANEL_WIDTH - 18;
        int badgeLeft = badgeRight - 96;
        g.m_280509_(badgeLeft, top + 10, badgeRight, top + 39, 0xFF171416);
        g.m_280637_(badgeLeft, top + 10, 96, 29, 0xFF785736);
        g.m_280480_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get()), badgeLeft + 8, top + 16);
        // Negative counts show as 0. The number is right-aligned 10 pixels inside the badge using
        // its rendered width.
        String count = Integer.toString(Math.max(0, snapshot.sealCount()));
        g.m_280056_(f_96547_, count, badgeRight - f_96547_.m_92895_(count) - 10, top + 20, 0xFFF3D98A, false);
    }

    private void renderOffer(GuiGraphics g, int mouseX, int mouseY, int x, int y, EmberRewardOffer offer) {
        // Claimed means the bare offer id is in the unavailable set. A separate entry with the
        // "locked:" prefix only changes the price label below.
        boolean claimed = snapshot.unavailableOffers().contains(offer.id());
        boolean affordable = snapshot.sealCount() >= offer.cost();
        boolean hovered = inside(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        // Claimed cards always use the dim colours, so hovering them gives no highlight.
        g.m_280509_(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, claimed ? 0xFF1C1A1B : hovered ? 0xFF382727 : 0xFF282122);
        g.m_280637_(x, y, CARD_WIDTH, CARD_HEIGHT, claimed ? 0xFF443E3C : hovered ? 0xFFB86A3E : 0xFF625045);
        g.m_280480_(new ItemStack(offer.icon()), x + 9, y + 14);

        g.m_280614_(f_96547_, Component.m_237115_(offer.titleKey()), x + 34, y + 7, claimed ? MUTED : TEXT, false);
        // Wraps the description to 154 pixels and keeps at most two lines, 9 pixels apart, so long
        // text is cut rather than spilling past the 44-pixel card.
        var lines = f_96547_.m_92923_(Component.m_237115_(offer.descriptionKey()), 154);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.m_280649_(f_96547_, lines.get(i), x + 34, y + 22 + i * 9, MUTED, false);
        }

        // The label is chosen in this order: locked first, then claimed, then the cost with the
        // offer's price filled in.
        MutableComponent price = snapshot.unavailableOffers().contains("locked:" + offer.id())
                ? Component.m_237115_("gui.fantasyweapons.ember_reward.locked")
                : claimed
                ? Component.m_237115_("gui.fantasyweapons.ember_reward.claimed")
                : Component.m_237110_("gui.fantasyweapons.ember_reward.cost", offer.cost());
        // Gold when the seal count covers the cost, red when it does not. A cost equal to the
        // count counts as affordable.
        int colour = claimed ? MUTED : affordable ? GOLD : RED;
        g.m_280614_(f_96547_, price, x + CARD_WIDTH - f_96547_.m_92852_(price) - 10, y + 17, colour, false);
    }

    /**
     * Repeats the draw layout to find the card under the pointer. Only left clicks are handled,
     * and only cards lying wholly inside the list area can be hit.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int panelLeft = (f_96543_ - PANEL_WIDTH) / 2;
            int height = panelHeight();
            int panelTop = (f_96544_ - height) / 2;
            var offers = visibleOffers();
            for (int i = 0; i < offers.size(); i++) {
                int x = panelLeft + 20 + (i % 2) * 264;
                int y = panelTop + HEADER_HEIGHT + 14 + (i / 2 - scrollRow) * ROW_PITCH;
                int listTop = panelTop + HEADER_HEIGHT + 10;
                int listBottom = panelTop + height - 31;
                if (y < listTop || y + CARD_HEIGHT > listBottom) continue;
                var offer = offers.get(i);
                // Claimed offers are ignored here. Any other hit sends the offer id and consumes
                // the click, leaving the server to decide the purchase.
                if (inside(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT)
                        && !snapshot.unavailableOffers().contains(offer.id())) {
                    ModMessages.sendToServer(new EmberRewardPurchasePacket(offer.id()));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Scrolls only while the pointer is over the list rectangle; elsewhere the event goes to the
     * base screen.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int panelLeft = (f_96543_ - PANEL_WIDTH) / 2;
        int height = panelHeight();
        int panelTop = (f_96544_ - height) / 2;
        int listTop = panelTop + HEADER_HEIGHT + 10;
        if (!inside(mouseX, mouseY, panelLeft + 10, listTop,
                PANEL_WIDTH - 20, panelTop + height - 31 - listTop)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int before = scrollRow;
        // Moves exactly one row per event whatever the delta's size: negative deltas scroll down,
        // others up. The result is clamped to 0..maximumScroll.
        scrollRow = Mth.m_14045_(scrollRow + (delta < 0 ? 1 : -1), 0,
                maximumScroll(visibleOffers(), height));
        // Reports the event handled when the row changed; at either end it falls back to the base
        // screen.
        return before != scrollRow || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Half-open test: the right and bottom edges count as outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /** Each shopkeeper exposes its own offers; an unknown shopkeeper exposes every offer. */
    private List<EmberRewardOffer> visibleOffers() {
        // Matches the shopkeeper string exactly, so case matters. List order sets card order, so
        // the king's nine offers fill five rows with the last right slot empty.
        return switch (snapshot.shopkeeper()) {
            case "jinjun" -> List.of(EmberRewardOffer.BLAZING_SUN, EmberRewardOffer.JINJUN_BANNER);
            case "yueshen" -> List.of(EmberRewardOffer.MOON_RITE, EmberRewardOffer.YUESHEN_BANNER);
            case "huguan" -> List.of(EmberRewardOffer.SPIRIT_FOX, EmberRewardOffer.HUGUAN_BANNER);
            case "king" -> List.of(EmberRewardOffer.TEMPERED_STEEL, EmberRewardOffer.MYRIAD_STONES,
                    EmberRewardOffer.ARMY_STANDARD,
                    EmberRewardOffer.LONE_KING_PROOF, EmberRewardOffer.KING_SLAYER_TITLE,
                    EmberRewardOffer.BANNER_APPEARANCE, EmberRewardOffer.VICTORY,
                    EmberRewardOffer.SIEGEBREAKER, EmberRewardOffer.SETTING_SUN);
            default -> List.of(EmberRewardOffer.values());
        };
    }

    private void clampScroll(List<EmberRewardOffer> offers, int panelHeight) {
        scrollRow = Mth.m_14045_(scrollRow, 0, maximumScroll(offers, panelHeight));
    }

    /**
     * Rows needed minus rows shown, never below 0. (size + 1) / 2 rounds up, so 9 offers with 4
     * visible rows give a maximum of 5 - 4 = 1.
     */
    private static int maximumScroll(List<EmberRewardOffer> offers, int panelHeight) {
        return Math.max(0, (offers.size() + 1) / 2 - visibleRows(panelHeight));
    }

    private void renderScrollBar(GuiGraphics g, int left, int listTop, int listBottom,
                                 List<EmberRewardOffer> offers, int visibleRows) {
        // Same formula as maximumScroll; the bar is drawn only when scrolling is possible.
        int maximum = Math.max(0, (offers.size() + 1) / 2 - visibleRows);
        if (maximum <= 0) return;
        int x = left + PANEL_WIDTH - 8;
        int trackHeight = listBottom - listTop;
        g.m_280509_(x, listTop, x + 2, listBottom, 0xFF312727);
        // Thumb length is the visible share of all rows, at least 18 pixels. A 235-pixel track
        // with 4 visible rows and maximum 1 gives 235 * 4 / 5 = 188.
        int thumb = Math.max(18, trackHeight * visibleRows / (visibleRows + maximum));
        // Slides the thumb across the free track in proportion to scrollRow. With the numbers
        // above, scrollRow 1 puts it 47 pixels down, flush with the bottom.
        int y = listTop + Math.round((trackHeight - thumb) * (scrollRow / (float) maximum));
        g.m_280509_(x - 1, y, x + 3, y + thumb, 0xFFD2A24E);
    }

    /**
     * Window height minus a 20-pixel margin, kept within 190..326. A 250-pixel window gives 230,
     * and a 150-pixel one gives 190.
     */
    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(190, f_96544_ - 20));
    }

    /**
     * Rows that fit between the header and the 31-pixel footer strip, at least one. Full height
     * gives (326 - 91) / 50 = 4, height 230 gives 2, and height 190 gives 1.
     */
    private static int visibleRows(int panelHeight) {
        return Math.max(1, (panelHeight - HEADER_HEIGHT - 41) / ROW_PITCH);
    }
}
