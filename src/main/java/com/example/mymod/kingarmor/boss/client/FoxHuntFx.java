package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushGeometry;
import com.example.mymod.networking.FoxHuntPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side effects of the fox hunt: the eyes over marked targets, the threads from the bow, the
 * volley, the vanish and the spirit fox dashes, and the cuts that flare when the hunt is sheathed.
 * State arrives through {@link FoxHuntPacket} and is kept per acting entity.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class FoxHuntFx {

    static { ShaderCompat.replayInLatePass(FoxHuntFx::onRender); }

    private FoxHuntFx() {}

    static final float[] CORE  = new float[]{1.0F, 0.95F, 0.84F};   // hot white centre
    static final float[] GOLD  = new float[]{1.0F, 0.74F, 0.3F};    // eye gold
    static final float[] AMBER = new float[]{1.0F, 0.45F, 0.14F};   // ember orange
    static final float[] CREST = new float[]{1.0F, 0.18F, 0.1F};    // vermilion
    static final float[] DARK  = new float[]{0.05F, 0.02F, 0.02F};  // near-black

    /** One marked target of a hunt and the ticks at which it changes state. */
    static final class Mark {
        final int id;
        final double shown;          // when this mark's eye appears
        Vec3 held;                   // position frozen once the hunt locks
        double hitAt = Double.NaN;
        double missAt = Double.NaN;
        double cutAt = Double.NaN;   // when the first cut on this mark begins

        Mark(int id, double shown) { this.id = id; this.shown = shown; }
    }

    /** One arrow of the volley, from the bow to where it landed. */
    record Arrow(Vec3 from, Vec3 to, double at, boolean hit) {}

    /** A dash streak; spirit dashes also draw the fox, and arced ones hop. */
    record Dash(Vec3 from, Vec3 to, double at, double ticks, boolean spirit, boolean arc) {
        /** Position at progress {@code u}; arced dashes rise in a sine hop up to 1.9 blocks. */
        Vec3 point(double u) {
            Vec3 base = from.m_82549_(to.m_82546_(from).m_82490_(u));
            return arc ? base.m_82520_(0, Math.sin(Math.max(0, Math.min(1, u)) * Math.PI) * 1.9, 0) : base;
        }
    }

    /** One cut on one victim. */
    static final class Cut {
        final int id;
        final int index;        // order of the cut, which varies its angle, length and pitch
        final double at;        // when it begins
        Vec3 last;              // the victim's last known centre

        Cut(int id, int index, double at) { this.id = id; this.index = index; this.at = at; }
    }

    /** State of one hunt, keyed by the acting entity's id. */
    static final class Hunt {
        final int actor;
        double aimAt = Double.NaN, volleyAt = Double.NaN, lockAt = Double.NaN, touched;
        boolean locks, clicked, burst;
        final List<Mark> marks = new ArrayList<>();
        final List<Arrow> arrows = new ArrayList<>();
        final List<Dash> dashes = new ArrayList<>();
        final List<Cut> cuts = new ArrayList<>();
        double vanishAt = Double.NaN;   // when the actor vanished
        double unhideAt = Double.NaN;   // when it shows again
        double sheatheAt = Double.NaN;  // when the hunt was sheathed
        double flareAt = Double.NaN;    // when the cuts flare
        Vec3 vanishPos, home, bow;

        Hunt(int actor) { this.actor = actor; }

        Mark mark(int id) {
            for (Mark m : marks) if (m.id == id) return m;
            return null;
        }
    }

    private static final Map<Integer, Hunt> HUNTS = new HashMap<>();
    private static ClientLevel level;

    private static ClientLevel ensure() {
        ClientLevel now = Minecraft.m_91087_().f_91073_;
        // Entity ids only mean something within one level, so all hunts are dropped whenever the
        // level changes.
        if (now != level) { HUNTS.clear(); level = now; }
        return now;
    }

    // ----------------------------------------------------------------- queries

    /**
     * How far the gaze on this entity has built up before the volley.
     *
     * @return {progress 0..1, locked 0/1, ticks since the lock (negative before it)}, or null if the
     *         entity is not an active mark
     */
    static float[] gazeOn(int entityId, float pt) {
        if (level == null) return null;
        double now = level.m_46467_() + pt;
        float[] best = null;
        for (Hunt h : HUNTS.values()) {
            Mark m = h.mark(entityId);
            if (m == null || now < m.shown || !Double.isNaN(m.hitAt) || !Double.isNaN(m.missAt)) continue;
            if (now > h.volleyAt + 1) continue;
            // The max(1, ...) keeps the divisor positive when a mark shows at or after the lock.
            // Example: shown at 0 with the lock at 24, twelve ticks in gives 0.5.
            float p = (float) Mth.m_14008_((now - m.shown) / Math.max(1, h.lockAt - m.shown), 0, 1);
            float[] cur = {p, now >= h.lockAt ? 1 : 0, (float) (now - h.lockAt)};
            // When several hunts mark the same entity, the one furthest along wins.
            if (best == null || cur[0] > best[0]) best = cur;
        }
        return best;
    }

    /**
     * Ticks since this entity was branded by a hit, or −1 if it is not branded right now. The brand
     * ends two ticks after its cut, four ticks after sheathing, or sixty ticks after the hit.
     */
    static float branded(int entityId, float pt) {
        if (level == null) return -1;
        double now = level.m_46467_() + pt;
        for (Hunt h : HUNTS.values()) {
            Mark m = h.mark(entityId);
            if (m == null || Double.isNaN(m.hitAt) || now < m.hitAt) continue;
            if (!Double.isNaN(m.cutAt) && now > m.cutAt + 2) continue;
            if (!Double.isNaN(h.sheatheAt) && now > h.sheatheAt + 4) continue;
            if (now > m.hitAt + 60) continue;
            return (float) (now - m.hitAt);
        }
        return -1;
    }

    // ----------------------------------------------------------------- packet intake

    public static void handle(FoxHuntPacket pkt) {
        ClientLevel lv = ensure();
        if (lv == null) return;
        double now = lv.m_46467_();
        // An AIM always starts a fresh hunt, discarding any marks, arrows, dashes and cuts the
        // same actor still had; every other cue adds to the existing hunt or creates an empty one.
        Hunt h = pkt.cue() == FoxHuntPacket.Cue.AIM
                ? new Hunt(pkt.actorId())
                : HUNTS.computeIfAbsent(pkt.actorId(), Hunt::new);
        // Needed for AIM, whose new hunt is not yet in the map; for the other cues it stores the
        // same object again.
        HUNTS.put(pkt.actorId(), h);
        // Last packet time; a hunt that never gets a flare is removed 240 ticks after this.
        h.touched = now;
        int[] ids = pkt.ids();
        switch (pkt.cue()) {
            case AIM -> {
                h.aimAt = now;
                h.volleyAt = now + pkt.value();
                // The lock falls six ticks before the volley; gazeOn and the thread switch to
                // their locked look from here.
                h.lockAt = h.volleyAt - 6;
                h.locks = (pkt.flags() & 1) != 0;
                for (int i = 0; i < ids.length; i++)
                    // Staggered by three ticks per mark, capped ten ticks before the volley.
                    h.marks.add(new Mark(ids[i], now + Math.min(i * 3, pkt.value() - 10)));
            }
            case VOLLEY -> {
                h.volleyAt = now;
                h.bow = pkt.a();
                for (int i = 0; i < ids.length; i++) {
                    boolean hit = ids[i] >= 0;
                    // A negative id reports a miss and is encoded as -1 - id, so a miss on entity
                    // 5 arrives as -6 and decodes back to 5; non-negative ids are hits.
                    int mid = hit ? ids[i] : -1 - ids[i];
                    Vec3 to = i < pkt.points().size() ? pkt.points().get(i) : pkt.a();
                    h.arrows.add(new Arrow(pkt.a(), to, now, hit));
                    Mark m = h.mark(mid);
                    if (m != null) { if (hit) m.hitAt = now; else m.missAt = now; }
                }
                // Marks the volley did not report count as misses.
                for (Mark m : h.marks)
                    if (Double.isNaN(m.hitAt) && Double.isNaN(m.missAt)) m.missAt = now;
            }
            case VANISH -> {
                h.vanishAt = now;
                h.vanishPos = pkt.a();
                h.home = pkt.a();
                h.unhideAt = Double.NaN;
            }
            // Here a clear bit 0 means a spirit dash; dashes of this cue never arc.
            case DASH -> h.dashes.add(new Dash(pkt.a(), pkt.b(), now, Math.max(1, pkt.value()), (pkt.flags() & 1) == 0, false));
            case CUT -> {
                if (ids.length == 0) return;
                // The flags carry the cut's index and the value delays its start.
                Cut c = new Cut(ids[0], pkt.flags(), now + pkt.value());
                c.last = pkt.a();
                h.cuts.add(c);
                Mark m = h.mark(ids[0]);
                // Only the first cut on a mark sets cutAt, so the brand fades from the earliest
                // cut.
                if (m != null && Double.isNaN(m.cutAt)) m.cutAt = c.at;
            }
            case BACK -> {
                // The return is always a spirit dash with a hop, and the actor shows again at its
                // end point once the dash's ticks have passed.
                h.dashes.add(new Dash(pkt.a(), pkt.b(), now, Math.max(1, pkt.value()), true, true));
                h.home = pkt.b();
                h.unhideAt = now + pkt.value();
            }
            case SHEATHE -> {
                h.sheatheAt = now;
                // Still vanished with no return scheduled: show it again right away at the given position.
                if (!Double.isNaN(h.vanishAt) && Double.isNaN(h.unhideAt)) {
                    h.unhideAt = now; h.home = pkt.a();
                }
                h.flareAt = now + pkt.value();
            }
        }
    }

    /** Whether this entity is currently vanished by a hunt; its rendering is cancelled while it is. */
    public static boolean hidden(Entity e) {
        Hunt h = HUNTS.get(e.m_19879_());
        if (h == null || Double.isNaN(h.vanishAt) || level != e.m_9236_()) return false;
        double now = level.m_46467_() + Minecraft.m_91087_().m_91296_();
        return now >= h.vanishAt && (Double.isNaN(h.unhideAt) || now < h.unhideAt);
    }

    // ----------------------------------------------------------------- lifecycle

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent tick) {
        if (tick.phase != TickEvent.Phase.END) return;
        ClientLevel lv = ensure();
        if (lv == null || HUNTS.isEmpty()) return;
        double now = lv.m_46467_();
        for (Iterator<Hunt> it = HUNTS.values().iterator(); it.hasNext(); ) {
            Hunt h = it.next();
            if (!Double.isNaN(h.flareAt)) {
                Entity e = lv.m_6815_(h.actor);
                // Sounds play at the actor, or at its home if it is not loaded.
                Vec3 at = e != null ? e.m_20182_() : h.home != null ? h.home : Vec3.f_82478_;
                // A click three ticks before the flare, then the burst and one sound per cut.
                if (!h.clicked && now >= h.flareAt - 3 && !h.cuts.isEmpty()) {
                    h.clicked = true;
                    lv.m_7785_(at.f_82479_, at.f_82480_ + 1, at.f_82481_, SoundEvents.f_11672_, SoundSource.HOSTILE, 1f, 1.7f, false);
                }
                if (!h.burst && now >= h.flareAt && !h.cuts.isEmpty()) {
                    h.burst = true;
                    lv.m_7785_(at.f_82479_, at.f_82480_ + 1, at.f_82481_, SoundEvents.f_12516_, SoundSource.HOSTILE, 1.2f, 1.5f, false);
                    for (Cut c : h.cuts) {
                        // A cut whose victim was never seen has no position to play from.
                        if (c.last == null) continue;
                        lv.m_7785_(c.last.f_82479_, c.last.f_82480_, c.last.f_82481_, SoundEvents.f_144050_, SoundSource.HOSTILE,
                                0.9f, 1.3f + c.index * 0.08f, false);
                    }
                }
                // Hunts with a flare are removed 18 ticks after it regardless of touched, so they
                // are never dropped as stale before then.
                if (now > h.flareAt + 18) it.remove();
            } else if (now - h.touched > 240) {
                it.remove(); // stale hunt without a flare
            }
        }
    }

    /** All hunt state is dropped on logout. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut out) {
        HUNTS.clear();
        level = null;
    }

    /** Cancels rendering of entities that are vanished by a hunt. */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> pre) {
        if (!HUNTS.isEmpty() && hidden(pre.getEntity())) pre.setCanceled(true);
    }

    // ----------------------------------------------------------------- world

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent ev) {
        if (ShaderCompat.skipStage()) return;
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || HUNTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lv = ensure();
        if (lv == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        Vector3f l = cam.m_252775_();
        Vector3f u = cam.m_253028_();
        // The negated left vector is the camera's right.
        right = new Vec3(-l.x(), -l.y(), -l.z());
        up = new Vec3(u.x(), u.y(), u.z());
        float pt = ev.getPartialTick();
        double now = lv.m_46467_() + pt;
        KingFxPainter p = KingFxPainter.begin(ev.getPoseStack(), cam.m_90583_());
        try {
            for (Hunt h : HUNTS.values()) draw(p, lv, h, now, pt, mc);
        } finally {
            p.finish();
        }
    }

    private static Vec3 right = new Vec3(1, 0, 0), up = new Vec3(0, 1, 0);

    // view-space (x, y) drawn onto the plane facing the camera, at `at`.
    private static Vec3 at(Vec3 at, double x, double y) {
        // Maps view-space (x, y) onto the camera-facing plane through the point, so every 2D shape
        // here always faces the viewer.
        return at.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
    }

    private static void draw(KingFxPainter p, ClientLevel lv, Hunt h, double now, float pt, Minecraft mc) {
        Entity actor = lv.m_6815_(h.actor);
        boolean hud = mc.f_91066_.m_92176_().m_90612_();

        for (Mark m : h.marks) {
            Entity e = lv.m_6815_(m.id);
            if (!(e instanceof LivingEntity le)) continue;
            if (now < m.shown) continue;
            // The viewer's own eye is not drawn in first person.
            boolean mine = e == mc.m_91288_() && hud;
            Vec3 c = centre(le, pt, p.camera);
            // Only hunts that lock freeze the eye; the position is captured on the first locked
            // frame and kept until the mark is hit.
            if (h.locks && now >= h.lockAt && Double.isNaN(m.hitAt)) {
                if (m.held == null) m.held = c;
                c = m.held;
            }
            // Eye size follows entity height: 1.8 tall gives 0.756, clamped to 0.45..1.2.
            float scale = (float) Mth.m_14008_(e.m_20206_() * 0.42, 0.45, 1.2);

            if (Double.isNaN(m.hitAt) && Double.isNaN(m.missAt)) {
                float build = (float) Mth.m_14008_((now - m.shown) / Math.max(1, h.lockAt - m.shown), 0, 1);
                float fade  = KingFxPainter.easeOut((float) (now - m.shown) / 5f);
                if (!mine) gaze(p, c, scale, build, fade, (float) (now - h.lockAt));
                // The thread is drawn only while the actor is loaded and not vanished.
                if (actor != null && !hidden(actor)) {
                    thread(p, bow(actor, pt), c, (float) (now - h.aimAt), build, now >= h.lockAt);
                }
            } else if (!Double.isNaN(m.missAt)) {
                float left = 1f - KingFxPainter.smooth((float) (now - m.missAt) / 5f);
                if (left > 0 && !mine) eye(p, c, scale, 0.4f * left, 1f, 0.3f, false, 0);
            } else {
                // Branded: fades after its cut, and after sheathing.
                double time = now - m.hitAt;
                float left = Double.isNaN(m.cutAt) ? 1f : 1f - KingFxPainter.smooth((float) (now - m.cutAt) / 3f);
                if (!Double.isNaN(h.sheatheAt)) left = Math.min(left, 1f - KingFxPainter.smooth((float) (now - h.sheatheAt) / 4f));
                // The brand is drawn for at most 70 ticks after the hit.
                if (left > 0 && time < 70 && !mine) brand(p, c, scale, (float) time, left);
            }
        }

        for (Arrow a : h.arrows) arrow(p, a, (float) (now - a.at));

        if (!Double.isNaN(h.vanishAt) && h.vanishPos != null) {
            burst(p, h.vanishPos, (float) (now - h.vanishAt), false);
            crouch(p, lv, h, now, pt);
        }
        if (!Double.isNaN(h.unhideAt) && h.home != null && now >= h.unhideAt - 4) {
            burst(p, h.home, (float) (now - h.unhideAt), true);
        }

        for (Dash d : h.dashes) dash(p, d, (float) (now - d.at), actor, pt);

        for (Cut c : h.cuts) {
            Entity vic = lv.m_6815_(c.id);
            // The victim's centre is refreshed only while it is loaded and alive, so a cut on a
            // dead victim stays where it last was.
            if (vic instanceof LivingEntity le && le.m_6084_()) c.last = centre(le, pt, p.camera);
            // Cuts are scheduled ahead and drawn only from their start time.
            if (c.last == null || now < c.at) continue;
            cut(p, c, (float) (now - c.at), h.flareAt, now);
        }

        // A flash across the actor's chest from three ticks before the flare.
        if (!Double.isNaN(h.flareAt) && !h.cuts.isEmpty() && actor != null) {
            // t runs from 0 at three ticks before the flare to 6 at three ticks after it.
            float t = (float) (now - h.flareAt + 3);
            if (t >= 0 && t < 6) {
                Vec3 chest = actor.m_20318_(pt).m_82520_(0, actor.m_20206_() * 0.5, 0);
                Vec3 toward = p.camera.m_82546_(chest).m_82541_().m_82490_(actor.m_20205_() * 0.7 + 0.1);
                float fade = 1 - KingFxPainter.smooth(t / 6f);
                float span = 0.3f + 0.9f * KingFxPainter.easeOut(t / 2.5f);
                line(p, p.glow, chest.m_82549_(toward), -span, 0.05f, span, -0.05f, 0.05f, CORE, fade, fade);
                line(p, p.glow, chest.m_82549_(toward), -span * 1.3f, 0.06f, span * 1.3f, -0.06f, 0.2f, GOLD, fade * 0.4f, fade * 0.4f);
            }
        }
    }

    /** A point at 55% of the entity's height, pushed toward the camera past its width. */
    private static Vec3 centre(LivingEntity e, float pt, Vec3 camera) {
        Vec3 at = e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.55, 0);
        Vec3 toward = camera.m_82546_(at);
        // A camera within 0.01 blocks of the point gives no usable direction, so the point is
        // returned unshifted.
        if (toward.m_82556_() < 1.0E-4) return at;
        // Pushes the point past the body so the eye is not hidden inside it; a width of 0.6 moves
        // it 0.51 blocks.
        return at.m_82549_(toward.m_82541_().m_82490_(e.m_20205_() * 0.6 + 0.15));
    }

    private static Vec3 bow(Entity e, float pt) {
        Vec3 aim = Vec3.m_82498_(0, e instanceof LivingEntity le
                ? Mth.m_14189_(pt, le.f_20884_, le.f_20883_) : e.m_146908_());
        // 78% up the entity's height and 0.55 blocks out along the yaw used for aim.
        return e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.78, 0).m_82549_(aim.m_82490_(0.55));
    }

    // ----------------------------------------------------------------- maths

    private static void line(KingFxPainter p, VertexConsumer vc, Vec3 c, float ax, float ay, float bx, float by,
                             float width, float[] rgb, float a0, float a1) {
        float dx = bx - ax, dy = by - ay, len = Mth.m_14116_(dx * dx + dy * dy);
        // Zero-length and effectively invisible lines are skipped before the division by len.
        if (len < 1.0E-5f || (a0 <= 0.003f && a1 <= 0.003f)) return;
        // Half-width normal to the line. Example: from (0, 0) to (1, 0) with width 0.1 gives (0,
        // 0.05).
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        // Corners go a-, a+, b+, b- so the four vertices form one quad.
        p.vertex(vc, at(c, ax - nx, ay - ny), rgb, a0);
        p.vertex(vc, at(c, ax + nx, ay + ny), rgb, a0);
        p.vertex(vc, at(c, bx + nx, by + ny), rgb, a1);
        p.vertex(vc, at(c, bx - nx, by - ny), rgb, a1);
    }

    private static void ring(KingFxPainter p, Vec3 c, float radius, float width, float[] rgb, float a) {
        int n = 36;
        for (int i = 0; i < n; i++) {
            // 36 segments, ten degrees each.
            double a0 = i * 6.2831855F / n, a1 = (i + 1) * 6.2831855F / n;
            line(p, p.glow, c, (float) Math.cos(a0) * radius, (float) Math.sin(a0) * radius,
                    (float) Math.cos(a1) * radius, (float) Math.sin(a1) * radius, width, rgb, a, a);
        }
    }

    // ----------------------------------------------------------------- the three states

    /**
     * The eye: an almond outline with shaded lids and a vertical slit pupil.
     *
     * @param s      size
     * @param a      alpha
     * @param open   lid opening
     * @param squint depth of the inner lid curve, relative to the size
     * @param look   branded: white-hot inside instead of dark
     * @param lock   mix from gold toward crimson for the outline when not branded
     */
    private static void eye(KingFxPainter p, Vec3 c, float s, float a, float open, float squint,
                            boolean look, float lock) {
        float ry = s * 0.44f * open;   // half-height of the almond
        // A nearly closed eye or one with near-zero alpha draws nothing.
        if (ry < 0.005f || a <= 0.003f) return;
        float rz = s * squint;
        float rz2 = ry * 0.9f;
        int n = 18;
        float[] paint = look ? KingFxPainter.mix(GOLD, CREST, 0.35f) : KingFxPainter.mix(GOLD, CREST, lock);
        for (int side : new int[]{ -1, 1 }) {
            for (int i = 0; i < n; i++) {
                float u0 = (float) i / n, u1 = (float) (i + 1) / n;
                // Each lid is a parabola in x from -s to s: at u = 0.5, x = 0 and the lid reaches
                // its full half-height ry; at the corners it is 0.
                float x0 = s * (2 * u0 - 1), y0 = side * ry * (1 - (2 * u0 - 1) * (2 * u0 - 1));
                float x1 = s * (2 * u1 - 1), y1 = side * ry * (1 - (2 * u1 - 1) * (2 * u1 - 1));
                // The inner curve sweeps half a turn: z runs from -rz to rz while h peaks at rz2
                // in the middle.
                float z0 = -rz * Mth.m_14089_(3.1415927F * u0), h0 = side * rz2 * Mth.m_14031_(3.1415927F * u0);
                float z1 = -rz * Mth.m_14089_(3.1415927F * u1), h1 = side * rz2 * Mth.m_14031_(3.1415927F * u1);

                float[] rim = look ? CORE : GOLD;
                // the lid band between the inner curve and the outline
                p.vertex(p.glow, at(c, z0, h0), rim, a * 0.55f);
                p.vertex(p.glow, at(c, x0, y0), AMBER, a * 0.18f);
                p.vertex(p.glow, at(c, x1, y1), AMBER, a * 0.18f);
                p.vertex(p.glow, at(c, z1, h1), rim, a * 0.55f);
                // the outline, thicker on the upper lid
                line(p, p.glow, c, x0, y0, x1, y1, s * (side > 0 ? 0.075f : 0.05f), paint, a, a);
                if (look) {
                    p.vertex(p.glow, c, CORE, a * 0.9f);
                    p.vertex(p.glow, at(c, z0, h0), CORE, a * 0.6f);
                    p.vertex(p.glow, at(c, z1, h1), CORE, a * 0.6f);
                    p.vertex(p.glow, c, CORE, a * 0.9f);
                } else {
                    p.vertex(p.soot, c, DARK, a * 0.85f);
                    p.vertex(p.soot, at(c, z0, h0), DARK, a * 0.85f);
                    p.vertex(p.soot, at(c, z1, h1), DARK, a * 0.85f);
                    p.vertex(p.soot, c, DARK, a * 0.85f);
                }
            }
        }
        // Tapered strokes off both corners.
        line(p, p.glow, c, s, 0, s * 1.42f, ry * 0.75f + s * 0.1f, s * 0.06f, paint, a, 0);
        line(p, p.glow, c, -s, 0, -s * 1.22f, -ry * 0.35f, s * 0.045f, paint, a * 0.8f, 0);
        // The vertical slit pupil.
        line(p, p.glow, c, 0, -rz2, 0, rz2, s * 0.018f, look ? CORE : CREST, a * 0.7f, a * 0.7f);
    }

    /**
     * The gaze over a mark before the volley: the eye opening while four chevrons close in and turn,
     * and a crimson ring flash once the lock is reached.
     */
    private static void gaze(KingFxPainter p, Vec3 c, float s, float build, float a, float sinceLock) {
        float b = KingFxPainter.smooth(build);
        eye(p, c, s, 0.55f + 0.45f * b, a, Mth.m_14179_(b, 0.24f, 0.035f), false, b);
        // The chevrons start turned 70 degrees and settle as the build completes.
        float spin = (1 - b) * 70f * 0.017453292F;
        // The ring closes from 2.05 to 1.33 times the size; after the lock it eases in by a
        // further 0.1.
        float ring = s * (2.05f - 0.72f * b);
        if (sinceLock >= 0) ring = s * (1.33f - 0.1f * KingFxPainter.easeOut(sinceLock / 2f));
        float[] hot = sinceLock >= 0 ? CREST : KingFxPainter.mix(GOLD, CREST, b);
        float alpha = (0.35f + 0.6f * b) * a;
        for (int i = 0; i < 4; i++) {
            // Chevrons sit on the diagonals, each made of two strokes pointing back toward the
            // centre at 0.72 radians either side.
            float ang = 0.7853982F + i * 1.5707964F + spin;
            float x = Mth.m_14089_(ang) * ring, y = Mth.m_14031_(ang) * ring;
            float lens = s * 0.34f;
            for (int t = -1; t <= 1; t += 2) {
                float port = ang + 3.1415927F + t * 0.72f;
                line(p, p.glow, c, x, y, x + Mth.m_14089_(port) * lens, y + Mth.m_14031_(port) * lens, s * 0.05f, hot, alpha, alpha * 0.5f);
            }
        }
        // The crimson ring flash lasts seven ticks from the lock, widening while it thins and
        // fades.
        if (sinceLock >= 0 && sinceLock < 7) {
            float f = sinceLock / 7f;
            ring(p, c, s * (1.1f + 0.55f * KingFxPainter.easeOut(f)), s * 0.05f * (1 - f), CREST, (1 - f) * 0.8f);
        }
    }

    /** The branded eye after a hit, with a burst of rays during the first eight ticks. */
    private static void brand(KingFxPainter p, Vec3 c, float s, float t, float a) {
        float settle = KingFxPainter.easeOut(t / 4f);
        eye(p, c, s * (1 + 0.12f * settle), a * (0.82f + 0.18f * Mth.m_14031_(t * 0.45f)),
                1.1f, Mth.m_14179_(settle, 0.04f, 0.13f), true, 1f);
        if (t < 8) {
            float f = t / 8f;
            for (int i = 0; i < 8; i++) {
                float ang = i * 6.2831855F / 8f + 0.2f;
                float r0 = s * (0.7f + 1.1f * KingFxPainter.easeOut(f));
                float r1 = r0 + s * (0.9f * (1 - f) + 0.1f);
                line(p, p.glow, c, Mth.m_14089_(ang) * r0, Mth.m_14031_(ang) * r0,
                        Mth.m_14089_(ang) * r1, Mth.m_14031_(ang) * r1, s * 0.06f,
                        i % 2 == 0 ? CORE : GOLD, (1 - f) * a, 0);
            }
        }
    }

    // ----------------------------------------------------------------- the mark's thread and the arrow

    /** Dashed thread from the bow to the mark, or a blinking crimson line once locked. */
    private static void thread(KingFxPainter p, Vec3 from, Vec3 to, float age, float build, boolean held) {
        Vec3 line = to.m_82546_(from);
        double length = line.m_82553_();
        // Shorter than half a block, the thread is not drawn.
        if (length < 0.5) return;
        Vec3 dir = line.m_82490_(1 / length);
        if (held) {
            // Blinks between full and 0.55 strength as the sine changes sign.
            float f = 0.55f + 0.45f * (Mth.m_14031_(age * 1.6f) > 0 ? 1 : 0);
            p.streak(p.glow, from, to, 0.016, CREST, 0.8f * f, 0.8f * f);
            return;
        }
        // Dashes repeat every 0.7 blocks, half of each lit, moving 0.32 blocks per tick toward the
        // mark.
        double segment = 0.7, travel = (age * 0.32) % segment;
        float alpha = 0.18f + 0.42f * build;
        // Starting one segment back lets a dash enter from the bow; t0 and t1 clamp it to the
        // line.
        for (double d = travel - segment; d < length; d += segment) {
            double t0 = Math.max(0, d), t1 = Math.min(length, d + segment * 0.5);
            if (t1 <= t0) continue;
            float fade = (float) Math.min(1, t0 / 1.2); // fades in over the first 1.2 blocks from the bow
            p.streak(p.glow, from.m_82549_(dir.m_82490_(t0)), from.m_82549_(dir.m_82490_(t1)), 0.02,
                    KingFxPainter.mix(GOLD, CREST, build), alpha * fade, alpha * fade);
        }
    }

    /** One volley arrow: a streak with two spiralling strands, and a ray burst where it hit. */
    private static void arrow(KingFxPainter p, Arrow ar, float t) {
        if (t < 0 || t > 13) return;
        float fade = 1 - KingFxPainter.smooth(t / 13f);
        // The head reaches 92% of the way by tick 10; the arrow is gone after tick 13.
        float reach = KingFxPainter.smooth(t / 10f) * (float) 0.92;
        Vec3 line = ar.to.m_82546_(ar.from);
        Vec3 head = ar.from.m_82549_(line.m_82490_(reach));
        p.streak(p.glow, head, ar.to, 0.3 * fade, AMBER, 0.0f, 0.35f * fade);
        p.streak(p.glow, head, ar.to, 0.07, CORE, 0.2f * fade, fade);
        // Two strands spiralling around the shaft.
        Vec3 along = line.m_82541_();
        Vec3 side = along.m_82537_(new Vec3(0, 1, 0));
        // A vertical shot has no cross product with world up, so a fixed side is used.
        if (side.m_82556_() < 1.0E-4) side = new Vec3(1, 0, 0); else side = side.m_82541_();
        Vec3 side2 = side.m_82537_(along);
        int seg = 20;
        for (int arm = 0; arm < 2; arm++) {
            Vec3 prev = null;
            for (int i = 0; i <= seg; i++) {
                // The spiral only covers the part behind the head, from reach to the target.
                double u = Mth.m_14139_((double) i / seg, reach, 1.0);
                double angle = u * line.m_82553_() * 2.2 + arm * Math.PI + t * 0.5;
                // The radius narrows to 40% toward the target.
                double r = 0.2 * (1 - u * 0.6) * (0.4 + 0.6 * fade);
                Vec3 pt = ar.from.m_82549_(line.m_82490_(u)).m_82549_(side.m_82490_(Math.cos(angle) * r)).m_82549_(side2.m_82490_(Math.sin(angle) * r));
                if (prev != null) p.streak(p.glow, prev, pt, 0.035, GOLD, 0.45f * fade, 0.45f * fade);
                prev = pt;
            }
        }
        if (ar.hit && t < 7) {
            float f = t / 7f;
            for (int i = 0; i < 10; i++) {
                float ang = i * 6.2831855F / 10f + 0.3f;
                float len = (i % 2 == 0 ? 1.2f : 0.7f) * KingFxPainter.easeOut(f * 1.6f);
                line(p, p.glow, ar.to, Mth.m_14089_(ang) * 0.15f, Mth.m_14031_(ang) * 0.15f,
                        Mth.m_14089_(ang) * (0.15f + len), Mth.m_14031_(ang) * (0.15f + len), 0.06f,
                        i % 2 == 0 ? CORE : GOLD, 1 - f, 0);
            }
        }
    }

    // ----------------------------------------------------------------- the book closing

    /**
     * Ground ring with rising wisps where the actor vanishes or reappears. Leaving, the ring widens over
     * twelve ticks; arriving, it narrows over eight ticks that start four ticks before the return.
     */
    private static void burst(KingFxPainter p, Vec3 c, float t, boolean arriving) {
        float life = arriving ? 8 : 12;
        // Arriving, f reaches 0 four ticks before the return, matching the draw condition in
        // draw().
        float f = arriving ? (t + 4) / life : t / life;
        if (f < 0 || f > 1) return;
        // Arriving, alpha reaches full at f = 0.5 and fades out from f = 0.6 to 1.
        float a = arriving ? KingFxPainter.smooth(f * 2f) * (1 - KingFxPainter.smooth((f - 0.6f) / 0.4f))
                : 1 - KingFxPainter.smooth(f);
        float reach = arriving ? Mth.m_14179_(KingFxPainter.easeOut(f), 1.7f, 0.35f)
                : Mth.m_14179_(KingFxPainter.easeOut(f), 0.35f, 1.9f);
        Vec3 land = c.m_82520_(0, 0.05, 0);
        p.ring(p.glow, land, reach, 0.35, AMBER, 0.5f * a, 40);
        p.ring(p.glow, land, reach, 0.08, CORE, 0.8f * a, 40);
        // Nine wisps climbing from the ring.
        for (int i = 0; i < 9; i++) {
            double ang = i * 6.2831855F / 9.0F + 0.35;
            Vec3 foot = land.m_82520_(Math.cos(ang) * reach * 0.8, 0, Math.sin(ang) * reach * 0.8);
            // i * 7 % 3 cycles 0, 1, 2, so wisp heights step through 1, 1.25 and 1.5; wisp 1 rises
            // 1.25.
            float rise = (1 + 0.5f * (i * 7 % 3) / 2f) * (arriving ? a : 1 - f * 0.7f);
            Vec3 prev = foot;
            for (int k = 1; k <= 5; k++) {
                double m = (double) k / 5, wob = Math.sin(m * 3 + t * 0.6 + i) * 0.12 * m;
                Vec3 pt = foot.m_82520_(Math.cos(ang + 1.3) * wob, m * rise, Math.sin(ang + 1.3) * wob);
                p.streak(p.glow, prev, pt, 0.16 * (1 - m * 0.7), k < 3 ? GOLD : AMBER,
                        a * (float) (1 - (m - 0.2)) * 0.8f, a * (float) (1 - m) * 0.8f);
                prev = pt;
            }
        }
    }

    // ----------------------------------------------------------------- the spirit fox

    /**
     * The spirit fox crouching at the vanish point, facing the first hit mark, until half a tick after
     * the next dash begins.
     */
    private static void crouch(KingFxPainter p, ClientLevel lv, Hunt h, double now, float pt) {
        double nextDash = Double.POSITIVE_INFINITY;
        // Only dashes from this vanish count.
        for (Dash d : h.dashes) if (d.at >= h.vanishAt) nextDash = Math.min(nextDash, d.at);
        float t = (float) (now - h.vanishAt);
        // The fox lasts at most 16 ticks and ends half a tick after the next dash starts.
        if (now >= nextDash + 0.5 || t < 0 || t > 16) return;
        Vec3 target = null;
        for (Mark m : h.marks) {
            if (Double.isNaN(m.hitAt)) continue;
            Entity e = lv.m_6815_(m.id);
            // Faces the first hit mark that is loaded.
            if (e != null) { target = e.m_20318_(pt); break; }
        }
        Vec3 flat = target == null ? new Vec3(0, 0, 1) : target.m_82546_(h.vanishPos).m_82542_(1, 0, 1);
        // A target directly above or below the vanish point leaves no horizontal direction, so the
        // fox faces +Z.
        if (flat.m_82556_() < 1.0E-4) flat = new Vec3(0, 0, 1);
        Vec3 fwd = flat.m_82541_();
        float a = KingFxPainter.smooth(t / 2.5f)
                * (Double.isInfinite(nextDash) ? 1f : 1f - KingFxPainter.smooth((float) (now - nextDash + 0.5)));
        float sink = KingFxPainter.smooth((t - 1.5f) / 3f);
        spirit(p, h.vanishPos.m_82520_(0, 0.95 - 0.28 * sink, 0).m_82549_(fwd.m_82490_(0.3)), fwd,
                1.45, 1 + 0.2 * Math.sin(t * 0.9), a);
    }

    /**
     * Draws the spirit fox geometry at {@code c}, facing {@code fwd}. {@code scale} multiplies the
     * geometry's own units and {@code limbs} is handed to the geometry.
     */
    private static void spirit(KingFxPainter p, Vec3 c, Vec3 fwd, double scale, double limbs, float a) {
        if (a <= 0.01f) return;
        Vec3 cross = fwd.m_82537_(new Vec3(0, 1, 0));
        Vec3 side = cross.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : cross.m_82541_();
        // up is rebuilt from side and fwd so the three axes stay perpendicular even when fwd is
        // tilted.
        Vec3 up = side.m_82537_(fwd).m_82541_();
        SpiritFoxAmbushGeometry.emit(limbs, (v0, v1, v2, color, alpha) -> {
            // color is packed as 0xRRGGBB.
            float[] rgb = { (color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f };
            float ff = (float) alpha * a;
            Vec3 w0 = fox(c, fwd, up, side, v0, scale), w1 = fox(c, fwd, up, side, v1, scale), w2 = fox(c, fwd, up, side, v2, scale);
            // Each triangle as a quad with a repeated last vertex.
            p.vertex(p.glow, w0, rgb, ff); p.vertex(p.glow, w1, rgb, ff); p.vertex(p.glow, w2, rgb, ff);
            p.vertex(p.glow, w2, rgb, ff);
        });
    }

    private static Vec3 fox(Vec3 c, Vec3 fwd, Vec3 up, Vec3 side, SpiritFoxAmbushGeometry.Point v, double scale) {
        return c.m_82549_(fwd.m_82490_(v.x() * scale)).m_82549_(up.m_82490_(v.y() * scale)).m_82549_(side.m_82490_(v.z() * scale));
    }

    /** A dash streak; spirit dashes also carry the fox at their head. */
    private static void dash(KingFxPainter p, Dash d, float age, Entity actor, float pt) {
        // A dash lives its own ticks plus ten, fading over the last eight.
        if (age < 0 || age > d.ticks + 10) return;
        float prog = Mth.m_14036_(age / (float) d.ticks, 0, 1);
        Vec3 line = d.to.m_82546_(d.from);
        if (line.m_82556_() < 1.0E-4) return;
        Vec3 dir = line.m_82541_();
        float fade = 1 - KingFxPainter.smooth(Math.max(0, age - (float) d.ticks) / 8f);
        float w = d.spirit ? 0.8f : 1.1f;
        double k = KingFxPainter.easeOut(prog);
        // The tail follows the head, starting at 40% of the dash.
        double start = KingFxPainter.smooth((float) Math.max(0, (age - d.ticks * 0.4) / (d.ticks + 6)));
        Vec3 lift = new Vec3(0, w, 0);
        // A straight spirit dash overshoots up to 0.9 blocks over four ticks after it ends; other
        // dashes head at the actor, or at the end point if it is not loaded.
        Vec3 head = d.spirit ? d.point(k).m_82549_(dir.m_82490_(d.arc ? 0 : 0.9 * KingFxPainter.easeOut(Math.max(0, age - (float) d.ticks) / 4f)))
                : (actor != null ? actor.m_20318_(pt) : d.to);
        // Arced dashes are split into segments so the streak follows the hop.
        int n = d.arc ? 10 : 1;
        for (int i = 0; i < n; i++) {
            double a0 = Mth.m_14139_((double) i / n, start, k), a1 = Mth.m_14139_((double) (i + 1) / n, start, k);
            Vec3 s = d.point(a0).m_82549_(lift), e = (i == n - 1 ? head.m_82549_(lift) : d.point(a1).m_82549_(lift));
            // Alpha rises along the streak from 0 at the tail to full at the head; with one
            // segment the tail end is fully transparent.
            float f0 = (float) ((double) i / n), f1 = (float) ((double) (i + 1) / n);
            p.streak(p.glow, s, e, d.spirit ? 0.7 : 0.45, AMBER, 0.32f * fade * f0, 0.32f * fade * f1);
            p.streak(p.glow, s, e, d.spirit ? 0.22 : 0.14, GOLD, 0.55f * fade * f0, 0.55f * fade * f1);
            p.streak(p.glow, s, e, 0.06, CORE, 0.8f * fade * f0, 0.8f * fade * f1);
        }
        if (!d.spirit) return;
        // The fox fades in within 0.8 ticks and out over four ticks after the dash ends.
        float spiritAlpha = KingFxPainter.smooth(age / 0.8f) * (1 - KingFxPainter.smooth(Math.max(0, age - (float) d.ticks) / 4f));
        // On an arc the fox faces along the curve.
        Vec3 path = dir;
        if (d.arc) {
            // Direction is taken between points 0.05 either side of the head, clamped to the path.
            Vec3 ahead = d.point(Math.min(1, k + 0.05)).m_82546_(d.point(Math.max(0, k - 0.05)));
            if (ahead.m_82556_() > 1.0E-5) path = ahead.m_82541_();
        }
        // The value handed to the geometry grows with age from 2 up to 6.8.
        spirit(p, head.m_82549_(lift), path, 1.45, 2 + Math.min(4.8, age * 1.3), spiritAlpha);
    }

    /**
     * One cut: a flickering slash before the flare, then a bright flash, and after it the line parts
     * into two strands and scatters into drifting sparks.
     */
    private static void cut(KingFxPainter p, Cut c, float age, double flareAt, double now) {
        // Even cuts tilt +34 degrees and odd ones -40, each further turned by 0.19 radians per
        // index.
        float ang = (c.index % 2 == 0 ? 34 : -40) * 0.017453292F + c.index * 0.19f;
        // Lengths cycle 0.95, 1.05 and 1.15 with the index.
        float len = 0.95f + 0.1f * (c.index % 3);
        float draw = KingFxPainter.easeOut(age / 1.5f) * len;
        float ux = Mth.m_14089_(ang), vx = Mth.m_14031_(ang);
        float nx = -vx, ny = ux;
        Vec3 at = c.last;
        // Without a flare the cut stays in its flickering state.
        float closed = Double.isNaN(flareAt) ? -1 : (float) (now - flareAt);
        if (closed < 0) {
            float f = 1 - KingFxPainter.smooth((age - 2) / 5f);
            float flick = 0.75f + 0.25f * Mth.m_14031_(age * 2.1f + c.index);
            line(p, p.glow, at, -ux * draw, -vx * draw, ux * draw, vx * draw, 0.1f + 0.2f * f, CREST, (0.25f + 0.35f * f) * flick, (0.25f + 0.35f * f) * flick);
            line(p, p.glow, at, -ux * draw * 1.08f, -vx * draw * 1.08f, ux * draw * 1.08f, vx * draw * 1.08f, 0.03f + 0.03f * f, CORE, 0.7f * flick + 0.3f * f, 0.7f * flick + 0.3f * f);
            return;
        }
        // Twelve ticks after the flare the cut is gone.
        if (closed > 12) return;
        if (closed < 3) {
            float f = KingFxPainter.easeOut(closed / 1.5f);
            draw = len * (1 + 0.35f * f);
            line(p, p.glow, at, -ux * draw, -vx * draw, ux * draw, vx * draw, 0.45f * f, CREST, 0.6f, 0.6f);
            line(p, p.glow, at, -ux * draw, -vx * draw, ux * draw, vx * draw, 0.12f, CORE, 1f, 1f);
        }
        // The parting starts 1.5 ticks after the flare and completes at tick 12.
        float f = Math.max(0, (closed - 1.5f) / 10.5f);
        // The line parts into two strands moving apart.
        float gap = 0.04f + 0.4f * KingFxPainter.easeOut(f), fade = 1 - KingFxPainter.smooth(f);
        for (int t = -1; t <= 1; t += 2) {
            float ox = nx * gap * t, oy = ny * gap * t;
            line(p, p.glow, at, -ux * len + ox, -vx * len + oy, ux * len + ox, vx * len + oy, 0.05f, CORE, fade, fade);
            line(p, p.glow, at, -ux * len + ox, -vx * len + oy, ux * len + ox, vx * len + oy, 0.2f, GOLD, fade * 0.4f, fade * 0.4f);
        }
        // Eight spinning sparks drift outward and sink.
        for (int i = 0; i < 8; i++) {
            // Sparks are spread along 90% of the cut and alternate sides.
            float s = (i / 7f * 2 - 1) * len * 0.9f, side = i % 2 == 0 ? 1 : -1;
            float drift = KingFxPainter.easeOut(f) * (0.6f + 0.25f * (i % 3));
            // Sparks sink by up to 0.4 as the parting completes.
            float rx = ux * s + nx * side * (gap + drift), ry = vx * s + ny * side * (gap + drift) - f * f * 0.4f;
            float wob = 0.09f * (1 - f * 0.6f), ph = i * 1.3f + f * 6f;
            p.vertex(p.glow, at(at, rx + Mth.m_14089_(ph) * wob, ry + Mth.m_14031_(ph) * wob), CORE, fade);
            p.vertex(p.glow, at(at, rx - Mth.m_14031_(ph) * wob * 0.5f, ry + Mth.m_14089_(ph) * wob * 0.5f), GOLD, fade);
            p.vertex(p.glow, at(at, rx - Mth.m_14089_(ph) * wob, ry - Mth.m_14031_(ph) * wob), AMBER, fade * 0.6f);
            p.vertex(p.glow, at(at, rx + Mth.m_14031_(ph) * wob * 0.5f, ry - Mth.m_14089_(ph) * wob * 0.5f), GOLD, fade);
        }
    }
}
