package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceSweep;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * The heraldic Court Mode gauge: a shield that fills with the shield's health,
 * a laurel wreath of eleven kill leaves, a rosette crest, two supporter
 * figures (valor and constancy), a scroll of wave seals with the leave timer,
 * and a medal struck at the finale.
 *
 * The supporters stand while their stat is above 0; when a stat reaches 0 the
 * statue BREAKS into falling marble shards.
 *
 * Coordinates are y-down and centred on the shield; everything is drawn
 * inside a pushed pose scaled by {@link #SCALE}. Deterministic only; no Random.
 */
final class CourtHeraldry {
    // Earth tones with a little gold.
    private static final int GOLD      = 0xe2b650;
    private static final int GOLD_DIM  = 0x8c7236;
    private static final int GOLD_HI   = 0xfff0c0;   // the highlight only
    private static final int IVORY     = 0xede4cf;   // shield inner border, cracks, ripple
    private static final int PARCHMENT = 0xe6dcc2;   // scroll paper
    private static final int PARCHMENT_DARK = 0xa99a74;
    private static final int CRIMSON   = 0x9b1a31;   // crest petals, laid seals
    private static final int GULES     = 0x7e1427;   // heraldic red
    private static final int ROSE      = 0xd4455c;   // bright accent
    private static final int NIGHT     = 0x131a2b;   // shield field, backdrop
    private static final int GREY      = 0x6b6e78;   // broken statues, empty leaves
    private static final int MARBLE    = 0xd8d2c6;   // statue stone

    // ---- Geometry (y-down, centred on the shield) ---------------------------
    private static final float TOP    = -35.0f;
    private static final float BOTTOM = 44.0f;
    private static final float SCALE  = 0.9f;
    private static final float SH_W = 15f, SH_TOP = -17.0f, SH_SIDE = 3.0f, SH_POINT = 21.0f;
    private static final float CREST_Y = -24.0f;
    private static final float LAUREL_Y = 2.0f, LAUREL_R = 24.0f;
    private static final float SUPPORTER_X = 46.0f, SUPPORTER_BASE = 19.0f;
    private static final float SCROLL_Y = 26.0f, SCROLL_HALF = 72f, SCROLL_RISE = 5.0f;
    private static final float SCROLL_W = 4.6f;
    private static final int   LEAVES = 11;

    /**
     * The drawn extent in screen pixels: (44 − (−35)) × 0.9 = 71.1, rounded up to 72.
     */
    static int height() { return (int) Math.ceil((BOTTOM - TOP) * SCALE); }

    // ---- Shield outline (centred on x=0) ------------------------------------
    // Flat top, straight sides to the shoulder, then a quadratic curve to the
    // point at (0, SH_POINT). Sampled once.
    private static final float[] SHIELD_X;
    private static final float[] SHIELD_Y;
    static {
        int samples = 10;
        // Two top corners, eleven right-side samples (t = 0..1), then ten mirrored ones. That is 2
        // + 11 + 10 = 23 vertices. The shared tip is not repeated, and the polygon closes back to
        // the top-left corner.
        SHIELD_X = new float[2 + (samples + 1) + samples];
        SHIELD_Y = new float[SHIELD_X.length];
        int n = 0;
        SHIELD_X[n] = -SH_W; SHIELD_Y[n++] = SH_TOP;   // top-left
        SHIELD_X[n] =  SH_W; SHIELD_Y[n++] = SH_TOP;   // top-right
        for (int i = 0; i <= samples; i++) {           // right shoulder to point
            float t = i / (float) samples;
            float x = (1 - t) * (1 - t) * SH_W + 2 * (1 - t) * t * SH_W + t * t * 0.0f;
            float y = (1 - t) * (1 - t) * SH_SIDE + 2 * (1 - t) * t * SH_W + t * t * SH_POINT;
            SHIELD_X[n] = x; SHIELD_Y[n++] = y;
        }
        for (int i = samples - 1; i >= 0; i--) {       // point back up, mirrored
            SHIELD_X[n] = -SHIELD_X[2 + i]; SHIELD_Y[n++] = SHIELD_Y[2 + i];
        }
    }

    // ---- One-shot animation anchors, owned here -----------------------------
    private static boolean live;
    private static float startAt;
    private static float exitAt;
    private static float shieldHitAt;
    private static float waveAt;
    private static float leafAt;
    private static float earnedAt;
    private static float medalAt;

    // Deltas against the last state we saw: every animation is found from the
    // change between states.
    private static float lastShield, lastValor, lastConstancy;
    private static int lastWaves, lastKills;
    private static int leafIndex;

    // Per-statue: when it was last struck, and when it broke. Statue 0 is valor,
    // 1 is constancy.
    private static final float[] statueHitAt = new float[2];
    private static final float[] statueBrokeAt = new float[2];

    /** Forget the last gauge so the next draw starts fresh. */
    static void reset() { live = false; }

    private CourtHeraldry() {}

    // ---- Observation: turn the broadcast's deltas into animation ------------

    private static void observe(LancePackets.State state, float now) {
        // Gauge state is static, so only one gauge is tracked at a time. reset() makes the next
        // state seen the new baseline.
        if (!live) {
            live = true;
            startAt = now;
            // Progress already made before this gauge appeared is taken as the
            // baseline and does not animate.
            medalAt = earnedAt = leafAt = waveAt = shieldHitAt = exitAt = -999f;
            statueHitAt[0] = statueHitAt[1] = statueBrokeAt[0] = statueBrokeAt[1] = -999f;
            lastShield = state.shield();
            lastValor = state.valor();
            lastConstancy = state.constancy();
            lastWaves = state.waves();
            lastKills = state.kills();
            // Already crowned before the gauge ever showed: the crest is lit
            // gold from the first frame rather than replaying its flare.
            if (state.kills() > 10) earnedAt = now - 100f;
        }
        // The 0.01 tolerance keeps tiny float jitter in the broadcast value from firing a ripple.
        if (state.shield() < lastShield - 0.01f) shieldHitAt = now;
        lastShield = state.shield();

        lastValor = statue(0, state.valor(), lastValor, now);
        lastConstancy = statue(1, state.constancy(), lastConstancy, now);

        if (state.waves() > lastWaves) waveAt = now;
        lastWaves = state.waves();

        // Kills past the eleventh no longer animate. A jump such as 9 → 13 pops leaf index 10 (the
        // last) and marks the wreath earned in the same step.
        if (state.kills() > lastKills && lastKills < LEAVES) {
            leafAt = now;
            leafIndex = Math.min(LEAVES, state.kills()) - 1;
            if (state.kills() >= LEAVES) earnedAt = now;
        }
        lastKills = state.kills();

        // Stage 3: the court has ended.
        if (state.stage() == 3 && exitAt < -900f) exitAt = now;
    }

    /** Record a stat moving: a drop is a hit, and hitting 0 is the breaking. */
    private static float statue(int index, float value, float last, float now) {
        if (value < last) {
            // Only the crossing from positive to zero or below is a break. A further drop while
            // already at or below zero counts as a plain hit.
            if (value <= 0f && last > 0f) statueBrokeAt[index] = now;
            else statueHitAt[index] = now;
        }
        return value;
    }

    static void draw(GuiGraphics g, LancePackets.State state, float cx, float top, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        float now = (float) LancePresentation.now(pt);
        // observe() runs before the fade check, so deltas keep being tracked even while the gauge
        // is fully faded.
        observe(state, now);
        float age = now - startAt;
        float fade = state.stage() == 3
                ? 1.0f - Mth.m_14036_((now - exitAt) / 16.0f, 0f, 1f) : 1.0f;
        // This return comes before the pose push. Any early exit below it would have to pop the
        // pose first.
        if (fade <= 0.01f) return;

        // Everything appears, not just jumps in: shield → laurel → statues →
        // scroll → crest.
        float inShield = ease((age) / 10f);
        float inLaurel = ease((age - 6f) / 14f);
        float inStatue = ease((age - 10f) / 12f);
        float inScroll = ease((age - 14f) / 12f);
        float inCrest  = ease((age - 20f) / 10f);

        // Wave and finale cues come from the player's live performance record.
        LancePresentation.Performance perf = mc.f_91074_ == null
                ? null : LancePresentation.performance(mc.f_91074_.m_19879_());
        boolean waveCue = perf != null
                && (perf.action == LanceAction.COURT_WAVE || perf.action == LanceAction.COURT_FINALE);
        boolean finale = perf != null && perf.action == LanceAction.COURT_FINALE;
        float waveAge = perf == null ? 0f : (float) perf.age(now);
        // The medal lands 33 ticks into the finale.
        if (finale && medalAt < -900f) medalAt = (float) perf.start + 33f;
        // −1 means the medal has not landed. Text and the fill ripple test for a negative value.
        float medalAge = medalAt > -900f && now >= medalAt ? now - medalAt : -1f;

        g.m_280168_().m_85836_();
        // Local y = BOTTOM lands exactly on `top` once scaled (44 × 0.9 = 39.6), so the whole
        // gauge is drawn above `top`, reaching up by height().
        g.m_280168_().m_252880_(cx, top - BOTTOM * SCALE, 0);
        g.m_280168_().m_85841_(SCALE, SCALE, 1f);

        // ---- The panel layer: filled shapes ----------------------------------
        HudPainter panel = HudPainter.begin(g, false, SCALE);

        // A backdrop so the gauge keeps its shape against bright skies.
        panel.glow(0, 4f, 104f, 42f, NIGHT, 0.50f * fade, 0);

        // Painter order is back to front, so the shield covers the inner ends of the laurel and
        // the crest sits on top of the shield.
        laurel(panel, state, now, inLaurel * fade);
        scroll(panel, state, now, pt, inScroll * fade, finale, waveAge);
        // Statues rise into place from 8 units lower (y-down) as they fade in.
        supporter(panel, 0, -SUPPORTER_X, state.valor(), now, inStatue * fade, (1 - inStatue) * 8f);
        supporter(panel, 1, SUPPORTER_X, state.constancy(), now, inStatue * fade, (1 - inStatue) * 8f);
        // The shield grows from 70% to full size as it fades in.
        escutcheon(panel, state, now, inShield * fade, 0.7f + 0.3f * inShield);
        crest(panel, state, now, inCrest * fade);

        panel.end();

        // ---- The additive layer: glows and flares ----------------------------
        HudPainter glow = HudPainter.begin(g, true, SCALE);
        glows(glow, state, now, fade, waveCue, perf, waveAge, medalAge, inShield);
        glow.end();

        // The medal paints opaque over the glows.
        if (medalAge >= 0f) {
            HudPainter mark = HudPainter.begin(g, false, SCALE);
            medal(mark, medalAge, now, fade);
            mark.end();
        }

        // ---- Text: the shield value and the wave prompt ----------------------
        Font font = mc.f_91062_;
        // The number is hidden once the medal covers the shield. A shield at or below 0.01 prints
        // in grey.
        if (inShield > 0.3f && medalAge < 0f) {
            String shield = Integer.toString(Math.round(state.shield()));
            int ink = state.shield() <= 0.01f ? 0x8c8f98 : 0xfff6e2;
            g.m_280056_(font, shield, Math.round(-font.m_92895_(shield) / 2f), -6,
                    HudPainter.argb(ink, fade * inShield), true);
        }
        // Stage 2: the court is running.
        if (state.stage() == 2 && !waveCue) {
            boolean boss = state.waves() >= 3;
            // The prompt stays full strength through wave 5, halves at wave 6, and from wave 7 on
            // is held at 25% by the 0.75 clamp.
            float bossFade = boss
                    ? 1.0f - Mth.m_14036_((state.waves() - 5) / 2f, 0f, 0.75f) : 1.0f;
            MutableComponent line = Component.m_237115_(boss
                    ? "hud.fantasyweapons.lance.court.leave" : "hud.fantasyweapons.lance.court.wave");
            float tw = font.m_92852_(line);
            g.m_280614_(font, line, Math.round(-tw / 2f), Math.round(34.5f),
                    HudPainter.argb(0xc9bfa9, 0.85f * bossFade * fade * inScroll), true);
        }
        g.m_280168_().m_85849_();
    }

    // ---- The SHIELD — fills with the shield's health ------------------------

    private static void escutcheon(HudPainter p, LancePackets.State state, float now,
                                   float fade, float wake) {
        if (fade <= 0.01f) return;
        // A zero or negative maximum gives an empty shield rather than a division by zero.
        float fill = state.shieldMax() > 0
                ? Mth.m_14036_(state.shield() / state.shieldMax(), 0f, 1f) : 0f;
        float[] x = scaled(SHIELD_X, wake);
        float[] y = scaled(SHIELD_Y, wake);
        float top = SH_TOP * wake, tip = SH_POINT * wake;

        // Cast shadow, then the night field.
        p.polygon(offset(x, 0.8f), offset(y, 1.2f), x.length, 0x000000, 0.45f * fade);
        p.polygon(x, y, x.length, NIGHT, 0.92f * fade);

        // The fill: a gules body rising from the point, with a rose sheen along
        // its surface.
        if (fill > 0.001f) {
            // The fill line is measured from the scaled tip upward. At full size, fill 0.5 gives
            // 21 − 38 × 0.5 = 2.
            float surface = tip - (tip - top) * fill;
            float[][] body = clipBelow(x, y, surface);
            // clip returns null when fewer than three vertices survive, for example when the
            // surface sits at the very tip.
            if (body != null) {
                p.polygon(body[0], body[1], body[0].length, GULES, 0.95f * fade);
                // Keeping y ≤ surface + 4 inside the body leaves a 4-unit band just under the
                // surface for the sheen.
                float[][] sheen = clipAbove(clipBelow(x, y, surface)[0],
                        clipBelow(x, y, surface)[1], surface + 4f);
                if (sheen != null) p.polygon(sheen[0], sheen[1], sheen[0].length, ROSE, 0.35f * fade);
            }
        }
        // Ivory cracks appear as the shield drops below 30%.
        float ink = Mth.m_14036_((0.30f - fill) / 0.30f, 0f, 1f) * (state.shieldMax() > 0 ? 1f : 0f);
        if (ink > 0f && fill > 0f) {
            p.line(-3f * wake, -14f * wake, 1f * wake, -6f * wake, 0.7f, IVORY, 0.55f * ink * fade);
            p.line(1f * wake, -6f * wake, -2f * wake, 1f * wake, 0.7f, IVORY, 0.50f * ink * fade);
            p.line(1f * wake, -6f * wake, 7f * wake, -2f * wake, 0.6f, IVORY, 0.45f * ink * fade);
            p.line(9f * wake, -16f * wake, 11f * wake, -10f * wake, 0.6f, IVORY, 0.40f * ink * fade);
        }

        // The heraldic frame: the gold rim (grey once the shield is gone) and an
        // ivory inner border.
        int rim = state.shield() <= 0.01f ? GREY : GOLD;
        // closed() repeats the first vertex so the stroke joins up. This is why every count here
        // is length + 1.
        p.stroke(closed(x), closed(y), HudPainter.fill(x.length + 1, 0.85f),
                HudPainter.fill(x.length + 1, rim), HudPainter.fill(x.length + 1, 0.95f * fade), x.length + 1);
        // The inner border is the outline at 84% size, nudged 0.6 down.
        float[] ix = scaled(SHIELD_X, wake * 0.84f), iy = scaled(SHIELD_Y, wake * 0.84f);
        for (int i = 0; i < iy.length; i++) iy[i] += 0.6f;
        p.stroke(closed(ix), closed(iy), HudPainter.fill(ix.length + 1, 0.3f),
                HudPainter.fill(ix.length + 1, IVORY),
                HudPainter.fill(ix.length + 1, (state.shield() <= 0.01f ? 0.12f : 0.35f) * fade), ix.length + 1);

        // Struck: an ivory ripple blooms from the heraldic centre and fades.
        float struck = now - shieldHitAt;
        if (struck >= 0f && struck < 9f) {
            float t = struck / 9f;
            // Over 9 ticks the ring grows from radius 3 to 16 while thinning and fading.
            p.circle(0, -2f, 3f + 13f * t, 1.1f * (1 - t) + 0.3f, IVORY, 0.7f * (1 - t) * fade);
        }
    }

    // ---- The CREST — a rosette above the shield -----------------------------
    // It swells and turns gold once the laurel is full.

    private static void crest(HudPainter p, LancePackets.State state, float now, float fade) {
        if (fade <= 0.01f) return;
        // The crest brightens to gold over 12 ticks. The swell is a sine bump peaking at 1.35×
        // five ticks after the wreath fills.
        float exalt = earnedAt > -900f ? Mth.m_14036_((now - earnedAt) / 12f, 0f, 1f) : 0f;
        float swell = earnedAt > -900f && now - earnedAt < 10f
                ? 1.0f + 0.35f * Mth.m_14031_((now - earnedAt) / 10f * (float) Math.PI) : 1.0f;
        // While fading in, the rosette starts at 60% of its radius.
        float r = 4.6f * swell * (0.6f + 0.4f * fade);

        // A gold rule under the crest, fading out at both ends.
        float cy = CREST_Y;
        p.line(-8f, -18.2f, 8f, -18.2f, 0.9f, GOLD, 0, GOLD, 0);
        p.line(-8f, -18.2f, 0f, -18.2f, 0.9f, GOLD, 0, GOLD, 0.8f * fade);
        p.line(0f, -18.2f, 8f, -18.2f, 0.9f, GOLD, 0.8f * fade, GOLD, 0);

        // The rosette: two rings of five petals turning against each other.
        for (int i = 0; i < 5; i++) {           // outer, crimson
            double a = -Math.PI / 2 + i * Math.PI * 2 / 5 + now * 0.008;
            p.disc(0 + (float) Math.cos(a) * r * 0.55f, cy + (float) Math.sin(a) * r * 0.55f, r * 0.55f, CRIMSON, fade);
        }
        for (int i = 0; i < 5; i++) {           // inner, rose
            double a = -Math.PI * 3 / 10 + i * Math.PI * 2 / 5 - now * 0.006;
            p.disc((float) Math.cos(a) * r * 0.30f, cy + (float) Math.sin(a) * r * 0.30f, r * 0.34f, ROSE, fade);
        }
        p.disc(0, cy, r * 0.20f, HudPainter.blend(GOLD, GOLD_HI, exalt), fade);
        // Gold halo, brighter once the laurel is complete.
        p.circle(0, cy, r * 1.3f, 0.55f, GOLD, (0.55f + 0.4f * exalt) * fade);
    }

    // ---- The LAUREL — the kill ledger, eleven leaves ------------------------

    /** Angle of leaf i on the wreath: even leaves on the left, odd on the
     *  right, each pair climbing higher up the flank. */
    private static float leafAngle(int i) {
        int side = i % 2 == 0 ? -1 : 1;
        // i / 2 pairs the leaves. For example, leaf 0 sits at 100° (below-left in y-down) and leaf
        // 1 at 80° (below-right). Leaf 10, the odd eleventh, sits alone at 220° on the left with
        // no partner.
        double deg = 100 + (i / 2) * 24;      // paired leaves climb the flank
        return (float) Math.toRadians(side < 0 ? deg : 180 - deg);
    }

    private static void laurel(HudPainter p, LancePackets.State state, float now, float fade) {
        if (fade <= 0.01f) return;
        int kills = Math.min(LEAVES, state.kills());
        boolean full = kills >= LEAVES;

        // The two branches sweep up as the laurel fades in; a diamond marks the stem.
        float reach = fade;
        // Both branches grow 136° from just below centre, one up each flank, and their length
        // follows the fade-in.
        p.ring(0, LAUREL_Y, LAUREL_R, 0.8f, Math.toRadians(96), Math.toRadians(96 + 136 * reach),
                full ? GOLD : GOLD_DIM, 0.85f * fade);
        p.ring(0, LAUREL_Y, LAUREL_R, 0.8f, Math.toRadians(84), Math.toRadians(84 - 136 * reach),
                full ? GOLD : GOLD_DIM, 0.85f * fade);
        p.diamond(0, LAUREL_Y + LAUREL_R + 2.5f, 1.8f, full ? GOLD : GOLD_DIM, 0.90f * fade);

        // Leaves: earned ones are gold (bright gold once the wreath is full) and
        // the newest one pops; the rest are grey.
        for (int i = 0; i < LEAVES; i++) {
            float a = leafAngle(i);
            float ax = (float) Math.cos(a) * LAUREL_R, ay = LAUREL_Y + (float) Math.sin(a) * LAUREL_R;
            int side = i % 2 == 0 ? -1 : 1;
            double axis = a + (side < 0 ? Math.PI / 2 : -Math.PI / 2) + side * -0.45;   // tip inward
            boolean on = i < kills;
            // The newest earned leaf starts at 1.6× size and shrinks back to 1× over 10 ticks.
            float popTime = on && i == leafIndex && now - leafAt < 10f
                    ? 1.0f + 0.6f * (1 - (now - leafAt) / 10f) : 1.0f;
            float lx = ax + (float) Math.cos(axis) * 2.2f, ly = ay + (float) Math.sin(axis) * 2.2f;
            if (on) {
                p.diamond(lx, ly, 3.4f * popTime, 1.45f * popTime, axis,
                        full ? GOLD_HI : GOLD, 0.95f * fade);
            } else {
                p.diamond(lx, ly, 3.0f, 1.2f, axis, GREY, 0.40f * fade);
            }
        }
    }

    // ---- The SUPPORTERS — figures that break when their stat reaches 0 ------

    private static void supporter(HudPainter p, int index, float x, float value, float now,
                                  float fade, float rise) {
        if (fade <= 0.01f) return;
        // Left statue faces right (+1), right statue faces left (−1). figure() and attribute()
        // mirror their offsets by this sign.
        int dir = x < 0 ? 1 : -1;          // every supporter faces into the frame
        boolean alive = value > 0f;
        float sinceBroke = now - statueBrokeAt[index];
        float cy = SUPPORTER_BASE + rise;
        // A struck statue shakes briefly and flushes white, decaying over 6 ticks.
        float sinceHit = now - statueHitAt[index];
        // The hit strength falls linearly from 1 to 0 over 6 ticks. It drives both the sideways
        // shake (at most 0.8 units) and the white flush.
        float jolt = sinceHit >= 0f && sinceHit < 6f ? 1f - sinceHit / 6f : 0f;
        float px = x + (jolt > 0f ? Mth.m_14031_(sinceHit * 3.1f) * 0.8f * jolt : 0f);

        int body = HudPainter.blend(MARBLE, 0xffffff, jolt);
        int edge = index == 0 ? GOLD : ROSE;

        if (alive) {
            figure(p, px, cy, dir, body, 0.95f * fade, true);
            attribute(p, index, px, cy, dir, false, body, fade);
            // The stat fills as an arc around the figure.
            float seals = Mth.m_14036_(value / 50f, 0f, 1f);
            double base = Math.toRadians(dir > 0 ? 110 : 70);
            double span = Math.toRadians(140) * (dir > 0 ? 1 : -1);
            p.ring(px, cy - 12f, 17f, 0.9f, base, base + span, 0, 0.35f * fade);
            if (seals > 0f) p.ring(px, cy - 12f, 17f, 1.3f, base, base + span * seals, edge, 0.9f * fade);
        } else {
            // The broken remains fade in from 6 to 20 ticks after the break. A statue already at
            // zero when the gauge appears shows its remains at once, with no shards.
            float crack = Mth.m_14036_((sinceBroke - 6f) / 14f, 0f, 1f);
            figure(p, px, cy, dir, GREY, 0.22f * crack * fade, false);
            attribute(p, index, px, cy, dir, true, GREY, 0.35f * crack * fade);
            // Marble shards falling away after the break.
            if (sinceBroke >= 0f && sinceBroke < 26f) {
                float falling = sinceBroke / 26f;
                for (int i = 0; i < 9; i++) {
                    // Fixed modular offsets stand in for randomness. For example, i = 1 gives x −
                    // 2.7, y − 7, drift −0.35.
                    float fx = px + (((i * 37) % 9) - 4) * 0.9f;
                    float fy = cy - 4f - ((i * 23) % 20);
                    float drift = (((i * 53) % 7) - 3) * 0.35f;
                    // The fall is quadratic: 0.045 × t² reaches about 30 units by tick 26, when
                    // the shards have fully faded.
                    p.diamond(fx + drift * sinceBroke * 0.5f, fy + 0.045f * sinceBroke * sinceBroke + (i % 3) * 0.4f * sinceBroke * 0.3f,
                            1.6f - i * 0.08f, 1.1f, i + sinceBroke * 0.2f * (i % 2 == 0 ? 1 : -1), MARBLE, 0.85f * (1 - falling) * fade);
                }
            }
        }
    }

    /** A standing figure on a plinth: robe with a shaded fold, head, and an arm
     *  reaching toward the centre. Living figures wear a gold halo and gold
     *  plinth trim. */
    private static void figure(HudPainter p, float x, float cy, int dir, int body, float fade, boolean alive) {
        if (fade <= 0.01f) return;
        int shade = HudPainter.blend(body, 0x4a4f5e, 0.35f);

        // Halo for a living figure.
        if (alive) p.circle(x + dir * 0.3f, cy - 23.4f, 3.6f, 0.6f, GOLD, 0.85f * fade);

        // Plinth: shaded block, trim, and step.
        p.rect(x - 6.2f, cy - 2.6f, x + 6.2f, cy, shade, fade);
        p.rect(x - 6.2f, cy - 2.6f, x + 6.2f, cy - 2.0f, alive ? GOLD : body, 0.9f * fade);
        p.rect(x - 4.8f, cy - 3.8f, x + 4.8f, cy - 2.6f, body, fade * 0.9f);

        // The robe, with a shaded fold on the far side.
        p.polygon(new float[] {x - 2.4f, x + 2.4f, x + 4.6f, x - 4.6f},
                new float[] {cy - 20.5f, cy - 20.5f, cy - 3.8f, cy - 3.8f}, 4, body, fade);
        // hem = −dir puts the shaded fold on the side away from the centre.
        float hem = -dir;
        p.polygon(new float[] {x + hem * 0.6f, x + hem * 2.4f, x + hem * 4.6f, x + hem * 1.6f},
                new float[] {cy - 20.5f, cy - 20.5f, cy - 3.8f, cy - 3.8f}, 4, shade, 0.8f * fade);
        p.line(x - dir * 0.4f, cy - 15f, x + dir * 1.2f, cy - 4.6f, 0.5f, shade, 0.6f * fade);

        // Head, and the arm reaching into the frame.
        p.disc(x, cy - 23.2f, 2.3f, body, fade);
        p.line(x + dir * 2.0f, cy - 18.5f, x + dir * 9.5f, cy - 14.0f, 1.5f, body, fade);
    }

    /** The held attribute: valor raises a sword, constancy holds a rose.
     *  Both turn grey when the statue is broken. */
    private static void attribute(HudPainter p, int index, float x, float cy, int dir,
                                  boolean broken, int body, float fade) {
        if (fade <= 0.01f) return;
        // The grip sits on the outer side, opposite the arm that reaches into the frame.
        float gx = x - dir * 5.6f, gy = cy - 13f;   // the grip hand, on the outer side
        // The arm reaching down to the grip.
        p.line(x - dir * 2.4f, cy - 17f, gx, gy, 1.4f, body, 0.9f * fade);
        if (index == 0) {
            // Sword: blade, crossguard and pommel.
            int pole = broken ? GREY : GOLD;
            p.line(gx, gy + 5f, gx, cy - 30f, 1.2f, pole, 0.95f * fade);
            p.line(gx - 2.8f, cy - 11f, gx + 2.8f, cy - 11f, 1.1f, pole, 0.95f * fade);
            p.disc(gx, cy - 7.4f, 1.0f, pole, 0.95f * fade);
        } else {
            // Rose: green stem with a leaf, five crimson petals around a rose heart.
            int wood = broken ? GREY : 0x5e8c4a;
            p.line(gx, gy + 5f, gx, cy - 25f, 0.8f, wood, 0.9f * fade);
            p.diamond(gx + 1.4f, cy - 15f, 1.8f, 0.8f, -0.5, wood, 0.9f * fade);
            for (int i = 0; i < 5; i++) {
                double a = -Math.PI / 2 + i * Math.PI * 2 / 5;
                p.disc(gx + (float) Math.cos(a) * 1.3f, cy - 27f + (float) Math.sin(a) * 1.3f, 1.4f, broken ? GREY : CRIMSON, fade);
            }
            p.disc(gx, cy - 27f, 1.0f, broken ? GREY : ROSE, fade);
        }
    }

    // ---- The SCROLL — wave seals and the leave timer ------------------------

    private static float scrollY(float dx) {
        float t = dx / SCROLL_HALF;
        // Parabolic sag: the scroll's centre sits at y 26 and its ends at ±72 rise to y 21.
        return SCROLL_Y - SCROLL_RISE * t * t;
    }

    /** Seal x of wave i, measured to the span's centre. */
    private static float sealX(int i) {
        // Seals 0..14 sit 9 apart from −63 to 63, with seal 7 at the centre.
        return -63 + i * 9;
    }

    private static void scroll(HudPainter p, LancePackets.State state, float now, float pt,
                               float fade, boolean finale, float waveAge) {
        if (fade <= 0.01f) return;
        float half = SCROLL_HALF * fade;
        int n = 24;
        float[] sx = new float[n + 1], sy = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            sx[i] = -half + 2 * half * i / n;
            sy[i] = scrollY(sx[i]);
        }
        // Tassels, drawn first so the paper overlays them.
        for (int side = -1; side <= 1; side += 2) {
            float tx = side * half, ty = scrollY(tx);
            p.polygon(new float[] {tx - side * 2, tx + side * 13, tx + side * 9, tx + side * 13, tx - side * 2},
                    new float[] {ty - SCROLL_W + 1.5f, ty - SCROLL_W - 0.5f, ty + 1.2f, ty + SCROLL_W + 2.5f, ty + SCROLL_W + 1.5f},
                    5, PARCHMENT_DARK, 0.92f * fade);
            // A shadow triangle under the roll end.
            p.tri(tx, ty - SCROLL_W, 0, 0.35f * fade, tx, ty + SCROLL_W, 0, 0.35f * fade,
                    tx + side * 3, ty + SCROLL_W + 1.5f, 0, 0.0f);
        }

        // The paper band and its two gold seams.
        p.stroke(sx, sy, HudPainter.fill(n + 1, SCROLL_W), HudPainter.fill(n + 1, PARCHMENT),
                HudPainter.fill(n + 1, 0.93f * fade), n + 1);
        float[] rimLo = new float[n + 1], rimHi = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            rimLo[i] = sy[i] - SCROLL_W + 0.6f;
            rimHi[i] = sy[i] + SCROLL_W - 0.6f;
        }
        p.stroke(sx, rimLo, HudPainter.fill(n + 1, 0.35f), HudPainter.fill(n + 1, GOLD_DIM), HudPainter.fill(n + 1, 0.9f * fade), n + 1);
        p.stroke(sx, rimHi, HudPainter.fill(n + 1, 0.35f), HudPainter.fill(n + 1, GOLD_DIM), HudPainter.fill(n + 1, 0.9f * fade), n + 1);

        // The fifteen wave seals: a laid seal is a crimson disc with a gold
        // diamond (the newest one stamps in larger), a waiting seal a small dull
        // diamond.
        for (int i = 0; i < 15; i++) {
            float sxx = sealX(i);
            // With half = 72 × fade, the outermost seals appear only once half reaches 66, at a
            // fade of about 0.92.
            if (Math.abs(sxx) > half - 3) continue;   // not yet unrolled
            float syy = scrollY(sxx);
            boolean done = i < state.waves();
            // Only the newest laid seal stamps in, from 1.5× down to 1× over 12 ticks.
            boolean punch = done && i == state.waves() - 1 && now - waveAt < 12f;
            float stamp = punch ? 1.0f + 0.5f * (1 - (now - waveAt) / 12f) : 1.0f;
            if (done) {
                p.disc(sxx, syy, 2.5f * stamp, CRIMSON, 0.95f * fade);
                p.diamond(sxx, syy, 1.2f * stamp, GOLD, 0.9f * fade);
            } else {
                p.diamond(sxx, syy, 1.3f, 0x8a7e66, 0.75f * fade);
            }
            // The third seal is ringed in gold.
            if (i == 2) p.circle(sxx, syy, 3.7f, 0.6f, GOLD, 0.95f * fade);
        }

        // The leave timer: a line under the scroll that shrinks with the time
        // left and pulses rose in the last quarter.
        float leftFrac = Mth.m_14036_(LanceClient.remaining(pt) / 800f, 0f, 1f);
        if (state.stage() == 2 && !finale) {
            boolean mercy = leftFrac < 0.25f;
            int light = mercy ? ROSE : GOLD;
            float pulse = mercy ? 0.65f + 0.25f * Mth.m_14031_(now * 0.12f) : 0.8f;
            int count = 20;
            float[] lx = new float[count + 1], ly = new float[count + 1];
            for (int i = 0; i <= count; i++) {
                // The line stays centred, and its half-length is the scroll's half-width times the
                // fraction left.
                lx[i] = -half * leftFrac + 2 * half * leftFrac * i / count;
                ly[i] = scrollY(lx[i]) + SCROLL_W + 2.2f;
            }
            if (leftFrac > 0.01f) p.stroke(lx, ly, HudPainter.fill(count + 1, 0.5f), HudPainter.fill(count + 1, light),
                    HudPainter.fill(count + 1, pulse * fade), count + 1);
        }
    }

    // ---- The MEDAL — struck over the shield at the finale -------------------

    private static void medal(HudPainter p, float age, float now, float fade) {
        // Arrives oversized and settles to full size over seven ticks.
        float slam = Mth.m_14036_(age / 7f, 0f, 1f);
        float decel = 1f - (1f - slam) * (1f - slam) * (1f - slam);
        // The medal starts at 2.3× size (1 + 1.3) and eases down to 1× by tick 7. Its rotation
        // settles from π/8 + 0.9 to π/8 over the same ticks.
        float scale = 1.0f + 1.3f * (1 - decel) * (1 - slam);
        float fadeIn = fade * slam;
        // At age 0, slam is 0, so nothing is drawn on the landing tick itself.
        if (fadeIn <= 0.01f) return;
        float cy = -1f;

        // A shadow, a gold eight-point star, and a brighter star turned a
        // sixteenth of a turn against it.
        double rot = Math.PI / 8 + (1 - slam) * 0.9;
        p.star(0, cy + 0.8f, 8, 14.5f * scale, 7.5f * scale, rot, 0, 0.4f * fadeIn);
        p.star(0, cy, 8, 14.0f * scale, 7.0f * scale, rot, GOLD, fadeIn);
        p.star(0, cy, 8, 10.5f * scale, 5.5f * scale, rot + Math.PI / 8, GOLD_HI, 0.9f * fadeIn);
        // A crimson boss ringed in gold, with a rose rosette and a bright core.
        p.disc(0, cy, 5.4f * scale, CRIMSON, fadeIn);
        p.circle(0, cy, 5.4f * scale, 0.7f, GOLD, fadeIn);
        for (int i = 0; i < 5; i++) {
            double a = -Math.PI / 2 + i * Math.PI * 2 / 5;
            p.disc((float) Math.cos(a) * 2.0f * scale, cy + (float) Math.sin(a) * 2.0f * scale,
                    1.6f * scale, ROSE, fadeIn);
        }
        p.disc(0, cy, 1.1f * scale, GOLD_HI, fadeIn);
    }

    // ---- The additive layer: glows and flares -------------------------------

    private static void glows(HudPainter p, LancePackets.State state, float now, float fade,
                              boolean waveCue, LancePresentation.Performance perf, float waveAge,
                              float medalAge, float inShield) {
        // A rippling gold line on the fill's surface.
        float fill = state.shieldMax() > 0 ? Mth.m_14036_(state.shield() / state.shieldMax(), 0f, 1f) : 0f;
        if (fill > 0.001f && fill < 0.999f && medalAge < 0f) {
            // This uses the unscaled outline, to match halfWidthAt(). The ripple is skipped when
            // the shield is empty, full, or covered by the medal.
            float surface = SH_POINT - (SH_POINT - SH_TOP) * fill;
            float span = halfWidthAt(surface) - 0.8f;
            // Near the point the surface is too narrow for a line.
            if (span > 0.5f) {
                float ripple = Mth.m_14031_(now * 0.25f) * 0.25f;
                p.line(-span, surface + ripple, span, surface - ripple, 1.0f, GOLD_HI, 0.75f * fade * inShield);
                p.glow(0, surface, span + 3f, 2.6f, GOLD, 0.35f * fade * inShield, 0);
            }
        }
        // Struck: an ivory flash behind the field.
        float hit = now - shieldHitAt;
        if (hit >= 0f && hit < 6f) p.glow(0, -2f, 20f, 22f,
                IVORY, 0.30f * (1 - hit / 6f) * fade, 0);

        // Struck statues: a white kick at the silhouette; broken ones: a coloured flare.
        for (int i = 0; i < 2; i++) {
            float sxl = i == 0 ? -SUPPORTER_X : SUPPORTER_X;
            float h = now - statueHitAt[i];
            if (h >= 0f && h < 6f) p.glow(sxl, 7f, 10f, 16f, 0xffffff, 0.35f * (1 - h / 6f) * fade, 0);
            float gone = now - statueBrokeAt[i];
            if (gone >= 0f && gone < 10f) p.glow(sxl, 7f, 16f, 18f,
                    i == 0 ? GOLD : ROSE, 0.5f * (1 - gone / 10f) * fade, 0);
        }

        // The earned crest: golden spokes around it and a warm wash on the laurel.
        if (earnedAt > -900f) {
            float ease = Mth.m_14036_((now - earnedAt) / 14f, 0f, 1f);
            float flare = now - earnedAt < 14f ? 1f - (now - earnedAt) / 14f : 0f;
            for (int i = 0; i < 8; i++) {
                p.radial(0, CREST_Y - 0f, i * Math.PI / 4 + now * 0.01, 5.5f, 8.5f + (i % 2 == 0 ? 2.5f : 0f) + 6f * flare,
                        0.9f, GOLD, (0.45f + 0.5f * flare) * ease * fade);
            }
            p.glow(0, CREST_Y, 10f, GOLD, (0.25f + 0.4f * flare) * ease * fade);
            p.glow(0, LAUREL_Y, 30f, LAUREL_R + 4f, GOLD, (0.06f + 0.03f * Mth.m_14031_(now * 0.08f)) * ease * fade, 0);
        }

        // A new leaf: a flash on the newest leaf.
        float bud = now - leafAt;
        if (leafAt > -900f && bud < 10f) {
            float a = leafAngle(leafIndex);
            p.glow((float) Math.cos(a) * LAUREL_R, LAUREL_Y + (float) Math.sin(a) * LAUREL_R,
                    6f, GOLD_HI, 0.6f * (1 - bud / 10f) * fade);
        }

        // A seal laid: the newest seal flashes rose.
        float laid = now - waveAt;
        // lastWaves > 0 keeps sealX() from being asked for seal −1.
        if (waveAt > -900f && laid < 12f && lastWaves > 0) {
            float bx = sealX(lastWaves - 1), by = scrollY(bx);
            p.glow(bx, by, 7f, ROSE, 0.6f * (1 - laid / 12f) * fade);
        }

        // The sweep along the scroll, plus the finale's shimmer over the seals.
        if (waveCue && perf != null) {
            boolean finale = perf.action == LanceAction.COURT_FINALE;
            LanceSweep.Timing shape = finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
            // Haste scales the wave's age so a faster wave runs the same sweep shape in fewer
            // ticks.
            double animAge = waveAge * LanceSweep.haste(perf.flags);
            if (animAge >= shape.windup() && animAge <= shape.end() + 2) {
                double travel = LanceSweep.progress(shape, animAge);
                float cx2 = (float) (travel - Math.floor(travel));
                // Past the end the head is held at the far end of the scroll. The window then
                // fades it out over the last 2 ticks.
                if (animAge >= shape.end()) cx2 = 1f;
                // Flag bit 8 sweeps right to left.
                int headStep = (perf.flags & 8) != 0 ? -1 : 1;
                // headStep mirrors the sweep. Flagged waves run from +72 to −72 and trail their
                // six glows, 5 units apart, on the other side.
                float bx = headStep * (-SCROLL_HALF + 2 * SCROLL_HALF * cx2);
                float window = Mth.m_14036_((float) (shape.end() + 2 - animAge) / 2f, 0f, 1f);
                for (int t = 0; t < 6; t++) {
                    float tx = bx - headStep * t * 5;
                    if (Math.abs(tx) > SCROLL_HALF) continue;
                    p.glow(tx, scrollY(tx), 7 - t, 3.6f, finale ? GOLD_HI : GOLD,
                            0.55f * (1 - t / 6f) * window * fade, 0);
                }
            } else if (animAge < shape.windup()) {
                // During the windup, two sparks travel from the scroll ends toward the centre,
                // brightening as they go.
                float gather = (float) animAge / shape.windup();   // two sparks gather toward the centre
                for (int side = -1; side <= 1; side += 2) {
                    float sx2 = side * SCROLL_HALF * (1 - gather);
                    p.glow(sx2, scrollY(sx2), 6f, 3f, GOLD, 0.4f * gather * fade, 0);
                }
            }
            // The seals shimmer in an accelerating roll until the medal lands.
            if (finale && waveAge < 33f) {
                // The roll speeds up with age: by wave age 33 it reaches 33 × 1.15 × 2.2 ≈ 83 seal
                // steps.
                float roll = waveAge * (0.25f + 0.9f * waveAge / 33f) * 2.2f;
                for (int i = 0; i < 15; i++) {
                    float along = (roll - i) % 15f;
                    // Java's float % keeps the sign of the dividend, so negative remainders are
                    // wrapped into 0..15 by hand.
                    if (along < 0) along += 15f;   // wraps around the fifteen seals
                    // Each seal glows for the 4 steps after the roll head passes it.
                    float shimmer = Mth.m_14036_(1f - along / 4f, 0f, 1f);
                    if (shimmer > 0f) p.glow(sealX(i), scrollY(sealX(i)), 5f, GOLD_HI, 0.55f * shimmer * fade);
                }
            }
        }

        // The medal's light: a golden burst that settles.
        if (medalAge >= 0f) {
            // A 12-tick flare on top of a steady glow. ease2 brings the burst in over the first 4
            // ticks.
            float flare = medalAge < 12f ? 1f - medalAge / 12f : 0f;
            float ease2 = Mth.m_14036_(medalAge / 4f, 0f, 1f);
            for (int i = 0; i < 16; i++) {
                p.radial(0, -1f, i * Math.PI / 8 + Math.PI / 16 + now * 0.004, 15f,
                        20 + (i % 2 == 0 ? 6 : 0) + 14f * flare, 0.8f, GOLD,
                        (0.2f + 0.35f * flare) * ease2 * fade);
            }
            p.glow(0, -1f, 24f + 10f * flare, GOLD, (0.12f + 0.22f * flare) * ease2 * fade);
        }
    }

    // ---- Geometry helpers ---------------------------------------------------

    /** Shield half-width at a given y (right side; mirrored for the left). */
    private static float halfWidthAt(float y) {
        if (y <= SH_SIDE) return SH_W;
        if (y >= SH_POINT) return 0f;
        // Only indices 2..12 are searched, the right-side samples, which run from the shoulder
        // (15, 3) down to the point (0, 21) with y increasing.
        for (int i = 2; i < 12; i++) {
            if (SHIELD_Y[i + 1] >= y) {
                // The max() keeps the division finite if two neighbouring samples share a y.
                float t = (y - SHIELD_Y[i]) / Math.max(0.0001f, SHIELD_Y[i + 1] - SHIELD_Y[i]);
                return Mth.m_14179_(t, SHIELD_X[i], SHIELD_X[i + 1]);
            }
        }
        return 0f;
    }

    /** Sutherland-Hodgman clip to y &gt;= surface (the filled part if y grows down). */
    private static float[][] clipBelow(float[] x, float[] y, float surface) {
        return clip(x, y, surface, true);
    }

    /** Clip to y &lt;= surface. */
    private static float[][] clipAbove(float[] x, float[] y, float surface) {
        return clip(x, y, surface, false);
    }

    private static float[][] clip(float[] x, float[] y, float surface, boolean keepBelow) {
        int n = x.length;
        // Each edge emits at most two vertices, so 2n always suffices.
        float[] ox = new float[n * 2], oy = new float[n * 2];
        int m = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            boolean in1 = keepBelow ? y[i] >= surface : y[i] <= surface;
            boolean in2 = keepBelow ? y[j] >= surface : y[j] <= surface;
            if (in1) { ox[m] = x[i]; oy[m++] = y[i]; }
            if (in1 != in2) {
                // This divide runs only when the edge crosses the line, so y[j] ≠ y[i].
                float t = (surface - y[i]) / (y[j] - y[i]);
                ox[m] = x[i] + (x[j] - x[i]) * t; oy[m++] = surface;
            }
        }
        if (m < 3) return null;
        return new float[][] {Arrays.copyOf(ox, m), Arrays.copyOf(oy, m)};
    }

    private static float[] scaled(float[] v, float s) {
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i] * s;
        return out;
    }

    private static float[] offset(float[] v, float by) {
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) out[i] = v[i] + by;
        return out;
    }

    private static float[] closed(float[] v) {
        float[] out = new float[v.length + 1];
        System.arraycopy(v, 0, out, 0, v.length);
        out[v.length] = v[0];
        return out;
    }

    private static float ease(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Cubic ease-out: for example, 0.5 → 0.875. Inputs outside 0..1 are clamped first.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
}
