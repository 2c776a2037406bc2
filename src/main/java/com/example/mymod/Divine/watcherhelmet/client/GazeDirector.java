package com.example.mymod.Divine.watcherhelmet.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.watcherhelmet.WatcherGaze;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the watcher's gaze while its wearer is afflicted — out of the Divine Form, helmet worn.
 * Two independent things are worked out here:
 *
 * <p><b>How attentive the Watcher is.</b> Standing still, being in the dark, being alone, being
 * underground, or it being night all feed a tension score; the Watcher acts when that score runs
 * over. Which phenomena it can choose depends on the current gaze stage.
 *
 * <p><b>Self-calming.</b> While a hostile mob is near, a screen is open, or you have been hurt
 * recently, tension drains and nothing new starts.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GazeDirector {

    private static final Random RANDOM = new Random();
    /** Quiet ticks after a phenomenon, indexed by stage: {base, maximum random extra}. */
    private static final int[][] COOLDOWN = {{0,0},{7200,3600},{4800,2400},{3600,1200},{2400,1200}};
    /** Tension needed before attention wanders somewhere. */
    private static final float TENSION_NEEDED = 900f;

    private static int gaze;
    private static float tension;
    private static long quietUntil;
    private static GazePhenomena.Phenomenon active;
    private static final Deque<String> RECENT = new ArrayDeque<>();

    private static long clock;
    /**
     * Starts far in the past so calm() does not read the first ticks as a recent hurt.
     */
    static long lastHurt = -10000;
    static int stillTicks;
    private static Vec3 lastPos;
    /**
     * One point every 10 ticks, at most 120, so it spans roughly the last 1200 ticks.
     */
    static final Deque<Vec3> TRAIL = new ArrayDeque<>();
    /**
     * Yaw over the last 20 ticks, oldest first, newest in the last slot.
     */
    private static final float[] YAWS = new float[20];
    private static ClientLevel lastLevel;

    private GazeDirector() {}

    /** The Watcher's gaze level, clamped to 0–100. */
    public static void setLevel(int l) { gaze = Mth.m_14045_(l, 0, 100); }
    public static int level() { return gaze; }
    public static int stage() {
        // Thresholds are 15, 35, 60 and 85; for example, level 60 is stage 3.
        return gaze >= 85 ? 4 : gaze >= 60 ? 3 : gaze >= 35 ? 2 : gaze >= 15 ? 1 : 0;
    }

    static long clock() { return clock; }
    static Random random() { return RANDOM; }
    static boolean afflicted(Player p) {
        return p != null && WatcherGaze.wearing(p) && !GodformHandler.isGodified(p);
    }

    /** Start a specific phenomenon now, ignoring attention and cooldown. */
    public static void force(String id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        GazePhenomena.Phenomenon p = GazePhenomena.create(id, mc.f_91074_, true);
        if (p == null) {
            mc.f_91074_.m_5661_(Component.m_237113_(
                "gaze: '" + id + "' cannot happen here (" + String.join(", ", GazePhenomena.IDS) + ")"), false);
            return;
        }
        if (active != null) active.stop();
        active = p;
    }

    static void stopAll() {
        if (active != null) active.stop();
        active = null;
        GazeFigure.hide();
        GazePhenomena.Changed.restoreAll();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;

        // Everything it leaves behind belongs to this one world.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            reset();
            // Runs before the null and pause checks, so leaving a world also resets.
            quietUntil = clock + 2400; // It will not strike again the moment you arrive anywhere.
        }
        if (p == null || mc.f_91073_ == null || mc.m_91104_()) return;
        // The clock advances only in an unpaused world, so cooldowns and the hurt window do not
        // expire during a pause.
        clock++;

        sense(mc, p);
        // Entering the Divine Form stops a running phenomenon at once; otherwise it runs until it
        // ends, and nothing new starts meanwhile.
        if (active != null) {
            if (GodformHandler.isGodified(p)) { stopAll(); GazeSounds.clear(); return; }
            if (!active.tick(mc, p)) { active.stop(); active = null; }
            return;
        }

        int stage = stage();
        // Tension neither builds nor drains at stage 0, during cooldown, or when not afflicted.
        if (stage == 0 || !afflicted(p) || clock < quietUntil) return;

        // It leaves you alone while hostile mobs are near, or you have just been hurt.
        if (!calm(mc, p)) { tension = Math.max(0, tension - 4); return; }

        tension += rate(mc, p);
        if (tension < TENSION_NEEDED) return;
        // Reset whether or not a phenomenon is then found.
        tension = 0;

        GazePhenomena.Phenomenon next = choose(p, stage);
        if (next == null) { quietUntil = clock + 600; return; } // Nothing it can show you right now.
        active = next;
        int[] cd = COOLDOWN[stage];
        // For example, stage 4 gives 2400 plus 0 to 1200 ticks.
        quietUntil = clock + cd[0] + RANDOM.nextInt(cd[1] + 1);
    }

    private static GazePhenomena.Phenomenon choose(LocalPlayer p, int stage) {
        // Every stage up to the current one is eligible, the current stage's entries weighted three
        // times; recently shown ones are skipped.
        List<String> pool = new ArrayList<>();
        for (int s = 1; s <= stage; s++) {
            // For example, at stage 2 each stage-1 id appears once and each stage-2 id three
            // times.
            for (String id : GazePhenomena.byStage(s)) if (!RECENT.contains(id)) for (int i = 0; i < (s == stage ? 3 : 1); i++) pool.add(id);
        }
        while (!pool.isEmpty()) {
            String id = pool.get(RANDOM.nextInt(pool.size()));
            GazePhenomena.Phenomenon candidate = GazePhenomena.create(id, p, false);
            if (candidate != null) {
                RECENT.addLast(id);
                while (RECENT.size() > 3) RECENT.removeFirst();
                return candidate;
            }
            // Drops every copy of a failed id so it is not retried. The loop ends once the pool is
            // empty.
            pool.removeIf(id::equals);
        }
        return null;
    }

    /** True when you are safe to terrify. */
    private static boolean calm(Minecraft mc, LocalPlayer p) {
        if (mc.f_91080_ != null) return false;                       // Never over an open inventory or chat.
        if (clock - lastHurt < 200) return false;                  // Not soon after being hurt.
        if (p.m_5833_() || !p.m_6084_()) return false;
        List<Mob> near = mc.f_91073_.m_6443_(Mob.class, p.m_20191_().m_82400_(8),
            e -> e instanceof Enemy && e.m_6084_());
        return near.isEmpty();
    }

    private static float rate(Minecraft mc, LocalPlayer p) {
        float r = 1f;
        if (dark(p)) r += 1f;
        if (alone(mc, p)) r += 0.5f;
        if (underground(p)) r += 0.5f;
        if (!mc.f_91073_.m_46461_()) r += 0.5f;
        if (stillTicks > 60) r += 0.5f;
        return r;
    }

    private static void sense(Minecraft mc, LocalPlayer p) {
        if (p.f_20916_ > 0) lastHurt = clock;
        Vec3 pos = p.m_20182_();
        // Horizontal only: moving under 0.01 blocks counts as still, so jumping in place keeps the
        // count going.
        if (lastPos != null && pos.m_82546_(lastPos).m_165925_() < 1e-4) stillTicks++; else stillTicks = 0;
        lastPos = pos;
        System.arraycopy(YAWS, 1, YAWS, 0, YAWS.length - 1);
        YAWS[YAWS.length - 1] = p.m_146908_();
        if (clock % 10 == 0) { TRAIL.addLast(pos); while (TRAIL.size() > 120) TRAIL.removeFirst(); }
    }

    private static void reset() {
        if (active != null) active.stop();
        active = null;
        tension = 0;
        stillTicks = 0;
        lastPos = null;
        TRAIL.clear();
        RECENT.clear();
        // Hide the figure and drop tracked changes and queued sounds.
        GazeFigure.hide();
        GazePhenomena.Changed.forget();
        GazeSounds.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        // reset() keeps the gaze level across world changes; only logging out clears it.
        gaze = 0; // The next session starts with no gaze.
    }

    // ---- Queries the phenomena share ----

    static boolean dark(Player p) {
        return p.m_9236_().m_46803_(BlockPos.m_274446_(p.m_146892_())) <= 5;
    }

    static boolean alone(Minecraft mc, Player p) {
        for (Player other : mc.f_91073_.m_6907_()) if (other != p && other.m_20280_(p) < 96 * 96) return false;
        return true;
    }

    static boolean underground(Player p) {
        return p.m_20186_() < 50 && !p.m_9236_().m_45527_(p.m_20183_());
    }

    static float turnedLately() {
        float change = 0;
        // Largest yaw difference of any recent sample from the newest, wrapped to ±180 so crossing
        // the seam counts as a small turn.
        for (float y : YAWS) change = Math.max(change, Math.abs(Mth.m_14177_(y - YAWS[YAWS.length - 1])));
        return change;
    }

    /** Angle between where the player is looking and a point, in degrees. */
    static float angleTo(Player p, Vec3 point) {
        Vec3 look = p.m_20252_(1);
        Vec3 toPoint = point.m_82546_(p.m_146892_());
        // A point at the eye has no direction to normalise, so it counts as straight ahead.
        if (toPoint.m_82556_() < 1e-6) return 0;
        // Clamped so rounding just past ±1 cannot make acos return NaN.
        return (float) Math.toDegrees(Math.acos(Mth.m_14008_(look.m_82526_(toPoint.m_82541_()), -1, 1)));
    }
}
