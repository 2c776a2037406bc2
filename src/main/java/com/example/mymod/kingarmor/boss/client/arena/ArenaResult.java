package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.DealShades;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberArenaStatsPacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.logging.LogUtils;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The result broadcast. A band across the middle of the screen names the
 * winner (or the draw) and the fight's clock, with the MVP figure standing
 * in it next to their damage line. Once the band has faded, the stats
 * summary ({@link ArenaSummary}) takes over, or a thin strip under the
 * scoreboard keeps the result readable.
 */
final class ArenaResult {

    private ArenaResult() {}

    /**
     * The band is fully gone at CARD + 500 = 9000 ms after the result; every later phase keys off
     * that sum.
     */
    private static final long CARD = 8500L; // how long the band holds before its 500 ms fade
    private static final long SHADES_AT = 1200L; // earliest moment the comeback shades may be awarded
    /** Health fraction at or below which a unique MVP's win counts as a comeback. */
    static final float COMEBACK = 0.3f;

    /**
     * Both hold the endedAt of the result they last fired for. Starting at Long.MIN_VALUE means
     * the first result always counts as new.
     */
    private static long shadedFor = Long.MIN_VALUE;
    private static long clickedFor = Long.MIN_VALUE;

    /**
     * Awards the shades to a unique MVP who won on low health, once per
     * result, and plays the click a little later.
     */
    private static void comeback(Best best, EmberArenaKinds.Side side, long shown) {
        LivingEntity keeper = best.entity;
        // Nothing before 1200 ms, and nothing without a side or a body to award to.
        if (side == null || keeper == null || shown < SHADES_AT || !DealShades.fits(keeper)) return;
        // Modulo, exactly like the factory — an unclamped ordinal off the wire is not a thing to trust.
        if (!EmberArenaKinds.Unit.values()[Math.floorMod(
            best.row.unit(), EmberArenaKinds.Unit.values().length
        )].unique) return;

        // A keeper above the COMEBACK fraction returns before shadedFor is set, so the test
        // repeats on later frames. This also means the click below can only follow an award.
        if (shadedFor != ArenaBroadcast.endedAt) {
            // For example, at 0.3 a ceiling of 40 needs 12 or less.
            if (keeper.m_21223_() > keeper.m_21233_() * COMEBACK) return;
            shadedFor = ArenaBroadcast.endedAt;
            DealShades.award(keeper);
        }
        // Plays once per result, no earlier than 2600 ms, and never unless the shades went to this
        // result.
        if (clickedFor != ArenaBroadcast.endedAt && shown >= 2600L) {
            clickedFor = ArenaBroadcast.endedAt;
            DealShades.clickUi();
        }
    }

    /** Whether the stats summary has the screen this long after the result. */
    static boolean summaryShowing(long shown) {
        // Only after the band has faded, and only once stats exist. Without them the strip is
        // drawn instead.
        if (shown > CARD + 500L && EmberArenaStatsView.stats() != null) {
            // A forced state overrides the timed window.
            if (ArenaSummary.forced != null) {
                return ArenaSummary.forced;
            }
            // For example, a 6000 ms show() keeps the summary up from 9000 to 15000 ms.
            return shown < CARD + 500L + ArenaSummary.show();
        }
        return false;
    }

    /** {@link #summaryShowing}, asking the clock itself — for the layer that paints across this one. */
    static boolean summaryShowing() {
        // Same time base as render, so both layers agree on the phase.
        return summaryShowing(Util.m_137550_() - ArenaBroadcast.endedAt);
    }

    /** Who stood out in this engagement? Null until the server has reported a row with damage. */
    private static Best best(EmberArenaStatePacket data) {
        EmberArenaStatsPacket table = EmberArenaStatsView.stats();
        if (table == null || table.rows().isEmpty()) return null;
        EmberArenaStatsPacket.RowView row = mvp(data, table);
        // A zero-damage MVP shows no MVP at all rather than a 0% line.
        if (row == null || row.dealt() <= 0f) return null;
        // The MVP's damage as a share of everything their side dealt.
        float side = 0;
        for (EmberArenaStatsPacket.RowView r : table.rows()) {
            if (r.side() == row.side()) side += r.dealt();
        }
        EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.values()[Math.floorMod(
            row.unit(), EmberArenaKinds.Unit.values().length
        )];
        // Any side number lands on one of the first two, e.g. -1 becomes 1.
        EmberArenaKinds.Side left = EmberArenaKinds.Side.values()[Math.floorMod(row.side(), 2)];

        // The entity on screen, by entity id.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.world.entity.LivingEntity body = null;
        EmberArenaStatePacket.UnitView unitView = null;
        // Unique units are matched by their index; the others take the first
        // live body of their kind on that side.
        int seen = 0;
        for (EmberArenaStatePacket.UnitView unit2 : data.units()) {
            if (unit2.side() != row.side() || unit2.unit() != row.unit()) continue;
            seen++;
            // An index of 0 or below is treated as the first match.
            if (unit.unique && seen != Math.max(1, row.index())) continue;
            if (mc.f_91073_.m_6815_(unit2.entityId()) instanceof net.minecraft.world.entity.LivingEntity found
                && (body == null || found.m_6084_())) {
                body = found;
                unitView = unit2;
                if (found.m_6084_()) break; // a live body ends the search
            }
            if (unit.unique) break; // the indexed one was the only candidate
        }

        // Without a matching unit view, the name falls back to the kind's own key.
        net.minecraft.network.chat.Component who = unitView != null
            ? ArenaBroadcast.name(unitView)
            : net.minecraft.network.chat.Component.m_237115_(unit.key());
        if (!unit.unique) {
            // A non-unique row stands for a group; show its size.
            who = net.minecraft.network.chat.Component.m_237119_()
                .m_7220_(who).m_130946_(" \u00d7" + row.members());
        }
        // Guards the division. For example, 300 dealt of a side's 1200 gives 25.
        int share = side <= 0f ? 0 : Math.round(row.dealt() / side * 100f);
        // A dead body is dropped: the lines still draw, but no figure does.
        return new Best(row, body != null && body.m_6084_() ? body : null, who, left, share);
    }

    /** Highest damage on the winning side (everyone on a draw), unique units before the rest. */
    static EmberArenaStatsPacket.RowView mvp(EmberArenaStatePacket data, EmberArenaStatsPacket table) {
        if (table == null) return null;
        // Won, the verdict is among the winners; drawn, among everyone.
        int want = data == null ? 2 : data.winner();
        EmberArenaStatsPacket.RowView unique = null;
        EmberArenaStatsPacket.RowView any = null;
        for (EmberArenaStatsPacket.RowView r : table.rows()) {
            // Reads as (want is neither 0 nor 1) or (row is on side want).
            if (want != 0 && want != 1 || r.side() == want) {
                // Ordinal, not name() — this number comes off the wire. A bogus
                // one must never crash the UI.
                boolean isUnique = EmberArenaKinds.Unit.values()[Math
                    .floorMod(r.unit(), EmberArenaKinds.Unit.values().length)]
                    .unique;
                // Strict > means a tie keeps the row met first.
                if (isUnique && (unique == null || r.dealt() > unique.dealt())) unique = r;
                if (!isUnique && (any == null || r.dealt() > any.dealt())) any = r;
            }
        }
        // No unique unit on that side? Then a mercenary gets the credit.
        return unique != null ? unique : any;
    }

    /** Draws the result band, or the summary / strip once the band has gone. */
    static void render(GuiGraphics g, int w, int h, float partial) {
        EmberArenaStatePacket data = EmberArenaClient.state;
        long shown = Util.m_137550_() - ArenaBroadcast.endedAt;
        // A result stamped in the future draws nothing yet.
        if (shown < 0) return;
        if (shown > CARD + 500) {
            // Past the band: the summary while it is up, otherwise a thin
            // strip keeps the winner readable outside a series.
            if (summaryShowing(shown)) {
                ArenaSummary.render(g, w, h);
            } else if (!ArenaSeries.active()) {
                strip(g, data, w);
            }
            return;
        }

        // The band slides open over the first 320 ms.
        float t = ease(shown / 320f);
        // For example, at 8750 ms fade is 0.5; at 9000 ms it reaches 0.
        float fade = shown > CARD ? 1f - (shown - CARD) / 500f : 1f;

        // Any winner other than 0 or 1 is shown as a draw.
        EmberArenaKinds.Side mine = data.winner() == 0
            ? EmberArenaKinds.Side.LEFT
            : data.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;
        float cy = h * 0.56f;
        float band = Math.max(86f, h * 0.26f);
        float half = w / 2f * t;
        float spread = w / 2f;
        int hotColor = mine == null ? 0xE8C27A : mine.color;
        int coolBody = mine == null ? 0x1A140E : ArenaInk.deep(mine);
        float top = cy - band / 2f, bot = cy + band / 2f;

        HudPainter p = HudPainter.begin(g, false);
        // The body — strongest in the middle, fading out toward each side.
        p.rectH(spread - half, top, spread, bot, 0x0D0B0A, 0.0f, coolBody, 0.92f * fade);
        p.rectH(spread, top, spread + half, bot, coolBody, 0.92f * fade, 0x0D0B0A, 0.0f);
        // The edges: the top in the winner's colour, the bottom in gold.
        p.rectH(spread - half, top, spread, top + 1.5f, hotColor, 0.0f, hotColor, fade);
        p.rectH(spread, top, spread + half, top + 1.5f, hotColor, fade, hotColor, 0.0f);
        p.rectH(spread - half, bot - 1.5f, spread, bot, 0xE8C27A, 0.0f, 0xE8C27A, 0.85f * fade);
        p.rectH(spread, bot - 1.5f, spread + half, bot, 0xE8C27A, 0.85f * fade, 0xE8C27A, 0.0f);
        p.end();

        Best best = best(data);
        boolean right = mine == EmberArenaKinds.Side.RIGHT;
        float figMax = h * 0.34f;
        float faceAt = right ? w * 0.76f : w * 0.24f;
        if (best != null && best.entity != null) {
            // The MVP stands on the winner's flank in the victory pose, over a soft glow.
            float posePhase = (float) (shown / 50.0);
            HudPainter glow = HudPainter.begin(g, true);
            glow.glow(faceAt, bot - figMax * 0.45f, figMax * 0.45f, figMax * 0.6f, 0xE8C27A,
                0.18f * fade * t, 0f);
            glow.end();
            ArenaPoses.stageVictory(best.entity, posePhase);
            // Runs only while a live MVP figure is on screen and the band is up.
            comeback(best, mine, shown);
            float ground = cy + band / 2f - 2f;
            // Scales the figure to figMax, so a taller body gets a smaller factor.
            float margin = figMax / ArenaFigure.height(best.entity);
            ArenaFigure.draw(g, best.entity, faceAt, ground, margin,
                    right ? 24f : -24f, 4f, 1f, fade * t);
        }

        // Paired with the pop at the end of render; every path between them must reach it.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 450); // text above the figure
        net.minecraft.network.chat.MutableComponent line = mine == null
            ? net.minecraft.network.chat.Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.draw")
            : net.minecraft.network.chat.Component.m_237110_(
            "gui.fantasyweapons.ember_arena.broadcast.wins",
            ArenaBroadcast.sideName(mine)
        );
        // Headline scale follows the window height, clamped to 2–4.
        float s = Mth.m_14036_(h / 100f, 2f, 4f);
        ArenaInk.outlined(g, line, w / 2f, cy - band / 2f + 7, s,
            mine == null ? 0xE8C27A : ArenaInk.bright(mine), 0x120A06, fade * t, 0);
        // The fight's clock under the headline.
        net.minecraft.network.chat.MutableComponent clock = net.minecraft.network.chat.Component.m_237110_(
            "gui.fantasyweapons.ember_arena.broadcast.time",
            ArenaInk.clock(ArenaBroadcast.clock(partial))
        );
        // The gap grows with the headline scale: at s = 2 the clock sits 28 px under the band top.
        float clockY = cy - band / 2f + 10 + 9f * s;
        ArenaInk.text(g, clock, w / 2f, clockY, 0.85f, 0xF1E6D2, fade * t, 0, true);

        if (best != null) {
            // MVP lines beside the figure, on the side facing the middle.
            float hx = right ? faceAt - figMax * 0.32f : faceAt + figMax * 0.32f;
            int dir = right ? 1 : -1;
            // Below the clock, and otherwise near the band's bottom edge.
            float hy = Math.max(clockY + 14, cy + band / 2f - 36);
            float headW = ArenaInk.outlined(g, net.minecraft.network.chat.Component.m_237113_("MVP"),
                hx, hy, 1.15f, 0xE8C27A, 0x120A06, fade * t, dir);
            // The name sits past the MVP label, 6 px beyond its width, away from the figure.
            ArenaInk.text(g, best.name, hx + (dir < 0 ? headW + 6 : -headW - 6),
                hy + 1f, 1.0f, ArenaInk.bright(best.side), fade * t, dir, true);
            ArenaInk.text(g, net.minecraft.network.chat.Component.m_237110_(
                    "gui.fantasyweapons.ember_arena.broadcast.mvp_line",
                    Math.round(best.row.dealt()), best.share, best.row.kills()
                ),
                hx, hy + 12, 0.75f, 0xF1E6D2, fade * t, dir, false);
            if (!best.row.skills().isEmpty()) {
                ArenaInk.text(g, net.minecraft.network.chat.Component.m_237110_(
                        "gui.fantasyweapons.ember_arena.broadcast.mvp_art",
                        ArenaInk.skillName(best.row.skills().get(0).key())
                    ),
                    hx, hy + 21, 0.75f, 0xE8C27A, fade * t, dir, false);
            }
        }
        // Fades in between 1500 and 2100 ms.
        if (!ArenaSeries.active()) {
            // Under the band, fading in after a moment.
            ArenaInk.text(g, net.minecraft.network.chat.Component.m_237115_(
                    "gui.fantasyweapons.ember_arena.broadcast.after"
                ),
                w / 2f, bot + 5, 0.75f, 0x9A8E7E,
                fade * Mth.m_14036_((shown - 1500) / 600f, 0f, 1f), 0, true);
        } else {
            // In a series: how the last round finished and the running score.
            EmberTournamentPacket book = ArenaSeries.state();
            if (book != null && !book.records().isEmpty()) {
                // The newest record is the round that just ended.
                EmberTournamentPacket.RoundView done = book.records().get(book.records().size() - 1);
                ArenaInk.text(g, net.minecraft.network.chat.Component.m_237110_(
                        "gui.fantasyweapons.ember_arena.series.after",
                        net.minecraft.network.chat.Component.m_237115_(
                            "gui.fantasyweapons.ember_arena.series.finish."
                                + done.finish().name().toLowerCase(java.util.Locale.ROOT)),
                        book.winsLeft(), book.winsRight()
                    ),
                    w / 2f, bot + 5, 0.8f, 0xE8C27A,
                    fade * Mth.m_14036_((shown - 900) / 500f, 0f, 1f), 0, true);
            }
        }
        g.m_280168_().m_85849_();
        // logged is never cleared, so this prints once per run.
        if (ArenaBroadcast.CHECK && !logged) {
            logged = true;
            LogUtils.getLogger().info(
                "ARENA BROADCAST mvp {} entity={}",
                best == null ? "-" : best.name.getString(),
                best == null ? "-" : best.entity
            );
        }
    }

    private static boolean logged;

    private static void strip(GuiGraphics g, EmberArenaStatePacket data, int w) {
        EmberArenaKinds.Side mine = data.winner() == 0
            ? EmberArenaKinds.Side.LEFT
            : data.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;
        net.minecraft.network.chat.MutableComponent line = mine == null
            ? net.minecraft.network.chat.Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.draw")
            : net.minecraft.network.chat.Component.m_237110_(
            "gui.fantasyweapons.ember_arena.broadcast.wins",
            ArenaBroadcast.sideName(mine)
        );
        net.minecraft.network.chat.MutableComponent full = net.minecraft.network.chat.Component.m_237119_()
            .m_7220_(line)
            .m_130946_("   ")
            .m_7220_(net.minecraft.network.chat.Component.m_237115_(
                "gui.fantasyweapons.ember_arena.broadcast.after"));
        float tw = ArenaInk.width(full, 0.8f);
        // Pinned under the scoreboard, 8 px of padding on each side of the text.
        float y = ArenaScoreboard.bottom + 4;
        // 8 px of padding beyond the text on each side.
        float x0 = w / 2f - tw / 2f - 8, x1 = w / 2f + tw / 2f + 8;
        HudPainter p = HudPainter.begin(g, false);
        // Both halves are dark at the middle and clear at the ends.
        p.rectH(x0, y, w / 2f, y + 12, 0x0D0B0A, 0.0f, 0x0D0B0A, 0.8f);
        p.rectH(w / 2f, y, x1, y + 12, 0x0D0B0A, 0.8f, 0x0D0B0A, 0.0f);
        int hot = mine == null ? 0xE8C27A : mine.color;
        p.rectH(x0, y + 11, w / 2f, y + 12, hot, 0.0f, hot, 0.9f);
        p.rectH(w / 2f, y + 11, x1, y + 12, hot, 0.9f, hot, 0.0f);
        p.end();
        ArenaInk.text(g, full, w / 2f, y + 2.5f, 0.8f, 0xF1E6D2, 1f, 0, false);
    }

    private record Best(
        EmberArenaStatsPacket.RowView row,
        net.minecraft.world.entity.LivingEntity entity,
        net.minecraft.network.chat.Component name,
        EmberArenaKinds.Side side,
        int share
    ) {}

    /** Cubic ease-out over 0..1. */
    private static float ease(float x) {
        float c = Mth.m_14036_(x, 0f, 1f);
        // For example, x = 0.5 gives 1 - 0.125 = 0.875.
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }
}
