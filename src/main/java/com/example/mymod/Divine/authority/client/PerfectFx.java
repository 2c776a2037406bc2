/*
 * Keeps static records of ignitions, entity burns and arcing leaps, fed by begin, ignite, burn and
 * spread with a tick time, and draws them each frame from the AFTER_WEATHER stage or the late
 * world event, chosen by ShaderCompat.deferWorldFx. The render pass ages each record against level
 * time plus partial tick, drops expired ones while iterating, and draws through one AuthorityPen
 * that is finished at the end. whiteout samples a 0..1 brightness from the same ignition records.
 * Killed burns put the entity id in a set that cancels its living render until it leaves the
 * level; clear empties all four collections.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.client.ShaderCompat;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Perfect burst visuals: white gathering motes, the sun shell with its whiteout, entity burns and ash, and arcing leaps. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PerfectFx {
    private PerfectFx() {}

    /**
     * RGB triples handed to the pen; the same array instances are passed on every draw call.
     */
    private static final float[] WHITE = {1f, 0.99f, 0.96f};
    private static final float[] PALE = {0.92f, 0.95f, 1f};
    private static final float[] ASH = {0.93f, 0.92f, 0.90f};

    /**
     * Also used by ignite to back-date a record that had no begin, and as the divisor for
     * gathering progress in whiteout and gather.
     */
    static final double GATHER = 12;                  // ticks of white create
    private static final double BURN = 40;            // ticks an entity stays on fire
    private static final double ASH_TICKS = 70;       // extra ticks a slain entity lingers as drifting ash
    private static final double FIELD = 110;
    private static final double SPREAD = 4;

    /**
     * One record per caster id; ignite stays -1 while gathering, and a null centre means the
     * effect follows the caster entity.
     */
    private static final class Ignition {
        int caster;
        long begin, ignite = -1; // begin -> create ; ignite -> sun burst
        Vec3 centre; double radius = 16;
    }

    /**
     * Keyed by caster id, so a second begin for the same caster replaces the earlier record and
     * restarts its gathering.
     */
    private static final Map<Integer, Ignition> IG = new HashMap<>();
    private static final List<Burn> BURNS = new ArrayList<>();
    private static final List<Leap> LEAPS = new ArrayList<>();
    private static final Set<Integer> GONE = new HashSet<>(); // slain: cancel their render

    // ═══ authoring ═════════════════════════════════════════════════════════════

    public static void begin(int caster, long t) { Ignition i = new Ignition(); i.caster = caster; i.begin = t; IG.put(caster, i); }

    public static void ignite(int caster, Vec3 centre, double radius, long t) {
        // Without a prior begin, the new record is back-dated by GATHER, e.g. t=100 gives
        // begin=88, as if gathering had already run in full.
        Ignition i = IG.computeIfAbsent(caster, k -> { Ignition x = new Ignition(); x.caster = caster; x.begin = t - (long) GATHER; return x; });
        // From here the centre is fixed at the given point offset by (0, 1, 0), so centre() stops
        // following the caster.
        i.ignite = t; i.centre = centre.m_82520_(0, 1, 0); i.radius = radius;
    }

    public static void burn(int id, boolean killed, long t) {
        // No level or no entity for the id means nothing is recorded. Position and both sizes are
        // captured now, so ash can still be drawn after the entity is gone.
        Entity e = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(id);
        if (e == null) return;
        Vec3 at = e.m_20182_();
        BURNS.add(new Burn(id, at, t, killed, e.m_20205_(), e.m_20206_()));
        if (killed) GONE.add(id);
    }

    public static void spread(Vec3 from, Vec3 to, long t) { LEAPS.add(new Leap(from, to, t)); }

    private record Burn(int id, Vec3 at, long start, boolean killed, double w, double h) {}
    private record Leap(Vec3 from, Vec3 to, long start) {}

    // ═══ whiteout query ════════════════════════════════════════════════════════

    /** 0..1 ignition whiteout at {@code p}. */
    public static float whiteout(Vec3 p, float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || IG.isEmpty()) return 0f;
        double now = level.m_46467_() + partial; float w = 0f;
        for (Ignition i : IG.values()) {
            Vec3 c = centre(i, level, partial);
            if (c == null) continue;
            // Influence reaches twice the radius and falls off linearly: radius 16 gives span 32,
            // and a point 8 away gets fall 0.75.
            double span = i.radius * 2.0;
            double d = c.m_82554_(p);
            if (d > span) continue;
            float fall = (float) (1.0 - d / span);
            float v;
            // While gathering, brightness ramps from 0 to 0.32 over GATHER ticks; 6 ticks in gives
            // 0.16.
            if (i.ignite < 0) v = (float) Mth.m_14008_((now - i.begin) / GATHER, 0, 1) * 0.32f;
            else {
                double a = now - i.ignite;
                // Before the ignite tick it holds 0.32, then jumps to 0.78 and decays; at 9 ticks
                // after ignition it is about 0.287.
                v = a < 0 ? 0.32f : (float) (0.78 * Math.exp(-a / 9.0)); // bright at ignition, fades through the burst
            }
            // The maximum is kept, not a sum, so overlapping ignitions never exceed the brightest
            // single one.
            w = Math.max(w, v * fall);
        }
        return w;
    }

    /**
     * Returns null when the caster is not in the level; both callers skip such records.
     */
    private static Vec3 centre(Ignition i, ClientLevel level, float partial) {
        if (i.centre != null) return i.centre;
        Entity e = level.m_6815_(i.caster);
        return e == null ? null : e.m_20318_(partial).m_82520_(0, 1, 0);
    }

    // ═══ rendering ═════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // The two handlers split on deferWorldFx, so this path draws only when effects are not
        // deferred.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    /** Late world layer: used when world effects are deferred. */
    @SubscribeEvent
    public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    private static void render(PoseStack pose, Camera camera, float partial) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Nothing to draw means no pen is created.
        if (level == null || (IG.isEmpty() && BURNS.isEmpty() && LEAPS.isEmpty())) return;
        double now = level.m_46467_() + partial;
        AuthorityPen pen = new AuthorityPen(pose, camera);

        Iterator<Ignition> it = IG.values().iterator();
        while (it.hasNext()) {
            Ignition i = it.next();
            // Ignited records live 110 ticks past ignition and unignited ones 48 ticks past begin.
            // Removal goes through the iterator, and ageing runs before the centre lookup, so
            // records whose caster is missing still expire.
            if ((i.ignite >= 0 && now - i.ignite > 110) || (i.ignite < 0 && now - i.begin > 48)) { it.remove(); continue; }
            Vec3 c = centre(i, level, partial);
            if (c == null) continue;
            // An ignition tick still in the future keeps the gathering visual.
            if (i.ignite < 0 || now < i.ignite) gather(pen, c, now - i.begin, i.caster);
            else sun(pen, c, i.radius, now - i.ignite, i.caster);
        }

        Iterator<Burn> bj = BURNS.iterator();
        while (bj.hasNext()) {
            Burn b = bj.next();
            double age = now - b.start;
            // A plain burn lasts 40 ticks; a killed one lasts 110 so its ash can finish.
            if (age > BURN + (b.killed ? ASH_TICKS : 0)) { bj.remove(); continue; }
            Entity e = level.m_6815_(b.id);
            // Flames follow the entity while the lookup succeeds and m_6084_ holds, otherwise they
            // stay at the stored spot.
            Vec3 c = (e != null && e.m_6084_()) ? e.m_20318_(partial) : b.at;
            if (age < BURN) flames(pen, c, b.w, b.h, age, b.id, now);
            // Ash is always drawn at the stored spot, not at the entity.
            if (b.killed) ash(pen, b.at, b.w, b.h, age, b.id);
        }

        Iterator<Leap> lj = LEAPS.iterator();
        while (lj.hasNext()) {
            Leap l = lj.next();
            double age = now - l.start;
            // Leaps last 16 ticks: 4 to draw the arc and 12 to fade.
            if (age > 16) { lj.remove(); continue; }
            leap(pen, l, age);
        }
        // Called once after all three loops, so every effect of the frame goes through one pen.
        pen.finish();
    }

    // ── create: soft white motes gathering to the caster ──────────────────────
    private static void gather(AuthorityPen o, Vec3 c, double age, int caster) {
        double t = Mth.m_14008_(age / GATHER, 0, 1);
        for (int i = 0; i < 40; i++) {
            // Each of the 40 motes has its own phase, offset by a hash and wrapped to 0..1; k=0.2
            // puts a mote at radius 6, and k near 1 puts it at the centre.
            double k = (t + AuthorityPen.hash(caster, i, 1) * 0.6) % 1.0;
            double r = 7.5 * (1 - k); // from 7.5 out → in
            double ang = AuthorityPen.hash(caster, i, 2) * Math.PI * 2 + k * 4;
            double y = (AuthorityPen.hash(caster, i, 3) - 0.5) * 5 * (1 - k);
            // Alpha is multiplied by t, so all motes start invisible at begin and brighten as they
            // close in.
            o.glow(c.m_82520_(Math.cos(ang) * r, y, Math.sin(ang) * r), 0.18, WHITE, (float) (0.4 + 0.6 * k) * (float) t);
        }
        // The core glow grows from size 0.6 to 2.8 over the gather.
        o.glow(c, 0.6 + 2.2 * t, WHITE, (float) (0.4 + 0.6 * t));
    }

    // ── ignition: expanding pale shell, ground ring with rays, rising smoke ──
    private static void sun(AuthorityPen o, Vec3 c, double radius, double age, int caster) {
        // The shell grows quickly toward radius: radius 16 reaches about 10.1 at age 3.5.
        double R = radius * (1 - Math.exp(-age / 3.5));        // expand fast, settle as volume
        float hold = (float) Math.exp(-age / 9.0);             // the long duration
        // The shell is skipped once hold falls to 0.02, about 35 ticks after ignition.
        if (hold > 0.02f) {
            // A 12 by 28 latitude/longitude grid; each cell passes its four corners to the pen in
            // the order pa/ta, pb/ta, pb/tb, pa/tb.
            int rows = 12, cols = 28;
            for (int i = 0; i < rows; i++) {
                double pa = Math.PI * i / rows, pb = Math.PI * (i + 1) / rows;
                for (int j = 0; j < cols; j++) {
                    double ta = Math.PI * 2 * j / cols, tb = Math.PI * 2 * (j + 1) / cols;
                    svert(o, c, R, pa, ta, hold); svert(o, c, R, pb, ta, hold); svert(o, c, R, pb, tb, hold); svert(o, c, R, pa, tb, hold);
                }
            }
        }
        o.glow(c, 4.0 + age * 0.6, WHITE, (float) Math.exp(-age / 5.0)); // the brief blinding heart

        // Grounded sun point, arrival shockwave (pale, flat, brief), fixed rays
        Vec3 g = c.m_82520_(0, -0.9, 0);
        // Ring and rays decay more slowly than the shell (16 versus 9), and ray height is scaled
        // by the same factor so rays shrink as the ring fades.
        float ringAlpha = (float) Math.exp(-age / 16.0);
        o.groundRing(g, R, 0.9, WHITE, ringAlpha);
        int rays = 48;
        for (int i = 0; i < rays; i++) {
            double ang = Math.PI * 2 * i / rays + 0.0;
            double len = 0.6 + 0.4 * Math.sin(age * 0.9 + i * 1.7);
            Vec3 tip0 = g.m_82520_(Math.cos(ang) * R, 0, Math.sin(ang) * R);
            o.line(tip0, tip0.m_82520_(0, (1.2 + AuthorityPen.hash(caster, i, 5) * 1.6) * len * ringAlpha, 0), 0.35, WHITE, ringAlpha, 0f);
        }
        // smoke mounds rise from the grounded point and hold
        float smoke = (float) Mth.m_14008_(1.0 - (age - 20) / 90.0, 0, 1) * (float) Mth.m_14008_(age / 8.0, 0, 1);
        // Smoke fades in over 8 ticks, holds until age 20, and reaches zero at 110, when the
        // ignition record is removed.
        int puffs = 90;
        for (int i = 0; i < puffs; i++) {
            // The square root pushes puffs outward so they are not bunched at the centre.
            double ta = AuthorityPen.hash(caster, i, 11) * Math.PI * 2, rr = Math.sqrt(AuthorityPen.hash(caster, i, 12)) * radius;
            double up = age * (0.04 + 0.05 * AuthorityPen.hash(caster, i, 13));
            o.puff(g.m_82520_(Math.cos(ta) * rr + Math.sin(age / 15.0 + i) * 0.4, AuthorityPen.hash(caster, i, 14) * 3 + up, Math.sin(ta) * rr),
                    0.12, ASH, smoke * 0.7f);
        }
    }

    private static void svert(AuthorityPen o, Vec3 c, double R, double pa, double ta, float hold) {
        double sp = Math.sin(pa), cp = Math.cos(pa);
        // A unit direction from polar angle pa and azimuth ta; the vertex sits on the shell at
        // distance R from c.
        double nx = sp * Math.cos(ta), ny = cp, nz = sp * Math.sin(ta);
        Vec3 p = c.m_82520_(nx * R, ny * R, nz * R);
        Vec3 v = o.eye.m_82546_(p); double len = v.m_82553_();
        // rim is (1 - |n·v|/|v|)^2.2 with v from the vertex to the eye: face-on gives alpha
        // 0.08·hold, edge-on 0.98·hold. A near-zero v counts as face-on to avoid dividing by zero.
        float rim = (float) Math.pow(1 - (len < 1e-6 ? 1 : Math.abs(nx * v.f_82479_ + ny * v.f_82480_ + nz * v.f_82481_) / len), 2.2);
        o.lv(p, PALE, hold * (0.08f + 0.9f * rim)); // faint where seen face-on, brightest toward the rim
    }

    // ── burns ────────────────────────────────────────────────────────────────
    private static void flames(AuthorityPen o, Vec3 c, double w, double h, double age, int caster, double now) {
        // Eases in over 6 ticks with a sine, holds until 24, then falls linearly to zero at 40
        // (BURN); age 30 gives 0.625.
        float k = (float) (Math.sin(Math.PI * 0.5 * Math.min(1, age / 6.0)) * (1 - Math.max(0, age - 24) / 16.0));
        if (k <= 0) return;
        int n = 12;
        for (int i = 0; i < n; i++) {
            // The caster argument receives the burned entity id, so each entity gets its own
            // stable flame layout.
            double ang = AuthorityPen.hash(caster, i, 21) * Math.PI * 2;
            double rr = w * (0.35 + 0.25 * AuthorityPen.hash(caster, i, 22));
            double up = h * AuthorityPen.hash(caster, i, 23) * 0.8;
            // Sway uses absolute time, not age, so flicker stays continuous across frames.
            double sway = 0.6 + 0.4 * Math.sin(now * 0.8 + i * 2.1);
            Vec3 p = c.m_82520_(Math.cos(ang) * rr, up, Math.sin(ang) * rr);
            o.line(p, p.m_82520_(Math.sin(now * 0.3 + i) * 0.1, (0.5 + 0.9 * AuthorityPen.hash(caster, i, 24)) * sway, 0),
                    0.22, WHITE, k, 0f);
        }
        o.glow(c.m_82520_(0, h * 0.5, 0), Math.max(w, h) * 0.9, WHITE, 0.35f * k);
    }

    private static void ash(AuthorityPen o, Vec3 c, double w, double h, double age, int caster) {
        // Fades in over 4 ticks and out from age 8 to 110 (8 + ASH_TICKS + 32), reaching zero just
        // as the killed burn is removed.
        float k = (float) Mth.m_14008_(1.0 - (age - 8) / (ASH_TICKS + 32), 0, 1) * (float) Mth.m_14008_(age / 4.0, 0, 1);
        int n = 26;
        for (int i = 0; i < n; i++) {
            double ang = AuthorityPen.hash(caster, i, 41) * Math.PI * 2;
            // Each puff moves outward and upward linearly with age at its own hashed rate.
            double fall = age * (0.015 + 0.02 * AuthorityPen.hash(caster, i, 42));
            double drift = h * AuthorityPen.hash(caster, i, 43) + age * (0.035 + 0.04 * AuthorityPen.hash(caster, i, 44));
            o.puff(c.m_82520_(Math.cos(ang) * (w * 0.4 + fall), drift, Math.sin(ang) * (w * 0.4 + fall)),
                    0.1 + 0.05 * AuthorityPen.hash(caster, i, 45), ASH, 0.85f * k);
        }
    }

    // ── leaps: an arc drawn from one point to the next ──────────────────────
    private static void leap(AuthorityPen o, Leap l, double age) {
        // The arc is revealed over 4 ticks, then fades from age 4 until removal at 16.
        double t = Mth.m_14008_(age / 4.0, 0, 1);
        float k = (float) Mth.m_14008_(1.0 - (age - 4) / 12.0, 0, 1);
        Vec3 from = l.from.m_82520_(0, 1, 0), to = l.to.m_82520_(0, 1, 0);
        // The control point is the endpoints' midpoint lifted by 2.0 plus 0.2 times their m_82554_
        // value, so longer leaps arc higher.
        Vec3 ctl = from.m_82549_(to).m_82490_(0.5).m_82520_(0, 2.0 + from.m_82554_(to) * 0.2, 0);
        Vec3 prev = from; int n = 16;
        for (int i = 1; i <= n; i++) {
            double s = (double) i / n;
            // Only segments up to t are drawn; age 2 gives t=0.5 and 8 of 16 segments. At age 0 no
            // segment is drawn.
            if (s > t) break;
            // Quadratic Bézier weights (1-s)², 2s(1-s) and s² over from, ctl and to.
            Vec3 p = from.m_82490_((1 - s) * (1 - s)).m_82549_(ctl.m_82490_(2 * s * (1 - s))).m_82549_(to.m_82490_(s * s));
            // Alpha rises from 0.4 at the start to full at the current head; the max() keeps the
            // divisor non-zero.
            o.line(prev, p, 0.35, WHITE, k * (float) (0.4 + 0.6 * s / Math.max(t, 0.001)));
            prev = p;
        }
        // The head glow sits at the last drawn point, which is the start point before any segment
        // appears.
        o.glow(prev, 0.9, WHITE, k);
    }

    // ── slain: skip rendering the model while it is dying ───────────────────
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Cancels only ids in GONE for which m_21224_ holds; the isEmpty check skips the set
        // lookup in the common case.
        if (!GONE.isEmpty() && GONE.contains(event.getEntity().m_19879_()) && event.getEntity().m_21224_())
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Removal is gated on the level's m_5776_ check, so ids stay in GONE until such a leave
        // event.
        if (event.getLevel().m_5776_()) GONE.remove(event.getEntity().m_19879_());
    }

    /**
     * Resets every collection at once, dropping all pending effects and render cancellations.
     */
    public static void clear() { GONE.clear(); IG.clear(); BURNS.clear(); LEAPS.clear(); }
}
