/*
 * Runs the client side of the usurper's finale as a timeline of ticks counted from start. A client
 * tick handler replays each elapsed tick through step, which fires timed sounds, drives the
 * judgment cast in GrandJudgmentClientState, places and moves the eye, and sets the shared shiver
 * and eclipse values. Render-stage handlers read the finale's age each frame and draw the sky,
 * ground cracks, beams and the eye, either in the standard stages or in ShaderCompat's deferred
 * pass. Fog and lightmap hooks tint the world from the same envelopes. start must run first;
 * everything stays dormant until then and again after END.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.client.arena.ArenaGazeFx;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperKinematics;
import com.example.mymod.trident.GrandJudgmentClientState;
import com.example.mymod.trident.JudgmentfallSky;
import com.example.mymod.unsetting.UnsettingCityBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The client side of the usurper's finale: the score of sounds, the
 * judgment spear, the eye in the sky, the sinking ground and the fog,
 * all driven by the ticks since {@link #start}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UsurperFinale {

    /** Beats of the finale, in ticks since the start. */
    public static final int JUDGE = 88, HOLD = 238, EYE = 237, CRACK = 303,
            CRUSH = 327, TURN = 337,
            WORDS = 349, FALL = 375, SINK = 401, PIT = 463, PAGE = 559,
            PAGE_END = 1007, END = 1017;
    /** The judgment beam's rate while the finale owns it. */
    static final float JUDGMENT_RATE = 0.6F;
    /** Blocks His sky sits above the arena floor. */
    public static final double LIFT = 64.0;

    /**
     * Red shared by the eye's gaze beams and the spear's cracks in sight.
     */
    private static final float[] RED = {1F, 0.24F, 0.2F};
    /** Logs the spear's position around the hold when FW_USURPER_TRACE is set. */
    private static final boolean TRACE = System.getenv("FW_USURPER_TRACE") != null;
    /**
     * Stage geometry from the last start; it stays set after the finale ends, and him and fissures
     * read it.
     */
    private static Layout layout;

    /**
     * Fixed geometry computed once per finale by layout(Vec3, Vec3). Every sound and effect reads
     * positions from it rather than recomputing them; city is true exactly when cityOrigin is
     * non-null.
     */
    public record Layout(
            Vec3 usurper,   // his feet
            Vec3 players,   // where the players stand
            Vec3 high,      // his midday: usurper + LIFT
            Vec3 origin,    // spear starts
            Vec3 dir,       // spear direction
            Vec3 target,    // where the spear is aimed
            Vec3 centre,    // the city's centre, or his feet
            Vec3 front,     // toward the field from him (horizontal)
            Vec3 side,      // perpendicular
            boolean city,
            BlockOrigin cityOrigin) {}

    /**
     * Block coordinates of a city origin, kept as doubles so at can offset them by fractional
     * amounts.
     */
    public record BlockOrigin(double x, double y, double z) {
        /**
         * Offsets from the origin; at(0.5, 25, 626.5) gives the stage centre used by layout.
         */
        Vec3 at(double rx, double ry, double rz) { return new Vec3(x + rx, y + ry, z + rz); }
    }

    /** Where everything in the finale stands: inside the arena's city the
     *  stage is the city's fixed centre, elsewhere it faces the players. */
    public static Layout layout(Vec3 usurper, Vec3 players) {
        Minecraft mc = Minecraft.m_91087_();
        BlockOrigin cityOrigin = null;
        // The city search runs only in the arena dimension; elsewhere cityOrigin stays null and
        // the stage faces the players.
        if (mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
            // The city nearest along x, one every 4096 blocks; he counts as in
            // it only when standing near its centre line.
            BlockPos o = UnsettingCityBuilder.origin(
                    Math.max(0, Math.floorDiv((int) Math.round(usurper.f_82479_) + 2048, 4096)));
            // Example: usurper at x 5000 gives round 5000 + 2048 = 7048, floorDiv by 4096 = 1, so
            // city 1; any x below about −2048 clamps to city 0.
            double dx = usurper.f_82479_ - o.m_123341_();
            double dz = usurper.f_82481_ - o.m_123343_();
            // He must stand within 42 blocks of the origin's x and within 42 of z offset 626, a
            // square around the centre point used below.
            if (Math.abs(dx) < 42 && Math.abs(dz - 626.0) < 42) {
                cityOrigin = new BlockOrigin(o.m_123341_(), o.m_123342_(), o.m_123343_());
            }
        }
        Vec3 front;
        Vec3 centre;
        if (cityOrigin != null) {
            // In the city the stage always faces negative z, wherever the players stand.
            front = new Vec3(0, 0, -1);
            centre = cityOrigin.at(0.5, 25.0, 626.5);
        } else {
            // Horizontal direction from him to the players. If they stand straight above or on him
            // the length is near zero, so +z is used instead of normalising a zero vector.
            Vec3 toward = players.m_82546_(usurper).m_82542_(1, 0, 1);
            front = toward.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : toward.m_82541_();
            centre = usurper;
        }
        // Front turned a quarter turn about the vertical; front (0, 0, −1) gives side (1, 0, 0).
        Vec3 side = new Vec3(-front.f_82481_, 0, front.f_82479_);
        Vec3 high = usurper.m_82520_(0, LIFT, 0);
        // Aim at a point weighted toward the centre, pushed out in front of him.
        Vec3 target = new Vec3(
                usurper.f_82479_ * 0.3 + centre.f_82479_ * 0.7,
                centre.f_82480_, centre.f_82481_).m_82549_(front.m_82490_(140.0));
        // Unit vector from the target up to his midday point; the spear flies the opposite way,
        // down this line.
        Vec3 up = high.m_82546_(target).m_82541_();
        Vec3 dir = up.m_82490_(-1);
        // The spear starts beyond his midday point on the same line, further out by the sky's
        // approach distance, so its flight passes that point before reaching the target.
        Vec3 origin = target.m_82549_(up.m_82490_(
                high.m_82554_(target) + JudgmentfallSky.approach(dir)));
        return new Layout(usurper, players, high, origin, dir, target, centre,
                front, side, cityOrigin != null, cityOrigin);
    }

    // ---- lifecycle -------------------------------------------------------------------------

    private static int handled = -1;
    /** Level ticks when the finale started; Long.MIN = dormant. */
    private static long start = Long.MIN_VALUE;
    /**
     * Id of the judgment cast this finale drives; every GrandJudgmentClientState call passes it.
     */
    private static UUID cast;
    /**
     * Seed for the eye's pattern and the fissure layout.
     */
    private static long seed;
    /** The god beyond the sky; null until the spear exists. */
    private static Vec3 eye;
    /**
     * Sun position taken from JudgmentfallSky.sunOf, exposed by judgmentSun().
     */
    private static Vec3 sun;
    /**
     * Eye radius in blocks; placeGod rescales it, and the pit's depth and the eye's later position
     * scale with it.
     */
    private static double eyeR = 200;
    private static final double AIM = 140.0;

    private UsurperFinale() {}

    /**
     * Begins a finale: computes the layout, records the level time as tick zero and clears the
     * per-run fields, so calling it again restarts from scratch. Does nothing without a level.
     */
    public static void start(Vec3 usurper, Vec3 players) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        layout = layout(usurper, players);
        start = mc.f_91073_.m_46467_();
        handled = -1;
        // A fresh id per run, so this finale's cast cannot be confused with an earlier one.
        cast = UUID.randomUUID();
        // Derived from the start time, so the eye and the cracks stay fixed within one run but
        // differ between runs.
        seed = start * 31 + 7;
        eye = null;
        // A first sun from the layout alone; placeGod replaces it once the cast exists.
        sun = JudgmentfallSky.sunOf(layout.origin, layout.dir, layout.target);
        // Dropping the cached cracks makes fissures() rebuild them for the new layout.
        cracks = null;
        heldAt = -1;
        UsurperFinaleCamera.forget();
    }

    /**
     * Dormant means start equals Long.MIN_VALUE, the value before any start and again after END.
     */
    public static boolean running() { return start != Long.MIN_VALUE; }
    public static Layout layout() { return layout; }
    /**
     * Null from start until JUDGE.
     */
    public static Vec3 eye() { return eye; }
    public static double eyeRadius() { return eyeR; }
    public static Vec3 judgmentSun() { return sun; }

    /** The finale's age in ticks; -1 when dormant. */
    public static double age(float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // Fractional age: game time plus partial tick minus start, e.g. game time 1000, pt 0.5,
        // start 900 gives 100.5. Without a level it also reports −1.
        return running() && mc.f_91073_ != null ? (double) mc.f_91073_.m_46467_() + pt - start : -1;
    }

    // ---- score -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs at the END phase of each client tick and not while paused, so the timeline halts
        // with the game.
        if (event.phase != TickEvent.Phase.END || !running()
                || mc.f_91073_ == null || mc.m_91104_()) return;
        // Ticks elapsed since start by level time.
        int now = (int) (mc.f_91073_.m_46467_() - start);
        // Catch-up loop: if level time jumps by several ticks, each skipped tick still gets its
        // own step, so no beat is lost. It stops early once step reaches END and clears start. If
        // time goes backward, nothing runs until it passes handled again.
        for (int t = Math.max(0, handled + 1); t <= now && running(); t++) {
            handled = t;
            step(mc, t);
        }
    }

    /**
     * Applies tick t of the finale. Beats are equality or periodic tests on t, so this relies on
     * tick() calling it once per t, in order.
     */
    private static void step(Minecraft mc, int t) {
        Layout l = layout;
        // ---- alarm
        if (t == 2) sound(l.high, SoundEvents.f_11739_, 2.0F, 0.6F);
        if (t == 30) sound(l.high, SoundEvents.f_11736_, 2.4F, 0.5F);

        // ---- the judgment
        if (t == JUDGE) {
            // The cast runs 30 blocks past the target. Its rate is set right after creation, and
            // the eye is placed only now because placeGod follows the cast.
            GrandJudgmentClientState.start(cast, l.origin, l.dir, l.target,
                    l.origin.m_82554_(l.target) + 30.0);
            GrandJudgmentClientState.rate(cast, JUDGMENT_RATE);
            placeGod(l);
        }
        // Where the spear tip is: how far past him along the flight line, and
        // how far from the camera's wide mark.
        if (TRACE && t > 128 && t <= HOLD + 4
                && GrandJudgmentClientState.cast(cast) != null) {
            // beyond is the tip's offset from his midday point along the line back toward the
            // origin; positive means the tip has not yet reached him.
            Vec3 tip = JudgmentfallSky.shownSpear(
                    GrandJudgmentClientState.cast(cast), 0)[0];
            double beyond = tip.m_82546_(l.high).m_82526_(l.origin.m_82546_(l.target).m_82541_());
            LogUtils.getLogger().info("FINALE {} spear tip {} beyond him {}, from mark {}",
                    t, tip, beyond, tip.m_82554_(UsurperFinaleCamera.wideMark(l)));
        }
        // ---- the hold: once the spear is halfway (or at HOLD at the latest),
        // he stops it in the air.
        if (heldAt < 0 && t > 128 && (t >= HOLD || spearHalfway(l))) {
            // heldAt records the first tick the spear was stopped; from then on this branch never
            // fires again.
            heldAt = t;
            GrandJudgmentClientState.hold(cast, true);
            sound(l.players, SoundEvents.f_215762_, 2.0F, 0.5F);
        }
        // The light trembles while he holds it, steadier once it cracks.
        GrandJudgmentClientState.shiver = heldAt >= 0 && t < CRUSH
                ? (t >= CRACK ? 0.15F : 0.6F) : 1.0F;
        // EYE is one tick before HOLD, so this sound can play while the spear is still flying if
        // it has not reached halfway.
        if (t == EYE) sound(l.players, SoundEvents.f_215772_, 2.0F, 0.4F);
        if (t == EYE + 24) sound(l.players, SoundEvents.f_11897_, 2.0F, 0.3F);
        // ---- the cracking: one slow note, rising
        if (t > CRACK && t < CRUSH && (t - CRACK) % 5 == 0) {
            // Plays at t 308, 313, 318 and 323; the integer quotient raises the pitch through
            // 0.45, 0.5, 0.55 and 0.6.
            sound(l.players, SoundEvents.f_11983_, 1.0F,
                    0.4F + 0.05F * ((t - CRACK) / 5));
        }
        if (t == CRUSH) {
            // He broke it: remember where the shown spear was for the ash.
            Vec3[] shown = JudgmentfallSky.shownSpear(
                    GrandJudgmentClientState.cast(cast), 0);
            // The shown spear was read just above, before the hold is released and the cast ended,
            // so the ash starts where the spear was last drawn.
            GrandJudgmentClientState.hold(cast, false);
            GrandJudgmentClientState.end(cast, l.origin, l.dir, false);
            sound(l.players, SoundEvents.f_12331_, 2.5F, 0.4F);
            sound(l.players, SoundEvents.f_12555_, 1.2F, 0.4F);
            crushedAt = shown[0];
            crushedAxis = shown[1];
            // As this code reads shownSpear, index 2 carries the spear's length in its x
            // component; ash spreads motes along that length.
            crushedLength = shown[2].f_82479_;
        }
        if (t == TURN) {
            sound(l.high, SoundEvents.f_11898_, 2.0F, 0.3F);
        }
        if (t == FALL) sound(l.high, SoundEvents.f_11937_, 1.6F, 0.4F);
        // ---- the pit: move the eye high above the centre
        if (t == PIT && eye != null) {
            // With eyeR 200 the eye moves 840 blocks above the centre and 100 blocks behind it,
            // against front, where the pit walls frame it.
            eye = l.centre.m_82520_(0, eyeR * 4.2, 0).m_82549_(l.front.m_82490_(-eyeR * 0.5));
            sound(l.players, SoundEvents.f_215762_, 2.5F, 0.4F);
        }
        if (t > PIT && t < PAGE && (t - PIT) % 26 == 13) {
            // Four beats, at t 476, 502, 528 and 554: every 26 ticks, starting 13 after PIT.
            sound(l.players, SoundEvents.f_11726_, 3.0F, 0.3F);
        }
        // ---- the words
        if (t == WORDS) sound(l.players, SoundEvents.f_11738_, 3.0F, 0.4F);
        if (t == WORDS + 14) sound(l.high, SoundEvents.f_12377_.m_203334_(), 2.5F, 0.5F);
        // ---- the sinking
        if (t == SINK) {
            sound(l.centre, SoundEvents.f_215781_, 3.0F, 0.4F);
            sound(l.centre, SoundEvents.f_11913_, 2.0F, 0.4F);
        }
        if (t > SINK && t < PAGE && (t - SINK) % 18 == 0) {
            // Eight rumbles from t 419 to 545, each 0.02 higher in pitch, starting at 0.42.
            sound(l.centre, SoundEvents.f_144108_, 2.5F, 0.4F + 0.02F * ((t - SINK) / 18));
        }
        if (t > SINK && t < PAGE && (t - SINK) % 40 == 20) {
            // Offset by 20 so these land at 421, 461, 501 and 541.
            sound(l.centre, SoundEvents.f_12030_, 2.5F, 0.5F);
        }
        // ---- the light goes out
        JudgmentfallSky.eclipse = t >= EYE && t < PAGE + 20 ? eclipse(t) : 0F;
        // ---- prompt a player holding the chart to raise it while the spear is held
        if (mc.f_91074_ != null && raisedAt < 0 && heldAt >= 0
                && t <= EYE + 24 && t % 10 == 0 && holdsChart(mc.f_91074_)) {
            // Shown on the action bar every 10 ticks, only while the spear is held, the chart is
            // not yet raised and t is at most EYE + 24, the same end as the raise window.
            mc.f_91074_.m_5661_(
                    Component.m_237115_("usurper.fantasyweapons.finale.raise")
                            .m_130940_(ChatFormatting.GOLD), true);
        }
        // At END the finale goes dormant and the shared sky and judgment values return to neutral;
        // layout and eye are left as they are.
        if (t >= END) {
            start = Long.MIN_VALUE;
            raisedAt = -1;
            GrandJudgmentClientState.shiver = 1.0F;
            JudgmentfallSky.eclipse = 0;
        }
    }

    /**
     * Places the eye relative to the cast's sun; runs once, at JUDGE.
     */
    private static void placeGod(Layout l) {
        GrandJudgmentClientState.VisualCast c = GrandJudgmentClientState.cast(cast);
        if (c == null) { // no cast to follow: a fixed eye high behind him
            // Without a cast the eye sits 300 blocks above his midday point and 400 behind him.
            eye = l.high.m_82520_(0, 300, 0).m_82549_(l.front.m_82490_(-400));
            eyeR = 200;
            return;
        }
        // The sun is refreshed from the live cast, so the eye and judgmentSun agree.
        sun = JudgmentfallSky.sunOf(c);
        Vec3 toSun = sun.m_82546_(l.target);
        // The eye grows with its distance from the target.
        eyeR = Math.max(110, toSun.m_82553_() * 0.24);
        // Above the sun and a little to the side of it.
        Vec3 side = toSun.m_82537_(new Vec3(0, 1, 0));
        // If the sun lies straight above the target the cross product vanishes, so the x axis is
        // used as the side.
        if (side.m_82556_() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        // up is perpendicular to both side and the sun line, giving an orthonormal frame at the
        // sun.
        Vec3 up = side.m_82537_(toSun).m_82541_();
        // Example: with the sun 1000 blocks from the target, eyeR is 240, so the eye sits 420
        // blocks up and 84 to the side of the sun.
        eye = sun.m_82549_(up.m_82490_(eyeR * 1.75)).m_82549_(side.m_82490_(eyeR * 0.35));
    }

    // ---- the hold ---------------------------------------------------------------------------

    /** Finale tick at which the spear was held; -1 until then. */
    private static int heldAt = -1;

    /** True once the spear has flown half the way to him, or is already beside him. */
    private static boolean spearHalfway(Layout l) {
        GrandJudgmentClientState.VisualCast c = GrandJudgmentClientState.cast(cast);
        if (c == null) return false;
        // Phase beyond 80 is counted as flight at 18 blocks per unit; with the origin 600 blocks
        // from his midday point, halfway needs an arc of 16.7, so phase about 96.7.
        double arc = Math.max(0F, c.phase(0) - 80F);
        if (arc * 18.0 >= 0.5 * l.origin.m_82554_(l.high)) return true;
        // Otherwise it tests the tip's measured position.
        return spearOut(l);
    }

    /** True once the shown spear tip is less than 34 blocks short of him along the flight line. */
    private static boolean spearOut(Layout l) {
        GrandJudgmentClientState.VisualCast c = GrandJudgmentClientState.cast(cast);
        if (c == null) return false;
        Vec3 tip = JudgmentfallSky.shownSpear(c, 0)[0];
        Vec3 ladder = l.origin.m_82546_(l.target).m_82541_();
        // Projects the tip's offset from his midday point onto the line toward the origin; below
        // 34 means the tip is within 34 blocks of him or already past him.
        return tip.m_82546_(l.high).m_82526_(ladder) < 34.0;
    }

    /** Finale age at which the chart was raised; -1 if not yet. */
    private static double raisedAt = -1;
    /**
     * Tip, axis and length of the spear as last shown at CRUSH; ash and spearHead read them.
     */
    private static Vec3 crushedAt;
    private static Vec3 crushedAxis;
    private static double crushedLength;
    /**
     * Nominal pit rim radius; rimAt varies it and pitFloor derives the depth from it.
     */
    private static final double RIM = 240.0;
    /**
     * Pupil returned by the latest god call; sight, defiance and thread aim at it.
     */
    private static Vec3 pupil;
    /**
     * Cached fissures for the current finale, built by fissures() on first use.
     */
    private static List<Fissure> cracks;

    /** Raises the chart; true if this is the first raise inside the window. */
    public static boolean raise() {
        double age = age(0);
        // The window opens six ticks before the hold, or before HOLD if not yet held, and closes
        // at EYE + 24 = 261; held at 200, it opens at 194.
        if (age < Math.min(HOLD, heldAt < 0 ? HOLD : heldAt) - 6 || age > EYE + 24
                || raisedAt >= 0) return false;
        // Recording the age makes later calls return false, and thread fades its beam in from this
        // moment.
        raisedAt = age;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // The confirmation sound plays at the player's own position, unlike sound(), which
            // places sources at most 12 blocks away.
            mc.f_91073_.m_7785_(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                    SoundEvents.f_276532_,
                    SoundSource.PLAYERS, 1.5F, 0.6F, false);
        }
        return true;
    }

    /**
     * True when either hand holds the star chart item.
     */
    static boolean holdsChart(LocalPlayer player) {
        Item chart = MyMod.CORONATION_STAR_CHART.get();
        return player.m_21205_().m_150930_(chart)
                || player.m_21206_().m_150930_(chart);
    }

    /** Where we look: mostly along the spear's flight, partly up at the eye. */
    public static Vec3 view(Layout l, Vec3 cam) {
        // Blend: 62% toward a point 60 blocks down the spear's path, 38% toward the eye, or a
        // point 300 above his midday before it exists, then renormalised.
        Vec3 toSpear = l.origin.m_82549_(l.dir.m_82490_(60.0)).m_82546_(cam).m_82541_();
        Vec3 toEye = (eye != null ? eye : l.high.m_82520_(0, 300, 0)).m_82546_(cam).m_82541_();
        return toSpear.m_82490_(0.62).m_82549_(toEye.m_82490_(0.38)).m_82541_();
    }

    // ---- envelopes -------------------------------------------------------------------------

    private static float smooth(double x) {
        // Smoothstep of x clamped to 0..1: 0.25 gives 0.156, 0.5 gives 0.5. Every envelope below
        // is built from it.
        float t = (float) Mth.m_14008_(x, 0.0, 1.0);
        return t * t * (3f - 2f * t);
    }

    private static float eclipse(double t) {
        // Rises from 0 at EYE to 1 at 249, then falls from PAGE to 0 at 575.
        return smooth((t - EYE) / 12.0) * (1f - smooth((t - PAGE) / 16.0));
    }

    /** The red flood of the sky, from shortly after the eye opens. */
    public static float flood(double t) {
        // Starts at EYE + 14 = 251 and is full at 311; dormant age −1 gives 0.
        return t < 0 ? 0F : smooth((t - EYE - 14) / 60.0);
    }

    /** His own light: rising after the start, gone soon after the words. */
    public static float hisLight(double t) {
        // Rises from 8 to 38, then falls from 355 to 377.
        return t < 0 ? 0F : smooth((t - 8.0) / 30.0)
                * (1f - smooth((t - WORDS - 6.0) / 22.0));
    }

    /** The sun going out, after the words. */
    public static float sunOut(float pt) {
        double t = age(pt);
        // Starts at 359, complete at 385.
        return t < 0 ? 0F : smooth((t - WORDS - 10.0) / 26.0);
    }

    /** The night falling after the words. */
    public static float night(float pt) {
        double t = age(pt);
        // Starts at 355, complete at 395.
        return t < 0 ? 0F : smooth((t - WORDS - 6.0) / 40.0);
    }

    /** How far the ground has sunk, 0..1, released again before the end. */
    public static float sink(double t) {
        // Ramps in over 70 ticks from SINK, full at 471, and releases from 957 to 991.
        return smooth((t - SINK) / 70.0) * (1f - smooth((t - (END - 60.0)) / 34.0));
    }

    // ---- sound -----------------------------------------------------------------------------

    /** Played at most 12 blocks from the ear, in the direction of the true source. */
    private static void sound(Vec3 pos, SoundEvent ev, float vol, float pitch) {
        // Example: a source 100 blocks away plays 12 blocks from the ear in the same direction;
        // one 5 blocks away plays in place. Sounds use the hostile category with no distance
        // delay.
        Minecraft mc = Minecraft.m_91087_();
        Vec3 ear = mc.f_91063_.m_109153_().m_90583_();
        Vec3 p = ear.m_82549_(pos.m_82546_(ear).m_82541_()
                .m_82490_(Math.min(12.0, pos.m_82554_(ear))));
        mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_, ev, SoundSource.HOSTILE, vol, pitch, false);
    }

    static UsurperEntity him() {
        // Finds the first living usurper within 40 blocks horizontally and 120 vertically of his
        // layout position; null with no level, before any layout, or if none is alive.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || layout == null) return null;
        for (UsurperEntity u : mc.f_91073_.m_45976_(UsurperEntity.class,
                new AABB(layout.usurper, layout.usurper).m_82377_(40, 120, 40))) {
            if (u.m_6084_()) return u;
        }
        return null;
    }

    /** Where the spear's point is: carried while it flies, where it was
     *  crushed afterwards. */
    static Vec3 spearHead(float pt) {
        // The live cast is followed with partial ticks; once no cast exists it falls back to
        // crushedAt.
        GrandJudgmentClientState.VisualCast c = GrandJudgmentClientState.cast(cast);
        return c != null ? JudgmentfallSky.shownSpear(c, pt)[0] : crushedAt;
    }

    /** Where his heart is: on his entity if present, else on his scripted rise. */
    static Vec3 heart(float pt) {
        UsurperEntity u = him();
        // With an entity, the heart height scales with his divinity through UsurperKinematics;
        // otherwise the scripted finaleHeight at the current age is used, plus 3 blocks.
        if (u != null) return u.m_20318_(pt).m_82520_(0, 1.3 * UsurperKinematics.scale(u.divinity()), 0);
        return layout.usurper.m_82520_(0, UsurperEntity.finaleHeight(Math.max(0, age(pt))) + 3.0, 0);
    }

    // ---- world rendering -------------------------------------------------------------------

    /** While the page is shown, hide every overlay but the page itself. */
    @SubscribeEvent
    public static void hud(RenderGuiOverlayEvent.Pre event) {
        // Between PAGE and PAGE_END every overlay whose id path is not usurper_finale_page is
        // cancelled; dormant age −1 never falls in that range.
        double t = age(0);
        if (t < PAGE || t > PAGE_END) return;
        if (!event.getOverlay().id().m_135815_().equals("usurper_finale_page")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Standard path: the sky after the sky stage at a shell distance of 92, world effects
        // after weather. When ShaderCompat defers, both are skipped here and late() draws them.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                && !ShaderCompat.deferWorldFx()) {
            sky(event.getPoseStack(), event.getPartialTick(), 92.0);
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER
                && !ShaderCompat.deferWorldFx()) {
            draw(event.getPoseStack(), event.getCamera(), event.getPartialTick());
        }
    }

    /** The eye, drawn after the rest of the weather stage. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderGod(RenderLevelStageEvent event) {
        // Lowest priority puts the eye after draw on the same weather stage, so it layers over the
        // world effects, as in late().
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        if (ShaderCompat.deferWorldFx()) return;
        god(event.getPoseStack(), event.getPartialTick());
    }

    /** Deferred path: sky, world effects and eye in one pass. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void late(ShaderCompat.LateWorld re) {
        // The sky is drawn only while running, at least 210 blocks out or 1.5 times the far depth,
        // inside ShaderCompat.withDepthClamp. draw and god check the age themselves.
        if (running()) {
            double depth = Minecraft.m_91087_().f_91063_.m_172790_();
            ShaderCompat.withDepthClamp(() -> sky(re.levelPose(), re.partialTick(),
                    Math.max(210.0, depth * 1.5)));
        }
        draw(re.levelPose(), re.camera(), re.partialTick());
        god(re.levelPose(), re.partialTick());
    }

    // ---- the sky ---------------------------------------------------------------------------

    private static void sky(PoseStack pose, float pt, double dist) {
        Minecraft mc = Minecraft.m_91087_();
        double t = age(pt);
        // Draws the red flood and then, once the sun fades, either the black sun disc or, from
        // PIT, the pit walls; skipped without an eye or during a shadow pass.
        if (t < 0 || mc.f_91073_ == null || eye == null || ShaderCompat.shadowPass()) return;
        // Flood alpha, faded out between 937 and 945.
        float a = flood(t) * (1f - smooth((t - 937.0) / 8.0));
        if (a <= 0.002F) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Vec3 toEye = eye.m_82546_(cam);
        Matrix4f m = LevelStageMatrix.forStage(pose);
        // Passes the eye's angular radius from the camera; eyeR 200 at 800 blocks gives about
        // 0.245 radians.
        ArenaGazeFx.wholeSky(m, toEye, Math.atan2(eyeR, toEye.m_82553_()), a, (float) t / 20.0F, dist,
                night(pt));
        float out = sunOut(pt);
        if (out <= 0.01F) return;
        // From PIT the disc gives way to the pit, drawn just inside the sky shell at 0.98 of its
        // distance.
        if (t >= PIT) {
            walls(m, toEye.m_82541_(), t, dist * 0.98);
            return;
        }
        // A black disc overhead where the sun was, with a red corona.
        MultiBufferSource.BufferSource src = FxBuffers.get();
        VertexConsumer shade = src.m_6299_(UsurperRenderTypes.SHADE);
        // Radii scale with the shell distance, so the disc keeps an angular size of about
        // atan(9/100), near 5°, at any dist.
        double u = dist / 100.0;
        // A near-opaque black disc, then a black skirt fading out to 15 u; the three glow rings
        // around radius 9 form the red corona.
        ring(shade, m, 0.0, 9.0 * u, dist, 0.03F, 0F, 0F, 0.97F * out, 0.97F * out);
        ring(shade, m, 9.0 * u, 15.0 * u, dist, 0.03F, 0F, 0F, 0.6F * out, 0F);
        src.m_109912_(UsurperRenderTypes.SHADE);
        VertexConsumer glow = src.m_6299_(UsurperRenderTypes.SKY);
        ring(glow, m, 8.6 * u, 9.4 * u, dist, 1F, 0.22F, 0.12F, 0F, 0F);
        ring(glow, m, 9.0 * u, 9.4 * u, dist, 1F, 0.3F, 0.15F, 0.9F * out, 0F);
        ring(glow, m, 8.4 * u, 9.0 * u, dist, 1F, 0.3F, 0.15F, 0F, 0.9F * out);
        src.m_109912_(UsurperRenderTypes.SKY);
    }

    /** Depth of the pit below the rim, deepening after PIT. */
    static double depth(double t) {
        // k runs 0..1 over 92 ticks from PIT; depth starts at 70 and eases toward pitFloor mostly
        // late: at k 0.5 it is only 0.06 + 0.88 × 0.5^2.3 ≈ 0.24 of the way.
        double k = Mth.m_14008_((t - PIT) / 92.0, 0.0, 1.0);
        return 70.0 + (pitFloor() - 70.0) * (0.12 * k + 0.88 * Math.pow(k, 2.3));
    }

    /** Deep enough that the rim frames the eye seen from the centre. */
    private static double pitFloor() {
        // The eye's angular radius from the centre, widened by 1.3, sets the depth at which the
        // 240-block rim just frames it; eyeR 200 at 800 blocks gives about 727. Without eye or
        // layout a distance of 800 is assumed.
        double d = eye != null && layout != null ? eye.m_82554_(layout.centre) : 800.0;
        return RIM / Math.tan(1.3 * Math.atan2(eyeR, d));
    }

    /** The ragged rim radius at an angle around the pit. */
    private static double rimAt(double ang) {
        // The sine terms sum to at most ±0.34, so the radius stays between about 158 and 322
        // blocks.
        return RIM * (1.0 + 0.17 * Math.sin(3.0 * ang + 1.1) + 0.09 * Math.sin(7.0 * ang + 2.3)
                + 0.05 * Math.sin(13.0 * ang + 0.4) + 0.03 * Math.sin(29.0 * ang));
    }

    /** The pit's walls, drawn on the sky shell around the axis toward the eye. */
    private static void walls(Matrix4f m, Vec3 axis, double t, double dist) {
        // Builds a frame u, v around the axis toward the eye and maps the pit onto the sky sphere
        // by polar angle from that axis.
        double depth = depth(t);
        Vec3 u = axis.m_82537_(new Vec3(1, 0, 0)).m_82541_();
        Vec3 v = axis.m_82537_(u).m_82541_();
        MultiBufferSource.BufferSource src = FxBuffers.get();
        VertexConsumer shade = src.m_6299_(UsurperRenderTypes.SHADE);
        int seg = 96;
        int rings = 30;
        // Angle from the axis to the rim's edge, per segment.
        double[] edge = new double[seg + 1];
        for (int i = 0; i <= seg; i++) {
            // From the pit floor the rim is seen at polar angle atan2(rim, depth); rim 240 over
            // depth 727 gives about 18°.
            edge[i] = Math.atan2(rimAt(Math.PI * 2.0 * i / seg), depth);
        }
        // Walls extend from the rim edge out to 122° from the axis.
        double outer = Math.toRadians(122.0);
        for (int j = 0; j < rings; j++) {
            // Ring spacing follows k^1.7, so rings crowd near the rim, where the shading changes
            // fastest.
            double k0 = Math.pow((double) j / rings, 1.7);
            double k1 = Math.pow((double) (j + 1) / rings, 1.7);
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2.0 * i / seg;
                double a1 = Math.PI * 2.0 * (i + 1) / seg;
                // Four vertices per cell, in order around the quad.
                wall(shade, m, axis, u, v, a0, Mth.m_14139_(k0, edge[i], outer), depth, dist, t);
                wall(shade, m, axis, u, v, a1, Mth.m_14139_(k0, edge[i + 1], outer), depth, dist, t);
                wall(shade, m, axis, u, v, a1, Mth.m_14139_(k1, edge[i + 1], outer), depth, dist, t);
                wall(shade, m, axis, u, v, a0, Mth.m_14139_(k1, edge[i], outer), depth, dist, t);
            }
        }
        src.m_109912_(UsurperRenderTypes.SHADE);
        // A glowing seam along the rim.
        VertexConsumer glow = src.m_6299_(UsurperRenderTypes.SKY);
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2.0 * i / seg;
            double a1 = Math.PI * 2.0 * (i + 1) / seg;
            // Seam width is half a degree plus 5% of the rim angle; it reaches 0.3 of that inside
            // the rim and the full band outside.
            double band = Math.toRadians(0.5) + 0.05 * edge[i];
            // Per-segment alpha shimmers between 0.3 and 0.8 over time.
            float a = (float) (0.55 + 0.25 * Math.sin(i * 1.7 + t * 0.07));
            // Two quads per segment: one fades from the rim edge inward, the other outward, both
            // brightest on the edge itself.
            UsurperFx.v(glow, m, on(axis, u, v, a0, edge[i] - band * 0.3, dist), 1.0F, 0.3F, 0.14F, 0.0F);
            UsurperFx.v(glow, m, on(axis, u, v, a1, edge[i + 1] - band * 0.3, dist), 1.0F, 0.3F, 0.14F, 0.0F);
            UsurperFx.v(glow, m, on(axis, u, v, a1, edge[i + 1], dist), 1.0F, 0.3F, 0.14F, a);
            UsurperFx.v(glow, m, on(axis, u, v, a0, edge[i], dist), 1.0F, 0.3F, 0.14F, a);
            UsurperFx.v(glow, m, on(axis, u, v, a0, edge[i], dist), 1.0F, 0.3F, 0.14F, a);
            UsurperFx.v(glow, m, on(axis, u, v, a1, edge[i + 1], dist), 1.0F, 0.3F, 0.14F, a);
            UsurperFx.v(glow, m, on(axis, u, v, a1, edge[i + 1] + band, dist), 1.0F, 0.2F, 0.08F, 0.0F);
            UsurperFx.v(glow, m, on(axis, u, v, a0, edge[i] + band, dist), 1.0F, 0.2F, 0.08F, 0.0F);
        }
        src.m_109912_(UsurperRenderTypes.SKY);
    }

    /** A point on the sky shell: polar angle from the axis, azimuth around it. */
    private static Vec3 on(Vec3 axis, Vec3 u, Vec3 v, double ang, double polar, double dist) {
        // Unit point at polar angle from the axis and azimuth ang in the u, v plane, scaled to
        // dist.
        double s = Math.sin(polar);
        return axis.m_82490_(Math.cos(polar)).m_82549_(u.m_82490_(s * Math.cos(ang)))
                .m_82549_(v.m_82490_(s * Math.sin(ang))).m_82490_(dist);
    }

    /** One vertex of the pit wall, banded like strata and glowing toward the bottom. */
    private static void wall(VertexConsumer vc, Matrix4f m, Vec3 axis, Vec3 u, Vec3 v, double ang,
                             double polar, double depth, double dist, double t) {
        // down estimates how far below the rim this wall point lies: at the rim edge
        // rim/tan(polar) equals depth, so down is 0, and beyond 89.5° it is the full depth.
        double rim = rimAt(ang);
        double down = Math.max(0.0, depth - (polar < Math.toRadians(89.5) ? rim / Math.tan(polar) : 0.0));
        // strata mixes two sines of down and angle into bands between 0 and 1, then squares and
        // boosts them for contrast.
        double strata = 0.5 + 0.3 * Math.sin(down * 0.085 + 2.2 * Math.sin(ang * 5.0))
                + 0.2 * Math.sin(down * 0.39 + ang * 9.0);
        double band = strata * strata * 1.6;
        // A sine raised to the 24th power, so only thin crests glow as veins.
        double vein = Math.pow(Math.max(0.0, Math.sin(down * 0.021 + ang * 3.0 + 1.3)), 24.0);
        // lip brightens the top of the wall, falling to about 46% ten blocks down.
        float lip = 0.8F * (float) Math.exp(-down / 13.0);
        // low ramps from 0 at 66° to 1 at 106° from the axis; squared, it lights the wall only at
        // wide angles.
        float low = (float) Mth.m_14008_((Math.toDegrees(polar) - 66.0) / 40.0, 0.0, 1.0);
        float deep = low * low;
        float flicker = 0.85F + 0.15F * (float) Math.sin(t * 0.13 + ang * 6.0);
        // Each channel is capped at 1; red dominates, giving a dark rust wall with glowing lower
        // reaches.
        UsurperFx.v(vc, m, on(axis, u, v, ang, polar, dist),
                Math.min(1.0F, (float) (0.03 + 0.13 * band) + 0.34F * lip + 0.5F * deep * flicker + 0.5F * (float) vein),
                Math.min(1.0F, (float) (0.008 + 0.03 * band) + 0.05F * lip + 0.1F * deep * flicker + 0.16F * (float) vein),
                Math.min(1.0F, (float) (0.012 + 0.014 * band) + 0.035F * lip + 0.04F * deep * flicker + 0.05F * (float) vein),
                0.985F);
    }

    /** A flat ring at height y, alpha a0 on the inner edge and a1 on the outer. */
    private static void ring(VertexConsumer vc, Matrix4f m, double r0, double r1, double y,
                             float r, float g, float b, float a0, float a1) {
        // Forty segments, each a quad from inner radius r0 to outer r1 in the horizontal plane at
        // height y.
        int seg = 40;
        for (int i = 0; i < seg; i++) {
            double t0 = Math.PI * 2.0 * i / seg;
            double t1 = Math.PI * 2.0 * (i + 1) / seg;
            UsurperFx.v(vc, m, new Vec3(Math.cos(t0) * r0, y, Math.sin(t0) * r0), r, g, b, a0);
            UsurperFx.v(vc, m, new Vec3(Math.cos(t1) * r0, y, Math.sin(t1) * r0), r, g, b, a0);
            UsurperFx.v(vc, m, new Vec3(Math.cos(t1) * r1, y, Math.sin(t1) * r1), r, g, b, a1);
            UsurperFx.v(vc, m, new Vec3(Math.cos(t0) * r1, y, Math.sin(t0) * r1), r, g, b, a1);
        }
    }

    // ---- the world effects -----------------------------------------------------------------

    private static void draw(PoseStack pose, Camera camera, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        double t = age(pt);
        if (t < 0 || mc.f_91073_ == null || ShaderCompat.shadowPass()) return;
        Vec3 cam = camera.m_90583_();
        MultiBufferSource.BufferSource src = FxBuffers.get();
        // The pose is shifted by minus the camera position so effects are given in world
        // coordinates; the finally block pops it and flushes the glow buffer even if an effect
        // throws.
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer vc = src.m_6299_(UsurperRenderTypes.GLOW);
            // All world effects share one glow buffer; each decides from t whether to draw.
            ascent(vc, m, cam, t, pt);
            hisSun(vc, m, cam, t, pt);
            fissures(vc, m, cam, t);
            rim(vc, m, cam, t);
            sinking(vc, m, cam, t);
            defiance(vc, m, cam, t, pt);
            sight(vc, m, cam, t, pt);
            fall(vc, m, cam, t, pt);
            thread(vc, m, cam, t, pt);
            ash(vc, m, cam, t);
            lamp(vc, m, cam, t);
        } finally {
            pose.m_85849_();
            src.m_109912_(UsurperRenderTypes.GLOW);
        }
    }

    // ---- his god ----------------------------------------------------------------------------

    /** The eye in the sky, from EYE until shortly after the page opens. */
    private static void god(PoseStack pose, float pt) {
        double t = age(pt);
        // The eye is drawn from EYE until PAGE + 20, and only once placed.
        if (t < EYE || t >= PAGE + 20 || eye == null || ShaderCompat.shadowPass()) return;
        Matrix4f m = LevelStageMatrix.forStage(pose);
        double d = t - EYE;
        float close = smooth((t - PAGE) / 16.0);
        // Each envelope starts at its own offset after EYE: open 0–12, iris 8–20, track 14–34
        // (linear), lashes 22–34; close runs over 16 ticks from PAGE.
        float open = smooth(d / 12.0);
        float iris = smooth((d - 8.0) / 12.0);
        float track = (float) Mth.m_14008_((d - 14.0) / 20.0, 0.0, 1.0);
        float lashes = smooth((d - 22.0) / 12.0);
        // What it looks at: the spear, then him, then the pit.
        Vec3 focus = t < TURN ? layout.origin.m_82549_(layout.dir.m_82490_(60.0))
                : t >= PIT ? layout.centre : heart(pt);
        // Steadiness drops to 0.35 while the spear cracks, settles at 0.55 after TURN, and is 1
        // otherwise.
        float steady = t >= CRACK && t < CRUSH ? 0.35F : t >= TURN ? 0.55F : 1.0F;
        // The returned pupil is kept for the effects that aim at it; a point six radii below the
        // eye is also passed.
        pupil = ArenaGazeFx.judgment(m, eye, eyeR, open, iris, lashes, track, close,
                (float) Math.max(0.0, d - 14.0) / 20.0F, (float) d / 20.0F, seed, focus,
                eye.m_82492_(0.0, eyeR * 6.0, 0.0), steady, true);
    }

    /** His rise: a beam from his feet to his heart, with motes drifting down it. */
    private static void ascent(VertexConsumer vc, Matrix4f m, Vec3 cam, double t, float pt) {
        // Alpha is 0.5 at t 3 and full at 6; it fades from 70 and is gone by 120, so the 379
        // cutoff only skips the work.
        if (t > 379.0) return;
        Vec3 feet = layout.usurper;
        Vec3 top = heart(pt).m_82492_(0.0, 2.5, 0.0);
        float a = (float) (Math.min(1.0, t / 6.0) * (1.0F - smooth((t - 70.0) / 50.0)));
        if (a <= 0.01F) return;
        UsurperFx.streak(vc, m, cam, feet, top, 2.6, 1.0F, 0.82F, 0.45F, 0.25F * a, 0.05F * a);
        UsurperFx.streak(vc, m, cam, feet, top, 0.5, 1.0F, 0.95F, 0.8F, 0.6F * a, 0.2F * a);
        UsurperFx.glow(vc, m, cam, feet.m_82520_(0.0, 0.1, 0.0), 4.0, 1.0F, 0.8F, 0.45F, 0.4F * a);
        // Fixed seed, so the 24 motes keep the same spread every frame; each slides 12 blocks down
        // from the heart in a 20-tick loop.
        Random r = new Random(5L);
        for (int i = 0; i < 24; i++) {
            double k = (t * 0.05 + r.nextDouble()) % 1.0;
            UsurperFx.glow(vc, m, cam,
                    top.m_82520_(r.nextGaussian() * 1.4, -k * 12.0, r.nextGaussian() * 1.4), 0.3,
                    1.0F, 0.85F, 0.5F, (float) (1.0 - k) * 0.7F * a);
        }
    }

    /** His own sun around his heart: a glow with rays, and a red ring flashing after the words. */
    private static void hisSun(VertexConsumer vc, Matrix4f m, Vec3 cam, double t, float pt) {
        float light = hisLight(t);
        double w = t - WORDS - 6.0;
        // A half sine over 50 ticks from WORDS + 6, peaking at 0.6 at t 380; burst below is a
        // 10-tick pulse from the same start that briefly enlarges the glow.
        float flash = w > 0.0 && w < 50.0 ? (float) (Math.sin(Math.PI * Math.min(1.0, w / 50.0)) * 0.6) : 0.0F;
        if (light <= 0.01F && flash <= 0.01F) return;
        Vec3 c = heart(pt);
        float burst = w > 0.0 && w < 10.0 ? (float) Math.sin(Math.PI * w / 10.0) : 0.0F;
        // Size grows from 0.4 to 1 with his light, and up to 1.5 times that during the burst.
        double size = (0.4 + 0.6 * light) * (1.0 + 0.5 * burst);
        UsurperFx.glow(vc, m, cam, c, 6.5 * size, 1.0F, 0.96F, 0.86F, 0.8F * light + 0.5F * burst);
        UsurperFx.glow(vc, m, cam, c, 16.0 * size, 1.0F, 0.82F, 0.5F, 0.32F * light + 0.2F * burst);
        UsurperFx.glow(vc, m, cam, c, 26.0 * size, 1.0F, 0.7F, 0.38F, 0.12F * light);
        Vec3 toCam = cam.m_82546_(c).m_82541_();
        // u and v span the plane facing the camera; the reference switches to the x axis when the
        // view is nearly vertical, keeping the cross product non-zero.
        Vec3 u = toCam.m_82537_(Math.abs(toCam.f_82480_) < 0.95 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0))
                .m_82541_();
        Vec3 v = toCam.m_82537_(u).m_82541_();
        // Seeded so ray jitter and lengths stay stable; even rays reach about 34 × size, odd ones
        // 20.
        Random r = new Random(77L);
        int rays = 16;
        for (int i = 0; i < rays; i++) {
            double ang = Math.PI * 2.0 * i / rays + t * 0.004 + r.nextDouble() * 0.1;
            double len = (i % 2 == 0 ? 34 : 20) * (0.8 + 0.4 * r.nextDouble()) * size;
            Vec3 ray = u.m_82490_(Math.cos(ang)).m_82549_(v.m_82490_(Math.sin(ang)));
            float a = (0.32F + 0.1F * Mth.m_14031_((float) (t * 0.15 + i))) * light;
            UsurperFx.streak(vc, m, cam, c.m_82549_(ray.m_82490_(3.0 * size)),
                    c.m_82549_(ray.m_82490_(len)), 1.6 * size, 1.0F, 0.9F, 0.62F, a, 0.0F);
        }
        // A red ring of radius 4.2 drawn as 32 streaks in the camera-facing plane.
        if (flash > 0.01F) {
            int seg = 32;
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2.0 * i / seg;
                double a1 = Math.PI * 2.0 * (i + 1) / seg;
                UsurperFx.streak(vc, m, cam,
                        c.m_82549_(u.m_82490_(Math.cos(a0) * 4.2)).m_82549_(v.m_82490_(Math.sin(a0) * 4.2)),
                        c.m_82549_(u.m_82490_(Math.cos(a1) * 4.2)).m_82549_(v.m_82490_(Math.sin(a1) * 4.2)),
                        0.9, 1.0F, 0.2F, 0.08F, flash, flash);
            }
        }
    }

    /** The eye's gaze on the spear, and the cracks spreading through it. */
    private static void sight(VertexConsumer vc, Matrix4f m, Vec3 cam, double t, float pt) {
        // Active from 293 to 329, and only with a pupil from god and a live cast.
        if (t < 293.0 || t > 329.0 || pupil == null) return;
        GrandJudgmentClientState.VisualCast c = GrandJudgmentClientState.cast(cast);
        if (c == null) return;
        Vec3[] shown = JudgmentfallSky.shownSpear(c, pt);
        Vec3 tip = shown[0];
        Vec3 axis = shown[1];
        double len = shown[2].f_82479_;
        // The beams end 45% of the spear's length back from the tip, near its middle.
        Vec3 mid = tip.m_82546_(axis.m_82490_(len * 0.45));
        // The beams fade in over 8 ticks.
        float a = (float) Math.min(1.0, (t - 293.0) / 8.0);
        UsurperFx.streak(vc, m, cam, pupil, mid, 3.0, RED[0], RED[1], RED[2], 0.25F * a, 0.4F * a);
        UsurperFx.streak(vc, m, cam, pupil, mid, 0.8, 1.0F, 0.75F, 0.7F, 0.6F * a, 0.9F * a);
        if (t < CRACK) return;
        // Crack spread grows quadratically over 24 ticks from CRACK, both in how far cracks sit
        // along the shaft and how far they reach.
        double k = Mth.m_14008_((t - CRACK) / 24.0, 0.0, 1.0);
        double spread = k * k;
        // Side axes around the shaft, with the x axis used when the shaft is vertical.
        Vec3 u = axis.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82556_() < 0.0001 ? new Vec3(1.0, 0.0, 0.0)
                : axis.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 v = axis.m_82537_(u).m_82541_();
        // Fixed seed keeps the 14 cracks the same between frames, so they grow instead of
        // flickering.
        Random r = new Random(911L);
        double width = len * 0.05;
        for (int i = 0; i < 14; i++) {
            double along = r.nextDouble() - 0.5;
            double reach = (0.15 + 0.35 * r.nextDouble()) * spread;
            Vec3 p = mid.m_82549_(axis.m_82490_(along * len * spread * 0.9));
            double ang = r.nextDouble() * Math.PI * 2.0;
            for (int j = 0; j < 5; j++) {
                ang += r.nextGaussian() * 0.6;
                Vec3 q = p.m_82549_(axis.m_82490_((r.nextDouble() - 0.5) * reach * len * 0.3))
                        .m_82549_(u.m_82490_(Math.cos(ang) * width * 0.4))
                        .m_82549_(v.m_82490_(Math.sin(ang) * width * 0.4));
                UsurperFx.streak(vc, m, cam, p, q, 0.5, RED[0], RED[1], RED[2], 0.6F * a, 0.6F * a);
                // A red outer line and a near-white core per step; p advances so each crack is a
                // chain of five steps.
                UsurperFx.streak(vc, m, cam, p, q, 0.15, 1.0F, 0.95F, 0.9F, a, a);
                p = q;
            }
        }
    }

    /** Lightning flickering from the held spear toward the eye. */
    private static void defiance(VertexConsumer vc, Matrix4f m, Vec3 cam, double t, float pt) {
        // Runs from 267 to 295; bolts start 30% of the spear's length behind the tip.
        if (t < 267.0 || t > 295.0 || pupil == null) return;
        GrandJudgmentClientState.VisualCast c = GrandJudgmentClientState.cast(cast);
        if (c == null) return;
        Vec3[] shown = JudgmentfallSky.shownSpear(c, pt);
        Vec3 from = shown[0].m_82546_(shown[1].m_82490_(shown[2].f_82479_ * 0.3));
        Vec3 toPupil = pupil.m_82546_(from);
        double dist = toPupil.m_82553_();
        Vec3 fwd = toPupil.m_82541_();
        Vec3 u = fwd.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 v = fwd.m_82537_(u).m_82541_();
        // k grows 0..1 across the window, lengthening the bolts from 20% to 75% of the way to the
        // pupil, before random shortening; a falls to 0 over the last 3 ticks.
        double k = (t - 267.0) / 28.0;
        float a = (float) Math.min(1.0, (295.0 - t) / 3.0);
        UsurperFx.glow(vc, m, cam, from, 9.0 + 6.0 * k, 1.0F, 0.9F, 0.6F,
                0.35F * ((float) (0.5 + 0.5 * Math.sin(t * 1.9)) * a) + 0.25F * a);
        for (int i = 0; i < 5; i++) {
            // Each bolt is re-rolled every 3 ticks, staggered per bolt.
            long beat = (long) Math.floor((t + i * 1.3) / 3.0);
            // Seeded by beat and bolt, so a bolt keeps its shape for its 3 ticks; about a quarter
            // of bolts are skipped each beat.
            Random r = new Random(beat * 31L + i * 7919);
            if (r.nextFloat() < 0.25F) continue;
            double reach = dist * (0.2 + 0.55 * k) * (0.6 + 0.4 * r.nextDouble());
            // flick decays across each beat; bolt 0 at t 270 gives 1.0, at 271.5 gives 0.5.
            float flick = (float) (1.0 - ((t + i * 1.3) / 3.0 - beat));
            Vec3 p = from;
            int segs = 9;
            for (int s = 1; s <= segs; s++) {
                double along = reach * s / segs;
                // Jitter is 0 at the base and largest mid-bolt; dividing by segs + 2 leaves about
                // 0.54 of the peak at the tip.
                double jitter = dist * 0.035 * Math.sin(Math.PI * s / (segs + 2.0));
                Vec3 q = from.m_82549_(fwd.m_82490_(along)).m_82549_(u.m_82490_(r.nextGaussian() * jitter))
                        .m_82549_(v.m_82490_(r.nextGaussian() * jitter));
                // Taper thins alpha along the bolt, from 0.9 at the first segment to 0.1 at the
                // last.
                float taper = 1.0F - (float) s / (segs + 1);
                UsurperFx.streak(vc, m, cam, p, q, 2.6, 1.0F, 0.78F, 0.36F,
                        0.3F * flick * a * taper, 0.3F * flick * a * taper);
                UsurperFx.streak(vc, m, cam, p, q, 0.7, 1.0F, 0.97F, 0.85F,
                        0.95F * flick * a * taper, 0.95F * flick * a * taper);
                p = q;
            }
            UsurperFx.glow(vc, m, cam, p, 3.5, 1.0F, 0.85F, 0.5F, 0.5F * flick * a);
        }
    }

    /** His fall: a trail above him while he drops, then a burst where he lands. */
    private static void fall(VertexConsumer vc, Matrix4f m, Vec3 cam, double t, float pt) {
        // Before SINK a trail rises above his heart, lengthening over 26 ticks from FALL; after
        // SINK a burst at his feet expands while alpha falls as (1 − d/16)², 0.25 at d 8 and 0 at
        // 417.
        if (t < 373.0 || t > 417.0) return;
        if (t < SINK) {
            Vec3 c = heart(pt);
            float a = smooth((t - FALL) / 6.0);
            double k = (t - FALL) / 26.0;
            UsurperFx.streak(vc, m, cam, c, c.m_82520_(0.0, 6.0 + 22.0 * k, 0.0), 1.4, 1.0F,
                    0.5F, 0.2F, 0.5F * a, 0.0F);
            UsurperFx.streak(vc, m, cam, c, c.m_82520_(0.0, 3.0 + 9.0 * k, 0.0), 0.35, 1.0F,
                    0.85F, 0.6F, 0.7F * a, 0.0F);
            // Seeded so the 14 sparks loop upward along the trail in stable positions.
            Random r = new Random(4242L);
            for (int i = 0; i < 14; i++) {
                double s = ((t - FALL) * 0.09 + r.nextDouble()) % 1.0;
                UsurperFx.glow(vc, m, cam,
                        c.m_82520_(r.nextGaussian() * 0.8, s * (8.0 + 20.0 * k), r.nextGaussian() * 0.8),
                        0.28, 1.0F, 0.7F, 0.35F, (float) (1.0 - s) * 0.8F * a);
            }
            return;
        }
        double d = t - SINK;
        float a = (float) Math.pow(1.0 - d / 16.0, 2.0);
        Vec3 at = layout.usurper.m_82520_(0.0, 0.5, 0.0);
        UsurperFx.glow(vc, m, cam, at, 8.0 + 3.0 * d, 1.0F, 0.5F, 0.2F, 0.8F * a);
        UsurperFx.glow(vc, m, cam, at, 3.0 + d, 1.0F, 0.9F, 0.7F, a);
        UsurperFx.streak(vc, m, cam, at, at.m_82520_(0.0, 20.0 + 4.0 * d, 0.0), 5.0, 1.0F, 0.4F,
                0.14F, 0.5F * a, 0.0F);
    }

    /** A thread of light from the raised chart up to the eye. */
    private static void thread(VertexConsumer vc, Matrix4f m, Vec3 cam, double t, float pt) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Drawn from the raise until TURN; fades in over 6 ticks after the raise and out over 10
        // ticks after CRUSH.
        if (raisedAt < 0 || player == null || t > TURN) return;
        float a = (float) (Math.min(1.0, (t - raisedAt) / 6.0)
                * (t > CRUSH ? Math.max(0.0, 1.0 - (t - CRUSH) / 10.0) : 1.0));
        // Hand point: 0.7 blocks ahead of the eyes along the look vector and 0.35 below.
        Vec3 hand = player.m_20299_(pt).m_82549_(player.m_20252_(pt).m_82490_(0.7)).m_82520_(0.0, -0.35, 0.0);
        // The beam aims at the pupil, else the eye, else his midday point, and is 220 blocks long.
        Vec3 end = hand.m_82549_((pupil != null ? pupil : eye != null ? eye : layout.high).m_82546_(hand)
                .m_82541_().m_82490_(220.0));
        UsurperFx.streak(vc, m, cam, hand, end, 0.5, 1.0F, 0.92F, 0.7F, 0.6F * a, 0.15F * a);
        UsurperFx.streak(vc, m, cam, hand, end, 0.12, 1.0F, 1.0F, 0.95F, a, 0.3F * a);
        UsurperFx.glow(vc, m, cam, hand, 0.5, 1.0F, 0.95F, 0.8F, 0.8F * a);
    }

    /** A small warm lamp beside the camera's ground point. */
    private static void lamp(VertexConsumer vc, Matrix4f m, Vec3 cam, double t) {
        // Fades in from 369 over 40 ticks and out from 553 to 573; sits one block above the
        // camera's ground point and half a block to the side.
        if (t < 369.0 || t > 573.0 || layout == null) return;
        float a = smooth((t - 369.0) / 40.0) * (1.0F - smooth((t - 553.0) / 20.0));
        Vec3 at = UsurperFinaleCamera.ground().m_82520_(0.0, 1.0, 0.0).m_82549_(layout.side.m_82490_(0.5));
        float flicker = 0.9F + 0.1F * (float) Math.sin(t * 0.11);
        // From PIT it shrinks to 30%, and the widest glow dims with the size too.
        double size = t >= PIT ? 0.3 : 1.0;
        UsurperFx.glow(vc, m, cam, at, 0.9 * size, 1.0F, 0.86F, 0.55F, a * flicker);
        UsurperFx.glow(vc, m, cam, at, 3.2 * size, 1.0F, 0.74F, 0.4F, 0.5F * a * flicker);
        UsurperFx.glow(vc, m, cam, at, 9.0 * size, 1.0F, 0.66F, 0.32F, 0.16F * a * (float) size);
    }

    /** Pale ash drifting off the crushed spear. */
    private static void ash(VertexConsumer vc, Matrix4f m, Vec3 cam, double t) {
        double dt = t - CRUSH;
        // Lasts 90 ticks after CRUSH, and only once a crush position exists.
        if (dt < 0 || dt > 90 || crushedAt == null) return;
        // Fixed seed, so the 160 motes keep their paths and the cloud evolves smoothly between
        // frames.
        Random r = new Random(4711);
        for (int i = 0; i < 160; i++) {
            // Start somewhere along the shaft, then drift outward and up.
            double along = r.nextDouble();
            // Drift eases out as 25 × (1 − e^(−dt/25)), about 15.8 at dt 25, scaled per mote by
            // 0.12 to 0.32 and biased upward, plus a fixed sideways scatter.
            Vec3 p = crushedAt.m_82546_(crushedAxis.m_82490_(along * crushedLength))
                    .m_82549_(new Vec3(r.nextGaussian(), r.nextGaussian() * 0.5 + 0.3, r.nextGaussian())
                            .m_82490_(0.12 + 0.20 * r.nextDouble())
                            .m_82490_((1 - Math.exp(-dt / 25.0)) * 25.0))
                    .m_82520_(r.nextGaussian() * 1.5, 0, r.nextGaussian() * 1.5);
            // Each mote fades by its own lifetime of 50 to 90 ticks, with alpha falling as the
            // square.
            float fade = (float) Math.max(0.0, 1 - dt / (50 + 40 * r.nextDouble()));
            float g = 0.55F + 0.3F * r.nextFloat();
            UsurperFx.glow(vc, m, cam, p, 0.9 + 0.6 * r.nextDouble(),
                    g, g * 0.95F, g * 0.9F, 0.5F * fade * fade);
        }
    }

    // ---- fissures ---------------------------------------------------------------------------

    private record Fissure(double[] x, double[] y, double[] z,
                           double from, double speed, double width, boolean trunk) {}

    /**
     * Built once per finale and cached; if no level or layout exists at that moment, an empty list
     * is cached instead.
     */
    private static List<Fissure> fissures() {
        if (cracks != null) return cracks;
        Minecraft mc = Minecraft.m_91087_();
        cracks = new ArrayList<>();
        if (mc.f_91073_ == null || layout == null) return cracks;
        // Seed derived from the finale seed, so crack shapes repeat within a run and vary between
        // runs.
        Random r = new Random(seed ^ 0x5EA1);
        Vec3 f = layout.front, sd = layout.side;
        Vec3 root = new Vec3(layout.usurper.f_82479_, layout.usurper.f_82480_, layout.usurper.f_82481_);
        // {centre heading, length} of each main crack
        double[][] spears = {
                {-0.55, 430}, {-0.2, 470}, {0.15, 470}, {0.5, 430},
                {-1.35, 170}, {1.35, 170}, {Math.PI, 60}};
        // Seven trunks: four forward, fanned within about ±0.55 radians of front, two to the sides
        // at ±1.35, and one short one straight back at π; lengths vary by ±15%.
        for (int si = 0; si < spears.length; si++) {
            double heading = spears[si][0] + r.nextGaussian() * 0.06;
            List<double[]> path = walk(r, root, f, sd, heading,
                    heading, spears[si][1] * (0.85 + r.nextDouble() * 0.3), 0.16);
            // Trunks start two ticks apart from SINK and grow 5.5 blocks per tick.
            cracks.add(fissure(mc, path, SINK + si * 2, 5.5, 2.4, true));
            // Side branches off the main crack.
            for (int i = 8; i < path.size() - 6; i += 6 + r.nextInt(8)) {
                if (r.nextFloat() > 0.55F) continue;
                double[] p = path.get(i);
                // A branch leaves the local trunk heading by 0.6 to 1.1 radians to either side.
                double bh = p[3] + (r.nextBoolean() ? 1 : -1) * (0.6 + r.nextDouble() * 0.5);
                List<double[]> b = walk(r, new Vec3(p[0], root.f_82480_, p[1]), f, sd,
                        bh, bh, 14.0 + r.nextDouble() * 60.0, 0.3);
                // A branch starts when the trunk reaches it: sample i lies i × 2.5 blocks along,
                // reached i × 2.5 / 5.5 ticks after the trunk starts, e.g. 7.3 ticks for i 16.
                cracks.add(fissure(mc, b, SINK + si * 2 + i * 2.5 / 5.5, 3.2, 1.2, false));
            }
        }
        return cracks;
    }

    private static List<double[]> walk(Random r, Vec3 root, Vec3 f, Vec3 sd,
                                       double heading, double aim, double length, double wander) {
        // Records x, z, distance and heading every 2.5 blocks; a heading is an angle from front
        // toward side.
        List<double[]> out = new ArrayList<>();
        // A length of 100 gives 41 samples, at 0 through 100 inclusive.
        double px = root.f_82479_, pz = root.f_82481_, h = heading, step = 2.5;
        for (double s = 0; s <= length; s += step) {
            out.add(new double[]{px, pz, s, h});
            // Wander, pulled gently back toward the aim.
            h += r.nextGaussian() * wander + (aim - h) * 0.06;
            Vec3 hd = f.m_82490_(Math.cos(h)).m_82549_(sd.m_82490_(Math.sin(h))).m_82490_(step);
            px += hd.f_82479_;
            pz += hd.f_82481_;
        }
        return out;
    }

    private static Fissure fissure(Minecraft mc, List<double[]> path, double from,
                                   double speed, double width, boolean trunk) {
        // Turns a path into coordinate arrays draped on the terrain.
        int n = path.size();
        double[] x = new double[n], y = new double[n], z = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = path.get(i)[0];
            z[i] = path.get(i)[1];
            // Heights come from the motion-blocking heightmap, raised 0.04 so the ribbon lies just
            // above the surface.
            y[i] = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                    Mth.m_14107_(x[i]), Mth.m_14107_(z[i])) + 0.04;
        }
        return new Fissure(x, y, z, from, speed, width, trunk);
    }

    /** The cracks growing out from where he fell, glowing ribbons on the ground. */
    private static void fissures(VertexConsumer yellow, Matrix4f m, Vec3 cam, double t) {
        // Drawn from SINK until PAGE + 20, fading over the last 20 ticks.
        if (t < SINK || t > PAGE + 20) return;
        float open = 1 - smooth((t - PAGE) / 20.0);
        for (Fissure fr : fissures()) {
            // grown is the length reached so far in blocks; segment j starts at j × 2.5.
            double grown = (t - fr.from) * fr.speed;
            if (grown <= 0) continue;
            for (int j = 0; j + 1 < fr.x.length; j++) {
                double s = j * 2.5;
                if (s > grown) break;
                // Skip segments across a step in the terrain.
                if (Math.abs(fr.y[j + 1] - fr.y[j]) > 1.2) continue;
                // age is how long this segment has been open in ticks; width grows from 25% to
                // full over 19.5 ticks.
                double age = (grown - s) / fr.speed;
                double w = fr.width * Math.min(1.0, 0.25 + age / 26.0);
                Vec3 a = new Vec3(fr.x[j], fr.y[j], fr.z[j]);
                Vec3 b = new Vec3(fr.x[j + 1], fr.y[j + 1], fr.z[j + 1]);
                // The last reached segment is cut short at the growth front.
                if (s + 2.5 > grown) b = a.m_165921_(b, (grown - s) / 2.5);
                float pulse = (float) (0.75 + 0.25 * Math.sin(t * 0.31 + j * 0.7)) * open;
                flat(yellow, m, a, b, w * 2.6, 1.0F, 0.20F, 0.05F, 0.75F * pulse);
                flat(yellow, m, a, b, w * 0.55, 1.0F, 0.78F, 0.42F, 0.95F * pulse);
                // Main cracks also send up flickering curtains.
                if (fr.trunk && j % 3 == 0 && age > 4) {
                    // Curtain height swings between 4 and 9 blocks and reaches full scale 30 ticks
                    // after the segment opened.
                    double tall = (4 + 5 * (0.5 + 0.5 * Math.sin(t * 0.23 + j * 1.7)))
                            * Math.min(1.0, age / 30.0);
                    sheet(yellow, m, a, b, tall, 1.0F, 0.34F, 0.10F, 0.42F * pulse);
                }
            }
        }
    }

    /** A horizontal ribbon from a to b, bright along the line and fading to both sides. */
    private static void flat(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, double w,
                             float r, float g, float bl, float alpha) {
        // Two quads sharing the centre line: full alpha on the line, zero at the outer edges, so
        // the ribbon fades sideways. A zero-length segment is skipped.
        Vec3 d = b.m_82546_(a);
        Vec3 perp = new Vec3(-d.f_82481_, 0, d.f_82479_);
        if (perp.m_82556_() < 1e-8) return;
        perp = perp.m_82541_().m_82490_(w / 2.0);
        UsurperFx.v(vc, m, a, r, g, bl, alpha);
        UsurperFx.v(vc, m, a.m_82549_(perp), r, g, bl, 0);
        UsurperFx.v(vc, m, b.m_82549_(perp), r, g, bl, 0);
        UsurperFx.v(vc, m, b, r, g, bl, alpha);
        UsurperFx.v(vc, m, a, r, g, bl, alpha);
        UsurperFx.v(vc, m, b, r, g, bl, alpha);
        UsurperFx.v(vc, m, b.m_82546_(perp), r, g, bl, 0);
        UsurperFx.v(vc, m, a.m_82546_(perp), r, g, bl, 0);
    }

    /** A vertical curtain rising from a to b, fading toward the top. */
    private static void sheet(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, double top,
                              float r, float g, float bl, float alpha) {
        // One quad, with alpha falling to 0 at the top.
        UsurperFx.v(vc, m, a, r, g, bl, alpha);
        UsurperFx.v(vc, m, b, r, g, bl, alpha);
        UsurperFx.v(vc, m, b.m_82520_(0, top, 0), r, g, bl, 0);
        UsurperFx.v(vc, m, a.m_82520_(0, top, 0), r, g, bl, 0);
    }

    /** Glowing curtains around the city's bounds while the ground sinks. */
    private static void rim(VertexConsumer vc, Matrix4f m, Vec3 cam, double t) {
        // City only; fades in from SINK − 10 over 60 ticks and out over 20 ticks after PAGE.
        if (!layout.city || t < SINK - 10 || t > PAGE + 20) return;
        float a = smooth((t - SINK + 10) / 60.0) * (1f - smooth((t - PAGE) / 20.0));
        if (a <= 0.01F) return;
        BlockOrigin o = layout.cityOrigin;
        // Bounds relative to the city origin; the top rises from 10 to 36 with a, so curtains span
        // 34 to 60 blocks up from y −24.
        double x0 = -125.0, x1 = 125.0;
        double z0 = 54.0, z1 = 676.0;
        double y0 = -24.0, y1 = 10.0F + 26.0F * a;
        double[][] loop = {{x0, z0, x1, z0}, {x1, z0, x1, z1}, {x1, z1, x0, z1}, {x0, z1, x0, z0}};
        for (double[] e : loop) {
            // Each edge is cut into pieces about 6 blocks long: 250 / 6 gives 42 pieces on the x
            // edges and 622 / 6 gives 104 on the z edges.
            int n = (int) Math.ceil(Math.hypot(e[2] - e[0], e[3] - e[1]) / 6.0);
            for (int i = 0; i < n; i++) {
                double ta = i / (double) n, tb = (i + 1) / (double) n;
                Vec3 p = o.at(Mth.m_14139_(ta, e[0], e[2]), y0, Mth.m_14139_(ta, e[1], e[3]));
                Vec3 q = o.at(Mth.m_14139_(tb, e[0], e[2]), y0, Mth.m_14139_(tb, e[1], e[3]));
                // Flare and height vary along the edge and over time; e[0] shifts the phase by
                // each edge's starting x.
                float flare = (float) (0.75 + 0.25 * Math.sin(t * 0.17 + i * 1.3 + e[0]));
                double top = (y1 - y0) * (0.75 + 0.25 * Math.sin(t * 0.09 + i * 0.6));
                sheet(vc, m, p, q, top, 1.0F, 0.22F, 0.06F, 0.55F * a * flare);
                sheet(vc, m, p, q, top * 0.45, 1.0F, 0.55F, 0.2F, 0.40F * a * flare);
            }
        }
    }

    /** Streaks rising past the camera while the ground sinks. */
    private static void sinking(VertexConsumer vc, Matrix4f m, Vec3 cam, double t) {
        // Follows sink but is cut off between 565 and 575, long before sink releases.
        float a = sink(t) * (1.0F - smooth((t - 565.0) / 10.0));
        if (a <= 0.01F) return;
        double d = t - SINK;
        // Fixed seed, so the 220 streaks keep their columns around the camera, 3 to 51 blocks out.
        Random r = new Random(271L);
        for (int i = 0; i < 220; i++) {
            double ang = r.nextDouble() * Math.PI * 2.0;
            double rad = 3.0 + r.nextDouble() * 48.0;
            double speed = 0.25 + r.nextDouble() * 0.5;
            // Height wraps in a 70-block band from −40 to 30 around the camera and climbs faster
            // as a grows.
            double y = (d * speed * (0.4 + a) + r.nextDouble() * 70.0) % 70.0 - 40.0;
            Vec3 p = cam.m_82520_(Math.cos(ang) * rad, y, Math.sin(ang) * rad);
            // Fade peaks at y −5 and reaches 0 at −40 and 30, hiding the wrap.
            float fade = (float) (1.0 - Math.abs(y + 5.0) / 35.0);
            if (fade <= 0.0F) continue;
            // Every third streak is short and grey; the rest are longer, reddish and stretched by
            // their speed.
            if (i % 3 == 0) {
                UsurperFx.streak(vc, m, cam, p.m_82520_(0.0, -1.2, 0.0), p, 0.14, 0.5F, 0.45F,
                        0.42F, 0.0F, 0.35F * fade * a);
            } else {
                UsurperFx.streak(vc, m, cam, p.m_82520_(0.0, -1.6 - speed, 0.0), p, 0.1, 1.0F,
                        0.42F, 0.12F, 0.0F, 0.9F * fade * a);
            }
        }
    }

    // ---- fog and light ----------------------------------------------------------------------

    private static final float[] HAZE = {0.42F, 0.065F, 0.040F};

    /** Tints the fog toward a red haze with the flood and the night. */
    @SubscribeEvent
    public static void fogColour(ViewportEvent.ComputeFogColor event) {
        double t = age((float) event.getPartialTick());
        // Strength is the larger of 70% of the flood and the night, faded out between 937 and 945;
        // each channel blends linearly toward HAZE.
        float a = (t < 0 ? 0F : Math.max(0.7F * flood(t), night((float) event.getPartialTick())))
                * (1F - smooth((t - 937.0) / 8.0));
        if (a <= 0F) return;
        event.setRed(Mth.m_14179_(a, event.getRed(), HAZE[0]));
        event.setGreen(Mth.m_14179_(a, event.getGreen(), HAZE[1]));
        event.setBlue(Mth.m_14179_(a, event.getBlue(), HAZE[2]));
    }

    /** Pulls the fog in while the ground sinks. */
    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        double t = age((float) event.getPartialTick());
        // Active from SINK − 10 to 947. in moves the planes to 90 and 260 over 20 ticks; deep then
        // pulls them to 18 and 130 over 60 ticks from SINK + 40.
        if (t < SINK - 10 || t > 947.0) return;
        float in = smooth((t - SINK + 10.0) / 20.0);
        float deep = smooth((t - SINK - 40.0) / 60.0);
        float near = Mth.m_14179_(deep, Mth.m_14179_(in, event.getNearPlaneDistance(), 90.0F), 18.0F);
        float far = Mth.m_14179_(deep, Mth.m_14179_(in, event.getFarPlaneDistance(), 260.0F), 130.0F);
        event.setNearPlaneDistance(near);
        // Far stays at least 10 beyond near. Cancelling the event is what makes Forge apply the
        // changed distances.
        event.setFarPlaneDistance(Math.max(near + 10.0F, far));
        event.setCanceled(true);
    }

    /** Shifts the lightmap toward red as night falls. */
    public static void lightmap(int faceBlock, Vector3f out) {
        // Blends each lightmap colour toward a red ramp by night. f is faceBlock over 15, squared,
        // so 15 aims at (0.95, 0.47, 0.22) and 0 at (0.4, 0.09, 0.07).
        float nt = night(0);
        if (nt <= 0) return;
        float f = faceBlock / 15f;
        f *= f;
        out.set(Mth.m_14179_(nt, out.x(), 0.4F + 0.55F * f),
                Mth.m_14179_(nt, out.y(), 0.09F + 0.38F * f),
                Mth.m_14179_(nt, out.z(), 0.07F + 0.15F * f));
    }
}
