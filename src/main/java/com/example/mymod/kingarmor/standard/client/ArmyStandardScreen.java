/*
 * Draws and runs a centred army-standard panel. With no active legion it offers two summon-mode
 * tabs and three legion-type cards, each with an animated banner; with an active legion it shows
 * one large banner plus the current type, mode and command. The box helpers modeBox, cardBox and
 * buttonBox rebuild their geometry from the current screen size, and the render pass and the click
 * handler call the same helpers, so what is drawn matches what can be hit. Rendering paints every
 * shape through one HudPainter between begin and end, then draws the text and tooltips. Tab and
 * card clicks only change the local selection; server actions go through send, which packs the
 * selected type and mode and then calls m_7379_.
 */
package com.example.mymod.kingarmor.standard.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.standard.ArmyStandardAction;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.networking.ArmyStandardActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public final class ArmyStandardScreen extends Screen {
    /**
     * These are upper bounds only: panelWidth() and panelHeight() shrink the panel to the screen
     * size minus 16 when that is smaller.
     */
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 218;
    /**
     * These are card caps; cardWidth() and cardHeight() can shrink cards down to floors of 34 by
     * 40.
     */
    private static final int CARD_WIDTH = 72;
    private static final int CARD_HEIGHT = 82;
    private static final int CARD_GAP = 12;
    /**
     * The two mode tabs touch with no gap, so together they span 156 pixels, centred in the panel.
     */
    private static final int MODE_WIDTH = 78;
    private static final int MODE_HEIGHT = 18;

    /**
     * This order sets the left-to-right card order and the index cardBox uses; CLOTH is indexed
     * separately, by the type's ordinal.
     */
    private static final List<LegionType> TYPES = List.of(
            LegionType.JINJUN, LegionType.YUESHEN, LegionType.HUGUAN);

    private static final List<ArmyStandardSummonMode> MODES = List.of(
            ArmyStandardSummonMode.LEGION, ArmyStandardSummonMode.CHAMPION);

    /**
     * These colours are RGB with no alpha byte; the shape calls take their opacity as a separate
     * argument.
     */
    private static final int INK = 0x120D0E;
    private static final int PANEL = 0x19131A;
    private static final int PANEL_RIM = 0x3E302E;
    private static final int TEXT = 0xECE2D2;
    private static final int MUTED = 0x9C9284;
    private static final int DIM = 0x6E6560;
    private static final int GOLD = 0xD9A646;
    private static final int PALE_GOLD = 0xE9D5A6;
    private static final int EMBER = 0xD76B5B;

    /** Cloth palette per legion: {deep shade, mid, bright}. */
    private static final int[][] CLOTH = {
            {0x9A6418, 0xD9A23C, 0xFFE6A6},
            {0x3C2C7A, 0x6B55C8, 0xE6DCFF},
            {0x8A2A1E, 0xC2503A, 0xFFD9CC}
    };

    /**
     * Fixed for the screen's lifetime. True gives the status layout and a dismiss button; false
     * gives the tabs, the cards and a summon button.
     */
    private final boolean activeLegion;
    /**
     * Remaining cooldown in ticks. It is only displayed and used to grey out summon; nothing here
     * counts it down.
     */
    private final int cooldownTicks;
    private LegionType selectedType;
    private ArmyStandardSummonMode selectedMode;
    private LegionCommand selectedCommand;
    /**
     * Counts calls of m_86600_. render adds partialTick to it, so the banner waves move smoothly
     * between counts.
     */
    private int ticks;

    public ArmyStandardScreen(boolean activeLegion, String selectedType, ArmyStandardSummonMode selectedMode, String selectedCommand, int cooldownTicks) {
        super(Component.m_237115_("gui.fantasyweapons.army_standard.title"));
        this.activeLegion = activeLegion;
        // Negative input is clamped to 0, so the cooldown line and the blocked-summon state only
        // appear for positive values.
        this.cooldownTicks = Math.max(0, cooldownTicks);
        // The type and the command arrive as string ids and are resolved through fromId; the mode
        // is stored exactly as passed.
        this.selectedType = LegionType.fromId(selectedType);
        this.selectedMode = selectedMode;
        this.selectedCommand = LegionCommand.fromId(selectedCommand);
    }

    @Override
    public void m_86600_() {
        ticks++;
    }

    /**
     * Centres the panel within f_96543_. Example: 400 wide gives a 320 panel and left = 40.
     */
    private int left() {
        return (this.f_96543_ - panelWidth()) / 2;
    }

    private int top() {
        return (this.f_96544_ - panelHeight()) / 2;
    }

    /**
     * The three bottom buttons share the width left after a 20-pixel inset on each side and two
     * 6-pixel gaps. Example: a 320 panel gives (320-40-12)/3 = 89 wide, with x offsets 20, 115 and
     * 210, each 20 high and 48 above the panel bottom.
     */
    private int[] buttonBox(int index) {
        int panelWidth = panelWidth();
        int gap = 6;
        int width = (panelWidth - 40 - gap * 2) / 3;
        int x = left() + 20 + index * (width + gap);
        int y = top() + panelHeight() - 48;
        return new int[] {x, y, width, 20};
    }

    private int[] modeBox(int index) {
        // Example: a 320 panel gives tabs at left+82 and left+160, 38 pixels below the top.
        int x = left() + (panelWidth() - MODE_WIDTH * 2) / 2 + index * MODE_WIDTH;
        return new int[] {x, top() + 38, MODE_WIDTH, MODE_HEIGHT};
    }

    private int[] cardBox(int index) {
        int panelWidth = panelWidth();
        int cardWidth = cardWidth(panelWidth);
        int cardHeight = cardHeight(panelHeight());
        // The row of cards plus its gaps is centred. Example: three 72-wide cards with two
        // 12-pixel gaps are 240 wide, so the first card starts at left+40 and the next ones follow
        // every 84 pixels.
        int first = left() + (panelWidth - (cardWidth * TYPES.size() + CARD_GAP * (TYPES.size() - 1))) / 2;
        return new int[] {first + index * (cardWidth + CARD_GAP), top() + 68, cardWidth, cardHeight};
    }

    private static boolean inside(int[] box, double mouseX, double mouseY) {
        // The box is half-open: a point on the right or bottom edge lies outside, so adjacent
        // boxes never both report a hit.
        return mouseX >= box[0] && mouseX < box[0] + box[2] && mouseY >= box[1] && mouseY < box[1] + box[3];
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = left();
        int top = top();
        // Fractional animation time that drives the wave offsets in clothAt and fold.
        float time = ticks + partialTick;
        HudPainter painter = HudPainter.begin(graphics, false);

        panel(painter, left, top, panelWidth, panelHeight);
        float cx = this.f_96543_ / 2.0F;
        // The gold divider under the title stops 6 pixels either side of the centre diamond. The
        // alphas go 0 to 0.7 on the left and 0.7 to 0 on the right.
        painter.rectH(left + 24, top + 30, cx - 6.0F, top + 30.8F, GOLD, 0.0F, GOLD, 0.7F);
        painter.rectH(cx + 6.0F, top + 30, left + panelWidth - 24, top + 30.8F, GOLD, 0.7F, GOLD, 0.0F);
        painter.diamond(cx, top + 30.4F, 2.2F, 2.2F, 0.0, GOLD, 0.9F);

        // Status layout: a single larger banner of the current type, always drawn with full wave
        // and full alpha.
        if (activeLegion) {
            banner(painter, cx, top + 46, 26.0F, 54.0F, selectedType, time, true, 1.0F);
        } else {
            for (int i = 0; i < MODES.size(); i++) {
                tab(painter, modeBox(i), MODES.get(i) == selectedMode, inside(modeBox(i), mouseX, mouseY));
            }
            for (int i = 0; i < TYPES.size(); i++) {
                card(painter, cardBox(i), TYPES.get(i), time, mouseX, mouseY);
            }
        }
        // The three command buttons are drawn in both layouts; only their labels and colours
        // change with activeLegion.
        for (int i = 0; i < 3; i++) {
            button(painter, buttonBox(i), i, mouseX, mouseY);
        }
        // All text below is drawn after painter.end(), so labels and tooltips come after the
        // shapes they sit on.
        painter.end();

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 13, PALE_GOLD);
        if (activeLegion) {
            graphics.m_280653_(this.f_96547_, typeName(selectedType), this.f_96543_ / 2, top + 116, 0xFFDE87);
            graphics.m_280653_(this.f_96547_, modeName(selectedMode), this.f_96543_ / 2, top + 129, TEXT);
            graphics.m_280653_(this.f_96547_, selectedCommand.displayName(), this.f_96543_ / 2, top + 141, MUTED);
        } else {
            for (int i = 0; i < MODES.size(); i++) {
                int[] box = modeBox(i);
                boolean selected = MODES.get(i) == selectedMode;
                graphics.m_280653_(this.f_96547_, modeName(MODES.get(i)), box[0] + box[2] / 2, box[1] + 5,
                        selected ? 0xFFDE87 : MUTED);
            }
            for (int i = 0; i < TYPES.size(); i++) {
                int[] box = cardBox(i);
                boolean selected = TYPES.get(i) == selectedType;
                // Compact cards (under 64 high) place the label 11 pixels above the bottom instead
                // of 14, matching the taller flag that card() gives them.
                int labelY = box[1] + box[3] - (box[3] < 64 ? 11 : 14);
                graphics.m_280653_(this.f_96547_, typeName(TYPES.get(i)), box[0] + box[2] / 2, labelY,
                        selected ? 0xFFDE87 : TEXT);
            }
        }
        for (int i = 0; i < 3; i++) {
            int[] box = buttonBox(i);
            boolean disabled = disabled(i);
            // A disabled escort or hold button is the current command and gets the highlight
            // colour. A disabled third button means summon is blocked, so it is dimmed.
            graphics.m_280653_(this.f_96547_, buttonLabel(i), box[0] + box[2] / 2, box[1] + 6,
                    disabled && i < 2 ? 0xFFDE87 : (disabled ? DIM : TEXT));
        }
        if (cooldownTicks > 0) {
            // Ticks are rounded up to whole seconds at 20 per second. For example, 21 ticks shows
            // 2, 20 shows 1 and 1 shows 1.
            graphics.m_280653_(this.f_96547_, Component.m_237110_(
                    "gui.fantasyweapons.army_standard.cooldown", (cooldownTicks + 19) / 20), this.f_96543_ / 2, top + panelHeight - 20, EMBER);
        }
        // Tooltips are only drawn over the tabs and cards in the picker layout, because only that
        // layout draws them.
        if (!activeLegion) {
            for (int i = 0; i < MODES.size(); i++) {
                if (inside(modeBox(i), mouseX, mouseY)) {
                    graphics.m_280557_(this.f_96547_, Component.m_237115_(
                            "gui.fantasyweapons.army_standard.mode." + MODES.get(i).id() + ".tooltip"), mouseX, mouseY);
                }
            }
            for (int i = 0; i < TYPES.size(); i++) {
                if (inside(cardBox(i), mouseX, mouseY)) {
                    graphics.m_280557_(this.f_96547_, typeName(TYPES.get(i)), mouseX, mouseY);
                }
            }
        }
        // Only the escort and hold buttons have tooltips; the third button has none.
        if (inside(buttonBox(0), mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.army_standard.escort.tooltip"), mouseX, mouseY);
        }
        if (inside(buttonBox(1), mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.army_standard.hold.tooltip"), mouseX, mouseY);
        }
    }

    private static void panel(HudPainter painter, float x, float y, float width, float height) {
        painter.rect(x, y, x + width, y + height, PANEL, 0.96F);
        painter.rect(x + 3.0F, y + 3.0F, x + width - 3.0F, y + height - 3.0F, INK, 0.5F);
        rim(painter, x + 0.5F, y + 0.5F, x + width - 0.5F, y + height - 0.5F, 1.0F, GOLD, 0.95F);
        rim(painter, x + 3.5F, y + 3.5F, x + width - 3.5F, y + height - 3.5F, 0.6F, PANEL_RIM, 1.0F);
        // corner calipers in gold
        for (float[] corner : new float[][] {{x, y, 1, 1}, {x + width, y, -1, 1}, {x, y + height, 1, -1}, {x + width, y + height, -1, -1}}) {
            // The sign pair points each corner inward, so two legs run from 6 to 16 pixels in
            // along both edges and meet at the small diamond 6 pixels in.
            painter.line(corner[0] + corner[2] * 6.0F, corner[1] + corner[3] * 6.0F,
                    corner[0] + corner[2] * 16.0F, corner[1] + corner[3] * 6.0F, 0.8F, GOLD, 0.8F);
            painter.line(corner[0] + corner[2] * 6.0F, corner[1] + corner[3] * 6.0F,
                    corner[0] + corner[2] * 6.0F, corner[1] + corner[3] * 16.0F, 0.8F, GOLD, 0.8F);
            painter.diamond(corner[0] + corner[2] * 6.0F, corner[1] + corner[3] * 6.0F, 1.6F, 1.6F, 0.0, PALE_GOLD, 0.9F);
        }
    }

    private static void rim(HudPainter painter, float x1, float y1, float x2, float y2, float width, int color, float alpha) {
        // Draws the four sides in order to close the rectangle. Callers inset by 0.5 so the line
        // sits just inside the box.
        painter.line(x1, y1, x2, y1, width, color, alpha);
        painter.line(x2, y1, x2, y2, width, color, alpha);
        painter.line(x2, y2, x1, y2, width, color, alpha);
        painter.line(x1, y2, x1, y1, width, color, alpha);
    }

    private static void tab(HudPainter painter, int[] box, boolean active, boolean hovered) {
        // The fill is picked by priority: active first, then hovered, then the default ink. Only
        // the active tab gets the bright gold underline.
        painter.rect(box[0], box[1], box[0] + box[2], box[1] + box[3], active ? 0x2A2016 : (hovered ? 0x221B1C : INK), 0.9F);
        if (active) {
            painter.rectH(box[0] + 6, box[1] + box[3] - 2, box[0] + box[2] - 6, box[1] + box[3] - 1, GOLD, 0.2F, GOLD, 0.2F);
            painter.line(box[0] + 10, box[1] + box[3] - 1.5F, box[0] + box[2] - 10, box[1] + box[3] - 1.5F, 1.0F, GOLD, 1.0F);
        } else {
            painter.line(box[0] + 10, box[1] + box[3] - 1.5F, box[0] + box[2] - 10, box[1] + box[3] - 1.5F, 0.5F, PANEL_RIM, hovered ? 1.0F : 0.7F);
        }
    }

    private void card(HudPainter painter, int[] box, LegionType type, float time, int mouseX, int mouseY) {
        boolean selected = type == selectedType;
        boolean hovered = inside(box, mouseX, mouseY);
        painter.rect(box[0], box[1], box[0] + box[2], box[1] + box[3],
                selected ? 0x241B15 : (hovered ? 0x1F1819 : INK), 0.85F);
        rim(painter, box[0] + 0.5F, box[1] + 0.5F, box[0] + box[2] - 0.5F, box[1] + box[3] - 0.5F,
                selected ? 1.0F : 0.6F, selected ? GOLD : (hovered ? 0x8E7950 : PANEL_RIM), 1.0F);
        // The compact test uses the same 64 threshold as the label placement in render.
        boolean compact = box[3] < 64;
        // Example: a full 72x82 card gives a flag 46 high and min(50, 27.6) = 27.6 wide, so height
        // usually limits width.
        float flagHeight = compact ? box[3] - 24 : box[3] - 36;
        float flagWidth = Math.min(box[2] - 22, flagHeight * 0.6F);
        // Unselected cards rise 1.5 pixels on hover. The selected card stays put and uses full
        // alpha where the others use 0.85.
        float lift = hovered && !selected ? -1.5F : 0.0F;
        banner(painter, box[0] + box[2] / 2.0F, box[1] + 7 + lift, flagWidth, flagHeight, type, time, selected, selected ? 1.0F : 0.85F);
    }

    // ---------- banner rendering ----------

    private static void banner(HudPainter painter, float cx, float cy, float flagWidth, float flagHeight,
            LegionType type, float time, boolean selected, float alpha) {
        // The palette row follows LegionType's declaration order through ordinal().
        int[] cloth = CLOTH[type.ordinal()];
        float hoist = flagWidth / 2.0F;
        // staff + ball finial
        painter.line(cx - hoist - 4.0F, cy, cx + hoist + 4.0F, cy, 1.6F, GOLD, alpha);
        painter.disc(cx - hoist - 4.5F, cy, 1.4F, PALE_GOLD, alpha);
        painter.disc(cx + hoist + 4.5F, cy, 1.4F, PALE_GOLD, alpha);

        // The cloth is split into 8 columns across by 10 rows down, 80 quads in all. Each quad
        // reads its four corners from clothAt, so neighbouring quads share edges.
        int me = 8;
        int mv = 10;
        // An unselected banner sways at a quarter of the selected amplitude in both position and
        // shading.
        float wave = selected ? 1.0F : 0.25F;
        // shaded cloth grid
        for (int i = 0; i < me; i++) {
            float u0 = (float) i / me;
            float u1 = (float) (i + 1) / me;
            for (int j = 0; j < mv; j++) {
                float v0 = (float) j / mv;
                float v1 = (float) (j + 1) / mv;
                float[] p00 = clothAt(cx, cy, flagWidth, flagHeight, u0, v0, time, wave);
                float[] p10 = clothAt(cx, cy, flagWidth, flagHeight, u1, v0, time, wave);
                float[] p11 = clothAt(cx, cy, flagWidth, flagHeight, u1, v1, time, wave);
                float[] p01 = clothAt(cx, cy, flagWidth, flagHeight, u0, v1, time, wave);
                // shade: belly of the wave lit, fly edge shadowed
                float shade0 = 0.55F + 0.45F * Mth.m_14089_((u0 - 0.5F) * (float) Math.PI) + fold(u0, v0, time, wave);
                float shade1 = 0.55F + 0.45F * Mth.m_14089_((u1 - 0.5F) * (float) Math.PI) + fold(u1, v1, time, wave);
                // The shade minus 0.5 is clamped into 0..1 as the blend factor from deep to mid
                // cloth. Any shade at or below 0.5 gives pure deep shade.
                int c0 = HudPainter.blend(cloth[0], cloth[1], Mth.m_14036_(shade0 - 0.5F, 0.0F, 1.0F));
                int c1 = HudPainter.blend(cloth[0], cloth[1], Mth.m_14036_(shade1 - 0.5F, 0.0F, 1.0F));
                // The left corners take c0 and the right corners take c1, so colour varies only
                // across u within a quad.
                painter.quad(p00[0], p00[1], c0, alpha, p10[0], p10[1], c1, alpha,
                        p11[0], p11[1], c1, alpha, p01[0], p01[1], c0, alpha);
            }
        }
        // swallow-tail (hanging edge)
        float[] hoistTop = clothAt(cx, cy, flagWidth, flagHeight, 0.0F, 1.0F, time, wave);
        float[] flyTop = clothAt(cx, cy, flagWidth, flagHeight, 1.0F, 1.0F, time, wave);
        float[] tailTip = clothAt(cx, cy, flagWidth, flagHeight, 0.5F, 1.0F, time, wave);
        // The tail hangs 16% of the flag height below the bottom edge. For a 46-high flag that is
        // 7.36 pixels.
        float tailDepth = flagHeight * 0.16F;
        painter.tri(hoistTop[0], hoistTop[1], cloth[0], alpha, tailTip[0], tailTip[1], cloth[0], alpha,
                hoistTop[0], hoistTop[1] + tailDepth, cloth[0], alpha);
        painter.tri(tailTip[0], tailTip[1], cloth[0], alpha, flyTop[0], flyTop[1], cloth[0], alpha,
                flyTop[0], flyTop[1] + tailDepth, cloth[0], alpha);
        // This fill runs from the hoist-side tail corner to the tail tip. Its last vertex is given
        // alpha 0, so it fades toward the point just under the tip.
        painter.tri(hoistTop[0], hoistTop[1] + tailDepth, cloth[0], alpha,
                tailTip[0], tailTip[1], cloth[0], alpha,
                tailTip[0], tailTip[1] + tailDepth * 0.35F, cloth[0], 0.0F);

        // cloth outline
        int outlineCount = mv + 1 + 2;
        float[] labelX = new float[outlineCount];
        float[] labelY = new float[outlineCount];
        float[] sideX = new float[outlineCount];
        float[] sideY = new float[outlineCount];
        // Samples u = 0 into label arrays and u = 1 into side arrays, top to bottom, at the same v
        // steps as the grid rows.
        for (int j = 0; j <= mv; j++) {
            float[] left = clothAt(cx, cy, flagWidth, flagHeight, 0.0F, (float) j / mv, time, wave);
            float[] right = clothAt(cx, cy, flagWidth, flagHeight, 1.0F, (float) j / mv, time, wave);
            labelX[j] = left[0];
            labelY[j] = left[1];
            sideX[j] = right[0];
            sideY[j] = right[1];
        }
        // The tail points are appended after the last edge sample: first the outer tail corner,
        // then the point 0.35 tail depth below the tip.
        labelX[mv + 1] = hoistTop[0];
        labelY[mv + 1] = hoistTop[1] + tailDepth;
        labelX[mv + 2] = tailTip[0];
        labelY[mv + 2] = tailTip[1] + tailDepth * 0.35F;
        sideX[mv + 1] = flyTop[0];
        sideY[mv + 1] = flyTop[1] + tailDepth;
        sideX[mv + 2] = tailTip[0];
        sideY[mv + 2] = tailTip[1] + tailDepth * 0.35F;
        painter.stroke(labelX, labelY, HudPainter.fill(outlineCount, 0.5F), HudPainter.fill(outlineCount, GOLD), HudPainter.fill(outlineCount, alpha), outlineCount);
        painter.stroke(sideX, sideY, HudPainter.fill(outlineCount, 0.5F), HudPainter.fill(outlineCount, GOLD), HudPainter.fill(outlineCount, alpha), outlineCount);

        // faction sign in the cloth
        float[] signAnchor = clothAt(cx, cy, flagWidth, flagHeight, 0.5F, 0.42F, time, wave);
        // The emblem is 22% of the smaller flag side and centred at 42% down the cloth, so it
        // follows the wave. Example: a 27.6-wide flag gives a size of about 6.1.
        sign(painter, signAnchor[0], signAnchor[1], Math.min(flagWidth, flagHeight) * 0.22F, type, cloth, alpha);
    }

    private static float[] clothAt(float cx, float cy, float flagWidth, float flagHeight,
            float u, float v, float time, float wave) {
        // The sway offsets are multiplied by v. The top row (v = 0) is never displaced and stays
        // fixed 1.5 pixels under the staff, while the bottom edge moves most: up to 1.4 pixels
        // sideways and 0.6 vertically when wave is 1.
        float x = cx - flagWidth / 2.0F + u * flagWidth + Mth.m_14031_(time * 0.12F + v * 4.5F) * 1.4F * v * wave;
        float y = cy + 1.5F + v * flagHeight + Mth.m_14031_(time * 0.1F + u * 5.0F) * 0.6F * v * wave;
        return new float[] {x, y};
    }

    private static float fold(float u, float v, float time, float wave) {
        // Uses the same time and v phase as the horizontal sway in clothAt, plus a u term. Its
        // amplitude of 0.18 also scales by v and wave, so the top row is never extra shaded.
        return 0.18F * Mth.m_14031_(time * 0.12F + v * 4.5F + u * 2.0F) * v * wave;
    }

    /** Per-legion emblem painted on the flag face, in the bright cloth colour. */
    private static void sign(HudPainter painter, float cx, float cy, float size, LegionType type, int[] cloth, float alpha) {
        // Every emblem is drawn mainly in the palette's third, brightest entry.
        int bright = cloth[2];
        switch (type) {
            case JINJUN -> {
                // wheel
                painter.disc(cx, cy, size * 0.5F, bright, alpha);
                // Twelve spokes, one every 30 degrees, start at 0.7 of size and alternate outer
                // lengths of 1.05 and 0.9. Stroke width never drops below 0.6.
                for (int i = 0; i < 12; i++) {
                    double a = Math.PI * 2 * i / 12.0;
                    painter.radial(cx, cy, a, size * 0.7F, size * (i % 2 == 0 ? 1.05F : 0.9F),
                            Math.max(0.6F, size * 0.12F), bright, alpha * 0.95F);
                }
            }
            case YUESHEN -> {
                // crescent
                painter.disc(cx, cy, size * 0.85F, bright, alpha);
                // The second disc is offset up and right and coloured close to the shaded cloth,
                // leaving a crescent of the first disc visible.
                painter.disc(cx + size * 0.38F, cy - size * 0.2F, size * 0.72F, HudPainter.blend(cloth[0], cloth[1], 0.45F), alpha);
                painter.star(cx + size * 0.55F, cy + size * 0.45F, 4, size * 0.28F, size * 0.08F, 0.0, bright, alpha);
            }
            // Covers HUGUAN and any type without its own case.
            default -> {
                painter.diamond(cx, cy, size * 1.0F, size * 0.45F, 0.0, bright, alpha);
                painter.diamond(cx, cy, size * 0.32F, size * 0.32F, 0.0, 0xB0201A, alpha);
                painter.line(cx - size * 1.1F, cy - size * 0.55F, cx - size * 0.5F, cy - size * 0.3F, Math.max(0.5F, size * 0.1F), bright, alpha);
                painter.line(cx + size * 1.1F, cy - size * 0.55F, cx + size * 0.5F, cy - size * 0.3F, Math.max(0.5F, size * 0.1F), bright, alpha);
            }
        }
    }

    /**
     * For index 0 or 1, true means that command is already selected. For index 2, true only while
     * there is no active legion and the cooldown is positive.
     */
    private boolean disabled(int index) {
        if (index == 0) return selectedCommand == LegionCommand.ESCORT;
        if (index == 1) return selectedCommand == LegionCommand.HOLD;
        return !activeLegion && cooldownTicks > 0;
    }

    /**
     * The third button reads dismiss with an active legion and summon otherwise.
     */
    private Component buttonLabel(int index) {
        if (index == 0) return Component.m_237115_("message.fantasyweapons.legion.command.escort");
        if (index == 1) return Component.m_237115_("message.fantasyweapons.legion.command.hold");
        return Component.m_237115_(activeLegion
                ? "gui.fantasyweapons.army_standard.dismiss"
                : "gui.fantasyweapons.army_standard.summon");
    }

    private void button(HudPainter painter, int[] box, int index, int mouseX, int mouseY) {
        boolean hovered = inside(box, mouseX, mouseY);
        // a command button is "disabled" when it is the current command, i.e. shown as chosen
        boolean chosenCommand = index < 2 && disabled(index);
        boolean summonBlocked = index == 2 && disabled(index);
        boolean summon = index == 2;
        // The fill is picked by priority: chosen command, then an available summon or dismiss
        // (reddish when dismissing), then plain ink.
        int fill = chosenCommand ? 0x2E2317 : (summon && !summonBlocked ? (activeLegion ? 0x2A1615 : 0x2A2016) : INK);
        // Hover brightens the button only when it is neither the chosen command nor a blocked
        // summon.
        if (hovered && !chosenCommand && !summonBlocked) fill = HudPainter.blend(fill, 0x3A2C22, 0.6F);
        painter.rect(box[0], box[1], box[0] + box[2], box[1] + box[3], fill, 0.95F);
        int rimColor = chosenCommand
                ? GOLD
                : (summonBlocked ? PANEL_RIM : (summon ? (activeLegion ? EMBER : GOLD) : (hovered ? 0x8E7950 : PANEL_RIM)));
        rim(painter, box[0] + 0.5F, box[1] + 0.5F, box[0] + box[2] - 0.5F, box[1] + box[3] - 0.5F,
                chosenCommand || summon ? 0.9F : 0.6F, rimColor, 1.0F);
        if (chosenCommand) {
            painter.line(box[0] + 8, box[1] + box[3] - 3, box[0] + box[2] - 8, box[1] + box[3] - 3, 0.8F, GOLD, 0.9F);
        }
        if (summon && !summonBlocked) {
            float mid = box[1] + box[3] / 2.0F;
            painter.diamond(box[0] + 9, mid, 1.6F, 1.6F, 0.0, activeLegion ? EMBER : GOLD, 0.9F);
            painter.diamond(box[0] + box[2] - 9, mid, 1.6F, 1.6F, 0.0, activeLegion ? EMBER : GOLD, 0.9F);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; everything else, including misses, is passed to the
        // superclass.
        if (button == 0) {
            // Tab and card clicks change local state only and return at once, without sending or
            // closing.
            if (!activeLegion) {
                for (int i = 0; i < MODES.size(); i++) {
                    if (inside(modeBox(i), mouseX, mouseY)) {
                        selectedMode = MODES.get(i);
                        playSelectionSound();
                        return true;
                    }
                }
                for (int i = 0; i < TYPES.size(); i++) {
                    if (inside(cardBox(i), mouseX, mouseY)) {
                        selectedType = TYPES.get(i);
                        playSelectionSound();
                        return true;
                    }
                }
            }
            // The current command is ignored on click, so clicking it again neither resends nor
            // closes.
            if (inside(buttonBox(0), mouseX, mouseY) && !disabled(0)) {
                playSelectionSound();
                selectCommand(LegionCommand.ESCORT);
                return true;
            }
            if (inside(buttonBox(1), mouseX, mouseY) && !disabled(1)) {
                playSelectionSound();
                selectCommand(LegionCommand.HOLD);
                return true;
            }
            // With an active legion this dismisses. Otherwise it summons with the locally chosen
            // command, and anything other than HOLD summons as escort.
            if (inside(buttonBox(2), mouseX, mouseY)) {
                playSelectionSound();
                if (activeLegion) {
                    send(ArmyStandardAction.DISMISS);
                } else {
                    send(selectedCommand == LegionCommand.HOLD
                            ? ArmyStandardAction.SUMMON_HOLD
                            : ArmyStandardAction.SUMMON_ESCORT);
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Without an active legion the command is only remembered for the later summon. With one, it
     * is sent at once, which also goes through m_7379_.
     */
    private void selectCommand(LegionCommand command) {
        selectedCommand = command;
        if (activeLegion) {
            send(command == LegionCommand.HOLD ? ArmyStandardAction.HOLD : ArmyStandardAction.ESCORT);
        }
    }

    private void send(ArmyStandardAction action) {
        // The packet carries the action, the selected type and the selected mode but not the
        // command; the command is encoded in the action itself.
        ModMessages.sendToServer(new ArmyStandardActionPacket(action, selectedType, selectedMode));
        this.m_7379_();
    }

    private void playSelectionSound() {
        // The sound is skipped when either f_96541_ or its f_91074_ is null.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12490_.get(), 0.7F, 1.2F);
        }
    }

    /**
     * Builds a translation key from the type's id, the same scheme that modeName uses for modes.
     */
    private static Component typeName(LegionType type) {
        return Component.m_237115_("gui.fantasyweapons.army_standard.type." + type.id());
    }

    private static Component modeName(ArmyStandardSummonMode mode) {
        return Component.m_237115_("gui.fantasyweapons.army_standard.mode." + mode.id());
    }

    private int panelWidth() {
        // Keeps an 8-pixel margin on each side, and the floor of 1 keeps the size positive on tiny
        // screens. Example: 200 wide gives min(320, 184) = 184.
        return Math.min(PANEL_WIDTH, Math.max(1, this.f_96543_ - 16));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(1, this.f_96544_ - 16));
    }

    private static int cardWidth(int panelWidth) {
        // Splits the panel minus 36 pixels and two gaps into thirds, clamped to 34..72. Example: a
        // 184 panel gives 124/3 = 41.
        return Math.min(CARD_WIDTH, Math.max(34, (panelWidth - 36 - CARD_GAP * 2) / 3));
    }

    private static int cardHeight(int panelHeight) {
        // Leaves 124 pixels of the panel for the title, tabs and buttons, clamped to 40..82. A
        // panel under 188 high therefore yields compact cards under 64.
        return Math.min(CARD_HEIGHT, Math.max(40, panelHeight - 124));
    }
}
