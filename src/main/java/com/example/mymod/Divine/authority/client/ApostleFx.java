/*
 * Client-side effects for a floating construct that hovers high behind each caster, plus its beams
 * and judgment strikes. Callers register a caster with start, then feed beam, intercept, command
 * and judgment events, and end it with end. The client tick eases each anchor toward its target,
 * and render draws everything with a partial-tick blend. Shared static maps and lists hold all
 * state. Render also prunes expired apostles, beams and judgments, and a missing level wipes
 * everything through clear.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.trident.JudgmentSpear;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 天威 — 随行使徒：每名施法者身后高空悬浮的神灵造物。
 *  公共 API：{@link #start} / {@link #end} / {@link #beam} / {@link #command} / {@link #judgment}，
 *  实体锚定。仅客户端渲染。 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ApostleFx {
    private ApostleFx() {}

    private static final float[] GOLD  = {1.00F, 0.86F, 0.55F};
    private static final float[] WHITE = {1.00F, 0.98F, 0.92F};
    private static final float[] BAND  = {0.93F, 0.88F, 0.76F};
    /**
     * The anchor sits HEIGHT blocks above the caster and BEHIND blocks opposite its initial
     * facing.
     */
    private static final double HEIGHT = 115.0;
    private static final double BEHIND = 45.0;
    /**
     * Ticks for the smoothstep unfold after start; LEAVE is the ticks for the rise-and-fade after
     * end.
     */
    private static final double UNFOLD = 40.0;
    private static final double LEAVE = 40.0;
    private static final double SCALE = 2.3;
    /**
     * At SCALE 2.3 these radii are 41.4, 55.2, 71.3 and 87.4 blocks.
     */
    private static final double[] RING_R = {18.0 * SCALE, 24.0 * SCALE, 31.0 * SCALE, 38.0 * SCALE};
    /**
     * Each pair is a latitude and longitude in radians for that ring's normal. The latitude
     * shrinks to zero while commanding, so the rings lie flat.
     */
    private static final double[][] RING_TILT = {{1.2, 0.3}, {0.5, 2.1}, {1.9, 1.0}, {0.95, 3.6}};
    private static final double[] RING_SPIN = {0.009, -0.006, 0.0045, -0.0035};
    private static final double JUDGMENT_RADIUS = 8.0;

    private static final class Apostle {
        int caster;
        long start;
        /**
         * A negative end means still active. A lastBeam of -100 keeps the beam charge pulse at
         * zero until a real beam fires.
         */
        long end = -1;
        Vec3 anchor;
        Vec3 prevAnchor;
        Vec3 back;
        long lastBeam = -100;
        boolean command;
        long commandAt = -1;
    }

    private record Beam(Vec3 to, long start, boolean small) {}
    private record Judgment(int caster, Vec3 from, Vec3 at, long start, long impact) {}

    private static final Map<Integer, Apostle> APOSTLES = new HashMap<>();
    private static final List<Beam> BEAMS = new ArrayList<>();
    /**
     * Links each beam to its caster id so render can find the muzzle. Beams whose owner is gone
     * are dropped.
     */
    private static final Map<Beam, Integer> BEAM_OWNER = new HashMap<>();
    private static final List<Judgment> JUDGMENTS = new ArrayList<>();

    public static void start(int id, long startTick) {
        Entity e = level() == null ? null : level().m_6815_(id);
        Apostle a = new Apostle();
        a.caster = id;
        a.start = startTick;
        // With no level or entity, a fixed +Z facing is used. back is the horizontal opposite of
        // the facing, normalised, and it is fixed for the apostle's whole life.
        Vec3 look = e == null ? new Vec3(0, 0, 1) : Vec3.m_82498_(0, e.m_146908_());
        a.back = new Vec3(-look.f_82479_, 0, -look.f_82481_).m_82541_();
        a.anchor = target(a, e);
        // prevAnchor equals anchor so the first frame does not interpolate from nowhere.
        a.prevAnchor = a.anchor;
        APOSTLES.put(id, a);
    }

    public static void end(int id, long endTick) {
        Apostle a = APOSTLES.get(id);
        // Only the first end call counts, so repeated ends cannot push back the leave animation.
        if (a != null && a.end < 0) a.end = endTick;
    }

    public static void beam(int id, Vec3 to, long firedAt) {
        Apostle a = APOSTLES.get(id);
        if (a == null) return;
        // lastBeam drives the charge pulse in render. intercept leaves it alone, so small beams
        // cause no pulse.
        a.lastBeam = firedAt;
        Beam b = new Beam(to, firedAt, false);
        BEAMS.add(b);
        BEAM_OWNER.put(b, id);
    }

    public static void intercept(int id, Vec3 hit, long firedAt) {
        if (!APOSTLES.containsKey(id)) return;
        Beam b = new Beam(hit, firedAt, true);
        BEAMS.add(b);
        BEAM_OWNER.put(b, id);
    }

    public static void command(int id, boolean on, long at) {
        Apostle a = APOSTLES.get(id);
        if (a == null) return;
        a.command = on;
        // Switching off keeps the old commandAt. Render ignores it once command is false.
        if (on) a.commandAt = at;
    }

    public static void judgment(int id, Vec3 at, long impactAt, long castAt) {
        Apostle a = APOSTLES.get(id);
        // The spear starts 23 blocks below the anchor, which equals the foot apex at full size (10
        // × 2.3). With no apostle it starts HEIGHT blocks above the target. Either way the command
        // reticle is cancelled.
        Vec3 from = a == null ? at.m_82520_(0, HEIGHT, 0) : a.anchor.m_82520_(0, -23.0, 0);
        if (a != null) a.command = false;
        JUDGMENTS.add(new Judgment(id, from, at, castAt, impactAt));
    }

    private static ClientLevel level() { return Minecraft.m_91087_().f_91073_; }

    private static double clamp01(double x) { return Mth.m_14008_(x, 0.0, 1.0); }

    // smoothstep on [0, 1]
    private static double sstep(double x) { return x * x * (3.0 - 2.0 * x); }

    private static Vec3 target(Apostle a, Entity caster) {
        // Without a caster, the body position is recovered by removing HEIGHT from the current
        // anchor, or the origin is used before any anchor exists.
        Vec3 body = caster == null ? (a.anchor == null ? Vec3.f_82478_ : a.anchor.m_82492_(0, HEIGHT, 0)) : caster.m_20182_();
        return body.m_82549_(a.back.m_82490_(BEHIND)).m_82520_(0, HEIGHT, 0);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        ClientLevel level = level();
        if (level == null) { clear(); return; }
        for (Apostle a : APOSTLES.values()) {
            // prevAnchor is saved before moving so render can blend between the last two ticks.
            a.prevAnchor = a.anchor;
            Vec3 to = target(a, level.m_6815_(a.caster));
            // The anchor moves 3% of the remaining gap each tick. At 100 blocks off it moves 3
            // blocks, then 2.91, and so on, which gives a lagging glide.
            a.anchor = a.anchor.m_82549_(to.m_82546_(a.anchor).m_82490_(0.03));
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // When ShaderCompat defers world effects, drawing happens in onLateWorld instead of this
        // stage.
        if (ShaderCompat.deferWorldFx()) return;
        render(e.getPoseStack(), e.getCamera(), e.getPartialTick());
    }

    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld late) {
        render(late.levelPose(), late.camera(), late.partialTick());
    }

    private static void render(PoseStack pose, Camera cam, float pt) {
        ClientLevel level = level();
        if (level == null) return;
        if (APOSTLES.isEmpty() && BEAMS.isEmpty() && JUDGMENTS.isEmpty()) return;

        // Fractional time in ticks, so every animation below is smooth between ticks.
        double now = level.m_46467_() + pt;
        AuthorityPen pen = new AuthorityPen(pose, cam);

        Iterator<Apostle> ait = APOSTLES.values().iterator();
        while (ait.hasNext()) {
            Apostle a = ait.next();
            // An apostle is removed only LEAVE ticks after its end, once the fade is complete.
            if (a.end >= 0 && now - a.end > LEAVE) { ait.remove(); continue; }
            Vec3 pos = a.prevAnchor.m_82549_(a.anchor.m_82546_(a.prevAnchor).m_82490_(pt));
            // Twenty ticks after start, x is 0.5 and smoothstep gives 0.5. At 40 ticks or more it
            // is 1.
            double full = sstep(clamp01((now - a.start) / UNFOLD));
            if (a.end >= 0) {
                double out = clamp01((now - a.end) / LEAVE);
                full *= 1.0 - out;
                // The rise is quadratic: halfway through leaving, out is 0.5, so the apostle is 10
                // blocks higher and at half scale.
                pos = pos.m_82520_(0, out * out * LEAVE, 0);
            }
            double cmd = a.command ? clamp01((now - a.commandAt) / 30.0) : 0.0;
            // The beam pulse is a triangle that peaks 4 ticks after firing and is zero beyond 8
            // ticks either side. Firing gives 0.5, 4 ticks later gives 1, and 12 ticks later gives
            // 0. Command mode holds a floor of cmd × 0.6.
            double charge = Math.max(cmd * 0.6, Math.max(0.0, 1.0 - Math.abs(now - a.lastBeam - 4.0) / 8.0));
            apostle(pen, pos, now, (float) full, charge, cmd, a.caster);
            // The targeting reticle is drawn only for the local player's own apostle.
            if (a.command && isSelf(a.caster)) reticle(pen, now, pt);
        }

        Iterator<Beam> bit = BEAMS.iterator();
        while (bit.hasNext()) {
            Beam b = bit.next();
            double age = now - b.start;
            double life = b.small ? 6.0 : 12.0;
            Apostle a = APOSTLES.get(BEAM_OWNER.getOrDefault(b, -1));
            // Small beams live 6 ticks and normal ones 12. A beam also dies with its owner.
            if (age > life || a == null) { bit.remove(); BEAM_OWNER.remove(b); continue; }
            // The muzzle is 24.15 blocks below the interpolated anchor, just under the foot apex.
            Vec3 muzzle = a.prevAnchor.m_82549_(a.anchor.m_82546_(a.prevAnchor).m_82490_(pt)).m_82520_(0, -24.15, 0);
            beamDraw(pen, muzzle, b.to, age, life, b.small);
        }

        List<Judgment> impacted = new ArrayList<>();
        Iterator<Judgment> jit = JUDGMENTS.iterator();
        while (jit.hasNext()) {
            Judgment j = jit.next();
            // A judgment stays 60 ticks past impact, which covers the spear's 50-tick fade.
            if (now - j.impact > 60.0) { jit.remove(); continue; }
            impact(pen, j, now);
            impacted.add(j);
        }
        // Spears are drawn after the pen is finished, into FxBuffers, which are flushed only when
        // at least one spear was queued.
        pen.finish();
        if (!impacted.isEmpty()) {
            for (Judgment j : impacted) spear(pen, j, now);
            FxBuffers.get().m_109911_();
        }
    }

    private static boolean isSelf(int caster) {
        Player self = Minecraft.m_91087_().f_91074_;
        return self != null && self.m_19879_() == caster;
    }

    private static void apostle(AuthorityPen pen, Vec3 c, double now, float full, double charge, double cmd, int caster) {
        if (full <= 0f) return;
        // s scales every body dimension with the unfold, so the whole apostle grows from a point.
        double s = full * SCALE;
        pen.glow(c, 60.0 * s, GOLD, 0.14f * full);
        pen.glow(c, 16.0 * s, WHITE, (0.25f + 0.55f * (float) charge) * full);
        double hw = 10.0 * s, sh = 7.0 * s;
        double bodySpin = now * 0.004;
        Vec3[] ring = new Vec3[4];
        // Four equator vertices rotate slowly around the vertical axis. Joined to head and foot
        // apexes, they form an octahedron of 8 faces.
        for (int i = 0; i < 4; i++) {
            double a = bodySpin + i * Math.PI / 2.0;
            ring[i] = new Vec3(Math.cos(a) * sh, 0, Math.sin(a) * sh);
        }
        Vec3 head = new Vec3(0, hw, 0);
        Vec3 foot = new Vec3(0, -hw, 0);
        for (int i = 0; i < 4; i++) {
            Vec3 a = ring[i], b = ring[(i + 1) & 3];
            face(pen, c, head, a, b, charge, now);
            // The foot faces pass b and a in reverse order to mirror the head faces. face
            // reorients normals outward in any case.
            face(pen, c, foot, b, a, charge, now);
        }
        for (int i = 0; i < RING_R.length; i++) {
            double radius = RING_R[i] * full * (1.0 - 0.18 * cmd);
            // Rings appear in turn. At full = 0.3, ring 0 has grow 0.48 and ring 3 has only 0.03,
            // and ring 3 needs full above 0.28 to show at all.
            double grow = clamp01(full * 1.6 - i * 0.15);
            if (grow <= 0) continue;
            double lat = RING_TILT[i][0] * (1.0 - cmd);
            double lon = RING_TILT[i][1] + now * 0.0012 * (i + 1);
            Vec3 normal = new Vec3(Math.sin(lat) * Math.cos(lon), Math.cos(lat), Math.sin(lat) * Math.sin(lon)).m_82541_();
            // The reference axis switches when the normal is near vertical, so the cross product
            // never collapses. u and v are then an orthonormal basis in the ring's plane.
            Vec3 ref = Math.abs(normal.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 u = normal.m_82537_(ref).m_82541_();
            Vec3 v = normal.m_82537_(u).m_82541_();
            band(pen, c, u, v, normal, radius * grow, 1.1 * s, now * RING_SPIN[i] + i, (float) grow * full);
        }
    }

    private static void face(AuthorityPen pen, Vec3 c, Vec3 apex, Vec3 p, Vec3 q, double charge, double now) {
        // Vertices are offsets from the centre, so a normal pointing toward the centroid faces
        // inward and is flipped.
        Vec3 normal = p.m_82546_(apex).m_82537_(q.m_82546_(apex)).m_82541_();
        Vec3 centroid = apex.m_82549_(p).m_82549_(q).m_82490_(1.0 / 3.0);
        if (normal.m_82526_(centroid) < 0) normal = normal.m_82490_(-1);
        // Charge pushes each face outward along its normal, up to 2.6 blocks, so the body splits
        // apart as it charges.
        Vec3 push = normal.m_82490_(charge * 2.6);
        Vec3 pa = c.m_82549_(apex).m_82549_(push), pp = c.m_82549_(p).m_82549_(push), pq = c.m_82549_(q).m_82549_(push);
        Vec3 toCam = pen.eye.m_82546_(c.m_82549_(centroid)).m_82541_();
        double facing = Math.max(0.0, normal.m_82526_(toCam));
        double up = 0.5 + 0.5 * normal.f_82480_;
        // A fixed light direction gives a sharp highlight with exponent 12, added on top of the
        // up-facing and camera-facing shade.
        double spec = Math.pow(Math.max(0.0, normal.m_82526_(new Vec3(0.3, 0.9, 0.3).m_82541_())), 12.0);
        float shade = (float) (0.55 + 0.25 * up + 0.20 * facing);
        float r = Math.min(1f, BAND[0] * shade + (float) spec * 0.4f);
        float g = Math.min(1f, BAND[1] * shade + (float) spec * 0.4f);
        float b = Math.min(1f, BAND[2] * shade + (float) spec * 0.35f);
        pen.ov(pa.f_82479_, pa.f_82480_, pa.f_82481_, r, g, b);
        pen.ov(pp.f_82479_, pp.f_82480_, pp.f_82481_, r * 0.92f, g * 0.92f, b * 0.92f);
        pen.ov(pq.f_82479_, pq.f_82480_, pq.f_82481_, r * 0.92f, g * 0.92f, b * 0.92f);
        // The apex is emitted twice, so each triangle fills a four-vertex quad.
        pen.ov(pa.f_82479_, pa.f_82480_, pa.f_82481_, r, g, b);
        // The edge glow pulses between 0.3 and 0.8 with a period of about 126 ticks.
        float pulse = 0.55f + 0.25f * (float) Math.sin(now / 20.0);
        pen.line(pa, pp, 0.18, GOLD, pulse);
        pen.line(pp, pq, 0.18, GOLD, pulse);
        pen.line(pq, pa, 0.18, GOLD, pulse);
    }

    private static void band(AuthorityPen pen, Vec3 c, Vec3 u, Vec3 v, Vec3 n,
                              double rad, double thick, double spin, float a) {
        final int N = 96;
        double r0 = rad - thick * 0.5, r1 = rad + thick * 0.5;
        // Shade uses the absolute facing, so both sides of a ring look the same from any angle.
        float shade = (float) (0.65 + 0.35 * Math.abs(n.m_82526_(pen.eye.m_82546_(c).m_82541_())));
        for (int i = 0; i < N; i++) {
            double t0 = spin + i * Math.PI * 2 / N, t1 = spin + (i + 1) * Math.PI * 2 / N;
            Vec3 d0 = u.m_82490_(Math.cos(t0)).m_82549_(v.m_82490_(Math.sin(t0)));
            Vec3 d1 = u.m_82490_(Math.cos(t1)).m_82549_(v.m_82490_(Math.sin(t1)));
            Vec3 p00 = c.m_82549_(d0.m_82490_(r0)), p01 = c.m_82549_(d0.m_82490_(r1));
            Vec3 p10 = c.m_82549_(d1.m_82490_(r0)), p11 = c.m_82549_(d1.m_82490_(r1));
            float re = BAND[0] * shade, ge = BAND[1] * shade, be = BAND[2] * shade;
            pen.ov(p00.f_82479_, p00.f_82480_, p00.f_82481_, re, ge, be);
            pen.ov(p01.f_82479_, p01.f_82480_, p01.f_82481_, re, ge, be);
            pen.ov(p11.f_82479_, p11.f_82480_, p11.f_82481_, re, ge, be);
            pen.ov(p10.f_82479_, p10.f_82480_, p10.f_82481_, re, ge, be);
            // Every fourth of the 96 segments gets a tick mark, which makes 24 ticks. Every
            // twelfth segment, 8 in all, gets a double-length tick.
            if (i % 4 == 0) {
                double tickLen = i % 12 == 0 ? thick * 1.6 : thick * 0.8;
                Vec3 ti = c.m_82549_(d0.m_82490_(r1)), to = c.m_82549_(d0.m_82490_(r1 + tickLen));
                // d0 × n lies in the ring plane at a right angle to the radius, so the tick gets
                // width along the ring.
                Vec3 cross = d0.m_82537_(n).m_82541_().m_82490_(thick * 0.12);
                pen.ov(ti.f_82479_ - cross.f_82479_, ti.f_82480_ - cross.f_82480_, ti.f_82481_ - cross.f_82481_, re, ge, be);
                pen.ov(to.f_82479_ - cross.f_82479_, to.f_82480_ - cross.f_82480_, to.f_82481_ - cross.f_82481_, re, ge, be);
                pen.ov(to.f_82479_ + cross.f_82479_, to.f_82480_ + cross.f_82480_, to.f_82481_ + cross.f_82481_, re, ge, be);
                pen.ov(ti.f_82479_ + cross.f_82479_, ti.f_82480_ + cross.f_82480_, ti.f_82481_ + cross.f_82481_, re, ge, be);
            }
        }
        pen.ring(c, u, v, r0, thick * 0.35, GOLD, 0.35f * a);
    }

    private static void beamDraw(AuthorityPen pen, Vec3 muzzle, Vec3 to, double age, double life, boolean small) {
        // The fade is quadratic, so at half life the alpha is 0.25.
        float k = (float) Math.max(0.0, 1.0 - age / life);
        k *= k;
        // The tip reaches the target in 2 ticks. The impact glow, and for full beams an expanding
        // ground ring growing 0.4 per tick, start only after that.
        double grow = clamp01(age / 2.0);
        Vec3 tip = muzzle.m_82549_(to.m_82546_(muzzle).m_82490_(grow));
        pen.line(muzzle, tip, small ? 0.12 : 0.30, WHITE, k);
        pen.line(muzzle, tip, small ? 0.45 : 1.30, GOLD, 0.5f * k);
        if (grow >= 1.0) {
            pen.glow(to, small ? 1.0 : 2.8, WHITE, k);
            if (!small) pen.groundRing(to.m_82520_(0, 0.1, 0), 1.0 + age * 0.4, 0.30, GOLD, k);
        }
    }

    private static void reticle(AuthorityPen pen, double now, float pt) {
        Player self = Minecraft.m_91087_().f_91074_;
        if (self == null) return;
        HitResult hit = self.m_19907_(128.0, pt, false);
        // On a miss, the point 128 blocks along the view ray is used. The point is lifted 0.08 so
        // the rings sit just above the surface.
        Vec3 at = (hit.m_6662_() == HitResult.Type.MISS
                ? self.m_20299_(pt).m_82549_(self.m_20252_(pt).m_82490_(128.0))
                : hit.m_82450_()).m_82520_(0, 0.08, 0);
        // The alpha breathes between 0.2 and 1.0 over about 31 ticks.
        float breathe = 0.6f + 0.4f * Mth.m_14031_((float) (now / 5.0));
        pen.groundRing(at, JUDGMENT_RADIUS, 0.25, GOLD, 0.75f * breathe);
        pen.groundRing(at, 1.6, 0.18, WHITE, 0.9f);
        // Twenty-four ticks rotate around the rim. Every third tick is twice as long, at 1.2
        // blocks.
        for (int i = 0; i < 24; i++) {
            double a = now * 0.02 + i * Math.PI * 2 / 24.0;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 inner = at.m_82549_(d.m_82490_(JUDGMENT_RADIUS - (i % 3 == 0 ? 1.2 : 0.6)));
            Vec3 outer = at.m_82549_(d.m_82490_(JUDGMENT_RADIUS));
            pen.line(inner, outer, 0.12, GOLD, 0.7f);
        }
        pen.line(at, at.m_82520_(0, 60.0, 0), 0.25, GOLD, 0.35f * breathe, 0.0f);
    }

    private static void impact(AuthorityPen pen, Judgment j, double now) {
        double age = now - j.impact;
        if (age < 0) {
            // Before impact, the ring contracts from 1.4 to 1.0 × JUDGMENT_RADIUS while
            // brightening from 0.3 to 0.9. Clamping the span to 1 avoids division by zero when
            // cast and impact share a tick.
            double charge = clamp01((now - j.start) / Math.max(1.0, j.impact - j.start));
            pen.groundRing(j.at.m_82520_(0, 0.1, 0), JUDGMENT_RADIUS * (1.4 - 0.4 * charge), 0.30, GOLD, (float) (0.3 + 0.6 * charge));
            return;
        }
        // Fourteen ticks after impact the fade is about 0.37. The rings grow toward limits of 16
        // and 20.8 blocks.
        float fade = (float) Math.exp(-age / 14.0);
        pen.glow(j.at.m_82520_(0, 2.0, 0), 14.0, WHITE, fade);
        double spread = JUDGMENT_RADIUS * (1.0 - Math.exp(-age / 4.0));
        pen.groundRing(j.at.m_82520_(0, 0.1, 0), spread * 2.0, 0.8, GOLD, fade);
        pen.groundRing(j.at.m_82520_(0, 0.1, 0), JUDGMENT_RADIUS * (1.0 - Math.exp(-age / 9.0)) * 2.6, 0.5, WHITE, fade * 0.7f);
        pen.line(j.at, j.at.m_82520_(0, 70.0, 0), 2.4, GOLD, 0.8f * fade, 0.0f);
        pen.line(j.at, j.at.m_82520_(0, 70.0, 0), 0.7, WHITE, fade, 0.0f);
    }

    private static void spear(AuthorityPen pen, Judgment j, double now) {
        double fall = Math.max(1.0, j.impact - j.start);
        // The fall is quadratic in time, so the spear accelerates into the target.
        double k = clamp01((now - j.start) / fall);
        k *= k;
        final double LEN = 48.0;
        Vec3 dir = j.at.m_82546_(j.from).m_82541_();
        // pos is the spear's tail, LEN behind the moving point. After impact the point is driven 7
        // blocks past the target, burying the tip.
        Vec3 pos = j.from.m_82549_(j.at.m_82546_(j.from).m_82490_(k)).m_82549_(dir.m_82490_(now >= j.impact ? 7.0 : 0.0))
                .m_82546_(dir.m_82490_(LEN));
        // Opacity stays at 1 until 20 ticks after impact, then falls to zero at 50.
        float opacity = (float) clamp01(1.0 - (now - j.impact - 20.0) / 30.0);
        if (opacity <= 0) return;
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        // A straight-down spear, as when there is no apostle, has no usable cross with up, so a
        // fixed side axis is used.
        if (side.m_82556_() < 1e-6) side = new Vec3(1, 0, 0); else side = side.m_82541_();
        JudgmentSpear.draw(FxBuffers.get(), pen.m, pos.m_82546_(pen.eye), dir, side,
                (float) LEN, opacity, 1.0f, 1.0f, Vec3.f_82478_);
    }

    public static Set<Integer> casters() {
        // The key set is copied, so callers cannot change the registry.
        return new HashSet<>(APOSTLES.keySet());
    }

    public static void clear() {
        // Beams and their owner links are cleared together, so no owner entry outlives its beam.
        APOSTLES.clear();
        BEAMS.clear();
        BEAM_OWNER.clear();
        JUDGMENTS.clear();
    }
}
