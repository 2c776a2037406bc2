/*
 * Draws a client-side overlay of rows stacked above the vanilla left status bars: heart-scar
 * slots, the local player's dragon-tongue guard states, then held and lent orders. register hooks
 * render into Forge's overlay list, and render reads state from DragonCastClient and
 * DragonGuardClient and asks next for each row's top edge. next raises the shared
 * ForgeGui.leftHeight, so the call order decides the stacking from the bottom up. Each row first
 * draws its shapes through a HudPainter (plate, head line, seal, glyph) and ends it. It then calls
 * words, which draws the font text and can open a second painter for the script reading.
 */
package com.example.mymod.dragontongue.client;

import com.example.mymod.client.MyModClient;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.dragontongue.DragonGlyphs;
import com.example.mymod.dragontongue.DragonOrder;
import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.dragontongue.HeartScar;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 在原版左侧状态栏之上逐行画出整言、龙语之护和手上挂着的命令。
 *
 * <p>每一行是一张纸条：左边一枚按剩余比例转圈的封蜡，里面是命令的字，
 * 右边是正文，放得下时再跟一行龙文读音。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DragonOrdersHud {

    /**
     * Plain RGB values with no alpha byte: painter calls pass alpha separately, and words ORs in
     * 0xFF000000 before handing a colour to the font.
     */
    private static final int INK = 0x080405;
    private static final int EMBER = 0xA3261A;
    private static final int HOT = 0xFF7A3C;
    private static final int BONE = 0xEDE3D0;
    private static final int ASH = 0x8A847C;
    private static final int SCALE = 0xE0A040;

    /** 纸条高度。 */
    private static final int ROW = 13;
    /** 每行占用的高度。 */
    private static final int STEP = ROW + 1;
    /** 纸宽。 */
    private static final int WIDE = 81;
    /** 封蜡的半径。 */
    private static final float SEAL = 5.6F;

    /**
     * Only holds static members, so it is never instantiated.
     */
    private DragonOrdersHud() {
    }

    /**
     * Fires on the mod event bus on the client only, as the class annotation sets.
     */
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Registering above the armour overlay makes it run after that overlay, so gui.leftHeight
        // already covers the bars below when the first row asks next for space.
        event.registerAbove(VanillaGuiOverlay.ARMOR_LEVEL.id(), "dragon_tongue_orders",
                DragonOrdersHud::render);
    }

    /**
     * Every row claimed through next adds STEP to gui.leftHeight, so any overlay on the left side
     * drawn later sits above these rows.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        final List<DragonCastClient.Held> orders = DragonCastClient.orders();
        // Returns before any row is claimed when any check fails, so leftHeight is left unchanged
        // for later overlays.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91074_.m_5833_()) {
            return;
        }
        // For example, a scaled width of 427 gives 213 - 91 = 122, the left edge of the vanilla
        // hearts.
        int left = width / 2 - 91; // 与原版左侧状态条对齐
        // Game time in ticks, compared below with the guard expiry ticks.
        long time = minecraft.f_91073_.m_46467_();

        // ---- 整言 ----
        if (DragonCastClient.whole()) {
            // One row per scar slot, empty ones included, drawn only while whole() is true.
            for (int index = 0; index < DragonCastClient.scars(); index++) {
                scar(graphics, minecraft, index, left, next(gui, height), partialTick);
            }
        }

        // ---- 龙语之护 ----
        DragonGuardClient.State own = DragonGuardClient.own();
        // Each guard row below is drawn only when its own test passes, so zero to three rows
        // appear.
        if (own != null) {
            // Shared legible text for the shield row and, with the UTTERLY glyph appended, the
            // armour row.
            final String SELF = DragonSentence.written(DragonWord.SELF, DragonWord.HALT);
            // The ring reads ward out of 10, and seal clamps it, so a ward of 4.3 shows "5" with a
            // 0.43 ring and anything from 10 up shows a full ring.
            if (own.ward() > 0F) {
                kept(graphics, minecraft, left, next(gui, height),
                        I18n.m_118938_("hud.fantasyweapons.dragon_tongue.ward"), null,
                        Integer.toString((int) Math.ceil(own.ward())), own.ward() / 10F);
            }
            // Needs both a positive amount and an expiry still ahead. Dividing by at least 0.01
            // keeps a zero maximum from producing an infinite or NaN fraction.
            if (own.shield() > 0F && own.shieldEnds() > time) {
                kept(graphics, minecraft, left, next(gui, height),
                        SELF, "nar tos",
                        Integer.toString((int) Math.ceil(own.shield())),
                        own.shield() / Math.max(1e-2F, own.most()));
            }
            // Remaining ticks are rounded up to whole seconds: 25 ticks gives (25 + 19) / 20 = 2,
            // shown as "2s". The ring is measured against 1200 ticks, so 600 ticks left fills
            // half, and more than 1200 is clamped full.
            if (own.armourEnds() > time) {
                kept(graphics, minecraft, left, next(gui, height),
                        SELF + "，" + DragonWord.UTTERLY.glyph, null,
                        (own.armourEnds() - time + 19L) / 20L + "s",
                        (own.armourEnds() - time) / 1200F);
            }
        }

        // ---- 命令 ----
        for (DragonCastClient.Held held : orders) {
            // The player's own held orders come first, so they sit directly above the guard rows.
            order(graphics, minecraft, held, left, next(gui, height), partialTick);
        }
        // Lent orders use the same row layout and are stacked above the player's own.
        for (DragonCastClient.Held held : DragonCastClient.lent()) {
            order(graphics, minecraft, held, left, next(gui, height), partialTick);
        }
    }

    /** 返回下一行的顶边，并把左侧已占用的高度上移一行。 */
    private static int next(ForgeGui gui, int height) {
        // Returns height - leftHeight - 3 and then raises leftHeight by 14. With height 240 and
        // leftHeight 49 this returns 188 and leaves 63, so the next call returns 174.
        int top = height - gui.leftHeight - 4 + 1;
        gui.leftHeight += STEP;
        return top;
    }

    // ------------------------------------------------------------------
    // 纸
    // ------------------------------------------------------------------

    /** 纸的底：封蜡下一块圆底，再是一条深墨，右端渐淡。 */
    private static void plate(HudPainter hud, float left, float top, float alpha) {
        // The disc is 1.4 larger than the seal so the seal ring sits on a dark backing.
        hud.disc(left + SEAL + 1F, top + ROW / 2F, SEAL + 1.4F, INK, 0.78F * alpha);
        // Solid strip at 0.6 alpha up to 16 px before the right end. The second strip fades from
        // 0.6 to 0.12 across those last 16 px.
        hud.rectH(left + SEAL + 1F, top + 1F, left + WIDE - 16F, top + ROW - 1F,
                INK, 0.6F * alpha, INK, 0.6F * alpha);
        hud.rectH(left + WIDE - 16F, top + 1F, left + WIDE, top + ROW - 1F,
                INK, 0.6F * alpha, INK, 0.12F * alpha);
    }

    /** 纸顶的细线，向右渐隐。 */
    private static void headLine(HudPainter hud, float left, float top, int color, float alpha) {
        // Starts just right of the seal and fades to a quarter of its alpha at the right end.
        hud.line(left + SEAL * 2F + 3F, top + 1.5F, left + WIDE - 1F, top + 1.5F, 0.8F,
                color, alpha, color, alpha * 0.25F);
    }

    /**
     * 封蜡：外圈的弧长表示剩余比例，从正上方顺时针走；没走满时弧端带一个圆点。
     * 热度让弧的颜色变亮，并在外面加一圈光晕。
     */
    private static void seal(HudPainter hud, float cx, float cy, float remaining, int color, float alpha,
                              float heat) {
        // Out-of-range inputs such as ward/10 above 1 or negative energy are clamped here, so
        // callers pass raw ratios.
        float fraction = Mth.m_14036_(remaining, 0F, 1F);
        // A faint full circle is always drawn, so the empty part of the track stays visible.
        hud.circle(cx, cy, SEAL, 0.8F, EMBER, 0.28F * alpha);
        if (fraction > 0F) {
            // Heat 1 moves the arc 70% of the way to a pale colour, and heat 0 keeps the given
            // colour.
            int lit = HudPainter.blend(color, 0xFFE0B0, heat * 0.7F);
            // Angle -PI/2 is straight up, and with screen y pointing down, rising angles run
            // clockwise. A fraction of 0.25 ends at angle 0, the right side.
            hud.ring(cx, cy, SEAL, 1.5F, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * fraction, lit, alpha);
            // A nearly full ring gets no end dot, so no bead appears where the arc meets its own
            // start.
            if (fraction < 0.995F) {
                double end = -Math.PI / 2 + Math.PI * 2 * fraction;
                hud.disc(cx + (float) Math.cos(end) * SEAL, cy + (float) Math.sin(end) * SEAL, 1.2F,
                        lit, alpha);
            }
        }
        // Below 0.01 the halo would be practically invisible, so it is skipped.
        if (heat > 0.01F) {
            hud.glow(cx, cy, SEAL + 5F, HOT, 0.35F * heat * alpha);
        }
    }

    /** 封在蜡里的命令字，每个词一个折线图形。 */
    private static void sign(HudPainter hud, float cx, float cy, DragonWord word, int color, float alpha) {
        // Shapes are in units of about ±1.3, so at 2.8 they stay within roughly 3.7 px, inside the
        // 5.6 seal radius.
        float scale = 2.8F;
        float[][] pts;
        switch (word) {
            case WARD -> pts = new float[][]{ // 护
                    {0, -1.3F}, {0.9F, -0.1F}, {0, 1.3F}, {-0.9F, -0.1F},
                    {0, -1.3F}, {0, 0.5F}};
            case HALT -> pts = new float[][]{ // 停
                    {-0.85F, -1}, {0.85F, -1}, {0, -1}, {0, 1.25F}};
            case FALL -> pts = new float[][]{ // 落
                    {-0.95F, -1}, {0, 0.15F}, {0.95F, -1}, {0.5F, -0.2F},
                    {0, 1.2F}, {-0.5F, -0.2F}};
            case BURN -> pts = new float[][]{ // 焚
                    {0, -1.25F}, {0.8F, 0.85F}, {0, 0.25F}, {-0.8F, 0.85F}, {0, -1.25F}};
            case REND -> pts = new float[][]{ // 裂
                    {0.7F, -1.2F}, {-0.5F, -0.2F}, {0.5F, 0.2F}, {-0.7F, 1.2F}};
            // Fallback outline for every word without its own case.
            default -> pts = new float[][]{
                    {-1.2F, 0}, {1.2F, 0}, {0.75F, 0.6F}, {0, 0.85F}, {-0.75F, 0.6F},
                    {-1.2F, 0}, {-0.75F, -0.6F}, {0, -0.85F}, {0.75F, -0.6F}, {1.2F, 0}};
        }
        // Points are joined in sequence as an open polyline: n points give n - 1 segments, and a
        // repeated point closes a loop.
        for (int i = 0; i + 1 < pts.length; i++) {
            hud.line(cx + pts[i][0] * scale, cy + pts[i][1] * scale,
                    cx + pts[i + 1][0] * scale, cy + pts[i + 1][1] * scale, 1F, color, alpha);
        }
    }

    /**
     * 把一串龙文画成一行笔段，右端对齐到 {@code left}。
     * 笔段由 {@link DragonGlyphs} 给出，这里只做缩放和平移。
     */
    private static void script(HudPainter hud, String word, float left, float top, float scale,
                               int color, float alpha) {
        DragonGlyphs.Row row = DragonGlyphs.row(word);
        // Horizontal units are 0.8 of the vertical scale. scriptWidth uses the same factor and
        // must stay in step, or the fit test in words measures the wrong width.
        float em = scale * 0.8F;
        float x = left - row.width() * em; // left 是这一行的右边界
        for (float[] segment : row.pieces()) {
            // Glyph y runs upward, so 1 - y flips it into screen space with y = 1 at top. The
            // fifth value of each segment scales the 0.7 base thickness.
            hud.line(x + segment[0] * em, top + (1F - segment[1]) * scale,
                    x + segment[2] * em, top + (1F - segment[3]) * scale,
                    0.7F * segment[4], color, alpha);
        }
    }

    /** {@link #script} 会占掉的宽度，给调用方先量一量够不够。 */
    private static float scriptWidth(String word, float scale) {
        return DragonGlyphs.row(word).width() * scale * 0.8F;
    }

    /**
     * 纸面的字：左边是正文，右边可以挂一段尾字，中间放得下时再画龙文读音。
     *
     * @param reading 龙文的读音；为 null 时不画。
     */
    private static void words(GuiGraphics graphics, Minecraft minecraft, float left, float top,
                              String legible, @Nullable String reading, @Nullable String trailing,
                              int wordColor, int readingColor, float readingAlpha) {
        words(graphics, minecraft, left, top, legible, reading, trailing, wordColor, readingColor,
                readingAlpha, 0F);
    }

    /** 同上，可在右缘再留出 {@code reservedRight} 的空白。 */
    private static void words(GuiGraphics graphics, Minecraft minecraft, float left, float top,
                              String legible, @Nullable String reading, @Nullable String trailing,
                              int wordColor, int readingColor, float readingAlpha, float reservedRight) {
        // With left 122 the text spans 137.2 to 202, 64.8 px, so the legible text gets 64 px minus
        // the trailing width and its 3 px gap.
        float textLeft = left + SEAL * 2F + 4F;
        float textRight = left + WIDE - 1F - reservedRight;
        // The 3 px gap is counted in tail, so trailing drawn at textRight - tail + 3 ends flush
        // with textRight.
        int tail = trailing == null ? 0 : minecraft.f_91062_.m_92895_(trailing) + 3;
        // Legible text is cut to the remaining width, so a long name is truncated rather than
        // running past the paper.
        String cut = minecraft.f_91062_.m_92834_(legible, (int) (textRight - textLeft) - tail);
        graphics.m_280056_(minecraft.f_91062_, cut, (int) textLeft, (int) top + 3, 0xFF000000 | wordColor, false);
        if (trailing != null) {
            graphics.m_280056_(minecraft.f_91062_, trailing, (int) textRight - tail + 3, (int) top + 3,
                    0xFF000000 | readingColor, false);
        }
        // 正文之后剩下的空隙放得下读音才画。
        float budget = textRight - tail - textLeft - minecraft.f_91062_.m_92895_(cut) - 4F;
        // The reading is right-aligned against the trailing text at scale 5.5 and drawn only when
        // it fits the gap after the cut text, with 4 px to spare. Otherwise it is left out.
        if (reading != null && scriptWidth(reading, 5.5F) <= budget) {
            HudPainter hud = HudPainter.begin(graphics, false);
            script(hud, reading, textRight - tail, top + 2F, 5.5F, readingColor, readingAlpha);
            hud.end();
        }
    }

    /** 两到三个词的读音，用空格连起来。 */
    private static String reading(DragonWord subject, DragonWord command, @Nullable DragonWord object) {
        // A null object yields just two readings.
        return subject.reading + " " + command.reading + (object == null ? "" : " " + object.reading);
    }

    /**
     * 整言一行。空位画一圈断开的灰环，静止的按一天中的时刻画封蜡，
     * 正在生效的画一圈发光的环；第一个生效的整言还会挂上触发键。
     */
    private static void scar(GuiGraphics graphics, Minecraft minecraft, int index, int left, int top,
                             float partialTick) {
        DragonWord[] verse = DragonCastClient.scar(index);
        boolean still = DragonCastClient.scarStill(index);
        // A slot is active when it has a verse that is not still.
        boolean borrowed = verse != null && !still;
        boolean transfixed = borrowed;
        // Becomes true only for an active slot when every earlier slot is empty or still, that is,
        // the first active slot.
        for (int other = 0; other < index && transfixed; other++) {
            transfixed = DragonCastClient.scar(other) == null || DragonCastClient.scarStill(other);
        }
        float cx = left + SEAL + 1F;
        float cy = top + ROW / 2F;
        // 3.6 秒一周的呼吸亮度
        float pulse = 0.5F + 0.5F * (float) Math.sin(
                (System.currentTimeMillis() % 3600L) / 3600.0 * Math.PI * 2);
        HudPainter hud = HudPainter.begin(graphics, false);
        plate(hud, left, top, 1F);
        headLine(hud, left, top, borrowed ? HOT : EMBER, borrowed ? 0.75F : 0.35F);
        if (verse == null) {
            // Eight arcs of PI/4 each, trimmed by 0.12 rad at both ends to leave gaps.
            for (int sector = 0; sector < 8; sector++) {
                hud.ring(cx, cy, SEAL, 0.8F,
                        sector * Math.PI / 4 + 0.12, (sector + 1) * Math.PI / 4 - 0.12,
                        ASH, 0.55F);
            }
        } else if (still) {
            // Day time modulo 24000 as a fraction: 6000 gives a quarter ring.
            seal(hud, cx, cy, Math.floorMod(minecraft.f_91073_.m_46468_(), 24000L) / 24000.0F, ASH, 0.8F, 0F);
        } else {
            hud.glow(cx, cy, SEAL + 4F + pulse * 2F, HOT, 0.22F + 0.2F * pulse);
            hud.circle(cx, cy, SEAL, 1.4F, HOT, 0.95F);
        }
        // 蜡上一笔由粗到细的斜划
        int qiang = borrowed ? HudPainter.blend(HOT, 0xFFE0B0, pulse * 0.6F) : verse == null ? ASH : 0x6A6460;
        float sr = 7.8F;
        float l2 = sr * 0.62F, m2 = sr * 0.20F, n2 = sr * 0.25F, o2 = sr * 0.70F;
        float[] rx = {cx - l2, cx - m2, cx + n2, cx + o2};
        // Four points running from upper left to lower right of the seal centre, with widths
        // tapering from 1.3 to 0.1.
        float[] ry = {cy - sr * 0.78F, cy - sr * 0.22F, cy + sr * 0.30F, cy + sr * 0.80F};
        // 0.5 for an empty slot and 1 otherwise, with the last point at 0.7 of that.
        float ri = verse == null ? 0.5F : 1F;
        hud.stroke(rx, ry, new float[]{1.3F, 1F, 0.6F, 0.1F}, HudPainter.fill(4, qiang),
                new float[]{ri, ri, ri, ri * 0.7F}, 4);
        hud.end();

        String legible = verse == null
                ? I18n.m_118938_("hud.fantasyweapons.dragon_tongue.scar.empty")
                : HeartScar.written(verse[0], verse[1], verse[2]);
        String lock = null;
        if (transfixed) {
            lock = MyModClient.ModKeyBindings.GODFORM_AUTHORITY_KEY.m_90863_().getString();
            // Key names longer than three characters are dropped rather than crowding the text.
            if (lock.length() > 3) {
                lock = null; // 键名太长放不下
            }
        }
        // An empty slot gets no reading. Active slots use bone text and hot reading, others ash
        // for both.
        words(graphics, minecraft, left, top, legible, verse == null ? null : reading(verse[0], verse[1], verse[2]),
                lock, borrowed ? BONE : ASH, borrowed ? HOT : ASH, borrowed ? 0.9F : 0.5F);
    }

    /** 护盾类状态一行，封蜡按比例显示剩余量。 */
    private static void kept(GuiGraphics graphics, Minecraft minecraft, int left, int top,
                             String legible, @Nullable String reading, String trailing, float fraction) {
        float cx = left + SEAL + 1F;
        float cy = top + ROW / 2F;
        HudPainter hud = HudPainter.begin(graphics, false);
        plate(hud, left, top, 1F);
        headLine(hud, left, top, SCALE, 0.5F);
        // Heat is always 0 here, so guard rows never glow.
        seal(hud, cx, cy, fraction, SCALE, 0.95F, 0F);
        // Every guard row shows the WARD glyph regardless of its kind.
        sign(hud, cx, cy, DragonWord.WARD, BONE, 0.9F);
        hud.end();
        words(graphics, minecraft, left, top, legible, reading, trailing, BONE, SCALE, 0.7F);
    }

    /** 一道挂着的命令。 */
    private static void order(GuiGraphics graphics, Minecraft minecraft, DragonCastClient.Held held, int left, int top,
                              float partialTick) {
        DragonOrder order = held.order();
        String legible = order.object.glyph + "，" + order.command.glyph;
        // 挂在别人身上的命令，在后面写上持有者的名字。
        Entity bearer = held.bearerId() >= 0 && minecraft.f_91073_ != null
                ? minecraft.f_91073_.m_6815_(held.bearerId()) : null;
        // A row counts as lent only when the entity was found and differs from the one in
        // minecraft.f_91074_.
        boolean lent = bearer != null && bearer != minecraft.f_91074_;
        if (lent) {
            legible = legible + "·" + bearer.m_7755_().getString();
        }
        // The cast to float avoids integer division, so 3 of 8 energy gives 0.375 instead of 0.
        float fraction = Mth.m_14036_((float) held.energy() / order.energy, 0F, 1F);
        float heat = DragonCastClient.spentHeat(held, partialTick);
        float cx = left + SEAL + 1F;
        float cy = top + ROW / 2F;
        HudPainter hud = HudPainter.begin(graphics, false);
        plate(hud, left, top, 1F);
        headLine(hud, left, top, EMBER, 0.6F);
        seal(hud, cx, cy, fraction, HOT, 0.95F, heat);
        sign(hud, cx, cy, order.command, BONE, 0.92F);
        // 纸右下角的竖线：持有数每四个一道，免费的命令不画。
        int tallies = held.free() ? 0 : DragonCastClient.held(order) / 4;
        for (int slot = 0; slot < tallies; slot++) {
            float dx = left + WIDE - 3 - slot * 2.6F;
            hud.line(dx, top + ROW - 1F, dx, top + ROW - 3.6F, 1F, EMBER, 0.95F, EMBER, 0.55F);
        }
        hud.end();

        // 写了持有者名字的行不再画读音。
        String reading = lent ? null : reading(order.object, order.command, null);
        words(graphics, minecraft, left, top, legible, reading, null, BONE, EMBER, 0.85F);
    }
}
