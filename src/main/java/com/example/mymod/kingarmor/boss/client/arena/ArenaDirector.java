package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side spectator camera for the ember arena: it picks shots from combat signals (damage,
 * falls, skill casts, god interventions) and eases the camera between them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaDirector {

    /** How a shot frames its subject. */
    enum Kind {
        WIDE, // the whole field, orbiting the battle centre
        FOLLOW, // trailing one fighter
        CLOSE, // a heavy attack: low and near
        AREA, // an area attack: pulled back until the whole blast is in frame
        FALL, // a unique combatant going down: slow, low orbit
        HIGH, // high orbit over the venue while Mother intervenes
        DUEL, // two bosses close together, framed between them
    }

    private ArenaDirector() {}

    /** Name of the current shot, for debug display. */
    static String shotName() {
        return shot == null ? "-" : shot.kind + (shot.skill.isEmpty() ? "" : ":" + shot.skill);
    }

    /**
     * Per art: { shot length in ticks, ticks before a close shot widens into an area shot }.
     */
    private static final Map<String, int[]> ART_TICKS;
    static {
        ART_TICKS = new HashMap<>();
        ART_TICKS.put("full_moon", new int[]{150, 70});
        ART_TICKS.put("barrage", new int[]{150, 36});
    }

    static {
        ART_TICKS.put("war_stomp", new int[]{90, 34});
        ART_TICKS.put("meteor", new int[]{110, 0});
        ART_TICKS.put("cavalry", new int[]{120, 0});
        ART_TICKS.put("five_arrows", new int[]{80, 0});
        ART_TICKS.put("vault", new int[]{60, 0});
        ART_TICKS.put("moon_rite", new int[]{70, 0});
        ART_TICKS.put("charge", new int[]{60, 0});
        ART_TICKS.put("flurry", new int[]{60, 40});
        ART_TICKS.put("statues", new int[]{50, 30});
        ART_TICKS.put("ride", new int[]{120, 0});
        ART_TICKS.put("court", new int[]{200, 0});
        ART_TICKS.put("plunge", new int[]{60, 0});
        ART_TICKS.put("ascend", new int[]{125, 0});
        ART_TICKS.put("radiance", new int[]{165, 0});
        ART_TICKS.put("court_broken", new int[]{60, 0});
    }

    /** Arts that open on a close shot; the rest below open on an area shot. */
    private static final Set<String> CLOSE_ARTS = Set.of("full_moon", "barrage", "war_stomp", "flurry", "statues");
    private static final Set<String> AREA_ARTS = Set.of(
            "meteor", "cavalry", "five_arrows", "vault", "moon_rite", "charge", "ride", "court",
            "plunge", "ascend", "radiance", "court_broken");

    /** Minimum wall-clock gap between two ordinary art shots. */
    private static final long ART_GAP_MS = 9000L;
    /** Ticks the current shot holds before a request below top priority may replace it. */
    private static final double HOLD_BEFORE_ART = 60.0;
    private static long lastArtMs = -ART_GAP_MS;

    private static final class Shot {
        final Kind kind;
        final int focus; /** entity id, or -1 for an anchored shot (HIGH). */
        final int other; /** second party for DUEL. */
        final String skill;
        final int priority; // higher priorities may cut into lower ones
        final double start;
        final double min, max; // ticks: the shot holds at least `min`, and is always gone by `max`
        final long startMs; // wall clock: orbits are paced in real seconds
        Vec3 anchor; // where the camera stands; re-chosen by place()
        double distance = 10.0, height = 3.0, sideSign = 1.0;
        double angle; // the orbit's starting bearing around the battle centre
        long anchoredMs; // when the anchor was last (re)chosen
        Vec3 lastFocus; // what a FALL shot watches once the body is gone
        Shot(Kind kind, int focus, int other, String skill, int priority, double min, double max) {
            this.kind = kind; this.focus = focus; this.other = other; this.skill = skill;
            this.priority = priority; this.start = ArenaBroadcast.gameTime(0); this.min = min; this.max = max;
            this.startMs = Util.m_137550_();
        }
        double age(float partialTick) { return ArenaBroadcast.gameTime(partialTick) - start; }
    }

    // ---- State
    private static boolean on;
    private static Shot shot;
    private static Vec3 camPos, camLook;
    private static Vec3 posVel = Vec3.f_82478_, lookVel = Vec3.f_82478_; // spring velocities
    private static long lastNs;
    private static boolean cut; // next frame jumps straight to the shot instead of easing
    /** The field of view in use; it eases toward the wanted value. */
    private static float fov = 70f, fovWant = 70f;
    /** Letterbox bar weight: wanted state and the eased rendered value. */
    private static float letterbox, letterboxWant;
    /** When the director was toggled; a tally is shown for a few seconds after it. */
    private static long toggledAt;
    private static boolean wideNext = true;
    private static Vec3 battleCentre;
    /** How far the live units spread around their centre; sizes the WIDE orbit. */
    private static double battleSpread = 10.0;

    // ---- Heat per entity id from damage dealt/taken and other events, with exponential decay.
    private static final Map<Integer, Float> HEAT = new HashMap<>();
    private static long lastMoveAsk;
    /** unit -> when it last got a clutch shot. */
    private static final Map<Integer, Long> CLUTCH = new HashMap<>();
    /** When the last duel shot began. */
    private static long lastDuelMs = -60000L;
    static Frame last;

    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return on && mc.f_91073_ != null && mc.f_91074_ != null && EmberArenaClient.inArena();
    }

    static void toggle() {
        Minecraft mc = Minecraft.m_91087_();
        // When turning off, leave the player looking where the camera last looked.
        if (on && mc.f_91074_ != null && camPos != null) {
            // Minecraft yaw is 0 toward +Z and grows clockwise, hence atan2(−x, z); pitch is
            // negative when looking up.
            Vec3 toward = camLook.m_82546_(camPos);
            mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)));
            mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(toward.f_82480_,
                    Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_))));
        }
        on = !on;
        toggledAt = Util.m_137550_();
        // Clearing the camera makes the first active frame pick a shot and jump to it.
        shot = null;
        camPos = null;
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237115_(
                    "gui.fantasyweapons.ember_arena.director." + (on ? "on" : "off")), true);
        }
    }

    /**
     * Clutch and art cooldowns survive stop().
     */
    static void stop() {
        on = false;
        shot = null;
        camPos = null;
        HEAT.clear();
    }

    // ---- Signals

    static void hit(int targetId, int attackerId, float damage) {
        // The attacker earns full damage as heat, the target 40%. Heat accrues even while the
        // director is off; only stop() clears it.
        heat(attackerId, damage);
        heat(targetId, damage * 0.4f);
        clutch(targetId, attackerId);
    }

    /** A unique unit at or below a quarter of its health gets a follow shot, at most once per
     *  20 seconds per unit. */
    private static void clutch(int unitId, int otherId) {
        if (!active()) return;
        LivingEntity u = living(unitId);
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(unitId);
        if (u == null || v == null || !ArenaBroadcast.unit(v).unique) return;
        // Health checked on the client entity: at most 25% of max qualifies.
        if (u.m_21223_() > u.m_21233_() * 0.25f) return;
        long now = Util.m_137550_();
        if (now - CLUTCH.getOrDefault(unitId, -60000L) < 20000L) return;
        // The cooldown is recorded only on acceptance, so a refused clutch can retry on the next
        // hit.
        if (request(new Shot(Kind.FOLLOW, unitId, otherId, "", 3, 50, 120))) {
            CLUTCH.put(unitId, now);
        }
    }

    /** A god steps in: Mother gets a high orbit, Perfect a follow shot on the rewarded entity. */
    static void god(EmberArenaKinds.Sponsor sponsor, Entity rewarded) {
        if (!active()) return;
        switch (sponsor) {
            case MOTHER -> request(new Shot(Kind.HIGH, -1, -1, "mother", 4, 120, 170));
            case PERFECT -> {
                if (rewarded != null) {
                    request(new Shot(Kind.FOLLOW, rewarded.m_19879_(), -1, "", 4, 70, 140));
                }
            }
            default -> {}
        }
    }

    /** Two bosses from opposite sides within 9 blocks get a duel shot, at most once per 25 seconds. */
    private static void duelWatch() {
        // Only the first boss pair within range is tried each frame. The cooldown starts only when
        // the duel shot is actually accepted.
        if (shot != null && (shot.kind == Kind.DUEL || shot.priority >= 4)) return;
        if (Util.m_137550_() - lastDuelMs < 25000L) return;
        List<LivingEntity> a = units(0), b = units(1);
        for (LivingEntity x : a) {
            if (!(x instanceof NewKingBossEntity)) continue;
            for (LivingEntity y : b) {
                if (!(y instanceof NewKingBossEntity)) continue;
                if (x.m_20270_(y) > 9f) continue;
                if (request(new Shot(Kind.DUEL, x.m_19879_(), y.m_19879_(), "", 3, 60, 130))) {
                    lastDuelMs = Util.m_137550_();
                }
                return;
            }
        }
    }

    /** A combatant went down: a unique one gets a fall shot. */
    static void fall(int unitId, int otherId) {
        heat(otherId, 40f);
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(unitId);
        if (!active()) return;
        if (v == null || !ArenaBroadcast.unit(v).unique) return;
        // Priority 5 with a 50–70 tick span; see request() for how falls hold.
        Shot s = new Shot(Kind.FALL, unitId, otherId, "", 5, 50, 70);
        // Seed the position so the shot can still frame the spot once the entity is gone.
        Entity e = Minecraft.m_91087_().f_91073_.m_6815_(unitId);
        if (e != null) s.lastFocus = e.m_20182_();
        request(s);
    }

    /** A special art was cast: close arts open on a close shot, area arts on an area shot. */
    static void art(int unitId, String skill) {
        heat(unitId, 25f);
        if (!active()) return;
        boolean close = CLOSE_ARTS.contains(skill);
        boolean area = AREA_ARTS.contains(skill);
        // A skill in neither set gets no camera shot, only heat.
        if (!close && !area) return;
        // These two skip the art gap and take top priority.
        boolean urgent = skill.equals("ascend") || skill.equals("radiance");
        if (!urgent && Util.m_137550_() - lastArtMs < ART_GAP_MS) return;
        int[] t = ART_TICKS.getOrDefault(skill, new int[]{80, 0});
        // Urgent arts get priority 5 and a minimum just 10 ticks under their length; others are
        // held at least 70 ticks or their full length if shorter. Example: radiance {165} gives
        // priority 5, min 155, max 165; full_moon {150} gives priority 4, min 70, max 150.
        boolean landed = request(new Shot(close ? Kind.CLOSE : Kind.AREA, unitId, -1, skill,
                urgent ? 5 : close ? 4 : 3, urgent ? t[0] - 10 : Math.min(t[0], 70), t[0]));
        if (landed) lastArtMs = Util.m_137550_();
    }

    private static void heat(int unitId, float amount) {
        if (unitId < 0) return;
        HEAT.merge(unitId, amount, Float::sum);
    }

    /**
     * Replacement rules, in order: a fall request yields only to a fall still under its own
     * minimum. Any other request is refused while a higher-priority shot is under its minimum, or,
     * below priority 5, during the first 60 ticks of any shot. It is also refused while a fall is
     * still under its maximum, so a fall always plays out unless a newer fall takes over.
     */
    private static boolean request(Shot requested) {
        // A new shot may replace the current one only after it has held for a while; a fall shot
        // only yields to another fall once its minimum has passed.
        if (shot != null) {
            double age = shot.age(0);
            if (requested.kind == Kind.FALL) {
                if (shot.kind == Kind.FALL && age < shot.min) return false;
            } else {
                if (requested.priority < shot.priority && age < shot.min) return false;
                // Priority 5 covers fall shots and the urgent arts.
                if (requested.priority < 5 && age < HOLD_BEFORE_ART) return false;
                if (shot.kind == Kind.FALL && age < shot.max) return false;
            }
        }
        begin(requested);
        return true;
    }

    private static void begin(Shot next) {
        // Start orbits from the bearing the camera already has around the battle centre.
        next.angle = camPos != null && battleCentre != null
                ? Math.atan2(camPos.f_82481_ - battleCentre.f_82481_, camPos.f_82479_ - battleCentre.f_82479_)
                : Math.random() * Math.PI * 2;
        shot = next;
        place(next, 0);
        // The next frame jumps to the new anchor instead of easing.
        cut = true;
    }

    /** (Re)choose where this shot stands, from where the action is now. */
    private static void place(Shot next, float partialTick) {
        next.anchoredMs = Util.m_137550_();
        Vec3[] a = action(next, partialTick);
        if (a == null) return;
        Vec3 focus = a[0];
        Vec3 target = a[1];
        double reach = a[2].f_82479_;
        // Stand to the side of the focus-to-target line, keeping the side the camera is already on.
        Vec3 face = flat(target.m_82546_(focus));
        // When the target sits on the focus (closer than about 0.7 blocks), there is no line to
        // stand beside; use the focus's facing instead.
        if (target.m_82557_(focus) < 0.5) {
            face = flat(Vec3.m_82498_(0, focusYaw(next)));
        }
        Vec3 side = new Vec3(-face.f_82481_, 0, face.f_82479_);
        // Flip to whichever side of the line the camera already occupies, so a re-placement does
        // not jump across the action.
        if (camPos != null && camPos.m_82546_(target).m_82526_(side) < 0) {
            side = side.m_82490_(-1);
        }
        switch (next.kind) {
            case CLOSE -> {
                next.distance = 4.4;
                next.height = 0.9;
                next.anchor = clearSpot(focus, flat(Vec3.m_82498_(0, focusYaw(next)))
                        .m_82490_(0.8).m_82549_(side.m_82490_(0.6)).m_82541_(), next.distance, next.height);
            }
            case FOLLOW -> {
                next.distance = 11.0;
                next.height = 3.6;
                next.anchor = clearSpot(target, side.m_82490_(0.85).m_82546_(face.m_82490_(0.45))
                        .m_82541_(), next.distance, next.height);
            }
            case DUEL -> {
                next.distance = 7.5;
                next.height = 1.7;
                next.anchor = clearSpot(target, side, next.distance, next.height);
            }
            case AREA -> {
                // Pull back far enough for the whole pack plus a margin.
                fovWant = 62f;
                if ("radiance".equals(next.skill)) {
                    next.distance = 15.0;
                    next.height = 0.35;
                    next.anchor = clearSpot(focus, side, next.distance, next.height);
                    break;
                }
                // 31 degrees is half of the 62-degree field of view set above. Example: reach 3
                // gives (3 + 4) / tan 31° ≈ 11.6 blocks and a height of about 6.9. The distance is
                // clamped to 10–34.
                next.distance = Mth.m_14008_((reach + 4.0) / Math.tan(Math.toRadians(31)), 10.0,
                        "radiance".equals(next.skill) ? 72.0 : 34.0);
                next.height = next.distance * 0.42 + 2.0;
                next.anchor = clearSpot(target, side.m_82490_(0.9).m_82546_(face.m_82490_(0.3)).m_82541_(),
                        next.distance, next.height);
            }
            default -> {
            }
        }
    }

    /** Turn the standing point around the subject in 25-degree steps (nearest first) until one has
     *  a clear sight line; if none does, stand higher above the first choice. */
    private static Vec3 clearSpot(Vec3 target, Vec3 stand, double distance, double height) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 eye = target.m_82520_(0, 1.4, 0);
        for (int i = 0; i < 8; i++) {
            // Bearings tried in order: 0, −25, +25, −50, +50, −75, +75, −100 degrees, rotated in
            // the horizontal plane.
            double turn = ((i % 2 == 0) ? 1 : -1) * Math.ceil(i / 2.0) * Math.toRadians(25);
            double sn = Math.sin(turn), cs = Math.cos(turn);
            Vec3 spun = new Vec3(stand.f_82479_ * cs - stand.f_82481_ * sn, 0, stand.f_82479_ * sn + stand.f_82481_ * cs);
            Vec3 candidate = keepIn(target.m_82549_(spun.m_82490_(distance)).m_82520_(0, height, 0));
            BlockHitResult clear = mc.f_91073_.m_45547_(new ClipContext(eye, candidate,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
            if (clear.m_6662_() != HitResult.Type.BLOCK) return candidate;
        }
        // The raised fallback is not checked for a clear line of sight.
        return keepIn(target.m_82549_(stand.m_82490_(distance)).m_82520_(0, height + 4.0, 0));
    }

    /** The focus position, the framing target and the span (in x) for the shot, or null if the
     *  focus is gone. */
    private static Vec3[] action(Shot s, float partialTick) {
        LivingEntity self = living(s.focus);
        if (self == null)
            return null;
        Vec3 aim = self.m_20318_(partialTick);
        switch (s.kind) {
            case CLOSE, AREA -> {
                if ("radiance".equals(s.skill)) {
                    // Radiance frames a point 14 blocks above the caster with a fixed span of 34.
                    return new Vec3[] {aim, aim.m_82520_(0, 14.0, 0), new Vec3(34.0, 0, 0)};
                }
                // Frame the caster together with the opponents within 15 blocks.
                List<Vec3> pack = new ArrayList<>();
                pack.add(aim);
                // A unit of unknown side counts as side 0, so its opponents are taken from side 1.
                for (LivingEntity opponent : units(sideOf(self) == 0 ? 1 : 0)) {
                    if (opponent.m_20270_(self) < 15) pack.add(opponent.m_20318_(partialTick));
                }
                Vec3 middle = Vec3.f_82478_;
                for (Vec3 point : pack) middle = middle.m_82549_(point);
                // The caster is always in the pack, so the divisor is at least 1.
                middle = middle.m_82490_(1.0 / pack.size());
                double span = 3.0;
                for (Vec3 point : pack) span = Math.max(span, point.m_82554_(middle));
                return new Vec3[] {aim, middle, new Vec3(span, 0, 0)};
            }
            case FOLLOW -> {
                // Lean the target toward the nearest foe when one is close enough to matter.
                LivingEntity nearest = nearestFoe(self);
                // Example: a foe 10 blocks away puts the target 4 blocks toward it and gives a
                // span of 7. The span is capped at 12.
                Vec3 goal = nearest != null && nearest.m_20270_(self) < 24f
                        ? aim.m_165921_(nearest.m_20318_(partialTick), 0.4) : aim;
                double span = nearest == null ? 3.0
                        : Math.min(12.0f, nearest.m_20270_(self) / 2f + 2f);
                return new Vec3[] {aim, goal,
                        new Vec3(span, 0, 0)};
            }
            case DUEL -> {
                LivingEntity other = living(s.other);
                Vec3 opposite = other != null ? other.m_20318_(partialTick) : aim;
                // Half-way between the duelists.
                return new Vec3[] {aim, aim.m_165921_(opposite, 0.5),
                        new Vec3(Math.max(3.0, aim.m_82554_(opposite) / 2 + 2), 0, 0)};
            }
            default -> {
                return new Vec3[] {aim, aim, new Vec3(3.0, 0, 0)};
            }
        }
    }

    // ---- Per-frame camera

    /** Camera position, yaw and pitch for one frame. */
    public record Frame(Vec3 pos, float yaw, float pitch) {}

    /** The render camera for this frame, or null while the director is inactive. */
    public static Frame camera(float partialTick) {
        if (!active()) return null;
        // A series-camera frame overrides everything. The current shot is dropped, so when the
        // series ends next() picks a new one with a hard cut. A third element, if present, carries
        // the field of view in x.
        Vec3[] blend = ArenaSeriesCamera.shot();
        if (blend != null) {
            camPos = blend[0];
            camLook = blend[1];
            posVel = Vec3.f_82478_;
            lookVel = Vec3.f_82478_;
            shot = null;
            fov = fovWant = blend.length > 2 ? (float) blend[2].f_82479_ : 70f;
            Vec3 c = camLook.m_82546_(camPos);
            last = new Frame(camPos,
                    (float) Math.toDegrees(Math.atan2(-c.f_82479_, c.f_82481_)),
                    (float) -Math.toDegrees(Math.atan2(c.f_82480_, Math.sqrt(c.f_82479_ * c.f_82479_ + c.f_82481_ * c.f_82481_))));
            return last;
        }
        long now = Util.m_137569_();
        // Real elapsed time, clamped to 0–0.1 s so a stall or pause cannot make the springs
        // overshoot. The first frame assumes 16 ms.
        float dt = lastNs == 0 ? 0.016f : Mth.m_14036_((now - lastNs) / 1e9f, 0f, 0.1f);
        lastNs = now;
        decay(dt);
        survey(partialTick);
        duelWatch();
        if (shot == null || shot.age(partialTick) >= shot.max || lost(shot)) next();
        // A close shot widens into an area shot for the rest of the art once its close part is over.
        if (shot.kind == Kind.CLOSE) {
            int[] t = ART_TICKS.getOrDefault(shot.skill, new int[]{80, 30});
            if (shot.age(partialTick) >= t[1]) {
                Shot release = new Shot(Kind.AREA, shot.focus, -1, shot.skill, shot.priority, 0, t[0] - t[1]);
                shot = release;
                place(release, partialTick);
                cut = true;
            }
        }
        Vec3[] aim = aim(shot, partialTick);
        // next() always installs a shot. A FOLLOW it picks has a living focus, so the second
        // attempt normally succeeds; a null frame leaves vanilla rendering.
        if (aim == null) { next(); aim = aim(shot, partialTick); if (aim == null) return null; }
        if (camPos == null || cut) {
            camPos = aim[0];
            camLook = aim[1];
            // A hard cut drops the spring's velocity.
            posVel = Vec3.f_82478_;
            lookVel = Vec3.f_82478_;
            fov = fovWant;
            cut = false;
        } else {
            // Spring stiffness by kind.
            Kind kind = shot.kind;
            // Look springs are stiffer than position springs, so the aim tracks the action while
            // the camera glides. Close shots track hardest.
            double posK = 0.7, lookK = kind == Kind.WIDE ? 1.2 : kind == Kind.CLOSE ? 2.4 : 1.8;
            if (kind == Kind.WIDE) posK = 0.9;
            if (kind == Kind.FALL) posK = 1.6;
            posVel = spring(camPos, posVel, aim[0], posK, dt);
            camPos = camPos.m_82549_(posVel.m_82490_(dt));
            lookVel = spring(camLook, lookVel, aim[1], lookK, dt);
            camLook = camLook.m_82549_(lookVel.m_82490_(dt));
            // Exponential easing by elapsed time keeps the rate the same at any frame rate.
            // Letterbox eases faster (4 per second) than the field of view (1.5).
            fov = Mth.m_14179_(1f - (float) Math.exp(-dt * 1.5f), fov, fovWant);
        }
        letterbox = Mth.m_14179_(1f - (float) Math.exp(-dt * 4.0f), letterbox, letterboxWant);
        camPos = keepOut(camPos, camLook); // never shoot from inside a block
        Vec3 look = camLook.m_82546_(camPos);
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        last = new Frame(camPos, yaw, pitch);
        return last;
    }

    /** Critically damped spring toward (position, aim): gain trades reaction for settle. */
    private static Vec3 spring(Vec3 at, Vec3 intake, Vec3 aim, double gain, float dt) {
        // Critically damped form: acceleration = k²·(aim − at) − 2k·velocity. The caller adds the
        // updated velocity to the position (semi-implicit Euler). A larger gain settles faster;
        // 0.7 takes roughly 1.4 s per time constant.
        Vec3 accel = aim.m_82546_(at).m_82490_(gain * gain).m_82546_(intake.m_82490_(2 * gain));
        return intake.m_82549_(accel.m_82490_(dt));
    }

    /** Where the current shot wants to stand and what it looks at this frame; null when there is
     *  nothing left to frame. */
    private static Vec3[] aim(Shot s, float partialTick) {
        // aim() also sets the wanted field of view and letterbox as side effects on every call,
        // overriding whatever place() set.
        letterboxWant = 0f; // the default state is an open frame
        // Before the first survey, the arena centre stands in for the battle centre.
        Vec3 venue = battleCentre == null ? Vec3.m_82512_(NewKingArena.centerForSlot(-2)) : battleCentre;
        return switch (s.kind) {
            case WIDE -> {
                // Slow orbit around the battle centre, sized by the battle's spread.
                fovWant = 70f;
                double wideAge = Util.m_137550_() - s.startMs;
                // 0.04 rad per second is one full orbit in about 157 s.
                double gaze = s.angle + wideAge / 1000.0 * 0.04;
                // Example: a spread of 10 gives a radius of 25.5, and the camera sits 15.75 blocks
                // above the centre.
                double radius = Mth.m_14008_(battleSpread * 1.35 + 12.0, 16.0, 44.0);
                Vec3 orbit = keepIn(venue.m_82520_(Math.cos(gaze) * radius,
                        radius * 0.5 + 3.0, Math.sin(gaze) * radius));
                yield new Vec3[] {orbit, venue.m_82520_(0, 1.2, 0)};
            }
            case HIGH -> {
                fovWant = 68f;
                // 0.05 rad per second around the venue middle, 22 blocks out and 30 up.
                double turn = s.angle + (Util.m_137550_() - s.startMs) / 1000.0 * 0.05;
                Vec3 origin = ArenaVenue.middle();
                yield new Vec3[] {keepIn(origin.m_82520_(Math.cos(turn) * 22, 30, Math.sin(turn) * 22)),
                        origin.m_82520_(0, 1, 0)};
            }
            case CLOSE, FOLLOW, DUEL, AREA -> {
                Vec3[] a = action(s, partialTick);
                if (a == null || s.anchor == null) yield null;
                fovWant = s.kind == Kind.CLOSE ? 50f
                        : s.kind == Kind.AREA ? 62f : s.kind == Kind.DUEL ? 54f : 58f;
                if (s.kind == Kind.CLOSE || s.kind == Kind.DUEL) letterboxWant = 1f;
                if ("radiance".equals(s.skill)) {
                    fovWant = 80f;
                    letterboxWant = 1f;
                    yield new Vec3[] {s.anchor, a[1]};
                }
                // A close shot looks at the caster, the others at the framing target.
                Vec3 heart = s.kind == Kind.CLOSE ? a[0].m_82520_(0, 1.5, 0)
                        : a[1].m_82520_(0, 1.2, 0);
                // Re-place the anchor (except for close shots) when the target has drifted too far or
                // too near, at most every 2.5 seconds.
                double gap = s.anchor.m_82554_(a[1]);
                // Re-place outside 0.45–1.7 times the shot distance. For FOLLOW (11) that means a
                // gap over 18.7 or under 4.95 blocks. The gap is measured in 3D, so it already
                // includes the anchor's height.
                boolean drift = gap > s.distance * 1.7 || gap < s.distance * 0.45;
                if (s.kind != Kind.CLOSE && drift && Util.m_137550_() - s.anchoredMs > 2500) {
                    place(s, partialTick);
                }
                yield new Vec3[] {s.anchor, heart};
            }
            case FALL -> {
                LivingEntity who = living(s.focus);
                if (who != null) s.lastFocus = who.m_20318_(partialTick);
                if (s.lastFocus == null) yield null; // nothing left to frame
                // Low, slow orbit around the body or where it was last seen.
                letterboxWant = 1f;
                fovWant = 56f;
                // 0.2 rad per second is one turn in about 31 s, at a radius of 7 blocks.
                double turn = s.angle + (Util.m_137550_() - s.startMs) / 1000.0 * 0.2;
                Vec3 husk = s.lastFocus;
                Vec3 stand = keepIn(husk.m_82520_(Math.cos(turn) * 7, 2.8, Math.sin(turn) * 7));
                yield new Vec3[] {stand, husk.m_82520_(0, 0.9, 0)};
            }
            default -> null;
        };
    }

    // ---- Who is worth watching

    private static void decay(float dt) {
        // At 60 fps each frame multiplies heat by about 0.9967; after 5 s of quiet it is down to
        // about 37%. Entries under 0.5 are dropped so the map only holds recent actors.
        HEAT.replaceAll((id, h) -> h * (float) Math.exp(-dt / 5f)); // 5 s time constant
        HEAT.values().removeIf(h -> h < 0.5f);
    }

    private static void survey(float partialTick) {
        List<LivingEntity> live = units(-1);
        if (live.isEmpty()) {
            if (battleCentre == null) battleCentre = Vec3.m_82512_(NewKingArena.centerForSlot(-2));
            return;
        }
        Vec3 middle = Vec3.f_82478_;
        for (LivingEntity z : live) middle = middle.m_82549_(z.m_20318_(partialTick));
        middle = middle.m_82490_(1.0 / live.size());
        double spread = 0;
        for (LivingEntity z : live)
            spread = Math.max(spread, z.m_20318_(partialTick).m_82554_(middle));
        // Each frame moves 2% of the way toward the new centre and spread, smoothing out jitter.
        // The spread never goes below 6.
        battleCentre = battleCentre == null ? middle : battleCentre.m_165921_(middle, 0.02);
        battleSpread = Mth.m_14139_(0.02, battleSpread, Math.max(6.0, spread));
    }

    private static List<LivingEntity> units(int side) {
        Minecraft mc = Minecraft.m_91087_();
        List<LivingEntity> out = new ArrayList<>();
        EmberArenaStatePacket s = EmberArenaClient.state;
        if (s == null)
            return out;
        for (EmberArenaStatePacket.UnitView v : s.units()) {
            // A negative side means every side.
            if (side >= 0 && v.side() != side)
                continue;
            Entity e = mc.f_91073_.m_6815_(v.entityId());
            // Only entities this client has loaded and that are alive are returned.
            if (e instanceof LivingEntity le && le.m_6084_()) out.add(le);
        }
        return out;
    }

    private static boolean lost(Shot s) {
        // WIDE, FALL and HIGH shots do not depend on a living subject.
        if (s.kind == Kind.WIDE || s.kind == Kind.FALL || s.kind == Kind.HIGH) return false;
        // A duel ends as soon as either party dies.
        if (s.kind == Kind.DUEL && living(s.other) == null) return true;
        return living(s.focus) == null;
    }

    /**
     * Picks the next routine shot: alternates wide shots with following the living unit with the
     * most heat (or a boss when nothing has heat). Outside the fight only wide shots are used.
     */
    private static void next() {
        EmberArenaStatePacket s = EmberArenaClient.state;
        int best = -1;
        float bestHeat = 0f;
        // Only living entities count. On equal heat, the first found in map order is kept.
        for (Map.Entry<Integer, Float> e : HEAT.entrySet())
            if (living(e.getKey()) != null && e.getValue() > bestHeat) {
                bestHeat = e.getValue();
                best = e.getKey();
            }
        if (best < 0)
            for (LivingEntity z : units(-1)) { // prefer a boss, else the last unit listed
                best = z.m_19879_();
                if (z instanceof NewKingBossEntity) break;
            }
        boolean battle = s != null && s.state() == EmberArenaKinds.State.FIGHT;
        // Outside the fight, the wide shot's max of 100000 ticks means it only ends when replaced.
        // FOLLOW has priority 1 and WIDE 0, so any signal can cut them once the 60-tick hold has
        // passed.
        Shot next = (wideNext || best < 0 || !battle)
                ? new Shot(Kind.WIDE, -1, -1, "", 0, 80,
                        battle ? 190 : 100000) // outside the fight the wide shot holds
                : new Shot(Kind.FOLLOW, best, -1, "", 1, 80, 170);
        // The flag flips even when the wide shot was forced, so the alternation can skip a follow.
        wideNext = !wideNext;
        // Routine shots bypass request(); they only run when the current shot has ended or lost
        // its subject.
        begin(next);
    }

    // ---- Helpers

    private static LivingEntity living(int id) {
        if (id < 0)
            return null;
        Entity e = Minecraft.m_91087_().f_91073_.m_6815_(id);
        return e instanceof LivingEntity l && l.m_6084_() ? l : null;
    }

    private static float focusYaw(Shot s) {
        LivingEntity e = living(s.focus);
        return e == null ? 0 : e.m_146908_();
    }

    /** The unit's side from the arena state, 0 if unknown. */
    private static int sideOf(LivingEntity e) {
        EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(e.m_19879_());
        return v == null ? 0 : v.side();
    }

    private static LivingEntity nearestFoe(LivingEntity of) {
        LivingEntity best = null;
        double d = Double.MAX_VALUE;
        for (LivingEntity opponent : units(sideOf(of) == 0 ? 1 : 0)) {
            double gap = opponent.m_20280_(of);
            if (gap < d) {
                d = gap;
                best = opponent;
            }
        }
        return best;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A near-vertical or zero vector falls back to +X instead of normalizing to NaN.
        return h.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : h.m_82541_();
    }

    /** Keeps a camera point above the arena floor and within 93 blocks horizontally of the arena
     *  centre. */
    private static Vec3 keepIn(Vec3 p) {
        Vec3 v = Vec3.m_82512_(NewKingArena.centerForSlot(-2));
        // atCenterOf adds half a block, so the floor is 1.3 above the centre block's base
        // coordinate.
        double floor = v.f_82480_ + 0.8;
        if (p.f_82480_ < floor) p = new Vec3(p.f_82479_, floor, p.f_82481_);
        double maxR = 93;
        double dx = p.f_82479_ - v.f_82479_, dz = p.f_82481_ - v.f_82481_;
        double r = Math.sqrt(dx * dx + dz * dz);
        // Points beyond 93 blocks are pulled back radially, keeping their height.
        if (r > maxR) p = new Vec3(v.f_82479_ + dx / r * maxR, p.f_82480_, v.f_82481_ + dz / r * maxR);
        return p;
    }

    /** Clamps the camera into the arena, then, if a block lies between the look point and the
     *  camera, moves the camera just in front of it along that ray. */
    private static Vec3 keepOut(Vec3 wanted, Vec3 gaze) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 standing = keepIn(wanted);
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(gaze, standing,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            Vec3 out = gaze.m_82546_(hit.m_82450_());
            // Step back 0.4 blocks toward the gaze point so the near plane stays out of the block.
            standing = hit.m_82450_().m_82549_(out.m_82541_().m_82490_(0.4));
        }
        return standing;
    }

    // ---- Keeps the local player at the camera while the director runs; when far off, asks the
    // server (at most every 250 ms) to move the player there.

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent tick) {
        if (tick.phase != TickEvent.Phase.END || !active() || camPos == null)
            return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Offset by eye height so the player's eyes sit at the camera.
        Vec3 eye = camPos.m_82492_(0, player.m_20192_(), 0);
        player.m_150110_().f_35935_ = true;
        player.m_20256_(Vec3.f_82478_);
        // The client snaps the player every tick; the server is asked to move it only when more
        // than 8 blocks off, at most every 250 ms.
        if (player.m_20182_().m_82554_(eye) > 8.0) {
            long now = Util.m_137550_();
            if (now - lastMoveAsk > 250L) {
                lastMoveAsk = now;
                EmberArenaClient.send(EmberArenaActionPacket.directorMove(eye, player.m_146908_()));
            }
        }
        player.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_); // hold the local player at the camera
    }

    /** Letterbox bars, a caption with the caster and skill during art shots, and a blinking tally
     *  for a few seconds after toggling. */
    static void renderFrame(GuiGraphics g, int sw, int sh) {
        if (!active()) return;
        // At full weight each bar is 8.5% of screen height. Bars under 0.3 px are not drawn.
        float bar = letterbox * sh * 0.085f;
        if (bar > 0.3f) {
            var painter = HudPainter.begin(g, false);
            painter.rect(0, 0, sw, bar, 0, 0.94f);
            painter.rect(0, sh - bar, sw, sh, 0, 0.94f);
            painter.end();
        }
        // Caster and skill caption: slides in, then fades out by 3.2 seconds into the shot.
        if (shot != null && (shot.kind == Kind.CLOSE || shot.kind == Kind.AREA) && !shot.skill.isEmpty()) {
            EmberArenaStatePacket.UnitView v = ArenaBroadcast.view(shot.focus);
            long held = Util.m_137550_() - shot.startMs;
            if (v != null && held < 3200L) {
                EmberArenaKinds.Side side = ArenaBroadcast.side(v);
                // Fades in from 150 to 400 ms and out from 2800 to 3200 ms. Meanwhile x slides
                // from −24 to 16.
                float a = Mth.m_14036_((held - 150) / 250f, 0f, 1f)
                        * Mth.m_14036_((3200 - held) / 400f, 0f, 1f);
                float x = 16f + (1f - Mth.m_14036_((held - 150) / 250f, 0f, 1f)) * -40f;
                float y = sh - bar - 34f;
                Component who = ArenaBroadcast.name(v);
                Component how = ArenaInk.skillName(shot.skill);
                float w = Math.max(ArenaInk.width(who, 0.8f), ArenaInk.width(how, 1.4f)) + 22f;
                var painted = HudPainter.begin(g, false);
                painted.rectH(x, y, x + w, y + 26f, ArenaInk.deep(side), 0.9f * a,
                        0x0D0B0A, 0f);
                painted.rect(x, y, x + 2.5f, y + 26f, side.color, a);
                painted.rectH(x, y + 25f, x + w, y + 26f, 0xE8C27A, 0.8f * a, 0xE8C27A, 0f);
                painted.end();
                ArenaInk.text(g, who, x + 8f, y + 3f, 0.8f, ArenaInk.bright(side),
                        a, -1, true);
                ArenaInk.outlined(g, how, x + 8f, y + 12f, 1.4f, 0xE8C27A, 0x120A06, a, -1);
            }
        }
        // Tally after toggling: full for 2.4 seconds, then fades out over 0.6 seconds.
        long lit = Util.m_137550_() - toggledAt;
        if (lit < 3000) {
            float a = lit < 2400 ? 1f : 1f - (lit - 2400f) / 600f;
            var tally = HudPainter.begin(g, true);
            tally.disc(12, bar + 12, 2.6f, 0xFF3020,
                    a * (0.6f + 0.4f * Mth.m_14031_(lit / 160f))); // blinking dot
            tally.end();
            ArenaInk.text(g, Component.m_237115_("gui.fantasyweapons.ember_arena.director.tag"),
                18, bar + 8, 0.8f, 0xF1E6D2, a, -1, true);
        }
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only replace the configured FOV, not one another effect has already changed.
        if (active() && event.usedConfiguredFov())
            event.setFOV(fov);
    }

    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        if (active())
            event.setCanceled(true); // no held item in the camera view
    }

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        if (active())
            event.setCanceled(true); // no block outline in the camera view
    }

    /**
     * HIGHEST priority runs before other listeners. Vanilla overlays are hidden except debug text;
     * overlays in other namespaces stay.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        if (!active())
            return;
        ResourceLocation id = event.getOverlay().id();
        if (id.m_135827_().equals("minecraft") && !id.m_135815_().equals("debug_text"))
            event.setCanceled(true);
    }
}
