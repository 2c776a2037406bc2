/*
 * Tracks each team's strength during an arena fight on the client and draws it as a two-line
 * chart. Strength is a team's living health plus absorption, divided by the summed peak max health
 * of every unit it has ever fielded. begin() clears all the shared static lists and maps and
 * should run before a bout starts. fall() and god() stamp marks with ArenaBroadcast.clock(0), and
 * onClientTick appends samples only while the state packet reports FIGHT. render() draws when
 * has() allows it and sweeps the chart in from left to right as ms grows.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Both teams' strength as a line across the bout, with the turning points
 *  marked: the falls and the gods' entrances. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaTrend {

    /**
     * One reading at a broadcast clock value, with each side's strength as a fraction from 0 to 1.
     */
    private record Sample(double clock, float left, float right) {}
    /**
     * side is a Side ordinal; god is a Sponsor ordinal for an entrance, or -1 for a fall, and
     * render uses that to tell the two kinds apart.
     */
    private record Mark(double clock, int side, boolean leader, int god) {}

    private static final List<Sample> SAMPLES = new ArrayList<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    /**
     * Highest max health ever seen per entity id, so fallen or vanished units stay in the
     * denominator and their team's fraction drops.
     */
    private static final Map<Integer, Float> MOST = new HashMap<>();
    /**
     * Last side each entity id was seen on; used to total MOST per team.
     */
    private static final Map<Integer, Integer> SIDE = new HashMap<>();
    /**
     * Far enough below any clock that the first eligible tick samples.
     */
    private static double lastSample = -99;

    private ArenaTrend() {}

    static void begin() {
        SAMPLES.clear();
        MARKS.clear();
        MOST.clear();
        SIDE.clear();
        lastSample = -99;
    }

    /**
     * Two samples are the least that make one line segment.
     */
    static boolean has() {
        return SAMPLES.size() >= 2;
    }

    /**
     * Falls with no side are dropped rather than marked.
     */
    static void fall(EmberArenaKinds.Side side, boolean leader) {
        if (side != null) {
            MARKS.add(new Mark(ArenaBroadcast.clock(0), side.ordinal(), leader, -1));
        }
    }

    static void god(EmberArenaKinds.Side side, EmberArenaKinds.Sponsor sponsor) {
        MARKS.add(new Mark(ArenaBroadcast.clock(0), side.ordinal(), false, sponsor.ordinal()));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so at most one sample per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        EmberArenaStatePacket state = EmberArenaClient.state;
        // No sampling without a state packet or a world, while paused, or outside the FIGHT state.
        if (state == null || mc.f_91073_ == null || mc.m_91104_() || state.state() != EmberArenaKinds.State.FIGHT) {
            return;
        }
        double clock = ArenaBroadcast.clock(0);
        // Throttles to one sample per 10 clock units, e.g. after a sample at 0 the next comes no
        // earlier than 10; an empty list always takes a sample.
        if (clock - lastSample < 10 && !SAMPLES.isEmpty()) {
            return;
        }
        lastSample = clock;
        float[] now = new float[2];
        float[] most = new float[2];
        for (EmberArenaStatePacket.UnitView u : state.units()) {
            Entity e = mc.f_91073_.m_6815_(u.entityId());
            // floorMod folds any side number into 0 or 1, e.g. -1 becomes 1 and 2 becomes 0.
            int s = Math.floorMod(u.side(), 2);
            SIDE.put(u.entityId(), s);
            if (e instanceof LivingEntity le) {
                MOST.merge(u.entityId(), le.m_21233_(), Math::max);
                if (le.m_6084_()) {
                    // Only living units add strength, with health floored at zero and absorption
                    // added on top.
                    now[s] += Math.max(0, le.m_21223_()) + le.m_6103_();
                }
            }
        }
        // Sums peaks over every id ever seen, including ids absent from this packet.
        for (Map.Entry<Integer, Float> e : MOST.entrySet()) {
            most[SIDE.getOrDefault(e.getKey(), 0)] += e.getValue();
        }
        // A side with no peak reads 0; the cap at 1 handles absorption pushing past the peak, e.g.
        // 30 of 40 gives 0.75 and 45 of 40 gives 1.
        SAMPLES.add(new Sample(clock,
                most[0] <= 0 ? 0 : Math.min(1, now[0] / most[0]),
                most[1] <= 0 ? 0 : Math.min(1, now[1] / most[1])));
    }

    static void render(GuiGraphics gg, float alpha, long ms, float pt) {
        if (!has()) {
            return;
        }
        float left = 56;
        float right = 596;
        float top = 70;
        float bottom = 296;
        // The x axis spans at least 400 time units, or up to the latest sample.
        double end = Math.max(400, SAMPLES.get(SAMPLES.size() - 1).clock());
        // Cubic ease-out of elapsed ms over 1100, e.g. at 550 ms t is 0.5 and 1 - 0.125 = 0.875 of
        // the width is shown.
        float reveal = ease(ms / 1100.0F);

        HudPainter p = HudPainter.begin(gg, false, pt);
        p.rect(left - 12, top - 18, right + 12, bottom + 22, 0x0D0B0A, 0.7F * alpha);
        // Five horizontal rules at 0, 25, 50, 75 and 100 percent, with the two edges drawn
        // brighter.
        for (int i = 0; i <= 4; i++) {
            float y = Mth.m_14179_(i / 4.0F, bottom, top);
            p.rect(left, y - 0.3F, right, y + 0.3F, 0xFFFFFF, (i == 0 || i == 4 ? 0.25F : 0.1F) * alpha);
        }
        // Faint vertical rules every 600 clock units, starting past the origin.
        for (double t = 600; t < end; t += 600) {
            float x = (float) Mth.m_14139_(t / end, left, right);
            p.rect(x - 0.3F, top, x + 0.3F, bottom, 0xFFFFFF, 0.07F * alpha);
        }
        // Dashed vertical lines where the gods entered, in each god's colour.
        for (Mark m : MARKS) {
            if (m.god < 0) {
                continue;
            }
            float x = (float) Mth.m_14139_(m.clock / end, left, right);
            // A god line stays hidden until the reveal sweep reaches its x.
            if ((x - left) / (right - left) > reveal) {
                continue;
            }
            int ink = ArenaSponsorFx.godInk(EmberArenaKinds.Sponsor.values()[m.god]);
            for (float y = top; y < bottom; y += 6F) {
                p.rect(x - 0.6F, y, x + 0.6F, Math.min(bottom, y + 3.5F), ink, 0.8F * alpha);
            }
        }
        for (int s = 0; s < 2; s++) {
            int fill = s == 0 ? EmberArenaKinds.Side.LEFT.color : EmberArenaKinds.Side.RIGHT.color;
            int line = ArenaInk.bright(EmberArenaKinds.Side.values()[s]);
            int seen = 0;
            // The arrays hold every sample, but only the first seen entries inside the reveal are
            // filled; the break relies on samples being appended in clock order.
            float[] xs = new float[SAMPLES.size()];
            float[] ys = new float[SAMPLES.size()];
            for (Sample smp : SAMPLES) {
                float t = (float) (smp.clock / end);
                if (t > reveal) {
                    break;
                }
                xs[seen] = Mth.m_14179_(t, left, right);
                ys[seen] = Mth.m_14179_(s == 0 ? smp.left : smp.right, bottom, top);
                seen++;
            }
            // A fill under the line that fades out towards the bottom.
            for (int i = 0; i + 1 < seen; i++) {
                // Alpha is 0.22 along the curve and 0 at the baseline, so the fill fades downward.
                p.quad(
                        xs[i], ys[i], fill, 0.22F * alpha,
                        xs[i + 1], ys[i + 1], fill, 0.22F * alpha,
                        xs[i + 1], bottom, fill, 0,
                        xs[i], bottom, fill, 0);
            }
            for (int i = 0; i + 1 < seen; i++) {
                p.line(xs[i], ys[i], xs[i + 1], ys[i + 1], 1.6F, line, alpha);
            }
        }
        // Falls sit as crossed discs on the fallen side's line; leaders get a larger one.
        for (Mark m : MARKS) {
            if (m.god >= 0) {
                continue;
            }
            float t = (float) (m.clock / end);
            if (t > reveal) {
                continue;
            }
            float x = Mth.m_14179_(t, left, right);
            // Takes y from the interpolated curve so a fall between samples still sits on the
            // line.
            float y = Mth.m_14179_(at(m.clock, m.side), bottom, top);
            float r = m.leader ? 4.2F : 2.6F;
            p.disc(x, y, r + 1.2F, 0x120A06, alpha);
            p.disc(x, y, r, ArenaInk.bright(EmberArenaKinds.Side.values()[m.side]), alpha);
            p.line(x - r * 0.6F, y - r * 0.6F, x + r * 0.6F, y + r * 0.6F, 1, 0x120A06, alpha);
            p.line(x - r * 0.6F, y + r * 0.6F, x + r * 0.6F, y - r * 0.6F, 1, 0x120A06, alpha);
        }
        p.end();

        ArenaInk.outlined(gg, Component.m_237115_("gui.fantasyweapons.ember_arena.summary.trend"),
                320, top - 15, 1.0F, 0xE8C27A, 0x120A06, alpha, 0);
        for (int i = 0; i <= 4; i++) {
            ArenaInk.text(gg, Component.m_237113_(i * 25 + "%"),
                    left - 4, Mth.m_14179_(i / 4.0F, bottom, top) - 3, 0.6F, 0x9A8E7E,
                    alpha, 1, false);
        }
        // Time labels every 1200 clock units from 0; with the 400 minimum span only the 0 label
        // shows early on.
        for (double t = 0; t <= end; t += 1200) {
            ArenaInk.text(gg, Component.m_237113_(ArenaInk.clock(t)),
                    (float) Mth.m_14139_(t / end, left, right), bottom + 5, 0.6F,
                    0x9A8E7E, alpha, 0, false);
        }
        // God legend entries run left to right below the time labels, each advancing by the width
        // returned from text plus 4.
        float salvationX = left;
        for (Mark m : MARKS) {
            if (m.god < 0) {
                continue;
            }
            salvationX += 4 + ArenaInk.text(gg,
                    Component.m_237113_("┊ ")
                            .m_7220_(Component.m_237115_(EmberArenaKinds.Sponsor.values()[m.god].key()))
                            .m_130946_(" " + ArenaInk.clock(m.clock)),
                    salvationX, bottom + 13, 0.6F,
                    ArenaSponsorFx.godInk(EmberArenaKinds.Sponsor.values()[m.god]), alpha, -1, false);
        }
    }

    /**
     * Linear interpolation between the samples that bracket clock, e.g. 0.8 at 10 and 0.6 at 20
     * give 0.7 at 15; a clock before the first sample gets the first value, and one after the last
     * gets the last.
     */
    private static float at(double clock, int side) {
        Sample before = SAMPLES.get(0);
        for (Sample s : SAMPLES) {
            if (s.clock >= clock) {
                double span = s.clock == before.clock ? 1 : (clock - before.clock) / (s.clock - before.clock);
                float a = side == 0 ? before.left : before.right;
                float b = side == 0 ? s.left : s.right;
                return (float) Mth.m_14139_(Mth.m_14008_(span, 0, 1), a, b);
            }
            before = s;
        }
        Sample last = SAMPLES.get(SAMPLES.size() - 1);
        return side == 0 ? last.left : last.right;
    }

    /**
     * Clamps to 0..1 and applies 1 - (1 - t)^3, fast at first and slowing to a stop at 1.
     */
    private static float ease(float t) {
        t = Mth.m_14036_(t, 0, 1);
        return 1 - (1 - t) * (1 - t) * (1 - t);
    }
}
