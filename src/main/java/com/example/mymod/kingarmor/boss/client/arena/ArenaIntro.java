package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * The broadcast's opening beat: the screen splits along its diagonal, the two armies slide in on their own halves,
 * the seam flashes, the names and the VS call stamp in, and then everything slides back out.
 */
final class ArenaIntro {
    /** One figure of a side's formation, in screen space. */
    private record Figure(LivingEntity entity, EmberArenaKinds.Unit unit, int count,
                          float x, float foot, float h, int order, boolean lead) {}

    // ===== the formations =====
    //
    // Slots as {x, foot, height}, fractions of the screen, for the LEFT side; the right side is mirrored.
    // LEADERS is indexed by the number of leader figures shown.
    private static final float[][][] LEADERS = {
            {},
            {{0.31f, 0.945f, 0.52f}},
            {{0.25f, 0.945f, 0.47f}, {0.39f, 0.945f, 0.47f}},
            {{0.31f, 0.945f, 0.50f}, {0.19f, 0.945f, 0.41f}, {0.43f, 0.945f, 0.41f}},
            {{0.30f, 0.945f, 0.50f}, {0.185f, 0.945f, 0.41f}, {0.415f, 0.945f, 0.41f}, {0.525f, 0.945f, 0.36f}},
    };

    /** Slots for up to three soldier kinds, beside the leaders. */
    private static final float[][] SOLDIERS = {
            {0.070f, 0.945f, 0.30f},
            {0.625f, 0.945f, 0.27f},
            {0.705f, 0.945f, 0.22f},
    };

    /** Yaw the figures are turned by; mirrored per side. */
    private static final float TURN = 32f;

    private static final int OUT = 14;

    private ArenaIntro() {}

    static void begin() {}

    // ===== screen-space formation geometry =====

    private static List<Figure> lineup(EmberArenaStatePacket s, EmberArenaKinds.Side side, int w, int h) {
        var level = Minecraft.m_91087_().f_91073_;
        Map<EmberArenaKinds.Unit, LivingEntity> pick = new EnumMap<>(EmberArenaKinds.Unit.class);
        Map<EmberArenaKinds.Unit, Integer> count = new EnumMap<>(EmberArenaKinds.Unit.class);
        for (var u : s.units()) {
            if (u.side() != side.ordinal()) continue;
            var unit = ArenaBroadcast.unit(u);
            count.merge(unit, 1, Integer::sum);
            if (pick.containsKey(unit)) continue;
            // Only the first living entity of a kind is kept, and a dead or unloaded one leaves
            // the slot open for a later unit. The count includes every unit of the kind, even
            // those without a living entity.
            if (level.m_6815_(u.entityId()) instanceof LivingEntity le && le.m_6084_()) pick.put(unit, le);
        }
        // one figure per unit kind with a living entity: unique kinds lead, the rest are soldiers
        List<EmberArenaKinds.Unit> leaders = new ArrayList<>();
        List<EmberArenaKinds.Unit> soldiers = new ArrayList<>();
        // Figures follow enum declaration order, not packet order, and that order drives both the
        // stagger and which leader leads.
        for (var unit : EmberArenaKinds.Unit.values()) {
            if (!pick.containsKey(unit)) continue;
            (unit.unique ? leaders : soldiers).add(unit);
        }
        if (leaders.isEmpty()) {
            // A side without a unique unit: its first three soldier kinds take the leader slots.
            leaders.addAll(soldiers.subList(0, Math.min(soldiers.size(), 3)));
            soldiers.clear();
        }

        List<Figure> out = new ArrayList<>();
        int order = 0;
        // LEADERS has rows for 0 to 4 leaders, so the index is clamped to 4. With no leaders at
        // all, row 0 is empty and the loop draws nothing.
        var leadSpots = LEADERS[Math.min(leaders.size(), 4)];
        for (int i = 0; i < Math.min(leaders.size(), 4); i++) {
            var unit = leaders.get(i);
            float[] p = place(side, leadSpots[i]);
            // count.get is never null here, because every picked kind was counted first.
            out.add(new Figure(pick.get(unit), unit, count.get(unit), p[0] * w, p[1] * h, p[2] * h, order++, i == 0));
        }
        // SOLDIERS has three slots, so any further soldier kinds are not shown.
        for (int i = 0; i < Math.min(soldiers.size(), 3); i++) {
            var unit = soldiers.get(i);
            float[] p = place(side, SOLDIERS[i]);
            out.add(new Figure(pick.get(unit), unit, count.get(unit), p[0] * w, p[1] * h, p[2] * h, order++, false));
        }
        return out;
    }

    /** Places a left-side slot for either side: the right side mirrors it into the upper-right half,
     *  keeping the foot above the diagonal. */
    private static float[] place(EmberArenaKinds.Side side, float[] l) {
        float h = l[2] * 0.90f;
        if (side == EmberArenaKinds.Side.LEFT) return new float[] {l[0], l[1], h};
        float kx = 1f - l[0];
        // The foot is flipped about the slot's vertical centre and dropped 0.045, then capped
        // 0.025 above the diagonal y = x so the figure stays in the upper-right wedge. For {0.31,
        // 0.945, 0.52}: h = 0.468, kx = 0.69, ky = 1 - 0.711 + 0.234 + 0.045 = 0.568, under the
        // cap of 0.665.
        float ky = 1f - (l[1] - h / 2f) + h / 2f + 0.045f;
        return new float[] {kx, Math.min(ky, kx - 0.025f), h};
    }

    // ===== render =====

    static void render(GuiGraphics g, int w, int h, double ts) {
        EmberArenaStatePacket s = EmberArenaClient.state;
        var level = Minecraft.m_91087_().f_91073_;
        if (s == null || level == null) return;
        float t = (float) ts;
        // The intro lasts 110 ticks (9 * 12 + 2), and the slide-out takes its last OUT = 14 of
        // them, from t = 96 to t = 110.
        int len = 9 * 12 + 2;
        float ap = ease(t / 9f);
        float out = t > len - OUT ? ease((t - (len - OUT)) / (float) OUT) : 0f;
        // The early return comes before the pose push, so there is no matching pop to skip.
        if (out >= 0.999f) return;         // fully faded out

        g.m_280168_().m_85836_();
        // A dark backdrop with the two wedges, then their additive light.
        {
            var dk = HudPainter.begin(g, false);
            dk.rect(0, 0, w, h, 0x000000, 0.55f * (1f - out));
            triangle(dk, EmberArenaKinds.Side.LEFT, w, h, t, ap, out);
            triangle(dk, EmberArenaKinds.Side.RIGHT, w, h, t, ap, out);
            dk.end();
        }
        {
            var lt = HudPainter.begin(g, true);
            triangleLight(lt, EmberArenaKinds.Side.LEFT, w, h, t, ap, out);
            triangleLight(lt, EmberArenaKinds.Side.RIGHT, w, h, t, ap, out);
            lt.end();
        }

        // The armies — one pass per side, its glows merged into one additive layer; the other
        // figures are drawn back to front, the lead figure last, on top.
        for (var side : EmberArenaKinds.Side.values()) {
            var soldiers = lineup(s, side, w, h);
            float[] off = offset(side, w, h, ap, out);

            var lt = HudPainter.begin(g, true);
            for (var f : soldiers) {
                float a = appear(t, f.order);
                if (a <= 0f) continue;
                float fx = f.x + off[0], fy = f.foot + off[1];
                lt.glow(fx, fy - f.h * 0.45f, f.h * 0.42f, f.h * 0.55f, side.color, 0.16f * a, 0f);
                lt.glow(fx, fy, f.h * 0.30f, f.h * 0.05f, ArenaInk.bright(side), 0.35f * a, 0f);
            }
            lt.end();

            // Going in reverse means lower orders draw last, in front. The lead always draws after
            // all of them.
            for (int i = soldiers.size() - 1; i >= 0; i--) {
                var f = soldiers.get(i);
                if (!f.lead) drawFigure(g, side, f, off, t);
            }
            for (var f : soldiers) if (f.lead) drawFigure(g, side, f, off, t);
        }

        // The seam and all text are drawn in front of the figures.
        {
            // Moving 450 along z puts the seam and text in front of the depth-tested figures.
            g.m_280168_().m_252880_(0f, 0f, 450f);
            var ki = HudPainter.begin(g, true);
            seam(ki, w, h, t, ap, out);
            ki.end();
        }

        // Army captions, then a nameplate under each figure.
        for (var side : EmberArenaKinds.Side.values()) {
            float[] off = offset(side, w, h, ap, out);
            armyText(g, s, side, w, h, off, t);
            for (var f : lineup(s, side, w, h)) nameplate(g, side, f, off, t);
        }

        vs(g, w, h, t, out);

        g.m_280168_().m_85849_();

    }

    private static float ease(float x) {
        float c = Mth.m_14036_(x, 0f, 1f);
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    /** Per-figure stagger: each later figure fades in three ticks after the one before. */
    private static float appear(float t, int order) {
        // Order n starts at t = 7 + 3n and is fully in at t = 14 + 3n. Order 2, for example, runs
        // from t = 13 to t = 20.
        return ease((t - 7f - order * 3f) / 7f);
    }

    private static float[] offset(EmberArenaKinds.Side side, int w, int h, float ap, float out) {
        float sx = side == EmberArenaKinds.Side.LEFT ? -1f : 1f;
        float sy = side == EmberArenaKinds.Side.LEFT ? 1f : -1f;
        // At t = 0 each side sits 0.55 of a screen away: left toward down-left, right toward
        // up-right. During the slide-out it grows to 0.75. Wedges, figures and captions all share
        // this offset, so they move together.
        float spread = (1f - ap) * 0.55f + out * 0.75f;
        return new float[] {sx * spread * w, sy * spread * h};
    }

    // ===== the two wedges =====

    private static void triangle(HudPainter p, EmberArenaKinds.Side side, int w, int h, float t, float ap, float out) {
        float[] off = offset(side, w, h, ap, out);
        // A and B = the ends of the diagonal, C = the wedge's own screen corner
        float ax = off[0],     ay = off[1];
        float bx = w + off[0], by = h + off[1];
        float cx = (side == EmberArenaKinds.Side.LEFT ? 0 : w) + off[0];
        float cy = (side == EmberArenaKinds.Side.LEFT ? h : 0) + off[1];
        // the wedge: deep side colour along the diagonal, near black at its corner
        int ground = ArenaInk.deep(side);
        p.tri(ax, ay, ground, 0.97f, bx, by, ground, 0.97f, cx, cy, 0x050404, 0.97f);

        // streaks drifting across the wedge, fading as they get further from the diagonal
        float dlen = (float) Math.sqrt((double) w * w + (double) h * h);
        // The normal (-h, w) / |diagonal| points from the diagonal toward the left wedge's corner
        // (0, h).
        float nx = -h / dlen, ny = w / dlen;       // unit normal out of the diagonal
        // mirror the normal for the right wedge
        if (side == EmberArenaKinds.Side.RIGHT) { nx = -nx; ny = -ny; }
        // The wedge's height is the distance from the diagonal to its own corner. On 1920x1080 it
        // is about 941 px.
        float rise = w * h / dlen;
        for (int k = 0; k < 9; k++) {
            // The 0.80 cap keeps a streak, 0.18 of the diagonal long, from running past the far
            // end.
            float along = ((k * 0.31f + t * 0.02f) % 1f) * 0.80f;      // position along the wedge (diagonal)
            float riseT = ((k * 0.137f + t * 0.006f) % 1f) * rise;     // how far off the diagonal
            float ex = ax + (bx - ax) * along + nx * riseT;
            float ey = ay + (by - ay) * along + ny * riseT;
            // Streaks reach zero alpha at the wedge's corner.
            float fade = 1f - riseT / rise;
            p.line(ex, ey, ex + (bx - ax) * 0.18f, ey + (by - ay) * 0.18f, 1f, side.color, 0.09f * fade);
        }
    }

    /** The light-keyed wedges: soft side colour washing off the diagonal, and each army's
     *  sigil faintly in its own wedge. */
    private static void triangleLight(HudPainter p, EmberArenaKinds.Side side, int w, int h, float t, float ap, float out) {
        float[] off = offset(side, w, h, ap, out);
        float dlen = (float) Math.sqrt((double) w * w + (double) h * h);
        // The wash is 18 px thick, with alpha falling from 0.55 on the diagonal to 0 at its outer
        // edge.
        float nx = -h / dlen * 18f, ny = w / dlen * 18f;     // wash thickness, out of the diagonal
        if (side == EmberArenaKinds.Side.RIGHT) { nx = -nx; ny = -ny; }
        float ax = off[0],     ay = off[1];
        float bx = w + off[0], by = h + off[1];
        p.quad(ax, ay, side.color, 0.55f, bx, by, side.color, 0.55f, bx + nx, by + ny, side.color, 0f, ax + nx, ay + ny, side.color, 0f);
        // each side's sigil in its own wedge
        float gcx = side == EmberArenaKinds.Side.LEFT ? w * 0.13f : w * 0.87f;
        float gcy = side == EmberArenaKinds.Side.LEFT ? h * 0.72f : h * 0.28f;
        ArenaInk.glyph(p, side == EmberArenaKinds.Side.LEFT ? EmberArenaKinds.Unit.KING : EmberArenaKinds.Unit.JINJUN,
                gcx + off[0], gcy + off[1], h * 0.16f, side.color, 0.07f);
    }

    private static void seam(HudPainter p, int w, int h, float t, float ap, float out) {
        float a = ap * (1f - out);
        if (a <= 0.01f) return;
        p.line(0, 0, w, h, 2.2f, 0xE8C27A, 0.9f * a);
        p.line(0, 0, w, h, 7f, 0xFFB060, 0.18f * a);
        // A spark climbs the seam from the corner.
        float rise = Mth.m_14036_((t - 6f) / 8f, 0f, 1.2f);
        if (rise > 0f && rise < 1.2f) {
            p.glow(w * Math.min(rise, 1f), h * Math.min(rise, 1f), 40f, 0xFFF0D0,
                    0.55f * (1f - Math.max(0f, rise - 1f) * 5f));
        }
    }

    // ===== figures =====

    private static void drawFigure(GuiGraphics g, EmberArenaKinds.Side side, Figure f, float[] off, float t) {
        float a = appear(t, f.order);
        if (a <= 0f) return;
        float slide = (1f - a) * 36f * (side == EmberArenaKinds.Side.LEFT ? -1f : 1f);
        // This scales the entity so its height fills the slot height.
        float scale = f.h / ArenaFigure.height(f.entity);
        // Brightness goes lead first, then other unique kinds, with soldiers dimmest.
        float da = f.lead ? 1f : f.unit.unique ? 0.9f : 0.72f;
        var role = ArenaFigure.role(f.entity);
        ArenaPoses.stage(f.entity, side.ordinal(), role, t);
        ArenaFigure.draw(g, f.entity, f.x + off[0] + slide, f.foot + off[1], scale,
                side == EmberArenaKinds.Side.LEFT ? -TURN : TURN, 6f, da, a);
    }

    // ===== text — units, roles, the call =====

    private static void nameplate(GuiGraphics g, EmberArenaKinds.Side side, Figure f, float[] off, float t) {
        // Nameplates lag their figure by two stagger steps, which is six ticks.
        float a = appear(t, f.order + 2);
        if (a <= 0f) return;
        MutableComponent text = Component.m_237115_(f.unit.key());
        // The count suffix appears only for more than one unit of the kind.
        if (f.count > 1) text = Component.m_237119_().m_7220_(text).m_130946_(" ×" + f.count);
        float cx = f.x + off[0], y = f.foot + off[1] + 3f;
        float s = f.lead ? 1f : 0.8f;
        float tw = ArenaInk.width(text, s);
        // a dark band fading out to both sides, underlined by a rule in the side's colour
        var gd = HudPainter.begin(g, false);
        // Two half bands with mirrored gradients stay opaque at the centre and clear at both ends.
        gd.rectH(cx - tw / 2f - 10f, y - 1f, cx, y + 9f * s + 1f, 0x0D0B0A, 0f, 0x0D0B0A, 0.75f * a);
        gd.rectH(cx, y - 1f, cx + tw / 2f + 10f, y + 9f * s + 1f, 0x0D0B0A, 0.75f * a, 0x0D0B0A, 0f);
        gd.rectH(cx - tw / 2f - 6f, y + 9f * s + 0.5f, cx, y + 9f * s + 1.5f, side.color, 0f, side.color, a);
        gd.rectH(cx, y + 9f * s + 0.5f, cx + tw / 2f + 6f, y + 9f * s + 1.5f, side.color, a, side.color, 0f);
        gd.end();
        ArenaInk.text(g, text, cx, y + 0.5f, s, f.lead ? 0xF1E6D2 : 0xD8CCBA, a, 0, true);
    }

    private static void armyText(GuiGraphics g, EmberArenaStatePacket s, EmberArenaKinds.Side side,
                                 int w, int h, float[] off, float t) {
        // Captions start at t = 12 and are fully in at t = 20.
        float a = ease((t - 12f) / 8f);   // the captions fade in after the first figures
        if (a <= 0f) return;
        boolean left = side == EmberArenaKinds.Side.LEFT;
        float x = (left ? w * 0.035f : w * 0.965f) + off[0] + (1f - a) * (left ? -20 : 20);
        float y = (left ? h * 0.34f : h * 0.54f) + off[1];
        int align = left ? -1 : 1;
        // The caption scale follows screen height with a floor of 2. At 1080 px it is about 12.7.
        float name = Math.max(2f, h / 85f);
        ArenaInk.outlined(g, ArenaBroadcast.sideName(side), x, y, name,
                ArenaInk.bright(side), 0x120A06, a, align);
        ArenaInk.text(g, EmberArenaClient.sideName(side), x, y + 9f * name + 2f,
                Math.max(0.9f, name * 0.4f), 0xE8C27A, a, align, true);

        // KING units, other unique units and non-unique units are counted separately. KNIGHT and
        // GODFORGER only set a flag and fall into no count.
        int king = 0, kings = 0, heavy = 0, hasBow = 0, hasAxe = 0;
        for (var u : s.units()) {
            if (u.side() != side.ordinal()) continue;
            var unit = ArenaBroadcast.unit(u);
            if (unit == EmberArenaKinds.Unit.KING) kings++;
            else if (unit == EmberArenaKinds.Unit.KNIGHT) hasBow = 1;
            else if (unit == EmberArenaKinds.Unit.GODFORGER) hasAxe = 1;
            else if (unit.unique) king++;
            else heavy++;
        }
        var call = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.muster", kings, king, heavy);
        if (hasBow == 1) call = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.muster_knight", call);
        // The godforger wrap goes outermost, around any knight wrap.
        if (hasAxe == 1) call = Component.m_237110_("gui.fantasyweapons.ember_arena.broadcast.muster_godforger", call);
        ArenaInk.text(g, call, x, y + 9f * name + 4f + 9f * Math.max(0.9f, name * 0.4f),
                Math.max(0.75f, name * 0.33f), 0xCFC3B2, a, align, true);
    }

    private static void vs(GuiGraphics g, int w, int h, float t, float out) {
        float p = Mth.m_14036_((t - 9f) / 5f, 0f, 1f);
        if (p <= 0f) return;
        float a = p * (1f - out);
        // VS stamps in from 2.2x down to 1x between t = 9 and t = 14, then swells by up to 0.6
        // during the slide-out.
        float scale = Mth.m_14179_(ease(p), 2.2f, 1f) + out * 0.6f;
        float cx = w / 2f, cy = h / 2f;
        float r = Math.max(18f, h * 0.075f) * scale;
        var hd = HudPainter.begin(g, false);
        // a dark diamond with a gold outline behind the VS
        hd.diamond(cx, cy, r * 1.15f, r * 1.15f, 0.0, 0x0A0806, 0.92f * a);
        hd.diamondOutline(cx, cy, r * 1.15f, 0.0, 1.6f, 0xE8C27A, 0.95f * a);
        hd.end();
        var lt = HudPainter.begin(g, true);
        lt.glow(cx, cy, r * 2.2f, 0xFFB060, 0.25f * a);
        // The ring expands and thins to nothing between t = 9 and t = 19.
        float bang = Mth.m_14036_((t - 9f) / 10f, 0f, 1f);          // one expanding ring that fades out
        lt.circle(cx, cy, r * (1.2f + bang * 2f), 2f * (1f - bang), 0xE8C27A, 0.7f * (1f - bang) * a);
        lt.end();
        // With 9-unit text lines, a scale of r / 9 makes the text r tall. Shifting up by 4 * th
        // roughly centres it.
        float th = r / 9f;
        ArenaInk.outlined(g, Component.m_237113_("VS"), cx, cy - 4f * th, th,
                0xE8C27A, 0x1A0E06, a, 0);
        // The title fades in after the VS.
        float cap = ease((t - 16f) / 8f) * (1f - out);
        ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.broadcast.title"),
                cx, cy + r * 1.4f + 4f, Math.max(0.8f, h / 300f), 0xE8C27A, cap, 0, true);
    }

}
