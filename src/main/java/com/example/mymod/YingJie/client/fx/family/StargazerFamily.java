/*
 * Draws the star-gazer look for each frame type that YingJieFamily lets a family paint:
 * projectiles and their impacts, the ground domain, combo steps, the spear, HUD overlays and the
 * daluo state. Each painter reads a frame record and turns its age, time or progress into eased
 * values such as fade, growth or reveal amounts. It then passes points, widths, colours and alphas
 * to a YingJieBrush, mostly on its glow layer. Three shared helpers, crescent, constellation and
 * armillary, are reused across painters, and scattered positions come from hashes of a frame's
 * seed and an index rather than from a random source. The two HUD painters draw in screen space
 * through HudPainter, each opening batches with begin and closing them with end before any text is
 * drawn.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Star-gazer visuals: a night-blue field, white stars with gold and haze accents,
 * pale moon crescents, constellations and an armillary sphere.
 */
public class StargazerFamily extends YingJieFamily {
    // ---- palette ----
    static final int NIGHT  = 0x0E1A4A;   // the field
    static final int ULTRA  = 0x3F58C8;
    static final int STAR   = 0xF6F8FF;   // star cores
    static final int MOON   = 0xE6EEFF;   // crescents, rings and lines
    static final int GOLD   = 0xFFE3A0;   // accent on primary stars
    /**
     * LILAC is used only for the guided marker in luo.
     */
    static final int LILAC  = 0xC4B2FF;
    static final int HAZE   = 0x7F9CFF;   // soft glow

    /** Radius of the domain field. */
    private static final double DOMAIN_RADIUS = 9.6;

    // =====================================================================================
    // crescent
    // =====================================================================================

    /**
     * A crescent in the plane spanned by {@code widthDir} and {@code heightDir}, rotated by
     * {@code flip}. Built as a quad strip between an outer half-ellipse and an inner one whose
     * width is reduced by {@code horns}; the outer rim is brighter than the inner. A soft haze
     * sprite sits behind it.
     */
    static void crescent(YingJieBrush brush, Vec3 anchor, Vec3 widthDir, Vec3 heightDir,
                         double radius, double horns, double flip, int color, float alpha) {
        // Near-invisible crescents are skipped entirely; constellation and bingJie use the same
        // 0.003 cutoff.
        if (alpha <= 0.003f) return;
        // wd and hd are widthDir and heightDir turned by flip inside their shared plane: with flip
        // 0 they equal the inputs, and with flip π both are negated, which mirrors the bulge to
        // the other side.
        Vec3 wd = widthDir.m_82490_(Math.cos(flip)).m_82549_(heightDir.m_82490_(Math.sin(flip)));
        Vec3 hd = widthDir.m_82490_(-Math.sin(flip)).m_82549_(heightDir.m_82490_(Math.cos(flip)));
        // Twenty segments give twenty-one sample points and twenty quads along the curve.
        int seg = 20;
        Vec3 partOut = null, teethIn = null;
        for (int i = 0; i <= seg; i++) {
            // Because t stays within ±π/2, cos(t) is never negative, so every point lies on the
            // +wd side of the anchor and the shape bulges that way.
            double t = -Math.PI / 2.0 + Math.PI * i / seg; // -90deg (bottom) to +90deg (top)
            double cx = Math.cos(t), cy = Math.sin(t);
            Vec3 outer = anchor.m_82549_(wd.m_82490_(cx * radius)).m_82549_(hd.m_82490_(cy * radius));
            // The inner edge keeps the outer edge's height, but its width is scaled by 1 - horns.
            // With horns 0.3 and radius 1, the inner point at t = 0 sits at 0.7, leaving a band
            // 0.3 wide in the middle that narrows to nothing at the tips, where cos(t) is 0. With
            // horns 1 the inner edge collapses onto the straight chord and the shape fills a
            // half-disc.
            Vec3 inner = anchor.m_82549_(wd.m_82490_(cx * radius * (1.0 - horns)))
                    .m_82549_(hd.m_82490_(cy * radius));
            // The first sample only seeds partOut and teethIn. Each later sample closes a quad
            // with the previous pair, and the inner corners get half alpha.
            if (partOut != null) {
                brush.quad(brush.glow, teethIn, color, alpha * 0.5f, partOut, color, alpha,
                        outer, color, alpha, inner, color, alpha * 0.5f);
            }
            partOut = outer;
            teethIn = inner;
        }
        // soft haze behind the bulge of the crescent
        brush.sprite(brush.glow, anchor.m_82549_(wd.m_82490_(radius * 0.7)),
                radius * 1.3, StargazerFamily.HAZE, alpha * 0.18f);
    }

    // =====================================================================================
    // constellation
    // =====================================================================================

    /**
     * A seeded constellation of 5-7 stars scattered in the plane, joined by thin lines and
     * revealed in order as {@code change} grows. The first star carries the gold accent.
     */
    static void constellation(YingJieBrush brush, Vec3 origin, Vec3 right, Vec3 up,
                              double scale, long seed, float change, float alpha, float time) {
        if (alpha <= 0.003f) return;
        // Hash 0 of the seed picks the star count; if hash values lie in [0, 1), (int)(hash * 3)
        // adds 0, 1 or 2.
        int count = 5 + (int) (YingJieBrush.hash(seed, 0) * 3.0f);
        Vec3[] pos = new Vec3[count];
        for (int i = 0; i < count; i++) {
            // Dividing by count - 1 spreads the stars evenly along right from -1 to +1 times
            // scale, each nudged by a signed hash scaled by 0.25; with count 5 the base positions
            // are -1, -0.5, 0, 0.5 and 1.
            double tx = ((double) i / (count - 1) - 0.5) * 2.0 + YingJieBrush.signedHash(seed, 10 + i) * 0.25;
            // The vertical offset is purely hashed and scaled by 0.7, so the stars wander above
            // and below the origin line.
            double ty = YingJieBrush.signedHash(seed, 30 + i) * 0.7;
            pos[i] = origin.m_82549_(right.m_82490_(tx * scale))
                    .m_82549_(up.m_82490_(ty * scale));
        }
        // The min caps shown at count, so a product above count cannot index past the end of pos.
        int shown = Math.min(count, Mth.m_14167_(count * change));
        for (int i = 0; i < shown; i++) {
            // Each star's flicker term is offset by 1.7 per index, so neighbouring stars are out
            // of step.
            float flicker = 0.75f + 0.25f * Mth.m_14031_(time * 0.2f + i * 1.7f);
            // Only star 0 is larger (0.09 of scale against 0.06) and carries the gold accent.
            brush.star(pos[i], scale * (i == 0 ? 0.09 : 0.06), STAR,
                    i == 0 ? GOLD : HAZE, alpha * flicker, time * 0.02);
            // Lines join consecutive revealed stars, so the chain grows one segment with each
            // newly shown star; the width keeps a 0.004 floor for small scales.
            if (i > 0) {
                brush.line(brush.glow, pos[i - 1], pos[i], scale * 0.008 + 0.004, MOON, alpha * 0.5f);
            }
        }
        // once fully shown, a branch line from the third star
        if (shown == count && count > 4) {
            // The branch is drawn at alpha 0.3 against the chain's 0.5, and only after every star
            // is revealed.
            brush.line(brush.glow, pos[2], pos[count - 1].m_165921_(pos[1], 0.5),
                    scale * 0.008 + 0.004, MOON, alpha * 0.3f);
        }
    }

    // =====================================================================================
    // armillary
    // =====================================================================================

    static void armillary(YingJieBrush brush, Vec3 center, double radius, float age, float alpha) {
        // three gimbal rings at different tilts and spin rates
        for (int i = 0; i < 3; i++) {
            // With tilt π/2, ring 0's n has a zero y component and lies flat, so that ring stays
            // vertical and turns about the up axis; rings 1 and 2 get a non-zero y and lean by
            // their tilt.
            double tilt = i == 0 ? Math.PI / 2 : i == 1 ? 0.41 : -0.9;
            // Ring 0 turns at 0.004 per unit of age, ring 1 at 0.01 and ring 2 at 0.02; at age 100
            // their spins are 0.4, 1.0 and 2.0 radians.
            double spin = age * (i == 0 ? 0.004 : 0.01 * i);
            Vec3 n = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt),
                    Math.sin(tilt) * Math.sin(spin));
            Vec3 r = YingJieBrush.perpendicular(n);
            Vec3 u = n.m_82537_(r).m_82541_();
            // Each ring is 6% smaller than the one before (1.0, 0.94 and 0.88 of radius), and ring
            // 1 is the gold one.
            brush.circle(brush.glow, center, r, u, radius * (1.0 - i * 0.06),
                    radius * 0.018, i == 1 ? GOLD : MOON, 0.7f * alpha);
        }
        // the fixed meridian ring, and the star at the center
        brush.circle(brush.glow, center, YingJieBrush.X, YingJieBrush.UP,
                radius * 1.08, radius * 0.012, HAZE, 0.5f * alpha);
        brush.star(center, radius * 0.12, STAR, GOLD, alpha, age * 0.03);
    }

    // =====================================================================================
    // FRAME PAINTERS
    // =====================================================================================

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo luo) {
        // fade is the inverse of the frame's own fade. The trail below dims as luo.fade() rises,
        // and once that value is above zero the projectile part is skipped, leaving only the
        // trail.
        float fade = 1.0f - luo.fade();
        // the trail: every third point becomes a star, fading toward the tail
        List<Vec3> hist = luo.trail();
        Vec3 prev = null;
        // Walks the trail from its last entry backward in steps of three, with idx counting the
        // stars drawn. hue drops 1, 5/6 and so on down to 1/6, and the loop breaks at idx 6, so at
        // most six stars are drawn from the last sixteen entries.
        for (int i = hist.size() - 1, idx = 0; i >= 0; i -= 3, idx++) {
            float hue = 1.0f - idx / 6.0f;
            if (hue <= 0) break;
            // Each point gets a jitter of up to 0.15 in x and y from hashes of the seed and index;
            // the keys i and i + 50 keep the two axes apart, and z is left alone.
            Vec3 pt = hist.get(i).m_82520_(YingJieBrush.signedHash(luo.seed(), i) * 0.15,
                    YingJieBrush.signedHash(luo.seed(), i + 50) * 0.15, 0);
            brush.star(pt, 0.07, STAR, HAZE, 0.8f * hue * fade, i);
            // prev links each star to the one drawn just before it, so the first star gets no
            // line.
            if (prev != null) brush.line(brush.glow, prev, pt, 0.008, MOON, 0.45f * hue * fade);
            prev = pt;
        }
        if (luo.fade() > 0) return;
        // the projectile: a soft streak, a bright shaft and a row of shrinking stars
        YingJieShapes.Local l = YingJieShapes.Local.along(luo.position(), luo.direction());
        float age = luo.age();
        // Both lines use the form with a width, colour and alpha for each end. The haze streak
        // narrows from 0.07 to 0 and fades to zero alpha at its rear point, and the shaft narrows
        // from 0.018 to 0.004.
        brush.line(brush.glow, l.at(0, 0, 0.3), l.at(0, 0, -2.2), 0.07, 0, HAZE, 0.35f, NIGHT, 0f);
        brush.line(brush.glow, l.at(0, 0, 0.5), l.at(0, 0, -1.8), 0.018, 0.004, STAR, 0.95f, MOON, 0.2f);
        // The four stars step back 0.55 each from 0.35, shrinking by 0.022 and losing 0.18 alpha
        // per step; the last sits at -1.3 with size 0.064 and alpha 0.46.
        for (int i = 0; i < 4; i++) {
            Vec3 star = l.at(0, 0, 0.35 - i * 0.55);
            brush.star(star, 0.13 - i * 0.022, STAR, i == 0 ? GOLD : HAZE, 1.0f - i * 0.18f,
                    age * 0.3 + i);
        }
        if (luo.guided()) {
            // guided marker: a lilac ring ahead of the tip with two side ticks
            Vec3 ring = l.at(0, 0, 1.4);
            // Both side ticks run from 0.14 to 0.32 along plus and minus the first billboard
            // vector, so each crosses the 0.22 ring.
            Vec3[] b = brush.billboard(ring);
            brush.circle(brush.glow, ring, b[0], b[1], 0.22, 0.01, LILAC, 0.7f);
            brush.line(brush.glow, ring.m_82549_(b[0].m_82490_(0.32)), ring.m_82549_(b[0].m_82490_(0.14)),
                    0.008, LILAC, 0.7f);
            brush.line(brush.glow, ring.m_82546_(b[0].m_82490_(0.32)), ring.m_82546_(b[0].m_82490_(0.14)),
                    0.008, LILAC, 0.7f);
        }
    }

    /**
     * Timeline in ticks of age: the bloom ring reaches its size over the first 3, the rays launch
     * at age 1 and finish by 8, fading runs from 5 to 16, and through t the core star shrinks to
     * zero size at 16.
     */
    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact luo) {
        float age = luo.age();
        Vec3 c = luo.position();
        Vec3[] b = brush.billboard(c);
        float t = age / 16f;
        // fade's argument is 0 at age 5 and 1 at age 16, so everything here dims across those
        // eleven ticks.
        float fade = 1.0f - YingJieBrush.smooth((age - 5) / 11f);
        // the bloom: two rings, four ticks and a shrinking core star
        double r = 0.9 * YingJieBrush.easeOutBack(age / 3f);
        brush.circle(brush.glow, c, b[0], b[1], r, 0.02, MOON, 0.9f * fade);
        brush.circle(brush.glow, c, b[0], b[1], r * 0.6, 0.01, GOLD, 0.7f * fade);
        for (int i = 0; i < 4; i++) {
            // i times π/2 gives the four directions along plus and minus b[0] and b[1]. Each tick
            // spans 0.75r to 1.3r, straddling the outer ring at r.
            Vec3 dir = b[0].m_82490_(Math.cos(i * Math.PI * 0.5)).m_82549_(b[1].m_82490_(Math.sin(i * Math.PI * 0.5)));
            brush.line(brush.glow, c.m_82549_(dir.m_82490_(r * 0.75)), c.m_82549_(dir.m_82490_(r * 1.3)),
                    0.012, MOON, 0.9f * fade);
        }
        brush.star(c, 0.35 * (1f - t), STAR, GOLD, fade, age * 0.1);
        // six rays flying outward, each ending in a bent star pair
        float leap = YingJieBrush.easeOut((age - 1f) / 7f);
        if (leap > 0f) {
            for (int i = 0; i < 6; i++) {
                // Rays start 60 degrees apart and each is rotated further by a per-index hash of
                // the seed scaled by 0.6.
                double ang = (float) Math.PI * 2f * i / 6.0 + YingJieBrush.hash(luo.seed(), i) * 0.6;
                Vec3 dir = b[0].m_82490_(Math.cos(ang)).m_82549_(b[1].m_82490_(Math.sin(ang)));
                // The tip travels from 0.6 to 1.9 out as leap goes from 0 to 1. The ray's inner
                // end sits at 0.5 * leap, so at leap 1 the visible ray spans 0.5 to 1.9.
                Vec3 tip = c.m_82549_(dir.m_82490_(0.6 + leap * 1.3));
                // The tail starts at the tip and follows the ray direction passed through rotate
                // with b[2] and a signed hashed amount up to 0.6. Its length grows to 0.7 with
                // leap, giving each ray its bent second star.
                Vec3 tail = tip.m_82549_(YingJieBrush.rotate(dir, b[2],
                        0.6 * YingJieBrush.signedHash(luo.seed(), i + 9)).m_82490_(0.7 * leap));
                brush.line(brush.glow, c.m_82549_(dir.m_82490_(0.5 * leap)), tip, 0.01, MOON, 0.6f * fade);
                brush.line(brush.glow, tip, tail, 0.008, MOON, 0.45f * fade);
                brush.star(tip, 0.08, STAR, HAZE, fade, age * 0.2 + i);
                brush.star(tail, 0.05, STAR, HAZE, 0.7f * fade, age * 0.3 + i);
            }
        }
    }

    /**
     * Builds the domain over many ticks. The eased arguments cross zero at age 0 for the rim
     * rings, 4 for the spokes, 6 for the armillary, 10 for the moons, 16 for the rain and 20 for
     * the constellations, and a gold pulse follows every thirty ticks. closing fades everything
     * through fade, and late raises the intensity near the end.
     */
    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie jie) {
        float age = jie.age();
        float closing = jie.closing();
        // The factor 1.2 lets the fade finish before closing itself reaches 1; at closing 0.5 the
        // smooth argument is 0.6.
        float fade = 1.0f - YingJieBrush.smooth(closing * 1.2f);
        // Both conditions must hold, so while closing is below 1 the frame keeps drawing even when
        // fade has dropped near zero.
        if (fade <= 0.003f && closing >= 1) return;
        // The centre is lifted 0.05 so the disc and rings sit just above the ground point.
        Vec3 c = jie.center().m_82520_(0, 0.05, 0);
        long seed = jie.seed();
        // late stays at 0 until progress reaches 2/3 and then climbs linearly to 1 at progress 1.
        // For example, progress 0.8 gives 0.4. It scales the rain count, the constellation alpha
        // and the armillary alpha.
        float late = jie.progress() > 2f / 3f ? (jie.progress() - 2f / 3f) * 3f : 0f;
        boolean near = jie.distance() < 56; // the far-off detail is skipped beyond this distance

        // growth reaches 1 after 16 ticks and sets the arc length of each rim ring. Each circle
        // below runs from angle 0 to 2π times growth, so at growth 0.5 the rings are half closed.
        float growth = YingJieBrush.easeOut(age / 16f);
        // spin slowly turns the spokes, the constellations and the tilted gold ring; at age 200 it
        // is 0.6 radians.
        double spin = age * 0.003;
        // the field: dark disc with rim rings drawn out as it grows
        brush.groundDisc(brush.matter, c, DOMAIN_RADIUS + 0.3, NIGHT,
                0.26f * fade * growth, 0.08f * fade * growth);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS,
                0.04, 0, (float) Math.PI * 2f * growth, MOON, 0.8f * fade);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS - 1.3,
                0.025, 0, (float) Math.PI * 2f * growth, MOON, 0.6f * fade);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, DOMAIN_RADIUS - 1.55,
                0.015, 0, (float) Math.PI * 2f * growth, GOLD, 0.5f * fade);
        // inner ring
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, 3.2, 0.02, 0, (float) Math.PI * 2f * growth,
                HAZE, 0.6f * fade);
        // twelve spokes appearing one per tick, each with a rim star and five rim ticks
        for (int i = 0; i < 12; i++) {
            // Spoke i starts once age passes 4 + i, and its smooth argument reaches 1 five ticks
            // later, so spoke 11 is fully drawn by age 20.
            float draw = YingJieBrush.smooth((age - 4f - i) / 5f) * fade;
            if (draw <= 0) continue;
            double ang = spin + (float) Math.PI * 2f * i / 12.0;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Spokes run from the inner ring at radius 3.2 out to the rim.
            brush.line(brush.glow, c.m_82549_(dir.m_82490_(3.2)), c.m_82549_(dir.m_82490_(DOMAIN_RADIUS)),
                    0.015, MOON, 0.35f * draw);
            // the star sits halfway between spokes, just inside the rim
            double ma = ang + 0.2617993877991494;
            Vec3 mdir = new Vec3(Math.cos(ma), 0, Math.sin(ma));
            // Every third star (i = 0, 3, 6, 9) takes the gold accent; each is lifted 0.03 and
            // sits 0.65 inside the rim.
            brush.star(c.m_82549_(mdir.m_82490_(DOMAIN_RADIUS - 0.65)).m_82520_(0, 0.03, 0),
                    0.14, STAR, i % 3 == 0 ? GOLD : HAZE,
                    draw * (0.7f + 0.3f * Mth.m_14031_(age * 0.1f + i)), age * 0.02 + i);
            // short ticks on the rim between this spoke and the next
            for (int f = 1; f < 6; f++) {
                // The five ticks split the π/6 gap after this spoke into sixths, placing them 5,
                // 10, 15, 20 and 25 degrees past it.
                double fa = ang + Math.PI / 6 * f / 6.0;
                Vec3 fd = new Vec3(Math.cos(fa), 0, Math.sin(fa));
                brush.line(brush.glow, c.m_82549_(fd.m_82490_(DOMAIN_RADIUS - 0.18)),
                        c.m_82549_(fd.m_82490_(DOMAIN_RADIUS)), 0.01, MOON, 0.5f * draw);
            }
        }
        // a tilted gold ring turning over the field
        brush.circle(brush.glow, c.m_82520_(0, 0.04, 0), YingJieBrush.X, YingJieBrush.Z.m_82490_(0.62),
                5.6, 0.02, spin * 3, spin * 3 + (float) Math.PI * 2f * growth, GOLD, 0.45f * fade);

        // eight moons in phases orbiting above the field
        float keep = YingJieBrush.smooth((age - 10f) / 14f) * fade;
        // keep stays at zero until age 10 and is full by 24; while it is zero the whole moon ring,
        // its orbit circle included, is skipped.
        if (keep > 0) {
            for (int i = 0; i < 8; i++) {
                // The negative age term sends the moons around against spin. They sit 45 degrees
                // apart on a 7.4 radius, and each bobs 0.15 in height with its own phase.
                double ang = -age * 0.005 + (float) Math.PI * 2f * i / 8.0;
                Vec3 p = c.m_82520_(Math.cos(ang) * 7.4, 2.6 + Math.sin(age * 0.04 + i) * 0.15,
                        Math.sin(ang) * 7.4);
                Vec3[] b = brush.billboard(p); // face the camera
                // thin is 1.0 at i = 0, about 0.74 at i = 2 and 0.12 at i = 4, rising again for i
                // = 5 to 7. Passed as horns, it sets the band width. i = 4 is forced to 1.0, so
                // that moon is a filled half-disc.
                double thin = 0.12 + 0.88 * Math.abs(Math.cos(Math.PI * (i / 8.0))); // phase width
                // Moons 4 to 7 get flip π, which mirrors them so they bulge the opposite way from
                // moons 0 to 3.
                crescent(brush, p, b[0], b[1], 0.42, i == 4 ? 1.0 : thin,
                        i >= 4 ? Math.PI : 0.0, MOON, 0.85f * keep);
            }
            // the orbit they travel on
            brush.circle(brush.glow, c.m_82520_(0, 2.6, 0), YingJieBrush.X, YingJieBrush.Z,
                    7.4, 0.012, HAZE, 0.3f * keep);
        }
        // five constellations overhead, appearing one after another
        if (near) {
            // Each constellation's angle comes from hash 100 + i of the seed and its height from
            // hash 110 + i, and it uses seed + i so each has its own star layout.
            for (int i = 0; i < 5; i++) {
                double ang = YingJieBrush.hash(seed, 100 + i) * ((float) Math.PI * 2f) + spin;
                Vec3 cc = c.m_82520_(Math.cos(ang) * 5, 6.2 + YingJieBrush.hash(seed, 110 + i) * 1.5,
                        Math.sin(ang) * 5);
                // The right vector (-sin ang, 0, cos ang) is at right angles to the radial
                // direction (cos ang, 0, sin ang), so each constellation stands in a vertical
                // plane tangent to the radius-5 circle. Reveal starts at age 20 + 4i and takes ten
                // ticks.
                constellation(brush, cc, new Vec3(-Math.sin(ang), 0, Math.cos(ang)), YingJieBrush.UP,
                        1.4, seed + i, YingJieBrush.smooth((age - 20f - i * 4f) / 10f),
                        (0.6f + 0.4f * late) * fade, age);
            }
        }
        // the armillary centerpiece
        float grow = YingJieBrush.easeOutBack((age - 6f) / 12f);
        // grow's argument is 0 at age 6 and 1 at age 18; the min caps the radius at 1.1 if the
        // ease goes above 1.
        if (grow > 0f) {
            armillary(brush, c.m_82520_(0, 1.6, 0), 1.1 * Math.min(1.0, grow), age,
                    fade * (0.8f + 0.2f * late));
        }

        // every thirty ticks a gold pulse ring expands from the inner ring to the rim
        int pulse = (int) (age / 30f);
        // pulseAge is age modulo 30. Because pulse must be at least 1, the first ring appears at
        // age 30, and each lasts 16 ticks; at age 40 pulseAge is 10, so the ring is 62.5% through
        // its life.
        float pulseAge = age - pulse * 30f;
        // The duration check stops pulse rings from being drawn once age passes the frame's
        // duration.
        if (pulse >= 1 && pulseAge < 16f && age <= jie.duration()) {
            // dir is the pulse's linear life fraction. rise eases the radius from the inner ring
            // at 3.2 out to the rim, while alpha falls linearly with 1 - dir.
            float dir = pulseAge / 16f, rise = YingJieBrush.easeOut(dir);
            brush.circle(brush.glow, c.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                    3.2 + (DOMAIN_RADIUS - 3.2) * rise, 0.05, GOLD, 0.55f * (1f - dir) * fade);
        }
        // falling star streaks, each on its own seeded period, slanted in one shared direction
        float rain = YingJieBrush.smooth((age - 16f) / 12f) * fade;
        // Rain needs age past 16 and the near check, and it reaches full strength by age 28.
        if (rain > 0f && near) {
            // One hashed slant is shared by every streak, giving a downward direction with a
            // horizontal lean of 0.55 before normalising.
            double slant = YingJieBrush.hash(seed, 299) * ((float) Math.PI * 2f);
            Vec3 line = new Vec3(Math.cos(slant) * 0.55, -1, Math.sin(slant) * 0.55).m_82541_();
            // The count ranges from 7 streaks at late 0 up to 12 at late 1.
            int ranks = 7 + Math.round(5f * late);
            for (int i = 0; i < ranks; i++) {
                // Each streak i has its own period, 26 plus up to 22 ticks from a hash, and a
                // hashed phase offset, so the streaks don't fall together.
                float fall = 26f + YingJieBrush.hash(seed, 300 + i) * 22f;
                float phase = age + YingJieBrush.hash(seed, 310 + i) * fall;
                // which counts completed periods, and t is the fraction through the current one; a
                // streak shows only in the first 42% of each period. With fall 30 and phase 75,
                // which is 2 and t is 0.5, so that streak is skipped this frame.
                int which = (int) (phase / fall);
                float t = (phase - which * fall) / fall;
                if (t > 0.42f) continue;
                // The per-fall seed mixes i and which, so each new period drops a streak at a
                // fresh hashed spot.
                long rs = seed + i * 31L + which * 977L;
                // For uniform hash values, taking the square root spreads landing points evenly
                // over the disc's area rather than bunching them near the centre; the radius stays
                // 1 inside the rim.
                double rr = Math.sqrt(YingJieBrush.hash(rs, 1)) * (DOMAIN_RADIUS - 1.0);
                double ra = YingJieBrush.hash(rs, 2) * ((float) Math.PI * 2f);
                // The start is 9 to 12 above the centre. The point begins 3 units back up the line
                // and travels 7.5 units along it as t goes from 0 to 0.42.
                Vec3 p = c.m_82520_(Math.cos(ra) * rr, 9.0 + YingJieBrush.hash(rs, 3) * 3.0,
                        Math.sin(ra) * rr)
                        .m_82546_(line.m_82490_(3.0)).m_82549_(line.m_82490_(7.5 * YingJieBrush.easeOut(t / 0.42f)));
                double len = 1.6 + YingJieBrush.hash(rs, 4) * 1.4;
                // Streaks whose index is divisible by 4 keep full strength and get a gold sprite;
                // the others are scaled to 0.75 with a star-white sprite.
                float a = rain * Mth.m_14031_((float) Math.PI * (t / 0.42f)) * (i % 4 == 0 ? 1f : 0.75f);
                // the streak fades from its tail to its head
                brush.line(brush.glow, p.m_82546_(line.m_82490_(len)), p, 0.0, 0.035, HAZE,
                        0f, STAR, a);
                brush.sprite(brush.glow, p, 0.12, i % 4 == 0 ? GOLD : STAR, a);
            }
        }
    }

    /**
     * Steps 0 and 1 share the crescent sweep with mirrored settings, step 2 is the thrust, and
     * every other step value goes to the finisher. The main motions are done by p 0.3, and fade
     * runs from p 0.45 to 1.
     */
    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo combo) {
        float p = combo.progress();
        Vec3 dir = combo.forward();
        Vec3 rt = YingJieBrush.right(dir);
        float fade = 1f - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        float swing = YingJieBrush.easeOut(p / 0.3f);
        long seed = combo.seed();
        switch (combo.step()) {
            case 0, 1 -> {
                // sweeping crescent arc, mirrored on the second step, with stars along it
                boolean right = combo.step() == 1;
                // Step 1 sits lower (1.0 against 1.25) and wider (2.9 against 2.5), with the
                // opposite slant and swapped start and end angles, so it sweeps the other way.
                Vec3 center = combo.origin().m_82520_(0, right ? 1 : 1.25, 0)
                        .m_82549_(dir.m_82490_(0.2));
                double radius = right ? 2.9 : 2.5;
                double slant = right ? -0.3 : 0.45;
                double start = right ? -1.3 : 1.25;
                double end = right ? 1.35 : -1.25;
                // swing and swing - 0.55 are passed as the two progress values, so they advance
                // together 0.55 apart; 24 is the segment count.
                YingJieShapes.crescent(brush, brush.glow, center, dir, rt, YingJieBrush.UP,
                        radius, slant, start, end, swing, swing - 0.55f,
                        0.12, MOON, HAZE, 0.6f * fade, 24);
                int ticks = 5;
                Vec3 prev = null;
                for (int i = 0; i < ticks; i++) {
                    // Stars sit at the middles of five equal slices, u = 0.1, 0.3, 0.5, 0.7 and
                    // 0.9. Each appears once swing passes its u, and since u only rises, the loop
                    // stops at the first star not yet reached.
                    float u = (i + 0.5f) / ticks;
                    if (u > swing) break;
                    Vec3 pt = YingJieShapes.flatArcPoint(center, dir, rt, YingJieBrush.UP,
                            Mth.m_14139_(u, start, end), radius + YingJieBrush.signedHash(seed, i) * 0.25,
                            slant).m_82520_(0, YingJieBrush.signedHash(seed, i + 7) * 0.25, 0);
                    // The middle star, i = 2 at u 0.5, carries the gold accent.
                    brush.star(pt, 0.12, STAR, i == 2 ? GOLD : HAZE, fade, p * 4.0 + i);
                    if (prev != null) brush.line(brush.glow, prev, pt, 0.01, MOON, 0.55f * fade);
                    prev = pt;
                }
            }
            case 2 -> {
                // thrust: a line drawn forward to the reach, with side stars appearing as it passes
                Vec3 m = combo.origin().m_82520_(0, 1.1, 0).m_82549_(dir.m_82490_(0.5));
                // The reach is floored at 0.8, so a very short or zero reach still draws a visible
                // thrust.
                Vec3 end = m.m_82549_(dir.m_82490_(Math.max(0.8, combo.reach())));
                // writing reaches 1 at p 0.2.
                float writing = YingJieBrush.easeOut(p / 0.2f);
                Vec3 drawn = m.m_165921_(end, writing);
                brush.line(brush.glow, m, drawn,
                        0.01, 0.05, HAZE, 0f, STAR, 0.9f * fade);
                for (int i = 0; i < 4; i++) {
                    Vec3 star = m.m_165921_(end, (i + 1) / 4.0)
                            .m_82549_(rt.m_82490_(YingJieBrush.signedHash(seed, i) * 0.3))
                            .m_82520_(0, YingJieBrush.signedHash(seed, i + 3) * 0.3, 0);
                    // The four side stars sit at quarter points of the line, and each is shown
                    // only after writing passes its fraction; at writing 0.6 the first two appear.
                    if (((i + 1) / 4f) > writing) break;
                    brush.star(star, 0.1, STAR, HAZE, fade, i);
                    brush.line(brush.glow, m.m_165921_(end, (i + 1) / 4.0), star, 0.006, MOON, 0.5f * fade);
                }
                // the head of the line
                brush.star(drawn, 0.3, STAR, GOLD, fade, p * 5.0);
            }
            default -> {
                // finisher: a large crescent rising overhead
                Vec3 top = combo.origin().m_82549_(dir.m_82490_(3.2)).m_82520_(0, 2.2, 0);
                float bloom = YingJieBrush.easeOutBack(p / 0.25f);
                Vec3 at = top.m_82520_(0, -0.6 * (1f - Math.min(1f, bloom)), 0);
                crescent(brush, at, rt, YingJieBrush.UP, 1.8 * Math.min(1f, bloom), 0.32,
                        -Math.PI / 2, MOON, 0.9f * fade);
                // a star falling from high up onto the landing point
                Vec3 land = combo.origin().m_82549_(dir.m_82490_(3.6)).m_82520_(0, 0.06, 0);
                // lift's argument runs from 0 at p 0.15 to 1 at p 0.27.
                float lift = YingJieBrush.smooth((p - 0.15f) / 0.12f);
                if (lift > 0f) {
                    Vec3 apex = land.m_82549_(dir.m_82490_(-1.5)).m_82520_(0, 7.0, 0);
                    Vec3 head = apex.m_165921_(land, lift);
                    // The trail's rear point lags the head by 0.4 of the path and is clamped at
                    // the apex, so early in the fall the line starts from the apex.
                    brush.line(brush.glow, apex.m_165921_(land, Math.max(0f, lift - 0.4f)), head,
                            0, 0.08, HAZE, 0f, STAR, fade);
                    brush.star(head, 0.3, STAR, GOLD, fade, p * 5.0);
                }
                // The impact part waits for lift to reach 1; burst then runs from 0 at p 0.27 to 1
                // at p 1.
                if (lift >= 1f) {
                    float burst = (p - 0.27f) / 0.73f;
                    // impact: two expanding ground rings
                    brush.circle(brush.glow, land, YingJieBrush.X, YingJieBrush.Z,
                            0.4 + 3.6 * YingJieBrush.easeOut(burst), 0.05, MOON, 0.8f * fade);
                    brush.circle(brush.glow, land, YingJieBrush.X, YingJieBrush.Z,
                            0.3 + 2.4 * YingJieBrush.easeOut(burst), 0.02, GOLD, 0.7f * fade);
                    // three constellations forming in a staggered sequence
                    Vec3 formed = combo.origin().m_82549_(dir.m_82490_(2.6)).m_82520_(0, 1.6, 0);
                    // The three constellations use seed, seed + 1 and seed + 2, and their reveal
                    // arguments are offset by 0.3 each. burst * 3 ends the first ramp at burst
                    // 1/3, and the second and third start when the first is 0.3 and 0.6 of the way
                    // through its ramp.
                    constellation(brush, formed.m_82549_(rt.m_82490_(-1.4)).m_82520_(0, 0.5, 0),
                            rt, YingJieBrush.UP, 1.0, seed,
                            YingJieBrush.smooth(burst * 3f), 0.8f * fade, p * 20f);
                    constellation(brush, formed.m_82549_(rt.m_82490_(1.3)).m_82520_(0, 0.9, 0),
                            rt, YingJieBrush.UP, 0.9, seed + 1,
                            YingJieBrush.smooth(burst * 3f - 0.3f), 0.8f * fade, p * 20f);
                    constellation(brush, formed.m_82520_(0, -0.3, 0),
                            rt, YingJieBrush.UP, 1.1, seed + 2,
                            YingJieBrush.smooth(burst * 3f - 0.6f), 0.8f * fade, p * 20f);
                }
            }
        }
    }

    /**
     * A short timed flourish: the crescent settles within 2.5 ticks, the side stars move from age
     * 1.5 to 6.5, fading runs from age 6 to 13, and the gold star appears from age 5 to 8.
     */
    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa gefa) {
        float age = gefa.age();
        Vec3 dir = gefa.forward();
        Vec3 rt = YingJieBrush.right(dir);
        // The centre is 0.75 ahead of the feet at height 1.1.
        Vec3 c = gefa.feet().m_82549_(dir.m_82490_(0.75)).m_82520_(0, 1.1, 0);
        float arc = YingJieBrush.easeOutBack(age / 2.5f);
        float fade = 1f - YingJieBrush.smooth((age - 6f) / 7f);
        // a single crescent rising into place
        crescent(brush, c.m_82520_(0, -0.4 * (1 - Math.min(1f, arc)), 0), rt,
                YingJieBrush.UP, 0.95, 0.2, 3 * Math.PI / 2, MOON, 0.65f * fade);
        // two stars sweeping from the sides down to below the center
        float leave = YingJieBrush.smooth((age - 1.5f) / 5f);
        for (int side = -1; side <= 1; side += 2) {
            // At leave 0 both stars sit 0.95 straight below the centre. At leave 1 the sine term
            // is 0 and the cosine term is 1, so they end 0.95 out to either side at centre height,
            // tracing a quarter circle of radius 0.95.
            double sweep = Math.cos(Math.PI / 2 * (1.0 - leave)) * 0.95 * side;
            Vec3 tip = c.m_82549_(rt.m_82490_(sweep))
                    .m_82549_(YingJieBrush.UP.m_82490_(-Math.sin(Math.PI / 2 * (1.0 - leave)) * 0.95));
            // The side stars dim to half alpha as leave reaches 1.
            brush.star(tip, 0.12, STAR, HAZE, fade * (1f - leave * 0.5f), age);
        }
        // and a gold star appearing above
        brush.star(c.m_82520_(0, 1.25, 0), 0.1, STAR, GOLD,
                YingJieBrush.smooth((age - 5f) / 3f) * fade + 0f, age * 0.4);
    }

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers flowers) {
        // crowned lifts the group from 2.35 to 2.9 above the feet, widens the orbit from 0.45 to
        // 0.72, enlarges the stars and adds the two rings.
        boolean crown = flowers.crowned();
        float time = flowers.time();
        Vec3 base = flowers.feet().m_82520_(0, crown ? 2.9 : 2.35, 0);
        // up to three stars circling above the head, one per set mask bit
        for (int i = 0; i < 3; i++) {
            // Bit i of the mask controls star i, so mask 5 shows stars 0 and 2. The stars keep
            // fixed 120-degree slots even when one is absent.
            if ((flowers.mask() & (1 << i)) == 0) continue;
            double ang = time * 0.025 + i * (float) Math.PI * 2f / 3.0;
            double rad = crown ? 0.72 : 0.45;
            Vec3 p = base.m_82520_(Math.cos(ang) * rad, Math.sin(time * 0.07 + i) * 0.06, Math.sin(ang) * rad);
            brush.star(p, crown ? 0.2 : 0.15, STAR, i == 1 ? GOLD : HAZE, 0.95f, time * 0.05 + i);
        }
        if (crown) {
            brush.circle(brush.glow, base, YingJieBrush.X, YingJieBrush.Z, 0.72, 0.01, MOON, 0.5f);
            // The second ring's second axis is Z scaled by 0.5 plus UP scaled by 0.3, normalised,
            // which tips that ring out of the horizontal.
            brush.circle(brush.glow, base.m_82520_(0, 0.15, 0), YingJieBrush.X,
                    YingJieBrush.Z.m_82490_(0.5).m_82549_(YingJieBrush.UP.m_82490_(0.3)).m_82541_(), 1.0, 0.01, GOLD, 0.45f);
        }
    }

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear spear) {
        float age = spear.age();
        // tip holds the int that HeritageFamily.qiColor returns for the spear's qi colour, and it
        // is used as a star's accent colour.
        int tip = HeritageFamily.qiColor(spear.qiColor());
        // In flight the method returns after the streak, so none of the planted visuals are drawn.
        if (!spear.embedded()) {
            // in flight: a bright streak with a star at its head
            YingJieShapes.Local l = YingJieShapes.Local.along(spear.position(), spear.direction());
            brush.line(brush.glow, l.at(0, 0, 1.2), l.at(0, 0, -2.6), 0.02, 0, STAR, 0.95f, HAZE, 0f);
            brush.star(l.at(0, 0, 1.2), 0.25, STAR, GOLD, 1f, age * 0.2);
            brush.star(l.at(0, 0, 0.2), 0.12, STAR, tip, 0.9f, age * 0.3);
            return;
        }
        // Flooring y and adding 0.05 puts the planted base at the floor of the block holding the
        // spear's position, whatever depth it is embedded at.
        Vec3 base = new Vec3(spear.position().f_82479_, Math.floor(spear.position().f_82480_) + 0.05,
                spear.position().f_82481_);
        // planted: an upright shaft topped by a star and a small armillary, with a ground ring
        Vec3 tip3 = base.m_82520_(0, 2.6, 0);
        brush.line(brush.glow, base, tip3, 0.02, 0.008, MOON, 0.8f, STAR, 0.9f);
        brush.star(tip3, 0.3, STAR, tip, 1f, age * 0.05);
        armillary(brush, tip3, 0.42, age, 0.85f);
        brush.circle(brush.glow, base, YingJieBrush.X, YingJieBrush.Z, 0.7, 0.015, MOON, 0.6f);
        // The eight ground ticks start at 0.55; even ones reach 0.95 and odd ones 0.8, alternating
        // long and short across the 0.7 ring.
        for (int i = 0; i < 8; i++) {
            double ang = (float) Math.PI * 2f * i / 8.0;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            brush.line(brush.glow, base.m_82549_(dir.m_82490_(0.55)),
                    base.m_82549_(dir.m_82490_(i % 2 == 0 ? 0.95 : 0.8)), 0.01, MOON, 0.6f);
        }
    }

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain domain) {
        float time = domain.time();
        // rimOrder supplies indices into nodes in the order the rim is walked; the modulo on i + 1
        // closes the loop back to the first node.
        int[] ring = HeritageFamily.rimOrder(domain);
        List<Vec3> ends = domain.nodes();
        for (int i = 0; i < ring.length; i++) {
            // The rim is repeated 2.6 above the nodes, with three stars at the quarter points of
            // each edge, jittered vertically by up to 0.3 from a hash of the seed plus the edge
            // index.
            Vec3 a = ends.get(ring[i]).m_82520_(0, 2.6, 0);
            Vec3 bb = ends.get(ring[(i + 1) % ring.length]).m_82520_(0, 2.6, 0);
            brush.line(brush.glow, a, bb, 0.018, MOON, 0.55f);
            // stars along each edge
            for (int j = 1; j < 4; j++) {
                Vec3 f = a.m_165921_(bb, j / 4.0).m_82520_(0,
                        YingJieBrush.signedHash(domain.seed() + i, j) * 0.3, 0);
                brush.star(f, 0.06, STAR, HAZE, 0.6f + 0.3f * Mth.m_14031_(time * 0.1f + j + i), time * 0.02);
            }
        }
        // a gold arc spanning the domain above its centroid
        Vec3 ctr = domain.centroid();
        // The arc spans at least 3 to either side, even for a small domain.
        double reach = Math.max(3.0, domain.radius());
        Vec3 last = null;
        for (int i = 0; i <= 24; i++) {
            double u = i / 24.0;
            // As u goes from 0 to 1, x sweeps from -reach to +reach and z from -0.2 to +0.2 reach,
            // while height peaks at u 0.5; with reach 4 the top is 3 + 1.8 = 4.8 above the
            // centroid.
            Vec3 pt = ctr.m_82520_((u - 0.5) * 2 * reach, 3.0 + Math.sin(Math.PI * u) * reach * 0.45,
                    (u - 0.5) * reach * 0.4);
            // Alpha scales with sin(πu), so segments fade to nothing at both ends of the arc.
            if (last != null) brush.line(brush.glow, last, pt, 0.012, GOLD, 0.22f * (float) Math.sin(Math.PI * u));
            last = pt;
        }
        // ground-level stars along the rim, only visible near the owner
        Vec3 owner = domain.owner();
        for (int i = 0; i < ring.length; i++) {
            Vec3 a = ends.get(ring[i]);
            Vec3 span = ends.get(ring[(i + 1) % ring.length]).m_82546_(a);
            // Points are spaced about 0.6 apart, with at least two steps. An edge 3 long gives 5
            // steps and 6 points, endpoints included, so each corner gets a star from both edges
            // that meet there.
            int steps = Math.max(2, (int) (span.m_82553_() / 0.6));
            for (int s = 0; s <= steps; s++) {
                Vec3 pt = a.m_82549_(span.m_82490_((double) s / steps));
                double dx = pt.f_82479_ - owner.f_82479_, dz = pt.f_82481_ - owner.f_82481_;
                // The smooth argument is 0 at 1.5 blocks of horizontal distance from the owner and
                // 1 at 5.5, so rim stars show only around the owner's position.
                float vis = 1f - YingJieBrush.smooth((float) ((Math.sqrt(dx * dx + dz * dz) - 1.5) / 4.0));
                if (vis <= 0.02f) continue;
                // The star height comes from flooring y - 0.2 and adding 1.3, tying it to the
                // block level just under the point.
                brush.star(new Vec3(pt.f_82479_, Math.floor(pt.f_82480_ - 0.2) + 1.3, pt.f_82481_),
                        0.05, STAR, HAZE, 0.8f * vis, s);
            }
        }
    }

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike strike) {
        float p = strike.progress();
        float fade = 1f - YingJieBrush.smooth((p - 0.4f) / 0.6f);
        if (strike.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            // domain formed: an expanding ground ring, a star at the end point and a line to it
            double size = 0.6 * (1f - p * 0.5f);
            Vec3 radius = strike.start();
            brush.circle(brush.glow, radius, YingJieBrush.X, YingJieBrush.Z,
                    1.0 + 7.0 * YingJieBrush.easeOut(p), 0.06, MOON, 0.8f * fade);
            brush.star(strike.end(), size, STAR, GOLD, fade, p * 3.0);
            brush.line(brush.glow, radius, strike.end(), 0.02, 0.004, MOON, 0.6f * fade, STAR, 0.8f * fade);
            return;
        }
        // a streak travelling from start to end, then an impact ring
        float write = YingJieBrush.easeOut(p / 0.3f);
        Vec3 drawn = strike.start().m_165921_(strike.end(), write);
        brush.line(brush.glow, strike.start().m_165921_(drawn, 0.5), drawn, 0.0, 0.06, HAZE, 0f, STAR, fade);
        brush.star(drawn, 0.25, STAR, GOLD, fade, p * 4.0);
        // The impact ring starts once the head arrives at p 0.3 and grows from radius 0.3 to 1.9
        // by p 1.
        if (p > 0.3f) {
            brush.circle(brush.glow, strike.end().m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                    0.3 + 1.6 * YingJieBrush.easeOut((p - 0.3f) / 0.7f), 0.03, MOON, 0.8f * fade);
        }
    }

    /**
     * Screen-space HUD: three flower stars 22 units apart, joined by lines when crowned, a fan of
     * five qi dots below and a mode label. All shapes go through one HudPainter batch, which is
     * ended before the label text is drawn.
     */
    @Override
    public void qiHud(GuiGraphics graphics, YingJieFrames.QiHud hud) {
        Font font = Minecraft.m_91087_().f_91062_;
        float x = hud.centerX();
        float top = hud.top() + 10f;

        HudPainter back = HudPainter.begin(graphics, true);
        for (int i = 0; i < 3; i++) {
            // Bit i of flowerMask lights star i; an unlit star is drawn as a smaller dim star
            // instead.
            boolean lit = (hud.flowerMask() & (1 << i)) != 0;
            float fx = x + (i - 1) * 22f, y = top;
            // sway changes only the size of the large lit star, offset by 2 per star so the three
            // are out of step.
            float sway = 1f + 0.08f * Mth.m_14031_(hud.time() * 0.12f + i * 2f);
            if (lit) {
                back.glow(fx, y, 10f, i == 1 ? GOLD : HAZE, 0.35f);
                back.star(fx, y, 4, 8f * sway, 1.6f, -Math.PI / 2, STAR, 0.95f);
                back.star(fx, y, 4, 4f, 1.0f, -Math.PI / 4, STAR, 0.6f);
            } else {
                back.star(fx, y, 4, 5f, 1.2f, -Math.PI / 2, 0x55608A, 0.6f);
            }
        }
        // crowned: lines joining the three stars
        if (hud.crowned()) {
            back.line(x - 22f, top, x, top, 0.8f, MOON, 0.35f);
            back.line(x, top, x + 22f, top, 0.8f, MOON, 0.35f);
        }
        // five dots on an arc below, lit per qi
        float fanTop = top + 15f;
        // The fan's circle is centred 44 above fanTop with radius 46, so its lowest point is 2
        // below fanTop; the dots lie on this circle.
        back.ring(x, fanTop - 44f, 46f, 0.8f, 1.0707963267948966, 2.0707963267948966, 0x55608A, 0.6f);
        for (int i = 0; i < 5; i++) {
            // fiveQi lights all five dots whatever qiMask holds.
            boolean lit = hud.fiveQi() || (hud.qiMask() & (1 << i)) != 0;
            // Dots sit 0.2 radians apart around π/2. i = 2 is at π/2, straight below the circle's
            // centre at (x, fanTop + 2); with screen y growing downward, i = 0 lands to the left
            // and i = 4 to the right.
            double ang = Math.PI / 2 + (2 - i) * 0.2;
            float px = x + (float) Math.cos(ang) * 46f;
            float py = fanTop - 44f + (float) Math.sin(ang) * 46f;
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            if (lit) {
                back.glow(px, py, 5f, color, 0.45f);
                back.disc(px, py, 2.4f, color, 1f);
            } else {
                back.circle(px, py, 2.2f, 0.8f, 0x55608A, 0.7f);
            }
        }
        back.end();
        // a label for the current mode, if any
        String mode = hud.crowned() && hud.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : hud.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : hud.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        // Label precedence: both flags give three_five, then crowned alone, then fiveQi alone;
        // with neither, mode is null and no text is drawn.
        if (mode != null) {
            Component name = Component.m_237115_(mode);
            // The text is centred on x by subtracting half its measured width; 0xFFE6EEFF is MOON
            // with a fully opaque alpha byte in front.
            graphics.m_280614_(font, name, Math.round(x - font.m_92852_(name) / 2f), Math.round(fanTop + 8f),
                    0xFFE6EEFF, true);
        }
    }

    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun frame) {
        // f is built from the yaw. r takes f's z and x into a horizontal vector at right angles to
        // f's horizontal part and serves as the crescent's width axis.
        Vec3 f = Vec3.m_82498_(0, frame.yaw());
        Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
        float time = frame.time();
        // The base sits 0.45 against f and bobs by ±0.04 around 2.05 above the feet.
        Vec3 base = frame.feet().m_82549_(f.m_82490_(-0.45)).m_82520_(0, 2.05 + Math.sin(time * 0.04) * 0.04, 0);
        // a small crescent behind the head with four stars drifting around it
        crescent(brush, base, r, YingJieBrush.UP, 0.55, 0.3, 1.9207963267948966, MOON, 0.85f);
        for (int i = 0; i < 4; i++) {
            // The four stars share one slow angle, spaced 1.4 radians apart, and trace an ellipse
            // 0.95 wide along r and 0.5 tall, centred 0.2 below the base.
            double ang = time * 0.015 + i * 1.4;
            brush.star(base.m_82549_(r.m_82490_(Math.cos(ang) * 0.95)).m_82520_(0, Math.sin(ang) * 0.5 - 0.2, 0),
                    0.05, STAR, HAZE, 0.8f, time * 0.1 + i);
        }
    }

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse traverse) {
        List<Vec3> history = traverse.trail();
        // t = (i + 1) / size grows along the list, so later segments are wider and brighter; with
        // 5 entries the four segments get t 0.2, 0.4, 0.6 and 0.8. A list with fewer than two
        // entries draws no segments.
        for (int i = 0; i < history.size() - 1; i++) {
            float t = (i + 1f) / history.size();
            // thick soft line under a thin bright one, with scattered stars
            brush.line(brush.glow, history.get(i), history.get(i + 1), 0.1 * t, HAZE, 0.35f * t);
            brush.line(brush.glow, history.get(i), history.get(i + 1), 0.02 * t, STAR, 0.8f * t);
            if (i % 2 == 0) {
                // Only even indices get a star, jittered by up to 0.4 on each axis by hashes of
                // the index alone.
                brush.star(history.get(i).m_82520_(YingJieBrush.signedHash(i, 1) * 0.4,
                        YingJieBrush.signedHash(i, 2) * 0.4, YingJieBrush.signedHash(i, 3) * 0.4),
                        0.05, STAR, HAZE, t, i);
            }
        }
        // the central star, with one orbiting star per collected qi
        brush.star(traverse.center(), 0.4, STAR, GOLD, 1f, traverse.time() * 0.1);
        // One star per set bit of collectedMask, in five slots 72 degrees apart, orbiting 0.7 out
        // with a 0.3 vertical swing, each in its qi's colour.
        for (int i = 0; i < 5; i++) {
            if ((traverse.collectedMask() & (1 << i)) == 0) continue;
            double ang = traverse.time() * 0.25 + i * (float) Math.PI * 2f / 5.0;
            Vec3 p = traverse.center().m_82520_(Math.cos(ang) * 0.7, Math.sin(ang) * 0.3, Math.sin(ang) * 0.7);
            brush.star(p, 0.1, STAR, FiveQiDomain.QiColor.byId(i).rgb(), 0.95f, i);
        }
    }

    // =====================================================================================
    // daluo
    // =====================================================================================

    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo frame) {
        // Phases below 3 bloom in over twelve ticks of phaseAge. From phase 3 the state is
        // closing: bloom stays at 1 and rise climbs over fourteen ticks, so fade = 1 - rise
        // shrinks each radius toward its small floor while the central flare plays.
        Vec3 feet = frame.feet();
        float time = frame.time();
        boolean closing = frame.phase() >= 3;
        float rise = closing ? YingJieBrush.smooth(frame.phaseAge() / 14f) : 0f;
        float bloom = closing ? 1f : YingJieBrush.smooth(frame.phaseAge() / 12f);
        float fade = 1f - rise;
        boolean owner = frame.self();
        // The camera position drives the crescent's offset and the owner's close-range skipping
        // further down.
        Vec3 eye = brush.camera();

        Vec3 center = feet.m_82520_(0, 1.3, 0);
        // mark rises to 3.6 above the feet as bloom grows.
        Vec3 mark = feet.m_82520_(0, 3.6 * bloom, 0);
        // the crescent stands upright and is pushed slightly away from the camera
        Vec3[] basis = brush.upright(mark);
        Vec3 span = mark.m_82546_(eye);
        Vec3 fromEye = new Vec3(span.f_82479_, 0, span.f_82481_);
        // The offset is horizontal only. When the camera is almost straight above or below mark,
        // the horizontal part is near zero, so the fallback vector is used instead of normalising
        // it.
        Vec3 away = fromEye.m_82556_() < 1e-4 ? Vec3.f_82478_ : fromEye.m_82541_().m_82490_(0.6);
        // the crescent thins as the moon wanes
        double gap = (double) Mth.m_14179_(YingJieBrush.smooth(frame.wane()), 2.0f, 0.32f) * fade + 0.04;
        crescent(brush, mark.m_82549_(away), basis[0], basis[1],
                1.5, gap, 1.9707963267948965, MOON, 0.9f * bloom);
        brush.circle(brush.glow, mark.m_82549_(away), basis[0], basis[1], 1.5, 0.01, HAZE, 0.3f * bloom);

        // the armillary is hidden from its own owner
        if (!owner) armillary(brush, center, 1.4 * fade + 0.2, time, bloom);

        // ground ring with rotating ticks
        brush.circle(brush.glow, feet.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z,
                2.6 * fade + 0.2, 0.03, MOON, 0.6f * bloom);
        // The twelve ticks span 2.3 to 2.6 times fade plus small offsets and turn slowly with
        // time; as fade falls to 0, the ring and ticks shrink to radii of about 0.1 to 0.2.
        for (int i = 0; i < 12; i++) {
            double ang = time * 0.004 + (float) Math.PI * 2f * i / 12.0;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            brush.line(brush.glow, feet.m_82549_(dir.m_82490_(2.3 * fade + 0.1)).m_82520_(0, 0.06, 0),
                    feet.m_82549_(dir.m_82490_(2.6 * fade + 0.2)).m_82520_(0, 0.06, 0), 0.012, MOON, 0.5f * bloom);
        }

        // four orbiting constellations; for the owner, those too close to the camera are skipped
        for (int i = 0; i < 4; i++) {
            double ang = time * 0.012 + (float) Math.PI * 2f * i / 4.0;
            // Alternate constellations hang at 2.2 and 2.8, on a circle of radius 2.4 times fade.
            Vec3 hang = feet.m_82520_(Math.cos(ang) * 2.4 * fade, 2.2 + (i % 2) * 0.6, Math.sin(ang) * 2.4 * fade);
            // For the owner, a constellation whose centre is within 3 blocks of the camera
            // (squared distance under 9) is skipped.
            if (owner && hang.m_82557_(eye) < 9) continue;
            constellation(brush, hang, new Vec3(-Math.sin(ang), 0, Math.cos(ang)), YingJieBrush.UP,
                    0.8, frame.seed() + i, 1f, 0.8f * bloom * fade, time);
        }
        // five qi-coloured stars spiralling up around the body
        for (int i = 0; i < 5; i++) {
            double ang = -time * 0.02 + (float) Math.PI * 2f * i / 5.0;
            // The qi stars climb 0.4 per index from 0.5 to 2.1 and orbit at 1.2 times fade,
            // against the constellations' direction.
            Vec3 hang = feet.m_82520_(Math.cos(ang) * 1.2 * fade, 0.5 + i * 0.4, Math.sin(ang) * 1.2 * fade);
            // the owner doesn't see the ones right in front of the camera
            if (owner && hang.m_82557_(eye) < 2.2 * 2.2) continue;
            brush.star(hang, 0.1, STAR, FiveQiDomain.QiColor.byId(i).rgb(), 0.9f * bloom, time * 0.05 + i);
        }

        // closing: a central star flares while eight lines converge on it
        if (rise > 0f) {
            // The flare's size grows from 0.3 to 0.9 with rise.
            brush.star(center, 0.3 + rise * 0.6, STAR, GOLD, Mth.m_14031_((float) Math.PI * rise), time * 0.2);
            for (int i = 0; i < 8; i++) {
                double ang = (float) Math.PI * 2f * i / 8.0;
                // The eight start points lie on a radius-3 ring whose height follows sin(2 ang) by
                // up to 1.2, so it dips and rises twice around. Each line covers the stretch from
                // rise - 0.25 to rise on its way to the centre, a short dash moving inward that
                // fades as rise reaches 1.
                Vec3 p = center.m_82520_(Math.cos(ang) * 3.0, Math.sin(ang * 2) * 1.2, Math.sin(ang) * 3.0);
                Vec3 burst = p.m_165921_(center, rise);
                brush.line(brush.glow, p.m_165921_(center, Math.max(0f, rise - 0.25f)), burst, 0.015, MOON,
                        0.6f * (1f - rise));
            }
        }
    }

    /**
     * Picks a timeline by strike type, with p running from 0 to 1; fade is shared and starts at p
     * 0.45, and types without a case draw nothing.
     */
    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike strike) {
        float p = strike.progress();
        float fade = 1f - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        Vec3 dir = strike.end().m_82546_(strike.start());
        // A start and end under about 1e-4 apart (squared length below 1e-8) fall back to a
        // downward axis, so no direction is taken from a zero vector.
        Vec3 axis = dir.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : dir.m_82541_();
        switch (strike.type()) {
            case DIRECT -> {
                // three stars joined by lines, then a lance flying to the target
                Vec3 side = YingJieBrush.perpendicular(axis);
                Vec3 other = axis.m_82537_(side).m_82541_();
                for (int i = 0; i < 3; i++) {
                    // Star i fades in as p goes from 0.08i to 0.08i + 0.08, and all three fade out
                    // between p 0.4 and 0.6.
                    float when = YingJieBrush.smooth((p - i * 0.08f) / 0.08f) * (1f - YingJieBrush.smooth((p - 0.4f) / 0.2f));
                    // The stars sit at -0.4, 0 and +0.4 along side, and the middle one is raised
                    // 0.35 along other, forming a shallow triangle.
                    Vec3 star = strike.start().m_82549_(side.m_82490_((i - 1) * 0.4)).m_82549_(other.m_82490_(i == 1 ? 0.35 : 0));
                    brush.star(star, 0.08, STAR, HAZE, when, i);
                    // The line's start repeats star i - 1's position: side factor (i - 2) * 0.4,
                    // with the 0.35 offset only when i - 1 is the middle star.
                    if (i > 0) brush.line(brush.glow, strike.start().m_82549_(side.m_82490_((i - 2) * 0.4))
                            .m_82549_(other.m_82490_(i == 2 ? 0.35 : 0)), star, 0.006, MOON, 0.5f * when);
                }
                // The lance travels from p 0.25 to 0.65, with its tail 1.4 behind the head along
                // the axis.
                float lance = YingJieBrush.smooth((p - 0.25f) / 0.4f);
                if (lance > 0) {
                    Vec3 head = strike.start().m_165921_(strike.end(), lance);
                    brush.line(brush.glow, head.m_82546_(axis.m_82490_(1.4)), head, 0, 0.05, HAZE, 0f, STAR, fade);
                    brush.star(head, 0.16, STAR, GOLD, fade, p * 5.0);
                }
            }
            case CLOUD_RAIN -> {
                // The falling head reaches the end by p 0.7.
                Vec3 falling = strike.start().m_165921_(strike.end(), YingJieBrush.smooth(p / 0.7f));
                brush.line(brush.glow, falling.m_82546_(axis.m_82490_(1.1)), falling, 0, 0.04, HAZE, 0f, STAR, fade);
                brush.star(falling, 0.1, STAR, HAZE, fade, p * 5.0);
            }
            case TRIBULATION -> {
                Vec3 sky = strike.start();
                float charge = YingJieBrush.smooth(p / 0.2f);
                brush.star(sky, 0.5 * charge, STAR, GOLD, fade, p * 3.0);
                Vec3[] b = brush.billboard(sky);
                brush.circle(brush.glow, sky, b[0], b[1], 0.8 * charge, 0.02, GOLD, 0.8f * fade);
                // The bolt waits until p 0.3 and reaches a point one block below the end within
                // another 0.12 of progress, while the ground ring grows from 0.4 to 2.4 until p
                // 0.9.
                if (p > 0.3f) {
                    float fall = YingJieBrush.smooth((p - 0.3f) / 0.12f);
                    Vec3 hit = strike.end().m_82520_(0, -1, 0);
                    brush.line(brush.glow, sky, sky.m_165921_(hit, fall), 0.25, HAZE, 0.3f * fade);
                    brush.line(brush.glow, sky, sky.m_165921_(hit, fall), 0.05, STAR, 0.95f * fade);
                    brush.circle(brush.glow, hit.m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                            0.4 + 2.0 * YingJieBrush.easeOut((p - 0.3f) / 0.6f), 0.04, MOON, 0.8f * fade);
                }
            }
            case RETURN_TO_TRUTH -> {
                // a crescent shrinking into a growing star
                float shrink = YingJieBrush.smooth(p / 0.6f);
                Vec3[] b = brush.upright(strike.end());
                crescent(brush, strike.end(), b[0], b[1],
                        2.0 * (1 - shrink * 0.7), 0.5 * (1.0 - shrink) + 0.03, Math.PI / 2, MOON, fade);
                brush.star(strike.end(), 0.2 + shrink * 0.5, STAR, GOLD, fade * shrink, p * 4.0);
            }
            case TRAVERSE_DASH -> {
                // a line from start to end with stars left along the way
                Vec3 arrive = strike.start().m_165921_(strike.end(), YingJieBrush.easeOut(p / 0.8f));
                brush.line(brush.glow, strike.start(), arrive, 0.015, MOON, 0.7f * fade);
                for (int i = 0; i <= 4; i++) {
                    Vec3 print = strike.start().m_165921_(strike.end(), i / 4.0);
                    // Marks at quarter points appear once the head passes them, using the same
                    // eased value as the line; the head arrives at p 0.8.
                    if (i / 4f > YingJieBrush.easeOut(p / 0.8f)) break;
                    brush.star(print, 0.1, STAR, strike.color(), fade, i);
                }
            }
            case SPEAR_UPROOT -> {
                // the spear lifting out toward the end point, a shrinking armillary where it stood
                float lift = YingJieBrush.smooth((p - 0.15f) / 0.6f);
                Vec3 blade = strike.start().m_165921_(strike.end(), lift);
                brush.line(brush.glow, strike.start(), blade, 0.02, MOON, 0.7f * fade);
                brush.star(blade, 0.25, STAR, strike.color(), fade, p * 4.0);
                armillary(brush, strike.start().m_82520_(0, 0.6, 0), 0.5 * (1 - lift * 0.5), p * 40, fade);
            }
            default -> { }
        }
    }

    /**
     * Screen-space banner: the phase number selects the translation key, and two gradient
     * rectangles form a band with alpha 0 at its outer edges and 0.8 at the centre. A gold
     * underline with a star at each end frames the centred text.
     */
    @Override
    public void daluoHud(GuiGraphics graphics, YingJieFrames.DaluoHud frame) {
        Font font = Minecraft.m_91087_().f_91062_;
        // phase name on a fading band, underlined in gold, with a star at each end
        String key = "hud.fantasyweapons.ying_jie.daluo." + frame.phase();
        Component line = Component.m_237115_(key);
        float x = frame.centerX(), y = frame.top() + 4f;
        // half is half the text width plus 12, so the underline and stars reach 12 beyond the text
        // and the band another 10 beyond that.
        float half = font.m_92852_(line) / 2f + 12f;

        // The band is one batch begun with false and the stars another begun with true; each is
        // ended before the next begins and before the text is drawn.
        HudPainter mist = HudPainter.begin(graphics, false);
        mist.rectH(x - half - 10f, y - 3f, x, y + 12f, NIGHT, 0f, NIGHT, 0.8f);
        mist.rectH(x, y - 3f, x + half + 10f, y + 12f, NIGHT, 0.8f, NIGHT, 0.0f);
        mist.line(x - half, y + 12f, x + half, y + 12f, 0.8f, GOLD, 0.7f);
        mist.end();

        HudPainter turning = HudPainter.begin(graphics, true);
        turning.star(x - half + 2f, y + 4.5f, 4, 4f, 0.8f, -Math.PI / 2, STAR, 0.95f);
        turning.star(x + half - 2f, y + 4.5f, 4, 4f, 0.8f, -Math.PI / 2, STAR, 0.95f);
        turning.end();

        graphics.m_280614_(font, line, Math.round(x - font.m_92852_(line) / 2f), Math.round(y), 0xFFE6EEFF, false);
    }
}
