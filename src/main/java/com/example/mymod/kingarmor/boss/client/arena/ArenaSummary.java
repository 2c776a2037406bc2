/*
 * Draws the end-of-match scoreboard from the latest stats and state packets on a 640x360 canvas
 * that is scaled to fit and centred on the screen. render is called every frame and runs a
 * timeline measured from openedAt: the header fades in over 450 ms, rows appear one every 90 ms
 * after that, bars and numbers count up over 750 ms, and late in the beat the meters and columns
 * fade out in favour of the trend chart. reset and toggle share the static forced, openedAt and
 * ticked state with render, and zeroing openedAt makes the next frame restart the timeline and
 * replay the opening sound. The tick sounds follow row reveals, limited to one per frame at least
 * 55 ms apart.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** Postgame scoreboard drawn over the arena on a 640x360 virtual canvas; shown automatically or toggled by the player. */
final class ArenaSummary {
    /**
     * Beat length in ms outside a series; the trend chart takes the last TREND_MS of it, so it
     * starts at 10 000 ms.
     */
    static final long SHOW = 16_000L;
    /**
     * Length of the trend phase; render subtracts it from show() to find the switch time.
     */
    static final long TREND_MS = 6_000L;
    /**
     * All drawing coordinates below are in these virtual units, which render scales uniformly to
     * the screen.
     */
    private static final float VW = 640f;
    private static final float VH = 360f;
    /**
     * Delay between successive rows appearing; it also paces how many tick sounds may play.
     */
    private static final long ROW_GAP = 90L;
    /**
     * Time in ms over which bars and numbers ease from zero to their final values.
     */
    private static final long COUNT_UP = 750L;

    /** Shorter beat when a series continues. */
    static final long SHOW_SERIES = 15_500L;
    /**
     * With SHOW_SERIES the trend chart starts at 9 500 ms instead of 10 000 ms.
     */
    static long show() {
        return ArenaSeries.active() ? SHOW_SERIES : SHOW;
    }

    /** null = automatic; otherwise the player's override. */
    static Boolean forced = null;

    /**
     * Clock reading of the first rendered frame; 0 means not yet opened, so the next render
     * restarts the timeline.
     */
    private static long openedAt;
    /**
     * Tick sounds played so far, compared against rows revealed; lastTick keeps them at least 55
     * ms apart.
     */
    private static int ticked;
    private static long lastTick;

    private ArenaSummary() {
    }

    /**
     * Clears the override and the timeline so the next render opens fresh with its opening sound.
     */
    static void reset() {
        forced = null;
        openedAt = 0L;
        ticked = 0;
    }

    /**
     * Passing true stores FALSE; passing false stores TRUE and zeroes the timeline so rows slide
     * in and count up again.
     */
    static void toggle(boolean summaryShowing) {
        // While open: close. While closed: open immediately and restart the count-ups.
        forced = !summaryShowing;
        if (Boolean.TRUE.equals(forced)) {
            openedAt = 0L;
            ticked = 0;
        }
    }

    /**
     * One scoreboard row; mvp is true only for the row ArenaResult picks, and only if that row
     * dealt damage.
     */
    private record Line(EmberArenaStatsPacket.RowView row, Component name, EmberArenaKinds.Side side, boolean mvp) {
    }

    static void render(GuiGraphics g, int sw, int sh) {
        EmberArenaStatsPacket stats = EmberArenaStatsView.stats();
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (stats == null || state == null) {
            return; // Nothing to show until both packets have arrived.
        }
        // Millisecond clock used for every timing below.
        long now = Util.m_137550_();
        if (openedAt == 0L) {
            openedAt = now;
            ticked = 0;
            // Opening sound on the summary's first frame.
            ArenaBroadcast.play(ArenaSounds.STATS_OPEN.get(), 1.0f, 0.8f);
        }
        long t = now - openedAt;
        // Eases from 0 to 1 over the first 450 ms and multiplies nearly every alpha, so the whole
        // summary fades in together.
        float open = ease(t / 450f);

        List<Line> left = new ArrayList<>();
        List<Line> right = new ArrayList<>();
        EmberArenaStatsPacket.RowView mvp = ArenaResult.mvp(state, stats);
        // Starting at 1 keeps the share division below from dividing by zero; if nobody dealt
        // damage every bar stays empty.
        float maxDealt = 1f;
        for (EmberArenaStatsPacket.RowView row : stats.rows()) {
            maxDealt = Math.max(maxDealt, row.dealt());
        }
        float[] dealt = new float[2];
        float[] taken = new float[2];
        int[] kills = new int[2];
        int[] standing = new int[2];
        int[] members = new int[2];
        for (EmberArenaStatsPacket.RowView row : stats.rows()) {
            // floorMod folds any side index into 0 or 1, so a side of 3 or -1 lands in the right
            // column.
            int side = Math.floorMod(row.side(), 2);
            dealt[side] += row.dealt();
            taken[side] += row.taken();
            kills[side] += row.kills();
            standing[side] += row.standing();
            members[side] += row.members();
            (side == 0 ? left : right).add(
                    new Line(row, EmberArenaStatsView.unitName(row), EmberArenaKinds.Side.values()[side],
                            row == mvp && row.dealt() > 0f));
        }
        // Descending by damage, so the top dealer is row 0, which gets the brighter plate.
        Comparator<Line> byDealt = Comparator.<Line>comparingDouble(l -> l.row().dealt()).reversed();
        left.sort(byDealt);
        right.sort(byDealt);

        // Example: 1280x1024 gives scale min(2, 2.84) = 2, so ox = 0 and oy = (1024 - 720) / 2 =
        // 152, letterboxing vertically.
        float scale = Math.min(sw / VW, sh / VH);
        float ox = (sw - VW * scale) / 2f;
        float oy = (sh - VH * scale) / 2f;

        // Dark backdrop with each side's tint fading toward the middle.
        HudPainter shade = HudPainter.begin(g, false);
        // The backdrop is drawn before the pose transform, so it covers the whole screen and not
        // only the canvas.
        shade.rect(0, 0, sw, sh, 0x050404, 0.94f * open);
        shade.rectH(0, 0, sw * 0.5f, sh, ArenaInk.deep(EmberArenaKinds.Side.LEFT), 0.55f * open,
                0x050404, 0f);
        shade.rectH(sw * 0.5f, 0, sw, sh, 0x050404, 0f, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 0.55f * open);
        shade.end();

        // Push, move to the canvas origin and scale; the matching pop at the end keeps later
        // drawing untouched.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(ox, oy, 0);
        g.m_280168_().m_85841_(scale, scale, 1f);

        // A winner other than 0 or 1 maps to null, so neither side gets the win tag or the
        // winning-column flag.
        EmberArenaKinds.Side result = switch (state.winner()) {
            case 0 -> EmberArenaKinds.Side.LEFT;
            case 1 -> EmberArenaKinds.Side.RIGHT;
            default -> null;
        };
        header(g, result, open, scale);

        // Second beat: the comparison meters and columns give way to the trend chart; a forced view alternates every 7 s.
        long shift = show() - TREND_MS;
        // Only when trend data exists. With forced TRUE the view alternates in 7 s windows, with
        // columns during 0-7 s, trend during 7-14 s and so on; otherwise the trend shows once t
        // passes shift.
        boolean showTrend = ArenaTrend.has() && (Boolean.TRUE.equals(forced) ? t / 7000L % 2L == 1L : t > shift);
        // Time within the current 7 s window when forced, otherwise time since the switch; the
        // trend eases in over 350 ms of it.
        long phaseT = Boolean.TRUE.equals(forced) ? t % 7000L : t - shift;
        float trend = showTrend ? ease(phaseT / 350f) : 0f;
        // The meters fade out as the trend fades in and are skipped entirely once it is fully in.
        if (trend < 1f) {
            compare(g, dealt, kills, standing, members, open * (1f - trend), t, scale);
        }

        int rows = Math.max(left.size(), right.size());
        // Row height shares 206 units: 5 rows give 41.2, clamped to 27; 10 rows give 20.6; 20 rows
        // give 10.3, clamped to 16. No rows count as one.
        float h = Mth.m_14036_(206f / Math.max(1, rows), 16f, 27f);
        if (trend < 1f) {
            // Columns are 296 wide, so the left spans 14-310 and the right 330-626, leaving a
            // 20-unit gap.
            column(g, left, EmberArenaKinds.Side.LEFT, 14f, maxDealt, dealt[0], h, t, result == EmberArenaKinds.Side.LEFT, scale);
            column(g, right, EmberArenaKinds.Side.RIGHT, 330f, maxDealt, dealt[1], h, t, result == EmberArenaKinds.Side.RIGHT, scale);
        }
        if (showTrend) {
            ArenaTrend.render(g, open * trend, phaseT, scale);
        }

        // Counting ticks while the numbers roll up.
        int revealed = (int) Math.min(rows, Math.max(0, (t - 450) / ROW_GAP + 1));
        // Only one tick per qualifying frame, so ticked catches up with revealed gradually; the
        // pitch rises 0.04 per tick.
        if (revealed > ticked && now - lastTick > 55L) {
            ticked++;
            lastTick = now;
            ArenaBroadcast.play(ArenaSounds.STATS_TICK.get(), 0.9f + ticked * 0.04f, 0.45f);
        }

        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.keys"),
                VW / 2f, 348f, 0.72f, 0x9A8E7E, open, 0, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Title plaque 400 units wide centred on x 320, with the underline at y 45-46.5.
     */
    private static void header(GuiGraphics g, EmberArenaKinds.Side winner, float open, float scale) {
        float cx = VW / 2f;
        // Title plaque with a brass underline, both fading out toward the ends.
        HudPainter bg = HudPainter.begin(g, false, scale);
        bg.rectH(cx - 200f, 10f, cx, 46f, 0x0D0B0A, 0f, 0x0D0B0A, 0.85f * open);
        bg.rectH(cx, 10f, cx + 200f, 46f, 0x0D0B0A, 0.85f * open, 0x0D0B0A, 0f);
        bg.rectH(cx - 200f, 45f, cx, 46.5f, 0xE8C27A, 0f, 0xE8C27A, open);
        bg.rectH(cx, 45f, cx + 200f, 46.5f, 0xE8C27A, open, 0xE8C27A, 0f);
        bg.end();
        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.title"),
                cx, 13f, 2f, 0xE8C27A, 0x120A06, open, 0);
        ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.summary.sub",
                        ArenaInk.clock(ArenaBroadcast.clock(0f))),
                cx, 33f, 0.8f, 0xF1E6D2, open, 0, false);

        // Side names on both flanks, with a win tag beside the winner's name.
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            boolean isLeft = side == EmberArenaKinds.Side.LEFT;
            float ax = isLeft ? 24f : VW - 24f;
            float nw = ArenaInk.outlined(g, ArenaBroadcast.sideName(side), ax, 14f, 2f,
                    ArenaInk.bright(side), 0x120A06, open, isLeft ? -1 : 1);
            ArenaInk.text(g, EmberArenaClient.sideName(side), ax, 34f, 0.75f,
                    0x9A8E7E, open, isLeft ? -1 : 1, false);
            if (winner == side) {
                // A small win tag in the side's colour, next to the name.
                float wx = isLeft ? ax + nw + 8f : ax - nw - 8f - 26f;
                HudPainter win = HudPainter.begin(g, false, scale);
                win.rect(wx, 15f, wx + 26f, 29f, side.color, open);
                win.end();
                ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.win"),
                        wx + 13f, 18f, 0.85f, 0xFFFFFF, open, 0, false);
            }
        }
    }

    /**
     * Three tug-of-war meters comparing the sides: total damage, kills, and units left standing.
     */
    private static void compare(GuiGraphics g, float[] dealt, int[] kills, int[] standing, int[] members, float open, long t, float scale) {
        // The count-up waits 250 ms after opening and completes at 1 000 ms.
        float p = ease((t - 250) / (float) COUNT_UP);
        String[] labels = {"damage", "kills", "standing"};
        float[][] pair = {{dealt[0], dealt[1]}, {kills[0], kills[1]}, {standing[0], standing[1]}};
        for (int i = 0; i < 3; i++) {
            float y = 54f + i * 13f;
            float lv = pair[i][0];
            float rv = pair[i][1];
            // Even split when both values are zero; for example, 300 against 100 gives 0.75.
            float share = lv + rv <= 0f ? 0.5f : lv / (lv + rv);
            float split = share;
            HudPainter bar = HudPainter.begin(g, false, scale);
            float x0 = 200f;
            float x1 = 440f;
            // With share 0.75 and p = 1, the divider sits at 200 + 240 * 0.75 = 380.
            float xs = x0 + (x1 - x0) * (0.5f + (split - 0.5f) * p); // Grows from the even split into its real share.
            bar.rect(x0, y + 8.5f, x1, y + 11f, 0x000000, 0.6f * open);
            bar.rectH(x0, y + 8.5f, xs, y + 11f, ArenaInk.bright(EmberArenaKinds.Side.LEFT), open,
                    EmberArenaKinds.Side.LEFT.color, open);
            bar.rectH(xs, y + 8.5f, x1, y + 11f, EmberArenaKinds.Side.RIGHT.color, open,
                    ArenaInk.bright(EmberArenaKinds.Side.RIGHT), open);
            bar.rect(xs - 0.6f, y + 7f, xs + 0.6f, y + 12.5f, 0xFFFFFF, open);
            bar.end();

            // Standing is shown as alive over total members, for example 3/5, rather than as a
            // number.
            String lval = i == 2 ? Math.round(lv * p) + "/" + members[0] : number(lv * p);
            String rval = i == 2 ? Math.round(rv * p) + "/" + members[1] : number(rv * p);
            ArenaInk.text(g, Component.m_237113_(lval), x0 - 6f, y + 4.5f, 0.85f,
                    ArenaInk.bright(EmberArenaKinds.Side.LEFT), open, 1, true);
            ArenaInk.text(g, Component.m_237113_(rval), x1 + 6f, y + 4.5f, 0.85f,
                    ArenaInk.bright(EmberArenaKinds.Side.RIGHT), open, -1, true);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary." + labels[i]),
                    VW / 2f, y - 0.5f, 0.7f, 0xF1E6D2, open, 0, false);
        }
    }

    /**
     * Draws one side's header labels and its rows, each row revealed on its own delay; callers
     * pass rows sorted by damage.
     */
    private static void column(GuiGraphics g, List<Line> lines, EmberArenaKinds.Side side, float x0, float maxDealt, float totalDealt, float h, long t, boolean wonSide, float scale) {
        float w = 296f;
        float top = 108f;
        // Same fade as render, recomputed from t.
        float open = ease(t / 450f);
        // Cell positions within the column, so every row aligns under the headers.
        float nameX = x0 + 22f;
        float cellX = x0 + 118f;
        float cellW = 64f; // Damage bar width.
        float dmgR = x0 + 220f; // Number right edges (damage / share / kills); taken hugs the panel's edge.
        float shareR = x0 + 246f;
        float killsC = x0 + 266f;
        float takenR = x0 + w - 4f;
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.dealt"), dmgR, top - 9f, 0.68f, 0x9A8E7E, open, 1, false);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.share"), shareR, top - 9f, 0.68f, 0x9A8E7E, open, 1, false);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.kills"), killsC, top - 9f, 0.68f, 0x9A8E7E, open, 1, false);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.col.taken"), takenR, top - 9f, 0.68f, 0x9A8E7E, open, 1, false);

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            // Row i starts at 450 + 90i ms, so row 3 starts at 720 ms; rows not yet due are
            // skipped.
            long rt = t - 450 - i * ROW_GAP;
            if (rt < 0) {
                continue;
            }
            float p = ease(rt / 260f); // Rows slide in from their side.
            float bar = ease(rt / (float) COUNT_UP);
            // Left rows start 30 units to the left and right rows 30 to the right, then ease to
            // their place over 260 ms.
            float slide = (1f - p) * (side == EmberArenaKinds.Side.LEFT ? -30f : 30f);
            float y = top + i * h;
            boolean fallen = line.row.standing() == 0;
            // floorMod wraps any unit index into the enum's range.
            EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.values()[Math.floorMod(line.row.unit(), EmberArenaKinds.Unit.values().length)];
            // Relative to the top dealer on either side, so that row's bar fills completely.
            float share = line.row.dealt() / maxDealt;

            HudPainter rows = HudPainter.begin(g, false, scale);
            // Fading plate + side-tinted stripe on the leading edge, MVP under-line in gold.
            rows.rectH(x0 + slide, y, x0 + w + slide, y + h - 2f, ArenaInk.deep(side), (i == 0 ? 0.85f : 0.65f) * p,
                    0x0D0B0A, 0.55f * p);
            rows.rect(x0 + slide, y, x0 + 2.5f + slide, y + h - 2f, fallen ? 0x4A3E36 : side.color, p);
            if (line.mvp) {
                rows.rectH(x0 + slide, y + h - 2.8f, x0 + w + slide, y + h - 2f, 0xE8C27A, p,
                        0xE8C27A, 0f);
            }
            // The unit's glyph in the side's colour, greyed out when fallen.
            ArenaInk.glyph(rows, unit, x0 + slide + 12f, y + h / 2f - 1f, 3.4f,
                    fallen ? 0x5A4E46 : ArenaInk.bright(side), p);

            // Damage bar grows to its share; the heal slice sits just above the bar's top edge.
            float barY = y + h / 2f - 3.5f;
            rows.rect(cellX + slide, barY, cellX + cellW + slide, barY + 5f, 0x000000, 0.55f * p);
            rows.rectH(cellX + slide, barY, cellX + slide + cellW * share * bar, barY + 5f,
                    ArenaInk.bright(side), p, side.color, p);
            // Healing uses the same scale as damage, capped at the full bar width.
            float hp = Math.min(1f, line.row.healed() / maxDealt);
            if (hp > 0f) {
                rows.rect(cellX + slide, barY - 2.2f, cellX + slide + cellW * hp * bar, barY - 0.4f, 0x6EDC7C, p);
            }
            rows.end();

            // On tall rows the name moves up to leave room for the skill line at y + 13.5; on
            // short rows it is centred.
            float termY = h >= 22f ? y + 3.5f : y + h / 2f - 4.5f;
            float tw = ArenaInk.text(g, line.name, nameX + slide, termY, 0.8f,
                    fallen ? 0x8A7E70 : 0xF1E6D2, p, -1, false);
            if (line.mvp) {
                ArenaInk.outlined(g, Component.m_237113_("MVP"), nameX + slide + tw + 5f, termY, 0.7f,
                        0xE8C27A, 0x120A06, p, -1);
            }
            // On tall rows: up to two skills with their share of the row's damage, then the total healed if any.
            if (h >= 22f && !line.row.skills().isEmpty()) {
                // Each step wraps the previous text in a new component, so at most the first two
                // skills in list order appear.
                MutableComponent kit = Component.m_237119_();
                int shown = 0;
                for (EmberArenaStatsPacket.SkillView skill : line.row.skills()) {
                    if (shown == 2) {
                        break;
                    }
                    if (shown > 0) {
                        kit = Component.m_237119_().m_7220_(kit).m_130946_("  ");
                    }
                    // Skill share of this row's damage, for example 120 of 400 gives 30%; 0 when
                    // the row dealt nothing.
                    int pct = line.row.dealt() <= 0f ? 0 : Math.round(skill.amount() / line.row.dealt() * 100f);
                    kit = Component.m_237119_().m_7220_(kit)
                            .m_7220_(ArenaInk.skillName(skill.key()))
                            .m_130946_(" " + pct + "%");
                    shown++;
                }
                if (line.row.healed() >= 1f) {
                    kit = Component.m_237119_().m_7220_(kit)
                            .m_7220_(Component.m_237113_("  +" + number(line.row.healed() * bar))
                                    .m_130938_(s -> s.m_178520_(0x7EDC8A)));
                }
                ArenaInk.text(g, kit, nameX + slide, y + 13.5f, 0.66f, 0xE8C27A, p * 0.9f, -1, false);
            }

            // Numbers right-align under their headers and count up.
            float vy = y + h / 2f - 4f;
            ArenaInk.text(g, Component.m_237113_(number(line.row.dealt() * bar)),
                    dmgR + slide, vy, 0.85f, ArenaInk.bright(side), p, 1, true);
            // Unlike the bar, this is the share of the side's total, for example 400 of 1 000
            // gives 40%, counted up with bar.
            int pctShare = totalDealt <= 0f ? 0 : Math.round(line.row.dealt() / totalDealt * 100f * bar);
            ArenaInk.text(g, Component.m_237113_(pctShare + "%"),
                    shareR + slide, vy + 0.5f, 0.7f, 0xF1E6D2, p, 1, false);
            ArenaInk.text(g, Component.m_237113_(String.valueOf(Math.round(line.row.kills() * bar))),
                    killsC + slide, vy + 0.5f, 0.7f, 0xF1E6D2, p, 1, false);
            ArenaInk.text(g, Component.m_237113_(number(line.row.taken() * bar)),
                    takenR + slide, vy + 0.5f, 0.7f, 0x9A8E7E, p, 1, false);
        }
    }

    /**
     * Below 100 000 the value gets grouping separators (12345 becomes "12,345"); from 100 000 up
     * it becomes thousands with one decimal (123456 becomes "123.5k").
     */
    private static String number(float value) {
        int n = Math.round(value);
        if (n >= 100_000) {
            return String.format(Locale.ROOT, "%.1fk", n / 1000f);
        }
        return String.format(Locale.ROOT, "%,d", n);
    }

    /**
     * Cubic ease-out on a clamped input: 0.5 maps to 1 - 0.125 = 0.875, so motion is fast at first
     * and settles slowly.
     */
    private static float ease(float t) {
        float c = Mth.m_14036_(t, 0f, 1f);
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }
}
