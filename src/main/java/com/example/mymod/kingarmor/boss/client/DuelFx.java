/*
 * Draws the duel effects for the frame from the event lists held by LegionArts. `draw` goes
 * through clashes, breaks, covering braces, heaves and vaults in that order, and each helper picks
 * its visible layers by comparing `time` with the record's own timestamps. Every layer goes to the
 * painter's glow or soot buffer through KingFxPainter, BladeLight and LegionArts. The helpers keep
 * no state between frames, so a record looks the same whenever the same `time` is passed in.
 * `ring` and `flat` are shared geometry helpers, and `curve` serves only the vault lance.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.ChampionArtTimeline;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class DuelFx {

    private static final float[] EDGE = BladeLight.EDGE;
    private static final float[] BODY = BladeLight.BODY;
    private static final float[] WHITE_GOLD = KingFxPainter.WHITE_GOLD;
    private static final float[] GOLD = KingFxPainter.ROYAL_GOLD;
    private static final float[] EMBER = KingFxPainter.EMBER;
    private static final float[] DUST = KingFxPainter.DUST;
    private static final float[] SCORCH = KingFxPainter.SCORCH;
    private static final float[] FOX_CORE = FoxArtsFx.CORE;
    private static final float[] FOX_AMBER = FoxArtsFx.AMBER;
    private static final float[] FOX_GOLD = FoxArtsFx.GOLD;

    private DuelFx() { }

    /**
     * Walks every event list on every call and leaves culling to each helper's time window. Braces
     * are drawn only when their `cover` flag is set.
     */
    static void draw(KingFxPainter p, ClientLevel level, double time, float pt) {
        for (LegionArts.Clash clash : LegionArts.CLASHES) {
            clash(p, clash, time);
        }
        for (LegionArts.Break b : LegionArts.BREAKS) {
            broken(p, level, b, time, pt);
        }
        for (LegionArts.Brace g : LegionArts.BRACES) {
            if (g.cover) {
                cover(p, level, g, time, pt);
            }
        }
        for (LegionArts.Heave h : LegionArts.HEAVES) {
            heave(p, h, time);
        }
        for (LegionArts.Vault v : LegionArts.VAULTS) {
            vault(p, level, v, time, pt);
        }
    }

    // Feathered ring in the plane spanned by cross and side; alpha peaks at the
    // radius and fades to zero at the inner and outer edges.
    private static void ring(KingFxPainter p, Vec3 center, Vec3 cross, Vec3 side, double radius,
            double thickness, float[] rgb, float alpha, int seg) {
        // Skips nearly invisible or degenerate rings. The inner edge is clamped at zero, so radius
        // 0.1 with thickness 0.24 gives inner 0 rather than -0.02.
        if (alpha <= 0.003F || radius <= 0.0) {
            return;
        }
        double inner = Math.max(0.0, radius - thickness / 2.0);
        double outer = radius + thickness / 2.0;
        // Each of the `seg` slices emits two quads that share the full-alpha vertices at `radius`.
        // One quad fades inward to the inner edge and the other fades outward to the outer edge.
        // With seg 40, each slice spans 2π/40, which is 9 degrees.
        for (int i = 0; i < seg; i++) {
            double a1 = i * 6.2831855F / seg;
            double a2 = (i + 1) * 6.2831855F / seg;
            Vec3 u1 = cross.m_82490_(Math.cos(a1)).m_82549_(side.m_82490_(Math.sin(a1)));
            Vec3 u2 = cross.m_82490_(Math.cos(a2)).m_82549_(side.m_82490_(Math.sin(a2)));
            p.vertex(p.glow, center.m_82549_(u1.m_82490_(inner)), rgb, 0.0F);
            p.vertex(p.glow, center.m_82549_(u1.m_82490_(radius)), rgb, alpha);
            p.vertex(p.glow, center.m_82549_(u2.m_82490_(radius)), rgb, alpha);
            p.vertex(p.glow, center.m_82549_(u2.m_82490_(inner)), rgb, 0.0F);
            p.vertex(p.glow, center.m_82549_(u1.m_82490_(radius)), rgb, alpha);
            p.vertex(p.glow, center.m_82549_(u1.m_82490_(outer)), rgb, 0.0F);
            p.vertex(p.glow, center.m_82549_(u2.m_82490_(outer)), rgb, 0.0F);
            p.vertex(p.glow, center.m_82549_(u2.m_82490_(radius)), rgb, alpha);
        }
    }

    /**
     * Zeroes the vertical component and normalizes the rest. A direction that is straight up or
     * zero falls back to (0,0,1), so callers always get a usable horizontal unit vector.
     */
    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        return f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
    }

    /**
     * Blends a, c and b with weights (1-t)², 2(1-t)t and t². This is a quadratic Bézier that
     * starts at a when t is 0, ends at b when t is 1, and bends toward the control point c.
     */
    private static Vec3 curve(Vec3 a, Vec3 c, Vec3 b, double t) {
        return a.m_82490_((1 - t) * (1 - t)).m_82549_(c.m_82490_(2 * (1 - t) * t))
                .m_82549_(b.m_82490_(t * t));
    }

    private static void clash(KingFxPainter p, LegionArts.Clash c, double time) {
        double tt = time - c.start;
        // A clash is drawn only while 0 ≤ tt ≤ 16. The dust ring's fade uses tt/16 and is the
        // longest-lived layer.
        if (tt < 0 || tt > 16) {
            return;
        }
        Vec3 along = flat(c.along);
        // (-z, 0, x) is the horizontal perpendicular of `along`. For example, along (1,0,0) gives
        // side (0,0,1).
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        if (tt < 5) {
            LegionArts.billboard(p, p.glow, c.at, 2.6 - 0.35 * tt, EDGE,
                    0.95F * LegionArts.fade(tt / 5.0), 0, 28);
            LegionArts.billboard(p, p.glow, c.at, 4.2 - 0.4 * tt, BODY,
                    0.30F * LegionArts.fade(tt / 5.0), 0, 28);
        }
        float amp = LegionArts.fade(tt / 11.2);
        double reach = 0.6 + 1.8 * ChampionArtTimeline.easeOut(tt / 2.5);
        for (int s = -1; s <= 1; s += 2) {
            // Both slashes add the same hash(c.seed) offset. The pair therefore stays a quarter
            // turn either side of one shared tilt, π/2 apart, in the side/up plane.
            double a = s * Math.PI * 0.25 + (LegionArts.hash(c.seed) - 0.5) * 0.4;
            Vec3 rim = side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a)));
            BladeLight.slash(p, c.at, rim, reach, amp);
        }
        ring(p, c.at, side, up, 0.3 + 2.4 * ChampionArtTimeline.easeOut(tt / 5.0), 0.24, WHITE_GOLD,
                0.7F * LegionArts.fade(tt / 8.0), 40);
        ring(p, c.at, side, up, 0.2 + 3.6 * ChampionArtTimeline.easeOut(tt / 8.0), 0.12, GOLD,
                0.45F * LegionArts.fade(tt / 11.0), 40);
        ring(p, c.at, side, along, 0.4 + 2.8 * ChampionArtTimeline.easeOut(tt / 6.0), 0.16, BODY,
                0.4F * LegionArts.fade(tt / 9.0), 36);
        BladeLight.sparks(p, c.at, c.seed, 40, 0.42, tt, 13);
        // Short streaks flying outward from the clash point.
        for (int i = 0; i < 10; i++) {
            // Even-numbered streaks point along `along` and odd ones point against it. Each streak
            // reads three hashes at seed + i*11 + 0..2, so no two streaks share inputs.
            Vec3 dir = along.m_82490_((i % 2 == 0 ? 1 : -1) * (0.35 + 0.4 * LegionArts.hash(c.seed + i * 11)))
                    .m_82549_(side.m_82490_((LegionArts.hash(c.seed + i * 11 + 1) - 0.5) * 0.5))
                    .m_82520_(0, (LegionArts.hash(c.seed + i * 11 + 2) - 0.3) * 0.5, 0);
            Vec3 to = c.at.m_82549_(dir.m_82490_(tt * 0.9));
            // The tail trails the head by 2.5 time units, so the streak first grows from the clash
            // point and then slides outward at constant length. At tt = 4 the head sits at 3.6·dir
            // and the tail at 1.35·dir.
            Vec3 from = c.at.m_82549_(dir.m_82490_(Math.max(0, tt - 2.5) * 0.9));
            p.streak(p.glow, from, to, 0.06, i % 3 == 0 ? EDGE : BODY,
                    0F, 0.8F * LegionArts.fade(tt / 10.0));
        }
        // The floor rings sit 1.35 below the clash point.
        Vec3 ground = new Vec3(c.at.f_82479_, c.at.f_82480_ - 1.35, c.at.f_82481_);
        p.ring(p.soot, ground, 0.6 + 2.6 * ChampionArtTimeline.easeOut(tt / 9.0), 0.9, DUST,
                0.35F * LegionArts.fade(tt / 16.0), 36);
        p.ring(p.glow, ground, 0.4 + 2.2 * ChampionArtTimeline.easeOut(tt / 6.0), 0.14, EMBER,
                0.45F * LegionArts.fade(tt / 9.0), 36);
    }

    private static void broken(KingFxPainter p, ClientLevel level, LegionArts.Break b, double time,
                               float pt) {
        double tt = time - b.start;
        Vec3 dir = flat(b.dir);
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        // Derives a per-break seed from the actor id and the start time, so the debris pattern
        // stays the same on every frame of one break.
        int seed = b.actor * 17 + (int) b.start;
        // The burst layers run for 18 time units from the start. The head-orbit sparks below are
        // timed separately from the break's end.
        if (tt < 18) {
            if (b.interrupted) {
                if (tt < 4) {
                    LegionArts.billboard(p, p.glow, b.at, 1.3 - 0.2 * tt, FOX_CORE,
                            0.85F * LegionArts.fade(tt / 4.0), 0, 20);
                }
                LegionArts.halo(p, p.glow, b.at, 0.2 + 1.2 * ChampionArtTimeline.easeOut(tt / 5.0),
                        0.16, 0, 6.2831855F, FOX_AMBER, 0.7F * LegionArts.fade(tt / 8.0), 28);
                for (int i = 0; i < 10; i++) {
                    double a = LegionArts.hash(seed + i * 3) * 6.2831855F;
                    // Each spark's offset is scaled by tt, giving straight-line travel. The
                    // -0.01·tt² term adds a falling arc, so at tt = 10 a spark has dropped 1.0.
                    Vec3 off = new Vec3(Math.cos(a), 0.4 + LegionArts.hash(seed + i * 3 + 1) * 0.8,
                            Math.sin(a)).m_82490_(0.22);
                    LegionArts.spark(p, b.at.m_82549_(off.m_82490_(tt))
                            .m_82520_(0, -0.01 * tt * tt, 0), 0.12, i % 2 == 0 ? FOX_CORE : FOX_AMBER,
                            0.9F * LegionArts.fade(tt / 14.0));
                }
            } else {
                if (tt < 4) {
                    LegionArts.billboard(p, p.glow, b.at, 2.0 - 0.3 * tt, EDGE,
                            0.95F * LegionArts.fade(tt / 4.0), 0, 24);
                    LegionArts.billboard(p, p.glow, b.at, 3.2 - 0.3 * tt, GOLD,
                            0.35F * LegionArts.fade(tt / 4.0), 0, 24);
                }
                ring(p, b.at, side, new Vec3(0, 1, 0), 0.3 + 1.8 * ChampionArtTimeline.easeOut(tt / 5.0),
                        0.20, WHITE_GOLD, 0.75F * LegionArts.fade(tt / 8.0), 36);
                for (int i = 0; i < 14; i++) {
                    double sd = (LegionArts.hash(seed + i * 5) - 0.5) * 2.2;
                    double lift = 0.15 + LegionArts.hash(seed + i * 5 + 1) * 0.7;
                    double speed = 0.16 + LegionArts.hash(seed + i * 5 + 2) * 0.2;
                    // The direction mixes forward, a sideways spread and an upward lift. It is
                    // normalized before scaling, so `speed` alone sets how fast each shard
                    // travels.
                    Vec3 v = dir.m_82490_(1).m_82549_(side.m_82490_(sd))
                            .m_82520_(0, lift, 0).m_82541_().m_82490_(speed);
                    Vec3 pos = b.at.m_82549_(v.m_82490_(tt))
                            .m_82520_(0, -0.014 * tt * tt, 0);
                    double spin = tt * (0.4 + LegionArts.hash(seed + i * 5 + 3) * 0.5) + i;
                    // The shard is a short streak centred on `pos`. Its orientation spins in the
                    // side/up plane at a per-shard rate, so the shard appears to tumble as it
                    // flies.
                    Vec3 helix = side.m_82490_(Math.cos(spin)).m_82549_(new Vec3(0, Math.sin(spin), 0));
                    double len = 0.12 + LegionArts.hash(seed + i * 5 + 4) * 0.2;
                    p.streak(p.glow, pos.m_82546_(helix.m_82490_(len)), pos.m_82549_(helix.m_82490_(len)),
                            0.07, i % 3 == 0 ? EDGE : GOLD,
                            0.95F * LegionArts.fade(tt / 16.0), 0.95F * LegionArts.fade(tt / 16.0));
                }
                BladeLight.sparks(p, b.at, seed, 22, 0.30, tt, 10);
            }
        }
        Entity entity = level.m_6815_(b.actor);
        // A NaN `endAt` means the end has not been set yet. In that case the planned length start
        // + ticks stands in as the end.
        double end = Double.isNaN(b.endAt) ? b.start + b.ticks : b.endAt;
        // The orbit needs a live entity and stops 6 time units after the end, which matches the
        // fade-out span below.
        if (entity == null || time > end + 6) {
            return;
        }
        // Fades in over the first 4 time units and fades out over 6 after the end. The two factors
        // are multiplied.
        float fade = (float) ChampionArtTimeline.smooth(tt / 4.0)
                * LegionArts.fade((time - end) / 6.0);
        Vec3 head = LegionArts.feet(entity, pt).m_82520_(0, entity.m_20206_() - 0.2, 0);
        for (int i = 0; i < 5; i++) {
            // Five sparks sit 2π/5 apart on a 0.6 circle around the head and turn together at 0.16
            // radians per time unit. Each one bobs slightly in height.
            double a = time * 0.16 + i * 6.2831855F / 5.0F;
            LegionArts.spark(p, head.m_82520_(Math.cos(a) * 0.6, Math.sin(a * 2 + i) * 0.06,
                    Math.sin(a) * 0.6), 0.13, i % 2 == 0 ? WHITE_GOLD : (b.interrupted ? FOX_AMBER : GOLD),
                    0.85F * fade);
        }
        p.ring(p.glow, head, 0.6, 0.05, GOLD, 0.3F * fade, 28);
    }

    private static void cover(KingFxPainter p, ClientLevel level, LegionArts.Brace g, double time,
                              float pt) {
        // Both cover endpoints must be set. Otherwise nothing is drawn for this brace, and that
        // includes the guard fan.
        if (g.coverFrom != null && g.coverTo != null) {
            double ct = time - g.coverAt;
            if (ct >= 0 && ct < 20) {
                // Eases the rider from `coverFrom` to `coverTo` with 1-(1-a)², so it arrives at ct
                // = 6. At ct = 3, a is 0.5 and the rider is already 0.75 of the way there.
                double a = Mth.m_14008_(ct / 6.0, 0, 1);
                Vec3 rider = g.coverFrom.m_165921_(g.coverTo, 1 - (1 - a) * (1 - a));
                // The trail holds steady until the rider arrives at ct = 6 and then fades over the
                // remaining 14 units of the 20-unit window.
                float f = LegionArts.fade((ct - 6) / 14.0);
                p.strip(p.soot, g.coverFrom.m_82520_(0, 0.07, 0), rider.m_82520_(0, 0.07, 0),
                        1.6, 1.2, DUST, 0.15F * f, 0.4F * f);
                p.strip(p.glow, g.coverFrom.m_82520_(0, 0.07, 0), rider.m_82520_(0, 0.07, 0),
                        0.5, 0.8, EMBER, 0.05F * f, 0.35F * f);
                p.streak(p.glow, g.coverFrom.m_82520_(0, 1.1, 0), rider.m_82520_(0, 1.1, 0),
                        0.12, GOLD, 0, 0.55F * f);
            }
            if (!g.set || g.facing == null) {
                return;
            }
            double tt = time - g.start;
            // Picks the fade-out reference in order. A bash time is used first, then the end time,
            // and if neither is set the fade starts 30 units after the start.
            double td = !Double.isNaN(g.bashAt) ? time - g.bashAt
                    : (Double.isNaN(g.endAt) ? tt - 30 : time - g.endAt);
            float vis = (float) ChampionArtTimeline.easeOut(tt / 5.0) * LegionArts.fade(td / 5.0);
            if (vis < 0.01F) {
                return;
            }
            Entity actor = level.m_6815_(g.actor);
            // Falls back to `coverTo` when the actor entity is not loaded.
            Vec3 at = actor != null ? LegionArts.feet(actor, pt) : g.coverTo;
            at = at.m_82520_(0, 0.05, 0);
            // The fan opens opposite `facing`. The yaw comes from the horizontal components
            // through atan2, and the sweep of 1.2 on each side spans 2.4 radians.
            Vec3 f = flat(g.facing).m_82490_(-1);
            double yaw = Math.atan2(f.f_82481_, f.f_82479_);
            double sweep = 1.2;
            // Pulse swings between 0.6 and 1.0, and it modulates only the fan and its bright rim.
            float pulse = 0.8F + 0.2F * (float) Math.sin(time * 0.5);
            p.fan(p.glow, at, 3.2, yaw - sweep, yaw + sweep, GOLD,
                    0.12F * vis * pulse, 0.02F * vis, 26);
            p.arc(p.glow, at, 3.2, 0.12, yaw - sweep, yaw + sweep, WHITE_GOLD,
                    0.5F * vis * pulse, 26);
            p.arc(p.glow, at, 3.0, 0.5, yaw - sweep, yaw + sweep, EMBER, 0.15F * vis, 26);
        }
    }

    private static void heave(KingFxPainter p, LegionArts.Heave h, double time) {
        double tt = time - h.start;
        Vec3 spot = h.at.m_82520_(0, 0.06, 0);
        // The dust ring shows for the first 12 units. The lift phase starts at tt = 10, so the two
        // phases overlap for 2 units.
        if (tt < 12) {
            p.ring(p.soot, spot, 0.5 + 1.1 * ChampionArtTimeline.easeOut(tt / 6.0), 0.6, DUST,
                    0.35F * LegionArts.fade(tt / 12.0), 28);
        }
        double lt = tt - 10.0;
        if (lt < 0 || lt > 16) {
            return;
        }
        Vec3 f = flat(h.dir);
        // The flash point sits 0.6 behind the heave point against its direction and 1.0 above it.
        Vec3 tip = h.at.m_82546_(f.m_82490_(0.6)).m_82520_(0, 1.0, 0);
        if (lt < 4) {
            LegionArts.billboard(p, p.glow, tip, 1.6 - 0.3 * lt, WHITE_GOLD,
                    0.9F * LegionArts.fade(lt / 4.0), 0, 22);
        }
        p.ring(p.glow, spot, 0.6 + 3.0 * ChampionArtTimeline.easeOut(lt / 7.0), 0.25, GOLD,
                0.6F * LegionArts.fade(lt / 10.0), 40);
        p.ring(p.soot, spot, 0.8 + 2.6 * ChampionArtTimeline.easeOut(lt / 9.0), 0.9, DUST,
                0.35F * LegionArts.fade(lt / 14.0), 36);
        // Streaks rise along a normalized blend of forward (0.55) and straight up.
        Vec3 rise = f.m_82490_(0.55).m_82520_(0, 1.0, 0).m_82541_();
        for (int i = 0; i < 6; i++) {
            // Six streaks are spread sideways at (i - 2.5)·0.25, from -0.625 to 0.625 in steps of
            // 0.25.
            Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_((i - 2.5) * 0.25);
            // The tail starts moving at lt = 3, after which each streak keeps a fixed length of
            // 2.6, since (lt·0.7 + 0.5) minus (lt - 3)·0.7 is 2.6. At lt = 0 the length is 0.5.
            Vec3 bot = tip.m_82549_(side).m_82549_(rise.m_82490_(Math.max(0, lt - 3) * 0.7));
            Vec3 top = tip.m_82549_(side).m_82549_(rise.m_82490_(lt * 0.7 + 0.5));
            p.streak(p.glow, bot, top, 0.05, i % 2 == 0 ? WHITE_GOLD : GOLD, 0,
                    0.7F * LegionArts.fade(lt / 10.0));
        }
    }

    private static void vault(KingFxPainter p, ClientLevel level, LegionArts.Vault v, double time,
                              float pt) {
        Entity host = level.m_6815_(v.actor);
        double tt = time - v.start;
        // During the first 16 units, an amber strip runs from `from` to the host's current feet.
        // It fades from tt = 10 onward.
        if (tt < 16 && host != null) {
            Vec3 now = LegionArts.feet(host, pt);
            float fade = LegionArts.fade((tt - 10.0) / 6.0);
            p.strip(p.glow, v.from.m_82520_(0, 0.07, 0), now.m_82520_(0, 0.07, 0),
                    0.2, 0.5, FOX_AMBER, 0, 0.35F * fade);
            for (int i = 0; i < 6; i++) {
                // Each spark sits a hash-chosen fraction d of the way along from→now. It rises
                // 0.06 per unit from its own moment d·10, and its alpha reaches zero 10 units
                // after that moment.
                double d = LegionArts.hash((int) v.start + i * 13);
                LegionArts.spark(p, v.from.m_165921_(now, d).m_82520_(0,
                        0.15 + (tt - d * 10) * 0.06, 0), 0.1, FOX_CORE,
                        0.7F * fade * (float) Mth.m_14008_(1 - (tt - d * 10) / 10.0, 0, 1));
            }
        }
        int n = v.trail.size();
        // Without a launch time the trail fade is 0 and nothing is drawn. After launch it fades
        // out from 24 to 34 units.
        float fade = Double.isNaN(v.launchAt) ? 0.0F
                : LegionArts.fade((time - v.launchAt - 24.0) / 10.0);
        if (n > 1 && fade > 0.01F) {
            for (int i = 1; i < n; i++) {
                // t0 and t1 run from 0 at the first trail point to 1 at the last, so both width
                // and alpha grow toward the end of the list.
                float t0 = (float) (i - 1) / (n - 1);
                float t1 = (float) i / (n - 1);
                p.streak(p.glow, v.trail.get(i - 1), v.trail.get(i), 0.45 * t1, FOX_AMBER,
                        0.25F * t0 * fade, 0.25F * t1 * fade);
                p.streak(p.glow, v.trail.get(i - 1), v.trail.get(i), 0.12 * t1 + 0.02, FOX_CORE,
                        0.8F * t0 * fade, 0.8F * t1 * fade);
            }
            for (int i = 0; i < 8; i++) {
                // Sparks sit on hash-picked trail points and hang lower the earlier the point is
                // in the list, by 0.03 per remaining index. They are dimmed by idx/n.
                int idx = (int) (LegionArts.hash((int) v.start + i * 7) * (n - 1));
                LegionArts.spark(p, v.trail.get(idx).m_82520_(0, -0.03 * (n - idx), 0), 0.12,
                        i % 2 == 0 ? FOX_CORE : FOX_GOLD, 0.7F * fade * ((float) idx / n));
            }
        }
        if (!Double.isNaN(v.markAt) && !Double.isNaN(v.impactAt)) {
            double left = v.impactAt - time;
            double flight = v.impactAt - v.markAt;
            // The markers stay until one time unit past impact.
            if (left > -1) {
                float in = (float) ChampionArtTimeline.smooth((time - v.markAt) / 4.0);
                // `near` runs from 0 at `markAt` to 1 at `impactAt`. The inner ring shrinks from
                // 2.6 to 2.6·0.15 = 0.39, so halfway through it is 1.495.
                double near = 1.0 - Mth.m_14008_(left / flight, 0, 1);
                for (int i = 0; i < v.points.size(); i++) {
                    Vec3 g = v.points.get(i).m_82520_(0, 0.06, 0);
                    p.ring(p.glow, g, 2.6, 0.10, FOX_AMBER, 0.6F * in, 40);
                    p.ring(p.glow, g, 2.6 * (1 - 0.85 * near), 0.16, FOX_CORE, 0.75F * in, 36);
                    p.disc(p.glow, g, 2.6, FOX_AMBER, 0.10F * in * (float) near, 0.03F * in, 28);
                    p.streak(p.glow, g, g.m_82520_(0, 7, 0), 0.05, FOX_GOLD, 0.45F * in, 0);
                }
            }
        }
        // A lance travels along an arc from looseFrom to each point, with a spark at its head.
        if (!Double.isNaN(v.looseAt) && v.looseFrom != null && !Double.isNaN(v.impactAt)) {
            // The window is at least 1, and it maps the loose-to-impact span onto curve parameters
            // from 0 to 1. The tail follows 2.5 units behind the head.
            double window = Math.max(1.0, v.impactAt - v.looseAt);
            double head = Mth.m_14008_((time - v.looseAt) / window, 0, 1);
            double tail = Mth.m_14008_((time - v.looseAt - 2.5) / window, 0, 1);
            // The lance vanishes once the tail reaches the target.
            if (tail < 1.0) {
                for (int i = 0; i < v.points.size(); i++) {
                    Vec3 spot = v.points.get(i).m_82520_(0, 0.4, 0);
                    // The control point is the midpoint lifted by 1.2, which gives the lance its
                    // arc.
                    Vec3 peak = v.looseFrom.m_165921_(spot, 0.5).m_82520_(0, 1.2, 0);
                    Vec3 prev = curve(v.looseFrom, peak, spot, tail);
                    for (int s = 1; s <= 8; s++) {
                        // Eight sub-segments cover only the stretch between tail and head. Alpha
                        // climbs from 0 at the tail to full at the head.
                        double u = Mth.m_14139_(s / 8.0, tail, head);
                        Vec3 now = curve(v.looseFrom, peak, spot, u);
                        float f0 = (s - 1) / 8.0F;
                        float f1 = s / 8.0F;
                        p.streak(p.glow, prev, now, 0.30, FOX_AMBER, 0.35F * f0, 0.35F * f1);
                        p.streak(p.glow, prev, now, 0.07, FOX_CORE, 0.95F * f0, 0.95F * f1);
                        prev = now;
                    }
                    if (head < 1.0) {
                        LegionArts.spark(p, curve(v.looseFrom, peak, spot, head), 0.3, FOX_CORE, 0.95F);
                    }
                }
            }
            if (time - v.looseAt < 4) {
                LegionArts.billboard(p, p.glow, v.looseFrom, 1.4, FOX_CORE,
                        0.7F * LegionArts.fade((time - v.looseAt) / 4.0), 0, 20);
            }
        }
        if (!Double.isNaN(v.impactAt) && !Double.isNaN(v.looseAt)) {
            double it = time - v.impactAt;
            // The impact layers last 26 units per point. The 2.6 radius matches the marker rings,
            // while the scorch disc uses 0.9 of it and the glow disc 0.8.
            if (it >= 0 && it < 26) {
                for (int col = 0; col < v.points.size(); col++) {
                    Vec3 g = v.points.get(col).m_82520_(0, 0.06, 0);
                    if (it < 4) {
                        LegionArts.billboard(p, p.glow, g.m_82520_(0, 0.8, 0), 1.8 - 0.3 * it, FOX_CORE,
                                0.85F * LegionArts.fade(it / 4.0), 0, 20);
                    }
                    p.ring(p.glow, g, 0.4 + 2.6 * ChampionArtTimeline.easeOut(it / 6.0), 0.3, FOX_AMBER,
                            0.7F * LegionArts.fade(it / 12.0), 36);
                    p.disc(p.soot, g, 2.6 * 0.9, SCORCH, 0.45F * LegionArts.fade(it / 26.0), 0, 24);
                    p.disc(p.glow, g, 2.6 * 0.8, FOX_AMBER, 0.25F * LegionArts.fade(it / 18.0), 0, 24);
                    // Sparks rising from random spots within each point's radius.
                    for (int i = 0; i < 6; i++) {
                        // Seeds are col·31 + i·7 plus 3 to 5, so each point and spark gets its own
                        // hashes. The radius scales hash by 2.08, which is 0.8·2.6.
                        double a = LegionArts.hash(col * 31 + i * 7 + 3) * 6.2831855F;
                        double rr = LegionArts.hash(col * 31 + i * 7 + 4) * 2.6 * 0.8;
                        LegionArts.spark(p, g.m_82520_(Math.cos(a) * rr,
                                        0.2 + it * (0.06 + LegionArts.hash(col * 31 + i * 7 + 5) * 0.05),
                                        Math.sin(a) * rr), 0.1, i % 2 == 0 ? FOX_CORE : FOX_AMBER,
                                0.85F * LegionArts.fade(it / 24.0));
                    }
                }
            }
        }
        if (!Double.isNaN(v.launchAt) && v.land != null) {
            // Reuses `tt` for the landing. It starts 24 units after launch, the same moment the
            // trail begins to fade, and lasts 14 units.
            tt = time - v.launchAt - 24.0;
            if (tt >= 0 && tt < 14) {
                Vec3 g = v.land.m_82520_(0, 0.06, 0);
                p.ring(p.soot, g, 0.5 + 1.8 * ChampionArtTimeline.easeOut(tt / 8.0), 0.7, DUST,
                        0.4F * LegionArts.fade(tt / 14.0), 32);
                p.ring(p.glow, g, 0.4 + 1.4 * ChampionArtTimeline.easeOut(tt / 6.0), 0.12, FOX_AMBER,
                        0.55F * LegionArts.fade(tt / 10.0), 32);
            }
        }
    }

}
