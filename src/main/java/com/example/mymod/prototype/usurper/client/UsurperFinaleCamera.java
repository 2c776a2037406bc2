/*
 * Builds the scripted camera for the finale from the finale's age and layout, which come from
 * UsurperFinale. camera(pt) first checks for the eye view, which needs an eye and the watcher
 * helmet inside the gaze window. Otherwise it chooses a ground shot in the grounded windows, an
 * opening pull-back before WIDE, a wide approach to the raised target before HIGH, or a high
 * receding view after that. Each shot makes a position and a look point, which become yaw and
 * pitch. While filming() is true, the event handlers narrow the FOV, hide HUD overlays, hands and
 * name tags, clear movement input and cancel interactions. Two nested registrars draw letterbox
 * bars and a red gaze frame. wideMark keeps its chosen vantage point in static state until
 * forget() clears it.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.Comfort;
import com.example.mymod.kingarmor.boss.client.arena.ArenaDirector;
import com.example.mymod.unsetting.client.DirectorShot;
import com.example.mymod.unsetting.client.ElsurunJudgment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Камера финала Каюра: пролёт, кадры с земли и взгляд из глаз. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperFinaleCamera {

    private UsurperFinaleCamera() {}

    // Отметки времени финала.
    static final int WIDE = 44, GOD = 243, CLOSE = 355;
    /**
     * LETGO ends every shot and the filming window, and HIGH starts the high receding view.
     */
    static final int HIGH = 401, LETGO = 589;
    static final int PUSH = 180;
    /**
     * First ground-level window, from 231 up to but not including 291.
     */
    static final int UNDER = 231, UNDER_END = 291;

    /**
     * With the marks above, the gaze window runs from 241 up to but not including 447.
     */
    static final int GAZE_FROM = GOD - 2, GAZE_TO = LETGO - 142;

    /** Запомненная точка широкого плана. */
    private static Vec3 mark;

    /**
     * Smoothstep: t is clamped to 0..1 and 3f²−2f³ is returned, so the curve is flat at both ends;
     * for example t=0.25 gives 0.0625·2.5 = 0.15625.
     */
    private static float smooth(double t) {
        float f = (float) Mth.m_14008_(t, 0.0, 1.0);
        return f * f * (3 - 2 * f);
    }

    /**
     * Uses age(0) with no partial tick, so the handlers gate on whole-tick age; it is true for
     * ages in [0, LETGO) while a layout exists.
     */
    public static boolean filming() {
        double a = UsurperFinale.age(0);
        return a >= 0 && a < LETGO && UsurperFinale.layout() != null;
    }

    /**
     * Returns null when there is no layout or the age is outside [0, LETGO); otherwise it returns
     * a frame holding a position and a yaw and pitch in degrees.
     */
    public static ArenaDirector.Frame camera(float pt) {
        UsurperFinale.Layout L = UsurperFinale.layout();
        double a = UsurperFinale.age(pt);
        if (L == null || a < 0 || a >= LETGO) return null;

        Vec3 front = L.front();
        Vec3 side = L.side();
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 pos;
        Vec3 heart = UsurperFinale.heart(pt);
        Vec3 tgt = L.high().m_82520_(0, 3, 0);
        Vec3 spirit = UsurperFinale.eye();
        Vec3 sun = UsurperFinale.judgmentSun();
        // The eye view takes precedence over every other shot, the ground windows included, but
        // only when an eye point exists.
        if (spirit != null && gazing(a)) return gaze(L, a, heart, spirit);
        if (grounded(a)) {
            // Inside the grounded ages, under() covers the first window and pit() covers
            // everything from 463 on.
            Vec3[] g = a < UNDER_END ? under(L, a, heart, spirit) : pit(L, a, spirit);
            pos = g[0];
            tgt = g[1];
        } else if (a < WIDE) {
            // Opening shot: the camera pulls back from 11 to 14 along front while it drifts in
            // from 5 to 4 sideways and rises from 1.3 to 3.5. In a city the pull-back is capped at
            // 24 minus the usurper's offset from centre along front, and never below 3. For
            // example, an offset of 10 gives a cap of 14. The result is then clamped to 3..15.
            double s = smooth(a / WIDE);
            double back = 11 + s * 3;
            back = Math.min(back, L.city()
                    ? Math.max(3, L.usurper().m_82546_(L.centre()).m_82526_(front) * -1 + 30 - 6)
                    : 14);
            pos = L.usurper().m_82549_(front.m_82490_(Mth.m_14008_(back, 3, 15)))
                    .m_82549_(side.m_82490_(5 - s)).m_82549_(up.m_82490_(1.3 + 2.2 * s));
            tgt = heart.m_82520_(0, 0.8, 0);
        } else if (a < HIGH) {
            // Широкий план: подлёт от метки к цели с облётом вбок и вверх.
            Vec3 mark = wideMark(L);
            Vec3 dir = mark.m_82546_(tgt).m_82541_();
            double distance = mark.m_82554_(tgt);
            // arc runs over ages WIDE..WIDE+180, moving the camera along dir from the full mark
            // distance to at most 46 from the target. close then pulls it in by up to
            // 0.35·min(distance−8, 46) over ages 355..401. For example, distance 80 gives 80 → 46
            // → 46−16.1 = 29.9.
            double arc = smooth((a - WIDE) / 180.0);
            double close = smooth((a - 355.0) / 46.0);
            double travelled = Math.min(distance, 46);
            double stalk = Mth.m_14139_(arc, distance, travelled)
                    - Math.min(distance - 8, 46) * 0.35 * close;
            // Sine bump from 0 to 1 and back to 0 over ages 148..243, which swings the camera out
            // by up to 6 sideways and 2.5 upward.
            double monumental = Math.sin(Math.PI * Mth.m_14008_((a - 148.0) / 95.0, 0.0, 1.0));
            pos = tgt.m_82549_(dir.m_82490_(stalk)).m_82549_(side.m_82490_(6 * monumental))
                    .m_82549_(up.m_82490_(2.5 * monumental));
            // Поворот камеры вокруг цели до 32° и взгляд в сторону солнца суда.
            double turnWeight = smooth((a - 200.0) / 22.0) * (1.0F - smooth((a - 251.0) / 26.0));
            // Without a judgment sun the javelin direction is the reverse of dir, pointing from
            // the mark past the target.
            Vec3 javelinDir = sun != null ? sun.m_82546_(tgt).m_82541_() : dir.m_82490_(-1);
            if (turnWeight > 0) {
                double turn = Math.toRadians(32) * turnWeight;
                double cos = Math.cos(turn), sin = Math.sin(turn);
                Vec3 rel = pos.m_82546_(tgt);
                pos = tgt.m_82549_(new Vec3(rel.f_82479_ * cos - rel.f_82481_ * sin,
                        rel.f_82480_, rel.f_82479_ * sin + rel.f_82481_ * cos)
                        .m_82490_(1.0 - 0.25 * turnWeight)).m_82549_(up.m_82490_(4 * turnWeight));
            }
            Vec3 aim = heart.m_82546_(pos).m_82541_();
            if (turnWeight > 0) {
                // Aims at a point 55 blocks past the target toward the sun and takes 45% of the
                // view at full turnWeight.
                Vec3 jav = tgt.m_82549_(javelinDir.m_82490_(55)).m_82546_(pos).m_82541_();
                aim = aim.m_82490_(1 - 0.45 * turnWeight).m_82549_(jav.m_82490_(0.45 * turnWeight)).m_82541_();
            }
            if (spirit != null) {
                // Blends the view up to 42% toward the eye, ramping in over 30 after GOD and
                // dropping out over ages 375..385.
                float heroSight = smooth((a - GOD) / 30) * 0.42F * (1 - smooth((a - 375) / 10));
                aim = aim.m_82490_(1 - heroSight).m_82549_(spirit.m_82546_(pos).m_82541_().m_82490_(heroSight));
            }
            float punch = punch(a);
            Vec3 head = UsurperFinale.spearHead(pt);
            // During punch the view turns toward the spear head. With an eye present that
            // direction is itself biased 38% toward the eye.
            if (punch > 0 && head != null) {
                Vec3 throwAim = head.m_82546_(pos).m_82541_();
                if (spirit != null)
                    throwAim = throwAim.m_82490_(0.62).m_82549_(
                            spirit.m_82546_(pos).m_82541_().m_82490_(0.38)).m_82541_();
                aim = aim.m_82541_().m_82490_(1 - punch).m_82549_(throwAim.m_82490_(punch));
            }
            // The look point is 60 along the blended aim; only its direction matters for yaw and
            // pitch.
            tgt = pos.m_82549_(aim.m_82541_().m_82490_(60));
        } else {
            // Over ages 401..559 the camera recedes from 96 to 108 in front of centre and rises
            // from 46 to 72. It looks at a point 26 in front of centre, with 14% bias toward the
            // eye.
            double e = smooth((a - HIGH) / 158.0);
            pos = L.centre().m_82549_(front.m_82490_(96 + e * 12))
                    .m_82549_(side.m_82490_(22)).m_82549_(up.m_82490_(46 + e * 26));
            Vec3 view = L.centre().m_82549_(front.m_82490_(26)).m_82546_(pos).m_82541_();
            if (spirit != null) view = view.m_82490_(0.86)
                    .m_82549_(spirit.m_82546_(pos).m_82541_().m_82490_(0.14));
            tgt = pos.m_82549_(view.m_82541_().m_82490_(60));
        }
        Vec3 d = tgt.m_82546_(pos);
        // Yaw is atan2(−dx, dz) and pitch is the negated elevation, so looking up gives negative
        // pitch; for example d=(1,0,0) gives yaw −90 and pitch 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        return new ArenaDirector.Frame(pos, yaw, pitch);
    }

    /** Кадры, снятые с земли рядом с игроком. */
    static boolean grounded(double age) {
        // The second window has no upper bound here; the callers cap it with LETGO.
        return (age >= UNDER && age < UNDER_END) || age >= 463;
    }

    /** Кадры с земли, кроме взгляда из глаз. */
    public static boolean self(float pt) {
        // Unlike filming(), this uses the partial-tick age, so it can change between ticks.
        double age = UsurperFinale.age(pt);
        return grounded(age) && age < LETGO && !gazing(age);
    }

    /** Точка съёмки с земли: игрок, если он рядом и над ним открытое небо,
     * иначе место игроков или центр. */
    static Vec3 ground() {
        UsurperFinale.Layout L = UsurperFinale.layout();
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no player it falls back to the players spot, or to the origin when there is no
        // layout.
        if (p == null || L == null) return L == null ? Vec3.f_82478_ : L.players();
        Vec3 pos = p.m_20182_();
        // The player counts as near when that horizontal measure of its offset from centre is
        // below 110 and its height is within 30 of centre.
        boolean close = pos.m_82546_(L.centre()).m_165924_() < 110
                && Math.abs(pos.f_82480_ - L.centre().f_82480_) < 30;
        if (close && DirectorShot.openSky(p.m_9236_(), pos)) return pos;
        Vec3 players = L.players();
        return DirectorShot.openSky(p.m_9236_(), players) ? players : L.centre();
    }

    /**
     * Traces visual block shapes from from to to and stops 0.4 short of any hit. For example, a
     * hit 2 away gives scale 1−0.4/2 = 0.8, so the camera sits 1.6 out. A hit within 0.4 gives
     * scale 0 and leaves the camera at from.
     */
    private static Vec3 open(Vec3 from, Vec3 to) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return to;
        BlockHitResult hit = mc.f_91073_
                .m_45547_(new ClipContext(
                        from, to, ClipContext.Block.VISUAL,
                        ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() == HitResult.Type.MISS) return to;
        Vec3 delta = hit.m_82450_().m_82546_(from);
        double scale = Math.max(0, 1 - 0.4 / Math.max(0.4, delta.m_82553_()));
        return from.m_82549_(delta.m_82490_(scale));
    }

    /**
     * The camera stands 2.6 behind the spot, easing in to 2.3 over 60 ages, and 1 to the side. Its
     * facing is taken from the heart pushed 60 toward the eye, and it aims half at the heart and
     * half at the eye.
     */
    private static Vec3[] under(UsurperFinale.Layout L, double a, Vec3 heart, Vec3 spirit) {
        Vec3 spot = ground();
        Vec3 eye = spot.m_82520_(0, 1.5, 0);
        Vec3 sightHeart = spirit != null ? heart.m_82549_(
                spirit.m_82546_(heart).m_82541_().m_82490_(60)) : heart;
        // The y component is zeroed so front2 is a level facing; when it is too short, because the
        // spot is almost straight below, L.front() is used instead.
        Vec3 toward = sightHeart.m_82546_(spot).m_82542_(1, 0, 1);
        Vec3 front2 = toward.m_82556_() < 1 ? L.front() : toward.m_82541_();
        Vec3 lat = new Vec3(-front2.f_82481_, 0, front2.f_82479_);
        Vec3 pos = spot.m_82549_(front2.m_82490_(-2.6 + 0.3 * smooth((a - UNDER) / 60)))
                .m_82549_(lat.m_82490_(1.0)).m_82520_(0, 0.25, 0);
        pos = open(eye, pos); // не пускать камеру сквозь блоки
        Vec3 aim = heart.m_82546_(pos).m_82541_();
        if (spirit != null) aim = aim.m_82490_(0.5)
                .m_82549_(spirit.m_82546_(pos).m_82541_().m_82490_(0.5)).m_82541_();
        // Подъём взгляда не больше 62°.
        double climb = Math.min(Math.asin(Mth.m_14008_(aim.f_82480_, -1, 1)), Math.toRadians(62));
        Vec3 flat = aim.m_82542_(1, 0, 1);
        // When the aim is nearly straight up the flat part vanishes, so front2 supplies the
        // horizontal heading.
        Vec3 out = flat.m_82556_() < 1e-6 ? front2 : flat.m_82541_();
        out = out.m_82490_(Math.cos(climb)).m_82520_(0, Math.sin(climb), 0);
        return new Vec3[]{pos, pos.m_82549_(out.m_82490_(60))};
    }

    private static Vec3[] pit(UsurperFinale.Layout L, double a, Vec3 spirit) {
        Vec3 spot = ground();
        Vec3 eye = spot.m_82520_(0, 1.5, 0);
        Vec3 front = L.front();
        Vec3 lat = L.side();
        // u ramps over ages 463..559 and grows the shake amplitude from 0.05 toward 0.17 before
        // Comfort.shake.
        double u = smooth((a - 463) / 96.0);
        Vec3 pos = spot.m_82549_(front.m_82490_(-4.6)).m_82549_(lat.m_82490_(1.4)).m_82520_(0, 0.4, 0);
        pos = open(eye, pos); // не пускать камеру сквозь блоки
        // Сначала взгляд вперёд и вверх на 30°, затем переход к глазу.
        double busy = smooth((a - 463 - 22) / 62.0);
        Vec3 watch = front.m_82490_(Math.cos(Math.toRadians(30))).m_82520_(0, Math.sin(Math.toRadians(30)), 0);
        // With no eye, the second half of the blend looks straight up.
        Vec3 look = spirit != null ? spirit.m_82546_(pos).m_82541_() : new Vec3(0, 1, 0);
        Vec3 dir = watch.m_82490_(1 - busy).m_82549_(look.m_82490_(busy)).m_82541_();
        double fall = Comfort.shake(0.05 + 0.12 * u);
        // Each axis uses a different sine frequency so the shake does not repeat in step; the
        // vertical sway is full amplitude and the horizontal sway is half.
        pos = pos.m_82520_(
                Math.sin(a * 1.7) * fall * 0.5,
                Math.sin(a * 2.3) * fall,
                Math.cos(a * 1.9) * fall * 0.5);
        return new Vec3[]{pos, pos.m_82549_(dir.m_82490_(60))};
    }

    /** Сила наплыва на наконечник копья. */
    static float punch(double a) {
        // Rises over ages 293..307 and falls over 339..351, so it is zero outside 293..351.
        return smooth((a - 293) / 14) * (1 - smooth((a - 339) / 12));
    }

    @SubscribeEvent
    public static void lens(ViewportEvent.ComputeFov event) {
        // The FOV is only touched when the configured FOV is in use. The eye view keeps it, ground
        // shots fix it at 82 or 84, and punch lerps it toward 44.
        if (!filming() || !event.usedConfiguredFov()) return;
        double a = UsurperFinale.age((float) event.getPartialTick());
        if (gazing(a)) return;
        if (grounded(a)) {
            event.setFOV(a < UNDER_END ? 82.0 : 84.0);
            return;
        }
        float k = punch(a);
        if (k > 0) event.setFOV(Mth.m_14139_(k, event.getFOV(), 44.0));
    }

    /** Красная рамка по краям экрана, пока смотрим глазами. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class GazeScreen {

        private GazeScreen() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // The frame fades in over 10 from GAZE_FROM and out over the 8 before GAZE_TO. It has
            // 18 nested rings, each inset a further 1.2% of the screen, and alpha falls off with
            // k²; for example, i=9 at full t gives k=0.5 and alpha 37.
            event.registerAboveAll("usurper_finale_gaze", (gui, graphics, pt, w, h) -> {
                double a = UsurperFinale.age(pt);
                if (!gazing(a) || UsurperFinale.eye() == null) return;
                float t = smooth((a - GAZE_FROM) / 10) * (1 - smooth((a - (GAZE_TO - 8)) / 8));
                int rings = 18;
                for (int i = 0; i < rings; i++) {
                    float k = 1f - i / (float) rings;
                    int alpha = (int) (t * 150 * k * k);
                    if (alpha <= 0) continue;
                    // Alpha goes in the top byte of the ARGB colour, over a fixed dark red RGB.
                    int col = (alpha << 24) | 0x3a0606;
                    int ox = Math.round(w * 0.012f * i), oy = Math.round(h * 0.012f * i);
                    int th = Math.max(1, Math.round(w * 0.012f));
                    graphics.m_280509_(ox, oy, w - ox, oy + th, col); // верх кольца
                    graphics.m_280509_(ox, h - oy - th, w - ox, h - oy, col); // низ
                    graphics.m_280509_(ox, oy + th, ox + th, h - oy - th, col); // левый верт.
                    graphics.m_280509_(w - ox - th, oy + th, w - ox, h - oy - th, col); // правый
                }
            });
        }
    }

    /** Взгляд из глаз: только в окне GAZE_FROM–GAZE_TO и в шлеме наблюдателя. */
    static boolean gazing(double a) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Needs the age window, a local player and the watcher helmet in the head slot; without
        // the helmet the normal shots run through the window.
        return a >= GAZE_FROM && a < GAZE_TO && p != null
                && p.m_6844_(EquipmentSlot.HEAD)
                .m_150930_(MyMod.WATCHER_HELMET.get());
    }

    /** Кадр из глаз: камера отходит от сердца к глазу и поворачивается к центру. */
    private static ArenaDirector.Frame gaze(UsurperFinale.Layout L, double a, Vec3 heart, Vec3 spirit) {
        // The camera sits on the line from the heart toward the eye, and its distance shrinks from
        // 62 to 36 over ages 337..387. Over ages 401..441 the look point slides 55% of the way
        // from the heart toward centre.
        Vec3 toSi = spirit.m_82546_(heart).m_82541_();
        double t = smooth((a - 337) / 50.0);
        double farness = 62 - (62 - 36) * t;
        Vec3 pos = heart.m_82549_(toSi.m_82490_(farness));
        double turn = smooth((a - 401) / 40.0);
        Vec3 look = heart.m_82549_(L.centre().m_82546_(heart).m_82490_(0.55 * turn)).m_82546_(pos);
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        return new ArenaDirector.Frame(pos, yaw, pitch);
    }

    /**
     * Clears the cached vantage point so the next wideMark call searches again.
     */
    static void forget() {
        mark = null;
    }

    /** Точка широкого плана: от цели в сторону, противоположную солнцу суда,
     * как можно дальше, но с чистым видом на цель. */
    static Vec3 wideMark(UsurperFinale.Layout L) {
        // A cached point is reused; when there is no sun the fallback above the target is returned
        // without caching.
        if (mark != null) return mark;
        Vec3 sun = UsurperFinale.judgmentSun();
        Vec3 tgt = L.high().m_82520_(0, 3, 0);
        if (sun == null) return L.target().m_82520_(0, 15, 0);
        Vec3 away = tgt.m_82546_(sun).m_82541_();
        Minecraft mc = Minecraft.m_91087_();
        // Tries 16 distances from 105 down to 30 in steps of 5, and the first clear one is cached.
        // Without a level or player the 105 candidate is taken at once.
        for (double d = 105; d >= 30; d -= 5) {
            Vec3 candidate = tgt.m_82549_(away.m_82490_(d));
            if (mc.f_91073_ == null || mc.f_91074_ == null || clear(mc, candidate, tgt)) {
                mark = candidate;
                return candidate;
            }
        }
        // When nothing is clear, the 30 point is cached and returned.
        return mark = tgt.m_82549_(away.m_82490_(30));
    }

    /**
     * A candidate is clear only if it sits at least 3 above the motion-blocking heightmap of its
     * column and a collider ray from it to the target hits nothing.
     */
    private static boolean clear(Minecraft mc, Vec3 from, Vec3 to) {
        ClientLevel level = mc.f_91073_;
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(from.f_82479_),
                Mth.m_14107_(from.f_82481_));
        if (from.f_82480_ < top + 3) return false;
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                mc.f_91074_)).m_6662_() == HitResult.Type.MISS;
    }

    /** Чёрные полосы сверху и снизу на время съёмки. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class FinaleScreen {

        private FinaleScreen() {}

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("usurper_finale_cinema", (gui, graphics, pt, w, h) -> {
                if (!filming()) return;
                double a = UsurperFinale.age(pt);
                // The bars grow to 10% of the screen height each over the first 8 ages.
                int wave = Math.round(h * 0.10f * smooth(a / 8.0));
                graphics.m_280509_(0, 0, w, wave, 0xFF000000);
                graphics.m_280509_(0, h - wave, w, h, 0xFF000000);
            });
        }
    }

    /**
     * At highest priority, every overlay except the listed ids is cancelled while filming, so the
     * finale's own cinema, page and gaze overlays and the other listed ones keep drawing.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        if (!filming()) return;
        String id = event.getOverlay().id().m_135815_();
        if (id.equals("usurper_finale_cinema") || id.equals("usurper_finale_page")
                || id.equals("record_overlay") || id.equals("unsetting_words")
                || id.equals("usurper_finale_gaze")) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // The hand is also hidden while the turn camera or the judgment camera is filming.
        if (filming() || UsurperTurnCamera.filming() || ElsurunJudgment.filming())
            event.setCanceled(true);
    }

    /** Во время съёмки ники не рисуются. */
    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        if (filming()) event.setResult(Event.Result.DENY);
    }

    /** Во время съёмки ввод движения обнуляется. */
    @SubscribeEvent
    public static void still(MovementInputUpdateEvent event) {
        if (!filming()) return;
        Input in = event.getInput();
        // Both movement impulses are zeroed and every listed key flag is cleared, so the player
        // stays still.
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108573_ = in.f_108572_ = in.f_108571_ = in.f_108570_
                = in.f_108569_ = in.f_108568_ = false;
    }

    /** Во время съёмки взаимодействия отменяются; пользоваться картой можно. */
    @SubscribeEvent
    public static void hands(InputEvent.InteractionKeyMappingTriggered event) {
        if (!filming()) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Use-item presses pass through only while the player holds the chart; all other
        // interactions are cancelled with no swing.
        if (event.isUseItem() && p != null && UsurperFinale.holdsChart(p)) return;
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
