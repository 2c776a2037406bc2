/*
 * Draws the paladin vow HUD in two Forge GUI overlays placed around vanilla's health bar. The
 * lower pass records where the hearts sit in heartsTop and paints a glow behind them. The upper
 * pass reads heartsTop to trace a gold frame, then lays out the shield plank. Each pass reads the
 * same per-frame state: the stage from PlayerData, the oath from PaladinOathClient.mine() and a
 * time from PaladinOathClient.now(). Vertical space in the left column is claimed by adding to
 * gui.leftHeight, first by the frame and then by the shield band, so the shields sit above the
 * frame.
 */
package com.example.mymod.Paladin.client;

import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Paladin vow HUD: a glow behind the hearts, a gold frame around them while the vow
 * is active, and a row of shields above the health bar. Drawn in two overlays, one
 * below and one above vanilla's health bar, and reserving room in the left column.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PaladinHud {
    /**
     * Colours are 24-bit RGB with no alpha byte; every HudPainter call passes opacity as a
     * separate argument.
     */
    private static final int GOLD = 0xf2b24a;
    private static final int GOLD_DARK = 0x7a4a14;
    private static final int PALE = 0xfff0cc;
    private static final int CRIMSON = 0xb0242e;
    private static final int CRIMSON_DEEP = 0x5c0c14;
    private static final int EMBER = 0xc0461a;
    private static final int BLACK = 0x120707;
    private static final int SOCKET = 0x1e0e0e;
    private static final int STONE = 0x6fe3e6;
    private static final int STONE_DEEP = 0x1f7f8c;
    private static final int WARM = 0xffc870;

    /**
     * Time units the frame takes to trace; 0.8 of it (11.2) is when the crest settles and the
     * bloom and heat glows start.
     */
    private static final float DRAW = 14.0f;
    private static final float BLOOM = 8.0f;
    /**
     * Time units after oath.plungeAt over which the frame fades out and the shield row fades in.
     */
    private static final float LIFT = 10.0f;
    /**
     * OUT widens the frame beyond the hearts on each side, CUT is the corner arc radius and HEAD
     * raises the frame's top edge.
     */
    private static final float OUT = 2.0f;
    private static final float CUT = 2.0f;
    private static final float HEAD = 1.5f;
    private static final int CREST_ROOM = 4;

    /** Horizontal spacing between shield slots. */
    private static final float PITCH = 6.75f;

    /** Shield outline size. */
    private static final float SHIELD_W = 5.4f;
    /**
     * A heater with no inset spans exactly this height above its tip, so a shield standing on the
     * plank reaches plankY - 7.2.
     */
    private static final float SHIELD_H = 7.2f;

    /** Vertical offset of the second shield row. */
    private static final float REAR = 2.4f;

    /** Top of the hearts row, taken from leftHeight in the light pass; NaN when that pass drew nothing. */
    private static float heartsTop = Float.NaN;

    private PaladinHud() {
    }

    /**
     * Registering light below and vow above PLAYER_HEALTH makes light run first each frame, so
     * heartsTop is set before vow reads it.
     */
    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerBelow(VanillaGuiOverlay.PLAYER_HEALTH.id(), "paladin_vow_light", PaladinHud::light);
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "paladin_vow", PaladinHud::vow);
    }

    /**
     * Shared by both passes; light also returns early when BaoshiLifeBridge is active, leaving
     * heartsTop NaN so vow draws the shields but skips the frame.
     */
    private static boolean visible(ForgeGui gui, Minecraft mc) {
        return mc.f_91074_ != null
                && mc.f_91073_ != null
                && !mc.f_91066_.f_92062_
                && gui.shouldDrawSurvivalElements();
    }

    /**
     * Stage 1 gives full opacity, stage 2 fades from 1 toward 0 over LIFT units after plungeAt,
     * and any other stage or a missing oath gives 0.
     */
    private static float frameAlpha(int stage, PaladinOathClient.Oath oath, float now) {
        return stage == 1 ? 1f
                : stage == 2 && oath != null && now - oath.plungeAt < LIFT ? 1f - PaladinOathClient.ease((now - oath.plungeAt) / LIFT) : 0f;
    }

    /** Soft glow behind the hearts, drawn below vanilla's health bar. */
    private static void light(ForgeGui gui, GuiGraphics gg, float pt, int width, int height) {
        // Reset every frame so that an early return here stops vow from framing hearts at a stale
        // position.
        heartsTop = Float.NaN;
        Minecraft mc = Minecraft.m_91087_();
        if (!visible(gui, mc)
                || BaoshiLifeBridge.active(mc.f_91074_)) {
            return;
        }
        // Read before vanilla's health overlay adds its height, so this is the y of the lowest
        // hearts row.
        heartsTop = height - gui.leftHeight;
        PlayerData data = PlayerDataAccess.get(mc.f_91074_).resolve().orElse(null);
        int stage = data == null ? 0 : data.getPaladinStage();
        PaladinOathClient.Oath oath = PaladinOathClient.mine();
        float now = PaladinOathClient.now(mc.f_91073_, pt);
        float frame = frameAlpha(stage, oath, now);
        // The 0.01 cutoff skips drawing a glow too faint to see, the same cutoff frame() uses.
        if (frame <= 0.01f) {
            return;
        }
        // Outside stage 1 the time is pinned at 99, past every ramp, so the glow shows in its
        // settled state while stage 2 fades it out.
        float since = stage == 1 && oath != null ? now - oath.vowAt : 99f;
        // A negative value means vowAt is still ahead of now, so nothing is drawn yet.
        if (since < 0f) {
            return;
        }
        Hearts hearts = Hearts.of(mc.f_91074_, width, heartsTop);
        float draw = PaladinOathClient.ease(since / DRAW);
        // bloom stays 0 until since reaches 11.2, then decays as (1 - spent)² from 0.22 over the
        // next 16 units; keep is a slow pulse around 0.085.
        float spent = Mth.m_14036_((since - DRAW * 0.8f) / 16f, 0f, 1f);
        float bloom = since < DRAW * 0.8f ? 0f : (1f - spent) * (1f - spent) * 0.22f;
        float keep = 0.085f + 0.03f * Mth.m_14031_(now * 0.07f);
        HudPainter p = HudPainter.begin(gg, true);
        // The glow is centred on the hearts and extends 5 units past their half-width and 4 past
        // their half-height.
        p.glow(hearts.cx, (hearts.top + hearts.bottom) / 2f,
                (hearts.x1 - hearts.x0) / 2f + 5f, (hearts.bottom - hearts.top) / 2f + 4f,
                WARM, (keep * draw + bloom) * frame, 0f);
        p.end();
    }

    /**
     * Screen box of the hearts: x0 and x1 are the horizontal edges, top and bottom the vertical
     * edges over all rows, and cx the centre column.
     */
    private record Hearts(float x0, float x1, float top, float bottom, float cx) {
        /**
         * top is the y of the lowest hearts row; extra rows stack upward from it and bottom stays
         * 9 below it.
         */
        static Hearts of(LocalPlayer player, int width, float top) {
            float max = (float) player.m_21133_(Attributes.f_22276_);
            int extra = Mth.m_14165_(player.m_6103_());
            // rowZero is the heart count of the first row from health and the extra amount, kept
            // at least 1; only it sets the width.
            int rowZero = Math.max(1, Mth.m_14165_(max / 2f) + Mth.m_14165_(extra / 2f));
            int rows = Math.max(1, Mth.m_14165_((max + extra) / 2f / 10f));
            // Row spacing shrinks as rows are added but never drops below 3; with 2 rows it is 10,
            // so the box top rises 10 above the given top.
            int spacing = Math.max(10 - (rows - 2), 3);
            int drawn = Mth.m_14045_(rowZero, 1, 10);
            // The row starts 91 left of screen centre and each heart is 8 wide plus one, so 10
            // hearts give x1 = x0 + 81.
            float x0 = width / 2f - 91f;
            float x1 = x0 + drawn * 8 + 1f;
            float bottom = top + 9f;
            return new Hearts(x0, x1, top - (rows - 1) * spacing, bottom, (x0 + x1) / 2f);
        }
    }

    /** Draws the frame around the hearts and the shield row above them. */
    private static void vow(ForgeGui gui, GuiGraphics gg, float pt, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (!visible(gui, mc)) {
            return;
        }
        PlayerData data = PlayerDataAccess.get(mc.f_91074_).resolve().orElse(null);
        int stage = data == null ? 0 : data.getPaladinStage();
        PaladinOathClient.Oath oath = PaladinOathClient.mine();
        float now = PaladinOathClient.now(mc.f_91073_, pt);

        // NaN means the light pass returned early this frame, so there is no heart position to
        // frame.
        if (!Float.isNaN(heartsTop)) {
            // frame() must run before shields(), because it grows gui.leftHeight and shields()
            // positions its band from that value.
            frame(gui, gg, mc.f_91074_, stage, oath, now, width);
        }
        shields(gui, gg, data, stage, oath, now, width, height);
    }

    /** Gold frame traced around the hearts while the vow is active, fading out after the plunge. */
    private static void frame(ForgeGui gui, GuiGraphics gg, LocalPlayer player, int stage,
                              PaladinOathClient.Oath oath, float now, int width) {
        float frame = frameAlpha(stage, oath, now);
        if (frame <= 0.01f) {
            return;
        }
        float trace = stage == 1 && oath != null ? now - oath.vowAt : 99f;
        if (trace < 0f) {
            return;
        }
        // draw ramps over DRAW units from the vow, and settle starts at 11.2 and ramps over the
        // next 8.
        float draw = PaladinOathClient.ease(trace / DRAW);
        float settle = PaladinOathClient.ease((trace - DRAW * 0.8f) / 8f);
        // In stage 2 the frame lifts as it fades, up to 5 units when frame reaches 0.
        float slide = stage == 2 ? (1f - frame) * 5f : 0f;

        // Claims up to 4 extra rows of left-column height, growing with the draw and shrinking
        // with the fade.
        gui.leftHeight += Math.round(4f * Math.min(frame, draw * 2f));

        Hearts hearts = Hearts.of(player, width, heartsTop);
        float x0 = hearts.x0 - OUT;
        float x1 = hearts.x1 + OUT;
        // The frame sits HEAD above the hearts box and 0.6 below it, both shifted up by slide.
        float top = hearts.top - HEAD - slide;
        float bottom = hearts.bottom + 0.6f - slide;
        float cx = hearts.cx;
        float mid = (top + bottom) / 2f;

        // Closed outline with rounded corners, starting and ending at the bottom centre.
        Path path = new Path();
        // The first point has arc length 0, so distances along the path are measured from the
        // bottom centre.
        path.to(cx, bottom);
        path.run(x0 + CUT, bottom);
        // Each arc is centred on a box corner with radius CUT and joins the two runs that stop CUT
        // short of that corner.
        path.arc(x0, bottom, 0.0, -Math.PI / 2.0);
        path.run(x0, top + CUT);
        path.arc(x0, top, Math.PI / 2.0, 0.0);
        path.run(x1 - CUT, top);
        path.arc(x1, top, Math.PI, Math.PI / 2.0);
        path.run(x1, bottom - CUT);
        path.arc(x1, bottom, -Math.PI / 2.0, -Math.PI);
        path.run(cx, bottom);

        int n = path.n;
        // The path ends where it began, so half its length is the point at the top centre where
        // both reveal fronts meet.
        float half = path.length() / 2f;
        // The line is revealed from the bottom centre in both directions, meeting
        // under the crest at the top.
        float front = draw * (half + 2f);
        float[] a0s = new float[n];
        float[] a1s = new float[n];
        for (int i = 0; i < n; i++) {
            // lag is the distance from the start going whichever way round is shorter, so mirrored
            // points on both sides reveal together.
            float lag = Math.min(path.at[i], half * 2f - path.at[i]);
            // Each point fades in over 2 units once the front passes it; at draw = 1 the front is
            // half + 2, so even the farthest point with lag = half is fully shown.
            float arrived = Mth.m_14036_((front - lag) / 2f, 0f, 1f) * frame;
            a0s[i] = arrived * 0.85f;
            a1s[i] = arrived;
        }

        HudPainter p = HudPainter.begin(gg, false);
        // Dark gold underlay with a thinner gold line on top.
        p.stroke(path.xs, path.ys, HudPainter.fill(n, 0.80f), HudPainter.fill(n, GOLD_DARK), a0s, n);
        p.stroke(path.xs, path.ys, HudPainter.fill(n, 0.42f), HudPainter.fill(n, GOLD), a1s, n);
        // late is 0 until draw passes 2/3 and reaches full strength at draw = 1, so the studs and
        // highlight appear only near the end of the trace.
        float late = frame * Mth.m_14036_(draw * 3f - 2f, 0f, 1f);
        if (late > 0.01f) {
            // Pale highlight along the top edge, between the corner arcs.
            p.line(x0 + CUT + 0.5f, top - 0.2f, x1 - CUT - 0.5f, top - 0.2f,
                    0.3f, PALE, 0.6f * late);
            for (int i = 0; i < 4; i++) {
                // Bit 0 of i picks the left or right edge and i < 2 picks the top, giving
                // top-left, top-right, bottom-left, bottom-right; the top studs are pale and the
                // bottom ones gold.
                float sx = (i & 1) == 0 ? x0 + 0.25f : x1 - 0.25f;
                float sy = i < 2 ? top + 0.25f : bottom - 0.25f;
                p.disc(sx, sy, 0.95f, GOLD_DARK, 0.9f * late);
                p.disc(sx, sy, 0.6f, i < 2 ? PALE : GOLD, late);
            }
            for (int side = -1; side <= 1; side += 2) {
                float sx = side < 0 ? x0 : x1;
                // A diamond on each side edge at mid-height, dark under gold like the studs.
                p.diamond(sx, mid, 1.25f, 1.8f, 0f, GOLD_DARK, 0.9f * late);
                p.diamond(sx, mid, 0.8f, 1.3f, 0f, GOLD, late);
            }
        }
        crest(p, cx, top, settle * frame);
        p.end();

        // Additive glows.
        HudPainter b = HudPainter.begin(gg, true);
        // heat is 0 until trace reaches 11.2, then decays as (1 - fear)² over 14 units, briefly
        // enlarging and brightening the gem glow.
        float fear = Mth.m_14036_((trace - DRAW * 0.8f) / 14f, 0f, 1f);
        float heat = trace < DRAW * 0.8f ? 0f : (1f - fear) * (1f - fear);
        b.glow(cx, top - 0.4f, 3.2f + heat * 4f, 3.2f + heat * 4f, STONE,
                (0.20f + 0.07f * Mth.m_14031_(now * 0.09f) + heat * 0.55f) * settle * frame, 0f);
        if (stage == 1 && draw >= 1f) {
            // Once fully drawn: a glint periodically travels along the top edge and
            // three motes keep rising from it.
            float lap = (now + 37f) % 110f / 34f;
            if (lap < 1f) {
                float gx = Mth.m_14179_(lap, x0 + CUT, x1 - CUT);
                float pulse = Mth.m_14031_(lap * Mth.PI) * frame;
                b.glow(gx, top, 5f, 1.5f, PALE, 0.5f * pulse, 0f);
                b.glow(cx, top - 0.4f, 4f, 4f, STONE,
                        0.4f * Math.max(0f, 1f - Math.abs(gx - cx) / 7f) * pulse, 0f);
            }
            for (int i = 0; i < 3; i++) {
                // Each mote lives 64 time units and the 0.371 offsets stagger the three; when the
                // integer part tick changes, hash gives the mote a new x along the top edge.
                float cycle = now / 64f + i * 0.371f;
                int tick = Mth.m_14143_(cycle);
                float age = cycle - tick;
                float mx = Mth.m_14179_(hash(tick * 3 + i), x0 + CUT * 2f, x1 - CUT * 2f)
                        + Mth.m_14031_(age * 5f + i) * 0.6f;
                // Motes rise 5.5 units over their life from just above the top edge.
                float my = top - 0.5f - age * 5.5f;
                float fade = Mth.m_14031_(age * Mth.PI) * 0.55f * frame;
                b.diamond(mx, my, 0.45f, 0.8f, 0f, PALE, fade);
                b.glow(mx, my, 1.6f, WARM, fade * 0.35f);
            }
        }
        if (stage == 2) {
            // Flash over the frame while it fades after the plunge.
            float gate = Mth.m_14031_(frame * Mth.PI) * 0.30f;
            b.glow(cx, mid, (x1 - x0) / 2f + CUT * 2f, (bottom - top) / 2f + 3f, PALE, gate, 0f);
        }
        b.end();
    }

    /** Winged finial with a gem at the top centre of the frame. */
    private static void crest(HudPainter p, float cx, float top, float k) {
        // k is settle times frame, so the crest is absent before 11.2 units of trace and fades out
        // with the frame.
        if (k <= 0.01f) {
            return;
        }
        // The crest grows from 0.6 to full size as k goes from 0 to 1.
        float rise = 0.6f + 0.4f * k;
        for (int side = -1; side <= 1; side += 2) {
            // Each wing is a four-point stroke mirrored by side, curving up and out from the gem
            // and tapering in width toward its tip.
            float[] xs = new float[]{
                    cx + side * 1.7f * rise, cx + side * 3.3f * rise,
                    cx + side * 5.0f * rise, cx + side * 6.3f * rise
            };
            float[] ys = new float[]{
                    top - 0.1f, top - 1.5f * rise, top - 1.9f * rise, top - 0.9f * rise
            };
            p.stroke(xs, ys, new float[]{0.85f, 0.8f, 0.6f, 0.3f}, HudPainter.fill(4, GOLD_DARK),
                    HudPainter.fill(4, k * 0.85f), 4);
            p.stroke(xs, ys, new float[]{0.50f, 0.45f, 0.30f, 0.12f},
                    new int[]{GOLD, GOLD, PALE, PALE}, HudPainter.fill(4, k), 4);
        }
        // Five layered diamonds form the gem: dark gold, gold, deep stone, stone, then a small
        // white spark offset up and left.
        p.diamond(cx, top - 0.3f, 2.15f * rise, 2.75f * rise, 0f, GOLD_DARK, 0.95f * k);
        p.diamond(cx, top - 0.3f, 1.75f * rise, 2.35f * rise, 0f, GOLD, k);
        p.diamond(cx, top - 0.3f, 1.15f * rise, 1.7f * rise, 0f, STONE_DEEP, k);
        p.diamond(cx, top - 0.55f, 0.8f * rise, 1.15f * rise, 0f, STONE, k);
        p.diamond(cx - 0.25f * rise, top - 0.95f * rise, 0.3f, 0.45f, 0f, 0xffffff, 0.9f * k);
    }

    /** Deterministic pseudo-random value in [0, 1] for mote placement. */
    private static float hash(int value) {
        // Integer products overflow and wrap as Java int arithmetic does; masking with 0x7fffffff
        // clears the sign bit, so dividing by 2^31 keeps the result non-negative and below 1.
        int v = (value << 13) ^ value;
        return ((v * (v * v * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648f;
    }

    /**
     * Polyline with fixed arrays of 96 points; at[i] holds the path length from the first point to
     * point i.
     */
    private static final class Path {
        float[] xs = new float[96], ys = new float[96], at = new float[96];
        int n;

        /**
         * Adds one point and its running length; the first point gets length 0.
         */
        void to(float x, float y) {
            at[n] = n == 0 ? 0f : at[n - 1] + Mth.m_14116_((x - xs[n - 1]) * (x - xs[n - 1])
                    + (y - ys[n - 1]) * (y - ys[n - 1]));
            xs[n] = x;
            ys[n++] = y;
        }

        /**
         * Splits the segment from the last point into roughly one sample per 3 units, bounded to
         * 1..14 by m_14045_; the frame outline uses five runs and four arcs of five points, at
         * most 91 points, within the 96 slots.
         */
        void run(float x, float y) {
            float sx = xs[n - 1], sy = ys[n - 1];
            int samples = Mth.m_14045_(Mth.m_14165_(Mth.m_14116_((x - sx) * (x - sx)
                    + (y - sy) * (y - sy)) / 3f), 1, 14);
            for (int i = 1; i <= samples; i++) {
                to(Mth.m_14179_(i / (float) samples, sx, x), Mth.m_14179_(i / (float) samples, sy, y));
            }
        }

        /**
         * Adds five points at angles stepping from a0 to a1 on a circle of radius CUT; the start
         * angle itself is not added, as the preceding run already ends there.
         */
        void arc(float cx, float cy, double a0, double a1) {
            for (int i = 1; i <= 5; i++) {
                double a = a0 + (a1 - a0) * i / 5.0;
                to(cx + CUT * (float) Math.cos(a), cy + CUT * (float) Math.sin(a));
            }
        }

        /**
         * Requires at least one point, since it reads at[n - 1].
         */
        float length() {
            return at[n - 1];
        }
    }

    /** Normalised heater-shield outline; the bottom point sits at y = 0. */
    private static final float[] HX = {-0.5f, 0.5f, 0.5f, 0.46f, 0.34f, 0.17f, 0f, -0.17f, -0.34f, -0.46f, -0.5f};
    /**
     * Paired by index with HX: the outline runs across the top edge, down the right side to the
     * tip at index 6, and back up the left.
     */
    private static final float[] HY = {1f, 1f, 0.52f, 0.36f, 0.19f, 0.07f, 0f, 0.07f, 0.19f, 0.36f, 0.52f};

    /**
     * top is the y of the tip; the shield rises from there and, with a non-zero lean, turns about
     * the tip through cosX and sinX.
     */
    private static void heater(HudPainter p, float cx, float top, float inset, float lean, int color, float a) {
        float[] xs = new float[HX.length];
        float[] ys = new float[HY.length];
        float cosX = Mth.m_14089_(lean), sinX = Mth.m_14031_(lean);
        // The outline is SHIELD_W by SHIELD_H, the size shield() uses to place the emblem. Insets
        // shrink the outline about its mid-height, 3.6 above the tip.
        float kx = (SHIELD_W - inset * 2f) / SHIELD_W;
        // Vertical insets scale by 2.2 rather than 2, so a 0.35 inset gives kx ≈ 0.870 and ky ≈
        // 0.893.
        float ky = (SHIELD_H - inset * 2.2f) / SHIELD_H;
        for (int i = 0; i < HX.length; i++) {
            float wx = HX[i] * SHIELD_W * kx;
            // With no inset, HY = 1 gives wy = 7.2 and HY = 0 gives 0, so the top edge lies 7.2
            // above the tip.
            float wy = (HY[i] - 0.5f) * SHIELD_H * ky + 3.6f;
            xs[i] = cx + wx * cosX + wy * sinX;
            ys[i] = top + wx * sinX - wy * cosX;
        }
        p.polygon(xs, ys, HX.length, color, a);
    }

    /** Empty slot backing drawn under each shield position. */
    private static void socket(HudPainter p, float x, float top, float a) {
        // A dark gold rim under a darker inner fill, drawn at reduced opacity so empty slots stay
        // faint.
        heater(p, x, top, 0.3f, 0f, GOLD_DARK, 0.35f * a);
        heater(p, x, top, 0.75f, 0f, SOCKET, 0.75f * a);
    }

    /**
     * Draws one shield slot, animating its appearance and then its fall, departure
     * or betrayal.
     */
    private static void shield(HudPainter p, PaladinOathClient.Shield sh, float x, float top,
                               float now, float a, int guard, boolean rear, int slot) {
        if (sh == null || now < sh.bornAt) {
            return;
        }
        // base keeps the opacity before the entry ramp so the betrayal chips are not dimmed by it.
        float base = a;
        float settle = PaladinOathClient.ease((now - sh.bornAt) / 5f);
        a *= settle;
        // A new shield starts 3 units lower and rises into place over 5 time units.
        top += (1f - settle) * 3f;
        float lean = 0f;
        // Rear-row shields use a fill blended 45% toward CRIMSON_DEEP so they read as set behind
        // the front row.
        int line = guard, fill = rear ? HudPainter.blend(CRIMSON, CRIMSON_DEEP, 0.45f) : CRIMSON;
        int rib = CRIMSON_DEEP, highlight = PALE;

        // A negative timestamp means the event has not happened; fall is checked first, then
        // departure, then betrayal, so only one of them animates a shield.
        if (sh.fallAt >= 0f) {
            float t = Mth.m_14036_((now - sh.fallAt) / 9f, 0f, 1f);
            // The shield flashes white at the moment of the fall and loses the flash over the
            // first third of its 9-unit drop.
            float flare = 1f - Mth.m_14036_(t * 3f, 0f, 1f);
            line = HudPainter.blend(line, 0xffffff, flare);
            fill = HudPainter.blend(fill, 0xffffff, flare);
            rib = HudPainter.blend(rib, 0xffffff, flare);
            // Even slots tip one way and odd slots the other, 1.25 at full fall; any lean also
            // hides the emblem below.
            lean = (slot & 1) == 0 ? 1.25f * t * t : -1.25f * t * t;
            top += t * t * 2.5f;
            a *= 1f - t * t;
        } else if (sh.departAt >= 0f) {
            // Departing shields warm toward pale and gold while rising 5 units and fading over 14.
            float t = Mth.m_14036_((now - sh.departAt) / 14f, 0f, 1f);
            line = HudPainter.blend(line, PALE, t);
            fill = HudPainter.blend(fill, WARM, t);
            rib = HudPainter.blend(rib, GOLD, t);
            top -= t * t * 5f;
            a *= 1f - t * t;
        } else if (sh.betrayAt >= 0f) {
            float since = now - sh.betrayAt;
            // After 24 units the shield is replaced by chips scattered from its mid-height, 3.6
            // above the tip.
            if (since > 24f) {
                chips(p, x, top - 3.6f, since - 24f, slot, base);
                return;
            }
            float foul = PaladinOathClient.ease(since / 10f);
            line = HudPainter.blend(line, EMBER, foul);
            fill = HudPainter.blend(fill, BLACK, foul);
            rib = HudPainter.blend(rib, BLACK, foul);
            highlight = HudPainter.blend(highlight, EMBER, foul);
            // After the 10-unit discolouring the shield starts to shake sideways.
            if (since > 10f) {
                x += Mth.m_14031_(since * 2.9f) * 0.35f;
            }
        }
        if (a <= 0.01f) {
            return;
        }

        // Outline, rim and body, then the upright emblem while the shield stands straight.
        heater(p, x, top, 0.0f, lean, GOLD_DARK, a);
        heater(p, x, top, 0.35f, lean, line, a);
        heater(p, x, top, 0.95f, lean, rib, a);
        if (lean == 0f) {
            // The emblem band starts 6.1 above the tip and is 2.4 tall, with a vertical and a
            // horizontal highlight stroke making a cross.
            float yTop = top - SHIELD_H + 1.1f;
            float x0 = x - SHIELD_W / 2f + 1.05f;
            float x1 = x + SHIELD_W / 2f - 1.05f;
            p.rect(x0, yTop, x1, yTop + 2.4f, fill, a);
            p.line(x, yTop + 0.5f, x, top - 1.7f, 0.55f, highlight, 0.95f * a);
            p.line(x - 1.05f, yTop + 1.6f, x + 1.05f, yTop + 1.6f, 0.50f, highlight, 0.95f * a);
            if (sh.betrayAt >= 0f && now - sh.betrayAt > 10f) {
                // Between 10 and 24 units after betrayal a crack grows diagonally across the
                // emblem, reaching 3.2 across and 4.6 down at t = 1.
                float t = (now - sh.betrayAt - 10f) / 14f;
                p.line(x - 1.6f, yTop + 0.4f, x - 1.6f + 3.2f * t, yTop + 0.4f + 4.6f * t,
                        0.5f, EMBER, a);
            }
        }
    }

    private static void chips(HudPainter p, float x, float y, float since, int slot, float a) {
        // Chips fade out over 16 units, after which nothing is drawn.
        float ease = 1f - Mth.m_14036_(since / 16f, 0f, 1f);
        if (ease <= 0f) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Five fragments fan 0.7 radians apart around straight up, the whole fan turned by the
            // slot number in radians so neighbours scatter differently.
            double side = -Math.PI / 2.0 + (i - 2) * 0.7 + slot;
            float out = since * 0.32f;
            float cx = x + (float) Math.cos(side) * out;
            // Fragments move out 0.32 per unit and fall with since² × 0.03; at since = 8 that is
            // 2.56 out and 1.92 down.
            float cy = y + (float) Math.sin(side) * out + since * since * 0.03f;
            p.diamond(cx, cy, 1.3f, 0.9f, side + since * 0.2, BLACK, 0.9f * ease * a);
            p.diamond(cx, cy, 0.6f, 0.4f, side + since * 0.2, EMBER, 0.7f * ease * a);
        }
    }

    /** Row of twelve shield slots on a plank above the hearts, a second row behind it
        when the oath holds more than twelve shields, and the remaining shield time
        shown along the plank. */
    private static void shields(ForgeGui gui, GuiGraphics gg, PlayerData data, int stage,
                                PaladinOathClient.Oath oath, float now, int width, int height) {
        float elapsedBetray = oath == null ? 99f : now - oath.traitorAt;
        float elapsedEnd = oath == null ? 99f : now - oath.endAt;
        // Outside stage 2 the row stays on screen only while a betrayal is under 45 units old or
        // an ending under 24.
        boolean betrayed = elapsedBetray < 45f;
        boolean ended = elapsedEnd < 24f;
        if (stage != 2 && (oath == null || !betrayed && !ended)) {
            return;
        }

        PaladinOathClient.Shield[] slots = new PaladinOathClient.Shield[24];
        int max = 12;
        if (oath != null) {
            for (PaladinOathClient.Shield sh : oath.shields) {
                // Shields are placed by their index; any index of 24 or more is dropped.
                if (sh.index < slots.length) {
                    slots[sh.index] = sh;
                }
            }
            // The slot count is kept between 12 and 24, so a second row appears only above 12.
            max = Mth.m_14045_(oath.max, 12, slots.length);
        }
        boolean rear = max > 12;
        int standing = oath == null ? 0 : oath.standing();
        float alpha = 1f;
        float sink = 0f;
        if (oath != null) {
            float plunge = PaladinOathClient.ease((now - oath.plungeAt) / LIFT);
            alpha *= plunge;
            // Just after the plunge the row sits 3 units lower and rises as it fades in.
            sink += (1f - plunge) * -3f;
            if (stage != 2 && ended) {
                float faded = PaladinOathClient.ease(elapsedEnd / 24f);
                // After the oath ends the row fades over 24 units while rising 3.
                alpha *= 1f - faded;
                sink += 3f * faded;
            }
            if (stage != 2 && betrayed) {
                // The betrayal fade starts 27 units in and lasts 18, ending at 45, the same limit
                // as betrayed.
                alpha *= 1f - PaladinOathClient.ease((elapsedBetray - 3f - 24f) / 18f);
            }
        }

        // With the rear row the band is 7.2 + 2.4 + 2.6 = 12.2 tall, else 9.8; reserve adds 1,
        // giving 13.2 or 10.8.
        float rowHeight = SHIELD_H + (rear ? REAR : 0f) + 2.6f;
        // top is taken before this pass reserves its space, so the plank sits near the bottom of
        // the band it claims.
        float top = height - gui.leftHeight + 9 - 1.4f - sink;
        float reserve = rowHeight + 1f;
        // The full reservation is held once alpha reaches 2/3 and is made before the alpha check,
        // so a fading row still shrinks the space smoothly.
        gui.leftHeight += Math.round(reserve * Math.min(1f, alpha * 1.5f));
        if (alpha <= 0.01f) {
            return;
        }

        float left = width / 2f - 91f;
        // In stage 2 with two or fewer shields standing, the gold pulses toward ember as a
        // warning.
        int guard = (stage == 2 && standing <= 2)
                ? HudPainter.blend(GOLD, EMBER, 0.55f + 0.35f * Mth.m_14031_(now * 0.16f))
                : GOLD;
        if (stage != 2 && betrayed) {
            // After a betrayal the gold turns to ember over 8 units.
            guard = HudPainter.blend(GOLD, EMBER, PaladinOathClient.ease(elapsedBetray / 8f));
        }
        float plankY = top - 0.9f;

        HudPainter pass = HudPainter.begin(gg, false);
        // Slot i is centred at left + 6.75 × (i + 0.5): slot 0 at left + 3.375 and slot 11 at left
        // + 77.625.
        for (int i = 0; i < 12; i++) {
            float baseX = left + PITCH * (i + 0.5f);
            if (rear) {
                socket(pass, baseX, plankY - REAR, alpha * 0.70f);
            }
            socket(pass, baseX, plankY, alpha);
        }
        // Rear shields are drawn before front ones so the front row covers them.
        if (rear) {
            for (int i = 0; i < 12; i++) {
                shield(pass, slots[12 + i], left + PITCH * (i + 0.5f), plankY - REAR, now, alpha, guard, true, i);
            }
        }
        for (int i = 0; i < 12; i++) {
            shield(pass, slots[i], left + PITCH * (i + 0.5f), plankY, now, alpha, guard, false, i);
        }

        float plankX0 = left - 1.0f;
        // The plank runs from 1 left of the first slot to left + 82, past the last slot, and is
        // drawn after the shields so it covers their tips.
        float plankX1 = left + 82f;
        float mid = (plankX0 + plankX1) / 2f;
        pass.line(plankX0, plankY, plankX1, plankY, 1.3f, GOLD_DARK, 0.80f * alpha);
        pass.line(plankX0, plankY, plankX1, plankY, 0.5f, HudPainter.blend(guard, GOLD_DARK, 0.55f), 0.9f * alpha);
        if (stage == 2 && data != null && data.getPaladinShieldExpiresAt() > 0L) {
            // The expiry is offset by PaladinOathClient.epoch before comparing with now; k reaches
            // 1 once 600 or more units remain.
            float remaining = data.getPaladinShieldExpiresAt() - PaladinOathClient.epoch - now;
            float k = Mth.m_14036_(remaining / (30f * 20f), 0f, 1f);
            // Below k = 0.17, about 102 units left, the timer bar shifts from pale toward ember.
            int span = k < 0.17f ? HudPainter.blend(PALE, EMBER, 1f - k / 0.17f) : PALE;
            // The bar shrinks symmetrically toward the plank centre, 41.5 units each way at full
            // time, with a diamond marking each end.
            float half = (plankX1 - plankX0) / 2f * k;
            pass.line(mid - half, plankY, mid + half, plankY, 0.6f, span, 0.95f * alpha);
            pass.diamond(mid - half, plankY, 0.9f, 0.9f, 0f, span, alpha);
            pass.diamond(mid + half, plankY, 0.9f, 0.9f, 0f, span, alpha);
        }
        for (int side = -1; side <= 1; side += 2) {
            // Diamond end caps sit 0.6 beyond each end of the plank.
            float ex = side < 0 ? plankX0 - 0.6f : plankX1 + 0.6f;
            pass.diamond(ex, plankY, 1.5f, 1.5f, 0f, GOLD_DARK, 0.9f * alpha);
            pass.diamond(ex, plankY, 1.0f, 1.0f, 0f, guard, alpha);
        }
        pass.end();

        // Glows for newly formed, falling and departing shields.
        HudPainter b = HudPainter.begin(gg, true);
        for (int i = 0; i < slots.length; i++) {
            PaladinOathClient.Shield sh = slots[i];
            if (sh == null) {
                continue;
            }
            // Glows use the same column as the shields, i % 12, and sit at shield mid-height,
            // raised by REAR for the rear row.
            float sx = left + PITCH * ((i % 12) + 0.5f);
            float sy = plankY - 3.6f - (i >= 12 ? REAR : 0f);
            float ageBorn = now - sh.bornAt;
            // A new shield gets a pale glow that fades over its first 6 units, and a fallen one a
            // larger glow over the 6 units after its fall.
            if (ageBorn >= 0f && ageBorn < 6f) {
                b.glow(sx, sy, 4f, 5f, PALE, 0.4f * (1f - ageBorn / 6f) * alpha, 0f);
            }
            if (sh.fallAt >= 0f && now - sh.fallAt < 6f) {
                b.glow(sx, sy, 5f, 6f, PALE, 0.55f * (1f - (now - sh.fallAt) / 6f) * alpha, 0f);
            }
            if (sh.departAt >= 0f) {
                float k = Mth.m_14036_((now - sh.departAt) / 14f, 0f, 1f);
                // A departing shield's warm glow rises 5 units with it over 14 units and is 0 at
                // both the start and the end.
                b.glow(sx, sy - k * 5f, 3.5f, 5f, WARM, 0.45f * Mth.m_14031_(k * Mth.PI) * alpha, 0f);
            }
        }
        b.end();
    }

}
