package com.example.mymod.sword.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.victory.client.VictoryBrush;

import net.minecraft.util.Mth;

/** The sword's HUD: a slot gauge, the stance reading and the cast reading, built as
 *  screen-space curves that {@code HudPainter} draws. */
final class RiftHud {

    // ── GEOMETRY ────────────────────────────────────────────────────────────────
    static final float INNER = 8.0f, REACH = 22.0f; // stance radius: inner bound and reach
    /**
     * SLOT_STEP is in radians; with capacity 5, the slots span π/2 ± 0.4.
     */
    static final float GAUGE_R = 34.0f, SLOT_STEP = 0.20f; // slot ring radius and angular step

    private RiftHud() {}

    /** A HUD style: draws the gauge, the stance and the cast. */
    interface Look {
        void gauge(HudPainter painter, State state);

        void stance(HudPainter painter, State state, Stance stance);

        void cast(HudPainter painter, State state, Cast cast);

        default boolean additive() {
            return true;
        }
    }

    /**
     * cutAges may be shorter than total; cutAge covers the missing entries.
     */
    record Cast(double age, int landed, int total, int resolveAt, boolean perfect, int spent, long seed,
            float[] cutAges) {
        boolean clicked() {
            return age >= resolveAt;
        }

        double since() {
            return age - resolveAt;
        }

        float broken() {
            // This stays 0 until the click, then rises over 7 units.
            return clicked() ? VictoryBrush.span(since(), 0.0, 7.0) : 0.0f;
        }

        /** Age of one cut; cuts past the recorded ones count as long gone. */
        float cutAge(int cut) {
            // 99 lies far past the 4-unit window that pop reads, so unrecorded cuts show no pop.
            return cut < cutAges.length ? cutAges[cut] : 99.0f;
        }
    }

    record State(float cx, float cy, double now, int capacity, float[] lit, double[] litAt, boolean full, double fullAt,
            float gaugeAlpha, double hold, Cast cast) {
        boolean stance() {
            // A negative hold means no stance, and a running cast hides the stance too.
            return hold >= 0.0 && cast == null;
        }

        /** One slot's angle — the slots fan out around the bottom of the ring, centred. */
        double slotAngle(int slot) {
            // Screen y grows downward, so π/2 puts the fan at the bottom of the ring; a single
            // slot sits exactly at π/2.
            return Math.PI / 2 + (slot - (capacity - 1) * 0.5) * SLOT_STEP;
        }

        float slotX(int slot) {
            return cx + GAUGE_R * (float) Math.cos(slotAngle(slot));
        }

        float slotY(int slot) {
            return cy + GAUGE_R * (float) Math.sin(slotAngle(slot));
        }

        double railFrom() {
            // The rail runs 0.15 rad past each end slot.
            return slotAngle(0) - 0.15f;
        }

        double railTo() {
            return slotAngle(capacity - 1) + 0.15f;
        }

        /** Flash of a freshly lit slot, fading over 8 units of time. */
        float gained(int slot) {
            double since = now - litAt[slot];
            // A flash outside 0..8 units ago gives 0; for example, 2 units after lighting it reads
            // 0.75.
            return !(since < 0.0) && !(since > 8.0) ? 1.0f - (float) (since / 8.0) : 0.0f;
        }

        float filled() {
            float sum = 0.0f;
            for (int i = 0; i < capacity; i++) {
                sum += lit[i];
            }
            // This guards the division by zero capacity; otherwise lit needs at least capacity
            // entries.
            return capacity == 0 ? 0.0f : sum / capacity;
        }
    }

    record Stance(double hold, float k, float r, boolean open, boolean late, float alpha, float windowR) {
        static Stance of(double hold) {
            float k = Mth.m_14036_((float) (hold / 17.0), 0.0f, 1.0f);
            // The window runs from hold 13 to 21.99; k is full at 17.
            boolean open = hold >= 13.0 && hold <= 21.99;
            boolean late = hold > 21.99;
            // held past the window: fade down to a floor
            float lateFade = late ? Math.max(0.3f, 1.0f - (float) (hold - 21.0) / 10.0f) : 1.0f;
            float fadeIn = Mth.m_14036_((float) hold / 3.0f, 0.0f, 1.0f);
            // windowR = radius(13) ≈ 11.08, since smooth(13/17) ≈ 0.86.
            return new Stance(hold, smooth(k), radius(hold), open, late, fadeIn * lateFade, radius(13.0));
        }

        /** The gathering radius — shrinks from INNER + REACH down to INNER as the hold builds. */
        static float radius(double hold) {
            // Hold 0 gives 30; hold 17 or more gives 8.
            return INNER + REACH * (1.0f - smooth(Mth.m_14036_((float) (hold / 17.0), 0.0f, 1.0f)));
        }

        /** The band between the inner bound and the window radius. */
        void band(HudPainter painter, State state, int color, float closedAlpha, float openAlpha) {
            float mid = (windowR + INNER) * 0.5f;
            // With windowR ≈ 11.08, the band is centred at about 9.54 and is about 4.28 wide,
            // including the 1.2 pad.
            float width = windowR - INNER + 1.2f;
            // The ring sweeps slightly more than one full turn (2π ≈ 6.283).
            painter.ring(state.cx(), state.cy(), mid, width, 0.0, 6.303185307179586, color,
                    (open ? openAlpha : closedAlpha) * alpha);
        }
    }

    static float notchAngle(long seed, int notch) {
        return (float) (VictoryBrush.hash(seed, notch) * Math.PI * 2.0);
    }

    static float notchRadius(long seed, int notch, Cast cast) {
        // Notches start 14 to 20 out and are pushed 22 further as the cast breaks; salt notch + 97
        // keeps the radius hash apart from the angle hash.
        return 14.0f + VictoryBrush.hash(seed, notch + 97) * 6.0f + 22.0f * VictoryBrush.easeOut(cast.broken());
    }

    static float pop(Cast cast, int cut) {
        return 1.0f - VictoryBrush.span(cast.cutAge(cut), 0.0, 4.0);
    }

    /** Spent slots' light flies from each slot in to the centre, one after another. */
    static void outflow(HudPainter painter, State state, Cast cast, int color) {
        if (cast.age() >= 6.0) {
            return;
        }
        // The count is capped at capacity, so only existing slots are asked for positions.
        int count = Math.min(cast.spent(), state.capacity());
        for (int i = 0; i < count; i++) {
            // Each slot starts 0.4 units after the one before and takes 4.5 units to reach the
            // centre.
            float t = VictoryBrush.easeIn(VictoryBrush.span(cast.age() - i * 0.4, 0.0, 4.5));
            // Light that has arrived is no longer drawn.
            if (!(t >= 1.0f)) {
                float x = Mth.m_14179_(t, state.slotX(i), state.cx());
                float y = Mth.m_14179_(t, state.slotY(i), state.cy());
                painter.glow(x, y, 3.0f, color, 0.7f * (1.0f - t * 0.6f));
                painter.disc(x, y, 0.9f, 0xFFFFFF, 0.8f * (1.0f - t));
            }
        }
    }

    /** A ring filling clockwise from the top with the landed share of cuts; fades once clicked. */
    static void progress(HudPainter painter, State state, Cast cast, int color, float alpha) {
        float fade = cast.clicked() ? Math.max(0.0f, 1.0f - (float) cast.since() / 6.0f) : 1.0f;
        if (fade <= 0.0f) {
            return;
        }
        // Math.max(1, total) avoids dividing by zero (0 total gives an empty ring), and the min
        // caps overshoot; 3 of 4 landed fills three quarters.
        double frac = Math.min(1.0, (double) cast.landed() / Math.max(1, cast.total()));
        painter.ring(state.cx(), state.cy(), 10.0f, 0.6f, -Math.PI / 2,
                -Math.PI / 2 + 2 * Math.PI * frac, color, alpha * fade);
    }

    /** A filled lens shape centred at (x, y), rotated by angle, with half-length and bulge. */
    static void lens(HudPainter painter, float x, float y, double angle, float halfLen, float bulge, int color,
            float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        int n = 7;
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // The outline has 7 points out and 5 back, since the two tips are not repeated: 12 points.
        float[] xs = new float[n * 2 - 2];
        float[] ys = new float[n * 2 - 2];
        int count = 0;
        // one side out...
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1.0f) * 2.0f - 1.0f;
            // The bulge is a parabola: full at the middle and zero at both tips.
            float h = bulge * (1.0f - u * u);
            xs[count] = x + cos * u * halfLen - sin * h;
            ys[count++] = y + sin * u * halfLen + cos * h;
        }
        // ...and the other side back, skipping the shared tips
        for (int i = n - 2; i > 0; i--) {
            float u = i / (n - 1.0f) * 2.0f - 1.0f;
            float h = bulge * (1.0f - u * u);
            xs[count] = x + cos * u * halfLen + sin * h;
            ys[count++] = y + sin * u * halfLen - cos * h;
        }
        painter.polygon(xs, ys, count, color, alpha);
    }

    /** An almond outline: an upper arc and a slightly flatter, fainter lower arc. */
    static void almond(HudPainter painter, float x, float y, float halfW, float halfH, int color, float alpha,
            float width) {
        int n = 15;
        float[] xs = new float[n];
        float[] top = new float[n];
        float[] bottom = new float[n];
        for (int i = 0; i < n; i++) {
            float u = i / (n - 1.0f) * 2.0f - 1.0f;
            xs[i] = x + halfW * u;
            // Screen y grows downward, so the top arc subtracts.
            top[i] = y - halfH * (1.0f - u * u);
            bottom[i] = y + halfH * 0.8f * (1.0f - u * u);
        }
        painter.stroke(xs, top, HudPainter.fill(n, width), HudPainter.fill(n, color), HudPainter.fill(n, alpha), n);
        painter.stroke(xs, bottom, HudPainter.fill(n, width * 0.85f), HudPainter.fill(n, color),
                HudPainter.fill(n, alpha * 0.7f), n);
    }

    /** Smoothstep ease over a clamped 0..1 input. */
    static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0f, 1.0f);
        // For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3.0f - 2.0f * t);
    }

    static float span(double value, double from, double to) {
        return VictoryBrush.span(value, from, to);
    }

    static float hash(long seed, int salt) {
        return VictoryBrush.hash(seed, salt);
    }
}
