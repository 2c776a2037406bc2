/*
 * Keeps the latest tournament packet from the server and draws the series overlay for its current
 * stage. Every animation is timed from the moment that stage arrived. receive is the only method
 * that changes the series state: a new stage-and-round pair resets the stage clock, the reveal
 * counter, the sponsor cues and the skip guard, then plays that stage's cue, while a repeated pair
 * only replaces the stored packet. render picks the drawing for the current stage, and band,
 * plateClock and plateLabel supply the line and clock shown during a bout. Fades go through ease,
 * and tick counts from the packet become milliseconds at 50 ms per tick.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaDrawTimeline;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * The series program: the tournament overlay, from the opening to the final stats sheet.
 *
 * <p>It decides nothing — every number arrives on {@link EmberTournamentPacket}. Each stage is played from a clock
 * measured from that stage's arrival: cards dealt on their beats, score tags, the closing sheet.</p>
 */
public final class ArenaSeries {
    private ArenaSeries() {}

    /** Length of the closing's champion card plus champion plate, before the stats sheet. */
    static final long CHAMPION_MS = 14_000L;

    /** Length of the closing's champion card, before the champion plate. */
    static final long CARD_MS = 4_500L;

    /**
     * The latest active packet, or null when no series is running; every drawing method reads it
     * and assumes it is non-null once active() has passed.
     */
    private static EmberTournamentPacket series;
    /**
     * Millis timestamp taken when the current (stage, round) pair first arrived; age() and every
     * stage timeline count from it.
     */
    private static long stageAt;
    /**
     * Stage of the last pair that re-armed the clock, or null before the first packet and after
     * the series ends.
     */
    private static EmberArenaKinds.Stage lastStage;
    /**
     * Round of that pair; -1 means none yet, so a round-0 packet after a reset still counts as
     * new.
     */
    private static int lastRound = -1;
    /**
     * Number of lots already ticked during the current DRAW; draw() compares its per-frame count
     * against this, so each newly revealed lot plays the sound once.
     */
    private static int revealed;
    /**
     * Indexed by side ordinal (0 left, 1 right); set once a side's sponsor tag has played its
     * gasp, and cleared on each new stage.
     */
    private static final boolean[] sponsorHeard = new boolean[2];
    /**
     * 0 when no skip has been asked in this stage, otherwise the millis time of the request.
     */
    private static long skipAskedAt;

    /**
     * Handles every tournament packet in arrival order. An inactive packet tears the series down,
     * and an active one replaces the state. Only a change of stage or round restarts the timeline.
     */
    public static void receive(EmberTournamentPacket packet) {
        if (!packet.active()) {
            // Captured before series is nulled, so the end cue and the screen refresh fire only
            // when a series was actually running, not on repeated inactive packets.
            boolean hadSeries = series != null;
            if (hadSeries) ArenaCast.ended();
            series = null;
            if (hadSeries && Minecraft.m_91087_().f_91080_ instanceof EmberArenaScreen screen) {
                screen.refresh();
            }
            // Clearing these makes the next active packet count as a new round, even if its stage
            // and round equal the last ones seen.
            lastStage = null;
            lastRound = -1;
            return;
        }
        // Only a new (stage, round) pair re-arms the stage clock and its cues; repeats just update the state.
        boolean newRound = packet.stage() != lastStage || packet.round() != lastRound;
        // Read before series is assigned below, so it is true only for the first active packet
        // after a reset.
        boolean firstPacket = series == null;
        // Overtime starting between two packets of the same series.
        if (series != null && packet.overtime() && !series.overtime()) {
            // The transition is detected against the stored packet, so the cue plays once, when
            // overtime first turns on, and never on the very first packet of a series.
            ArenaCrowdAudio.gong();
            ArenaCrowdAudio.ooh(0.7F);
            ArenaCast.overtime();
        }
        // The new packet is stored even when the pair repeats, so scores and records stay current
        // without restarting animations.
        series = packet;
        if ((firstPacket || newRound) && Minecraft.m_91087_().f_91080_ instanceof EmberArenaScreen screen) {
            screen.refresh();
        }
        if (!newRound) return;
        // Runs before stageAt is reset, so age() here still measures how long the opening has
        // played; 83,000 ms is tick 1660, shortly before the last coaching plate ends at 84,000
        // ms.
        if (lastStage == EmberArenaKinds.Stage.OPENING && packet.stage() == EmberArenaKinds.Stage.DRAW && age() < 83_000) {
            ArenaCommentary.clear(); // the intro's coaching plates would talk over the reveal
        }
        skipAskedAt = 0L; // a new stage is a new question

        // From here on, age() restarts at zero for the new stage.
        stageAt = Util.m_137550_();
        lastStage = packet.stage();
        lastRound = packet.round();
        // Zeroed so the DRAW's lot ticks replay from the first lot of the new round.
        revealed = 0;
        sponsorHeard[0] = sponsorHeard[1] = false;
        // Tells the cast about the stage, and passes whether this packet opened the series.
        ArenaCast.stage(packet, firstPacket);

        if (ArenaBroadcast.CHECK || ArenaSeriesCheck.running()) {
            LogUtils.getLogger().info("ARENA SERIES client stage {} round {} score {}:{}",
                    packet.stage(), packet.round() + 1, packet.winsLeft(), packet.winsRight());
        }

        // Each stage plays its entry cue once, on the packet that re-armed the clock; BOUT
        // deliberately plays nothing here.
        switch (packet.stage()) {
            case OPENING -> {
                ArenaBroadcast.play(ArenaSounds.INTRO.get(), 1.0F, 1.0F);
                ArenaCrowdAudio.horn(true);
            }
            case DRAW, INTERMISSION -> ArenaBroadcast.play(ArenaSounds.STATS_OPEN.get(), 1.0F, 1.0F);
            case BOUT -> {}
            case AFTER -> {
                // No gong after a knockout.
                ArenaReel.boutOver();
                // The gong check reads the last record, which is taken to be the bout just
                // finished; with no records the gong is skipped.
                List<EmberTournamentPacket.RoundView> records = packet.records();
                if (!records.isEmpty() && records.get(records.size() - 1).finish()
                        != EmberArenaKinds.Finish.KNOCKOUT) {
                    ArenaCrowdAudio.gong();
                }
            }
            case CLOSING -> {
                ArenaBroadcast.play(ArenaSounds.RESULT.get(), 1.0F, 1.0F);
                ArenaCrowdAudio.roar(0.8F);
                ArenaCrowdAudio.horn(false);
                ArenaCrowdAudio.surge();
            }
        }
    }

    /**
     * Resets the series and the pair tracking without the end cue or a screen refresh that an
     * inactive packet triggers; stageAt and the reveal counters are left as they are.
     */
    static void forget() { skipAskedAt = 0L; series = null; lastStage = null; lastRound = -1; }

    /**
     * A stored series is not enough: the overlay is only active while the client is in the arena.
     */
    public static boolean active() {
        return series != null && EmberArenaClient.inArena();
    }

    static EmberTournamentPacket state() { return series; }

    /**
     * Whether the series overlay owns the field: every stage but the bout, and after a bout only while the
     * post-round interview plates are showing.
     */
    static boolean coversField() {
        // Outside an active series the overlay never covers the field.
        if (!active()) return false;
        if (series.stage() == EmberArenaKinds.Stage.AFTER) {
            // age()/50 converts millis to ticks; before tick 495 (24,750 ms) the AFTER stage
            // leaves the field visible.
            if (age() / 50.0 < 495.0) return false;
            return interviewing();
        }
        return series.stage() != EmberArenaKinds.Stage.BOUT;
    }

    /**
     * True when the last recorded round has a winner of 0 or 1; any other winner value, or no
     * records, means no interview plates.
     */
    private static boolean interviewing() {
        if (series.records().isEmpty()) return false;
        int winner = series.records().get(series.records().size() - 1).winner();
        return winner == 0 || winner == 1;
    }

    /**
     * Milliseconds since the current stage arrived; stale if no stage has arrived since load,
     * which callers avoid by checking active() first.
     */
    private static long age() { return Util.m_137550_() - stageAt; }

    /** Millis timestamp of the current stage's arrival. */
    static long stageAt() { return stageAt; }

    /** The DRAW's beats, shared by the visuals and the audio. */
    static ArenaDrawTimeline plan() {
        // Read once into a local, so both sizes and the sponsor flags come from the same packet.
        EmberTournamentPacket s = series;
        // With no series the timeline has no lots and no sponsors, so callers still get a usable
        // object.
        if (s == null) return new ArenaDrawTimeline(0, 0, false, false);
        // A sponsor beat is planned for a side only when it has a sponsor (index 0 or more) drawn
        // for the current round.
        return new ArenaDrawTimeline(s.left().size(), s.right().size(),
                s.sponsorLeft() >= 0 && s.sponsorRoundLeft() == s.round(),
                s.sponsorRight() >= 0 && s.sponsorRoundRight() == s.round());
    }

    /**
     * Round numbers are zero-based here: round 0 uses key n.1, round 9 uses n.10, and round 12 is
     * also clamped to n.10.
     */
    static Component ordinal(int round) {
        // The ordinal keys stop at ten.
        return Component.m_237110_("gui.fantasyweapons.ember_arena.series.round",
                Component.m_237115_("gui.fantasyweapons.ember_arena.series.n." + Math.min(round + 1, 10)));
    }

    /**
     * Rounds beyond the list reuse its last rule; e.g. round 5 with three rules returns rules[2].
     * The fallback rule has 0 seconds, which the opening shows as no time limit.
     */
    static EmberTournamentPacket.RoundRule rule(EmberTournamentPacket packet, int round) {
        // An empty rule list falls back to a quiet default rather than a crash inside a renderer.
        return packet.rules().isEmpty() ? new EmberTournamentPacket.RoundRule(1, 1, 0)
                : packet.rules().get(Math.min(round, packet.rules().size() - 1));
    }

    /**
     * Only size and damage appear in the text; the seconds field is not used here.
     */
    static Component ruleText(EmberTournamentPacket.RoundRule rule) {
        return Component.m_237110_("gui.fantasyweapons.ember_arena.series.rule", rule.size(), rule.damage());
    }

    /**
     * Joins the round ordinal and its rule with a spaced dot separator into one line, used by the
     * bout band and the intermission's next-round line.
     */
    static Component roundLine(EmberTournamentPacket packet, int round) {
        return Component.m_237119_()
                .m_7220_(ordinal(round))
                .m_130946_("  ·  ")
                .m_7220_(ruleText(rule(packet, round)));
    }

    /** Duplicate units carry their number (e.g. "#2") so the sheet can tell them apart. */
    private static Component unitName(int unitId, int spawnIndex) {
        // floorMod wraps out-of-range ids into the enum instead of throwing; with 8 units, id -1
        // maps to the last unit and id 9 to the second.
        MutableComponent name = Component.m_237115_(EmberArenaKinds.Unit.values()[
                Math.floorMod(unitId, EmberArenaKinds.Unit.values().length)].key());
        // Index 1 or less leaves the name bare, so only the second and later copies get a number
        // suffix.
        return spawnIndex > 1 ? Component.m_237119_().m_7220_(name).m_130946_(" #" + spawnIndex) : name;
    }

    /**
     * The time still to be played in a bout with a time limit, or null when the series has no clock to show.
     */
    static Double plateClock(double matchClock) {
        // Only BOUT and AFTER have a clock; every other stage returns null so no clock is drawn.
        if (!active()) return null;
        if (series.stage() != EmberArenaKinds.Stage.BOUT && series.stage() != EmberArenaKinds.Stage.AFTER) return null;
        // A limit of zero or less means the round runs until one side is wiped out, so there is
        // nothing to count down.
        if (series.limitTicks() <= 0) return null;
        // matchClock must be in the same ticks as limitTicks; the result stops at zero, e.g. limit
        // 2400 with clock 2500 gives 0.0 rather than -100.
        return Math.max(0.0, series.limitTicks() - matchClock);
    }

    /** The label under the series clock: the round's rule, or the overtime notice. */
    static Component plateLabel(double matchClock) {
        // Returns null when no series is active, so callers must handle a missing label.
        if (!active()) return null;
        if (overtime()) return Component.m_237115_("gui.fantasyweapons.ember_arena.series.overtime");
        return ruleText(rule(series, series.round()));
    }

    /** Overtime as reported by the server, only during a bout. */
    static boolean overtime() {
        // The stored flag is ignored outside BOUT, so a stale overtime bit does not relabel the
        // AFTER or later stages.
        return active() && series.stage() == EmberArenaKinds.Stage.BOUT && series.overtime();
    }

    // =========================================================================================
    // Drawing
    // =========================================================================================

    static void render(GuiGraphics g, int screenW, int screenH) {
        // Dispatches on the stored stage; each drawing method receives age() at call time, so it
        // restarts from zero whenever receive re-arms the clock.
        if (!active()) return;
        switch (series.stage()) {
            case OPENING -> opening(g, screenW, screenH, age());
            case AFTER -> {
                // From tick 495 the winner's plate shows for 110 ticks, then the other side's for 70.
                double op = age() / 50.0;
                // Same gate as coversField, so the plates appear exactly while the overlay claims
                // the field.
                if (op >= 495.0 && interviewing()) {
                    EmberArenaKinds.Side side = series.records().get(series.records().size() - 1).winner() == 0
                            ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT;
                    if (op < 605.0) {
                        // Plate age is shifted by 24,750 ms (tick 495), so the plate animates from
                        // its own start.
                        plate(g, screenW, screenH, side, age() - 24_750L, 5_500L);
                    } else {
                        // Any winner other than 0 was mapped to RIGHT above; the second plate
                        // takes the opposite side and starts at 30,250 ms (tick 605). After tick
                        // 675 its fade reaches zero and plate() draws nothing.
                        plate(g, screenW, screenH, side == EmberArenaKinds.Side.LEFT
                                ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT,
                                age() - 30_250L, 3_500L);
                    }
                }
            }
            case DRAW -> draw(g, screenW, screenH, age());
            case INTERMISSION -> intermission(g, screenW, screenH, age());
            case CLOSING -> closing(g, screenW, screenH, age());
            default -> { /* BOUT draws nothing here */ }
        }
    }

    /**
     * The current round's rule and the series pips, one line under the scoreboard during a bout, with each side's
     * sponsor tag beside it.
     */
    static void band(GuiGraphics g, int screenW) {
        // Drawn only in BOUT and AFTER, and hidden while the client arena state is missing or in
        // EDIT.
        if (!active()) return;
        if (series.stage() != EmberArenaKinds.Stage.BOUT && series.stage() != EmberArenaKinds.Stage.AFTER) return;
        if (EmberArenaClient.state == null || EmberArenaClient.state.state() == EmberArenaKinds.State.EDIT) return;

        float cx = screenW / 2f;
        // Tied to the scoreboard's bottom edge, so moving the scoreboard moves this line with it.
        float y = ArenaScoreboard.bottom + 3f; // just below the scoreboard

        Component line = roundLine(series, series.round());
        float lineW = ArenaInk.width(line, 0.72f);
        float pipSize = 7f;
        // Width is the text plus one pip row per side (winsNeeded × 7 + 8 px) plus 20 px; e.g.
        // text 100 px with 3 wins needed gives 100 + 29 × 2 + 20 = 178 px.
        float totalW = lineW + (series.winsNeeded() * pipSize + 8f) * 2f + 20f;

        HudPainter hp = HudPainter.begin(g, false);
        // Two mirrored gradients: opacity is 0 at the outer ends and 0.85 at the centre, so the
        // band fades out sideways.
        hp.rectH(cx - totalW / 2f, y, cx, y + 13f, 854794, 0f, 854794, 0.85f);
        hp.rectH(cx, y, cx + totalW / 2f, y + 13f, 854794, 0.85f, 854794, 0f);
        hp.rectH(cx - totalW / 2f, y + 12.2f, cx, y + 13f, 10122292, 0f, 10122292, 0.9f);
        hp.rectH(cx, y + 12.2f, cx + totalW / 2f, y + 13f, 10122292, 0.9f, 10122292, 0f);
        // Each pip row starts 10 px outside the text's edge and grows outward, left to the left,
        // right to the right.
        pips(hp, EmberArenaKinds.Side.LEFT, series.winsLeft(), cx - lineW / 2f - 10f, y + 6.5f, pipSize);
        pips(hp, EmberArenaKinds.Side.RIGHT, series.winsRight(), cx + lineW / 2f + 10f, y + 6.5f, pipSize);
        hp.end();

        ArenaInk.text(g, line, cx, y + 3f, 0.72f, 15853266, 1f, 0, false);

        // Each side's sponsor: a held tag wears the god's colour, a spent one greys out.
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            // A negative sponsor index means the side has none, so no tag is drawn.
            int sp = side == EmberArenaKinds.Side.LEFT ? series.sponsorLeft() : series.sponsorRight();
            if (sp < 0) continue;
            // used() is indexed by side ordinal, so index 0 is the left side and 1 the right.
            boolean spent = series.used(side.ordinal());
            Component sponsor = Component.m_237110_(spent
                    ? "gui.fantasyweapons.ember_arena.sponsor.spent" : "gui.fantasyweapons.ember_arena.sponsor.held",
                    Component.m_237115_(EmberArenaKinds.Sponsor.values()[Math.floorMod(sp,
                            EmberArenaKinds.Sponsor.values().length)].key()));
            float tagW = ArenaInk.width(sponsor, 0.66f) + 10f;
            // Tags sit 4 px outside the band, so their position depends on totalW above.
            float tx = side == EmberArenaKinds.Side.LEFT ? cx - totalW / 2f - tagW - 4f : cx + totalW / 2f + 4f;
            // floorMod keeps an out-of-range index inside the sponsor enum here, as it does for
            // the label.
            int colour = spent ? 10129022 : ArenaSponsorFx.godInk(EmberArenaKinds.Sponsor.values()[Math.floorMod(sp,
                    EmberArenaKinds.Sponsor.values().length)]);
            HudPainter tb = HudPainter.begin(g, false);
            tb.rect(tx, y + 1f, tx + tagW, y + 12f, 1709066, 0.85f);
            tb.line(tx, y + 1.5f, tx + tagW, y + 1.5f, 0.8f, colour, spent ? 0.5f : 1f);
            tb.end();
            ArenaInk.text(g, sponsor, tx + tagW / 2f, y + 3.5f, 0.66f, colour, 1f, 0, false);
        }
    }

    private static void pips(HudPainter hp, EmberArenaKinds.Side side, int wins, float startX, float y, float size) {
        // Direction sign: -1 places pips leftward from startX, +1 rightward.
        int dir = side == EmberArenaKinds.Side.LEFT ? -1 : 1;
        for (int i = 0; i < series.winsNeeded(); i++) {
            // Pip centres sit half a pip into each slot; with size 7 they fall at 3.5, 10.5 and
            // 17.5 px from startX.
            float x = startX + dir * (i * size + size / 2f);
            // The first `wins` slots are filled; wins above winsNeeded add nothing, because the
            // loop stops at winsNeeded.
            if (i < wins) hp.diamond(x, y, 2.8f, side.color, 1f);
            else hp.diamondOutline(x, y, 2.4f, 0f, 0.8f, 10129022, 0.9f);
        }
    }

    // -- Skip -----------------------------------------------------------------------------------

    /** The opening is the one stage the host may cut short. */
    static boolean skippable() {
        // All three conditions must hold: an active series, the OPENING stage, and a client arena
        // state whose role is HOST.
        return active()
                && series.stage() == EmberArenaKinds.Stage.OPENING
                && EmberArenaClient.state != null && EmberArenaClient.state.role() == EmberArenaKinds.Role.HOST;
    }

    /** Asks once; the guard stays until the stage changes, so a held key doesn't spam the server. */
    static void skip() {
        // skipAskedAt is cleared in receive on each new stage and in forget, so each opening
        // allows one request.
        if (!skippable() || skipAskedAt != 0L) return;
        skipAskedAt = Util.m_137550_();
        // Sends a SERIES action with the two integer arguments as given.
        EmberArenaClient.send(EmberArenaActionPacket.of(
                EmberArenaActionPacket.Action.SERIES, 0, 2));
    }

    // -- OPENING: the title banner, both sides' names and every round's rule, then the coaching plates -------

    private static void opening(GuiGraphics g, int screenW, int screenH, long age) {
        // The banner lasts 8,000 ms; the coaching plates below run on a separate schedule that
        // continues long after it.
        long duration = 8_000L;
        float eIn = ease(age / 600f);
        // Fades out over the final 600 ms; e.g. at age 7,700 this gives 300/600 = 0.5.
        float eOut = age > duration - 600L ? Mth.m_14036_((duration - age) / 600f, 0f, 1f) : 1f;
        float v = eIn * eOut;
        long t = age / 50L; // game ticks since the intro stage arrived (age is ms)
        // The coaching plates, alternating sides on a fixed tick schedule.
        if (t >= 820 && t < 1060) {
            plate(g, screenW, screenH, EmberArenaKinds.Side.LEFT, age - 41_000L, 12_000L);
        } else if (t >= 1060 && t < 1320) {
            plate(g, screenW, screenH, EmberArenaKinds.Side.RIGHT, age - 53_000L, 13_000L);
        } else if (t >= 1320 && t < 1440) {
            plate(g, screenW, screenH, EmberArenaKinds.Side.LEFT, age - 66_000L, 6_000L);
        } else if (t >= 1440) {
            // The last window has no upper bound; plate() stops drawing once its 12,000 ms run
            // ends at 84,000 ms.
            plate(g, screenW, screenH, EmberArenaKinds.Side.RIGHT, age - 72_000L, 12_000L);
        }
        // Placed after the plates, so the plates still draw once the banner has ended.
        if (age >= duration) return; // the banner is over; only the plates remain

        float cx = screenW / 2f;
        float cy = screenH * 0.46f;
        // Scale unit from screen height, kept within 2.2 to 4.4; e.g. a 270 px tall screen gives
        // 3, so the banner is 90 px tall.
        float unit = Mth.m_14036_(screenH / 90f, 2.2f, 4.4f);

        // The opening banner: a left and a right wave meet in the middle.
        HudPainter hp = HudPainter.begin(g, false);
        hp.rect(0f, 0f, screenW, screenH, 328707, 0.28f * v);
        float bannerH = unit * 30f;
        // The banner halves grow outward from the centre as eIn rises, reaching the screen edges
        // when the ease completes.
        float reach = screenW / 2f * eIn;
        hp.rectH(cx - reach, cy - bannerH / 2f, cx, cy + bannerH / 2f,
                ArenaInk.deep(EmberArenaKinds.Side.LEFT), 0f, 1314828, 0.95f * v);
        hp.rectH(cx, cy - bannerH / 2f, cx + reach, cy + bannerH / 2f,
                1314828, 0.95f * v, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 0f);
        // Gold hairlines on both edges.
        hp.rectH(cx - reach, cy - bannerH / 2f, cx, cy - bannerH / 2f + 1.5f, 15254138, 0f, 15254138, v);
        hp.rectH(cx, cy - bannerH / 2f, cx + reach, cy - bannerH / 2f + 1.5f, 15254138, v, 15254138, 0f);
        hp.rectH(cx - reach, cy + bannerH / 2f - 1.5f, cx, cy + bannerH / 2f, 15254138, 0f, 15254138, v);
        hp.rectH(cx, cy + bannerH / 2f - 1.5f, cx + reach, cy + bannerH / 2f, 15254138, v, 15254138, 0f);
        hp.end();
        hp = HudPainter.begin(g, true);
        hp.glow(cx, cy, screenW * 0.30f, bannerH * 0.9f, 15254138, 0.12f * v, 0f);
        hp.end();

        // The pose is pushed and lifted 400 on z, so the text draws above the banner; the matching
        // pop after the names must stay paired with this push.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 400f); // text above the banner
        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.title"),
                cx, cy - bannerH / 2f + unit * 3f, unit, 15254138, 1182214, v, 0);
        ArenaInk.text(g, Component.m_237115_(series.format()), cx, cy - bannerH / 2f + unit * 13f,
                1f, 15853266, v, 0, true);
        // Both side names drop in once the title has settled.
        float nv = ease((age - 900L) / 500f) * eOut;
        float nameY = cy + unit * 2f;
        // Anchor 1 ends the left name at cx - 18 and anchor -1 starts the right name at cx + 18,
        // so the two names sit on either side of the centred VS.
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT), cx - 18f, nameY, unit * 0.62f,
                ArenaInk.bright(EmberArenaKinds.Side.LEFT), 1182214, nv, 1);
        ArenaInk.outlined(g, Component.m_237113_("VS"), cx, nameY + unit * 0.6f, unit * 0.45f, 15254138, 1182214, nv, 0);
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT), cx + 18f, nameY, unit * 0.62f,
                ArenaInk.bright(EmberArenaKinds.Side.RIGHT), 1182214, nv, -1);
        g.m_280168_().m_85849_();

        // One card per round: ordinal, rule and time limit, dealt in one after another.
        float ruleY = cy + bannerH / 2f + 10f;
        int ruleCount = series.rules().size();
        float ruleW = 96f, gap = 6f;
        // Cards of 96 px with 6 px gaps are centred as a row; e.g. 3 rules give 300 px, starting
        // at cx - 150.
        float rx = cx - (ruleCount * ruleW + (ruleCount - 1) * gap) / 2f;
        for (int i = 0; i < ruleCount; i++) {
            // Card i starts at 1,500 + 250·i ms and eases in over 400 ms, so the cards deal in
            // left to right.
            float rv = ease((age - 1500L - i * 250L) / 400f) * eOut;
            float x = rx + i * (ruleW + gap);
            hp = HudPainter.begin(g, false);
            hp.rect(x, ruleY, x + ruleW, ruleY + 36f, 854794, 0.85f * rv);
            hp.line(x, ruleY + 0.5f, x + ruleW, ruleY + 0.5f, 1f, 10122292, rv);
            hp.end();
            ArenaInk.text(g, ordinal(i), x + ruleW / 2f, ruleY + 4f, 0.8f, 15254138, rv, 0, false);
            ArenaInk.text(g, ruleText(series.rules().get(i)), x + ruleW / 2f, ruleY + 15f, 0.72f, 15853266, rv, 0, false);
            // No time limit means the round runs until one side is wiped out.
            int limit = series.rules().get(i).seconds();
            // ArenaInk.clock is given ticks, so seconds are multiplied by 20; a 90-second limit is
            // passed as 1,800.
            ArenaInk.text(g, limit <= 0
                            ? Component.m_237115_("gui.fantasyweapons.ember_arena.series.annihilation")
                            : Component.m_237113_(ArenaInk.clock(limit * 20.0)),
                    x + ruleW / 2f, ruleY + 25f, 0.66f, 10129022, rv, 0, false);
        }
    }

    // -- coaching plates: a side's coach, sliding in at the lower left ---------

    /** One coaching plate near the lower-left corner, naming its side's coach. */
    private static void plate(GuiGraphics g, int screenW, int screenH, EmberArenaKinds.Side side, long age, long duration) {
        // A negative age means the plate's start time has not come yet.
        if (age < 0) return;
        // Fades in over 300 ms and out over the last 300 ms of `duration`.
        float e = ease(age / 300f);
        float out = age > duration - 300L ? Mth.m_14036_((duration - age) / 300f, 0f, 1f) : 1f;
        float v = e * out;
        // Skips drawing altogether when almost transparent, including after the fade-out.
        if (v <= 0.01f) return;

        Component role = Component.m_237110_("gui.fantasyweapons.ember_arena.series.coach_role",
                ArenaBroadcast.sideName(side));
        Component name = Component.m_237115_("gui.fantasyweapons.ember_arena.series.coach." + side.name().toLowerCase(Locale.ROOT));

        float margin = 24f;
        float y = screenH - 74f;
        // Sized to the wider of the name (scale 2.0) and the role line (scale 0.9), plus 40 px of
        // padding.
        float w = Math.max(ArenaInk.width(name, 2.0f), ArenaInk.width(role, 0.9f)) + 40f;
        // Slides in from the left as it fades in.
        float offset = (1f - ease(age / 350f)) * -40f;

        HudPainter hp = HudPainter.begin(g, false);
        hp.rectH(margin + offset, y, margin + offset + w, y + 44f, ArenaInk.deep(side), 0.95f * v, 854794, 0f);
        // The side colour as a left stripe.
        hp.rect(margin + offset, y, margin + offset + 3f, y + 44f, side.color, v);
        hp.rectH(margin + offset, y + 43f, margin + offset + w, y + 44f, 15254138, v, 15254138, 0f);  // BOTTOM
        hp.end();
        ArenaInk.text(g, role, margin + offset + 12f, y + 6f, 0.9f, ArenaInk.bright(side), v, -1, true);
        ArenaInk.outlined(g, name, margin + offset + 12f, y + 18f, 2.0f, 15853266, 1182214, v, -1);
    }

    // -- DRAW: the round's title bar, then each side's lots revealed on their beats ----

    private static void draw(GuiGraphics g, int screenW, int screenH, long age) {
        // The stage length comes from the packet in ticks; e.g. 300 ticks give 15,000 ms, with the
        // fade-out in the last 400 ms.
        long duration = (long) series.stageTicks() * 50L;
        float in = ease(age / 400f);
        float out = age > duration - 400L ? Mth.m_14036_((duration - age) / 400f, 0f, 1f) : 1f;
        float v = in * out;

        float cx = screenW / 2f;

        // The round's rule as a title bar.
        float barTop = Math.max(ArenaScoreboard.bottom, 10f) + 4f;
        Component title = Component.m_237110_("gui.fantasyweapons.ember_arena.series.draw_title",
                ordinal(series.round()));
        float barW = Math.max(ArenaInk.width(title, 1.5f),
                ArenaInk.width(ruleText(rule(series, series.round())), 0.8f)) + 60f;
        HudPainter hp = HudPainter.begin(g, false);
        hp.rectH(cx - barW / 2f, barTop, cx, barTop + 30f, 854794, 0f, 854794, 0.88f * v);
        hp.rectH(cx, barTop, cx + barW / 2f, barTop + 30f, 854794, 0.88f * v, 854794, 0f);
        hp.rectH(cx - barW / 2f, barTop + 29f, cx, barTop + 30f, 15254138, 0f, 15254138, v);
        hp.rectH(cx, barTop + 29f, cx + barW / 2f, barTop + 30f, 15254138, v, 15254138, 0f);
        hp.end();
        ArenaInk.outlined(g, title, cx, barTop + 3f, 1.5f, 15254138, 1182214, v, 0);
        ArenaInk.text(g, ruleText(rule(series, series.round())), cx, barTop + 18f,
                0.8f, 15853266, v, 0, false);

        // Both sides' lot columns, mirrored.
        int revealed = 0;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            List<Integer> deck = side == EmberArenaKinds.Side.LEFT ? series.left() : series.right();
            int n = deck.size();
            // Five or more lots use 14 px rows, otherwise 18 px.
            float dense = n > 4 ? 14f : 18f; // tighter rows for larger rosters
            float pw = Math.min(150f, screenW * 0.24f);
            float cardBottom = screenH - 26f;
            // The column grows upward from a fixed bottom; e.g. 5 lots take 5 × 14 + 22 = 92 px
            // above cardBottom.
            float top = cardBottom - n * dense - 22f;
            boolean left = side == EmberArenaKinds.Side.LEFT;
            float px = left ? 14f : screenW - 14f - pw;
            float px2 = px + pw;

            ArenaDrawTimeline beats = plan();
            // The timeline's beats are in ticks, so they are multiplied by 50 to compare with age
            // in millis.
            float pv = ease((age - beats.sideStart(side.ordinal()) * 50L) / 400f) * out;
            // A side whose panel has not appeared yet is skipped whole, so its lots are not
            // counted toward the reveal tick.
            if (pv <= 0.01f) continue;

            hp = HudPainter.begin(g, false);
            hp.rectH(px, top, px2, cardBottom, left ? ArenaInk.deep(side) : 854794, left ? 0.92f * pv : 0.60f * pv, left ? 854794 : ArenaInk.deep(side), left ? 0.60f * pv : 0.92f * pv);
            // The side stripe on the outer edge.
            hp.rect(left ? px : px2 - 2f, top, left ? px + 2f : px2, cardBottom, side.color, pv);
            hp.end();

            int anchor = left ? -1 : 1;
            float nameX = left ? px + 10f : px2 - 10f;
            ArenaInk.text(g, ArenaBroadcast.sideName(side), nameX, top + 6f, 0.95f, ArenaInk.bright(side), pv, anchor, true);

            for (int i = 0; i < n; i++) {
                // Each lot's own beat, in ticks from the plan, converted to millis.
                long lotAt = beats.lot(side.ordinal(), i) * 50L;
                if (age < lotAt) continue; // each lot waits for its own beat
                revealed++;
                // Text and icon ease in over 260 ms from the lot's beat.
                float lv = ease((age - lotAt) / 260f) * out;
                float row = top + 22f + i * dense;
                EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.values()[Math.floorMod(deck.get(i),
                        EmberArenaKinds.Unit.values().length)];
                float iconCx = left ? px + 16f : px2 - 16f;
                // The flare strength drops from 1 to 0 over 380 ms after the beat, while its
                // radius grows from 6 to 22 px.
                float flash = 1f - Mth.m_14036_((age - lotAt) / 380f, 0f, 1f);

                hp = HudPainter.begin(g, false);
                ArenaInk.glyph(hp, unit, iconCx, row + dense / 2f - 3f, 4.2f, ArenaInk.bright(side), lv);
                hp.end();
                // A flare where the lot lands, fading out.
                if (flash > 0f) {
                    hp = HudPainter.begin(g, true);
                    hp.glow(iconCx, row + dense / 2f - 3f, 6f + 16f * (1f - flash), 16756816, 0.65f * flash);
                    hp.end();
                }
                ArenaInk.text(g, Component.m_237115_(unit.key()), left ? iconCx + 12f : iconCx - 12f,
                        row + dense / 2f - 7f, 0.92f, 15853266, lv, anchor, true);
            }

            // The sponsor's tag above the column, only on the round it was drawn for; the crowd gasps once per side.
            int sp = left ? series.sponsorLeft() : series.sponsorRight();
            int spRound = left ? series.sponsorRoundLeft() : series.sponsorRoundRight();
            // With no lots there is no sponsor beat, so Long.MAX_VALUE keeps the tag hidden for an
            // empty deck.
            long spBeat = n > 0 ? beats.sponsor(side.ordinal()) * 50L : Long.MAX_VALUE;
            // The tag needs a sponsor, a match between its drawn round and the current round, and
            // its beat to have passed.
            if (sp >= 0 && spRound == series.round() && age >= spBeat) {
                // sponsorHeard is cleared only by receive on a new stage, so the gasp plays once
                // per side per stage however many frames draw the tag.
                if (!sponsorHeard[side.ordinal()]) {
                    sponsorHeard[side.ordinal()] = true;
                    ArenaCrowdAudio.gasp();
                }
                float sv = ease((age - spBeat) / 400f) * out;
                Component sponsor = Component.m_237110_("gui.fantasyweapons.ember_arena.series.sponsor_drawn",
                        Component.m_237115_(EmberArenaKinds.Sponsor.values()[sp].key()));
                float sw = ArenaInk.width(sponsor, 0.85f) + 14f;
                float sy = top - 20f;
                float sx = left ? px : px2 - sw;
                hp = HudPainter.begin(g, false);
                hp.rect(sx, sy, sx + sw, sy + 14f, 2760200, 0.95f * sv);
                hp.line(sx, sy + 0.5f, sx + sw, sy + 0.5f, 1f, 15254138, sv);
                hp.line(sx, sy + 13.5f, sx + sw, sy + 13.5f, 1f, 15254138, sv);
                hp.end();
                hp = HudPainter.begin(g, true);
                // A landing flare that decays.
                float beat = 1f - Mth.m_14036_((age - spBeat) / 700f, 0f, 1f);
                hp.glow(sx + sw / 2f, sy + 7f, sw * 0.7f, 16f + 20f * beat, 15254138, 0.25f * sv + 0.40f * beat, 0f);
                hp.end();
                ArenaInk.text(g, sponsor, sx + sw / 2f, sy + 3.5f, 0.85f, 15254138, sv, 0, true);
            }
        }
        // A tick sound for each newly revealed lot.
        if (revealed > ArenaSeries.revealed) {
            ArenaSeries.revealed = revealed;
            ArenaBroadcast.play(ArenaSounds.STATS_TICK.get(), 0.9f + 0.04f * revealed, 0.9f);
        }
    }

    // -- INTERMISSION: the series score, the played rounds, and the next round ---------

    private static void intermission(GuiGraphics g, int screenW, int screenH, long age) {
        long duration = (long) series.stageTicks() * 50L;
        // Fades in over 450 ms and out over the last 450 ms of the stage, using the same
        // tick-to-millis duration as the DRAW.
        float v = ease(age / 450f) * (age > duration - 450L ? Mth.m_14036_((duration - age) / 450f, 0f, 1f) : 1f);
        float cx = screenW / 2f;
        float cy = screenH * 0.42f;
        // Scale unit from screen height, between 3 and 6; e.g. a 420 px tall screen gives 6 and a
        // board 132 px tall.
        float unit = Mth.m_14036_(screenH / 70f, 3f, 6f);

        HudPainter hp = HudPainter.begin(g, false);
        hp.rect(0f, 0f, screenW, screenH, 328707, 0.60f * v);
        float boardH = unit * 22f;
        hp.rectH(cx - screenW * 0.4f, cy - boardH / 2f, cx, cy + boardH / 2f,
                ArenaInk.deep(EmberArenaKinds.Side.LEFT), 0f, 854794, 0.92f * v);
        hp.rectH(cx, cy - boardH / 2f, cx + screenW * 0.4f, cy + boardH / 2f,
                854794, 0.92f * v, ArenaInk.deep(EmberArenaKinds.Side.RIGHT), 0f);
        hp.end();

        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.score"),
                cx, cy - boardH / 2f + 5f, 0.8f, 10129022, v, 0, false);

        String score = series.winsLeft() + "  :  " + series.winsRight();
        // The returned width of the score places the flanking names.
        float scoreW = ArenaInk.outlined(g, Component.m_237113_(score), cx, cy - unit * 4f, unit, 15254138, 1182214, v, 0);
        // The side names flank the score, centred on its middle.
        float nameSize = unit * 0.36f;
        // The names are centred on textMid, treating a line as 9 units tall at scale nameSize.
        float textTop = cy - unit * 4f, textMid = textTop + unit * 4.5f;
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT),
                cx - scoreW / 2f - unit * 2.5f, textMid - nameSize * 9f / 2f, nameSize,
                ArenaInk.bright(EmberArenaKinds.Side.LEFT), 1182214, v, 1);
        ArenaInk.outlined(g, ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT),
                cx + scoreW / 2f + unit * 2.5f, textMid - nameSize * 9f / 2f, nameSize,
                ArenaInk.bright(EmberArenaKinds.Side.RIGHT), 1182214, v, -1);

        // One pill per played round, underlined in its winner's colour.
        List<EmberTournamentPacket.RoundView> records = series.records();
        float pillW = 74f, pillGap = 4f;
        // The pills are centred as a row: n × 78 − 4 px wide, e.g. 3 rounds give 230 px.
        float rowX = cx - (records.size() * (pillW + pillGap) - pillGap) / 2f;
        float rowY = cy + boardH / 2f + 8f;
        for (int i = 0; i < records.size(); i++) {
            EmberTournamentPacket.RoundView rec = records.get(i);
            float px = rowX + i * (pillW + pillGap);
            // Rounds with no winner (any value other than 0 or 1) get the grey underline.
            int tint = switch (rec.winner()) { case 0 -> EmberArenaKinds.Side.LEFT.color; case 1 -> EmberArenaKinds.Side.RIGHT.color; default -> 10129022; };
            hp = HudPainter.begin(g, false);
            hp.rect(px, rowY, px + pillW, rowY + 22f, 854794, 0.88f * v);
            hp.rect(px, rowY + 20f, px + pillW, rowY + 22f, tint, v); // winner's light
            hp.end();
            ArenaInk.text(g, ordinal(rec.round()), px + pillW / 2f, rowY + 3f, 0.7f, 15853266, v, 0, false);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.finish."
                    + rec.finish().name().toLowerCase(Locale.ROOT)), px + pillW / 2f, rowY + 12f, 0.62f, 10129022, v, 0, false);
        }

        // This line fades in 700 ms later than the board, on top of the stage fade.
        ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.next",
                        roundLine(series, series.round())),
                cx, rowY + 32f, 0.95f, 15254138, v * ease((age - 700L) / 400f), 0, true);
    }

    // -- CLOSING: champion card, champion plate, then the stats sheet --

    private static void closing(GuiGraphics g, int screenW, int screenH, long age) {
        // The champion card, then the champion plate (9.5 s), then the sheet.
        if (age < CARD_MS) { champion(g, screenW, screenH, age); }
        else if (age < CHAMPION_MS) { championPlate(g, screenW, screenH, age - CARD_MS, CHAMPION_MS - CARD_MS); }
        else sheet(g, screenW, screenH, age - CHAMPION_MS, (long) series.stageTicks() * 50L - CHAMPION_MS);
    }

    /** The champion's plate at the top of the screen, with the series score beneath. */
    private static void championPlate(GuiGraphics g, int screenW, int screenH, long age, long duration) {
        // Any champion value other than 1 shows the left side. This plate runs from CARD_MS to
        // CHAMPION_MS (9,500 ms), between the champion card and the stats sheet.
        EmberArenaKinds.Side side = series.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        // Same 300 ms in and out fades as the coaching plates, measured against this plate's own
        // age.
        float v = ease(age / 300f) * (age > duration - 300L ? Mth.m_14036_((duration - age) / 300f, 0f, 1f) : 1f);
        if (v <= 0.01f) return;
        Component plate = Component.m_237110_("gui.fantasyweapons.ember_arena.series.champion", ArenaBroadcast.sideName(side));
        Component score = Component.m_237113_(series.winsLeft() + " : " + series.winsRight());
        float cx = screenW / 2f;
        // Sits 9% down the screen, but never closer than 18 px to the top.
        float top = Math.max(18f, screenH * 0.09f);
        float w = ArenaInk.width(plate, 2.0f) + 80f;
        HudPainter hp = HudPainter.begin(g, false);
        hp.rectH(cx - w / 2f, top, cx, top + 46f, 854794, 0f, ArenaInk.deep(side), 0.95f * v);
        hp.rectH(cx, top, cx + w / 2f, top + 46f, ArenaInk.deep(side), 0.95f * v, 854794, 0f);
        hp.rectH(cx - w / 2f, top, cx, top + 1.5f, 15254138, 0f, 15254138, v);
        hp.rectH(cx, top, cx + w / 2f, top + 1.5f, 15254138, v, 15254138, 0f);
        hp.end();
        ArenaInk.outlined(g, plate, cx, top + 6f, 2.0f, ArenaInk.bright(side), 1182214, v, 0);
        ArenaInk.text(g, score, cx, top + 32f, 0.9f, 15254138, v, 0, true);
    }

    private static void champion(GuiGraphics g, int screenW, int screenH, long age) {
        // Same mapping as the plate: champion 1 is right, anything else left.
        EmberArenaKinds.Side side = series.champion() == 1 ? EmberArenaKinds.Side.RIGHT : EmberArenaKinds.Side.LEFT;
        float e = ease(age / 500f);
        // The card fades out over its last 500 ms, ending at CARD_MS.
        float v = e * (age > CARD_MS - 500L ? Mth.m_14036_((CARD_MS - age) / 500f, 0f, 1f) : 1f);
        float cx = screenW / 2f, cy = screenH * 0.45f;
        // Scale unit from screen height, between 3 and 6.5, so the banner is 90 to 195 px tall.
        float unit = Mth.m_14036_(screenH / 70f, 3f, 6.5f);
        float bannerH = unit * 30f;

        HudPainter hp = HudPainter.begin(g, false);
        hp.rect(0f, 0f, screenW, screenH, 328707, 0.55f * v);
        // As in the opening banner, the arms grow outward from the centre with the ease.
        float reach = screenW / 2f * e;
        // The champion's banner: the winner's colour in both arms, with gold hairlines.
        hp.rectH(cx - reach, cy - bannerH / 2f, cx, cy + bannerH / 2f,
                ArenaInk.deep(side), 0f, ArenaInk.deep(side), 0.95f * v);
        hp.rectH(cx, cy - bannerH / 2f, cx + reach, cy + bannerH / 2f,
                ArenaInk.deep(side), 0.95f * v, ArenaInk.deep(side), 0f);
        hp.rectH(cx - reach, cy - bannerH / 2f, cx, cy - bannerH / 2f + 2f, 15254138, 0f, 15254138, v);
        hp.rectH(cx, cy - bannerH / 2f, cx + reach, cy - bannerH / 2f + 2f, 15254138, v, 15254138, 0f);
        hp.rectH(cx - reach, cy + bannerH / 2f - 2f, cx, cy + bannerH / 2f, 15254138, 0f, 15254138, v);
        hp.rectH(cx, cy + bannerH / 2f - 2f, cx + reach, cy + bannerH / 2f, 15254138, v, 15254138, 0f);
        hp.end();
        hp = HudPainter.begin(g, true);
        hp.glow(cx, cy, screenW * 0.35f, bannerH, 15254138, 0.16f * v, 0f);
        // Confetti: small pseudo-random risers in gold and the winner's colour.
        float t = age / 1000f;
        // Each particle's position is derived only from its index and the card's age, so the same
        // particle follows the same path from frame to frame.
        for (int i = 0; i < 46; i++) {
            float seed = i * 12.9898f;
            float px = cx + (Mth.m_14187_(Mth.m_14031_(seed) * 43758.5f) - 0.5f) * screenW * 0.8f;
            float speed = 18f + 30f * Mth.m_14187_(Mth.m_14031_(seed * 1.7f) * 2131.3f);
            // The rise is taken as a fraction, so each particle loops from the banner's bottom
            // edge up to 1.4 banner heights and starts again.
            float py = cy + bannerH / 2f - Mth.m_14187_(t * speed / bannerH + Mth.m_14187_(seed)) * bannerH * 1.4f;
            // Brightest at the banner's centre line and invisible 0.8 banner heights away from it.
            float fade = Mth.m_14036_(1f - Math.abs(py - cy) / (bannerH * 0.8f), 0f, 1f);
            // Every third particle (i = 0, 3, …, 45, which is 16 of the 46) takes the winner's
            // colour; the rest are gold.
            hp.glow(px, py, 2.2f, i % 3 == 0 ? side.color : 15254138, 0.7f * v * fade);
        }
        hp.end();

        // Same push, lift and pop as the opening banner, so the texts draw above the banner and
        // glows.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 400f);
        ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.champion_of",
                        Component.m_237115_(series.format())),
                cx, cy - bannerH / 2f + 8f, 0.9f, 15853266, v, 0, true);
        // The title in the winner's colour.
        ArenaInk.outlined(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.champion",
                        ArenaBroadcast.sideName(side)),
                cx, cy - unit * 5f, unit, ArenaInk.bright(side), 1182214, v, 0);
        // The score fades in 800 ms after the card begins.
        ArenaInk.outlined(g, Component.m_237113_(series.winsLeft() + " : " + series.winsRight()),
                cx, cy + unit * 7f, unit * 0.55f, 15254138, 1182214, v * ease((age - 800L) / 500f), 0);
        g.m_280168_().m_85849_();
    }

    private static void sheet(GuiGraphics g, int screenW, int screenH, long age, long duration) {
        // The sheet's age and duration start after CHAMPION_MS; e.g. a 600-tick stage leaves
        // 30,000 − 14,000 = 16,000 ms, with the fade-out in the last 600 ms.
        float in = ease(age / 500f);
        float out = age > duration - 600L ? Mth.m_14036_((duration - age) / 600f, 0f, 1f) : 1f;
        float v = in * out;
        List<EmberTournamentPacket.RoundView> rounds = series.records();

        float pad = 24f;
        // At most 520 px wide, and always centred horizontally.
        float sw = Math.min(screenW - pad, 520f);
        float sx = (screenW - sw) / 2f;
        float rowH = 16f;
        // Height grows by 16 px per recorded round; e.g. 3 rounds give 70 + 48 + 40 = 158 px.
        float sh = 70f + rounds.size() * rowH + 40f;
        // Centred vertically, but held at least 16 px below the top when the sheet is taller than
        // the screen allows.
        float sy = Math.max(16f, (screenH - sh) / 2f);

        HudPainter hp = HudPainter.begin(g, false);
        hp.rect(0f, 0f, screenW, screenH, 328707, 0.60f * v);
        hp.rect(sx, sy, sx + sw, sy + sh, 854794, 0.93f * v);
        hp.line(sx, sy + 0.5f, sx + sw, sy + 0.5f, 1f, 15254138, v);
        hp.line(sx, sy + sh - 0.5f, sx + sw, sy + sh - 0.5f, 1f, 10122292, v);
        hp.end();

        ArenaInk.outlined(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.sheet"),
                sx + sw / 2f, sy + 8f, 1.4f, 15254138, 1182214, v, 0);
        ArenaInk.text(g, Component.m_237119_()
                        .m_7220_(ArenaBroadcast.sideName(EmberArenaKinds.Side.LEFT))
                        .m_130946_("  " + series.winsLeft() + " : " + series.winsRight() + "  ")
                        .m_7220_(ArenaBroadcast.sideName(EmberArenaKinds.Side.RIGHT)),
                sx + sw / 2f, sy + 24f, 0.85f, 15853266, v, 0, false);

        // Column fractions = each column's left edge as a share of the sheet width.
        float[] f = {0.02f, 0.15f, 0.3f, 0.42f, 0.54f, 0.64f, 0.78f};
        // Each header names a column key and pairs with the fraction at the same index in f.
        String[] headers = {"round", "rule", "winner", "finish", "time", "damage", "mvp"};
        float headerY = sy + 40f;
        for (int i = 0; i < headers.length; i++) {
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.col." + headers[i]),
                    sx + sw * f[i], headerY, 0.66f, 10129022, v, -1, false);
        }
        hp = HudPainter.begin(g, false);
        // One hairline under the header.
        hp.line(sx + 8f, headerY + 10f, sx + sw - 8f, headerY + 10f, 0.6f, 10122292, 0.8f * v);
        hp.end();

        for (int i = 0; i < rounds.size(); i++) {
            EmberTournamentPacket.RoundView rec = rounds.get(i);
            // Row i eases in from 300 + 180·i ms over 300 ms; it fades out with the sheet but does
            // not use the sheet's fade-in.
            float rowV = ease((age - 300L - i * 180L) / 300f) * out;
            float ry = headerY + 15f + i * rowH;
            // seriesMvp is compared as a row index into the records, so the row it names gets the
            // highlight.
            boolean mvp = i == series.seriesMvp();
            if (mvp) {
                hp = HudPainter.begin(g, false);
                hp.rect(sx + 4f, ry - 3f, sx + sw - 4f, ry + rowH - 4f, 2760200, 0.8f * rowV);
                hp.end();
            }
            EmberArenaKinds.Side winner = rec.winner() == 0 ? EmberArenaKinds.Side.LEFT
                    : rec.winner() == 1 ? EmberArenaKinds.Side.RIGHT : null;
            ArenaInk.text(g, ordinal(rec.round()), sx + sw * f[0], ry, 0.72f, 15853266, rowV, -1, false);
            // The rule is rebuilt from the record's own size and damage, so the sheet shows the
            // rule each round was actually played with; seconds is 0 because ruleText does not
            // show it.
            ArenaInk.text(g, ruleText(new EmberTournamentPacket.RoundRule(rec.size(), rec.damage(), 0)), sx + sw * f[1], ry, 0.72f, 15853266, rowV, -1, false);
            ArenaInk.text(g, winner == null ? Component.m_237115_("gui.fantasyweapons.ember_arena.series.no_winner")
                            : ArenaBroadcast.sideName(winner),
                    sx + sw * f[2], ry, 0.72f, winner == null ? 10129022 : ArenaInk.bright(winner), rowV, -1, false);
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.series.finish."
                    + rec.finish().name().toLowerCase(Locale.ROOT)), sx + sw * f[3], ry, 0.72f, 15853266, rowV, -1, false);
            ArenaInk.text(g, Component.m_237113_(ArenaInk.clock(rec.ticks())), sx + sw * f[4], ry, 0.72f, 15853266, rowV, -1, false);
            // Damage dealt by each side, rounded to whole numbers, as left / right.
            ArenaInk.text(g, Component.m_237113_(Math.round(rec.dealtLeft()) + " / " + Math.round(rec.dealtRight())),
                    sx + sw * f[5], ry, 0.72f, 15853266, rowV, -1, false);
            // A negative MVP side leaves the MVP cell empty; otherwise floorMod 2 maps the value
            // to LEFT or RIGHT.
            if (rec.mvpSide() >= 0) {
                EmberArenaKinds.Side mvpSide = EmberArenaKinds.Side.values()[Math.floorMod(rec.mvpSide(), 2)];
                // The round's MVP in its side's colour.
                ArenaInk.text(g, unitName(rec.mvpUnit(), rec.mvpIndex()), sx + sw * f[6], ry, 0.72f, ArenaInk.bright(mvpSide), rowV, -1, false);
            }
        }

        // The series MVP: one line under the sheet.
        int smvp = series.seriesMvp();
        // Drawn only when the series MVP names a real row; a negative or out-of-range index skips
        // the line.
        if (smvp >= 0 && smvp < rounds.size()) {
            EmberTournamentPacket.RoundView rec = rounds.get(smvp);
            // Starts 400 ms after the last row's start; e.g. with 3 rounds, at 300 + 540 + 400 =
            // 1,240 ms.
            float mvpV = ease((age - 300L - rounds.size() * 180L - 400L) / 400f) * out;
            EmberArenaKinds.Side side = EmberArenaKinds.Side.values()[Math.floorMod(rec.mvpSide(), 2)];
            float mvpY = sy + sh - 26f;
            // A gold "MVP" label, the line itself in the MVP's side colour.
            ArenaInk.outlined(g, Component.m_237113_("MVP"), sx + sw / 2f - 6f, mvpY, 1.2f, 15254138, 1182214, mvpV, 1);
            ArenaInk.text(g, Component.m_237110_("gui.fantasyweapons.ember_arena.series.mvp_line",
                            unitName(rec.mvpUnit(), rec.mvpIndex()),
                            ordinal(rec.round()),
                            Math.round(rec.mvpDealt()),
                            rec.mvpKills()),
                    sx + sw / 2f + 4f, mvpY + 2f, 0.85f, ArenaInk.bright(side), mvpV, -1, true);
        }
    }

    /**
     * Cubic ease-out applied after clamping x to 0 to 1, so inputs before the start give 0 and
     * inputs past the end give 1.
     */
    private static float ease(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        // Rises fast and settles slowly: x = 0.5 gives 1 − 0.125 = 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }
}
