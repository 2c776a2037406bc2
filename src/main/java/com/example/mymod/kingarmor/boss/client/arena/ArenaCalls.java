/*
 * Draws the arena's full-screen burst overlays each frame from the client's latest arena state. It
 * dims the screen edges while time is slowed, shows the large countdown numerals with one sound
 * per number, and plays the FIGHT banner with two sweeping side bars. render is the single entry
 * point: it reads EmberArenaClient.state plus timing from ArenaBroadcast and ArenaTimeClient, and
 * hands the drawing to HudPainter and ArenaInk. The only state kept between frames is lastCount,
 * which reset clears so the next countdown sounds its first number again.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.ArenaSounds;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.networking.EmberArenaStatePacket;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The screen's burst moments over the world: each countdown slam, and the FIGHT flash. */
final class ArenaCalls {
    /**
     * The last countdown numeral drawn. A sound plays only when the computed number differs from
     * it, so each numeral sounds once however many frames show it; zero never matches a live
     * numeral, which is 1 to 3.
     */
    private static int lastCount;
    /**
     * Lifetime of the FIGHT burst in milliseconds, measured on Util's millisecond clock from
     * ArenaBroadcast.fightAt.
     */
    private static final long FIGHT_LIFE = 1_500L;

    private ArenaCalls() {
    }

    static void reset() {
        lastCount = 0;
    }

    static void render(GuiGraphics graphics, int screenW, int screenH, float partialTick) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null) {
            return;
        }
        // The vignette is drawn first so the numerals and banner land on top of it; it depends
        // only on slowed time, not on the arena state.
        slowEdges(graphics, screenW, screenH);
        float cx = screenW / 2.0F;
        float cy = screenH * 0.42F;
        // Numerals show only during the countdown, while the intro age is under 110 and the
        // remaining count is within the last 60 and above zero.
        if (state.state() == EmberArenaKinds.State.COUNTDOWN
                && ArenaBroadcast.introAge(partialTick) < 110.0) {
            double actual = ArenaBroadcast.countdownLeft(partialTick);
            if (actual <= 60 && actual > 0) {
                count(graphics, cx, cy, actual);
            }
        }
        if (state.state() == EmberArenaKinds.State.FIGHT) {
            // A negative age, meaning fightAt lies ahead of the clock, shows nothing, and so does
            // any age of 1500 or more.
            long age = Util.m_137550_() - ArenaBroadcast.fightAt;
            if (age >= 0 && age < FIGHT_LIFE) {
                fight(graphics, screenW, cx, cy, age);
            }
        }
    }

    private static void count(GuiGraphics g, float cx, float cy, double actual) {
        // Splits the last 60 into three slots of 20: 60 to 40.01 gives 3, 40 to 20.01 gives 2, and
        // 20 to 0.01 gives 1.
        int number = (int) Math.ceil(actual / 20.0);
        // Pitch rises as the count falls: 0.9 for 3, 1.0 for 2 and 1.12 for 1.
        if (number != lastCount) {
            lastCount = number;
            ArenaBroadcast.play(ArenaSounds.COUNT.get(), number == 1 ? 1.12F : (number == 2 ? 1.0F : 0.9F), 1.0F);
        }
        // f is how far the numeral is into its slot, from 0 at its start to 20 at its end. For
        // actual 55: number is 3, f = 20 - (55 - 40) = 5, p = 0.25 and slam = 1, so the numeral
        // has already shrunk from scale 7 to 4.6.
        double f = 20.0 - (actual - (number - 1) * 20.0);
        float p = (float) Mth.m_14008_(f / 20.0, 0.0, 1.0);
        float slam = (float) Mth.m_14008_(f / 4.0, 0.0, 1.0);
        // Ease-out curve, so the slam moves fast at first and settles at 1 after the first 4 of
        // the slot.
        slam = 1 - (1 - slam) * (1 - slam);
        float scale = Mth.m_14179_(slam, 7.0F, 4.6F);
        // Full opacity for the first three quarters of the slot, then a linear fade to 0 at its
        // end. Meanwhile the ring grows from radius 22 to 68 and thins out.
        float a = p < 0.75F ? 1.0F : 1.0F - (p - 0.75F) / 0.25F;
        HudPainter paint = HudPainter.begin(g, true);
        paint.circle(cx, cy, 22 + p * 46, 0.5F + 2.0F * (1 - p), 0xE8C27A, 0.6F * (1 - p));
        paint.glow(cx, cy, 34, 0xFFB060, 0.18F * a);
        paint.end();
        ArenaInk.outlined(g, Component.m_237113_(String.valueOf(number)), cx, cy - 4.0F * scale, scale,
                0xE8C27A, 0x1A0E06, a, 0);
    }

    private static void fight(GuiGraphics g, int screenW, float cx, float cy, long age) {
        float t = age / (float) FIGHT_LIFE;
        // The bars and text slam in over the first 140 ms. Opacity holds until 70 percent of the
        // life (1050 ms) and then fades to zero.
        float sweep = Mth.m_14036_(age / 140.0F, 0.0F, 1.0F);
        float a = t < 0.7F ? 1.0F : 1.0F - (t - 0.7F) / 0.3F;
        float slam = 1 - (1 - sweep) * (1 - sweep);
        float scale = Mth.m_14179_(slam, 7.5F, 5.0F);
        HudPainter paint = HudPainter.begin(g, false);
        float reach = screenW * 0.42F * sweep;
        float thick = 4.0F;
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            // sign points each bar toward the centre. LEFT grows from left of centre to a tip 14
            // right of it, and RIGHT mirrors this; each bar is opaque at its tip and clear at its
            // base.
            float sign = side == EmberArenaKinds.Side.LEFT ? 1 : -1;
            float baseX = side == EmberArenaKinds.Side.LEFT ? cx - reach - 30 : cx + reach + 30;
            float tipX = cx + sign * 14;
            // The bars are offset vertically, LEFT 18 below the text centre and RIGHT 22 above, so
            // they pass without overlapping.
            float y = cy + (side == EmberArenaKinds.Side.LEFT ? 18.0F : -22.0F);
            paint.quad(baseX, y, side.color, 0.0F, tipX, y - sign * 3, side.color, 0.9F * a,
                    tipX, y - sign * 3 + thick, side.color, 0.9F * a, baseX, y + thick, side.color, 0.0F);
        }
        paint.end();
        HudPainter fire = HudPainter.begin(g, true);
        fire.glow(cx, cy, 70.0F, 26.0F, 0xFFC070, 0.3F * a, 0.0F);
        fire.end();
        ArenaInk.outlined(g, Component.m_237115_("message.fantasyweapons.ember_arena.fight"), cx,
                cy - 4.0F * scale, scale, 0xE8C27A, 0x1A0E06, a, 0);
    }

    /** Slow time made visible: the frame's edges dim into a vignette. */
    private static void slowEdges(GuiGraphics g, int screenW, int screenH) {
        // Depth from ArenaTimeClient scales every shade; at 0.01 or less nothing is drawn.
        float al = ArenaTimeClient.depth();
        if (al <= 0.01F) {
            return;
        }
        HudPainter paint = HudPainter.begin(g, false);
        // Side bands are 22 percent of the shorter screen edge wide, at up to 0.55 alpha. The top
        // and bottom bands are 60 percent of that tall, at up to 0.45. On a 1920 by 1080 screen
        // the side band is 237.6 wide.
        float band = Math.min(screenW, screenH) * 0.22F;
        paint.rectH(0, 0, band, screenH, 0x000000, 0.55F * al, 0x000000, 0.0F);
        paint.rectH(screenW - band, 0, screenW, screenH, 0x000000, 0.0F, 0x000000, 0.55F * al);
        paint.quad(0, 0, 0x000000, 0.45F * al, screenW, 0, 0x000000, 0.45F * al,
                screenW, band * 0.6F, 0x000000, 0.0F, 0, band * 0.6F, 0x000000, 0.0F);
        paint.quad(0, screenH - band * 0.6F, 0x000000, 0.0F, screenW, screenH - band * 0.6F, 0x000000, 0.0F,
                screenW, screenH, 0x000000, 0.45F * al, 0, screenH, 0x000000, 0.45F * al);
        paint.end();
    }
}
