package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The live scoreboard: a centered clock and phase label above one
 * panel per side. Each panel shows that side's banner, a health gauge
 * for the whole side, and one row per unit (or kind of unit) below it,
 * with how many are left.
 *
 * <p>The health gauge has a trailing pale rail: when a hit lands, the coloured
 * bar snaps instantly but the pale rail only eases down a moment later, so a
 * recent loss stays visible for a while.</p>
 */
final class ArenaScoreboard {
    private ArenaScoreboard() {}

    private static final float CENTER_W = 62.0f;
    private static final float PANEL_H = 31.0f;
    /** Top edge of the plate and the panels. */
    private static final float TOP = 4.0f;
    /** How far down the board reaches on screen, updated on every render. */
    static float bottom = 40.0f;
    private static final float ROW_H = 9.5f;
    private static final int HEAL = 0x5CE07A;
    private static final int HEAL_TIP = 0xC8FFD0;
    private static final int WARD = 0xF2C94C;
    private static final int WARD_TIP = 0xFFF0B0;
    /**
     * Past this many unique units on a side, they are grouped into one row per kind.
     */
    private static final int ONE_BY_ONE = 4;

    private static final Map<Integer, Long> STRUCK = new HashMap<>();
    private static final Map<Integer, Long> FELL = new HashMap<>();
    private static final Map<Integer, Float> MAX_SEEN = new HashMap<>();

    /**
     * A delayed health bar. The sinking bar updates instantly, but the lighter
     * trail behind it only eases down: a hit that drops the HP still shows how
     * much was just lost even though the number is no longer on screen.
     */
    private static final class Trail {
        float trail = -1f;
        long lastT;
        float last = -1f;
        long heldSinceT;
        float update(float r, long now) {
            // The first update gets no step, and a step is capped at 0.1 s, so a long gap between
            // frames drops the trail by at most 0.055 at once. At 0.55 per second, a trail left at
            // 1.0 over a bar at 0.45 takes about one second to catch up.
            float dt = lastT == 0 ? 0f : Math.min(0.1f, (now - lastT) / 1000f);
            lastT = now;
            // The trail never sits below the live bar: a rise pulls it straight up, and -1 marks a
            // trail that has not been set yet.
            if (trail < 0 || r > trail) trail = r;
            // The real bar went down: restart the hold before the trail follows.
            if (last >= 0 && r < last - 0.0001f) heldSinceT = now;
            last = r;
            // The trail only starts to ease down once the loss has stopped for a moment.
            if (now - heldSinceT > 420) trail = Math.max(r, trail - dt * 0.55f);
            return trail;
        }
    }

    private static final Map<String, Trail> TRAILS = new HashMap<>();
    private static float trail(String key, float r) {
        // One trail per key ("LEFT:army", a row key); entries stay until clear().
        return TRAILS.computeIfAbsent(key, k -> new Trail()).update(r, Util.m_137550_());
    }

    /** Each unit's shield; anything at or below 0.05 clears it. */
    private static final Map<Integer, Float> SHIELD = new HashMap<>();
    static void shield(int id, float have) {
        if (have <= 0.05f) SHIELD.remove(id);
        else SHIELD.put(id, have);
    }

    private static final Map<String, Heal> HEALS = new HashMap<>();

    /**
     * Healing, drawn where it is written: on the bar that was just filled, and as a
     * number that floats up off it. Tracks where a rise of the bar started and how
     * much health it has added.
     */
    private static final class Heal {
        float last = -1f;
        /** Health at the previous update. */
        float lastHp;
        long at;
        /** The bar's fill at the departure point. */
        float from;
        /** Health healed in the current run; starts over after 1.5 s without a rise. */
        float held;
        long heldAt;
        void update(float r, float hp, long now) {
            // The 0.0015 margin is a share of the bar, so for a row with 1000 max health a rise
            // must add more than 1.5 health to count.
            if (last >= 0 && r > last + 0.0015f) {
                // Keep the departure point while the rise is continuing: a tick every
                // few frames would otherwise restart it.
                if (now - at > 1300) from = last;
                at = now;
                if (now - heldAt > 1500) held = 0;
                // hp is raw health while r is the bar's fill, so held counts health points, and
                // only gains add to it.
                held += Math.max(0f, hp - lastHp);
                heldAt = now;
            }
            // The bar is really down here, so the rise starts from here.
            if (r < from) from = r;
            last = r;
            lastHp = hp;
        }

        /** Flash strength: full for half a second after the last rise, then fading over 0.8 s;
         * nothing while less than 3 health has been healed. */
        float alpha(long now) {
            if (held < 3.0f) return 0;
            long age = now - at;
            // For example, 900 after the last rise gives 1 - 400 / 800 = 0.5.
            return age < 500 ? 1 : age < 1300 ? 1 - (age - 500) / 800f : 0;
        }
    }

    private static Heal heal(String key, float r, float hp) {
        Heal h = HEALS.computeIfAbsent(key, k -> new Heal());
        h.update(r, hp, Util.m_137550_());
        return h;
    }

    /** The heal flash and the shield, drawn over a gauge. */
    private static void vitals(HudPainter b, Heal h, float x, float dir, float panelW,
                               float ry, float ry1, float r, float sh, long now) {
        float a = h.alpha(now);
        // The r > from check keeps the flash from getting a zero or negative width.
        if (a > 0.01f && r > h.from) {
            // The flash covers the part of the bar gained since the heal started.
            float fx = x + dir * panelW * h.from;
            fill(b, fx, dir, panelW * (r - h.from), ry, ry1,
                    HEAL, 0.9f * a, HEAL_TIP, a);
        }
        // The shield sits just past the fill's edge, pushed back so it never runs off the end.
        if (sh > 0.002f) {
            float w = Math.min(1, sh);
            // sh is shield over max health. With r = 0.9 and w = 0.3, sx = 0.7, so the shield
            // covers 0.7 to 1.0 and overlaps the fill rather than running past the end.
            float sx = Math.min(r, 1 - w);
            fill(b, x + dir * panelW * sx, dir, panelW * w, ry, ry1,
                    WARD, 0.92f, WARD_TIP, 0.92f);
            // A pale strip over the top quarter of the shield, never thinner than 0.8.
            fill(b, x + dir * panelW * sx, dir, panelW * w, ry,
                    ry + Math.max(0.8f, (ry1 - ry) * 0.25f), 0xFFFFFF, 0.45f, 0xFFFFFF, 0.2f);
        }
    }

    /** Records when a unit was last hit, for the hit flash. */
    static void struck(int id) { STRUCK.put(id, Util.m_137550_()); }
    /**
     * MAX_SEEN is left alone, so a unit's last known max still stands in after a clear.
     */
    static void clear() { STRUCK.clear(); FELL.clear(); TRAILS.clear(); SHIELD.clear(); HEALS.clear(); }

    private static final class Row {
        final EmberArenaKinds.Unit unit;
        final List<Integer> ids = new ArrayList<>();
        Component label;
        float hp, max, shield;
        final String key;
        int standing;
        int members;
        Row(EmberArenaKinds.Unit unit, String key) { this.unit = unit; this.key = key; }
    }

    private static final class Army {
        final EmberArenaKinds.Side side;
        final List<Row> rows = new ArrayList<>();
        float hp, max, shield;
        int members;
        int standing;
        Army(EmberArenaKinds.Side side) { this.side = side; }
    }

    /** This side's units: one row per unique unit (or per kind past ONE_BY_ONE of them),
     * and one shared row for the soldiers. Raw health is summed so the side's gauge
     * is weighted by how much health each unit has. */
    private static Army gather(EmberArenaStatePacket s, EmberArenaKinds.Side side) {
        Minecraft mc = Minecraft.m_91087_();
        Army army = new Army(side);
        List<Row> rows = new ArrayList<>();
        int uniques = 0;
        for (EmberArenaStatePacket.UnitView u : s.units()) {
            // Unique units are counted before any row is built, because whether they collapse must
            // be known for the first one.
            if (u.side() == side.ordinal() && ArenaBroadcast.unit(u).unique) uniques++;
        }
        boolean collapse = uniques > ONE_BY_ONE;
        Map<EmberArenaKinds.Unit, Row> shared = new EnumMap<>(EmberArenaKinds.Unit.class);
        Row swarm = null;
        // The outer loop over the kinds puts rows in the order the kinds are declared, not in
        // packet order.
        for (EmberArenaKinds.Unit unit : EmberArenaKinds.Unit.values()) {
            for (EmberArenaStatePacket.UnitView u : s.units()) {
                if (u.side() != side.ordinal() || ArenaBroadcast.unit(u) != unit) continue;
                // Health is read off the entity when it is loaded; otherwise the last
                // max seen stands in and the unit counts as down.
                float hp = 0;
                // A unit that was never loaded defaults to a max of 1, so it still counts towards
                // the side's max and member count.
                float max = MAX_SEEN.getOrDefault(u.entityId(), 1f);
                if (mc.f_91073_.m_6815_(u.entityId()) instanceof LivingEntity le) {
                    max = le.m_21233_();
                    MAX_SEEN.put(u.entityId(), max);
                    hp = le.m_6084_() ? le.m_21223_() : 0;
                }
                // Remember when a unit was first seen down during the fight.
                if (hp <= 0 && !FELL.containsKey(u.entityId())
                        && s.state() == EmberArenaKinds.State.FIGHT) {
                    FELL.put(u.entityId(), Util.m_137550_());
                }
                // A unit that stands again loses its record, so a later fall starts a fresh fade.
                if (hp > 0) FELL.remove(u.entityId());
                // A down unit's shield is not counted.
                float shield = hp > 0 ? SHIELD.getOrDefault(u.entityId(), 0f) : 0;
                army.hp += hp; army.shield += shield; army.max += max;
                army.members++; if (hp > 0) army.standing++;
                Row row;
                if (!unit.unique) {
                    if (swarm == null) {
                        // All non-unique kinds share one row with a fixed key, so its trail and
                        // heal state carry over from frame to frame. Its count is appended after
                        // the loop.
                        swarm = new Row(unit, side + ":soldiers");
                        swarm.label = Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.soldiers");
                    }
                    row = swarm;
                } else if (collapse) {
                    // Collapsed rows are keyed by kind, and a row joins the list the first time
                    // its kind is seen.
                    row = shared.computeIfAbsent(unit, k -> {
                        Row r = new Row(k, side + ":" + k);
                        rows.add(r);
                        return r;
                    });
                } else {
                    // One row per unique unit, keyed by entity id so its trail follows that unit.
                    row = new Row(unit, side + ":" + u.entityId());
                    row.label = ArenaBroadcast.name(u);
                    rows.add(row);
                }
                row.ids.add(u.entityId());
                row.hp += hp; row.shield += shield; row.max += max;
                row.members++; if (hp > 0) row.standing++;
            }
        }
        for (Row row : shared.values()) {
            Component base = Component.m_237115_(row.unit.key());
            // The "×n" suffix only appears when more than one unit shares the row.
            row.label = row.members > 1
                    ? Component.m_237119_().m_7220_(base).m_130946_(" ×" + row.members) : base;
        }
        if (swarm != null) {
            swarm.label = Component.m_237119_().m_7220_(swarm.label).m_130946_(" ×" + swarm.members);
            // The soldiers' row is added last, so it is always at the bottom.
            rows.add(swarm);
        }
        army.rows.addAll(rows);
        return army;
    }

    static void render(GuiGraphics g, int sw, int sh, float pt) {
        EmberArenaStatePacket p = EmberArenaClient.state;
        if (p == null || Minecraft.m_91087_().f_91073_ == null) return;
        Army west = gather(p, EmberArenaKinds.Side.LEFT);
        Army east = gather(p, EmberArenaKinds.Side.RIGHT);
        float panelW = Math.min(sw - 16f, 470f);
        // Below 330 wide the layout is kept at 330 and scaled down instead, to no less
        // than half size.
        float uiScale = panelW < 330 ? Math.max(0.5f, (sw - 16f) / 330f) : 1f;
        if (uiScale < 1f) panelW = 330;
        float swv = sw / uiScale;
        // The early return comes before the push, so this push always meets the pop below.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(uiScale, uiScale, 1);
        float cx = swv / 2f;
        // Half of what is left beside the plate, less a gap. For example, panelW = 470 gives (470
        // - 62) / 2 - 3 = 201.
        float center = (panelW - CENTER_W) / 2f - 3;
        int rows = Math.max(west.rows.size(), east.rows.size());
        long now = Util.m_137550_();
        // Plate, panels and rows first.
        HudPainter b = HudPainter.begin(g, false, uiScale);
        plate(b, cx);
        panel(b, west, cx, center, now);
        panel(b, east, cx, center, now);
        rows(b, west, cx, center, now);
        rows(b, east, cx, center, now);
        b.end();
        // The hit glow in its own pass.
        HudPainter glow = HudPainter.begin(g, true, uiScale);
        panelGlow(glow, west, cx, center, now);
        panelGlow(glow, east, cx, center, now);
        glow.end();
        // Text goes after both painter passes so it sits on top of the shapes.
        plateText(g, p, cx, pt);
        panelText(g, west, cx, center);
        panelText(g, east, cx, center);
        rowsText(g, west, cx, center);
        rowsText(g, east, cx, center);
        g.m_280168_().m_85849_();
        // bottom is set only after drawing, in screen pixels: the taller side's rows, scaled back
        // by uiScale.
        bottom = (TOP + PANEL_H + 4 + rows * ROW_H) * uiScale;
    }

    private static void plate(HudPainter b, float cx) {
        float x0 = cx - CENTER_W / 2, x1 = cx + CENTER_W / 2, y0 = TOP, y1 = TOP + PANEL_H;
        float sl = 7;
        b.quad(x0, y0, 0x0D0B0A, 0.92f, x1, y0, 0x0D0B0A, 0.92f,
                x1 - sl, y1, 0x1A140E, 0.92f, x0 + sl, y1, 0x1A140E, 0.92f);
        b.line(x0, y0 + 0.5f, x1, y0 + 0.5f, 1, 0xE8C27A, 0.85f);
        b.line(x0 + sl, y1 - 0.5f, x1 - sl, y1 - 0.5f, 1, 0x9A7434, 0.9f);
        b.line(x0, y0, x0 + sl, y1, 1, 0x9A7434, 0.7f);
        b.line(x1, y0, x1 - sl, y1, 1, 0x9A7434, 0.7f);
    }

    private static void plateText(GuiGraphics g, EmberArenaStatePacket p, float cx, float pt) {
        double t = ArenaBroadcast.clock(pt);
        Double board = ArenaSeries.plateClock(t);
        // The board clock is rounded up to the next multiple of 20, and blinks when time runs short.
        boolean urgent = board != null && p.state() == EmberArenaKinds.State.FIGHT
                && (board < 600 || ArenaSeries.overtime());
        // The colour toggles every 500 ms while urgent.
        int clock = urgent && Util.m_137550_() / 500 % 2 == 0 ? 0xFF6A4A : 0xE8C27A;
        ArenaInk.text(g, Component.m_237113_(ArenaInk.clock(
                board != null ? Math.ceil(board / 20.0) * 20.0 : t)), cx, TOP + 5f, 1.35f, clock, 1f, 0, true);
        // Second row: the series label, the slow-time notice, or the arena state.
        float slow = ArenaTimeClient.depth();
        int tie = 0x9A8E7E;
        Component phase = ArenaSeries.plateLabel(t);
        Component second;
        // A slow-time depth over 0.05 replaces the series label, and its opacity grows with depth.
        if (phase != null && slow <= 0.05f) {
            second = phase;
            tie = ArenaSeries.overtime() ? 0xFF6A4A : 0xE8C27A;
        } else if (slow > 0.05f) {
            second = Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.slow");
            tie = 0xE8C27A;
        } else {
            second = Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.state."
                    + p.state().name().toLowerCase(Locale.ROOT));
        }
        ArenaInk.text(g, second, cx, TOP + 20f, 0.62f, tie,
                slow > 0.05f ? 0.6f + 0.4f * slow : 0.95f, 0, false);
    }

    /** Outer edge, inner top corner and inner bottom corner of a side's panel. */
    private static float[] corners(EmberArenaKinds.Side side, float cx, float center) {
        float edge = 34;
        if (side == EmberArenaKinds.Side.LEFT) {
            // The left panel runs from its outer edge to 34 left of centre. Its bottom inner
            // corner sits 7 further out, which forms the slant. The right panel mirrors this.
            return new float[]{cx - edge - center, cx - edge, cx - edge - 7};
        }
        return new float[]{cx + edge + center, cx + edge, cx + edge + 7};
    }

    private static float[] bar(EmberArenaKinds.Side side, float cx, float center) {
        float[] c = corners(side, cx, center);
        float dir = side == EmberArenaKinds.Side.LEFT ? 1 : -1;
        // The gauge starts 6 in from the outer edge and stops 32 short of the bottom inner corner.
        // That gap holds the percentage that panelText draws at bar[1].
        return new float[]{c[0] + dir * 6, c[2] - dir * 32};
    }

    private static void panel(HudPainter b, Army army,
                              float cx, float center, long now) {
        float[] c = corners(army.side, cx, center);
        float y0 = TOP, y1 = TOP + PANEL_H;
        int deep = ArenaInk.deep(army.side);
        b.quad(c[0], y0, 0x0D0B0A, 0.86f, c[1], y0, deep, 0.92f, c[2], y1, deep, 0.92f, c[0], y1, 0x0D0B0A, 0.86f);
        b.line(c[0], y1 - 0.75f, c[2], y1 - 0.75f, 1.5f, army.side.color, 0.95f);
        b.line(c[0], y0 + 0.5f, c[1], y0 + 0.5f, 1, army.side.color, 0.35f);
        // The side-coloured rail along the outer edge. Bounds are normalised because the
        // right panel runs the other way.
        float dir = army.side == EmberArenaKinds.Side.LEFT ? 1 : -1;
        b.rect(Math.min(c[0], c[0] + dir * 2.5f), y0, Math.max(c[0], c[0] + dir * 2.5f), y1,
                army.side.color, 0.95f);
        // Inset well in from the slant so the gauge never rides a beveled corner.
        float[] bar = bar(army.side, cx, center);
        float gy0 = TOP + 16, gy1 = TOP + 24, len = Math.abs(bar[1] - bar[0]);
        float ratio = army.max <= 0 ? 0 : Mth.m_14036_(army.hp / army.max, 0, 1);
        float ghost = trail(army.side + ":army", ratio);
        b.rect(Math.min(bar[0], bar[1]) - 1, gy0 - 1, Math.max(bar[0], bar[1]) + 1, gy1 + 1, 0, 0.7f);
        // The trail is drawn first so the live fill covers it, and only the recent loss shows.
        fill(b, bar[0], dir, len * ghost, gy0, gy1, 0xFFF4E4, 0.85f, 0xFFF4E4, 0.85f);
        // Zero is excluded so a side with no health left does not pulse.
        boolean danger = ratio < 0.25f && ratio > 0;
        float flutter = danger ? 0.75f + 0.25f * Mth.m_14031_(now / 140f) : 1f;
        fill(b, bar[0], dir, len * ratio, gy0, gy1, ArenaInk.bright(army.side), flutter, army.side.color, flutter);
        // Recent healing and the side's shields, drawn over the fill.
        vitals(b, heal(army.side + ":army", ratio, army.hp), bar[0], dir, len, gy0, gy1,
                ratio, army.max <= 0 ? 0 : army.shield / army.max, now);
        fill(b, bar[0], dir, len * ratio, gy0, gy0 + 1.2f, 0xFFFFFF, 0.3f, 0xFFFFFF, 0.12f);
        // Nine ticks, one at each tenth of the gauge.
        for (int i = 1; i < 10; i++) {
            float tx = bar[0] + dir * len * i / 10;
            b.line(tx, gy1 - 2, tx, gy1, 0.8f, 0x000000, 0.45f);
        }
    }

    /** A horizontal gradient of the given length growing from the anchor in direction
     * dir: the lit colour at the anchor, the dim one at the tip. */
    private static void fill(HudPainter b, float ax,
                             float dir, float len, float y0, float y1,
                             int lit, float litA, int dim, float dimA) {
        // For dir < 0 the ends and the colours are swapped, so the lit colour stays at the anchor.
        if (len <= 0.05f) return;
        float tip = ax + dir * len;
        if (dir > 0) b.rectH(ax, y0, tip, y1, lit, litA, dim, dimA);
        else b.rectH(tip, y0, ax, y1, dim, dimA, lit, litA);
    }

    private static void panelGlow(HudPainter b, Army army,
                                  float cx, float center, long now) {
        // This takes the most recent hit on any unit of the side. With none recorded, fresh stays
        // at MAX_VALUE and the early return below applies.
        long fresh = Long.MAX_VALUE;
        for (Row r : army.rows) for (int id : r.ids) {
            Long at = STRUCK.get(id);
            if (at != null) fresh = Math.min(fresh, now - at);
        }
        if (fresh > 260) return;
        float k = 1f - fresh / 260f;
        float[] bar = bar(army.side, cx, center);
        float ratio = army.max <= 0 ? 0 : Mth.m_14036_(army.hp / army.max, 0, 1);
        float dir = army.side == EmberArenaKinds.Side.LEFT ? 1 : -1;
        // The glow sits on the tip of the live fill.
        b.glow(bar[0] + dir * Math.abs(bar[1] - bar[0]) * ratio, TOP + 16 + 4, 10, 6, 0xFFE6C8, 0.5f * k, 0);
    }

    private static void panelText(GuiGraphics g, Army army,
                                  float cx, float center) {
        float[] c = corners(army.side, cx, center);
        boolean west = army.side == EmberArenaKinds.Side.LEFT;
        int dir = west ? -1 : 1;
        float label = c[0] + (west ? 6 : -6);
        float w = ArenaInk.text(g, ArenaBroadcast.sideName(army.side), label, TOP + 4.0f, 1f,
                ArenaInk.bright(army.side), 1f, dir, true);
        ArenaInk.text(g, EmberArenaClient.sideName(army.side),
                label + (west ? w + 4 : -w - 4), TOP + 5.5f, 0.65f, 0x9A8E7E, 0.95f, dir, false);
        ArenaInk.text(g, Component.m_237113_(army.standing + "/" + army.members),
                c[1] + (west ? -6 : 6), TOP + 4.5f, 0.8f,
                army.standing > 0 ? 0xF1E6D2 : 0x6E6258, 1, west ? 1 : -1, true);
        // Unlike the gauge, the percentage is not clamped.
        float ratio = army.max <= 0 ? 0 : army.hp / army.max;
        float[] bar = bar(army.side, cx, center);
        ArenaInk.text(g, Component.m_237113_(army.max <= 0 ? "-" : Math.round(ratio * 100) + "%"),
                bar[1] + (west ? 4 : -4), TOP + 16.5f, 0.8f, 0xF1E6D2, 1, west ? -1 : 1, true);
    }

    private static float rowWidth(float center) {
        // Rows never grow wider than 132.
        return Math.min(center - 4, 132);
    }

    private static float labelWidth(Army side) {
        float w = 0;
        for (Row r : side.rows) w = Math.max(w, ArenaInk.width(r.label, 0.64f));
        return w;
    }

    // ROWS: one line per thing fielding - banner, name, count, health.

    private static void rows(HudPainter b, Army army,
                             float cx, float center, long now) {
        float[] c = corners(army.side, cx, center);
        boolean west = army.side == EmberArenaKinds.Side.LEFT;
        float dir = west ? 1 : -1;
        float rowW = rowWidth(center);
        float y0 = TOP + PANEL_H + 4, y;
        for (Row r : army.rows) {
            boolean dead = r.standing == 0;
            y = y0 + ROW_H;
            float ox = c[0], x2 = c[0] + dir * rowW;
            // The row's background, and a thin rail in the side's colour.
            b.rect(Math.min(ox, x2), y0, Math.max(ox, x2), y - 1.5f, 0x0D0B0A, dead ? 0.45f : 0.62f);
            b.rect(Math.min(ox, ox + dir * 1.5f), y0, Math.max(ox, ox + dir * 1.5f), y - 1.5f, dead ? 0x4A3E36 : army.side.color, 0.95f);
            float ex = ox + dir * 7, ey = y0 + 4;
            ArenaInk.glyph(b, r.unit, ex, ey, 2.5f,
                    dead ? 0x5A4E46 : ArenaInk.bright(army.side), dead ? 0.6f : 0.95f);
            if (dead) {
                b.line(ex - 3.2f, ey - 3.2f, ex + 3.2f, ey + 3.2f, 1.2f, 0xD04030, 0.9f);
                b.line(ex - 3.2f, ey + 3.2f, ex + 3.2f, ey - 3.2f, 1.2f, 0xD04030, 0.9f);
            }
            // The gauge starts past the widest label on this side.
            float baseX = ox + dir * (14 + labelWidth(army) + 4);
            // The space is 14 for the glyph, the widest label, a gap of 4, and 27 kept for the
            // count. The gauge never gets shorter than 8.
            float baseLen = Math.max(8, rowW - (14 + labelWidth(army) + 4) - 27);
            float by0 = ey - 1.6f, by1 = ey + 1.8f;
            float ratio = r.max <= 0 ? 0 : Mth.m_14036_(r.hp / r.max, 0, 1);
            float ghost = trail(r.key, ratio);
            b.rect(Math.min(baseX, baseX + dir * baseLen) - 0.5f, by0 - 0.5f,
                    Math.max(baseX, baseX + dir * baseLen) + 0.5f, by1 + 0.5f, 0, 0.65f);
            fill(b, baseX, dir, baseLen * ghost, by0, by1, 0xFFF4E4, 0.75f, 0xFFF4E4, 0.75f);
            fill(b, baseX, dir, baseLen * ratio, by0, by1, ArenaInk.bright(army.side), 1f, army.side.color, 1f);
            vitals(b, heal(r.key, ratio, r.hp), baseX, dir, baseLen, by0, by1,
                    ratio, r.max <= 0 ? 0 : r.shield / r.max, now);
            long fresh = Long.MAX_VALUE, dying = Long.MAX_VALUE;
            for (int id : r.ids) {
                Long at = STRUCK.get(id);
                if (at != null) fresh = Math.min(fresh, now - at);
                Long gone = FELL.get(id);
                // The fall fade only shows once the whole row is down, and it follows the most
                // recent fall.
                if (gone != null && r.standing == 0) dying = Math.min(dying, now - gone);
            }
            if (fresh < 200) b.rect(Math.min(ox, x2), y0, Math.max(ox, x2), y - 1.5f, 0xFFFFFF, 0.22f * (1 - fresh / 200f));
            if (dying < 700) b.rect(Math.min(ox, x2), y0, Math.max(ox, x2), y - 1.5f, 0xE03020, 0.5f * (1 - dying / 700f));
            y0 = y;
        }
    }

    private static void rowsText(GuiGraphics g, Army army, float cx, float center) {
        float[] c = corners(army.side, cx, center);
        boolean west = army.side == EmberArenaKinds.Side.LEFT;
        float dir = west ? 1 : -1;
        float rowW = rowWidth(center);
        float y0 = TOP + PANEL_H + 4;
        for (Row r : army.rows) {
            boolean dead = r.standing == 0;
            int nameC = dead ? 0x6E6258 : 0xE6DACA;
            float tx = c[0] + dir * 14;
            float nw = ArenaInk.text(g, r.label, tx, y0 + 2f, 0.64f, nameC, 1, west ? -1 : 1, false);
            // A strike line through a down row's name.
            if (dead) g.m_280509_((int) Math.min(tx, tx + dir * nw), (int) (y0 + 4.5f),
                    (int) Math.max(tx, tx + dir * nw), (int) (y0 + 4.5f) + 1, ArenaInk.argb(0xB04030, 0.8f));
            // Unique units show their health, shared rows how many still stand.
            String count = r.unit.unique ? String.valueOf(Math.round(r.hp)) : r.standing + "/" + r.members;
            float numTx = c[0] + dir * (rowW - 2);
            int sh = Math.round(r.shield);
            if (sh >= 1 && !dead) {
                // The shield amount takes the row's end and the count moves in beside it.
                float sw = ArenaInk.width(Component.m_237113_("+" + sh), 0.5f);
                ArenaInk.text(g, Component.m_237113_("+" + sh), numTx, y0 + 2.8f, 0.5f, WARD, 1, west ? 1 : -1, false);
                // The count moves inward by the shield text's width plus 1.
                numTx -= dir * (sw + 1);
            }
            ArenaInk.text(g, Component.m_237113_(count), numTx, y0 + 2.2f, 0.6f,
                    dead ? 0x6E6258 : 0xF1E6D2, 1, west ? 1 : -1, false);
            Heal hl = HEALS.get(r.key);
            // This uses the same 3-health threshold as the flash, but timed from the last rise.
            // The number climbs 1 per 300 ms and fades over the last 600.
            if (hl != null && hl.held >= 3.0f && !dead) {
                long age = Util.m_137550_() - hl.heldAt;
                if (age < 1500) {
                    float rise = (age < 900 ? 1 : 1 - (age - 900) / 600f);
                    float ratio = r.max <= 0 ? 0 : Mth.m_14036_(r.hp / r.max, 0, 1);
                    // The gauge's start and length are worked out the same way as in rows(), so
                    // the number floats above the tip of the fill.
                    float hx0 = c[0] + dir * (14 + labelWidth(army) + 4), rowW2 = rowWidth(center);
                    float baseLen = Math.max(8, rowW2 - (14 + labelWidth(army) + 4) - 27);
                    ArenaInk.text(g, Component.m_237113_("+" + Math.round(hl.held)),
                            hx0 + dir * baseLen * ratio, y0 - 3 - age / 300f, 0.5f,
                            HEAL, rise, 0, true);
                }
            }
            y0 += ROW_H;
        }
    }

}
