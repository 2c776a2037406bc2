package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Kill feed at the screen's right edge: every fall gets a short row, and
 * the fall of a unique unit also gets a brief <b>band</b> across the screen
 * with a sound.
 */
final class ArenaFeedView {
    private ArenaFeedView() {
    }

    private static final long FEED_LIFE = 7_000;
    private static final long BAND_LIFE = 2_800;
    private static final int FEED_MAX = 6;

    private record Fall(Component killer, EmberArenaKinds.Side killerSide, Component victim,
                        EmberArenaKinds.Side victimSide, String skill, boolean leader, long at) {
    }

    private static final List<Fall> FEED = new ArrayList<>();
    private static Fall band;

    static void clear() {
        FEED.clear();
        band = null;
        ArenaScoreboard.clear();
    }

    /** Records a fall: the victim, the killer if known (otherwise the
     *  killer's side index, negative for none) and the skill used. Unknown
     *  victims are ignored. */
    static void fall(int victimId, int killerId, int sideIndex, String skill) {
        EmberArenaStatePacket.UnitView victim = ArenaBroadcast.view(victimId);
        if (victim == null) {
            return;
        }
        EmberArenaStatePacket.UnitView killer = ArenaBroadcast.view(killerId);
        EmberArenaKinds.Side victimSide = ArenaBroadcast.side(victim);
        EmberArenaKinds.Side killerSide = killer != null ? ArenaBroadcast.side(killer)
                : sideIndex >= 0 ? EmberArenaKinds.Side.values()[sideIndex & 1] : null;
        boolean leader = ArenaBroadcast.unit(victim).unique;
        Fall fall = new Fall(killer == null ? null : ArenaBroadcast.name(killer), killerSide,
                ArenaBroadcast.name(victim), victimSide, skill, leader, Util.m_137550_());
        // Newest falls go to the front. Rows beyond FEED_MAX (6) are dropped from the end, so the
        // oldest go first.
        FEED.add(0, fall);
        while (FEED.size() > FEED_MAX) {
            FEED.remove(FEED.size() - 1);
        }
        ArenaTrend.fall(victimSide, leader);
        if (leader) {
            // A later leader fall replaces the current band and restarts its timer.
            band = fall;
            ArenaBroadcast.play(ArenaSounds.KILL.get(), 1.0F, 1.0F);
        }
    }

    static void render(GuiGraphics graphics, int width, int height) {
        long now = Util.m_137550_();
        // Rows are dropped once older than FEED_LIFE. The band is never cleared here; it just
        // stops drawing after BAND_LIFE.
        FEED.removeIf(f -> now - f.at > FEED_LIFE);
        feed(graphics, width, now);
        if (band != null && now - band.at < BAND_LIFE) {
            band(graphics, width, height, now);
        }
    }

    /** The feed rows, stacked below the scoreboard: a dark wash with a
     *  stripe in the killer's side colour (grey when there is none) and a
     *  warm rim when a leader fell. Rows slide in from the right and fade
     *  out at the end. */
    private static void feed(GuiGraphics graphics, int width, long now) {
        if (FEED.isEmpty()) {
            return;
        }
        // Rows start 6 below the scoreboard's bottom, but never higher than y = 30.
        float y = Math.max(ArenaScoreboard.bottom + 6f, 30f);
        float right = width - 6;
        for (Fall f : FEED) {
            long age = now - f.at;
            float in = Mth.m_14036_(age / 180f, 0, 1);
            // Fade in over the first 180 and fade out over the last 600 of FEED_LIFE. For example,
            // age 90 gives in = 0.5, and age 6700 gives alpha (7000 - 6700) / 600 = 0.5.
            float alpha = Math.min(in, age > FEED_LIFE - 600 ? (FEED_LIFE - age) / 600f : 1f);
            // The row starts 24 to the right and reaches its place once age passes 180.
            float slide = (1f - in) * 24f;
            boolean named = ArenaInk.named(f.skill);
            Component skillName = named ? ArenaInk.skillName(f.skill) : null;
            float killerW = f.killer == null ? 0 : ArenaInk.width(f.killer, 0.75f);
            float skillW = skillName == null ? 0 : ArenaInk.width(skillName, 0.62f);
            float victimW = ArenaInk.width(f.victim, 0.75f);
            // The layout is 10 of left pad, the killer plus a 6 gap, the skill plus a 6 gap, 8 for
            // the arrow, the victim, then 8 of right pad. Gaps are added only for parts that are
            // present. For example, killer 40, no skill and victim 30 give 10 + 40 + 6 + 8 + 30 +
            // 8 = 102.
            float rowW = 10 + killerW + (killerW > 0 ? 6 : 0) + skillW + (skillW > 0 ? 6 : 0) + 8 + victimW + 8;
            float left = right - rowW + slide;
            float rowRight = right + slide;
            float h = 12;
            // Dark wash, with the killer's stripe — or grey if none.
            HudPainter wash = HudPainter.begin(graphics, false);
            wash.quad(left + 4, y, 854794, 0.78f * alpha, rowRight, y, 854794, 0.78f * alpha,
                    rowRight, y + h, 854794, 0.78f * alpha, left, y + h, 854794, 0.78f * alpha);
            int stripe = f.killerSide == null ? 9076336 : f.killerSide.color;
            wash.quad(left + 4, y, stripe, alpha, left + 6, y, stripe, alpha,
                    left + 2, y + h, stripe, alpha, left, y + h, stripe, alpha);
            if (f.leader) {
                // A fallen leader gets a warm rim along the foot.
                wash.line(left + 4, y + h - 0.5f, rowRight, y + h - 0.5f, 1.0f, 15254138, 0.7f * alpha);
            }
            // Arrow pointing at the victim's name.
            float tagX = rowRight - 8 - victimW - 6;
            wash.line(tagX - 3, y + h / 2f, tagX + 2, y + h / 2f, 1.2f, 15129290, 0.85f * alpha);
            wash.tri(tagX + 2, y + h / 2f - 2.2f, 15129290, 0.85f * alpha,
                    tagX + 4.5f, y + h / 2f, 15129290, 0.85f * alpha,
                    tagX + 2, y + h / 2f + 2.2f, 15129290, 0.85f * alpha);
            wash.end();
            // Names: killer · skill · victim, each in its side ink.
            float x = left + 10;
            if (f.killer != null) {
                ArenaInk.text(graphics, f.killer, x, y + 2.6f, 0.75f,
                        ArenaInk.bright(f.killerSide), alpha, -1, false);
                x += killerW + 6;
            }
            if (skillName != null) {
                ArenaInk.text(graphics, skillName, x, y + 3.6f, 0.62f, 15254138, alpha, -1, false);
            }
            ArenaInk.text(graphics, f.victim, rowRight - 8, y + 2.6f, 0.75f,
                    ArenaInk.bright(f.victimSide), alpha * 0.9f, 1, false);
            // Each row takes its height of 12 plus a gap of 2.
            y += h + 2;
        }
    }

    /** The band for a fallen unique unit: a wide strip that slides in from
     *  the winning side (the killer's, or the victim's opposite), washed in
     *  that side's colour, with the names on top. */
    private static void band(GuiGraphics graphics, int width, int height, long now) {
        // The field is read once, so the whole band draws from a single Fall even if fall()
        // replaces it.
        Fall b = band;
        long age = now - b.at;
        float t = Mth.m_14036_(age / 220f, 0, 1);
        // This is a cubic ease-out over 220. For example, t = 0.5 gives 1 - 0.125 = 0.875.
        float ease = 1f - (1f - t) * (1f - t) * (1f - t);
        float alpha = Math.min(1f, age > BAND_LIFE - 400 ? (BAND_LIFE - age) / 400f : 1f);
        // When the killer side is unknown, the winner is taken as the victim's opposite, so
        // victimSide must not be null here.
        EmberArenaKinds.Side winSide = b.killerSide != null ? b.killerSide : b.victimSide.other();
        float dir = winSide == EmberArenaKinds.Side.LEFT ? -1 : 1;
        float cy = height * 0.70f;
        float h = 26;
        // The band starts 60% of the width off to one side and eases to 0. LEFT starts to the
        // left. With width 400, it starts at -240.
        float slide = dir * (1f - ease) * width * 0.60f;
        // Wash that deepens into the winning side's colour at the centre, with edge lines.
        HudPainter wash = HudPainter.begin(graphics, false);
        int edge = winSide.color;
        // Each half fades from transparent at its outer edge to 0.88 alpha at the centre.
        wash.rectH(slide, cy - h / 2, width / 2f + slide, cy + h / 2,
                854794, 0f, ArenaInk.deep(winSide), 0.88f * alpha);
        wash.rectH(width / 2f + slide, cy - h / 2, width + slide, cy + h / 2,
                ArenaInk.deep(winSide), 0.88f * alpha, 854794, 0f);
        wash.rectH(slide, cy - h / 2, width / 2f + slide, cy - h / 2 + 1.2f, edge, 0f, edge, alpha);
        wash.rectH(width / 2f + slide, cy - h / 2, width + slide, cy - h / 2 + 1.2f, edge, alpha, edge, 0f);
        // Warm rim along the bottom edge.
        wash.rectH(slide, cy + h / 2 - 1.2f, width / 2f + slide, cy + h / 2, 15254138, 0f, 15254138, 0.8f * alpha);
        wash.rectH(width / 2f + slide, cy + h / 2 - 1.2f, width + slide, cy + h / 2, 15254138, 0.8f * alpha, 15254138, 0f);
        wash.end();
        // Killer, skill, verb and victim in one centred row.
        MutableComponent verb = Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.felled");
        Component skillName = ArenaInk.named(b.skill) ? ArenaInk.skillName(b.skill) : null;
        float killerW = b.killer == null ? 0 : ArenaInk.width(b.killer, 1.25f);
        float skillW = skillName == null ? 0 : ArenaInk.width(skillName, 0.9f);
        float verbW = ArenaInk.width(verb, 0.9f);
        float rowW = killerW + (killerW > 0 ? 10 : 0) + skillW + (skillW > 0 ? 10 : 0)
                + verbW + 10 + ArenaInk.width(b.victim, 1.25f);
        // The row is centred on the screen and moves with the band's slide.
        float x = width / 2f - rowW / 2f + slide;
        float ty = cy - 5;
        if (b.killer != null) {
            ArenaInk.outlined(graphics, b.killer, x, ty - 1, 1.25f,
                    ArenaInk.bright(b.killerSide), 1182214, alpha, -1);
            x += killerW + 10;
        }
        if (skillName != null) {
            ArenaInk.outlined(graphics, skillName, x, ty + 1.5f, 0.9f, 15254138, 1182214, alpha, -1);
            x += skillW + 10;
        }
        ArenaInk.outlined(graphics, verb, x, ty + 1.5f, 0.9f, 15129290, 1182214, alpha, -1);
        ArenaInk.outlined(graphics, b.victim, x + verbW + 10, ty - 1, 1.25f,
                ArenaInk.bright(b.victimSide), 1182214, alpha, -1);
    }

}
