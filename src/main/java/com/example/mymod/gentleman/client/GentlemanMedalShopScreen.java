/*
 * Draws the medal exchange screen and turns clicks on its reward slips into purchase requests. A
 * snapshot packet supplies the medal count and the offer ids that can no longer be taken. The
 * static entry point either opens the screen or swaps the snapshot of the open one, so the next
 * frame redraws with the new data. Render and click handling both build the slip layout from the
 * same centred origin, which keeps the hit areas on the drawn cards. A per-tick counter drives the
 * crest spin, the pulsing glows and a short gold flash on the stamp of the last clicked offer.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.reward.GentlemanRewardOffer;
import com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket;
import com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** 君子騎士団のメダル引換所。メダルを報酬と交換するショップ画面。 */
public final class GentlemanMedalShopScreen extends Screen {

    /**
     * Panel width in GUI pixels. Both slips start at left + 18 and are 394 wide, which leaves an
     * equal 18-pixel margin on each side (18 + 394 + 18 = 430).
     */
    private static final int W = 430;

    // Palette: night heraldry, reserved gold, ivory paper and crimson taking.
    private static final int NIGHT = 0x131A2B;
    private static final int NIGHT_2 = 0x1B2438;
    private static final int GOLD = 0xE2B650;
    private static final int GOLD_DIM = 0x8C7236;
    private static final int IVORY = 0xEDE4CF;
    private static final int INK = 0x2A2320;
    private static final int INK_SOFT = 0x6B5E52;
    private static final int CRIMSON = 0x9B1A31;
    private static final int CRIMSON_D = 0x5E0C1C;
    private static final int ROSE = 0xD4455C;
    private static final int MUTED = 0x9AA2B4;

    /**
     * Replaced in place by accept while the screen stays open, so every draw reads the latest
     * medal count and unavailable ids.
     */
    private GentlemanShopSnapshotPacket snapshot;
    /**
     * Tick counter that drives the crest spin, the glows and the press flash, together with the
     * partial tick.
     */
    private int age;
    /**
     * Offer clicked most recently, with the age at the click. Only the stamp flash reads these,
     * and they are never cleared because the flash fades out on its own.
     */
    private GentlemanRewardOffer pressed;
    private int pressedAt;

    private GentlemanMedalShopScreen(GentlemanShopSnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.gentleman_shop.title"));
        this.snapshot = snapshot;
    }

    /** Opens the shop, or refreshes an already-open one (after a purchase). */
    public static void accept(GentlemanShopSnapshotPacket snapshot) {
        Minecraft mc = Minecraft.m_91087_();
        // An open shop only gets its snapshot replaced, whatever openScreen says. A closed one
        // opens only when the packet asks for it, so a refresh that arrives after the player has
        // left does not reopen the screen.
        if (mc.f_91080_ instanceof GentlemanMedalShopScreen shop) {
            shop.snapshot = snapshot;
        } else if (snapshot.openScreen()) {
            mc.m_91152_(new GentlemanMedalShopScreen(snapshot));
        }
    }

    @Override
    public void m_86600_() {
        age++;
    }

    @Override
    public boolean m_7043_() {
        // Returns false unconditionally. Nothing in this class depends on the value.
        return false;
    }

    private record Slip(GentlemanRewardOffer offer, int x, int y, int w, int h, boolean featured) {
        boolean inside(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Rebuilt on every draw and every click from the current centred origin, so the slips follow a
     * resized window. Featured LANCE covers top + 78 to top + 142, and MYRIAD_STONES covers top +
     * 150 to top + 194, above the footer at top + 212.
     */
    private List<Slip> slips(int left, int top) {
        return List.of(
                new Slip(GentlemanRewardOffer.LANCE, left + 18, top + 78, 394, 64, true),
                new Slip(GentlemanRewardOffer.MYRIAD_STONES, left + 18, top + 150, 394, 44, false));
    }

    private int height() {
        return 232;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        int h = height();
        // Centres the fixed 430 by 232 panel. The click handler repeats the same formula to find
        // the slips.
        int left = (f_96543_ - W) / 2;
        int top = (f_96544_ - h) / 2;
        float time = age + partial;

        HudPainter paint = HudPainter.begin(graphics, false);
        // Warm night light behind the notebook.
        paint.glow(left + W / 2f, top + h / 2f, W * 0.62f, h * 0.75f, 0x05070C, 0.55f, 0);
        // The notebook: night heraldry, reserved gold edges.
        rounded(paint, left, top, left + W, top + h, 6, NIGHT, 0.97f);
        rounded(paint, left + 1, top + 1, left + W - 1, top + 64, 5, NIGHT_2, 0.9f);
        outline(paint, left + 4, top + 4, left + W - 4, top + h - 4, 0.8f, GOLD, 0.55f);
        outline(paint, left + 7, top + 7, left + W - 7, top + h - 7, 0.5f, GOLD_DIM, 0.45f);
        paint.line(left + 30, top + 64, left + W / 2f, top + 64, 0.9f, GOLD, 0.0f, GOLD, 0.8f);
        paint.line(left + W / 2f, top + 64, left + W - 30, top + 64, 0.9f, GOLD, 0.8f, GOLD, 0.0f);
        paint.diamond(left + W / 2f, top + 64, 2.6f, GOLD, 0.9f);

        // Heraldry seal on the lid.
        crest(paint, left + 38, top + 33, 17, time);
        // The first painter pass must end before the second, differently flagged pass draws the
        // halo over it.
        paint.end();

        // Pulsing halo behind the seal.
        HudPainter glow = HudPainter.begin(graphics, true);
        glow.glow(left + 38, top + 33, 30f, ROSE, 0.10f + 0.04f * Mth.m_14031_(time * 0.06f));
        glow.end();

        graphics.m_280614_(f_96547_, f_96539_, left + 64, top + 18, 0xFF000000 | GOLD, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.gentleman_shop.subtitle"),
                left + 64, top + 34, 0xFF000000 | MUTED, false);
        // Anchors the badge by its right edge so that it grows leftward as the medal count gains
        // digits.
        medalBadge(graphics, left + W - 20, top + 20);

        for (Slip slip : slips(left, top)) {
            slip(graphics, slip, mouseX, mouseY, time);
        }

        MutableComponent footer = Component.m_237115_("gui.fantasyweapons.gentleman_shop.footer");
        graphics.m_280614_(f_96547_, footer, left + (W - f_96547_.m_92852_(footer)) / 2, top + h - 20,
                0xFF000000 | GOLD_DIM, false);
        // The superclass draw comes last, so any widgets it draws appear on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    /**
     * Twelve gold beads 30 degrees apart turn at 0.004 radians per tick. The two five-disc rings
     * turn the other way at twice that rate. The inner ring is offset by half a step so its dark
     * discs sit between the crimson points.
     */
    private static void crest(HudPainter paint, float cx, float cy, float r, float time) {
        paint.disc(cx, cy, r + 1.5f, 0x0D121E, 0.95f);
        paint.circle(cx, cy, r, 1.1f, GOLD, 0.85f);
        paint.circle(cx, cy, r - 3f, 0.5f, GOLD_DIM, 0.7f);
        double spin = time * 0.004;
        for (int i = 0; i < 12; i++) {
            double a = spin + i * Math.PI / 6;
            paint.disc(cx + (float) Math.cos(a) * (r - 1.5f), cy + (float) Math.sin(a) * (r - 1.5f), 0.9f, GOLD, 0.8f);
        }
        // Jagged rosette of five points.
        for (int i = 0; i < 5; i++) {
            double a = -Math.PI / 2 + i * Math.PI * 2 / 5 - spin * 2;
            paint.disc(cx + (float) Math.cos(a) * 5.2f, cy + (float) Math.sin(a) * 5.2f, 4.7f, CRIMSON, 1.0f);
        }
        for (int i = 0; i < 5; i++) {
            double a = -Math.PI / 2 + (i + 0.5) * Math.PI * 2 / 5 - spin * 2;
            paint.disc(cx + (float) Math.cos(a) * 2.9f, cy + (float) Math.sin(a) * 2.9f, 2.6f, CRIMSON_D, 1.0f);
        }
        paint.disc(cx - 1f, cy - 1.6f, 2.0f, ROSE, 0.9f);
        paint.disc(cx, cy, 1.8f, GOLD, 1.0f);
    }

    private void medalBadge(GuiGraphics graphics, int right, int top) {
        // A negative medal count shows as 0. The plate is 34 pixels plus the text width: 16 for
        // the item icon and the rest for padding. The text is right-aligned 7 pixels inside the
        // edge.
        String count = Integer.toString(Math.max(0, snapshot.medals()));
        int plate = 34 + f_96547_.m_92895_(count);
        HudPainter paint = HudPainter.begin(graphics, false);
        rounded(paint, right - plate, top - 4, right, top + 22, 4, 0x0D121E, 0.95f);
        outline(paint, right - plate, top - 4, right, top + 22, 0.7f, GOLD_DIM, 0.8f);
        paint.end();
        graphics.m_280480_(new ItemStack(MyMod.GENTLEMAN_MEDAL.get()), right - plate + 4, top + 1);
        graphics.m_280056_(f_96547_, count, right - f_96547_.m_92895_(count) - 7, top + 5, 0xFF000000 | GOLD, false);
    }

    private void slip(GuiGraphics graphics, Slip slip, int mouseX, int mouseY, float time) {
        GentlemanRewardOffer offer = slip.offer();
        // An offer is owned when its id is in the snapshot's unavailable list. Owned slips are
        // greyed, ignore hover and show a tick mark instead of a price.
        boolean owned = snapshot.unavailable().contains(offer.id());
        boolean affordable = snapshot.medals() >= offer.cost();
        boolean hovered = !owned && slip.inside(mouseX, mouseY);
        float lift = hovered ? 1f : 0f;
        // The flash starts at 1 on the click tick and drops by 1/8 per tick. For example, 4 ticks
        // later it is 0.5, and from 8 ticks on it is clamped to 0, which switches the stamp glow
        // off.
        float flash = pressed == offer ? Mth.m_14036_(1f - (age - pressedAt) / 8f, 0f, 1f) : 0f;
        int x = slip.x();
        // Raises a hovered slip by one pixel. Only the drawing moves, not the hit box.
        int y = (int) (slip.y() - lift);
        int x2 = slip.x() + slip.w();
        int y2 = y + slip.h();

        HudPainter paint = HudPainter.begin(graphics, false);
        rounded(paint, x + 1, y + 2, x2 + 1, y2 + 2, 3, 0x000000, 0.35f);
        rounded(paint, x, y, x2, y2, 3, owned ? 0x9A948A : IVORY, 1f);
        // Shading bands along the edges, like stamped paper.
        paint.rectH(x, y, x + 18, y2, 0x6B5A40, 0.10f, 0x6B5A40, 0.0f);
        paint.rectH(x2 - 18, y, x2, y2, 0x6B5A40, 0.0f, 0x6B5A40, 0.10f);
        outline(paint, x, y, x2, y2, hovered ? 1f : 0.6f, hovered ? GOLD : GOLD_DIM, hovered ? 0.95f : 0.6f);

        // Medallion.
        float mx = x + (slip.featured() ? 30 : 22);
        float my = y + slip.h() / 2f;
        float range = slip.featured() ? 22f : 15f;
        if (slip.featured()) {
            paint.glow(mx, my, range + 12f, ROSE, 0.18f + 0.05f * Mth.m_14031_(time * 0.07f));
        }
        paint.disc(mx, my, range, 0x1B2438, 0.95f);
        paint.circle(mx, my, range, 1.0f, GOLD, 0.9f);

        // Price stamp: scalloped medallion; crimson while affordable.
        float sx = x2 - 26;
        float sy = y + slip.h() / 2f;
        float sr = slip.featured() ? 16f : 13f;
        // Stamp colours: grey when owned, crimson when the current medals cover the cost, and a
        // dull red otherwise.
        int stamp = owned ? 0x5A5652 : (affordable ? CRIMSON : 0x6A4A4E);
        // Nine discs set on a ring just inside the stamp radius form the scalloped edge. The 0.3
        // radian offset rotates the scallops off the axes.
        for (int i = 0; i < 9; i++) {
            double a = i * Math.PI * 2 / 9 + 0.3;
            paint.disc(sx + (float) Math.cos(a) * (sr - 2.2f), sy + (float) Math.sin(a) * (sr - 2.2f),
                    3.6f, stamp, 1.0f);
        }
        paint.disc(sx, sy, sr - 1f, stamp, 1.0f);
        paint.circle(sx, sy, sr - 4f, 0.7f, owned ? 0x77706A : CRIMSON_D, 0.9f);
        if (flash > 0) {
            paint.glow(sx, sy, sr + 10f * flash, GOLD, 0.5f * flash);
        }
        paint.end();

        // Item + texts, scaled to breathe.
        float scale = slip.featured() ? 2.0f : 1.25f;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(mx - 8 * scale, my - 8 * scale, 0.0f);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        graphics.m_280480_(new ItemStack(offer.icon()), 0, 0);
        graphics.m_280168_().m_85849_();

        int textLeft = (int) (mx + range + 10);
        // The text column runs from the medallion edge plus 10 to the stamp edge minus 10. The
        // description is wrapped to that width and cut to 4 lines on the featured slip and 2 on
        // the other.
        int maxWidth = (int) (sx - sr - 10 - textLeft);
        graphics.m_280614_(f_96547_, Component.m_237115_(offer.titleKey()), textLeft, y + (slip.featured() ? 9 : 7),
                0xFF000000 | (slip.featured() ? CRIMSON_D : INK), false);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(
                Component.m_237115_(offer.descriptionKey()), maxWidth);
        int lineY = y + (slip.featured() ? 22 : 20);
        int lineCount = Math.min(slip.featured() ? 4 : 2, lines.size());
        for (int i = 0; i < lineCount; i++) {
            graphics.m_280649_(f_96547_, lines.get(i), textLeft, lineY + i * 10, 0xFF000000 | INK_SOFT, false);
        }

        String price = owned ? "✓" : Integer.toString(offer.cost());
        graphics.m_280168_().m_85836_();
        float pf = slip.featured() ? 1.5f : 1.25f;
        // Centres the scaled price on the stamp. The text width is multiplied by the scale before
        // halving, and the lift of 4 * pf roughly centres the glyph height.
        graphics.m_280168_().m_252880_(sx - f_96547_.m_92895_(price) * pf / 2, sy - 4 * pf, 0.0f);
        graphics.m_280168_().m_85841_(pf, pf, 1.0f);
        graphics.m_280056_(f_96547_, price, 0, 0, 0xFF000000 | (affordable || owned ? 0xF3DDB0 : 0xC9A0A0), false);
        graphics.m_280168_().m_85849_();

        if (hovered) {
            // When the player cannot pay, the hint shows the shortfall. For example, a cost of 30
            // with 12 medals passes 18.
            MutableComponent hint = affordable
                    ? Component.m_237110_("gui.fantasyweapons.gentleman_shop.exchange", offer.cost())
                    : Component.m_237110_("gui.fantasyweapons.gentleman_shop.short",
                            offer.cost() - snapshot.medals());
            graphics.m_280557_(f_96547_, hint, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the primary button buys. Owned slips fall through to the superclass, so clicking
        // them does nothing here.
        if (button == 0) {
            for (Slip slip : slips((f_96543_ - W) / 2, (f_96544_ - height()) / 2)) {
                if (slip.inside(mouseX, mouseY) && !snapshot.unavailable().contains(slip.offer().id())) {
                    // Only the flash is marked here. Medals and ownership stay as they are until a
                    // new snapshot arrives through accept.
                    pressed = slip.offer();
                    pressedAt = age;
                    ModMessages.sendToServer(new GentlemanShopPurchasePacket(slip.offer().id()));
                    // Returning true consumes the click, so only one slip can be bought per click
                    // even if the slips overlapped.
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private static void rounded(HudPainter paint, float left, float top, float right, float bottom,
                                float r, int color, float alpha) {
        // Each corner gets seg + 1 = 6 points along a 90-degree arc, which gives 24 vertices,
        // matching the array size seg * 4 + 4. Starting angles go -90, 0, 90 and 180, so with y
        // pointing down the outline runs top-right, bottom-right, bottom-left, top-left and closes
        // as one convex polygon.
        final int seg = 5;
        float[] xs = new float[seg * 4 + 4];
        float[] ys = new float[seg * 4 + 4];
        int count = 0;
        float[][] corners = {
                {right - r, top + r, -90f}, {right - r, bottom - r, 0f},
                {left + r, bottom - r, 90f}, {left + r, top + r, 180f}
        };
        for (float[] corner : corners) {
            for (int i = 0; i <= seg; i++) {
                double a = Math.toRadians(corner[2] + 90.0 * i / seg);
                xs[count] = corner[0] + (float) Math.cos(a) * r;
                ys[count] = corner[1] + (float) Math.sin(a) * r;
                count++;
            }
        }
        paint.polygon(xs, ys, count, color, alpha);
    }

    private static void outline(HudPainter paint, float left, float top, float right, float bottom,
                                float thickness, int color, float alpha) {
        // Four separate segments that overlap at the corners. Translucent colours therefore come
        // out slightly stronger at the corners.
        paint.line(left, top, right, top, thickness, color, alpha);
        paint.line(right, top, right, bottom, thickness, color, alpha);
        paint.line(right, bottom, left, bottom, thickness, color, alpha);
        paint.line(left, bottom, left, top, thickness, color, alpha);
    }
}
